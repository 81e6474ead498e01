/*
 * Refreshes an article's product ids from the delivery service. It builds the URL from the
 * article's productIds href, fetches it through EntitlementHelper against the publication's
 * current version, and checks both the HTTP status and the content type. A bad response is
 * reported to LoggingService as an article update error and then thrown as an IOException. A good
 * response is parsed and merged into the article. The response body is closed in every case, and
 * the injected services must be set before doWork runs.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.entitlement.EntitlementHelper;
import com.briviza.services.portfolio.logging.LoggingService;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.vo.ArticleDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.VersionedEntityMimeTypes;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;
import com.briviza.services.portfolio.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class RefreshProductIdsOperation extends Operation<OperationProgress> {
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject  LoggingService _loggingService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntitlementHelper _entitlementHelper;

    private final Article _article;

    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: %s", _article.getName() != null
                 ?  _article.getName()
                 : _article.getId());

        // The article's relative href is turned into a full delivery URL by the settings service.
        String url = _settingsService.createDeliveryUrl(_article.getProductIdsHref());
        EntitlementHelper.TokenResponse result =
                _entitlementHelper.performMetadataHttpRequest(url,
                                                              _article.getPublication().getCurrent(),
                                                              VersionedEntityMimeTypes.PRODUCT_IDS);
        // Taken before the try block so that the finally clause can close it whichever branch
        // runs.
        ResponseBody body = result.response.body();

        try {
            // A success status alone is not enough. The content type must also match the
            // product-ids MIME type, otherwise the response is handled as an error.
            if (!result.response.isSuccessful() || !_httpUtils.isContentTypeValid(result.response, VersionedEntityMimeTypes.PRODUCT_IDS)) {

                // The status code is sent as a string because the payload field is a String.
                String responseCode = Integer.toString(result.response.code());

                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response"+result.response.code());

                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = responseCode;
                clientEventPayload.message = "Invalid product ids response";

                // The error is reported remotely before the exception is thrown, so it is recorded
                // even if the caller swallows the failure.
                _loggingService.createLogBuilder().setEntityId(_article.getId()).setClientEvent(LoggingService.ClientEvent.ArticleUpdateError).setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse).setPayload(clientEventPayload).send();

                // The body text becomes the exception message. It is read before the finally block
                // closes the body.
                throw new IOException(body.string());
            }
            else {
                ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                // Only productIds is filled in this descriptor, and the parser reads the body as a
                // stream.
                articleDescriptor.productIds = (_entityParser.parseProductIds(body.byteStream()));

                // The false argument is passed to updateWith together with the operation's key and
                // the operation itself.
                _article.updateWith(_key, this, articleDescriptor, false);
            }
        }
        finally {
            if (body != null) {
                body.close();
            }
        }
        // This completion log is reached only when no exception was thrown.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: %s", _article.getName() != null
                ? _article.getName()
                : _article.getId());
    }
}
