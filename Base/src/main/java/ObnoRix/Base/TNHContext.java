package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The running state of UMAC's NH layer (SBUMAC): the NH key, the partial 64-byte block, one
 * 64-bit sum per stream, the bytes hashed so far (also the key offset) and the fill of Data.
 */
public class TNHContext extends FpcBaseRecordType {
	public byte[] NH_Key;
	public byte[] Data = new byte[SBUMAC.HASH_BUF_BYTES];
	public long[] State;
	public int Bytes_Hashed;
	public int Next_Data_Empty;
}
