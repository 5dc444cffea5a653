/*
 * Stand-in for the cloud task broker: the agents, tasks and tokens it knows, all from the requests
 * it got since it started (nothing is stored on disk).
 */
package cloud.belvitro.stubs.broker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BrokerState {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String NO_ID = "NONE";

    private final Map<String, ObjectNode> agents = new LinkedHashMap<>();
    private final Map<String, ObjectNode> tasks = new LinkedHashMap<>();
    private final Deque<String> queue = new ArrayDeque<>();
    private final Map<String, Token> tokens = new HashMap<>();

    private record Token(String clientId, Instant expiry) {
    }

    /**
     * App-key registration: keeps the id the agent sends when it is known, else gives a new one.
     * A new registration replaces an older agent of the same name, since polls address agents by
     * name. Answers the agent as stored.
     */
    public synchronized ObjectNode register(JsonNode agent) {
        String id = agent.path("id").asText(NO_ID);
        if (NO_ID.equals(id) || !agents.containsKey(id)) {
            id = UUID.randomUUID().toString();
            String name = agent.path("name").asText(null);
            agents.values().removeIf(known -> isAppKeyAgentNamed(known, name));
        }
        return store(id, agent, "app-key");
    }

    /** Client-mode connection: the agent is known by its client id. */
    public synchronized ObjectNode connect(String clientId, JsonNode agent) {
        return store(clientId, agent, "client");
    }

    private ObjectNode store(String id, JsonNode agent, String mode) {
        ObjectNode stored = agent.deepCopy();
        stored.remove("clientSecret");
        stored.put("id", id);
        stored.put("mode", mode);
        stored.put("registeredAt", Instant.now().toString());
        ObjectNode known = agents.get(id);
        if (known != null && known.has("lastKeepAlive")) {
            stored.set("lastKeepAlive", known.get("lastKeepAlive"));
        }
        agents.put(id, stored);
        ObjectNode answer = stored.deepCopy();
        answer.remove(List.of("mode", "registeredAt", "lastKeepAlive"));
        return answer;
    }

    public synchronized ObjectNode agent(String id) {
        return agents.get(id);
    }

    /** The app-key agent of that name: app-key polls and responses name the agent, not its id. */
    public synchronized ObjectNode agentByName(String name) {
        return agents.values().stream().filter(a -> isAppKeyAgentNamed(a, name)).findFirst().orElse(null);
    }

    private static boolean isAppKeyAgentNamed(JsonNode agent, String name) {
        return agent.path("name").asText("").equals(name) && "app-key".equals(agent.path("mode").asText());
    }

    /** Keeps the status with the time it came; false for an agent it does not know. */
    public synchronized boolean keepAlive(String id, JsonNode status) {
        ObjectNode agent = agents.get(id);
        if (agent == null) {
            return false;
        }
        ObjectNode keepAlive = status.deepCopy();
        keepAlive.put("receivedAt", Instant.now().toString());
        agent.set("lastKeepAlive", keepAlive);
        return true;
    }

    public synchronized void stopped(String id) {
        ObjectNode agent = agents.get(id);
        if (agent != null) {
            agent.put("stoppedAt", Instant.now().toString());
        }
    }

    public synchronized ArrayNode agents() {
        ArrayNode list = MAPPER.createArrayNode();
        agents.values().forEach(list::add);
        return list;
    }

    public synchronized boolean removeAgent(String id) {
        return agents.remove(id) != null;
    }

    /** Queues a task as a person sent it and answers its new id. */
    public synchronized String queueTask(JsonNode request) {
        String id = UUID.randomUUID().toString();
        ObjectNode task = MAPPER.createObjectNode();
        task.put("id", id);
        task.put("state", "QUEUED");
        task.put("createdDate", System.currentTimeMillis());
        task.set("request", request.deepCopy());
        tasks.put(id, task);
        queue.add(id);
        notifyAll();
        return id;
    }

    public synchronized ObjectNode task(String id) {
        return tasks.get(id);
    }

    /**
     * Hands at most limit queued tasks to the agent, waiting up to holdMillis while none is queued;
     * the answer is empty when none came in time.
     */
    public synchronized List<ObjectNode> poll(String agentId, int limit, long holdMillis) throws InterruptedException {
        long until = System.currentTimeMillis() + holdMillis;
        while (queue.isEmpty() && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        List<ObjectNode> handed = new ArrayList<>();
        while (!queue.isEmpty() && handed.size() < limit) {
            ObjectNode task = tasks.get(queue.poll());
            task.put("state", "PULLED");
            task.put("agentId", agentId);
            ObjectNode wrapper = MAPPER.createObjectNode();
            wrapper.put("id", task.get("id").asText());
            wrapper.put("replyTo", agentId);
            wrapper.put("correlationId", UUID.randomUUID().toString());
            wrapper.set("createdDate", task.get("createdDate"));
            wrapper.set("request", task.get("request"));
            handed.add(wrapper);
        }
        return handed;
    }

    /** Keeps the response the agent posted for a task; false for a task it does not know. */
    public synchronized boolean respond(String taskId, JsonNode response) {
        ObjectNode task = tasks.get(taskId);
        if (task == null) {
            return false;
        }
        task.put("state", "ANSWERED");
        task.set("response", response.deepCopy());
        return true;
    }

    public synchronized String issueToken(String clientId, long lifetimeSeconds) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(clientId, Instant.now().plusSeconds(lifetimeSeconds)));
        return token;
    }

    /** The client id of a valid token; null for a token that is unknown or has expired. */
    public synchronized String tokenOwner(String token) {
        Token known = tokens.get(token);
        if (known != null && known.expiry().isBefore(Instant.now())) {
            tokens.remove(token);
            return null;
        }
        return known == null ? null : known.clientId();
    }
}
