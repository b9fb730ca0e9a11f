package ObnoRix.SSHCommon;

import ObnoRix.Base.EObnoRixError;

/**
 * Raised by TElTerminalInfo (an opcode index out of range).
 */
public class EElTerminalException extends EObnoRixError
{
	public EElTerminalException(String AMessage)
	{
		super(AMessage);
	}
}
