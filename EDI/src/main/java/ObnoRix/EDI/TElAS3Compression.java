/*
 * AS3 compression settings, where every getter and setter defers to TElASSMIMECompression, so
 * defaults and checks are those of the base class. A nested VirtualClassMethod and the static
 * create pair give a class-parameterised factory: create wraps the named static method with its
 * parameter types, moves that reference into a holder and invokes it with the owner.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * AS3 compression settings.
 */
public class TElAS3Compression extends TElASSMIMECompression {


	public boolean getEnabled() {
		boolean result = false;
		result = super.getEnabled();
		return result;
	}
	public void setEnabled(boolean Value) {
		super.setEnabled(Value);
	}
	public TSBASDataTransferEncoding getEncoding() {
		// dteBinary is only a placeholder; super.getEncoding always replaces it.
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary;
		result = super.getEncoding();
		return result;
	}
	public void setEncoding(TSBASDataTransferEncoding Value) {
		super.setEncoding(Value);
	}
	public int getLevel() {
		int result = 0;
		result = super.getLevel();
		return result;
	}
	public void setLevel(int AValue) {
		super.setLevel(AValue);
	}
	public TElAS3Compression(TSBBaseObject AOwner) {
		super(AOwner);
	}
	public TElAS3Compression() {
		super();
	}

    /**
     * Wraps a method reference through the FpcBaseProcVarType base, which performs the actual
     * invocation.
     */
    static private final class VirtualClassMethod extends FpcBaseProcVarType {
      public VirtualClassMethod(Object inst, String methodName, Class[] argTypes){
        super(inst, methodName, argTypes);
      }
      public VirtualClassMethod(TMethod meth){
        super(meth);
      }
    	public VirtualClassMethod(){}

        public final TElAS3Compression invoke(TSBBaseObject AOwner){
        	TElAS3Compression result = null;
        	// The owner is packed as the only argument, and the returned object is cast, so
        	// anything other than a TElAS3Compression throws ClassCastException.
        	Object[] args = new Object[1];
        	args[0] = AOwner;
        	result = (TElAS3Compression)invokeObjectFunc(args);
        	return result;
        }
    }

    // looked up by name in create()
    public static TElAS3Compression create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner){
     // Ignores cls and always builds a TElAS3Compression with the given owner.
     TElAS3Compression result = null;
     result = new TElAS3Compression(AOwner);
     return result;
    }

    public static TElAS3Compression create(Class cls, TSBBaseObject AOwner){
      // holder starts empty; fpcDeepCopy is called with it, and invoke then runs on holder, not on
      // the freshly built wrapper.
      VirtualClassMethod holder = new VirtualClassMethod();
      TElAS3Compression result = null;
      (new VirtualClassMethod(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TSBBaseObject.class})).fpcDeepCopy(holder);
      result = holder.invoke(AOwner);
      return result;
    }
}
