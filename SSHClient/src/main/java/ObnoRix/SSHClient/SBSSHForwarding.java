/*
 * Constants for the SSH forwarding code: two public error codes, message texts for errors, the
 * default socket and cache sizes that TElSSHForwardingTunnel copies into each new tunnel, and a
 * global tick counter.
 */
package ObnoRix.SSHClient;

public final class SBSSHForwarding
{
	/**
	 * Indicates that an SSH connection error has occurred.
	 *
	 */
	public static final int ERROR_SSH_TCP_CONNECTION_FAILED = 24577;
	
	/**
	 * Indicates an error binding the server socket to the port number specified.
	 *
	 */
	public static final int ERROR_SSH_TCP_BIND_FAILED = 24578;
	  
	/**
	 * Texts containing %d take one integer argument when formatted.
	 */
	static final String SConnError = "SSH connection error (%d)";
	static final String SIndexOutOfBounds = "Index out of bounds (%d)";
	static final String SFailedToBindServerSocket = "Failed to bind server socket";
	static final String SAlreadyOpened = "Component is already connected";
	static final String SConnFailed2 = "SSH connection failed";
	static final String SOnKeyValidateNotAssigned = "OnKeyValidate event handler is not assigned to the event";
	static final String SAbstractError = "Abstract error";
	static final String SListenError = "Listen error";
	static final String SSSHConnectionNotFound = "SSH connection not found";
	static final String SUnassignedValidationHandler = "Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper certificate key code there.";

	/**
	 * 524288 bytes is 512 KiB for each socket buffer, and the cache default of 1048576 bytes is 1
	 * MiB.
	 */
	static int SB_DEF_SOCKET_READ_BUFFER_SIZE = 524288;
	static int SB_DEF_SOCKET_WRITE_BUFFER_SIZE = 524288;
	static int SB_DEF_MAX_CACHE_SIZE = 1048576;

	static long G_TickCounter = 0;
	static int tickCounterMax = 128;
  
	/**
	 * Increments G_TickCounter and always returns true.
	 */
	static final boolean tickCounter()
	{
		boolean result = false;
		G_TickCounter++;
		result = true;
		return result;
  
	}

}
