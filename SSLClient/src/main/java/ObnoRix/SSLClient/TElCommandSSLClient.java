/*
 * Runs a line-based command and reply exchange over an SSL connection. sendCmd writes the command
 * plus CRLF and then calls getReply. getReply alternates between readReply, which parses the
 * shared FInBuffer, and readFromCtl, which appends up to FCommandBufferSize newly received bytes,
 * until a complete reply is found. A reply ends at a line that starts with a three-character
 * positive numeric code followed by a space, and earlier lines belong to the same reply. The
 * reply's code is checked against the caller's accepted codes. OnSent and OnReceived see each sent
 * command and each received line.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBTextDataEvent;

public class TElCommandSSLClient extends TElSimpleSSLClient
{
	/**
	 * Number of bytes requested per read by readFromCtl; it is 1024 by default and
	 * setCommandBufferSize only replaces it with positive values.
	 */
	protected int FCommandBufferSize;
	/**
	 * Full text of the last complete reply, including every line and terminator; getLastReply
	 * returns it.
	 */
	protected String FLastGotString;
	protected TSBTextDataEvent FOnSent;
	protected TSBTextDataEvent FOnReceived;
	/**
	 * Received bytes not yet consumed as a reply; after readReply succeeds it may already hold the
	 * start of the next reply.
	 */
	protected byte[] FInBuffer;
	
	protected final short getReply()
	{
		short Result = 0;
		String Reply = "";
		String[] ReplyRef = new String[1];
		// Each failed parse pulls more data and re-parses from the buffer start, so this blocks
		// until a whole reply is buffered or a call throws.
		while (!readReply(ReplyRef))
		{
			readFromCtl(false);
		}
		Reply = ReplyRef[0];

		FLastGotString = Reply;
		ReplyRef[0] = Reply;
		SBUtils.releaseString(ReplyRef);
		Reply = ReplyRef[0];
		int stub1 = (FLastGotString == null) ? 0 : (FLastGotString.length());
		// A reply shorter than four characters cannot hold a code and a separator, so it is
		// rejected.
		if ((stub1 >= 4)) 
		{
			Reply = SBStrUtils.stringSubstring(FLastGotString, 1, 3);
			// The code text is parsed with -1 as the fallback, so a non-numeric code ends up
			// rejected below.
			Result = (short)SBStrUtils.strToIntDef(Reply, -1);
			ReplyRef[0] = Reply;
			SBUtils.releaseString(ReplyRef);
			Reply = ReplyRef[0];
			if ((Result < 0)) 
			{
				throw new EElSSLCmdClientError("Invalid server reply");
			}
		}
		else
		{
			throw new EElSSLCmdClientError("Invalid server reply");
		}

		return Result;
	}
	
	protected final void readFromCtl(boolean AllowZero)
	{
		TSBInteger Received = new TSBInteger();
		byte[] Data = new byte[0];
		int OldLen = 0;
		try
		{
			byte[][] DataRef = new byte[][] { Data };
			SBUtils.setLength(DataRef, FCommandBufferSize);
			Data = DataRef[0];
			// Received is set to the buffer capacity before receiveData, and its value afterwards
			// is used as the count of bytes to append.
			TSBInteger.assign(FCommandBufferSize).fpcDeepCopy(Received);
			this.receiveData(Data, Received, false);
			OldLen = (FInBuffer == null) ? 0 : (FInBuffer.length );
			byte[][] BufferRef = new byte[][] { FInBuffer };
			// FInBuffer grows by exactly the received count, and the new bytes go after the old
			// ones; for example, 10 buffered bytes plus 6 received gives 16.
			SBUtils.setLength(BufferRef, TSBInteger.assign(TSBInteger.plus(OldLen, Received)));
			FInBuffer = BufferRef[0];
			SBUtils.sbMove(Data, 0, FInBuffer, OldLen, TSBInteger.assign(Received));
		}
		finally
		{
			// The temporary read buffer is released even when receiveData throws.
			byte[][] DataRef = new byte[][] { Data };
			SBUtils.releaseArray(DataRef);
			Data = DataRef[0];
		}

	}
	
	// Takes one complete reply out of FInBuffer; the reply ends with a line of the form "NNN text"
	protected final boolean readReply(String[] ReplyString)
	{
		boolean Result = false;
		boolean FirstLine;
		byte[] Chunk = new byte[0];
		int StartPos = 0;
		int LineEnd = 0;
		int CurCode = 0;
		String CodeStr = "";
		int ReplyCode = 0;
		Result = false;
		ReplyString[0] = SBStrUtils.EmptyString;
		int stub1 = (FInBuffer == null) ? 0 : (FInBuffer.length);
		// Fewer than four buffered bytes cannot contain a coded line, so the method returns false
		// without parsing.
		if ((stub1 >= 4)) 
		{
			ReplyCode = -1;
			FirstLine = true;
			StartPos = 0;
			while (true)
			{
				// CRLF is searched first and a bare LF second; LineEnd then points just past the
				// terminator, and finding no terminator means the reply is still incomplete.
				LineEnd = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.CRLFByteArray), FInBuffer, StartPos);
				if (!(LineEnd < 0)) 
				{
					LineEnd += 2;
				}
				else
				{
					LineEnd = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.LFByteArray), FInBuffer, StartPos);
					if (!(LineEnd < 0)) 
					{
						LineEnd += 1;
					}
					else
					{
						break;
					}
				}

				int stub2 = (FInBuffer == null) ? 0 : (FInBuffer.length);
				// Once a line end is found, a buffered total above 8192 bytes is treated as an
				// invalid reply instead of being parsed.
				if (!(stub2 > 8192)) 
				{
					Chunk = SBStrUtils.sbCopy(FInBuffer, StartPos, LineEnd - StartPos);
					// Each complete line goes to OnReceived before its code is examined.
					this.doReceived(Chunk);
					byte[][] ChunkRef = new byte[][] { Chunk };
					SBUtils.releaseArray(ChunkRef);
					Chunk = ChunkRef[0];
					// Lines shorter than four bytes, lines without a positive numeric code, and
					// lines whose fourth byte is not a space are continuation lines, and each of
					// them clears FirstLine.
					if (!(LineEnd - StartPos >= 4)) 
					{
						FirstLine = false;
						StartPos = LineEnd;
						continue;
					}

					CodeStr = SBUtils.stringOfBytes(FInBuffer, StartPos, 3);
					CurCode = SBStrUtils.strToIntDef(CodeStr, -1);
					String[] CodeStrRef = new String[] { CodeStr };
					SBUtils.releaseString(CodeStrRef);
					CodeStr = CodeStrRef[0];
					if (!(CurCode > 0)) 
					{
						FirstLine = false;
						StartPos = LineEnd;
						continue;
					}

					if (FirstLine) 
					{
						// Only the first line's code is kept; if the first line was skipped above,
						// ReplyCode stays -1 and any final line will mismatch.
						ReplyCode = CurCode;
					}

					// A space after the code marks the final line; for "250-a\r\n250 b\r\n", the
					// first line continues and the second ends the reply with a matching 250.
					if (!((FInBuffer[StartPos + 3] & 0xff) == 32)) 
					{
						FirstLine = false;
						StartPos = LineEnd;
						continue;
					}

					if (!FirstLine) 
					{
						// A final line whose code differs from the first line's code is rejected.
						if (!(CurCode == ReplyCode)) 
						{
							throw new EElSSLCmdClientError("Invalid server reply");
						}
					}

					// The reply text runs from the buffer start through the final line's
					// terminator, so a multi-line reply keeps all its lines.
					ReplyString[0] = SBUtils.stringOfBytes(FInBuffer, 0, LineEnd);
					int stub3 = (FInBuffer == null) ? 0 : (FInBuffer.length);
					// Bytes after the reply become the new buffer; when there are none, the buffer
					// is released.
					if (!(stub3 <= LineEnd)) 
					{
						Chunk = SBStrUtils.sbCopy(FInBuffer, LineEnd, ((FInBuffer == null) ? 0 : (FInBuffer.length)) - LineEnd);
						byte[][] BufferRef = new byte[][] { FInBuffer };
						SBUtils.releaseArray(BufferRef);
						FInBuffer = BufferRef[0];
						FInBuffer = Chunk;
						Chunk = new byte[0];
					}
					else
					{
						byte[][] BufferRef = new byte[][] { FInBuffer };
						SBUtils.releaseArray(BufferRef);
						FInBuffer = BufferRef[0];
					}

					Result = true;
					return Result;
				}
				else
				{
					throw new EElSSLCmdClientError("Invalid server reply");
				}
			}

		}

		return Result;
	}
	
	protected final void setCommandBufferSize(int Value)
	{
		if ((Value > 0)) 
		{
			FCommandBufferSize = Value;
		}

	}
	
	protected final boolean checkReply(short Reply, short[] AcceptCodes)
	{
		boolean Result = false;
		int i = 0;
		Result = true;
		// A null or empty list accepts any code; otherwise the reply must equal one entry, so
		// {220, 250} accepts 250 but not 500.
		if (!(((AcceptCodes == null) ? 0 : AcceptCodes.length) == 0)) 
		{
			Result = false;
			for (i = 0; i <= ((AcceptCodes == null) ? 0 : AcceptCodes.length) - 1; i++)
			{
				if ((AcceptCodes[i] == Reply)) 
				{
					Result = true;
					break;
				}

			}

		}

		return Result;
	}
	
	protected final void doSent(byte[] Text)
	{
		// The handler is called only when one has been assigned.
		if (FOnSent.method.code != null) 
		{
			FOnSent.invoke(this, Text);
		}

	}
	
	protected final void doReceived(byte[] Text)
	{
		if (FOnReceived.method.code != null) 
		{
			FOnReceived.invoke(this, Text);
		}

	}
	
	protected int getCommandBufferSize()
	{
		int Result = 0;
		Result = FCommandBufferSize;
		return Result;
	}
	
	public TElCommandSSLClient()
	{
		super();
		FOnSent = new TSBTextDataEvent();
		FOnReceived = new TSBTextDataEvent();
		// Default read size for readFromCtl.
		FCommandBufferSize = 1024;
	}
	
	@Override
	public void Destroy()
	{
		// Buffered data and the last reply are released before the base teardown.
		byte[][] BufferRef = new byte[][] { FInBuffer };
		SBUtils.releaseArray(BufferRef);
		FInBuffer = BufferRef[0];
		String[] LastGotRef = new String[] { FLastGotString };
		SBUtils.releaseString(LastGotRef);
		FLastGotString = LastGotRef[0];
		super.Destroy();
	}
	
	public final short sendCmd(String Command, short[] AcceptCodes)
	{
		short Result = 0;
		byte[] Buf = new byte[0];
		// A command is written only on an active connection; otherwise the call throws without
		// sending.
		if (this.getActive()) 
		{
			try
			{
				String s = "";
				// A null command is sent as the CRLF terminator alone.
				s = ((Command == null) ? "" : Command) + "\r\n";
				Buf = SBUtils.bytesOfString(s);
				this.sendData(Buf);
				this.doSent(Buf);
			}
			finally
			{
				byte[][] BufRef = new byte[][] { Buf };
				SBUtils.releaseArray(BufRef);
				Buf = BufRef[0];
			}

			// The reply is read only after the send buffer is released, and a send failure skips
			// reading altogether.
			Result = this.getReply();
			if (!this.checkReply(Result, AcceptCodes)) 
			{
				// The exception carries the rejected code, and the reply text is still available
				// through getLastReply.
				throw new EElSSLCmdClientError(SBStrUtils.format("Unaccepted server reply for command %s", new Object[]{ Command }), Result);
			}

		}
		else
		{
			throw new EElSSLCmdClientError("Connection not present");
		}

		return Result;
	}
	
	public String getLastReply()
	{
		String Result = "";
		Result = FLastGotString;
		return Result;
	}
	
	public TSBTextDataEvent getOnSent() {
		// The getter fills a new object from the stored event; the setter writes into the stored
		// object instead of keeping the caller's reference.
		TSBTextDataEvent Result = new TSBTextDataEvent();
		FOnSent.fpcDeepCopy(Result);
		return Result;
	}
	
	public void setOnSent(TSBTextDataEvent value) {
		value.fpcDeepCopy(FOnSent);
	}
	
	public TSBTextDataEvent getOnReceived() {
		TSBTextDataEvent Result = new TSBTextDataEvent();
		FOnReceived.fpcDeepCopy(Result);
		return Result;
	}
	
	public void setOnReceived(TSBTextDataEvent value) {
		value.fpcDeepCopy(FOnReceived);
	}
}
