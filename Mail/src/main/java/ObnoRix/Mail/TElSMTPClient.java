/*
 * Sends mail over SMTP on top of TElCommandSSLClient. open reads the 220 greeting, issues EHLO
 * (falling back to HELO) and records the extensions the server advertises; in explicit SSL mode it
 * then upgrades the link with STARTTLS and repeats EHLO. login authenticates by SASL, AUTH PLAIN
 * or AUTH LOGIN, chosen from those recorded extension flags. The send overloads reduce a message
 * object, MIME message, string list or stream to a sender, a recipient list and a positioned
 * stream, then run MAIL FROM and RCPT TO. The message goes either through DATA with dot-stuffing
 * or, when BINARYMIME and CHUNKING are both usable, through BDAT chunks. Outgoing bytes pass
 * through FSendBuffer, which open allocates and close empties, so sending needs an open
 * connection.
 */
package ObnoRix.Mail;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBSASL;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElReadCachingStream;
import ObnoRix.Base.TElSASLClient;
import ObnoRix.Base.TElSASLDigestMD5Client;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSASLSecurityLevel;
import ObnoRix.Base.TSBString;
import ObnoRix.MIME.EElMIMEError;
import ObnoRix.MIME.TElMailAddressGroup;
import ObnoRix.MIME.TElMailAddressList;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElSimpleMIMEMessage;
import ObnoRix.SSLClient.EElSSLCmdClientError;
import ObnoRix.SSLClient.TElCommandSSLClient;
import ObnoRix.SSLCommon.TSBSSLMode;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The extension flags and FExtSASLMechanisms are rewritten by every sendEHLO call, so they
 * describe the server only after open, and again after STARTTLS. FSendBuffer, FSendBufferOffset
 * and FSendBufferLastBytes form one write cache that the DATA and BDAT paths share.
 */
public class TElSMTPClient extends TElCommandSSLClient
{

    /**
     * When false, login returns without sending any AUTH command.
     */
    protected boolean FAllowAuthentication;
    /**
     * Together with the server's BINARYMIME and CHUNKING flags this selects sendChunked in place
     * of DATA. The constructor sets it false.
     */
    protected boolean FAllowBinaryMode;
    /**
     * Consulted only when FUseSSL is true. smImplicit enables TLS on FClient before the socket
     * opens. smExplicit makes open call establishSSLSession (STARTTLS) after the first EHLO.
     */
    protected TSBSSLMode FSSLMode;
    protected TSBCertificateValidity FValidity;
    protected int FReason;
    protected boolean FUseSSL;
    protected String FPassword;
    protected String FUsername;
    /**
     * ssEncrypted once the TLS client reports an active session, ssPlain otherwise. open resets it
     * to ssPlain before connecting.
     */
    protected TSBSMTPState FState;
    /**
     * Length of the read buffer for the message body on both send paths, and the upper bound of
     * each BDAT chunk. setBinaryChunkSize refuses values under 1024.
     */
    protected int FBinaryChunkSize;
    /**
     * Argument of EHLO and HELO. When empty, sendEHLO uses the local host name from FSocket.
     */
    protected String FDomain;
    protected TElStream FRecvStream;
    /**
     * Set by the doError override on any fatal error. establishSSLSession clears it and polls it
     * to stop waiting for the TLS handshake.
     */
    protected boolean FErrorOccured;
    /**
     * When true, both send paths drop the first Bcc header field (and its continuation lines)
     * before transmitting the header.
     */
    protected boolean FRemoveBCC;
    // Extensions section
    protected boolean FExtEHLOSupported;
    /**
     * Like the other FExt flags, this is cleared at the start of sendEHLO and set by parseEHLO
     * when the matching keyword is in the EHLO reply.
     */
    protected boolean FExtChunkingSupported;
    protected boolean FExtBinarySupported;
    protected boolean FExtSizeSupported;
    protected boolean FExtAuthPlainSupported;
    protected boolean FExtAuthLoginSupported;
    protected boolean FExtDSNSupported;
    protected boolean FExtStatusCodesSupported;
    protected boolean FExtSASLLoginSupported;
    /**
     * SASL mechanism names taken from the server's AUTH line, in server order, limited to the six
     * names parseEHLO checks. PLAIN and LOGIN only set their own flags and are never added here.
     */
    protected String[] FExtSASLMechanisms;

    protected boolean FExtStartTLSSupported;

    /**
     * Copied from the SASL client at the start of loginSASL.
     */
    protected TSBSASLSecurityLevel FSASLSecurityLevel;
    /**
     * Client-side enabled SASL mechanisms, stored as "Name=priority" entries so indexOfName and
     * value can look them up. The constructor adds three, each at priority 0.
     */
    protected TElStringList FSASLMechanismsList;
    /**
     * Taken from the EHLO SIZE keyword. It stays 0 when SIZE is absent or its argument is not an
     * integer.
     */
    protected int FMaxMessageSize;
    /**
     * Bitmask over SBSMTPClient.sdnSuccess, sdnFailure and sdnDelay that notifyOptionsToStr turns
     * into a NOTIFY value. 0 becomes "NEVER".
     */
    protected short FDSNOptions;
    /**
     * Must equal SBSMTPClient.srtFull or srtHeaders; any other value makes retTypeToStr throw when
     * DSN parameters are built.
     */
    protected short FDSNReturnType;
    protected TSBProgressEvent FOnProgress;
    protected TSBSMTPDSNEnvIDGenerateEvent FOnDSNEnvIDGenerate;
    protected TSBSMTPDSNOptionsEvent FOnDSNOptions;
    /**
     * Write cache. Its length is FSendBufferSize while a connection is open and 0 after
     * construction or close.
     */
    protected byte[] FSendBuffer;
    /**
     * Number of bytes queued in FSendBuffer and not yet handed to sendData.
     */
    protected int FSendBufferOffset;
    protected int FSendBufferSize;
    /**
     * Last two bytes queued by the array overload of putToCache, the older one in the high 8 bits.
     * 3338 equals 13*256+10, so that value means the data so far ends in CR then LF, which
     * sendCached and send test for.
     */
    protected short FSendBufferLastBytes;

    /**
     * Decides whether SASL can be used and returns the candidate mechanisms through List[0].
     * List[0] is always set, to an empty array when the method returns false early.
     */
    protected final boolean canUseSASL(String[][] List)
    {
        List[0] = null;
        boolean result = false;
        TElStringList ServerSASLMechanismsList = null;
        int I = 0;
        String[][] List_ref = List;
        String[] List_ref_ = new String[0];
        system.fpc_initialize_array_unicodestring(/* var */ List_ref_, /* const */ 0);
        List_ref[0] = List_ref_;
        result = false;
        // With no client-side mechanisms enabled, there is nothing to match against the server's
        // list.
        if (FSASLMechanismsList.getCount() == 0)
        {
            return result;
        }
        ServerSASLMechanismsList = new TElStringList();
        try
        {
            // Copies the EHLO-derived array into a TElStringList, the form compareSASLLists takes.
            for (I = 0; I <= (FExtSASLMechanisms != null ? FExtSASLMechanisms.length : 0) - 1; I++)
            {
                ServerSASLMechanismsList.add(FExtSASLMechanisms[I]);
            }
            // A non-empty result from compareSASLLists is the only case that returns true, and
            // authenticate passes that array straight to loginSASL.
            List[0] = SBSMTPClient.compareSASLLists(FSASLMechanismsList, ServerSASLMechanismsList);
            result = (((List[0] != null ? List[0].length : 0) > 0) ? true : false);
        }
        finally
        {
            // clean up section
            Object[] ServerSASLMechanismsList_ref = new Object[]{
                        ServerSASLMechanismsList
                    };
            // The temporary list is freed even if compareSASLLists throws.
            SBUtils.freeAndNil(ServerSASLMechanismsList_ref);
            ServerSASLMechanismsList = (TElStringList) ServerSASLMechanismsList_ref[0];

        }
        return result;
    }

    /**
     * Runs one SASL exchange. It sends AUTH with an optional initial response, then answers each
     * 334 challenge with a base64 line until the SASL client reports completion and the last reply
     * is not 334. Replies whose codes are not in AuthLoginSASLCodes surface as errors from
     * sendCmd.
     */
    protected final void loginSASL(String[] List, String AUserName, String APassword)
    {
        TElSASLClient SASLClient = null;
        byte[] Challenge = new byte[0];
        byte[] Response = new byte[0];
        byte[] Buffer = new byte[0];
        String Cmd = "";
        String Reply = "";
        int Result = 0;
        int Size = 0;
        // Both an empty candidate list and a null from createSASLClient end in the same "no common
        // mechanism" error.
        if ((List != null ? List.length : 0) == 0)
        {
            throw new EElSMTPError("No SASL mechanisms supported by both the client and the server");
        }

        SASLClient = SBSASL.createSASLClient(List);
        if (SASLClient == null)
        {
            throw new EElSMTPError("No SASL mechanisms supported by both the client and the server");
        }
        try
        {
            // Username and password are offered under four keys (UserName, Password, AuthID,
            // AccessToken), so whichever ones the created mechanism reads are filled.
            SASLClient.setValue("UserName", AUserName);
            SASLClient.setValue("Password", APassword);
            SASLClient.setValue("AuthID", AUserName);
            SASLClient.setValue("AccessToken", APassword);
            // Recorded before any traffic, so it reflects the chosen mechanism even if the
            // exchange later fails.
            FSASLSecurityLevel = SASLClient.getSecurityLevel();

            Challenge = new byte[0];
            Response = new byte[0];
            // For DIGEST-MD5 only: HTTP mode is switched off and the request URI becomes "smtp/"
            // followed by getAddress().
            if (SASLClient instanceof TElSASLDigestMD5Client)
		     {
		          ((TElSASLDigestMD5Client)(Object)SASLClient).setHTTPAuth(false);
		          TElSASLDigestMD5Client client = (TElSASLDigestMD5Client)(Object)SASLClient;
		          String String = "";
		          String[] String_ref = new String[1];
		          system.fpc_initialize_array_unicodestring(/* var */ String_ref, /* const */ 0);
		          String_ref[0] = String;
		          system.fpc_unicodestr_concat(String_ref, "smtp/", getAddress());
		          String = String_ref[0];
		          client.setRequestURI(String);
		     }

            // The first processChallenge call gets an empty challenge; a non-empty response
            // becomes an initial response sent on the AUTH line itself.
            byte[][] Response_ref = new byte[1][];
            system.fpc_initialize_array_dynarr(/* var */ Response_ref, /* const */ 0);
            SASLClient.processChallenge(Challenge, Response_ref);
            Response = Response_ref[0];
            if ((Response != null ? Response.length : 0) != 0)
            {
                Size = 0;

                byte[][] Buffer_ref = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Buffer_ref, /* const */ 0);
                Buffer_ref[0] = Buffer;
                int[] Size_ref = new int[1];
                Size_ref[0] = Size;
                // base64Encode is called first with Size 0 and an empty buffer to learn the output
                // length. After the buffer is sized to Size, a second call fills it.
                SBEncoding.base64Encode(Response, Buffer_ref, Size_ref, false);
                Buffer = Buffer_ref[0];
                Size = Size_ref[0];
                Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);
                if (Size > 0)
                {

                    byte[][] Buffer_ref1 = new byte[1][];
                    system.fpc_initialize_array_dynarr(/* var */ Buffer_ref1, /* const */ 0);
                    Buffer_ref1[0] = Buffer;
                    int[] Size_ref1 = new int[1];
                    Size_ref1[0] = Size;
                    SBEncoding.base64Encode(Response, Buffer_ref1, Size_ref1, false);
                    Buffer = Buffer_ref1[0];
                    Size = Size_ref1[0];
                }
                Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);

                byte[][] Response_ref2 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Response_ref2, /* const */ 0);
                Response_ref2[0] = Response;
                // The raw response is released as soon as its base64 form exists.
                SBUtils.releaseArray(Response_ref2);
                Response = Response_ref2[0];

                String[] Cmd_ref2 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ Cmd_ref2, /* const */ 0);
                Cmd_ref2[0] = Cmd;

                String[] Cmd_ref3 = new String[4];
                system.fpc_initialize_array_unicodestring(/* var */ Cmd_ref3, /* const */ 0);
                // The command takes the form "AUTH <mechanism> <base64 initial response>".
                Cmd_ref3[0] = "AUTH ";
                Cmd_ref3[1] = SASLClient.getMechanismName();
                Cmd_ref3[2] = " ";
                Cmd_ref3[3] = SBUtils.stringOfBytes(Buffer);
                system.fpc_unicodestr_concat_multi(/* var */ Cmd_ref2, /* array of */ Cmd_ref3);
                Cmd = Cmd_ref2[0];

                byte[][] Buffer_ref2 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Buffer_ref2, /* const */ 0);
                Buffer_ref2[0] = Buffer;
                SBUtils.releaseArray(Buffer_ref2);
                Buffer = Buffer_ref2[0];
                // Result keeps the numeric reply code; 334 keeps the loop below running even after
                // the client reports completion.
                Result = sendCmd(Cmd, SBSMTPClient.AuthLoginSASLCodes);

                String[] Cmd_ref5 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ Cmd_ref5, /* const */ 0);
                Cmd_ref5[0] = Cmd;
                // The command string is released once sent, since it carries encoded credentials.
                SBUtils.releaseString(Cmd_ref5);
                Cmd = Cmd_ref5[0];
            }
            else
            {
                // With no initial response, only "AUTH <mechanism>" is sent and the first
                // challenge arrives in the 334 reply.
                String Cmd_ref2 = "";
                String[] Cmd_ref3 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ Cmd_ref3, /* const */ 0);
                Cmd_ref3[0] = Cmd_ref2;
                system.fpc_unicodestr_concat(Cmd_ref3, "AUTH ", SASLClient.getMechanismName());
                Cmd_ref2 = Cmd_ref3[0];
                Result = sendCmd(Cmd_ref2, SBSMTPClient.AuthLoginSASLCodes);
            }
            // Reply holds the full last line read by sendCmd; only lines starting with "334 " are
            // mined for a challenge.
            Reply = FLastGotString;

            // Repeats while the mechanism still needs input or the server is still challenging. A
            // 334 after the client believes it is done still gets one more response.
            while ((!SASLClient.getComplete()) || (Result == 334))
            {
                // A 334 line with nothing after the code leaves Challenge empty, because Challenge
                // is released at the end of every round.
                if (SBStrUtils.stringStartsWith(Reply, "334 "))
                {
                    if (((Reply == null) ? 0 : (Reply).length()) > 4)
                    {
                        // Takes the text from the fifth character on, dropping "334 ", then
                        // decodes it with the same two-call sizing used for encoding.
                        Buffer = SBUtils.bytesOfString(SBStrUtils.stringSubstring(Reply, 5));
                        Size = 0;

                        byte[][] Challenge_ref = new byte[1][];
                        system.fpc_initialize_array_dynarr(/* var */ Challenge_ref, /* const */ 0);
                        Challenge_ref[0] = Challenge;
                        int[] Size_ref = new int[1];
                        Size_ref[0] = Size;
                        SBEncoding.base64Decode(Buffer, Challenge_ref, Size_ref);
                        Challenge = Challenge_ref[0];
                        Size = Size_ref[0];
                        Challenge = (byte[]) system.fpc_setlength_dynarr_generic(Challenge, new byte[Size], false, true);
                        if (Size > 0)
                        {
                            byte[][] Challenge_ref1 = new byte[1][];
                            system.fpc_initialize_array_dynarr(/* var */ Challenge_ref1, /* const */ 0);
                            Challenge_ref1[0] = Challenge;
                            int[] Size_ref1 = new int[1];
                            Size_ref1[0] = Size;
                            SBEncoding.base64Decode(Buffer, Challenge_ref1, Size_ref1);
                            Challenge = Challenge_ref1[0];
                            Size = Size_ref1[0];
                        }
                        Challenge = (byte[]) system.fpc_setlength_dynarr_generic(Challenge, new byte[Size], false, true);

                        byte[][] Buffer_ref2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(/* var */ Buffer_ref2, /* const */ 0);
                        Buffer_ref2[0] = Buffer;
                        SBUtils.releaseArray(Buffer_ref2);
                        Buffer = Buffer_ref2[0];
                    }
                }
                byte[][] Response_ref1 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Response_ref1, /* const */ 0);
                // The decoded challenge (or an empty one) is turned into the next response by the
                // SASL client.
                SASLClient.processChallenge(Challenge, Response_ref1);
                Response = Response_ref1[0];

                byte[][] Challenge_ref2 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Challenge_ref2, /* const */ 0);
                Challenge_ref2[0] = Challenge;
                // Challenge is cleared here so the next round starts empty unless the server sends
                // new data.
                SBUtils.releaseArray(Challenge_ref2);
                Challenge = Challenge_ref2[0];
                Size = 0;

                byte[][] Buffer_ref3 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Buffer_ref3, /* const */ 0);
                Buffer_ref3[0] = Buffer;
                int[] Size_ref1 = new int[1];
                Size_ref1[0] = Size;
                SBEncoding.base64Encode(Response, Buffer_ref3, Size_ref1, false);
                Buffer = Buffer_ref3[0];
                Size = Size_ref1[0];
                Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);
                if (Size > 0)
                {

                    byte[][] Buffer_ref4 = new byte[1][];
                    system.fpc_initialize_array_dynarr(/* var */ Buffer_ref4, /* const */ 0);
                    Buffer_ref4[0] = Buffer;
                    int[] Size_ref2 = new int[1];
                    Size_ref2[0] = Size;
                    SBEncoding.base64Encode(Response, Buffer_ref4, Size_ref2, false);
                    Buffer = Buffer_ref4[0];
                    Size = Size_ref2[0];
                }
                Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[Size], false, true);

                byte[][] Response_ref3 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Response_ref3, /* const */ 0);
                Response_ref3[0] = Response;
                SBUtils.releaseArray(Response_ref3);
                Response = Response_ref3[0];
                // Each continuation response is sent as a bare base64 line with no command word;
                // an empty response yields an empty line.
                Cmd = SBUtils.stringOfBytes(Buffer);

                byte[][] Buffer_ref5 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Buffer_ref5, /* const */ 0);
                Buffer_ref5[0] = Buffer;
                SBUtils.releaseArray(Buffer_ref5);
                Buffer = Buffer_ref5[0];

                Result = sendCmd(Cmd, SBSMTPClient.AuthLoginSASLCodes);

                String[] Cmd_ref3 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ Cmd_ref3, /* const */ 0);
                Cmd_ref3[0] = Cmd;
                SBUtils.releaseString(Cmd_ref3);
                Cmd = Cmd_ref3[0];
                Reply = FLastGotString;
            }
        }
        finally
        {
            // clean up section
            Object[] SASLClient_ref = new Object[]{
                        SASLClient
                    };
            // The SASL client is freed whether the exchange succeeds or throws.
            SBUtils.freeAndNil(SASLClient_ref);
            SASLClient = (TElSASLClient) SASLClient_ref[0];
        }
    }

    /**
     * Reads a multi-line EHLO reply into the FExt flags, FMaxMessageSize and FExtSASLMechanisms.
     * It relies on sendEHLO having cleared them first, since it only ever sets flags and appends.
     */
    protected final void parseEHLO(String AReply)
    {
        String S = "";
        String[] Schemes = new String[0];
        system.fpc_initialize_array_unicodestring(/* var */ Schemes, /* const */ 0);

        int I = 0;
        int J = 0;
        TElStringList SL = null;
        SL = new TElStringList();
        try
        {
            SL.setText(AReply);
            // Starts at index 1 because the first reply line carries the server greeting, not an
            // extension.
            for (I = 1; I <= SL.getCount() - 1; I++)
            {
                S = SL.getString(I);
                // Drops the first four characters, the reply code and its separator, so "250-DSN"
                // becomes "DSN". Trimming then allows padding around the keyword.
                S = SBStrUtils.stringSubstring(S, 5);
                S = SBStrUtils.stringTrim(S);
                // Example: "SIZE 10240000" sets the flag and stores 10240000 from the text after
                // the five-character prefix. "SIZE" with no argument does not match this branch,
                // so it leaves the flag false.
                if (SBStrUtils.stringStartsWith(S, "SIZE ", true))
                {
                    FExtSizeSupported = true;
                    FMaxMessageSize = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(S, 6), 0);
                }
                else if (SBStrUtils.stringEquals(S, "BINARYMIME", true))
                {
                    FExtBinarySupported = true;
                }
                else if (SBStrUtils.stringEquals(S, "CHUNKING", true))
                {
                    FExtChunkingSupported = true;
                }
                else if (SBStrUtils.stringEquals(S, "DSN", true))
                {
                    FExtDSNSupported = true;
                }
                else if (SBStrUtils.stringEquals(S, "STARTTLS", true))
                {
                    FExtStartTLSSupported = true;
                }
                else if (SBStrUtils.stringEquals(S, "ENHANCEDSTATUSCODES", true))
                {
                    FExtStatusCodesSupported = true;
                }
                else if (SBStrUtils.stringStartsWith(S, "AUTH ", true))
                {
                    // Example: "AUTH PLAIN LOGIN CRAM-MD5" splits into four words. J starts at 1
                    // to skip "AUTH", so PLAIN and LOGIN set their flags and CRAM-MD5 is appended
                    // to FExtSASLMechanisms.
                    Schemes = SBStrUtils.stringSplit(S, (char) 32, true);
                    for (J = 1; J <= (Schemes != null ? Schemes.length : 0) - 1; J++)
                    {
                        S = Schemes[J];
                        if (SBStrUtils.stringEquals(S, "PLAIN", true))
                        {
                            FExtAuthPlainSupported = true;
                        }
                        else if (SBStrUtils.stringEquals(S, "LOGIN", true))
                        {
                            FExtAuthLoginSupported = true;
                        }
                        else if (SBStrUtils.stringEquals(S, "DIGEST-MD5", true)
                                || SBStrUtils.stringEquals(S, "CRAM-MD5", true)
                                || SBStrUtils.stringEquals(S, "NTLM", true)
                                || SBStrUtils.stringEquals(S, "GSSAPI", true)
                                || SBStrUtils.stringEquals(S, "ANONYMOUS", true)
                                || SBStrUtils.stringEquals(S, "XOAUTH2", true))
                        {
                            FExtSASLLoginSupported = true;

                            String[] FExtSASLMechanisms_ref = FExtSASLMechanisms;
                            String[] FExtSASLMechanisms_ref1 = FExtSASLMechanisms;
                            // Grows the array by one, keeping the existing entries, and stores the
                            // mechanism in the new last slot. An AUTH line repeated in the reply
                            // appends its names again.
                            String[] FExtSASLMechanisms_ref2 = new String[((FExtSASLMechanisms_ref1 != null ? FExtSASLMechanisms_ref1.length : 0) + 1)];
                            system.fpc_initialize_array_unicodestring(/* var */ FExtSASLMechanisms_ref2, /* const */ 0);
                            FExtSASLMechanisms = (String[]) system.fpc_setlength_dynarr_generic(/* var */ FExtSASLMechanisms_ref, /* const */ FExtSASLMechanisms_ref2, false, true);

                            FExtSASLMechanisms[(FExtSASLMechanisms != null ? FExtSASLMechanisms.length : 0) - 1] = S;
                        }
                    }
                    String[][] Schemes_ref = new String[1][];
                    system.fpc_initialize_array_dynarr(/* var */ Schemes_ref, /* const */ 0);
                    Schemes_ref[0] = Schemes;
                    // The split result is released after each AUTH line.
                    SBUtils.releaseArray(Schemes_ref);
                    Schemes = Schemes_ref[0];
                }
            }

        }
        finally
        {
            // clean up section
            Object[] SL_ref = new Object[]{
                        SL
                    };
            // The line list is freed and the scratch string released even if parsing throws.
            SBUtils.freeAndNil(SL_ref);
            SL = (TElStringList) SL_ref[0];
            String[] S_ref = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ S_ref, /* const */ 0);
            S_ref[0] = S;
            SBUtils.releaseString(S_ref);
            S = S_ref[0];
        }
    }

    /**
     * Sends one BDAT chunk: the command line, then Count bytes of Data from Start, then waits for
     * the reply. Neither part is dot-checked, because BDAT states the byte count exactly.
     */
    protected final void sendChunk(byte[] Data, int Start, int Count, boolean Last) {
        byte[] Buffer = new byte[0];
        String Cmd = "";
        int Err = 0;
        StringBuilder SB = null;
        SB = new StringBuilder();
        // Example: Count 65536 with Last true gives "BDAT 65536 LAST" followed by CR LF.
        SB.append("BDAT ");
        SB.append(SBStrUtils.intToStr(Count));
        if (Last) {
            SB.append(" LAST");
        }
        SB.append("\r\n");
        Cmd = SB.toString();
        Object[] SB_ref = new Object[]{
                SB
        };
        SBUtils.freeAndNil(SB_ref);
        SB = (StringBuilder) SB_ref[0];
        Buffer = SBUtils.bytesOfString(Cmd);

        String[] Cmd_ref = new String[1];
        system.fpc_initialize_array_unicodestring(/* var */ Cmd_ref, /* const */ 0);
        Cmd_ref[0] = Cmd;
        SBUtils.releaseString(Cmd_ref);
        Cmd = Cmd_ref[0];
        // The command is queued ahead of the data so both go out together when flushCache runs.
        sendCached(Buffer, 0, (Buffer != null ? Buffer.length : 0), false);
        byte[][] Buffer_ref = new byte[1][];
        system.fpc_initialize_array_dynarr(/* var */ Buffer_ref, /* const */ 0);
        Buffer_ref[0] = Buffer;
        SBUtils.releaseArray(Buffer_ref);
        Buffer = Buffer_ref[0];
        sendCached(Data, Start, Count, false);
        // The cache must be flushed before getReply, or the chunk could sit unsent while the
        // client waits for the server.
        flushCache();
        Err = getReply();
        // Codes outside BDATAccCodes raise through checkReply. sendChunked catches the
        // EElSSLCmdClientError kind and sends RSET.
        checkReply((short) Err, SBSMTPClient.BDATAccCodes);
    }

    /**
     * BDAT variant of send. It issues MAIL FROM with BODY=BINARYMIME and RCPT TO for each
     * recipient, then sends the optional rebuilt header and the rest of the stream in chunks of at
     * most FBinaryChunkSize, marking the final chunk LAST. No DATA command is used.
     */
    protected final void sendChunked(String MailFrom, TElStringList RcptTo, TElStream Message)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBBoolean IncludeORCPT = new TSBBoolean();
        String Line = "";
        byte[] Buf = new byte[0];
        int I = 0;
        long Size = 0;
        long Sent = 0;
        long Total = 0;


        TElStringList Header = null;
        StringBuilder SB = null;
        // Any bytes left in the cache from an earlier transfer are discarded.
        FSendBufferOffset = 0;
        try
        {
            SB = new StringBuilder(50);

            try
            {
                SB.append("MAIL FROM: <");
                SB.append(MailFrom);
                // BODY=BINARYMIME is always declared here, and no SIZE parameter is sent on this
                // path.
                SB.append("> BODY=BINARYMIME");
                // When the server supports DSN, RET comes from FDSNReturnType and ENVID from
                // generateEnvid, which the OnDSNEnvIDGenerate handler may replace.
                if (FExtDSNSupported)
                {
                    SB.append(" RET=");
                    SB.append(retTypeToStr(FDSNReturnType));
                    SB.append(" ENVID=");
                    SB.append(generateEnvid(RcptTo));
                }
                sendCmd(SB.toString(), SBSMTPClient.FROMAccCodes);

                // One RCPT TO per recipient, in list order. The original address is xtext-encoded
                // into ORCPT when notifyOptionsToStr asks for it, which it always does.
                for (I = 0; I <= RcptTo.getCount() - 1; I++)
                {
                    SB.setLength(0);
                    SB.append("RCPT TO: <");
                    SB.append(RcptTo.getString(I));
                    SB.append((char) 62);
                    if (FExtDSNSupported)
                    {
                        SB.append(" NOTIFY=");
                        SB.append(notifyOptionsToStr(RcptTo.getString(I), FDSNOptions, IncludeORCPT));
                        if (TSBBoolean.assign(IncludeORCPT))
                        {
                            SB.append(" ORCPT=rfc822;");
                            SB.append(SBSMTPClient.encodeXtext(RcptTo.getString(I)));
                        }
                    }
                    sendCmd(SB.toString(), SBSMTPClient.RCPTAccCodes);
                }
            }
            finally
            {
                // clean up section
                Object[] SB_ref = new Object[]{
                        SB
                };
                SBUtils.freeAndNil(SB_ref);
                SB = (StringBuilder) SB_ref[0];
            }

            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            Sent = 0;

            // Total is the whole stream size, not the size from the current position. The header
            // adjustments below lower it by the bytes dropped.
            Total = SBStreams.streamSize(Message);

            // getHeaderFromStream leaves Message positioned just past the header's blank line, so
            // the body loop below starts at the body.
            if (FRemoveBCC) {
                Header = new TElStringList();
                try {
                    TByteArrayConst tbac = new TByteArrayConst();
                    TByteArrayConst.assign(system.fpc_ansistr_to_unicodestr(getHeaderFromStream(Message))).fpcDeepCopy(tbac);
                    Header.setText(SBUtils.stringOfBytes(tbac));
                    for (I = 0; I <= Header.getCount() - 1; I++) {
                        // Only the first field that starts with "BCC:" (case-insensitive) is
                        // removed; the loop breaks after it.
                        if (SBStrUtils.stringStartsWith(Header.getString(I), "BCC:", true)) {
                            // Each removed line also accounts for its CR LF. Example: a
                            // 20-character Bcc line lowers Total by 22.
                            Total -= (Header.getString(I).length() + 2);
                            Header.removeAt(I);
                            // Lines that start with a space (32) or tab (9) continue the removed
                            // field and are removed with it.
                            while ((Header.getCount() > I) && (((Header.getString(I)).length() > 0) && ((((Header.getString(I)).charAt(0) == (char) 32) || ((Header.getString(I)).charAt(0) == (char) 9))))) {
                                Total -= (Header.getString(I).length() + 2);
                                Header.removeAt(I);
                            }
                            break;
                        }
                    }
                    // Buf now holds the header text reassembled by the string list.
                    Buf = SBUtils.bytesOfString(Header.getText());
                } finally {
                    // clean up section
                    Object[] Header_ref = new Object[]{
                            Header
                    };
                    SBUtils.freeAndNil(Header_ref);
                    Header = (TElStringList) Header_ref[0];
                }

                // the cleaned header is sent first, then the rest of the stream
                doProgress(Total, Sent, Cancel);
                if (TSBBoolean.assign(Cancel)) {
                    close(true /* Silent */);
                    byte[][] Buf_ref = new byte[1][];
                    system.fpc_initialize_array_dynarr(/* var */ Buf_ref, /* const */ 0);
                    Buf_ref[0] = Buf;
                    SBUtils.releaseArray(Buf_ref);
                    Buf = Buf_ref[0];
                    return;
                }
                // The rebuilt header goes out in chunks. A chunk carries LAST only if it ends the
                // header and the stream is already at its end, i.e. the body is empty.
                while ((Buf != null ? Buf.length : 0) > Sent) {
                    Size = SBUtils.min(FBinaryChunkSize, (Buf != null ? Buf.length : 0) - Sent);
                    sendChunk(Buf, (int) Sent, (int) Size, (Sent + Size == (Buf != null ? Buf.length : 0)) && (Message.getLength() == Message.getPosition()));
                    Sent += Size;
                    doProgress(Total, Sent, Cancel);
                    if (TSBBoolean.assign(Cancel)) {
                        close(true /* Silent */);
                        byte[][] Buf_ref1 = new byte[1][];
                        system.fpc_initialize_array_dynarr(/* var */ Buf_ref1, /* const */ 0);
                        Buf_ref1[0] = Buf;
                        SBUtils.releaseArray(Buf_ref1);
                        Buf = Buf_ref1[0];
                        return;
                    }
                }
            }

            // Progress is reported once before the body, even when there was no header pass.
            doProgress(Total, Sent, Cancel);
            if (!TSBBoolean.assign(Cancel)) {
                // Buf is resized to FBinaryChunkSize and reused for every read.
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FBinaryChunkSize], false, true);
                for (; ; ) {
                    if (Message.getLength() <= Message.getPosition()) {
                        // If no byte at all has been sent, an empty LAST chunk is still required
                        // to finish the transaction.
                        if (Sent == 0) {
                            sendChunk(Buf, 0, 0, true);
                        }
                        byte[][] Buf_ref2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(/* var */ Buf_ref2, /* const */ 0);
                        Buf_ref2[0] = Buf;
                        SBUtils.releaseArray(Buf_ref2);
                        Buf = Buf_ref2[0];
                        return;
                    }
                    Size = Message.read(Buf, 0, Buf != null ? Buf.length : 0);
                    // LAST is set on the read that leaves the stream position at its size, so the
                    // loop ends on the next test without sending more.
                    sendChunk(Buf, 0, (int) Size, SBStreams.streamSize(Message) == SBStreams.streamPosition(Message));
                    Sent += Size;
                    doProgress(Total, Sent, Cancel);

                    if (TSBBoolean.assign(Cancel)) {
                        break;
                    }
                }
            }

            // Reached only when the progress handler sets Cancel, either before the body or after
            // a chunk. The connection is then dropped without QUIT.
            close(true /* Silent */);
            byte[][] Buf_ref3 = new byte[1][];
            system.fpc_initialize_array_dynarr(/* var */ Buf_ref3, /* const */ 0);
            Buf_ref3[0] = Buf;
            SBUtils.releaseArray(Buf_ref3);
            Buf = Buf_ref3[0];
        }
        catch (EElSSLCmdClientError E)
        {
            Line = FLastGotString;
            sendCmd("RSET", SBSMTPClient.RSETAccCodes);
            FLastGotString = Line;
            throw E;

        }
    }

    /**
     * Records fatal errors in FErrorOccured before normal error handling, so establishSSLSession
     * can notice a failed handshake.
     */
    @Override
    protected void doError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
    {
        if (Fatal)
        {
            FErrorOccured = true;
        }
        super.doError(Sender, ErrorCode, Fatal, Remote);
    }

    /**
     * Chooses one method in fixed order: SASL if the server listed SASL mechanisms and one is
     * shared with the client list, else AUTH PLAIN, else AUTH LOGIN. The latter two run only with
     * a non-empty username. EElSSLCmdClientError failures are rethrown as EElSMTPError prefixed
     * with "User authentication failed: ".
     */
    protected final void authenticate() {
        String[] List = new String[0];
        system.fpc_initialize_array_unicodestring(/* var */ List, /* const */ 0);
        String ErrMsg = "";
        int ErrCode = 0;

        try
        {
            try
            {
                // The do-while(false) gives a block that break can leave as soon as SASL has been
                // used.
                do
                {
                    // When SASL is advertised but no mechanism is shared, List stays empty and the
                    // code goes on to PLAIN or LOGIN.
                    if (FExtSASLLoginSupported)
                    {
                        String[][] List_ref = new String[1][];
                        system.fpc_initialize_array_dynarr(/* var */ List_ref, /* const */ 0);
                        List_ref[0] = List;
                        if (canUseSASL(List_ref))
                        {
                            List = List_ref[0];
                            loginSASL(List, getUsername(), getPassword());
                            break;
                        }
                        List = List_ref[0];
                    }
                    // With an empty username, neither PLAIN nor LOGIN is tried, and the method
                    // returns without authenticating and without an error.
                    if (FExtAuthPlainSupported && (!SBStrUtils.stringIsEmpty(getUsername())))
                    {
                        try
                        {
                            String String = "";
                            String[] String_ref1 = new String[1];
                            system.fpc_initialize_array_unicodestring(/* var */ String_ref1, /* const */ 0);
                            String_ref1[0] = String;
                            system.fpc_unicodestr_concat(String_ref1, "AUTH PLAIN ", encodeUsername(getUsername(), getPassword(), false));
                            String = String_ref1[0];
                            sendCmd(String, SBSMTPClient.AuthPlainAccCodes);
                        }
                        catch (EElSSLCmdClientError E)
                        {
                            ErrCode = E.getErrorCode();
                            ErrMsg = E.getMessage();
                            try
                            {

                                String String_ref1 = "";
                                String[] String_ref2 = new String[1];
                                system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
                                String_ref2[0] = String_ref1;
                                system.fpc_unicodestr_concat(String_ref2, "AUTH PLAIN ", encodeUsername(getUsername(), getPassword(), true));
                                String_ref1 = String_ref2[0];
                                sendCmd(String_ref1, SBSMTPClient.AuthPlainAccCodes);
                            }
                            catch (Exception e)
                            {
                                // When defaultExceptionHandler returns false, the retry's failure
                                // is reported with the first attempt's message and code. Otherwise
                                // the retry's exception propagates unchanged.
                                if (!SBUtils.defaultExceptionHandler(e))
                                {
                                    String ErrMsg_ref = "";
                                    String[] ErrMsg_ref1 = new String[1];
                                    system.fpc_initialize_array_unicodestring(/* var */ ErrMsg_ref1, /* const */ 0);
                                    ErrMsg_ref1[0] = ErrMsg_ref;
                                    system.fpc_unicodestr_concat(ErrMsg_ref1, "User authentication failed: ", ErrMsg);
                                    ErrMsg_ref = ErrMsg_ref1[0];
                                    throw new EElSMTPError(ErrMsg_ref, ErrCode);
                                }
                                else
                                {
                                    throw e;
                                }
                            }

                        }
                    }
                    else if (FExtAuthLoginSupported && (!SBStrUtils.stringIsEmpty(getUsername())))
                    {
                        // AUTH LOGIN takes three exchanges: the command, then the base64 username,
                        // then the base64 password, each checked against its own code set.
                        sendCmd("AUTH LOGIN", SBSMTPClient.AuthLoginAccCodes);
                        sendCmd(SBEncoding.base64EncodeString(getUsername(), true), SBSMTPClient.AuthLoginUserAccCodes);
                        sendCmd(SBEncoding.base64EncodeString(getPassword(), true), SBSMTPClient.AuthLoginPassAccCodes);
                    }
                }
                while (false);

                // This error is raised only when SASL was the server's sole offer and nothing
                // matched the client list.
                if ((FExtSASLLoginSupported) && (!FExtAuthPlainSupported) && (!FExtAuthLoginSupported) && ((List != null ? List.length : 0) == 0))
                {
                    throw new EElSMTPError("No SASL mechanisms supported by both the client and the server");
                }
            }
            finally
            {
                // clean up section
                if ((List != null ? List.length : 0) > 0)
                {

                    String[][] List_ref = new String[1][];
                    system.fpc_initialize_array_dynarr(/* var */ List_ref, /* const */ 0);
                    List_ref[0] = List;
                    SBUtils.releaseArray(List_ref);
                    List = List_ref[0];
                }
            }
        }
        catch (EElSSLCmdClientError E)
        {
            String ErrMsg_ref = "";
            String[] ErrMsg_ref1 = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ ErrMsg_ref1, /* const */ 0);
            ErrMsg_ref1[0] = ErrMsg_ref;
            system.fpc_unicodestr_concat(ErrMsg_ref1, "User authentication failed: ", E.getMessage());
            ErrMsg_ref = ErrMsg_ref1[0];
            throw new EElSMTPError(ErrMsg_ref, E.getErrorCode());
        }
    }

    /**
     * Builds the base64 AUTH PLAIN token. The standard form is username, NUL, username, NUL,
     * password, so the username serves as both authorization and authentication identity. With
     * UseWorkaround the leading field is dropped. Example: "bob" and "pw" give "bob\0bob\0pw",
     * encoded as "Ym9iAGJvYgBwdw==".
     */
    protected final String encodeUsername(String AUsername, String APassword, boolean UseWorkaround) {
        String result = "";
        String Temp = "";
        StringBuilder SB = null;
        if (!UseWorkaround) {
            SB = new StringBuilder(AUsername);
            SB.append((char) 0);
            SB.append(AUsername);
            SB.append((char) 0);
            SB.append(APassword);
            Temp = SB.toString();
            Object[] SB_ref = new Object[]{
                    SB
            };
            SBUtils.freeAndNil(SB_ref);
            SB = (StringBuilder) SB_ref[0];
            // The plain-text token is released right after encoding, since it holds the password.
            result = SBEncoding.base64EncodeString(Temp, false);

            String[] Temp_ref = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ Temp_ref, /* const */ 0);
            Temp_ref[0] = Temp;
            SBUtils.releaseString(Temp_ref);
            Temp = Temp_ref[0];
        } else {
            SB = new StringBuilder(AUsername);
            SB.append((char) 0);
            SB.append(APassword);
            Temp = SB.toString();
            Object[] SB_ref = new Object[]{
                    SB
            };
            SBUtils.freeAndNil(SB_ref);
            SB = (StringBuilder) SB_ref[0];
            result = SBEncoding.base64EncodeString(Temp, false);

            String[] Temp_ref = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ Temp_ref, /* const */ 0);
            Temp_ref[0] = Temp;
            SBUtils.releaseString(Temp_ref);
            Temp = Temp_ref[0];
        }
        return result;
    }

    /**
     * Clears only the authentication and SIZE flags; sendEHLO resets the full set.
     */
    protected final void initialize()
    {
        FExtAuthPlainSupported = false;
        FExtAuthLoginSupported = false;
        FExtSASLLoginSupported = false;
        FExtSizeSupported = false;
    }

    protected final void doProgress(long Total, long Current, TSBBoolean Cancel)
    {
        // Handlers are invoked only when assigned (method code not null). A handler can set Cancel
        // to stop a transfer.
        if (FOnProgress.method.code != null)
            FOnProgress.invoke(this, Total, Current, Cancel);
    }

    protected final void doDSNEnvIDGenerate(TElStringList RcptTo, TSBString EnvID)
    {
        // The handler receives the random 16-character ID in EnvID and may overwrite it.
        if (FOnDSNEnvIDGenerate.method.code != null)
            FOnDSNEnvIDGenerate.invoke(this, RcptTo, EnvID);
    }

    /**
     * The handler gets a one-element array holding the option bitmask, so it can change the NOTIFY
     * choice per recipient. The value is copied back only when a handler is assigned.
     */
    protected final void doDSNOptions(String RcptTo, short[] Options)
    {
        if (FOnDSNOptions.method.code != null)
        {
            short[] Options_c = new short[1];
            Options_c[0] = Options[0];
            FOnDSNOptions.invoke(this, RcptTo, Options_c);
            Options[0] = Options_c[0];
        }
    }

    // property access methods
    public final boolean getSASLMechanism(String Name)
    {
        boolean result = false;
        int N = 0;
        N = FSASLMechanismsList.indexOfName(Name);
        result = (N == -1) ? false : true;
        return result;
    }

    /**
     * Enabling an absent mechanism adds "Name=0". Disabling a present one removes it. Enabling one
     * already present leaves its priority untouched.
     */
    public final void setSASLMechanism(String Name, boolean Value)
    {
        int N = 0;
        N = FSASLMechanismsList.indexOfName(Name);
        if ((N == -1) && Value)
        {
            String String_ref1 = "";
            String[] String_ref2 = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
            String_ref2[0] = String_ref1;
            system.fpc_unicodestr_concat(String_ref2, Name, "=0");
            String_ref1 = String_ref2[0];
            FSASLMechanismsList.add(String_ref1);
        }
        if ((N >= 0) && (!Value))
        {
            FSASLMechanismsList.removeAt(N);
        }
    }

    /**
     * Returns 0 both for an entry whose value is 0 or not a number and for a name that is not in
     * the list.
     */
    protected final int getSASLMechanismPriority(String Name)
    {
        int result = 0;
        int N = 0;
        N = SBStrUtils.strToIntDef(FSASLMechanismsList.value(Name), 0);
        result = N;
        return result;
    }

    /**
     * Only existing entries change. The entry is removed and re-added as "Name=Value", so it moves
     * to the end of the list; "NTLM" set to 5 becomes "NTLM=5".
     */
    protected final void setSASLMechanismPriority(String Name, int Value)
    {
        int N = 0;
        N = FSASLMechanismsList.indexOfName(Name);
        if (N >= 0)
        {
            FSASLMechanismsList.removeAt(N);
            String String_ref1 = "";
            String[] String_ref2 = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
            String_ref2[0] = String_ref1;

            String[] String_ref3 = new String[3];
            system.fpc_initialize_array_unicodestring(/* var */ String_ref3, /* const */ 0);
            String_ref3[0] = Name;
            String_ref3[1] = "=";
            String_ref3[2] = SBStrUtils.intToStr(Value);
            system.fpc_unicodestr_concat_multi(/* var */ String_ref2, /* array of */ String_ref3);
            String_ref1 = String_ref2[0];
            FSASLMechanismsList.add(String_ref1);
        }
    }

    /**
     * Values below 1024 are silently ignored. Example: 512 leaves the size at its current value,
     * 4096 is accepted.
     */
    public final void setBinaryChunkSize(int Value)
    {
        if (Value != FBinaryChunkSize)
        {
            if (Value >= 1024)
            {
                FBinaryChunkSize = Value;
            }
        }
    }

    public final boolean getSSLActive()
    {
        boolean result = false;
        // Reads the recorded FState rather than querying FClient, so it reflects what open and
        // establishSSLSession last stored.
        result = (FState.fpcOrdinal() == 1) ? true : false;
        return result;
    }

    /**
     * Non-positive values are ignored. While connected, the buffer is reallocated and
     * FSendBufferOffset reset, so any bytes still queued are dropped. When not connected, open
     * applies the new size.
     */
    public final void setSendBufferSize(int Value)
    {
        if (Value != FSendBufferSize)
        {
            if (Value > 0)
            {
                FSendBufferSize = Value;
                if (FClient.getActive())
                {
                    FSendBufferOffset = 0;
                    FSendBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FSendBuffer, new byte[FSendBufferSize], false, true);
                }
            }
        }
    }

    /**
     * Appends every address of the list to List: plain addresses first, then each group's members.
     * Duplicates are kept, and a null or empty list adds nothing.
     */
    protected final void addAddresses(TElMailAddressList Addresses, TElStringList List)
    {
        int I = 0;
        int J = 0;
        TElMailAddressGroup Group = null;

        if ((Addresses == null) || (Addresses.getTotalCount() == 0))
        {
            return;
        }
        if (Addresses.getCount() != 0)
        {
            for (I = 0; I <= Addresses.getCount() - 1; I++)
            {
                List.add(Addresses.getAddress(I).getAddress());
            }
        }
        if (Addresses.getGroupsCount() != 0)
        {
            for (I = 0; I <= Addresses.getGroupsCount() - 1; I++)
            {
                Group = Addresses.getGroup(I);
                if (Group.getAddressesCount() != 0)
                {
                    for (J = 0; J <= Group.getAddressesCount() - 1; J++)
                    {
                        List.add(Group.getAddress(J).getAddress());
                    }
                }
            }
        }
    }

    /**
     * Queues Count bytes from Buffer at Offset. With CheckDots set, a dot that begins a line is
     * preceded by an extra dot, using FSendBufferLastBytes to see line breaks that ended an
     * earlier call.
     */
    protected final void sendCached(byte[] Buffer, int Offset, int Count, boolean CheckDots)
    {
        int P = 0;
        int Left = 0;
        int ChunkSize = 0;
        if (CheckDots)
        {
            Left = Count;
            P = SBSMTPClient.arrayIndexOf(Buffer, (byte) 46, Offset, Count);
            // A dot starts a line in three cases: it is the first byte and the data so far ended
            // in CR LF; it is the second byte, the first byte is LF and the previously queued byte
            // was CR; or the two bytes before it in Buffer are CR LF.
            while (P >= 0)
            {
                // a dot at the start of a line gets doubled
                if (((P == Offset) && ((FSendBufferLastBytes & 65535) == 3338))
                		|| ((P == Offset + 1) && (((Buffer[Offset] & 255) == 10) && ((FSendBufferLastBytes & 255) == 13)))
                		|| ((P > Offset + 1) && (((Buffer[P - 2] & 255) == 13) && ((Buffer[P - 1] & 255) == 10))))
                {
                    // The bytes before the dot are queued, then one extra dot. The original dot
                    // stays at the new Offset and goes out later, so ".b" after a line break is
                    // sent as "..b". Example: "a\r\n.b" from Offset 0 finds P 3 and queues
                    // "a\r\n", ".", then ".b".
                    ChunkSize = P - Offset;
                    if (ChunkSize != 0)
                    {
                        putToCache(Buffer, Offset, ChunkSize);
                        Offset += ChunkSize;
                        Left -= ChunkSize;
                    }
                    putToCache((byte) 46);
                }
                // Searching resumes just after the dot that was found.
                P = SBSMTPClient.arrayIndexOf(Buffer, (byte) 46, P + 1, Count - P - 1);
            }
            // Left becomes 0 only when the whole span has already been queued, so nothing remains
            // to append.
            if (Left == 0)
            {
                return;
            }
            putToCache(Buffer, Offset, Left);
        }
        else
        {
            putToCache(Buffer, Offset, Count);
        }
    }

    /**
     * Copies into FSendBuffer in pieces that fit, calling sendData each time the buffer fills, and
     * keeps FSendBufferLastBytes current. It needs the non-empty FSendBuffer that open allocates.
     */
    protected final void putToCache(byte[] Buffer, int Offset, int Count)
    {
        int ChunkSize = 0;
        while (Count > 0)
        {
            ChunkSize = SBUtils.min(Count, (FSendBuffer != null ? FSendBuffer.length : 0) - FSendBufferOffset);
            if (ChunkSize > 0)
            {
                SBUtils.sbMove(Buffer, Offset, FSendBuffer, FSendBufferOffset, ChunkSize);
                Offset += ChunkSize;
                FSendBufferOffset += ChunkSize;
                Count -= ChunkSize;

                // With at least two bytes in the buffer, both tracked bytes come from it. With
                // exactly one, the older byte is the previous last byte shifted into the high
                // half.
                if (FSendBufferOffset != 1)
                {
                    FSendBufferLastBytes = (short) (((FSendBuffer[FSendBufferOffset - 2] & 255) << 8 | (FSendBuffer[FSendBufferOffset - 1] & 255)) & 65535);
                }
                else
                {
                    FSendBufferLastBytes = (short) (((FSendBufferLastBytes & 65535) << 8 & 65280 | (FSendBuffer[0] & 255)) & 65535);
                }
            }
            // A full buffer is sent at once and reuse starts from offset 0.
            if ((FSendBuffer != null ? FSendBuffer.length : 0) == FSendBufferOffset)
            {
                sendData(FSendBuffer, 0, FSendBufferOffset);
                FSendBufferOffset = 0;
            }

        }
    }

    /**
     * Queues one byte, flushing first if the buffer is full. It does not update
     * FSendBufferLastBytes.
     */
    protected final void putToCache(byte B)
    {
        short B1 = (short) (B & 255);
        if ((FSendBuffer != null ? FSendBuffer.length : 0) == FSendBufferOffset)
        {
            flushCache();
        }
        FSendBuffer[FSendBufferOffset] = (byte) B1;
        FSendBufferOffset += 1;
    }

    /**
     * Sends whatever is queued; it does nothing when the cache is empty.
     */
    protected final void flushCache()
    {
        if (FSendBufferOffset != 0)
        {
            sendData(FSendBuffer, 0, FSendBufferOffset);
            FSendBufferOffset = 0;
        }
    }

    /**
     * Reads the header block byte by byte, up to and including the blank line that ends it, and
     * leaves Source positioned right after it. If the stream ends first, it restores the starting
     * position and returns an empty string.
     */
    protected final AnsistringClass getHeaderFromStream(TElStream Source) {
        AnsistringClass result = null;
        byte[] ch = new byte[0];
        int Len = 0;
        long Saved = 0;
        int R = 0;
        TElReadCachingStream CS;
        result = SBUtils.emptyAnsiString();
        Len = 0;
        Saved = Source.getPosition();
        ch = (byte[]) system.fpc_setlength_dynarr_generic(ch, new byte[1], false, true);
        CS = new TElReadCachingStream();
        try {
            CS.setStream(Source);
            for (; ; ) {
                R = CS.read(ch, 0, 1);
                // A short read means no terminator was found; Source goes back to where it
                // started.
                if (R != 1) {
                    try {
                        Source.setPosition(Saved);
                        result = SBUtils.emptyAnsiString();
                        break;
                    } catch (Exception e) {
                        if (!SBUtils.defaultExceptionHandler(e)) {
                            throw new EElMIMEError("Invalid MIME header");
                        } else {
                            throw e;
                        }
                    }
                }


                {
                    AnsistringClass[] result_ref2 = new AnsistringClass[1];
                    system.fpc_initialize_array_ansistring(/* var */ result_ref2, /* const */ 0);
                    result_ref2[0] = result;
                    system.fpc_ansistr_concat(result_ref2, result, system.fpc_char_to_ansistr((byte) (ch[0] & 255), (short) 0), (short) 0);
                    result = result_ref2[0];
                }
                // The header ends when the first two bytes are CR LF (an empty header) or the last
                // four are CR LF CR LF. Example: "A: b\r\n\r\nbody" stops at Len 8.
                Len++;
                // header termination detection
                if (((Len == 2) && ((result.charAt(0) & 255) == 13) && ((result.charAt(1) & 255) == 10)) || 
                	((Len >= 4) && ((result.charAt(Len - 1) & 255) == 10) && ((result.charAt(Len - 1 - 1) & 255) == 13) && 
                			((result.charAt(Len - 2 - 1) & 255) == 10) && ((result.charAt(Len - 3 - 1) & 255) == 13)))
                {
                    try {
                        AnsistringClass ResultRef = result;
                        AnsistringClass ResultRef1 = SBUtils.emptyAnsiString();
                        // Source is set explicitly to the start position plus the bytes consumed,
                        // so the caller resumes right after the header, however far CS read from
                        // Source. Failures become EElMIMEError when defaultExceptionHandler
                        // returns false.
                        Source.setPosition(Saved + (ResultRef == null ? ResultRef1 == null ? 0 : ResultRef1.length() : ResultRef.length()));
                    } catch (Exception e) {
                        if (!SBUtils.defaultExceptionHandler(e)) {
                            throw new EElMIMEError("Invalid MIME header");
                        } else {
                            throw e;
                        }
                    }
                    break;
                }
            }
        } finally {
            // clean up section
            Object[] CS_ref = new Object[]{
                    CS
            };
            SBUtils.freeAndNil(CS_ref);
            CS = (TElReadCachingStream) CS_ref[0];

        }
        return result;
    }

    /**
     * Builds the NOTIFY value for one recipient. The handler may first change the bitmask. 0 gives
     * "NEVER"; otherwise the set flags are joined with commas in the order SUCCESS, FAILURE,
     * DELAY.
     */
    protected final String notifyOptionsToStr(String RcptTo, short Value, TSBBoolean IncludeORCPT)
    {
        String result = "";
        short TV = 0;
        result = SBStrUtils.EmptyString;
        // IncludeORCPT is always set true, so both send paths always add ORCPT when DSN is
        // supported.
        TSBBoolean.assign(true).fpcDeepCopy(IncludeORCPT);
        TV = Value;
        short[] TV_c = new short[1];
        TV_c[0] = TV;
        doDSNOptions(RcptTo, TV_c);
        TV = TV_c[0];
        Value = TV;
        if (Value == 0)
        {
            result = "NEVER";
        }
        else
        {
            if ((SBSMTPClient.sdnSuccess & Value) > 0)
            {
                String String_ref1 = result;
                String[] String_ref2 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
                String_ref2[0] = String_ref1;

                String[] String_ref3 = new String[3];
                system.fpc_initialize_array_unicodestring(/* var */ String_ref3, /* const */ 0);
                String_ref3[0] = result;
                String_ref3[1] = "SUCCESS";
                String_ref3[2] = ",";
                system.fpc_unicodestr_concat_multi(/* var */ String_ref2, /* array of */ String_ref3);
                String_ref1 = String_ref2[0];
                result = String_ref1;
            }
            if ((SBSMTPClient.sdnFailure & Value) > 0)
            {
                String String_ref1 = result;
                String[] String_ref2 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
                String_ref2[0] = String_ref1;

                String[] String_ref3 = new String[3];
                system.fpc_initialize_array_unicodestring(/* var */ String_ref3, /* const */ 0);
                String_ref3[0] = result;
                String_ref3[1] = "FAILURE";
                String_ref3[2] = ",";
                system.fpc_unicodestr_concat_multi(/* var */ String_ref2, /* array of */ String_ref3);
                String_ref1 = String_ref2[0];
                result = String_ref1;
            }
            if ((SBSMTPClient.sdnDelay & Value) > 0)
            {
                String String_ref1 = result;
                String[] String_ref2 = new String[1];
                system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
                String_ref2[0] = String_ref1;
                String[] String_ref3 = new String[3];
                system.fpc_initialize_array_unicodestring(/* var */ String_ref3, /* const */ 0);
                String_ref3[0] = result;
                String_ref3[1] = "DELAY";
                String_ref3[2] = ",";
                system.fpc_unicodestr_concat_multi(/* var */ String_ref2, /* array of */ String_ref3);
                String_ref1 = String_ref2[0];
                result = String_ref1;
            }
            String String_ref1 = result;
            // Removes the trailing comma. Example: success and delay bits give "SUCCESS,DELAY,"
            // then "SUCCESS,DELAY".
            result = SBStrUtils.stringRemove(String_ref1, ((String_ref1 == null) ? 0 : (String_ref1).length()), 1);
        }
        return result;
    }

    /**
     * Maps the DSN return type to the RET keyword. Any other value throws and aborts building the
     * MAIL FROM command.
     */
    protected final String retTypeToStr(short Value)
    {
        String result = "";
        if (Value == SBSMTPClient.srtFull)
        {
            result = "FULL";
        }
        else if (Value == SBSMTPClient.srtHeaders)
        {
            result = "HDRS";
        }
        else
        {
            throw new EElSMTPError("Invalid parameter");
        }
        return result;
    }

    protected final String generateEnvid(TElStringList RcptTo)
    {
        TSBString TS = new TSBString();
        String result = "";
        // The ENVID starts as a 16-character random string, which the OnDSNEnvIDGenerate handler
        // may replace.
        TSBString.assign(SBRandom.sbRndString(16)).fpcDeepCopy(TS);
        doDSNEnvIDGenerate(RcptTo, TS);
        result = TSBString.assign(TS);
        return result;
    }

    /**
     * Greets the server with EHLO, falling back to HELO, and rebuilds the extension state from the
     * reply. It runs from open and again after STARTTLS.
     */
    protected final void sendEHLO()
    {
        String ActualDomain = "";
        int Err = 0;
        FExtEHLOSupported = false;
        FExtSASLLoginSupported = false;
        FExtAuthLoginSupported = false;
        FExtAuthPlainSupported = false;
        FExtBinarySupported = false;
        FExtChunkingSupported = false;
        FExtDSNSupported = false;
        FExtSizeSupported = false;
        FExtStartTLSSupported = false;
        FExtStatusCodesSupported = false;
        FMaxMessageSize = 0;
        // The mechanism array is replaced, not cleared in place, so an array handed out earlier by
        // getExtSASLMechanisms keeps its old contents.
        FExtSASLMechanisms = new String[0];
        ActualDomain = FDomain;
        // An empty FDomain falls back to the socket's local host name.
        if (SBStrUtils.stringIsEmpty(ActualDomain))
        {
            ActualDomain = FSocket.getLocalHostName();
        }

        String String_ref1 = "";
        String[] String_ref2 = new String[1];
        system.fpc_initialize_array_unicodestring(/* var */ String_ref2, /* const */ 0);
        String_ref2[0] = String_ref1;
        system.fpc_unicodestr_concat(String_ref2, "EHLO ", ActualDomain);
        String_ref1 = String_ref2[0];
        Err = sendCmd(String_ref1, SBSMTPClient.EHLOAccCodes);

        // 550 and 504 reject the domain itself, so HELO is not tried.
        if ((Err == 550) || (Err == 504))
        {
            throw new EElSMTPError("Unaccepted domain name", Err);
        }
        // Any other non-250 code falls back to HELO. FExtEHLOSupported then stays false, so no
        // extensions are recorded and establishSSLSession will not repeat the greeting.
        if (Err != 250)
        {
            String String_ref = "";

            String[] String_ref3 = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ String_ref3, /* const */ 0);
            String_ref3[0] = String_ref;
            system.fpc_unicodestr_concat(String_ref3, "HELO ", ActualDomain);
            String_ref = String_ref3[0];
            Err = sendCmd(String_ref, SBSMTPClient.EHLOAccCodes);
            if ((Err == 550) || (Err == 504))
            {
                throw new EElSMTPError("Unaccepted domain name", Err);
            }
            else if (Err != 250)
            {
                throw new EElSSLCmdClientError("Invalid server reply", Err);
            }
        }
        else
        {
            FExtEHLOSupported = true;

            // FLastGotString holds the whole multi-line EHLO reply for parseEHLO.
            parseEHLO(FLastGotString);
        }
    }

    // constructor/destructor
    public TElSMTPClient()
    {
        // Default port is 25 with explicit SSL mode, but FUseSSL is false, so no TLS is attempted
        // unless the caller enables it.
        super();
        FOnProgress = new TSBProgressEvent();
        FOnDSNEnvIDGenerate = new TSBSMTPDSNEnvIDGenerateEvent();
        FOnDSNOptions = new TSBSMTPDSNOptionsEvent();
        setPort(25);
        FAllowAuthentication = true;
        FAllowBinaryMode = false;
        // Chunk size defaults to 64 KiB and the send cache to 1 MiB. The cache array itself stays
        // empty until open.
        FBinaryChunkSize = 65536;
        FRemoveBCC = true;

        FSSLMode = TSBSSLMode.smExplicit;
        FState = TSBSMTPState.ssPlain;
        FUseSSL = false;
        FPassword = SBStrUtils.EmptyString;
        FUsername = SBStrUtils.EmptyString;
        FDomain = SBStrUtils.EmptyString;

        // extensions section
        FExtEHLOSupported = false;
        FExtAuthLoginSupported = false;
        FExtAuthPlainSupported = false;
        FExtBinarySupported = false;
        FExtChunkingSupported = false;
        FExtDSNSupported = false;
        FExtSASLLoginSupported = false;
        FExtSizeSupported = false;
        FExtStartTLSSupported = false;
        FExtStatusCodesSupported = false;
        FMaxMessageSize = 0;


        FSASLMechanismsList = new TElStringList();
        String[] FExtSASLMechanisms_ref2 = new String[0];
        system.fpc_initialize_array_unicodestring(/* var */ FExtSASLMechanisms_ref2, /* const */ 0);
        FExtSASLMechanisms = FExtSASLMechanisms_ref2;
        FSendBufferSize = 1048576;
        FSendBufferOffset = 0;

        FSendBuffer = new byte[0];
        // DIGEST-MD5, CRAM-MD5 and NTLM are enabled client-side at priority 0. Other mechanisms
        // are used only if setSASLMechanism adds them.
        setSASLMechanism("DIGEST-MD5", true);
        setSASLMechanism("CRAM-MD5", true);
        setSASLMechanism("NTLM", true);

        // DSN section
        FDSNOptions = 0;
        // With options 0, a DSN-capable server receives NOTIFY=NEVER and RET=HDRS unless the
        // caller or a handler changes them.
        FDSNReturnType = SBSMTPClient.srtHeaders;
    }

    @Override
    public void Destroy()
    {
        // cleanup instance variables
        Object[] FSASLMechanismsList_ref = new Object[]{
                FSASLMechanismsList
        };
        SBUtils.freeAndNil(FSASLMechanismsList_ref);
        FSASLMechanismsList = (TElStringList) FSASLMechanismsList_ref[0];
        String[] FUsername_ref = new String[1];
        system.fpc_initialize_array_unicodestring(/* var */ FUsername_ref, /* const */ 0);
        FUsername_ref[0] = FUsername;
        SBUtils.releaseString(FUsername_ref);
        FUsername = FUsername_ref[0];
        String[] FPassword_ref = new String[1];
        system.fpc_initialize_array_unicodestring(/* var */ FPassword_ref, /* const */ 0);
        FPassword_ref[0] = FPassword;
        SBUtils.releaseString(FPassword_ref);
        FPassword = FPassword_ref[0];
        String[] FDomain_ref = new String[1];
        system.fpc_initialize_array_unicodestring(/* var */ FDomain_ref, /* const */ 0);
        FDomain_ref[0] = FDomain;
        SBUtils.releaseString(FDomain_ref);
        FDomain = FDomain_ref[0];
        byte[][] FSendBuffer_ref = new byte[1][];
        system.fpc_initialize_array_dynarr(/* var */ FSendBuffer_ref, /* const */ 0);
        FSendBuffer_ref[0] = FSendBuffer;
        SBUtils.releaseArray(FSendBuffer_ref);
        FSendBuffer = FSendBuffer_ref[0];

        String[][] FExtSASLMechanisms_ref = new String[1][];
        system.fpc_initialize_array_dynarr(/* var */ FExtSASLMechanisms_ref, /* const */ 0);
        FExtSASLMechanisms_ref[0] = FExtSASLMechanisms;
        SBUtils.releaseArray(FExtSASLMechanisms_ref);
        FExtSASLMechanisms = FExtSASLMechanisms_ref[0];

        // inherited destructor call
        super.Destroy();
    }

    @Override
    public void close(boolean Silent)
    {

        try
        {
            if (!Silent)
            {
                sendCmd("QUIT", SBSMTPClient.QUITAccCodes);
            }
        }

        catch (Exception e)
        {
            if (!SBUtils.defaultExceptionHandler(e))
            {
                Silent = true;
            }
            else
            {
                throw e;
            }
        }
        // The cache is emptied, so unsent queued bytes are discarded and open must allocate it
        // again.
        FSendBuffer = new byte[0];
        super.close(Silent);

    }

    @Override
    public void open()
    {
        int Err = 0;
        SBUtils.checkLicenseKey();

        // Throws EElLicenseError when the license lacks the ltMail type.
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltMail))
        {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }

        if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
        {
            SBSMTPClient.tickCounter();
        }

        // Per-connection state is reset before connecting so nothing from a previous session
        // carries over.
        FLastGotString = "";
        FState = TSBSMTPState.ssPlain;
        FInBuffer = new byte[0];
        FErrorOccured = false;
        FExtEHLOSupported = false;
        // TLS is enabled on FClient before super.open only for implicit mode, so the handshake
        // happens as part of connecting.
        FClient.setEnabled(getUseSSL() && ((FSSLMode == TSBSSLMode.smImplicit) ? true : false));
        super.open();
        // The state becomes ssEncrypted only if TLS was enabled and the client reports an active
        // session.
        if ((FClient.getEnabled()) && (FClient.getActive()))
        {
            FState = TSBSMTPState.ssEncrypted;
        }
        // The cache is sized here, which the putToCache methods need before any send.
        FSendBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FSendBuffer, new byte[FSendBufferSize], false, true);
        Err = getReply();
        // Any greeting other than 220 aborts with the received code.
        if (Err == 220)
        {
            sendEHLO();
            // In explicit mode STARTTLS follows the first EHLO; this does not check
            // FExtStartTLSSupported.
            if ((FUseSSL) && (FSSLMode == TSBSSLMode.smExplicit))
            {
                establishSSLSession();
            }
        }
        else
        {
            throw new EElSMTPError("Invalid server reply", Err);
        }
    }

    /**
     * Upgrades the open plain connection with STARTTLS. It then pumps incoming data until the TLS
     * client is active or a fatal error occurs, and repeats EHLO over the encrypted link.
     */
    public final void establishSSLSession()
    {
        int StartTime = 0;
        try
        {
            // A rejected STARTTLS reply raises from sendCmd and is rewrapped below.
            sendCmd("STARTTLS", SBSMTPClient.StartTLSAccCodes);

            FErrorOccured = false;
            // FErrorOccured is cleared before the restart so only errors from this handshake stop
            // the loop.
            FClient.close(false);
            FClient.setEnabled(true);

            FClient.open();

            StartTime = (int) SBUtils.getTickCount();
            // Pumps dataAvailable to drive the handshake; FErrorOccured set by the doError
            // override is the only other exit.
            while ((!FClient.getActive()) && (!FErrorOccured))
            {
                // XORing both sides with the minimum int turns the signed comparison into an
                // unsigned one, so tick values past the signed range still compare correctly. A
                // timeout of 0 waits without limit.
                if ((getSocketTimeout() > 0) && ((getSocketTimeout() ^ -2147483648) <= ((SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount()) ^ -2147483648))))
                {
                    // Reporting a fatal error sets FErrorOccured through the override, so the loop
                    // condition ends the wait on the next test.
                    doError(this, 73730, true /* Fatal */, false /* Remote  */
                    );
                    continue;
                }
                dataAvailable();
            }

            if (!FClient.getActive())
            {
                FState = TSBSMTPState.ssPlain;
            }
            else
            {
                FState = TSBSMTPState.ssEncrypted;
            }


            // A failed handshake is reported with FErrorCode from the base class, after FState has
            // been set to ssPlain.
            if (FErrorOccured)
            {
                throw new EElSMTPError("Server cannot perform SSL negotiation", FErrorCode);
            }

        }
        catch (EElSSLCmdClientError E)
        {
            // Errors that are not already EElSMTPError are rewrapped with the same message,
            // keeping their code.
            if (!(E instanceof EElSMTPError))
            {
                throw new EElSMTPError("Server cannot perform SSL negotiation", E.getErrorCode());
            }
            else
            {
                throw E;
            }

        }
        // The capabilities are fetched again over the encrypted link, rebuilding every extension
        // flag and the mechanism list.
        if (FExtEHLOSupported)
        {
            sendEHLO();
        }
    }

    public final void login()
    {
        // authenticate uses the extension flags from the most recent EHLO, so login belongs after
        // open.
        if (FAllowAuthentication)
        {
            authenticate();
        }
    }

    /**
     * Sends a TElMessage. The envelope sender is the first Sender address, else the first From
     * address, else empty. Recipients are To, then CC, then BCC, read with getCount and
     * getAddress. The message is assembled into memory and sent from position 0.
     */
    public final void send(TElMessage Message)
    {
        String From_ = "";
        TElMemoryStream Stream = null;
        int I = 0;
        if (Message.getSender().getCount() == 0) {
            if (Message.getFrom().getCount() == 0) {
                From_ = SBStrUtils.EmptyString;
            } else {
                From_ = Message.getFrom().getAddress(0).getAddress();
            }
        } else {
            From_ = Message.getSender().getAddress(0).getAddress();
        }

        TElStringList To_ = new TElStringList();
        try {
            for (I = 0; I <= Message.getTo_().getCount() - 1; I++) {
                To_.add(Message.getTo_().getAddress(I).getAddress());
            }
            for (I = 0; I <= Message.getCC().getCount() - 1; I++) {
                To_.add(Message.getCC().getAddress(I).getAddress());
            }
            for (I = 0; I <= Message.getBCC().getCount() - 1; I++) {
                To_.add(Message.getBCC().getAddress(I).getAddress());
            }
            Stream = new TElMemoryStream();
            try {
                {
                    // A non-zero result from assembleMessage aborts before any SMTP command is
                    // sent.
                    int result_ = Message.assembleMessage(Stream, false);
                    if (result_ != 0) {
                        throw new EElMIMEError("Mail message assembly failed", result_);
                    }
                }
                Stream.setPosition(0);
                send(From_, To_, Stream);
            } finally {
                // clean up section
                Object[] Stream_ref = new Object[]{
                        Stream
                };
                // The memory stream and recipient list are freed even if sending fails.
                SBUtils.freeAndNil(Stream_ref);
                Stream = (TElMemoryStream) Stream_ref[0];

            }
        } finally {
            // clean up section
            Object[] To__ref = new Object[]{
                    To_
            };
            SBUtils.freeAndNil(To__ref);
            To_ = (TElStringList) To__ref[0];
            String[] From__ref = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ From__ref, /* const */ 0);
            From__ref[0] = From_;
            SBUtils.releaseString(From__ref);
            From_ = From__ref[0];

        }
    }

    /**
     * Serialises the MIME message and hands it to send(TElStream), which reads sender and
     * recipients back out of its header.
     */
    public final void send(TElSimpleMIMEMessage Message)
    {
        TElMemoryStream Stream = null;
        Stream = new TElMemoryStream();
        try {
            Message.saveToStream(Stream);
            Stream.setPosition(0);
            send(Stream);

        } finally {
            // clean up section
            Object[] Stream_ref = new Object[]{
                    Stream
            };
            SBUtils.freeAndNil(Stream_ref);
            Stream = (TElMemoryStream) Stream_ref[0];

        }
    }

    /**
     * Saves the lines into a memory stream and sends it from position 0 with the given envelope.
     */
    public final void send(String MailFrom, TElStringList RcptTo, TElStringList Message)
    {
        TElMemoryStream MS = null;

        MS = new TElMemoryStream();
        try
        {
            Message.saveToStream(MS);
            MS.setPosition(0);
            send(MailFrom, RcptTo, MS);
        }
        finally
        {
            // clean up section
            Object[] MS_ref = new Object[]{
                    MS
            };
            SBUtils.freeAndNil(MS_ref);
            MS = (TElMemoryStream) MS_ref[0];

        }
    }

    /**
     * Core send. It uses sendChunked when BINARYMIME, CHUNKING and FAllowBinaryMode all hold.
     * Otherwise: MAIL FROM, RCPT TO for each recipient, DATA, the optional rebuilt header, the
     * dot-stuffed body from the current position, then the end-of-data bytes. The reply must be
     * 250.
     */
    public final void send(String MailFrom, TElStringList RcptTo, TElStream Message)
    {
        TSBBoolean Cancel = new TSBBoolean();
        TSBBoolean IncludeORCPT = new TSBBoolean();
        String Line = "";
        byte[] Buf = new byte[0];
        int I = 0;
        int Err = 0;
        long Size = 0;
        long Sent = 0;
        long Total = 0;
        long StartPos = 0;

        TElStringList Header = null;
        StringBuilder SB = null;
        // Both extensions and FAllowBinaryMode must be true; otherwise DATA is used.
        if ((FExtBinarySupported) && (FExtChunkingSupported) && (getAllowBinaryMode())) {
            sendChunked(MailFrom, RcptTo, Message);
            return;
        }
        FSendBufferOffset = 0;
        // Resetting to 0 means no line break from an earlier transfer counts when the first bytes
        // are dot-checked.
        FSendBufferLastBytes = 0;

        // Total counts only the bytes from the current position, so a stream positioned past
        // earlier data reports and declares just the remainder.
        StartPos = SBStreams.streamPosition(Message);
        Total = SBStreams.streamSize(Message) - StartPos;
        // The header is read here, before MAIL FROM, so the SIZE value can already leave out the
        // removed Bcc lines.
        if (FRemoveBCC) {
            Header = new TElStringList();
            try {
                TByteArrayConst tbac = new TByteArrayConst();
                TByteArrayConst.assign(system.fpc_ansistr_to_unicodestr(getHeaderFromStream(Message))).fpcDeepCopy(tbac);
                Header.setText(SBUtils.stringOfBytes(tbac));
                for (I = 0; I <= Header.getCount() - 1; I++) {
                    // Only the first Bcc field is removed, including its continuation lines, with
                    // 2 bytes for each line's CR LF subtracted from Total.
                    if (SBStrUtils.stringStartsWith(Header.getString(I), "BCC:", true)) {
                        Total -= (Header.getString(I).length() + 2);
                        Header.removeAt(I);
                        while ((Header.getCount() > I) && (((Header.getString(I)).length() > 0) && ((((Header.getString(I)).charAt(0) == (char) 32) || ((Header.getString(I)).charAt(0) == (char) 9))))) {
                            Total -= (Header.getString(I).length() + 2);
                            Header.removeAt(I);
                        }
                        break;
                    }
                }
                Buf = SBUtils.bytesOfString(Header.getText());
            } finally {
                // clean up section
                Object[] Header_ref = new Object[]{
                        Header
                };
                SBUtils.freeAndNil(Header_ref);
                Header = (TElStringList) Header_ref[0];
            }
        }

        try {
            SB = new StringBuilder(50);

            SB.append("MAIL FROM: <");
            SB.append(MailFrom);
            SB.append((char) 62);

            // Example: a 5000-byte message whose 30-character Bcc line is removed declares
            // SIZE=4968.
            if (FExtSizeSupported) {
                SB.append(" SIZE=");

                SB.append(SBStrUtils.intToStr(Total));
            }
            if (FExtDSNSupported) {
                SB.append(" RET=");
                SB.append(retTypeToStr(FDSNReturnType));
                SB.append(" ENVID=");
                SB.append(generateEnvid(RcptTo));
            }
            sendCmd(SB.toString(), SBSMTPClient.FROMAccCodes);
            for (I = 0; I <= RcptTo.getCount() - 1; I++) {
                SB.setLength(0);

                SB.append("RCPT TO: <");
                SB.append(RcptTo.getString(I));
                SB.append((char) 62);
                if (FExtDSNSupported) {
                    SB.append(" NOTIFY=");
                    SB.append(notifyOptionsToStr(RcptTo.getString(I), FDSNOptions, IncludeORCPT));
                    if (TSBBoolean.assign(IncludeORCPT)) {
                        SB.append(" ORCPT=rfc822;");
                        SB.append(SBSMTPClient.encodeXtext(RcptTo.getString(I)));
                    }
                }
                sendCmd(SB.toString(), SBSMTPClient.RCPTAccCodes);
            }
            // Codes outside DATAAccCodes raise from sendCmd and lead to RSET below.
            sendCmd("DATA", SBSMTPClient.DATAAccCodes);

            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            Sent = 0;
            // The rebuilt header goes out first. A cancel before or after it drops the connection
            // silently.
            if (FRemoveBCC) {
                doProgress(Total, Sent, Cancel);
                if (TSBBoolean.assign(Cancel)) {
                    close(true /* Silent */);
                    byte[][] Buf_ref3 = new byte[1][];
                    system.fpc_initialize_array_dynarr(/* var */ Buf_ref3, /* const */ 0);
                    Buf_ref3[0] = Buf;
                    SBUtils.releaseArray(Buf_ref3);
                    Buf = Buf_ref3[0];
                    return;
                }
                // The header is queued without dot-checking.
                sendCached(Buf, 0, Buf != null ? Buf.length : 0, false);
                Sent += Buf != null ? Buf.length : 0;
                doProgress(Total, Sent, Cancel);
                if (TSBBoolean.assign(Cancel)) {
                    close(true /* Silent */);
                    byte[][] Buf_ref4 = new byte[1][];
                    system.fpc_initialize_array_dynarr(/* var */ Buf_ref4, /* const */ 0);
                    Buf_ref4[0] = Buf;
                    SBUtils.releaseArray(Buf_ref4);
                    Buf = Buf_ref4[0];
                    return;
                }
            }
            doProgress(Total, Sent, Cancel);
            if (!TSBBoolean.assign(Cancel)) {
                byte[][] Buf_ref = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Buf_ref, /* const */ 0);
                Buf_ref[0] = Buf;
                SBUtils.releaseArray(Buf_ref);
                Buf = Buf_ref[0];
                // The header buffer is released and Buf is reused as a FBinaryChunkSize read
                // buffer for the body.
                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[FBinaryChunkSize], false, true);
                for (; ; ) {
                    if (Message.getLength() <= Message.getPosition()) {
                        // When the data already ends in CR LF, only the last three of the five
                        // MessageEnd bytes are queued; otherwise all five.
                        if ((FSendBufferLastBytes & 65535) == 3338) {
                            sendCached(SBSMTPClient.MessageEnd, 2, 3, false);
                        } else {
                            sendCached(SBSMTPClient.MessageEnd, 0, 5, false);
                        }

                        // Everything queued must reach the server before the final reply is read.
                        flushCache();
                        Err = getReply();
                        // Only 250 completes the send. Any other code throws and is handled by the
                        // catch below, which sends RSET.
                        if (Err == 250) {

                            byte[][] Buf_ref2 = new byte[1][];
                            system.fpc_initialize_array_dynarr(/* var */ Buf_ref2, /* const */ 0);
                            Buf_ref2[0] = Buf;
                            SBUtils.releaseArray(Buf_ref2);
                            Buf = Buf_ref2[0];
                            return;
                        } else {
                            throw new EElSSLCmdClientError("Unaccepted server reply", Err);
                        }
                    }
                    Size = Message.read(Buf, 0, Buf != null ? Buf.length : 0);
                    // Body bytes are dot-checked, and line breaks that span reads are tracked
                    // through FSendBufferLastBytes.
                    sendCached(Buf, 0, (int) Size, true);
                    Sent += Size;
                    doProgress(Total, Sent, Cancel);
                    if (TSBBoolean.assign(Cancel)) {
                        close(true /* Silent */);
                        byte[][] Buf_ref5 = new byte[1][];
                        system.fpc_initialize_array_dynarr(/* var */ Buf_ref5, /* const */ 0);
                        Buf_ref5[0] = Buf;
                        SBUtils.releaseArray(Buf_ref5);
                        Buf = Buf_ref5[0];
                        return;
                    }
                }
            } else {
                // Reached only when the handler sets Cancel at the progress report before the
                // body.
                close(true /* Silent */);
                byte[][] Buf_ref6 = new byte[1][];
                system.fpc_initialize_array_dynarr(/* var */ Buf_ref6, /* const */ 0);
                Buf_ref6[0] = Buf;
                SBUtils.releaseArray(Buf_ref6);
                Buf = Buf_ref6[0];
            }
        } catch (EElSSLCmdClientError E) {
            // RSET abandons the failed transaction. FLastGotString is restored so the caller sees
            // the failing reply rather than the RSET response.
            Line = FLastGotString;
            sendCmd("RSET", SBSMTPClient.RSETAccCodes);
            FLastGotString = Line;

            throw E;

        }
    }

    /**
     * Derives the envelope from the stream's own header: exactly one originator from Sender, else
     * From, and all To, Cc and Bcc addresses including group members. It then sends the whole
     * stream from its original position, header included.
     */
    public final void send(TElStream Message)
    {
        AnsistringClass Buffer = null;
        String Charset = "";
        TElMessageHeader Header = null;
        int Err = 0;
        String Originator = "";
        TElMailAddressList Addresses = null;
        TElStringList Recipients = null;
        long Position = 0;
        Position = SBStreams.streamPosition(Message);
        Buffer = getHeaderFromStream(Message);
        // getHeaderFromStream moves the stream past the header, so the start position is restored
        // for the actual send.
        SBStreams.setStreamPosition(Message, Position);
        Recipients = new TElStringList();
        try {
            Header = new TElMessageHeader();
            try {
                {
                    String Charset_ref = Charset;
                    String[] Charset_ref1 = new String[1];
                    system.fpc_initialize_array_unicodestring(/* var */ Charset_ref1, /* const */ 0);
                    Charset_ref1[0] = Charset_ref;
                    Err = Header.parse(Buffer, Charset_ref1, false);
                    Charset_ref = Charset_ref1[0];
                    Charset = Charset_ref;
                    // Parse results 0 and 1 are accepted; anything above 1 aborts.
                    if (Err > 1) {
                        throw new EElSMTPError("Failed to parse message header");
                    }
                }

                // From is consulted only when no Sender field exists. A Sender field with no
                // address fails below instead of falling back.
                Addresses = Header.getMailAddressList("Sender", 0);
                if (Addresses == null) {
                    Addresses = Header.getMailAddressList("From", 0);
                    if (Addresses == null) {
                        throw new EElSMTPError("No message originator found");
                    }
                }
                if (Addresses.getTotalCount() == 0) {
                    throw new EElSMTPError("No message originator found");
                }
                // More than one address, counting group members, is refused because MAIL FROM
                // takes one.
                if (Addresses.getTotalCount() > 1) {
                    throw new EElSMTPError("Multiple message originators found");
                }
                Originator = Addresses.getAddressFromAll(0).getAddress();
                // Bcc addresses are still collected for RCPT TO even though FRemoveBCC strips the
                // field from the sent header.
                addAddresses(Header.getMailAddressList("To", 0), Recipients);
                addAddresses(Header.getMailAddressList("Cc", 0), Recipients);
                addAddresses(Header.getMailAddressList("Bcc", 0), Recipients);
                if (Recipients.getCount() == 0) {
                    throw new EElSMTPError("No message recipients found");
                }
            } finally {
                // clean up section
                Object[] Header_ref = new Object[]{
                        Header
                };
                SBUtils.freeAndNil(Header_ref);
                Header = (TElMessageHeader) Header_ref[0];
            }
            // The header is freed before this call, while Recipients and the stream remain valid
            // for it.
            send(Originator, Recipients, Message);
        } finally {
            // clean up section
            Object[] Recipients_ref = new Object[]{
                    Recipients
            };
            SBUtils.freeAndNil(Recipients_ref);
            Recipients = (TElStringList) Recipients_ref[0];
            String[] Originator_ref = new String[1];
            system.fpc_initialize_array_unicodestring(/* var */ Originator_ref, /* const */ 0);
            Originator_ref[0] = Originator;
            SBUtils.releaseString(Originator_ref);
            Originator = Originator_ref[0];

            AnsistringClass[] Buffer_ref = new AnsistringClass[1];
            system.fpc_initialize_array_ansistring(/* var */ Buffer_ref, /* const */ 0);
            Buffer_ref[0] = Buffer;
            SBUtils.releaseString(Buffer_ref);
            Buffer = Buffer_ref[0];
        }
    }

    public final int getSASLMechanismPriorities(String Name)
    {
        int result = 0;
        int N = 0;

        // Public wrapper over getSASLMechanismPriority with the same behaviour for missing names.
        N = getSASLMechanismPriority(Name);
        result = N;
        return result;
    }

    public final void setSASLMechanismPriorities(String Name, int Value)
    {
        int N = 0;
        N = Value;
        // Public wrapper over setSASLMechanismPriority; names that are not in the list are
        // ignored.
        setSASLMechanismPriority(Name, N);
    }

    // property access methods
    public String[] getExtSASLMechanisms() {
        String[] result = new String[0];
        system.fpc_initialize_array_unicodestring(/* var */ result, /* const */ 0);
        // Returns the field's own array, not a copy, so the caller sees its entries as of the most
        // recent EHLO.
        result = FExtSASLMechanisms;
        return result;
    }

    public boolean getExtensionChunkingSupported()
    {
        boolean result = false;
        result = FExtChunkingSupported;
        return result;
    }

    public boolean getExtensionBinarySupported()
    {
        boolean result = false;
        result = FExtBinarySupported;
        return result;
    }

    public boolean getExtensionAuthPlainSupported()
    {
        boolean result = false;
        result = FExtAuthPlainSupported;
        return result;
    }

    public boolean getExtensionAuthLoginSupported()
    {
        boolean result = false;
        result = FExtAuthLoginSupported;
        return result;
    }

    public boolean getExtensionSASLLoginSupported()
    {
        boolean result = false;
        result = FExtSASLLoginSupported;
        return result;
    }

    public boolean getExtensionSizeSupported()
    {
        boolean result = false;
        result = FExtSizeSupported;
        return result;
    }

    public boolean getExtensionDSNSupported()
    {
        boolean result = false;
        result = FExtDSNSupported;
        return result;
    }

    public boolean getExtensionStatusCodesSupported()
    {
        boolean result = false;
        result = FExtStatusCodesSupported;
        return result;
    }

    public int getMaxMessageSize()
    {
        int result = 0;
        // Meaningful only after a successful EHLO that carried SIZE; otherwise it returns 0.
        result = FMaxMessageSize;
        return result;
    }

    public boolean getAllowAuthentication()
    {
        boolean result = false;
        result = FAllowAuthentication;
        return result;
    }

    public void setAllowAuthentication(boolean Value)
    {
        FAllowAuthentication = Value;
    }

    public boolean getAllowBinaryMode()
    {
        boolean result = false;
        result = FAllowBinaryMode;
        return result;
    }

    public void setAllowBinaryMode(boolean Value)
    {
        FAllowBinaryMode = Value;
    }

    public int getBinaryChunkSize()
    {
        int result = 0;
        result = FBinaryChunkSize;
        return result;
    }

    public String getDomain()
    {
        String result = "";
        result = FDomain;
        return result;
    }

    public void setDomain(String Value)
    {
        // Takes effect at the next EHLO or HELO.
        FDomain = Value;
    }

    public String getPassword()
    {
        String result = "";
        result = FPassword;
        return result;
    }

    public void setPassword(String Value)
    {
        FPassword = Value;
    }

    public boolean getRemoveBCC()
    {
        boolean result = false;
        result = FRemoveBCC;
        return result;
    }

    public void setRemoveBCC(boolean Value)
    {
        // Read by both send paths at the start of each transfer.
        FRemoveBCC = Value;
    }

    public int getSendBufferSize()
    {
        int result = 0;
        // This is the configured size; the cache array matches it only while a connection is open.
        result = FSendBufferSize;
        return result;
    }

    public TSBSSLMode getSSLMode()
    {
        TSBSSLMode result = TSBSSLMode.smImplicit;
        result = FSSLMode;
        return result;
    }

    public void setSSLMode(TSBSSLMode Value)
    {
        // Read by open, so a change applies from the next connection.
        FSSLMode = Value;
    }

    public boolean getUseSSL()
    {
        boolean result = false;
        result = FUseSSL;
        return result;
    }

    public void setUseSSL(boolean Value)
    {
        // Read by open, so a change applies from the next connection.
        FUseSSL = Value;
    }

    public String getUsername()
    {
        String result = "";
        result = FUsername;
        return result;
    }

    public void setUsername(String Value)
    {
        FUsername = Value;
    }

    public short getDSNOptions()
    {
        short result = 0;
        result = FDSNOptions;
        return result;
    }

    public void setDSNOptions(short Value)
    {
        // Per-recipient changes are still possible through the OnDSNOptions handler.
        FDSNOptions = Value;
    }

    public short getDSNReturnType()
    {
        short result = 0;
        result = FDSNReturnType;
        return result;
    }

    public void setDSNReturnType(short Value)
    {
        // Not checked here. A value other than srtFull or srtHeaders throws only when a message is
        // sent to a server that supports DSN.
        FDSNReturnType = Value;
    }

    public TSBProgressEvent getOnProgress()
    {
        TSBProgressEvent result = new TSBProgressEvent();
        // The caller receives a new object filled by fpcDeepCopy, not the stored handler object.
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    public void setOnProgress(TSBProgressEvent Value)
    {
        // The stored handler object is kept and overwritten from Value by fpcDeepCopy, not
        // replaced by Value itself.
        Value.fpcDeepCopy(FOnProgress);
    }

    public TSBSMTPDSNEnvIDGenerateEvent getOnDSNEnvIDGenerate()
    {
        TSBSMTPDSNEnvIDGenerateEvent result = new TSBSMTPDSNEnvIDGenerateEvent();
        FOnDSNEnvIDGenerate.fpcDeepCopy(result);
        return result;
    }

    public void setOnDSNEnvIDGenerate(TSBSMTPDSNEnvIDGenerateEvent Value)
    {
        Value.fpcDeepCopy(FOnDSNEnvIDGenerate);
    }

    public TSBSMTPDSNOptionsEvent getOnDSNOptions()
    {
        TSBSMTPDSNOptionsEvent result = new TSBSMTPDSNOptionsEvent();
        FOnDSNOptions.fpcDeepCopy(result);
        return result;
    }

    public void setOnDSNOptions(TSBSMTPDSNOptionsEvent Value)
    {
        Value.fpcDeepCopy(FOnDSNOptions);
    }
}
