package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponseStorage;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7SignedData;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBPKCS7ContentType;
import ObnoRix.Base.TSBPKCS7IssuerType;

/**
 * A CMS SignedData message (RFC 5652, 5): its content, the certificates, CRLs and OCSP responses
 * it carries, and its signatures (TElCMSSignature). Signatures are added with addSignature and
 * made with their sign methods; the certificates needed to check them are looked up in the message
 * and in CertStorage.
 */
public class TElSignedCMSMessage extends TElCMSMessage
{
	protected ArrayList FSignatures = new ArrayList();
	protected TElMemoryCertStorage FCertificates = new TElMemoryCertStorage();
	protected TElMemoryCRLStorage FCRLs = new TElMemoryCRLStorage();
	protected TElOCSPResponseStorage FOCSPResponses = new TElOCSPResponseStorage();
	protected TElCustomCertStorage FCertStorage;
	protected TElCMSContentHash FContentHash = new TElCMSContentHash();
	/** The content is the contents of a SEQUENCE written as is (Authenticode), not an OCTET STRING. */
	protected boolean FUseImplicitContent;

	public TElSignedCMSMessage()
	{
		super();
	}

	public void Destroy()
	{
		clearSignatures();
		FCertificates.Free();
		FCRLs.Free();
		FOCSPResponses.Free();
		FContentHash.Free();
		super.Destroy();
	}

	protected void reset()
	{
		clearSignatures();
		FCertificates.clear();
		FCRLs.clear();
		FOCSPResponses.clear();
		FContentHash.clear();
		FContent.clear();
	}

	/**
	 * Reads a SignedData message (a ContentInfo) from the rest of Stream; its certificates, CRLs,
	 * OCSP responses and signers replace those held. With DataStream the content is detached and
	 * taken from there.
	 */
	public void open(TElStream Stream, TElStream DataStream, long Offset, long Size)
	{
		TElPKCS7Message Msg = new TElPKCS7Message();
		try
		{
			Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			int R = Msg.loadFromStream(Stream, 0);
			if (R == 0 && Msg.getContentType() != TSBPKCS7ContentType.ctSignedData)
				R = SBPKCS7.SB_PKCS7_ERROR_INVALID_SIGNED_DATA;
			if (R != 0)
				throw new EElCMSError(9250, R, "Invalid signed CMS message (error %d)", R);
			reset();
			TElPKCS7SignedData Data = Msg.getSignedData();
			FContentType = SBUtils.cloneArray(Data.getContentType());
			FContent.Free();
			if (DataStream != null)
			{
				FContent = new TElCMSContent();
				FContent.init(DataStream, Offset, Size == 0 ? DataStream.getLength() - Offset : Size);
				FDetached = true;
			}
			else
			{
				FContent = new TElCMSContent(Data);
				FDetached = FContent.getSize() == 0;
			}
			Data.getCertificates().exportTo(FCertificates);
			Data.getCRLs().exportTo(FCRLs);
			Data.getOCSPs().exportTo(FOCSPResponses);
			for (int i = 0; i < Data.getSignerCount(); i++)
				FSignatures.add(new TElCMSSignature(this, Data.getSigner(i)));
		}
		finally
		{
			Msg.Free();
		}
	}

	/**
	 * Writes the message (a ContentInfo holding SignedData) to Stream, with the content unless the
	 * message is detached.
	 */
	public void save(TElStream Stream)
	{
		TElPKCS7Message Msg = new TElPKCS7Message();
		try
		{
			Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			Msg.setUseUndefSize(FUseUndefSize);
			TElPKCS7SignedData Data = Msg.getSignedData();
			Data.setContentType(FContentType);
			if (!FDetached && !FContent.getContentIsHash())
				Data.setContent(FUseImplicitContent ? SBASN1.writePrimitive((byte)0x30, readContent()) : readContent());
			Msg.setUseImplicitContent(FUseImplicitContent);
			FCertificates.exportTo(Data.getCertificates());
			FCRLs.exportTo(Data.getCRLs());
			FOCSPResponses.exportTo(Data.getOCSPs());
			boolean Version3 = !SBUtils.compareContent(FContentType, TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA));
			for (int i = 0; i < getSignatureCount(); i++)
			{
				TElCMSSignature Sig = getSignature(i);
				Sig.beforeSave();
				Data.getSigner(Data.addSigner()).assign(Sig.FPKCS7Signer);
				Version3 = Version3 || Sig.FPKCS7Signer.getIssuer().getIssuerType() == TSBPKCS7IssuerType.itSubjectKeyIdentifier;
			}
			Data.setVersion(Version3 ? 3 : 1);
			Msg.saveToStream(Stream);
		}
		finally
		{
			Msg.Free();
		}
	}

	/** Adds a new signature (to be made with its sign methods); returns its index. */
	public final int addSignature()
	{
		return FSignatures.add(new TElCMSSignature(this));
	}

	public final void removeSignature(int Index)
	{
		getSignature(Index).Free();
		FSignatures.removeAt(Index);
	}

	public final void clearSignatures()
	{
		for (int i = 0; i < FSignatures.getCount(); i++)
			getSignature(i).Free();
		FSignatures.clear();
	}

	public final TElCMSSignature getSignature(int Index)
	{
		return (TElCMSSignature)FSignatures.getItem(Index);
	}

	public final int getSignatureCount()
	{
		return FSignatures.getCount();
	}

	/**
	 * Adds to Dest every certificate of the message, with those carried by the signatures'
	 * timestamps.
	 */
	public final void extractAllCertificates(TElMemoryCertStorage Dest)
	{
		addMissing(FCertificates, Dest);
		for (int i = 0; i < getSignatureCount(); i++)
			for (int k = 0; k < getSignature(i).getTimestampCount(); k++)
				addMissing(getSignature(i).getTimestamp(k).getCertificates(), Dest);
	}

	static void addMissing(TElCustomCertStorage Source, TElCustomCertStorage Dest)
	{
		for (int i = 0; i < Source.getCount(); i++)
			if (Dest.indexOf(Source.getCertificate(i)) < 0)
				Dest.add(Source.getCertificate(i), false);
	}

	/** The certificates carried by the message. */
	public TElMemoryCertStorage getCertificates()
	{
		return FCertificates;
	}

	/** The CRLs carried by the message. */
	public TElMemoryCRLStorage getCRLs()
	{
		return FCRLs;
	}

	public TElOCSPResponseStorage getOCSPResponses()
	{
		return FOCSPResponses;
	}

	/** Certificates (not carried by the message) in which signers' certificates are looked up too. */
	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}
}
