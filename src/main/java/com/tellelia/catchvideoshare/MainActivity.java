/*
 * Main screen that takes a link shared as plain text or pasted from the clipboard and offers
 * buttons that open the website with that link. The current query lives in
 * GlobalClass.queryString. The share intent, the paste button and the text watcher all write it,
 * and the button handlers read it at click time. Each change calls updateButton, which re-checks
 * the query, toggles three labels, and rebinds and enables or dims the video, audio and MP3
 * buttons. onCreate also starts the remote version check once per process.
 */
package com.tellelia.catchvideoshare;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The flag is cleared right after execute, so recreating the activity, such as on
        // rotation, does not start a second check.
        if (GlobalClass.checkVersion) {

            CheckVersion.GetRemoteVersion version = new CheckVersion.GetRemoteVersion(this);
            version.execute(GlobalClass.CHECK_URL);

            GlobalClass.checkVersion = false;
        }

        // Other intents leave the stored query as it was, so a value from earlier in the process
        // is shown again.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Only a URL at the very start of the shared text is kept; otherwise, or when the
                // share has no text, getUrl returns null and the stored query becomes empty.
                GlobalClass.setQueryString(getUrl(sharedText));
            }
        }


        final Button buttonVisitSite = findViewById(R.id.button_visit_website);
        final Button buttonPaste = findViewById(R.id.button_paste);
        // A snapshot taken at creation; later edits go through GlobalClass, not this local.
        final String queryString = GlobalClass.getQueryString();
        final EditText editTextQueryString = findViewById(R.id.url);
        // The watcher is attached only further down, so this setText does not fire it;
        // updateButton is called explicitly next instead.
        editTextQueryString.setText(queryString);

        this.updateButton(queryString);

        buttonPaste.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {

               String paste = getPasteFromClipboard();

               // An empty result means there was no clip or it was not plain text, and the current
               // query is kept.
               if (!paste.equals("")) {
                   GlobalClass.setQueryString(paste);
                   // setText also fires the text watcher, which stores the text and calls
                   // updateButton a second time with the same value.
                   editTextQueryString.setText(paste);

                   updateButton(paste);
               }

           }
       });

        buttonVisitSite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("http://www.clipfetch.example"));
                startActivity(myIntent);
            }

        });

        // Every edit stores the whole field text, unlike the share path, which keeps only the
        // leading URL.
        editTextQueryString.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                GlobalClass.setQueryString(s.toString());
                updateButton(GlobalClass.getQueryString());
            }
        });

        final ImageView imageShareMenu = findViewById(R.id.imageView);
        final ImageView imageShare = findViewById(R.id.imageView2);

        // Set bitmap for menu image based on locale

        if (getLocal().equals("fr")) {
            imageShareMenu.setImageBitmap(ImageDecode.decodeSampledBitmapFromResource(getResources(), R.drawable.android_share_menu_fr, 400,200));
            imageShare.setImageBitmap(ImageDecode.decodeSampledBitmapFromResource(getResources(), R.drawable.android_share_fr, 400,200));

        } else {
            imageShareMenu.setImageBitmap(ImageDecode.decodeSampledBitmapFromResource(getResources(), R.drawable.android_share_menu_en, 400,200));
            imageShare.setImageBitmap(ImageDecode.decodeSampledBitmapFromResource(getResources(), R.drawable.android_share_en, 400,200));

        }

    }

    // this function is not actually called
    public void forceLocale(String lang) {
    }

    // update button style and activity
    private void updateButton(String queryString) {

        boolean isValid = !queryString.equals("") && getUrl(queryString) != null;

        TextView labelDetected = findViewById(R.id.label_detected);
        TextView labelNotDetected = findViewById(R.id.label_not_detected);
        TextView labelWhatToDo = findViewById(R.id.label_link_what_to_do);

        if (isValid) {
            labelDetected.setVisibility(View.VISIBLE);
            labelNotDetected.setVisibility(View.GONE);
            labelWhatToDo.setVisibility(View.VISIBLE);

        } else {
            labelDetected.setVisibility(View.GONE);
            labelNotDetected.setVisibility(View.VISIBLE);
            labelWhatToDo.setVisibility(View.GONE);
        }

        Button buttonGetVideo = findViewById(R.id.button_get_video);
        Button buttonGetAudio = findViewById(R.id.button_get_audio);
        Button buttonGetMP3 = findViewById(R.id.button_get_mp3);

        // Listeners are cleared first, so a query that became invalid keeps no handler from an
        // earlier valid state.
        buttonGetVideo.setOnClickListener(null);
        buttonGetMP3.setOnClickListener(null);
        buttonGetAudio.setOnClickListener(null);

        if (isValid) {

            // The video button
            buttonGetVideo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads the stored query at click time rather than capturing the parameter, so
                    // later edits are used.
                    String queryString = GlobalClass.getQueryString();

                    if (!queryString.equals("")) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Uri.encode escapes the whole query, such as ? to %3F and & to %26, so
                        // its own parameters cannot split the outer URL.
                        myIntent.setData(Uri.parse("http://www.clipfetch.example/?url=" + Uri.encode(queryString) + "&cv_appsh=1&auto=1"));
                        startActivity(myIntent);

                        // This activity closes after handing the link to the browser.
                        finish();
                    }
                }
            });

            // The audio download button
            buttonGetAudio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String queryString = GlobalClass.getQueryString();

                    if (!queryString.equals("")) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myIntent.setData(Uri.parse("https://clipfetch.example/convertaudio?url=" + Uri.encode(queryString) + "&cv_appsh=1"));
                        startActivity(myIntent);

                        finish();
                    }
                }
            });

            // The MP3 download button.
            buttonGetMP3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    String queryString = GlobalClass.getQueryString();

                    if (!queryString.equals("")) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myIntent.setData(Uri.parse("http://www.clipfetch.example/convert-youtube-to-mp3?url=" + Uri.encode(queryString) + "&cv_appsh=1&auto=1"));
                        startActivity(myIntent);

                        finish();
                    }
                }
            });
        }

        // Set after the handlers, as setOnClickListener makes a view clickable again.
        // Audio and MP3 stay enabled only when isYoutube also matches.
        if (isValid && isYoutube(queryString)) {
            buttonGetVideo.setAlpha(1.0f);
            buttonGetVideo.setClickable(true);

            buttonGetAudio.setAlpha(1.0f);
            buttonGetAudio.setClickable(true);

            buttonGetMP3.setAlpha(1.0f);
            buttonGetMP3.setClickable(true);
        }
        else if (isValid) {
            buttonGetVideo.setAlpha(1.0f);
            buttonGetVideo.setClickable(true);

            buttonGetAudio.setAlpha(0.5f);
            buttonGetAudio.setClickable(false);

            buttonGetMP3.setAlpha(0.5f);
            buttonGetMP3.setClickable(false);
        } else {
            buttonGetVideo.setAlpha(0.5f);
            buttonGetVideo.setClickable(false);

            buttonGetAudio.setAlpha(0.5f);
            buttonGetAudio.setClickable(false);

            buttonGetMP3.setAlpha(0.5f);
            buttonGetMP3.setClickable(false);
        }
    }

    // is youtube (e.g. use for download audio or Mp3 button disabled)
    private boolean isYoutube(String queryString) {
        Pattern pat = Pattern.compile("youtu(?:\\.be|be\\.com)");
        Matcher matcher = pat.matcher(queryString);

        return matcher.find();
    }

    // get locale
    public String getLocal(){
        return getResources().getConfiguration().locale.getLanguage();
    }


    // extract url from the start of the given text
    private String getUrl(String initialString) {
        Pattern urlPattern = Pattern.compile("^https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
        // Null input is matched against "" and so yields null instead of throwing.
        Matcher urlMatcher = urlPattern.matcher(initialString == null ? "" : initialString);

        if (urlMatcher.find()) {
            return  urlMatcher.group();
        } else {
            return null;
        }
    }

    // create menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // get clipboard content (on button tap)
    public String getPasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Returns "" both when the clipboard is empty and when the clip is not plain text.
        if (!(clipboard.hasPrimaryClip())) {
            return "";
        } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            return "";
        } else {
            // Only the first item of the clip is read.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence text = item.getText();

            return text.toString();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse("http://www.clipfetch.example"));
            startActivity(myIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
