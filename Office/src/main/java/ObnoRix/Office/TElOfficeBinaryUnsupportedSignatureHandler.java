/*
 * Describes a binary Office signature handler that reports a fixed name and otherwise defers to
 * the base handler's class-level checks. Each query exists twice: a __fpcvirtualclassmethod__ form
 * holding the class's own answer, and a plain form taking a Class argument. Construction goes
 * through create(cls), which finds the create__fpcvirtualclassmethod__ method of the passed class
 * by name and calls it through a CreateProcVar wrapper.
 */
package ObnoRix.Office;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOfficeBinaryUnsupportedSignatureHandler extends TElOfficeBinaryCustomSignatureHandler
{

  /**
   * Returns the constant display name for this handler; the cls argument is ignored.
   */
  public static String getName__fpcvirtualclassmethod__(Class cls)
  {
    String result = "";
    result = "Unsupported Binary Signature Handler";
    return result;
  }

  /**
   * Adds no rule of its own: the answer is whatever the base class gives for the same class,
   * version and format.
   */
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(cls, Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(cls, SigType, DocumentFormat);
    return result;
  }

  public TElOfficeBinaryUnsupportedSignatureHandler(TSBBaseObject Owner)
  {
    super(Owner);
  }

  public TElOfficeBinaryUnsupportedSignatureHandler()
  {
  }

  public static String getName(Class cls)
  {
    String result = "";
    result = TElOfficeBinaryCustomSignatureHandler.getName(cls);
    return result;
  }

  protected static boolean isEncryptionVersionSupported(Class cls, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(cls, Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported(Class cls, String SigType, TSBOfficeDocumentFormat DocumentFormat)
  {
    boolean result = false;
    result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(cls, SigType, DocumentFormat);
    return result;
  }

  /**
   * Builds a handler with the no-owner constructor, so cls plays no part in the result.
   */
  public static TElOfficeBinaryUnsupportedSignatureHandler create__fpcvirtualclassmethod__(Class cls)
  {
    TElOfficeBinaryUnsupportedSignatureHandler result = null;
    result = new TElOfficeBinaryUnsupportedSignatureHandler();
    return result;
  }

  public static TElOfficeBinaryUnsupportedSignatureHandler create(Class cls)
  {
    // pv starts empty and receives the bound method through fpcDeepCopy before it is invoked.
    CreateProcVar pv = new CreateProcVar();
    TElOfficeBinaryUnsupportedSignatureHandler result = null;
    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    // dispatch to the create__fpcvirtualclassmethod__ of the given class
    new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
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
    }

    /**
     * Calls the bound method with an empty argument array and casts its return value; a returned
     * object of another type fails the cast with ClassCastException.
     */
    public final TElOfficeBinaryUnsupportedSignatureHandler invoke()
    {
      TElOfficeBinaryUnsupportedSignatureHandler result = null;
      result = (TElOfficeBinaryUnsupportedSignatureHandler) invokeObjectFunc(new Object[0]);
      return result;
    }
  }
}
