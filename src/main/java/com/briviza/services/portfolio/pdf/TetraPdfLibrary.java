/*
 * Loads a native reader library, then initializes the reader app and creates one viewer that
 * provides the worker thread and cache trimming. If the native load fails, the library stays
 * uninitialized and newPdfDocument returns null. Posting and trimming do nothing while no viewer
 * exists.
 */
package com.briviza.services.portfolio.pdf;

import android.content.Context;

import com.adobe.reader.ARApp;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.ARViewer;
import com.adobe.reader.JNIInitializer;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

public class TetraPdfLibrary extends PdfLibrary
{
	private static ARViewer _arViewer = null;

	public TetraPdfLibrary(Context context)
	{
		super(context);
		_initialized = JNIInitializer
				.ensureInit(context.getApplicationInfo().dataDir + "/lib/libAdobeReader.so");

		if(_initialized)
		{
			ARApp.init(_appContext);
			_arViewer = new ARViewer(_appContext, this);
		}
		else
		{
			DpsLog.e(DpsLogCategory.PDF, "PdfLibrary initialization failed.");
		}
	}

	@Override
	public synchronized PdfDocument newPdfDocument(String filePath)
	{
		PdfDocument pdfDoc = null;

		if (filePath == null || filePath.isEmpty())
		{
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		if(!_initialized)
		{
			return pdfDoc;
		}

		// Runs on every successful call, including calls that return a cached document.
		ARApp.getBitmapPool().onNewPDFDocument();

		pdfDoc = _pdfDocMap.get(filePath);
		if(pdfDoc == null)
		{
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
			pdfDoc = new TetraPdfDocument(this, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}
		// Cached or new, the document gains one reference per call, so each call needs a matching
		// releasePdfDocument.
		pdfDoc.AddRef();
		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable runnableObj)
	{
		if(_arViewer != null)
		{
			_arViewer.postToWorkerThread(runnableObj);
		}
	}

	public synchronized void trimCache(ARDocViewManager docViewManagerExcluded)
	{
		if(_arViewer != null)
		{
			_arViewer.trimCache(docViewManagerExcluded);
		}
	}
}
