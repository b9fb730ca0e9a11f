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
	  protected boolean FAuthenticated;
	  protected boolean FASCIIMode;
	  protected TElFTPSServerMessageTable FMessageTable;
	  protected String FUsername;
	  protected boolean FWasRNFR;
	  /**
	   * Bits as used here: 2 enables PROT, 4 enables PBSZ, and AUTH needs both. 8 enables CCC. 16
	   * allows a clear data channel and 32 a protected one.
	   */
	  protected int FSecurityOptions;
	  protected boolean FControlChannelEncrypted;
	  protected boolean FEncryptDataChannel;
	  /**
	   * MLST fact bits: SIZE 1, TYPE 4, MODIFY 8, CREATE 16, UNIX.MODE 32.
	   */
	  protected int FMLSDFileAttributes;
	  protected TElFTPSServerFileInfo FTemporaryFileInfo;
	  protected boolean FUseUTF8;
	  protected TSBFTPSServerDirectoryRequestEvent FOnFileListRequest;
	  protected TSBFTPSServerFileListItemRequestEvent FOnFileListItemRequest;
	  protected TSBFTPSServerInformationRequestEvent FOnStatusRequest;
	  protected TSBFTPSServerHostRequestEvent FOnHostRequest;

	protected final void processCommandOpts(String Param)
	{
		String Cmd;
		TSBBoolean Success = new TSBBoolean();
		String Options;
		String Response;
		int pos;
		int start;

		Cmd = "";
		Options = "";
		pos = 0;
		start = 0;
		Response = "";
		if (!FAuthenticated)
			sendCommandReply("OPTS", "", 530);
		else
		{
			if (((Param == null) ? 0 : Param.length()) == 0)
				sendCommandReply("OPTS", "", 501);
			else
			{
				pos = 1;
				while ((pos - 1 < ((Param == null) ? 0 : Param.length())) && (Param.charAt( pos - 1) != (char)32))
					pos++;
				if (pos - 1 < ((Param == null) ? 0 : Param.length()))
				{
					Cmd = SBStrUtils.stringSubstring(Param, 1, pos - 1);
					// Positions are 1-based. For "UTF8 ON" the space gives pos 5, so Cmd = chars
					// 1..4 = "UTF8" and Options = 2 chars from 6 = "ON".
					Options = SBStrUtils.stringSubstring(Param, pos + 1, ((Param == null) ? 0 : Param.length()) - pos);
				}
				// No space, or a leading space, leaves Cmd empty, so the whole Param is taken as
				// the command with no options.
				if (((Cmd == null) ? 0 : Cmd.length()) == 0)
				{
					Cmd = Param;
					Options = "";
				}

				Cmd = SBStrUtils.upperCase(Cmd);
				Options = SBStrUtils.upperCase(Options);

				TSBBoolean.assign(false).fpcDeepCopy(Success);
				if (SBUtils.compareStr(Cmd, "MLST") == 0)
				{
					FMLSDFileAttributes = 0;
					pos = 1;
					start = pos;
					// Only facts followed by ';' are taken. With "TYPE;SIZE" only TYPE is set,
					// because the trailing fact has no terminator.
					while (pos - 1 < ((Options == null) ? 0 : Options.length()))
					{
						if (Options.charAt( pos - 1) == (char)59)
						{
							Cmd = SBStrUtils.stringSubstring(Options, start, pos - start);

							if (SBUtils.compareStr(Cmd, "TYPE") != 0)
							{
								if (SBUtils.compareStr(Cmd, "SIZE") != 0)
								{
									if (SBUtils.compareStr(Cmd, "MODIFY") != 0)
									{
										if (SBUtils.compareStr(Cmd, "CREATE") != 0)
										{
											if (SBUtils.compareStr(Cmd, "UNIX.MODE") == 0)
												FMLSDFileAttributes |= 32;
										}
										else
											FMLSDFileAttributes |= 16;
									}
									else
										FMLSDFileAttributes |= 8;
								}
								else
									FMLSDFileAttributes |= 1;

							}
							else
								FMLSDFileAttributes |= 4;
							start = pos + 1;
						}
						pos++;
					}
					// Facts are echoed in a fixed order (Type, Size, Modify, Create, UNIX.mode),
					// whatever order the client used. Unknown facts are dropped silently.
					Response = "MLST OPTS ";
					if ((FMLSDFileAttributes & 4) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Type;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 1) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Size;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 8) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Modify;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 16) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "Create;"); Response = ref[0];
					}
					if ((FMLSDFileAttributes & 32) != 0)
					{
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, Response, "UNIX.mode;"); Response = ref[0];
					}
					TSBBoolean.assign(true).fpcDeepCopy(Success);
				}
				else if (SBUtils.compareStr(Cmd, "UTF8") == 0)
					if (SBUtils.compareStr(Options, "ON") != 0)
					{
						if (SBUtils.compareStr(Options, "OFF") == 0)
						{
							FUseUTF8 = false;
							TSBBoolean.assign(true).fpcDeepCopy(Success);
							String ref[] = {Response}; system.fpc_unicodestr_concat(ref, "OPTS UTF8 ", FMessageTable.getMessage(200, "")); Response = ref[0];
						}
					}
					else
					{
						FUseUTF8 = true;
						TSBBoolean.assign(true).fpcDeepCopy(Success);
						String ref[] = {Response}; system.fpc_unicodestr_concat(ref, "OPTS UTF8 ", FMessageTable.getMessage(200, "")); Response = ref[0];
					}

				// Success stays false for any command other than MLST/UTF8 and for UTF8 options
				// other than ON/OFF, giving 501.
				if (!TSBBoolean.assign(Success))
					sendCommandReply("OPTS", Param, 501);
				else
					sendReply(200, Response, "OPTS", false);
			}
		}
	}

	protected final void processCommandHelp(String Param)
	{
		String HelpMessage;

		HelpMessage = "";
		if (((Param == null) ? 0 : Param.length()) > 0)
		{
			// Per-command text is looked up under "HELP <CMD>". An empty lookup falls back to the
			// generic "HELP" entry.
			String ref[] = {""}; system.fpc_unicodestr_concat(ref, "HELP ", SBStrUtils.upperCase(Param)); HelpMessage = FMessageTable.getMessage(214, ref[0]);
		}
		else
			HelpMessage = "";

		if (((HelpMessage == null) ? 0 : HelpMessage.length()) == 0)
			HelpMessage = FMessageTable.getMessage(214, "HELP");

		String ref[] = {HelpMessage}; system.fpc_unicodestr_concat_multi(ref, new String[] {String.valueOf(SBStrUtils.intToStr(214)), "-", HelpMessage}); HelpMessage = ref[0];

		// stringIndexOf is 1-based, so >= 1 means found.
		if (SBStrUtils.stringIndexOf(HelpMessage, "%code%") >= 1)
			HelpMessage = SBStrUtils.stringReplace(HelpMessage, "%code%", SBStrUtils.intToStr(214));

		this.sendReply(214, HelpMessage, "HELP", true);
	}

	protected final void processCommandStat(String Param)
	{
		TSBInteger ErrorCode = new TSBInteger();
		TSBString Status = new TSBString();
		TSBString Msg = new TSBString();

		if (!FAuthenticated)
			sendCommandReply("STAT", "", 530);
		else
		{
			if (((Param == null) ? 0 : Param.length()) == 0)
			{
				TSBString.assign("").fpcDeepCopy(Status);
				if (((TSBFTPSServerInformationRequestEvent)FOnStatusRequest).method.code != null)
					((TSBFTPSServerInformationRequestEvent)FOnStatusRequest).invoke(this, Status);
				if (SBStrUtils.sbLength(Status) <= 0)
					sendCommandReply("STAT", Param, 450);
				else
				{
					TSBString.assign(FMessageTable.getMessage(200, "STAT")).fpcDeepCopy(Msg);
					TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%param%", Param)).fpcDeepCopy(Msg);
					TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%status%", TSBString.assign(Status))).fpcDeepCopy(Msg);
					sendReply(200, TSBString.assign(Msg), "STAT", false);
				}
			}
			else
			{
				FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
				doFileInfoNeeded(Param, FTemporaryFileInfo, ErrorCode);
				if (!TSBInteger.not_equal(ErrorCode, 0))
				{
					// Bit 4 is the TYPE fact bit from OPTS MLST. If the returned info lacks it,
					// the path cannot be classified and 450 is sent.
					if (!FTemporaryFileInfo.attributeIncluded(4))
						sendCommandReply("STAT", Param, 450);
					else
					{
						// Ordinal 1 is answered with a full listing through the list events. Any
						// other type gets a single list line with 213.
						if (FTemporaryFileInfo.getFileType().fpcOrdinal() == 1)
						{
							// Both list handlers are needed. Without either one the reply is 450.
							if (((TSBFTPSServerDirectoryRequestEvent)FOnFileListRequest).method.code != null && ((TSBFTPSServerFileListItemRequestEvent)FOnFileListItemRequest).method.code != null)
							{
								TSBString.assign(Param).fpcDeepCopy(Msg);
								// The handler must set ErrorCode to 0 to go on; if it leaves this
								// preset value, that value goes through vfsCodeToFTPCode as the
								// reply.
								TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
								((TSBFTPSServerDirectoryRequestEvent)FOnFileListRequest).invoke(this, Msg, ErrorCode);
								if (!TSBInteger.not_equal(ErrorCode, 0))
								{
									TSBString.assign("").fpcDeepCopy(Status);
									do
									{
										// Reset on every item, since the handler fills the same
										// FTemporaryFileInfo each time.
										FTemporaryFileInfo.setIncludedAttributes(FMLSDFileAttributes);
										((TSBFTPSServerFileListItemRequestEvent)FOnFileListItemRequest).invoke(this, FTemporaryFileInfo, ErrorCode);
										if (TSBInteger.equal(ErrorCode, 0))
											TSBString.plus(Status, listLineForFile(FTemporaryFileInfo)).fpcDeepCopy(Status);
									}
									while (!TSBInteger.not_equal(ErrorCode, 0));
									TSBString.assign(FMessageTable.getMessage(212, "STAT")).fpcDeepCopy(Msg);
									TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%param%", Param)).fpcDeepCopy(Msg);
									TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%status%", TSBString.assign(Status))).fpcDeepCopy(Msg);
									sendReply(212, TSBString.assign(Msg), "STAT", false);
								}
								else
									sendCommandReply("STAT", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
							}
							else
								sendCommandReply("STAT", Param, 450);
						}
						else
						{
							TSBString.assign(listLineForFile(FTemporaryFileInfo)).fpcDeepCopy(Status);
							TSBString.assign(FMessageTable.getMessage(213, "STAT")).fpcDeepCopy(Msg);
							TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%param%", Param)).fpcDeepCopy(Msg);
							TSBString.assign(SBStrUtils.stringReplace(TSBString.assign(Msg), "%status%", TSBString.assign(Status))).fpcDeepCopy(Msg);
							sendReply(213, TSBString.assign(Msg), "STAT", false);
						}
					}
				}
				else
					sendCommandReply("STAT", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));
			}
		}
	}

	protected final void processCommandAuth(String Param)
	{
		String Cmd;

		Cmd = "";
		if (((Param == null) ? 0 : Param.length()) == 0)
			sendCommandReply("AUTH", "", 501);
		else
		{
			if ((FSecurityOptions & 4) == 0 || (FSecurityOptions & 2) == 0)
				sendCommandReply("AUTH", Param, 534);
			else
			{
				Cmd = SBStrUtils.upperCase(Param);
				if (SBUtils.compareStr(Cmd, "TLS") != 0)
				{
					if (SBUtils.compareStr(Cmd, "TLS-C") != 0)
					{
						if (SBUtils.compareStr(Cmd, "SSL") != 0 && SBUtils.compareStr(Cmd, "TLS-P") != 0)
							sendCommandReply("AUTH", Param, 504);
						else
						{
							if ((FSecurityOptions & 32) != 0)
							{
								// The 234 reply must go out in plaintext before the handshake
								// starts. Login is then reset, so USER/PASS must be repeated over
								// the secured channel.
								sendCommandReply("AUTH", Param, 234);
								establishCommandSSLSession();
								FAuthenticated = false;
								// SSL and TLS-P imply protected data and need bit 32, the same bit
								// PROT P needs. TLS-C implies clear data and needs bit 16, like
								// PROT C.
								FEncryptDataChannel = true;
							}
							else
								sendCommandReply("AUTH", Param, 534);
						}
					}
					else
					{
						if ((FSecurityOptions & 16) != 0)
						{
							sendCommandReply("AUTH", Param, 234);
							establishCommandSSLSession();
							FAuthenticated = false;
							FEncryptDataChannel = false;
						}
						else
							sendCommandReply("AUTH", Param, 534);
					}
				}
				else
				{
					sendCommandReply("AUTH", Param, 234);
					establishCommandSSLSession();
					// Plain TLS leaves the data channel protection as it was.
					FAuthenticated = false;
				}
			}
		}
	}

	protected final void processCommandPbsz(String Param)
	{
		if ((FSecurityOptions & 4) != 0)
		{
			if (((Param == null) ? 0 : Param.length()) != 0)
			{
				// Only a buffer size of "0" is accepted. Any other value gets 501.
				if (SBUtils.compareStr(Param, "0") == 0)
					sendCommandReply("PBSZ", Param, 200);
				else
					sendCommandReply("PBSZ", Param, 501);
			}
			else
				sendCommandReply("PBSZ", Param, 501);
		}
		else
			sendCommandReply("PBSZ", Param, 534);
	}

	protected final void processCommandProt(String Param)
	{
		if ((FSecurityOptions & 2) != 0)
		{
			if (((Param == null) ? 0 : Param.length()) != 0)
				if (SBUtils.compareStr(Param, "C") != 0)
				{
					if (SBUtils.compareStr(Param, "P") != 0)
						sendCommandReply("PROT", Param, 504);
					else
						if ((FSecurityOptions & 32) == 0)
							sendCommandReply("PROT", Param, 534);
						else
						{
							FEncryptDataChannel = true;
							sendCommandReply("PROT", Param, 200);
						}

				}
				else
					if ((FSecurityOptions & 16) == 0)
						sendCommandReply("PROT", Param, 534);
					else
					{
						FEncryptDataChannel = false;
						sendCommandReply("PROT", Param, 200);
					}

			else
				sendCommandReply("PROT", Param, 501);
		}
		else
			sendCommandReply("PROT", Param, 534);
	}

	protected final void processCommandCcc(String Param)
	{
		if (!FAuthenticated)
			sendCommandReply("OPTS", "", 530);
		else
		{
			if ((FSecurityOptions & 4) == 0 || (FSecurityOptions & 8) == 0)
				sendCommandReply("AUTH", Param, 534);
			else
			{
				if (((Param == null) ? 0 : Param.length()) <= 0)
				{
					if (!FControlChannelEncrypted)
						sendCommandReply("CCC", Param, 533);
					else
					{
						// The 200 reply is sent while the channel is still encrypted, and TLS is
						// cleared only afterwards.
						sendCommandReply("CCC", Param, 200);
						clearCommandSSLSession();
					}
				}
				else
					sendCommandReply("CCC", "", 501);
			}
		}
	}

	protected final void processCommandRein(String Param)
	{
		if (((Param == null) ? 0 : Param.length()) <= 0)
		{
			FAuthenticated = false;
			// ASCII is the type restored after reinitialization.
			FASCIIMode = true;
			FUsername = "";
			FWasRNFR = false;
			// An active transfer is aborted before the 220 reply. TLS state and data channel
			// protection are left as they are.
			if (getTransferInProgress())
			{
				abortTransfer();
				dataConnectionClosed(true);
			}
			sendCommandReply("REIN", Param, 220);
		}
		else
			sendCommandReply("REIN", Param, 501);
	}

	protected final void processCommandHost(String Param)
	{
		TSBInteger ErrorCode = new TSBInteger();
		if (((Param == null) ? 0 : Param.length()) == 0)
			sendCommandReply("HOST", "", 501);
		else
		{
			// With no handler, 250 is sent. A handler's code is sent verbatim as the reply code.
			TSBInteger.assign(250).fpcDeepCopy(ErrorCode);
			if (((TSBFTPSServerHostRequestEvent)FOnHostRequest).method.code != null)
				((TSBFTPSServerHostRequestEvent)FOnHostRequest).invoke(this, Param, ErrorCode);
			sendCommandReply("HOST", Param, TSBInteger.assign(ErrorCode));
		}
	}

	protected final void processCommandMode(String Param)
	{
		// Only stream mode is accepted, in either case. Any other mode gets 501, not 504.
		if (((Param == null) ? 0 : Param.length()) == 0 || system.fpc_unicodestr_compare_equal(SBStrUtils.upperCase(Param), "S") != 0)
			sendCommandReply("MODE", Param, 501);
		else
			sendCommandReply("MODE", Param, 200);
	}

}
