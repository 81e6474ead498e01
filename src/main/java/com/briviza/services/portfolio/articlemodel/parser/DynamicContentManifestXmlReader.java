package com.briviza.services.portfolio.articlemodel.parser;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the DPS dynamic content manifest file.
 */
@Singleton
public class DynamicContentManifestXmlReader {
	/**
	 * Default constructor.
	 */
	@Inject
    public DynamicContentManifestXmlReader() {
		// empty
	}

	/**
	 * Parses the given input stream and returns the dynamic content manifest.
	 * 
	 * @param inManifestXml
	 *            the DPS dynamic content manifest XML input stream.
	 * @return the parsed dynamic content manifest info model
	 * @throws ArticleReaderException
	 *             the article reader exception
	 */
	public DynamicContentManifestDescriptor readManifestXml(InputStream inManifestXml)
            throws ArticleReaderException {
		// Returned only on success; every failure leaves through an exception after logging.
		DynamicContentManifestDescriptor info = null;
		try {
			info = DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
	    } catch (ArticleReaderException e) {
	        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest!");
	        throw e;
		} catch (Exception e) {
	        DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read manifest");
		   throw new ArticleReaderException(e);			
		}finally {
			// The stream is closed on every path, including after a failed parse; close errors are
			// ignored.
			if (inManifestXml != null) {
			    try {
	                inManifestXml.close();
			    } catch (Exception e){
			        // ignore
			    };
			}
		}
		return info;
	}
}
