/*
 * Extends the custom public key with its own key entity, a reference to a TElPGPPublicKey in
 * FSupkey, and a revocation check over its signatures. The constructor swaps in a new key entity.
 * assign copies the signatures while leaving FSupkey null.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPPublicSubkey extends TElPGPCustomPublicKey {
  TElPGPPublicKey FSupkey;
  
  /**
   * Casts the base FSecretKey, so a non-null value of another type throws ClassCastException.
   */
  public final TElPGPSecretSubkey getSecretKey() {
    TElPGPSecretSubkey Result = null;
    Result = (TElPGPSecretSubkey) super.FSecretKey;
    return Result;
  }
  
  public boolean getRevoked() {
    boolean Result = false;
    int I = 0;
    Result = false;
    // Stops at the first signature whose isSubkeyRevocation is true. With no signatures, the
    // subkey counts as not revoked.
    for (I = 0; I <= getSignatureCount() - 1; I++) {
      if (getSignatures(I).isSubkeyRevocation()) {
        Result = true;
        return Result;
      }
    }
    return Result;
  }
  
  public TElPGPPublicSubkey() {
    super();
    // Frees the entity that the base constructor made and replaces it with a TElPGPPublicKeyEntity
    // built with the argument true.
    Object[] keyRef = new Object[] {super.FKey};
    SBUtils.freeAndNil(keyRef);
    super.FKey = (TElPGPPublicKeyEntity) keyRef[0];
    super.FKey = new TElPGPPublicKeyEntity(true);
    FSupkey = null;
  }
  
  public void Destroy() {
    FSupkey = null;
    super.Destroy();
  }
  
  public void assign(TElPGPCustomPublicKey Source) {
    int Index = 0;
    super.assign(Source);
    if (!(Source instanceof TElPGPPublicSubkey)) {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    // The copy is not linked to any TElPGPPublicKey. After clearLists empties it, its signature
    // list is rebuilt from the source's signatures in the same order.
    FSupkey = null;
    clearLists();
    for (Index = 0; Index <= ((TElPGPPublicSubkey) Source).getSignatureCount() - 1; Index++) {
      addSignature(((TElPGPPublicSubkey) Source).getSignatures(Index));
    }
  }
  
  public void assignTo(TElPGPCustomPublicKey Dest) {
    if (!(Dest instanceof TElPGPPublicSubkey)) {
      throw new EElPGPInvalidTypeCastException("Invalid type cast");
    }
    ((TElPGPPublicSubkey) Dest).assign(this);
  }
  
  public TElPGPPublicKey getSupkey() {
    TElPGPPublicKey Result = null;
    Result = FSupkey;
    return Result;
  }
  
  public TElPGPTrust getTrust() {
    TElPGPTrust Result = null;
    Result = super.FTrust;
    return Result;
  }
  
  public static TElPGPPublicSubkey create__fpcvirtualclassmethod__(Class type) {
    TElPGPPublicSubkey result = null;
    result = new TElPGPPublicSubkey();
    return result;
  }
  
  public static TElPGPPublicSubkey create(Class type) {
    CreateProcVar procVar = new CreateProcVar();
    TElPGPPublicSubkey result = null;
    procVar = new CreateProcVar(type, "create__fpcvirtualclassmethod__", new Class[] {Class.class});
    result = procVar.invoke();
    return result;
  }
  
  private static final class CreateProcVar extends FpcBaseProcVarType {
    public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }
    
    public CreateProcVar(TMethod meth) {
      super(meth);
    }
    
    public CreateProcVar() {
    }
    
    public final TElPGPPublicSubkey invoke() {
      TElPGPPublicSubkey result = null;
      Object[] args = new Object[]{};
      result = (TElPGPPublicSubkey) invokeObjectFunc(args);
      return result;
    }
  }
}
