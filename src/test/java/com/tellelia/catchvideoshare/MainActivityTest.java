/*
 * Drives MainActivity under Robolectric with launcher, share, clipboard and typed input, then
 * asserts what the screen shows and which pages it opens. Each test first resets the static update
 * flag and the stored query, because GlobalClass state outlives a single activity. Small helpers
 * read the link field, label visibility and the three download buttons' alpha and clickability.
 * The tests cover when shared or pasted text is accepted, how typing updates the stored query,
 * which URLs the buttons start, and which locale's help images appear at half size.
 */
package com.tellelia.catchvideoshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This order matches the flags passed to assertButtons and the expected pages in
     * getButtonsOpenTheirPagesAndFinish.
     */
    private static final int[] GET_BUTTONS = {R.id.button_get_video, R.id.button_get_audio, R.id.button_get_mp3};

    @Before
    public void freshProcess() {
        // Static state survives between tests in the same JVM. False keeps setup from starting the
        // update check, and the empty query gives each test the same starting point.
        GlobalClass.checkVersion = false;
        GlobalClass.setQueryString("");
    }

    private static MainActivity start(String shared) {
        // A null text means a launcher start; otherwise the intent is a plain-text share carrying
        // the text as EXTRA_TEXT.
        Intent intent = shared == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared);
        // setup takes the activity through create, start, resume and visible, so the screen is
        // laid out before the test reads it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String field(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.url)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // video, audio, MP3: true is enabled (alpha 1, clickable), false dimmed (alpha 0.5, not clickable)
    private static void assertButtons(MainActivity activity, boolean... enabled) {
        // Checks all three buttons, so callers must pass exactly three flags.
        for (int i = 0; i < GET_BUTTONS.length; i++) {
            View button = activity.findViewById(GET_BUTTONS[i]);
            // A zero delta means alpha must be exactly 1 or 0.5.
            assertEquals(enabled[i] ? 1.0f : 0.5f, button.getAlpha(), 0.0f);
            assertEquals(enabled[i], button.isClickable());
        }
    }

    @Test
    public void sharedLinkFillsTheFieldAndEnablesAllThree() {
        MainActivity activity = start("https://youtu.be/abc");

        // Creating the activity must make the application context available through GlobalClass.
        assertSame(RuntimeEnvironment.getApplication(), GlobalClass.getContext());
        assertEquals("https://youtu.be/abc", field(activity));
        assertTrue(shown(activity, R.id.label_detected) && shown(activity, R.id.label_link_what_to_do));
        assertFalse(shown(activity, R.id.label_not_detected));
        assertButtons(activity, true, true, true);
    }

    @Test
    public void sharedTextWithoutLeadingLinkOrOtherSiteDimsButtons() {
        // A link that follows other text is not taken: the field stays empty and all three buttons
        // dim.
        MainActivity activity = start("watch https://youtu.be/abc");
        assertEquals("", field(activity));
        assertTrue(shown(activity, R.id.label_not_detected));
        assertFalse(shown(activity, R.id.label_detected) || shown(activity, R.id.label_link_what_to_do));
        assertButtons(activity, false, false, false);

        // A link from another site leaves only the video button enabled.
        assertButtons(start("https://vimeo.com/123"), true, false, false);

        // A share with no EXTRA_TEXT at all still starts, with an empty field and dimmed buttons.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
        assertEquals("", field(activity));
        assertButtons(activity, false, false, false);
    }

    @Test
    public void pasteTakesClipboardTextOnly() {
        MainActivity activity = start(null);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        View paste = activity.findViewById(R.id.button_paste);

        // A tap with no clip, then a tap with a URI-only clip, must both leave the field empty, so
        // only plain text is pasted.
        paste.performClick();
        clipboard.setPrimaryClip(ClipData.newRawUri("file", Uri.parse("https://youtu.be/abc")));
        paste.performClick();
        assertEquals("", field(activity));
        assertButtons(activity, false, false, false);

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/abc"));
        paste.performClick();
        assertEquals("https://youtu.be/abc", field(activity));
        // Pasting also stores the query globally, just as typing does.
        assertEquals("https://youtu.be/abc", GlobalClass.getQueryString());
        assertButtons(activity, true, true, true);
    }

    @Test
    public void typingStoresTheQueryAndUpdatesTheScreen() {
        MainActivity activity = start("https://youtu.be/abc");
        ((EditText) activity.findViewById(R.id.url)).setText("no link");

        // setText fires the field's listener, which stores the text and re-evaluates the labels
        // and buttons at once.
        assertEquals("no link", GlobalClass.getQueryString());
        assertTrue(shown(activity, R.id.label_not_detected));
        assertButtons(activity, false, false, false);
    }

    @Test
    public void getButtonsOpenTheirPagesAndFinish() {
        // The link goes encoded, so its own query stays in the site's url parameter.
        String link = "https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3Dabc%26t%3D10";
        // The pages differ in scheme, path and whether auto=1 follows cv_appsh=1. For example, the
        // & before t in the shared link must arrive as %26, or it would read as a parameter of the
        // outer URL.
        String[] pages = {
                "http://www.clipfetch.example/?url=" + link + "&cv_appsh=1&auto=1",
                "https://clipfetch.example/convertaudio?url=" + link + "&cv_appsh=1",
                "http://www.clipfetch.example/convert-youtube-to-mp3?url=" + link + "&cv_appsh=1&auto=1"};
        for (int i = 0; i < GET_BUTTONS.length; i++) {
            // Each button gets a fresh activity, because every click finishes the activity.
            MainActivity activity = start("https://www.youtube.com/watch?v=abc&t=10");
            activity.findViewById(GET_BUTTONS[i]).performClick();

            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void websiteButtonAndMenuOpenTheSite() {
        MainActivity activity = start(null);
        activity.findViewById(R.id.button_visit_website).performClick();
        assertEquals("http://www.clipfetch.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // The menu item opens the same site, and afterwards no third intent is queued.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        assertEquals("http://www.clipfetch.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Compares only the top-left pixel and the size. The shown bitmap must match the given
     * placeholder's colour and be exactly half its width and height, which is a sample size of 2.
     */
    private static void assertImage(MainActivity activity, int viewId, int placeholderId) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable()).getBitmap();
        Bitmap placeholder = BitmapFactory.decodeResource(activity.getResources(), placeholderId);
        assertEquals(placeholder.getPixel(0, 0), shown.getPixel(0, 0));
        assertEquals(placeholder.getWidth() / 2, shown.getWidth());
        assertEquals(placeholder.getHeight() / 2, shown.getHeight());
    }

    @Test
    public void mainScreenShowsToolbarAndHelpImagesOfItsLocale() {
        MainActivity activity = start(null);
        // As the support action bar, the toolbar shows the activity's title.
        assertEquals("ClipFetch", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertImage(activity, R.id.imageView, R.drawable.android_share_menu_en);
        assertImage(activity, R.id.imageView2, R.drawable.android_share_en);

        // French qualifiers are set before a new activity starts, so resource lookup picks the _fr
        // drawables.
        RuntimeEnvironment.setQualifiers("fr");
        activity = start(null);
        assertImage(activity, R.id.imageView, R.drawable.android_share_menu_fr);
        assertImage(activity, R.id.imageView2, R.drawable.android_share_fr);
    }
}
