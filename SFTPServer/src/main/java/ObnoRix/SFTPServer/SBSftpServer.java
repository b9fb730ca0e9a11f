/*
 * Package-level constants for the SFTP server: the protocol version bounds, buffer and
 * handle-count sizes, and status and disconnect message strings. It also keeps a shared static
 * tick counter.
 */
package ObnoRix.SFTPServer;

public final class SBSftpServer
{
	
	
	static final byte SFTP_MIN_VERSION = 2;
	
	static final byte SFTP_MAX_VERSION = 6;
	
	static final int BUFFER_SIZE = 132072;
	
	static final byte DEFAULT_HANDLE_COUNT = 16;
	
	static final byte MAX_HANDLE_COUNT = -128;
	
	static final byte DEFAULT_FILELIST_COUNT = 64;
	
	static final String SDisconnectInvalidPacketSize = "Invalid packet size";
	
	static final String SNoMoreHandlesAvailable = "No more file handles available";
	
	static final String SInvalidHandle = "Invalid handle";
	
	static final String SInvalidPacket = "Invalid packet";
	
	static final String SUnsupportedPacketType = "Unsupported packet type";
	
	static final String SNoFiles = "No files";
	
	static final String SSuccess = "Success";
	
	static final String SUnsupportedExtension = "Unsupported extension";
	
	static final String SUnsupportedValue = "Unsupported value";
	
	static final String SUnsupportedVersion = "Unsupported version";
	
	
	static long G_TickCounter = 0;
	
	static int tickCounterMaxCount = 64;
	
	/**
	 * Adds one to the shared G_TickCounter on each call and always returns true;
	 * tickCounterMaxCount is not read here.
	 */
	static final boolean tickCounter()
	{
		boolean result = false;
		SBSftpServer.G_TickCounter++;
		result = true;
		return result;
	}
	
	
}
