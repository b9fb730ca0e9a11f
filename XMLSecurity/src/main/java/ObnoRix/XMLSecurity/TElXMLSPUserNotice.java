/*
 * Holds a user notice made of an optional notice reference and an explicit text, and converts it
 * to and from an XML element named by the inherited name and namespace. loadFromXML clears both
 * parts and checks the element. It then fills the reference through the lazy getter and the text
 * from a child element. saveToXML writes back only the non-empty parts, reference first. The
 * reference is created on demand by getNoticeRef and freed by clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSPUserNotice extends TElXMLAdESElement
{
  /**
   * Explicit text; isEmpty and saveToXML treat null and empty alike, as absent.
   */
  protected String FExplicitTex;
  /**
   * Null until getNoticeRef or setNoticeRef supplies one; clear and Destroy free it and reset it
   * to null.
   */
  protected TElXMLNoticeReference FNoticeRef;

	/**
	 * Creates the reference lazily with this element's version and the fixed name NoticeRef, so
	 * callers never get null; loadFromXML relies on this to fill it.
	 */
	public final TElXMLNoticeReference getNoticeRef()
	{
		TElXMLNoticeReference result = null;

if (FNoticeRef == null)
  FNoticeRef = new TElXMLNoticeReference(super.FVersion, "NoticeRef");
result = FNoticeRef;

		return result;
	}

	public TElXMLSPUserNotice(short AVersion)
	{
		super(AVersion, "SPUserNotice", false);
FExplicitTex = SBXMLDefs.EmptyXMLString;
FNoticeRef = null;
	}

  public TElXMLSPUserNotice(short AVersion, String AName)
  {
		super(AVersion, AName, false);
FExplicitTex = SBXMLDefs.EmptyXMLString;
FNoticeRef = null;
	}

	public TElXMLSPUserNotice(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
FExplicitTex = SBXMLDefs.EmptyXMLString;
FNoticeRef = null;
	}

	/**
	 * Frees the owned notice reference and releases the text before the inherited teardown runs.
	 */
	public void Destroy()
	{
		Object[] refBox = new Object[1];
refBox[0] = FNoticeRef;
SBUtils.freeAndNil(refBox);
FNoticeRef = (TElXMLNoticeReference) refBox[0];
		String[] strBox = new String[1];
system.fpc_initialize_array_unicodestring(strBox, 0);
String[] strBoxAlias = strBox;
strBoxAlias[0] = FExplicitTex;
SBUtils.releaseString(strBoxAlias);
FExplicitTex = strBoxAlias[0];
		super.Destroy();
	}

	/**
	 * Resets inherited state first, then drops both parts, so a later getNoticeRef returns a fresh
	 * reference.
	 */
	public void clear()
	{
		super.clear();
FExplicitTex = SBXMLDefs.EmptyXMLString;
		Object[] refBox = new Object[1];
refBox[0] = FNoticeRef;
SBUtils.freeAndNil(refBox);
FNoticeRef = (TElXMLNoticeReference) refBox[0];
	}

	public boolean isEmpty()
	{
		boolean result = false;

int len = (FExplicitTex == null ? 0 : FExplicitTex.length());
// Non-empty if the text has characters or an existing reference has content; an empty text with a
// reference whose isEmpty is true yields true.
if ((len != 0) || ((FNoticeRef != null) && (!FNoticeRef.isEmpty())))
  result = false;
else
  result = true;

		return result;
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;

// Clearing first means parts missing from Element stay empty instead of keeping earlier values.
clear();
if (Element != null)
{
  // The local name is compared case-insensitively with the configured name, so spusernotice
  // matches SPUserNotice, while the namespace must match exactly; otherwise error 725009 is
  // raised.
  if (!(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(
    SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0) || 
    (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), super.FNamespaceURI) != 0))
    throw new EElXMLAdESError(725009, "Invalid XML element.");
  FXMLElement = Element;
  // Children are looked up in this element's own namespace; an absent child leaves its part empty.
  T = SBXMLSec.findChildElementXAdES(Element, "NoticeRef", super.FNamespaceURI);
  if (T != null)
    getNoticeRef().loadFromXML(T);
  T = SBXMLSec.findChildElementXAdES(Element, "ExplicitTex", super.FNamespaceURI);
  if (T != null)
    FExplicitTex = SBXMLUtils.getStrictTextFromXMLElement(T);
}
else
  throw new EElXMLAdESError(725003, "No XML element available.");
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;

		if (Document != null)
		{
			result = Document.createElementNS(super.FNamespaceURI, super.FName);
			FXMLElement = result;
			// An empty reference is omitted; with no formatter the child is appended directly,
			// otherwise the formatter inserts it.
			if ((FNoticeRef != null) && (!FNoticeRef.isEmpty()))
			{
				if (Formatter == null)
					((TElXMLDOMNode)result).appendChild(((TElXMLCustomElement)FNoticeRef).saveToXML(
						Document));
				else
					Formatter.appendElement(result, FNoticeRef, Document);
			}

			int len = (FExplicitTex == null ? 0 : FExplicitTex.length());
			// The ExplicitTex child is written only when the text has at least one character, and
			// it follows the notice reference.
			if (len > 0)
			{
				T = Document.createElementNS(super.FNamespaceURI, "ExplicitTex");
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FExplicitTex, T);
					((TElXMLDOMNode)result).appendChild(T);
				}
				else
					Formatter.appendElementWithText(result, T, FExplicitTex, (short)0);
			}
		}
		else
			throw new EElXMLAdESError(725002, "No XML document available.");

		return result;
	}

	/**
	 * The given object becomes the one that clear and Destroy free.
	 */
	public void setNoticeRef(TElXMLNoticeReference value)
	{
		FNoticeRef = value;
	}

	public String getExplicitTex()
	{
		String result = "";

		result = FExplicitTex;

		return result;
	}

	public void setExplicitTex(String value)
	{
		FExplicitTex = value;
	}

	/**
	 * Procedure-variable wrapper that create uses to call a method bound by name and cast its
	 * result to this type.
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
		public CreateProcVar() {}
		/**
		 * Boxes the three values in order and returns the bound method's result cast to
		 * TElXMLSPUserNotice.
		 */
		public final TElXMLSPUserNotice invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSPUserNotice result = null;
			Object[] args = new Object[3];
			Object[] argsAlias = args;
			argsAlias[0] = AVersion;
			argsAlias[1] = AName;
			argsAlias[2] = SupportedV141;
			result = (TElXMLSPUserNotice)this.invokeObjectFunc(args);
			return result;
		}
	}

	/**
	 * Target of create's by-name binding; it builds an instance from the three given arguments.
	 */
	public static TElXMLSPUserNotice create__fpcvirtualclassmethod__(Class this_,
		short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSPUserNotice result = null;
		result = new TElXMLSPUserNotice(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * Binds create__fpcvirtualclassmethod__ on this_ with the parameter types Class, short, String
	 * and boolean, copies that binding into procVar, then invokes it with the three values.
	 */
	public static TElXMLSPUserNotice create(Class this_, short AVersion, String AName,
		boolean SupportedV141)
	{
		CreateProcVar procVar = new CreateProcVar();
		TElXMLSPUserNotice result = null;
		Class[] argTypes = new Class[4];
		Class[] argTypesAlias = argTypes;
		argTypesAlias[0] = Class.class;
		argTypesAlias[1] = short.class;
		argTypesAlias[2] = String.class;
		argTypesAlias[3] = boolean.class;
		new CreateProcVar(this_, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		result = ((CreateProcVar)procVar).invoke(AVersion, AName, SupportedV141);
		return result;
	}

  /**
   * Leaves both fields at their Java default of null, while the other constructors set the text to
   * the empty XML string.
   */
  public TElXMLSPUserNotice() {}
}
