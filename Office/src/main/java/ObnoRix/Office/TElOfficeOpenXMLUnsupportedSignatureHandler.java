/*
 * Handles Open XML signatures that no dedicated handler covers. Its name is a fixed string, and
 * its encryption-version and signature-type checks pass straight to the base handler class. create
 * builds an instance reflectively: it binds a procedure variable to the class method
 * create__fpcvirtualclassmethod__ on the given class and invokes it.
 */
package ObnoRix.Office;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
* <p>The TElOfficeOpenXMLUnsupportedSignatureHandler can be used to access unsupported signature types in an Open XML package. </p>
*/
public class TElOfficeOpenXMLUnsupportedSignatureHandler extends TElOfficeOpenXMLCustomSignatureHandler
{
	
	/**
	 * Returns the same display name whatever class is passed.
	 */
	public static String getName__fpcvirtualclassmethod__(Class clazz)
	{
		String result = "";
		result = "Unsupported Open XML Signature Handler";
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class clazz, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(clazz, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class clazz, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(clazz, SigType, DocumentFormat);
		return result;
	}
	
	/**
	 * Delegates to the base class with the caller's clazz, so this override returns the same
	 * result as the base class.
	 */
	public static String getName(Class clazz)
	{
		String result = "";
		result = TElOfficeOpenXMLCustomSignatureHandler.getName(clazz);
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported(Class clazz, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported(clazz, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported(Class clazz, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported(clazz, SigType, DocumentFormat);
		return result;
	}
	
	/**
	* <p>Creates an instance with the given owner. </p>
	* @param Owner The owner component.
	*/
	public TElOfficeOpenXMLUnsupportedSignatureHandler(TSBBaseObject Owner)
	{
		super(Owner);
	}
	
	public TElOfficeOpenXMLUnsupportedSignatureHandler()
	{
	}
	
	/**
	 * A method reference to create__fpcvirtualclassmethod__ on clazz, taking one Class argument,
	 * is deep-copied into procVar and then invoked; the result is whatever that method returns,
	 * cast to this type.
	 */
	public static TElOfficeOpenXMLUnsupportedSignatureHandler create(Class clazz)
	{
		CreateProcVar procVar = new CreateProcVar();
		TElOfficeOpenXMLUnsupportedSignatureHandler result = null;
		(new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	
	/**
	 * Ignores clazz and uses the no-argument constructor, so the new handler has no owner.
	 */
	public static TElOfficeOpenXMLUnsupportedSignatureHandler create__fpcvirtualclassmethod__(Class clazz)
	{
		TElOfficeOpenXMLUnsupportedSignatureHandler result = null;
		result = new TElOfficeOpenXMLUnsupportedSignatureHandler();
		return result;
	}
	
	/**
	 * Wraps a bound method so it can be called with no arguments; invoke passes an empty argument
	 * array and casts the returned object to this handler type.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar()
		{
		}
		
		public final TElOfficeOpenXMLUnsupportedSignatureHandler invoke()
		{
			TElOfficeOpenXMLUnsupportedSignatureHandler result = null;
			Object[] args = new Object[0];
			result = ((TElOfficeOpenXMLUnsupportedSignatureHandler)(this.invokeObjectFunc(args)));
			return result;
		}
	}
}
