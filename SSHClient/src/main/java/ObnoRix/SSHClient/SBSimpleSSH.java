/*
 * Message texts for errors raised by the simple SSH client component, from connection and tunnel
 * failures to an unassigned key validation handler and an exceeded command timeout.
 */
package ObnoRix.SSHClient;

public final class SBSimpleSSH
{
	static final String SConnFailed = "SSH connection failed due to error";
	static final String SConnError = "SSH connection error";
	static final String SFailedToOpenTunnel = "Failed to open SSH tunnel";
	static final String SNotConnected = "SSH component not connected";
	static final String SOnKeyValidateNotAssigned = "OnKeyValidate event handler is not assigned to the event";
	static final String SUnassignedValidationHandler = "Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper key validation code there.";
	static final String SCommandExecutionTimeoutExceeded = "Command execution timeout exceeded";

}
