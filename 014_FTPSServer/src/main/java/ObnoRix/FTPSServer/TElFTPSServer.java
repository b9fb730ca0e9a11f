package ObnoRix.FTPSServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSSLServer;
import org.freepascal.rtl.system;

public class TElFTPSServer extends TSBBaseObject 
{
	protected boolean FActive;

	protected boolean FAuthenticated;

	protected String FUsername;

	protected String FSystemType;

	protected String FLastCommand;

	protected String FLastTransferCommand;

	protected boolean FWasRNFR;

	protected String FRenameFrom;

	protected boolean FPassiveMode;

	protected boolean FExtPassiveOnly;

	protected boolean FASCIIMode;

	protected boolean FCurrentASCIIMode;

	protected boolean FUseUTF8;

	protected TElFTPSServerMessageTable FMessageTable;

	protected byte[] FCommandSpool;

	protected byte[] FReplySpool;

	protected byte[] FReplySSLSpool;

	protected byte[] FDataInSpool;

	protected byte[] FDataInSSLSpool;

	protected byte[] FDataOutSpool;

	protected byte[] FDataOutSSLSpool;

	protected byte[] FTransferSpool;

	protected int FTransferBlockSize;

	protected int FTransferListItems;

	protected boolean FTransferAborted;

	protected boolean FTransferFinished;

	protected boolean FTransferDataFinished;

	protected boolean FListInProgress;

	protected boolean FListCompleted;

	protected boolean FTransferSizeKnown;

	protected long FTransferSize;

	protected long FAllocateSize;

	protected long FTransferProgress;

	protected boolean FDownloadInProgress;

	protected boolean FUploadInProgress;

	protected boolean FReplySent;

	protected boolean FImplicitSSL;

	protected int FSecurityOptions;

	protected boolean FControlChannelEncrypted;

	protected boolean FClearingControlChannel;

	protected boolean FDataChannelEncrypted;

	protected boolean FEncryptDataChannel;

	protected boolean FControlChannelClosed;

	protected TSBFTPSInternalConnectionStatus FDataChannelStatus;

	protected TElSSLServer FTplServer;

	protected TElSSLServer FCmdSSLServer;

	protected TElSSLServer FDataSSLServer;

	protected int FMLSDFileAttributes;

	protected TElFTPSServerFileInfo FTemporaryFileInfo;

	protected TNotifyEvent FOnOpen;

	protected TSBReceiveEvent FOnCmdReceive;

	protected TSBSendEvent FOnCmdSend;

	protected TSBReceiveEvent FOnDataReceive;

	protected TSBSendEvent FOnDataSend;

	protected TSBReceiveEvent FOnTransferDataNeeded;

	protected TSBSendEvent FOnTransferDataAvailable;

	protected TSBFTPSServerTransferProgressEvent FOnTransferProgress;

	protected TNotifyEvent FOnTransferCompleted;

	protected TNotifyEvent FOnAbortTransfer;

	protected TNotifyEvent FOnClose;

	protected TSBFTPSServerUsernameReceivedEvent FOnUsernameReceived;

	protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived;

	protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled;

	protected TSBFTPSServerCommandProcessedEvent FOnCommandProcessed;

	protected TSBFTPSServerPasswordAuthEvent FOnPasswordAuth;

	protected TSBFTPSServerBeforeSendReplyEvent FOnBeforeSendReply;

	protected TSBFTPSServerDirectoryRequestEvent FOnWorkingDirectoryRequest;

	protected TSBFTPSServerDirectoryRequestEvent FOnMakeDirectoryRequest;

	protected TSBFTPSServerDirectoryRequestEvent FOnRemoveDirectoryRequest;

	protected TSBFTPSServerRestartTransferRequestEvent FOnRestartTransferRequest;

	protected TSBFTPSServerDirectoryRequestEvent FOnChangeDirectoryRequest;

	protected TSBFTPSServerDataPortChangeEvent FOnDataPortChange;

	protected TSBFTPSServerPassiveModeRequestEvent FOnPassiveModeRequest;

	protected TSBFTPSServerDataConnectionNeededEvent FOnDataConnectionNeeded;

	protected TSBFTPSServerDataConnectionCloseEvent FOnDataConnectionClose;

	protected TSBFTPSServerDirectoryRequestEvent FOnFileListRequest;

	protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;

	protected TNotifyEvent FOnFileListCompleted;

	protected TSBFTPSServerInformationRequestEvent FOnStatusRequest;

	protected TSBFTPSServerFileRequestEvent FOnFileRetrieveRequest;

	protected TSBFTPSServerFileAllocateEvent FOnFileAllocate;

	protected TSBFTPSServerFileRequestEvent FOnFileStoreRequest;

	protected TSBFTPSServerFileRequestEvent FOnFileAppendRequest;

	protected TSBFTPSServerFileInfoNeededEvent FOnFileInfoNeeded;

	protected TSBFTPSServerFileRequestEvent FOnFileRemoveRequest;

	protected TSBFTPSServerFileRenameRequestEvent FOnFileRenameRequest;

	protected TSBFTPSServerEstablishSecureConnectionEvent FOnEstablishSecureConnection;

	protected TSBFTPSServerHostRequestEvent FOnHostRequest;

	protected TSBFTPSServerExtPassiveModeRequestEvent FOnExtPassiveModeRequest;

	protected TSBFTPSServerSiteCommandEvent FOnSiteCommand;

	public final boolean getTransferInProgress() 
	{
		boolean result = false;
		result = FDownloadInProgress || FUploadInProgress;
		return result;
	}

	/**
	 * FUseUTF8 picks the encoding, so this and convertStringToLocal must see the same flag for
	 * names to round-trip.
	 */
	protected final byte[] convertStringFromLocal(String St) 
	{
		byte[] result = new byte[0];
		if (!FUseUTF8)
			result = SBStrUtils.strToDefEncoding(St);
		else
			result = SBStrUtils.strToUTF8(St);
		return result;
	}

	protected final String convertStringToLocal(byte[] St) 
	{
		String result = "";
		if (!FUseUTF8)
			result = SBStrUtils.defEncodingToStr(St);
		else
			result = SBStrUtils.utf8ToStr(St);
		return result;
	}

	// Month abbreviations used in LIST output lines
	static String[] listLineForFile$$333$Monthes;

	static String open$$434$SB_EVAL_CONTENT_TPL;

	/**
	 * A null FileInfo yields the "total 8" header line instead of an entry.
	 */
	protected final String listLineForFile(TElFTPSServerFileInfo FileInfo) 
	{
		String result = "";
		String St = "";
		if (FileInfo != null) 
		{
			// Without attribute 32 (Unix permissions), entries get fixed modes: 0777, or 01777
			// with the sticky bit for type ordinal 1, the type written as "type=dir" in MLSD
			// lines.
			if (!FileInfo.attributeIncluded(32))
				if (FileInfo.getFileType().fpcOrdinal() != 1) 
				{
					result = SBFTPSCommon.unixPermissionsToStringRwx(0777);
				}
				else 
				{
					result = SBFTPSCommon.unixPermissionsToStringRwx(01777);
				}
			else
				result = SBFTPSCommon.unixPermissionsToStringRwx(FileInfo.getUnixPermissions());
			result = result + "    1";
			result = result + " user";
			result = result + "    ";
			result = result + " group";
			result = result + "     ";
			St = SBStrUtils.intToStr(FileInfo.getSize());
			// Size is right-aligned to 12 characters, so 1024 becomes eight spaces then "1024".
			// Longer values are not cut.
			while ((St == null ? 0 : St.length()) < 12)
				St = " " + St;
			result = result + St;
			result = result + " ";
			// The month is used as a zero-based index into Monthes, and the year is treated as an
			// offset from 1900.
			result = result + listLineForFile$$333$Monthes[FileInfo.getModificationDate().getMonth() + 1-1];
			result = result + " ";
			St = SBStrUtils.intToStr(FileInfo.getModificationDate().getDate());
			// The day of month is right-aligned to a width of 4.
			while ((St == null ? 0 : St.length()) < 4)
				St = " " + St;
			result = result + St;
			result = result + " ";
			result = result + SBStrUtils.intToStr(FileInfo.getModificationDate().getYear() + 1900);
			result = result + " ";
			result = result + FileInfo.getName();
			result = result + "\r\n";
		}
		else
			result = "total" + " " + SBStrUtils.intToStr(8) + "\r\n";
		return result;
	}

	/**
	 * Builds one MLSD line: each included fact as "name=value;", then a space and the name.
	 * FileInfo must not be null.
	 */
	protected final String mListLineForFile(TElFTPSServerFileInfo FileInfo) 
	{
		String result = "";
		result = "";
		if (FileInfo.attributeIncluded(4)) 
		{
			if (FileInfo.getFileType().fpcOrdinal() != 1) 
			{
				if (FileInfo.getFileType().fpcOrdinal() != 0) 
				{
					if (FileInfo.getFileType().fpcOrdinal() == 2) 
					{
						result = result + "type=cdir;";
					}
				}
				else
					result = result + "type=file;";
			}
			else
				result = result + "type=dir;";
		}
		// Size is omitted for type ordinal 1 entries even when attribute 1 is included.
		if (FileInfo.attributeIncluded(1) && FileInfo.getFileType().fpcOrdinal() != 1)
			result = result + "size=" + SBStrUtils.intToStr(FileInfo.getSize()) + ";";
		if (FileInfo.attributeIncluded(8))
			result = result + "modify=" + SBFTPSCommon.dateTimeToFTPTimeVal(FileInfo.getModificationDate()) + ";";
		if (FileInfo.attributeIncluded(16))
			result = result + "create=" + SBFTPSCommon.dateTimeToFTPTimeVal(FileInfo.getCreationDate()) + ";";
		if (FileInfo.attributeIncluded(32))
			result = result + "UNIX.mode=" + SBFTPSCommon.unixPermissionsToStringOct(FileInfo.getUnixPermissions()) + ";";
		result = result + " ";
		result = result + FileInfo.getName();
		result = result + "\r\n";
		return result;
	}

	/**
	 * Pulls control-channel bytes into FCommandSpool. In plain mode it reads directly; in
	 * encrypted mode it drives FCmdSSLServer. Closes the session once the control channel is
	 * reported closed.
	 */
	protected final void readCommandData() 
	{
		TSBInteger ReadSize = new TSBInteger();
		byte[] Buffer = new byte[0];
		int OldSize = 0;
		if (!FControlChannelEncrypted) 
		{
			// OnCmdReceive is offered at most 256 bytes and sets ReadSize to the count actually
			// read; only that many bytes are appended.
			ReadSize = TSBInteger.assign(256);
			OldSize = FCommandSpool != null ? FCommandSpool.length : 0;
			byte[][] spoolBox = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolBox,0);
			byte[][] spoolBox1 = spoolBox;
			spoolBox1[0] = Buffer;
			SBUtils.setLength(spoolBox1,TSBInteger.assign(ReadSize));
			Buffer = spoolBox1[0];
			((TSBReceiveEvent) FOnCmdReceive).invoke(this, Buffer,TSBInteger.assign(ReadSize),ReadSize);
			if (TSBInteger.greater(ReadSize,0)) 
			{
				byte[][] spoolBox2 = new byte[1][];
				system.fpc_initialize_array_dynarr(spoolBox2,0);
				byte[][] spoolBox3 = spoolBox2;
				spoolBox3[0] = FCommandSpool;
				SBUtils.setLength(spoolBox3,TSBInteger.assign(TSBInteger.plus(OldSize,ReadSize)));
				FCommandSpool = spoolBox3[0];
				SBUtils.sbMove(Buffer,0,FCommandSpool,OldSize,TSBInteger.assign(ReadSize));
			}
		}
		else 
		{
			// Once a clear-channel request has finished shutting down the TLS layer, the SSL
			// object is freed and later reads take the plain path. It returns early, so the closed
			// check below waits for the next call.
			if (FClearingControlChannel && !FCmdSSLServer.getActive()) 
			{
				Object[] sslBox = new Object[1];
				sslBox[0] = FCmdSSLServer;
				SBUtils.freeAndNil(sslBox);
				FCmdSSLServer = (TElSSLServer) sslBox[0];
				FControlChannelEncrypted = false;
				FClearingControlChannel = false;
				return;
			}
			FCmdSSLServer.dataAvailable();
			if (FControlChannelClosed) 
			{
				// The SSL server is closed and freed before the session close, so no encrypted
				// state outlives the control channel.
				FCmdSSLServer.close(true);
				Object[] sslBox = new Object[1];
				sslBox[0] = FCmdSSLServer;
				SBUtils.freeAndNil(sslBox);
				FCmdSSLServer = (TElSSLServer) sslBox[0];
				FControlChannelEncrypted = false;
			}
		}
		if (FControlChannelClosed)
			close();
	}

	/**
	 * Splits the spool into LF-terminated commands and passes each to processCommand; an
	 * unterminated tail stays in the spool for the next read.
	 */
	protected final void processCommandData() 
	{
		int start=0,pos=0,end=0,length=0;
		int ch = 0;
		start = 0;
		pos = 0;
		length = FCommandSpool != null ? FCommandSpool.length : 0;
		while (length > pos) 
		{
			if ((FCommandSpool[pos] & 0xFF & 0xFF) != 10) 
			{
				pos = pos + 1;
				continue;
			}
			// Trailing CR and LF bytes are trimmed back toward start. For "CWD a\r\n" at start 0,
			// the LF is at 6 and end stops at 4, so processCommand gets 5 bytes. A bare "\r\n"
			// leaves end below start, giving a zero-length command.
			end = (int)pos;
			while (end >= start) 
			{
				ch = FCommandSpool[end] & 0xFF & 0xFF;
				if (ch == 10 || ch == 13) 
				{
					end = (int)(end - 1);
				}
				else
					break;
			}
			processCommand(FCommandSpool,start,end-start + 1);
			// Whitespace after the line, as judged by isWhitespace, is skipped so start lands on
			// the next command's first byte.
			while (length > pos && SBFTPSCommon.isWhitespace((byte)(FCommandSpool[pos] & 0xFF & 0xFF)))
				pos = pos + 1;
			start = (int)pos;
		}
		// The unconsumed tail moves to the front before the spool is cut to length - start; if
		// everything was consumed, the spool becomes empty.
		if (length > start)
			SBUtils.sbMove(FCommandSpool,start,FCommandSpool,0,length - start);
		byte[][] spoolBox = new byte[1][];
		system.fpc_initialize_array_dynarr(spoolBox,0);
		byte[][] spoolBox1 = spoolBox;
		spoolBox1[0] = FCommandSpool;
		SBUtils.setLength(spoolBox1,length - start);
		FCommandSpool = spoolBox1[0];
	}

	/**
	 * The whole reply spool goes to OnCmdSend in one call and is then emptied. An empty spool
	 * raises no event.
	 */
	protected final void sendReplyData() 
	{
		int size = 0;
		size = FReplySpool != null ? FReplySpool.length : 0;
		if (size > 0) 
		{
			((TSBSendEvent) FOnCmdSend).invoke(this, FReplySpool);
			byte[][] spoolBox = new byte[1][];
			system.fpc_initialize_array_dynarr(spoolBox,0);
			byte[][] spoolBox1 = spoolBox;
			spoolBox1[0] = FReplySpool;
			SBUtils.setLength(spoolBox1,0);
			FReplySpool = spoolBox1[0];
		}
	}

	/**
	 * Monthes must be filled here, index 0 = "Jan" through 11 = "Dec", before listLineForFile
	 * runs.
	 */
	static 
	{
		String[] monthes = new String[12];
		system.fpc_initialize_array_unicodestring(monthes, 0);
		listLineForFile$$333$Monthes = monthes;
		open$$434$SB_EVAL_CONTENT_TPL = "Welcome to ObnoRix FTP server (this is an EVALUATION version that will expire in %d days)";
		listLineForFile$$333$Monthes[0] = "Jan";
		listLineForFile$$333$Monthes[1] = "Feb";
		listLineForFile$$333$Monthes[2] = "Mar";
		listLineForFile$$333$Monthes[3] = "Apr";
		listLineForFile$$333$Monthes[4] = "May";
		listLineForFile$$333$Monthes[5] = "Jun";
		listLineForFile$$333$Monthes[6] = "Jul";
		listLineForFile$$333$Monthes[7] = "Aug";
		listLineForFile$$333$Monthes[8] = "Sep";
		listLineForFile$$333$Monthes[9] = "Oct";
		listLineForFile$$333$Monthes[10] = "Nov";
		listLineForFile$$333$Monthes[11] = "Dec";
		fpc_init_typed_consts_helper();
	}
}
