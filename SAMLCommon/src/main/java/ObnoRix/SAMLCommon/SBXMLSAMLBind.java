/*
 * Gathers shared constants and static helpers for SAML protocol bindings: URNs, bit-flag binding
 * kinds, error messages, an auto-posting HTML form template, byte patterns for spotting forms and
 * SAML fields in raw data, and GZIP header masks. The helpers split query strings, base64-encode a
 * stream in chunks and scan for zero bytes, and share no state with one another. Class loading
 * runs the static block once, and that block fills the byte-pattern fields from the string
 * constants declared near the end of the class.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBase64Context;
import ObnoRix.Base.TSBEOLMarker;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

/**
 * Holds common declaration for the protocol bindings.
 */
public final class SBXMLSAMLBind {
  /**
   * Binding identifiers as SAML 2.0 URN strings; callers compare them as exact, case-sensitive
   * strings.
   */
  public final static String samlBindingSOAP = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
  public final static String samlBindingPAOS = "urn:oasis:names:tc:SAML:2.0:bindings:PAOS";
  public final static String samlBindingRedirect = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
  public final static String samlBindingPOST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
  public final static String samlBindingHTTPArtifact = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";

  public final static String samlRedirectBindingEncodingDeflate = "urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE";

  public final static String SCannotParseGZHeader = "Invalid GZIP header.";
  public final static String SCannotInflateCompressedData = "Cannot inflate compressed data.";

  /**
   * Each binding kind is a distinct single bit (1, 2, 4, 8, 16, 32), so several kinds can be OR-ed
   * into one mask. For example, sbtPOST | sbtRedirect gives 0x18.
   */
  public final static short sbtNone = 0x0001;
  public final static short sbtSOAP = 0x0002;
  public final static short sbtPAOS = 0x0004;
  public final static short sbtRedirect = 0x0008;
  public final static short sbtPOST = 0x0010;
  public final static short sbtArtifact = 0x0020;

  /**
   * Exception messages kept package-private, so only classes in this package can refer to them.
   */
  final static String SAssignSignerHandler = "You should assign OnRedirectBinderSign event handler";
  final static String SRelayStateLenExceeded = "Relay state must not exceed 80 bytes";
  final static String SArtifactPartLenExceeded = "Artifact part must be 20 bytes long";
  final static String SWrongArtifactFormat = "Wrong artifact format";
  final static String SNotImplemented = "Not implemented";
  final static String SWrongRedirectFormat = "Wrong redirect data format";
  final static String SWrongRedirectSignature = "Wrong redirect signature";
  final static String SOnParseFormHandlerMissing = "OnParseForm event handler missing";
  final static String SWrongForm = "Wrong HTML form format";
  final static String SUnknownSignAlg = "Unknown signing algorithm";
  final static String SNoKeyMaterial = "No key material set for signing procedure";

  /**
   * Placeholders %URL%, %RelayState%, %SAMLType% and %SAML% are meant to be replaced before
   * sending. The onload handler submits the form with id "sbb" without user action, and the
   * Continue button remains as a manual submit.
   */
  final static String SFormTemplate =
    "<html><head></head><body onload=\"document.createElement('form').submit.call(document.getElementById('sbb'))\"><form id=\"sbb\" name=\"sbb\" action=\"%URL%\" method=\"post\"><input type=\"hidden\" name=\"RelayState\" value=\"%RelayState%\"/><input type=\"hidden\" name=\"%SAMLType%\" value=\"%SAML%\"/><input type=\"submit\" value=\"Continue\"/></form></body></html>";

  /**
   * These byte patterns start empty and are filled by initImplicit during class loading, so they
   * must not be read from another static initializer that runs earlier.
   */
  static TByteArrayConst SB_FORM_START_L = new TByteArrayConst();

  static TByteArrayConst SB_FORM_START_H = new TByteArrayConst();

  static TByteArrayConst SB_FORM_END_L = new TByteArrayConst();

  static TByteArrayConst SB_FORM_END_H = new TByteArrayConst();

  static TByteArrayConst SB_SAML_RESP = new TByteArrayConst();

  static TByteArrayConst SB_SAML_REQ = new TByteArrayConst();

  static TByteArrayConst SB_SAML_RESP_P = new TByteArrayConst();

  static TByteArrayConst SB_SAML_REQ_P = new TByteArrayConst();

  /**
   * Splits S on '&' and appends each piece unchanged, still as "name=value", to Output, after any
   * entries Output already holds. For example, "?a=1&b=2" adds "a=1" and then "b=2". No URL
   * decoding or name/value split happens here.
   */
  public static final void parseHTTPParameters(String S, TElStringList Output) {
    String Str = "";
    TElStringTokenizer St;

    int len;
    if (S == null) len = 0;
    else
      len = S.length();
    // Removes the leading '?' of a query string so that the first pair does not carry it. The
    // length check stops charAt from failing on an empty string.
    if (len > 0 && S.charAt(0) == '?')
      S = SBStrUtils.stringSubstring(S, 2);
    St = new TElStringTokenizer();
    try
    {
      St.setDelimiters("&");
      St.setSourceString(S);
      while (true) {
        // getNext returns its token through a one-element array, which stands in for an output
        // parameter; the loop reads it back before testing the result.
        String[]/*var*/ _arg_var0 = new String[]{Str};
        boolean next = St.getNext(_arg_var0);
        Str = _arg_var0[0];
        if (!next) break;
        Output.add(Str);
      }
    }
    finally
    {
      // Running this in finally releases the tokenizer even when Output.add throws.
      Object[]/*var*/ _arg_var0 = new Object[]{St};
      SBUtils.freeAndNil(_arg_var0);
      St = (TElStringTokenizer)_arg_var0[0];
    }

  }

  /**
   * Copies all of Input to Output as base64 in 100 KiB reads, with no line breaks (emNone). One
   * context is shared across every chunk and the finalize step. Since 102400 is not a multiple of
   * 3, each chunk can leave bytes that belong to the next base64 group, and only the final call
   * flushes them.
   */
  static final void base64EncodeStream(TElStream Input, TElStream Output) {
    TSBBase64Context Ctx;
    byte[] InBuf = new byte[0];
    byte[] OutBuf = new byte[0];
    int R,Sz;

    R = 0;
    Sz = 0;
    Ctx = new TSBBase64Context();
    SBEncoding.b64InitializeEncoding(Ctx, 0, TSBEOLMarker.emNone, false);
    InBuf = (byte[])system.fpc_setlength_dynarr_generic(InBuf, new byte[(100*1024)], false, true);
    do {
      // The loop stops only when read returns 0; a read of fewer bytes than the buffer holds does
      // not end it.
      R = Input.read(InBuf, 0, (InBuf != null) ? InBuf.length : 0 );
      if (R > 0) {
        // The estimate only sizes the buffer. b64Encode then overwrites Sz with the count it
        // actually produced, and the write below uses that count.
        Sz = SBEncoding.b64EstimateEncodedSize(Ctx, R);
        OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Sz], false, true);
        {
          byte[][]/*var*/ _arg_var0 = new byte[][]{OutBuf};
          int[]/*var*/ _arg_var1 = new int[]{Sz};
          SBEncoding.b64Encode(Ctx, InBuf, 0, R, _arg_var0, 0, _arg_var1);
          OutBuf = _arg_var0[0];
          Sz = _arg_var1[0];
        }
        Output.write(OutBuf, 0, Sz);
        {
          byte[][]/*var*/ _arg_var0 = new byte[][]{OutBuf};
          SBUtils.releaseArray(_arg_var0);
          OutBuf = _arg_var0[0];
        }
      }
    } while (!(R == 0));
    Sz = 0;
    OutBuf = new byte[0];
    // first call only queries the required output size
    {
      byte[][]/*var*/ _arg_var0 = new byte[][]{OutBuf};
      int[]/*var*/ _arg_var1 = new int[]{Sz};
      SBEncoding.b64FinalizeEncoding(Ctx, _arg_var0, 0, _arg_var1);
      OutBuf = _arg_var0[0];
      Sz = _arg_var1[0];
    }
    // The second finalize call writes into a buffer of the size the first call reported. A zero
    // size means there is no tail to emit, hence the Sz > 0 guard.
    OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Sz], false, true);
    {
      byte[][]/*var*/ _arg_var0 = new byte[][]{OutBuf};
      int[]/*var*/ _arg_var1 = new int[]{Sz};
      SBEncoding.b64FinalizeEncoding(Ctx, _arg_var0, 0, _arg_var1);
      OutBuf = _arg_var0[0];
      Sz = _arg_var1[0];
    }
    if (Sz > 0) {
      Output.write(OutBuf, 0, Sz);
    }
    {
      byte[][]/*var*/ _arg_var0 = new byte[][]{OutBuf};
      SBUtils.releaseArray(_arg_var0);
      OutBuf = _arg_var0[0];
    }
  }

  /**
   * Returns the index of the first zero byte at or after StartOffset, otherwise the index where
   * the scan stopped. For Buf {1,0,2}, a start of 0 returns 1, and a start of 2 returns 3, which
   * equals the length. A null Buf returns StartOffset unchanged, so callers must treat a result at
   * or beyond the length as "no zero found".
   */
  static final int findZero(byte[] Buf, int StartOffset) {
    int result = 0;
    int i;

    i = 0;
    for (i = StartOffset; ((Buf != null) ? Buf.length : 0 ) > i; i++) {
      if ((Buf[i] & 0xFF) == 0) return i;
    }

    return i;
  }


  private static final void finalizeImplicit() {}


  /**
   * Each line builds a byte constant from the matching string and deep-copies it into the field
   * created above, so the field keeps its own copy.
   */
  private static final void initImplicit() {

    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_FORM_START_L_STR, (short)0))).fpcDeepCopy(SB_FORM_START_L);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_FORM_START_H_STR, (short)0))).fpcDeepCopy(SB_FORM_START_H);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_FORM_END_L_STR, (short)0))).fpcDeepCopy(SB_FORM_END_L);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_FORM_END_H_STR, (short)0))).fpcDeepCopy(SB_FORM_END_H);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_SAML_RESP_STR, (short)0))).fpcDeepCopy(SB_SAML_RESP);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_SAML_REQ_STR, (short)0))).fpcDeepCopy(SB_SAML_REQ);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_SAML_RESP_P_STR, (short)0))).fpcDeepCopy(SB_SAML_RESP_P);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes(SB_SAML_REQ_P_STR, (short)0))).fpcDeepCopy(SB_SAML_REQ_P);

  }

  /**
   * Lower- and upper-case variants exist because byte matching is exact; a mixed-case tag such as
   * "<Form " matches neither.
   */
  final static String SB_FORM_START_L_STR = "<form ";
  final static String SB_FORM_START_H_STR = "<FORM ";
  final static String SB_FORM_END_L_STR = "</form>";
  final static String SB_FORM_END_H_STR = "</FORM>";
  /**
   * The quoted forms match a field name inside HTML markup (name="SAMLResponse"), while the "="
   * suffixed forms below match a query or POST parameter (SAMLResponse=...).
   */
  final static String SB_SAML_RESP_STR = "=\"SAMLResponse\"";
  final static String SB_SAML_REQ_STR = "=\"SAMLRequest\"";
  final static String SB_SAML_RESP_P_STR = "SAMLResponse=";
  final static String SB_SAML_REQ_P_STR = "SAMLRequest=";

  /**
   * Masks for the flag byte of a GZIP member header (RFC 1952). Any bit under RESERVED should be
   * zero in a valid header.
   */
  final static byte HEAD_CRC = 0x02;    /* bit 1 set: CRC16 present */
  final static byte EXTRA_FIELD = 0x04; /* bit 2 set: extra field present */
  final static byte ORIG_NAME = 0x08;   /* bit 3 set: original file name present */
  final static byte COMMENT = 0x10;     /* bit 4 set: file comment present */
  final static byte RESERVED = (byte)0xE0;   /* bits 5..7: reserved */

  static {
      // This block is placed after the field initializers, so the TByteArrayConst instances
      // already exist when initImplicit copies into them; moved above them, it would write to null
      // fields.
      initImplicit();
  }
}
