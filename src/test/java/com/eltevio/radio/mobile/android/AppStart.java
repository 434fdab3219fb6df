/*
 * Starts the app from the launcher its manifest declares and prints the names shown in the station
 * list. Host.network runs first so loading can reach the station server and the package has a
 * signature. The test waits until the launcher activity finishes, builds the activity it started
 * next, and reads each row's name view from the RecyclerView.
 */
package com.eltevio.radio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eltevio.maradio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: the manifest's launcher loads the stand-in server's stations and
 * opens the station list, whose names are printed. Run by name (README); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.network();
        Host.radioService();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity launcher = Robolectric.buildActivity(activity(launch), launch).setup().get();
        // Loading posts back to the main looper; idleUntil keeps it running until the launcher
        // finishes, or fails after ten seconds.
        Host.idleUntil(launcher::isFinishing);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(activity(next), next).setup().get();
        RecyclerView stations = list.findViewById(R.id.radiosList);
        System.out.println("Stations on " + list.getClass().getSimpleName() + ":");
        for (int i = 0; i < stations.getAdapter().getItemCount(); i++) {
            TextView name = stations.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            System.out.println("  " + name.getText());
        }
    }

    /**
     * asSubclass throws if the named class is not an Activity.
     */
    private static Class<? extends Activity> activity(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
