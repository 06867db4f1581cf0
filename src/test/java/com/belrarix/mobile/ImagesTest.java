/*
 * Drives the page bridge's image calls on a loaded demo app and checks the files and JavaScript
 * that come back. Pictures are made in memory as solid red bitmaps of a chosen size, and camera
 * and gallery handlers are registered so Main's intents resolve. Each activity result is fed back
 * through a pause, stop, restart and resume before the last JavaScript handed to the web view is
 * read. Saved images live under files/_images and reach the page as image URLs, which image()
 * turns back into files; uploads go to the server and end in the page's named callback.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.belrarix.mobile.web.RapidConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

// Images from the camera or gallery, shown, edited, removed and uploaded.
public class ImagesTest extends LoadedAppTestCase {

	/**
	 * Matches an image URL inside JavaScript and captures its file name of digits and underscores
	 * ending in _rapid.jpg; image() uses the first match, and the multi-pick check steps through
	 * two with find().
	 */
	private static final Pattern IMAGE_URL = Pattern.compile("http://images/([0-9_]+_rapid\\.jpg)");

	/**
	 * Encodes a solid red bitmap of the given size at quality 90, so decoding the saved file shows
	 * how the app resized it.
	 */
	private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(format, 90, bytes);
		return bytes.toByteArray();
	}

	/**
	 * Grants the camera and media permissions, then adds an activity with a matching filter for
	 * image capture and for pick. Each filter needs the default category, since implicit intents
	 * started as activities carry it; the pick filter also takes the content scheme.
	 */
	private void grantAndHandleImages() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
		for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK}) {
			ComponentName component = new ComponentName("test." + action, "test.Handler");
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (action.equals(Intent.ACTION_PICK)) {
				filter.addDataScheme("content");
			}
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	// the chooser result handed back to Main, then the resume that runs the queued JavaScript
	private String result(Intent chooser, Intent data) {
		controller.pause().stop();
		// Pausing and stopping first matches the lifecycle Main goes through while the chooser is
		// on top, so the result reaches a stopped activity.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, data);
		controller.restart().resume();
		// Lets posted work finish, so the JavaScript queued by the result has been loaded before
		// it is read.
		idle();
		return lastJavaScript();
	}

	/**
	 * Turns the first image URL in the JavaScript into its file under files/_images, failing with
	 * the JavaScript as the message when there is none.
	 */
	private File image(String javaScript) {
		Matcher matcher = IMAGE_URL.matcher(javaScript);
		assertTrue(javaScript, matcher.find());
		return new File(app.getFilesDir(), "_images/" + matcher.group(1));
	}

	/**
	 * The camera case: the chooser offers capture as its initial intent and pick as its main one.
	 */
	@Test
	public void aCameraPictureIsResizedSavedAndHandedToThePage() throws Exception {
		openDemo();
		grantAndHandleImages();
		bridge.addImage("img1", 100, 80);
		Intent chooser = shadowOf(main).peekNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The app saved the path the camera should write to, behind a prefix ending at the first
		// colon; the test writes a 400 by 200 JPEG there and returns no data.
		String fileName = RapidSettings.getSavedString("fileName");
		File photo = new File(fileName.substring(fileName.indexOf(':') + 1));
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), picture(400, 200, Bitmap.CompressFormat.JPEG));
		String javaScript = result(chooser, null);
		assertTrue(javaScript.startsWith("javascript: setData_gallery($.Event('camera'),'img1','url',null,'http://images/"));
		// The longest side is scaled to the first number given to addImage, so 400 by 200 becomes
		// 100 by 50.
		Bitmap saved = BitmapFactory.decodeFile(image(javaScript).getPath());
		assertEquals(100, saved.getWidth());
		assertEquals(50, saved.getHeight());
	}

	@Test
	public void galleryPicksGiveOneOrSeveralImages() throws Exception {
		openDemo();
		grantAndHandleImages();
		Uri one = Uri.parse("content://media/external/images/media/1");
		Uri two = Uri.parse("content://media/external/images/media/2");
		// Picture one is registered under both its plain URI and its require-original form, so it
		// can be read whichever one the app opens.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(MediaStore.setRequireOriginal(one), () -> new ByteArrayInputStream(picture(60, 300, Bitmap.CompressFormat.PNG)));
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(one, () -> new ByteArrayInputStream(picture(60, 300, Bitmap.CompressFormat.PNG)));
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(two, () -> new ByteArrayInputStream(picture(30, 30, Bitmap.CompressFormat.PNG)));

		// Before the picker starts, a rapid file name of digits and underscores is saved.
		bridge.selectImage("img2", 150, 80, false);
		assertTrue(RapidSettings.getSavedString("fileName").matches(".*/rapid[0-9_]+\\.jpg"));
		Intent picker = shadowOf(main).peekNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The 60 by 300 picture comes back as 30 by 150, its longest side scaled to 150.
		Bitmap saved = BitmapFactory.decodeFile(image(result(picker, new Intent().setData(one))).getPath());
		assertEquals(30, saved.getWidth());
		assertEquals(150, saved.getHeight());

		// With multiple allowed, the result carries both URIs in its clip data, and the JavaScript
		// must hold two image URLs.
		bridge.selectImage("img2", 150, 80, true);
		picker = shadowOf(main).peekNextStartedActivity();
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Intent several = new Intent().setData(one);
		ClipData clip = ClipData.newRawUri("images", one);
		clip.addItem(new ClipData.Item(two));
		several.setClipData(clip);
		String javaScript = result(picker, several);
		Matcher matcher = IMAGE_URL.matcher(javaScript);
		assertTrue(matcher.find() && matcher.find());
	}

	/**
	 * Only files inside _images are reachable through image URLs: a query string is ignored when
	 * serving, while a path climbing out with .. is neither served nor removed.
	 */
	@Test
	public void imagesAreShownUpdatedAndRemovedOnlyInsideTheirFolder() throws Exception {
		openDemo();
		File folder = new File(app.getFilesDir(), "_images");
		folder.mkdirs();
		File image = new File(folder, "1_rapid.jpg");
		Files.write(image.toPath(), picture(40, 20, Bitmap.CompressFormat.JPEG));
		Files.write(new File(app.getFilesDir(), "secret.jpg").toPath(), new byte[] {1, 2, 3});

		// Intercepted requests for the images host are answered from the folder with the file's
		// full bytes and a JPEG type.
		WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "http://images/1_rapid.jpg?x=1");
		assertEquals("image/jpeg", response.getMimeType());
		assertEquals(Files.size(image.toPath()), response.getData().readAllBytes().length);
		assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "http://images/../secret.jpg"));

		// The PNG in the data URL replaces the file's content, so its height of 30 is read back
		// from the same path.
		bridge.updateImage("http://images/1_rapid.jpg", "data:image/png;base64," + Base64.encodeToString(picture(10, 30, Bitmap.CompressFormat.PNG), Base64.DEFAULT));
		assertEquals(30, BitmapFactory.decodeFile(image.getPath()).getHeight());

		bridge.removeImage("img1", "http://images/../secret.jpg");
		assertTrue(new File(app.getFilesDir(), "secret.jpg").exists());
		bridge.removeImage("img1", "http://images/1_rapid.jpg");
		assertFalse(image.exists());
	}

	/**
	 * Both listed files reach the server's uploads folder byte for byte, the second despite its
	 * query string, before the success callback runs and the status text reads complete.
	 */
	@Test
	public void listedImagesAreUploadedWithProgressThenTheCallbackRuns() throws Exception {
		openDemo();
		waitFor(RapidSettings::getOnline);
		File folder = new File(app.getFilesDir(), "_images");
		folder.mkdirs();
		Files.write(new File(folder, "a_rapid.jpg").toPath(), picture(300, 300, Bitmap.CompressFormat.JPEG));
		Files.write(new File(folder, "b_rapid.jpg").toPath(), picture(20, 20, Bitmap.CompressFormat.JPEG));
		bridge.uploadImages("img1", "http://images/a_rapid.jpg,http://images/b_rapid.jpg?t=1", "uploaded", "failed");
		waitFor(() -> lastJavaScript().startsWith("javascript: uploaded"));
		assertEquals("javascript: uploaded($.Event('success'));", lastJavaScript());
		for (String name : new String[] {"a_rapid.jpg", "b_rapid.jpg"})
			assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(folder, name).toPath()), Files.readAllBytes(new File(data, "uploads/" + name).toPath())));
		assertEquals("Upload complete", ((TextView) main.findViewById(R.id.main_status_text)).getText().toString());

		// the server's session lapses: the upload is answered with the sign-in redirect, signs in and goes again
		List<String> shown = new ArrayList<>();
		((TextView) main.findViewById(R.id.main_status_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			public void onTextChanged(CharSequence text, int start, int before, int count) { shown.add(text.toString()); }
			public void afterTextChanged(Editable text) {}
		});
		// Resetting the connection state makes the next upload meet the lapsed session; the
		// uploaded copy is deleted first, so finding it again proves the repeated upload arrived.
		RapidConnection.reset();
		Files.delete(new File(data, "uploads/a_rapid.jpg").toPath());
		bridge.uploadImages("img1", "http://images/a_rapid.jpg", "uploadDone", "failed");
		waitFor(() -> !lastJavaScript().startsWith("javascript: uploaded"));
		assertEquals("javascript: uploadDone($.Event('success'));", lastJavaScript());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(folder, "a_rapid.jpg").toPath()), Files.readAllBytes(new File(data, "uploads/a_rapid.jpg").toPath())));
		// The second-last text the status showed during this upload was the full progress line.
		assertEquals("Uploading 100 %", shown.get(shown.size() - 2));

		// An app id the server does not know makes the upload answer 404, which reaches the
		// failure callback with an error event, an empty object, 1 and the message.
		RapidSettings.setAppId("gone");
		bridge.uploadImages("img1", "http://images/a_rapid.jpg", "uploaded", "failed");
		waitFor(() -> lastJavaScript().startsWith("javascript: failed"));
		assertEquals("javascript: failed($.Event('error'),{},1,'Failed to upload. Response code was 404');", lastJavaScript());
	}

}
