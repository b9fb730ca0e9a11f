/*
 * Holds a set of OpenPGP public and secret keys and reads them from, or writes them to, binary or
 * ASCII-armored data. Loading drives a TElPGPStreamProcessor whose packet callback, onPacket,
 * builds one key at a time and merges each finished key into FPublicList or FSecretList. Armored
 * input first passes through a dearmoring stream, and FMiddleSpool carries the decoded bytes on to
 * the processor. Saving asks each key to save itself through a write callback, either straight to
 * the output or through an armoring stream fed from FMiddleSpool. Public indexes span both lists:
 * the standalone public keys come first, then the public parts of the secret keys.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPKeyring extends TSBBaseObject {
  /**
   * Read/write guard; each waitToRead or waitToWrite in this class is matched by a done call in a
   * finally block.
   */
  TElSharedResource FSharedResource;
  /**
   * When false, saveSecret sets bit 1 of each secret key's write flags while that key is being
   * saved.
   */
  boolean FSaveSecretKeySignatures;
  /**
   * Standalone public keys owned by the keyring; removePublicKey, clear and Destroy free them.
   */
  ArrayList FPublicList;
  /**
   * Secret keys owned by the keyring; their public parts occupy the public indexes after
   * FPublicList.
   */
  ArrayList FSecretList;
  /**
   * Stream that onSelfRead reads from and onSelfWrite writes to; it is set only while a
   * stream-based load or save runs, and reset to null afterwards.
   */
  TElStream FActiveStream;
  TElPGPStreamProcessor FProcessor;
  /**
   * Dearmoring stream used by load for armored input; held as TObject and cast at each use.
   */
  TObject FStream;
  /**
   * Armoring stream used by savePublic and saveSecret when Armor is true.
   */
  TObject FArmoringStream;
  /**
   * Set by onStreamFinish when the dearmoring stream ends a block, and by the save methods once
   * every key has been written, so the pumping loops know when to stop.
   */
  boolean FStreamFinished;
  TSBPGPWriteEvent FOnWrite;
  TSBPGPReadEvent FOnRead;
  /**
   * Key being assembled from packets during load; it is flushed into the lists when the next key
   * packet arrives or the pass ends.
   */
  TElPGPPublicKey FLastPublic;
  TElPGPSecretKey FLastSecret;
  /**
   * Look-ahead bytes that onSelfRead hands out before it reads FActiveStream again; holds the
   * single byte consumed by isKeyArmored or by the search for the next armored block.
   */
  byte[] FSpool;
  /**
   * Queue of bytes between the armoring or dearmoring stream and the packet processor or the keys
   * being saved; readers take bytes from the front.
   */
  byte[] FMiddleSpool;
  /**
   * Bit 4 selects whether trust data is written by the save methods; the constructor sets it.
   */
  int FWriteFlags;
  /**
   * Boundary text for armored output; when empty, the save methods use a public or private key
   * block name.
   */
  String FArmorBoundary;
  /**
   * Armor headers for output; when the list is empty, one version header is written instead.
   */
  TElStringList FArmorHeaders;

  /**
   * Top-level packet callback while loading. It first flushes any key finished so far into the
   * lists; add copies the key, so the working object is freed right after. Tag 6 starts a new
   * public key and tag 5 a new secret key. The new key's FOnLastPacket receives an event bound
   * back to this method, the processor's packet event is pointed at the key's onKeyPacket so the
   * key gets the packets that follow, and the current packet is forwarded to it. Any tag other
   * than 5, 6 or 10 throws an invalid-sequence error.
   */
  final void onPacket(TObject Sender, byte packetByte, TElPGPEntity[] Entity, TSBBoolean Stop) {
    try {
      short PacketType;
      // The mask gives 0..255, so a tag that Java reads as a negative byte still matches its case.
      PacketType = (short)(packetByte & 0xff);
      try {
        FSharedResource.waitToWrite();
        // A pending key is complete once another top-level packet arrives, so it is merged before
        // the new packet is handled.
        if (FLastPublic != null) {
          addPublicKey(FLastPublic);
          {
            Object[] ref = { FLastPublic };
            SBUtils.freeAndNil(ref);
            FLastPublic = (TElPGPPublicKey)ref[0];
          }
        }
        if (FLastSecret != null) {
          addSecretKey(FLastSecret);
          {
            Object[] ref = { FLastSecret };
            SBUtils.freeAndNil(ref);
            FLastSecret = (TElPGPSecretKey)ref[0];
          }
        }
        switch (PacketType) {
          case 6 : {
            FLastPublic = new TElPGPPublicKey();
            // The key stores this callback in FOnLastPacket; the key's own handler receives the
            // packets until that point.
            new TSBPGPPacketEvent(this, "onPacket", new Class[] { TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }).fpcDeepCopy(FLastPublic.FOnLastPacket);
            ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(FLastPublic, "onKeyPacket", new Class[] { TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
            // Entity is passed by reference through a one-element array, so whatever the key
            // stores there is copied back for the processor.
            TElPGPEntity[] entityRef = { Entity[0] };
            FLastPublic.onKeyPacket(Sender, (byte)(PacketType), entityRef, Stop);
            Entity[0] = entityRef[0];
            break;
          }

          case 5 : {
            // Same handoff as the public key case, but the packets build a secret key.
            FLastSecret = new TElPGPSecretKey();
            new TSBPGPPacketEvent(this, "onPacket", new Class[] { TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }).fpcDeepCopy(FLastSecret.FOnLastPacket);
            ((TElPGPStreamProcessor)Sender).setOnPacket(new TSBPGPPacketEvent(FLastSecret, "onKeyPacket", new Class[] { TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
            TElPGPEntity[] entityRef = { Entity[0] };
            FLastSecret.onKeyPacket(Sender, (byte)(PacketType), entityRef, Stop);
            Entity[0] = entityRef[0];
            break;
          }

          case 10 :
            // trust packets are accepted and skipped
            break;

          default :
            // Reached for any tag other than 5, 6 or 10 at the top level, such as a user ID that
            // appears before any key packet.
            throw new EElPGPInvalidPGPKeyringPacketSequence("Invalid keyring packet sequence");
        }
      }
      finally {
        // Released even when the sequence error is thrown, so later loads are not blocked.
        FSharedResource.done();
      }
    }
    catch (Throwable e) {
      // Every throwable, including the checked ones from Class.forName, leaves through rethrow
      // unchanged.
      throw rethrow(e);
    }
  }

  /**
   * Read callback installed by load(TElStream...). Spooled look-ahead bytes are served first with
   * Last false. Once FSpool is empty it reads from FActiveStream and reports Last when the
   * position reaches the length; with no stream set it reports Last and writes nothing. Example:
   * FSpool holds one byte and MaxSize is 4096, so Written is 1, nothing remains to shift, FSpool
   * becomes empty, and the next call reads the stream.
   */
  final void onSelfRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    if ((((FSpool != null) ? FSpool.length : 0) <= 0)) {
      if (FActiveStream != null) {
        Written[0] = FActiveStream.read(Buffer[0], 0, MaxSize);
        TSBBoolean.assign(FActiveStream.getLength() <= FActiveStream.getPosition()).fpcDeepCopy(Last);
      }
      else {
        TSBBoolean.assign(true).fpcDeepCopy(Last);
        Written[0] = 0;
      }
    }
    else {
      Written[0] = (SBUtils.min(MaxSize, (FSpool!=null)?FSpool.length:0));
      SBUtils.sbMove(FSpool, 0, Buffer[0], 0, Written[0]);
      // Remaining bytes move to the front before the array shrinks, so the next call continues in
      // order.
      SBUtils.sbMove(FSpool, Written[0], FSpool, 0, (((FSpool != null) ? FSpool.length : 0) - Written[0]));
      {
        byte[][] ref = { null };
        system.fpc_initialize_array_dynarr(ref,0);
        ref[0] = FSpool;
        SBUtils.setLength(ref, (((FSpool != null) ? FSpool.length : 0) - Written[0]));
        FSpool = ref[0];
      };
      TSBBoolean.assign(false).fpcDeepCopy(Last);
    }
  }

  /**
   * Write callback installed by save(TElStream...); when no active stream is set, the bytes are
   * dropped.
   */
  final void onSelfWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    if (FActiveStream != null) {
      FActiveStream.write(Buffer, Index, Size);
    }
  }

  /**
   * Receives decoded bytes from the dearmoring stream and appends them to FMiddleSpool. It then
   * pumps the processor, which drains the queue through onProcessorRead. Example: with 10 bytes
   * queued and Size 20, the queue grows to 30 bytes and the new data is copied at offset 10.
   */
  final void onStreamWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    int spooled;
    spooled = 0;
    spooled = (FMiddleSpool != null) ? FMiddleSpool.length : 0;
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = FMiddleSpool;
      SBUtils.setLength(ref, spooled + Size);
      FMiddleSpool = ref[0];
    };
    SBUtils.sbMove(Buffer, Index, FMiddleSpool, spooled, Size);
    // Returns only after the processor has taken every queued byte, so the dearmoring stream's
    // next write starts from an empty queue.
    while ((((FMiddleSpool != null) ? FMiddleSpool.length : 0) > 0)) {
      FProcessor.dataAvailable();
    }
  }

  /**
   * Dearmoring stream's finish event; it ends the dataAvailable loop in load.
   */
  final void onStreamFinish(TObject Sender) {
    FStreamFinished = true;
  }

  /**
   * Read callback for the processor during an armored load. It hands over up to MaxSize bytes from
   * the front of FMiddleSpool and keeps the rest. Example: 30 bytes queued and MaxSize 16 gives
   * Written 16 and leaves 14. Last mirrors FStreamFinished only.
   */
  final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    int spooled;
    spooled = 0;
    spooled = (FMiddleSpool != null) ? FMiddleSpool.length : 0;
    Written[0] = SBUtils.min(MaxSize, spooled);
    SBUtils.sbMove(FMiddleSpool, 0, Buffer[0], 0, Written[0]);
    SBUtils.sbMove(FMiddleSpool, Written[0], FMiddleSpool, 0, spooled - Written[0]);
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = FMiddleSpool;
      SBUtils.setLength(ref, spooled - Written[0]);
      FMiddleSpool = ref[0];
    };
    TSBBoolean.assign(FStreamFinished).fpcDeepCopy(Last);
  }

  /**
   * Write callback given to each key during an armored save. It queues the key's bytes in
   * FMiddleSpool and pumps the armoring stream, which pulls them out through onStreamRead, until
   * the queue is empty.
   */
  final void onKeyWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size) {
    int spooled;
    spooled = 0;
    spooled = (FMiddleSpool != null) ? FMiddleSpool.length : 0;
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = FMiddleSpool;
      SBUtils.setLength(ref, Size);
      FMiddleSpool = ref[0];
    };
    SBUtils.sbMove(Buffer, Index, FMiddleSpool, spooled, Size);
    while ((((FMiddleSpool != null) ? FMiddleSpool.length : 0) > 0)) {
      ((TElPGPArmoringStream)FArmoringStream).dataAvailable();
    }
  }

  /**
   * Read callback of the armoring stream during a save. It takes up to MaxSize bytes from the
   * front of FMiddleSpool. Last is set only when FStreamFinished is true and the queue is empty,
   * so the armoring stream sees the end of input only after every key has been written and
   * drained.
   */
  final void onStreamRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last) {
    int spooled;
    spooled = 0;
    spooled = (FMiddleSpool != null) ? FMiddleSpool.length : 0;
    Written[0] = SBUtils.min(MaxSize, spooled);
    SBUtils.sbMove(FMiddleSpool, 0, Buffer[0], 0, Written[0]);
    SBUtils.sbMove(FMiddleSpool, Written[0], FMiddleSpool, 0, spooled - Written[0]);
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = FMiddleSpool;
      SBUtils.setLength(ref, spooled - Written[0]);
      FMiddleSpool = ref[0];
    };
    TSBBoolean.assign(FStreamFinished && (((FMiddleSpool != null) ? FMiddleSpool.length : 0) == 0)).fpcDeepCopy(Last);
  }

  /**
   * Returns a fresh event object filled from FOnRead, so changing the result leaves the keyring's
   * handler untouched.
   */
  protected TSBPGPReadEvent getOnRead() {
    TSBPGPReadEvent result;
    result = new TSBPGPReadEvent();
    ((FpcBaseProcVarType)FOnRead).fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies value into the existing FOnRead object instead of replacing the reference.
   */
  protected void setOnRead(TSBPGPReadEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnRead);
  }

  /**
   * Returns a fresh event object filled from FOnWrite.
   */
  protected TSBPGPWriteEvent getOnWrite() {
    TSBPGPWriteEvent result;
    result = new TSBPGPWriteEvent();
    ((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies value into the existing FOnWrite object.
   */
  protected void setOnWrite(TSBPGPWriteEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnWrite);
  }

  /**
   * Reads keys from whatever FOnRead yields. It throws EElLicenseError when the license lacks PGP
   * and returns without loading when no read handler is set. isKeyArmored peeks at the first
   * significant byte to choose the path. Binary data goes straight to the processor in synchronous
   * mode. Armored data runs through the dearmoring stream, FMiddleSpool and an asynchronous
   * processor, once per armored block, until the input reports Last. Keys land in the public or
   * secret list by packet tag, not by the stream they came from.
   */
  protected final void load() {
    try {
      LoadVars _V;
      _V = new LoadVars();
      _V.Last = new TSBBoolean();
      _V.B = new byte[0];
      _V.Written = 0;
      _V.owner = this;
      SBUtils.checkLicenseKey();
      if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
      // An empty read event leaves nothing to read from, so nothing is loaded.
      if (FOnRead.method.code == null)
        return;
      try {
        FSharedResource.waitToWrite();
        // Armored path: the dearmoring stream reads from FOnRead, writes decoded bytes to
        // onStreamWrite and reports the end of a block through onStreamFinish. Multi-part mode
        // lets it accept more than one block.
        if (isKeyArmored(_V)) {
          ((TElPGPStream)FStream).setOnRead(FOnRead);
          ((TElPGPStream)FStream).setOnWrite(new TSBPGPWriteEvent(this, "onStreamWrite", new Class[] { TObject.class, TObject.class, Class.forName("[B"), int.class, int.class }));
          ((TElPGPStream)FStream).setOnFinish(new TNotifyEvent(this, "onStreamFinish", new Class[] { TObject.class }));
          ((TElPGPDearmoringStream)FStream).setMultiPart(true);
          // one pass per armored block
          do {
            // Per-block reset, so data left from an earlier block cannot reach the processor.
            FStreamFinished = false;
            {
              byte[][] ref = { null };
              system.fpc_initialize_array_dynarr(ref,0);
              ref[0] = FMiddleSpool;
              SBUtils.setLength(ref, 0);
              FMiddleSpool = ref[0];
            };
            // The processor now reads the decoded bytes queued by onStreamWrite rather than the
            // raw input.
            FProcessor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead", new Class[] { TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
            FProcessor.setAsyncMode(true);
            FLastPublic = null;
            FLastSecret = null;
            FProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onPacket", new Class[] { TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
            // The processor starts first, so it is ready when the dearmoring stream begins pushing
            // data.
            FProcessor.process(null, null);
            ((TElPGPStream)FStream).process(null, null);
            // Pumps the dearmoring stream until it reports the block finished.
            while (!FStreamFinished) {
              ((TElPGPStream)FStream).dataAvailable();
            }
            // The last key of a block has no later key packet to trigger the flush in onPacket, so
            // it is merged here.
            if (FLastPublic != null) {
              addPublicKey(FLastPublic);
              {
                Object[] ref = { FLastPublic };
                SBUtils.freeAndNil(ref);
                FLastPublic = (TElPGPPublicKey)ref[0];
              }
            }
            if (FLastSecret != null) {
              addSecretKey(FLastSecret);
              {
                Object[] ref = { FLastSecret };
                SBUtils.freeAndNil(ref);
                FLastSecret = (TElPGPSecretKey)ref[0];
              }
            }
            {
              // Look-ahead is cleared before scanning for the next block, so an old byte is not
              // replayed.
              byte[][] ref = { null };
              system.fpc_initialize_array_dynarr(ref,0);
              ref[0] = FSpool;
              SBUtils.setLength(ref, 0);
              FSpool = ref[0];
            };
            TSBBoolean.assign(false).fpcDeepCopy(_V.Last);
            // skip to the next '-' that may start another armored block
            do {
              {
                byte[][] bRef = { null };
                system.fpc_initialize_array_dynarr(bRef,0);
                bRef[0] = _V.B;
                int[] writtenRef = { _V.Written };
                FOnRead.invoke(this, null, bRef, 1, writtenRef, _V.Last);
                _V.B = bRef[0];
                _V.Written = writtenRef[0];
              }
              // When a read yields nothing, the byte is zeroed so a stale '-' cannot end the scan.
              if (_V.Written == 0)
                _V.B[0] = 0;
            } while (!TSBBoolean.or(_V.B[0] == 45, _V.Last));
            // The '-' just read starts the next armor line, so it is spooled for onSelfRead to
            // replay first.
            if (_V.Written > 0) {
              {
                byte[][] ref = { null };
                system.fpc_initialize_array_dynarr(ref,0);
                ref[0] = FSpool;
                SBUtils.setLength(ref, 1);
                FSpool = ref[0];
              };
              FSpool[0] = _V.B[0];
            }
          } while (!TSBBoolean.assign(_V.Last));
        }
        else {
          // Binary path: the processor reads FOnRead directly in synchronous mode, and onPacket
          // builds the keys.
          FProcessor.setOnRead(FOnRead);
          FLastPublic = null;
          FLastSecret = null;
          FProcessor.setAsyncMode(false);
          FProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onPacket", new Class[] { TObject.class, byte.class, Class.forName("[LObnoRix.PGP.TElPGPEntity;"), TSBBoolean.class }));
          FProcessor.process(null, null);
          // Flushes the final key, which no following key packet triggered.
          if (FLastPublic != null) {
            addPublicKey(FLastPublic);
            {
              Object[] ref = { FLastPublic };
              SBUtils.freeAndNil(ref);
              FLastPublic = (TElPGPPublicKey)ref[0];
            }
          }
          if (FLastSecret != null) {
            addSecretKey(FLastSecret);
            {
              Object[] ref = { FLastSecret };
              SBUtils.freeAndNil(ref);
              FLastSecret = (TElPGPSecretKey)ref[0];
            }
          }
        }
      }
      finally {
        // Released in every case, so a failed load does not hold the write lock.
        FSharedResource.done();
        {
          byte[][] ref = { null };
          system.fpc_initialize_array_dynarr(ref,0);
          ref[0] = _V.B;
          SBUtils.releaseArray(ref);
          _V.B = ref[0];
        };
      }
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }

  // Reads up to the first packet tag byte or '-'; the byte read is kept in FSpool.
  // Returns true when the data starts with an armor line.
  public static final boolean isKeyArmored(LoadVars _V) {
    boolean result;
    result = false;
    // No read handler means nothing can be peeked; the result stays false.
    if (_V.owner.FOnRead.method.code == null)
      return result;
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = _V.owner.FSpool;
      SBUtils.setLength(ref, 0);
      _V.owner.FSpool = ref[0];
    };
    // Last is reset so the loop below does not stop at once on a flag left from an earlier read.
    TSBBoolean.assign(false).fpcDeepCopy(_V.Last);
    {
      // One-byte buffer, since each read asks for a single byte.
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = _V.B;
      SBUtils.setLength(ref, 1);
      _V.B = ref[0];
    };
    do {
      {
        byte[][] bRef = { null };
        system.fpc_initialize_array_dynarr(bRef,0);
        bRef[0] = _V.B;
        int[] writtenRef = { _V.Written };
        _V.owner.FOnRead.invoke(_V.owner, null, bRef, 1, writtenRef, _V.Last);
        _V.B = bRef[0];
        _V.Written = writtenRef[0];
      }
      if (_V.Written == 0)
        _V.B[0] = 0;
    } while (!TSBBoolean.or(((_V.B[0] & 0xff) & 0x80 & 0xff) == 128 || (_V.B[0] & 0xff) == 45, _V.Last));
    // If the data ended before either kind of byte was found, nothing is spooled and the result is
    // false.
    if (_V.Written <= 0)
      return result;
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = _V.owner.FSpool;
      SBUtils.setLength(ref, 1);
      _V.owner.FSpool = ref[0];
    };
    // The consumed byte is kept so that onSelfRead returns it again and no data is lost.
    _V.owner.FSpool[0] = _V.B[0];
    result = (_V.B[0] & 0xff) == 45;
    return result;
  }

  /**
   * State shared by load and isKeyArmored: the one-byte read buffer, the count from the last read,
   * the Last flag and the owning keyring.
   */
  public static class LoadVars {
    TSBBoolean Last;
    byte[] B;
    int Written;
    TElPGPKeyring owner;
  }

  /**
   * Writes every public index through FOnWrite, so the public parts of the secret keys are written
   * as well. It returns without writing when FOnWrite is empty. With Armor, the keys write into
   * FMiddleSpool through onKeyWrite, and the armoring stream pulls from it and writes the armored
   * text to FOnWrite. Without armor, each key writes to FOnWrite directly.
   */
  protected final void savePublic(boolean Armor) {
    try {
      int I;
      short Flags;
      if (FOnWrite.method.code == null)
        return;
      try {
        FSharedResource.waitToRead();
        if (Armor) {
          ((TElPGPArmoringStream)FArmoringStream).setOnRead(new TSBPGPReadEvent(this, "onStreamRead", new Class[] { TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
          ((TElPGPArmoringStream)FArmoringStream).setOnWrite(FOnWrite);
          // An empty FArmorBoundary falls back to the public key block name.
          if ((((FArmorBoundary == null) ? 0 : FArmorBoundary.length())) != 0)
            ((TElPGPArmoringStream)FArmoringStream).setBoundary(FArmorBoundary);
          else
            ((TElPGPArmoringStream)FArmoringStream).setBoundary("PGP PUBLIC KEY BLOCK");
          ((TElPGPArmoringStream)FArmoringStream).getHeaders().clear();
          // Headers are cleared first, so output from an earlier save does not carry over.
          if ((FArmorHeaders.getCount() != 0))
            ((TElPGPArmoringStream)FArmoringStream).getHeaders().assign(FArmorHeaders);
          else
            ((TElPGPArmoringStream)FArmoringStream).getHeaders().add("Version: ObnoRix 15");
          // The flag and queue are reset before the armoring stream starts, so it does not see a
          // finished, non-empty input.
          FStreamFinished = false;
          {
            byte[][] ref = { null };
            system.fpc_initialize_array_dynarr(ref,0);
            ref[0] = FMiddleSpool;
            SBUtils.setLength(ref, 0);
            FMiddleSpool = ref[0];
          };
          ((TElPGPArmoringStream)FArmoringStream).process(null, null);
          int last = getPublicCount() - 1;
          for (I = 0; I <= last; I++) {
            // Each key's own write event is pointed at onKeyWrite, so its bytes are armored.
            new TSBPGPWriteEvent(this, "onKeyWrite", new Class[] { TObject.class, TObject.class, Class.forName("[B"), int.class, int.class }).fpcDeepCopy(getPublicKeys(I).FOnWrite);
            // The key's flags are saved, bit 4 is forced to match the keyring's trust setting for
            // this save, and then restored. Example: flags 6 with trust off gives 6 & ~4 = 2
            // during the save, then 6 again.
            Flags = (short)(getPublicKeys(I).FWriteFlags & 0xff);
            if (!getWriteTrust())
              getPublicKeys(I).FWriteFlags = (byte)(Flags & ~4 & 0xff);
            else
              getPublicKeys(I).FWriteFlags = (byte)((Flags | 4) & 0xff);
            getPublicKeys(I).save();
            getPublicKeys(I).FWriteFlags = (byte)(Flags);
          }
          // All keys are queued, so the end of input is signalled and the armoring stream is
          // pumped until the queue is empty and the trailer can be written.
          FStreamFinished = true;
          do {
            ((TElPGPArmoringStream)FArmoringStream).dataAvailable();
          } while (!((((FMiddleSpool != null) ? FMiddleSpool.length : 0) == 0)));
        }
        else {
          // Same flag handling as the armored loop, with each key writing straight to FOnWrite.
          int last = getPublicCount() - 1;
          for (I = 0; I <= last; I++) {
            ((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(getPublicKeys(I).FOnWrite);
            Flags = (short)(getPublicKeys(I).FWriteFlags & 0xff);
            if (!getWriteTrust())
              getPublicKeys(I).FWriteFlags = (byte)(Flags & ~4 & 0xff);
            else
              getPublicKeys(I).FWriteFlags = (byte)((Flags | 4) & 0xff);
            getPublicKeys(I).save();
            getPublicKeys(I).FWriteFlags = (byte)(Flags);
          }
        }
      }
      finally {
        FSharedResource.done();
      }
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Writes every secret key through FOnWrite, armored or not, in the same way as savePublic, but
   * over the secret list only. Besides the trust bit, it sets bit 1 of each key's flags when
   * FSaveSecretKeySignatures is false, and restores the flags after the save. Example: flags 4,
   * trust on and signatures off give 4 | 4 = 4, then 4 | 1 = 5 during the save, then 4 again.
   */
  protected final void saveSecret(boolean Armor) {
    try {
      int I;
      short Flags;
      if (FOnWrite.method.code == null)
        return;
      try {
        FSharedResource.waitToRead();
        if (Armor) {
          ((TElPGPArmoringStream)FArmoringStream).setOnRead(new TSBPGPReadEvent(this, "onStreamRead", new Class[] { TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
          ((TElPGPArmoringStream)FArmoringStream).setOnWrite(FOnWrite);
          // An empty FArmorBoundary falls back to the private key block name.
          if ((((FArmorBoundary == null) ? 0 : FArmorBoundary.length())) != 0)
            ((TElPGPArmoringStream)FArmoringStream).setBoundary(FArmorBoundary);
          else
            ((TElPGPArmoringStream)FArmoringStream).setBoundary("PGP PRIVATE KEY BLOCK");
          ((TElPGPArmoringStream)FArmoringStream).getHeaders().clear();
          if ((FArmorHeaders.getCount() != 0))
            ((TElPGPArmoringStream)FArmoringStream).getHeaders().assign(FArmorHeaders);
          else
            ((TElPGPArmoringStream)FArmoringStream).getHeaders().add("Version: ObnoRix 15");
          FStreamFinished = false;
          {
            byte[][] ref = { null };
            system.fpc_initialize_array_dynarr(ref,0);
            ref[0] = FMiddleSpool;
            SBUtils.setLength(ref, 0);
            FMiddleSpool = ref[0];
          };
          ((TElPGPArmoringStream)FArmoringStream).process(null, null);
          // Counts the list directly; the non-armored branch uses getSecretCount, which gives the
          // same number.
          int last = FSecretList.getCount() - 1;
          for (I = 0; I <= last; I++) {
            Flags = (short)(getSecretKeys(I).getWriteFlags() & 0xff);
            if (!getWriteTrust())
              getSecretKeys(I).setWriteFlags((byte)(Flags & ~4 & 0xff));
            else
              getSecretKeys(I).setWriteFlags((byte)((Flags | 4) & 0xff));
            // Applied after the trust bit, so both adjustments are in place when save runs.
            if (!FSaveSecretKeySignatures)
              getSecretKeys(I).setWriteFlags((byte)((getSecretKeys(I).getWriteFlags() & 0xff | 1) & 0xff));
            new TSBPGPWriteEvent(this, "onKeyWrite", new Class[] { TObject.class, TObject.class, Class.forName("[B"), int.class, int.class }).fpcDeepCopy(getSecretKeys(I).FOnWrite);
            getSecretKeys(I).save();
            getSecretKeys(I).setWriteFlags((byte)(Flags));
          }
          // Marks the end of input, then drains the queue so the armor trailer follows the last
          // key.
          FStreamFinished = true;
          do {
            ((TElPGPArmoringStream)FArmoringStream).dataAvailable();
          } while (!((((FMiddleSpool != null) ? FMiddleSpool.length : 0) == 0)));
        }
        else {
          int last = getSecretCount() - 1;
          for (I = 0; I <= last; I++) {
            Flags = (short)(getSecretKeys(I).getWriteFlags() & 0xff);
            if (!getWriteTrust())
              getSecretKeys(I).setWriteFlags((byte)(Flags & ~4 & 0xff));
            else
              getSecretKeys(I).setWriteFlags((byte)((Flags | 4) & 0xff));
            if (!FSaveSecretKeySignatures)
              getSecretKeys(I).setWriteFlags((byte)((getSecretKeys(I).getWriteFlags() & 0xff | 1) & 0xff));
            ((FpcBaseProcVarType)FOnWrite).fpcDeepCopy(getSecretKeys(I).FOnWrite);
            getSecretKeys(I).save();
            getSecretKeys(I).setWriteFlags((byte)(Flags));
          }
        }
      }
      finally {
        FSharedResource.done();
      }
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Number of public indexes: standalone public keys plus secret keys. Example: 3 public and 2
   * secret keys give 5, and indexes 3 and 4 are the public parts of secret keys 0 and 1.
   */
  public final int getPublicCount() {
    int result = 0;
    try {
      FSharedResource.waitToRead();
      result = FSecretList.getCount() + FPublicList.getCount();
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Number of secret keys only.
   */
  public final int getSecretCount() {
    int result = 0;
    try {
      FSharedResource.waitToRead();
      result = FSecretList.getCount();
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Bit 4 of FWriteFlags; savePublic and saveSecret copy it into each key's flags while saving.
   */
  public final boolean getWriteTrust() {
    boolean result = false;
    result = !((FWriteFlags & 4) == 0);
    return result;
  }

  /**
   * Only bit 4 changes; other flag bits are kept.
   */
  public final void setWriteTrust(boolean Value) {
    if (!Value)
      FWriteFlags &= ~4;
    else
      FWriteFlags |= 4;
  }

  // Indexes past the public list address the public parts of the secret keys.
  public final TElPGPPublicKey getPublicKeys(int Index) {
    // Example: with 3 public and 2 secret keys, index 4 returns secret key 1's public part, and
    // index 5 returns null.
    TElPGPPublicKey result;
    result = null;
    try {
      FSharedResource.waitToRead();
      // A negative Index also returns null, because the public count then exceeds Index.
      if (Index < 0 || FPublicList.getCount() <= Index) {
        if ((FPublicList.getCount() > Index) || FSecretList.getCount() + FPublicList.getCount() <= Index)
          return result;
        result = ((TElPGPSecretKey)FSecretList.getItem(Index - FPublicList.getCount())).getPublicKey();
        return result;
      }
      result = (TElPGPPublicKey)FPublicList.getItem(Index);
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Returns null for an index outside the secret list.
   */
  public final TElPGPSecretKey getSecretKeys(int Index) {
    TElPGPSecretKey result;
    result = null;
    try {
      FSharedResource.waitToRead();
      if (Index < 0 || FSecretList.getCount() <= Index)
        return result;
      result = (TElPGPSecretKey)FSecretList.getItem(Index);
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Owner is not used here. Write trust starts enabled, and the armor boundary starts empty, so
   * the save methods use their default names.
   */
  public TElPGPKeyring(TObject Owner) {
    super();
    FOnWrite = new TSBPGPWriteEvent();
    FOnRead = new TSBPGPReadEvent();
    FPublicList = new ArrayList();
    FSecretList = new ArrayList();
    FProcessor = new TElPGPStreamProcessor();
    FSaveSecretKeySignatures = false;
    FStream = new TElPGPDearmoringStream();
    FArmoringStream = new TElPGPArmoringStream();
    FSharedResource = new TElSharedResource();
    FArmorBoundary = "";
    FArmorHeaders = new TElStringList();
    setWriteTrust(true);
  }

  public TElPGPKeyring() {
    this(null);
  }

  /**
   * Frees every key in both lists before freeing the lists, then the processor, both streams, the
   * headers and the lock, and then releases the spool buffers.
   */
  @Override
  public void Destroy() {
    int i;
    int last = FPublicList.getCount() - 1;
    for (i = 0; i <= last; i++)
      ((TElPGPPublicKey)FPublicList.getItem(i)).Free();
    last = FSecretList.getCount() - 1;
    for (i = 0; i <= last; i++)
      ((TElPGPSecretKey)FSecretList.getItem(i)).Free();
    {
      Object[] ref = { FPublicList };
      SBUtils.freeAndNil(ref);
      FPublicList = (ArrayList)ref[0];
    }
    {
      Object[] ref = { FSecretList };
      SBUtils.freeAndNil(ref);
      FSecretList = (ArrayList)ref[0];
    }
    {
      Object[] ref = { FProcessor };
      SBUtils.freeAndNil(ref);
      FProcessor = (TElPGPStreamProcessor)ref[0];
    }
    {
      Object[] ref = { FStream };
      SBUtils.freeAndNil(ref);
      FStream = (TObject)ref[0];
    }
    {
      Object[] ref = { FArmoringStream };
      SBUtils.freeAndNil(ref);
      FArmoringStream = (TObject)ref[0];
    }
    {
      Object[] ref = { FArmorHeaders };
      SBUtils.freeAndNil(ref);
      FArmorHeaders = (TElStringList)ref[0];
    }
    {
      Object[] ref = { FSharedResource };
      SBUtils.freeAndNil(ref);
      FSharedResource = (TElSharedResource)ref[0];
    }
    FActiveStream = null;
    FLastPublic = null;
    FLastSecret = null;
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = FSpool;
      SBUtils.releaseArray(ref);
      FSpool = ref[0];
    };
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = FMiddleSpool;
      SBUtils.releaseArray(ref);
      FMiddleSpool = ref[0];
    };
    {
      String[] ref = { null };
      system.fpc_initialize_array_unicodestring(ref,0);
      ref[0] = FArmorBoundary;
      SBUtils.releaseString((ref));
      FArmorBoundary = ref[0];
    };
    super.Destroy();
  }

  /**
   * Builds a temporary key from the certificate: a secret key when the certificate has a private
   * key, otherwise a public key. It adds the key through addSecretKey or addPublicKey, which store
   * a copy, then frees the temporary key in every case. Returns the index reported by the add
   * call.
   */
  public final int addX509Certificate(TElX509Certificate Certificate) {
    int result = 0;
    TElPGPSecretKey SKey;
    TElPGPPublicKey PKey;
    SKey = null;
    PKey = null;
    FSharedResource.waitToWrite();
    try {
      if (!Certificate.getPrivateKeyExists()) {
        PKey = new TElPGPPublicKey();
        try {
          PKey.assignFromX509(Certificate);
          result = addPublicKey(PKey);
        }
        finally {
          {
            Object[] ref = { PKey };
            SBUtils.freeAndNil(ref);
            PKey = (TElPGPPublicKey)ref[0];
          }
        }
      }
      else {
        SKey = new TElPGPSecretKey();
        try {
          SKey.assignFromX509(Certificate);
          result = addSecretKey(SKey);
        }
        finally {
          {
            Object[] ref = { SKey };
            SBUtils.freeAndNil(ref);
            SKey = (TElPGPSecretKey)ref[0];
          }
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Merges Key into the keyring and returns an index. Key is compared with every public index,
   * including the public parts of secret keys; on a match that key is updated in place and its
   * public index is returned. Otherwise a copy is appended to FPublicList and its index in that
   * list is returned. The caller keeps ownership of Key.
   */
  public final int addPublicKey(TElPGPPublicKey Key) {
    int result = 0;
    TElPGPPublicKey NewKey = null;
    int Index;
    NewKey = null;
    Index = 0;
    try {
      FSharedResource.waitToWrite();
      int last = getPublicCount() - 1;
      for (Index = 0; Index <= last; Index++) {
        if (((TElPGPCustomPublicKey)Key).compare(this.getPublicKeys(Index))) {
          this.getPublicKeys(Index).update(Key);
          result = Index;
          return result;
        }
      }
      NewKey = new TElPGPPublicKey();
      Key.assignTo(NewKey);
      result = FPublicList.add(NewKey);
      // The list now owns the copy.
      NewKey = null;
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Merges Key into the secret list and returns its index there. A matching secret key is updated
   * in place. Otherwise a copy is appended, and the first standalone public key matching the
   * copy's public part is merged into it and taken out of FPublicList. That shifts the public
   * indexes of later keys down by one. The caller keeps ownership of Key.
   */
  public final int addSecretKey(TElPGPSecretKey Key) {
    int result = 0;
    TElPGPSecretKey NewKey = null;
    int Index;
    NewKey = null;
    Index = 0;
    try {
      FSharedResource.waitToWrite();
      int last = getSecretCount() - 1;
      for (Index = 0; Index <= last; Index++) {
        if (((TElPGPCustomSecretKey)Key).compare(this.getSecretKeys(Index))) {
          this.getSecretKeys(Index).update(Key);
          result = Index;
          return result;
        }
      }
      NewKey = new TElPGPSecretKey();
      Key.assignTo(NewKey);
      result = FSecretList.add(NewKey);
      // a matching standalone public key is merged into the new secret key
      last = FPublicList.getCount() - 1;
      for (Index = 0; Index <= last; Index++) {
        if (((TElPGPPublicKey)FPublicList.getItem(Index)).compare(NewKey.getPublicKey())) {
          NewKey.getPublicKey().update((TElPGPPublicKey)FPublicList.getItem(Index));
          FPublicList.removeAt(Index);
          return result;
        }
      }
    }
    finally {
      NewKey = null;
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Finds the first public index whose key matches Key and removes it through the index overload.
   * Returns false when nothing matches.
   */
  public final boolean removePublicKey(TElPGPPublicKey Key, boolean RemoveSecretKeyIfExists) {
    boolean result = false;
    int Index;
    Index = 0;
    try {
      FSharedResource.waitToWrite();
      result = false;
      int last = getPublicCount() - 1;
      for (Index = 0; Index <= last; Index++) {
        if (((TElPGPCustomPublicKey)Key).compare(this.getPublicKeys(Index))) {
          result = removePublicKey(Index, RemoveSecretKeyIfExists);
          return result;
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * For an index in FPublicList, frees and removes that key and returns true. For an index in the
   * secret range, it returns true but removes the secret key only when RemoveSecretKeyIfExists is
   * set. A negative or too-large index returns false. Example: 3 public and 2 secret keys, Index 3
   * with the flag set, frees secret key 0.
   */
  public final boolean removePublicKey(int Index, boolean RemoveSecretKeyIfExists) {
    boolean result = false;
    try {
      FSharedResource.waitToWrite();
      result = true;
      if (Index < 0 || FPublicList.getCount() <= Index)
        result = false;
      if (result) {
        ((TElPGPPublicKey)FPublicList.getItem(Index)).Free();
        FPublicList.removeAt(Index);
      }
      else {
        result = false;
        if ((FPublicList.getCount() <= Index) && FSecretList.getCount() + FPublicList.getCount() > Index)
          result = true;
        if (result && RemoveSecretKeyIfExists) {
          ((TElPGPSecretKey)FSecretList.getItem(Index - FPublicList.getCount())).Free();
          FSecretList.removeAt(Index - FPublicList.getCount());
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Finds the first secret key matching Key and removes it by index; returns false when none
   * matches.
   */
  public final boolean removeSecretKey(TElPGPSecretKey Key) {
    boolean result = false;
    int Index;
    Index = 0;
    try {
      FSharedResource.waitToWrite();
      result = false;
      int last = FSecretList.getCount() - 1;
      for (Index = 0; Index <= last; Index++) {
        if (((TElPGPCustomSecretKey)Key).compare(this.getSecretKeys(Index))) {
          result = removeSecretKey(Index);
          return result;
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Frees and removes the key at Index; returns false without change when Index is outside the
   * secret list.
   */
  public final boolean removeSecretKey(int Index) {
    boolean result = false;
    try {
      FSharedResource.waitToWrite();
      result = true;
      if (Index < 0 || FSecretList.getCount() <= Index)
        result = false;
      if (result) {
        ((TElPGPSecretKey)FSecretList.getItem(Index)).Free();
        FSecretList.removeAt(Index);
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Frees every key before emptying the lists, since the lists own them.
   */
  public final void clear() {
    int i;
    i = 0;
    try {
      FSharedResource.waitToWrite();
      int last = FPublicList.getCount() - 1;
      for (i = 0; i <= last; i++)
        ((TElPGPPublicKey)FPublicList.getItem(i)).Free();
      ((java.util.ArrayList)FPublicList).clear();
      last = FSecretList.getCount() - 1;
      for (i = 0; i <= last; i++)
        ((TElPGPSecretKey)FSecretList.getItem(i)).Free();
      ((java.util.ArrayList)FSecretList).clear();
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * Loads keys from one or two streams. It throws EElLicenseError when the license lacks PGP, and
   * clears the keyring first when Clear is set. A stream already at its end is treated as null and
   * skipped. FOnRead is swapped for onSelfRead, and load runs once per stream with FActiveStream
   * set to it. Both streams are parsed the same way, so a key lands in the public or secret list
   * by its packet type, not by which stream held it.
   */
  public final void load(TElStream APublic, TElStream ASecret, boolean Clear) {
    try {
      TSBPGPReadEvent OldRead;
      OldRead = new TSBPGPReadEvent();
      SBUtils.checkLicenseKey();
      if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
      try {
        FSharedResource.waitToWrite();
        if (Clear)
          clear();
        if ((APublic != null) && APublic.getLength() <= APublic.getPosition())
          APublic = null;
        if ((ASecret != null) && ASecret.getLength() <= ASecret.getPosition())
          ASecret = null;
        ((FpcBaseProcVarType)FOnRead).fpcDeepCopy(OldRead);
        setOnRead(new TSBPGPReadEvent(this, "onSelfRead", new Class[] { TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class }));
        try {
          if (APublic != null) {
            FActiveStream = APublic;
            load();
          }
          if (ASecret != null) {
            FActiveStream = ASecret;
            load();
          }
        }
        finally {
          ((FpcBaseProcVarType)OldRead).fpcDeepCopy(FOnRead);
          FActiveStream = null;
        }
      }
      finally {
        FSharedResource.done();
      }
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Saves public keys to APublic and secret keys to ASecret; a null stream is skipped. It throws
   * EElLicenseError when the license lacks PGP. FOnWrite is temporarily replaced by onSelfWrite,
   * which writes to FActiveStream, and the caller's handler is restored afterwards.
   */
  public final void save(TElStream APublic, TElStream ASecret, boolean Armor) {
    try {
      TSBPGPWriteEvent OldWrite;
      OldWrite = new TSBPGPWriteEvent();
      SBUtils.checkLicenseKey();
      if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP))
        throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
      try {
        FSharedResource.waitToRead();
        ((FpcBaseProcVarType)getOnWrite()).fpcDeepCopy(OldWrite);
        setOnWrite(new TSBPGPWriteEvent(this, "onSelfWrite", new Class[] { TObject.class, TObject.class, Class.forName("[B"), int.class, int.class }));
        try {
          if (APublic != null) {
            FActiveStream = APublic;
            savePublic(Armor);
          }
          if (ASecret != null) {
            FActiveStream = ASecret;
            saveSecret(Armor);
          }
        }
        finally {
          ((FpcBaseProcVarType)OldWrite).fpcDeepCopy(FOnWrite);
          FActiveStream = null;
        }
      }
      finally {
        FSharedResource.done();
      }
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Opens each non-empty file name read-only and loads it as the public or secret stream. Clearing
   * happens once here, so the stream overload is called with Clear false and the first file's keys
   * are not wiped by the second load.
   */
  public final void load(String PublicKeysFile, String SecretKeysFile, boolean Clear) {
    TElFileStream F;
    F = null;
    try {
      FSharedResource.waitToWrite();
      if (Clear)
        clear();
      if (((PublicKeysFile == null) ? 0 : PublicKeysFile.length()) > 0) {
        F = new TElFileStream(PublicKeysFile, "r", false);
        try {
          load(F, null, false);
        }
        finally {
          {
            Object[] ref = { F };
            SBUtils.freeAndNil(ref);
            F = (TElFileStream)ref[0];
          }
        }
      }
      if (!SBStrUtils.stringIsEmpty(SecretKeysFile)) {
        F = new TElFileStream(SecretKeysFile, "r", false);
        try {
          load(null, F, false);
        }
        finally {
          {
            Object[] ref = { F };
            SBUtils.freeAndNil(ref);
            F = (TElFileStream)ref[0];
          }
        }
      }
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * Opens the public file every time and the secret file only when its name is non-empty; with no
   * secret stream, saveSecret is skipped. Both files are freed in every case.
   */
  public final void save(String PublicKeysFile, String SecretKeysFile, boolean Armor) {
    TElFileStream PubF;
    TElFileStream SecF;
    PubF = null;
    SecF = null;
    try {
      FSharedResource.waitToRead();
      PubF = new TElFileStream(PublicKeysFile, "rw", false);
      try {
        SecF = (((SecretKeysFile == null) ? 0 : SecretKeysFile.length()) != 0) ? new TElFileStream(SecretKeysFile, "rw", false) : null;
        try {
          save(PubF, SecF, Armor);
        }
        finally {
          if (SecF != null) {
            {
              Object[] ref = { SecF };
              SBUtils.freeAndNil(ref);
              SecF = (TElFileStream)ref[0];
            }
          }
        }
      }
      finally {
        {
          Object[] ref = { PubF };
          SBUtils.freeAndNil(ref);
          PubF = (TElFileStream)ref[0];
        }
      }
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * Wraps each InputStream in a memory stream and loads from those, so the stream overload sees
   * known lengths and positions.
   */
  public final void load(InputStream APublic, InputStream ASecret, boolean Clear) {
    TElMemoryStream MSPub;
    TElMemoryStream MSSec;
    MSPub = null;
    MSSec = null;
    MSPub = new TElMemoryStream(APublic);
    try {
      MSSec = new TElMemoryStream(ASecret);
      try {
        load(MSPub, MSSec, Clear);
      }
      finally {
        {
          Object[] ref = { MSSec };
          SBUtils.freeAndNil(ref);
          MSSec = (TElMemoryStream)ref[0];
        }
      }
    }
    finally {
      {
        Object[] ref = { MSPub };
        SBUtils.freeAndNil(ref);
        MSPub = (TElMemoryStream)ref[0];
      }
    }
  }

  /**
   * Saves into two memory streams first, then writes each buffer's first getSize bytes to the
   * matching OutputStream.
   */
  public final void save(OutputStream APublic, OutputStream ASecret, boolean Armor) {
    try {
      TElMemoryStream MSPub;
      TElMemoryStream MSSec;
      MSPub = null;
      MSSec = null;
      MSPub = new TElMemoryStream();
      try {
        MSSec = new TElMemoryStream();
        try {
          save(MSPub, MSSec, Armor);
          APublic.write(SBUtils.byteArrayToJByteArray(MSPub.getBuffer()), 0, (int)(((TElStream)MSPub).getSize()));
          ASecret.write(SBUtils.byteArrayToJByteArray(MSSec.getBuffer()), 0, (int)(((TElStream)MSSec).getSize()));
        }
        finally {
          {
            Object[] ref = { MSSec };
            SBUtils.freeAndNil(ref);
            MSSec = (TElMemoryStream)ref[0];
          }
        }
      }
      finally {
        {
          Object[] ref = { MSPub };
          SBUtils.freeAndNil(ref);
          MSPub = (TElMemoryStream)ref[0];
        }
      }
    }
    catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Adds copies of this keyring's keys to Dest: secret keys first, then only the standalone public
   * keys. The public parts of secret keys travel with their secret keys and are not added
   * separately. Dest's add methods merge keys it already holds.
   */
  public final void exportTo(TElPGPKeyring Dest) {
    int i;
    i = 0;
    try {
      FSharedResource.waitToRead();
      int last = FSecretList.getCount() - 1;
      for (i = 0; i <= last; i++)
        Dest.addSecretKey(this.getSecretKeys(i));
      last = FPublicList.getCount() - 1;
      for (i = 0; i <= last; i++)
        Dest.addPublicKey(this.getPublicKeys(i));
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * Converts KeyID with keyID2Array and searches public indexes and subkeys; StartIndex picks
   * which match to return.
   */
  public final TElFindPublicKeyByIDResult findPublicKeyByID(byte[] KeyID, int StartIndex) {
    TElFindPublicKeyByIDResult result = new TElFindPublicKeyByIDResult();
    byte[] ID;
    ID = new byte[0];
    ID = SBPGPUtils.keyID2Array(KeyID);
    internalFindPublicKeyByID(ID, StartIndex).fpcDeepCopy(result);
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = ID;
      SBUtils.releaseArray(ref);
      ID = ref[0];
    };
    return result;
  }

  public final TElFindSecretKeyByIDResult findSecretKeyByID(byte[] KeyID, int StartIndex) {
    TElFindSecretKeyByIDResult result = new TElFindSecretKeyByIDResult();
    byte[] ID;
    ID = new byte[0];
    ID = SBPGPUtils.keyID2Array(KeyID);
    internalFindSecretKeyByID(ID, StartIndex).fpcDeepCopy(result);
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = ID;
      SBUtils.releaseArray(ref);
      ID = ref[0];
    };
    return result;
  }

  /**
   * Treats KeyID as hex text, optionally prefixed with 0x, decodes it and searches like the byte
   * overload.
   */
  public final TElFindPublicKeyByIDResult findPublicKeyByID(String KeyID, int StartIndex) {
    TElFindPublicKeyByIDResult result = new TElFindPublicKeyByIDResult();
    byte[] ID;
    String S;
    ID = new byte[0];
    S = "";
    if (!SBStrUtils.stringStartsWith(KeyID, "0x"))
      S = KeyID;
    else
      S = SBStrUtils.stringSubstring(KeyID, 3);
    ID = SBEncoding.base16DecodeString(S);
    internalFindPublicKeyByID(ID, StartIndex).fpcDeepCopy(result);
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = ID;
      SBUtils.releaseArray(ref);
      ID = ref[0];
    };
    {
      String[] ref = { null };
      system.fpc_initialize_array_unicodestring(ref,0);
      ref[0] = S;
      SBUtils.releaseString((ref));
      S = ref[0];
    };
    return result;
  }

  /**
   * Hex-text variant for secret keys, with the same prefix handling as the public search.
   */
  public final TElFindSecretKeyByIDResult findSecretKeyByID(String KeyID, int StartIndex) {
    TElFindSecretKeyByIDResult result = new TElFindSecretKeyByIDResult();
    byte[] ID;
    String S;
    ID = new byte[0];
    S = "";
    if (!SBStrUtils.stringStartsWith(KeyID, "0x"))
      S = KeyID;
    else
      S = SBStrUtils.stringSubstring(KeyID, 3);
    ID = SBEncoding.base16DecodeString(S);
    internalFindSecretKeyByID(ID, StartIndex).fpcDeepCopy(result);
    {
      byte[][] ref = { null };
      system.fpc_initialize_array_dynarr(ref,0);
      ref[0] = ID;
      SBUtils.releaseArray(ref);
      ID = ref[0];
    };
    {
      String[] ref = { null };
      system.fpc_initialize_array_unicodestring(ref,0);
      ref[0] = S;
      SBUtils.releaseString((ref));
      S = ref[0];
    };
    return result;
  }

  // Counts all matches and returns the match number StartIndex.
  public final TElFindPublicKeyByIDResult internalFindPublicKeyByID(byte[] KeyID, int StartIndex) {
    TElFindPublicKeyByIDResult result = new TElFindPublicKeyByIDResult();
    byte[] Tmp;
    int I, J;
    byte[] TmpArr;
    Tmp = new byte[8];
    TmpArr = new byte[0];
    I = 0;
    J = 0;
    TmpArr = SBUtils.emptyArray();
    try {
      FSharedResource.waitToRead();
      result.Total = 0;
      result.Key = null;
      int lastI = getPublicCount() - 1;
      for (I = 0; I <= lastI; I++) {
        // keyID is copied into the 8-byte Tmp before conversion, so each comparison uses the same
        // form.
        system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)this.getPublicKeys(I)).keyID(), Tmp, -1, -1);
        TmpArr = SBPGPUtils.keyID2Array(Tmp);
        if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
          result.Total++;
          if (StartIndex != 0 || (result.Key != null))
            StartIndex--;
          else
            result.Key = this.getPublicKeys(I);
        }
        int lastJ = this.getPublicKeys(I).getSubkeyCount() - 1;
        for (J = 0; J <= lastJ; J++) {
          system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)this.getPublicKeys(I).getSubkey(J)).keyID(), Tmp, -1, -1);
          TmpArr = SBPGPUtils.keyID2Array(Tmp);
          if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
            result.Total++;
            if (StartIndex != 0 || (result.Key != null))
              StartIndex--;
            else
              result.Key = this.getPublicKeys(I).getSubkey(J);
          }
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Same counting and selection as the public search, over the secret list and the subkeys of each
   * secret key.
   */
  public final TElFindSecretKeyByIDResult internalFindSecretKeyByID(byte[] KeyID, int StartIndex) {
    TElFindSecretKeyByIDResult result = new TElFindSecretKeyByIDResult();
    byte[] Tmp;
    int I, J;
    byte[] TmpArr;
    Tmp = new byte[8];
    TmpArr = new byte[0];
    I = 0;
    J = 0;
    TmpArr = SBUtils.emptyArray();
    try {
      FSharedResource.waitToRead();
      result.Total = 0;
      result.Key = null;
      int lastI = FSecretList.getCount() - 1;
      for (I = 0; I <= lastI; I++) {
        system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)this.getSecretKeys(I)).keyID(), Tmp, -1, -1);
        TmpArr = SBPGPUtils.keyID2Array(Tmp);
        if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
          result.Total++;
          // Equivalent to the public search's condition written the other way round: the first
          // match seen with StartIndex at 0 is kept, and later matches only lower StartIndex.
          if (StartIndex == 0 && (result.Key == null))
            result.Key = this.getSecretKeys(I);
          else
            StartIndex--;
        }
        int lastJ = this.getSecretKeys(I).getSubkeyCount() - 1;
        for (J = 0; J <= lastJ; J++) {
          system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)this.getSecretKeys(I).getSubkey(J)).keyID(), Tmp, -1, -1);
          TmpArr = SBPGPUtils.keyID2Array(Tmp);
          if (SBPGPUtils.compareKeyIDArrays(TmpArr, KeyID)) {
            result.Total++;
            if (StartIndex == 0 && (result.Key == null))
              result.Key = this.getSecretKeys(I).getSubkey(J);
            else
              StartIndex--;
          }
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Returns the first primary key or subkey, in public index order, whose fingerprint equals FP,
   * or null when none does.
   */
  public final TElPGPCustomPublicKey findPublicKeyByFP(byte[] FP) {
    TElPGPCustomPublicKey result;
    int i, j;
    i = 0;
    j = 0;
    result = null;
    int lastI = getPublicCount() - 1;
    for (i = 0; i <= lastI; i++) {
      if (SBPGPUtils.compareKeyFP(FP, ((TElPGPCustomPublicKey)this.getPublicKeys(i)).keyFP())) {
        result = this.getPublicKeys(i);
        return result;
      }
      int lastJ = this.getPublicKeys(i).getSubkeyCount() - 1;
      for (j = 0; j <= lastJ; j++) {
        if (SBPGPUtils.compareKeyFP(FP, ((TElPGPCustomPublicKey)this.getPublicKeys(i).getSubkey(j)).keyFP())) {
          result = this.getPublicKeys(i).getSubkey(j);
          return result;
        }
      }
    }
    return result;
  }

  /**
   * Returns the first secret key or secret subkey whose fingerprint equals FP, or null.
   */
  public final TElPGPCustomSecretKey findSecretKeyByFP(byte[] FP) {
    TElPGPCustomSecretKey result;
    int i, j;
    i = 0;
    j = 0;
    result = null;
    int lastI = getSecretCount() - 1;
    for (i = 0; i <= lastI; i++) {
      if (SBPGPUtils.compareKeyFP(FP, ((TElPGPCustomSecretKey)this.getSecretKeys(i)).keyFP())) {
        result = this.getSecretKeys(i);
        return result;
      }
      int lastJ = this.getSecretKeys(i).getSubkeyCount() - 1;
      for (j = 0; j <= lastJ; j++) {
        if (SBPGPUtils.compareKeyFP(FP, ((TElPGPCustomSecretKey)this.getSecretKeys(i).getSubkey(j)).keyFP())) {
          result = this.getSecretKeys(i).getSubkey(j);
          return result;
        }
      }
    }
    return result;
  }

  /**
   * Returns the first public index at or after StartIndex that has a user ID matching Address by
   * userIDCorrespondsToEmail, or -1. The index can fall in the secret range, so pass it to
   * getPublicKeys, not to the list.
   */
  public final int findPublicKeyByEmailAddress(String Address, int StartIndex) {
    int result = 0;
    int I, J;
    I = 0;
    J = 0;
    try {
      FSharedResource.waitToRead();
      result = -1;
      int lastI = getPublicCount() - 1;
      for (I = StartIndex; I <= lastI; I++) {
        int lastJ = getPublicKeys(I).getUserIDCount() - 1;
        for (J = 0; J <= lastJ; J++) {
          if (SBPGPUtils.userIDCorrespondsToEmail(getPublicKeys(I).getUserID(J).getName(), Address)) {
            result = I;
            return result;
          }
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Returns the first secret index at or after StartIndex whose public part has a user ID matching
   * Address, or -1.
   */
  public final int findSecretKeyByEmailAddress(String Address, int StartIndex) {
    int result = 0;
    int I, J;
    I = 0;
    J = 0;
    try {
      FSharedResource.waitToRead();
      result = -1;
      int lastI = getSecretCount() - 1;
      for (I = StartIndex; I <= lastI; I++) {
        int lastJ = getSecretKeys(I).getPublicKey().getUserIDCount() - 1;
        for (J = 0; J <= lastJ; J++) {
          if (SBPGPUtils.userIDCorrespondsToEmail(getSecretKeys(I).getPublicKey().getUserID(J).getName(), Address)) {
            result = I;
            return result;
          }
        }
      }
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Same search without adding subkeys of keys matched by user ID.
   */
  public final void listKeys(boolean PublicOnly, String Template, ArrayList ListOfKeys) {
    listKeys(PublicOnly, Template, false, ListOfKeys);
  }

  // Template is either a plain value or "name=value" with name userid, fp, fingerprint or keyid.
  public final void listKeys(boolean PublicOnly, String Template, boolean IncludeSubkeysMatchingUserIDTemplateInResult, ArrayList ListOfKeys) {
    // Clears ListOfKeys and fills it with keys matching one template. Without a name, all three
    // checks run. With a name, only that check runs, and an unknown name matches nothing. When
    // PublicOnly is false, only secret keys are searched; when true, every public index is
    // searched, including the public parts of secret keys. Value comparisons ignore case.
    ListKeysVars _V;
    String Name;
    _V = new ListKeysVars();
    _V.IncludeSubkeysMatchingUserIDTemplateInResult = IncludeSubkeysMatchingUserIDTemplateInResult;
    Name = "";
    _V.Value = "";
    _V.KeyOnly = false;
    _V.owner = this;
    _V.PublicOnly = PublicOnly;
    _V.ListOfKeys = ListOfKeys;
    ((java.util.ArrayList)_V.ListOfKeys).clear();
    boolean split;
    {
      String[] nameRef = { null };
      system.fpc_initialize_array_unicodestring(nameRef,0);
      String[] valueRef = { null };
      system.fpc_initialize_array_unicodestring(valueRef,0);
      split = SBStrUtils.stringSplitPV(Template, nameRef, valueRef);
      Name = nameRef[0];
      _V.Value = valueRef[0];
    }
    // A template without "=" is used whole as the value, while "name=" with an empty value returns
    // an empty list.
    if (!split)
      _V.Value = Template;
    else if (SBStrUtils.stringIsEmpty(_V.Value))
      return;
    // A value longer than 8 characters starting with 0x or 0X is taken as a key ID. Example:
    // "0x1234ABCD" becomes "1234ABCD", and only checkKeyID can match it, since the other checks
    // return when KeyOnly is set.
    if ((((_V.Value == null) ? 0 : _V.Value.length())) > 8 && _V.Value.charAt(0) == '0' && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(system.fpc_uchar_to_unicodestr(_V.Value.charAt(1))), "x") == 0) {
      _V.Value = SBStrUtils.stringSubstring(_V.Value, 3);
      _V.KeyOnly = true;
    }
    else
      _V.KeyOnly = false;
    // Held until the finally block, so the checks see stable lists.
    FSharedResource.waitToRead();
    try {
      if (!SBStrUtils.stringIsEmpty(Name)) {
        if (system.fpc_unicodestr_compare_equal(Name, "userid") == 0)
          checkUserID(_V);
        else if (system.fpc_unicodestr_compare_equal(Name, "fp") == 0 || system.fpc_unicodestr_compare_equal(Name, "fingerprint") == 0)
          checkFingerprint(_V);
        else if (system.fpc_unicodestr_compare_equal(Name, "keyid") == 0)
          checkKeyID(_V);
      }
      else {
        checkKeyID(_V);
        checkFingerprint(_V);
        checkUserID(_V);
      }
    }
    finally {
      {
        String[] ref = { null };
        system.fpc_initialize_array_unicodestring(ref,0);
        ref[0] = Name;
        SBUtils.releaseString((ref));
        Name = ref[0];
      };
      {
        String[] ref = { null };
        system.fpc_initialize_array_unicodestring(ref,0);
        ref[0] = _V.Value;
        SBUtils.releaseString((ref));
        _V.Value = ref[0];
      };
      FSharedResource.done();
    }
  }

  /**
   * State shared by listKeys and its checks: the value to match, the key-ID-only flag, the search
   * scope, the output list, the subkey option and the keyring searched.
   */
  public static class ListKeysVars {
    String Value;
    boolean KeyOnly;
    boolean PublicOnly;
    ArrayList ListOfKeys;
    boolean IncludeSubkeysMatchingUserIDTemplateInResult;
    TElPGPKeyring owner;
  }

  /**
   * Case-insensitive equality; S1 must not be null.
   */
  public static final boolean sameText(ListKeysVars _V, String S1, String S2) {
    boolean result = false;
    result = S1.compareToIgnoreCase(S2) == 0;
    return result;
  }

  /**
   * Skips objects already present, so the same key found by several checks or templates appears
   * once.
   */
  public static final void addKey(ListKeysVars _V, TObject Obj) {
    if (((java.util.ArrayList)_V.ListOfKeys).indexOf(Obj) < 0)
      _V.ListOfKeys.add(Obj);
  }

  /**
   * Adds each key that has a user ID matching Value by userIDCorrespondsToEmail. After the first
   * matching user ID of a key, it moves on to the next key, adding that key's subkeys too when the
   * option is set.
   */
  public static final void checkUserID(ListKeysVars _V) {
    int i, j, k;
    i = 0;
    j = 0;
    k = 0;
    if (_V.KeyOnly)
      return;
    if (!_V.PublicOnly) {
      int lastI = _V.owner.getSecretCount() - 1;
      for (i = 0; i <= lastI; i++) {
        int lastJ = _V.owner.getSecretKeys(i).getPublicKey().getUserIDCount() - 1;
        for (j = 0; j <= lastJ; j++) {
          if (SBPGPUtils.userIDCorrespondsToEmail(_V.owner.getSecretKeys(i).getPublicKey().getUserID(j).getName(), _V.Value)) {
            addKey(_V, _V.owner.getSecretKeys(i));
            if (!_V.IncludeSubkeysMatchingUserIDTemplateInResult)
              break;
            int lastK = _V.owner.getSecretKeys(i).getSubkeyCount() - 1;
            for (k = 0; k <= lastK; k++)
              addKey(_V, _V.owner.getSecretKeys(i).getSubkey(k));
            break;
          }
        }
      }
    }
    else {
      int lastI = _V.owner.getPublicCount() - 1;
      for (i = 0; i <= lastI; i++) {
        int lastJ = _V.owner.getPublicKeys(i).getUserIDCount() - 1;
        for (j = 0; j <= lastJ; j++) {
          if (SBPGPUtils.userIDCorrespondsToEmail(_V.owner.getPublicKeys(i).getUserID(j).getName(), _V.Value)) {
            addKey(_V, _V.owner.getPublicKeys(i));
            if (!_V.IncludeSubkeysMatchingUserIDTemplateInResult)
              break;
            int lastK = _V.owner.getPublicKeys(i).getSubkeyCount() - 1;
            for (k = 0; k <= lastK; k++)
              addKey(_V, _V.owner.getPublicKeys(i).getSubkey(k));
            break;
          }
        }
      }
    }
  }

  /**
   * Adds each primary key or subkey whose fingerprint, as text from keyFP2Str, equals Value
   * ignoring case.
   */
  public static final void checkFingerprint(ListKeysVars _V) {
    int i, k;
    k = 0;
    i = 0;
    if (_V.KeyOnly)
      return;
    if (!_V.PublicOnly) {
      int lastI = _V.owner.getSecretCount() - 1;
      for (i = 0; i <= lastI; i++) {
        if (sameText(_V, _V.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomSecretKey)_V.owner.getSecretKeys(i)).keyFP())))
          addKey(_V, _V.owner.getSecretKeys(i));
        int lastK = _V.owner.getSecretKeys(i).getSubkeyCount() - 1;
        for (k = 0; k <= lastK; k++) {
          if (sameText(_V, _V.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomSecretKey)_V.owner.getSecretKeys(i).getSubkey(k)).keyFP())))
            addKey(_V, _V.owner.getSecretKeys(i).getSubkey(k));
        }
      }
    }
    else {
      int lastI = _V.owner.getPublicCount() - 1;
      for (i = 0; i <= lastI; i++) {
        if (sameText(_V, _V.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomPublicKey)_V.owner.getPublicKeys(i)).keyFP())))
          addKey(_V, _V.owner.getPublicKeys(i));
        int lastK = _V.owner.getPublicKeys(i).getSubkeyCount() - 1;
        for (k = 0; k <= lastK; k++) {
          if (sameText(_V, _V.Value, SBPGPUtils.keyFP2Str(((TElPGPCustomPublicKey)_V.owner.getPublicKeys(i).getSubkey(k)).keyFP())))
            addKey(_V, _V.owner.getPublicKeys(i).getSubkey(k));
        }
      }
    }
  }

  // Only 8 (short) or 16 (long) hex digit key IDs are matched.
  public static final void checkKeyID(ListKeysVars _V) {
    KeyIdVars _V1;
    byte[] Tmp;
    int i, k;
    _V1 = new KeyIdVars();
    Tmp = new byte[8];
    k = 0;
    i = 0;
    _V1.Is4 = false;
    _V1.parent = _V;
    if (((_V1.parent.Value == null) ? 0 : _V1.parent.Value.length()) == 8)
      _V1.Is4 = true;
    else if (((_V1.parent.Value == null) ? 0 : _V1.parent.Value.length()) == 16)
      _V1.Is4 = false;
    else
      return;
    if (!_V1.parent.PublicOnly) {
      int lastI = _V1.parent.owner.getSecretCount() - 1;
      for (i = 0; i <= lastI; i++) {
        // Primary keys and their subkeys are checked independently, so a subkey can be listed
        // without its primary key.
        system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)_V1.parent.owner.getSecretKeys(i)).keyID(), Tmp, -1, -1);
        if (isSameKey(_V1, Tmp))
          addKey(_V1.parent, _V1.parent.owner.getSecretKeys(i));
        int lastK = _V1.parent.owner.getSecretKeys(i).getSubkeyCount() - 1;
        for (k = 0; k <= lastK; k++) {
          system.fpc_copy_shallow_array(((TElPGPCustomSecretKey)_V1.parent.owner.getSecretKeys(i).getSubkey(k)).keyID(), Tmp, -1, -1);
          if (isSameKey(_V1, Tmp))
            addKey(_V1.parent, _V1.parent.owner.getSecretKeys(i).getSubkey(k));
        }
      }
    }
    else {
      int lastI = _V1.parent.owner.getPublicCount() - 1;
      for (i = 0; i <= lastI; i++) {
        system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)_V1.parent.owner.getPublicKeys(i)).keyID(), Tmp, -1, -1);
        if (isSameKey(_V1, Tmp))
          addKey(_V1.parent, _V1.parent.owner.getPublicKeys(i));
        int lastK = _V1.parent.owner.getPublicKeys(i).getSubkeyCount() - 1;
        for (k = 0; k <= lastK; k++) {
          system.fpc_copy_shallow_array(((TElPGPCustomPublicKey)_V1.parent.owner.getPublicKeys(i).getSubkey(k)).keyID(), Tmp, -1, -1);
          if (isSameKey(_V1, Tmp))
            addKey(_V1.parent, _V1.parent.owner.getPublicKeys(i).getSubkey(k));
        }
      }
    }
  }

  /**
   * Per-call state for checkKeyID: which key ID text form to compare, and the outer search state.
   */
  public static class KeyIdVars {
    boolean Is4;
    ListKeysVars parent;
  }

  /**
   * Formats Key with keyID2Str in the chosen form and compares it with Value, ignoring case.
   */
  public static final boolean isSameKey(KeyIdVars _V, byte[] Key) {
    boolean result = false;
    result = sameText(_V.parent, _V.parent.Value, SBPGPUtils.keyID2Str(Key, _V.Is4));
    return result;
  }

  /**
   * Same combined search without adding subkeys of keys matched by user ID.
   */
  public final void listKeys(boolean PublicOnly, String[] Templates, boolean IsAndCondition, ArrayList ListOfKeys) {
    listKeys(PublicOnly, Templates, IsAndCondition, false, ListOfKeys);
  }

  /**
   * Runs the single-template search for each template and combines the results in ListOfKeys. The
   * first template's hits seed the list. Later templates add new hits when IsAndCondition is
   * false, or drop keys they did not find when it is true. Example: A finds k1 and k2, B finds k2
   * and k3; OR gives k1, k2, k3 and AND gives k2. Null or empty Templates leave the list empty.
   */
  public final void listKeys(boolean PublicOnly, String[] Templates, boolean IsAndCondition, boolean IncludeSubkeysMatchingUserIDTemplateInResult, ArrayList ListOfKeys) {
    int i, k;
    ArrayList Lst;
    Lst = null;
    ((java.util.ArrayList)ListOfKeys).clear();
    Lst = new ArrayList();
    try {
      k = 0;
      i = 0;
      int lastI = (((Templates != null) ? Templates.length : 0)) - 1;
      for (i = 0; i <= lastI; i++) {
        // Lst is cleared and refilled by each single-template call, so it holds only this
        // template's hits.
        listKeys(PublicOnly, Templates[i], IncludeSubkeysMatchingUserIDTemplateInResult, Lst);
        if (i == 0) {
          int lastK = Lst.getCount() - 1;
          for (k = 0; k <= lastK; k++)
            ListOfKeys.add(Lst.getItem(k));
        }
        else {
          if (!IsAndCondition) {
            int lastK = Lst.getCount() - 1;
            for (k = 0; k <= lastK; k++) {
              if (((java.util.ArrayList)ListOfKeys).indexOf(Lst.getItem(k)) < 0)
                ListOfKeys.add(Lst.getItem(k));
            }
          }
          else {
            // Removes from the end, so the remaining indexes stay valid after each removeAt.
            for (k = ListOfKeys.getCount() - 1; k >= 0; k--) {
              if (((java.util.ArrayList)Lst).indexOf(ListOfKeys.getItem(k)) < 0)
                ListOfKeys.removeAt(k);
            }
          }
        }
        // An empty AND result cannot grow again, so the remaining templates are skipped.
        if (IsAndCondition && ListOfKeys.getCount() == 0)
          return;
      }
    }
    finally {
      {
        Object[] ref = { Lst };
        SBUtils.freeAndNil(ref);
        Lst = (ArrayList)ref[0];
      }
    }
  }

  /**
   * Prepares every public index, including the public parts of secret keys.
   */
  public final void prepareForEncryption(boolean MultiUse) {
    int i;
    i = 0;
    FSharedResource.waitToRead();
    try {
      int last = getPublicCount() - 1;
      for (i = 0; i <= last; i++)
        getPublicKeys(i).prepareForEncryption(MultiUse);
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * Prepares every secret key.
   */
  public final void prepareForSigning(boolean MultiUse) {
    int i;
    i = 0;
    FSharedResource.waitToRead();
    try {
      int last = getSecretCount() - 1;
      for (i = 0; i <= last; i++)
        getSecretKeys(i).prepareForSigning(MultiUse);
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * Cancels preparation on secret keys first, then on every public index.
   */
  public final void cancelPreparation() {
    int i;
    i = 0;
    FSharedResource.waitToRead();
    try {
      int last = getSecretCount() - 1;
      for (i = 0; i <= last; i++)
        getSecretKeys(i).cancelPreparation();
      last = getPublicCount() - 1;
      for (i = 0; i <= last; i++)
        getPublicKeys(i).cancelPreparation();
    }
    finally {
      FSharedResource.done();
    }
  }

  /**
   * True only when every key reports its operation finished; true for an empty keyring. The &&
   * short-circuits, so once one key reports false the later keys are not asked.
   */
  public final boolean asyncOperationFinished() {
    boolean result = false;
    int i;
    i = 0;
    result = true;
    FSharedResource.waitToRead();
    try {
      int last = getSecretCount() - 1;
      for (i = 0; i <= last; i++)
        result = result && this.getSecretKeys(i).asyncOperationFinished();
      last = getPublicCount() - 1;
      for (i = 0; i <= last; i++)
        result = result && this.getPublicKeys(i).asyncOperationFinished();
    }
    finally {
      FSharedResource.done();
    }
    return result;
  }

  /**
   * Empty by default, which makes the save methods use their own block names.
   */
  public String getArmorBoundary() {
    String result = "";
    result = FArmorBoundary;
    return result;
  }

  public void setArmorBoundary(String value) {
    FArmorBoundary = value;
  }

  /**
   * Returns the keyring's own list, so edits to it affect the next armored save.
   */
  public TElStringList getArmorHeaders() {
    TElStringList result = null;
    result = FArmorHeaders;
    return result;
  }

  public boolean getSaveSecretKeySignatures() {
    boolean result = false;
    result = FSaveSecretKeySignatures;
    return result;
  }

  public void setSaveSecretKeySignatures(boolean value) {
    FSaveSecretKeySignatures = value;
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at run time, so any throwable, checked or not, is
    // thrown as is. The RuntimeException return type lets callers write "throw rethrow(e)" to end
    // a method.
    throw (T) thrown;
  }

}
