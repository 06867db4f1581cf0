/*
 * Sends real HTTP requests to the local web server Main runs while an app is open. It checks what
 * that server serves from the app's own files, from the assets and from the remote server.
 * request() keeps the connection in a field, so each test can read the response's content type or
 * code after the body. Requests the app cannot serve are forwarded, and requests() shows what the
 * server received.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

// The local web server on 127.0.0.1:8888, asked over real HTTP.
public class LocalServerTest extends LoadedAppTestCase {

	private HttpURLConnection connection;

	/**
	 * Writes the body as UTF-8 only when one is given; for codes of 400 and above the error stream
	 * is read instead, and a missing stream yields an empty string.
	 */
	private String request(String method, String path, String body) throws Exception {
		connection = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void theAppsFilesPagesAndFaviconAreServed() throws Exception {
		openDemo();
		assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "demo/style.css").toPath())), request("GET", "/style.css", null));
		assertEquals("text/css", connection.getContentType());
		// A page is asked for by its name in p and comes back as HTML.
		assertTrue(request("GET", "/?p=P2", null).contains("<h1>Second page</h1>"));
		assertEquals("text/html", connection.getContentType());
		request("GET", "/favicon.ico", null);
		assertEquals("image/x-icon", connection.getContentType());
		// The favicon is served byte for byte from the app's assets.
		try (InputStream icon = app.getAssets().open("favicon.ico"); InputStream served = new URL("http://127.0.0.1:8888/favicon.ico").openStream()) {
			assertArrayEquals(icon.readAllBytes(), served.readAllBytes());
		}
	}

	/**
	 * %2e%2e decodes to .., yet the file beside the app folder is not read: the request reaches
	 * the server as /secret.txt, and Not found is returned.
	 */
	@Test
	public void aPathOutOfTheAppFolderIsNotServedFromTheDevice() throws Exception {
		openDemo();
		waitFor(RapidSettings::getOnline);
		Files.write(new File(app.getFilesDir(), "secret.txt").toPath(), "device secret".getBytes());
		assertEquals("Not found", request("GET", "/%2e%2e/secret.txt", null));
		assertTrue(requests().contains("/secret.txt\n"));
	}

	@Test
	public void otherRequestsAreForwardedToTheServerWithTheirAnswerPassedBack() throws Exception {
		openDemo();
		waitFor(RapidSettings::getOnline);
		// Forwarded GETs keep their query encoded as sent, and the server's JSON content type is
		// passed back.
		assertEquals("{\"version\":\"2\"}", request("GET", "/~?a=demo&action=checkVersion", null));
		assertEquals("application/json", connection.getContentType());
		assertTrue(requests().contains("GET /~?a=demo&action=checkVersion\n"));
		request("GET", "/~?a=demo&action=checkVersion&q=fish%26chips%2B", null);
		assertTrue(requests().contains("GET /~?a=demo&action=checkVersion&q=fish%26chips%2B\n"));

		assertTrue(request("POST", "/P2.htm?a=demo", "{\"x\":1}").contains("<h1>Second page</h1>"));
		assertTrue(requests().contains("POST /P2.htm?a=demo {\"x\":1}\n"));

		// A save with a data parameter is forwarded as a POST whose body is the decoded data,
		// {"y":2}, with data dropped from the query.
		assertEquals("Not found", request("POST", "/~?a=demo&action=save&act=go&data=%7B%22y%22%3A2%7D", ""));
		assertTrue(requests().contains("POST /~?a=demo&action=save&act=go {\"y\":2}\n"));
	}

	/**
	 * Offline with the server gone, a page request falls back to the saved HTML and answers 504
	 * when none is saved; a forwarded API request also answers 504.
	 */
	@Test
	public void offlineAPageRequestGetsTheSavedPageElse504() throws Exception {
		openDemo();
		server.stop();
		server = null;
		RapidSettings.setOnline(false);
		RapidSettings.setSavedHtml("<html><p>saved page</p></html>");
		assertEquals("<html><p>saved page</p></html>", request("GET", "/?p=Other", null));
		RapidSettings.setSavedHtml(null);
		request("GET", "/?p=Other", null);
		assertEquals(504, connection.getResponseCode());
		request("GET", "/~?a=demo&action=checkVersion", null);
		assertEquals(504, connection.getResponseCode());
	}

}
