package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.TElCustomCertStorage;

import org.freepascal.rtl.TObject;

/**
 * A certificate storage on PKCS#11 tokens. Certificates it hands out name it in their storage
 * name by its unique ID, and name one of its session contexts (FCtxList) by its hash;
 * SBPKCS11CertStorage.getContextByCertificate finds the context from a certificate that way.
 */
public class TElPKCS11CertStorage extends TElCustomCertStorage
{
	protected ArrayList FCtxList = new ArrayList();
	protected TElPKCS11ConsumerCertStorage FConsumer = new TElPKCS11ConsumerCertStorage();
	protected byte[] FUniqueID = new byte[16];

	public TElPKCS11CertStorage(TObject Owner)
	{
		super(Owner);
		FConsumer.FOwner = this;
		// like a module, each storage gets 16 random bytes as its ID
		SBRandom.sbRndGenerate(FUniqueID, FUniqueID.length);
	}

	public TElPKCS11CertStorage()
	{
		this(null);
	}

	public byte[] getUniqueID()
	{
		return FUniqueID;
	}
}
