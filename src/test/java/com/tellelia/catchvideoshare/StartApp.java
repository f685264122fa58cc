/*
 * Runs one scripted session of the app and prints the resulting screen state to standard output.
 * start reads optional system properties in a fixed order: locale before the activity is built,
 * share to choose the launch Intent, then a wait for the update check, then paste, type and tap.
 * After draining the main looper it prints the link field, the labels, the buttons, which
 * placeholder each help image shows and at what size, the dialog state and the first started
 * Intent. The private helpers only tap, name resources or identify images for that printout.
 */
package com.tellelia.catchvideoshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in Robolectric, its host here: Android creates GlobalClass from the manifest,
 * then MainActivity from the launcher's or a share's Intent. Plays the user's part from system
 * properties (share, paste, type, locale, tap) and prints what the screen shows. Not a test: run
 * it with -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Qualifiers must be set before the activity is built so that its resources resolve in
        // that locale.
        if (System.getProperty("locale") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("locale"));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty share gives a share Intent with no text, while an unset share gives a launcher
        // start.
        if (System.getProperty("share") != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            if (!System.getProperty("share").isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("share"));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Nothing here clears GlobalClass.checkVersion, so the activity may have started the
        // update check, and waiting lets its dialog appear before any tap.
        awaitUpdateCheck();

        if (System.getProperty("paste") != null) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", System.getProperty("paste")));
            // Pasting goes through the paste button, so it takes the same clipboard path as a
            // user's paste.
            activity.findViewById(R.id.button_paste).performClick();
        }
        if (System.getProperty("type") != null) {
            ((EditText) activity.findViewById(R.id.url)).setText(System.getProperty("type"));
        }

        // Only a dialog already shown by now, before any tap, is reported.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null) {
            ViewGroup titlePanel = dialog.findViewById(android.support.v7.appcompat.R.id.topPanel);
            // Title and message are read from the support dialog's panels, the same way the tests
            // read them.
            System.out.println("dialog: \"" + ((TextView) titlePanel.getChildAt(0)).getText() + "\": \""
                    + ((TextView) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).getText() + "\", cancelable "
                    + shadowOf(dialog).isCancelable());
        }
        // An absent or unknown tap does nothing, and upgrade and cancel require that a dialog was
        // shown.
        switch (System.getProperty("tap", "")) {
            case "video": tap(activity, R.id.button_get_video); break;
            case "audio": tap(activity, R.id.button_get_audio); break;
            case "mp3": tap(activity, R.id.button_get_mp3); break;
            case "website": tap(activity, R.id.button_visit_website); break;
            case "menu": shadowOf(activity).clickMenuItem(R.id.action_settings); break;
            case "upgrade": dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
            case "cancel": dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); break;
            default: break;
        }
        // Runs whatever the tap posted to the main thread before the state is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("link field: \"" + ((EditText) activity.findViewById(R.id.url)).getText() + "\"");
        // Each label prints under its resource entry name as shown or hidden.
        for (int id : new int[] {R.id.label_detected, R.id.label_not_detected, R.id.label_link_what_to_do}) {
            View label = activity.findViewById(id);
            System.out.println(name(activity, id) + ": " + (label.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        for (int id : new int[] {R.id.button_get_video, R.id.button_get_audio, R.id.button_get_mp3}) {
            View button = activity.findViewById(id);
            System.out.println(name(activity, id) + ": alpha " + button.getAlpha() + ", clickable " + button.isClickable());
        }
        // Each image view must hold a BitmapDrawable.
        for (int id : new int[] {R.id.imageView, R.id.imageView2}) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
            System.out.println(name(activity, id) + ": " + placeholder(activity, shown) + " " + shown.getWidth() + "x" + shown.getHeight());
        }
        if (dialog != null) {
            System.out.println("dialog showing: " + dialog.isShowing());
        }
        // Only the first Intent the activity started is printed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started.getAction() + " " + started.getData()));
        System.out.println("activity finishing: " + activity.isFinishing());
    }

    // The first MainActivity started the update check: AsyncTask's serial executor runs this latch
    // after it, then the main looper shows its result.
    private static void awaitUpdateCheck() throws InterruptedException {
        // The single-count latch opens once the serial executor reaches this runnable, which is
        // queued after any task already submitted, so its opening means those tasks are done. The
        // 30-second wait ignores await's result, so a timeout simply carries on.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A user's tap does nothing on a view that is not clickable.
    private static void tap(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        if (view.isClickable()) {
            view.performClick();
        }
    }

    /**
     * Resource entry names such as button_get_video label the printed lines.
     */
    private static String name(MainActivity activity, int id) {
        return activity.getResources().getResourceEntryName(id);
    }

    // Each placeholder is one solid colour.
    private static String placeholder(MainActivity activity, Bitmap shown) {
        // Compares the top-left pixel with each candidate's in this order and returns the first
        // match, so two placeholders of the same colour would report as the earlier one.
        for (String name : new String[] {"android_share_menu_en", "android_share_en", "android_share_menu_fr", "android_share_fr"}) {
            // getIdentifier finds the drawable by its name at run time.
            int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            if (BitmapFactory.decodeResource(activity.getResources(), id).getPixel(0, 0) == shown.getPixel(0, 0)) {
                return name;
            }
        }
        // Reached when no candidate's corner pixel matches.
        return "an unknown image";
    }
}
