/*
 * Starts one shared worker thread and blocks construction until its handler exists, so
 * postToWorkerThread works right after. Documents are cached per file path. Each newPdfDocument
 * call adds one reference, which releasePdfDocument must balance.
 */
package com.briviza.services.portfolio.pdf;

import android.content.Context;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
	@Inject
	static BitmapPool _bitmapPool;

	private static MuPdfWorkerThread _workerThread = null;

	public MuPdfLibrary(Context context)
	{
		super(context);
		_initialized = true;

		// initialize worker thread
		final Object readySignal = new Object();
		_workerThread = new MuPdfWorkerThread(readySignal);
		_workerThread.start();
		// The ready flag is checked while this lock is held, and the worker notifies under the
		// same lock. A notify therefore cannot slip in between the check and the wait, and the
		// loop also absorbs spurious wakeups.
		synchronized (readySignal)
		{
			try
			{
				while(!_workerThread.isReady())
				{
					readySignal.wait();
				}

			}
			catch (InterruptedException e)
			{
				// continue on..
			}
		}
	}

	@Override
	public synchronized MuPdfDocument newPdfDocument(String filePath)
	{
		if (filePath == null || filePath.isEmpty())
		{
			throw new IllegalArgumentException("PDF filePath argument is invalid.");
		}

		MuPdfDocument pdfDoc = (MuPdfDocument) _pdfDocMap.get(filePath);

		if(pdfDoc == null)
		{
			DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
			pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
			_pdfDocMap.put(filePath, pdfDoc);
		}

		pdfDoc.AddRef();
		return pdfDoc;
	}

	@Override
	public void postToWorkerThread(Runnable runnableObj)
	{
		_workerThread.post(runnableObj);
	}

}
