/*
 * Base class for PDF filter handlers, with begin, block and end hooks for encoding and for
 * decoding. In this class the hooks do nothing, the block and end hooks return false, and the name
 * and description are empty. create builds an instance through a procedure variable bound to the
 * passed class and the method name create__fpcvirtualclassmethod__, which it invokes with no
 * arguments.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPDFEncodingHandler extends TObject
{
  protected void loadCustomEncodingProps(TElPDFDictionary Dict)
  {
  }
  
  protected void beginEncode()
  {
  }
  
  /**
   * OutBuffer and OutCount are one-element holders that carry output back to the caller. This
   * version writes nothing to them and returns false.
   */
  protected boolean encodeBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result = false;
    result = false;
    return result;
  }
  
  protected boolean endEncode(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result = false;
    result = false;
    return result;
  }
  
  protected void beginDecode()
  {
  }
  
  protected boolean decodeBlock(byte[] InBuffer, int InStartIndex, int InCount, byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result = false;
    result = false;
    return result;
  }
  
  protected boolean endDecode(byte[][] OutBuffer, int OutStartIndex, int[] OutCount)
  {
    boolean result = false;
    result = false;
    return result;
  }
  
  public void Destroy()
  {
    super.Destroy();
  }
  
  public String getName()
  {
    String result = "";
    result = SBStrUtils.EmptyString;
    return result;
  }
  
  public String getDescription()
  {
    String result = "";
    result = SBStrUtils.EmptyString;
    return result;
  }
  
  /**
   * This version returns a plain TElPDFEncodingHandler whatever class _self names.
   */
  public static TElPDFEncodingHandler create__fpcvirtualclassmethod__(Class<? extends TElPDFEncodingHandler> _self)
  {
    TElPDFEncodingHandler result = null;
    result = new TElPDFEncodingHandler();
    return result;
  }
  
  /**
   * The bound procedure variable is deep-copied into proc, which is invoked with no arguments and
   * its result returned as a handler.
   */
  public static TElPDFEncodingHandler create(Class<? extends TElPDFEncodingHandler> _self)
  {
    VirtualClassMethodPv proc = new VirtualClassMethodPv();
    TElPDFEncodingHandler result = null;
    (new VirtualClassMethodPv(_self, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(proc);
    result = proc.invoke();
    return result;
  }
  
  /**
   * Typed wrapper over the base procedure variable. invoke calls the bound method with an empty
   * argument array and casts the result to a handler.
   */
  private static final class VirtualClassMethodPv extends FpcBaseProcVarType
  {
    public final TElPDFEncodingHandler invoke()
    {
      TElPDFEncodingHandler result = null;
      result = (TElPDFEncodingHandler)invokeObjectFunc(new Object[0]);
      return result;
    }
  
    public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }
  
    public VirtualClassMethodPv(TMethod meth) {
      super(meth);
    }
  
    public VirtualClassMethodPv() {
      super();
    }
    
  }
  
}
