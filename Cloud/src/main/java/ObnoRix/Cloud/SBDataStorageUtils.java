/*
 * Offers stream and path helpers for the cloud storage code, along with layout sizes, a metadata
 * cache limit, message texts and reader state codes. tryGetStreamSize asks a stream for its length
 * and returns -1 when a failure is swallowed. pathAddExtension joins a name and an extension so
 * that the dot between them is neither missing nor doubled. The two methods share no state.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.system;

public final class SBDataStorageUtils {
  /**
   * Being final, this value is inlined into callers. The three ints below are public and not
   * final, so any class can change them at run time.
   */
  public static final short DefaultMetadataCacheLimit = 1000;
  public static int SB_PROT_OBJECT_HEADER_LENGTH = 38;
  public static int SB_PROT_OBJECT_MD_PREFIX_LENGTH = 4;
  public static int SB_PROT_OBJECT_MD_THRESHOLD = 2097152;
  static final String SBadParameters = "Bad parameters";
  static final String SStreamLengthUnknown = "Cannot perform the operation, stream length is unknown";
  static final String SUnsupportedOperation = "Unsupported operation";
  static final String SMetadataTooLarge = "Metadata is too large to fit in allocated window";
  static final String SUnsupportedMetadataLocation = "Unsupported metadata location";
  static final String SUnsupportedProtObjVersion = "Unsupported protected object version";
  static final String SUnsupportedReadStrategy = "Unsupported read strategy";
  static final String SBadObjectHeader = "Bad object header";
  static final String SMetadataTooLong = "Metadata too long";
  static final String SBadObjectMetadata = "Bad object metadata";
  static final String SBadModeOfOperation = "Bad mode of operation";
  static final String SStreamNotReadable = "Stream not readable";
  /**
   * Seven distinct codes from 1 to 7; none is 0, so a zero byte matches none of them.
   */
  static final byte SB_READER_SYNCSTATE_READ_HEADER = (1);
  static final byte SB_READER_SYNCSTATE_READ_PREFIX = (2);
  static final byte SB_READER_SYNCSTATE_READ_OBJECT = (3);
  static final byte SB_READER_SYNCSTATE_READ_AFTER_OBJECT_SPACE = (4);
  static final byte SB_READER_SYNCSTATE_READ_POSTFIX = (5);
  static final byte SB_READER_SYNCSTATE_OVER = (6);
  static final byte SB_READER_SYNCSTATE_OPAQUE_OBJECT = (7);
  
  // Function tryGetStreamSize(Stream: TElStream): Int64;
  public static final long tryGetStreamSize(
    TElStream Stream
  )
  {
    long result = 0;
    // -1 is returned when getLength throws and the exception is not rethrown; a successful length
    // is returned unchanged.
    result = ((-1));
    
    try
    {
      result = Stream.getLength();
    }
    catch (java.lang.Exception ex)
    {
      // If defaultExceptionHandler returns true, the original exception is rethrown; if it returns
      // false, the exception is swallowed and result stays at -1.
      if (SBUtils.defaultExceptionHandler(ex))
      {
        throw ex;
      }
    }
    
    return result;
  }
  
  // Function pathAddExtension(PathName: string; Extension: string): string;
  public static final String pathAddExtension(
    String PathName,
    String Extension
  )
  {
    String result = "";
    // An empty extension returns PathName unchanged.
    if (!(SBStrUtils.stringIsEmpty(Extension)))
    {
      // With no leading dot on the extension, a dot is added only if PathName lacks a trailing
      // one. For example, ("a", "txt") and ("a.", "txt") both give "a.txt".
      if (!(SBStrUtils.stringStartsWith(Extension, ".")))
      {
        if (!(SBStrUtils.stringEndsWith(PathName, ".")))
        {
          {
            // The concat helpers write their output into slot 0 of a one-element array, and that
            // slot is then copied back into result.
            final String[] resultBuf = new String[1];
            system.fpc_initialize_array_unicodestring(resultBuf, 0);
            final String[] resultRef = resultBuf;
            resultRef[0] = result;
            final String[] partsBuf = new String[3];
            system.fpc_initialize_array_unicodestring(partsBuf, 0);
            final String[] parts = partsBuf;
            final String[] partsRef = parts;
            partsRef[0] = PathName;
            partsRef[1] = ".";
            partsRef[2] = Extension;
            system.fpc_unicodestr_concat_multi(resultRef, parts);
            result = resultRef[0];
          }
        }
        else
        {
          {
            final String[] resultBuf = new String[1];
            system.fpc_initialize_array_unicodestring(resultBuf, 0);
            final String[] resultRef = resultBuf;
            resultRef[0] = result;
            system.fpc_unicodestr_concat(resultRef, PathName, Extension);
            result = resultRef[0];
          }
        }
      }
      else
      {
        // When the extension already has its dot and PathName has none, plain joining is enough:
        // ("a", ".txt") gives "a.txt".
        if (!(SBStrUtils.stringEndsWith(PathName, ".")))
        {
          {
            final String[] resultBuf = new String[1];
            system.fpc_initialize_array_unicodestring(resultBuf, 0);
            final String[] resultRef = resultBuf;
            resultRef[0] = result;
            system.fpc_unicodestr_concat(resultRef, PathName, Extension);
            result = resultRef[0];
          }
        }
        else
        {
          {
            final String[] resultBuf = new String[1];
            system.fpc_initialize_array_unicodestring(resultBuf, 0);
            final String[] resultRef = resultBuf;
            resultRef[0] = result;
            // both sides carry a dot, so drop the leading one of the extension
            system.fpc_unicodestr_concat(resultRef, PathName, SBStrUtils.stringSubstring(Extension, 2));
            result = resultRef[0];
          }
        }
      }
    }
    else
    {
      result = PathName;
    }
    
    return result;
  }
}
