/*
 * Extends the SSH key with a PGP public key and a PGP secret key. import_ and import__2 copy a
 * given PGP key into the object's own instances through assignTo and set the inherited algorithm
 * (1 for PGP algorithm 17, else 0), the kfPGP key format and the private flag. copy deep-copies
 * both PGP parts into another TElSSHPGPKey, clear drops them, and the getters return the held
 * instances themselves.
 */
package ObnoRix.PGPSSH;

import ObnoRix.Base.TSBObject;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPCustomSecretKey;
import ObnoRix.PGP.TElPGPPublicKey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSBSSHKeyFormat;

public class TElSSHPGPKey extends TElSSHKey
{
	protected TElPGPPublicKey FPGPPublicKey;
	protected TElPGPSecretKey FPGPSecretKey;
	
	/**
	 * Dest wraps the target in its value field. An existing target instance is reused, and a PGP
	 * part that is null here leaves the target's part as it was.
	 */
	public void copy(TSBObject Dest)
	{
		super.copy(Dest);
		if (!(Dest.value instanceof TElSSHPGPKey))
			return;
		if (FPGPPublicKey != null)
		{
			if (((TElSSHPGPKey) Dest.value).FPGPPublicKey == null)
				((TElSSHPGPKey) Dest.value).FPGPPublicKey = new TElPGPPublicKey();
			FPGPPublicKey.assignTo(((TElSSHPGPKey) Dest.value).FPGPPublicKey);
		}
		if (FPGPSecretKey != null)
		{
			if (((TElSSHPGPKey) Dest.value).FPGPSecretKey == null)
				((TElSSHPGPKey) Dest.value).FPGPSecretKey = new TElPGPSecretKey();
			FPGPSecretKey.assignTo(((TElSSHPGPKey) Dest.value).FPGPSecretKey);
		}
	}
	
	public void clear()
	{
		super.clear();
		FPGPPublicKey = null;
		FPGPSecretKey = null;
	}
	
	public final void import_(TElPGPPublicKey PubKey)
	{
		if (FPGPPublicKey == null)
			FPGPPublicKey = new TElPGPPublicKey();
		PubKey.assignTo(FPGPPublicKey);
		// public key algorithm 17 maps to algorithm 1, anything else to algorithm 0
		if (((TElPGPCustomPublicKey) FPGPPublicKey).getPublicKeyAlgorithm() != 17)
			super.FAlgorithm = 0;
		else
			super.FAlgorithm = 1;
		super.FKeyFormat = TSBSSHKeyFormat.kfPGP;
		// FIsPrivate reflects whether a secret key was imported earlier, so importing the secret
		// key first and then the public key yields a private key.
		if (FPGPSecretKey == null)
			super.FIsPrivate = false;
		else
			super.FIsPrivate = true;
	}
	
	public final void import__2(TElPGPSecretKey SecKey)
	{
		if (FPGPSecretKey == null)
			FPGPSecretKey = new TElPGPSecretKey();
		SecKey.assignTo(FPGPSecretKey);
		if (((TElPGPCustomSecretKey) FPGPSecretKey).getPublicKeyAlgorithm() != 17)
			super.FAlgorithm = 0;
		else
			super.FAlgorithm = 1;
		super.FKeyFormat = TSBSSHKeyFormat.kfPGP;
		// FPGPSecretKey was just set, so FIsPrivate always ends true here; the public key is left
		// unchanged.
		if (FPGPSecretKey == null)
			super.FIsPrivate = false;
		else
			super.FIsPrivate = true;
	}
	
	public TElPGPPublicKey getPGPPublicKey()
	{
		TElPGPPublicKey result = null;
		result = FPGPPublicKey;
		return result;
	}
	
	public TElPGPSecretKey getPGPSecretKey()
	{
		TElPGPSecretKey result = null;
		result = FPGPSecretKey;
		return result;
	}
	
	
}
