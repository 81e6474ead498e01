/*
 * Runs a Looper thread that executes posted Runnables one at a time, in posting order. The creator
 * passes a monitor object and waits on it until run has built the handler and set the ready flag.
 */
package com.briviza.services.portfolio.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
	private Handler _handler;
	private boolean _ready;
	private Object _readySignal;

	public MuPdfWorkerThread(Object readySignal)
	{
		_handler = null;
		_ready = false;
		_readySignal = readySignal;
	}

	public synchronized boolean isReady()
	{
		return _ready;
	}

	/**
	 * A task posted before run has created the handler is logged and dropped, not queued.
	 */
	public synchronized void post(Runnable runnable)
	{
		if(_handler == null)
		{
			DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
			return;
		}
		Message msg = _handler.obtainMessage();
		msg.what = 0;
		msg.obj = runnable;
		_handler.sendMessage(msg);
	}

	@Override
	public void run()
	{
		this.setName("MuPdfWorkerThread");

		Looper.prepare();

		_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only what 0 is handled, and post always uses it.
				switch(msg.what)
				{
					case 0:
					{
						Runnable r = (Runnable)(msg.obj);
						r.run();
						break;
					}
				}
			}
		};

		// signal that the thread is ready
		_ready = true;
		synchronized (_readySignal)
		{
			_readySignal.notify();
		}
		
		Looper.loop();
	}
}
