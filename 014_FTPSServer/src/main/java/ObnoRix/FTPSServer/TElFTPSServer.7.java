package ObnoRix.FTPSServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import org.freepascal.rtl.system;

/**
 * Data-channel side of an FTPS server. It moves transfer bytes between the event handlers, the
 * transfer spool and the data connection, which may be plain or encrypted.
 */
public class TElFTPSServer extends TSBBaseObject {

  protected boolean FASCIIMode;
  protected boolean FCurrentASCIIMode;

  // I/O spools
  protected byte[] FDataInSpool;
  protected byte[] FDataInSSLSpool;
  protected byte[] FDataOutSpool;
  protected byte[] FDataOutSSLSpool;
  protected byte[] FTransferSpool;

  //transfer states
  protected boolean
      FDownloadInProgress, FUploadInProgress, FTransferAborted, FTransferFinished, FTransferDataFinished;
  protected boolean FListInProgress;
  protected boolean FListCompleted;
  protected boolean FTransferSizeKnown;
  protected long FTransferSize;
  protected long FTransferProgress;
  protected String FLastTransferCommand;
  protected int FTransferBlockSize;
  protected int FTransferListItems;

  // data channel encryption state
  protected boolean FDataChannelEncrypted;
  protected TSBFTPSInternalConnectionStatus FDataChannelStatus;
  protected TElSSLServer FDataSSLServer;
  protected int FMLSDFileAttributes;
  protected TElFTPSServerFileInfo FTemporaryFileInfo;
  protected TSBReceiveEvent FOnDataReceive;
  protected TSBSendEvent FOnDataSend;
  protected TSBReceiveEvent FOnTransferDataNeeded;
  protected TSBSendEvent FOnTransferDataAvailable;
  protected TSBFTPSServerTransferProgressEvent FOnTransferProgress;
  protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;
  /**
   * Moves data one stage along. For downloads it moves FTransferSpool into FDataOutSpool,
   * converting line endings in ASCII mode. For uploads it moves FDataInSpool into FTransferSpool
   * unchanged. Last forces any unterminated ASCII tail to be flushed.
   */
  protected final void processTransferData(boolean Last) {
    byte[] DataBlock;
    int i, b;
    int e;
    int Size;
    int NewSize;
    byte[][] ref = new byte[1][];
    
    ref[0] = new byte[0];
    SBUtils.setLength(ref, 0);
    DataBlock = ref[0];
    if(FDownloadInProgress && ((FTransferSpool!= null)? FTransferSpool.length : 0) > 0){
      if(!FCurrentASCIIMode){
        ref[0] = DataBlock;
        SBUtils.setLength(ref, ((FTransferSpool!= null)? FTransferSpool.length : 0));
        DataBlock = ref[0];
        SBUtils.sbMove(FTransferSpool, 0,  DataBlock, 0,  ((FTransferSpool!= null)? FTransferSpool.length : 0));
        FTransferProgress = FTransferProgress + ((FTransferSpool!= null)? FTransferSpool.length : 0);
        ref[0] = FTransferSpool;
        SBUtils.setLength(ref, 0);
        FTransferSpool = ref[0];
      }
      else{
        // convert every line ending (LF with any preceding CRs) to CRLF
        b = 0;
        // Each LF emits bytes b..e plus CRLF, so NewSize = Size + (e - b + 1) + 2. Example:
        // "ab\r\r\ncd" emits "ab\r\n" and keeps "cd" until a later LF or the end of data.
        for( i = 0; i<= ((FTransferSpool!= null)? FTransferSpool.length : 0) - 1; i++ )
          if(((FTransferSpool[i])& 255 & 255) == 10){
            e = i - 1;
            while(e >= b && ((FTransferSpool[e])& 255 & 255) == 13)
              e--;
            Size = ((DataBlock!= null)? DataBlock.length : 0);
            NewSize = Size + e + 3 - b;
            ref[0] = DataBlock;
            SBUtils.setLength(ref, NewSize);
            DataBlock = ref[0];
            if(b <= e)
              SBUtils.sbMove(FTransferSpool, b,  DataBlock, Size,  (e - b + 1));
            DataBlock[NewSize - 2] = 13;
            DataBlock[NewSize - 1] = 10;
            b = i + 1;
          }
        // Progress counts source bytes consumed, CRs included, not bytes emitted. The transfer
        // size set from it is therefore the source size.
        if(b > 0){
          Size = ((FTransferSpool!= null)? FTransferSpool.length : 0) - b;
          if(Size > 0)
            SBUtils.sbMove(FTransferSpool, b,  FTransferSpool, 0,  Size);
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, Size);
          FTransferSpool = ref[0];
          FTransferProgress = FTransferProgress + b;
        }
        if(Last || FTransferDataFinished){
          Size = ((DataBlock!= null)? DataBlock.length : 0);
          ref[0] = DataBlock;
          SBUtils.setLength(ref, Size + ((FTransferSpool!= null)? FTransferSpool.length : 0));
          DataBlock = ref[0];
          SBUtils.sbMove(FTransferSpool, 0,  DataBlock, Size,  ((FTransferSpool!= null)? FTransferSpool.length : 0));
          FTransferProgress = FTransferProgress + ((FTransferSpool!= null)? FTransferSpool.length : 0);
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, 0);
          FTransferSpool = ref[0];
        }
      }

      // Nothing to queue, for example an ASCII chunk with no LF yet.
      if(!(((DataBlock!= null)? DataBlock.length : 0) > 0))
        return;


      Size = ((FDataOutSpool!= null)? FDataOutSpool.length : 0);
      ref[0] = FDataOutSpool;
      SBUtils.setLength(ref, Size + ((DataBlock!= null)? DataBlock.length : 0));
      FDataOutSpool = ref[0];
      SBUtils.sbMove(DataBlock, 0,  FDataOutSpool, Size,  ((DataBlock!= null)? DataBlock.length : 0));
    }
    else{
      if(FUploadInProgress && ((FDataInSpool!= null)? FDataInSpool.length : 0) > 0){
        Size = ((FTransferSpool!= null)? FTransferSpool.length : 0);
        ref[0] = FTransferSpool;
        SBUtils.setLength(ref, Size + ((FDataInSpool!= null)? FDataInSpool.length : 0));
        FTransferSpool = ref[0];
        SBUtils.sbMove(FDataInSpool, 0,  FTransferSpool, Size,  ((FDataInSpool!= null)? FDataInSpool.length : 0));
        FTransferProgress = FTransferProgress + ((FDataInSpool!= null)? FDataInSpool.length : 0);
        ref[0] = FDataInSpool;
        SBUtils.setLength(ref, 0);
        FDataInSpool = ref[0];
      }
    }
  }

  /**
   * Fills the outgoing pipeline for downloads and directory listings, then reports progress.
   */
  protected final void transferDataNeeded(){
    TSBBoolean Last = new TSBBoolean();
    TSBInteger ErrorCode = new TSBInteger();
    TSBInteger Size = new TSBInteger();
    byte[] Buffer;
    int i, NewSize;
    byte[][] ref = new byte[1][];
    
    Buffer = new byte[0];
    if(FListInProgress && !FListCompleted){
      // At most FTransferListItems entries are fetched per call, so one call never produces an
      // unbounded listing.
      for( i = 1; i<= FTransferListItems; i++ ){
        // preset error code, the handler resets it when it supplies an item
        TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
        FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
        FOnFileListItemRequest.invoke(this, FTemporaryFileInfo, ErrorCode);
        // Any nonzero code, including the untouched preset, ends the listing.
        if(!TSBInteger.equal(ErrorCode, 0)){
          FListCompleted = true;
          break;
        }
        // An unrecognised command yields an empty line, so the item is fetched but sends nothing.
        if(!(SBUtils.compareStr(FLastTransferCommand, "LIST") != 0))
          Buffer = convertStringFromLocal(listLineForFile(FTemporaryFileInfo));
        else if(!(SBUtils.compareStr(FLastTransferCommand, "NLST") != 0)){
          String[] Line = new String[1];
          Line[0] = "";
          system.fpc_unicodestr_concat(Line, FTemporaryFileInfo.getName(), "\r\n");
          

          Buffer = convertStringFromLocal(Line[0]);
        }
        else if(!(SBUtils.compareStr(FLastTransferCommand, "MLSD") != 0))
          Buffer = convertStringFromLocal(mListLineForFile(FTemporaryFileInfo));
        else
          Buffer = SBUtils.emptyArray();
        if(((Buffer!= null)? Buffer.length : 0) > 0){
          TSBInteger.assign(((FTransferSpool!= null)? FTransferSpool.length : 0)).fpcDeepCopy(Size);
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, TSBInteger.assign(TSBInteger.plus(Size, ((Buffer!= null)? Buffer.length : 0))));
          FTransferSpool = ref[0];
          SBUtils.sbMove(Buffer, 0,  FTransferSpool, TSBInteger.assign(Size),  ((Buffer!= null)? Buffer.length : 0));
        }
      }
      // Once the list is complete, the final pass flushes any unterminated ASCII tail.
      processTransferData(FListCompleted);
      if(FListCompleted){
        FTransferSize = FTransferProgress;
        FTransferSizeKnown = true;
        FTransferDataFinished = true;
      }
    }
    if(!FListInProgress && !FTransferDataFinished){
      // Back-pressure: more data is requested only while fewer than eight blocks are queued for
      // sending, for example under 32768 bytes with a 4096-byte block.
      if(((FDataOutSpool!= null)? FDataOutSpool.length : 0) < (FTransferBlockSize << 3))
      {
        TSBInteger.assign(FTransferBlockSize).fpcDeepCopy(Size);
        ref[0] = Buffer;
        SBUtils.setLength(ref, TSBInteger.assign(Size));
        Buffer = ref[0];
        TSBBoolean.assign(false).fpcDeepCopy(Last);
        // Size is passed in as the buffer capacity and read back as the count actually supplied.
        // Zero or less appends nothing.
        FOnTransferDataNeeded.invoke(this, Buffer, TSBInteger.assign(Size), Size);
        if(TSBInteger.greater(Size, 0)){
          NewSize = TSBInteger.assign(TSBInteger.plus(((FTransferSpool!= null)? FTransferSpool.length : 0), Size));
          ref[0] = FTransferSpool;
          SBUtils.setLength(ref, NewSize);
          FTransferSpool = ref[0];
          SBUtils.sbMove(Buffer, 0,  FTransferSpool, TSBInteger.assign(TSBInteger.minus(NewSize, Size)),  TSBInteger.assign(Size));
        }
        processTransferData(TSBBoolean.assign(Last));
        if(TSBBoolean.assign(Last)){
          FTransferSize = FTransferProgress;
          FTransferSizeKnown = true;
          FTransferDataFinished = true;
        }
      }
    }
    // The handler sets its flag to true to abort. The flag is reset first so a handler that
    // ignores it does not abort.
    if(FOnTransferProgress.method.code != null){
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      FOnTransferProgress.invoke(this, FTransferProgress, FTransferSize, Last);
      if(TSBBoolean.assign(Last))
        FTransferAborted = true;
    }
  }

  /**
   * Upload side: hands received data to the handler and detects the end of the transfer.
   */
  protected final void transferDataAvailable(){
    TSBBoolean Last = new TSBBoolean();
    byte[][] ref = new byte[1][];
    // Channel status ordinals 4 and 5 both count as end of data, which flushes any ASCII tail.
    TSBBoolean.assign(FDataChannelStatus.fpcOrdinal() == 5).fpcDeepCopy(Last);
    TSBBoolean.assign(TSBBoolean.or(Last, FDataChannelStatus.fpcOrdinal() == 4)).fpcDeepCopy(Last);
    processTransferData(TSBBoolean.assign(Last));
    if(((FTransferSpool!= null)? FTransferSpool.length : 0) > 0){
      FOnTransferDataAvailable.invoke(this, FTransferSpool);
      ref[0] = FTransferSpool;
      SBUtils.setLength(ref, 0);
      FTransferSpool = ref[0];
    }
    if(TSBBoolean.assign(Last)){
      FTransferSize = FTransferProgress;
      FTransferSizeKnown = true;
      // The transfer is marked finished only once nothing remains spooled.
      if(((FTransferSpool!= null)? FTransferSpool.length : 0) == 0)
        FTransferDataFinished = true;
    }
    if(FOnTransferProgress.method.code != null){
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      FOnTransferProgress.invoke(this, FTransferProgress, FTransferSize, Last);
      if(TSBBoolean.assign(Last))
        FTransferAborted = true;
    }
  }

  /**
   * Reads at most one block per call, and only while the target spool holds under eight blocks.
   * Encrypted input is kept raw in FDataInSSLSpool, apart from plaintext.
   */
  protected final void receiveData(){
    TSBInteger Size = new TSBInteger();
    byte[] Buffer;
    int OldSize;
    byte[][] ref = new byte[1][];
    
    Buffer = new byte[0];
    if(!FDataChannelEncrypted && ((FDataInSpool!= null)? FDataInSpool.length : 0) < (FTransferBlockSize << 3)){
      OldSize = ((FDataInSpool!= null)? FDataInSpool.length : 0);
      ref[0] = Buffer;
      SBUtils.setLength(ref, FTransferBlockSize);
      Buffer = ref[0];
      FOnDataReceive.invoke(this, Buffer, FTransferBlockSize, Size);
      // A read of zero or less leaves the spool unchanged.
      if(!TSBInteger.greater(Size, 0))
        return;
      ref[0] = FDataInSpool;
      SBUtils.setLength(ref, TSBInteger.assign(TSBInteger.plus(OldSize, Size)));
      FDataInSpool = ref[0];
      SBUtils.sbMove(Buffer, 0,  FDataInSpool, OldSize,  TSBInteger.assign(Size));
      return;
    }
    if(FDataChannelEncrypted && ((FDataInSSLSpool!= null)? FDataInSSLSpool.length : 0) < (FTransferBlockSize << 3)){
      OldSize = ((FDataInSSLSpool!= null)? FDataInSSLSpool.length : 0);
      ref[0] = Buffer;
      SBUtils.setLength(ref, FTransferBlockSize);
      Buffer = ref[0];
      FOnDataReceive.invoke(this, Buffer, FTransferBlockSize, Size);
      if(TSBInteger.greater(Size, 0)){
        ref[0] = FDataInSSLSpool;
        SBUtils.setLength(ref, TSBInteger.assign(TSBInteger.plus(OldSize, Size)));
        FDataInSSLSpool = ref[0];
        SBUtils.sbMove(Buffer, 0,  FDataInSSLSpool, OldSize,  TSBInteger.assign(Size));
      }
    }
  }
  /**
   * Pushes queued output to the connection and empties each spool after handing it over.
   */
  protected final void sendData(){
    byte[][] ref = new byte[1][];
    if(!FDataChannelEncrypted){
      if(((FDataOutSpool!= null)? FDataOutSpool.length : 0) > 0){
        FOnDataSend.invoke(this, FDataOutSpool);
        ref[0] = FDataOutSpool;
        SBUtils.setLength(ref, 0);
        FDataOutSpool = ref[0];
      }
    }
    else{
      if(((FDataOutSpool!= null)? FDataOutSpool.length : 0) > 0){
        // Encrypted mode passes plaintext to the data-channel TLS server. The raw spool below is
        // sent afterwards, so anything queued there by this call goes out in the same pass.
        FDataSSLServer.sendData(FDataOutSpool);
        ref[0] = FDataOutSpool;
        SBUtils.setLength(ref, 0);
        FDataOutSpool = ref[0];
      }
      if(((FDataOutSSLSpool!= null)? FDataOutSSLSpool.length : 0) > 0){
        FOnDataSend.invoke(this, FDataOutSSLSpool);
        ref[0] = FDataOutSSLSpool;
        SBUtils.setLength(ref, 0);
        FDataOutSSLSpool = ref[0];
      }
    }
  }

  /**
   * Clears all spools and flags before a new transfer, so no bytes or state carry over from the
   * previous one.
   */
  protected final void prepareTransfer(){
    byte[][] ref = new byte[1][];
    ref[0] = FTransferSpool;
    SBUtils.setLength(ref, 0);
    FTransferSpool = ref[0];
    ref[0] = FDataInSpool;
    SBUtils.setLength(ref, 0);
    FDataInSpool = ref[0];
    ref[0] = FDataInSSLSpool;
    SBUtils.setLength(ref, 0);
    FDataInSSLSpool = ref[0];
    ref[0] = FDataOutSpool;
    SBUtils.setLength(ref, 0);
    FDataOutSpool = ref[0];
    ref[0] = FDataOutSSLSpool;
    SBUtils.setLength(ref, 0);
    FDataOutSSLSpool = ref[0];
    FDownloadInProgress = false;
    FUploadInProgress = false;
    FListInProgress = false;
    FListCompleted = false;
    FTransferAborted = false;
    FTransferFinished = false;
    FTransferDataFinished = false;
    FTransferSizeKnown = false;
    FTransferSize = 0L;
    FTransferProgress = 0L;
    // ASCII mode is captured here, so changing FASCIIMode mid-transfer does not alter the
    // conversion of the current transfer.
    FCurrentASCIIMode = FASCIIMode;
  }

}
