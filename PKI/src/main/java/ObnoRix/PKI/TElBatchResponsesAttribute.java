/*
 * Holds a control attribute carrying a list of integer body part identifiers, encoded in ASN.1 as
 * a SEQUENCE of INTEGERs. saveToBuffer encodes FBodyPartList into the caller's buffer, and
 * loadFromBuffer decodes a buffer back into FBodyPartList. Each of them builds a temporary tag
 * tree that a finally block frees. getOID returns the batch-responses identifier, and create
 * builds an instance through a proc-var call.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElBatchResponsesAttribute extends TElControlAttribute
{

  int[] FBodyPartList;

  public TElBatchResponsesAttribute() {
    super();
    // The holder array lets setLength swap in a new array reference, which is copied back so the
    // list starts with zero entries.
    int[][] tempVar = new int[1][];
    system.fpc_initialize_array_dynarr(tempVar, 0);
    tempVar[0] = FBodyPartList;
    SBUtils.setLength(tempVar, 0);
    FBodyPartList = tempVar[0];
  }

  public void Destroy() {
    int[][] tempVar = new int[1][];
    system.fpc_initialize_array_dynarr(tempVar, 0);
    tempVar[0] = FBodyPartList;
    // The field is released through a holder as well and receives whatever reference remains
    // afterwards.
    SBUtils.releaseArray(tempVar);
    FBodyPartList = tempVar[0];
    super.Destroy();
  }

  public byte[] getOID() {
    byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_RESPONSES);
    return result;
    
  }

  public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
    boolean result = false;
    TElASN1ConstrainedTag CTag = null;
    TElASN1SimpleTag STag = null;
    int i = 0;
    CTag = TElASN1ConstrainedTag.createInstance();
    try {
      CTag.setTagId((byte)48);
      // Each identifier is appended as one INTEGER child of the SEQUENCE (tag 48), preserving
      // order; with no identifiers the SEQUENCE is written empty.
      for (i = 0; i <= (FBodyPartList != null ? FBodyPartList.length : (0)) - 1; i++) {
        STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
        SBASN1Tree.asn1WriteInteger(STag, FBodyPartList[i]);
      }
      result = CTag.saveToBuffer(Buffer, StartIndex, Size);
    }
    finally
    {
      Object[] tempObj = new Object[1];
      tempObj[0] = CTag;
      // Placed in finally so the tag tree is freed even when encoding raises an exception.
      SBUtils.freeAndNil(tempObj);
      CTag = (TElASN1ConstrainedTag)tempObj[0];
    }
    return result;
    
  }

  public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
    TElASN1ConstrainedTag CTag = null;
    TElASN1ConstrainedTag SubCT = null;
    TElASN1SimpleTag STag = null;
    int i = 0;
    CTag = TElASN1ConstrainedTag.createInstance();
    try {
      // Throws unless parsing succeeds and yields exactly one top-level element that is itself
      // constrained.
      if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || CTag.getCount() != 1 || !CTag.getField(0).getIsConstrained()) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
      if (!SubCT.checkType((byte)48, true)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      int[][] tempVar = new int[1][];
      system.fpc_initialize_array_dynarr(tempVar, 0);
      tempVar[0] = FBodyPartList;
      // FBodyPartList already has its new length when the loop starts, so a non-INTEGER child (tag
      // 2) throws with some entries replaced and the rest not yet read.
      SBUtils.setLength(tempVar, SubCT.getCount());
      FBodyPartList = tempVar[0];
      for (i = 0; i <= SubCT.getCount() - 1; i++) {
        STag = (TElASN1SimpleTag)SubCT.getField(i);
        if (!STag.checkType((byte)2, false)) {
          throw new EElCertificateRequestError("Control attribute values is corrupted");
        }
        FBodyPartList[i] = SBASN1Tree.asn1ReadInteger(STag);
      }
    }
    finally
    {
      Object[] tempObj = new Object[1];
      tempObj[0] = CTag;
      SBUtils.freeAndNil(tempObj);
      CTag = (TElASN1ConstrainedTag)tempObj[0];
    }
    
  }

  public final int[] getBodyPartList() {
    int[] result = new int[0];
    // Hands out the stored array, not a copy; writes into it change this attribute.
    result = FBodyPartList;
    return result;
    
  }

  public final void setBodyPartList(int[] Value) {
    // Keeps the array returned by SBUtils.cloneArray instead of the caller's reference.
    FBodyPartList = SBUtils.cloneArray(Value);
  }

  
  public static TElBatchResponsesAttribute create(Class cl) {
    CreateProcVar pv;
    pv = new CreateProcVar();
    TElBatchResponsesAttribute result = null;
    (new CreateProcVar(cl, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  public static TElBatchResponsesAttribute create__fpcvirtualclassmethod__(Class cl) {
    TElBatchResponsesAttribute result = null;
    result = new TElBatchResponsesAttribute();
    return result;
  }

  
  
  private static final class CreateProcVar extends FpcBaseProcVarType
  {
    
    public CreateProcVar(Object inst, String methodName, Class[] types) {
      super(inst, methodName, types);
    }
    
    public CreateProcVar(TMethod d) {
      super(d);
    }
    
    public CreateProcVar() {
      
    }
    
    public final TElBatchResponsesAttribute invoke() {
      TElBatchResponsesAttribute result = null;
      Object[] o = new Object[0];
      {
        Object[] __ptmp1 = o;
        o = __ptmp1;
      }
      result = (TElBatchResponsesAttribute)invokeObjectFunc(o);
      return result;
    }
    
  }
  
}
