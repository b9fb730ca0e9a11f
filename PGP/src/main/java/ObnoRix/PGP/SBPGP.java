/*
 * Holds the writer and reader option constants for the PGP layer, plus three setLength helpers.
 * Each helper resizes the array held in slot 0 of a one-element holder array, so the caller sees
 * the resized array afterwards.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.system;

public final class SBPGP
 {
	/**
	 * Writer values are distinct powers of two, so they can be OR-ed together, e.g. ENCRYPT|ARMOR
	 * = 20.
	 */
	final static byte SB_PGP_WRITER_ENVELOPE = 1;
	final static byte SB_PGP_WRITER_COMPRESS = 2;
	final static byte SB_PGP_WRITER_ENCRYPT = 4;
	final static byte SB_PGP_WRITER_SIGN = 8;
	final static byte SB_PGP_WRITER_ARMOR = 16;
	final static byte SB_PGP_WRITER_SIGN_CLEARTEXT = 32;
	final static short SB_PGP_WRITER_USESYMENCPRO = 1024;
	final static short SB_PGP_WRITER_USEONEPASSSIG = 2048;
	/**
	 * Reader values run from 1 to 7 and overlap as bits (DECRYPT 3 = 1|2), so each one is a single
	 * code to compare, not a flag to combine.
	 */
	final static byte SB_PGP_READER_UNENVELOPE = 1;
	final static byte SB_PGP_READER_DECOMPRESS = 2;
	final static byte SB_PGP_READER_DECRYPT = 3;
	final static byte SB_PGP_READER_DEARMOR = 4;
	final static byte SB_PGP_READER_VERIFY_CLEARTEXT = 5;
	final static byte SB_PGP_READER_VERIFY_ONEPASS = 6;
	final static byte SB_PGP_READER_VERIFY_CANONICAL = 7;

static final void setLength(TElPGPSignature[][] arr, 
	int aLength)
{
	arr[0] =
 (TElPGPSignature[])
 system.fpc_setlength_dynarr_generic(arr[0], 
	new TElPGPSignature[aLength], 
	false, 
	true)
 ;
}

static final void setLength(TSBPGPSignatureValidity[][] arr, 
	int aLength)
{
	TSBPGPSignatureValidity[] array;
	array = arr[0];
	TSBPGPSignatureValidity[] newArray = new TSBPGPSignatureValidity[aLength];
	// Slots added by growing the array start as svValid.
	system.fpc_initialize_array_object(newArray, 0, 
	TSBPGPSignatureValidity.svValid);
	arr[0] =
 (TSBPGPSignatureValidity[])
 system.fpc_setlength_dynarr_generic(array, 
	newArray, 
	false, 
	true)
 ;
}

final static void setLength(byte[][][] arr, 
	int aLength)
{
	arr[0] =
 (byte[][])
 system.fpc_setlength_dynarr_multidim(arr[0], 
	new byte[aLength][8], 
	false, 
	2, 
	'B')
 ;
}

}
