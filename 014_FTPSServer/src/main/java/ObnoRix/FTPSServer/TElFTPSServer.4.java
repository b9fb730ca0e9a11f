package ObnoRix.FTPSServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;

public class TElFTPSServer extends TSBBaseObject
{
  protected boolean FAuthenticated;
  //whether the file is being transferred in ASCII mode
  protected boolean FASCIIMode;
  protected TElFTPSServerMessageTable FMessageTable;
  protected boolean FUploadInProgress;
  protected long FTransferSize;
  protected long FAllocateSize;
  protected boolean FReplySent;
  //last one-word command, used to display in replies
  protected String FLastCommand;
  protected boolean FWasRNFR;
  //filename set by RNFR
  protected String FRenameFrom;
  protected int FSecurityOptions;
  //attributes to be included in FEAT answer
  protected int FMLSDFileAttributes;
  //internal
  protected TElFTPSServerFileInfo FTemporaryFileInfo;
  protected TSBFTPSServerDirectoryRequestEvent FOnMakeDirectoryRequest;
  protected TSBFTPSServerDirectoryRequestEvent FOnRemoveDirectoryRequest;
  protected TSBFTPSServerRestartTransferRequestEvent FOnRestartTransferRequest;
  protected TSBFTPSServerDirectoryRequestEvent FOnChangeDirectoryRequest;
  protected TSBFTPSServerFileRequestEvent FOnFileAppendRequest;
  protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;
  protected TSBFTPSServerFileRequestEvent FOnFileRemoveRequest;
  protected TSBFTPSServerFileRenameRequestEvent FOnFileRenameRequest;
  protected TSBFTPSServerHostRequestEvent FOnHostRequest;


  protected final void processCommandAppe(TSBString Param)
  {
    TSBBoolean Success;

    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("APPE", "", 530);
      return;
    }
    if (getTransferInProgress())
    {
      sendCommandReply("APPE", TSBString.assign(Param), 550);
      return;
    }
    // Success starts false; unless doDataConnectionNeeded sets it, the transfer is aborted.
    Success = TSBBoolean.assign(false);
    // ErrorCode is preset to a nonzero value so the command fails when no handler is assigned or
    // the handler leaves it unchanged; the handler must set it to 0 to accept. The same preset is
    // used in every command below.
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    if (FOnFileAppendRequest.method.code != null) {
        ((TSBFTPSServerFileRequestEvent) FOnFileAppendRequest).invoke(this, TSBString.assign(Param), ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("APPE", TSBString.assign(Param), vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {

      doDataConnectionNeeded(Success);
      if (!TSBBoolean.assign(Success))

        abortTransfer();

      else
      {


        // FReplySent is reset before prepareTransfer so the reply for this transfer can be sent
        // again.
        FReplySent = false;
        prepareTransfer();
        // A positive FAllocateSize replaces the size set up for the transfer; zero or less leaves
        // it unchanged.
        if(FAllocateSize > 0)
        {
        	FTransferSize = FAllocateSize;
        }
        // The upload flag is set only after preparation, so a failed data connection never leaves
        // it set.
        FUploadInProgress = true;

      }
    }

  }

  protected final void processCommandCdup(String Param)
  {
    TSBString Dir;

    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("CDUP", "", 530);
      return;
    }
    // CDUP takes no argument; any text after it gives 501.
    if ((Param == null ? 0 : Param.length()) > 0)
    {
      sendCommandReply("CDUP", "", 501);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    // CDUP is handed to the change-directory handler as a change to "..", so one handler serves
    // both commands.
    Dir = TSBString.assign("..");
    if (FOnChangeDirectoryRequest.method.code != null) {
        ((TSBFTPSServerDirectoryRequestEvent) FOnChangeDirectoryRequest).invoke(this, Dir, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("CDUP", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("CDUP", Param, 250);
    }

  }

  protected final void processCommandSize(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    String Reply;

    Reply = "";
    if (!FAuthenticated)
    {
      sendCommandReply("SIZE", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("SIZE", "", 501);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    // In ASCII mode no handler is asked and ErrorCode keeps its nonzero preset, so SIZE is always
    // refused in that mode.
    if (!FASCIIMode)
    {
      FTemporaryFileInfo.setIncludedAttributes(1);
      doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
    }
    else
      FTemporaryFileInfo.setIncludedAttributes(0);

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("SIZE", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {

      // The handler accepts by zeroing ErrorCode but can still clear the Size flag to say the size
      // is unknown; that gives 550 rather than a wrong number.
      if (!FTemporaryFileInfo.attributeIncluded(1))

        sendCommandReply("SIZE", Param, 550);

      else
      {


        Reply = SBStrUtils.intToStr(FTemporaryFileInfo.getSize());
        sendReply(213, Reply, "SIZE", false);

      }
    }

  }

  protected final void processCommandMdtm(String Param)
  {
  	TSBInteger ErrorCode = new TSBInteger();

    String Reply;

    Reply = "";
    if (!FAuthenticated)
    {
      sendCommandReply("MDTM", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("MDTM", "", 501);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    FTemporaryFileInfo.setIncludedAttributes(8);
    doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("MDTM", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {

      // As with SIZE, a handler that clears the Modify flag without failing gets 550.
      if (!FTemporaryFileInfo.attributeIncluded(8))

        sendCommandReply("MDTM", Param, 550);

      else
      {


        Reply = SBFTPSCommon.dateTimeToFTPTimeVal(FTemporaryFileInfo.getModificationDate());
        sendReply(213, Reply, "MDTM", false);

      }
    }

  }

  protected final void processCommandMkd(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBString Dir;

    String Msg;

    Msg = "";
    if (!FAuthenticated)
    {
      sendCommandReply("MKD", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("MKD", "", 501);
      return;
    }
    Dir = TSBString.assign(Param);
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnMakeDirectoryRequest.method.code != null) {
        ((TSBFTPSServerDirectoryRequestEvent) FOnMakeDirectoryRequest).invoke(this, Dir, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("MKD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      Msg = FMessageTable.getMessage(257, FLastCommand);
      // The handler gets the Dir wrapper, so a value it stores there is the one put in place of
      // %dir%.
      if (SBStrUtils.stringIndexOf(Msg, "%dir%") >=  1)
        Msg = SBStrUtils.stringReplace(Msg, "%dir%", TSBString.assign(Dir));
      sendReply(257, Msg, FLastCommand, false);
    }

  }

  protected final void processCommandRmd(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();
    TSBString Dir;

    if (!FAuthenticated)
    {
      sendCommandReply("RMD", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("RMD", "", 501);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    Dir = TSBString.assign(Param);
    if (FOnRemoveDirectoryRequest.method.code != null) {
        ((TSBFTPSServerDirectoryRequestEvent) FOnRemoveDirectoryRequest).invoke(this, Dir, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("RMD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("RMD", Param, 250);
    }

  }

  protected final void processCommandDele(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("DELE", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("DELE", "", 501);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnFileRemoveRequest.method.code != null) {
	    ((TSBFTPSServerFileRequestEvent) FOnFileRemoveRequest).invoke(this, Param, ErrorCode);
	  }

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
    	sendCommandReply("DELE", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("DELE", Param, 250);
    }

  }

  protected final void processCommandRnfr(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("RNFR", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("RNFR", "", 501);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);

    // Without a file-info handler ErrorCode stays nonzero, so RNFR is refused and no RNTO can
    // follow.
    if (FOnFileInfoNeeded.method.code != null) {
      FTemporaryFileInfo.setIncludedAttributes(4);
      ((TSBFTPSServerFileInfoNeededEvent) FOnFileInfoNeeded).invoke(this, Param, FTemporaryFileInfo, ErrorCode);
    }

    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      sendCommandReply("RNFR", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      // The rename source is recorded only when RNFR succeeds, so a failed RNFR never leaves a
      // stale source for RNTO.
      FWasRNFR = true;
      FRenameFrom = Param;
      sendCommandReply("RNFR", Param, 350);
    }

  }

  protected final void processCommandRnto(String Param)
  {
    TSBInteger ErrorCode = new TSBInteger();

    if (!FAuthenticated)
    {
      sendCommandReply("RNTO", "", 530);
      return;
    }
    if ((Param == null ? 0 : Param.length()) == 0)
    {
      sendCommandReply("RNTO", "", 501);
      return;
    }
    if (!FWasRNFR)
    {
      sendCommandReply("RNTO", "", 503);
      return;
    }
    TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
    if (FOnFileRenameRequest.method.code != null) {
    	((TSBFTPSServerFileRenameRequestEvent) FOnFileRenameRequest).invoke(this, FRenameFrom,
      Param, ErrorCode);
    }
    if (TSBInteger.not_equal(ErrorCode, 0))
    {
      sendCommandReply("RNTO", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
    }
    else
    {
      sendCommandReply("RNTO", Param, 250);
    }
    // The RNFR state is cleared whether or not the rename worked, so each RNTO needs its own RNFR.
    // The early 530, 501 and 503 returns above keep it.
    FWasRNFR = false;
    FRenameFrom = "";

  }

  protected final void processCommandFeat(String Param)
  {
    String Features;

    Features = "";
    if (!FAuthenticated)
    {
      sendCommandReply("FEAT", "", 530);
      return;
    }

    if ((Param == null ? 0 : Param.length()) > 0)
    {
      sendCommandReply("FEAT", "", 501);
      return;
    }

    Features = FMessageTable.getMessage(211, "FEAT");
    // Multi-line reply: the first line is "211-", each feature line starts with a space, and the
    // last line is "211 END".
    Features = SBStrUtils.intToStr(211) + "-" + Features + "\r\n";
    Features = Features + " UTF8\r\n";

    if (FOnHostRequest.method.code != null)
        Features = Features + " HOST\r\n";
    // SIZE and MDTM are listed only when a file-info handler is assigned.
    if (FOnFileInfoNeeded.method.code != null)
    {
        Features = Features + " SIZE\r\n";
        Features = Features + " MDTM\r\n";
    }
    if (FOnRestartTransferRequest.method.code != null)
        Features = Features + " REST STREAM\r\n";

    Features = Features + " MLST ";
    // Facts whose bit is set in FMLSDFileAttributes get a "*": bit 4 for Type, 1 for Size, 8 for
    // Modify, 16 for Create. For example, 9 gives "Type,Size*,Modify*,Create".
    if ((FMLSDFileAttributes & 4) == 0)
      Features = Features + "Type,";
    else
      Features = Features + "Type*,";

    if ((FMLSDFileAttributes & 1) == 0)
      Features = Features + "Size,";
    else
      Features = Features + "Size*,";

    if ((FMLSDFileAttributes & 8) == 0)
      Features = Features + "Modify,";
    else
      Features = Features + "Modify*,";

    if ((FMLSDFileAttributes & 16) == 0)
      Features = Features + "Create";
    else
      Features = Features + "Create*";

    Features = Features + "\r\n MLSD\r\n";

    // AUTH and PBSZ are listed only when bits 2 and 4 are both set. Bit 16 adds SSL and TLS-C, bit
    // 32 adds TLS-P, and bit 8 adds CCC.
    if ((FSecurityOptions & 4) != 0 && (FSecurityOptions & 2) != 0)
    {
      Features = Features + " PBSZ\r\n";
      Features = Features + " AUTH TLS";
      if ((FSecurityOptions & 16) != 0)
      {
          Features = Features + ";SSL;TLS-C";
      }
      if ((FSecurityOptions & 32) != 0)
      {
        Features = Features + ";TLS-P";
      }
      Features = Features + "\r\n";
      if ((FSecurityOptions & 8) != 0)
          Features = Features + " CCC\r\n";
    }

    // PROT needs only bit 2. With both 16 and 32 the line is "PROT C;P;". With neither, no PROT
    // line is sent.
    if ((FSecurityOptions & 2) != 0)
    {
      if ((FSecurityOptions & 16) != 0 && (FSecurityOptions & 32) != 0)
          Features = Features + " PROT C;P;\r\n";
      else
        if ((FSecurityOptions & 16) != 0)
          
          Features = Features + " PROT C\r\n";
        else
        if ((FSecurityOptions & 32) != 0)
          
          Features = Features + " PROT P\r\n";
        
    }
    Features = Features + SBStrUtils.intToStr(211) + " END\r\n";

    sendReply(211, Features, "FEAT", true);

  }

}
