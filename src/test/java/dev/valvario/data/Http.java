/*
 * Fakes an HttpClient for tests: on() stores a status, a body and at most one header for an exact
 * URL, and send() looks up the request's URL, records it in asked, and feeds the caller's own
 * BodySubscriber the whole body before returning a finished response. A URL with no answer gets
 * 404 with an empty body. Only the blocking send works, since both sendAsync overloads throw.
 * Calling on() again for the same URL replaces its answer, which lets a test change the reply
 * while code under test keeps running.
 */
package dev.valvario.data;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Flow;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

/** Test-side HttpClient: answers each GET by its URL (404 when unknown) through the caller's body handler. */
final class Http extends HttpClient {
    private record Answer(int status, byte[] body, Map<String, List<String>> headers) {}

    /**
     * Reports a single HTTP/1.1 exchange with no earlier response and no TLS session, and takes
     * its URI from the request.
     */
    private record Response<T>(int statusCode, HttpHeaders headers, T body, HttpRequest request) implements HttpResponse<T> {
        public Optional<HttpResponse<T>> previousResponse() { return Optional.empty(); }
        public Optional<SSLSession> sslSession() { return Optional.empty(); }
        public URI uri() { return request.uri(); }
        public Version version() { return Version.HTTP_1_1; }
    }

    /**
     * Concurrent, so a test can add or replace answers while other threads are calling send.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a test thread can read or count the URLs while other threads append to it
     * inside send.
     */
    final List<String> asked = new CopyOnWriteArrayList<>();

    /** JSON may use ' for ". */
    Http on(String url, int status, String body) {
        // Every single quote becomes a double quote, so "{'a':1}" is sent as {"a":1}, and a body
        // can never carry a literal apostrophe.
        return on(url, status, body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    Http on(String url, int status, byte[] body, String... header) {
        // Only header[0] and header[1] are used, as one name with one value. With no header
        // strings the answer has no headers.
        answers.put(url, new Answer(status, body, header.length == 0 ? Map.of() : Map.of(header[0], List.of(header[1]))));
        return this;
    }

    @Override
    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
        String url = request.uri().toString();
        asked.add(url);
        // Unknown URLs get a fresh 404 answer with an empty body, but they are still recorded in
        // asked above.
        Answer a = answers.getOrDefault(url, new Answer(404, new byte[0], Map.of()));
        HttpHeaders headers = HttpHeaders.of(a.headers, (k, v) -> true);
        // The handler sees the status and headers before any body bytes, just as it would from a
        // real response.
        HttpResponse.BodySubscriber<T> body = handler.apply(new HttpResponse.ResponseInfo() {
            public int statusCode() { return a.status; }
            public HttpHeaders headers() { return headers; }
            public Version version() { return Version.HTTP_1_1; }
        });
        // Demand is ignored: the body is pushed in full right away, whatever the subscriber asks
        // for.
        body.onSubscribe(new Flow.Subscription() {
            public void request(long n) {}
            public void cancel() {}
        });
        // The subscriber gets the whole body as one buffer, then completion, in the order
        // onSubscribe, onNext, onComplete.
        body.onNext(List.of(ByteBuffer.wrap(a.body)));
        body.onComplete();
        // join blocks until the subscriber's body future finishes; the body is already complete at
        // this point.
        return new Response<>(a.status, headers, body.getBody().toCompletableFuture().join(), request);
    }

    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest r, HttpResponse.BodyHandler<T> h) { throw new UnsupportedOperationException(); }
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest r, HttpResponse.BodyHandler<T> h, HttpResponse.PushPromiseHandler<T> p) { throw new UnsupportedOperationException(); }
    public Optional<CookieHandler> cookieHandler() { return Optional.empty(); }
    public Optional<Duration> connectTimeout() { return Optional.empty(); }
    public Redirect followRedirects() { return Redirect.NEVER; }
    public Optional<ProxySelector> proxy() { return Optional.empty(); }
    public SSLContext sslContext() { return null; }
    public SSLParameters sslParameters() { return null; }
    public Optional<Authenticator> authenticator() { return Optional.empty(); }
    public Version version() { return Version.HTTP_1_1; }
    public Optional<Executor> executor() { return Optional.empty(); }
}
