/*
 * Holds a signature subpacket of type 3 that carries a 32-bit expiration period, stored as exactly
 * four big-endian bytes. loadFromBuffer decodes those bytes, and saveToBuffer encodes them or,
 * when the buffer is empty or shorter than four, only reports the size it needs. assign and
 * assignTo copy the value between instances and throw for any other type. The static create builds
 * an instance by invoking create__fpcvirtualclassmethod__ through a procedure-variable wrapper.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPExpirationTimeSignatureSubpacket extends TElPGPSignatureSubpacket {
	
	int FExpirationTime;

	@Override
	byte getPacketType() {
		short result = 0;
		result = 3;
		return (byte)(result & 255);
	}
	
	@Override
	protected void loadFromBuffer(byte [] Buffer, int Size) {
		// Any size other than 4 is rejected. Example: bytes 00 01 51 80 give 0x00015180 = 86400,
		// and a first byte of 0x80 or more yields a negative int.
		if (Size == 4) {
			FExpirationTime = 	((Buffer[1] & 255) << 16) |
								((Buffer[0] & 255) << 24) |
								(((Buffer[2] & 255) << 8) |
								(Buffer[3] & 255));
		}
		else
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
	}
	
	@Override
	protected void saveToBuffer(byte [][] Buffer, int []Size) {
		// Acts as a size query: with an empty buffer or Size below 4, it writes nothing and
		// returns 4, so the caller can allocate and call again.
		if ((Buffer[0] != null ? Buffer[0].length : 0) == 0 || Size[0] < 4)
		{
			Size[0] = 4;
			return;
		}
		// Writes the most significant byte first, the exact inverse of loadFromBuffer, so 86400
		// becomes 00 01 51 80.
		Buffer[0][0] = (byte)(((FExpirationTime >>> 24) & 255) & 255);
		Buffer[0][1] = (byte)(((FExpirationTime >>> 16) & 255) & 255);
		Buffer[0][2] = (byte)(((FExpirationTime >>> 8) & 255) & 255);
		Buffer[0][3] = (byte)((FExpirationTime & 255) & 255);
		Size[0] = 4;
	}
	
	
	@Override
	public void assign(TObject Source) {
		// The base class copies its state before the type check runs, so a source of the wrong
		// type has already been partly copied when the exception is thrown.
		super.assign(Source);
		if (!(Source instanceof TElPGPExpirationTimeSignatureSubpacket)) 
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FExpirationTime = ((TElPGPExpirationTimeSignatureSubpacket)(Source)).FExpirationTime;
	}
	
	@Override
	public void assignTo(TObject Dest) {
		// Delegates to the destination's assign, so both directions share the same copy logic.
		if (!(Dest instanceof TElPGPExpirationTimeSignatureSubpacket)) 
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPExpirationTimeSignatureSubpacket)(Dest)).assign(this);
	}
	
	
	//  Effective period of time that a signature is valid. 
	// 	
	//  Use this property to get/set effective period of time that a signature that 
	//  carries this subpacket is valid. 
	public int getExpirationTime() {
		int result = 0;
		result = FExpirationTime;
		return result;
	}
	
	public void setExpirationTime(int value) {
		FExpirationTime = value;
	}
	

	public static TElPGPExpirationTimeSignatureSubpacket create__fpcvirtualclassmethod__( Class cls) {
		TElPGPExpirationTimeSignatureSubpacket result = null;
		result = new TElPGPExpirationTimeSignatureSubpacket();
		return result;
	}
	public static TElPGPExpirationTimeSignatureSubpacket create(Class cls) {
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElPGPExpirationTimeSignatureSubpacket result = null;
		new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] { Class.class} ).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
	private final static class VirtualClassMethodPv extends FpcBaseProcVarType {
		public VirtualClassMethodPv(Object inst, String methodName, Class<?> [] argTypes) { super(inst, methodName, argTypes); }
		public VirtualClassMethodPv(TMethod meth) { super(meth); }
		public 		VirtualClassMethodPv() {	}
		public TElPGPExpirationTimeSignatureSubpacket invoke() {
			TElPGPExpirationTimeSignatureSubpacket result;
			result = (TElPGPExpirationTimeSignatureSubpacket)invokeObjectFunc(new Object[] {  });
			return result;
		}
	}
}
