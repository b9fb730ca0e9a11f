/*
 * Works on whole byte arrays. decryptAndVerify sends cleartext-signed text to readCleartext and
 * all other input, after dearmor, to readMessage. readMessage calls itself: an encrypted message
 * is decrypted and a compressed one decompressed, each result is read again, and this repeats
 * until literal data remains. readPackets gathers packets and their bodies into a PacketList that
 * the caller must free. writeLiteral hands the data to the event's stream, and checkSignatures
 * reports the signer key IDs before checking and the validities after. Keyrings and events have to
 * be set through the setters before reading starts.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.TObject;

/**
 * Reads OpenPGP messages (RFC 4880, 11.3): removes the ASCII armor, decrypts with the keys of
 * DecryptingKeys or a passphrase, decompresses, hands the literal data to the stream that
 * OnCreateOutputStream gives, and checks the signatures with the keys of VerifyingKeys. Cleartext
 * signed messages (RFC 4880, 7) and detached signatures are read as well.
 */
public class TElPGPReader extends TSBBaseObject
{
	protected TElPGPKeyring FDecryptingKeys;
	/**
	 * Null until setVerifyingKeys is called; while it is null, checkSignature reports svNoKey for
	 * every signature.
	 */
	protected TElPGPKeyring FVerifyingKeys;
	/**
	 * Each event starts empty. OnEncrypted, OnCreateOutputStream, OnSigned and OnSignatures are
	 * skipped when their method.code is null, so none of them has to be set.
	 */
	protected TSBPGPEncryptedEvent FOnEncrypted = new TSBPGPEncryptedEvent();
	protected TSBPGPCreateOutputStreamEvent FOnCreateOutputStream = new TSBPGPCreateOutputStreamEvent();
	protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
	protected TSBPGPPassphraseEvent FOnPassphrase = new TSBPGPPassphraseEvent();
	protected TSBPGPSignedEvent FOnSigned = new TSBPGPSignedEvent();
	protected TSBPGPSignaturesEvent FOnSignatures = new TSBPGPSignaturesEvent();

	/**
	 * Owner is not kept.
	 */
	public TElPGPReader(TObject Owner)
	{
		super();
	}

	/** Reads the message in Count bytes of Source (all of the rest when Count is 0). */
	public final void decryptAndVerify(TElStream Source, int Count)
	{
		TElPGPWriter.checkLicense();
		byte[] Data = TElPGPWriter.readData(Source, Count);
		// The cleartext marker is looked for only after leading spaces, tabs and line breaks;
		// armored and binary input both fall through to dearmor.
		int Start = firstNonWhiteSpace(Data);
		if (startsWith(Data, Start, TByteArrayConst.assign(SBPGPConstants.CLEARTEXT_ID)))
		{
			// Cleartext input is not dearmored here; the verifying stream gets the whole text.
			readCleartext(Data);
			return;
		}
		readMessage(dearmor(Data));
	}

	/**
	 * Checks the detached signatures in SigCount bytes of Signature over SourceCount bytes of
	 * Source (0: all of the rest).
	 */
	public final void verifyDetached(TElStream Source, TElStream Signature, int SourceCount, int SigCount)
	{
		TElPGPWriter.checkLicense();
		byte[] Data = TElPGPWriter.readData(Source, SourceCount);
		// The signature input may be armored or binary. readPackets throws on any packet other
		// than signatures, one-pass signatures, literal, compressed or marker (tag 10) packets.
		PacketList Packets = readPackets(dearmor(TElPGPWriter.readData(Signature, SigCount)));
		try
		{
			// The data bytes are hashed as read; for a text signature (class 1) checkSignature
			// canonicalizes them first.
			checkSignatures(Packets.Signatures, Data, TSBPGPSignatureType.stDetached);
		}
		finally
		{
			// Frees the parsed signature entities even when checking throws.
			Packets.free();
		}
	}

	static final int firstNonWhiteSpace(byte[] Data)
	{
		int I = 0;
		// Returns Data.length when every byte is white space, so callers must test the index
		// against the length.
		while ((I < Data.length) && ((Data[I] == ' ') || (Data[I] == '\t') || (Data[I] == '\r') || (Data[I] == '\n')))
			I++;
		return I;
	}

	static final boolean startsWith(byte[] Data, int Index, byte[] Prefix)
	{
		// The length test comes first so compareMem never reads past the end: with 5 bytes left
		// and a 6-byte prefix it returns false without comparing.
		return (Data.length - Index >= Prefix.length) && SBUtils.compareMem(Data, Index, Prefix, 0, Prefix.length);
	}

	/** Data without its ASCII armor; binary data is returned as it is. */
	static final byte[] dearmor(byte[] Data)
	{
		int Start = firstNonWhiteSpace(Data);
		// Empty or all-white-space input also comes back unchanged, and readMessage then rejects
		// it as an empty array.
		if ((Start >= Data.length) || (Data[Start] != '-'))
			return Data;
		TElPGPDearmoringStream Dearmoring = new TElPGPDearmoringStream();
		try
		{
			return TElPGPWriter.runStream(Dearmoring, Data);
		}
		finally
		{
			Dearmoring.Free();
		}
	}

	final void readCleartext(byte[] Data)
	{
		TElPGPClearTextVerifyingStream Verifier = new TElPGPClearTextVerifyingStream();
		try
		{
			// Verification results come back through onCleartextSignatures.
			Verifier.setKeyring(FVerifyingKeys);
			Verifier.setOnSignatures(new TSBPGPSignaturesEvent(this, "onCleartextSignatures",
				new Class[] { TObject.class, TElPGPSignature[].class, TSBPGPSignatureValidity[].class }));
			// Cleartext messages carry no file name or time, so the output stream is requested
			// with an empty name and a null timestamp.
			writeLiteral("", null, TElPGPWriter.runStream(Verifier, Data));
		}
		finally
		{
			Verifier.Free();
		}
	}

	final void onCleartextSignatures(TObject Sender, TElPGPSignature[] Signatures, TSBPGPSignatureValidity[] Validities)
	{
		byte[][] KeyIDs = new byte[Signatures.length][];
		for (int I = 0; I < Signatures.length; I++)
			KeyIDs[I] = Signatures[I].signerKeyID();
		// Unlike checkSignatures, OnSigned fires here only after the verifier has already judged
		// the signatures.
		if (FOnSigned.method.code != null)
			FOnSigned.invoke(this, KeyIDs, TSBPGPSignatureType.stCleartext);
		if (FOnSignatures.method.code != null)
			FOnSignatures.invoke(this, Signatures, Validities);
	}

	/**
	 * Reads a message: an encrypted one is decrypted and read again; a compressed one is
	 * decompressed and read again; the literal data is written out and its signatures checked.
	 */
	final void readMessage(byte[] Data)
	{
		if (Data.length == 0)
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		// Old-format headers (bit 6 clear) keep the tag in bits 2-5, new-format ones in bits 0-5.
		// For example, 0x85 gives (0x04 >>> 2) = 1, and 0xC1 gives 0x01 = 1.
		int Tag = ((Data[0] & 0x40) != 0) ? (Data[0] & 0x3f) : ((Data[0] & 0x3c) >>> 2);
		// Only the first packet decides. Tags 1, 3, 9 and 18 are session-key and encrypted-data
		// packets, so the whole array goes through decryption and the plaintext is read as a new
		// message.
		if ((Tag == 1) || (Tag == 3) || (Tag == 9) || (Tag == 18))
		{
			readMessage(decrypt(Data));
			return;
		}
		PacketList Packets = readPackets(Data);
		try
		{
			if (Packets.Compressed != null)
			{
				// Body holds the still-compressed bytes. The algorithm octet is masked to 0-255
				// before decompress picks a method.
				readMessage(decompress(Packets.Compressed.getAlgorithm() & 0xff, Packets.Body.toByteArray()));
				return;
			}
			// A message holding only signatures or a marker packet ends here.
			if (Packets.Literal == null)
				throw new EElPGPInvalidPacketException("No literal data found");
			byte[] Literal = Packets.Body.toByteArray();
			writeLiteral(Packets.Literal.getFilename(), Packets.Literal.getTimestamp(), Literal);
			// Signatures are checked only after the data has been written out, so the output
			// stream receives the data whatever the validity. OnePass is set by any one-pass
			// packet seen.
			if (Packets.Signatures.getCount() > 0)
				checkSignatures(Packets.Signatures, Literal, Packets.OnePass ? TSBPGPSignatureType.stOnePass : TSBPGPSignatureType.stNormal);
		}
		finally
		{
			Packets.free();
		}
	}

	final byte[] decrypt(byte[] Data)
	{
		final TElPGPDecryptingStream Decrypter = new TElPGPDecryptingStream();
		try
		{
			Decrypter.setKeyring(FDecryptingKeys);
			Decrypter.setOnPassphrase(FOnPassphrase);
			Decrypter.setOnKeyPassphrase(FOnKeyPassphrase);
			// This callback fires while runStream is decrypting, so the integrity and symmetric
			// flags are read from the decrypter at that point.
			Decrypter.setOnKeyIDs(new TSBPGPKeyIDsEvent(new TSBPGPKeyIDsEvent.Callback() {
				public void tsbpgpKeyIDsEventCallback(TObject Sender, byte[][] KeyIDs)
				{
					if (FOnEncrypted.method.code != null)
						FOnEncrypted.invoke(TElPGPReader.this, KeyIDs, Decrypter.getIntegrityProtected(), Decrypter.getSymmetricallyEncrypted());
				}
			}));
			return TElPGPWriter.runStream(Decrypter, Data);
		}
		finally
		{
			Decrypter.Free();
		}
	}

	/** The data of a compressed data packet: 1 ZIP (RFC 1951), 2 ZLIB (RFC 1950), 3 BZip2. */
	static final byte[] decompress(int Algorithm, byte[] Data)
	{
		try
		{
			java.io.InputStream In;
			switch (Algorithm)
			{
				// Algorithm 0 is uncompressed data, returned unchanged.
				case 0:
					return Data;
				case 1:
				case 2:
					// Inflater(true) expects raw deflate with no zlib header (ZIP); false expects
					// the zlib header and checksum (ZLIB).
					In = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(Data), new java.util.zip.Inflater(Algorithm == 1));
					break;
				case 3:
					In = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(new java.io.ByteArrayInputStream(Data));
					break;
				default:
					throw new EElPGPUnsupportedAlgorithmException("Unknown compression algorithm: " + Algorithm);
			}
			// Reads until the decompressor reports the end of data.
			return In.readAllBytes();
		}
		catch (java.io.IOException e)
		{
			// Corrupt or truncated compressed data surfaces as an IOException and is rethrown with
			// only its message.
			throw new EElPGPCompressionStreamException(e.getMessage());
		}
	}

	/** Hands Data to the stream OnCreateOutputStream gives for Filename and Timestamp. */
	final void writeLiteral(String Filename, java.util.Date Timestamp, byte[] Data)
	{
		// Without this event the data is dropped, while the caller still checks the signatures.
		if (FOnCreateOutputStream.method.code == null)
			return;
		TElPGPCreateStreamEventParams Params = new TElPGPCreateStreamEventParams();
		try
		{
			FOnCreateOutputStream.invoke(this, Filename, Timestamp, Params);
			// A handler can leave Stream null to skip the data.
			if (Params.Stream != null)
			{
				Params.Stream.write(Data, 0, Data.length);
				// The stream is freed here only when the handler asks for it; otherwise the
				// handler keeps ownership.
				if (Params.FreeOnFinish)
					Params.Stream.Free();
			}
		}
		finally
		{
			Params.Free();
		}
	}

	/**
	 * Checks the signatures (TElPGPSignatureEntity items) over Data with the keys of
	 * VerifyingKeys and reports them through OnSigned and OnSignatures.
	 */
	final void checkSignatures(ArrayList Entities, byte[] Data, TSBPGPSignatureType SignatureType)
	{
		int Count = Entities.getCount();
		// An empty list still fires both events, with empty arrays; verifyDetached can reach that
		// case.
		TElPGPSignature[] Sigs = new TElPGPSignature[Count];
		TSBPGPSignatureValidity[] Vals = new TSBPGPSignatureValidity[Count];
		byte[][] KeyIDs = new byte[Count][];
		try
		{
			for (int I = 0; I < Count; I++)
			{
				Sigs[I] = new TElPGPSignature((TElPGPSignatureEntity) Entities.getItem(I));
				KeyIDs[I] = Sigs[I].signerKeyID();
			}
			// OnSigned gets every signer key ID before any check runs.
			if (FOnSigned.method.code != null)
				FOnSigned.invoke(this, KeyIDs, SignatureType);
			for (int I = 0; I < Count; I++)
				Vals[I] = checkSignature(Sigs[I], Data);
			if (FOnSignatures.method.code != null)
				FOnSignatures.invoke(this, Sigs, Vals);
		}
		finally
		{
			// A null entry means a constructor threw partway through the first loop.
			for (int I = 0; I < Count; I++)
				if (Sigs[I] != null)
					Sigs[I].Free();
		}
	}

	final TSBPGPSignatureValidity checkSignature(TElPGPSignature Sig, byte[] Data)
	{
		// A missing keyring and a missing key give the same result.
		if (FVerifyingKeys == null)
			return TSBPGPSignatureValidity.svNoKey;
		TElPGPCustomPublicKey Key = FVerifyingKeys.findPublicKeyByID(Sig.signerKeyID(), 0).Key;
		if (Key == null)
			return TSBPGPSignatureValidity.svNoKey;
		TElHashFunction[] Hash = new TElHashFunction[1];
		try
		{
			// An unsupported hash gives svUnknownAlgorithm instead of an exception, so the
			// remaining signatures are still checked.
			SBPGPMD.mdInitialize(Hash, Sig.getHashAlgorithm());
		}
		catch (EElPGPUnsupportedAlgorithmException e)
		{
			return TSBPGPSignatureValidity.svUnknownAlgorithm;
		}
		// Class 1 (a canonical text signature) hashes the canonical text form; every other class
		// hashes the bytes as given.
		byte[] Hashed = (Sig.getSignatureClass() == 1) ? TElPGPWriter.canonicalText(Data) : Data;
		Hash[0].update(Hashed, 0, Hashed.length);
		// Any failed verification is reported as svCorrupted.
		return Key.verify(Hash[0], Sig) ? TSBPGPSignatureValidity.svValid : TSBPGPSignatureValidity.svCorrupted;
	}

	/** The packets of a message that is neither encrypted nor cleartext signed. */
	final PacketList readPackets(byte[] Data)
	{
		PacketList Packets = new PacketList();
		TElPGPStreamProcessor Processor = new TElPGPStreamProcessor();
		TElMemoryStream In = new TElMemoryStream();
		try
		{
			In.write(Data, 0, Data.length);
			// Rewinds so that processStream reads from the first byte written.
			In.setPosition(0);
			// onPacket chooses the entity each packet is parsed into; the body bytes the processor
			// writes go to onWrite.
			Processor.setOnPacket(new TSBPGPPacketEvent(Packets, "onPacket", new Class[] { TObject.class, byte.class, TElPGPEntity[].class, TSBBoolean.class }));
			Processor.setOnWrite(new TSBPGPWriteEvent(Packets, "onWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
			Processor.processStream(In);
			return Packets;
		}
		catch (RuntimeException e)
		{
			// Freed only on failure; on success the caller owns the list and must call free.
			Packets.free();
			throw e;
		}
		finally
		{
			Processor.Free();
			In.Free();
		}
	}

	/** What readPackets collects: the signatures, and the literal or compressed packet with its body. */
	static final class PacketList extends TObject
	{
		ArrayList Signatures = new ArrayList();
		ArrayList OnePassSignatures = new ArrayList();
		TElPGPLiteral Literal;
		TElPGPCompressed Compressed;
		/**
		 * Set by any one-pass packet; it decides whether signatures are reported as one-pass or
		 * normal.
		 */
		boolean OnePass;
		/**
		 * Collects the body bytes the processor writes, which are either the literal data or the
		 * still-compressed data.
		 */
		ByteArrayOutputStream Body = new ByteArrayOutputStream();

		final void onPacket(TObject Sender, byte PacketType, TElPGPEntity[] Entity, TSBBoolean Stop)
		{
			switch (PacketType & 0xff)
			{
				case 2:
					Entity[0] = new TElPGPSignatureEntity();
					Signatures.add(Entity[0]);
					break;
				case 4:
					OnePass = true;
					Entity[0] = new TElPGPOnePassSignatureEntity();
					OnePassSignatures.add(Entity[0]);
					break;
				case 8:
				case 11:
					// Only one literal or compressed packet is allowed at each nesting level; a
					// second one of either kind throws.
					if ((Literal != null) || (Compressed != null))
						throw new EElPGPInvalidPacketException("Unexpected packet");
					// Tag 8 is compressed data and tag 11 is literal data.
					if ((PacketType & 0xff) == 8)
						Entity[0] = Compressed = new TElPGPCompressed();
					else
						Entity[0] = Literal = new TElPGPLiteral();
					break;
				// Marker packets are accepted without an entity.
				case 10:
					break;
				// Any other packet throws, including an encrypted packet that is not first.
				default:
					throw new EElPGPInvalidPacketException("Unexpected packet");
			}
		}

		final void onWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
		{
			Body.write(Buffer, Index, Size);
		}

		/**
		 * Frees every entity that onPacket created.
		 */
		final void free()
		{
			TElPGPWriter.freeList(Signatures);
			TElPGPWriter.freeList(OnePassSignatures);
			if (Literal != null)
				Literal.Free();
			if (Compressed != null)
				Compressed.Free();
		}
	}

	public void setDecryptingKeys(TElPGPKeyring Value)
	{
		// The keyring is kept by reference and not copied.
		FDecryptingKeys = Value;
	}

	public void setVerifyingKeys(TElPGPKeyring Value)
	{
		FVerifyingKeys = Value;
	}

	public void setOnEncrypted(TSBPGPEncryptedEvent Value)
	{
		// Value is copied into the existing event field, so that field object is never replaced.
		Value.fpcDeepCopy(FOnEncrypted);
	}

	public void setOnCreateOutputStream(TSBPGPCreateOutputStreamEvent Value)
	{
		Value.fpcDeepCopy(FOnCreateOutputStream);
	}

	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent Value)
	{
		Value.fpcDeepCopy(FOnKeyPassphrase);
	}

	public void setOnPassphrase(TSBPGPPassphraseEvent Value)
	{
		Value.fpcDeepCopy(FOnPassphrase);
	}

	public void setOnSigned(TSBPGPSignedEvent Value)
	{
		Value.fpcDeepCopy(FOnSigned);
	}

	public void setOnSignatures(TSBPGPSignaturesEvent Value)
	{
		Value.fpcDeepCopy(FOnSignatures);
	}
}
