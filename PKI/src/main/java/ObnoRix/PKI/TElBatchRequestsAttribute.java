/*
 * Holds a control attribute listing body part identifiers as integers, and converts it to and from
 * an ASN.1 encoding. saveToBuffer writes FBodyPartList as a SEQUENCE of INTEGERs, and
 * loadFromBuffer replaces FBodyPartList from such a SEQUENCE. In both methods a temporary tag tree
 * is built and then freed in a finally block. getOID supplies the batch-requests identifier, and
 * create builds instances through a proc-var call.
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

public class TElBatchRequestsAttribute extends TElControlAttribute
{

  int[] FBodyPartList;

  public TElBatchRequestsAttribute() {
    super();
    // setLength works on a one-element holder so it can replace the array reference; the result is
    // read back into the field, starting the list empty.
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
    // Release goes through the same holder, and the field takes whatever the release leaves in it.
    SBUtils.releaseArray(tempVar);
    FBodyPartList = tempVar[0];
    super.Destroy();
  }

  public byte[] getOID() {
    byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_BATCH_REQUESTS);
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
      // Tag 48 is SEQUENCE, and each identifier becomes one INTEGER child in list order, so an
      // empty list writes an empty SEQUENCE.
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
      // Runs whether or not encoding throws, so the tag tree never outlives the call.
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
      // The parsed buffer must hold exactly one top-level element, and that element must be
      // constrained; a parse failure or anything else throws.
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
      // The list is resized before the children are checked, so a child that is not an INTEGER
      // (tag 2) throws after earlier entries were already overwritten.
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
    // Returns the field itself, so changes made through the returned array alter this attribute.
    result = FBodyPartList;
    return result;
    
  }

  public final void setBodyPartList(int[] Value) {
    // Stores what SBUtils.cloneArray returns rather than the reference Value.
    FBodyPartList = SBUtils.cloneArray(Value);
  }

  
  public static TElBatchRequestsAttribute create(Class cl) {
    CreateProcVar pv;
    pv = new CreateProcVar();
    TElBatchRequestsAttribute result = null;
    (new CreateProcVar(cl, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  public static TElBatchRequestsAttribute create__fpcvirtualclassmethod__(Class cl) {
    TElBatchRequestsAttribute result = null;
    result = new TElBatchRequestsAttribute();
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
    
    public final TElBatchRequestsAttribute invoke() {
      TElBatchRequestsAttribute result = null;
      Object[] o = new Object[0];
      {
        Object[] __ptmp1 = o;
        o = __ptmp1;
      }
      result = (TElBatchRequestsAttribute)invokeObjectFunc(o);
      return result;
    }
    
  }
  
}
