/*
 * Binds to the Play billing service with an explicit intent in its constructor. When the
 * connection arrives, mService is set and InitPurchases loads the owned product ids into a list
 * that IsOwned only reads. Buy asks the service for a buy intent and launches it, and its result
 * returns through the activity. Buy and InitPurchases check mService first, so before the service
 * connects or after it disconnects nothing is owned and Buy does nothing. DownloadBundle does not
 * use billing and blocks until Request finishes.
 */
package com.dalviria;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

/**
 * Exposed to page script as "Store" by MainActivity: in-app purchases through Google Play's
 * billing service, and bundle downloads through Request.
 */
public class Store
{
	private static final String TAG = "Store";
	private static final int BILLING_API_VERSION = 3;
	// MainActivity.onActivityResult reloads the purchases for this request code.
	static final int PURCHASE_REQUEST = 1001;

	private CordovaActivity act = null;
	private IInAppBillingService mService = null;
	/**
	 * InitPurchases replaces the whole list rather than editing it, and the field is volatile, so
	 * IsOwned, which is called on the JavaScript bridge thread, always sees one complete list.
	 */
	private volatile List<String> ownedProducts = new ArrayList<String>();

	/** Null when the billing service could not be bound. */
	public ServiceConnection mServiceConn = null;

	public Store(CordovaActivity a)
	{
		act = a;

		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// asInterface returns the local object when the service lives in this process;
				// InitPurchases then loads purchases at once on the thread that delivers the
				// connection.
				mService = IInAppBillingService.Stub.asInterface(service);
				InitPurchases();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, so only the Play Store package can answer the
		// bind.
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, mServiceConn stays null and the callbacks never run, so
		// mService stays null for the life of this Store.
		if (act.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
			mServiceConn = connection;
	}

	/**
	 * Reloads the ids of the owned in-app products; none while billing is unavailable.
	 */
	public void InitPurchases()
	{
		// The result is built in a local list and swapped in at the end, so a failure or a missing
		// service ends with an empty list, never the previous one.
		List<String> owned = new ArrayList<String>();
		try
		{
			if (mService != null)
			{
				// A null continuation token asks for the first page of purchases; no later page is
				// fetched.
				Bundle purchases = mService.getPurchases(BILLING_API_VERSION, act.getPackageName(), "inapp", null);
				// 0 is the billing API's success code; any other answer leaves the list empty.
				if (purchases.getInt("RESPONSE_CODE") == 0)
					owned.addAll(purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		ownedProducts = owned;
	}

	/**
	 * Starts Google Play's buy flow; its result comes back to MainActivity as PURCHASE_REQUEST.
	 */
	@JavascriptInterface
	public void Buy(String productId)
	{
		if (mService == null)
			return;

		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, act.getPackageName(), productId, "inapp", "");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// A null BUY_INTENT, as on an error response, starts nothing and tells the page
			// nothing; otherwise the three zeros are the flag mask, flag values and extra flags,
			// and the empty Intent adds no fill-in data.
			if (pendingIntent != null)
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@JavascriptInterface
	public boolean IsOwned(String productId)
	{
		return ownedProducts.contains(productId);
	}

	/**
	 * Downloads a bundle into the app's files folder and waits for Request's result. mode is
	 * "Save", "Return" or "SaveAndReturn"; fileName starts with "/".
	 */
	@JavascriptInterface
	public String DownloadBundle(String url, String mode, String folderName, String fileName)
	{
		try
		{
			// get() blocks this call until Request finishes; the five arguments are, in order, the
			// URL, the files directory, the mode, the folder and the file name.
			return new Request().execute(url, act.getFilesDir().getAbsolutePath(), mode, folderName, fileName).get();
		}
		catch (Exception e)
		{
			// Any failure here, including an interrupted wait, is returned as the exception's
			// toString text in place of the bundle.
			return e.toString();
		}
	}
}
