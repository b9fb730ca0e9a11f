/*
 * Implements a POP3 mail client on top of a TLS-capable socket client: open reads the server
 * greeting, login authenticates with USER/PASS, APOP or SASL, and the mailbox methods issue STAT,
 * LIST, UIDL, RETR, TOP, DELE, NOOP and RSET. Most commands go through sendCommand, which writes
 * one line, reads one reply line and classifies it with parseReply; multi-line answers are then
 * drained line by line until a lone dot. All incoming bytes pass through the shared buffer
 * FBuffer, where receiveBinary locates the next CRLF-terminated line and receiveLine or copyBinary
 * consume it. FState gates the calls: the login methods and STLS need the state with ordinal 0 and
 * move to popTransaction, most mailbox commands need ordinal 1, and close returns to
 * popAuthorization. Capability flags come from CAPA replies, fetched after the greeting, after
 * login or on request according to FAutoCAPA.
 */
package ObnoRix.Mail;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMD;
import ObnoRix.Base.SBSASL;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSASLClient;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TMD5Context;
import ObnoRix.Base.TMessageDigest128;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBSASLSecurityLevel;
import ObnoRix.Base.TSBString;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBSSLMode;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElPOP3Client extends TElCustomSimpleSSLClient
{
	/**
	 * Decides when CAPA is sent automatically: internalOpen queries after the greeting for
	 * ordinals 1 and 3, and login queries after authentication for ordinals 2 and 3; neither
	 * automatic query throws on -ERR.
	 */
	protected TSBPOP3AutoCAPAMode FAutoCAPA;

	/**
	 * Receive buffer shared by every read, sized to the maximum line length plus one. The bytes
	 * from FBufferFirst up to FBufferLast are received but not yet consumed, and both indexes drop
	 * back to 0 whenever that range becomes empty.
	 */
	protected byte[] FBuffer;

	protected int FBufferFirst;

	/**
	 * End of the received data; receiveBinary moves it forward by the count receiveData reports,
	 * while setMaxLineLength and close reset it.
	 */
	protected int FBufferLast;

	/**
	 * UIDL and USER start as true in the constructor and after close; a successful CAPA sets them
	 * to false until the reply lists them.
	 */
	protected boolean FExtUIDLSupported;

	protected boolean FExtUSERSupported;

	/**
	 * Set by internalOpen only when the greeting carries a bracketed timestamp; CAPA never changes
	 * it, and login offers APOP only when it is true.
	 */
	protected boolean FExtAPOPSupported;

	protected boolean FExtTOPSupported;

	protected boolean FExtRESP_CODESSupported;

	protected boolean FExtLOGIN_DELAYSupported;

	protected boolean FExtEXPIRESupported;

	protected boolean FExtIMPLEMENTATIONSupported;

	protected boolean FExtSASLSupported;

	/**
	 * Client-side SASL mechanisms held as Name=priority entries; setSASLMechanism adds entries at
	 * priority 0, and close clears the whole list.
	 */
	protected TElStringList FSASLMechanismsList;

	/**
	 * Mechanism names from the server's SASL capability line, in the order listed; null until such
	 * a line has been read.
	 */
	protected String[] FExtSASLMechanisms;

	protected TSBSASLSecurityLevel FSASLSecurityLevel;

	/**
	 * Bit set of allowed login methods, where 1 is USER/PASS, 2 is APOP and 4 is SASL, matching
	 * the switch in login.
	 */
	protected short FAuthorizations;

	/**
	 * Priorities compared by login, where the larger number wins; the constructor sets USER 1,
	 * APOP 2 and SASL 3.
	 */
	protected int FAuthUserPriority;

	protected int FAuthApopPriority;

	protected int FAuthSaslPriority;

	protected String FPassword;

	protected String FUsername;

	/**
	 * -1 means no limit or no usable value; a successful CAPA resets it to -1 before reading any
	 * EXPIRE line.
	 */
	protected int FExpire;

	protected boolean FExpireUserChangeable;

	protected int FLoginDelay;

	protected String FImplementation;

	protected TSBSSLMode FSSLMode;

	protected TSBPOP3State FState;

	/**
	 * APOP timestamp taken from the greeting with its angle brackets; empty when none was seen and
	 * after close.
	 */
	protected byte[] FTimestamp;

	/**
	 * Read only by login: when set and the mode has ordinal 1, login issues STLS before
	 * authenticating.
	 */
	protected boolean FUseSSL;

	/**
	 * The event holders are created in the constructor and never replaced, so the do* methods read
	 * method.code without a null check.
	 */
	protected TSBPOP3TextLineEvent FOnCapability;

	protected TSBPOP3LogEvent FOnLog;

	protected TSBPOP3TextLineEvent FOnMessageLine;

	protected TSBPOP3MessageIdEvent FOnMessageID;

	protected TSBPOP3MessageSizeEvent FOnMessageSize;

	protected TSBProgressEvent FOnProgress;
	
	protected void doCapability(String Info)
	{
		if (FOnCapability.method.code != null)
		{
			FOnCapability.invoke(this, Info);
		}
	}
	
	protected void doLog(TSBPOP3LogDirection Direction, String Info)
	{
		if (logNeeded())
		{
			FOnLog.invoke(this, Direction, Info);
		}
	}
	
	protected void doMessageLine(String Line)
	{
		if (FOnMessageLine.method.code != null)
		{
			FOnMessageLine.invoke(this, Line);
		}
	}
	
	protected final void doMessageID(int Index, String ID)
	{
		if (FOnMessageID.method.code != null)
		{
			FOnMessageID.invoke(this, Index, ID);
		}
	}
	
	protected final void doMessageSize(int Index, long Size)
	{
		if (FOnMessageSize.method.code != null)
		{
			FOnMessageSize.invoke(this, Index, Size);
		}
	}
	
	/**
	 * Asks the progress handler whether to stop; the handler receives Total before Current, and
	 * with no handler assigned the transfer is never cancelled. A true result means cancel, which
	 * the receive loops answer with close(true).
	 */
	protected final boolean doProgressCancel(long Current, long Total)
	{
		TSBBoolean Res = new TSBBoolean();
		boolean result  = false;
		result = false;
		if (FOnProgress.method.code != null)
		{
			FOnProgress.invoke(this, Total, Current, Res);
			result = TSBBoolean.assign(Res);
		}
		return result;
	}
	
	/**
	 * Moves one buffered line of Count bytes, CRLF included, into Target at StartIndex, dropping a
	 * leading stuffing dot, and consumes it from FBuffer; Count is clipped to what is buffered.
	 * For the line "..ab" plus CRLF, Count is 6, the five bytes ".ab" plus CRLF land in Target and
	 * FBufferFirst moves on by 6.
	 */
	protected final void copyBinary(byte[] Target, int StartIndex, int Count)
	{
		if (Count != 0)
		{
			if (FBufferLast - FBufferFirst < Count)
			{
				Count = FBufferLast - FBufferFirst;
			}
			int arrLength = (Target == null) ? 0 : Target.length;
			// a leading dot is not copied, so it needs no room in Target
			if (arrLength < StartIndex + Count - ((FBuffer[FBufferFirst] == 46) ? 1 : 0))
			{
				throw new EElPOP3Error("Insufficient buffer space", SBPOP3Client.SB_POP3_ERROR_INSUFFICIENT_BUFFER);
			}
			// a leading dot is byte-stuffing and is not copied
			if (FBuffer[FBufferFirst] != 46)
			{
				SBUtils.sbMove(FBuffer, FBufferFirst, Target, StartIndex, Count);
			}
			else
			{
				SBUtils.sbMove(FBuffer, FBufferFirst + 1, Target, StartIndex, Count - 1);
			}
			if (logNeeded())
			{
				// The logged text drops the last two bytes, the CRLF, but keeps a stuffing dot,
				// because it is read from FBufferFirst before the advance.
				doLog(TSBPOP3LogDirection.popReceived, SBUtils.stringOfBytes(this.FBuffer, this.FBufferFirst, Count - 2));
			}
			FBufferFirst = FBufferFirst + Count;
			// Resetting both indexes once the buffer is drained leaves the whole array free for
			// the next read.
			if (FBufferLast == FBufferFirst)
			{
				FBufferFirst = 0;
				FBufferLast = 0;
			}
		}
	}
	
	/**
	 * Stream form of the same copy: the line, minus a leading stuffing dot, is written to Target,
	 * and all Count bytes are consumed from the buffer.
	 */
	protected final void copyBinary(TElStream Target, int Count)
	{
		if (Count != 0)
		{
			if (FBufferLast - FBufferFirst < Count)
			{
				Count = FBufferLast - FBufferFirst;
			}
			if (FBuffer[FBufferFirst] != 46)
			{
				Target.write(FBuffer, FBufferFirst, Count);
			}
			else
			{
				Target.write(FBuffer, FBufferFirst + 1, Count - 1);
			}
			if (logNeeded())
			{
				doLog(TSBPOP3LogDirection.popReceived, SBUtils.stringOfBytes(FBuffer, FBufferFirst, Count - 2));
			}
			FBufferFirst = FBufferFirst + Count;
			if (FBufferLast == FBufferFirst)
			{
				FBufferFirst = 0;
				FBufferLast = 0;
			}
		}
	}
	
	/**
	 * Sends CAPA and, on +OK, rebuilds the capability flags from the listed lines until the lone
	 * dot. Each line goes to the OnCapability handler first and is then matched
	 * case-insensitively, and unknown lines are ignored. On -ERR it either throws or returns
	 * false, leaving the earlier flags in place.
	 */
	protected final boolean internalGetCapabilities(boolean RaiseOnFailure)
	{
		String Info = "";
		String[] Params = new String[0];
		int I = 0;
		// A one-element array serves as an out parameter: the callee stores its text in slot 0.
		// The same shape lets the SBUtils release helpers hand a new reference back to the
		// variable.
		String[] InfoOut = new String[1];
		boolean result = sendCommand("CAPA", InfoOut);
		Info = InfoOut[0];
		if (result)
		{
			// The flags are cleared before the loop so only lines present in this reply count;
			// APOP is left alone because it comes from the greeting.
			FExtUIDLSupported = false;
			FExtUSERSupported = false;
			FExtTOPSupported = false;
			FExtRESP_CODESSupported = false;
			FExtLOGIN_DELAYSupported = false;
			FExtEXPIRESupported = false;
			FExpire = -1;
			FExpireUserChangeable = false;
			FExtIMPLEMENTATIONSupported = false;
			FExtSASLSupported = false;
			while (true)
			{
				Info = receiveLine();
				if (system.fpc_unicodestr_compare_equal(Info, ".") == 0)
				{
					break;
				}
				doCapability(Info);
				if (SBStrUtils.stringEquals(Info, "USER", true))
				{
					FExtUSERSupported = true;
				}
				else
				{
					if (SBStrUtils.stringEquals(Info, "UIDL", true))
					{
						FExtUIDLSupported = true;
					}
					else
					{
						if (SBStrUtils.stringEquals(Info, "TOP", true))
						{
							FExtTOPSupported = true;
						}
						else
						{
							if (SBStrUtils.stringEquals(Info, "RESP-CODES", true))
							{
								FExtRESP_CODESSupported = true;
							}
							else
							{
								if (SBStrUtils.stringStartsWith(Info, "LOGIN-DELAY ", true))
								{
									FExtLOGIN_DELAYSupported = true;
									// The code counts string positions from 1, so position 12 is
									// the space after LOGIN-DELAY and the trim removes it;
									// LOGIN-DELAY 900 gives FLoginDelay 900, and a non-number
									// gives 0.
									FLoginDelay = SBStrUtils.strToIntDef(SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Info, 12)), 0);
								}
								else
								{
									if (SBStrUtils.stringStartsWith(Info, "EXPIRE ", true))
									{
										// Split on spaces, a two-token line is EXPIRE plus one
										// value, and three or more tokens add a policy word in the
										// third place.
										Params = SBStrUtils.stringSplit(Info, (char) 32, true);
										if ((Params == null ? 0 : Params.length) != 2)
										{
											// For EXPIRE 30 USER, FExpire becomes 30 and
											// FExpireUserChangeable true. EXPIRE counts as
											// supported when either was set, so EXPIRE x USER
											// still counts with FExpire left at -1, while EXPIRE x
											// y does not.
											if ((Params == null ? 0 : Params.length) >= 3)
											{
												int[] ExpireOut = new int[1];
												if (SBStrUtils.tryStrToInt(Params[1], ExpireOut) && (ExpireOut[0] >= 0))
												{
													FExpire = ExpireOut[0];
												}
												if (SBStrUtils.stringEquals(Params[2], "USER", true))
												{
													FExpireUserChangeable = true;
												}
												if ((FExpire < 0) && !FExpireUserChangeable)
												{
													FExtEXPIRESupported = false;
												}
												else
												{
													FExtEXPIRESupported = true;
												}
											}
										}
										else
										{
											// NEVER maps to -1, a non-negative number is stored,
											// and anything else leaves FExpire as it was. The test
											// below therefore sees only -1 or a non-negative value
											// and marks EXPIRE supported.
											if (SBStrUtils.stringEquals(Params[1], "NEVER", true))
											{
												FExpire = -1;
											}
											else
											{
												int[] ExpireOut = new int[1];
												if (SBStrUtils.tryStrToInt(Params[1], ExpireOut) && (ExpireOut[0] >= 0))
												{
													FExpire = ExpireOut[0];
												}
											}
											if ((FExpire < 0) && (FExpire != -1))
											{
												FExtEXPIRESupported = false;
											}
											else
											{
												FExtEXPIRESupported = true;
											}
										}
										String[][] ParamsRef = {Params};
										SBUtils.releaseArray(ParamsRef);
										Params = ParamsRef[0];
									}
									else
									{
										if (SBStrUtils.stringStartsWith(Info, "IMPLEMENTATION ", true))
										{
											FExtIMPLEMENTATIONSupported = true;
											FImplementation = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Info, 15));
										}
										else
										{
											if (SBStrUtils.stringStartsWith(Info, "SASL ", true))
											{
												FExtSASLSupported = true;
												Params = SBStrUtils.stringSplit(Info, (char) 32, true);
												// Every token after SASL is a mechanism name, so
												// SASL PLAIN LOGIN yields PLAIN and LOGIN in that
												// order, replacing any earlier list.
												FExtSASLMechanisms = new String[(Params == null ? 0 : Params.length) - 1];
												for (I = (FExtSASLMechanisms == null ? 0 : FExtSASLMechanisms.length) - 1; I >= 0; I--)
												{
													FExtSASLMechanisms[I] = Params[I + 1];
												}
												String[][] ParamsRef = {Params};
												SBUtils.releaseArray(ParamsRef);
												Params = ParamsRef[0];
											}
										}
									}
								}
							}
						}
					}
				}
				String[] InfoRef = {Info};
				SBUtils.releaseString(InfoRef);
				Info = InfoRef[0];
			}
		}
		else
		{
			if (RaiseOnFailure)
			{
				throw new EElPOP3Error(SBStrUtils.format("Failed to get capabilities. Server says: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_CAPABILITIES_FAILED);
			}
		}
		return result;
	}
	
	/**
	 * Sends APOP with the user name and a digest built from the timestamp kept by internalOpen and
	 * the password, hashed as below. An empty timestamp or password adds nothing to the hash. It
	 * needs the state with ordinal 0; +OK moves to popTransaction, and -ERR throws with the
	 * server's text.
	 */
	protected final void loginAPOP()
	{
		TMD5Context Context = new TMD5Context();
		TMessageDigest128 Hash = new TMessageDigest128();
		byte[] Temp = new byte[0];
		String S = "";
		String Reason = "";
		
		if (FState.fpcOrdinal() != 0)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		// APOP digest: MD5 of the greeting timestamp followed by the password
		SBMD.initializeMD5(Context);
		if ((FTimestamp == null ? 0 : FTimestamp.length) > 0)
		{
			SBMD.hashMD5(Context, FTimestamp, (FTimestamp == null ? 0 : FTimestamp.length));
		}
		Temp = SBUtils.bytesOfString(getPassword());
		if ((Temp == null ? 0 : Temp.length) > 0)
		{
			SBMD.hashMD5(Context, Temp, (Temp == null ? 0 : Temp.length));
			byte[][] TempRef = {Temp};
			// Once hashed, the password bytes are released with the extra true flag, the same flag
			// Destroy uses for FPassword.
			SBUtils.releaseArray(TempRef, true);
			Temp = TempRef[0];
		}
		SBMD.finalizeMD5(Context).fpcDeepCopy(Hash);
		S = SBUtils.digestToStr128(Hash, true);
		String[] ReasonOut = new String[1];
		boolean Accepted = sendCommand("APOP " + getUsername() + " " + S, ReasonOut);
		Reason = ReasonOut[0];
		if (!Accepted)
		{
			throw new EElPOP3Error(SBStrUtils.format("Authorization failed. Server says: %s", new Object[]{Reason}), SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED);
		}
		FState = TSBPOP3State.popTransaction;
	}
	
	/**
	 * Plain USER then PASS exchange in the state with ordinal 0. A -ERR to either command throws
	 * an authorization error, and the state becomes popTransaction only after both succeed.
	 */
	protected final void loginUSER()
	{
		String Reason = "";
		
		if (FState.fpcOrdinal() != 0)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Accepted = sendCommand("USER " + getUsername(), ReasonOut);
		Reason = ReasonOut[0];
		if (!Accepted)
		{
			throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "Authorization failed. Server says: %s", Reason);
		}
		String[] ReasonRef = {Reason};
		SBUtils.releaseString(ReasonRef);
		Reason = ReasonRef[0];
		ReasonOut = new String[1];
		Accepted = sendCommand("PASS " + getPassword(), ReasonOut);
		Reason = ReasonOut[0];
		if (!Accepted)
		{
			throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "Authorization failed. Server says: %s", Reason);
		}
		FState = TSBPOP3State.popTransaction;
	}
	
	/**
	 * Negotiates SASL. compareSASLLists matches the server's advertised mechanisms against
	 * FSASLMechanismsList, createSASLClient builds a client from the result, and challenges are
	 * exchanged as base64 lines until the client reports completion. The final reply goes through
	 * parseReply, and +OK moves the state to popTransaction. It throws when no common mechanism
	 * exists, when no client can be created, or when a continuation line does not start with a
	 * plus and a space.
	 */
	protected final void loginSASL()
	{
		String[] List = new String[0];
		byte[] Challenge = new byte[0];
		byte[] Response = new byte[0];
		String Command = "";
		String Reply = "";
		String Reason = "";
		int I = 0;
		TElSASLClient SASLClient = null;
		TElStringList ServerSASLMechanismsList = null;
		ServerSASLMechanismsList = new TElStringList();
		try
		{
			// FExtSASLMechanisms is null when no SASL line was read; the length guard then yields
			// an empty server list, which ends in the error below.
			for (I = 0; I <= (FExtSASLMechanisms == null ? 0 : FExtSASLMechanisms.length) - 1; I++)
			{
				ServerSASLMechanismsList.add(FExtSASLMechanisms[I]);
			}
			List = SBPOP3Client.compareSASLLists(FSASLMechanismsList, ServerSASLMechanismsList);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{ServerSASLMechanismsList});
		}
		if ((List == null ? 0 : List.length) != 0)
		{
			SASLClient = SBSASL.createSASLClient(List);
			if (SASLClient == null)
			{
				throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "No SASL mechanisms supported by both the client and the server");
			}
			try
			{
				// UserName and AuthID get the same user name, and Password and AccessToken the
				// same password, so whichever keys the chosen mechanism reads are filled.
				SASLClient.setValue("UserName", getUsername());
				SASLClient.setValue("Password", getPassword());
				SASLClient.setValue("AuthID", getUsername());
				SASLClient.setValue("AccessToken", getPassword());
				FSASLSecurityLevel = SASLClient.getSecurityLevel();
				// Processing an empty challenge first yields the mechanism's initial response, if
				// it has one.
				Challenge = new byte[0];
				Response = new byte[0];
				byte[][] ResponseOut = new byte[1][];
				SASLClient.processChallenge(Challenge, ResponseOut);
				Response = ResponseOut[0];
				if ((Response == null ? 0 : Response.length) != 0)
				{
					// For NTLM, a bare AUTH NTLM goes first and the initial message follows only
					// after the server's plus continuation, whose text is not used.
					if (!SBStrUtils.stringEquals(SASLClient.getMechanismName(), "NTLM", true))
					{
						// initial response is sent along with the AUTH command
						Command = "AUTH " + SASLClient.getMechanismName() + " " + SBEncoding.base64EncodeArray(Response, false);
						byte[][] ResponseRef = {Response};
						SBUtils.releaseArray(ResponseRef);
						Response = ResponseRef[0];
						sendText(Command + "\r\n");
						doLog(TSBPOP3LogDirection.popSent, Command);
						String[] CommandRef = {Command};
						SBUtils.releaseString(CommandRef);
						Command = CommandRef[0];
					}
					else
					{
						Command = "AUTH NTLM";
						sendText(Command + "\r\n");
						doLog(TSBPOP3LogDirection.popSent, Command);
						String[] CommandRef = {Command};
						SBUtils.releaseString(CommandRef);
						Command = CommandRef[0];
						Reply = receiveLine();
						if (!SBStrUtils.stringStartsWith(Reply, "+ "))
						{
							throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY, "Invalid format of server reply: %s", Reply);
						}
						Command = SBEncoding.base64EncodeArray(Response, false);
						sendText(Command + "\r\n");
						doLog(TSBPOP3LogDirection.popSent, Command);
						CommandRef[0] = Command;
						SBUtils.releaseString(CommandRef);
						Command = CommandRef[0];
					}
				}
				else
				{
					Command = "AUTH " + SASLClient.getMechanismName();
					sendText(Command + "\r\n");
					doLog(TSBPOP3LogDirection.popSent, Command);
					String[] CommandRef = {Command};
					SBUtils.releaseString(CommandRef);
					Command = CommandRef[0];
				}
				Reply = receiveLine();
				// In each round, a reply starting with a plus and a space carries a base64
				// challenge from position 3, just after that prefix. The client's answer goes back
				// base64-encoded on its own line, and the next reply is read. Once getComplete is
				// true, the reply last read is the server's verdict.
				while (!SASLClient.getComplete())
				{
					if (!SBStrUtils.stringStartsWith(Reply, "+ "))
					{
						throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY, "Invalid format of server reply: %s", Reply);
					}
					Challenge = SBEncoding.base64DecodeArray(SBStrUtils.stringSubstring(Reply, 3));
					String[] ReplyRef = {Reply};
					SBUtils.releaseString(ReplyRef);
					Reply = ReplyRef[0];
					byte[][] StepResponseOut = new byte[1][];
					SASLClient.processChallenge(Challenge, StepResponseOut);
					Response = StepResponseOut[0];
					byte[][] ChallengeRef = {Challenge};
					SBUtils.releaseArray(ChallengeRef);
					Challenge = ChallengeRef[0];
					Command = SBEncoding.base64EncodeArray(Response, false);
					byte[][] ResponseRef = {Response};
					SBUtils.releaseArray(ResponseRef);
					Response = ResponseRef[0];
					sendText(Command + "\r\n");
					doLog(TSBPOP3LogDirection.popSent, Command);
					String[] CommandRef = {Command};
					SBUtils.releaseString(CommandRef);
					Command = CommandRef[0];
					Reply = receiveLine();
				}
				String[] ReasonOut = new String[1];
				boolean Accepted = parseReply(Reply, ReasonOut);
				Reason = ReasonOut[0];
				if (!Accepted)
				{
					throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "Authorization failed. Server says: %s", Reason);
				}
				FState = TSBPOP3State.popTransaction;
				String[] ReplyRef = {Reply};
				SBUtils.releaseString(ReplyRef);
				Reply = ReplyRef[0];
				String[] ReasonRef = {Reason};
				SBUtils.releaseString(ReasonRef);
				Reason = ReasonRef[0];
			}
			finally
			{
				// The SASL client is freed on every path, success or failure.
				SBUtils.freeAndNil(new Object[]{SASLClient});
			}
		}
		else
		{
			throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "No SASL mechanisms supported by both the client and the server");
		}
	}
	
	/**
	 * True only when a log handler is assigned; doLog and copyBinary test it before building any
	 * log text.
	 */
	protected boolean logNeeded()
	{

		boolean result  = false;
		if (FOnLog.method.code == null)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Classifies a status line: +OK gives true, -ERR gives false, and Reason receives the trimmed
	 * text after the status word, empty when there is none. An empty reply or any other prefix
	 * throws. For +OK 2 320 the result is true with Reason 2 320, and a bare -ERR gives false with
	 * an empty Reason.
	 */
	protected final boolean parseReply(String Reply, String[] Reason)
	{

		Reason[0] = null;
		boolean result  = false;
		if (!SBStrUtils.stringIsEmpty(Reply))
		{
			Reason[0] = SBStrUtils.EmptyString;
			if (SBStrUtils.stringStartsWith(Reply, "+OK"))
			{
				result = true;
				if ((Reply == null ? 0 : Reply.length()) != 3)
				{
					Reason[0] = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Reply, 4));
				}
			}
			else
			{
				if (SBStrUtils.stringStartsWith(Reply, "-ERR"))
				{
					result = false;
					if ((Reply == null ? 0 : Reply.length()) != 4)
					{
						Reason[0] = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(Reply, 5));
					}
				}
				else
				{
					throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Reply}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
				}
			}
		}
		else
		{
			throw new EElPOP3Error("Server reply cannot be empty", SBPOP3Client.SB_POP3_ERROR_EMPTY_REPLY);
		}
		return result;
	}
	
	/**
	 * Reads from the connection until FBuffer holds a complete CRLF-terminated line starting at
	 * FBufferFirst, and returns its length including the CRLF without consuming it. The crlfPos
	 * result is used as the absolute index where the line ending begins, so the line ab plus CRLF
	 * at FBufferFirst 0 gives 4. A buffer filled from index 0 with no CRLF throws a too-long-line
	 * error.
	 */
	protected final int receiveBinary()
	{
		int I = 0;
		int result = 0;
		
		while (true)
		{
			// At least two bytes must be buffered before a CRLF can exist.
			if (FBufferLast - FBufferFirst >= 2)
			{
				I = SBPOP3Client.crlfPos(FBuffer, FBufferFirst, FBufferLast - FBufferFirst);
				if (I >= 0)
				{
					result = I - FBufferFirst + 2;
					break;
				}
			}
			// When the buffer is full and already starts at 0, nothing more can be read, so the
			// line cannot fit.
			if (((FBuffer == null) ? 0 : FBuffer.length) <= FBufferLast && FBufferFirst == 0)
			{
				throw new EElPOP3Error("Server response contains too long line", SBPOP3Client.SB_POP3_ERROR_TOO_LONG_LINE);
			}
			// compact the buffer when little free space is left at its end
			if (((FBuffer == null) ? 0 : FBuffer.length) - FBufferLast < 10 && FBufferFirst > 0)
			{
				SBUtils.sbMove(FBuffer, FBufferFirst, FBuffer, 0, FBufferLast - FBufferFirst);
				FBufferLast = FBufferLast - FBufferFirst;
				FBufferFirst = 0;
			}
			// Reads into all the free space after FBufferLast.
			I = ((FBuffer == null) ? 0 : FBuffer.length) - FBufferLast;
			I = this.receiveData(FBuffer, FBufferLast, I, false);
			FBufferLast = FBufferLast + I;
		}
		return result;
	}
	
	/**
	 * Consumes the next line from FBuffer and returns it without its CRLF, after logging it.
	 */
	protected final String receiveLine()
	{

		int Len = 0;
		String result = "";
		Len = receiveBinary();
		result = SBUtils.stringOfBytes(FBuffer, FBufferFirst, Len - 2);
		doLog(TSBPOP3LogDirection.popReceived, result);
		FBufferFirst = FBufferFirst + Len;
		if (FBufferLast == FBufferFirst)
		{
			FBufferFirst = 0;
			FBufferLast = 0;
		}
		return result;
	}
	
	/**
	 * Writes Command plus CRLF, logs it, reads exactly one reply line and returns parseReply's
	 * verdict with the server's text in Reason[0]. It throws before sending if the connection is
	 * not active. Any multi-line body stays in the buffer for the caller to drain.
	 */
	protected final boolean sendCommand(String Command, String[] Reason)
	{
		String Reply = "";
		Reason[0] = null;
		boolean result  = false;
		if (!this.getActive())
		{
			throw new EElPOP3Error("Cannot perform this operation on closed connection", SBPOP3Client.SB_POP3_ERROR_NOT_CONNECTED);
		}
		sendText(Command + "\r\n");
		doLog(TSBPOP3LogDirection.popSent, Command);
		Reply = receiveLine();
		result = parseReply(Reply, Reason);
		String[] ReplyRef = {Reply};
		SBUtils.releaseString(ReplyRef);
		Reply = ReplyRef[0];
		return result;
	}
	
	/**
	 * Explicit TLS in the state with ordinal 0: sends STLS, switches the connection with startTLS
	 * on +OK, and then re-reads capabilities over the new channel, ignoring a CAPA failure. A -ERR
	 * to STLS throws before any TLS work starts.
	 */
	protected final void establishSSLSession()
	{
		String Reason = "";
		
		if (FState.fpcOrdinal() != 0)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Accepted = sendCommand("STLS", ReasonOut);
		Reason = ReasonOut[0];
		if (!Accepted)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to establish SSL session. Server says: %s", new Object[]{Reason}), SBPOP3Client.SB_POP3_ERROR_SSL_SESSION_FAILURE);
		}
		String[] ReasonRef = {Reason};
		SBUtils.releaseString(ReasonRef);
		Reason = ReasonRef[0];
		startTLS();
		internalGetCapabilities(false);
	}
	
	/**
	 * Resizes FBuffer to NewValue plus one bytes and moves any unconsumed data to the start of the
	 * new array. The enlarged size must be at least 1000, so 999 is the smallest accepted
	 * argument; 10000 gives a 10001-byte buffer, and getMaxLineLength then returns 10000. An
	 * unchanged size does nothing, and a size too small for the pending data throws.
	 */
	public final void setMaxLineLength(int NewValue)
	{
		byte[] NewBuffer = new byte[0];
		// one extra byte is kept in the buffer
		NewValue = NewValue + 1;
		int OldValue = ((FBuffer == null) ? 0 : FBuffer.length);
		if (NewValue != OldValue)
		{
			if (NewValue < 1000)
			{
				throw new EElPOP3Error("Line length cannot be lesst then 1000 octets", SBPOP3Client.SB_POP3_ERROR_INVALID_LENGTH);
			}
			// Pending data is copied before the swap; with nothing pending, a fresh array is
			// enough.
			if (FBufferLast != FBufferFirst)
			{
				if (FBufferLast - FBufferFirst > NewValue)
				{
					throw new EElPOP3Error("Buffer of the specified size cannot hold the already received data", SBPOP3Client.SB_POP3_ERROR_SMALL_LENGTH);
				}
				NewBuffer = new byte[NewValue];
				SBUtils.sbMove(FBuffer, FBufferFirst, NewBuffer, 0, FBufferLast - FBufferFirst);
				FBuffer = NewBuffer;
				NewBuffer = new byte[0];
				FBufferLast = FBufferLast - FBufferFirst;
				FBufferFirst = 0;
			}
			else
			{
				FBuffer = new byte[NewValue];
				FBufferFirst = 0;
				FBufferLast = 0;
			}
		}
	}
	
	/**
	 * Changes the TLS mode only while disconnected and throws otherwise. Leaving the mode with
	 * ordinal 0 while the port is 995 sets the port to 110, and leaving ordinal 1 while it is 110
	 * sets 995; other ports are kept. The inner TLS client is enabled only for the mode with
	 * ordinal 0.
	 */
	public final void setSSLMode(TSBSSLMode Value)
	{
		if (!this.getActive())
		{
			if (Value.fpcOrdinal() != FSSLMode.fpcOrdinal())
			{
				if (FSSLMode.fpcOrdinal() == 0 && (this.getPort() == 995))
				{
					this.setPort(110);
				}
				else if (FSSLMode.fpcOrdinal() == 1 && (this.getPort() == 110))
				{
					this.setPort(995);
				}
				FSSLMode = Value;
				FClient.setEnabled(FSSLMode.fpcOrdinal() == 0);
			}
		}
		else
		{
			throw new EElPOP3Error("Cannot perform this operation on open connection", SBPOP3Client.SB_POP3_ERROR_ALREADY_CONNECTED);
		}
	}
	
	/**
	 * Derives APOP support from the stored greeting timestamp rather than from FExtAPOPSupported,
	 * and throws when not connected.
	 */
	public final boolean getExtAPOPSupported()
	{
		boolean result  = false;
		if (!this.getActive())
		{
			throw new EElPOP3Error("Cannot perform this operation on closed connection", SBPOP3Client.SB_POP3_ERROR_NOT_CONNECTED);
		}
		result = (FTimestamp == null ? 0 : FTimestamp.length) != 0;
		return result;
	}
	
	/**
	 * One less than the buffer length, matching the extra byte that setMaxLineLength adds.
	 */
	public final int getMaxLineLength()
	{

		int result = 0;
		result = ((FBuffer == null) ? 0 : FBuffer.length) - 1;
		return result;
	}
	
	public final boolean getSSLActive()
	{

		boolean result  = false;
		result = FClient.getActive();
		return result;
	}
	
	/**
	 * True when Name has an entry in FSASLMechanismsList, whatever its priority.
	 */
	public final boolean getSASLMechanism(String Name)
	{
		int N = 0;
		boolean result  = false;
		N = FSASLMechanismsList.indexOfName(Name);
		if (N == -1)
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Enabling adds Name=0 only if the name is absent, and disabling removes the entry only if
	 * present, so repeated calls change nothing.
	 */
	public final void setSASLMechanism(String Name, boolean Value)
	{
		int N = 0;
		
		N = FSASLMechanismsList.indexOfName(Name);
		if ((N == -1) && Value)
		{
			FSASLMechanismsList.add(Name + "=0");
		}
		if ((N >= 0) && !Value)
		{
			FSASLMechanismsList.removeAt(N);
		}
	}
	
	/**
	 * Reads the number after the equals sign for Name; a missing name or a non-numeric value gives
	 * 0.
	 */
	protected final int getSASLMechanismPriority(String Name)
	{

		int result = 0;
		result = SBStrUtils.strToIntDef(FSASLMechanismsList.value(Name), 0);
		return result;
	}
	
	/**
	 * Only existing entries change: the old entry is removed and Name=Value is appended, so
	 * setting PLAIN to 5 leaves PLAIN=5 last in the list.
	 */
	protected final void setSASLMechanismPriority(String Name, int Value)
	{
		int N = 0;
		N = FSASLMechanismsList.indexOfName(Name);
		if (N >= 0)
		{
			FSASLMechanismsList.removeAt(N);
			FSASLMechanismsList.add(Name + "=" + SBStrUtils.intToStr(Value));
		}
	}
	
	/**
	 * Maps the method codes 1, 2 and 4 to their priority fields; any other code, including a
	 * combined mask, gives 0.
	 */
	protected final int getAuthPriority(short Auth)
	{

		int result = 0;
		if (Auth >= 1)
		{
			switch (Auth)
			{
				case 1 :
					result = FAuthUserPriority;
					break;
				case 2 :
					result = FAuthApopPriority;
					break;
				case 4 :
					result = FAuthSaslPriority;
					break;
				default :
					result = 0;
			}
		}
		else
		{
			result = 0;
		}
		return result;
	}
	
	/**
	 * Stores a priority only for codes 1, 2 or 4 and ignores other codes.
	 */
	protected final void setAuthPriority(short Auth, int Value)
	{
		if (Auth >= 1)
		{
			switch (Auth)
			{
				case 1 :
					FAuthUserPriority = Value;
					break;
				case 2 :
					FAuthApopPriority = Value;
					break;
				case 4 :
					FAuthSaslPriority = Value;
					break;
			}
		}
	}
	
	/**
	 * True when every bit of Auth is set in FAuthorizations: with FAuthorizations 3, Auth 2 gives
	 * true and Auth 4 gives false. Auth 0 always gives true.
	 */
	public final boolean getAuthorization(short Auth)
	{

		boolean result  = false;
		result = (Auth == (Auth & (FAuthorizations)));
		return result;
	}
	
	/**
	 * Sets or clears all the given bits together, so a mask of 6 changes APOP and SASL at once.
	 */
	public final void setAuthorization(short Auth, boolean Value)
	{
		if (!Value)
		{
			FAuthorizations = (short) (FAuthorizations & ~(Auth));
		}
		else
		{
			FAuthorizations = (short) (FAuthorizations | (Auth));
		}
	}
	
	/**
	 * Sets the defaults: only USER/PASS allowed, priorities USER 1, APOP 2 and SASL 3, a
	 * 10000-byte line limit, port 110, and the state popAuthorization.
	 */
	public TElPOP3Client()
	{
		super();
		FOnCapability = new TSBPOP3TextLineEvent();
		FOnLog = new TSBPOP3LogEvent();
		FOnMessageLine = new TSBPOP3TextLineEvent();
		FOnMessageID = new TSBPOP3MessageIdEvent();
		FOnMessageSize = new TSBPOP3MessageSizeEvent();
		FOnProgress = new TSBProgressEvent();
		
		FAutoCAPA = TSBPOP3AutoCAPAMode.capaBoth;
		FBufferFirst = 0;
		FBufferLast = 0;
		FExtUIDLSupported = true;
		FExtUSERSupported = true;
		FTimestamp = new byte[0];
		setMaxLineLength(10000);
		this.setPort(110);
		FPassword = SBStrUtils.EmptyString;
		FUsername = SBStrUtils.EmptyString;
		FImplementation = SBStrUtils.EmptyString;
		// FSSLMode starts at smImplicit so that setSSLMode(smExplicit) changes the mode and
		// disables the inner TLS client (TLS comes later, through STLS).
		FSSLMode = TSBSSLMode.smImplicit;
		setSSLMode(TSBSSLMode.smExplicit);
		FSASLMechanismsList = new TElStringList();
		FAuthorizations = 1;
		setAuthPriority((short) 1, 1);
		setAuthPriority((short) 2, 2);
		setAuthPriority((short) 4, 3);
		FState = TSBPOP3State.popAuthorization;
	}
	
	/**
	 * Frees the SASL list and releases the buffer, the timestamp and the credential strings before
	 * the base class is destroyed; only the password is released with the true flag.
	 */
	@Override
	public void Destroy()
	{
		// A connected client is closed while the fields its close uses are still there.
		if (getActive())
		{
			close(true);
		}
		Object[] ListRef = {FSASLMechanismsList};
		SBUtils.freeAndNil(ListRef);
		FSASLMechanismsList = (TElStringList) ListRef[0];
		byte[][] BufferRef = {FBuffer};
		SBUtils.releaseArray(BufferRef);
		FBuffer = BufferRef[0];
		byte[][] TimestampRef = {FTimestamp};
		SBUtils.releaseArray(TimestampRef);
		FTimestamp = TimestampRef[0];
		String[] PasswordRef = {FPassword};
		SBUtils.releaseString(PasswordRef, true);
		FPassword = PasswordRef[0];
		String[] UsernameRef = {FUsername};
		SBUtils.releaseString(UsernameRef);
		FUsername = UsernameRef[0];
		String[] ImplementationRef = {FImplementation};
		SBUtils.releaseString(ImplementationRef);
		FImplementation = ImplementationRef[0];
		super.Destroy();
	}
	
	/**
	 * Unless Silent, sends QUIT first; if that throws and defaultExceptionHandler does not ask for
	 * a rethrow, the base close is made silent too. It then resets all connection state: the
	 * default UIDL and USER flags, no timestamp, an emptied and zero-filled buffer,
	 * popAuthorization, and an empty FSASLMechanismsList. Mechanisms enabled with setSASLMechanism
	 * therefore have to be enabled again after every close.
	 */
	@Override
	public void close(boolean Silent)
	{
		String Dummy = "";
		
		if (!Silent)
		{
			try
			{
				String[] DummyOut = new String[1];
				// The QUIT verdict is not checked; only an exception changes the flow.
				sendCommand("QUIT", DummyOut);
				Dummy = DummyOut[0];
			}

			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;

				Silent = true;
			}
			String[] DummyRef = {Dummy};
			SBUtils.releaseString(DummyRef);
			Dummy = DummyRef[0];
		}
		super.close(Silent);
		FExtUIDLSupported = true;
		FExtUSERSupported = true;
		FTimestamp = new byte[0];
		FBufferFirst = 0;
		FBufferLast = 0;
		FState = TSBPOP3State.popAuthorization;
		system.fillchar(FBuffer, ((FBuffer == null) ? 0 : FBuffer.length), (byte) 0);
		FSASLMechanismsList.clear();
	}
	
	/**
	 * Marks message Index for deletion with DELE in the state with ordinal 1; a -ERR throws with
	 * the index and the server's text.
	 */
	public final void deleteMessage(int Index)
	{
		String Reason = "";
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Deleted = sendCommand("DELE " + SBStrUtils.intToStr(Index), ReasonOut);
		Reason = ReasonOut[0];
		if (!Deleted)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to delete the message #%d. Server says: %s", new Object[]{Index, Reason}), SBPOP3Client.SB_POP3_ERROR_DELETE_FAILED);
		}
	}
	
	/**
	 * Public CAPA query that throws on -ERR, unlike the automatic queries.
	 */
	public final void getCapabilities()
	{
		internalGetCapabilities(true);
	}
	
	/**
	 * Sends STAT and parses the reply text as a message count, a space and a total size. For +OK 2
	 * 320 the text is 2 320, the space is at position 2, Messages becomes 2 and TotalSize 320.
	 * Every failure, including a missing space or a non-number, goes through raiseStatError with
	 * the server's text.
	 */
	public final void getMailboxInfo(TElPOP3MailboxInfo MailboxInfo)
	{
		TSBPOP3ClientGetMailboxInfoVars NestedVars;
		NestedVars = new TSBPOP3ClientGetMailboxInfoVars();
		int I1 = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("STAT", InfoOut);
		NestedVars.Info = InfoOut[0];
		if (!Succeeded)
		{
			raiseStatError(NestedVars);
		}
		I1 = SBStrUtils.stringIndexOf(NestedVars.Info, (char) 32);
		if (I1 < 1)
		{
			raiseStatError(NestedVars);
		}
		MailboxInfo.Messages = 0;
		MailboxInfo.TotalSize = 0;
		int[] MessagesOut = new int[1];
		boolean MessagesParsed = SBStrUtils.tryStrToInt(SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(NestedVars.Info, 1, I1 - 1)), MessagesOut);
		MailboxInfo.Messages = MessagesOut[0];
		if (!MessagesParsed)
		{
			raiseStatError(NestedVars);
		}
		long[] TotalSizeOut = new long[1];
		boolean TotalSizeParsed = SBStrUtils.tryStrToInt64(SBStrUtils.stringTrim(SBStrUtils.stringSubstring(NestedVars.Info, I1 + 1)), TotalSizeOut);
		MailboxInfo.TotalSize = TotalSizeOut[0];
		if (!TotalSizeParsed)
		{
			raiseStatError(NestedVars);
		}
	}
	
	/**
	 * Always throws; the nested-vars object only carries the reply text into the message.
	 */
	public static final void raiseStatError(TSBPOP3ClientGetMailboxInfoVars NestedVars)
	{
		throw new EElPOP3Error(SBStrUtils.format("Failed to get mailbox information. Server says: %s", new Object[]{NestedVars.Info}), SBPOP3Client.SB_POP3_ERROR_MAILBOX_INFO_FAILED);
	}
	
	/**
	 * Each call sends its own STAT through getMailboxInfo and keeps only the total size.
	 */
	public final long getMailboxSize()
	{
		long result  = 0;
		TElPOP3MailboxInfo Info = null;
		result = 0;
		Info = new TElPOP3MailboxInfo();
		try
		{
			getMailboxInfo(Info);
			result = Info.TotalSize;
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{Info});
		}
		return result;
	}
	
	/**
	 * Each call sends its own STAT through getMailboxInfo and keeps only the message count.
	 */
	public final int getMessageCount()
	{
		int result  = 0;
		TElPOP3MailboxInfo Info = null;
		result = 0;
		Info = new TElPOP3MailboxInfo();
		try
		{
			getMailboxInfo(Info);
			result = Info.Messages;
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{Info});
		}
		return result;
	}
	
	/**
	 * Sends UIDL Index and expects the reply text to be the index, a space and the ID. The echoed
	 * index must equal Index, or the reply counts as malformed. For 3 abc with Index 3 the result
	 * is abc.
	 */
	public final String getMessageID(int Index)
	{
		String result  = "";
		String Info = "";
		int I1 = 0;
		int RcvdIndex = 0;
		result = "";
		RcvdIndex = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("UIDL " + SBStrUtils.intToStr(Index), InfoOut);
		Info = InfoOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get ID of message #%d. Server says: %s", new Object[]{Index, Info}), SBPOP3Client.SB_POP3_ERROR_ID_INFO_FAILED);
		}
		Info = SBStrUtils.stringTrim(Info);
		I1 = SBStrUtils.stringIndexOf(Info, (char) 32);
		int[] RcvdIndexOut = new int[1];
		// I1 must be past position 1 so the number before the space has at least one character.
		if ((I1 <= 1) || !SBStrUtils.tryStrToInt(SBStrUtils.stringSubstring(Info, 1, I1 - 1), RcvdIndexOut) || (Index != RcvdIndexOut[0]))
		{
			throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
		}
		RcvdIndex = RcvdIndexOut[0];
		result = SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(Info, I1 + 1));
		String[] InfoRef = {Info};
		SBUtils.releaseString(InfoRef);
		Info = InfoRef[0];
		return result;
	}
	
	public final void getMessageIDList(TElPOP3MessageIDListRef List)
	{
		List.Value = getMessageIDList();
	}
	
	/**
	 * Sends UIDL and collects one entry per line until the lone dot, keeping the server's index in
	 * each entry. N counts the entries, and the array is resized to N on each line. A line without
	 * a usable space throws an ID-info error naming N, and a non-numeric index throws an
	 * invalid-reply error.
	 */
	public final TSBPOP3MessageID[] getMessageIDList()
	{
		TSBPOP3MessageID[] result = new TSBPOP3MessageID[0];
		String Info = "";
		int N = 0;
		int I1 = 0;
		int RcvdIndex = 0;
		RcvdIndex = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("UIDL", InfoOut);
		Info = InfoOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get all IDs. Server says: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_ALLID_INFO_FAILED);
		}
		String[] InfoRef = {Info};
		SBUtils.releaseString(InfoRef);
		Info = InfoRef[0];
		N = 1;
		while (true)
		{
			Info = receiveLine();
			if (SBStrUtils.stringEquals(Info, "."))
			{
				return result;
			}
			Info = SBStrUtils.stringTrim(Info);
			I1 = SBStrUtils.stringIndexOf(Info, (char) 32);
			if (I1 <= 1)
			{
				break;
			}
			int[] RcvdIndexOut = new int[1];
			boolean IndexParsed = SBStrUtils.tryStrToInt(SBStrUtils.stringSubstring(Info, 1, I1 - 1), RcvdIndexOut);
			RcvdIndex = RcvdIndexOut[0];
			if (!IndexParsed)
			{
				throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
			}
			TSBPOP3MessageID[] Grown = new TSBPOP3MessageID[N];
			system.fpc_initialize_array_record(Grown, 0, new TSBPOP3MessageID());
			result = (TSBPOP3MessageID[]) system.fpc_setlength_dynarr_jrecord(result, Grown, false);
			result[N - 1].Index = RcvdIndex;
			// The ID is the rest of the line after the space, left-trimmed: for 3 abc, I1 is 2 and
			// the ID is abc.
			result[N - 1].ID = SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(Info, I1 + 1, (Info == null ? 0 : Info.length()) - (I1)));
			InfoRef[0] = Info;
			SBUtils.releaseString(InfoRef);
			Info = InfoRef[0];
			N++;
		}
		// Reached only through the break above, for a line with no space after position 1.
		throw new EElPOP3Error(SBStrUtils.format("Failed to get ID of message #%d. Server says: %s", new Object[]{N, Info}), SBPOP3Client.SB_POP3_ERROR_ID_INFO_FAILED);
	}
	
	public final void getMessageList(TElPOP3MessageListRef List)
	{
		List.Value = getMessageList();
	}
	
	/**
	 * Sends LIST and collects an index and a 64-bit size from each line until the lone dot. A
	 * -ERR, a line without a usable space or an unparsable number throws.
	 */
	public final TSBPOP3MessageSize[] getMessageList()
	{
		TSBPOP3MessageSize[] result = new TSBPOP3MessageSize[0];
		String Info = "";
		int N = 0;
		int I1 = 0;
		int RcvdIndex = 0;
		long RcvdSize = 0;
		RcvdIndex = 0;
		RcvdSize = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("LIST", InfoOut);
		Info = InfoOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get all IDs. Server says: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_ALLID_INFO_FAILED);
		}
		String[] InfoRef = {Info};
		SBUtils.releaseString(InfoRef);
		Info = InfoRef[0];
		N = 1;
		while (true)
		{
			Info = receiveLine();
			if (SBStrUtils.stringEquals(Info, "."))
			{
				return result;
			}
			Info = SBStrUtils.stringTrim(Info);
			I1 = SBStrUtils.stringIndexOf(Info, (char) 32);
			if (I1 <= 1)
			{
				break;
			}
			int[] RcvdIndexOut = new int[1];
			boolean IndexParsed = SBStrUtils.tryStrToInt(SBStrUtils.stringSubstring(Info, 1, I1 - 1), RcvdIndexOut);
			RcvdIndex = RcvdIndexOut[0];
			if (!IndexParsed)
			{
				throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
			}
			long[] RcvdSizeOut = new long[1];
			boolean SizeParsed = SBStrUtils.tryStrToInt64(SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(Info, I1 + 1)), RcvdSizeOut);
			RcvdSize = RcvdSizeOut[0];
			if (!SizeParsed)
			{
				throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
			}
			TSBPOP3MessageSize[] Grown = new TSBPOP3MessageSize[N];
			system.fpc_initialize_array_record(Grown, 0, new TSBPOP3MessageSize());
			result = (TSBPOP3MessageSize[]) system.fpc_setlength_dynarr_jrecord(result, Grown, false);
			result[N - 1].Index = RcvdIndex;
			result[N - 1].Size = RcvdSize;
			N++;
		}
		// Reached only through the break above, for a line with no space after position 1.
		throw new EElPOP3Error(SBStrUtils.format("Failed to get ID of message #%d. Server says: %s", new Object[]{N, Info}), SBPOP3Client.SB_POP3_ERROR_ID_INFO_FAILED);
	}
	
	/**
	 * Sends LIST Index and reads the index and size from the single reply line; the echoed index
	 * must match. For 2 1200 with Index 2 the result is 1200. The receive methods call it to learn
	 * the total for progress reporting.
	 */
	public final long getMessageSize(int Index)
	{
		String Info = "";
		long result  = 0;
		int RcvdIndex = 0;
		result = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("LIST " + SBStrUtils.intToStr(Index), InfoOut);
		Info = InfoOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get ID of message #%d. Server says: %s", new Object[]{Index, Info}), SBPOP3Client.SB_POP3_ERROR_ID_INFO_FAILED);
		}
		int I1 = SBStrUtils.stringIndexOf(Info, (char) 32);
		int[] RcvdIndexOut = new int[1];
		if ((I1 < 1) || !SBStrUtils.tryStrToInt(SBStrUtils.stringSubstring(Info, 1, I1 - 1), RcvdIndexOut) || (Index != RcvdIndexOut[0]))
		{
			throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
		}
		RcvdIndex = RcvdIndexOut[0];
		long[] SizeOut = new long[1];
		boolean SizeParsed = SBStrUtils.tryStrToInt64(SBStrUtils.stringSubstring(Info, I1 + 1), SizeOut);
		result = SizeOut[0];
		if (!SizeParsed)
		{
			throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
		}
		String[] InfoRef = {Info};
		SBUtils.releaseString(InfoRef);
		Info = InfoRef[0];
		return result;
	}
	
	/**
	 * Picks and runs one authentication method, after STLS when UseSSL is set and the mode has
	 * ordinal 1. The first choice is SASL when CAPA advertised it, else APOP when the greeting had
	 * a timestamp, else USER. APOP and then USER replace that choice when allowed and of higher
	 * priority. With default priorities and every method allowed, SASL at 3 stays, but raising
	 * USER to 5 makes USER win.
	 */
	public final void login()
	{
		int Cur = 0;
		int Next = 0;
		short Auth = 0;
		if (FUseSSL && (FSSLMode.fpcOrdinal() == 1))
		{
			establishSSLSession();
		}
		// A zero mask throws below; a mask whose methods the server lacks throws at the USER
		// fallback.
		if (FAuthorizations != 0)
		{
			Auth = 0;
			if (FExtSASLSupported && getAuthorization((short) 4))
			{
				Auth = 4;
			}
			else
			{
				if (FExtAPOPSupported && getAuthorization((short) 2))
				{
					Auth = 2;
				}
				else
				{
					if (getAuthorization((short) 1))
					{
						Auth = 1;
					}
					else
					{
						throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "No authorization method allowed. At least one authorization method required");
					}
				}
			}
			// a higher priority method overrides the initial choice
			Cur = getAuthorizationPriorities(Auth);
			if ((Auth != 2) && FExtAPOPSupported && getAuthorization((short) 2))
			{
				Next = getAuthorizationPriorities((short) 2);
				if (Cur < Next)
				{
					Auth = 2;
					Cur = Next;
				}
			}
			// USER is compared against the priority of the current pick, which may already be
			// APOP's.
			if ((Auth != 1) && getAuthorization((short) 1))
			{
				Next = getAuthorizationPriorities((short) 1);
				if (Cur < Next)
				{
					Auth = 1;
				}
			}
			if (Auth >= 1)
			{
				switch (Auth)
				{
					case 1 :
						loginUSER();
						break;
					case 2 :
						loginAPOP();
						break;
					case 4 :
						loginSASL();
						break;
				}
			}
			// The capabilities are re-read after authentication because the reply can differ once
			// logged in.
			if ((FAutoCAPA.fpcOrdinal() == 2) || (FAutoCAPA.fpcOrdinal() == 3))
			{
				internalGetCapabilities(false);
			}
		}
		else
		{
			throw new EElPOP3Error(SBPOP3Client.SB_POP3_ERROR_AUTHORIZATION_FAILED, "No authorization method allowed. At least one authorization method required");
		}
	}
	
	@Override
	public void open()
	{
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltMail)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			SBPOP3Client.tickCounter();
		}
		// The address is checked only after the licence checks; the base open runs first, and then
		// internalOpen reads the greeting.
		if (!SBStrUtils.stringIsEmpty(this.getAddress()))
		{
			super.open();
			internalOpen();
		}
		else
		{
			throw new EElPOP3Error("No POP3 server address specified", SBPOP3Client.SB_POP3_ERROR_NO_ADDRESS);
		}
	}

	/** open's work on the connection made, behind the licence checks (open's and the TLS client's). */
	final void internalOpen()
	{
		int LT = 0;
		int GT = 0;
		String Greeting = "";
		// The first line after connecting is the greeting; it is read as a raw line without
		// parseReply and only scanned for an APOP timestamp.
		Greeting = receiveLine();
		LT = SBStrUtils.stringIndexOf(Greeting, (char) 60);
		GT = SBStrUtils.stringIndexOf(Greeting, (char) 62);
		FExtAPOPSupported = false;
		// the "<...>" part of the greeting is the APOP timestamp
		if ((LT >= 1) && (GT >= 1) && (GT > LT))
		{
			// LT and GT are positions counted from 1, so the substring of length GT-LT+1 keeps
			// both brackets: a greeting ending in <1.2@host> stores <1.2@host>.
			FTimestamp = SBUtils.bytesOfString(SBStrUtils.stringSubstring(Greeting, LT, GT - LT + 1));
			FExtAPOPSupported = true;
		}
		String[] GreetingRef = {Greeting};
		SBUtils.releaseString(GreetingRef);
		Greeting = GreetingRef[0];
		if ((FAutoCAPA.fpcOrdinal() == 1) || (FAutoCAPA.fpcOrdinal() == 3))
		{
			internalGetCapabilities(false);
		}
	}
	
	/**
	 * Sends NOOP in the state with ordinal 1 and ignores the verdict, so a -ERR does not throw.
	 */
	public final void noop()
	{
		String Dummy = "";
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] DummyOut = new String[1];
		sendCommand("NOOP", DummyOut);
		Dummy = DummyOut[0];
		String[] DummyRef = {Dummy};
		SBUtils.releaseString(DummyRef);
		Dummy = DummyRef[0];
	}
	
	public final void ping()
	{
		noop();
	}
	
	/**
	 * Retrieves message Index with RETR and passes each line, without its CRLF, to the
	 * OnMessageLine handler until the lone dot.
	 */
	public final void receiveMessage(int Index)
	{
		String S = "";
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Retrieved = sendCommand("RETR " + SBStrUtils.intToStr(Index), ReasonOut);
		S = ReasonOut[0];
		if (!Retrieved)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to retrive the message #%d. Server says: %s", new Object[]{Index, S}), SBPOP3Client.SB_POP3_ERROR_MESSAGE_FAILED);
		}
		String[] SRef = {S};
		SBUtils.releaseString(SRef);
		S = SRef[0];
		while (true)
		{
			S = receiveLine();
			if (SBStrUtils.stringEquals(S, "."))
			{
				break;
			}
			// remove dot-stuffing
			if (((S == null) ? 0 : S.length()) != 0 && (S.charAt(0) == 46))
			{
				// Position 2 drops exactly the leading dot, so ..x becomes .x.
				S = SBStrUtils.stringSubstring(S, 2);
			}
			doMessageLine(S);
			SRef[0] = S;
			SBUtils.releaseString(SRef);
			S = SRef[0];
		}
	}
	
	/**
	 * Copies message Index into Buffer from Offset, line by line with CRLFs and with stuffing dots
	 * removed, and returns the number of bytes stored. Count is the space the caller allows. With
	 * a progress handler set, LIST first supplies the total, so an oversized message is refused
	 * before RETR. Each line must fit within both Count and Buffer, or the method throws.
	 */
	public final int receiveMessage(int Index, byte[] Buffer, int Offset, int Count)
	{
		String Reason = "";
		int result  = 0;
		int Size = 0;
		long Total = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		result = 0;
		Size = 0;
		Total = -1;
		if (FOnProgress.method.code != null)
		{
			try
			{
				// A failed size query leaves Total at -1 unless defaultExceptionHandler asks for a
				// rethrow, and -1 skips the early size check.
				Total = getMessageSize(Index);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
			}
		}
		if ((Total >= 0) && (Total > Count))
		{
			throw new EElPOP3Error("Insufficient buffer space", SBPOP3Client.SB_POP3_ERROR_INSUFFICIENT_BUFFER);
		}
		String[] ReasonOut = new String[1];
		boolean Retrieved = sendCommand("RETR " + SBStrUtils.intToStr(Index), ReasonOut);
		Reason = ReasonOut[0];
		if (!Retrieved)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to retrive the message #%d. Server says: %s", new Object[]{Index, Reason}), SBPOP3Client.SB_POP3_ERROR_MESSAGE_FAILED);
		}
		String[] ReasonRef = {Reason};
		SBUtils.releaseString(ReasonRef);
		Reason = ReasonRef[0];
		result = 0;
		// The handler is asked before each line, with the bytes stored so far. A cancel leaves the
		// rest of the message unread on the connection, which close(true) then shuts without QUIT.
		while (!doProgressCancel(result, Total))
		{
			Size = receiveBinary();
			// A 3-byte line starting with a dot is the lone dot plus CRLF that ends the message;
			// it is consumed here and not copied.
			if ((Size == 3) && (FBuffer[FBufferFirst] == 46))
			{
				doLog(TSBPOP3LogDirection.popReceived, ".");
				FBufferFirst = FBufferFirst + 3;
				return result;
			}
			// Size excludes the stuffing dot, while copyBinary gets Size+Dot so the whole line
			// leaves the buffer: for ..x plus CRLF, Size goes from 5 to 4 and four bytes are
			// stored.
			int Dot = (FBuffer[FBufferFirst] == 46) ? 1 : 0;
			Size = Size - Dot;
			if ((Count == 0) || (Count < Size) || (((Buffer == null) ? 0 : Buffer.length) < Offset + Size))
			{
				throw new EElPOP3Error("Insufficient buffer space", SBPOP3Client.SB_POP3_ERROR_INSUFFICIENT_BUFFER);
			}
			copyBinary(Buffer, Offset, Size + Dot);
			Offset = Offset + Size;
			Count = Count - Size;
			result = result + Size;
		}
		// cancelled by the progress handler
		close(true);
		return result;
	}
	
	/**
	 * Stream form of RETR: copyBinary writes each line to Stream without its stuffing dot. Done,
	 * reported to the progress handler, counts received bytes including stuffing dots. No size
	 * limit applies, so Total only feeds progress.
	 */
	public final void receiveMessage(int Index, TElStream Stream)
	{
		String Reason = "";
		int Size = 0;
		long Total = 0;
		long Done = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		Size = 0;
		Total = -1;
		if (FOnProgress.method.code != null)
		{
			try
			{
				Total = getMessageSize(Index);
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
			}
		}
		String[] ReasonOut = new String[1];
		boolean Retrieved = sendCommand("RETR " + SBStrUtils.intToStr(Index), ReasonOut);
		Reason = ReasonOut[0];
		if (!Retrieved)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to retrive the message #%d. Server says: %s", new Object[]{Index, Reason}), SBPOP3Client.SB_POP3_ERROR_MESSAGE_FAILED);
		}
		String[] ReasonRef = {Reason};
		SBUtils.releaseString(ReasonRef);
		Reason = ReasonRef[0];
		Done = 0;
		while (!doProgressCancel(Done, Total))
		{
			Size = receiveBinary();
			if ((Size == 3) && (FBuffer[FBufferFirst] == 46))
			{
				doLog(TSBPOP3LogDirection.popReceived, ".");
				FBufferFirst = FBufferFirst + 3;
				return;
			}
			copyBinary(Stream, Size);
			Done = Done + Size;
		}
		// cancelled by the progress handler
		close(true);
	}
	
	/**
	 * Downloads message Index into a memory stream through the stream overload, then parses it
	 * with the given charsets and options and returns parseMessage's result. MessageRef is set in
	 * the finally block on every exit, and a parse failure frees the message before that. A
	 * message that is returned belongs to the caller.
	 */
	public final int receiveMessage(int Index, String HeaderCharset, String BodyCharset, short Options, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean ActivatePartHandlers, TSBObject MessageRef)
	{
		int result  = 0;
		TElMessage Message = null;
		result = 8;
		Message = null;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		TElStream Stream = new TElMemoryStream();
		try
		{
			receiveMessage(Index, Stream);
			Message = new TElMessage(SBStrUtils.EmptyString);
			try
			{
				// The stream was just written, so it is rewound before parsing.
				Stream.setPosition(0);
				result = Message.parseMessage(Stream, HeaderCharset, BodyCharset, Options, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, ActivatePartHandlers);
			}

			catch (Throwable e2)
			{
				Object[] MessageHolder = {Message};
				SBUtils.freeAndNil(MessageHolder);
				Message = (TElMessage) MessageHolder[0];
				throw e2;
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{Stream});
			MessageRef.value = Message;
		}
		return result;
	}
	
	/**
	 * Sends TOP Index 0 to fetch only the header, joins its lines with CRLF until the lone dot and
	 * parses the text into a new TElMessageHeader. Charset goes in and receives whatever value
	 * parse leaves. On success HeaderRef holds the header, which the caller then owns; on failure
	 * the header is freed and the exception rethrown with HeaderRef untouched.
	 */
	public final int receiveMessageHeader(int Index, TSBString Charset, boolean IgnoreNativeCharset, TSBObject HeaderRef)
	{
		String S = "";
		int result  = 0;
		StringBuilder SB = null;
		TElMessageHeader Header = null;
		String Source = "";
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Succeeded = sendCommand("TOP " + SBStrUtils.intToStr(Index) + " 0", ReasonOut);
		S = ReasonOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get header of message #%d. Server says: %s", new Object[]{Index, S}), SBPOP3Client.SB_POP3_ERROR_TOP_INFO_FAILED);
		}
		SB = new StringBuilder();
		try
		{
			while (true)
			{
				S = receiveLine();
				if (SBStrUtils.stringEquals(S, "."))
				{
					break;
				}
				SB.append(S).append("\r\n");
				String[] SRef = {S};
				SBUtils.releaseString(SRef);
				S = SRef[0];
			}
			Source = SB.toString();
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{SB});
		}
		Header = new TElMessageHeader();
		try
		{
			AnsistringClass SourceText = SBUtils.ansiStringOfString(Source);
			String[] CharsetRef = {Charset.value};
			result = Header.parse(SourceText, CharsetRef, IgnoreNativeCharset);
			Charset.value = CharsetRef[0];
			String[] SourceRef = {Source};
			SBUtils.releaseString(SourceRef);
			Source = SourceRef[0];
			HeaderRef.value = Header;
		}

		catch (Throwable e3)
		{
			String[] SourceRef = {Source};
			SBUtils.releaseString(SourceRef);
			Source = SourceRef[0];
			SBUtils.freeAndNil(new Object[]{Header});
			throw e3;
		}
		return result;
	}
	
	/**
	 * UIDL handled through events: each index and ID line fires OnMessageID instead of being
	 * collected. A line without a space, or with a non-numeric index, stops the loop and throws an
	 * ID-info error carrying the last parsed index.
	 */
	public final void receiveMessageIDList()
	{
		String Info = "";
		String ID = "";
		int I1 = 0;
		int RcvdIndex = 0;
		RcvdIndex = 0;
		Info = "";
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("UIDL", InfoOut);
		Info = InfoOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get all IDs. Server says: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_ALLID_INFO_FAILED);
		}
		while (true)
		{
			Info = receiveLine();
			if (SBStrUtils.stringEquals(Info, "."))
			{
				return;
			}
			Info = SBStrUtils.stringTrim(Info);
			I1 = SBStrUtils.stringIndexOf(Info, (char) 32);
			if (I1 < 1)
			{
				break;
			}
			int[] RcvdIndexOut = new int[1];
			boolean IndexParsed = SBStrUtils.tryStrToInt(SBStrUtils.stringSubstring(Info, 1, I1 - 1), RcvdIndexOut);
			RcvdIndex = RcvdIndexOut[0];
			if (!IndexParsed)
			{
				break;
			}
			ID = SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(Info, I1 + 1));
			String[] InfoRef = {Info};
			SBUtils.releaseString(InfoRef);
			Info = InfoRef[0];
			doMessageID(RcvdIndex, ID);
			String[] IDRef = {ID};
			SBUtils.releaseString(IDRef);
			ID = IDRef[0];
		}
		throw new EElPOP3Error(SBStrUtils.format("Failed to get ID of message #%d. Server says: %s", new Object[]{RcvdIndex, Info}), SBPOP3Client.SB_POP3_ERROR_ID_INFO_FAILED);
	}
	
	/**
	 * Sends TOP Index LineCount and hands each line, minus a stuffing dot, to OnMessageLine until
	 * the lone dot; no progress check applies.
	 */
	public final void receiveMessageLines(int Index, int LineCount)
	{
		String S = "";
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Succeeded = sendCommand("TOP " + SBStrUtils.intToStr(Index) + " " + SBStrUtils.intToStr(LineCount), ReasonOut);
		S = ReasonOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to retrive the message #%d. Server says: %s", new Object[]{Index, S}), SBPOP3Client.SB_POP3_ERROR_MESSAGE_FAILED);
		}
		while (true)
		{
			S = receiveLine();
			if (SBStrUtils.stringEquals(S, "."))
			{
				break;
			}
			// remove dot-stuffing
			if (((S == null) ? 0 : S.length()) != 0 && (S.charAt(0) == 46))
			{
				S = SBStrUtils.stringSubstring(S, 2);
			}
			doMessageLine(S);
		}
	}
	
	/**
	 * Buffer form of TOP, with the same copying and space rules as the buffer form of
	 * receiveMessage but no progress handler or size pre-check; returns the bytes stored.
	 */
	public final int receiveMessageLines(int Index, int LineCount, byte[] Buffer, int Offset, int Count)
	{
		String Reason = "";
		int result  = 0;
		int Size = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Succeeded = sendCommand("TOP " + SBStrUtils.intToStr(Index) + " " + SBStrUtils.intToStr(LineCount), ReasonOut);
		Reason = ReasonOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to retrive the message #%d. Server says: %s", new Object[]{Index, Reason}), SBPOP3Client.SB_POP3_ERROR_MESSAGE_FAILED);
		}
		String[] ReasonRef = {Reason};
		SBUtils.releaseString(ReasonRef);
		Reason = ReasonRef[0];
		result = 0;
		while (true)
		{
			Size = receiveBinary();
			if ((Size == 3) && (FBuffer[FBufferFirst] == 46))
			{
				doLog(TSBPOP3LogDirection.popReceived, ".");
				FBufferFirst = FBufferFirst + 3;
				break;
			}
			int Dot = (FBuffer[FBufferFirst] == 46) ? 1 : 0;
			Size = Size - Dot;
			if ((Count == 0) || (Count < Size) || (((Buffer == null) ? 0 : Buffer.length) < Offset + Size))
			{
				throw new EElPOP3Error("Insufficient buffer space", SBPOP3Client.SB_POP3_ERROR_INSUFFICIENT_BUFFER);
			}
			copyBinary(Buffer, Offset, Size + Dot);
			Offset = Offset + Size;
			Count = Count - Size;
			result = result + Size;
		}
		return result;
	}
	
	/**
	 * Stream form of TOP: copyBinary writes each line to Stream until the lone dot.
	 */
	public final void receiveMessageLines(int Index, int LineCount, TElStream Stream)
	{
		String Reason = "";
		int Size = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] ReasonOut = new String[1];
		boolean Succeeded = sendCommand("TOP " + SBStrUtils.intToStr(Index) + " " + SBStrUtils.intToStr(LineCount), ReasonOut);
		Reason = ReasonOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to retrive the message #%d. Server says: %s", new Object[]{Index, Reason}), SBPOP3Client.SB_POP3_ERROR_MESSAGE_FAILED);
		}
		String[] ReasonRef = {Reason};
		SBUtils.releaseString(ReasonRef);
		Reason = ReasonRef[0];
		while (true)
		{
			Size = receiveBinary();
			if ((Size == 3) && (FBuffer[FBufferFirst] == 46))
			{
				doLog(TSBPOP3LogDirection.popReceived, ".");
				FBufferFirst = FBufferFirst + 3;
				break;
			}
			copyBinary(Stream, Size);
		}
	}
	
	/**
	 * Sends LIST and fires OnMessageSize for each index and size line, with the size parsed as an
	 * int. A line without a usable space or with a bad index ends the loop with an ID-info error,
	 * and a bad size throws an invalid-reply error.
	 */
	public final void receiveMessageList()
	{
		String Info = "";
		int I1 = 0;
		int Size = 0;
		int Index = 0;
		Info = "";
		Index = 0;
		
		if (FState.fpcOrdinal() != 1)
		{
			SBPOP3Client.raiseInvalidStateError(FState);
		}
		String[] InfoOut = new String[1];
		boolean Succeeded = sendCommand("LIST", InfoOut);
		Info = InfoOut[0];
		if (!Succeeded)
		{
			throw new EElPOP3Error(SBStrUtils.format("Failed to get size list. Server says: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_SIZE_INFO_FAILED);
		}
		String[] InfoRef = {Info};
		SBUtils.releaseString(InfoRef);
		Info = InfoRef[0];
		while (true)
		{
			Info = receiveLine();
			if (SBStrUtils.stringEquals(Info, "."))
			{
				return;
			}
			Info = SBStrUtils.stringTrim(Info);
			I1 = SBStrUtils.stringIndexOf(Info, (char) 32);
			if (I1 <= 1)
			{
				break;
			}
			int[] IndexOut = new int[1];
			boolean IndexParsed = SBStrUtils.tryStrToInt(SBStrUtils.stringSubstring(Info, 1, I1 - 1), IndexOut);
			Index = IndexOut[0];
			if (!IndexParsed)
			{
				break;
			}
			int[] SizeOut = new int[1];
			boolean SizeParsed = SBStrUtils.tryStrToInt(SBStrUtils.stringTrimStart(SBStrUtils.stringSubstring(Info, I1 + 1)), SizeOut);
			Size = SizeOut[0];
			if (!SizeParsed)
			{
				throw new EElPOP3Error(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{Info}), SBPOP3Client.SB_POP3_ERROR_INVALID_REPLY);
			}
			InfoRef[0] = Info;
			SBUtils.releaseString(InfoRef);
			Info = InfoRef[0];
			doMessageSize(Index, Size);
		}
		throw new EElPOP3Error(SBStrUtils.format("Failed to get ID of message #%d. Server says: %s", new Object[]{Index, Info}), SBPOP3Client.SB_POP3_ERROR_ID_INFO_FAILED);
	}
	
	/**
	 * Sends RSET with no state check and ignores the verdict; sendCommand still throws when the
	 * connection is not active.
	 */
	public final void reset()
	{
		String Dummy = "";
		String[] DummyOut = new String[1];
		sendCommand("RSET", DummyOut);
		Dummy = DummyOut[0];
	}
	
	public final void undelete()
	{
		reset();
	}
	
	/**
	 * Public wrappers over the protected SASL priority accessors, with the same Name=priority
	 * rules.
	 */
	public final int getSASLMechanismPriorities(String Name)
	{

		int result = 0;
		result = getSASLMechanismPriority(Name);
		return result;
	}
	
	public final void setSASLMechanismPriorities(String Name, int Value)
	{
		setSASLMechanismPriority(Name, Value);
	}
	
	/**
	 * Exposes getAuthPriority, so codes other than 1, 2 and 4 give 0.
	 */
	public final int getAuthorizationPriorities(short Auth)
	{

		int result = 0;
		result = getAuthPriority(Auth);
		return result;
	}
	
	public final void setAuthorizationPriorities(short Auth, int Value)
	{
		setAuthPriority(Auth, Value);
	}
	
	/**
	 * These values reflect the last CAPA reply; before any CAPA, UIDL and USER read true and the
	 * other flags false.
	 */
	public boolean getExtUIDLSupported()
	{
		boolean result  = false;
		result = FExtUIDLSupported;
		return result;
	}
	
	public boolean getExtUSERSupported()
	{
		boolean result  = false;
		result = FExtUSERSupported;
		return result;
	}
	
	public boolean getExtTOPSupported()
	{
		boolean result  = false;
		result = FExtTOPSupported;
		return result;
	}
	
	public boolean getExtRESP_CODESSupported()
	{
		boolean result  = false;
		result = FExtRESP_CODESSupported;
		return result;
	}
	
	public boolean getExtLOGIN_DELAYSupported()
	{
		boolean result  = false;
		result = FExtLOGIN_DELAYSupported;
		return result;
	}
	
	public boolean getExtEXPIRESupported()
	{
		boolean result  = false;
		result = FExtEXPIRESupported;
		return result;
	}
	
	public boolean getExtIMPLEMENTATIONSupported()
	{
		boolean result  = false;
		result = FExtIMPLEMENTATIONSupported;
		return result;
	}
	
	public boolean getExtSASLSupported()
	{
		boolean result  = false;
		result = FExtSASLSupported;
		return result;
	}
	
	/**
	 * Returns the field array itself, which is null if no SASL capability line has been read.
	 */
	public String[] getExtSASLMechanisms()
	{
		String[] result = new String[0];
		result = FExtSASLMechanisms;
		return result;
	}
	
	/**
	 * -1 when the last CAPA gave no limit or no usable value; 0 before any CAPA has run, since
	 * neither the constructor nor close sets it.
	 */
	public int getExtExpire()
	{
		int result = 0;
		result = FExpire;
		return result;
	}
	
	public boolean getExtExpireUserChangeable()
	{
		boolean result  = false;
		result = FExpireUserChangeable;
		return result;
	}
	
	/**
	 * Seconds value from the LOGIN-DELAY line of the last CAPA; 0 when absent or unparsable.
	 */
	public int getExtLoginDelay()
	{
		int result = 0;
		result = FLoginDelay;
		return result;
	}
	
	public String getExtImplementation()
	{

		String result = "";
		result = FImplementation;
		return result;
	}
	
	public TSBPOP3AutoCAPAMode getAutoCAPA()
	{

		TSBPOP3AutoCAPAMode result = TSBPOP3AutoCAPAMode.capaNone;
		result = FAutoCAPA;
		return result;
	}
	
	public void setAutoCAPA(TSBPOP3AutoCAPAMode Value)
	{
		FAutoCAPA = Value;
	}
	
	public TSBSSLMode getSSLMode()
	{

		TSBSSLMode result = TSBSSLMode.smImplicit;
		result = FSSLMode;
		return result;
	}
	
	public boolean getUseSSL()
	{

		boolean result  = false;
		result = FUseSSL;
		return result;
	}
	
	public void setUseSSL(boolean Value)
	{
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
	
	/**
	 * Each event getter returns a new holder filled by fpcDeepCopy from its field, and each setter
	 * fills the existing field holder from Value, so the fields themselves are never replaced.
	 */
	public TSBPOP3TextLineEvent getOnCapability()
	{
		TSBPOP3TextLineEvent result = new TSBPOP3TextLineEvent();
		FOnCapability.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnCapability(TSBPOP3TextLineEvent Value)
	{
		Value.fpcDeepCopy(FOnCapability);
	}
	
	public TSBPOP3LogEvent getOnLog()
	{
		TSBPOP3LogEvent result = new TSBPOP3LogEvent();
		FOnLog.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnLog(TSBPOP3LogEvent Value)
	{
		Value.fpcDeepCopy(FOnLog);
	}
	
	public TSBPOP3TextLineEvent getOnMessageLine()
	{
		TSBPOP3TextLineEvent result = new TSBPOP3TextLineEvent();
		FOnMessageLine.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnMessageLine(TSBPOP3TextLineEvent Value)
	{
		Value.fpcDeepCopy(FOnMessageLine);
	}
	
	public TSBPOP3MessageIdEvent getOnMessageID()
	{
		TSBPOP3MessageIdEvent result = new TSBPOP3MessageIdEvent();
		FOnMessageID.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnMessageID(TSBPOP3MessageIdEvent Value)
	{
		Value.fpcDeepCopy(FOnMessageID);
	}
	
	public TSBPOP3MessageSizeEvent getOnMessageSize()
	{
		TSBPOP3MessageSizeEvent result = new TSBPOP3MessageSizeEvent();
		FOnMessageSize.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnMessageSize(TSBPOP3MessageSizeEvent Value)
	{
		Value.fpcDeepCopy(FOnMessageSize);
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
}
