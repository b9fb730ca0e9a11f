package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElX509Certificate;

/**
 * The signing certificate attribute of a signature: ESS signingCertificate (RFC 2634) or, with
 * hashes other than SHA-1, signingCertificateV2 (RFC 5035). Its value is SEQUENCE { certs
 * SEQUENCE OF ESSCertID(v2) }, the first identifier naming the signer's certificate.
 */
public class TElCMSSigningCertificate extends TElCMSProperty
{
	protected ArrayList FCertIDs = new ArrayList();
	protected boolean FV2 = true;

	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	protected byte[] getObjectID()
	{
		return TByteArrayConst.assign(FV2 ? SBCMS.SB_OID_SIGNING_CERTIFICATE_V2 : SBCMS.SB_OID_SIGNING_CERTIFICATE);
	}

	protected byte[] getValue()
	{
		if (!FRecalculateValue)
			return FValue.clone();
		byte[][] ids = new byte[FCertIDs.getCount()][];
		for (int i = 0; i < ids.length; i++)
			ids[i] = getCertID(i).encode(FV2);
		return SBASN1.writeArraySequence(new byte[][] { SBASN1.writeArraySequence(ids) });
	}

	protected void setValue(byte[] Value)
	{
		clear();
		super.setValue(Value);
		FRecalculateValue = false;
		TElASN1ConstrainedTag tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			if (!tag.loadFromBuffer(Value) || tag.getCount() != 1 || !tag.getField(0).checkType((byte)0x30, true))
				return;
			TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag)tag.getField(0);
			if (seq.getCount() < 1 || !seq.getField(0).checkType((byte)0x30, true))
				return;
			TElASN1ConstrainedTag certs = (TElASN1ConstrainedTag)seq.getField(0);
			for (int i = 0; i < certs.getCount(); i++)
			{
				TElCMSSignerIdentifier id = new TElCMSSignerIdentifier();
				if (id.loadFromTag(certs.getField(i), FV2))
					FCertIDs.add(id);
				else
					id.Free();
			}
		}
		finally
		{
			tag.Free();
		}
	}

	/** Makes Cert (identified by its HashAlgorithm hash) the only certificate named; V2 selects the attribute form. */
	final void setCertificate(TElX509Certificate Cert, int HashAlgorithm, boolean V2)
	{
		clear();
		FV2 = V2;
		TElCMSSignerIdentifier id = new TElCMSSignerIdentifier();
		id.setCertificate(Cert, HashAlgorithm);
		FCertIDs.add(id);
	}

	final void clear()
	{
		for (int i = 0; i < FCertIDs.getCount(); i++)
			getCertID(i).Free();
		FCertIDs.clear();
		FRecalculateValue = true;
	}

	public final int getCertIDCount()
	{
		return FCertIDs.getCount();
	}

	public final TElCMSSignerIdentifier getCertID(int Index)
	{
		return (TElCMSSignerIdentifier)FCertIDs.getItem(Index);
	}
}
