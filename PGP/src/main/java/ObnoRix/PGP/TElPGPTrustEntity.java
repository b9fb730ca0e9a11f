/*
 * Models a packet of type 12 whose body is a single flags byte. bodyLoaded takes that byte from
 * the loaded buffer into FFlags, and beforeSave writes FFlags back as the first byte of the
 * internal buffer, so loading and saving rely on the base class calling those hooks. getFlags and
 * setFlags give direct access to the byte, and assign copies it after the base-class state.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPTrustEntity extends TElPGPEntity
{

	/**
	 * Whole packet body; starts at 0 and is replaced on load.
	 */
	protected byte FFlags;

	
	/**
	 * Accepts only a packet whose type is 12.
	 */
	@Override
	protected boolean isValidType(byte packet)
	{
		// Masking with 0xFF turns the signed byte into 0-255 before comparing with 12.
		short PacketType = (short)(packet & 0xFF);
		boolean result = false;
		if (PacketType != 12)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	@Override
	protected void bodyLoaded()
	{
		int Size = 0;
		if (super.FBuffer != null)
			Size = super.FBuffer.length;
		else
			Size = 0;
		// Only the first byte is read and extra body bytes are ignored; a null or empty buffer
		// raises EElPGPInvalidPacketException and leaves FFlags unchanged.
		if (Size >= 1)
		{
			this.FFlags = (byte)((byte)(super.FBuffer[(0)] & 0xFF) & 0xFF);
			return;
		}
		throw new EElPGPInvalidPacketException("Invalid PGP packet");
	}

	
	@Override
	protected void beforeSave()
	{
		byte[][] tmpBuffer = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpBuffer, 0);
		tmpBuffer[0] = super.FInternalBuffer;
		// setLength works on a one-element holder so the resized array can be put back into
		// FInternalBuffer before index 0 is written.
		SBUtils.setLength(tmpBuffer, 1);
		super.FInternalBuffer = tmpBuffer[0];
		super.FInternalBuffer[(0)] = (byte)((byte)(this.FFlags & 0xFF) & 0xFF);
	}

	
	public TElPGPTrustEntity()
	{
		super();
		// Fixes the packet type to 12, the only type isValidType accepts.
		super.FPacketType = 12;
		this.FFlags = 0;
	}

	
	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	
	@Override
	public void assign(TObject Source)
	{
		// The base assign runs before the type check, so it has already been called with Source
		// when a source of another type raises EElPGPInvalidTypeCastException.
		super.assign(Source);
		if ( ! (Source instanceof TElPGPTrustEntity) )
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		this.FFlags = (byte)((byte)(            ((TElPGPTrustEntity)Source).FFlags & 0xFF) & 0xFF);
	}

	
	@Override
	public void assignTo(TObject Dest)
	{
		// Copies by calling assign on the destination with this object as the source.
		if ( ! (Dest instanceof TElPGPTrustEntity) )
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPTrustEntity)Dest).assign(this);
	}

	
	public byte getFlags()
	{
		byte result = 0;
		result = (byte)(this.FFlags & 0xFF);
		return result;
	}

	
	public void setFlags(byte value)
	{
		byte val = value;
		short newValue = (short)(val & 0xFF);
		this.FFlags = (byte)newValue;
	}

	
	public static TElPGPTrustEntity create__fpcvirtualclassmethod__(java.lang.Class cls)
	{
		TElPGPTrustEntity result = null;
		// Ignores cls and always returns a fresh entity whose flags are 0.
		result = new TElPGPTrustEntity();
		return result;
	}

	
	// Dispatches to create__fpcvirtualclassmethod__ through reflection on the given class
	public static TElPGPTrustEntity create(java.lang.Class cls)
	{
		FpcCreateProcVar procVar = new FpcCreateProcVar();
		TElPGPTrustEntity result = null;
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
	
		public final TElPGPTrustEntity invoke()
		{
			TElPGPTrustEntity result = null;
			Object[] args = new Object[0];
			result = (TElPGPTrustEntity)invokeObjectFunc(args);
			return result;
		}

	}

}
