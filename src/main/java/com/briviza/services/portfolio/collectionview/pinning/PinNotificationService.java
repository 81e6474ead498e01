package com.briviza.services.portfolio.collectionview.pinning;

import static com.briviza.services.portfolio.debug.log.DpsLogCategory.PINNING;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.pinning.PinManager.CollectionToPin;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

/**
 * Foreground service that shows one ongoing notification for the collection at the top of the pin
 * stack. It also routes taps on pin notifications to a navto.
 */
public class PinNotificationService extends Service
{
   /**
    * Resolved when each instance is constructed, so the application resources must already be
    * available.
    */
   private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString (R.string.downloading);

   /**
    * Inbox lines for pending titles before the overflow line is added. With 7 pending, 4 titles
    * plus "..." are shown.
    */
   private final int MAX_LARGE_NOTIFICATION_LINES = 4;

   /**
    * Resolved when the class loads. The application context must exist before any pin notification
    * code runs.
    */
   static final String PACKAGE_NAME = MainApplication.getAppContext ().getPackageName ();
   static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName ();

   /**
    * Static so the static updateNotification methods can reach it without an instance. It is
    * filled by the static injection class, not by the members injector.
    */
   @Inject static PinUtils _pinUtils;

   @Inject PinManager _pinManager;

   private NotificationCompat.Builder _notificationBuilder = null;
   private String _title = null;
   /**
    * -1 for both fields marks indeterminate mode. Both start at 0, so a first report of 0 of 0
    * counts as unchanged.
    */
   private long _maxProgress = 0;
   private long _currentProgress = 0;
   /**
    * Titles from the last rendered pending stack, kept only to detect changes. Null until the
    * first render.
    */
   private List<String> _pendingCollections = null;

   public PinNotificationService()
   {
      // Fills the instance members here because the system, not the object graph, constructs
      // services.
      MainApplication.getApplication ().getApplicationGraph ().inject (this);
   }

   @Override
   public void onCreate ()
   {
      super.onCreate ();
      DpsLog.i (PINNING, "Pin notification service %d created.", this.hashCode ());
      // _pinUtils is static, so static injection must have run before the first onCreate.
      _notificationBuilder = _pinUtils.createNotificationBuilder (this);
      _notificationBuilder.setOngoing (true);
      _notificationBuilder.setVisibility (NotificationCompat.VISIBILITY_PUBLIC);
      _notificationBuilder.setCategory (NotificationCompat.CATEGORY_PROGRESS);
      _notificationBuilder.setPriority (NotificationCompat.PRIORITY_LOW);
      _notificationBuilder.setSmallIcon (android.R.drawable.stat_sys_download);
      _notificationBuilder.setTicker ("");
      _notificationBuilder.setContentText (NOTIFICATION_SUBTEXT);
      // Fills title, inbox and progress on the builder before the first foreground post. This may
      // already call stopSelf when nothing is pending.
      updateOperation (); // display the initial notification
      // Uses the same id as the later notify calls, so those updates replace this foreground
      // notification.
      startForeground (111, _notificationBuilder.build ());
   }

   @Override
   public IBinder onBind (Intent intent)
   {
      return null;
   }

   /**
    * Reaches the running instance through startService. If no instance is running, this creates
    * one.
    */
   public static void updateNotificationDisplay ()
   {
      _pinUtils.sendServiceAction ("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
   }

   public static void updateNotificationProgress ()
   {
      _pinUtils.sendServiceAction ("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
   }

   /**
    * Every action reaches the service only through startService, either from the static helpers or
    * from a notification tap.
    */
   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
   {
      String action = intent.getAction ();
      DpsLog.v (PINNING, "Pin notification service %d received action %s", this.hashCode (), action);

      if ("dps.action.UPDATE_PIN_DISPLAY".equals (action))
      {
         updateOperation ();
      }
      else if ("dps.action.UPDATE_PIN_PROGRESS".equals (action))
      {
         updateProgress ();
      }
      else if ("dps.action.NAVTO".equals (action))
      {
         Uri navtoUri = intent.getData ();
         DpsLog.d (PINNING, "Pin notification service received %s", navtoUri);
         Activity currentActivity = MainApplication.getCurrentActivity ();

         if (currentActivity instanceof CollectionActivity)
         {
            // User is inside the collection activity so treat as a simple navto
            DpsLog.v (PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
            CollectionActivity collActivity = (CollectionActivity) currentActivity;
            collActivity.navigateTo (navtoUri);
         }
         else
         {
            DpsLog.v (PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
            Intent collIntent = new Intent (this, CollectionActivity.class);
            collIntent.setAction ("dps.action.NAVTO");
            collIntent.setData (navtoUri);
            // A Service context requires NEW_TASK to start an activity. Combined with CLEAR_TASK,
            // the existing task is replaced.
            collIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity (collIntent);
         }
      }
      else
      {
         DpsLog.e (PINNING, "Unhandled intent action: %s", action);
      }

      // Not sticky, so the system never restarts the service with a null intent, which the
      // getAction call could not handle.
      return START_NOT_STICKY;
   }

   /**
    * Full refresh: title, tap target, pending list and progress. The notification is only reposted
    * when one of them changed.
    */
   private void updateOperation ()
   {
      // Get the top-most collection and operation if any.
      CollectionToPin topOfStack = _pinManager.getTopPinCollection ();
      PinCollectionOperationList topOperation = (topOfStack == null) ? null : topOfStack.getOperation ();

      // An empty pin stack stops the service, which also removes the foreground notification.
      if (topOfStack == null || topOperation == null)
      {
         // Nothing to download. Dismiss the notification.
         _title = null;
         stopSelf ();
         DpsLog.d (PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
         return;
      }

      // Check operation state
      OperationState opState = topOperation.getState ();
      switch (opState)
      {
         case COMPLETED:
         case CANCELLED:
         case FAILED:
            // Collection completed, failed or was cancelled. Dismiss the notification.
            DpsLog.d (PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
            stopSelf ();
            break;

         default:
            boolean notifyOfChanges = false;

            // Get name of the collection
            String title = (topOfStack.collection.getTitle () == null) ? "" : topOfStack.collection.getTitle ();

            // Check if the title text has changed
            if (!title.equals (_title))
            {
               Intent intent = _pinUtils.getNavToIntent (topOfStack.collection);
               // Routes the tap back to this service, where onStartCommand handles the NAVTO
               // action.
               intent.setClassName (PACKAGE_NAME, CANONICAL_CLASS_NAME);
               // Request code 0 with no flags: the PendingIntent is rebuilt only when the title
               // changes.
               PendingIntent pendingIntent = PendingIntent.getService (this, 0, intent, 0);
               this._notificationBuilder.setContentIntent (pendingIntent);
               _title = title;
               this._notificationBuilder.setContentTitle (_title);
               notifyOfChanges = true;
            }

            // Build list of the collections waiting to pin
            boolean listChanged = false;
            Stack<CollectionToPin> collectionsToPin = _pinManager.getPendingCollectionsClone ();

            // Titles are compared by position, so a reorder of the same collections also counts as
            // a change.
            if (_pendingCollections == null || collectionsToPin.size () != _pendingCollections.size ())
            {
               listChanged = true;
            }
            else
            {
               // Since the list size didn't change then the order and/or contents might have changed.
               for (int ii = 0; ii < collectionsToPin.size (); ii++)
               {
                  String oldTitle = _pendingCollections.get (ii);
                  String newTitle = collectionsToPin.get (ii).collection.getTitle ();

                  if (!java.util.Objects.equals (oldTitle, newTitle))
                  {
                     listChanged = true;
                  }
               }
            }

            // If the list changed then refresh it and provide the data for display too.
            if (listChanged)
            {
               // Take a copy of the list for future change detection.
               _pendingCollections = new ArrayList<String> ();
               for (CollectionToPin item : collectionsToPin)
               {
                  _pendingCollections.add (item.collection.getTitle ());
               }

               // Setup the list of pending downloads. Skipping the last item since it is shown in the content title. Put the rest in reverse order.
               NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle ();

               // Are there collections to put in the inbox?
               if (_pendingCollections.size () > 1)
               {
                  inboxStyle.setSummaryText (NOTIFICATION_SUBTEXT);

                  // Skip all collections that don't fit.
                  int startCollectionIndex = Math.max (0, _pendingCollections.size () - 1 - MAX_LARGE_NOTIFICATION_LINES);

                  for (int ii = _pendingCollections.size () - 2; ii >= startCollectionIndex; ii--)
                  {
                     String pendingTitle = _pendingCollections.get (ii);
                     inboxStyle.addLine (pendingTitle);
                  }

                  if (startCollectionIndex == 1)
                  {
                     // Only one collection was skipped, so show it instead of an ellipsis.
                     inboxStyle.addLine (_pendingCollections.get (0));
                  }
                  else if (startCollectionIndex > 1)
                  {
                     // Several collections were skipped, show a series of "...".
                     inboxStyle.addLine ("...");
                  }
               }

               // Set the inbox into the notification.
               _notificationBuilder.setStyle (inboxStyle);

               // Set the counter to show outside the inbox
               if (_pendingCollections.size () > 1)
               {
                  // A count of 0 clears the badge, so a single collection shows no number.
                  _notificationBuilder.setNumber (_pendingCollections.size ());
               }
               else
               {
                  _notificationBuilder.setNumber (0);
               }

               notifyOfChanges = true;
            }

            // Did the progress change?
            if (updateProgress (topOperation))
            {
               notifyOfChanges = true;
            }

            // If anything changed then update the notification.
            if (notifyOfChanges)
            {
               // Dismiss any previous download notification.
               _pinUtils.dismissSwipeableDownloadNotification (topOfStack.collection);

               // Update display.
               NotificationManager notificationManager = _pinUtils.getNotificationManager (PinNotificationService.this);
               notificationManager.notify (111, _notificationBuilder.build ());
               DpsLog.d (PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", title, opState);
            }

            break;
      }
   }

   /**
    * Handles UPDATE_PIN_PROGRESS. Only the progress bar is refreshed, while title and list stay as
    * last rendered.
    */
   private void updateProgress ()
   {
      // Get the top-most collection and operation if any.
      CollectionToPin topOfStack = _pinManager.getTopPinCollection ();
      PinCollectionOperationList topOperation = (topOfStack == null) ? null : topOfStack.getOperation ();

      if (topOfStack == null || topOperation == null)
      {
         DpsLog.d (PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
         stopSelf ();
         return;
      }

      // Check operation state
      OperationState opState = topOperation.getState ();
      switch (opState)
      {
         case COMPLETED:
         case CANCELLED:
         case FAILED:
            // Collection completed, failed or was cancelled. Dismiss the notification.
            DpsLog.d (PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
            stopSelf ();
            break;

         default:
            // Check if we need to refresh the progress bar's value and/or indeterminate state
            if (updateProgress (topOperation))
            {
               NotificationManager notificationManager = _pinUtils.getNotificationManager (PinNotificationService.this);
               notificationManager.notify (111, _notificationBuilder.build ());
            }
            break;
      }
   }

   /**
    * Returns true only when the builder's progress was changed and needs reposting.
    */
   private boolean updateProgress (PinCollectionOperationList operation)
   {
      boolean notifyOfChanges = true;

      OperationProgress progressObject = operation.getProgress ();

      // If we don't have a progress object then progress is indeterminate
      if (progressObject == null)
      {
         // A FAILED operation without progress keeps the last bar as it is.
         if ((operation.getState () == OperationState.FAILED) || (_maxProgress == -1 && _currentProgress == -1))
         {
            // If the operation failed or progress is already set to indeterminate mode with -1/-1 then return without changing anything.
            notifyOfChanges = false;
         }
         else
         {
            _maxProgress = -1;
            _currentProgress = -1;
            // The max and current values are ignored while indeterminate is true.
            _notificationBuilder.setProgress (0, 0, true);
            DpsLog.v (PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState ());
         }
      }
      else
      {
         long newMaxProgress = progressObject.getMaxProgress ();
         long newCurrentProgress = progressObject.getCurrentProgress ();

         // If the progress values changed then update the control
         if (newMaxProgress != _maxProgress || newCurrentProgress != _currentProgress)
         {
            _maxProgress = newMaxProgress;
            _currentProgress = newCurrentProgress;
            // The long values are narrowed to int for the builder.
            _notificationBuilder.setProgress ((int) _maxProgress, (int) _currentProgress, false);
            DpsLog.v (PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
         }
         else
         {
            // The progress values are unchanged.
            notifyOfChanges = false;
         }
      }

      return notifyOfChanges;
   }
}
