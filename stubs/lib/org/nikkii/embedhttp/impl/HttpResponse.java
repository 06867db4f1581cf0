// Stand-in for the embedded HTTP server library that RapidHttpServer extends (no registry serves it).
package org.nikkii.embedhttp.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpResponse {

	private final HttpStatus _status;
	private final Map<String, String> _headers = new LinkedHashMap<>();
	private InputStream _response;

	public HttpResponse(HttpStatus status) {
		_status = status;
	}

	public HttpResponse(HttpStatus status, InputStream response) {
		_status = status;
		_response = response;
	}

	public HttpResponse(HttpStatus status, byte[] response) {
		this(status, new ByteArrayInputStream(response));
	}

	public HttpResponse(HttpStatus status, String response) {
		this(status, response == null ? new byte[0] : response.getBytes(StandardCharsets.UTF_8));
	}

	public void addHeader(String name, String value) {
		_headers.put(name, value);
	}

	public void setResponse(InputStream response) {
		_response = response;
	}

	public HttpStatus getStatus() {
		return _status;
	}

	public Map<String, String> getHeaders() {
		return _headers;
	}

	public InputStream getResponse() {
		return _response;
	}

}
