/*
 * Runs one FTPS client session on its own thread. execute repeatedly pumps an FTPS protocol
 * engine, writes out the bytes the engine has queued for the control and data sockets, and ends
 * the session on socket errors, inactivity, termination or engine shutdown. The engine does not
 * touch sockets or files itself: the constructors bind its callbacks to the handle* methods here.
 * Those methods read the sockets, queue outgoing bytes in two spools, and map commands onto a
 * file-system adapter cloned from the owner at login. Client paths are resolved against a
 * '/'-separated virtual current directory and then converted to the adapter's separator. The open
 * file handle, the listing cursor, the restart offset and the data sockets are fields shared
 * between callbacks, so a transfer's setup, streaming and cleanup happen in separate calls.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSEntryInformationList;
import ObnoRix.Base.TElVFSOutputFileHandle;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileSeekOrigin;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Each instance serves one control connection. The socket passed to the constructor belongs to the
 * session and is freed in Destroy, along with the engine and the local binding. The adapter is
 * freed too when FReleaseFileSystemAdapter is set.
 */
public class TElSimpleFTPSServerSessionThread extends TElThread
{

  /**
   * Protocol engine created in the constructors. Its callbacks point at the handlers below, and
   * execute drives it through open, dataAvailable and close.
   */
  protected TElFTPSServer FFTPSServer;

  /**
   * Supplies socket settings, the IPv6 flag, the read-only flag, the user list and the adapter
   * that is cloned at login.
   */
  protected TElSimpleFTPSServer FOwner;

  /**
   * Control connection. Its state must be 4 for replies to be sent or commands to be read.
   */
  protected TElSocket FSocket;

  /**
   * Data connection: either the outgoing socket in active mode or the socket accepted from the
   * passive listener. It is null when there is none.
   */
  protected TElSocket FDataSocket;

  /**
   * Control bytes queued by handleFTPSServerCmdSend and not yet accepted by the socket, oldest
   * first. execute removes sent bytes from the front.
   */
  protected byte [] FCmdSpool;

  /**
   * Data bytes queued by handleFTPSServerDataSend, drained the same way. Its length also throttles
   * file reads in handleFTPSServerTransferDataNeeded.
   */
  protected byte [] FDataSpool;

  /**
   * Passive-mode listener. It is freed and replaced on every passive or extended passive request.
   */
  protected TElSocket FDataListeningSocket;

  /**
   * Entries of the directory listing being handed to the engine, consumed from FDirListIndex
   * upward.
   */
  protected TElVFSEntryInformationList FDirList;

  /**
   * Non-null during a single-file listing, which selects that mode in the listing handlers. It is
   * also borrowed as a temporary by handleFTPSServerFileInfoNeeded.
   */
  protected TElVFSEntryInformation FDirListEntry;

  protected int FDirListIndex;

  /**
   * Adapter handle of the file being uploaded or downloaded, or null. It is closed by the
   * completed, abort and data-close handlers.
   */
  protected TObject FOpenedFile;

  /**
   * True while a listing prepared by handleFTPSServerFileListRequest still has entries to hand
   * out.
   */
  protected boolean FListStarted;

  /**
   * Inactivity limit in milliseconds, checked on every loop pass. 0 disables it.
   */
  protected int FSessionTimeout;

  protected int FSocketTimeout;

  protected boolean FAllowAnonymous;

  protected boolean FAnonymousLogin;

  /**
   * Local address the passive listener binds to.
   */
  protected String FListenAddress;

  /**
   * Address reported in passive replies in place of the listener's bound address, when non-empty.
   */
  protected String FPassiveModeAddress;

  /**
   * Target of active-mode data connections. When empty, the control peer's address is used.
   */
  protected String FDataAddress;

  protected int FDataPort;

  /**
   * This and the other On* fields hold user handlers. Each is invoked only when its method.code is
   * non-null, and the setters fill these objects in place rather than replacing them.
   */
  protected TSBSimpleFTPSServerAuthAttemptEvent FOnAuthAttempt = new TSBSimpleFTPSServerAuthAttemptEvent();

  protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply = new TSBFTPSServerBeforeSendReplyEvent();

  protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived = new TSBFTPSServerCommandReceivedEvent();

  protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed = new TSBFTPSServerCommandProcessedEvent();

  protected TSBFTPSServerTransferProgressEvent FOnTransferProgress = new TSBFTPSServerTransferProgressEvent();

  protected TSBFTPSServerSiteCommandEvent FOnSiteCommand = new TSBFTPSServerSiteCommandEvent();

  protected TNotifyEvent FOnTransferCompleted = new TNotifyEvent();

  protected TSBFTPSServerExceptionEvent FOnException = new TSBFTPSServerExceptionEvent();

  protected TNotifyEvent FOnClose = new TNotifyEvent();

  protected TSBFTPSServerFileAllocateEvent FOnFileAllocate = new TSBFTPSServerFileAllocateEvent();

  /**
   * Tick count truncated to int. It is refreshed when a send or receive moves at least one byte.
   */
  protected int FLastActivityTime;

  /**
   * Virtual absolute path with '/' separators. It is "/" at the root and never empty after
   * setCurrentDirectory.
   */
  protected String FCurrentDirectory;

  /**
   * Base path given to the adapter, set from the user's base path at login or through
   * setRootDirectory.
   */
  protected String FRootDirectory;

  /**
   * Offset requested by a restart command. It is consumed and reset to 0 by the next retrieve or
   * store.
   */
  protected long FRestartAt;

  protected int FIncomingSpeedLimit;

  protected int FOutgoingSpeedLimit;

  /**
   * Set when the engine asks for the data connection to close. execute performs the close only
   * after the data spool is empty.
   */
  protected boolean FCloseDataConnection;

  protected TElCustomFileSystemAdapter FFileSystemAdapter;

  /**
   * When true, Destroy frees FFileSystemAdapter. Login sets it when it clones the owner's adapter.
   */
  protected boolean FReleaseFileSystemAdapter;

  /**
   * Port range for passive listeners, applied at each passive request.
   */
  protected int FDataPortRangeFrom;

  protected int FDataPortRangeTo;

  protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled = new TSBFTPSServerCommandUnhandledEvent();

  /**
   * Binding handed to every outgoing active-mode data socket.
   */
  protected TElClientSocketBinding FLocalBinding;
  
  /**
   * True only for the duration of handleFTPSServerFileAppendRequest. It changes the open mode used
   * for existing files.
   */
  protected boolean FAppend;

  /**
   * Runs until a return inside the loop or an exception, and the finally block fires OnClose on
   * any exit. Each pass does these steps in order: the engine processes input, the control spool
   * is flushed, the data spool is flushed, a deferred data close runs, the timeout is checked,
   * then the socket state, termination and engine activity are checked.
   */
  protected void execute()
  {
    int Status;
    int Curr = 0;
    int Size = 0;
    try
    {
      // The activity clock starts with the thread, so the timeout counts from here even if the
      // client never sends anything.
      FLastActivityTime = (int)SBUtils.getTickCount();
      try
      {

        // The engine is opened before the loop. Its getActive flag keeps the loop running.
        FFTPSServer.open();
        while (true)
        {
          // Tested before any I/O, so a thread terminated before its first pass, or an engine that
          // failed to open, exits right away.
          if (getTerminated() || !FFTPSServer.getActive())
            return;

          // Lets the engine read through the receive handlers and produce output. Replies and file
          // data it emits only reach FCmdSpool and FDataSpool through the send handlers, and the
          // code below writes them out.
          FFTPSServer.dataAvailable();

          // Control bytes are written only while the control socket is in state 4 and canSend(0)
          // reports room. A busy socket just leaves the spool for the next pass.
          if (((FCmdSpool != null) ? FCmdSpool.length : 0) > 0 && FSocket.getState() == 4 && 
            FSocket.canSend(0))
          {
            Size = (FCmdSpool != null) ? FCmdSpool.length : 0;
            {
              int[] t = new int[1];
              t[0] = Size;
              // The requested count goes in t[0], and send writes back how many bytes it accepted.
              // The return value is the status.
              int sendStatus = FSocket.send(FCmdSpool, 0, Size, t);
              Size = t[0];
              Status = sendStatus;
            }

            // Any failure writing to the control channel ends the whole session.
            if (Status != 0)
            {
              FFTPSServer.close();
              return;
            }

            if (Size > 0)
            {
              FLastActivityTime = (int)SBUtils.getTickCount();
              // After a partial send, the unsent tail is moved to the front before the array
              // shrinks. For example, with 100 bytes spooled and 60 accepted, bytes 60..99 move to
              // 0..39 and the length becomes 40. If all 100 are accepted, the move is skipped and
              // the length becomes 0.
              if (((FCmdSpool != null) ? FCmdSpool.length : 0) > Size)
              {
                SBUtils.sbMove(FCmdSpool, Size, FCmdSpool, 0, ((FCmdSpool != null) ? FCmdSpool.length : 0) - Size);
              }

              {
                byte [][] t = new byte [1][];
                system.fpc_initialize_array_dynarr(t, 0);
                t[0] = FCmdSpool;
                // The one-element array is a slot through which setLength hands back the resized
                // array, which is then stored in FCmdSpool.
                SBUtils.setLength(t, ((FCmdSpool != null) ? FCmdSpool.length : 0) - Size);
                FCmdSpool = t[0];
              }

            }

          }

          // The data spool drains the same way, but it is guarded by an open data connection
          // rather than the control socket state.
          if (((FDataSpool != null) ? FDataSpool.length : 0) > 0 && getDataConnectionOpened() && FDataSocket.canSend(0))
          {
            Size = (FDataSpool != null) ? FDataSpool.length : 0;
            {
              int[] t = new int[1];
              t[0] = Size;
              int sendStatus = FDataSocket.send(FDataSpool, 0, Size, t);
              Size = t[0];
              Status = sendStatus;
            }

            if (Status == 0)
            {
              if (Size > 0)
              {
                FLastActivityTime = (int)SBUtils.getTickCount();
                if (((FDataSpool != null) ? FDataSpool.length : 0) > Size)
                {
                  SBUtils.sbMove(FDataSpool, Size, FDataSpool, 0, ((FDataSpool != null) ? FDataSpool.length : 0) - Size);
                }

                {
                  byte [][] t = new byte [1][];
                  system.fpc_initialize_array_dynarr(t, 0);
                  t[0] = FDataSpool;
                  SBUtils.setLength(t, ((FDataSpool != null) ? FDataSpool.length : 0) - Size);
                  FDataSpool = t[0];
                }

              }

            }
            else
            {
              // A data-channel send failure only tears down the data connection and tells the
              // engine the transfer is over. The control session keeps running.
              FFTPSServer.closeDataConnection();
              FFTPSServer.transferDataFinished();
              FDataSocket.close(true);
            }

          }

          // Deferred close requested by handleFTPSServerDataConnectionClose. The socket closes
          // only once the data spool is empty, so bytes already queued for a download still reach
          // the client.
          if (getDataConnectionOpened() && FCloseDataConnection)
          {
            if (((FDataSpool != null) ? FDataSpool.length : 0) == 0)
              closeDataConnection();
          }

          if (FSessionTimeout != 0)
          {
            // Example: with FSessionTimeout 360000, last activity at tick 1000 and the current
            // tick at 361001, the elapsed 360001 exceeds the limit and the session ends. Only
            // sends and receives that moved bytes refresh the activity tick.
            Curr = (int)SBUtils.getTickCount();
            // unsigned comparison of the elapsed time against the timeout
            if (Integer.compareUnsigned(SBUtils.tickDiff(FLastActivityTime, Curr), FSessionTimeout) > 0)
            {
              FFTPSServer.close();
              FSocket.close(true);
              return;
            }

          }

          // When the control socket leaves state 4, the engine is closed here. The getActive check
          // a few lines below then closes the socket and leaves the loop in the same pass.
          if (FSocket.getState() != 4)
          {
            if (FFTPSServer.getActive())
              FFTPSServer.close();

          }

          // Catches terminate() calls, such as the one after a failed passive bind, once this
          // pass's flush attempts are done.
          if (getTerminated())
          {
            FFTPSServer.close();
            FSocket.close(true);
            return;
          }

          if (!FFTPSServer.getActive())
          {
            FSocket.close(true);
            return;
          }

          // Every check above uses zero-wait calls such as canSend(0), so this 1 ms sleep is what
          // paces the polling loop.
          SBThreading.sleep(1);
        }

      }
      catch (Exception e)
      {
        // The library handler decides whether the exception propagates. If it returns true the
        // exception is rethrown. Otherwise it is reported through OnException and the control
        // socket is closed. OnClose still fires in either case.
        if (SBUtils.defaultExceptionHandler(e))
          throw e;

        if (FOnException.method.code != null)
          FOnException.invoke(this, e);

        FSocket.close(true);
      }

    }
    finally
    {
      if (FOnClose.method.code != null)
        FOnClose.invoke(this);

    }

  }

  /**
   * Creates the data socket for the current mode without waiting for it. Active mode starts an
   * asynchronous connect to the client. Passive mode tries to accept one pending connection from
   * the listener. If none has arrived, FDataSocket stays null and handleFTPSServerDataReceive
   * tries again later.
   */
  protected final void openDataConnection()
  {
    TSBObject Ref = new TSBObject();
    if (!FFTPSServer.getPassiveMode())
    {
      // Speed limits are read from the fields at this moment, so changing them later affects only
      // the next data connection.
      FDataSocket = new TElSocket();
      FDataSocket.applySettings(FOwner.getSocketSettings());
      FDataSocket.setUseIPv6(FOwner.getUseIPv6());
      // An empty FDataAddress falls back to the control peer's address.
      if ((FDataAddress != null?FDataAddress.length():0) <= 0)
        FDataSocket.setAddress(FSocket.getRemoteAddress());
      else
        FDataSocket.setAddress(FDataAddress);

      FDataSocket.setPort(FDataPort);
      FDataSocket.setIncomingSpeedLimit(FIncomingSpeedLimit);
      FDataSocket.setOutgoingSpeedLimit(FOutgoingSpeedLimit);
      FDataSocket.setOutgoingLocalBinding(FLocalBinding);
      // FSocketTimeout bounds the connect. Success shows up later in the socket state that
      // getDataConnectionOpened checks.
      FDataSocket.asyncConnect(FSocketTimeout);
    }
    else if (FDataListeningSocket != null)
    {
      // accept is called with 1 and a reference holder. The accepted socket, if any, comes back in
      // Ref.value.
      FDataListeningSocket.accept(1, Ref);
      FDataSocket = ((TElSocket)Ref.value);
      if (FDataSocket != null)
      {
        FDataSocket.setIncomingSpeedLimit(FIncomingSpeedLimit);
        FDataSocket.setOutgoingSpeedLimit(FOutgoingSpeedLimit);
        FDataSocket.applySettings(FOwner.getSocketSettings());
      }

    }

    // The flag is cleared in both modes, so a close requested for the previous transfer does not
    // shut the new connection down.
    FCloseDataConnection = false;
  }

  /**
   * Either socket may be null on entry. Afterwards both fields are null, so
   * getDataConnectionOpened returns false and the next transfer must open a fresh connection.
   */
  protected final void closeDataConnection()
  {
    // In passive mode the accepted socket is closed first, then the listener is closed and freed.
    // The data socket itself is freed in the next block.
    if (FDataListeningSocket != null)
    {
      if (FDataSocket != null)
        FDataSocket.close(true);
      FDataListeningSocket.close(true);
      Object[] t = new Object[1];
      t[0] = FDataListeningSocket;
      // freeAndNil receives the object through the slot and hands back the cleared reference,
      // which goes back into the field.
      SBUtils.freeAndNil(t);
      FDataListeningSocket = (TElSocket) t[0];
    }

    if (FDataSocket != null)
    {
      FDataSocket.close(true);
      Object[] t = new Object[1];
      t[0] = FDataSocket;
      SBUtils.freeAndNil(t);
      FDataSocket = (TElSocket) t[0];
    }

  }

  /**
   * Returns the owner's read-only flag and, only when it is set, writes 103443 into ErrCode. When
   * the flag is clear, ErrCode is untouched and callers write their own code afterwards. Every
   * handler here that changes the file system calls this first and skips its work on true.
   */
  protected final boolean checkReadOnly(TSBInteger ErrCode)
  {
    boolean result = false;
    result = FOwner.getReadOnly();
    if (result)
      TSBInteger.assign(103443).fpcDeepCopy(ErrCode);
    return result;
  }

  /**
   * Turns a client path into a normalized absolute virtual path with '/' separators, accepting
   * both '/' and '\' on input. A relative path builds on the parts of FCurrentDirectory, while an
   * absolute one starts empty. Empty input returns FCurrentDirectory unchanged. A path that climbs
   * above the root returns an empty string, which callers treat as invalid.
   */
  protected final String appendToCurrentDirectory(String Path)
  {
    String result = "";
    TElStringList PathParts = null;
    int start = 0;
    int end = 0;
    if ((Path != null?Path.length():0) != 0)
    {
      PathParts = new TElStringList();
      try
      {
        // Only the first character decides whether the path is relative.
        if (Path.charAt(0) != '/' && Path.charAt(0) != '\\')
        {
          start = 1;
          // Indexes are 1-based here: charAt(start - 1) reads the start-th character. A separator
          // at start is skipped, end scans to the next separator, and the text between them
          // becomes a part. Empty segments, such as those from '//', fail start < end and are
          // dropped.
          while ((FCurrentDirectory != null?FCurrentDirectory.length():0) >= start)
          {
            if (FCurrentDirectory.charAt(start - 1) == '/' || FCurrentDirectory.charAt(start - 1) == '\\')
              start++;

            end = start;
            while ((FCurrentDirectory != null?FCurrentDirectory.length():0) >= end && FCurrentDirectory.charAt(end - 1) != '/' && 
              FCurrentDirectory.charAt(end - 1) != '\\')
              end++;
            if (start < end)
              PathParts.add(SBStrUtils.stringSubstring(FCurrentDirectory, start, end - start));

            start = end;
          }

        }

        // The client path is split the same way, and its parts are appended after any
        // current-directory parts.
        start = 1;
        while ((Path != null?Path.length():0) >= start)
        {
          if (Path.charAt(start - 1) == '/' || Path.charAt(start - 1) == '\\')
            start++;

          end = start;
          while ((Path != null?Path.length():0) >= end && Path.charAt(end - 1) != '/' && Path.charAt(end - 1) != '\\')
            end++;
          if (start < end)
            PathParts.add(SBStrUtils.stringSubstring(Path, start, end - start));

          start = end;
        }

        // resolve "." and ".." parts; going above the root yields an empty path
        for (start = 0; start < PathParts.getCount();)
        {
          // Example: current directory '/pub/docs' with Path '../img/./a.txt' gives parts pub,
          // docs, .., img, ., a.txt. The '..' at index 2 removes itself and 'docs', the '.' is
          // dropped, and the result is '/pub/img/a.txt'. A '..' at index 0 means the root was
          // left, so '' is returned at once.
          if (system.fpc_unicodestr_compare_equal(PathParts.getString(start), "..") != 0)
          {
            if (system.fpc_unicodestr_compare_equal(PathParts.getString(start), ".") != 0)
            {
              start++;
            }
            else
            {
              PathParts.removeAt(start);
            }

          }
          else
          if (start != 0)
          {
            PathParts.removeAt(start);
            PathParts.removeAt(start - 1);
            // start steps back to the removed parent's position, so the part that slid into it is
            // examined next.
            start--;
          }
          else
          {
            return "";
          }

        }

        // Each part is joined with a leading '/'. If every part cancelled out, as with 'a/..', the
        // result is the root '/'.
        if (PathParts.getCount() != 0)
        {
          result = "";
          for (start = 0; start <= PathParts.getCount() - 1; start++)
            {
              String[] t = new String[1];
              system.fpc_initialize_array_unicodestring(t, 0);
              t[0] = result;
              String [] args = new String [3];
              args[0] = result;
              args[1] = "/";
              args[2] = PathParts.getString(start);
              system.fpc_unicodestr_concat_multi(t, args);
              result = t[0];
            }

        }
        else
          result = "/";

      }
      finally
      {
        // The list is freed on every exit, including the early return for a path above the root.
        Object[] t = new Object[1];
        t[0] = PathParts;
        SBUtils.freeAndNil(t);
        PathParts = (TElStringList) t[0];
      }
    }
    else
    {
      result = FCurrentDirectory;
    }

    return result;
  }

  /**
   * Resolves Path like appendToCurrentDirectory, then replaces each '/' with the adapter's
   * separator, one character at a time. An empty Path resolves to the current directory, while a
   * path above the root stays empty. Example: '/pub/a.txt' with separator '\' becomes
   * '\pub\a.txt'. FFileSystemAdapter must already exist, which login ensures.
   */
  protected final String localPathForPath(String Path)
  {
    String result = "";
    int i = 0;
    result = appendToCurrentDirectory(Path);
    if ((result != null?result.length():0) > 0)
    {
      for (i = 1; i <= (result != null?result.length():0); i++)
        if (result.charAt(i - 1) == '/')
        {
          result = system.fpc_unicodestr_setchar(result, i, FFileSystemAdapter.getPathSeparator());
        }

    }

    return result;
  }

  /**
   * Copies into FTPSAttributes only the attributes the engine asked for, and reports which ones
   * were filled. The name is copied and bit 2 is set in the returned mask in every case. Bits 1,
   * 4, 8 and 16 guard size, file type, modification date and creation date. Example: a request for
   * 1 and 8 yields a mask of 2 | 1 | 8 = 11.
   */
  protected final void convertFileAttributes(TElVFSEntryInformation VFSEntry, TElFTPSServerFileInfo FTPSAttributes)
  {
    int ReturnAttr = 0;
    ReturnAttr = 2;
    FTPSAttributes.setName(VFSEntry.getName());
    if (FTPSAttributes.attributeIncluded(1))
    {
      FTPSAttributes.setSize(VFSEntry.getSize());
      ReturnAttr |= 1;
    }

    if (FTPSAttributes.attributeIncluded(4))
    {
      // Only an entry whose file type has ordinal 2 is reported as a directory. Any other type is
      // reported as a file.
      if (VFSEntry.getFileType().fpcOrdinal()!= 2)
        FTPSAttributes.setFileType(TSBFTPSServerFileType.fstFile);
      else
        FTPSAttributes.setFileType(TSBFTPSServerFileType.fstDirectory);
      ReturnAttr |= 4;
    }

    if (FTPSAttributes.attributeIncluded(8))
    {
      FTPSAttributes.setModificationDate(VFSEntry.getDateModified());
      ReturnAttr |= 8;
    }

    if (FTPSAttributes.attributeIncluded(16))
    {
      FTPSAttributes.setCreationDate(VFSEntry.getDateCreated());
      ReturnAttr |= 0x10;
    }

    FTPSAttributes.setIncludedAttributes(ReturnAttr);
  }

  /**
   * Upload path: the engine hands over received data bytes, which are written to the open file in
   * full. With no file open the bytes are dropped. A nonzero adapter error raises
   * EElSimpleFTPSServerError carrying that code.
   */
  protected final void handleFTPSServerTransferDataAvailable(TObject Sender, byte [] Buffer)
  {
    TSBInteger ErrCode = new TSBInteger();
    if (FOpenedFile != null)
    {
      FFileSystemAdapter.fileWrite(FOpenedFile, Buffer, 0, (Buffer != null) ? Buffer.length : 0, ErrCode);
      if (TSBInteger.not_equal(ErrCode, 0))
        throw new EElSimpleFTPSServerError("Write operation failed", TSBInteger.assign(ErrCode));
    }

  }

  /**
   * Queues outgoing data bytes at the end of FDataSpool instead of writing them, and execute
   * drains the spool. Example: a 10-byte spool plus a 5-byte buffer becomes 15 bytes, with the new
   * data at 10..14. A null buffer leaves the length unchanged.
   */
  protected final void handleFTPSServerDataSend(TObject Sender, byte [] Buffer)
  {
    int OldSize = 0;
    OldSize = ((FDataSpool != null) ? FDataSpool.length : 0);
    {
      byte [][] t = new byte [1][];
      system.fpc_initialize_array_dynarr(t, 0);
      t[0] = FDataSpool;
      SBUtils.setLength(t, OldSize + ((Buffer != null) ? Buffer.length : 0));
      FDataSpool = t[0];
    }

    SBUtils.sbMove(Buffer, 0, FDataSpool, OldSize, (Buffer != null) ? Buffer.length : 0);
  }

  /**
   * Queues control replies into FCmdSpool the same way, so replies keep their order even when the
   * socket accepts them in pieces.
   */
  protected final void handleFTPSServerCmdSend(TObject Sender, byte [] Buffer)
  {
    int OldSize = 0;
    OldSize = ((FCmdSpool != null) ? FCmdSpool.length : 0);
    {
      byte [][] t = new byte [1][];
      system.fpc_initialize_array_dynarr(t, 0);
      t[0] = FCmdSpool;
      SBUtils.setLength(t, OldSize + ((Buffer != null) ? Buffer.length : 0));
      FCmdSpool = t[0];
    }

    SBUtils.sbMove(Buffer, 0, FCmdSpool, OldSize, (Buffer != null) ? Buffer.length : 0);
  }

  /**
   * The transfer file is closed before OnTransferCompleted fires, so the handler sees FOpenedFile
   * already null.
   */
  protected final void handleFTPSServerTransferCompleted(TObject Sender)
  {
    if (FOpenedFile != null)
    {
      FFileSystemAdapter.fileClose(FOpenedFile);
      FOpenedFile = null;
    }

    if (FOnTransferCompleted.method.code != null)
      FOnTransferCompleted.invoke(this);
  }

  /**
   * Bound to the engine's open notification but empty. Session teardown is handled in execute and
   * Destroy.
   */
  protected final void handleFTPSServerOpen(TObject Sender)
  {
  }

  /**
   * Bound to the engine's close notification but empty. execute notices the inactive engine on its
   * own.
   */
  protected final void handleFTPSServerClose(TObject Sender)
  {
  }

  /**
   * The socket is not closed here. The flag makes execute close it once the data spool has
   * drained. The transfer file, by contrast, is closed right away.
   */
  protected final void handleFTPSServerDataConnectionClose(TObject Sender)
  {
    if (getDataConnectionOpened())
      FCloseDataConnection = true;
    if (FOpenedFile != null)
    {
      FFileSystemAdapter.fileClose(FOpenedFile);
      FOpenedFile = null;
    }

  }

  /**
   * Ends a listing by freeing whichever object holds it: FDirListEntry for a single file,
   * otherwise FDirList. It does nothing once FListStarted is false, which
   * handleFTPSServerFileListItemRequest may already have set after the last entry.
   */
  protected final void handleFTPSServerFileListCompleted(TObject Sender)
  {
    if (FListStarted)
    {
      if (FDirListEntry == null)
      {
        if (FDirList != null)
        {
          Object[] t = new Object[1];
          t[0] = FDirList;
          SBUtils.freeAndNil(t);
          FDirList = (TElVFSEntryInformationList) t[0];
        }

      }
      else
      {
        Object[] t = new Object[1];
        t[0] = FDirListEntry;
        SBUtils.freeAndNil(t);
        FDirListEntry = (TElVFSEntryInformation) t[0];
      }

      FDirListIndex = 0;
      FListStarted = false;
    }

  }

  /**
   * On abort, the open file and any listing state are released, so the next retrieve, store or
   * listing starts from scratch. FRestartAt is left as it is.
   */
  protected final void handleFTPSServerAbortTransfer(TObject Sender)
  {
    if (FOpenedFile != null)
    {
      FFileSystemAdapter.fileClose(FOpenedFile);
      FOpenedFile = null;
    }

    if (FListStarted)
    {
      if (FDirListEntry == null)
      {
        Object[] t = new Object[1];
        t[0] = FDirList;
        SBUtils.freeAndNil(t);
        FDirList = (TElVFSEntryInformationList) t[0];
      }
      else
      {
        Object[] t = new Object[1];
        t[0] = FDirListEntry;
        SBUtils.freeAndNil(t);
        FDirListEntry = (TElVFSEntryInformation) t[0];
      }

      FListStarted = false;
      FDirListIndex = 0;
    }

  }

  /**
   * Forwards to OnCommandProcessed with this session as the sender. Nothing happens when no
   * handler is assigned.
   */
  protected final void handleFTPSServerCommandProcessed(TObject Sender, String Command, int ReplyCode)
  {
    if (FOnCommandProcessed.method.code != null)
      FOnCommandProcessed.invoke(this, Command, ReplyCode);
  }

  /**
   * Reports the data connection status to the engine, opening a connection when there is none. An
   * already open connection is fcsConnected.
   */
  protected final TSBFTPSConnectionStatus handleFTPSServerDataConnectionNeeded(TObject Sender)
  {
    TSBFTPSConnectionStatus result = TSBFTPSConnectionStatus.fcsDisconnected;
    if (!getDataConnectionOpened())
    {
      openDataConnection();
      result = TSBFTPSConnectionStatus.fcsDisconnected;
      // Later checks override earlier ones. In passive mode, any existing listener gives
      // fcsPending. In active mode, a data socket whose state is not 0 gives fcsPending. Without
      // either, the result is fcsConnected if the connection opened, else fcsDisconnected.
      if (getDataConnectionOpened())
        result = TSBFTPSConnectionStatus.fcsConnected;
      if (FFTPSServer.getPassiveMode())
      {
        if (FDataListeningSocket != null)
          result = TSBFTPSConnectionStatus.fcsPending;
      }

      if (!FFTPSServer.getPassiveMode())
        if (FDataSocket != null)
          if (FDataSocket.getState() != 0)
            result = TSBFTPSConnectionStatus.fcsPending;
    }
    else
    {
      result = TSBFTPSConnectionStatus.fcsConnected;
    }

    return result;
  }

  /**
   * Ignore is the engine's own object, so a value the handler stores in it is seen by the engine.
   */
  protected final void handleFTPSServerCommandUnhandled(TObject Sender, String Command, String Parameters, 
      TSBBoolean Ignore)
  {
    if (FOnCommandUnhandled.method.code != null)
      FOnCommandUnhandled.invoke(this, Command, Parameters, Ignore);
  }

  /**
   * Same pass-through for received commands: the handler sees Command and Parameters before the
   * engine acts and may set Ignore.
   */
  protected final void handleFTPSServerCommandReceived(TObject Sender, String Command, String Parameters, 
      TSBBoolean Ignore)
  {
    if (FOnCommandReceived.method.code != null)
      FOnCommandReceived.invoke(this, Command, Parameters, Ignore);
  }

  /**
   * Progress, Total and the engine's Abort object go to the handler unchanged.
   */
  protected final void handleFTPSServerTransferProgress(TObject Sender, long Progress, long Total, TSBBoolean Abort)
  {
    if (FOnTransferProgress.method.code != null)
    {
      FOnTransferProgress.invoke(this, Progress, Total, Abort);
    }

  }

  /**
   * Feeds control-channel bytes to the engine. Written is 0 when the socket is not in state 4 or
   * has nothing to read, and otherwise holds the count from receive.
   */
  protected final void handleFTPSServerCmdReceive(TObject Sender, byte [] Buffer, int MaxSize, 
      TSBInteger Written)
  {
    int Res = 0;
    int Read = 0;
    Read = 0;
    if (FSocket.getState() != 4 || !FSocket.canReceive(0))
    {
      TSBInteger.assign(0).fpcDeepCopy(Written);
    }
    else
    {
      {
        byte [][] t = new byte [1][];
        system.fpc_initialize_array_dynarr(t, 0);
        t[0] = Buffer;
        int[] t1 = new int[1];
        t1[0] = Read;
        int receiveResult = FSocket.receive(t, MaxSize, t1);
        Buffer = t[0];
        Read = t1[0];
        Res = receiveResult;
      }

      // A nonzero receive status throws, and execute's exception handling then ends the session.
      if (Res != 0)
        throw new EElSimpleFTPSServerError("Control channel transfer error");
      // A read of exactly 0 closes the engine, and execute then closes the socket and returns. A
      // positive read refreshes the activity clock.
      if (Read <= 0)
      {
        if (Read == 0)
          FFTPSServer.close();
      }
      else
        FLastActivityTime = (int)SBUtils.getTickCount();

      TSBInteger.assign(Read).fpcDeepCopy(Written);
    }

  }

  /**
   * Feeds data-channel bytes to the engine. In passive mode, a client that connects after the
   * transfer has begun is accepted here.
   */
  protected final void handleFTPSServerDataReceive(TObject Sender, byte [] Buffer, int MaxSize, 
      TSBInteger Written)
  {
    if (FFTPSServer.getPassiveMode() && FDataListeningSocket != null && FDataSocket == null)
      openDataConnection();
    // An absent, non-ready or unreadable data socket yields Written 0, meaning no data this pass.
    if (FDataSocket == null || FDataSocket.getState() != 4 || !FDataSocket.canReceive(0))
    {
      TSBInteger.assign(0).fpcDeepCopy(Written);
    }
    else
    {
      if (FDataSocket.receive(Buffer, MaxSize, Written) != 0)
        throw new EElSimpleFTPSServerError("Data channel transfer error");
      // A successful receive of 0 bytes asks the engine to close the data connection. More than 0
      // bytes refreshes the activity clock.
      if (TSBInteger.greater(Written, 0))
        FLastActivityTime = (int)SBUtils.getTickCount();
      else if (TSBInteger.equal(Written, 0))
        FFTPSServer.closeDataConnection();
    }

  }

  /**
   * Download path: the engine asks for up to MaxSize bytes of file data. While no file is open, it
   * gets 0.
   */
  protected final void handleFTPSServerTransferDataNeeded(TObject Sender, byte [] Buffer, int MaxSize, 
      TSBInteger Written)
  {
    TSBInteger ErrCode = new TSBInteger();
    // Once 262144 bytes (256 KiB) or more are spooled, reads pause with Written 0 until execute
    // has sent enough.
    if (((FDataSpool != null) ? FDataSpool.length : 0) >= 262144 || FOpenedFile == null)
    {
      TSBInteger.assign(0).fpcDeepCopy(Written);
    }
    else
    {
      TSBInteger.assign(FFileSystemAdapter.fileRead(FOpenedFile, Buffer, 0, MaxSize, ErrCode)).fpcDeepCopy(Written);
      if (TSBInteger.not_equal(ErrCode, 0))
        throw new EElSimpleFTPSServerError("Read operation failed", TSBInteger.assign(ErrCode));
      // When the position reaches the file size, the transfer is finished in the same call.
      // Example: a 1000-byte file with MaxSize 4096 is read whole and finished at once, and an
      // empty file reads 0 and finishes immediately.
      if (FFileSystemAdapter.fileGetSize(FOpenedFile) == FFileSystemAdapter.fileGetPosition(FOpenedFile))
      {
        FFTPSServer.transferDataFinished();
      }

    }

  }

  /**
   * Decides whether a login name may go on to the password step. The comparison is
   * case-insensitive, so 'Anonymous' counts as anonymous and passes only when AllowAnonymous is
   * set. Any other name passes here and is checked in handleFTPSServerPasswordAuth. NeedsPassword
   * is set to true for every name.
   */
  protected final void handleFTPSServerUsernameReceived(TObject Sender, String Login, TSBBoolean Allow, 
      TSBBoolean NeedsPassword)
  {
    if (SBUtils.compareStr(SBStrUtils.lowerCase(Login), "anonymous") != 0)
      TSBBoolean.assign(true).fpcDeepCopy(Allow);
    else
      TSBBoolean.assign(getAllowAnonymous()).fpcDeepCopy(Allow);
    TSBBoolean.assign(true).fpcDeepCopy(NeedsPassword);
  }

  /**
   * Authenticates the login. Named users are looked up in the owner's user list while the list is
   * locked, and anonymous logins are accepted when AllowAnonymous is set. In both branches
   * OnAuthAttempt runs last and can change Allow. On success the session gets its own adapter.
   */
  protected final void handleFTPSServerPasswordAuth(TObject Sender, String Login, String Password, 
      TSBBoolean Allow)
  {
    TElFTPSUser User = null;
    // With AllowAnonymous off, 'anonymous' takes this branch and is looked up like any other user
    // name.
    if (!getAllowAnonymous() || SBUtils.compareStr(SBStrUtils.lowerCase(Login), "anonymous") != 0)
    {
      FOwner.getUsers().lock();
      try
      {
        // An unknown user is refused here, though OnAuthAttempt can still change Allow afterwards.
        User = FOwner.getUsers().findFTPSUser(Login);
        if (User == null)
        {
          TSBBoolean.assign(false).fpcDeepCopy(Allow);
        }
        else
        {
          TSBBoolean.assign(User.isValidPassword(Password)).fpcDeepCopy(Allow);
          // The user's base path and nonzero speed limits are applied whenever the user record is
          // found, before OnAuthAttempt runs. An empty base path keeps the current root.
          if (!SBStrUtils.stringIsEmpty(User.getBasePath()))
            setRootDirectory(User.getBasePath());
          if (User.getIncomingSpeedLimit() != 0)
            setIncomingSpeedLimit(User.getIncomingSpeedLimit());
          if (User.getOutgoingSpeedLimit() != 0)
            setOutgoingSpeedLimit(User.getOutgoingSpeedLimit());
        }

      }
      finally
      {
        // The lock is released in finally, so an exception during lookup or password check still
        // unlocks the list.
        FOwner.getUsers().unlock();
      }

      if (FOnAuthAttempt.method.code != null)
        FOnAuthAttempt.invoke(this, Login, Password, Allow);
      // A named login clears the anonymous flag, whether or not it is allowed.
      FAnonymousLogin = false;
    }
    else
    {
      TSBBoolean.assign(true).fpcDeepCopy(Allow);
      if (FOnAuthAttempt.method.code != null)
        FOnAuthAttempt.invoke(this, Login, Password, Allow);
      // The anonymous flag follows Allow as it stands after the handler has run.
      if (TSBBoolean.assign(Allow))
        FAnonymousLogin = true;
    }

    // The owner's current adapter is cloned only on a successful login while no adapter is set,
    // with FRootDirectory as the base path. The release flag makes Destroy free this clone. An
    // adapter assigned earlier through setFileSystemAdapter is kept.
    if (TSBBoolean.and(Allow, FFileSystemAdapter == null))
    {
      FFileSystemAdapter = FOwner.currentFSAdapter().clone();
      FFileSystemAdapter.setBasePath(FRootDirectory);
      FReleaseFileSystemAdapter = true;
    }

  }

  /**
   * Reports FCurrentDirectory with error code 0 every time.
   */
  protected final void handleFTPSServerWorkingDirectoryRequest(TObject Sender, TSBString Directory, 
      TSBInteger ErrorCode)
  {
    TSBString.assign(FCurrentDirectory).fpcDeepCopy(Directory);
    TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
  }

  /**
   * Creates a directory after the read-only check, storing the adapter's result in ErrorCode. A
   * path above the root resolves to '' and leaves ErrorCode at 0 without creating anything.
   */
  protected final void handleFTPSServerMakeDirectoryRequest(TObject Sender, TSBString Directory, 
      TSBInteger ErrorCode)
  {
    String Path = "";
    if (!checkReadOnly(ErrorCode))
    {
      TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
      Path = appendToCurrentDirectory(TSBString.assign(Directory));
      if ((Path != null?Path.length():0) > 0)
      {
        // Directory is rewritten to the resolved virtual path before the adapter call, so the
        // engine sees the absolute form.
        TSBString.assign(Path).fpcDeepCopy(Directory);
        Path = localPathForPath(Path);
        if ((Path != null?Path.length():0) > 0)
          TSBInteger.assign(FFileSystemAdapter.directoryMake(Path)).fpcDeepCopy(ErrorCode);
      }

    }

  }

  /**
   * Removes a directory after the read-only check. The adapter is called only when the resolved
   * path exists as a directory. Otherwise ErrorCode stays 0, as it does for a path above the root.
   */
  protected final void handleFTPSServerRemoveDirectoryRequest(TObject Sender, TSBString Directory, 
      TSBInteger ErrorCode)
  {
    String Path = "";
    if (!checkReadOnly(ErrorCode))
    {
      TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
      Path = appendToCurrentDirectory(TSBString.assign(Directory));
      if ((Path != null?Path.length():0) > 0)
      {
        Path = localPathForPath(Path);
        if ((Path != null?Path.length():0) > 0)
          if (FFileSystemAdapter.directoryExists(Path))
            TSBInteger.assign(FFileSystemAdapter.directoryRemove(Path)).fpcDeepCopy(ErrorCode);
      }

    }

  }

  /**
   * Stores the restart offset for the next retrieve or store, which seeks to it and resets it to
   * 0. Success is set to true for every position.
   */
  protected final void handleFTPSServerRestartTransferRequest(TObject Sender, long Position, TSBBoolean Success)
  {
    FRestartAt = Position;
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Changes FCurrentDirectory if the resolved target exists as a directory, otherwise sets 103427.
   * A target above the root resolves to '', and localPathForPath('') gives the current directory,
   * which exists, so the session moves to '/'. Example: from '/pub', '..' gives '/', and from '/',
   * '..' also ends at '/'.
   */
  protected final void handleFTPSServerChangeDirectoryRequest(TObject Sender, TSBString Directory, 
      TSBInteger ErrorCode)
  {
    String Path = "";
    Path = appendToCurrentDirectory(TSBString.assign(Directory));
    if (!FFileSystemAdapter.directoryExists(localPathForPath(Path)))
      TSBInteger.assign(103427).fpcDeepCopy(ErrorCode);
    else
    {
      if ((Path != null?Path.length():0) <= 0)
        FCurrentDirectory = "/";
      else
        FCurrentDirectory = Path;
      TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
    }

  }

  /**
   * Accepts a new active-mode target. A non-empty address that does not resolve to the same host
   * as the control peer is refused with Success false. An empty address, or an unknown peer
   * address, skips the comparison.
   */
  protected final void handleFTPSServerDataPortChange(TObject Sender, String Address, int Port, 
      TSBBoolean Success)
  {
    String Peer = (FSocket != null) ? FSocket.getRemoteAddress() : "";
    if ((Address != null?Address.length():0) > 0 && (Peer != null?Peer.length():0) > 0 && !sameHost(Address, Peer))
    {
      TSBBoolean.assign(false).fpcDeepCopy(Success);
      return;
    }
    // The address and port are stored and the outgoing connect starts at once, so Success true
    // means only that the connect was started.
    FDataAddress = Address;
    FDataPort = Port;
    openDataConnection();
    TSBBoolean.assign(true).fpcDeepCopy(Success);
  }

  /**
   * Compares two host strings by resolving each with InetAddress.getByName and comparing the
   * resulting addresses, so two spellings of the same address match. A name that cannot be
   * resolved makes the hosts count as different. Distinct IPv4 and IPv6 addresses never compare
   * equal, even for one machine.
   */
  static boolean sameHost(String Address, String Peer)
  {
    try
    {
      return java.net.InetAddress.getByName(Address).equals(java.net.InetAddress.getByName(Peer));
    }
    catch (java.net.UnknownHostException E)
    {
      return false;
    }
  }

  /**
   * Sets up a passive-mode listener and reports its port and address, with Success starting as
   * false. Any previous listener is freed first.
   */
  protected final void handleFTPSServerPassiveModeRequest(TObject Sender, TSBString Address, 
      TSBInteger Port, TSBBoolean Success)
  {
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    if (FDataListeningSocket != null)
    {
      Object[] t = new Object[1];
      t[0] = FDataListeningSocket;
      SBUtils.freeAndNil(t);
      FDataListeningSocket = (TElSocket) t[0];
    }

    // Port 0 with the data port range lets the socket pick a port inside that range. This listener
    // is IPv4 only and binds to FListenAddress.
    FDataListeningSocket = new TElSocket();
    FDataListeningSocket.setListenAddress(FListenAddress);
    FDataListeningSocket.setListenPort(0);
    FDataListeningSocket.setListenPortRangeFrom(FDataPortRangeFrom);
    FDataListeningSocket.setListenPortRangeTo(FDataPortRangeTo);
    FDataListeningSocket.setUseIPv6(false);
    try
    {
      if (FDataListeningSocket.bind() != 0)
        throw new EElSimpleFTPSServerError("Failed to bind server socket");
      if (FDataListeningSocket.listen() != 0)
        throw new EElSimpleFTPSServerError("Failed to bind server socket");
      TSBInteger.assign(FDataListeningSocket.getBoundPort()).fpcDeepCopy(Port);
      // The reported address is FPassiveModeAddress when set, otherwise the listener's bound
      // address.
      if ((FPassiveModeAddress != null?FPassiveModeAddress.length():0) <= 0)
      {
        TSBString.assign(FDataListeningSocket.getBoundAddress()).fpcDeepCopy(Address);
      }
      else
      {
        TSBString.assign(FPassiveModeAddress).fpcDeepCopy(Address);
      }

      TSBBoolean.assign(true).fpcDeepCopy(Success);
    }
    catch (Exception e) 
    {
      // A bind or listen failure leaves Success false. Unless the library handler rethrows, the
      // thread is terminated, and execute then ends the session at its termination check.
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
      terminate();
    }

  }

  /**
   * Extended passive mode: the listener setup matches handleFTPSServerPassiveModeRequest, but only
   * the port is reported. On an address-family mismatch the method returns with Success false and
   * the old listener already freed.
   */
  protected final void handleFTPSServerExtPassiveModeRequest(TObject Sender, String Protocol, 
      TSBInteger Port, TSBBoolean Success)
  {
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    if (FDataListeningSocket != null)
    {
      Object[] t = new Object[1];
      t[0] = FDataListeningSocket;
      SBUtils.freeAndNil(t);
      FDataListeningSocket = (TElSocket) t[0];
    }

    // protocol "1" is refused on an IPv6 control connection, "2" on an IPv4 one
    if (system.fpc_unicodestr_compare_equal(Protocol, "1") == 0 && FSocket.getUsingIPv6() || system.fpc_unicodestr_compare_equal(Protocol, "2") == 0 && !FSocket.getUsingIPv6())
      return;

    FDataListeningSocket = new TElSocket();
    // The listener binds to the control socket's own local address rather than FListenAddress.
    FDataListeningSocket.setListenAddress(FSocket.getBoundAddress());
    FDataListeningSocket.setListenPort(0);
    FDataListeningSocket.setListenPortRangeFrom(FDataPortRangeFrom);
    FDataListeningSocket.setListenPortRangeTo(FDataPortRangeTo);
    // Protocol '2' forces IPv6, while any other accepted value follows the control connection's
    // family.
    if (system.fpc_unicodestr_compare_equal(Protocol, "2") == 0)
      FDataListeningSocket.setUseIPv6(true);
    else
      FDataListeningSocket.setUseIPv6(FSocket.getUsingIPv6());
    try
    {
      if (FDataListeningSocket.bind() != 0)
        throw new EElSimpleFTPSServerError("Failed to bind server socket");
      if (FDataListeningSocket.listen() != 0)
        throw new EElSimpleFTPSServerError("Failed to bind server socket");
      TSBInteger.assign(FDataListeningSocket.getBoundPort()).fpcDeepCopy(Port);
      TSBBoolean.assign(true).fpcDeepCopy(Success);
    }
    catch (Exception e) 
    {
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
      terminate();
    }

  }

  /**
   * Prepares a listing that handleFTPSServerFileListItemRequest then hands out one entry per call.
   * If neither a matching directory nor a matching file exists, ErrorCode stays 0 but no listing
   * starts, so the first item request returns 104448.
   */
  protected final void handleFTPSServerFileListRequest(TObject Sender, TSBString Directory, 
      TSBInteger ErrorCode)
  {
    TSBSimpleFTPSServerHandleFTPSServerFileListRequestVars nestedVars = new TSBSimpleFTPSServerHandleFTPSServerFileListRequestVars();
    String Path = "";
    String Mask = "";
    boolean UseMask = false;
    TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
    Mask = "*.*";
    UseMask = false;
    // When Directory contains '*', the whole string is used as a mask over the current directory.
    // For example, '*.txt' lists the matching entries of the current directory.
    if (SBStrUtils.stringIndexOf(TSBString.assign(Directory), (char)42) >= 1)
    {
      Path = localPathForPath(FCurrentDirectory);
      Mask = TSBString.assign(Directory);
      UseMask = true;
    }
    else
    {
      // Without '*', the argument is resolved as a path and listed with the mask '*.*'.
      Path = localPathForPath(appendToCurrentDirectory(TSBString.assign(Directory)));
    }

    // In mask mode, enumeration runs even without a directory check, because Path is the current
    // directory.
    if (FFileSystemAdapter.directoryExists(Path) || UseMask)
    {
      FDirList = new TElVFSEntryInformationList();
      // The enumeration result becomes ErrorCode, and only a zero result starts the listing.
      TSBInteger.assign(FFileSystemAdapter.enumDirectoryEntries(Path, Mask, false, FDirList)).fpcDeepCopy(ErrorCode);
      if (TSBInteger.equal(ErrorCode, 0))
      {
        if (UseMask)
        {
          // Mask listings drop subdirectories. suppressDirectories needs at least one entry, hence
          // the count check.
          if (FDirList.getCount() > 0)
            suppressDirectories(nestedVars, FDirList);
        }

        FListStarted = true;
        FDirListIndex = 0;
      }

    }
    else
    if (FFileSystemAdapter.fileExists(Path))
    {
      // A plain file is listed as a single entry in FDirListEntry. If its information cannot be
      // read, the entry is freed and the adapter's code is returned.
      FDirListEntry = new TElVFSEntryInformation();
      TSBInteger.assign(FFileSystemAdapter.getEntryInformation(Path, FDirListEntry)).fpcDeepCopy(ErrorCode);
      if (!TSBInteger.not_equal(ErrorCode, 0))
      {
        FListStarted = true;
      }
      else
      {
        Object[] t = new Object[1];
        t[0] = FDirListEntry;
        SBUtils.freeAndNil(t);
        FDirListEntry = (TElVFSEntryInformation) t[0];
      }

    }

    {
      String[] t = new String[1];
      system.fpc_initialize_array_unicodestring(t, 0);
      t[0] = Path;
      SBUtils.releaseString(t);
      Path = t[0];
    }

    {
      String[] t = new String[1];
      system.fpc_initialize_array_unicodestring(t, 0);
      t[0] = Mask;
      SBUtils.releaseString(t);
      Mask = t[0];
    }

  }

  /**
   * Removes every directory entry from List, walking from the last index down so removals never
   * shift entries still to be visited. The list must be non-empty, because the loop body reads
   * index count - 1 before its first test.
   */
  public static final void suppressDirectories(TSBSimpleFTPSServerHandleFTPSServerFileListRequestVars parentFrame, TElVFSEntryInformationList List)
  {
    TElVFSEntryInformation Item = null;
    int index = 0;
    index = List.getCount() - 1;
    do
    {
      Item = List.getItem(index);
      if (Item.getFileType().fpcOrdinal() == 2)
        List.remove(index);
    }
     while (!(--index < 0));
  }

  /**
   * Hands the engine the next listing entry. ErrorCode starts at 104448 and becomes 0 only when an
   * entry is produced.
   */
  protected final void handleFTPSServerFileListItemRequest(TObject Sender, TElFTPSServerFileInfo FileInfo, 
      TSBInteger ErrorCode)
  {
    boolean NeedDots = false;
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FListStarted)
    {
      if (FDirListEntry == null)
      {
        // '.' and '..' are kept only when the last transfer command was LIST. Every other command
        // skips them.
        if (system.fpc_unicodestr_compare_equal(FFTPSServer.getLastTransferCommand(), "LIST") != 0)
          NeedDots = false;
        else
          NeedDots = true;
        // Example: for entries '.', '..', 'a' under any command other than LIST, the first call
        // skips indexes 0 and 1, returns 'a' and moves to index 3.
        while (!NeedDots && FDirList.getCount() > FDirListIndex && (system.fpc_unicodestr_compare_equal(FDirList.getItem(FDirListIndex).getName(), ".") == 0 || system.fpc_unicodestr_compare_equal(FDirList.getItem(FDirListIndex).getName(), "..") == 0))
          FDirListIndex++;
        if (FDirList.getCount() > FDirListIndex)
        {
          convertFileAttributes(FDirList.getItem(FDirListIndex), FileInfo);
          FDirListIndex++;
          TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
        }

        // The call that returns the last entry also frees the list and clears FListStarted, so the
        // next call returns 104448 and ends the listing.
        if (FDirList.getCount() <= FDirListIndex)
        {
          FListStarted = false;
          Object[] t = new Object[1];
          t[0] = FDirList;
          SBUtils.freeAndNil(t);
          FDirList = (TElVFSEntryInformationList) t[0];
        }

      }
      else
      {
        // A single-file listing returns its entry once and is freed right away.
        convertFileAttributes(FDirListEntry, FileInfo);
        Object[] t = new Object[1];
        t[0] = FDirListEntry;
        SBUtils.freeAndNil(t);
        FDirListEntry = (TElVFSEntryInformation) t[0];
        FListStarted = false;
        TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
      }

    }

  }

  /**
   * Opens the file to download and positions it from any restart offset. ErrorCode starts at
   * 104448 and is replaced by the fileOpen result, while an empty resolved path keeps 104448.
   */
  protected final void handleFTPSServerFileRetrieveRequest(TObject Sender, String Path, TSBInteger ErrorCode)
  {
    String FullPath = "";
    TElVFSOutputFileHandle OutHandle = null;
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FullPath = localPathForPath(appendToCurrentDirectory(Path));
    if ((FullPath != null?FullPath.length():0) > 0)
    {
      try
      {
        OutHandle = new TElVFSOutputFileHandle();
        // The file is opened with mode 1 and deny-write sharing. The handle arrives in
        // OutHandle.Handle.
        TSBInteger.assign(FFileSystemAdapter.fileOpen(FullPath, 1, TSBFileShareMode.ssmDenyWrite, OutHandle)).fpcDeepCopy(ErrorCode);
        if (TSBInteger.equal(ErrorCode, 0))
        {
          FOpenedFile = OutHandle.Handle;
          // Example: for a 5000-byte file, an offset of 2000 seeks to 2000, while an offset of
          // 5000 or 6000 seeks to the end, so nothing is sent. The offset is then cleared, so it
          // applies to one transfer only.
          if (FFileSystemAdapter.fileGetSize(FOpenedFile) <= FRestartAt)
            FFileSystemAdapter.fileSeek(FOpenedFile, 0, TSBFileSeekOrigin.sfsoEnd);
          else
            FFileSystemAdapter.fileSeek(FOpenedFile, FRestartAt, TSBFileSeekOrigin.sfsoBegin);
          FRestartAt = 0;
        }

      }
      catch (Exception e) 
      {
        // An exception either propagates, when the library handler says so, or is swallowed,
        // leaving the last code written to ErrorCode.
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
      }

    }

  }

  /**
   * Fills FileInfo for one path. ErrorCode starts at 104448 and becomes 0 only when entry
   * information was read.
   */
  protected final void handleFTPSServerFileInfoNeeded(TObject Sender, String Path, TElFTPSServerFileInfo FileInfo, 
      TSBInteger ErrorCode)
  {
    String FullPath = "";
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FullPath = localPathForPath(appendToCurrentDirectory(Path));
    // The FDirListEntry field serves as the temporary entry and is freed in finally, so after this
    // call the field is null whatever it held before.
    FDirListEntry = new TElVFSEntryInformation();
    try
    {
      if (FFileSystemAdapter.getEntryInformation(FullPath, FDirListEntry) == 0)
      {
        convertFileAttributes(FDirListEntry, FileInfo);
        TSBInteger.assign(0).fpcDeepCopy(ErrorCode);
      }

    }
    finally
    {
      Object[] t = new Object[1];
      t[0] = FDirListEntry;
      SBUtils.freeAndNil(t);
      FDirListEntry = (TElVFSEntryInformation) t[0];
    }

  }

  /**
   * Without an OnFileAllocate handler every allocation request succeeds. With one, the handler
   * alone sets Success.
   */
  protected final void handleFTPSServerFileAllocate(TObject Sender, long Size, TSBBoolean Success)
  {
    if (FOnFileAllocate.method.code == null)
      TSBBoolean.assign(true).fpcDeepCopy(Success);
    else
      FOnFileAllocate.invoke(this, Size, Success);
  }

  /**
   * Opens the upload target after the read-only check. ErrorCode starts at 104448, takes the
   * fileOpen result, and goes back to 104448 if an exception is swallowed.
   */
  protected final void handleFTPSServerFileStoreRequest(TObject Sender, String Path, TSBInteger ErrorCode)
  {
    String FullPath = "";
    int Mode = 0;
    TElVFSOutputFileHandle OutHandle = null;
    if (!checkReadOnly(ErrorCode))
    {
      TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
      FullPath = localPathForPath(appendToCurrentDirectory(Path));
      if ((FullPath != null?FullPath.length():0) > 0)
      {
        try
        {
          OutHandle = new TElVFSOutputFileHandle();
          // A new file is opened with mode 4. An existing file is opened with mode 2, plus flag
          // 0x10 unless FAppend is set. Both use exclusive sharing.
          if (!FFileSystemAdapter.fileExists(FullPath))
            TSBInteger.assign(FFileSystemAdapter.fileOpen(FullPath, 4, TSBFileShareMode.ssmExclusive, OutHandle)).fpcDeepCopy(ErrorCode);
          else
          {
            Mode = 2;
            if (!FAppend)
              Mode |= 0x10;
            TSBInteger.assign(FFileSystemAdapter.fileOpen(FullPath, Mode, TSBFileShareMode.ssmExclusive, OutHandle)).fpcDeepCopy(ErrorCode);
          }

          FOpenedFile = OutHandle.Handle;
          if (TSBInteger.equal(ErrorCode, 0))
          {
            // The restart offset is applied and cleared as in handleFTPSServerFileRetrieveRequest:
            // an offset at or past the file size seeks to the end.
            if (FFileSystemAdapter.fileGetSize(FOpenedFile) <= FRestartAt)
              FFileSystemAdapter.fileSeek(FOpenedFile, 0, TSBFileSeekOrigin.sfsoEnd);
            else
              FFileSystemAdapter.fileSeek(FOpenedFile, FRestartAt, TSBFileSeekOrigin.sfsoBegin);
            FRestartAt = 0;
          }

        }
        catch (Exception e) 
        {
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
        }

      }

    }

  }

  /**
   * Append reuses the store handler with FAppend set for the call, then seeks to the end on
   * success, which overrides any restart offset the store applied. finally clears FAppend even
   * when the store throws.
   */
  protected final void handleFTPSServerFileAppendRequest(TObject Sender, String Path, TSBInteger ErrorCode)
  {
    FAppend = true;
    try
    {
	    handleFTPSServerFileStoreRequest(Sender, Path, ErrorCode);
	    if (TSBInteger.equal(ErrorCode, 0))
	      FFileSystemAdapter.fileSeek(FOpenedFile, 0, TSBFileSeekOrigin.sfsoEnd);
    }
    finally
    {
    	FAppend = false;
    }
  }

  /**
   * Deletes a file after the read-only check. The result is 103426 when the resolved path is not
   * an existing file, otherwise the adapter's result.
   */
  protected final void handleFTPSServerFileRemoveRequest(TObject Sender, String Path, TSBInteger ErrorCode)
  {
    String FullPath = "";
    if (!checkReadOnly(ErrorCode))
    {
      TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
      FullPath = localPathForPath(appendToCurrentDirectory(Path));
      if (!FFileSystemAdapter.fileExists(FullPath))
        TSBInteger.assign(103426).fpcDeepCopy(ErrorCode);
      else
        TSBInteger.assign(FFileSystemAdapter.fileDelete(FullPath)).fpcDeepCopy(ErrorCode);
    }

  }

  /**
   * Renames after the read-only check. Both names are resolved separately against the current
   * directory, and ErrorCode is the fileMove result.
   */
  protected final void handleFTPSServerFileRenameRequest(TObject Sender, String OldName, String NewName, 
      TSBInteger ErrorCode)
  {
    String OName = "";
    String NName = "";
    if (!checkReadOnly(ErrorCode))
    {
      OName = localPathForPath(appendToCurrentDirectory(OldName));
      NName = localPathForPath(appendToCurrentDirectory(NewName));
      TSBInteger.assign(FFileSystemAdapter.fileMove(OName, NName)).fpcDeepCopy(ErrorCode);
    }

  }

  /**
   * The status reply text is the fixed string 'OK'.
   */
  protected final void handleFTPSServerStatusRequest(TObject Sender, TSBString Status)
  {
    TSBString.assign("OK").fpcDeepCopy(Status);
  }

  /**
   * Forwards a SITE request to OnSiteCommand, which can fill ErrorCode and Response. With no
   * handler, both are left as the engine passed them.
   */
  protected final void handleFTPSServerSiteCommand(TObject Sender, String Parameters, TSBInteger ErrorCode, 
      TSBString Response)
  {
    if (FOnSiteCommand.method.code != null)
      FOnSiteCommand.invoke(this, Parameters, ErrorCode, Response);
  }

  /**
   * Lets OnBeforeSendReply change the code and text of a reply just before the engine queues it
   * through handleFTPSServerCmdSend.
   */
  protected final void handleFTPSServerBeforeSendReply(TObject Sender, TSBInteger Code, TSBString Reply, 
      String Command)
  {
    if (FOnBeforeSendReply.method.code != null)
      FOnBeforeSendReply.invoke(this, Code, Reply, Command);
  }

  /**
   * True only when a data socket exists and is in state 4. A socket in any other state, or a
   * listener with nothing accepted yet, counts as not opened.
   */
  public final boolean getDataConnectionOpened()
  {
    boolean result = false;
    if (FDataSocket == null || FDataSocket.getState() != 4)
      result = false;
    else
      result = true;
    return result;
  }

  /**
   * Trims the path and, if an adapter exists, updates its base path at once. Otherwise the value
   * takes effect when the adapter is cloned at login.
   */
  public final void setRootDirectory(String Directory)
  {
    FRootDirectory = SBStrUtils.pathTrim(Directory);
    if (FFileSystemAdapter != null)
      FFileSystemAdapter.setBasePath(FRootDirectory);
  }

  /**
   * The path is trimmed but not normalized. A path that trims to empty becomes '/'.
   */
  public final void setCurrentDirectory(String Directory)
  {
    FCurrentDirectory = SBStrUtils.pathTrim(Directory);
    if ((FCurrentDirectory != null?FCurrentDirectory.length():0) == 0)
      FCurrentDirectory = "/";
  }

  /**
   * Assigns into the binding object created by the constructor instead of replacing the field, so
   * the object returned by getOutgoingLocalBinding stays the same.
   */
  protected final void setLocalBinding(TElClientSocketBinding Binding)
  {
    FLocalBinding.assign(Binding);
  }

  /**
   * Constructor for an accepted control socket, which the session then owns. Active-mode data
   * defaults to the peer's address on port 20. Each later block binds one engine callback to a
   * handler here by method name and parameter-type list. Renaming a handler or changing its
   * parameters means updating the matching block in both constructors.
   */
  public TElSimpleFTPSServerSessionThread(TElSocket Socket)
  {
    super(true);
    FSessionTimeout = 360000;
    FSocketTimeout = 100;
    FSocket = Socket;
    FIncomingSpeedLimit = 0;
    FOutgoingSpeedLimit = 0;
    FAllowAnonymous = false;
    FAnonymousLogin = false;
    FDataAddress = Socket.getRemoteAddress();
    FListenAddress = "";
    FPassiveModeAddress = "";
    FDataPort = 20;
    FDataSocket = null;
    FDataListeningSocket = null;
    new TSBSimpleFTPSServerAuthAttemptEvent().fpcDeepCopy(FOnAuthAttempt);
    new TSBFTPSServerCommandReceivedEvent().fpcDeepCopy(FOnCommandReceived);
    new TSBFTPSServerCommandProcessedEvent().fpcDeepCopy(FOnCommandProcessed);
    new TSBFTPSServerCommandUnhandledEvent().fpcDeepCopy(FOnCommandUnhandled);
    new TSBFTPSServerTransferProgressEvent().fpcDeepCopy(FOnTransferProgress);
    new TNotifyEvent().fpcDeepCopy(FOnTransferCompleted);
    new TSBFTPSServerSiteCommandEvent().fpcDeepCopy(FOnSiteCommand);
    new TSBFTPSServerFileAllocateEvent().fpcDeepCopy(FOnFileAllocate);
    new TNotifyEvent().fpcDeepCopy(FOnClose);
    FOpenedFile = null;
    FRootDirectory = "";
    FCurrentDirectory = "/";
    FRestartAt = 0;
    // Both spools start empty. The send handlers grow them and execute shrinks them.
    FListStarted = false;
    {
      byte [][] t = new byte [1][];
      system.fpc_initialize_array_dynarr(t, 0);
      t[0] = FCmdSpool;
      SBUtils.setLength(t, 0);
      FCmdSpool = t[0];
    }

    {
      byte [][] t = new byte [1][];
      system.fpc_initialize_array_dynarr(t, 0);
      t[0] = FDataSpool;
      SBUtils.setLength(t, 0);
      FDataSpool = t[0];
    }

    FCloseDataConnection = false;
    FFileSystemAdapter = null;
    FReleaseFileSystemAdapter = false;
    FLocalBinding = new TElClientSocketBinding();
    // The engine is created here and only wired up in the blocks below. execute opens it.
    FFTPSServer = new TElFTPSServer();
    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = byte [].class;
      args[2] = int.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnCmdReceive(
         new TSBReceiveEvent(this, "handleFTPSServerCmdReceive", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = byte [].class;
      TSBFTPSServerC11.setOnCmdSend(
         new TSBSendEvent(this, "handleFTPSServerCmdSend", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = byte [].class;
      args[2] = int.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnDataReceive(
         new TSBReceiveEvent(this, "handleFTPSServerDataReceive", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = byte [].class;
      TSBFTPSServerC11.setOnDataSend(
         new TSBSendEvent(this, "handleFTPSServerDataSend", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnCommandReceived(
         new TSBFTPSServerCommandReceivedEvent(this, "handleFTPSServerCommandReceived", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = int.class;
      TSBFTPSServerC11.setOnCommandProcessed(
         new TSBFTPSServerCommandProcessedEvent(this, "handleFTPSServerCommandProcessed", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnCommandUnhandled(
         new TSBFTPSServerCommandUnhandledEvent(this, "handleFTPSServerCommandUnhandled", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = long.class;
      args[2] = long.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnTransferProgress(
         new TSBFTPSServerTransferProgressEvent(this, "handleFTPSServerTransferProgress", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnTransferCompleted(
         new TNotifyEvent(this, "handleFTPSServerTransferCompleted", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = byte [].class;
      args[2] = int.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnTransferDataNeeded(
         new TSBReceiveEvent(this, "handleFTPSServerTransferDataNeeded", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = byte [].class;
      TSBFTPSServerC11.setOnTransferDataAvailable(
         new TSBSendEvent(this, "handleFTPSServerTransferDataAvailable", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnOpen(
         new TNotifyEvent(this, "handleFTPSServerOpen", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnClose(
         new TNotifyEvent(this, "handleFTPSServerClose", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBBoolean.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnUsernameReceived(
         new TSBFTPSServerUsernameReceivedEvent(this, "handleFTPSServerUsernameReceived", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnPasswordAuth(
         new TSBFTPSServerPasswordAuthEvent(this, "handleFTPSServerPasswordAuth", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = TSBInteger.class;
      args[2] = TSBString.class;
      args[3] = String.class;
      TSBFTPSServerC11.setOnBeforeSendReply(
         new TSBFTPSServerBeforeSendReplyEvent(this, "handleFTPSServerBeforeSendReply", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnWorkingDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerWorkingDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnMakeDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerMakeDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnRemoveDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerRemoveDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = long.class;
      args[2] = TSBBoolean.class;
      TSBFTPSServerC11.setOnRestartTransferRequest(
         new TSBFTPSServerRestartTransferRequestEvent(this, "handleFTPSServerRestartTransferRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnChangeDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerChangeDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = int.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnDataPortChange(
         new TSBFTPSServerDataPortChangeEvent(this, "handleFTPSServerDataPortChange", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnPassiveModeRequest(
         new TSBFTPSServerPassiveModeRequestEvent(this, "handleFTPSServerPassiveModeRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnDataConnectionNeeded(
         new TSBFTPSServerDataConnectionNeededEvent(this, "handleFTPSServerDataConnectionNeeded", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnDataConnectionClose(
         new TSBFTPSServerDataConnectionCloseEvent(this, "handleFTPSServerDataConnectionClose", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileListRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerFileListRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TElFTPSServerFileInfo.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileListItemRequest(
         new TSBFTPSServerFileListItemRequestEvent(this, "handleFTPSServerFileListItemRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileRetrieveRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileRetrieveRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TElFTPSServerFileInfo.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileInfoNeeded(
         new TSBFTPSServerFileInfoNeededEvent(this, "handleFTPSServerFileInfoNeeded", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnAbortTransfer(
         new TNotifyEvent(this, "handleFTPSServerAbortTransfer", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = long.class;
      args[2] = TSBBoolean.class;
      TSBFTPSServerC11.setOnFileAllocate(
         new TSBFTPSServerFileAllocateEvent(this, "handleFTPSServerFileAllocate", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileStoreRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileStoreRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileAppendRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileAppendRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileRemoveRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileRemoveRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileRenameRequest(
         new TSBFTPSServerFileRenameRequestEvent(this, "handleFTPSServerFileRenameRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      TSBFTPSServerC11.setOnStatusRequest(
         new TSBFTPSServerInformationRequestEvent(this, "handleFTPSServerStatusRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnExtPassiveModeRequest(
         new TSBFTPSServerExtPassiveModeRequestEvent(this, "handleFTPSServerExtPassiveModeRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      args[3] = TSBString.class;
      TSBFTPSServerC11.setOnSiteCommand(
         new TSBFTPSServerSiteCommandEvent(this, "handleFTPSServerSiteCommand", args));
    }

  }

  /**
   * Socket-less constructor with the same defaults and callback bindings as the socket
   * constructor. The differences: FSocket is null, FDataAddress is empty, and the data port range
   * is set to 0 explicitly.
   */
  public TElSimpleFTPSServerSessionThread(boolean CreateSuspended)
  {
    super(true);
    FSessionTimeout = 360000;
    FSocketTimeout = 100;
    FSocket = null;
    FIncomingSpeedLimit = 0;
    FOutgoingSpeedLimit = 0;
    FDataPortRangeFrom = 0;
    FDataPortRangeTo = 0;
    FAllowAnonymous = false;
    FAnonymousLogin = false;
    FDataAddress = "";
    FListenAddress = "";
    FPassiveModeAddress = "";
    FDataPort = 20;
    FDataSocket = null;
    FDataListeningSocket = null;
    new TSBSimpleFTPSServerAuthAttemptEvent().fpcDeepCopy(FOnAuthAttempt);
    new TSBFTPSServerCommandReceivedEvent().fpcDeepCopy(FOnCommandReceived);
    new TSBFTPSServerCommandProcessedEvent().fpcDeepCopy(FOnCommandProcessed);
    new TSBFTPSServerCommandUnhandledEvent().fpcDeepCopy(FOnCommandUnhandled);
    new TSBFTPSServerTransferProgressEvent().fpcDeepCopy(FOnTransferProgress);
    new TNotifyEvent().fpcDeepCopy(FOnTransferCompleted);
    new TSBFTPSServerSiteCommandEvent().fpcDeepCopy(FOnSiteCommand);
    new TSBFTPSServerFileAllocateEvent().fpcDeepCopy(FOnFileAllocate);
    new TNotifyEvent().fpcDeepCopy(FOnClose);
    FOpenedFile = null;
    FRootDirectory = "";
    FCurrentDirectory = "/";
    FRestartAt = 0;
    FListStarted = false;
    {
      byte [][] t = new byte [1][];
      system.fpc_initialize_array_dynarr(t, 0);
      t[0] = FCmdSpool;
      SBUtils.setLength(t, 0);
      FCmdSpool = t[0];
    }

    {
      byte [][] t = new byte [1][];
      system.fpc_initialize_array_dynarr(t, 0);
      t[0] = FDataSpool;
      SBUtils.setLength(t, 0);
      FDataSpool = t[0];
    }

    FCloseDataConnection = false;
    FFileSystemAdapter = null;
    FReleaseFileSystemAdapter = false;
    FLocalBinding = new TElClientSocketBinding();
    FFTPSServer = new TElFTPSServer();
    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = byte [].class;
      args[2] = int.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnCmdReceive(
         new TSBReceiveEvent(this, "handleFTPSServerCmdReceive", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = byte [].class;
      TSBFTPSServerC11.setOnCmdSend(
         new TSBSendEvent(this, "handleFTPSServerCmdSend", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = byte [].class;
      args[2] = int.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnDataReceive(
         new TSBReceiveEvent(this, "handleFTPSServerDataReceive", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = byte [].class;
      TSBFTPSServerC11.setOnDataSend(
         new TSBSendEvent(this, "handleFTPSServerDataSend", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnCommandReceived(
         new TSBFTPSServerCommandReceivedEvent(this, "handleFTPSServerCommandReceived", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = int.class;
      TSBFTPSServerC11.setOnCommandProcessed(
         new TSBFTPSServerCommandProcessedEvent(this, "handleFTPSServerCommandProcessed", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = long.class;
      args[2] = long.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnTransferProgress(
         new TSBFTPSServerTransferProgressEvent(this, "handleFTPSServerTransferProgress", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnTransferCompleted(
         new TNotifyEvent(this, "handleFTPSServerTransferCompleted", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = byte [].class;
      args[2] = int.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnTransferDataNeeded(
         new TSBReceiveEvent(this, "handleFTPSServerTransferDataNeeded", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = byte [].class;
      TSBFTPSServerC11.setOnTransferDataAvailable(
         new TSBSendEvent(this, "handleFTPSServerTransferDataAvailable", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnOpen(
         new TNotifyEvent(this, "handleFTPSServerOpen", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnClose(
         new TNotifyEvent(this, "handleFTPSServerClose", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBBoolean.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnUsernameReceived(
         new TSBFTPSServerUsernameReceivedEvent(this, "handleFTPSServerUsernameReceived", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnPasswordAuth(
         new TSBFTPSServerPasswordAuthEvent(this, "handleFTPSServerPasswordAuth", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = TSBInteger.class;
      args[2] = TSBString.class;
      args[3] = String.class;
      TSBFTPSServerC11.setOnBeforeSendReply(
         new TSBFTPSServerBeforeSendReplyEvent(this, "handleFTPSServerBeforeSendReply", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnWorkingDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerWorkingDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnMakeDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerMakeDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnRemoveDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerRemoveDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = long.class;
      args[2] = TSBBoolean.class;
      TSBFTPSServerC11.setOnRestartTransferRequest(
         new TSBFTPSServerRestartTransferRequestEvent(this, "handleFTPSServerRestartTransferRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnChangeDirectoryRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerChangeDirectoryRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = int.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnDataPortChange(
         new TSBFTPSServerDataPortChangeEvent(this, "handleFTPSServerDataPortChange", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnPassiveModeRequest(
         new TSBFTPSServerPassiveModeRequestEvent(this, "handleFTPSServerPassiveModeRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnDataConnectionNeeded(
         new TSBFTPSServerDataConnectionNeededEvent(this, "handleFTPSServerDataConnectionNeeded", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnDataConnectionClose(
         new TSBFTPSServerDataConnectionCloseEvent(this, "handleFTPSServerDataConnectionClose", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileListRequest(
         new TSBFTPSServerDirectoryRequestEvent(this, "handleFTPSServerFileListRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = TElFTPSServerFileInfo.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileListItemRequest(
         new TSBFTPSServerFileListItemRequestEvent(this, "handleFTPSServerFileListItemRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileRetrieveRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileRetrieveRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TElFTPSServerFileInfo.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileInfoNeeded(
         new TSBFTPSServerFileInfoNeededEvent(this, "handleFTPSServerFileInfoNeeded", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [1];
      args[0] = TObject.class;
      TSBFTPSServerC11.setOnAbortTransfer(
         new TNotifyEvent(this, "handleFTPSServerAbortTransfer", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = long.class;
      args[2] = TSBBoolean.class;
      TSBFTPSServerC11.setOnFileAllocate(
         new TSBFTPSServerFileAllocateEvent(this, "handleFTPSServerFileAllocate", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileStoreRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileStoreRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileAppendRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileAppendRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [3];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileRemoveRequest(
         new TSBFTPSServerFileRequestEvent(this, "handleFTPSServerFileRemoveRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBInteger.class;
      TSBFTPSServerC11.setOnFileRenameRequest(
         new TSBFTPSServerFileRenameRequestEvent(this, "handleFTPSServerFileRenameRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [2];
      args[0] = TObject.class;
      args[1] = TSBString.class;
      TSBFTPSServerC11.setOnStatusRequest(
         new TSBFTPSServerInformationRequestEvent(this, "handleFTPSServerStatusRequest", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = String.class;
      args[3] = TSBBoolean.class;
      TSBFTPSServerC11.setOnCommandUnhandled(
         new TSBFTPSServerCommandUnhandledEvent(this, "handleFTPSServerCommandUnhandled", args));
    }

    {
      TElFTPSServer TSBFTPSServerC11 = FFTPSServer;
      Class [] args = new Class [4];
      args[0] = TObject.class;
      args[1] = String.class;
      args[2] = TSBInteger.class;
      args[3] = TSBString.class;
      TSBFTPSServerC11.setOnSiteCommand(
         new TSBFTPSServerSiteCommandEvent(this, "handleFTPSServerSiteCommand", args));
    }

  }

  /**
   * Tears the session down in dependency order. First the open data connection and the engine are
   * closed. Then the adapter is freed, only when FReleaseFileSystemAdapter is set. Finally the
   * local binding, the engine object and the control socket passed to the constructor are freed
   * before the base class runs.
   */
  @Override
  public void Destroy()
  {
    if (getDataConnectionOpened())
      closeDataConnection();
    if (FFTPSServer.getActive())
      FFTPSServer.close();
    if (FReleaseFileSystemAdapter)
    {
      Object[] t = new Object[1];
      t[0] = FFileSystemAdapter;
      SBUtils.freeAndNil(t);
      FFileSystemAdapter = (TElCustomFileSystemAdapter) t[0];
    }

    Object[] t = new Object[1];
    t[0] = FLocalBinding;
    SBUtils.freeAndNil(t);
    FLocalBinding = (TElClientSocketBinding) t[0];
    t = new Object[1];
    t[0] = FFTPSServer;
    SBUtils.freeAndNil(t);
    FFTPSServer = (TElFTPSServer) t[0];
    t = new Object[1];
    t[0] = FSocket;
    SBUtils.freeAndNil(t);
    FSocket = (TElSocket) t[0];
    super.Destroy();
  }

  public TElSocket getSocket()
  {
    TElSocket result = null;
    result = FSocket;
    return result;
  }

  public TElFTPSServer getFTPSServer()
  {
    TElFTPSServer result = null;
    result = FFTPSServer;
    return result;
  }

  /**
   * Read at each passive-mode request, so a change affects the next listener only.
   */
  public String getListenAddress()
  {
    String result = "";
    result = FListenAddress;
    return result;
  }

  public void setListenAddress(String value)
  {
    FListenAddress = value;
  }

  /**
   * Empty means passive replies report the listener's bound address.
   */
  public String getPassiveModeAddress()
  {
    String result = "";
    result = FPassiveModeAddress;
    return result;
  }

  public void setPassiveModeAddress(String value)
  {
    FPassiveModeAddress = value;
  }

  // Summary:
  //   Use this property to specify the session timeout, in msecs.
  // Description:
  //   Set this property to 0 to disable the session timeout.
  //  
  //   Session timeout specifies for how long a session is kept open before timing
  //   out due to inactivity.
  public int getSessionTimeout()
  {
    int result = 0;
    result = FSessionTimeout;
    return result;
  }

  /**
   * Read on every loop pass, so a change takes effect on the next pass.
   */
  public void setSessionTimeout(int value)
  {
    FSessionTimeout = value;
  }

  // Summary:
  //   Use this property to specify the timeout of the asynchronous connect of the
  //   data connection.
  public int getSocketTimeout()
  {
    int result = 0;
    result = FSocketTimeout;
    return result;
  }

  /**
   * Used as the asyncConnect timeout for the next active-mode data connection.
   */
  public void setSocketTimeout(int value)
  {
    FSocketTimeout = value;
  }

  // Summary:
  //   Use this property to specify the incoming speed limit of the data connection.
  public int getIncomingSpeedLimit()
  {
    int result = 0;
    result = FIncomingSpeedLimit;
    return result;
  }

  /**
   * Applied when a data socket is created. A login whose user record has a nonzero limit
   * overwrites it.
   */
  public void setIncomingSpeedLimit(int value)
  {
    FIncomingSpeedLimit = value;
  }

  // Summary:
  //   Use this property to specify the outgoing speed limit of the data connection.
  public int getOutgoingSpeedLimit()
  {
    int result = 0;
    result = FOutgoingSpeedLimit;
    return result;
  }

  /**
   * Applied the same way as the incoming limit, including the overwrite at login.
   */
  public void setOutgoingSpeedLimit(int value)
  {
    FOutgoingSpeedLimit = value;
  }

  public int getDataPortRangeFrom()
  {
    int result = 0;
    result = FDataPortRangeFrom;
    return result;
  }

  /**
   * Lower bound for passive listener ports, read at each passive or extended passive request.
   */
  public void setDataPortRangeFrom(int value)
  {
    FDataPortRangeFrom = value;
  }

  public int getDataPortRangeTo()
  {
    int result = 0;
    result = FDataPortRangeTo;
    return result;
  }

  /**
   * Upper bound for passive listener ports, read at the same requests as the lower bound.
   */
  public void setDataPortRangeTo(int value)
  {
    FDataPortRangeTo = value;
  }

  public boolean getAllowAnonymous()
  {
    boolean result = false;
    result = FAllowAnonymous;
    return result;
  }

  /**
   * Consulted by both the user-name and password handlers when the login is 'anonymous' in any
   * letter case.
   */
  public void setAllowAnonymous(boolean value)
  {
    FAllowAnonymous = value;
  }

  // Summary:
  //   Root directory of the session.
  public String getRootDirectory()
  {
    String result = "";
    result = FRootDirectory;
    return result;
  }

  // Summary:
  //   Current directory of the session.
  public String getCurrentDirectory()
  {
    String result = "";
    result = FCurrentDirectory;
    return result;
  }

  // Summary:
  //   Defines whether an anonymous user is logged in.
  // Description:
  //   Defines whether an anonymous user is logged in.
  public boolean getAnonymousLogin()
  {
    boolean result = false;
    result = FAnonymousLogin;
    return result;
  }

  // Summary:
  //   Contains the file-system adapter used to access the files available by the server.
  // Description:
  //   If no adapter is set, a copy of the owner's adapter is created on successful
  //   authentication.
  // See also:
  //   ReleaseFileSystemAdapter
  public TElCustomFileSystemAdapter getFileSystemAdapter()
  {
    TElCustomFileSystemAdapter result = null;
    result = FFileSystemAdapter;
    return result;
  }

  /**
   * Plain assignment: neither the release flag nor the base path changes. A non-null adapter keeps
   * login from cloning the owner's adapter.
   */
  public void setFileSystemAdapter(TElCustomFileSystemAdapter value)
  {
    FFileSystemAdapter = value;
  }

  // Summary:
  //   Defines whether the FileSystemAdapter is released when the session is destroyed.
  // See also:
  //   FileSystemAdapter
  public boolean getReleaseFileSystemAdapter()
  {
    boolean result = false;
    result = FReleaseFileSystemAdapter;
    return result;
  }

  /**
   * When true, Destroy frees whatever adapter is current, including one assigned from outside.
   */
  public void setReleaseFileSystemAdapter(boolean value)
  {
    FReleaseFileSystemAdapter = value;
  }

  /**
   * Returns the binding object itself, so changes made to it affect later active-mode connections.
   */
  public TElClientSocketBinding getOutgoingLocalBinding()
  {
    TElClientSocketBinding result = null;
    result = FLocalBinding;
    return result;
  }

  public final void setOutgoingLocalBinding(TElClientSocketBinding Binding)
  {
    setLocalBinding(Binding);
  }

  /**
   * Event getters return a new object filled from the stored one, and setters fill the stored
   * object from value. The field keeps the same object, the one the handlers test and invoke.
   */
  public TSBSimpleFTPSServerAuthAttemptEvent getOnAuthAttempt()
  {
    TSBSimpleFTPSServerAuthAttemptEvent result = new TSBSimpleFTPSServerAuthAttemptEvent();
    FOnAuthAttempt.fpcDeepCopy(result);
    return result;
  }

  public void setOnAuthAttempt(TSBSimpleFTPSServerAuthAttemptEvent value)
  {
    value.fpcDeepCopy(FOnAuthAttempt);
  }

  // Summary:
  //   Called when a command is received from the client.
  // Type:
  //   <link TSBFTPSServerCommandReceivedEvent, TSBFTPSServerCommandReceivedEvent>
  public TSBFTPSServerCommandReceivedEvent getOnCommandReceived()
  {
    TSBFTPSServerCommandReceivedEvent result = new TSBFTPSServerCommandReceivedEvent();
    FOnCommandReceived.fpcDeepCopy(result);
    return result;
  }

  public void setOnCommandReceived(TSBFTPSServerCommandReceivedEvent value)
  {
    value.fpcDeepCopy(FOnCommandReceived);
  }

  // Summary:
  //   Called just before a reply to the client.
  // Type:
  //   <link TSBFTPSServerBeforeSendReplyEvent, TSBFTPSServerBeforeSendReplyEvent>
  public TSBFTPSServerBeforeSendReplyEvent getOnBeforeSendReply()
  {
    TSBFTPSServerBeforeSendReplyEvent result = new TSBFTPSServerBeforeSendReplyEvent();
    FOnBeforeSendReply.fpcDeepCopy(result);
    return result;
  }

  public void setOnBeforeSendReply(TSBFTPSServerBeforeSendReplyEvent value)
  {
    value.fpcDeepCopy(FOnBeforeSendReply);
  }

  // Summary:
  //   Called when a command is processed by the server.
  // Type:
  //   <link TSBFTPSServerCommandProcessedEvent, TSBFTPSServerCommandProcessedEvent>
  public TSBFTPSServerCommandProcessedEvent getOnCommandProcessed()
  {
    TSBFTPSServerCommandProcessedEvent result = new TSBFTPSServerCommandProcessedEvent();
    FOnCommandProcessed.fpcDeepCopy(result);
    return result;
  }

  public void setOnCommandProcessed(TSBFTPSServerCommandProcessedEvent value)
  {
    value.fpcDeepCopy(FOnCommandProcessed);
  }

  // Summary:
  //   Called when a file transfer is in progress.
  // Type:
  //   <link TSBFTPSServerTransferProgressEvent, TSBFTPSServerTransferProgressEvent>
  public TSBFTPSServerTransferProgressEvent getOnTransferProgress()
  {
    TSBFTPSServerTransferProgressEvent result = new TSBFTPSServerTransferProgressEvent();
    FOnTransferProgress.fpcDeepCopy(result);
    return result;
  }

  public void setOnTransferProgress(TSBFTPSServerTransferProgressEvent value)
  {
    value.fpcDeepCopy(FOnTransferProgress);
  }

  // Summary:
  //   Called when the file transfer is finished.
  // Type:
  //   <link TNotifyEvent, TNotifyEvent>
  public TNotifyEvent getOnTransferCompleted()
  {
    TNotifyEvent result = new TNotifyEvent();
    FOnTransferCompleted.fpcDeepCopy(result);
    return result;
  }

  public void setOnTransferCompleted(TNotifyEvent value)
  {
    value.fpcDeepCopy(FOnTransferCompleted);
  }

  /**
   * OnClose is fired from execute's finally block each time the thread's run ends.
   */
  public TNotifyEvent getOnClose()
  {
    TNotifyEvent result = new TNotifyEvent();
    FOnClose.fpcDeepCopy(result);
    return result;
  }

  public void setOnClose(TNotifyEvent value)
  {
    value.fpcDeepCopy(FOnClose);
  }

  // Summary:
  //   Called if an exception happens.
  // Type:
  //   <link TSBFTPSServerExceptionEvent, TSBFTPSServerExceptionEvent>
  public TSBFTPSServerExceptionEvent getOnException()
  {
    TSBFTPSServerExceptionEvent result = new TSBFTPSServerExceptionEvent();
    FOnException.fpcDeepCopy(result);
    return result;
  }

  public void setOnException(TSBFTPSServerExceptionEvent value)
  {
    value.fpcDeepCopy(FOnException);
  }

  // Summary:
  //   Occurs if the server receives an unknown command.
  // Type:
  //   <link TSBFTPSServerCommandUnhandledEvent, TSBFTPSServerCommandUnhandledEvent>
  public TSBFTPSServerCommandUnhandledEvent getOnCommandUnhandled()
  {
    TSBFTPSServerCommandUnhandledEvent result = new TSBFTPSServerCommandUnhandledEvent();
    FOnCommandUnhandled.fpcDeepCopy(result);
    return result;
  }

  public void setOnCommandUnhandled(TSBFTPSServerCommandUnhandledEvent value)
  {
    value.fpcDeepCopy(FOnCommandUnhandled);
  }

  // Summary:
  //   Called when a custom SITE command is received.
  // Type:
  //   <link TSBFTPSServerSiteCommandEvent, TSBFTPSServerSiteCommandEvent>
  public TSBFTPSServerSiteCommandEvent getOnSiteCommand()
  {
    TSBFTPSServerSiteCommandEvent result = new TSBFTPSServerSiteCommandEvent();
    FOnSiteCommand.fpcDeepCopy(result);
    return result;
  }

  public void setOnSiteCommand(TSBFTPSServerSiteCommandEvent value)
  {
    value.fpcDeepCopy(FOnSiteCommand);
  }

  // Summary:
  //   This event can be used to implement the file allocation feature.
  // Type:
  //   <link TSBFTPSServerFileAllocateEvent, TSBFTPSServerFileAllocateEvent>
  public TSBFTPSServerFileAllocateEvent getOnFileAllocate()
  {
    TSBFTPSServerFileAllocateEvent result = new TSBFTPSServerFileAllocateEvent();
    FOnFileAllocate.fpcDeepCopy(result);
    return result;
  }

  public void setOnFileAllocate(TSBFTPSServerFileAllocateEvent value)
  {
    value.fpcDeepCopy(FOnFileAllocate);
  }

  /**
   * Only the base class is set up, so the engine, control socket, local binding and spools stay
   * null, and the event fields keep their declaration values.
   */
  public TElSimpleFTPSServerSessionThread()
  {
    super();
  }

  /**
   * Constructs a TElSimpleFTPSServerSessionThread with the given socket through the socket
   * constructor.
   */
  public static TElSimpleFTPSServerSessionThread create__fpcvirtualclassmethod__(Class<? extends TElSimpleFTPSServerSessionThread> c, TElSocket Socket)
  {
    TElSimpleFTPSServerSessionThread result = null;
    result = new TElSimpleFTPSServerSessionThread(Socket);
    return result;
  }

  /**
   * Builds a procedure variable from c, the method name create__fpcvirtualclassmethod__ and the
   * parameter types (Class, TElSocket), calls it with the socket, and casts the result back to
   * this class.
   */
  public static TElSimpleFTPSServerSessionThread create(Class<? extends TElSimpleFTPSServerSessionThread> c, TElSocket Socket)
  {
    CreateBySocketPv pv = new CreateBySocketPv();
    TElSimpleFTPSServerSessionThread result = null;
    {
      Class [] args = new Class [2];
      args[0] = Class.class;
      args[1] = TElSocket.class;
      (new CreateBySocketPv(c, "create__fpcvirtualclassmethod__", args)).fpcDeepCopy(pv);
    }

    result=pv.invoke(Socket);
    return result;
  }

  /**
   * Constructs a TElSimpleFTPSServerSessionThread through the boolean constructor.
   */
  public static TElSimpleFTPSServerSessionThread create__fpcvirtualclassmethod__(Class<? extends TElSimpleFTPSServerSessionThread> c, boolean CreateSuspended)
  {
    TElSimpleFTPSServerSessionThread result = null;
    result = new TElSimpleFTPSServerSessionThread(CreateSuspended);
    return result;
  }

  /**
   * Boolean counterpart of the socket factory, built the same way with parameter types (Class,
   * boolean).
   */
  public static TElSimpleFTPSServerSessionThread create(Class<? extends TElSimpleFTPSServerSessionThread> c, boolean CreateSuspended)
  {
    CreateByBoolPv pv = new CreateByBoolPv();
    TElSimpleFTPSServerSessionThread result = null;
    {
      Class [] args = new Class [2];
      args[0] = Class.class;
      args[1] = boolean.class;
      (new CreateByBoolPv(c, "create__fpcvirtualclassmethod__", args)).fpcDeepCopy(pv);
    }

    result=pv.invoke(CreateSuspended);
    return result;
  }

  /**
   * Procedure-variable type for the socket factory. invoke packs its argument into a one-element
   * array and casts the returned object.
   */
  private static final class CreateBySocketPv extends FpcBaseProcVarType
  {
    public CreateBySocketPv(Object inst, String methodName, Class[] argTypes)
    {
        super(inst,methodName,argTypes);
    }

    public CreateBySocketPv(TMethod meth)
    {
        super(meth);
    }

    public CreateBySocketPv()
    {
    }

    final public  TElSimpleFTPSServerSessionThread invoke(TElSocket Socket)
    {
    TElSimpleFTPSServerSessionThread result = null;
      Object[] t = new Object[1];
      t[0] = Socket;
      result = (TElSimpleFTPSServerSessionThread) invokeObjectFunc(t);
      return result;
    }
  }

  /**
   * Same for the boolean factory. The flag is boxed into the one-element argument array.
   */
  private static final class CreateByBoolPv extends FpcBaseProcVarType
  {
    public CreateByBoolPv(Object inst, String methodName, Class[] argTypes)
    {
        super(inst,methodName,argTypes);
    }

    public CreateByBoolPv(TMethod meth)
    {
        super(meth);
    }

    public CreateByBoolPv()
    {
    }

    final public  TElSimpleFTPSServerSessionThread invoke(boolean CreateSuspended)
    {
    TElSimpleFTPSServerSessionThread result = null;
      Object[] t = new Object[1];
      t[0] = CreateSuspended;
      result = (TElSimpleFTPSServerSessionThread) invokeObjectFunc(t);
      return result;
    }
  }
}
