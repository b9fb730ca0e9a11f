package ObnoRix.SMIME;

import ObnoRix.Base.SBChSUnicode;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.SBMIMEStream;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElCustomMemoryMIMEStream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;

public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
	protected short fErrors;

	protected boolean fUseSystemCertificates;

	protected TElCustomCertStorage fCertificatesStorage;

	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	protected TAnsiStringMIMEStream fDecryptedStream;

	protected boolean fDecoderCrypted;

	protected boolean fDecoderSigned;

	protected TElSMimeBoolState fDecoderSignIsCorrectly;

	protected TElMessagePart fDecoderDecodedPart;

	protected TElCustomCertStorage fDecoderSignCertStorage;

	protected TElCustomCertStorage fDecoderCryptCertStorage;

	protected boolean fDecoderIncludeIssuerCertificates;

	protected Date FDecoderSignTime;

	protected boolean fContentTypeHandled;

	protected boolean fEncoderCrypted;

	protected boolean fEncoderSignBeforeCrypt;

	protected boolean fEncoderSigned;

	protected boolean fEncoderSignOnlyClearFormat;

	protected String fEncoderMicalg;

	protected int fEncoderCryptAlgorithm;

	protected int fEncoderCryptBitsInKey;

	protected TElSMimeType fSMimeType;

	protected TElMemoryCertStorage FIntEncoderSignCertStorage;

	protected TElMemoryCertStorage FIntEncoderCryptCertStorage;

	protected boolean fEncoderIncludeIssuerCertificates;

	protected boolean fEncoderSignRootHeader;

	protected boolean FEncoderAlignEncryptedKey;

	protected String fBoundary;

	protected TElCustomCertStorage FEncoderCryptCertStorage;

	protected TElCustomCertStorage FEncoderSignCertStorage;

	protected boolean fHideContentFields;

	protected Date FEncoderSignTime;

	protected boolean FEncoderIgnoreCertAddress;

	static String[] onAssemble$$76$cSMimeType;

	static String isApplicationPkcsDataSMimeTypeEnveloped$$87$cwsEnvelopedData;

	static String isApplicationPkcsDataSMimeTypeSigned$$88$cwsSignedData;

	static String getSenderAddress$$93$cwsFrom;

	static
	{
		// Index 0 is the signed-data smime-type and index 1 is enveloped-data.
		onAssemble$$76$cSMimeType = new String[2];
		isApplicationPkcsDataSMimeTypeEnveloped$$87$cwsEnvelopedData = "enveloped-data";
		isApplicationPkcsDataSMimeTypeSigned$$88$cwsSignedData = "signed-data";
		getSenderAddress$$93$cwsFrom = "From";
		onAssemble$$76$cSMimeType[0] = "signed-data";
		onAssemble$$76$cSMimeType[1] = "enveloped-data";
		fpc_init_typed_consts_helper();
	}

	/**
	 * Fills SignCertStorage with the signing certificates that have a private key and match the
	 * From address, plus their issuers if requested. It fills CryptCertStorage with every
	 * encryption certificate, skipping duplicates. Returns true unless an exception is thrown.
	 */
	protected final boolean loadCertificates(TElCustomCertStorage SignCertStorage, TElCustomCertStorage CryptCertStorage)
	{
		String SenderMail = "";
		byte[] SenderMailBuf = new byte[0];
		boolean result = false;
		int idx = 0;
		int issuerIdx = 0;
		TElX509Certificate cert = null;
		TElStringList emails = null;
		TElByteArrayList values = null;
		int emailIdx = 0;
		boolean found = false;
		SenderMail = getSenderAddress();
		// An empty sender throws before either target storage is cleared, so both keep their
		// previous contents.
		if (((SenderMail == null) ? 0 : SenderMail.length()) == 0)
			throw new ElSMimeException("Field \"%s\" not defined.", new Object[] { "From" });

		emails = null;
		try
		{
			// The target is cleared even when there is no source storage, so it ends up empty
			// rather than stale.
			if (SignCertStorage != null)
				SignCertStorage.clear();
			if ((FEncoderSignCertStorage != null) && (SignCertStorage != null))
			{
				emails = new TElStringList();
				values = new TElByteArrayList();
				int lastCert = FEncoderSignCertStorage.getCount() - 1;
				for (idx = 0; idx <= lastCert; idx++)
				{
					cert = FEncoderSignCertStorage.getCertificate(idx);
					// A certificate without a private key cannot sign, so it is skipped.
					if (!cert.getPrivateKeyExists())
						continue;
					if (!FEncoderIgnoreCertAddress)
					{
						emails.clear();
						cert.getSubjectRDN().getValuesByOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), values);
						int lastEmail = values.getCount() - 1;
						for (emailIdx = 0; emailIdx <= lastEmail; emailIdx++)
							emails.add(SBChSUnicode.wideLowerCase(SBUtils.stringOfBytes(values.getItem(emailIdx))));
						// The subject addresses were lower-cased above but SenderMail is not, so
						// an upper-case sender address can match only through the alternative-name
						// check.
						found = (emails.indexOf(SenderMail) >= 0);
						if (!found)
						{
							// 0x40: the subject alternative name extension is present
							found = (((cert.getExtensions().getIncluded() & 0x40) != 0) && cert.getExtensions().getSubjectAlternativeName().getContent().containsEmailAddress(SenderMail));
						}
					}
					else
					{
						// With the address check off, every certificate that has a private key is
						// used for signing.
						found = true;
					}
					if (found)
					{
						SignCertStorage.add(cert, true);
						if (fEncoderIncludeIssuerCertificates)
						{
							issuerIdx = FEncoderSignCertStorage.getIssuerCertificate(cert);
							// Walks up the chain until the storage holds no issuer. The isPresent
							// check keeps an issuer shared by several signers from being added
							// twice.
							while (issuerIdx >= 0)
							{
								cert = FEncoderSignCertStorage.getCertificate(issuerIdx);
								if (!SignCertStorage.isPresent(cert))
									SignCertStorage.add(cert, false);
								issuerIdx = FEncoderSignCertStorage.getIssuerCertificate(cert);
							}
						}
					}
				}
			}
			if (CryptCertStorage != null)
				CryptCertStorage.clear();
			if ((FEncoderCryptCertStorage != null) && (CryptCertStorage != null))
			{
				int lastCert = FEncoderCryptCertStorage.getCount() - 1;
				for (idx = 0; idx <= lastCert; idx++)
				{
					cert = FEncoderCryptCertStorage.getCertificate(idx);
					// Duplicates are skipped so each recipient appears once.
					if (!CryptCertStorage.isPresent(cert))
						CryptCertStorage.add(cert, true);
				}
			}
			result = true;
		}
		finally
		{
			Object[] emailsRef = new Object[] { emails };
			SBUtils.freeAndNil(emailsRef);
			emails = (TElStringList) emailsRef[0];
			byte[][] bufRef = new byte[][] { SenderMailBuf };
			SBUtils.releaseArray(bufRef);
			SenderMailBuf = bufRef[0];
			String[] mailRef = new String[] { SenderMail };
			SBUtils.releaseString(mailRef);
			SenderMail = mailRef[0];
		}
		return result;
	}

	public final boolean getDecoderSignIsCorrectly()
	{
		boolean result = false;
		// A state with ordinal 0 runs the check lazily. Only ordinal 2 counts as a correct
		// signature.
		if (fDecoderSignIsCorrectly.fpcOrdinal() == 0)
			decoderCheckSign(null);
		result = fDecoderSignIsCorrectly.fpcOrdinal() == 2;
		return result;
	}

	public final void setEncoderMicalg(String AEncoderMicalg)
	{
		String sLowerEncoderMicalg = "";
		// The value is matched and stored in lower case, so "SHA256" is kept as "sha256". Empty or
		// unlisted names throw with the text as given.
		sLowerEncoderMicalg = SBStrUtils.lowerCase(AEncoderMicalg);
		if ((((sLowerEncoderMicalg == null) ? 0 : sLowerEncoderMicalg.length()) > 0)
		    && ((SBStrUtils.sameText(sLowerEncoderMicalg, "sha1") || SBStrUtils.sameText(sLowerEncoderMicalg, "md5")) || SBStrUtils.sameText(sLowerEncoderMicalg, "sha256") || SBStrUtils.sameText(sLowerEncoderMicalg, "sha384") || SBStrUtils.sameText(sLowerEncoderMicalg, "sha512")
		    || SBStrUtils.sameText(sLowerEncoderMicalg, "sha3-256") || SBStrUtils.sameText(sLowerEncoderMicalg, "sha3-384") || SBStrUtils.sameText(sLowerEncoderMicalg, "sha3-512")
		    || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2s-128") || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2s-160") || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2s-224") || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2s-256")
		    || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2b-160") || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2b-256") || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2b-384") || SBStrUtils.sameText(sLowerEncoderMicalg, "blake2b-512")))
			fEncoderMicalg = sLowerEncoderMicalg;
		else
			throw new ElSMimeException("Value \"%s\" for %s not supported", new Object[] { AEncoderMicalg, "EncoderMicalg" });
	}

	public final void setEncoderCryptAlgorithm(int AEncoderCryptAlgorithm)
	{
		// Only these seven codes are accepted. clear() sets the default to 28675.
		switch (AEncoderCryptAlgorithm)
		{
			case 28673:
			case 28674:
			case 28675:
			case 28676:
			case 28677:
			case 28678:
			case 28679:
			{
				fEncoderCryptAlgorithm = AEncoderCryptAlgorithm;
			}
			break;
			default:
				throw new ElSMimeException("Unsupported encryption algorithm \"%d\"", new Object[] { AEncoderCryptAlgorithm });
		}
	}

	public final void setEncoderCryptBitsInKey(int AEncoderCryptBitsInKey)
	{
		// The accepted range is 32 to 256 inclusive. clear() sets the default to 192.
		if ((AEncoderCryptBitsInKey >= 32) && (AEncoderCryptBitsInKey <= 256))
			fEncoderCryptBitsInKey = AEncoderCryptBitsInKey;
		else
			throw new ElSMimeException("Value \"%s\" for %s not supported", new Object[] { SBStrUtils.intToStr(AEncoderCryptBitsInKey), "EncoderCryptBitsInKey" });
	}

	protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField,
			TElMessageHeader Header)
	{
		boolean result = false;
		if (SBMIME.wideSameText(wsContentType, "multipart/signed"))
		{
			// multipart/signed is handled only when its protocol parameter names a PKCS#7
			// signature. Any other protocol is rejected.
			if (SBMIME.wideSameText(ContentTypeField.getParamValue("protocol"), "application/pkcs7-signature") || SBMIME.wideSameText(ContentTypeField.getParamValue("protocol"),
			    "application/x-pkcs7-signature"))
				result = true;
			else
				result = false;
		}
		else
		{
			if (SBMIME.wideSameText(wsContentType, "application/x-pkcs7-mime") || SBMIME.wideSameText(wsContentType, "application/pkcs7-mime"))
				result = true;
			else
				result = false;
		}
		return result;
	}

	protected static boolean isMultipart__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField,
			TElMessageHeader Header)
	{
		// Only the signed form is multipart. An application/pkcs7-mime part is a single body.
		boolean result = SBMIME.wideSameText(wsContentType, "multipart/signed");
		return result;
	}

	protected static boolean isTextPlain__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean result = false;
		// S/MIME parts are never treated as plain text.
		result = false;
		return result;
	}

	protected static boolean isText__fpcvirtualclassmethod__(Class<? extends TElMessagePartHandlerSMime> c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean result = false;
		// S/MIME parts are never treated as text.
		result = false;
		return result;
	}

	@Override
	protected void clear()
	{
		// The base reset runs first, then this class restores its own defaults. Note that the
		// decoder includes issuer certificates by default but the encoder does not.
		super.clear();
		// The external storage is only dropped, not freed, unlike the internal storages below.
		fCertificatesStorage = null;
		fErrors = 0;
		fSMimeType = TElSMimeType.smtUnknown;
		fHideContentFields = false;
		fBoundary = "";
		fDecoderSignIsCorrectly = TElSMimeBoolState.smbsNull;
		fDecoderIncludeIssuerCertificates = true;
		fDecoderCrypted = false;
		fDecoderSigned = false;
		// freeAndNil takes a one-element array so it can clear the reference, and the cleared
		// value is written back to the field.
		Object[] ref = new Object[] { fDecryptedStream };
		SBUtils.freeAndNil(ref);
		fDecryptedStream = (TAnsiStringMIMEStream) ref[0];
		ref = new Object[] { fDecoderSignCertStorage };
		SBUtils.freeAndNil(ref);
		fDecoderSignCertStorage = (TElCustomCertStorage) ref[0];
		ref = new Object[] { fDecoderCryptCertStorage };
		SBUtils.freeAndNil(ref);
		fDecoderCryptCertStorage = (TElCustomCertStorage) ref[0];
		ref = new Object[] { fDecoderDecodedPart };
		SBUtils.freeAndNil(ref);
		fDecoderDecodedPart = (TElMessagePart) ref[0];
		fEncoderCrypted = false;
		fEncoderSignBeforeCrypt = true;
		fEncoderSigned = false;
		fEncoderSignOnlyClearFormat = false;
		fEncoderMicalg = "sha1";
		fEncoderCryptAlgorithm = 28675;
		fEncoderCryptBitsInKey = 192;
		fEncoderIncludeIssuerCertificates = false;
		fEncoderSignRootHeader = false;
		FEncoderAlignEncryptedKey = false;
		ref = new Object[] { FIntEncoderSignCertStorage };
		SBUtils.freeAndNil(ref);
		FIntEncoderSignCertStorage = (TElMemoryCertStorage) ref[0];
		ref = new Object[] { FIntEncoderCryptCertStorage };
		SBUtils.freeAndNil(ref);
		FIntEncoderCryptCertStorage = (TElMemoryCertStorage) ref[0];
		FEncoderIgnoreCertAddress = false;
	}

	protected TElMessagePartHandler clone_2()
	{
		TElMessagePartHandler result = null;
		// Copies only part of the state. The certificate storage reference is shared, the decoded
		// part is cloned, and the signature state is reset so the copy checks again.
		result = new TElMessagePartHandlerSMime(null);
		if (fDecryptedStream != null)
		{
			((TElMessagePartHandlerSMime)result).fDecryptedStream = new TAnsiStringMIMEStream();
			((TElCustomMemoryMIMEStream)((TElMessagePartHandlerSMime)result).fDecryptedStream).setMemory(((TElCustomMemoryMIMEStream)fDecryptedStream).getMemory());
		}
		((TElMessagePartHandlerSMime)result).fEncoderCrypted = fEncoderCrypted;
		((TElMessagePartHandlerSMime)result).fEncoderSigned = fEncoderSigned;
		((TElMessagePartHandlerSMime)result).fEncoderMicalg = fEncoderMicalg;
		((TElMessagePartHandlerSMime)result).FEncoderAlignEncryptedKey = FEncoderAlignEncryptedKey;
		((TElMessagePartHandlerSMime)result).fCertificatesStorage = fCertificatesStorage;
		((TElMessagePartHandlerSMime)result).fUseSystemCertificates = fUseSystemCertificates;
		((TElMessagePartHandlerSMime)result).fDecoderSignIsCorrectly = TElSMimeBoolState.smbsNull;
		if (fDecoderDecodedPart != null)
			((TElMessagePartHandlerSMime)result).fDecoderDecodedPart = fDecoderDecodedPart.clone();
		return result;
	}

	protected void assembleEncrypted(TElStream Source, TElStream Dest, boolean Embedded, String Charset, TElHeaderEncoding Encoding)
    {
        byte[] Buffer = new byte[0];
        AnsistringClass HeaderBuf = null;
        String sHeaderBuf = "";
        boolean FreeDest = false;
        TElBase64Stream Encoder = null;
        int rc = 0;
        // When Dest is null or is Source itself, output goes to a temporary memory stream and is
        // copied back into Source at the end, so Source then holds the header, the blank line and
        // the base64 text.
        FreeDest = (Dest == null) || (Dest == Source);

        if (FIntEncoderCryptCertStorage != null)
        {
            // An empty storage fails with 81925 and a missing storage with 81924. Nothing is
            // written in either case.
            if (FIntEncoderCryptCertStorage.getCount() != 0)
            {
                if (FreeDest)
                    Dest = new TElMemoryStream();

                try
                {
                    if (!Embedded)
                    {
                        // The flag is raised only while the part's own header is assembled, then
                        // lowered again.
                        fHideContentFields = true;

                        // the header is returned through a one-element array
                        AnsistringClass[] headerBufRef = new AnsistringClass[] { HeaderBuf };
                        rc = super.fElMessagePart.getHeader().assemble(headerBufRef, Charset,
							Encoding, this);
                        HeaderBuf = headerBufRef[0];

                        fHideContentFields = false;
                        // Header assembly results 0 and 1 are both accepted. Any other code is
                        // raised as error 81923 with that code.
                        if ((rc == 0) || (rc == 1))
                        {
                            // The blank CRLF line after the header separates it from the body.
                            SBMIMEStream.writeStringToStream(HeaderBuf, Dest, 1L, -1L);
                            SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0L, -1L);

                            headerBufRef = new AnsistringClass[] { HeaderBuf };
                            SBUtils.releaseString(headerBufRef);
                            HeaderBuf = headerBufRef[0];
                        }
                        else
                            throw new ElSMimeException(81923, rc, "Failed to assemble the original part header");
                    }
                    else
                    {
                        // Embedded parts get a fixed enveloped-data header instead. For example,
                        // with Charset "utf-8" it carries charset="utf-8" and names the body
                        // smime.p7m.
                        sHeaderBuf = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=" +
							"enveloped-data" + ";\r\n\tname=smime.p7m; charset=\"%s\"\r\n" +
							"Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n",
								new Object[]{ Charset} );
						Buffer = SBUtils.bytesOfString(sHeaderBuf);
						String[] sHeaderBufRef = new String[] { sHeaderBuf };
						SBUtils.releaseString(sHeaderBufRef);
						sHeaderBuf = sHeaderBufRef[0];
						SBMIMEStream.writeStringToStream(Buffer, Dest, 0L, -1L);
						byte[][] bufferRef = new byte[][] { Buffer };
						SBUtils.releaseArray(bufferRef);
						Buffer = bufferRef[0];
                        SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0L, -1L);
                    }

                    // Encryption reads Source from the start, whatever its position was.
                    Source.setPosition(0L);

                    // The encrypted bytes go through base64 on their way into Dest, matching the
                    // Content-Transfer-Encoding header.
                    Encoder = new TElBase64Stream(Dest, -1, 0);

                    try
                    {
                        encrypt(Source, Encoder, FIntEncoderCryptCertStorage);
                        // Flushing before the encoder is freed writes out the final partial base64
                        // group.
                        Encoder.flush();
                    }
                    finally
                    {
                        Object[] encoderRef = new Object[] { Encoder };
                        SBUtils.freeAndNil(encoderRef);
                        Encoder = (TElBase64Stream) encoderRef[0];
                    }

                    if (FreeDest)
                    {
                        // Source is emptied before the copy so no old bytes remain after the new,
                        // possibly shorter, content.
                        SBStreams.streamClear(Source);
                        SBStreams.copyStream(Dest, Source, 0L, SBStreams.streamSize(Dest), false);
                    }
                }
                finally
                {
                    // Only a Dest created here is freed. A caller's stream is left open.
                    if (FreeDest)
                    {
                        Object[] destRef = new Object[] { Dest };
                        SBUtils.freeAndNil(destRef);
                        Dest = (TElStream) destRef[0];
                    }
                }
            }
            else
                throw new ElSMimeException(81925,
					"No encryption certificate available in the storage");
        }
        else
            throw new ElSMimeException(81924,
				"No encryption certificate storage");
    }

    /**
     * Encrypts Source into Dest with the current algorithm, key length and alignment settings. A
     * non-zero result is raised as 81926 with that code, and the encryptor is always freed.
     */
    protected void encrypt(TElStream Source, TElStream Dest, TElCustomCertStorage Certificates)
    {
        int rc = 0;
        TElMessageEncryptor Encryptor = null;

		Encryptor = new TElMessageEncryptor(null);
        try
        {
            Encryptor.setAlgorithm(fEncoderCryptAlgorithm);
            Encryptor.setAlignEncryptedKey(FEncoderAlignEncryptedKey);
            Encryptor.setBitsInKey(fEncoderCryptBitsInKey);
            Encryptor.setCertStorage(Certificates);
            Encryptor.setCryptoProviderManager(FCryptoProviderManager);

            rc = Encryptor.encrypt(Source, Dest, 0L);
            if (rc != 0)
                throw new ElSMimeException(81926, rc, "Failed to encrypt data");
        }
        finally
        {
            Object[] encryptorRef = new Object[] { Encryptor };
            SBUtils.freeAndNil(encryptorRef);
            Encryptor = (TElMessageEncryptor) encryptorRef[0];
        }
    }
}
