package ObnoRix.DAVServer;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPServer.TSBOnGetUserPasswordEvent;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * WebDAV server. Event handler values are copied to and from the stored
 * event references by the getter and setter accessors.
 */
@SuppressWarnings("unchecked")
public class TElWebDAVServer extends TSBBaseObject {
  /**
   * Each event field is used as an owned holder. The accessors below copy handler values into or
   * out of it and never replace the reference, so every field must already hold an object before
   * its getter or setter runs.
   */
  protected ObnoRix.DAVServer.TSBWebDAVBeforeDownloadEvent FOnBeforeDownload;
  protected ObnoRix.DAVServer.TSBWebDAVTransferFinishedEvent FOnTransferFinished;
  protected ObnoRix.HTTPServer.TSBOnGetUserPasswordEvent FOnGetUserPassword;
  protected ObnoRix.DAVServer.TSBWebDAVQueryQuotaEvent FOnQueryQuota;
  protected ObnoRix.SSLCommon.TSBSendEvent FOnSend;
  protected ObnoRix.SSLCommon.TSBReceiveEvent FOnReceive;
  protected ObnoRix.SSLCommon.TSBOpenConnectionEvent FOnOpenConnection;
  protected ObnoRix.Base.TNotifyEvent FOnCiphersNegotiated;
  protected ObnoRix.SSLCommon.TSBErrorEvent FOnSSLError;
  protected ObnoRix.SSLCommon.TSBCertificateValidateEvent FOnCertificateValidate;
  protected ObnoRix.SSLCommon.TSBExtensionsReceivedEvent FOnExtensionsReceived;
  protected ObnoRix.SSLCommon.TSBExtensionsPreparedEvent FOnExtensionsPrepared;
  protected ObnoRix.SSLServer.TSBServerKeyNeededEvent FOnKeyNeeded;
  protected ObnoRix.SSLCommon.TSBRenegotiationStartEvent FOnRenegotiationStart;
  protected ObnoRix.SSLServer.TSBCertificateURLsEvent FOnCertificateURLs;
  protected ObnoRix.SSLCommon.TSBCloseConnectionEvent FOnCloseConnection;

  /**
   * Returns a copy rather than the stored holder, so changing the result does not alter the
   * handler the server keeps. A null FOnBeforeDownload throws NullPointerException at the copy
   * step.
   */
  public TSBWebDAVBeforeDownloadEvent getOnBeforeDownload() {
    // A fresh instance on every call, so two callers never share one result object.
    TSBWebDAVBeforeDownloadEvent result = new TSBWebDAVBeforeDownloadEvent();
    ((FpcBaseProcVarType)this.FOnBeforeDownload).fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies newValue into the stored holder instead of keeping the caller's reference, so later
   * changes to newValue do not reach the server. A null newValue, or a null field, throws
   * NullPointerException.
   */
  public void setOnBeforeDownload(TSBWebDAVBeforeDownloadEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnBeforeDownload);
  }

  /**
   * Every remaining getter and setter follows the same copy-out and copy-in rules as the pair
   * above. Both the field and the argument must be non-null.
   */
  public TSBWebDAVTransferFinishedEvent getOnTransferFinished() {
    TSBWebDAVTransferFinishedEvent result = new TSBWebDAVTransferFinishedEvent();
    ((FpcBaseProcVarType)this.FOnTransferFinished).fpcDeepCopy(result);
    return result;
  }

  public void setOnTransferFinished(TSBWebDAVTransferFinishedEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnTransferFinished);
  }

  public TSBOnGetUserPasswordEvent getOnGetUserPassword() {
    TSBOnGetUserPasswordEvent result = new TSBOnGetUserPasswordEvent();
    ((FpcBaseProcVarType)this.FOnGetUserPassword).fpcDeepCopy(result);
    return result;
  }

  public void setOnGetUserPassword(TSBOnGetUserPasswordEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnGetUserPassword);
  }

  public TSBWebDAVQueryQuotaEvent getOnQueryQuota() {
    TSBWebDAVQueryQuotaEvent result = new TSBWebDAVQueryQuotaEvent();
    ((FpcBaseProcVarType)this.FOnQueryQuota).fpcDeepCopy(result);
    return result;
  }

  public void setOnQueryQuota(TSBWebDAVQueryQuotaEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnQueryQuota);
  }

  public TSBSendEvent getOnSend() {
    TSBSendEvent result = new TSBSendEvent();
    ((FpcBaseProcVarType)this.FOnSend).fpcDeepCopy(result);
    return result;
  }

  public void setOnSend(TSBSendEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnSend);
  }

  public TSBReceiveEvent getOnReceive() {
    TSBReceiveEvent result = new TSBReceiveEvent();
    ((FpcBaseProcVarType)this.FOnReceive).fpcDeepCopy(result);
    return result;
  }

  public void setOnReceive(TSBReceiveEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnReceive);
  }

  public TSBOpenConnectionEvent getOnOpenConnection() {
    TSBOpenConnectionEvent result = new TSBOpenConnectionEvent();
    ((FpcBaseProcVarType)this.FOnOpenConnection).fpcDeepCopy(result);
    return result;
  }

  public void setOnOpenConnection(TSBOpenConnectionEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnOpenConnection);
  }

  public TSBCertificateValidateEvent getOnCertificateValidate() {
    TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
    ((FpcBaseProcVarType)this.FOnCertificateValidate).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateValidate(TSBCertificateValidateEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCertificateValidate);
  }

  public TNotifyEvent getOnCiphersNegotiated() {
    TNotifyEvent result = new TNotifyEvent();
    ((FpcBaseProcVarType)this.FOnCiphersNegotiated).fpcDeepCopy(result);
    return result;
  }

  public void setOnCiphersNegotiated(TNotifyEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCiphersNegotiated);
  }

  public TSBErrorEvent getOnSSLError() {
    TSBErrorEvent result = new TSBErrorEvent();
    ((FpcBaseProcVarType)this.FOnSSLError).fpcDeepCopy(result);
    return result;
  }

  public void setOnSSLError(TSBErrorEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnSSLError);
  }

  public TSBExtensionsReceivedEvent getOnExtensionsReceived() {
    TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
    ((FpcBaseProcVarType)this.FOnExtensionsReceived).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtensionsReceived(TSBExtensionsReceivedEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnExtensionsReceived);
  }

  public TSBExtensionsPreparedEvent getOnExtensionsPrepared() {
    TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
    ((FpcBaseProcVarType)this.FOnExtensionsPrepared).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnExtensionsPrepared);
  }

  public TSBServerKeyNeededEvent getOnKeyNeeded() {
    TSBServerKeyNeededEvent result = new TSBServerKeyNeededEvent();
    ((FpcBaseProcVarType)this.FOnKeyNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyNeeded(TSBServerKeyNeededEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnKeyNeeded);
  }

  public TSBCloseConnectionEvent getOnCloseConnection() {
    TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
    ((FpcBaseProcVarType)this.FOnCloseConnection).fpcDeepCopy(result);
    return result;
  }

  public void setOnCloseConnection(TSBCloseConnectionEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCloseConnection);
  }

  public TSBRenegotiationStartEvent getOnRenegotiationStart() {
    TSBRenegotiationStartEvent result = new TSBRenegotiationStartEvent();
    ((FpcBaseProcVarType)this.FOnRenegotiationStart).fpcDeepCopy(result);
    return result;
  }

  public void setOnRenegotiationStart(TSBRenegotiationStartEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnRenegotiationStart);
  }

  public TSBCertificateURLsEvent getOnCertificateURLs() {
    TSBCertificateURLsEvent result = new TSBCertificateURLsEvent();
    ((FpcBaseProcVarType)this.FOnCertificateURLs).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateURLs(TSBCertificateURLsEvent newValue) {
    ((FpcBaseProcVarType)newValue).fpcDeepCopy(this.FOnCertificateURLs);
  }

  // Typed constant initialization hook; nothing to initialize here.
  public static void fpc_init_typed_consts_helper() {
  }

  // Rethrows any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at run time, so the original throwable, checked or
    // not, leaves unchanged. The method never returns normally; its RuntimeException return type
    // only lets callers write throw rethrow$(e) so the compiler treats the branch as ending.
    throw (T) thrown;
  }
}
