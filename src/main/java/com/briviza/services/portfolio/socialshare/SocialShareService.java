/*
 * Builds the text and the chooser Intent used to share an article to other apps, and records which
 * target was picked. getShareIntent asks the PackageManager for every plain-text send target and
 * composes a message for each through the text helpers, all of which end in
 * getCompleteSocialShareUrl. It then wraps that list in a chooser whose pick is broadcast back to
 * the app. sendAnalytics maps a chosen component to a short label and reports it through the
 * injected ArticleEvents, and getEmailText uses the injected DeviceUtils for its footer. Both
 * fields are set by the inject adapter after construction.
 */
package com.briviza.services.portfolio.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.analytics.ArticleEvents;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.ContentElement;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The injection graph keeps a single shared instance, and it holds no per-share state, so every
 * input arrives as an argument.
 */
@Singleton
public class SocialShareService {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    public SocialShareService() {
    }

    /**
     * Starts from the article's sharing URL, treating null as empty, and adds query parameters
     * only to URLs that contain the marker substring. It then URL-decodes the result for the
     * ContactPicker target. Example: a marker URL ending "?id=7", a non-sideloaded collection with
     * href "v2" and channel "Pinterest" gives a URL ending "?id=7&viewRef=v2&channel=Pinterest".
     */
    public String getCompleteSocialShareUrl(ContentElement article, CollectionElement collectionElement, String analyticsSharedMessage) {

        String socialShareUrl = article.getSocialSharingUrl();

        if (socialShareUrl == null) {
            socialShareUrl = "";
        }

        // Urls of the "adobe.com/ssp" form get the view reference and the channel appended;
        // any other url is left unchanged

        if (socialShareUrl.contains("adobe.com/ssp")) {
            String viewRef = collectionElement.getCollection().getLatestVersionHref();
            // A sideloaded collection never gets a viewRef, even when it has a latest-version
            // href.
            if (collectionElement.getCollection().isSideloaded()) {
                viewRef = null;
            }
            if (viewRef != null) {
                socialShareUrl += "&viewRef=" + viewRef;
            }

            // The channel is either an analytics label or, when called from getShareIntent, the
            // target activity's class name, and it is appended exactly as given.
            if (analyticsSharedMessage != null && !analyticsSharedMessage.isEmpty()) {
                socialShareUrl += "&channel=" + analyticsSharedMessage;
            }
        }

        // the url is shared decoded with Whatsapp

        try {
            if(analyticsSharedMessage != null && analyticsSharedMessage.equals("com.whatsapp.ContactPicker")){
                // Decoding turns percent escapes back into plain characters before the text
                // reaches this target. The exception is raised only if the charset name is
                // unknown, and in that case the undecoded URL is returned.
                socialShareUrl = URLDecoder.decode(socialShareUrl, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.PARSING,e,"Unable to decode completeSocialShareUrl to share with Whatsapp");
            e.printStackTrace();
        }

        return socialShareUrl;
    }

    public String getGenericText(ContentElement article, CollectionElement collectionElement, String analyticsSharedMessage) {
        // The title and the full URL are joined by one space; the channel passed on decides which
        // parameters the URL gets.
        return article.getTitle() + " " + getCompleteSocialShareUrl(article, collectionElement, analyticsSharedMessage);
    }

    public String getFacebookText(ContentElement article, CollectionElement collectionElement) {

        // Only the URL is shared here, with no title in front of it.
        String message = getCompleteSocialShareUrl(article, collectionElement, "Facebook");
        return message;
    }

    public String getTwitterText(ContentElement article, CollectionElement collectionElement) {

        // Max length of title is 116 char (140-23-1), then we need to truncate
        // We try first using the short title, if still too long we truncate it

        String title = article.getTitle();
        String shortTitle = article.getShortTitle();

        // Truncation keeps 115 characters plus an ellipsis, so the result is exactly 116 long.
        // Example: a 200-character title with no short title becomes its first 115 characters
        // followed by "…"; with a 90-character short title, the short title is used as it is. A
        // title of 116 characters or fewer is kept even when a short title exists.
        if (title.length() > 140 - 23 -1) {
            if (shortTitle == null || shortTitle.isEmpty()) {
                title = title.substring(0,140-23-1-1) + "\u2026";
            } else {
                if (shortTitle.length() > 140 - 23 - 1) {

                    title = shortTitle.substring(0,140-23-1-1) + "\u2026";
                } else {
                    title = shortTitle;
                }
            }
        }
        // The title plus the separating space stays within 117 characters ahead of the link.
        String message = title + " " + getCompleteSocialShareUrl(article, collectionElement, "Twitter");
        return message;
    }

    public String getEmailSubject(ContentElement article) {
        return article.getTitle();
    }

    public String getArticleText(ContentElement article) {

        String simplifiedText = null;

        // Only Article instances carry full article text; any other content element goes straight
        // to the abstracts.
        if (article instanceof Article) {
            Article articleCasted = (Article) article;
            simplifiedText = articleCasted.getArticleText();
        }
        if (simplifiedText == null) {
            // The fallback order is abstract, then short abstract, then the empty string, so the
            // method never returns null.
            simplifiedText = article.getAbstract() != null ? article.getAbstract() : (article.getShortAbstract() != null ? article.getShortAbstract() : "");
        }

        return simplifiedText;
    }

    /**
     * Returns the label it tracked, or returns "unknown" and tracks nothing when either argument,
     * the package name or the class name is null. A package outside the known list is tracked
     * under its own package name.
     */
    public String sendAnalytics(ComponentName componentName, CollectionElement collectionElement) {
        String consoName = "unknown";
        if (componentName != null && collectionElement != null) {
            String packageName = componentName.getPackageName();
            String className = componentName.getClassName();
            if (packageName != null && className != null) {
                if (packageName.equals("com.facebook.katana")) {
                    consoName = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    consoName = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    consoName = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    consoName = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    consoName = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) { // Google Drive or could contain copy to paste board
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        consoName = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) { // Google Drive
                        consoName = "GoogleDrive";
                    }
                } else if (packageName.equals("com.tencent.mm")) {
                    consoName = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    consoName = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    consoName = "TencentWeibo";
                } else {
                    consoName = packageName;
                }
                _articleEvents.trackSocialShare(collectionElement,consoName);
            }
        }

        return consoName;
    }


    /**
     * Assembles HTML from a bold title paragraph, an article-text paragraph from getArticleText,
     * the "Mail" URL, a "--" separator and a footer naming the application, then parses it into
     * styled text. The leading br tag puts a line break before the title.
     */
    public Spanned getEmailText(ContentElement article, CollectionElement collectionElement, Resources resources) {

        String title = "<p><b>" + article.getTitle() + "</b></p>";

        String simplifiedText = "<p>" + getArticleText(article) + "</p>";

        String message = title + simplifiedText + getCompleteSocialShareUrl(article, collectionElement, "Mail");
        message += "<p>--</p>";

        // The shared_via resource is used as a format string, with the application label from
        // DeviceUtils supplied as its argument.
        String footer = "<p>" + String.format(resources.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";
        message += footer;

        Spanned result ;

        String newLineHTMLTag = "<br>";

        // The overload that takes a mode flag is available from API 24; older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml( newLineHTMLTag + message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml( newLineHTMLTag + message);
        }
        return result;
    }

    /**
     * Returns the plain send Intent unchanged when no activity handles plain text. Otherwise it
     * returns a chooser whose base intent is the last target built, with the other targets added
     * as initial intents. The action suffix names the broadcast that reports the pick.
     */
    public Intent getShareIntent(Context context, CollectionElement collectionElement, String action) {
        PackageManager packageManager = context.getPackageManager();
        Resources resources = context.getResources();
        ContentElement article = collectionElement.getContentElement();

        // Broadcast sent back to the app with the chosen target,
        // so the sharing can be tracked by a BroadcastReceiver

        Intent intent = new Intent("social.analytics." + action);
        // Limiting the broadcast to this app's package keeps it from being delivered to receivers
        // in other apps.
        intent.setPackage(MainApplication.getAppContext().getPackageName());

        // On API 22 and above the chooser sends this PendingIntent when a target is picked, adding
        // the chosen component as an extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0 , intent, 0);
        IntentSender intentSender = pendingIntent.getIntentSender();

        //Build basic intent and query apps installed that matches
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType("text/plain");
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(mainIntent, 0);

        // This stays the result when the query finds nothing, so the caller still gets a send
        // Intent, though one that carries no text.
        Intent choose = mainIntent;

        List<Intent> intentList = new ArrayList<>();
        if (!resInfo.isEmpty()){
            for (ResolveInfo ri : resInfo) {

                Boolean displayed = false;

                // Here we create a specific text for some sharing
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                // The activity class name is passed as the channel, so generic targets get it
                // appended to marker URLs, and the ContactPicker check can match it.
                String message = getGenericText(article, collectionElement, ri.activityInfo.name);
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);

                targetedShareIntent.setPackage(ri.activityInfo.packageName);
                // Setting both package and class makes each entry open exactly that activity
                // instead of being resolved again.
                targetedShareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);

                // Here we customize some services

                if (targetedShareIntent.getPackage().equals("com.facebook.katana")) {
                    message = getFacebookText(article, collectionElement);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);

                    displayed = true;

                } else if (targetedShareIntent.getPackage().equals("com.twitter.android")) {
                    message = getTwitterText(article, collectionElement);

                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);

                    // Direct-message activities get their own chooser label so they can be told
                    // apart from the regular posting entry.
                    if (ri.activityInfo.name.contains("DMActivity")) {
                        LabeledIntent labledIntent = new LabeledIntent(targetedShareIntent, ri.activityInfo.packageName, "Direct Message", ri.icon);
                        targetedShareIntent = labledIntent;
                    }

                    displayed = true;

                } else if (targetedShareIntent.getPackage().equals("com.pinterest")) {
                    message = getGenericText(article, collectionElement, "Pinterest");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);

                    displayed = true;

                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.plus")) {
                    message = getGenericText(article, collectionElement, "GooglePlus");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);

                    displayed = true;

                } else if (targetedShareIntent.getPackage().equals("com.google.android.gm")) {

                    // The mail target gets an HTML body and a subject instead of the generic text.
                    targetedShareIntent.setType("text/html");

                    String emailSubject = getEmailSubject(article);
                    Spanned emailText = getEmailText(article, collectionElement, resources);

                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, emailText);

                    displayed = true;

                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.docs")) { // Google Drive or could contain copy to paste board
                    // Only the clipboard activity is customized; any other activity in this
                    // package keeps the generic text and its place in discovery order.
                    if (ri.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        message = getCompleteSocialShareUrl(article, collectionElement, "CopyToPasteboard");
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        displayed = true;
                    }

                }

                // Each customized target is inserted at the front, so those targets end up in
                // reverse discovery order, ahead of all the others.
                if (!displayed) {
                    intentList.add(targetedShareIntent);
                } else {
                    // For specific services, just display them first
                    intentList.add(0, targetedShareIntent);
                }

            }

            // The last entry becomes the chooser's base intent. It is a non-customized target when
            // one exists; otherwise it is the first customized target found.
            int indexRefIntent = intentList.size() - 1;

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {

                // The three-argument createChooser, available from API 22, reports the pick
                // through the IntentSender built above.
                choose = Intent.createChooser(intentList.remove(indexRefIntent), resources.getString(R.string.chooser_title), intentSender);

            } else {

                choose = Intent.createChooser(intentList.remove(indexRefIntent), resources.getString(R.string.chooser_title));

                // no IntentSender callback on these versions, so the chosen target is unknown: track here
                _articleEvents.trackSocialShare(collectionElement,"unknown");
            }

            // The remaining targets are offered as initial intents alongside the base intent.
            choose.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

        }

        return choose;
    }
}
