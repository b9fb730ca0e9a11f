/*
 * Presents the flags byte of an owned TElPGPTrustEntity as named fields. Each getter masks bits
 * out of FTrust's flags, and each setter rebuilds the byte and writes it back through setFlags.
 * Several names share bits: OwnerTrust and SigTrust both cover bits 0-2, KeyLegit covers bits 0-1,
 * Disabled and Contiguous share bit 5 (32), and BuckStop and WarnOnly share bit 7 (128); the
 * caller decides which reading applies. assign copies the whole entity through
 * TElPGPTrustEntity.assign, and Destroy releases the entity before the base teardown.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPTrust extends TObject
{

	/**
	 * Owned entity that stores the flags byte every accessor works on; it is created with the
	 * instance and released in Destroy.
	 */
	protected TElPGPTrustEntity FTrust = new TElPGPTrustEntity();

	
	public final byte getOwnerTrust()
	{
		byte result = 0;
		// Keeps only the low three bits; for flags 0xAD (1010 1101) the result is 5.
		result = (byte)((byte)((byte)(FTrust.getFlags() & 0xFF) & 7) & 0xFF);
		return result;
	}

	
	public final void setOwnerTrust(byte value)
	{
		byte val = value;
		short Value = (short)(val & 0xFF);
		// Replaces bits 0-2 and keeps bits 3-7: with flags 0xA8 and value 0x0D, 0x0D & 7 = 5 and
		// 0xA8 & 0xF8 = 0xA8, so the stored byte is 0xAD; bits of value above bit 2 are dropped.
		setFlags((byte)((byte)(((byte)Value & 7) & 0xFF | (byte)(FTrust.getFlags() & 0xFF) & 0xF8) & 0xFF));
	}

	
	public final boolean getDisabled()
	{
		boolean result = false;
		if ((byte)((byte)(FTrust.getFlags() & 0xFF) & 32) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	public final void setDisabled(boolean value)
	{
		boolean val = value;
		if ( ! val )
		{
			// Clears bit 5 only; ~32 masked to 0xDF leaves the other seven bits as they were, the
			// same pattern the other boolean setters use for their bit.
			setFlags((byte)((byte)(FTrust.getFlags() & 0xFF) & ~(byte)32 & 0xFF));
		}
		else
		{
			setFlags((byte)((byte)((byte)(FTrust.getFlags() & 0xFF) | (byte)32) & 0xFF));
		}
	}

	
	public final boolean getBuckStop()
	{
		boolean result = false;
		if ((byte)((byte)(FTrust.getFlags() & 0xFF) & 128) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	public final void setBuckStop(boolean value)
	{
		boolean val = value;
		if ( ! val )
		{
			setFlags((byte)((byte)(FTrust.getFlags() & 0xFF) & ~(byte)128 & 0xFF));
		}
		else
		{
			setFlags((byte)((byte)((byte)(FTrust.getFlags() & 0xFF) | (byte)128) & 0xFF));
		}
	}

	
	public final byte getKeyLegit()
	{
		byte result = 0;
		// Keeps the low two bits, giving 0-3; these are the same low bits that OwnerTrust and
		// SigTrust read.
		result = (byte)((byte)((byte)(FTrust.getFlags() & 0xFF) & 3) & 0xFF);
		return result;
	}

	
	public final void setKeyLegit(byte value)
	{
		byte val = value;
		short Value = (short)(val & 0xFF);
		// Replaces only bits 0-1 (mask 0xFC keeps the rest), so setting KeyLegit also changes the
		// value OwnerTrust and SigTrust report.
		setFlags((byte)((byte)(((byte)Value & 3) & 0xFF | (byte)(FTrust.getFlags() & 0xFF) & 0xFC) & 0xFF));
	}

	
	public final boolean getWarnOnly()
	{
		boolean result = false;
		// Reads the same bit 7 as getBuckStop, so the two always return the same value.
		if ((byte)((byte)(FTrust.getFlags() & 0xFF) & 128) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	public final void setWarnOnly(boolean value)
	{
		boolean val = value;
		if ( ! val )
		{
			setFlags((byte)((byte)(FTrust.getFlags() & 0xFF) & ~(byte)128 & 0xFF));
		}
		else
		{
			setFlags((byte)((byte)((byte)(FTrust.getFlags() & 0xFF) | (byte)128) & 0xFF));
		}
	}

	
	public final byte getSigTrust()
	{
		byte result = 0;
		// Same bits 0-2 as getOwnerTrust, so the two always agree.
		result = (byte)((byte)((byte)(FTrust.getFlags() & 0xFF) & 7) & 0xFF);
		return result;
	}

	
	public final void setSigTrust(byte value)
	{
		byte val = value;
		short Value = (short)(val & 0xFF);
		setFlags((byte)((byte)(((byte)Value & 7) & 0xFF | (byte)(FTrust.getFlags() & 0xFF) & 0xF8) & 0xFF));
	}

	
	public final boolean getChecked()
	{
		boolean result = false;
		// Bit 6 (64) is read by no other accessor in this class.
		if ((byte)((byte)(FTrust.getFlags() & 0xFF) & 64) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	public final void setChecked(boolean value)
	{
		boolean val = value;
		if ( ! val )
		{
			setFlags((byte)((byte)(FTrust.getFlags() & 0xFF) & ~(byte)64 & 0xFF));
		}
		else
		{
			setFlags((byte)((byte)((byte)(FTrust.getFlags() & 0xFF) | (byte)64) & 0xFF));
		}
	}

	
	public final boolean getContiguous()
	{
		boolean result = false;
		// Bit 5, the same bit getDisabled reads.
		if ((byte)((byte)(FTrust.getFlags() & 0xFF) & 32) == 0)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}

	
	public final void setContiguous(boolean value)
	{
		boolean val = value;
		if ( ! val )
		{
			setFlags((byte)((byte)(FTrust.getFlags() & 0xFF) & ~(byte)32 & 0xFF));
		}
		else
		{
			setFlags((byte)((byte)((byte)(FTrust.getFlags() & 0xFF) | (byte)32) & 0xFF));
		}
	}

	
	public final byte getFlags()
	{
		byte result = 0;
		result = (byte)(FTrust.getFlags() & 0xFF);
		return result;
	}

	
	public final void setFlags(byte value)
	{
		byte val = value;
		short Value = (short)(val & 0xFF);
		// Every setter in this class ends here, storing the rebuilt byte in the entity.
		FTrust.setFlags((byte)Value);
	}

	
	@Override
	public void Destroy()
	{
		// freeAndNil takes the reference in a one-element array so it can replace it; FTrust is
		// then set from whatever the array holds, and the entity is released before the base
		// Destroy runs.
		Object[] refs = new Object[1];
		refs[0] = FTrust;
		SBUtils.freeAndNil(refs);
		FTrust = (TElPGPTrustEntity)refs[0];
		super.Destroy();
	}

	
	public final void assign(TElPGPTrust Source)
	{
		// The parameter is already typed TElPGPTrust, so this check fails only for null, which
		// then raises EElPGPInvalidTypeCastException rather than a NullPointerException.
		if ( ! (Source instanceof TElPGPTrust) )
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		// Copies entity state into this object's own entity; the FTrust reference itself is not
		// shared.
		FTrust.assign(Source.FTrust);
	}

	
	public final void assignTo(TElPGPTrust Dest)
	{
		// Rejects only null, then copies in the other direction by calling assign on the
		// destination.
		if ( ! (Dest instanceof TElPGPTrust) )
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPTrust)Dest).assign(this);
	}

	
	public static TElPGPTrust create__fpcvirtualclassmethod__(java.lang.Class<? extends TElPGPTrust> cls)
	{
		TElPGPTrust result = null;
		// Ignores cls and always builds a plain TElPGPTrust.
		result = new TElPGPTrust();
		return result;
	}

	
	// Dispatches to create__fpcvirtualclassmethod__ through reflection on the given class
	public static TElPGPTrust create(java.lang.Class<? extends TElPGPTrust> cls)
	{
		FpcCreateProcVar procVar = new FpcCreateProcVar();
		TElPGPTrust result = null;
		java.lang.Class[] argTypes = new java.lang.Class[1];
		argTypes[0] = java.lang.Class.class;
		// fpcDeepCopy fills the empty procVar from the temporary one naming the method on cls;
		// invoke then calls it with an empty argument list.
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
	
		public final TElPGPTrust invoke()
		{
			TElPGPTrust result = null;
			Object[] args = new Object[0];
			result = (TElPGPTrust)invokeObjectFunc(args);
			return result;
		}

	}

}
