/*
 * Holds a 32-bit expiration value as one kind of signature subpacket and converts it to and from a
 * 4-byte big-endian body. loadFromBuffer decodes the value. saveToBuffer either encodes it or only
 * reports the size it needs. assign and assignTo copy the value between instances of this class,
 * and create builds a plain instance through a reflective class-method wrapper.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPKeyExpirationTimeSignatureSubpacket extends TElPGPSignatureSubpacket
{
	/**
	 * Raw 32-bit value; as a Java int, any stored value of 0x80000000 or above reads back as
	 * negative from getExpires.
	 */
	int FExpires;

	byte getPacketType()
	{
		short result = 0;
		result = 9;
		return (byte)result;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// Decodes the most significant byte first, so bytes 00 01 51 80 give 0x00015180, which is
		// 86400; any body that is not exactly 4 bytes long throws.
		if (Size == 4)
			this.FExpires = (((((Buffer[1] & 0xff) & 0xff) << 16) | (((Buffer[0] & 0xff) & 0xff) << 24)
				| (((Buffer[2] & 0xff) & 0xff) << 8) | ((Buffer[3] & 0xff) & 0xff))) & 0xffffffff;
		else
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
	}

	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		// A null or empty buffer, or a Size below 4, is left untouched while Size is set to 4, so
		// callers can query the needed size first.
		if (((Buffer[0] != null ? Buffer[0].length : 0) != 0) && (Size[0] >= 4))
		{
			// Writes bytes in the same order loadFromBuffer reads them, so 86400 is saved as 00 01
			// 51 80 and loads back unchanged.
			Buffer[0][0] = (byte)((this.FExpires >>> 24) & 0xff);
			Buffer[0][1] = (byte)(((this.FExpires >>> 16) & 0xff) & 0xff);
			Buffer[0][2] = (byte)(((this.FExpires >>> 8) & 0xff) & 0xff);
			Buffer[0][3] = (byte)((this.FExpires & 0xff) & 0xff);
			Size[0] = 4;
		}
		else
			Size[0] = 4;
	}

	public void assign(TObject Source)
	{
		super.assign(Source);
		// As with the key ID subpacket, super.assign runs before this type check.
		if (!(Source instanceof TElPGPKeyExpirationTimeSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		this.FExpires = ((TElPGPKeyExpirationTimeSignatureSubpacket)Source).FExpires;
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPKeyExpirationTimeSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		((TElPGPKeyExpirationTimeSignatureSubpacket)Dest).assign(this);
	}

	public int getExpires()
	{
		int result = 0;
		result = this.FExpires;
		return result;
	}

	public void setExpires(int value)
	{
		this.FExpires = value;
	}

	public static TElPGPKeyExpirationTimeSignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPKeyExpirationTimeSignatureSubpacket result = null;
		result = new TElPGPKeyExpirationTimeSignatureSubpacket();
		return result;
	}

	public static TElPGPKeyExpirationTimeSignatureSubpacket create(Class c)
	{
		ClassMethodPv481 pv = new ClassMethodPv481();
		TElPGPKeyExpirationTimeSignatureSubpacket result = null;
		((ClassMethodPv481)(new ClassMethodPv481(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}))).fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}

	private static final class ClassMethodPv481 extends FpcBaseProcVarType
	{
		public ClassMethodPv481(Object inst, String methodName, Class[] argTypes)	{ super(inst, methodName, argTypes); }
		public ClassMethodPv481(TMethod meth)	{ super(meth); }
		public ClassMethodPv481()	{}

		public final TElPGPKeyExpirationTimeSignatureSubpacket invoke()
		{
			TElPGPKeyExpirationTimeSignatureSubpacket result = null;
			Object[] args = new Object[] {};
			result = (TElPGPKeyExpirationTimeSignatureSubpacket)super.invokeObjectFunc(args);
			return result;
		}
	}
}
