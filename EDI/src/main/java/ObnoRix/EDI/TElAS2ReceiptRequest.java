/*
 * Models an AS2 receipt request on top of the inherited AS receipt request, adding an
 * asynchronous-delivery flag and a receipt URL. load lets the base class read its headers first,
 * then reads Receipt-Delivery-Option to decide on asynchronous delivery. save writes the base
 * headers, then adds that option only for asynchronous requests that have a URL. FURL is the one
 * field behind getURL, setURL and the protected target-URL accessors.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Receipt request that adds asynchronous delivery. FURL holds the Disposition-Notification-To
 * address (the target URL); a non-empty Receipt-Delivery-Option header value replaces it as the
 * URL the receipt goes to.
 */
public class TElAS2ReceiptRequest extends TElASReceiptRequest {
  /**
   * False means a synchronous receipt; load, setAsyncReceipt and assign are the only places that
   * change it here.
   */
  protected boolean FAsyncReceipt = false;
  // asynchronous delivery;
  protected String FURL = "";
  // destination URL;
 
  protected String getTargetURL() {
    // Returns the same field as getURL.
    String result = "";
    result = FURL;
    return result;
  }
  
  protected void setTargetURL(String URL) {
    FURL = URL;
  }
  
  protected void load(TElMessageHeader Header) {
    TElMessageHeaderField Field = null;
    super.load(Header);
    // Reset first so a header without Receipt-Delivery-Option yields a synchronous request; FURL
    // then keeps the Disposition-Notification-To address that super.load set through setTargetURL.
    FAsyncReceipt = false;;
    Field = Header.getField("Receipt-Delivery-Option", 0);
    // A field that is present always overwrites FURL, even when its value is empty. An empty value
    // clears the earlier address and leaves the request synchronous, while any non-empty value
    // makes it asynchronous.
    if (Field != null) {
      FURL = Field.getValue();
      if (!(SBStrUtils.stringIsEmpty(FURL))) {
        FAsyncReceipt = true;
      }
      else {
        FAsyncReceipt = false;
      }
    }
  }
  
  protected void save(TElMessageHeader Header) {
    super.save(Header);
    // Both conditions must hold: an async flag with an empty URL writes no option, so the saved
    // header reads back as synchronous.
    if ((FAsyncReceipt) && (!(SBStrUtils.stringIsEmpty(FURL)))) {
      Header.addField("Receipt-Delivery-Option", FURL, false);
    }
  }
  
  /**
   * Copies the AS2 fields before the base fields; when Source is not a TElAS2ReceiptRequest, this
   * method does not set the flag or URL.
   */
  public void assign(TElASReceiptRequest Source) {
    if (Source instanceof TElAS2ReceiptRequest) {
      FAsyncReceipt = (((TElAS2ReceiptRequest)Source)).FAsyncReceipt;
      FURL = (((TElAS2ReceiptRequest)Source)).FURL;
    }
    super.assign(Source);
  }
  
  public boolean getAsyncReceipt() {
    boolean result = false;
    result = FAsyncReceipt;
    return result;
  }
  
  public void setAsyncReceipt(boolean value) {
    FAsyncReceipt = value;
  }
  
  /**
   * These accessors only forward to the base class; the sdaSHA1 default is replaced by the base
   * value at once.
   */
  public TSBASSignatureDigestAlgorithm getDigestAlgorithm() {
    TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
    result = super.getDigestAlgorithm();
    return result;
  }
  
  public void setDigestAlgorithm(TSBASSignatureDigestAlgorithm value) {
    super.setDigestAlgorithm(value);
  }
  
  public boolean getDigestAlgorithmOnly() {
    boolean result = false;
    result = super.getDigestAlgorithmOnly();
    return result;
  }
  
  public void setDigestAlgorithmOnly(boolean value) {
    super.setDigestAlgorithmOnly(value);
  }
  
  public boolean getDigestAlgorithmRequired() {
    boolean result = false;
    result = super.getDigestAlgorithmRequired();
    return result;
  }
  
  public void setDigestAlgorithmRequired(boolean value) {
    super.setDigestAlgorithmRequired(value);
  }
  
  public boolean getEnabled() {
    boolean result = false;
    result = super.getEnabled();
    return result;
  }
  
  public void setEnabled(boolean value) {
    super.setEnabled(value);
  }
  
  public boolean getSignatureProtocolRequired() {
    boolean result = false;
    result = super.getSignatureProtocolRequired();
    return result;
  }
  
  public void setSignatureProtocolRequired(boolean value) {
    super.setSignatureProtocolRequired(value);
  }
  
  public boolean getSigned() {
    boolean result = false;
    result = super.getSigned();
    return result;
  }
  
  public void setSigned(boolean value) {
    super.setSigned(value);
  }
  
  /**
   * Same field as getTargetURL and setTargetURL.
   */
  public String getURL() {
    String result = "";
    result = FURL;
    return result;
  }
  
  public void setURL(String value) {
    FURL = value;
  }
  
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
     * Calls the bound method with an empty argument array and casts the returned object.
     */
    public final TElAS2ReceiptRequest invoke() {
      TElAS2ReceiptRequest result = null;
      Object[] argsBox = new Object[0];
      Object[] args = argsBox;
      result = (TElAS2ReceiptRequest)(invokeObjectFunc(argsBox));
      return result;
    }
  }
  
  /**
   * Ignores c and returns a new TElAS2ReceiptRequest.
   */
  public static TElAS2ReceiptRequest create__fpcvirtualclassmethod__(Class c) {
    TElAS2ReceiptRequest result = null;
    result = new TElAS2ReceiptRequest();
    return result;
  }
  
  /**
   * Builds a procedure variable that names create__fpcvirtualclassmethod__ with one Class
   * parameter on c, deep-copies it into pv and returns what pv.invoke yields.
   */
  public static TElAS2ReceiptRequest create(Class c) {
    CreateProcVar pv = new CreateProcVar();
    TElAS2ReceiptRequest result = null;
    Class[] cs = new Class[1];
    cs[0]= java.lang.Class.class;
    (new CreateProcVar(c, "create__fpcvirtualclassmethod__", cs)).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }
}
