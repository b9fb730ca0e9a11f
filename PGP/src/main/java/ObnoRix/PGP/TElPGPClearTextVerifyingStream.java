/*
 * Verifies a clear-text signed OpenPGP message while passing its signed text to the output.
 * dataAvailable reads input in 64 KiB blocks, converting non-binary encodings to UTF-8, and
 * processBlock drives a state machine: processHeaders checks the opening line and collects header
 * lines, createHashContexts picks hash algorithms from them, and processTextBlock strips line
 * endings and dash escapes, hashes the text and writes it out. At the first line starting with two
 * dashes the rest goes to a dearmoring stream, whose decoded bytes are buffered in FSignatures.
 * When that stream finishes, checkSignatures parses the buffer with a stream processor, verifies
 * each signature against the keyring and reports through the OnKeyIDs, OnSignatures and OnFinish
 * events.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPClearTextVerifyingStream extends TElPGPStream
{
	/**
	 * Hashes the canonical signed text: lines joined by CRLF, trailing spaces and tabs removed,
	 * dash escapes undone. Each signature is checked against this pool first.
	 */
	TElPGPHashingPool FHashingPool;
	/**
	 * Raw input bytes of a non-binary encoding that the UTF-8 conversion has not consumed yet; the
	 * next read appends after them.
	 */
	byte[] FUnicodeSpool;
	/**
	 * Hashes the same text as FHashingPool but also keeps the trailing tabs of each line. It holds
	 * the same algorithms in the same order, so a context index found in one pool is valid in the
	 * other; a match here yields a valid but not strictly valid signature.
	 */
	TElPGPHashingPool FBuggyHashingPool;
	/**
	 * Header lines between the opening line and the first empty line, decoded from UTF-8.
	 */
	TElStringList FHeaders;
	/**
	 * True until the first line ending is seen; suppresses the CRLF separator before the first
	 * line.
	 */
	boolean FFirstLine;
	/**
	 * True when the next buffered byte starts a new line, the only place where the armor start and
	 * dash escapes are recognized.
	 */
	boolean FLineBeginning;
	/**
	 * Decodes the armored signature block; it pulls data through onDearmoringStreamRead and pushes
	 * decoded bytes through onDearmoringStreamWrite.
	 */
	TElPGPDearmoringStream FDearmoringStream;
	/**
	 * Input encoding code, where 2 means binary and skips conversion. initialize derives
	 * FASCIICharSize from it, so set it before initialize runs.
	 */
	int FInputEncoding;
	/**
	 * Bytes per character of the input encoding, used to scale UTF-8 byte counts back to input
	 * bytes for FProcessedLength.
	 */
	int FASCIICharSize;
	/**
	 * Decoded signature packets waiting to be parsed; filled by onDearmoringStreamWrite and
	 * drained from the front by onProcessorRead.
	 */
	byte[] FSignatures;
	/**
	 * Signature entities created by onProcessorPacket; freed by destroySignatureEntities.
	 */
	ArrayList FSignatureEntities;
	/**
	 * Set by onProcessorFinish to end the polling loop in checkSignatures.
	 */
	boolean FProcessorFinished;
	/**
	 * Keys to verify against. If null, every signature gets svNoKey; Destroy only drops the
	 * reference and never frees it.
	 */
	TElPGPKeyring FKeyring;

	/**
	 * Invoked with the 8-byte signer key ID of each signature before verification.
	 */
	TSBPGPKeyIDsEvent FOnKeyIDs;
	/**
	 * Invoked with the signatures and their validities after verification.
	 */
	TSBPGPSignaturesEvent FOnSignatures;
	
	/**
	* Internal use only.
	* This function is called by the dearmoring stream when it needs some data
	* to process. The data is taken from the internal buffer of this stream
	* first; when it is empty, new data is read from the input and, for
	* non-binary input encodings, converted to UTF-8.
	* 
	* @param Sender This parameter points to the stream that is requesting data.
	* @param UserData Not used.
	* @param Buffer The buffer for the data to be read.
	* @param MaxSize The size of the buffer for the data.
	* @param Written The size of the data actually read.
	* @param Last Indicates whether the input stream is exhausted.
	*/
	final void onDearmoringStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, ObnoRix.Base.TSBBoolean Last)   			
	{
		// Sz and Len serve as in-out counts for unicodeMessageToUtf8.
		int Sz = 0, Len = 0;
		// Leftover UTF-8 text in FBuffer, such as the dash line left there by processTextBlock, is
		// served before any new input is read.
		if ((super.FBuffer != null ? super.FBuffer.length : 0) <= 0)
		{
			/* 2 - binary (no conversion needed) */
			if (FInputEncoding != 2)
			{
				{
					// Raw bytes for up to MaxSize characters are read, since each character takes
					// FASCIICharSize input bytes.
					Len = readFromInput(Buffer, MaxSize * FASCIICharSize, Last);
				};
				Sz = (FUnicodeSpool != null ? FUnicodeSpool.length : 0);
				{
					byte[][] SpoolRef = new byte[][] { FUnicodeSpool };
					// New bytes go after any spooled remainder from the previous read.
					SBUtils.setLength(SpoolRef, Sz + Len);
					FUnicodeSpool = SpoolRef[0];
				}
				SBUtils.sbMove(Buffer[0], 0, FUnicodeSpool, Sz, Len);
				Sz = (FUnicodeSpool != null ? FUnicodeSpool.length : 0);
				// The converter runs twice: first with an output size of zero into the empty
				// FBuffer, after which FBuffer is resized to the returned Len; the second call
				// fills it. Sz comes back as the count of spool bytes used.
				Len = 0;
				{
					int[] SzRef = new int[] { Sz };
					int[] LenRef = new int[] { Len };
					SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, super.FBuffer, 0, LenRef);
					Sz = SzRef[0];
					Len = LenRef[0];
				}
				{
					byte[][] BufRef = new byte[][] { super.FBuffer };
					SBUtils.setLength(BufRef, Len);
					super.FBuffer = BufRef[0];
				}
				{
					int[] SzRef = new int[] { Sz };
					int[] LenRef = new int[] { Len };
					SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, super.FBuffer, 0, LenRef);
					Sz = SzRef[0];
					Len = LenRef[0];
				}
				{
					byte[][] BufRef = new byte[][] { super.FBuffer };
					SBUtils.setLength(BufRef, Len);
					super.FBuffer = BufRef[0];
				}
				/* Drop the converted part of the spool */
				if ((FUnicodeSpool != null ? FUnicodeSpool.length : 0) > Sz)
				{
					SBUtils.sbMove(FUnicodeSpool, Sz, FUnicodeSpool, 0, (FUnicodeSpool != null ? FUnicodeSpool.length : 0) - Sz);
				}
				{
					byte[][] SpoolRef = new byte[][] { FUnicodeSpool };
					SBUtils.setLength(SpoolRef, (FUnicodeSpool != null ? FUnicodeSpool.length : 0) - Sz);
					FUnicodeSpool = SpoolRef[0];
				}
				// Only MaxSize bytes fit the caller's buffer. The rest of the converted text stays
				// in FBuffer, so the next call takes the else branch.
				Written[0] = SBUtils.min(MaxSize, Len);
				SBUtils.sbMove(super.FBuffer, 0, Buffer[0], 0, Written[0]);
				SBUtils.sbMove(super.FBuffer, Written[0], super.FBuffer, 0, (super.FBuffer != null ? super.FBuffer.length : 0) - Written[0]);
				{
					byte[][] BufRef = new byte[][] { super.FBuffer };
					SBUtils.setLength(BufRef, (super.FBuffer != null ? super.FBuffer.length : 0) - Written[0]);
					super.FBuffer = BufRef[0];
				}
			}
			else
			{
				{
					// Binary input is passed through unchanged, bypassing FBuffer.
					Written[0] = readFromInput(Buffer, MaxSize, Last);
				};
			}
		}
		else
		{
			// Serves from the front of FBuffer and shifts the remainder down; for example, 10
			// buffered bytes with MaxSize 4 give Written 4 and leave 6.
			Written[0] = SBUtils.min((super.FBuffer != null ? super.FBuffer.length : 0), MaxSize);
			SBUtils.sbMove(super.FBuffer, 0, Buffer[0], 0, Written[0]);
			SBUtils.sbMove(super.FBuffer, Written[0], super.FBuffer, 0, (super.FBuffer != null ? super.FBuffer.length : 0) - Written[0]);
			{
				byte[][] BufRef = new byte[][] { super.FBuffer };
				SBUtils.setLength(BufRef, (super.FBuffer != null ? super.FBuffer.length : 0) - Written[0]);
				super.FBuffer = BufRef[0];
			}
		}
	}
	
	/**
	* Internal use only.
	* This function is called by the dearmoring stream when it has some
	* data to return to the caller. In this case, this data is appended to the
	* signature buffer so that the stream processor can read it later.
	* 
	* @param Sender The sender of this event.
	* @param UserData Not used.
	* @param Buffer The buffer for the processed data.
	* @param Index The index in the buffer at which the data is stored.
	* @param Size The size of the processed data.
	*/
	final void onDearmoringStreamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		int OldSize = 0;
		// Appends, so pieces from several calls accumulate in order until checkSignatures parses
		// them.
		OldSize = (FSignatures != null ? FSignatures.length : 0);
		{
			byte[][] SigRef = new byte[][] { FSignatures };
			SBUtils.setLength(SigRef, OldSize + Size);
			FSignatures = SigRef[0];
		}
		SBUtils.sbMove(Buffer, Index, FSignatures, OldSize, Size);
	}

	/**
	 * Runs when the dearmoring stream ends. It adds the armor block's length in input bytes to
	 * FProcessedLength and then verifies, so checkSignatures starts only after every decoded byte
	 * is in FSignatures.
	 */
	final void onDearmoringStreamFinish(TObject Sender)
	{
		long processedLength = FDearmoringStream.getProcessedLength();
		super.FProcessedLength += FASCIICharSize * processedLength;
		checkSignatures();
	}
	
	/**
	* Internal use only.
	* This function is called by a TElPGPStreamProcessor instance when it needs some data
	* to process. The data is taken from the signature buffer.
	* 
	* @param Sender This parameter points to the stream that is requesting data.
	* @param UserData Not used.
	* @param Buffer The buffer for the data to be read.
	* @param MaxSize The size of the buffer for the data.
	* @param Written The size of the data actually read.
	* @param Last Indicates whether the input stream is exhausted.
	*/
	final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, ObnoRix.Base.TSBBoolean Last)
	{
		// Takes up to MaxSize bytes from the front of FSignatures.
		Written[0] = SBUtils.min((FSignatures != null ? FSignatures.length : 0), MaxSize);
		if (Written[0] > 0)
		{
			SBUtils.sbMove(FSignatures, 0, Buffer[0], 0, Written[0]);
			SBUtils.sbMove(FSignatures, Written[0], FSignatures, 0, (FSignatures != null ? FSignatures.length : 0) - Written[0]);
			{
				byte[][] SigRef = new byte[][] { FSignatures };
				SBUtils.setLength(SigRef, (FSignatures != null ? FSignatures.length : 0) - Written[0]);
				FSignatures = SigRef[0];
			}
		}
		// Last becomes true once FSignatures is empty. The processor reads only after the
		// dearmoring stream has finished, so no more bytes can arrive.
		ObnoRix.Base.TSBBoolean.assign((FSignatures != null ? FSignatures.length : 0) == 0).fpcDeepCopy(Last);
	}
	
	/**
	* Internal use only.
	* This function is called by the TElPGPStreamProcessor instance when a new
	* OpenPGP packet is produced in the stream.
	* 
	* @param Sender The stream capable of parsing OpenPGP packets. Since this
	* handler is assigned to the processor in checkSignatures, this is always
	* an instance of TElPGPStreamProcessor.
	* @param PacketTypeByte The type of this packet.
	* @param Entity The instance of a class inherited from TElPGPEntity, used
	* to represent the packet in a convenient way.
	* @param Stop Used to stop the processing. Not used in these routines.
	*/
	final void onProcessorPacket(TObject Sender, byte PacketTypeByte, TElPGPEntity[] Entity, ObnoRix.Base.TSBBoolean Stop)
	{
		short PacketType = (short)(PacketTypeByte & 0xFF);
		switch (PacketType)
		{
			/* Signature packet */
			case 2:
			{
				// The new entity goes back through Entity[0] and is kept in FSignatureEntities,
				// which checkSignatures reads after the processor finishes.
				Entity[0] = new TElPGPSignatureEntity();
				FSignatureEntities.add(Entity[0]);
				break;
			}
			/* Marker packet, ignored */
			case 10:
			{
				break;
			}
			// Any other packet type throws, and the exception reaches the catch in
			// checkSignatures.
			default:
			{
				throw new EElPGPVerifyingStreamException("Unexpected packet");
			}
		}
	}

	/**
	 * This function is called when the stream processor finishes its processing.
	 *
	 * @param Sender The processor that has finished processing.
	 */
	final void onProcessorFinish(TObject Sender)
	{
		FProcessorFinished = true;
	}
	
	/**
	 * Frees all collected signature entities and clears the list.
	 */
	final protected void destroySignatureEntities()
	{
		int I = 0;
		{
			// stop is -1 for an empty list, so the loop is skipped; otherwise entities are freed
			// in index order before the list is emptied.
			int stop = FSignatureEntities.getCount() - 1;
			I = 0;
			if (stop >= I)
			{
				I--;
				do 
				{
					I++;
					((TElPGPSignatureEntity)(FSignatureEntities.getItem(I))).Free();
				}
				while (!(stop <= I));
			}
		}
		FSignatureEntities.clear();
	}
	
	@Override
	protected void initialize()
	{
		// Resets per-message state: headers, both hash pools, line flags and the signature buffer.
		FHeaders.clear();
		FHashingPool.clear();
		FBuggyHashingPool.clear();
		FFirstLine = true;
		FLineBeginning = true;
		{
			byte[][] SigRef = new byte[][] { FSignatures };
			SBUtils.setLength(SigRef, 0);
			FSignatures = SigRef[0];
		}
		// The dearmoring stream is wired to this instance's handlers on every initialize.
		FDearmoringStream.setOnRead(new TSBPGPReadEvent(this, "onDearmoringStreamRead",
				new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
		FDearmoringStream.setOnWrite(new TSBPGPWriteEvent(this, "onDearmoringStreamWrite",
				new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
		FDearmoringStream.setOnFinish(new TNotifyEvent(this, "onDearmoringStreamFinish", new Class[] { TObject.class }));
		// The dearmoring stream is given binary input because onDearmoringStreamRead already hands
		// it UTF-8.
		FDearmoringStream.setInputEncoding(2);
		// State 0 expects the opening line; processBlock lists the states.
		super.FState = 0;
		super.FProcessedLength = 0;
		{
			byte[][] SpoolRef = new byte[][] { FUnicodeSpool };
			SBUtils.setLength(SpoolRef, 0);
			FUnicodeSpool = SpoolRef[0];
		}
		// Derived here only, so a later setInputEncoding does not change the scaling until the
		// next initialize.
		FASCIICharSize = SBPGPUtils.bytesInEncoding(FInputEncoding);
	}
	
	@Override
	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		// The static helpers reach this instance's fields through nestedVars.self.
		TSBPGPStreamsProcessBlockVars nestedVars = new TSBPGPStreamsProcessBlockVars();
		nestedVars.self = this;
		
		/* States: 0 - opening line, 1 - header lines, 2 - text block, 3 - signature block, 255 - done */
		switch (nestedVars.self.FState)
		{
			case 0:
			case 1:
			{
				// Bytes are appended to FBuffer; the helpers consume whole lines and leave any
				// partial line for the next block.
				nestedVars.self.writeToInternalBuffer(Buffer, Index, Size);
				// processHeaders returns true only after the empty line that ends the headers. The
				// hash contexts must exist before any text is hashed, so they are built from the
				// collected headers before state 2 starts.
				if (processHeaders(nestedVars))
				{
					nestedVars.self.createHashContexts();
					nestedVars.self.FState = 2;
					TElPGPClearTextVerifyingStream.processTextBlock(nestedVars);
				}
				break;
			}
			// State 2 keeps feeding text. Other states match no case and the block is ignored;
			// state 3 input is routed to the dearmoring stream by dataAvailable.
			case 2:
			{
				nestedVars.self.writeToInternalBuffer(Buffer, Index, Size);
				TElPGPClearTextVerifyingStream.processTextBlock(nestedVars);
				break;
			}
		}
	}
	
	/* --------------------- TElPGPClearTextVerifyingStream --------------------- */
	public static final boolean processHeaders(TSBPGPStreamsProcessBlockVars parentFrame)
	{
		byte[] Head = null;
		boolean result = false;

		int I = 0;
		int J = 0;
		int K = 0;
		int BufLen = 0;
		result = false;
		Head = new byte[0];
		try 
		{
			I = 0;
			BufLen = (parentFrame.self.FBuffer != null ? parentFrame.self.FBuffer.length : 0);
			// In state 0 an early false return consumes nothing, so the next call rescans the
			// whole buffer.
			if (parentFrame.self.FState == 0)
			{
				// Leading CR, LF, space and tab bytes before the opening line are skipped; they
				// are dropped together with that line.
				while (true)
				{
					if ((I < BufLen) && ((parentFrame.self.FBuffer[I] & 0xFF) == 13 || (parentFrame.self.FBuffer[I] & 0xFF) == 10 || (parentFrame.self.FBuffer[I] & 0xFF) == 32 || (parentFrame.self.FBuffer[I] & 0xFF) == 9))
					{
						I++;
					}
					else
					{
						break;
					}
				}
				J = SBUtils.constLength(SBPGPConstants.CLEARTEXT_ID);
				// Too few bytes to compare the identifier yet: wait for more input.
				if (BufLen - I < J)
					return result;
				if (!SBUtils.compareMem(parentFrame.self.FBuffer, I, SBPGPConstants.CLEARTEXT_ID, 0, J))
				{
					throw new EElPGPVerifyingStreamException("Invalid header line");
				}
				I += J;
				J = I;
				// After the identifier, at most three CR bytes may come before the LF. The scan
				// stops at the LF, at the buffer end, or after four bytes.
				while ((J < BufLen) && (!(J >= I + 4)) && ((parentFrame.self.FBuffer[J] & 0xFF) != 10))
				{
					J++;
				}
				// The buffer ended within those four bytes without an LF: wait for more data.
				if ((J == BufLen) && (J < I + 4))
					return result;
				// Four bytes without an LF are rejected. This includes the case where the buffer
				// ends exactly after them.
				if (I + 4 == J)
				{
					throw new EElPGPVerifyingStreamException("Invalid header line");
				}
				// Every byte between the identifier and the LF must be CR, so text or spaces after
				// the identifier are rejected.
				for(K = I; K <= J - 1; K++)
				{
					if ((parentFrame.self.FBuffer[K] & 0xFF) != 13)
					{
						throw new EElPGPVerifyingStreamException("Invalid header line");
					}
				}
				/* Drop the opening line from the buffer */
				if (BufLen - 1 > J)
				{
					SBUtils.sbMove(parentFrame.self.FBuffer, J + 1, parentFrame.self.FBuffer, 0, BufLen - J - 1);
				}
				// J is the index of the LF, so J + 1 bytes are consumed: skipped blanks,
				// identifier, CRs and LF.
				BufLen = BufLen - J - 1;
				{
					byte[][] BufRef = new byte[][] { parentFrame.self.FBuffer };
					SBUtils.setLength(BufRef, BufLen);
					parentFrame.self.FBuffer = BufRef[0];
				}
				parentFrame.self.FProcessedLength += ((J + 1) * parentFrame.self.FASCIICharSize);
				I = 0;
				parentFrame.self.FState = 1;
			}
			if (parentFrame.self.FState == 1)
			{
				while (true)
				{
					K = I;
					while ((I < BufLen) && (!((((parentFrame.self.FBuffer[I] & 0xFF) == 10)))))
					{
						I++;
					}
					if (BufLen != I)
					{
						// J walks back over trailing CRs, so K > J means the line held only CRs.
						J = I - 1;
						while ((J >= K) && ((parentFrame.self.FBuffer[J] & 0xFF) == 13))
						{
							J--;
						}
						I++;
					}
					else 
					{
						if (BufLen > 1024)
						{
							throw new EElPGPVerifyingStreamException("Invalid header line");
						}
						/* Current line exhausted */
						I = K;
						break;
					}
					if (K > J)
					{
						/* An empty line is a delimiter between the header zone and signed data */
						result = true;
						break;
					}
					/* Read the header */
					{
						byte[][] HeadRef = new byte[][] { Head };
						SBUtils.setLength(HeadRef, J - K + 1);
						Head = HeadRef[0];
					}
					SBUtils.sbMove(parentFrame.self.FBuffer, K, Head, 0, J - K + 1);
					// Header bytes are decoded as UTF-8, with the trailing CRs already excluded.
					parentFrame.self.FHeaders.add(SBStrUtils.utf8ToStr(Head));
				}
				parentFrame.self.FProcessedLength += SBPGPUtils.sizeOfMessageInEncoding(parentFrame.self.FInputEncoding, parentFrame.self.FBuffer, 0, I);
		        SBUtils.sbMove(parentFrame.self.FBuffer, I, parentFrame.self.FBuffer, 0, BufLen - I);
		        {
		        	byte[][] BufRef = new byte[][] { parentFrame.self.FBuffer };
		        	SBUtils.setLength(BufRef, BufLen - I);
		        	parentFrame.self.FBuffer = BufRef[0];
		        }
			}
		}
		finally
		{
			byte[][] HeadRef = new byte[][] { Head };
			SBUtils.releaseArray(HeadRef);
			Head = HeadRef[0];
		}
		return result;
	}
   
    public static final void processTextBlock(TSBPGPStreamsProcessBlockVars parentFrame)
    {
        byte[] OutBuf = null;
        byte[] Trailing = null;

        int I = 0;
        int J = 0;
        int K = 0;
        int L = 0;
        int BufLen = 0;
        int OutIndex = 0, OutSize = 0;
        boolean EolFound = false;
        OutBuf = new byte[0];
        Trailing = new byte[0];
        try
        {
	        I = 0;
            BufLen = (parentFrame.self.FBuffer != null ? parentFrame.self.FBuffer.length : 0);
            // OutBuf collects the text of the whole call. The 2 extra bytes leave room for one
            // CRLF separator, and it grows per line below when needed.
            OutSize = BufLen + 2;
            {
            	byte[][] OutRef = new byte[][] { OutBuf };
            	SBUtils.setLength(OutRef, OutSize);
            	OutBuf = OutRef[0];
            }
            OutIndex = 0;
            while (true)
            {
            	// Two dashes end the text only at a line start, so dashes inside a line, or in the
            	// continuation of a line split across calls, do not count.
            	if ((parentFrame.self.FLineBeginning) && (BufLen - I >= 2) && (((parentFrame.self.FBuffer[I] & 0xFF) == 45) && (parentFrame.self.FBuffer[I + 1] & 0xFF) == 45))
                {
	            	/* End Of Text */
                	if (OutIndex > 0)
                	{
                		// Text gathered so far in this call is hashed and written before the state
                		// changes.
                		parentFrame.self.FHashingPool.update(OutBuf, 0, OutIndex);
                		parentFrame.self.writeToOutput(OutBuf, 0, OutIndex);
                	}
                	parentFrame.self.FProcessedLength += SBPGPUtils.sizeOfMessageInEncoding(parentFrame.self.FInputEncoding, parentFrame.self.FBuffer, 0, I);
                    // The dash line and everything after it stay in FBuffer, which
                    // onDearmoringStreamRead serves to the dearmoring stream first.
                    SBUtils.sbMove(parentFrame.self.FBuffer, I, parentFrame.self.FBuffer, 0, BufLen - I);
                    {
                    	byte[][] BufRef = new byte[][] { parentFrame.self.FBuffer };
                    	SBUtils.setLength(BufRef, BufLen - I);
                    	parentFrame.self.FBuffer = BufRef[0];
                    }
                    parentFrame.self.FState = 3;
                    // In state 3, dataAvailable forwards later calls to the dearmoring stream.
                    parentFrame.self.FDearmoringStream.process(null, null);
                    return;
            	}

                K = I;
                while ((I < BufLen) && (!((parentFrame.self.FBuffer[I] & 0xFF) == 10)))
                {
                    I++;
                }
                if (BufLen == I) 
                	EolFound = false;
                else
                {
                    /* End of line */
                    EolFound = true;
                }

                J = I - 1;
                I++;

	            // Trailing CRs are dropped, so LF and CR LF endings yield the same text.
	            while ((J >= K) && ((parentFrame.self.FBuffer[J] & 0xFF) == 13))
                {
                    J--;
                }

                /* Trailing spaces are dropped; trailing tabs are collected for the compatibility hash */
                {
                	byte[][] TrailingRef = new byte[][] { Trailing };
                	SBUtils.setLength(TrailingRef, 0);
                	Trailing = TrailingRef[0];
                }
                // Example: content 'ab' TAB SPACE TAB SPACE leaves J on 'b' and Trailing holding
                // TAB TAB in left-to-right order, because each tab is shifted in at the front.
                while (J >= K)
                {
                    if ((((parentFrame.self.FBuffer[J] & 0xFF) != 32) && (((parentFrame.self.FBuffer[J] & 0xFF) != 9))))
                    	break;
                    else 
                    {
                        if (((parentFrame.self.FBuffer[J] & 0xFF) != 9))
                        {
	                        J--;
	                        continue;
                        }
                        {
                        	byte[][] TrailingRef = new byte[][] { Trailing };
                        	SBUtils.setLength(TrailingRef, (Trailing != null ? Trailing.length : 0) + 1);
                        	Trailing = TrailingRef[0];
                        }
                        L = (Trailing != null ? Trailing.length : 0) - 1;
                        while (L >= 1)
                        {
                        	Trailing[L] = (byte)(Trailing[L - 1] & 0xFF);
                        	L--;
                        }
                        Trailing[0] = (byte)(parentFrame.self.FBuffer[J] & 0xFF);
                        J--;
                    }
                }
                // Room is ensured for the line plus a CRLF. K is read before any dash escape is
                // skipped, so the estimate is never too small.
                if (OutSize - OutIndex < J + 3 - K)
                {
                    OutSize = J + OutSize + 3 - K;
                    {
                    	byte[][] OutRef = new byte[][] { OutBuf };
                    	SBUtils.setLength(OutRef, OutSize);
                    	OutBuf = OutRef[0];
                    }
                }
                // Separators are emitted before every line except the first, not after it, so the
                // line ending before the dash line is never hashed or written. The CRLF goes into
                // OutBuf and straight into FBuggyHashingPool.
                if ((parentFrame.self.FLineBeginning) && ((parentFrame.self.FFirstLine == false)))
                {
	            	/* Add the ellided EOL */
                	OutBuf[OutIndex] = 13;
                	OutBuf[OutIndex + 1] = 10;
                	parentFrame.self.FBuggyHashingPool.update(OutBuf, OutIndex, 2);
		        	OutIndex += 2;
                }
                if ((parentFrame.self.FLineBeginning))
                {
	            	// Dash escape: a line starting with dash and space loses those two bytes.
	            	// Example: '- --x' CR LF gives K 2 and J 4, so the text is '--x'.
	            	if (K + 1 <= J)
	            	{
	            		if ((parentFrame.self.FBuffer[K] & 0xFF) == 45 && (((parentFrame.self.FBuffer[K + 1] & 0xFF) == 32)))
	            		{
	            			K += 2;
	            			parentFrame.self.FLineBeginning = false;
	            		}
	            	}
                }
	            // A line that is empty after stripping adds nothing beyond its separator.
	            if ((K <= J))
	            {
	            	/* Output signed text */
	            	SBUtils.sbMove(parentFrame.self.FBuffer, K, OutBuf, OutIndex, J - K + 1);
	            	// The compatibility pool is fed at once; FHashingPool gets the same bytes in
	            	// the same order when OutBuf is flushed.
	            	parentFrame.self.FBuggyHashingPool.update(parentFrame.self.FBuffer, K, J - K + 1);
	            	OutIndex += J - K + 1;
	            }
                // A line cut off by the buffer end leaves FLineBeginning false, so its
                // continuation in the next call gets no separator and no dash checks.
                parentFrame.self.FLineBeginning = EolFound;
                if (EolFound)
                	parentFrame.self.FFirstLine = false;
                if (!EolFound)
                {
                	/* line exhausted */
                    /* Preserve remaining buffer contents */
                    if (BufLen - 1 > J)
                    {
                        SBUtils.sbMove(parentFrame.self.FBuffer, J + 1, parentFrame.self.FBuffer, 0, BufLen - J - 1);
                    }
                    {
                    	byte[][] BufRef = new byte[][] { parentFrame.self.FBuffer };
                    	SBUtils.setLength(BufRef, BufLen - J - 1);
                    	parentFrame.self.FBuffer = BufRef[0];
                    }
                    parentFrame.self.FProcessedLength += ((J + 1) * parentFrame.self.FASCIICharSize);
		        	if (OutIndex > 0)
		        	{
		        		parentFrame.self.FHashingPool.update(OutBuf, 0, OutIndex);
		        		parentFrame.self.writeToOutput(OutBuf, 0, OutIndex);
		        	}
                    return;
                }
                else if ((Trailing != null ? Trailing.length : 0) > 0)
                {
                	// Tabs stripped from a finished line go only into the compatibility pool,
                	// right after that line's text.
                	parentFrame.self.FBuggyHashingPool.update(Trailing, 0, Trailing != null ? Trailing.length : 0);
                }
            }
        }
        finally
        {
            byte[][] OutRef = new byte[][] { OutBuf };
            byte[][] TrailingRef = new byte[][] { Trailing };
            SBUtils.releaseArrays(OutRef, TrailingRef);
            OutBuf = OutRef[0];
            Trailing = TrailingRef[0];
        }
    }
	
	@Override
	protected void nFinalize()
	{
		// Clears both hash pools and frees the signature entities; called after verification and
		// before a verification error is thrown.
		FHashingPool.clear();
		FBuggyHashingPool.clear();
		destroySignatureEntities();
	}
	
	protected final void checkSignatures()
	{
		// Key IDs are 8 bytes; each signer ID is copied through this buffer.
		byte[] TmpKeyID = new byte[8];
		TElFindPublicKeyByIDResult FindRes = new TElFindPublicKeyByIDResult();
		int  I = 0;
		int  Count = 0;
		int  Index = 0;
		TElPGPCustomPublicKey Key = null;
		TElHashFunction HashFunc = null;
		TElPGPStreamProcessor Processor = null;
		TElPGPSignature[] Sigs = new TElPGPSignature[0];
		TSBPGPSignatureValidity[] Vals = new TSBPGPSignatureValidity[0];
		byte[][] KeyIDs = new byte[0][];
		try 
		{
			// This processor parses FSignatures. Its read handler serves that buffer, and its
			// packet handler accepts only signature and marker packets.
			Processor = new TElPGPStreamProcessor();
			Processor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead",
					new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
			Processor.setOnPacket(new TSBPGPPacketEvent(this, "onProcessorPacket",
					new Class[] { TObject.class, byte.class, TElPGPEntity[].class, TSBBoolean.class }));
			Processor.setOnFinish(new TNotifyEvent(this, "onProcessorFinish", new Class[] { TObject.class }));
			// The processor runs in async mode and is pumped with dataAvailable until
			// onProcessorFinish sets FProcessorFinished.
			Processor.setAsyncMode(true);
			FProcessorFinished = false;
			Processor.process(null, null);
			try 
			{
				try 
				{
					while (!FProcessorFinished)
					{
						Processor.dataAvailable();
					}
				}
				finally 
				{
					// The processor is freed whether parsing succeeds or throws.
					Object[] ProcRef = new Object[] { Processor };
					SBUtils.freeAndNil(ProcRef);
					Processor = (TElPGPStreamProcessor)ProcRef[0];
				}
			}
			catch (Exception e)
			{
				// If defaultExceptionHandler returns false, state is cleared and an
				// invalid-signature error is thrown; otherwise the caught exception propagates.
				if (!SBUtils.defaultExceptionHandler(e))
				{
					nFinalize();
					throw new EElPGPDearmoringStreamException("Invalid signature");
				}
				throw e;
			}
			// There is one slot per collected signature packet, in packet order.
			Sigs = new TElPGPSignature[FSignatureEntities.getCount()];
			Vals = new TSBPGPSignatureValidity[FSignatureEntities.getCount()];
			KeyIDs = new byte[FSignatureEntities.getCount()][8];
			for(I = 0; I <= FSignatureEntities.getCount() - 1; I++)
			{
				Sigs[I] = new TElPGPSignature((TElPGPSignatureEntity)(FSignatureEntities.getItem(I)));
				system.fpc_copy_shallow_array(Sigs[I].signerKeyID(), TmpKeyID, -1, -1);
				system.fpc_copy_shallow_array(TmpKeyID, KeyIDs[I], -1, -1);
			}
			// Handlers are invoked only when assigned, which is tested through method.code.
			if (FOnKeyIDs.method.code != null)
				FOnKeyIDs.invoke(this, KeyIDs);
			try 
			{
				for(I = 0; I <= (Sigs != null ? Sigs.length : 0) - 1; I++)
				{
					// Each signature ends as svNoKey, when there is no keyring or no key with its
					// ID; svUnknownAlgorithm; svValid; or svCorrupted.
					if (FKeyring == null)
					{
						Vals[I] = TSBPGPSignatureValidity.svNoKey;
						continue;
					}
					system.fpc_copy_shallow_array(Sigs[I].signerKeyID(), TmpKeyID, -1, -1);
					FKeyring.findPublicKeyByID(TmpKeyID, 0).fpcDeepCopy(FindRes);
					Key = FindRes.Key;
					Count = FindRes.Total;
					if (Count <= 0)
					{
						Vals[I] = TSBPGPSignatureValidity.svNoKey;
						continue;
					}
					// A signature whose hash algorithm was not named in the headers, or is not MD5
					// when none was named, finds no context.
					Index = FHashingPool.getContextByAlgorithm(Sigs[I].getHashAlgorithm());
					if (Index < 0)
					{
						Vals[I] = TSBPGPSignatureValidity.svUnknownAlgorithm;
						continue;
					}
					// A clone is verified, so the pooled context stays available for later
					// signatures and for the fallback.
					HashFunc = FHashingPool.getHashFunctions(Index).clone();
					if (!Key.verify(HashFunc, Sigs[I]))
					{
						// The same Index works because createHashContexts adds identical
						// algorithms to both pools in the same order. Success here marks the
						// signature valid but not strictly valid.
						HashFunc = FBuggyHashingPool.getHashFunctions(Index).clone();
						if (!Key.verify(HashFunc, Sigs[I]))
						{
							Vals[I] = TSBPGPSignatureValidity.svCorrupted;
							continue;
						}
						else 
						{
							Vals[I] = TSBPGPSignatureValidity.svValid;
							Sigs[I].setStrictlyValid(false);
							continue;
						}
					}
					Vals[I] = TSBPGPSignatureValidity.svValid;
					Sigs[I].setStrictlyValid(true);
				}
				if (FOnSignatures.method.code != null)
					FOnSignatures.invoke(this, Sigs, Vals);
			}
			finally 
			{
				// Signatures are freed after OnSignatures returns, so a handler must not keep
				// references to them.
				if (Sigs != null)
					for(int I1 = 0; I1 < Sigs.length; I1++)
					{
						Object[] SigRef = new Object[] { Sigs[I1] };
						SBUtils.freeAndNil(SigRef);
						Sigs[I1] = (TElPGPSignature)SigRef[0];
					}
			}
			// Clears hash state and entities, then signals OnFinish; this is where a message with
			// a signature block completes.
			nFinalize();
			if ((super.FOnFinish).method.code != null)
				(super.FOnFinish).invoke(this);
		}
		finally 
		{
			Sigs = new TElPGPSignature[0];
			Vals = new TSBPGPSignatureValidity[0];
		}
		
	}


	protected final void createHashContexts()
	{
		String HashStr = "";
		String S = "";
		int  I = 0;
		int  J = 0;
		boolean AddMD5 = false;
		// MD5 is used only when no header starts with HASHLINE.
		AddMD5 = true;
		FHashingPool.clear();
		FBuggyHashingPool.clear();
		for(I = 0; I <= FHeaders.getCount() - 1; I++)
		{
			HashStr = FHeaders.getString(I);
			// Headers are matched on their first constLength(HASHLINE) bytes. stringSubstring
			// indexes from 1 here, so length + 1 starts right after the prefix.
			if (SBUtils.compareMem(SBUtils.bytesOfString(TByteArrayConst.assign(SBPGPStreams.HASHLINE)), 0, SBUtils.bytesOfString(HashStr), 0, SBUtils.constLength(SBPGPStreams.HASHLINE)))
			{
				AddMD5 = false;
				HashStr = SBStrUtils.stringSubstring(HashStr, SBUtils.constLength(SBPGPStreams.HASHLINE) + 1);
				try 
				{
					while (true)
					{
						if ((HashStr == null ? 0 : HashStr.length()) <= 0)
							break;
						// Example: 'SHA256, SHA1' has its comma at J 7, giving S 'SHA256' and the
						// remainder ' SHA1'; the next pass finds no comma and takes that whole.
						J = SBStrUtils.stringIndexOf(HashStr, ',');
						if (J < 1)
						{
							S = HashStr;
							HashStr = "";
						}
						else 
						{
							S = SBStrUtils.stringSubstring(HashStr, 1, J - 1);
							HashStr = SBStrUtils.stringSubstring(HashStr, J + 1, (HashStr == null ? 0 : HashStr.length()) - J);
						}
						// Tokens are trimmed and upper-cased. Names str2HashAlg rejects with -1
						// are skipped, and each known one goes into both pools; several matching
						// headers add up.
						S = SBStrUtils.stringTrim(SBStrUtils.stringToUpper(S));
						J = SBPGPUtils.str2HashAlg(S);
						if (J == -1)
							continue;
						FHashingPool.add(J, true);
						FBuggyHashingPool.add(J, true);
					}
				}
				finally 
				{
					{
						String[] HashStrRef = new String[] { HashStr };
						SBUtils.releaseString(HashStrRef);
						HashStr = HashStrRef[0];
					}
					{
						String[] SRef = new String[] { S };
						SBUtils.releaseString(SRef);
						S = SRef[0];
					}
				}
			}
		}
		// Hash headers that named only unknown algorithms leave nothing to verify with, which is
		// an error.
		if (!AddMD5)
		{
			if (FHashingPool.getCount() == 0)
				throw new EElPGPUnsupportedAlgorithmException("Unsupported hash algorithm");
		}
		else 
		{
			/* 1 - MD5 */
			FHashingPool.add(1, true);
			FBuggyHashingPool.add(1, true);
		}
	}


	/**
	 * Defaults to binary input, code 2, with one byte per character; initialize recomputes the
	 * size.
	 */
	public TElPGPClearTextVerifyingStream()
	{
		super();
		FOnKeyIDs = new TSBPGPKeyIDsEvent();
		FOnSignatures = new TSBPGPSignaturesEvent();
		FHeaders = new TElStringList();
		FSignatureEntities = new ArrayList();
		FHashingPool = new TElPGPHashingPool();
		FBuggyHashingPool = new TElPGPHashingPool();
		FDearmoringStream = new TElPGPDearmoringStream();
		FInputEncoding = 2;
		FASCIICharSize = 1;
	}
		 
	@Override
	public void Destroy()
	{
		// Entities are freed before their list. The keyring is only unreferenced, never freed.
		destroySignatureEntities();
		{
			Object[] Ref = new Object[] { FSignatureEntities };
			SBUtils.freeAndNil(Ref);
			FSignatureEntities = (ArrayList)Ref[0];
		}
		{
			Object[] Ref = new Object[] { FDearmoringStream };
			SBUtils.freeAndNil(Ref);
			FDearmoringStream = (TElPGPDearmoringStream)Ref[0];
		}
		{
			Object[] Ref = new Object[] { FHashingPool };
			SBUtils.freeAndNil(Ref);
			FHashingPool = (TElPGPHashingPool)Ref[0];
		}
		{
			Object[] Ref = new Object[] { FBuggyHashingPool };
			SBUtils.freeAndNil(Ref);
			FBuggyHashingPool = (TElPGPHashingPool)Ref[0];
		}
		{
			Object[] Ref = new Object[] { FHeaders };
			SBUtils.freeAndNil(Ref);
			FHeaders = (TElStringList)Ref[0];
		}
		{
			byte[][] Ref = new byte[][] { FUnicodeSpool };
			SBUtils.releaseArray(Ref);
			FUnicodeSpool = Ref[0];
		}
		{
			byte[][] Ref = new byte[][] { FSignatures };
			SBUtils.releaseArray(Ref);
			FSignatures = Ref[0];
		}
		FKeyring = null;
		super.Destroy();
	}
	
	@Override
	public void dataAvailable()
	{
		byte[] Buffer = null;
		TSBBoolean Last = new TSBBoolean();
		int Sz = 0;
		int Read = 0;
		Buffer = new byte[0];
		try 
		{		
	        ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(Last);
			// Before state 3 this method reads and parses input itself. From state 3 on, the
			// dearmoring stream pulls input through onDearmoringStreamRead.
			if (super.FState != 3)
			{
				ObnoRix.Base.TSBBoolean.assign(false).fpcDeepCopy(Last);
				{
					byte[][] BufRef = new byte[][] { Buffer };
					SBUtils.setLength(BufRef, 65536);
					Buffer = BufRef[0];
				}
				{
					byte[][] BufRef = new byte[][] { Buffer };
					Read = readFromInput(BufRef, 65536, Last);
					Buffer = BufRef[0];
				}
				// Same spool and two-pass conversion as in onDearmoringStreamRead, so processBlock
				// always receives UTF-8.
				if (FInputEncoding != 2)
				{
					Sz = (FUnicodeSpool != null ? FUnicodeSpool.length : 0);
					{
						byte[][] SpoolRef = new byte[][] { FUnicodeSpool };
						SBUtils.setLength(SpoolRef, Sz + Read);
						FUnicodeSpool = SpoolRef[0];
					}
					SBUtils.sbMove(Buffer, 0, FUnicodeSpool, Sz, Read);
					Sz = (FUnicodeSpool != null ? FUnicodeSpool.length : 0);
					Read = 0;
					{
						int[] SzRef = new int[] { Sz };
						int[] ReadRef = new int[] { Read };
						SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, Buffer, 0, ReadRef);
						Sz = SzRef[0];
						Read = ReadRef[0];
					}
					{
						byte[][] BufRef = new byte[][] { Buffer };
						SBUtils.setLength(BufRef, Read);
						Buffer = BufRef[0];
					}
					{
						int[] SzRef = new int[] { Sz };
						int[] ReadRef = new int[] { Read };
						SBPGPUtils.unicodeMessageToUtf8(FInputEncoding, FUnicodeSpool, 0, SzRef, Buffer, 0, ReadRef);
						Sz = SzRef[0];
						Read = ReadRef[0];
					}
					{
						byte[][] BufRef = new byte[][] { Buffer };
						SBUtils.setLength(BufRef, Read);
						Buffer = BufRef[0];
					}
					if ((FUnicodeSpool != null ? FUnicodeSpool.length : 0) > Sz)
					{
						SBUtils.sbMove(FUnicodeSpool, Sz, FUnicodeSpool, 0, (FUnicodeSpool != null ? FUnicodeSpool.length : 0) - Sz);
					}
					{
						byte[][] SpoolRef = new byte[][] { FUnicodeSpool };
						SBUtils.setLength(SpoolRef, (FUnicodeSpool != null ? FUnicodeSpool.length : 0) - Sz);
						FUnicodeSpool = SpoolRef[0];
					}
					processBlock(Buffer, 0, Read);
				}
				else 
				{
					processBlock(Buffer, 0, Read);
				}
				// In state 3 the signature block is left in FBuffer for the dearmoring stream, which the
				// next calls run.
				if (TSBBoolean.assign(Last) && (super.FState != 3))
				{
					if (super.FState != 255)
					{
						/* The clear text block is incomplete */
						throw new EElPGPVerifyingStreamException("Unexpected end of data");
					}
					nFinalize();
					if ((super.FOnFinish).method.code != null)
						(super.FOnFinish).invoke(this);
				}
			}
			else 
			{
				FDearmoringStream.dataAvailable();
			}
		}
		finally 
		{
			// The 64 KiB read buffer is released on every call, even when processing throws.
			byte[][] BufRef = new byte[][] { Buffer };
			SBUtils.releaseArray(BufRef);
			Buffer = BufRef[0];
		}
	}
	
	/* --------------------- Properties -------------------- */
	
	public TElPGPKeyring getKeyring()
	{
		TElPGPKeyring result = null;
		result = FKeyring;
		return result;
	}
	
	public void setKeyring(TElPGPKeyring Value)
	{
		// Stored by reference; checkSignatures tests it for null on each signature.
		FKeyring = Value;
	}
	
	public int getInputEncoding()
	{
		int result = 0;
		result = FInputEncoding;
		return result;
	}
	
	public void setInputEncoding(int Value)
	{
		// dataAvailable uses the new value at once, but FASCIICharSize changes only at the next
		// initialize.
		FInputEncoding = Value;
	}
	
	public TSBPGPKeyIDsEvent getOnKeyIDs()
	{
		TSBPGPKeyIDsEvent result = new TSBPGPKeyIDsEvent();
		// Returns a copy, so changing the result does not affect this stream; use setOnKeyIDs
		// instead.
		FOnKeyIDs.fpcDeepCopy(result);
		return result;
	}
	
	public void  setOnKeyIDs(TSBPGPKeyIDsEvent Value)
	{
		// Copies Value into the existing field object rather than replacing it.
		Value.fpcDeepCopy(FOnKeyIDs);
	}
	
	public TSBPGPSignaturesEvent getOnSignatures()
	{
		TSBPGPSignaturesEvent result = new TSBPGPSignaturesEvent();
		// Returns a copy; only setOnSignatures changes the handler.
		FOnSignatures.fpcDeepCopy(result);
		return result;
	}
	
	public void setOnSignatures(TSBPGPSignaturesEvent Value)
	{
		Value.fpcDeepCopy(FOnSignatures);
	}
	
}
