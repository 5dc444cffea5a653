/*
 * Integration test that runs the whole agent against a FakeBroker. The proxy file points at that
 * broker, so every HTTP call the agent makes lands there whatever its target host. The @BeforeAll
 * method sets up the broker, the id file, the proxy file and a script, then boots the agent once;
 * the tests inspect the recorded calls and wait for the ones that arrive later. The PER_CLASS
 * lifecycle lets the non-static @BeforeAll and @AfterAll share one broker and one agent across all
 * four tests.
 */
package cloud.belvitro.automation.agent;

import static org.assertj.core.api.Assertions.assertThat;

import cloud.belvitro.automation.agent.FakeBroker.Answer;
import cloud.belvitro.automation.agent.FakeBroker.Call;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The agent as it starts in app-key mode, reaching the broker through the proxy of its proxy
 * settings file. The id it gets is written into application-local.yml, which ConfigurationUpdater
 * prefers to application.yml, so the shipped file stays as it is.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppKeyModeJobsTest {

    private static final Path ID_FILE = Path.of("application-local.yml");
    /**
     * Four tasks, one per outcome. t1 names a connector type that isn't enabled, and t2 has none.
     * t3 sleeps 0 s within a 9000 ms limit, and t4 sleeps 2 s against a 200 ms limit.
     */
    private static final String TASKS = "[{\"id\":\"t1\",\"request\":{\"connectorType\":\"off\",\"body\":{},\"expiresAfterInMillis\":1000}},"
        + "{\"id\":\"t2\",\"request\":{\"body\":{},\"expiresAfterInMillis\":1000}},"
        + "{\"id\":\"t3\",\"request\":{\"connectorType\":\"remote-script\",\"body\":{\"scriptName\":\"nap\",\"arguments\":[\"0\"]},\"expiresAfterInMillis\":9000}},"
        + "{\"id\":\"t4\",\"request\":{\"connectorType\":\"remote-script\",\"body\":{\"scriptName\":\"nap\",\"arguments\":[\"2\"]},\"expiresAfterInMillis\":200}}]";

    /**
     * Lets the task list be handed out on the first poll only.
     */
    private final AtomicBoolean tasksHanded = new AtomicBoolean();
    private FakeBroker broker;
    private ConfigurableApplicationContext agent;

    @BeforeAll
    void start() throws Exception {
        // Answers the register call with id agent-42 and the first task poll with TASKS; every
        // other call gets null.
        broker = new FakeBroker(call -> {
            if (call.path().endsWith("/api/v2/agents")) {
                return new Answer(200, "{\"id\":\"agent-42\",\"name\":\"test-agent\",\"version\":\"1\"}");
            }
            // compareAndSet flips the flag only once, so neither concurrent nor later polls
            // receive the tasks a second time.
            return call.path().endsWith("/agents/test-agent/tasks") && tasksHanded.compareAndSet(false, true) ? new Answer(200, TASKS) : null;
        });
        // The id file starts with the name only; after registering, the agent writes id agent-42
        // into it.
        Files.writeString(ID_FILE, "agent:\n  name: test-agent\n");
        Path proxy = Files.createTempFile("proxy", ".yml");
        Files.writeString(proxy, "host: 127.0.0.1\nport: " + broker.port() + "\n");
        Path script = Files.createTempFile("nap", ".sh");
        // The script sleeps for its first argument in seconds, then prints "slept <n> s", the text
        // the SUCCESSFUL check looks for.
        Files.writeString(script, "sleep \"$1\"\necho \"slept $1 s\"\n");
        // The config location points at an optional file that doesn't exist, so the default
        // application.yml locations are not read and only these arguments configure the agent;
        // concurrent_executions=4 gives the consumeLimit checked later.
        agent = new SpringApplicationBuilder(AutomationAgentApplication.class).run("--spring.config.location=optional:file:none.yml",
            "--agent.name=test-agent", "--agent.concurrent_executions=4", "--belvitro.authentication.app-key=key-1",
            "--belvitro.authentication.team-domain=team", "--belvitro.authentication.env=test",
            "--belvitro.authentication.protocol=http", "--belvitro.internal-proxy-config-path=" + proxy,
            "--connectors.remote-script.enabled=true", "--connectors.remote-script.config.script-configs[0].name=nap",
            "--connectors.remote-script.config.script-configs[0].path=" + script);
    }

    @AfterAll
    void stop() throws Exception {
        Files.deleteIfExists(ID_FILE);
        // agent is null when the run in start threw, so only a started context is closed.
        if (agent != null) {
            agent.close();
        }
        broker.close();
    }

    @Test
    void registersWithTheAppKeyAndWritesTheNewIdBack() throws Exception {
        // get(0) assumes registration is the first call the agent makes.
        Call register = broker.calls.get(0);
        assertThat(register.path()).isEqualTo("/process-automation-broker/api/v2/agents");
        assertThat(register.headers().getFirst("Authorization")).isEqualTo("AppKey key-1");
        // Before it has an id, the agent registers with NONE.
        assertThat(register.body()).contains("\"id\":\"NONE\"", "\"name\":\"test-agent\"");
        assertThat(Files.readString(ID_FILE)).contains("id: agent-42");
    }

    @Test
    void keepsAliveUnderTheNewIdWithTheBufferedLogLines() {
        // The keep-alive path must carry agent-42, the id from the register answer, which shows
        // the agent adopted it.
        Call keepAlive = broker.await(call -> call.path().endsWith("/api/v2/agents/agent-42/keep-alive"), 1).get(0);
        // The registration log line must appear in the body, so lines logged before the keep-alive
        // are buffered and sent with it.
        assertThat(keepAlive.body()).contains("\"runningTaskIds\":[", "\"memoryHeapUsed\":", "Successfully registered agent with id: agent-42");
    }

    @Test
    void pollsWithinTheLimitAndAnswersEachTaskWithItsCode() {
        // The first poll must offer consumeLimit 4, matching concurrent_executions.
        assertThat(broker.await(call -> call.path().endsWith("/agents/test-agent/tasks"), 1).get(0).body()).contains("\"consumeLimit\":4");
        // Answers are posted to .../tasks/<id>, and four such calls are expected; anyMatch is used
        // because their order isn't fixed.
        assertThat(broker.await(call -> call.path().matches(".*/api/v2/agents/test-agent/tasks/t\\d"), 4)).extracting(Call::body)
            .anyMatch(body -> body.contains("\"code\":\"CLIENT_ERROR\"") && body.contains("Connector of type off is not enabled"))
            .anyMatch(body -> body.contains("\"code\":\"CLIENT_ERROR\"") && body.contains("Task connectorType is missing"))
            .anyMatch(body -> body.contains("\"code\":\"SUCCESSFUL\"") && body.contains("slept 0 s"))
            .anyMatch(body -> body.contains("\"requestId\":\"t4\"") && body.contains("\"code\":\"MESSAGE_EXPIRED\""));
    }

    @Test
    void sendsEveryRequestThroughTheConfiguredProxy() {
        assertThat(broker.calls).extracting(call -> call.uri().toString())
            .allMatch(uri -> uri.startsWith("http://team.test.belvitro.cloud/process-automation-broker/api/v2/"));
    }
}
