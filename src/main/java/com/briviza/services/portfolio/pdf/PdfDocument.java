/*
 * Base state for a cached PDF document: a reference count managed by the library, the listeners
 * told when a page bitmap is ready, an opened flag, and a render-pending flag that allows one page
 * render at a time. Subclasses supply the rendering. onPageBitmapReady clears the pending flag and
 * notifies the listeners.
 */
package com.briviza.services.portfolio.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.briviza.services.portfolio.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument
{
	protected final PdfLibrary 	_pdfLibrary;
	protected final String 		_filePath;
	protected int 				_refCount = 0;
	protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
	protected AtomicBoolean		_renderPending = new AtomicBoolean(false);
	protected volatile boolean 	_opened = false;
	protected LinkInfo[] 		_linkInfo = null;

	public PdfDocument(PdfLibrary pdfLibrary,  String filePath)
	{
		_pdfLibrary = pdfLibrary;
		_filePath = filePath;
	}

	public synchronized void AddRef()
	{
		_refCount++;
	}

	/**
	 * Returns the new count, and the library closes and uncaches the document when it reaches
	 * zero. Calling it at zero or below throws.
	 */
	public synchronized int Release()
	{
		if(_refCount <= 0)
		{
			throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
		}
		_refCount--;
		return _refCount;
	}

	/**
	 * Null and duplicate sinks are ignored, so each sink is notified at most once per bitmap.
	 */
	public synchronized void attachSink(IPdfDocumentAdviseSink sink)
	{
		if (sink == null || _sinkList.contains(sink))
			return;
		_sinkList.add(sink);
	}

	public synchronized void detachSink(IPdfDocumentAdviseSink sink)
	{
		if (sink == null || !_sinkList.contains(sink))
			return;
		_sinkList.remove(sink);
	}

	public boolean open()
	{
		return true;
	}

	public boolean isOpened()
	{
		return _opened;
	}

	public synchronized void close()
	{
		_renderPending.set(false);
		_opened = false;
	}

	public String getFilePath()
	{
		return _filePath;
	}

	public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);
	public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);
	public abstract void cancelGetPageBitmap();
	public abstract LinkInfo[] getPageLinks(int pageNum);

	public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
	{
		// Cleared before the listeners run, so a listener may request the next page.
		_renderPending.set(false);
		List<IPdfDocumentAdviseSink> sinkListCopy;
		synchronized (this)
		{
			// Snapshot taken under the lock, so sinks may attach or detach during the callbacks
			// without changing the list being iterated.
			sinkListCopy = new ArrayList<>(_sinkList);
		}

		for (IPdfDocumentAdviseSink sink : sinkListCopy)
		{
			sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
		}
	}
}
