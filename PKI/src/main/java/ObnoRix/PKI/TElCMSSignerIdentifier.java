package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElGeneralNames;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.TObject;

/**
 * An ESS certificate identifier (ESSCertID, RFC 2634; ESSCertIDv2, RFC 5035): the hash of a
 * certificate and, optionally, its issuer and serial number.
 */
public class TElCMSSignerIdentifier extends TObject
{
	protected TElCMSHash FHash = new TElCMSHash();
	protected TElGeneralNames FIssuer = new TElGeneralNames();
	protected byte[] FSerialNumber = SBUtils.emptyArray();

	public void Destroy()
	{
		FHash.Free();
		FIssuer.Free();
		super.Destroy();
	}

	/** Identifies Cert by its HashAlgorithm hash, its issuer name and its serial number. */
	final void setCertificate(TElX509Certificate Cert, int HashAlgorithm)
	{
		FHash.FHashAlgorithm = HashAlgorithm;
		FHash.FHashAlgorithmParams = SBUtils.emptyArray();
		FHash.FHashValue = TElHashFunction.hash(TElHashFunction.class, HashAlgorithm, Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
		FIssuer.clear();
		int i = FIssuer.add();
		FIssuer.getName(i).setNameType(TSBGeneralName.gnDirectoryName);
		FIssuer.getName(i).getDirectoryName().assign(Cert.getIssuerRDN());
		FSerialNumber = SBUtils.cloneArray(Cert.getSerialNumber());
	}

	/**
	 * The ESSCertIDv2 (V2) or ESSCertID encoding; the SHA-256 hash algorithm of a v2 identifier is
	 * left out, as it is the default.
	 */
	final byte[] encode(boolean V2)
	{
		byte[] hashAlg = V2 && FHash.FHashAlgorithm != 28932
			? SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(SBConstants.getOIDByHashAlgorithm(FHash.FHashAlgorithm)) })
			: null;
		byte[] issuerSerial = null;
		if (FIssuer.getCount() > 0)
		{
			TElASN1ConstrainedTag names = TElASN1ConstrainedTag.createInstance();
			try
			{
				FIssuer.saveToTag(names);
				issuerSerial = SBASN1.writeArraySequence(new byte[][] { names.encode(), SBASN1.writeInteger(FSerialNumber, (byte)2) });
			}
			finally
			{
				names.Free();
			}
		}
		return SBASN1.writeArraySequence(new byte[][] { hashAlg, SBASN1.writeOctetString(FHash.FHashValue), issuerSerial });
	}

	/** Reads an ESSCertIDv2 (V2) or ESSCertID SEQUENCE; false when Tag is not one. */
	final boolean loadFromTag(TElASN1CustomTag Tag, boolean V2)
	{
		if (!Tag.checkType((byte)0x30, true))
			return false;
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)Tag;
		int p = 0;
		FHash.FHashAlgorithm = V2 ? 28932 : 28929;
		FHash.FHashAlgorithmParams = SBUtils.emptyArray();
		if (V2 && p < seq.getCount() && seq.getField(p).checkType((byte)0x30, true))
		{
			byte[][] alg = new byte[1][];
			byte[][] params = new byte[1][];
			if (SBPKCS7Utils.processAlgorithmIdentifier(seq.getField(p++), alg, params, false) != 0)
				return false;
			FHash.FHashAlgorithm = SBConstants.getHashAlgorithmByOID(alg[0]);
			FHash.FHashAlgorithmParams = params[0];
		}
		if (p >= seq.getCount() || !seq.getField(p).checkType((byte)4, false))
			return false;
		FHash.FHashValue = ((TElASN1SimpleTag)seq.getField(p++)).getContent();
		FIssuer.clear();
		FSerialNumber = SBUtils.emptyArray();
		if (p < seq.getCount() && seq.getField(p).checkType((byte)0x30, true))
		{
			TElASN1ConstrainedTag issuerSerial = (TElASN1ConstrainedTag)seq.getField(p);
			if (issuerSerial.getCount() != 2 || !issuerSerial.getField(0).checkType((byte)0x30, true)
				|| !issuerSerial.getField(1).checkType((byte)2, false)
				|| !FIssuer.loadFromTag((TElASN1ConstrainedTag)issuerSerial.getField(0)))
				return false;
			FSerialNumber = ((TElASN1SimpleTag)issuerSerial.getField(1)).getContent();
		}
		return true;
	}

	public TElCMSHash getHash()
	{
		return FHash;
	}

	/** The issuer names; empty when the identifier names none. */
	public TElGeneralNames getIssuer()
	{
		return FIssuer;
	}

	public byte[] getSerialNumber()
	{
		return FSerialNumber;
	}
}
