/*
 * Defines a stateless signature handler with its own fixed display name. Its support checks and
 * plain name lookup defer to the parent class, passing Self along. create builds an instance
 * through a CreateProcVar bound to Self's create__fpcvirtualclassmethod__.
 */
package ObnoRix.Office;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOpenOfficeUnsupportedSignatureHandler extends TElOpenOfficeCustomSignatureHandler
{

  /**
   * Self is not consulted, so the same constant is always returned.
   */
  public static String getName__fpcvirtualclassmethod__(Class Self)
  {
    String Result = "";
    Result = "Unsupported Open Office Signature Handler";
    return Result;
  }

  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class Self, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean Result = false;
    // The parent's answer for Self is returned unchanged.
    Result = TElOpenOfficeCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(Self, Version, DocumentFormat);
    return Result;
  }

  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class Self, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean Result = false;
    // Signature type support likewise follows the parent's rule unchanged.
    Result = TElOpenOfficeCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(Self, SigType, DocumentFormat);
    return Result;
  }

  public TElOpenOfficeUnsupportedSignatureHandler(TSBBaseObject Owner)
  {
    super(Owner);
  }

  /**
   * Parameterless constructor used by create__fpcvirtualclassmethod__, so factory-built instances
   * get no Owner.
   */
  public TElOpenOfficeUnsupportedSignatureHandler()
  {
  }

  public static String getName(Class Self)
  {
    String Result = "";
    // Passes Self to the parent rather than returning the constant above directly.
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
  public static TElOpenOfficeUnsupportedSignatureHandler create__fpcvirtualclassmethod__(Class Self)
  {
    TElOpenOfficeUnsupportedSignatureHandler Result = null;
    Result = new TElOpenOfficeUnsupportedSignatureHandler();
    return Result;
  }

  public static TElOpenOfficeUnsupportedSignatureHandler create(Class Self)
  {
    // Dispatches to the virtual class method of the given class by reflection
    CreateProcVar pv = new CreateProcVar();
    TElOpenOfficeUnsupportedSignatureHandler Result = null;
    (new CreateProcVar(Self, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
    // pv now carries the binding to Self's create__fpcvirtualclassmethod__ taking one Class
    // parameter, and invoke runs it.
    Result = pv.invoke();
    return Result;
  }

  /**
   * Typed wrapper whose constructors forward to FpcBaseProcVarType and whose invoke casts the
   * untyped result.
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

    public final TElOpenOfficeUnsupportedSignatureHandler invoke()
    {
      TElOpenOfficeUnsupportedSignatureHandler Result = null;
      Object[] t = new Object[] {};
      // The cast throws ClassCastException if the bound method returns any other type.
      Result = (TElOpenOfficeUnsupportedSignatureHandler) invokeObjectFunc(t);
      return Result;
    }

  }

}
