/*
 * Shared helpers for pinned-collection downloads: they start PinNotificationService with an action
 * intent, build the navto intent that reopens a collection, post and cancel per-collection result
 * notifications, and classify download errors as recoverable or not. Result notifications use the
 * hash of the collection's entity id as their notification id. A later notification for the same
 * collection therefore replaces the earlier one, and dismissSwipeableDownloadNotification cancels
 * it. The injected SettingsService and BitmapFactory serve only the large-icon lookup, which reads
 * a cached thumbnail from the Glide disk cache.
 */
package com.briviza.services.portfolio.collectionview.pinning;

import static com.briviza.services.portfolio.debug.log.DpsLogCategory.PINNING;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.glide.DpsDiskLruCacheWrapper;
import com.briviza.services.portfolio.glide.DpsOriginalKey;
import com.briviza.services.portfolio.image.BitmapFactory;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;
import com.briviza.services.portfolio.utils.UiUtils;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility functions that the download service and pin activities can share.
 */
@Singleton
public class PinUtils
{
   private final SettingsService _settingsService;
   private final BitmapFactory _bitmapFactory;

   @Inject
   public PinUtils (SettingsService settingsService, BitmapFactory bitmapFactory)
   {
      _settingsService = settingsService;
      _bitmapFactory = bitmapFactory;
   }

   /**
    *
    * @param packageName Package name
    * @param className Class name
    */
   public void sendServiceAction (String action, String packageName, String className)
   {
      DpsLog.d (PINNING, "Sending intent with action %s", action);

      // setClassName makes the intent explicit, so startService reaches the named component, whose
      // onStartCommand dispatches on the action. The application context lets the static callers
      // in PinNotificationService use this without a Context of their own.
      Intent serviceIntent = new Intent (action);
      serviceIntent.setClassName (packageName, className);
      MainApplication.getAppContext ().startService (serviceIntent);
   }

   public NotificationCompat.Builder createNotificationBuilder (Context context)
   {
      // Each call returns a fresh builder, and PinNotificationService keeps the one it receives
      // and changes it for every later update.
      return new NotificationCompat.Builder (context);
   }

   public NotificationManager getNotificationManager (Context context)
   {
      return (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
   }

   public Intent getNavToIntent (Collection collection)
   {
      String navtoQuery = "?openTo=browsePage";
      String navtoUrlString = "navto://collection/" + collection.getName () + navtoQuery;
      Uri uri = Uri.parse (navtoUrlString);
      return new Intent ("dps.action.NAVTO", uri);
   }

   /**
    * Builds an auto-cancelling result notification for one collection: backupDrawable is always
    * the small icon, and a large icon is added only when a cached thumbnail is found and decodes.
    */
   private void showDownloadNotification (Collection collection, String subtext, int backupDrawable)
   {
      Context context = MainApplication.getAppContext ();
      NotificationCompat.Builder builder = new NotificationCompat.Builder (context);
      builder.setVisibility (NotificationCompat.VISIBILITY_PUBLIC);
      builder.setCategory (NotificationCompat.CATEGORY_PROGRESS);
      builder.setSmallIcon (backupDrawable);
      setNotificationLargeIcon (builder, collection);
      builder.setContentTitle ((collection.getTitle () == null) ? "" : collection.getTitle ());
      builder.setContentText (subtext);

      // Set navigation to the content intent
      Intent intent = getNavToIntent (collection);
      // Routes the tap to PinNotificationService, whose NAVTO branch either navigates inside the
      // current CollectionActivity or starts a new one.
      intent.setClassName (PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
      PendingIntent resultPendingIntent = PendingIntent.getService (context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
      builder.setContentIntent (resultPendingIntent);

      builder.setAutoCancel (true);

      // dismissSwipeableDownloadNotification derives the id the same way, so changing one without
      // the other leaves notifications it can no longer cancel.
      int id = collection.getEntityId ().hashCode ();
      getNotificationManager (context).notify (id, builder.build ());
   }

   /**
    * The three show methods differ only in the subtext resource and the small icon, and both
    * failure variants use the warning icon.
    */
   public void showDownloadCompletedNotification (Collection collection)
   {
      String subtext = MainApplication.getResourceString (R.string.pin_notification_download_complete);
      showDownloadNotification (collection, subtext, android.R.drawable.stat_sys_download_done);
   }

   public void showDownloadFailedNoInternetNotification (Collection collection)
   {
      String subtext = MainApplication.getResourceString (R.string.pin_notification_no_internet);
      showDownloadNotification (collection, subtext, android.R.drawable.stat_sys_warning);
   }

   public void showDownloadFailedContentNotFoundNotification (Collection collection)
   {
      String subtext = MainApplication.getResourceString (R.string.pin_notification_content_not_found);
      showDownloadNotification (collection, subtext, android.R.drawable.stat_sys_warning);
   }

   /**
    * PinNotificationService calls this before reposting its progress notification, which clears
    * any result notification for the collection now at the top of the pin stack.
    */
   public void dismissSwipeableDownloadNotification (Collection collection)
   {
      Context context = MainApplication.getAppContext ();
      NotificationManager notificationManager = getNotificationManager (context);
      int id = collection.getEntityId ().hashCode ();
      notificationManager.cancel (id);
   }

   private void setNotificationLargeIcon (NotificationCompat.Builder builder, Collection collection)
   {
      final DisplayMetrics displayMetrics = MainApplication.getAppContext ().getResources ().getDisplayMetrics ();
      // The target size is 64 dp converted to pixels for the current display, and it is passed as
      // both width and height when decoding.
      int max = UiUtils.dpToPx (displayMetrics, 64.0f);
      File file = null;

      // For each thumbnail(poster) href
      List<String> hrefs = collection.getDynamicThumbnailHref ().getHrefsForAllSizes ();

      // Hrefs are tried in list order, and the loop stops at the first one found in the disk
      // cache; if none is cached, file stays null and no large icon is set.
      for (String lostHref : hrefs)
      {
         String url = null;
         try
         {
            url = _settingsService.createDeliveryUrl (collection.getId (), lostHref);
         }
         catch (IOException e)
         {
            DpsLog.e (PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName ());
            // A failed URL skips only this href, and the remaining hrefs are still tried.
            continue;
         }

         // The lookup key pairs Glide's URL cache key with the empty signature, so only entries
         // stored under exactly that key are found.
         GlideUrl glideUrl = new GlideUrl (url);
         // Create the cache key
         DpsOriginalKey key = new DpsOriginalKey (glideUrl.getCacheKey (), EmptySignature.obtain ());

         // Use the key to get the cache file
         file = (DpsDiskLruCacheWrapper.get () != null) ? DpsDiskLruCacheWrapper.get ().get (key) : null;

         // did we get the file; no - try the next one
         if (file != null)
         {
            DpsLog.d (PINNING, "Found glide cached thumbnail for href %s", lostHref);
            break;
         }
      }

      // Did we get a file representing a thumbnail/poster?
      if (file != null)
      {
         // A null bitmap leaves the builder without a large icon, and the notification is still
         // posted.
         Bitmap collectionImage = _bitmapFactory.decodeFileWithoutBitmapPool (file, max, max);
         if (collectionImage != null)
         {
            DpsLog.d (PINNING, "Setting large icon to notification - width=%d, height=%d, collection=%s", collectionImage.getWidth (),
                  collectionImage.getHeight (), collection.getName ());
            builder.setLargeIcon (collectionImage);
         }
         else
         {
            DpsLog.d (PINNING, "Failed to decode bitmap for file %s", file);
         }
      }
      else
      {
         // We failed to locate cached file
         DpsLog.d (PINNING, "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"", collection.getName ());
      }
   }

   /**
    * Because && binds tighter than ||, the 500-and-above check applies only to BAD_RESPONSE:
    * BAD_RESPONSE with 503 is recoverable, BAD_RESPONSE with 404 is not, and any error code with a
    * 401 or 403 response is recoverable.
    */
   public boolean isRecoverableException (DistributionException e)
   {
      ViewerExceptionCode errorCode = e.getErrorCode ();
      int responseCode = e.getResponseCode ();

      return (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE
            || errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD
            || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED //401
            || responseCode == HttpURLConnection.HTTP_FORBIDDEN //403
            || errorCode == ViewerExceptionCode.BAD_RESPONSE && responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR); //500 and above
   }
}
