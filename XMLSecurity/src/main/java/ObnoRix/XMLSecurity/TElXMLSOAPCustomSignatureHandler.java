/*
 * Abstract base for SOAP signature handlers: it holds the SOAP message, the signature XML element,
 * a calculated flag and a crypto provider manager, and exposes getters for each. Subclasses must
 * implement loadFromXML. reset clears the message, element and flag, and Destroy drops the message
 * and element references. The class-level queries isSignatureSupported, getName and create look up
 * the matching __fpcvirtualclassmethod__ member on the given class through typed proc-var
 * wrappers; the base versions give false, an empty string and null. completeAsyncSign throws
 * unless overridden.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;

public abstract class TElXMLSOAPCustomSignatureHandler extends TSBBaseObject 
{
	/**
	 * Read through getSOAPMessage; reset and Destroy set it to null, and nothing in this class
	 * sets it otherwise.
	 */
	protected TElXMLSOAPMessage FSOAPMessage = null;
	protected TElXMLDOMElement FXMLElement = null;
	/**
	 * Read through getIsCalculated; reset sets it back to false, and nothing in this class sets it
	 * to true.
	 */
	protected boolean FCalculated = false;
	/**
	 * Left untouched by reset and Destroy, so it survives a reset.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	
	/**
	 * The base handler supports no signature element and returns false for every input.
	 */
	protected static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> cls, TElXMLDOMElement SignatureElement)
	{
		boolean result = false;
		result = false;
		return result;
	}
	/**
	 * The result comes back as an Object and is unboxed from Boolean by the wrapper.
	 */
	protected static boolean isSignatureSupported(Class<? extends TElXMLSOAPCustomSignatureHandler> cls, TElXMLDOMElement SignatureElement)
	{
		IsSignatureSupportedProcVar vmtMethod = new IsSignatureSupportedProcVar();
		boolean result = false;
		
		Class[] argTypes = new Class[]{Class.class, TElXMLDOMElement.class};
		IsSignatureSupportedProcVar procVar = new IsSignatureSupportedProcVar(cls, "isSignatureSupported__fpcvirtualclassmethod__", argTypes);
		procVar.fpcDeepCopy(vmtMethod);
		result = vmtMethod.invoke(SignatureElement);
		return result;
	}
	
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}
	
	/**
	 * The base handler has an empty name.
	 */
	public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> cls)
	{
		String result = "";
		result = SBStrUtils.EmptyString;
		return result;
	}
	public static String getName(Class<? extends TElXMLSOAPCustomSignatureHandler> cls)
	{
		GetNameProcVar vmtMethod = new GetNameProcVar();
		String result = "";
		
		Class[] argTypes = new Class[]{Class.class};
		GetNameProcVar procVar = new GetNameProcVar(cls, "getName__fpcvirtualclassmethod__", argTypes);
		procVar.fpcDeepCopy(vmtMethod);
		result = vmtMethod.invoke();
		return result;
	}
	
	/**
	 * The base factory builds nothing and returns null.
	 */
	public static TElXMLSOAPCustomSignatureHandler create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> cls)
	{
		TElXMLSOAPCustomSignatureHandler result = null;
		return result;
	}
	/**
	 * As with the other lookups, only cls picks the target, and invoke is passed no arguments.
	 */
	public static TElXMLSOAPCustomSignatureHandler create(Class<? extends TElXMLSOAPCustomSignatureHandler> cls)
	{
		CreateProcVar vmtMethod = new CreateProcVar();
		TElXMLSOAPCustomSignatureHandler result = null;
		
		Class[] argTypes = new Class[]{Class.class};
		CreateProcVar procVar = new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes);
		procVar.fpcDeepCopy(vmtMethod);
		result = vmtMethod.invoke();
		return result;
	}
	
	/**
	 * AOwner is not used, and no field is set beyond its declared default.
	 */
	public TElXMLSOAPCustomSignatureHandler(TSBBaseObject AOwner)
	{
	}
	
	public TElXMLSOAPCustomSignatureHandler()
	{
	}
	
	/**
	 * Only drops the message and element references without freeing them; the crypto provider
	 * manager is kept.
	 */
	public void Destroy()
	{
		FSOAPMessage = null;
		FXMLElement = null;
		super.Destroy();
	}
	
	public abstract void loadFromXML(TElXMLDOMElement Element, TElXMLSOAPMessage SOAPMessage);
	/**
	 * Makes the handler ready for another loadFromXML; FCryptoProviderManager is kept.
	 */
	public void reset()
	{
		FSOAPMessage = null;
		FXMLElement = null;
		FCalculated = false;
	}
	
	/**
	 * The base version always throws EElXMLSOAPSecurityError with code 0xB2002.
	 */
	public void completeAsyncSign(TElDCAsyncState State)
	{
		throw new EElXMLSOAPSecurityError((int)0xB2002, "Not implemented");
	}
	
	public TElXMLSOAPMessage getSOAPMessage()
	{
		TElXMLSOAPMessage result = null;
		result = FSOAPMessage;
		return result;
	}
	
	public TElXMLDOMElement getXMLElement()
	{
		TElXMLDOMElement result = null;
		result = FXMLElement;
		return result;
	}
	
	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}
	
	public boolean getIsCalculated()
	{
		boolean result = false;
		result = FCalculated;
		return result;
	}
	
	

	/**
	 * Typed wrapper whose invoke passes the one element and unboxes the Object result as a
	 * Boolean.
	 */
	private static final class IsSignatureSupportedProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public IsSignatureSupportedProcVar(Object o, String method_name, Class[] arg_types)
		{
			super(o, method_name, arg_types);
		}
		public IsSignatureSupportedProcVar(org.freepascal.rtl.TMethod tmethod)
		{
			super(tmethod);
		}
		public IsSignatureSupportedProcVar() { super(); }
		public boolean invoke(TElXMLDOMElement SignatureElement_)
		{
			boolean result = false;
			Object[] arg_arrray = new Object[1];
			arg_arrray[0] = SignatureElement_;
			Object vmt_method_result = super.invokeObjectFunc(arg_arrray);
			result = (Boolean)vmt_method_result;
			return result;
		}
	}
	

	/**
	 * Typed wrapper whose invoke passes an empty argument array and casts the result to String.
	 */
	private static final class GetNameProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public GetNameProcVar(Object o, String method_name, Class[] arg_types)
		{
			super(o, method_name, arg_types);
		}
		public GetNameProcVar(org.freepascal.rtl.TMethod tmethod)
		{
			super(tmethod);
		}
		public GetNameProcVar() { super(); }
		public String invoke()
		{
			String result = "";
			Object[] arg_arrray = new Object[0];
			Object vmt_method_result = super.invokeObjectFunc(arg_arrray);
			result = (String)vmt_method_result;
			return result;
		}
	}
	

	/**
	 * Typed wrapper whose invoke passes an empty argument array and casts the result to
	 * TElXMLSOAPCustomSignatureHandler.
	 */
	private static final class CreateProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public CreateProcVar(Object o, String method_name, Class[] arg_types)
		{
			super(o, method_name, arg_types);
		}
		public CreateProcVar(org.freepascal.rtl.TMethod tmethod)
		{
			super(tmethod);
		}
		public CreateProcVar() { super(); }
		public TElXMLSOAPCustomSignatureHandler invoke()
		{
			TElXMLSOAPCustomSignatureHandler result = null;
			Object[] arg_arrray = new Object[0];
			Object vmt_method_result = super.invokeObjectFunc(arg_arrray);
			result = (TElXMLSOAPCustomSignatureHandler)vmt_method_result;
			return result;
		}
	}
	
}
