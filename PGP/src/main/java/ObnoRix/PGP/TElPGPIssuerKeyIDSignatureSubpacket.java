/*
 * Holds an 8-byte key identifier as one kind of signature subpacket and converts it to and from
 * its raw body. loadFromBuffer accepts only an 8-byte body. saveToBuffer either writes those 8
 * bytes or only reports the size it needs. assign and assignTo copy the identifier between two
 * instances of this class. The static create goes through a reflective class-method wrapper that
 * calls create__fpcvirtualclassmethod__, which builds a plain instance.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPIssuerKeyIDSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * Allocated at 8 bytes and never reassigned in this class, so each copy in or out of it moves
	 * exactly 8 bytes.
	 */
	byte[] FKeyID = new byte[8];

	byte getPacketType()
	{
		short result = 0;
		result = 16;
		return (byte)result;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// Any other body length, such as 7 or 9 bytes, throws instead of being truncated or
		// padded.
		if (Size == 8)
			SBUtils.sbMove(Buffer, 0, this.FKeyID, 0, 8);
		else
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
	}

	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		// With a null or empty buffer, or a Size below 8, nothing is written but Size still
		// becomes 8, so a caller can ask for the needed size first and call again with a large
		// enough buffer.
		if (((Buffer[0] != null ? Buffer[0].length : 0) != 0) && (Size[0] >= 8))
		{
			SBUtils.sbMove(this.FKeyID, 0, Buffer[0], 0, 8);
			Size[0] = 8;
		}
		else
			Size[0] = 8;
	}

	public void assign(TObject Source)
	{
		super.assign(Source);
		// The type check comes after super.assign, so the base copy runs first even for a Source
		// that then fails this check.
		if (!(Source instanceof TElPGPIssuerKeyIDSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		system.fpc_copy_shallow_array((((TElPGPIssuerKeyIDSignatureSubpacket)Source).FKeyID),
			this.FKeyID, -1, -1);
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPIssuerKeyIDSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		((TElPGPIssuerKeyIDSignatureSubpacket)Dest).assign(this);
	}

	public byte[] getKeyID()
	{
		// Returns a new 8-byte array filled from the field rather than the field itself.
		byte[] result = new byte[8];
		system.fpc_copy_shallow_array(this.FKeyID, result, -1, -1);
		return result;
	}

	public void setKeyID(byte[] value)
	{
		system.fpc_copy_shallow_array(value, this.FKeyID, -1, -1);
	}

	public static TElPGPIssuerKeyIDSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPIssuerKeyIDSignatureSubpacket result = null;
		result = new TElPGPIssuerKeyIDSignatureSubpacket();
		return result;
	}

	public static TElPGPIssuerKeyIDSignatureSubpacket create(Class c)
	{
		ClassMethodPv563 pv = new ClassMethodPv563();
		TElPGPIssuerKeyIDSignatureSubpacket result = null;
		((ClassMethodPv563)(new ClassMethodPv563(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}))).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	private static final class ClassMethodPv563 extends FpcBaseProcVarType
	{
		public ClassMethodPv563(Object inst, String methodName, Class[] argTypes)	{ super(inst, methodName, argTypes); }
		public ClassMethodPv563(TMethod meth)	{ super(meth); }
		public ClassMethodPv563()	{}

		public final TElPGPIssuerKeyIDSignatureSubpacket invoke()
		{
			TElPGPIssuerKeyIDSignatureSubpacket result = null;
			Object[] args = new Object[] {};
			result = (TElPGPIssuerKeyIDSignatureSubpacket)super.invokeObjectFunc(args);
			return result;
		}
	}
}
