/*
 * Pulls task requests from a cloud connection on one background thread and runs each on a bounded
 * worker pool, asking only for as many tasks as there are free worker slots. The polling loop
 * checks the pool's active count, calls getTasks, and hands each non-null request to the pool as a
 * TaskExecution; when the pool is full it sleeps a second before checking again. getTasks picks
 * the endpoint by connection type, backs off five seconds after a failure, and ends the process on
 * a Not Found answer. start begins polling; stop ends polling first, then waits for running tasks.
 */
package cloud.belvitro.automation.agent.task.service;

import cloud.belvitro.automation.agency.client.task.model.query.TaskQuery;
import cloud.belvitro.automation.agency.client.task.model.request.TaskRequestWrapper;
import cloud.belvitro.automation.agent.common.connector.service.ConnectorService;
import cloud.belvitro.automation.agent.common.service.CloudConnectionService;
import cloud.belvitro.automation.agent.common.service.belvitro.BelvitroCloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.automation.agent.task.domain.TaskExecution;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service
public class TaskDispatcher
{

    private static final Logger log = LoggerFactory.getLogger(TaskDispatcher.class);

    private final CloudConnectionService cloudConnectionService;

    private final ConnectorService connectorService;

    private final AgentConfiguration agentConfiguration;

    /**
     * Runs the polling loop; its shutdown state is the loop's only stop condition.
     */
    private final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();

    private final ThreadPoolExecutor taskExecutor;

    /**
     * Set by a failed poll and cleared by the next successful one, so recovery is logged once
     * rather than on every poll.
     */
    private boolean encounteredError = false;

    public TaskDispatcher( CloudConnectionService cloudConnectionService, ConnectorService connectorService,
        AgentConfiguration agentConfiguration )
    {
        this.cloudConnectionService = cloudConnectionService;
        this.connectorService = connectorService;
        this.agentConfiguration = agentConfiguration;
        // With a core size of zero and a SynchronousQueue nothing is queued: each execute hands
        // the task straight to a thread, creating one up to the configured maximum, and rejects it
        // once that many are busy; idle threads end after 60 seconds.
        this.taskExecutor =
            new ThreadPoolExecutor( 0, agentConfiguration.getConcurrentExecutions(), 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>() );
    }

    public void start()
    {
        pollExecutor.execute( this::pollAndExecuteTasks );
    }

    private void pollAndExecuteTasks()
    {
        log.info( "Started to poll for tasks." );
        // Checked once per pass, so a pass already inside getTasks finishes before the loop sees
        // stop's shutdown.
        while ( !pollExecutor.isShutdown() )
        {
            if ( taskExecutor.getActiveCount() < agentConfiguration.getConcurrentExecutions() )
            {
                log.debug( "Requesting new tasks..." );
                final List<TaskRequestWrapper> taskRequests = getTasks();

                log.debug( "Number of tasks received: {}" , taskRequests.size() );

                if ( taskRequests.isEmpty() )
                {
                    // No wait on an empty result; the only pause outside a full pool is the
                    // back-off after a failed request.
                    continue;
                }
                taskRequests.forEach( taskRequest ->
                {
                    if ( taskRequest == null )
                    {
                        log.error( "Task Request cannot be null" );
                    }
                    else
                    {
                        try
                        {
                            // If every pool thread is busy, execute throws
                            // RejectedExecutionException, which the catch below logs with the task
                            // id; that request is not retried here.
                            taskExecutor.execute( new TaskExecution(cloudConnectionService, connectorService, taskRequest ,agentConfiguration ) );
                        }
                        catch ( Exception e )
                        {
                            log.error( "Failed to start execution of task with id: {}" , taskRequest.getId( ) , e );
                        }
                    }
                } );
            }
            else
            {
                log.info("Concurrent executions limit: {} has been reached, number of current running tasks: {}" ,
                    agentConfiguration.getConcurrentExecutions(), taskExecutor.getActiveCount() );
                try {
                    // Waits a moment for a running task to end instead of checking again at once
                    Thread.sleep(1000L);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    protected List<TaskRequestWrapper> getTasks()
    {
        final TaskQuery taskQuery = new TaskQuery();
        taskQuery.setAgentName( agentConfiguration.getName() );
        taskQuery.setAgentVersion( agentConfiguration.getVersion() );
        // Requests only the free slots at this moment, e.g. a limit of 5 with 2 active tasks asks
        // for at most 3.
        taskQuery.setConsumeLimit( agentConfiguration.getConcurrentExecutions() - taskExecutor.getActiveCount() );

        List<TaskRequestWrapper> taskRequests = null;

        try
        {
            // Only the Belvitro connection puts the agent name in the path.
            if ( cloudConnectionService instanceof BelvitroCloudConnectionService )
            {
                taskRequests = cloudConnectionService.exchange( 
                    String.format( "/agents/%s/tasks", agentConfiguration.getName() ), HttpMethod.POST, taskQuery,
                    new ParameterizedTypeReference<List<TaskRequestWrapper>>()
                    {
                    } );
            }
            else
            {
                taskRequests = cloudConnectionService.exchange( "/agents/me/tasks", HttpMethod.POST, taskQuery,
                    new ParameterizedTypeReference<List<TaskRequestWrapper>>()
                    {
                    } );
            }

            if(encounteredError) {
                log.info("Successfully polled for new tasks.");
                encounteredError = false;
            }
        }
        catch ( HttpClientErrorException.NotFound nfe ) {
            log.error("The agent doesn't exist anymore. Shutting down the agent");
            // Ends the JVM with status 1 instead of returning.
            System.exit(1);
        }
        catch ( Exception e )
        {
            log.error( "Failed to get new tasks. {}", e.getMessage() );
            log.debug( "Details: ", e );
            encounteredError = true;
            try {
                // Five-second back-off before returning an empty list, so a failing server is not
                // polled in a tight loop; an interrupt ends the wait early and restores the flag.
                Thread.sleep(5000L);
            } catch (InterruptedException interruptedException) {
                log.debug("Stand-by interrupted.", interruptedException);
                Thread.currentThread().interrupt();
            }
        }

        // Null when the exchange threw or the response had no body; callers always receive a
        // non-null list.
        if ( taskRequests == null )
        {
            log.debug( "Request for getting tasks returned a null response." );
            return Collections.emptyList();
        }

        return taskRequests;
    }

    public void stop() throws InterruptedException {
        log.info("Gracefully shutting down the agent. Please wait...");

        pollExecutor.shutdown();
        // The current poll may itself be in a five-second back-off; if polling has not ended in
        // time, stop returns without shutting down the task pool.
        if (!pollExecutor.awaitTermination(5L, TimeUnit.SECONDS)) {
            log.info("Couldn't await termination of pollExecutor. {}", taskExecutor.getQueue());
            return;
        }

        taskExecutor.shutdown();
        log.info("Waiting for the service to terminate...");

        boolean tasksCompleted;

        try {
            // shutdown lets running tasks finish without interrupting them; this waits just over
            // five minutes for them.
            tasksCompleted = taskExecutor.awaitTermination(301000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            tasksCompleted = false;
            Thread.currentThread().interrupt();
        }

        if (!tasksCompleted) {
            log.info("Couldn't await termination of all queued tasks. {}", taskExecutor.getQueue());

            // Sets the calling thread's interrupt flag so its caller can tell that tasks were
            // still running.
            Thread.currentThread().interrupt();
        } else {
            log.info("Successfully waited for all tasks to be completed");
        }
    }
}
