package com.briviza.services.portfolio.operation.purge;

import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicContent;

/**
 * Purges the downloaded files of an article or dynamic banner. Afterwards the content is neither
 * downloaded nor parsed, so the next request downloads it again.
 */
public class DynamicContentPurgeOperation extends AbstractPurgeOperation {

    private final DynamicContent<?> _dynamicContent;

    public DynamicContentPurgeOperation(DynamicContent<?> dynamicContent) {
        super(dynamicContent);
        _dynamicContent = dynamicContent;
    }

    @Override
    protected void markPurgeInProgress() throws Exception {
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        _dynamicContent.persist();
    }

    @Override
    protected void onPurged() throws Exception {
        // Without a manifest the content no longer counts as parsed
        _dynamicContent.setManifest(_key, this, null);
        _dynamicContent.setManifestJson(null);
        if (_dynamicContent instanceof Article) {
            ((Article) _dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, false);
        }
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        _dynamicContent.persist();
    }
}
