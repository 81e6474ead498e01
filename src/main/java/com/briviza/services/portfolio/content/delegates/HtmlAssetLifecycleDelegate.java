/*
 * Ties an HTML web view's loading to the inherited lifecycle states. NEAR or IN_VIEW loads content
 * if loading has not completed, OUTSIDE unloads it, and EXIT_FAR unloads it and releases the web
 * view. Each action is posted to the UI thread after any queued load or unload is cancelled. The
 * page gets appear and disappear events when it enters or leaves view after loading has completed.
 */
package com.briviza.services.portfolio.content.delegates;

import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.LoadPriority;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;
import com.briviza.services.portfolio.webview.DpsAbstractWebView;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle
{
    private final Object _loadContentLock = new Object();


    private final DpsAbstractWebView _dpsAbstractWebView;
    private final ThreadUtils _threadUtils;

    /**
     * Each runnable is one held instance, so it can be found and removed from the UI thread queue
     * by identity.
     */
    private Runnable _loadRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            _dpsAbstractWebView.loadContent();

        }
    };
    
    private Runnable _unloadRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            _dpsAbstractWebView.unloadContent();
        }
    };
    
    private Runnable _releaseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _dpsAbstractWebView.unloadContent();
            _dpsAbstractWebView.releaseWebView();
        }
    };

    HtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView, LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils)
    {
        super(dpsAbstractWebView, contentType, signalFactory);

        _dpsAbstractWebView = dpsAbstractWebView;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView()
    {
        // The base call sets _state to IN_VIEW first, and onPageFinished relies on that to decide
        // whether to send appear.
        super.onInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", this.getClass().getSimpleName(), this.hashCode());

        // While loading is pending, no appear is sent here; onPageFinished sends it if the page
        // finishes while still IN_VIEW.
        if (!_dpsAbstractWebView.hasLoadCompleted())
        {
            loadContent();
        }
        else {
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView()
    {
        super.onExitInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", this.getClass().getSimpleName(), this.hashCode());

        // A page that never finished loading gets no disappear event.
        if (_dpsAbstractWebView.hasLoadCompleted()) {
            _dpsAbstractWebView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        super.onNear(subPriority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", this.getClass().getSimpleName(), this.hashCode());

        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside()
    {
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", this.getClass().getSimpleName(), this.hashCode());

        unloadContent();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", this.getClass().getSimpleName(), this.hashCode());

        releaseContent();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", this.getClass().getSimpleName(), this.hashCode());
        
        // With the enum order EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW, content still FAR, NEAR or
        // IN_VIEW keeps its page but is marked to reload, while OUTSIDE or EXIT_FAR content is
        // unloaded.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            _dpsAbstractWebView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished()
    {
        if (_state == LifecycleState.IN_VIEW)
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", this.getClass().getSimpleName(), this.hashCode());
            
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    
    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }
    
    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }
    
    private void releaseContent()
    {
        postExclusively(_releaseRunnable);
    }
    
    // Drops pending load/unload work before posting the new runnable on the UI thread
    private void postExclusively(final Runnable exclusiveRunnable)
    {
        synchronized (_loadContentLock)
        {
            // The lock makes the cancel and the post one step for other callers. For example,
            // onNear followed by onOutside before the load runs leaves only the unload queued. The
            // release runnable is not cancelled here.
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0L, true);
        }
    }
    
    
    private void removeSupercededCallbacks()
    {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
