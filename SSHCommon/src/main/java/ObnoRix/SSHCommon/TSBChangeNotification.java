/*
 * Wraps one terminal change event so TElTerminalInfo can keep it in, and free it from, its
 * notification list.
 */
package ObnoRix.SSHCommon;

import org.freepascal.rtl.TObject;

public class TSBChangeNotification extends TObject 
{

	public TSBTerminalChangeNotificationEvent E = new TSBTerminalChangeNotificationEvent();

	public TSBChangeNotification()
	{
		super();
	}

}
