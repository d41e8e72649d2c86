package com.zenbelix.jojo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start, with Robolectric as the Android host: launches the app from the manifest's launcher intent on the
 * sample database in stubs/, lets the splash's 2 s pass, and prints the screen shown and its track title.
 * Run: mvn test -Dtest=LaunchJoJo (its name keeps a plain mvn test from running it).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJoJo {

    @Test
    public void launch() throws Exception {
        System.setProperty("firebase.database", "stubs/firebase-database.json");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(launcher, intent).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fl_main__container);
        TextView title = activity.findViewById(R.id.tv_home__title);
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println("Track: " + (title == null ? "" : title.getText()));
    }
}
