/*
 * Spring Boot startup runner that brings the agent online once the application context is ready
 * and takes it down at shutdown. On run it picks a setup step by the concrete type of the injected
 * CloudConnectionService: the Belvitro variant looks up and calls the register bean, and any other
 * variant looks up the connection bean and connects. It then starts the task dispatcher and the
 * ping service, in that order. On shutdown it stops both and disconnects only for the Make
 * variant.
 */
package cloud.belvitro.automation.agent;

import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.common.service.belvitro.BelvitroCloudConnectionService;
import cloud.belvitro.automation.agent.common.service.make.MakeCloudConnectionService;
import cloud.belvitro.automation.agent.connect.service.AgentConnectionService;
import cloud.belvitro.automation.agent.ping.service.PingService;
import cloud.belvitro.automation.agent.register.service.AgentRegisterService;
import cloud.belvitro.automation.agent.task.service.TaskDispatcher;

import javax.annotation.PreDestroy;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class AgentEngine implements ApplicationRunner {

    private final CloudConnectionService cloudConnectionService;

    private final ApplicationContext applicationContext;

    private final TaskDispatcher taskDispatcher;

    private final PingService pingService;

    public AgentEngine(ApplicationContext applicationContext, TaskDispatcher taskDispatcher, PingService pingService, CloudConnectionService cloudConnectionService) {
        this.applicationContext = applicationContext;
        this.taskDispatcher = taskDispatcher;
        this.pingService = pingService;
        this.cloudConnectionService = cloudConnectionService;
    }

    @Override
    public void run(ApplicationArguments args) {
        if (cloudConnectionService instanceof BelvitroCloudConnectionService) {
            // Beans are fetched by name from the context at call time rather than injected, so
            // each one has to exist only for the branch that is taken; getBean throws if it is
            // absent.
            AgentRegisterService agentRegisterService = applicationContext.getBean("agentRegisterService", AgentRegisterService.class);
            agentRegisterService.register();
        } else {
            AgentConnectionService agentConnectionService = applicationContext.getBean("agentConnectionService", AgentConnectionService.class);
            agentConnectionService.connect();
        }
        // Dispatcher and ping service start only after register or connect has returned, so an
        // exception there leaves both unstarted.
        taskDispatcher.start();
        pingService.start();
    }

    @PreDestroy
    public void stop() throws InterruptedException {
        taskDispatcher.stop();
        pingService.stop();
        // Only the Make connection type is disconnected; any other type, the Belvitro one
        // included, gets no teardown call here.
        if (cloudConnectionService instanceof MakeCloudConnectionService) {
            AgentConnectionService agentConnectionService = applicationContext.getBean("agentConnectionService", AgentConnectionService.class);
            agentConnectionService.disconnect();
        }
    }
}
