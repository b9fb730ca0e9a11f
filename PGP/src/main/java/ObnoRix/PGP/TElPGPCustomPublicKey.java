/*
 * Represents an OpenPGP public key (a primary key or a subkey) built around a
 * TElPGPPublicKeyEntity packet, with its attached signatures and trust data. It computes key IDs
 * and fingerprints, verifies each signature class and encrypts session keys. Hashing works the
 * same way throughout: a method empties the shared FPacketData buffer, points a packet's OnWrite
 * handler at writePacketData, saves the packet so its bytes land in the buffer, restores the old
 * handler and feeds the buffer to a hash. Each class-specific verify method hashes the packets its
 * class covers, then hands the running hash to verify(TElHashFunction, TElPGPSignature), which
 * adds the signature's own bytes and runs the public-key check. An exclusive lock guards
 * FPacketData and the signature list.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomPublicKey extends TObject
{
	TElPGPCustomSecretKey FSecretKey;
	/**
	 * Mirrors the old-packet-format flag, which setUseOldPackets also pushes into FKey so the
	 * packet itself serializes in that format.
	 */
	boolean FUseOldPackets;
	/**
	 * Scratch buffer that writePacketData appends to while a packet is saved. Every hashing step
	 * empties it first because writes only ever append, and it must only be touched while the lock
	 * is held.
	 */
	byte[] FPacketData;
	/**
	 * -1 means no hash algorithm was set explicitly. getKeyHashAlgorithm then derives one without
	 * storing it, while exportKeyMaterial only passes an explicitly set value on to DSA key
	 * material.
	 */
	int FKeyHashAlgorithm;
	protected TElPGPPublicKeyEntity FKey;
	protected ArrayList FSignatures;
	protected TElPGPTrust FTrust;
	/**
	 * Becomes true only for packet versions 2, 3 and 4. For any other version, keyID and keyFP
	 * recompute on every call and get zeros and an empty fingerprint.
	 */
	protected boolean FKeyIDCalculated;
	/**
	 * Always 8 bytes. keyID hands out a copy, never this array.
	 */
	protected byte[] FKeyID = new byte[8];
	/**
	 * Its length is whatever the fingerprint digest produced, or 0 when the key version is not
	 * supported.
	 */
	protected byte[] FKeyFP;
	/**
	 * Key material exported ahead of time by prepareForEncryption so that ElGamal encryption can
	 * reuse it. FDestroyPreparedKM says whether encrypt frees it after one use.
	 */
	protected TElPublicKeyMaterial FPreparedKM;
	protected boolean FDestroyPreparedKM;
	/**
	 * Acts as a "key data filled" flag. In this class it is set by importKeyMaterial when key
	 * properties are written and copied by assign, and every verify entry point except
	 * verify(TElHashFunction, TElPGPSignature) throws while it is false.
	 */
	protected boolean FReadOnly;
	/**
	 * Private clone of imported key material that this object owns. It is freed whenever it is
	 * replaced and in Destroy.
	 */
	protected TElPublicKeyMaterial FKeyMaterial;
	/**
	 * Exclusive lock taken by acquireLock and released by releaseLock. Every user pairs the two in
	 * try/finally.
	 */
	protected TElSharedResource FLock;
	/**
	 * Creation time of the signature whose key expiration was last applied, or null if none has
	 * been applied yet. refreshKeyExpirationTime uses it to let only newer signatures change the
	 * expiry.
	 */
	protected Date FLastCreationTime;
	
	
	/**
	 * Write callback installed as a packet's OnWrite handler during hashing. It appends Size bytes
	 * of Buffer, starting at Index, to FPacketData, so one save may call it several times and the
	 * pieces arrive in order.
	 */
	final void writePacketData(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		int OldLen = 0;
		acquireLock();
		try 
		{
			// A null buffer counts as empty, so the first write starts at offset 0.
			OldLen = (FPacketData != null) ? (FPacketData.length) : (0);
			byte[][] _FPacketData = new byte[1][];
			system.fpc_initialize_array_dynarr(_FPacketData, 0);
			_FPacketData[0] = FPacketData;
			// Grows the buffer and then copies the new bytes after the old end. For example, with
			// 10 bytes held and Size 5, the buffer becomes 15 bytes and the new data fills offsets
			// 10 to 14.
			SBUtils.setLength(_FPacketData, OldLen + Size);
			FPacketData = _FPacketData[0];
			SBUtils.sbMove(Buffer, Index, FPacketData, OldLen, Size);
		}
		finally
		{
			releaseLock();
		}
	}
	
	
	protected void clearLists()
	{
		clearSignatures();
	}
	
	/**
	 * Fills FKeyID and FKeyFP from the key packet, choosing the method by packet version. Versions
	 * 2 and 3 take the ID from the first MPI and hash the first two MPI magnitudes. Version 4
	 * hashes the whole serialized packet and takes the ID from the digest. Any other version
	 * yields a zero ID and an empty fingerprint.
	 */
	protected final void calculateKeyID()
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] HashRes = new byte[0];
		int Size = 0;
		int index = 0;
		TElHashFunction HashFunction = null;
		acquireLock();
		try
		{
			HashFunction = null;
			HashRes = SBUtils.emptyArray();
			// The code treats each MPI as a 2-byte length prefix followed by the magnitude.
			// mpIntSize returns the total length, so subtracting 2 gives the magnitude and offset
			// 2 is where it starts.
			if (((FKey.getVersion() == 3) || (FKey.getVersion() == 2)))
			{
				Size = SBPGPUtils.mpIntSize(FKey.getKeyMaterial(0), 0, (FKey.getKeyMaterial(0) != null) ? ((FKey.getKeyMaterial(0).length)) : (0));
				// A first MPI shorter than 64 bytes in total is rejected before any bytes are read
				// from it.
				if (Size < 64)
					throw new EElPGPInvalidKeyException("Invalid PGP key data");
				
				// The key ID is the last 8 bytes of the first MPI's encoded span. For example, if
				// that MPI occupies 130 bytes, the ID is bytes 122 to 129.
				SBUtils.sbMove(FKey.getKeyMaterial(0), Size - 8, FKeyID, 0, 8);
				TElHashFunction[] _HashFunction = new TElHashFunction[1];
				SBPGPMD.mdInitialize(_HashFunction, 1);
				HashFunction = _HashFunction[0];
				// the first two key MPIs are hashed without their length prefixes
				index = -1;
				// Runs for index 0 and 1 only, so exactly two MPIs go into the fingerprint hash.
				do 
				{
					index++;
					HashFunction.update(FKey.getKeyMaterial(index), 2, SBPGPUtils.mpIntSize(FKey.getKeyMaterial(index), 0, (FKey.getKeyMaterial(index) != null) ? (FKey.getKeyMaterial(index).length) : (0)) - 2 );
				}
				while(index < 1);
				_HashFunction[0] = HashFunction;
				// The finalized digest becomes the fingerprint byte for byte, whatever its length.
				HashRes = SBPGPMD.mdFinalize(_HashFunction);
				HashFunction = _HashFunction[0];
				byte[][] _FKeyFP = {FKeyFP};
				SBUtils.setLength(_FKeyFP, (HashRes != null) ? (HashRes.length) : (0));
				FKeyFP = _FKeyFP[0];
				SBUtils.sbMove(HashRes, 0, FKeyFP, 0, (HashRes != null) ? (HashRes.length) : (0));
				FKeyIDCalculated = true;
			}
			else
			{
				// Version 4 keys get their fingerprint from the serialized packet, captured
				// through writePacketData.
				if (FKey.getVersion() == 4)
				{
					// Emptied first because writePacketData only appends, and leftover bytes from
					// an earlier operation would otherwise be hashed too.
					byte[][] _FPacketData = {FPacketData};
					SBUtils.setLength(_FPacketData, 0);
					FPacketData = _FPacketData[0];
					((TSBPGPWriteEvent)(FKey.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					// The previous handler was saved just above and is put back after the save, so
					// this redirection only lasts for this one save.
					FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					// Write flags 3 select the form the entity writes for hashing here. They are
					// reset to 0 right after the save so later saves use the normal flags.
					FKey.setWriteFlags(3);
					FKey.save(null, null);
					FKey.setWriteFlags(0);
					FKey.setOnWrite(OldWriteHandler);
					TElHashFunction[] _HashFunction = new TElHashFunction[1];
					SBPGPMD.mdInitialize(_HashFunction, 2);
					HashFunction = _HashFunction[0];
					HashFunction.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
					HashRes = SBPGPMD.mdFinalize(_HashFunction);
					HashFunction = _HashFunction[0];
					byte[][] _FKeyFP = {FKeyFP};
					SBUtils.setLength(_FKeyFP, (HashRes != null) ? (HashRes.length) : (0));
					FKeyFP = _FKeyFP[0];
					SBUtils.sbMove(HashRes, 0, FKeyFP, 0, (HashRes != null) ? (HashRes.length) : (0));
					// The key ID is bytes 12 to 19 of the fingerprint, which are the last 8 bytes
					// when the digest is 20 bytes long.
					SBUtils.sbMove(FKeyFP, 12, FKeyID, 0, 8);
					FKeyIDCalculated = true;
				}
				else
				{
					// Unsupported versions leave FKeyIDCalculated false, so this branch runs again
					// on every keyID or keyFP call.
					system.fillchar(FKeyID, 8, (byte)0);
					byte[][] _FKeyFP = {FKeyFP};
					SBUtils.setLength(_FKeyFP, 0);
					FKeyFP = _FKeyFP[0];
				}
			}
		}
		finally
		{
			releaseLock();
			// Runs after the lock is released and whichever branch ran; HashRes is released here
			// instead of in each branch.
			SBUtils.releaseArray(new byte[][] {HashRes});
		}
	}
	
	protected final boolean isValidSignature(TElPGPSignature Signature)
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	/**
	 * Two keys match only if algorithm, key ID, fingerprint, curve OID (for algorithms 18 and 19)
	 * and every public MPI agree. It returns false at the first difference, so cheap checks run
	 * before the byte-by-byte MPI comparison.
	 */
	protected final boolean compare(TElPGPCustomPublicKey Source)
	{
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		int Index = 0;
		int Len = 0;
		result = false;
		if ((Source == null) || (Source.getClass().getName() != this.getClass().getName())
				|| (Source.getPublicKeyAlgorithm() != getPublicKeyAlgorithm()))
			return result;
		
		
		// Both IDs come from keyID, which may compute them lazily on either object.
		system.fpc_copy_shallow_array(this.keyID(), TmpKeyID1, -1, -1);
		system.fpc_copy_shallow_array(Source.keyID(), TmpKeyID2, -1, -1);
		if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
			return result;
		
		if (!SBPGPUtils.compareKeyFP(this.keyFP(), Source.keyFP()))
			return result;
		
		// Curve keys can share MPI bytes across curves, so their curve OIDs are compared as well.
		if (((getPublicKeyAlgorithm() == 18) || (getPublicKeyAlgorithm() == 19)))
		{
			if (!SBUtils.compareMem(FKey.getCurveOID(), Source.FKey.getCurveOID()))
				return result;
			
		}
		Index = 0;
		// The number of public MPIs depends on the algorithm. For example, a count of 2 compares
		// indices 0 and 1. A count of 0 skips the loop and the keys match on the earlier checks
		// alone.
		int _2 = SBPGPUtils.algorithmMPIntsPublic(getPublicKeyAlgorithm()) - 1;
		if (_2 >= Index)
		{
			Index--;
			do 
			{
				Index++;
				// Lengths are compared before contents, so the compareMem call never reads past
				// the shorter array. Two null or empty MPIs at the same index count as equal.
				Len = (FKey.getKeyMaterial(Index) != null) ? (FKey.getKeyMaterial(Index).length) : (0);
				if (((Source.FKey.getKeyMaterial(Index) != null) ? (Source.FKey.getKeyMaterial(Index).length) : (0)) != Len)
					return result;
				
				if ((Len > 0) && (!SBUtils.compareMem(FKey.getKeyMaterial(Index),
						0, Source.FKey.getKeyMaterial(Index),  0, Len)))
					return result;
				
			}
			while(_2 > Index);
		}
		result = true;
		return result;
	}
	
	/**
	 * Merges another copy of the same key into this one. A nonzero expiry overrides the local one,
	 * signatures are added through addSignature so duplicates update existing entries rather than
	 * pile up, and trust is copied only when the source's trust flags are not zero.
	 */
	protected void update(TElPGPCustomPublicKey Source)
	{
		int Index = 0;
		if (Source.getExpires() != 0)
			setExpires(Source.getExpires());
		
		Index = 0;
		int _1 = Source.getSignatureCount() - 1;
		if (_1 >= Index)
		{
			Index--;
			do 
			{
				Index++;
				// addSignature clones each signature, so this object never shares signature
				// objects with Source.
				addSignature(Source.getSignatures(Index));
			}
			while(_1 > Index);
		}
		// Only the low byte of the flags is tested. A source with no trust flags keeps the local
		// trust.
		if ((Source.FTrust.FTrust.getFlags() & 0xFF) != 0)
			FTrust.assign(Source.FTrust);
		
	}
	
	/**
	 * Applies a signature's key-expiration time only when the signature is newer than the last one
	 * applied, or none was applied yet, and the time is nonzero. Equal creation times do not count
	 * as newer. The time is converted from seconds to days before it is stored as the key's
	 * expiry.
	 */
	protected final void refreshKeyExpirationTime(TElPGPSignature Sig)
	{
		if (((FLastCreationTime == null) || (SBUtils.dateTimeCompare(FLastCreationTime, Sig.getCreationTime()) == -1)) && (Sig.getKeyExpirationTime() != 0))
		{
			setExpires(SBPGPUtils.convertSecondsToDays(Sig.getKeyExpirationTime()));
			FLastCreationTime = Sig.getCreationTime();
		}
	}
	
	public final int getSignatureCount()
	{
		int result = 0;
		result = FSignatures.getCount();
		return result;
	}
	
	public final Date getTimeStamp()
	{
		Date result = null;
		result = FKey.getTimestamp();
		return result;
	}
	
	public final void setTimeStamp(Date TimeStamp)
	{
		FKey.setTimestamp(TimeStamp);
	}
	
	public final int getExpires()
	{
		int result = 0;
		result = FKey.getExpires();
		return result;
	}
	
	public final void setExpires(int Expires)
	{
		FKey.setExpires(Expires);
	}
	
	/**
	 * Masked to 0..255 because the packet stores the algorithm as a signed byte. Without the mask,
	 * values of 128 and above would come back negative.
	 */
	public final int getPublicKeyAlgorithm()
	{
		int result = 0;
		result = (FKey.getPublicKeyAlgorithm() & 0xFF);
		return result;
	}
	
	/**
	 * The key size is the bit count of the first MPI for every non-curve algorithm listed. For
	 * algorithms 18 and 19 it comes from the curve. Any other algorithm throws instead of
	 * returning 0.
	 */
	public final int getBitsInKey()
	{
		int result = 0;
		switch ((FKey.getPublicKeyAlgorithm() & 0xFF))
		{
			case 1: 
			case 2: 
			case 3: 
				result = SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
				break;
			case 20: 
			case 17: 
				result = SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
				break;
			case 18: 
			case 19: 
				result = SBPGPUtils.bitsInPGPCurve(getCurve());
				break;
			case 16: 
				result = SBPGPUtils.mpIntBitCount(FKey.getKeyMaterial(0));
				break;
			default: 
				throw new EElPGPNotImplementedException("Not implemented");
		}
		return result;
	}
	
	public final int getVersion()
	{
		int result = 0;
		result = FKey.getVersion();
		return result;
	}
	
	/**
	 * True as soon as any attached signature is a key or subkey revocation. The signature's
	 * validity is not checked here.
	 */
	public boolean getRevoked()
	{
		boolean result = false;
		int index = 0;
		result = false;
		index = 0;
		int _2 = getSignatureCount() - 1;
		if (_2 >= index)
		{
			index--;
			do 
			{
				index++;
				if (getSignatures(index).isKeyRevocation() || getSignatures(index).isSubkeyRevocation())
				{
					result = true;
					break;
				}
			}
			while(_2 > index);
		}
		return result;
	}
	
	/**
	 * Returns the explicit value if one was set. Otherwise algorithm 17 derives it from the byte
	 * length of the group order's magnitude: 20 gives 2, up to 28 gives 11 (including lengths
	 * below 20), up to 32 gives 8, up to 48 gives 9, and up to 64 gives 10. Algorithm 19 maps
	 * curve numbers 1, 2 and 3 to 8, 9 and 10. Any other case returns -1. The derived value is not
	 * cached.
	 */
	public final int getKeyHashAlgorithm()
	{
		int result = 0;
		int Len = 0;
		result = FKeyHashAlgorithm;
		if (result == -1)
		{
			switch ((FKey.getPublicKeyAlgorithm() & 0xFF))
			{
				case 17: 
					Len = (FKey.getDSAPublicGroupOrder() != null) ? (FKey.getDSAPublicGroupOrder().length) : (0);
					
					// The magnitude length, not the encoded length. For example, a 34-byte encoded
					// MPI gives 32, which selects 8.
					Len = SBPGPUtils.mpIntSize(FKey.getDSAPublicGroupOrder(), 0, Len) - 2;
					if (Len == 20)
						result = 2;
					else if (Len <= 28)
						result = 11;
					else if (Len <= 32)
						result = 8;
					else if (Len <= 48)
						result = 9;
					else if (Len <= 64)
						result = 10;
					break;
				case 19: 
					Len = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
					switch (Len)
					{
						case 1: 
							result = 8;
							break;
						case 2: 
							result = 9;
							break;
						case 3: 
							result = 10;
							break;
					}
					break;
			}
		}
		return result;
	}
	
	/**
	 * Gives 0 for every algorithm except 17, where it is the bit count of the group-order MPI.
	 */
	public final int getQBits()
	{
		int result = 0;
		result = 0;
		if (getPublicKeyAlgorithm() == 17)
		{
			result = SBPGPUtils.mpIntBitCount(FKey.getDSAPublicGroupOrder());
		}
		return result;
	}
	
	/**
	 * Returns 0 for non-curve algorithms. Otherwise it is the curve number the OID maps to.
	 */
	public int getCurve()
	{
		int result = 0;
		result = 0;
		if (((getPublicKeyAlgorithm() == 19) || (getPublicKeyAlgorithm() == 18)))
		{
			
			result = SBPGPUtils.pgpCurveByOID(FKey.getCurveOID());
		}
		return result;
	}
	
	/**
	 * The flag is kept in two places, this field and the packet, and both are updated together
	 * here.
	 */
	public final void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
		FKey.setOldPacket(Value);
	}
	
	/**
	 * An out-of-range index gives null rather than an exception, so callers must check the result.
	 */
	public final TElPGPSignature getSignature(int Index)
	{
		TElPGPSignature result = null;
		if ((FSignatures.getCount() > Index) && (Index >= 0))
			result = (TElPGPSignature)FSignatures.getItem(Index);
		else
			result = null;
		
		return result;
	}
	
	/**
	 * Creates an empty key with no signatures and an unfilled packet. FReadOnly starts false, so
	 * the verify methods refuse to run until key data is imported.
	 */
	public TElPGPCustomPublicKey()
	{
		super();
		FKey = new TElPGPPublicKeyEntity();
		FSignatures = new ArrayList();
		FTrust = new TElPGPTrust();
		FKeyIDCalculated = false;
		FReadOnly = false;
		FSecretKey = null;
		FPreparedKM = (TElPublicKeyMaterial)((java.lang.Object)null);
		FEnabled = true;
		// -1 leaves the hash algorithm to be derived by getKeyHashAlgorithm.
		FKeyHashAlgorithm = -1;
		FKeyMaterial = (TElPublicKeyMaterial)((java.lang.Object)null);
		FLock = new TElSharedResource();
		FLastCreationTime = null;
	}
	
	/**
	 * Frees everything this object owns: each signature, then the lists and packet, then the
	 * prepared and imported key material, the packet buffer and finally the lock. super.Destroy
	 * runs last.
	 */
	@Override
	public void Destroy()
	{
		int Index = 0;
		Index = 0;
		int _1 = FSignatures.getCount() - 1;
		if (_1 >= Index)
		{
			Index--;
			do 
			{
				Index++;
				// Slots may hold null; those are skipped rather than freed.
				if (FSignatures.getItem(Index) != null)
					((TElPGPSignature)FSignatures.getItem(Index)).Free();
				
			}
			while(_1 > Index);
		}
		SBUtils.freeAndNil(new java.lang.Object[] {FSignatures});
		FSignatures = null;
		SBUtils.freeAndNil(new java.lang.Object[] {FKey});
		FKey = null;
		SBUtils.freeAndNil(new java.lang.Object[] {FTrust});
		FTrust = null;
		if (FPreparedKM != null)
		{
			SBUtils.freeAndNil(new java.lang.Object[] {FPreparedKM});
			FPreparedKM = null;
		}
		if (FKeyMaterial != null)
		{
			SBUtils.freeAndNil(new java.lang.Object[] {FKeyMaterial});
			FKeyMaterial = null;
		}
		byte[][] _FPacketData = {FPacketData};
		SBUtils.releaseArray(_FPacketData);
		FPacketData = _FPacketData[0];
		SBUtils.freeAndNil(new java.lang.Object[] {FLock});
		FLock = null;
		super.Destroy();
	}
	
	/**
	 * Copies the packet, key ID state, trust, filled flag, explicit hash algorithm and enabled
	 * flag, and replaces FKeyMaterial with a clone of the source's. Signatures and prepared key
	 * material are not copied. FKeyFP is assigned, so both objects refer to the same fingerprint
	 * array.
	 */
	public void assign(TElPGPCustomPublicKey Source)
	{
		// The parameter is already of this type, so this check only throws when Source is null.
		if (!(Source instanceof TElPGPCustomPublicKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FKey.assign(Source.FKey);
		FKeyIDCalculated = Source.FKeyIDCalculated;
		// Copies the bytes into this object's own 8-byte array, so the IDs stay independent.
		system.fpc_copy_shallow_array(Source.FKeyID, FKeyID, -1, -1);
		FKeyFP = Source.FKeyFP;
		FTrust.assign(Source.FTrust);
		FReadOnly = Source.FReadOnly;
		FKeyHashAlgorithm = Source.FKeyHashAlgorithm;
		FEnabled = Source.FEnabled;
		// The old material is freed before cloning, and a source without material leaves this
		// object with none.
		if (FKeyMaterial != null)
		{
			SBUtils.freeAndNil(new java.lang.Object[] {FKeyMaterial});
			FKeyMaterial = null;
		}
		if (Source.FKeyMaterial != null)
		{
			FKeyMaterial = (TElPublicKeyMaterial)Source.FKeyMaterial.clone();
		}
	}
	
	/**
	 * Copies this object into Dest by calling Dest.assign, so the same fields are copied and the
	 * same ones skipped.
	 */
	public void assignTo(TElPGPCustomPublicKey Dest)
	{
		if (!(Dest instanceof TElPGPCustomPublicKey))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		Dest.assign(this);
	}
	
	/**
	 * Returns the index of the stored signature. If an existing signature compares equal to the
	 * new one, it is updated in place and its index returned. Otherwise a clone is appended and
	 * the caller keeps ownership of the argument. -1 is returned only when the signature is not
	 * accepted.
	 */
	public final int addSignature(TElPGPSignature Signature)
	{
		int result = 0;
		TElPGPSignature Sig = null;
		int Index = 0;
		result = -1;
		acquireLock();
		try
		{
			if (isValidSignature(Signature))
			{
				Index = 0;
				int _1 = FSignatures.getCount() - 1;
				if (_1 >= Index)
				{
					Index--;
					do 
					{
						Index++;
						if (Signature.compare(getSignatures(Index)))
						{
							getSignatures(Index).update(Signature);
							result = Index;
							// Returning inside try still runs the finally block, so the lock is
							// released on this path too.
							return result;
						}
					}
					while(_1 > Index);
				}
				Sig = new TElPGPSignature();
				Sig.assign(Signature);
				result = FSignatures.add(Sig);
			}
		}
		finally
		{
			releaseLock();
		}
		return result;
	}
	
	/**
	 * Out-of-range indexes, including negative ones, return false. The entry is removed from the
	 * list but not freed here, and the lock is not taken.
	 */
	public final boolean removeSignature(int Index)
	{
		boolean result = false;
		if ((Index < 0) || (FSignatures.getCount() <= Index))
		{
			result = false;
			return result;
		}
		else
			result = true;
		
		if (result)
			FSignatures.removeAt(Index);
		
		return result;
	}
	
	public final boolean removeSignature(TElPGPSignature Signature)
	{
		boolean result = false;
		int Index = 0;
		acquireLock();
		try
		{
			// indexOf uses the list's equality, and a signature not in the list gives -1, which
			// the index overload turns into false.
			Index = ((java.util.ArrayList)FSignatures).indexOf(Signature);
			result = removeSignature(Index);
		}
		finally
		{
			releaseLock();
		}
		return result;
	}
	
	/**
	 * Frees each signature before emptying the list, so signatures obtained earlier through
	 * getSignature must not be used afterwards.
	 */
	public final void clearSignatures()
	{
		int index = 0;
		acquireLock();
		try
		{
			index = 0;
			int _1 = FSignatures.getCount() - 1;
			if (_1 >= index)
			{
				index--;
				do 
				{
					index++;
					if (FSignatures.getItem(index) != null)
						((TElPGPSignature)FSignatures.getItem(index)).Free();
					
				}
				while(_1 > index);
			}
			((java.util.ArrayList)FSignatures).clear();
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Checks a certification (classes 0x10 to 0x13) made by this key over PublicKey and a user ID
	 * or user attribute. This key supplies the signer ID, and PublicKey's packet and the user
	 * packet are hashed. Version 4 hashes the user packet with write flags 3 and version 2 or 3
	 * with flags 1.
	 */
	public final boolean verify(TElPGPCustomPublicKey PublicKey, TElPGPCustomUser User, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		// certification signatures: classes 0x10..0x13
		if (((Signature.FSignature.getSignatureClass() & 0xFF) - 0x10 ^ 0x80000000) >= (0x04 ^ 0x80000000))
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		// The class check above is an unsigned range test. For example, class 0x12 gives 2, which
		// is below 4 and accepted, while 0x0F gives -1, which reads as a huge unsigned value and
		// is rejected.
		HashFunc = null;
		// The signature must name this key as signer; a mismatch throws instead of returning
		// false.
		system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
		system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
		if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
			throw new EElPGPUserException("Key does not match signature");
		
		acquireLock();
		try
		{
			if ((Signature.FSignature.getVersion() & 0xFF) == 0x04)
			{
				TElHashFunction[] _HashFunc = new TElHashFunction[1];
				SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
				HashFunc = _HashFunc[0];
				byte[][] _FPacketData = {FPacketData};
				SBUtils.setLength(_FPacketData, 0);
				FPacketData = _FPacketData[0];
				// The key packet comes from the PublicKey argument, not from this object.
				Packet = PublicKey.FKey;
				((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
				Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
				Packet.setWriteFlags(3);
				Packet.save(null, null);
				Packet.setWriteFlags(0);
				Packet.setOnWrite(OldWriteHandler);
				HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
				// Version 4 hashes the key bytes and then empties the buffer, so the user packet's
				// bytes start at offset 0.
				_FPacketData[0] = FPacketData;
				SBUtils.setLength(_FPacketData, 0);
				FPacketData = _FPacketData[0];
				// Only user IDs and user attributes have a packet to hash. Any other user type
				// throws while the lock is held, and the finally block still releases it.
				if (!(User instanceof TElPGPUserID))
				{
					if (!(User instanceof TElPGPUserAttr))
						throw new EElPGPUserException("Invalid parameter");
					
					Packet = ((TElPGPUserAttr)User).FPacket;
				}
				else
					Packet = ((TElPGPUserID)User).FPacket;
				
				((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
				Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
				Packet.setWriteFlags(3);
				Packet.save(null, null);
				Packet.setWriteFlags(0);
				Packet.setOnWrite(OldWriteHandler);
				HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
			}
			else
				if (((Signature.FSignature.getVersion() & 0xFF) == 0x03)
						|| ((Signature.FSignature.getVersion() & 0xFF) == 0x02))
				{
					TElHashFunction[] _HashFunc = new TElHashFunction[1];
					SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
					HashFunc = _HashFunc[0];
					byte[][] _FPacketData = {FPacketData};
					SBUtils.setLength(_FPacketData, 0);
					FPacketData = _FPacketData[0];
					// Versions 2 and 3 do not empty the buffer between the two saves, so the key
					// and user bytes are hashed together in one update after the second save.
					Packet = PublicKey.FKey;
					((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					if (!(User instanceof TElPGPUserID))
					{
						if (!(User instanceof TElPGPUserAttr))
							throw new EElPGPUserException("Invalid parameter");
						
						Packet = ((TElPGPUserAttr)User).FPacket;
					}
					else
						Packet = ((TElPGPUserID)User).FPacket;
					
					((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					Packet.setWriteFlags(1);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
				}
				else
					throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			
		}
		finally
		{
			releaseLock();
		}
		// Runs after the lock is released because the final verification takes the lock again
		// itself.
		result = verify(HashFunc, Signature);
		return result;
	}
	
	/**
	 * Subkey binding check for classes 0x18..0x19. It hashes the primary key's packet first and
	 * then the subkey's: for 0x18 this is the primary key and Key the subkey, for 0x19 the reverse.
	 */
	public final boolean verify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		// All the checks before the lock can throw before any hashing starts.
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		// subkey binding signatures: classes 0x18..0x19
		if (((Signature.FSignature.getSignatureClass() & 0xFF) - 0x18 ^ 0x80000000) >= (0x02 ^ 0x80000000))
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		HashFunc = null;
		system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
		system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
		if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
			throw new EElPGPUserException("Key does not match signature");
		
		acquireLock();
		try
		{
			TElHashFunction[] _HashFunc = new TElHashFunction[1];
			SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
			HashFunc = _HashFunc[0];
			byte[][] _FPacketData = {FPacketData};
			SBUtils.setLength(_FPacketData, 0);
			FPacketData = _FPacketData[0];
			// Chooses which packet is hashed first based on the class. The second save appends to
			// the same buffer, so a single update hashes both in order.
			Packet = ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x19) ? Key.FKey : FKey;
			((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
			Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
			Packet.setWriteFlags(3);
			Packet.save(null, null);
			Packet.setWriteFlags(0);
			Packet.setOnWrite(OldWriteHandler);
			Packet = ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x19) ? FKey : Key.FKey;
			((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
			Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
			Packet.setWriteFlags(3);
			Packet.save(null, null);
			Packet.setWriteFlags(0);
			Packet.setOnWrite(OldWriteHandler);
			HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
		}
		finally
		{
			releaseLock();
		}
		result = verify(HashFunc, Signature);
		return result;
	}
	
	/**
	 * Finishes a verification from a hash that already holds the signed data. It appends the
	 * signature packet's hashed part (write flags 9) and, for version 4, a trailer. It then
	 * compares the stored 16-bit left bits with the digest and, on a match, runs the key's
	 * algorithm. Signature.setValidated is always set to the outcome. It does not check FReadOnly,
	 * so the key must already be filled.
	 */
	public final boolean verify(TElHashFunction HashFunction, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] HashData = new byte[0];
		byte[] Hash = new byte[0];
		byte[] Sig1 = new byte[0];
		byte[] Sig2 = new byte[0];
		byte[] SigBuf = new byte[0];
		boolean result = false;
		int cBodySize = 0;
		int RSize = 0;
		int SSize = 0;
		int SigSize = 0;
		TSBPublicKeyVerificationResult VerifyRes = TSBPublicKeyVerificationResult.pkvrSuccess;
		TElPublicKeyMaterial KeyMaterial = null;
		TElRSAPublicKeyCrypto RSACrypto = null;
		TElDSAPublicKeyCrypto DSACrypto = null;
		TElECDSAPublicKeyCrypto ECDSACrypto = null;
		TElElGamalPublicKeyCrypto ElGamalCrypto = null;
		result = false;
		acquireLock();
		try
		{
			byte[][] _FPacketData = {FPacketData};
			SBUtils.setLength(_FPacketData, 0);
			FPacketData = _FPacketData[0];
			((TSBPGPWriteEvent)(Signature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);
			Signature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
			Signature.FSignature.setWriteFlags(9);
			Signature.FSignature.save(null, null);
			Signature.FSignature.setWriteFlags(0);
			Signature.FSignature.setOnWrite(OldWriteHandler);
			// The signature's bytes are hashed after whatever the caller already fed in; the order
			// matters to the digest.
			HashFunction.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
			if ((Signature.FSignature.getVersion() & 0xFF) == 0x04)
			{
				// v4 trailer: version, 0xFF and the big-endian length of the data written above
				byte[][] _HashData = {HashData};
				SBUtils.setLength(_HashData, 6);
				HashData = _HashData[0];
				// The length must be read before the buffer is emptied on the next lines, or the
				// trailer would encode 0.
				cBodySize = (FPacketData != null) ? (FPacketData.length) : (0);
				_FPacketData[0] = FPacketData;
				SBUtils.setLength(_FPacketData, 0);
				FPacketData = _FPacketData[0];
				HashData[0] = 0x04;
				HashData[1] = (byte) 0xFF;
				// Big-endian length of the hashed signature data. For example, 30 bytes give the
				// trailer 04 FF 00 00 00 1E.
				HashData[2] = (byte) ((cBodySize >>> 24) & 0xFF);
				HashData[3] = (byte) ((((cBodySize >>> 16) & 0xFF) & 0xFF) & 0xFF);
				HashData[4] = (byte) ((((cBodySize >>> 8) & 0xFF) & 0xFF) & 0xFF);
				HashData[5] = (byte) ((((cBodySize & 0xFF) & 0xFF) & 0xFF) & 0xFF);
				HashFunction.update(HashData, 0, 6);
				SBUtils.releaseArray(new byte[][] {HashData});
			}
			_FPacketData[0] = FPacketData;
			SBUtils.setLength(_FPacketData, 0);
			FPacketData = _FPacketData[0];
			// The hash object is finalized here, so callers cannot reuse it afterwards.
			Hash = SBPGPMD.mdFinalize(new TElHashFunction[]{HashFunction});
			try
			{
				TSBPGPSignatureMaterial _Material = new TSBPGPSignatureMaterial();
				((TSBPGPSignatureMaterial)Signature.FSignature.getSignatureMaterial()).fpcDeepCopy(_Material);
				// Value0 and Value1 are the signature's first and second MPIs: RSA uses only the
				// first, while DSA, ECDSA and ElGamal use both as r and s.
				Sig1 = _Material.Value0;
				TSBPGPSignatureMaterial _Material1 = new TSBPGPSignatureMaterial();
				((TSBPGPSignatureMaterial)Signature.FSignature.getSignatureMaterial()).fpcDeepCopy(_Material1);
				Sig2 = _Material1.Value1;
				// A quick pre-check: the first two digest bytes must equal the stored left bits.
				// For example, a digest starting AB CD needs left bits 0xABCD. On a mismatch no
				// public-key operation runs and the result stays false.
				if (((Signature.FSignature.getLeftBits() & 0xFFFF) == (((Hash[0] & 0xFF) & 0xFF) << 8) + ((Hash[1] & 0xFF) & 0xFF)))
				{
					// RSA algorithms 1 and 3 get the digest-info prefix added here, which is why
					// the RSA crypto below is told not to add one itself.
					if ((((FKey.getPublicKeyAlgorithm() & 0xFF) == 1) || ((FKey.getPublicKeyAlgorithm() & 0xFF) == 3)))
						Hash = SBPGPUtils.addPKCS1Prefix(Hash, Signature.getHashAlgorithm());
					
					switch (getPublicKeyAlgorithm())
					{
						case 1: 
						case 3: 
							// Each branch exports fresh key material and frees it together with
							// the crypto object in its own finally block.
							KeyMaterial = exportKeyMaterial();
							RSACrypto = new TElRSAPublicKeyCrypto(0, null);
							RSACrypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
							RSACrypto.setUseAlgorithmPrefix(false);
							RSACrypto.setInputIsHash(true);
							RSACrypto.setKeyMaterial(KeyMaterial);
							try
							{
								// RSA verifies the first MPI's magnitude, read from offset 2.
								SSize = SBPGPUtils.mpIntSize(Sig1, 0, (Sig1 != null) ? (Sig1.length) : (0)) - 2;
								VerifyRes = RSACrypto.verifyDetached(Hash, 0, (Hash != null) ? (Hash.length) : (0), Sig1, 2, SSize);
							}
							finally
							{
								SBUtils.freeAndNil(new java.lang.Object[] {RSACrypto});
								SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
							}
							// Only an ordinal of 0 counts as success; every other verification
							// result is a failure.
							result = VerifyRes.fpcOrdinal() == 0;
							break;
						case 17: 
							KeyMaterial = exportKeyMaterial();
							DSACrypto = new TElDSAPublicKeyCrypto(4, null);
							DSACrypto.setInputIsHash(true);
							DSACrypto.setKeyMaterial(KeyMaterial);
							try
							{
								SigSize = 0;
								RSize = SBPGPUtils.mpIntSize(Sig1, 0, (Sig1 != null) ? (Sig1.length) : (0)) - 2;
								SSize = SBPGPUtils.mpIntSize(Sig2, 0, (Sig2 != null) ? (Sig2.length) : (0)) - 2;
								byte[][] _SigBuf = {SigBuf};
								int[] _SigSize = {SigSize};
								// The first encodeSignature call only reports the encoded size.
								// The buffer is then sized to it, and the second call fills it.
								DSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, _SigBuf, 0, _SigSize);
								SigBuf = _SigBuf[0];
								SigSize = _SigSize[0];
								SBUtils.setLength(_SigBuf, SigSize);
								SigBuf = _SigBuf[0];
								DSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, _SigBuf, 0, _SigSize);
								SigBuf = _SigBuf[0];
								SigSize = _SigSize[0];
								VerifyRes = DSACrypto.verifyDetached(Hash, 0, (Hash != null) ? (Hash.length) : (0), SigBuf, 0, SigSize);
							}
							finally
							{
								SBUtils.freeAndNil(new java.lang.Object[] {DSACrypto});
								SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
							}
							result = VerifyRes.fpcOrdinal() == 0;
							break;
						case 20: 
							KeyMaterial = exportKeyMaterial();
							ElGamalCrypto = new TElElGamalPublicKeyCrypto(14, null);
							ElGamalCrypto.setInputIsHash(true);
							ElGamalCrypto.setKeyMaterial(KeyMaterial);
							try
							{
								SigSize = 0;
								RSize = SBPGPUtils.mpIntSize(Sig1, 0, (Sig1 != null) ? (Sig1.length) : (0)) - 2;
								SSize = SBPGPUtils.mpIntSize(Sig2, 0, (Sig2 != null) ? (Sig2.length) : (0)) - 2;
								byte[][] _SigBuf = {SigBuf};
								int[] _SigSize = {SigSize};
								// ElGamal uses encodeResult in the same size-then-fill pattern to
								// join r and s.
								ElGamalCrypto.encodeResult(Sig1, 2, RSize, Sig2, 2, SSize, _SigBuf, 0, _SigSize);
								SigBuf = _SigBuf[0];
								SigSize = _SigSize[0];
								SBUtils.setLength(_SigBuf, SigSize);
								SigBuf = _SigBuf[0];
								ElGamalCrypto.encodeResult(Sig1, 2, RSize, Sig2, 2, SSize, _SigBuf, 0, _SigSize);
								SigBuf = _SigBuf[0];
								SigSize = _SigSize[0];
								VerifyRes = ElGamalCrypto.verifyDetached(Hash, 0, (Hash != null) ? (Hash.length) : (0), SigBuf, 0, SigSize);
							}
							finally
							{
								SBUtils.freeAndNil(new java.lang.Object[] {ElGamalCrypto});
								SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
							}
							result = VerifyRes.fpcOrdinal() == 0;
							break;
						case 19: 
							KeyMaterial = exportKeyMaterial();
							ECDSACrypto = new TElECDSAPublicKeyCrypto(15, null);
							ECDSACrypto.setInputIsHash(true);
							ECDSACrypto.setKeyMaterial(KeyMaterial);
							try
							{
								SigSize = 0;
								RSize = SBPGPUtils.mpIntSize(Sig1, 0, (Sig1 != null) ? (Sig1.length) : (0)) - 2;
								SSize = SBPGPUtils.mpIntSize(Sig2, 0, (Sig2 != null) ? (Sig2.length) : (0)) - 2;
								byte[][] _SigBuf = {SigBuf};
								int[] _SigSize = {SigSize};
								ECDSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, _SigBuf, 0, _SigSize);
								SigBuf = _SigBuf[0];
								SigSize = _SigSize[0];
								SBUtils.setLength(_SigBuf, SigSize);
								SigBuf = _SigBuf[0];
								ECDSACrypto.encodeSignature(Sig1, 2, RSize, Sig2, 2, SSize, _SigBuf, 0, _SigSize);
								SigBuf = _SigBuf[0];
								SigSize = _SigSize[0];
								VerifyRes = ECDSACrypto.verifyDetached(Hash, 0, (Hash != null) ? (Hash.length) : (0), SigBuf, 0, SigSize);
							}
							finally
							{
								SBUtils.freeAndNil(new java.lang.Object[] {ECDSACrypto});
								SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
							}
							result = VerifyRes.fpcOrdinal() == 0;
							break;
						// These algorithms cannot sign, so the exception is raised only after the
						// left-bits check has passed.
						case 2: 
						case 16: 
						case 18: 
							throw new EElPGPUnsupportedAlgorithmException("Invalid signing algorithm");
						default: 
							throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
						
					}
				}
				// The validated flag is written even when the left-bits check failed.
				if (!result)
					Signature.setValidated(false);
				else
					Signature.setValidated(true);
				
			}
			finally
			{
				// Clears the digest and encoded signature buffers whether or not verification
				// threw.
				SBUtils.releaseArrays(new byte[][] {Hash}, new byte[][] {SigBuf});
			}
		}
		finally
		{
			releaseLock();
		}
		return result;
	}
	
	/**
	 * Verifies a class 0x1F signature, which must be version 4, by hashing only Key's packet. The
	 * signer must be this key.
	 */
	public final boolean directVerify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElHashFunction HashFunc = null;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		
		if ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x1F)
		{
			HashFunc = null;
			acquireLock();
			try
			{
				system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
				system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
				if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
					throw new EElPGPUserException("Key does not match signature");
				
				// The expression 0x03 + 0x01 equals 4, so only version 4 signatures pass.
				if ((Signature.FSignature.getVersion() & 0xFF) != (0x03 + 0x01))
					throw new EElPGPInvalidArgException("Invalid parameter");
				
				TElHashFunction[] _HashFunc = new TElHashFunction[1];
				SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
				HashFunc = _HashFunc[0];
				byte[][] _FPacketData = {FPacketData};
				SBUtils.setLength(_FPacketData, 0);
				FPacketData = _FPacketData[0];
				((TSBPGPWriteEvent)(Key.FKey.getOnWrite())).fpcDeepCopy(OldWriteHandler);
				Key.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
				Key.FKey.setWriteFlags(3);
				Key.FKey.save(null, null);
				Key.FKey.setWriteFlags(0);
				Key.FKey.setOnWrite(OldWriteHandler);
				HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		return result;
	}
	
	/**
	 * Verifies a key revocation (class 0x20) when Key is a primary key, or a subkey revocation
	 * (class 0x28) when Key is a subkey. Any other Key type throws. For version 4 subkey
	 * revocations, the owning primary key's packet is hashed before the subkey's. Versions 2 and 3
	 * hash only Key's packet.
	 */
	public final boolean revocationVerify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		int SigClass = 0;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		HashFunc = null;
		if (!(Key instanceof TElPGPPublicKey))
		{
			if (!(Key instanceof TElPGPPublicSubkey))
				throw new EElPGPUserException("Invalid parameter");
			
			SigClass = 0x28;
		}
		else
			SigClass = 0x20;
		
		// A class that does not fit Key's type throws rather than returning false.
		if ((Signature.FSignature.getSignatureClass() & 0xFF) == SigClass)
		{
			acquireLock();
			try
			{
				system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
				system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
				if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
					throw new EElPGPUserException("Key does not match signature");
				
				if ((Signature.FSignature.getVersion() & 0xFF) == 0x04)
				{
					TElHashFunction[] _HashFunc = new TElHashFunction[1];
					SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
					HashFunc = _HashFunc[0];
					byte[][] _FPacketData = {FPacketData};
					SBUtils.setLength(_FPacketData, 0);
					FPacketData = _FPacketData[0];
					// getSupkey supplies the primary key. Its bytes stay in the buffer, and the
					// subkey's bytes are appended after them.
					if (Key instanceof TElPGPPublicSubkey)
					{
						Packet = ((TElPGPCustomPublicKey)((TElPGPPublicSubkey)Key).getSupkey()).FKey;
						((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
					}
					Packet = Key.FKey;
					((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
				}
				else
					if (((Signature.FSignature.getVersion() & 0xFF) == 0x03)
							|| ((Signature.FSignature.getVersion() & 0xFF) == 0x02))
					{
						TElHashFunction[] _HashFunc = new TElHashFunction[1];
						SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
						HashFunc = _HashFunc[0];
						byte[][] _FPacketData = {FPacketData};
						SBUtils.setLength(_FPacketData, 0);
						FPacketData = _FPacketData[0];
						Packet = Key.FKey;
						((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
					}
					else
						throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		return result;
	}
	
	/**
	 * Verifies a certification revocation (class 0x30) over Key and a user ID or attribute,
	 * hashing the same packets with the same per-version write flags as the certification verify
	 * method.
	 */
	public final boolean revocationVerify(TElPGPCustomPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElPGPEntity Packet = null;
		TElHashFunction HashFunc = null;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		
		if ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x30)
		{
			HashFunc = null;
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				throw new EElPGPUserException("Key does not match signature");
			
			acquireLock();
			try
			{
				if ((Signature.FSignature.getVersion() & 0xFF) == 0x04)
				{
					TElHashFunction[] _HashFunc = new TElHashFunction[1];
					SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
					HashFunc = _HashFunc[0];
					byte[][] _FPacketData = {FPacketData};
					SBUtils.setLength(_FPacketData, 0);
					FPacketData = _FPacketData[0];
					Packet = Key.FKey;
					((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					if (!(User instanceof TElPGPUserID))
					{
						if (!(User instanceof TElPGPUserAttr))
							throw new EElPGPUserException("Invalid parameter");
						
						Packet = ((TElPGPUserAttr)User).FPacket;
					}
					else
						Packet = ((TElPGPUserID)User).FPacket;
					
					((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					Packet.setWriteFlags(3);
					Packet.save(null, null);
					Packet.setWriteFlags(0);
					Packet.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
				}
				else
					if (((Signature.FSignature.getVersion() & 0xFF) == 0x03)
							|| ((Signature.FSignature.getVersion() & 0xFF) == 0x02))
					{
						TElHashFunction[] _HashFunc = new TElHashFunction[1];
						SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
						HashFunc = _HashFunc[0];
						byte[][] _FPacketData = {FPacketData};
						SBUtils.setLength(_FPacketData, 0);
						FPacketData = _FPacketData[0];
						Packet = Key.FKey;
						((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
						Packet.setWriteFlags(3);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						if (!(User instanceof TElPGPUserID))
						{
							if (!(User instanceof TElPGPUserAttr))
								throw new EElPGPUserException("Invalid parameter");
							
							Packet = ((TElPGPUserAttr)User).FPacket;
						}
						else
							Packet = ((TElPGPUserID)User).FPacket;
						
						((TSBPGPWriteEvent)(Packet.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
						Packet.setWriteFlags(1);
						Packet.save(null, null);
						Packet.setWriteFlags(0);
						Packet.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
					}
					else
						throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		return result;
	}
	
	/**
	 * Verifies a class 0x30 signature over Key alone: version 4 only, hashing just Key's packet
	 * with no user packet.
	 */
	public final boolean directRevocationVerify(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElHashFunction HashFunc = null;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		
		if ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x30)
		{
			HashFunc = null;
			acquireLock();
			try
			{
				system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
				system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
				if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
					throw new EElPGPUserException("Key does not match signature");
				
				if ((Signature.FSignature.getVersion() & 0xFF) != 0x04)
					throw new EElPGPInvalidArgException("Invalid parameter");
				
				TElHashFunction[] _HashFunc = new TElHashFunction[1];
				SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
				HashFunc = _HashFunc[0];
				byte[][] _FPacketData = {FPacketData};
				SBUtils.setLength(_FPacketData, 0);
				FPacketData = _FPacketData[0];
				((TSBPGPWriteEvent)(Key.FKey.getOnWrite())).fpcDeepCopy(OldWriteHandler);
				Key.FKey.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
				Key.FKey.setWriteFlags(3);
				Key.FKey.save(null, null);
				Key.FKey.setWriteFlags(0);
				Key.FKey.setOnWrite(OldWriteHandler);
				HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		return result;
	}
	
	/**
	 * Verifies a class 0x40 signature, which covers no packet. A fresh hash is passed straight to
	 * the final step, so only the signature's own data is hashed. This method does not take the
	 * lock itself; the final step does.
	 */
	public final boolean verify(TElPGPSignature Signature)
	{
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElHashFunction HashFunc = null;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		
		if ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x40)
		{
			HashFunc = null;
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				throw new EElPGPUserException("Key does not match signature");
			
			// signature versions 2..4 are accepted
			if (((Signature.FSignature.getVersion() & 0xFF) - 0x02 ^ 0x80000000) >= (0x03 ^ 0x80000000))
				throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
			
			// Versions 2 to 4 pass the unsigned range check above; for example, version 1 gives
			// -1, read as unsigned, and is rejected.
			TElHashFunction[] _HashFunc = new TElHashFunction[1];
			SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
			HashFunc = _HashFunc[0];
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		return result;
	}
	
	/**
	 * Verifies a class 0x50 signature over another signature. SubjectSignature is hashed with
	 * write flags 7 for version 4 and flags 3 for versions 2 and 3. Only the version of Signature
	 * selects the branch.
	 */
	public final boolean verify(TElPGPSignature SubjectSignature, TElPGPSignature Signature)
	{
		TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
		byte[] TmpKeyID1 = new byte[8];
		byte[] TmpKeyID2 = new byte[8];
		boolean result = false;
		TElHashFunction HashFunc = null;
		if (!FReadOnly)
			throw new EElPGPKeyException("Key data not set");
		
		if (!Signature.FReadOnly)
			throw new EElPGPInvalidSignatureException("Signature isn't filled properly");
		
		
		if ((Signature.FSignature.getSignatureClass() & 0xFF) == 0x50)
		{
			HashFunc = null;
			system.fpc_copy_shallow_array(Signature.signerKeyID(), TmpKeyID1, -1, -1);
			system.fpc_copy_shallow_array(this.keyID(), TmpKeyID2, -1, -1);
			if (!SBPGPUtils.compareKeyID(TmpKeyID1, TmpKeyID2))
				throw new EElPGPUserException("Key does not match signature");
			
			acquireLock();
			try
			{
				if ((Signature.FSignature.getVersion() & 0xFF) == 0x04)
				{
					TElHashFunction[] _HashFunc = new TElHashFunction[1];
					SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
					HashFunc = _HashFunc[0];
					byte[][] _FPacketData = {FPacketData};
					SBUtils.setLength(_FPacketData, 0);
					FPacketData = _FPacketData[0];
					((TSBPGPWriteEvent)(SubjectSignature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);
					SubjectSignature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
					SubjectSignature.FSignature.setWriteFlags(7);
					SubjectSignature.FSignature.save(null, null);
					SubjectSignature.FSignature.setWriteFlags(0);
					SubjectSignature.FSignature.setOnWrite(OldWriteHandler);
					HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
				}
				else
					if (((Signature.FSignature.getVersion() & 0xFF) == 0x03)
							|| ((Signature.FSignature.getVersion() & 0xFF) == 0x02))
					{
						TElHashFunction[] _HashFunc = new TElHashFunction[1];
						SBPGPMD.mdInitialize(_HashFunc, Signature.getHashAlgorithm());
						HashFunc = _HashFunc[0];
						byte[][] _FPacketData = {FPacketData};
						SBUtils.setLength(_FPacketData, 0);
						FPacketData = _FPacketData[0];
						((TSBPGPWriteEvent)(SubjectSignature.FSignature.getOnWrite())).fpcDeepCopy(OldWriteHandler);
						SubjectSignature.FSignature.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class}));
						SubjectSignature.FSignature.setWriteFlags(3);
						SubjectSignature.FSignature.save(null, null);
						SubjectSignature.FSignature.setWriteFlags(0);
						SubjectSignature.FSignature.setOnWrite(OldWriteHandler);
						HashFunc.update(FPacketData, 0, (FPacketData != null) ? (FPacketData.length) : (0));
					}
					else
						throw new EElPGPInvalidSignatureException("Unknown PGP signature version");
				
			}
			finally
			{
				releaseLock();
			}
			result = verify(HashFunc, Signature);
		}
		else
			throw new EElPGPInvalidSignatureException("Invalid signature type");
		
		return result;
	}
	
	/**
	 * Converts the packet's MPIs into a new key-material object that the caller must free. Each
	 * MPI is copied without its 2-byte prefix. For DSA, the hash algorithm is set only when one
	 * was set explicitly. Unlisted algorithms return null.
	 */
	public final TElPublicKeyMaterial exportKeyMaterial()
	{
		byte[] MPInt = new byte[0];
		byte[] M = new byte[0];
		byte[] E = new byte[0];
		byte[] P = new byte[0];
		byte[] Q = new byte[0];
		byte[] G = new byte[0];
		byte[] Y = new byte[0];
		TElPublicKeyMaterial result = null;
		int Size = 0;
		byte[][] _Buf = new byte[1][];
		result = null;
		SBUtils.setLength(new byte[][] {MPInt}, 0);
		try
		{
			switch ((FKey.getPublicKeyAlgorithm() & 0xFF))
			{
				case 1: 
				case 2: 
				case 3: 
					MPInt = FKey.getRSAPublicModulus();
					// Magnitude length of the MPI. For example, an encoded 258-byte modulus gives
					// 256 bytes copied from offset 2.
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = M;
					SBUtils.setLength(_Buf, Size);
					M = _Buf[0];
					SBUtils.sbMove(MPInt, 2, M, 0, Size);
					MPInt = FKey.getRSAPublicExponent();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = E;
					SBUtils.setLength(_Buf, Size);
					E = _Buf[0];
					SBUtils.sbMove(MPInt, 2, E, 0, Size);
					result = new TElRSAKeyMaterial();
					((TElRSAKeyMaterial)result).loadPublic(M, 0, (M != null) ? (M.length) : (0), E, 0, (E != null) ? (E.length) : (0));
					break;
				case 17: 
					MPInt = FKey.getDSAPublicPrime();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = P;
					SBUtils.setLength(_Buf, Size);
					P = _Buf[0];
					SBUtils.sbMove(MPInt, 2, P, 0, Size);
					MPInt = FKey.getDSAPublicGroupOrder();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = Q;
					SBUtils.setLength(_Buf, Size);
					Q = _Buf[0];
					SBUtils.sbMove(MPInt, 2, Q, 0, Size);
					MPInt = FKey.getDSAPublicGroupGenerator();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = G;
					SBUtils.setLength(_Buf, Size);
					G = _Buf[0];
					SBUtils.sbMove(MPInt, 2, G, 0, Size);
					MPInt = FKey.getDSAPublicKeyValue();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = Y;
					SBUtils.setLength(_Buf, Size);
					Y = _Buf[0];
					SBUtils.sbMove(MPInt, 2, Y, 0, Size);
					result = new TElDSAKeyMaterial();
					((TElDSAKeyMaterial)result).importPublicKey(P, 0, (P != null) ? (P.length) : (0), Q, 0, (Q != null) ? (Q.length) : (0), G, 0, (G != null) ? (G.length) : (0), Y, 0, (Y != null) ? (Y.length) : (0));
					if (FKeyHashAlgorithm != -1)
						((TElDSAKeyMaterial)result).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(FKeyHashAlgorithm));
					
					break;
				case 16: 
				case 20: 
					MPInt = FKey.getElGamalPrime();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = P;
					SBUtils.setLength(_Buf, Size);
					P = _Buf[0];
					SBUtils.sbMove(MPInt, 2, P, 0, Size);
					MPInt = FKey.getElGamalGroupGenerator();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = G;
					SBUtils.setLength(_Buf, Size);
					G = _Buf[0];
					SBUtils.sbMove(MPInt, 2, G, 0, Size);
					MPInt = FKey.getElGamalPublicKeyValue();
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = Y;
					SBUtils.setLength(_Buf, Size);
					Y = _Buf[0];
					SBUtils.sbMove(MPInt, 2, Y, 0, Size);
					result = new TElElGamalKeyMaterial();
					((TElElGamalKeyMaterial)result).loadPublic(P, 0, (P != null) ? (P.length) : (0), G, 0, (G != null) ? (G.length) : (0), Y, 0, (Y != null) ? (Y.length) : (0));
					break;
				case 18: 
				case 19: 
					// Curve keys carry the curve OID and the public point Q from the first MPI; no
					// other fields are set.
					result = new TElECKeyMaterial();
					((TElECKeyMaterial)result).setCurveOID(FKey.getCurveOID());
					MPInt = FKey.getKeyMaterial(0);
					Size = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					_Buf[0] = Q;
					SBUtils.setLength(_Buf, Size);
					Q = _Buf[0];
					SBUtils.sbMove(MPInt, 2, Q, 0, Size);
					((TElECKeyMaterial)result).setQ(Q);
					break;
			}
		}
		finally
		{
			SBUtils.releaseArrays(new byte[][] {M}, new byte[][] {E}, new byte[][] {P}, new byte[][] {Q}, new byte[][] {G}, new byte[][] {Y});
		}
		return result;
	}
	
	/**
	 * Only replaces the owned FKeyMaterial with a clone of the argument. The packet, FReadOnly and
	 * key ID are left as they were, and any other material type throws before the old material is
	 * freed.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial)
	{
		if (!(KeyMaterial instanceof TElRSAKeyMaterial) && !(KeyMaterial instanceof TElDSAKeyMaterial) && !(KeyMaterial instanceof TElElGamalKeyMaterial) && !(KeyMaterial instanceof TElECKeyMaterial))
		{
			throw new EElPGPKeyException("Unsupported key material");
		}
		
		if (FKeyMaterial != null)
		{
			SBUtils.freeAndNil(new java.lang.Object[] {FKeyMaterial});
			FKeyMaterial = null;
		}
		FKeyMaterial = (TElPublicKeyMaterial)KeyMaterial.clone();
	}
	
	/**
	 * Clones the material and, unless KeyVersion is -2, also writes it into the packet. The
	 * algorithm is taken from the material type: RSA gives 1, DSA 17, ElGamal 20, and EC 19.
	 * KeyVersion -1 selects version 4. A zero OLE timestamp is replaced by the current UTC time.
	 * On that path FReadOnly becomes true, which the verify methods require.
	 */
	public final void importKeyMaterial(final TElPublicKeyMaterial KeyMaterial, Date Timestamp, int KeyVersion, int Expires)
	{
		int Alg = 0;
		boolean SetKeyProps = false;
		if (!(KeyMaterial instanceof TElRSAKeyMaterial))
			if (!(KeyMaterial instanceof TElDSAKeyMaterial))
				if (!(KeyMaterial instanceof TElElGamalKeyMaterial))
					if (KeyMaterial instanceof TElECKeyMaterial)
						Alg = 0x13;
					else
						throw new EElPGPKeyException("Unsupported key material");
				else
					Alg = 0x14;
			else
				Alg = 0x11;
		else
			Alg = 0x01;
		
		// -2 keeps only the cloned material, leaving the packet and FReadOnly unchanged.
		if (KeyVersion == -2)
			SetKeyProps = false;
		else
			SetKeyProps = true;
		
		acquireLock();
		try
		{
			if (FKeyMaterial != null)
			{
				SBUtils.freeAndNil(new java.lang.Object[] {FKeyMaterial});
				FKeyMaterial = null;
			}
			FKeyMaterial = (TElPublicKeyMaterial)KeyMaterial.clone();
			if (SetKeyProps)
			{
				if (KeyVersion == -1)
					FKey.setVersion(0x04);
				else
					FKey.setVersion(KeyVersion);
				
				// A timestamp equal to OLE date 0.0 is treated as "not given", so the current UTC
				// time is stored instead.
				if (SBUtils.dateTimeFromOADate(0.0).equals(Timestamp))
					FKey.setTimestamp(SBUtils.utcNow());
				else
					FKey.setTimestamp(Timestamp);
				
				FKey.setExpires(Expires);
				FKey.setPublicKeyAlgorithm((byte)(Alg & 0xFF));
				
				if ((FKeyMaterial instanceof TElRSAKeyMaterial))
				{
					FKey.setRSAPublicModulus(SBPGPUtils.writeMPInt2(((TElRSAKeyMaterial)FKeyMaterial).getPublicModulus()));
					FKey.setRSAPublicExponent(SBPGPUtils.writeMPInt2(((TElRSAKeyMaterial)FKeyMaterial).getPublicExponent()));
				}
				else
					if ((FKeyMaterial instanceof TElDSAKeyMaterial))
					{
						FKey.setDSAPublicPrime(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial)FKeyMaterial).getP()));
						FKey.setDSAPublicGroupOrder(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial)FKeyMaterial).getQ()));
						FKey.setDSAPublicGroupGenerator(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial)FKeyMaterial).getG()));
						FKey.setDSAPublicKeyValue(SBPGPUtils.writeMPInt2(((TElDSAKeyMaterial)FKeyMaterial).getY()));
					}
					else
						if ((FKeyMaterial instanceof TElElGamalKeyMaterial))
						{
							FKey.setElGamalPrime(SBPGPUtils.writeMPInt2(((TElElGamalKeyMaterial)FKeyMaterial).getP()));
							FKey.setElGamalGroupGenerator(SBPGPUtils.writeMPInt2(((TElElGamalKeyMaterial)FKeyMaterial).getG()));
							FKey.setElGamalPublicKeyValue(SBPGPUtils.writeMPInt2(((TElElGamalKeyMaterial)FKeyMaterial).getY()));
						}
						else
							if ((FKeyMaterial instanceof TElECKeyMaterial))
							{
								// EC fields are read from the argument rather than the clone; both
								// hold the same material at this point.
								FKey.setECPublicKey(SBPGPUtils.writeMPInt2(((TElECKeyMaterial)KeyMaterial).getQ()));
								FKey.setCurveOID(((TElECKeyMaterial)KeyMaterial).getCurveOID());
							}
				
				// FKeyIDCalculated is not reset here, so a key ID computed before the import stays
				// cached.
				FReadOnly = true;
			}
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Encrypts Data, a session key block, to this key and returns one or two MPIs. For RSA, Value0
	 * is the ciphertext. For ElGamal, Value0 and Value1 are the two halves. For ECDH (algorithm
	 * 18), Value0 is the ephemeral public point and Value1 is the wrapped data. Signing-only
	 * algorithms 3, 17 and 19 throw.
	 */
	public final TSBPGPEncryptedSymmetricKey encrypt(byte[] Data)
	{
		TSBPGPEncryptedSymmetricKey result = new TSBPGPEncryptedSymmetricKey();
		byte[] MPInt = new byte[0];
		byte[] FP = new byte[0];
		byte[] FormattedData = new byte[0];
		byte[] Tmp = new byte[0];
		byte[] BufA = new byte[0];
		byte[] BufB = new byte[0];
		byte[] C = new byte[0];
		byte[] P = new byte[0];
		int ResSize = 0;
		int ASize = 0;
		int BSize = 0;
		int N = 0;
		int padLength = 0;
		int round = 0;
		int outLen = 0;
		TElPublicKeyCrypto Crypto = null;
		TElPublicKeyMaterial KeyMaterial = null;
		TElECKeyMaterial EphemeralKey = null;
		TElHashFunction HashFunction = null;
		TElSymmetricKeyMaterial AESKey = null;
		TElSymmetricCrypto AESCrypto = null;
		byte[][] _Buf = new byte[1][];
		byte[][] _FP = new byte[1][];
		system.fpc_initialize_array_dynarr(_FP, 0);
		_FP[0] = FP;
		SBUtils.setLength(_FP, 0);
		FP = _FP[0];
		MPInt = SBUtils.emptyArray();
		FormattedData = SBUtils.emptyArray();
		try
		{
			switch (getPublicKeyAlgorithm())
			{
				case 1: 
				case 2: 
					KeyMaterial = exportKeyMaterial();
					Crypto = new TElRSAPublicKeyCrypto(0, null);
					((TElRSAPublicKeyCrypto)Crypto).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
					Crypto.setKeyMaterial(KeyMaterial);
					try
					{
						ResSize = 0;
						// The first call with a zero size only reports the needed output size. The
						// buffer is then sized, the second call fills it, and the result is
						// trimmed to the length actually written.
						ResSize = Crypto.encrypt(Data, 0, (Data != null) ? (Data.length) : (0), FormattedData, 0, ResSize);
						_Buf[0] = FormattedData;
						SBUtils.setLength(_Buf, ResSize);
						FormattedData = _Buf[0];
						ResSize = Crypto.encrypt(Data, 0, (Data != null) ? (Data.length) : (0), FormattedData, 0, ResSize);
						_Buf[0] = FormattedData;
						SBUtils.setLength(_Buf, ResSize);
						FormattedData = _Buf[0];
						result.Value0 = SBPGPUtils.writeMPInt2(FormattedData);
					}
					finally
					{
						SBUtils.freeAndNil(new java.lang.Object[] {Crypto});
						SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
					}
					break;
				case 16: 
				case 20: 
					MPInt = FKey.getElGamalPrime();
					ASize = SBPGPUtils.mpIntSize(MPInt, 0, (MPInt != null) ? (MPInt.length) : (0)) - 2;
					// The prime's magnitude is passed to formatPKCS1 so the padded block can be
					// built to fit the modulus.
					Tmp = SBStrUtils.copy(MPInt, 2, ASize);
					FormattedData = SBPGPUtils.formatPKCS1(Tmp, Data, (byte)0x02);
					// A prepared key from prepareForEncryption is reused if present; otherwise the
					// material is exported just for this call.
					if (FPreparedKM != null)
					{
						KeyMaterial = FPreparedKM;
					}
					else
					{
						KeyMaterial = exportKeyMaterial();
					}
					Crypto = new TElElGamalPublicKeyCrypto(14, null);
					Crypto.setKeyMaterial(KeyMaterial);
					try
					{
						ResSize = 0;
						ResSize = Crypto.encrypt(FormattedData, 0, (FormattedData != null) ? (FormattedData.length) : (0), Tmp, 0, ResSize);
						_Buf[0] = Tmp;
						SBUtils.setLength(_Buf, ResSize);
						Tmp = _Buf[0];
						ResSize = Crypto.encrypt(FormattedData, 0, (FormattedData != null) ? (FormattedData.length) : (0), Tmp, 0, ResSize);
						_Buf[0] = Tmp;
						SBUtils.setLength(_Buf, ResSize);
						Tmp = _Buf[0];
						ASize = 0;
						BSize = 0;
						byte[][] _BufA = {BufA};
						int[] _ASize = {ASize};
						byte[][] _BufB = {BufB};
						int[] _BSize = {BSize};
						((TElElGamalPublicKeyCrypto)Crypto).decodeResult(Tmp, 0, ResSize, _BufA, 0, _ASize, _BufB, 0, _BSize);
						BufA = _BufA[0];
						ASize = _ASize[0];
						BufB = _BufB[0];
						BSize = _BSize[0];
						SBUtils.setLength(_BufA, ASize);
						BufA = _BufA[0];
						SBUtils.setLength(_BufB, BSize);
						BufB = _BufB[0];
						((TElElGamalPublicKeyCrypto)Crypto).decodeResult(Tmp, 0, ResSize, _BufA, 0, _ASize, _BufB, 0, _BSize);
						BufA = _BufA[0];
						ASize = _ASize[0];
						BufB = _BufB[0];
						BSize = _BSize[0];
						result.Value0 = SBPGPUtils.writeMPInt2(BufA);
						result.Value1 = SBPGPUtils.writeMPInt2(BufB);
					}
					finally
					{
						SBUtils.freeAndNil(new java.lang.Object[] {Crypto});
						// Single-use prepared material is freed after this call. Multi-use
						// material is kept for the next call. Freshly exported material is always
						// freed here.
						if ((FPreparedKM != null) && FDestroyPreparedKM)
						{
							SBUtils.freeAndNil(new java.lang.Object[] {FPreparedKM});
							FPreparedKM = null;
						}
						else
							if (FPreparedKM == null)
								SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
						
					}
					break;
				case 18: 
					// A new ephemeral key pair is generated on the recipient's curve for every
					// call.
					EphemeralKey = new TElECKeyMaterial();
					EphemeralKey.setCurveOID(FKey.getCurveOID());
					EphemeralKey.generate();
					KeyMaterial = exportKeyMaterial();
					Tmp = ((TElECKeyMaterial)KeyMaterial).getQ();
					Crypto = new TElECDHPublicKeyCrypto(29705, null);
					((TElECDHPublicKeyCrypto)Crypto).setKeyMaterial(EphemeralKey);
					try
					{
						// shared secret of the ephemeral key and the recipient's public point
						ResSize = 0;
						ResSize = Crypto.decrypt(Tmp, 0, (Tmp != null) ? (Tmp.length) : (0), FormattedData, 0, ResSize);
						_Buf[0] = FormattedData;
						SBUtils.setLength(_Buf, ResSize);
						FormattedData = _Buf[0];
						ResSize = Crypto.decrypt(Tmp, 0, (Tmp != null) ? (Tmp.length) : (0), FormattedData, 0, ResSize);
						_Buf[0] = FormattedData;
						SBUtils.setLength(_Buf, ResSize);
						FormattedData = _Buf[0];
						// The ephemeral public point is what the recipient needs to rebuild the
						// shared secret.
						result.Value0 = SBPGPUtils.writeMPInt2(EphemeralKey.getQ());
					}
					finally
					{
						SBUtils.freeAndNil(new java.lang.Object[] {Crypto});
						SBUtils.freeAndNil(new java.lang.Object[] {KeyMaterial});
						SBUtils.freeAndNil(new java.lang.Object[] {EphemeralKey});
					}
					// KDF parameters: curve OID, algorithm, KDF/KEK ids, sender string and fingerprint
					ResSize = (FKey.getCurveOID() != null) ? (FKey.getCurveOID().length) : (0);
					_Buf[0] = BufA;
					// Parameter block layout: 1 OID-length byte, the OID, the algorithm byte,
					// 0x03, 0x01, the KDF hash id, the KEK algorithm id, a 20-byte sender string
					// and a 20-byte fingerprint. For example, an 8-byte OID gives 8 + 46 = 54
					// bytes.
					SBUtils.setLength(_Buf, ResSize + 0x2E);
					BufA = _Buf[0];
					BufA[0] = (byte) (ResSize & 0xFF);
					SBUtils.sbMove(FKey.getCurveOID(), 0, BufA, 1, ResSize);
					BufA[ResSize + 1] = (byte) (FKey.getPublicKeyAlgorithm() & 0xFF);
					BufA[ResSize + 2] = (byte) 0x03;
					BufA[ResSize + 3] = (byte) (0x01);
					BufA[ResSize + 4] = (byte) (FKey.getKDFHashAlgorithm() & 0xFF);
					BufA[ResSize + 5] = (byte) (FKey.getKEKSymmetricAlgorithm() & 0xFF);
					// This string is exactly 20 bytes, matching the 20-byte copy that follows.
					BufB = SBUtils.bytesOfString("Anonymous Sender    ");
					SBUtils.sbMove(BufB, 0, BufA, ResSize + 6, 20);
					FP = this.keyFP();
					// Copies 20 bytes from keyFP, so the fingerprint must be at least 20 bytes
					// long.
					SBUtils.sbMove(FP, 0, BufA, ResSize + 0x1A, 20);
					_Buf[0] = BufB;
					SBUtils.setLength(_Buf, 4);
					BufB = _Buf[0];
					// A 32-bit big-endian counter of 1 is hashed first, then the shared secret and
					// then the parameter block.
					BufB[0] = (byte) 0;
					BufB[1] = (byte) 0;
					BufB[2] = (byte) 0;
					BufB[3] = (byte) (0x01);
					TElHashFunction[] _HashFunction = new TElHashFunction[1];
					SBPGPMD.mdInitialize(_HashFunction, FKey.getKDFHashAlgorithm() & 0xFF);
					HashFunction = _HashFunction[0];
					HashFunction.update(BufB, 0, 4);
					HashFunction.update(FormattedData, 0, (FormattedData != null) ? (FormattedData.length) : (0));
					HashFunction.update(BufA, 0, (BufA != null) ? (BufA.length) : (0));
					BufA = SBPGPMD.mdFinalize(_HashFunction);
					HashFunction = _HashFunction[0];
					// The digest is cut to the KEK algorithm's key size, keeping its first bytes.
					ResSize = SBPGPUtils.skGetKeySize(FKey.getKEKSymmetricAlgorithm() & 0xFF);
					_Buf[0] = BufA;
					SBUtils.setLength(_Buf, ResSize);
					BufA = _Buf[0];
					AESKey = new TElSymmetricKeyMaterial(null);
					// ECB mode without padding encrypts exactly one 16-byte block per call, as the
					// wrap loop below requires.
					AESCrypto = new TElAESSymmetricCrypto(SBPGPUtils.translateSKAlgorithmFromPGP(FKey.getKEKSymmetricAlgorithm() & 0xFF), TSBSymmetricCryptoMode.cmECB, null);
					AESCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
					try
					{
						// AES key wrap of the padded data with the derived KEK
						AESKey.setKey(BufA);
						AESCrypto.setKeyMaterial(AESKey);
						AESCrypto.initializeEncryption();
						// Between 1 and 8 pad bytes are always added, even when the length is
						// already a multiple of 8. For example, 35 bytes of data give padLength 5,
						// N = 5, and a 48-byte buffer: 8 header bytes, 35 data bytes and 5 bytes
						// of value 5.
						padLength = 8 - (((Data != null) ? (Data.length) : (0)) & 0x7);
						N = (padLength + ((Data != null) ? (Data.length) : (0))) >>> 3;
						_Buf[0] = BufA;
						SBUtils.setLength(_Buf, ((N + 1) << 3));
						BufA = _Buf[0];
						int _1 = padLength;
						if (_1 >= 1)
						{
							for (int i = 1; i <= _1; i++)
							{
								// Pad bytes fill the buffer from its end backwards, and each holds
								// the pad count.
								BufA[((BufA != null) ? (BufA.length) : (0)) - i] = (byte)(padLength & 0xFF);
							}
						}
						for (round = 0; round <= 7; round++)
						{
							// The first 8-byte block is filled with 0xA6 before the data is copied
							// in behind it at offset 8.
							BufA[round] = (byte) 0xA6;
						}
						SBUtils.sbMove(Data, 0, BufA, 8, (Data != null) ? (Data.length) : (0));
						_Buf[0] = C;
						SBUtils.setLength(_Buf, 16);
						C = _Buf[0];
						_Buf[0] = P;
						SBUtils.setLength(_Buf, 16);
						P = _Buf[0];
						// Six rounds over N blocks. Each step encrypts the header block together
						// with block i, XORs the step counter into the header, then writes the two
						// halves back.
						for (round = 0; round <= 5; round++)
						{
							int _2 = N;
							if (_2 >= (0 + 1))
							{
								for (int i = 1; i <= _2; i++)
								{
									SBUtils.sbMove(BufA, 0, P, 0, 8);
									SBUtils.sbMove(BufA, (i << 3), P, 8, 8);
									outLen = 16;
									byte[][] _C = {C};
									AESCrypto.encrypt(P, 0, 16, _C, 0, outLen);
									C = _C[0];
									if (outLen != 16)
										throw new EElPGPException("Internal exception [%d]");
									
									// The step counter is i + N * round. For example, with N = 5,
									// round 2 and block 3, it is 13, XORed big-endian into bytes 4
									// to 7 of the header.
									outLen = i + N * round;
									C[4] = (byte) ((((C[4] & 0xFF) & 0xFF) ^ ((outLen >>> 24) & 0xFF)) & 0xFF);
									C[5] = (byte) ((((C[5] & 0xFF) & 0xFF) ^ ((outLen >>> 16) & 0xFF)) & 0xFF);
									C[6] = (byte) ((((C[6] & 0xFF) & 0xFF) ^ ((outLen >>> 8) & 0xFF)) & 0xFF);
									C[7] = (byte) ((((C[7] & 0xFF) & 0xFF) ^ ((outLen & 0xFF) & 0xFF)) & 0xFF);
									SBUtils.sbMove(C, 0, BufA, 0, 8);
									SBUtils.sbMove(C, 8, BufA, (i << 3), 8);
								}
							}
						}
						// No data is left to process; this only closes the cipher session.
						outLen = 0;
						byte[][] _C = {C};
						AESCrypto.finalizeEncryption(_C, 0, outLen);
						C = _C[0];
					}
					finally
					{
						SBUtils.freeAndNil(new java.lang.Object[] {AESKey});
						SBUtils.freeAndNil(new java.lang.Object[] {AESCrypto});
					}
					// The result is cloned because BufA is released by the outer finally block.
					result.Value1 = SBUtils.cloneArray(BufA);
					break;
				case 3: 
				case 17: 
				case 19: 
					throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm");
				default: 
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");
				
			}
		}
		finally
		{
			SBUtils.releaseArrays(new byte[][] {FormattedData}, new byte[][] {Tmp}, new byte[][] {BufA}, new byte[][] {BufB});
		}
		return result;
	}
	
	/**
	 * True if this key's own algorithm can sign. Otherwise, when this is a primary key and
	 * WithSubkeys is set, it is true if any subkey's algorithm can sign. Only algorithms are
	 * checked, not revocation or expiry.
	 */
	public final boolean isSigningKey(boolean WithSubkeys)
	{
		boolean result = false;
		int index = 0;
		if (!SBPGPUtils.isPublicKeySigningAlgorithm(getPublicKeyAlgorithm()))
		{
			if ((this instanceof TElPGPPublicKey) && WithSubkeys)
			{
				result = false;
				index = 0;
				int _2 = ((TElPGPPublicKey)this).getSubkeyCount() - 1;
				if (_2 >= index)
				{
					index--;
					do 
					{
						index++;
						if (SBPGPUtils.isPublicKeySigningAlgorithm(((TElPGPCustomPublicKey)((TElPGPPublicKey)this).getSubkey(index)).getPublicKeyAlgorithm()))
						{
							result = true;
							break;
						}
					}
					while(_2 > index);
				}
			}
			else
				result = false;
			
		}
		else
			result = true;
		
		return result;
	}
	
	/**
	 * Same rule as isSigningKey, but for encryption-capable algorithms.
	 */
	public final boolean isEncryptingKey(boolean WithSubkeys)
	{
		boolean result = false;
		int index = 0;
		if (!SBPGPUtils.isPublicKeyEncryptionAlgorithm(getPublicKeyAlgorithm()))
		{
			if ((this instanceof TElPGPPublicKey) && WithSubkeys)
			{
				result = false;
				index = 0;
				int _2 = ((TElPGPPublicKey)this).getSubkeyCount() - 1;
				if (_2 >= index)
				{
					index--;
					do 
					{
						index++;
						if (SBPGPUtils.isPublicKeyEncryptionAlgorithm(((TElPGPCustomPublicKey)((TElPGPPublicKey)this).getSubkey(index)).getPublicKeyAlgorithm()))
						{
							result = true;
							break;
						}
					}
					while(_2 > index);
				}
			}
			else
				result = false;
			
		}
		else
			result = true;
		
		return result;
	}
	
	/**
	 * Exports and prepares ElGamal key material (algorithms 16 and 20) ahead of encrypt. Other
	 * algorithms, and keys that cannot encrypt, leave nothing prepared. Preparing twice without
	 * cancelPreparation or a single-use encrypt in between throws.
	 */
	public void prepareForEncryption(boolean MultiUse)
	{
		if (isEncryptingKey(false))
		{
			switch (getPublicKeyAlgorithm())
			{
				case 16:
				case 20:
					if (FPreparedKM != null)
					{
						throw new EElPGPInvalidOperationException("Key is already prepared for the cryptographic operation");
					}
					FPreparedKM = exportKeyMaterial();
					FPreparedKM.prepareForEncryption(MultiUse);
					// Single-use material is freed by the next encrypt call. Multi-use material
					// stays until cancelPreparation or Destroy.
					if (!MultiUse)
						FDestroyPreparedKM = true;
					else
						FDestroyPreparedKM = false;
					break;
			}
		}
	}
	
	/**
	 * Stops any pending asynchronous preparation before freeing the material, so a new
	 * prepareForEncryption call can follow.
	 */
	public void cancelPreparation()
	{
		if (FPreparedKM != null)
		{
			FPreparedKM.cancelAsyncOperation();
			SBUtils.freeAndNil(new java.lang.Object[] {FPreparedKM});
			FPreparedKM = null;
		}
	}
	
	/**
	 * False both when nothing is prepared and when the preparation is still running.
	 */
	public boolean asyncOperationFinished()
	{
		boolean result = false;
		if (FPreparedKM == null || !FPreparedKM.getAsyncOperationFinished())
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Takes the lock in exclusive write mode, even for read-only checks.
	 */
	public final void acquireLock()
	{
		FLock.waitToWrite();
	}
	
	public final void releaseLock()
	{
		FLock.done();
	}
	
	public void setKeyHashAlgorithm(int Value)
	{
		FKeyHashAlgorithm = Value;
	}
	
	/**
	 * Computes the ID on first use, then returns a fresh copy, so callers may modify the result
	 * freely.
	 */
	public final byte[] keyID()
	{
		byte[] result = new byte[8];
		if (!FKeyIDCalculated)
			calculateKeyID();
		
		SBUtils.sbMove(FKeyID, 0, result, 0, 8);
		return result;
	}
	
	/**
	 * Returns a copy of the fingerprint, which is empty for unsupported key versions.
	 */
	public final byte[] keyFP()
	{
		byte[] result = new byte[0];
		if (!FKeyIDCalculated)
			calculateKeyID();
		
		byte[][] _result = {result};
		SBUtils.setLength(_result, (FKeyFP != null) ? (FKeyFP.length) : (0));
		result = _result[0];
		SBUtils.sbMove(FKeyFP, 0, result, 0, (result != null) ? (result.length) : (0));
		return result;
	}
	
	public boolean getUseOldPackets()
	{
		boolean result = false;
		result = FUseOldPackets;
		return result;
	}
	
	/**
	 * Same as getSignature, including null for an out-of-range index.
	 */
	public final TElPGPSignature getSignatures(int Index)
	{
		TElPGPSignature result = null;
		result = getSignature(Index);
		return result;
	}
	
	/**
	 * Starts true in the constructor and is copied by assign. Nothing else in this class reads it.
	 */
	boolean FEnabled;
	
	public boolean getEnabled()
	{
		boolean result = false;
		result = FEnabled;
		return result;
	}
	
	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}
	
	/**
	 * Ignores cls and builds a base-class instance.
	 */
	public static TElPGPCustomPublicKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomPublicKey> cls)
	{
		TElPGPCustomPublicKey result = null;
		result = new TElPGPCustomPublicKey();
		return result;
	}
	
	/**
	 * Procedure-variable wrapper through which create reaches create__fpcvirtualclassmethod__. Its
	 * invoke passes no arguments and casts the returned object.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType
	{
		
		public final TElPGPCustomPublicKey invoke()
		{
			TElPGPCustomPublicKey result = null;
			java.lang.Object[] args = new java.lang.Object[] {  };
			result = (TElPGPCustomPublicKey) super.invokeObjectFunc(args);
			return result;
		}
		
		public VirtualClassMethodPv(){}
		
		public VirtualClassMethodPv(Object inst, String methName, Class[] methArgTypes)
		{
			super(inst, methName, methArgTypes);
		}
		
		public VirtualClassMethodPv(TMethod method)
		{
			super(method);
		}
	}
	
	/**
	 * Binds a procedure variable to create__fpcvirtualclassmethod__, copies it into pv and returns
	 * whatever invoking it yields.
	 */
	public static TElPGPCustomPublicKey create(Class<? extends TElPGPCustomPublicKey> cls)
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElPGPCustomPublicKey result = null;
		new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
}
