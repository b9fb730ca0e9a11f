/*
 * Reads ZIP archives: open hands the work stream to a TElZipProcessor whose header and
 * central-directory callbacks, bound by method name in internalOpen, build a tree of
 * TElZipArchiveDirectoryEntry objects under getDirectory. Extraction walks that tree recursively
 * in internalExtract. For each file it seeks to the data, builds a chain of processing units in
 * FProcessingUnits (optional decryptor, decompressor, optional hashing unit) and pushes the
 * compressed bytes into the first unit in 65536-byte blocks. A compressed or encrypted central
 * directory is decoded through a similar chain whose output is spooled in FCentralDirectorySpool
 * and drained back to the processor. Events let callers supply output streams, passwords, private
 * keys and decisions on conflicts; open must come before any extraction, and close frees the
 * processor and any stream the reader opened.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBCustomFSAdapter;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElDiskFileSystemAdapter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRSAAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TElVFSOutputFileStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBFileShareMode;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSeekOrigin;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipReader extends TElBaseArchive
{
  /**
   * File-name part of the extraction mask; it is non-empty only while extract(String, String)
   * runs, which clears it again in its finally block.
   */
  protected String FFileMask;
  /**
   * Directory part of the same mask; when both mask fields are empty, every entry counts as
   * matching.
   */
  protected String FDirectoryMask;
  /**
   * Parser created anew by each internalOpen with its callbacks pointing back into this reader; it
   * is freed by close or when opening fails.
   */
  protected TElZipProcessor FZipProcessor;
  /**
   * Lets zipCentralFileHeaderLoaded read the certificate store and directory signature from the
   * first central header only; open(String, boolean) resets it before parsing.
   */
  protected boolean FFirstCentralHeaderLoaded;
  protected boolean FDirectoryCompressed;
  protected boolean FDirectoryEncrypted;
  /**
   * Read buffer that internalBeginExtraction sizes to 65536 bytes and that every block read
   * reuses.
   */
  protected byte[] FBuffer;
  protected String FExtractionPath;
  protected String FExtractionMask;
  /**
   * True when output goes to files under an extraction path rather than to event-supplied streams;
   * each extract overload sets it and extractContents clears it.
   */
  protected boolean FExtractingToPath;
  /**
   * Stream receiving the current entry's output; it is freed after the entry only when
   * FOwnExtractionStream is true.
   */
  protected TElStream FExtractionStream;
  /**
   * CRC-32 that internalFinishExtraction takes from the last non-hashing unit, compared afterwards
   * with the CRC stored for the entry.
   */
  protected int FExtractionCRC;
  /**
   * Compressed bytes of the current entry fed so far; the read loops stop once this reaches the
   * entry's compressed size.
   */
  protected long FProcessed;
  /**
   * Compressed sizes of entries finished during the current extract call; doProgress adds
   * FProcessed to it for the overall figure.
   */
  protected long FOverallProcessed;
  /**
   * Expected compressed total for the current call; it is reduced whenever an entry is vetoed,
   * skipped or ignored, so overall progress can still reach it.
   */
  protected long FOverallTotal;
  /**
   * Set by doExtractionStreamNeeded: true for files it created itself, false for streams from the
   * entry or from the event, which stay with their supplier.
   */
  protected boolean FOwnExtractionStream;
  /**
   * When true, failures inside the unit chain for encrypted entries are reported as an invalid
   * password, and the flag is passed on to old-style decrypting units.
   */
  protected boolean FIgnorePasswordCheck;
  /**
   * Answer given to archive errors when no OnArchiveError handler is set; both constructors make
   * it true.
   */
  protected boolean FIgnoreArchiveErrors;
  /**
   * Raised by a user "skip" choice while creating an output file or directory; internalExtract
   * clears it at the start of each entry.
   */
  protected boolean FSkipCurrentEntry;
  protected boolean FRestoreAttributes;
  protected String FPassword;
  protected String FArchiveComment;
  /**
   * Password bookkeeping for doPasswordNeeded: the last password handed out, and below it the last
   * one that got an entry or the central directory through.
   */
  protected String FLastTriedPassword;
  protected String FLastSucceededPassword;
  /**
   * Filled from certificate stores found in the first central header or the archive extra data
   * record, and searched by validateSignature.
   */
  protected TElCustomCertStorage FSigningCertificates;
  protected TElCustomCertStorage FEncryptingCertificates;
  /**
   * Ordered unit chain: index 0 receives the raw archive bytes, each unit feeds the next, and the
   * last one writes to the output stream or an output event.
   */
  protected ArrayList FProcessingUnits;
  /**
   * Digest over the central directory records; created when a directory signature is found and
   * finished in zipCentralDirectoryProcessed.
   */
  protected TElHashFunction FCentralDirHashFunction;
  /**
   * True once the central-directory chain has been finalized; after that
   * zipProcessCentralDirectory only drains what is left in the spool.
   */
  protected boolean FCentralDirectoryProcessed;
  /**
   * Decoded central-directory bytes waiting to go back to the processor; bytes are appended at the
   * end and consumed from the front.
   */
  protected byte[] FCentralDirectorySpool;
  /**
   * Flat list mirroring every entry added to the tree, kept in step by doEntryAdded and
   * doEntryRemoved.
   */
  protected ArrayList FArchiveEntries;
  protected String FFilenamesCharset;
  /**
   * Converter pair configured by setFilenamesCharset, one for each direction between the archive
   * charset and "unicode".
   */
  protected TPlConverter FFilenameToArchiveConverter;
  protected TPlConverter FFilenameFromArchiveConverter;
  protected boolean FCaseSensitiveFilenames;
  /**
   * When true, entries are decoded and checked but no output stream is requested; checkEntry sets
   * it for the duration of a check.
   */
  protected boolean FDiscardOutput;
  /**
   * The two check flags: set when a CRC mismatch is seen during a check, and true while checkEntry
   * runs.
   */
  protected boolean FArchiveCheckFailed;
  protected boolean FCheckingArchive;
  /**
   * Cache for getMimeType, filled by its first lookup that returns a non-empty value.
   */
  protected String FMimeType;
  protected TSBZipFilenameOriginPreference FFilenameOriginPreference;
  /**
   * Disk adapter that currentFSAdapter returns whenever FFileSystemAdapter is null.
   */
  protected TElCustomFileSystemAdapter FDefaultFSAdapter;
  protected TElCustomFileSystemAdapter FFileSystemAdapter;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  /**
   * Event holders; a handler counts as unset while its method.code is null, and each do* method
   * then falls back to its own default.
   */
  protected TSBZipExtractionStreamNeededEvent FOnExtractionStreamNeeded;
  protected TSBZipProgressEvent FOnProgress;
  protected TSBZipExtractionStartEvent FOnExtractionStart;
  protected TSBZipExtractionFinishedEvent FOnExtractionFinished;
  protected TSBZipExtractionMakeDirectoryEvent FOnExtractionMakeDirectory;
  protected TSBZipUserActionNeededEvent FOnUserActionNeeded;
  protected TSBZipPasswordNeededEvent FOnPasswordNeeded;
  protected TSBZipPrivateKeyNeededEvent FOnPrivateKeyNeeded;
  protected TSBZipArchiveErrorEvent FOnArchiveError;

  /**
   * Null or empty names are ignored, leaving the previous charset and converters untouched;
   * otherwise names are encoded from "unicode" to Value and decoded from Value back to "unicode".
   */
  public final void setFilenamesCharset(String Value) 
  {
    int Cnt;
    
    if ((Value == null)) 
    {
      Cnt = 0;
    }
    else 
    {
      Cnt = Value.length();
    }
;
    if (Cnt > 0) 
    {
      FFilenamesCharset = Value;
      FFilenameToArchiveConverter.setSrcCharsetName("unicode");
      FFilenameToArchiveConverter.setDstCharsetName(Value);
      FFilenameFromArchiveConverter.setSrcCharsetName(Value);
      FFilenameFromArchiveConverter.setDstCharsetName("unicode");
    }
  }

  /**
   * Encodes the name as UTF-16LE bytes, runs them through the to-archive converter and returns the
   * converted bytes; null or empty input gives an empty array without touching the converter.
   */
  protected final byte[] filenameToBytes(String Filename) 
  {
    byte[] result = new byte[0];
    AnsistringClass Buf = null;
    AnsistringClass Dst = null;
    int Sz;
    result = SBUtils.emptyArray();
    try 
    {
      if ((Filename == null)) 
      {
        Sz = 0;
      }
      else 
      {
        Sz = Filename.length();
      }
;
      // Only non-empty names reach the converter, so an empty name never produces converter
      // output.
      if (Sz != 0) 
      {
        Buf = SBUtils.ansiStringOfBytes(SBUtils.getBytesUTF16LEStr(Filename));
        AnsistringClass[] DstRef = new AnsistringClass[] {Dst};
        FFilenameToArchiveConverter.convert(Buf, DstRef, (short) 0);
        Dst = DstRef[0];
        result = SBUtils.bytesOfAnsiString(Dst);
        SBUtils.releaseString(new AnsistringClass[] {Dst});
        SBUtils.releaseString(new AnsistringClass[] {Buf});
      }
      else 
      {
        result = SBUtils.emptyArray();
      }
;
    }
    finally
    {
    }
    return result;
  }

  /**
   * Inverse of filenameToBytes: the raw header bytes go through the from-archive converter, and
   * its output is read back as UTF-16LE text; null or empty input gives "".
   */
  protected final String filenameFromBytes(byte[] Filename) 
  {
    String result = "";
    AnsistringClass Buf = null;
    AnsistringClass NewBuf = null;
    byte[] Tmp = new byte[0];
    result = "";
    Tmp = SBUtils.emptyArray();
    try 
    {
      if (((Filename != null ? Filename.length : 0)) != 0) 
      {
        AnsistringClass[] NewBufRef = new AnsistringClass[] {NewBuf};
        FFilenameFromArchiveConverter.convert(SBUtils.ansiStringOfBytes(Filename), NewBufRef, (short) 0);
        NewBuf = NewBufRef[0];
        Tmp = SBUtils.bytesOfAnsiString(NewBuf);
        // The byte count passed to getStringUTF16LE is the length of the converted string, not the
        // length of the input bytes.
        result = SBUtils.getStringUTF16LE(Tmp, 0, ((NewBuf == null) ? 0 : NewBuf.length()));
        SBUtils.releaseString(new AnsistringClass[] {NewBuf});
        SBUtils.releaseString(new AnsistringClass[] {Buf});
      }
      else 
      {
        result = "";
      }
;
    }
    finally
    {
    }
    return result;
  }

  /**
   * Parses the archive behind FWorkStream into the directory tree, resetting all per-archive state
   * first so a reader can be reopened.
   */
  protected final void internalOpen() 
  {
    TSBZipLocalFileHeaderLoadedEvent event1 = null;
    TSBZipCentralFileHeaderLoadedEvent event2 = null;
    TSBZipDataDescriptorLoadedEvent event3 = null;
    TSBZipFileDataEvent event4 = null;
    TNotifyEvent event5 = null;
    TNotifyEvent event6 = null;
    TSBZipCentralDirectoryProcessEvent event7 = null;
    TNotifyEvent event8 = null;
    TSBZipArchiveErrorEvent event9 = null;
    try 
    {
      new TSBArcZipInternalOpenVars();
      // The tree and its flat mirror are cleared together so entries from an earlier open do not
      // mix with the new ones.
      getDirectory().clear();
      FArchiveEntries.clear();
      FDirectoryCompressed = false;
      FDirectoryEncrypted = false;
      // Passwords remembered from a previous archive are dropped, so doPasswordNeeded does not
      // offer them first.
      FLastSucceededPassword = "";
      FLastTriedPassword = "";
      FCentralDirectoryProcessed = false;
      // A fresh processor per open, so no parsing state carries over from an earlier archive.
      FZipProcessor = new TElZipProcessor();
      // Each callback is bound by method name and an exact parameter list, so renaming one of the
      // zip* methods or changing its signature breaks this wiring.
      event1 = new TSBZipLocalFileHeaderLoadedEvent(this, "zipLocalFileHeaderLoaded", new Class[] {TObject.class, TElZipLocalFileHeader.class});
      FZipProcessor.setOnLocalFileHeaderLoaded(event1);
      event2 = new TSBZipCentralFileHeaderLoadedEvent(this, "zipCentralFileHeaderLoaded", new Class[] {TObject.class, TElZipCentralFileHeader.class});
      FZipProcessor.setOnCentralFileHeaderLoaded(event2);
      event3 = new TSBZipDataDescriptorLoadedEvent(this, "zipDataDescriptorLoaded", new Class[] {TObject.class, TElZipLocalFileHeader.class});
      FZipProcessor.setOnDataDescriptorLoaded(event3);
      event4 = new TSBZipFileDataEvent(this, "zipFileData", new Class[] {TObject.class, TElZipLocalFileHeader.class});
      FZipProcessor.setOnFileData(event4);
      event5 = new TNotifyEvent(this, "zipFileHeadersLoaded", new Class[] {TObject.class});
      FZipProcessor.setOnFileHeadersLoaded(event5);
      event6 = new TNotifyEvent(this, "zipCentralDirectoryFound", new Class[] {TObject.class});
      FZipProcessor.setOnCentralDirectoryFound(event6);
      // "[B", "[[B" and "[I" are the JVM class names for byte[], byte[][] and int[], matching the
      // parameters of zipProcessCentralDirectory.
      event7 = new TSBZipCentralDirectoryProcessEvent(this, "zipProcessCentralDirectory", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class, Class.forName("[[B"), int.class, Class.forName("[I")});
      FZipProcessor.setOnProcessCentralDirectory(event7);
      event8 = new TNotifyEvent(this, "zipCentralDirectoryProcessed", new Class[] {TObject.class});
      FZipProcessor.setOnCentralDirectoryProcessed(event8);
      event9 = new TSBZipArchiveErrorEvent(this, "zipArchiveError", new Class[] {TObject.class, int.class, String.class, TSBBoolean.class});
      FZipProcessor.setOnArchiveError(event9);
      // With this set, the processor reads the central directory; seekToEntryData loads a local
      // header later for any entry that lacks one.
      FZipProcessor.setUseCentralDirectory(true);
      try 
      {
        // process starts on the work stream, and dataAvailable is called until the processor
        // reports completion; all the callbacks fire inside these calls and fill the tree.
        FZipProcessor.process(FWorkStream);
        while (!FZipProcessor.getProcessed()) 
        {
          FZipProcessor.dataAvailable();
        }
;
        // FOpened is set only after the whole pass has succeeded.
        FOpened = true;
      }
      catch (Throwable ex)
      {
        // On failure the processor is freed and the partly built tree cleared before the error is
        // rethrown, so a failed open leaves no half-filled directory.
        Object[] ProcessorRef = new Object[] {FZipProcessor};
        SBUtils.freeAndNil(ProcessorRef);
        FZipProcessor = (TElZipProcessor) ProcessorRef[0];
        getDirectory().clear();
        FArchiveEntries.clear();
        throw ex;
      }
;
    }
    catch (Throwable ex)
    {
      // rethrow lets checked exceptions, such as ClassNotFoundException from Class.forName, pass
      // through a method that declares none.
      throw rethrow(ex);
    }
  }

  /**
   * Returns the smallest local header offset, compared unsigned, among the entries under Entry
   * whose central header was loaded, starting from CurVal and descending into subdirectories.
   * Example: CurVal 500 and children at 300 and 120 give 120. An Entry with no children yields 0.
   */
  public static final long getArchiveBegin(TSBArcZipInternalOpenVars vars, TElZipArchiveDirectoryEntry Entry, long CurVal) 
  {
    long result = 0L;
    int I = 0;
    if (Entry.getEntriesCount() > 0) 
    {
      result = CurVal;
      for (int n = 0, last = Entry.getEntriesCount() - 1; n <= last; n++) 
      {
        I = n;
        // offsets are compared as unsigned values
        if (Entry.getEntry(I).getCentralHeaderLoaded() && (Long.compareUnsigned(Entry.getEntry(I).getLocalHeaderOffset(), result) < 0)) 
        {
          result = Entry.getEntry(I).getLocalHeaderOffset();
        }
;
        // Zero cannot be beaten, so the search ends as soon as the minimum reaches it.
        if (result == 0L) 
        {
          return result;
        }
;
        // Subdirectories continue the search with the minimum found so far.
        if (Entry.getEntry(I).getIsDirectory()) 
        {
          result = getArchiveBegin(vars, Entry.getEntry(I), result);
        }
;
        if (result == 0L) 
        {
          break;
        }
;
      }
;
    }
;
    return result;
  }

  /**
   * Sums the compressed sizes of the files under Entry that an extraction would process;
   * directories add nothing of their own. Example: files of 100 and 50 bytes where only the first
   * matches the mask give 100.
   */
  protected final long calculateTotalExtractionSize(TElZipArchiveDirectoryEntry Entry) 
  {
    long result = 0L;
    int I = 0;
    if (!Entry.getIsDirectory()) 
    {
      // With no masks every file counts; otherwise the file's path must match the directory mask
      // joined with the file mask.
      if (((((FFileMask == null) ? 0 : FFileMask.length()) <= 0)) && ((((FDirectoryMask == null) ? 0 : FDirectoryMask.length())) <= 0)) 
      {
        result = Entry.getCompressedSize();
      }
      else if (!SBStrUtils.pathMatchesMask(Entry.getPath(), SBStrUtils.pathConcatenate(FDirectoryMask, FFileMask), FCaseSensitiveFilenames)) 
      {
        result = 0L;
      }
      else 
      {
        result = Entry.getCompressedSize();
      }
;
    }
    else 
    {
      result = 0L;
      for (int n = 0, last = Entry.getEntriesCount() - 1; n <= last; n++) 
      {
        I = n;
        result += calculateTotalExtractionSize(Entry.getEntry(I));
      }
    }
;
    return result;
  }

  /**
   * Counts entries marked for processing: a file counts 1, and a directory counts 1 when its name
   * is non-empty plus whatever its children count. An unprocessed directory excludes its whole
   * subtree. Example: a root holding one named directory with two files gives 3.
   */
  protected final long calculateEntries(TElZipArchiveDirectoryEntry Entry) 
  {
    long result = 0L;
    int I = 0;
    if (!Entry.getProcess()) 
    {
      result = 0L;
    }
    else if (!Entry.getIsDirectory()) 
    {
      result = 1L;
    }
    else 
    {
      // The root has an empty name, so it adds nothing for itself.
      result = (((Entry.getFileName() == null) ? 0 : Entry.getFileName().length()) > 0) ? 1 : 0;
      for (int n = 0, last = Entry.getEntriesCount() - 1; n <= last; n++) 
      {
        I = n;
        result += calculateEntries(Entry.getEntry(I));
      }
    }
;
    return result;
  }

  /**
   * Rebuilds the unit chain for one file entry from its compression method and its encryption and
   * signing flags. Example: an encrypted, signed deflate entry gives [decryptor, deflate,
   * hashing], with raw bytes entering at index 0 and output leaving the hashing unit into
   * FExtractionStream. An unsupported method throws after the old chain has been cleared.
   */
  protected void createExtractionProcessingUnits(TElZipArchiveDirectoryEntry Entry) 
  {
    int Idx = 0;
    clearProcessingUnits();
    switch (Entry.getCompressionMethod())
    {
      case SBZipUtils.ZIP_COMPRESSION_STORED:
      {
        // The list is grown first because setItem only replaces an existing slot.
        FProcessingUnits.add(null);
        FProcessingUnits.setItem(0, new TElZipStoredProcessingUnit());
        ((TElZipStoredProcessingUnit) FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
        ((TElZipStoredProcessingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
      }
      break;
      case SBZipUtils.ZIP_COMPRESSION_DEFLATE:
      // Deflate64 uses the same unit as deflate, with its mode flag set.
      case SBZipUtils.ZIP_COMPRESSION_DEFLATE64:
      {
        FProcessingUnits.add(null);
        FProcessingUnits.setItem(0, new TElZipDeflateDecompressingUnit());
        ((TElZipDeflateDecompressingUnit) FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
        ((TElZipDeflateDecompressingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
        ((TElZipDeflateDecompressingUnit) FProcessingUnits.getItem(0)).setDeflate64((Entry.getCompressionMethod() == SBZipUtils.ZIP_COMPRESSION_DEFLATE64));
      }
      break;
      case SBZipUtils.ZIP_COMPRESSION_BZIP2:
      {
        FProcessingUnits.add(null);
        FProcessingUnits.setItem(0, new TElZipBZip2DecompressingUnit());
        ((TElZipBZip2DecompressingUnit) FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
        ((TElZipBZip2DecompressingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
      }
      break;
      case SBZipUtils.ZIP_COMPRESSION_LZMA:
      {
        FProcessingUnits.add(null);
        FProcessingUnits.setItem(0, new TElZipLzmaDecompressingUnit());
        ((TElZipLzmaDecompressingUnit) FProcessingUnits.getItem(0)).setOutputStream(FExtractionStream);
        ((TElZipLzmaDecompressingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
      }
      break;
      default:
      {
        throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED, "Compression algorithm is not supported");
      }
    }
;
    // The list grows to two, the decompressor moves to slot 1 and the decryptor takes slot 0, so
    // decrypted bytes flow on into decompression.
    if (Entry.getEncrypted()) 
    {
      FProcessingUnits.add(null);
      FProcessingUnits.setItem(1, FProcessingUnits.getItem(0));
      // Entry flags choose among three schemes: WinZip AES, strong encryption, or otherwise the
      // old-style cipher; each gets FPassword as its first guess and asks for more through
      // processingUnitPasswordNeeded.
      if (!Entry.getWinZipEncryption()) 
      {
        if (!Entry.getStrongEncryption()) 
        {
          FProcessingUnits.setItem(0, new TElZipOldStyleDecryptingUnit());
          ((TElZipOldStyleDecryptingUnit) FProcessingUnits.getItem(0)).setOutputProcessingUnit((TElZipProcessingUnit) FProcessingUnits.getItem(1));
          ((TElZipOldStyleDecryptingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
          ((TElZipOldStyleDecryptingUnit) FProcessingUnits.getItem(0)).setPassword(FPassword);
          ((TElZipOldStyleDecryptingUnit) FProcessingUnits.getItem(0)).setIgnorePasswordCheck(FIgnorePasswordCheck);
          ((TElZipOldStyleDecryptingUnit) FProcessingUnits.getItem(0)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] {TObject.class, TObject.class, TSBString.class, TSBBoolean.class}));
        }
        else 
        {
          FProcessingUnits.setItem(0, new TElZipStrongEncryptionDecryptingUnit());
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOutputProcessingUnit((TElZipProcessingUnit) FProcessingUnits.getItem(1));
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setPassword(FPassword);
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setFileCRC32(Entry.getCRC32());
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setFileSize(Entry.getFileSize());
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] {TObject.class, TObject.class, TSBString.class, TSBBoolean.class}));
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOnPrivateKeyNeeded(new TSBZipPrivateKeyNeededEvent(this, "processingUnitPrivateKeyNeeded", new Class[] {TObject.class, TObject.class, TElX509Certificate.class}));
        }
      }
      else 
      {
        FProcessingUnits.setItem(0, new TElZipWinZipAesDecryptingUnit());
        ((TElZipWinZipAesDecryptingUnit) FProcessingUnits.getItem(0)).setOutputProcessingUnit((TElZipProcessingUnit) FProcessingUnits.getItem(1));
        ((TElZipWinZipAesDecryptingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(Entry);
        ((TElZipWinZipAesDecryptingUnit) FProcessingUnits.getItem(0)).setPassword(FPassword);
        ((TElZipWinZipAesDecryptingUnit) FProcessingUnits.getItem(0)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] {TObject.class, TObject.class, TSBString.class, TSBBoolean.class}));
      }
;
    }
;
    // Signing appends a hashing unit at the end: the unit before it stops writing to the stream
    // and forwards to the hasher, which then writes to FExtractionStream. Example: [deflate]
    // becomes [deflate, hashing].
    if (Entry.getSigned()) 
    {
      Idx = FProcessingUnits.add(new TElZipStrongEncryptionHashingUnit());
      ((TElZipStrongEncryptionHashingUnit) FProcessingUnits.getItem(Idx)).setProcessingEntry(Entry);
      ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx - 1)).setOutputStream(null);
      ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx - 1)).setOutputProcessingUnit((TElZipProcessingUnit) FProcessingUnits.getItem(Idx));
      ((TElZipStrongEncryptionHashingUnit) FProcessingUnits.getItem(Idx)).setOutputStream(FExtractionStream);
      ((TElZipStrongEncryptionHashingUnit) FProcessingUnits.getItem(Idx)).setHashAlgorithm(0);
    }
;
    // Every unit gets the crypto provider manager and is initialized, in chain order, before any
    // data is fed.
    for (int n = 0, last = FProcessingUnits.getCount() - 1; n <= last; n++) 
    {
      Idx = n;
      ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx)).setCryptoProviderManager(FCryptoProviderManager);
      ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx)).initializeProcessing();
    }
  }

  /**
   * Builds the chain for a compressed or encrypted central directory from the Zip64
   * end-of-central-directory settings; output goes through zipCentralDirectoryOutput into the
   * spool instead of to a stream, and no entry is attached. Only deflate, deflate64, BZip2 and
   * LZMA are accepted; any other method throws.
   */
  protected final void createCentralDirectoryProcessingUnits() 
  {
    try 
    {
      int Idx = 0;
      int CompressionMethod = 0;
      clearProcessingUnits();
      CompressionMethod = FZipProcessor.getZip64EndOfCentralDir().getCompressionMethod();
      switch (CompressionMethod)
      {
        case SBZipUtils.ZIP_COMPRESSION_DEFLATE:
        case SBZipUtils.ZIP_COMPRESSION_DEFLATE64:
        {
          FProcessingUnits.add(null);
          FProcessingUnits.setItem(0, new TElZipDeflateDecompressingUnit());
          ((TElZipDeflateDecompressingUnit) FProcessingUnits.getItem(0)).setOutputEvent(new TSBArcWriteEvent(this, "zipCentralDirectoryOutput", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}));
          ((TElZipDeflateDecompressingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(null);
          ((TElZipDeflateDecompressingUnit) FProcessingUnits.getItem(0)).setDeflate64((CompressionMethod == SBZipUtils.ZIP_COMPRESSION_DEFLATE64));
        }
        break;
        case SBZipUtils.ZIP_COMPRESSION_BZIP2:
        {
          FProcessingUnits.add(null);
          FProcessingUnits.setItem(0, new TElZipBZip2DecompressingUnit());
          ((TElZipBZip2DecompressingUnit) FProcessingUnits.getItem(0)).setOutputEvent(new TSBArcWriteEvent(this, "zipCentralDirectoryOutput", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}));
          ((TElZipBZip2DecompressingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(null);
        }
        break;
        case SBZipUtils.ZIP_COMPRESSION_LZMA:
        {
          FProcessingUnits.add(null);
          FProcessingUnits.setItem(0, new TElZipLzmaDecompressingUnit());
          ((TElZipLzmaDecompressingUnit) FProcessingUnits.getItem(0)).setOutputEvent(new TSBArcWriteEvent(this, "zipCentralDirectoryOutput", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}));
          ((TElZipLzmaDecompressingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(null);
        }
        break;
        default:
        {
          throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_COMP_ALG_NOT_SUPPORTED, "Compression algorithm is not supported");
        }
      }
;
      // Encryption puts a strong-encryption decryptor in slot 0, shifting the decompressor one
      // slot along and feeding it.
      if (FZipProcessor.getZip64EndOfCentralDir().getEncryptionAlgorithm() != SBZipUtils.ZIP_ENCRYPTION_NONE) 
      {
        Idx = FProcessingUnits.add(null);
        if (Idx > 0) 
        {
          FProcessingUnits.setItem(Idx, FProcessingUnits.getItem(Idx - 1));
        }
;
        FProcessingUnits.setItem(0, new TElZipStrongEncryptionDecryptingUnit());
        if (Idx > 0) 
        {
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOutputProcessingUnit((TElZipProcessingUnit) FProcessingUnits.getItem(Idx));
        }
        else 
        {
          ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOutputEvent(new TSBArcWriteEvent(this, "zipCentralDirectoryOutput", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}));
        }
;
        ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setProcessingEntry(null);
        ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setPassword(FPassword);
        ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOnPasswordNeeded(new TSBZipPasswordNeededEvent(this, "processingUnitPasswordNeeded", new Class[] {TObject.class, TObject.class, TSBString.class, TSBBoolean.class}));
        ((TElZipStrongEncryptionDecryptingUnit) FProcessingUnits.getItem(0)).setOnPrivateKeyNeeded(new TSBZipPrivateKeyNeededEvent(this, "processingUnitPrivateKeyNeeded", new Class[] {TObject.class, TObject.class, TElX509Certificate.class}));
      }
;
      // A non-zero hash algorithm appends a hashing unit; the previous unit's output event is
      // replaced by a default event and its output routed to the hasher, whose own event writes to
      // the spool.
      if (FZipProcessor.getZip64EndOfCentralDir().getHashAlgortihm() != 0) 
      {
        Idx = FProcessingUnits.add(new TElZipStrongEncryptionHashingUnit());
        ((TElZipStrongEncryptionHashingUnit) FProcessingUnits.getItem(Idx)).setProcessingEntry(null);
        ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx - 1)).setOutputEvent(new TSBArcWriteEvent());
        ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx - 1)).setOutputProcessingUnit((TElZipProcessingUnit) FProcessingUnits.getItem(Idx));
        ((TElZipStrongEncryptionHashingUnit) FProcessingUnits.getItem(Idx)).setOutputEvent(new TSBArcWriteEvent(this, "zipCentralDirectoryOutput", new Class[] {TObject.class, Class.forName("[B"), int.class, int.class}));
      }
;
      for (int n = 0, last = FProcessingUnits.getCount() - 1; n <= last; n++) 
      {
        Idx = n;
        ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx)).setCryptoProviderManager(FCryptoProviderManager);
        ((TElZipProcessingUnit) FProcessingUnits.getItem(Idx)).initializeProcessing();
      }
    }
    catch (Throwable ex)
    {
      throw rethrow(ex);
    }
  }

  /**
   * Frees every unit and then empties the list; it runs before each new chain is built and after
   * every entry, so units are never reused across entries.
   */
  protected final void clearProcessingUnits() 
  {
    int I = 0;
    for (int n = 0, last = FProcessingUnits.getCount() - 1; n <= last; n++) 
    {
      I = n;
      ((TElZipProcessingUnit) FProcessingUnits.getItem(I)).Free();
    }
;
    FProcessingUnits.clear();
  }

  /**
   * Positions FWorkStream at the entry's compressed data. An entry known only from the central
   * directory first has its local header read and merged, since the data offset depends on it; an
   * entry with neither header loaded is an internal error.
   */
  protected final void seekToEntryData(TElZipArchiveDirectoryEntry Entry) 
  {
    long SeekOffset = 0L;
    TElZipLocalFileHeader LocalHeader = null;
    if (!Entry.getLocalHeaderLoaded()) 
    {
      if (!Entry.getCentralHeaderLoaded()) 
      {
        throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INTERNAL_ERROR, "Internal error");
      }
;
      FWorkStream.seek(Entry.getLocalHeaderOffset(), TSBSeekOrigin.soFromBeginning);
      // The temporary header is freed in the finally block whether parsing succeeds or throws.
      LocalHeader = new TElZipLocalFileHeader();
      try 
      {
        TElZipLocalFileHeader[] HeaderRef = new TElZipLocalFileHeader[] {LocalHeader};
        boolean HeaderValid = FZipProcessor.processLocalHeader(FWorkStream, HeaderRef);
        LocalHeader = HeaderRef[0];
        if (!HeaderValid) 
        {
          throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Invalid local file header");
        }
;
        Entry.loadFromLocalFileHeader(LocalHeader);
      }
      finally
      {
        Object[] HeaderObj = new Object[] {LocalHeader};
        SBUtils.freeAndNil(HeaderObj);
        LocalHeader = (TElZipLocalFileHeader) HeaderObj[0];
      }
;
      SeekOffset = Entry.getDataOffset();
    }
    else 
    {
      SeekOffset = Entry.getDataOffset();
    }
;
    // offsets are compared as unsigned values
    if (Long.compareUnsigned(FWorkStream.getLength(), SeekOffset) <= 0) 
    {
      // An offset at or past the end of the stream cannot hold data; for example, offset 1000 in a
      // 1000-byte stream is rejected here.
      throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Invalid file data offset");
    }
;
    FWorkStream.seek(SeekOffset, TSBSeekOrigin.soFromBeginning);
  }

  /**
   * Opens a new output file at Path through the current adapter, asking the user how to handle an
   * existing file or a failure to open. Returns null only when the user chose skip, with
   * FSkipCurrentEntry raised.
   */
  protected final TElStream createExtractionFile(TElZipArchiveDirectoryEntry Entry, String Path) 
  {
    TSBInteger Action = new TSBInteger();
    TElStream result = null;
    boolean Cancel = false;
    int errcode = 0;
    TElCustomFileSystemAdapter FSAdapter = null;
    TElVFSOutputFileStream OutFS = null;
    TSBInteger.assign(0).fpcDeepCopy(Action);
    try 
    {
      FSAdapter = currentFSAdapter();
      // An existing file needs a user decision; with no handler the default is abort, so
      // extraction stops with an error. Ignore lets the open below go ahead on the same path.
      if (FSAdapter.fileExists(Path)) 
      {
        doUserActionNeeded(SBArcZip.ZIP_EVENT_FILE_ALREADY_EXISTS, "File already exists", Entry, Action);
        if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_ABORT)) 
        {
          throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_FILE_EXISTS, "File already exists");
        }
        else if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_SKIP)) 
        {
          FSkipCurrentEntry = true;
          return null;
        }
        else if (TSBInteger.not_equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) 
        {
          throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ACTION, "Invalid action requested");
        }
;
      }
;
      result = null;
      Cancel = false;
      // Opening is retried until a stream is obtained or the user aborts: retry loops again, skip
      // returns null, and abort ends the loop.
      while (true)
      {
        try 
        {
          OutFS = new TElVFSOutputFileStream();
          try 
          {
            // Mode 4 and exclusive sharing are passed through to the adapter; the wrapper object
            // is freed as soon as its Stream has been taken.
            errcode = FSAdapter.getFileStream(Path, 4, TSBFileShareMode.ssmExclusive, OutFS);
            result = OutFS.Stream;
          }
          finally
          {
            Object[] OutFSObj = new Object[] {OutFS};
            SBUtils.freeAndNil(OutFSObj);
            OutFS = (TElVFSOutputFileStream) OutFSObj[0];
          }
;
          if (errcode != 0) 
          {
            // A non-zero adapter code is turned into an exception, so the catch below handles it
            // like any other open failure.
            SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, Path);
          }
;
        }
        catch (Exception ex)
        {
          // Exceptions for which SBUtils.defaultExceptionHandler returns true are rethrown without
          // asking the user.
          if (SBUtils.defaultExceptionHandler(ex)) 
          {
            throw ex;
          }
          else 
          {
            doUserActionNeeded(SBArcZip.ZIP_EVENT_CANNOT_CREATE_FILE, "Cannot create file", Entry, Action);
            if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_ABORT)) 
            {
              Cancel = true;
            }
            else if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_SKIP)) 
            {
              FSkipCurrentEntry = true;
              return null;
            }
            else if (TSBInteger.not_equal(Action, SBArcZip.ZIP_ACTION_RETRY)) 
            {
              throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_ACTION, "Invalid action requested");
            }
;
          }
        }
;
        if ((result != null) || Cancel) 
        {
          break;
        }
;
      }
;
      // A null result here means the user aborted, which is reported as a fatal error.
      if (result == null) 
      {
        throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_CANT_CREATE_FILE, "Cannot create file");
      }
;
    }
    finally
    {
    }
    return result;
  }

  /**
   * Linear search of the signing store for the first certificate whose ZIP identifier equals Hash
   * byte for byte; returns null when nothing matches or the store is empty.
   */
  protected final TElX509Certificate getSigningCertificateByHash(byte[] Hash) 
  {
    byte[] HashData = new byte[0];
    TElX509Certificate result = null;
    int I = 0;
    result = null;
    HashData = SBUtils.emptyArray();
    for (int n = 0, last = FSigningCertificates.getCount() - 1; n <= last; n++) 
    {
      I = n;
      HashData = FSigningCertificates.getCertificate(I).getZIPCertIdentifier();
      if (SBUtils.compareMem(Hash, HashData)) 
      {
        result = FSigningCertificates.getCertificate(I);
        return result;
      }
;
    }
;
    return result;
  }

  /**
   * Same search as getSigningCertificateByHash, over the encrypting certificate store.
   */
  protected final TElX509Certificate getEncryptingCertificateByHash(byte[] Hash) 
  {
    byte[] HashData = new byte[0];
    TElX509Certificate result = null;
    int I = 0;
    result = null;
    HashData = SBUtils.emptyArray();
    for (int n = 0, last = FEncryptingCertificates.getCount() - 1; n <= last; n++) 
    {
      I = n;
      HashData = FEncryptingCertificates.getCertificate(I).getZIPCertIdentifier();
      if (SBUtils.compareMem(Hash, HashData)) 
      {
        result = FEncryptingCertificates.getCertificate(I);
        return result;
      }
;
    }
;
    return result;
  }

  /**
   * Prepares one entry for block processing: obtains the output stream unless Discard is set,
   * seeks to the data, builds the unit chain and resets the counters.
   */
  protected final void internalBeginExtraction(TElZipArchiveDirectoryEntry Entry, boolean Discard) 
  {
    // Clearing the last tried password makes doPasswordNeeded start again from the last successful
    // password for this entry.
    FLastTriedPassword = "";
    if (!Discard) 
    {
      TElStream[] StreamRef;
      StreamRef = new TElStream[] {FExtractionStream};
      doExtractionStreamNeeded(Entry, StreamRef);
      FExtractionStream = StreamRef[0];
      // A skip decided while creating the output file returns before seeking or building units, so
      // FProcessingUnits stays empty for this entry.
      if (FSkipCurrentEntry) 
      {
        return ;
      }
;
      if (FExtractionStream == null) 
      {
        throw new EElZipError(124935, "No output stream");
      }
;
    }
;
    seekToEntryData(Entry);
    createExtractionProcessingUnits(Entry);
    // With Discard the last unit's output stream is cleared, so data is still decoded, CRC-checked
    // and hashed but written nowhere.
    if (Discard) 
    {
      ((TElZipProcessingUnit) FProcessingUnits.getItem(FProcessingUnits.getCount() - 1)).setOutputStream(null);
    }
;
    FProcessed = 0L;
    byte[][] BufferRef = new byte[][] {FBuffer};
    // The read buffer is sized to the 65536-byte block that internalUpdateExtraction reads.
    SBUtils.setLength(BufferRef, 65536);
    FBuffer = BufferRef[0];
  }

  /**
   * Reads up to 65536 bytes of the entry's remaining compressed data and pushes them into the
   * first unit. Example: with 100000 compressed bytes and 65536 already fed, only the remaining
   * 34464 are read.
   */
  protected final void internalUpdateExtraction(TElZipArchiveDirectoryEntry Entry) 
  {
    TSBBoolean Cancel = new TSBBoolean();
    int Size = 0;
    Size = 65536;
    // sizes are compared as unsigned values
    if (Long.compareUnsigned(Size, Entry.getCompressedSize() - FProcessed) > 0) 
    {
      // This cast only happens when the remainder is below 65536, so the value fits in an int.
      Size = (int) (Entry.getCompressedSize() - FProcessed);
    }
;
    // A read that returns nothing before the entry's end means the data is truncated.
    Size = FWorkStream.read(FBuffer, 0, Size);
    if (Size <= 0) 
    {
      throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Unexpected end of file data");
    }
;
    try 
    {
      ((TElZipProcessingUnit) FProcessingUnits.getItem(0)).processBlock(FBuffer, 0, new int[] {Size});
    }
    catch (Exception ex)
    {
      if (SBUtils.defaultExceptionHandler(ex)) 
      {
        throw ex;
      }
      else 
      {
        // When password checks are skipped, a wrong password only shows up as a failure inside the
        // chain, so for encrypted entries such failures are reported as an invalid password.
        if (Entry.getEncrypted() && FIgnorePasswordCheck) 
        {
          throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_PASSWORD, "Invalid password");
        }
        else 
        {
          throw ex;
        }
      }
    }
;
    FProcessed += Size;
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    // Reports progress after every block; a handler that sets Cancel stops the operation with a
    // cancellation error.
    doProgress(FProcessed, Entry.getCompressedSize(), Cancel);
    if (TSBBoolean.assign(Cancel)) 
    {
      throw new EElZipOperationCancelledError(SBArcZip.SB_ZIP_ERROR_OPERATION_CANCELLED, "Synchronous operation has been cancelled");
    }
;
  }

  /**
   * Finalizes every unit in chain order, then takes the CRC of the decoded output. Example: for
   * [decryptor, deflate, hashing] the CRC comes from slot 1, the deflate unit.
   */
  protected void internalFinishExtraction(TElZipArchiveDirectoryEntry Entry) 
  {
    int I = 0;
    for (int n = 0, last = FProcessingUnits.getCount() - 1; n <= last; n++) 
    {
      I = n;
      ((TElZipProcessingUnit) FProcessingUnits.getItem(I)).finalizeProcessing();
    }
;
    // The hashing unit only passes data through, so the CRC is read from the unit before it.
    I = FProcessingUnits.getCount() - 1;
    if (((TElZipProcessingUnit) FProcessingUnits.getItem(I)) instanceof TElZipStrongEncryptionHashingUnit) 
    {
      I = I - 1;
    }
;
    FExtractionCRC = ((TElZipProcessingUnit) FProcessingUnits.getItem(I)).getCRC32();
  }

  /**
   * Recursive driver for a file or a directory subtree, handling events, user decisions, retries,
   * CRC checks and progress totals for each entry.
   */
  protected void internalExtract(TElZipArchiveDirectoryEntry Entry) 
  {
    TSBInteger Action = new TSBInteger();
    TSBBoolean DoExtract = new TSBBoolean();
    int I = 0;
    boolean CheckCRC = false;
    TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
    CheckCRC = false;
    I = 0;
    FSkipCurrentEntry = false;
    // Once a check has failed, the rest of checkEntry's walk is skipped.
    if (FCheckingArchive && FArchiveCheckFailed) 
    {
      return ;
    }
;
    if (!Entry.getIsDirectory()) 
    {
      // The do-while repeats the whole entry when the user picks retry; DoExtract carries that
      // choice to the loop condition.
      do
      {
        try 
        {
          // doExtractionStart defaults DoExtract to true; a handler that clears it drops the entry
          // and removes its size from the overall total.
          doExtractionStart(Entry, DoExtract);
          if (TSBBoolean.not(DoExtract)) 
          {
            FOverallTotal -= Entry.getCompressedSize();
            return ;
          }
;
          try 
          {
            internalBeginExtraction(Entry, FDiscardOutput);
            if (!FSkipCurrentEntry) 
            {
              // sizes are compared as unsigned values
              while (Long.compareUnsigned(Entry.getCompressedSize(), FProcessed) > 0)
              {
                // Blocks are fed until FProcessed reaches the compressed size; each call adds the
                // number of bytes actually read.
                internalUpdateExtraction(Entry);
              }
;
              internalFinishExtraction(Entry);
            }
            else 
            {
              // A skipped entry leaves the loop; the finally block below still runs first.
              FOverallTotal -= Entry.getCompressedSize();
              break;
            }
;
          }
          finally
          {
            // Units are freed and an owned output file is closed, so the file is already closed by
            // the time its attributes are set below.
            clearProcessingUnits();
            if (FOwnExtractionStream && (FExtractionStream != null)) 
            {
              Object[] StreamObj = new Object[] {FExtractionStream};
              SBUtils.freeAndNil(StreamObj);
              FExtractionStream = (TElStream) StreamObj[0];
            }
;
          }
;
          // Attributes are restored only for real files written under an extraction path.
          if (!FDiscardOutput && FExtractingToPath && FRestoreAttributes) 
          {
            doSetEntryAttributes(Entry);
          }
;
          TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
          CheckCRC = true;
          // WinZip AES entries of version 2 and above carry no usable CRC
          if (Entry.getWinZipEncryption() && (Integer.compareUnsigned(Entry.getWinZipEncryptionVersion(), 1) > 0)) 
          {
            CheckCRC = false;
          }
;
          // A match, or an entry exempt from the CRC check, completes the entry: the finish event
          // fires, its size joins the overall processed count, and the password that decrypted it
          // is remembered for later entries.
          if (!CheckCRC || (Entry.getCRC32() == FExtractionCRC)) 
          {
            doExtractionFinished(Entry);
            FOverallProcessed += Entry.getCompressedSize();
            if (Entry.getEncrypted()) 
            {
              FLastSucceededPassword = FLastTriedPassword;
            }
;
          }
          else if (FCheckingArchive) 
          {
            FArchiveCheckFailed = true;
            return ;
          }
          else 
          {
            // Otherwise the user decides: retry repeats the entry, ignore keeps the output without
            // firing the finish event, and anything else, including the default abort, throws.
            doUserActionNeeded(SBArcZip.ZIP_EVENT_CRC_MISMATCH, "CRC mismatch", Entry, Action);
            if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_RETRY)) 
            {
              TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
            }
            else if (TSBInteger.not_equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) 
            {
              throw new EElZipFatalError(124934, "CRC mismatch");
            }
;
          }
;
        }
        catch (EElZipOperationCancelledError ex)
        {
          throw ex;
        }
        catch (EElZipFatalError ex)
        {
          throw ex;
        }
        catch (Exception ex)
        {
          if (SBUtils.defaultExceptionHandler(ex)) 
          {
            throw ex;
          }
          else 
          {
            doUserActionNeeded(SBArcZip.ZIP_EVENT_EXTRACTION_FAILED, ex.getMessage(), Entry, Action);
            if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_RETRY)) 
            {
              TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
            }
            else if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) 
            {
              FOverallTotal -= Entry.getCompressedSize();
              TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
            }
            else 
            {
              throw ex;
            }
;
          }
        }
;
      }
      while (!TSBBoolean.not(DoExtract));
    }
    else 
    {
      // Only named directories are created; the root has an empty name and goes straight to its
      // children.
      if (((Entry.getFileName() == null) ? 0 : Entry.getFileName().length()) > 0) 
      {
        do
        {
          try 
          {
            doExtractionStart(Entry, DoExtract);
            if (TSBBoolean.not(DoExtract)) 
            {
              // Vetoing a directory removes the size of its whole matching subtree from the total
              // and skips its children.
              FOverallTotal -= calculateTotalExtractionSize(Entry);
              return ;
            }
;
            // Without masks every directory is made; with masks, only directories whose path
            // matches the directory mask or that have a descendant that would be extracted.
            if (((((FDirectoryMask == null) ? 0 : FDirectoryMask.length())) == 0) && ((((FFileMask == null) ? 0 : FFileMask.length())) == 0)) 
            {
              doExtractionMakeDirectory(Entry);
              if (FSkipCurrentEntry) 
              {
                FOverallTotal -= calculateTotalExtractionSize(Entry);
                return ;
              }
;
              doExtractionFinished(Entry);
              TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
            }
            else if ((((((FDirectoryMask == null) ? 0 : FDirectoryMask.length())) > 0) && SBStrUtils.pathMatchesMask(Entry.getPath(), FDirectoryMask, FCaseSensitiveFilenames)) || subentriesMatchingExtractionMask(Entry)) 
            {
              doExtractionMakeDirectory(Entry);
              if (FSkipCurrentEntry) 
              {
                FOverallTotal -= calculateTotalExtractionSize(Entry);
                return ;
              }
;
              doExtractionFinished(Entry);
              TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
            }
            else 
            {
              // A directory that matches nothing returns here, so its children are not visited.
              return ;
            }
;
          }
          catch (EElZipOperationCancelledError ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            if (SBUtils.defaultExceptionHandler(ex)) 
            {
              throw ex;
            }
            else 
            {
              doUserActionNeeded(SBArcZip.ZIP_EVENT_EXTRACTION_FAILED, ex.getMessage(), Entry, Action);
              if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_RETRY)) 
              {
                TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
              }
              else if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) 
              {
                TSBBoolean.assign(false).fpcDeepCopy(DoExtract);
              }
              else 
              {
                throw ex;
              }
;
            }
          }
;
        }
        while (!TSBBoolean.not(DoExtract));
      }
;
      // When extracting to a path, each child's target is built from the parent's extraction path
      // and the child's own name before the recursion.
      for (int n = 0, last = Entry.getEntriesCount() - 1; n <= last; n++) 
      {
        I = n;
        if (FExtractingToPath) 
        {
          Entry.getEntry(I).setExtractionPath(SBStrUtils.pathConcatenate(Entry.getExtractionPath(), Entry.getEntry(I).getFileName()));
        }
;
        // Files are filtered by the combined mask here; directories always recurse and apply their
        // own test.
        if (!Entry.getEntry(I).getIsDirectory()) 
        {
          if ((((FFileMask == null) ? 0 : FFileMask.length())) != 0) 
          {
            if ((((FFileMask == null) ? 0 : FFileMask.length())) <= 0) 
            {
              continue;
            }
            else if (!SBStrUtils.pathMatchesMask(Entry.getEntry(I).getPath(), SBStrUtils.pathConcatenate(FDirectoryMask, FFileMask), FCaseSensitiveFilenames)) 
            {
              continue;
            }
;
          }
;
        }
;
        internalExtract(Entry.getEntry(I));
      }
;
    }
;
  }

  /**
   * Processor callback for each local header found while scanning: decodes the file name and adds
   * a new entry for it, filled from the header.
   */
  protected final void zipLocalFileHeaderLoaded(TObject Sender, TElZipLocalFileHeader Header) 
  {
    String FileName = "";
    TElZipArchiveDirectoryEntry Entry = null;
    TElZipEntityExtension Ext = null;
    // When the header's UTF-8 flag is set, the raw name is decoded as UTF-8 and the origin
    // preference is not consulted.
    if ((SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES & Header.getGeneralBitFlag()) == 0) 
    {
      // 28789 (0x7075) is the Info-ZIP Unicode path extra field
      switch (getFilenameOriginPreference().fpcOrdinal())
      {
        case 0:
        {
          FileName = filenameFromBytes(Header.getFileName());
        }
        break;
        // Ordinal 1 requires the Unicode name extension with a valid CRC; a header without one is
        // rejected.
        case 1:
        {
          Ext = Header.getExtensions().extensionByType(SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME, 0);
          if ((Ext != null) && ((TElZipEntityUTF8FileNameExtension) Ext).getCRC32Valid()) 
          {
            FileName = SBStrUtils.utf8ToStr(((TElZipEntityUTF8FileNameExtension) Ext).getFileName());
          }
          else 
          {
            throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Invalid local file header");
          }
;
        }
        break;
        // Ordinal 2 prefers the extension and falls back to the header bytes decoded with the
        // filename charset.
        case 2:
        {
          Ext = Header.getExtensions().extensionByType(SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME, 0);
          if ((Ext != null) && ((TElZipEntityUTF8FileNameExtension) Ext).getCRC32Valid()) 
          {
            FileName = SBStrUtils.utf8ToStr(((TElZipEntityUTF8FileNameExtension) Ext).getFileName());
          }
          else 
          {
            FileName = filenameFromBytes(Header.getFileName());
          }
;
        }
        break;
      }
;
    }
    else 
    {
      FileName = SBStrUtils.utf8ToStr(Header.getFileName());
    }
;
    // A new entry is added for every local header, even when one with the same path exists.
    Entry = getDirectory().addNewEntry(FileName);
    if (Entry == null) 
    {
      throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INTERNAL_ERROR, "Internal error");
    }
;
    Entry.loadFromLocalFileHeader(Header);
    Entry.FAlreadyCompressed = true;
  }

  protected final void zipDataDescriptorLoaded(TObject Sender, TElZipLocalFileHeader Header) 
  {
  }

  /**
   * Processor callback for each central header: decodes the name as for local headers, merges the
   * header into a matching entry, and on the first header loads signing material and starts the
   * directory hash.
   */
  protected final void zipCentralFileHeaderLoaded(TObject Sender, TElZipCentralFileHeader Header) 
  {
    byte[] Buf = new byte[0];
    String FileName = "";
    TElZipArchiveDirectoryEntry Entry = null;
    TElZipStrongEncryptionSignatureInfo Sig = null;
    int Res = 0;
    TElZipEntityExtension Ext = null;
    Buf = SBUtils.emptyArray();
    if ((SBZipUtils.ZIP_GENERAL_FLAG_UTF8_FILENAMES & Header.getGeneralBitFlag()) == 0) 
    {
      // 28789 (0x7075) is the Info-ZIP Unicode path extra field
      switch (getFilenameOriginPreference().fpcOrdinal())
      {
        case 0:
        {
          FileName = filenameFromBytes(Header.getFileName());
        }
        break;
        case 1:
        {
          Ext = Header.getExtensions().extensionByType(SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME, 0);
          if ((Ext != null) && ((TElZipEntityUTF8FileNameExtension) Ext).getCRC32Valid()) 
          {
            FileName = SBStrUtils.utf8ToStr(((TElZipEntityUTF8FileNameExtension) Ext).getFileName());
          }
          else 
          {
            throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INVALID_STRUCTURE, "Invalid local file header");
          }
;
        }
        break;
        case 2:
        {
          Ext = Header.getExtensions().extensionByType(SBZipUtils.ZIP_EXTENSION_UTF8_FILE_NAME, 0);
          if ((Ext != null) && ((TElZipEntityUTF8FileNameExtension) Ext).getCRC32Valid()) 
          {
            FileName = SBStrUtils.utf8ToStr(((TElZipEntityUTF8FileNameExtension) Ext).getFileName());
          }
          else 
          {
            FileName = filenameFromBytes(Header.getFileName());
          }
;
        }
        break;
      }
;
    }
    else 
    {
      FileName = SBStrUtils.utf8ToStr(Header.getFileName());
    }
;
    // An existing entry is reused only if no header has filled it yet; otherwise a second entry is
    // added, so duplicate paths in the directory stay as separate entries.
    Entry = getDirectory().entryWithPath(FileName);
    if ((Entry == null) || (Entry.getCentralHeaderLoaded() || Entry.getLocalHeaderLoaded())) 
    {
      Entry = getDirectory().addNewEntry(FileName);
    }
;
    if (Entry == null) 
    {
      throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_INTERNAL_ERROR, "Internal error");
    }
;
    Entry.loadFromCentralFileHeader(Header);
    Entry.FAlreadyCompressed = true;
    // Certificates and the directory signature are read only from the first central header.
    if (!FFirstCentralHeaderLoaded) 
    {
      FFirstCentralHeaderLoaded = true;
      if (Header.getExtensions().getCertificateStore() != null) 
      {
        Buf = Header.getExtensions().getCertificateStore().getStoreData();
        // A non-zero result from loadFromBufferPKCS7 means the store could not be parsed and fails
        // the open.
        Res = FSigningCertificates.loadFromBufferPKCS7(Buf);
        if (Res != 0) 
        {
          throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid certificate storage");
        }
;
      }
;
      if (Header.getExtensions().getCentralDirectorySignature() != null) 
      {
        Sig = new TElZipStrongEncryptionSignatureInfo();
        Sig.FSignatureExtension.assign(Header.getExtensions().getCentralDirectorySignature());
        Sig.loadFromExtension();
        getDirectory().FSignatures.add(Sig);
        // Any earlier hash function is freed before one for this signature's algorithm replaces
        // it.
        if (FCentralDirHashFunction != null) 
        {
          Object[] HashObj = new Object[] {FCentralDirHashFunction};
          SBUtils.freeAndNil(HashObj);
          FCentralDirHashFunction = (TElHashFunction) HashObj[0];
        }
;
        FCentralDirHashFunction = new TElHashFunction(SBZipUtils.zipHashAlgorithmToSBB(Sig.getHashAlgorithm()), null);
      }
;
      // For a compressed or encrypted directory, the archive extra data record can carry the
      // signature; the hash then starts with that record's 4-byte signature followed by its body.
      if ((FZipProcessor.getCentralDirectoryCompressed() || FZipProcessor.getCentralDirectoryEncrypted()) && (FZipProcessor.getArchiveExtraData() != null)) 
      {
        if (FZipProcessor.getArchiveExtraData().getExtensions().getCentralDirectorySignature() != null) 
        {
          Sig = new TElZipStrongEncryptionSignatureInfo();
          Sig.FSignatureExtension.assign(FZipProcessor.getArchiveExtraData().getExtensions().getCentralDirectorySignature());
          Sig.loadFromExtension();
          getDirectory().FSignatures.add(Sig);
          if (FCentralDirHashFunction != null) 
          {
            Object[] HashObj = new Object[] {FCentralDirHashFunction};
            SBUtils.freeAndNil(HashObj);
            FCentralDirHashFunction = (TElHashFunction) HashObj[0];
          }
;
          FCentralDirHashFunction = new TElHashFunction(SBZipUtils.zipHashAlgorithmToSBB(Sig.getHashAlgorithm()), null);
          byte[][] BufRef = new byte[][] {Buf};
          SBUtils.setLength(BufRef, 4);
          SBZipUtils.uint32ToBuffer(BufRef, 0, SBZipUtils.ZIP_SIGNATURE_ARCHIVE_EXTRA_DATA);
          Buf = BufRef[0];
          FCentralDirHashFunction.update(Buf, 0, 4);
          FCentralDirHashFunction.update(((TElZipEntity) FZipProcessor.getArchiveExtraData()).getBody(), 0, ((((TElZipEntity) FZipProcessor.getArchiveExtraData()).getBody() != null) ? ((TElZipEntity) FZipProcessor.getArchiveExtraData()).getBody().length : 0));
          SBUtils.releaseArray(BufRef);
          Buf = BufRef[0];
        }
;
        if (FZipProcessor.getArchiveExtraData().getExtensions().getCertificateStore() != null) 
        {
          Buf = FZipProcessor.getArchiveExtraData().getExtensions().getCertificateStore().getStoreData();
          Res = FSigningCertificates.loadFromBufferPKCS7(Buf);
          if (Res != 0) 
          {
            throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid certificate storage");
          }
;
        }
;
      }
;
    }
;
    // While a directory hash is active, each central header adds its 4-byte signature and then its
    // body, in the order the headers arrive.
    if (FCentralDirHashFunction != null) 
    {
      byte[][] BufRef = new byte[][] {Buf};
      SBUtils.setLength(BufRef, 4);
      SBZipUtils.uint32ToBuffer(BufRef, 0, SBZipUtils.ZIP_SIGNATURE_CENTRAL_FILE_HEADER);
      Buf = BufRef[0];
      FCentralDirHashFunction.update(Buf, 0, 4);
      FCentralDirHashFunction.update(((TElZipEntity) Header).getBody(), 0, ((((TElZipEntity) Header).getBody() != null) ? ((TElZipEntity) Header).getBody().length : 0));
      SBUtils.releaseArray(BufRef);
      Buf = BufRef[0];
    }
;
  }

  /**
   * Skips an entry's compressed data during the scan; the 32-bit size is widened unsigned, so an
   * int value of -1 moves forward 4294967295 bytes.
   */
  protected final void zipFileData(TObject Sender, TElZipLocalFileHeader Header) 
  {
    FWorkStream.seek(((long) Header.getCompressedSize() & 0xFFFFFFFFL), TSBSeekOrigin.soFromCurrent);
  }

  protected final void zipFileHeadersLoaded(TObject Sender) 
  {
  }

  /**
   * Called when the processor finds the end of the central directory: stores the archive comment
   * and directory flags, and for a compressed or encrypted directory empties the spool and builds
   * the decoding chain before the processor starts pulling bytes.
   */
  protected final void zipCentralDirectoryFound(TObject Sender) 
  {
    FArchiveComment = SBUtils.stringOfBytes(FZipProcessor.getEndOfCentralDir().getComment());
    setDirectoryCompressed(FZipProcessor.getCentralDirectoryCompressed());
    setDirectoryEncrypted(FZipProcessor.getCentralDirectoryEncrypted());
    if (getDirectoryCompressed() || getDirectoryEncrypted()) 
    {
      FCentralDirectoryProcessed = false;
      byte[][] SpoolRef = new byte[][] {FCentralDirectorySpool};
      SBUtils.setLength(SpoolRef, 0);
      FCentralDirectorySpool = SpoolRef[0];
      createCentralDirectoryProcessingUnits();
    }
;
  }

  /**
   * The processor calls this to get decoded central-directory bytes: Buffer holds raw bytes, and
   * ProcessedSize[0] comes in as the room available in ProcessedData from ProcessedIndex and goes
   * out as the number of bytes written there.
   */
  protected final void zipProcessCentralDirectory(TObject Sender, byte[] Buffer, int Index, int Size, byte[][] ProcessedData, int ProcessedIndex, int[] ProcessedSize) 
  {
    int Sz = 0;
    // Once the chain is finished and the spool is empty, zero bytes are reported.
    if (FCentralDirectoryProcessed && ((((FCentralDirectorySpool != null) ? FCentralDirectorySpool.length : 0)) <= 0)) 
    {
      ProcessedSize[0] = 0;
      return ;
    }
;
    // Raw bytes enter the chain at unit 0; its output reaches the spool through
    // zipCentralDirectoryOutput.
    if (!FCentralDirectoryProcessed) 
    {
      int[] SizeRef = new int[] {Size};
      ((TElZipProcessingUnit) FProcessingUnits.getItem(0)).processBlock(Buffer, 0, SizeRef);
      Size = SizeRef[0];
    }
;
    // When Size is zero after this step, every unit is finalized in order and freed, and the
    // directory is marked processed, so later calls only drain the spool.
    if (Size == 0) 
    {
      for (int n = 0, last = FProcessingUnits.getCount() - 1; n <= last; n++) 
      {
        Sz = n;
        ((TElZipProcessingUnit) FProcessingUnits.getItem(Sz)).finalizeProcessing();
      }
;
      clearProcessingUnits();
      FCentralDirectoryProcessed = true;
    }
;
    // Example: with 10 spooled bytes and room for 4, four bytes are copied out, the other 6 move
    // to the front, the spool shrinks to 6, and 4 is reported.
    Sz = (int) SBUtils.min(((long) ProcessedSize[0]), ((FCentralDirectorySpool != null) ? FCentralDirectorySpool.length : 0));
    ProcessedSize[0] = Sz;
    if (Sz > 0) 
    {
      SBUtils.sbMove(FCentralDirectorySpool, 0, ProcessedData[0], ProcessedIndex, Sz);
      SBUtils.sbMove(FCentralDirectorySpool, Sz, FCentralDirectorySpool, 0, ((FCentralDirectorySpool != null) ? FCentralDirectorySpool.length : 0) - Sz);
      byte[][] SpoolRef = new byte[][] {FCentralDirectorySpool};
      SBUtils.setLength(SpoolRef, ((FCentralDirectorySpool != null) ? FCentralDirectorySpool.length : 0) - Sz);
      FCentralDirectorySpool = SpoolRef[0];
    }
;
  }

  /**
   * Output sink of the central-directory chain: appends Size bytes from Buffer at Index to the end
   * of the spool. Example: a 6-byte spool and Size 5 grow to 11, with the new bytes at offset 6; a
   * Size of zero or less changes nothing.
   */
  protected final void zipCentralDirectoryOutput(TObject Sender, byte[] Buffer, int Index, int Size) 
  {
    int OldSize = 0;
    if (Size > 0) 
    {
      OldSize = (FCentralDirectorySpool != null) ? FCentralDirectorySpool.length : 0;
      byte[][] SpoolRef = new byte[][] {FCentralDirectorySpool};
      SBUtils.setLength(SpoolRef, OldSize + Size);
      FCentralDirectorySpool = SpoolRef[0];
      SBUtils.sbMove(Buffer, Index, FCentralDirectorySpool, OldSize, Size);
    }
;
  }

  /**
   * Runs after the central directory has been read: finishes the running hash into the first
   * directory signature, stores the directory's signature bytes there, and remembers the password
   * that got through an encrypted directory.
   */
  protected final void zipCentralDirectoryProcessed(TObject Sender) 
  {
    if (FCentralDirHashFunction != null) 
    {
      if (getDirectory().getSigned()) 
      {
        getDirectory().getSignature(0).setContentHash(FCentralDirHashFunction.finish());
        Object[] HashObj = new Object[] {FCentralDirHashFunction};
        SBUtils.freeAndNil(HashObj);
        FCentralDirHashFunction = (TElHashFunction) HashObj[0];
      }
;
    }
;
    // The signature bytes come from the processor's central directory signature record and are
    // stored after passing through SBZipUtils.reverseBuffer.
    if (getDirectory().getSigned()) 
    {
      if (FZipProcessor.getCentralDirectorySignature() != null) 
      {
        getDirectory().getSignature(0).FSignatureData = SBZipUtils.reverseBuffer(FZipProcessor.getCentralDirectorySignature().getCentralSignature());
      }
;
    }
;
    // Reaching this point means the encrypted directory was decoded, so the last tried password
    // becomes the first candidate for the entries.
    if (FZipProcessor.getCentralDirectoryEncrypted()) 
    {
      FLastSucceededPassword = FLastTriedPassword;
    }
;
  }

  /**
   * With no handler, TryContinue takes FIgnoreArchiveErrors; otherwise the handler decides whether
   * parsing continues.
   */
  protected final void zipArchiveError(TObject Sender, int ErrorCode, String ErrorMessage, TSBBoolean TryContinue) 
  {
    if (FOnArchiveError.method.code == null) 
    {
      TSBBoolean.assign(FIgnoreArchiveErrors).fpcDeepCopy(TryContinue);
    }
    else 
    {
      FOnArchiveError.invoke(Sender, ErrorCode, ErrorMessage, TryContinue);
    }
;
  }

  /**
   * Joins FExtractionPath with the entry's path inside the archive.
   */
  protected final String getExtractionPathForEntry(TElZipArchiveDirectoryEntry Entry) 
  {
    String result = "";
    result = SBStrUtils.pathConcatenate(FExtractionPath, Entry.getPath());
    return result;
  }

  /**
   * Depth-first search for any descendant that a masked extract would touch: files must match the
   * directory mask joined with the file mask, and directories match the directory mask alone or
   * through their own descendants. It stops at the first hit; a Parent that is not a directory
   * gives false.
   */
  protected final boolean subentriesMatchingExtractionMask(TElZipArchiveDirectoryEntry Parent) 
  {
    boolean result = false;
    int I = 0;
    result = false;
    if (!Parent.getIsDirectory()) 
    {
      result = false;
    }
    else 
    {
      for (int n = 0, last = Parent.getEntriesCount() - 1; n <= last; n++) 
      {
        I = n;
        if (!Parent.getEntry(I).getIsDirectory()) 
        {
          if (!result && !SBStrUtils.pathMatchesMask(Parent.getEntry(I).getPath(), SBStrUtils.pathConcatenate(FDirectoryMask, FFileMask), FCaseSensitiveFilenames)) 
          {
            result = false;
          }
          else 
          {
            result = true;
          }
;
        }
        else 
        {
          if (!result && !SBStrUtils.pathMatchesMask(Parent.getEntry(I).getPath(), FDirectoryMask, FCaseSensitiveFilenames)) 
          {
            result = false;
          }
          else 
          {
            result = true;
          }
;
          if (!result && !result && !subentriesMatchingExtractionMask(Parent.getEntry(I))) 
          {
            result = false;
          }
          else 
          {
            result = true;
          }
;
        }
;
        if (result) 
        {
          break;
        }
;
      }
;
    }
;
    return result;
  }

  /**
   * Keeps FArchiveEntries in step with the tree as entries are added.
   */
  protected void doEntryAdded(TElZipArchiveDirectoryEntry Entry) 
  {
    FArchiveEntries.add(Entry);
  }

  /**
   * Removes the entry from the flat list when it leaves the tree.
   */
  protected void doEntryRemoved(TElZipArchiveDirectoryEntry Entry) 
  {
    FArchiveEntries.remove(Entry);
  }

  /**
   * Chooses the output stream in this order: the entry's own stream (not owned), the entry's
   * extraction path, then the path derived from FExtractionPath when extracting to a path (both
   * files owned), and finally the OnExtractionStreamNeeded handler (not owned). With
   * FDiscardOutput set, the stream stays null.
   */
  protected final void doExtractionStreamNeeded(TElZipArchiveDirectoryEntry Entry, TElStream[] Stream) 
  {
    Stream[0] = null;
    if (!FDiscardOutput) 
    {
      // A stream already attached to the entry, as extractContents does, wins over every path and
      // event.
      if (Entry.getExtractionStream() == null) 
      {
        if ((((Entry.getExtractionPath() == null) ? 0 : Entry.getExtractionPath().length())) <= 0) 
        {
          if (!FExtractingToPath) 
          {
            if (FOnExtractionStreamNeeded.method.code != null) 
            {
              FOwnExtractionStream = false;
              Stream[0] = FOnExtractionStreamNeeded.invoke(this, Entry);
              Entry.setExtractionStream(Stream[0]);
            }
;
          }
          else 
          {
            // Files created here are owned, so internalExtract closes them after the entry; a
            // skipped entry leaves the ownership flag as it was.
            Stream[0] = createExtractionFile(Entry, getExtractionPathForEntry(Entry));
            if (!FSkipCurrentEntry) 
            {
              FOwnExtractionStream = true;
            }
;
          }
;
        }
        else 
        {
          Stream[0] = createExtractionFile(Entry, Entry.getExtractionPath());
          if (!FSkipCurrentEntry) 
          {
            FOwnExtractionStream = true;
          }
;
        }
;
      }
      else 
      {
        FOwnExtractionStream = false;
        Stream[0] = Entry.getExtractionStream();
      }
;
    }
;
  }

  /**
   * Creates the directory for Entry when extracting to a path, or hands the work to the
   * OnExtractionMakeDirectory handler; nothing happens while output is discarded.
   */
  protected final void doExtractionMakeDirectory(TElZipArchiveDirectoryEntry Entry) 
  {
    TSBInteger Action = new TSBInteger();
    String Path = "";
    TSBInteger.assign(0).fpcDeepCopy(Action);
    if (!FDiscardOutput) 
    {
      if (!FExtractingToPath) 
      {
        if (FOnExtractionMakeDirectory.method.code != null) 
        {
          FOnExtractionMakeDirectory.invoke(this, Entry);
        }
;
      }
      else 
      {
        Path = Entry.getExtractionPath();
        // A new directory gets its attributes right away when restoring is enabled.
        if (!currentFSAdapter().directoryExists(Path)) 
        {
          currentFSAdapter().directoryMake(Path);
          if (FRestoreAttributes) 
          {
            doSetEntryAttributes(Entry);
          }
;
        }
        else 
        {
          // An existing directory needs a user decision: skip flags the entry, ignore carries on,
          // and anything else, including the default abort, throws.
          doUserActionNeeded(SBArcZip.ZIP_EVENT_DIR_ALREADY_EXISTS, "Directory already exists", Entry, Action);
          if (TSBInteger.equal(Action, SBArcZip.ZIP_ACTION_SKIP)) 
          {
            FSkipCurrentEntry = true;
          }
          else if (TSBInteger.not_equal(Action, SBArcZip.ZIP_ACTION_IGNORE)) 
          {
            throw new EElZipFatalError(SBArcZip.SB_ZIP_ERROR_DIRECTORY_EXISTS, "Directory already exists");
          }
;
        }
;
      }
;
    }
;
  }

  /**
   * Sets dates and possibly attributes on the extracted file or directory through the current
   * adapter; it only acts when extracting to a path. Flags starts with all four low bits set (15).
   */
  protected final void doSetEntryAttributes(TElZipArchiveDirectoryEntry Entry) 
  {
    TElVFSEntryInformation EntryInfo = null;
    int Flags = 0;
    if (FExtractingToPath) 
    {
      Flags = 15;
      // The low byte of the attribute compatibility picks the source: 0 applies the low byte of
      // the raw attributes plus the modification time for all three dates, 3 uses the Unix times
      // where present, and any other value applies dates only, with the mask 15 & ~1 = 14.
      if ((Entry.getFileAttributesCompatibility() & 0xff) != 0) 
      {
        if ((Entry.getFileAttributesCompatibility() & 0xff) != 3) 
        {
          EntryInfo = new TElVFSEntryInformation();
          try 
          {
            // Stored times are treated as local time and converted to UTC before being handed to
            // the adapter.
            EntryInfo.setDateModified(SBUtils.localTimeToUTCTime(Entry.getAttributes().getModTime()));
            EntryInfo.setDateAccessed(EntryInfo.getDateModified());
            EntryInfo.setDateCreated(EntryInfo.getDateModified());
            // attributes are not applied here, only dates
            currentFSAdapter().setEntryInformation(Entry.getExtractionPath(), EntryInfo, Flags & ~1);
          }
          finally
          {
            Object[] InfoObj = new Object[] {EntryInfo};
            SBUtils.freeAndNil(InfoObj);
            EntryInfo = (TElVFSEntryInformation) InfoObj[0];
          }
;
        }
        else 
        {
          EntryInfo = new TElVFSEntryInformation();
          try 
          {
            EntryInfo.setAttributes(Entry.getAttributes().getRawAttributes() & 0xff);
            EntryInfo.setDateModified(SBUtils.localTimeToUTCTime(Entry.getAttributes().getModTime()));
            if (Entry.getUnixAttributes().getModifyTimeAvailable()) 
            {
              EntryInfo.setDateModified(SBUtils.localTimeToUTCTime(Entry.getUnixAttributes().getModifyTime()));
            }
;
            if (!Entry.getUnixAttributes().getAccessTimeAvailable()) 
            {
              EntryInfo.setDateAccessed(EntryInfo.getDateModified());
            }
            else 
            {
              EntryInfo.setDateAccessed(SBUtils.localTimeToUTCTime(Entry.getUnixAttributes().getAccessTime()));
            }
;
            if (!Entry.getUnixAttributes().getCreateTimeAvailable()) 
            {
              EntryInfo.setDateCreated(EntryInfo.getDateModified());
            }
            else 
            {
              EntryInfo.setDateCreated(SBUtils.localTimeToUTCTime(Entry.getUnixAttributes().getCreateTime()));
            }
;
            currentFSAdapter().setEntryInformation(Entry.getExtractionPath(), EntryInfo, Flags);
          }
          finally
          {
            Object[] InfoObj = new Object[] {EntryInfo};
            SBUtils.freeAndNil(InfoObj);
            EntryInfo = (TElVFSEntryInformation) InfoObj[0];
          }
;
        }
;
      }
      else 
      {
        EntryInfo = new TElVFSEntryInformation();
        try 
        {
          EntryInfo.setAttributes(Entry.getAttributes().getRawAttributes() & 0xff);
          EntryInfo.setDateModified(SBUtils.localTimeToUTCTime(Entry.getAttributes().getModTime()));
          EntryInfo.setDateAccessed(EntryInfo.getDateModified());
          EntryInfo.setDateCreated(EntryInfo.getDateModified());
          currentFSAdapter().setEntryInformation(Entry.getExtractionPath(), EntryInfo, Flags);
        }
        finally
        {
          Object[] InfoObj = new Object[] {EntryInfo};
          SBUtils.freeAndNil(InfoObj);
          EntryInfo = (TElVFSEntryInformation) InfoObj[0];
        }
;
      }
;
    }
;
  }

  /**
   * Cancel is cleared first, so it stays false without a handler. The overall figure adds finished
   * entries to the current one: 2000 bytes done plus 500 of this entry report 2500 out of
   * FOverallTotal.
   */
  protected final void doProgress(long Processed, long Total, TSBBoolean Cancel) 
  {
    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
    if (FOnProgress.method.code != null) 
    {
      FOnProgress.invoke(this, Processed, Total, Processed + FOverallProcessed, FOverallTotal, Cancel);
    }
;
  }

  /**
   * DoExtract defaults to true, so without a handler every entry is extracted.
   */
  protected final void doExtractionStart(TElZipArchiveDirectoryEntry Entry, TSBBoolean DoExtract) 
  {
    TSBBoolean.assign(true).fpcDeepCopy(DoExtract);
    if (FOnExtractionStart.method.code != null) 
    {
      FOnExtractionStart.invoke(this, Entry, DoExtract);
    }
;
  }

  /**
   * Fires only when a handler is set.
   */
  protected final void doExtractionFinished(TElZipArchiveDirectoryEntry Entry) 
  {
    if (FOnExtractionFinished.method.code != null) 
    {
      FOnExtractionFinished.invoke(this, Entry);
    }
;
  }

  /**
   * UserAction is preset to abort, so when no handler is set every caller takes its abort path
   * instead of overwriting, skipping or retrying.
   */
  protected final void doUserActionNeeded(int ForEvent, String Description, TObject Param, TSBInteger UserAction) 
  {
    TSBInteger.assign(SBArcZip.ZIP_ACTION_ABORT).fpcDeepCopy(UserAction);
    if (FOnUserActionNeeded.method.code != null) 
    {
      FOnUserActionNeeded.invoke(this, ForEvent, Description, Param, UserAction);
    }
;
  }

  /**
   * Supplies passwords in a fixed order: the last successful one, then FPassword, then the
   * handler; a candidate already tried is not offered again. Example: with last success "a" and
   * FPassword "b", the first request gets "a", a second request gets "b", and a third goes to the
   * handler.
   */
  protected final void doPasswordNeeded(TObject Param, TSBString Passphrase, TSBBoolean Cancel) 
  {
    if ((((FLastSucceededPassword == null) ? 0 : FLastSucceededPassword.length())) > 0) 
    {
      if (SBUtils.compareStr(FLastSucceededPassword, FLastTriedPassword) != 0) 
      {
        TSBString.assign(FLastSucceededPassword).fpcDeepCopy(Passphrase);
        FLastTriedPassword = FLastSucceededPassword;
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        return ;
      }
;
    }
;
    // FPassword is offered only when it differs from the candidate tried last.
    if ((((FPassword == null) ? 0 : FPassword.length())) > 0) 
    {
      if (SBUtils.compareStr(FPassword, FLastTriedPassword) != 0) 
      {
        TSBString.assign(FPassword).fpcDeepCopy(Passphrase);
        FLastTriedPassword = FPassword;
        TSBBoolean.assign(false).fpcDeepCopy(Cancel);
        return ;
      }
;
    }
;
    // Without a handler the request is cancelled with an empty passphrase; with one, whatever it
    // returns is recorded as the last tried.
    if (FOnPasswordNeeded.method.code == null) 
    {
      TSBString.assign("").fpcDeepCopy(Passphrase);
      TSBBoolean.assign(true).fpcDeepCopy(Cancel);
    }
    else 
    {
      FOnPasswordNeeded.invoke(this, Param, Passphrase, Cancel);
      FLastTriedPassword = TSBString.assign(Passphrase);
    }
;
  }

  /**
   * Forwards a unit's request for a private key to the OnPrivateKeyNeeded handler, if one is set.
   */
  protected final void doPrivateKeyNeeded(TObject Param, TElX509Certificate Certificate) 
  {
    if (FOnPrivateKeyNeeded.method.code != null) 
    {
      FOnPrivateKeyNeeded.invoke(this, Param, Certificate);
    }
;
  }

  /**
   * Replaces the unit's Param with the unit's own processing entry, so handlers see the archive
   * entry; for central-directory units that entry is null.
   */
  protected final void processingUnitPasswordNeeded(TObject Sender, TObject Param, TSBString Passphrase, TSBBoolean Cancel) 
  {
    doPasswordNeeded(((TElZipProcessingUnit) Sender).getProcessingEntry(), Passphrase, Cancel);
  }

  /**
   * Param is passed through unchanged here.
   */
  protected final void processingUnitPrivateKeyNeeded(TObject Sender, TObject Param, TElX509Certificate Certificate) 
  {
    doPrivateKeyNeeded(Param, Certificate);
  }

  /**
   * A custom adapter set through setFileSystemAdapter takes precedence over the default disk
   * adapter.
   */
  protected final TElCustomFileSystemAdapter currentFSAdapter() 
  {
    TElCustomFileSystemAdapter result = null;
    if (FFileSystemAdapter != null) 
    {
      result = FFileSystemAdapter;
    }
    else 
    {
      result = FDefaultFSAdapter;
    }
;
    return result;
  }

  /**
   * FDirectory is held as the base entry type; both constructors store a
   * TElZipArchiveDirectoryEntry in it, which makes this cast hold.
   */
  public final TElZipArchiveDirectoryEntry getDirectory() 
  {
    TElZipArchiveDirectoryEntry result = null;
    result = (TElZipArchiveDirectoryEntry) FDirectory;
    return result;
  }

  public boolean getDirectoryCompressed() 
  {
    return FDirectoryCompressed;
  }

  public void setDirectoryCompressed(boolean Value) 
  {
    FDirectoryCompressed = Value;
  }

  public boolean getDirectoryEncrypted() 
  {
    return FDirectoryEncrypted;
  }

  public void setDirectoryEncrypted(boolean Value) 
  {
    FDirectoryEncrypted = Value;
  }

  public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value) 
  {
    FFileSystemAdapter = Value;
  }

  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) 
  {
    FCryptoProviderManager = Value;
  }

  /**
   * Lazily reads the top-level "mimetype" entry and caches its UTF-8 text. The value is cached
   * only when non-empty, so an archive without that entry repeats the lookup on every call;
   * reading it runs a full extractContents, which resets the progress totals and
   * FExtractingToPath.
   */
  public String getMimeType() 
  {
    String result = "";
    TElZipArchiveDirectoryEntry Entry = null;
    result = "";
    if ((((FMimeType == null) ? 0 : FMimeType.length())) == 0) 
    {
      Entry = getDirectory().entryWithPath("mimetype");
      if (Entry != null) 
      {
        FMimeType = SBStrUtils.utf8ToStr(extractContents(Entry));
      }
;
    }
;
    result = FMimeType;
    return result;
  }

  /**
   * Returns a copy, so changing the returned event does not change the reader's handler.
   */
  public final TSBZipProgressEvent getOnProgress() 
  {
    TSBZipProgressEvent result = new TSBZipProgressEvent();
    FOnProgress.fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies through a temporary, so the caller's event object is not kept by the reader.
   */
  public final void setOnProgress(TSBZipProgressEvent event) 
  {
    TSBZipProgressEvent Value = new TSBZipProgressEvent();
    event.fpcDeepCopy(Value);
    Value.fpcDeepCopy(FOnProgress);
  }

  /**
   * Builds a closed reader with an empty, unnamed root directory and default settings: filename
   * charset from SBZipUtils.oemEncodingName, attributes restored, archive errors ignored and
   * header names preferred.
   */
  public TElZipReader(TSBBaseObject AOwner) 
  {
    super(AOwner);
    FOnExtractionStreamNeeded = new TSBZipExtractionStreamNeededEvent();
    FOnProgress = new TSBZipProgressEvent();
    FOnExtractionStart = new TSBZipExtractionStartEvent();
    FOnExtractionFinished = new TSBZipExtractionFinishedEvent();
    FOnExtractionMakeDirectory = new TSBZipExtractionMakeDirectoryEvent();
    FOnUserActionNeeded = new TSBZipUserActionNeededEvent();
    FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
    FOnPrivateKeyNeeded = new TSBZipPrivateKeyNeededEvent();
    FOnArchiveError = new TSBZipArchiveErrorEvent();
    FFileSystemAdapter = null;
    FWorkStream = null;
    FOpened = false;
    FIsReadOnly = false;
    FDirectory = new TElZipArchiveDirectoryEntry(this);
    FDirectory.setFileName("");
    FDirectory.setIsDirectory(true);
    FOwnStream = false;
    FExtractionPath = "";
    FExtractingToPath = false;
    FExtractionStream = null;
    new TSBZipExtractionStreamNeededEvent().fpcDeepCopy(FOnExtractionStreamNeeded);
    new TSBZipProgressEvent().fpcDeepCopy(FOnProgress);
    new TSBZipUserActionNeededEvent().fpcDeepCopy(FOnUserActionNeeded);
    new TSBZipExtractionFinishedEvent().fpcDeepCopy(FOnExtractionFinished);
    new TSBZipPasswordNeededEvent().fpcDeepCopy(FOnPasswordNeeded);
    FPassword = "";
    FProcessingUnits = new ArrayList();
    FFirstCentralHeaderLoaded = false;
    FDirectoryCompressed = false;
    FDirectoryEncrypted = false;
    FLastTriedPassword = "";
    FLastSucceededPassword = "";
    FFileMask = "";
    FDirectoryMask = "";
    FMimeType = "";
    FIgnorePasswordCheck = false;
    new TSBZipPrivateKeyNeededEvent().fpcDeepCopy(FOnPrivateKeyNeeded);
    FSigningCertificates = new TElMemoryCertStorage();
    FEncryptingCertificates = new TElMemoryCertStorage();
    FCentralDirectoryProcessed = false;
    FCentralDirHashFunction = null;
    FArchiveEntries = new ArrayList();
    FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    FCryptoProviderManager = null;
    // The converters must exist before setFilenamesCharset, which configures both of them.
    FFilenameToArchiveConverter = new TPlConverter();
    FFilenameFromArchiveConverter = new TPlConverter();
    setFilenamesCharset(SBZipUtils.oemEncodingName());
    FRestoreAttributes = true;
    FIgnoreArchiveErrors = true;
    FCaseSensitiveFilenames = false;
    FDiscardOutput = false;
    FCheckingArchive = false;
    FArchiveCheckFailed = false;
    FFilenameOriginPreference = TSBZipFilenameOriginPreference.fopHeader;
  }

  /**
   * Same setup without an owner; FMimeType, FCaseSensitiveFilenames, FDiscardOutput and the check
   * flags keep Java defaults, false for the flags and null for FMimeType, which getMimeType treats
   * as empty.
   */
  public TElZipReader()
  {
    super(null);
    FOnExtractionStreamNeeded = new TSBZipExtractionStreamNeededEvent();
    FOnProgress = new TSBZipProgressEvent();
    FOnExtractionStart = new TSBZipExtractionStartEvent();
    FOnExtractionFinished = new TSBZipExtractionFinishedEvent();
    FOnExtractionMakeDirectory = new TSBZipExtractionMakeDirectoryEvent();
    FOnUserActionNeeded = new TSBZipUserActionNeededEvent();
    FOnPasswordNeeded = new TSBZipPasswordNeededEvent();
    FOnPrivateKeyNeeded = new TSBZipPrivateKeyNeededEvent();
    FOnArchiveError = new TSBZipArchiveErrorEvent();
    FFileSystemAdapter = null;
    FWorkStream = null;
    FOpened = false;
    FIsReadOnly = false;
    FDirectory = new TElZipArchiveDirectoryEntry(this);
    FDirectory.setFileName("");
    FDirectory.setIsDirectory(true);
    FOwnStream = false;
    FExtractionPath = "";
    FExtractingToPath = false;
    FExtractionStream = null;
    new TSBZipExtractionStreamNeededEvent().fpcDeepCopy(FOnExtractionStreamNeeded);
    new TSBZipProgressEvent().fpcDeepCopy(FOnProgress);
    new TSBZipUserActionNeededEvent().fpcDeepCopy(FOnUserActionNeeded);
    new TSBZipExtractionFinishedEvent().fpcDeepCopy(FOnExtractionFinished);
    new TSBZipPasswordNeededEvent().fpcDeepCopy(FOnPasswordNeeded);
    FPassword = "";
    FProcessingUnits = new ArrayList();
    FFirstCentralHeaderLoaded = false;
    FDirectoryCompressed = false;
    FDirectoryEncrypted = false;
    FLastTriedPassword = "";
    FLastSucceededPassword = "";
    FFileMask = "";
    FDirectoryMask = "";
    FIgnorePasswordCheck = false;
    new TSBZipPrivateKeyNeededEvent().fpcDeepCopy(FOnPrivateKeyNeeded);
    FSigningCertificates = new TElMemoryCertStorage();
    FEncryptingCertificates = new TElMemoryCertStorage();
    FCentralDirectoryProcessed = false;
    FCentralDirHashFunction = null;
    FArchiveEntries = new ArrayList();
    FDefaultFSAdapter = new TElDiskFileSystemAdapter();
    FCryptoProviderManager = null;
    FFilenameToArchiveConverter = new TPlConverter();
    FFilenameFromArchiveConverter = new TPlConverter();
    setFilenamesCharset(SBZipUtils.oemEncodingName());
    FRestoreAttributes = true;
    FIgnoreArchiveErrors = true;
    FFilenameOriginPreference = TSBZipFilenameOriginPreference.fopHeader;
  }

  /**
   * Closes an open archive first, so the processor and any owned work stream are released, then
   * frees every owned helper and releases strings and buffers.
   */
  @Override
  public void Destroy()
  {
    // close runs before the directory is freed, because close clears the directory.
    if (getOpened())
    {
      close();
    }
;
    Object[] DirectoryObj = new Object[] {FDirectory};
    SBUtils.freeAndNil(DirectoryObj);
    FDirectory = (TElArchiveDirectoryEntry) DirectoryObj[0];
    Object[] UnitsObj = new Object[] {FProcessingUnits};
    SBUtils.freeAndNil(UnitsObj);
    FProcessingUnits = (ArrayList) UnitsObj[0];
    Object[] EncCertsObj = new Object[] {FEncryptingCertificates};
    SBUtils.freeAndNil(EncCertsObj);
    FEncryptingCertificates = (TElCustomCertStorage) EncCertsObj[0];
    Object[] SignCertsObj = new Object[] {FSigningCertificates};
    SBUtils.freeAndNil(SignCertsObj);
    FSigningCertificates = (TElCustomCertStorage) SignCertsObj[0];
    if (FCentralDirHashFunction != null)
    {
      Object[] HashObj = new Object[] {FCentralDirHashFunction};
      SBUtils.freeAndNil(HashObj);
      FCentralDirHashFunction = (TElHashFunction) HashObj[0];
    }
;
    Object[] DefaultFSObj = new Object[] {FDefaultFSAdapter};
    SBUtils.freeAndNil(DefaultFSObj);
    FDefaultFSAdapter = (TElCustomFileSystemAdapter) DefaultFSObj[0];
    Object[] EntriesObj = new Object[] {FArchiveEntries};
    SBUtils.freeAndNil(EntriesObj);
    FArchiveEntries = (ArrayList) EntriesObj[0];
    Object[] ToArchiveObj = new Object[] {FFilenameToArchiveConverter};
    SBUtils.freeAndNil(ToArchiveObj);
    FFilenameToArchiveConverter = (TPlConverter) ToArchiveObj[0];
    Object[] FromArchiveObj = new Object[] {FFilenameFromArchiveConverter};
    SBUtils.freeAndNil(FromArchiveObj);
    FFilenameFromArchiveConverter = (TPlConverter) FromArchiveObj[0];
    String[] StrRef = new String[] {FFileMask};
    SBUtils.releaseString(StrRef);
    FFileMask = StrRef[0];
    StrRef = new String[] {FDirectoryMask};
    SBUtils.releaseString(StrRef);
    FDirectoryMask = StrRef[0];
    StrRef = new String[] {FExtractionPath};
    SBUtils.releaseString(StrRef);
    FExtractionPath = StrRef[0];
    StrRef = new String[] {FExtractionMask};
    SBUtils.releaseString(StrRef);
    FExtractionMask = StrRef[0];
    // password values are wiped on release
    StrRef = new String[] {FPassword};
    SBUtils.releaseString(StrRef, true);
    FPassword = StrRef[0];
    StrRef = new String[] {FArchiveComment};
    SBUtils.releaseString(StrRef);
    FArchiveComment = StrRef[0];
    StrRef = new String[] {FLastTriedPassword};
    SBUtils.releaseString(StrRef, true);
    FLastTriedPassword = StrRef[0];
    StrRef = new String[] {FLastSucceededPassword};
    SBUtils.releaseString(StrRef, true);
    FLastSucceededPassword = StrRef[0];
    StrRef = new String[] {FFilenamesCharset};
    SBUtils.releaseString(StrRef);
    FFilenamesCharset = StrRef[0];
    byte[][] BytesRef = new byte[][] {FBuffer};
    SBUtils.releaseArray(BytesRef);
    FBuffer = BytesRef[0];
    BytesRef = new byte[][] {FCentralDirectorySpool};
    SBUtils.releaseArray(BytesRef);
    FCentralDirectorySpool = BytesRef[0];
    FExtractionStream = null;
    FSigningCertificates = null;
    FEncryptingCertificates = null;
    FCentralDirHashFunction = null;
    FCryptoProviderManager = null;
    FFileSystemAdapter = null;
    super.Destroy();
  }

  /**
   * Opens FileName through the current adapter and parses it; the reader owns the resulting stream
   * and frees it on close or when parsing fails.
   */
  @Override
  public void open(String FileName, boolean ReadOnly) 
  {
    int errcode = 0;
    TElCustomFileSystemAdapter FSAdapter = null;
    TElVFSOutputFileStream OutFS = null;
    // Fails with EElLicenseError when the license does not include the ZIP feature; the same guard
    // comes before the other public extraction entry points.
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
;
    if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) 
    {
      SBArcBase.tickCounter();
    }
;
    FSAdapter = currentFSAdapter();
    // Writable opening asks for mode 3 with exclusive sharing; read-only opening asks for mode 1
    // and denies writers.
    if (!ReadOnly) 
    {
      OutFS = new TElVFSOutputFileStream();
      try 
      {
        errcode = FSAdapter.getFileStream(FileName, 3, TSBFileShareMode.ssmExclusive, OutFS);
        FWorkStream = OutFS.Stream;
      }
      finally
      {
        Object[] OutFSObj = new Object[] {OutFS};
        SBUtils.freeAndNil(OutFSObj);
        OutFS = (TElVFSOutputFileStream) OutFSObj[0];
      }
;
      if (errcode != 0) 
      {
        SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, FileName);
      }
;
    }
    else 
    {
      OutFS = new TElVFSOutputFileStream();
      try 
      {
        errcode = FSAdapter.getFileStream(FileName, 1, TSBFileShareMode.ssmDenyWrite, OutFS);
        FWorkStream = OutFS.Stream;
      }
      finally
      {
        Object[] OutFSObj = new Object[] {OutFS};
        SBUtils.freeAndNil(OutFSObj);
        OutFS = (TElVFSOutputFileStream) OutFSObj[0];
      }
;
      if (errcode != 0) 
      {
        SBCustomFSAdapter.raiseVFSAdapterErrorEx(FSAdapter, errcode, FileName);
      }
;
    }
;
    FIsReadOnly = ReadOnly;
    FOwnStream = true;
    // Reset so that the first central header of this archive loads certificates and the directory
    // signature.
    FFirstCentralHeaderLoaded = false;
    try 
    {
      internalOpen();
    }
    catch (Throwable ex)
    {
      // A failed open frees the stream it created before rethrowing, so no file stays open.
      Object[] StreamObj = new Object[] {FWorkStream};
      SBUtils.freeAndNil(StreamObj);
      FWorkStream = (TElStream) StreamObj[0];
      throw ex;
    }
;
  }

  /**
   * Parses a caller-supplied stream; the caller keeps ownership, so close does not free it.
   */
  @Override
  public void open(TElStream Stream) 
  {
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
;
    if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) 
    {
      SBArcBase.tickCounter();
    }
;
    FWorkStream = Stream;
    FIsReadOnly = false;
    FOwnStream = false;
    internalOpen();
  }

  /**
   * Does nothing when not open; otherwise frees the processor, frees the work stream only if this
   * reader opened it, empties the tree and its mirror, and forgets remembered passwords.
   */
  @Override
  public void close() 
  {
    TElCustomFileSystemAdapter FS = null;
    if (FOpened) 
    {
      if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) 
      {
        SBArcBase.tickCounter();
      }
;
      Object[] ProcessorObj = new Object[] {FZipProcessor};
      SBUtils.freeAndNil(ProcessorObj);
      FZipProcessor = (TElZipProcessor) ProcessorObj[0];
      if (FOwnStream) 
      {
        Object[] StreamObj = new Object[] {FWorkStream};
        SBUtils.freeAndNil(StreamObj);
        FWorkStream = (TElStream) StreamObj[0];
        FOwnStream = false;
      }
;
      getDirectory().clear();
      FArchiveEntries.clear();
      FOpened = false;
      FLastSucceededPassword = "";
      FLastTriedPassword = "";
      // The adapter is asked to close any files it still holds, such as output files from
      // extraction.
      FS = currentFSAdapter();
      if (FS != null) 
      {
        FS.closeAllFiles();
      }
;
    }
;
  }

  /**
   * Extracts one entry or subtree. An empty OutputPath sends output through entry streams or the
   * OnExtractionStreamNeeded handler; otherwise the entry's target is OutputPath joined with its
   * name.
   */
  public final void extract(TElZipArchiveDirectoryEntry Entry, String OutputPath) 
  {
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
;
    if ((((OutputPath == null) ? 0 : OutputPath.length())) <= 0) 
    {
      FExtractingToPath = false;
    }
    else 
    {
      FExtractingToPath = true;
      FExtractionPath = OutputPath;
      Entry.setExtractionPath(SBStrUtils.pathConcatenate(FExtractionPath, Entry.getFileName()));
    }
;
    FOverallProcessed = 0L;
    // Totals are reset first, so progress covers this call only.
    FOverallTotal = calculateTotalExtractionSize(Entry);
    internalExtract(Entry);
  }

  /**
   * Extracts several entries in list order, each targeted at OutputPath plus its own name when a
   * path is given.
   */
  public final void extract(ArrayList Entries, String OutputPath) 
  {
    int I = 0;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
;
    if ((((OutputPath == null) ? 0 : OutputPath.length())) <= 0) 
    {
      FExtractingToPath = false;
    }
    else 
    {
      FExtractingToPath = true;
      FExtractionPath = OutputPath;
    }
;
    FOverallProcessed = 0L;
    FOverallTotal = 0L;
    // Totals for all entries are summed before any is extracted, so overall progress spans the
    // whole batch.
    for (int n = 0, last = Entries.getCount() - 1; n <= last; n++) 
    {
      I = n;
      FOverallTotal += calculateTotalExtractionSize((TElZipArchiveDirectoryEntry) Entries.getItem(I));
    }
;
    for (int n = 0, last = Entries.getCount() - 1; n <= last; n++) 
    {
      I = n;
      if (FExtractingToPath) 
      {
        ((TElZipArchiveDirectoryEntry) Entries.getItem(I)).setExtractionPath(SBStrUtils.pathConcatenate(FExtractionPath, ((TElZipArchiveDirectoryEntry) Entries.getItem(I)).getFileName()));
      }
;
      internalExtract((TElZipArchiveDirectoryEntry) Entries.getItem(I));
    }
;
  }

  /**
   * Walks the whole tree from the root and extracts only the entries matching Mask, which is split
   * into a file-name part and a directory part for the duration of this call.
   */
  public final void extract(String Mask, String OutputPath) 
  {
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
;
    if ((((OutputPath == null) ? 0 : OutputPath.length())) <= 0) 
    {
      FExtractingToPath = false;
    }
    else 
    {
      FExtractingToPath = true;
      FExtractionPath = OutputPath;
      // The root's extraction path is the output path itself, so its children land at the output
      // path plus their names.
      getDirectory().setExtractionPath(FExtractionPath);
    }
;
    // The file-name part of Mask goes to FFileMask and the rest of the path to FDirectoryMask;
    // both are matched with FCaseSensitiveFilenames.
    FFileMask = SBStrUtils.sbExtractFileName(Mask);
    FDirectoryMask = SBStrUtils.sbExtractFilePath(Mask);
    FOverallProcessed = 0L;
    FOverallTotal = calculateTotalExtractionSize(getDirectory());
    try 
    {
      internalExtract(getDirectory());
    }
    finally
    {
      // Cleared in finally even after a failure, so later extract calls run without a mask.
      FFileMask = "";
      FDirectoryMask = "";
    }
;
  }

  /**
   * Extracts one file into memory and returns its bytes; directories are rejected.
   */
  public final byte[] extractContents(TElZipArchiveDirectoryEntry Entry) 
  {
    byte[] result = new byte[0];
    TElMemoryStream ExtrStream = null;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltZIP)) 
    {
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }
;
    if (Entry.getIsDirectory()) 
    {
      throw new EElZipError(124957, "Invalid parameter");
    }
;
    FExtractingToPath = false;
    FOverallProcessed = 0L;
    FOverallTotal = calculateTotalExtractionSize(Entry);
    ExtrStream = new TElMemoryStream();
    // A stream attached to the entry takes priority in doExtractionStreamNeeded and is marked not
    // owned, so internalExtract leaves it open for the read-back below.
    Entry.setExtractionStream(ExtrStream);
    try 
    {
      internalExtract(Entry);
      // Rewinds so the full output can be copied into an array of the stream's length.
      ExtrStream.setPosition(0L);
      byte[][] ResultRef = new byte[][] {result};
      SBUtils.setLength(ResultRef, (int) ExtrStream.getLength());
      result = ResultRef[0];
      ExtrStream.read(result, 0, ((result != null) ? result.length : 0));
    }
    finally
    {
      // The stream is detached from the entry before being freed, so later extractions do not
      // write into it.
      Entry.setExtractionStream(null);
      Object[] StreamObj = new Object[] {ExtrStream};
      SBUtils.freeAndNil(StreamObj);
      ExtrStream = (TElMemoryStream) StreamObj[0];
    }
;
    return result;
  }

  /**
   * Checks signature SignatureIndex of Entry: finds the signer certificate, makes sure the content
   * hash is known, and verifies the signature over that hash with RSA. Returns false when the
   * verifier rejects it and throws for a bad index, a missing or non-RSA certificate, or an
   * unknown hash algorithm.
   */
  public final boolean validateSignature(TElZipArchiveDirectoryEntry Entry, int SignatureIndex) 
  {
    boolean result = false;
    int I = 0;
    int Alg = 0;
    TElZipStrongEncryptionSignatureInfo Sig = null;
    TElRSAPublicKeyCrypto Crypto = null;
    result = false;
    if ((SignatureIndex < 0) || (Entry.getSignatureCount() <= SignatureIndex)) 
    {
      throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_INDEX, "Invalid index");
    }
;
    Sig = Entry.getSignature(SignatureIndex);
    // The first certificate whose issuer contains the signature's issuer and whose serial number
    // matches is cached on the signature for later calls.
    if (Sig.getSigningCertificate() == null) 
    {
      for (int n = 0, last = FSigningCertificates.getCount() - 1; n <= last; n++) 
      {
        I = n;
        if (FSigningCertificates.getCertificate(I).getIssuerRDN().contains(Sig.getIssuer(), false) && SBUtils.compareContent(FSigningCertificates.getCertificate(I).getSerialNumber(), Sig.getSerialNumber())) 
        {
          Sig.setSigningCertificate(FSigningCertificates.getCertificate(I));
          break;
        }
;
      }
;
    }
;
    if (Sig.getSigningCertificate() == null) 
    {
      throw new EElZipError(SBArcZip.SB_ZIP_ERROR_NO_SIGNER_CERT, "Signer certificate not found");
    }
;
    // Only RSA certificates are accepted for verification.
    if (!(Sig.getSigningCertificate().getPublicKeyAlgorithmIdentifier() instanceof TElRSAAlgorithmIdentifier)) 
    {
      throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid certificate algorithm");
    }
;
    if ((((Sig.getContentHash() != null) ? Sig.getContentHash().length : 0)) == 0) 
    {
      // If the hash is not known yet for a file entry, a discarding extraction pass feeds its data
      // through the chain, and the check below uses the hash if the pass produced one; the root's
      // hash comes only from central-directory processing.
      if (getDirectory() != Entry) 
      {
        FOverallTotal = Entry.getCompressedSize();
        internalBeginExtraction(Entry, true);
        // sizes are compared as unsigned values
        while (Long.compareUnsigned(Entry.getCompressedSize(), FProcessed) > 0)
        {
          internalUpdateExtraction(Entry);
        }
;
        internalFinishExtraction(Entry);
      }
;
    }
;
    if ((((Sig.getContentHash() != null) ? Sig.getContentHash().length : 0)) != 0) 
    {
      // The archive's hash algorithm identifiers are mapped to the algorithm codes that
      // TElRSAPublicKeyCrypto takes; any other identifier is rejected.
      if (Sig.getHashAlgorithm() == 32772) 
      {
        Alg = 3;
      }
      else if (Sig.getHashAlgorithm() == 32771) 
      {
        Alg = 2;
      }
      else if (Sig.getHashAlgorithm() == 32780) 
      {
        Alg = 8;
      }
      else if (Sig.getHashAlgorithm() == 32781) 
      {
        Alg = 9;
      }
      else if (Sig.getHashAlgorithm() == 32782) 
      {
        Alg = 10;
      }
      else 
      {
        throw new EElZipError(SBArcZip.SB_ZIP_ERROR_INVALID_PARAMS, "Invalid hash algorithm");
      }
;
      Crypto = new TElRSAPublicKeyCrypto(Alg, FCryptoProviderManager, null);
      try 
      {
        Crypto.setKeyMaterial(Sig.getSigningCertificate().getKeyMaterial());
        Crypto.setInputIsHash(true);
        // A verifyDetached result with ordinal 0 counts as valid; every other result counts as
        // invalid.
        if (Crypto.verifyDetached(Sig.getContentHash(), 0, (Sig.getContentHash() != null ? Sig.getContentHash().length : 0), Sig.getSignatureData(), 0, (Sig.getSignatureData() != null ? Sig.getSignatureData().length : 0)).fpcOrdinal() == 0) 
        {
          result = true;
        }
        else 
        {
          result = false;
        }
;
      }
      finally
      {
        Object[] CryptoObj = new Object[] {Crypto};
        SBUtils.freeAndNil(CryptoObj);
        Crypto = (TElRSAPublicKeyCrypto) CryptoObj[0];
      }
;
    }
;
    return result;
  }

  /**
   * Only the root's first signature is checked, and only when the central-directory pass computed
   * its hash; otherwise the result is false, with no exception.
   */
  public final boolean validateDirectorySignature() 
  {
    boolean result = false;
    result = false;
    if (getDirectory().getSignatureCount() > 0) 
    {
      if ((((getDirectory().getSignature(0).getContentHash() != null) ? getDirectory().getSignature(0).getContentHash().length : 0)) > 0) 
      {
        result = validateSignature(getDirectory(), 0);
      }
;
    }
;
    return result;
  }

  /**
   * Dry-run extraction of Entry with output discarded and CRC mismatches recorded instead of
   * prompting. Returns true when no mismatch occurred and nothing was thrown; the previous discard
   * setting is restored afterwards.
   */
  public final boolean checkEntry(TElZipArchiveDirectoryEntry Entry) 
  {
    boolean result = false;
    boolean DiscardFlag = false;
    FCheckingArchive = true;
    FArchiveCheckFailed = false;
    DiscardFlag = FDiscardOutput;
    FDiscardOutput = true;
    try 
    {
      // An empty path keeps file creation out of the check.
      extract(Entry, "");
      if (!FArchiveCheckFailed) 
      {
        result = true;
      }
      else 
      {
        result = false;
      }
;
    }
    catch (Exception ex)
    {
      // Exceptions for which SBUtils.defaultExceptionHandler returns false become a false result
      // instead of propagating.
      if (SBUtils.defaultExceptionHandler(ex)) 
      {
        throw ex;
      }
      else 
      {
        result = false;
      }
    }
    finally
    {
      FDiscardOutput = DiscardFlag;
      FCheckingArchive = false;
    }
;
    return result;
  }

  /**
   * Checks the whole archive by running checkEntry on the root.
   */
  public final boolean checkArchive() 
  {
    boolean result = false;
    result = checkEntry(getDirectory());
    return result;
  }

  public String getPassword() 
  {
    return FPassword;
  }

  /**
   * Read when units are built and by doPasswordNeeded as its second candidate; units already built
   * keep the value they were given.
   */
  public void setPassword(String Value) 
  {
    FPassword = Value;
  }

  public String getArchiveComment() 
  {
    return FArchiveComment;
  }

  public void setArchiveComment(String Value) 
  {
    FArchiveComment = Value;
  }

  /**
   * Store searched by validateSignature; certificate stores read from the archive are added to it
   * during open.
   */
  public TElCustomCertStorage getSigningCertificates() 
  {
    return FSigningCertificates;
  }

  public TElCustomCertStorage getEncryptingCertificates() 
  {
    return FEncryptingCertificates;
  }

  public boolean getIgnorePasswordCheck() 
  {
    return FIgnorePasswordCheck;
  }

  public void setIgnorePasswordCheck(boolean Value) 
  {
    FIgnorePasswordCheck = Value;
  }

  public boolean getRestoreAttributes() 
  {
    return FRestoreAttributes;
  }

  public void setRestoreAttributes(boolean Value) 
  {
    FRestoreAttributes = Value;
  }

  public String getFilenamesCharset() 
  {
    return FFilenamesCharset;
  }

  public boolean getIgnoreArchiveErrors() 
  {
    return FIgnoreArchiveErrors;
  }

  public void setIgnoreArchiveErrors(boolean Value) 
  {
    FIgnoreArchiveErrors = Value;
  }

  public boolean getCaseSensitiveFilenames() 
  {
    return FCaseSensitiveFilenames;
  }

  /**
   * Used by every mask match during extraction.
   */
  public void setCaseSensitiveFilenames(boolean Value) 
  {
    FCaseSensitiveFilenames = Value;
  }

  public TSBZipFilenameOriginPreference getFilenameOriginPreference() 
  {
    return FFilenameOriginPreference;
  }

  /**
   * Takes effect for headers parsed by later opens, since names are decoded when headers load.
   */
  public void setFilenameOriginPreference(TSBZipFilenameOriginPreference Value) 
  {
    FFilenameOriginPreference = Value;
  }

  public TElCustomFileSystemAdapter getFileSystemAdapter() 
  {
    return FFileSystemAdapter;
  }

  public TElCustomCryptoProviderManager getCryptoProviderManager() 
  {
    return FCryptoProviderManager;
  }

  public TSBZipExtractionStreamNeededEvent getOnExtractionStreamNeeded() 
  {
    TSBZipExtractionStreamNeededEvent result = new TSBZipExtractionStreamNeededEvent();
    FOnExtractionStreamNeeded.fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies Value into the held event instead of keeping Value itself.
   */
  public void setOnExtractionStreamNeeded(TSBZipExtractionStreamNeededEvent Value) 
  {
    Value.fpcDeepCopy(FOnExtractionStreamNeeded);
  }

  public TSBZipExtractionMakeDirectoryEvent getOnExtractionMakeDirectory() 
  {
    TSBZipExtractionMakeDirectoryEvent result = new TSBZipExtractionMakeDirectoryEvent();
    FOnExtractionMakeDirectory.fpcDeepCopy(result);
    return result;
  }

  public void setOnExtractionMakeDirectory(TSBZipExtractionMakeDirectoryEvent Value) 
  {
    Value.fpcDeepCopy(FOnExtractionMakeDirectory);
  }

  public TSBZipExtractionStartEvent getOnExtractionStart() 
  {
    TSBZipExtractionStartEvent result = new TSBZipExtractionStartEvent();
    FOnExtractionStart.fpcDeepCopy(result);
    return result;
  }

  public void setOnExtractionStart(TSBZipExtractionStartEvent Value) 
  {
    Value.fpcDeepCopy(FOnExtractionStart);
  }

  public TSBZipExtractionFinishedEvent getOnExtractionFinished() 
  {
    TSBZipExtractionFinishedEvent result = new TSBZipExtractionFinishedEvent();
    FOnExtractionFinished.fpcDeepCopy(result);
    return result;
  }

  public void setOnExtractionFinished(TSBZipExtractionFinishedEvent Value) 
  {
    Value.fpcDeepCopy(FOnExtractionFinished);
  }

  public TSBZipUserActionNeededEvent getOnUserActionNeeded() 
  {
    TSBZipUserActionNeededEvent result = new TSBZipUserActionNeededEvent();
    FOnUserActionNeeded.fpcDeepCopy(result);
    return result;
  }

  public void setOnUserActionNeeded(TSBZipUserActionNeededEvent Value) 
  {
    Value.fpcDeepCopy(FOnUserActionNeeded);
  }

  public TSBZipPasswordNeededEvent getOnPasswordNeeded() 
  {
    TSBZipPasswordNeededEvent result = new TSBZipPasswordNeededEvent();
    FOnPasswordNeeded.fpcDeepCopy(result);
    return result;
  }

  public void setOnPasswordNeeded(TSBZipPasswordNeededEvent Value) 
  {
    Value.fpcDeepCopy(FOnPasswordNeeded);
  }

  public TSBZipPrivateKeyNeededEvent getOnPrivateKeyNeeded() 
  {
    TSBZipPrivateKeyNeededEvent result = new TSBZipPrivateKeyNeededEvent();
    FOnPrivateKeyNeeded.fpcDeepCopy(result);
    return result;
  }

  public void setOnPrivateKeyNeeded(TSBZipPrivateKeyNeededEvent Value) 
  {
    Value.fpcDeepCopy(FOnPrivateKeyNeeded);
  }

  public TSBZipArchiveErrorEvent getOnArchiveError() 
  {
    TSBZipArchiveErrorEvent result = new TSBZipArchiveErrorEvent();
    FOnArchiveError.fpcDeepCopy(result);
    return result;
  }

  public void setOnArchiveError(TSBZipArchiveErrorEvent Value) 
  {
    Value.fpcDeepCopy(FOnArchiveError);
  }

  /**
   * Target of the by-name lookup in create; it just runs the owner constructor.
   */
  public static TElZipReader create__fpcvirtualclassmethod__(Class cls, TSBBaseObject AOwner) 
  {
    TElZipReader result = null;
    result = new TElZipReader(AOwner);
    return result;
  }

  /**
   * Creates through a proc var bound by name on cls, so the class method named
   * create__fpcvirtualclassmethod__ is looked up on cls; invoke casts the result to TElZipReader.
   */
  public static TElZipReader create(Class cls, TSBBaseObject AOwner) 
  {
    CreateProcVar pv = new CreateProcVar();
    TElZipReader result = null;
    new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class, TSBBaseObject.class}).fpcDeepCopy(pv);
    result = pv.invoke(AOwner);
    return result;
  }

  // rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  /**
   * Typed wrapper over FpcBaseProcVarType whose invoke passes the owner and casts the returned
   * object.
   */
  private static final class CreateProcVar extends FpcBaseProcVarType
  {

    public CreateProcVar(Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }
    public CreateProcVar(TMethod meth)
    {
      super(meth);
    }
    public CreateProcVar()
    {
    }
    /**
     * Passes AOwner as the only argument; a result of another type fails the cast.
     */
    public final TElZipReader invoke(TSBBaseObject AOwner) 
    {
      TElZipReader result = null;
      result = (TElZipReader) invokeObjectFunc(new Object[] {AOwner});
      return result;
    }
  }
}
