/*
 * Converts a signature creation time between a Date and its four-byte big-endian timestamp form,
 * using SBPGPUtils for the timestamp conversions. loadFromBuffer parses exactly four bytes into
 * FCreationTime, and saveToBuffer writes them back in the same byte order when the caller's buffer
 * can hold them. assign and assignTo copy the time between instances of this class. create builds
 * an instance by looking up create__fpcvirtualclassmethod__ by name on the given class and
 * invoking it.
 */
package ObnoRix.PGP;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Signature subpacket type 2 holding the creation time as a 4-byte big-endian timestamp.
 */
public class TElPGPCreationTimeSignatureSubpacket extends TElPGPSignatureSubpacket {

	Date FCreationTime;
	byte getPacketType() {
		byte result;
		result = 2;
		return result;
	}
	
	protected void  loadFromBuffer(byte[] Buffer, int Size) {
		int TS;
		// Any length other than 4 is rejected.
		if (Size == 4) {
			// Byte 0 is the most significant despite the shift order, e.g. 00 00 01 00 gives 256;
			// a high bit in byte 0 gives a negative int.
			TS = (int)(
				(((Buffer[1] & 0xFF) & 0xFF) << 16)
				| (((Buffer[0] & 0xFF) & 0xFF) << 24)
				| (((Buffer[2] & 0xFF) & 0xFF) << 8)
				| ((Buffer[3] & 0xFF) & 0xFF));
			FCreationTime = SBPGPUtils.timestampToDateTime(TS);
		} else
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
	}
	
	/**
	 * Size[0] is set to 4 on both branches, so a caller with a null or empty buffer, or a size
	 * under 4, writes nothing but learns the required length; for example, Size 2 leaves the
	 * buffer untouched and returns 4.
	 */
	protected void  saveToBuffer(byte[][] Buffer, int[] Size) {
		int TS;
		TS = 0;
		if (!((Buffer[0] == null || Buffer[0].length == 0)
			|| (Size[0] < 4))) {
			TS = SBPGPUtils.dateTimeToTimestamp(FCreationTime);
			// The unsigned shifts emit the most significant byte first, which is the order
			// loadFromBuffer reads back.
			Buffer[0][0] = (byte)((TS >>> 24) & 0xFF);
			Buffer[0][1] = (byte)((TS >>> 16) & 0xFF);
			Buffer[0][2] = (byte)((TS >>> 8) & 0xFF);
			Buffer[0][3] = (byte)(TS & 0xFF);
			Size[0] = 4;
		} else {
			Size[0] = 4;
		}
	}

	public void  assign(TObject Source) {
		super.assign(Source);
		// super.assign has already run, so for a mismatched type the base fields are copied before
		// the exception.
		if (Source instanceof TElPGPCreationTimeSignatureSubpacket)
			FCreationTime =
				((TElPGPCreationTimeSignatureSubpacket)Source).FCreationTime;
		else
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
	}
	
	public void  assignTo(TObject Dest) {
		// Copying goes through Dest.assign, so super.assign runs for the destination as well.
		if (Dest instanceof TElPGPCreationTimeSignatureSubpacket)
			((TElPGPCreationTimeSignatureSubpacket)Dest).assign(this);
		else
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
	}
	
	public Date getCreationTime() {
		Date result;
		result = FCreationTime;
		return result;
	}
	
	public void  setCreationTime(Date value) {
		FCreationTime = value;
	}
	
	/**
	 * The instance comes from whichever create__fpcvirtualclassmethod__ is found on cls, so a
	 * subclass can supply its own.
	 */
	public static TElPGPCreationTimeSignatureSubpacket create(Class cls) {
		TElPGPCreationTimeSignatureSubpacket result=null;
		VirtualClassMethodProcVar proc=new VirtualClassMethodProcVar();
		new VirtualClassMethodProcVar(cls,"create__fpcvirtualclassmethod__",new Class[]{Class.class}).fpcDeepCopy(proc);
		result=proc.invoke();
		return result;
	}

    private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] paramTypes) {
            super(inst,methodName,paramTypes);
        }
        public VirtualClassMethodProcVar(TMethod tm) {
            super(tm);
        }
        public VirtualClassMethodProcVar() {}
        public final TElPGPCreationTimeSignatureSubpacket invoke() {
            TElPGPCreationTimeSignatureSubpacket result=null;
			Object[] okk = new Object[]{  };
            result = (TElPGPCreationTimeSignatureSubpacket)invokeObjectFunc(okk);
            return result;
        }
    }
	static public TElPGPCreationTimeSignatureSubpacket create__fpcvirtualclassmethod__( Class cls) {
	
		TElPGPCreationTimeSignatureSubpacket result=null;
		result = new TElPGPCreationTimeSignatureSubpacket();
		return result;
	}

}
