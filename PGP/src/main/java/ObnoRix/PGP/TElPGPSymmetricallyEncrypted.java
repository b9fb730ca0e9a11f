/*
 * Streams a PGP encrypted-data packet of type 9 or 18, with FIntegrityProtected true exactly for
 * type 18. setIntegrityProtected changes the flag and the packet type together. When a packet is
 * read, loadHeader derives the flag from the type, strips a leading version byte for type 18,
 * passes the remaining buffered bytes on through doWrite and fires FOnHeaderProcessed.
 * saveDeterminedPart produces the matching header on output: nothing for type 9 and a single byte
 * for type 18.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPSymmetricallyEncrypted extends TElPGPStreamingEntity
{
	/**
	 * The flag and FPacketType are kept in step by setIntegrityProtected, loadHeader and assign.
	 */
	boolean FIntegrityProtected;
	byte FVersion;

	protected boolean isValidType(byte value)
	{
		boolean result;
		result = false;
		switch ((Integer) (value & 0xFF))
		{
			case 9:
			case 18:
				result = true;
				break;
		}
		return result;
	}

	/**
	 * Builds the fixed header that precedes the streamed data. It is written as the constant 1
	 * rather than from FVersion.
	 */
	protected void saveDeterminedPart()
	{
		// setLength resizes the array held in a one-element holder
		byte[][] bufferRef = new byte[][] { super.FBuffer };
		if (!FIntegrityProtected)
		{
			SBUtils.setLength(bufferRef, 0);
			super.FBuffer = bufferRef[0];
		}
		else
		{
			SBUtils.setLength(bufferRef, 1);
			super.FBuffer = bufferRef[0];
			super.FBuffer[0] = 1;
		}
	}

	public final void setIntegrityProtected(boolean Value)
	{
		if (!Value)
			super.FPacketType = 9;
		else
			super.FPacketType = 18;

		FIntegrityProtected = Value;
	}

	/**
	 * Returns false and leaves FBuffer untouched when the type is 18 and no version byte has
	 * arrived yet; otherwise it returns true.
	 */
	protected boolean loadHeader()
	{
		boolean result;
		result = false;

		if ((super.FPacketType & 0xFF) != 18)
			FIntegrityProtected = false;
		else
			FIntegrityProtected = true;

		if (FIntegrityProtected)
		{
			if ((super.FBuffer != null ? super.FBuffer.length : 0) < 1)
				return result;

			FVersion = (byte)(super.FBuffer[0] & 0xFF);
			// Shifts the buffer left by one byte and then shrinks it. For example, [v, a, b, c]
			// becomes [a, b, c] after v is stored in FVersion.
			SBUtils.sbMove(super.FBuffer, 1, super.FBuffer, 0, (super.FBuffer != null ? super.FBuffer.length : 0) - 1);
			byte[][] shrinkRef = new byte[][] { super.FBuffer };
			SBUtils.setLength(shrinkRef, (super.FBuffer != null ? super.FBuffer.length : 0) - 1);
			super.FBuffer = shrinkRef[0];
		}

		result = true;

		// Bytes already buffered past the header are passed on with FWriteUserData. FBuffer is
		// then emptied so they are not written a second time.
		doWrite(super.FWriteUserData, super.FBuffer, 0, super.FBuffer != null ? super.FBuffer.length : 0);
		byte[][] clearRef = new byte[][] { super.FBuffer };
		SBUtils.setLength(clearRef, 0);
		super.FBuffer = clearRef[0];

		// The event fires only when a handler is bound.
		if (((TNotifyEvent) FOnHeaderProcessed).method.code != null)
			((TNotifyEvent) FOnHeaderProcessed).invoke(this);

		return result;
	}

	public TElPGPSymmetricallyEncrypted()
	{
		super();
		// The default type 9 matches the default unprotected flag.
		super.FPacketType = 9;
		FIntegrityProtected = false;
	}

	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * Copies the packet type and the flag but not FVersion.
	 */
	public void assign(TObject Source)
	{
		super.assign(Source);

		if (!(Source instanceof TElPGPSymmetricallyEncrypted))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		super.FPacketType = (byte)(((TElPGPSymmetricallyEncrypted) Source).FPacketType & 0xFF);
		FIntegrityProtected = ((TElPGPSymmetricallyEncrypted) Source).FIntegrityProtected;
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPSymmetricallyEncrypted))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		((TElPGPSymmetricallyEncrypted) Dest).assign(this);
	}

	public boolean getIntegrityProtected()
	{
		boolean result;
		result = false;
		result = FIntegrityProtected;
		return result;
	}

	public byte getVersion()
	{
		byte result;
		result = (byte) 0;
		result = (byte)(FVersion & 0xFF);
		return result;
	}

	public void setVersion(byte value)
	{
		FVersion = (byte)(value & 0xFF);
	}

	public static TElPGPSymmetricallyEncrypted create__fpcvirtualclassmethod__(Class classRef)
	{
		TElPGPSymmetricallyEncrypted result;
		result = null;
		result = new TElPGPSymmetricallyEncrypted();
		return result;
	}

	// Creates the instance through the virtual class constructor, looked up by name on the given class
	public static TElPGPSymmetricallyEncrypted create(Class classRef)
	{
		VirtualCreateProcVar createProc = new VirtualCreateProcVar();
		TElPGPSymmetricallyEncrypted result;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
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

		public final TElPGPSymmetricallyEncrypted invoke()
		{
			TElPGPSymmetricallyEncrypted result;
			result = (TElPGPSymmetricallyEncrypted) invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
