/*
 * Static helpers shared by fragments and MediaPlayerService. They swap fragments in a container
 * while copying arguments and recording back-stack entries, and they lock or unlock screen
 * orientation. They also keep strings in the private "JOJO" SharedPreferences file. The String
 * constants act as preference keys, stored values and broadcast actions, so a sender and its
 * reader must use the same field. Navigation needs a Context that is a FragmentActivity.
 */
package com.zenbelix.jojo.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class Utilities {

    /**
     * Each value equals its name. MEDIA_PLAYER__STOPPED, for example, is the Intent action
     * MediaPlayerService broadcasts in onDestroy.
     */
    public static String START = "START";
    public static String STOP = "STOP";
    public static String PLAY_STATUS = "PLAY_STATUS";
    public static String PAUSED = "PAUSED";
    public static String TRACK_ID = "TRACK_ID";
    public static String TRACK_NAME ="TRACK_NAME";
    public static String TRACK_DOWNLOAD_URL = "TRACK_DOWNLOAD_URL";
    public static String PLAY_FREQUENTLY = "PLAY_FREQUENTLY";
    public static String UID ="UID";
    public static String URL ="URL";
    public static String MEDIA_PLAYER__VISIBLE_PLAY = "MEDIA_PLAYER__VISIBLE_PLAY";
    public static String MEDIA_PLAYER__VISIBLE_PAUSE = "MEDIA_PLAYER__VISIBLE_PAUSE";
    public static String MEDIA_PLAYER__COMPLETED = "MEDIA_PLAYER__COMPLETED";
    public static String MEDIA_PLAYER__STOPPED = "MEDIA_PLAYER__STOPPED";
    public static String SEEK_BAR_PROGRESS ="SEEK_BAR_PROGRESS";
    public static String MEDIA_PLAYER__SET_MAX_SEEK_BAR = "MEDIA_PLAYER__SET_MAX_SEEK_BAR";
    public static String DURATION ="DURATION";
    public static String CURRENT_POSITION ="CURRENT_POSITION";
    public static String MEDIA_PLAYER__SET_SEEK_BAR_CURRENT_POSITION = "MEDIA_PLAYER__SET_SEEK_BAR_CURRENT_POSITION";
    /**
     * These are stored as text under SEEK_BAR_TOUCHED. The service tests only equals(TRUE), so any
     * other string, FALSE included, counts as released.
     */
    public static String TRUE = "TRUE";
    public static String FALSE = "FALSE";
    public static String SEEK_BAR_TOUCHED = "SEEK_BAR_TOUCHED";

    /**
     * Replaces the container's fragment and adds an unnamed back-stack entry, so Back reverts it.
     * If context is not a FragmentActivity, the cast throws ClassCastException.
     */
    public static void loadFragment(Context context, int layout, Fragment fragment, Bundle bundle, ArrayList<View> view) {
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

        Bundle data = new Bundle();
        // Keys added to or removed from the caller's Bundle later do not reach the fragment's
        // arguments. The values themselves are shared, not cloned.
        data.putAll(bundle);

        fragment.setArguments(data);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(view != null)
        {
            // A null list skips shared elements, and an empty one adds none. Each view is paired
            // with its own transition name.
            for(int i=0; i<view.size(); ++i)
            {
                fragmentTransaction.addSharedElement(view.get(i), ViewCompat.getTransitionName(view.get(i)));
            }
        }
        fragmentTransaction.replace(layout, fragment);
        fragmentTransaction.addToBackStack(null);
        // commit only schedules the transaction, so the new fragment is not in place when this
        // returns. It throws IllegalStateException after the activity state is saved.
        fragmentTransaction.commit();
    }

    /**
     * Works like loadFragment, but each entry is named after the fragment's class, such as
     * "com.zenbelix.jojo.fragments.HomeFragment". A class already on the stack is returned to
     * instead of stacked again.
     */
    public static void replaceFragment(Context context, int layout, Fragment fragment, Bundle bundle, ArrayList<View> view) {
        String fragment_tag = fragment.getClass().getName();
        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

        Bundle data = new Bundle();
        data.putAll(bundle);
        fragment.setArguments(data);

        // Flag 0 pops the entries above the latest one with this name and keeps that entry. It
        // runs at once and returns whether anything was popped, giving false, for example, when
        // the name is absent.
        boolean fragmentPopped = fragmentManager.popBackStackImmediate(fragment_tag, 0);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(view != null)
        {
            for(int i=0; i<view.size(); ++i)
            {
                fragmentTransaction.addSharedElement(view.get(i), ViewCompat.getTransitionName(view.get(i)));
            }
        }

        // After a pop, the named entry's screen is already shown, so nothing more is committed.
        if (!fragmentPopped) {
            fragmentTransaction.replace(layout, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.addToBackStack(fragment_tag);
            fragmentTransaction.commit();
        }

    }

    /**
     * Locks the activity to its current orientation. Any orientation other than
     * ORIENTATION_PORTRAIT, including ORIENTATION_UNDEFINED, maps to normal landscape, so a device
     * held in reverse landscape flips.
     */
    public static void frizzOrientation(Activity activity) {

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Lets the system choose orientation again. This also replaces any orientation the activity
     * requested by other means, not just this lock.
     */
    public static void unFrizzOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void storeData(Context context, String key, String value)
    {
        // The store methods all share the "JOJO" file, so a value written here is what
        // retrieveData returns to MediaPlayerService.
        SharedPreferences sharedPreferences = context.getSharedPreferences("JOJO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes to disk on the calling thread before returning. Its success result is
        // ignored.
        editor.commit();
    }

    /**
     * Returns null when the key was never stored; MediaPlayerService, for example, treats a
     * missing URL this way.
     */
    public static String retrieveData(Context context, String key)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("JOJO", Context.MODE_PRIVATE);
        String value = null;
        if (sharedPreferences.contains(key))
        {
            value = sharedPreferences.getString(key, null);
        }
        return value;
    }

    /**
     * Removing a key that is not there changes nothing, and commit blocks as it does in storeData.
     */
    public static void removeKey(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("JOJO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Operates on the "JOJO" file, like storeData, retrieveData and removeKey.
     */
    public static void removeData(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("JOJO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

}
