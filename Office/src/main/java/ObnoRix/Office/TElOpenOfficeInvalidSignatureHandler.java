/*
 * Defines a signature handler that reports a fixed display name and holds an error message, which
 * reset clears and Destroy releases. Its class-level queries come in pairs. The
 * __fpcvirtualclassmethod__ variants hold this class's own answers. The plain-named static methods
 * pass Self to the parent's methods of the same name. create builds an instance through a
 * CreateProcVar bound to the create__fpcvirtualclassmethod__ of the class passed as Self, then
 * invokes it.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOpenOfficeInvalidSignatureHandler extends TElOpenOfficeCustomSignatureHandler
{

  /**
   * Error text returned by getErrorMessage; reset sets it back to the empty string.
   */
  String FErrorMessage;

  public void Destroy()
  {
    // The string is placed in a one-element array so SBUtils.releaseString can replace it in
    // place, and the element is copied back into the field afterwards.
    String[] t = new String[1];
    system.fpc_initialize_array_unicodestring(t, 0);
    t[0] = FErrorMessage;
    SBUtils.releaseString(t);
    FErrorMessage = t[0];
    super.Destroy();
  }

  public void reset()
  {
    // Parent state is reset before the message is cleared.
    super.reset();
    FErrorMessage = "";
  }

  /**
   * Self is not consulted, so every call returns the same constant.
   */
  public static String getName__fpcvirtualclassmethod__(Class Self)
  {
    String Result = "";
    Result = "Invalid Open Office Signature Handler";
    return Result;
  }

  public String getErrorMessage()
  {
    String Result = "";
    Result = FErrorMessage;
    return Result;
  }

  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean Result = false;
    // The parent's result is returned unchanged, so this handler accepts exactly the versions and
    // formats the base rule accepts for Self.
    Result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(Self, Version, DocumentFormat);
    return Result;
  }

  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean Result = false;
    // As with versions, the signature type decision is the parent's, unchanged.
    Result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(Self, SigType, DocumentFormat);
    return Result;
  }

  public TElOpenOfficeInvalidSignatureHandler(TSBBaseObject Owner)
  {
    super(Owner);
  }

  /**
   * Parameterless constructor used by create__fpcvirtualclassmethod__, so instances built through
   * create get no Owner passed in.
   */
  public TElOpenOfficeInvalidSignatureHandler()
  {
  }

  public static String getName(Class Self)
  {
    String Result = "";
    // Passes Self on to the parent rather than returning the constant above directly.
    Result = TElOpenOfficeCustomSignatureHandler.getName(Self);
    return Result;
  }

  protected static boolean isEncryptionVersionSupported(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean Result = false;
    Result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported(Self, Version, DocumentFormat);
    return Result;
  }

  protected static boolean isSignatureTypeSupported(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean Result = false;
    Result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported(Self, SigType, DocumentFormat);
    return Result;
  }

  /**
   * Always builds this exact class, whatever Self is.
   */
  public static TElOpenOfficeInvalidSignatureHandler create__fpcvirtualclassmethod__(Class Self)
  {
    TElOpenOfficeInvalidSignatureHandler Result = null;
    Result = new TElOpenOfficeInvalidSignatureHandler();
    return Result;
  }

  public static TElOpenOfficeInvalidSignatureHandler create(Class Self)
  {
    // Dispatches to the virtual class method of the given class by reflection
    CreateProcVar pv = new CreateProcVar();
    TElOpenOfficeInvalidSignatureHandler Result = null;
    (new CreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
    // pv has been filled from the temporary proc var bound to Self's
    // create__fpcvirtualclassmethod__ with a single Class parameter; invoke calls that method.
    Result = pv.invoke();
    return Result;
  }

  /**
   * Typed wrapper over FpcBaseProcVarType: the constructors forward a target and method name with
   * parameter types, an existing TMethod, or nothing, and invoke casts the untyped result.
   */
  private static final class CreateProcVar extends FpcBaseProcVarType
  {

    public CreateProcVar(Object inst, String methodName, Class[] paramTypes)
    {
      super(inst,methodName,paramTypes);
    }

    public CreateProcVar(TMethod anIn)
    {
      super(anIn);
    }

    public CreateProcVar()
    {
    }

    public final TElOpenOfficeInvalidSignatureHandler invoke()
    {
      TElOpenOfficeInvalidSignatureHandler Result = null;
      Object[] t = new Object[] {};
      // The cast throws ClassCastException if the bound method returns any other type.
      Result = (TElOpenOfficeInvalidSignatureHandler) invokeObjectFunc(t);
      return Result;
    }

  }

}
