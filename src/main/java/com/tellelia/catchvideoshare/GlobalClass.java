/*
 * Application subclass holding process-wide state: a one-shot flag for the version check, the
 * manifest URLs, and the current query string. MainActivity and its listeners read and write that
 * string. onCreate keeps the application context weakly for getContext.
 */
package com.tellelia.catchvideoshare;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class GlobalClass extends Application {

    /**
     * MainActivity sets this to false after starting the check, so the check runs once per
     * process.
     */
    public static boolean checkVersion = true;

    // The system property checkUrl points it at another server, such as stubs/ on this machine.
    public static final String CHECK_URL = System.getProperty("checkUrl", "https://clipfetch.example/static/json/clipfetchshare.manifest");
    public static final String CHECK_ROOT_URL = "https://clipfetch.example";

    private static WeakReference<Context> context;
    public static String queryString = "";


    /**
     * Before onCreate has run, the field is still null and this throws NullPointerException.
     */
    public static Context getContext() {
        return context.get();
    }

    public static String getQueryString() {return queryString;}

    /**
     * Null becomes "", so callers can call equals on the result without a null check.
     */
    public static void setQueryString(String qstr) {if (qstr != null) { queryString = qstr; } else {queryString = ""; }}

    public void onCreate() {
        super.onCreate();
        context = new WeakReference<>(getApplicationContext());

    }
}
