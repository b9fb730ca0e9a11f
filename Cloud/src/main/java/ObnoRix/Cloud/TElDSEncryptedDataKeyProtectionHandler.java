/*
 * Keeps a key protected inside PKCS#7 encryptedData: setKey encrypts the given key under a key
 * derived from FEncryptionKey and stores the result, save returns that result, and load takes such
 * data back in and records its algorithm. getKey and keyAvailable decrypt lazily, trying a key
 * derived from each entry of FGenericKeys in turn and caching the first success in FCachedKey.
 * generateRawEncryptionKey does the derivation in both directions and also sets FBitsInKey. reset
 * clears the stored data and the generic keys, so generic keys must be added after load.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyAndBlockLengths;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElDSEncryptedDataKeyProtectionHandler extends TElDSCustomKeyProtectionHandler 
{
	/**
	 * Algorithm id used to derive keys and to encrypt; load sets it from the decryptor, and reset
	 * restores its default.
	 */
	protected int FAlgorithm;
	protected int FBitsInKey;
	/**
	 * Plain key, filled by setKey or by a successful decryptKey; an empty array means it is not
	 * yet known, which makes getKey and keyAvailable try decryption. reset leaves it alone, and
	 * only clearCache empties it.
	 */
	protected byte[] FCachedKey;
	protected byte[] FEncryptedData;
	protected byte[] FEncryptionKey;
	/**
	 * Candidate secrets for decryption, tried in list order by decryptKey; each is passed through
	 * generateRawEncryptionKey with FAlgorithm.
	 */
	protected TElByteArrayList FGenericKeys;
	
	/**
	 * Sizes the output buffer to the encrypted data length, which bounds the plaintext, and lets
	 * decrypt update OutSize to the real length. Stops at the first generic key whose attempt
	 * returns 0. If all attempts fail it throws with the last error code; with an empty list the
	 * loop never runs and it throws with code 0.
	 */
	protected final void decryptKey() 
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] OutBuf = new byte[0];
		byte[] DecKey = new byte[0];
		TElMessageDecryptor Decryptor = null;
		int R = 0;
		int I = 0;
		R = 0;
		Decryptor = new TElMessageDecryptor();
		try
		{
			Decryptor.setDecryptionOptions((short)1);
			TSBInteger.assign(FEncryptedData != null ? FEncryptedData.length : 0).fpcDeepCopy(OutSize);
			OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
			for (I = 0; I <= FGenericKeys.getCount() - 1; I++)
			{
				DecKey = this.generateRawEncryptionKey(FGenericKeys.getItem(I), FAlgorithm);
				R = Decryptor.decrypt(FEncryptedData, 0, FEncryptedData != null ? FEncryptedData.length : 0, OutBuf, 0, OutSize, DecKey);
				if (R == 0)
				{
					// Keeps only the OutSize bytes actually produced, not the whole buffer.
					FCachedKey = SBUtils.cloneArray(OutBuf, 0, TSBInteger.assign(OutSize));
					return;
				}
			}
			Object[] tempVar = new Object[1];
			tempVar[0] = R;
			throw new EElKeyProtectionHandlerError(SBStrUtils.format("Decryption error (%d)", tempVar));
		}
		finally
		{
			Object[] Decryptor__Temp = new Object[1];
			Decryptor__Temp[0] = Decryptor;
			SBUtils.freeAndNil(Decryptor__Temp);
			Decryptor = (TElMessageDecryptor)Decryptor__Temp[0];
			byte[][] OutBuf__Temp = new byte[1][];
			system.fpc_initialize_array_dynarr(OutBuf__Temp,0);
			OutBuf__Temp[0] = OutBuf;
			SBUtils.releaseArray(OutBuf__Temp);
			OutBuf = OutBuf__Temp[0];
			byte[][] tempVar2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar2,0);
			tempVar2[0] = DecKey;
			SBUtils.releaseArray(tempVar2);
			DecKey = tempVar2[0];
		}
	}
	
	// Derives the key by chained hashing until the algorithm's key length is reached
	protected final byte[] generateRawEncryptionKey(byte[] Key, int Algorithm) 
	{
		byte[] result = new byte[0];
		byte[] Dgst = new byte[0];
		byte[] Tmp = new byte[0];
		int AlgKeyLen = 0;
		int AlgBlockLen = 0;
		TElSymmetricCryptoFactory Fac = null;
		TElHashFunction HF = null;
		TElSymmetricKeyAndBlockLengths Lens = null;
		boolean res = false;
		try
		{
			Fac = new TElSymmetricCryptoFactory();
			try
			{
				Lens = new TElSymmetricKeyAndBlockLengths();
				res = Fac.getDefaultKeyAndBlockLengths(Algorithm, Lens);
				AlgKeyLen = Lens.KeyLen;
				AlgBlockLen = Lens.BlockLen;
            	// If the factory reports no defaults for Algorithm, a 16-byte key length is used.
            	if (!res)
            	{
                	AlgKeyLen = 16;
                }
			}
			finally
			{
				Object[] Fac__Temp = new Object[1];
				Fac__Temp[0] = Fac;
				SBUtils.freeAndNil(Fac__Temp);
				Fac = (TElSymmetricCryptoFactory)Fac__Temp[0];
			}
            result = SBUtils.emptyArray();
            // Each round hashes the previous accumulated output followed by Key and appends the
            // digest. With AlgKeyLen 32 and a 20-byte digest, round one gives 20 bytes, round two
            // appends 20 more for 40, and the resize below trims the result to 32.
            while ((result != null ? result.length : 0) < AlgKeyLen)
            {
                HF = new TElHashFunction(28932, (TElCustomCryptoProvider)null);
				try
				{
               		if ((result != null ? result.length : 0) > 0)
                	{
                    	HF.update(result, 0, result != null ? result.length : 0);
					}
                	HF.update(Key, 0, Key != null ? Key.length : 0);
                
					Dgst = HF.finish();
                	Tmp = result;
                	result = SBUtils.sbConcatArrays(Tmp, Dgst);
                	byte[][] tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar,0);
					tempVar[0] = Tmp;
					SBUtils.releaseArray(tempVar);
					Tmp = tempVar[0];
					tempVar = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar,0);
					tempVar[0] = Dgst;
					SBUtils.releaseArray(tempVar);
					Dgst = tempVar[0];
				}
				finally
				{
					Object[] HF__Temp = new Object[1];
					HF__Temp[0] = HF;
					SBUtils.freeAndNil(HF__Temp);
					HF = (TElHashFunction)HF__Temp[0];
				}
            }
			
            // Trims the surplus digest bytes, then records the size in bits: 32 bytes give
            // FBitsInKey 256.
            result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[AlgKeyLen], false, true);
            FBitsInKey = AlgKeyLen << 3;
		}
		catch(Exception e) { if (SBUtils.defaultExceptionHandler(e))
		throw e;
		else { 
            // When the handler does not ask for a rethrow, the raw Key is returned unchanged and
            // FBitsInKey keeps its previous value.
            result = Key;
        }
		};
		return result;
	}
	
	public void Destroy() 
	{
        // reset must run while FGenericKeys still exists, because it clears that list.
        reset();
		Object[] FGenericKeys__Temp = new Object[1];
		FGenericKeys__Temp[0] = FGenericKeys;
		SBUtils.freeAndNil(FGenericKeys__Temp);
		FGenericKeys = (TElByteArrayList)FGenericKeys__Temp[0];
		byte[][] FCachedKey__Temp = new byte[1][];
		system.fpc_initialize_array_dynarr(FCachedKey__Temp,0);
		FCachedKey__Temp[0] = this.FCachedKey;
		SBUtils.releaseArray(FCachedKey__Temp);
		this.FCachedKey = FCachedKey__Temp[0];
		FCachedKey__Temp = new byte[1][];
		system.fpc_initialize_array_dynarr(FCachedKey__Temp,0);
		FCachedKey__Temp[0] = this.FEncryptedData;
		SBUtils.releaseArray(FCachedKey__Temp);
		this.FEncryptedData = FCachedKey__Temp[0];
		FCachedKey__Temp = new byte[1][];
		system.fpc_initialize_array_dynarr(FCachedKey__Temp,0);
		FCachedKey__Temp[0] = this.FEncryptionKey;
		SBUtils.releaseArray(FCachedKey__Temp);
		this.FEncryptionKey = FCachedKey__Temp[0];
        super.Destroy();
	}
	
	public byte[] getOID()     
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_ENCRYPTED_DATA);
		return result;
	}
	
	public java.lang.String getDescription()
	{
		java.lang.String result = "";
		result = "PKCS7-compliant encryptedData key container handler";
		return result;
	}
	
	public TElDSCustomKeyProtectionHandler createInstance()      
	{
		TElDSCustomKeyProtectionHandler result = null;
		result = new TElDSEncryptedDataKeyProtectionHandler();
		return result;
	}
	
	public void load(byte[] Buffer)      
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] OutBuf = new byte[0];
		TElMessageDecryptor Decryptor = null;
		int R = 0;
		// Drops the generic keys and restores the default algorithm and size before the new data
		// is kept; the copy stored here is what save returns and what decryptKey decrypts.
		reset();
		FEncryptedData = SBUtils.cloneArray(Buffer);
		Decryptor = new TElMessageDecryptor();
		try
		{
			Decryptor.setDecryptionOptions((short)1);
			TSBInteger.assign(Buffer != null ? Buffer.length : 0).fpcDeepCopy(OutSize);
			OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
			// Decrypting with an empty key serves only to read the algorithm from the data. Only
			// the two format errors reject the buffer, and any other result is accepted.
			R = Decryptor.decrypt(Buffer, 0, Buffer != null ? Buffer.length : 0, OutBuf, 0, OutSize, SBUtils.emptyArray());
			if (R == SBMessages.SB_MESSAGE_ERROR_NO_ENCRYPTED_DATA || R == SBMessages.SB_MESSAGE_ERROR_INVALID_FORMAT)
			{
				throw new EElKeyProtectionHandlerError("Bad enveloped data");
			}
			FAlgorithm = Decryptor.getAlgorithm();
		}
		finally
		{
			byte[][] OutBuf__Temp = new byte[1][];
			system.fpc_initialize_array_dynarr(OutBuf__Temp,0);
			OutBuf__Temp[0] = OutBuf;
			SBUtils.releaseArray(OutBuf__Temp);
			OutBuf = OutBuf__Temp[0];
			Object[] Decryptor__Temp = new Object[1];
			Decryptor__Temp[0] = Decryptor;
			SBUtils.freeAndNil(Decryptor__Temp);
			Decryptor = (TElMessageDecryptor)Decryptor__Temp[0];
		}
	}
	
	public byte[] save()      
	{
		byte[] result = new byte[0];
		result = FEncryptedData;
		return result;
	}
	
	public byte[] getKey() 
	{
		byte[] result = new byte[0];
		// Decrypts only when no key is cached, so a decryption failure surfaces here as
		// EElKeyProtectionHandlerError.
		if ((FCachedKey != null ? FCachedKey.length : 0) == 0)
		{
        	this.decryptKey();
		}
        result =FCachedKey;
		return result;
	}
	
	public void setKey(byte[] Key) 
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] OutBuf = new byte[0];
		byte[] EncKey = new byte[0];
		TElMessageEncryptor Encryptor = null;
		int R = 0;
		Encryptor = new TElMessageEncryptor();
		try
		{
			// The key is derived from FEncryptionKey, not from FGenericKeys, so FEncryptionKey
			// must be set first. Derivation runs before setBitsInKey, so the size it computes is
			// the one passed to the encryptor.
			EncKey = this.generateRawEncryptionKey(FEncryptionKey, FAlgorithm);
			Encryptor.setEncryptionOptions((short)2);
			Encryptor.setAlgorithm(FAlgorithm);
			Encryptor.setBitsInKey(FBitsInKey);
			Encryptor.setUseUndefSize(false);
			// The first pass, with OutSize 0 and an empty buffer, only obtains the needed size,
			// and its return is ignored. The second call encrypts into a buffer of that size.
			TSBInteger.assign(0).fpcDeepCopy(OutSize);
			Encryptor.encrypt(Key, 0, Key != null ? Key.length : 0, OutBuf, 0, OutSize, EncKey);
			OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
			R = Encryptor.encrypt(Key, 0, Key != null ? Key.length : 0, OutBuf, 0, OutSize, EncKey);
			if (R != 0)
			{
				Object[] tempVar = new Object[1];
				tempVar[0] = R;
				throw new EElKeyProtectionHandlerError(SBStrUtils.format("Encryption error (%d)", tempVar));
            }
            FEncryptedData = SBUtils.cloneArray(OutBuf, 0, TSBInteger.assign(OutSize));
            // Caches the plain key so that getKey returns it without decrypting.
            FCachedKey = Key;
		}
		finally
		{
			Object[] Encryptor__Temp = new Object[1];
			Encryptor__Temp[0] = Encryptor;
			SBUtils.freeAndNil(Encryptor__Temp);
			Encryptor = (TElMessageEncryptor)Encryptor__Temp[0];
			byte[][] OutBuf__Temp = new byte[1][];
			system.fpc_initialize_array_dynarr(OutBuf__Temp,0);
			OutBuf__Temp[0] = OutBuf;
			SBUtils.releaseArray(OutBuf__Temp);
			OutBuf = OutBuf__Temp[0];
			byte[][] EncKey__Temp = new byte[1][];
			system.fpc_initialize_array_dynarr(EncKey__Temp,0);
			EncKey__Temp[0] = EncKey;
			SBUtils.releaseArray(EncKey__Temp);
			EncKey = EncKey__Temp[0];
		}
	}
	
	public void reset()      
	{
		// The algorithm and size go back to their defaults. FCachedKey is not touched, so
		// clearCache is needed to force a fresh decryption.
		FEncryptedData = new byte[0];
		FAlgorithm = 28679;
		FBitsInKey = 256;
		FGenericKeys.clear();
	}
	
	public boolean keyAvailable() 
	{
		boolean result = false;
		// With a cached key no decryption is tried. Otherwise a decryption failure yields false
		// unless the default exception handler asks for a rethrow.
		if ((FCachedKey != null ? FCachedKey.length : 0) <= 0)
		{
			try
			{
				this.decryptKey();
				if ((FCachedKey != null ? FCachedKey.length : 0) <= 0)
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			catch(Exception e) { if (SBUtils.defaultExceptionHandler(e))
			throw (RuntimeException)e;
			else { 
				result = false;
			}
			};
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	public void clearCache()      
	{
		FCachedKey = new byte[0];
	}
	
	public int getAlgorithm()
	{
		int result = 0;
		result = FAlgorithm;
		return result;
	}
	
	public void setAlgorithm(int value)
	{
		FAlgorithm = value;
	}
	
	public int getBitsInKey()
	{
		int result = 0;
		result = FBitsInKey;
		return result;
	}
	
	public void setBitsInKey(int value)
	{
		FBitsInKey = value;
	}
	
	public byte[] getEncryptionKey()
	{
		byte[] result = new byte[0];
		result = FEncryptionKey;
		return result;
	}
	
	public void setEncryptionKey(byte[] value)
	{
		FEncryptionKey = value;
	}
	
	public TElByteArrayList getGenericKeys()
	{
		TElByteArrayList result = null;
		result = FGenericKeys;
		return result;
	}
	
	/**
	 * Static factory reached by create through a procedure variable; it ignores cls and always
	 * builds this type.
	 */
	public static TElDSEncryptedDataKeyProtectionHandler create__fpcvirtualclassmethod__(Class cls){ 
		TElDSEncryptedDataKeyProtectionHandler res = new TElDSEncryptedDataKeyProtectionHandler();
		return res;
	}
	
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class [] argTypes){ super(inst, methodName, argTypes); }
		public VirtualClassMethodProcVar(TMethod meth){ super(meth); }
		public VirtualClassMethodProcVar(){ super(); }
		public final TElDSEncryptedDataKeyProtectionHandler invoke(){
			TElDSEncryptedDataKeyProtectionHandler result = null;
			final Object[] args = new Object[0];
			result = (TElDSEncryptedDataKeyProtectionHandler)invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * Works like the base create, but casts the built instance to this type.
	 */
	public static TElDSEncryptedDataKeyProtectionHandler create(Class cls){ 
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		Object res = null;
		new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
		res = pv.invoke();
		return (TElDSEncryptedDataKeyProtectionHandler)res;
	}
	
	public TElDSEncryptedDataKeyProtectionHandler() 
	{ 
		this.FCachedKey = SBUtils.emptyArray();
		this.FEncryptedData = SBUtils.emptyArray();
		this.FEncryptionKey = SBUtils.emptyArray();
		// FGenericKeys must exist before reset runs, because reset clears it.
		this.FGenericKeys = new TElByteArrayList();
		reset();
	} 
	
}
