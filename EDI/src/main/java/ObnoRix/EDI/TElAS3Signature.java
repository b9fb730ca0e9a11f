/*
 * Represents S/MIME signature settings by extending TElASSMIMESignature. Every property override
 * simply calls the parent, so all values and behaviour come from there. Instances are built
 * directly, with or without an owner, or through create. create resolves the static
 * create__fpcvirtualclassmethod__(Class, TSBBaseObject) on the given class and invokes it with the
 * owner.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElAS3Signature extends TElASSMIMESignature 
{
	/**
	 * Returns the parent's int code unchanged; no mapping or interpretation is applied here.
	 */
	@Override
	public int getVerificationResult() 
	{
		int result = 0;
		result = super.getVerificationResult();
		return result;
	}
	
	/**
	 * AOwner is passed unchanged to the parent constructor.
	 */
	public TElAS3Signature(TSBBaseObject AOwner)
	{
		super(AOwner);
	}

	public TElAS3Signature()
	{
		super();
	}

	@Override
	public TElCustomCertStorage getCertStorage()
	{
		TElCustomCertStorage result = null;
		result = super.getCertStorage();
		return result;
	}

	/**
	 * Storage is handed straight to the parent; this class adds no checks or copying.
	 */
	@Override
	public void setCertStorage(TElCustomCertStorage Value)
	{
		super.setCertStorage(Value);
	}

	@Override
	public boolean getCompressed()
	{
		boolean result = false;
		result = super.getCompressed();
		return result;
	}

	@Override
	public void setCompressed(boolean Value)
	{
		super.setCompressed(Value);
	}

	/**
	 * The local default sdaSHA1 is always replaced by the parent's value before returning.
	 */
	@Override
	public TSBASSignatureDigestAlgorithm getDigestAlgorithm()
	{
		TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
		result = super.getDigestAlgorithm();
		return result;
	}

	@Override
	public void setDigestAlgorithm(TSBASSignatureDigestAlgorithm Value)
	{
		super.setDigestAlgorithm(Value);
	}
	
	@Override
	public boolean getEnabled()
	{
		boolean result = false;
		result = super.getEnabled();
		return result;
	}

	@Override
	public void setEnabled(boolean Value)
	{
		super.setEnabled(Value);
	}

	@Override
	public TSBASDataTransferEncoding getEncoding() 
	{
		// The local default dteBinary is always replaced by the parent's value.
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary;
		result = super.getEncoding();
		return result;
	}
	
	@Override
	public void setEncoding(TSBASDataTransferEncoding Value)
	{
		super.setEncoding(Value);
	}
	
	@Override
	public boolean getIncludeChain()
	{
		boolean result = false;
		result = super.getIncludeChain();
		return result;
	}

	@Override
	public void setIncludeChain(boolean Value)
	{
		super.setIncludeChain(Value);
	}

	@Override
	public Date getTime()
	{
		Date result = null;
		result = super.getTime();
		return result;
	}

	@Override
	public void setTime(Date Value)
	{
		super.setTime(Value);
	}

	@Override
	public boolean getUseUndefSize()
	{
		boolean result = false;
		result = super.getUseUndefSize();
		return result;
	}

	@Override
	public void setUseUndefSize(boolean Value)
	{
		super.setUseUndefSize(Value);
	}

	@Override
	public short getVerificationOptions()
	{
		short result = 0;
		result = super.getVerificationOptions();
		return result;
	}

	@Override
	public void setVerificationOptions(short Value)
	{
		super.setVerificationOptions(Value);
	}

	/**
	 * Builds a new TElAS3Signature bound to AOwner. This is the method create looks up by name, so
	 * its parameter list must stay (Class, TSBBaseObject).
	 */
	public static TElAS3Signature create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner)
	{
		TElAS3Signature result = null;
		result = new TElAS3Signature(AOwner);
		return result;
	}

	/**
	 * pv receives a deep copy of the procedure variable bound to c, and is then invoked with
	 * AOwner as its only argument.
	 */
	public static TElAS3Signature create(Class c, TSBBaseObject AOwner)
	{
		CreateProcVar pv = new CreateProcVar();
		TElAS3Signature result = null;
		// the factory method is resolved by name via reflection
		(new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TSBBaseObject.class })).fpcDeepCopy(pv);
		result = pv.invoke(AOwner);
		return result;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType 
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}


		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}


		public CreateProcVar()
		{
			super();
		}


		/**
		 * Packs AOwner as the single argument and casts the returned object, so a target that
		 * returns another type fails with ClassCastException.
		 */
		public final TElAS3Signature invoke(TSBBaseObject AOwner)
		{
			TElAS3Signature result = null;
			Object[] args = new Object[1];
			args[0] = AOwner;
			result = (TElAS3Signature)(invokeObjectFunc(args));
			return result;
		}

	}

}
