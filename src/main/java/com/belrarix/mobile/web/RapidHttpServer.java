/*
 * Runs an embedded HTTP server on the internal port that answers the local web app's requests. The
 * favicon comes from the assets. A GET for a file in the app's folder under the file root is
 * served from disk, and paths starting with "images" are served from the file root. Every other
 * request is forwarded to the remote server while a waiting indicator is shown. If the request is
 * a page request and the device is offline, it asks main to save the page and returns the saved
 * HTML. The constructor registers the handler, binds the port and starts the server, in that
 * order.
 */
package com.belrarix.mobile.web;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.RapidSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nikkii.embedhttp.HttpServer;
import org.nikkii.embedhttp.handler.HttpRequestHandler;
import org.nikkii.embedhttp.impl.HttpMethod;
import org.nikkii.embedhttp.impl.HttpRequest;
import org.nikkii.embedhttp.impl.HttpResponse;
import org.nikkii.embedhttp.impl.HttpStatus;

public class RapidHttpServer extends HttpServer {

	/**
	 * Static, so every instance shares it, and each new instance replaces the activity and cache
	 * used by all handlers.
	 */
	private static Main _main;
	private static ConcurrentHashMap<String, InputStream> _cache;

	public RapidHttpServer(Main main) throws IOException {	    	
		Log.d("RapidMobile", "Starting local server...");
		_main = main;		
		_cache = new ConcurrentHashMap<>();
        // add request handler
        super.addRequestHandler(new HttpRequestHandler() {

            @Override
            public HttpResponse handleRequest(HttpRequest request) {
            	
            	HttpResponse response = null;
            	
            	// The leading slash and query string are normalised before any lookup, so the file
            	// paths and the forwarded server URL are built from the same string.
            	String uri = request.getUri();
            	
            	// we need to trim the forward slash
            	if (uri.startsWith("/")) uri = uri.substring(1);
            	if (request.getQueryString() != null) uri += "?" + request.getQueryString();
            	// strip query string from javascript and font uris
            	if (uri.contains(".js?")) uri = uri.substring(0, uri.indexOf(".js?") + 3);
            	if (uri.contains(".ttf?")) uri = uri.substring(0, uri.indexOf(".ttf?") + 4);
            	if (uri.contains(".woff?")) uri = uri.substring(0, uri.indexOf(".woff?") + 5);

            	Log.d("RapidMobile", "Checking offline for " + uri + " - Thread is " + Thread.currentThread().getId());
            	
            	// attempt to get the parameters
            	Map<String, String> parameters = RapidConnection.getParameters(uri);

            	InputStream input;
            	boolean found;
                        
                try {
                
                	// try to load the icon (it's a root file, not controlled by action or version)
                	if (uri.endsWith("favicon.ico")) {
                		
                		Log.d("RapidMobile", "RapidHttpServer.handleRequest() - retrieving favicon.ico from assets");
                    	
                    	response = new HttpResponse(HttpStatus.OK);
						
                		response.addHeader("Content-Type", "image/x-icon");
                	
                		input = RapidSettings.getAssetManager().open("favicon.ico");

						response.setResponse(input);

                    } else {
                    	
                    	HttpMethod method = request.getMethod();

						String appId = RapidSettings.getAppId();

                        // the page file, if a page was requested
						File requestedFile = null;
                        
                        if (parameters != null) {

							String page = parameters.get("p");

							String version = parameters.get("v");

							String action = parameters.get("action");
                        	
                        	if (page != null) {
								// A "p" parameter names a page, which resolves to
								// <fileRoot><appId>/<page>.htm instead of the raw URI.
								requestedFile = new File(Main.getFileRoot() + appId + "/" + page + ".htm");
							}

                        	if (version == null) {

								RapidSettings.getVersion();

                        	}
                        	
                        }
                                                
                    	// attempt to get the resource from file
						if (method == HttpMethod.GET) {

							if (requestedFile == null){
								// The whole decoded URI becomes the file name, including any query
								// string that was not stripped above.
								requestedFile = new File(Main.getFileRoot() + appId + "/" + URLDecoder.decode(uri, "UTF-8"));
							}
							// Canonical containment is checked even for the page file, so "../" in
							// the URI or in the page name cannot reach files outside the app
							// folder.
							found = requestedFile.exists() && isWithin(new File(Main.getFileRoot() + appId), requestedFile);
						} else {
							// Non-GET requests are never served from disk, so they fall through to
							// the image branch or to the remote server.
							found = false;
						}

						
                        // retrieve the appropriate mime type for the file
						String mimeType = RapidConnection.getMimeType(uri);
						            	
		            	if (found) {

							Log.d("RapidMobile", "Found " + uri);

							input = new FileInputStream(requestedFile);
							response = new HttpResponse(HttpStatus.OK);
							response.addHeader("Content-Type", mimeType);
		            		response.setResponse(input);
		            						            		
		            	} else {
                        		
                    		// if we are retrieving an image and it doesn't exist then don't go and reach out for it
                    		if (uri.startsWith("images")) {                      				
                        		
								// Images resolve against the file root itself, not the app folder.
								// The content type is always image/jpeg, whatever the extension.
								File imageFile = new File(Main.getFileRoot() + uri);
    							
    							if (imageFile.exists() && isWithin(new File(Main.getFileRoot()), imageFile)) {
    								
    								Log.d("RapidMobile", "Returning image " + uri);
    								
    								input = new FileInputStream(imageFile);
									response = new HttpResponse(HttpStatus.OK);

									response.addHeader("Content-Type", "image/jpeg");
									response.setResponse(input);

								}
                    		
                    		} else { // go online for it
                    			
								String serverUrl = RapidSettings.getServerUrl(true);
                    			
                    			String json = null;
                    			
	                    			serverUrl += uri;
	                    			
	        						Log.d("RapidMobile", "--> Going online for " + serverUrl);
	                        		
			                      	// showWaiting is paired with hideWaiting after the upstream
			                      	// response is copied. hideWaiting is also called in the
			                      	// authentication and general exception handlers.
			                      	_main.showWaiting();

			                      	String data = request.getData();
	                    			
	                    			// add any posted json to the url
	                    			if (data != null) {
	                    				// A POST with a body forwards that body as JSON. An empty
	                    				// body instead looks for "act" and "data" query
	                    				// parameters. For example, "save?act=x&data=%7B%7D" sends
	                    				// "{}" and forwards "save?act=x".
	                    				if (data.length() > 0) { // handle empty post data
	                    					json = data;
	                    				} else if (parameters != null) { // check for the presence of json parameters
	                    					String act = parameters.get("act");
	                    					String encodedData = parameters.get("data");
	                    					if (act != null && encodedData != null) {
	                    						json = URLDecoder.decode(encodedData, "UTF-8");
	                    						serverUrl = serverUrl.replace("&data=" + encodedData, "");
	                    						method = HttpMethod.POST;
	                    					}
	                    				}
	                    			}
				
		                    		RapidConnection.HttpResponse httpResponse = RapidConnection.getResponse(_main, false, serverUrl, json, mimeType);

		                    		InputStream content = httpResponse.getContent();

		                    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		                    		// The upstream body is copied into memory in 1024-byte chunks,
		                    		// so the remote connection can be closed at the end of this
		                    		// branch before the local response is written.
		                    		byte[] b = new byte[1024];

			    					int i = 0;

			    					while ((i = content.read(b, 0, 1024)) != -1)
			    			            buffer.write(b, 0, i);

			    					buffer.flush();

			    					HttpStatus status = HttpStatus.OK;
			    					
			    					// Only an upstream 500 maps to an error status. Any other
			    					// upstream code, such as 404, is returned to the page as 200
			    					// OK with the upstream body.
			    					if (httpResponse.getStatusCode() == 500) status = HttpStatus.INTERNAL_SERVER_ERROR;
			    					
			    					response = new HttpResponse(status, buffer.toByteArray());

		                    		// The upstream content type, when present, is used. The
		                    		// URI-based mimeType is only passed to getResponse.
		                    		String contentType = httpResponse.getFirstHeader("content-type");

		                    		if (contentType != null && contentType.length() > 0) {
										response.addHeader("content-type", contentType);
		                    		}

		                    		httpResponse.close();

									_main.hideWaiting();
		                        
                    		}
		                        
		                } // end if found
		                            	
                    } // end if not favicon.ico
                        
				} catch (RapidConnection.RapidAuthenticationException e) {
					
					Log.e("RapidMobile", "RapidHttpServer.handleRequest() - RapidAuthenticationException : " + e.getMessage());
					// An authentication failure reaches the page as 401 with the exception message
					// as the body.
					response = new HttpResponse(HttpStatus.UNAUTHORIZED, e.getMessage());
					_main.hideWaiting();
													
				} catch (RapidConnection.RapidOfflineException e) {
					
					Log.e("RapidMobile", "RapidHttpServer.handleRequest() -RapidOfflineException : " + e.getMessage());
	
					// start service to check for connection
					_main.startCheckingConnection();
					
					// test if there is a page to return
		            // using a routine to save page for offline use, check if we are responding to a GET
		            if ((request.getMethod() == HttpMethod.GET) && (parameters != null) && (parameters.get("p") != null)) {
		            	
		            	// The page is saved, then the thread waits one second. The saved HTML read
		            	// next is what the JavaScript bridge's savePage stores through
		            	// RapidSettings, so a save that takes longer than the wait is missed.
		            	_main.savePage();
				        
				          try { 
				            // sleep for a second while page is picked up
				            Thread.sleep(1000);
				          } catch (InterruptedException e2) {}
		            	
		            	String html = RapidSettings.getSavedHtml();

		            	if (html != null) {
									try {
										byte[] content = html.getBytes("UTF-8");
										response = new HttpResponse(HttpStatus.OK, new ByteArrayInputStream(content));
									} catch (UnsupportedEncodingException e1) {
										response = new HttpResponse(HttpStatus.GATEWAY_TIMEOUT, e.getMessage());
									}
								} else {
									// If no HTML was saved, a GET page request ends with 504 like
									// every other offline failure.
									response = new HttpResponse(HttpStatus.GATEWAY_TIMEOUT, e.getMessage());
								}
							} else {
								response = new HttpResponse(HttpStatus.GATEWAY_TIMEOUT, e.getMessage());
							}

				} 
				catch (Exception e) {

					Log.e("RapidMobile", "RapidHttpServer.handleRequest() - Exception : " + e.getMessage());
				
					// Any other failure, including a file stream that cannot be opened, becomes
					// 500 with the exception message.
					response = new HttpResponse(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
				    
					_main.hideWaiting();
				
				} 
                
                // Null when the URI starts with "images" and the file is missing or outside the
                // file root, because that branch creates no response.
                return response;
            }

        });
		
		// bind to the internal server port
		super.bind(RapidSettings.INTERNAL_SERVER_PORT);
		
		// start server
		super.start();
		
		Log.d("RapidMobile", "Started local server.");
		
	}

	/**
	 * Canonical paths resolve "." and ".." segments before comparison. The separator is appended
	 * to the base, so base "/data/app1" accepts "/data/app1/x" but rejects "/data/app10/x". Any
	 * IOException counts as outside.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void stop() {
		
		Log.d("RapidMobile", "Stopping local server...");
		
		super.stop();
		// The shared cache is cleared only after the server has stopped.
		_cache.clear();
		
		Log.d("RapidMobile", "Stopped local server.");
		
	}

}
