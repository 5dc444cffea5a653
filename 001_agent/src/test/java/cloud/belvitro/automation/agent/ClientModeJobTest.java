/*
 * Starts the real agent application in client mode against a FakeBroker, configured only through
 * command-line arguments, and then checks the requests the broker recorded. The broker's function
 * answers connect with token-1 and token renewal with token-2. It answers 401 to every other
 * request that carries token-1, and leaves all other requests to FakeBroker's default reply.
 * Closing the application context ends the agent, and the last request it sends must be stop,
 * carrying the renewed token.
 */
package cloud.belvitro.automation.agent;

import static org.assertj.core.api.Assertions.assertThat;

import cloud.belvitro.automation.agent.FakeBroker.Answer;
import cloud.belvitro.automation.agent.FakeBroker.Call;

import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The agent as it starts in client mode: it connects, gets 401 once its token has expired, fetches
 * a new one and goes on with it, and says stop when it ends.
 */
class ClientModeJobTest {

    @Test
    void connectsRenewsTheExpiredTokenAndSaysStopAtTheEnd() throws Exception {
        // Matches requests whose x-opa-auth header carries the renewed token. The same predicate
        // is reused for the wait and for the final stop request.
        Predicate<Call> withNewToken = call -> "Bearer token-2".equals(call.headers().getFirst("x-opa-auth"));
        // The path checks come before the token check, so connect and token requests succeed even
        // while they carry token-1. Returning null hands the request to FakeBroker's default
        // answer.
        try (FakeBroker broker = new FakeBroker(call -> call.path().endsWith("/agents/me/connect") ? new Answer(200, "token-1")
            : call.path().endsWith("/agents/me/token") ? new Answer(200, "token-2")
            : "Bearer token-1".equals(call.headers().getFirst("x-opa-auth")) ? new Answer(401, "expired") : null)) {
            // The optional: prefix lets startup go on although none.yml does not exist, so only
            // the arguments listed here configure the agent.
            try (ConfigurableApplicationContext agent = new SpringApplicationBuilder(AutomationAgentApplication.class).run(
                "--spring.config.location=optional:file:none.yml", "--agent.name=test-agent", "--agent.concurrent_executions=1",
                "--make.authentication.base-url=http://127.0.0.1:" + broker.port(), "--make.authentication.organization-id=team-1",
                "--make.authentication.client-id=client-1", "--make.authentication.client-secret=secret-1")) {
                // A tasks poll sent with token-2 can only come after the 401 and a renewal. Once
                // it is seen, the inner try closes the agent, which sends the final stop.
                broker.await(withNewToken.and(call -> call.path().endsWith("/api/v3/agents/me/tasks")), 1);
            }

            // The first recorded request is connect, and its JSON body carries the client id and
            // secret.
            assertThat(broker.calls.get(0).body()).contains("\"id\":\"client-1\"", "\"clientSecret\":\"secret-1\"");
            assertThat(broker.calls).filteredOn(call -> call.path().endsWith("/agents/me/token")).isNotEmpty()
                .allMatch(call -> call.body().contains("\"clientId\":\"client-1\",\"clientSecret\":\"secret-1\""));
            // Only requests sent with token-1 are checked for the team header; the test asserts
            // nothing about the header on later requests.
            assertThat(broker.calls).filteredOn(call -> "Bearer token-1".equals(call.headers().getFirst("x-opa-auth"))).isNotEmpty()
                .allMatch(call -> "team-1".equals(call.headers().getFirst("x-belvitro-team-id")));
            // Calls are appended in arrival order, so the last entry is the request the agent sent
            // while shutting down.
            Call last = broker.calls.get(broker.calls.size() - 1);
            assertThat(last.path()).isEqualTo("/process-automation-broker/api/v3/agents/me/stop");
            assertThat(withNewToken).accepts(last);
        }
    }
}
