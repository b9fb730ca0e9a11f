/*
 * Base for SOAP parameters: keeps a parameter name and namespace and ties the parameter to one DOM
 * element. loadFromXML clears the parameter, then accepts an element only if its name and
 * namespace match the stored ones, or adopts them when no name is set. saveToXML creates a new
 * element from them. createFromXML picks a subclass factory by reflection, while the factory and
 * clone_2 here return null.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSOAPCustomParameter extends TElXMLCustomElement
{
	protected String FParameterName = SBXMLDefs.EmptyXMLString;
	protected String FParameterNamespaceURI = SBXMLDefs.EmptyXMLString;

	public void Destroy()
	{
		String[] sb = new String[1];system.fpc_initialize_array_unicodestring(sb,0);
		sb[0] = FParameterNamespaceURI;
		SBUtils.releaseString(sb);
		FParameterNamespaceURI = sb[0];

		sb[0] = FParameterName;
		SBUtils.releaseString(sb);
		FParameterName = sb[0];

		super.Destroy();
	}

	public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomParameter> c, TElXMLDOMElement Element)
	{
		TElXMLSOAPCustomParameter result = null;
		result = null;
		return result;
	}

	public TElXMLSOAPCustomParameter clone_2()
	{
		TElXMLSOAPCustomParameter result = null;
		result = null;
		return result;
	}

	public void clear()
	{
		super.clear();
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear() is virtual, so a compound already drops its non-template children here, before
		// the element is checked.
		this.clear();
		if (Element != null)
		{
			// An empty name accepts any element; otherwise the local name and the namespace must
			// both match, or EElXMLSOAPParameterError 725009 is raised.
			if (((FParameterName == null ? 0 : FParameterName.length()) <= 0) || ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), FParameterName) == 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FParameterNamespaceURI) == 0)))
			{
				super.FXMLElement = Element;
				// An unnamed parameter takes the element's name and namespace, so later loads
				// accept only elements with that name.
				if ((FParameterName == null ? 0 : FParameterName.length()) == 0)
				{
					FParameterName = ((TElXMLDOMNode)Element).getLocalName();
					FParameterNamespaceURI = ((TElXMLDOMNode)Element).getNamespaceURI();
				}
			}
			else
			{
				throw new EElXMLSOAPParameterError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElXMLSOAPParameterError(725003, "No XML element available.");
		}
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document != null)
		{
			// The new element also becomes the bound element, replacing any element set by an
			// earlier load.
			result = Document.createElementNS(FParameterNamespaceURI, FParameterName);
			super.FXMLElement = result;
		}
		else
		{
			throw new EElXMLSOAPParameterError(725002, "No XML document available.");
		}
		
		return result;
	}

	public String getParameterName()
	{
		String result = "";
		result = FParameterName;
		return result;
	}

	public void setParameterName(String Value)
	{
		FParameterName = Value;
	}

	public String getParameterNamespaceURI()
	{
		String result = "";
		result = FParameterNamespaceURI;
		return result;
	}

	public void setParameterNamespaceURI(String Value)
	{
		FParameterNamespaceURI = Value;
	}

	private static final class CreateFromXMLProc extends FpcBaseProcVarType
	{
		public CreateFromXMLProc(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateFromXMLProc(TMethod meth)
		{
			super(meth);
		}

		public CreateFromXMLProc()
		{
			super();
		}

		public final TElXMLSOAPCustomParameter invoke(TElXMLDOMElement Element)
		{
			TElXMLSOAPCustomParameter result = null;
			Object[] a = new Object[1];
			a[0] = Element;
			result = (TElXMLSOAPCustomParameter)this.invokeObjectFunc(a);
			return result;
		}
	}

	public static TElXMLSOAPCustomParameter createFromXML(Class<? extends TElXMLSOAPCustomParameter> c, TElXMLDOMElement Element)
	{
		TElXMLSOAPCustomParameter result = null;
		// Looks up the static createFromXML__fpcvirtualclassmethod__ on class c, taking a Class
		// and an element, and calls it with Element, so each subclass's own factory runs.
		CreateFromXMLProc p = new CreateFromXMLProc();
		Class[] ar = new Class[2];
		ar[0] = Class.class;
		ar[1] = TElXMLDOMElement.class;
		// dispatches to the class-specific factory by reflection
		new CreateFromXMLProc(c, "createFromXML__fpcvirtualclassmethod__", ar).fpcDeepCopy(p);
		result = p.invoke(Element);
		return result;
	}
}
