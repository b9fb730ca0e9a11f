/*
 * Models a DataObjectFormat element with an ObjectReference attribute and optional Description,
 * ObjectIdentifier, MimeType and Encoding children. loadFromXML resets the state and checks the
 * element's local name, ignoring case, and its exact namespace against FName and FNamespaceURI. It
 * then reads whichever children are present. saveToXML always writes the attribute, writes each
 * child only when its value is non-empty, and places the children either directly or through a
 * Formatter. The object identifier is created lazily, and clear, isEmpty, saveToXML and Destroy
 * all accept it being null.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLDataObjectFormat extends TElXMLAdESElement
{
	
	/**
	 * Creates the identifier on first access, using this element's version, so callers never
	 * receive null. The field itself stays null until this getter or setObjectIdentifier sets it.
	 */
	public final TElXMLObjectIdentifier getObjectIdentifier()
	{
		TElXMLObjectIdentifier result = null;
		if (FObjectIdentifier == null)
		{
			FObjectIdentifier = new TElXMLObjectIdentifier(super.FVersion);
		}
	
		result = FObjectIdentifier;
		return result;
	}
	
	
	public void Destroy()
	{
		// freeAndNil works on a one-slot array, and copying the slot back is what sets the field
		// to null. Each string below is released the same way.
		Object[] objs = new Object[]{FObjectIdentifier};
		SBUtils.freeAndNil(objs);
		FObjectIdentifier = (TElXMLObjectIdentifier)objs[0];
		String[] strs = new String[]{FDescription};
		SBUtils.releaseString(strs);
		FDescription = strs[0];
		strs = new String[]{FObjectReference};
		SBUtils.releaseString(strs);
		FObjectReference = strs[0];
		strs = new String[]{FMimeType};
		SBUtils.releaseString(strs);
		FMimeType = strs[0];
		strs = new String[]{FEncoding};
		SBUtils.releaseString(strs);
		FEncoding = strs[0];
		super.Destroy();
	}
	
	
	/**
	 * Resets the strings to EmptyXMLString but keeps an existing identifier object and clears only
	 * its content, so a reference obtained earlier from getObjectIdentifier stays attached to this
	 * element.
	 */
	public void clear()
	{
		super.clear();
		FDescription = SBXMLDefs.EmptyXMLString;
	
		if (FObjectIdentifier != null)
		{
			FObjectIdentifier.clear();
		}
	
		FObjectReference = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
	}
	
	
	public boolean isEmpty()
	{
		boolean result = false;
		// A null string and a zero-length string both count as empty, and an identifier that was
		// never created counts as empty too. For example, setting only MimeType to "text/xml"
		// makes the result false.
		result = ((FDescription == null ? 0 : FDescription.length()) == 0) && ((FMimeType == null ? 0 : FMimeType.length()) == 0) && ((FEncoding == null ? 0 : FEncoding.length()) == 0) && ((FObjectReference == null ? 0 : FObjectReference.length()) == 0) && ((FObjectIdentifier == null) || FObjectIdentifier.isEmpty());
		return result;
	}
	
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement child = null;
	
		// The state is reset before the null test, so even a call that throws 725003 leaves no
		// values from an earlier load.
		clear();
		if (Element != null)
		{
			// Both local names are lowercased before comparison, so "dataobjectformat" matches the
			// default FName "DataObjectFormat". The namespace URI, by contrast, must match
			// exactly. Any mismatch throws 725009.
			if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0))
			{
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
	
			// FXMLElement records the element last read from or written to, and saveToXML sets it
			// as well.
			FXMLElement = Element;
			FObjectReference = Element.getAttribStrings("ObjectReference");
			// Each child is looked up by local name in FNamespaceURI. A missing child leaves its
			// field at the value clear set.
			child = SBXMLSec.findChildElementXAdES(Element, "Description", FNamespaceURI);
			if (child != null)
			{
				FDescription = SBXMLUtils.getStrictTextFromXMLElement(child);
			}
	
			child = SBXMLSec.findChildElementXAdES(Element, "ObjectIdentifier", FNamespaceURI);
			if (child != null)
			{
				// The getter is used here so that the identifier object is created only when the
				// child element exists.
				getObjectIdentifier().loadFromXML(child);
			}
	
			child = SBXMLSec.findChildElementXAdES(Element, "MimeType", FNamespaceURI);
			if (child != null)
			{
				FMimeType = SBXMLUtils.getStrictTextFromXMLElement(child);
			}
	
			child = SBXMLSec.findChildElementXAdES(Element, "Encoding", FNamespaceURI);
			if (child != null)
			{
				FEncoding = SBXMLUtils.getStrictTextFromXMLElement(child);
			}
	
		}
		else
		{
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
	}
	
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement child = null;
	
		if (Document == null)
		{
			// A null Document throws before FXMLElement or any other state changes.
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
	
		result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// ObjectReference is written even when empty, while the children below follow the order
		// loadFromXML reads them in and appear only when non-empty.
		result.setAttribStrings("ObjectReference", FObjectReference);
		if ((FDescription == null ? 0 : FDescription.length()) > 0)
		{
			child = Document.createElementNS(FNamespaceURI, "Description");
			// Without a Formatter, the text is added and the child appended directly. With one,
			// the Formatter appends the child together with its text.
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FDescription, child);
				result.appendChild(child);
			}
			else
			{
				Formatter.appendElementWithText(result, child, FDescription, (short)0);
			}
	
		}
	
		// Only an identifier that exists and is non-empty is written. On the Formatter path, the
		// identifier object and the Document are handed over in place of a ready-built element.
		if ((FObjectIdentifier != null) && !FObjectIdentifier.isEmpty())
		{
			if (Formatter == null)
			{
				child = FObjectIdentifier.saveToXML(Document);
				result.appendChild(child);
			}
			else
			{
				Formatter.appendElement(result, FObjectIdentifier, Document);
			}
	
		}
	
		if ((FMimeType == null ? 0 : FMimeType.length()) > 0)
		{
			child = Document.createElementNS(FNamespaceURI, "MimeType");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FMimeType, child);
				result.appendChild(child);
			}
			else
			{
				Formatter.appendElementWithText(result, child, FMimeType, (short)0);
			}
	
		}
	
		if ((FEncoding == null ? 0 : FEncoding.length()) > 0)
		{
			child = Document.createElementNS(FNamespaceURI, "Encoding");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(FEncoding, child);
				result.appendChild(child);
			}
			else
			{
				Formatter.appendElementWithText(result, child, FEncoding, (short)0);
			}
	
		}
	
		return result;
	}
	
	/**
	 * Starts as null in every constructor, and Destroy frees whichever identifier the field holds
	 * at that time.
	 */
	protected TElXMLObjectIdentifier FObjectIdentifier;
	protected String FMimeType;
	protected String FDescription;
	protected String FObjectReference;
	protected String FEncoding;
	
	public String getDescription()
	{
		String result = "";
		result = FDescription;
		return result;
	}
	
	public void setDescription(String value)
	{
		FDescription = value;
	}
	
	/**
	 * Replaces the reference as given, so the passed object becomes the one that clear resets and
	 * Destroy frees.
	 */
	public void setObjectIdentifier(TElXMLObjectIdentifier value)
	{
		FObjectIdentifier = value;
	}
	
	public String getMimeType()
	{
		String result = "";
		result = FMimeType;
		return result;
	}
	
	public void setMimeType(String value)
	{
		FMimeType = value;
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
	
	public String getObjectReference()
	{
		String result = "";
		result = FObjectReference;
		return result;
	}
	
	public void setObjectReference(String value)
	{
		FObjectReference = value;
	}
	
	public TElXMLDataObjectFormat(short AVersion)
	{
		// The element name is fixed to "DataObjectFormat" and SupportedV141 is false. All strings
		// start as EmptyXMLString.
		super(AVersion, "DataObjectFormat", false);
		FDescription = SBXMLDefs.EmptyXMLString;
		FObjectReference = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
		FObjectIdentifier = null;
	}
	
	public TElXMLDataObjectFormat(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		FDescription = SBXMLDefs.EmptyXMLString;
		FObjectReference = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
		FObjectIdentifier = null;
	}
	
	public TElXMLDataObjectFormat(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		FDescription = SBXMLDefs.EmptyXMLString;
		FObjectReference = SBXMLDefs.EmptyXMLString;
		FMimeType = SBXMLDefs.EmptyXMLString;
		FEncoding = SBXMLDefs.EmptyXMLString;
		FObjectIdentifier = null;
	}
	
	public static TElXMLDataObjectFormat create__fpcvirtualclassmethod__(Class Self, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLDataObjectFormat result = null;
		// This is the method create names, and it builds a fresh instance through the
		// three-argument constructor.
		result = new TElXMLDataObjectFormat(AVersion, AName, SupportedV141);
		return result;
	}
	
	public static TElXMLDataObjectFormat create(
		Class Self, 
		short AVersion, 
		String AName, 
		boolean SupportedV141
	)
	{

		VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
		{
			TElXMLDataObjectFormat result = null;
			java.lang.Class[] paramTypes = new Class[4];
			paramTypes[0] = java.lang.Class.class;
			paramTypes[1] = short.class;
			paramTypes[2] = java.lang.String.class;
			paramTypes[3] = boolean.class;

			// Binds a proc-var to Self and create__fpcvirtualclassmethod__ with its four parameter
			// types, copies it into procVar, and returns what the invocation builds.
			new VirtualClassMethodProcVar(Self, "create__fpcvirtualclassmethod__", paramTypes).fpcDeepCopy(procVar);
			result = procVar.invoke(AVersion, AName, SupportedV141);
			return result;
		}
	
	}

	private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodProcVar()
		{
		}
		
		public final TElXMLDataObjectFormat invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLDataObjectFormat result = null;
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = AName;
			args[2] = SupportedV141;
			// The returned object is cast, so anything that is not a TElXMLDataObjectFormat throws
			// ClassCastException.
			result = (TElXMLDataObjectFormat)invokeObjectFunc(args);
			return result;
		}
	}
	
	
	/**
	 * This constructor leaves the string fields null rather than EmptyXMLString. The null-tolerant
	 * length checks in isEmpty and saveToXML cover that state.
	 */
	public TElXMLDataObjectFormat() {}
}
