/*
 * Holds the PGP/MIME settings that TElSimplePGPMIMEMessage copies onto its part handler. These are
 * sign, encrypt and compress flags, integer algorithm selectors, protection and encryption types,
 * and two string lists for passphrases and armor headers. The constructor sets the defaults,
 * assign copies every field from another instance, and Destroy frees the two owned lists. The
 * lists are created once and never replaced: their setters and assign copy contents into them, so
 * the getters always hand out the live lists.
 */
package ObnoRix.PGPMIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.PGP.TSBPGPEncryptionType;
import ObnoRix.PGP.TSBPGPProtectionType;

public class TElSimplePGPMIMEOptions extends TSBBaseObject 
{
	protected boolean FCompressMessage;
	protected boolean FEncryptMessage;
	protected boolean FIgnoreHeaderRecipients;
	protected boolean FIgnoreHeaderSigners;
	protected boolean FSignMessage;
	protected int FHashAlgorithm;
	protected int FCompressionAlgorithm;
	protected int FCompressionLevel;
	protected int FSymmetricKeyAlgorithm;
	protected boolean FUseOldPackets;
	protected boolean FUseNewFeatures;
	
	protected TSBPGPProtectionType FProtection;
	protected TSBPGPEncryptionType FEncryptionType;
	
	/**
	 * Owned by this object: created in the constructor and freed in Destroy. Callers that fetch
	 * them can edit them in place.
	 */
	protected TElStringList FPassphrases;
	protected TElStringList FArmorHeaders;

	public final void setPassphrases(TElStringList Value)
	{
		FPassphrases.assign(Value);
	}

	public final void setArmorHeaders(TElStringList Value)
	{
		FArmorHeaders.assign(Value);
	}

	/**
	 * Defaults are public-key encryption, normal protection, symmetric algorithm 3, one armor
	 * header line and an empty passphrase list. The boolean flags and the other integer settings
	 * keep Java's defaults of false and 0.
	 */
	public TElSimplePGPMIMEOptions()
	{
		super();
		FPassphrases = new TElStringList();
		FArmorHeaders = new TElStringList();
		FArmorHeaders.add("Version: ObnoRix 15.1.301.0");
		FEncryptionType = TSBPGPEncryptionType.etPublicKey;
		FProtection = TSBPGPProtectionType.ptNormal;
		FSymmetricKeyAlgorithm = 3;
	}

	/**
	 * Both lists go through the same one-element array, with each field set from the slot after
	 * freeAndNil. This happens before the base class is destroyed.
	 */
	public void Destroy()
	{
		Object[] TempObject = new Object[1];
		TempObject[0] = FPassphrases;
		SBUtils.freeAndNil(TempObject);
		FPassphrases = (TElStringList)TempObject[0];
		
		TempObject[0] = FArmorHeaders;
		SBUtils.freeAndNil(TempObject);
		FArmorHeaders = (TElStringList)TempObject[0];
		super.Destroy();
	}

	/**
	 * Scalar fields are copied directly and the two lists by content through their own assign, so
	 * this object never shares Source's lists. A null Source throws NullPointerException on the
	 * first line, before any field changes. Protection is the one scalar that goes through its
	 * setter, so an override of setProtection would see the copied value.
	 */
	public final void assign(TElSimplePGPMIMEOptions Source)
	{
		FSignMessage = Source.FSignMessage;
		FEncryptMessage = Source.FEncryptMessage;
		FCompressMessage = Source.FCompressMessage;
		FHashAlgorithm = Source.FHashAlgorithm;
		FCompressionAlgorithm = Source.FCompressionAlgorithm;
		FCompressionLevel = Source.FCompressionLevel;
		FIgnoreHeaderRecipients = Source.FIgnoreHeaderRecipients;
		FIgnoreHeaderSigners = Source.FIgnoreHeaderSigners;
		FSymmetricKeyAlgorithm = Source.FSymmetricKeyAlgorithm;
		FUseOldPackets = Source.FUseOldPackets;
		FUseNewFeatures = Source.FUseNewFeatures;
		
		FEncryptionType = Source.getEncryptionType();
		setProtection(Source.getProtection());
		
		getPassphrases().assign(Source.getPassphrases());
		getArmorHeaders().assign(Source.getArmorHeaders());
	}

	public TSBPGPEncryptionType getEncryptionType()
	{
		// The starting value is overwritten at once, so the result is always the field.
		TSBPGPEncryptionType result = TSBPGPEncryptionType.etPublicKey;
		result = FEncryptionType;
		return result;
	}

	public void setEncryptionType(TSBPGPEncryptionType value)
	{
		FEncryptionType = value;
	}

	/**
	 * Returns the owned list itself, not a copy; setPassphrases and assign fill this same object.
	 */
	public TElStringList getPassphrases()
	{
		TElStringList result = null;
		result = FPassphrases;
		return result;
	}
	
	public TSBPGPProtectionType getProtection()
	{
		TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;
		result = FProtection;
		return result;
	}

	public void setProtection(TSBPGPProtectionType value)
	{
		FProtection = value;
	}

	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int value)
	{
		FHashAlgorithm = value;
	}

	public int getCompressionAlgorithm()
	{
		int result = 0;
		result = FCompressionAlgorithm;
		return result;
	}

	public void setCompressionAlgorithm(int value)
	{
		FCompressionAlgorithm = value;
	}

	/**
	 * The level is stored and copied by assign, but it is not among the values doAssemble passes
	 * to the handler.
	 */
	public int getCompressionLevel()
	{
		int result = 0;
		result = FCompressionLevel;
		return result;
	}

	public void setCompressionLevel(int value)
	{
		FCompressionLevel = value;
	}

	public int getSymmetricKeyAlgorithm()
	{
		int result = 0;
		result = FSymmetricKeyAlgorithm;
		return result;
	}

	public void setSymmetricKeyAlgorithm(int value)
	{
		FSymmetricKeyAlgorithm = value;
	}

	public boolean getUseOldPackets()
	{
		boolean result = false;
		result = FUseOldPackets;
		return result;
	}

	public void setUseOldPackets(boolean value)
	{
		FUseOldPackets = value;
	}

	public boolean getUseNewFeatures()
	{
		boolean result = false;
		result = FUseNewFeatures;
		return result;
	}

	public void setUseNewFeatures(boolean value)
	{
		FUseNewFeatures = value;
	}

	public boolean getCompressMessage()
	{
		boolean result = false;
		result = FCompressMessage;
		return result;
	}

	public void setCompressMessage(boolean value)
	{
		FCompressMessage = value;
	}

	public boolean getEncryptMessage()
	{
		boolean result = false;
		result = FEncryptMessage;
		return result;
	}

	public void setEncryptMessage(boolean value)
	{
		FEncryptMessage = value;
	}

	public boolean getIgnoreHeaderRecipients()
	{
		boolean result = false;
		result = FIgnoreHeaderRecipients;
		return result;
	}

	public void setIgnoreHeaderRecipients(boolean value)
	{
		FIgnoreHeaderRecipients = value;
	}

	public boolean getIgnoreHeaderSigners()
	{
		boolean result = false;
		result = FIgnoreHeaderSigners;
		return result;
	}

	public void setIgnoreHeaderSigners(boolean value)
	{
		FIgnoreHeaderSigners = value;
	}

	public boolean getSignMessage()
	{
		boolean result = false;
		result = FSignMessage;
		return result;
	}

	public void setSignMessage(boolean value)
	{
		FSignMessage = value;
	}

	/**
	 * Returns the owned list itself, so edits by a caller change the headers used on the next
	 * assembly.
	 */
	public TElStringList getArmorHeaders()
	{
		TElStringList result = null;
		result = FArmorHeaders;
		return result;
	}

}
