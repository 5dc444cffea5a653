package cloud.belvitro.remotescript.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.remotescript.config.RemoteScriptConfig;
import cloud.belvitro.remotescript.config.ScriptConfig;
import cloud.belvitro.remotescript.model.RemoteScriptRequest;
import cloud.belvitro.remotescript.model.ScriptResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Bean exists only when connectors.remote-script.enabled is "true".
 */
@Service("remote-script")
@ConditionalOnProperty(prefix = "connectors.remote-script", name="enabled", havingValue="true")
public class RemoteScriptConnector extends ConnectorBase<RemoteScriptRequest> {

    private static final Logger log = LoggerFactory.getLogger(RemoteScriptConnector.class);

    private final RemoteScriptConfig remoteScriptConfig;

    private final ExecutorService outputReader = Executors.newCachedThreadPool();

    public RemoteScriptConnector(RemoteScriptConfig remoteScriptConfig) {
        this.remoteScriptConfig = remoteScriptConfig;
    }

    @Override
    protected ScriptResponse execute(RemoteScriptRequest remoteScriptRequest) {
        Process process = null;
        try {
            // The first configured entry with an equal name wins; later entries with the same name
            // are never reached.
            Optional<ScriptConfig> optionalScriptConfig = remoteScriptConfig.getScriptConfigs().stream()
                    .filter(scriptElement -> remoteScriptRequest.getScriptName().equals(scriptElement.getName()))
                    .findFirst();
            if (!optionalScriptConfig.isPresent()) {
                // An unknown name returns -1 without starting any process.
                return handleResponse("The specified script does not exist", -1);
            }
            ScriptConfig scriptConfig = optionalScriptConfig.get();
            // each argument is passed to the process as a separate element
            String fileFormat = FilenameUtils.getExtension(scriptConfig.getPath());
            List<String> command = new ArrayList<>();
            // The order is interpreter (none on Windows), script path, then caller arguments, e.g.
            // ["sh", "/opt/run.sh", "a"]; trim() drops the trailing space from getScriptCommand.
            String scriptCommand = getScriptCommand(fileFormat).trim();
            if (!scriptCommand.isEmpty()) {
                command.add(scriptCommand);
            }
            command.add(scriptConfig.getPath());
            command.addAll(remoteScriptRequest.getArguments());
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Standard output is read while the process runs, so a full pipe can't block it;
            // standard error is discarded.
            InputStream output = process.getInputStream();
            Future<String> body = outputReader.submit(() -> IOUtils.toString(output, StandardCharsets.UTF_8));
            // Blocks until the process ends.
            process.waitFor();
            return handleResponse(body.get(), process.exitValue());
        } catch (Exception exception) {
            if (exception instanceof InterruptedException) {
                // Restores the interrupt flag, which is cleared when InterruptedException is
                // thrown.
                Thread.currentThread().interrupt();
            }
            return handleResponse(exception.getMessage(), -1);
        } finally {
            if (process != null) {
                // Ends a process still running (after an interrupt or a failure) and closes its pipes.
                process.destroy();
            }
        }
    }

    private ScriptResponse handleResponse(String body, Integer processCode) {
        ScriptResponse response = new ScriptResponse();
        response.setBody(body);
        response.setProcessCode(processCode);
        return response;
    }

    /**
     * Windows starts .exe and .bat files itself, so they get no interpreter; every other path gets
     * "sh ".
     */
    private String getScriptCommand(String fileFormat) {
        if (SystemUtils.IS_OS_WINDOWS && (fileFormat.equals("exe") || fileFormat.equals("bat"))) {
            return "";
        } else {
            return "sh ";
        }
    }
}
