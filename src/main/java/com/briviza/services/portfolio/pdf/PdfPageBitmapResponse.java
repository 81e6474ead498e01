/*
 * Plain result holder for one page render, with -1 and null as the unset defaults.
 */
package com.briviza.services.portfolio.pdf;

import android.graphics.Rect;

import com.briviza.services.portfolio.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
	public int status = -1;
	public int pageNum = -1;
	public RefCountedPdfBitmap refPdfBitmap = null;
	public Rect cropBox = null;

}
