package com.briviza.services.portfolio.content;

import com.briviza.services.portfolio.content.delegates.IContentLifecycle;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks whether every item in a fixed content list has reached at least a required ready state,
 * and tells a listener when the group becomes fully ready or stops being so. Items are sorted into
 * pending and ready sets by comparing ready-state ordinals. The handler registers itself with each
 * item's lifecycle delegate and re-sorts an item whenever that item dispatches. updateContentShown
 * turns "pending set empty or not" into one onShowContent or onHideContent call per transition,
 * tagged with the key.
 */
public class ContentReadyHandler implements Signal.Handler<IContent>
{
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * Comparisons use the enum's declaration order. With a required ordinal of 2, an item at
	 * ordinal 3 counts as ready.
	 */
	private final int _readyStateOrdinal;
	private final List<IContent> _contentList;
	private final ContentReadyListener _listener;
	private boolean _enabled = true;
	/**
	 * Keeps listener calls edge-triggered, so repeated dispatches in the same state cause no extra
	 * callbacks.
	 */
	private boolean _contentShown = false;
	private final Object _key;
	private final ThreadUtils _threadUtils;

	public interface ContentReadyListener
	{
		void onShowContent(Object key);

		void onHideContent(Object key);
	}

	public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils)
	{
		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();
		for (IContent content : contentList)
		{
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal)
			{
				_readyContent.add(content);
			}
			else
			{
				_pendingContent.add(content);
			}
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}
		// With an empty list, or with all items already ready, onShowContent fires before the
		// constructor returns.
		updateContentShown();
	}

	public void setEnabled(boolean enabled)
	{
		if (_enabled != enabled)
		{
			_enabled = enabled;
			for (IContent content : _contentList)
			{
				if (_enabled)
				{
					IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
					if (readyState.ordinal() >= _readyStateOrdinal)
					{
						_readyContent.add(content);
						_pendingContent.remove(content);
					}
					else
					{
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);
				}
				else
				{
					// Disabling unregisters the handler and empties both sets, but it leaves
					// _contentShown as it was and calls the listener for nothing.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			if (_enabled)
			{
				// After re-enabling, the sets are rebuilt from current states, so the listener
				// hears only about a change from the last reported state.
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data)
	{
		// Dispatches from other threads are re-posted to the UI thread, so the sets change and the
		// listener is called on the main thread.
		if (!_threadUtils.isMainThread())
		{
			_threadUtils.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					onDispatch(data);
				}
			});
			return;
		}
		if (_enabled)
		{
			IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
			if (readyState.ordinal() >= _readyStateOrdinal)
			{
				_readyContent.add(data);
				_pendingContent.remove(data);
			}
			else
			{
				_pendingContent.add(data);
				_readyContent.remove(data);
			}

			DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(),
					_readyContent.size(), data.getClass().getSimpleName(), (data instanceof IOverlayView ? ((IOverlayView) data).getData().id : null));
			updateContentShown();
		}
	}

	private void updateContentShown()
	{
		if (_pendingContent.isEmpty())
		{
			if (!_contentShown)
			{
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		}
		else if (_contentShown)
		{
			_contentShown = false;
			_listener.onHideContent(_key);
		}
	}
}
