/*
 * Implements the SAML HTTP Redirect binding. save turns a DOM document into a URL whose query
 * carries the canonical XML, deflated, then Base64 and URL encoded, plus an optional RelayState
 * and a query-string signature. load reverses those steps and checks that signature.
 * compressStream and decompressStream move data in 10240-byte chunks through a
 * TElSAMLCompressedProcessor. sign and verify choose a DSA or RSA engine from FSignatureAlg and
 * FKeyMaterial, unless a sign or verify handler is assigned. FURL, FRelayState and FSignatureAlg
 * are shared state: load and loadArtifact overwrite them from the parsed input and save reads
 * them, while detect classifies input with a throwaway instance.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBString;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

/**
 * Redirect variant of TElSAMLBinding; the request, response and artifact overrides below delegate
 * to save, load, saveArtifact and loadArtifact.
 */
public class TElSAMLRedirectBinding extends TElSAMLBinding
{

  /**
   * Reads Input until a read returns zero or less, deflating each chunk at CompLevel and writing
   * whatever the processor emits; e.g. 25000 input bytes are read as 10240, 10240 and 4520, then
   * the zero-length read ends the loop.
   */
  final void compressStream(TElStream Input, TElStream Output, int CompLevel)
  {
    byte[] Buf = new byte[0];
    byte[] Tmp = new byte[0];
    TElSAMLCompressedProcessor Comp = null;
    int Count = 0;
    
    Comp = new TElSAMLCompressedProcessor();
    // setDeflated(true) selects deflate output and initialize(true) puts the processor into the
    // compressing direction, the counterpart of initialize(false) in decompressStream.
    Comp.setDeflated(true);
    Comp.setCompressionLevel(CompLevel);
    Comp.initialize(true);
    try
    {
    	// One 10240-byte buffer is reused for every read; the null checks below only guard the
    	// length argument.
    	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[10 * 1024], false, true);
    	do
    	{
    		Count = Input.read(Buf, 0, (Buf == null) ? 0 : Buf.length);
    		if (Count > 0)
    		{
    			Tmp = Comp.encodeData(Buf, 0, Count);
    			Output.write(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
    			{
    				byte[][] _ref_ = { Tmp };
    				SBUtils.releaseArray(_ref_);
    				Tmp = _ref_[0];
    			}
    		}
    	}while(!(Count <= 0));
    	/* flush the remaining compressed data */
    	Tmp = Comp.encodeData(Buf, 0, 0);
    	// The final zero-length encodeData call returns the bytes the processor still holds, so
    	// skipping it would truncate the deflate stream.
    	Output.write(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
    	{
    		byte[][] _ref_ = { Tmp };
    		SBUtils.releaseArray(_ref_);
    		Tmp = _ref_[0];
    	}
    }
    finally
    {
    	Object[] _ref_ = { Comp };
    	SBUtils.freeAndNil(_ref_);
    	Comp = (TElSAMLCompressedProcessor) _ref_[0];
    }
  }

  /**
   * Inflates Input into Output chunk by chunk with the same 10240-byte buffer; the loop ends when
   * Input is exhausted, whatever EndReached reports.
   */
  final void decompressStream(TElStream Input, TElStream Output)
  {
    TSBBoolean EndReached = new TSBBoolean();
    byte[] Buf = new byte[0];
    byte[] Tmp = new byte[0];
    TElSAMLCompressedProcessor Comp = null;
    int Count = 0;
    int Processed = 0;
    
    Comp = new TElSAMLCompressedProcessor();
    Comp.setDeflated(true);
    Comp.initialize(false);
    try
    {
    	Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[10 * 1024], false, true);
    	do
    	{
    		Count = Input.read(Buf, 0, (Buf == null) ? 0 : Buf.length);
    		if (Count > 0)
    		{
    			{
    				// decodeData returns its consumed count through this one-element array, and
    				// copying it back keeps Processed current for the next chunk.
    				int[] _input_ = new int[1];
    				_input_[0] = Processed;
    				Tmp = Comp.decodeData(Buf, 0, Count, _input_, EndReached);
    				Processed = _input_[0];
    			}
    			Output.write(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
    			{
    				byte[][] _ref_ = { Tmp };
    				SBUtils.releaseArray(_ref_);
    				Tmp = _ref_[0];
    			}
    		}
    	}while(!(Count <= 0));
    }
    finally
    {
    	Object[] _ref_ = { Comp };
    	SBUtils.freeAndNil(_ref_);
    	Comp = (TElSAMLCompressedProcessor) _ref_[0];
    }
  }
  
  /**
   * Builds the redirect URL for Doc under query key QS, SAMLRequest or SAMLResponse. Doc itself is
   * modified, because any ds:Signature children of its root are removed before serialising.
   */
  final String save(TElXMLDOMDocument Doc, String QS) 
  {
    String result = "";
    String XML = "";
    String TS = "";
    byte[] XmlBytes = new byte[0];
    byte[] Sgn = new byte[0];
    int i = 0;
    TElXMLNodeSet Nodes = null;
    TElMemoryStream SIn = null;
    TElMemoryStream SOut = null;
    boolean WasSigned = false;
    TElXMLNamespaceMap NSMap = new TElXMLNamespaceMap();
    
    try  {
    	NSMap.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
    	// The relative path matches only ds:Signature elements that are direct children of the
    	// document element.
    	Nodes = Doc.getDocumentElement().selectNodes("ds:Signature", NSMap);
    	
    	/* enveloped signatures are removed, the binding signs the query string instead */
    	WasSigned = (Nodes.getCount() > 0);
    	// Each match is detached through its parent; WasSigned, computed before the loop, keeps
    	// the fact that a signature was present.
    	for(i = 0; i <= Nodes.getCount() - 1; ++i)
    		((TElXMLDOMElement) Nodes.getNode(i)).getParentNode().removeChild(Nodes.getNode(i));
    }finally
    {
    	{
    		Object[] _ref_ = { Nodes };
    		SBUtils.freeAndNil(_ref_);
    		Nodes = (TElXMLNodeSet) _ref_[0];
    	}
    	{
    		Object[] _ref_ = { NSMap };
    		SBUtils.freeAndNil(_ref_);
    		NSMap = (TElXMLNamespaceMap) _ref_[0];
    	}
    }
    
    SIn = new TElMemoryStream();
    try  {
    	// The root is serialised in canonical form and handed to doXMLPrepared before it is turned
    	// into UTF-8 bytes.
    	XML = Doc.getDocumentElement().getOuterXMLCanonical((short)0);
    	doXMLPrepared(XML);
    	XmlBytes = SBStrUtils.strToUTF8(XML);
    	{
    		String[] _ref_ = { XML };
    		SBUtils.releaseString(_ref_);
    		XML = _ref_[0];
    	}
    
    	SIn.write(XmlBytes, 0, (XmlBytes == null) ? 0 : XmlBytes.length);
    	{
    		byte[][] _ref_ = { XmlBytes };
    		SBUtils.releaseArray(_ref_);
    		XmlBytes = _ref_[0];
    	}
    	// Rewinds so compressStream reads from the first byte.
    	SIn.setPosition(0);
    		
    	SOut = new TElMemoryStream();
    	try {
    		// Deflates at level 9. SIn is then cleared and reused as the Base64 target, so after
    		// this block it holds Base64 text instead of XML.
    		compressStream(SIn, SOut, 9);
    		SOut.setPosition(0);
    		SIn.clear();
    		SBXMLSAMLBind.base64EncodeStream(SOut, SIn);
    		SIn.setPosition(0);
    	}finally
    	{
    		Object[] _ref_ = { SOut };
    		SBUtils.freeAndNil(_ref_);
    		SOut = (TElMemoryStream) _ref_[0];
    	}
    
    	TS =  SBXMLSAMLCore.streamToStr(SIn);
    	// result starts empty, so this yields FURL, a '?', the key and the URL-encoded Base64
    	// text, e.g. a URL followed by ?SAMLRequest= and the payload.
    	result += FURL + "?" + QS + "=" + SBEncoding.urlEncode(TS);
    	{
    		String[] _ref_ = { TS };
    		SBUtils.releaseString(_ref_);
    		TS = _ref_[0];
    	}
    
    	// RelayState is appended only when non-empty, after the message parameter, in the order
    	// load rebuilds for verification.
    	if ((FRelayState == null ? 0 : FRelayState.length()) > 0)
    		result += "&RelayState=" + SBEncoding.urlEncode(FRelayState);
    }
    finally
    {
      Object[] _ref_ = { SIn };
      SBUtils.freeAndNil(_ref_);
      SIn = (TElMemoryStream) _ref_[0];
    }
    
    // A signature is added when the document carried one or FForceSign is set. SigAlg must be
    // appended before the signed text is cut out, because it is part of that text.
    if (WasSigned || FForceSign) {
      result += "&SigAlg=" + SBEncoding.urlEncode(FSignatureAlg);
      /* the signed data is everything after the '?' */
      TS = SBStrUtils.stringSubstring(result, SBStrUtils.stringIndexOf(result, '?') + 1);

      // Without an assigned sign handler the built-in sign runs and needs FKeyMaterial; otherwise
      // the handler gets the text and algorithm and returns raw signature bytes.
      if (FOnRedirectBinderSign.method.code == null)
      	Sgn = sign(TS);
      else
      	Sgn = FOnRedirectBinderSign.invoke(this, TS, FSignatureAlg);
      {
        String[] _ref_ = { TS };
        SBUtils.releaseString(_ref_);
        TS = _ref_[0];
      }

      // The signature is Base64 encoded without line breaks, URL encoded and appended last,
      // outside the text it signs.
      result += "&Signature=" + SBEncoding.urlEncode(SBEncoding.base64EncodeArray(Sgn, false));
      {
        byte[][] _ref_ = { Sgn };
        SBUtils.releaseArray(_ref_);
        Sgn = _ref_[0];
      }
    }
    return result;
  }

  /**
   * Parses a redirect URL. The part before '?' goes to FURL, and the QS value is URL-decoded and
   * Base64-decoded; when Decompress is set it is inflated into the returned XML string.
   * FRelayState and FSignatureAlg are taken from the query and the signature is checked.
   */
  final String load(String Input, 
                                      String QS, boolean Decompress)
  {
	  String result = "";
    String Params = "";
    String S = "";
    String DS = "";
    String VS = "";
    byte[] Tmp = new byte[0];
    TElStringList SL = null;
    TElMemoryStream SIn = null;
    TElMemoryStream SOut = null;
    int idx = 0;
    
    result =  SBStrUtils.EmptyString;
    // When the '?' position is below 1 an EElSAMLError is thrown before any field changes.
    idx = SBStrUtils.stringIndexOf(Input, '?');	
    if (!(idx >= 1))
    	throw new EElSAMLError("Wrong redirect data format");
    
    FURL = SBStrUtils.stringSubstring(Input, 1, idx - 1);
    Params = SBStrUtils.stringSubstring(Input, idx + 1);
    
    try {
    	SL = new TElStringList();
    try {
      // Fills SL with name and value pairs; values are looked up by name and are still
      // URL-encoded, which is why each is decoded below.
      SBXMLSAMLBind.parseHTTPParameters(Params, SL);
      
      S = SL.value(QS);
      // An absent or empty message parameter is a format error.
      if (SBStrUtils.stringIsEmpty(S)) throw new EElSAMLError("Wrong redirect data format");
      
      /* VS collects the still encoded parameters covered by the signature */
      VS += QS + "=" + S;
      // Decoding mirrors save in reverse: URL decoding, then Base64, then optional inflating.
      DS = SBEncoding.urlDecode(S, false);
      {
        String[] _ref_ = { S };
        SBUtils.releaseString(_ref_);
        S = _ref_[0];
      }
      Tmp = SBEncoding.base64DecodeArray(DS);
      {
        String[] _ref_ = { DS };
        SBUtils.releaseString(_ref_);
        DS = _ref_[0];
      }

      if (Decompress) {
        SIn = new TElMemoryStream();
      try {
        SIn.write(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
        {
          byte[][] _ref_ = { Tmp };
          SBUtils.releaseArray(_ref_);
          Tmp = _ref_[0];
        }
        SIn.setPosition(0);

        SOut = new TElMemoryStream();
      try {
        // The inflated bytes are read back from the start of SOut as the XML string that load
        // returns.
        decompressStream(SIn, SOut);
        SOut.setPosition(0);
        result = SBXMLSAMLCore.streamToStr(SOut);
      }  finally {
        Object[] _ref_ = { SOut };
        SBUtils.freeAndNil(_ref_);
        SOut = (TElMemoryStream) _ref_[0];
      }
      } finally {
        Object[] _ref_ = { SIn };
        SBUtils.freeAndNil(_ref_);
        SIn = (TElMemoryStream) _ref_[0];
      }
      }

      /* load relay state */
      S = SL.value("RelayState");
      // RelayState is optional. When present, its encoded form joins VS and its decoded form
      // replaces FRelayState; otherwise FRelayState keeps its previous value.
      if (!SBStrUtils.stringIsEmpty(S))
      {
        VS += "&RelayState=" + S;
        FRelayState = SBEncoding.urlDecode(S, false);
        {
          String[] _ref_ = { S };
          SBUtils.releaseString(_ref_);
          S = _ref_[0];
        }
      }

      S = SL.value("SigAlg");
      // The received algorithm replaces FSignatureAlg, which verify then uses to pick the DSA or
      // RSA engine.
      VS += "&SigAlg=" + S;
      FSignatureAlg = SBEncoding.urlDecode(S, false);
      {
        String[] _ref_ = { S };
        SBUtils.releaseString(_ref_);
        S = _ref_[0];
      }

      // A non-empty SigAlg makes the Signature parameter mandatory; without SigAlg the message is
      // rejected only when FVerifySignatures is on.
      if (!SBStrUtils.stringIsEmpty(FSignatureAlg))
      {
        /* decode signature */
        S = SL.value("Signature");		
        if (SBStrUtils.stringIsEmpty(S))
        	throw new EElSAMLError("Wrong redirect data format");
        
        Tmp = SBEncoding.base64DecodeArray(SBEncoding.urlDecode(S, false));
        {
          String[] _ref_ = { S };
          SBUtils.releaseString(_ref_);
          S = _ref_[0];
        }
    
        /* verify the signature */
        if (FOnRedirectBinderVerify.method.code == null)
        {
      	  // verify returns true at once when FVerifySignatures is off. An assigned handler decides
      	  // instead and receives VS, the algorithm and the decoded signature bytes.
      	  if (!verify(VS, Tmp))
      		  throw new EElSAMLError("Wrong redirect signature");
        } 
        else if (!FOnRedirectBinderVerify.invoke(this, VS, FSignatureAlg, Tmp))
        	throw new EElSAMLError("Wrong redirect signature");
        {
          byte[][] _ref_ = { Tmp };
          SBUtils.releaseArray(_ref_);
          Tmp = _ref_[0];
        }
      }
      else if (FVerifySignatures)
        throw new EElSAMLError("Wrong redirect signature");
    }finally
    {
      Object[] _ref_ = { SL };
      SBUtils.freeAndNil(_ref_);
      SL = (TElStringList) _ref_[0];
       }
    }finally
    {
        String[] _ref_ = { Params };
        SBUtils.releaseString(_ref_);
        Params = _ref_[0];
    }
    
    return result;
  }

  /**
   * Signs the UTF-8 bytes of Input with FKeyMaterial. Only the DSA-SHA1 and RSA-SHA1 identifiers
   * are accepted and any other value throws, as does a null key.
   */
  final byte[] sign(String Input) 
  {
    byte[] result = new byte[0];
    byte[] Tmp = new byte[0];
    TElPublicKeyCrypto PK = null;
    int Sz = 0;

    if (FKeyMaterial != null) 
    {
      if (SBStrUtils.stringEquals(FSignatureAlg, "http://www.w3.org/2000/09/xmldsig#dsa-sha1"))
    	  PK = new TElDSAPublicKeyCrypto();
      else if (SBStrUtils.stringEquals(FSignatureAlg, "http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
    	  PK = new TElRSAPublicKeyCrypto();
      else
    	  throw new EElSAMLError("Unknown signing algorithm");
      try {
    	  PK.setKeyMaterial(FKeyMaterial);
    	  Tmp = SBStrUtils.strToUTF8(Input);

    	  /* the first call only obtains the signature size */
    	  Sz = PK.signDetached(Tmp, 0, (Tmp == null) ? 0 : Tmp.length, result, 0, Sz);
    	  // The result is sized to the length the first call reported before the real signing
    	  // call; the second resize trims it to the length actually written.
    	  result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);
    	  Sz = PK.signDetached(Tmp, 0, (Tmp == null) ? 0 : Tmp.length, result, 0, Sz);
    	  result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Sz], false, true);

    	  {
    		  byte[][] _ref_ = { Tmp };
    		  SBUtils.releaseArray(_ref_);
    		  Tmp = _ref_[0];
    	  }
      } finally {
    	  Object[] _ref_ = { PK };
    	  SBUtils.freeAndNil(_ref_);
    	  PK = (TElPublicKeyCrypto) _ref_[0];
      }    
    } else
      throw new EElSAMLError("No key material set for signing procedure");

    return result;
  }

  /**
   * Returns true without using the key when FVerifySignatures is off. Otherwise it checks Sign
   * over the UTF-8 bytes of Input, and only a result whose ordinal is 0 counts as valid.
   */
  final boolean verify(String Input, byte[] Sign)
  {
	
	byte[] Tmp = new byte[0];
    boolean result = false;    
    TElPublicKeyCrypto PK = null;
    TSBPublicKeyVerificationResult Res = TSBPublicKeyVerificationResult.pkvrSuccess;
    
    // exit immediately if we have no signature verification
    if(!FVerifySignatures)
    {
    	result = true;
    	return result;
    }
    
    // Missing key material raises an exception rather than returning false, so load reports it as
    // an error rather than as a bad signature.
    if (FKeyMaterial == null)
      throw new EElSAMLError("No key material set for signing procedure");

    if (SBStrUtils.stringEquals(FSignatureAlg, "http://www.w3.org/2000/09/xmldsig#dsa-sha1"))
      PK = new TElDSAPublicKeyCrypto();
    else if (SBStrUtils.stringEquals(FSignatureAlg, "http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
      PK = new TElRSAPublicKeyCrypto();
    else
      throw new EElSAMLError("Unknown signing algorithm");
    try {
    	PK.setKeyMaterial(FKeyMaterial);
    	Tmp = SBStrUtils.strToUTF8(Input);
    	Res = PK.verifyDetached(Tmp, 0, (Tmp == null) ? 0 : Tmp.length, Sign, 0, (Sign == null) ? 0 : Sign.length);
    
    // Any other verification result, including a malformed signature, yields false rather than an
    // exception.
    if (Res.fpcOrdinal() != 0)
      result = false;
    else
      result = true;

    {
      byte[][] _ref_ = { Tmp };
      SBUtils.releaseArray(_ref_);
      Tmp = _ref_[0];
    }
    } finally {
    	Object[] _ref_ = { PK };
    	SBUtils.freeAndNil(_ref_);
    	PK = (TElPublicKeyCrypto) _ref_[0];
    }    
    
    return result;
  }
  
  
  /**
   * The destination on save, and the part before '?' after load or loadArtifact.
   */
  String FURL;
  String FEncoding;
  /**
   * Appended by save and saveArtifact only when non-empty; setRelayState limits it to 80
   * characters.
   */
  String FRelayState;
  /**
   * Sent as SigAlg by save, and used by sign and verify to choose the engine.
   */
  String FSignatureAlg;
  /**
   * Makes save add a query-string signature even when the document carried none.
   */
  boolean FForceSign;
  TElPublicKeyMaterial FKeyMaterial;
  /**
   * When false, verify accepts everything and load does not demand a signature.
   */
  boolean FVerifySignatures;
  
  /**
   * A null method code in these records means unassigned, and then the built-in sign or verify
   * runs.
   */
  TSBSAMLRedirectBinderSign FOnRedirectBinderSign;
  TSBSAMLRedirectBinderVerify FOnRedirectBinderVerify;
  
  /**
   * Defaults are the DEFLATE encoding identifier, DSA-SHA1 signing, no forced signing and
   * verification on. The handler records are created here, and the setters copy into them, so save
   * and load always find an object to inspect.
   */
  public TElSAMLRedirectBinding() {
  
	super();
	FOnRedirectBinderSign = new TSBSAMLRedirectBinderSign();
	FOnRedirectBinderVerify = new TSBSAMLRedirectBinderVerify();

	  
    FURL =  SBStrUtils.EmptyString;
    FEncoding = "urn:oasis:names:tc:SAML:2.0:bindings:URL-Encoding:DEFLATE";
    FRelayState =  SBStrUtils.EmptyString;
    FSignatureAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
    FForceSign = false;
    FVerifySignatures = true;
  }

  /**
   * Releases only the four string fields; key material and handler records are left alone.
   */
  @Override
  public void Destroy()
  {
    {
      String[] _ref_ = { FURL };
      SBUtils.releaseString(_ref_);
      FURL = _ref_[0];
    }
    {
      String[] _ref_ = { FEncoding };
      SBUtils.releaseString(_ref_);
      FEncoding = _ref_[0];
    }
    {
      String[] _ref_ = { FRelayState };
      SBUtils.releaseString(_ref_);
      FRelayState = _ref_[0];
    }
    {
      String[] _ref_ = { FSignatureAlg };
      SBUtils.releaseString(_ref_);
      FSignatureAlg = _ref_[0];
    }
  }

  
  /**
   * Classifies Buf by trying, on a fresh binding, a SAMLRequest load, then a SAMLResponse load,
   * then an artifact; any exception just moves on to the next attempt. For a request or response
   * with non-empty XML, Proto receives the local name of the root element.
   */
  public static TSBSAMLDataType detect(String Buf, TSBString Proto)
  {
	    Proto.fpcInitializeRec();
	    TSBSAMLDataType result = TSBSAMLDataType.sdtNone;
	    String XML = "";
	    byte[] Tmp = new byte[0];
	    TElSAMLRedirectBinding Bin = null;
	    TElXMLDOMDocument Doc = null;
	    TElXMLDOMElement Elem = null;
	    TElMemoryStream MS = null;

	    result = TSBSAMLDataType.sdtNone;
	    // Proto is cleared first so it stays empty when nothing is recognised.
	    TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Proto);

	    Bin = new TElSAMLRedirectBinding();
	    try
	    {
	    	// Verification is off so that messages can be classified without key material.
	    	Bin.setVerifySignatures(false);
	    	/* try each kind of data in turn, the first one that parses wins */
	    	try
	    	{
	    		XML = Bin.load(Buf, "SAMLRequest", true);
	    		result = TSBSAMLDataType.sdtRequest;
	    	}
	    	catch(Throwable ex)
	    	{
	    	}
	    	if (result == TSBSAMLDataType.sdtNone)
	    	{
	    		try
	    		{
	    			XML = Bin.load(Buf, "SAMLResponse", true);
	    			result = TSBSAMLDataType.sdtResponse;
	    		}
	    		catch(Throwable ex)
	    		{
	    		}
	    	}
	    	if (result == TSBSAMLDataType.sdtNone)
	    	{
	    		try
	    		{
	    			// The artifact bytes are discarded; only a successful parse matters here.
	    			Tmp = Bin.loadArtifact(Buf);
	    			{
	    				byte[][] _ref_ = { Tmp };
	    				SBUtils.releaseArray(_ref_);
	    				Tmp = _ref_[0];
	    			}
	    			result = TSBSAMLDataType.sdtArtifact;
	    		}
	    		catch(Throwable ex)
	    		{
	    		}
	    	}
	    	// XML stays empty after an artifact match, so this block only runs for requests and
	    	// responses.
	    	if ((XML == null ? 0 : XML.length()) > 0)
	    	{
	    		if ((result == TSBSAMLDataType.sdtRequest) || (result == TSBSAMLDataType.sdtResponse))
	    		{
	    			Doc = new TElXMLDOMDocument();
	    			try
	    			{
	    				try
	    				{
	    					// Parses from the string first; if that throws, the XML is parsed
	    					// again from its bytes through a memory stream, and a failure there
	    					// propagates.
	    					Elem = SBXMLUtils.parseElementFromXMLString(XML, Doc);
	    				}
	    				catch(Throwable ex)
	    				{
	    					MS = new TElMemoryStream();
	    					try
	    					{
	    						Tmp = SBUtils.bytesOfString(XML);
	    						MS.write(Tmp, 0, (Tmp == null) ? 0 : Tmp.length);
	    						MS.setPosition(0);
	    						{
	    							byte[][] _ref_ = { Tmp };
	    							SBUtils.releaseArray(_ref_);
	    							Tmp = _ref_[0];
	    						}
	    						Doc.loadFromStream(MS);
	    						Elem = Doc.getDocumentElement();
	    					}
	    					finally
	    					{
	    						Object[] _ref_ = { MS };
	    						SBUtils.freeAndNil(_ref_);
	    						MS = (TElMemoryStream) _ref_[0];
	    					}
	    				}
	    				if (Elem != null)
	    					TSBString.assign(Elem.getLocalName()).fpcDeepCopy(Proto);
	    			}
	    			finally
	    			{
	    				Object[] _ref_ = { Doc };
	    				SBUtils.freeAndNil(_ref_);
	    				Doc = (TElXMLDOMDocument) _ref_[0];
	    			}
	    		}
	    	}
	    }
	    finally
	    {
	    	{
	    		Object[] _ref_ = { Bin };
	    		SBUtils.freeAndNil(_ref_);
	    		Bin = (TElSAMLRedirectBinding) _ref_[0];
	    	}
	    	{
	    		String[] _ref_ = { XML };
	    		SBUtils.releaseString(_ref_);
	    		XML = _ref_[0];
	    	}
	    }

	    return result;
  }
  
  @Override
  public String getName()
  {
    String result = "";
    result = "Redirect";
    return result;
  }

  @Override
  public String saveRequest(TElXMLDOMDocument Doc)
  {
    String result = "";
    result = save(Doc, "SAMLRequest");
    return result;
  }

  
  @Override
  public String saveResponse(TElXMLDOMDocument Doc)
  {
    String result = "";
    result = save(Doc, "SAMLResponse");
    return result;
  }

  /**
   * Artifacts are neither compressed nor signed: the bytes become a string, URL-encoded after
   * SAMLart, followed by the optional RelayState.
   */
  @Override
  public String saveArtifact(byte[] Artifact)
  {
    String result = "";
    result = FURL + "?SAMLart=" + SBEncoding.urlEncode(SBUtils.stringOfBytes(Artifact));

    if ((FRelayState == null ? 0 : FRelayState.length()) > 0)
      result += "&RelayState=" + SBEncoding.urlEncode(FRelayState);
    return result;
  }

  
  @Override
  public String loadRequest(String Request)
  {
    String result = "";
    result = load(Request, "SAMLRequest", true);
    return result;
  }
  
  @Override
  public String loadResponse(String Response)
  {
    String result = "";
    result = load(Response, "SAMLResponse", true);
    return result;
  }

  /**
   * Splitting on '?' must give exactly two parts, so input with no '?' or with a second one is
   * rejected. FURL and, when present, FRelayState are overwritten, and the URL-decoded SAMLart
   * value is returned as bytes.
   */
  @Override
  public byte[] loadArtifact(String Artifact)
  {
	byte[] result = new byte[0];
	String[] SA = new String[0];
	String Params = "";
	String S = "";
	TElStringList SL = null;

	SA = SBStrUtils.stringSplit(Artifact, '?');
	if (!((SA == null ? 0 : SA.length) == 2))
	{
		throw new EElSAMLError("Wrong redirect data format");
	}

	FURL = SA[0];
	Params = SA[1];

	SL = new TElStringList();
	try
	{
		SBXMLSAMLBind.parseHTTPParameters(Params, SL);
		S = SL.value("SAMLart");
		if (SBStrUtils.stringIsEmpty(S))
			throw new EElSAMLError("Wrong redirect data format");

		result = SBUtils.bytesOfString(SBEncoding.urlDecode(S, false));
		{
			String[] _ref_ = { S };
			SBUtils.releaseString(_ref_);
			S = _ref_[0];
		}
		S = SL.value("RelayState");
		if (!SBStrUtils.stringIsEmpty(S))
		{
			FRelayState = SBEncoding.urlDecode(S, false);
			{
				String[] _ref_ = { S };
				SBUtils.releaseString(_ref_);
				S = _ref_[0];
			}
		}
	}
	finally
	{
		Object[] _ref_ = { SL };
		SBUtils.freeAndNil(_ref_);
		SL = (TElStringList) _ref_[0];
	}
	{
		String[] _ref_ = { Params };
		SBUtils.releaseString(_ref_);
		Params = _ref_[0];
	}

	return result;
  }
  
  public String getURL()
  {
    String result = "";
    result = FURL;
    return result;
  }

  public void setURL(String value)
  {
    FURL = value;
  }

  public String getEncoding()
  {
    String result = "";
    result = FEncoding;
    return result;
  }
  
  public void setEncoding(String value)
  {
    FEncoding = value;
  }

  
  public String getRelayState()
  {
    String result = "";
    result = FRelayState;
    return result;
  }

  
  /**
   * Accepts null or at most 80 characters; e.g. an 81-character value throws and FRelayState keeps
   * its old value.
   */
  public final void setRelayState(String Value)
  {
    if ((Value == null ? 0 : Value.length()) <= 80)
      FRelayState = Value;
    else
      throw new EElSAMLError("Relay state must not exceed 80 bytes");
  }

  
  public String getSignatureAlg()
  {
    String result = "";
    result = FSignatureAlg;
    return result;
  }

  
  public void setSignatureAlg(String value)
  {
    FSignatureAlg = value;
  }

  
  public boolean getForceSign()
  {
    boolean result = false;
    result = FForceSign;
    return result;
  }

  
  public void setForceSign(boolean value)
  {
    FForceSign = value;
  }

  
  public TElPublicKeyMaterial getKeyMaterial()
  {
    TElPublicKeyMaterial result = null;
    result = FKeyMaterial;
    return result;
  }

  
  public void setKeyMaterial(TElPublicKeyMaterial value)
  {
    FKeyMaterial = value;
  }

  
  public boolean getVerifySignatures()
  {
    boolean result = false;
    result = FVerifySignatures;
    return result;
  }

  
  public void setVerifySignatures(boolean value)
  {
    FVerifySignatures = value;
  }

  /**
   * Returns a deep copy, so changing the returned record does not alter the handler in use.
   */
  public TSBSAMLRedirectBinderSign getOnRedirectBinderSign()
  {
    TSBSAMLRedirectBinderSign result = new TSBSAMLRedirectBinderSign();
    FOnRedirectBinderSign.fpcDeepCopy(result);
    return result;
  }

  
  public void setOnRedirectBinderSign(TSBSAMLRedirectBinderSign value)
  {
    // Copies into the existing record instead of keeping value, so later changes to value have no
    // effect.
    value.fpcDeepCopy(FOnRedirectBinderSign);
  }

  
  public TSBSAMLRedirectBinderVerify getOnRedirectBinderVerify()
  {
    TSBSAMLRedirectBinderVerify result = new TSBSAMLRedirectBinderVerify();
    FOnRedirectBinderVerify.fpcDeepCopy(result);
    return result;
  }

  
  /**
   * Same copy-in behaviour as setOnRedirectBinderSign, for the verify handler that load consults.
   */
  public void setOnRedirectBinderVerify(TSBSAMLRedirectBinderVerify value)
  {
    value.fpcDeepCopy(FOnRedirectBinderVerify);
  }
}
