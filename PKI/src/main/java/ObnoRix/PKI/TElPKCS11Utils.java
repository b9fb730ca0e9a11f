/*
 * Reads and writes single PKCS#11 object attributes through a loaded module, turning raw attribute
 * bytes into booleans, unsigned integers, dates and buffers and back, and maps PKCS#11 key type
 * numbers to library key type codes. Every getter goes through getObjectAttribute and every setter
 * through setObjectAttribute. Each native call builds a one-entry TPKCS11Attribute, passes its
 * native pointer, and frees it afterwards in a finally block. The typed getters return the
 * caller's default when SBUtils.defaultExceptionHandler declines to rethrow.
 */
package ObnoRix.PKI;

import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBDynStruct;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDynStruct;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11Utils extends TObject {

	/**
	 * Uses the PKCS#11 two-call pattern. The first C_GetAttributeValue call, with a null value
	 * pointer, only reports the length in ulValueLen. The second call fills a buffer of exactly
	 * that length. A reported length of zero returns an empty array without making the second
	 * call.
	 */
	public static byte[] getObjectAttribute(Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute)
	{
		byte[] result = new byte[0];
		long CKRes;
		TPKCS11Attribute Attribs;
		JNI$Pointer pAttribs = null;
		JNI$Pointer ResultPin = null;
		int Len;
		Attribs = null;
		Len = 0;
		// The struct layout follows the module's platform alignment, pointer size and long size,
		// so native code reads each field at the offset it expects.
		Attribs = new TPKCS11Attribute(Module.getPlatformAlignment(), Module.getPlatformPointerSize(),
				Module.getPlatformLongIntSize());
		try {
			Attribs._type = (Attribute);
			Attribs.ulValueLen = (0);
			Attribs.pValue = (SBDynStruct.nullPtr());
			pAttribs = ((TElDynStruct) Attribs).getPointer();
			CKRes = SBPKCS11Base.c_GetAttributeValue(Module.getHLib(), hSession, hObject, pAttribs, 1);
			((TElDynStruct) Attribs).deserialize();
			Len = (int) (Attribs.ulValueLen);
		} finally {
			Object[] attribsRef = new Object[1];
			attribsRef[0] = Attribs;
			// The one-element array acts as a by-reference argument, so freeAndNil can release the
			// struct and clear the local variable.
			SBUtils.freeAndNil(attribsRef);
			Attribs = (TPKCS11Attribute) attribsRef[0];
		}

		// A nonzero return code from the length query goes to pkcs11CheckError with operation code
		// 24, and no value buffer is allocated.
		if (CKRes != 0) {
			SBPKCS11Base.pkcs11CheckError(Module.getHLib(), 24, CKRes);
		} else {
			// Note: if result is an empty string, we have nothing here
			{
				byte[][] resultRef = new byte[1][];
				system.fpc_initialize_array_dynarr(resultRef, 0);
				resultRef[0] = result;
				SBUtils.setLength(resultRef, Len);
				result = resultRef[0];
			}
			// Skipping the fetch for a zero length avoids handing native code a pointer to an
			// empty buffer.
			if ((result != null ? result.length : 0) > 0) {
				Attribs = new TPKCS11Attribute(Module.getPlatformAlignment(), Module.getPlatformPointerSize(),
						Module.getPlatformLongIntSize());
				try {
					Attribs._type = (Attribute);
					Attribs.ulValueLen = (Len);
					// ResultPin exposes result to the module as the value buffer. The inner
					// finally frees it even when the fetch fails.
					ResultPin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(result));
					try {
						Attribs.pValue = (ResultPin);
						pAttribs = ((TElDynStruct) Attribs).getPointer();
						// Unlike the length query, the fetch has its return code checked right
						// away, inside the try, so the pin and the struct are still freed if it
						// fails.
						SBPKCS11Base.pkcs11CheckError(Module.getHLib(), 24,
								SBPKCS11Base.c_GetAttributeValue(Module.getHLib(), hSession, hObject, pAttribs, 1));
						((TElDynStruct) Attribs).deserialize();
					} finally {
						ResultPin.free();
					}
				} finally {
					Object[] attribsRef = new Object[1];
					attribsRef[0] = Attribs;
					SBUtils.freeAndNil(attribsRef);
					Attribs = (TPKCS11Attribute) attribsRef[0];
				}
			}
		}
		return result;
	}

	/**
	 * Returns the raw attribute bytes, or Def when the handler says not to rethrow.
	 */
	public static byte[] getBufferTypeAttribute(Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			byte[] Def)
	{
		byte[] result = new byte[0];
		try {
			result = getObjectAttribute(caller, Module, hSession, hObject, Attribute);
		} catch (Exception e) {
			if (SBUtils.defaultExceptionHandler(e)) {
				throw e;
			} else {
				result = Def;
			}
		}
		return result;
	}

	/**
	 * Only a first byte equal to 1 counts as true; 0 or any other value gives false. An empty
	 * value makes Val[0] throw, and that exception goes to the handler like any other failure.
	 */
	public static boolean getBooleanAttribute(Class<? extends TElPKCS11Utils> caller, TElPKCS11Module Module,
			long hSession, long hObject, long Attribute, boolean Def)
	{
		byte[] Val = new byte[0];
		boolean result = false;
		try {
			try {
				Val = getObjectAttribute(caller, Module, hSession, hObject, Attribute);
				if ((Val[0] & 0xff) != 1) {
					result = false;
				} else {
					result = true;
				}
			} catch (Exception e) {
				if (SBUtils.defaultExceptionHandler(e)) {
					throw e;
				} else {
					result = Def;
				}
			}
		} finally {
			// Releases Val whether the read succeeded, fell back to Def, or rethrew.
			byte[][] valRef = new byte[1][];
			system.fpc_initialize_array_dynarr(valRef, 0);
			valRef[0] = Val;
			SBUtils.releaseArray(valRef);
			Val = valRef[0];
		}
		return result;
	}

	public static long getULongAttribute(
			Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			long Def)
	{
		byte[] Val = new byte[0];
		long result = 0;
		try {
			try {
				Val = getObjectAttribute(caller, Module, hSession, hObject, Attribute);
				// A 4-byte value is assembled little-endian and masked to an unsigned 32-bit
				// number. For example, bytes 01 02 00 00 give 0x0201, which is 513. Values of any
				// other length are assembled from eight bytes in the same order.
				if ((Val != null ? Val.length : 0) != 4) {
					result = ((long) (Val[0] & 0xff)
							| (long) (Val[1] & 0xff) << 8 | (long) (Val[2] & 0xff) << 16 | (long) (Val[3] & 0xff) << 24
							| (long) (Val[4] & 0xff) << 32
							| (long) (Val[5] & 0xff) << 40
							| (long) (Val[6] & 0xff) << 48
							| (long) (Val[7] & 0xff) << 56);
				} else
					result = (long) ((Val[0] & 0xff
							| (Val[1] & 0xff) << 8 | (Val[2] & 0xff) << 16
							| (Val[3] & 0xff) << 24) & 0xffffffffL);
			} catch (Exception e) {
				if (SBUtils.defaultExceptionHandler(e)) {
					throw e;
				} else {
					result = Def;
				}
			}
		} finally {
			byte[][] valRef = new byte[1][];
			system.fpc_initialize_array_dynarr(valRef, 0);
			valRef[0] = Val;
			SBUtils.releaseArray(valRef);
			Val = valRef[0];
		}
		return result;
	}

	public static Date getDateAttribute(
			Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			Date Def)
	{
		byte[] Val = new byte[0];
		Date result = null;
		int Y, M, D;
		Y = 0;
		M = 0;
		D = 0;
		try {
			// Presetting Def means a length other than 8, or any failure the handler does not
			// rethrow, returns the default.
			result = Def;
			try {
				Val = getObjectAttribute(caller, Module, hSession, hObject, Attribute);
				// expects YYYYMMDD
				if ((Val != null ? Val.length : 0) == 8) {
					try {
						// Digits sit at fixed offsets: the year in bytes 0 to 3, the month in
						// bytes 4 and 5, the day in bytes 6 and 7.
						Y = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBUtils.cloneArray(Val, 0, 4)));
						M = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBUtils.cloneArray(Val, 4, 2)));
						D = SBStrUtils.strToInt(SBUtils.stringOfBytes(SBUtils.cloneArray(Val, 6, 2)));
						// The java.util.Date constructor takes the year minus 1900 and a
						// zero-based month, so the month digits 06 become 5.
						result = new Date(Y - 1900, M - 1, D);
					} catch (Exception e) {
						if (SBUtils.defaultExceptionHandler(e)) {
							throw e;
						}
					}
				}
			} catch (Exception e) {
				if (SBUtils.defaultExceptionHandler(e)) {
					throw e;
				}
			}
		} finally {
			byte[][] valRef = new byte[1][];
			system.fpc_initialize_array_dynarr(valRef, 0);
			valRef[0] = Val;
			SBUtils.releaseArray(valRef);
			Val = valRef[0];
		}
		return result;
	}

	/**
	 * Sends one attribute with the value's bytes. The return code goes to pkcs11CheckError with
	 * operation code 25 only after the pin and the struct are freed, so both are released even
	 * when the module reports a failure.
	 */
	public static void setObjectAttribute(Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			byte[] Value)
	{
		long CKRes;
		TPKCS11Attribute Attribs;
		JNI$Pointer Pin = null;
		JNI$Pointer pAttribs = null;
		Attribs = null;
		Attribs = new TPKCS11Attribute(Module.getPlatformAlignment(), Module.getPlatformPointerSize(),
				Module.getPlatformLongIntSize());
		try {
			Attribs._type = (Attribute);
			Pin = JNI$Pointer.getInstance(SBUtils.byteArrayToJByteArray(Value));
			Attribs.pValue = (Pin);
			// A null Value is sent with a length of 0.
			Attribs.ulValueLen = ((Value != null ? Value.length : 0));
			pAttribs = ((TElDynStruct) Attribs).getPointer();
			CKRes = SBPKCS11Base.c_SetAttributeValue(Module.getHLib(), hSession, hObject, pAttribs, 1);
		} finally {
			Pin.free();
			Object[] attribsRef = new Object[1];
			attribsRef[0] = Attribs;
			SBUtils.freeAndNil(attribsRef);
			Attribs = (TPKCS11Attribute) attribsRef[0];
		}
		SBPKCS11Base.pkcs11CheckError(Module.getHLib(), 25, CKRes);
	}

	public static void setBufferTypeAttribute(Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			byte[] Value)
	{
		setObjectAttribute(caller, Module, hSession, hObject, Attribute, Value);
	}

	public static void setBooleanAttribute(Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			boolean Value)
	{
		// Encodes the boolean as one byte, 0 or 1, which matches the getter's test for exactly 1.
		byte[] Ch = new byte[0];
		{
			byte[][] chRef = new byte[1][];
			system.fpc_initialize_array_dynarr(chRef, 0);
			chRef[0] = Ch;
			SBUtils.setLength(chRef, 1);
			Ch = chRef[0];
		}
		if (!Value) {
			Ch[0] = 0;
		} else {
			Ch[0] = 1;
		}
		setObjectAttribute(caller, Module, hSession, hObject, Attribute, Ch);
		Ch = new byte[0];
	}

	public static void setULongAttribute(
			Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute,
			long Value)
	{
		byte[] S = new byte[0];
		{
			byte[][] sRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sRef, 0);
			sRef[0] = S;
			SBUtils.setLength(sRef, 4);
			S = sRef[0];
		}
		// Only the low 32 bits are written, little-endian. For example, 0x01020304 becomes 04 03
		// 02 01. Higher bits are dropped, so 0x100000000 is written as 0.
		S[0] = (byte) ((Value) & 0xff & 0xff);
		S[1] = (byte) ((Value >>> 8) & 0xff & 0xff);
		S[2] = (byte) ((Value >>> 16) & 0xff & 0xff);
		S[3] = (byte) ((Value >>> 24) & 0xff & 0xff);
		setObjectAttribute(caller, Module, hSession, hObject, Attribute, S);
		{
			byte[][] sRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sRef, 0);
			sRef[0] = S;
			SBUtils.releaseArray(sRef);
			S = sRef[0];
		}
	}

	public static void setDateAttribute(Class<? extends TElPKCS11Utils> caller,
			TElPKCS11Module Module, long hSession, long hObject, long Attribute, Date Value) {
		// No-op: date attributes are not written.
	}

	/**
	 * Key type numbers that are not listed map to 0x7fff. Cases 2 and 4 both yield 0x7407, so the
	 * mapping cannot be reversed for those codes.
	 */
	public static int convertPKCS11KeyTypeToSBBKeyType(Class<? extends TElPKCS11Utils> caller,
			int KeyType)
	{
		int result = 0;
		switch (KeyType) {
		case 0:
			result = 0x7401;
			break;

		case 1:
			result = 0x7402;
			break;

		case 2:
			result = 0x7407;
			break;

		case 3:
			result = 0x7406;
			break;

		case 4:
			result = 0x7407;
			break;

		case 16:
			result = 0x7022;
			break;

		case 17:
			result = 0x7004;
			break;

		case 18:
			result = 0x7001;
			break;

		case 19:
			result = 0x7002;
			break;

		case 21:
			result = 0x7003;
			break;

		case 24:
			result = 0x7013;
			break;

		case 26:
			result = 0x7014;
			break;

		case 31:
			result = 0x7005;
			break;

		case 32:
			result = 0x7010;
			break;

		case 33:
			result = 0x7011;
			break;

		default:
			result = 0x7fff;
			break;

		}
		return result;
	}
}
