/*
 * Writes a PGP packet body as it arrives, pulling data in 64 KB chunks from a read event or from
 * dataAvailable calls and pushing encoded bytes to a write event or to a target stream.
 * saveBodyChunk is the core: in the default mode it emits the tag byte once and then 8192-byte
 * blocks with partial-length headers (new format) or an open-length header (old format). In
 * fixed-length mode it collects the whole body in a temporary stream and writes one definite
 * four-octet length before copying the body out. FBuffer, FHeaderWritten and FTempStream carry
 * state between chunks, so chunks of one packet must arrive in order and end with one marked last.
 * On load, bytes gather in FBuffer until loadHeader accepts them, and later chunks pass straight
 * to doWrite.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//--------------------------------------------------------------------------
// TElPGPStreamingEntity
//--------------------------------------------------------------------------
public class TElPGPStreamingEntity extends TElPGPEntity {
   /**
    * True once the packet tag byte has been emitted for the current save, so later blocks carry
    * only their length octet or no header at all.
    */
   protected boolean FHeaderWritten;
   /**
    * Result of the last loadHeader call; while false, loaded bytes keep piling up in FBuffer.
    */
   protected boolean FHeaderLoaded;
   /**
    * Selects the buffering path in saveBodyChunk, which delays all output until the last chunk so
    * that the total length is known.
    */
   protected boolean FWriteFixedLength;
   protected TNotifyEvent FOnHeaderProcessed;
   protected TSBPGPTemporaryStreamEvent FOnTemporaryStream;
   /**
    * Non-null only in fixed-length mode, from the first chunk of a packet until its last chunk has
    * been copied out.
    */
   protected TElStream FTempStream;
   /**
    * When true this object owns FTempStream and frees it; when false the stream came from the
    * temporary-stream handler and is only dropped.
    */
   protected TSBBoolean FFreeTempStream;
   
   
   /**
    * Clears the flag so the next load accumulates bytes for loadHeader again.
    */
   @Override
   protected void beforeLoad() {
      FHeaderLoaded = false;
   }
   
   /**
    * Hook called before saveUndeterminedPart by both save and saveToStream; here it writes
    * nothing.
    */
   protected void saveDeterminedPart() {
      // do nothing
   }
   
   /**
    * Loops until the read handler reports the last chunk, passing each chunk, possibly empty, to
    * saveBodyChunk; the buffer is released even when a handler or write throws.
    */
   protected final void saveUndeterminedPart() {
      TSBBoolean Last = new TSBBoolean();
      byte[] Buffer = {};
      int Written = 0;
      try {
         // Forces a fresh tag byte for this packet even if an earlier save set the flag.
         FHeaderWritten = false;
         byte[][]
               _Buffer = new byte[1][];
         system.fpc_initialize_array_dynarr(_Buffer, 0);
         do {
            _Buffer[0] = Buffer;
            // Restores the 64 KB capacity on each pass, because the previous pass shrank the array
            // to the byte count actually read.
            SBUtils.setLength(_Buffer, 0x10000);
            Buffer = _Buffer[0];
            // Last starts true, so with no read handler the loop runs once and writes a single
            // empty final chunk.
            TSBBoolean.assign(true).fpcDeepCopy(Last);
            Written = 0;
            if ((super.FOnRead).method.code != null) {
               TSBPGPReadEvent
                     _super_FOnRead_108 = super.FOnRead;
               TObject _super_FReadUserData_108 = super.FReadUserData;
               byte[][]
                     _ToTArray1_Buffer_109 =
                     new byte[1][];
               system.fpc_initialize_array_dynarr(_ToTArray1_Buffer_109, 0);
               _ToTArray1_Buffer_109[0] = Buffer;
               int[]
                     _ToTArray1_Written_110 =
                     new int[1];
               _ToTArray1_Written_110[0] = Written;
               _super_FOnRead_108.invoke(
                     this,
                     _super_FReadUserData_108,
                     _ToTArray1_Buffer_109,
                     0x10000,
                     _ToTArray1_Written_110,
                     Last);
               // The handler receives the array by reference and may replace it, so both the array
               // and the count are taken back.
               Buffer = _ToTArray1_Buffer_109[0];
               Written = _ToTArray1_Written_110[0];
            }
            byte[][] _ToTArray2_Buffer_111 =
                  new byte[1][];
            system.fpc_initialize_array_dynarr(_ToTArray2_Buffer_111, 0);
            _ToTArray2_Buffer_111[0] = Buffer;
            // Trims to the bytes actually produced so saveBodyChunk sees only real data; with
            // Written 0 it gets an empty array.
            SBUtils.setLength(_ToTArray2_Buffer_111, Written);
            Buffer = _ToTArray2_Buffer_111[0];
            saveBodyChunk(Buffer, TSBBoolean.assign(Last));
         } while (!TSBBoolean.assign(Last));
      } finally {
         byte[][] _ToTBArray_Buffer_112 =
               new byte[1][];
         system.fpc_initialize_array_dynarr(_ToTBArray_Buffer_112, 0);
         _ToTBArray_Buffer_112[0] = Buffer;
         SBUtils.releaseArray(_ToTBArray_Buffer_112);
         Buffer = _ToTBArray_Buffer_112[0];
      }
   }
   
   /**
    * Encodes one chunk of body; ALastChunk closes the packet by flushing what is left and, in
    * fixed-length mode, releasing the temporary stream. Header has room for six bytes, enough for
    * a tag byte plus a five-octet length.
    */
   protected final void saveBodyChunk(byte[] Buffer, boolean ALastChunk) {
      byte[] Header = {};
      int Len = 0;
      int SizeFlag = 0;
      int LengthValue = 0;
      int Count = 0;
      int LastBlock = 0;
      int LastBlockLength = 0;
      byte[][] _Header = new byte[1][];
      system.fpc_initialize_array_dynarr(_Header, 0);
      _Header[0] = Header;
      SBUtils.setLength(_Header, 6);
      Header = _Header[0];
      LastBlockLength = ((Buffer != null) ? Buffer.length : 0);
      // non-buffering mode
      if (!FWriteFixedLength) {
         // Appends the new chunk after any bytes left pending from earlier calls, which stay below
         // 8192 after each call.
         LastBlock = ((FBuffer != null) ? FBuffer.length : 0);
         byte[][] _FBuffer = new byte[1][];
         system.fpc_initialize_array_dynarr(_FBuffer, 0);
         _FBuffer[0] = FBuffer;
         SBUtils.setLength(_FBuffer, LastBlock + LastBlockLength);
         FBuffer = _FBuffer[0];
         SBUtils.sbMove(Buffer, 0, FBuffer, LastBlock, LastBlockLength);
         // write out full 8 KB blocks with partial body lengths
         while (((FBuffer != null) ? FBuffer.length : 0) >= 0x2000) {
            // New format writes tag 0xC0|type once; old format writes (type<<2)|0x83 once, length
            // type 3 leaving the length open, and later blocks in old format follow with no
            // header.
            if (!FOldPacket) {
               if (!FHeaderWritten) {
                  Header[0] = (byte) ((FPacketType & 0xFF) | 0xC0);
                  Len = 1;
                  FHeaderWritten = true;
               } else {
                  Len = 0;
               }
               // power of two of the block size
               Count = 0;
               // Counts shifts until zero: 0x2000 needs 14 shifts, minus one gives 13, since 8192
               // is 2 to the 13th.
               LengthValue = 0x2000;
               while (LengthValue > 0) {
                  LengthValue = LengthValue >>> 1;
                  Count++;
               }
               Count--;
               // 13|0xE0 gives 0xED, the partial-length octet for one 8192-byte block.
               Header[Len] = (byte) (Count | 0xE0);
               Len++;
            } else if (!FHeaderWritten) {
               // old format header with indeterminate length
               Header[0] = (byte) (((FPacketType & 0xFF) << 2) | 0x83);
               Len = 1;
               FHeaderWritten = true;
            } else {
               Len = 0;
            }
            doWrite(FWriteUserData, Header, 0, Len);
            doWrite(FWriteUserData, FBuffer, 0, 0x2000);
            // Shifts the unsent tail to the front before trimming the array by 8192.
            SBUtils.sbMove(
                  FBuffer,
                  0x2000,
                  FBuffer,
                  0,
                  ((FBuffer != null) ? FBuffer.length : 0) - 0x2000);
            byte[][] _FBuffer_113 = new byte[1][];
            system.fpc_initialize_array_dynarr(_FBuffer_113, 0);
            _FBuffer_113[0] = FBuffer;
            SBUtils.setLength(
                  _FBuffer_113,
                  ((FBuffer != null) ? FBuffer.length : 0) - 0x2000);
            FBuffer = _FBuffer_113[0];
         }
         if (ALastChunk) {
            Len = 0;
            // After the block loop this is always under 8192 bytes.
            LengthValue = ((FBuffer != null) ? FBuffer.length : 0);
            if (!FOldPacket) {
               if (!FHeaderWritten) {
                  Header[Len] = (byte) ((FPacketType & 0xFF) | 0xC0);
                  Len++;
               }
               // The condition reduces to LengthValue >= 0x20C0 (8384), which selects the 0xFF
               // marker plus four big-endian octets.
               if (LengthValue >= 192 && (LengthValue < 192 || LengthValue >= 0x20C0)) {
                  Header[Len] = (byte) 0xFF;
                  Header[Len + 1] = (byte) (LengthValue >>> 24);
                  Header[Len + 2] = (byte) (LengthValue >>> 16);
                  Header[Len + 3] = (byte) (LengthValue >>> 8);
                  Header[Len + 4] = (byte) LengthValue;
                  Len += 5;
               } else if (LengthValue >= 192 && LengthValue < 0x20C0) {
                  // Two-octet form: for 1000 bytes, 1000-192=808, first octet (808>>>8)+0xC0=0xC3,
                  // second octet 808&0xFF=0x28.
                  LengthValue = LengthValue - 192;
                  Header[Len] = (byte) ((LengthValue >>> 8) + 0xC0);
                  Header[Len + 1] = (byte) LengthValue;
                  Len += 2;
               } else {
                  Header[Len] = (byte) LengthValue;
                  Len += 1;
               }
            } else {
               // SizeFlag stays -1, so only LengthValue picks the size; a definite old-format
               // header is written only when no open-length header went out, meaning the whole
               // body was under 8192 bytes. For 300 bytes the tag gets length type 1 and the
               // length octets are 0x01 0x2C.
               SizeFlag = -1;
               if (!FHeaderWritten) {
                  Header[Len] = (byte) (((FPacketType & 0xFF) << 2) | 0x80);
                  Len += 1;
                  if (LengthValue >= 256 || SizeFlag >= 2) {
                     if (LengthValue > 0xFFFF || SizeFlag >= 4) {
                        Header[Len - 1] = (byte) ((Header[Len - 1] & 0xFF) | 2);
                        Header[Len] = (byte) (LengthValue >>> 24);
                        Header[Len + 1] = (byte) (LengthValue >>> 16);
                        Header[Len + 2] = (byte) (LengthValue >>> 8);
                        Header[Len + 3] = (byte) LengthValue;
                        Len += 4;
                     } else {
                        Header[Len - 1] = (byte) ((Header[Len - 1] & 0xFF) | 1);
                        Header[Len] = (byte) (LengthValue >>> 8);
                        Header[Len + 1] = (byte) LengthValue;
                        Len += 2;
                     }
                  } else {
                     Header[Len] = (byte) LengthValue;
                     Len += 1;
                  }
               }
            }
            // Len may be 0 here, when an old-format open-length header was already sent and the
            // tail follows bare.
            doWrite(FWriteUserData, Header, 0, Len);
            Len = ((FBuffer != null) ? FBuffer.length : 0);
            doWrite(FWriteUserData, FBuffer, 0, Len);
            byte[][] _FBuffer_114 = new byte[1][];
            system.fpc_initialize_array_dynarr(_FBuffer_114, 0);
            _FBuffer_114[0] = FBuffer;
            SBUtils.setLength(_FBuffer_114, 0);
            FBuffer = _FBuffer_114[0];
         }
      } else {
         // keep the whole packet body in a temporary stream to write it with a fully determined length
         if (FTempStream == null) {
            // On the first chunk of a packet, moves any bytes already pending in FBuffer into the
            // new stream before the incoming chunk.
            createTemporaryStream();
            FTempStream.write(
                  FBuffer,
                  0,
                  ((FBuffer != null) ? FBuffer.length : 0));
         }
         FTempStream.write(Buffer, 0, LastBlockLength);
         if (ALastChunk) {
            if (!FOldPacket) {
               // New format uses the 0xFF marker before four length octets; old format ORs length
               // type 2 into the tag byte for the same four octets.
               Header[0] = (byte) ((FPacketType & 0xFF) | 0xC0);
               Header[1] = (byte) 0xFF;
               Len = 2;
            } else {
               Header[0] = (byte) (((FPacketType & 0xFF) << 2) | 0x80 | 2);
               Len = 1;
            }
            // Big-endian total body length; for 70000 bytes the octets are 0x00 0x01 0x11 0x70.
            Header[Len] = (byte) (FTempStream.getLength() >>> 24);
            Header[Len + 1] = (byte) (FTempStream.getLength() >>> 16);
            Header[Len + 2] = (byte) (FTempStream.getLength() >>> 8);
            Header[Len + 3] = (byte) FTempStream.getLength();
            Len += 4;
            doWrite(FWriteUserData, Header, 0, Len);
            // Rewinds and copies the body out in reads of at most 64 KB until position reaches
            // length.
            FTempStream.setPosition(0);
            byte[][] _FBuffer_115 = new byte[1][];
            system.fpc_initialize_array_dynarr(_FBuffer_115, 0);
            _FBuffer_115[0] = FBuffer;
            SBUtils.setLength(_FBuffer_115, 0x10000);
            FBuffer = _FBuffer_115[0];
            while (FTempStream.getLength() > FTempStream.getPosition()) {
               LastBlockLength = FTempStream.read(
                     FBuffer,
                     0,
                     ((FBuffer != null) ? FBuffer.length : 0));
               doWrite(
                     FWriteUserData,
                     FBuffer,
                     0,
                     LastBlockLength);
            }
            // Empties the stream before letting go of it, so a handler-supplied stream is left
            // empty at position zero.
            FTempStream.setLength(0);
            FTempStream.setPosition(0);
            if (!TSBBoolean.assign(FFreeTempStream)) {
               FTempStream = null;
            } else {
               Object[] _ToTObject_116 = new Object[1];
               _ToTObject_116[0] = FTempStream;
               SBUtils.freeAndNil(_ToTObject_116);
               FTempStream = (TElStream) _ToTObject_116[0];
            }
         }
      }
      byte[][] _Header_117 = new byte[1][];
      system.fpc_initialize_array_dynarr(_Header_117, 0);
      _Header_117[0] = Header;
      SBUtils.releaseArray(_Header_117);
      Header = _Header_117[0];
   }
   
   /**
    * Sends bytes to FStream when saving to a stream, otherwise to the write handler with UserData;
    * with neither available the bytes are dropped.
    */
   protected final void doWrite(
         TObject UserData,
         byte[] Buffer,
         int Index,
         int Size) {
      if (!FSavingToStream || FStream == null) {
         if ((super.FOnWrite).method.code != null)
            (super.FOnWrite).invoke(
                  this,
                  UserData,
                  Buffer,
                  Index,
                  Size);
      } else {
         FStream.write(Buffer, Index, Size);
      }
   }
   
   /**
    * Until loadHeader returns true, chunks are appended to FBuffer and loadHeader is retried;
    * after that each chunk goes to doWrite unchanged.
    */
   @Override
   protected void loadBodyChunk(byte[] Buffer, boolean ALastChunk) {
      int Len = 0;
      if (!FHeaderLoaded) {
         Len = ((FBuffer != null) ? FBuffer.length : 0);
         byte[][] _FBuffer = new byte[1][];
         system.fpc_initialize_array_dynarr(_FBuffer, 0);
         _FBuffer[0] = FBuffer;
         SBUtils.setLength(
               _FBuffer,
               Len + ((Buffer != null) ? Buffer.length : 0));
         FBuffer = _FBuffer[0];
         SBUtils.sbMove(Buffer, 0, FBuffer, Len, (Buffer != null) ? Buffer.length : 0);
         FHeaderLoaded = loadHeader();
      } else {
         doWrite(
               FWriteUserData,
               Buffer,
               0,
               ((Buffer != null) ? Buffer.length : 0));
      }
   }
   
   /**
    * Accepts whatever has gathered at once: forwards all of FBuffer through doWrite, empties it
    * and reports the header as loaded.
    */
   protected boolean loadHeader() {
      boolean result = false;
      result = true;
      doWrite(
            FWriteUserData,
            FBuffer,
            0,
            ((FBuffer != null) ? FBuffer.length : 0));
      byte[][] _FBuffer_118 = new byte[1][];
      system.fpc_initialize_array_dynarr(_FBuffer_118, 0);
      _FBuffer_118[0] = FBuffer;
      SBUtils.setLength(_FBuffer_118, 0);
      FBuffer = _FBuffer_118[0];
      return result;
   }
   
   /**
    * Lets the temporary-stream handler supply the stream and decide ownership; the event params
    * object is freed even if the handler throws.
    */
   protected final void createTemporaryStream() {
      TElPGPCreateStreamEventParams Params = null;
      if (FOnTemporaryStream.method.code
            != null) {
         Params = new TElPGPCreateStreamEventParams();
         try {
            Params.Stream = null;
            Params.FreeOnFinish = false;
            FOnTemporaryStream.invoke(this, Params);
            FTempStream = Params.Stream;
            TSBBoolean.assign(Params.FreeOnFinish).fpcDeepCopy(FFreeTempStream);
         } finally {
            Object[] _ToTObject_119 = new Object[1];
            _ToTObject_119[0] = Params;
            SBUtils.freeAndNil(_ToTObject_119);
            Params = (TElPGPCreateStreamEventParams) _ToTObject_119[0];
         }
      }
      // Falls back to an owned memory stream when there is no handler or the handler left Stream
      // null.
      if (FTempStream == null) {
         FTempStream = new TElMemoryStream();
         TSBBoolean.assign(true).fpcDeepCopy(FFreeTempStream);
      }
      // Resets a supplied stream to empty so stale content is not counted in the written length.
      FTempStream.setPosition(0);
      FTempStream.setLength(0);
      FTempStream.setPosition(0);
   }
   
   /**
    * Starts in synchronous mode with definite-length buffering off and no temporary stream.
    */
   public TElPGPStreamingEntity() {
      FOnHeaderProcessed = new TNotifyEvent();
      FOnTemporaryStream = new TSBPGPTemporaryStreamEvent();
      FFreeTempStream = new TSBBoolean();
      super.FAsyncMode = false;
      FWriteFixedLength = false;
      FTempStream = null;
   }
   
   /**
    * Frees the temporary stream only when this object owns it; a handler-supplied stream is left
    * alone.
    */
   @Override
   public void Destroy() {
      if (TSBBoolean.and(FTempStream != null, FFreeTempStream)) {
         Object[] _ToTObject_120 = new Object[1];
         _ToTObject_120[0] = FTempStream;
         SBUtils.freeAndNil(_ToTObject_120);
         FTempStream = (TElStream) _ToTObject_120[0];
      }
      super.Destroy();
   }
   
   /**
    * While saving in asynchronous mode, each call reads one chunk through doRead and encodes it;
    * the last chunk sets lsFinished and fires FOnFinish. While loading it defers to the base
    * class.
    */
   @Override
   public void dataAvailable() {
      TSBBoolean Last = new TSBBoolean();
      byte[] Buffer = {};
      int Written = 0;
      Written = 0;
      TSBBoolean.assign(false).fpcDeepCopy(Last);
      if (super.FLoading) {
         // loading
         super.dataAvailable();
      } else {
         // A load state with ordinal 6 ends the call before any buffer is allocated or read.
         if (super.FLoadState.fpcOrdinal() == 6)
            return;
         byte[][] _Buffer = new byte[1][];
         system.fpc_initialize_array_dynarr(_Buffer, 0);
         _Buffer[0] = Buffer;
         SBUtils.setLength(_Buffer, 0x10000);
         Buffer = _Buffer[0];
         try {
            byte[][] _ToTArray1_Buffer_121 = new byte[1][];
            system.fpc_initialize_array_dynarr(_ToTArray1_Buffer_121, 0);
            _ToTArray1_Buffer_121[0] = Buffer;
            int[]
                  _ToTArray1_Written_122 =
                  new int[1];
            _ToTArray1_Written_122[0] = Written;
            this.doRead(
                  _ToTArray1_Buffer_121,
                  0x10000,
                  _ToTArray1_Written_122,
                  Last);
            Buffer = _ToTArray1_Buffer_121[0];
            Written = _ToTArray1_Written_122[0];
            byte[][] _ToTArray2_Buffer_123 =
                  new byte[1][];
            system.fpc_initialize_array_dynarr(_ToTArray2_Buffer_123, 0);
            _ToTArray2_Buffer_123[0] = Buffer;
            SBUtils.setLength(_ToTArray2_Buffer_123, Written);
            Buffer = _ToTArray2_Buffer_123[0];
            // The same encoding step as in saveUndeterminedPart, so chunks fed through repeated
            // calls produce the same bytes as one synchronous save.
            saveBodyChunk(Buffer, TSBBoolean.assign(Last));
         } finally {
            byte[][] _ToTBArray_Buffer_124 =
                  new byte[1][];
            system.fpc_initialize_array_dynarr(_ToTBArray_Buffer_124, 0);
            _ToTBArray_Buffer_124[0] = Buffer;
            SBUtils.releaseArray(_ToTBArray_Buffer_124);
            Buffer = _ToTBArray_Buffer_124[0];
         }
         if (TSBBoolean.assign(Last)) {
            super.FLoadState = TSBPGPLoadState.lsFinished;
            if (FOnFinish.method.code != null)
               FOnFinish.invoke(this);
         }
      }
   }
   
   @Override
   public void loadFromStream(TElStream Stream) {
   }
   
   /**
    * Routes output to Stream through doWrite; read user data and load state are not set here and
    * keep their earlier values.
    */
   @Override
   public void saveToStream(TElStream Stream) {
      super.FStream = Stream;
      super.FSavingToStream = true;
      saveDeterminedPart();
      saveUndeterminedPart();
   }
   
   /**
    * Resets load state for writing and, in synchronous mode, pulls all data at once; in
    * asynchronous mode it only clears FHeaderWritten and leaves the chunks to dataAvailable.
    */
   @Override
   public void save(TObject AReadUserData, TObject AWriteUserData) {
      super.FSavingToStream = false;
      super.FReadUserData = AReadUserData;
      super.FWriteUserData = AWriteUserData;
      super.FLoading = false;
      super.FLoadState = TSBPGPLoadState.lsChunk;
      saveDeterminedPart();
      if (!super.FAsyncMode)
         saveUndeterminedPart();
      else
         FHeaderWritten = false;
   }
   
   public boolean getWriteFixedLength() {
      boolean result = false;
      result = FWriteFixedLength;
      return result;
   }
   
   public void setWriteFixedLength(boolean Value) {
      FWriteFixedLength = Value;
   }
   
   /**
    * Returns a fresh holder filled by fpcDeepCopy from the field, so changing the result does not
    * change the stored handler.
    */
   public TNotifyEvent getOnHeaderProcessed() {
      TNotifyEvent result = new TNotifyEvent();
      FOnHeaderProcessed.fpcDeepCopy(result);
      return result;
   }
   
   /**
    * Copies Value into the existing field holder instead of storing the reference.
    */
   public void setOnHeaderProcessed(TNotifyEvent Value) {
      Value.fpcDeepCopy(FOnHeaderProcessed);
   }
   
   public TSBPGPTemporaryStreamEvent getOnTemporaryStream() {
      TSBPGPTemporaryStreamEvent result = new TSBPGPTemporaryStreamEvent();
      FOnTemporaryStream.fpcDeepCopy(result);
      return result;
   }
   
   public void setOnTemporaryStream(TSBPGPTemporaryStreamEvent Value) {
      Value.fpcDeepCopy(FOnTemporaryStream);
   }
   
   /**
    * Ignores ci_self and always constructs this class.
    */
   public static TElPGPStreamingEntity create__fpcvirtualclassmethod__(
         Class ci_self) {
      TElPGPStreamingEntity result = null;
      result = new TElPGPStreamingEntity();
      return result;
   }
   
   private static final class CreateProcVar extends FpcBaseProcVarType {
      public CreateProcVar(
            Object aobject,
            String amethodname,
            Class<?>[] aarg) {
         super(aobject, amethodname, aarg);
      }
      
      public CreateProcVar(TMethod amethod) {
         super(amethod);
      }
      
      public CreateProcVar() {
         super();
      }
      
      /**
       * Calls the bound method with an empty argument array and casts its result.
       */
      public final TElPGPStreamingEntity invoke() {
         TElPGPStreamingEntity result = null;
         Object[] args = {};
         result
               = (TElPGPStreamingEntity) invokeObjectFunc(
                     args);
         return result;
      }
   }
   
   /**
    * Binds a procedure variable to the method named create__fpcvirtualclassmethod__ with one Class
    * parameter on ci_self, then invokes it to get the instance.
    */
   public static TElPGPStreamingEntity create(
         Class ci_self) {
      CreateProcVar fpcinternal_create = new CreateProcVar();
      TElPGPStreamingEntity result = null;
      new CreateProcVar(
            ci_self,
            "create__fpcvirtualclassmethod__",
            new Class<?>[]{Class.class})
            .fpcDeepCopy(fpcinternal_create);
      result = fpcinternal_create.invoke();
      return result;
   }
}
