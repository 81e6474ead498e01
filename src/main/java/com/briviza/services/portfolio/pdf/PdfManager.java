/*
 * Singleton that picks the PDF back end by the PdfUtils.enableMuPDF flag and owns a task scheduler
 * built on the injected background executor. Each back end sits in its own holder class. A library
 * is therefore built, with the application context, only on first request and only for the back
 * end returned.
 */
package com.briviza.services.portfolio.pdf;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.utils.PdfUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager
{

	private static class MuPdfLibraryHolder
	{
		/**
		 * The JVM initializes this holder once, on first access, even when callers arrive
		 * concurrently.
		 */
		public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
	}

	private static class TetraPdfLibraryHolder
	{
		public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
	}

	@Inject
	BackgroundExecutor _backgroundExecutor;
	PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler;

	@Inject
	public PdfManager()
	{
	}

	/**
	 * Called by the inject adapter once _backgroundExecutor is set.
	 */
	void initTaskScheduler()
	{
		_taskScheduler = new PrioritizedTaskScheduler<>(_backgroundExecutor, 1);
	}

	public PdfLibrary getPdfLibrary()
	{
		if (PdfUtils.enableMuPDF)
		{
			return MuPdfLibraryHolder.muPdfLibraryInstance;
		}
		else
		{
			return TetraPdfLibraryHolder.tetraPdfLibraryInstance;
		}
	}
}
