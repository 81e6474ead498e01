package com.briviza.services.portfolio.content;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityManager.AccessibilityStateChangeListener;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.controller.WindowLocation;
import com.briviza.services.portfolio.content.delegates.IContentLifecycle.LifecycleState;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.signal.SignalFactory;
import com.briviza.services.portfolio.signal.SignalFactory.SignalImpl;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;
import com.briviza.services.portfolio.utils.PreferencesService;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The MemoryManager is responsible for evaluating the estimated memory usage for content
 * and triggering load or unload actions depending on the {@link WindowLocation} and {@link LifecycleState}.
 * The purpose of this class is to enable the lifecycle to be aware of the available memory so that it
 * can automatically reduce the number of content items that are actively loaded.
 */
@Singleton
public class MemoryManager {

  @Inject
  DeviceUtils _deviceUtils;
  @Inject
  ThreadUtils _threadUtils;
  @Inject
  BitmapUtils _bitmapUtils;
  @Inject
  PreferencesService _preferencesService;

  private boolean _memoryUpdateActive = false;
  private boolean _loadWindowsDecreased = false;
  private int _reservedMemory = 0;
  private boolean _inViewContentCanFit = true;

  private final List<Bitmap> _simulateLowMemoryList = new ArrayList<Bitmap>();
  private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

  private final SignalImpl<Void> _invalidateReservedMemorySignal;
  private final SignalImpl<Void> _outOfMemorySignal;
  private final SignalImpl<Void> _lowMemorySignal;

  private final int _maxDeviceMemory;
  private final int _maxReservedMemory;
  private final int _maxInUseMemory;

  /**
   * Disables every window except IN_VIEW while accessibility is enabled.
   */
  private static final AccessibilityStateChangeListener _accessibilityStateChangeListener =
      new AccessibilityStateChangeListener() {
        @Override
        public void onAccessibilityStateChanged(boolean enabled) {
          // Disable window processing
          for (WindowLocation location : WindowLocation.values()) {
            // IN_VIEW is never disabled, so on-screen content keeps loading while accessibility is
            // on.
            if (location != WindowLocation.IN_VIEW) {
              location.setEnabled(!enabled);
            }
          }
        }
      };

  /**
   * Default constructor for an injected service
   */
  @Inject
  public MemoryManager(SignalFactory signalFactory) {
    // Inject the dependencies
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _invalidateReservedMemorySignal = signalFactory.createSignal();
    _outOfMemorySignal = signalFactory.createSignal();
    _lowMemorySignal = signalFactory.createSignal();

    // getMaxMemory() is scaled by 1024 * 1024 to get bytes, e.g. 256 becomes 268435456. All the
    // byte limits below derive from this value.
    _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
    // The reserve budget is 40% of device memory, e.g. about 107 million bytes for 268435456.
    // addContent compares the running estimate against it.
    _maxReservedMemory = (int) (_maxDeviceMemory * 0.4f);
    // The low-memory threshold is 80% of device memory, computed in float from the same product,
    // e.g. roughly 214.7 million bytes for 256. isLowMemory and simulateLowMemoryCondition both
    // measure against it.
    _maxInUseMemory = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);

    // Set up a listener to disable processing when accessibility is on
    final AccessibilityManager am = _deviceUtils.getAccessibilityManager();
    // The listener is static and shared, so each instance adds another registration of the same
    // object.
    if (am != null) {
      am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
      // Immediately call the listener since we can't receive another callback on the initial accessibility state
      _accessibilityStateChangeListener.onAccessibilityStateChanged(am.isEnabled());
    }
  }

  /**
   * Dispatched when the lifecycle windows are invalidated.
   */
  public Signal<Void> getInvalidateReservedMemorySignal() {
    return _invalidateReservedMemorySignal;
  }

  /**
   * Dispatched when an OutOfMemory error is reported for content.
   */
  public Signal<Void> getOutOfMemorySignal() {
    return _outOfMemorySignal;
  }

  /**
   * Dispatched when the MemoryManager detects the app is approaching a memory limit.
   */
  public Signal<Void> getLowMemorySignal() {
    return _lowMemorySignal;
  }

  /**
   * Runnable for dispatching out of memory event.
   */
  private final Runnable _outOfMemoryRunnable = new Runnable() {
    public void run() {
      _outOfMemorySignal.dispatch(null);
    }
  };

  /**
   * Runnable for dispatching low memory event.
   */
  private final Runnable _lowMemoryRunnable = new Runnable() {
    public void run() {
      _lowMemorySignal.dispatch(null);
    }
  };

  /**
   * Initializes a memory update pass.
   *
   * @throws IllegalStateException when a memory update pass is already active
   */
  public synchronized void startMemoryPass() {
    // Passes cannot nest. Each pass starts from a zero estimate and assumes IN_VIEW content fits
    // until addContent proves otherwise.
    if (_memoryUpdateActive) {
      throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
    }
    DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
    _reservedMemory = 0;
    _inViewContentCanFit = true;
    _memoryUpdateActive = true;
  }

  /**
   * Adds an {@link IContent} and {@link WindowLocation} and reserves its estimated memory.
   * 
   * @return true when the content fits within the maximum reserved memory.
   * @throws IllegalStateException when we try to add content after determining that the IN_VIEW content will not fit.
   */
  public boolean addContent(IContent content, WindowLocation location, LifecycleState requestedState) {
    // Once an IN_VIEW request has overflowed the budget, only further IN_VIEW requests are
    // accepted until the next startMemoryPass.
    if (!_inViewContentCanFit && requestedState != LifecycleState.IN_VIEW) {
      throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
    }

    boolean fits = false;

    int memory = content.getMemoryEstimate(requestedState);
    // The estimate is reserved even when it does not fit. The caller has to call removeContent to
    // release it.
    _reservedMemory += memory;
    DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location,
        requestedState, content.getClass().getSimpleName(), memory);
    // The comparison is strict, so a total exactly equal to the budget still fits.
    if (_reservedMemory > _maxReservedMemory) {
      // We can't fit the content
      if (requestedState == LifecycleState.IN_VIEW) {
        // Prevent any further additions to the content if we hit the requested state of IN_VIEW
        _inViewContentCanFit = false;
      }
    } else {
      // The content fit
      fits = true;
    }

    return fits;
  }

  /**
   * Removes an {@link IContent} and {@link WindowLocation} and releases its estimated memory.
   */
  public void removeContent(IContent content, WindowLocation location, LifecycleState requestedState) {
    // Pass the same requestedState used in addContent so the same estimate is subtracted.
    int memory = content.getMemoryEstimate(requestedState);
    _reservedMemory -= memory;
    DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location,
        requestedState, content.getClass().getSimpleName(), memory);
  }

  /**
   * Ends a memory update pass.
   * 
   * @throws IllegalStateException when a memory update pass is not active
   */
  public synchronized void endMemoryPass() {
    // Throw runtime exception if a pass is not active.
    if (!_memoryUpdateActive) {
      throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
    }

    DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
    // The pass flag is cleared before the low-memory check, so the signal is posted even if a new
    // pass starts before it runs.
    _memoryUpdateActive = false;

    if (isLowMemory()) {
      DpsLog.w(DpsLogCategory.MEMORY, "Low memory signal is dispatched.");
      _threadUtils.postOnUiThread(_lowMemoryRunnable, 0, true);
    }
  }

  /**
   * Returns true when the update is active.
   */
  public synchronized boolean isMemoryPassActive() {
    return _memoryUpdateActive;
  }

  /**
   * Returns true when the device's current memory usage has reached the maximum in-use memory.
   */
  public boolean isLowMemory() {
    final int inUseMemory = _deviceUtils.getCurrentMemoryUsage();
    // Compares live usage against the 80% threshold, not the reserved estimate. Reaching the
    // threshold exactly counts as low.
    return inUseMemory >= _maxInUseMemory;
  }

  /**
   * Called when the content can't load because of an Out of Memory Error.
   * 
   * @param content the content that failed to load
   */

  public synchronized void onOutOfMemory(final Object content, LifecycleState state) {
    // Ignore if we already processed this content
    if (_outOfMemoryContent.contains(content)) {
      DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state,
          content);
      return;
    }
    // Each content object is handled once until onLifecycleWindowsInvalidated clears the set.
    // Duplicates are matched by equals and hashCode.
    _outOfMemoryContent.add(content);

    // Start by shrinking the load windows to avoid further memory issues
    if (!_loadWindowsDecreased) {
      // Start by shrinking the content load windows on OutOfMemory
      _loadWindowsDecreased = true;
      DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);
      // Only the first OutOfMemory after an invalidation collapses every non-IN_VIEW window to
      // OUTSIDE and signals at once.
      for (final WindowLocation location : WindowLocation.values()) {
        if (location != WindowLocation.IN_VIEW) {
          location.setLifecycleState(LifecycleState.OUTSIDE);
        }
      }

      // Dispatch the out of memory signal immediately
      _threadUtils.postOnUiThread(_outOfMemoryRunnable, 0, true);
    } else {
      // If the content is IN_VIEW (based on state argument) dispatch the out of memory signal after a delay
      if (state == LifecycleState.IN_VIEW) {
        // Later OutOfMemory reports signal only for IN_VIEW content, after 3 seconds, giving the
        // shrunken windows time to free memory before a retry.
        final int retryAttemptDelayMillis = 3000;
        DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state,
            content.getClass().getSimpleName(), retryAttemptDelayMillis);
        _threadUtils.postOnUiThread(_outOfMemoryRunnable, retryAttemptDelayMillis, true);
      } else {
        DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
      }
    }
  }

  /**
   * Called when {@link WindowLocation} values change that invalidate previous estimates of used memory.
   */
  public synchronized void onLifecycleWindowsInvalidated() {
    for (final WindowLocation location : WindowLocation.values()) {
      // Every window is reset, including IN_VIEW, and the OutOfMemory state is cleared so the next
      // OutOfMemory shrinks the windows again.
      location.reset();
    }

    // Clear the old content that caused an out of memory error
    _loadWindowsDecreased = false;
    _outOfMemoryContent.clear();

    DpsLog.d(DpsLogCategory.MEMORY, "onLifecycleWindowsInvalidated");
    _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
  }

  /**
   * Runnable for dispatching the invalidate reserved memory event.
   */
  private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
    public void run() {
      _invalidateReservedMemorySignal.dispatch(null);
    }
  };

  /**
   * Called to simulate low memory condition by allocating bitmaps to take up available memory.
   */
  public void simulateLowMemoryCondition(boolean enable) {
    if (enable) {
      int width = 500;
      int height = 500;

      // Allocate Bitmaps until we hit the low memory threshold
      final int memToAllocate = _maxInUseMemory - _deviceUtils.getCurrentMemoryUsage();
      final Config config = Config.ARGB_8888;

      // ARGB_8888 uses 4 bytes per pixel, so each 500x500 bitmap is about 1,000,000 bytes. A
      // 3,500,000 byte gap allocates 4 bitmaps and overshoots by up to one bitmap.
      final int estimatedSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);
      for (int bytesRemainging = memToAllocate; bytesRemainging > 0; bytesRemainging -= estimatedSize) {
        final Bitmap b = Bitmap.createBitmap(width, height, config);
        // The list keeps the bitmaps reachable. Enabling twice adds a second batch, and clearing
        // the list releases them all.
        _simulateLowMemoryList.add(b);
      }
    } else {
      _simulateLowMemoryList.clear();
    }
  }
}
