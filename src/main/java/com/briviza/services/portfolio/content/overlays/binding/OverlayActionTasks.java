/*
 * Turns overlay action models into Runnables and defines how they execute. createTaskForAction
 * dispatches on the action's type and recurses into groups, so a parallel or sequence group
 * becomes a tree of child tasks with sleep, link and plain target actions as leaves. Cancellation
 * moves up the tree as an unchecked CancellationException: a leaf throws it when interrupted or
 * when its target cancels, and group tasks catch it to stop looping. Plain actions built inside a
 * group get a blocking delegate, so their run returns only after the target reports done or
 * cancel.
 */
package com.briviza.services.portfolio.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.AnalyticsTracker;
import com.briviza.services.portfolio.articlemodel.BaseOverlayAction;
import com.briviza.services.portfolio.articlemodel.OnEventOverlayBinding;
import com.briviza.services.portfolio.articlemodel.OpenLinkAction;
import com.briviza.services.portfolio.articlemodel.OverlayAction;
import com.briviza.services.portfolio.articlemodel.OverlayActionGroup;
import com.briviza.services.portfolio.articlemodel.SleepOverlayAction;
import com.briviza.services.portfolio.collectionview.CollectionContext;
import com.briviza.services.portfolio.collectionview.DynamicContentContext;
import com.briviza.services.portfolio.collectionview.controller.NavigationController;
import com.briviza.services.portfolio.content.overlays.ButtonOverlayView;
import com.briviza.services.portfolio.content.overlays.IOverlayView;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.utils.FileUtils;
import com.briviza.services.portfolio.utils.SharedResourceUtils;
import com.briviza.services.portfolio.utils.UriUtils;
import com.briviza.services.portfolio.utils.concurrent.BackgroundExecutor;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks {
  /**
   * Create a runnable task for the specified action; If that action is not supported it returns null.
   */
  public static Runnable createTaskForAction(CollectionContext context, BaseOverlayAction action,
      IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event) {
    // forGroup is false at the top, so a lone plain action is fired without waiting for its target
    // to finish.
    return internalCreateTaskForAction(context, action, sender, overlayId, event, false);
  }

  private static Runnable internalCreateTaskForAction(CollectionContext context, BaseOverlayAction action,
      IOverlayView sender, String overlayId, OnEventOverlayBinding.Type event, boolean forGroup) {
    // Stays null for a group of neither type or an action type not handled below, and null is then
    // returned.
    Runnable task = null;
    if (action instanceof OverlayActionGroup) {
      OverlayActionGroup group = (OverlayActionGroup)action;
      if (group.type == OverlayActionGroup.Type.PARALLEL) {
        // OPTIMIZATION: A group with only one action runs like a single action
        if (group.actions != null && group.actions.size() == 1) {
          BaseOverlayAction anAction = group.actions.get(0);
          // The unwrapped child keeps the caller's forGroup flag, and the group's own loopCount is
          // not applied in this case.
          task = internalCreateTaskForAction(context, anAction, sender, overlayId, event, forGroup);
        } else {
          task = new ParallelActionTask(context, group, sender, overlayId, event);
        }
      } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
        task = new SequenceActionTask(context, group, sender, overlayId, event);
      }
    } else if (action instanceof SleepOverlayAction) {
      SleepOverlayAction sleepAction = (SleepOverlayAction)action;
      // A loopCount of zero or less counts as one pass; for example, timeInMs 500 with loopCount 3
      // becomes a single 1500 ms sleep.
      int loopCount = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
      task = new SleepActionTask(sleepAction.timeInMs * loopCount);
    } else if (action instanceof OpenLinkAction) {
      // The navigation controller is taken from the context now, not when the task runs.
      task = new OpenLinkActionTask((OpenLinkAction)action, sender, overlayId, context.getNavigationController());
    } else if (action instanceof OverlayAction) {
      // forGroup decides whether the task later blocks until its target is done.
      task = new SimpleActionTask((OverlayAction)action, sender, event, context.getOverlayBindingActionService(), forGroup);
    }

    // Unsupported actions are only logged, so callers must handle a null result.
    if (task == null) {
      DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
          action != null ? action.getClass().getName() : "null");
    }

    return task;
  }

  /**
   * Hands every child to the background executor; with a non-negative loopCount it returns once all
   * are submitted and does not wait for them to finish, while each endless pass waits for its children.
   */
  public static class ParallelActionTask implements Runnable {
    /**
     * Set by the application graph in the constructor, before run can use it.
     */
    @Inject BackgroundExecutor _backgroundExecutor;
    private final List<Runnable> _tasks = new ArrayList<Runnable>();
    private final OverlayActionGroup _group;

    ParallelActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String overlayId,
        OnEventOverlayBinding.Type event) {
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _group = group;
      for (BaseOverlayAction action : _group.actions) {
        // Children are built with forGroup true, so each plain child blocks its worker thread
        // until its target signals done or cancel; children that are not supported are dropped.
        Runnable task = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
        if (task != null) {
          _tasks.add(task);
        }
      }
    }

    @Override
    public void run() {
      if (!_tasks.isEmpty()) {
        try {
          // A negative loopCount repeats waiting passes until a child cancels or the waiting
          // thread is interrupted; 0 runs nothing; 2 submits every child twice without waiting, so
          // the two passes may overlap.
          if (_group.loopCount < 0) {
            while (true) {
              runActionsAndWait();
            }
          } else {
            for (int count = _group.loopCount; count > 0; --count) {
              runActions();
            }
          }
        } catch (CancellationException ce) {
        }
      }
      // Reached after normal completion or cancellation; the exception is swallowed, so an
      // enclosing sequence does not see this group's cancellation and keeps going.
      DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
    }

    private void runActionsAndWait() throws CancellationException {
      // Sized to the child count; each wrapper counts down in finally, so a child that throws
      // still releases the wait.
      final CountDownLatch latch = new CountDownLatch(_tasks.size());
      // Set by any worker whose child was canceled, and read only after every child has finished,
      // so one cancellation ends the endless loop after the current pass.
      final AtomicBoolean canceled = new AtomicBoolean(false);
      for (final Runnable task : _tasks) {
        _backgroundExecutor.execute(new Runnable() {
          @Override
          public void run() {
            try {
              task.run();
            } catch (CancellationException ce) {
              canceled.set(true);
            } finally {
              latch.countDown();
            }
          }
        });
      }
      try {
        // An interrupt of the waiting thread becomes a CancellationException, which stops the
        // endless loop.
        latch.await();
      } catch (InterruptedException e) {
        throw new CancellationException();
      }
      if (canceled.get()) {
        throw new CancellationException();
      }
    }

    private void runActions() throws CancellationException {
      // Returns as soon as every child is submitted, and a child's CancellationException is not
      // seen by this task.
      for (final Runnable task : _tasks) {
        _backgroundExecutor.execute(new Runnable() {
          @Override
          public void run() {
            task.run();
          }
        });
      }
    }
  }

  /**
   * Runs child tasks one after another on the calling thread, for loopCount passes or without end
   * when loopCount is negative; a CancellationException from any child stops every remaining pass
   * and is swallowed in run.
   */
  private static class SequenceActionTask implements Runnable {
    private final List<Runnable> _tasks = new ArrayList<Runnable>();
    private final OverlayActionGroup _group;

    SequenceActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String overlayId,
        OnEventOverlayBinding.Type event) {
      _group = group;
      for (BaseOverlayAction action : _group.actions) {
        Runnable task = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
        if (task != null) {
          _tasks.add(task);
        }
      }
    }

    @Override
    public void run() {
      if (!_tasks.isEmpty()) {
        try {
          if (_group.loopCount < 0) {
            while (true) {
              // This loop only ends when a child throws CancellationException, for example an
              // interrupted sleep or a canceled target.
              runActions();
            }
          } else {
            // loopCount 0 runs nothing; 3 runs the whole child list three times.
            for (int count = _group.loopCount; count > 0; --count) {
              runActions();
            }
          }
        } catch (CancellationException ce) {
        }
      }
      DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
    }

    private void runActions() throws CancellationException {
      for (Runnable task : _tasks) {
        // Plain children were built with the blocking delegate, so each step returns only after
        // its target reports done and steps do not overlap.
        task.run();
      }
    }
  }

  /**
   * Resolves the link URI when built and opens it on the UI thread when run; navto and goto
   * schemes go to in-app navigation, any other scheme goes to handleUri, optionally after a
   * confirmation dialog.
   */
  public static class OpenLinkActionTask implements Runnable {
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;

    private final NavigationController _navController;
    private final IOverlayView _sender;
    private final Uri _uri;
    private final boolean _openInApp;
    private final boolean _requestConfirmation;
    private final String _overlayId;

    OpenLinkActionTask(OpenLinkAction action, IOverlayView sender, String overlayId, NavigationController navController) {
      // Injection must come first because the relative-URI branch below already uses _fileUtils
      // and _sharedResourceUtils.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      if (action.uri != null && action.uri.getScheme() == null) {
        // a relative uri is resolved against the content's HTMLResources folder
        DynamicContentContext contentContext = sender.getContentContext();
        // The HTMLResources folder is a sibling of the content root, inside the root's parent
        // directory.
        File htmlResRoot = _fileUtils.appendPathToFile(contentContext.getDynamicContent().getRoot().getParentFile(), "HTMLResources");
        String origHtmlResourcePath = action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
        _uri = _sharedResourceUtils.convertSharedResourceUri(contentContext.getDynamicContent(),
            contentContext.getSharedResources(), Uri.parse(origHtmlResourcePath));
      } else {
        _uri = action.uri;
      }
      _sender = sender;
      _navController = navController;
      _openInApp = action.openInApp;
      _requestConfirmation = action.requestConfirmation;
      _overlayId = overlayId;
    }

    @Override
    public void run() {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // A null URI, or one that still has no scheme after resolving, is only logged and
          // nothing opens.
          String scheme = _uri != null ? _uri.getScheme() : null;
          if (scheme == null) {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
          } else if (scheme.equalsIgnoreCase("navto")) {
            ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
            // The sender is cast to ButtonOverlayView for tracking, so these branches need a
            // button sender.
            _navController.handleNavToUri(_uri);
          } else if (scheme.equalsIgnoreCase("goto")) {
            ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
            _navController.handleGoToUri(_uri);
          } else {

            // Only http links are tracked in this branch; other schemes open without a tracking
            // call.
            if (UriUtils.isHttpUri(_uri)) {
              ((ButtonOverlayView) _sender).getTracker().trackUrlClick(_uri.toString(),
                  AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
            }

            // Confirmation is asked only for links opened outside the app; in-app links, and links
            // without the flag, open at once.
            if (!_openInApp && _requestConfirmation) {
              Activity currentActivity = MainApplication.getCurrentActivity();
              // Without a current activity no dialog can be shown, and the link is not opened.
              if (currentActivity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.openExternalLinkDialogTitle);
                builder.setMessage(R.string.openExternalLinkDialogBody);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    openUri();
                  }
                });
                // A null listener means "no" just dismisses the dialog.
                builder.setNegativeButton(R.string.no, null);
                AlertDialog dialog = builder.create();
                dialog.show();
              } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
              }
            } else {
              openUri();
            }
          }
        }
      });
    }

    private void openUri() {
      // openInApp is passed along so the controller can choose in-app or external opening.
      _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
    }
  }

  /**
   * Extends the target's execution delegate so the task can wait for completion and then ask
   * whether the action was canceled.
   */
  private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
    void await();

    boolean isCanceled();
  }

  /**
   * An {@link ActionTaskDelegate} that does not block calling thread.
   */
  private static final class NonBlockingDelegate implements ActionTaskDelegate {
    @Override
    public void await() {
    }

    @Override
    public void done() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isCanceled() {
      // Never reports cancellation, so top-level plain actions never throw CancellationException.
      return false;
    }
  }

  /**
   * An {@link ActionTaskDelegate} that does block calling thread while needed.
   */
  private static final class BlockingDelegate implements ActionTaskDelegate {
    /**
     * cancel sets this before releasing the latch, so a waiter woken by cancel reads true.
     */
    private volatile boolean _canceled = false;
    /**
     * Count of one: the first done or cancel releases await, and later calls have no effect.
     */
    private final CountDownLatch _flag = new CountDownLatch(1);

    @Override
    public void done() {
      _flag.countDown();
    }

    @Override
    public void await() {
      try {
        _flag.await();
      } catch (InterruptedException e) {
        // An interrupt is turned into cancellation, like the sleep and parallel tasks.
        throw new CancellationException();
      }
    }

    @Override
    public void cancel() {
      synchronized (this) {
        _canceled = true;
        _flag.countDown();
      }
    }

    @Override
    public synchronized boolean isCanceled() {
      return _canceled;
    }
  }

  /**
   * Runs one plain action against a target overlay view that is resolved each time run is called.
   */
  private static class SimpleActionTask implements Runnable {
    private final OverlayAction _action;
    private final OnEventOverlayBinding.Type _event;
    private final IOverlayView _sender;
    private final boolean _forGroup;
    private final OverlayBindingActionService _bindingService;

    SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event,
        OverlayBindingActionService bindingService, boolean forGroup) {
      _bindingService = bindingService;
      _action = action;
      _sender = sender;
      _forGroup = forGroup;
      _event = event;
    }

    @Override
    public void run() {
      IOverlayActionTarget target = resolveTarget();
      if (target != null) {
        invokeActionOnTarget(target);
      }
    }

    private void invokeActionOnTarget(IOverlayActionTarget target) {
      final ActionTaskDelegate delegate;
      if (_forGroup) {
        delegate = new BlockingDelegate();
      } else {
        delegate = new NonBlockingDelegate();
      }
      target.executeAction(_action, delegate, _event);
      // For group children this blocks until the target calls done or cancel, or until the thread
      // is interrupted.
      delegate.await();
      // Thrown upward so an enclosing sequence or parallel loop stops.
      if (delegate.isCanceled()) {
        throw new CancellationException();
      }
    }

    private IOverlayActionTarget resolveTarget() {
      IOverlayActionTarget target = null;
      // A named target is looked up by id in the sender's article; if nothing matches or the view
      // cannot take actions, nothing runs. Without a context or target name, the sender itself is
      // used if it can take actions.
      if (_sender.getContentContext() != null && _action.target != null) {
        View maybeTarget = _bindingService.getOverlayById(
            (Article)_sender.getContentContext().getDynamicContent(), _action.target);
        if (maybeTarget instanceof IOverlayActionTarget) {
          target = (IOverlayActionTarget)maybeTarget;
        }
      } else if (_sender instanceof IOverlayActionTarget) {
        target = (IOverlayActionTarget)_sender;
      }

      return target;
    }
  }

  private static class SleepActionTask implements Runnable {
    private int _timeInMs;

    SleepActionTask(int timeInMs) {
      _timeInMs = timeInMs;
    }

    @Override
    public void run() {
      try {
        // Blocks the running thread; an interrupt becomes cancellation, so a surrounding group
        // stops.
        Thread.sleep(_timeInMs);
      } catch (InterruptedException e) {
        throw new CancellationException();
      }
    }
  }

}
