package com.briviza.services.portfolio.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;
import com.briviza.services.portfolio.utils.PdfUtils;

/**
 * An asset model that can hold the information of the resources needed for a PDF.
 */
public class PdfAsset extends Asset
{
	/**
	 * The index of the pdf page to render
	 */
	public int pageIndex = 0;

	/**
	 * HyperLinks on this PDF page
	 */
	public LinkInfo[] hyperLinks = null;

	public PdfAsset(Uri uri, String source, int pageIndex, Dimension size)
	{
		// source passes through PdfUtils.getSourceWithoutPageIndex before it is stored. The page
		// index is kept separately, and hyperLinks starts null.
		super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
		this.pageIndex = pageIndex;
	}
}
