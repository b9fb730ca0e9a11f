/*
 * Converts SAML messages to and from the HTTP POST binding. save and load each branch on the
 * mode's ordinal. With ordinal 1, save base64-encodes the canonical XML of a document into the
 * HTML form template, and load reads a URL-encoded parameter string and base64-decodes the named
 * parameter. With any other ordinal, save builds a URL-encoded parameter string from the stored
 * body, and load pulls the action URL, body and relay state out of an HTML form, using either a
 * built-in scanner or an installed parse-form handler. The request and response methods only pass
 * "SAMLRequest" or "SAMLResponse" as the parameter name. URL, relay state and body are instance
 * state that load writes and save reads, and detect sniffs a raw buffer for form and SAML markers,
 * loading a found form through a fresh binding to report the root element's local name.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBString;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElSAMLPOSTBinding extends TElSAMLBinding
{
/**
 * Target URL. save puts it, HTML-attribute-encoded, into %URL%. load takes it from the form's
 * action attribute (entity-decoded) or from the handler, and empties it in the ordinal-1 branch.
 */
String FURL;
/**
 * Relay state. When it is empty, the query-string branch of save omits the RelayState pair, while
 * the form branch still fills %RelayState%, possibly with an empty value.
 */
String FRelayState;
/**
 * HTML template whose %URL%, %RelayState%, %SAMLType% and %SAML% placeholders are replaced by
 * save.
 */
String FFormTemplate;
/**
 * Message body as it appears in the form value, still base64 text. The query-string branch of save
 * URL-encodes it, and the form branch of load requires it to be non-empty.
 */
String FBody;
/**
 * Its ordinal selects the branch in both save and load; the constructor sets spmClient.
 */
TSBSAMLPOSTBindingMode FMode;
/**
 * Optional form parser; while its method code is null, load uses its own scanner instead.
 */
TSBSAMLPOSTBindingParseForm FOnParseForm = new TSBSAMLPOSTBindingParseForm();
/**
 * Produces outgoing text for parameter name QS. With mode ordinal 1, the Doc root is
 * canonicalized, given to doXMLPrepared, UTF-8 encoded, base64-encoded through two memory streams
 * and substituted into the template. Otherwise Doc is not read and the result is
 * QS=urlencoded(FBody), plus &RelayState=... when a relay state is set; for example, SAMLResponse
 * with body abc and no relay state gives SAMLResponse=abc.
 */
final String save(TElXMLDOMDocument Doc, String QS)
{
    String result = "";
    String S = "";
    byte [] XmlBytes = new byte [0];
    TElMemoryStream SIn = null;
    TElMemoryStream SOut = null;
    if (FMode.fpcOrdinal() == 1) {
        SIn = new TElMemoryStream();
        try {
            // The root's outer XML is taken in canonical form before the doXMLPrepared hook sees
            // it, so the hook gets exactly the text that is then encoded.
            S = Doc.getDocumentElement().getOuterXMLCanonical((short) 1);
            ((TElSAMLBinding) this).doXMLPrepared(S);
            XmlBytes = SBStrUtils.strToUTF8(S);
            String[] box = new String[1];
            system.fpc_initialize_array_unicodestring(box, 0);
            String[] boxRef = box;
            boxRef[0] = S;
            // releaseString receives a one-element array so it can replace the reference it is
            // given, and the value is read back into S afterwards; the same boxing pattern recurs
            // throughout the class.
            SBUtils.releaseString(boxRef);
            S = boxRef[0];
            SIn.write(XmlBytes, 0, XmlBytes!=null ? XmlBytes.length : 0);
            byte[][] tmpArray = new byte [1][];
            system.fpc_initialize_array_dynarr(tmpArray, 0);
            byte[][] tmpArrayRef = tmpArray;
            tmpArrayRef[0] = XmlBytes;
            SBUtils.releaseArray(tmpArrayRef);
            XmlBytes = tmpArrayRef[0];
            ((TElStream) SIn).setPosition(0);
            SOut = new TElMemoryStream();
            try {
                SBXMLSAMLBind.base64EncodeStream(SIn, SOut);
                ((TElStream) SOut).setPosition(0);
                S = SBXMLSAMLCore.streamToStr(SOut);
                result = FFormTemplate;
                // URL and relay state are escaped because they sit inside double-quoted
                // attributes; the base64 text and QS are inserted unchanged.
                result = SBStrUtils.stringReplace(result, "%URL%", htmlAttributeEncode(FURL));
                result = SBStrUtils.stringReplace(result, "%RelayState%", htmlAttributeEncode(FRelayState));
                result = SBStrUtils.stringReplace(result, "%SAMLType%", QS);
                result = SBStrUtils.stringReplace(result, "%SAML%", S);
                String[] box2 = new String[1];
                system.fpc_initialize_array_unicodestring(box2, 0);
                String[] box2Ref = box2;
                box2Ref[0] = S;
                SBUtils.releaseString(box2Ref);
                S = box2Ref[0];
            }finally
            {
                // freeAndNil gets the stream in a holder array and the nulled reference is copied
                // back; this inner finally frees the output stream before the outer one frees the
                // input.
                Object[] holder = new Object[1];
                holder[0] = SOut;
                SBUtils.freeAndNil(holder);
                SOut = (TElMemoryStream)holder[0];
            }
        }finally
        {
            Object[] holder = new Object[1];
            holder[0] = SIn;
            SBUtils.freeAndNil(holder);
            SIn = (TElMemoryStream)holder[0];
        }
    }else
    {
        String[] box = new String[1];
        system.fpc_initialize_array_unicodestring(box, 0);
        String[] boxRef = box;
        boxRef[0] = result;
        // Concatenates QS, "=" and the URL-encoded body into result, which starts empty.
        String[] pieces = new String[3];
        system.fpc_initialize_array_unicodestring(pieces, 0);
        String[] piecesRef = pieces;
        String[] piecesRef2 = piecesRef;
        piecesRef2[0] = QS;
        piecesRef2[1] = "=";
        piecesRef2[2] = SBEncoding.urlEncode(FBody);
        system.fpc_unicodestr_concat_multi(boxRef, piecesRef);
        result = boxRef[0];
        int len;
        if (FRelayState == null) len = 0;else
        len = FRelayState.length();
        // The relay-state pair is appended only for a non-empty relay state; null counts as empty.
        if (len>0) {
            String[] box2 = new String[1];
            system.fpc_initialize_array_unicodestring(box2, 0);
            String[] box2Ref = box2;
            box2Ref[0] = result;
            String[] pieces2 = new String[3];
            system.fpc_initialize_array_unicodestring(pieces2, 0);
            String[] pieces2Ref = pieces2;
            String[] pieces2Ref2 = pieces2Ref;
            pieces2Ref2[0] = result;
            pieces2Ref2[1] = "&RelayState=";
            pieces2Ref2[2] = SBEncoding.urlEncode(FRelayState);
            system.fpc_unicodestr_concat_multi(box2Ref, pieces2);
            result = box2Ref[0];
        }
    }
    return result;
}

/**
 * Escapes the five characters that can end or alter an HTML attribute value. Null is returned
 * unchanged. Example: a"b&c becomes a&quot;b&amp;c.
 */
private static String htmlAttributeEncode(String Value)
{
    if (Value == null) return Value;
    StringBuilder sb = new StringBuilder(Value.length());
    for (int i = 0; i < Value.length(); i++) {
        char c = Value.charAt(i);
        switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
        }
    }
    return sb.toString();
}

/**
 * Undoes htmlAttributeEncode. Null is returned unchanged. Example: a&quot;b&amp;c becomes a"b&c.
 */
private static String htmlAttributeDecode(String Value)
{
    if (Value == null) return Value;
    // Decoding &amp; last keeps double-encoded text one level encoded: a&amp;quot;b becomes
    // a&quot;b, not a"b.
    return Value.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
}

/**
 * Parses incoming data for parameter name QS and returns the message. With mode ordinal 1, Input
 * is a parameter string: the QS value is URL-decoded then base64-decoded, and RelayState is
 * URL-decoded into the field. Otherwise Input is an HTML page whose form is scanned or handed to
 * the handler, which sets FURL, FBody and FRelayState before the still-encoded body is returned.
 * Malformed input throws EElSAMLError.
 */
final String load(String Input, String QS)
{
    TSBString AURL = new TSBString();
    TSBString ABody = new TSBString();
    TSBString ARelayState = new TSBString();
    String result = "";
    String S = "";
    String Tmp = "";
    String Tmp2 = "";
    TElStringList SL = null;
    int StartP = 0;
    int EndP = 0;
    int P = 0;
    boolean Body = false;
    Body = false;
    if (FMode.fpcOrdinal() == 1) {
        // URL is emptied since a parameter string carries no target URL; FBody is left untouched
        // in this branch.
        FURL = SBStrUtils.EmptyString;
        SL = new TElStringList();
        try {
            SBXMLSAMLBind.parseHTTPParameters(Input, SL);
            S = SL.value(QS);
            // A missing or empty QS parameter fails before any decoding is attempted.
            if (SBStrUtils.stringIsEmpty(S)) throw new EElSAMLError("Wrong redirect data format");
            result = SBEncoding.base64DecodeString(SBEncoding.urlDecode(S, false));
            String[] box = new String[1];
            system.fpc_initialize_array_unicodestring(box, 0);
            String[] boxRef = box;
            boxRef[0] = S;
            SBUtils.releaseString(boxRef);
            S = boxRef[0];
            FRelayState = SBEncoding.urlDecode(SL.value("RelayState"), false);
        }finally
        {
            Object[] holder = new Object[1];
            holder[0] = SL;
            SBUtils.freeAndNil(holder);
            SL = (TElStringList)holder[0];
        }
    }else
    {
        // The built-in scanner runs only when no handler method is set.
        if (((TSBSAMLPOSTBindingParseForm) FOnParseForm).method.code == null) {
            // Indexes here are 1-based, so values below 1 mean not found. Only all-lowercase or
            // all-uppercase tag names match, so "<Form " ends in the format error.
            StartP = SBStrUtils.stringIndexOf(Input, "<form ");
            if (StartP<1) {
                StartP = SBStrUtils.stringIndexOf(Input, "<FORM ");
            }
            if (StartP>=1) {
                EndP = SBStrUtils.stringIndexOf(Input, "</form>");
                if (EndP<1) {
                    EndP = SBStrUtils.stringIndexOf(Input, "</FORM>");
                }
                if (EndP>=1) {
                    if (StartP<EndP) {
                        // S spans from "<form " up to just before the closing tag; for example,
                        // StartP 10 and EndP 60 give 50 characters.
                        S = SBStrUtils.stringSubstring(Input, StartP, EndP-StartP);
                        P = SBStrUtils.stringIndexOf(S, "action=\"");
                        if (P<1) {
                            P = SBStrUtils.stringIndexOf(S, "ACTION=\"");
                        }
                        if (P>=1) {
                            Tmp = SBStrUtils.EmptyString;
                            // Skips the 8 characters of action=" so P points at the URL's first
                            // character, then copies characters until the next double quote (code
                            // 34).
                            P+=8;
                            while(true){
                                if (!(S.length()>=P&&S.charAt(P - 1)!=34)) break;
                                String[] box = new String[1];
                                system.fpc_initialize_array_unicodestring(box, 0);
                                String[] boxRef = box;
                                boxRef[0] = Tmp;
                                system.fpc_unicodestr_concat(boxRef, Tmp, system.fpc_uchar_to_unicodestr(S.charAt(P - 1)));
                                Tmp = boxRef[0];
                                P++;
                            }
                            // Running past the end of S means the attribute had no closing quote.
                            if (P>S.length()) throw new EElSAMLError("Wrong HTML form format");
                            FURL = htmlAttributeDecode(Tmp);
                            // The search for input tags starts at the action's closing quote.
                            EndP = P;
                            while(true){
                                StartP = SBStrUtils.stringIndexOf(S, "<input ", EndP);
                                if (StartP<1) {
                                    StartP = SBStrUtils.stringIndexOf(S, "<INPUT ", EndP);
                                }
                                if (StartP>=1) {
                                    // EndP moves to the tag's '>' (code 62), searched from after
                                    // "<input ", so each iteration continues past the previous
                                    // tag; Tmp is the tag without its '>'.
                                    EndP = SBStrUtils.stringIndexOf(S, (char) 62, StartP+7);
                                    if (EndP>=1) {
                                        Tmp = SBStrUtils.stringSubstring(S, StartP, EndP-StartP);
                                        // QS is tested before RelayState, so a tag mentioning both
                                        // is taken as the body. Tags naming neither are skipped by
                                        // continue, which still progresses because EndP has
                                        // already moved past the tag.
                                        if (SBStrUtils.stringIndexOf(Tmp, QS)>1) {
                                            Body = true;
                                        }
                                        else
                                        {
                                            if (SBStrUtils.stringIndexOf(Tmp, "RelayState")>1) {
                                                Body = false;
                                            }else
                                            continue;
                                        }
                                        // A matching tag without value=" is treated as a format
                                        // error.
                                        P = SBStrUtils.stringIndexOf(Tmp, "value=\"");
                                        if (P<1) {
                                            P = SBStrUtils.stringIndexOf(Tmp, "VALUE=\"");
                                        }
                                        if (P>=1) {
                                            Tmp2 = SBStrUtils.EmptyString;
                                            // Skips the 7 characters of value=" and copies
                                            // characters until a double quote, or until P reaches
                                            // the length of Tmp.
                                            P+=7;
                                            int len;
                                            while(true){
                                                if (!(Tmp.charAt(P - 1)!=34)) break;
                                                if (Tmp == null) len = 0;else
                                                len = Tmp.length();
                                                if (len>P) {
                                                    String[] box = new String[1];
                                                    system.fpc_initialize_array_unicodestring(box, 0);
                                                    String[] boxRef = box;
                                                    boxRef[0] = Tmp2;
                                                    system.fpc_unicodestr_concat(boxRef, Tmp2, system.fpc_uchar_to_unicodestr(Tmp.charAt(P - 1)));
                                                    Tmp2 = boxRef[0];
                                                    P++;
                                                }else
                                                break;
                                            }
                                            // When several inputs match, later ones overwrite
                                            // earlier ones. The relay state is entity-decoded,
                                            // while the body is kept as found.
                                            if (!Body) {
                                                FRelayState = Tmp2;
                                                if (FRelayState == null) len = 0;else
                                                len = FRelayState.length();
                                                if (len>0) {
                                                    FRelayState = htmlAttributeDecode(FRelayState);
                                                }
                                            }
                                            else
                                            {
                                                FBody = Tmp2;
                                            }
                                            String[] box = new String[1];
                                            system.fpc_initialize_array_unicodestring(box, 0);
                                            String[] boxRef = box;
                                            boxRef[0] = Tmp;
                                            SBUtils.releaseString(boxRef);
                                            Tmp = boxRef[0];
                                        }else
                                        {
                                            throw new EElSAMLError("Wrong HTML form format");
                                        }
                                    }else
                                    {
                                        throw new EElSAMLError("Wrong HTML form format");
                                    }
                                }else
                                break;
                            }
                            String[] box = new String[1];
                            system.fpc_initialize_array_unicodestring(box, 0);
                            String[] boxRef = box;
                            boxRef[0] = S;
                            SBUtils.releaseString(boxRef);
                            S = boxRef[0];
                        }else
                        {
                            throw new EElSAMLError("Wrong HTML form format");
                        }
                    }else
                    {
                        throw new EElSAMLError("Wrong HTML form format");
                    }
                }else
                {
                    throw new EElSAMLError("Wrong HTML form format");
                }
            }else
            {
                throw new EElSAMLError("Wrong HTML form format");
            }
        }else
        {
            // The handler gets copies of the current URL, body and relay state in holders and may
            // replace them; the holders' contents are copied back into the fields afterwards.
            TSBString.assign(FURL).fpcDeepCopy(AURL);
            TSBString.assign(FBody).fpcDeepCopy(ABody);
            TSBString.assign(FRelayState).fpcDeepCopy(ARelayState);
            ((TSBSAMLPOSTBindingParseForm) FOnParseForm).invoke(this, Input, QS, AURL, ABody, ARelayState);
            FURL = TSBString.assign(AURL);
            FBody = TSBString.assign(ABody);
            FRelayState = TSBString.assign(ARelayState);
        }
        int urlLen;
        if (FURL == null) urlLen = 0;else
        urlLen = FURL.length();
        // After the scanner or the handler runs, both an action URL and a body are required.
        if (urlLen==0) throw new EElSAMLError("Wrong HTML form format");
        int bodyLen;
        if (FBody == null) bodyLen = 0;else
        bodyLen = FBody.length();
        if (bodyLen==0) throw new EElSAMLError("Wrong HTML form format");
        // The body is returned as parsed or as the handler left it, without decoding.
        result = FBody;
    }
    return result;
}

/**
 * Stores the value unencoded; save escapes or URL-encodes it as its branch requires.
 */
public final void setRelayState(String Value)
{
    FRelayState = Value;
}

/**
 * Starts with empty URL, relay state and body, the default form template and spmClient mode; the
 * handler field already holds an empty instance.
 */
public TElSAMLPOSTBinding()
{
    FURL = SBStrUtils.EmptyString;
    FRelayState = SBStrUtils.EmptyString;
    // The onload handler takes submit from a freshly created form element and calls it on the form
    // with id sbb, so the page posts itself without user action; the Continue button lets the user
    // post when scripts do not run.
    FFormTemplate = "<" +
        "html><head></head><body onload=\"document.createElement('form').submit.call(document.getElementById(\'sbb\')" +
        ")\"><form id=\"sbb\" name=\"sbb\" action=\"%URL%\" method=\"post\"><input type=\"hidden\" name=" +
        "\"RelayState\" value=\"%RelayState%\"/><input " +
        "type=\"hidden\" name=\"%SAMLType%\" value=\"%SAML%\"/><input type=\"submit\" value=\"Continue\"/></form></b" +
        "ody></html>";
    FBody = SBStrUtils.EmptyString;
    FMode = TSBSAMLPOSTBindingMode.spmClient;
}


/**
 * Passes each of the four string fields through releaseString and stores back what it returns;
 * mode and handler are not touched.
 */
@Override 
public void Destroy()
{
    String[] box = new String[1];
    system.fpc_initialize_array_unicodestring(box, 0);
    String[] boxRef = box;
    boxRef[0] = FURL;
    SBUtils.releaseString(boxRef);
    FURL = boxRef[0];
    String[] box2 = new String[1];
    system.fpc_initialize_array_unicodestring(box2, 0);
    String[] box2Ref = box2;
    box2Ref[0] = FRelayState;
    SBUtils.releaseString(box2Ref);
    FRelayState = box2Ref[0];
    String[] box3 = new String[1];
    system.fpc_initialize_array_unicodestring(box3, 0);
    String[] box3Ref = box3;
    box3Ref[0] = FFormTemplate;
    SBUtils.releaseString(box3Ref);
    FFormTemplate = box3Ref[0];
    String[] box4 = new String[1];
    system.fpc_initialize_array_unicodestring(box4, 0);
    String[] box4Ref = box4;
    box4Ref[0] = FBody;
    SBUtils.releaseString(box4Ref);
    FBody = box4Ref[0];
}


/**
 * Classifies Buf as a SAML request, a SAML response or neither, starting from sdtNone. Without a
 * form-start marker, it only searches for the two parameter markers and leaves Proto as
 * initialized. With a form, the span up to the form-end marker is searched for the response
 * marker, then the request marker. On a hit, the whole buffer is loaded through a new default
 * binding, its body is base64-decoded and parsed as XML, and Proto receives the root's local name.
 */
public static TSBSAMLDataType detect(Class<? extends TElSAMLPOSTBinding> cls, byte[] Buf, TSBString Proto)
{
    Proto.fpcInitializeRec();
    byte [] Tmp = new byte [0];
    String S = "";
    TSBSAMLDataType result = TSBSAMLDataType.sdtNone;
    int count = 0;
    int EndP = 0;
    TElSAMLPOSTBinding Binding = null;
    TElXMLDOMDocument Doc = null;
    TElXMLDOMElement Elem = null;
    boolean Form = false;
    result = TSBSAMLDataType.sdtNone;
    // The L constant is tried before the H one; a negative position means the marker is absent.
    int StartP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_FORM_START_L), Buf, 0);
    if (StartP<0) {
        StartP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_FORM_START_H), Buf, 0);
    }
    if (StartP<0) {
        Form = false;
    }else
    {
        Form = true;
    }
    if (!Form) {
        // The response marker is checked first, so a buffer containing both markers counts as a
        // response.
        StartP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_SAML_RESP_P), Buf, 0);
        if (StartP<0) {
            StartP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_SAML_REQ_P), Buf, 0);
            if (StartP>=0) {
                result = TSBSAMLDataType.sdtRequest;
            }
        }else
        {
            result = TSBSAMLDataType.sdtResponse;
        }
    }else
    {
        EndP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_FORM_END_L), Buf, 0);
        if (EndP<0) {
            EndP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_FORM_END_H), Buf, 0);
        }
        // A form-end marker that is missing or placed before the start leaves the result at
        // sdtNone.
        if ((EndP>=0)&&(StartP<EndP)) {
            Tmp = SBStrUtils.sbCopy(Buf, StartP, EndP - StartP);
            StartP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_SAML_RESP), Tmp, 0);
            // Within the form slice, only positions above 0 count as a hit.
            if (StartP<=0) {
                StartP = SBStrUtils.sbPos(TByteArrayConst.assign(SBXMLSAMLBind.SB_SAML_REQ), Tmp, 0);
                if (StartP>0) {
                    result = TSBSAMLDataType.sdtRequest;
                }
            }else
            {
                result = TSBSAMLDataType.sdtResponse;
            }
            if (result.fpcOrdinal() != 0) {
                Binding = new TElSAMLPOSTBinding();
                try {
                    // The whole buffer, not the form slice, is converted and loaded. Load errors
                    // propagate after the finally frees the binding.
                    S = SBUtils.stringOfBytes(Buf);
                    // Ordinal 1 selects loadRequest, and every other non-zero result uses
                    // loadResponse.
                    if (result.fpcOrdinal() != 1) Binding.loadResponse(S);else
                    Binding.loadRequest(S);
                    String[] box = new String[1];
                    system.fpc_initialize_array_unicodestring(box, 0);
                    String[] boxRef = box;
                    boxRef[0] = S;
                    SBUtils.releaseString(boxRef);
                    S = boxRef[0];
                    // The body is base64-decoded here because load leaves the form body encoded.
                    S = SBEncoding.base64DecodeString(Binding.getBody());
                }finally
                {
                    Object[] holder = new Object[1];
                    holder[0] = Binding;
                    SBUtils.freeAndNil(holder);
                    Binding = (TElSAMLPOSTBinding)holder[0];
                }
                Doc = new TElXMLDOMDocument();
                try {
                    Elem = SBXMLUtils.parseElementFromXMLString(S, Doc);
                    // Proto receives the parsed root element's local name, without any namespace
                    // prefix.
                    TSBString.assign((((TElXMLDOMNode) Elem).getLocalName())).fpcDeepCopy(Proto);
                    String[] box = new String[1];
                    system.fpc_initialize_array_unicodestring(box, 0);
                    String[] boxRef = box;
                    boxRef[0] = S;
                    SBUtils.releaseString(boxRef);
                    S = boxRef[0];
                }finally
                {
                    Object[] holder = new Object[1];
                    holder[0] = Doc;
                    SBUtils.freeAndNil(holder);
                    Doc = (TElXMLDOMDocument)holder[0];
                }
            }
            // Tmp, the form slice, is released on every path that found both form markers in
            // order, whether or not a SAML marker was found.
            byte[][] tmpArray = new byte [1][];
            system.fpc_initialize_array_dynarr(tmpArray, 0);
            byte[][] tmpArrayRef = tmpArray;
            tmpArrayRef[0] = Tmp;
            SBUtils.releaseArray(tmpArrayRef);
            Tmp = tmpArrayRef[0];
        }
    }
    return result;
}

@Override
public String getName()
{
    String result = "";
    result = "POST";
    return result;
}


/**
 * Delegates to save with "SAMLRequest" as both parameter and %SAMLType% value.
 */
@Override
public String saveRequest(TElXMLDOMDocument Doc)
{
    String result = "";
    result = save(Doc, "SAMLRequest");
    return result;
}


/**
 * Delegates to save with "SAMLResponse" as both parameter and %SAMLType% value.
 */
@Override
public String saveResponse(TElXMLDOMDocument Doc)
{
    String result = "";
    result = save(Doc, "SAMLResponse");
    return result;
}


/**
 * Delegates to load, looking for the "SAMLRequest" parameter or input.
 */
@Override
public String loadRequest(String Request)
{
    String result = "";
    result = load(Request, "SAMLRequest");
    return result;
}


/**
 * Delegates to load, looking for the "SAMLResponse" parameter or input.
 */
@Override
public String loadResponse(String Response)
{
    String result = "";
    result = load(Response, "SAMLResponse");
    return result;
}


public String getURL()
{
    return FURL;
}

public void setURL(String Value)
{
    FURL = Value;
}


public String getRelayState()
{
    return FRelayState;
}



public String getFormTemplate()
{
    return FFormTemplate;
}

public void setFormTemplate(String Value)
{
    FFormTemplate = Value;
}


/**
 * Returns the form value as loaded, still base64 text, or whatever setBody stored.
 */
public String getBody()
{
    return FBody;
}

public void setBody(String Value)
{
    FBody = Value;
}


public TSBSAMLPOSTBindingMode getMode()
{
    return FMode;
}

/**
 * The mode decides the branch of both save and load: ordinal 1 means form output and
 * parameter-string input.
 */
public void setMode(TSBSAMLPOSTBindingMode Value)
{
    FMode = Value;
}


/**
 * Returns a new object filled by fpcDeepCopy, so changing it does not alter the stored handler.
 */
public TSBSAMLPOSTBindingParseForm getOnParseForm()
{
    TSBSAMLPOSTBindingParseForm result = new TSBSAMLPOSTBindingParseForm();
    ((FpcBaseProcVarType) FOnParseForm).fpcDeepCopy(result);
    return result;
}

/**
 * Copies the given handler into the existing field rather than keeping the caller's object; a
 * handler whose method code is null brings back the built-in scanner.
 */
public void setOnParseForm(TSBSAMLPOSTBindingParseForm __einst_copy)
{
    ((FpcBaseProcVarType) __einst_copy).fpcDeepCopy(FOnParseForm);
}



}
