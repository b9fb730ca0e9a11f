/*
 * Models a compressed-data packet (packet type 8) whose single header byte is the compression
 * algorithm. On save, saveDeterminedPart reduces the buffer to just that byte. On load, loadHeader
 * takes the algorithm from the first buffered byte, forwards the remaining bytes to the write
 * handler, clears the buffer and then raises the header-processed event. The algorithm defaults to
 * 1 and is kept as an unsigned byte value.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPCompressed extends TElPGPStreamingEntity {

	protected byte FAlgorithm;
	/**
	 * The byte is masked to 0..255 before the compare, so only a type byte of exactly 8 is
	 * accepted.
	 */
	protected boolean isValidType(byte packetType) {
		boolean result;
		result = ((short)(packetType & 0xFF)) == 8;
		return result;
	}

	
	/**
	 * Replaces any buffered content with a one-element array, so the determined part written is
	 * exactly one byte: the algorithm.
	 */
	protected void saveDeterminedPart() {
		byte[][] holder = new byte[][] { FBuffer };
		SBUtils.setLength(holder, 1);
		FBuffer = holder[0];
		FBuffer[0] = (byte)(FAlgorithm & 0xFF);
	}

	/**
	 * Returns false without side effects while the buffer is empty. For a 5-byte buffer, byte 0
	 * becomes the algorithm and bytes 1..4 (size 4) go to doWrite.
	 */
	protected boolean loadHeader() {
		boolean result;
		int OldSize;
		result = false;
		OldSize = 0;
		if ((FBuffer != null ? FBuffer.length : 0) >= 1)
		{
			OldSize = FBuffer.length;
			FAlgorithm = (byte)(FBuffer[0] & 0xFF);
			result = true;
			doWrite(FWriteUserData, FBuffer, 1 , OldSize - 1);
			byte[][] holder = new byte[][] { FBuffer };
			// The buffer is emptied before the event fires, so a handler sees no leftover header
			// bytes.
			SBUtils.setLength(holder, 0);
			FBuffer = holder[0];
			if (FOnHeaderProcessed.method.code != null)
				FOnHeaderProcessed.invoke(this);
		}
		else
			result = false;
		return result;
	}
	
	public TElPGPCompressed()  {
		super();
		FPacketType = 8;
		FAlgorithm = 1;
	}
	
	public void  Destroy() {
		super.Destroy();
	}
	
	public void  assign(TObject Source) {
		super.assign(Source);
	}
	
	public void  assignTo(TObject Dest) {
		super.assignTo(Dest);
	}
	
	public byte getAlgorithm() {
		byte result;
		result = (byte)(FAlgorithm & 0xFF);
		return result;
	}
	
	public void  setAlgorithm(byte value) {
		FAlgorithm = (byte)(value & 0xFF);
	}
	
	/**
	 * Binds a procedure variable to cls and the method name create__fpcvirtualclassmethod__, then
	 * returns the object that the invocation yields.
	 */
	public static TElPGPCompressed create(Class cls) {
		TElPGPCompressed result=null;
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
        public final TElPGPCompressed invoke() {
            TElPGPCompressed result=null;
			Object[] okk = new Object[]{  };
            result = (TElPGPCompressed)invokeObjectFunc(okk);
            return result;
        }
    }
	static public TElPGPCompressed create__fpcvirtualclassmethod__( Class cls) {
	
		TElPGPCompressed result=null;
		result = new TElPGPCompressed();
		return result;
	}

}
