/*
 * Holds a signer's user ID as a signature subpacket of type 28, decoding it from UTF-8 bytes on
 * load and encoding it back on save. saveToBuffer lets a caller ask for the needed size first and
 * then call again with a large enough buffer. assign and assignTo copy the user ID only between
 * instances of this class and reject other types. create builds an instance through a procedure
 * variable bound to the class and the static factory.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPSignersUserIDSignatureSubpacket extends TElPGPSignatureSubpacket
{
	
	String FUserID = "";
	
	byte getPacketType()
	{
		byte result;
		short _r = 0;
		_r = 28;
		result = (byte)(_r);
		return result;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// Decodes the whole Buffer array and ignores Size, so the array must hold exactly the user
		// ID bytes.
		FUserID = SBStrUtils.utf8ToStr(Buffer);
	}

	// If Buffer is empty or too small, only the required size is reported in Size
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] IDBuf = new byte[0];
		int IDSize = 0;
		try
		{
			IDBuf = SBStrUtils.strToUTF8(FUserID);
			IDSize = (IDBuf != null) ? (IDBuf).length : 0;
			// Capacity is taken from Size[0], not from the array length. With "Bob" (3 bytes) and
			// Size[0] set to 2, Size[0] becomes 3 and nothing is copied.
			if (((Buffer[0] != null) ? (Buffer[0]).length : 0) == 0 || (Size[0] < IDSize))
			{
				Size[0] = IDSize;
				return;
			};
			SBUtils.sbMove(IDBuf, 0, Buffer[0], 0, (IDBuf != null) ? (IDBuf).length : 0);
			Size[0] = IDSize;
		}
		finally
		{
			// This also runs on the early size-only return, so the temporary encoded bytes are
			// released in both cases.
			SBUtils.releaseArray(new byte[][]{IDBuf});
		};
	}

	public void Destroy()
	{
		// releaseString works on an array slot, so the field is read back from that slot
		// afterwards.
		String[] userIDRef = new String[]{FUserID};
		SBUtils.releaseString(userIDRef);
		FUserID = userIDRef[0];
		super.Destroy();
	}

	public void assign(TObject Source)
	{
		super.assign(Source);
		// The base class copy runs before the type check, so a source of the wrong type throws
		// only after that copy has been made.
		if (!(Source instanceof TElPGPSignersUserIDSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		FUserID = SBStrUtils.copy(((TElPGPSignersUserIDSignatureSubpacket)(Source)).FUserID);
	}

	/**
	 * Delegates to the destination's assign, so the copy logic lives in one place.
	 */
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPSignersUserIDSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		
		((TElPGPSignersUserIDSignatureSubpacket)(Dest)).assign(this);
	}

	public String getUserID()
	{
		String result;
		result = FUserID;
		return result;
	}

	public void setUserID(String Value)
	{
		FUserID = Value;
	}

	public static TElPGPSignersUserIDSignatureSubpacket create__fpcvirtualclassmethod__(Class cls)
	{
		TElPGPSignersUserIDSignatureSubpacket result = null;
		result = new TElPGPSignersUserIDSignatureSubpacket();
		return result;
	}

	public static TElPGPSignersUserIDSignatureSubpacket create(Class cls)
	{
		CreateMethodVar pv;
		TElPGPSignersUserIDSignatureSubpacket result;
		result = null;
		pv = new CreateMethodVar(
			cls,
			"create__fpcvirtualclassmethod__",
			new Class[]{Class.class});
		CreateMethodVar methodVar1 = new CreateMethodVar();
		pv.fpcDeepCopy(methodVar1);
		result = methodVar1.invoke();
		return result;
	}

	private final static class CreateMethodVar extends FpcBaseProcVarType {
		public CreateMethodVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateMethodVar(TMethod meth) {
			super(meth);
		}

		public CreateMethodVar() {
		}

		public final TElPGPSignersUserIDSignatureSubpacket invoke()
		{
			TElPGPSignersUserIDSignatureSubpacket result;
			result = (TElPGPSignersUserIDSignatureSubpacket)(invokeObjectFunc((Object[])new Object[]{}));
			return result;
		}
	}
}
