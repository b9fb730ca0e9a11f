/*
 * Public message strings for file-level failures: a missing file, denied permission, and failed
 * general, read and write operations.
 */
package ObnoRix.SFTPServer;

public final class SBSimpleSFTPServer
{
	
	
	public static final String SFileNotFound = "File not found";
	
	public static final String SPermissionDenied = "Permission denied";
	
	public static final String SOperationFailed = "Operation failed";
	
	public static final String SFileWriteOpFailed = "Write operation failed";
	
	public static final String SFileReadOpFailed = "Read operation failed";
	
	
}
