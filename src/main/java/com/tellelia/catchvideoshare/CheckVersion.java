/*
 * Checks for a newer app version and offers an update. GetRemoteVersion fetches a JSON manifest on
 * a background thread and reads its version number and download link. Back on the UI thread it
 * compares that number with the build's own version. If they differ, it shows the dialog built by
 * displayUpdateDialog. The download link is written to the task's downloadUrl field in
 * doInBackground and read in onPostExecute, and AsyncTask runs those two steps in that order. The
 * Context is held weakly, so a context that has been collected means no dialog is shown.
 */
package com.tellelia.catchvideoshare;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersion {

    // show the update dialog
    public static AlertDialog displayUpdateDialog(final Context context, String downloadUrl) {

        // The app page URL is captured for the positive button, while downloadUrl only appears in
        // the message text.
        final String catchvideoShareAppUrl = context.getString(R.string.catchvideo_share_app_url);

        final TextView tv = new TextView(context);

        // The resource text is a format pattern, and the download URL is substituted into it as
        // its single argument.
        String message = context.getText(R.string.diag_update_content).toString();

        // inject download url
        SpannableString s = new SpannableString(String.format(message, downloadUrl));

        // Linkify wraps any web URLs in the formatted text as clickable spans.
        Linkify.addLinks(s, Linkify.WEB_URLS);

        tv.setText(s);

        // Without LinkMovementMethod the linked spans would be drawn but taps on them would do
        // nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setPadding(40, 10, 10, 10);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final TextView title = new TextView(context);

        title.setTextColor(ContextCompat.getColor(context, R.color.black));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        // These layout params and margins apply to the custom title view, not to the message view.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 20, 0, 0);

        title.setLayoutParams(layoutParams);
        title.setPadding(30,10,10,10);
        title.setText("Mise à jour");
        title.setGravity(Gravity.LEFT);
        builder.setCustomTitle(title);
        builder.setView(tv);

        // With cancelling off, the back key and outside touches do not close the dialog, so only
        // the two buttons dismiss it.
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.setData(Uri.parse(catchvideoShareAppUrl));
                context.startActivity(myIntent);
            }
        });

        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
        // their listener runs.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The dialog is returned unshown, so the caller must call show().
        return builder.create();
    }

    // check the current version
    public static class GetRemoteVersion extends AsyncTask<String, Void, Integer> {

        /**
         * A weak reference, so the running task does not keep an activity alive; get() may later
         * return null.
         */
        private final WeakReference<Context> context;

        /**
         * Set on the worker thread in doInBackground and read in onPostExecute; it stays null if
         * the manifest lacks download_url.
         */
        private String downloadUrl;

        /**** Constructors ****/

        public GetRemoteVersion(Context context) {
            this.context = new WeakReference<>(context);
        }

        /**** Methods ****/

        private JSONObject getJson(String url) {
            // Returns null on any IOException or JSONException, and doInBackground turns that into
            // version -1.
            JSONObject json = null;
            HttpURLConnection urlConnection = null;

            try {
                URL urlRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlRequest.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;

                // readLine drops line terminators, so lines are joined without newlines; this is
                // harmless for JSON, where newlines are only whitespace.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                json = new JSONObject(result.toString());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    // Runs on both the success and the failure path, so the connection is released
                    // either way.
                    urlConnection.disconnect();
                }
            }

            return json;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // -1 is the failure sentinel; onPostExecute ignores any value that is not above zero.
            int version = -1;

            JSONObject json = getJson(params[0]);

            try {
                // When getJson returned null, this throws NullPointerException, caught below, so
                // version stays -1. If only download_url is missing, the version read here is
                // still returned and downloadUrl stays null.
                version = json.getInt("version");
                downloadUrl = json.getString("download_url");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return version;
        }

        @Override
        protected void onPostExecute(Integer version) {
            // get a reference to the context if it is still there
            try {
                // Example: a remote version of 111 shows the dialog, 110 shows nothing, and -1 (a
                // failed fetch) or 0 shows nothing.
                Context context = this.context.get();

                // 110 is the version of this build
                if (context != null && version > 0 && 110 != version) {
                    AlertDialog diag = displayUpdateDialog(context, downloadUrl);
                    // Any exception from building or showing the dialog, such as when the activity
                    // window is gone, is printed rather than thrown.
                    diag.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
