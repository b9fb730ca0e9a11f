/*
 * Represents an XML document as the root of a DOM tree. It holds the top-level child list, the
 * fields of the XML declaration (version, encoding, standalone), and the codec and parser used
 * while reading or writing. Loading wraps the stream in a UTF-8 codec and a parser.
 * parseFromStream then reads the optional declaration through parseStartUp, which may swap in
 * another codec, and appends doctype, element, comment, processing-instruction or text children in
 * stream order. Saving installs an output codec on the parser as fOEnc, lets internalSaveToStream
 * decide whether to write a declaration, and hands the children to saveChildrenToStream. The
 * public load and save methods set up fEnc and fParser before the protected parse and save steps
 * use parser(). Factory methods build nodes that belong to this document.
 */
package ObnoRix.XML;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLDOMDocument extends TElXMLDOMNode {
  protected TElXMLDOMImplementation fImplementation;
  /**
   * The constructor sets this to "1.0", and parseStartUp resets it to "" before reading the
   * declaration. An empty value lets internalSaveToStream leave the declaration out.
   */
  protected String FXMLVersion;
  /**
   * Holds the encoding name exactly as written in the loaded declaration, or empty when there was
   * none.
   */
  protected String FOriginalEncoding;
  /**
   * Holds -1 when no standalone value is known, 1 for "yes" and 0 for "no".
   */
  protected int /* TXMLStandAlone */ FStandAlone;
  /**
   * Decodes the load stream. parseStartUp replaces it when the declaration names a different
   * encoding.
   */
  protected TElXMLCodec fEnc;
  /**
   * Used while loading and saving. During a save its fOEnc field is the codec the output goes
   * through.
   */
  protected TElXMLParser fParser;
  protected TElXMLNamespaceMap FDefaultNSMap;
  /**
   * Holds a ready-made attribute that binds the prefix xml to the XML namespace URI. It is built
   * in the constructor and freed in Destroy.
   */
  protected TElXMLDOMAttr FXmlNS;
  /**
   * Holds the two ends of this document's own child list, which the overridden getters and setters
   * below read and write.
   */
  protected TElXMLDOMNode fFirstChild;
  protected TElXMLDOMNode fLastChild;
  /**
   * Created lazily by getChildNodes and freed in Destroy.
   */
  protected TElXMLDOMNodeList fChildNodes;

  /**
   * Carries the document reference into the static parseStartUp.
   */
  static final class ParseVars
  {
    TElXMLDOMDocument doc;
  }

  /**
   * Carries the document reference into the static standAloneText.
   */
  static final class SaveVars
  {
    TElXMLDOMDocument doc;
  }

  /**
   * Carries the searched ID through the recursive searchById calls.
   */
  static final class SearchVars
  {
    String aElementID;
  }

  // Frees the object through SBUtils.freeAndNil and returns the cleared reference
  @SuppressWarnings("unchecked")
  private static <T> T freeAndNil(T obj){
    // The one-element array lets SBUtils.freeAndNil write the cleared reference back, so callers
    // can assign the result to the field they just freed.
    Object[] os = new Object[1];
    os[0] = obj;
    SBUtils.freeAndNil(os);
    return (T) os[0];
  }

  /**
   * Wraps the string in a one-element array for SBUtils.releaseString and returns whatever that
   * call leaves in the slot.
   */
  private static String releaseString(String s){
    String[] ss = new String[1];
    ss[0] = s;
    SBUtils.releaseString(ss);
    return ss[0];
  }
  
  /**
   * Returns 9, the DOM node type code for a document. It belongs to the same code set as the 1
   * (element) and 10 (document type) tested in getDocumentElement and getDocumentType.
   */
  @Override
  public int /* TXMLNodeType */ getNodeType(){
    int  result = 0;
    result = (9);
    return result;
  }
  
  @Override
  public String getLocalName(){
    String  result = "";
    result = "#document";
    return result;
  }
  
  @Override
  public TElXMLDOMNode getFirstChild(){
    TElXMLDOMNode  result = null;
    result = (fFirstChild);
    return result;
  }
  
  @Override
  public TElXMLDOMNode getLastChild(){
    TElXMLDOMNode  result = null;
    result = (fLastChild);
    return result;
  }
  
  /**
   * Overridden so the list ends are kept in this class's own fields, which getFirstChild and
   * getLastChild read.
   */
  @Override
  protected void setFirstChild(TElXMLDOMNode Node){
    fFirstChild = Node;
  }
  
  @Override
  protected void setLastChild(TElXMLDOMNode Node){
    fLastChild = Node;
  }
  
  /**
   * Clears the inherited state first and then the local end pointers, so getFirstChild and
   * getLastChild return null afterwards.
   */
  @Override
  protected void clearChilds(){
    super.clearChilds();
    fFirstChild = (null);
    fLastChild = (null);
  }
  
  /**
   * On the first call, builds a list with the name pattern "*" and caches it. Later calls return
   * the same list object.
   */
  @Override
  public TElXMLDOMNodeList getChildNodes(){
    TElXMLDOMNodeList  result = null;
    if ((fChildNodes == null))
      fChildNodes = new TElXMLDOMNodeList(this, "*", false);
    result = (fChildNodes);
    return result;
  }
  
  /**
   * On a fresh load, reads the declaration and then one top-level node per loop pass until the
   * parser reports end of stream. With aReload, re-reads existing children instead of building new
   * ones.
   */
  @Override
  protected boolean parseFromStream(short /* TXMLLoadType */ Mode, boolean aReload){
    ParseVars vars = new ParseVars();
    String hs = "";
    boolean result = false;
    TElXMLDOMNode n = null;
    boolean dtd = false;
    int /* TXMLToken */ CheckForRes = 0;
    vars.doc = this;
    n = (null);
    if (!aReload){
      // The declaration must be handled before any child, because it can replace the codec that
      // decodes everything after it.
      parseStartUp(vars);
      dtd = (false);
      while (!(vars.doc.parser().seof())) {
        // Create child according to type
        CheckForRes = (vars.doc.parser().checkForMulti( new int /* TXMLToken */ []{TElXMLParser.xtDocType, TElXMLParser.xtProcessingInstruction, TElXMLParser.xtComment, TElXMLParser.xtElement}, true));
        switch (CheckForRes){
          case TElXMLParser.xtDocType : {
            // A second DOCTYPE at top level is rejected through raiseExc.
            if(dtd)
              vars.doc.parser().raiseExc("TElXMLDOMDocument: duplicate DTD");
            n = new TElXMLDOMDocumentType(vars.doc);
            // A child whose own parse fails is freed before the error is raised, so it is never
            // appended to the document.
            if (!(n.parseFromStream(Mode, false))){
              n = freeAndNil(n);
              vars.doc.parser().raiseExc("TElXMLDOMDocument: DTD parsing error");
            }
            dtd = (true);
            // Insert this.
            vars.doc.appendChild(n);
          }
          break;
          case TElXMLParser.xtElement : {
            // Passes a non-empty placeholder name because createElementNS throws on an empty local
            // name.
            n = vars.doc.createElementNS("", " ");
            if (!(n.parseFromStream(Mode, false))){
              n = freeAndNil(n);
              vars.doc.parser().raiseExc("TElXMLDOMDocument: parsing error");
            }
            vars.doc.appendChild(n);
          }
          break;
          case TElXMLParser.xtComment : {
            n = vars.doc.createComment("");
            if (!(n.parseFromStream(Mode, false))){
              n = freeAndNil(n);
              vars.doc.parser().raiseExc("TElXMLDOMDocument: parsing error");
            }
            vars.doc.appendChild(n);
          }
          break;
          case TElXMLParser.xtProcessingInstruction : {
            // Passes a non-empty placeholder target because createProcessingInstruction throws on
            // an empty target.
            n = vars.doc.createProcessingInstruction(" ", "");
            if (!(n.parseFromStream(Mode, false))){
              n = freeAndNil(n);
              vars.doc.parser().raiseExc("TElXMLDOMDocument: parsing error");
            }
            vars.doc.appendChild(n);
          }
          break;
          default :
            // Any other input is gathered as character data and appended as a text node. If
            // nothing can be gathered, the parser raises "element expected".
            hs = vars.doc.parser().getWhile(1);
            try {			
              if ((hs == null ? 0 : hs.length())==0)
                vars.doc.parser().raiseExc("TElXMLDOMDocument: element expected");
              vars.doc.appendChild(vars.doc.fOwnerDocument.createTextNode(hs));
            }
          finally{
            // The finally block releases the gathered text on both the normal path and the
            // raiseExc path.
            hs = releaseString(hs);
          }
        }
      }
    }
    else
    {
      vars.doc.reloadChildrenFromStream(Mode);
    }
    // Returns true on every normal exit. The failure paths above go through raiseExc rather than
    // returning false.
    result = (true);
    return result;
  }
  
  /**
   * Reads an optional <?xml version=... encoding=... standalone=...?> declaration. The version is
   * required once the declaration is present; encoding and standalone are optional but must appear
   * in that order.
   */
  public static final void  parseStartUp(ParseVars vars){
    char  quote = 0;
    TElXMLCodec newCodec = null;
    long p = 0;
    // Resets the declaration fields first, so a document without a declaration ends with an empty
    // version and encoding and a standalone value of -1.
    vars.doc.FXMLVersion = "";
    vars.doc.FOriginalEncoding = "";
    vars.doc.FStandAlone = (-1);
    // Records the position so the method can back out when "<?xml" turns out to be the start of a
    // longer name.
    p = (vars.doc.parser().getLastPos());
    if(!vars.doc.parser().checkFor("<?xml", false))
    {
      return;
    }
    // If "<?xml" is not followed by a blank (for example "<?xml-stylesheet"), the parser rewinds
    // to p, advances one character and returns without reading a declaration.
    if (!SBXMLCore.isXMLblank(vars.doc.parser().getLast()))
    {
      vars.doc.parser().setSPos(p);
      vars.doc.parser().nextChar();
      return;
    }
    vars.doc.parser().skipBlank();
    vars.doc.parser().expectString("version");
    // get version number
    vars.doc.parser().skipBlank();
    if (!vars.doc.parser().checkFor("=", false))
      vars.doc.parser().raiseExc("ParseStartUp: \"=\" expected");
    vars.doc.parser().skipBlank();
    // The opening quote may be a single or a double quote. The same character must close the
    // value.
    quote = (vars.doc.parser().getLast());
    if ((quote!= '\'') && (quote!= '\"'))
    {
      vars.doc.parser().raiseExc("ParseStartUp: quote expected");
    }
    else
    {
      vars.doc.parser().nextChar();
      {
        String s1 = "";
        s1 = vars.doc.parser().getWhile(0x10000);
        vars.doc.FXMLVersion = s1;
      }
      vars.doc.parser().expectString(String.valueOf(quote));
    }
    // get encoding
    vars.doc.parser().skipBlank();
    if (vars.doc.parser().checkFor("encoding", false))
    {
      vars.doc.parser().skipBlank();
      if (!vars.doc.parser().checkFor("=", false))
        vars.doc.parser().raiseExc("ParseStartUp: \"=\" expected");
      vars.doc.parser().skipBlank();
      quote = (vars.doc.parser().getLast());
      if ((quote!= '\'') && (quote!= '\"'))
      {
        vars.doc.parser().raiseExc("ParseStartUp: quote expected");
      }
      else
      {
        vars.doc.parser().nextChar();
        // The encoding value must begin with a letter.
        if (!SBXMLCore.isletter(vars.doc.parser().getLast()))
          vars.doc.parser().raiseExc("ParseStartUp: expected letter (A-Z,a-z)");
        {
          String s1 = "";
          s1 = vars.doc.parser().getWhile(0x08000);
          vars.doc.FOriginalEncoding = s1;
        }
        vars.doc.parser().expectString(String.valueOf(quote));
        // Compares the names case-insensitively, so "UTF-8" and "utf-8" count as the same and keep
        // the current codec. A different name selects a new codec, and an unknown name raises
        // "invalid encoding name".
        if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(vars.doc.fEnc.getName()), SBStrUtils.lowerCase(vars.doc.FOriginalEncoding)) != 0){
          newCodec = TElXMLCodec.getCodec(TElXMLCodec.class, vars.doc.FOriginalEncoding);
          if (newCodec == null)
          vars.doc.parser().raiseExc("ParseStartUp: invalid encoding name");
          // switching to new codec... have to move stream to new codec.
          vars.doc.fEnc.migrateTo(newCodec);
          // The old codec is freed only after migrateTo has moved the stream to the new one. The
          // new codec is then installed in both the document and parser.fDocEnc, so the parser
          // decodes the rest of the input with it.
          vars.doc.fEnc = freeAndNil(vars.doc.fEnc);
          vars.doc.fEnc = (newCodec);
          vars.doc.parser().fDocEnc = (newCodec);
        }
      }
    }
    // Get standalone
    vars.doc.parser().skipBlank();
    if (vars.doc.parser().checkFor("standalone", false))
    {
      vars.doc.parser().skipBlank();
      if (!vars.doc.parser().checkFor("=", false))
        vars.doc.parser().raiseExc("ParseStartUp: \"=\" expected");
      vars.doc.parser().skipBlank();
      quote = (vars.doc.parser().getLast());
      // The value and its closing quote are matched together, so 'yes' is accepted but 'yes" is
      // not. If no quote follows the '=', no value is read and FStandAlone stays -1.
      if ((quote== '\'')||(quote== '\"'))
      {
        vars.doc.parser().nextChar();
        if (vars.doc.parser().checkFor("" + "yes" + (quote), false))
          vars.doc.FStandAlone = (1);
        else if (vars.doc.parser().checkFor("" + "no" + (quote), false))
        vars.doc.FStandAlone = (0);
        else
        {
          vars.doc.parser().raiseExc(
            "" + ((quote)) + "yes" + ((quote)) + " or "
                              + ((quote)) + "no" + ((quote)) + " expected");
        }
      }
        vars.doc.parser().skipBlank();
    }
    // The declaration must end with "?>" after any trailing blanks.
    vars.doc.parser().expectString("?>");
  }
  
  @Override
  protected void internalSaveToStream(short aMethod){
    SaveVars vars = new SaveVars();
    String lEncoding = "";
    String Ver = "";
    vars.doc = this;
    try {
      // An output codec set on the parser by saveToStream takes priority. Otherwise the loading
      // codec fEnc is used.
      if (vars.doc.parser().fOEnc == null)
        vars.doc.fEnc.writeStartup();
      else
      {
        vars.doc.parser().fOEnc.writeStartup();
      }
      if (vars.doc.parser().fOEnc == null)
        lEncoding = vars.doc.fEnc.getName();
      else
      {
        lEncoding = vars.doc.parser().fOEnc.getName();
      }
      // Methods 6 and 7 accept only an output encoding named utf-8 or utf-16, in any case. No
      // canonical form (1 to 4, 6 and 7) writes the XML declaration.
      if((aMethod == 6)||(aMethod == 7))
      {
        if(system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(lEncoding), "utf-8") != 0 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(lEncoding), "utf-16") != 0)
          throw new EElXMLEncodingError(725055, "Canonical form must be encoded in UTF-8");
      };
      // Worked case: a document loaded without a declaration has an empty version and an empty
      // original encoding. Saved as UTF-8 it still gets no declaration. Saved as UTF-16, the
      // encoding name differs from the empty original and is not utf-8, so Ver becomes "1.0" and a
      // declaration stating the encoding is written.
      Ver = vars.doc.FXMLVersion;
      if ((Ver == null ? 0 : Ver.length())==0&&system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(vars.doc.FOriginalEncoding), SBStrUtils.lowerCase(lEncoding)) != 0)
        {
          if ((vars.doc.FOriginalEncoding == null ? 0 : vars.doc.FOriginalEncoding.length())>0
              ||((vars.doc.FOriginalEncoding == null ? 0 : vars.doc.FOriginalEncoding.length())==0&&system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(lEncoding), "utf-8") != 0))
            Ver = "1.0";
        }
      // The declaration is written only when a version is known and aMethod is not a canonical
      // form. A document built with the public constructor starts with version "1.0", so it gets
      // one.
      if ((Ver == null ? 0 : Ver.length())>0&&!SBXMLCore.isCanonical(aMethod))
      {
        vars.doc.parser().write("" + "<?xml version=\"" + Ver + "\"");
        if ((lEncoding == null ? 0 : lEncoding.length())>0)
          vars.doc.parser().write("" + " encoding=\"" + lEncoding + "\"");
        // The standalone attribute is written only when a value was read or set. Its default of -1
        // suppresses it.
        if (vars.doc.FStandAlone>-1)
          vars.doc.parser().write("" + " standalone=\"" + standAloneText(vars) + "\"");
        vars.doc.parser().write("" + "?>");
        // A line feed follows the declaration for every method except 0 and 5.
        if(aMethod!= 5 &&aMethod!= 0)
          vars.doc.parser().write((char)(0xA));
      }
      vars.doc.saveChildrenToStream(aMethod);
    }
      finally{
      lEncoding = releaseString(lEncoding);
      Ver = releaseString(Ver);
    }
  }
  
  /**
   * Returns "yes" for any positive value and "no" otherwise. It is called only when FStandAlone is
   * above -1, so 0 gives "no".
   */
  public static final String standAloneText(SaveVars vars){
    String  result = "";
    if (vars.doc.FStandAlone>0)
     result = "yes";
    else
      result = "no";
    return result;
  }
  
  /**
   * Scans the top-level children on every call and returns the first node of type 1 (element), or
   * null if the document has none.
   */
  public final TElXMLDOMElement getDocumentElement(){
    TElXMLDOMElement  result = null;
    TElXMLDOMNode Node = null;
    result = (null);
    for (Node = getFirstChild(); Node!=null; Node = Node.getNextSibling())
      if (Node.getNodeType()==1)
      {
        result = (TElXMLDOMElement) (Node);
        break;
      };
    return result;
  }
  
  /**
   * Returns the first top-level node of type 10, or null when there is no DOCTYPE.
   */
  public final TElXMLDOMDocumentType getDocumentType(){
    TElXMLDOMDocumentType  result = null;
    TElXMLDOMNode Node = null;
    result = (null);
    for (Node = getFirstChild(); Node!=null; Node = Node.getNextSibling())
      if (Node.getNodeType()==10)
      {
        result = (TElXMLDOMDocumentType) (Node);
        break;
      }
    return result;
  }
  
  /**
   * The document owns itself through fOwnerDocument, which is how the text branch of
   * parseFromStream reaches createTextNode on this document. The codec, parser, namespace map and
   * implementation stay null until a load or save needs them.
   */
  public TElXMLDOMDocument() {
    super(null);
    ((this)).fOwnerDocument = this;
    FOriginalEncoding = SBXMLDefs.EmptyXMLString;
    FXMLVersion = "1.0";
    FStandAlone = (-1);
    fFirstChild = (null);
    fLastChild = (null);
    fChildNodes = (null);
    FXmlNS = new TElXMLDOMAttr(this);
    FXmlNS.fPrefix = "xmlns";
    FXmlNS.fNodeName = "xml";
    ((FXmlNS)).setNodeValue("http://www.w3.org/XML/1998/namespace");
    fEnc = (null);
    fParser = (null);
    FDefaultNSMap = (null);
    fImplementation = (null);
  }
  
  /**
   * Frees the helper objects and strings this document created before letting the base class tear
   * down the rest.
   */
  @Override
  public void Destroy(){
    if ((fChildNodes!= null))
      fChildNodes = freeAndNil(fChildNodes);
    fEnc = freeAndNil(fEnc);
    fParser = freeAndNil(fParser);
    FDefaultNSMap = freeAndNil(FDefaultNSMap);
    FXmlNS = freeAndNil(FXmlNS);
    FOriginalEncoding = releaseString(FOriginalEncoding);
    FXMLVersion = releaseString(FXMLVersion);
    super.Destroy();
  }
  
  /**
   * Uses an empty default encoding, which the parser treats as utf-8, and turns NEL normalisation
   * on.
   */
  public final void loadFromStream(TElStream aStream){
    loadFromStream(aStream, "", true);
  }
  
  /**
   * Discards the existing children from the last one backwards before reading. Reading always
   * starts with a UTF-8 codec, and DefaultEncoding goes to the parser, with "utf-8" substituted
   * when it is empty.
   */
  public final void loadFromStream(TElStream aStream, String DefaultEncoding, boolean NormalizeNEL){
    fEnc = freeAndNil(fEnc);
    fParser = freeAndNil(fParser);
    while (fLastChild!= null)
      removeChild(fLastChild);
    fEnc = new TElXMLUTF8Codec();
    fEnc.setStream(aStream);
    if ((DefaultEncoding == null ? 0 : DefaultEncoding.length())<=0)
      fParser = new TElXMLParser(this, true, "utf-8", NormalizeNEL);
    else
      fParser = new TElXMLParser(this, true, DefaultEncoding, NormalizeNEL);
    safeParseFromStream(SBXMLCore.LoadAllData, false);
    // After a normal return the codec and parser are freed, so the document keeps no reference to
    // aStream.
    fEnc = freeAndNil(fEnc);
    fParser = freeAndNil(fParser);
  }
  
  public final void loadFromStream(TElStream aStream, boolean OwnStream, short DataToLoad){
    loadFromStream(aStream, OwnStream, DataToLoad, "", true);
  }
  
  /**
   * With OwnStream true the stream is given to the codec's constructor; otherwise it is attached
   * with setStream. Unlike the overload above, this one leaves fEnc and fParser in place after
   * parsing, until the next load or Destroy frees them.
   */
  public final void loadFromStream(TElStream aStream, boolean OwnStream, short DataToLoad, String DefaultEncoding, boolean NormalizeNEL){
    fEnc = freeAndNil(fEnc);
    fParser = freeAndNil(fParser);
    while (fLastChild!= null)
      removeChild(fLastChild);
    if (!OwnStream){
      fEnc = new TElXMLUTF8Codec();
      fEnc.setStream(aStream);
    }
    else
    {
      fEnc = new TElXMLUTF8Codec(aStream);
    }
    if ((DefaultEncoding == null ? 0 : DefaultEncoding.length())<=0)
      fParser = new TElXMLParser(this, true, "utf-8", NormalizeNEL);
    else
      fParser = new TElXMLParser(this, true, DefaultEncoding, NormalizeNEL);
    safeParseFromStream(DataToLoad, false);
  }
  
  /**
   * Saves with method 0 and an empty charset, which selects a fresh UTF-8 codec.
   */
  public final void saveToStream(TElStream aStream){
    saveToStream(aStream, (short)0, "");
  }
  
  public final void saveToStream(TElStream aStream, short aMethod){
    saveToStream(aStream, aMethod, "");
  }
  
  /**
   * Creates a parser if none exists. A codec supplied by the caller is flushed and detached
   * afterwards but not freed; a UTF-8 codec created here is freed once the save ends.
   */
  public final void saveToStream(TElStream aStream, short aMethod, TElXMLCodec aEncoding){
    if(fParser == null)
      fParser = new TElXMLParser(this, false, "", false);
    if (aEncoding != null)
    {
      fParser.fOEnc = (aEncoding);
    }
    else
    {
      {
        TElXMLCodec c = null;
        c = new TElXMLUTF8Codec();
        fParser.fOEnc = c;
      };
    }
    fParser.fOEnc.setStream(aStream);
    try {		
      safeSaveToStream(aMethod);
    }
      finally{
        if(aEncoding != null)
        {
          aEncoding.flush();
          fParser.fOEnc = (null);
        }
        else
        {
          fParser.fOEnc = freeAndNil(fParser.fOEnc);
        }
    }
  }
  
  /**
   * Resolves the charset name with TElXMLCodec.getCodec and raises on an unknown name before
   * anything is written. The codec found or created is always freed when the save ends.
   */
  public final void saveToStream(TElStream aStream, short aMethod, String aCharset){
    if(fParser == null)
      fParser = new TElXMLParser(this, false, "", false);
    if ((aCharset == null ? 0 : aCharset.length())<=0)
    {
      {
        TElXMLCodec c = null;
        c = new TElXMLUTF8Codec();
        fParser.fOEnc = c;
      };
    }
    else
    {
      fParser.fOEnc = TElXMLCodec.getCodec(TElXMLCodec.class, aCharset);
      if (fParser.fOEnc == null)
        fParser.raiseExc("SaveToStream: invalid encoding name");
    }
    fParser.fOEnc.setStream(aStream);
    try {		
      safeSaveToStream(aMethod);
    }
    finally{
    fParser.fOEnc = freeAndNil(fParser.fOEnc);
      }
  }
  
  /**
   * Opens the file read-only and loads it through the overload that frees the codec and parser.
   * The file stream is freed in the finally block even if parsing fails.
   */
  public final void loadFromFile(String aFileName){
    loadFromFile(aFileName, "", true);
  }
  
  public final void loadFromFile(String aFileName, String DefaultEncoding, boolean NormalizeNEL){
    TElStream Stream = null;
    Stream = new TElFileStream(aFileName, "r", false);
    try {	
      loadFromStream(Stream, DefaultEncoding, NormalizeNEL);
    }
    finally{
      Stream = freeAndNil(Stream);
    }
  }
  
  public final void loadFromFile(String aFileName, short DataToLoad){
    loadFromFile(aFileName, DataToLoad, "", true);
  }
  
  /**
   * Opens the stream and passes it with OwnStream true. This method does not free the stream
   * itself.
   */
  public final void loadFromFile(String aFileName, short DataToLoad, String DefaultEncoding, boolean NormalizeNEL){
    TElStream Stream = null;
    Stream = new TElFileStream(aFileName, "r", false);
    loadFromStream(Stream, true, DataToLoad, DefaultEncoding, NormalizeNEL);
  }
  
  public final void saveToFile(String aFileName){
    saveToFile(aFileName, (short)0, "");
  }
  
  public final void saveToFile(String aFileName, short aMethod){
    saveToFile(aFileName, aMethod, "");
  }
  
  /**
   * Opens the file for read-write and truncates it to zero before writing, so shorter output
   * leaves no old bytes behind. The stream is freed in the finally block.
   */
  public final void saveToFile(String aFileName, short aMethod, TElXMLCodec aEncoding){
    TElStream Stream = null;
    Stream = new TElFileStream(aFileName, "rw", false);
    try {
      Stream.setSize(0L);
      saveToStream(Stream, aMethod, aEncoding);
    }
      finally{
      Stream = freeAndNil(Stream);
    }
  }
  
  /**
   * Same as the codec overload, except the output codec is chosen from a charset name.
   */
  public final void saveToFile(String aFileName, short aMethod, String aCharset){
    TElStream Stream = null;
    Stream = new TElFileStream(aFileName, "rw", false);
    try {		
      Stream.setSize(0L);
      saveToStream(Stream, aMethod, aCharset);
    }
      finally{
      Stream = freeAndNil(Stream);
    }
  }
  
  public TElXMLDOMImplementation getImpl(){
    TElXMLDOMImplementation  result = null;
    result = fImplementation;
    return result;
  }
  
  public TElXMLDOMAttr getXmlNS(){
    TElXMLDOMAttr  result = null;
    result = (FXmlNS);
    return result;
  }
  
  /**
   * Calls parseFromStream with reload set on each top-level child, in sibling order.
   */
  public final void reloadAll(){
    TElXMLDOMNode node = null;
    node = getFirstChild();
    while (node!= null){
      node.parseFromStream(SBXMLCore.LoadAllData, true);
      node = node.getNextSibling();
    }
  }
  
  /**
   * Returns the empty XML string when the document has no DOCTYPE. Otherwise it asks the document
   * type to resolve the reference.
   */
  public final String lookupEntityByRef(String aRef){
    String  result = "";
    TElXMLDOMDocumentType DocType = null;
    result = SBXMLDefs.EmptyXMLString;
    DocType = getDocumentType();
    if (DocType!= null)
      result = DocType.lookupEntityByRef(aRef);
    return result;
  }
  
  /**
   * Splits a qualified name such as "a:b" into prefix and local name, and sets no namespace URI.
   * An empty local name throws error 725044.
   */
  public TElXMLDOMElement createElement(String TagName){
    TElXMLDOMElement  result = null;
    result = new TElXMLDOMElement(this);
    result.fPrefix = SBXMLCore.nsGetPrefix(TagName);
    result.fNodeName = SBXMLCore.nsGetLocalName(TagName);
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725044, "CreateElement w/ empty tag name");
    return result;
  }
  
  public final TElXMLDOMDocumentFragment createDocumentFragment(){
    TElXMLDOMDocumentFragment  result = null;
    result = new TElXMLDOMDocumentFragment(this);
    return result;
  }
  
  /**
   * Stores Data unchanged as the node value. No check is made on its content.
   */
  public final TElXMLDOMText createTextNode(String Data){
    TElXMLDOMText  result = null;
    result = new TElXMLDOMText(this);
    ((result)).fNodeValue = Data;
    return result;
  }
  
  public final TElXMLDOMComment createComment(String Data){
    TElXMLDOMComment  result = null;
    result = new TElXMLDOMComment(this);
    ((result)).fNodeValue = Data;
    return result;
  }
  
  /**
   * Splits the qualified name like createElement does. An empty local name throws error 725045.
   */
  public TElXMLDOMAttr createAttribute(String Name){
    TElXMLDOMAttr  result = null;
    result = new TElXMLDOMAttr(this);
    result.fPrefix = SBXMLCore.nsGetPrefix(Name);
    result.fNodeName = SBXMLCore.nsGetLocalName(Name);
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725045, "CreateAttributeNS w/ empty name");
    return result;
  }
  
  /**
   * Returns a new deep list on every call, so it searches below the top level as well.
   */
  public final TElXMLDOMNodeList getElementsByTagName(String TagName){
    TElXMLDOMNodeList  result = null;
    result = new TElXMLDOMNodeList(this, TagName, false);
    result.FDeep = true;
    return result;
  }
  
  /**
   * Delegates to cloneNode, passing this document as the owner of the copy.
   */
  public final TElXMLDOMNode importNode(TElXMLDOMNode aNode, boolean Deep){
    TElXMLDOMNode  result = null;
    result = (aNode.cloneNode(Deep, this));
    return result;
  }
  
  /**
   * Same as createElement, but also records aNSURI as the element's namespace URI.
   */
  public TElXMLDOMElement createElementNS(String aNSURI, String aName){
    TElXMLDOMElement  result = null;
    result = new TElXMLDOMElement(this);
    result.fNamespaceURI = aNSURI;
    result.fPrefix = SBXMLCore.nsGetPrefix(aName);
    result.fNodeName = SBXMLCore.nsGetLocalName(aName);
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725044, "CreateElementNS w/ empty tag name");
    return result;
  }
  
  /**
   * Same as createAttribute, but also records aNSURi as the attribute's namespace URI.
   */
  public TElXMLDOMAttr createAttributeNS(String aNSURi, String aName){
    TElXMLDOMAttr  result = null;
    result = new TElXMLDOMAttr(this);
    result.fNamespaceURI = aNSURi;
    result.fPrefix = SBXMLCore.nsGetPrefix(aName);
    result.fNodeName = SBXMLCore.nsGetLocalName(aName);
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725045, "CreateAttributeNS w/ empty name");
    return result;
  }
  
  /**
   * Like getElementsByTagName, but matches on namespace URI and local name. A new deep list is
   * returned each call.
   */
  public final TElXMLDOMNodeList getElementsByTagNameNS(String aNSURi, String aName){
    TElXMLDOMNodeList  result = null;
    result = new TElXMLDOMNodeList(this, aNSURi, aName, false);
    result.FDeep = true;
    return result;
  }
  
  /**
   * Returns null when there is no document element. The search starts with that element's
   * children, so the document element itself is never matched.
   */
  public final TElXMLDOMElement getElementByID(String aElementID){
    SearchVars vars = new SearchVars();
    TElXMLDOMElement  result = null;
    vars.aElementID = aElementID;
    if (getDocumentElement()== null)
      result = (null);
    else
      result = (TElXMLDOMElement) (TElXMLDOMDocument.searchById(vars, getDocumentElement()));
    return result;
  }
  
  /**
   * Depth-first, pre-order search over element children, comparing the attribute named exactly
   * "Id". Example: in <r><a><b Id="x"/></a><c Id="x"/></r>, searching "x" from r returns b,
   * because a's subtree is searched before c is tested.
   */
  public static final TElXMLDOMNode searchById(SearchVars vars, TElXMLDOMNode Element){
    TElXMLDOMNode  result = null;
    TElXMLDOMNode Node = null;
    result = (null);
    Node = Element.getFirstChild();
    while (Node!= null){
      if (Node.getNodeType()==1){
        if (system.fpc_unicodestr_compare_equal(((TElXMLDOMElement) Node).getAttribStrings("Id"), vars.aElementID) != 0)
        {
          result = searchById(vars, Node);
          if(result != null)
            return result;
        }
        else
        {
          result = (Node);
          return result;
        }
      };
      Node = Node.getNextSibling();
    }
    return result;
  }
  
  /**
   * Uses Data as the entity name. An empty name throws error 725045.
   */
  public final TElXMLDOMEntity createEntity(String Data){
    TElXMLDOMEntity  result = null;
    result = new TElXMLDOMEntity(this);
    result.fNodeName = Data;
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725045, "CreateEntity w/ empty name");
    return result;
  }
  
  public TElXMLDOMCDATASection createCDATASection(String Data){
    TElXMLDOMCDATASection  result = null;
    result = new TElXMLDOMCDATASection(this);
    ((result)).fNodeValue = Data;
    return result;
  }
  
  /**
   * An empty target throws error 725045. Data may be empty.
   */
  public TElXMLDOMProcessingInstruction createProcessingInstruction(String Target, String Data){
    TElXMLDOMProcessingInstruction  result = null;
    result = new TElXMLDOMProcessingInstruction(this);
    result.fNodeName = Target;
    result.fNodeValue = Data;
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725045, "CreateProcessingInstruction w/ empty target");
    return result;
  }
  
  /**
   * Uses Name as the node name of the reference. An empty name throws error 725045.
   */
  public TElXMLDOMEntityReference createEntityReference(String Name){
    TElXMLDOMEntityReference  result = null;
    result = new TElXMLDOMEntityReference(this);
    result.fNodeName = Name;
    if ((result.fNodeName == null ? 0 : result.fNodeName.length())==0)
      throw new EXMLDOMSyntax(725045, "CreateEntityReference w/ empty name");
    return result;
  }
  
  public String getOriginalEncoding(){
    String  result = "";
    result = (FOriginalEncoding);
    return result;
  }
  
  public String getVersion(){
    String  result = "";
    result = (FXMLVersion);
    return result;
  }
  
  /**
   * Setting an empty version stops internalSaveToStream from writing a declaration, unless its
   * encoding rule restores "1.0".
   */
  public void setVersion(String aVersion){
    FXMLVersion = aVersion;
  }
  
  /**
   * Only passes the owner to the base class. None of the fields set by the public constructor are
   * initialised here.
   */
  protected TElXMLDOMDocument(TElXMLDOMDocument aOwner) {
    super(aOwner);
  }
  
  // Virtual class constructor; looked up by name through the proc var in create(Class)
  public static TElXMLDOMDocument create__fpcvirtualclassmethod__(Class<? extends TElXMLDOMDocument> cls) {
    TElXMLDOMDocument result = null;
    result = new TElXMLDOMDocument();
    return result;
  }
  
  /**
   * Builds a proc var on cls that names the static create__fpcvirtualclassmethod__ with one Class
   * parameter, copies it into pv and invokes it. The body shown above returns a new
   * TElXMLDOMDocument.
   */
  public static TElXMLDOMDocument create(Class<? extends TElXMLDOMDocument> cls) {
    ClassCreateProcVar pv = new ClassCreateProcVar();
    TElXMLDOMDocument result = null;
    Class[] argTypes = new Class[1];
    argTypes[0] = Class.class;
    new ClassCreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  /**
   * Wraps a method looked up by name so it can be called with an empty argument array, and casts
   * the returned object to TElXMLDOMDocument.
   */
  private static final class ClassCreateProcVar extends FpcBaseProcVarType {
    public ClassCreateProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public ClassCreateProcVar(TMethod meth) {
      super(meth);
    }

    public ClassCreateProcVar() {}

    public final TElXMLDOMDocument invoke() {
      TElXMLDOMDocument result = null;
      Object[] args = new Object[0];
      result = (TElXMLDOMDocument) invokeObjectFunc(args);
      return result;
    }
  }
}
