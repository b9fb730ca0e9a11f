/*
 * Reads and writes a certificate-values element whose children are EncapsulatedX509Certificate or
 * OtherCertificate items, plus an optional Id attribute. loadFromXML clears the object, checks the
 * element's name and namespace, then parses each element child into a new item and adds it to one
 * of two owned lists. saveToXML rebuilds the element from those lists, through a formatter if one
 * is given. Both loading and saving repoint FXMLElement to the element they used. Destroy frees
 * both lists, after which clear, isEmpty, loadFromXML and saveToXML must not be called.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Holds encapsulated X.509 certificates and other certificates in two separate lists, plus an
 * optional Id attribute.
 */
public class TElXMLCertificateValues extends TElXMLAdESElement
{
	/**
	 * Holds the Id attribute; the constructors with arguments and clear set it to the empty XML
	 * string, and isEmpty and saveToXML treat null the same as empty.
	 */
	protected String FID;
	/**
	 * This list and FOtherCertificates are created by each constructor that takes arguments and
	 * are the lists read and written by every other method here.
	 */
	protected TElXMLEncapsulatedX509Certificates FEncapsulatedX509Certificates;
	protected TElXMLAnyTypeList FOtherCertificates;
	
	/**
	 * Uses the default element name "CertificateValues" and does not enable the SupportedV141
	 * flag.
	 */
	public TElXMLCertificateValues(short AVersion)
	{
		super(AVersion, "CertificateValues", false);
		FEncapsulatedX509Certificates = new TElXMLEncapsulatedX509Certificates();
		FOtherCertificates = new TElXMLAnyTypeList();
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	public TElXMLCertificateValues(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FEncapsulatedX509Certificates = new TElXMLEncapsulatedX509Certificates();
		FOtherCertificates = new TElXMLAnyTypeList();
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	public TElXMLCertificateValues(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FEncapsulatedX509Certificates = new TElXMLEncapsulatedX509Certificates();
		FOtherCertificates = new TElXMLAnyTypeList();
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * Both lists are released before the base class, and the fields are nil afterwards.
	 */
	public void Destroy()
	{
		Object[] CertsRef = new Object[] {FEncapsulatedX509Certificates};
		SBUtils.freeAndNil(CertsRef);
		FEncapsulatedX509Certificates = (TElXMLEncapsulatedX509Certificates)CertsRef[0];
		Object[] OtherRef = new Object[] {FOtherCertificates};
		SBUtils.freeAndNil(OtherRef);
		FOtherCertificates = (TElXMLAnyTypeList)OtherRef[0];
		String[] IDRef = new String[] {FID};
		SBUtils.releaseString(IDRef);
		FID = IDRef[0];
		super.Destroy();
	}
	
	/**
	 * The base state is reset first, then the Id, then both lists are emptied.
	 */
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).clear();
		((TElXMLAnyTypeList)FOtherCertificates ).clear();
	}
	
	/**
	 * The Id counts too: an element with only an Id is not empty.
	 */
	public boolean isEmpty()
	{
		boolean Result;
		Result = false;
		if ((FID == null || FID.length() == 0) && ((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).getCount() == 0 && ((TElXMLAnyTypeList)FOtherCertificates ).getCount() == 0)
			Result = true;
		else
			Result = false;
		
		return Result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node;
		Node = null;
		TElXMLEncapsulatedPKIData PKIData;
		PKIData = null;
		TElXMLAnyType AnyItem;
		AnyItem = null;
		// Clearing first makes a load replace the previous contents instead of appending to them.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		
		// The local name is compared case-insensitively, but the namespace must match exactly;
		// either mismatch raises error 725009.
		if (!(Element instanceof TElXMLDOMElement)
				|| system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0
				|| system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		
		FXMLElement = Element;
		// The Id attribute value is copied as returned, with no check that it is present.
		FID = Element.getAttribStrings("Id");
		Node = Element.getFirstChild();
		while (Node != null)
		{
			// Only DOM element nodes (type 1) are examined, so text and comment nodes between
			// children are skipped.
			if (Node.getNodeType() == 1)
			{
				// Child names are matched case-insensitively, and their namespace is not checked.
				if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "encapsulatedx509certificate") == 0)
				{
					// Each item gets this element's version and a fixed element name, whatever the
					// prefix or case of the source child.
					PKIData = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedX509Certificate");
					// If loading or adding fails, the item is freed before rethrowing; items
					// loaded earlier stay in the list.
					try
					{
						PKIData.loadFromXML((TElXMLDOMElement)Node);
						((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).add(PKIData);
					}
					catch (Throwable e)
					{
						Object[] PKIDataRef = new Object[] {PKIData};
						SBUtils.freeAndNil(PKIDataRef);
						PKIData = (TElXMLEncapsulatedPKIData)PKIDataRef[0];
						throw e;
					}
				}
				else
				{
					// Any other element child aborts the whole load with error 725009; items added
					// before it stay in the lists.
					if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "othercertificate") == 0)
					{
						AnyItem = new TElXMLAnyType(FVersion, "OtherCertificate");
						try
						{
							AnyItem.loadFromXML((TElXMLDOMElement)Node);
							((TElXMLAnyTypeList)FOtherCertificates ).add(AnyItem);
						}
						catch (Throwable e)
						{
							Object[] AnyItemRef = new Object[] {AnyItem};
							SBUtils.freeAndNil(AnyItemRef);
							AnyItem = (TElXMLAnyType)AnyItemRef[0];
							throw e;
						}
					}
					else
						throw new EElXMLAdESError(725009, "Invalid XML element.");
					
				}
				
			}
			
			// Siblings are visited in document order, so each list keeps the order in which its
			// children appeared.
			Node = Node.getNextSibling();
		}
		
	}

	/**
	 * All encapsulated certificates are written before all other certificates, whatever their
	 * order in the source document; order within each list is kept.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Result;
		Result = null;
		TElXMLDOMElement T;
		T = null;
		int i;
		i = 0;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		
		Result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = Result;
		// The Id attribute is omitted when it is null or empty.
		if (FID != null && FID.length() > 0)
			Result.setAttribStrings("Id", FID);
		
		// The bound count - 1 is inclusive, so an empty list runs no iterations. Before saving,
		// each item's name is reset so it is written as "EncapsulatedX509Certificate" even if it
		// was built under another name.
		for (i = 0; (i <= ((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).getCount() - 1); i++)
		{
			((TElXMLAdESElement)(((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).getPKIData(i)) ).FName = "EncapsulatedX509Certificate";
			if (Formatter == null)
			{
				T = ((TElXMLCustomElement)(((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).getPKIData(i)) ).saveToXML(Document);
				Result.appendChild(T);
			}
			else
				Formatter.appendElement(Result, ((TElXMLEncapsulatedPKIDataList)FEncapsulatedX509Certificates ).getPKIData(i), Document);
			
		}
		// The same renaming applies here: an item created under any name is written as
		// "OtherCertificate".
		for (i = 0; (i <= ((TElXMLAnyTypeList)FOtherCertificates ).getCount() - 1); i++)
		{
			((TElXMLAdESElement)(((TElXMLAnyTypeList)FOtherCertificates ).getItem(i)) ).FName = "OtherCertificate";
			if (Formatter == null)
			{
				T = ((TElXMLCustomElement)(((TElXMLAnyTypeList)FOtherCertificates ).getItem(i)) ).saveToXML(Document);
				Result.appendChild(T);
			}
			else
				Formatter.appendElement(Result, ((TElXMLAnyTypeList)FOtherCertificates ).getItem(i), Document);
			
		}
		// The returned element is the one now held in FXMLElement.
		return Result;
	}

	public String getID() {return FID;}
	public void setID(String value)  {FID = value;}

	/**
	 * The live list is returned, and changes to it apply to the next save.
	 */
	public TElXMLEncapsulatedX509Certificates getEncapsulatedX509Certificates() {return FEncapsulatedX509Certificates;}

	/**
	 * The live list is returned too, so items added to it are written on the next save.
	 */
	public TElXMLAnyTypeList getOtherCertificates() {return FOtherCertificates;}

	/**
	 * The class argument is ignored; this always builds a TElXMLCertificateValues with the three
	 * given values.
	 */
	public static TElXMLCertificateValues create__fpcvirtualclassmethod__(Class cls, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCertificateValues result = null;
		result = new TElXMLCertificateValues(AVersion,AName,SupportedV141);
		return result;
	}

	/**
	 * Builds a procedure variable bound to cls and the method name
	 * "create__fpcvirtualclassmethod__", copies it into pv, then invokes it and casts the result
	 * to TElXMLCertificateValues.
	 */
	public static TElXMLCertificateValues create(Class cls, short AVersion, String AName, boolean SupportedV141)
	{
		CreateProcVar pv = new CreateProcVar();
		TElXMLCertificateValues result = null;
		((CreateProcVar)(new CreateProcVar(cls,"create__fpcvirtualclassmethod__",new Class[] {Class.class,short.class,String.class,boolean.class}))).fpcDeepCopy(pv);
		result = (TElXMLCertificateValues)(pv.invoke(AVersion, AName, SupportedV141));
		return result;
	}

	/**
	 * Leaves every field unset, with neither list created.
	 */
	public TElXMLCertificateValues()
	{
	}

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
		 * Boxes the version and flag into wrapper objects and passes the three values in
		 * declaration order to the bound method.
		 */
		public final TElXMLCertificateValues invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCertificateValues result = null;
			result = (TElXMLCertificateValues)invokeObjectFunc(new Object[] {new Short(AVersion), AName, 
				new Boolean(SupportedV141)});
			return result;
		}
		
	}
	
}
