/*
 * Holds the message that TElSFTPSSHSubsystemHandler.initialize raises as an EElSFTPError when no
 * server is present.
 */
package ObnoRix.SFTPServer;

public final class SBSftpHandler
{
	
	
	static final String sServerNotAssigned = "Server was not assigned";
	
}
