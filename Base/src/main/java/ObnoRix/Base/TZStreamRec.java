package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The stream record of SBZUncompressUnit's inflate, as zlib's z_stream: input is taken from
 * next_in at next_in_index (avail_in bytes) and output goes to next_out at next_out_index
 * (avail_out bytes of room); inflate moves the indexes and counts on. state is the inflater's
 * own state, set by inflateInit2_.
 */
public class TZStreamRec extends FpcBaseRecordType
{
	public byte[] next_in;
	public int next_in_index;
	public int avail_in;
	public int total_in;
	public byte[] next_out;
	public int next_out_index;
	public int avail_out;
	public int total_out;
	public String msg = "";
	public Object state;
	public int data_type;
	public int adler;
}
