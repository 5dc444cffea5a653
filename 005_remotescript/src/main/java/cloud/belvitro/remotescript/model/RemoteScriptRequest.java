/*
 * Carries the name of a configured script to run, plus the arguments to pass to it.
 */
package cloud.belvitro.remotescript.model;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotEmpty;

@SuppressWarnings("WeakerAccess")
public class RemoteScriptRequest {

	@NotEmpty
	private String scriptName;

	private List<String> arguments;

	public List<String> getArguments() {
		// Unset arguments become an unmodifiable empty list, so a caller can append them to a
		// command without a null check.
		if (arguments == null) {
			arguments = Collections.emptyList();
		}
		return arguments;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}

}
