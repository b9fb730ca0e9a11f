/*
 * Holds six byte arrays as a group of pending key values.
 */
package ObnoRix.SSHServer;

import org.freepascal.rtl.TObject;

class TElSSHPendingKeys extends TObject 
{

	byte [] IVCS;
	byte [] IVSC;
	byte [] EKCS;
	byte [] EKSC;
	byte [] IKCS;
	byte [] IKSC;	


	public TElSSHPendingKeys() 
	{
		super();
	}


}
