/*
 * Models a certificate identifier element that holds a digest of the certificate (CertDigest), an
 * optional base64 IssuerSerialV2 byte block and an optional URI attribute. loadFromXML clears the
 * object, checks the element's name and namespace, then fills the fields from child elements.
 * saveToXML writes them back, optionally through a formatter. isMatch checks a certificate against
 * the stored digest. create builds instances by looking up a static factory by name and invoking
 * it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLCertIDV2 extends TElXMLAdESElement
{
	/**
	 * Owned by this object: created in every constructor except the parameterless one, and freed
	 * in Destroy.
	 */
	protected TElXMLDigestAlgAndValue FCertDigest;
	protected byte[] FIssuerSerialV2;
	protected String FURI;
	
	public TElXMLCertIDV2(short AVersion)
	{
		super(AVersion, "Cert", false);
		FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
		// The field is wrapped in a one-element array so the helper can replace it, and the result
		// is copied back. The field starts out as an empty byte array, not null.
		byte[][] SerialRef = new byte[][] {FIssuerSerialV2};
		SBUtils.setLength(SerialRef, 0);
		FIssuerSerialV2 = SerialRef[0];
		FURI = SBXMLDefs.EmptyXMLString;
	}
	
	public TElXMLCertIDV2(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
		byte[][] SerialRef = new byte[][] {FIssuerSerialV2};
		SBUtils.setLength(SerialRef, 0);
		FIssuerSerialV2 = SerialRef[0];
		FURI = SBXMLDefs.EmptyXMLString;
	}
	
	public TElXMLCertIDV2(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FCertDigest = new TElXMLDigestAlgAndValue(AVersion, "CertDigest");
		byte[][] SerialRef = new byte[][] {FIssuerSerialV2};
		SBUtils.setLength(SerialRef, 0);
		FIssuerSerialV2 = SerialRef[0];
		FURI = SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * Each owned field is released through the same wrapper pattern before the base class is
	 * destroyed, so the base teardown runs last.
	 */
	public void Destroy()
	{
		byte[][] SerialRef = new byte[][] {FIssuerSerialV2};
		SBUtils.releaseArray(SerialRef);
		FIssuerSerialV2 = SerialRef[0];
		Object[] DigestRef = new Object[] {FCertDigest};
		SBUtils.freeAndNil(DigestRef);
		FCertDigest = (TElXMLDigestAlgAndValue)DigestRef[0];
		String[] URIRef = new String[] {FURI};
		SBUtils.releaseString(URIRef);
		FURI = URIRef[0];
		super.Destroy();
	}
	
	/**
	 * The URI is reset here, but isEmpty ignores it.
	 */
	public void clear()
	{
		super.clear();
		FCertDigest.clear();
		byte[][] SerialRef = new byte[][] {FIssuerSerialV2};
		SBUtils.setLength(SerialRef, 0);
		FIssuerSerialV2 = SerialRef[0];
		FURI = SBXMLDefs.EmptyXMLString;
	}

	/**
	 * The element counts as empty when the digest is empty and the serial block is null or of
	 * length zero, whatever the URI holds.
	 */
	public boolean isEmpty()
	{
		boolean Result;
		Result = false;
		if (FCertDigest.isEmpty() && (FIssuerSerialV2 != null ? FIssuerSerialV2.length : 0) == 0)
		{
			Result = true;
			return Result;
		}
		Result = false;
		return Result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T;
		T = null;
		// The object is cleared before validation, so it is left empty when an error is thrown
		// below.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		
		// The local name is compared case-insensitively against FName, while the namespace URI
		// must match exactly.
		if (!(Element instanceof TElXMLDOMElement)
				|| system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0
				|| system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		
		FXMLElement = Element;
		FURI = Element.getAttribStrings("URI");
		// Each child element is optional. When it is absent, the value set by clear() stays.
		T = SBXMLSec.findChildElementXAdES(Element, "CertDigest", FNamespaceURI);
		if (T != null)
			(FCertDigest).loadFromXML(T);
		
		// The element text is read strictly and base64-decoded, replacing the empty array.
		T = SBXMLSec.findChildElementXAdES(Element, "IssuerSerialV2", FNamespaceURI);
		if (T != null)
			FIssuerSerialV2 = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(T));
		
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		String base64;
		base64 = new String(new char[0]);
		TElXMLDOMElement Result;
		Result = null;
		TElXMLDOMElement T;
		T = null;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		
		// The element is remembered in FXMLElement, just as loadFromXML remembers the element it
		// read.
		Result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = Result;
		if (FURI != null && FURI.length() > 0)
			Result.setAttribStrings("URI", FURI);
		
		// CertDigest is always written, even when it is empty. With no formatter it is appended
		// directly.
		if (Formatter == null)
			Result.appendChild(((TElXMLCustomElement)(FCertDigest) ).saveToXML(Document));
		else
			Formatter.appendElement(Result, FCertDigest, Document);
		
		// IssuerSerialV2 is emitted only when there are bytes. For example, a 0-length array
		// produces no child element.
		if ((FIssuerSerialV2 != null ? FIssuerSerialV2.length : 0) > 0)
		{
			T = Document.createElementNS(FNamespaceURI, "IssuerSerialV2");
			base64 = SBXMLUtils.convertToBase64String(FIssuerSerialV2);
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(base64, T);
				Result.appendChild(T);
			}
			else
				Formatter.appendElementWithText(Result, T, base64, (short)1);
			
		}
		
		return Result;
	}

	/**
	 * Returns false for a null certificate. Otherwise it compares the stored digest value
	 * byte-for-byte with a digest of the certificate chosen by the digest method URI.
	 */
	public final boolean isMatch(TElX509Certificate Cert)
	{
		byte[] Tmp;
		Tmp = new byte[0];
		boolean Result;
		TElHashFunction HashFunction;
		HashFunction = null;
		Result = false;
		if (Cert == null)
			return Result;
		
		// For the SHA-1 and MD5 URIs, the certificate's own precomputed hash is converted to a
		// 20-byte or 16-byte array instead of rehashing.
		if (system.fpc_unicodestr_compare_equal(getCertDigest().getDigestMethod(), "http://www.w3.org/2000/09/xmldsig#sha1") == 0)
		{
			Tmp = SBUtils.digestToBinary160(Cert.getHashSHA1());
			if (SBUtils.compareMem(getCertDigest().getDigestValue(), Tmp))
			{
				Result = true;
				byte[][] TmpRef = new byte[][] {Tmp};
				SBUtils.releaseArray(TmpRef);
				Tmp = TmpRef[0];
				return Result;
			}
			byte[][] TmpRef = new byte[][] {Tmp};
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
			return Result;
		}

		if (system.fpc_unicodestr_compare_equal(getCertDigest().getDigestMethod(), "http://www.w3.org/2001/04/xmldsig-more#md5") == 0)
		{
			Tmp = SBUtils.digestToBinary128(Cert.getHashMD5());
			if (SBUtils.compareMem(getCertDigest().getDigestValue(), Tmp))
			{
				Result = true;
				byte[][] TmpRef = new byte[][] {Tmp};
				SBUtils.releaseArray(TmpRef);
				Tmp = TmpRef[0];
				return Result;
			}
			byte[][] TmpRef = new byte[][] {Tmp};
			SBUtils.releaseArray(TmpRef);
			Tmp = TmpRef[0];
			return Result;
		}

		// Any other URI is mapped to a hash algorithm, and the full certificate binary is hashed.
		// The hash object is freed in the finally block. If the exception handler does not ask for
		// a rethrow, the result is false, as initialised above.
		try
		{
			HashFunction = new TElHashFunction(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(getCertDigest().getDigestMethod())), null);
			try
			{
				HashFunction.update(Cert.getCertificateBinary(), 0, Cert.getCertificateSize());
				Tmp = HashFunction.finish();
				if (SBUtils.compareMem(getCertDigest().getDigestValue(), Tmp))
				{
					Result = true;
					byte[][] TmpRef = new byte[][] {Tmp};
					SBUtils.releaseArray(TmpRef);
					Tmp = TmpRef[0];
				}
				else
				{
					byte[][] TmpRef = new byte[][] {Tmp};
					SBUtils.releaseArray(TmpRef);
					Tmp = TmpRef[0];
				}
				
			}
			finally
			{
				Object[] HashRef = new Object[] {HashFunction};
				SBUtils.freeAndNil(HashRef);
				HashFunction = (TElHashFunction)HashRef[0];
			}
		}
		catch (Exception e) {if (SBUtils.defaultExceptionHandler(e)) throw e;};
		return Result;
	}

	public TElXMLDigestAlgAndValue getCertDigest() {return FCertDigest;}

	public byte[] getIssuerSerialV2() {return FIssuerSerialV2;}
	public void setIssuerSerialV2(byte[] value)  {FIssuerSerialV2 = value;}

	public String getURI() {return FURI;}
	public void setURI(String value)  {FURI = value;}

	public static TElXMLCertIDV2 create__fpcvirtualclassmethod__(Class cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCertIDV2 result = null;
		result = new TElXMLCertIDV2(AVersion,AName,SupportedV141);
		return result;
	}

	/**
	 * The cls argument selects the class on which the static factory named
	 * create__fpcvirtualclassmethod__ is looked up. The call is then made through a procedure
	 * variable and the result is cast.
	 */
	public static TElXMLCertIDV2 create(Class cls, short AVersion, String AName, boolean SupportedV141)
	{
		CreateProcVar pv = new CreateProcVar();
		TElXMLCertIDV2 result = null;
		((CreateProcVar)(new CreateProcVar(cls,"create__fpcvirtualclassmethod__",new Class[] {Class.class,short.class,String.class,boolean.class}))).fpcDeepCopy(pv);
		result = (TElXMLCertIDV2)(pv.invoke(AVersion, AName, SupportedV141));
		return result;
	}

	public TElXMLCertIDV2()
	{
	}

	/**
	 * Wraps a method reference found by name and argument types. invoke boxes the arguments and
	 * calls it.
	 */
	private final static class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar()
		{
			super();
		}
		
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}
		
		/**
		 * The short and boolean arguments are boxed into an Object array in declared order before
		 * the reflective call.
		 */
		public final TElXMLCertIDV2 invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCertIDV2 result = null;
			result = (TElXMLCertIDV2)invokeObjectFunc(new Object[] {new Short(AVersion), AName, 
				new Boolean(SupportedV141)});
			return result;
		}
		
	}
	
}
