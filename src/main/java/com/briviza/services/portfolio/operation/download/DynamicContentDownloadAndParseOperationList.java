/*
 * Runs three steps in order for one dynamic content item: download its manifest XML, parse that
 * manifest, then download and parse the content itself. Each step is an OperationListItem that
 * checks the content's state before starting an operation built by the injected-by-constructor
 * OperationFactory. The content's class name and id are captured at construction for the log lines
 * written on cancel, pause and resume. Each of those overrides then returns whatever OperationList
 * returns.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.FileListDownloadOperation;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList {

	private final CollectionElement _collectionElement;
	private final DynamicContent _dynamicContent;
	private final String _dynamicCardClass;
	private final String _dynamicContentId;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	private final boolean _isPrefetch;
	private final OperationFactory _operationFactory;

	public DynamicContentDownloadAndParseOperationList(DynamicContent pCard, CollectionElement pCollectionElement, FileListDownloadOperation.DownloadTaskProgressListener pProgressListener, boolean pIsPrefetch, OperationFactory pOperationFactory) {
		super();
		_collectionElement = pCollectionElement;
		_dynamicContent = pCard;
		// The simple class name and id are read once here and reused in every log message.
		_dynamicCardClass = pCard.getClass().getSimpleName();
		_dynamicContentId = pCard.getId();
		_progressListener = pProgressListener;
		_isPrefetch = pIsPrefetch;
		_operationFactory = pOperationFactory;
	}

	@Override
	protected OperationListItem[] getItems() {



		OperationListItem manifestDownload = new OperationListItem() {
			
			// Manifest xml may be already downloaded
			@Override
			public boolean needsToPerformOperation() {
				// Skipped when the MANIFEST_XML part is already marked as downloaded.
				return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
				// The manifest is fetched against the collection that owns the collection element.
				Operation op = _operationFactory.createManifestXmlDownload( _dynamicContent, _collectionElement.getCollection());
				op.start();
				return op;
			}
		};

		// Manifest Xml parse
		OperationListItem manifestParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Check if manifest xml has been parsed
				// If not and it is not a legacy folio format, then parse it
				
				return _dynamicContent.getManifest() == null && (!(_dynamicContent instanceof Article) || !((Article)_dynamicContent).isLegacyFolioFormat());
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
				Operation op = _operationFactory.createManifestXmlParse(_dynamicContent);
				op.start();
				return op;
			}
		};

		// Dynamic content download and parse
		OperationListItem downloadAndParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Never for prefetch
				// Otherwise, only if the pre-downloaded assets are not downloaded or the content is not parsed
				return !_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS) || (!_dynamicContent.isParsed()));
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
				// Only this step receives the progress listener, so the manifest steps report no
				// download progress through it.
				Operation op = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _collectionElement.getCollection(), _progressListener);
				op.start();
				return op;
			}
		};

		// The manifest must be downloaded before it is parsed, and parsed before the content step
		// runs.
		return new OperationListItem[]{manifestDownload, manifestParse, downloadAndParse};
	}
	
	@Override
	public boolean cancel() {
		// The message is logged and the call is then delegated, returning the parent's result
		// unchanged.
		DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse OperationList for %s: %s",_dynamicCardClass, _dynamicContentId);
		return super.cancel();
	}
	
	@Override
	public boolean pause() {
		DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse OperationList for %s: %s",_dynamicCardClass, _dynamicContentId);
		return super.pause();
	}
	
	@Override
	public boolean resume() {
		DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse OperationList for %s: %s",_dynamicCardClass, _dynamicContentId);
		return super.resume();
	}

	@Override
	public String getThreadDescription() {
		return _dynamicContent.getId();
	}
}
