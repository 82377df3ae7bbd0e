package com.bralevo.installer.app;

import org.junit.rules.ExternalResource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A web server on this machine that the JVM's proxy setting routes every http:// URL to, whatever
 * its host, so that a test's config can name the update server and its fallback domains. It answers
 * each full URL with the response given for it, and any other with 404.
 */
final class UrlServer extends ExternalResource {

    final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws Throwable {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // a proxied request line names the full URL: "GET http://host/path HTTP/1.1"
                String url = request.getRequestLine().split(" ")[1];
                requests.add(request.getMethod() + " " + url);
                MockResponse response = responses.get(url);
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A failed shutdown is ignored so it cannot replace the test's own outcome.
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }
}
