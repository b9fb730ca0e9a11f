/*
 * Abstract base for the signature part of an AS message. It holds a boundary, a digest, an enabled
 * flag, a transfer encoding, the owner and a signed-data offset and size, while subclasses supply
 * header handling, encoding, decoding, signing and verifying. The protected do* helpers run a user
 * handler only when one is bound. doProgressCancel also stores the handler's cancel answer in
 * FCancelled. Both constructors create empty event holders, so the helpers can read method.code
 * without a null event object. Only the owner constructor sets the other fields to defaults.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElMessageHeader;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElASSignature extends TSBBaseObject
{
  protected TSBASErrorNotifyEvent FOnError;
  protected TSBProgressEvent FOnProgress;
  protected TSBASMessageSignEvent FOnSign;
  protected TSBASMessageSignEvent FOnSigning;
  protected TSBASMessageVerifyEvent FOnVerify;
  protected TSBASMessageVerifyEvent FOnVerifyIDs;
  protected TSBASMessageVerifyEvent FOnVerifying;
  protected String FBoundary;
  /**
   * Set by doProgressCancel from the progress handler's answer; clear resets it to false.
   */
  protected boolean FCancelled;
  protected byte[] FDigest;
  protected boolean FEnabled;
  protected TSBASDataTransferEncoding FEncoding;
  protected TSBBaseObject FOwner;
  /**
   * Both start at 0 in the owner constructor, and nothing in this class changes them.
   */
  protected long FSignedDataStart;
  protected long FSignedDataSize;
  
  
  protected abstract void assembleHeader(TElMessageHeader Header, short Flags);
  protected abstract void decode(TElStream ASource, long AStart, long ASize) ;
  
  protected abstract void disassembleHeader(TElMessageHeader Header, short Flags[]);
  
  
  protected void doError(int ErrorCode, String ErrorMessage, boolean Critical, TSBASDispositionModifier Modifier)
  {
    
    // With no handler bound, the error is not reported anywhere by this method.
    if (FOnError.method.code != null) {FOnError.invoke( this, ErrorCode, ErrorMessage, Critical, Modifier );}
    
  }
  
  /**
   * The flag starts false and the handler may set it through the holder it receives, after which
   * FCancelled takes its value. For example, a handler that sets true makes this return true and
   * sets FCancelled; with no handler, the result is false and FCancelled is cleared.
   */
  protected TSBBoolean doProgressCancel(long Total, long Current)
  {
    TSBBoolean result = new TSBBoolean();
    result =     TSBBoolean.assign(false);
    {
      
      if (FOnProgress.method.code != null) {FOnProgress.invoke( this, Total, Current, result );}
      
      FCancelled =     TSBBoolean.assign(result);
    }
    return result;
  }
  
  protected void doSign(TElASMessageSigner Signer)
  {
    
    if (FOnSign.method.code != null) {FOnSign.invoke( this, Signer );}
    
  }
  
  protected void doSigning(TElASMessageSigner Signer)
  {
    
    if (FOnSigning.method.code != null) {FOnSigning.invoke( this, Signer );}
    
  }
  
  protected void doVerify(TElASMessageVerifier Verifier)
  {
    
    if (FOnVerify.method.code != null) {FOnVerify.invoke( this, Verifier );}
    
  }
  
  protected void doVerifyIDs(TElASMessageVerifier Verifier)
  {
    
    if (FOnVerifyIDs.method.code != null) {FOnVerifyIDs.invoke( this, Verifier );}
    
  }
  
  protected void doVerifying(TElASMessageVerifier Verifier)
  {
    
    if (FOnVerifying.method.code != null) {FOnVerifying.invoke( this, Verifier );}
    
  }
  
  
  protected abstract void encode(TElStream Stream);
  
  protected abstract void sign(TElStream ASource, long ASize) ;
  
  protected abstract void validateSettings(TElStream DestinationStream);
  
  protected abstract int verify(TElStream ASource);
  
  protected abstract void writeBoundary(TElStream DestinationStream, boolean FinalBoundary) ;
  
  /**
   * Returns the field itself, so a caller that changes the array changes this object's digest.
   */
  protected byte[] getDigest(){ byte[] result = new byte[0]; result = FDigest;return result; }
  
  protected boolean getEnabled(){ boolean result = false; result = FEnabled;return result; }
  protected void setEnabled(boolean Value){        FEnabled = Value; }
  
  /**
   * The dteBinary start value is replaced at once by the field.
   */
  protected TSBASDataTransferEncoding getEncoding(){ TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary; result = FEncoding;return result; }
  protected void setEncoding(TSBASDataTransferEncoding Value){        FEncoding = Value; }
  
  public TElASSignature(TSBBaseObject AOwner)
  {
    super();
      FOnError = new TSBASErrorNotifyEvent();
      FOnProgress = new TSBProgressEvent();
      FOnSign = new TSBASMessageSignEvent();
      FOnSigning = new TSBASMessageSignEvent();
      FOnVerify = new TSBASMessageVerifyEvent();
      FOnVerifyIDs = new TSBASMessageVerifyEvent();
      FOnVerifying = new TSBASMessageVerifyEvent();
    FBoundary = SBStrUtils.EmptyString;
    FCancelled = false;
    FDigest = SBUtils.emptyArray();
    FEnabled = false;
    FEncoding = TSBASDataTransferEncoding.dteBinary;
    FOwner = AOwner;
    FSignedDataStart = 0;
    FSignedDataSize = 0;
  }
  
  
  /**
   * Copies only the digest, the enabled flag and the encoding. The boundary, the cancel flag, the
   * handlers, the owner and the signed-data offset and size stay as they were.
   */
  public void assign(TElASSignature Source)
  {
    FDigest = SBUtils.cloneArray(Source.FDigest);
    FEnabled = Source.FEnabled;
    FEncoding = Source.FEncoding;
  }
  
  
  /**
   * Resets the cancel flag, the boundary and the digest, while the enabled flag and the encoding
   * are kept.
   */
  public void clear()
  {
    FCancelled = false;
    
		// The string goes through a one-element holder so setLength can replace it; length 0
		// leaves the boundary empty.
		String[] boundaryRef = new String[1];
		system.fpc_initialize_array_unicodestring(boundaryRef, 0);
		boundaryRef[0] = FBoundary;
		SBUtils.setLength(boundaryRef, 0);
		FBoundary = boundaryRef[0];
    
		// The same holder pattern empties the digest array.
		byte[][] digestRef = new byte[1][];
		system.fpc_initialize_array_dynarr(digestRef, 0);
		digestRef[0] = FDigest;
		SBUtils.setLength(digestRef, 0);
		FDigest = digestRef[0];
  }
  
  
  /**
   * Apart from the event holders, the fields keep Java defaults, so the boundary, digest, encoding
   * and owner are null rather than empty or dteBinary.
   */
  public TElASSignature()
  {
    super();
      FOnError = new TSBASErrorNotifyEvent();
      FOnProgress = new TSBProgressEvent();
      FOnSign = new TSBASMessageSignEvent();
      FOnSigning = new TSBASMessageSignEvent();
      FOnVerify = new TSBASMessageVerifyEvent();
      FOnVerifyIDs = new TSBASMessageVerifyEvent();
      FOnVerifying = new TSBASMessageVerifyEvent();
  }
  
  /**
   * Returns null, so create on this class yields no object.
   */
  public static TElASSignature create__fpcvirtualclassmethod__(java.lang.Class<? extends TElASSignature> cls, TSBBaseObject  AOwner) {
    TElASSignature result = null;

    return result;
  }
  private static final class VirtualClassMethodPv extends FpcBaseProcVarType
  {
    public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public VirtualClassMethodPv(TMethod meth)
    {
      super(meth);
    }
    public VirtualClassMethodPv()
    {
    }
    
    final   public TElASSignature invoke(TSBBaseObject  AOwner)
    {
        TElASSignature result = null;
        result = (TElASSignature)super.invokeObjectFunc(new Object[]{AOwner});
        return result;
    }
  }
  public static TElASSignature create(java.lang.Class<? extends TElASSignature> cls,TSBBaseObject  AOwner)
  {
    VirtualClassMethodPv tmp = new VirtualClassMethodPv();
    TElASSignature result = null;
    // The name and type list (Class, TSBBaseObject) must match the static method above; tmp
    // receives a copy of the binding and is then invoked.
    new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", new Class[] {java.lang.Class.class,TSBBaseObject.class}).fpcDeepCopy(tmp);
    result = tmp.invoke(AOwner);
    return result;
  }
}
