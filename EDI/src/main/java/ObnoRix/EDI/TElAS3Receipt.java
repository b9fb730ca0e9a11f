/*
 * Models an AS3 receipt: it adds sender, recipient and protocol-version header fields to the
 * generic AS receipt it extends. When message-scope headers are built, the names are quoted and
 * written; when they are parsed, they are dequoted, checked and reported through processError.
 * validateSettings throws instead when the names are missing or invalid. assign can turn an
 * incoming AS3 or AS2 message into a reply receipt by swapping its sender and recipient. Most
 * other accessors forward to the base receipt, and create(Class) builds instances through a
 * reflective procedure wrapper.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElAS3Receipt extends TElASReceipt
{
 /**
  * Sender name, kept unquoted here; it is quoted only when written to the AS3-From header and
  * dequoted when read back.
  */
 protected String FFrom;
 protected String FTo;
 /**
  * Defaults to as3Ver10, both in the constructor and before each header parse.
  */
 protected TSBAS3Version FVersion;

 /**
  * Only acts when the hsMessage bit is set in Scopes. The three AS3 fields are added before the
  * base class adds its own, and each name goes through quoteAS3Name on the way out.
  */
 protected void assembleHeader(TElMessageHeader Header, short Scopes) {
  if ((Scopes & (SBASCommon.hsMessage)) != 0) {
   Header.addField("AS3-From", SBAS3.quoteAS3Name(FFrom), false);
   Header.addField("AS3-To", SBAS3.quoteAS3Name(FTo), false);
   Header.addField("AS3-Version", SBAS3.as3VersionToStr(FVersion), false);
  };
  super.assembleHeader(Header, Scopes);
 }


 protected TElASSignature createSignature() {
  TElASSignature result = null;
  result = new TElAS3Signature(this);
  return result;
 }


 /**
  * Runs after the base decoding, so the dequoting applies to whatever value the base left in
  * FFinalRecipient or FOriginalRecipient. Header names are matched case-insensitively with
  * sameText.
  */
 protected void decodeDispositionField(String Name, String Value) {
  super.decodeDispositionField(Name, Value);
  
  if (SBStrUtils.sameText(Name, "Final-Recipient")) {
   FFinalRecipient = SBAS3.dequoteAS3Name(FFinalRecipient);
  } else  if ( SBStrUtils.sameText(Name, "Original-Recipient")) {
   FOriginalRecipient = SBAS3.dequoteAS3Name(FOriginalRecipient);
  }
 }


 /**
  * Scopes is a one-element in/out holder. The base class gets a copy, and its result is written
  * back before the hsMessage test, so any scope change the base makes decides whether the AS3
  * fields are read.
  */
 protected void disassembleHeader(TElMessageHeader Header, short[] Scopes) {
  TElMessageHeaderField Field = null;
  short[] ScopesCopy = new short[1];
  ScopesCopy[0] = Scopes[0];
  super.disassembleHeader(Header, ScopesCopy);
  Scopes[0] = ScopesCopy[0];
  if ((Scopes[0] & (SBASCommon.hsMessage)) != 0) {
   // Reset so that a missing AS3-From or AS3-To header leaves the name empty, and that empty name
   // is still passed to validAS3Name.
   FFrom = SBStrUtils.EmptyString;
   FTo = SBStrUtils.EmptyString;
   Field = Header.getField("AS3-From", 0);
   if (Field != null) {
    FFrom = SBAS3.dequoteAS3Name(Field.getValue());
   };
   // Problems go to processError rather than being thrown, and the code goes on to the next field
   // once the call returns.
   if (!SBAS3.validAS3Name(FFrom)) {
    processError(SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, SBStrUtils.format("AS3From: '%s' is not a valid AS3 name", new Object[] { FFrom }), false);
   };
   Field = Header.getField("AS3-To", 0);
   if (Field != null) {
    FTo = SBAS3.dequoteAS3Name(Field.getValue());
   };
   if (!SBAS3.validAS3Name(FTo)) {
    processError(SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, SBStrUtils.format("AS3To: '%s' is not a valid AS3 name", new Object[] { FTo }), false);
   };
   Field = Header.getField("AS3-Version", 0);
   // With no AS3-Version header the version stays as3Ver10, and the missing field is reported as
   // SB_AS_ERROR_NO_VERSION.
   FVersion = TSBAS3Version.as3Ver10;
   if (Field == null) {
    processError(SBASConstants.SB_AS_ERROR_NO_VERSION, "No protocol version specified", false);
   }  else {
    // tryStrToAS3Version returns its result through this one-element holder, prefilled with
    // as3Ver10. FVersion takes whatever the holder has after the call, even when parsing fails.
    TSBAS3Version[] FVersionCopy = new TSBAS3Version[1];
    system.fpc_initialize_array_object(FVersionCopy, 0, TSBAS3Version.as3Ver10);
    boolean versionParsed = SBAS3.tryStrToAS3Version(Field.getValue(), FVersionCopy);
    FVersion = FVersionCopy[0];
    if (!versionParsed) {
     processError(SBASConstants.SB_AS_ERROR_INVALID_VERSION, SBStrUtils.format("AS3Version: '%s' is not a valid AS3 protocol version", new Object[] { Field.getValue() }), false);
    };
   };
  };
 }


 /**
  * Runs after the base checks. From is tested before To, so an empty From throws before To is
  * looked at. Unlike disassembleHeader, every failure here throws EElAS3MessageError.
  */
 protected void validateSettings() {
  super.validateSettings();
  if (!SBStrUtils.stringIsEmpty(FFrom)) {
   if (!SBAS3.validAS3Name(FFrom)) {
    throw(new EElAS3MessageError(SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR, "AS3From: '%s' is not a valid AS3 name", FFrom));
   };
   if (!SBStrUtils.stringIsEmpty(FTo)) {
    if (!SBAS3.validAS3Name(FTo)) {
     throw(new EElAS3MessageError(SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT, "AS3To: '%s' is not a valid AS3 name", FTo));
    };
   }  else {
    throw(new EElAS3MessageError("AS3To field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_RECIPIENT));
   };
  }  else {
   throw(new EElAS3MessageError("AS3From field cannot be empty", SBASConstants.SB_AS_ERROR_INVALID_ORIGINATOR));
  };
 }


 /**
  * The cast holds because createSignature builds FSignature as a TElAS3Signature.
  */
 public final TElAS3Signature getSignature() {
  TElAS3Signature result = null;
  result = (TElAS3Signature)(FSignature);
  return result;
 }

 /**
  * Copies the given signature into the existing object through assign; the object held by the
  * receipt is not replaced.
  */
 public final void setSignature(TElAS3Signature Value) {
  FSignature.assign(Value);
 }


 /**
  * The base class copies first. A TElAS3Receipt source has its From, To and Version copied
  * directly. A message source is treated as the message being answered, so its recipient becomes
  * this receipt's sender and the other way round. Any other source gets only the base copy.
  */
 public void assign(TObject Source) {
  super.assign(Source);
  if (!(Source instanceof TElAS3Receipt)) {
   if (!(Source instanceof TElAS2Message)) {
    if ((Source instanceof TElAS3Message)) {
     // Swap: the message's To becomes the receipt's From and the message's From becomes the
     // receipt's To.
     FFrom = ((TElAS3Message)(Source)).FTo;
     FTo = ((TElAS3Message)(Source)).FFrom;
     FVersion = ((TElAS3Message)(Source)).FVersion;
     ((TElASSMIMESignature)(getSignature())).FDigestAlgorithm = ((TElAS3Message)(Source)).getReceiptRequest().getDigestAlgorithm();
     // Final and original recipient are both the answered message's To, in quoted form.
     FFinalRecipient = SBAS3.quoteAS3Name(((TElAS3Message)(Source)).FTo);
     FOriginalRecipient = SBAS3.quoteAS3Name(((TElAS3Message)(Source)).FTo);
    };
   }  else {
    // Same swap as for AS3, using the AS2 names.
    FFrom = ((TElAS2Message)(Source)).getAS2To();
    FTo = ((TElAS2Message)(Source)).getAS2From();
    // AS2 version ordinal 1 maps to as3Ver11; every other ordinal (for example 0) maps to
    // as3Ver10.
    if (((TElAS2Message)(Source)).getVersion().fpcOrdinal() != 1) {
     FVersion = TSBAS3Version.as3Ver10;
    }  else {
     FVersion = TSBAS3Version.as3Ver11;
    };
    ((TElASSMIMESignature)(getSignature())).FDigestAlgorithm = ((TElAS2Message)(Source)).getReceiptRequest().getDigestAlgorithm();
    FFinalRecipient = SBAS3.quoteAS3Name(((TElAS2Message)(Source)).getAS2To());
    FOriginalRecipient = SBAS3.quoteAS3Name(((TElAS2Message)(Source)).getAS2To());
   };
  }  else {
   FFrom = ((TElAS3Receipt)(Source)).FFrom;
   FTo = ((TElAS3Receipt)(Source)).FTo;
   FVersion = ((TElAS3Receipt)(Source)).FVersion;
  };
 }


 /**
  * A new receipt has empty names, so validateSettings throws until both are set.
  */
 public TElAS3Receipt() {
  super();
  FFrom = SBStrUtils.EmptyString;
  FTo = SBStrUtils.EmptyString;
  FVersion = TSBAS3Version.as3Ver10;
 }


 /**
  * This and the other plain property accessors forward to the base receipt. AS3From, AS3To and
  * Version are the exceptions: they read and write this class's own fields.
  */
 public TElASMessageErrorList getErrors() {
  TElASMessageErrorList result = null;
  result = super.getErrors();
  return result;
 }


 /**
  * Returns the base array as is; the empty array set first is always overwritten.
  */
 public byte[] getReceivedContentDigest() {
  byte[] result = new byte[0];
  result = super.getReceivedContentDigest();
  return result;
 }

 public void setReceivedContentDigest(byte[] value) {
  super.setReceivedContentDigest(value);
 }


 public TSBASSignatureDigestAlgorithm getReceivedContentDigestAlgorithm() {
  TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
  result = super.getReceivedContentDigestAlgorithm();
  return result;
 }

 public void setReceivedContentDigestAlgorithm(TSBASSignatureDigestAlgorithm value) {
  super.setReceivedContentDigestAlgorithm(value);
 }


 public TSBASDispositionActionMode getActionMode() {
  TSBASDispositionActionMode result = TSBASDispositionActionMode.damManual;
  result = super.getActionMode();
  return result;
 }

 public void setActionMode(TSBASDispositionActionMode value) {
  super.setActionMode(value);
 }


 /**
  * Returns the stored unquoted name.
  */
 public String getAS3From() {
  String result = "";
  result = FFrom;
  return result;
 }

 /**
  * No check happens here; the value is validated later by validateSettings.
  */
 public void setAS3From(String value) {
  FFrom = value;
 }


 public String getAS3To() {
  String result = "";
  result = FTo;
  return result;
 }

 public void setAS3To(String value) {
  FTo = value;
 }


 public Date getDate() {
  Date result = null;
  result = super.getDate();
  return result;
 }

 public void setDate(Date value) {
  super.setDate(value);
 }


 public boolean getDetailedErrors() {
  boolean result = false;
  result = super.getDetailedErrors();
  return result;
 }

 public void setDetailedErrors(boolean value) {
  super.setDetailedErrors(value);
 }


 public String getFinalRecipient() {
  String result = "";
  result = super.getFinalRecipient();
  return result;
 }

 public void setFinalRecipient(String value) {
  super.setFinalRecipient(value);
 }


 public String getMDNGateway() {
  String result = "";
  result = super.getMDNGateway();
  return result;
 }

 public void setMDNGateway(String value) {
  super.setMDNGateway(value);
 }


 public String getMessageID() {
  String result = "";
  result = super.getMessageID();
  return result;
 }

 public void setMessageID(String value) {
  super.setMessageID(value);
 }


 public String getOriginalMessageID() {
  String result = "";
  result = super.getOriginalMessageID();
  return result;
 }

 public void setOriginalMessageID(String value) {
  super.setOriginalMessageID(value);
 }


 public String getOriginalRecipient() {
  String result = "";
  result = super.getOriginalRecipient();
  return result;
 }

 public void setOriginalRecipient(String value) {
  super.setOriginalRecipient(value);
 }


 public String getReportCharset() {
  String result = "";
  result = super.getReportCharset();
  return result;
 }

 public void setReportCharset(String value) {
  super.setReportCharset(value);
 }


 public TSBASCharsetMode getReportCharsetMode() {
  TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
  result = super.getReportCharsetMode();
  return result;
 }

 public void setReportCharsetMode(TSBASCharsetMode value) {
  super.setReportCharsetMode(value);
 }


 public TSBASHeaderTransferEncoding getReportEncoding() {
  TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
  result = super.getReportEncoding();
  return result;
 }

 public void setReportEncoding(TSBASHeaderTransferEncoding value) {
  super.setReportEncoding(value);
 }


 public String getReportingUA() {
  String result = "";
  result = super.getReportingUA();
  return result;
 }

 public void setReportingUA(String value) {
  super.setReportingUA(value);
 }


 public TSBASDispositionSendingMode getSendingMode() {
  TSBASDispositionSendingMode result = TSBASDispositionSendingMode.dsmSentManually;
  result = super.getSendingMode();
  return result;
 }

 public void setSendingMode(TSBASDispositionSendingMode value) {
  super.setSendingMode(value);
 }


 public boolean getSortErrors() {
  boolean result = false;
  result = super.getSortErrors();
  return result;
 }

 public void setSortErrors(boolean value) {
  super.setSortErrors(value);
 }


 public String getSubject() {
  String result = "";
  result = super.getSubject();
  return result;
 }

 public void setSubject(String value) {
  super.setSubject(value);
 }


 public String getText() {
  String result = "";
  result = super.getText();
  return result;
 }

 public void setText(String value) {
  super.setText(value);
 }


 public String getTextCharset() {
  String result = "";
  result = super.getTextCharset();
  return result;
 }

 public void setTextCharset(String value) {
  super.setTextCharset(value);
 }


 public TSBASCharsetMode getTextCharsetMode() {
  TSBASCharsetMode result = TSBASCharsetMode.cmMessageDefined;
  result = super.getTextCharsetMode();
  return result;
 }

 public void setTextCharsetMode(TSBASCharsetMode value) {
  super.setTextCharsetMode(value);
 }


 public String getTextContentType() {
  String result = "";
  result = super.getTextContentType();
  return result;
 }

 public void setTextContentType(String value) {
  super.setTextContentType(value);
 }


 public TSBASHeaderTransferEncoding getTextEncoding() {
  TSBASHeaderTransferEncoding result = TSBASHeaderTransferEncoding.hteAuto;
  result = super.getTextEncoding();
  return result;
 }

 public void setTextEncoding(TSBASHeaderTransferEncoding value) {
  super.setTextEncoding(value);
 }


 /**
  * Returns the field directly, whether it came from the constructor, a parsed header, assign or
  * setVersion.
  */
 public TSBAS3Version getVersion() {
  TSBAS3Version result = TSBAS3Version.as3Ver10;
  result = FVersion;
  return result;
 }

 public void setVersion(TSBAS3Version value) {
  FVersion = value;
 }

 /**
  * Returns a new TSBASReceiptErrorEvent filled from the base handler through fpcDeepCopy, not the
  * base object itself. The other On... getters below follow the same pattern.
  */
 public TSBASReceiptErrorEvent getOnError() {
  TSBASReceiptErrorEvent result = new TSBASReceiptErrorEvent();
  super.getOnError().fpcDeepCopy(result);
  return result;
 }

 /**
  * The value is handed straight to the base setter, unlike the getter, which returns a copy.
  */
 public void setOnError(TSBASReceiptErrorEvent value) {
  super.setOnError((value));
 }

 public TSBASHeaderEvent getOnHeaderAssembled() {
  TSBASHeaderEvent result = new TSBASHeaderEvent();
  super.getOnHeaderAssembled().fpcDeepCopy(result);
  return result;
 }

 public void setOnHeaderAssembled(TSBASHeaderEvent value) {
  super.setOnHeaderAssembled((value));
 }

 public TSBASHeaderEvent getOnHeaderParsed() {
  TSBASHeaderEvent result = new TSBASHeaderEvent();
  super.getOnHeaderParsed().fpcDeepCopy(result);
  return result;
 }

 public void setOnHeaderParsed(TSBASHeaderEvent value) {
  super.setOnHeaderParsed((value));
 }

 public TSBASMessageSignEvent getOnSign() {
  TSBASMessageSignEvent result = new TSBASMessageSignEvent();
  super.getOnSign().fpcDeepCopy(result);
  return result;
 }

 public void setOnSign(TSBASMessageSignEvent value) {
  super.setOnSign((value));
 }

 public TSBASMessageSignEvent getOnSigning() {
  TSBASMessageSignEvent result = new TSBASMessageSignEvent();
  super.getOnSigning().fpcDeepCopy(result);
  return result;
 }

 public void setOnSigning(TSBASMessageSignEvent value) {
  super.setOnSigning((value));
 }

 public TSBASProcessingStepStart getOnStepStart() {
  TSBASProcessingStepStart result = new TSBASProcessingStepStart();
  super.getOnStepStart().fpcDeepCopy(result);
  return result;
 }

 public void setOnStepStart(TSBASProcessingStepStart value) {
  super.setOnStepStart((value));
 }

 public TSBASMessageVerifyEvent getOnVerify() {
  TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
  super.getOnVerify().fpcDeepCopy(result);
  return result;
 }

 public void setOnVerify(TSBASMessageVerifyEvent value) {
  super.setOnVerify((value));
 }

 public TSBASMessageVerifyEvent getOnVerifyIDs() {
  TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
  super.getOnVerifyIDs().fpcDeepCopy(result);
  return result;
 }

 public void setOnVerifyIDs(TSBASMessageVerifyEvent value) {
  super.setOnVerifyIDs((value));
 }

 public TSBASMessageVerifyEvent getOnVerifying() {
  TSBASMessageVerifyEvent result = new TSBASMessageVerifyEvent();
  super.getOnVerifying().fpcDeepCopy(result);
  return result;
 }

 public void setOnVerifying(TSBASMessageVerifyEvent value) {
  super.setOnVerifying((value));
 }
 /**
  * Ignores clazz and always constructs a plain TElAS3Receipt.
  */
 public static TElAS3Receipt create__fpcvirtualclassmethod__(Class clazz) {
  TElAS3Receipt result = null;
  result = new TElAS3Receipt();
  return result;
 }

 /**
  * The wrapper built from clazz is copied into pv, then invoked with an empty argument list; the
  * result is cast by TCreateInstanceFunc.invoke.
  */
 public static TElAS3Receipt create(Class clazz) {
  TCreateInstanceFunc pv = new TCreateInstanceFunc();
  TElAS3Receipt result = null;
  // resolves the virtual class method on the given class by name
  new TCreateInstanceFunc(clazz, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
  result = pv.invoke();
  return result;
 }

 /**
  * Typed wrapper over FpcBaseProcVarType, used by create to call the creation method reflectively
  * and return the result as a TElAS3Receipt.
  */
 private static final class TCreateInstanceFunc extends FpcBaseProcVarType
 {
  /**
   * Binds the wrapper to a target object or class, a method name and its parameter types.
   */
  public TCreateInstanceFunc(Object inst, String methodName, Class[] argTypes1) {
   super(inst,methodName,argTypes1);
  };

  public TCreateInstanceFunc(TMethod meth) {
   super(meth);
  }

  public TCreateInstanceFunc() {
   super();
  }

  /**
   * Passes no arguments to invokeObjectFunc and casts its result to TElAS3Receipt.
   */
  public final TElAS3Receipt invoke() {
   TElAS3Receipt result = null;
   Object[] args = new Object[] { };
   result = (TElAS3Receipt)invokeObjectFunc(args);
   return result;
  };
 }



}
