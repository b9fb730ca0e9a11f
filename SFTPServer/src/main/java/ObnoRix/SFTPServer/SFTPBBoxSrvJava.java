/*
 * Declares an empty final class with no members.
 */
package ObnoRix.SFTPServer;

public final class SFTPBBoxSrvJava
{
	
	
	
}
