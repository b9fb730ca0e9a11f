/*
 * Wraps a single TElSimpleFTPSClient, held in FSender, and exposes its FTP commands, option groups
 * and events through this object. The constructor creates one event object for each of the 22 user
 * events, binds 22 of FSender's events to the matching sender*Handler methods, and then builds six
 * option objects around FSender. After that, none of these fields is reassigned until Destroy; the
 * setters copy into the existing objects instead. When FSender raises an event, the matching
 * handler checks whether user code is bound to the stored event object and, if so, invokes it with
 * this object as the sender. Command methods pass straight to FSender, and Destroy frees the
 * option objects before FSender and then the base object.
 */
package ObnoRix.EDI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.FTPSClient.TElSimpleFTPSClient;
import ObnoRix.FTPSClient.TSBFTPSBinaryDataEvent;
import ObnoRix.FTPSClient.TSBFTPSInnerClientEvent;
import ObnoRix.FTPSClient.TSBFTPSTextDataAsStringEvent;
import ObnoRix.FTPSClient.TSBFTPSTextDataEvent;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLClient.TSBClientKeyNeededEvent;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Any failure during construction is rethrown unwrapped, including the checked
 * ClassNotFoundException that the array class lookups in the constructor may raise.
 */
public class TElAS3Client extends TSBBaseObject
{
  /**
   * The option groups are each created in the constructor with FSender as their argument; the set*
   * methods hand a new value to assign on these objects, so each field keeps the object built
   * around FSender.
   */
  protected TElAS3FTPOptions FFTP;
  protected TElAS3ProxyOptions FProxy;
  /**
   * Inner FTPS client that does the work: every public command method forwards to it, and its
   * events arrive at the sender*Handler methods below.
   */
  protected TElSimpleFTPSClient FSender;
  protected TElAS3SocketOptions FSockets;
  protected TElAS3SocksOptions FSocks;
  protected TElAS3SSLOptions FSSL;
  protected TElAS3WebTunnelOptions FWebTunnel;
  /**
   * Event objects holding the user's handlers, one for each event that FSender reports here. Each
   * is created once in the constructor, and later only its binding changes, so the handlers can
   * dereference these fields at any time between construction and Destroy.
   */
  protected TSBFTPSBinaryDataEvent FOnBinaryData;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected TSBCertificateStatusEvent FOnCertificateStatus;
  protected TSBCertificateValidateEvent FOnCertificateValidate;
  protected TNotifyEvent FOnCiphersNegotiated;
  protected TSBFTPSTextDataEvent FOnControlSend;
  protected TSBFTPSTextDataEvent FOnControlReceive;
  protected TSBFTPSTextDataAsStringEvent FOnControlSendAsString;
  protected TSBFTPSTextDataAsStringEvent FOnControlReceiveAsString;
  protected TSBErrorEvent FOnError;
  protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
  protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
  protected TSBFTPSInnerClientEvent FOnInnerClientCreated;
  protected TSBFTPSInnerClientEvent FOnInnerClientDestroyed;
  protected TSBFTPSInnerClientEvent FOnInnerClientLoggedIn;
  protected TSBClientKeyNeededEvent FOnKeyNeeded;
  protected TSBProgressEvent FOnProgress;
  protected TSBFTPSTextDataEvent FOnTextDataLine;
  protected TSBFTPSTextDataAsStringEvent FOnTextDataLineAsString;
  protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
  protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
  protected TSBDNSResolveEvent FOnDNSResolve;
  
  /**
   * Raises OnBinaryData for data FSender delivers, with this object rather than FSender as the
   * sender; nothing happens when no code is bound. The handlers that follow share this
   * check-then-invoke shape.
   */
  protected final void senderBinaryDataHandler(TObject Sender, byte[] Data)
  {
    if (FOnBinaryData.method.code != null)
      FOnBinaryData.invoke(this, Data);
  }
  
  /**
   * Returns null when no OnCertificateNeededEx handler is bound; otherwise the certificate the
   * user handler returns goes back to FSender as this callback's result.
   */
  protected final TElX509Certificate senderCertificateNeededExHandler(TObject Sender)
  {
    TElX509Certificate result = null;
    result = null;
    if (FOnCertificateNeededEx.method.code != null)
      result = FOnCertificateNeededEx.invoke(this);
    return result;
  }
  
  /**
   * StatusType and Data are passed on as the same objects FSender gave, so anything the user
   * handler reads or changes in Data is what FSender holds.
   */
  protected final void senderCertificateStatusHandler(TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data)
  {
    if (FOnCertificateStatus.method.code != null)
      FOnCertificateStatus.invoke(this, StatusType, Data);
  }
  
  /**
   * Validate is passed as the same object FSender supplied, so whatever the user handler sets on
   * it is what FSender sees after the callback; with no handler bound, it is left as FSender set
   * it.
   */
  protected final void senderCertificateValidateHandler(TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
  {
    if (FOnCertificateValidate.method.code != null)
      FOnCertificateValidate.invoke(this, Certificate, Validate);
  }
  
  protected final void senderCiphersNegotiatedHandler(TObject Sender)
  {
    if (FOnCiphersNegotiated.method.code != null)
      FOnCiphersNegotiated.invoke(this);
  }
  
  /**
   * Passes on the raw bytes of a line that FSender reports through its OnControlReceive event; the
   * send variant and the string variants below do the same for their events.
   */
  protected final void senderControlReceiveHandler(TObject Sender, byte[] TextLine)
  {
    if (FOnControlReceive.method.code != null)
      FOnControlReceive.invoke(this, TextLine);
  }
  
  protected final void senderControlSendHandler(TObject Sender, byte[] TextLine)
  {
    if (FOnControlSend.method.code != null)
      FOnControlSend.invoke(this, TextLine);
  }
  
  protected final void senderControlReceiveAsStringHandler(TObject Sender, String TextLine)
  {
    if (FOnControlReceiveAsString.method.code != null)
      FOnControlReceiveAsString.invoke(this, TextLine);
  }
  
  protected final void senderControlSendAsStringHandler(TObject Sender, String TextLine)
  {
    if (FOnControlSendAsString.method.code != null)
      FOnControlSendAsString.invoke(this, TextLine);
  }
  
  /**
   * Bound to FSender's OnSSLError, so errors FSender reports there surface as this object's
   * OnError; ErrorCode, Fatal and Remote pass through unchanged.
   */
  protected final void senderErrorHandler(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
  {
    if (FOnError.method.code != null)
      FOnError.invoke(this, ErrorCode, Fatal, Remote);
  }
  
  protected final void senderExtensionsReceivedHandler(TObject Sender)
  {
    if (FOnExtensionsReceived.method.code != null)
      FOnExtensionsReceived.invoke(this);
  }
  
  protected final void senderExtensionsPreparedHandler(TObject Sender)
  {
    if (FOnExtensionsPrepared.method.code != null)
      FOnExtensionsPrepared.invoke(this);
  }
  
  /**
   * Passes on the TElSimpleFTPSClient that FSender names in the event, not FSender itself; the
   * destroyed and logged-in handlers below follow the same shape.
   */
  protected final void senderInnerClientCreatedHandler(TObject Sender, TElSimpleFTPSClient Client)
  {
    if (FOnInnerClientCreated.method.code != null)
      FOnInnerClientCreated.invoke(this, Client);
  }
  
  protected final void senderInnerClientDestroyedHandler(TObject Sender, TElSimpleFTPSClient Client)
  {
    if (FOnInnerClientDestroyed.method.code != null)
      FOnInnerClientDestroyed.invoke(this, Client);
  }
  
  protected final void senderInnerClientLoggedInHandler(TObject Sender, TElSimpleFTPSClient Client)
  {
    if (FOnInnerClientLoggedIn.method.code != null)
      FOnInnerClientLoggedIn.invoke(this, Client);
  }
  
  /**
   * Falls back to the array from SBUtils.emptyArray() when no OnKeyNeeded handler is bound; the
   * byte[0] assigned first is always replaced. Identity is the object FSender passed, so a change
   * the user handler makes to it reaches FSender.
   */
  protected final byte[] senderKeyNeededHandler(TObject Sender, String Hint, TSBString Identity)
  {
    byte[] result = new byte[0];
    result = SBUtils.emptyArray();
    if (FOnKeyNeeded.method.code != null)
      result = FOnKeyNeeded.invoke(this, Hint, Identity);
    return result;
  }
  
  /**
   * Total and Current pass through unchanged, and Cancel is the same object FSender gave, so what
   * a user handler sets on it is what FSender reads after the callback.
   */
  protected final void senderProgressHandler(TObject Sender, long Total, long Current, TSBBoolean Cancel)
  {
    if (FOnProgress.method.code != null)
      FOnProgress.invoke(this, Total, Current, Cancel);
  }
  
  protected final void senderTextDataLineHandler(TObject Sender, byte[] TextLine)
  {
    if (FOnTextDataLine.method.code != null)
      FOnTextDataLine.invoke(this, TextLine);
  }
  
  protected final void senderTextDataLineAsStringHandler(TObject Sender, String TextLine)
  {
    if (FOnTextDataLineAsString.method.code != null)
      FOnTextDataLineAsString.invoke(this, TextLine);
  }
  
  /**
   * Key works as an in/out slot: it must hold at least one element because Key[0] is read, and
   * when a handler is bound, whatever the handler leaves in its own slot is copied back into
   * Key[0]. With no handler bound, Key is not touched at all.
   */
  protected final void senderDNSKeyNeededHandler(TObject Sender, String Owner, short keyTag, byte algorithm, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
  {
    int KeyTag;
    short Algorithm;
    // Widens both values as unsigned: a keyTag of (short) -1 becomes 65535 and an algorithm of
    // (byte) -3 becomes 253. The casts in the invoke call narrow them back, so 65535 goes out as
    // (short) -1 again and the user handler receives the same bits FSender passed.
    KeyTag = (((keyTag & 0xffff)) & 0xffff);
    Algorithm = (short) (algorithm & 0xff);
    if (FOnDNSKeyNeeded.method.code != null)
    {
      // the key is passed by reference through a one-element array
      TElDNSPublicKeyRecord[] records = new TElDNSPublicKeyRecord[] {Key[0]};
      // ReleaseKey is passed as the same object FSender supplied, so what the user handler sets on
      // it reaches FSender.
      FOnDNSKeyNeeded.invoke((TObject) this, Owner, (short) (((short) (KeyTag))), (byte) (((short) (Algorithm))), records, ReleaseKey);
      // Copies back whatever the user handler stored in records[0], which may be the incoming key
      // or a different record.
      Key[0] = records[0];
    }
  }
  
  /**
   * Unlike the other handlers, a missing user handler here is not ignored: this callback throws
   * EElASError with code 42832 instead of returning. Only when OnDNSKeyValidate is bound is Valid
   * handed to user code, as the same object FSender supplied.
   */
  protected final void senderDNSKeyValidateHandler(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
  {
    if (FOnDNSKeyValidate.method.code == null)
      throw new EElASError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.", 42832);
    else
      FOnDNSKeyValidate.invoke(this, Key, Valid);
  }
  
  /**
   * status is read as unsigned: (byte) 0x80 widens to 128 here, and the cast in the invoke call
   * turns it back into (byte) -128, so the user handler gets the byte FSender passed. Response and
   * resultCode pass through unchanged.
   */
  protected final void senderDNSResolveHandler(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int resultCode, byte status)
  {
    short SecurityStatus;
    SecurityStatus = (short) (status & 0xff);
    if (FOnDNSResolve.method.code != null)
      FOnDNSResolve.invoke((TObject) this, HostName, Response, resultCode, (byte) (((short) (SecurityStatus))));
  }
  
  /**
   * Passes Value to assign on the existing FFTP instead of replacing the field, which keeps FFTP
   * as the object the constructor built around FSender. The other option setters below work the
   * same way; a null Value throws NullPointerException.
   */
  public final void setFTP(TElAS3FTPOptions Value)
  {
    FFTP.assign(Value);
  }
  
  public final void setProxy(TElAS3ProxyOptions Value)
  {
    FProxy.assign(Value);
  }
  
  public final void setSockets(TElAS3SocketOptions Value)
  {
    FSockets.assign(Value);
  }
  
  public final void setSocks(TElAS3SocksOptions Value)
  {
    FSocks.assign(Value);
  }
  
  public final void setSSL(TElAS3SSLOptions Value)
  {
    FSSL.assign(Value);
  }
  
  public final void setWebTunnel(TElAS3WebTunnelOptions Value)
  {
    FWebTunnel.assign(Value);
  }
  
  /**
   * The steps run in a fixed order. The event objects come first because the bound handlers
   * dereference them. FSender comes next, and the option objects come last because each one takes
   * FSender when it is built.
   */
  public TElAS3Client()
  {
    super();
    try
    {
      FOnBinaryData = new TSBFTPSBinaryDataEvent();
      FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
      FOnCertificateStatus = new TSBCertificateStatusEvent();
      FOnCertificateValidate = new TSBCertificateValidateEvent();
      FOnCiphersNegotiated = new TNotifyEvent();
      FOnControlSend = new TSBFTPSTextDataEvent();
      FOnControlReceive = new TSBFTPSTextDataEvent();
      FOnControlSendAsString = new TSBFTPSTextDataAsStringEvent();
      FOnControlReceiveAsString = new TSBFTPSTextDataAsStringEvent();
      FOnError = new TSBErrorEvent();
      FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
      FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
      FOnInnerClientCreated = new TSBFTPSInnerClientEvent();
      FOnInnerClientDestroyed = new TSBFTPSInnerClientEvent();
      FOnInnerClientLoggedIn = new TSBFTPSInnerClientEvent();
      FOnKeyNeeded = new TSBClientKeyNeededEvent();
      FOnProgress = new TSBProgressEvent();
      FOnTextDataLine = new TSBFTPSTextDataEvent();
      FOnTextDataLineAsString = new TSBFTPSTextDataAsStringEvent();
      FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
      FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
      FOnDNSResolve = new TSBDNSResolveEvent();
      FSender = new TElSimpleFTPSClient();
      // Sets port 21 on FSender's proxy settings and turns SSL off. Both are defaults applied
      // before any option object exists.
      FSender.getProxySettings().setPort(21);
      FSender.setUseSSL(false);
      // the inner client's events are bound to the handlers above by method name and parameter types
      FSender.setOnBinaryData(new TSBFTPSBinaryDataEvent(this, "senderBinaryDataHandler", new Class[] {TObject.class, Class.forName("[B")}));
      FSender.setOnCertificateNeededEx(new TSBCertificateNeededExEvent(this, "senderCertificateNeededExHandler", new Class[] {TObject.class}));
      FSender.setOnCertificateStatus(new TSBCertificateStatusEvent(this, "senderCertificateStatusHandler", new Class[] {TObject.class, TSBCertificateStatusType.class, ArrayList.class}));
      FSender.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "senderCertificateValidateHandler", new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
      FSender.setOnCiphersNegotiated(new TNotifyEvent(this, "senderCiphersNegotiatedHandler", new Class[] {TObject.class}));
      FSender.setOnControlReceive(new TSBFTPSTextDataEvent(this, "senderControlReceiveHandler", new Class[] {TObject.class, Class.forName("[B")}));
      FSender.setOnControlSend(new TSBFTPSTextDataEvent(this, "senderControlSendHandler", new Class[] {TObject.class, Class.forName("[B")}));
      FSender.setOnControlReceiveAsString(new TSBFTPSTextDataAsStringEvent(this, "senderControlReceiveAsStringHandler", new Class[] {TObject.class, String.class}));
      FSender.setOnControlSendAsString(new TSBFTPSTextDataAsStringEvent(this, "senderControlSendAsStringHandler", new Class[] {TObject.class, String.class}));
      // FSender's SSL error event is routed to this object's OnError; this class has no separate
      // SSL error event.
      FSender.setOnSSLError(new TSBErrorEvent(this, "senderErrorHandler", new Class[] {TObject.class, int.class, boolean.class, boolean.class}));
      FSender.setOnExtensionsReceived(new TSBExtensionsReceivedEvent(this, "senderExtensionsReceivedHandler", new Class[] {TObject.class}));
      FSender.setOnExtensionsPrepared(new TSBExtensionsPreparedEvent(this, "senderExtensionsPreparedHandler", new Class[] {TObject.class}));
      FSender.setOnInnerClientCreated(new TSBFTPSInnerClientEvent(this, "senderInnerClientCreatedHandler", new Class[] {TObject.class, TElSimpleFTPSClient.class}));
      FSender.setOnInnerClientDestroyed(new TSBFTPSInnerClientEvent(this, "senderInnerClientDestroyedHandler", new Class[] {TObject.class, TElSimpleFTPSClient.class}));
      FSender.setOnInnerClientLoggedIn(new TSBFTPSInnerClientEvent(this, "senderInnerClientLoggedInHandler", new Class[] {TObject.class, TElSimpleFTPSClient.class}));
      FSender.setOnKeyNeeded(new TSBClientKeyNeededEvent(this, "senderKeyNeededHandler", new Class[] {TObject.class, String.class, TSBString.class}));
      FSender.setOnProgress(new TSBProgressEvent(this, "senderProgressHandler", new Class[] {TObject.class, long.class, long.class, TSBBoolean.class}));
      FSender.setOnTextDataLine(new TSBFTPSTextDataEvent(this, "senderTextDataLineHandler", new Class[] {TObject.class, Class.forName("[B")}));
      FSender.setOnTextDataLineAsString(new TSBFTPSTextDataAsStringEvent(this, "senderTextDataLineAsStringHandler", new Class[] {TObject.class, String.class}));
      FSender.setOnDNSKeyNeeded(new TSBDNSKeyNeededEvent(this, "senderDNSKeyNeededHandler", new Class[] {TObject.class, String.class, short.class, byte.class, Class.forName("[LObnoRix.Base.TElDNSPublicKeyRecord;"), TSBBoolean.class}));
      FSender.setOnDNSKeyValidate(new TSBDNSKeyValidateEvent(this, "senderDNSKeyValidateHandler", new Class[] {TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class}));
      FSender.setOnDNSResolve(new TSBDNSResolveEvent(this, "senderDNSResolveHandler", new Class[] {TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class}));
      // Each options object is built with FSender as its argument, which is why these lines must
      // come after FSender exists.
      FFTP = new TElAS3FTPOptions(FSender);
      FProxy = new TElAS3ProxyOptions(FSender);
      FSockets = new TElAS3SocketOptions(FSender);
      FSocks = new TElAS3SocksOptions(FSender);
      FSSL = new TElAS3SSLOptions(FSender);
      FWebTunnel = new TElAS3WebTunnelOptions(FSender);
    }
    catch (Throwable thrown)
    {
      // rethrow itself throws the original Throwable, checked or not, so callers see the failure
      // as it was raised; the throw keyword here is never reached and only lets the constructor
      // end without a normal exit path.
      throw rethrow(thrown);
    }
  }
  
  @Override
  public void Destroy()
  {
    // Each field goes through a one-element holder so that SBUtils.freeAndNil can write to the
    // slot, and the slot's content is then copied back into the field. The option objects are
    // freed before FSender, which they were built around, and the base Destroy runs last.
    Object[] holder = new Object[] {FWebTunnel};
    SBUtils.freeAndNil(holder);
    FWebTunnel = (TElAS3WebTunnelOptions) holder[0];
    holder = new Object[] {FSSL};
    SBUtils.freeAndNil(holder);
    FSSL = (TElAS3SSLOptions) holder[0];
    holder = new Object[] {FSocks};
    SBUtils.freeAndNil(holder);
    FSocks = (TElAS3SocksOptions) holder[0];
    holder = new Object[] {FSockets};
    SBUtils.freeAndNil(holder);
    FSockets = (TElAS3SocketOptions) holder[0];
    holder = new Object[] {FProxy};
    SBUtils.freeAndNil(holder);
    FProxy = (TElAS3ProxyOptions) holder[0];
    holder = new Object[] {FFTP};
    SBUtils.freeAndNil(holder);
    FFTP = (TElAS3FTPOptions) holder[0];
    holder = new Object[] {FSender};
    SBUtils.freeAndNil(holder);
    FSender = (TElSimpleFTPSClient) holder[0];
    super.Destroy();
  }
  
  public final void abort()
  {
    // This and the command methods that follow forward to FSender with the same arguments and
    // return its result. There is no try block, so any exception FSender throws reaches the caller
    // unchanged.
    FSender.abort();
  }
  
  public final void acct(String AcctInfo)
  {
    FSender.acct(AcctInfo);
  }
  
  public final void allocate(int Size)
  {
    FSender.allocate(Size);
  }
  
  public final void cdUp()
  {
    FSender.cdUp();
  }
  
  public final void clearCommandChannel()
  {
    FSender.clearCommandChannel();
  }
  
  /**
   * The overload without an argument leaves the choice of GracefulSSLClosure to FSender's own
   * overload.
   */
  public final void clearCommandChannel(boolean GracefulSSLClosure)
  {
    FSender.clearCommandChannel(GracefulSSLClosure);
  }
  
  public final void close(boolean Silent)
  {
    FSender.close(Silent);
  }
  
  public final void cwd(String APath)
  {
    FSender.cwd(APath);
  }
  
  public final void delete(String AFileName)
  {
    FSender.delete(AFileName);
  }
  
  public final String getCurrentDir()
  {
    String result = "";
    result = FSender.getCurrentDir();
    return result;
  }
  
  public final void getFileList()
  {
    FSender.getFileList();
  }
  
  public final long getFileSize(String AFileName)
  {
    long result = 0L;
    result = FSender.getFileSize(AFileName);
    return result;
  }
  
  public final Date getFileTime(String AFileName)
  {
    Date result = null;
    result = FSender.getFileTime(AFileName);
    return result;
  }
  
  /**
   * The file name, CheckMethod and range are handed to FSender unchanged; how StartPoint and
   * EndPoint bound the checksum is decided there, as for getRemoteChecksum below.
   */
  public final String getLocalChecksum(String AFileName, short CheckMethod, long StartPoint, long EndPoint)
  {
    String result = "";
    result = FSender.getLocalChecksum(AFileName, CheckMethod, StartPoint, EndPoint);
    return result;
  }
  
  public final void getNameList()
  {
    FSender.getNameList();
  }
  
  public final void getNameList(String Parameters)
  {
    FSender.getNameList(Parameters);
  }
  
  public final String getRemoteChecksum(String AFileName, short CheckMethod, long StartPoint, long EndPoint)
  {
    String result = "";
    result = FSender.getRemoteChecksum(AFileName, CheckMethod, StartPoint, EndPoint);
    return result;
  }
  
  public final String getServerSystem()
  {
    String result = "";
    result = FSender.getServerSystem();
    return result;
  }
  
  /**
   * Validity and Reason are in/out slots of at least one element. Their first entries are copied
   * into fresh one-element arrays, FSender writes into those, and the results are copied back to
   * index 0.
   */
  public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
  {
    TSBCertificateValidity[] validityRef = new TSBCertificateValidity[] {Validity[0]};
    int[] reasonRef = new int[] {Reason[0]};
    FSender.internalValidate(validityRef, reasonRef);
    Validity[0] = validityRef[0];
    Reason[0] = reasonRef[0];
  }
  
  public final void login()
  {
    FSender.login();
  }
  
  public final void makeDir(String Path)
  {
    FSender.makeDir(Path);
  }
  
  public final void mlsd()
  {
    FSender.mlsd();
  }
  
  public final void mountStruct(String Path)
  {
    FSender.mountStruct(Path);
  }
  
  public final void noOp()
  {
    // The name differs only in case from this method's name.
    FSender.noop();
  }
  
  public final void open()
  {
    FSender.open();
  }
  
  /**
   * This overload has no stream argument, so where the received data ends up is decided by
   * FSender; the next overload passes an explicit Stream.
   */
  public final void receive(String FileName, long StartPos, long EndPos)
  {
    FSender.receive(FileName, StartPos, EndPos);
  }
  
  public final void receive(String FileName, TElStream Stream, long StartPos, long EndPos)
  {
    FSender.receive(FileName, Stream, StartPos, EndPos);
  }
  
  public final void reinitialize()
  {
    FSender.reinitialize();
  }
  
  public final void removeDir(String Path)
  {
    FSender.removeDir(Path);
  }
  
  public final void rename(String SourceFile, String DestFile)
  {
    FSender.rename(SourceFile, DestFile);
  }
  
  public final void renegotiateCiphers()
  {
    FSender.renegotiateCiphers();
  }
  
  /**
   * AcceptCodes is passed as the same array, and the short result is FSender's value for Command,
   * returned as is.
   */
  public final short sendCmd(String Command, short[] AcceptCodes)
  {
    short result = 0;
    result = FSender.sendCmd(Command, AcceptCodes);
    return result;
  }
  
  /**
   * Three send overloads, each forwarding the arguments it has to FSender's overload of the same
   * shape; defaults for the omitted range, Append and RestartFrom values come from FSender.
   */
  public final void send(TElStream Stream, String FileName, long StartPos, long EndPos, boolean Append, long RestartFrom)
  {
    FSender.send(Stream, FileName, StartPos, EndPos, Append, RestartFrom);
  }
  
  public final void send(TElStream Stream, String FileName, long RestartFrom)
  {
    FSender.send(Stream, FileName, RestartFrom);
  }
  
  public final void send(TElStream Stream, String FileName)
  {
    FSender.send(Stream, FileName);
  }
  
  /**
   * Returns the stored options object itself, not a copy, so changes made through it act on the
   * object the constructor built around FSender. The other option getters below do the same.
   */
  public TElAS3FTPOptions getFTP()
  {
    TElAS3FTPOptions result = null;
    result = FFTP;
    return result;
  }
  
  public TElAS3ProxyOptions getProxy()
  {
    TElAS3ProxyOptions result = null;
    result = FProxy;
    return result;
  }
  
  public TElAS3SocketOptions getSockets()
  {
    TElAS3SocketOptions result = null;
    result = FSockets;
    return result;
  }
  
  public TElAS3SocksOptions getSocks()
  {
    TElAS3SocksOptions result = null;
    result = FSocks;
    return result;
  }
  
  public TElAS3SSLOptions getSSL()
  {
    TElAS3SSLOptions result = null;
    result = FSSL;
    return result;
  }
  
  public TElAS3WebTunnelOptions getWebTunnel()
  {
    TElAS3WebTunnelOptions result = null;
    result = FWebTunnel;
    return result;
  }
  
  public TSBFTPSBinaryDataEvent getOnBinaryData()
  {
    // Returns a new event object filled by FOnBinaryData.fpcDeepCopy, so later changes to the
    // returned object leave the stored binding as it is. Each getOn* method below works the same
    // way.
    TSBFTPSBinaryDataEvent result = new TSBFTPSBinaryDataEvent();
    FOnBinaryData.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnBinaryData(TSBFTPSBinaryDataEvent Value)
  {
    // Copies Value's binding into the existing FOnBinaryData instead of replacing the field, so
    // the object the handlers read is never swapped out; a null Value throws NullPointerException.
    // Each setOn* method below follows this pattern.
    Value.fpcDeepCopy(FOnBinaryData);
  }
  
  public TSBCertificateNeededExEvent getOnCertificateNeededEx()
  {
    TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
    FOnCertificateNeededEx.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnCertificateNeededEx(TSBCertificateNeededExEvent Value)
  {
    Value.fpcDeepCopy(FOnCertificateNeededEx);
  }
  
  public TSBCertificateStatusEvent getOnCertificateStatus()
  {
    TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
    FOnCertificateStatus.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnCertificateStatus(TSBCertificateStatusEvent Value)
  {
    Value.fpcDeepCopy(FOnCertificateStatus);
  }
  
  public TSBCertificateValidateEvent getOnCertificateValidate()
  {
    TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
    FOnCertificateValidate.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnCertificateValidate(TSBCertificateValidateEvent Value)
  {
    Value.fpcDeepCopy(FOnCertificateValidate);
  }
  
  public TNotifyEvent getOnCiphersNegotiated()
  {
    TNotifyEvent result = new TNotifyEvent();
    FOnCiphersNegotiated.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnCiphersNegotiated(TNotifyEvent Value)
  {
    Value.fpcDeepCopy(FOnCiphersNegotiated);
  }
  
  public TSBFTPSTextDataEvent getOnControlSend()
  {
    TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent();
    FOnControlSend.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnControlSend(TSBFTPSTextDataEvent Value)
  {
    Value.fpcDeepCopy(FOnControlSend);
  }
  
  public TSBFTPSTextDataEvent getOnControlReceive()
  {
    TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent();
    FOnControlReceive.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnControlReceive(TSBFTPSTextDataEvent Value)
  {
    Value.fpcDeepCopy(FOnControlReceive);
  }
  
  public TSBFTPSTextDataAsStringEvent getOnControlSendAsString()
  {
    TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent();
    FOnControlSendAsString.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnControlSendAsString(TSBFTPSTextDataAsStringEvent Value)
  {
    Value.fpcDeepCopy(FOnControlSendAsString);
  }
  
  public TSBFTPSTextDataAsStringEvent getOnControlReceiveAsString()
  {
    TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent();
    FOnControlReceiveAsString.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnControlReceiveAsString(TSBFTPSTextDataAsStringEvent Value)
  {
    Value.fpcDeepCopy(FOnControlReceiveAsString);
  }
  
  public TSBErrorEvent getOnError()
  {
    TSBErrorEvent result = new TSBErrorEvent();
    FOnError.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnError(TSBErrorEvent Value)
  {
    Value.fpcDeepCopy(FOnError);
  }
  
  public TSBExtensionsReceivedEvent getOnExtensionsReceived()
  {
    TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
    FOnExtensionsReceived.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnExtensionsReceived(TSBExtensionsReceivedEvent Value)
  {
    Value.fpcDeepCopy(FOnExtensionsReceived);
  }
  
  public TSBExtensionsPreparedEvent getOnExtensionsPrepared()
  {
    TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
    FOnExtensionsPrepared.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent Value)
  {
    Value.fpcDeepCopy(FOnExtensionsPrepared);
  }
  
  public TSBFTPSInnerClientEvent getOnInnerClientCreated()
  {
    TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent();
    FOnInnerClientCreated.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnInnerClientCreated(TSBFTPSInnerClientEvent Value)
  {
    Value.fpcDeepCopy(FOnInnerClientCreated);
  }
  
  public TSBFTPSInnerClientEvent getOnInnerClientDestroyed()
  {
    TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent();
    FOnInnerClientDestroyed.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnInnerClientDestroyed(TSBFTPSInnerClientEvent Value)
  {
    Value.fpcDeepCopy(FOnInnerClientDestroyed);
  }
  
  public TSBFTPSInnerClientEvent getOnInnerClientLoggedIn()
  {
    TSBFTPSInnerClientEvent result = new TSBFTPSInnerClientEvent();
    FOnInnerClientLoggedIn.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnInnerClientLoggedIn(TSBFTPSInnerClientEvent Value)
  {
    Value.fpcDeepCopy(FOnInnerClientLoggedIn);
  }
  
  public TSBClientKeyNeededEvent getOnKeyNeeded()
  {
    TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent();
    FOnKeyNeeded.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnKeyNeeded(TSBClientKeyNeededEvent Value)
  {
    Value.fpcDeepCopy(FOnKeyNeeded);
  }
  
  public TSBProgressEvent getOnProgress()
  {
    TSBProgressEvent result = new TSBProgressEvent();
    FOnProgress.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnProgress(TSBProgressEvent Value)
  {
    Value.fpcDeepCopy(FOnProgress);
  }
  
  public TSBFTPSTextDataEvent getOnTextDataLine()
  {
    TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent();
    FOnTextDataLine.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnTextDataLine(TSBFTPSTextDataEvent Value)
  {
    Value.fpcDeepCopy(FOnTextDataLine);
  }
  
  public TSBFTPSTextDataAsStringEvent getOnTextDataLineAsString()
  {
    TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent();
    FOnTextDataLineAsString.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnTextDataLineAsString(TSBFTPSTextDataAsStringEvent Value)
  {
    Value.fpcDeepCopy(FOnTextDataLineAsString);
  }
  
  /**
   * Getter and setter for the event that senderDNSKeyNeededHandler raises, using the same copy
   * pattern as the other events.
   */
  public TSBDNSKeyNeededEvent getOnDNSKeyNeded()
  {
    TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
    FOnDNSKeyNeeded.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnDNSKeyNeded(TSBDNSKeyNeededEvent Value)
  {
    Value.fpcDeepCopy(FOnDNSKeyNeeded);
  }
  
  public TSBDNSKeyValidateEvent getOnDNSKeyValidate()
  {
    TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
    FOnDNSKeyValidate.fpcDeepCopy(result);
    return result;
  }
  
  /**
   * Binding code here is what lets DNS key validation proceed, since senderDNSKeyValidateHandler
   * throws while FOnDNSKeyValidate has no code bound.
   */
  public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent Value)
  {
    Value.fpcDeepCopy(FOnDNSKeyValidate);
  }
  
  public TSBDNSResolveEvent getOnDNSResolve()
  {
    TSBDNSResolveEvent result = new TSBDNSResolveEvent();
    FOnDNSResolve.fpcDeepCopy(result);
    return result;
  }
  
  public void setOnDNSResolve(TSBDNSResolveEvent Value)
  {
    Value.fpcDeepCopy(FOnDNSResolve);
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased at run time, so the Throwable leaves as it arrived.
    // The RuntimeException return type only lets callers write throw rethrow(...), and the method
    // never returns normally.
    throw (T) thrown;
  }
}
