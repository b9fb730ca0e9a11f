/*
 * Adds a receipt destination URL to the receipt request settings inherited from
 * TElASReceiptRequest, and passes every other property straight through to the parent. The URL
 * lives in FURL. The constructor sets it to SBStrUtils.EmptyString, validateSettings requires it
 * to be non-empty, and assign copies it from another instance of this class before delegating the
 * inherited fields. Instances can also be built through create, which looks up the static
 * create__fpcvirtualclassmethod__ on the given class and calls it through a CreateProcVar.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElAS3ReceiptRequest extends TElASReceiptRequest 
{
	/**
	 * Receipt destination. It is written by setTargetURL, setURL and assign, and read by
	 * getTargetURL, getURL and validateSettings.
	 */
	protected String FURL;
	
	protected String getTargetURL() 
	{
		String result = "";
		result = FURL;
		return result;
	}
	
	/**
	 * An empty value does not overwrite FURL, so any earlier URL survives. It is reported through
	 * doError instead, with the no-target code and a failure disposition.
	 */
	protected void setTargetURL(String URL)
	{
		if (!SBStrUtils.stringIsEmpty(URL))
		{
			FURL = URL;
		}
		else
		{
			doError(SBASConstants.SB_AS_ERROR_NO_RECEIPT_TARGET, "No receipt request destination address or URL specified", false, TSBASDispositionModifier.dmFailure);
		}
	}

	protected void validateSettings(TElStream Data)
	{
		// The parent checks run first, so their errors take priority over the missing-target error
		// below.
		super.validateSettings(Data);
		if (!SBStrUtils.stringIsEmpty(FURL))
		{
			return;
		}
		// Reached only when FURL is empty, for instance when no setter stored a URL after
		// construction.
		throw new EElASReceiptRequestError("No receipt request destination address or URL specified", SBASConstants.SB_AS_ERROR_NO_RECEIPT_TARGET);
	}

	public void assign(TElASReceiptRequest Source) 
	{
		// FURL is copied only when Source is this class; a plain TElASReceiptRequest leaves the
		// current URL unchanged.
		if (Source instanceof TElAS3ReceiptRequest)
		{
			FURL = ((TElAS3ReceiptRequest)Source).FURL;
		}
		super.assign(Source);
	}

	public TElAS3ReceiptRequest()
	{
		super();
		FURL = SBStrUtils.EmptyString;
	}

	public TSBASSignatureDigestAlgorithm getDigestAlgorithm()
	{
		TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
		result = super.getDigestAlgorithm();
		return result;
	}

	public void setDigestAlgorithm(TSBASSignatureDigestAlgorithm Value)
	{
		super.setDigestAlgorithm(Value);
	}

	public boolean getDigestAlgorithmOnly()
	{
		boolean result = false;
		result = super.getDigestAlgorithmOnly();
		return result;
	}

	public void setDigestAlgorithmOnly(boolean Value)
	{
		super.setDigestAlgorithmOnly(Value);
	}

	public boolean getDigestAlgorithmRequired()
	{
		boolean result = false;
		result = super.getDigestAlgorithmRequired();
		return result;
	}

	public void setDigestAlgorithmRequired(boolean Value)
	{
		super.setDigestAlgorithmRequired(Value);
	}

	public boolean getEnabled()
	{
		boolean result = false;
		result = super.getEnabled();
		return result;
	}

	public void setEnabled(boolean Value)
	{
		super.setEnabled(Value);
	}

	public boolean getSignatureProtocolRequired()
	{
		boolean result = false;
		result = super.getSignatureProtocolRequired();
		return result;
	}

	public void setSignatureProtocolRequired(boolean Value)
	{
		super.setSignatureProtocolRequired(Value);
	}

	public boolean getSigned()
	{
		boolean result = false;
		result = super.getSigned();
		return result;
	}

	public void setSigned(boolean Value)
	{
		super.setSigned(Value);
	}

	public String getURL()
	{
		String result = "";
		result = FURL;
		return result;
	}

	/**
	 * Unlike setTargetURL, this stores any value, including an empty one, so the emptiness check
	 * is deferred to validateSettings.
	 */
	public void setURL(String Value)
	{
		FURL = Value;
	}

	public static TElAS3ReceiptRequest create__fpcvirtualclassmethod__(Class c)
	{
		TElAS3ReceiptRequest result = null;
		result = new TElAS3ReceiptRequest();
		return result;
	}

	/**
	 * c is the object searched for a static create__fpcvirtualclassmethod__ taking a Class. pv
	 * receives a deep copy of that bound procedure variable and is then invoked.
	 */
	public static TElAS3ReceiptRequest create(Class c)
	{
		CreateProcVar pv = new CreateProcVar();
		TElAS3ReceiptRequest result = null;
		// the factory method is resolved by name via reflection
		(new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class })).fpcDeepCopy(pv);
		result = pv.invoke();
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
		 * Casts whatever invokeObjectFunc returns, so a target that returns another type fails
		 * here with ClassCastException.
		 */
		public final TElAS3ReceiptRequest invoke()
		{
			TElAS3ReceiptRequest result = null;
			Object[] args = new Object[0];
			result = (TElAS3ReceiptRequest)(invokeObjectFunc(args));
			return result;
		}

	}

}
