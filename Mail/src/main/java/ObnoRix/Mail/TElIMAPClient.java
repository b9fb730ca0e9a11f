/*
 * Implements an IMAP client on top of an SSL-capable simple client. Public methods build IMAP
 * command lines, executeQuery tags and sends each one, and receiveResponse reads reply lines until
 * the tagged completion for that command arrives. Incoming bytes sit in FBuffer between
 * FBufferFirst and FBufferLast, and receiveLine, receiveBuffer and receiveStream consume them; a
 * literal announced by a trailing '}' is read inline by processLiteral. parseResponse and
 * parseSection turn each line into a token and write its data into the target field the running
 * command set: FCommandBoxState for box state, FFetchResponse for FETCH, SEARCH and EXPUNGE lines,
 * FCurrBoxesList for LIST and LSUB, and FLiteralStream for message bodies. Calls go in order: open
 * (greeting and optional CAPABILITY), then login (optional STARTTLS, then plain LOGIN or SASL by
 * priority), box selection, then message commands, with IDLE paused before each tagged command and
 * optionally resumed after it.
 */
package ObnoRix.Mail;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBSASL;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCriticalSection;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSASLClient;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.MIME.TElMessage;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBSSLMode;

import java.util.ArrayList;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElIMAPClient extends TElCustomSimpleSSLClient
{

	/**
	 * True only when a log handler has been assigned; doLog checks it first, so without a handler
	 * no log event is raised.
	 */
	protected boolean logNeeded() {
		boolean result = false;
		if (((TSBIMAPLogEvent) FOnLog).method.code == null) {
			result = false;
		} else { result = true; }
		return result;
	}

	protected void doLog(TSBIMAPLogDirection Direction, String Info) {
		if (logNeeded()) {
			((TSBIMAPLogEvent) FOnLog).invoke(this, Direction, Info);
		}
	}

	/**
	 * Returns one less than the buffer length, because setMaxLineLength keeps one spare byte. With
	 * no buffer this gives -1, and the constructor's 10000 gives a 10001-byte buffer.
	 */
	public final int getMaxLineLength() {
		int result = 0;
		result = FBuffer != null ? FBuffer.length : 0;
		result -= 1;
		return result;
	}

	/**
	 * Resizes FBuffer to NewValue + 1 bytes and keeps any unread bytes. The minimum check runs
	 * after the increment, so 999 is accepted (a 1000-byte buffer) and 998 is refused. An
	 * unchanged size does nothing, and skips the checks too.
	 */
	public final void setMaxLineLength(int NewValue) {
		byte[] NewBuffer = new byte[0];
		int OldValue = 0;
		OldValue = FBuffer != null ? FBuffer.length : 0;
		NewValue += 1;
		if (NewValue != OldValue) {
			if (NewValue < 1000) {
				throw new EElIMAPError("Line length cannot be lesst then 1000 octets", SBIMAPClient.SB_IMAP_ERROR_INVALID_LENGTH);
			}
			// Unread bytes exist, so they are moved to the start of the new buffer. With First=100
			// and Last=150, the 50 bytes end up at 0..49, with First=0 and Last=50.
			if (FBufferLast != FBufferFirst) {
				if ((FBufferLast - FBufferFirst) > NewValue) {
					throw new EElIMAPError("Buffer of the specified size cannot hold the already received data", SBIMAPClient.SB_IMAP_ERROR_SMALL_LENGTH);
				}
				NewBuffer = (byte[]) system.fpc_setlength_dynarr_generic(NewBuffer, new byte[NewValue], false, true);
				SBUtils.sbMove(FBuffer, FBufferFirst, NewBuffer, 0, this.FBufferLast - this.FBufferFirst);
				FBuffer = NewBuffer;
				NewBuffer = new byte[0];
				this.FBufferLast -= this.FBufferFirst;
				FBufferFirst = 0;
			} else {
				// Nothing is pending, so the buffer is only resized and both indices restart at 0.
				FBuffer = (byte[]) system.fpc_setlength_dynarr_generic(FBuffer, new byte[NewValue], false, true);
				FBufferFirst = 0;
				FBufferLast = 0;
			}
		}
	}

	/**
	 * Allowed only while not connected. The port follows the mode only if it still holds the old
	 * mode's default port. Leaving ordinal 0 while on 993 moves to 143, and leaving ordinal 1
	 * while on 143 moves to 993; any other port is kept.
	 */
	public final void setSSLMode(TSBSSLMode Value) {
		if (!this.getActive()) {
			if (Value.fpcOrdinal() != FSSLMode.fpcOrdinal()) {
				if ((FSSLMode.fpcOrdinal() == 0) && (this.getPort() == 993)) {
					this.setPort(143);
				} else
					if ((FSSLMode.fpcOrdinal() == 1) && (this.getPort() == 143)) {
						this.setPort(993);
					}
				FSSLMode = Value;
				// The inner TLS client is enabled only for the mode with ordinal 0. With ordinal
				// 1, login starts TLS later through establishSSLSession when UseSSL is set.
				super.FClient.setEnabled((FSSLMode.fpcOrdinal() == 0));
			}
		} else {
			throw new EElIMAPError("Cannot perform this operation on open connection", SBIMAPClient.SB_IMAP_ERROR_ALREADY_CONNECTED);
		}
	}

	/**
	 * Compares enum ordinals. It passes when the current state is at or past State in declaration
	 * order, and otherwise raises the invalid-state error for FState.
	 */
	protected final void checkState(TSBIMAPState State) {
		if (State.fpcOrdinal() > FState.fpcOrdinal()) {
			SBIMAPClient.raiseInvalidStateError(FState);
		}
	}

	/**
	 * Decodes an IMAP modified UTF-7 string, the form used for mailbox names, into a Java string
	 * through FFromUTF7.
	 */
	protected final String fromUTF7(String Value) {
		String result = "";
		String[] TempValue = new String[1];
		system.fpc_initialize_array_unicodestring(TempValue, 0);
		FFromUTF7.convertToUnicode(SBUtils.ansiStringOfString(Value), TempValue, (short) 0);
		result = TempValue[0];
		return result;
	}

	/**
	 * Encodes a mailbox name to IMAP modified UTF-7 before it is quoted into a command. The
	 * converter returns an ANSI string, which is turned back into a String.
	 */
	protected final String toUTF7(String Value) {
		String result = "";
		AnsistringClass Dst = null;
		Dst = null;
		AnsistringClass[] Converted = new AnsistringClass[]{null};
		system.fpc_initialize_array_ansistring(Converted, 0);
		FToUTF7.convertFromUnicode(Value, Converted, (short) 32);
		Dst = Converted[0];
		result = SBUtils.stringOfAnsiString(Dst);
		return result;
	}

	/**
	 * Writes one command line ending in CRLF. A tagged command gets the next counter value, padded
	 * to four digits with '0' and kept in FLastTag, which parseResponse matches to spot the
	 * completion; after internalOpen sets the counter to 1, the first tag is 0002. An untagged
	 * line such as DONE or a SASL response leaves FLastTag alone. LogCommand is what reaches the
	 * log, so a password can be masked there.
	 */
	protected final void sendCommand(String Command, String LogCommand, boolean Tagged) {
		String[] Buf;
		if (!this.getActive()) {
			throw new EElIMAPError("Cannot perform this operation on closed connection", SBIMAPClient.SB_IMAP_ERROR_NOT_CONNECTED);
		}
		if (!Tagged) {
			Buf = new String[]{""};
			system.fpc_unicodestr_concat(Buf, Command, "\r\n");
			this.sendText(Buf[0]);
			doLog(TSBIMAPLogDirection.imapSent, LogCommand);
		} else {
			FTagCounter++;
			FLastTag = SBStrUtils.intToStrPadLeft(FTagCounter, 4, (char) 48);
			Buf = new String[]{""};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{FLastTag, " ", Command, "\r\n"});
			this.sendText(Buf[0]);
			Buf = new String[]{""};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{FLastTag, " ", LogCommand});
			doLog(TSBIMAPLogDirection.imapSent, Buf[0]);
		}
	}

	/**
	 * Waits until the buffer holds a full unit and returns its length without consuming it. With
	 * BufferSize non-zero the unit is that many bytes; with 0 it is a line whose length includes
	 * the CRLF. For example, with FBufferFirst at 5 and the CR found at 12, the result is 12 - 5 +
	 * 2 = 9.
	 */
	protected final int receiveBinary(int BufferSize) {
		int result = 0;
		int I = 0;
		result = 0;
		I = 0;
		while (true) {
			if (BufferSize != 0) {
				if ((this.FBufferLast - this.FBufferFirst) >= BufferSize) {
					result = BufferSize;
					break;
				}
			} else
				if ((this.FBufferLast - this.FBufferFirst) >= 2) {
					I = SBIMAPClient.crlfPos(FBuffer, FBufferFirst, this.FBufferLast - this.FBufferFirst);
					if (I >= 0) {
						result = I - FBufferFirst + 2;
						break;
					}
				}
			// A full buffer that already starts at 0 has no room left, so the unit cannot fit.
			// This also happens when a fixed BufferSize is larger than the buffer itself.
			if ((FBuffer != null ? FBuffer.length : 0) <= FBufferLast && FBufferFirst == 0) {
				throw new EElIMAPError("Server response contains too long line", SBIMAPClient.SB_IMAP_ERROR_TOO_LONG_LINE);
			}
			// Fewer than 10 free bytes at the end, with consumed bytes at the front, so the unread
			// part slides to index 0 to make room before the next read.
			if ((FBuffer != null ? FBuffer.length : 0) - FBufferLast < 10 && FBufferFirst > 0) {
				SBUtils.sbMove(FBuffer, FBufferFirst, FBuffer, 0, this.FBufferLast - this.FBufferFirst);
				this.FBufferLast -= this.FBufferFirst;
				FBufferFirst = 0;
			}
			// Reads into all free space after FBufferLast and advances it by the count receiveData
			// returns.
			I = (FBuffer != null ? FBuffer.length : 0) - FBufferLast;
			I = this.receiveData(FBuffer, FBufferLast, I, false);
			FBufferLast += I;
		}
		return result;
	}

	/**
	 * Returns the next BufferSize bytes as a string and consumes them; processLiteral uses it when
	 * no FLiteralStream is set. Unlike receiveLine, it does not reset the indices when the buffer
	 * empties.
	 */
	protected final String receiveBuffer(int BufferSize) {
		String result = "";
		int Len = 0;
		Len = 0;
		Len = this.receiveBinary(BufferSize);
		result = SBUtils.stringOfBytes(FBuffer, FBufferFirst, Len);
		doLog(TSBIMAPLogDirection.imapReceived, result);
		FBufferFirst += Len;
		return result;
	}

	/**
	 * Copies exactly Size bytes to Stream: first whatever is already buffered, then fresh reads.
	 * Each read asks for no more than the bytes still owed. The indices restart at 0 whenever the
	 * buffer is drained, so later reads can use the whole buffer.
	 */
	protected final void receiveStream(TElStream Stream, int Size) {
		int I = 0;
		while (Size > 0) {
			I = this.FBufferLast - this.FBufferFirst;
			if (I > 0) {
				if (Size < I) {
					I = Size;
				}
				SBStreams.streamWrite(Stream, FBuffer, FBufferFirst, I);
				Size -= I;
				FBufferFirst += I;
				if (this.FBufferLast == this.FBufferFirst) {
					this.FBufferLast = 0;
					this.FBufferFirst = 0;
				}
			}
			if (Size <= 0) {
				break;
			}
			I = (FBuffer != null ? FBuffer.length : 0) - FBufferLast;
			if (Size < I) {
				I = Size;
			}
			I = this.receiveData(FBuffer, FBufferLast, I, false);
			FBufferLast += I;
		}
	}

	/**
	 * Returns the next line without its CRLF and consumes it. When nothing is left, both indices
	 * go back to 0 so the next receive starts at the beginning of the buffer.
	 */
	protected final String receiveLine() {
		String result = "";
		int Len = 0;
		Len = 0;
		Len = this.receiveBinary(0);
		result = SBUtils.stringOfBytes(FBuffer, FBufferFirst, Len - 2);
		doLog(TSBIMAPLogDirection.imapReceived, result);
		FBufferFirst += Len;
		if (this.FBufferLast == this.FBufferFirst) {
			this.FBufferFirst = 0;
			this.FBufferLast = 0;
		}
		return result;
	}

	/**
	 * Reads lines under FReceiveLock until one ends the exchange, passing each to parseResponse;
	 * untagged data lines only update state, and the loop goes on. It returns on ordinal 2; on 9,
	 * 6, 4 or 8 while FAuthInProgress, so login code decides failure itself; and on 9, 19, 16 or
	 * 18 when Update is given. Otherwise 6 raises the operational error, and 4 or 8 raise the
	 * reply error, both using FServerResponse.
	 */
	protected final TSBIMAPToken receiveResponse(TElIMAPIdleUpdate Update) {
		String Line = "";
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		TElIMAPLiteralContext Literal = null;
		String[] Buf;
		result = TSBIMAPToken.imapUnknownToken;
		FReceiveLock.acquire();
		FIdleUpdate = Update;
		try {
			Literal = null;
			while (true) {
				result = TSBIMAPToken.imapUnknownToken;
				Line = receiveLine();
				// A reply must be non-empty and have a space after its first character (the tag,
				// '*' or '+'). This also guarantees the charAt in the loop below has a character
				// to read.
				if (SBStrUtils.stringIsEmpty(Line) || SBStrUtils.stringIndexOf(Line, (char) 32) <= 1) {
					throw new EElIMAPError(SBStrUtils.format("Invalid format of server reply: %s", new Object[]{ Line }), SBIMAPClient.SB_IMAP_ERROR_BAD_REPLY);
				}
				Literal = null;
				// a line ending with '}' announces a literal that follows the line
				while (Line.charAt((Line == null ? 0 : Line.length()) - 1) == (char) 125) {
					if (Literal == null) {
						Literal = new TElIMAPLiteralContext(Line);
					}
					// Each pass lets processLiteral read the literal announced by the last token,
					// then appends the next received line to the context, until the gathered text
					// no longer ends in a literal. In string mode, a line ending in {5} followed
					// by 5 data bytes and a line ')' becomes the line with {5} replaced by the
					// quoted data and ')' appended.
					processLiteral(Literal);
					if (Literal.getIsLiteral()) {
						Buf = new String[]{""};
						system.fpc_unicodestr_concat(Buf, Literal.getLine(), receiveLine());
						Literal.setLine(Buf[0]);
					} else {
						// No further literal, so the gathered text becomes the line to parse and
						// the context is freed.
						Line = Literal.getLine();
						{
							Object[] Ref = new Object[]{Literal};
							SBUtils.freeAndNil(Ref);
							Literal = (TElIMAPLiteralContext) Ref[0];
						}
						break;
					}
				}
				// FParser is shared: parseResponse and its helpers read tokens from it, and
				// loginSASL reads the challenge from it after a continuation.
				FParser.setSource(Line);
				FLastToken = parseResponse();
				if (FLastToken.fpcOrdinal() == 2) {
					result = FLastToken;
					break;
				}
				if (FAuthInProgress && ((FLastToken.fpcOrdinal() == 9) || (FLastToken.fpcOrdinal() == 6) || (FLastToken.fpcOrdinal() == 4) || (FLastToken.fpcOrdinal() == 8))) {
					result = FLastToken;
					break;
				}
				if (Update != null && ((FLastToken.fpcOrdinal() == 9) || (FLastToken.fpcOrdinal() == 19) || (FLastToken.fpcOrdinal() == 16) || (FLastToken.fpcOrdinal() == 18))) {
					result = FLastToken;
					break;
				}
				if (FLastToken.fpcOrdinal() == 6) {
					throw new EElIMAPError(SBStrUtils.format("Server has reported operational error: %s", new Object[]{ FServerResponse }), SBIMAPClient.SB_IMAP_ERROR_NO_REPLY);
				} else
					if ((FLastToken.fpcOrdinal() == 4) || (FLastToken.fpcOrdinal() == 8)) {
						throw new EElIMAPError(SBStrUtils.format("Server has reported the error: %s", new Object[]{ FServerResponse }), SBIMAPClient.SB_IMAP_ERROR_BAD_REPLY);
					}
			}
		} finally {
			FIdleUpdate = null;
			FReceiveLock.release();
		}
		return result;
	}

	/**
	 * Finds the last token of the context's line by running a throwaway parser to the end, keeping
	 * that token's start position. If the token announces N > 0 bytes, those bytes are read now.
	 * With FLiteralStream set they go to the stream and the line stays as it is; otherwise they
	 * replace the token in quoted form. IsLiteral tells receiveResponse whether another line must
	 * be appended.
	 */
	protected final void processLiteral(TElIMAPLiteralContext Literal) {
		String Line = "";
		String Token = "";
		String PriorToken = "";
		String Data = "";
		TElIMAPParser Parser = null;
		boolean AsString = false;
		int TokenPos = 0;
		int BytesCount = 0;
		String[] Buf;
		Line = Literal.getLine();
		Literal.setIsLiteral(false);
		Parser = new TElIMAPParser(Line);
		Token = SBStrUtils.EmptyString;
		TokenPos = 1;
		while (Parser.hasMoreTokens()) {
			TokenPos = Parser.getCurrentPosition();
			PriorToken = Token;
			Token = Parser.nextToken();
		}
		if (!SBStrUtils.stringIsEmpty(Token)) {
			BytesCount = SBIMAPUtils.isLiteralToken(Token);
			if (BytesCount > 0) {
				Literal.setIsLiteral(true);
				AsString = FLiteralStream != null ? false : true;
				if (!AsString) {
					receiveStream(FLiteralStream, BytesCount);
				} else {
					Data = receiveBuffer(BytesCount);
					// The token is cut at the position the parser reported. The quoted data then
					// goes at the end of the line, where that last token stood.
					Line = SBStrUtils.stringRemove(Line, TokenPos, (Token == null ? 0 : Token.length()));
					Buf = new String[]{Line};
					system.fpc_unicodestr_concat(Buf, Line, SBIMAPUtils.quoteString(Data, (char) 34));
					Line = Buf[0];
				}
			}
		}
		Literal.setLine(Line);
	}

	/**
	 * Classifies the line now loaded in FParser. '*' plus a number is a message-data line (RECENT,
	 * EXISTS, FETCH, EXPUNGE), '*' plus a word goes to parseSection, and '+' is a continuation. A
	 * numeric first token is a tag whose status word goes to parseSection; any other first token
	 * yields the unknown token.
	 */
	protected final TSBIMAPToken parseResponse() {
		String Token = "";
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		int Number = 0;
		boolean Final = false;
		Final = false;
		result = TSBIMAPToken.imapUnknownToken;
		Token = FParser.nextToken();
		Number = SBStrUtils.strToIntDef(Token, -1);
		if (SBStrUtils.stringEquals(Token, "*")) {
			Token = FParser.nextToken();
			Number = SBStrUtils.strToIntDef(Token, -1);
			if (Number == -1) {
				result = parseSection(FParser);
				// An untagged status line counts as final only before the first tagged command
				// since internalOpen or close, while FLastTag is still empty.
				Final = SBStrUtils.stringIsEmpty(FLastTag);
			} else {
				Token = FParser.nextToken();
				if (SBStrUtils.stringEquals(Token, "RECENT", true)) {
					result = TSBIMAPToken.imapRecentToken;
					FCommandBoxState.setRecentMessages(Number);
				} else
					if (SBStrUtils.stringEquals(Token, "EXISTS", true)) {
						result = TSBIMAPToken.imapExistsToken;
						FCommandBoxState.setTotalMessages(Number);
					} else
						if (SBStrUtils.stringEquals(Token, "FETCH", true)) {
							result = TSBIMAPToken.imapFetchToken;
							// FETCH and EXPUNGE both go through parseFetch; the token passed lets
							// it choose the list of an idle update.
							parseFetch(Number, FParser, result);
						} else
							if (SBStrUtils.stringEquals(Token, "EXPUNGE", true)) {
								result = TSBIMAPToken.imapExpungeToken;
								parseFetch(Number, FParser, result);
							}
			}
		} else
			if (SBStrUtils.stringEquals(Token, "+")) {
				result = TSBIMAPToken.imapContinueToken;
			} else
				if (Number != -1) {
					// Steps past the tag; parseSection reads the status word as the parser's
					// current token.
					FParser.nextToken();
					result = parseSection(FParser);
					// Tags are compared as strings, so only the exact tag sendCommand produced,
					// such as 0002, marks the completion.
					Final = SBStrUtils.stringEquals(Token, FLastTag);
				}
		// The completion of the running command turns ordinals 1, 5 and 3 into their final
		// variants, which receiveResponse then stops on or raises.
		if (Final) {
			if (result.fpcOrdinal() == 1) {
				result = TSBIMAPToken.imapOkFinalToken;
			} else
				if (result.fpcOrdinal() == 5) {
					result = TSBIMAPToken.imapNoFinalToken;
				} else
					if (result.fpcOrdinal() == 3) {
						result = TSBIMAPToken.imapBadFinalToken;
					}
		}
		return result;
	}

	/**
	 * Maps the parser's current token to a token value and stores what goes with it. PREAUTH moves
	 * FState to authenticated; CAPABILITY, LIST, LSUB, STATUS and SEARCH go to their own parsers;
	 * box-state words write into FCommandBoxState. Words match case-insensitively, and an unknown
	 * word gives the unknown token.
	 */
	protected final TSBIMAPToken parseSection(TElIMAPParser Parser) {
		String Token = "";
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		TElIMAPParser SectionParser = null;
		String[] Buf;
		result = TSBIMAPToken.imapUnknownToken;
		Token = Parser.getCurrentToken();
		if (SBStrUtils.stringEquals(Token, "OK", true)) {
			result = TSBIMAPToken.imapOkToken;
		} else
			if (SBStrUtils.stringEquals(Token, "NO", true)) {
				result = TSBIMAPToken.imapNoToken;
			} else
				if (SBStrUtils.stringEquals(Token, "BAD", true)) {
					result = TSBIMAPToken.imapBadToken;
				} else
					if (SBStrUtils.stringEquals(Token, "BYE", true)) {
						result = TSBIMAPToken.imapByeToken;
					} else
						if (SBStrUtils.stringEquals(Token, "PREAUTH", true)) {
							result = TSBIMAPToken.imapPreAuthToken;
							FState = TSBIMAPState.imapAuthenticated;
						} else
							if (SBStrUtils.stringEquals(Token, "CAPABILITY", true)) {
								result = TSBIMAPToken.imapCapabilityToken;
								parseCapabilities(Parser);
							} else
								if (SBStrUtils.stringEquals(Token, "LIST", true)) {
									result = TSBIMAPToken.imapListToken;
									parseListItem(Parser);
								} else
									if (SBStrUtils.stringEquals(Token, "LSUB", true)) {
										result = TSBIMAPToken.imapLSubToken;
										parseListItem(Parser);
									} else
										if (SBStrUtils.stringEquals(Token, "FLAGS", true)) {
											result = TSBIMAPToken.imapFlagsToken;
											FCommandBoxState.setFlags(parseFlags(Parser, true));
										} else
											if (SBStrUtils.stringEquals(Token, "PERMANENTFLAGS", true)) {
												result = TSBIMAPToken.imapPermanentFlagsToken;
												FCommandBoxState.setPermanentFlags(parseFlags(Parser, true));
											} else
												if (SBStrUtils.stringEquals(Token, "UIDNEXT", true)) {
													result = TSBIMAPToken.imapUidNextToken;
													FCommandBoxState.setNextUID(parseNumber(Parser, 0));
												} else
													if (SBStrUtils.stringEquals(Token, "UIDVALIDITY", true)) {
														result = TSBIMAPToken.imapUidValidToken;
														FCommandBoxState.setUIDValidity(parseNumber(Parser, 0));
													} else
														if (SBStrUtils.stringEquals(Token, "UNSEEN", true)) {
															result = TSBIMAPToken.imapUnseenToken;
															FCommandBoxState.setUnseenMessages(parseNumber(Parser, 0));
														} else
															if (SBStrUtils.stringEquals(Token, "READ-WRITE", true)) {
																result = TSBIMAPToken.imapReadWriteToken;
																FCommandBoxState.setReadWrite(true);
															} else
																if (SBStrUtils.stringEquals(Token, "READ-ONLY", true)) {
																	result = TSBIMAPToken.imapReadOnlyToken;
																	FCommandBoxState.setReadWrite(false);
																} else
																	if (SBStrUtils.stringEquals(Token, "STATUS", true)) {
																		result = TSBIMAPToken.imapStatusToken;
																		parseStatus(Parser);
																	} else
																		if (SBStrUtils.stringEquals(Token, "SEARCH", true)) {
																			result = TSBIMAPToken.imapSearchToken;
																			parseSearch(Parser);
																		} else
																			if (SBStrUtils.stringEquals(Token, "ALERT", true)) {
																				result = TSBIMAPToken.imapAlertToken;
																			}
		// The tokens with ordinals 1, 5, 3 and 8 carry readable text, which is kept in
		// FServerResponse for error messages. When the next token is a section, it is first parsed
		// with its own parser through parseSection, so box data sent inside such lines is recorded
		// too.
		if ((result.fpcOrdinal() == 1) || (result.fpcOrdinal() == 5) || (result.fpcOrdinal() == 3) || (result.fpcOrdinal() == 8)) {
			Token = Parser.nextToken();
			if (Parser.getIsSection()) {
				SectionParser = new TElIMAPParser(Token);
				try {
					SectionParser.nextToken();
					if (parseSection(SectionParser).fpcOrdinal() == 27) {
						Token = Parser.getRemainderString();
					}
				} finally {
					{
						Object[] Ref = new Object[]{SectionParser};
						SBUtils.freeAndNil(Ref);
						SectionParser = (TElIMAPParser) Ref[0];
					}
					{
						String[] StrRef = new String[]{Token};
						SBUtils.releaseString(StrRef);
						Token = StrRef[0];
					}
				}
			}
			{
				// FServerResponse is released first, so text from an earlier reply does not
				// linger.
				String[] StrRef = new String[]{FServerResponse};
				SBUtils.releaseString(StrRef);
				FServerResponse = StrRef[0];
			}
			if (!SBStrUtils.stringIsEmpty(Token)) {
				Buf = new String[]{FServerResponse};
				system.fpc_unicodestr_concat_multi(Buf, new String[]{Token, " ", Parser.getRemainderString()});
				FServerResponse = Buf[0];
			} else {
				FServerResponse = Parser.getRemainderString();
			}
		}
		return result;
	}

	protected final void internalGetCapabilities() {
		executeQuery("CAPABILITY");
	}

	protected final void clearCapabilities() {
		FCapabilities.clear();
		FSASLMechanisms.clear();
	}

	/**
	 * Passes each advertised capability to the OnCapability handler and stores it. An entry
	 * starting with AUTH= also records the mechanism name after the prefix and marks SASL as
	 * supported.
	 */
	protected final void doCapability(String Info) {
		if (((TSBIMAPTextLineEvent) FOnCapability).method.code != null) {
			((TSBIMAPTextLineEvent) FOnCapability).invoke(this, Info);
		}
		FCapabilities.add(Info);
		if (SBStrUtils.stringStartsWith(Info, "AUTH=", true)) {
			FSASLMechanisms.add(SBStrUtils.stringSubstring(Info, 6));
			FSASLSupported = true;
		}
	}

	/**
	 * True only when the server offered SASL, listed this mechanism, and its priority is above 0.
	 * A mechanism with no priority entry reads as 0.
	 */
	public final boolean getSASLMechanism(String Name) {
		boolean result = false;
		if (FSASLSupported && FSASLMechanisms.indexOf(Name) >= 0 && SBStrUtils.strToIntDef(FSASLPriorities.value(Name), 0) > 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	protected final int getSASLMechanismPriority(String Name) {
		int result = 0;
		result = 0;
		result = SBStrUtils.strToIntDef(FSASLPriorities.value(Name), 0);
		return result;
	}

	/**
	 * Enabling sets priority 1 and disabling sets 0, replacing any earlier priority.
	 */
	public final void setSASLMechanism(String Name, boolean Value) {
		if (!Value) {
			setSASLMechanismPriority(Name, 0);
		} else {
			setSASLMechanismPriority(Name, 1);
		}
	}

	/**
	 * Keeps FSASLPriorities as Name=Value entries in ascending priority. The old entry is removed,
	 * then the new one goes before the first entry with a higher value, so equal values land after
	 * existing ones. With A=1 and B=3, setting C=2 gives A=1, C=2, B=3.
	 */
	protected final void setSASLMechanismPriority(String Name, int Value) {
		int Curr = 0;
		int I = 0;
		String[] Buf;
		Curr = 0;
		I = FSASLPriorities.indexOfName(Name);
		if (I >= 0) {
			((ArrayList) FSASLPriorities).remove(I);
		}
		I = 0;
		while (FSASLPriorities.getCount() > I) {
			Curr = SBStrUtils.strToIntDef(FSASLPriorities.value(I), 0);
			if (Value < Curr) {
				break;
			}
			I++;
		}
		Buf = new String[]{""};
		system.fpc_unicodestr_concat_multi(Buf, new String[]{Name, "=", SBStrUtils.intToStr(Value)});
		FSASLPriorities.insert(I, Buf[0]);
	}

	/**
	 * Gives each advertised mechanism that has no priority yet a value from its place in
	 * FSASLMechanisms, highest first. Three mechanisms X, Y, Z in that order get 3, 2 and 1.
	 * Priorities already set, including 0, are kept.
	 */
	protected final void updateSASLPriorities() {
		int I = 0;
		if (FSASLSupported) {
			for (I = 0; I <= FSASLMechanisms.getCount() - 1; I++) {
				if (FSASLPriorities.indexOfName(FSASLMechanisms.getString(I)) < 0) {
					setSASLMechanismPriority(FSASLMechanisms.getString(I), FSASLMechanisms.getCount() - I);
				}
			}
		}
	}

	protected final int parseNumber(TElIMAPParser Parser, int DefValue) {
		String Token = "";
		int result = 0;
		Token = Parser.nextToken();
		result = SBStrUtils.strToIntDef(Token, DefValue);
		return result;
	}

	/**
	 * Replaces the capability lists with the tokens of this line, then sets the IDLE,
	 * LOGINDISABLED and SASL-IR flags from them. FCapabilities is sorted and case-insensitive, so
	 * these lookups ignore case and the server's order is not kept.
	 */
	protected final void parseCapabilities(TElIMAPParser Parser) {
		String Token = "";
		clearCapabilities();
		while (Parser.hasMoreTokens()) {
			Token = Parser.nextToken();
			doCapability(Token);
		}
		FIdleSupported = FCapabilities.indexOf("IDLE") < 0 ? false : true;
		FLoginDisabled = FCapabilities.indexOf("LOGINDISABLED") < 0 ? false : true;
		FSASL_IR = FCapabilities.indexOf("SASL-IR") < 0 ? false : true;
		updateSASLPriorities();
	}

	/**
	 * Reads the attributes, delimiter and name from a LIST or LSUB line. The attribute names set
	 * bits 1, 2, 4, 8, 16 and 32 in the order tested, so (\HasNoChildren \Marked) gives 36, and
	 * other names are ignored. The delimiter and name are decoded from modified UTF-7.
	 */
	protected final void parseListItem(TElIMAPParser Parser) {
		String Token = "";
		String Delimiter = "";
		String Name = "";
		TElIMAPParser AttrParser = null;
		short Attributes = 0;
		String[] Converted;
		Attributes = 0;
		Token = Parser.nextToken();
		if (!SBStrUtils.stringIsEmpty(Token) && Parser.getIsParenthesized()) {
			AttrParser = new TElIMAPParser(Token);
			try {
				while (AttrParser.hasMoreTokens()) {
					Token = AttrParser.nextToken();
					if (SBStrUtils.stringEquals(Token, "\\NoSelect", true)) {
						Attributes |= 1;
					} else
						if (SBStrUtils.stringEquals(Token, "\\NoInferiors", true)) {
							Attributes |= 2;
						} else
							if (SBStrUtils.stringEquals(Token, "\\Marked", true)) {
								Attributes |= 4;
							} else
								if (SBStrUtils.stringEquals(Token, "\\UnMarked", true)) {
									Attributes |= 8;
								} else
									if (SBStrUtils.stringEquals(Token, "\\HasChildren", true)) {
										Attributes |= 16;
									} else
										if (SBStrUtils.stringEquals(Token, "\\HasNoChildren", true)) {
											Attributes |= 32;
										}
				}
			} finally {
				{
					Object[] Ref = new Object[]{AttrParser};
					SBUtils.freeAndNil(Ref);
					AttrParser = (TElIMAPParser) Ref[0];
				}
			}
		}
		Token = Parser.nextToken();
		Converted = new String[1];
		system.fpc_initialize_array_unicodestring(Converted, 0);
		FFromUTF7.convertToUnicode(SBUtils.ansiStringOfString(Token), Converted, (short) 0);
		Delimiter = Converted[0];
		Token = Parser.nextToken();
		Converted = new String[1];
		system.fpc_initialize_array_unicodestring(Converted, 0);
		FFromUTF7.convertToUnicode(SBUtils.ansiStringOfString(Token), Converted, (short) 0);
		Name = Converted[0];
		// The entry goes to FCurrBoxesList when that is set, and also to FMailBoxesList unless
		// both are the same list, so no list gets it twice.
		if (FCurrBoxesList != null) {
			FCurrBoxesList.add(new TElIMAPMailBoxInfo(Attributes, Delimiter, Name));
		}
		if (FMailBoxesList != FCurrBoxesList) {
			FMailBoxesList.add(new TElIMAPMailBoxInfo(Attributes, Delimiter, Name));
		}
	}

	/**
	 * Both callers pass Parenthesized as true, so any non-empty next token is decoded as a flag
	 * list; an empty one gives 0.
	 */
	protected final short parseFlags(TElIMAPParser Parser, boolean Parenthesized) {
		String Token = "";
		short result = 0;
		result = 0;
		Token = Parser.nextToken();
		if (!SBStrUtils.stringIsEmpty(Token) && (Parenthesized || Parser.getIsParenthesized())) {
			result = stringToMessageFlags((Class) this.getClass(), Token);
		}
		return result;
	}

	/**
	 * Reads the STATUS attribute list, where each known name is followed by its number, which goes
	 * to FCommandBoxState. An unknown name is skipped, and its value is then read as a name that
	 * matches nothing.
	 */
	protected final void parseStatus(TElIMAPParser Parser) {
		String Token = "";
		TElIMAPParser StatusParser = null;
		// Steps over the mailbox name to the parenthesized list.
		Parser.nextToken();
		Token = Parser.nextToken();
		if (!SBStrUtils.stringIsEmpty(Token) && Parser.getIsParenthesized()) {
			StatusParser = new TElIMAPParser(Token);
			try {
				while (StatusParser.hasMoreTokens()) {
					Token = StatusParser.nextToken();
					if (SBStrUtils.stringEquals(Token, "MESSAGES", true)) {
						FCommandBoxState.setTotalMessages(parseNumber(StatusParser, 0));
					} else
						if (SBStrUtils.stringEquals(Token, "RECENT", true)) {
							FCommandBoxState.setRecentMessages(parseNumber(StatusParser, 0));
						} else
							if (SBStrUtils.stringEquals(Token, "UIDNEXT", true)) {
								FCommandBoxState.setNextUID(parseNumber(StatusParser, 0));
							} else
								if (SBStrUtils.stringEquals(Token, "UIDVALIDITY", true)) {
									FCommandBoxState.setUIDValidity(parseNumber(StatusParser, 0));
								} else
									if (SBStrUtils.stringEquals(Token, "UNSEEN", true)) {
										FCommandBoxState.setUnseenMessages(parseNumber(StatusParser, 0));
									}
				}
			} finally {
				{
					Object[] Ref = new Object[]{StatusParser};
					SBUtils.freeAndNil(Ref);
					StatusParser = (TElIMAPParser) Ref[0];
				}
			}
		}
	}

	/**
	 * Turns one FETCH or EXPUNGE line for message Number into a response line. The target is
	 * FFetchResponse when a command set it; otherwise, while an idle update is being read, the
	 * token chooses the update's changed or expunged list. With neither, the line is dropped.
	 * Items are read as name/value pairs, and a repeated name keeps its first value: UID 7 ... UID
	 * 8 stores UID 7.
	 */
	protected final void parseFetch(int Number, TElIMAPParser Parser, TSBIMAPToken Token) {
		String Item = "";
		String Name = "";
		String Value = "";
		TElIMAPFetchResponse FetchResponse = null;
		TElIMAPFetchResponseLine Line = null;
		TElIMAPParser FetchParser = null;
		FetchResponse = FFetchResponse;
		if (FetchResponse == null && FIdleUpdate != null) {
			if (Token.fpcOrdinal() == 19) {
				FetchResponse = FIdleUpdate.getChangedMessages();
			} else
				if (Token.fpcOrdinal() == 18) {
					FetchResponse = FIdleUpdate.getExpungedMessages();
				}
		}
		if (FetchResponse != null) {
			Line = new TElIMAPFetchResponseLine(Number);
			Item = Parser.nextToken();
			// When no parenthesised list follows the keyword, the line added below carries only
			// its number.
			if (!SBStrUtils.stringIsEmpty(Item) && Parser.getIsParenthesized()) {
				FetchParser = new TElIMAPParser(Item);
				try {
					while (FetchParser.hasMoreTokens()) {
						Name = FetchParser.nextToken();
						// FLAGS keeps its parenthesised list verbatim; other parenthesised values are
						// unquoted here, as the parser unquotes only quoted ones.
						Value = FetchParser.nextToken();
						if (!SBStrUtils.stringEquals(Name, "FLAGS", true) && FetchParser.getIsParenthesized()) {
							Value = SBIMAPUtils.unQuoteString(Value, true);
						}
						if (Line.getByName(Name) != null) {
							continue;
						}
						Line.add(new TElIMAPFetchResponseItem(Name, Value));
					}
				} finally {
					{
						Object[] Ref = new Object[]{FetchParser};
						SBUtils.freeAndNil(Ref);
						FetchParser = (TElIMAPParser) Ref[0];
					}
				}
			}
			FetchResponse.add(Line);
		}
	}

	/**
	 * Each numeric token of a SEARCH reply becomes a line carrying that number. Nothing is
	 * recorded unless a command set FFetchResponse.
	 */
	protected final void parseSearch(TElIMAPParser Parser) {
		String Token = "";
		int Number = 0;
		while (Parser.hasMoreTokens()) {
			Token = Parser.nextToken();
			Number = SBStrUtils.strToIntDef(Token, -1);
			if (Number != -1 && FFetchResponse != null) {
				FFetchResponse.add(new TElIMAPFetchResponseLine(Number));
			}
		}
	}

	/**
	 * Stops any active IDLE before the tagged command and tries to resume it afterwards. The
	 * resume happens only when IdleAuto is on and the state allows it.
	 */
	protected final TSBIMAPToken executeQueryLog(String Command, String LogCommand) {
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		tryIdle(false, true);
		sendCommand(Command, LogCommand, true);
		result = receiveResponse(null);
		tryIdle(true, true);
		return result;
	}

	protected final TSBIMAPToken executeQuery(String Command) {
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		result = executeQueryLog(Command, Command);
		return result;
	}

	/**
	 * Sends a line without a tag and reads the reply without touching IDLE; loginSASL uses it for
	 * responses after a continuation.
	 */
	protected final TSBIMAPToken executeQueryUntagged(String Command) {
		TSBIMAPToken result = TSBIMAPToken.imapUnknownToken;
		sendCommand(Command, Command, false);
		result = receiveResponse(null);
		return result;
	}

	/**
	 * Requires the not-authenticated state, sends STARTTLS, and starts TLS on the connection. It
	 * then reads the capabilities again, so the lists hold what the server advertises over TLS.
	 */
	protected final void establishSSLSession() {
		checkState(TSBIMAPState.imapNotAuthenticated);
		executeQuery("STARTTLS");
		this.startTLS();
		internalGetCapabilities();
	}

	/**
	 * Sends LOGIN with the user name and password quoted as needed; the logged copy shows
	 * asterisks for the password. While FAuthInProgress is set, receiveResponse returns NO or BAD
	 * instead of raising, so the token decides. Only ordinal 2 authenticates; otherwise an error
	 * is raised when ReportError is set.
	 */
	protected final void loginPlain(boolean ReportError) {
		String Command = "";
		TSBIMAPToken Token = TSBIMAPToken.imapUnknownToken;
		String[] Buf;
		String[] LogBuf;
		Token = TSBIMAPToken.imapUnknownToken;
		FAuthInProgress = true;
		try {
			Buf = new String[]{""};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{"LOGIN ", SBIMAPUtils.quoteStringIfNeed(FUsername), " ", SBIMAPUtils.quoteStringIfNeed(FPassword)});
			Command = Buf[0];
			LogBuf = new String[]{""};
			system.fpc_unicodestr_concat_multi(LogBuf, new String[]{"LOGIN ", SBIMAPUtils.quoteStringIfNeed(FUsername), " ********"});
			Token = executeQueryLog(Command, LogBuf[0]);
		} finally {
			FAuthInProgress = false;
		}
		if (Token.fpcOrdinal() == 2) {
			FState = TSBIMAPState.imapAuthenticated;
		} else
			if (ReportError) {
				throw new EElIMAPError(SBStrUtils.format("Authorization failed. Server says: %s", new Object[]{ FServerResponse }), SBIMAPClient.SB_IMAP_ERROR_AUTHORIZATION_FAILED);
			}
	}

	/**
	 * Authenticates with the highest-priority enabled mechanism the server advertised. The first
	 * client response is computed from an empty challenge. If non-empty, it goes on the
	 * AUTHENTICATE line when the server offers SASL-IR, or after the first continuation otherwise.
	 * Each later challenge is read from FParser and answered in base64 without a tag. Success
	 * needs a complete SASL exchange and the token with ordinal 2.
	 */
	protected final void loginSASL(boolean ReportError) {
		String[] List = new String[]{};
		system.fpc_initialize_array_unicodestring(List, 0);
		String Query = "";
		byte[] Challenge = new byte[0];
		byte[] Response = new byte[0];
		TSBIMAPToken Token = TSBIMAPToken.imapUnknownToken;
		boolean InitialResponse = false;
		TElSASLClient SASLClient = null;
		int I = 0;
		int Len = 0;
		int CurrPriority = 0;
		String[] Buf;
		String[] Grown;
		byte[][] ResponseRef;
		FAuthInProgress = true;
		try {
			// Walks the sorted priorities from the top and stops at the first one at 0 or below,
			// so List holds the enabled mechanisms the server advertised, in descending priority,
			// for createSASLClient.
			I = FSASLPriorities.getCount() - 1;
			if (I >= 0) {
				// The list is ascending, so once a priority of 0 or below is met, every entry left
				// is disabled too.
				do {
					CurrPriority = SBStrUtils.strToIntDef(FSASLPriorities.value(I), 0);
					if (CurrPriority <= 0) {
						break;
					}
					if (FSASLMechanisms.indexOf(FSASLPriorities.name(I)) >= 0) {
						Len = List != null ? List.length : 0;
						Grown = new String[Len + 1];
						system.fpc_initialize_array_unicodestring(Grown, 0);
						List = (String[]) system.fpc_setlength_dynarr_generic(List, Grown, false, true);
						List[Len] = FSASLPriorities.name(I);
					}
					I--;
				} while (!(I < 0));
			}
			// An empty list means no enabled mechanism was advertised, which is an error only when
			// ReportError is set.
			if ((List != null ? List.length : 0) <= 0) {
				if (ReportError) {
					throw new EElIMAPError("No SASL mechanisms supported by both the client and the server", SBIMAPClient.SB_IMAP_ERROR_NO_SALS_MECHANISM);
				}
			} else {
				SASLClient = SBSASL.createSASLClient(List);
				if (SASLClient == null) {
					if (ReportError) {
						throw new EElIMAPError("No SASL mechanisms supported by both the client and the server", SBIMAPClient.SB_IMAP_ERROR_NO_SALS_MECHANISM);
					}
				} else
				try {
					// The password also serves as the access token, and the user name as the
					// authorization ID, for mechanisms that ask for them.
					SASLClient.setValue("UserName", getUsername());
					SASLClient.setValue("Password", getPassword());
					SASLClient.setValue("AuthID", getUsername());
					SASLClient.setValue("AccessToken", getPassword());
					Challenge = new byte[0];
					Response = new byte[0];
					ResponseRef = new byte[1][];
					system.fpc_initialize_array_dynarr(ResponseRef, 0);
					SASLClient.processChallenge(Challenge, ResponseRef);
					Response = ResponseRef[0];
					InitialResponse = (Response != null ? Response.length : 0) > 0;
					Buf = new String[]{Query};
					system.fpc_unicodestr_concat(Buf, "AUTHENTICATE ", SASLClient.getMechanismName());
					Query = Buf[0];
					if (InitialResponse && FSASL_IR) {
						Buf = new String[]{Query};
						system.fpc_unicodestr_concat_multi(Buf, new String[]{Query, " ", SBEncoding.base64EncodeArray(Response, false)});
						Query = Buf[0];
						InitialResponse = false;
					}
					if (!InitialResponse) {
						Token = executeQuery(Query);
					} else {
						Token = executeQuery(Query);
						// Ordinal 9 is the token on which the loop below answers a challenge; here
						// it first triggers sending the pending initial response untagged.
						if (Token.fpcOrdinal() == 9) {
							Token = executeQueryUntagged(SBEncoding.base64EncodeArray(Response, false));
						}
					}
					ResponseRef = new byte[][]{Response};
					SBUtils.releaseArray(ResponseRef);
					Response = ResponseRef[0];
					while (Token.fpcOrdinal() == 9) {
						// parseResponse consumed only the leading '+', so the next FParser token
						// is the base64 challenge.
						Challenge = SBEncoding.base64DecodeArray(FParser.nextToken());
						ResponseRef = new byte[1][];
						system.fpc_initialize_array_dynarr(ResponseRef, 0);
						SASLClient.processChallenge(Challenge, ResponseRef);
						Response = ResponseRef[0];
						Token = executeQueryUntagged(SBEncoding.base64EncodeArray(Response, false));
					}
					if (!SASLClient.getComplete() || Token.fpcOrdinal() != 2) {
						if (ReportError) {
							throw new EElIMAPError(SBStrUtils.format("Authorization failed. Server says: %s", new Object[]{ FServerResponse }), SBIMAPClient.SB_IMAP_ERROR_AUTHORIZATION_FAILED);
						}
					} else {
						FState = TSBIMAPState.imapAuthenticated;
					}
				} finally {
					{
						Object[] Ref = new Object[]{SASLClient};
						SBUtils.freeAndNil(Ref);
						SASLClient = (TElSASLClient) Ref[0];
					}
				}
			}
		} finally {
			FAuthInProgress = false;
		}
	}

	/**
	 * Points FCurrBoxesList at the caller's list, clearing that list first, so parseListItem fills
	 * it during the command; afterwards the field is null. The reference name and mailbox pattern
	 * are encoded to modified UTF-7 and quoted as needed before sending.
	 */
	protected final void internalList(String Command, String RefName, String MailBox, TElIMAPMailBoxesList List) {
		String CodedMailBox = "";
		String CodedRefName = "";
		String[] Buf;
		FCurrBoxesList = List;
		try {
			FCurrBoxesList.clear();
			CodedRefName = toUTF7(RefName);
			try {
				CodedMailBox = toUTF7(MailBox);
				try {
					Buf = new String[]{""};
					system.fpc_unicodestr_concat_multi(Buf, new String[]{Command, " ", SBIMAPUtils.quoteStringIfNeed(CodedRefName), " ", SBIMAPUtils.quoteStringIfNeed(CodedMailBox)});
					executeQuery(Buf[0]);
				} finally {
					{
						String[] StrRef = new String[]{CodedMailBox};
						SBUtils.releaseString(StrRef);
						CodedMailBox = StrRef[0];
					}
				}
			} finally {
				{
					String[] StrRef = new String[]{CodedRefName};
					SBUtils.releaseString(StrRef);
					CodedRefName = StrRef[0];
				}
			}
		} finally {
			FCurrBoxesList = null;
		}
	}

	/**
	 * Runs SELECT, EXAMINE or STATUS with FCommandBoxState pointed at the object to fill, and
	 * restores it to FMailBoxState afterwards. SELECT and EXAMINE refill the shared FMailBoxState
	 * and, only when the command returns without error, record the box and move to the selected
	 * state. STATUS fills a new object and leaves the selection alone. Arguments is appended as
	 * given, so it must begin with a space.
	 */
	protected final TElIMAPMailBoxState internalBoxState(String Command, boolean ChangeSelected, String MailBox, String Arguments) {
		String CodedMailBox = "";
		TElIMAPMailBoxState result = null;
		String[] Buf;
		if (!ChangeSelected) {
			result = new TElIMAPMailBoxState();
		} else {
			result = FMailBoxState;
			// Cleared, so a value the server doesn't send for this box isn't kept from the last one.
			result.clear();
		}
		try {
			FCommandBoxState = result;
			CodedMailBox = toUTF7(MailBox);
			Buf = new String[]{""};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{Command, " ", SBIMAPUtils.quoteStringIfNeed(CodedMailBox), Arguments});
			executeQuery(Buf[0]);
		} finally {
			{
				String[] StrRef = new String[]{CodedMailBox};
				SBUtils.releaseString(StrRef);
				CodedMailBox = StrRef[0];
			}
			FCommandBoxState = FMailBoxState;
		}
		if (ChangeSelected) {
			FMailBox = MailBox;
			FState = TSBIMAPState.imapSelected;
		}
		return result;
	}

	/**
	 * Serves CREATE, RENAME, DELETE, SUBSCRIBE and UNSUBSCRIBE. It checks no state, and Arguments
	 * must supply its own leading space.
	 */
	protected final void internalBoxOperation(String Command, String MailBox, String Arguments) {
		String[] Buf = new String[]{""};
		system.fpc_unicodestr_concat_multi(Buf, new String[]{Command, " ", SBIMAPUtils.quoteStringIfNeed(toUTF7(MailBox)), Arguments});
		executeQuery(Buf[0]);
	}

	/**
	 * Collects FETCH lines into a new response, bound to FFetchResponse only while the command
	 * runs. Command already ends with a space; one item name is appended bare and several are put
	 * in parentheses. So fetch(1, 5, false, "FLAGS UID") sends FETCH 1:5 (FLAGS UID).
	 */
	protected final TElIMAPFetchResponse internalFetch(String Command, boolean UID, String DataItemNames) {
		String Query = "";
		TElIMAPFetchResponse result = null;
		String[] Buf;
		checkState(TSBIMAPState.imapSelected);
		result = new TElIMAPFetchResponse(UID);
		FFetchResponse = result;
		try {
			if (SBStrUtils.stringIndexOf(DataItemNames, (char) 32) < 1) {
				Buf = new String[]{Query};
				system.fpc_unicodestr_concat(Buf, Command, DataItemNames);
				Query = Buf[0];
			} else {
				Buf = new String[]{Query};
				system.fpc_unicodestr_concat_multi(Buf, new String[]{Command, "(", DataItemNames, ")"});
				Query = Buf[0];
			}
			executeQuery(Query);
		} finally {
			{
				String[] StrRef = new String[]{Query};
				SBUtils.releaseString(StrRef);
				Query = StrRef[0];
			}
			FFetchResponse = null;
		}
		return result;
	}

	/**
	 * Command already ends with a space and carries any UID prefix, so the encoded, quoted box
	 * name follows it directly.
	 */
	protected final void internalCopy(String Command, boolean UID, String MailBox) {
		String[] Buf = new String[]{""};
		system.fpc_unicodestr_concat(Buf, Command, SBIMAPUtils.quoteStringIfNeed(toUTF7(MailBox)));
		executeQuery(Buf[0]);
	}

	/**
	 * Builds STORE with +FLAGS, -FLAGS or FLAGS for operation ordinals 1, 2 and anything else,
	 * adding .SILENT when asked. store(3, 3, true, ordinal 1, 8, true, null) sends UID STORE 3
	 * +FLAGS.SILENT (\Seen). Flags 0 gives an empty list, sent as (). Untagged FETCH replies go to
	 * Response, which is cleared first.
	 */
	protected final void internalStore(String Command, boolean UID, TSBIMAPStoreFlagsOperation Operation, short Flags, boolean Silent, TElIMAPFetchResponse Response) {
		String Query = "";
		String FlagList = "";
		String[] Buf;
		checkState(TSBIMAPState.imapSelected);
		if (Response != null) {
			Response.clear();
		}
		FFetchResponse = Response;
		try {
			if (Operation.fpcOrdinal() == 1) {
				Buf = new String[]{Query};
				system.fpc_unicodestr_concat(Buf, Command, "+");
				Query = Buf[0];
			} else
				if (Operation.fpcOrdinal() == 2) {
					Buf = new String[]{Query};
					system.fpc_unicodestr_concat(Buf, Command, "-");
					Query = Buf[0];
				} else {
					Query = Command;
				}
			Buf = new String[]{Query};
			system.fpc_unicodestr_concat(Buf, Query, "FLAGS");
			Query = Buf[0];
			if (Silent) {
				Buf = new String[]{Query};
				system.fpc_unicodestr_concat(Buf, Query, ".SILENT");
				Query = Buf[0];
			}
			Buf = new String[]{Query};
			FlagList = messageFlagsToString((Class) this.getClass(), Flags);
			if (SBStrUtils.stringIsEmpty(FlagList)) {
				FlagList = "()";
			}
			system.fpc_unicodestr_concat_multi(Buf, new String[]{Query, " ", FlagList});
			Query = Buf[0];
			executeQuery(Query);
		} finally {
			{
				String[] StrRef = new String[]{Query};
				SBUtils.releaseString(StrRef);
				Query = StrRef[0];
			}
			FFetchResponse = null;
		}
	}

	/**
	 * Puts UID first when asked, then the command, then the sequence when non-empty, and a
	 * trailing space when AppendSpace is set. ("1:3", true, "COPY", true) gives "UID COPY 1:3 ".
	 */
	protected static String messagesToString(Class<? extends TElIMAPClient> c, String Sequence, boolean UID, String Command, boolean AppendSpace) {
		String result = "";
		String[] Buf;
		if (!UID) {
			result = SBStrUtils.EmptyString;
		} else {
			result = "UID ";
		}
		Buf = new String[]{result};
		system.fpc_unicodestr_concat(Buf, result, Command);
		result = Buf[0];
		if (!SBStrUtils.stringIsEmpty(Sequence)) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{result, " ", Sequence});
			result = Buf[0];
		}
		if (AppendSpace) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " ");
			result = Buf[0];
		}
		return result;
	}

	/**
	 * Formats a range: First 0 becomes 1, Last equal to Integer.MAX_VALUE becomes *, and equal
	 * ends collapse to one number. (0, MAX_VALUE) gives 1:*, (4, 4) gives 4, and (2, 7) gives 2:7.
	 */
	protected static String rangeToString(Class<? extends TElIMAPClient> c, int First, int Last) {
		String result = "";
		String[] Buf;
		if (First == 0) {
			First = 1;
		}
		result = SBStrUtils.intToStr(First);
		if (Last != Integer.MAX_VALUE) {
			if (Last != First) {
				Buf = new String[]{result};
				system.fpc_unicodestr_concat_multi(Buf, new String[]{result, ":", SBStrUtils.intToStr(Last)});
				result = Buf[0];
			}
		} else {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, ":*");
			result = Buf[0];
		}
		return result;
	}

	protected static String messageRangeToString(Class<? extends TElIMAPClient> c, int First, int Last, boolean UID, String Command, boolean AppendSpace) {
		String result = "";
		result = messagesToString(c, rangeToString(c, First, Last), UID, Command, AppendSpace);
		return result;
	}

	/**
	 * Compresses the IDs of Sequence into comma-separated ranges, merging only runs that rise by
	 * exactly 1 in list order. IDs 1, 2, 3, 7, 9, 10 give 1:3,7,9:10, while a repeated ID starts a
	 * new range, so 3, 3 gives 3,3. First and Last start at -2, so a positive first ID opens a
	 * range. A range whose last ID is 0 or below is never written, and an empty sequence leaves
	 * the set out.
	 */
	protected static String messageSetToString(Class<? extends TElIMAPClient> c, TElIMAPFetchResponse Sequence, boolean UID, String Command, boolean AppendSpace) {
		String result = "";
		String S = "";
		String D = "";
		int I = 0;
		int First = 0;
		int Curr = 0;
		int Last = 0;
		String[] Buf;
		First = -2;
		Last = -2;
		S = SBStrUtils.EmptyString;
		D = SBStrUtils.EmptyString;
		I = 0;
		while (Sequence.getCount() > I) {
			Curr = Sequence.get(I).getID();
			if (Last + 1 == Curr) {
				Last = Curr;
			} else {
				if (Last > 0) {
					Buf = new String[]{S};
					system.fpc_unicodestr_concat_multi(Buf, new String[]{S, D, rangeToString(c, First, Last)});
					S = Buf[0];
					if (SBStrUtils.stringIsEmpty(D)) {
						D = ",";
					}
				}
				First = Curr;
				Last = First;
			}
			I++;
		}
		// the last collected range
		if (Last > 0) {
			Buf = new String[]{S};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{S, D, rangeToString(c, First, Last)});
			S = Buf[0];
		}
		result = messagesToString(c, S, UID, Command, AppendSpace);
		{
			String[] StrRef = new String[]{S};
			SBUtils.releaseString(StrRef);
			S = StrRef[0];
		}
		{
			String[] StrRef = new String[]{D};
			SBUtils.releaseString(StrRef);
			D = StrRef[0];
		}
		return result;
	}

	/**
	 * Adds set bits in a fixed order: Answered, Flagged, Deleted, Seen, Draft, then \* (bits 1 to
	 * 32). It drops the leading space and wraps the result in parentheses, so 12 gives (\Deleted
	 * \Seen). No bits give an empty string, not ().
	 */
	protected static String messageFlagsToString(Class<? extends TElIMAPClient> c, short Flags) {
		String result = "";
		String[] Buf;
		result = SBStrUtils.EmptyString;
		if ((Flags & 1) != 0) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " \\Answered");
			result = Buf[0];
		}
		if ((Flags & 2) != 0) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " \\Flagged");
			result = Buf[0];
		}
		if ((Flags & 4) != 0) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " \\Deleted");
			result = Buf[0];
		}
		if ((Flags & 8) != 0) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " \\Seen");
			result = Buf[0];
		}
		if ((Flags & 0x10) != 0) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " \\Draft");
			result = Buf[0];
		}
		if ((Flags & 0x20) != 0) {
			Buf = new String[]{result};
			system.fpc_unicodestr_concat(Buf, result, " \\*");
			result = Buf[0];
		}
		if (!SBStrUtils.stringIsEmpty(result)) {
			result = SBStrUtils.stringRemove(result, 1, 1);
			Buf = new String[]{result};
			system.fpc_unicodestr_concat_multi(Buf, new String[]{"(", result, ")"});
			result = Buf[0];
		}
		return result;
	}

	/**
	 * Reverses messageFlagsToString: known system flags set their bits case-insensitively and any
	 * other token is ignored, so (\Seen \Deleted) gives 12.
	 */
	protected static short stringToMessageFlags(Class<? extends TElIMAPClient> c, String Value) {
		String Token = "";
		TElIMAPParser FlagsParser = null;
		short result = 0;
		result = 0;
		FlagsParser = new TElIMAPParser(Value);
		try {
			while (FlagsParser.hasMoreTokens()) {
				Token = FlagsParser.nextToken();
				if (SBStrUtils.stringEquals(Token, "\\Deleted", true)) {
					result |= 4;
				} else
					if (SBStrUtils.stringEquals(Token, "\\Flagged", true)) {
						result |= 2;
					} else
						if (SBStrUtils.stringEquals(Token, "\\Answered", true)) {
							result |= 1;
						} else
							if (SBStrUtils.stringEquals(Token, "\\Seen", true)) {
								result |= 8;
							} else
								if (SBStrUtils.stringEquals(Token, "\\Draft", true)) {
									result |= 0x10;
								} else
									if (SBStrUtils.stringEquals(Token, "\\*", true)) {
										result |= 0x20;
									}
			}
		} finally {
			{
				Object[] Ref = new Object[]{FlagsParser};
				SBUtils.freeAndNil(Ref);
				FlagsParser = (TElIMAPParser) Ref[0];
			}
		}
		return result;
	}

	/**
	 * Stops IDLE when Start is false and starts it when true, but only if the server advertised
	 * IDLE. Stopping sends DONE untagged and waits for the idle thread; it stops the timeout
	 * thread only when Auto is false. Starting first ends a running session, then sends a tagged
	 * IDLE and starts both threads. It skips the start when FState has ordinal 0, or when Auto is
	 * set and IdleAuto is off.
	 */
	protected final void tryIdle(boolean Start, boolean Auto) {
		if (FIdleSupported) {
			if (!Start) {
				FIdleLock.acquire();
				try {
					if (FIdleActive) {
						sendCommand("DONE", "DONE", false);
						FIdleThread.waitStop();
						if (!Auto) {
							FTimeoutThread.stop();
						}
						FIdleActive = false;
					}
				} finally {
					FIdleLock.release();
				}
			} else {
				if (FIdleActive) {
					tryIdle(false, true);
				}
				FIdleLock.acquire();
				if (FState.fpcOrdinal() == 0 || Auto && !FIdleAuto) {
					FIdleActive = false;
				} else {
					sendCommand("IDLE", "IDLE", true);
					FIdleThread.start();
					FTimeoutThread.start();
					FIdleActive = true;
				}
				FIdleLock.release();
			}
		}
	}

	/**
	 * Raises OnIdle only when a handler is assigned.
	 */
	protected final void doOnIdle(TElIMAPIdleUpdate Update) {
		if (((TSBIMAPIdleEvent) FOnIdle).method.code != null) {
			((TSBIMAPIdleEvent) FOnIdle).invoke(this, Update);
		}
	}

	/**
	 * Stores the flag and ends any current IDLE session. A new automatic session starts after the
	 * next tagged command, and only if the flag is on.
	 */
	public final void setIdleAuto(boolean Value) {
		FIdleAuto = Value;
		tryIdle(false, true);
	}

	/**
	 * Stores the value, then calls tryIdle(true, true). That ends any running session and starts a
	 * new one when IDLE is supported, the state allows it, and IdleAuto is on.
	 */
	public final void setIdleTimeout(int Value) {
		FIdleTimeout = Value;
		tryIdle(true, true);
	}

	/**
	 * Sets the defaults, putting the port before setSSLMode because that call may move a default
	 * port. The 10000-byte line limit gives a 10001-byte buffer before any receive. Plain LOGIN
	 * priority 1 and SASL priority 2 make login try SASL first. FCurrBoxesList and
	 * FCommandBoxState start as aliases of the owned FMailBoxesList and FMailBoxState.
	 */
	public TElIMAPClient() {
		super();
		FOnLog = new TSBIMAPLogEvent();
		FOnCapability = new TSBIMAPTextLineEvent();
		FOnProgress = new TSBProgressEvent();
		FOnIdle = new TSBIMAPIdleEvent();
		FPassword = SBStrUtils.EmptyString;
		FUsername = SBStrUtils.EmptyString;
		this.setPort(143);
		this.setMaxLineLength(10000);
		FReceiveLock = new TElCriticalSection();
		FTimeoutThread = new TElIMAPTimeoutThread(this);
		FParser = new TElIMAPParser();
		// FSSLMode starts at smImplicit so that setSSLMode(smExplicit) changes the mode and
		// disables the inner TLS client (TLS comes later, through STARTTLS).
		FSSLMode = TSBSSLMode.smImplicit;
		this.setSSLMode(TSBSSLMode.smExplicit);
		FSASLMechanisms = new TElStringList();
		FSASLPriorities = new TElStringList();
		FPlainLogin = 1;
		FSASLLogin = 2;
		FSASLSupported = false;
		FSASL_IR = false;
		FAuthInProgress = false;
		FLoginDisabled = false;
		FAutoCAPA = TSBIMAPAutoCAPAMode.capaBoth;
		FCapabilities = new TElStringList();
		FCapabilities.setCaseSensitive(false);
		FCapabilities.setSorted(true);
		FFromUTF7 = new TPlConverter("imap4-utf-7", "utf-16");
		FToUTF7 = new TPlConverter("utf-16", "imap4-utf-7");
		FMailBoxesList = new TElIMAPMailBoxesList();
		FCurrBoxesList = FMailBoxesList;
		FMailBox = SBStrUtils.EmptyString;
		FMailBoxState = new TElIMAPMailBoxState();
		FCommandBoxState = FMailBoxState;
		FFetchResponse = null;
		FIdleSupported = false;
		FIdleActive = false;
		FIdleAuto = true;
		FIdleTimeout = 29 * 60;
		FIdleUpdate = null;
		FIdleLock = new TElCriticalSection();
		FIdleThread = new TElIMAPIdleThread(this);
	}

	/**
	 * FCommandBoxState is only an alias of FMailBoxState, so it is cleared before that object is
	 * freed. FMailBoxesList is dropped without being freed, and the base class is torn down last.
	 */
	public void Destroy() {
		// A connected client is closed while the fields its close uses are still there.
		if (getActive()) {
			close(true);
		}
		{
			Object[] Ref = new Object[]{FTimeoutThread};
			SBUtils.freeAndNil(Ref);
			FTimeoutThread = (TElIMAPTimeoutThread) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FIdleThread};
			SBUtils.freeAndNil(Ref);
			FIdleThread = (TElIMAPIdleThread) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FIdleUpdate};
			SBUtils.freeAndNil(Ref);
			FIdleUpdate = (TElIMAPIdleUpdate) Ref[0];
		}
		FCommandBoxState = null;
		{
			Object[] Ref = new Object[]{FMailBoxState};
			SBUtils.freeAndNil(Ref);
			FMailBoxState = (TElIMAPMailBoxState) Ref[0];
		}
		{
			String[] StrRef = new String[]{FMailBox};
			SBUtils.releaseString(StrRef);
			FMailBox = StrRef[0];
		}
		FMailBoxesList = null;
		{
			Object[] Ref = new Object[]{FIdleLock};
			SBUtils.freeAndNil(Ref);
			FIdleLock = (TElCriticalSection) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FReceiveLock};
			SBUtils.freeAndNil(Ref);
			FReceiveLock = (TElCriticalSection) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FFromUTF7};
			SBUtils.freeAndNil(Ref);
			FFromUTF7 = (TPlConverter) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FToUTF7};
			SBUtils.freeAndNil(Ref);
			FToUTF7 = (TPlConverter) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FParser};
			SBUtils.freeAndNil(Ref);
			FParser = (TElIMAPParser) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FSASLMechanisms};
			SBUtils.freeAndNil(Ref);
			FSASLMechanisms = (TElStringList) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FSASLPriorities};
			SBUtils.freeAndNil(Ref);
			FSASLPriorities = (TElStringList) Ref[0];
		}
		{
			Object[] Ref = new Object[]{FCapabilities};
			SBUtils.freeAndNil(Ref);
			FCapabilities = (TElStringList) Ref[0];
		}
		{
			String[] StrRef = new String[]{FServerResponse};
			SBUtils.releaseString(StrRef);
			FServerResponse = StrRef[0];
		}
		{
			String[] StrRef = new String[]{FPassword};
			SBUtils.releaseString(StrRef, true);
			FPassword = StrRef[0];
		}
		{
			String[] StrRef = new String[]{FUsername};
			SBUtils.releaseString(StrRef);
			FUsername = StrRef[0];
		}
		super.Destroy();
	}

	/*
	  Checks availability of the specified functionality and establishes connection to the
	  IMAP server.
	   
	  Call this method to initialize a connection to the IMAP server designated by {@link
	  #getAddress() Address} and {@link #getPort() Port} properties.
	  Depending on AutoCAPA, the server capabilities are requested right after the greeting.
	 */
	public void open() {
		// Raises a licence error unless the licence covers mail components. An address must also
		// be set before any connection is attempted.
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltMail)) {
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0) {
			SBIMAPClient.tickCounter();
		}
		if (!SBStrUtils.stringIsEmpty(this.getAddress())) {
			// The base class connects first; internalOpen then reads the greeting over that
			// connection.
			super.open();
			internalOpen();
		} else {
			throw new EElIMAPError("No IMAP server address specified", SBIMAPClient.SB_IMAP_ERROR_NO_ADDRESS);
		}
	}

	/** open's work on the connection made, behind the licence checks (open's and the TLS client's). */
	final void internalOpen() {
		// The greeting is read as a raw line and dropped without parsing. The tag counter restarts
		// at 1, so the first command is tagged 0002, and FLastTag stays empty until then.
		// Capabilities are requested here when FAutoCAPA has ordinal 1 or 3.
		String Greeting = "";
		FState = TSBIMAPState.imapNotAuthenticated;
		Greeting = receiveLine();
		{
			String[] StrRef = new String[]{Greeting};
			SBUtils.releaseString(StrRef);
			Greeting = StrRef[0];
		}
		FTagCounter = 1;
		FLastTag = SBStrUtils.EmptyString;
		clearCapabilities();
		if (FAutoCAPA.fpcOrdinal() == 1 || FAutoCAPA.fpcOrdinal() == 3) {
			internalGetCapabilities();
		}
	}

	/*
	  Obtains the IMAP server capabilities.
	   
	  Call this method to get the information about the IMAP server capabilities. The
	  information is returned in the Capabilities property of this class.
	   
	  Note that it is normally not necessary to do it manually, as with the default AutoCAPA
	  value of capaBoth capabilities are obtained by the component automatically after a
	  connection is established in the {@link #open open} method and after the authorization
	  procedure succeeds in the {@link #login login} method.
	 */
	public final void obtainCapabilities() {
		internalGetCapabilities();
	}

	/*
	  Authorizes to the server.
	   
	  Call this method after you successfully connect to the server by the
	  {@link #open open} method.
	   
	  If UseSSL is set and SSLMode is {@link TSBSSLMode#smExplicit smExplicit}, a TLS
	  session is established first by the STARTTLS command. Then the plain LOGIN and the
	  SASL authentication are tried in the order given by PlainLoginPriority and
	  SASLLoginPriority; a method with zero or negative priority is disabled, and SASL is
	  used only if the server advertises SASL mechanisms. If no method succeeds, an
	  exception is raised.
	 */
	public final void login() {
		// Tries plain LOGIN and SASL in descending priority, each at most once, with ties going to
		// SASL; SASL counts only if the server advertised mechanisms. A method raises its own
		// error only when the other is disabled or already tried. With the defaults (plain 1, SASL
		// 2), a failed SASL falls back to LOGIN, whose failure then raises. If both priorities are
		// 0 or below, the final error is raised without trying either.
		int PlainLogin = 0;
		int SASLLogin = 0;
		checkState(TSBIMAPState.imapNotAuthenticated);
		if (FUseSSL && FSSLMode.fpcOrdinal() == 1) {
			establishSSLSession();
		}
		PlainLogin = FPlainLogin;
		SASLLogin = FSASLLogin;
		if (!FSASLSupported) {
			SASLLogin = 0;
		}
		while (PlainLogin > 0 || SASLLogin > 0) {
			if (PlainLogin > SASLLogin) {
				if (SASLLogin < PlainLogin) {
					loginPlain(SASLLogin <= 0 ? true : false);
					PlainLogin = 0;
				}
			} else {
				loginSASL(PlainLogin <= 0 ? true : false);
				SASLLogin = 0;
			}
			// Stops after the first method that left FState at ordinal 1, the value this method
			// treats as authenticated.
			if (FState.fpcOrdinal() == 1) {
				break;
			}
		}
		if (FState.fpcOrdinal() == 1) {
			// Capabilities are read again after login when FAutoCAPA has ordinal 2 or 3.
			if (FAutoCAPA.fpcOrdinal() == 2 || FAutoCAPA.fpcOrdinal() == 3) {
				internalGetCapabilities();
			}
		} else {
			throw new EElIMAPError(SBStrUtils.format("Authorization failed. Server says: %s", new Object[]{ FServerResponse }), SBIMAPClient.SB_IMAP_ERROR_AUTHORIZATION_FAILED);
		}
	}

	/*
	  Closes connection to the server
	   
	  Unless Silent is set, the method first sends the LOGOUT command; if that fails,
	  the exception is suppressed and the connection is closed silently. Then the
	  {@link TElCustomSimpleSSLClient#close close} method is called.
	 */
	public void close(boolean Silent) {
		// IDLE is stopped before anything is sent. FState is reset before LOGOUT, so the idle
		// resume inside executeQuery sees the reset state.
		tryIdle(false, true);
		FState = TSBIMAPState.imapNotAuthenticated;
		if (!Silent) {
			try {
				executeQuery("LOGOUT");
			} catch (Throwable e) {
				// A failing LOGOUT becomes a silent close instead of propagating.
				Silent = true;
			}
		}
		// After the base close, the tag, buffer indices and state are reset, the buffer is
		// zero-filled, and the SASL mechanism list is emptied for the next open.
		super.close(Silent);
		FTagCounter = 1;
		FLastTag = SBStrUtils.EmptyString;
		FBufferFirst = 0;
		FBufferLast = 0;
		FState = TSBIMAPState.imapNotAuthenticated;
		system.fillchar(FBuffer, FBuffer != null ? FBuffer.length : 0, (byte) 0);
		FSASLMechanisms.clear();
	}

	/*
	  Does nothing
	   
	  This method just sends the NOOP command and reads the server response.
	 */
	public final void noop() {
		// Goes through executeQuery, so it also pauses and possibly resumes IDLE, and applies any
		// untagged updates the server sends.
		executeQuery("NOOP");
	}

	/*
	  Gets a list of all mailboxes that conform to the specified conditions.
	   
	  This method is a counterpart to the LIST IMAP command, see RFC 3501 for details.
	 */
	public final void list(String RefName, String MailBox, TElIMAPMailBoxesList List) {
		internalList("LIST", RefName, MailBox, List);
	}

	/*
	  Gets a list of all subscribed mailboxes that conform to the specified conditions.
	   
	  This method is a counterpart to the LSUB IMAP command, see RFC 3501 for details.
	   
	  The parameters are used the same way as in the {@link #list list} method.
	 */
	public final void lSub(String RefName, String MailBox, TElIMAPMailBoxesList List) {
		internalList("LSUB", RefName, MailBox, List);
	}

	/*
	  Selects a mail box
	   
	  This method is a counterpart to the SELECT IMAP command, see RFC 3501 for details.
	   
	  The returned object holds the mail box state reported by the server, such as the
	  total number of messages, the number of unseen messages and the access rights.
	 */
	public final TElIMAPMailBoxState selectBox(String MailBox) {
		TElIMAPMailBoxState result = null;
		// Refills the shared FMailBoxState in place and returns that same object.
		result = internalBoxState("SELECT", true, MailBox, "");
		return result;
	}

	/*
	  Opens a mail box and retrieves its state
	   
	  Examining a box differs from selecting it in that it is opened under read-only
	  conditions.
	 */
	public final TElIMAPMailBoxState examineBox(String MailBox) {
		TElIMAPMailBoxState result = null;
		// Works like selectBox on the shared FMailBoxState; only the command word differs.
		result = internalBoxState("EXAMINE", true, MailBox, "");
		return result;
	}

	/*
	  Retrieves state information for a mail box without changing the current mail box
	   
	  This method sends the STATUS IMAP command; the Items parameter is not used.
	 */
	public final TElIMAPMailBoxState statusBox(String MailBox, short Items) {
		TElIMAPMailBoxState result = null;
		// Fills a new state object, so the selected box and its state stay as they were.
		result = internalBoxState("STATUS", false, MailBox, " (MESSAGES RECENT UIDNEXT UIDVALIDITY UNSEEN)");
		return result;
	}

	/*
	  Removes all messges designated for deletion from the currently selected mailbox
	   
	  This method is a counterpart to the CLOSE IMAP command, see RFC 3501 for details.
	   
	  After the CLOSE, the client will be in authenticated state.
	 */
	public final void closeBox() {
		// The selection is dropped only after CLOSE succeeds, because executeQuery raises on NO or
		// BAD.
		checkState(TSBIMAPState.imapSelected);
		executeQuery("CLOSE");
		FMailBox = SBStrUtils.EmptyString;
		FState = TSBIMAPState.imapAuthenticated;
	}

	/*
	  Retrieves data associated with a message in the mailbox from the server
	   
	 * @see #fetchMessage fetchMessage
	 */
	public final TElIMAPFetchResponse fetch(int First, int Last, boolean UID, String DataItemNames) {
		String Command = "";
		TElIMAPFetchResponse result = null;
		// The command ends with a space before the item names. For example, (0, Integer.MAX_VALUE,
		// true) gives UID FETCH 1:* followed by the items.
		Command = messageRangeToString((Class) this.getClass(), First, Last, UID, "FETCH", true);
		try {
			result = internalFetch(Command, UID, DataItemNames);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
		}
		return result;
	}

	/*
	  Retrieves data associated with mail messages that belong to the specified predefined set.
	   
	 * @see #fetchMessage fetchMessage
	 */
	public final TElIMAPFetchResponse fetch(TElIMAPFetchResponse Sequence, String DataItemNames) {
		String Command = "";
		TElIMAPFetchResponse result = null;
		// The UID flag of Sequence decides both the UID prefix and the kind of response created.
		Command = messageSetToString((Class) this.getClass(), Sequence, Sequence.getUID(), "FETCH", true);
		try {
			result = internalFetch(Command, Sequence.getUID(), DataItemNames);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
		}
		return result;
	}

	/*
	  Modifies flags associated with messages in the mailbox on the server
	   
	  This method is a counterpart to the STORE IMAP command.
	 */
	public final void store(int First, int Last, boolean UID, TSBIMAPStoreFlagsOperation Operation, short Flags, boolean Silent, TElIMAPFetchResponse Response) {
		String Command = "";
		Command = messageRangeToString((Class) this.getClass(), First, Last, UID, "STORE", true);
		try {
			internalStore(Command, UID, Operation, Flags, Silent, Response);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
		}
	}

	/*
	  Modifies flags associated with messages in the mailbox on the server
	   
	  This method is a counterpart to the STORE IMAP command.
	 */
	public final void store(TElIMAPFetchResponse Sequence, TSBIMAPStoreFlagsOperation Operation, short Flags, boolean Silent, TElIMAPFetchResponse Response) {
		String Command = "";
		Command = messageSetToString((Class) this.getClass(), Sequence, Sequence.getUID(), "STORE", true);
		try {
			internalStore(Command, Sequence.getUID(), Operation, Flags, Silent, Response);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
		}
	}

	/*
	  Clears messages with the Deleted flag set in the current mailbox
	   
	 */
	public final void expunge(TElIMAPFetchResponse Response) {
		// Untagged EXPUNGE lines are recorded in Response, which is cleared first. With null and
		// no idle update in progress, parseFetch drops them.
		checkState(TSBIMAPState.imapSelected);
		if (Response != null) {
			Response.clear();
		}
		FFetchResponse = Response;
		try {
			executeQuery("EXPUNGE");
		} finally {
			FFetchResponse = null;
		}
	}

	/*
	  Copies selected message(s) to a different mail box
	 */
	public final void copy(int First, int Last, boolean UID, String MailBox) {
		String Command = "";
		Command = messageRangeToString((Class) this.getClass(), First, Last, UID, "COPY", true);
		try {
			internalCopy(Command, UID, MailBox);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
		}
	}

	/*
	  Copies selected message(s) to a different mail box
	 */
	public final void copy(TElIMAPFetchResponse Sequence, String MailBox) {
		String Command = "";
		Command = messageSetToString((Class) this.getClass(), Sequence, Sequence.getUID(), "COPY", true);
		try {
			internalCopy(Command, Sequence.getUID(), MailBox);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
		}
	}

	/*
	  Retrieves the specified message from the server and places it in the stream
	   
	  Call this method to retrieve a message (FETCH RFC822) from the server and write it
	  directly into a stream.
	 */
	public final void fetchMessage(int ID, boolean UID, TElStream Stream) {
		String Command = "";
		String[] Buf;
		checkState(TSBIMAPState.imapSelected);
		// While this command runs, every literal in any reply is streamed to Stream instead of
		// being kept in the line. The field is reset afterwards, even on error. fetchMessage(5,
		// true, s) sends UID FETCH 5 RFC822.
		FLiteralStream = Stream;
		try {
			Command = messageRangeToString((Class) this.getClass(), ID, ID, UID, "FETCH", false);
			Buf = new String[]{Command};
			system.fpc_unicodestr_concat(Buf, Command, " RFC822");
			Command = Buf[0];
			executeQuery(Command);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
			FLiteralStream = null;
		}
	}

	/*
	  Retrieves the specified message from the server and returns it as a TElMessage object
	   
	  Call this method to retrieve a message from the server and parse it.
	 */
	public final int fetchMessage(int ID, boolean UID, String HeaderCharset, String BodyCharset, short Options, boolean IgnoreHeaderNativeCharset, boolean IgnoreBodyNativeCharset, boolean ActivatePartHandlers, TSBObject MessageRef) {
		int result = 0;
		TElMessage Message = null;
		TElStream Stream = null;
		result = 8;
		// The message is fetched into memory and parsed from position 0. A parse failure frees the
		// half-built message and rethrows. MessageRef.value is set in every case, to null when
		// fetching or parsing failed, and the caller owns any message it receives.
		Stream = new TElMemoryStream();
		Message = null;
		try {
			fetchMessage(ID, UID, Stream);
			Message = new TElMessage(SBStrUtils.EmptyString);
			try {
				Stream.setPosition(0L);
				result = Message.parseMessage(Stream, HeaderCharset, BodyCharset, Options, IgnoreHeaderNativeCharset, IgnoreBodyNativeCharset, ActivatePartHandlers);
			} catch (Throwable e) {
				{
					Object[] Ref = new Object[]{Message};
					SBUtils.freeAndNil(Ref);
					Message = (TElMessage) Ref[0];
				}
				throw e;
			}
		} finally {
			{
				Object[] Ref = new Object[]{Stream};
				SBUtils.freeAndNil(Ref);
				Stream = (TElStream) Ref[0];
			}
			MessageRef.value = Message;
		}
		return result;
	}

	/*
	  Creates a new mail box on the server under the specified name
	   
	 */
	public final void createBox(String MailBox) {
		internalBoxOperation("CREATE", MailBox, "");
	}

	/*
	  Renames a mailbox into the new name
	   
	 */
	public final void renameBox(String MailBox, String NewName) {
		String[] Buf = new String[]{""};
		// The new name is encoded and quoted like the old one, with the leading space that
		// internalBoxOperation expects of Arguments.
		system.fpc_unicodestr_concat(Buf, " ", SBIMAPUtils.quoteStringIfNeed(toUTF7(NewName)));
		internalBoxOperation("RENAME", MailBox, Buf[0]);
	}

	/*
	  Deletes the specified mailbox
	   
	 */
	public final void deleteBox(String MailBox) {
		internalBoxOperation("DELETE", MailBox, "");
	}

	/*
	  Synchronizes the mail box on the server
	   
	  This method is a counterpart to the CHECK IMAP command, see RFC 3501
	  for details.
	 */
	public final void check() {
		checkState(TSBIMAPState.imapSelected);
		// Needs a selected box; any untagged data the server returns is applied to the current
		// state as usual.
		executeQuery("CHECK");
	}

	/*
	  Adds the specified mail box to the list of active, or subscribed, mailboxes as returned by the {@link #lSub LSUB} command.
	   
	 */
	public final void subscribeBox(String MailBox) {
		internalBoxOperation("SUBSCRIBE", MailBox, "");
	}

	/*
	  Removes the specified mail box from the list of active, or subscribed, mailboxes as returned by the {@link #lSub LSUB} command.
	   
	 */
	public final void unsubscribeBox(String MailBox) {
		internalBoxOperation("UNSUBSCRIBE", MailBox, "");
	}

	/*
	  Searches through the mail box for all messages that meet the specified criteria
	   
	  Criteria with non-ASCII characters are sent as UTF-8.
	 */
	public final TElIMAPFetchResponse search(boolean UID, String Criteria) {
		TElIMAPFetchResponse result = null;
		// Criteria with any non-ASCII character are turned into UTF-8 bytes carried one per char
		// and sent with CHARSET utf-8. Pure ASCII criteria go without a charset.
		TSBString Arg = new TSBString();
		TSBString.assign(Criteria).fpcDeepCopy(Arg);
		if (!SBIMAPClient.stringIsASCII(Arg)) {
			result = search(UID, SBUtils.stringOfBytes(SBStrUtils.strToUTF8(Criteria)), "utf-8");
		} else {
			result = search(UID, Criteria, "");
		}
		return result;
	}

	/*
	  Searches through the mail box for all messages that meet the specified criteria
	 */
	public final TElIMAPFetchResponse search(boolean UID, String Criteria, String Charset) {
		String Command = "";
		TElIMAPFetchResponse result = null;
		String[] Buf;
		// Builds SEARCH, then CHARSET and its name when given, then the criteria as passed in, so
		// (true, "UNSEEN", "") sends UID SEARCH UNSEEN. Matching numbers are collected through
		// parseSearch into the new response.
		checkState(TSBIMAPState.imapSelected);
		result = new TElIMAPFetchResponse(UID);
		FFetchResponse = result;
		try {
			Command = messagesToString((Class) this.getClass(), "", UID, "SEARCH", true);
			if (!SBStrUtils.stringIsEmpty(Charset)) {
				Buf = new String[]{Command};
				system.fpc_unicodestr_concat_multi(Buf, new String[]{Command, "CHARSET ", Charset, " "});
				Command = Buf[0];
			}
			Buf = new String[]{Command};
			system.fpc_unicodestr_concat(Buf, Command, Criteria);
			Command = Buf[0];
			executeQuery(Command);
		} finally {
			{
				String[] StrRef = new String[]{Command};
				SBUtils.releaseString(StrRef);
				Command = StrRef[0];
			}
			FFetchResponse = null;
		}
		return result;
	}

	/*
	  Puts the client in the IDLE mode.
	   
	  While in the IDLE mode, updates reported by the server are delivered through
	  the OnIdle event.
	 */
	public final void idle() {
		// Ends any current session, then starts one with Auto false. That way it begins even when
		// IdleAuto is off, as long as IDLE is supported and the state allows it.
		tryIdle(false, true);
		tryIdle(true, false);
	}

	/*
	  Ends the IDLE mode started by {@link #idle idle}.
	   
	 */
	public final void idleDone() {
		// Stops the session, including the timeout thread. tryIdle(true, true) then starts a new
		// automatic session if IdleAuto is on.
		tryIdle(false, false);
		tryIdle(true, true);
	}

	/*
	  Contains the set of capabilities that the server advertises
	   
	  Server capabilities are obtained from the CAPABILITY responses of the server
	  and stored in this list, one capability per item.
	 */
	public TElStringList getCapabilities() {
		// Returns the live list, not a copy; each CAPABILITY reply clears and refills it.
		TElStringList result = null;
		result = FCapabilities;
		return result;
	}

	/*
	  Indicates that plain text logins must not be used
	   
	  This property is set when the server advertises the LOGINDISABLED capability.
	 */
	public boolean getLoginDisabled() {
		boolean result = false;
		result = FLoginDisabled;
		return result;
	}

	/*
	  Indicates the priority level for the plain LOGIN authentication
	   
	  A value of zero or less disables this method.
	   
	 * @see #login login
	 */
	public int getPlainLoginPriority() {
		int result = 0;
		result = FPlainLogin;
		return result;
	}

	public void setPlainLoginPriority(int Value) {
		FPlainLogin = Value;
	}

	/*
	  Indicates the priority level for SASL logins
	   
	  A value of zero or less disables SASL authentication.
	   
	 * @see #login login
	 */
	public int getSASLLoginPriority() {
		int result = 0;
		result = FSASLLogin;
		return result;
	}

	public void setSASLLoginPriority(int Value) {
		FSASLLogin = Value;
	}

	/*
	  Indicates priority levels by SASL mechanisms
	   
	  The higher the priority, the more preferred is the mechanism; a mechanism
	  with zero or negative priority is not used.
	 */
	public final int getSASLMechanismPriorities(String Name) {
		int result = 0;
		result = getSASLMechanismPriority(Name);
		return result;
	}

	public final void setSASLMechanismPriorities(String Name, int Value) {
		setSASLMechanismPriority(Name, Value);
	}

	/*
	  Returns name of the currently selected mail box
	   
	 */
	public String getMailBox() {
		String result = "";
		result = FMailBox;
		return result;
	}

	/*
	  Contains the state of the selected mailbox.
	   
	 * @see #selectBox selectBox
	 * @see #statusBox statusBox
	 */
	public TElIMAPMailBoxState getMailBoxState() {
		// Returns the shared object that selectBox and examineBox refill in place and that replies
		// update while it is the command target.
		TElIMAPMailBoxState result = null;
		result = FMailBoxState;
		return result;
	}

	/*
	  Tells if the server supports the IDLE capability
	   
	 */
	public boolean getIdleSupported() {
		boolean result = false;
		result = FIdleSupported;
		return result;
	}

	/*
	  Indicates whether the client is currently in the IDLE mode waiting for server updates
	   
	 */
	public boolean getIdleActive() {
		boolean result = false;
		result = FIdleActive;
		return result;
	}

	/*
	  Configures the SSL connection mode
	   
	  The mode cannot be changed on an open connection. In the smImplicit mode SSL
	  is used from the start of the connection; in the smExplicit mode a TLS session
	  is started by the STARTTLS command during {@link #login login} if UseSSL is set.
	 */
	public TSBSSLMode getSSLMode() {
		TSBSSLMode result = TSBSSLMode.smImplicit;
		result = FSSLMode;
		return result;
	}

	/*
	  Switches between automatic or manual retrieving of server capabilities
	   
	  capaNone
	  get capabilities only on the explicit client&apos;s request
	  capaPre
	  get capabilities after the connection has been established
	  capaPost
	  get capabilities after the authorization procedure
	  capaBoth
	  get capabilities both after connecting and after authorizing
	   
	 * @see #login login
	 */
	public TSBIMAPAutoCAPAMode getAutoCAPA() {
		TSBIMAPAutoCAPAMode result = TSBIMAPAutoCAPAMode.capaNone;
		result = FAutoCAPA;
		return result;
	}

	public void setAutoCAPA(TSBIMAPAutoCAPAMode Value) {
		FAutoCAPA = Value;
	}

	public boolean getUseSSL() {
		boolean result = false;
		result = FUseSSL;
		return result;
	}

	public void setUseSSL(boolean Value) {
		FUseSSL = Value;
	}

	/*
	  Provides the user name for the logging server
	   
	 * @see #login login
	 */
	public String getUsername() {
		String result = "";
		result = FUsername;
		return result;
	}

	public void setUsername(String Value) {
		FUsername = Value;
	}

	/*
	  The password used when authenticating an IMAP user to the server
	   
	 * @see #login login
	 */
	public String getPassword() {
		String result = "";
		result = FPassword;
		return result;
	}

	public void setPassword(String Value) {
		FPassword = Value;
	}

	/*
	  Enables automatic resuming of the IDLE mode after commands
	   
	 */
	public boolean getIdleAuto() {
		boolean result = false;
		result = FIdleAuto;
		return result;
	}

	/*
	  Specifies how long to wait before terminating an idle session.
	   
	 * @see #idle idle
	 */
	public int getIdleTimeout() {
		int result = 0;
		result = FIdleTimeout;
		return result;
	}

	public TSBIMAPTextLineEvent getOnCapability() {
		// Returns a copy of the handler, so changing the result does not affect the client.
		TSBIMAPTextLineEvent result = new TSBIMAPTextLineEvent();
		((FpcBaseProcVarType) FOnCapability).fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies Value into the existing handler object instead of storing Value itself; the other
	 * event setters below do the same.
	 */
	public void setOnCapability(TSBIMAPTextLineEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnCapability);
	}

	public TSBIMAPLogEvent getOnLog() {
		TSBIMAPLogEvent result = new TSBIMAPLogEvent();
		((FpcBaseProcVarType) FOnLog).fpcDeepCopy(result);
		return result;
	}

	public void setOnLog(TSBIMAPLogEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnLog);
	}

	public TSBProgressEvent getOnProgress() {
		TSBProgressEvent result = new TSBProgressEvent();
		((FpcBaseProcVarType) FOnProgress).fpcDeepCopy(result);
		return result;
	}

	public void setOnProgress(TSBProgressEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnProgress);
	}

	/*
	  Occurs when the server reports changes while the client is in the IDLE mode
	   
	 * @see #idle idle
	 */
	public TSBIMAPIdleEvent getOnIdle() {
		TSBIMAPIdleEvent result = new TSBIMAPIdleEvent();
		((FpcBaseProcVarType) FOnIdle).fpcDeepCopy(result);
		return result;
	}

	public void setOnIdle(TSBIMAPIdleEvent Value) {
		((FpcBaseProcVarType) Value).fpcDeepCopy(FOnIdle);
	}

	/**
	 * Set when a CAPABILITY reply lists an AUTH= entry. Without it, login treats the SASL priority
	 * as 0.
	 */
	protected boolean FSASLSupported;

	/**
	 * True when the server offered SASL-IR, which lets loginSASL put the initial response on the
	 * AUTHENTICATE line.
	 */
	protected boolean FSASL_IR;

	protected TElStringList FSASLMechanisms;

	/**
	 * Name=Value entries kept in ascending priority by setSASLMechanismPriority; loginSASL walks
	 * it from the end.
	 */
	protected TElStringList FSASLPriorities;

	/**
	 * Priority of plain LOGIN in login. A value above 0 enables it, and the higher of the two
	 * methods goes first.
	 */
	protected int FPlainLogin;

	protected int FSASLLogin;

	/**
	 * While set, receiveResponse hands continuation, NO and BAD tokens back to the login code
	 * instead of raising.
	 */
	protected boolean FAuthInProgress;

	protected boolean FLoginDisabled;

	protected String FUsername;

	protected String FPassword;

	protected boolean FUseSSL;

	protected TSBSSLMode FSSLMode;

	protected TSBIMAPState FState;

	/**
	 * Receive buffer, one byte longer than the maximum line length.
	 */
	protected byte[] FBuffer;

	/**
	 * The unread bytes are those from FBufferFirst up to FBufferLast, excluding FBufferLast; equal
	 * values mean the buffer is empty.
	 */
	protected int FBufferFirst;

	protected int FBufferLast;

	protected TElIMAPTimeoutThread FTimeoutThread;

	/**
	 * Held by receiveResponse for a whole reply, so its calls never read from the buffer at the
	 * same time.
	 */
	protected TElCriticalSection FReceiveLock;

	/**
	 * Non-null only during fetchMessage; processLiteral streams literals into it.
	 */
	protected TElStream FLiteralStream;

	/**
	 * Incremented before each tagged command, then formatted into FLastTag.
	 */
	protected int FTagCounter;

	/**
	 * Tag of the last tagged command, empty until the first one after open or close.
	 */
	protected String FLastTag;

	/**
	 * Shared parser; receiveResponse loads each reply line into it with setSource.
	 */
	protected TElIMAPParser FParser;

	protected TSBIMAPToken FLastToken;

	/**
	 * Text of the last status reply, used in error messages.
	 */
	protected String FServerResponse;

	protected TSBIMAPAutoCAPAMode FAutoCAPA;

	protected TElStringList FCapabilities;

	protected TPlConverter FFromUTF7;

	protected TPlConverter FToUTF7;

	protected TElIMAPMailBoxesList FMailBoxesList;

	/**
	 * Target for LIST and LSUB entries: the caller's list during list or lSub, null afterwards,
	 * and FMailBoxesList at construction.
	 */
	protected TElIMAPMailBoxesList FCurrBoxesList;

	protected String FMailBox;

	protected TElIMAPMailBoxState FMailBoxState;

	/**
	 * Where box data from replies is written: FMailBoxState, or a new object while statusBox runs.
	 */
	protected TElIMAPMailBoxState FCommandBoxState;

	/**
	 * Non-null only while fetch, store, expunge or search runs; parseFetch and parseSearch add
	 * lines to it.
	 */
	protected TElIMAPFetchResponse FFetchResponse;

	protected boolean FIdleSupported;

	/**
	 * True from a sent IDLE until the matching DONE.
	 */
	protected boolean FIdleActive;

	protected boolean FIdleAuto;

	protected int FIdleTimeout;

	protected TElIMAPIdleThread FIdleThread;

	protected TElCriticalSection FIdleLock;

	/**
	 * Set by receiveResponse for one call when an idle update is passed, so parseFetch can fill
	 * it.
	 */
	protected TElIMAPIdleUpdate FIdleUpdate;

	protected TSBIMAPLogEvent FOnLog;

	protected TSBIMAPTextLineEvent FOnCapability;

	protected TSBProgressEvent FOnProgress;

	protected TSBIMAPIdleEvent FOnIdle;
}
