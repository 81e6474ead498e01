/*
 * Document for the other back end, which renders only asynchronously through its PageView. Until
 * onOpened sets the opened flag, each request goes to the PageView's openDocument; after that it
 * goes to getPageBitmap. Closing closes the PageView's document, and cache trimming and worker
 * posts go through the owning TetraPdfLibrary.
 */
package com.briviza.services.portfolio.pdf;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.briviza.services.portfolio.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument
{
	private final PageView _pageView;

	public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath)
	{
		super(pdfLib, filePath);
		_pageView = new PageView(this);
	}

	@Override
	public synchronized void close()
	{
		super.close();
		_pageView.closeDocument();
	}

	@Override
	public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
	{
		// not implemented by TetraPdfDocument; instead, see getPageBitmapAsync, which is not synchronous.
		return null;
	}

	public void postToWorkerThread(Runnable runnableObj)
	{
		if(_pdfLibrary == null)
		{
			throw new IllegalStateException("_pdfLibrary is null");
		}
		((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnableObj);
	}

	@Override
	public void getPageBitmapAsync(PdfPageBitmapRequest request)
	{
		// Unlike the MuPDF path, the flag stays set after this method returns. It is cleared by
		// onPageBitmapReady, cancelGetPageBitmap or close.
		if(!_renderPending.compareAndSet(false, true))
		{
			throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
		}

		_pdfLibrary.onGetPageBitmap(this);

		// The lock keeps the choice between opening and rendering consistent with close and
		// onOpened's state change, because close also holds this lock.
		synchronized(this)
		{
			if(!_opened)
			{
				_pageView.openDocument(request);
			}
			else
			{
				_pageView.getPageBitmap(request);
			}
		}
	}


	@Override
	public void cancelGetPageBitmap()
	{
		// Clears the flag in every case, but cancels in the PageView only if a render was pending.
		if(_renderPending.getAndSet(false))
		{
			_pageView.cancelGetPageBitmap();
		}
	}

	public void trimCache(ARDocViewManager docViewManagerExcluded)
	{
		if(_pdfLibrary != null)
		{
			((TetraPdfLibrary)_pdfLibrary).trimCache(docViewManagerExcluded);
		}
	}

	public void onOpened()
	{
		_opened = true;
	}

	public PageView getPageView()
	{
		return _pageView;
	}

	@Override
	public LinkInfo[] getPageLinks(int pageNum)
	{
		// not implemented by TetraPdfDocument
		return null;
	}

}
