package ObnoRix.SSHCommon;

import org.freepascal.rtl.TObject;

/**
 * One attribute of TElSSHPublicKeyAttributes: its name, value and mandatory flag.
 */
class TPubKeyAttr extends TObject
{
	String FName;
	String FValue;
	boolean FMandatory;
}
