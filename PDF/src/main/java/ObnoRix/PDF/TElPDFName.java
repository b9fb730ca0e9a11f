/*
 * Keeps a PDF name as its raw bytes in FData. rName decodes them and records in ftypeerr whether
 * they parse, and wName encodes a string back into the "/..." form. setData re-parses on every
 * assignment so ftypeerr stays current, and getName and setName go through the same decode and
 * encode pair.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

public class TElPDFName extends TElPDFObject {
	/**
	 * Succeeds only if the data is at least two bytes long, starts with '/', and every later byte
	 * up to the end is a plain name byte or a valid '#' escape. Any other input returns "" with
	 * ftypeerr true. Example: "/A#20B" decodes to the bytes A, 0x20, B.
	 */
	protected final String rName() {
		String result = "";
		byte[] nameBuf = new byte[0];
		int nameLen = 0;
		int pos = 0;
		int code = 0;
		result = "";
		// The error flag is raised first and cleared only on the path that reaches the end of the
		// data.
		super.ftypeerr = true;
		if(((super.FData != null) ? super.FData.length : 0) < 2) {
			return result;
		}
		if((super.FData[0] & 0xFF) != '/') {
			return result;
		}
		nameLen = 0;
		pos = 1;
				final byte[][] bufRef = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef,0);
				final byte[][] bufRef1 = bufRef;
				bufRef1[0] = nameBuf;
				// The buffer starts at 16 bytes; addB appends at nameLen and advances it, and
				// normB receives that used length.
				SBUtils.setLength(bufRef1, 16);
				nameBuf = bufRef1[0];
			try {
				for(;;) {
					if(((super.FData != null) ? super.FData.length : 0) <= pos) {
						final byte[][] normRef = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(normRef,0);
						normRef[0] = nameBuf;
						byte[] normalized = SBPDFCore.normB(normRef, nameLen);
						nameBuf = normRef[0];
						result = SBUtils.stringOfBytes(normalized);
						super.ftypeerr = false;
						return result;
					}
					// A space or delimiter inside the data ends parsing without clearing the
					// error, so the result stays "".
					if(SBPDFCore.spaces.contains( (super.FData[pos] & 0xFF) ) || SBPDFCore.delims.contains( (super.FData[pos] & 0xFF) )) {
						break;
					}
					else if((super.FData[pos] & 0xFF) == '#') {
						// '#' is followed by two hex digits of an escaped byte
						if(pos+2 >= ((super.FData != null) ? super.FData.length : 0)) {
							break;
						}
						String tmp = "";
						String[] str = new String[1];
						org.freepascal.rtl.system.fpc_initialize_array_unicodestring(str,0);
						final String[] strRef = str;
						strRef[0] = tmp;
						// The two bytes after '#' get a "$" prefix and go to strToIntDef, which
						// yields -1 when they don't parse.
						org.freepascal.rtl.system.fpc_unicodestr_concat(strRef,"$" , SBUtils.stringOfBytes(SBStrUtils.copy(super.FData, pos+1, 2)));
						code = SBStrUtils.strToIntDef(strRef[0], -1);
						if(code < 0) {
							break;
						}
						final byte[][] addRef = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(addRef,0);
						addRef[0] = nameBuf;
						final int[] lenRef = new int[1];
						lenRef[0] = nameLen;
						SBPDFCore.addB(addRef, lenRef, (byte)(code & 0xFF));
						nameBuf = addRef[0];
						nameLen = lenRef[0];
						// Together with the pos++ below, this skips the '#' and both digits.
						pos += 2;
					}
					else {
						final byte[][] addRef = new byte[1][];
						org.freepascal.rtl.system.fpc_initialize_array_dynarr(addRef,0);
						addRef[0] = nameBuf;
						final int[] lenRef = new int[1];
						lenRef[0] = nameLen;
						SBPDFCore.addB(addRef, lenRef, (byte)(super.FData[pos] & 0xFF) );
						nameBuf = addRef[0];
						nameLen = lenRef[0];
					}
					pos++;
				}
			}
			finally{
				// Runs on every exit, including the early return inside the loop.
				final byte[][] bufRef2 = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(bufRef2,0);
				final byte[][] bufRef3 = bufRef2;
				bufRef3[0] = nameBuf;
				SBUtils.releaseArray(bufRef3);
				nameBuf = bufRef3[0];
			}
return result;
}
	/**
	 * Replaces FData outright and leaves ftypeerr untouched until the next decode.
	 */
	protected final void wName(String v) {
		String tmp = "";
		String[] str = new String[1];
		org.freepascal.rtl.system.fpc_initialize_array_unicodestring(str,0);
		final String[] strRef = str;
		strRef[0] = tmp;
		org.freepascal.rtl.system.fpc_unicodestr_concat(strRef,"/" , SBPDFCore.formatName(v));
		super.FData = SBUtils.bytesOfString(strRef[0]);
	}
	@Override public void setData(byte[] d) {
		super.setData(d);
		// The decoded value is discarded; the call is made only to refresh ftypeerr.
		rName();
	}
	@Override public TElPDFObject createCopy() {
		TElPDFObject result = null;
		result = new TElPDFName(super.FFile);
		copyBaseProps(result);
		((TElPDFName)result).setName(getName());
return result;
}
	public final String getName() {
		String result = "";
		// Decodes FData again on each call.
		result = rName();
return result;
}
	public final void setName(String v) {
		wName(v);
	}
	public TElPDFName(TElPDFFile Owner) {
		super(Owner);
	}
	public TElPDFName() {
		super();
	}
}
