/*
 * Opens a PDF with the MuPDF core when constructed, caching every page's link array, and renders
 * page regions synchronously into pooled bitmaps. The inherited _renderPending flag lets only one
 * render run at a time per document. Each render first makes this document the library's current
 * one. Closing marks the document closed at once, but hands the native teardown to the library's
 * worker thread.
 */
package com.briviza.services.portfolio.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.image.BitmapPool;
import com.briviza.services.portfolio.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument
{
	private MuPDFCore _muPdfCore;
	private int _numPages;
	/**
	 * Indexed by page number and filled once in the constructor, so getPageLinks needs no native
	 * call.
	 */
	private LinkInfo[][] _linkInfos;
	private final BitmapPool _bitmapPool;

	public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath)
	{
		super(pdfLib, filePath);
		_muPdfCore = null;
		_numPages = 0;
		_linkInfos = null;
		_bitmapPool = bitmapPool;

		try
		{
			_muPdfCore = new MuPDFCore(null, filePath);
			_numPages = _muPdfCore.countPages();
			_linkInfos = new LinkInfo[_numPages][];

			for(int i = 0; i < _numPages; i++)
			{
				_linkInfos[i] = _muPdfCore.getPageLinks(i);
			}

			// Set only after the links of every page were read. An exception while opening or
			// reading links leaves the document unopened, and the error is logged below.
			_opened = true;
		}
		catch (Exception e)
		{
			_opened = false;
		}

		if(!_opened || _numPages == 0)
		{
			DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
		}
	}

	@Override
	public synchronized void close()
	{
		super.close();
		// Native teardown runs on the worker thread, after any tasks posted there earlier.
		_pdfLibrary.postToWorkerThread(new Runnable()
		{
			@Override
			public void run()
			{
				closeInternal();
			}
		});
	}

	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
	{
		RefCountedBitmap refBitmap = null;

		if(!_opened)
		{
			return refBitmap;
		}

		// A second concurrent caller throws rather than waits. The finally block clears the flag
		// on every path past this point.
		if(!_renderPending.compareAndSet(false, true))
		{
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}

		_pdfLibrary.onGetPageBitmap(this);

		// The bitmap is sized to the requested patch, not to the whole page.
		Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());
		try {

			refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
			if(refBitmap == null)
			{
				return null;
			}

			// Full page size at this zoom. For example, a declared size of 600x800 at zoom 1.5
			// gives 900x1200, and the srcRect patch is cut from that.
			int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
			int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);

			_muPdfCore.drawPage(refBitmap.getBitmap(), request.pageNum, pageW, pageH,
					request.srcRect.left,	/* patchX */
					request.srcRect.top, 	/* patchY */
					request.srcRect.width(),	/* patchW */
					request.srcRect.height(),	/* patchH */
					request.isOverlay);

			// Thread.interrupted also clears the interrupt. If the thread was interrupted, the
			// drawn bitmap goes back through release and null is returned.
			if(!Thread.interrupted())
			{
				return refBitmap;
			}

			refBitmap.release();
			refBitmap = null;
		}
		catch (OutOfMemoryError e) {
			throw e;
		}
		finally
		{
			_renderPending.set(false);
		}

		return refBitmap;
	}

	/**
	 * Note: MuPdfDocument provides a synchronous implementation of getPageBitmap
	 * and the implementation of this method does nothing.
	 */
	@Override
	public void getPageBitmapAsync(PdfPageBitmapRequest request)
	{
	}

	@Override
	public void cancelGetPageBitmap()
	{
		_renderPending.set(false);
	}

	@Override
	public LinkInfo[] getPageLinks(int pageNum)
	{
		// The page number must lie in 0 to _numPages-1; otherwise array indexing throws.
		return _linkInfos[pageNum];
	}

	private void closeInternal()
	{
		if(_muPdfCore != null)
		{
			_muPdfCore.onDestroy();
			_muPdfCore = null;
		}
	}
}
