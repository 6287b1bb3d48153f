/*
 * Starts the app as a device launcher would under Robolectric and prints the visible view tree.
 * launch resolves the package's launch intent to its activity class, drives that activity to
 * visible and drains the main looper. start prints the activity window, then every dialog still
 * showing. MultiTaxiActivityTest reuses launch as its per-test setup.
 */
package com.garralia.multitaxi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric, the Android host here, launches the manifest's launcher activity as a
 * device does, and this prints what the screen then shows. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the app's launcher activity through its full lifecycle up to visible. */
    public static MultiTaxiActivity launch() throws ClassNotFoundException {
        // The manifest's launcher entry supplies the activity class name, so nothing here names
        // the class directly.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garralia.multitaxi");
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in order.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Runs whatever the lifecycle posted to the main thread before the activity is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return (MultiTaxiActivity) activity;
    }

    @Test
    public void start() throws Exception {
        MultiTaxiActivity activity = launch();
        System.out.println("== Screen");
        print(activity.getWindow().getDecorView());
        System.out.println("WebView URL: " + shadowOf(activity.wv).getLastLoadedUrl());
        // The LinkedHashSet keeps show order but drops repeats, so a dialog shown twice prints
        // once.
        for (Dialog dialog : new LinkedHashSet<Dialog>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("== Dialog \"" + shadowOf(dialog).getTitle() + "\"");
                print(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // isShown also checks ancestors, so a hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Only ids above 0x7f000000 get a resource entry name printed; NO_ID and lower ids do not.
        boolean named = view.getId() > 0x7f000000;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A view prints if it has such an id or non-empty text; a named TextView with empty text
        // still prints, with "".
        if (named || (text != null && text.length() > 0)) {
            System.out.println("  " + view.getClass().getSimpleName()
                    + (named ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                    + (text != null ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
