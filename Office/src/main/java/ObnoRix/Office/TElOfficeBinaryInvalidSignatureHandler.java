/*
 * A binary signature handler that also carries an error message alongside the location data it
 * inherits. reset empties the message as well, and Destroy releases the message before the
 * parent's teardown. The class reports a fixed name of its own. Support queries and create work as
 * in the parent, with create going through this class's create__fpcvirtualclassmethod__ to build
 * an instance that has no owner.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeBinaryInvalidSignatureHandler extends TElOfficeBinaryCustomSignatureHandler {
	/**
	 * Package-private and set in this class only to the empty string, by reset. It holds null
	 * under Java defaults until then, and any other text must be assigned by code in this package.
	 */
	String FErrorMessage;
	public void Destroy() {
		// The field is passed through a one-element array so that SBUtils.releaseString can act on
		// it. Whatever the array holds afterwards is written back before the parent's Destroy
		// runs.
		String[] messages = new String[1];
		// Initialises slot 0 before it is overwritten with the message.
		system.fpc_initialize_array_unicodestring(messages, 0);
		messages[0] = FErrorMessage;
		SBUtils.releaseString(messages);
		FErrorMessage = messages[0];
		super.Destroy();
	}
	public void reset() {
		// The parent reset clears the storage and signature entry first; the message is emptied
		// after that.
		super.reset();
		FErrorMessage = "";
	}
	public static String getName__fpcvirtualclassmethod__(Class handlerClass) {
	String result;
		// A fixed name replaces the parent's delegation for this variant, while the plain getName
		// below still passes handlerClass to the parent's getName.
		result = "Invalid Binary Signature Handler";
		return result;
	}
	public String getErrorMessage() {
	String result;
		result = FErrorMessage;
		return result;
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class handlerClass, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(handlerClass, Version, DocumentFormat);
		return result;
	}
	
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class handlerClass, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(handlerClass, SigType, DocumentFormat);
		return result;
	}
	public TElOfficeBinaryInvalidSignatureHandler(TSBBaseObject Owner) {
		super(Owner);
	}
	public TElOfficeBinaryInvalidSignatureHandler() {
	}
	public static String getName(Class handlerClass) {
	String result;
		result = TElOfficeBinaryCustomSignatureHandler.getName(handlerClass);
		return result;
	}
	protected static boolean isEncryptionVersionSupported(Class handlerClass, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(handlerClass, Version, DocumentFormat);
		return result;
	}
	protected static boolean isSignatureTypeSupported(Class handlerClass, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
	boolean result;
		result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(handlerClass, SigType, DocumentFormat);
		return result;
	}
	public static TElOfficeBinaryInvalidSignatureHandler create__fpcvirtualclassmethod__(Class handlerClass) {
	TElOfficeBinaryInvalidSignatureHandler result;
		// handlerClass is not consulted; the parameterless constructor gives an instance without
		// an owner.
		result = new TElOfficeBinaryInvalidSignatureHandler();
		return result;
	}
	public static TElOfficeBinaryInvalidSignatureHandler create(Class handlerClass) {
		class CreateProcVar extends FpcBaseProcVarType {
			public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
				super(inst, methodName, argTypes);
			}
			public CreateProcVar(TMethod meth) {
				super(meth);
			}
			public CreateProcVar() {
			}
			public final TElOfficeBinaryInvalidSignatureHandler invoke() {
				TElOfficeBinaryInvalidSignatureHandler result;
				Object[] args = new Object[0];
				result = (TElOfficeBinaryInvalidSignatureHandler)invokeObjectFunc(args);
				return result;
			}
		} /* CreateProcVar */
		
		// Same dynamic lookup as the parent's create, but the result is cast to this class. A
		// handlerClass whose method returns a different handler type therefore raises
		// ClassCastException.
		CreateProcVar procVar = new CreateProcVar();
		TElOfficeBinaryInvalidSignatureHandler result;
		Class argTypes[] = new Class[1];
		argTypes[0] = Class.class;
		// virtual class constructor: resolved by name on the given class
		(new CreateProcVar(handlerClass, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
}
