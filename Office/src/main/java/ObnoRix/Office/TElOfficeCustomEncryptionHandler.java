/*
 * Encryption layer of the security handler hierarchy. Its static class methods forward to
 * TElOfficeCustomSecurityHandler, and create resolves the factory method by name on the class
 * passed in, through a CreateRef wrapper. The factory declared here returns null, so calling
 * create with this class itself yields no handler.
 */
package ObnoRix.Office;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElOfficeCustomEncryptionHandler extends TElOfficeCustomSecurityHandler
{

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

	public TElOfficeCustomEncryptionHandler(TSBBaseObject Owner)
	{
		super(Owner);
	}

	public TElOfficeCustomEncryptionHandler()
	{
	}

		/**
		 * Holds a reflective call target; invoke passes an empty argument array and casts whatever
		 * the target returns to an encryption handler.
		 */
		private static final class CreateRef extends FpcBaseProcVarType
	{
		public CreateRef(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateRef(TMethod meth) { super(meth); }
		public CreateRef() { super(); }

		public final TElOfficeCustomEncryptionHandler invoke()
		{
			TElOfficeCustomEncryptionHandler result = null;
			Object[] args = new Object[0];
			result = (TElOfficeCustomEncryptionHandler) invokeObjectFunc(args);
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
	 * Factory reached when create is dispatched to this class; it builds nothing and returns null.
	 */
	public static TElOfficeCustomEncryptionHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElOfficeCustomEncryptionHandler result = null;
		return result;
	}

	public static TElOfficeCustomEncryptionHandler create(Class c)
	{
		CreateRef proc = new CreateRef();
		TElOfficeCustomEncryptionHandler result = null;
		// The parameter types name Class.class, matching the factory's class argument, while
		// invoke supplies no explicit values.
		proc = new CreateRef( c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = proc.invoke();
		return result;
	}
 


}
