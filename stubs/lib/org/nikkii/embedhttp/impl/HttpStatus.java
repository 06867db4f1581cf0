// Stand-in for the embedded HTTP server library that RapidHttpServer extends (no registry serves it).
package org.nikkii.embedhttp.impl;

public enum HttpStatus {

	OK(200), UNAUTHORIZED(401), INTERNAL_SERVER_ERROR(500), GATEWAY_TIMEOUT(504);

	private final int _code;

	HttpStatus(int code) {
		_code = code;
	}

	public int getCode() {
		return _code;
	}

}
