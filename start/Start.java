// The README's start: the host's part only. It starts the app server stand-in, delivers the install
// referrer broadcast that points the app at it, and then drives the app's own activities the way
// Android's launcher and activity manager would, printing what each screen shows.
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import appserver.AppServer;

import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.Settings;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Robolectric runs the app's activities, receivers and looper inside the JVM, and this single test
 * is the whole walk-through.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The port comes from the start.port system property, 8123 when unset, and is used both for
	 * the server and in the referrer URL.
	 */
	private static final String PORT = System.getProperty("start.port", "8123");

	@Test
	public void start() throws Exception {
		// The user and password given to the server match those in the referrer below.
		AppServer server = new AppServer(Map.of("port", PORT, "apps", "stubs/apps", "data", "target/appserver", "user", "user", "password", "pass")).start();
		try {
			Application application = RuntimeEnvironment.getApplication();
			// The referrer holds url, user and password as query-style pairs, and idle() runs the
			// receiver's main-thread work before the URL is printed.
			application.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(application.getPackageName())
					.putExtra("referrer", "url=http://127.0.0.1:" + PORT + "/&user=user&password=pass"));
			idle();
			System.out.println("Server URL: " + RapidSettings.getServerUrl(false));

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, Main.class);
			ActivityController<Main> main = Robolectric.buildActivity(Main.class, launcher).setup();
			print("Main", main.get().findViewById(R.id.main_loading_text));
			// Five seconds of looper time let Main's loading move on before its text is printed
			// again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			print("Main", main.get().findViewById(R.id.main_loading_text));
			// Main must start Settings by itself; waitFor gives it about 30 s before this throws.
			Intent settingsIntent = waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null) ? shadowOf(main.get()).getNextStartedActivity() : null;
			if (settingsIntent == null) throw new IllegalStateException("Settings were not opened");
			// Main is only paused and stopped, so it can be restarted once Settings closes.
			main.pause().stop();

			// Settings is built from the very intent Main started, as the activity manager would
			// do.
			ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, settingsIntent).setup();
			ListView list = settings.get().findViewById(R.id.settings_applications);
			System.out.println("Settings: server " + ((TextView) settings.get().findViewById(R.id.settings_server_url)).getText());
			print("Settings message", settings.get().findViewById(R.id.settings_message_text));
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				System.out.println("  app list: " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
			System.out.println("Tapping " + ((TextView) list.getAdapter().getView(0, null, list)).getText());
			shadowOf(list).performItemClick(0);
			settings.pause().stop().destroy();

			// Restart and resume bring Main back as when Settings finishes after the tap.
			main.restart().resume();
			print("Main", main.get().findViewById(R.id.main_loading_text));
			WebView webView = main.get().findViewById(R.id.main_rapid_view);
			// The page arrives through loadDataWithBaseURL, so the wait covers that call and then
			// the online status.
			waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
			print("Main", main.get().findViewById(R.id.main_loading_text));
			waitFor(() -> main.get().getString(R.string.main_online).contentEquals(((TextView) main.get().findViewById(R.id.main_status_text)).getText()));
			print("Status bar", main.get().findViewById(R.id.main_status_text));
			System.out.println("Page URL: " + shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
			System.out.println("Page:\n" + shadowOf(webView).getLastLoadDataWithBaseURL().data);
			main.pause().stop().destroy();
		} finally {
			// Stopping the server in finally frees the port even when a wait or a check throws.
			server.stop();
		}
	}

	private static void print(String screen, TextView view) {
		System.out.println(screen + ": " + view.getText());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// lets the app's background tasks finish, running what they hand to the main thread
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// There are 600 rounds of idling followed by a 50 ms sleep, about 30 s in all. The
		// condition is checked after each idle, so work that background threads posted to the main
		// looper has already run.
		for (int i = 0; i < 600; i++) {
			idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

}
