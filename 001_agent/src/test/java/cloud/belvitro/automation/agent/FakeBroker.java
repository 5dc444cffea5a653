/*
 * Runs a JDK HttpServer on the loopback address at a port the OS picks, records each request in
 * arrival order and replies with whatever the test's function returns. When the function returns
 * null, it waits 100 ms and replies 200, with "[]" for paths ending in /tasks and an empty body
 * otherwise, so a polling client does not spin. Tests read calls directly or wait on it through
 * await, and close stops the server without delay.
 */
package cloud.belvitro.automation.agent;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A broker for the job tests on a free port of this machine: answers each request as the test's
 * function says and keeps every request. Polls answered with [] are held briefly, as a broker does.
 */
class FakeBroker implements AutoCloseable {

    record Call(String method, URI uri, Headers headers, String body) {
        String path() {
            return uri.getPath();
        }
    }

    record Answer(int status, String body) {
    }

    /**
     * Handler threads append to this list while the test thread streams over it.
     * CopyOnWriteArrayList gives each stream a snapshot instead of a
     * ConcurrentModificationException.
     */
    final List<Call> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    FakeBroker(Function<Call, Answer> answers) throws IOException {
        // Port 0 asks the OS for a free port, which port() reads back. A backlog of 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before the function runs, so answers and later assertions
            // can match on its text.
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(),
                new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            calls.add(call);
            Answer answer = answers.apply(call);
            if (answer == null) {
                answer = new Answer(200, call.path().endsWith("/tasks") ? "[]" : "");
                sleep(100);
            }
            byte[] body = answer.body().getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // For HttpServer, -1 means no body follows; a length of 0 would instead mean chunked
            // encoding.
            exchange.sendResponseHeaders(answer.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets several held replies run at once instead of queuing on the server's
        // single dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    /** Waits up to 20 s for count requests that match and answers them. */
    List<Call> await(Predicate<Call> match, int count) {
        // 200 rounds of 100 ms make the 20 s limit. Each round filters the whole list again, so
        // calls that arrived before await was called also count.
        for (int i = 0; i < 200; i++) {
            List<Call> matching = calls.stream().filter(match).collect(Collectors.toList());
            if (matching.size() >= count) {
                return matching;
            }
            sleep(100);
        }
        // The failure message lists every URI received, to show what the agent did send.
        throw new AssertionError("The agent sent no such request; it sent " + calls.stream().map(Call::uri).collect(Collectors.toList()));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see it; the pause simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
