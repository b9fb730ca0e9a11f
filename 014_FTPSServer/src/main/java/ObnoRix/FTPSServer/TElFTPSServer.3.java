package ObnoRix.FTPSServer;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import org.freepascal.rtl.system;

public class TElFTPSServer extends TSBBaseObject
{
  // Logged in
  protected boolean FAuthenticated;

  // Data connection and transfer
  protected boolean FCurrentASCIIMode;
  protected boolean FPassiveMode;
  protected boolean FExtPassiveOnly;
  protected TElFTPSServerMessageTable FMessageTable;

  // Transfer spool
  protected byte[] FTransferSpool;
  protected boolean FDownloadInProgress;
  protected boolean FUploadInProgress;
  protected boolean FListInProgress;
  protected boolean FTransferSizeKnown;
  protected long FTransferSize;
  protected long FAllocateSize;
  protected boolean FReplySent;

  // Directory and file listing
  protected int FMLSDFileAttributes;

  // Helper structures
  protected TElFTPSServerFileInfo FTemporaryFileInfo;

  // Events
  protected TSBFTPSServerDataPortChangeEvent FOnDataPortChange;
  protected TSBFTPSServerPassiveModeRequestEvent FOnPassiveModeRequest;
  protected TSBFTPSServerDirectoryRequestEvent FOnFileListRequest;
  protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;
  protected TSBFTPSServerFileRequestEvent FOnFileRetrieveRequest;
  protected TSBFTPSServerFileAllocateEvent FOnFileAllocate;
  protected TSBFTPSServerFileRequestEvent FOnFileStoreRequest;
  protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;

  protected final void processCommandPort(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    int[] Numbers = new int[6];
    String Address = "";
    int I = 0;
    int N = 0;

    int ALen = 0;
    if (!(FAuthenticated))
    {
      sendCommandReply("PORT", "", 530);
      return;
    }
    if (FExtPassiveOnly)
    {
      sendCommandReply("EPRT", "", 421);
      return;
    }
    if (((Param == null) ? 0 : Param.length()) == 0)
    {
      sendCommandReply("PORT", "", 501);
      return;
    }
    if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
      if (!SBFTPSServer.tickCounter())
      {
        sendCommandReply("PORT", "", 421);
        return;
      }

    for (I = 1; I <= ((Param == null) ? 0 : Param.length()); I++)
      if ((Param.charAt(I - 1)) != ',')
      {
        if ((((Param.charAt(I - 1)) < '0') || ((Param.charAt(I - 1)) > '9')))
        {
          sendCommandReply("PORT", "", 501);
          return;
        }

      }

    I = 1;
    N = 1;
    ALen = 6;
    for (int stop = ALen ; I <= stop; ++I)
    {
      Numbers[I - 1] = 0;
      while ((((Param == null) ? 0 : Param.length()) >= N) && ((Param.charAt(N - 1)) >= '0') && ((Param.charAt(N - 1)) <= '9'))
      {
        Numbers[I - 1] = (int)(Numbers[I - 1] * 10 + ((Param.charAt(N - 1)) - 48));
        if (Numbers[I - 1] > 255)
        {
          sendCommandReply("PORT", "", 501);
          return;
        }
        ++N;
      }

      ++N;
    }

    Address = SBStrUtils.intToStr(Numbers[0]) + "." + SBStrUtils.intToStr(Numbers[1]) + "." + SBStrUtils.intToStr(Numbers[2]) + "." + SBStrUtils.intToStr(Numbers[3]);
    I = (Numbers[4] << 8) + Numbers[5];
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    if (FOnDataPortChange.method.code != null)
      FOnDataPortChange.invoke(this, Address, I, Success);
    if (TSBBoolean.not(Success))
    {
      sendCommandReply("PORT", Param, 421);
      return;
    }
    FPassiveMode = false;
    sendCommandReply("PORT", Param, 200);
  }

  protected final void processCommandPasv(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    TSBInteger Port = new TSBInteger();
    int[] Numbers = new int[6];
    TSBString SAddress = new TSBString();
    String Msg = "";
    String Address = "";
    int I = 0;
    int N = 0;
    int ALen = 0;
    int L = 0;

    if (!(FAuthenticated))
    {
      sendCommandReply("PASV", "", 530);
      return;
    }
    if (FExtPassiveOnly)
    {
      sendCommandReply("EPRT", "", 421);
      return;
    }
    if (((Param == null) ? 0 : Param.length()) > 0)
    {
      sendCommandReply("PASV", "", 501);
      return;
    }
    if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
      if (!SBFTPSServer.tickCounter())
      {
        sendCommandReply("PASV", "", 421);
        return;
      }

    TSBBoolean.assign(false).fpcDeepCopy(Success);
    if (FOnPassiveModeRequest.method.code != null)
    {
      TSBString.assign(Address).fpcDeepCopy(SAddress);
      FOnPassiveModeRequest.invoke(this, SAddress, Port, Success);
      Address = TSBString.assign(SAddress);
    }
    if (TSBBoolean.not(Success))
    {
      sendCommandReply("PORT", Param, 421);
      return;
    }

    I = 1;
    N = 1;
    L = 0;
    ALen = ((Address == null) ? 0 : Address.length());
    for (int stop = ALen ; I <= stop; ++I)
    {
      if (((((Address.charAt(I - 1) < '0') || (Address.charAt(I - 1) > '9'))) && ((Address.charAt(I - 1)) != '.')))
      {
        sendCommandReply("PORT", Param, 421);
        return;
      }

      // a number ends at a dot or at the last character of the address
      if ((Address.charAt(I - 1)) != '.')
      {
        if (((Address == null) ? 0 : Address.length()) > I)
          continue;
      }

      ++L;
      if (L > 4)
      {
        sendCommandReply("PORT", Param, 421);
        return;
      }

      Numbers[L - 1] = 0;
      for (int I1 = N ; I1 <= I - 1; ++I1)
        Numbers[L - 1] = Numbers[L - 1] * 10 + ((Address.charAt(I1 - 1)) - 48);

      if ((Address.charAt(I - 1)) != '.')
        Numbers[L - 1] = Numbers[L - 1] * 10 + ((Address.charAt(I - 1)) - 48);

      N = I + 1;
    }

    Numbers[4] = TSBInteger.assign(TSBInteger.shr(Port, 8));
    Numbers[5] = TSBInteger.assign(TSBInteger.and(Port, 255));
    Address = "(" + SBStrUtils.intToStr(Numbers[0]) + "," + SBStrUtils.intToStr(Numbers[1]) + "," + SBStrUtils.intToStr(Numbers[2]) + "," + SBStrUtils.intToStr(Numbers[3]) + "," + SBStrUtils.intToStr(Numbers[4]) + "," + SBStrUtils.intToStr(Numbers[5]) + ")";
    Msg = FMessageTable.getMessage(227, "PASV");
    if (SBStrUtils.stringIndexOf(Msg, "%address%") >= 1)
      Msg = SBStrUtils.stringReplace(Msg, "%address%", Address);
    sendReply(227, Msg, "PASV", false);
    FPassiveMode = true;
  }

  protected final void processCommandList(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBBoolean Success = new TSBBoolean();
    TSBString St = new TSBString();

    if (!(FAuthenticated))
    {
      sendCommandReply("LIST", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("LIST", Param, 550);
      return;
    }

    if ((FOnFileListRequest.method.code == null) || (FOnFileListItemRequest.method.code == null))
    {
      sendCommandReply("LIST", Param, 550);
      return;
    }

    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    TSBString.assign(Param).fpcDeepCopy(St);
    FOnFileListRequest.invoke(this, St, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("LIST", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a new directory listing session. Let's open sending port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
      return;

    FReplySent = false;
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    prepareTransfer();
    FTransferSpool = SBUtils.bytesOfString(listLineForFile(null));
    FDownloadInProgress = true;
    FListInProgress = true;
  }

  protected final void processCommandNlst(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBBoolean Success = new TSBBoolean();
    TSBString St = new TSBString();

    if (!(FAuthenticated))
    {
      sendCommandReply("NLST", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("NLST", Param, 550);
      return;
    }

    if ((FOnFileListRequest.method.code == null) || (FOnFileListItemRequest.method.code == null))
    {
      sendCommandReply("NLST", Param, 550);
      return;
    }

    TSBBoolean.assign(false).fpcDeepCopy(Success);
    TSBString.assign(Param).fpcDeepCopy(St);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FOnFileListRequest.invoke(this, St, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("NLST", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a new directory listing session. Let's open sending port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
      return;

    FReplySent = false;
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    prepareTransfer();
    FDownloadInProgress = true;
    FListInProgress = true;
  }

  protected final void processCommandMlst(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    String St = "";
    String Reply = "";

    if (!(FAuthenticated))
    {
      sendCommandReply("MLST", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("MLST", Param, 550);
      return;
    }

    if (FOnFileInfoNeeded.method.code == null)
    {
      sendCommandReply("MLST", Param, 550);
      return;
    }

    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
    doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("MLST", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now format the file/directory info
    St = mListLineForFile(FTemporaryFileInfo);
    Reply = FMessageTable.getMessage(250, "MLST");
    if (SBStrUtils.stringIndexOf(Reply, "%path%") >= 1)
      Reply = SBStrUtils.stringReplace(Reply, "%path%", Param);

    Reply = SBStrUtils.intToStr(250) + "-" + Reply + "\r\n";
    Reply = Reply + " " + St;
    Reply = Reply + SBStrUtils.intToStr(250) + " End\r\n";
    sendReply(250, Reply, "MLST", true);
  }

  protected final void processCommandMlsd(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    TSBString St = new TSBString();
    TSBInteger ErrorCode = new TSBInteger();

    if (!(FAuthenticated))
    {
      sendCommandReply("MLSD", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("MLSD", Param, 550);
      return;
    }

    if ((FOnFileListRequest.method.code == null) || (FOnFileListItemRequest.method.code == null))
    {
      sendCommandReply("MLSD", Param, 550);
      return;
    }

    TSBBoolean.assign(false).fpcDeepCopy(Success);
    TSBString.assign(Param).fpcDeepCopy(St);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    FOnFileListRequest.invoke(this, St, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("MLSD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a new directory listing session. Let's open sending port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
      return;

    FReplySent = false;
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    // In MLSD things are a bit different:
    // we always use binary mode for listing directory.
    prepareTransfer();
    FCurrentASCIIMode = false;
    FDownloadInProgress = true;
    FListInProgress = true;
  }

  protected final void processCommandRetr(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBBoolean Success = new TSBBoolean();

    if (!(FAuthenticated))
    {
      sendCommandReply("RETR", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("RETR", Param, 550);
      return;
    }

    // first obtain the file size
    FTemporaryFileInfo.setIncludedAttributes(1);
    doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    // now let the application prepare the file for sending
    if (FOnFileRetrieveRequest.method.code != null)
      FOnFileRetrieveRequest.invoke(this, Param, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("RETR", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have a downloading session. Let's open a sending port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
    {
      // here we need to close the connection and notify the event handler
      abortTransfer();
      return;
    }

    FReplySent = false;
    prepareTransfer();
    if (FTemporaryFileInfo.getSize() < 0)
      FTransferSizeKnown = false;
    else
      FTransferSizeKnown = true;
    if (!FTransferSizeKnown)
      FTransferSize = 0;
    else
      FTransferSize = FTemporaryFileInfo.getSize();
    FDownloadInProgress = true;
  }

  protected final void processCommandAbor(String Param)
  {
    if (!(FAuthenticated))
    {
      sendCommandReply("ABOR", "", 530);
      return;
    }

    if (((Param == null) ? 0 : Param.length()) > 0)
    {
      sendCommandReply("ABOR", Param, 500);
      return;
    }

    if (!getTransferInProgress())
    {
      sendCommandReply("ABOR", Param, 226);
      return;
    }

    abortTransfer();
    dataConnectionClosed(true);
    sendCommandReply("ABOR", Param, 426);
    FReplySent = false;
    sendCommandReply("ABOR", Param, 226);
  }

  protected final void processCommandAllo(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    long Size = 0;

    if (!(FAuthenticated))
    {
      sendCommandReply("ALLO", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("ALLO", Param, 550);
      return;
    }

    Size = SBStrUtils.strToInt64Def(Param, -1);
    if (Size == -1)
    {
      sendCommandReply("ALLO", Param, 501);
      return;
    }

    // allocation is allowed unless the application refuses it
    TSBBoolean.assign(true).fpcDeepCopy(Success);
    if (FOnFileAllocate.method.code != null)
      FOnFileAllocate.invoke(this, Size, Success);
    if (TSBBoolean.not(Success))
    {
      sendCommandReply("ALLO", Param, 452);
      return;
    }
    FAllocateSize = Size;
    sendCommandReply("ALLO", Param, 200);
  }

  protected final void processCommandStor(String Param)
  {
    TSBBoolean Success = new TSBBoolean();
    TSBInteger ErrorCode = new TSBInteger();

    if (!(FAuthenticated))
    {
      sendCommandReply("STOR", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("STOR", Param, 550);
      return;
    }

    // now let the application prepare to store the file
    TSBBoolean.assign(false).fpcDeepCopy(Success);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnFileStoreRequest.method.code != null)
      FOnFileStoreRequest.invoke(this, Param, ErrorCode);
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      // in this case here we must notify the client application about
      // error. Application should determine the error and return it
      // to client's FTP software.
      sendCommandReply("STOR", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
      return;
    }

    // now we have an uploading session. Let's open a receiving port
    doDataConnectionNeeded(Success);
    if (!(TSBBoolean.assign((Success))))
    {
      // here we need to close the connection and notify the event handler
      abortTransfer();
      return;
    }

    FReplySent = false;
    prepareTransfer();
    if (FAllocateSize > 0)
      FTransferSize = FAllocateSize;
    FUploadInProgress = true;
  }

}
