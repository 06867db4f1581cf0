// Stand-in for the embedded HTTP server library that RapidHttpServer extends (no registry serves it).
package org.nikkii.embedhttp.impl;

public enum HttpMethod {
	GET, POST
}
