package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import appserver.AppServer;

import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.mobile.camera.ScanBarcode;
import com.belrarix.mobile.web.RapidJavaScript;
import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Runs each test on a fresh app: the app's statics reset, settings initialised as at start-up, and
 * the app server stand-in on a free loopback port when a test starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Application app;
	protected AppServer server;
	protected String serverUrl;
	protected File data;
	private final List<ActivityController<?>> _controllers = new ArrayList<>();

	@Before
	public void setUpApp() throws Exception {
		resetStatics(RapidSettings.class, Main.class, Settings.class, RapidConnection.class, RapidJavaScript.class, SafetyService.class, SafetyReminder.class, Log.class);
		app = RuntimeEnvironment.getApplication();
		RapidSettings.onCreate(app);
	}

	@After
	public void tearDownApp() throws InterruptedException {
		for (ActivityController<?> controller : _controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed by the test
			}
		}
		// a task left running past the test writes its settings after the test's loopers are gone, waits
		// for ever, and holds up the serial executor for the tests after it
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 2; quiet++) {
			if (!waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty())) break;
			Thread.sleep(50);
		}
		if (server != null) server.stop();
	}

	// starts the stand-in with user "user" and password "pass", and points the settings at it
	protected void startServer(String... settings) throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		data = folder.newFolder("server");
		Map<String, String> map = new HashMap<>(Map.of("port", "" + port, "apps", "stubs/apps", "data", data.getPath(), "user", "user", "password", "pass"));
		for (String setting : settings) map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		server = new AppServer(map).start();
		serverUrl = "http://127.0.0.1:" + port + "/";
		RapidSettings.setServerUrl(serverUrl);
		RapidSettings.setServerUsername("user");
		RapidSettings.setServerPassword("pass");
	}

	// the requests the stand-in received, a line each
	protected String requests() throws IOException {
		File log = new File(data, "requests.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	protected <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		_controllers.add(controller);
		return controller.setup();
	}

	protected ActivityController<Main> launchMain() {
		return launch(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// lets background tasks finish, running what they hand to the main thread, for up to 20 s
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	protected static Intent nextStarted(Activity activity) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	// a picture of a QR code holding the text, for the camera stand-in to see
	protected File qrCode(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 240; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		File file = folder.newFile();
		try (FileOutputStream output = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		return file;
	}

	// ScanBarcode run as Android would start it, its camera seeing the picture
	protected Intent scan(Intent intent, String code) throws Exception {
		System.setProperty(CameraSource.IMAGE_PROPERTY, qrCode(code).getPath());
		ScanBarcode scanner = launch(ScanBarcode.class, intent).get();
		createSurface(scanner);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		return shadowOf(scanner).getResultIntent();
	}

	// the scanner's preview surface made, as Android makes it once the scanner shows
	protected static void createSurface(ScanBarcode scanner) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
	}

	protected static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void resetStatics(Class<?>... types) throws ReflectiveOperationException {
		for (Class<?> type : types)
			for (Field field : type.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					field.set(null, field.getType().isPrimitive() ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
				}
	}

}
