// Stand-in for the embedded HTTP server library that RapidHttpServer extends (no registry serves it).
// It hands the work to the JDK's own HTTP server.
package org.nikkii.embedhttp;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.nikkii.embedhttp.handler.HttpRequestHandler;
import org.nikkii.embedhttp.impl.HttpMethod;
import org.nikkii.embedhttp.impl.HttpRequest;
import org.nikkii.embedhttp.impl.HttpResponse;

public class HttpServer {

	private final List<HttpRequestHandler> _handlers = new CopyOnWriteArrayList<>();
	private com.sun.net.httpserver.HttpServer _server;

	public void addRequestHandler(HttpRequestHandler handler) {
		_handlers.add(handler);
	}

	// binds to the port on the loopback address
	public void bind(int port) throws IOException {
		_server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.createContext("/", this::handle);
	}

	public void start() {
		_server.start();
	}

	public void stop() {
		if (_server != null) _server.stop(0);
		_server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			HttpMethod method = "POST".equals(exchange.getRequestMethod()) ? HttpMethod.POST : "GET".equals(exchange.getRequestMethod()) ? HttpMethod.GET : null;
			String data = method == HttpMethod.POST ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
			HttpRequest request = new HttpRequest(method, exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), data);
			HttpResponse response = null;
			for (HttpRequestHandler handler : _handlers) {
				response = handler.handleRequest(request);
				if (response != null) break;
			}
			if (response == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			for (Map.Entry<String, String> header : response.getHeaders().entrySet()) exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			exchange.sendResponseHeaders(response.getStatus().getCode(), 0);
			try (OutputStream output = exchange.getResponseBody(); InputStream input = response.getResponse()) {
				if (input != null) input.transferTo(output);
			}
		} finally {
			exchange.close();
		}
	}

}
