package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Default security handler for data storage objects: key protection, data
 * authentication and signature settings, and their cleanup.
 */
public class TElDefaultDataStorageSecurityHandler extends TElCustomDataStorageSecurityHandler
{
	protected ArrayList FKeyProtectionHandlers;
	protected long FDataSize;
	protected TElRelativeDistinguishedName FDataProps;
	protected TElCustomCertStorage FEncryptionCertificates;
	protected TElCustomCertStorage FSigningCertificates;
	protected int FDataEncryptionAlgorithmInt;
	protected int FKeyEncryptionAlgorithm;
	protected TElByteArrayList FGenericEncryptionKeys;
	protected TSBDSDataAuthInfoType FAuthInfoType;
	protected int FAuthDigestAlgInt;
	protected long FAuthBlockSize;
	protected int FAuthHashSize;
	protected TSBDSDigestLocation FAuthDigestLocation;
	protected ArrayList FAuthDigests;
	protected int FAuthKeyLen;
	protected byte[] FCachedEncryptionKey;
	protected byte[] FCachedIV;
	protected boolean FCacheEncryptionKey;
	protected int FVersion;
	protected TElCustomDataStorageEncodingHandler FEncodingHandler;
	protected boolean FReleaseEncodingHandler;
	protected byte[] FEncryptedProtectedUserData;
	protected byte[] FDecryptedProtectedUserData;
	protected byte[] FUnprotectedUserData;
	protected byte[] FSerializedMetadata;
	protected int FSignatureHashAlgorithm;
	protected int FExtraTrailerSpace;
	protected TSBDataStorageSecHandlerSignatureFoundEvent FOnSignatureFound;
	/**
	 * The getter returns a deep copy, so changing the result does not change the stored event. The
	 * setter copies the value into the existing field, and a null value throws
	 * NullPointerException.
	 */
	public TSBDataStorageSecHandlerSignatureFoundEvent getOnSignatureFound() { TSBDataStorageSecHandlerSignatureFoundEvent result = new TSBDataStorageSecHandlerSignatureFoundEvent(); FOnSignatureFound.fpcDeepCopy(result); return result; }
	public void setOnSignatureFound(TSBDataStorageSecHandlerSignatureFoundEvent value) { value.fpcDeepCopy(FOnSignatureFound); }
	protected TSBDataStorageSecHandlerSigningPreparedEvent FOnSigningPrepared;
	public TSBDataStorageSecHandlerSigningPreparedEvent getOnSigningPrepared() { TSBDataStorageSecHandlerSigningPreparedEvent result = new TSBDataStorageSecHandlerSigningPreparedEvent(); FOnSigningPrepared.fpcDeepCopy(result); return result; }
	public void setOnSigningPrepared(TSBDataStorageSecHandlerSigningPreparedEvent value) { value.fpcDeepCopy(FOnSigningPrepared); }
	protected boolean FSignatureFound;
	protected TElMessageVerifier FSignatureVerifier;
	protected int FSignatureVerificationResult;
	protected boolean FObjectIntegrityRecordAvailable;
	protected boolean FMetadataIntegrityRecordAvailable;
	protected TElStream FCurrDecStream;

	public TElDefaultDataStorageSecurityHandler()
	{
		FOnSignatureFound = new TSBDataStorageSecHandlerSignatureFoundEvent();
		FOnSigningPrepared = new TSBDataStorageSecHandlerSigningPreparedEvent();
		FDataEncryptionAlgorithmInt = 28677;
		FKeyEncryptionAlgorithm = 32767;
		FKeyProtectionHandlers = new ArrayList();
		FDataProps = new TElRelativeDistinguishedName();
		FDataSize = 0;
		// Cleared right after creation so the property set starts empty.
		FDataProps.clear();
		FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
		FAuthDigestLocation = TSBDSDigestLocation.dlLocal;
		FAuthDigestAlgInt = 28932;
		FAuthBlockSize = 1024;
		FAuthHashSize = 16;
		FAuthKeyLen = 16;
		FAuthDigests = new ArrayList();
		FCacheEncryptionKey = false;
		FCachedEncryptionKey = SBUtils.emptyArray();
		FCachedIV = SBUtils.emptyArray();
		FGenericEncryptionKeys = new TElByteArrayList();
		FVersion = 1;
		FEncodingHandler = null;
		FReleaseEncodingHandler = false;
		FEncryptedProtectedUserData = SBUtils.emptyArray();
		FDecryptedProtectedUserData = SBUtils.emptyArray();
		FUnprotectedUserData = SBUtils.emptyArray();
		FSerializedMetadata = SBUtils.emptyArray();
		FSignatureHashAlgorithm = 28932;
		FExtraTrailerSpace = 0;
		FSignatureFound = false;
		// Created here and freed in Destroy, so the verifier returned by getSignatureVerifier is
		// owned by this handler.
		FSignatureVerifier = new TElMessageVerifier(null);
		// -1 is the initial value and reset restores it.
		FSignatureVerificationResult = -1;
		FObjectIntegrityRecordAvailable = false;
		FMetadataIntegrityRecordAvailable = false;
		FCurrDecStream = null;
	}

	/**
	 * reset() must run before the lists are freed, because it calls Free on every item still held
	 * in FAuthDigests and FKeyProtectionHandlers.
	 */
	public void Destroy()
	{
		reset();
		// Each field goes through a one-element array so freeAndNil can clear it, and the field is
		// then reassigned from ref[0].
		Object[] ref = new Object[] { FAuthDigests };
		SBUtils.freeAndNil(ref);
		FAuthDigests = (ArrayList)ref[0];
		ref = new Object[] { FKeyProtectionHandlers };
		SBUtils.freeAndNil(ref);
		FKeyProtectionHandlers = (ArrayList)ref[0];
		ref = new Object[] { FGenericEncryptionKeys };
		SBUtils.freeAndNil(ref);
		FGenericEncryptionKeys = (TElByteArrayList)ref[0];
		ref = new Object[] { FDataProps };
		SBUtils.freeAndNil(ref);
		FDataProps = (TElRelativeDistinguishedName)ref[0];
		ref = new Object[] { FSignatureVerifier };
		SBUtils.freeAndNil(ref);
		FSignatureVerifier = (TElMessageVerifier)ref[0];
		byte[][] arr = new byte[][] { FCachedEncryptionKey };
		SBUtils.releaseArray(arr);
		FCachedEncryptionKey = arr[0];
		arr = new byte[][] { FCachedIV };
		SBUtils.releaseArray(arr);
		FCachedIV = arr[0];
		arr = new byte[][] { FEncryptedProtectedUserData };
		SBUtils.releaseArray(arr);
		FEncryptedProtectedUserData = arr[0];
		arr = new byte[][] { FDecryptedProtectedUserData };
		SBUtils.releaseArray(arr);
		FDecryptedProtectedUserData = arr[0];
		arr = new byte[][] { FUnprotectedUserData };
		SBUtils.releaseArray(arr);
		FUnprotectedUserData = arr[0];
		arr = new byte[][] { FSerializedMetadata };
		SBUtils.releaseArray(arr);
		FSerializedMetadata = arr[0];
		// The base class is destroyed last, after this handler's own objects and buffers have been
		// released.
		super.Destroy();
	}

	/**
	 * Encryption is always reported as possible, whatever the algorithm or handlers.
	 */
	public boolean canEncrypt()
	{
		boolean result = false;
		result = true;
		return result;
	}

	/**
	 * Returns true for algorithm 28682 without asking any handler. Otherwise it is true only if
	 * some key protection handler reports an available key, and false when there are none.
	 */
	public boolean canDecrypt()
	{
		boolean result = false;
		int i = 0;
		int j = 0;
		if (FDataEncryptionAlgorithmInt == 28682)
		{
			result = true;
		}
		else
		{
			result = false;
			for (i = 0; i <= getKeyProtectionHandlerCount() - 1; i++)
			{
				// Each handler is given the current certificates or generic keys before
				// keyAvailable is asked, so it decides on this handler's settings at call time.
				if (getKeyProtectionHandlers(i) instanceof TElDSEnvelopedDataKeyProtectionHandler)
				{
					((TElDSEnvelopedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).setCertStorage(FEncryptionCertificates);
				}
				else 
				if (getKeyProtectionHandlers(i) instanceof TElDSEncryptedDataKeyProtectionHandler)
				{
					((TElDSEncryptedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).getGenericKeys().clear();
					// The handler's key list is cleared first, so repeated calls refill it rather
					// than adding duplicates.
					for (j = 0; j <= FGenericEncryptionKeys.getCount() - 1; j++)
					{
						((TElDSEncryptedDataKeyProtectionHandler)getKeyProtectionHandlers(i)).getGenericKeys().add(FGenericEncryptionKeys.getItem(j));
					}
				}
				
				// The loop stops at the first handler with a key, so later handlers keep whatever
				// certificates or keys they had before.
				if (getKeyProtectionHandlers(i).keyAvailable())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Clears each handler's cache first, then drops the cached key and IV held here.
	 */
	public void clearCache()
	{
		int i = 0;
		for (i = 0; i <= getKeyProtectionHandlerCount() - 1; i++)
		{
			getKeyProtectionHandlers(i).clearCache();
		}
		FCachedEncryptionKey = SBUtils.emptyArray();
		FCachedIV = SBUtils.emptyArray();
	}

	public String getDescription()
	{
		String result = "";
		result = "Default data storage security handler (Sample Vendor Ltd.)";
		return result;
	}

	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBDataStorage.SB_OID_ELDOS_SECINFO_DEFAULT);
		return result;
	}

	public void reset()
	{
		int i = 0;
		// The base state is reset first. The handler then frees the digest and key protection
		// objects it owns before clearing the lists that hold them.
		super.reset();
		for (i = 0; i <= FAuthDigests.getCount() - 1; i++)
		{
			((TElDSDataBlockHash)FAuthDigests.getItem(i)).Free();
		}
		FAuthDigests.clear();
		for (i = 0; i <= FKeyProtectionHandlers.getCount() - 1; i++)
		{
			((TElDSCustomKeyProtectionHandler)FKeyProtectionHandlers.getItem(i)).Free();
		}
		FKeyProtectionHandlers.clear();
		FGenericEncryptionKeys.clear();
		FDataProps.clear();
		FDataSize = 0;
		FAuthInfoType = TSBDSDataAuthInfoType.aitNone;
		FAuthDigestLocation = TSBDSDigestLocation.dlLocal;
		FAuthDigestAlgInt = 28932;
		// After reset the block size and hash size are 0, not the constructor's 1024 and 16. The
		// signature hash algorithm becomes 28929, not 28932. FAuthKeyLen, FCacheEncryptionKey, the
		// certificate storages and the user data buffers are left as they are.
		FAuthBlockSize = 0;
		FAuthHashSize = 0;
		FVersion = 1;
		FSerializedMetadata = SBUtils.emptyArray();
		// Releases the encoding handler, and FEncodingHandler is no longer used after this.
		releaseEncodingHandler();
		FKeyEncryptionAlgorithm = 32767;
		FSignatureHashAlgorithm = 28929;
		FSignatureFound = false;
		FSignatureVerificationResult = -1;
		FObjectIntegrityRecordAvailable = false;
		FMetadataIntegrityRecordAvailable = false;
		FCurrDecStream = null;
	}

	public long getDataSize()
	{
		long result = 0;
		result = FDataSize;
		return result;
	}

	/**
	 * Returns the live list, not a copy. canDecrypt copies its current items into encrypted-data
	 * key handlers.
	 */
	public TElByteArrayList getGenericEncryptionKeys()
	{
		TElByteArrayList result = null;
		result = FGenericEncryptionKeys;
		return result;
	}

	/**
	 * The same array is returned and stored by the setter, so later changes to it are seen by this
	 * handler.
	 */
	public byte[] getUnprotectedUserData()
	{
		byte[] result = new byte[0];
		result = FUnprotectedUserData;
		return result;
	}

	public void setUnprotectedUserData(byte[] __v)
	{
		FUnprotectedUserData = __v;
	}

	public boolean getSignatureFound()
	{
		boolean result = false;
		result = FSignatureFound;
		return result;
	}

	public TElMessageVerifier getSignatureVerifier()
	{
		TElMessageVerifier result = null;
		result = FSignatureVerifier;
		return result;
	}

	public int getSignatureVerificationResult()
	{
		int result = 0;
		result = FSignatureVerificationResult;
		return result;
	}

	public boolean getObjectIntegrityRecordAvailable()
	{
		boolean result = false;
		result = FObjectIntegrityRecordAvailable;
		return result;
	}

	public boolean getMetadataIntegrityRecordAvailable()
	{
		boolean result = false;
		result = FMetadataIntegrityRecordAvailable;
		return result;
	}

	public long getAuthBlockSize()
	{
		long result = 0;
		result = FAuthBlockSize;
		return result;
	}

	public void setAuthBlockSize(long __v)
	{
		FAuthBlockSize = __v;
	}

	public int getAuthDigestAlgorithm()
	{
		int result = 0;
		result = FAuthDigestAlgInt;
		return result;
	}

	public void setAuthDigestAlgorithm(int __v)
	{
		FAuthDigestAlgInt = __v;
	}

	public TSBDSDigestLocation getAuthDigestLocation()
	{
		TSBDSDigestLocation result = TSBDSDigestLocation.dlLocal;
		result = FAuthDigestLocation;
		return result;
	}

	public void setAuthDigestLocation(TSBDSDigestLocation __v)
	{
		FAuthDigestLocation = __v;
	}

	public int getAuthHashSize()
	{
		int result = 0;
		result = FAuthHashSize;
		return result;
	}

	public void setAuthHashSize(int __v)
	{
		FAuthHashSize = __v;
	}

	public TSBDSDataAuthInfoType getAuthInfoType()
	{
		TSBDSDataAuthInfoType result = TSBDSDataAuthInfoType.aitNone;
		result = FAuthInfoType;
		return result;
	}

	public void setAuthInfoType(TSBDSDataAuthInfoType __v)
	{
		FAuthInfoType = __v;
	}

	public int getAuthKeyLen()
	{
		int result = 0;
		result = FAuthKeyLen;
		return result;
	}

	public void setAuthKeyLen(int __v)
	{
		FAuthKeyLen = __v;
	}

	public boolean getCacheEncryptionKey()
	{
		boolean result = false;
		result = FCacheEncryptionKey;
		return result;
	}

	public void setCacheEncryptionKey(boolean __v)
	{
		FCacheEncryptionKey = __v;
	}

	public int getDataEncryptionAlgorithm()
	{
		int result = 0;
		result = FDataEncryptionAlgorithmInt;
		return result;
	}

	public void setDataEncryptionAlgorithm(int __v)
	{
		FDataEncryptionAlgorithmInt = __v;
	}

	public TElCustomDataStorageEncodingHandler getEncodingHandler()
	{
		TElCustomDataStorageEncodingHandler result = null;
		result = FEncodingHandler;
		return result;
	}

	public TElCustomCertStorage getEncryptionCertificates()
	{
		TElCustomCertStorage result = null;
		result = FEncryptionCertificates;
		return result;
	}

	public int getKeyEncryptionAlgorithm()
	{
		int result = 0;
		result = FKeyEncryptionAlgorithm;
		return result;
	}

	public void setKeyEncryptionAlgorithm(int __v)
	{
		FKeyEncryptionAlgorithm = __v;
	}

	public TElCustomCertStorage getSigningCertificates()
	{
		TElCustomCertStorage result = null;
		result = FSigningCertificates;
		return result;
	}

	public int getSignatureHashAlgorithm()
	{
		int result = 0;
		result = FSignatureHashAlgorithm;
		return result;
	}

	public void setSignatureHashAlgorithm(int __v)
	{
		FSignatureHashAlgorithm = __v;
	}

	public int getExtraTrailerSpace()
	{
		int result = 0;
		result = FExtraTrailerSpace;
		return result;
	}

	public void setExtraTrailerSpace(int __v)
	{
		FExtraTrailerSpace = __v;
	}

    /**
     * Ignores cls and always builds this exact class.
     */
    public static TElDefaultDataStorageSecurityHandler create__fpcvirtualclassmethod__(Class<? extends TElDefaultDataStorageSecurityHandler> cls){
		TElDefaultDataStorageSecurityHandler result = null;
		result = new TElDefaultDataStorageSecurityHandler();
		return result;
    }

	// Looks up the virtual class constructor by name and invokes it.
	public static TElDefaultDataStorageSecurityHandler create(Class<? extends TElDefaultDataStorageSecurityHandler> cls)
	{
	    ClassMethodProcVar procVar = new ClassMethodProcVar();
	    TElDefaultDataStorageSecurityHandler result = null;

	    new ClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(procVar);
	    result = procVar.invoke();

		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
	
	/**
	 * Wraps a reflected method so the class constructor can be called through invoke and its
	 * result cast to this handler type.
	 */
	private static final class ClassMethodProcVar extends FpcBaseProcVarType { 
		public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public ClassMethodProcVar(TMethod meth) {
			super(meth);
		}

		public ClassMethodProcVar()
		{
			
		}

		public final TElDefaultDataStorageSecurityHandler invoke()
		{
			TElDefaultDataStorageSecurityHandler result = null;

			Object[] args = new Object[0];

			result = (TElDefaultDataStorageSecurityHandler)(invokeObjectFunc(args));

			return result;
		}
	}
}
