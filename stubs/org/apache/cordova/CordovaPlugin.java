/* Stand-in for Apache Cordova 3's CordovaPlugin: a plugin gets the results of what it started. */
package org.apache.cordova;

import android.content.Intent;

public class CordovaPlugin
{
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
    }
}
