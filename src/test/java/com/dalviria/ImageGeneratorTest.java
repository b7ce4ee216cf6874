/*
 * Robolectric tests that drive ImageGenerator, the object MainActivity exposes to the page, and
 * check its effects: message images written to external storage and copied into a history folder,
 * recent-messages.xml, share intents to the chosen app, the app picker dialog and the statements
 * sent back to the page. startApp builds a fresh MainActivity for each test and fetches the
 * generator with MainActivityTest.pageObject. The chosen app is the shared preference that
 * chooseApp writes. Remote images come from a loopback HttpServer on a free port, which stopServer
 * stops after each test. sentJavascript drains the main looper, so each check sees only the
 * statements sent since the previous check.
 */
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
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageGeneratorTest
{
	/**
	 * Two distinct opaque colours, so colours() can tell which input a pixel came from.
	 */
	private static final int GREEN = Color.rgb(0, 200, 0), RED = Color.rgb(220, 0, 0);

	/**
	 * Only the first test creates a server; the others leave it null, which is why stopServer
	 * checks it.
	 */
	private HttpServer server;
	private MainActivity activity;
	private ImageGenerator generator;
	/**
	 * The private .Tut folder under the files directory, where a copy of each sent image is kept.
	 */
	private File history;

	@Before
	public void startApp()
	{
		// A device's media store takes the "_data" of a targetSdk 22 app; Robolectric's fake one
		// refuses it, so no provider stands for "media" and the resolver only records the rows.
		ShadowContentResolver.registerProviderInternal("media", null);
		// External storage is mounted before the activity starts, because the image to send is
		// written under Environment.getExternalStorageDirectory().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Fetched from the WebView's registered objects, so the test calls the same object the
		// page would.
		generator = (ImageGenerator) MainActivityTest.pageObject("ImageGenerator");
		history = new File(activity.getFilesDir(), ".Tut");
		// Drops the splash screen launch that MainActivity makes at start-up, so
		// getNextStartedActivity later returns the share or launch intent.
		shadowOf(activity).clearNextStartedActivities();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	/**
	 * Encodes a 30x20 image of a single colour in the given format; StoreTest reuses it for its
	 * bundle icons.
	 */
	static byte[] image(int color, Bitmap.CompressFormat format)
	{
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 100, out);
		return out.toByteArray();
	}

	private void chooseApp(String packageName)
	{
		// Uses the same file and key that the picker writes, so this stands in for choosing an app
		// in the dialog.
		prefs().edit().putString("com.dalviria.defaultapplication", packageName).commit();
	}

	private SharedPreferences prefs()
	{
		return activity.getSharedPreferences("com.dalviria", Activity.MODE_PRIVATE);
	}

	private String recentMessagesXml() throws Exception
	{
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), "recent-messages.xml").toPath()), StandardCharsets.UTF_8);
	}

	private static Set<Integer> colours(String path)
	{
		// A path that does not decode gives null here, and the next line then throws a
		// NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// One packed ARGB int per pixel, width times height entries, read row by row with the
		// width as stride.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		Set<Integer> found = new HashSet<Integer>();
		for (int pixel : pixels)
			found.add(pixel);
		return found;
	}

	private ResolveInfo app(String packageName, String label)
	{
		// Builds just enough of a resolve result for the package manager shadow: a label shown as
		// the row name and an activity whose package the picker stores.
		ResolveInfo info = new ResolveInfo();
		info.nonLocalizedLabel = label;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	@Test
	public void messageOfSeveralItemsIsDrawnKeptAndShared() throws Exception
	{
		// Port 0 lets the system choose a free port, which getAddress reads back; a backlog of 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final byte[] png = image(RED, Bitmap.CompressFormat.PNG), jpeg = image(RED, Bitmap.CompressFormat.JPEG);
		// HttpServer matches contexts by prefix, so /dog. serves both /dog.png and /dog.jpg; the
		// path's ending picks the body and the Content-Type.
		server.createContext("/dog.", exchange -> {
			boolean isJpeg = exchange.getRequestURI().getPath().endsWith(".jpg");
			byte[] remote = isJpeg ? jpeg : png;
			exchange.getResponseHeaders().set("Content-Type", isJpeg ? "image/jpeg" : "image/png");
			exchange.sendResponseHeaders(200, remote.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(remote);
			}
		});
		server.start();
		// A green PNG in the files folder stands for a non-custom item given by a file path.
		File cat = new File(activity.getFilesDir(), "cat.png");
		try (FileOutputStream out = new FileOutputStream(cat))
		{
			out.write(image(GREEN, Bitmap.CompressFormat.PNG));
		}
		Uri custom = Uri.parse("content://com.example.gallery/images/7");
		// The resolver shadow serves this stream for the content URI, which is used below as the
		// item marked isCustom True.
		shadowOf(activity.getContentResolver()).registerInputStream(custom, new ByteArrayInputStream(image(GREEN, Bitmap.CompressFormat.PNG)));
		chooseApp("com.example.chat");
		// Four items: a title only, a titled local file, an untitled remote PNG and a custom
		// content URI. isCustom is passed as the strings False and True, and the XML checks below
		// show them kept as <type>.
		String json = "[{\"title\":\"Hello\"},"
				+ "{\"title\":\"Cat\",\"location\":\"" + cat.getPath() + "\",\"isCustom\":\"False\"},"
				+ "{\"location\":\"http://localhost:" + server.getAddress().getPort() + "/dog.png\",\"isCustom\":\"False\"},"
				+ "{\"location\":\"" + custom + "\",\"isCustom\":\"True\"}]";

		// Returns the path of the image that was sent, or null when nothing is sent, as the next
		// test shows.
		String sent = generator.createImageMessage(json, false);

		File sendFile = new File(sent);
		// The image to send goes to .Tut/.Send on external storage, and a copy with the same name
		// goes to the private history folder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".Tut/.Send"), sendFile.getParentFile());
		assertTrue(new File(history, sendFile.getName()).isFile());
		// Green comes from the local and content items and red from the server image; black must
		// also be present.
		assertTrue(colours(sent).containsAll(Arrays.asList(GREEN, RED, Color.BLACK)));
		// Robolectric decodes a content URI as a blank 100x100 image; it still takes a second row.
		assertTrue(BitmapFactory.decodeFile(sent).getHeight() > 2 * 180);
		String xml = recentMessagesXml();
		// Each message is recorded under its file name, and each item's title, location and
		// isCustom flag as <title>, <location> and <type>, in that order.
		assertTrue(xml, xml.contains("<message-title>" + sendFile.getName() + "</message-title>"));
		assertTrue(xml, xml.contains("<title>Cat</title><location>" + cat.getPath() + "</location><type>False</type>"));
		assertTrue(xml, xml.contains("<location>" + custom + "</location><type>True</type>"));
		// The share goes straight to the chosen package as an ACTION_SEND of image/png, and
		// EXTRA_STREAM points at the external file.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.example.chat", share.getPackage());
		assertEquals("image/png", share.getType());
		assertEquals(sent, ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getEncodedPath());
		// After sharing, the page is told only to play its send sound.
		assertEquals(Arrays.asList("playSendAudio();"), MainActivityTest.sentJavascript());
		// A JPEG comes with its standard type, image/jpeg.
		assertNotNull(generator.createImageMessage("[{\"location\":\"http://localhost:" + server.getAddress().getPort() + "/dog.jpg\"}]", false));
	}

	@Test
	public void withoutAppOrWithABadItemNothingIsSent()
	{
		// With no app chosen, null is returned and the page is told to open its default-app dialog
		// and then hide loading.
		assertNull(generator.createImageMessage("[{\"title\":\"Hello\"}]", false));
		assertEquals(Arrays.asList("openDefaultAppDialog();", "hideLoading();"), MainActivityTest.sentJavascript());

		chooseApp("com.example.chat");
		// A single item that is not an object (5) fails the whole message with one error alert,
		// even though the first item is valid.
		assertNull(generator.createImageMessage("[{\"title\":\"Hello\"}, 5]", false));
		assertEquals(Arrays.asList("messageErrorAlert();"), MainActivityTest.sentJavascript());
		// Neither failure starts a share.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void historyKeepsTheLastSixteenMessages() throws Exception
	{
		chooseApp("com.example.chat");
		List<String> names = new ArrayList<String>();
		// 17 messages, one more than the history keeps, so the first one must be dropped
		// everywhere.
		for (int i = 1; i <= 17; i++)
		{
			names.add(new File(generator.createImageMessage("[{\"title\":\"Message " + i + "\"}]", false)).getName());
			Thread.sleep(2);
		}

		assertEquals(16, generator.getRecentImagesCount());
		String listed = generator.getRecentImages();
		assertFalse(listed.contains(names.get(0)));
		// getRecentImages joins full history paths with ", ", so the newest name is preceded by
		// the separator because it is not first in the list.
		assertTrue(listed.contains(", " + history.getPath() + "/" + names.get(16)));
		// Eviction also deletes the oldest image file from the history folder.
		assertFalse(new File(history, names.get(0)).exists());
		String xml = recentMessagesXml();
		// Splitting on <message> gives one more part than there are tags: 16 messages give 17
		// parts, hence the minus one.
		assertEquals(16, xml.split("<message>").length - 1);
		assertFalse(xml.contains(names.get(0)));
		// The oldest message kept is now the second one sent, and the newest item's title is still
		// recorded.
		assertTrue(xml.contains("<message-title>" + names.get(1) + "</message-title>"));
		assertTrue(xml.contains("<title>Message 17</title>"));
	}

	@Test
	public void recentMessageIsRebuiltAndSentAgain() throws Exception
	{
		chooseApp("com.example.chat");
		String first = generator.createImageMessage("[{\"title\":\"Hi\"},{\"title\":\"there\"}]", false);
		Bitmap original = BitmapFactory.decodeFile(first);
		String xml = recentMessagesXml();
		shadowOf(activity).clearNextStartedActivities();
		Thread.sleep(2);

		// Takes the path returned by the first send and shares a newly drawn file.
		generator.SendRecentMessage(first);

		Intent share = shadowOf(activity).getNextStartedActivity();
		String again = ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		// The resent image has a new path but the same width and height as the first one.
		assertFalse(again.equals(first));
		Bitmap resent = BitmapFactory.decodeFile(again);
		assertEquals(original.getWidth(), resent.getWidth());
		assertEquals(original.getHeight(), resent.getHeight());
		// Resending adds no history entry and leaves recent-messages.xml exactly as it was.
		assertEquals(1, generator.getRecentImagesCount());
		assertEquals(xml, recentMessagesXml());
	}

	@Test
	public void pickerListsShareTargetsAndStoresTheChoice()
	{
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, app("com.example.zeta", "Zeta Chat"));
		// The app's own package is offered too, so the test can check that the picker leaves it
		// out.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, app(activity.getPackageName(), "This app"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share, app("com.example.alpha", "Alpha Mail"));

		generator.openApplicationPicker();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((AppInfo) list.getAdapter().getItem(i)).appname);
		// Rows are sorted by label and a Cancel row is added last; Zeta was registered first but
		// is listed second.
		assertEquals(Arrays.asList("Alpha Mail", "Zeta Chat", "Cancel"), rows);

		// Position 2, Cancel, stores nothing; the picker is then opened again for a real choice.
		list.performItemClick(null, 2, 2);
		assertFalse(prefs().contains("com.dalviria.defaultapplication"));
		generator.openApplicationPicker();
		list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// After sorting, position 1 is Zeta Chat, and its package is the one stored.
		list.performItemClick(null, 1, 1);
		assertEquals("com.example.zeta", prefs().getString("com.dalviria.defaultapplication", ""));
	}

	@Test
	public void messagingAppOpensOnlyOnceChosen()
	{
		generator.openMessagingApp();
		// With no usable app, loading is hidden before the dialog opens, the reverse of the order
		// that createImageMessage uses.
		assertEquals(Arrays.asList("hideLoading();", "openDefaultAppDialog();"), MainActivityTest.sentJavascript());
		// A chosen app that was uninstalled since is asked for again.
		chooseApp("com.example.gone");
		generator.openMessagingApp();
		assertEquals(Arrays.asList("hideLoading();", "openDefaultAppDialog();"), MainActivityTest.sentJavascript());

		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Installs the chat app with a launcher activity; openMessagingApp then starts that
		// activity by its component.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, launcher);
		chooseApp("com.example.chat");
		generator.openMessagingApp();

		assertEquals(chat, shadowOf(activity).getNextStartedActivity().getComponent());
	}
}
