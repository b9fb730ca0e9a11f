/*
 * Holds package-level static helpers for the SSH client and the static tables they read. There is
 * a tick counter, an MD5 digest, length-prefixed byte-string encoding, forward and backward
 * byte-pattern search, and a trimmer for leading zero bytes. Byte arrays passed by reference use
 * one-element array wrappers: the helper changes slot 0 and the caller reads it back. Two static
 * initializers fill the auth-type arrays and then the server identification constants, running in
 * textual order when the class loads.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

//--------------------------------------------------------------------------------
// TElSSHClient and related classes - SSH Client and its components
//--------------------------------------------------------------------------------

	final public class SBSSHClient {

	///////////////////////////////////////////////////////////////////////////////
	// Simple functions
	//

	final static void  /* procedure */ tickCounter()      
	{
		// Increments without any bound or wraparound check.
		G_TickCounter ++;
	}

	/**
	 * Digests Buffer in one pass and returns the hash bytes.
	 */
	final static byte [] /* function */ hashMD5(final byte [] Buffer /* const */ )    
	{
		byte [] result = new byte[0];
		TElHashFunction Hash = 
			null;

		// 28930 selects the MD5 algorithm
		Hash = new TElHashFunction(
			28930, 
			null);
		// The finally frees the hash object even when update or finish throws.
		try
		{
			Hash.update(Buffer);
			result = Hash.finish();
		}
		finally
		{
			// freeAndNil takes its argument by reference, so the one-element array carries the
			// reference in and the cleared value back.
			Object[] HashRef = new Object[] { Hash };
			SBUtils.freeAndNil(HashRef);
			Hash = (TElHashFunction)HashRef[0];
		}
		return result;
	}

	/**
	 * Writes S behind a 4-byte big-endian length. A zero byte is inserted first when S's top bit
	 * is set. Examples: [7F] gives 00 00 00 01 7F, [80] gives 00 00 00 02 00 80, and an empty S
	 * gives 00 00 00 00.
	 */
	final static byte[] /* function */ writeInt(final byte [] S /* const */ )
	{
		byte[] Result = new byte[0];
		byte[] Tmp1 = new byte[0];
		byte[] Tmp2 = new byte[0];
		int Size = 0;
		boolean F;

		Size = S != null? S.length : 0;
		F = false;
		// The extra zero byte keeps a high first byte from reading as a negative number, and the
		// length counts it.
		if ((S != null? S.length : 0)> 0 && (S[0]& 0xff)>= 0x80)
		{
			Size ++;
			F = true;
		}
		// setLength works through the wrapper, so the resized array is read back from slot 0.
		byte[][] ResultRef = new byte[][] { Result };
		SBUtils.setLength(ResultRef,4);
		Result = ResultRef[0];
		Result[0] = (byte)(Size >>> 24 & 0xFF);
		Result[1] = (byte)(Size >>> 16&0xff);
		Result[2] = (byte)(Size >>> 8 & 0xff);
		Result[3] = (byte)(Size & 0xff);
		Tmp1 = Result;

		if (!F)
			Result = SBUtils.sbConcatArrays(Tmp1, S);
		else
		{
			// Tmp2 is the single zero byte placed between the length and S.
			Tmp2 = SBUtils.getByteArrayFromByte((byte)0);
			Result = SBUtils.sbConcatMultipleArrays(new byte[][] {
					Tmp1, Tmp2, S
			});
			byte[][] Tmp2Ref = new byte[][] { Tmp2 };
			SBUtils.releaseArray(Tmp2Ref);
			Tmp2 = Tmp2Ref[0];
		}
		byte[][] Tmp1Ref = new byte[][] { Tmp1 };
		SBUtils.releaseArray(Tmp1Ref);
		Tmp1 = Tmp1Ref[0];
		return Result;
	}

	/**
	 * Returns the first index at which SubStrSize bytes of SubStr match Str, or -1. If SubStrSize
	 * exceeds Size the loop never runs and the result is -1.
	 */
	final static int /* function */ memPos(
			final byte [] SubStr, int SubStrSize /* const */ ,
			final byte [] Str, int Size /* const */ )
	{
		int Result = 0;
		int I = 0;

		// -1 stays as the result when no position matches.
		Result = -1;
		// substr < str
		for(I =  0; I <= (Size - SubStrSize); I++)
		{
			if (SBUtils.compareMem(SubStr, 0, Str, I, SubStrSize))
			{
				Result = I;
				break;
			}
		}
		return Result;
	}

	/**
	 * Same match as memPos but scans from the last possible start, Size minus SubStrSize, down to
	 * 0, so it finds the rightmost match.
	 */
	final static int /* function */ lastMemPos(
			final byte [] SubStr, int SubStrSize /* const */ ,
			final byte [] Str, int Size /* const */ )
	{
		int Result = 0;
		int I = 0;

		Result = -1;
		for(I = (Size - SubStrSize); I >= 0; I--)
		{
			if (SBUtils.compareMem(SubStr, 0, Str, I, SubStrSize))
			{
				Result = I;
				break;
			}
		}
		return Result;
	}

	/**
	 * On a tie A is returned.
	 */
	final static int /* function */ max(int A /* const */, int B /* const */ )
	{
		int Result = 0;

		if (B > A)
			Result = B;
		else
			Result = A;
		return Result;
	}

	/**
	 * Rewrites Value[0] to at most ValLength bytes with leading zero bytes removed. Unless
	 * StripLeading is set, it keeps one zero in front of a first byte above 0x80.
	 */
	final static void /* procedure */ trimValueEx(
			final byte [][] Value, boolean StripLeading, final int ValLength /* const */ )
	{
		int Index = 0;
		int Trg = 0;
		int ml = 0;
		int NewLen = 0;

		// An empty array is left as it is.
		if ((Value[0] != null? Value[0].length : 0)== 0)
			return;

		// trim leading zeros
		ml = SBUtils.min((Value[0] != null? Value[0].length : 0),ValLength);
		// Index ends at the count of leading zero bytes within the first ml bytes.
		Index = 0;
		while(true)
		{
			if (Index > ml - 1 || (Value[0][Index]& 0xff)!= 0)
				break;
			Index ++;
		}
		// Example with [00 00 90 01] and ValLength 4: ml is 4, Index is 2 and NewLen is 2. Because
		// 0x90 is above 0x80 and StripLeading is false, the result is [00 90 01]. With
		// StripLeading set it becomes [90 01].
		if (Index > 0)
		{
			Trg = 0;
			NewLen = ml - Index;
			// check if trimming leading bit is allowed
			if ((NewLen > 0 && (Value[0][Index]& 0xff)> 0x80) || (Value[0] != null? Value[0].length : 0)== 0)
			{
				// padding it with zero leading bit
				if (!StripLeading)
				{
					// Trg 1 leaves slot 0 for the zero byte, and the data is moved to start at
					// index 1.
					Trg ++;
					NewLen ++;
					if (Trg + (ml - Index)< NewLen)
						SBUtils.setLength(Value,NewLen);
					Value[0][0] = (byte)0;
				}
				else
				{
					if (Trg + (ml - Index)< NewLen)
						SBUtils.setLength(Value,NewLen);
				}
			}
			// Moves the significant bytes from Index down to Trg. The array is then cut to NewLen.
			SBUtils.sbMove(Value[0], Index, Value[0], Trg, ml - Index);
			if (Trg + (ml - Index)>= NewLen)
				SBUtils.setLength(Value,NewLen);
		}
		else
		{
			// check if trimming leading bit is allowed
			if ((Value[0] != null? Value[0].length : 0)> 0 && (Value[0][Index]& 0xff)> 0x80 || (Value[0] != null? Value[0].length : 0)== 0)
			{
				// padding it with zero leading bit
				if (!StripLeading)
				{
					// With no leading zeros and a first byte above 0x80, the array is resized to
					// ValLength plus 1 and the data is shifted up one place behind a zero byte.
					NewLen = SBUtils.min((Value[0] != null? Value[0].length : 0),ValLength);
					SBUtils.setLength(Value,ValLength + 1);
					SBUtils.sbMove(Value[0], 0, Value[0], 1, NewLen);
					Value[0][0] = (byte)0;
				}
				else
					SBUtils.setLength(Value,ValLength);
			}
			else
				SBUtils.setLength(Value,ValLength);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//

	private static final void finalizeImplicit()     
	{
	}

	///////////////////////////////////////////////////////////////////////////////
	// Server identification strings
	//

	static TByteArrayConst TECTIA_ID = 
			new  TByteArrayConst();
	/**
	 * Each identification constant starts empty and is filled in the last static block.
	 */
	static TByteArrayConst TECTIA_ID2 = 
			new  TByteArrayConst();
	static TByteArrayConst FREESSHD_ID = 
			new  TByteArrayConst();
	static TByteArrayConst TECTIA_ES_ID = 
			new  TByteArrayConst();
	static TByteArrayConst FRESSH_ID = 
			new  TByteArrayConst();
	static TByteArrayConst GLOBALSCAPESSH_ID = 
			new  TByteArrayConst();
	static TByteArrayConst OPENSSH_ID = 
			new  TByteArrayConst();
	static TByteArrayConst MIKROTIK29_ID = 
			new  TByteArrayConst();
	static TByteArrayConst WSFTP_ID = 
			new  TByteArrayConst();
	static TByteArrayConst MODSFTP_ID = 
			new  TByteArrayConst();
	static TByteArrayConst PMPSERVER_ID = 
			new  TByteArrayConst();
	static TByteArrayConst ZSERVER_ID = 
			new  TByteArrayConst();
	static TByteArrayConst F7U12_ID = 
			new  TByteArrayConst();

	///////////////////////////////////////////////////////////////////////////////
	// Consts
	//   

	public static final byte SSH_OPEN_ADMINISTRATIVELY_PROHIBITED = 1;

	/**
	 * Sets the size of both AuthTypeNames and AuthTypeConsts, so the two arrays share indices 0 to
	 * 4.
	 */
	final static byte AuthTypeCount = (byte)5;
	static String[] AuthTypeNames = new String[AuthTypeCount];
	static int[] AuthTypeConsts = new int[AuthTypeCount];
	static
	{
		AuthTypeNames[0] = "keyboard-interactive";
		AuthTypeNames[1] = "publickey";
		AuthTypeNames[2] = "password";
		AuthTypeNames[3] = "hostbased";
		AuthTypeNames[4] = "publickey";
		system.fpc_tcon_longint_array_from_string("", AuthTypeConsts, 0, 5);
	}

	///////////////////////////////////////////////////////////////////////////////
	// Initialization data
	//

	static long G_TickCounter = (long)0;
	static int tickCounterMaxCount = 16;
	static 
	{
		// The same pattern repeats for each ID: the literal bytes become a new constant, and
		// fpcDeepCopy copies it into the field declared above.
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"SSH Secure Shell",(short)0
				))).fpcDeepCopy(TECTIA_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"SSH Tectia Server",(short)0
				))).fpcDeepCopy(TECTIA_ID2);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"",(short)0
				))).fpcDeepCopy(FREESSHD_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"SSH Secure Shell Toolkit",(short)0
				))).fpcDeepCopy(TECTIA_ES_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"",(short)0
				))).fpcDeepCopy(FRESSH_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"GlobalScape",(short)0
				))).fpcDeepCopy(GLOBALSCAPESSH_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"OpenSSH",(short)0
				))).fpcDeepCopy(OPENSSH_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"Mikrotik_v2.9",(short)0
				))).fpcDeepCopy(MIKROTIK29_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"WS_FTP",(short)0
				))).fpcDeepCopy(WSFTP_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"",(short)0
				))).fpcDeepCopy(MODSFTP_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"",(short)0
				))).fpcDeepCopy(PMPSERVER_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"zFTPServer",(short)0
				))).fpcDeepCopy(ZSERVER_ID);
		TByteArrayConst.assign(SBUtils.createByteArrayConst(
				AnsistringClass.CreateFromLiteralStringBytes(
				"",(short)0
				))).fpcDeepCopy(F7U12_ID);
	}

}
