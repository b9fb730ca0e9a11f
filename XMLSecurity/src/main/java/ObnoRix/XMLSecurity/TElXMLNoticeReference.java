/*
 * Reads and writes a XAdES NoticeReference element: an organization name plus a list of integer
 * notice numbers, using the element name and namespace held by the TElXMLAdESElement base.
 * loadFromXML clears state, checks the element's name case-insensitively and its namespace
 * exactly, then reads the Organization text and each "int" child of NoticeNumbers. saveToXML
 * rebuilds the same structure, appending directly or through a formatter whose push and pop wrap
 * the number list. create goes through a proc-var that calls create__fpcvirtualclassmethod__,
 * which ignores its class argument and always builds this class.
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
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLNoticeReference extends TElXMLAdESElement 
{
	
	protected String FOrganization;
	protected int[] FNoticeNumbers;
	public String getOrganization()
	{
		return FOrganization;
	}
	public void setOrganization(String Value)
	{
		FOrganization = Value;
	}
	
	
	public final void setNoticeNumbers(int[] value)
	{
		FNoticeNumbers = SBUtils.cloneArray(value);
	}
	
	public int[] getNoticeNumbers()
	{
		// Returns the stored array itself rather than a new one, so writing into the result
		// changes this object's numbers.
		int[] result = new int[0];
		result = FNoticeNumbers;
		return result;
	}
	
	public static TElXMLNoticeReference create__fpcvirtualclassmethod__(Class c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLNoticeReference result = null;
		result = new TElXMLNoticeReference(AVersion, AName, SupportedV141);
		return result;
	}
	
	private static final class CreateWithNameProcVar extends FpcBaseProcVarType
	{
		public CreateWithNameProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateWithNameProcVar(TMethod meth)
		{
			super(meth);
		}
		public CreateWithNameProcVar()
		{
		}
		public final TElXMLNoticeReference invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLNoticeReference result = null;
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = AName;
			args[2] = SupportedV141;
			result = (TElXMLNoticeReference)invokeObjectFunc(args);
			return result;
		}
	}
	
	public static TElXMLNoticeReference create(Class c, short AVersion, String AName, boolean SupportedV141)
	{
		CreateWithNameProcVar pv = new CreateWithNameProcVar();
		TElXMLNoticeReference result = null;
		((CreateWithNameProcVar)(new CreateWithNameProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, short.class, String.class, boolean.class}))).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}
	
	public void clear()
	{
		super.clear();
		FOrganization = SBXMLDefs.EmptyXMLString;
		// setLength receives a one-element array so it can replace the array; the new array is
		// written back to the field.
		int[][] is = new int[][] {FNoticeNumbers};
		SBUtils.setLength(is, 0);
		FNoticeNumbers = is[0];
	}
	
	public boolean isEmpty()
	{
		boolean result = false;
		// Null and zero length both count as empty, and both fields must be empty.
		result = (((FOrganization == null) ? 0 : FOrganization.length()) == 0) && ((FNoticeNumbers != null) ? FNoticeNumbers.length : 0) == 0;
		return result;
	}
	
	public void Destroy()
	{
		int[][] is = new int[][] {FNoticeNumbers};
		SBUtils.releaseArray(is);
		FNoticeNumbers = is[0];
		String[] ss = new String[] {FOrganization};
		SBUtils.releaseString(ss);
		FOrganization = ss[0];
		super.Destroy();
	}
	
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		int k = 0;
		int i = 0;
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// Both names are lowercased before comparing, so "noticereference" matches a base name of
		// "NoticeReference"; the namespace must match exactly.
		if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0) || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), super.FNamespaceURI) != 0)
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		super.FXMLElement = Element;
		// If Organization is absent, the empty string set by clear remains.
		T = SBXMLSec.findChildElementXAdES(Element, "Organization", super.FNamespaceURI);
		if (T != null)
			FOrganization = SBXMLUtils.getStrictTextFromXMLElement(T);
		// If NoticeNumbers is absent, the array keeps the zero length set by clear.
		T = SBXMLSec.findChildElementXAdES(Element, "NoticeNumbers", super.FNamespaceURI);
		if (T != null)
		{
			// first pass counts the "int" child elements (node type 1), second pass reads them
			k = 0;
			Node = T.getFirstChild();
			while (Node != null)
			{
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "int") == 0)
					k++;
				Node = Node.getNextSibling();
			}
			// Sized to the first-pass count, e.g. three "int" children give length 3; the second
			// pass uses the same test, so k never exceeds this length.
			int[][] is = new int[][] {FNoticeNumbers};
			SBUtils.setLength(is, k);
			FNoticeNumbers = is[0];
			k = 0;
			Node = T.getFirstChild();
			while (Node != null)
			{
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "int") == 0)
				{
					i = SBStrUtils.strToInt(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node));
					FNoticeNumbers[k] = i;
					k++;
				}
				Node = Node.getNextSibling();
			}
			// Trims the array to the number of entries actually filled.
			int[][] is2 = new int[][] {FNoticeNumbers};
			SBUtils.setLength(is2, k);
			FNoticeNumbers = is2[0];
		}
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		int i = 0;
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		result = Document.createElementNS(super.FNamespaceURI, super.FName);
		super.FXMLElement = result;
		// Organization is always written, even when the name is empty.
		T = Document.createElementNS(super.FNamespaceURI, "Organization");
		if (Formatter == null)
		{
			result.appendChild(T);
			SBXMLUtils.addTextToXMLElement(FOrganization, T);
		}
		else
			Formatter.appendElementWithText(result, T, FOrganization, (short)0);
		T = Document.createElementNS(super.FNamespaceURI, "NoticeNumbers");
		// push and pop wrap the building of the number elements, and NoticeNumbers is attached to
		// result only after all its children exist.
		if (Formatter != null)
			Formatter.push(result);
		// With no numbers an empty NoticeNumbers element is still written.
		for (i = 0; i <= (((FNoticeNumbers != null) ? FNoticeNumbers.length : 0) - 1); i++)
		{
			T2 = Document.createElementNS(super.FNamespaceURI, "int");
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(SBStrUtils.intToStr(FNoticeNumbers[i]), T2);
				T.appendChild(T2);
			}
			else
				Formatter.appendElementWithText(T, T2, SBStrUtils.intToStr(FNoticeNumbers[i]), (short)0);
		}
		if (Formatter == null)
			result.appendChild(T);
		else
		{
			Formatter.pop();
			Formatter.appendElement(result, T);
		}
		return result;
	}
	
	public TElXMLNoticeReference(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}
	
	public TElXMLNoticeReference(short AVersion, String AName)
	{
		super(AVersion, AName);
	}
	
	public TElXMLNoticeReference(short AVersion)
	{
		super(AVersion);
	}
	
	public TElXMLNoticeReference()
	{
	}
	

}
