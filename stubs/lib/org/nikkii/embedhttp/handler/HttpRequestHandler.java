// Stand-in for the embedded HTTP server library that RapidHttpServer extends (no registry serves it).
package org.nikkii.embedhttp.handler;

import org.nikkii.embedhttp.impl.HttpRequest;
import org.nikkii.embedhttp.impl.HttpResponse;

public interface HttpRequestHandler {

	// the response to send, or null when this handler has none
	HttpResponse handleRequest(HttpRequest request);

}
