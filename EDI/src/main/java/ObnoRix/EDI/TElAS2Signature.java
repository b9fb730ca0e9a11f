/*
 * Exposes AS2 signature settings as overrides that hand every value to TElASSMIMESignature, plus a
 * class-method style factory. The factory builds a CreateProcVar bound by name and parameter types
 * to create__fpcvirtualclassmethod__ on the given class. It copies that binding into a blank
 * procedure variable and invokes the copy with the owner, which ends in the owner-taking
 * constructor. No fields are declared here, so all state lives in the base class.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TSBBaseObject;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * AS2 signature settings. Every accessor passes straight through to TElASSMIMESignature with no
 * checks or conversion, so defaults and validation are those of the base class.
 */
public class TElAS2Signature extends TElASSMIMESignature {
  public int getVerificationResult() {
    int result = 0;
    result = super.getVerificationResult();
    return result;
  }
  
  public TElCustomCertStorage getCertStorage() {
    TElCustomCertStorage result = null;
    result = super.getCertStorage();
    return result;
  }
  
  public void setCertStorage(TElCustomCertStorage Value) {
    
    super.setCertStorage(Value);
  }
  
  public boolean getCompressed() {
    boolean result = false;
    result = super.getCompressed();
    return result;
  }
  
  public void setCompressed(boolean value) {
    super.setCompressed(value);
  }
  
  /**
   * The sdaSHA1 starting value is overwritten at once by the base result, so it is not a default
   * this class applies.
   */
  public TSBASSignatureDigestAlgorithm getDigestAlgorithm() {
    TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
    result = super.getDigestAlgorithm();
    return result;
  }
  
  public void setDigestAlgorithm(TSBASSignatureDigestAlgorithm value) {
    super.setDigestAlgorithm(value);
  }
  
  public boolean getEnabled() {
    boolean result = false;
    result = super.getEnabled();
    return result;
  }
  
  public void setEnabled(boolean value) {
    super.setEnabled(value);
  }
  
  public TSBASDataTransferEncoding getEncoding() {
    // As with the digest algorithm, dteBinary is replaced by the base value before returning.
    TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary;
    result = super.getEncoding();
    return result;
  }
  
  public void setEncoding(TSBASDataTransferEncoding value) {
    super.setEncoding(value);
  }
  
  public boolean getIncludeChain() {
    boolean result = false;
    result = super.getIncludeChain();
    return result;
  }
  
  public void setIncludeChain(boolean value) {
    super.setIncludeChain(value);
  }
  
  public Date getTime() {
    Date result = null;
    result = super.getTime();
    return result;
  }
  
  public void setTime(Date value) {
    super.setTime(value);
  }
  
  public boolean getUseUndefSize() {
    boolean result = false;
    result = super.getUseUndefSize();
    return result;
  }
  
  public void setUseUndefSize(boolean value) {
    super.setUseUndefSize(value);
  }
  
  public short getVerificationOptions() {
    short result = 0;
    result = super.getVerificationOptions();
    return result;
  }
  
  public void setVerificationOptions(short value) {
    super.setVerificationOptions(value);
  }
  
  /**
   * Hands AOwner to the base constructor; this is the constructor the static factory path ends in.
   */
  public TElAS2Signature(TSBBaseObject AOwner) {
    super(AOwner);
  }
  
  /**
   * Refers to a method named by target, name and parameter types; invoke supplies the call's
   * arguments and casts the untyped result.
   */
  private static final class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }
    
    public CreateProcVar(TMethod meth) {
      super(meth);
    }
    
    public CreateProcVar() {
      super();
    }
    
    /**
     * os carries AOwner as its only element, and the result of invokeObjectFunc is cast back to
     * TElAS2Signature.
     */
    public final TElAS2Signature invoke(TSBBaseObject AOwner) {
      TElAS2Signature result = null;
      Object[] os = new Object[1];
      os[0]= AOwner;
      result = (TElAS2Signature)(invokeObjectFunc(os));
      return result;
    }
  }
  
  /**
   * Passes no owner to the base class, unlike the TSBBaseObject constructor.
   */
  public TElAS2Signature() {
    super();
  }
  
  /**
   * Always constructs a TElAS2Signature, whatever class c names.
   */
  public static TElAS2Signature create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner) {
    TElAS2Signature result = null;
    result = new TElAS2Signature(AOwner);
    return result;
  }
  
  /**
   * Binds a procedure variable to create__fpcvirtualclassmethod__ on c and invokes it with AOwner.
   */
  public static TElAS2Signature create(Class c, TSBBaseObject AOwner) {
    // pv starts with no binding; fpcDeepCopy fills it from the freshly bound CreateProcVar, and
    // only then is pv invoked.
    CreateProcVar pv = new CreateProcVar();
    TElAS2Signature result = null;
    Class[] cs = new Class[2];
    cs[0]= java.lang.Class.class;
    // cs mirrors that method's parameter list in order: Class, then TSBBaseObject.
    cs[1]= ObnoRix.Base.TSBBaseObject.class;
    (new CreateProcVar(c, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
    result = pv.invoke(AOwner);
    return result;
  }
}
