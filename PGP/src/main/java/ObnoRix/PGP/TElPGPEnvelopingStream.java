package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Wraps the input in a literal data packet. Depending on FUseOnePassSignatures, the signatures are
 * written either as full signature packets before it, or as one-pass packets before it with full
 * packets after it.
 */
public class TElPGPEnvelopingStream extends TElPGPStream {

	protected String FFilename;
	protected Date FTimestamp;
	protected TElPGPLiteral FLiteral = null;
	protected ArrayList FSignatures = new ArrayList();
	protected boolean FUseOnePassSignatures = false;
	protected boolean FTextMode = false;
	

	/**
	 * Gives the literal entity up to MaxSize bytes from the front of FBuffer and shifts the rest
	 * down. Example: with 100 buffered bytes and MaxSize 64, Written is 64, 36 bytes remain and
	 * Last is false. Last is true only when FBuffer is drained and FLastChunk was set.
	 */
	protected final void onEntityRead( TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int [] Written, TSBBoolean Last ) {
		byte[][] Buf = new byte[1][];
		Written[0] = SBUtils.min(FBuffer != null ? FBuffer.length : 0, MaxSize);
		Buf[0] = Buffer[0];
		SBUtils.setLength(Buf, Written[0]);
		Buffer[0] = Buf[0];

		SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
		SBUtils.sbMove(FBuffer, Written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		byte [][]tmpBuf = new byte [1][];
		tmpBuf[0] = FBuffer;
		SBUtils.setLength(tmpBuf, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		FBuffer = tmpBuf[0];
			
		if ((FBuffer != null ? FBuffer.length : 0) != 0) TSBBoolean.assign(false).fpcDeepCopy(Last);
		else
			TSBBoolean.assign( FLastChunk).fpcDeepCopy(Last);
	}

	protected final void onEntityWrite( TObject Sender, TObject UserData, byte [] Buffer, int Index, int Size ) {
	
		writeToOutput(Buffer, Index, Size);
	}
	
	
	/**
	 * State 255 marks the literal as finished, so dataAvailable does not finish it a second time.
	 */
	protected final void onEntityFinish(TObject Sender) {
		FState = 255;
		nFinalize();
		if (FOnFinish.method.code != null) FOnFinish.invoke(this);
		
		if (FPassTo != null) FPassTo.dataAvailable();
		
	}
	
	
	/**
	 * Writes every signature as a full packet, in list order, as one block. With no signatures
	 * nothing is written.
	 */
	protected final void flushSignaturePackets() {
	
		byte []Buf = new byte [0];
		int I = 0;
		TElMemoryStream Strm = null;
		try {
			Strm = new TElMemoryStream();
			try {
				for (I = 0; I <= FSignatures.getCount() - 1; I++) {
					((TElPGPSignature)(FSignatures.getItem(I))).saveToStream(Strm);
				}
				Buf = new byte[(int)(Strm.getLength())];
				Strm.setPosition(0);
				Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
				writeToOutput(Buf, 0, Buf != null ? Buf.length : 0);
			} 
			finally {
				Object[] os = new Object[] { Strm };
				SBUtils.freeAndNil(os);
				Strm = (TElMemoryStream)os[0];
			}
		} finally {
			Buf = null;
		}
		
	}
	
	/**
	 * Goes in reverse list order. Only index 0, written last and so closest to the literal data,
	 * has Nested false. The matching full packets follow the data in forward order in nFinalize.
	 */
	protected final void flushOnePassSignaturePackets() {
		
		byte []Buf = new byte [0];
		int I = 0;
		TElMemoryStream Strm = null;
		boolean Nested = false;
		try {
			Strm =  new TElMemoryStream();
			try {
				for (I = FSignatures.getCount() - 1; I >= 0; I--) {
					Nested = (I == 0) ? false : true;
					((TElPGPSignature)(FSignatures.getItem(I))).saveOnePassToStream(Strm, Nested);
				}
				Buf = new byte[(int)(Strm.getLength())];
				Strm.setPosition(0);
				Strm.read(Buf, 0, Buf != null ? Buf.length : 0);
				writeToOutput(Buf, 0, Buf != null ? Buf.length : 0);
			}
			finally {
				Object[] os = new Object[] { Strm };
				SBUtils.freeAndNil(os);
				Strm = (TElMemoryStream)os[0];
			}
		} finally {
			Buf = null;
		}
	}
	
	@Override
	protected void initialize() {
		try {
			// finalize
			Object[] os = new Object[] { FLiteral };
			SBUtils.freeAndNil(os);
			FLiteral = (TElPGPLiteral)os[0];
			
			// init
			FLiteral = new TElPGPLiteral();
			((TElPGPEntity)(FLiteral)).setOldPacket(FUseOldPackets);
			
			
			FLiteral.setOnRead( new  TSBPGPReadEvent(this, "onEntityRead", new Class[] { TObject.class, TObject.class, Class.forName("[[B"), int.class,  Class.forName("[I"), TSBBoolean.class}) );
			FLiteral.setOnWrite( new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] { TObject.class, TObject.class, Class.forName("[B"), int.class,int.class}) );
			FLiteral.setOnFinish( new TNotifyEvent(this, "onEntityFinish", new Class[] { TObject.class}) );
			FLiteral.setOnTemporaryStream( new  TSBPGPTemporaryStreamEvent(this, "onEntityTempStream", new Class[] { TObject.class, TElPGPCreateStreamEventParams.class}) );
			
			// A null or empty filename is stored as "_CONSOLE".
			if ((FFilename == null ? 0 : FFilename.length()) == 0)
				FFilename = "_CONSOLE";
			
			FLiteral.setFilename( FFilename);
			FLiteral.setTimestamp(FTimestamp);
			FLiteral.setTextMode( FTextMode);

			((TElPGPEntity)(FLiteral)).setAsyncMode(true);
			((TElPGPEntity)(FLiteral)).setOldPacket( getUseOldPackets());
			((TElPGPStreamingEntity)(FLiteral)).setWriteFixedLength( getUseOldPackets());
			// State 0 makes the next dataAvailable write the literal header.
			FState = 0;
			
			
			// Signature or one-pass packets must go out before the literal packet header.
			if (!FUseOnePassSignatures)
				flushSignaturePackets();
			else
				flushOnePassSignaturePackets();
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	@Override
	protected void processBlock(byte [] Buffer, int Index, int Size) {
		writeToInternalBuffer(Buffer, Index, Size);
		// Each dataAvailable call on the literal must take bytes out of FBuffer through
		// onEntityRead, or this loop never ends.
		while (true) {
			if (!((FBuffer != null ? FBuffer.length : 0) > 0)) break;
			((TElPGPStreamingEntity)(FLiteral)).dataAvailable();
		}
	}
	
	@Override
	protected void nFinalize() {
		Object[] os = new Object[] { FLiteral };
		SBUtils.freeAndNil(os);
		FLiteral = (TElPGPLiteral)os[0];
		// Without one-pass signatures, the full packets were already written in initialize.
		if (FUseOnePassSignatures) flushSignaturePackets();
	}

	
	public final int getSignatureCount() {
		int result = 0;
		
		result = FSignatures.getCount();
		
		return result;
	}
	
	public final TElPGPSignature getSignature(int Index) {
		TElPGPSignature result = null;
		
		if (Index < 0 || FSignatures.getCount() <= Index)
			throw new EElPGPException("Index out of bounds");
	
		result = ((TElPGPSignature)(FSignatures.getItem(Index)));
		
		return result;
	}
	
	
	@Override
	public void Destroy() {
		Object[] os = new Object[] { FLiteral };
		SBUtils.freeAndNil(os);
		FLiteral = (TElPGPLiteral)os[0];
		
		clearSignatures();
		Object[] os1 = new Object[] { FSignatures };
		SBUtils.freeAndNil(os1);
		FSignatures = (ArrayList)os1[0];
		String[] ss = new String[] { FFilename };
		SBUtils.releaseString(ss);
		FFilename = ss[0];
		super.Destroy();
	}
	
	/**
	 * State 0 saves the literal header and moves to 1. State 1 reads up to 65536 bytes and passes
	 * them on. A last chunk with zero bytes finishes the literal.
	 */
	@Override
	public void dataAvailable() {
		TSBBoolean Last = new TSBBoolean();
		byte [][]Buffer = new byte [1][];
		Buffer[0] = new byte[0];
		int Written = 0;
		try {
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			if (FState == 0) {
				FLiteral.save(null, null);
				FState = 1;
			}
			else
			if (FState == 1) {
				SBUtils.setLength(Buffer, 65536);
				Written =  readFromInput(Buffer, 65536, Last);
				FLastChunk = TSBBoolean.assign(Last);
				if (FLastChunk && Written == 0) {
					((TElPGPStreamingEntity)(FLiteral)).dataAvailable();
					if (FState != 255) onEntityFinish(FLiteral);
				}
				processBlock(Buffer[0], 0, Written);
			}
		} finally {
			SBUtils.releaseArray(Buffer);
		}
		
	}
	
	
	//  Inserts a new signature object into the signature collection. 
	// 
	//  Call this function to insert a new signature into the collection of 
	//  signatures in the signed data. 
	public final int addSignature(TElPGPSignature Signature) {
		int result = 0;
		
		TElPGPSignature Sig = null;
		Sig = new TElPGPSignature();
		Sig.assign(Signature);
		result = FSignatures.add(Sig);
		Sig = null;
		return result;
	}
	
	
	//  Removes a specific signature from the collection. 
	// 
	//  Call this method to remove a signature object from the collection. 
	// 
	//  @param Index 
	//  Pass the zero-based index of the signature to remove as this parameter. 
	public final void removeSignature(int Index) {
		if (Index < 0 || FSignatures.getCount() <= Index)
			throw new EElPGPException("Index out of bounds");
	
		((TElPGPSignature)(FSignatures.getItem(Index))).Free();
		FSignatures.removeAt(Index);
	}
	
	
	//  Removes all signature objects from the collection. 
	// 
	//  Call this method to remove all signature objects that may have been 
	//  previously added to the collection. 
	public final void clearSignatures() {
		int I = 0;
		
		for (I = 0; I <= FSignatures.getCount() - 1; I++) {
			((TElPGPSignature)(FSignatures.getItem(I))).Free();
		}
		FSignatures.clear();
	}
	
	
	
	//  Specifies the filename to use in the literal data packet. 
	// 
	//  This string can be stored in the resulting PGP data if desired. If there is no need to 
	//  store this optional information, please leave it empty. 
	public String getFilename() {
		String result = "";
		result = FFilename;
		return result;
	}
	
	public void setFilename(String value) {
		FFilename = value;
	}
	
	//  Specifies a timestamp (modification date), to use in the literal data packet. 
	// 
	//  The contained timestamp can be stored in the resulting PGP data if desired. If there is no 
	//  need to store this optional information, please leave it empty. 
	public Date getTimestamp() {
		Date result = null;
		result = FTimestamp;
		return result;
	}
	
	public void setTimestamp(Date value) {
		FTimestamp = value;
	}
	
	//  Specifies whether the enveloped data is to be treated as binary data or text. 
	// 
	//  Set this to true if the enveloped data is text. 
	public boolean getTextMode() {
		boolean result = false;
		result = FTextMode;
		return result;
	}
	
	public void setTextMode( boolean value) {
		FTextMode = value;
	}
	
	public boolean getUseOnePassSignatures() {
		boolean result;
		result = FUseOnePassSignatures;
		return result;
	}
	
	public void setUseOnePassSignatures(boolean value) {
		FUseOnePassSignatures = value;
	}
	
	
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
