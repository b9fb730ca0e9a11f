/*
 * Streams Base64 data in both directions over an inner stream held by TElMimeEncodingStream.
 * Reading pulls encoded bytes into fReadBuf, decodes them through fBase64Decode into fOutBuffer,
 * and copies from the front of fOutBuffer to the caller. At end of input the decoder is finalized
 * and then reset. Writing encodes each block through fBase64Encode and writes it straight to the
 * inner stream, and flush emits whatever tail the encoder still holds. reInit resets both
 * contexts, the counters and the write flag, and the class-level create methods build instances by
 * dispatching through a given class to the matching static factory.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBase64Context;
import ObnoRix.Base.TSBEOLMarker;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElBase64Stream extends TElMimeEncodingStream   
{
	
    public static String getEncodingName__fpcvirtualclassmethod__(Class cls)
    {
        String result = "";
        result = "Base64";
    return result;
    }
    /**
     * Defers to TElMimeEncodingStream.getEncodingName with the class rather than returning the
     * Base64 name directly.
     */
    public static String getEncodingName(Class cls)
    {
        String result = "";
        result = TElMimeEncodingStream.getEncodingName(cls);
    return result;
    }
	
    /**
     * The default split length is taken from index 2 of SBMIMEEnc.cSplitOutLenDefByEnc; the plain
     * accessor below defers to the parent with the class.
     */
    protected static int getSplitOutLenDefault__fpcvirtualclassmethod__(Class cls)
    {
        int result = 0;
        result = ObnoRix.MIME.SBMIMEEnc.cSplitOutLenDefByEnc[2];
    return result;
    }
    protected static int getSplitOutLenDefault(Class cls)
    {
        int result = 0;
        result = TElMimeEncodingStream.getSplitOutLenDefault(cls);
    return result;
    }
    
    /**
     * Decoded bytes waiting to be returned by read; only the first fInOutBuf entries are valid,
     * and each copy to the caller shifts the rest down to index 0.
     */
    protected byte[] fOutBuffer;
    /**
     * Encoded bytes read from the inner stream; read fills at most 4088 of its 4096 bytes and
     * hands the whole filled prefix to the decoder on each pass.
     */
    protected byte[] fReadBuf;
    protected int fInOutBuf;
    /**
     * Count of encoded bytes already in fReadBuf before the next inner read; read sets it to 0
     * after each copy because every pass hands all of them to the decoder.
     */
    protected int fInReadBuf;
    protected TSBBase64Context fBase64Encode;
    protected TSBBase64Context fBase64Decode;
    /**
     * Set by writeEx and cleared by read and reInit; flush finalizes the encoder only while it is
     * set.
     */
    protected boolean fWriteMode;
    
    /**
     * Sets up a liberal decoder and a 64-column CRLF encoder directly; unlike reInit, it does not
     * allocate fOutBuffer.
     */
    public TElBase64Stream() {
        this.fBase64Encode = new TSBBase64Context();
        this.fBase64Decode = new TSBBase64Context();
        ObnoRix.Base.SBEncoding.b64InitializeDecoding(this.fBase64Decode); 
        this.fBase64Decode.LiberalMode = true;
        ObnoRix.Base.SBEncoding.b64InitializeEncoding(this.fBase64Encode, 64, TSBEOLMarker.emCRLF, false);
        this.fWriteMode = false;
        this.fReadBuf = (byte[]) system.fpc_setlength_dynarr_generic(this.fReadBuf, new byte[4096], false, true);
    }

    public static TElBase64Stream create__fpcvirtualclassmethod__(Class cls)
    {
        TElBase64Stream result = null;
        result = new TElBase64Stream();
    return result;
    }
    // Dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElBase64Stream create(Class cls)
    {
        CreateProcVar pv = new CreateProcVar();
        TElBase64Stream result = null;
        // The argument types begin with Class, so the one-parameter
        // create__fpcvirtualclassmethod__ overload is bound, and invoke passes no further
        // arguments.
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke();
    return result;
    }


    /**
     * Both contexts must exist before reInit, which initializes them and gives fOutBuffer 3 bytes;
     * fReadBuf is sized afterwards.
     */
    public TElBase64Stream(TElStream Stream, int StreamLen, int SplitOnLen) {
        this.fBase64Encode = new TSBBase64Context();
        this.fBase64Decode = new TSBBase64Context();
        reInit(Stream, StreamLen, SplitOnLen);
        this.fReadBuf = (byte[]) system.fpc_setlength_dynarr_generic(this.fReadBuf, new byte[4096], false, true);
    }
    
    public static TElBase64Stream create__fpcvirtualclassmethod__(Class cls, TElStream Stream, int StreamLen, int SplitOnLen)
    {
        TElBase64Stream result = null;
        result = new TElBase64Stream(Stream, StreamLen, SplitOnLen);
    return result;
    }
    // Dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElBase64Stream create(Class cls, TElStream Stream, int StreamLen, int SplitOnLen)
    {
        CreateFromStreamProcVar pv = new CreateFromStreamProcVar();
        TElBase64Stream result = null;
        // These types mirror the four-parameter factory, so the stream overload is bound instead
        // of the parameterless one.
        Class[] argTypes = new Class[4];
        argTypes[0] = Class.class;
        argTypes[1] = TElStream.class;
        argTypes[2] = int.class;
        argTypes[3] = int.class;
        new CreateFromStreamProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(Stream, StreamLen, SplitOnLen);
    return result;
    }
	
	  /**
	   * Each buffer passes through SBUtils.releaseArray in a one-element holder, and the field
	   * takes back whatever the holder contains, before the parent is destroyed.
	   */
	  @Override
	  public void Destroy(){
		  byte[][] bs = new byte[1][];
		  system.fpc_initialize_array_dynarr(bs, 0);
		  bs[0] = this.fReadBuf;
		  SBUtils.releaseArray(bs);
		  this.fReadBuf = bs[0];
		  bs = new byte[1][];
		  system.fpc_initialize_array_dynarr(bs, 0);
		  bs[0] = this.fOutBuffer;
		  SBUtils.releaseArray(bs);
		  this.fOutBuffer = bs[0];
		  super.Destroy();
	  }
	  
	  
	  /**
	   * Decoder and encoder state, both counters and the write flag are reset before the parent
	   * rebinds the inner stream, so no partial Base64 group or buffered output carries over;
	   * fOutBuffer starts at 3 bytes and read grows it as needed.
	   */
	  @Override
	  public void reInit(TElStream Stream, int StreamLen, int SplitOnLen){
		  this.fInReadBuf = 0;
		  this.fInOutBuf = 0;
		  this.fWriteMode = false;
		  ObnoRix.Base.SBEncoding.b64InitializeDecoding(this.fBase64Decode); 
		  this.fBase64Decode.LiberalMode = true;
	      ObnoRix.Base.SBEncoding.b64InitializeEncoding(this.fBase64Encode, 64, TSBEOLMarker.emCRLF, false);
	      this.fOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.fOutBuffer, new byte[3], false, true);
		  super.reInit(Stream, StreamLen, SplitOnLen);
	  }
	
	  /**
	   * Fills Buffer from Offset with up to Count decoded bytes, looping until Count is reached or
	   * nothing more is produced, and returns how many bytes were copied.
	   */
	  @Override
	  public int read(byte[] Buffer, int Offset, int Count){
		int result = 0;
	    int produced = 0;
	    int iReadCount = 0;
	    int moveCount = 0;
	    result = 0;
	    this.fWriteMode = false;
	    produced = 0;
	    while(true){
	      // Reading and decoding only happen while buffered output does not exceed Count; with
	      // fInOutBuf 10 and Count 4, the loop copies 4 bytes from fOutBuffer without touching the
	      // inner stream.
	      if (this.fInOutBuf <= Count){
	        iReadCount = this.fInReadBuf;
	        // A zero fStreamLen skips the inner read, leaving only the bytes already counted in
	        // fInReadBuf.
	        if (super.fStreamLen > 0){
	          iReadCount  += ((TElMimeEncodingStream) this).readFromInnerStream(this.fReadBuf, this.fInReadBuf, 4088 - this.fInReadBuf);
	        }
	        if (iReadCount > 0){
	          produced = 0;
	          TSBBase64Context itemnbr = this.fBase64Decode;
	          byte[][] calsr = new byte[1][0];
	          system.fpc_initialize_array_dynarr(calsr, 0);
	          calsr[0] = this.fOutBuffer;
	          int[] iRefArray = new int[1];
	          iRefArray[0] = produced;
	          // Decoded output is appended after the fInOutBuf bytes already buffered, and
	          // iRefArray carries the produced count back out.
	          if (ObnoRix.Base.SBEncoding.b64Decode(itemnbr, this.fReadBuf, 0, iReadCount, calsr, this.fInOutBuf, iRefArray)){
	            this.fOutBuffer = calsr[0];
	            produced = iRefArray[0];
	            this.fInOutBuf  += produced;
	          }else{
	            // The first call reports the needed size; grow the buffer and decode again
	            this.fOutBuffer = calsr[0];
	            produced = iRefArray[0];
				if (produced + this.fInOutBuf > ( (this.fOutBuffer == null)?0:this.fOutBuffer.length) ){
	              this.fOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.fOutBuffer, new byte[produced + this.fInOutBuf], false, true);
	            }
	            itemnbr = this.fBase64Decode;
	            calsr = new byte[1][0];
	            system.fpc_initialize_array_dynarr(calsr, 0);
	            calsr[0] = this.fOutBuffer;
	            iRefArray = new int[1];
	            iRefArray[0] = produced;
	            // If decoding fails even with the enlarged buffer, read stops and returns the
	            // bytes copied so far in this call.
	            if (!ObnoRix.Base.SBEncoding.b64Decode(itemnbr, this.fReadBuf, 0, iReadCount, calsr, this.fInOutBuf, iRefArray)){
	              this.fOutBuffer = calsr[0];
	              produced = iRefArray[0];
	              return result;
	            }
	            this.fOutBuffer = calsr[0];
	            produced = iRefArray[0];
	            this.fInOutBuf  += produced;
	          }
	        }
	        // With no encoded input left, or no stream length, the decoder is finalized to emit
	        // any partial group it holds, then reinitialized in liberal mode so later input starts
	        // a new decode.
	        if ((iReadCount == 0) || (super.fStreamLen == 0)){
	          produced = 0;
	          TSBBase64Context itemnbr = this.fBase64Decode;
	          byte[][] calsr = new byte[1][0];
	          system.fpc_initialize_array_dynarr(calsr, 0);
	          calsr[0] = this.fOutBuffer;
	          int[] iRefArray = new int[1];
	          iRefArray[0] = produced;
	          // This call at offset 0 only supplies the count that finalization will add, so
	          // fOutBuffer can be grown to hold that many bytes after the current fInOutBuf.
	          ObnoRix.Base.SBEncoding.b64FinalizeDecoding(itemnbr, calsr, 0, iRefArray);
	          this.fOutBuffer = calsr[0];
	          produced = iRefArray[0];
	          if (produced + this.fInOutBuf > ( (this.fOutBuffer == null)?0:this.fOutBuffer.length) ){
	            this.fOutBuffer = (byte[]) system.fpc_setlength_dynarr_generic(this.fOutBuffer, new byte[produced + this.fInOutBuf], false, true);
	          }
	          itemnbr = this.fBase64Decode;
	          calsr = new byte[1][0];
	          system.fpc_initialize_array_dynarr(calsr, 0);
	          calsr[0] = this.fOutBuffer;
	          iRefArray = new int[1];
	          iRefArray[0] = produced;
	          ObnoRix.Base.SBEncoding.b64FinalizeDecoding(itemnbr, calsr, this.fInOutBuf, iRefArray);
	          this.fOutBuffer = calsr[0];
	          produced = iRefArray[0];
	          ObnoRix.Base.SBEncoding.b64InitializeDecoding(this.fBase64Decode);
	          this.fBase64Decode.LiberalMode = true;
	          this.fInOutBuf  += produced;
	        }
	      }
	      // moveCount is the smaller of fInOutBuf and Count, then capped so result never exceeds
	      // Count; with Count 8, result 5 and fInOutBuf 6 it becomes 3.
	      if (this.fInOutBuf < Count){
	        moveCount = this.fInOutBuf;
	      }else{
	        moveCount = Count;
	      }
	      if (this.fInOutBuf < moveCount){
	        moveCount = this.fInOutBuf;
	      }
	      if (result + moveCount > Count){
	        moveCount = Count - result;
	      }
	      // An empty output buffer means the inner stream and the decoder yielded nothing more, so
	      // the partial result is returned.
	      if (moveCount == 0){
	        return result;
	      }
	      SBUtils.sbMove(this.fOutBuffer, 0, Buffer, Offset + result, moveCount);
	      // The remaining decoded bytes slide to the start of fOutBuffer, keeping the
	      // front-aligned layout that the next decode appends to.
	      SBUtils.sbMove(this.fOutBuffer, moveCount, this.fOutBuffer, 0, this.fInOutBuf - moveCount);
	      result  += moveCount;
	      this.fInOutBuf -= moveCount;
	      this.fInReadBuf = 0;
	      if (Count == result){
	        break;
	      }
	    }
		return result;
	  }
	  
	
	  /**
	   * Encodes Count bytes from Offset, writes the output straight to the inner stream and always
	   * reports Count as written; any TailBytes left in the encoder wait for a later write or
	   * flush.
	   */
	  @Override
	  public int writeEx(byte[] Buffer, int Offset, int Count){
	    byte[] Encoded = new byte[0];
	    int result = 0;
	    int Size = 0;
	    Size = 0;
	    Encoded = new byte[0];
	    TSBBase64Context itemnbr = this.fBase64Encode;
	    byte[][] calsr = new byte[1][0];
	    system.fpc_initialize_array_dynarr(calsr, 0);
	    calsr[0] = Encoded;
	    int[] iRefArray = new int[1];
	    iRefArray[0] = Size;
	    // The first pass, with an empty output array, yields the required Size; only a positive
	    // Size leads to the second pass, which fills an array of that length that is then written.
	    ObnoRix.Base.SBEncoding.b64Encode(itemnbr,Buffer, Offset, Count, calsr, 0, iRefArray);
	    Encoded = calsr[0];
	    Size = iRefArray[0];
		if (Size > 0){
	      Encoded = (byte[]) system.fpc_setlength_dynarr_generic(Encoded, new byte[Size], false, true);
	      itemnbr = this.fBase64Encode;
	      calsr = new byte[1][0];
	      system.fpc_initialize_array_dynarr(calsr, 0);
	      calsr[0] = Encoded;
	      iRefArray = new int[1];
	      iRefArray[0] = Size;
	      ObnoRix.Base.SBEncoding.b64Encode(itemnbr,Buffer, Offset, Count, calsr, 0, iRefArray);
	      Encoded = calsr[0];
	      Size = iRefArray[0];
	      SBStreams.streamWrite(super.fStream, Encoded);
	      calsr = new byte[1][0];
	      system.fpc_initialize_array_dynarr(calsr, 0);
	      calsr[0] = Encoded;
	      SBUtils.releaseArray(calsr);
	      Encoded = calsr[0];
	    }
	    result = Count;
	    this.fWriteMode = true;
	    return result;
	  }

	  /**
	   * Emits the encoder tail only after a write and while TailBytes is nonzero; in every case
	   * both buffer counters are set to 0, dropping any decoded bytes not yet read.
	   */
	  @Override
	  public void flush(){
		byte[] BA = new byte[0];
	    int Count = 0;
	    if ((super.fStream != null) && this.fWriteMode && (this.fBase64Encode.TailBytes != 0)){
	      Count = 0;
	      TSBBase64Context itemnbr = this.fBase64Encode;
	      byte[][] calsr = new byte[1][0];
	      system.fpc_initialize_array_dynarr(calsr, 0);
	      calsr[0] = BA;
	      int[] iRefArray = new int[1];
	      iRefArray[0] = Count;
	      // Finalization also runs twice: once for the size, then into BA resized to exactly Count
	      // bytes.
	      ObnoRix.Base.SBEncoding.b64FinalizeEncoding(itemnbr, calsr, 0, iRefArray);
	      BA = calsr[0];
	      Count = iRefArray[0];
	      BA = (byte[]) system.fpc_setlength_dynarr_generic(BA, new byte[Count], false, true);
	      itemnbr = this.fBase64Encode;
	      calsr = new byte[1][0];
	      system.fpc_initialize_array_dynarr(calsr, 0);
	      calsr[0] = BA;
	      iRefArray = new int[1];
	      iRefArray[0] = Count;
	      ObnoRix.Base.SBEncoding.b64FinalizeEncoding(itemnbr, calsr, 0, iRefArray);
	      BA = calsr[0];
	      Count = iRefArray[0];
	      // The encoder is reset before the bytes are written, so the next writeEx starts with no
	      // tail and a fresh 64-column CRLF state.
	      ObnoRix.Base.SBEncoding.b64InitializeEncoding(this.fBase64Encode, 64, TSBEOLMarker.emCRLF, false);
	      super.fStream.write(BA, 0, Count);
	      calsr = new byte[1][0];
	      system.fpc_initialize_array_dynarr(calsr, 0);
	      calsr[0] = BA;
	      SBUtils.releaseArray(calsr);
	      BA = calsr[0];
	    }
	    this.fInReadBuf = 0;
	    this.fInOutBuf = 0;
	  }
	  
	  /**
	   * Every 3 input bytes, rounded up, become 4 characters, and with a positive fSplitOnLen each
	   * full line adds 2 for its CRLF; 100 bytes give 136, and with fSplitOnLen 64 that becomes
	   * 136 + 2*2 = 140.
	   */
	  @Override
	  public int getEncodedSize(int SourceSize){
	    int result = 0;
	    result = 0;
	    if (SourceSize > 0){
	      result = ((SourceSize + 2) / 3) << 2;
	      if (super.fSplitOnLen > 0){
	        result += ((result / super.fSplitOnLen) << 1);
	      }
	    }
	    return result;
	  }
	  
	  /**
	   * Estimates the reverse: 2 bytes are removed for each started line, using 50 when
	   * getSplitOnLen is not positive, then each 4 characters, rounded up, count as 3 bytes; 140
	   * characters at line length 64 lose 6 to give 134, and 3 * (137 >>> 2) = 102.
	   */
	  @Override
	  public int getDecodedSize(int SourceSize){
	    int result = 0;
	    int iSplitOnLen = 0;
	    result = 0;
	    if (SourceSize > 0){
	      if (((TElMimeEncodingStream) this).getSplitOnLen() <= 0){
	        iSplitOnLen = 50;
	      }else{
	        iSplitOnLen = ((TElMimeEncodingStream) this).getSplitOnLen();
	      }
	      if (iSplitOnLen <= 0){
	        iSplitOnLen = 70;
	      }
	      if (iSplitOnLen > 0){
	        SourceSize -= (((SourceSize + iSplitOnLen - 1) / iSplitOnLen) << 1);
	      }
	      result = 3 * ((SourceSize + 3) >>> 2);
	    }
	    return result;
	  }

	  /**
	   * Procedure-variable wrapper for the parameterless factory; invoke passes an empty argument
	   * array and casts the returned object.
	   */
	  private static final class CreateProcVar extends FpcBaseProcVarType {
		  public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			  super(inst, methodName, argTypes);
		  }

		  public CreateProcVar(TMethod meth) {
			  super(meth);
		  }

		  public CreateProcVar() {}

		  public final TElBase64Stream invoke() {
			  TElBase64Stream result = null;
			  Object[] args = new Object[0];
			  result = (TElBase64Stream) invokeObjectFunc(args);
			  return result;
		  }
	  }

	  /**
	   * Wrapper for the stream factory; invoke places the stream and the two boxed lengths in the
	   * argument array in declaration order.
	   */
	  private static final class CreateFromStreamProcVar extends FpcBaseProcVarType {
		  public CreateFromStreamProcVar(Object inst, String methodName, Class[] argTypes) {
			  super(inst, methodName, argTypes);
		  }

		  public CreateFromStreamProcVar(TMethod meth) {
			  super(meth);
		  }

		  public CreateFromStreamProcVar() {}

		  public final TElBase64Stream invoke(TElStream Stream, int StreamLen, int SplitOnLen) {
			  TElBase64Stream result = null;
			  Object[] args = new Object[3];
			  args[0] = Stream;
			  args[1] = StreamLen;
			  args[2] = SplitOnLen;
			  result = (TElBase64Stream) invokeObjectFunc(args);
			  return result;
		  }
	  }

}
