/*
 * Builds, encodes and parses a CMC full PKI request made of certificate requests, control
 * attributes, nested CMS content and other messages, all held as sequences in one PKI data object.
 * The add methods append to those sequences and return the new index, the get and remove methods
 * address the same indices, and control attributes are also kept as parsed objects in a parallel
 * list. Saving encodes the PKI data and wraps it in a signed CMS message, signed either by a
 * generated self-issued certificate carrying the main request's key or by the signing storage. The
 * result is then encrypted when encryption certificates are present, and wrapped in PEM text in
 * the other store format. Loading reverses these steps, and the stream and file methods go through
 * the buffer methods using a size query followed by a fill call.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBPKCS7IssuerType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.TObject;

/**
 * 
 * This class represents a full PKI request, together with its control attributes.
 * 
 */
public class TElFullPKIRequest extends TSBBaseObject 
{

	/**
	 * Holds the request, control, CMS and other-message sequences that every getter, adder and
	 * remover works on and that saveToBuffer encodes.
	 */
	TElPKIData FPKIData;
	/**
	 * Only referenced here, never freed by Destroy; it supplies the signing certificates when no
	 * main request is set and is handed to the signed message on loading.
	 */
	TElCustomCertStorage FSigningCertificates;
	/**
	 * Only referenced here, never freed; saving encrypts only when this is non-null and non-empty,
	 * and loading passes it to the decryptor even when null.
	 */
	TElCustomCertStorage FEncryptionCertificates;
	/**
	 * Negative means no main request; otherwise it indexes the request sequence, and saveToBuffer
	 * throws if that entry is not a PKCS#10 request.
	 */
	int FMainRequestIndex;
	/**
	 * loadFromBuffer calls this handler only when its method.code is non-null, that is, when a
	 * handler has been assigned.
	 */
	TSBFullPKISignatureEvent FOnSignature = new TSBFullPKISignatureEvent();
	TSBFullPKIFormat FStoreFormat;
	/**
	 * Parsed control attributes that removeControlAttribute addresses with the same index as the
	 * control sequence in FPKIData, so the two lists must stay in step.
	 */
	ArrayList FControlAttributes;

	/**
	 * Returns a number of requests included in the full request.
	 */
	public final int getRequestCount()
	{
		int result = 0;
		// Counts every tagged request, including non-PKCS#10 ones for which getRequest returns
		// null.
		result = FPKIData.getReqSequence().getCount();
		return result;
	}

	/**
	 * Returns a number of control attributes included in the full request.
	 */
	public final int getControlAttributeCount()
	{
		int result = 0;
		result = FControlAttributes.getCount();
		return result;
	}

	/**
	 * Returns a number of nested CMS messages included in the full request.
	 */
	public final int getCMSCount()
	{
		int result = 0;
		result = FPKIData.getCMSSequence().getCount();
		return result;
	}

	/**
	 * Returns a number of 'other' messages included in the full request.
	 */
	public final int getOtherMessageCount()
	{
		int result = 0;
		result = FPKIData.getOtherMsgSequence().getCount();
		return result;
	}

	/**
	 * Returns a request with a specified index.
	 */
	public final TElCertificateRequest getRequest(int Index)
	{
		TElCertificateRequest result = null;
		result = null;
		// Valid indices run from 0 to count minus one; rethrow lets the checked Exception leave
		// the method without a throws clause.
		if ((Index < 0) || (FPKIData.getReqSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		// only PKCS#10 certification requests are returned
		if (((TElTaggedRequest)(FPKIData.getReqSequence().getItem(Index))).getRequestType().fpcOrdinal() == 1)
			result = ((TElTaggedCertificationRequest)((TElTaggedRequest)(FPKIData.getReqSequence().getItem(Index))).getTaggedCertificationRequest()).getCertificationRequest();
		return result;
	}

	/**
	 * Returns a control attribute with a specified index.
	 */
	public final TElControlAttribute getControlAttribute(int Index)
	{
		TElControlAttribute result = null;
		result = null;
		// This check uses the parsed list, not the control sequence that removeControlAttribute
		// checks.
		if ((Index < 0) || (FControlAttributes.getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		result = (TElControlAttribute)(FControlAttributes.getItem(Index));
		return result;
	}

	/**
	 * Returns a nested CMS message with a specified index.
	 */
	public final TElContentInfo getCMS(int Index)
	{
		TElContentInfo result = null;
		result = null;
		if ((Index < 0) || (FPKIData.getCMSSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		result = ((TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(Index))).getContentInfo();
		return result;
	}

	/**
	 * Returns a nested 'other' message with a specified index.
	 */
	public final TElOtherMsg getOtherMessage(int Index)
	{
		TElOtherMsg result = null;
		result = null;
		if ((Index < 0) || (FPKIData.getOtherMsgSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		result = (TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(Index));
		return result;
	}

	public TElFullPKIRequest()
	{
		super();
		FPKIData = new TElPKIData();
		// -1 means no main request, so a fresh object signs with the signing storage on saving.
		FMainRequestIndex = -1;
		FStoreFormat = TSBFullPKIFormat.fpfBinary;
		FControlAttributes = new ArrayList();
	}

	@Override
	public void Destroy()
	{
		TElControlAttribute Attr = null;
		int i = 0;

		// Frees each parsed control attribute and the PKI data; the two certificate storages are
		// left to whoever assigned them.
		for (i = 0; i <= FControlAttributes.getCount() - 1; i++)
		{
			Attr = (TElControlAttribute)(FControlAttributes.getItem(i));
			Attr = freeAndNil(Attr);
		}

		FControlAttributes = freeAndNil(FControlAttributes);
		FPKIData = freeAndNil(FPKIData);
		super.Destroy();
	}

	/**
	 * Creates a full request from a single simple request.
	 */
	public static TElFullPKIRequest createSimpleRequest(Class<? extends TElFullPKIRequest> CLS, TElCertificateRequest Request)
	{
		TElFullPKIRequest result = null;
		if (Request != null)
		{
			result = new TElFullPKIRequest();
			// addRequest returns the new index (0 here), so the only request also becomes the main
			// request whose key signs on saving.
			result.setMainRequestIndex(result.addRequest(Request));
		}
		else
			result = null;

		return result;
	}

	/**
	 * Creates a full request from a simple request with a separate encryption certificate
	 * storage.
	 */
	public static TElFullPKIRequest createSimpleRequest(Class<? extends TElFullPKIRequest> CLS, TElCertificateRequest Request, TElCustomCertStorage EncryptionCertificates)
	{
		TElFullPKIRequest result = null;
		// A null Request yields null and no storage is assigned.
		result = createSimpleRequest(TElFullPKIRequest.class, Request);
		if (result != null)
			result.setEncryptionCertificates(EncryptionCertificates);

		return result;
	}

	/**
	 * Saves the full request into a buffer.
	 */
	public final boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) 
	{
		TName Name = new TName();
		TSBInteger Sz2 = new TSBInteger();
		byte[] Buf = new byte[0];
		byte[] PubKeyBuf = new byte[0];
		byte[] KeyIdentifier = new byte[0];
		String S = "";
		boolean result = false;
		TElSignedCMSMessage Signer = null;
		TElMessageEncryptor Encryptor = null;
		TElX509CertificateEx Cert = null;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryStream MS = null;
		TElMemoryStream TS = null;
		TElCertificateRequest Req = null;
		TElHashFunction HashFunc = null;
		int Idx = 0;
		int I1 = 0;
		int Sz = 0;

		// Size is in/out: it gives the room available and returns the length needed or written.
		// Each call runs the whole encode, sign, encrypt and armor sequence before checking Size,
		// so a size query costs as much as a real save.
		Buf = setLength(Buf, 0);
		Sz = 0;
		// the first call only reports the required size
		byte[][] BufRef = new byte[][]{ Buf };
		int[] SzRef = new int[]{ Sz };
		// With an empty array this call only reports the needed length in SzRef; the array is then
		// resized and filled by the second call, and the length actually written trims it.
		FPKIData.saveToBuffer(BufRef, 0, SzRef);
		Buf = BufRef[0];
		Sz = SzRef[0];
		Buf = setLength(Buf, Sz);
		BufRef = new byte[][]{ Buf };
		SzRef = new int[]{ Sz };
		FPKIData.saveToBuffer(BufRef, 0, SzRef);
		Buf = BufRef[0];
		Sz = SzRef[0];
		Buf = setLength(Buf, Sz);
		// Sign and encrypt if necessary
		Signer = new TElSignedCMSMessage();
		
		try
		{
			// Gathers the certificates to sign with: the signing storage's contents, or the single
			// generated certificate for the main request.
			CertStorage = new TElMemoryCertStorage(null);
			
			try
			{
				// If main request index is < 0, just add signing certificates
				if (FMainRequestIndex < 0)
				{
					// Without a signing storage the list stays empty, the loop below adds no
					// signatures, and the message is still saved.
					if (getSigningCertificates() != null)
						FSigningCertificates.exportTo(CertStorage);
				}
				else
				{
					Cert = new TElX509CertificateEx(null);
					
					try
					{
						// getRequest also throws for an out-of-range index before the null check
						// is reached.
						Req = getRequest(FMainRequestIndex);
						if (Req == null)
							throw new EElCertificateRequestError("Wrong certificate request index (possibly non-PKCS#10 request referenced)");

						// Create a temporary self-issued certificate
						Name.CommonName = "Dummy Signer";
						Cert.setIssuer(Name);
						Cert.setSubject(Name);
						Cert.setPreserveKeyMaterial(true);
						// The generated certificate carries the request's key material, so the
						// signature below is made with the requested key pair.
						Cert.setKeyMaterial(Req.getKeyMaterial());
						Cert.caGenerate(Req.getSignatureAlgorithm(), 0);
						CertStorage.add(Cert, true);
						// the request has no subject key identifier yet
						if ((Req.getExtensions().getIncluded() & 2) != 2)
						{
							// the hash of the public key becomes the subject key identifier
							HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)(null));
							try
							{
								PubKeyBuf = setLength(PubKeyBuf, 0);
								// Two-call sizing again: the first savePublic reports the key
								// length in Sz2, the second writes it.
								TSBInteger.assign(0).fpcDeepCopy(Sz2);
								Req.getKeyMaterial().savePublic(PubKeyBuf, 0, Sz2);
								PubKeyBuf = setLength(PubKeyBuf, TSBInteger.assign(Sz2));
								Req.getKeyMaterial().savePublic(PubKeyBuf, 0, Sz2);
								PubKeyBuf = setLength(PubKeyBuf, TSBInteger.assign(Sz2));
								HashFunc.update(PubKeyBuf, 0, TSBInteger.assign(Sz2));
								KeyIdentifier = HashFunc.finish();
								PubKeyBuf = releaseArray(PubKeyBuf);
							}
							finally
							{
								HashFunc = freeAndNil(HashFunc);
							}

							// Setting bit 2 marks the extension as included, which changes the
							// caller's request object; a later save finds the bit set and reuses
							// this identifier instead of hashing again.
							Req.getExtensions().setIncluded(Req.getExtensions().getIncluded() | 2);
							Req.getExtensions().getSubjectKeyIdentifier().setCritical(false);
							Req.getExtensions().getSubjectKeyIdentifier().setKeyIdentifier(KeyIdentifier);
						}
						// Read back in both branches so the signer identifier is exactly the value
						// the request carries.
						KeyIdentifier = Req.getExtensions().getSubjectKeyIdentifier().getKeyIdentifier();
					}
					finally
					{
						Cert = freeAndNil(Cert);
					}
				}

				// The encoded PKI data becomes the signed content, typed with the PKI data OID.
				Signer.createNew(Buf, 0, Buf != null ? Buf.length : 0);
				Signer.setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_DATA));
				Signer.setUseUndefSize(false);
				// Add signatures for all included certificates
				for (I1 = 0; I1 <= CertStorage.getCount() - 1; I1++)
				{
					Idx = Signer.addSignature();
					Signer.getSignature(Idx).sign((TElX509Certificate)((ArrayList)CertStorage.getCertificateList()).getItem(I1), null);
					if (FMainRequestIndex >= 0)
					{
						// With a main request each signer is identified by the request's key
						// identifier rather than by the generated certificate.
						Signer.getSignature(Idx).getSigner().setIssuerType(TSBPKCS7IssuerType.itSubjectKeyIdentifier);
						Signer.getSignature(Idx).getSigner().setSubjectKeyIdentifier(KeyIdentifier);
					}
				}

				MS = new TElMemoryStream();
				
				try
				{
					Signer.save(MS);
					MS.setPosition(0);
					if ((FEncryptionCertificates != null) && (FEncryptionCertificates.getCount() > 0))
					{
						Encryptor = new TElMessageEncryptor(null);
						
						try
						{
							TS = new TElMemoryStream();
							
							try
							{
								Encryptor.setCertStorage(FEncryptionCertificates);
								// A non-zero result is an error code and aborts the save with that
								// code in the message.
								I1 = Encryptor.encrypt(MS, TS, 0);
								if (I1 != 0)
									throw new EElCertificateRequestError(SBStrUtils.format("Encryption error %d", new Object[]{I1}));

								TS.setPosition(0);
								// The encrypted bytes go back into MS so the read below takes the
								// output from one stream whether or not encryption ran.
								SBStreams.copyStream(TS, MS, 0, TS.getLength(), true);
								MS.setPosition(0);
							}
							finally
							{
								TS = freeAndNil(TS);
							}
						}
						finally
						{
							Encryptor = freeAndNil(Encryptor);
						}
					}

					// Output length is whatever MS holds, signed or encrypted.
					Buf = setLength(Buf, (int)MS.getLength());
					MS.read(Buf, 0, Buf != null ? Buf.length : 0);
				}
				finally
				{
					MS = freeAndNil(MS);
				}
			}
			finally
			{
				CertStorage = freeAndNil(CertStorage);
			}
		}
		finally
		{
			Signer = freeAndNil(Signer);
		}

		// PEM output
		if (FStoreFormat.fpcOrdinal() == 1)
		{
			// Each line ends with CRLF; the text is stored as UTF-8 bytes.
			S = "-----BEGIN NEW CERTIFICATE REQUEST-----\r\n"
				+ SBEncoding.base64EncodeArray(Buf, true)
				+ "\r\n"
				+ "-----END NEW CERTIFICATE REQUEST-----"
				+ "\r\n";
			Buf = SBStrUtils.strToUTF8(S);
		}

		// Check output buffer size
		if (TSBInteger.greater(TSBInteger.assign(Buf != null ? Buf.length : 0), Size))
		{
			// Too small: Buffer is left untouched, Size gets the needed length and false is
			// returned; for example 1200 bytes of output against Size 0 sets Size to 1200.
			TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
			result = false;
		}
		else
		{
			// Only Size is checked, not StartIndex, so Buffer must have room for Size bytes from
			// StartIndex.
			SBUtils.sbMove(Buf, 0, Buffer, StartIndex, Buf != null ? Buf.length : 0);
			TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
			result = true;
		}

		Buf = releaseArray(Buf);
		return result;
	}

	/**
	 * Loads the full request from a buffer.
	 */
	public final void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) 
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		TElSignedCMSMessage Signer = null;
		TElMessageDecryptor Decryptor = null;
		TElMemoryStream MS = null;
		TElTaggedAttribute Tmp = null;
		TElControlAttribute Attr = null;
		boolean Decrypted = false;
		int I = 0;
		Decryptor = new TElMessageDecryptor(null);
		
		try
		{
			Decryptor.setCertStorage(FEncryptionCertificates);
			Decrypted = false;
			// Try to decrypt; the first call only reports the required size
			Buf = setLength(Buf, 0);
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			// Size query with a null output buffer; the second call decrypts into Buf sized from
			// Sz.
			Decryptor.decrypt(Buffer, StartIndex, Size, null, 0, Sz);
			Buf = setLength(Buf, TSBInteger.assign(Sz));
			I = Decryptor.decrypt(Buffer, StartIndex, Size, Buf, 0, Sz);
			// result 8193 makes the input be taken as not encrypted
			if ((I != 0) && (I != SBMessages.SB_MESSAGE_ERROR_NO_ENCRYPTED_DATA))
				throw new EElCertificateRequestError(SBStrUtils.format("Decryption error %d", new Object[]{I}));

			// Trims Buf to the length the decryptor reported.
			Buf = setLength(Buf, TSBInteger.assign(Sz));
			if (I != 0)
				Decrypted = false;
			else
				Decrypted = true;
		}
		finally
		{
			Decryptor = freeAndNil(Decryptor);
		}

		if (!Decrypted)
		{
			// Not encrypted: a copy of the given range is parsed as the signed message.
			Buf = setLength(Buf, Size);
			SBUtils.sbMove(Buffer, StartIndex, Buf, 0, Size);
		}

		MS = new TElMemoryStream();
		
		try
		{
			MS.write(Buf, 0, Buf != null ? Buf.length : 0);
			MS.setPosition(0);
			Signer = new TElSignedCMSMessage();
			
			try
			{
				// This method itself only reports signatures to the handler; it rejects nothing
				// based on them.
				Signer.setCertStorage(FSigningCertificates);
				Signer.open(MS, null, 0, 0);
				// Pass each signature to the handler until it returns false
				if (FOnSignature.method.code != null)
				{
					// A false return stops further reports, but the content is still read and
					// parsed.
					for (I = 0; I <= Signer.getSignatureCount() - 1; I++)
					{
						if (!FOnSignature.invoke(this, Signer.getSignature(I)))
							break;
					}
				}

				// The signed content replaces Buf and holds the encoded PKI data.
				Buf = setLength(Buf, (int)Signer.getContent().getSize());
				Signer.getContent().read(Buf, 0, Buf != null ? Buf.length : 0, 0);
			}
			finally
			{
				Signer = freeAndNil(Signer);
			}
		}
		finally
		{
			MS = freeAndNil(MS);
		}

		// Parsed into the existing FPKIData rather than a new object.
		FPKIData.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		// Convert control attributes into our class
		for (I = 0; I <= FPKIData.getControlSequence().getCount() - 1; I++)
		{
			Tmp = (TElTaggedAttribute)(FPKIData.getControlSequence().getItem(I));
			// Each tagged attribute is turned into a control attribute object, loaded, and
			// appended after any attributes already held.
			Attr = TElControlAttribute.createInstance(TElControlAttribute.class, Tmp);
			Attr.loadFromTagged(Tmp);
			FControlAttributes.add(Attr);
		}

		Buf = releaseArray(Buf);
	}

	/**
	 * Reads the full request from a stream.
	 */
	public final void loadFromStream(TElStream Strm) 
	{
		byte[] Buf = new byte[0];
		// The buffer is sized to the stream's whole length, so the stream should be at its start
		// for the read to fill it.
		Buf = setLength(Buf, (int)Strm.getLength());
		Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
		loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		Buf = releaseArray(Buf);
	}

	/**
	 * Writes the full request to a stream.
	 */
	public final void saveToStream(TElStream Strm) 
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		Buf = setLength(Buf, 0);
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		// First call with Size 0 returns false and reports the length; the second call fills the
		// resized buffer.
		saveToBuffer(Buf, 0, Sz);
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		saveToBuffer(Buf, 0, Sz);
		// Trims to the length the second call actually wrote.
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		Strm.write(Buf, 0, Buf != null ? Buf.length : 0);
		Buf = releaseArray(Buf);
	}

	public final void loadFromStream(InputStream Strm)
	{
		byte[] Buf = new byte[0];
		// Collects the remaining bytes of the Java stream into one buffer.
		Buf = SBUtils.streamToBuffer(Strm, 0);
		loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		Buf = releaseArray(Buf);
	}

	public final void saveToStream(OutputStream Strm)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		Buf = setLength(Buf, 0);
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		saveToBuffer(Buf, 0, Sz);
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		saveToBuffer(Buf, 0, Sz);
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		try
		{
			// The IOException is rethrown as is, unchecked through rethrow.
			Strm.write(SBUtils.byteArrayToJByteArray(Buf), 0, Buf != null ? Buf.length : 0);
		}
		catch (IOException e)
		{
			throw rethrow(e);
		}
		Buf = releaseArray(Buf);
	}

	/**
	 * Saves the full request into a file.
	 */
	public final void saveToFile(String FileName) 
	{
		TElFileStream FS = null;
		// The stream is freed, closing the file, even when saving throws.
		FS = new TElFileStream(FileName, 1);
		
		try
		{
			saveToStream(FS);
		}
		finally
		{
			FS = freeAndNil(FS);
		}
	}

	/**
	 * Loads the full request from a file.
	 */
	public final void loadFromFile(String FileName) 
	{
		TElFileStream FS = null;
		// The stream is freed even when parsing throws.
		FS = new TElFileStream(FileName, 66);
		
		try
		{
			loadFromStream(FS);
		}
		finally
		{
			FS = freeAndNil(FS);
		}
	}

	/**
	 * Adds a request to the full request.
	 */
	public final int addRequest(TElCertificateRequest Req) 
	{
		int result = 0;
		TElTaggedRequest TaggedReq = null;
		TaggedReq = new TElTaggedRequest();
		// The returned index plus one becomes the body part ID, so the third request gets index 2
		// and ID 3; IDs are numbered per sequence and removal does not renumber later entries.
		result = FPKIData.getReqSequence().add(TaggedReq);
		TaggedReq.setTaggedCertificationRequest(new TElTaggedCertificationRequest());
		TaggedReq.getTaggedCertificationRequest().setBodyPartId(result + 1);
		TaggedReq.getTaggedCertificationRequest().setCertificationRequest(Req);
		return result;
	}

	/**
	 * Removes a request from the full request.
	 */
	public final void removeRequest(int Index)
	{
		TElTaggedRequest TaggedReq = null;
		if ((Index < 0) || (FPKIData.getReqSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		TaggedReq = (TElTaggedRequest)(FPKIData.getReqSequence().getItem(Index));
		FPKIData.getReqSequence().removeAt(Index);
		TaggedReq = freeAndNil(TaggedReq);
	}

	/**
	 * Adds a control attribute to the full request.
	 */
	public final int addControlAttribute(TElControlAttribute Attr) 
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TElTaggedAttribute TaggedAttr = null;
		TElControlAttribute TmpAttr = null;
		// Saves the attribute to an internal buffer, then writes this buffer to PKI data.
		// The stored control attribute is a copy parsed back from the tagged attribute.
		Buf = setLength(Buf, 0);
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		// Two-call sizing of the attribute's own encoding.
		Attr.saveToBuffer(Buf, 0, Sz);
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		Attr.saveToBuffer(Buf, 0, Sz);
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		TaggedAttr = new TElTaggedAttribute();
		result = FPKIData.getControlSequence().add(TaggedAttr);
		TaggedAttr.setBodyPartId(result + 1);
		TaggedAttr.setAttrType(Attr.getOID());
		// The whole encoded attribute is stored as the single attribute value.
		TaggedAttr.getAttrValues().add(new TElAttributeValue(Buf));
		// The parsed copy is what the list holds, so the caller keeps ownership of Attr and later
		// changes to it do not reach the request.
		TmpAttr = TElControlAttribute.createInstance(TElControlAttribute.class, TaggedAttr);
		TmpAttr.loadFromTagged(TaggedAttr);
		FControlAttributes.add(TmpAttr);
		Buf = releaseArray(Buf);
		return result;
	}

	/**
	 * Removes a control attribute from the full request.
	 */
	public final void removeControlAttribute(int Index)
	{
		TElTaggedAttribute TaggedAttr = null;
		TElControlAttribute Attr = null;
		// The index is checked against the control sequence and then used on FControlAttributes
		// too, relying on both lists being aligned.
		if ((Index < 0) || (FPKIData.getControlSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		TaggedAttr = (TElTaggedAttribute)(FPKIData.getControlSequence().getItem(Index));
		FPKIData.getControlSequence().removeAt(Index);
		TaggedAttr = freeAndNil(TaggedAttr);
		Attr = (TElControlAttribute)(FControlAttributes.getItem(Index));
		FControlAttributes.removeAt(Index);
		Attr = freeAndNil(Attr);
	}

	/**
	 * Adds a nested CMS part to the full request.
	 */
	public final int addCMS(byte[] CMS, byte[] ContentType) 
	{
		int result = 0;
		TElTaggedContentInfo TaggedContent = null;
		TaggedContent = new TElTaggedContentInfo();
		result = FPKIData.getCMSSequence().add(TaggedContent);
		TaggedContent.setBodyPartId(result + 1);
		// Content type and bytes are stored as given, without parsing.
		TaggedContent.getContentInfo().setContentType(ContentType);
		TaggedContent.getContentInfo().setContent(CMS);
		return result;
	}

	/**
	 * Adds a nested CMS part to the full request.
	 */
	public final int addCMS(TElFullPKIRequest CMS) 
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		Buf = setLength(Buf, 0);
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		// The nested request is saved with its own format, signing and encryption settings, by the
		// usual size query and fill calls.
		CMS.saveToBuffer(Buf, 0, Sz);
		Buf = setLength(Buf, TSBInteger.assign(Sz));
		CMS.saveToBuffer(Buf, 0, Sz);
		// Trims only when the written length differs from the buffer length.
		if (TSBInteger.not_equal(TSBInteger.assign(Buf != null ? Buf.length : 0), Sz))
			Buf = setLength(Buf, TSBInteger.assign(Sz));

		// Stored with the PKI data OID as its content type.
		result = addCMS(Buf, TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_DATA));
		Buf = releaseArray(Buf);
		return result;
	}

	/**
	 * Removes a CMS part from the full request.
	 */
	public final void removeCMS(int Index)
	{
		TElTaggedContentInfo TaggedContent = null;
		if ((Index < 0) || (FPKIData.getCMSSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		TaggedContent = (TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(Index));
		FPKIData.getCMSSequence().removeAt(Index);
		TaggedContent = freeAndNil(TaggedContent);
	}

	/**
	 * Adds another custom CMC message to the full request.
	 */
	public final int addOtherMsg(byte[] Msg, byte[] ContentType) 
	{
		byte[] TmpBuf = new byte[0];
		int result = 0;
		TElOtherMsg OtherMsg = null;
		OtherMsg = new TElOtherMsg();
		result = FPKIData.getOtherMsgSequence().add(OtherMsg);
		// Index plus one becomes the body part ID, as for the other sequences.
		OtherMsg.setBodyPartId(result + 1);
		OtherMsg.setMsgType(ContentType);
		TmpBuf = Msg;
		OtherMsg.setMsgValue(TmpBuf);
		TmpBuf = releaseArray(TmpBuf);
		return result;
	}

	/**
	 * Removes another custom CMC message from the full request.
	 */
	public final void removeOtherMsg(int Index)
	{
		TElOtherMsg OtherMsg = null;
		if ((Index < 0) || (FPKIData.getOtherMsgSequence().getCount() <= Index))
			throw rethrow(new Exception("Index out of range"));

		// The removed message object is freed, so references to it from getOtherMessage become
		// invalid.
		OtherMsg = (TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(Index));
		FPKIData.getOtherMsgSequence().removeAt(Index);
		OtherMsg = freeAndNil(OtherMsg);
	}

	/**
	 * Returns a body part ID of the given object. The object may be a certificate request,
	 * a control attribute, a nested full request or an 'other' message.
	 * If an object is not found, -1 is returned.
	 */
	public final int getBodyPartID(TObject Part) 
	{
		int result = 0;
		TElCertificateRequest Req = null;
		TElCertificateRequest Req1 = null;
		TElControlAttribute Ctrl = null;
		TElControlAttribute Ctrl1 = null;
		TElFullPKIRequest CMS = null;
		TElTaggedContentInfo TaggedContent = null;
		TElOtherMsg OtherMsg = null;
		int i = 0;
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		byte[] Buf1 = new byte[0];
		label1:
		{
			// -1 is returned when Part is null or of another type, or when no stored entry
			// matches.
			result = -1;
			Buf = SBUtils.emptyArray();
			Buf1 = SBUtils.emptyArray();
			try
			{
				if (Part instanceof TElCertificateRequest)
				{
					Req = (TElCertificateRequest)Part;
					Buf = setLength(Buf, 0);
					TSBInteger.assign(0).fpcDeepCopy(Sz);
					// Requests are matched by comparing encodings: Part's encoding against each
					// stored PKCS#10 request's, first match wins.
					Req.saveToBuffer(Buf, Sz);
					Buf = setLength(Buf, TSBInteger.assign(Sz));
					Req.saveToBuffer(Buf, Sz);
					Buf = setLength(Buf, TSBInteger.assign(Sz));
					for (i = 0; i <= FPKIData.getReqSequence().getCount() - 1; i++)
						if (((TElTaggedRequest)(FPKIData.getReqSequence().getItem(i))).getRequestType().fpcOrdinal() == 1)
						{
							Req1 = ((TElTaggedCertificationRequest)(((TElTaggedRequest)(FPKIData.getReqSequence().getItem(i))).getTaggedCertificationRequest())).getCertificationRequest();
							Buf1 = setLength(Buf1, 0);
							TSBInteger.assign(0).fpcDeepCopy(Sz);
							Req1.saveToBuffer(Buf1, Sz);
							Buf1 = setLength(Buf1, TSBInteger.assign(Sz));
							Req1.saveToBuffer(Buf1, Sz);
							Buf1 = setLength(Buf1, TSBInteger.assign(Sz));
							if (SBUtils.compareContent(Buf, Buf1))
							{
								result = ((TElTaggedCertificationRequest)((TElTaggedRequest)(FPKIData.getReqSequence().getItem(i))).getTaggedCertificationRequest()).getBodyPartId();
								// Leaves the labelled block; the finally below still releases both
								// buffers before returning.
								break label1;
							}
						}
				}
				else if (Part instanceof TElControlAttribute)
				{
					Ctrl = (TElControlAttribute)Part;
					Buf = setLength(Buf, 0);
					TSBInteger.assign(0).fpcDeepCopy(Sz);
					Ctrl.saveToBuffer(Buf, 0, Sz);
					Buf = setLength(Buf, TSBInteger.assign(Sz));
					Ctrl.saveToBuffer(Buf, 0, Sz);
					Buf = setLength(Buf, TSBInteger.assign(Sz));
					for (i = 0; i <= FPKIData.getControlSequence().getCount() - 1; i++)
					{
						// Each stored tagged attribute is parsed into a temporary object and
						// re-encoded so both sides are compared in the same encoding; the
						// temporary is freed each pass.
						Ctrl1 = TElControlAttribute.createInstance(TElControlAttribute.class, (TElTaggedAttribute)FPKIData.getControlSequence().getItem(i));
						if (Ctrl1 != null)
						{
							try
							{
								Ctrl1.loadFromTagged((TElTaggedAttribute)FPKIData.getControlSequence().getItem(i));
								Buf1 = setLength(Buf1, 0);
								TSBInteger.assign(0).fpcDeepCopy(Sz);
								Ctrl1.saveToBuffer(Buf1, 0, Sz);
								Buf1 = setLength(Buf1, TSBInteger.assign(Sz));
								Ctrl1.saveToBuffer(Buf1, 0, Sz);
								Buf1 = setLength(Buf1, TSBInteger.assign(Sz));
								if (SBUtils.compareContent(Buf, Buf1))
								{
									result = ((TElTaggedAttribute)(FPKIData.getControlSequence().getItem(i))).getBodyPartId();
									break label1;
								}

							}
							finally
							{
								Ctrl1 = freeAndNil(Ctrl1);
							}
						}
					}
				}

				else if (Part instanceof TElFullPKIRequest)
				{
					CMS = (TElFullPKIRequest)Part;
					Buf = setLength(Buf, 0);
					TSBInteger.assign(0).fpcDeepCopy(Sz);
					// The nested request is saved again with its own settings and must be
					// byte-identical to the stored content to match.
					CMS.saveToBuffer(Buf, 0, Sz);
					Buf = setLength(Buf, TSBInteger.assign(Sz));
					CMS.saveToBuffer(Buf, 0, Sz);
					Buf = setLength(Buf, TSBInteger.assign(Sz));
					for (i = 0; i <= FPKIData.getCMSSequence().getCount() - 1; i++)
					{
						TaggedContent = (TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(i));
						if (TaggedContent != null)
						{
							Buf1 = TaggedContent.getContentInfo().getContent();
							if (SBUtils.compareContent(Buf, Buf1))
							{
								result = ((TElTaggedContentInfo)(FPKIData.getCMSSequence().getItem(i))).getBodyPartId();
								break label1;
							}
						}
					}
				}

				else if (Part instanceof TElOtherMsg)
				{
					OtherMsg = (TElOtherMsg)Part;
					// Other messages are matched by value bytes only; the message type is not
					// compared.
					Buf = OtherMsg.getMsgValue();
					for (i = 0; i <= FPKIData.getOtherMsgSequence().getCount() - 1; i++)
					{
						OtherMsg = (TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(i));
						if (OtherMsg != null)
						{
							Buf1 = OtherMsg.getMsgValue();
							if (SBUtils.compareContent(Buf, Buf1))
							{
								result = ((TElOtherMsg)(FPKIData.getOtherMsgSequence().getItem(i))).getBodyPartId();
								break label1;
							}
						}
					}
				}

			}
			finally
			{
				Buf = releaseArray(Buf);
				Buf1 = releaseArray(Buf1);
			}
		}

		return result;
	}

	/**
	 * This property determines which format should be used when storing the
	 * object to a buffer, stream, or a file - binary (default) or Base64 PEM.
	 */
	public TSBFullPKIFormat getStoreFormat() 
	{
		// Controls only the output of saveToBuffer; loading does not consult it.
		TSBFullPKIFormat result = TSBFullPKIFormat.fpfBinary;
		result = FStoreFormat;
		return result;
	}

	public void setStoreFormat(TSBFullPKIFormat value) 
	{
		FStoreFormat = value;
	}

	/**
	 * Use this property to specify a storage with signing certificates. They sign the
	 * request on saving when no main request is set, and are passed to the signature
	 * check on loading.
	 */
	public TElCustomCertStorage getSigningCertificates() 
	{
		TElCustomCertStorage result = null;
		result = FSigningCertificates;
		return result;
	}

	public void setSigningCertificates(TElCustomCertStorage value) 
	{
		FSigningCertificates = value;
	}

	/**
	 * Use this property to provide a storage with certificates used to encrypt the
	 * request on saving and to decrypt it on loading.
	 */
	public TElCustomCertStorage getEncryptionCertificates() 
	{
		TElCustomCertStorage result = null;
		result = FEncryptionCertificates;
		return result;
	}

	public void setEncryptionCertificates(TElCustomCertStorage value) 
	{
		FEncryptionCertificates = value;
	}

	/**
	 * This property determines which of the requests in the collection is the main one.
	 */
	public int getMainRequestIndex() 
	{
		int result = 0;
		result = FMainRequestIndex;
		return result;
	}

	public void setMainRequestIndex(int value) 
	{
		FMainRequestIndex = value;
	}

	/**
	 * Contains a reference to an event handler, fired for each signature of a loaded request.
	 */
	public TSBFullPKISignatureEvent getOnSignature() 
	{
		// Returns a copy, so changing the returned object does not change the assigned handler.
		TSBFullPKISignatureEvent result = new TSBFullPKISignatureEvent();
		FOnSignature.fpcDeepCopy(result);
		return result;
	}

	public void setOnSignature(TSBFullPKISignatureEvent value) 
	{
		// Copies into the existing field object instead of replacing it.
		value.fpcDeepCopy(FOnSignature);
	}

	private static byte[] setLength(byte[] buf, int len)
	{
		// SBUtils works through a one-element array reference; the possibly new array is returned,
		// so callers must assign the result back.
		byte[][] ref = new byte[][]{ buf };
		SBUtils.setLength(ref, len);
		return ref[0];
	}

	private static byte[] releaseArray(byte[] buf)
	{
		// Returns whatever SBUtils leaves in the slot, which callers store back into their
		// variable.
		byte[][] ref = new byte[][]{ buf };
		SBUtils.releaseArray(ref);
		return ref[0];
	}

	@SuppressWarnings("unchecked")
	private static <T> T freeAndNil(T obj)
	{
		// Frees through the reference slot and returns what remains there, letting callers clear
		// their variable in one statement.
		Object[] ref = new Object[]{ obj };
		SBUtils.freeAndNil(ref);
		return (T) ref[0];
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked because of erasure, so a checked exception passes without a
		// throws clause; the RuntimeException return type lets callers write throw rethrow(...) as
		// a statement that ends the path.
		throw (T) thrown;
	}

}
