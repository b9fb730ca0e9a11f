/*
 * Keeps a key wrapped in a PKCS#7 envelopedData container and unwraps it on demand. setKey
 * encrypts the key for the certificates in the assigned storage, using the chosen algorithm, key
 * length and OAEP flag, and keeps the encoded envelope for save. load takes an envelope from
 * elsewhere, keeps a copy and collects its recipient IDs without recovering the key. getKey and
 * keyAvailable decrypt the envelope with the certificate storage the first time they are called,
 * and cache the plain key until clearCache. The storage must therefore be set before setKey, and
 * before the first getKey after load.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElMessageEncryptor;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElDSEnvelopedDataKeyProtectionHandler extends TElDSCustomKeyProtectionHandler
{
	
	
	/**
	 * Passed to the encryptor by setKey together with FBitsInKey; reset puts both back to the
	 * constructor's values.
	 */
	protected int FAlgorithm;
	protected int FBitsInKey;
	/**
	 * The plain key. An empty array means not yet decrypted, and that is the test getKey and
	 * keyAvailable use to decide whether to call decryptKey.
	 */
	protected byte[] FCachedKey;
	/**
	 * Recipient IDs copied from the envelope by load; the list owns these issuer objects and reset
	 * frees them.
	 */
	protected ArrayList FCertIDs;
	/**
	 * Not owned by the handler: Destroy only drops the reference.
	 */
	protected TElCustomCertStorage FCertStorage;
	/**
	 * Encoded envelope, returned as is by save; written by load and setKey, and emptied by reset.
	 */
	protected byte[] FEnvelopedData;
	protected boolean FUseOAEP;
	
	/**
	 * <p>Returns the count of the certificate IDs.</p>
	 */
	public final int getCertIDCount()
	{
		int result = 0;
		result = FCertIDs.getCount();
		return result;
	}
	
	/**
	 * Decrypts FEnvelopedData with FCertStorage and stores the result in FCachedKey; a null
	 * envelope is treated as zero bytes.
	 */
	protected final void decryptKey()
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] OutBuf = new byte[0];
		TElMessageDecryptor Decryptor = null;
		int Res = 0;
		Decryptor = new TElMessageDecryptor();
		try
		{
			Decryptor.setDecryptionOptions((short) (int) 0x1);
			Decryptor.setCertStorage(FCertStorage);
			// The buffer is sized to the envelope length. The decryptor updates OutSize to the
			// bytes it produced, and the clone below trims to that count: e.g. a 300-byte envelope
			// holding a 32-byte key gives a 32-byte cached key.
			TSBInteger.assign((FEnvelopedData) != (null) ? FEnvelopedData.length : 0).fpcDeepCopy(OutSize);
			OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
			Res = Decryptor.decrypt(FEnvelopedData, 0, (FEnvelopedData) != (null) ? FEnvelopedData.length : 0, OutBuf, 0, OutSize);
			// Any nonzero code throws, with the code in the message, and FCachedKey keeps its
			// previous value.
			if (Res != 0)
				throw new EElKeyProtectionHandlerError("Decryption error (%d)", new Object[] { Res });
			(FCachedKey) = SBUtils.cloneArray(OutBuf, 0, TSBInteger.assign(OutSize));
		}
		finally
		{
			// Runs on success and on failure alike, so the temporary buffer is released and the
			// decryptor freed in either case.
			byte[][] OutBufRef = new byte[][] { OutBuf };
			SBUtils.releaseArray(OutBufRef);
			OutBuf = OutBufRef[0];
			Object[] DecryptorRef = new Object[] { Decryptor };
			SBUtils.freeAndNil(DecryptorRef);
			Decryptor = (TElMessageDecryptor) DecryptorRef[0];
		}
	}
	
	/**
	 * <p>Returns the certificate ID.</p>
	 */
	public final TElPKCS7Issuer getCertID(int Index)
	{
		TElPKCS7Issuer result = null;
		result = (TElPKCS7Issuer) FCertIDs.getItem(Index);
		return result;
	}
	
	/**
	 * A new handler has no recipients, no storage and an empty key and envelope, so keyAvailable
	 * has to try decryption.
	 */
	public TElDSEnvelopedDataKeyProtectionHandler()
	{
		super();
		FCertIDs = new ArrayList();
		FUseOAEP = false;
		FAlgorithm = 28679;
		FBitsInKey = 256;
		FCachedKey = SBUtils.emptyArray();
		FEnvelopedData = SBUtils.emptyArray();
		FCertStorage = null;
	}
	
	public void Destroy()
	{
		// reset frees the recipient issuers before the list that holds them is freed.
		this.reset();
		Object[] CertIDsRef = new Object[] { this.FCertIDs };
		SBUtils.freeAndNil(CertIDsRef);
		this.FCertIDs = (ArrayList) CertIDsRef[0];
		this.FCertStorage = null;
		byte[][] CachedKeyRef = new byte[][] { FCachedKey };
		SBUtils.releaseArray(CachedKeyRef);
		(FCachedKey) = CachedKeyRef[0];
		byte[][] EnvelopedDataRef = new byte[][] { FEnvelopedData };
		SBUtils.releaseArray(EnvelopedDataRef);
		(FEnvelopedData) = EnvelopedDataRef[0];
		super.Destroy();
	}
	
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_ENVELOPED_DATA);
		return result;
	}
	
	public String getDescription()
	{
		String result = "";
		result = "PKCS7-compliant envelopedData key container handler";
		return result;
	}
	
	/**
	 * Returns a new handler with default settings; nothing is copied from this instance.
	 */
	public TElDSCustomKeyProtectionHandler createInstance()
	{
		TElDSCustomKeyProtectionHandler result = null;
		TElDSEnvelopedDataKeyProtectionHandler ph;
		ph = null;
		ph = new TElDSEnvelopedDataKeyProtectionHandler();
		result = ph;
		return result;
	}
	
	public void load(byte[] Buffer)
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] OutBuf = new byte[0];
		TElMessageDecryptor Decryptor = null;
		int Res = 0;
		TElPKCS7Issuer Issuer = null;
		int i = 0;
		// Clears the old recipient IDs and settings first, so a reused handler does not mix IDs
		// from two envelopes.
		this.reset();
		(FEnvelopedData) = SBUtils.cloneArray(Buffer);
		Decryptor = new TElMessageDecryptor();
		try
		{
			Decryptor.setDecryptionOptions((short) (int) 0x1);
			TSBInteger.assign((Buffer) != (null) ? Buffer.length : 0).fpcDeepCopy(OutSize);
			OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
			// Decryption without a certificate storage is only used to collect the recipient IDs
			Res = Decryptor.decrypt(Buffer, 0, (Buffer) != (null) ? Buffer.length : 0, OutBuf, 0, OutSize);
			// Only these two result codes abort the load; any other nonzero result still lets the
			// recipient IDs be collected below.
			if ((Res == 0x2001) || (Res == 0x2006))
			{
				throw new EElKeyProtectionHandlerError("Bad enveloped data");
			}
			// Runs i from 0 to stop inclusive: 3 recipients give stop 2 and i = 0, 1, 2. Each ID
			// is copied into a new issuer because the decryptor and its own IDs are freed in
			// finally.
			int stop = 0;
			stop = Decryptor.getCertIDCount() - 1;
			if (stop >= 0)
			{
				i = 0;
				i--;
				do
				{
					i++;
					Issuer = new TElPKCS7Issuer();
					Issuer.assign(Decryptor.getCertID(i));
					this.FCertIDs.add(Issuer);
				} while (stop > i);
			}
		}
		finally
		{
			byte[][] OutBufRef = new byte[][] { OutBuf };
			SBUtils.releaseArray(OutBufRef);
			OutBuf = OutBufRef[0];
			Object[] DecryptorRef = new Object[] { Decryptor };
			SBUtils.freeAndNil(DecryptorRef);
			Decryptor = (TElMessageDecryptor) DecryptorRef[0];
		}
	}
	
	public byte[] save()
	{
		byte[] result = new byte[0];
		result = FEnvelopedData;
		return result;
	}
	
	/**
	 * Decryption runs only while the cache is empty; a failure there propagates to the caller.
	 */
	public byte[] getKey()
	{
		byte[] result = new byte[0];
		if (((FCachedKey) != (null) ? FCachedKey.length : 0) == 0)
		{
			this.decryptKey();
		}
		result = FCachedKey;
		return result;
	}
	
	public void setKey(byte[] Key)
	{
		TSBInteger OutSize = new TSBInteger();
		byte[] OutBuf = new byte[0];
		TElMessageEncryptor Encryptor = null;
		int Res = 0;
		Encryptor = new TElMessageEncryptor();
		try
		{
			// Settings are applied before the size query, so the reported size matches the real
			// encryption.
			Encryptor.setEncryptionOptions((short) (int) 0x2);
			Encryptor.setCertStorage(FCertStorage);
			Encryptor.setAlgorithm(FAlgorithm);
			Encryptor.setBitsInKey(FBitsInKey);
			Encryptor.setUseUndefSize(false);
			Encryptor.setUseOAEP(FUseOAEP);
			TSBInteger.assign(0).fpcDeepCopy(OutSize);
			// The first call only reports the required output size
			Encryptor.encrypt(Key, 0, (Key) != (null) ? Key.length : 0, OutBuf, 0, OutSize);
			OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[TSBInteger.assign(OutSize)], false, true);
			Res = Encryptor.encrypt(Key, 0, (Key) != (null) ? Key.length : 0, OutBuf, 0, OutSize);
			// On success, both the envelope and the cache are replaced; on failure, neither
			// changes. The cache holds the caller's array itself, not a copy.
			if (Res != 0)
				throw new EElKeyProtectionHandlerError("Encryption error (%d)", new Object[] { Res });
			(FEnvelopedData) = SBUtils.cloneArray(OutBuf, 0, TSBInteger.assign(OutSize));
			(FCachedKey) = Key;
		}
		finally
		{
			byte[][] OutBufRef = new byte[][] { OutBuf };
			SBUtils.releaseArray(OutBufRef);
			OutBuf = OutBufRef[0];
			Object[] EncryptorRef = new Object[] { Encryptor };
			SBUtils.freeAndNil(EncryptorRef);
			Encryptor = (TElMessageEncryptor) EncryptorRef[0];
		}
	}
	
	/**
	 * Resets the recipients, algorithm, key length, OAEP flag and envelope; the cached key and
	 * certificate storage stay as they are.
	 */
	public void reset()
	{
		int i = 0;
		int stop = 0;
		TElPKCS7Issuer Issuer = null;
		stop = this.FCertIDs.getCount() - 1;
		if (stop >= 0)
		{
			i = 0;
			i--;
			do
			{
				i++;
				Issuer = (TElPKCS7Issuer) this.FCertIDs.getItem(i);
				// The slot is nulled before the issuer is freed, so the list never holds a freed
				// object while the loop runs.
				this.FCertIDs.setItem(i, null);
				Object[] IssuerRef = new Object[] { Issuer };
				SBUtils.freeAndNil(IssuerRef);
				Issuer = (TElPKCS7Issuer) IssuerRef[0];
			} while (stop > i);
		}
		(this.FCertIDs).clear();
		this.FUseOAEP = false;
		this.FAlgorithm = 28679;
		this.FBitsInKey = 256;
		(FEnvelopedData) = new byte[0];
	}
	
	/**
	 * A cached key answers true at once. Otherwise decryption is tried, and an empty result also
	 * gives false.
	 */
	public boolean keyAvailable()
	{
		boolean result = false;
		if (((FCachedKey) != (null) ? FCachedKey.length : 0) <= 0)
		{
			try
			{
				this.decryptKey();
				if (((FCachedKey) != (null) ? FCachedKey.length : 0) <= 0)
					result = false;
				else
					result = true;
			}
			catch (Exception e)
			{
				// The exception is rethrown when SBUtils.defaultExceptionHandler returns true;
				// otherwise the failure is reported as false.
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
				result = false;
			}
		}
		else
			result = true;
		return result;
	}
	
	public void clearCache()
	{
		(FCachedKey) = new byte[0];
	}
	
	public TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = null;
		result = FCertStorage;
		return result;
	}
	
	public void setCertStorage(TElCustomCertStorage value)
	{
		FCertStorage = value;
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
	
	public boolean getUseOAEP()
	{
		boolean result = false;
		result = FUseOAEP;
		return result;
	}
	
	public void setUseOAEP(boolean value)
	{
		FUseOAEP = value;
	}
	
	public static TElDSEnvelopedDataKeyProtectionHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElDSEnvelopedDataKeyProtectionHandler result = null;
		TElDSEnvelopedDataKeyProtectionHandler ph;
		ph = null;
		ph = new TElDSEnvelopedDataKeyProtectionHandler();
		result = ph;
		return result;
	}
	
	/**
	 * Binds the given class and the creator's name to a procedure variable, and invokes it with no
	 * arguments to obtain the new handler.
	 */
	public static TElDSEnvelopedDataKeyProtectionHandler create(Class c)
	{
		TElDSEnvelopedDataKeyProtectionHandler result = null;
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		pv = new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class });
		result = pv.invoke();
		return result;
	}
	
	private final static class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object Self_In, String Name_In, Class[] Args_In)
		{
			super(Self_In, Name_In, Args_In);
		}
		
		public VirtualCreateProcVar(TMethod proc_in)
		{
			super(proc_in);
		}
		
		public VirtualCreateProcVar()
		{}
		
		public final TElDSEnvelopedDataKeyProtectionHandler invoke()
		{
			TElDSEnvelopedDataKeyProtectionHandler result = null;
			Object[] invoke_args = new Object[0];
			result = (TElDSEnvelopedDataKeyProtectionHandler) (Object) invokeObjectFunc(invoke_args);
			return result;
		}
	}

}
