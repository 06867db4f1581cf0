// Stand-in for the embedded HTTP server library that RapidHttpServer extends (no registry serves it).
package org.nikkii.embedhttp.impl;

public class HttpRequest {

	private final HttpMethod _method;
	private final String _uri;
	private final String _queryString;
	private final String _data;

	public HttpRequest(HttpMethod method, String uri, String queryString, String data) {
		_method = method;
		_uri = uri;
		_queryString = queryString;
		_data = data;
	}

	public HttpMethod getMethod() {
		return _method;
	}

	// the path, without the query string
	public String getUri() {
		return _uri;
	}

	public String getQueryString() {
		return _queryString;
	}

	// the posted body, or null for a request that posts nothing
	public String getData() {
		return _data;
	}

}
