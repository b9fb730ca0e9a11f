/*
 * Holds the settings of a tunnel that asks for a named subsystem. The name is kept as bytes and
 * converted to and from a string through SBUtils. An environment string list is created with the
 * object and freed in Destroy before the inherited cleanup.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

public class TElSubsystemSSHTunnel extends TElCustomSSHTunnel 
{

	byte[] FSubsystem;

	TElStringList FEnvironment;

	final public String getSubsystem()
	{
		String result = "";
		result = SBUtils.stringOfBytes(this.FSubsystem);
		return result;
	}

	final public void setSubsystem(String AValue)
	{
		this.FSubsystem = SBUtils.bytesOfString(AValue);
	}

	public TElSubsystemSSHTunnel()
	{
		super();
		this.FEnvironment = new TElStringList();
		this.FSubsystem = new byte[0];
	}

	@Override
	public void Destroy() 
	{
		// The field is passed in an array so freeAndNil can overwrite the slot, and that slot is
		// copied back into the field.
		Object[] os = new Object[] { this.FEnvironment };
		SBUtils.freeAndNil(os);
		this.FEnvironment = (TElStringList) os[0];
		super.Destroy();
	}

	public byte[] getSubsystemB() { return FSubsystem; }

	public void setSubsystemB(byte[] value) {  FSubsystem = value; }

	public TElStringList getEnvironment() { return FEnvironment; }


}
