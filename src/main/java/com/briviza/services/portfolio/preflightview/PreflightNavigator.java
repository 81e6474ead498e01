/*
 * Moves the user between the preflight screens and the collection screen. launchActivity turns a
 * list of NavigationDetails into Intent flags. It starts the target from the application context
 * and can then finish the current activity. The go methods choose the target class and the flag
 * set, and goToCollectionActivity builds its own intent with the two preflight extras.
 */
package com.briviza.services.portfolio.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briviza.services.portfolio.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {

    /**
     * The intent always has FLAG_ACTIVITY_NO_ANIMATION, and each listed detail adds one flag.
     * FINISH and FINISH_AND_REMOVE_TASK act only after startActivity, so the new activity is
     * launched before the current one closes.
     */
    private static void launchActivity(Activity currentActivity, Class<?> activityClassToLaunch, NavigationDetails... navigationDetails) {
        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context, activityClassToLaunch);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        List<NavigationDetails> dependencies = Arrays.asList(navigationDetails);
        if (dependencies.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (dependencies.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // ADJACENT is honoured only on API 24 (N) and up; on older versions it is ignored.
        if (dependencies.contains(NavigationDetails.ADJACENT) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        currentActivity.startActivity(intent);
        if (dependencies.contains(NavigationDetails.FINISH) || dependencies.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // FINISH_AND_REMOVE_TASK also removes the task on API 21 (LOLLIPOP) and up; on older
            // versions it falls back to a plain finish().
            if (dependencies.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity currentActivity) {
        launchActivity(currentActivity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity currentActivity) {
        // From the collection screen the task is removed, and in multi-window mode on API 24+ the
        // drawer opens in the adjacent window. From any other screen the current activity just
        // finishes.
        if (currentActivity instanceof CollectionActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && currentActivity.isInMultiWindowMode()) {
                launchActivity(currentActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK, NavigationDetails.ADJACENT);
            } else {
                launchActivity(currentActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        } else {
            launchActivity(currentActivity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP, NavigationDetails.FINISH);
        }
    }

    public static void goToProfileActivity(Activity currentActivity) {
        launchActivity(currentActivity, PreflightProfileActivity.class);
    }

    /**
     * Always opens in a new task, and in the adjacent window on API 24+. The project id and
     * orientation go under the same keys that the revoke prompt clears in preferences.
     */
    public static void goToCollectionActivity(Activity currentActivity, String projectId, String orientation) {
        Intent intent = new Intent(currentActivity, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        intent.putExtra("PreflightPublication", projectId);
        intent.putExtra("PreflightOrientation", orientation);
        currentActivity.startActivity(intent);
    }


    public enum NavigationDetails {
        FINISH, FINISH_AND_REMOVE_TASK, CLEAR_TOP, NEW_TASK, ADJACENT
    }
}
