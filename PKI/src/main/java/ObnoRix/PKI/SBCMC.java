package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

/**
 * Routines of the CMC (RFC 5272) classes: the control attribute classes by their OIDs and the
 * ReasonFlags of a GetCRL control.
 */
public final class SBCMC
{
	/**
	 * A new control attribute of the class whose type is OID (content bytes); null for an OID no
	 * class handles.
	 */
	public static TElControlAttribute createAttributeByOID(byte[] OID)
	{
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO)))
			return new TElCMCStatusInfoAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO_V2)))
			return new TElCMCStatusInfoV2Attribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_TRANSACTION_ID)))
			return new TElTransactionIdentifierAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CERT)))
			return new TElGetCertificateAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_GET_CRL)))
			return new TElGetCRLAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_CONFIRM_CERT_ACCEPTANCE)))
			return new TElConfirmCertAcceptanceAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_REQUESTS)))
			return new TElBatchRequestsAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_RESPONSES)))
			return new TElBatchResponsesAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_PUBLISH_CERT)))
			return new TElPublicationInformationAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_CONTROL_PROCESSED)))
			return new TElControlProcessedAttribute();
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_WITNESS_V2)))
			return new TElPopLinkWitnessV2Attribute();
		return null;
	}

	/**
	 * The encoded BIT STRING of a ReasonFlags (RFC 5280) whose bit n is set when bit n (1 shl n) of
	 * Flags is; named bits, so without trailing zero bits.
	 */
	public static byte[] writeReasonFlags(int Flags)
	{
		int n = 32;
		while (n > 0 && (Flags & (1 << (n - 1))) == 0)
			n--;
		int bytes = (n + 7) / 8;
		byte[] Bits = new byte[bytes + 1];
		Bits[0] = (byte)(bytes * 8 - n);
		for (int i = 0; i < n; i++)
			if ((Flags & (1 << i)) != 0)
				Bits[1 + i / 8] |= (byte)(0x80 >> (i % 8));
		return SBASN1.writePrimitive((byte)3, Bits);
	}

	/**
	 * The flags of the content of a ReasonFlags BIT STRING (the unused-bits octet first).
	 */
	public static int readReasonFlags(byte[] Content)
	{
		int Flags = 0;
		for (int i = 1; Content != null && i < Content.length && i <= 4; i++)
			for (int b = 0; b < 8; b++)
				if ((Content[i] & (0x80 >> b)) != 0)
					Flags |= 1 << ((i - 1) * 8 + b);
		return Flags;
	}
}
