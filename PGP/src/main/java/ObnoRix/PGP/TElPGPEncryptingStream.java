/*
 * Encrypts a plaintext stream into OpenPGP packets. initialize chooses or derives a session key
 * and writes one session-key packet per passphrase and per encrypting public key in the keyring.
 * It then sets up the symmetric cipher and an asynchronous symmetrically-encrypted entity, and
 * queues the encrypted prefix first. After that, dataAvailable reads input chunks and processBlock
 * encrypts them into the internal buffer, which the entity pulls through onEntityRead and writes
 * out through onEntityWrite. FState is 0 during setup, 1 once the entity is saved, and 255 after
 * onEntityFinish, when dataAvailable stops doing anything.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds the settings read by initialize (keyring, passphrases, algorithms, protection level,
 * integrity flag), plus the cipher, hash and entity objects that live from initialize until
 * finalization or Destroy.
 */
public class TElPGPEncryptingStream extends TElPGPStream 
{
	/** 
	 * A key ring. 
	 */
	protected TElPGPKeyring FKeyring;
	/** 
	 * The data stream is encrypted with a symmetric algorithm and the
	 * resulting key is processed according to the RFC4880-style S2K
	 * specifications using a string-to-key specifier. The string-to-key key
	 * specifier is concatenated with the encrypted session key and placed
	 * before the encrypted data in the Symmetric Key-Encrypted Session Key
	 * Packet (Tag 3).
	 * [Excerpt from RFC4880]
	 */
	protected TElStringList FPassphrases;
	/** 
	 * The symmetrically-encrypted packet for the data produced by the stream. 
	 */
	protected TElPGPSymmetricallyEncrypted FSymEnc;
	/**
	 * Input chunk buffer, allocated once at 0x10000 bytes in the constructor; dataAvailable fills
	 * it through readFromInput and passes it to processBlock.
	 */
	protected byte[] FReadBuffer;
	/** 
	 * If integrity protection is used then a SHA-1 hash of the
	 * plaintext of the contents of the encrypted data object is
	 * calculated. This hash is appended to the plaintext before they are
	 * encrypted.
	 * [Excerpt from RFC4880]
	 */
	protected boolean FIntegrityProtected;
	/** 
	 * The symmetric algorithm that protects the contents of the stream.
	 */
	protected int FAlgorithm;
	/** 
	 * The symmetric algorithm used to encrypt the session key with passphrases.
	 */
	protected int FPassphraseAlgorithm;
	/** 
	 * Determines the S2K level for the key protection.  The
	 * recommended S2K level for the future is Salted (type 1). Cleartext S2K
	 * (type 0) is discouraged because it provides such weak protection that
	 * it is almost no better than having no protection on the secret key.
	 * It is included for its usefulness in certain circumstances when Tamper
	 * Detection is being used.
	 * [Excerpt from RFC4880]
	 */
	protected TSBPGPProtectionType FProtection;
	/** 
	 * The symmetric encryption for the stream.
	 */
	protected TElSymmetricCrypto FEncryptionCrypto;
	/**
	 * Running hash over the encrypted prefix and all plaintext, created only when integrity
	 * protection is on; flushMDC finalizes a clone of it.
	 */
	protected TElHashFunction FHashFunction;
	
	@Override
    protected void initialize()
	{
		TElPGPPublicKeyEncryptedSessionKeyEntity PubKeyEsk;
		TElPGPSymmetricKeyEncryptedSessionKeyEntity SymKeyEsk;
		byte[] SessionKey;
		byte[] PassKey;
		byte[] TmpSalt;
		int I, K, Checksum, KeysUsed, OutSize;
		ArrayList KeyList;
		TElPGPCustomPublicKey PubKey;
		boolean SimpleESK;
		byte[][] Ref;
		Object[] Obj;
		TElSymmetricCrypto[] Cryptos;
		TElHashFunction[] Functions;
		
		// The arrays start empty so that the finally block can release SessionKey and PassKey even
		// when an exception is thrown before they are filled.
		SessionKey = SBUtils.emptyArray();
		PassKey = SBUtils.emptyArray();
		TmpSalt = SBUtils.emptyArray();
		PubKeyEsk = null;
		SymKeyEsk = null;
		
		try
		{
			KeysUsed = 0;
			// Fails early when there is no recipient of either kind; the same message is reused
			// below if no packet could be written.
			if ((FKeyring == null) && (FPassphrases.getCount() == 0))
				throw new EElPGPEncryptionStreamException("No suitable OpenPGP public key for encryption found");
			// With exactly one passphrase and no keyring, the session key is the passphrase's S2K
			// output, so its packet carries no encrypted key; any other mix needs a random session
			// key that each packet wraps.
			if ((FPassphrases.getCount() == 1) && (FKeyring == null)) 
				SimpleESK = true;
			else SimpleESK = false;
			SBRandom.sbRndSeedTime();
			if (FProtection.fpcOrdinal() == 0) FProtection = TSBPGPProtectionType.ptLow;
			// step A. if the session key is not derived from a single passphrase,
			// use the RNG to create a random session key
			if (!SimpleESK)
			{
				// Key length in bytes for FAlgorithm; the random session key fills exactly this
				// many bytes.
				I = SBPGPUtils.skGetKeySize(FAlgorithm);
				Ref = new byte[][] {SessionKey};
				SBUtils.setLength(Ref, I);
				SessionKey = Ref[0];
				SBRandom.sbRndGenerate(SessionKey, I);
			}
			// FState 0 marks setup in progress; it becomes 1 only after the
			// symmetrically-encrypted entity has been saved.
			FState = 0;
			// step B. for each passphrase, a Symmetric-Key Encrypted Session
			// Key packet is written that holds an octet for the symmetric
			// encryption algorithm and a string-to-key specifier ...
			for (I = 0; I <= FPassphrases.getCount() - 1; I++)
			{
				SymKeyEsk = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
				SymKeyEsk.setOldPacket(FUseOldPackets);
				SymKeyEsk.setSymmetricAlgorithm(SimpleESK ? FAlgorithm : FPassphraseAlgorithm);
				// ptLow gives S2K type 0 with no salt, ptNormal gives type 1 with a fresh 8-byte
				// random salt, and ptHigh gives type 3 with a salt and count byte 96; the salt is
				// regenerated on each pass, so each passphrase packet gets its own.
				switch (FProtection.fpcOrdinal())
				{
					case 0 : //ptNone 
						break;
					case 1 : //ptLow 
						SymKeyEsk.getS2K().setS2KType((byte)0);
						SymKeyEsk.getS2K().setHashAlgorithm(2);
						break;
					case 2 : //ptNormal 
						SymKeyEsk.getS2K().setS2KType((byte)1);
						Ref = new byte[][] {TmpSalt};
						SBUtils.setLength(Ref, 8);
						TmpSalt = Ref[0];
						SBRandom.sbRndGenerate(TmpSalt, 0, 8);
						SymKeyEsk.getS2K().setSalt(SBUtils.cloneArray(TmpSalt));
						break;
					case 3 : //ptHigh 
						SymKeyEsk.getS2K().setS2KType((byte)3);
						Ref = new byte[][] {TmpSalt};
						SBUtils.setLength(Ref, 8);
						TmpSalt = Ref[0];
						SBRandom.sbRndGenerate(TmpSalt, 0, 8);
						SymKeyEsk.getS2K().setSalt(SBUtils.cloneArray(TmpSalt));
						SymKeyEsk.getS2K().setCount((byte)96);
						break;
				}
				// The hash algorithm is set after the switch, so every protection level ends up
				// with the same value.
				SymKeyEsk.getS2K().setHashAlgorithm(2);
				if (!SimpleESK)
				{
					// The passphrase key is sized for FPassphraseAlgorithm and wraps the random
					// session key; it is zeroed straight after use.
					PassKey = SymKeyEsk.getS2K().getSymmetricKey(FPassphrases.getString(I), SBPGPUtils.skGetKeySize(FPassphraseAlgorithm));
					SymKeyEsk.setEncryptedKey(encryptForPassphrase(this, SessionKey, PassKey));
					system.fillchar(PassKey, PassKey != null ? PassKey.length : 0, (byte)0);
				}
				else
				{
					SymKeyEsk.setEncryptedKey(SBUtils.emptyArray());
					// In the simple case, the session key is the S2K output of passphrase 0, sized
					// for FAlgorithm; SimpleESK requires exactly one passphrase, so this branch
					// runs once.
					SessionKey = SymKeyEsk.getS2K().getSymmetricKey(FPassphrases.getString(0), SBPGPUtils.skGetKeySize(FAlgorithm));
				}
				// These packets are saved synchronously, unlike the data entity, and their bytes
				// reach the output through onEntityWrite.
				SymKeyEsk.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
				SymKeyEsk.setAsyncMode(false);
				try
				{
					SymKeyEsk.save(null, null);
				}
				finally
				{
					// freeAndNil works through a one-element array, and the local is read back
					// from it; the entity is released even if save throws.
					Obj = new Object[] {SymKeyEsk};
					SBUtils.freeAndNil(Obj);
					SymKeyEsk = (TElPGPSymmetricKeyEncryptedSessionKeyEntity)Obj[0];
				}
				// KeysUsed counts the session-key packets written, of either kind.
				KeysUsed++;
			}
			// step C. optionally, for each selected asymmetric encryption key,
			// take its public key and encrypt the session key with it
			if (!SimpleESK && (FKeyring != null))
			{
				// PassKey is reused to hold the plain session-key block: one algorithm byte, the
				// key, then a 2-byte checksum.
				Ref = new byte[][] {PassKey};
				SBUtils.setLength(Ref, (SessionKey != null ? SessionKey.length : 0) + 3);
				PassKey = Ref[0];
				// write algorithm (1 byte)
				PassKey[0] = (byte)(FAlgorithm & 0xff);
				// write session key
				SBUtils.sbMove(SessionKey, 0, PassKey, 1, (SessionKey != null ? SessionKey.length : 0));
				// write checksum (2 bytes)
				Checksum = 0;
				// The checksum is the sum of the key bytes modulo 65536, stored high byte first;
				// for example, key bytes 0x01 and 0xFF sum to 0x0100, giving trailing bytes 0x01
				// 0x00.
				for (I = 0; I <= (SessionKey != null ? SessionKey.length : 0) - 1; I++)
					Checksum = (Checksum + (SessionKey[I] & 0xff)) & 0xffff;
				PassKey[(PassKey != null ? PassKey.length : 0) - 2] = (byte)((Checksum >>> 8) & 0xff);
				PassKey[(PassKey != null ? PassKey.length : 0) - 1] = (byte)((Checksum & 0xff & 0xffff) & 0xff);
				// now PassKey holds a prepared session key
				KeyList = new ArrayList();
				try
				{
					// Every enabled encrypting key of every public key gets its own packet,
					// primary and subkeys alike; getEncryptingKeys clears KeyList before refilling
					// it for each keyring entry.
					for (I = 0; I <= FKeyring.getPublicCount() - 1; I++)
					{
						getEncryptingKeys(this, FKeyring.getPublicKeys(I), KeyList);
						for (K = 0; K <= KeyList.getCount() - 1; K++)
						{
							PubKey = (TElPGPCustomPublicKey)(KeyList.getItem(K));
							PubKeyEsk = new TElPGPPublicKeyEncryptedSessionKeyEntity();
							PubKeyEsk.setOldPacket(FUseOldPackets);
							PubKeyEsk.setKeyID(PubKey.keyID());
							PubKeyEsk.setPublicKeyAlgorithm(PubKey.getPublicKeyAlgorithm());
							TSBPGPEncryptedSymmetricKey Tmp1 = new TSBPGPEncryptedSymmetricKey();
							// The encrypted key is deep-copied into a fresh record before it is
							// handed to the entity.
							encryptForKey(this, PassKey, PubKey).fpcDeepCopy(Tmp1);
							PubKeyEsk.setEncryptedKey(Tmp1);
							PubKeyEsk.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
							PubKeyEsk.setAsyncMode(false);
							try
							{
								PubKeyEsk.save(null, null);
							}
							finally
							{
								Obj = new Object[] {PubKeyEsk};
								SBUtils.freeAndNil(Obj);
								PubKeyEsk = (TElPGPPublicKeyEncryptedSessionKeyEntity)Obj[0];
							}
							KeysUsed++;
						}
					}
				}
				finally
				{
					Obj = new Object[] {KeyList};
					SBUtils.freeAndNil(Obj);
					KeyList = (ArrayList)Obj[0];
				}
			}
			// now symmetric encryption keys are prepared and written
			// we can now write the symmetrically-encrypted packet
			if (KeysUsed == 0)
				throw new EElPGPEncryptionStreamException("No suitable OpenPGP public key for encryption found");
			// PassKey is reused again, now as an all-zero IV of one cipher block.
			I = SBPGPUtils.skGetBlockSize(FAlgorithm);
			Ref = new byte[][] {PassKey};
			SBUtils.setLength(Ref, I);
			PassKey = Ref[0];
			// zero IV for the cipher initialization
			system.fillchar(PassKey, PassKey != null ? PassKey.length : 0, (byte)0);
			// A cipher left over from an earlier initialize is finalized before a new one replaces
			// it.
			if (FEncryptionCrypto != null)
			{
				Cryptos = new TElSymmetricCrypto[] {FEncryptionCrypto};
				SBPGPUtils.symmetricFinalize(Cryptos);
				FEncryptionCrypto = Cryptos[0];
			}
			Cryptos = new TElSymmetricCrypto[1];
			SBPGPUtils.symmetricInitialize(FAlgorithm, Cryptos, SessionKey, PassKey);
			FEncryptionCrypto = Cryptos[0];
			// clear SessionKey 
			system.fillchar(SessionKey, SessionKey != null ? SessionKey.length : 0, (byte)0);
			// Builds a random block-size prefix whose last two bytes are repeated; for example, I
			// = 16 gives 18 bytes, with bytes 16 and 17 copying bytes 14 and 15.
			SBRandom.sbRndGenerate(PassKey, I);
			Ref = new byte[][] {PassKey};
			SBUtils.setLength(Ref, I + 2);
			PassKey = Ref[0];
			PassKey[I] = (byte)(PassKey[I - 2] & 0xff);
			PassKey[I + 1] = (byte)(PassKey[I - 1] & 0xff);
			// at this point, PassKey holds a random prefix of block size
			// followed by a repetition of its last two octets
			if (!FIntegrityProtected)
			{
				OutSize = I + 2;
				Ref = new byte[][] {SessionKey};
				SBUtils.setLength(Ref, OutSize);
				SessionKey = Ref[0];
				Ref = new byte[][] {SessionKey};
				OutSize = FEncryptionCrypto.encrypt(PassKey, 0, I + 2, Ref, 0, OutSize);
				SessionKey = Ref[0];
				// resynchronize the CFB cipher with the cipher text starting at offset 2
				FEncryptionCrypto.getKeyMaterial().setIV(SBStrUtils.sbCopy(SessionKey, 2, I));
				FEncryptionCrypto.initializeEncryption();
			}
			else
			{
				// With integrity protection there is no resync: the prefix goes through
				// encryptUpdate, so the data continues the same cipher stream. A fresh hash
				// replaces any earlier one and starts from the clear prefix, so the trailer covers
				// the prefix plus the data.
				FEncryptionCrypto.initializeEncryption();
				OutSize = I + 2;
				Ref = new byte[][] {SessionKey};
				SBUtils.setLength(Ref, OutSize);
				SessionKey = Ref[0];
				Ref = new byte[][] {SessionKey};
				OutSize = FEncryptionCrypto.encryptUpdate(PassKey, 0, I + 2, Ref, 0, OutSize);
				SessionKey = Ref[0];
				if (FHashFunction != null)
				{
					Functions = new TElHashFunction[] {FHashFunction};
					SBPGPMD.mdFinalize(Functions);
					FHashFunction = Functions[0];
				}
				Functions = new TElHashFunction[1];
				SBPGPMD.mdInitialize(Functions, 2);
				FHashFunction = Functions[0];
				FHashFunction.update(PassKey, 0, I + 2);
			}
			// The encrypted prefix is queued ahead of all data; the entity picks it up through
			// onEntityRead.
			writeToInternalBuffer(SessionKey, 0, OutSize);
			// Any entity from an earlier initialize is freed before the new one is created.
			Obj = new Object[] {FSymEnc};
			SBUtils.freeAndNil(Obj);
			FSymEnc = (TElPGPSymmetricallyEncrypted)Obj[0];
			FSymEnc = new TElPGPSymmetricallyEncrypted();
			FSymEnc.setOldPacket(FUseOldPackets);
			// The read event feeds the entity from the internal buffer, and the finish event leads
			// to onEntityFinish.
			FSymEnc.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class}));
			FSymEnc.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
			FSymEnc.setOnFinish(new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class}));
			FSymEnc.setOnTemporaryStream(new TSBPGPTemporaryStreamEvent(this, "onEntityTempStream", new Class[] {TObject.class, TElPGPCreateStreamEventParams.class}));
			FSymEnc.setIntegrityProtected(FIntegrityProtected);
			// Unlike the session-key packets, this entity runs asynchronously; processBlock later
			// pushes body data by calling its dataAvailable.
			FSymEnc.setAsyncMode(true);
			FSymEnc.setOldPacket(getUseOldPackets());
			FSymEnc.setWriteFixedLength(getUseOldPackets());
			FSymEnc.save(null, null);
			FState = 1;
		}
		finally
		{
			SBUtils.releaseArrays(new byte[][]{SessionKey}, new byte[][]{PassKey});
		}
	}
	
	/**
	 * Prepends the FAlgorithm byte to the session key and encrypts the result with
	 * FPassphraseAlgorithm under an all-zero IV. The output is one byte longer than the key, for
	 * example 17 bytes for a 16-byte key, and is empty if no cipher could be created.
	 */
	public static final byte[] encryptForPassphrase(TElPGPEncryptingStream Self, byte[] SessionKey, byte[] PassphraseKey)
	{
		byte[] result = SBUtils.emptyArray();
		byte[] Data, IV;
		TElSymmetricCrypto Crypto;
		int OutSize;
		byte[][] Ref;
		TElSymmetricCrypto[] Cryptos;
		
		Data = SBUtils.emptyArray();
		IV = SBUtils.emptyArray();
		Crypto = null;
		
		try
		{
			Ref = new byte[][] {IV};
			SBUtils.setLength(Ref, SBPGPUtils.skGetBlockSize(Self.FPassphraseAlgorithm));
			IV = Ref[0];
			system.fillchar(IV, IV != null ? IV.length : 0, (byte)(0));
			Cryptos = new TElSymmetricCrypto[1];
			SBPGPUtils.symmetricInitialize(Self.FPassphraseAlgorithm, Cryptos, PassphraseKey, IV);
			Crypto = Cryptos[0];
			if (Crypto == null)
				return result;
			Ref = new byte[][] {Data};
			SBUtils.setLength(Ref, (SessionKey != null ? SessionKey.length : 0) + 1);
			Data = Ref[0];
			// 1 octet for algorithm is added
			Data[0] = (byte)(Self.FAlgorithm & 0xff);
			// Copies Data.length - 1 bytes, which is the whole session key, after the algorithm
			// byte.
			SBUtils.sbMove(SessionKey, 0, Data, 1, (Data != null ? Data.length : 0) - 1);
			OutSize = (Data != null ? Data.length : 0);
			Ref = new byte[][] {result};
			SBUtils.setLength(Ref, OutSize);
			result = Ref[0];
			Ref = new byte[][] {result};
			OutSize = Crypto.encrypt(Data, 0, (Data != null ? Data.length : 0), Ref, 0, OutSize);
			result = Ref[0];
			Cryptos = new TElSymmetricCrypto[] {Crypto};
			SBPGPUtils.symmetricFinalize(Cryptos);
			Crypto = Cryptos[0];
		}
		finally
		{
			SBUtils.releaseArrays(new byte[][]{Data}, new byte[][]{IV});
		}
		return result;
	}
	
	/**
	 * Delegates to the key's own encrypt and deep-copies the returned record into a new one for
	 * the caller.
	 */
	public static final TSBPGPEncryptedSymmetricKey encryptForKey(TElPGPEncryptingStream Self, byte[] SessionKey, TElPGPCustomPublicKey Key)
	{
		TSBPGPEncryptedSymmetricKey result = new TSBPGPEncryptedSymmetricKey();
		Key.encrypt(SessionKey).fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Returns the primary key if it is enabled and its algorithm can encrypt; otherwise returns
	 * the first such subkey, or null when none qualifies.
	 */
	public static final TElPGPCustomPublicKey getEncryptingKey(TElPGPEncryptingStream Self, TElPGPPublicKey Key)
	{
		TElPGPCustomPublicKey result = null;
		int J;
		
		if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getPublicKeyAlgorithm()) && Key.getEnabled())
			result = Key;
		else
		{
			result = null;
			for (J = 0; J <= Key.getSubkeyCount() - 1; J++)
			{
				if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getSubkey(J).getPublicKeyAlgorithm()) && Key.getSubkey(J).getEnabled())
				{
					result = Key.getSubkey(J);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Clears List and then adds the primary key (first) and every subkey that is enabled and uses
	 * an encryption-capable algorithm; an empty list means this key yields no packet.
	 */
	public static final void getEncryptingKeys(TElPGPEncryptingStream Self, TElPGPPublicKey Key, ArrayList List)
	{
		int J;
		
		List.clear();
		if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getPublicKeyAlgorithm())
			&& Key.getEnabled())
			List.add(Key);
		for (J = 0; J <= Key.getSubkeyCount() - 1; J++)
		{
			if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(Key.getSubkey(J).getPublicKeyAlgorithm()) && Key.getSubkey(J).getEnabled())
				List.add(Key.getSubkey(J));
		}
	}
	
	/**
	 * Hashes the chunk if needed, encrypts it into FTempBuffer, queues the ciphertext, appends the
	 * trailer after the last chunk, and then lets the entity drain the queue.
	 */
	@Override
    protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		int OutSize;
		byte[][] Ref;
		
		OutSize = Size;
		// FTempBuffer only grows, never shrinks, and is reused across calls.
		if (FTempBufferSize < OutSize)
		{
			Ref = new byte[][] {FTempBuffer};
			SBUtils.setLength(Ref, OutSize);
			FTempBuffer = Ref[0];
			FTempBufferSize = OutSize;
		}
		// The hash covers the plaintext before encryption.
		if (FIntegrityProtected)
			FHashFunction.update(Buffer, 0, Size);
		Ref = new byte[][] {FTempBuffer};
		OutSize = FEncryptionCrypto.encryptUpdate(Buffer, 0, Size, Ref, 0, OutSize);
		FTempBuffer = Ref[0];
		writeToInternalBuffer(FTempBuffer, 0, OutSize);
		// The trailer is added only after the final chunk's ciphertext has been queued, so it
		// comes last in the body.
		if (FLastChunk && FIntegrityProtected)
			flushMDC();
		// Loops until the buffer is empty, or until onEntityFinish frees the entity during one of
		// these calls.
		if (FSymEnc != null)
			while (true)
			{
				((TElPGPStreamingEntity)FSymEnc).dataAvailable();
				if (((FBuffer != null ? FBuffer.length : 0) == 0) || (FSymEnc == null))
					break;
			}
	}
	
	/**
	 * Frees the data entity; called from onEntityFinish.
	 */
	@Override
    protected void nFinalize()
	{
		Object[] Obj = new Object[] {FSymEnc};
		SBUtils.freeAndNil(Obj);
		FSymEnc = (TElPGPSymmetricallyEncrypted)Obj[0];
	}
	
	/**
	 * Builds a 22-byte trailer: two fixed bytes, which are hashed first, then up to 20 bytes of
	 * the digest from a finalized clone of the running hash. The trailer is encrypted with
	 * encryptUpdate, continuing the data stream, and fully drained into the entity.
	 */
	protected final void flushMDC()
	{
		byte[] MDC, Buf, HashResult;
		TElHashFunction HashFuncClone;
		int OutSize;
		byte[][] Ref;
		TElHashFunction[] Functions;
		
		HashFuncClone = null;
		MDC = SBUtils.emptyArray();
		Buf = SBUtils.emptyArray();
		HashResult = SBUtils.emptyArray();
		
		try
		{
			Ref = new byte[][] {MDC};
			SBUtils.setLength(Ref, 2 + 20);
			MDC = Ref[0];
			Ref = new byte[][] {Buf};
			SBUtils.setLength(Ref, 2 + 20);
			Buf = Ref[0];
			Ref = new byte[][] {HashResult};
			SBUtils.setLength(Ref, 0);
			HashResult = Ref[0];
			MDC[0] = (byte)0xd3;
			MDC[1] = (byte)20;
			FHashFunction.update(MDC, 0, 2);
			HashFuncClone = (TElHashFunction)FHashFunction.clone();
			Functions = new TElHashFunction[] {HashFuncClone};
			HashResult = SBPGPMD.mdFinalize(Functions);
			HashFuncClone = Functions[0];
			// Copies at most 20 bytes into the trailer, however long the digest is.
			SBUtils.sbMove(HashResult, 0, MDC, 2, (int)SBUtils.min((long)(20), (long)(HashResult != null ? HashResult.length : 0)));
			FHashFunction.update(MDC, 0, 2);
			OutSize = (Buf != null ? Buf.length : 0);
			Ref = new byte[][] {Buf};
			OutSize = FEncryptionCrypto.encryptUpdate(MDC, 0, (MDC != null ? MDC.length : 0), Ref, 0, OutSize);
			Buf = Ref[0];
			writeToInternalBuffer(Buf, 0, OutSize);
			// Keeps calling the entity until it has consumed everything queued, trailer included.
			while ((FBuffer != null ? FBuffer.length : 0) > 0)
				((TElPGPStreamingEntity)FSymEnc).dataAvailable();
		}
		finally
		{
			SBUtils.releaseArrays(new byte[][]{MDC}, new byte[][]{Buf}, new byte[][]{HashResult});
		}
	}
	
	/**
	 * Hands the entity up to MaxSize bytes from the front of FBuffer and shifts the rest down; for
	 * example, 100 buffered bytes with MaxSize 64 give Written 64, 36 bytes left and Last false.
	 * Last is true only when the buffer is empty and FLastChunk is set.
	 */
	protected final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		byte[][] Ref;
		
		Written[0] = (int)(SBUtils.min((long)(FBuffer != null ? FBuffer.length : 0), (long)(MaxSize)));
		SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
		SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		Ref = new byte[][] {FBuffer};
		SBUtils.setLength(Ref, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		FBuffer = Ref[0];
		if ((FBuffer != null ? FBuffer.length : 0) != 0)
			TSBBoolean.assign(false).fpcDeepCopy(Last);
		else TSBBoolean.assign(FLastChunk).fpcDeepCopy(Last);
	}
	
	/**
	 * Bytes of every packet written by this stream reach the output through here.
	 */
	protected final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		writeToOutput(Buffer, Index, Size);
	}
	
	/**
	 * State 255 makes later dataAvailable calls return at once; the entity is freed, the OnFinish
	 * handler runs if one is assigned, and FPassTo is then told that data is available.
	 */
	protected final void onEntityFinish(TObject Sender)
	{
		FState = 255;
		nFinalize();
		if (FOnFinish.method.code != null)
			FOnFinish.invoke(this);
		if (FPassTo != null) FPassTo.dataAvailable();
	}
	
	public final void setKeyring(TElPGPKeyring Value)
	{
		FKeyring = Value;
	}
	
	/**
	 * Defaults are algorithm 3 for both the data and the passphrase packets, ptNormal protection
	 * and no integrity protection; the read buffer size matches the read size in dataAvailable.
	 */
	public TElPGPEncryptingStream()
	{
		super();
		FPassphrases = new TElStringList();
		FSymEnc = null;
		FIntegrityProtected = false;
		FAlgorithm = 3;
		FPassphraseAlgorithm = 3;
		FProtection = TSBPGPProtectionType.ptNormal;
		FHashFunction = null;
		FEncryptionCrypto = null;
		byte[][] Ref = new byte[][] {FReadBuffer};
		SBUtils.setLength(Ref, 0x10000);
		FReadBuffer = Ref[0];
	}
	
	/**
	 * Finalizes the cipher and hash and frees the entity, the passphrase list and the read buffer;
	 * the keyring is only dereferenced, not freed.
	 */
	@Override
    public void Destroy()
	{
		if (FEncryptionCrypto != null)
		{
			TElSymmetricCrypto[] Cryptos = new TElSymmetricCrypto[] {FEncryptionCrypto};
			SBPGPUtils.symmetricFinalize(Cryptos);
			FEncryptionCrypto = Cryptos[0];
		}
		if (FHashFunction != null)
		{
			TElHashFunction[] Functions = new TElHashFunction[] {FHashFunction};
			SBPGPMD.mdFinalize(Functions);
			FHashFunction = Functions[0];
		}
		Object[] Obj = new Object[] {FSymEnc};
		SBUtils.freeAndNil(Obj);
		FSymEnc = (TElPGPSymmetricallyEncrypted)Obj[0];
		Obj = new Object[] {FPassphrases};
		SBUtils.freeAndNil(Obj);
		FPassphrases = (TElStringList)Obj[0];
		byte[][] Ref = new byte[][] {FReadBuffer};
		SBUtils.releaseArray(Ref);
		FReadBuffer = Ref[0];
		FKeyring = null;
		super.Destroy();
	}
	
	/**
	 * Reads up to 0x10000 bytes and records in FLastChunk whether this is the final chunk before
	 * encrypting; processBlock and onEntityRead both read that flag.
	 */
	@Override
    public void dataAvailable()
	{
		int Written;
		TSBBoolean Last;
		byte[][] Ref;
		
		Written = 0;
		Last = new TSBBoolean();
		TSBBoolean.assign(false).fpcDeepCopy(Last);
		if (FState == 255) return;
		Ref = new byte[][] {FReadBuffer};
		Written = readFromInput(Ref, 0x10000, Last);
		FReadBuffer = Ref[0];
		FLastChunk = TSBBoolean.assign(Last);
		processBlock(FReadBuffer, 0, Written);
	}
	
	public TElPGPKeyring getKeyring()
	{
		TElPGPKeyring result = null;
		
		result = FKeyring;
		return result;
	}
	
	/**
	 * Returns the live list; passphrases added to it before initialize each produce a passphrase
	 * packet.
	 */
	public TElStringList getPassphrases()
	{
		TElStringList result = null;
		
		result = FPassphrases;
		return result;
	}
	
	public boolean getIntegrityProtected()
	{
		boolean result = false;
		
		result = FIntegrityProtected;
		return result;
	}
	
	/**
	 * Must be chosen before initialize, which decides the prefix handling and creates the hash
	 * from it; processBlock and flushMDC use FHashFunction whenever this is true.
	 */
	public void setIntegrityProtected(boolean Value)
	{
		FIntegrityProtected = Value;
	}
	
	public int getAlgorithm()
	{
		int result = 0;
		
		result = FAlgorithm;
		return result;
	}
	
	/**
	 * Read by initialize, both for the session-key length and as the algorithm byte stored in
	 * every session-key packet.
	 */
	public void setAlgorithm(int Value)
	{
		FAlgorithm = Value;
	}
	
	public int getPassphraseAlgorithm()
	{
		int result = 0;
		
		result = FPassphraseAlgorithm;
		return result;
	}
	
	public void setPassphraseAlgorithm(int Value)
	{
		FPassphraseAlgorithm = Value;
	}
	
	public TSBPGPProtectionType getProtection()
	{
		TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;
		
		result = FProtection;
		return result;
	}
	
	/**
	 * Read by initialize for each passphrase packet; an ordinal-0 value is raised to ptLow there.
	 */
	public void setProtection(TSBPGPProtectionType Value)
	{
		FProtection = Value;
	}
}
