package com.dalviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.android.vending.billing.StandInBillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	private HttpServer server;
	private StandInBillingService billing;
	private MainActivity activity;

	/** Starts MainActivity with the billing stand-in bound as the device's Play app would be. */
	private Store startWithBilling()
	{
		billing = new StandInBillingService(RuntimeEnvironment.getApplication());
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The shadow delivers billing itself as the binder, and since it is a local Stub,
		// asInterface returns it unwrapped.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "BillingService"), billing);
		return start();
	}

	private Store start()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The Store that MainActivity registered with the WebView, so its connection is the one
		// that was bound.
		return (Store) MainActivityTest.pageObject("Store");
	}

	/** A loopback server with a bundle whose icons point back at it; gone.png, like any other path, is 404. */
	private String serveBundle() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final String base = "http://localhost:" + server.getAddress().getPort();
		final byte[] icon = ImageGeneratorTest.image(Color.YELLOW, Bitmap.CompressFormat.PNG);
		final byte[] photo = ImageGeneratorTest.image(Color.YELLOW, Bitmap.CompressFormat.JPEG);
		// Every location is an absolute URL on this server, so a saved bundle's rewritten
		// locations can be compared with base.
		final byte[] xml = ("<bundle><icon><title>Star</title><location>" + base + "/icons/star.png</location></icon>"
				+ "<icon><title>Photo</title><location>" + base + "/icons/photo.jpg</location></icon>"
				+ "<icon><title>Gone</title><location>" + base + "/icons/gone.png</location></icon></bundle>")
				.getBytes(StandardCharsets.UTF_8);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/bundle.xml") ? xml : path.equals("/icons/star.png") ? icon
					: path.equals("/icons/photo.jpg") ? photo : null;
			if (body == null)
			{
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				// body is compared by reference to pick the type; bundle.xml falls through to
				// text/xml.
				exchange.getResponseHeaders().set("Content-Type", body == icon ? "image/png" : body == photo ? "image/jpeg" : "text/xml");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body);
				}
			}
			// Closes the exchange on both paths, including the 404 path, which never opens the
			// body stream.
			exchange.close();
		});
		server.start();
		return base;
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	@Test
	public void unpaidBuyStartsPurchaseAndCancelLeavesItUnowned()
	{
		Store store = startWithBilling();
		assertFalse(store.IsOwned("gold"));

		store.Buy("gold");
		assertEquals(Store.PURCHASE_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// After a cancelled result, the product is still not owned.
		activity.onActivityResult(Store.PURCHASE_REQUEST, Activity.RESULT_CANCELED, null);

		assertFalse(store.IsOwned("gold"));
	}

	@Test
	public void purchaseResultReloadsPurchasesAndRedrawsStore()
	{
		Store store = startWithBilling();
		// Marked after start-up, so only a reload on the purchase result can make the product
		// owned.
		billing.markBought("gold");

		activity.onActivityResult(Store.PURCHASE_REQUEST, Activity.RESULT_OK, null);

		assertTrue(store.IsOwned("gold"));
		// The page shows loading, runs storeBtnClick and then hides loading, in that order.
		assertEquals(Arrays.asList("showLoading();", "storeBtnClick();", "hideLoading();"), MainActivityTest.sentJavascript());
	}

	@Test
	public void withoutBillingNothingIsOwnedOrBought()
	{
		Store store = start();

		store.Buy("gold");

		// The bind still returns true with no service registered, so the connection is kept; it
		// never connects, so mService stays null.
		assertNotNull(store.mServiceConn);
		assertFalse(store.IsOwned("gold"));
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void saveAndReturnStoresIconsAndPointsTheBundleAtThem() throws Exception
	{
		String base = serveBundle();
		Store store = start();
		File files = activity.getFilesDir();

		// Names resolve against the files folder: icons go to files/pack and the rewritten bundle
		// goes to files/pack.xml.
		String saved = store.DownloadBundle(base + "/bundle.xml", "SaveAndReturn", "pack", "/pack.xml");

		File star = new File(files, "pack/star.png");
		// The saved star icon decodes to the yellow that was served.
		assertEquals(Color.YELLOW, BitmapFactory.decodeFile(star.getPath()).getPixel(1, 1));
		assertTrue(saved, saved.contains("<location>" + star.getPath() + "</location>"));
		// The JPEG icon is saved too, under its .jpg name.
		assertTrue(new File(files, "pack/photo.jpg").isFile());
		// The icon that got a 404 leaves no file behind.
		assertFalse(new File(files, "pack/gone.png").exists());
		// A failed download keeps its remote URL.
		assertTrue(saved, saved.contains("<location>" + base + "/icons/gone.png</location>"));
		// The file on disk holds the same rewritten locations as the returned text.
		String onDisk = new String(Files.readAllBytes(new File(files, "pack.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(onDisk, onDisk.contains("<location>" + star.getPath() + "</location>"));
	}

	@Test
	public void downloadReturnsTextErrorsAndRefusesPathsOutsideTheFilesFolder() throws Exception
	{
		String base = serveBundle();
		Store store = start();

		// Return mode gives the bundle text as served, starting with the bundle element, so no XML
		// declaration was added.
		assertTrue(store.DownloadBundle(base + "/bundle.xml", "Return", "pack", "/pack.xml").startsWith("<bundle><icon>"));
		// A 404 for the bundle itself comes back as exception text, not as an empty string.
		assertEquals("java.io.IOException: Not Found", store.DownloadBundle(base + "/missing.xml", "Return", "pack", "/pack.xml"));
		// A folder or file name containing .. returns an empty string.
		assertEquals("", store.DownloadBundle(base + "/bundle.xml", "SaveAndReturn", "../pack", "/pack.xml"));
		assertEquals("", store.DownloadBundle(base + "/bundle.xml", "SaveAndReturn", "pack", "/../pack.xml"));
	}
}
