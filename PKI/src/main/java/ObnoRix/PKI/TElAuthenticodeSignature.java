package ObnoRix.PKI;

import java.nio.charset.StandardCharsets;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCMSSignatureValidity;

/**
 * One Authenticode signature of the PE file a TElAuthenticodeManager holds: a signed CMS message
 * whose content (SpcIndirectDataContent) is the file digest, with the statement type and the
 * description and URL (SpcSpOpusInfo) as signed attributes. Nested signatures travel as an
 * unsigned attribute of the main one.
 */
public class TElAuthenticodeSignature extends TSBBaseObject
{
	protected TElAuthenticodeManager FOwner;
	protected TElSignedCMSMessage FMessage = new TElSignedCMSMessage();
	protected TSBAuthenticodeDigestAlgorithm FFileDigestAlgorithm = TSBAuthenticodeDigestAlgorithm.acdUnknown;
	protected byte[] FFileDigest = SBUtils.emptyArray();
	protected TElX509Certificate FSigningCertificate;
	protected TSBAuthenticodeStatementType FStatementType = TSBAuthenticodeStatementType.astUnknown;
	protected String FDescription = "";
	protected String FURL = "";
	protected boolean FIncludeSigningTime;

	public TElAuthenticodeSignature(TElAuthenticodeManager Owner)
	{
		super();
		FOwner = Owner;
	}

	public void Destroy()
	{
		FMessage.Free();
		super.Destroy();
	}

	/** Sets what calcSignature signs with. */
	protected final void init(TSBAuthenticodeDigestAlgorithm DigestAlgorithm, TElX509Certificate SigningCertificate,
		TSBAuthenticodeStatementType StatementType, String Description, String URL, boolean IncludeSigningTime)
	{
		FFileDigestAlgorithm = DigestAlgorithm;
		FSigningCertificate = SigningCertificate;
		FStatementType = StatementType;
		FDescription = Description == null ? "" : Description;
		FURL = URL == null ? "" : URL;
		FIncludeSigningTime = IncludeSigningTime;
	}

	/** Signs the digest of the owner's file. */
	protected final void calcSignature()
	{
		prepareSignature().sign(FSigningCertificate, null);
	}

	/** The message over the digest of the owner's file, with the signature that calcSignature signs. */
	final TElCMSSignature prepareSignature()
	{
		FFileDigest = FOwner.getDigest(FFileDigestAlgorithm);
		int HashAlgorithm = SBAuthenticode.getDigestAlgorithm(FFileDigestAlgorithm);
		// SpcPeImageData ::= SEQUENCE { flags BIT STRING, file [0] SpcLink ([2] SpcString ([0] BMPString)) }
		byte[] PeImageData = SBASN1.writeArraySequence(new byte[][] { SBASN1.writeBitString(new byte[0]),
			SBASN1.writePrimitive((byte)0xA0, SBASN1.writePrimitive((byte)0xA2,
				SBASN1.writePrimitive((byte)0x80, "<<<Obsolete>>>".getBytes(StandardCharsets.UTF_16BE)))) });
		byte[] Data = SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(TByteArrayConst.assign(SBAuthenticode.SB_OID_SPC_PE_IMAGE_DATA)), PeImageData });
		byte[] DigestInfo = SBASN1.writeArraySequence(new byte[][] {
			SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(SBConstants.getOIDByHashAlgorithm(HashAlgorithm)), SBASN1.writeNULL() }),
			SBASN1.writeOctetString(FFileDigest) });
		// the content is the contents of SpcIndirectDataContent ::= SEQUENCE { data, messageDigest }
		byte[] Content = SBUtils.sbConcatArrays(Data, DigestInfo);
		FMessage.createNew(Content, 0, Content.length);
		FMessage.setContentType(TByteArrayConst.assign(SBAuthenticode.SB_OID_SPC_INDIRECT_DATA));
		FMessage.FUseImplicitContent = true;
		FMessage.setUseUndefSize(false);
		TElCMSSignature Sig = FMessage.getSignature(FMessage.addSignature());
		Sig.setDigestAlgorithm(HashAlgorithm);
		Sig.setSigningOptions(SBCMS.csoInsertMessageDigests | (FIncludeSigningTime ? SBCMS.csoInsertSigningTime : 0));
		TElPKCS7Attributes Attrs = Sig.getCustomSignedAttributes();
		Attrs.setCount(2);
		Attrs.setAttribute(0, TByteArrayConst.assign(SBAuthenticode.SB_OID_SPC_STATEMENT_TYPE));
		Attrs.getValue(0).add(SBASN1.writeArraySequence(new byte[][] { SBASN1.writeOID(TByteArrayConst.assign(
			FStatementType == TSBAuthenticodeStatementType.astCommercial ? SBAuthenticode.SB_OID_SPC_COMMERCIAL_SP_KEY_PURPOSE
				: SBAuthenticode.SB_OID_SPC_INDIVIDUAL_SP_KEY_PURPOSE)) }));
		// SpcSpOpusInfo ::= SEQUENCE { programName [0] SpcString OPTIONAL, moreInfo [1] SpcLink OPTIONAL }
		Attrs.setAttribute(1, TByteArrayConst.assign(SBAuthenticode.SB_OID_SPC_SP_OPUS_INFO));
		Attrs.getValue(1).add(SBASN1.writeArraySequence(new byte[][] {
			FDescription.length() == 0 ? null : SBASN1.writePrimitive((byte)0xA0, SBASN1.writePrimitive((byte)0x80, FDescription.getBytes(StandardCharsets.UTF_16BE))),
			FURL.length() == 0 ? null : SBASN1.writePrimitive((byte)0xA1, SBASN1.writePrimitive((byte)0x80, FURL.getBytes(StandardCharsets.ISO_8859_1))) }));
		return Sig;
	}

	/** Reads the signature (a signed CMS message) from Stream and the file digest it signs. */
	protected final void load(TElMemoryStream Stream, boolean Main)
	{
		FMessage.open(Stream, null, 0, 0);
		FMessage.FUseImplicitContent = true;
		byte[] Content = SBASN1.writePrimitive((byte)0x30, FMessage.readContent());
		TElASN1ConstrainedTag Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			if (FMessage.getSignatureCount() == 0 || !Tag.loadFromBuffer(Content) || Tag.getCount() != 1
				|| ((TElASN1ConstrainedTag)Tag.getField(0)).getCount() != 2 || !((TElASN1ConstrainedTag)Tag.getField(0)).getField(1).checkType((byte)0x30, true))
				throw new EElAuthenticodeError(9223, "Signature parameters are invalid");
			TElASN1ConstrainedTag DigestInfo = (TElASN1ConstrainedTag)((TElASN1ConstrainedTag)Tag.getField(0)).getField(1);
			byte[][] Alg = new byte[1][];
			byte[][] Params = new byte[1][];
			if (DigestInfo.getCount() != 2 || SBPKCS7Utils.processAlgorithmIdentifier(DigestInfo.getField(0), Alg, Params, false) != 0
				|| !DigestInfo.getField(1).checkType((byte)4, false))
				throw new EElAuthenticodeError(9223, "Signature parameters are invalid");
			FFileDigestAlgorithm = SBAuthenticode.getAuthenticodeDigestAlgorithm(SBConstants.getHashAlgorithmByOID(Alg[0]));
			FFileDigest = ((TElASN1SimpleTag)DigestInfo.getField(1)).getContent();
			FSigningCertificate = FMessage.getSignature(0).findSigningCertificate();
			// SpcStatementType ::= SEQUENCE OF OBJECT IDENTIFIER
			TElASN1ConstrainedTag Seq = attribute(Tag, SBAuthenticode.SB_OID_SPC_STATEMENT_TYPE);
			for (int i = 0; Seq != null && i < Seq.getCount(); i++)
				if (Seq.getField(i).checkType((byte)6, false))
				{
					byte[] OID = ((TElASN1SimpleTag)Seq.getField(i)).getContent();
					if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBAuthenticode.SB_OID_SPC_COMMERCIAL_SP_KEY_PURPOSE)))
						FStatementType = TSBAuthenticodeStatementType.astCommercial;
					else if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBAuthenticode.SB_OID_SPC_INDIVIDUAL_SP_KEY_PURPOSE)))
						FStatementType = TSBAuthenticodeStatementType.astIndividual;
				}
			// SpcSpOpusInfo: programName [0] SpcString (unicode [0] or ascii [1]), moreInfo [1] SpcLink (url [0])
			Seq = attribute(Tag, SBAuthenticode.SB_OID_SPC_SP_OPUS_INFO);
			for (int i = 0; Seq != null && i < Seq.getCount(); i++)
			{
				TElASN1CustomTag Field = Seq.getField(i);
				if (!Field.getIsConstrained() || ((TElASN1ConstrainedTag)Field).getCount() != 1 || ((TElASN1ConstrainedTag)Field).getField(0).getIsConstrained())
					continue;
				TElASN1SimpleTag Value = (TElASN1SimpleTag)((TElASN1ConstrainedTag)Field).getField(0);
				if (Field.checkType((byte)0xA0, true) && Value.checkType((byte)0x80, false))
					FDescription = new String(Value.getContent(), StandardCharsets.UTF_16BE);
				else if (Field.checkType((byte)0xA0, true) && Value.checkType((byte)0x81, false))
					FDescription = new String(Value.getContent(), StandardCharsets.ISO_8859_1);
				else if (Field.checkType((byte)0xA1, true) && Value.checkType((byte)0x80, false))
					FURL = new String(Value.getContent(), StandardCharsets.ISO_8859_1);
			}
		}
		finally
		{
			Tag.Free();
		}
	}

	/** The SEQUENCE that is the value of the signed attribute OID, read into Holder; null when there is none. */
	private TElASN1ConstrainedTag attribute(TElASN1ConstrainedTag Holder, TByteArrayConst OID)
	{
		TElPKCS7Attributes Attrs = FMessage.getSignature(0).getCustomSignedAttributes();
		int i = Attrs.findAttribute(TByteArrayConst.assign(OID));
		if (i < 0 || Attrs.getValue(i).getCount() == 0 || !Holder.loadFromBuffer(Attrs.getValue(i).getItem(0))
			|| Holder.getCount() != 1 || !Holder.getField(0).checkType((byte)0x30, true))
			return null;
		return (TElASN1ConstrainedTag)Holder.getField(0);
	}

	/**
	 * Checks the signature: the CMS signature, and the signed file digest against the owner's
	 * digest of the file as it is now (csvInvalid when they differ).
	 */
	public final TSBCMSSignatureValidity validate()
	{
		TSBCMSSignatureValidity Result = FMessage.getSignature(0).validate();
		if (Result == TSBCMSSignatureValidity.csvValid && !SBUtils.compareContent(FFileDigest, FOwner.getDigest(FFileDigestAlgorithm)))
			Result = TSBCMSSignatureValidity.csvInvalid;
		return Result;
	}

	/**
	 * The signature as a signed CMS message; NestedSignatures (may be null) become the nested
	 * signature attribute of the main signature.
	 */
	protected final byte[] save(TElByteArrayList NestedSignatures, boolean Main)
	{
		TElPKCS7Attributes Attrs = FMessage.getSignature(0).getCustomUnsignedAttributes();
		int i = Attrs.findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_SPC_NESTED_SIGNATURE));
		if (i >= 0)
			Attrs.remove(i);
		if (NestedSignatures != null && NestedSignatures.getCount() > 0)
		{
			i = Attrs.getCount();
			Attrs.setCount(i + 1);
			Attrs.setAttribute(i, TByteArrayConst.assign(SBConstants.SB_OID_SPC_NESTED_SIGNATURE));
			for (int k = 0; k < NestedSignatures.getCount(); k++)
				Attrs.getValue(i).add(NestedSignatures.getItem(k));
		}
		TElMemoryStream Stream = new TElMemoryStream();
		try
		{
			FMessage.save(Stream);
			byte[] Result = new byte[(int)Stream.getLength()];
			Stream.setPosition(0);
			Stream.read(Result, 0, Result.length);
			return Result;
		}
		finally
		{
			Stream.Free();
		}
	}

	public TSBAuthenticodeDigestAlgorithm getFileDigestAlgorithm()
	{
		return FFileDigestAlgorithm;
	}

	/** The digest of the file that the signature signs. */
	public byte[] getFileDigest()
	{
		return FFileDigest;
	}

	/** The signer's certificate; null when the message doesn't hold it. */
	public TElX509Certificate getSigningCertificate()
	{
		return FSigningCertificate;
	}

	public TSBAuthenticodeStatementType getStatementType()
	{
		return FStatementType;
	}

	public String getDescription()
	{
		return FDescription;
	}

	public String getURL()
	{
		return FURL;
	}

	/** The signed CMS message that is the signature. */
	public TElSignedCMSMessage getMessage()
	{
		return FMessage;
	}
}
