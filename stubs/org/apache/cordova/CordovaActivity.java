/*
 * Stand-in for Apache Cordova 3's CordovaActivity (no registry serves Cordova 3): only the members
 * this app calls, written from its callers.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CordovaActivity extends Activity
{
    public static String TAG = "CordovaActivity";

    protected CordovaWebView appView;
    protected CordovaPlugin activityResultCallback = null;
    protected boolean activityResultKeepRunning;
    protected boolean keepRunning = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Config.init(this);
    }

    /** Creates the web view, with JavaScript on, and shows it. */
    public void init()
    {
        appView = new CordovaWebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        setContentView(appView);
    }

    public void loadUrl(String url)
    {
        appView.loadUrl(url);
    }

    /** Runs the statement in the page on the UI thread; page script calls in from another thread. */
    public void sendJavascript(final String statement)
    {
        appView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Cordova 3 queues this on its bridge; this stub loads a javascript: URL directly.
                appView.loadUrl("javascript:" + statement);
            }
        });
    }

    public void setActivityResultCallback(CordovaPlugin plugin)
    {
        this.activityResultCallback = plugin;
    }

    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
    {
        this.activityResultCallback = command;
        // Unlike Cordova 3, keepRunning is not saved or cleared here.
        super.startActivityForResult(intent, requestCode);
    }
}
