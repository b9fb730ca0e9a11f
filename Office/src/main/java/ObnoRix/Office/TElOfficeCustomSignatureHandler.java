/*
 * Signature handler that records, through FCalculated, whether a signature has been calculated;
 * reset clears the flag and getIsCalculated reports it. Its static class methods forward to
 * TElOfficeCustomSecurityHandler. Its class-level factory builds a plain instance, so create with
 * this class returns a new handler rather than null.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOfficeCustomSignatureHandler extends TElOfficeCustomSecurityHandler
{
	/**
	 * Protected, and never set to true within this class; it is false after construction and after
	 * reset.
	 */
	protected boolean FCalculated;

	@Override
	public void reset()
	{
		FCalculated = false;
	}

	/**
	 * At this level every call throws EElOfficeDocumentError with the not-implemented code, and
	 * State is not read.
	 */
	public void completeAsyncSign(TElDCAsyncState State)
	{
		throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_NOT_IMPLEMENTED, "Not implemented");
	}

	public boolean getIsCalculated()
	{
		boolean result = false;
		result = FCalculated;
		return result;
	}

	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c , TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c , Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c , String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c , SigType, DocumentFormat);
		return result;
	}

	public static String getName__fpcvirtualclassmethod__(Class c)
	{
		String result = "";
		result = TElOfficeCustomSecurityHandler.getName__fpcvirtualclassmethod__(c);
		return result;
	}

	public TElOfficeCustomSignatureHandler(TSBBaseObject Owner)
	{
		super(Owner);
	}

	public TElOfficeCustomSignatureHandler()
	{
	}

		/**
		 * Reflective wrapper whose invoke casts the dispatched factory result to
		 * TElOfficeCustomSignatureHandler.
		 */
		private static final class CreateRef extends FpcBaseProcVarType
	{
		public CreateRef(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateRef(TMethod meth) { super(meth); }
		public CreateRef() { super(); }

		public final TElOfficeCustomSignatureHandler invoke()
		{
			TElOfficeCustomSignatureHandler result = null;
			Object[] args = new Object[0];
			result = (TElOfficeCustomSignatureHandler) invokeObjectFunc(args);
			return result;
		}
	}

	protected static boolean isEncryptionVersionSupported(Class c , TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isEncryptionVersionSupported(c , Version, DocumentFormat);
		return result;
	}

	protected static boolean isSignatureTypeSupported(Class c , String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeCustomSecurityHandler.isSignatureTypeSupported(c , SigType, DocumentFormat);
		return result;
	}

	public static String getName(Class c)
	{
		String result = "";
		result = TElOfficeCustomSecurityHandler.getName(c);
		return result;
	}

	/**
	 * Ignores c and uses the no-argument constructor, so the new handler has no crypto provider
	 * manager and FCalculated is false.
	 */
	public static TElOfficeCustomSignatureHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElOfficeCustomSignatureHandler result = null;
		result = new TElOfficeCustomSignatureHandler();
		return result;
	}

	/**
	 * Dispatches by name to the create__fpcvirtualclassmethod__ found for c; passing this class
	 * yields a fresh handler.
	 */
	public static TElOfficeCustomSignatureHandler create(Class c)
	{
		CreateRef proc = new CreateRef();
		TElOfficeCustomSignatureHandler result = null;
		proc = new CreateRef( c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = proc.invoke();
		return result;
	}




}
