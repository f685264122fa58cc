/*
 * Tests the update check against a local HTTP server that serves whatever manifest each test sets.
 * Each test builds a MainActivity with the static check flag cleared, runs
 * CheckVersion.GetRemoteVersion against the server's URL, drains the main looper and inspects the
 * latest dialog. Version 111 must bring up a non-cancelable dialog, while version 110, a non-JSON
 * body or a stopped server must show none. A last test counts the tasks handed to the AsyncTask
 * executor to show that only the first MainActivity starts the check.
 */
package com.tellelia.catchvideoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {

    /**
     * Bound to a system-chosen loopback port for each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Read by the handler at request time, so a test can change it between checks without
     * restarting the server.
     */
    private String manifest;
    private MainActivity activity;

    @Before
    public void serveManifest() throws Exception {
        // Port 0 lets the system pick a free port, which local() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/manifest", exchange -> {
            // Any request under /manifest gets status 200 and the current manifest as a UTF-8
            // body, sent with its exact byte length.
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Cleared before the activity is built so setup does not start its own check, which leaves
        // check() as the only source of dialogs.
        GlobalClass.checkVersion = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AlertDialog check(String url) throws Exception {
        // get blocks this thread until the background fetch finishes, for at most ten seconds;
        // idling the main looper then runs the result step that shows the dialog.
        new CheckVersion.GetRemoteVersion(activity).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String local() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/manifest";
    }

    @Test
    public void otherVersionOffersTheUpdate() throws Exception {
        manifest = "{\"version\": 111, \"download_url\": \"https://clipfetch.example/new.apk\"}";
        AlertDialog dialog = check(local());

        assertTrue(dialog.isShowing());
        // The user must answer with a button, because back or an outside touch cannot dismiss it.
        assertFalse(shadowOf(dialog).isCancelable());
        ViewGroup titlePanel = dialog.findViewById(android.support.v7.appcompat.R.id.topPanel);
        assertEquals("Mise à jour", ((TextView) titlePanel.getChildAt(0)).getText().toString());
        String message = ((TextView) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).getText().toString();
        assertTrue(message, message.contains("https://clipfetch.example/new.apk"));

        // Cancel closes the dialog without starting anything; a fresh check then shows a new
        // dialog, whose upgrade button opens the app URL from resources.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        check(local()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.catchvideo_share_app_url),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void thisVersionUnreachableServerOrMalformedBodyShowNothing() throws Exception {
        manifest = "{\"version\": 110, \"download_url\": \"https://clipfetch.example/new.apk\"}";
        // Three failures, each expected to show no dialog: version 110, an HTML body that is not
        // JSON, and a stopped server so the connection fails.
        assertNull(check(local()));
        manifest = "<html>not found</html>";
        assertNull(check(local()));
        server.stop(0);
        assertNull(check(local()));
    }

    @Test
    public void onlyTheFirstMainActivityStartsTheCheck() {
        List<Runnable> started = new ArrayList<>();
        // Queued runnables are never run, so the list counts the started tasks without any network
        // access.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        GlobalClass.checkVersion = true;

        // Both activities share the static flag in the same process, and only one of them may
        // queue the check.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, started.size());
    }
}
