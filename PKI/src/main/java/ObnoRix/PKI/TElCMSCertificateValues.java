/*
 * Keeps a signature's chain certificates in a memory storage and converts them to and from one
 * attribute value. getValue writes the stored certificates' binaries as a SEQUENCE; setValue
 * parses such a SEQUENCE back into certificates, replacing what was stored.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;

/**
 * The certificate values of a signature (ETSI TS 101 733, 6.3.3): the certificates of its chain,
 * written, when included, as the unsigned certificate-values attribute (SEQUENCE OF Certificate).
 */
public class TElCMSCertificateValues extends TElCMSProperty
{
	static final TByteArrayConst SB_OID_CERTIFICATE_VALUES = TByteArrayConst.assign(ObnoRix.Base.SBStrUtils.strToOID("1.2.840.113549.1.9.16.2.23"));

	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();

	public TElCMSCertificateValues()
	{
		super();
		// The base class defaults to signed, so this property is written as an unsigned attribute
		// unless changed.
		FSigned = false;
	}

	public void Destroy()
	{
		FCertificates.Free();
		super.Destroy();
	}

	protected byte[] getObjectID()
	{
		return TByteArrayConst.assign(SB_OID_CERTIFICATE_VALUES);
	}

	protected byte[] getValue()
	{
		// Elements follow storage index order; an empty storage yields an empty SEQUENCE.
		byte[][] Certs = new byte[FCertificates.getCount()][];
		for (int i = 0; i < Certs.length; i++)
			Certs[i] = FCertificates.getCertificate(i).getCertificateBinary();
		return SBASN1.writeArraySequence(Certs);
	}

	protected void setValue(byte[] Value)
	{
		// The raw value is kept by the base before parsing, so it stays stored even if parsing
		// below throws.
		super.setValue(Value);
		FCertificates.clear();
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			// Exactly one top-level element is required, and it must be a constructed SEQUENCE
			// (0x30); anything else throws error 9258.
			if (!Tag.loadFromBuffer(Value) || Tag.getCount() != 1 || !Tag.getField(0).checkType((byte)0x30, true))
				throw new EElCMSError(9258, "Invalid certificate values");
			TElASN1ConstrainedTag Seq = (TElASN1ConstrainedTag)Tag.getField(0);
			for (int i = 0; i < Seq.getCount(); i++)
			{
				TElX509Certificate Cert = new TElX509Certificate();
				Cert.loadFromBuffer(Seq.getField(i).encode());
				FCertificates.add(Cert, false);
			}
		}
		finally
		{
			// Freed on both the success and exception paths.
			Tag.Free();
		}
	}

	public TElMemoryCertStorage getCertificates()
	{
		// Returns the live storage, so changes to it show up in the next getValue.
		return FCertificates;
	}

	/** Adds the certificates to Storage. */
	public final void exportTo(TElCustomCertStorage Storage)
	{
		FCertificates.exportTo(Storage);
	}
}
