/*
 * Tracks where one piece of content sits relative to the visible window, along with the state that
 * goes with that position. The callbacks onOutside, onFar, onNear, onInView and onExitFar each
 * record the previous and the new state. Those that leave IN_VIEW call onExitInView, an empty hook
 * for subclasses. Entering FAR, NEAR or IN_VIEW refreshes the cached LoadPriority, while onExitFar
 * drops it along with every ready-to-display handler. The delegate also holds a ready state whose
 * changes fire a signal, and a set of visibility blockers that hide the content's view while any
 * of them remain.
 */
package com.briviza.services.portfolio.content.delegates;

import android.view.View;

import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.IContent;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Embed this object into classes that implement
 * {@link com.briviza.services.portfolio.content.IContent IContent} to add
 * lifecycle methods to manage content.
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
    protected LoadPriority _loadPriority;
    
    
    /**
     * _prevState is written before _state in every transition, so the callbacks can tell whether
     * the content was just in view; both start at OUTSIDE.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;

    /**
     * Distinct objects asking for the view to be hidden: the add and remove methods hide the view
     * when this set goes from empty to one entry and show it again when the set empties.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    
    protected ReadyState _readyState = ReadyState.NONE;
    private final Object _readyStateLock = new Object();
    
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal, so a handler is registered on the signal at most
     * once and only handlers that were added get removed from it.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;


    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        _content = content;
        _contentType = contentType;
        
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }


    @Override
    public void onOutside()
    {
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;
        
        // Any move away from IN_VIEW runs the onExitInView hook; onInView itself never calls it.
        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    @Override
    public void onFar(int subPriority, WindowLocation location)
    {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        
        updateLoadPriority(subPriority);

        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        
        updateLoadPriority(subPriority);

        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }
    
    @Override
    public void onInView()
    {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        
        // IN_VIEW always uses sub-priority 0, so its LoadPriority varies only by content type.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar()
    {
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        
        // getLoadPriority returns null from here until the next onFar, onNear or onInView.
        // Handlers are cleared from both the signal and the mirror set so the two stay in step.
        _loadPriority = null;
        
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
        
        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    /**
     * Empty hook. It is called from onOutside, onFar, onNear and onExitFar when the previous state
     * was IN_VIEW, and subclasses override it to react to leaving view.
     */
    @Override
    public void onExitInView()
    {
    }

    @Override
    public void onFocus()
    {
        _isFocused = true;
    }

    @Override
    public void onUnfocus()
    {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState()
    {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation()
    {
        return _location;
    }

    @Override
    public synchronized boolean isFocused()
    {
        return _isFocused;
    }
    
    @Override
    public void setReadyState(ReadyState state)
    {
        // Handlers fire on every real change, for example NONE to PARTIAL and again PARTIAL to
        // FULL, not only on FULL. Dispatch runs while the lock is held, and setting the current
        // state again fires nothing.
        synchronized (_readyStateLock)
        {
            if (_readyState != state)
            {
                _readyState = state;
                
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority()
    {
        return _loadPriority;
    }

	@Override
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
	{
		// HashSet.add returns false for a handler already present, so a repeated call does not
		// register it on the signal a second time.
		if (_readyToDisplayHandlers.add(handler))
			_readyToDisplaySignal.add(handler);
	}
	
	@Override
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
	{
		if (_readyToDisplayHandlers.remove(handler))
			_readyToDisplaySignal.remove(handler);
	}

    @Override
    public ReadyState getReadyState()
    {
        synchronized (_readyStateLock)
        {
            return _readyState;
        }
    }
    
    @Override
    public boolean addVisibilityBlocker(Object blocker) 
    {
    	boolean changed = true;
    	
        // Only the first blocker hides the view. Example: add A hides it and returns true; add B
        // returns false; remove A returns false; remove B shows it and returns true. Adding A
        // twice returns false the second time.
        if (_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1)
            setContentVisibility(blocker, View.INVISIBLE);
        else
        	changed = false;
        
        return changed;
    }
    
    @Override
    public boolean removeVisibilityBlocker(Object blocker) 
    {
    	boolean changed = false;
    	
        // Removing an unknown blocker, or a removal that leaves others behind, returns false and
        // keeps the view hidden.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty())
        {
            setContentVisibility(blocker, View.VISIBLE);
            changed = true;
        }
        
        return changed;
    }

	protected void setContentVisibility(Object blocker, int visibility)
    {
        // The view is changed before the signal fires, so listeners receive View.INVISIBLE or
        // View.VISIBLE after the view already has that value.
        _content.getView().setVisibility(visibility);
        
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal()
    {
        return _changingVisibilitySignal;
    }

	protected void updateLoadPriority(int subPriority)
	{
		// A new LoadPriority is built only when the content type, state or sub-priority differs
		// from the cached one. For example, two onNear(2, ...) calls keep the same object, while a
		// following onNear(3, ...) replaces it.
		if (_loadPriority == null ||
			_loadPriority.getContentType() != _contentType ||
			_loadPriority.getLifecycleState() != _state ||
			_loadPriority.getSubPriority() != subPriority)
		{
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
