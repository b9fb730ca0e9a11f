/*
 * Models a timestamp element that covers a list of included data references, and moves it to and
 * from a DOM tree. loadFromXML and saveToXML map the Id attribute, the includes, a
 * CanonicalizationMethod child and two optional timestamp payloads onto the fields. timestamp()
 * and checkTimestamp() share one digest path: each include in list order is fed through
 * processIncludeData with the stored canonicalization method into a single hash function.
 * timestamp() sends that digest to a TSP client and keeps the reply, while checkTimestamp()
 * compares it with the message imprint of a parsed reply. The two payload objects are created
 * lazily by their getters and freed by clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLTimestamp_v1_2_2 extends TElXMLCustomTimestamp 
{
	
	/**
	 * Creates the encapsulated payload on first access, so callers always get an object, which may
	 * be empty.
	 */
	public final TElXMLEncapsulatedPKIData getEncapsulatedTimestamp() 
    {
		TElXMLEncapsulatedPKIData result = null;
		if (FEncapsulatedTimestamp == null)
		{
			FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
		}
		result = FEncapsulatedTimestamp;
		return result;
	}

	protected String FID;
	protected short FCanonicalizationMethod;
	protected TElXMLEncapsulatedPKIData FEncapsulatedTimestamp;
	protected TElXMLAnyType FXMLTimestamp;
	protected TElXMLIncludeList FIncludes;

	/**
	 * Same lazy creation as the encapsulated getter; the object persists until clear or Destroy
	 * frees it.
	 */
	public final TElXMLAnyType getXMLTimestamp() 
    {
		TElXMLAnyType result = null;
		if (FXMLTimestamp == null)
		{
			FXMLTimestamp = new TElXMLAnyType(FVersion, "XMLTimeStamp");
		}
		result = FXMLTimestamp;
		return result;
	}

	public TElXMLTimestamp_v1_2_2(short AVersion) 
	{
		super(AVersion, "GenericTimeStamp", false);
		FID = SBXMLDefs.EmptyXMLString;
		// Code 1 is the default canonicalization method, the same value clear and loadFromXML fall
		// back to.
		FCanonicalizationMethod = 1;
		FIncludes = new TElXMLIncludeList();
		FEncapsulatedTimestamp = null;
		FXMLTimestamp = null;
	}

	public TElXMLTimestamp_v1_2_2(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FIncludes = new TElXMLIncludeList();
		FEncapsulatedTimestamp = null;
		FXMLTimestamp = null;
	}

	public TElXMLTimestamp_v1_2_2(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FIncludes = new TElXMLIncludeList();
		FEncapsulatedTimestamp = null;
		FXMLTimestamp = null;
	}

	/**
	 * Frees the owned payloads, the include list and the Id string before the base teardown;
	 * whatever the setters stored is freed here too.
	 */
	public void Destroy() 
	{
		Object[] os = new Object[] { FEncapsulatedTimestamp };
		SBUtils.freeAndNil(os);
		FEncapsulatedTimestamp = (TElXMLEncapsulatedPKIData) os[0];
		Object[] os1 = new Object[] { FXMLTimestamp };
		SBUtils.freeAndNil(os1);
		FXMLTimestamp = (TElXMLAnyType) os1[0];
		Object[] os2 = new Object[] { FIncludes };
		SBUtils.freeAndNil(os2);
		FIncludes = (TElXMLIncludeList) os2[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		super.Destroy();
	}

	/**
	 * The include list object is kept and only emptied, while both payloads are freed back to null
	 * so the getters rebuild them on demand.
	 */
	public void clear() {
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FIncludes.clear();
		Object[] os = new Object[] { FEncapsulatedTimestamp };
		SBUtils.freeAndNil(os);
		FEncapsulatedTimestamp = (TElXMLEncapsulatedPKIData) os[0];
		Object[] os1 = new Object[] { FXMLTimestamp };
		SBUtils.freeAndNil(os1);
		FXMLTimestamp = (TElXMLAnyType) os1[0];
	}

	/**
	 * The canonicalization method is not considered, so an object differing from defaults only in
	 * that code still counts as empty.
	 */
	public boolean isEmpty() {
		boolean result = false;
		result = (((FID == null ? 0 : FID.length()) == 0)
				&&  (((FEncapsulatedTimestamp == null) || FEncapsulatedTimestamp.isEmpty()))
				&&  ((FXMLTimestamp == null) || FXMLTimestamp.isEmpty()) && (FIncludes.getCount() == 0));
		return result;
	}

	/**
	 * Clears first, so on any error the object is left partly filled from this element rather than
	 * holding its old state.
	 */
	public void loadFromXML(TElXMLDOMElement Element) 
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLInclude Include = null;
		clear();
		if (Element == null) 
        {
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
		// The local name is compared case-insensitively, but the namespace URI must match exactly.
		if (!((Element instanceof TElXMLDOMElement))
				||  (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0)
				||  (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)) 
        {
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		}
		FXMLElement = Element;
		// The element is kept in FXMLElement so the loaded object stays tied to its source node.
		FID = Element.getAttribStrings("Id");
		T = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
		// A missing CanonicalizationMethod child falls back to the default code 1 instead of
		// failing.
		if (T == null) 
        {
			FCanonicalizationMethod = 1;
		}
		else 
        {
			FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(T.getAttribStrings("Algorithm"));
		}
		T = SBXMLSec.findChildElementXAdES(Element, "EncapsulatedTimeStamp", FNamespaceURI);
		if (T != null)
        {
			getEncapsulatedTimestamp().loadFromXML(T);
        }
		T = SBXMLSec.findChildElementXAdES(Element, "XMLTimeStamp", FNamespaceURI);
		if (T != null) 
        {
			getXMLTimestamp().loadFromXML(T);
		}
		// Scans direct children only; any element node (DOM type 1) whose lower-cased local name
		// is "include" counts, whatever its namespace.
		Node = Element.getFirstChild();
		while (Node != null) 
        {
			if ((Node.getNodeType() == 1) &&
					(system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "include") == 0))
			{
				Include = new TElXMLInclude(FVersion);
				try 
                {
					Include.loadFromXML((TElXMLDOMElement) Node);
					FIncludes.add(Include);
				}
				catch (Throwable ex) 
                {
					Object[] os = new Object[] { Include };
					SBUtils.freeAndNil(os);
					Include = (TElXMLInclude) os[0];
                    throw ex;
				}
			}
			Node = Node.getNextSibling();
		}
	}

	/**
	 * Children are written as includes, then CanonicalizationMethod, then the two payloads. A null
	 * Formatter appends the nodes directly, otherwise the formatter does the appending.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) 
    {
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		int I = 0;
		result = null;
		if (Document == null) 
        {
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// The Id attribute is written only when non-empty, matching how isEmpty treats an empty
		// Id.
		if ((FID == null ? 0 : FID.length()) > 0)
        {
			result.setAttribStrings("Id", FID);
        }
		for (I = 0; I < FIncludes.getCount(); I++) 
        {
			if (Formatter == null) 
            {
				T = FIncludes.getInclude(I).saveToXML(Document);
				result.appendChild(T);
			}
			else 
            {
				Formatter.appendElement(result, FIncludes.getInclude(I), Document);
            }
		}
		// CanonicalizationMethod is always emitted, even at the default code, in the XML signature
		// namespace.
		T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
		T.setAttribStrings("Algorithm", SBXMLUtils.canonicalizationMethodToURI(FCanonicalizationMethod));
		if (Formatter == null) 
        {
			result.appendChild(T);
		}
		else 
        {
			Formatter.appendElement(result, T);
        }
		// A payload that was never created or is empty is skipped, so lazy creation by a getter
		// alone adds no child.
		if ((FEncapsulatedTimestamp != null) && !FEncapsulatedTimestamp.isEmpty()) 
        {
			if (Formatter == null)
			{
				T = FEncapsulatedTimestamp.saveToXML(Document);
				result.appendChild(T);
			}
			else
            {
				Formatter.appendElement(result, FEncapsulatedTimestamp, Document);
            }
		}
		if ((FXMLTimestamp != null) && !FXMLTimestamp.isEmpty())
		{
			if (Formatter == null) 
            {
				T = FXMLTimestamp.saveToXML(Document);
				result.appendChild(T);
			}
			else
            {
				Formatter.appendElement(result, FXMLTimestamp, Document);
            }
		}
		return result;
	}

	/**
	 * Returns null when no encapsulated payload exists; otherwise the stored reply bytes are
	 * parsed.
	 */
	public TElClientTSPInfo getTimestampInfo()
	{
		TElClientTSPInfo result = null;
		result = null;
		if (FEncapsulatedTimestamp != null)
        {
			result = SBXMLAdES.parseTimestampInfo(FEncapsulatedTimestamp.getData());
        }
		return result;
	}

	/**
	 * Returns false for a null Info or an unrecognized imprint algorithm (0) without hashing
	 * anything.
	 */
	public boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) 
	{
		byte[] SrcDigest = {};
		byte[] Digest = {};
		boolean result = false;
		TElHashFunction HashFunc = null;
		int HashAlgorithm = 0;
		int I = 0;

		result = false;
		if (Info == null) 
		{	
			return result;
		}
		byte[][] srcDigestRef = new byte[][] { SrcDigest };
		HashAlgorithm = SBXMLAdES.parseTimestampMessageImprint(Info, srcDigestRef);
		SrcDigest = srcDigestRef[0];
		if (HashAlgorithm != 0) 
		{
			HashFunc = new TElHashFunction(HashAlgorithm, (TElCPParameters) null, Manager, Prov);
			try 
			{
				// Includes are hashed in list order into one running digest, so reordering the
				// list changes the result.
				for (I = 0; I < FIncludes.getCount(); I++) 
				{
					FIncludes.getInclude(I).processIncludeData(FCanonicalizationMethod, HashFunc);
				}
				Digest = HashFunc.finish();
				// Lengths are checked before content; a 32-byte imprint against a 20-byte computed
				// digest gives false without a byte comparison.
				result = ((SrcDigest != null ? SrcDigest.length : 0) == (Digest != null ? Digest.length : 0)) && SBUtils.compareContent(SrcDigest, Digest);
			} 
			finally 
			{
				Object[] os = new Object[] { HashFunc };
				SBUtils.freeAndNil(os);
				HashFunc = (TElHashFunction) os[0];
				byte[][] srcRef = new byte[][] { SrcDigest };
				SBUtils.releaseArray(srcRef);
				SrcDigest = srcRef[0];
				byte[][] digestRef = new byte[][] { Digest };
				SBUtils.releaseArray(digestRef);
				Digest = digestRef[0];
			} 
		} 
		return result;
	}

	/**
	 * Returns the TSP client's result code, where 0 means a reply was stored.
	 */
	public int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElTSPReply TSPReply = new TElTSPReply();
		byte[] Buf = new byte[0];
		int result = 0;
		TElHashFunction HashFunc = null;
		int I = 0;
		// Ensures a payload exists and empties its data first, so a failed request leaves no stale
		// timestamp behind.
		if (FEncapsulatedTimestamp == null) 
		{
			FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
		}
		byte[][] dataRef = new byte[][] { FEncapsulatedTimestamp.FData };
		SBUtils.setLength(dataRef, 0);
		FEncapsulatedTimestamp.FData = dataRef[0];
		byte[][] bufRef = new byte[][] { Buf };
		SBUtils.setLength(bufRef, 0);
		Buf = bufRef[0];
		result = 0;
		if (TSPClient == null)
        {
			// With no client, 0 is returned after the payload has already been emptied.
			return result;
        }
		try 
		{
			// The digest algorithm comes from the client, so the imprint it sends matches what it
			// will embed in the reply.
			HashFunc = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCPParameters) null, Manager, Prov);
			try 
			{
				for (I = 0; I < FIncludes.getCount(); I++) 
				{
					FIncludes.getInclude(I).processIncludeData(FCanonicalizationMethod, HashFunc);
				}
				Buf = HashFunc.finish();
			} 
			finally 
			{
				Object[] os = new Object[] { HashFunc };
				SBUtils.freeAndNil(os);
				HashFunc = (TElHashFunction) os[0];
			} 
			// The digest is sent only after the hash object is freed; Buf still holds the finished
			// value.
			result = TSPClient.timestamp(Buf, TSPReply);
			if (result == 0) 
			{
				// Only a zero result stores the reply CMS; any other code leaves the payload
				// empty.
				FEncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
			} 
		} 
		finally 
		{
			byte[][] releaseRef = new byte[][] { Buf };
			SBUtils.releaseArray(releaseRef);
			Buf = releaseRef[0];
		} 
		return result;
	}

	public String getID() 
    {
		return FID;
	}

	public void setID(String value) 
    {		
		FID = value;
	}

	public short getCanonicalizationMethod() 
	{
		return FCanonicalizationMethod;
	}

	public void setCanonicalizationMethod(short value) 
    {		
        FCanonicalizationMethod = value;
	}

	/**
	 * Replaces the reference without freeing the previous payload; the new object is then owned
	 * and later freed by clear or Destroy.
	 */
	public void setEncapsulatedTimestamp(TElXMLEncapsulatedPKIData value) 
    {		
        FEncapsulatedTimestamp = value;
	}

	public void setXMLTimestamp(TElXMLAnyType value) 
    {		
        FXMLTimestamp = value;
	}

	public TElXMLIncludeList getIncludes() 
    {
		return FIncludes;
	}

public  TElXMLTimestamp_v1_2_2 () { }

	/**
	 * Target of the reflective dispatch in create; the Class argument is not used in the body
	 * shown.
	 */
	public static TElXMLTimestamp_v1_2_2 create__fpcvirtualclassmethod__(Class c,
			short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLTimestamp_v1_2_2 result = null;
		result = new TElXMLTimestamp_v1_2_2(AVersion, AName, SupportedV141);
		return result;
	}

	// Dispatches to the virtual class constructor of the given class by reflection
	public static TElXMLTimestamp_v1_2_2 create(Class c, short AVersion, String AName,
			boolean SupportedV141)
	{
		CreateProcVar pv = new CreateProcVar();
		TElXMLTimestamp_v1_2_2 result = null;
		Class[] argTypes = new Class[] { Class.class, short.class, String.class, boolean.class };
		// Builds a procedure variable bound to the named method on class c and copies it into pv,
		// which then performs the call.
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * Wraps a reflectively bound method so it can be invoked with typed arguments and a typed
	 * result.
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
		 * Boxes the three values into an argument array and casts the returned object to this
		 * class.
		 */
		public final TElXMLTimestamp_v1_2_2 invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLTimestamp_v1_2_2 result = null;
			Object[] args = new Object[] { AVersion, AName, SupportedV141 };
			result = (TElXMLTimestamp_v1_2_2) invokeObjectFunc(args);
			return result;
		}
	}

}
