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

    protected final void processCommand(byte[] Command, int Index, int Size)
    {
        TSBBoolean Ignore = new TSBBoolean();
        byte[] TmpBuf = new byte[0];
        String Cmd = "";
        String Param = "";
        int CmdSize = 0;
        SBUtils.checkLicenseKey();
        // skip leading Telnet control bytes
        for (CmdSize = 0; (Size > 0) && ((Command[Index] & 0xff) >= 240); Index++, Size--)
            ;
        // Index and Size already exclude the leading control bytes. The verb ends at the first
        // whitespace byte or at the end of the buffer.
        for (CmdSize = 0; (Size > CmdSize) && (SBFTPSCommon.isWhitespace(Command[Index + CmdSize])
                == false); CmdSize++)
            ;
        byte[][] cmdHolder = new byte[1][];
        cmdHolder[0] = TmpBuf;
        SBUtils.setLength(cmdHolder, CmdSize);
        TmpBuf = cmdHolder[0];
        SBUtils.sbMove(Command, Index, TmpBuf, 0, CmdSize);
        Cmd = SBUtils.stringOfBytes(TmpBuf);
        // Only the verb is upper-cased, so matching is case-insensitive while the parameter keeps
        // its case.
        Cmd = SBStrUtils.upperCase(Cmd);
        if (CmdSize < Size)
        {
            byte[][] argHolder = new byte[1][];
            argHolder[0] = TmpBuf;
            // The parameter starts exactly one byte after the verb. Any extra separators stay at
            // its front. For "CWD docs" with Size 8, CmdSize is 3 and 4 bytes are copied from
            // Index + 4.
            SBUtils.setLength(argHolder, Size - CmdSize - 1);
            TmpBuf = argHolder[0];
            SBUtils.sbMove(Command, Index + CmdSize + 1, TmpBuf, 0, Size - CmdSize - 1);
            // trim trailing whitespace from the parameter
            for (CmdSize = (TmpBuf != null) ? TmpBuf.length : 0; (CmdSize > 0) && SBFTPSCommon.isWhitespace(TmpBuf[CmdSize - 1]);
                 CmdSize--)
                ;
            byte[][] paramHolder = new byte[1][];
            paramHolder[0] = TmpBuf;
            // This cuts the copy to its length without trailing whitespace. An all-whitespace tail
            // gives an empty parameter.
            SBUtils.setLength(paramHolder, CmdSize);
            TmpBuf = paramHolder[0];
            Param = convertStringToLocal(TmpBuf);
        }
        else
            Param = "";
        // This is cleared before any handler runs, so the flag reflects only replies to this
        // command.
        FReplySent = false;
        FLastCommand = Cmd;
        if (((TSBFTPSServerCommandReceivedEvent) FOnCommandReceived).method.code != null)
        {

            // The hook may set Ignore to take over the command completely. In that case no
            // built-in handling or reply happens here.
            TSBBoolean.assign(false).fpcDeepCopy(Ignore);
            ((TSBFTPSServerCommandReceivedEvent) FOnCommandReceived).invoke(this, Cmd, Param, Ignore);
            if (TSBBoolean.assign(Ignore))
                return;
        }
        // Any command other than RNTO cancels a pending rename. This runs after the
        // received-command hook, so a command that the hook ignores leaves the rename pending.
        if (FWasRNFR && (SBUtils.compareStr(Cmd, "RNTO") != 0))
        {
            FWasRNFR = false;
            FRenameFrom = "";
        }
        if (SBUtils.compareStr(Cmd, "CWD") == 0)
            processCommandCwd(Param);
        else if (SBUtils.compareStr(Cmd, "PWD") == 0)
            processCommandPwd(Param);
        else if (SBUtils.compareStr(Cmd, "LIST") == 0)
            processCommandList(Param);
        else if (SBUtils.compareStr(Cmd, "DELE") == 0)
            processCommandDele(Param);
        else if (SBUtils.compareStr(Cmd, "ABOR") == 0)
            processCommandAbor(Param);
        else if (SBUtils.compareStr(Cmd, "MDTM") == 0)
            processCommandMdtm(Param);
        else if (SBUtils.compareStr(Cmd, "MKD") == 0)
            processCommandMkd(Param);
        else if (SBUtils.compareStr(Cmd, "NLST") == 0)
            processCommandNlst(Param);
        else if (SBUtils.compareStr(Cmd, "MLST") == 0)
            processCommandMlst(Param);
        else if (SBUtils.compareStr(Cmd, "MLSD") == 0)
            processCommandMlsd(Param);
        else if (SBUtils.compareStr(Cmd, "PASS") == 0)
            processCommandPass(Param);
        else if (SBUtils.compareStr(Cmd, "PASV") == 0)
            processCommandPasv(Param);
        else if (SBUtils.compareStr(Cmd, "PORT") == 0)
            processCommandPort(Param);
        else if (SBUtils.compareStr(Cmd, "QUIT") == 0)
            processCommandQuit(Param);
        else if (SBUtils.compareStr(Cmd, "RETR") == 0)
            processCommandRetr(Param);
        else if (SBUtils.compareStr(Cmd, "RMD") == 0)
            processCommandRmd(Param);
        else if (SBUtils.compareStr(Cmd, "RNFR") == 0)
            processCommandRnfr(Param);
        else if (SBUtils.compareStr(Cmd, "RNTO") == 0)
            processCommandRnto(Param);
        else if (SBUtils.compareStr(Cmd, "SIZE") == 0)
            processCommandSize(Param);
        else if (SBUtils.compareStr(Cmd, "ALLO") == 0)
            processCommandAllo(Param);
        else if (SBUtils.compareStr(Cmd, "STOR") == 0)
            processCommandStor(Param);
        else if (SBUtils.compareStr(Cmd, "APPE") == 0)
        {

            // APPE and EPSV take a string holder, so Param is copied into one first.
            TSBString string = new TSBString();
            TSBString.assign(Param).fpcDeepCopy(string);
            processCommandAppe(string);
        }
        else if (SBUtils.compareStr(Cmd, "TYPE") == 0)
            processCommandType(Param);
        else if (SBUtils.compareStr(Cmd, "USER") == 0)
            processCommandUser(Param);
        else if (SBUtils.compareStr(Cmd, "HELP") == 0)
            processCommandHelp(Param);
        else if (SBUtils.compareStr(Cmd, "NOOP") == 0)
            processCommandNoop(Param);
        else if (SBUtils.compareStr(Cmd, "CDUP") == 0)
            processCommandCdup(Param);
        else if (SBUtils.compareStr(Cmd, "STAT") == 0)
            processCommandStat(Param);
        else if (SBUtils.compareStr(Cmd, "SYST") == 0)
            processCommandSyst(Param);
        else if (SBUtils.compareStr(Cmd, "REST") == 0)
            processCommandRest(Param);
        else if (SBUtils.compareStr(Cmd, "FEAT") == 0)
            processCommandFeat(Param);
        else if (SBUtils.compareStr(Cmd, "HOST") == 0)
            processCommandHost(Param);
        else if (SBUtils.compareStr(Cmd, "OPTS") == 0)
            processCommandOpts(Param);
        else if (SBUtils.compareStr(Cmd, "AUTH") == 0)
            processCommandAuth(Param);
        else if (SBUtils.compareStr(Cmd, "PBSZ") == 0)
            processCommandPbsz(Param);
        else if (SBUtils.compareStr(Cmd, "PROT") == 0)
            processCommandProt(Param);
        else if (SBUtils.compareStr(Cmd, "CCC") == 0)
            processCommandCcc(Param);
        else if (SBUtils.compareStr(Cmd, "REIN") == 0)
            processCommandRein(Param);
        else if (SBUtils.compareStr(Cmd, "MODE") == 0)
            processCommandMode(Param);
        else if (SBUtils.compareStr(Cmd, "EPRT") == 0)
            processCommandEPrt(Param);
        else if (SBUtils.compareStr(Cmd, "EPSV") == 0)
        {

            TSBString string = new TSBString();
            TSBString.assign(Param).fpcDeepCopy(string);
            processCommandEPsv(string);
        }
        else if (SBUtils.compareStr(Cmd, "SITE") == 0)
            processCommandSite(Param);
        else
        {

            // For an unknown verb the client gets 502 unless the unhandled-command hook sets
            // Ignore.
            TSBBoolean.assign(false).fpcDeepCopy(Ignore);
            if (((TSBFTPSServerCommandUnhandledEvent) FOnCommandUnhandled).method.code != null)
            {

                ((TSBFTPSServerCommandUnhandledEvent) FOnCommandUnhandled).invoke(this, FLastCommand, Param, Ignore);
            }
            if (TSBBoolean.not(Ignore))
                sendCommandReply(Cmd, Param, 502);
        }
    }

    protected final void processCommandNoop(String Param)
    {

        sendCommandReply("NOOP", Param, 200);
    }

    protected final void processCommandUser(String Param)
    {
        TSBBoolean Allow = new TSBBoolean();
        TSBBoolean NeedsPassword = new TSBBoolean();
        if (((Param == null) ? 0 : Param.length()) != 0)
        {

            // USER is refused with 534 unless the control channel is encrypted or bit 0 of
            // FSecurityOptions allows plain-text login.
            if (FControlChannelEncrypted || ((FSecurityOptions & 1) == 1))
            {
                // Defaults are deny and password required. With no handler, every USER gets 530.
                TSBBoolean.assign(false).fpcDeepCopy(Allow);
                TSBBoolean.assign(true).fpcDeepCopy(NeedsPassword);
                if (((TSBFTPSServerUsernameReceivedEvent) FOnUsernameReceived).method.code != null)
                {

                    ((TSBFTPSServerUsernameReceivedEvent) FOnUsernameReceived).invoke(this, Param, Allow, NeedsPassword);
                }
                if (!TSBBoolean.assign(Allow))
                {

                    sendCommandReply("USER", Param, 530);
                    FUsername = "";
                }
                else
                {
                    if (!TSBBoolean.not(NeedsPassword))
                    {
                        sendCommandReply("USER", Param, 331);

                    }
                    else
                    {

                        // No password is needed, so the session is authenticated here and PASS is
                        // not expected.
                        sendCommandReply("USER", Param, 230);
                        FAuthenticated = true;
                    }
                    // The name is stored only when the user is allowed. PASS treats an empty
                    // FUsername as "no USER yet".
                    FUsername = Param;
                }
            }
            else
                sendCommandReply("USER", Param, 534);

        }
        else

            sendCommandReply("USER", Param, 332);
    }

    protected final void processCommandPass(String Param)
    {
        TSBBoolean Allow = new TSBBoolean();
        // PASS without a previously accepted USER gets 503.
        if (!(((FUsername == null) ? 0 : FUsername.length()) != 0))
            sendCommandReply("PASS", "", 503);
        else

        {

            TSBBoolean.assign(false).fpcDeepCopy(Allow);
            if (((TSBFTPSServerPasswordAuthEvent) FOnPasswordAuth).method.code != null)
                ((TSBFTPSServerPasswordAuthEvent) FOnPasswordAuth).invoke(this, FUsername, Param, Allow);
            if (!TSBBoolean.assign(Allow))

            {

                // A rejected password clears the name, so the client must send USER again before
                // another PASS.
                FUsername = "";
                sendCommandReply("PASS", "", 530);

            }
            else

            {

                FAuthenticated = true;
                sendCommandReply("PASS", "", 230);
            }
        }
    }

    protected final void processCommandSyst(String Param)
    {
        String TypeReply = "";
        if (!FAuthenticated)
            sendCommandReply("SYST", "", 530);
        else

        {

            if (((Param == null) ? 0 : Param.length()) <= 0)
            {

                // The reply is FSystemType followed by " Type: L8". For example "UNIX" becomes
                // "UNIX Type: L8".
                String[] replyHolder = new String[1];
                replyHolder[0] = TypeReply;
                String[] partsHolder = new String[3];
                String[] partsAlias = partsHolder;
                String[] partsRef = partsAlias;
                partsRef[0] = FSystemType;
                partsRef[1] = " ";
                partsRef[2] = "Type: L8";
                system.fpc_unicodestr_concat_multi(replyHolder, partsHolder);
                TypeReply = replyHolder[0];
                sendReply(215, TypeReply, "SYST", false);

            }
            else
                sendCommandReply("SYST", "", 501);

        }
    }

    protected final void processCommandPwd(String Param)
    {
        TSBString CurDir = new TSBString();
        TSBInteger ErrorCode = new TSBInteger();
        String Msg = "";
        if (!FAuthenticated)
            sendCommandReply("PWD", "", 530);
        else

        {

            if (((Param == null) ? 0 : Param.length()) <= 0)
            {

                TSBString.assign("").fpcDeepCopy(CurDir);
                // The nonzero preset means that with no handler attached, or a handler that leaves
                // the code alone, PWD fails with the mapped code. A handler must set ErrorCode to
                // 0 for a 257 reply.
                TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
                if (((TSBFTPSServerDirectoryRequestEvent) FOnWorkingDirectoryRequest).method.code != null)
                    ((TSBFTPSServerDirectoryRequestEvent) FOnWorkingDirectoryRequest).invoke(this, CurDir, ErrorCode);
                if (!TSBInteger.not_equal(ErrorCode, 0))

                {

                    Msg = FMessageTable.getMessage(257, FLastCommand);
                    // The index is 1-based, so a value of 1 or more means the placeholder was
                    // found.
                    if (SBStrUtils.stringIndexOf(Msg, "%dir%") >= 1)
                    {

                        Msg = SBStrUtils.stringReplace(Msg, "%dir%", TSBString.assign(CurDir));
                    }
                    sendReply(257, Msg, FLastCommand, false);

                }
                else

                    sendCommandReply("PWD", "", vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));

            }
            else
                sendCommandReply("PWD", "", 501);

        }
    }

    protected final void processCommandType(String Param)
    {
        String typeArg = "";
        char typeChar = (char) 0;
        if (!FAuthenticated)
            sendCommandReply("TYPE", "", 530);
        else

        {

            if (((Param == null) ? 0 : Param.length()) != 0)
            {

                typeChar = system.upCase(Param.charAt(0));
                if (((Param == null) ? 0 : Param.length()) > 1)
                {

                    // A multi-character argument must be "<type> <arg>" with a space second. For
                    // example "A N" passes, while "AN" gets 501.
                    if ((((Param == null) ? 0 : Param.length()) < 3) || (Param.charAt(1) != ' '))
                    {

                        sendCommandReply("TYPE", Param, 501);
                        return;

                    }
                    // This takes everything from the third character on. "L 8" has length 3 and
                    // gives "8"; "A N" gives "N".
                    typeArg = SBStrUtils.stringSubstring(Param, 3, ((Param == null) ? 0 : Param.length()) - 2);
                }
                switch (typeChar)
                {
                    case 'A':
                    {
                        if ((((typeArg == null) ? 0 : typeArg.length()) != 0) && (SBUtils.compareStr(typeArg, "N") != 0))
                        {

                            sendCommandReply("TYPE", Param, 501);
                            return;
                        }
                        FASCIIMode = true;
                        break;
                    }
                    case 'I':
                    {
                        FASCIIMode = false;
                        break;
                    }
                    case 'L':
                    {
                        // Bare "L" leaves typeArg empty and is refused with 504. Only byte size 8
                        // is accepted, and the transfer mode is left unchanged.
                        if (SBUtils.compareStr(typeArg, "8") != 0)
                        {

                            sendCommandReply("TYPE", Param, 504);
                            return;
                        }
                        break;
                    }
                    default:
                    {
                        sendCommandReply("TYPE", Param, 504);
                        return;
                    }
                }
                sendCommandReply("TYPE", Param, 200);

            }
            else
                sendCommandReply("TYPE", "", 501);

        }
    }

    protected final void processCommandRest(String Param)
    {
        TSBBoolean Success = new TSBBoolean();
        String Msg = "";
        int idx = 0;
        long Size = 0L;
        if (!FAuthenticated)
            sendCommandReply("REST", "", 530);
        else

        {

            if (!(((Param == null) ? 0 : Param.length()) != 0))
                sendCommandReply("REST", "", 501);
            else

            {

                // Only plain digits are allowed, so signs, spaces and hex are refused before
                // conversion.
                for (idx = 1; idx <= ((Param == null) ? 0 : Param.length()); idx++)
                {

                    if ((Param.charAt(idx - 1) < '0') || (Param.charAt(idx - 1) > '9'))
                    {

                        sendCommandReply("REST", "", 501);
                        return;

                    }
                }
                // A digit string too large for a long fails conversion. The -1 default then turns
                // it into 501.
                Size = SBStrUtils.strToInt64Def(Param, -1L);
                if (Size != -1L)
                {

                    // Without a handler, or if the handler leaves Success false, REST is refused
                    // with 550.
                    TSBBoolean.assign(false).fpcDeepCopy(Success);
                    if (((TSBFTPSServerRestartTransferRequestEvent) FOnRestartTransferRequest).method.code != null)
                        ((TSBFTPSServerRestartTransferRequestEvent) FOnRestartTransferRequest).invoke(this, Size, Success);
                    if (!TSBBoolean.not(Success))

                    {

                        Msg = FMessageTable.getMessage(350, FLastCommand);
                        if (SBStrUtils.stringIndexOf(Msg, "%pos%") >= 1)
                        {

                            // The position is echoed as the client sent it, leading zeros
                            // included.
                            Msg = SBStrUtils.stringReplace(Msg, "%pos%", Param);
                        }
                        sendReply(350, Msg, FLastCommand, false);

                    }
                    else

                        sendCommandReply("REST", "", 550);

                }
                else

                    sendCommandReply("REST", "", 501);

            }
        }
    }

    protected final void processCommandQuit(String Param)
    {
        if (((Param == null) ? 0 : Param.length()) <= 0)
        {

            // The reply goes out before the connection is closed. QUIT with a parameter gets 500
            // and the session stays open.
            sendCommandReply("QUIT", Param, 221);
            close();

        }
        else

        {

            sendCommandReply("QUIT", Param, 500);
        }
    }

    protected final void processCommandCwd(String Param)
    {
        TSBInteger ErrorCode = new TSBInteger();
        TSBString Dir = new TSBString();
        if (!FAuthenticated)
            sendCommandReply("CWD", "", 530);
        else

        {

            if (!(((Param == null) ? 0 : Param.length()) != 0))
                sendCommandReply("CWD", "", 501);
            else

            {

                // As in PWD, the nonzero preset makes CWD fail unless the handler sets ErrorCode
                // to 0.
                TSBInteger.assign(104448).fpcDeepCopy(ErrorCode);
                TSBString.assign(Param).fpcDeepCopy(Dir);
                if (((TSBFTPSServerDirectoryRequestEvent) FOnChangeDirectoryRequest).method.code != null)
                    ((TSBFTPSServerDirectoryRequestEvent) FOnChangeDirectoryRequest).invoke(this, Dir, ErrorCode);
                if (!TSBInteger.not_equal(ErrorCode, 0))

                {

                    // The reply echoes the parameter as received, not the value the handler may
                    // have written to Dir.
                    sendCommandReply("CWD", Param, 250);

                }
                else

                    sendCommandReply("CWD", Param, vfsCodeToFTPCode(TSBInteger.assign(ErrorCode)));

            }
        }
    }

    protected boolean FAuthenticated;
    protected boolean FASCIIMode;
    protected TElFTPSServerMessageTable FMessageTable;
    protected boolean FReplySent;
    protected String FUsername;
    protected String FSystemType;
    protected String FLastCommand;
    /**
     * Set while an RNFR waits for its RNTO, and FRenameFrom holds the source name. Both are reset
     * by any other command.
     */
    protected boolean FWasRNFR;
    protected String FRenameFrom;
    /**
     * Bit 0 permits login over an unencrypted control channel.
     */
    protected int FSecurityOptions;
    protected boolean FControlChannelEncrypted;
    protected TSBFTPSServerUsernameReceivedEvent FOnUsernameReceived;
    protected TSBFTPSServerCommandReceivedEvent FOnCommandReceived;
    protected TSBFTPSServerCommandUnhandledEvent FOnCommandUnhandled;
    protected TSBFTPSServerPasswordAuthEvent FOnPasswordAuth;
    protected TSBFTPSServerDirectoryRequestEvent FOnWorkingDirectoryRequest;
    protected TSBFTPSServerRestartTransferRequestEvent FOnRestartTransferRequest;
    protected TSBFTPSServerDirectoryRequestEvent FOnChangeDirectoryRequest;

};
