/*
 * Holds a certificate-management PKI response and turns it into bytes and back. Saving serializes
 * the inner response, signs it with every certificate in the signing storage, optionally encrypts
 * the signed message for the encryption certificates, and optionally wraps it in base64 text.
 * Loading reverses this: it decrypts if possible, opens the signed message, gathers signer
 * certificates and CRLs, then parses the inner response and rebuilds control-attribute wrappers.
 * FControlAttributes is kept index-aligned with the response's control sequence, and
 * buffer-producing calls follow a two-pass pattern: query the size with an empty buffer, then
 * fill.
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
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.TObject;

public class TElFullPKIResponse extends TSBBaseObject
{
	/**
	 * Inner response that holds the control, CMS and other-message sequences; every add, remove
	 * and lookup works on its sequences.
	 */
	TElPKIResponse FPKIResponse;
	/**
	 * Certificates used to sign on save and handed to the signed-message reader on load; never
	 * created here, so it stays null until set.
	 */
	TElCustomCertStorage FSigningCertificates;
	/**
	 * When non-empty, saving encrypts the signed message for these certificates; loading gives it
	 * to the decryptor.
	 */
	TElCustomCertStorage FEncryptionCertificates;
	/**
	 * Owned storage, refilled on load from each signature's certificate values, and passed to
	 * every sign call on save.
	 */
	TElCustomCertStorage FIssuedCertificates;
	/**
	 * Owned storage, refilled on load from the CRLs carried in the signed message.
	 */
	TElMemoryCRLStorage FIssuerCRLs;
	/* property */ TSBFullPKISignatureEvent FOnSignature = new TSBFullPKISignatureEvent();
	/* property */ TSBFullPKIFormat FStoreFormat;
	/**
	 * Parsed control-attribute wrappers, one per entry of the response's control sequence, at the
	 * same index; this object owns and frees them.
	 */
	ArrayList FControlAttributes;
	/**
	 * Counts the wrapper list, not the response's control sequence, so it relies on the two
	 * staying in step.
	 */
	public final int getControlAttributeCount()
	{
		int Result = 0;
		Result = FControlAttributes.getCount();
		return Result;
	}
	
	public final int getCMSCount()
	{
		int Result = 0;
		Result = FPKIResponse.getCMSSequence().getCount();
		return Result;
	}
	
	public final int getOtherMessageCount()
	{
		int Result = 0;
		Result = FPKIResponse.getOtherMsgSequence().getCount();
		return Result;
	}
	
	/**
	 * Throws "Index out of range" for a negative index or one at or past the count; the checked
	 * exception is rethrown unchecked through sneakyThrow.
	 */
	public final TElControlAttribute getControlAttribute(int Index)
	{
		try
		{
			TElControlAttribute Result = null;

			Result = null;

			if (Index >= 0 && FControlAttributes.getCount() > Index)

				Result = (TElControlAttribute)(FControlAttributes.getItem(Index));
			else
				throw(new Exception("Index out of range"));

			return Result;
		}
		catch (Throwable E)
		{
			throw sneakyThrow(E);
		}
	}


	public final TElContentInfo getCMS(int Index)
	{
		try
		{
			TElContentInfo Result = null;

			Result = null;

			// Each CMS entry is a tagged wrapper; only its inner content info is returned, without
			// the body part id.
			if (Index >= 0 && FPKIResponse.getCMSSequence().getCount() > Index)

				Result = ((TElTaggedContentInfo)(FPKIResponse.getCMSSequence().getItem(Index))).getContentInfo();
			else
				throw(new Exception("Index out of range"));

			return Result;
		}
		catch (Throwable E)
		{
			throw sneakyThrow(E);
		}
	}


	public final TElOtherMsg getOtherMessage(int Index)
	{
		try
		{
			TElOtherMsg Result = null;

			Result = null;

			if (Index >= 0 && FPKIResponse.getOtherMsgSequence().getCount() > Index)

				Result = (TElOtherMsg)(FPKIResponse.getOtherMsgSequence().getItem(Index));
			else
				throw(new Exception("Index out of range"));

			return Result;
		}
		catch (Throwable E)
		{
			throw sneakyThrow(E);
		}
	}

	
	/**
	 * Signing and encryption storages are left null; callers must set a signing storage before
	 * saving.
	 */
	public TElFullPKIResponse()
	{
		super();
		FPKIResponse = new TElPKIResponse();
		FIssuedCertificates = new TElMemoryCertStorage(null);
		FIssuerCRLs = new TElMemoryCRLStorage(null);
		FStoreFormat = TSBFullPKIFormat.fpfBinary;
		FControlAttributes = new ArrayList();
	}

	/**
	 * Only owned members are freed; storages passed in through the setters are left to their
	 * owner.
	 */
	@Override
	public void Destroy()
	{
		TElControlAttribute Attr = null;
		int i;

		// Each wrapper is freed before the list itself, since freeing the list would leave them
		// unreachable.
		for (i = 0; i <= FControlAttributes.getCount() - 1; i ++)
		{
			Attr = (TElControlAttribute)(FControlAttributes.getItem(i));
			{ Object[] os = { Attr }; SBUtils.freeAndNil(os); Attr = (TElControlAttribute) os[0]; }
		}

		{ Object[] os = { FControlAttributes }; SBUtils.freeAndNil(os); FControlAttributes = (ArrayList) os[0]; }
		{ Object[] os = { FPKIResponse }; SBUtils.freeAndNil(os); FPKIResponse = (TElPKIResponse) os[0]; }
		{ Object[] os = { FIssuedCertificates }; SBUtils.freeAndNil(os); FIssuedCertificates = (TElCustomCertStorage) os[0]; }
		{ Object[] os = { FIssuerCRLs }; SBUtils.freeAndNil(os); FIssuerCRLs = (TElMemoryCRLStorage) os[0]; }
		super.Destroy();
	}

	/**
	 * Size is in and out: on input it is the room available at StartIndex, on output the bytes
	 * needed. Example: with Size 0 and a 1200-byte result, Size becomes 1200 and the call returns
	 * false; calling again with a 1200-byte buffer copies the data and returns true. Each call
	 * re-signs and re-encrypts from scratch.
	 */
	public final boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		boolean Result = false;
		byte[] Buf = new byte[0];
		String S = "";
		TElSignedCMSMessage Signer = null;
		TElMessageEncryptor Encryptor = null;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryStream MS = null;
		TElMemoryStream TS = null;
		int I1;
		int Sz;

		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
		// First pass with an empty buffer only learns the inner response's size; the second pass
		// fills a buffer of that size.
		Sz = 0;
		{ byte[][] bs = { Buf }; int[] sz = { Sz }; FPKIResponse.saveToBuffer(bs, 0, sz); Buf = bs[0]; Sz = sz[0]; }
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, Sz); Buf = bs[0]; }
		{ byte[][] bs = { Buf }; int[] sz = { Sz }; FPKIResponse.saveToBuffer(bs, 0, sz); Buf = bs[0]; Sz = sz[0]; }
		
		// The second pass may report fewer bytes than the first, so the buffer is trimmed to what
		// was really written.
		if ((Buf != null ? Buf.length : 0) != Sz)
		{
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, Sz); Buf = bs[0]; }
		}
		
		try 
		{
			Signer = new TElSignedCMSMessage();
			try 
			{
				CertStorage = new TElMemoryCertStorage(null);
				try 
				{
					// A null or empty signing storage leaves the local copy empty, which ends the
					// save with an error before anything is signed.
					if (FSigningCertificates != null)
						FSigningCertificates.exportTo(CertStorage);
					if (CertStorage.getCount() == 0)
						throw(new EElCertificateRequestError("No signing certificates specified"));
					
					// The serialized inner response becomes the content of the signed message.
					Signer.createNew(Buf, 0, Buf != null ? Buf.length : 0);
					
					// Marks the content as a PKI response so a reader can recognise the signed
					// payload.
					Signer.setContentType(TByteArrayConst.assign(SBConstants.SB_CMC_OID_PKI_RESPONSE));
			
					// Forces definite-length encoding of the signed output.
					Signer.setUseUndefSize(false);
					
					// One signature is added per signing certificate, so three certificates give
					// three signer entries over the same content.
					for (I1 = 0; I1 <= CertStorage.getCount() - 1; I1 ++)
						Signer.getSignature(Signer.addSignature()).sign(((TElX509Certificate)(((ArrayList)(CertStorage.getCertificateList())).getItem(I1))), FIssuedCertificates);
					
					MS = new TElMemoryStream();
					try 
					{
						Signer.save(MS);
						MS.setPosition(0);
						
						// Encryption is skipped when no encryption storage is set or it holds no
						// certificates; the plain signed bytes are then used.
						if (FEncryptionCertificates != null && FEncryptionCertificates.getCount() > 0)
						{
							Encryptor = new TElMessageEncryptor();
							try 
							{
								TS = new TElMemoryStream();
								try 
								{
									Encryptor.setCertStorage(FEncryptionCertificates);
									// A nonzero result is treated as failure and reported with its
									// code.
									I1 = Encryptor.encrypt(MS, TS, 0);
									if (I1 != 0)
										throw(new EElCertificateRequestError(SBStrUtils.format("Encryption error %d", new Object [] { I1 })));
									TS.setPosition(0);
									
									// The encrypted bytes are copied back into MS so the code
									// below reads from one stream whichever branch ran.
									SBStreams.copyStream(TS, MS, 0, TS.getLength(), true);
									MS.setPosition(0);
								}
								finally
								{
									{ Object[] os = { TS }; SBUtils.freeAndNil(os); TS = (TElMemoryStream) os[0]; }
								}
							}
							finally
							{
								{ Object[] os = { Encryptor }; SBUtils.freeAndNil(os); Encryptor = (TElMessageEncryptor) os[0]; }
							}
						}
						
						{ byte[][] bs = { Buf }; SBUtils.setLength(bs, (int)(MS.getLength())); Buf = bs[0]; }
						MS.read(Buf, 0, Buf != null ? Buf.length : 0);
					}
					finally
					{
						{ Object[] os = { MS }; SBUtils.freeAndNil(os); MS = (TElMemoryStream) os[0]; }
					}
				}
				finally
				{
					{ Object[] os = { CertStorage }; SBUtils.freeAndNil(os); CertStorage = (TElMemoryCertStorage) os[0]; }
				}
			}
			finally
			{
				{ Object[] os = { Signer }; SBUtils.freeAndNil(os); Signer = (TElSignedCMSMessage) os[0]; }
			}
			// text format: wrap the DER data in a base64 armour
			if (FStoreFormat.fpcOrdinal() == 1)
			{
				S = "-----BEGIN CERTIFICATE RESPONSE-----\r\n" + SBEncoding.base64EncodeArray(Buf, true) + "\r\n" + "-----END CERTIFICATE RESPONSE-----" + "\r\n";
				{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
				Buf = SBStrUtils.strToUTF8(S);
			}
			// The check is against the caller's Size value, not the actual length of Buffer.
			if(TSBInteger.greater(TSBInteger.assign(Buf != null ? Buf.length : 0), Size))
			{
				// Size always gets the needed length, so a failed call tells the caller how much
				// to allocate.
				TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
				Result = false;
			}
			else
			{
				// Copies the whole result into the caller's array from StartIndex onward.
				SBUtils.sbMove(Buf, 0, Buffer, StartIndex, Buf != null ? Buf.length : 0);
				TSBInteger.assign(Buf != null ? Buf.length : 0).fpcDeepCopy(Size);
				Result = true;
			}
		}
		finally
		{
			{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
		}
		return Result;
	}

	/**
	 * Decryption is tried first; input that holds no encrypted data is taken as a plain signed
	 * message. Signature handling, CRL collection and parsing of the inner response follow in that
	 * order. Control wrappers are appended to the existing list.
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
		int I;
		
		Buf = SBUtils.emptyArray();
		Decryptor = new TElMessageDecryptor();
		try 
		{
			Decryptor.setCertStorage(FEncryptionCertificates);
			Decrypted = false;
			{
				{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
		
				// First decrypt call passes a null output to learn the plaintext size in Sz.
				TSBInteger.assign(0).fpcDeepCopy(Sz);
				
				Decryptor.decrypt(Buffer, StartIndex, Size, null, 0, Sz);
				
				{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
				
				// Second call decrypts into a buffer of the learned size; Sz is then used to trim
				// it.
				I = Decryptor.decrypt(Buffer, StartIndex, Size, Buf, 0, Sz);
				
				{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
				// The no-encrypted-data code is accepted rather than thrown, because unencrypted
				// input is allowed; any other nonzero code aborts the load.
				if (I != 0 && I != SBMessages.SB_MESSAGE_ERROR_NO_ENCRYPTED_DATA)
					throw(new EElCertificateRequestError(SBStrUtils.format("Decryption error %d", new Object [] { I })));
				
				if (I != 0)
					Decrypted = false;
				else
					Decrypted = true;
			}
		}
		finally
		{
			{ Object[] os = { Decryptor }; SBUtils.freeAndNil(os); Decryptor = (TElMessageDecryptor) os[0]; }
		}
		// Without decryption, the raw input range is copied so the signed-message step below sees
		// the same bytes either way.
		if (!Decrypted)
		{
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, Size); Buf = bs[0]; }
		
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
				// The signing storage is given to the reader and may be null if never set.
				Signer.setCertStorage(FSigningCertificates);
				Signer.open(MS, null, 0, 0);
				// Issued certificates are replaced, not merged, with those carried by the
				// signatures.
				FIssuedCertificates.clear();
				
				// Certificates of a signature are exported before its handler runs, so a handler
				// that stops the loop still leaves that signature's certificates collected.
				for (I = 0; I <= Signer.getSignatureCount() - 1; I ++)
				{
					Signer.getSignature(I).getCertificateValues().exportTo(FIssuedCertificates);
					// an assigned handler may stop further processing of signatures
					if (FOnSignature.method.code != null && !FOnSignature.invoke(this, Signer.getSignature(I)))
						break;
				}
				FIssuerCRLs.clear();
				// CRLs are replaced with those in the signed message.
				Signer.getCRLs().exportTo(FIssuerCRLs);
				{ byte[][] bs = { Buf }; SBUtils.setLength(bs, (int)(Signer.getContent().getSize())); Buf = bs[0]; }
				Signer.getContent().read(Buf, 0, Buf != null ? Buf.length : 0, 0);
			}
			finally
			{
				{ Object[] os = { Signer }; SBUtils.freeAndNil(os); Signer = (TElSignedCMSMessage) os[0]; }
			}
		}
		finally
		{
			{ Object[] os = { MS }; SBUtils.freeAndNil(os); MS = (TElMemoryStream) os[0]; }
		}
		// The signed content is the serialized inner response, parsed here into its sequences.
		FPKIResponse.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		
		// Builds one wrapper per control entry, preserving index order so wrapper i matches
		// control entry i.
		for (I = 0; FPKIResponse.getControlSequence().getCount() - 1 >= I; I ++)
		{
			Tmp = (TElTaggedAttribute)(FPKIResponse.getControlSequence().getItem(I));
			Attr = TElControlAttribute.createInstance(TElControlAttribute.class, Tmp);
			Attr.loadFromTagged(Tmp);
			FControlAttributes.add(Attr);
		}
		{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
	}

	/**
	 * The buffer is sized to the stream's full length, not the bytes left after its current
	 * position.
	 */
	public final void loadFromStream(TElStream Strm)
	{
		byte[] Buf = new byte[0];
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, (int)(Strm.getLength())); Buf = bs[0]; }
		Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
		
		loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
		{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
	}

	/**
	 * Two passes: the first learns the size, the second fills the buffer, and the data is written
	 * only after that.
	 */
	public final void saveToStream(TElStream Strm)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		// Returns false and sets Sz to the needed length, since the buffer is empty.
		saveToBuffer(Buf, 0, Sz);
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
		saveToBuffer(Buf, 0, Sz);
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
		Strm.write(Buf, 0, Buf != null ? Buf.length : 0);
		{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
	}

	/**
	 * Reads the whole Java stream into memory and loads from that buffer.
	 */
	public final void loadFromStream(InputStream Strm)
	{
		byte[] Buf = new byte[0];
		
		Buf = SBUtils.streamToBuffer(Strm, 0);
		loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0);
	}

	/**
	 * Same two-pass save as the other stream overload; checked I/O exceptions from the Java stream
	 * are rethrown unchecked.
	 */
	public final void saveToStream(OutputStream Strm)
	{
		try
		{
			TSBInteger Sz = new TSBInteger();
			byte[] Buf = new byte[0];
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			saveToBuffer(Buf, 0, Sz);
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
			saveToBuffer(Buf, 0, Sz);
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
			Strm.write(SBUtils.byteArrayToJByteArray(Buf), 0, Buf != null ? Buf.length : 0);
			{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
		}
		catch(Throwable E)
		{
			throw sneakyThrow(E);
		}
	}

		
	/**
	 * The file stream is freed even if saving throws.
	 */
	public final void saveToFile(String FileName)
	{
		TElFileStream FS = null;

		FS = new TElFileStream(FileName, 1);
		try 
		{
			saveToStream(FS);
		}
		finally
		{
			{ Object[] os = { FS }; SBUtils.freeAndNil(os); FS = (TElFileStream) os[0]; }
		}
	}

	/**
	 * The file stream is freed even if loading throws.
	 */
	public final void loadFromFile(String FileName)
	{
		TElFileStream FS = null;

		FS = new TElFileStream(FileName, 66);
		try 
		{
			loadFromStream(FS);
		}
		finally
		{
			{ Object[] os = { FS }; SBUtils.freeAndNil(os); FS = (TElFileStream) os[0]; }
		}
	}

		
	/**
	 * The attribute is serialized with the two-pass size query, stored as one value of a new
	 * tagged attribute, and a fresh wrapper parsed from that entry is added to the list. The
	 * caller's Attr is not stored and stays owned by the caller. Returns the index of the new
	 * control entry.
	 */
	public final int addControlAttribute(TElControlAttribute Attr)
	{
		int Result = 0;
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		TElTaggedAttribute TaggedAttr;
		TElControlAttribute TmpAttr;

		TaggedAttr = null;
		TmpAttr = null;

		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		Attr.saveToBuffer(Buf, 0, Sz);
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
		Attr.saveToBuffer(Buf, 0, Sz);
		
		{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }

		// The tagged entry goes into the response first so its index can give the body part id.
		TaggedAttr = new TElTaggedAttribute();
		Result = FPKIResponse.getControlSequence().add(TaggedAttr);
		// Body part id is the index plus one at the time of adding: the first entry gets id 1.
		// Removals do not renumber ids.
		TaggedAttr.setBodyPartId((Result + 1));
		TaggedAttr.setAttrType(Attr.getOID());
		TaggedAttr.getAttrValues().add(new TElAttributeValue(Buf));
		// A new wrapper is built from the stored entry, so the list holds exactly what will be
		// serialized.
		TmpAttr = TElControlAttribute.createInstance(TElControlAttribute.class, TaggedAttr);
		TmpAttr.loadFromTagged(TaggedAttr);
		FControlAttributes.add(TmpAttr);
		
		return Result;
	}

	/**
	 * Removes and frees both the control entry and its wrapper at the same index; only the control
	 * sequence count is checked, so both lists must be the same length.
	 */
	public final void removeControlAttribute(int Index)
	{
		try
		{
			TElTaggedAttribute TaggedAttr;
			TElControlAttribute Attr;

			TaggedAttr = null;
			Attr = null;

			if (Index >= 0 && FPKIResponse.getControlSequence().getCount() > Index)
			{

				TaggedAttr = (TElTaggedAttribute)(FPKIResponse.getControlSequence().getItem(Index));
				FPKIResponse.getControlSequence().removeAt(Index);

				{ Object[] os = { TaggedAttr }; SBUtils.freeAndNil(os); TaggedAttr = (TElTaggedAttribute) os[0]; }
				Attr = (TElControlAttribute)(FControlAttributes.getItem(Index));
				FControlAttributes.removeAt(Index);

				{ Object[] os = { Attr }; SBUtils.freeAndNil(os); Attr = (TElControlAttribute) os[0]; }
			}
			else
				throw(new Exception("Index out of range"));
		}
		catch (Throwable E)
		{
			throw sneakyThrow(E);
		}
	}

	/**
	 * Appends a tagged content info holding ContentType and CMS, with body part id index plus one;
	 * returns the index.
	 */
	public final int addCMS(byte[] CMS, byte[] ContentType)
	{
		int Result = 0;
		TElTaggedContentInfo TaggedContent;

		TaggedContent = null;

		TaggedContent = new TElTaggedContentInfo();
		Result = FPKIResponse.getCMSSequence().add(TaggedContent);
		TaggedContent.setBodyPartId((Result + 1));
		TaggedContent.getContentInfo().setContentType(ContentType);
		TaggedContent.getContentInfo().setContent(CMS);

		return Result;
	}

	/**
	 * Removes and frees the CMS entry at Index, throwing "Index out of range" if it is not valid.
	 */
	public final void removeCMS(int Index)
	{
		try
		{
			TElTaggedContentInfo TaggedContent;

			TaggedContent = null;

			if (Index >= 0 && FPKIResponse.getCMSSequence().getCount() > Index)
			{

				TaggedContent = (TElTaggedContentInfo)(FPKIResponse.getCMSSequence().getItem(Index));
				FPKIResponse.getCMSSequence().removeAt(Index);

				{ Object[] os = { TaggedContent }; SBUtils.freeAndNil(os); TaggedContent = (TElTaggedContentInfo) os[0]; }
			}
			else
				throw(new Exception("Index out of range"));
		}
		catch (Throwable E)
		{
			throw sneakyThrow(E);
		}
	}

	/**
	 * Appends an other-message entry with ContentType as its type and Msg as its value; body part
	 * id is index plus one, and the index is returned.
	 */
	public final int addOtherMsg(byte[] Msg, byte[] ContentType)
	{
		int Result = 0;
		TElOtherMsg OtherMsg;

		OtherMsg = null;

		OtherMsg = new TElOtherMsg();
		Result = FPKIResponse.getOtherMsgSequence().add(OtherMsg);
		OtherMsg.setBodyPartId((Result + 1));
		OtherMsg.setMsgType(ContentType);
		OtherMsg.setMsgValue(Msg);

		return Result;
	}

	/**
	 * Removes and frees the other-message entry at Index, throwing "Index out of range" if it is
	 * not valid.
	 */
	public final void removeOtherMsg(int Index)
	{
		try
		{
			TElOtherMsg OtherMsg;

			OtherMsg = null;

			if (Index >= 0 && FPKIResponse.getOtherMsgSequence().getCount() > Index)
			{

				OtherMsg = (TElOtherMsg)(FPKIResponse.getOtherMsgSequence().getItem(Index));
				FPKIResponse.getOtherMsgSequence().removeAt(Index);

				{ Object[] os = { OtherMsg }; SBUtils.freeAndNil(os); OtherMsg = (TElOtherMsg) os[0]; }
			}
			else
				throw(new Exception("Index out of range"));
		}
		catch (Throwable E)
		{
			throw sneakyThrow(E);
		}
	}

	/**
	 * Finds the stored entry whose bytes match Part and returns its body part id. Control
	 * attributes and requests are matched by serialized bytes, other messages by their value
	 * bytes; the first match wins.
	 */
	public final int getBodyPartID(TObject Part)
	{
		int Result = 0;
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		byte[] Buf1 = new byte[0];
		TElControlAttribute Ctrl;
		TElControlAttribute Ctrl1;
		TElFullPKIRequest CMS;
		TElTaggedContentInfo TaggedContent;
		TElOtherMsg OtherMsg;
		int I1;

		Ctrl = null;
		Ctrl1 = null;
		CMS = null;
		TaggedContent = null;
		OtherMsg = null;

		// Stays -1 when nothing matches or Part is none of the three handled types.
		Result = -1;
		
		Buf = SBUtils.emptyArray();
		
		Buf1 = SBUtils.emptyArray();
		
		if (Part instanceof TElControlAttribute)
		{
			Ctrl = (TElControlAttribute)(Part);
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			
			Ctrl.saveToBuffer(Buf, 0, Sz);
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
		
			Ctrl.saveToBuffer(Buf, 0, Sz);
		
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
			// Each control entry is reparsed into a temporary attribute and reserialized, so the
			// comparison is between the same byte encoding on both sides.
			for (I1 = 0; I1 <= FPKIResponse.getControlSequence().getCount() - 1; I1 ++)
			{
				// Entries for which no attribute can be created are skipped.
				Ctrl1 = TElControlAttribute.createInstance(TElControlAttribute.class, (TElTaggedAttribute)(FPKIResponse.getControlSequence().getItem(I1)));
				if (Ctrl1 != null)
				{
					try 
					{
						Ctrl1.loadFromTagged((TElTaggedAttribute)(FPKIResponse.getControlSequence().getItem(I1)));
						{ byte[][] bs = { Buf1 }; SBUtils.setLength(bs, 0); Buf1 = bs[0]; }
						TSBInteger.assign(0).fpcDeepCopy(Sz);
						Ctrl1.saveToBuffer(Buf1, 0, Sz);
						{ byte[][] bs = { Buf1 }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf1 = bs[0]; }
						Ctrl1.saveToBuffer(Buf1, 0, Sz);
						{ byte[][] bs = { Buf1 }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf1 = bs[0]; }
						// Byte-for-byte equality; the temporary attribute is freed on every path
						// by the finally block.
						if (SBUtils.compareContent(Buf, Buf1))
						{
							Result = ((TElTaggedAttribute)(FPKIResponse.getControlSequence().getItem(I1))).getBodyPartId();
							break;
						}
					}
					finally
					{
						{ Object[] os = { Ctrl1 }; SBUtils.freeAndNil(os); Ctrl1 = (TElControlAttribute) os[0]; }
					}
				}
			}
		}
		else
		if (Part instanceof TElFullPKIRequest)
		{
			CMS = (TElFullPKIRequest)(Part);
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, 0); Buf = bs[0]; }
			TSBInteger.assign(0).fpcDeepCopy(Sz);
			
			CMS.saveToBuffer(Buf, 0, Sz);
			
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
		
			CMS.saveToBuffer(Buf, 0, Sz);
		
			{ byte[][] bs = { Buf }; SBUtils.setLength(bs, TSBInteger.assign(Sz)); Buf = bs[0]; }
			// The serialized request is compared with each CMS entry's raw content bytes, not its
			// content type.
			for (I1 = 0; I1 <= FPKIResponse.getCMSSequence().getCount() - 1; I1 ++)
			{
				TaggedContent = (TElTaggedContentInfo)(FPKIResponse.getCMSSequence().getItem(I1));
				if (TaggedContent != null)
				{
					// Entries whose stored content differs even slightly from the serialized
					// request are not matched.
					Buf1 = TaggedContent.getContentInfo().getContent();
					if (SBUtils.compareContent(Buf, Buf1))
					{
						Result = ((TElTaggedContentInfo)(FPKIResponse.getCMSSequence().getItem(I1))).getBodyPartId();
						break;
					}
				}
			}
		}
		else
		if (Part instanceof TElOtherMsg)
		{
			// Other messages are matched only by their value bytes, so two entries with equal
			// values but different types give the first one's id.
			OtherMsg = (TElOtherMsg)(Part);
			Buf = OtherMsg.getMsgValue();
			for (I1 = 0; I1 <= FPKIResponse.getOtherMsgSequence().getCount() - 1; I1 ++)
			{
				OtherMsg = (TElOtherMsg)(FPKIResponse.getOtherMsgSequence().getItem(I1));
				if (OtherMsg != null)
				{
					Buf1 = OtherMsg.getMsgValue();
					if (SBUtils.compareContent(Buf, Buf1))
					{
						Result = ((TElOtherMsg)(FPKIResponse.getOtherMsgSequence().getItem(I1))).getBodyPartId();
						break;
					}
				}	
			}
		}
		{ byte[][] bs = { Buf }; SBUtils.releaseArray(bs); Buf = bs[0]; }
		
		{ byte[][] bs = { Buf1 }; SBUtils.releaseArray(bs); Buf1 = bs[0]; }
		
		return Result;
	}

	public TSBFullPKIFormat getStoreFormat()
	{
		TSBFullPKIFormat Result = TSBFullPKIFormat.fpfBinary;
		Result = FStoreFormat;
		return Result;
	}

	public void setStoreFormat(TSBFullPKIFormat Value)
	{
		FStoreFormat = Value;
	}

	/**
	 * Returns the shared storage itself; changes to it affect later saves and loads.
	 */
	public TElCustomCertStorage getSigningCertificates()
	{
		TElCustomCertStorage Result = null;
		Result = FSigningCertificates;
		return Result;
	}

	/**
	 * The storage is referenced, not copied, and is not freed by this object.
	 */
	public void setSigningCertificates(TElCustomCertStorage Value)
	{
		FSigningCertificates = Value;
	}

	public TElCustomCertStorage getEncryptionCertificates()
	{
		TElCustomCertStorage Result = null;
		Result = FEncryptionCertificates;
		return Result;
	}

	/**
	 * The storage is referenced, not copied; passing null or an empty storage turns off encryption
	 * on save.
	 */
	public void setEncryptionCertificates(TElCustomCertStorage Value)
	{
		FEncryptionCertificates = Value;
	}

	/**
	 * Owned storage; it is cleared and refilled by each load.
	 */
	public TElCustomCertStorage getIssuedCertificates()
	{
		TElCustomCertStorage Result = null;
		Result = FIssuedCertificates;
		return Result;
	}

	/**
	 * Owned storage; it is cleared and refilled by each load.
	 */
	public TElMemoryCRLStorage getIssuerCRLs()
	{
		TElMemoryCRLStorage Result = null;
		Result = FIssuerCRLs;
		return Result;
	}

	/**
	 * Returns a copy of the handler record, so editing the result does not change the stored
	 * handler.
	 */
	public TSBFullPKISignatureEvent getOnSignature()
	{
		TSBFullPKISignatureEvent Result = new TSBFullPKISignatureEvent();
		FOnSignature.fpcDeepCopy(Result);
		return Result;
	}

	/**
	 * Copies the given handler into the field; during load the handler is called for each
	 * signature and can stop the loop by returning false.
	 */
	public void setOnSignature(TSBFullPKISignatureEvent Value)
	{
		Value.fpcDeepCopy(FOnSignature);
	}


	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable Thrown) throws T
	{
		throw (T) Thrown;
	}
}
