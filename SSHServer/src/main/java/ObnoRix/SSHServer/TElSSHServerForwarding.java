/*
 * Pairs a host string with a port number.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.TObject;

class TElSSHServerForwarding extends TObject 
{

	String Host;
	int Port;

	public TElSSHServerForwarding() 
	{
		super();
	}


}
