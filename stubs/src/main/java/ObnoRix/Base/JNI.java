/*
 * Stand-in for the native PKCS#11 bridge (JNI) that the PKCS#11 classes call, whose native
 * library can't be had. No Java package served here takes the raw Cryptoki calls with native
 * pointers that these callers make, so this stand-in loads no module and answers as a Cryptoki
 * library without slots, hence without a token: C_Initialize, C_Finalize and C_GetInfo
 * (version 2.40) succeed, C_GetSlotList lists no slot, calls on a slot answer
 * CKR_SLOT_ID_INVALID and calls on a session CKR_SESSION_HANDLE_INVALID.
 */
package ObnoRix.Base;

public class JNI
{
	static final long CKR_OK = 0x00;
	static final long CKR_SLOT_ID_INVALID = 0x03;
	static final long CKR_NO_EVENT = 0x08;
	static final long CKR_SESSION_HANDLE_INVALID = 0xB3;

	/**
	 * No native module is loaded: the handle is always 0.
	 */
	public static long loadExternalModule(String ModuleName, boolean Option, int Flags)
	{
		return 0;
	}

	public static void unloadExternalModule(long LibHandle)
	{
	}

	public static long c_Initialize(long LibHandle, JNI$CK_C_INITIALIZE_ARGS InitArgs)
	{
		return CKR_OK;
	}

	public static long c_Finalize(long LibHandle, long Reserved)
	{
		return CKR_OK;
	}

	/**
	 * Writes Cryptoki version 2.40 into the CK_INFO at Info (its first two bytes); the texts and
	 * flags stay empty.
	 */
	public static long c_GetInfo(long LibHandle, JNI$Pointer Info)
	{
		byte[] Content = Info.getContent();
		Content[0] = 2;
		Content[1] = 40;
		return CKR_OK;
	}

	public static long c_GetSlotList(long LibHandle, boolean TokenPresent, JNI$Pointer SlotList, long[] Count)
	{
		Count[0] = 0;
		return CKR_OK;
	}

	public static long c_GetSlotInfo(long LibHandle, long SlotID, JNI$Pointer Info)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_GetTokenInfo(long LibHandle, long SlotID, JNI$Pointer Info)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_GetMechanismList(long LibHandle, long SlotID, JNI$Pointer MechanismList, long[] Count)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_GetMechanismInfo(long LibHandle, long SlotID, long Type, JNI$Pointer Info)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_InitToken(long LibHandle, long SlotID, JNI$Pointer Pin, long PinLen, JNI$Pointer Label)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_OpenSession(long LibHandle, long SlotID, long Flags, Object Application, JNI$PKCS11NotifyProc Notify, long[] Session)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_WaitForSlotEvent(long LibHandle, long Flags, long[] SlotID, long Reserved)
	{
		return CKR_NO_EVENT;
	}

	// every call on a session: no session can be opened
	public static long c_CancelFunction(long LibHandle, long HSession)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_CloseAllSessions(long LibHandle, long SlotId)
	{
		return CKR_SLOT_ID_INVALID;
	}

	public static long c_CloseSession(long LibHandle, long HSession)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_CopyObject(long LibHandle, long HSession, long HObject, JNI$Pointer PTemplate, long UlCount, long[] PhNewObject)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_CreateObject(long LibHandle, long HSession, JNI$Pointer PTemplate, long UlCount, long[] PhObject)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Decrypt(long LibHandle, long HSession, JNI$Pointer PEncryptedData, long UlEncryptedDataLen, JNI$Pointer PData, long[] PulDataLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DecryptDigestUpdate(long LibHandle, long HSession, JNI$Pointer PEncryptedPart, long UlEncryptedPartLen, JNI$Pointer PPart, long[] PulPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DecryptFinal(long LibHandle, long HSession, JNI$Pointer PLastPart, long[] PulLastPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DecryptInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DecryptUpdate(long LibHandle, long HSession, JNI$Pointer PEncryptedPart, long UlEncryptedPartLen, JNI$Pointer PPart, long[] PulPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DecryptVerifyUpdate(long LibHandle, long HSession, JNI$Pointer PEncryptedPart, long UlEncryptedPartLen, JNI$Pointer PPart, long[] PulPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DeriveKey(long LibHandle, long HSession, JNI$Pointer PMechanism, long HBaseKey, JNI$Pointer PTemplate, long UlAttributeCount, long[] PhKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DestroyObject(long LibHandle, long HSession, long HObject)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Digest(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PDigest, long[] PulDigestLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DigestEncryptUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen, JNI$Pointer PEncryptedPart, long[] PulEncryptedPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DigestFinal(long LibHandle, long HSession, JNI$Pointer PDigest, long[] PulDigestLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DigestInit(long LibHandle, long HSession, JNI$Pointer PMechanism)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DigestKey(long LibHandle, long HSession, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_DigestUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Encrypt(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PEncryptedData, long[] PulEncryptedDataLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_EncryptFinal(long LibHandle, long HSession, JNI$Pointer PLastEncryptedPart, long[] PulLastEncryptedPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_EncryptInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_EncryptUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen, JNI$Pointer PEncryptedPart, long[] PulEncryptedPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_FindObjects(long LibHandle, long HSession, JNI$Pointer PhObject, long UlMaxObjectCount, long[] PulObjectCount)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_FindObjectsFinal(long LibHandle, long HSession)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_FindObjectsInit(long LibHandle, long HSession, JNI$Pointer PTemplate, long UlCount)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GenerateKey(long LibHandle, long HSession, JNI$Pointer PMechanism, JNI$Pointer PTemplate, long UlCount, long[] PhKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GenerateKeyPair(long LibHandle, long HSession, JNI$Pointer PMechanism, JNI$Pointer PPublicKeyTemplate, long UlPublicKeyAttributeCount, JNI$Pointer PPrivateKeyTemplate, long UlPrivateKeyAttributeCount, long[] PhPublicKey, long[] PhPrivateKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GenerateRandom(long LibHandle, long HSession, JNI$Pointer PRandomData, long UlRandomLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GetAttributeValue(long LibHandle, long HSession, long HObject, JNI$Pointer PTemplate, long UlCount)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GetFunctionStatus(long LibHandle, long HSession)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GetObjectSize(long LibHandle, long HSession, long HObject, long[] PulSize)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GetOperationState(long LibHandle, long HSession, JNI$Pointer POperationState, long[] PulOperationStateLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_GetSessionInfo(long LibHandle, long HSession, JNI$Pointer PInfo)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_InitPIN(long LibHandle, long HSession, JNI$Pointer PPin, long UlPinLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Login(long LibHandle, long HSession, long UserType, JNI$Pointer PPin, long UlPinLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Logout(long LibHandle, long HSession)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SeedRandom(long LibHandle, long HSession, JNI$Pointer PSeed, long UlSeedLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SetAttributeValue(long LibHandle, long HSession, long HObject, JNI$Pointer PTemplate, long UlCount)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SetOperationState(long LibHandle, long HSession, JNI$Pointer POperationState, long UlOperationStateLen, long HEncryptionKey, long HAuthenticationKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SetPIN(long LibHandle, long HSession, JNI$Pointer POldPin, long UlOldLen, JNI$Pointer PNewPin, long UlNewLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Sign(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PSignature, long[] PulSignatureLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SignEncryptUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen, JNI$Pointer PEncryptedPart, long[] PulEncryptedPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SignFinal(long LibHandle, long HSession, JNI$Pointer PSignature, long[] PulSignatureLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SignInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SignRecover(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PSignature, long[] PulSignatureLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SignRecoverInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_SignUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_UnwrapKey(long LibHandle, long HSession, JNI$Pointer PMechanism, long HUnwrappingKey, JNI$Pointer PWrappedKey, long UlWrappedKeyLen, JNI$Pointer PTemplate, long UlAttributeCount, long[] PhKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_Verify(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PSignature, long UlSignatureLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_VerifyFinal(long LibHandle, long HSession, JNI$Pointer PSignature, long UlSignatureLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_VerifyInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_VerifyRecover(long LibHandle, long HSession, JNI$Pointer PSignature, long UlSignatureLen, JNI$Pointer PData, long[] PulDataLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_VerifyRecoverInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_VerifyUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}

	public static long c_WrapKey(long LibHandle, long HSession, JNI$Pointer PMechanism, long HWrappingKey, long HKey, JNI$Pointer PWrappedKey, long[] PulWrappedKeyLen)
	{
		return CKR_SESSION_HANDLE_INVALID;
	}
}
