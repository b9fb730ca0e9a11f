/*
 * Holds the SAML 2.0 constants, a shared prefix-to-namespace map and helpers used across the SAML
 * code: reading streams into strings or byte arrays, boolean text conversion, random ID generation
 * and date formatting. The static block calls initialize when the class loads, which fills NSMap
 * with the saml, samlp, md and ds prefixes and sets strict mode for the enveloped signature
 * transform. createElementNS reads that map through appendPrefix to build qualified element names.
 * TimeZoneOffset is shared state read by both dateTimeToString and currentDateTime.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TSBXMLDateTimeFormat;
import ObnoRix.XMLSecurity.TElXMLEnvelopedSignatureTransform;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public final class SBXMLSAMLCore {
	/**
	 * Chunk size for the stream readers, 100 KiB; one buffer of this size is reused for every read
	 * of a stream.
	 */
	public static final int BUF_SZ = 102400;

	/**
	 * Values for TimeZoneOffset; only SB_SAML_TIMEZONE_LOCAL changes which clock currentDateTime
	 * reads.
	 */
	public static final byte SB_SAML_TIMEZONE_UTC = 0;

	public static final byte SB_SAML_TIMEZONE_LOCAL = -1;

	public static final String SAMLVersion = "2.0";

	public static final String xmlSAMLAssertionNamespace = "urn:oasis:names:tc:SAML:2.0:assertion";

	public static final String xmlSAMLProtocolNamespace = "urn:oasis:names:tc:SAML:2.0:protocol";
	
	public static final String xmlSAMLMetadataNamespace = "urn:oasis:names:tc:SAML:2.0:metadata";

	public static final String xmlSAMLMDPrefix = "md";

	public static final String xmlSAMLNameIDFormatUnspecified = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";

	public static final String xmlSAMLNameIDFormatEmailAddress11 = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";

	public static final String xmlSAMLNameIDFormatEmailAddress = "urn:oasis:names:tc:SAML:2.0:nameid-format:email";

	public static final String xmlSAMLNameIDFormatX509SubjectName = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";

	public static final String xmlSAMLNameIDFormatWindowsDomainQualifiedName = "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName";

	public static final String xmlSAMLNameIDFormatKerberos = "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos";

	public static final String xmlSAMLNameIDFormatEntity = "urn:oasis:names:tc:SAML:2.0:nameid-format:entity";

	public static final String xmlSAMLNameIDFormatPersistent = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";

	public static final String xmlSAMLNameIDFormatTransient = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";

	public static final String xmlSAMLKeyInfoConfirmationDataType = "saml:KeyInfoConfirmationDataType";

	public static final String xmlSAMLPrefix = "saml";

	public static final String xmlSAMLProtocolPrefix = "samlp";

	public static final String SNotImplemented = "Not implemented";

	public static final String SMissingAttribute = "Missing required attribute";

	public static final String SMissingElement = "Missing required element";

	public static final String SInvalidAttributeValue = "Invalid attribute value";

	public static final String SEncryptionError = "Encryption error";

	public static final String SDecryptionError = "Decryption error %d";

	public static final String SInvalidTypeCast = "Invalid type cast";

	public static final String SInvalidSignature = "Element signature is invalid";

	public static final String SPermit = "Permit";

	public static final String SDeny = "Deny";

	public static final String SIndeterminate = "Indeterminate";

	public static final String STrue1 = "true";

	public static final byte STrue2 = 49;

	public static final String SFalse1 = "false";

	public static final byte SFalse2 = 48;

	/**
	 * The map that appendPrefix consults to pick a prefix for a namespace URI; filled by
	 * initialize and replaceable through setSAMLNSMap, which affects every later createElementNS
	 * call.
	 */
	public static TElXMLNamespaceMap NSMap = null;

	public static final TElXMLNamespaceMap getSAMLNSMap() {
		TElXMLNamespaceMap result = null;
		result = NSMap;
		return result;
	}

	public static final void setSAMLNSMap(TElXMLNamespaceMap Value) {
		NSMap = Value;
	}

	public static final TElXMLDOMElement createElementNS(TElXMLDOMDocument Document, String URI, String Name) {
		Object o = null;
		// The qualified name comes from appendPrefix, so the assertion namespace with "Issuer"
		// gives "saml:Issuer", while a URI missing from NSMap gives the bare name.
		TElXMLDOMElement result = Document.createElementNS(URI, appendPrefix(URI, Name));
		return result;
	}

	/**
	 * Reads Input in BUF_SZ chunks until read returns 0 and appends each chunk as it is converted
	 * by SBUtils.stringOfBytes, so each chunk is converted on its own, unlike streamToStrUTF8.
	 */
	public static final String streamToStr(TElStream Input) {
		String result = "";
		byte[] Buf = new byte[0];
		int readCount = 0;
		result = "";
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[BUF_SZ], false, true);
		do {
			readCount = Input.read(Buf, 0, Buf != null ? Buf.length : 0);
			if (readCount > 0) {
				{
					String[] resultBox = new String[1];
					system.fpc_initialize_array_unicodestring(resultBox, 0);
					String[] resultRef = resultBox;
					resultRef[0] = result;
					system.fpc_unicodestr_concat(resultRef, result, SBUtils.stringOfBytes(Buf, 0, readCount));
					result = resultRef[0];
				}
			}
		}
		while (!(readCount == 0));
		{
			byte[][] bufBox = new byte[1][];
			system.fpc_initialize_array_dynarr(bufBox, 0);
			byte[][] bufRef = bufBox;
			bufRef[0] = Buf;
			// The shared buffer is released only after the loop, since every read reuses it.
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return result;
	}

	/**
	 * The whole stream is read first and decoded once, so a character split between two reads
	 * stays whole.
	 */
	public static final String streamToStrUTF8(TElStream Input) {
		return SBStrUtils.utf8ToStr(streamToArray(Input));
	}

	/**
	 * Collects the whole stream in one array, growing it by exactly the bytes read each time and
	 * copying the new bytes to the old end; reads of 102400 and then 500 bytes give a 102900-byte
	 * result, and an empty stream gives an empty array.
	 */
	public static final byte[] streamToArray(TElStream Input) {
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		int readCount = 0;
		int Len = 0;
		result = new byte[0];
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[BUF_SZ], false, true);
		do {
			readCount = Input.read(Buf, 0, Buf != null ? Buf.length : 0);
			if (readCount > 0) {
				Len = result != null ? result.length : 0;
				result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Len + readCount], false, true);
				SBUtils.sbMove(Buf, 0, result, Len, readCount);
			}
		}
		while (!(readCount == 0));
		{
			byte[][] bufBox = new byte[1][];
			system.fpc_initialize_array_dynarr(bufBox, 0);
			byte[][] bufRef = bufBox;
			bufRef[0] = Buf;
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return result;
	}

	public static final TElXMLDOMElement findChildElement(TElXMLDOMElement Element, String Name, String NamespaceURI) {
		Object o = null;
		TElXMLDOMElement result = SBXMLUtils.findChildElement(Element, Name, NamespaceURI, "");
		return result;
	}

	/**
	 * Frees each item with freeAndNil and then clears the list, so the list keeps no references to
	 * freed objects; a null list does nothing and an empty list skips the loop.
	 */
	public static final void freeList(ArrayList List) {
		TObject Elem = null;
		int index = 0;
		if (List != null) {
			{
				int last = List.getCount() - 1;
				index = 0;
				if (last >= index) {
					// The index is decremented before entering so the first pass visits item 0,
					// and the loop breaks after visiting index last.
					for (index--;;) {
						index++;
						Elem = (TObject) List.getItem(index);
						{
							Object[] elemBox = new Object[1];
							elemBox[0] = Elem;
							SBUtils.freeAndNil(elemBox);
							Elem = (TObject) elemBox[0];
						}
						;
						if (!(last > index)) break;
					}
				}
			}
			((java.util.ArrayList) List).clear();
		}
	}

	/**
	 * Accepts only the four xs:boolean forms "true", "1", "false" and "0"; any other text,
	 * including an empty string, throws EElSAMLError with SInvalidAttributeValue.
	 */
	public static final boolean xmlStrToBool(String S) {
		boolean result = false;
		if ((system.fpc_unicodestr_compare_equal(S, SBXMLSAMLCore.STrue1) == 0) ||
		(system.fpc_unicodestr_compare_equal(S, "1") == 0)) {
			result = true;
		}
		else {
			if ((system.fpc_unicodestr_compare_equal(S, SBXMLSAMLCore.SFalse1) == 0) ||
			(system.fpc_unicodestr_compare_equal(S, "0") == 0)) {
				result = false;
			}
			else {
				throw new EElSAMLError(SInvalidAttributeValue);
			}
		}
		return result;
	}

	/**
	 * Always writes the word form, never "1" or "0", and xmlStrToBool reads that form back to the
	 * same value.
	 */
	public static final String boolToXMLStr(boolean B) {
		String result = "";
		if (!B) {
			result = SFalse1;
		}
		else {
			result = STrue1;
		}
		return result;
	}

	/**
	 * The "Id-" prefix makes the ID start with a letter whatever randomString returns, as XML ID
	 * values must.
	 */
	public static final String generateID(int Len) {
		String result = "";
		{
			String[] resultBox = new String[1];
			system.fpc_initialize_array_unicodestring(resultBox, 0);
			String[] resultRef = resultBox;
			resultRef[0] = result;
			system.fpc_unicodestr_concat(resultRef, "Id-", randomString(Len));
			result = resultRef[0];
		}
		return result;
	}

	/**
	 * Same as generateID(int) but uses 16 random bytes.
	 */
	public static final String generateID() {
		String result = "";
		{
			String[] resultBox = new String[1];
			system.fpc_initialize_array_unicodestring(resultBox, 0);
			String[] resultRef = resultBox;
			resultRef[0] = result;
			system.fpc_unicodestr_concat(resultRef, "Id-", randomString());
			result = resultRef[0];
		}
		return result;
	}

	/**
	 * Fills Len bytes from SBRandom and turns them into text with SBUtils.binaryToString; the
	 * result length depends on that conversion, not on Len alone.
	 */
	public static final String randomString(int Len) {
		String result = "";
		byte[] Buf = new byte[0];
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Len], false, true);
		SBRandom.sbRndGenerate(Buf, Len);
		result = SBUtils.binaryToString(Buf, 0, Len);
		{
			byte[][] bufBox = new byte[1][];
			system.fpc_initialize_array_dynarr(bufBox, 0);
			byte[][] bufRef = bufBox;
			bufRef[0] = Buf;
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return result;
	}

	public static final String randomString() {
		String result = "";
		byte[] Buf = new byte[0];
		Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[16], false, true);
		SBRandom.sbRndGenerate(Buf, 16);
		result = SBUtils.binaryToString(Buf, 0, 16);
		{
			byte[][] bufBox = new byte[1][];
			system.fpc_initialize_array_dynarr(bufBox, 0);
			byte[][] bufRef = bufBox;
			bufRef[0] = Buf;
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return result;
	}

	/**
	 * Formats with seconds; an offset is passed only when TimeZoneOffset is positive, so zero
	 * (UTC) and any negative value, including SB_SAML_TIMEZONE_LOCAL, use the overload without an
	 * offset.
	 */
	public static final String dateTimeToString(java.util.Date DT) {
		String result = "";
		if (TimeZoneOffset > 0) {
			result = SBXMLUtils.dateTimeToXMLString(DT, TSBXMLDateTimeFormat.xdfDateTimeWithSeconds, TimeZoneOffset);
		}
		else {
			result = SBXMLUtils.dateTimeToXMLString(DT, TSBXMLDateTimeFormat.xdfDateTimeWithSeconds);
		}
		return result;
	}

	/**
	 * Reads the local clock only when TimeZoneOffset equals SB_SAML_TIMEZONE_LOCAL; every other
	 * value, including positive offsets, reads the UTC clock.
	 */
	public static final java.util.Date currentDateTime() {
		java.util.Date result = null;
		if (TimeZoneOffset != SB_SAML_TIMEZONE_LOCAL) {
			result = SBUtils.dateTimeUtcNow();
		}
		else {
			result = SBUtils.dateTimeNow();
		}
		return result;
	}

	public static int TimeZoneOffset = SB_SAML_TIMEZONE_UTC;

	/**
	 * Set once initialize has run, so later calls leave NSMap as it is, including a map set
	 * through setSAMLNSMap.
	 */
	static boolean Inited = false;

	public static final void initialize() {
		if (!Inited) {
			NSMap = new TElXMLNamespaceMap();
			NSMap.addNamespace(xmlSAMLPrefix, xmlSAMLAssertionNamespace);
			NSMap.addNamespace(xmlSAMLProtocolPrefix, xmlSAMLProtocolNamespace);
			NSMap.addNamespace(xmlSAMLMDPrefix, xmlSAMLMetadataNamespace);
			NSMap.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
			// Sets the class-wide default strict mode of the enveloped signature transform, which
			// affects every instance that uses the default.
			TElXMLEnvelopedSignatureTransform.setDefaultStrictMode(TElXMLEnvelopedSignatureTransform.class, true);
			Inited = true;
		}
	}

	/**
	 * Looks up the prefix for URI in NSMap; a null or empty prefix yields Name unchanged,
	 * otherwise "prefix:Name", so the protocol namespace with "Response" gives "samlp:Response".
	 */
	static final String appendPrefix(String URI, String Name) {
		String result = "";
		String Prefix = "";
		Prefix = NSMap.findPrefix(URI);
		int prefixLen;
		if (Prefix == null) {
			prefixLen = 0;
		}
		else {
			prefixLen = Prefix.length();
		}
		if (prefixLen <= 0) {
			result = Name;
		}
		else {
			{
				String[] resultBox = new String[1];
				system.fpc_initialize_array_unicodestring(resultBox, 0);
				String[] resultRef = resultBox;
				resultRef[0] = result;
				{
					String[] parts = new String[3];
					system.fpc_initialize_array_unicodestring(parts, 0);
					String[] partsRef = parts;
					{
						String[] partsRef2 = partsRef;
						partsRef2[0] = Prefix;
						partsRef2[1] = ":";
						partsRef2[2] = Name;
					}
					system.fpc_unicodestr_concat_multi(resultRef, partsRef);
				}
				result = resultRef[0];
			}
		}
		{
			String[] prefixBox = new String[1];
			system.fpc_initialize_array_unicodestring(prefixBox, 0);
			String[] prefixRef = prefixBox;
			prefixRef[0] = Prefix;
			SBUtils.releaseString(prefixRef);
			Prefix = prefixRef[0];
		}
		return result;
	}

	static {
		// Runs when the class loads, so NSMap is filled before any helper can read it.
		initialize();
	}
}
