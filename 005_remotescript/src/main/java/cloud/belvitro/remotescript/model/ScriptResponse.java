/*
 * Holds a script run's result: its output text and its exit code, where the connector uses -1 for
 * failures.
 */
package cloud.belvitro.remotescript.model;

public class ScriptResponse {

	private String body;
	private Integer processCode;

	public String getBody() {
		return body;
	}

	public Integer getProcessCode() {
		return processCode;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setProcessCode(Integer processCode) {
		this.processCode = processCode;
	}
}
