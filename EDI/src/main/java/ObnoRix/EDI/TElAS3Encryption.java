/*
 * AS3 encryption settings, where each getter and setter defers to TElASSMIMEEncryption, so the
 * algorithm, key size, certificate storage and encoding rules are those of the base class. A
 * nested VirtualClassMethod and the static create pair form a class-parameterised factory: create
 * wraps the named static method together with its parameter types, passes that reference into an
 * empty holder through fpcDeepCopy and invokes it with the owner.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * AS3 encryption settings.
 */
public class TElAS3Encryption extends TElASSMIMEEncryption {


	/**
	 * The algorithm is an int forwarded unchanged; no range or known-value check is made here.
	 */
	public int getAlgorithm() {
		int result = 0;
		result = super.getAlgorithm();
		return result;
	}
	public void setAlgorithm(int Value) {
		super.setAlgorithm(Value);
	}
	public boolean getAlignEncryptedKey() {
		boolean result = false;
		result = super.getAlignEncryptedKey();
		return result;
	}
	public void setAlignEncryptedKey(boolean Value) {
		super.setAlignEncryptedKey(Value);
	}
	/**
	 * Key size in bits is passed straight to the base class with no check against the chosen
	 * algorithm.
	 */
	public int getBitsInKey() {
		int result = 0;
		result = super.getBitsInKey();
		return result;
	}
	public void setBitsInKey(int Value) {
		super.setBitsInKey(Value);
	}
	public TElCustomCertStorage getCertStorage() {
		// Returns whatever reference the base class holds, possibly null when no storage was set.
		TElCustomCertStorage result = null;
		result = super.getCertStorage();
		return result;
	}
	public void setCertStorage(TElCustomCertStorage Value) {
		super.setCertStorage(Value);
	}
	public boolean getEnabled() {
		boolean result = false;
		result = super.getEnabled();
		return result;
	}
	public void setEnabled(boolean Value) {
		super.setEnabled(Value);
	}
	public TSBASDataTransferEncoding getEncoding() {
		// The dteBinary initializer never reaches the caller; super.getEncoding always overwrites
		// it.
		TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary;
		result = super.getEncoding();
		return result;
	}
	public void setEncoding(TSBASDataTransferEncoding Value) {
		super.setEncoding(Value);
	}
	public boolean getUseUndefSize() {
		boolean result = false;
		result = super.getUseUndefSize();
		return result;
	}
	public void setUseUndefSize(boolean Value) {
		super.setUseUndefSize(Value);
	}
	public TElAS3Encryption(TSBBaseObject AOwner) {
		super(AOwner);
	}
	public TElAS3Encryption() {
		super();
	}

    /**
     * Method-reference wrapper whose FpcBaseProcVarType base carries out the call.
     */
    static private final class VirtualClassMethod extends FpcBaseProcVarType {
      public VirtualClassMethod(Object inst, String methodName, Class[] argTypes){
        super(inst, methodName, argTypes);
      }
      public VirtualClassMethod(TMethod meth){
        super(meth);
      }
    	public VirtualClassMethod(){}

        public final TElAS3Encryption invoke(TSBBaseObject AOwner){
        	TElAS3Encryption result = null;
        	// The owner is passed as a one-element argument array; a result that is not a
        	// TElAS3Encryption throws ClassCastException at the cast.
        	Object[] args = new Object[1];
        	args[0] = AOwner;
        	result = (TElAS3Encryption)invokeObjectFunc(args);
        	return result;
        }
    }

    // looked up by name in create()
    public static TElAS3Encryption create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner){
     // cls is not used; this always constructs a TElAS3Encryption for AOwner.
     TElAS3Encryption result = null;
     result = new TElAS3Encryption(AOwner);
     return result;
    }

    public static TElAS3Encryption create(Class cls, TSBBaseObject AOwner){
      // Empty holder that fpcDeepCopy is called with before invoke runs on it, so create returns
      // whatever the call through holder produces.
      VirtualClassMethod holder = new VirtualClassMethod();
      TElAS3Encryption result = null;
      (new VirtualClassMethod(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TSBBaseObject.class})).fpcDeepCopy(holder);
      result = holder.invoke(AOwner);
      return result;
    }
}
