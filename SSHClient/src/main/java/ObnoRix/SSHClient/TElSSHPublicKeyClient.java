/*
 * Acts as the client side of a length-prefixed request/reply protocol that runs over an SSH
 * subsystem tunnel and manages the public keys held by the server. setTunnel binds the tunnel's
 * open, close and error handlers. When the tunnel opens, the connection's data, error and close
 * handlers are bound and a version packet is sent. Incoming bytes collect in FInBuffer,
 * analyzeBuffer cuts out each complete frame, and parseOnTransportLayer dispatches on the leading
 * type string to parsers that report through the user events. FProcessingRequest is the busy flag:
 * requests refuse to start while it is set, and only version or status replies clear it.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSHCommon.EElSSHPublicKeyError;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHPublicKeyAttributes;
import ObnoRix.SSHCommon.TElSSHTunnelConnection;
import ObnoRix.SSHCommon.TElSubsystemSSHTunnel;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAttributeEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyErrorEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyPublicKeyEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyStatusEvent;
import ObnoRix.SSHCommon.TSSHChannelCloseEvent;
import ObnoRix.SSHCommon.TSSHCloseType;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TTunnelErrorEvent;
import ObnoRix.SSHCommon.TTunnelEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSSHPublicKeyClient extends TSBBaseObject
{

  /**
   * Outgoing scratch buffer of FPubKeyBufferSize bytes; only its first four bytes are used, to
   * hold the big-endian frame length header.
   */
  byte[] FOutBuffer;
  /**
   * Reassembly buffer for incoming frames; after each complete frame is handled, analyzeBuffer
   * shifts any leftover bytes back to index 0.
   */
  byte[] FInBuffer;
  /**
   * Number of valid bytes at the start of FInBuffer, which is also the next write position.
   */
  int FInBufferIndex;
  TElSubsystemSSHTunnel FTunnel;
  /**
   * Channel stored by handleTunnelOpen; getActive reports false while it is null, and every send
   * and close goes through it.
   */
  TElSSHTunnelConnection FTunnelConnection;
  TNotifyEvent FOnOpenConnection;
  TNotifyEvent FOnCloseConnection;
  TSBSSHPublicKeyErrorEvent FOnError;
  TSBSSHPublicKeyStatusEvent FOnStatus;
  TSBSSHPublicKeyPublicKeyEvent FOnPublicKey;
  TSBSSHPublicKeyAttributeEvent FOnAttribute;
  /**
   * Version offered to the server (2 after construction); FActualVersion takes the smaller of this
   * and FRemoteVersion.
   */
  int FLocalVersion;
  /**
   * Version sent by the server; -1 until a version packet has been parsed.
   */
  int FRemoteVersion;
  /**
   * Negotiated version that selects the wire layout in add, parsePublicKey and listAttributes; it
   * is 0 before negotiation.
   */
  int FActualVersion;
  boolean FActive;
  /**
   * Capacity of both buffers and the largest incoming frame length accepted by analyzeBuffer.
   */
  int FPubKeyBufferSize;
  /**
   * Busy flag: set by each send of version, status or a request, and cleared only in parseVersion
   * and parseStatus.
   */
  boolean FProcessingRequest;
  /**
   * Subsystem name handed to the tunnel, both by setTunnel and by setSubsystem.
   */
  String FSubsystem;

  /**
   * Runs when the tunnel opens a channel: it routes the channel's events to this object and starts
   * the version exchange.
   */
  protected final void handleTunnelOpen(TObject sender, TElSSHTunnelConnection tunnelConnection) 
  {
 
    try 
    {
      // The cast throws if the channel is not a TElSSHClientTunnelConnection, and rethrow passes
      // that exception on unchanged.
      FTunnelConnection = (TElSSHClientTunnelConnection) tunnelConnection;

      // Handlers are named by string together with their parameter types, so these must stay in
      // step with the handler method signatures; Class.forName here can throw a checked exception,
      // which is why the try block exists.
      tunnelConnection.setOnData((TSSHDataEvent) new TSSHDataEvent(this, "handleTunnelConnectionData", new Class[] {TObject.class, Class.forName("[B")}));
      tunnelConnection.setOnExtendedData((TSSHDataEvent) new TSSHDataEvent(this, "handleTunnelConnectionExtendedData", new Class[] {TObject.class, Class.forName("[B")}));
      tunnelConnection.setOnError((TSSHErrorEvent) new TSSHErrorEvent(this, "handleTunnelConnectionError", new Class[] {TObject.class, int.class}));
      tunnelConnection.setOnClose((TSSHChannelCloseEvent) new TSSHChannelCloseEvent(this, "handleTunnelConnectionClose", new Class[] {TObject.class, TSSHCloseType.class}));
      // The version packet is sent only after all handlers are bound, so the server's reply cannot
      // arrive before a data handler exists.
      this.sendVersion();
    } 
    catch (Throwable e) 
    {
      throw rethrow(e);
    }
  }

  protected final void handleTunnelClose(TObject sender, TElSSHTunnelConnection tunnelConnection) 
  {
 
    this.doCloseConnection();
  }

  protected final void handleTunnelError(TObject sender,  int error,  TObject data) 
  {
 
    // For example, error 5 produces "Tunnel Error [5]"; the user then receives code 2 with that
    // text, followed by the close event.
    String tmpStr = "Tunnel Error [" + SBStrUtils.intToStr(error) + "]";
    this.doError(2,  tmpStr);
    this.doCloseConnection();
  }

  /**
   * Appends incoming bytes to FInBuffer in pieces no larger than its free space and runs
   * analyzeBuffer after each piece, so consumed frames make room for the rest of the data.
   */
  protected final void handleTunnelConnectionData(TObject sender, byte[] buffer) 
  {
 
    int size = 0;
    if (buffer != null)
    {
      size = buffer.length;
    }
    int offset = 0;
    // A do-while loop, so a null or empty buffer still copies nothing and triggers one
    // analyzeBuffer pass.
    do
    {
      // For example, if 16380 bytes are already buffered and 10 arrive, count is 4; the next pass
      // gets room only if analyzeBuffer consumed a frame.
      int count = java.lang.Math.min(size - offset, FInBuffer.length - FInBufferIndex);
      // Data remains but there is no room, meaning no complete frame could be cut from a full
      // buffer; the connection is reported and closed.
      if ((offset < size) && (count <= 0))
      {
        this.doError(6,  "Invalid Packet");
        this.doCloseConnection();
        FTunnelConnection.close(false);
        return;
      }
      SBUtils.sbMove(buffer, offset, FInBuffer, FInBufferIndex, count);
      FInBufferIndex += count;
      offset += count;
      this.analyzeBuffer();
    }
    while (offset < size);
  }

  protected final void handleTunnelConnectionExtendedData(TObject sender, byte[] buffer) 
  {
 
    // The extended-data bytes are not appended to FInBuffer; only frames that are already buffered
    // get re-examined.
    this.analyzeBuffer();
  }

  protected final void handleTunnelConnectionClose(TObject sender, TSSHCloseType closeType) 
  {
 
    this.doError(SBSSHConstants.ERROR_SSH_CONNECTION_LOST,  "Connection closed by lower level protocol");
    this.doCloseConnection();
  }

  protected final void handleTunnelConnectionError(TObject sender,  int error) 
  {
 
    this.doError(2,  "Tunnel Error");
    this.doCloseConnection();
  }

  /**
   * Copies exactly the first size bytes into a fresh array, so the send carries only those bytes
   * and not the whole 16384-byte FOutBuffer.
   */
  protected final void doSend(byte[] buffer, int size) 
  {
 
    byte[] tmpBuf = new byte[0];
    byte[][] ref = new byte[][] {tmpBuf};
    SBUtils.setLength(ref, size);
    tmpBuf = ref[0];
    SBUtils.sbMove(buffer, 0, tmpBuf, 0, size);
    try {
      FTunnelConnection.sendData(tmpBuf);
    } 
    finally 
    {
      ref = new byte[][] {tmpBuf};
      // Runs even if sendData throws, so the temporary copy is always released.
      SBUtils.releaseArray(ref);
    }
  }

  protected final void doOpenConnection() 
  {
 
    FActive = true;
    // Each event is fired only when a handler method is assigned, and the same check guards every
    // user event below.
    if (FOnOpenConnection.method.code != null) 
      FOnOpenConnection.invoke(this);
  }

  protected final void doError( int errorCode,  String comment) 
  {
 
    if (FOnError.method.code != null) 
      FOnError.invoke(this, errorCode,  comment);
  }

  protected final void doCloseConnection() 
  {
 
    FActive = false;
    if (FOnCloseConnection.method.code != null) 
      FOnCloseConnection.invoke(this);
  }

  /**
   * Extracts every complete frame in FInBuffer and passes its payload to parseOnTransportLayer;
   * each frame is a 4-byte big-endian length followed by that many bytes.
   */
  protected final void analyzeBuffer() 
  {
 
    byte[] lTemp = new byte[0];
    int len = 0;

    while (FInBufferIndex >= 4) 
    {
      // Assembles the length big-endian from bytes 0 to 3; for example, 00 00 01 02 gives 258.
      len = (((((FInBuffer[1]) & 0xFF) << 16) | ((FInBuffer[0]) & 0xFF) << 24) | ((FInBuffer[2]) & 0xFF) << 8) | ((FInBuffer[3]) & 0xFF);
      // the length prefix is compared as an unsigned value
      if (Integer.compareUnsigned(FPubKeyBufferSize, len) < 0) 
      {
        // A declared length above 16384 can never fit, so the connection is dropped instead of
        // waiting for more data.
        this.doError(6,  "Invalid Packet");
        this.doCloseConnection();
        FTunnelConnection.close(false);
        break;
      }
      // The payload is not fully buffered yet; the loop stops and resumes when
      // handleTunnelConnectionData delivers more bytes.
      if (Integer.compareUnsigned(FInBufferIndex - 4, len) < 0) 
        break;
      byte[][] ref = new byte[][] {lTemp};
      SBUtils.setLength(ref, len);
      lTemp = ref[0];
      SBUtils.sbMove(FInBuffer, 4, lTemp, 0, len);
      // The payload is copied out before parsing, because FInBuffer is shifted in the next step.
      this.parseOnTransportLayer(lTemp, len);
      // Moves the bytes after this frame to the front; for example, with 300 bytes buffered and
      // len 258, the 38 trailing bytes move to index 0 and the index becomes 38.
      SBUtils.sbMove(FInBuffer, len + 4, FInBuffer, 0, FInBufferIndex - len - 4);
      ref = new byte[][] {lTemp};
      SBUtils.releaseArray(ref);
      lTemp = ref[0];
      FInBufferIndex = FInBufferIndex - len - 4;
    }
  }

  /**
   * Reads the packet-type string, copies the rest of the payload, and passes it to the matching
   * parser.
   */
  protected final void parseOnTransportLayer(byte[] p,  int size) 
  {
 
    String packetType = "";
    byte[] lTemp = new byte[0];
    int ofs = 0;
    try {
      packetType = SBSSHUtils.readString(p, 0, size);
      // The type field takes a 4-byte length plus its characters; for example, "status" occupies
      // 10 bytes, so the body starts at offset 10.
      ofs = 4 + (packetType == null ? 0 : packetType.length());
      byte[][] ref = new byte[][] {lTemp};
      SBUtils.setLength(ref, size - ofs);
      lTemp = ref[0];
      SBUtils.sbMove(p, ofs, lTemp, 0, size - ofs);
      // Any type other than these four gets status 8 in reply, which also sets the busy flag.
      if (system.fpc_unicodestr_compare_equal(packetType,  "version") == 0) 
        this.parseVersion(lTemp, size - ofs);
       else if (system.fpc_unicodestr_compare_equal(packetType,  "status") == 0) 
        this.parseStatus(lTemp, size - ofs);
       else if (system.fpc_unicodestr_compare_equal(packetType,  "publickey") == 0) 
        this.parsePublicKey(lTemp, size - ofs);
       else if (system.fpc_unicodestr_compare_equal(packetType,  "attribute") == 0) 
        this.parseAttribute(lTemp, size - ofs);
      else
        this.sendStatus(8,  "", "");
    } 
    finally 
    {
      byte[][] ref = new byte[][] {lTemp};
      SBUtils.releaseArray(ref);
      lTemp = ref[0];
    }
  }

  /**
   * Handles the server's version reply: it records the remote version, negotiates the version to
   * use, and opens the connection if the result is supported.
   */
  protected final void parseVersion(byte[] p, int size) 
  {
 
    int vers = 0;
    FProcessingRequest = false;
    try 
    {
      // A body too short to hold the 4-byte value lands in the catch block; if the default handler
      // declines the exception, status 7 is sent.
      vers = SBSSHUtils.readLength(p, 0, size);
    } 
    catch (Exception E )
    {
      if (SBUtils.defaultExceptionHandler(E))
        throw E;
      this.sendStatus(7,  "", "");
      return;
    }

    FRemoteVersion = vers;
    // For example, remote 3 with local 2 gives 2, which is accepted; remote 0 gives 0, and 0 - 1
    // compared unsigned is huge, so it is rejected.
    FActualVersion = java.lang.Math.min(FLocalVersion, FRemoteVersion);
    // only versions 1 and 2 are accepted
    if (Integer.compareUnsigned(FActualVersion - 1, 2) >= 0) 
    {
      this.sendStatus(3,  "Implementation supports only versions 1 and 2", "");
      this.doError(SBSSHConstants.ERROR_SSH_PROTOCOL_VERSION_NOT_SUPPORTED,  "Unsupported Protocol Version");
      this.doCloseConnection();
      FTunnelConnection.close(false);
      return;
    }
    // These steps match doOpenConnection: the active flag is set and OnOpenConnection fires.
    FActive = true;
    if (FOnOpenConnection.method.code != null) 
      FOnOpenConnection.invoke(this);
  }

  /**
   * Decodes a status reply (a 32-bit code, a message string and a language string), clears the
   * busy flag, and reports the fields through OnStatus.
   */
  protected final void parseStatus(byte[] p,  int size) 
  {
 
    String errorMessage = "";
    String lang = "";
    int statusCode = 0;
    try 
    {
      FProcessingRequest = false;
      statusCode = SBSSHUtils.readLength( p,  0, size);
      errorMessage = SBSSHUtils.readString( p,  4, size);
      // The language string follows the 4-byte code, the 4-byte message length and the message,
      // hence the offset 8 plus the message length.
      lang = SBSSHUtils.readString( p,  8 + (errorMessage == null ? 0 :  errorMessage.length()), size);
    } 
    catch (Exception E )
    {
      if (SBUtils.defaultExceptionHandler(E))
        throw E;
      this.sendStatus(7,  "", "");
      return;
    }

    if (FOnStatus.method.code != null) 
      FOnStatus.invoke(this, statusCode, errorMessage, lang);
  }

  /**
   * Decodes one key record and reports it through OnPublicKey; the layout depends on
   * FActualVersion, which makes negotiation a precondition.
   */
  protected final void parsePublicKey(byte[] p, int size) 
  {
 
    String alg = "";
    String blob = "";
    String attr = "";
    String value = "";
    String comment = "";
    int cnt = 0;
    int i = 0;
    int x = 0;
    TElSSHKey key = null;
    TElSSHPublicKeyAttributes attrs = null;
    int keyLoadResult = 0;
    try 
    {
      attrs = new TElSSHPublicKeyAttributes();
      key = new TElSSHKey();
      comment = "";
      try 
      {
        i = 0;
        // Only version 1 puts a comment string before the algorithm name.
        if (FActualVersion == 1) 
        {
          comment = SBSSHUtils.readString( p,  i, size);
          i += 4 + (comment == null ? 0 :  comment.length());
        }
        alg = SBSSHUtils.readString( p,  i, size);
        i += 4 + (alg == null ? 0 :  alg.length());
        blob = SBSSHUtils.readString( p,  i, size);
        i += 4 + (blob == null ? 0 :  blob.length());
        // Version 2 and later append a count followed by that many name/value string pairs; each
        // pair is stored with its mandatory flag set to false.
        if (FActualVersion >= 2) 
        {
          cnt = SBSSHUtils.readLength( p,  i, size);
          i += 4;
          for (x = 0; x <= cnt - 1; x++) 
          {
            attr = SBSSHUtils.readString( p,  i, size);
            i += 4 + (attr == null ? 0 :  attr.length());
            value = SBSSHUtils.readString( p,  i, size);
            i += 4 + (value == null ? 0 :  value.length());
            attrs.add( attr,  value, false);
          }
        }
        keyLoadResult = key.loadPublicKeyFromBlob( alg,  SBUtils.bytesOfString( blob), 0,  blob == null ? 0 :  blob.length());
        // A key the blob cannot load is reported through OnError only; no status is sent back, and
        // the finally block still runs.
        if (keyLoadResult != 0) 
        {
          this.doError(keyLoadResult,  "Invalid public key");
          return;
        }
        key.setComment( comment);
        if (FOnPublicKey.method.code != null) 
          FOnPublicKey.invoke(this, key, attrs);
      } 
      finally 
      {
        // The key and attribute list are freed as soon as the handler returns, so handlers must
        // copy anything they need to keep.
        Object[] ref = new Object[] {attrs};
        SBUtils.freeAndNil(ref);
        attrs = (TElSSHPublicKeyAttributes) ref[0];
        ref = new Object[] {key};
        SBUtils.freeAndNil(ref);
        key = (TElSSHKey) ref[0];
      }
    } 
    catch (Exception E )
    {
      // Parse failures from any of the read calls above end here; if the default handler does not
      // rethrow, status 7 is sent.
      if (SBUtils.defaultExceptionHandler(E))
        throw E;
      this.sendStatus(7,  "", "");
      return;
    }

  }

  /**
   * Decodes a string attribute name followed by a boolean flag and reports both through
   * OnAttribute.
   */
  protected final void parseAttribute(byte[] p, int size) 
  {
 
    String attr = "";
    boolean compul = false;
    try 
    {
      attr = SBSSHUtils.readString( p,  0, size);
      compul = SBSSHUtils.readBoolean( p,  4 + (attr == null ? 0 :  attr.length()), size);
    } 
    catch (Exception E)
    {
      if (SBUtils.defaultExceptionHandler(E))
        throw E;
      this.sendStatus(7,  "", "");
      return;
    }

    if (FOnAttribute.method.code != null) 
      FOnAttribute.invoke(this, attr, compul);
  }

  /**
   * Frames the payload with a 4-byte big-endian length, then sends the header and the payload as
   * two separate doSend calls; for example, a 20-byte payload gets the header 00 00 00 14.
   */
  protected final void sendOnTransportLayer(byte[] buffer) 
  {
 
    int totalSize = 0;
    if (buffer != null)
    {
      totalSize = buffer.length;
    }
    FOutBuffer[0] = (byte)((totalSize >>> 24) & 0xff);
    FOutBuffer[1] = (byte)((totalSize >>> 16) & 0xff);
    FOutBuffer[2] = (byte)((totalSize >>> 8) & 0xff);
    FOutBuffer[3] = (byte)(totalSize & 0xff);
    this.doSend(FOutBuffer, 4);
    this.doSend(buffer, (buffer != null ? buffer.length : 0));
  }

  protected final void sendVersion() 
  {
 
    FProcessingRequest = true;
    // The body is the string "version" followed by FLocalVersion as a 32-bit value.
    this.sendOnTransportLayer(SBUtils.sbConcatArrays(SBSSHUtils.writeString(SBUtils.bytesOfString( "version"), false), SBUtils.getBytes32( FLocalVersion)));
  }

  protected final void sendStatus(int status,  String descr,  String tag) 
  {
 
    FProcessingRequest = true;
    // The body is the string "status", the 32-bit code, then the description and tag strings.
    this.sendOnTransportLayer(SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(SBUtils.bytesOfString( "status"), false), SBUtils.getBytes32( status), SBSSHUtils.writeString(SBUtils.bytesOfString( descr), false), SBSSHUtils.writeString(SBUtils.bytesOfString( tag), false)}));
  }

  /**
   * Must be called before the tunnel opens, so that handleTunnelOpen is bound and can attach the
   * per-channel handlers.
   */
  public final void setTunnel(TElSubsystemSSHTunnel tunnel) 
  {
 
    FTunnel = tunnel;
    FTunnel.setOnOpen((TTunnelEvent) new TTunnelEvent(this, "handleTunnelOpen", new Class[] {TObject.class, TElSSHTunnelConnection.class}));
    FTunnel.setOnClose((TTunnelEvent) new TTunnelEvent(this, "handleTunnelClose", new Class[] {TObject.class, TElSSHTunnelConnection.class}));
    FTunnel.setOnError((TTunnelErrorEvent) new TTunnelErrorEvent(this, "handleTunnelError", new Class[] {TObject.class, int.class, TObject.class}));
    FTunnel.setSubsystem( FSubsystem);
  }

  public final TElSubsystemSSHTunnel getTunnel() 
  {
 
    TElSubsystemSSHTunnel result = null;
    result = FTunnel;
    return result;
  }

  /**
   * Reports true only after version negotiation succeeds and while a tunnel channel is stored.
   */
  public final boolean getActive() 
  {
 
    boolean result = false;
    if ((FActive) && (FTunnelConnection != null))
      result = true;
     else
      result = false;
    return result;
  }

  public final void setSubsystem( String s) 
  {
 
    FSubsystem = s;
    // Forwarded immediately when a tunnel is set; otherwise setTunnel applies it later.
    if ((FTunnel != null))
      FTunnel.setSubsystem( s);
  }

  /**
   * Sets up empty event holders, buffers of 16384 bytes, local version 2, remote version -1 and
   * the default subsystem name.
   */
  public TElSSHPublicKeyClient()
  {
    super();
    FOnOpenConnection = new TNotifyEvent();
    FOnCloseConnection = new TNotifyEvent();
    FOnError = new TSBSSHPublicKeyErrorEvent();
    FOnStatus = new TSBSSHPublicKeyStatusEvent();
    FOnPublicKey = new TSBSSHPublicKeyPublicKeyEvent();
    FOnAttribute = new TSBSSHPublicKeyAttributeEvent();
    FPubKeyBufferSize = 16384;
    byte[][] ref = new byte[][] {FOutBuffer};
    SBUtils.setLength(ref, FPubKeyBufferSize);
    FOutBuffer = ref[0];
    ref = new byte[][] {FInBuffer};
    SBUtils.setLength(ref, FPubKeyBufferSize);
    FInBuffer = ref[0];
    FRemoteVersion = -1;
    FLocalVersion = 2;
    FActive = false;
    FProcessingRequest = false;
    FSubsystem = "publickey";
  }

  /**
   * Releases both buffers and the subsystem string; handlers still bound to the tunnel would then
   * meet released buffers.
   */
  @Override
  public void Destroy()
  {
    byte[][] ref = new byte[][] {FOutBuffer};
    SBUtils.releaseArray(ref);
    FOutBuffer = ref[0];
    ref = new byte[][] {FInBuffer};
    SBUtils.releaseArray(ref);
    FInBuffer = ref[0];
    String[] strRef = new String[] {FSubsystem};
    SBUtils.releaseString(strRef);
    FSubsystem = strRef[0];
    super.Destroy();
  }

  public int getRemoteVersion() 
  {
 
    int result = 0;
    result = FRemoteVersion;
    return result;
  }

  /**
   * Returns the negotiated version, which is 0 until a version reply is parsed.
   */
  public int getVersion() 
  {
 
    int result = 0;
    result = FActualVersion;
    return result;
  }

  /**
   * Sends an add request with the key blob, plus an overwrite flag and attributes on version 2 and
   * later; it throws while another request is outstanding.
   */
  public final void add(TElSSHKey key, TElSSHPublicKeyAttributes attributes, boolean overwrite) 
  {
 
    TSBString alg = new TSBString();
    TSBInteger blobSize = new TSBInteger();
    byte[] attrs = new byte[0];
    byte[] blob = new byte[0];
    byte[] comment = new byte[0];
    int i = 0;
    if (FProcessingRequest)
      throw new EElSSHPublicKeyError("Component is busy");
    try 
    {
      if (FActualVersion < 2) 
      {
        byte[][] ref = new byte[][] {attrs};
        SBUtils.setLength(ref, 0);
        attrs = ref[0];
      }
      else
      {
        if (attributes == null)
        {
          // With no attribute list, only the overwrite flag and a count of zero are sent.
          attrs = SBUtils.sbConcatArrays(SBSSHUtils.writeBoolean( overwrite), SBUtils.getBytes32( 0));
        }
        else 
        {
          attrs = SBUtils.sbConcatArrays(SBSSHUtils.writeBoolean( overwrite), SBUtils.getBytes32( attributes.getCount()));
          // Each attribute is encoded as name string, value string and mandatory boolean, appended
          // after the count.
          for (i = 0; i <= attributes.getCount() - 1; i++) 
            attrs = SBUtils.sbConcatMultipleArrays(new byte[][] { attrs, SBSSHUtils.writeString(SBUtils.bytesOfString( attributes.getAttrName(i)), false), SBSSHUtils.writeString(SBUtils.bytesOfString( attributes.getAttrValue(i)), false), SBSSHUtils.writeBoolean( attributes.getAttrMandatory(i))});
        }
      }
      // first call only queries the required blob size
      TSBInteger.assign(0).fpcDeepCopy(blobSize);
      key.savePublicKeyToBlob( alg,  blob, 0,  blobSize);
      byte[][] ref = new byte[][] {blob};
      SBUtils.setLength(ref, TSBInteger.assign(blobSize));
      blob = ref[0];
      i = key.savePublicKeyToBlob( alg,  blob, 0,  blobSize);
      if (i != 0)
        throw new EElSSHPublicKeyError("Invalid public key");
      // The second save may report a smaller size, so the blob is trimmed to that exact length
      // before sending.
      ref = new byte[][] {blob};
      SBUtils.setLength(ref, TSBInteger.assign(blobSize));
      blob = ref[0];
      // Only version 1 carries a comment field, and it is sent as an empty string.
      if (FActualVersion != 1)
        comment = SBUtils.emptyArray();
      else
        comment = SBSSHUtils.writeString(SBUtils.emptyArray(), false);
      // The busy flag is set just before sending, so a failure while building the request leaves
      // the component usable.
      FProcessingRequest = true;
      this.sendOnTransportLayer(SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(SBUtils.bytesOfString( "add"), false), comment, SBSSHUtils.writeString(SBUtils.bytesOfString( TSBString.assign(alg)), false), SBSSHUtils.writeString(blob, false), attrs}));
    } 
    finally 
    {
      byte[][] ref = new byte[][] {attrs};
      SBUtils.releaseArray(ref);
      attrs = ref[0];
      ref = new byte[][] {blob};
      SBUtils.releaseArray(ref);
      blob = ref[0];
      ref = new byte[][] {comment};
      SBUtils.releaseArray(ref);
      comment = ref[0];
    }
  }

  /**
   * Sends a remove request with the key's algorithm name and blob; the key is serialized the same
   * way as in add, with the size queried first.
   */
  public final void remove(TElSSHKey key) 
  {
 
    TSBInteger size = new TSBInteger();
    TSBString algName = new TSBString();
    byte[] buf = new byte[0];
    int r = 0;
    if (FProcessingRequest)
      throw new EElSSHPublicKeyError("Component is busy");
    try 
    {
      // first call only queries the required blob size
      TSBInteger.assign(0).fpcDeepCopy(size);
      key.savePublicKeyToBlob( algName,  buf, 0,  size);
      byte[][] ref = new byte[][] {buf};
      SBUtils.setLength(ref, TSBInteger.assign(size));
      buf = ref[0];
      // The second call fills the buffer; its result is checked only after the buffer has been
      // trimmed to the reported size.
      r = key.savePublicKeyToBlob( algName,  buf, 0,  size);
      ref = new byte[][] {buf};
      SBUtils.setLength(ref, TSBInteger.assign(size));
      buf = ref[0];
      if (r != 0)
        throw new EElSSHPublicKeyError("Invalid public key");
      FProcessingRequest = true;
      this.sendOnTransportLayer(SBUtils.sbConcatMultipleArrays(new byte[][] { SBSSHUtils.writeString(SBUtils.bytesOfString( "remove"), false), SBSSHUtils.writeString(SBUtils.bytesOfString( TSBString.assign(algName)), false), SBSSHUtils.writeString(buf, false)}));
    } 
    finally 
    {
      byte[][] ref = new byte[][] {buf};
      SBUtils.releaseArray(ref);
      buf = ref[0];
    }
  }

  /**
   * Asks the server for its keys; the replies arrive through OnPublicKey, and the busy flag stays
   * set until a status reply arrives.
   */
  public final void list() 
  {
 
    if (FProcessingRequest)
      throw new EElSSHPublicKeyError("Component is busy");
    FProcessingRequest = true;
    this.sendOnTransportLayer(SBSSHUtils.writeString(SBUtils.bytesOfString( "list"), false));
  }

  public final void listAttributes() 
  {
 
    if (FProcessingRequest)
      throw new EElSSHPublicKeyError("Component is busy");
    // Attribute listing exists only from version 2 on, so this must follow a successful version
    // exchange.
    if (FActualVersion < 2)
      throw new EElSSHPublicKeyError("Unsupported by protocol version");
    FProcessingRequest = true;
    this.sendOnTransportLayer(SBSSHUtils.writeString(SBUtils.bytesOfString( "listattributes"), false));
  }

  public String getSubsystem() 
  {
 
    String result = "";
    result = FSubsystem;
    return result;
  }

  /**
   * Each getter returns a new event object filled from the stored one by fpcDeepCopy, and each
   * setter copies into the stored field instead of keeping the caller's object.
   */
  public TNotifyEvent getOnOpenConnection() 
  {
 
    TNotifyEvent result = new TNotifyEvent();
    FOnOpenConnection.fpcDeepCopy(result);
    return result;
  }

  public void setOnOpenConnection(TNotifyEvent value) 
  {
 
    value.fpcDeepCopy(FOnOpenConnection);
  }

  public TNotifyEvent getOnCloseConnection() 
  {
 
    TNotifyEvent result = new TNotifyEvent();
    FOnCloseConnection.fpcDeepCopy(result);
    return result;
  }

  public void setOnCloseConnection(TNotifyEvent value) 
  {
 
    value.fpcDeepCopy(FOnCloseConnection);
  }

  public TSBSSHPublicKeyErrorEvent getOnError() 
  {
 
    TSBSSHPublicKeyErrorEvent result = new TSBSSHPublicKeyErrorEvent();
    FOnError.fpcDeepCopy(result);
    return result;
  }

  public void setOnError(TSBSSHPublicKeyErrorEvent value) 
  {
 
    value.fpcDeepCopy(FOnError);
  }

  public TSBSSHPublicKeyStatusEvent getOnStatus() 
  {
 
    TSBSSHPublicKeyStatusEvent result = new TSBSSHPublicKeyStatusEvent();
    FOnStatus.fpcDeepCopy(result);
    return result;
  }

  public void setOnStatus(TSBSSHPublicKeyStatusEvent value) 
  {
 
    value.fpcDeepCopy(FOnStatus);
  }

  public TSBSSHPublicKeyPublicKeyEvent getOnPublicKey() 
  {
 
    TSBSSHPublicKeyPublicKeyEvent result = new TSBSSHPublicKeyPublicKeyEvent();
    FOnPublicKey.fpcDeepCopy(result);
    return result;
  }

  public void setOnPublicKey(TSBSSHPublicKeyPublicKeyEvent value) 
  {
 
    value.fpcDeepCopy(FOnPublicKey);
  }

  public TSBSSHPublicKeyAttributeEvent getOnAttribute() 
  {
 
    TSBSSHPublicKeyAttributeEvent result = new TSBSSHPublicKeyAttributeEvent();
    FOnAttribute.fpcDeepCopy(result);
    return result;
  }

  public void setOnAttribute(TSBSSHPublicKeyAttributeEvent value) 
  {
 
    value.fpcDeepCopy(FOnAttribute);
  }

  // rethrows any throwable, checked ones included, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T 
  {
    throw (T) thrown;
  }
}
