/*
 * Parses a content item's manifest.xml from its root folder and attaches the result, but only when
 * no manifest is attached yet. For content that is not installed, it first tries to reuse files
 * from other stored versions. Each of those versions is blocked from purging while its descriptor
 * is read and resources that match by hash are copied across. If anything was copied, the item's
 * purgeable size is refreshed. Instances come from the constructor, while _purgeManager is set
 * later by field injection, so injection must happen before doWork runs.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.articlemodel.parser.DynamicContentManifestXmlReader;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.DynamicContent;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;
import com.briviza.services.portfolio.model.vo.Resource;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.purge.PurgeManager;
import com.briviza.services.portfolio.utils.DatabaseUtils;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {

    /**
     * Set by the generated injection adapter rather than the constructor, so it is null until
     * members injection has run.
     */
    @Inject PurgeManager _purgeManager;

    private final DynamicContent _dynamicContent;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final DynamicContentManifestXmlReader _dynamicContentManifestXmlReader;

    public ManifestXmlParseOperation(DynamicContent dynamicContent, FileUtils fileUtils, DatabaseUtils databaseUtils, StreamFactory streamFactory, DynamicContentManifestXmlReader dynamicContentManifestXmlReader) {
        super(true);
        _isCancelable = true;
        _dynamicContent = dynamicContent;

        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _dynamicContentManifestXmlReader = dynamicContentManifestXmlReader;
    }


    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_dynamicContent));
        // A manifest that is already attached makes the whole operation a no-op, so running it
        // again after a success does nothing.
        if (_dynamicContent.getManifest() == null) {
            final String basePath = _dynamicContent.getRoot().getAbsolutePath();
            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning manifest parse for %s %s at path %s",
                    _dynamicContent.getClass().getSimpleName(),
                    _dynamicContent.getId(),
                    basePath);

            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            // Parsing the new version's manifest comes first because its resources are the copy
            // targets in the reuse step below.
            DynamicContentManifestDescriptor manifest = _dynamicContentManifestXmlReader.readManifestXml(isManifestXml);

            // Reusing files from older versions is only attempted for content that is not yet
            // installed.
            if (!_dynamicContent.isInstalled()) {
                Collection<Resource> resources = manifest.resources.values();

                List<DynamicContent> otherDynamicContents = _databaseUtils.getOtherVersionDynamicContent(_dynamicContent);

                if (!otherDynamicContents.isEmpty()) {
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Found %d other versions of the dynamicContent to copy files from: %s", otherDynamicContents.size(), _dynamicContent.getId());
                    boolean wasFileCopied = false;

                    // The trim depends only on the new version, so it is computed once outside the
                    // loop. For example, a 12-character manifest href gives 11.
                    int hrefDestinationFrontTrim = _dynamicContent.getManifestHref().length() - 1;
                    for (DynamicContent otherDynamicContent : otherDynamicContents) {
                        // The other version is protected from purging while its files are read.
                        // The finally block releases this on every path, including when an
                        // exception is caught.
                        _purgeManager.registerPurgeBlocker(otherDynamicContent, this, false);
                        try {
                            // Versions whose MANIFEST_XML part is not downloaded are skipped,
                            // though they are still registered and unregistered as purge blockers.
                            if (otherDynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML)) {
                                DpsLog.v(DpsLogCategory.CONTENT_PROCESSING,
                                        "Other dynamicContent version %s has something downloaded. Checking for files to copy to new version. %s",
                                        otherDynamicContent.getLocalStorageId(),
                                        _dynamicContent.getLocalStorageId());
                                final String otherBasePath;
                                DynamicContentManifestDescriptor priorDescriptor = otherDynamicContent.getManifest();
                                // With no parsed manifest in memory, the other version's
                                // descriptor is read from manifest.xml in its root folder.
                                if (priorDescriptor == null) {
                                    otherBasePath = otherDynamicContent.getRoot().getAbsolutePath();
                                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,
                                            "Beginning manifest xml parse of old other version dynamicContent \"%s\" at path \"%s\"",
                                            otherDynamicContent.getId(),
                                            otherBasePath);

                                    File manifestJsonFile = _fileUtils.createFile(otherBasePath + File.separatorChar + "manifest.xml");
                                    InputStream isManifestJson =  _streamFactory.createFileInputStream(manifestJsonFile);
                                    priorDescriptor = _dynamicContentManifestXmlReader.readManifestXml(isManifestJson);
                                }

                                // Prior resources are indexed by md5. If two entries share a hash,
                                // the one iterated later replaces the earlier one in the map.
                                HashMap<String, Resource> priorResourceMap = new HashMap<>();
                                for (Resource priorResource : priorDescriptor.resources.values()) {
                                    priorResourceMap.put(priorResource.md5, priorResource);
                                }

                                final int hrefSourceFrontTrim = otherDynamicContent.getManifestHref().length() - 1;
                                // Using |= means one successful copy from any version is enough to
                                // trigger the size update after the loop. It also means every
                                // remaining version is still tried after a copy succeeds.
                                wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(otherDynamicContent, priorResourceMap, hrefSourceFrontTrim,
                                                                                                   _dynamicContent, resources, hrefDestinationFrontTrim);
                            }
                        }
                        catch (Exception e) {
                            // A failure with one version is logged and the loop moves on to the
                            // next version. Only Exception is caught here, so Errors still
                            // propagate.
                            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to copy files from dynamicContent \"%s\"", otherDynamicContent.getId());
                        }
                        finally {
                            _purgeManager.unregisterPurgeBlocker(otherDynamicContent, this, false, false);
                        }
                    }

                    // Recomputing the size once after all versions avoids a separate update for
                    // each copy.
                    if (wasFileCopied) {
                        _purgeManager.updatePurgeableSize(_dynamicContent);
                    }
                }
                else {
                    DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Couldn't find any other versions of the dynamicContent to copy files from: %s", _dynamicContent.getId());
                }
            }

            // For HTML-index manifests, every resource in the manifest is exposed as a shared
            // resource array.
            if (manifest.isHtmlIndexType()) {
                Collection<Resource> resources = manifest.resources.values();
                manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
            }

            // Attaching the manifest last means a failure anywhere above leaves it unset, so a
            // later run parses again.
            _dynamicContent.setManifest(_key, this, manifest);

            DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed manifest parse for %s %s at path %s",
                    _dynamicContent.getClass().getSimpleName(),
                    _dynamicContent.getId(),
                    basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_dynamicContent));
        }
    }

    @Override
    public String getThreadDescription() {
        // Uses the content id so that log output from this operation's thread can be traced to the
        // item.
        return _dynamicContent.getId();
    }
}
