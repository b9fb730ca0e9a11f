/*
 * Implements an Open XML signature handler that holds an error message string. reset clears the
 * inherited state and then empties the message, and Destroy releases the message before the parent
 * teardown runs. The name class method returns a fixed label, while the encryption-version and
 * signature-type checks pass their arguments unchanged to the parent class. create(Class) binds a
 * CreateProcVar to create__fpcvirtualclassmethod__ and invokes it, and that method builds an
 * instance with the no-argument constructor.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLInvalidSignatureHandler extends TElOfficeOpenXMLCustomSignatureHandler
{
	/**
	 * Text returned by getErrorMessage; reset sets it to the empty string.
	 */
	String FErrorMessage;

	
	/**
	 * releaseString takes a one-element array as a by-reference slot, so the field is copied in,
	 * released, and read back from the slot before the parent Destroy runs.
	 */
	public void Destroy()
	{
		String strings[] = new String[1];
		system.fpc_initialize_array_unicodestring(strings, 0);
		String stringRef[] = strings;
		stringRef[0] = FErrorMessage;
		SBUtils.releaseString(stringRef);
		FErrorMessage = stringRef[0];
		super.Destroy();
	}
	public void reset()
	{
		// The parent resets first, so the message is emptied after any inherited reset work.
		super.reset();
		FErrorMessage = "";
	}
	/**
	 * The cls argument is ignored, so every call yields the same label.
	 */
	public static String getName__fpcvirtualclassmethod__(Class cls)
	{
		String result = "";
		result = "Invalid Open XML Signature Handler";
		return result;
	}
	public String getErrorMessage()
	{
		String result = "";
		result = FErrorMessage;
		return result;
	}
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		// Passes cls through so the parent check receives the calling class rather than a fixed
		// one.
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(cls,Version, DocumentFormat);
		return result;
	}
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(cls,SigType, DocumentFormat);
		return result;
	}
	public TElOfficeOpenXMLInvalidSignatureHandler(TSBBaseObject Owner)
	{
		super(Owner);		
	}
	public TElOfficeOpenXMLInvalidSignatureHandler() {}
	public static String getName(Class cls)
	{
		String result = "";
		// Delegates to the parent's getName with the same class, not to the local
		// getName__fpcvirtualclassmethod__.
		result = TElOfficeOpenXMLCustomSignatureHandler.getName(cls);
		return result;
	}
	protected static boolean isEncryptionVersionSupported(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported(cls, Version, DocumentFormat);
		return result;
	}
	protected static boolean isSignatureTypeSupported(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported(cls, SigType, DocumentFormat);
		return result;
	}
	
	/**
	 * Uses the no-argument constructor, so no Owner is set on the result, and cls is not
	 * consulted.
	 */
	public static TElOfficeOpenXMLInvalidSignatureHandler create__fpcvirtualclassmethod__(Class cls)
	{
		TElOfficeOpenXMLInvalidSignatureHandler result;
		
		result = new TElOfficeOpenXMLInvalidSignatureHandler();
			
		return result;
	}
	
	// Dispatches to the class's create__fpcvirtualclassmethod__ by reflection
	public static TElOfficeOpenXMLInvalidSignatureHandler create(Class cls)
	{
		CreateProcVar procVar = new CreateProcVar();
		TElOfficeOpenXMLInvalidSignatureHandler result;
		Class argTypes[] = new Class[1];
		// The one argument type matches the single Class parameter of
		// create__fpcvirtualclassmethod__.
		argTypes[0] = Class.class;
		(new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		// invoke supplies an empty argument array and casts the returned object to this handler
		// type.
		result = procVar.invoke();
		return result;
	}
	/**
	 * Typed wrapper over FpcBaseProcVarType whose invoke narrows the untyped result of
	 * invokeObjectFunc.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class argTypes[])
		{
			super(inst, methodName,argTypes);
		}
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		public CreateProcVar() {}
		public final TElOfficeOpenXMLInvalidSignatureHandler invoke()
		{
			TElOfficeOpenXMLInvalidSignatureHandler result;
			Object args[] = new Object[0];
			Object argsRef[] = args;
			result = (TElOfficeOpenXMLInvalidSignatureHandler) invokeObjectFunc(args);
			return result;
		}
	}
	


	

}
