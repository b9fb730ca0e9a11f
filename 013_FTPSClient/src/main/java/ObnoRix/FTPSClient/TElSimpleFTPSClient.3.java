/*
 * Runs the data side of an FTP session, using the control socket FSocket and the data socket
 * FDataSocket. prepareTransfer sets the transfer type and agrees a data address with the server,
 * either active (PORT/EPRT) or passive (PASV/EPSV). It does this through three static helpers that
 * share one state object with it, and then resets the zlib contexts and byte counters. getReply
 * reads control replies and keeps the latest one in FLastGotString, which the passive-address
 * parsers read. getDataText pulls lines from the data channel through FZTextBuffer, decompressing
 * them when MODE Z is on, and postTransferDeleteRemoteFile deletes a file and reports the outcome
 * through callbacks.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
	protected TElSocket FSocket;
	protected TElSocket FDataSocket;
	protected int FFTPBufferSize;
	protected boolean FModeZSupported;
	protected boolean FModeZ;
	protected byte FZCompressionLevel;
	protected TZlibContext FZSendContext;
	protected TZlibContext FZReceiveContext;
	protected boolean FZSendContextInitialized;
	protected boolean FZReceiveContextInitialized;
	/**
	 * Holds received bytes that have not yet been returned as lines. prepareTransfer empties it,
	 * and getDataText fills it either by copying the bytes directly or through the
	 * zlibOutputFuncText callback.
	 */
	protected byte[] FZTextBuffer;
	/**
	 * Holds the full text of the most recent reply, as set by getReply; the PASV and EPSV parsers
	 * read the address from it.
	 */
	protected String FLastGotString;
	protected String FPasvHost;
	protected int FPasvPort;
	protected byte[] FRecvBufferD;
	/**
	 * When set, the passive host sent by the server is replaced with FSocket.getAddress(), and the
	 * server's port is kept.
	 */
	protected boolean FAdjustPasvAddress;
	/**
	 * When the bit with value 8 is set, getDataText runs in streaming mode.
	 */
	protected int FOptions;
	protected long FTotalDataBytesSent;
	protected long FTotalDataBytesReceived;

	protected final void prepareTransfer(short ATransferType)
	{
		$SBSimpleFTPS$$_fpc_nestedvars$247 state = new $SBSimpleFTPS$$_fpc_nestedvars$247();
		state.$hiddenh = "";
		state.$hiddenp = 0;
		state.$self = this;
		// Transfer type 0 sends TYPE A, and every other value sends TYPE I.
		switch (ATransferType)
		{
			case 0:
			{
				try
				{
					state.$self.sendCmd("TYPE A", SBSimpleFTPS.OKAccCodes);
				}
				catch (EElFTPSUnacceptedReplyError e)
				{
					// A 202 reply to TYPE A is tolerated and the transfer goes on, while any other
					// rejected reply propagates.
					if (e.getErrorCode() != 202)
					{
						throw e;
					}
				}
				break;
			}
			case 1:
			default:
			{
				state.$self.sendCmd("TYPE I", SBSimpleFTPS.OKAccCodes);
				break;
			}
		}
		if (!state.$self.getPassiveMode())
		{
			// The data socket is bound first so that generateActiveAddr can read its bound address
			// and port.
			state.$self.bindData();
			$prepareTransfer$1077$generateActiveAddr(state);
			if (!state.$self.getUsingIPv6())
				state.$self.sendCmd("PORT " + state.h, SBSimpleFTPS.OKAccCodes);
			else
				state.$self.sendCmd("EPRT " + state.h, SBSimpleFTPS.OKAccCodes);
		}
		else
		{
			if (!state.$self.getUsingIPv6())
			{
				state.$self.sendCmd("PASV", SBSimpleFTPS.PasvAccCodes);
				$prepareTransfer$1077$analysePassiveAddr(state);
			}
			else
			{
				state.$self.sendCmd("EPSV", SBSimpleFTPS.EPasvAccCodes);
				$prepareTransfer$1077$analyzeExtendedPassiveAddr(state);
			}
			state.$self.FPasvHost = state.h;
			state.$self.FPasvPort = state.p;
			// FPasvHost and FPasvPort first receive exactly what the server sent, and only the
			// host may then be overridden.
			if (state.$self.FAdjustPasvAddress)
			{
				state.h = state.$self.FSocket.getAddress();
				if (system.fpc_unicodestr_compare_equal(state.$self.FPasvHost, state.h) != 0)
					state.$self.FPasvHost = state.h;
			}
		}
		// Text left over from an earlier transfer is dropped, so getDataText starts with an empty
		// buffer.
		state.$self.FZTextBuffer = new byte[0];
		// Both contexts are initialized only when MODE Z is both requested and supported.
		// getDataText checks the Initialized flags and refuses to decompress without them.
		if ((state.$self.FModeZ) && (state.$self.FModeZSupported))
		{
			SBZlib.initializeCompression(state.$self.FZSendContext, 255 & (state.$self.FZCompressionLevel));
			SBZlib.initializeDecompression(state.$self.FZReceiveContext);
			state.$self.FZSendContextInitialized = true;
			state.$self.FZReceiveContextInitialized = true;
		}
		state.$self.FTotalDataBytesSent = 0;
		state.$self.FTotalDataBytesReceived = 0;
	}
	// Parses "h1,h2,h3,h4,p1,p2" from the last PASV reply into the host and port
	public static final void $prepareTransfer$1077$analysePassiveAddr($SBSimpleFTPS$$_fpc_nestedvars$247 state)
	{
		String hs = "";
		int i = 0;
		int j = 0;
		String reply = state.$self.FLastGotString;
		int len = reply.length();
		// step back from the first comma to the start of the first number
		for (i = SBStrUtils.stringIndexOf(reply, ',') - 1; i >= 1 && reply.charAt(i - 1) >= '0' && reply.charAt(i - 1) <= '9'; i--)
		{
		}
		// Positions are 1-based, so charAt(i - 1) reads position i. The backward scan stops on a
		// non-digit, and this increment moves i onto the first digit of h1 in
		// "(h1,h2,h3,h4,p1,p2)".
		i++;
		state.h = "";
		j = 0;
		// Collects four runs of digits joined by dots. Each run ends at the first non-digit, a
		// comma, which i++ then skips.
		do
		{
			j++;
			for (; i <= len && reply.charAt(i - 1) >= '0' && reply.charAt(i - 1) <= '9'; i++)
				state.h = state.h + system.fpc_uchar_to_unicodestr(reply.charAt(i - 1));
			i++;
			if (j < 4)
				state.h = state.h + ".";
		}
		while (j < 4);
		// The last two numbers form the port as p1*256+p2, so 4 and 1 give (4<<8)+1 = 1025.
		state.p = 0;
		j = 0;
		do
		{
			j++;
			hs = "";
			for (; i <= len && reply.charAt(i - 1) >= '0' && reply.charAt(i - 1) <= '9'; i++)
				hs = hs + system.fpc_uchar_to_unicodestr(reply.charAt(i - 1));
			i++;
			state.p = (state.p << 8) + SBStrUtils.strToInt(hs);
		}
		while (j < 2);
	}
	// Parses "(<d><d><d>port<d>)" or "(<d>proto<d>host<d>port<d>)" from the last EPSV reply
	public static final void $prepareTransfer$1077$analyzeExtendedPassiveAddr($SBSimpleFTPS$$_fpc_nestedvars$247 state)
	{
		String S = "";
		char D;
		TElStringTokenizer Tokenizer = null;
		TElStringList Tokens = null;
		boolean Succ = false;
		state.h = "";
		state.p = 0;
		int P1 = SBStrUtils.stringIndexOf(state.$self.FLastGotString, '(');
		int P2 = SBStrUtils.stringIndexOf(state.$self.FLastGotString, ')');
		// Only the text between the first '(' and the first ')' is parsed. If either is missing or
		// they are out of order, Succ stays false and an EElFTPSUnacceptedReplyError is thrown.
		if (P1 >= 1 && P2 >= 1 && P1 < P2)
		{
			S = SBStrUtils.stringTrim(SBStrUtils.stringSubstring(state.$self.FLastGotString, P1 + 1, P2 - P1 - 1));
			if (((S == null) ? 0 : S.length()) > 1)
			{
				// The first character inside the parentheses serves as the delimiter. Empty tokens
				// are kept, so token 2 is the host and token 3 is the port, which needs at least
				// four tokens.
				D = S.charAt(0);
				Tokenizer = new TElStringTokenizer();
				try
				{
					Tokenizer.setDelimiters(system.fpc_uchar_to_unicodestr(D));
					Tokenizer.setSourceString(S);
					Tokenizer.setReturnEmptyTokens(true);
					Tokens = new TElStringList();
					try
					{
						Tokenizer.getAll(Tokens);
						if (Tokens.getCount() >= 4)
						{
							String host = Tokens.getString(2);
							// an empty host means the control connection's peer
							if (((host == null) ? 0 : host.length()) <= 0)
								state.h = state.$self.FSocket.getRemoteAddress();
							else
								state.h = Tokens.getString(2);
							state.p = SBStrUtils.strToInt(Tokens.getString(3));
							Succ = true;
						}
					}
					finally
					{
						// freeAndNil releases the list through a one-element holder, and the
						// cleared reference is read back.
						Object[] holder = new Object[1];
						holder[0] = Tokens;
						SBUtils.freeAndNil(holder);
						Tokens = (TElStringList)holder[0];
					}
				}
				finally
				{
					Object[] holder = new Object[1];
					holder[0] = Tokenizer;
					SBUtils.freeAndNil(holder);
					Tokenizer = (TElStringTokenizer)holder[0];
				}
			}
		}
		if (!Succ)
			throw new EElFTPSUnacceptedReplyError("Invalid server reply");
	}
	// Builds the PORT or EPRT argument from the bound data socket
	public static final void $prepareTransfer$1077$generateActiveAddr($SBSimpleFTPS$$_fpc_nestedvars$247 state)
	{
		int i = 0;
		if (!state.$self.getUsingIPv6())
		{
			i = state.$self.FDataSocket.getBoundPort();
			// The port is split into high and low bytes after the dotted address, with its dots
			// changed to commas. For example, a bound port of 1025 ends in ",4,1".
			state.h = SBStrUtils.stringReplace(state.$self.FDataSocket.getBoundAddress(), ".", ",") + "," + SBStrUtils.intToStr(i >>> 8) + "," + SBStrUtils.intToStr(i & 0xff);
		}
		else
		{
			// Uses the EPRT form |2|address|port|, where 2 is the protocol number for IPv6.
			state.h = "|2|" + state.$self.FDataSocket.getBoundAddress() + "|" + SBStrUtils.intToStr(state.$self.FDataSocket.getBoundPort()) + "|";
		}
	}
	/**
	 * Returns the three-digit code of the next complete reply. With Wait, it keeps calling
	 * readFromCtl(false) until readReply yields a reply. Without Wait, it checks buffered data,
	 * reads once with readFromCtl(true), checks again, and returns 0 if still nothing arrived.
	 */
	protected final short getReply(boolean Wait)
	{
		String hs, hs1;
		short result = 0;
		boolean t = false;
		t = false;
		hs = "";
		hs1 = "";
		do
		{
			{
				String[] cell = new String[1];
				system.fpc_initialize_array_unicodestring(cell, 0);
				String[] ref = cell;
				ref[0] = hs;
				boolean gotReply = readReply(ref);
				hs = ref[0];
				if (gotReply)
				{
					FLastGotString = hs;
					// FLastGotString is updated before validation. A reply shorter than four
					// characters, or one whose first three characters are not a positive number,
					// raises EElFTPSError.
					if (((hs == null) ? 0 : hs.length()) < 4)
						throw new EElFTPSError("Invalid server reply");
					hs1 = SBStrUtils.stringSubstring(hs, 1, 3);
					result = (short)SBStrUtils.strToIntDef(hs1, -1);
					if (result <= 0)
						throw new EElFTPSError("Invalid server reply");
					return result;
				}
			}
			if (!Wait && t)
				break;
			readFromCtl(!Wait);
			t = true;
		}
		while (true);
		result = 0;
		return result;
	}
	/**
	 * Error state is passed through one-element arrays so that the caller keeps it across several
	 * files.
	 */
	protected final void postTransferDeleteRemoteFile(String FileName, boolean[] ErrorHappened, boolean[] LastOpFailed, int[] LastErrCode, String[] LastErrMsg, TSBBoolean Skip, TSBBoolean Cancel)
	{
		doFileOperation(TSBFtpFileOperation.ffoDeleteFile, FileName, "", Skip, Cancel);
		// doFileOperation runs first and may set Skip or Cancel; the delete is attempted only when
		// neither is set.
		if ((!TSBBoolean.assign(Cancel)) && (TSBBoolean.not(Skip)))
		{
			LastOpFailed[0] = false;
			try
			{
				removeFile(FileName);
			}
			catch (Exception e)
			{
				// Exceptions that defaultExceptionHandler flags propagate, and so does any
				// exception when getOperationErrorHandling() has ordinal 1. Otherwise the failure
				// is recorded and processing continues. LastErrCode changes only for
				// EObnoRixError.
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				else
				{
					if (getOperationErrorHandling().fpcOrdinal() == 1)
						throw e;
					LastOpFailed[0] = true;
					ErrorHappened[0] = true;
					LastErrMsg[0] = e.getMessage();
					if (e instanceof EObnoRixError)
					{
						LastErrCode[0] = ((EObnoRixError)e).getErrorCode();
					}
				}
			}
			// Cancel is reset to false before the result callback, so only the handler of
			// doFileOperationResult can cancel at this point.
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			if (!LastOpFailed[0])
				doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, FileName, "", 0, "", Cancel);
			else
				doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, FileName, "", LastErrCode[0], LastErrMsg[0], Cancel);
			if (!TSBBoolean.assign(Cancel))
			{
			}
		}
	}
	/**
	 * Returns one line in s and its raw bytes in TextBuf. The result is true for a CRLF-terminated
	 * line or, in streaming mode, for any non-empty chunk. At end of data it returns false, and
	 * any bytes left without a CRLF come back as the final text.
	 */
	protected final boolean getDataText(String[] s, byte[][] TextBuf)
	{
		try
		{
			$SBSimpleFTPS$$_fpc_nestedvars$248 state = new $SBSimpleFTPS$$_fpc_nestedvars$248();
			int SizeLim = 0;
			int ErrCode = 0;
			boolean StreamingMode = false;
			int Idx = 0;
			int OldLen = 0;
			int Len = 0;
			int EOLLen = 0;
			int Time = 0;
			TSBInteger Received = new TSBInteger();
			byte[] Data = new byte[0];
			boolean result = false;
			state.$self = this;
			try
			{
				TSBInteger.assign(0).fpcDeepCopy(Received);
				Data = new byte[0];
				TextBuf[0] = new byte[0];
				s[0] = "";
				// Buffered text is capped at 100 MiB, and going past that raises EElFTPSError.
				SizeLim = 100 * 1024 * 1024;
				if ((FOptions & 8) != 8)
					StreamingMode = false;
				else
					StreamingMode = true;
				result = false;
				do
				{
					// A line already buffered is taken before any new data is read.
					Idx = $getDataText$1080$twoBytesPos(state, FZTextBuffer, (byte)13, (byte)10);
					Len = ((FZTextBuffer != null) ? FZTextBuffer.length : 0);
					if (!((Idx == -1) && ((!StreamingMode) || (Len <= 0))))
					{
						if (Idx == -1)
						{
							// In streaming mode, a trailing CR is held back because its LF may
							// arrive in the next chunk. For example, five buffered bytes ending in
							// CR return four bytes and keep the CR.
							if ((255 & (FZTextBuffer[Len - 1])) == 13)
								TSBInteger.assign(Len - 1).fpcDeepCopy(Received);
							else
								TSBInteger.assign(Len).fpcDeepCopy(Received);
							EOLLen = 0;
						}
						else
						{
							TSBInteger.assign(Idx).fpcDeepCopy(Received);
							EOLLen = 2;
						}
						TextBuf[0] = $getDataText$1080$byte2Arr(state, FZTextBuffer, TSBInteger.assign(Received));
						s[0] = convertFromRemoteEncoding(TextBuf[0]);
						// The bytes after the line and its EOL are moved to the front. For
						// example, with Len 10, Idx 3 and EOLLen 2, five bytes remain.
						if (TSBInteger.greater(TSBInteger.minus(TSBInteger.minus(Len, Received), EOLLen), 0))
						{
							SBUtils.sbMove(FZTextBuffer, TSBInteger.assign(TSBInteger.plus(Received, EOLLen)), FZTextBuffer, 0, TSBInteger.assign(TSBInteger.minus(TSBInteger.minus(Len, Received), EOLLen)));
							FZTextBuffer = (byte[])system.fpc_setlength_dynarr_generic(FZTextBuffer, new byte[TSBInteger.assign(TSBInteger.minus(TSBInteger.minus(Len, Received), EOLLen))], false, true);
						}
						else
							FZTextBuffer = new byte[0];
						if (Idx != -1)
							result = true;
						if ((StreamingMode) && (TSBInteger.greater(Received, 0)))
							result = true;
						// In streaming mode, a buffer holding only CR gives Received 0, so the
						// loop reads more data instead of returning.
						if ((result) || (TSBInteger.greater(Received, 0)))
							break;
					}
					// A transfer timeout of 0 is passed to canReceive as -1.
					if (getTransferTimeout() != 0)
						Time = getTransferTimeout();
					else
						Time = -1;
					// canReceive is consulted only while FRecvBufferD is empty; if it reports no
					// data within Time, the loop ends.
					if (((FRecvBufferD != null) ? FRecvBufferD.length : 0) == 0 && !FDataSocket.canReceive(Time))
						break;
					Data = (byte[])system.fpc_setlength_dynarr_generic(Data, new byte[FFTPBufferSize], false, true);
					{
						byte[][] cell = new byte[1][];
						system.fpc_initialize_array_dynarr(cell, 0);
						byte[][] ref = cell;
						ref[0] = Data;
						int receiveEnc = receiveEnc(false, ref, false, /* ref */ Received);
						Data = ref[0];
						ErrCode = receiveEnc;
					}
					if (ErrCode != 0)
					{
						throw new EElFTPSError("Data channel transfer error", ErrCode);
					}
					// Receiving fewer than one byte is treated as end of data.
					if (TSBInteger.lower(Received, 1))
						break;
					if (!((FModeZ) && (FModeZSupported)))
					{
						OldLen = ((FZTextBuffer != null) ? FZTextBuffer.length : 0);
						FZTextBuffer = (byte[])system.fpc_setlength_dynarr_generic(FZTextBuffer, new byte[TSBInteger.assign(TSBInteger.plus(OldLen, Received))], false, true);
						SBUtils.sbMove(Data, 0, FZTextBuffer, OldLen, TSBInteger.assign(Received));
					}
					else
					{
						if (!FZReceiveContextInitialized)
							throw new EElFTPSError("Uninitialized ZLib context");
						// In MODE Z, the received bytes are decompressed and the output goes to
						// zlibOutputFuncText instead of being copied directly.
						SBZlib.decompressEx(FZReceiveContext, Data, TSBInteger.assign(Received), new TSBZLibOutputFunc(this, "zlibOutputFuncText", new Class[] {
							Class.forName("[B"),
							int.class,
							TObject.class }), null);
					}
					if (((FZTextBuffer != null) ? FZTextBuffer.length : 0) > SizeLim)
						throw new EElFTPSError("The size of internal buffer has been exceeded");
				}
				while (true);
				if (!result)
				{
					// At end of data, any bytes still buffered are returned as a last partial line
					// with result false.
					if ((((s[0] == null) ? 0 : s[0].length()) == 0) && (((FZTextBuffer != null) ? FZTextBuffer.length : 0) > 0))
					{
						TextBuf[0] = $getDataText$1080$byte2Arr(state, FZTextBuffer, ((FZTextBuffer != null) ? FZTextBuffer.length : 0));
						s[0] = convertFromRemoteEncoding(TextBuf[0]);
						FZTextBuffer = new byte[0];
					}
				}
				return result;
			}
			finally
			{
				// The receive buffer is released whether the loop ended normally or threw.
				byte[][] holder = new byte[1][];
				system.fpc_initialize_array_dynarr(holder, 0);
				byte[][] holderRef = holder;
				holderRef[0] = Data;
				SBUtils.releaseArray(holderRef);
				Data = holderRef[0];
			}
		}
		catch (Throwable undeclared)
		{
			// Any Throwable, including the checked exceptions that Class.forName can raise, is
			// rethrown through rethrow$.
			throw rethrow$(undeclared);
		}
	}
}
