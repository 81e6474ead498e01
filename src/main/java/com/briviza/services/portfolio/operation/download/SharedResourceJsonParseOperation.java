/*
 * Parses a shared resource's downloaded manifest.json into a descriptor and stores it on the
 * resource. doWork does nothing when a descriptor is already set. Otherwise it opens
 * root/manifest.json through the injected file and stream factories, reads it with
 * ManifestJsonReader, and passes the result to setManifestJson along with the operation's key and
 * the operation itself.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.articlemodel.parser.ManifestJsonReader;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.SharedResource;
import com.briviza.services.portfolio.model.vo.ManifestJsonDescriptor;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress>
{
	private final SharedResource _sharedResource;
	private final FileUtils	_fileUtils;
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;
	
	public SharedResourceJsonParseOperation(SharedResource sharedResource,
											FileUtils fileUtils,
											StreamFactory streamFactory,
											ManifestJsonReader manifestJsonReader)
	{
		super(true);
		_isCancelable = false;
		_isPausable = false;
		_sharedResource = sharedResource;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
	}

	@Override
	public void doWork() throws Throwable
	{
		// Returning early when a descriptor is already set lets the list's parse step be submitted
		// again without parsing twice.
		if(_sharedResource.getManifestJson() == null)
		{
			String basePath = _sharedResource.getRoot().getAbsolutePath();
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Beginning manifest json parse for shared resource %s at path %s",_sharedResource.getId(),basePath);
			
			// This is the same root/manifest.json that the JSON download writes, so that download
			// must have finished first.
			File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
			InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
			
			ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
			_sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE,"Completed manifest json parse for shared resource %s at path %s",_sharedResource.getId(),basePath);
		}
	}

	@Override
	public String getThreadDescription()
	{
		// The resource id serves as the thread description, as in the file download operation.
		return _sharedResource.getId();
	}
}
