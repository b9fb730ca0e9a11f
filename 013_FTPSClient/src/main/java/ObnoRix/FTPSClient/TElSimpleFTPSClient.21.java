/*
 * Holds the event handlers of a simple FTPS client and exposes each one through a getter and
 * setter pair. Every handler lives in a protected field typed as a library event class. All access
 * goes through fpcDeepCopy from the Free Pascal runtime's FpcBaseProcVarType rather than plain
 * reference assignment. A getter builds a new event object and has the stored field fill it, and a
 * setter has the passed value fill the stored field. So these accessors never hand out the stored
 * object and never store the caller's object.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Adds only handler storage and accessors to TSBBaseObject; nothing in this class raises or
 * invokes any of the handlers it stores.
 */
public class TElSimpleFTPSClient extends TSBBaseObject {
  /**
   * The two TSBFTPSTextDataEvent fields pair send and receive for the control channel, and the two
   * AsString fields below form a second send and receive pair of a different event type.
   */
  protected TSBFTPSTextDataEvent FOnControlSend;
  protected TSBFTPSTextDataEvent FOnControlReceive;
  protected TSBFTPSTextDataAsStringEvent FOnControlSendAsString;
  protected TSBFTPSTextDataAsStringEvent FOnControlReceiveAsString;
  protected TSBProgressEvent FOnProgress;
  /**
   * These three are typed from the SSLCommon and SSLClient packages, so their handler signatures
   * come from the TLS layer rather than from the FTPS package.
   */
  protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
  protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
  protected TSBClientKeyNeededEvent FOnKeyNeeded;
  protected TSBFTPSRenegotiationRequestEvent FOnRenegotiationRequest;
  protected TElFTPFileOperationEvent FOnFileOperation;
  protected TElFTPFileOperationResultEvent FOnFileOperationResult;
  protected TSBFTPSFileNameChangeNeededEvent FOnFileNameChangeNeeded;
  protected TSBFTPSBeforeParseFileListEntry FOnBeforeParseFileListEntry;
  protected TSBFTPSAfterParseFileListEntry FOnAfterParseFileListEntry;
  /**
   * Created, logged-in and destroyed notifications share one event type, so a single handler shape
   * can serve all three.
   */
  protected TSBFTPSInnerClientEvent FOnInnerClientCreated;
  protected TSBFTPSInnerClientEvent FOnInnerClientLoggedIn;
  protected TSBFTPSInnerClientEvent FOnInnerClientDestroyed;
  /**
   * DNS handlers use event types from ObnoRix.Base rather than from the FTPS package.
   */
  protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
  protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
  protected TSBDNSResolveEvent FOnDNSResolve;

  /**
   * Creates an empty TSBExtensionsReceivedEvent and calls fpcDeepCopy on the stored field with
   * that new object as target, so the caller always receives a distinct object and never the field
   * itself. The stored field must be non-null or the call throws NullPointerException, and the
   * cast throws ClassCastException unless the event type is an FpcBaseProcVarType.
   */
  public TSBExtensionsReceivedEvent getOnExtensionsReceived() { TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent(); ((FpcBaseProcVarType) FOnExtensionsReceived ).fpcDeepCopy( result ); return result; }
  /**
   * Calls fpcDeepCopy on the argument with the existing field as target, so the field keeps
   * referring to the same object. A null argument throws NullPointerException before anything
   * reaches the field.
   */
  public void setOnExtensionsReceived( TSBExtensionsReceivedEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnExtensionsReceived ); }
  public TSBExtensionsPreparedEvent getOnExtensionsPrepared() { TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent(); ((FpcBaseProcVarType) FOnExtensionsPrepared ).fpcDeepCopy( result ); return result; }
  public void setOnExtensionsPrepared( TSBExtensionsPreparedEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnExtensionsPrepared ); }
  public TSBClientKeyNeededEvent getOnKeyNeeded() { TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent(); ((FpcBaseProcVarType) FOnKeyNeeded ).fpcDeepCopy( result ); return result; }
  public void setOnKeyNeeded( TSBClientKeyNeededEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnKeyNeeded ); }
  /**
   * Same copy-in and copy-out pattern as above; because the field is the copy target in the
   * setter, it must already hold an object before the first set.
   */
  public TSBFTPSRenegotiationRequestEvent getOnRenegotiationRequest() { TSBFTPSRenegotiationRequestEvent result = new TSBFTPSRenegotiationRequestEvent(); ((FpcBaseProcVarType) FOnRenegotiationRequest ).fpcDeepCopy( result ); return result; }
  public void setOnRenegotiationRequest( TSBFTPSRenegotiationRequestEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnRenegotiationRequest ); }
  public TSBProgressEvent getOnProgress() { TSBProgressEvent result = new TSBProgressEvent(); ((FpcBaseProcVarType) FOnProgress ).fpcDeepCopy( result ); return result; }
  public void setOnProgress( TSBProgressEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnProgress ); }
  /**
   * Control-send and control-receive accessors are independent: setting one never touches the
   * other, and the AsString variants below are separate fields as well.
   */
  public TSBFTPSTextDataEvent getOnControlSend() { TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent(); ((FpcBaseProcVarType) FOnControlSend ).fpcDeepCopy( result ); return result; }
  public void setOnControlSend( TSBFTPSTextDataEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnControlSend ); }
  public TSBFTPSTextDataEvent getOnControlReceive() { TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent(); ((FpcBaseProcVarType) FOnControlReceive ).fpcDeepCopy( result ); return result; }
  public void setOnControlReceive( TSBFTPSTextDataEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnControlReceive ); }
  public TSBFTPSTextDataAsStringEvent getOnControlSendAsString() { TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent(); ((FpcBaseProcVarType) FOnControlSendAsString ).fpcDeepCopy( result ); return result; }
  public void setOnControlSendAsString( TSBFTPSTextDataAsStringEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnControlSendAsString ); }
  public TSBFTPSTextDataAsStringEvent getOnControlReceiveAsString() { TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent(); ((FpcBaseProcVarType) FOnControlReceiveAsString ).fpcDeepCopy( result ); return result; }
  public void setOnControlReceiveAsString( TSBFTPSTextDataAsStringEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnControlReceiveAsString ); }
  /**
   * The three inner-client accessors each copy to or from their own field, even though the fields
   * share one event type.
   */
  public TSBFTPSInnerClientEvent getOnInnerClientCreated() { TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent(); ((FpcBaseProcVarType) FOnInnerClientCreated ).fpcDeepCopy( result ); return result; }
  public void setOnInnerClientCreated( TSBFTPSInnerClientEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnInnerClientCreated ); }
  public TSBFTPSInnerClientEvent getOnInnerClientLoggedIn() { TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent(); ((FpcBaseProcVarType) FOnInnerClientLoggedIn ).fpcDeepCopy( result ); return result; }
  public void setOnInnerClientLoggedIn( TSBFTPSInnerClientEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnInnerClientLoggedIn ); }
  public TSBFTPSInnerClientEvent getOnInnerClientDestroyed() { TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent(); ((FpcBaseProcVarType) FOnInnerClientDestroyed ).fpcDeepCopy( result ); return result; }
  public void setOnInnerClientDestroyed( TSBFTPSInnerClientEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnInnerClientDestroyed ); }
  /**
   * DNS accessors follow the same rule: getters return fresh objects and setters write into the
   * existing field object.
   */
  public TSBDNSKeyNeededEvent getOnDNSKeyNeeded() { TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent(); ((FpcBaseProcVarType) FOnDNSKeyNeeded ).fpcDeepCopy( result ); return result; }
  public void setOnDNSKeyNeeded( TSBDNSKeyNeededEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnDNSKeyNeeded ); }
  public TSBDNSKeyValidateEvent getOnDNSKeyValidate() { TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent(); ((FpcBaseProcVarType) FOnDNSKeyValidate ).fpcDeepCopy( result ); return result; }
  public void setOnDNSKeyValidate( TSBDNSKeyValidateEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnDNSKeyValidate ); }
  public TSBDNSResolveEvent getOnDNSResolve() { TSBDNSResolveEvent result = new TSBDNSResolveEvent(); ((FpcBaseProcVarType) FOnDNSResolve ).fpcDeepCopy( result ); return result; }
  public void setOnDNSResolve( TSBDNSResolveEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnDNSResolve ); }
  /**
   * The file-operation and file-operation-result handlers are separate fields, so setting one
   * leaves the other as it was.
   */
  public TElFTPFileOperationEvent getOnFileOperation() { TElFTPFileOperationEvent result = new TElFTPFileOperationEvent(); ((FpcBaseProcVarType) FOnFileOperation ).fpcDeepCopy( result ); return result; }
  public void setOnFileOperation( TElFTPFileOperationEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnFileOperation ); }
  public TElFTPFileOperationResultEvent getOnFileOperationResult() { TElFTPFileOperationResultEvent result = new TElFTPFileOperationResultEvent(); ((FpcBaseProcVarType) FOnFileOperationResult ).fpcDeepCopy( result ); return result; }
  public void setOnFileOperationResult( TElFTPFileOperationResultEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnFileOperationResult ); }
  public TSBFTPSFileNameChangeNeededEvent getOnFileNameChangeNeeded() { TSBFTPSFileNameChangeNeededEvent result = new TSBFTPSFileNameChangeNeededEvent(); ((FpcBaseProcVarType) FOnFileNameChangeNeeded ).fpcDeepCopy( result ); return result; }
  public void setOnFileNameChangeNeeded( TSBFTPSFileNameChangeNeededEvent value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnFileNameChangeNeeded ); }
  /**
   * The before-parse and after-parse list-entry handlers have different event types, so each
   * accessor constructs its own type for the returned copy.
   */
  public TSBFTPSBeforeParseFileListEntry getOnBeforeParseFileListEntry() { TSBFTPSBeforeParseFileListEntry result = new TSBFTPSBeforeParseFileListEntry(); ((FpcBaseProcVarType) FOnBeforeParseFileListEntry ).fpcDeepCopy( result ); return result; }
  public void setOnBeforeParseFileListEntry( TSBFTPSBeforeParseFileListEntry value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnBeforeParseFileListEntry ); }
  public TSBFTPSAfterParseFileListEntry getOnAfterParseFileListEntry() { TSBFTPSAfterParseFileListEntry result = new TSBFTPSAfterParseFileListEntry(); ((FpcBaseProcVarType) FOnAfterParseFileListEntry ).fpcDeepCopy( result ); return result; }
  public void setOnAfterParseFileListEntry( TSBFTPSAfterParseFileListEntry value ) { ((FpcBaseProcVarType) value ).fpcDeepCopy( FOnAfterParseFileListEntry ); }
  /**
   * Has an empty body, so a call returns at once and changes no state.
   */
  public static void fpc_init_typed_consts_helper() {
  }
  /**
   * Throws any Throwable without the caller declaring it: T is inferred as an unchecked type at
   * the call site, and the cast is erased at runtime. The RuntimeException return type is never
   * produced; it lets a caller write throw rethrow$(e) so Java treats that path as ending there.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The unchecked cast performs no runtime check, so the original throwable object, with its own
    // class and stack trace, is what propagates.
    throw (T) thrown;
  }
}
