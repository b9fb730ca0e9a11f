/*
 * The native PKCS#11 bridge (JNI) that the PKCS#11 classes call, written anew over JNA, as the
 * native library of the original bridge can't be had. loadExternalModule opens a PKCS#11 module (a
 * Cryptoki library such as SoftHSM's libsofthsm2.so) and takes its functions from the table
 * C_GetFunctionList gives, or, with Option (ppaGetProcAddress), by their exported names; 0 is
 * returned for a library that can't be opened. Each c_* call passes its arguments through: handles,
 * lengths and flags as C longs (CK_ULONG), long[] holders through a CK_ULONG in native memory, and
 * JNI$Pointer memory copied to native memory before the call and back after it, with that of the
 * pointers that the structures at a pointer hold (a template's values, a mechanism's parameter).
 */
package ObnoRix.Base;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ObnoRix.PKI.SBPKCS11Common;

public class JNI
{
	static final long CKR_GENERAL_ERROR = 0x05;
	static final long CKR_FUNCTION_NOT_SUPPORTED = 0x54;

	/**
	 * The CK_NOTIFY callback handed to C_OpenSession.
	 */
	public interface TNotify extends Callback
	{
		NativeLong invoke(NativeLong hSession, NativeLong Event, Pointer pApplication);
	}

	/**
	 * A loaded module: the library, its functions by the function codes of the PKCS#11 classes (their
	 * order in CK_FUNCTION_LIST), and the notification callbacks of its open sessions, kept for the
	 * module.
	 */
	static final class TModule
	{
		NativeLibrary Lib;
		final Function[] Functions = new Function[SBPKCS11Common.PKCS11_FuncNames.length];
		final ConcurrentHashMap<Long, TNotify> Notifies = new ConcurrentHashMap<Long, TNotify>();
	}

	static final ConcurrentHashMap<Long, TModule> Modules = new ConcurrentHashMap<Long, TModule>();
	static final AtomicLong NextHandle = new AtomicLong(1);

	/**
	 * Opens the library ModuleName (a path, or a name the system finds) and returns the handle the
	 * c_* calls take, or 0 when it can't be opened or has no C_GetFunctionList that answers CKR_OK.
	 */
	public static long loadExternalModule(String ModuleName, boolean Option, int Flags)
	{
		TModule Module = new TModule();
		String[] Names = SBPKCS11Common.PKCS11_FuncNames;
		try
		{
			NativeLibrary Lib = NativeLibrary.getInstance(ModuleName);
			Module.Lib = Lib;
			if (Option)
			{
				for (int I = 0; I < Names.length; I++)
					try
					{
						Module.Functions[I] = Lib.getFunction(Names[I]);
					}
					catch (UnsatisfiedLinkError E)
					{
						// a function the module doesn't export answers CKR_FUNCTION_NOT_SUPPORTED
					}
			}
			else
			{
				PointerByReference List = new PointerByReference();
				if (unsigned(Lib.getFunction("C_GetFunctionList").invoke(NativeLong.class, new Object[] { List })) != 0 || List.getValue() == null)
					return 0;
				// CK_FUNCTION_LIST: the CK_VERSION, then a function pointer each, pointer-aligned
				for (int I = 0; I < Names.length; I++)
				{
					Pointer F = List.getValue().getPointer((I + 1) * Native.POINTER_SIZE);
					Module.Functions[I] = F == null ? null : Function.getFunction(F);
				}
			}
		}
		catch (UnsatisfiedLinkError E)
		{
			return 0;
		}
		long Handle = NextHandle.getAndIncrement();
		Modules.put(Handle, Module);
		return Handle;
	}

	/**
	 * Forgets the handle; JNA closes the library once no loaded module holds it.
	 */
	public static void unloadExternalModule(long LibHandle)
	{
		Modules.remove(LibHandle);
	}

	static long unsigned(Object Value)
	{
		long V = ((NativeLong)Value).longValue();
		return NativeLong.SIZE == 4 ? V & 0xffffffffL : V;
	}

	/**
	 * Adds P to Reached with the live pointers whose values its content holds at a 4-byte step (the
	 * pointer fields of the structures at P), and theirs in turn.
	 */
	static void reach(JNI$Pointer P, Set<JNI$Pointer> Reached)
	{
		if (P.FMemory == null || !Reached.add(P) || P.FValues != null)
			return;
		ByteBuffer B = ByteBuffer.wrap(P.FContent).order(ByteOrder.nativeOrder());
		for (int I = 0; I + Native.POINTER_SIZE <= P.FContent.length; I += 4)
		{
			JNI$Pointer Q = JNI$Pointer.Live.get(Native.POINTER_SIZE == 8 ? B.getLong(I) : B.getInt(I) & 0xffffffffL);
			if (Q != null)
				reach(Q, Reached);
		}
	}

	/**
	 * Calls the function Code of the module with the arguments in their native form and returns its
	 * CK_RV; CKR_GENERAL_ERROR for a handle that no module has, CKR_FUNCTION_NOT_SUPPORTED for a
	 * function the module lacks.
	 */
	static long call(long LibHandle, int Code, Object... Args)
	{
		TModule Module = Modules.get(LibHandle);
		if (Module == null)
			return CKR_GENERAL_ERROR;
		Function F = Module.Functions[Code];
		if (F == null)
			return CKR_FUNCTION_NOT_SUPPORTED;
		Set<JNI$Pointer> Reached = Collections.newSetFromMap(new IdentityHashMap<JNI$Pointer, Boolean>());
		Object[] NativeArgs = new Object[Args.length];
		for (int I = 0; I < Args.length; I++)
		{
			Object A = Args[I];
			if (A instanceof Long)
				NativeArgs[I] = new NativeLong((Long)A);
			else if (A instanceof Boolean)
				NativeArgs[I] = (byte)((Boolean)A ? 1 : 0);
			else if (A instanceof long[])
			{
				Memory Holder = new Memory(NativeLong.SIZE);
				Holder.setNativeLong(0, new NativeLong(((long[])A)[0]));
				NativeArgs[I] = Holder;
			}
			else if (A instanceof JNI$Pointer)
			{
				JNI$Pointer P = (JNI$Pointer)A;
				reach(P, Reached);
				NativeArgs[I] = P.getValue() == 0 ? null : new Pointer(P.getValue());
			}
			else
				NativeArgs[I] = A;
		}
		for (JNI$Pointer P : Reached)
			P.toNative();
		long Result = unsigned(F.invoke(NativeLong.class, NativeArgs));
		for (JNI$Pointer P : Reached)
			P.fromNative();
		for (int I = 0; I < Args.length; I++)
			if (Args[I] instanceof long[])
				((long[])Args[I])[0] = unsigned(((Memory)NativeArgs[I]).getNativeLong(0));
		return Result;
	}

	/**
	 * CK_C_INITIALIZE_ARGS: the four mutex functions (none are given, so with CKF_OS_LOCKING_OK the
	 * module locks with the system's primitives), the flags and pReserved.
	 */
	public static long c_Initialize(long LibHandle, JNI$CK_C_INITIALIZE_ARGS InitArgs)
	{
		Memory Args = null;
		if (InitArgs != null)
		{
			int P = Native.POINTER_SIZE;
			Args = new Memory(5 * P + NativeLong.SIZE);
			Args.clear();
			Args.setNativeLong(4 * P, new NativeLong(InitArgs.flags));
			Args.setPointer(4 * P + NativeLong.SIZE, InitArgs.pReserved == 0 ? null : new Pointer(InitArgs.pReserved));
		}
		return call(LibHandle, 0, Args);
	}

	public static long c_Finalize(long LibHandle, long Reserved)
	{
		return call(LibHandle, 1, JNI$Pointer.getInstance(Reserved));
	}

	/**
	 * CK_INFO is the one structure whose C layout pads inside it: its flags follow 34 bytes of
	 * version and text. The module fills one in that layout, whose fields are copied one after the
	 * other into Info, as TPKCS11Info lays them out.
	 */
	public static long c_GetInfo(long LibHandle, JNI$Pointer Info)
	{
		int L = NativeLong.SIZE;
		int FlagsOffset = (34 + L - 1) / L * L;
		Memory CKInfo = new Memory(FlagsOffset + L + 32 + 2 + L);
		CKInfo.clear();
		long Result = call(LibHandle, 2, CKInfo);
		byte[] Content = Info.getContent();
		CKInfo.read(0, Content, 0, Math.min(34, Content.length));
		CKInfo.read(FlagsOffset, Content, 34, Math.max(0, Math.min(L + 34, Content.length - 34)));
		return Result;
	}

	/**
	 * Notify gets the notifications of the session with Application, which stays on the Java side.
	 */
	public static long c_OpenSession(long LibHandle, long SlotID, long Flags, Object Application, JNI$PKCS11NotifyProc Notify, long[] Session)
	{
		TNotify Callback = Notify == null ? null : new TNotify()
		{
			public NativeLong invoke(NativeLong hSession, NativeLong Event, Pointer pApplication)
			{
				return new NativeLong(Notify.call(hSession.longValue(), Event.longValue(), Application));
			}
		};
		long Result = call(LibHandle, 12, SlotID, Flags, JNI$Pointer.getNull(), Callback, Session);
		TModule Module = Modules.get(LibHandle);
		if (Result == 0 && Callback != null && Module != null)
			Module.Notifies.put(Session[0], Callback);
		return Result;
	}

	public static long c_CloseSession(long LibHandle, long HSession)
	{
		TModule Module = Modules.get(LibHandle);
		if (Module != null)
			Module.Notifies.remove(HSession);
		return call(LibHandle, 13, HSession);
	}

	public static long c_WaitForSlotEvent(long LibHandle, long Flags, long[] SlotID, long Reserved)
	{
		return call(LibHandle, 67, Flags, SlotID, JNI$Pointer.getInstance(Reserved));
	}

	public static long c_GetSlotList(long LibHandle, boolean TokenPresent, JNI$Pointer SlotList, long[] Count)
	{
		return call(LibHandle, 4, TokenPresent, SlotList, Count);
	}

	public static long c_GetSlotInfo(long LibHandle, long SlotID, JNI$Pointer Info)
	{
		return call(LibHandle, 5, SlotID, Info);
	}

	public static long c_GetTokenInfo(long LibHandle, long SlotID, JNI$Pointer Info)
	{
		return call(LibHandle, 6, SlotID, Info);
	}

	public static long c_GetMechanismList(long LibHandle, long SlotID, JNI$Pointer MechanismList, long[] Count)
	{
		return call(LibHandle, 7, SlotID, MechanismList, Count);
	}

	public static long c_GetMechanismInfo(long LibHandle, long SlotID, long Type, JNI$Pointer Info)
	{
		return call(LibHandle, 8, SlotID, Type, Info);
	}

	public static long c_InitToken(long LibHandle, long SlotID, JNI$Pointer Pin, long PinLen, JNI$Pointer Label)
	{
		return call(LibHandle, 9, SlotID, Pin, PinLen, Label);
	}

	public static long c_CancelFunction(long LibHandle, long HSession)
	{
		return call(LibHandle, 66, HSession);
	}

	public static long c_CloseAllSessions(long LibHandle, long SlotId)
	{
		return call(LibHandle, 14, SlotId);
	}

	public static long c_CopyObject(long LibHandle, long HSession, long HObject, JNI$Pointer PTemplate, long UlCount, long[] PhNewObject)
	{
		return call(LibHandle, 21, HSession, HObject, PTemplate, UlCount, PhNewObject);
	}

	public static long c_CreateObject(long LibHandle, long HSession, JNI$Pointer PTemplate, long UlCount, long[] PhObject)
	{
		return call(LibHandle, 20, HSession, PTemplate, UlCount, PhObject);
	}

	public static long c_Decrypt(long LibHandle, long HSession, JNI$Pointer PEncryptedData, long UlEncryptedDataLen, JNI$Pointer PData, long[] PulDataLen)
	{
		return call(LibHandle, 34, HSession, PEncryptedData, UlEncryptedDataLen, PData, PulDataLen);
	}

	public static long c_DecryptDigestUpdate(long LibHandle, long HSession, JNI$Pointer PEncryptedPart, long UlEncryptedPartLen, JNI$Pointer PPart, long[] PulPartLen)
	{
		return call(LibHandle, 55, HSession, PEncryptedPart, UlEncryptedPartLen, PPart, PulPartLen);
	}

	public static long c_DecryptFinal(long LibHandle, long HSession, JNI$Pointer PLastPart, long[] PulLastPartLen)
	{
		return call(LibHandle, 36, HSession, PLastPart, PulLastPartLen);
	}

	public static long c_DecryptInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return call(LibHandle, 33, HSession, PMechanism, HKey);
	}

	public static long c_DecryptUpdate(long LibHandle, long HSession, JNI$Pointer PEncryptedPart, long UlEncryptedPartLen, JNI$Pointer PPart, long[] PulPartLen)
	{
		return call(LibHandle, 35, HSession, PEncryptedPart, UlEncryptedPartLen, PPart, PulPartLen);
	}

	public static long c_DecryptVerifyUpdate(long LibHandle, long HSession, JNI$Pointer PEncryptedPart, long UlEncryptedPartLen, JNI$Pointer PPart, long[] PulPartLen)
	{
		return call(LibHandle, 57, HSession, PEncryptedPart, UlEncryptedPartLen, PPart, PulPartLen);
	}

	public static long c_DeriveKey(long LibHandle, long HSession, JNI$Pointer PMechanism, long HBaseKey, JNI$Pointer PTemplate, long UlAttributeCount, long[] PhKey)
	{
		return call(LibHandle, 62, HSession, PMechanism, HBaseKey, PTemplate, UlAttributeCount, PhKey);
	}

	public static long c_DestroyObject(long LibHandle, long HSession, long HObject)
	{
		return call(LibHandle, 22, HSession, HObject);
	}

	public static long c_Digest(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PDigest, long[] PulDigestLen)
	{
		return call(LibHandle, 38, HSession, PData, UlDataLen, PDigest, PulDigestLen);
	}

	public static long c_DigestEncryptUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen, JNI$Pointer PEncryptedPart, long[] PulEncryptedPartLen)
	{
		return call(LibHandle, 54, HSession, PPart, UlPartLen, PEncryptedPart, PulEncryptedPartLen);
	}

	public static long c_DigestFinal(long LibHandle, long HSession, JNI$Pointer PDigest, long[] PulDigestLen)
	{
		return call(LibHandle, 41, HSession, PDigest, PulDigestLen);
	}

	public static long c_DigestInit(long LibHandle, long HSession, JNI$Pointer PMechanism)
	{
		return call(LibHandle, 37, HSession, PMechanism);
	}

	public static long c_DigestKey(long LibHandle, long HSession, long HKey)
	{
		return call(LibHandle, 40, HSession, HKey);
	}

	public static long c_DigestUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen)
	{
		return call(LibHandle, 39, HSession, PPart, UlPartLen);
	}

	public static long c_Encrypt(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PEncryptedData, long[] PulEncryptedDataLen)
	{
		return call(LibHandle, 30, HSession, PData, UlDataLen, PEncryptedData, PulEncryptedDataLen);
	}

	public static long c_EncryptFinal(long LibHandle, long HSession, JNI$Pointer PLastEncryptedPart, long[] PulLastEncryptedPartLen)
	{
		return call(LibHandle, 32, HSession, PLastEncryptedPart, PulLastEncryptedPartLen);
	}

	public static long c_EncryptInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return call(LibHandle, 29, HSession, PMechanism, HKey);
	}

	public static long c_EncryptUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen, JNI$Pointer PEncryptedPart, long[] PulEncryptedPartLen)
	{
		return call(LibHandle, 31, HSession, PPart, UlPartLen, PEncryptedPart, PulEncryptedPartLen);
	}

	public static long c_FindObjects(long LibHandle, long HSession, JNI$Pointer PhObject, long UlMaxObjectCount, long[] PulObjectCount)
	{
		return call(LibHandle, 27, HSession, PhObject, UlMaxObjectCount, PulObjectCount);
	}

	public static long c_FindObjectsFinal(long LibHandle, long HSession)
	{
		return call(LibHandle, 28, HSession);
	}

	public static long c_FindObjectsInit(long LibHandle, long HSession, JNI$Pointer PTemplate, long UlCount)
	{
		return call(LibHandle, 26, HSession, PTemplate, UlCount);
	}

	public static long c_GenerateKey(long LibHandle, long HSession, JNI$Pointer PMechanism, JNI$Pointer PTemplate, long UlCount, long[] PhKey)
	{
		return call(LibHandle, 58, HSession, PMechanism, PTemplate, UlCount, PhKey);
	}

	public static long c_GenerateKeyPair(long LibHandle, long HSession, JNI$Pointer PMechanism, JNI$Pointer PPublicKeyTemplate, long UlPublicKeyAttributeCount, JNI$Pointer PPrivateKeyTemplate, long UlPrivateKeyAttributeCount, long[] PhPublicKey, long[] PhPrivateKey)
	{
		return call(LibHandle, 59, HSession, PMechanism, PPublicKeyTemplate, UlPublicKeyAttributeCount, PPrivateKeyTemplate, UlPrivateKeyAttributeCount, PhPublicKey, PhPrivateKey);
	}

	public static long c_GenerateRandom(long LibHandle, long HSession, JNI$Pointer PRandomData, long UlRandomLen)
	{
		return call(LibHandle, 64, HSession, PRandomData, UlRandomLen);
	}

	public static long c_GetAttributeValue(long LibHandle, long HSession, long HObject, JNI$Pointer PTemplate, long UlCount)
	{
		return call(LibHandle, 24, HSession, HObject, PTemplate, UlCount);
	}

	public static long c_GetFunctionStatus(long LibHandle, long HSession)
	{
		return call(LibHandle, 65, HSession);
	}

	public static long c_GetObjectSize(long LibHandle, long HSession, long HObject, long[] PulSize)
	{
		return call(LibHandle, 23, HSession, HObject, PulSize);
	}

	public static long c_GetOperationState(long LibHandle, long HSession, JNI$Pointer POperationState, long[] PulOperationStateLen)
	{
		return call(LibHandle, 16, HSession, POperationState, PulOperationStateLen);
	}

	public static long c_GetSessionInfo(long LibHandle, long HSession, JNI$Pointer PInfo)
	{
		return call(LibHandle, 15, HSession, PInfo);
	}

	public static long c_InitPIN(long LibHandle, long HSession, JNI$Pointer PPin, long UlPinLen)
	{
		return call(LibHandle, 10, HSession, PPin, UlPinLen);
	}

	public static long c_Login(long LibHandle, long HSession, long UserType, JNI$Pointer PPin, long UlPinLen)
	{
		return call(LibHandle, 18, HSession, UserType, PPin, UlPinLen);
	}

	public static long c_Logout(long LibHandle, long HSession)
	{
		return call(LibHandle, 19, HSession);
	}

	public static long c_SeedRandom(long LibHandle, long HSession, JNI$Pointer PSeed, long UlSeedLen)
	{
		return call(LibHandle, 63, HSession, PSeed, UlSeedLen);
	}

	public static long c_SetAttributeValue(long LibHandle, long HSession, long HObject, JNI$Pointer PTemplate, long UlCount)
	{
		return call(LibHandle, 25, HSession, HObject, PTemplate, UlCount);
	}

	public static long c_SetOperationState(long LibHandle, long HSession, JNI$Pointer POperationState, long UlOperationStateLen, long HEncryptionKey, long HAuthenticationKey)
	{
		return call(LibHandle, 17, HSession, POperationState, UlOperationStateLen, HEncryptionKey, HAuthenticationKey);
	}

	public static long c_SetPIN(long LibHandle, long HSession, JNI$Pointer POldPin, long UlOldLen, JNI$Pointer PNewPin, long UlNewLen)
	{
		return call(LibHandle, 11, HSession, POldPin, UlOldLen, PNewPin, UlNewLen);
	}

	public static long c_Sign(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PSignature, long[] PulSignatureLen)
	{
		return call(LibHandle, 43, HSession, PData, UlDataLen, PSignature, PulSignatureLen);
	}

	public static long c_SignEncryptUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen, JNI$Pointer PEncryptedPart, long[] PulEncryptedPartLen)
	{
		return call(LibHandle, 56, HSession, PPart, UlPartLen, PEncryptedPart, PulEncryptedPartLen);
	}

	public static long c_SignFinal(long LibHandle, long HSession, JNI$Pointer PSignature, long[] PulSignatureLen)
	{
		return call(LibHandle, 45, HSession, PSignature, PulSignatureLen);
	}

	public static long c_SignInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return call(LibHandle, 42, HSession, PMechanism, HKey);
	}

	public static long c_SignRecover(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PSignature, long[] PulSignatureLen)
	{
		return call(LibHandle, 47, HSession, PData, UlDataLen, PSignature, PulSignatureLen);
	}

	public static long c_SignRecoverInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return call(LibHandle, 46, HSession, PMechanism, HKey);
	}

	public static long c_SignUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen)
	{
		return call(LibHandle, 44, HSession, PPart, UlPartLen);
	}

	public static long c_UnwrapKey(long LibHandle, long HSession, JNI$Pointer PMechanism, long HUnwrappingKey, JNI$Pointer PWrappedKey, long UlWrappedKeyLen, JNI$Pointer PTemplate, long UlAttributeCount, long[] PhKey)
	{
		return call(LibHandle, 61, HSession, PMechanism, HUnwrappingKey, PWrappedKey, UlWrappedKeyLen, PTemplate, UlAttributeCount, PhKey);
	}

	public static long c_Verify(long LibHandle, long HSession, JNI$Pointer PData, long UlDataLen, JNI$Pointer PSignature, long UlSignatureLen)
	{
		return call(LibHandle, 49, HSession, PData, UlDataLen, PSignature, UlSignatureLen);
	}

	public static long c_VerifyFinal(long LibHandle, long HSession, JNI$Pointer PSignature, long UlSignatureLen)
	{
		return call(LibHandle, 51, HSession, PSignature, UlSignatureLen);
	}

	public static long c_VerifyInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return call(LibHandle, 48, HSession, PMechanism, HKey);
	}

	public static long c_VerifyRecover(long LibHandle, long HSession, JNI$Pointer PSignature, long UlSignatureLen, JNI$Pointer PData, long[] PulDataLen)
	{
		return call(LibHandle, 53, HSession, PSignature, UlSignatureLen, PData, PulDataLen);
	}

	public static long c_VerifyRecoverInit(long LibHandle, long HSession, JNI$Pointer PMechanism, long HKey)
	{
		return call(LibHandle, 52, HSession, PMechanism, HKey);
	}

	public static long c_VerifyUpdate(long LibHandle, long HSession, JNI$Pointer PPart, long UlPartLen)
	{
		return call(LibHandle, 50, HSession, PPart, UlPartLen);
	}

	public static long c_WrapKey(long LibHandle, long HSession, JNI$Pointer PMechanism, long HWrappingKey, long HKey, JNI$Pointer PWrappedKey, long[] PulWrappedKeyLen)
	{
		return call(LibHandle, 60, HSession, PMechanism, HWrappingKey, HKey, PWrappedKey, PulWrappedKeyLen);
	}
}
