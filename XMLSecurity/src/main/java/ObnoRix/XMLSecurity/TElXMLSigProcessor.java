package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRemoteSigningParams;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

/**
 * Base of the XML signer and verifier: the signature they work on, the key data, the
 * canonicalization, signature and MAC methods and the references.
 */
public class TElXMLSigProcessor extends TElXMLProcessor
{
	/** HMAC algorithms of the MAC methods (HMAC-MD5, -SHA1, -SHA224, -SHA256, -SHA384, -SHA512, -RIPEMD160). */
	static final int[] MACMethodAlgorithms = { 29446, 29441, 29442, 29443, 29444, 29445, 29447 };

	protected TElXMLSignature FSignature;
	protected TElXMLKeyInfoData FKeyData;
	/** The key that signs (or checks) the signature, taken from the key data by updateKeyMaterial. */
	protected TElPublicKeyMaterial FKeyMaterial;
	protected TElX509Certificate FSignerCertificate;
	protected String FKeyName = SBXMLDefs.EmptyXMLString;
	protected short FCanonicalizationMethod = 1;
	protected String FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
	/** 0: asymmetric signature (FSignatureMethod), 1: MAC (FMACMethod). */
	protected short FSignatureMethodType = 0;
	protected short FSignatureMethod = 2;
	protected short FMACMethod = 1;
	protected TElXMLAlgorithmParameters FSignatureMethodParameters;
	protected short FSignatureCompliance = 0;
	protected TElXMLReferenceList FReferences;
	protected boolean FOwnReferences;
	/** The canonical SignedInfo last signed or checked. */
	protected byte[] FSignedInfo = new byte[0];

	public TElXMLSigProcessor()
	{
		this(null);
	}

	public TElXMLSigProcessor(TObject AOwner)
	{
		super(AOwner);
	}

	@Override
	public void Destroy()
	{
		Object[] os = new Object[] { FSignature };
		SBUtils.freeAndNil(os);
		FSignature = null;
		os[0] = FSignatureMethodParameters;
		SBUtils.freeAndNil(os);
		FSignatureMethodParameters = null;
		if (FOwnReferences && FReferences != null)
			FReferences.Free();
		FReferences = null;
		FKeyData = null;
		super.Destroy();
	}

	/**
	 * The signature, created empty on first use.
	 */
	public TElXMLSignature getSignature()
	{
		if (FSignature == null)
		{
			FSignature = new TElXMLSignature();
			FSignature.setCryptoProviderManager(FCryptoProviderManager);
		}
		return FSignature;
	}

	public TElXMLKeyInfoData getKeyData()
	{
		return FKeyData;
	}

	/**
	 * The key data stays the caller's.
	 */
	public void setKeyData(TElXMLKeyInfoData Value)
	{
		FKeyData = Value;
	}

	@Override
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		super.setCryptoProviderManager(Value);
		if (FSignature != null)
			FSignature.setCryptoProviderManager(Value);
	}

	/**
	 * Takes the key of the key data into FKeyMaterial (and the certificate of X.509 data into
	 * FSignerCertificate). With NeedSecretKey the key must hold its private part; RemoteParams
	 * are those of a signer whose key signs elsewhere, which needs no private key here.
	 */
	protected void updateKeyMaterial(boolean NeedSecretKey, TElRemoteSigningParams RemoteParams)
	{
		FKeyMaterial = keyMaterialOf(FKeyData, NeedSecretKey);
		FSignerCertificate = null;
		if (FKeyData instanceof TElXMLKeyInfoX509Data)
			FSignerCertificate = certificateOf((TElXMLKeyInfoX509Data) FKeyData, NeedSecretKey);
		if (NeedSecretKey && FKeyMaterial != null && !FKeyMaterial.getSecretKey())
			throw new EElXMLSecurityError(725777, "Private key not found.");
	}

	/**
	 * The certificate of X.509 data: the one set, or else the first one of the storage (with its
	 * private key when NeedSecretKey).
	 */
	static TElX509Certificate certificateOf(TElXMLKeyInfoX509Data X509Data, boolean NeedSecretKey)
	{
		if (X509Data.getCertificate() != null)
			return X509Data.getCertificate();
		TElCustomCertStorage Storage = X509Data.getCertStorage();
		if (Storage == null || Storage.getCount() == 0)
			return null;
		if (NeedSecretKey)
			for (int i = 0; i < Storage.getCount(); i++)
				if (Storage.getCertificate(i).getPrivateKeyExists())
					return Storage.getCertificate(i);
		return Storage.getCertificate(0);
	}

	/**
	 * The public key material of key data (RSA and GOST key values, X.509 data); null for other
	 * key data.
	 */
	static TElPublicKeyMaterial keyMaterialOf(TElXMLKeyInfoData KeyData, boolean NeedSecretKey)
	{
		if (KeyData instanceof TElXMLKeyInfoX509Data)
		{
			TElX509Certificate Cert = certificateOf((TElXMLKeyInfoX509Data) KeyData, NeedSecretKey);
			return Cert == null ? null : Cert.getKeyMaterial();
		}
		if (KeyData instanceof TElXMLKeyInfoRSAData)
			return ((TElXMLKeyInfoRSAData) KeyData).getRSAKeyMaterial();
		if (KeyData instanceof TElXMLKeyInfoGOST2001Data)
			return ((TElXMLKeyInfoGOST2001Data) KeyData).getGOST2001KeyMaterial();
		return null;
	}

	/**
	 * The HMAC of Buffer under Key with MAC method MACMethod.
	 */
	protected final byte[] calculateHMAC(byte[] Buffer, TElHMACKeyMaterial Key, short MACMethod)
	{
		if (MACMethod < 0 || MACMethod >= MACMethodAlgorithms.length)
			throw new EElXMLSecurityError(725778, "HMAC method not supported.");
		TElHashFunction HashFunc = new TElHashFunction(MACMethodAlgorithms[MACMethod], Key, FCryptoProviderManager, null);
		try
		{
			HashFunc.update(Buffer, 0, Buffer == null ? 0 : Buffer.length);
			return HashFunc.finish();
		}
		finally
		{
			HashFunc.Free();
		}
	}
}
