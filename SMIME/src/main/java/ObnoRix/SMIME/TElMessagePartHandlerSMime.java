/*
 * Encodes and decodes S/MIME message parts as a handler plugged into the MIME part framework. On
 * assembly, onAssemble chooses signing, encryption or both in its start state and loads matching
 * certificates from the caller's storages into internal memory storages. While the part's own
 * header is assembled, it swaps in S/MIME content fields; in the end state it replaces the
 * assembled body with base64 PKCS #7 output from assembleSigned, assembleEncrypted or both. On
 * parsing, onParse calls decoderDecode, which verifies clear-signed multiparts through
 * decoderCheckSign or decodes application/pkcs7-mime bodies through unSignPart and decryptPart.
 * Nested S/MIME layers are decoded recursively with one root handler that collects error bits and
 * certificates, and clear() resets all of this state.
 */
package ObnoRix.SMIME;

import ObnoRix.Base.SBChSUnicode;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElMessageProcessor;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElSMIMEMessageSigner;
import ObnoRix.Base.TElSMIMEMessageVerifier;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.MIME.SBMIME;
import ObnoRix.MIME.SBMIMEStream;
import ObnoRix.MIME.TAnsiStringMIMEStream;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElCustomMIMEStream;
import ObnoRix.MIME.TElCustomMemoryMIMEStream;
import ObnoRix.MIME.TElHeaderEncoding;
import ObnoRix.MIME.TElMailAddress;
import ObnoRix.MIME.TElMailAddressList;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMessagePart;
import ObnoRix.MIME.TElMessagePartHandler;

import ObnoRix.MIME.TElMultiPartList;
import ObnoRix.MIME.TElOnAssembleState;
import ObnoRix.MIME.TElOnParseState;
import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Decoder fields are filled by decoderDecode and its static helpers, which reach this instance
 * through the shared frame's self and RootHandler links. Encoder fields are read by onAssemble and
 * the assemble methods. The parameter constructor runs clear(), so a new handler starts from the
 * same defaults: sha1 micalg, algorithm 28675 with 192-bit keys, and signing before encryption.
 */
public class TElMessagePartHandlerSMime extends TElMessagePartHandler
{
	/**
	 * Bit set of decode problems. Nested handlers OR their bits into the root handler's copy.
	 * setError turns bits 1, 2, 4, 8, 16 and 32 into text, and decoderCheckSign and unSignPart can
	 * also set 0x40, 0x80 and 0x100. onParse returns 1 whenever this is non-zero after a
	 * successful decode, so a maintainer adding a bit changes that result too.
	 */
	protected short fErrors;

	/**
	 * Stored by setUseSystemCertificates and carried over by clone_2.
	 */
	protected boolean fUseSystemCertificates;

	/**
	 * Caller-supplied storage tried for signature verification and decryption. assignCertStorages
	 * and decoderCheckSign put it into slot 0 only when it holds at least one certificate. clear()
	 * drops the reference without freeing it, so the caller keeps ownership and must keep it alive
	 * while decoding.
	 */
	protected TElCustomCertStorage fCertificatesStorage;

	// Used to store Crypto Providers
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	//
	// Decryption result
	//
	protected TAnsiStringMIMEStream fDecryptedStream; // see DecoderDecodedPart

	/**
	 * Set to true at the very start of decryptPart, before decryption succeeds or fails.
	 * decoderDecode resets it for each run, and decoderIsCrypted reports true as long as it is
	 * set.
	 */
	protected boolean fDecoderCrypted;

	/**
	 * unSignPart sets this to true, and decryptPart copies it up from a nested handler.
	 * decoderCheckSign sets it to false when it starts a check, and decoderDecode resets it before
	 * each run.
	 */
	protected boolean fDecoderSigned;

	/**
	 * Three-state verification result. Ordinal 0 means not yet checked and makes
	 * getDecoderSignIsCorrectly run decoderCheckSign lazily. Ordinal 2 is the only value reported
	 * as a correct signature. decoderDecode resets it to smbsNull before each run, and clone_2
	 * resets the copy's value so a clone checks again.
	 */
	protected TElSMimeBoolState fDecoderSignIsCorrectly;

	/**
	 * Part produced for this handler by unSignPart or decryptPart. For the root handler,
	 * decoderDecode moves it into fDecodedPart and sets this field to null. Nested handlers keep
	 * it until decryptPart takes it over through setDecoderDecodedPart(null). clear and Destroy
	 * free whatever is still held here.
	 */
	protected TElMessagePart fDecoderDecodedPart;

	/**
	 * Signer certificates collected on the root handler by decoderCheckSign, checkSender and
	 * unSignPart. SBSMIMECore's one-element-array helpers may create it, so it can be null until a
	 * signature has been processed. It is freed by clear, Destroy and at the start of
	 * decoderDecode.
	 */
	protected TElCustomCertStorage fDecoderSignCertStorage;

	/**
	 * Recipient certificates collected on the root handler by decryptPart: the certificate that
	 * decrypted the message plus, when issuer inclusion is on, its issuer chain from the same
	 * storage.
	 */
	protected TElCustomCertStorage fDecoderCryptCertStorage;

	/**
	 * Whether issuer chains are added to the decoder storages; clear() sets it to true.
	 */
	protected boolean fDecoderIncludeIssuerCertificates;

	/**
	 * Signing time read from the verifier in unSignPart, stored whether or not verification
	 * passed.
	 */
	protected Date FDecoderSignTime;

	/**
	 * Set once the replacement Content-Type has been written during a hidden header pass, so state
	 * 9 does not write a second one; state 7 resets it at the start of each header.
	 */
	protected boolean fContentTypeHandled;

	/**
	 * Together with fEncoderSigned, this chooses in the start state of onAssemble whether the part
	 * is signed, encrypted or both. With neither flag set, the part is assembled without S/MIME
	 * processing.
	 */
	protected boolean fEncoderCrypted;

	//parameters for encoder
	protected boolean fEncoderSignBeforeCrypt;

	/**
	 * Signing request read in the start state of onAssemble; clear() sets it to false.
	 */
	protected boolean fEncoderSigned;

	/**
	 * Chooses the clear multipart/signed layout, with readable content and the signature in a
	 * separate application/pkcs7-signature part, instead of one opaque application/pkcs7-mime
	 * signed-data body. Both the header rewrite in onAssemble and assembleSigned read it within
	 * one assembly.
	 */
	protected boolean fEncoderSignOnlyClearFormat;

	/**
	 * Lower-case digest name written as the micalg header parameter and mapped to a numeric digest
	 * identifier in assembleSigned. setEncoderMicalg accepts only the names that mapping knows,
	 * and clear() sets sha1.
	 */
	protected String fEncoderMicalg;

	/**
	 * Algorithm identifier passed to TElMessageEncryptor. setEncoderCryptAlgorithm accepts only
	 * 28673 to 28679, and clear() sets 28675.
	 */
	protected int fEncoderCryptAlgorithm;

	/**
	 * Key size passed to the encryptor, restricted to 32..256 by its setter; clear() sets 192.
	 */
	protected int fEncoderCryptBitsInKey;

	/**
	 * Operation chosen in the start state of onAssemble and read by the end state and by the
	 * header rewrite in states 8 and 9. releaseResources sets it back to smtUnknown at the start
	 * and end of every assembly.
	 */
	protected TElSMimeType fSMimeType;

	/**
	 * Internal memory storage of signing certificates, and optionally their issuers, copied by
	 * loadCertificates from FEncoderSignCertStorage. It is created in the start state only when
	 * signing is requested, owned by this handler, and freed by releaseResources and clear.
	 */
	protected TElMemoryCertStorage FIntEncoderSignCertStorage;

	/**
	 * Internal copy of the recipient certificates from FEncoderCryptCertStorage, created only when
	 * encryption is requested and with the same life cycle as FIntEncoderSignCertStorage.
	 */
	protected TElMemoryCertStorage FIntEncoderCryptCertStorage;

	/**
	 * When true, loadCertificates also copies each chosen signing certificate's issuer chain from
	 * FEncoderSignCertStorage into the internal storage.
	 */
	protected boolean fEncoderIncludeIssuerCertificates;

	/**
	 * Read in state 8 of onAssemble outside hidden header passes. While false, every header field
	 * other than Content-Type and Content-Transfer-Encoding is marked handled; while true, only
	 * message-scope fields are.
	 */
	protected boolean fEncoderSignRootHeader;

	/**
	 * Passed unchanged to the encryptor's setAlignEncryptedKey.
	 */
	protected boolean FEncoderAlignEncryptedKey;

	/**
	 * Multipart boundary generated in the start state of onAssemble. The clear-signed layout uses
	 * it in the body delimiters and in the boundary parameter of the Content-Type it writes.
	 * releaseResources releases it after each assembly.
	 */
	protected String fBoundary;

	/**
	 * Caller-supplied recipient certificates. Every certificate in it is copied to the internal
	 * storage, without checking the sender address or a private key.
	 */
	protected TElCustomCertStorage FEncoderCryptCertStorage;

	/**
	 * Caller-supplied signing certificates. Only those with a private key are used, and, unless
	 * FEncoderIgnoreCertAddress is set, only those whose e-mail matches the sender address.
	 */
	protected TElCustomCertStorage FEncoderSignCertStorage;

	/**
	 * True only while assembleSigned or assembleEncrypted assemble the part's own header through
	 * this handler. onAssemble then replaces Content-Type with the S/MIME one and claims
	 * Content-Transfer-Encoding and Content-Disposition.
	 */
	protected boolean fHideContentFields;

	/**
	 * Signing time handed to TElSMIMEMessageSigner.setSigningTime on every sign call.
	 */
	protected Date FEncoderSignTime;

	/**
	 * Makes loadCertificates accept every signing certificate that has a private key, without
	 * matching its e-mail addresses against the sender.
	 */
	protected boolean FEncoderIgnoreCertAddress;

	/**
	 * Table of smime-type parameter values: index 0 holds signed-data, index 1 enveloped-data.
	 */
	static String[] cSMimeType;

	/**
	 * smime-type value compared by isApplicationPkcsDataSMimeTypeEnveloped.
	 */
	static String cwsEnvelopedData;

	/**
	 * smime-type value compared by isApplicationPkcsDataSMimeTypeSigned.
	 */
	static String cwsSignedData;

	/**
	 * Header field name read by getSenderAddress when looking up the sender.
	 */
	static String cwsFrom;

	static
	{
		cSMimeType = new String[2];
		cwsEnvelopedData = "enveloped-data";
		cwsSignedData = "signed-data";
		cwsFrom = "From";
		cSMimeType[0] = "signed-data";
		cSMimeType[1] = "enveloped-data";
	}

	/**
	 * Fills the internal signing and recipient storages for one assembly. The sender address is
	 * required even for encryption only, and an empty From throws ElSMimeException before either
	 * storage is cleared. Each non-null target storage is emptied first, so a repeated call
	 * replaces its content instead of adding to it. The result is true whenever the method
	 * returns; failures surface only as exceptions.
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
		// getSenderAddress returns the first From address in lower case, or an empty string when
		// none is found.
		if (((SenderMail == null) ? 0 : SenderMail.length()) == 0)
			throw new ElSMimeException("Field \"%s\" not defined.", new Object[] { "From" });

		emails = null;
		try
		{
			// The signing storage is cleared even when FEncoderSignCertStorage is null. That
			// leaves an empty internal storage, which assembleSigned later rejects because it
			// finds no certificate with a private key.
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
					// Certificates without a private key cannot sign, so they are skipped before
					// any address test.
					if (!cert.getPrivateKeyExists())
						continue;
					if (!FEncoderIgnoreCertAddress)
					{
						// The list is emptied per certificate, so addresses of an earlier
						// certificate cannot make a later one match.
						emails.clear();
						cert.getSubjectRDN().getValuesByOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), values);
						int lastEmail = values.getCount() - 1;
						for (emailIdx = 0; emailIdx <= lastEmail; emailIdx++)
							emails.add(SBChSUnicode.wideLowerCase(SBUtils.stringOfBytes(values.getItem(emailIdx))));
						// Only an exact match of the whole lower-cased address counts. When no
						// subject value matches, the subject alternative name is searched for the
						// address.
						found = (emails.indexOf(SenderMail) >= 0);
						if (!found)
						{
							// 0x40: the subject alternative name extension is present
							found = (((cert.getExtensions().getIncluded() & 0x40) != 0) && cert.getExtensions().getSubjectAlternativeName().getContent().containsEmailAddress(SenderMail));
						}
					}
					else
					{
						found = true;
					}
					if (found)
					{
						// The matched signing certificate is added with the flag true, while
						// issuers found below are added with false.
						SignCertStorage.add(cert, true);
						if (fEncoderIncludeIssuerCertificates)
						{
							// Walks up the issuer chain inside FEncoderSignCertStorage.
							// getIssuerCertificate returns the issuer's index, or a negative value
							// when none is found, which ends the loop; isPresent keeps a shared
							// issuer from being added twice.
							issuerIdx = FEncoderSignCertStorage.getIssuerCertificate(cert);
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
			// Recipient certificates are copied without any address or key check, and isPresent
			// prevents duplicates when the source holds the same certificate twice.
			if ((FEncoderCryptCertStorage != null) && (CryptCertStorage != null))
			{
				int lastCert = FEncoderCryptCertStorage.getCount() - 1;
				for (idx = 0; idx <= lastCert; idx++)
				{
					cert = FEncoderCryptCertStorage.getCertificate(idx);
					if (!CryptCertStorage.isPresent(cert))
						CryptCertStorage.add(cert, true);
				}
			}
			// Reached only when no exception was thrown, so the method returns true whenever it
			// returns at all.
			result = true;
		}
		finally
		{
			// freeAndNil and the release helpers take a one-element array so they can write null
			// or an emptied value back into the caller's variable; this pattern recurs throughout
			// the class.
			Object[] emailsRef = new Object[] { emails };
			SBUtils.freeAndNil(emailsRef);
			emails = (TElStringList) emailsRef[0];
			Object[] valuesRef = new Object[] { values };
			SBUtils.freeAndNil(valuesRef);
			values = (TElByteArrayList) valuesRef[0];
			byte[][] bufRef = new byte[][] { SenderMailBuf };
			SBUtils.releaseArray(bufRef);
			SenderMailBuf = bufRef[0];
			String[] mailRef = new String[] { SenderMail };
			SBUtils.releaseString(mailRef);
			SenderMail = mailRef[0];
		}
		return result;
	}

	/**
	 * Checks lazily. In the unchecked state it runs decoderCheckSign with a null root, so this
	 * handler acts as root and collects the error bits and signer certificates.
	 */
	public final boolean getDecoderSignIsCorrectly()
	{
		boolean result = false;
		if (fDecoderSignIsCorrectly.fpcOrdinal() == 0)
			decoderCheckSign(null);
		result = fDecoderSignIsCorrectly.fpcOrdinal() == 2;
		return result;
	}

	/**
	 * Stores the lower-cased name only if it is one of the sixteen digest names that
	 * assembleSigned can map. For example, SHA256 is stored as sha256, which is later written
	 * verbatim as micalg=sha256. An empty or unknown name throws, and the message shows the
	 * caller's spelling.
	 */
	public final void setEncoderMicalg(String AEncoderMicalg)
	{
		String sLowerEncoderMicalg = "";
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

	/**
	 * Accepts only the seven identifiers 28673 to 28679; any other value throws and leaves the
	 * current algorithm unchanged.
	 */
	public final void setEncoderCryptAlgorithm(int AEncoderCryptAlgorithm)
	{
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
		// Both bounds are inclusive: 32 and 256 are accepted, while 31 and 257 throw with the
		// value formatted through intToStr.
		if ((AEncoderCryptBitsInKey >= 32) && (AEncoderCryptBitsInKey <= 256))
			fEncoderCryptBitsInKey = AEncoderCryptBitsInKey;
		else
			throw new ElSMimeException("Value \"%s\" for %s not supported", new Object[] { SBStrUtils.intToStr(AEncoderCryptBitsInKey), "EncoderCryptBitsInKey" });
	}

	/**
	 * Claims multipart/signed only when its protocol parameter names a PKCS #7 signature, in
	 * either the pkcs7 or the x-pkcs7 spelling. It also claims any application/pkcs7-mime or
	 * x-pkcs7-mime part, whatever its smime-type. All comparisons ignore case.
	 */
	protected static boolean isSupportedThisContentType__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField,
			TElMessageHeader Header)
	{
		boolean result = false;
		if (SBMIME.wideSameText(wsContentType, "multipart/signed"))
		{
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

	protected static boolean isMultipart__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField,
			TElMessageHeader Header)
	{
		// Only multipart/signed is reported as multipart, so pkcs7-mime bodies are treated as
		// single opaque parts.
		boolean result = SBMIME.wideSameText(wsContentType, "multipart/signed");
		return result;
	}

	/**
	 * S/MIME parts are never reported as plain text.
	 */
	protected static boolean isTextPlain__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * S/MIME parts are never reported as text of any kind.
	 */
	protected static boolean isText__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header)
	{
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * Resets every decoder and encoder setting to its default and frees the owned streams,
	 * storages and decoded part. fCertificatesStorage is only set to null, not freed, because the
	 * caller owns it. The caller-supplied encoder storages, fUseSystemCertificates and the crypto
	 * provider manager are not touched, so they survive a clear.
	 */
	@Override
	protected void clear()
	{
		super.clear();
		fCertificatesStorage = null;
		fErrors = 0;
		fSMimeType = TElSMimeType.smtUnknown;
		fHideContentFields = false;
		fBoundary = "";
		fDecoderSignIsCorrectly = TElSMimeBoolState.smbsNull;
		// Decoder default: issuer certificates are collected along with the signer and recipient
		// certificates.
		fDecoderIncludeIssuerCertificates = true;
		fDecoderCrypted = false;
		fDecoderSigned = false;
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
		// Encoder defaults: sign first and then encrypt, opaque signed-data layout, sha1 digest,
		// algorithm 28675 with a 192-bit key, and no issuer certificates.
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

	/**
	 * Creates a fresh handler, whose constructor runs clear(), and copies only the fields assigned
	 * here. Other encoder settings such as the algorithm, key size, caller storages and signing
	 * order keep their clear() defaults in the copy.
	 */
	protected TElMessagePartHandler clone_2()
	{
		TElMessagePartHandler result = null;
		result = new TElMessagePartHandlerSMime(null);
		// The copy gets its own stream object whose memory is set from this handler's decrypted
		// stream memory.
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
		// The decoded part is cloned rather than shared, so each handler frees its own object in
		// clear or Destroy.
		if (fDecoderDecodedPart != null)
			((TElMessagePartHandlerSMime)result).fDecoderDecodedPart = fDecoderDecodedPart.clone_2();
		return result;
	}

	/**
	 * Writes an enveloped-data part to Dest: a header, a blank line, then the base64 of the PKCS
	 * #7 encryption of all of Source. Without Embedded, the header is the part's own header
	 * assembled through this handler with content fields hidden. With Embedded, a fixed
	 * application/pkcs7-mime enveloped-data header with the given charset is written instead. At
	 * least one certificate must be in FIntEncoderCryptCertStorage; otherwise the method throws.
	 */
	protected void assembleEncrypted(TElStream Source, TElStream Dest, boolean Embedded, String Charset, TElHeaderEncoding Encoding)
    {
        byte[] Buffer = new byte[0];
        AnsistringClass HeaderBuf = null;
        String sHeaderBuf = "";
        boolean FreeDest = false;
        TElBase64Stream Encoder = null;
        int rc = 0;
        // When Dest is missing or is Source itself, output goes to a temporary memory stream that
        // is copied back into Source at the end, so Source is never read and written at the same
        // time.
        FreeDest = (Dest == null) || (Dest == Source);

        if (FIntEncoderCryptCertStorage != null)
        {
            if (FIntEncoderCryptCertStorage.getCount() != 0)
            {
                if (FreeDest)
                    Dest = new TElMemoryStream();

                try
                {
                    if (!Embedded)
                    {
                        // Set only around the header assembly; onAssemble sees it in states 8 and
                        // 9 and swaps in the S/MIME content fields.
                        fHideContentFields = true;

                        // the header is returned through a one-element array
                        AnsistringClass[] headerBufRef = new AnsistringClass[] { HeaderBuf };
                        // The header assembler calls back into this handler's onAssemble for each
                        // field. Results 0 and 1 are accepted; any other code aborts with an
                        // exception that carries it.
                        rc = super.fElMessagePart.getHeader().assemble(headerBufRef, Charset,
							Encoding, this);
                        HeaderBuf = headerBufRef[0];

                        fHideContentFields = false;
                        if ((rc == 0) || (rc == 1))
                        {
                            SBMIMEStream.writeStringToStream(HeaderBuf, Dest, 1L, -1L);
                            // The empty line ends the header block before the base64 body.
                            SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0L, -1L);

                            headerBufRef = new AnsistringClass[] { HeaderBuf };
                            SBUtils.releaseString(headerBufRef);
                            HeaderBuf = headerBufRef[0];
                        }
                        else
                            throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_HEADER_ASSEMBLING_FAILED, rc, "Failed to assemble the original part header");
                    }
                    else
                    {
                        // The charset is the only value substituted. The text ends in CRLF, and
                        // the extra CRLF written afterwards forms the blank line before the body.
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

                    // Encryption always starts from the beginning of Source, whatever position the
                    // caller left it at.
                    Source.setPosition(0L);

                    // Every byte the encryptor writes passes through the base64 encoder into Dest.
                    Encoder = new TElBase64Stream(Dest, -1, 0);

                    try
                    {
                        encrypt(Source, Encoder, FIntEncoderCryptCertStorage);
                        // The flush comes before the encoder is freed, so its pending output
                        // reaches Dest. The finally block frees the encoder even when encryption
                        // throws.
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
                        // Replaces Source's content with the finished part; only in the
                        // temporary-stream case does the caller find the result in Source.
                        SBStreams.streamClear(Source);
                        SBStreams.copyStream(Dest, Source, 0L, SBStreams.streamSize(Dest), false);
                    }
                }
                finally
                {
                    // The temporary stream is freed on success and on failure; a caller-supplied
                    // Dest is never freed here.
                    if (FreeDest)
                    {
                        Object[] destRef = new Object[] { Dest };
                        SBUtils.freeAndNil(destRef);
                        Dest = (TElStream) destRef[0];
                    }
                }
            }
            else
                throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_ENCRYPTION_CERTIFICATE,
					"No encryption certificate available in the storage");
        }
        else
            throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_ENCRYPTION_CERTIFICATE_STORAGE,
				"No encryption certificate storage");
    }

    /**
     * Runs one PKCS #7 encryption of Source into Dest using the recipient certificates in
     * Certificates, with the configured algorithm, key size, key alignment and provider manager.
     * Any non-zero return code becomes an ElSMimeException carrying that code.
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
                throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_ENCRYPTION_FAILED, rc, "Failed to encrypt data");
        }
        finally
        {
            Object[] encryptorRef = new Object[] { Encryptor };
            SBUtils.freeAndNil(encryptorRef);
            Encryptor = (TElMessageEncryptor) encryptorRef[0];
        }
    }

	
	/**
	 * Writes a signed part to Dest. It first requires the internal signing storage to exist with
	 * at least one private-key certificate, and maps the micalg name to the digest identifier the
	 * signer expects. Embedded chooses between the part's own header (false) and a fixed header
	 * (true). ClearFormat chooses the multipart/signed layout, with Source in clear between
	 * boundaries and the signature as a separate part, over one base64 pkcs7-mime body.
	 */
	protected void assembleSigned(TElStream Source, TElStream Dest, boolean Embedded, boolean ClearFormat, 
		String Charset, TElHeaderEncoding Encoding)
	{
		byte[] Buffer = new byte[0];
		AnsistringClass headerBuf = null;
		String text = "";
		boolean FreeDest = false;
		int keyCount = 0;
		int result = 0;
		TElBase64Stream Encoder = null;
		int HashAlg = 0;
		if(FIntEncoderSignCertStorage == null)
			throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE_STORAGE, "No signing certificate storage");

		keyCount = 0;
		// Counts only certificates with a private key, so a storage holding just issuer
		// certificates counts as empty and is rejected below.
		for(int i = 0, ub = ((TElCustomCertStorage)FIntEncoderSignCertStorage).getCount() - 1; i <= ub; i++)
		{
			if(((TElCustomCertStorage)FIntEncoderSignCertStorage).getCertificate(i).getPrivateKeyExists())
				keyCount++;
		}
		if(keyCount == 0)
			throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE, "No signing certificate with private key available in the storage");

		// The lookup ignores case. For instance, sha256 gives 28932 and sha3-256 gives 28946, and
		// each name accepted by setEncoderMicalg has an entry here.
		if(SBStrUtils.stringEquals(getEncoderMicalg(), "md5", true))
			HashAlg = 28930;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha1", true))
			HashAlg = 28929;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha256", true))
			HashAlg = 28932;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha384", true))
			HashAlg = 28933;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha512", true))
			HashAlg = 28934;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha3-256", true))
			HashAlg = 28946;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha3-384", true))
			HashAlg = 28944;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "sha3-512", true))
			HashAlg = 28945;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-128", true))
			HashAlg = 28947;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-160", true))
			HashAlg = 28948;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-224", true))
			HashAlg = 28949;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2s-256", true))
			HashAlg = 28950;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-160", true))
			HashAlg = 28951;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-256", true))
			HashAlg = 28952;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-384", true))
			HashAlg = 28953;
		else if(SBStrUtils.stringEquals(getEncoderMicalg(), "blake2b-512", true))
			HashAlg = 28954;
		else
			throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_UNKNOWN_DIGEST_ALGORITHM, "Unknown digest algorithm specified: %s", getEncoderMicalg());

		// Without a separate destination the result is built in a temporary stream and copied back into Source
		if((Dest == null) || (Dest == Source))
			FreeDest = true;
		else
			FreeDest = false;

		// From here on, Dest is either the caller's distinct stream or the temporary one that the
		// finally block frees.
		if(FreeDest)
			Dest = new TElMemoryStream();
		try
		{
			if(!Embedded)
			{
				fHideContentFields = true;
				AnsistringClass[] headerBufRef = new AnsistringClass[] { headerBuf };
				// As in assembleEncrypted, the part's own header is assembled through onAssemble
				// with content fields hidden. Content-Type is therefore replaced by the variant
				// that matches the current fSMimeType.
				result = super.fElMessagePart.getHeader().assemble(headerBufRef, Charset, Encoding, this);
				headerBuf = headerBufRef[0];
				fHideContentFields = false;
				if((result != 0) && (result != 1))
					throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_HEADER_ASSEMBLING_FAILED, result, "Failed to assemble the original part header");
				SBMIMEStream.writeStringToStream(headerBuf, Dest, 1L, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				
				headerBufRef = new AnsistringClass[] { headerBuf };
				SBUtils.releaseString(headerBufRef);
				headerBuf = headerBufRef[0];
			}
			else
			{
				// Embedded and opaque: a fixed application/pkcs7-mime signed-data header with the
				// charset, followed by a blank line.
				if(!ClearFormat)
				{
					text = SBStrUtils.format(
						"Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n" + 
						"\tname=smime.p7m; charset=\"%s\"\r\n" + 
						"Content-Transfer-Encoding: base64\r\n" + 
						"Content-Disposition: attachment; filename=smime.p7m\r\n", 
						new Object[] { Charset });
					Buffer = SBUtils.bytesOfString(text);
					String[] textRef = new String[] { text };
					SBUtils.releaseString(textRef);
					text = textRef[0];
					SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
					byte[][] bufferRef = new byte[][] { Buffer };
					SBUtils.releaseArray(bufferRef);
					Buffer = bufferRef[0];
					SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				}
				else
				{
					// Embedded and clear: a multipart/signed header carrying charset, micalg and
					// fBoundary. No blank line is written here; the CRLF written before the first
					// boundary ends the header.
					text = SBStrUtils.format(
						"Content-Type: multipart/signed; charset=\"%s\";\r\n" + 
						"\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n" +
						"\tboundary=\"%s\"\r\n",
						new Object[] { Charset, getEncoderMicalg(), fBoundary });
					Buffer = SBUtils.bytesOfString(text);
					String[] textRef = new String[] { text };
					SBUtils.releaseString(textRef);
					text = textRef[0];
					SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
					byte[][] bufferRef = new byte[][] { Buffer };
					SBUtils.releaseArray(bufferRef);
					Buffer = bufferRef[0];
				}
			}
			
			// Clear layout, traced with boundary B: header, blank line, a preamble line if not
			// embedded, blank line, --B, the Source bytes, CRLF --B, the signature part header,
			// blank line, the base64 signature, then CRLF --B-- CRLF.
			if(ClearFormat)
			{
				if(!Embedded)
				{
					// The preamble shown by readers without MIME support comes from the parent
					// message when it defines one, otherwise from a fixed sentence.
					if(!SBStrUtils.stringIsEmpty(super.fElMessagePart.getParentMessage().getMIMEPrefix()))
						Buffer = SBUtils.bytesOfString(super.fElMessagePart.getParentMessage().getMIMEPrefix());
					else
						Buffer = SBUtils.bytesOfString("This is a multi-part message in MIME format");
					SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
					byte[][] bufferRef = new byte[][] { Buffer };
					SBUtils.releaseArray(bufferRef);
					Buffer = bufferRef[0];
					SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				}
				
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(fBoundary);
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				byte[][] bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);

				// The content is copied in full from offset 0 before signing, so the clear part
				// holds exactly the bytes that sign() reads next.
				SBStreams.copyStream(Source, Dest, 0, SBStreams.streamSize(Source), false);

				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(fBoundary);
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				// Header of the signature part; its body is the base64 output of the encoder
				// created below.
				Buffer = SBUtils.bytesOfString(
					"Content-Type: application/pkcs7-signature; name=smime.p7s\r\n" + 
					"Content-Transfer-Encoding: base64\r\n" + 
					"Content-Disposition: attachment; filename=smime.p7s\r\n");
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);				
			}

			// Rewinds Source because the copy above, or the caller, may have moved its position.
			Source.setPosition(0);
			Encoder = new TElBase64Stream(Dest, -1, 0);
			try
			{
				// sign passes only ClearFormat on to the signer. Its base64-encoded output forms
				// either the whole body or the body of the signature part.
				sign(Source, Encoder, FIntEncoderSignCertStorage, HashAlg, Embedded, ClearFormat);
				Encoder.flush();
			}
			finally
			{
				Object[] encoderRef = new Object[] { Encoder };
				SBUtils.freeAndNil(encoderRef);
				Encoder = (TElBase64Stream) encoderRef[0];
			}

			// The closing delimiter --B-- ends the multipart/signed body.
			if(ClearFormat)
			{
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				Buffer = SBUtils.bytesOfString(fBoundary);
				SBMIMEStream.writeStringToStream(Buffer, Dest, 0, -1);
				byte[][] bufferRef = new byte[][] { Buffer };
				SBUtils.releaseArray(bufferRef);
				Buffer = bufferRef[0];
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.TwoDashesByteArray), Dest, 0, -1);
				SBMIMEStream.writeStringToStream(TByteArrayConst.assign(SBConstants.CRLFByteArray), Dest, 0, -1);
			}

			// Same copy-back as in assembleEncrypted when the result was built in a temporary
			// stream.
			if(FreeDest)
			{
				SBStreams.streamClear(Source);
				SBStreams.copyStream(Dest, Source, 0, SBStreams.streamSize(Dest), false);
			}
		}
		finally
		{
			if(FreeDest) 
			{
				Object[] destRef = new Object[] { Dest };
				SBUtils.freeAndNil(destRef);
				Dest = (TElStream) destRef[0];
			}
		}

	}

	/**
	 * Signs Source into Dest using CertStorage, the given digest identifier and FEncoderSignTime.
	 * Embedded is accepted but not passed to the signer; only ClearFormat is. A non-zero result
	 * throws with the code.
	 */
	protected void sign(TElStream Source, TElStream Dest, TElCustomCertStorage CertStorage, int DigestAlgorithm, 
		boolean Embedded, boolean ClearFormat)
	{
		TElSMIMEMessageSigner Signer = null;
		int result = 0;
		Signer = new TElSMIMEMessageSigner(null);
		try
		{
			Signer.setCryptoProviderManager(FCryptoProviderManager);
			Signer.setCertStorage(CertStorage);
			Signer.setHashAlgorithm(DigestAlgorithm);
			Signer.setSigningTime(FEncoderSignTime);
			result = Signer.sign(Source, Dest, ClearFormat, 0L);
			if(result != 0)
				throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_SIGNING_FAILED, result, "Failed to sign data");
		}
		finally
		{
			Object[] signerRef = new Object[] { Signer };
			SBUtils.freeAndNil(signerRef);
			Signer = (TElSMIMEMessageSigner) signerRef[0];
		}

	}

	/**
	 * Produces a signed-and-encrypted part in place in Stream, running both steps through a
	 * temporary stream. With fEncoderSignBeforeCrypt, the default, the inner layer is signed under
	 * a fixed header and the outer layer is enveloped under the part's own header. Otherwise the
	 * inner layer is enveloped and the outer one signed. Both internal storages must exist before
	 * anything is written.
	 */
	protected void assembleSignedAndEncrypted(TElStream Stream, String Charset, TElHeaderEncoding Encoding)
	{
		TElMemoryStream Temp = null;

		if(FIntEncoderSignCertStorage == null)
			throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_SIGNING_CERTIFICATE_STORAGE, "No signing certificate storage");

		if(FIntEncoderCryptCertStorage == null)
			throw new ElSMimeException(SBSMIMECore.SB_SMIME_ERROR_NO_ENCRYPTION_CERTIFICATE_STORAGE, "No encryption certificate storage");
		Temp = new TElMemoryStream();
		try
		{
			if(!fEncoderSignBeforeCrypt)
			{
				// Inner step: embedded, so a fixed header is written and the part's own header is
				// kept for the outer step.
				assembleEncrypted(Stream, Temp, true, Charset, Encoding);

				SBStreams.streamRewind(Temp);
				// Stream is emptied because it becomes the outer step's destination; Temp and
				// Stream differ, so no further temporary copy is made.
				SBStreams.streamClear(Stream);
				assembleSigned(Temp, Stream, false, fEncoderSignOnlyClearFormat, Charset, Encoding);
			}
			else
			{
				// Same two steps in the other order: the signed layer is produced first and then
				// wrapped in the envelope.
				assembleSigned(Stream, Temp, true, fEncoderSignOnlyClearFormat, Charset, Encoding);
				
				SBStreams.streamRewind(Temp);
				SBStreams.streamClear(Stream);
				assembleEncrypted(Temp, Stream, false, Charset, Encoding);
			}
		}
		finally
		{
			Object[] tempRef = new Object[] { Temp };
			SBUtils.freeAndNil(tempRef);
			Temp = (TElMemoryStream) tempRef[0];
		}

	}

/**
 * <summary> The handler class to encode or decode S/MIME messages.</summary>
 */

	protected int onAssemble(TAnsiStringMIMEStream Destination, String Charset, TElHeaderEncoding HeaderEncoding, String BodyEncoding, String AttachEncoding, TElOnAssembleState State, int Item, String sBoundary, TSBBoolean bIsHandled, TSBBoolean bStopAssemble)
	{
		// Called by the MIME assembler at each assembly stage, identified by State's ordinal.
		// Ordinal 0 prepares, ordinal 1 transforms the already assembled Destination into S/MIME,
		// and ordinals 4, 7, 8 and 9 concern header fields. It always returns 0, and errors
		// surface as exceptions. bIsHandled is reset to false on entry and set to true wherever
		// this handler claims a step.
		String s;
		byte[] writer = new byte[0];
		int result = 0;
		TElMessageHeaderField h;
		h = null;
		result = 0;

		TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
		// When the assembler asks to stop, only the end state matters, and it just releases the
		// per-assembly resources.
		if (!TSBBoolean.assign(bStopAssemble))
		{
			// Apart from the start state, nothing happens unless the start state chose an S/MIME
			// type. Parts with neither signing nor encryption enabled therefore pass through
			// unchanged.
			if (State.fpcOrdinal() == 0 || fSMimeType.fpcOrdinal() != 0)
			{
				switch (State.fpcOrdinal())
				{
					case 0:
						// Drops storages and the boundary left from an earlier assembly before new
						// ones are made.
						releaseResources();
						// Work starts only for a part attached to a message; a part without a
						// parent message keeps its type unset and is assembled as is.
						if ((getEncoderSigned() || getEncoderCrypted()) && (super.fElMessagePart.getParentMessage() != null))
						{
							if (getEncoderSigned() && getEncoderCrypted())
							{
								fSMimeType = TElSMimeType.smtSignAndCrypt;
								FIntEncoderCryptCertStorage = new TElMemoryCertStorage(null);
								FIntEncoderSignCertStorage = new TElMemoryCertStorage(null);
							}
							else
								if (getEncoderSigned())
								{
									fSMimeType = TElSMimeType.smtSignOnly;
									FIntEncoderSignCertStorage = new TElMemoryCertStorage(null);
								}
								else
									if (getEncoderCrypted())
									{
										fSMimeType = TElSMimeType.smtCryptOnly;
										FIntEncoderCryptCertStorage = new TElMemoryCertStorage(null);
									}
									else
									{
										return result;
									}

							// loadCertificates throws when the sender address is missing, which
							// aborts the assembly here. The boundary is generated for every S/MIME
							// type, though only the clear-signed layout uses it.
							if (loadCertificates(FIntEncoderSignCertStorage, FIntEncoderCryptCertStorage))
							{
								fBoundary = TElMultiPartList.generateBoundary();
							}
						}
						break;
					// End state: Destination already holds the part as assembled so far. It is
					// passed as both source and destination, so each assemble method works through
					// a temporary stream and copies the result back.
					case 1:
						if (!TSBBoolean.or(bIsHandled, bStopAssemble))
						{
							try
							{
								switch (fSMimeType.fpcOrdinal())
								{
									case 1:
										assembleSigned(Destination, Destination, false, fEncoderSignOnlyClearFormat, Charset, HeaderEncoding);
										break;
									case 2:
										assembleEncrypted(Destination, Destination, false, Charset, HeaderEncoding);
										break;
									default:
										assembleSignedAndEncrypted(Destination, Charset, HeaderEncoding);
										break;
								}

							}
							finally
							{
								// Runs on failure as well, so the internal storages and the chosen
								// type never leak into the next assembly.
								releaseResources();
							}
							result = 0;
						}
						else
						{
							releaseResources();
						}
						break;
					// Outside a hidden header pass this state is claimed as handled by the S/MIME
					// handler.
					case 4:
						if (!fHideContentFields)
						{
							TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
						}
						break;
					// A new header pass begins, so no Content-Type has been written yet.
					case 7:
						fContentTypeHandled = false;
						break;
					// State 8 handles header field number Item. In a normal pass, Content-Type and
					// Content-Transfer-Encoding stay unhandled, and other fields are claimed
					// according to fEncoderSignRootHeader. In a hidden pass, Content-Type is
					// replaced by the S/MIME one, Content-Transfer-Encoding and
					// Content-Disposition are claimed, and all other fields stay unhandled.
					case 8:
						if (!fHideContentFields)
						{
							h = super.fElMessagePart.getHeader().getField(Item);
							if (h != null)
							{
								if (SBMIME.wideSameText(h.getName(), "Content-Type") || SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding"))
								{
									TSBBoolean.assign(false).fpcDeepCopy(bIsHandled);
								}
								else
								{
									// With fEncoderSignRootHeader false every such field is
									// claimed; with it true, only fields that isMessageScopeField
									// recognises are claimed.
									TSBBoolean.assign((SBMIME.isMessageScopeField(h.getName()) || !fEncoderSignRootHeader)).fpcDeepCopy(bIsHandled);
								}
							}
						}
						else
						{
							h = super.fElMessagePart.getHeader().getField(Item);
							if (h != null)
							{
								if (SBMIME.wideSameText(h.getName(), "Content-Type"))
								{
									TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
									fContentTypeHandled = true;
									// Single operations write a fixed header and return at once.
									// Type ordinal 1, which the end state signs, gives signed-data
									// or multipart/signed depending on the clear-format flag.
									// Ordinal 2, which the end state encrypts, gives
									// enveloped-data.
									switch (fSMimeType.fpcOrdinal())
									{
										case 1:
											if (!fEncoderSignOnlyClearFormat)
											{
												s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
													new Object[] { Charset});
												writer = SBUtils.bytesOfString(s);
												// The helper arrays only exist to pass s and writer
												// by reference to the release helpers.
												String[] strs = new String[1];
                                                system.fpc_initialize_array_unicodestring(strs, 0);
                                                String[] strsCopy = strs;
                                                strsCopy[0] = s;
                                                SBUtils.releaseString(strsCopy);
                                                s = strsCopy[0];
                                                SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                                byte[][] arrs = new byte[1][];
                                                system.fpc_initialize_array_dynarr(arrs, 0);
                                                byte[][] arrsCopy = arrs;
                                                arrsCopy[0] = writer;
                                                SBUtils.releaseArray(arrsCopy);
                                                writer = arrsCopy[0];
											}
											else
											{
												s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
												writer = SBUtils.bytesOfString(s);
												String[] strs = new String[1];
                                                system.fpc_initialize_array_unicodestring(strs, 0);
                                                String[] strsCopy = strs;
                                                strsCopy[0] = s;
                                                SBUtils.releaseString(strsCopy);
                                                s = strsCopy[0];
                                                SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                                byte[][] arrs = new byte[1][];
                                                system.fpc_initialize_array_dynarr(arrs, 0);
                                                byte[][] arrsCopy = arrs;
                                                arrsCopy[0] = writer;
                                                SBUtils.releaseArray(arrsCopy);
                                                writer = arrsCopy[0];
											}
											return result;
										case 2:
										{
											s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
												new Object[] { Charset});
											writer = SBUtils.bytesOfString(s);
											String[] strs = new String[1];
                                            system.fpc_initialize_array_unicodestring(strs, 0);
                                            String[] strsCopy = strs;
                                            strsCopy[0] = s;
                                            SBUtils.releaseString(strsCopy);
                                            s = strsCopy[0];
                                            SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                            byte[][] arrs = new byte[1][];
                                            system.fpc_initialize_array_dynarr(arrs, 0);
                                            byte[][] arrsCopy = arrs;
                                            arrsCopy[0] = writer;
                                            SBUtils.releaseArray(arrsCopy);
                                            writer = arrsCopy[0];
											return result;
										}
									}
			
									// Combined operation: the outer layer decides the header.
									// Encrypting first makes the outer layer signed, so
									// signed-data or multipart/signed is written; signing first
									// makes it enveloped-data.
									if (!fEncoderSignBeforeCrypt)
									{
										if (!fEncoderSignOnlyClearFormat)
										{
											s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
												new Object[] { Charset});
											writer = SBUtils.bytesOfString(s);
											String[] strs = new String[1];
                                            system.fpc_initialize_array_unicodestring(strs, 0);
                                            String[] strsCopy = strs;
                                            strsCopy[0] = s;
                                            SBUtils.releaseString(strsCopy);
                                            s = strsCopy[0];
                                            SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                            byte[][] arrs = new byte[1][];
                                            system.fpc_initialize_array_dynarr(arrs, 0);
                                            byte[][] arrsCopy = arrs;
                                            arrsCopy[0] = writer;
                                            SBUtils.releaseArray(arrsCopy);
                                            writer = arrsCopy[0];
										}
										else
										{
											s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
											writer = SBUtils.bytesOfString(s);
											String[] strs = new String[1];
                                            system.fpc_initialize_array_unicodestring(strs, 0);
                                            String[] strsCopy = strs;
                                            strsCopy[0] = s;
                                            SBUtils.releaseString(strsCopy);
                                            s = strsCopy[0];
                                            SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                            byte[][] arrs = new byte[1][];
                                            system.fpc_initialize_array_dynarr(arrs, 0);
                                            byte[][] arrsCopy = arrs;
                                            arrsCopy[0] = writer;
                                            SBUtils.releaseArray(arrsCopy);
                                            writer = arrsCopy[0];
										}
									}
									else
									{
										s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
											new Object[] { Charset});
										writer = SBUtils.bytesOfString(s);
										String[] strs = new String[1];
                                        system.fpc_initialize_array_unicodestring(strs, 0);
                                        String[] strsCopy = strs;
                                        strsCopy[0] = s;
                                        SBUtils.releaseString(strsCopy);
                                        s = strsCopy[0];
                                        SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                        byte[][] arrs = new byte[1][];
                                        system.fpc_initialize_array_dynarr(arrs, 0);
                                        byte[][] arrsCopy = arrs;
                                        arrsCopy[0] = writer;
                                        SBUtils.releaseArray(arrsCopy);
                                        writer = arrsCopy[0];
									}
			
								}
								else
								{
									// The S/MIME header written for Content-Type already carries
									// its own transfer encoding and disposition, so these fields
									// of the part are claimed in the hidden pass.
									if (SBMIME.wideSameText(h.getName(), "Content-Transfer-Encoding"))
									{
										TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
									}
									else
									{
										if (SBMIME.wideSameText(h.getName(), "Content-Disposition"))
										{
											TSBBoolean.assign(true).fpcDeepCopy(bIsHandled);
										}
									}
								}
							}
						}
						break;
					// State 9: if the hidden pass met no Content-Type field, the S/MIME
					// Content-Type is written here once, chosen the same way as in state 8.
					case 9:
						if (!fContentTypeHandled && fHideContentFields)
						{
							fContentTypeHandled = true;
							switch (fSMimeType.fpcOrdinal())
							{
								case 1:
									if (!fEncoderSignOnlyClearFormat)
									{
										s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
											new Object[] { Charset});
										writer = SBUtils.bytesOfString(s);
										String[] strs = new String[1];
                                        system.fpc_initialize_array_unicodestring(strs, 0);
                                        String[] strsCopy = strs;
                                        strsCopy[0] = s;
                                        SBUtils.releaseString(strsCopy);
                                        s = strsCopy[0];
                                        SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                        byte[][] arrs = new byte[1][];
                                        system.fpc_initialize_array_dynarr(arrs, 0);
                                        byte[][] arrsCopy = arrs;
                                        arrsCopy[0] = writer;
                                        SBUtils.releaseArray(arrsCopy);
                                        writer = arrsCopy[0];
									}
									else
									{
										s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
										writer = SBUtils.bytesOfString(s);
										String[] strs = new String[1];
                                        system.fpc_initialize_array_unicodestring(strs, 0);
                                        String[] strsCopy = strs;
                                        strsCopy[0] = s;
                                        SBUtils.releaseString(strsCopy);
                                        s = strsCopy[0];
                                        SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                        byte[][] arrs = new byte[1][];
                                        system.fpc_initialize_array_dynarr(arrs, 0);
                                        byte[][] arrsCopy = arrs;
                                        arrsCopy[0] = writer;
                                        SBUtils.releaseArray(arrsCopy);
                                        writer = arrsCopy[0];
									}
									return result;
								case 2:
								{
									s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
										new Object[] { Charset});
									writer = SBUtils.bytesOfString(s);
									String[] strs = new String[1];
                                    system.fpc_initialize_array_unicodestring(strs, 0);
                                    String[] strsCopy = strs;
                                    strsCopy[0] = s;
                                    SBUtils.releaseString(strsCopy);
                                    s = strsCopy[0];
                                    SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                    byte[][] arrs = new byte[1][];
                                    system.fpc_initialize_array_dynarr(arrs, 0);
                                    byte[][] arrsCopy = arrs;
                                    arrsCopy[0] = writer;
                                    SBUtils.releaseArray(arrsCopy);
                                    writer = arrsCopy[0];
									return result;
								}
							}

							if (!fEncoderSignBeforeCrypt)
							{
								if (!fEncoderSignOnlyClearFormat)
								{
									s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=signed-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
										new Object[] { Charset});
									writer = SBUtils.bytesOfString(s);
									String[] strs = new String[1];
                                    system.fpc_initialize_array_unicodestring(strs, 0);
                                    String[] strsCopy = strs;
                                    strsCopy[0] = s;
                                    SBUtils.releaseString(strsCopy);
                                    s = strsCopy[0];
                                    SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                    byte[][] arrs = new byte[1][];
                                    system.fpc_initialize_array_dynarr(arrs, 0);
                                    byte[][] arrsCopy = arrs;
                                    arrsCopy[0] = writer;
                                    SBUtils.releaseArray(arrsCopy);
                                    writer = arrsCopy[0];
								}
								else
								{
									s = SBStrUtils.format("Content-Type: multipart/signed; charset=\"%s\";\r\n\tprotocol=\"application/pkcs7-signature\"; micalg=%s;\r\n\tboundary=\"%s\"\r\n", new Object[] { Charset, fEncoderMicalg, fBoundary});
									writer = SBUtils.bytesOfString(s);
									String[] strs = new String[1];
                                    system.fpc_initialize_array_unicodestring(strs, 0);
                                    String[] strsCopy = strs;
                                    strsCopy[0] = s;
                                    SBUtils.releaseString(strsCopy);
                                    s = strsCopy[0];
                                    SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                    byte[][] arrs = new byte[1][];
                                    system.fpc_initialize_array_dynarr(arrs, 0);
                                    byte[][] arrsCopy = arrs;
                                    arrsCopy[0] = writer;
                                    SBUtils.releaseArray(arrsCopy);
                                    writer = arrsCopy[0];
								}
							}
							else
							{
								s = SBStrUtils.format("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;\r\n\tname=smime.p7m; charset=\"%s\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n", 
									new Object[] { Charset});
								writer = SBUtils.bytesOfString(s);
								String[] strs = new String[1];
                                system.fpc_initialize_array_unicodestring(strs, 0);
                                String[] strsCopy = strs;
                                strsCopy[0] = s;
                                SBUtils.releaseString(strsCopy);
                                s = strsCopy[0];
                                SBMIMEStream.writeStringToStream(writer, Destination, 0L, -1L);
                                byte[][] arrs = new byte[1][];
                                system.fpc_initialize_array_dynarr(arrs, 0);
                                byte[][] arrsCopy = arrs;
                                arrsCopy[0] = writer;
                                SBUtils.releaseArray(arrsCopy);
                                writer = arrsCopy[0];
							}

						}
						break;
				}

			}

		}
		else
			if (State.fpcOrdinal() == 1)
			{
				releaseResources();
			}

		return result;

	}

	/**
	 * Acts only in parse state ordinal 15, and not when both bIsHandled and bStopParse are set.
	 * Returns 9 when decoderDecode reports failure, 1 when it succeeded but error bits were
	 * recorded, and 0 otherwise. This handler is passed as root, so nested layers report into it;
	 * exceptions from decoding propagate.
	 */
	protected int onParse(TElStream Source, String Boundary, String HeaderCharset, String BodyCharset, short AOptions, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean bActivatePartHandlers, TElOnParseState State, int Item, TSBBoolean bIsHandled, TSBBoolean bStopParse)
	{
		int result = 0;
		result = 0;
		if (State.fpcOrdinal() == 15)
		{
			if (!TSBBoolean.and(bIsHandled, bStopParse))
			{
				if (!decoderDecode(HeaderCharset, BodyCharset, AOptions, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, bActivatePartHandlers, this))
				{
					result = 9;
				}
				else
				{
					// Error bits may be set even when decoding produced a part, for example a
					// sender mismatch, so success is qualified with result 1.
					if (fErrors != 0)
					{
						result = 1;
					}
				}
			}
		}

		return result;
	}


	/**
	 * Builds fErrorText from the S/MIME error bits, or defers to the base class when there are
	 * none. For fErrors = 0x0A the loop visits higher values first, so the text becomes " Invalid
	 * signature. Signature part not found." with a leading space. Bits without a case add nothing.
	 */
	protected void  setError()
	{
		short bitIndex;

		if (fErrors != 0)
		{
			// Rebuilt from scratch on every call, so repeated calls don't accumulate text.
			fErrorText = "";
			// the first decrement wraps around, so every short value from Short.MAX_VALUE down is checked
			bitIndex = Short.MIN_VALUE;
			do
			{
				bitIndex -= 1;
				// True when every bit of bitIndex is also set in fErrors; only the single-bit
				// cases below add text.
				if (bitIndex == (bitIndex & fErrors))
					switch (bitIndex)
					{
					case 1:
						fErrorText = fErrorText + " Cannot check S/MIME Message. Message was corrupted.";
						break;
					case 2:
						fErrorText = fErrorText + " Signature part not found.";
						break;
					case 4:
						fErrorText = fErrorText + " Body part not found.";
						break;
					case 8:
						fErrorText = fErrorText + " Invalid signature.";
						break;
					case 16:
						fErrorText = fErrorText + " Signing certificate mismatch.";
						break;
					case 32:
						fErrorText = fErrorText + " Encrypting certificate mismatch.";
						break;
					default :
						break;
					}
			}
			while (bitIndex > Short.MIN_VALUE);
		}
		else
			super.setError();
	}

	/**
	 * Used by every encryptor, signer, verifier and decryptor this handler creates.
	 */
	public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/**
	 * Ends one assembly: type back to unknown, internal storages freed, hidden flag off and
	 * boundary released. onAssemble calls it at the start and end of each assembly.
	 */
	protected void releaseResources()
	{
		fSMimeType = TElSMimeType.smtUnknown;
		Object[] signStorageRef = new Object[] { FIntEncoderSignCertStorage };
		SBUtils.freeAndNil(signStorageRef);
		FIntEncoderSignCertStorage = (TElMemoryCertStorage)signStorageRef[0];
		Object[] cryptStorageRef = new Object[] { FIntEncoderCryptCertStorage };
		SBUtils.freeAndNil(cryptStorageRef);
		FIntEncoderCryptCertStorage = (TElMemoryCertStorage)cryptStorageRef[0];
		fHideContentFields = false;
		String[] boundaryRef = new String[] { fBoundary };
		SBUtils.releaseString(boundaryRef);
		fBoundary = boundaryRef[0];
	}

	public static String getDescription__fpcvirtualclassmethod__(Class cls)
	{
		String result = "";
		result = "SMIME";
		return result;
	}

	/**
	 * Runs clear() so a new handler starts with the defaults set there.
	 */
	public TElMessagePartHandlerSMime(TObject aParams)
	{
		super(aParams);
		clear();
	}

	/**
	 * clear() already frees and nils the decoder objects, so the calls after it see the values
	 * clear() left before the base destructor runs.
	 */
	public void Destroy()
	{
		clear();
		Object[] streamRef = new Object[] { fDecryptedStream };
		SBUtils.freeAndNil(streamRef);
		fDecryptedStream = (TAnsiStringMIMEStream)streamRef[0];
		Object[] signStorageRef = new Object[] { fDecoderSignCertStorage };
		SBUtils.freeAndNil(signStorageRef);
		fDecoderSignCertStorage = (TElCustomCertStorage)signStorageRef[0];
		Object[] cryptStorageRef = new Object[] { fDecoderCryptCertStorage };
		SBUtils.freeAndNil(cryptStorageRef);
		fDecoderCryptCertStorage = (TElCustomCertStorage)cryptStorageRef[0];
		Object[] partRef = new Object[] { fDecoderDecodedPart };
		SBUtils.freeAndNil(partRef);
		fDecoderDecodedPart = (TElMessagePart)partRef[0];
		super.Destroy();
	}

	/**
	 * True for an application/pkcs7-mime or x-pkcs7-mime part that has a Content-Type field,
	 * whatever its smime-type. A null part, a missing field, or an empty type or subtype gives
	 * false.
	 */
	protected final boolean isApplicationPkcsData(TElMessagePart mp)
	{
		String wsContentType = "";
		String wsContentSubType = "";
		TElMessageHeaderField h = null;
		boolean result = false;

		result = false;
		if (mp != null)
		{
			h = mp.getHeader().getField("Content-Type", 0);
			if (h != null)
			{
				wsContentType = mp.getContentType();
				wsContentSubType = mp.getContentSubtype();
				if (((wsContentType != null ? wsContentType.length() : 0) != 0) && ((wsContentSubType != null ? wsContentSubType.length() : 0) != 0))
					if (SBMIME.wideSameText(wsContentType, "application") && (SBMIME.wideSameText(wsContentSubType, "pkcs7-mime") || SBMIME.wideSameText(wsContentSubType, "x-pkcs7-mime")))
						result = true;
			}
		}
		return result;
	}

	/**
	 * Same test as isApplicationPkcsData, plus a case-insensitive comparison of the smime-type
	 * parameter with wsSMimeType.
	 */
	protected final boolean isApplicationPkcsDataSMimeType(TElMessagePart mp, String wsSMimeType)
	{
		String wsContentType = "";
		String wsContentSubType = "";
		TElMessageHeaderField h = null;
		String wsParam = "";
		boolean result = false;
		result = false;
		if (mp != null)
		{
			h = mp.getHeader().getField("Content-Type", 0);
			if (h != null)
			{
				wsContentType = mp.getContentType();
				wsContentSubType = mp.getContentSubtype();
				if (((wsContentType != null ? wsContentType.length() : 0) != 0) && ((wsContentSubType != null ? wsContentSubType.length() : 0) != 0))
					if (SBMIME.wideSameText(wsContentType, "application") && (SBMIME.wideSameText(wsContentSubType, "pkcs7-mime") || SBMIME.wideSameText(wsContentSubType, "x-pkcs7-mime")))
					{
						wsParam = h.getParamValue("smime-type");
						if (SBMIME.wideSameText(wsParam, wsSMimeType))
							result = true;
					}
			}
		}
		return result;
	}

	protected final boolean isApplicationPkcsDataSMimeTypeEnveloped(TElMessagePart mp)
	{
		boolean result = isApplicationPkcsDataSMimeType(mp, cwsEnvelopedData);
		return result;
	}

	protected final boolean isApplicationPkcsDataSMimeTypeSigned(TElMessagePart mp)
	{
		boolean result = isApplicationPkcsDataSMimeType(mp, cwsSignedData);
		return result;
	}

	/**
	 * Recognises S/MIME content by type: application/pkcs7-mime, x-pkcs7-mime and pkcs10;
	 * octet-stream with a PKCS #7 style file extension; or multipart/signed with a PKCS #7
	 * signature protocol. A non-multipart part also counts when any ancestor does, and that check
	 * runs first, recursively up the parents.
	 */
	protected final boolean isSMime(TElMessagePart mp)
	{
		String wsContentType = "";
		String wsContentSubType = "";
		TElMessageHeaderField h = null;
		boolean result = false;
		String wsParam = "";
		int iPos = 0;

		result = false;
		if (mp != null)
		{
			// a non-multipart part counts as S/MIME when any of its parents does
			if (!mp.isMultipart())
			{
				if (mp.getParent() != null)
				{
					result = isSMime(mp.getParent());
					if (result)
						return result;
				}
			}
			h = mp.getHeader().getField("Content-Type", 0);
			if (h != null)
			{
				wsContentType = mp.getContentType();
				wsContentSubType = mp.getContentSubtype();
				if (((wsContentType != null ? wsContentType.length() : 0) != 0) && ((wsContentSubType != null ? wsContentSubType.length() : 0) != 0))
				{
					if (SBMIME.wideSameText(wsContentType, "application"))
					{
						if (SBMIME.wideSameText(wsContentSubType, "pkcs7-mime") || SBMIME.wideSameText(wsContentSubType, "x-pkcs7-mime") ||
							SBMIME.wideSameText(wsContentSubType, "pkcs10"))
						{
							// Possible content types for S/Mime messages
							result = true;
						}
						else if (SBMIME.wideSameText(wsContentSubType, "octet-stream"))
						{
							// generic binary content is recognized by the file name extension
							wsParam = h.getParamValue("filename");
							// Takes the text after the last dot of the filename parameter; for
							// example, smime.p7s yields p7s. A name without a dot is rejected.
							iPos = SBStrUtils.widePosLast(".", wsParam);
							if (iPos > 0)
							{
								wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam != null ? wsParam.length() : 0) - iPos);
								if (SBMIME.wideSameText(wsParam, "p7m") || SBMIME.wideSameText(wsParam, "p7s") ||
									SBMIME.wideSameText(wsParam, "p7c") || SBMIME.wideSameText(wsParam, "p10") ||
									SBMIME.wideSameText(wsParam, "aps"))
									result = true;
							}
						}
					}
					else if (mp.isMultipart())
					{
						// Possible content types for S/Mime messages
						if (SBMIME.wideSameText(wsContentSubType, "signed"))
						{
							wsParam = h.getParamValue("protocol");
							if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature"))
								result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Two cases. A multipart part qualifies when its Content-Type value is exactly
	 * multipart/signed with a PKCS #7 signature protocol. A leaf qualifies when it is an S/MIME
	 * attachment inside such a signed-only parent and is named *.p7s or *.aps, which makes it the
	 * signature part. decoderCheckSign relies on both forms.
	 */
	protected final boolean isSignedOnly(TElMessagePart mp)
	{
		TElMessageHeaderField h;
		String wsParam = "";
		boolean result = false;
		int iPos = 0;
		h = null;
		result = false;
		if (mp != null)
		{
			if (!mp.isMultipart())
			{
				if (mp.isAttachment())
					if (isSMime(mp))
						if ((mp.getParent() != null) && isSignedOnly(mp.getParent()))
						{
							h = mp.getHeader().getField("Content-Disposition", 0);
							if (h != null)
							{
								wsParam = h.getParamValue("filename");
								iPos = SBStrUtils.widePosLast(".", wsParam);
								if (iPos > 0)
								{
									wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam != null ? wsParam.length() : 0) - iPos);
									if (SBMIME.wideSameText(wsParam, "p7s") || SBMIME.wideSameText(wsParam, "aps"))
										result = true;
								}
							}
						}
			}
			else
			{
				h = mp.getHeader().getField("Content-Type", 0);
				if (h != null)
					if (SBMIME.wideSameText(h.getValue(), "multipart/signed"))
					{
						wsParam = h.getParamValue("protocol");
						if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature"))
							result = true;
					}
			}
		}
		return result;
	}

	/**
	 * Multipart half of isSignedOnly, without the case of the leaf signature part.
	 */
	protected final boolean isSignedOnlyClearFormat(TElMessagePart mp)
	{
		TElMessageHeaderField h;
		String wsParam = "";
		boolean result = false;
		// a multipart/signed part with a PKCS #7 signature protocol is a clear-signed S/MIME message

		h = null;
		result = false;
		if (mp != null)
			if (mp.isMultipart())
			{
				h = mp.getHeader().getField("Content-Type", 0);
				if (h != null)
					if (SBMIME.wideSameText(h.getValue(), "multipart/signed"))
					{
						wsParam = h.getParamValue("protocol");
						if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature"))
							result = true;
					}
			}
		return result;
	}

	/**
	 * Signed-only parts, plus S/MIME attachments with smime-type=signed-data whose disposition
	 * filename ends in p7m, p7c or p10.
	 */
	protected final boolean isSigned(TElMessagePart mp)
	{
		TElMessageHeaderField h;
		String wsParam = "";
		boolean result = false;
		int iPos = 0;

		h = null;
		result = false;
		if (mp != null)
		{
			result = isSignedOnly(mp);
			if (!result)
				if (mp.isAttachment())
					if (isSMime(mp))
					{
						h = mp.getHeader().getField("Content-Type", 0);
						if (h != null)
						{
							wsParam = h.getParamValue("smime-type");
							if (SBMIME.wideSameText(wsParam, "signed-data"))
							{
								h = mp.getHeader().getField("Content-Disposition", 0);
								if (h != null)
								{
									wsParam = h.getParamValue("filename");
									iPos = SBStrUtils.widePosLast(".", wsParam);
									if (iPos > 0)
									{
										wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam != null ? wsParam.length() : 0) - iPos);
										if (SBMIME.wideSameText(wsParam, "p7m") || SBMIME.wideSameText(wsParam, "p7c") || SBMIME.wideSameText(wsParam, "p10"))
											result = true;
									}
								}
							}
						}
					}
		}
		return result;
	}

	/**
	 * Returns the first From address of mp in lower case, or an empty string when there is no
	 * header, no From field or no usable address. If From exists only as a raw field, it is parsed
	 * once and replaced in the header by an address list, so later calls find the parsed list
	 * directly.
	 */
	protected final String getSenderAddress(TElMessagePart mp)
	{
		TElMessageHeader h;
		TElMessageHeaderField f;
		TElMailAddressList fromList;
		String result = "";
		TElMailAddress ma;

		fromList = null;
		f = null;
		h = null;
		ma = null;
		result = "";
		if (mp != null)
		{
			h = mp.getHeader();
			if (h != null)
			{
				fromList = h.getMailAddressList(cwsFrom, 0);
				if (fromList == null)
				{
					f = h.getField(cwsFrom, 0);
					if (f == null)
						return result;
					fromList = new TElMailAddressList();

					try
					{
						fromList.parse(f.getBody());
						h.deleteField(cwsFrom, 0);
						fromList.setFieldName(cwsFrom);
						h.addMailAddressList(fromList);
					}
					catch (java.lang.Exception e)
					{
						// defaultExceptionHandler decides whether the exception propagates. If it
						// does not, the half-built list is freed and the method returns an empty
						// address.
						if (SBUtils.defaultExceptionHandler(e))
							throw e;
						Object[] fromListRef = new Object[] { fromList };
						SBUtils.freeAndNil(fromListRef);
						fromList = (TElMailAddressList)fromListRef[0];
					}
				}
				if (fromList != null)
				{
					// Only the first address is used, and an entry that isAddress() rejects yields
					// an empty result.
					ma = fromList.getAddressFromAll(0);
					if ((ma != null) && ma.isAddress())
						result = SBChSUnicode.wideLowerCase(ma.getAddress());
				}
			}
		}
		return result;
	}

	/**
	 * Looks in this handler's part first. When that part has no sender and is not its message's
	 * main part, it falls back to the main part of the parent message; without a part it returns
	 * an empty string.
	 */
	protected final String getSenderAddress()
	{
		String result = "";

		if (fElMessagePart != null)
		{
			result = getSenderAddress(fElMessagePart);
			if ((result != null ? result.length() : 0) == 0)
				if (fElMessagePart.getParentMessage() != null)
					if (fElMessagePart.getParentMessage().getMainPart() != fElMessagePart)
					{
						fElMessagePart.getParentMessage().getFrom();
						result = getSenderAddress(fElMessagePart.getParentMessage().getMainPart());
					}
		}
		else
			result = "";
		return result;
	}

    // Checks the detached signature of a multipart/signed part, records the result
    // and collects the signer certificates into the root handler's storage.
    protected final void decoderCheckSign(TElMessagePartHandlerSMime rootHandler)
    {
        TElCustomCertStorage[] storages = new TElCustomCertStorage[2];
        AnsistringClass st = null;
        String s = "";
        String senderMail = "";
        String sc = "";
        byte[] dat = new byte[0];
        TElMessagePart mp1 = null;
        TElMessagePart mp2 = null;
        int sl = 0;
        int i = 0;
        TElMessageHeader h = null;
        TElSMIMEMessageVerifier vrf = null;
        TAnsiStringMIMEStream ss1 = null;
        boolean proceed = false;
        TElStringList nms = null;
        TElByteArrayList cnl = null;
        TElX509Certificate crt = null;
        int certIndex = 0;
        int il = 0;
        // Runs only in the unchecked state. The state is set to smbsFalse and fDecoderSigned to
        // false first, so every early exit below leaves a failed result. Error bits go to
        // rootHandler, which defaults to this handler.
        if (fDecoderSignIsCorrectly.fpcOrdinal() == 0)
        {
            this.fDecoderSigned = false;
            this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
            if (rootHandler == null)
                rootHandler = this;

            mp1 = fElMessagePart;
            // Error 0x40 means there is no source stream to re-read the signed bytes from; error 1
            // means the part is not a signed-only multipart with at least one child.
            if ((mp1.getStream() == null) || (mp1.getStreamPosBegin() < 0))
                rootHandler.fErrors |= 0x40;
            else
                if (!mp1.isMultipart() || (mp1.getPartsCount() <= 0) || !this.isSignedOnly(mp1))
                rootHandler.fErrors |= 1;
            else
            {
                storages[0] = null;
                storages[1] = null;
                i = 0;
                // Only slot 0 can be filled, from fCertificatesStorage when it is non-empty;
                // without it the verifier runs with no storage set.
                if (this.fCertificatesStorage != null && this.fCertificatesStorage.getCount() > 0)
                {
                    storages[i] = this.fCertificatesStorage;
                    i++;
                }

                if (i <= 0)
                    proceed = false;
                else
                    proceed = true;
                mp2 = null;
                // The signature is expected in the last child, which must be a p7s or aps
                // signature attachment; otherwise error 2 is recorded.
                if (mp1.getPartsCount() > 0 && this.isSMime(mp1))
                {
                    mp2 = mp1.getPart(mp1.getPartsCount() - 1);
                    if (!this.isSignedOnly(mp2))
                        mp2 = null;
                }

                if (mp2 != null)
                {
                    // A lone signature part has nothing to verify, which records error 4.
                    if (mp1.getPartsCount() == 1)
                        rootHandler.fErrors |= 4;
                    else
                    {
                        ss1 = null;
                        TAnsiStringMIMEStream ss2 = new TAnsiStringMIMEStream();
                        try
                        {
                        ss1 = new TAnsiStringMIMEStream(mp2.getBodyLen());
                        byte[] data = mp2.getData();
                        // When the signature part's data was not kept during parsing, its header
                        // is read again from the source stream at the recorded offset and the part
                        // is reparsed, so getData() returns the signature bytes.
                        if ((data != null ? data.length : 0) == 0 && mp2.getStream() != null && (mp2.getStreamPosBegin() > 0) && (mp2.getBodyLen() > 0) && (mp2.getHeader() != null) && (mp2.getHeader().getStreamPosBegin() > 0))
                        {
                            mp1.getStream().setPosition(mp2.getHeader().getStreamPosBegin());
                            st = SBMIME.getHeaderFromStream(mp1.getStream());
                            h = new TElMessageHeader();
                            try
                            {
                                h.setStreamPosBegin(mp2.getHeader().getStreamPosBegin());
                                sc = mp1.getHeaderCharset();
                                String[] charsetRef = new String[1];
                                system.fpc_initialize_array_unicodestring(charsetRef, 0);
                                charsetRef[0] = sc;
                                h.parse(st, charsetRef, false);
                                sc = charsetRef[0];
                                AnsistringClass[] headerRef = new AnsistringClass[1];
                                system.fpc_initialize_array_ansistring(headerRef, 0);
                                headerRef[0] = st;
                                SBUtils.releaseString(headerRef);
                                st = headerRef[0];
                                s = "";
                                h.setBodyLen(mp2.getHeader().getBodyLen());
                                mp2.parse(h, mp1.getStream(), s, mp1.getHeaderCharset(), mp1.getBodyCharset(), (short)(0x1 | 0x2 | 0x4), true, true, false);
                                // the parsed part now owns the header
                                h = null;
                            }
                            finally
                            {
                                Object[] os = new Object[1];
                                os[0] = h;
                                SBUtils.freeAndNil(os);
                                h = (TElMessageHeader) os[0];
                            }
                        }

                        byte[] data1 = mp2.getData();
                        // The signature is still empty after the reload attempt, which records
                        // error 2.
                        if ((data1 != null ? data1.length : 0) <= 0)
                            rootHandler.fErrors |= 2;
                        else
                        {
                        ss1.setMemory(mp2.getData());
                        if (mp1.getPartsCount() <= 0)
                            sl = 0;
                        else
                        {
                            // The signed content is the first child's raw header length (its
                            // getBodyLen) plus its body length, read straight from the source
                            // stream at that header's offset. For a 120-byte header and an
                            // 880-byte body, 1000 bytes are read from where the header starts.
                            sl = mp1.getPart(0).getBodyLen() + mp1.getPart(0).getHeader().getBodyLen();
                        }
                        // With sl of zero the content stream stays empty, and the verifier checks
                        // the signature against no data.
                        if (sl > 0)
                        {
                            ss2.setSize(sl);
                            mp1.getStream().setPosition(mp1.getPart(0).getHeader().getStreamPosBegin());
                            dat = (byte[]) system.fpc_setlength_dynarr_generic(dat,new byte[sl],false, true);
                            mp1.getStream().read(dat, 0, sl);
                            ss2.setMemory(dat);
                        }

                        vrf = new TElSMIMEMessageVerifier(null);
                        vrf.setCryptoProviderManager(this.FCryptoProviderManager);
                        try
                        {
                            try
                            {
                            vrf.setVerificationOptions((short)(vrf.getVerificationOptions() | 0x20));
                            // Without a storage the verifier runs once with its defaults.
                            // Otherwise each non-null slot is tried until one verifies with result
                            // 0, which marks the signature correct.
                            if (!proceed)
                            {
                                if (vrf.verifyDetached(ss2.getMemory(), ss1.getMemory()) == 0)
                                    this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;
                            }
                            else
                            {
                                i = 0;
                                do 
                                {
                                    if (storages[i] != null)
                                    {
                                        vrf.setCertStorage(storages[i]);
                                        if (vrf.verifyDetached(ss2.getMemory(), ss1.getMemory()) == 0)
                                        {
                                            this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;
                                            break;
                                        }

                                    }

                                    i++;
                                }
                                while (i < 2);
                            }

                            // A verification without any certificates in the message never counts
                            // as correct.
                            if ((vrf.getCertificates() == null) || (vrf.getCertificates().getCount() == 0))
                                this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
                            // On failure, all message certificates are still merged into the
                            // root's signer storage, with issuers according to the root's setting,
                            // and error 8 is recorded.
                            if (this.fDecoderSignIsCorrectly.fpcOrdinal() != 2)
                            {
                                TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                SBSMIMECore.mergeCertStorages(signStorages, vrf.getCertificates(), rootHandler.getDecoderIncludeIssuerCertificates());
                                rootHandler.fDecoderSignCertStorage = signStorages[0];
                                rootHandler.fErrors |= 8;
                            }
                            else
                            {
                                // On success the signer must match the sender. An empty sender, or
                                // no certificate whose subject e-mail or alternative name matches,
                                // merges all certificates and sets error 0x10, while the signature
                                // state stays correct.
                                senderMail = this.getSenderAddress();
                                if (senderMail != null)
                                    sl = senderMail.length();
                                else 
                                    sl = 0;
                                if (sl == 0)
                                {
                                    TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                    signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                    SBSMIMECore.mergeCertStorages(signStorages, vrf.getCertificates(), rootHandler.getDecoderIncludeIssuerCertificates());
                                    rootHandler.fDecoderSignCertStorage = signStorages[0];
                                    rootHandler.fErrors |= 0x10;
                                }
                                else
                                {
                                    nms = new TElStringList();
                                    cnl = new TElByteArrayList();
                                    try
                                    {
                                    certIndex = -1;
                                    crt = null;
                                    for (i = 0; i<= vrf.getCertificates().getCount() - 1; i++)
                                    {
                                        crt = vrf.getCertificates().getCertificate(i);
                                        crt.getSubjectRDN().getValuesByOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), cnl);
                                        for (il = 0; il<= cnl.getCount() - 1; il++)
                                            nms.add(SBChSUnicode.wideLowerCase(SBUtils.stringOfBytes(cnl.getItem(il))));
                                        if (nms.indexOf(senderMail) >= 0)
                                        {
                                            certIndex = i;
                                            break;
                                        }

                                        if ((crt.getExtensions().getIncluded() & 0x40) != 0)
                                            if (crt.getExtensions().getSubjectAlternativeName().getContent().containsEmailAddress(senderMail))
                                            {
                                                certIndex = i;
                                                break;
                                            }

                                        // Addresses are collected per certificate; clearing here
                                        // keeps an earlier certificate's addresses from matching a
                                        // later one.
                                        nms.clear();
                                    }
                                    if (certIndex < 0)
                                    {
                                        TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                        signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                        SBSMIMECore.mergeCertStorages(signStorages, vrf.getCertificates(), rootHandler.getDecoderIncludeIssuerCertificates());
                                        rootHandler.fDecoderSignCertStorage = signStorages[0];
                                        rootHandler.fErrors |= 0x10;
                                    }
                                    }
                                    finally
                                    {
                                        Object[] os = new Object[1];
                                        os[0] = nms;
                                        SBUtils.freeAndNil(os);
                                        nms = (TElStringList) os[0];
                                        Object[] os1 = new Object[1];
                                        os1[0] = cnl;
                                        SBUtils.freeAndNil(os1);
                                        cnl = (TElByteArrayList) os1[0];
                                        String[] mailRef = new String[1];
                                        system.fpc_initialize_array_unicodestring(mailRef, 0);
                                        mailRef[0] = senderMail;
                                        SBUtils.releaseString(mailRef);
                                        senderMail = mailRef[0];
                                    }

                                    // Only the matching certificate is added, then, if wanted, its
                                    // issuers. They come first from the message certificates, and
                                    // when that chain ends, from the verifier's storage, starting
                                    // again at the signer.
                                    if (certIndex >= 0)
                                    {
                                        TElCustomCertStorage[] signStorages = new TElCustomCertStorage[1];
                                        signStorages[0] = rootHandler.fDecoderSignCertStorage;
                                        SBSMIMECore.addCertificate(signStorages, vrf.getCertificates(), certIndex);
                                        rootHandler.fDecoderSignCertStorage = signStorages[0];
                                        if (rootHandler.getDecoderIncludeIssuerCertificates() && (vrf.getCertificates() != null))
                                        {
                                            // follow the issuer chain in the message certificates, then in the verifier's storage
                                            i = vrf.getCertificates().getIssuerCertificate(crt);
                                            while (true)
                                            {
                                                if (i < 0)
                                                {
                                                    if (vrf.getCertStorage() == null)
                                                        break;
                                                    crt = vrf.getCertificates().getCertificate(certIndex);
                                                    i = vrf.getCertStorage().getIssuerCertificate(crt);
                                                    while (true)
                                                    {
                                                        if (i < 0)
                                                            break;
                                                        crt = vrf.getCertStorage().getCertificate(i);
                                                        if (!rootHandler.fDecoderSignCertStorage.isPresent(crt))
                                                            rootHandler.fDecoderSignCertStorage.add(crt, false);
                                                        i = vrf.getCertStorage().getIssuerCertificate(crt);
                                                    }
                                                    break;
                                                }
                                                crt = vrf.getCertificates().getCertificate(i);
                                                if (!rootHandler.fDecoderSignCertStorage.isPresent(crt))
                                                    rootHandler.fDecoderSignCertStorage.add(crt, false);
                                                i = vrf.getCertificates().getIssuerCertificate(crt);
                                            }
                                        }

                                    }

                                }

                            }

                            }
                            finally
                            {
                                Object[] os = new Object[1];
                                os[0] = vrf;
                                SBUtils.freeAndNil(os);
                                vrf = (TElSMIMEMessageVerifier) os[0];
                            }
                        }
                        catch (java.lang.Exception e)
                        {
                            // An exception during verification propagates only if
                            // defaultExceptionHandler says so. Otherwise the state keeps the value
                            // set so far, and the temporary streams are still freed.
                            if (SBUtils.defaultExceptionHandler(e))
                                throw e;
                        }
                        }
                        }
                        finally
                        {
                            Object[] os = new Object[1];
                            os[0] = ss2;
                            SBUtils.freeAndNil(os);
                            ss2 = (TAnsiStringMIMEStream) os[0];
                            Object[] os1 = new Object[1];
                            os1[0] = ss1;
                            SBUtils.freeAndNil(os1);
                            ss1 = (TAnsiStringMIMEStream) os1[0];
                        }
                    }

                }
                else 
                    rootHandler.fErrors |= 2;
            }

        }
    }
    
    /**
     * Decodes this handler's part into a plain part after clearing previous results, storages and
     * flags. A clear-signed part is only verified, and decoding succeeds exactly when its
     * signature is correct. An application/pkcs7-mime part is base64-decoded into its data and
     * then unsigned or decrypted; any other part returns false. RootHandler receives error bits
     * and certificates across nesting levels.
     */
    protected final boolean decoderDecode(String HeaderCharset,
    	    String BodyCharset,
    	    short AOptions,
    	    boolean IgnoreHeaderNativeCharset,
    	    boolean IgnoreBodyNativeCharset,
    	    boolean bActivatePartHandlers,
    	    TElMessagePartHandlerSMime RootHandler
    	    ) 
    {
    	boolean decoderDecode;
    	// Shared state for the static helpers below: decode options, charsets, the root handler,
    	// this handler as self, and the working streams msgBody and msgBody64.
    	TSBSMIMECoreDecoderDecodeVars dsDS = new TSBSMIMECoreDecoderDecodeVars();        
    	
    	decoderDecode = false;
    	
    	dsDS.bActivatePartHandlers = bActivatePartHandlers;
    	dsDS.IgnoreBodyNativeCharset = IgnoreBodyNativeCharset;
    	dsDS.BodyCharset = BodyCharset;
    	dsDS.AOptions = AOptions;
    	dsDS.IgnoreHeaderNativeCharset = IgnoreHeaderNativeCharset;
    	dsDS.HeaderCharset = HeaderCharset;
    	dsDS.RootHandler = RootHandler;
    	dsDS.self = this;
    
    	decoderDecode = false;
    	
    	dsDS.fElMessagePart = this.fElMessagePart;
    	
    	Object[] os = new Object[1];
    	os[0] = this.fDecoderDecodedPart;
    	SBUtils.freeAndNil(os);
    	this.fDecoderDecodedPart = (TElMessagePart)os[0];
    	os[0] = this.fDecryptedStream;
    	SBUtils.freeAndNil(os);
    	this.fDecryptedStream = (TAnsiStringMIMEStream)os[0];
    		
    	os[0] = this.fDecoderSignCertStorage;
    	SBUtils.freeAndNil(os);
    	this.fDecoderSignCertStorage = (TElCustomCertStorage)os[0];
    	os[0] = this.fDecoderCryptCertStorage;
    	SBUtils.freeAndNil(os);
    	this.fDecoderCryptCertStorage = (TElCustomCertStorage)os[0];
    
    	
    	this.fDecoderSigned = false;
    	this.fDecoderCrypted = false;
    	this.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsNull;    
    
    	if( (isSignedOnlyClearFormat(dsDS.fElMessagePart) ==true) )
    	{
    		this.fDecoderSigned = true;
    		decoderCheckSign(RootHandler);
    		if( this.fDecoderSignIsCorrectly.fpcOrdinal() != 2 )
    		{
    			decoderDecode = false;
    		}
    		else decoderDecode = true;
    	}
    	else
    	{
    		if( isApplicationPkcsData(dsDS.fElMessagePart) == true)
    		{        
    			// Records whether slot 0 holds a usable storage. Decryption requires one, while
    			// unsigning only tries it after the first verification.
    			dsDS.bIsCertStorages = assignCertStorages(dsDS);
    			dsDS.msgBody = null;
    			dsDS.smBase64Encoder = null;
    			dsDS.msgBody64 = null;
                
    			try
    			{
    				// loadMessagePartBody returns false when this handler's part is not a body.
    				// That ends decoding with false, and the finally block still frees the
    				// streams.
    				if( !loadMessagePartBody(dsDS) ) return false;
    				
    				// smime-type=signed-data is unsigned directly. When the second check matches,
    				// unsigning is tried first and decryption follows if it throws; otherwise the
    				// part is decrypted.
    				if( isApplicationPkcsDataSMimeTypeSigned(dsDS.fElMessagePart) == true)
    				{
    					TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
    					decoderDecode = unSignPart(dsDS, dsDS.fElMessagePart, parts);
    					fDecoderDecodedPart = parts[0];
    				}        
    				else
    				{            
    					if( isApplicationPkcsDataSMimeType(dsDS.fElMessagePart,"") )
    					{            
                            try
                			{    
                				TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
                				decoderDecode = unSignPart(dsDS, dsDS.fElMessagePart, parts);
                				fDecoderDecodedPart = parts[0];
                			}
                			catch( Exception e)
                			{
                				if( SBUtils.defaultExceptionHandler(e) )
                					throw e;
                				// Not a signed part: fall back to decryption
                				checkIsCertStorages(dsDS);
                				TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
                				decoderDecode = decryptPart(dsDS, dsDS.fElMessagePart, parts);
                				fDecoderDecodedPart = parts[0];
                			}
    					}
    					else
    					{
       						checkIsCertStorages(dsDS);    
       						TElMessagePart[] parts = new TElMessagePart[]{fDecoderDecodedPart};
       						decoderDecode = decryptPart(dsDS, dsDS.fElMessagePart, parts);
       						fDecoderDecodedPart = parts[0];
    					}
    				}        
    				// Only the root handler exposes the result as fDecodedPart; nested handlers
    				// keep it for the decryptPart call that started them.
    				if( (this.fDecoderDecodedPart != null) && (this == RootHandler) )
    				{            
    					this.fDecodedPart = this.fDecoderDecodedPart;
    					this.fDecoderDecodedPart = null;            
    				}
    			}        
    			finally
    			{            
    				Object[] fs = new Object[1];
    				// The decoded part was parsed from msgBody64. When it still uses that stream,
    				// it is told to dispose of it instead of the stream being freed here.
    				if( (this.fDecodedPart != null) && (this.fDecodedPart.getStream() == dsDS.msgBody64) )
    					this.fDecodedPart.setDisposeStream( true );
    				else 
    				{
    					fs[0] = dsDS.msgBody64;
    					SBUtils.freeAndNil(fs);
    					dsDS.msgBody64 = (TAnsiStringMIMEStream)fs[0];
    				}
                        
    				fs[0] = dsDS.msgBody;
    				SBUtils.freeAndNil(fs);
    				dsDS.msgBody = (TAnsiStringMIMEStream)fs[0];            
    				fs[0] = dsDS.smBase64Encoder;
    				SBUtils.freeAndNil(fs);
    				dsDS.smBase64Encoder = (TElBase64Stream)fs[0];
    			}
    		}
    	}
        
    	return decoderDecode;
    }
    
    /**
     * Decryption needs a non-empty certificate storage, so this guard throws before decryptPart
     * when assignCertStorages found none.
     */
    public static final void checkIsCertStorages(TSBSMIMECoreDecoderDecodeVars state)
    {
    	if( state.bIsCertStorages == false )
    		throw new ElSMimeException("Certificate storage not specified or the storage is empty.");
    }
    
    /**
     * Makes sure the part's decoded body is in getData(). Data already present is kept and only
     * its size recorded; otherwise the base64 body is read from the source stream at the part's
     * offset and decoded. It creates msgBody and msgBody64, which decoderDecode frees later, and
     * clears msgBody64 afterwards so the helpers can reuse it as their output buffer.
     */
    public static final boolean loadMessagePartBody(TSBSMIMECoreDecoderDecodeVars state)
    {
        boolean loadMessagePartBody;
    	
    	loadMessagePartBody = false;
    	if( state.self.isBody() == false) return loadMessagePartBody;
    
    	state.fElMessagePart.setDataStream( null );
    	
    	state.msgBody = new TAnsiStringMIMEStream();
    	state.msgBody64 = new TAnsiStringMIMEStream();    
    	
    	if( (state.fElMessagePart.getData() == null? 0: state.fElMessagePart.getData().length) > 0)
    	{
    	    state.fElMessagePart.setDataSize( (state.fElMessagePart.getData() == null? 0: state.fElMessagePart.getData().length) );									    
    	}
    	else
    	{
    		// Without data and without a body in the stream, nothing is loaded, yet the method
    		// still reports success.
    		if( (state.fElMessagePart.getStream() != null) && (state.fElMessagePart.getBodyLen() > 0) )
    		{
    			// Read the base64 body from the source stream and decode it into msgBody
    			state.msgBody64.setSize(state.fElMessagePart.getBodyLen() );
    			state.fElMessagePart.getStream().setPosition( state.fElMessagePart.getStreamPosBegin() );
    			state.Tmp = (byte[])system.fpc_setlength_dynarr_generic(state.Tmp, new byte[(int)(state.msgBody64.getSize())], false, true);
    			state.fElMessagePart.getStream().read( state.Tmp, 0, (int)state.msgBody64.getSize() );
    			state.msgBody64.setMemory( state.Tmp);
    			state.smBase64Encoder = new TElBase64Stream(state.msgBody64, -1, 0);            
    			// Base64 yields three bytes per four characters, so a 1000-byte encoded body
    			// reserves 750 bytes; line breaks in the input make this an upper bound.
    			state.msgBody.setCapacity((state.msgBody64.getSize() >>> 2) * 3);
    			state.smBase64Encoder._CopyTo( state.msgBody,0 );
    			state.msgBody.squeeze();
    			Object[] os = new Object[1];
    			os[0] = state.smBase64Encoder;
    			SBUtils.freeAndNil(os);
    			state.smBase64Encoder = (TElBase64Stream)os[0];            
    			state.msgBody64.clear( 0 );
    			
    			state.fElMessagePart.setData( state.msgBody.getMemory());
    			state.fElMessagePart.setDataSize( (state.fElMessagePart.getData() == null? 0: state.fElMessagePart.getData().length) );
    			
    			state.msgBody.clear( 0 );
    		}            
    	}
    	loadMessagePartBody = true;
    	return loadMessagePartBody;    
    }
    
    /**
     * Fills the two-slot storage array. Slot 0 gets fCertificatesStorage when it holds
     * certificates, and slot 1 always stays null. Returns whether slot 0 was filled.
     */
    public static final boolean assignCertStorages(TSBSMIMECoreDecoderDecodeVars state)
    {
        boolean assignCertStorages;
    	int i;
    
    	assignCertStorages = false;
    	
    	state.CertStorages[0] = null;
    	state.CertStorages[1] = null;
    
    	i = 0;
    	
    	if( (state.self.fCertificatesStorage != null) && (state.self.fCertificatesStorage.getCount() > 0) )
    	{
    		state.CertStorages[i] = state.self.fCertificatesStorage;
    		i++;
    	}
        
    	if( i <= 0 ) assignCertStorages = false;
    	else assignCertStorages = true;
    	
    	return assignCertStorages;    
    }
    
    
    /*
    ' <summary>
    ' Decrypts the data of the handled message part and parses the decrypted content
    ' </summary>
    ' <param name="mp">Message part whose data is decrypted</param> 
    ' <param name="res_mp">Receives the parsed (and, if nested, further decoded) part</param>
    ' <returns>TRUE if the decrypted part was parsed successfully</returns>
    */
    public static final boolean decryptPart(TSBSMIMECoreDecoderDecodeVars state, TElMessagePart mp, /*out*/ TElMessagePart[] resMp)
    {
        boolean decryptPart;
    	TSBInteger OutSize;
    	AnsistringClass Astr;
    	String Str;
    	String ACharset;
    	byte[] vBuff;
    	
    	boolean bBool;
    	int i;
    	int iErrCode;
    	int iPos; 
    	Object o;
    	TElMessageHeader h;
    	
    	TElMessagePartHandlerSMime sMime;
    	TElX509Certificate cer;
    
    	
    	decryptPart = false;     
    	
    	// Set before the attempt, so decoderIsCrypted reports true even when decryption fails.
    	state.self.fDecoderCrypted = true;
    	
    	h = null;
    
        {
    		OutSize=new TSBInteger();
    		Astr=null;
    		Str="";
    		ACharset="";vBuff=new byte[0];
    		
    		bBool=false;
    		
    		i=0;iErrCode=0;iPos=0;
    		
    		o=null;
    		h= null;
    		sMime= null;
    		
    		cer = null;        
    	}
        {
    		// One decryptor serves both the size query and the real decryption; the finally block
    		// frees it together with any header not yet handed over.
    		TElMessageDecryptor smDecryptor = new TElMessageDecryptor(null);        
    		smDecryptor.setCryptoProviderManager( state.self.FCryptoProviderManager);
            
    		try
    		{
                // Query the size of the decrypted data
    			TSBInteger.assign(0).fpcDeepCopy(OutSize);
    
    			vBuff = SBUtils.emptyArray();
                
    			// Size query: an empty output buffer must make the decryptor answer
    			// SB_MESSAGE_ERROR_BUFFER_TOO_SMALL with the needed size in OutSize. Any other
    			// code, or a size of zero or less, throws.
    			iErrCode = smDecryptor.decrypt( state.fElMessagePart.getData(), vBuff, OutSize );            
    			if( (iErrCode != SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL) || ((TSBInteger.greater(OutSize, 0)) == false) )
                {
    				if( iErrCode != SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL )
    					throw new ElSMimeException(SBStrUtils.format("Decrypt message error code: %d", new Object[] { iErrCode }));
    				
    				if( (TSBInteger.lower_or_equal(OutSize,0)) == true )
    					throw new ElSMimeException("Decrypt message error: can not calculate destination buffer size.");
    			}

    			((TElCustomMIMEStream)state.msgBody64).setSize((TSBInteger.assign(OutSize)));            
    			// Keeps the size so every storage attempt starts with the full buffer size,
    			// because each decrypt call overwrites OutSize.
    			iPos = TSBInteger.assign(OutSize);	  
    
    			bBool = false;
    			
    			iErrCode = 0;
    
    			// Tries storage slots 0 and 1 in order. The first one that decrypts with code 0
    			// wins and trims msgBody64 to the decrypted length; a failed attempt resets the
    			// stream size to 0.
    			for( i = 0; i <= 1; i++ )
    			{
    				if( state.CertStorages[i] != null )
    				{                
    					smDecryptor.setCertStorage( state.CertStorages[i]);                
    					TSBInteger.assign(iPos).fpcDeepCopy(OutSize);
    
    					vBuff = state.msgBody64.getMemory();
                        
    					iErrCode = smDecryptor.decrypt( mp.getData(), vBuff, OutSize);                
    					state.msgBody64.setMemory( vBuff );
    					if( iErrCode == 0 )
    					{
    						bBool = true;                    
    						((TElCustomMIMEStream)state.msgBody64).setSize((TSBInteger.assign(OutSize)));
    						break;
    					}
    					((TElCustomMIMEStream)state.msgBody64).setSize(0);
    				}
                }
    
    			// After every slot has failed, the last error code decides the message, and
    			// SB_MESSAGE_ERROR_NO_CERTIFICATE gets a readable text.
    			if( bBool == false )
    			{
    				if( iErrCode != SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE )
    					throw new ElSMimeException(SBStrUtils.format("Decrypt message error code: %d", new Object[] { iErrCode }));
    				else throw new ElSMimeException("Certificate needed to decode the message was not found.");
    			}

    			// The certificate that decrypted the message is recorded in the root's recipient
    			// storage. Its issuer chain from the same storage follows when this handler's
    			// issuer setting is on.
    			if( smDecryptor.getUsedCertificate() >= 0 )
    			{                
    				TElCustomCertStorage[] storages = new TElCustomCertStorage[]{state.RootHandler.fDecoderCryptCertStorage};
    				SBSMIMECore.addCertificate(storages, smDecryptor.getCertStorage(), smDecryptor.getUsedCertificate() );
    				state.RootHandler.fDecoderCryptCertStorage = storages[0];
    
    				if( (state.self.getDecoderIncludeIssuerCertificates() == true) && (smDecryptor.getCertStorage() != null) )   
                    {
    					cer = smDecryptor.getCertStorage().getCertificate(smDecryptor.getUsedCertificate() );
    
    					i = smDecryptor.getCertStorage().getIssuerCertificate(cer );            
    					while( i >= 0 )
    					{
    						cer = smDecryptor.getCertStorage().getCertificate(i );
    						
    						if( state.RootHandler.fDecoderCryptCertStorage.isPresent(cer) == false)
    							state.RootHandler.fDecoderCryptCertStorage.add(cer,false );
    						
    						i = smDecryptor.getCertStorage().getIssuerCertificate(cer );
    					}
    				}            
                }
    			else throw new ElSMimeException("Certificate needed to decode the message was not found.");

    			// The decrypted bytes form a MIME entity: its header is parsed with the header
    			// charset, and the part is then parsed from msgBody64.
    			Astr = SBMIME.getHeaderFromStream(state.msgBody64);            
    			h = new TElMessageHeader();                     
    			
    			ACharset = state.HeaderCharset;
    			
    			h.parse(Astr ,new String[]{ state.HeaderCharset},state.IgnoreHeaderNativeCharset);
    
    			SBUtils.releaseString(new AnsistringClass[]{Astr});
                
    			// With option bit 1, the header records its span as starting at 0 and ending at
    			// the stream position reached after the header was read.
    			if( (state.AOptions & 1) == 1 )
    			{                        
    				h.setStreamPosBegin( 0 );
    				h.setBodyLen( (int)state.msgBody64.getPosition() );                
    			}


    			resMp[0] = TElMessagePart.createPartForHeader(h, state.fElMessagePart.getParentMessage(), state.fElMessagePart.getParent());
    			Str = "";
    			// The value 2 is ORed into the parse options. A non-zero parse result makes the
    			// outcome false, but processing continues with the part.
    			if( resMp[0].parse(h, state.msgBody64, Str, state.HeaderCharset, state.BodyCharset,(short)(state.AOptions | 2),state.IgnoreHeaderNativeCharset, state.IgnoreBodyNativeCharset,state.bActivatePartHandlers ) != 0 )
    				decryptPart = false;
    			else decryptPart = true;
    
    			// The header now belongs to the new part, so the finally block no longer frees it.
    			h = null;
    			// When the decrypted part has its own S/MIME handler and handlers are active, its
    			// result is folded in. A part that is not pkcs7 data contributes its signature
    			// state if it is signed-only. A nested pkcs7 layer is decoded recursively with
    			// options 7 and the same root. Its decoded part then replaces the intermediate
    			// one, which is freed.
    			if( (resMp[0].getMessagePartHandler() != null) && ((resMp[0].getMessagePartHandler() instanceof TElMessagePartHandlerSMime)) && (state.bActivatePartHandlers == true) )
    			{            
    				sMime = (TElMessagePartHandlerSMime)resMp[0].getMessagePartHandler();                        
    				if( sMime.isApplicationPkcsData(resMp[0]) == false)
    				{                        
    					if( sMime.decoderIsSignedOnly() == true)
    					{  
    						state.self.fDecoderSigned = true;
    						// A state with ordinal 1 already recorded on this handler is not
    						// overwritten by the nested handler's state.
    						if( state.self.fDecoderSignIsCorrectly.fpcOrdinal() != 1 )
    							state.self.fDecoderSignIsCorrectly = sMime.fDecoderSignIsCorrectly;                    
    						if( state.self.fDecoderSignIsCorrectly.fpcOrdinal() != 2 )
    							decryptPart = false;
    						else decryptPart = true;
    					}
    					else decryptPart = true;
    					return decryptPart;
    				}
    
    				// The recursion shares RootHandler, so error bits and certificates from the
    				// inner layer accumulate in the same place.
    				decryptPart = sMime.decoderDecode(state.HeaderCharset, state.BodyCharset,(short)7,state.IgnoreHeaderNativeCharset, state.IgnoreBodyNativeCharset,state.bActivatePartHandlers, state.RootHandler);                
    				if( sMime.getDecoderDecodedPart() == null )
    					return decryptPart;
                
    				if( sMime.fDecoderSigned == true)
    				{                    
    					state.self.fDecoderSigned = sMime.fDecoderSigned;
    					if( state.self.fDecoderSignIsCorrectly.fpcOrdinal() != 1 )
    						state.self.fDecoderSignIsCorrectly = sMime.fDecoderSignIsCorrectly;
    				}
    				mp = resMp[0];
    				// Takes ownership of the nested handler's result; setting it to null there
    				// keeps the nested handler from freeing it.
    				resMp[0] = sMime.getDecoderDecodedPart();                                                
    				sMime.setDecoderDecodedPart( null );
    				
    				Object[] os = new Object[1];
    				os[0] = mp;
    				SBUtils.freeAndNil(os);
    				mp = (TElMessagePart)os[0];
    				return decryptPart;
                }            
            }        
    		finally
            {            
    			Object[] os = new Object[1];
    			os[0] = h;
    			SBUtils.freeAndNil(os);
    			h = (TElMessageHeader)os[0];
                
    			os[0] = smDecryptor;
    			SBUtils.freeAndNil(os);
    			smDecryptor = (TElMessageDecryptor)os[0];
            }
        }
        
    	// Reached when the decrypted part has no S/MIME handler or handlers are inactive; resMp
    	// then holds the parsed part as is.
    	return decryptPart;
    }

/**
 * A part handler for processing S/MIME parts inside a mail message.
 * 
 */


	/**
	 * Checks the sender's e-mail address in the certificates 
	 * in the verifier's Certificates collection.
	 *
	 * @param frame the variables shared with the unsigning routine
	 * @param SenderMail an e-mail address to check
	 * @return true if the check is passed, false otherwise.
	 */
	public static final boolean checkSender(TSBSMIMECoreUnSignPartVars frame, String SenderMail)
	{
		boolean result = false;
		TElStringList SL;
		TElByteArrayList ValueList = null;
		int n = 0;
		TElX509Certificate Cert;
		int CertIdx;
		int iSL = 0;
		boolean bFound;
		result = false;
		// Without any certificates in the message, the signature cannot be tied to a sender. The
		// state becomes smbsFalse unless it is already correct, and false is returned.
		if (((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates() == null || ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCount() == 0)
		{
			if (frame.parentFrame.self.fDecoderSignIsCorrectly.fpcOrdinal() != 2)
				frame.parentFrame.self.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsFalse;
			return result;
		}
		// Only a zero verify code marks the signature correct; codes 8272 and 8273 reach this
		// method but leave the state as it is.
		if (frame.iErrCode == 0)
			frame.parentFrame.self.fDecoderSignIsCorrectly = TElSMimeBoolState.smbsTrue;

		// Sender matching follows decoderCheckSign: lower-cased subject e-mail values first, then
		// the subject alternative name, stopping at the first matching certificate.
		if (SenderMail != null && SenderMail.length() != 0)
		{
			SL = new TElStringList();
			ValueList = new TElByteArrayList();
			CertIdx = -1;
			Cert = null;
			try
			{
				for (n = 0; n <= ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCount() - 1; n++)
				{
					Cert = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCertificate(n);
					Cert.getSubjectRDN().getValuesByOID(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), ValueList);
					for (iSL = 0; iSL <= ValueList.getCount() - 1; iSL++)
						SL.add(SBChSUnicode.wideLowerCase(SBUtils.stringOfBytes(ValueList.getItem(iSL))));
					if (SL.indexOf(SenderMail) >= 0)
					{
						CertIdx = n;
						break;
					}
					if ((Cert.getExtensions().getIncluded() & 0x40) != 0)
					{
						if (Cert.getExtensions().getSubjectAlternativeName().getContent().containsEmailAddress(SenderMail))
						{
							CertIdx = n;
							break;
						}
					}
					SL.clear();
				}

				if (CertIdx >= 0)
					bFound = true;
				else
				{
					// no certificate matches the sender: keep the signer's certificates
					if (frame.vCertStorage == null)
					{
						// Both the merge and error 0x10 happen only while frame.vCertStorage is
						// still null, that is, on the first unsuccessful check of this unsigning
						// run.
						TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
						storages[0] = frame.vCertStorage;
						SBSMIMECore.mergeCertStorages(storages, ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates(), frame.parentFrame.RootHandler.getDecoderIncludeIssuerCertificates());
						frame.vCertStorage = storages[0];
						frame.vErrors |= 0x10;
					}
					bFound = false;
				}
			}
			finally
			{
				Object[] slRef = new Object[] { SL };
				SBUtils.freeAndNil(slRef);
				SL = (TElStringList)slRef[0];
				Object[] valueListRef = new Object[] { ValueList };
				SBUtils.freeAndNil(valueListRef);
				ValueList = (TElByteArrayList)valueListRef[0];
			}

			// The matched certificate goes into the run's signer storage, followed by its issuers
			// from the message certificates. After those come issuers from the verifier's storage,
			// starting again at the matched certificate.
			if (bFound)
			{
				TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
				storages[0] = frame.vCertStorage;
				SBSMIMECore.addCertificate(storages, ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates(), CertIdx);
				frame.vCertStorage = storages[0];
				if (frame.parentFrame.RootHandler.getDecoderIncludeIssuerCertificates() && ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates() != null)
				{
					for (n = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getIssuerCertificate(Cert); n >= 0; n = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getIssuerCertificate(Cert))
					{
						Cert = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCertificate(n);
						if (!frame.vCertStorage.isPresent(Cert))
							frame.vCertStorage.add(Cert, false);
					}
					if (((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage() != null)
					{
						Cert = ((TElCustomCertStorage)((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates()).getCertificate(CertIdx);
						for (n = ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage().getIssuerCertificate(Cert); n >= 0; n = ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage().getIssuerCertificate(Cert))
						{
							Cert = ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertStorage().getCertificate(n);
							if (!frame.vCertStorage.isPresent(Cert))
								frame.vCertStorage.add(Cert, false);
						}
					}
				}
				result = true;
			}
		}
		else
		{
			// no sender address: keep the signer's certificates
			TElCustomCertStorage[] storages = new TElCustomCertStorage[1];
			// Error 0x10 is recorded in the run's local bits; unSignPart adds them to the root
			// only when no sender check succeeded.
			storages[0] = frame.vCertStorage;
			SBSMIMECore.mergeCertStorages(storages, ((TElMessageVerifier)frame.sMimeMsgVerifier).getCertificates(), frame.parentFrame.RootHandler.getDecoderIncludeIssuerCertificates());
			frame.vCertStorage = storages[0];
			frame.vErrors |= 0x10;
		}

		return result;
	}

	/**
	 * Verifies an opaque signed-data body and parses the content it carries into res_mp[0], with
	 * the content written into parentFrame.msgBody64. Signer certificates go into a local storage
	 * merged into the root's signer storage. Local error bits reach the root unless the sender
	 * check passed. Codes 8272 and 8273 count as success with root bits 0x80 and 0x100; other
	 * failures throw.
	 */
	public static final boolean unSignPart(TSBSMIMECoreDecoderDecodeVars parentFrame, TElMessagePart mp, TElMessagePart[] res_mp)
	{
		boolean result;
		TSBSMIMECoreUnSignPartVars nestedVars = new TSBSMIMECoreUnSignPartVars();
		TElMessageHeader IH;
		TSBInteger OutSize = new TSBInteger();
		String SenderMail;
		AnsistringClass AStr;
		String Str;
		byte[] vBuff;
		boolean bBool;
		int n = 0;

		nestedVars.parentFrame = parentFrame;
		bBool = false;
		IH = null;
		result = false;

		SenderMail = "";

		parentFrame.self.fDecoderSigned = true;

		SenderMail = parentFrame.self.getSenderAddress();
		nestedVars.vErrors = 0;

		AStr = null;
		Str = "";
		nestedVars.vCertStorage = null;
		IH = null;

		nestedVars.sMimeMsgVerifier = new TElSMIMEMessageVerifier(null);
		try {
			((TElMessageProcessor)nestedVars.sMimeMsgVerifier).setCryptoProviderManager(parentFrame.self.FCryptoProviderManager);
			((TElMessageVerifier)nestedVars.sMimeMsgVerifier).setVerificationOptions((short)(((TElMessageVerifier)nestedVars.sMimeMsgVerifier).getVerificationOptions() | 0x20));

			TSBInteger.assign(0).fpcDeepCopy(OutSize);
			vBuff = SBUtils.emptyArray();
			// Size query as in decryptPart: an empty buffer must produce
			// SB_MESSAGE_ERROR_BUFFER_TOO_SMALL and a positive OutSize.
			nestedVars.iErrCode = nestedVars.sMimeMsgVerifier.verify(mp.getData(), vBuff, OutSize);
			if (nestedVars.iErrCode != SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL || !TSBInteger.greater(OutSize, 0))
			{
				if (nestedVars.iErrCode != SBMessages.SB_MESSAGE_ERROR_BUFFER_TOO_SMALL)
					throw new ElSMimeException("Verify message error code: %d", new Object[] { nestedVars.iErrCode });
				if (TSBInteger.lower_or_equal(OutSize, 0))
					throw new ElSMimeException("Verify message error: can not calculate destination buffer size.");
			}

			((TElStream)parentFrame.msgBody64).setSize(TSBInteger.assign(OutSize));

			bBool = false;
			vBuff = ((TElCustomMemoryMIMEStream)parentFrame.msgBody64).getMemory();
			// The second call extracts the content into msgBody64's buffer, and the filled array
			// is stored back with setMemory.
			nestedVars.iErrCode = nestedVars.sMimeMsgVerifier.verify(mp.getData(), vBuff, OutSize);
			((TElCustomMemoryMIMEStream)parentFrame.msgBody64).setMemory(vBuff);

			// Codes 0, 8272 and 8273 lead to a sender check only when the verifier reports at
			// least one certificate ID.
			switch (nestedVars.iErrCode)
			{
				case 0:
				case 8272:
				case 8273:
					if (((TElMessageVerifier)nestedVars.sMimeMsgVerifier).getCertIDCount() > 0)
						bBool = checkSender(nestedVars, SenderMail);
					break;
			}

			// The signing time is stored whatever the outcome of verification.
			Date signiningTime = ((TElMessageVerifier)nestedVars.sMimeMsgVerifier).getSigningTime();
			parentFrame.self.FDecoderSignTime = signiningTime;
			
			// When the first pass did not pass the sender check, the caller's storage is tried.
			// Only slot 0 is used, and OutSize is reset to the current buffer size before the
			// call.
			if (!bBool && parentFrame.bIsCertStorages)
			{
				for (n = 0; n <= 0; n++)
				{
					if (parentFrame.CertStorages[n] != null)
					{
						((TElMessageVerifier)nestedVars.sMimeMsgVerifier).setCertStorage(parentFrame.CertStorages[n]);

						TSBInteger.assign((int)((TElStream)parentFrame.msgBody64).getSize()).fpcDeepCopy(OutSize);
						vBuff = ((TElCustomMemoryMIMEStream)parentFrame.msgBody64).getMemory();
						nestedVars.iErrCode = nestedVars.sMimeMsgVerifier.verify(mp.getData(), vBuff, OutSize);
						((TElCustomMemoryMIMEStream)parentFrame.msgBody64).setMemory(vBuff);

						if (nestedVars.iErrCode == 0)
						{
							bBool = checkSender(nestedVars, SenderMail);
							if (bBool)
								break;
						}
					}
				}
			}

			// Unless the signature ended up correct: codes 8272 and 8273 still count as success
			// with error bits on the root. A zero code, meaning no certificate IDs or no
			// certificates for checkSender, is reported as a missing storage, and other codes
			// throw.
			if (parentFrame.self.fDecoderSignIsCorrectly.fpcOrdinal() != 2)
			{
				if (nestedVars.iErrCode != 8272 && nestedVars.iErrCode != 8273)
				{
					if (nestedVars.iErrCode == 0)
						throw new ElSMimeException("Certificate storage not specified or the storage is empty.")
							;
					else if (nestedVars.iErrCode == SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE)
						throw new ElSMimeException("Certificate needed to sign the message was not found.");
					else
					{
						throw new ElSMimeException("Verify message error code: %d", new Object[] { nestedVars.iErrCode });
					}
				}
				else
				{
					result = true;
					if (nestedVars.iErrCode == 8272)
						parentFrame.RootHandler.fErrors |= 0x80;
					else if (nestedVars.iErrCode == 8273)
						parentFrame.RootHandler.fErrors |= 0x100;
				}
			}

			((TElStream)parentFrame.msgBody64).setSize(TSBInteger.assign(OutSize));

			//merge certificates from different storage
			if (parentFrame.RootHandler.fDecoderSignCertStorage != null)
			{
				// If the root already has a signer storage, this run's certificates are merged
				// into it. Otherwise the local storage itself is handed over, and nulling it stops
				// the finally block from freeing it.
				TElCustomCertStorage[] fDecoderSignCertStorage = new TElCustomCertStorage[1];
				fDecoderSignCertStorage[0] = parentFrame.RootHandler.fDecoderSignCertStorage;
				SBSMIMECore.mergeCertStorages(fDecoderSignCertStorage, nestedVars.vCertStorage, true);
				parentFrame.RootHandler.fDecoderSignCertStorage = fDecoderSignCertStorage[0];
			}
			else
			{
				parentFrame.RootHandler.fDecoderSignCertStorage = nestedVars.vCertStorage;
				nestedVars.vCertStorage = null;
			}

			// Local errors such as 0x10 reach the root only when the sender check did not pass.
			if (!bBool)
				parentFrame.RootHandler.fErrors |= nestedVars.vErrors;
			((TElStream)parentFrame.msgBody64).setSize(TSBInteger.assign(OutSize));

			// The verified content is parsed as a MIME entity: header first, then the part body
			// from the same stream.
			AStr = SBMIME.getHeaderFromStream(parentFrame.msgBody64);

			IH = new TElMessageHeader();
			parentFrame.ACharset = parentFrame.HeaderCharset;
			String[] ACharsetRef = new String[1];
			system.fpc_initialize_array_unicodestring(ACharsetRef,0);
			ACharsetRef[0] = parentFrame.ACharset;
			IH.parse(AStr, ACharsetRef, parentFrame.IgnoreHeaderNativeCharset);
			parentFrame.ACharset = ACharsetRef[0];
			AnsistringClass[] strhelper_0 = new AnsistringClass[1];
			system.fpc_initialize_array_ansistring(strhelper_0,0);
			strhelper_0[0] = AStr;
			SBUtils.releaseString(strhelper_0);
			AStr = strhelper_0[0];

			if ((parentFrame.AOptions & 1) == 1)
			{
				IH.setStreamPosBegin(0);
				IH.setBodyLen((int)((TElStream)parentFrame.msgBody64).getPosition());
			}

			res_mp[0] = TElMessagePart.createPartForHeader(IH, parentFrame.fElMessagePart.getParentMessage(), parentFrame.fElMessagePart.getParent());
			// Parse results are tested by flipping the sign bit. 0 gives -2147483648 and 1 gives
			// -2147483647, both below -2147483646, so the result is true. 2 gives exactly
			// -2147483646 and -1 gives 2147483647, so the result is false. This replaces any
			// result set earlier.
			Str = "";
			// only the parse results 0 and 1 count as success
			if ((res_mp[0].parse(IH, parentFrame.msgBody64, Str, parentFrame.HeaderCharset, parentFrame.BodyCharset, (short)(parentFrame.AOptions | 2), parentFrame.IgnoreHeaderNativeCharset, parentFrame.IgnoreBodyNativeCharset, parentFrame.bActivatePartHandlers) ^ 0x80000000) >= -2147483646)
				result = false;
			else
				result = true;

			// the header now belongs to the created part
			IH = null;
		}
		finally {
			Object[] verifierRef = new Object[] { nestedVars.sMimeMsgVerifier };
			SBUtils.freeAndNil(verifierRef);
			nestedVars.sMimeMsgVerifier = (TElSMIMEMessageVerifier)verifierRef[0];
			Object[] headerRef = new Object[] { IH };
			SBUtils.freeAndNil(headerRef);
			IH = (TElMessageHeader)headerRef[0];
			Object[] certStorageRef = new Object[] { nestedVars.vCertStorage };
			SBUtils.freeAndNil(certStorageRef);
			nestedVars.vCertStorage = (TElCustomCertStorage)certStorageRef[0];
		}
		return result;
	}

	/**
	 * Returns true for a clear-signed part whose handler is not activated. decoderCheckSign later
	 * reads that part's raw signed bytes from its source stream.
	 */
	protected boolean mustStoreMultiPartSourceData()
	{
		boolean result;
		result = false;
		if (this.fElMessagePart != null && !this.fElMessagePart.getIsActivatedMessagePartHandler() && isSignedOnlyClearFormat(this.fElMessagePart))
			result = true;
		return result;
	}

	protected TElMessagePart getDecoderDecodedPart() 
	{
		TElMessagePart result = null;
		result = fDecoderDecodedPart;
		return result;
	}
	/**
	 * Used by decryptPart to take over a nested handler's result without the nested handler
	 * freeing it.
	 */
	protected void setDecoderDecodedPart(TElMessagePart Value) 
	{
		fDecoderDecodedPart = Value;
	}


	/**
	 * Only the reference is kept; loadCertificates copies from it at the start of each assembly.
	 */
	public final void setEncoderCryptCertStorage(TElCustomCertStorage Value)
	{
		FEncoderCryptCertStorage = Value;
	}

	/**
	 * Only the reference is kept; loadCertificates filters it by private key and sender address at
	 * the start of each assembly.
	 */
	public final void setEncoderSignCertStorage(TElCustomCertStorage Value)
	{
		FEncoderSignCertStorage = Value;
	}

	/**
	 * Specifies whether to use system certificates.
	 */
	public boolean getUseSystemCertificates() 
	{
		boolean result = false;
		result = fUseSystemCertificates;
		return result;
	}
	public void setUseSystemCertificates(boolean Value) 
	{
		fUseSystemCertificates = Value;
	}

	/**
	 * Specifies the certificate storage of the handler.
	 */
	public TElCustomCertStorage getCertificatesStorage() 
	{
		TElCustomCertStorage result = null;
		result = fCertificatesStorage;
		return result;
	}
	public void setCertificatesStorage(TElCustomCertStorage Value) 
	{
		fCertificatesStorage = Value;
	}

	/**
	 * Specifies the provider manager which should be used for cryptographic operations.
	 */
	public TElCustomCryptoProviderManager getCryptoProviderManager() 
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	/**
	 *	Accumulates various error flags of the process.
	 */
	public short getErrors() 
	{
		short result = 0;
		result = fErrors;
		return result;
	}



	// Procedure variable used to dispatch the virtual class method "create" by name
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth) {
			super(meth);
		}

		public CreateProcVar() {
		}

		/**
		 * Passes aParams as the single argument and casts the returned object to the handler type.
		 */
		public final TElMessagePartHandlerSMime invoke(TObject aParams) {
			TElMessagePartHandlerSMime result = null;
			Object[] args = new Object[1];
			args[0] = aParams;
			result = (TElMessagePartHandlerSMime) invokeObjectFunc(args);
			return result;
		}
	}
	/**
	 * Structural check that ignores verification results. It gives false for enveloped parts and
	 * true for multipart/signed with a PKCS #7 signature protocol. It also gives true for an
	 * application/pkcs7-mime signed-data part whose name and disposition filename both end in p7m,
	 * sent as a base64 attachment. decryptPart asks this of a nested handler before taking over
	 * its signature state.
	 */
	public final boolean decoderIsSignedOnly() {
		String wsParam = "";
		boolean result = false;
		Object unused = null;
		int iPos = 0;
		TElMessagePart mp = null;
		result = false;
		if (!decoderIsCrypted()) {
			mp = super.fElMessagePart;
			if (mp != null) {
				TElMessageHeaderField h = mp.getHeader().getField("Content-Type", 0);
				if (h != null) {
					if (!SBMIME.wideSameText(h.getValue(), "multipart/signed")) {
						if (SBMIME.wideSameText(h.getValue(), "application/pkcs7-mime") || SBMIME.wideSameText(h.getValue()
								, "application/x-pkcs7-mime")) {
							wsParam = h.getParamValue("smime-type");
							if (SBMIME.wideSameText(wsParam, "signed-data")) {
								wsParam = h.getParamValue("name");
								iPos = SBStrUtils.widePosLast(".", wsParam);
								if (iPos > 0) {
									wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam == null ? 0 : wsParam.length()) - iPos);
									if (SBMIME.wideSameText(wsParam, "p7m")) {
										h = mp.getHeader().getField("Content-Transfer-Encoding", 0);
										if (h != null && SBMIME.wideSameText(h.getValue(), "base64")) {
											h = mp.getHeader().getField("Content-Disposition", 0);
											if (h != null && SBMIME.wideSameText(h.getValue(), "attachment")) {
												wsParam = h.getParamValue("filename");
												iPos = SBStrUtils.widePosLast(".", wsParam);
												if (iPos > 0) {
													wsParam = SBStrUtils.stringSubstring(wsParam, iPos + 1, (wsParam == null ? 0 : wsParam.length()) - iPos);
													if (SBMIME.wideSameText(wsParam, "p7m")) {
														result = true;
													}
												}
											}
										}
									}
								}
							}
						}
					} else {
						wsParam = h.getParamValue("protocol");
						if (SBMIME.wideSameText(wsParam, "application/pkcs7-signature") || SBMIME.wideSameText(wsParam, "application/x-pkcs7-signature")) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The cached flag wins; otherwise structural checks on the part decide.
	 */
	public final boolean decoderIsSigned() {
		boolean result = false;
		result = fDecoderSigned;
		if (!result) {
			result = isSignedOnly(super.fElMessagePart);
			if (!result) {
				result = isSigned(super.fElMessagePart);
			}
		}
		return result;
	}

	/**
	 * True after decryptPart has run, or when the part is declared as smime-type=enveloped-data.
	 */
	public final boolean decoderIsCrypted() {
		boolean result = false;
		if (!fDecoderCrypted) {
			result = isApplicationPkcsDataSMimeTypeEnveloped(super.fElMessagePart);
		} else {
			result = true;
		}
		return result;
	}

	public TElCustomCertStorage getDecoderSignCertStorage() {
		TElCustomCertStorage result = null;
		result = fDecoderSignCertStorage;
		return result;
	}

	public TElCustomCertStorage getDecoderCryptCertStorage() {
		TElCustomCertStorage result = null;
		result = fDecoderCryptCertStorage;
		return result;
	}

	public boolean getDecoderIncludeIssuerCertificates() {
		boolean result = false;
		result = fDecoderIncludeIssuerCertificates;
		return result;
	}

	public void setDecoderIncludeIssuerCertificates(boolean value) {
		fDecoderIncludeIssuerCertificates = value;
	}

	public boolean getEncoderCrypted() {
		boolean result = false;
		result = fEncoderCrypted;
		return result;
	}

	public void setEncoderCrypted(boolean value) {
		fEncoderCrypted = value;
	}

	public boolean getEncoderSignBeforeCrypt() {
		boolean result = false;
		result = fEncoderSignBeforeCrypt;
		return result;
	}

	/**
	 * Read only in assembleSignedAndEncrypted and the header rewrite, so it matters only when both
	 * signing and encryption are on.
	 */
	public void setEncoderSignBeforeCrypt(boolean value) {
		fEncoderSignBeforeCrypt = value;
	}

	public boolean getEncoderSigned() {
		boolean result = false;
		result = fEncoderSigned;
		return result;
	}

	public void setEncoderSigned(boolean value) {
		fEncoderSigned = value;
	}

	public boolean getEncoderSignOnlyClearFormat() {
		boolean result = false;
		result = fEncoderSignOnlyClearFormat;
		return result;
	}

	/**
	 * The header rewrite and assembleSigned both read this within one assembly, so the
	 * Content-Type written matches the body layout.
	 */
	public void setEncoderSignOnlyClearFormat(boolean value) {
		fEncoderSignOnlyClearFormat = value;
	}

	public String getEncoderMicalg() {
		String result = "";
		result = fEncoderMicalg;
		return result;
	}

	public int getEncoderCryptAlgorithm() {
		int result = 0;
		result = fEncoderCryptAlgorithm;
		return result;
	}

	public int getEncoderCryptBitsInKey() {
		int result = 0;
		result = fEncoderCryptBitsInKey;
		return result;
	}

	public boolean getEncoderIncludeIssuerCertificates() {
		boolean result = false;
		result = fEncoderIncludeIssuerCertificates;
		return result;
	}

	/**
	 * Read by loadCertificates when the internal signing storage is filled.
	 */
	public void setEncoderIncludeIssuerCertificates(boolean value) {
		fEncoderIncludeIssuerCertificates = value;
	}

	public boolean getEncoderSignRootHeader() {
		boolean result = false;
		result = fEncoderSignRootHeader;
		return result;
	}

	/**
	 * Read in state 8 of onAssemble to decide which header fields are claimed.
	 */
	public void setEncoderSignRootHeader(boolean value) {
		fEncoderSignRootHeader = value;
	}

	public Date getEncoderSignTime() {
		Date result = null;
		result = FEncoderSignTime;
		return result;
	}

	/**
	 * Passed to the signer on every sign call.
	 */
	public void setEncoderSignTime(Date value) {
		FEncoderSignTime = value;
	}

	public Date getDecoderSignTime() {
		Date result = null;
		result = FDecoderSignTime;
		return result;
	}

	public boolean getEncoderAlignEncryptedKey() {
		boolean result = false;
		result = FEncoderAlignEncryptedKey;
		return result;
	}

	public void setEncoderAlignEncryptedKey(boolean value) {
		FEncoderAlignEncryptedKey = value;
	}

	public TElCustomCertStorage getEncoderCryptCertStorage() {
		TElCustomCertStorage result = null;
		result = FEncoderCryptCertStorage;
		return result;
	}

	public TElCustomCertStorage getEncoderSignCertStorage() {
		TElCustomCertStorage result = null;
		result = FEncoderSignCertStorage;
		return result;
	}

	public boolean getEncoderIgnoreCertAddress() {
		boolean result = false;
		result = FEncoderIgnoreCertAddress;
		return result;
	}

	/**
	 * With true, every signing certificate that has a private key is used, whatever the sender
	 * address.
	 */
	public void setEncoderIgnoreCertAddress(boolean value) {
		FEncoderIgnoreCertAddress = value;
	}

	/**
	 * The one-element array lets the base method replace the creation parameter, and the possibly
	 * changed value is copied back into the caller's array.
	 */
	protected static boolean isSupportedThisBody__fpcvirtualclassmethod__(Class c, TElMessagePart mp, TObject[] CreateParams) {
		int i = 0;
		boolean result = false;
		TObject[] cparams = new TObject[1];
		cparams[0] = CreateParams[0];
		result = TElMessagePartHandler.isSupportedThisBody__fpcvirtualclassmethod__(c, mp, cparams);
		CreateParams[0] = cparams[0];
		return result;
	}

	/**
	 * This and the following class-method wrappers forward to TElMessagePartHandler with unchanged
	 * arguments.
	 */
	protected static boolean isMessage__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isMessage__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isImage__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isImage__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAudio__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAudio__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isVideo__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isVideo__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAttachment__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAttachment__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isInline__fpcvirtualclassmethod__(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isInline__fpcvirtualclassmethod__(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	/**
	 * Unlike the constructor taking parameters, this one does not call clear(), so fields keep
	 * Java defaults until clear() runs.
	 */
	public TElMessagePartHandlerSMime() {
		TElMessagePartHandlerSMime mime = this;
	}

	/**
	 * Forwards to the base class method of the same name, not to the S/MIME content-type test
	 * above.
	 */
	protected static boolean isSupportedThisContentType(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isSupportedThisContentType(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isMultipart(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isMultipart(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isTextPlain(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isTextPlain(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isText(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isText(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	public static String getDescription(Class c) {
		String result = "";
		result = TElMessagePartHandler.getDescription(c);
		return result;
	}

	/**
	 * Constructs with the given parameters, which runs clear().
	 */
	public static TElMessagePartHandlerSMime create__fpcvirtualclassmethod__(Class c, TObject AParams) {
		TElMessagePartHandlerSMime result = new TElMessagePartHandlerSMime(AParams);
		return result;
	}

	/**
	 * Binds a procedure variable to the method named create__fpcvirtualclassmethod__ with a
	 * (Class, TObject) signature looked up on c. It then invokes that variable with aParams and
	 * returns the created handler.
	 */
	public static TElMessagePartHandlerSMime create(Class c, TObject aParams) {
		CreateProcVar procVar = new CreateProcVar();
		((CreateProcVar) new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TObject.class})).fpcDeepCopy(procVar);
		TElMessagePartHandlerSMime result = procVar.invoke(aParams);
		return result;
	}

	protected static boolean isSupportedThisBody(Class c, TElMessagePart mp, TObject[] CreateParams) {
		int i = 0;
		boolean result = false;
		TObject[] cparams = new TObject[1];
		cparams[0] = CreateParams[0];
		result = TElMessagePartHandler.isSupportedThisBody(c, mp, cparams);
		CreateParams[0] = cparams[0];
		return result;
	}

	protected static boolean isMessage(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isMessage(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isImage(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isImage(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAudio(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAudio(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isVideo(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isVideo(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isAttachment(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isAttachment(c, wsContentType, ContentTypeField, Header);
		return result;
	}

	protected static boolean isInline(Class c, String wsContentType, TElMessageHeaderField ContentTypeField, TElMessageHeader Header) {
		int i = 0;
		boolean result = false;
		result = TElMessagePartHandler.isInline(c, wsContentType, ContentTypeField, Header);
		return result;
	}
}
