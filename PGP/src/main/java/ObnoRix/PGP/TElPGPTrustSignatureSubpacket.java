/*
 * Holds the two one-byte values of signature subpacket type 5, a level and an amount.
 * loadFromBuffer accepts a body of exactly two bytes, level first. saveToBuffer writes them in the
 * same order, or only reports the two bytes it needs when the caller's buffer is missing or empty
 * or its size is below 2. assign and assignTo copy both values after the base-class state.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPTrustSignatureSubpacket extends TElPGPSignatureSubpacket
{

	/**
	 * Stored as raw bytes; the accessors apply no range check, so any value from 0 to 255
	 * round-trips.
	 */
	byte FLevel;
	byte FAmount;

	
	@Override
	byte getPacketType()
	{
		byte result = 0;
		// Fixed type 5 ties this class to the two-byte level/amount layout.
		result = 5;
		return result;
	}

	
	@Override
	protected void loadFromBuffer(byte[] buffer, int size)
	{
		byte[] Buffer = buffer;
		int Size = size;
		// Any other size, such as 0 or 3, throws EElPGPInvalidSignatureSubpacketException and
		// leaves both fields unchanged.
		if (Size == 2)
		{
			this.FLevel = (byte)((byte)(Buffer[(0)] & 0xFF) & 0xFF);
			this.FAmount = (byte)((byte)(Buffer[(1)] & 0xFF) & 0xFF);
		}
		else
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}
	}

	
	@Override
	protected void saveToBuffer(byte[][] array, int[] size)
	{
		byte[][] Buffer = array;
		int[] Size = size;
		// Size query path: with a null buffer, a zero-length array, or Size[0] of 0 or 1, nothing
		// is written and Size[0] becomes 2, which tells the caller how much room to supply on the
		// next call.
		if (((Buffer[0] != null)?Buffer[0].length:0) == 0 || Size[0] < 2)
		{
			Size[0] = 2;
		}
		else
		{
			// Writes the level at index 0 and the amount at index 1, mirroring loadFromBuffer;
			// index 1 is written, so the array must hold at least two bytes.
			Buffer[0][(0)] = (byte)((byte)(this.FLevel & 0xFF) & 0xFF);
			Buffer[0][(1)] = (byte)((byte)(this.FAmount & 0xFF) & 0xFF);
			Size[0] = 2;
		}
	}

	
	@Override
	public void assign(TObject Source)
	{
		// The base assign runs first, and the type check after it rejects sources that are not
		// trust subpackets.
		super.assign(Source);
		if ( ! (Source instanceof TElPGPTrustSignatureSubpacket) )
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		this.FLevel = (byte)((byte)(                            ((TElPGPTrustSignatureSubpacket)Source).FLevel & 0xFF) & 0xFF);
		this.FAmount = (byte)((byte)(                            ((TElPGPTrustSignatureSubpacket)Source).FAmount & 0xFF) & 0xFF);
	}

	
	@Override
	public void assignTo(TObject Dest)
	{
		// Copies by calling assign on the destination with this object as the source.
		if ( ! (Dest instanceof TElPGPTrustSignatureSubpacket) )
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPTrustSignatureSubpacket)Dest).assign(this);
	}

	
	public byte getLevel()
	{
		byte result = 0;
		result = (byte)(this.FLevel & 0xFF);
		return result;
	}

	
	public void setLevel(byte value)
	{
		byte val = value;
		short newValue = (short)(val & 0xFF);
		this.FLevel = (byte)newValue;
	}

	
	public byte getAmount()
	{
		byte result = 0;
		result = (byte)(this.FAmount & 0xFF);
		return result;
	}

	
	public void setAmount(byte value)
	{
		byte val = value;
		short newValue = (short)(val & 0xFF);
		this.FAmount = (byte)newValue;
	}

	
	public static TElPGPTrustSignatureSubpacket create__fpcvirtualclassmethod__(java.lang.Class cls)
	{
		TElPGPTrustSignatureSubpacket result = null;
		// Ignores cls and always returns a new TElPGPTrustSignatureSubpacket.
		result = new TElPGPTrustSignatureSubpacket();
		return result;
	}

	
	// Dispatches to create__fpcvirtualclassmethod__ through reflection on the given class
	public static TElPGPTrustSignatureSubpacket create(java.lang.Class cls)
	{
		FpcCreateProcVar procVar = new FpcCreateProcVar();
		TElPGPTrustSignatureSubpacket result = null;
		java.lang.Class[] argTypes = new java.lang.Class[1];
		argTypes[0] = java.lang.Class.class;
		new FpcCreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}


    /**
     * @exclude
     */
	private final static class FpcCreateProcVar extends FpcBaseProcVarType
	{
	
		public FpcCreateProcVar(Object inst, String methodName, java.lang.Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
	
		
		public FpcCreateProcVar(TMethod meth)
		{
			super(meth);
		}
	
		
		public FpcCreateProcVar()
		{
		}
	
		public final TElPGPTrustSignatureSubpacket invoke()
		{
			TElPGPTrustSignatureSubpacket result = null;
			Object[] args = new Object[0];
			result = (TElPGPTrustSignatureSubpacket)invokeObjectFunc(args);
			return result;
		}

	}

}
