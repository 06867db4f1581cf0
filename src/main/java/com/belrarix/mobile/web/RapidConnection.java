package com.belrarix.mobile.web;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

/**
 * HTTP helper that shares one static OkHttpClient across all requests. reset() drops it so the
 * next request builds a new client from the current settings.
 */
public class RapidConnection {

	private static OkHttpClient _httpClient;

	static public void reset() {
		_httpClient = null;
	}

	public static interface ProgressCallback {
		public void onWrite(long bytesWritten);
	}

	public static String getDeviceId(Context context) {
		return "id=" + RapidSettings.getDeviceId();
	}

	/**
	 * Main request path. It throws RapidOfflineException before any request when offline and
	 * allowOffline is false. Every failure other than authentication, including 502 and 503, marks
	 * the app offline and is rethrown as RapidOfflineException.
	 */
	public static HttpResponse getResponse(Activity activity, String url, String postData, InputStream inputStream, ProgressCallback progressCallback, String postContentType, boolean allowOffline, boolean throwException) throws RapidAuthenticationException, RapidOfflineException, IOException {
		
		Log.d("RapidMobile", "RapidConnection.getResponse() called for " + url + " - Thread is " + Thread.currentThread().getId());

		// get whether the server is online or not
		boolean online = RapidSettings.getOnline();
		
		// if not on line and we are not allowing an offline response throw and RapidOfflineException
		if (!online && !allowOffline) throw new RapidOfflineException(activity);

		try {
			
			// if the http client has not been set up do it here
			if (_httpClient == null) {
				
				// The client is created on first use, with the server timeout applied to connect,
				// read and write.
				_httpClient = makeHttpClient(activity, RapidSettings.getServerTimeout());
				
				// check the sdk version
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");
				}
			}

			// a send reads and closes the stream, so its bytes are held for a send again after a sign-in
			if (inputStream != null) {
				BufferedSource source = Okio.buffer(Okio.source(inputStream));
				inputStream = new ByteArrayInputStream(source.readByteArray());
				source.close();
			}

			// get a new response from the url (initial setting will use server timeout)
			HttpResponse rapidResponse = new HttpResponse(url, postData, inputStream, progressCallback, postContentType);

			// get the final host we redirect to
			String lastLocation = rapidResponse.getLastHeader("Location");
			// Each new host is checked once. A redirect to a different host is taken as a wifi
			// sign-in page, and the wifi authentication dialogue is shown.
			if (lastLocation != null) {
				
				String currentHost = rapidResponse.getHost();
				
				// if we have not seen this host before
				if (!Main.getKnownHosts().contains(currentHost)) {

					// if we were redirected to a HTTP[S] url on a different host assume this is a wifi authentication host
					if (lastLocation != null && lastLocation.toLowerCase().startsWith("http")) {
						try {
							if (!currentHost.equals(new URL(lastLocation).getHost())) {
								Main.getWifiAuthenticateDialogue().show(activity.getFragmentManager(), "WifiAuthentication");
							}
						} catch (Exception ex) {
							Log.e("RapidMobile", "Error checking Location header : " + lastLocation, ex);
						}
					}
						
					// register that we have seen this host
					Main.getKnownHosts().add(currentHost);

				}

			}

			// if we have conversed with the server
			if (url.startsWith(RapidSettings.getServerUrl(false))) {

				// get the returned status code
				int status = rapidResponse.getStatusCode();

				// if we were in offline set us up as online
				if (!online) RapidSettings.setOnline(true);

				// if we have been signalled we should redirect
				if (status == 301 || status == 302) {
					// get the location of the redirection
					String redirectUrl = rapidResponse.getFirstHeader("Location");
					Log.d("RapidMobile", "RapidConnection - redirect to " + redirectUrl);
					// default to a blank string
					if (redirectUrl == null) redirectUrl = "";
					// if the end of the redirect url is login.jsp we need to do a login
					if (redirectUrl.endsWith("login.jsp")) synchronized (RapidConnection.class) {
						// one sign-in at a time, as each replaces the shared client that the others' sign-ins use
						// set up a new client for using during login that gets rid of the old cookies
						_httpClient = makeHttpClient(activity, RapidSettings.getServerTimeout());
						// get the server url
						String sUrl = RapidSettings.getServerUrl(true);
						// if this is a relative jsp url
						if (!redirectUrl.toLowerCase().startsWith("http")) {
							// A relative redirect is appended to the server URL, e.g. server URL +
							// "login.jsp".
							redirectUrl = sUrl + redirectUrl;
						} else {
							if (sUrl.startsWith("https")) {
								if (redirectUrl.startsWith("http:")) redirectUrl = "https" + redirectUrl.substring(4);
							}
						}

						// get the initial cookie for the session
						String cookie = rapidResponse.getFirstHeader("Set-Cookie");
						// if there is no cookie we have not authenticated yet
						if (cookie == null) {
							throw new RapidAuthenticationException(activity);
						} else {
							// remove path (everything from " path" on) from the cookie as this may need changing in order to get it to work
							int pathStart = cookie.toLowerCase().indexOf(" path");
							// if pathStart > 0 change cookie
							if (pathStart > 0) cookie = cookie.substring(0, pathStart);
							// store the  cookie
							RapidSettings.setSessionCookie(cookie);
						}

						// compose the login data
						String loginData = "userName=" + URLEncoder.encode(RapidSettings.getServerUsername(), "UTF-8") +
								"&userPassword=" + URLEncoder.encode(RapidSettings.getServerPassword(), "UTF-8")+
								"&deviceId=" + URLEncoder.encode(getDeviceId(activity), "UTF-8");

						// get a new rapid response for this login
						rapidResponse.close();
						rapidResponse = new HttpResponse(redirectUrl, loginData, null, null, "application/x-www-form-urlencoded");

						// get the result of doing this
						status = rapidResponse.getStatusCode();

						// login failed if not a 302 FOUND
						if (status != 302) throw new RapidAuthenticationException(activity);

						// get a new response for the original request seeing as the login succeeded and we should have a suitable cookie in place
						// the body goes again from its first byte, its progress counted by the first send
						if (inputStream != null) inputStream.reset();
						rapidResponse.close();
						rapidResponse = new HttpResponse(url, postData, inputStream, null, postContentType);

						// get the result of doing this
						status = rapidResponse.getStatusCode();

						// if we are told to login again we must have failed to login
						if (status == 302) throw new RapidAuthenticationException(activity);

					} else {

						// retry the original call with the redirect
						rapidResponse.close();
						rapidResponse = getResponse(activity, redirectUrl, postData, inputStream, progressCallback, postContentType, allowOffline);

					}

				} else if (status == 403) {

					// throw an exception to show settings
					throw new RapidAuthenticationException(activity);

				} else if (status == 502) {

					// 502 and 503 are thrown as plain Exception so the catch below turns them into
					// RapidOfflineException and sets the app offline.
					throw new Exception(activity.getString(R.string.main_badgateway));

				} else if (status == 401) {

					// get the www-authenticate header from the response
					String authHeader = rapidResponse.getFirstHeader("WWW-Authenticate");
					
					// A 401 with a WWW-Authenticate header that reaches this point is reported as
					// an unsupported mechanism. A 401 without that header is returned to the
					// caller.
					if (authHeader != null) {
						
						throw new RapidAuthenticationException(activity, activity.getString(R.string.main_authnomech));
					}

				} else if (status == 503) {

					throw new Exception(activity.getString(R.string.main_unavailable));

				}

			}

			return rapidResponse;

		} catch (RapidAuthenticationException rae) {

			Log.e("RapidMobile", "RapidConnection - RapidAuthenticationException : " + rae.getMessage(), rae);
			
			// if we should clear the password unless never
			if (RapidSettings.getAllAppStorePasswordDuration() >= 0) {
			
				// remove the password and session id
				RapidSettings.setServerPassword("");
				RapidSettings.setSessionCookie(null);
			
			}
			
			Main main = Main.getActivity();
			
			String authFailMessage = main.getString(R.string.main_authfail);
			
			main.updateStatusBar(authFailMessage);
			
			// if requested show the settings
			if (throwException) {

				RapidSettings.setSettingsMessage(authFailMessage);

				// show server
				RapidSettings.setSettingsServerShow(true);

				main.showSettings(authFailMessage, Main.EXTRA_SETTINGS_EMPTYAPPS);
				
			}
			
			// rethrow the exception, so the function knows it went wrong and can handle the result accordingly
			throw rae;

		} catch (IllegalArgumentException e) {

			// a URL that can't be parsed is not the server being offline: the callers report it as an invalid URL
			throw e;

		} catch (Exception e) {

			// This covers every other exception in the try block, including timeouts.
			Log.e("RapidMobile", "RapidConnection - error : " + e.getMessage(), e);

			// set online to false
			RapidSettings.setOnline(false);

			// throw an offline exception
			throw new RapidOfflineException(activity);

		}

	}

	/**
	 * The convenience overloads below pass null for any body, stream or callback they do not take,
	 * and default throwException to true.
	 */
	public static HttpResponse getResponse(Activity activity, String url, String postData, InputStream inputStream, ProgressCallback progressCallback, String postContentType, boolean allowOffline) throws RapidAuthenticationException, RapidOfflineException, IOException {
		return getResponse(activity, url, postData, inputStream, progressCallback, postContentType, allowOffline, true);
	}
	
	public static HttpResponse getResponse(Activity activity, boolean allowOffline, boolean throwException, String url, String urlEncodedData, String postContentType) throws IOException, RapidAuthenticationException, RapidOfflineException{
		return getResponse(activity, url, urlEncodedData, null, null, postContentType, allowOffline, throwException);
	}

	public static HttpResponse getResponse(Activity activity, boolean allowOffline, String url, String urlEncodedData, String postContentType) throws IOException, RapidAuthenticationException, RapidOfflineException{
		return getResponse(activity, url, urlEncodedData, null, null, postContentType, allowOffline, true);
	}
	
	public static HttpResponse getResponse(Activity activity, String url, boolean allowOffline) throws IOException, RapidAuthenticationException, RapidOfflineException {
		return getResponse(activity, url, null, null, null, null, allowOffline, true);
	}

	/**
	 * Builds a client that does not follow redirects and keeps cookies in memory. An NTLM
	 * authenticator is added only when the username includes a domain.
	 */
	public static OkHttpClient makeHttpClient(Context context, long timeout) {

		// get server username
		String username = RapidSettings.getServerUsername();
		
		// set domain to null
		String domain = null;
		
		// only proceed if we have a username
		if (username != null) {

			// "corp\bob" and "bob@corp" both give user "bob" and domain "corp". The backslash form
			// is split first, then the "@" form.
			if (username.contains("\\")) {
									
				String[] parts = username.split("\\\\");
				
				// With nothing after the separator, e.g. "bob\", the username is left unchanged
				// and no domain is set.
				if (parts.length > 1) {
					username = parts[1];
					domain = parts[0];
				}
				
			}
			
			if (username.contains("@")) {
				
				String[] parts = username.split("@");
				
				if (parts.length > 1) {
					username = parts[0];
					domain = parts[1];
				}
				
			}

		}
				
		OkHttpClient.Builder builder = new OkHttpClient.Builder()

				// add an interceptor that adds the user-agent header to every request
				.addNetworkInterceptor(new Interceptor() {

					@Override
					public Response intercept(Chain chain) throws IOException {

						Request request = chain.request();
						
						request = request.newBuilder().header("User-Agent", System.getProperty("http.agent") + " - RapidMobile").build();
						
						return chain.proceed(request);
					}

				})

				// we need to not follow redirects
				.followRedirects(false)

				.connectTimeout(timeout, TimeUnit.MILLISECONDS)
				
				.readTimeout(timeout, TimeUnit.MILLISECONDS)
				
				.writeTimeout(timeout, TimeUnit.MILLISECONDS)
			
				// add an in memory cookie jar
				.cookieJar(new CookieJar() {
		
					// Cookies are keyed by host only. Each response replaces that host's whole
					// list. They last only as long as this client.
					private final HashMap<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();
		
					@Override
					public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
						cookieStore.put(url.host(), cookies);
					}
		
					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
		
						List<Cookie> cookies = cookieStore.get(url.host());
						
						return cookies != null ? cookies : new ArrayList<Cookie>();
					}
					
				});

		if (domain != null) {

			String workstation = getDeviceId(context);
			
			if (workstation == null) workstation = "RapidMobile";

			builder.authenticator(new NTLMAuthenticator(username, RapidSettings.getServerPassword(), domain, workstation));
			
		}

		return builder.build();
	}

	/**
	 * Returns null for a null URL or a URL with no query. Values are not URL-decoded. "x?a=1&b"
	 * gives a="1" and b="". For "a=b=c", the value is "b".
	 */
	public static Map<String, String> getParameters(String url) {
		Map<String, String> params = null;
		// if the url isn't null
		if (url != null) {
			// split on the query string
			String[] bits = url.split("\\?");
			// if we have a second entry in the array (the query string)
			if (bits.length > 1) {
				// create the map to hold the parameters
				params = new HashMap<String, String>();
				// get the query string
				String queryString = bits[1];
				// split the parameters on &
				String[] pairs = queryString.split("&");
				// split each part on = and add it to our map
				for (int i = 0; i < pairs.length; i++) {
					String[] keyValue = pairs[i].split("=");
					if (keyValue.length > 1) {
						params.put(keyValue[0], keyValue[1]);
					} else {
						params.put(keyValue[0], "");
					}

				}

			}
		}
		return params;
	}

	/**
	 * The extension is taken from the last dot and lower-cased, so "x.PNG" gives image/png. A
	 * missing or unknown extension gives text/html.
	 */
	public static String getMimeType(String url) {
		String ext = null;
		int i = url.lastIndexOf(".");
		if (i > 0) ext = url.toLowerCase().substring(i);
		if (".css".equals(ext)) return "text/css";
		if (".js".equals(ext)) return "text/javascript";
		if (".png".equals(ext)) return "image/png";
		if (".gif".equals(ext)) return "image/gif";
		if (".jpg".equals(ext) || ".jpeg".equals(ext)) return "image/jpeg";
		if (".ttf".equals(ext)) return "application/x-font-ttf";
		if (".woff".equals(ext)) return "application/x-font-woff";
		return "text/html";
	}

	/**
	 * Wraps a single response. The request runs in the constructor and blocks the calling thread.
	 */
	public static class HttpResponse {

		private Response _response;

		public HttpResponse(String url, String postData, InputStream inputStream, ProgressCallback progressCallback, String postContentType) throws IOException {

			// create a request object based on the url
			Request.Builder requestBuilder = new Request.Builder().url(url);

			// if we have post data add it using a suitable request body
			if (postData != null || inputStream != null) {

				// A body sent without a content type is labelled application/xml.
				if (postContentType == null) postContentType = "application/xml";

				MediaType mediaType = MediaType.parse(postContentType);

				RequestBody requestBody;

				if (inputStream == null) {

					requestBody = RequestBody.create(mediaType, postData);

				} else {

					requestBody = InputStreamRequestBody.create(mediaType, inputStream, progressCallback);

				}

				requestBuilder.post(requestBody);

			}

			Request request = requestBuilder.build();

			// perform  the request and get the response
			_response =  _httpClient.newCall(request).execute();

		}

		public int getStatusCode() throws IOException {
			return _response.code();
		}
		
		public long getContentLength() throws IOException {
			
			// get the content encoding
			String contentEncoding = _response.networkResponse().header("Content-Encoding");
			
			// get the transfer encoding
			String contentTransfer = _response.networkResponse().header("Transfer-Encoding");
			
			// if we are using gzip or chunked just return 1
			if ("gzip".equals(contentEncoding) || "chunked".equals(contentTransfer)) {
				// With gzip or chunked transfer, the length is unknown, so 1 is returned in place
				// of a byte count.
				return 1;
			} else {
				return _response.body().contentLength();
			}
			
		}

		public InputStream getContent() throws IOException {
			return _response.body().byteStream();
		}

		public String getFirstHeader(String name) {
			return _response.header(name);
		}

		public String getLastHeader(String name) {
			String lastValue = null;
			List<String> values = _response.headers().values(name);
			if (!values.isEmpty()) lastValue = values.get(values.size() - 1);
			return lastValue;
		}

		public String getHost() {
			return _response.request().url().host();
		}
		
		/**
		 * Callers must close the response to release the body. Calling close with no body does
		 * nothing.
		 */
		public void close() {
			if (_response != null) {
				ResponseBody body = _response.body();
				if (body != null) body.close();
			}
		}

	}

	/**
	 * With no message given, getMessage falls back to the main_authfail string.
	 */
	public static class RapidAuthenticationException extends IOException {

		private static final long serialVersionUID = 111L;

		private Activity _activity;
		
		private String _message;

		public RapidAuthenticationException(Activity activity) {
			_activity = activity;
		}
		
		public RapidAuthenticationException(Activity activity, String message) {
			_activity = activity;
			_message = message;
		}

		@Override
		public String getMessage() {
			if (_message == null) {
				return _activity.getString(R.string.main_authfail);
			} else {
				return _message;
			}

		}

	}

	public static class RapidOfflineException extends Exception {

		private static final long serialVersionUID = 121L;

		private Activity _activity;

		public RapidOfflineException(Activity activity) {
			_activity = activity;
		}


		@Override
		public String getMessage() {
			return _activity.getString(R.string.main_offline);
		}

	}

	/**
	 * NTLM handshake. A bare "NTLM" challenge gets a Type 1 message. An "NTLM <data>" challenge
	 * gets a Type 3 message built from the server's Type 2. A bare challenge after a Type 3 means
	 * the credentials were rejected.
	 */
	public static class NTLMAuthenticator implements Authenticator {

		private static final String TAG = NTLMAuthenticator.class.getSimpleName();

		private static final String AUTHORIZATION = "Authorization";

		private static final String AUTHENTICATE = "WWW-Authenticate";

		private static final String AUTHENTICATE_TYPE = "NTLM";

		private static final int TYPE_1_FLAGS = -1610055676;

		private boolean _type3sent;

		private String _username;

		private String _password;

		private String _domain;

		private String _workstation;

		private Type1Message type1Msg;

		public NTLMAuthenticator(String username, String password, String domain, String workstation) {
			this._username = username;
			this._password = password;
			this._domain = domain;
			this._workstation = workstation;
			type1Msg = new Type1Message(TYPE_1_FLAGS, _domain, _workstation);
		}

		@Override
		public Request authenticate(Route route, Response response) throws IOException {

			List<String> authHeaders = response.headers().values(AUTHENTICATE);

			// This needs an exact "NTLM" value, with no challenge data after it.
			if (authHeaders.contains(AUTHENTICATE_TYPE)) {
				if (_type3sent) {
					_type3sent = false;
					Activity activity = Main.getActivity();
					throw new RapidAuthenticationException(activity, activity.getString(R.string.main_authfail));
				}
				Log.d(TAG, "Sending authentication message (1): " + type1Msg);
				Request request = response.request().newBuilder().header(AUTHORIZATION, buildAuthHttpHeader(Base64.encode(type1Msg.toByteArray()))).build();
				return request;
			}
			if (!authHeaders.isEmpty() && authHeaders.get(0).startsWith(AUTHENTICATE_TYPE)) {
				// Removes the 4-character "NTLM" scheme, leaving the Base64 Type 2 data.
				String authenticate = authHeaders.get(0).substring(4).trim();
				Type2Message type2Msg = new Type2Message(Base64.decode(authenticate));
				// clear the target type domain and server flags
				Type3Message type3Msg = new Type3Message(type2Msg, _password, _domain, _username, _workstation, type2Msg.getFlags() & ~0x30000);
				Log.d(TAG, "Sending authentication message (3)");
				Log.d(TAG, "Request method is " + response.request().method());
				Request request = response.request().newBuilder().header(AUTHORIZATION, buildAuthHttpHeader(Base64.encode(type3Msg.toByteArray()))).build();
				Log.d(TAG, "Intercepted Request for authentication " + request);
				_type3sent = true;
				return request;
			} else {
				// no challenge, or one that is not NTLM, can't be answered: the 401 goes back to the caller
				_type3sent = false;
				return null;
			}

		}

		private String buildAuthHttpHeader(String base64Header) {
			return String.format("%s %s", AUTHENTICATE_TYPE, base64Header);
		}

	}

	/**
	 * Sends an InputStream as the request body and reports progress after each chunk when a
	 * callback is set.
	 */
	public static class InputStreamRequestBody extends RequestBody {

		private MediaType _mediaType;
		private InputStream _inputStream;
		private ProgressCallback _progressCallback;

		public static RequestBody create(MediaType mediaType, InputStream inputStream, ProgressCallback progressCallback) {
			return new InputStreamRequestBody(mediaType, inputStream, progressCallback);
		}

		private InputStreamRequestBody(MediaType mediaType, InputStream inputStream, ProgressCallback callback) {
			this._mediaType = mediaType;
			this._inputStream = inputStream;
			this._progressCallback = callback;
		}

		@Override
		public MediaType contentType() {
			return _mediaType;
		}

		@Override
		public long contentLength() {
			try {
				return _inputStream.available();
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			Source source = null;
			try {
				source = Okio.source(_inputStream);
				if (_progressCallback == null) {
					sink.writeAll(source);
				} else {
					long bytes;
					// Reads up to 1024 bytes per chunk. The callback receives the number of bytes
					// actually read, so the total matches the bytes sent.
					long readCount = 1024L;
					Buffer buffer = new Buffer();
					bytes = source.read(buffer, readCount);
					while (bytes != -1) {
						sink.write(buffer, bytes);
						_progressCallback.onWrite(bytes);
						bytes = source.read(buffer, readCount);
					}
				}
			} finally {
				// Closing the source also closes the wrapped input stream. getResponse hands in a byte
				// stream, which a send after a sign-in resets and reads again.
				Util.closeQuietly(source);
			}
		}

	}

}
