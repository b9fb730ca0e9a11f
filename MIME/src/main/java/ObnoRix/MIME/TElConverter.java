/*
 * Converts text between the two charsets held by the inherited converter. The string overload
 * returns its output through the first slot of a caller-supplied array. It returns early for empty
 * input and for matching charset names; otherwise it runs the input through a pair of in-memory
 * MIME streams and frees them before returning.
 */
package ObnoRix.MIME;

import ObnoRix.Base.IPlCharset;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TPlConverter;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElConverter extends TPlConverter {

  /**
   * Returns true once the inherited conversion completes; an exception is rethrown when
   * defaultExceptionHandler returns true and otherwise becomes a false result.
   */
  public final boolean convert_2(TElStream Source, TElStream Dest, short Options, int MaxChars) {
    boolean result = false;
    try {
      super.convert(Source, Dest, Options, MaxChars);
      result = true;
    } catch (Exception e) {
      if (SBUtils.defaultExceptionHandler(e)) {
        throw e;
      } else {
        result = false;
      }
    }

    return result;
  }

  /**
   * Dest needs at least one element and Dest[0] receives the result; a null Source counts as
   * empty.
   */
  public final boolean convert(AnsistringClass Source, String[] Dest, short Options) {
    boolean result = false;
    TAnsiStringMIMEStream smInp = null;
    TWideStringMIMEStream smOut;
    int sourceLength;
    if (Source == null) {
      sourceLength = 0;
    } else {
      sourceLength = Source.length();
    }

    if (sourceLength == 0) {
      Dest[0] = "";
      result = true;
      return result;
    }

    // Same source and destination charset: no conversion needed
    if (SBStrUtils.compareText(
                system.fpc_unicodestr_to_ansistr(this.getSrcCharsetName(), (short) 0),
                system.fpc_unicodestr_to_ansistr(this.getDstCharsetName(), (short) 0))
        == 0) {
      Dest[0] = SBStrUtils.ansiStringToByteWideString(Source);
      result = true;
      return result;
    }

    smOut = null;
    smInp = new TAnsiStringMIMEStream(Source);
    try {
      int inputLength;
      if (Source == null) {
        inputLength = 0;
      } else {
        inputLength = Source.length();
      }

      // The output stream is presized to twice the input length, so 10 input chars reserve 20.
      smOut = new TWideStringMIMEStream(inputLength << 1);
      result = this.convert_2(smInp, smOut, (short) 0, 0);
      // Dest[0] is filled from the output stream even when convert_2 returned false.
      Dest[0] = smOut.getWideData();
    } finally {
      // Runs whether or not conversion throws; each holder array lets freeAndNil update the
      // reference, and the value read back replaces the local.
      Object[] outHolder = new Object[] {smOut};
      SBUtils.freeAndNil(outHolder);
      smOut = (TWideStringMIMEStream) outHolder[0];
      Object[] inpHolder = new Object[] {smInp};
      SBUtils.freeAndNil(inpHolder);
      smInp = (TAnsiStringMIMEStream) inpHolder[0];
    }

    return result;
  }

  public TElConverter() {
    super();
  }

  public TElConverter(String SrcCharset, String DstCharset) {
    super(SrcCharset, DstCharset);
  }

  public TElConverter(IPlCharset SrcCharset, IPlCharset DstCharset) {
    super(SrcCharset, DstCharset);
  }
}
