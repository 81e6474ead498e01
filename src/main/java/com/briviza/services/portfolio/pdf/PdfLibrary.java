/*
 * Shared base for the PDF back ends: a map from file path to open document, plus a current
 * document that holds one extra reference. That reference keeps the most recently rendered
 * document alive. The map and flags are static, so all library instances share them, and each new
 * instance replaces the map. A document is closed and removed from the map once releasePdfDocument
 * drops its count to zero.
 */
package com.briviza.services.portfolio.pdf;

import android.content.Context;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
	protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

	protected static boolean _initialized = false;
	protected static Context _appContext = null;
	protected static PdfDocument _currentPdf = null;

	public PdfLibrary(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("context was null");
		}
		_appContext = context;
		_pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
	}

	public abstract PdfDocument newPdfDocument(String filePath);

	public synchronized void releasePdfDocument(PdfDocument pdfDoc)
	{
		// Until initialization has succeeded, releases are ignored and counts stay unchanged.
		if(_initialized)
		{
			if(pdfDoc != null)
			{
				if (pdfDoc.Release() == 0)
				{
					DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
					pdfDoc.close();
					_pdfDocMap.remove(pdfDoc.getFilePath());
				}
			}
		}
	}

	public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());

		// the previously current document loses the reference held for it
		releasePdfDocument(_currentPdf);
		// With the caller's reference plus this one, rendering the same document again moves its
		// count from 2 to 1 and back to 2, so it is not closed. On the first call _currentPdf is
		// null, and the release skips it.
		_currentPdf = pdfDoc;
		_currentPdf.AddRef();
	}

	public synchronized void logResourceInformation()
	{
		DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());
		for(String filePath : ((AbstractMap<String, PdfDocument>) _pdfDocMap).keySet())
		{
			DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", filePath);
		}
	}

	public PdfDocument getCurrentPdf()
	{
		return _currentPdf;
	}

	public abstract void postToWorkerThread(Runnable runnableObj);
}
