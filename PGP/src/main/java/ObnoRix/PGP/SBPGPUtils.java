/*
 * Static OpenPGP helpers, grouped by job: multi-precision integer (MPI) reading and writing,
 * packet header and length encoding, translation between OpenPGP algorithm numbers and the
 * library's own constants, PKCS#1 v1.5 block padding, CRC-24 and Base64 pieces for armor, and
 * detection and UTF-8 conversion of Unicode message text. The static initializer fills the
 * DigestInfo prefixes and the CRC table that addPKCS1Prefix and crc24 read, so any change to those
 * arrays changes every later result. writeSizeInt, mpIntToByteArray and unicodeMessageToUtf8
 * report the size they need when given too little room or none, so callers call them twice. A
 * cipher built by symmetricInitialize is released with symmetricFinalize.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.util.Date;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class SBPGPUtils
{
	// seconds per day
	static int convertDaysToSecondsSecsPerDay;
	/**
	 * Divisor for convertSecondsToDays; the static initializer sets it to 86400, the same as the
	 * multiplier above.
	 */
	static int convertSecondsToDaysSecsPerDay;
	static int tickCounterMaxCount;
	/**
	 * Distinct powers of two, so these flags can be OR-ed together and tested with a bit mask.
	 */
	public static final byte SB_PGP_FILE_CREATE = 1;
	public static final byte SB_PGP_FILE_READ = 2;
	public static final byte SB_PGP_FILE_WRITE = 4;
	/**
	 * Target charset for encodePassword, set to "utf-8" in the static initializer; it is public
	 * and mutable, and a new value applies to every later call.
	 */
	public static String OpenPGPPasswordCharset;
	/**
	 * Each prefix array is replaced in the static initializer; addPKCS1Prefix copies whole arrays
	 * by their length, so the literal lengths decide the output size.
	 */
	static byte[] PKCS1Prefix_MD5 = new byte[18];
	static byte[] PKCS1Prefix_RIPEMD160 = new byte[15];
	static byte[] PKCS1Prefix_SHA1 = new byte[15];
	static byte[] PKCS1Prefix_SHA256 = new byte[19];
	static byte[] PKCS1Prefix_SHA384 = new byte[19];
	static byte[] PKCS1Prefix_SHA512 = new byte[19];
	static byte[] PKCS1Prefix_SHA224 = new byte[19];
	static byte[] PKCS1Prefix_SHA3_256 = new byte[19];
	static byte[] PKCS1Prefix_SHA3_384 = new byte[19];
	static byte[] PKCS1Prefix_SHA3_512 = new byte[19];
	static byte[] UTF8Bytes = new byte[256];
	/**
	 * Set to 0 in the static initializer; afterwards only tickCounter changes it.
	 */
	static long G_TickCounter;
	/**
	 * 256 CRC-24 remainders indexed by the register's top byte; crc24 depends on the static
	 * initializer having filled it.
	 */
	static int[] CRCXorTable = new int[256];

	static
	{
		OpenPGPPasswordCharset = "utf-8";
		// DigestInfo prefixes of EMSA-PKCS1-v1_5 (RFC 8017, 9.2, note 1; RIPEMD-160 from RFC 4880,
		// 5.2.2; SHA-3 with the NIST OIDs 2.16.840.1.101.3.4.2.8-10)
		PKCS1Prefix_MD5 = new byte[] { (byte) 0x30, (byte) 0x20, (byte) 0x30, (byte) 0x0c, (byte) 0x06, (byte) 0x08, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x02, (byte) 0x05, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x10 };
		PKCS1Prefix_RIPEMD160 = new byte[] { (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x24, (byte) 0x03, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14 };
		PKCS1Prefix_SHA1 = new byte[] { (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, (byte) 0x02, (byte) 0x1a, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x14 };
		PKCS1Prefix_SHA256 = new byte[] { (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x20 };
		PKCS1Prefix_SHA384 = new byte[] { (byte) 0x30, (byte) 0x41, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x02, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x30 };
		PKCS1Prefix_SHA512 = new byte[] { (byte) 0x30, (byte) 0x51, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x03, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x40 };
		PKCS1Prefix_SHA224 = new byte[] { (byte) 0x30, (byte) 0x2d, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x04, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x1c };
		PKCS1Prefix_SHA3_256 = new byte[] { (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x08, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x20 };
		PKCS1Prefix_SHA3_384 = new byte[] { (byte) 0x30, (byte) 0x41, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x09, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x30 };
		PKCS1Prefix_SHA3_512 = new byte[] { (byte) 0x30, (byte) 0x51, (byte) 0x30, (byte) 0x0d, (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48, (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02, (byte) 0x0a, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x40 };
		system.fpc_tcon_byte_array_from_string("", UTF8Bytes, 0, 256);
		G_TickCounter = 0L;
		// CRC-24 of RFC 4880, 6.1 (generator 0x864CFB), one entry per value of the top octet
		for (int I = 0; I < 256; I++)
		{
			// Puts the byte value in bits 16–23 of the 24-bit register, and eight shift steps then
			// divide by the generator. Bits that move above bit 23 never affect the test on
			// 0x800000 and are masked off at the end. Example I = 1: after seven shifts C =
			// 0x800000, the eighth gives 0x1000000 ^ 0x864CFB, and the mask leaves 0x864CFB.
			int C = I << 16;
			for (int J = 0; J < 8; J++)
				C = ((C & 0x800000) != 0) ? ((C << 1) ^ 0x864CFB) : (C << 1);
			CRCXorTable[I] = C & 0xFFFFFF;
		}
		convertDaysToSecondsSecsPerDay = 86400;
		convertSecondsToDaysSecsPerDay = 86400;
		tickCounterMaxCount = 16;
	}

	public static final Date utcTime()
	{
		Date result = null;
		result = SBUtils.utcNow();
		return result;
	}
	
	/**
	 * Treats Timestamp as an unsigned 32-bit count of seconds since the Java epoch. Masking to a
	 * long before multiplying by 1000 keeps values at or above 2^31 positive, so 0xFFFFFFFF maps
	 * to 4294967295 seconds instead of -1.
	 */
	public static final Date timestampToDateTime(int Timestamp)
	{
		Date result = null;
		result = new Date(((long)(Timestamp) & 0xFFFFFFFFL) * 1000);
		return result;
	}
	
	/**
	 * Integer division by 1000 drops milliseconds, truncating toward zero, and the cast keeps only
	 * the low 32 bits. A time between 2^31 and 2^32 - 1 seconds comes out negative here, but
	 * timestampToDateTime reads it back as unsigned, so it round-trips; beyond 2^32 seconds it
	 * wraps.
	 */
	public static final int dateTimeToTimestamp(Date DateTime)
	{
		int result = 0;
		result = (int)(DateTime.getTime() / 1000);
		return result;
	}
	
	/**
	 * Parses one OpenPGP MPI at Buffer[Index]: a big-endian 16-bit bit count followed by (bits +
	 * 7) / 8 value bytes. Size is the number of bytes available from Index and must cover the
	 * header and the value bytes, else EElPGPInvalidDataException. The value goes into Dest[0]
	 * through SBUtils.pointerToLInt, and the return value is the total number of bytes consumed.
	 * Example: header 0x00 0x11 means 17 bits, so 3 value bytes and a return of 5.
	 */
	public static final int readMPInt(byte[] Buffer, int Index, int Size, TLInt[] Dest)
	{
		byte[] TmpBuf = new byte[0];
		int result = 0;
		int MPILen = 0;
		if (Size < 2)
			throw new EElPGPInvalidDataException("Invalid multi-precision integer");
		// Adding 7 before the shift rounds the bit count up to whole bytes: 8 bits gives 1 byte, 9
		// gives 2, and a count of 0 gives 0 bytes.
		MPILen = (((((int)Buffer[Index] & 0xFF) << 8) | ((int)Buffer[Index + 1] & 0xFF)) + 7) >>> 3;
		Index = Index + 2;
		Size = Size - 2;
		if (MPILen > Size)
			throw new EElPGPInvalidDataException("Invalid multi-precision integer");
		try
		{
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = TmpBuf;
				SBUtils.setLength(holder1,MPILen);
				TmpBuf = holder1[0];
			}
			SBUtils.sbMove(Buffer, Index, TmpBuf, 0, MPILen);
			{
				// Dest[0] goes through a one-element holder, so whatever TLInt pointerToLInt
				// leaves there, the same object or a new one, is written back to the caller's
				// slot.
				TLInt[] destHolder = new TLInt[] {Dest[0]};
				SBUtils.pointerToLInt(destHolder, TmpBuf);
				Dest[0] = destHolder[0];
			}
			result = MPILen + 2;
		}
		finally
		{
			// Drops the temporary buffer reference whether or not the conversion threw.
			TmpBuf = new byte[0];
		}
		return result;
	}
	
	/**
	 * Serializes Src as an MPI: two big-endian bytes holding the exact bit length from
	 * SBMath.lBitCount, then the minimal number of value bytes. The value is first written by
	 * SBUtils.lIntToPointer into a buffer of four bytes per Src.Length unit, and that call also
	 * returns the byte count it used. Only the last (Bits + 7) / 8 bytes of that output are
	 * copied, which drops leading zero bytes. Example: Bits = 9 gives BytesNeeded = 4, so the last
	 * 2 bytes follow the header 0x00 0x09.
	 */
	public static final byte[] writeMPInt(TLInt Src)
	{
		byte[] result = new byte[0];
		byte[] TmpBuf = new byte[0];
		int Bits = 0;
		int BytesNeeded = 0;
		int Size = 0;
		try
		{
			Bits = SBMath.lBitCount(Src);
			BytesNeeded = ((Bits + 7) >>> 3) + 2;
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = result;
				SBUtils.setLength(holder1,BytesNeeded);
				result = holder1[0];
			}
			Size = Src.Length << 2;
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = TmpBuf;
				SBUtils.setLength(holder1,Size);
				TmpBuf = holder1[0];
			}
			{
				byte[][] bufHolder = new byte[1][]; bufHolder[0] = TmpBuf;
				int[] sizeHolder = new int[] {Size};
				SBUtils.lIntToPointer(Src, bufHolder, sizeHolder);
				TmpBuf = bufHolder[0]; Size = sizeHolder[0];
			}
			// The source offset Size - (BytesNeeded - 2) picks the trailing bytes of
			// lIntToPointer's output, using the Size that call updated to the count it actually
			// wrote.
			SBUtils.sbMove(TmpBuf, Size - BytesNeeded + 2, result, 2, BytesNeeded - 2);
			result[0] = (byte)((Bits >>> 8) & 0xFF);
			result[1] = (byte)((Bits) & 0xFF);
		}
		finally
		{
			TmpBuf = new byte[0];
		}
		return result;
	}
	
	/**
	 * Builds an MPI from an unsigned big-endian byte array. Leading zero bytes are stripped and
	 * two header bytes are prepended. mpIntBitCount then computes the bit count from the copied
	 * bytes, skipping the header bytes. Null or empty input, and input made only of zeros, yield
	 * the two bytes 0x00 0x00. Example: {0x00, 0x01, 0xFF} becomes {0x00, 0x09, 0x01, 0xFF}, since
	 * 0x01 has 1 significant bit and one full byte follows.
	 */
	public static final byte[] writeMPInt2(byte[] Src)
	{
		byte[] result = new byte[0];
		int Len = 0;
		int Index = 0;
		if (((Src != null) ? Src.length : 0) == 0)
		{
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = result;
				SBUtils.setLength(holder1,2);
				result = holder1[0];
			}
			result[0] = (byte)(0);
			result[1] = (byte)(0);
			return result;
		}
		Len = ((Src != null) ? Src.length : 0);
		Index = 0;
		while (Index < Len)
		{
			if (((int)Src[Index] & 0xFF) != 0)
				break;
			Index++;
		}
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = result;
			SBUtils.setLength(holder1,Len + 2 - Index);
			result = holder1[0];
		}
		SBUtils.sbMove(Src, Index, result, 2, Len - Index);
		// The header bytes are not written yet, but mpIntBitCount starts reading at offset 2, so
		// their content does not matter.
		Len = mpIntBitCount(result);
		result[0] = (byte)((Len >>> 8) & 0xFF);
		result[1] = (byte)((Len) & 0xFF);
		return result;
	}
	
	/**
	 * Returns the number of bytes taken by a packet's tag and length fields, read from the tag at
	 * Buffer[Index] and, for new-format packets, from the first length octet. Bit 0x40 of the tag
	 * selects the new format. Size must be at least 1, and at least 2 for new-format tags, else
	 * EElPGPInvalidDataException. Example: tag 0xC2 with length octet 200 gives 3; old-format tag
	 * 0x89 has low bits 01 and gives 3.
	 */
	public static final int getPGPPacketHeaderSize(byte[] Buffer, int Index, int Size)
	{
		int result = 0;
		if (Size < 1)
			throw new EElPGPInvalidDataException("Invalid parameter");
		if ((((int)Buffer[Index] & 0xFF) & 0x40) != 0)
		{
			// new-format packet: length encoding is defined by the first length octet
			if (Size < 2)
				throw new EElPGPInvalidDataException("Invalid parameter");
			// Length-octet ranges: below 192 is a one-byte length (header 2), 192–223 starts a
			// two-byte length (header 3), 255 is followed by a four-byte length (header 5), and
			// 224–254 is counted as a one-octet length field (header 2).
			if (((int)Buffer[Index + 1] & 0xFF) >= 192)
			{
				if (((int)Buffer[Index + 1] & 0xFF) > 223)
				{
					if (((int)Buffer[Index + 1] & 0xFF) >= 255)
					{
						if (((int)Buffer[Index + 1] & 0xFF) == 255)
							result = 5;
					}
					else
						result = 2;
				}
				else
					result = 3;
			}
			else
				result = 2;
		}
		else
		{
			// old-format packet: length type is in the two low bits of the tag
			switch (((int)Buffer[Index] & 0xFF) & 3)
			{
				// Old-format length type from the two low tag bits: types 0, 1 and 2 mean 1, 2 and
				// 4 length bytes after the tag; type 3 has no length bytes, so the header is the
				// tag alone.
				case 0:
					result = 2;
					break;
				case 1:
					result = 3;
					break;
				case 2:
					result = 5;
					break;
				case 3:
					result = 1;
					break;
			}
		}
		return result;
	}
	
	/**
	 * Maps the ordinal of a TSBPGPSignatureExtension value to the numeric signature subpacket
	 * type. Ordinal 0 and any ordinal above 24 fall through and give 0. Narrowing the short result
	 * to a byte is exact, because every listed value is at most 100.
	 */
	public static final byte getSigSubpktTypeByExtension(TSBPGPSignatureExtension ExtType)
	{
		short result = 0;
		result = 0;
		switch (ExtType.fpcOrdinal())
		{
			case 1: result = 2; break;
			case 2: result = 3; break;
			case 3: result = 4; break;
			case 4: result = 5; break;
			case 5: result = 6; break;
			case 6: result = 7; break;
			case 7: result = 9; break;
			case 8: result = 11; break;
			case 9: result = 12; break;
			case 10: result = 16; break;
			case 11: result = 20; break;
			case 12: result = 21; break;
			case 13: result = 22; break;
			case 14: result = 23; break;
			case 15: result = 24; break;
			case 16: result = 25; break;
			case 17: result = 26; break;
			case 18: result = 27; break;
			case 19: result = 28; break;
			case 20: result = 29; break;
			case 21: result = 30; break;
			case 22: result = 31; break;
			case 23: result = 32; break;
			case 24: result = 100; break;
		}
		return (byte)(result);
	}
	
	/**
	 * Encodes Size as a new-format OpenPGP length. It copies the encoding into Buffer[0] only when
	 * ResSize[0], the caller's capacity, is at least the encoded length and Buffer[0] is
	 * non-empty. ResSize[0] always ends as the encoded length, so a call with capacity 0 works as
	 * a size query. Comparisons are unsigned, so a negative int counts as a value above 2^31 and
	 * takes the five-byte form.
	 */
	public static final void writeSizeInt(int Size, byte[][] Buffer, int[] ResSize)
	{
		byte[] Buf = new byte[5];
		int WrBytes = 0;
		if (Integer.compareUnsigned(Size, 192) < 0)
		{
			Buf[0] = (byte)((Size) & 0xFF);
			WrBytes = 1;
		}
		else
		{
			if (Integer.compareUnsigned(Size, 8384) < 0)
			{
				// The two-byte form stores Size - 192 in 13 bits, with 0xC0 OR-ed into the first
				// byte. Example: 1000 - 192 = 808 = 0x328, giving 0xC3 0x28, and a reader gets
				// ((0xC3 - 192) << 8) + 0x28 + 192 = 1000. The bound 8384 is 192 + 8192, so
				// offsets 0 to 8191 fit and the first byte stays within 192–223.
				Buf[0] = (byte)((((Size - 192) >>> 8) & 0xFF) | 192);
				Buf[1] = (byte)((Size - 192) & 0xFF);
				WrBytes = 2;
			}
			else
			{
				// The five-byte form is the marker 255 followed by Size in big-endian order.
				Buf[0] = (byte)(255);
				Buf[1] = (byte)((Size >>> 24) & 0xFF);
				Buf[2] = (byte)((Size >>> 16) & 0xFF);
				Buf[3] = (byte)((Size >>> 8) & 0xFF);
				Buf[4] = (byte)((Size) & 0xFF);
				WrBytes = 5;
			}
		}
		if (ResSize[0] >= WrBytes)
		{
			if (((Buffer[0] != null) ? Buffer[0].length : 0) != 0)
				SBUtils.sbMove(Buf, 0, Buffer[0], 0, WrBytes);
		}
		ResSize[0] = WrBytes;
	}
	
	/**
	 * Reads an MPI from the start of Src, taking the whole array as the available size. If
	 * OutSize[0] is at least four bytes per LInt.Length unit, it writes the value into Dest[0]
	 * through lIntToPointer and keeps the size that call reports. Otherwise it sets only
	 * OutSize[0] to that requirement, so the caller can allocate and call again. Malformed Src
	 * makes readMPInt throw before anything is written.
	 */
	public static final void mpIntToByteArray(byte[] Src, byte[][] Dest, int[] OutSize)
	{
		TLInt LInt = null;
		LInt = new TLInt();
		{
			int Size = ((Src != null) ? Src.length : 0);
			{
				TLInt[] lIntHolder = new TLInt[] {LInt};
				readMPInt(Src, 0, Size, lIntHolder);
				LInt = lIntHolder[0];
			}
			if (OutSize[0] >= (LInt.Length << 2))
			{
				{
					byte[][] destHolder = new byte[1][]; destHolder[0] = Dest[0];
					int[] sizeHolder = new int[] {OutSize[0]};
					SBUtils.lIntToPointer(LInt, destHolder, sizeHolder);
					Dest[0] = destHolder[0]; OutSize[0] = sizeHolder[0];
				}
			}
			else
			{
				OutSize[0] = LInt.Length << 2;
			}
		}
	}
	
	/**
	 * Accepts exactly the hash numbers that translateMDAlgorithmFromPGP, addPKCS1Prefix and
	 * hashAlg2Str handle: 1 to 3 and 8 to 14. A new hash number must be added here and to those
	 * methods, plus translateMDAlgorithmToPGP and str2HashAlg, to keep them in step.
	 */
	public static final boolean isCorrectHashAlgorithm(int Algorithm)
	{
		boolean result = false;
		if ((Algorithm >= 1 && Algorithm <= 3) || (Algorithm >= 8 && Algorithm <= 14))
		{
			result = true;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * Accepts 0 to 4 and 7 to 10, the same numbers translateSKAlgorithmFromPGP, skGetBlockSize and
	 * skGetKeySize know, so a value that passes here makes none of them throw.
	 */
	public static final boolean isCorrectSymmetricAlgorithm(int Algorithm)
	{
		boolean result = false;
		if ((Algorithm >= 0 && Algorithm <= 4) || (Algorithm >= 7 && Algorithm <= 10))
		{
			result = true;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * Signing-capable public-key numbers are 1, 3, 17 and 20; isPublicKeySigningAlgorithm also
	 * accepts 19, so the two are not interchangeable.
	 */
	public static final boolean algorithmCanSign(int Algorithm)
	{
		boolean result = false;
		switch (Algorithm)
		{
			case 1:
			case 3:
			case 17:
			case 20:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}
	
	/**
	 * Encryption-capable numbers are 1, 2, 16 and 20; isPublicKeyEncryptionAlgorithm also accepts
	 * 18.
	 */
	public static final boolean algorithmCanEncrypt(int Algorithm)
	{
		boolean result = false;
		if ((Algorithm >= 1 && Algorithm <= 2) || (Algorithm == 16) || (Algorithm == 20))
		{
			result = true;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * Converts an OpenPGP hash number to the library's digest constant. translateMDAlgorithmToPGP
	 * is its exact inverse over the same ten values, so both switches must be edited together.
	 * Unknown numbers throw EElPGPUnsupportedAlgorithmException rather than returning a sentinel.
	 */
	public static final int translateMDAlgorithmFromPGP(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 1:
				result = 28930;
				break;
			case 2:
				result = 28929;
				break;
			case 3:
				result = 28937;
				break;
			case 8:
				result = 28932;
				break;
			case 9:
				result = 28933;
				break;
			case 10:
				result = 28934;
				break;
			case 11:
				result = 28935;
				break;
			case 12:
				result = 28946;
				break;
			case 13:
				result = 28944;
				break;
			case 14:
				result = 28945;
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		return result;
	}
	
	/**
	 * Inverse of translateMDAlgorithmFromPGP: each constant maps back to the number that produced
	 * it, and anything else throws.
	 */
	public static final int translateMDAlgorithmToPGP(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 28930:
				result = 1;
				break;
			case 28929:
				result = 2;
				break;
			case 28937:
				result = 3;
				break;
			case 28932:
				result = 8;
				break;
			case 28933:
				result = 9;
				break;
			case 28934:
				result = 10;
				break;
			case 28935:
				result = 11;
				break;
			case 28946:
				result = 12;
				break;
			case 28944:
				result = 13;
				break;
			case 28945:
				result = 14;
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		return result;
	}
	
	/**
	 * Converts an OpenPGP symmetric number (0–4, 7–10) to the library constant that
	 * symmetricInitialize passes to TElSymmetricCryptoFactory. translateSKAlgorithmToPGP undoes
	 * it, and other inputs throw.
	 */
	public static final int translateSKAlgorithmFromPGP(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 0:
				result = 28682;
				break;
			case 1:
				result = 28692;
				break;
			case 2:
				result = 28675;
				break;
			case 3:
				result = 28691;
				break;
			case 4:
				result = 28688;
				break;
			case 7:
				result = 28677;
				break;
			case 8:
				result = 28678;
				break;
			case 9:
				result = 28679;
				break;
			case 10:
				result = 28696;
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unsupported symmetric algorithm");
		}
		return result;
	}
	
	/**
	 * Inverse of translateSKAlgorithmFromPGP over the same nine constants.
	 */
	public static final int translateSKAlgorithmToPGP(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 28682:
				result = 0;
				break;
			case 28692:
				result = 1;
				break;
			case 28675:
				result = 2;
				break;
			case 28691:
				result = 3;
				break;
			case 28688:
				result = 4;
				break;
			case 28677:
				result = 7;
				break;
			case 28678:
				result = 8;
				break;
			case 28679:
				result = 9;
				break;
			case 28696:
				result = 10;
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unsupported symmetric algorithm");
		}
		return result;
	}
	
	/**
	 * Maps an OpenPGP hash number to the constant used for ECDSA signatures. Only 2 and 8 to 14
	 * are covered; 1 and 3, which isCorrectHashAlgorithm accepts, throw here.
	 */
	public static final int translateMDAlgorithmToECDSA(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 2:
				result = 15;
				break;
			case 8:
				result = 18;
				break;
			case 9:
				result = 19;
				break;
			case 10:
				result = 20;
				break;
			case 11:
				result = 17;
				break;
			case 12:
				result = 53;
				break;
			case 13:
				result = 54;
				break;
			case 14:
				result = 55;
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		return result;
	}
	
	/**
	 * Prepends the DigestInfo prefix chosen by the OpenPGP hash number to Hash, giving the byte
	 * string that PKCS#1 v1.5 signature padding wraps. The prefix is copied first, then the array
	 * grows by Hash's length and Hash is appended as given. Example: number 8 uses the 19-byte
	 * SHA-256 prefix, so a 32-byte hash gives 51 bytes. Unknown numbers throw before anything is
	 * built.
	 */
	public static final byte[] addPKCS1Prefix(byte[] Hash, int Algorithm)
	{
		byte[] result = new byte[0];
		int Size = 0;
		switch (Algorithm)
		{
			case 1:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_MD5.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_MD5, 0, result, 0, PKCS1Prefix_MD5.length);
				break;
			case 2:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA1.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA1, 0, result, 0, PKCS1Prefix_SHA1.length);
				break;
			case 3:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_RIPEMD160.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_RIPEMD160, 0, result, 0, PKCS1Prefix_RIPEMD160.length);
				break;
			case 8:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA256.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA256, 0, result, 0, PKCS1Prefix_SHA256.length);
				break;
			case 9:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA384.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA384, 0, result, 0, PKCS1Prefix_SHA384.length);
				break;
			case 10:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA512.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA512, 0, result, 0, PKCS1Prefix_SHA512.length);
				break;
			case 11:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA224.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA224, 0, result, 0, PKCS1Prefix_SHA224.length);
				break;
			case 12:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA3_256.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA3_256, 0, result, 0, PKCS1Prefix_SHA3_256.length);
				break;
			case 13:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA3_384.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA3_384, 0, result, 0, PKCS1Prefix_SHA3_384.length);
				break;
			case 14:
				{
					byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
					byte[][] holder1 = holder; holder1[0] = result;
					SBUtils.setLength(holder1,PKCS1Prefix_SHA3_512.length);
					result = holder1[0];
				}
				SBUtils.sbMove(PKCS1Prefix_SHA3_512, 0, result, 0, PKCS1Prefix_SHA3_512.length);
				break;
			default:
				throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		Size = ((result != null) ? result.length : 0);
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = result;
			SBUtils.setLength(holder1,Size + ((Hash != null) ? Hash.length : 0));
			result = holder1[0];
		}
		SBUtils.sbMove(Hash, 0, result, Size, (Hash != null) ? Hash.length : 0);
		return result;
	}
	
	/**
	 * Creates a CFB8 cipher for the OpenPGP symmetric number, loads Key and InitialVector into a
	 * new key material object, and returns the cipher in Crypto[0]. Crypto[0] is cleared first, so
	 * it stays null when the number is unknown (translateSKAlgorithmFromPGP throws) or when the
	 * factory returns null (EElPGPUnsupportedAlgorithmException). The factory is freed in every
	 * case.
	 */
	public static final void symmetricInitialize(int Algorithm, TElSymmetricCrypto[] Crypto, byte[] Key, byte[] InitialVector)
	{
		Crypto[0] = null;
		TElSymmetricCryptoFactory Factory = null;
		Factory = new TElSymmetricCryptoFactory();
		try
		{
			Crypto[0] = Factory.createInstance(translateSKAlgorithmFromPGP(Algorithm), TSBSymmetricCryptoMode.cmCFB8);
			if (Crypto[0] == null)
				throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] {Algorithm}));
			// CFB8 works one byte at a time, so data of any length goes through without padding.
			Crypto[0].setPadding(TSBSymmetricCipherPadding.cpNone);
			// A fresh key material object is attached before Key and IV are set; symmetricFinalize
			// frees it separately from the cipher.
			Crypto[0].setKeyMaterial(new TElSymmetricKeyMaterial(null));
			try
			{
				Crypto[0].getKeyMaterial().setKey(Key);
				Crypto[0].getKeyMaterial().setIV(InitialVector);
			}
			catch (Exception eExc)
			{
				// The exception always propagates. The key material is freed and the cipher passed
				// to SBUtils.freeAndNil first only when SBUtils.defaultExceptionHandler returns
				// false; when it returns true, Crypto[0] still holds the partly set-up cipher.
				if (!SBUtils.defaultExceptionHandler(eExc))
				{
					((TObject) Crypto[0].getKeyMaterial()).Free();
					{
						Object[] cryptoHolder = new Object[] {Crypto[0]};
						SBUtils.freeAndNil(cryptoHolder);
						Crypto[0] = (TElSymmetricCrypto) cryptoHolder[0];
					}
					throw eExc;
				}
				else
					throw eExc;
			}
		}
		finally
		{
			{
				Object[] factoryHolder = new Object[] {Factory};
				SBUtils.freeAndNil(factoryHolder);
				Factory = (TElSymmetricCryptoFactory) factoryHolder[0];
			}
		}
	}
	
	/**
	 * Frees the key material that symmetricInitialize attached, then the cipher, and writes back
	 * what SBUtils.freeAndNil leaves in the holder. Does nothing when Crypto[0] is null, so it can
	 * follow a symmetricInitialize that failed before creating a cipher.
	 */
	public static final void symmetricFinalize(TElSymmetricCrypto[] Crypto)
	{
		if (Crypto[0] != null)
		{
			if (Crypto[0].getKeyMaterial() != null)
				((TObject) Crypto[0].getKeyMaterial()).Free();
			{
				Object[] cryptoHolder = new Object[] {Crypto[0]};
				SBUtils.freeAndNil(cryptoHolder);
				Crypto[0] = (TElSymmetricCrypto) cryptoHolder[0];
			}
		}
	}
	
	/**
	 * Returns the total length of the MPI at Buffer[Index], header included, without reading its
	 * value, so callers can skip over it. Example: header 0x01 0x00 is 256 bits, giving 32 + 2 =
	 * 34. Fewer than 2 bytes raises EElPGPInvalidDataException, while a length past Size raises
	 * EElPGPInvalidPacketException; readMPInt uses the first type for both.
	 */
	public static final int mpIntSize(byte[] Buffer, int Index, int Size)
	{
		int result = 0;
		if (Size < 2)
			throw new EElPGPInvalidDataException("Invalid multi-precision integer");
		result = ((((((int)Buffer[Index] & 0xFF) << 8) | ((int)Buffer[Index + 1] & 0xFF)) + 7) >>> 3) + 2;
		if (result > Size)
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		return result;
	}
	
	/**
	 * Counts the significant bits of an MPI byte array whose first two bytes are the header,
	 * whatever they hold. Leading zero value bytes are skipped, the first non-zero byte adds its
	 * bit length (found by shifting it right until 0), and each later byte adds 8. Example: value
	 * bytes 0x00 0x01 0xFF give 1 + 8 = 9. Null, arrays of two bytes or fewer, and all-zero values
	 * give 0.
	 */
	public static final int mpIntBitCount(byte[] MPInt)
	{
		int result = 0;
		short B1 = 0;
		int Index = 0;
		int Size = 0;
		result = 0;
		Index = 2;
		Size = ((MPInt != null) ? MPInt.length : 0) - 2;
		while (true)
		{
			if (!(Size > 0 && ((int)MPInt[Index] & 0xFF) == 0))
				break;
			Index++;
			Size--;
		}
		if (Size > 0)
		{
			B1 = (short)((int)MPInt[Index] & 0xFF);
			while (B1 > 0)
			{
				B1 = (short)((B1 >>> 1) & 0xFF);
				result++;
			}
			result += (Size - 1) << 3;
		}
		return result;
	}
	
	// table-driven CRC-24
	public static final int crc24(byte[] Buffer, int Index, int Size, int Init)
	{
		int result = 0;
		int I1 = 0;
		int Ptr = 0;
		Ptr = Index;
		
		// Processes Size bytes from Buffer[Index] onward; a Size of 0 or below returns Init masked
		// to 24 bits. Init is the running register, so the result for one chunk can be passed back
		// as Init for the next to extend the CRC over data that arrives in pieces.
		for (I1 = 0; I1 <= (Size - 1); I1++)
		{
			Init ^= ((int)Buffer[Ptr] & 0xFF) << 16;
			// The table index is read from Init before this assignment: it is the top byte of the
			// 24-bit register after the data byte was XOR-ed in. Bits the shift pushes above bit
			// 23 never reach the index, which masks with 0xFF after shifting by 16, and the final
			// mask clears them.
			Init = (Init << 8) ^ (SBPGPUtils.CRCXorTable[(Init >>> 16) & 0xFF]);
			Ptr++;
		}
		result = Init & 0xFFFFFF;
		return result;
	}
	
	/**
	 * Sums all bytes as unsigned values modulo 65536; null or empty input gives 0. Example: {0xFF,
	 * 0xFF, 0x02} sums to 0x200. The result is a Java short, so sums of 0x8000 or more read as
	 * negative unless masked with 0xFFFF.
	 */
	public static final short calculateChecksum(byte[] Buffer)
	{
		int result = 0;
		int Index = 0;
		result = 0;
		Index = 0;
		while (Index <= (((Buffer != null) ? Buffer.length : 0) - 1))
		{
			result = (result + ((int)Buffer[Index] & 0xFF)) & 0xFFFF;
			Index++;
		}
		return (short)(result);
	}
	
	/**
	 * Encodes the three bytes at InBuffer[Index] as four Base64 characters in OutBuffer[0], which
	 * is resized to 4. The 24 input bits are split into four 6-bit groups in D[0..3], and
	 * base64Digit maps each one to a character. Example: 0x4D 0x61 0x6E gives indices 19, 22, 5
	 * and 46, i.e. "TWFu".
	 */
	public static final void toBase64_3(byte[] InBuffer, int Index, byte[][] OutBuffer)
	{
		byte[] D = new byte[4];
		int I = 0;
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = OutBuffer[0];
			SBUtils.setLength(holder1,4);
			OutBuffer[0] = holder1[0];
		}
		D[0] = (byte)((((int)InBuffer[Index] & 0xFF) & 0xFC) >>> 2);
		D[1] = (byte)((((int)InBuffer[Index] & 0xFF) & 3) << 4);
		D[1] = (byte)(((D[1] & 0xFF) | ((((int)InBuffer[Index + 1] & 0xFF) & 0xF0) >>> 4)) & 0xFF);
		D[2] = (byte)((((int)InBuffer[Index + 1] & 0xFF) & 0xF) << 2);
		D[2] = (byte)(((D[2] & 0xFF) | ((((int)InBuffer[Index + 2] & 0xFF) & 0xC0) >>> 6)) & 0xFF);
		D[3] = (byte)(((int)InBuffer[Index + 2] & 0xFF) & 0x3F);
		for (I = 0; I <= 3; I++)
			OutBuffer[0][I] = (byte)(((int)SBPGPUtils.base64Digit((int)D[I] & 0xFF) & 0xFF));
	}
	
	/**
	 * Two-byte tail: the 16 input bits fill three 6-bit digits, the last padded with two zero
	 * bits, followed by one '='.
	 */
	public static final void toBase64_2(byte[] InBuffer, int Index, byte[][] OutBuffer)
	{
		byte[] D = new byte[3];
		int I = 0;
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = OutBuffer[0];
			SBUtils.setLength(holder1,4);
			OutBuffer[0] = holder1[0];
		}
		D[0] = (byte)((((int)InBuffer[Index] & 0xFF) & 0xFC) >>> 2);
		D[1] = (byte)((((int)InBuffer[Index] & 0xFF) & 3) << 4);
		D[1] = (byte)(((D[1] & 0xFF) | ((((int)InBuffer[Index + 1] & 0xFF) & 0xF0) >>> 4)) & 0xFF);
		D[2] = (byte)((((int)InBuffer[Index + 1] & 0xFF) & 0xF) << 2);
		for (I = 0; I <= 2; I++)
			OutBuffer[0][I] = (byte)(((int)SBPGPUtils.base64Digit((int)D[I] & 0xFF) & 0xFF));
		OutBuffer[0][3] = (byte)('=');
	}
	
	/**
	 * One-byte tail: the 8 bits fill two digits, the second padded with four zero bits, followed
	 * by "==". Example: 0x4D gives indices 19 and 16, i.e. "TQ==".
	 */
	public static final void toBase64_1(byte[] InBuffer, int Index, byte[][] OutBuffer)
	{
		byte[] D = new byte[3];
		int I = 0;
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = OutBuffer[0];
			SBUtils.setLength(holder1,4);
			OutBuffer[0] = holder1[0];
		}
		D[0] = (byte)((((int)InBuffer[Index] & 0xFF) & 0xFC) >>> 2);
		D[1] = (byte)((((int)InBuffer[Index] & 0xFF) & 3) << 4);
		for (I = 0; I <= 1; I++)
			OutBuffer[0][I] = (byte)(((int)SBPGPUtils.base64Digit((int)D[I] & 0xFF) & 0xFF));
		OutBuffer[0][2] = (byte)('=');
		OutBuffer[0][3] = (byte)('=');
	}
	
	/**
	 * Decodes the four characters at InBuffer[Index] into OutBuffer[0]. They are copied into a
	 * scratch array because the decoding overload reads from offset 0. OutBuffer[0] is grown to at
	 * least 3 bytes so any group fits. Afterwards it is set to the decoded size: 1 to 3 bytes, or
	 * 0 for a group with fewer than two data characters.
	 */
	public static final void fromBase64(byte[] InBuffer, int Index, byte[][] OutBuffer)
	{
		byte[] TmpBuf = new byte[0];
		int Size = 0;
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = TmpBuf;
			SBUtils.setLength(holder1,4);
			TmpBuf = holder1[0];
		}
		if (((OutBuffer[0] != null) ? OutBuffer[0].length : 0) < 3)
		{
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = OutBuffer[0];
				SBUtils.setLength(holder1,3);
				OutBuffer[0] = holder1[0];
			}
		}
		TmpBuf[0] = (byte)((int)InBuffer[Index] & 0xFF);
		TmpBuf[1] = (byte)((int)InBuffer[Index + 1] & 0xFF);
		TmpBuf[2] = (byte)((int)InBuffer[Index + 2] & 0xFF);
		TmpBuf[3] = (byte)((int)InBuffer[Index + 3] & 0xFF);
		{
			byte[][] outHolder = new byte[1][]; outHolder[0] = OutBuffer[0];
			int[] sizeHolder = new int[] {Size};
			fromBase64(TmpBuf, outHolder, sizeHolder);
			OutBuffer[0] = outHolder[0]; Size = sizeHolder[0];
		}
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = OutBuffer[0];
			SBUtils.setLength(holder1,Size);
			OutBuffer[0] = holder1[0];
		}
	}
	
	/**
	 * Decodes one 4-character group from InBuffer[0..3] into OutBuffer[0], which must already hold
	 * the bytes written, since this overload does not resize it. Len counts the characters other
	 * than '=', and only the first Len are decoded. Bytes are stored from the highest index down,
	 * each behind its own Len test. Example: "TWE=" has Len 3, giving 0x4D 0x61 and OutSize 2.
	 */
	public static final void fromBase64(byte[] InBuffer, byte[][] OutBuffer, int[] OutSize)
	{
		int[] D = new int[4];
		int I1 = 0;
		int Len = 0;
		short C = 0;
		OutSize[0] = 0;
		Len = 0;
		
		for (I1 = 0; I1 <= 3; I1++)
		{
			if (((int)InBuffer[I1] & 0xFF) != (int)('='))
				Len++;
		}
		for (I1 = 0; I1 <= (Len - 1); I1++)
		{
			C = (short)((int)InBuffer[I1] & 0xFF);
			// A character outside the Base64 alphabet leaves its digit at 0, the value D was
			// created with, so it decodes like 'A' instead of raising an error.
			if (((C >= (short)('A') && C <= (short)('Z'))))
				D[I1] = (int)C - (int)('A');
			else
			{
				if (((C >= (short)('a') && C <= (short)('z'))))
					D[I1] = ((int)C - (int)('a')) + 26;
				else
				{
					if (((C >= ((short)('0')) && C <= ((short)('9')))))
						D[I1] = ((int)C - ((short)('0'))) + 52;
					else
					{
						if (C == ((short)('+')))
							D[I1] = 62;
						else
						{
							if (C == ((short)('/')))
								D[I1] = 63;
						}
					}
				}
			}
		}
		I1 = 0;
		if (Len == 4)
		{
			OutBuffer[0][2] = (byte)((D[3] | ((D[2] & 3) << 6)) & 0xFF);
			I1++;
		}
		if (Len >= 3)
		{
			OutBuffer[0][1] = (byte)((((D[1] & 0xF) << 4) | ((D[2] & 0x3C) >>> 2)) & 0xFF);
			I1++;
		}
		if (Len >= 2)
		{
			OutBuffer[0][0] = (byte)(((D[0] << 2) | ((D[1] & 0x30) >>> 4)) & 0xFF);
			I1++;
		}
		OutSize[0] = I1;
	}
	
	public static final void fromBase64(byte b0, byte b1, byte b2, byte b3, byte[][] Buffer, int[] Size)
	{
		short A = (short)((int)b0 & 0xFF);
		short B = (short)((int)b1 & 0xFF);
		short C = (short)((int)b2 & 0xFF);
		short D = (short)((int)b3 & 0xFF);
		Size[0] = 0;
		throw new EElPGPNotImplementedException("Not implemented");
	}
	
	/**
	 * Block size in bytes for an OpenPGP symmetric number: 8 for 1–4, 16 for 7–10, and 0 for 0.
	 * Other numbers throw, as translateSKAlgorithmFromPGP does.
	 */
	public static final int skGetBlockSize(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 0:
				result = 0;
				return result;
			case 1:
			case 2:
			case 3:
			case 4:
				result = 8;
				return result;
			case 7:
			case 8:
			case 9:
			case 10:
				result = 16;
				return result;
		}
		throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] {Algorithm}));
	}
	
	/**
	 * Key size in bytes: 16 for 1, 3, 4 and 7; 24 for 2 and 8; 32 for 9 and 10; 0 for 0. Other
	 * numbers throw.
	 */
	public static final int skGetKeySize(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 0:
				result = 0;
				return result;
			case 1:
				result = 16;
				return result;
			case 2:
				result = 24;
				return result;
			case 3:
			case 4:
			case 7:
				result = 16;
				return result;
			case 8:
				result = 24;
				return result;
			case 9:
			case 10:
				result = 32;
				return result;
		}
		throw new EElPGPUnsupportedAlgorithmException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[] {Algorithm}));
	}
	
	/**
	 * Returns a new TElRandom seeded with a 128-byte buffer built from the tick count and the
	 * current time. Bytes 0–63 hold the 32-bit tick count sixteen times, least significant byte
	 * first. The second loop writes eight 8-byte blocks at offsets 63, 71, … 119, covering bytes
	 * 63–126 and overwriting byte 63 of the first region. Byte 127 keeps whatever setLength left
	 * there.
	 */
	public static final TElRandom createAndInitRandom()
	{
		byte[] Seed = new byte[0];
		TElRandom result = null;
		int C = 0;
		long D = 0L;
		int I = 0;
		int Idx = 0;
		int C1 = 0;
		int C2 = 0;
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = Seed;
			SBUtils.setLength(holder1,128);
			Seed = holder1[0];
		}
		result = new TElRandom();
		C = (int)SBUtils.getTickCount();
		D = SBUtils.now().getTime();
		
		for (I = 0; I <= 15; I++)
		{
			Idx = I << 2;
			Seed[Idx] = (byte)((C) & 0xFF);
			Seed[Idx + 1] = (byte)((C >>> 8) & 0xFF);
			Seed[Idx + 2] = (byte)((C >>> 16) & 0xFF);
			Seed[Idx + 3] = (byte)((C >>> 24) & 0xFF);
		}
		for (I = 0; I <= 7; I++)
		{
			// D is read once before the loop, so all eight blocks hold the same C1 and C2, each
			// stored least significant byte first.
			C1 = (int)system.trunc(D * 10000L);
			C2 = (int)(long)(system.fpc_frac_real(D) * 86400.0);
			Idx = (I << 3) + 63;
			Seed[Idx] = (byte)((C1) & 0xFF);
			Seed[Idx + 1] = (byte)((C1 >>> 8) & 0xFF);
			Seed[Idx + 2] = (byte)((C1 >>> 16) & 0xFF);
			Seed[Idx + 3] = (byte)((C1 >>> 24) & 0xFF);
			Idx = Idx + 4;
			Seed[Idx] = (byte)((C2) & 0xFF);
			Seed[Idx + 1] = (byte)((C2 >>> 8) & 0xFF);
			Seed[Idx + 2] = (byte)((C2 >>> 16) & 0xFF);
			Seed[Idx + 3] = (byte)((C2 >>> 24) & 0xFF);
		}
		result.randomize(Seed);
		return result;
	}
	
	public static final long max64(long X, long Y)
	{
		long result = 0L;
		if (Y >= X)
			result = Y;
		else
			result = X;
		return result;
	}
	
	public static final long min64(long X, long Y)
	{
		long result = 0L;
		if (Y <= X)
			result = Y;
		else
			result = X;
		return result;
	}
	
	/**
	 * Accepts 1, 2, 16, 18 and 20.
	 */
	public static final boolean isPublicKeyEncryptionAlgorithm(int Alg)
	{
		boolean result = false;
		if ((Alg >= 1 && Alg <= 2) || (Alg == 16) || (Alg == 18) || (Alg == 20))
		{
			result = true;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * Accepts 1, 3, 17, 19 and 20.
	 */
	public static final boolean isPublicKeySigningAlgorithm(int Alg)
	{
		boolean result = false;
		if ((Alg == 1) || (Alg == 3) || (Alg == 17) || (Alg >= 19 && Alg <= 20))
		{
			result = true;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * Number of MPIs in the public part of a key for each public-key number: 2 for 1–3, 3 for 16
	 * and 20, 4 for 17, 1 for 18 and 19. Unknown numbers give 0 instead of an exception.
	 */
	public static final int algorithmMPIntsPublic(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 1:
			case 2:
			case 3:
				result = 2;
				return result;
			case 16:
				result = 3;
				return result;
			case 17:
				result = 4;
				return result;
			case 18:
				result = 1;
				return result;
			case 19:
				result = 1;
				return result;
			case 20:
				result = 3;
				return result;
		}
		result = 0;
		return result;
	}
	
	/**
	 * Number of secret MPIs: 4 for 1–3 and 1 for each of 16–20; other numbers give 0.
	 */
	public static final int algorithmMPIntsSecret(int Algorithm)
	{
		int result = 0;
		switch (Algorithm)
		{
			case 1:
			case 2:
			case 3:
				result = 4;
				return result;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				result = 1;
				return result;
		}
		result = 0;
		return result;
	}
	
	/**
	 * Compares the first eight bytes of both arrays and returns false at the first difference.
	 * Both arrays must hold at least eight bytes, or an ArrayIndexOutOfBoundsException is thrown.
	 * Longer arrays match when their first eight bytes agree.
	 */
	public static final boolean compareKeyID(byte[] ID1, byte[] ID2)
	{
		boolean result = false;
		int i = 0;
		result = false;
		
		for (i = 0; i <= 7; i++)
		{
			if (((int)ID2[i] & 0xFF) != ((int)ID1[i] & 0xFF))
				return result;
		}
		result = true;
		return result;
	}
	
	/**
	 * Equal when the lengths match and every byte agrees. Null counts as length 0, so two nulls,
	 * or null and an empty array, compare equal.
	 */
	public static final boolean compareKeyFP(byte[] FP1, byte[] FP2)
	{
		boolean result = false;
		int i = 0;
		result = false;
		if (((FP1 != null) ? FP1.length : 0) != ((FP2 != null) ? FP2.length : 0))
			return result;
		for (i = 0; i <= ((FP1 != null) ? FP1.length : 0) - 1; i++)
		{
			if (((int)FP2[i] & 0xFF) != ((int)FP1[i] & 0xFF))
				return result;
		}
		result = true;
		return result;
	}
	
	/**
	 * Compares key IDs of 8 or 4 bytes. Equal lengths compare all bytes. When one ID is 4 bytes
	 * and the other 8, the 4 bytes are matched against bytes 4–7 of the longer one, the bytes
	 * keyID2Str prints when OnlyLowBytes is true. Any other pair of lengths, null included,
	 * returns false. The do { } while (false) only gives the length checks a block to break out
	 * of.
	 */
	public static final boolean compareKeyIDArrays(byte[] ID1, byte[] ID2)
	{
		boolean result = false;
		int Start1 = 0;
		int Start2 = 0;
		int Idx1 = 0;
		int Idx2 = 0;
		int ToCompare = 0;
		result = false;
		Start1 = 0;
		Start2 = 0;
		do
		{
			if ((((ID1 != null) ? ID1.length : 0) == 8) && (((ID2 != null) ? ID2.length : 0) == 8))
			{
				ToCompare = 8;
				break;
			}
			if ((((ID1 != null) ? ID1.length : 0) == 4) && (((ID2 != null) ? ID2.length : 0) == 4))
			{
				ToCompare = 4;
				break;
			}
			if (((((ID1 != null) ? ID1.length : 0) == 4) && (((ID2 != null) ? ID2.length : 0) == 8)) || ((((ID1 != null) ? ID1.length : 0) == 8) && (((ID2 != null) ? ID2.length : 0) == 4)))
			{
				ToCompare = 4;
				if (((ID1 != null) ? ID1.length : 0) != 4)
					Start1 = 4;
				else
					Start2 = 4;
				break;
			}
			return result;
		}
		while (false);
		Idx1 = Start1;
		Idx2 = Start2;
		
		for (; ToCompare > 0; ToCompare--)
		{
			if (((int)ID2[Idx2] & 0xFF) != ((int)ID1[Idx1] & 0xFF))
				return result;
			Idx1++;
			Idx2++;
		}
		result = true;
		return result;
	}
	
	/**
	 * Looks Alg up in the first nine entries of SBPGPConstants.SKAlgorithms and returns the name
	 * at the same position in SKAlgorithmNames. The two tables must therefore stay parallel and
	 * hold at least nine entries. Returns "Unknown" when nothing matches.
	 */
	public static final String getSymmetricKeyAlgorithmName(int Alg)
	{
		String result = "";
		int I1 = 0;
		result = "Unknown";
		
		for (I1 = 0; I1 <= 8; I1++)
		{
			if (SBPGPConstants.SKAlgorithms[I1] == Alg)
			{
				result = SBPGPConstants.SKAlgorithmNames[I1];
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Reverse of getSymmetricKeyAlgorithmName over the same nine positions. Name is compared with
	 * SBStrUtils.compareText after both strings are converted to ANSI strings. Returns -1, which
	 * is not an algorithm number, when nothing matches; if names repeat, the first matching
	 * position wins.
	 */
	public static final int getSymmetricKeyAlgorithmByName(String Name)
	{
		int result = 0;
		int I1 = 0;
		result = -1;
		
		for (I1 = 0; I1 <= 8; I1++)
		{
			if (SBStrUtils.compareText(system.fpc_unicodestr_to_ansistr(SBPGPConstants.SKAlgorithmNames[I1],(short) 0), system.fpc_unicodestr_to_ansistr(Name,(short) 0)) == 0)
			{
				result = SBPGPConstants.SKAlgorithms[I1];
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Builds a PKCS#1 v1.5 block as long as Modulus without its leading zero bytes: 0x00, the
	 * block type, padding, 0x00, then Data at the end. Type 1 pads with 0xFF and type 2 with
	 * random non-zero bytes; other types throw EElPGPException. Data must be at least 11 bytes
	 * shorter than the modulus, which leaves at least 8 padding bytes. Example: a 128-byte modulus
	 * and 20-byte Data put padding at 2–106, the zero at 107 and Data at 108–127.
	 */
	public static final byte[] formatPKCS1(byte[] Modulus, byte[] Data, byte b)
	{
		short BlockType = (short)((int)b & 0xFF);
		byte[] result = new byte[0];
		int I = 0;
		int Size = 0;
		int DataLen = 0;
		I = 0;
		Size = ((Modulus != null) ? Modulus.length : 0);
		while (I < ((Modulus != null) ? Modulus.length : 0))
		{
			if (!(((int)Modulus[I] & 0xFF) == 0))
				break;
			I++;
			Size--;
		}
		if ((((Data != null) ? Data.length : 0) + 11) <= Size)
		{
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = result;
				SBUtils.setLength(holder1,Size);
				result = holder1[0];
			}
			DataLen = (Data != null) ? Data.length : 0;
			SBUtils.sbMove(Data, 0, result, Size - DataLen, DataLen);
			result[Size - DataLen - 1] = (byte)(0);
			result[0] = (byte)(0);
			switch (BlockType)
			{
				case 1:
					for (I = 2; I <= (Size - DataLen - 2); I++)
						result[I] = (byte)(255);
					break;
				case 2:
					for (I = 2; I <= (Size - DataLen - 2); I++)
						{
							// Draws again until the byte is non-zero, because a zero in the
							// padding would be taken as the separator by unformatPKCS1.
							do
							{
								result[I] = (byte)(SBRandom.sbRndGenerate(0) & 0xFF);
							}
							while (!(((int)result[I] & 0xFF) != 0));
						}
					break;
				default:
					throw new EElPGPException(SBStrUtils.format("Unknown block type: [%d]", new Object[] {(int) BlockType}));
			}
			result[1] = (byte)((BlockType) & 0xFF);
		}
		else
			throw new EElPGPException("Data size is to large");
		return result;
	}
	
	/**
	 * Converts Modulus to bytes with lIntToPointer at four bytes per Length unit and trims the
	 * buffer to the count it reports. It then delegates to the byte-array overload, which strips
	 * leading zeros, so the block length follows the modulus value rather than its word count.
	 */
	public static final byte[] formatPKCS1(TLInt Modulus, byte[] Data, byte b)
	{
		short BlockType = (short)((int)b & 0xFF);
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int Size = 0;
		try
		{
			Size = Modulus.Length << 2;
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = Buf;
				SBUtils.setLength(holder1,Size);
				Buf = holder1[0];
			}
			{
				byte[][] bufHolder = new byte[1][]; bufHolder[0] = Buf;
				int[] sizeHolder = new int[] {Size};
				SBUtils.lIntToPointer(Modulus, bufHolder, sizeHolder);
				Buf = bufHolder[0]; Size = sizeHolder[0];
			}
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = Buf;
				SBUtils.setLength(holder1,Size);
				Buf = holder1[0];
			}
			result = formatPKCS1(Buf, Data, (byte) BlockType);
		}
		finally
		{
			Buf = new byte[0];
		}
		return result;
	}
	
	/**
	 * Reverses formatPKCS1. It skips all leading zero bytes, so a block with or without its first
	 * 0x00 is accepted, and stores the next byte in BlockType[0]. It then skips the padding and
	 * one 0x00 separator and returns the rest. Type 1 padding must be 0xFF bytes ended by the
	 * separator; type 2 padding is anything up to the first 0x00. Other types, a missing
	 * separator, or empty or all-zero input throw EElPGPException. Example: 00 02 A B C 00 D E
	 * gives type 2 and D E.
	 */
	public static final byte[] unformatPKCS1(byte[] Data, byte[] BlockType)
	{
		byte[] result = new byte[0];
		int I = 0;
		I = 0;
		while (I < ((Data != null) ? Data.length : 0))
		{
			if (!(((int)Data[I] & 0xFF) == 0))
				break;
			I++;
		}
		if (I < ((Data != null) ? Data.length : 0))
		{
			// BlockType[0] is set before the type is checked, so it holds the byte read even when
			// the method then throws for an unknown type.
			BlockType[0] = (byte)((int)Data[I] & 0xFF);
			I++;
			switch (BlockType[0] & 0xFF)
			{
				case 1:
					while (I < ((Data != null) ? Data.length : 0))
					{
						if (!(((int)Data[I] & 0xFF) == 0xFF))
							break;
						I++;
					}
					if (I < ((Data != null) ? Data.length : 0) && ((int)Data[I] & 0xFF) == 0)
					{
						I++;
						{
							byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
							byte[][] holder1 = holder; holder1[0] = result;
							SBUtils.setLength(holder1,((Data != null) ? Data.length : 0) - I);
							result = holder1[0];
						}
						SBUtils.sbMove(Data, I, result, 0, (result != null) ? result.length : 0);
					}
					else
						throw new EElPGPException("Invalid PKCS1 padding");
					break;
				case 2:
					while (I < ((Data != null) ? Data.length : 0))
					{
						if (((int)Data[I] & 0xFF) == 0)
							break;
						I++;
					}
					if (I < ((Data != null) ? Data.length : 0))
					{
						I++;
						{
							byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
							byte[][] holder1 = holder; holder1[0] = result;
							SBUtils.setLength(holder1,((Data != null) ? Data.length : 0) - I);
							result = holder1[0];
						}
						SBUtils.sbMove(Data, I, result, 0, (result != null) ? result.length : 0);
					}
					else
						throw new EElPGPException("Invalid PKCS1 padding");
					break;
				default:
					throw new EElPGPException(SBStrUtils.format("Unknown block type: [%d]", new Object[] {BlockType[0] & 0xFF}));
			}
		}
		else
			throw new EElPGPException("Invalid PKCS1 padding");
		return result;
	}
	
	/**
	 * Converts Data to bytes the way formatPKCS1's TLInt overload converts the modulus, then
	 * delegates. BlockType passes through a copied holder, so the decoded type reaches the caller
	 * only when unformatting succeeds.
	 */
	public static final byte[] unformatPKCS1(TLInt Data, byte[] BlockType)
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int Size = 0;
		try
		{
			Size = Data.Length << 2;
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = Buf;
				SBUtils.setLength(holder1,Size);
				Buf = holder1[0];
			}
			{
				byte[][] bufHolder = new byte[1][]; bufHolder[0] = Buf;
				int[] sizeHolder = new int[] {Size};
				SBUtils.lIntToPointer(Data, bufHolder, sizeHolder);
				Buf = bufHolder[0]; Size = sizeHolder[0];
			}
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = Buf;
				SBUtils.setLength(holder1,Size);
				Buf = holder1[0];
			}
			{
				byte[] blockTypeHolder = {(byte)((int)BlockType[0] & 0xFF)};
				result = unformatPKCS1(Buf, blockTypeHolder);
				BlockType[0] = (byte)((int)blockTypeHolder[0] & 0xFF);
			}
		}
		finally
		{
			Buf = new byte[0];
		}
		return result;
	}
	
	/**
	 * Returns 1, 2 or 3 when OID equals the secp256r1, secp384r1 or secp521r1 OID constant,
	 * compared by content, and 0 otherwise. oidByPGPCurve, bitsInPGPCurve, hashAlgorithmByPGPCurve
	 * and symmetricAlgorithmByPGPCurve use the same 1–3 numbering.
	 */
	public static final int pgpCurveByOID(byte[] OID)
	{
		int result = 0;
		if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1)))
			result = 1;
		else
		{
			if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1)))
				result = 2;
			else
			{
				if (SBUtils.compareContent(OID, TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1)))
					result = 3;
				else
					result = 0;
			}
		}
		return result;
	}
	
	/**
	 * Inverse of pgpCurveByOID; 0 and other unknown numbers give SBUtils.emptyArray() instead of
	 * an exception.
	 */
	public static final byte[] oidByPGPCurve(int Curve)
	{
		byte[] result = new byte[0];
		switch (Curve)
		{
			case 1:
				result = TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1);
				return result;
			case 2:
				result = TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1);
				return result;
			case 3:
				result = TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1);
				return result;
		}
		result = SBUtils.emptyArray();
		return result;
	}
	
	/**
	 * Up to 256 bits gives curve 1, 257–384 gives 2, and anything larger, including values beyond
	 * 521, gives 3; zero and negative Bits give 1. Example: 521 gives 3, which bitsInPGPCurve maps
	 * back to 521.
	 */
	public static final int pgpCurveByBits(int Bits)
	{
		int result = 0;
		if (Bits > 256)
		{
			if (Bits > 384)
				result = 3;
			else
				result = 2;
		}
		else
			result = 1;
		return result;
	}
	
	/**
	 * Field size in bits for curves 1–3. Other numbers throw, while the hash and symmetric lookups
	 * below fall back to curve 1's choice.
	 */
	public static final int bitsInPGPCurve(int Curve)
	{
		int result = 0;
		switch (Curve)
		{
			case 1:
				result = 256;
				break;
			case 2:
				result = 384;
				break;
			case 3:
				result = 521;
				break;
			default:
				throw new EElPGPException("Unsupported elliptic curve");
		}
		return result;
	}
	
	/**
	 * Hash numbers 8, 9 and 10 for curves 1–3; for these numbers addPKCS1Prefix uses the SHA-256,
	 * SHA-384 and SHA-512 prefixes. Unknown curves get 8.
	 */
	public static final int hashAlgorithmByPGPCurve(int Curve)
	{
		int result = 0;
		switch (Curve)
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
			default:
				result = 8;
		}
		return result;
	}
	
	/**
	 * Symmetric numbers 7, 8 and 9 for curves 1–3, which skGetKeySize gives 16-, 24- and 32-byte
	 * keys; unknown curves get 7.
	 */
	public static final int symmetricAlgorithmByPGPCurve(int Curve)
	{
		int result = 0;
		switch (Curve)
		{
			case 1:
				result = 7;
				break;
			case 2:
				result = 8;
				break;
			case 3:
				result = 9;
				break;
			default:
				result = 7;
		}
		return result;
	}
	
	/**
	 * Guesses the text encoding of Msg from its first eight bytes and sets BOMSize[0] to the
	 * length of any byte-order mark found. It returns 2 for plain 7-bit text or a UTF-8 mark, 3
	 * and 4 for UTF-16 big and little endian, 5 and 6 for UTF-32 big and little endian, matching
	 * the cases in unicodeMessageToUtf8, and 1 when no pattern fits. With fewer than 8 bytes it
	 * reads nothing and returns 100 with BOMSize[0] = 0.
	 */
	public static final int detectMessageEncoding(byte[] Msg, int Index, int Size, int[] BOMSize)
	{
		int result = 0;
		int i = 0;
		boolean Found = false;
		result = 100;
		BOMSize[0] = 0;
		if (Size >= 8)
		{
			Found = true;
			// When all eight bytes lie between 1 and 127, the text counts as 7-bit text and the
			// mark checks are skipped.
			for (i = 0; i <= 7; i++)
			{
				if (Found && ((int)Msg[Index + i] & 0xFF) < 128 && ((int)Msg[Index + i] & 0xFF) != 0)
					Found = true;
				else
					Found = false;
			}
			if (!Found)
			{
				// The mark checks run in this order, and the first match returns: EF BB BF, FE FF,
				// FF FE, 00 00 FE FF, FF FE 00 00. Each also requires the characters after the
				// mark to look like 7-bit text in that layout. Example: FE FF 00 41 00 42 00 43
				// returns 3 with a 2-byte mark.
				if ((((int)Msg[Index] & 0xFF) == 239) && (((int)Msg[Index + 1] & 0xFF) == 187) && (((int)Msg[Index + 2] & 0xFF) == 191))
				{
					Found = true;
					for (i = 3; i <= 7; i++)
					{
						if (Found && ((int)Msg[Index + i] & 0xFF) < 128)
							Found = true;
						else
							Found = false;
					}
					if (Found)
					{
						BOMSize[0] = 3;
						result = 2;
						return result;
					}
				}
				if ((((int)Msg[Index] & 0xFF) == 254) && (((int)Msg[Index + 1] & 0xFF) == 255))
				{
					Found = true;
					for (i = 1; i <= 3; i++)
					{
						if (Found && (((int)Msg[Index + (i << 1)] & 0xFF) == 0) && (((int)Msg[Index + (i << 1) + 1] & 0xFF) < 128))
							Found = true;
						else
							Found = false;
					}
					if (Found)
					{
						BOMSize[0] = 2;
						result = 3;
						return result;
					}
				}
				if ((((int)Msg[Index] & 0xFF) == 255) && (((int)Msg[Index + 1] & 0xFF) == 254))
				{
					Found = true;
					for (i = 1; i <= 3; i++)
					{
						if (Found && (((int)Msg[Index + (i << 1)] & 0xFF) < 128) && (((int)Msg[Index + (i << 1) + 1] & 0xFF) == 0))
							Found = true;
						else
							Found = false;
					}
					if (Found)
					{
						BOMSize[0] = 2;
						result = 4;
						return result;
					}
				}
				if ((((int)Msg[Index] & 0xFF) == 0) && (((int)Msg[Index + 1] & 0xFF) == 0) && (((int)Msg[Index + 2] & 0xFF) == 254) && (((int)Msg[Index + 3] & 0xFF) == 255))
				{
					if ((((int)Msg[Index + 4] & 0xFF) == 0) && (((int)Msg[Index + 5] & 0xFF) == 0) && (((int)Msg[Index + 6] & 0xFF) == 0) && (((int)Msg[Index + 7] & 0xFF) < 128))
						Found = true;
					else
						Found = false;
					if (Found)
					{
						BOMSize[0] = 4;
						result = 5;
						return result;
					}
				}
				if ((((int)Msg[Index] & 0xFF) == 255) && (((int)Msg[Index + 1] & 0xFF) == 254) && (((int)Msg[Index + 2] & 0xFF) == 0) && (((int)Msg[Index + 3] & 0xFF) == 0))
				{
					if ((((int)Msg[Index + 4] & 0xFF) < 128) && (((int)Msg[Index + 5] & 0xFF) == 0) && (((int)Msg[Index + 6] & 0xFF) == 0) && (((int)Msg[Index + 7] & 0xFF) == 0))
						Found = true;
					else
						Found = false;
					if (Found)
					{
						BOMSize[0] = 4;
						result = 6;
						return result;
					}
				}
				// Without a mark, the placement of zero bytes decides, tested in this order:
				// 32-bit big endian (three zeros then a 7-bit byte, twice), 32-bit little endian,
				// then 16-bit big and 16-bit little endian over four units. If none fits, the
				// result is 1.
				BOMSize[0] = 0;
				if ((((int)Msg[Index] & 0xFF) == 0) && (((int)Msg[Index + 1] & 0xFF) == 0) && (((int)Msg[Index + 2] & 0xFF) == 0) && (((int)Msg[Index + 3] & 0xFF) < 128)
						&& (((int)Msg[Index + 4] & 0xFF) == 0) && (((int)Msg[Index + 5] & 0xFF) == 0) && (((int)Msg[Index + 6] & 0xFF) == 0) && (((int)Msg[Index + 7] & 0xFF) < 128))
					result = 5;
				else
				{
					if ((((int)Msg[Index] & 0xFF) < 128) && (((int)Msg[Index + 1] & 0xFF) == 0) && (((int)Msg[Index + 2] & 0xFF) == 0) && (((int)Msg[Index + 3] & 0xFF) == 0)
							&& (((int)Msg[Index + 4] & 0xFF) < 128) && (((int)Msg[Index + 5] & 0xFF) == 0) && (((int)Msg[Index + 6] & 0xFF) == 0) && (((int)Msg[Index + 7] & 0xFF) == 0))
						result = 6;
					else
					{
						Found = true;
						for (i = 0; i <= 3; i++)
						{
							if (Found && (((int)Msg[Index + (i << 1)] & 0xFF) == 0) && (((int)Msg[Index + (i << 1) + 1] & 0xFF) < 128))
								Found = true;
							else
								Found = false;
						}
						if (!Found)
						{
							Found = true;
							for (i = 0; i <= 3; i++)
							{
								if (Found && (((int)Msg[Index + (i << 1)] & 0xFF) < 128) && (((int)Msg[Index + (i << 1) + 1] & 0xFF) == 0))
									Found = true;
								else
									Found = false;
							}
							if (!Found)
								result = 1;
							else
								result = 4;
						}
						else
							result = 3;
					}
				}
			}
			else
			{
				BOMSize[0] = 0;
				result = 2;
			}
		}
		return result;
	}
	
	/**
	 * Bytes per code unit for each encoding number from detectMessageEncoding. It gives 0 for 1,
	 * 100 and any other number, which unicodeMessageToUtf8 treats as nothing to convert.
	 */
	public static final int bytesInEncoding(int Encoding)
	{
		int result = 0;
		result = 0;
		switch (Encoding)
		{
			case 2:
				result = 1;
				break;
			case 3:
			case 4:
				result = 2;
				break;
			case 5:
			case 6:
				result = 4;
				break;
		}
		return result;
	}
	
	/**
	 * Converts Size[0] bytes of Msg from Index, in the given encoding, to UTF-8 at
	 * OutBuf[OutIndex], with OutSize[0] as the room available. When OutSize[0] is 0 or OutBuf is
	 * empty, it converts nothing and sets OutSize[0] to the estimate Size[0] / unitBytes + 8, for
	 * the caller to allocate before calling again, as isCleartextMessage does. Encoding 2 is
	 * copied unchanged, up to the smaller of the two sizes. On return, Size[0] holds the input
	 * bytes the loop advanced over and OutSize[0] the bytes written.
	 */
	public static final void unicodeMessageToUtf8(int Encoding, byte[] Msg, int Index, int[] Size, byte[] OutBuf, int OutIndex, int[] OutSize)
	{
		int unitBytes = 0;
		int j = 0;
		int k = 0;
		int m = 0;
		int n = 0;
		int Ch = 0;
		unitBytes = bytesInEncoding(Encoding);
		if (unitBytes != 0)
		{
			if (OutSize[0] == 0 || ((OutBuf != null) ? OutBuf.length : 0) == 0)
				OutSize[0] = Size[0] / unitBytes + 8;
			else
			{
				if (Encoding == 2)
				{
					unitBytes = (int)SBUtils.min(Size[0], OutSize[0]);
					SBUtils.sbMove(Msg, Index, OutBuf, OutIndex, unitBytes);
					Size[0] = unitBytes;
					OutSize[0] = unitBytes;
				}
				else
				{
					j = Index;
					n = Index + Size[0];
					k = OutIndex;
					m = OutIndex + OutSize[0];
					Ch = 0;
					// The loop runs only while a whole code unit remains, so a trailing partial
					// unit is not counted in Size[0] and can be passed again with more input.
					decodeLoop:
					while (j <= (n - unitBytes))
					{
						switch (Encoding)
						{
							// UTF-16 little endian
							case 4:
							{
								Ch = (int)Msg[j] & 0xFF;
								Ch = Ch | ((((int)Msg[j + 1] & 0xFF) << 8));
								// 55296–57343 is 0xD800–0xDFFF, the whole surrogate range. A unit
								// in this range is combined with the next one, which needs four
								// bytes left; otherwise the loop stops before it so the pair can
								// be retried with more input.
								if ((Ch >= 55296 && Ch <= 57343))
								{
									if (j <= (n - 4))
									{
										// Example: units 0xD83D and 0xDE00 give ((0x3D << 10) |
										// 0x200) + 0x10000 = 0x1F600.
										Ch = ((Ch - 55296) << 10) | (((((int)Msg[j + 2] & 0xFF) | (((int)Msg[j + 3] & 0xFF) << 8)) - 56320) & 0x3FF);
										Ch = Ch + 65536;
										j = j + 4;
									}
									else
										break decodeLoop;
								}
								else
									j = j + 2;
								break;
							}
							// UTF-16 big endian
							case 3:
							{
								Ch = (((int)Msg[j] & 0xFF) << 8);
								Ch = Ch | ((int)Msg[j + 1] & 0xFF);
								// Same surrogate handling as the little-endian case, reading each
								// unit high byte first.
								if ((Ch >= 55296 && Ch <= 57343))
								{
									if (j <= (n - 4))
									{
										Ch = ((Ch - 55296) << 10) | ((((((int)Msg[j + 2] & 0xFF) << 8) | ((int)Msg[j + 3] & 0xFF)) - 56320) & 0x3FF);
										Ch = Ch + 65536;
										j = j + 4;
									}
									else
										break decodeLoop;
								}
								else
									j = j + 2;
								break;
							}
							// UTF-32 little endian
							case 6:
								Ch = (int)Msg[j] & 0xFF;
								Ch = Ch | ((((int)Msg[j + 1] & 0xFF) << 8));
								Ch = Ch | ((((int)Msg[j + 2] & 0xFF) << 16));
								Ch = Ch | ((((int)Msg[j + 3] & 0xFF) << 24));
								j = j + 4;
								break;
							// UTF-32 big endian
							case 5:
								Ch = (((int)Msg[j] & 0xFF) << 24);
								Ch = Ch | ((((int)Msg[j + 1] & 0xFF) << 16));
								Ch = Ch | ((((int)Msg[j + 2] & 0xFF) << 8));
								Ch = Ch | ((int)Msg[j + 3] & 0xFF);
								j = j + 4;
								break;
							default:
								break decodeLoop;
						}
						// The output length follows the code point: 1 byte below 0x80, 2 below
						// 0x800, 3 below 0x10000, 4 below 0x200000. Each branch first checks that
						// the whole sequence fits before m and otherwise ends the loop.
						if ((Ch & 0xFFFFFFFFL) < 128)
						{
							if (m > k)
							{
								OutBuf[k] = (byte)((Ch) & 0xFF);
								k++;
							}
							else
								break;
						}
						else
						{
							if ((Ch & 0xFFFFFFFFL) < 2048)
							{
								if ((k + 1) < m)
								{
									OutBuf[k] = (byte)(((Ch >>> 6) | 0xC0) & 0xFF);
									OutBuf[k + 1] = (byte)(((Ch & 0x3F) | 0x80) & 0xFF);
									k = k + 2;
								}
								else
									break;
							}
							else
							{
								if ((Ch & 0xFFFFFFFFL) < 65536)
								{
									if ((k + 2) < m)
									{
										OutBuf[k] = (byte)(((Ch >>> 12) | 0xE0) & 0xFF);
										OutBuf[k + 1] = (byte)((((Ch >>> 6) & 0x3F) | 0x80) & 0xFF);
										OutBuf[k + 2] = (byte)(((Ch & 0x3F) | 0x80) & 0xFF);
										k = k + 3;
									}
									else
										break;
								}
								else
								{
									if ((Ch & 0xFFFFFFFFL) < 0x200000)
									{
										if ((k + 3) < m)
										{
											// Example: 0x1F600 becomes F0 9F 98 80, taking bits
											// 18–20, 12–17, 6–11 and 0–5 in turn.
											OutBuf[k] = (byte)(((Ch >>> 18) | 0xF0) & 0xFF);
											OutBuf[k + 1] = (byte)((((Ch >>> 12) & 0x3F) | 0x80) & 0xFF);
											OutBuf[k + 2] = (byte)((((Ch >>> 6) & 0x3F) | 0x80) & 0xFF);
											OutBuf[k + 3] = (byte)(((Ch & 0x3F) | 0x80) & 0xFF);
											k = k + 4;
										}
										else
											break;
									}
									else
									{
										// not representable: replaced with '?'
										if (m > k)
										{
											OutBuf[k] = (byte)('?');
											k++;
										}
										else
											break;
									}
								}
							}
						}
					}
					Size[0] = j - Index;
					OutSize[0] = k - OutIndex;
				}
			}
		}
		else
			OutSize[0] = 0;
	}
	
	/**
	 * Tells whether a message in the given encoding starts with the cleartext-signature marker
	 * SBPGPConstants.CLEARTEXT_ID once leading CR and LF bytes are skipped. It returns 1 when the
	 * marker is there and 0 when the first other byte is not '-' or the marker differs. It returns
	 * -1 when the input runs out first: empty input, only line breaks, or a cut-off marker. Input
	 * is converted to UTF-8 in chunks of up to 1024 bytes, so only as much as needed is decoded.
	 */
	public static final int isCleartextMessage(int Encoding, byte[] Msg, int Index, int Size)
	{
		byte[] UtfBuf = new byte[0];
		byte[] ClrTxtBuf = new byte[0];
		int result = 0;
		int i = 0;
		int j = 0;
		int Len = 0;
		int Processed = 0;
		int UtfProcessed = 0;
		result = -1;
		Processed = 0;
		UtfProcessed = 0;
		Len = 0;
		ClrTxtBuf = SBUtils.emptyArray();

		while (Size > Processed)
		{
			i = 1024;
			if ((Processed + i) > Size)
				i = Size - Processed;
			if (i <= 0)
				break;
			// j = 0 makes the first unicodeMessageToUtf8 call a size query; UtfBuf grows by that
			// estimate, and the second call decodes into the new space starting at Len.
			j = 0;
			{
				int[] sizeHolder = new int[] {i};
				int[] outSizeHolder = new int[] {j};
				unicodeMessageToUtf8(Encoding, Msg, Index + Processed, sizeHolder, UtfBuf, Len, outSizeHolder);
				i = sizeHolder[0]; j = outSizeHolder[0];
			}
			{
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = UtfBuf;
				SBUtils.setLength(holder1,Len + j);
				UtfBuf = holder1[0];
			}
			{
				int[] sizeHolder = new int[] {i};
				int[] outSizeHolder = new int[] {j};
				unicodeMessageToUtf8(Encoding, Msg, Index + Processed, sizeHolder, UtfBuf, Len, outSizeHolder);
				i = sizeHolder[0]; j = outSizeHolder[0];
			}
			Len = Len + j;
			Processed = Processed + i;
			{
				// Trims UtfBuf back to the bytes actually produced, so the scan below never reads
				// past decoded data.
				byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holder1 = holder; holder1[0] = UtfBuf;
				SBUtils.setLength(holder1,Len);
				UtfBuf = holder1[0];
			}
			// UtfProcessed persists across chunks, so bytes already scanned are not revisited when
			// more data arrives.
			while (Len > UtfProcessed)
			{
				if (((int)UtfBuf[UtfProcessed] & 0xFF) == (int)('\n') || ((int)UtfBuf[UtfProcessed] & 0xFF) == (int)('\r'))
					UtfProcessed++;
				else if (((int)UtfBuf[UtfProcessed] & 0xFF) != (int)('-'))
				{
					result = 0;
					return result;
				}
				else
				{
					ClrTxtBuf = TByteArrayConst.assign(SBPGPConstants.CLEARTEXT_ID);
					// not enough data yet: read the next chunk
					if (UtfProcessed + ((ClrTxtBuf != null) ? ClrTxtBuf.length : 0) > Len)
						break;
					if (SBUtils.compareMem(UtfBuf, UtfProcessed, ClrTxtBuf, 0, (ClrTxtBuf != null) ? ClrTxtBuf.length : 0))
						result = 1;
					else
						result = 0;
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Estimates how many bytes UTF-8 text in Msg would take in the target encoding by walking lead
	 * bytes. A lead below 128 takes 1 input byte, 128–223 two, 224–239 three, 240 and up four. For
	 * 16-bit encodings (3, 4) each character costs 2 bytes, or 4 for a four-byte sequence; for
	 * 32-bit encodings (5, 6) every character costs 4. Other encodings return Size. Example: "é"
	 * (C3 A9) gives 2 for encoding 3 and 4 for encoding 5.
	 */
	public static final int sizeOfMessageInEncoding(int Encoding, byte[] Msg, int Index, int Size)
	{
		int result = 0;
		int i = 0;
		int j = 0;
		switch (Encoding)
		{
			case 3:
			case 4:
			{
				i = Index;
				j = Index + Size;
				result = 0;
				while (j > i)
				{
					if (((int)Msg[i] & 0xFF) >= 128)
					{
						if (((int)Msg[i] & 0xFF) >= 224)
						{
							if (((int)Msg[i] & 0xFF) >= 240)
							{
								result = result + 4;
								i = i + 4;
							}
							else
							{
								result = result + 2;
								i = i + 3;
							}
						}
						else
						{
							result = result + 2;
							i = i + 2;
						}
					}
					else
					{
						result = result + 2;
						i++;
					}
				}
				break;
			}
			case 5:
			case 6:
			{
				i = Index;
				j = Index + Size;
				result = 0;
				while (j > i)
				{
					if (((int)Msg[i] & 0xFF) >= 128)
					{
						if (((int)Msg[i] & 0xFF) >= 224)
						{
							if (((int)Msg[i] & 0xFF) >= 240)
							{
								result = result + 4;
								i = i + 4;
							}
							else
							{
								result = result + 4;
								i = i + 3;
							}
						}
						else
						{
							result = result + 4;
							i = i + 2;
						}
					}
					else
					{
						result = result + 4;
						i++;
					}
				}
				break;
			}
			default:
				result = Size;
		}
		return result;
	}
	
	/**
	 * Only tab (9) and space (32) count; CR and LF are left to isEOL.
	 */
	public static final boolean isWhitespace(byte b)
	{
		short B = (short)((int)b & 0xFF);
		boolean result = false;
		if (B == 9 || B == 32)
			result = true;
		else
			result = false;
		return result;
	}
	
	public static final boolean isEOL(byte b)
	{
		short B = (short)((int)b & 0xFF);
		boolean result = false;
		if (B == (short)('\n') || B == (short)('\r'))
			result = true;
		else
			result = false;
		return result;
	}
	
	/**
	 * Bytes that may appear in an address: '-', '.', digits, '@', and ASCII letters ('@' through
	 * 'Z' is one range). userIDCorrespondsToEmail uses it to reject a match that sits inside a
	 * longer address.
	 */
	public static final boolean isEmailChar(byte b)
	{
		short B = (short)((int)b & 0xFF);
		boolean result = false;
		if ((B >= '-' && B <= '.') || (B >= '0' && B <= '9') || (B >= '@' && B <= 'Z') || (B >= 'a' && B <= 'z'))
			result = true;
		else
			result = false;
		return result;
	}
	
	public static final boolean userIDCorrespondsToEmail(String UserID, String Email)
	{
		String ULow = "";
		String ELow = "";
		boolean result = false;
		int P = 0;
		ULow = SBStrUtils.stringToLower(UserID);
		ELow = SBStrUtils.stringToLower(Email);
		P = SBStrUtils.stringIndexOf(ULow, ELow);
		if (P < 1)
			result = false;
		else
		{
			result = true;
			if (P > 1)
			{
				if (isEmailChar((byte) ULow.charAt(P - 1 - 1)))
					result = false;
			}
			if ((P + ((ELow == null)? 0 : ELow.length())) < (((ULow == null)? 0 : ULow.length())) && (isEmailChar((byte) ULow.charAt(P + ((ELow == null)? 0 : ELow.length()) - 1))))
				result = false;
		}
		return result;
	}
	
	/**
	 * Formats a key ID as hexadecimal, two digits per byte from SBUtils.intToHex. It prints all
	 * eight bytes (16 digits), or with OnlyLowBytes only bytes 4–7 (8 digits). KeyID needs at
	 * least eight bytes either way.
	 */
	public static final String keyID2Str(byte[] KeyID, boolean OnlyLowBytes)
	{
		String result = "";
		int I = 0;
		result = "";
		if (!OnlyLowBytes)
		{
			for (I = 0; I <= 3; I++)
			{
				result = result + SBUtils.intToHex(((int)KeyID[I] & 0xFF),2);
			}
		}
		
		for (I = 4; I <= 7; I++)
		{
			result = result + SBUtils.intToHex(((int)KeyID[I] & 0xFF),2);
		}
		return result;
	}
	
	/**
	 * Copies the first eight bytes of KeyID into a freshly sized 8-byte array; longer input is cut
	 * to eight bytes.
	 */
	public static final byte[] keyID2Array(byte[] KeyID)
	{
		byte[] result = new byte[0];
		{
			byte[][] holder = new byte[1][]; system.fpc_initialize_array_dynarr(holder, 0);
			byte[][] holder1 = holder; holder1[0] = result;
			SBUtils.setLength(holder1,8);
			result = holder1[0];
		}
		SBUtils.sbMove(KeyID, 0, result, 0, (result != null) ? result.length : 0);
		return result;
	}
	
	public static final String keyFP2Str(byte[] KeyFP)
	{
		String result = "";
		result = SBUtils.beautifyBinaryString(SBUtils.binaryToString(KeyFP), (char) ':');
		return result;
	}
	
	/**
	 * Display names for public-key numbers; unlisted numbers give "Unknown".
	 */
	public static final String pkAlg2Str(int Alg)
	{
		String result = "";
		switch (Alg)
		{
			case 1:
				result = "RSA";
				break;
			case 2:
				result = "RSA (encrypt-only)";
				break;
			case 3:
				result = "RSA (sign-only)";
				break;
			case 16:
				result = "Elgamal (encrypt-only)";
				break;
			case 17:
				result = "DSA";
				break;
			case 18:
				result = "";
				break;
			case 19:
				result = "";
				break;
			case 20:
				result = "Elgamal";
				break;
			default:
				result = "Unknown";
		}
		return result;
	}
	
	/**
	 * Display names for hash numbers; str2HashAlg maps these strings back to the same numbers.
	 */
	public static final String hashAlg2Str(int Alg)
	{
		String result = "";
		switch (Alg)
		{
			case 1:
				result = "";
				break;
			case 2:
				result = "SHA1";
				break;
			case 3:
				result = "RIPEMD160";
				break;
			case 8:
				result = "SHA256";
				break;
			case 9:
				result = "SHA384";
				break;
			case 10:
				result = "SHA512";
				break;
			case 11:
				result = "SHA224";
				break;
			case 12:
				result = "SHA3-256";
				break;
			case 13:
				result = "SHA3-384";
				break;
			case 14:
				result = "SHA3-512";
				break;
			default:
				result = "";
		}
		return result;
	}
	
	/**
	 * Inverse of hashAlg2Str through exact string comparisons; names it does not know give -1.
	 */
	public static final int str2HashAlg(String Alg)
	{
		int result = 0;
		if (system.fpc_unicodestr_compare_equal(Alg, "") == 0)
			result = 1;
		else
		{
			if (system.fpc_unicodestr_compare_equal(Alg, "SHA1") == 0)
				result = 2;
			else
			{
				if (system.fpc_unicodestr_compare_equal(Alg, "RIPEMD160") == 0)
					result = 3;
				else
				{
					if (system.fpc_unicodestr_compare_equal(Alg, "SHA224") == 0)
						result = 11;
					else
					{
						if (system.fpc_unicodestr_compare_equal(Alg, "SHA256") == 0)
							result = 8;
						else
						{
							if (system.fpc_unicodestr_compare_equal(Alg, "SHA384") == 0)
								result = 9;
							else
							{
								if (system.fpc_unicodestr_compare_equal(Alg, "SHA512") == 0)
									result = 10;
								else
								{
									if (system.fpc_unicodestr_compare_equal(Alg, "SHA3-256") == 0)
										result = 12;
									else
									{
										if (system.fpc_unicodestr_compare_equal(Alg, "SHA3-384") == 0)
											result = 13;
										else
										{
											if (system.fpc_unicodestr_compare_equal(Alg, "SHA3-512") == 0)
												result = 14;
											else
												result = -1;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Display names for compression numbers; unlisted numbers give "Unknown".
	 */
	public static final String comprAlg2Str(int Alg)
	{
		String result = "";
		switch (Alg)
		{
			case 0:
				result = "Uncompressed";
				break;
			case 1:
				result = "ZIP";
				break;
			case 2:
				result = "";
				break;
			case 3:
				result = "";
				break;
			default:
				result = "Unknown";
		}
		return result;
	}
	
	/**
	 * Removes null items in place. i advances only when the item is kept, because removeAt shifts
	 * the next item into slot i. Example: [a, null, null, b] becomes [a, b].
	 */
	public static final void packList(ArrayList List)
	{
		int i = 0;
		i = 0;
		while (i < List.getCount())
		{
			if (List.getItem(i) == null)
				List.removeAt(i);
			else
				i++;
		}
	}
	
	/**
	 * Multiplies in int arithmetic, so values beyond ±24855 days wrap around; 24855 days is
	 * 2147472000 seconds, just below 2^31.
	 */
	public static final int convertDaysToSeconds(int Value)
	{
		int result = 0;
		result = Value * convertDaysToSecondsSecsPerDay;
		return result;
	}
	
	/**
	 * Integer division truncates toward zero: 86399 seconds gives 0 days, 172800 gives 2, and -1
	 * gives 0.
	 */
	public static final int convertSecondsToDays(int Value)
	{
		int result = 0;
		result = Value / convertSecondsToDaysSecsPerDay;
		return result;
	}
	
	/**
	 * Converts Password to bytes in the charset named by OpenPGPPasswordCharset. The string is
	 * taken as UTF-16LE bytes, labelled "unicode" for the TPlConverter, converted, and returned as
	 * raw bytes. Null or empty passwords give SBUtils.emptyArray() without creating a converter.
	 * The converter is freed in every case, but the two strings are released only when the
	 * conversion completes.
	 */
	public static final byte[] encodePassword(String Password)
	{
		byte[] result = new byte[0];
		AnsistringClass Buf = null;
		AnsistringClass Dst = null;
		TPlConverter Converter = null;
		
		if (((Password == null)? 0 : Password.length()) != 0)
		{
			Converter = new TPlConverter();
			try
			{
				Converter.setSrcCharsetName("unicode");
				Converter.setDstCharsetName(SBPGPUtils.OpenPGPPasswordCharset);
				Buf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Password));
				{
					AnsistringClass[] dstHolder = new AnsistringClass[] {Dst};
					Converter.convert(Buf, dstHolder, ((short) (0)));
					Dst = dstHolder[0];
				}
				result = SBUtils.bytesOfAnsiString(Dst);
				SBUtils.releaseString(new AnsistringClass[] {Dst});
				SBUtils.releaseString(new AnsistringClass[] {Buf});
			}
			finally
			{
				{
					Object[] converterHolder = new Object[] {Converter};
					SBUtils.freeAndNil(converterHolder);
					Converter = (TPlConverter) converterHolder[0];
				}
			}
		}
		else
			result = SBUtils.emptyArray();
		return result;
	}
	
	public static final void tickCounter()
	{
		G_TickCounter++;
	}
	
	/**
	 * Maps a 6-bit value to its Base64 character: 0–25 to 'A'–'Z', 26–51 to 'a'–'z', 52–61 to
	 * '0'–'9', 62 to '+', and every value above 62 to '/'. Example: 46 gives 'a' + 20 = 'u'.
	 */
	static final byte base64Digit(int I)
	{
		short result = 0;
		if (I >= 26)
		{
			if (I >= 52)
			{
				if (I >= 62)
				{
					if (I != 62)
						result = (short)('/');
					else
						result = (short)('+');
				}
				else
					result = (short)((I + ((int)'0') - 52) & 0xFF);
			}
			else
				result = (short)((I + ((int)'a') - 26) & 0xFF);
		}
		else
			result = (short)((I + ((int)'A')) & 0xFF);
		return (byte)(result);
	}

	private static final void finalizeImplicit() {
	}
}
