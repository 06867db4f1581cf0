/*
 * Launches Main with an app chosen to open and checks how it is downloaded, unpacked under
 * files/<appId>/ and loaded into the web view with the local server as base URL. open() waits for
 * that load and returns it. A second launch of the same app uses the unpacked copy, and a test
 * version is fetched by its version number. A missing start page or an overlapping download both
 * end in Settings with a message.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// Opening an app, downloaded from the stand-in and unpacked into files/<appId>/.
public class OpenAppTest extends AppTestCase {

	/**
	 * Polls until the web view has been given page data, since the download and load may finish
	 * after launch.
	 */
	private ShadowWebView.LoadDataWithBaseURL open(ActivityController<Main> main) throws InterruptedException {
		WebView webView = main.get().findViewById(R.id.main_rapid_view);
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		return shadowOf(webView).getLastLoadDataWithBaseURL();
	}

	@Test
	public void anAppIsDownloadedUnpackedAndLoadedThenOpenedFromItsCopy() throws Exception {
		startServer();
		RapidSettings.setFirstRun(false);
		RapidSettings.setSettingsApplications("[{\"id\":\"secure\",\"title\":\"Secure\",\"version\":\"1\"}]");
		ApplicationsListAdapter.setOpenApp("secure", "1", false);
		ActivityController<Main> main = launchMain();
		ShadowWebView.LoadDataWithBaseURL page = open(main);
		assertEquals("http://127.0.0.1:8888", page.baseUrl);
		assertTrue(page.data.contains("<h1>Secure</h1>"));
		File files = new File(app.getFilesDir(), "secure");
		assertTrue(new File(files, "P2.htm").exists() && new File(files, "style.css").exists());
		// The status bar colours and the password duration come from the downloaded app's
		// settings.
		assertEquals(0xfff0f0f0, RapidSettings.getStatusbarColour());
		assertEquals(0xff000000, RapidSettings.getStatusbarTextColour());
		assertEquals("black", RapidSettings.getStatusbarIconColour());
		assertEquals(5, RapidSettings.getAppStorePasswordDuration("secure"));
		main.pause().stop().destroy();
		// The request log is noted here, so the relaunch is checked only for requests made after
		// it.
		String before = requests();

		ActivityController<Main> again = launchMain();
		assertTrue(open(again).data.contains("<h1>Secure</h1>"));
		// No download request appears after the first launch, so the page came from the files
		// already unpacked.
		assertFalse(requests().substring(before.length()).contains("action=download"));

		// an empty start page opens empty
		again.pause().stop().destroy();
		Files.write(new File(files, "index.htm").toPath(), new byte[0]);
		assertEquals("", open(launchMain()).data);
	}

	@Test
	public void aTestVersionDownloadsThatVersionWithDebuggingOn() throws Exception {
		startServer();
		RapidSettings.setFirstRun(false);
		// The third argument true asks for a test version: the download request names v=1, and the
		// version and debugging flag are set from it.
		ApplicationsListAdapter.setOpenApp("demo", "1", true);
		ShadowWebView.LoadDataWithBaseURL page = open(launchMain());
		assertTrue(page.data.contains("Version 1"));
		assertTrue(requests().contains("GET /~?a=demo&v=1&action=download"));
		assertEquals("1", RapidSettings.getVersion());
		assertTrue(RapidSettings.getDebugging());
	}

	@Test
	public void anAppWithoutAStartPageOpensSettings() throws Exception {
		RapidSettings.setFirstRun(false);
		RapidSettings.setAppId("demo");
		// The app folder holds only details.txt, so no start page is found and no server is
		// needed.
		File files = new File(app.getFilesDir(), "demo");
		files.mkdirs();
		new File(files, "details.txt").createNewFile();
		Main main = launchMain().get();
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.main_nostartpage), RapidSettings.getSettingsMessage());
	}

	@Test
	public void aSecondDownloadWhileOneRunsOpensSettingsWithTheMessage() throws Exception {
		// A server on a free port that waits two seconds before answering 404, so the first
		// download is still running when downloadApp is called again.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// answer now
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		RapidSettings.setServerUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		RapidSettings.setFirstRun(false);
		RapidSettings.setAppId("demo");
		Main main = launchMain().get();
		main.downloadApp();
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.main_downloadalready), RapidSettings.getSettingsMessage());
		slow.stop(0);
	}

}
