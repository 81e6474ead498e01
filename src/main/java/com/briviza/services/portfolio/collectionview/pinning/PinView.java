/*
 * A pin button view that shows whether a collection is pinned, pinning, failed or unpinned, and
 * lets the user start a pin or open a pin dialog. After inflation, postConstruct must run before
 * anything else: it finds the child views, applies style colors and subscribes to the pin
 * manager's operation-added signal. setCollection then binds a collection and subscribes to its
 * changed signal. Three signal handlers react to added operations, operation state changes and
 * pinState property changes. Each posts its work to the UI thread, where updateOperation or the
 * set methods swap the icon, progress wheel and content description, with shared fields guarded by
 * the view's monitor.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.CollectionEvents;
import com.briviza.services.portfolio.chrome.ChromeStyleDescriptor;
import com.briviza.services.portfolio.collectionview.view.OperationProgressWheel;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.FilteredCollection.PinState;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.Signal;
import com.briviza.services.portfolio.utils.concurrent.CalledFromWrongThreadException;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.util.List;

public class PinView extends FrameLayout
{
	/**
	 * Fixed content descriptions for the four display states, applied to the whole view by the
	 * matching set method.
	 */
	private final String UNPINNED="unpinned";
	private final String IN_PROGRESS="pin in progress";
	private final String ERROR="error pinning";
	private final String PINNED="pinned";
	
	private Context _context = null;

	private PinManager _pinManager = null;
	private ThreadUtils _threadUtils = null;
	private ChromeStyleDescriptor _styleDescriptor = null;
	private CollectionEvents _collectionEvents;

	private CollectionElement _collectionElement = null;
	private FilteredCollection _collection = null;

	private CircleButton _circleButton = null;
	private OperationProgressWheel _progressWheel = null;
	private ImageView _imageView = null;

	/**
	 * Fires when the pin manager adds an operation; only a collection that is the bound one by
	 * reference triggers a refresh, which runs later on the UI thread.
	 */
	private final Signal.Handler<FilteredCollection> _collectionAddedHandler = new Signal.Handler<FilteredCollection>()
	{
		public void onDispatch(final FilteredCollection collection)
		{
			synchronized(PinView.this)
			{
				if(collection == _collection)
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							updateOperation();
						}
					});
				}
			}
		}
	};

	/**
	 * Registered on an operation only by updateOperation, so the cast below holds for every
	 * dispatch it receives. Once the operation is done the handler unsubscribes itself, so a
	 * finished operation drops its reference to this view.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _operationStateChangeHandler = 
			new Signal.Handler<Operation<OperationProgress>>()
	{
		public void onDispatch(Operation<OperationProgress> operation)
		{
			if(operation.isDone())
			{
				operation.getStateChangeSignal().remove(this);
			}

			final PinCollectionOperationList pinOperation = (PinCollectionOperationList)operation;

			_threadUtils.runOnUiThread(new Runnable()
			{
				public void run()
				{
					synchronized(PinView.this)
					{
						// The handler is shared across collections and is not removed when the
						// view is rebound, so operations for a previously bound collection are
						// filtered out here.
						if(pinOperation.getCollection() == _collection)
						{
							OperationState state = pinOperation.getState();
							DpsLog.v(DpsLogCategory.PINNING, "PinView Operation state changed to %s", state);

							switch(state)
							{
								case FAILED:
									setFailed();
									_circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.pin_button_error_downloading));
									break;
								case COMPLETED:
									setPinned();
									_circleButton.announceForAccessibility(MainApplication.getAppContext().getString(R.string.pin_button_finished_downloading));
									break;
								case CANCELLED:
									setUnpinned();
									break;
								// Any state other than FAILED, COMPLETED or CANCELLED shows
								// progress driven by this operation.
								default:
									setPinInProgress(pinOperation);
									break;
							}
						}
					}
				}
			});
		}
	}; 


	/**
	 * Reacts only to changes named pinState; all other property changes in the batch are ignored.
	 */
	private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = 
			new Signal.Handler<List<PropertyChange<Collection>>>()
	{
		public void onDispatch(List<PropertyChange<Collection>> changes)
		{
			for(PropertyChange<Collection> change : changes)
			{
				String name = change.getPropertyName();

				if("pinState".equals(name))
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							synchronized(PinView.this)
							{
								if(_collection != null)
								{
									DpsLog.v(DpsLogCategory.PINNING, "PinView PIN_STATE changed");

									// PINNED wins over PINNED_WITH_ERROR. When either in-progress
									// flag is set and neither pinned flag is, nothing changes
									// here, leaving the display to the operation handler.
									if(_collection.isPinStateSet(PinState.PINNED))
									{
										setPinned();
									}
									else if(_collection.isPinStateSet(PinState.PINNED_WITH_ERROR))
									{
										setFailed();
									}
									else if(!_collection.isPinStateSet(PinState.PIN_IN_PROGRESS) &&
											!_collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT))
									{
										setUnpinned();
									}

								}
							}
						}
					});
				}
			}
		}
	};

	public PinView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		_context = context;

		// The container is hidden from accessibility so the circle button alone carries the spoken
		// state set by its delegate below.
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);  
	}

	/**
	 * Must be called once after inflation and before setCollection, because every other method
	 * dereferences the fields set here.
	 */
	public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, 
			CollectionEvents collectionEvents,
			ChromeStyleDescriptor styleDescriptor)
	{
		_pinManager = pinManager;
		_threadUtils = threadUtils;
		_collectionEvents = collectionEvents;

		_styleDescriptor = styleDescriptor;

		// add callbacks
		_pinManager.getOperationAddedSignal().add(_collectionAddedHandler);

		_circleButton = (CircleButton)dpsFindViewById(R.id.pin_circle_button);
		_circleButton.setOnClickListener(_pinButtonClickListener);

		_progressWheel = (OperationProgressWheel)dpsFindViewById(R.id.pin_progress_wheel);
		// The wheel starts empty until a state method sets it.
		_progressWheel.setImmediateProgress(0);

		_imageView = (ImageView)dpsFindViewById(R.id.pin_icon);

		// Each color override is optional; a null color keeps whatever the layout already defines.
		if(_styleDescriptor != null)
		{
			if(_styleDescriptor.primaryColor != null)
			{
				_circleButton.setColor(_styleDescriptor.primaryColor);
			}

			if(_styleDescriptor.backgroundColor != null)
			{
				_imageView.setColorFilter(_styleDescriptor.backgroundColor);
			}

			if(_styleDescriptor.secondaryColor != null)
			{
				_progressWheel.setBarColor(_styleDescriptor.secondaryColor);
			}
		}

		//Initialize button with text based on current state
		ViewCompat.setAccessibilityDelegate(_circleButton, new AccessibilityDelegateCompat(){

			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
			{
				super.onInitializeAccessibilityNodeInfo(host, info);

				FilteredCollection collection;
				synchronized (PinView.this)
				{
					// The bound collection is read under the lock and then used without it, so
					// later code works on a stable reference even if setCollection runs meanwhile.
					collection = _collection;
				}

				if (getVisibility() == View.VISIBLE && collection != null)
				{
					PinCollectionOperationList op = _pinManager.getPinOperation(collection);

					CharSequence message = null;

					Context context = MainApplication.getAppContext();

					// Without an operation the text comes from the collection's pin flags, checked
					// in this order.
					if(op == null)
					{
						// With no operation, PINNED_WITH_ERROR is announced as an error.
						if(collection.isPinStateSet(PinState.PINNED))
						{
							message = context.getString(R.string.pin_button_finished_downloading);
						}
						else if(collection.isPinStateSet(PinState.PINNED_WITH_ERROR))
						{
							message = context.getString(R.string.pin_button_error_downloading_retry);
						}
						else if(collection.isPinStateSet(PinState.PIN_IN_PROGRESS)||collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT))
						{
							message = context.getString(R.string.pin_button_percent_downloaded,0);
						}
						else if(collection.isPinStateSet(PinState.NONE))
						{
							message = context.getString(R.string.pin_button_download);
						}
						else
						{
							DpsLog.e(DpsLogCategory.PINNING, "Unable to determine pin state of collection for accessibility");
						}
					}
					else
					{
						switch(op.getState())
						{
						case FAILED:
							message = context.getString(R.string.pin_button_error_downloading_retry);
							break;
						case COMPLETED:
							message = context.getString(R.string.pin_button_finished_downloading);
							break;
						default:
							OperationProgress progress = op.getProgress();
							// The progress value is scaled by 100 and truncated, so 0.427 becomes
							// 42; a missing progress object reads as 0.
							message = context.getString(R.string.pin_button_percent_downloaded,(int) ((progress == null) ? 0 : progress.getProgressPercent() * 100));
							break;
						}
					}


					// If no branch produced a message, the node keeps its default text.
					if(!TextUtils.isEmpty(message))
					{
						info.setText(message);
					}
				}
			};

		});
	}

	/**
	 * Child lookup used by postConstruct for all three child views.
	 */
	View dpsFindViewById(int id)
	{
		return findViewById(id);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Null when attached before postConstruct. Removing first keeps repeated attach calls from
		// registering the handler twice.
		if(_pinManager != null)
		{
			_pinManager.getOperationAddedSignal().remove(_collectionAddedHandler);
			_pinManager.getOperationAddedSignal().add(_collectionAddedHandler);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Only the operation-added subscription is dropped here; the collection subscription is
		// managed by setCollection.
		if(_pinManager != null)
		{
			_pinManager.getOperationAddedSignal().remove(_collectionAddedHandler);
		}

		super.onDetachedFromWindow();
	}


	/**
	 * Moves the changed-signal subscription from the old collection to the new one; a null
	 * collection shows the unpinned state. Must be called on the main thread, since it ends in
	 * updateOperation.
	 */
	public synchronized void setCollection(CollectionElement collectionElement, FilteredCollection collection)
	{
		_collectionElement = collectionElement;

		if(_collection != null)
		{
			_collection.getChangedSignal().remove(_collectionChangedHandler);
		}

		_collection = collection;

		if(_collection != null)
		{
			DpsLog.d(DpsLogCategory.PINNING, "Setting collection to PinView %s", _collection.getName());
			_collection.getChangedSignal().add(_collectionChangedHandler);
			
			// A collection flagged as in progress is passed to pinCollection again, with the same
			// false argument the click path uses, before updateOperation looks up its operation.
			if(_collection.isPinStateSet(PinState.PIN_IN_PROGRESS) || _collection.isPinStateSet(PinState.PIN_IN_PROGRESS_SILENT))
			{
				_pinManager.pinCollection(collectionElement, collection, false);
			}
		}
		
		updateOperation();
	}

	/**
	 * Priority is a live operation first, then the PINNED flag, then PINNED_WITH_ERROR, else
	 * unpinned.
	 */
	private synchronized void updateOperation()
	{
		// Rejects calls off the main thread because the state methods below change child views.
		if(!_threadUtils.isMainThread())
		{
			throw new CalledFromWrongThreadException("Must be called from main thread.");
		}
		
		DpsLog.v(DpsLogCategory.PINNING, "PinView updateOperation");

		if(_collection == null)
		{
			setUnpinned();
		}
		else
		{
			PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);

			if(operation != null)
			{
				// Subscribing and then dispatching at once shows the current state without waiting
				// for the next change; an operation that is already done unsubscribes the handler
				// immediately.
				operation.getStateChangeSignal().add(_operationStateChangeHandler);
				_operationStateChangeHandler.onDispatch(operation);
			}
			else if(_collection.isPinStateSet(PinState.PINNED))
			{
				setPinned();
			}
			else if(_collection.isPinStateSet(PinState.PINNED_WITH_ERROR))
			{
				setFailed();
			}
			else
			{
				setUnpinned();
			}
		}
	}
	
	private final OnClickListener _pinButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A collection in state NONE starts a pin and logs a download-start event; any other
			// state opens the pin dialog instead.
			if(_collection == null)
			{
				DpsLog.e(DpsLogCategory.PINNING, "Collection was null when pin icon was clicked.");
				// Do nothing
			}
			else if(_collection.isPinStateSet(PinState.NONE))
			{
				_pinManager.pinCollection(_collectionElement, _collection, false);
				_collectionEvents.trackDownloadStart(_collection);
			}
			else 
			{
				// The cast requires the context passed to the constructor to be an Activity.
				PinCollectionDialogFragment.showDialog((Activity) _context, _collectionElement, _collection);
			}
		}
	};

	private void setUnpinned()
	{
		DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to unpinned.");
		_imageView.setImageResource(R.drawable.toolbar_download_normal);

		// Detaching the operation first stops the wheel tracking it before progress is reset to
		// zero.
		_progressWheel.setOperation(null);
		_progressWheel.setImmediateProgress(0);

		this.setContentDescription(UNPINNED);
	}

	/**
	 * The wheel follows this operation's progress; the icon switches to the downloading image.
	 */
	private void setPinInProgress(Operation operation)
	{
		DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pin in progress.");
		_imageView.setImageResource(R.drawable.toolbar_download_downloading);

		_progressWheel.setOperation(operation);

		this.setContentDescription(IN_PROGRESS);
	}

	private void setPinned()
	{
		DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to pinned.");
		_imageView.setImageResource(R.drawable.toolbar_download_downloaded);
		_progressWheel.setOperation(null);
		// A progress of 1 draws the wheel as full for a finished pin.
		_progressWheel.setImmediateProgress(1);

		this.setContentDescription(PINNED);
	}

	private void setFailed()
	{
		DpsLog.d(DpsLogCategory.PINNING, "Setting PinView to failed.");
		_imageView.setImageResource(R.drawable.toolbar_download_error);
		// The wheel is detached and emptied, so a failed pin shows no partial progress.
		_progressWheel.setOperation(null);
		_progressWheel.setImmediateProgress(0);

		this.setContentDescription(ERROR);
	}
}
