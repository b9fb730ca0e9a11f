/*
 * Holds one byte array FHash, which is empty after construction, is replaced through setHash with
 * SBUtils.cloneArray of the given value, and is released in Destroy.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

class TElPDFObjectHash extends TSBBaseObject {
	byte[] FHash;
	final void setHash(byte[] Value) {
		FHash = SBUtils.cloneArray(Value);
	}
	public TElPDFObjectHash() {
		{
				final byte[][] hashRef = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(hashRef,0);
				final byte[][] hashRef1 = hashRef;
				hashRef1[0] = FHash;
				SBUtils.setLength(hashRef1, 0);
				FHash = hashRef1[0];
			}
	}
	@Override public void Destroy() {
		{
				final byte[][] hashRef = new byte[1][];
				org.freepascal.rtl.system.fpc_initialize_array_dynarr(hashRef,0);
				final byte[][] hashRef1 = hashRef;
				hashRef1[0] = FHash;
				SBUtils.releaseArray(hashRef1);
				FHash = hashRef1[0];
			}
		// FHash is released before the base teardown runs.
		super.Destroy();
	}
}
