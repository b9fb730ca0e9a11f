/*
 * Converts a CMC status-info control attribute to and from its ASN.1 form, a SEQUENCE holding an
 * INTEGER status, a SEQUENCE of INTEGER body references, an optional UTF8String status text, and
 * optionally either an INTEGER fail code or a pend-info SEQUENCE of OCTET STRING token and
 * GeneralizedTime. saveToBuffer builds a tag tree from the fields and serializes it.
 * loadFromBuffer parses a tree, checks its shape and writes the values back, passing the trailing
 * element to readOtherStatusInfo, which picks readFailInfo or readPendInfo. The static readers
 * reach the instance through a CMCStatusFrame whose attribute field loadFromBuffer sets to this
 * object.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBInteger;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElCMCStatusInfoAttribute extends TElControlAttribute
{
  /**
   * Status integer written first in the encoding; set through setCMCStatus, which forwards to the
   * package-private setCMSStatus.
   */
  int FCMCStatus;
  /**
   * Must hold at least one entry before saveToBuffer, which throws otherwise; the constructor
   * leaves it empty.
   */
  int[] FBodyList;
  String FStatusString;
  /**
   * The two Has flags choose the optional trailing element; when both are set, saveToBuffer writes
   * only the fail code.
   */
  boolean FHasFailInfo;
  boolean FHasPendInfo;
  int FFailInfo;
  TElPendInfo FPendInfo;
  
  /**
   * Identifies this attribute type by the status-info OID constant.
   */
  public byte[] getOID() {
    byte[] result = new byte[0];
    result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_STATUS_INFO);
    return result;
  }
  
  public final int getCMCStatus() {
    int result = 0;
    result = FCMCStatus;
    return result;
  }
  
  final void setCMSStatus(int Value) {
    FCMCStatus = Value;
  }
  
  /**
   * Returns the stored array reference itself, so changes made by the caller land in the
   * attribute.
   */
  public final int[] getBodyList() {
    int[] result = new int[0];
    result = FBodyList;
    return result;
  }
  
  public final void setBodyList(int[] Value) {
    FBodyList = SBUtils.cloneArray(Value);
  }
  
  public final String getStatusString() {
    String result = "";
    result = FStatusString;
    return result;
  }
  
  public final void setStatusString(String Value) {
    FStatusString = Value;
  }
  
  public final boolean getHasPendInfo() {
    boolean result = false;
    result = FHasPendInfo;
    return result;
  }
  
  public final void setHasPendInfo(boolean Value) {
    FHasPendInfo = Value;
  }
  
  public final boolean getHasFailInfo() {
    boolean result = false;
    result = FHasFailInfo;
    return result;
  }
  
  public final void setHasFailInfo(boolean Value) {
    FHasFailInfo = Value;
  }
  
  public final int getFailInfo() {
    int result = 0;
    result = FFailInfo;
    return result;
  }
  
  public final void setFailInfo(int Value) {
    FFailInfo = Value;
  }
  
  public final TElPendInfo getPendInfo() {
    TElPendInfo result = null;
    result = FPendInfo;
    return result;
  }
  
  public final void setPendInfo(TElPendInfo Value) {
    FPendInfo = Value;
  }
  
  /**
   * Starts with an empty body list, empty status text and neither fail nor pend info, so a body
   * list has to be supplied before saving.
   */
  public TElCMCStatusInfoAttribute() {
    int[][] bodies = new int[1][];
    system.fpc_initialize_array_dynarr(bodies, 0);
    final int[][] bodyArray = bodies;
    bodyArray[0] = FBodyList;
    SBUtils.setLength(bodyArray, 0);
    FBodyList = bodyArray[0];
    FStatusString = "";
    FHasFailInfo = false;
    FHasPendInfo = false;
    FFailInfo = 0;
    FPendInfo = null;
  }
  
  /**
   * Releases the owned pend-info object before the base class cleanup.
   */
  public void Destroy() {
    if (( FPendInfo != null)) {
      Object[] holder = new Object[1];
      holder[0] = FPendInfo;
      SBUtils.freeAndNil(holder);
      FPendInfo = (TElPendInfo) holder[0];
    }
    super.Destroy();
  }
  
  public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) {
    boolean result = false;
    TElASN1ConstrainedTag constrainedTag = null;
    TElASN1ConstrainedTag bodyTag = null;
    TElASN1SimpleTag simpleTag = null;
    int[] bodyList = null;
    int index = 0;
    result = false;
    // The tree is freed in the finally block whether encoding succeeds or throws.
    constrainedTag = TElASN1ConstrainedTag.createInstance();
    try {
      ((TElASN1CustomTag)( constrainedTag)).setTagId((byte)48);
      simpleTag = (TElASN1SimpleTag) constrainedTag.getField(constrainedTag.addField(false));
      SBASN1Tree.asn1WriteInteger(simpleTag, FCMCStatus);
      bodyList = FBodyList;
      if ((( bodyList != null ) ? bodyList.length : 0) == 0) {
        throw new EElCertificateRequestError("BodyList property should contain at least one value");
      }
      // Body references go into a nested SEQUENCE, one INTEGER per entry in list order, e.g. a
      // list of 1 and 2 gives SEQUENCE { INTEGER 1, INTEGER 2 }.
      bodyTag = (TElASN1ConstrainedTag) constrainedTag.getField(constrainedTag.addField(true));
      ((TElASN1CustomTag)( bodyTag)).setTagId((byte)48);
      for (index = 0; index<=((( ( bodyList != null ) ? bodyList.length : 0) - 1)); index++ ) {
        simpleTag = (TElASN1SimpleTag) bodyTag.getField(bodyTag.addField(false));
        SBASN1Tree.asn1WriteInteger(simpleTag, FBodyList[index]);
      }
      // Empty or null text is left out entirely rather than written as an empty string.
      if (((( FStatusString == null ) ? 0 : FStatusString.length())>0)) {
        simpleTag = (TElASN1SimpleTag) constrainedTag.getField(constrainedTag.addField(false));
        ((TElASN1CustomTag)( simpleTag)).setWriteHeader(false);
        simpleTag.setContent(SBASN1.writeUTF8String(FStatusString));
      }
      // Fail info takes priority; pend info is only written when no fail code is flagged.
      if (FHasFailInfo) {
        simpleTag = (TElASN1SimpleTag) constrainedTag.getField(constrainedTag.addField(false));
        SBASN1Tree.asn1WriteInteger(simpleTag, FFailInfo);
      }
      else if (FHasPendInfo) {
        // Pend info is a SEQUENCE of the token as OCTET STRING followed by the time as
        // GeneralizedTime, the same order readPendInfo expects.
        bodyTag = (TElASN1ConstrainedTag) constrainedTag.getField(constrainedTag.addField(true));
        ((TElASN1CustomTag)( bodyTag)).setTagId((byte)48);
        simpleTag = (TElASN1SimpleTag) bodyTag.getField(bodyTag.addField(false));
        ((TElASN1CustomTag)( simpleTag)).setWriteHeader(false);
        simpleTag.setContent(SBASN1.writeOctetString(FPendInfo.getPendToken()));
        simpleTag = (TElASN1SimpleTag) bodyTag.getField(bodyTag.addField(false));
        ((TElASN1CustomTag)( simpleTag)).setWriteHeader(false);
        simpleTag.setContent(SBASN1.writeGeneralizedTime(FPendInfo.getPendTime()));
      }
      result = constrainedTag.saveToBuffer(Buffer, StartIndex, Size);
    }
    finally {
      Object[] holder = new Object[1];
      holder[0] = constrainedTag;
      SBUtils.freeAndNil(holder);
      constrainedTag = (TElASN1ConstrainedTag) holder[0];
    }
    return result;
  }
  
  public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) {
    // The frame carries this instance to the static readers, which write fields through
    // frame.attribute.
    CMCStatusFrame frame = new CMCStatusFrame();
    TElASN1ConstrainedTag constrainedTag = null;
    TElASN1ConstrainedTag subTag = null;
    TElASN1ConstrainedTag bodyTag = null;
    TElASN1SimpleTag simpleTag = null;
    TElASN1CustomTag tagOther = null;
    boolean checkOtherStatusInfo = false;
    int index = 0;
    frame.attribute = this;
    constrainedTag = TElASN1ConstrainedTag.createInstance();
    try {
      if (!constrainedTag.loadFromBuffer(Buffer, StartIndex, Size)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      // The parsed buffer must yield exactly one constructed element, the status-info SEQUENCE.
      if (!(( constrainedTag.getCount() == 1 )&&( constrainedTag.getField(0).getIsConstrained()))) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      subTag = (TElASN1ConstrainedTag) constrainedTag.getField(0);
      // At least the status INTEGER and the body SEQUENCE must be present, in that order.
      if (!((( subTag.getCount() >= 2 )&&!subTag.getField(0).getIsConstrained())&&subTag.getField(1).getIsConstrained())) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      simpleTag = (TElASN1SimpleTag) subTag.getField(0);
      // Tag 2 is INTEGER; any other type for the status is rejected.
      if (!((TElASN1CustomTag)( simpleTag)).checkType((byte)2, false)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      final CMCStatusFrame newFrame = frame;
      final int asn1ReadInteger = SBASN1Tree.asn1ReadInteger(simpleTag);
      newFrame.attribute.FCMCStatus = asn1ReadInteger;
      bodyTag = (TElASN1ConstrainedTag) subTag.getField(1);
      if (!((TElASN1CustomTag)( bodyTag)).checkType((byte)48, true)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      int[][] bodies = new int[1][];
      system.fpc_initialize_array_dynarr(bodies, 0);
      final int[][] bodyArray = bodies;
      bodyArray[0] = frame.attribute.FBodyList;
      // The body list is resized to the number of elements found; constructed elements are
      // skipped, leaving their slots unread.
      SBUtils.setLength(bodyArray, bodyTag.getCount());
      frame.attribute.FBodyList = bodyArray[0];
      for (index = 0; index<=(( bodyTag.getCount()-1)); index++ ) {
        if (!bodyTag.getField(index).getIsConstrained()) {
          simpleTag = (TElASN1SimpleTag) bodyTag.getField(index);
          final CMCStatusFrame newFrame0 = frame;
          final int asn1ReadInteger0 = SBASN1Tree.asn1ReadInteger(simpleTag);
          newFrame0.attribute.FBodyList[index] = asn1ReadInteger0;
        }
      }
      // Optional fields are reset and any old pend info freed first, so values from an earlier
      // load or set call do not survive when the new data omits them.
      frame.attribute.FStatusString = "";
      frame.attribute.FHasFailInfo = false;
      frame.attribute.FHasPendInfo = false;
      frame.attribute.FFailInfo = 0;
      if (( frame.attribute.FPendInfo != null)) {
        Object[] pendHolder = new Object[1];
        pendHolder[0] = frame.attribute.FPendInfo;
        SBUtils.freeAndNil(pendHolder);
        frame.attribute.FPendInfo = (TElPendInfo) pendHolder[0];
      }
      // Element 2 is either the UTF8String text (tag 12) or, when there is no text, the fail or
      // pend element itself.
      if ((( subTag.getCount() > 2 ))) {
        tagOther = (TElASN1CustomTag) subTag.getField(2);
        if (tagOther.checkType((byte)12, false)) {
          checkOtherStatusInfo = true;
          simpleTag = (TElASN1SimpleTag)( tagOther);
          final CMCStatusFrame newFrame1 = frame;
          final String utf8ToStr = SBStrUtils.utf8ToStr(simpleTag.getContent());
          newFrame1.attribute.FStatusString = utf8ToStr;
        }
        else {
          checkOtherStatusInfo = false;
          readOtherStatusInfo(frame, tagOther);
        }
        // With text present, the fail or pend element is read only when there are exactly four
        // elements; e.g. INTEGER, SEQUENCE, UTF8String, SEQUENCE reads pend info, while a fifth
        // element causes element 3 to be skipped.
        if ((( checkOtherStatusInfo )&&(( subTag.getCount()) == 4))) {
          readOtherStatusInfo(frame, ((TElASN1CustomTag) subTag.getField(3)));
        }
      }
    }
    finally {
      Object[] holder = new Object[1];
      holder[0] = constrainedTag;
      SBUtils.freeAndNil(holder);
      constrainedTag = (TElASN1ConstrainedTag) holder[0];
    }
  }
  
  /**
   * Marks the attribute as carrying a fail code and clears the pend flag so the two stay
   * exclusive.
   */
  public static final void readFailInfo(final CMCStatusFrame parentFrame, TElASN1SimpleTag Tag) {
    final int asn1ReadInteger = SBASN1Tree.asn1ReadInteger(Tag);
    parentFrame.attribute.FFailInfo = asn1ReadInteger;
    parentFrame.attribute.FHasPendInfo = false;
    parentFrame.attribute.FHasFailInfo = true;
  }
  
  /**
   * Allocates a fresh pend-info object without freeing a previous one, relying on loadFromBuffer
   * having released it already.
   */
  public static final void readPendInfo(final CMCStatusFrame parentFrame, TElASN1ConstrainedTag Tag) {
    TElASN1SimpleTag simpleTag = null;
    parentFrame.attribute.FPendInfo = new TElPendInfo();
    try {
      simpleTag = (TElASN1SimpleTag) Tag.getField(0);
      // The token must be an OCTET STRING (tag 4) and the time a GeneralizedTime (tag 24), in that
      // order.
      if (!((TElASN1CustomTag)( simpleTag)).checkType((byte)4, false)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      parentFrame.attribute.FPendInfo.FPendToken = simpleTag.getContent();
      simpleTag = (TElASN1SimpleTag) Tag.getField(1);
      if (!((TElASN1CustomTag)( simpleTag)).checkType((byte)24, false)) {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
      Date date = SBUtils.generalizedTimeToDateTime(SBUtils.stringOfBytes(simpleTag.getContent()));
      parentFrame.attribute.FPendInfo.FPendTime = date;
      // Flags are set only after both parts have been read, so a failure partway never marks pend
      // info as present.
      parentFrame.attribute.FHasPendInfo = true;
      parentFrame.attribute.FHasFailInfo = false;
    }
    catch (Throwable e) {
      Object[] holder = new Object[1];
      holder[0] = parentFrame.attribute.FPendInfo;
      SBUtils.freeAndNil(holder);
      parentFrame.attribute.FPendInfo = (TElPendInfo) holder[0];
      throw e;
    }
  }
  
  /**
   * An INTEGER is taken as the fail code; a SEQUENCE of two elements starting with an OCTET STRING
   * as pend info; any other SEQUENCE is rejected, and elements of other types are ignored without
   * error.
   */
  public static final void readOtherStatusInfo(final CMCStatusFrame parentFrame, TElASN1CustomTag Tag) {
    TElASN1ConstrainedTag constrainedTag = null;
    if (Tag.checkType((byte)2, false)) {
      readFailInfo(parentFrame, (TElASN1SimpleTag)( Tag));
    }
    else if (Tag.checkType((byte)48, true)) {
      constrainedTag = (TElASN1ConstrainedTag)( Tag);
      if ((( constrainedTag.getCount() == 2 )&&constrainedTag.getField(0).checkType((byte)4, false))) {
        readPendInfo(parentFrame, constrainedTag);
      }
      else {
        throw new EElCertificateRequestError("Control attribute values is corrupted");
      }
    }
  }
  
  /**
   * Public setter for the status, delegating to setCMSStatus.
   */
  public final void setCMCStatus(int Value) {
    setCMSStatus(Value);
  }

  public static TElCMCStatusInfoAttribute create__fpcvirtualclassmethod__(Class cls) {
    TElCMCStatusInfoAttribute result = null;
    result = new TElCMCStatusInfoAttribute();
    return result;
  }
  /**
   * Resolves creation through a proc-var naming create__fpcvirtualclassmethod__ with a Class
   * parameter on the given class, then invokes it and returns the created instance.
   */
  public static TElCMCStatusInfoAttribute create(Class cl) {
    VirtualClassMethodPv methV = new VirtualClassMethodPv();
    TElCMCStatusInfoAttribute result = null;
    new VirtualClassMethodPv(cl,
        "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(methV);
    result = methV.invoke();
    return result;
  }
  
  static private final class VirtualClassMethodPv extends FpcBaseProcVarType {
    public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)  {
      super(inst, methodName, argTypes);
    }
    public VirtualClassMethodPv(TMethod meth)  {
      super(meth);
    }
    public VirtualClassMethodPv()  {
      super();
    }
    /**
     * Calls the bound function with an empty argument array and casts the returned object to this
     * attribute type.
     */
    public final TElCMCStatusInfoAttribute invoke() {
      TElCMCStatusInfoAttribute result = null;
      final Object[] args = new Object[0];
      result = (TElCMCStatusInfoAttribute) invokeObjectFunc(args);
      return result;
    }
  }
  
}
