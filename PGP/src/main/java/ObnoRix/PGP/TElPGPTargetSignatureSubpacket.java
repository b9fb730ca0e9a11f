/*
 * Holds a signature subpacket of type 31 that carries a public key algorithm byte, a hash
 * algorithm byte and the hash bytes. loadFromBuffer parses the first Size bytes of a buffer into
 * these fields. saveToBuffer writes them back in the same order and also serves as a size query
 * when the target buffer is missing or too small. setHash, assign and the getters and setters
 * manipulate the same three fields.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPTargetSignatureSubpacket extends TElPGPSignatureSubpacket
{
	byte FPublicKeyAlgorithm;
	byte FHashAlgorithm;
	byte[] FHash;

	byte getPacketType()
	{
		byte result;
		result = 0;
		result = 31;
		return result;
	}

	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// A subpacket needs at least the two algorithm bytes; exactly 2 bytes gives an empty hash.
		if (Size < 2)
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");

		FPublicKeyAlgorithm = (byte)(Buffer[0] & 0xFF);
		FHashAlgorithm = (byte)(Buffer[1] & 0xFF);
		// setLength resizes the array held in a one-element holder
		byte[][] hashRef = new byte[][] { FHash };
		SBUtils.setLength(hashRef, Size - 2);
		FHash = hashRef[0];
		// Only the first Size bytes of Buffer are read, even if the array is longer.
		SBUtils.sbMove(Buffer, 2, FHash, 0, Size - 2);
	}

	/**
	 * Size[0] carries the caller's capacity in and the needed length out. If Buffer[0] is empty or
	 * Size[0] is too small, nothing is written and only the required size is reported. For
	 * example, a 20-byte hash needs 22 bytes, so passing Size[0] = 10 returns 22 and leaves the
	 * buffer unchanged.
	 */
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		int ResSize;

		ResSize = (FHash != null ? FHash.length : 0) + 2;
		if ((Buffer[0] != null ? Buffer[0].length : 0) != 0 && Size[0] >= ResSize)
		{

			Buffer[0][0] = (byte)(FPublicKeyAlgorithm & 0xFF);
			Buffer[0][1] = (byte)(FHashAlgorithm & 0xFF);
			SBUtils.sbMove(FHash, 0, Buffer[0], 2, ResSize - 2);
			Size[0] = ResSize;
		}
		else
			Size[0] = ResSize;
	}

	public final void setHash(byte[] HashValue)
	{
		FHash = SBUtils.cloneArray(HashValue);
	}

	public void Destroy()
	{
		byte[][] hashRef = new byte[][] { FHash };
		SBUtils.releaseArray(hashRef);
		FHash = hashRef[0];
		super.Destroy();
	}

	public void assign(TObject Source)
	{
		super.assign(Source);

		if (!(Source instanceof TElPGPTargetSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		FPublicKeyAlgorithm = (byte)(((TElPGPTargetSignatureSubpacket) Source).FPublicKeyAlgorithm & 0xFF);
		FHashAlgorithm = (byte)(((TElPGPTargetSignatureSubpacket) Source).FHashAlgorithm & 0xFF);
		FHash = SBStrUtils.copy(((TElPGPTargetSignatureSubpacket) Source).FHash);
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPTargetSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		((TElPGPTargetSignatureSubpacket) Dest).assign(this);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getHash()
	{
		byte[] result;
		result = new byte[0];
		result = FHash;
		return result;
	}

	public byte getPublicKeyAlgorithm()
	{
		byte result;
		result = (byte) 0;
		result = (byte)(FPublicKeyAlgorithm & 0xFF);
		return result;
	}

	public void setPublicKeyAlgorithm(byte value)
	{
		FPublicKeyAlgorithm = (byte)(value & 0xFF);
	}

	public byte getHashAlgorithm()
	{
		byte result;
		result = (byte) 0;
		result = (byte)(FHashAlgorithm & 0xFF);
		return result;
	}

	public void setHashAlgorithm(byte value)
	{
		FHashAlgorithm = (byte)(value & 0xFF);
	}

	/**
	 * classRef is ignored; this always constructs this exact class.
	 */
	public static TElPGPTargetSignatureSubpacket create__fpcvirtualclassmethod__(Class classRef)
	{
		TElPGPTargetSignatureSubpacket result;
		result = null;
		result = new TElPGPTargetSignatureSubpacket();
		return result;
	}

	// Creates the instance through the virtual class constructor, looked up by name on the given class
	public static TElPGPTargetSignatureSubpacket create(Class classRef)
	{
		VirtualCreateProcVar createProc = new VirtualCreateProcVar();
		TElPGPTargetSignatureSubpacket result;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		// The proc var is bound to classRef's create__fpcvirtualclassmethod__, deep-copied into
		// createProc, and then invoked.
		new VirtualCreateProcVar(classRef, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createProc);
		result = createProc.invoke();
		return result;
	}

	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProcVar()
		{
		}

		public final TElPGPTargetSignatureSubpacket invoke()
		{
			TElPGPTargetSignatureSubpacket result;
			result = (TElPGPTargetSignatureSubpacket) invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
