/*
 * Stand-in for the cloud task broker. It serves, on one port of this machine, the broker API that
 * the agent calls (app-key mode under /process-automation-broker/api/v2, client mode under
 * /process-automation-broker/api/v3) and a plain HTTP/JSON API for the person trying the agent
 * (/tasks, /agents). A request sent to it as to an HTTP proxy (absolute URI) is served the same way
 * and logged as proxied.
 */
package cloud.belvitro.stubs.broker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class BrokerStandIn {

    private static final String V2 = "/process-automation-broker/api/v2";
    private static final String V3 = "/process-automation-broker/api/v3";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final BrokerSettings settings;
    private final BrokerState state = new BrokerState();

    public BrokerStandIn(BrokerSettings settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws IOException {
        BrokerSettings settings = new BrokerSettings(args);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.getPort()), 0);
        server.createContext("/", new BrokerStandIn(settings)::handle);
        // Polls are held, so every request gets a thread of its own
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("Broker stand-in listening on 127.0.0.1:%d (app key %s, client id %s, token lifetime %d s, poll hold %d s)",
            settings.getPort(), settings.getAppKey() == null ? "unset" : "set", settings.getClientId(),
            settings.getTokenLifetimeSeconds(), settings.getPollHoldSeconds());
    }

    private record Reply(int status, String contentType, byte[] body) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Reply reply;
        try {
            reply = route(exchange.getRequestMethod(), uri.getPath(), exchange);
        } catch (JsonProcessingException e) {
            reply = text(400, "Body is not valid JSON: " + e.getOriginalMessage());
        } catch (IllegalArgumentException e) {
            reply = text(400, e.getMessage());
        } catch (Exception e) {
            reply = text(500, e.toString());
        }
        log("%s %s -> %d%s", exchange.getRequestMethod(), uri.getPath(), reply.status(),
            uri.isAbsolute() ? " (proxied, for " + uri.getHost() + ")" : "");
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String method, String path, HttpExchange exchange) throws IOException, InterruptedException {
        if (path.startsWith(V2 + "/")) {
            return appKeyMode(method, segments(path.substring(V2.length())), exchange);
        }
        if (path.startsWith(V3 + "/")) {
            return clientMode(method, segments(path.substring(V3.length())), exchange);
        }
        return person(method, segments(path), exchange);
    }

    /** POST /agents, /agents/{id}/keep-alive, /agents/{name}/tasks, /agents/{name}/tasks/{taskId}. */
    private Reply appKeyMode(String method, List<String> p, HttpExchange exchange) throws IOException, InterruptedException {
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        if (settings.getAppKey() == null || !("AppKey " + settings.getAppKey()).equals(key)) {
            return text(401, "Wrong or missing app key");
        }
        if (!"POST".equals(method) || p.isEmpty() || !"agents".equals(p.get(0))) {
            return text(404, "No such endpoint");
        }
        if (p.size() == 1) {
            ObjectNode agent = state.register(body(exchange));
            log("Registered agent id %s, name %s, version %s", agent.path("id").asText(), agent.path("name").asText(),
                agent.path("version").asText());
            return json(200, agent);
        }
        if (p.size() == 3 && "keep-alive".equals(p.get(2))) {
            return keepAlive(p.get(1), exchange);
        }
        if (p.size() >= 3 && "tasks".equals(p.get(2))) {
            ObjectNode agent = state.agentByName(p.get(1));
            if (agent == null) {
                return text(404, "Unknown agent " + p.get(1));
            }
            return p.size() == 3 ? poll(agent.path("id").asText(), exchange) : p.size() == 4 ? respond(p.get(3), exchange) : text(404, "No such endpoint");
        }
        return text(404, "No such endpoint");
    }

    /** POST /agents/me/connect, /agents/me/token, and with a token /keep-alive, /tasks, /tasks/{id}, /stop. */
    private Reply clientMode(String method, List<String> p, HttpExchange exchange) throws IOException, InterruptedException {
        if (!"POST".equals(method) || p.size() < 3 || !"agents".equals(p.get(0)) || !"me".equals(p.get(1))) {
            return text(404, "No such endpoint");
        }
        if (p.size() == 3 && ("connect".equals(p.get(2)) || "token".equals(p.get(2)))) {
            JsonNode body = body(exchange);
            boolean connect = "connect".equals(p.get(2));
            String clientId = body.path(connect ? "id" : "clientId").asText(null);
            if (settings.getClientId() == null || !settings.getClientId().equals(clientId)
                || !Objects.equals(settings.getClientSecret(), body.path("clientSecret").asText(null))) {
                return text(401, "Wrong client id or secret");
            }
            if (connect) {
                state.connect(clientId, body);
            }
            log("%s client %s (team %s): new token valid for %d s", connect ? "Connected" : "Token for", clientId,
                exchange.getRequestHeaders().getFirst("x-belvitro-team-id"), settings.getTokenLifetimeSeconds());
            return new Reply(200, "text/plain", state.issueToken(clientId, settings.getTokenLifetimeSeconds()).getBytes(StandardCharsets.UTF_8));
        }
        String auth = exchange.getRequestHeaders().getFirst("x-opa-auth");
        String clientId = auth != null && auth.startsWith("Bearer ") ? state.tokenOwner(auth.substring(7)) : null;
        if (clientId == null) {
            return text(401, "Missing, unknown or expired token");
        }
        if (p.size() == 3 && "keep-alive".equals(p.get(2))) {
            return keepAlive(clientId, exchange);
        }
        if (state.agent(clientId) == null) {
            return text(404, "Unknown agent " + clientId);
        }
        if (p.size() == 3 && "stop".equals(p.get(2))) {
            state.stopped(clientId);
            log("Agent %s stopped", clientId);
            return text(200, "");
        }
        if ("tasks".equals(p.get(2))) {
            return p.size() == 3 ? poll(clientId, exchange) : p.size() == 4 ? respond(p.get(3), exchange) : text(404, "No such endpoint");
        }
        return text(404, "No such endpoint");
    }

    /** POST /tasks (queue a task), GET /tasks/{id}, GET /agents, DELETE /agents/{id}. */
    private Reply person(String method, List<String> p, HttpExchange exchange) throws IOException {
        if ("POST".equals(method) && p.equals(List.of("tasks"))) {
            JsonNode request = body(exchange);
            if (request.path("expiresAfterInMillis").asLong() <= 0) {
                return text(400, "Send a JSON object with connectorType, body, expiresAfterInMillis (> 0) and requesterId");
            }
            String id = state.queueTask(request);
            log("Queued task %s for connector type %s", id, request.path("connectorType").asText(null));
            return json(201, MAPPER.createObjectNode().put("id", id));
        }
        if ("GET".equals(method) && p.size() == 2 && "tasks".equals(p.get(0))) {
            ObjectNode task = state.task(p.get(1));
            return task == null ? text(404, "Unknown task " + p.get(1)) : json(200, task);
        }
        if ("GET".equals(method) && p.equals(List.of("agents"))) {
            return json(200, state.agents());
        }
        if ("DELETE".equals(method) && p.size() == 2 && "agents".equals(p.get(0))) {
            if (!state.removeAgent(p.get(1))) {
                return text(404, "Unknown agent " + p.get(1));
            }
            log("Removed agent %s", p.get(1));
            return new Reply(204, "text/plain", new byte[0]);
        }
        return text(404, "No such endpoint");
    }

    private Reply keepAlive(String agentId, HttpExchange exchange) throws IOException {
        JsonNode status = body(exchange);
        if (!state.keepAlive(agentId, status)) {
            return text(404, "Unknown agent " + agentId);
        }
        log("Keep-alive from %s: running tasks %s, heap used %d of %d, %d log line(s)", agentId, status.path("runningTaskIds"),
            status.path("memoryHeapUsed").asLong(), status.path("memoryHeapTotal").asLong(), status.path("logs").size());
        return text(200, "");
    }

    private Reply poll(String agentId, HttpExchange exchange) throws IOException, InterruptedException {
        int limit = body(exchange).path("consumeLimit").asInt();
        List<ObjectNode> handed = state.poll(agentId, limit, settings.getPollHoldSeconds() * 1000);
        if (!handed.isEmpty()) {
            log("Handed %d task(s) to %s (consumeLimit %d): %s", handed.size(), agentId, limit,
                handed.stream().map(t -> t.path("id").asText()).collect(Collectors.joining(", ")));
        }
        return json(200, MAPPER.valueToTree(handed));
    }

    private Reply respond(String taskId, HttpExchange exchange) throws IOException {
        JsonNode response = body(exchange);
        if (!state.respond(taskId, response)) {
            return text(404, "Unknown task " + taskId);
        }
        log("Response for task %s from %s: %s", taskId, response.path("agentName").asText(), response.path("response").path("code").asText());
        return text(200, "");
    }

    private static JsonNode body(HttpExchange exchange) throws IOException {
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        if (body == null || !body.isObject()) {
            throw new IllegalArgumentException("Body must be a JSON object");
        }
        return body;
    }

    private static List<String> segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static Reply json(int status, JsonNode body) throws JsonProcessingException {
        return new Reply(status, "application/json", MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(body));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void log(String format, Object... args) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + String.format(format, args));
    }
}
