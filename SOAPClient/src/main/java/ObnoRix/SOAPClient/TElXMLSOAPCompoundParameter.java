/*
 * Holds an ordered list of child SOAP parameters and maps them to and from the child elements of
 * one XML element. The leading FCustomParamsCount items act as templates: each load resets them
 * and refills them from matching elements, while every other item is freed and rebuilt from the
 * XML. loadFromXML fixes the template count on first use, lets the base class bind the element,
 * and then reads children through loadItemsFromXML. That method tries templates first, then clones
 * of already-filled templates, then registered parameter classes, then a nested compound.
 * saveToXML writes the children back in list order, and the typed add methods build children in
 * code.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.EElXMLSOAPError;

import java.util.Date;

import org.freepascal.rtl.system;

public class TElXMLSOAPCompoundParameter extends TElXMLSOAPCustomParameter
{
	/**
	 * The compound owns its children: delete, clearItems and Destroy free each item they drop.
	 */
	ArrayList FItems = new ArrayList();

	/**
	 * This is -1 until the first load or initCustomParamsCount(). After that it holds the number
	 * of leading template items. add() never changes it; delete() lowers it when a template is removed.
	 */
	protected int FCustomParamsCount = -1;
	
	public final int getCount()
	{
		int result = 0;
		result = FItems.getCount();
		return result;
	}

	final TElXMLSOAPCustomParameter getItem(int Index)
	{
		TElXMLSOAPCustomParameter result = null;
		// Valid indexes run from 0 to count minus one; anything else, negatives included, raises
		// EElXMLSOAPError before the list is touched.
		if ((Index < 0) || (FItems.getCount() <= Index))
		{
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}

		result = (TElXMLSOAPCustomParameter)FItems.getItem(Index);
		return result;
	}

	/**
	 * Keeps the template items but resets each one, and frees and drops every item after them.
	 * With ClearAll, or while the template count is still unknown, no item counts as a template,
	 * so all are freed. For example, five items with two templates end as two reset items.
	 */
	protected final void clearItems(boolean ClearAll)
	{
		int i = 0;
		int custParCount = 0;
		custParCount = FCustomParamsCount;
		if (ClearAll || (custParCount < 0))
		{
			custParCount = 0;
		}
		
		for (i = 0; i <= (custParCount - 1); i ++)
		{
			((TElXMLSOAPCustomParameter)FItems.getItem(i)).clear();
		}

		// Each slot is set to null right after its item is freed, so the list holds no freed
		// object while it is cut back.
		for (i = custParCount; i <= (FItems.getCount() - 1); i ++)
		{
			((TElXMLSOAPCustomParameter)FItems.getItem(i)).Free();
			FItems.setItem(i, null);
		}

		// A template count of zero empties the list in one call instead of removing items one at a
		// time.
		if (custParCount != 0)
		{
			while (FItems.getCount() > custParCount)
			{
				FItems.removeAt(FItems.getCount() - 1);
			}
		}
		else
		{
			FItems.clear();
		}
	}

	protected final void initCustomParamsCount()
	{
		int i = 0;
		// Runs only once. The first call treats every item present at that moment as a template,
		// and nested compound templates fix their own counts at the same time, so their children
		// become templates too.
		if (FCustomParamsCount < 0)
		{
			FCustomParamsCount = FItems.getCount();
			for (i = 0; i <= (FCustomParamsCount - 1); i ++)
			{
				if (((TElXMLSOAPCustomParameter)FItems.getItem(i)) instanceof TElXMLSOAPCompoundParameter)
				{
					((TElXMLSOAPCompoundParameter)FItems.getItem(i)).initCustomParamsCount();
				}
			}
		}
	}

	protected void loadItemsFromXML(TElXMLDOMElement Element)
	{
		TElXMLSOAPCustomParameter param = null;
		TElXMLSOAPCustomParameter tmpPar = null;
		TElXMLDOMElement el = null;
		TElXMLDOMNode n = null;
		int i = 0;

		for (n = Element.getFirstChild(); n!=null; n=n.getNextSibling())
		{
			// element nodes only
			if (n.getNodeType() == 1)
			{
				el = (TElXMLDOMElement)n;
				param = null;
				tmpPar = null;
				// Looks for a template whose name and namespace equal the element's. The first
				// match with no XML element yet loads the element and stops the search, while a
				// failing load is swallowed and the search goes on. A match that is already filled
				// is remembered in tmpPar so that a repeated element can go into a copy of it.
				for (i = 0; i <= (FCustomParamsCount - 1); i ++)
				{
					param = getItems(i);
					if ((system.fpc_unicodestr_compare_equal(param.getParameterName(), el.getLocalName()) == 0) && (system.fpc_unicodestr_compare_equal(param.getParameterNamespaceURI(), el.getNamespaceURI()) == 0))
					{
						if (((TElXMLCustomElement)param).getXMLElement() == null)
						{
							try
							{
								param.loadFromXML(el);
								break;
							}
							catch (Throwable E)
							{
							}
						}
						else
						{
							tmpPar = param;
						}
					}

					// Because param is cleared on every pass that does not break, it is non-null
					// after the loop only when a template took the element.
					param = null;
				}

				// A repeated element whose template is already filled becomes a clone of that
				// template, appended after the existing items, so each occurrence keeps its own
				// object. If the clone cannot load the element, it is freed.
				if (tmpPar != null)
				{
					param = tmpPar.clone_2();
					try
					{
						param.loadFromXML(el);
						FItems.add(param);
					}
					catch (Throwable E)
					{
						Object[] os = new Object[1];
						os[0] = param;
						SBUtils.freeAndNil(os);
						param = (TElXMLSOAPCustomParameter)os[0];
					}
				}

				if (param == null)
				{
					// Registered classes are tried from the highest index down. An entry with an
					// empty name or namespace matches any value, and the first factory that
					// returns an object wins.
					for (i = SBXMLSOAPClient.SOAPParametersManagerInt.getCount() - 1; i >= 0; i --)
					{
						String paramNames = SBXMLSOAPClient.SOAPParametersManagerInt.getParamNames(i);
						String paramNamespaceURIs = SBXMLSOAPClient.SOAPParametersManagerInt.getParamNamespaceURIs(i);
						if ((((paramNames == null ? 0 : paramNames.length()) <= 0) || (system.fpc_unicodestr_compare_equal(SBXMLSOAPClient.SOAPParametersManagerInt.getParamNames(i), el.getLocalName()) == 0)) && (((paramNamespaceURIs == null ? 0 : paramNamespaceURIs.length()) <= 0) || (system.fpc_unicodestr_compare_equal(SBXMLSOAPClient.SOAPParametersManagerInt.getParamNamespaceURIs(i), el.getNamespaceURI()) == 0)))
						{
							param = TElXMLSOAPCustomParameter.createFromXML(SBXMLSOAPClient.SOAPParametersManagerInt.getParamClasses(i), el);
							if (param != null)
							{
								break;
							}
						}
					}

					// An element that nothing else accepts becomes a nested compound whose own
					// children are read the same way; if even that fails, the element is skipped.
					if (param == null)
					{
						param = createFromXML__fpcvirtualclassmethod__(TElXMLSOAPCompoundParameter.class, el);
					}

					if (param != null)
					{
						FItems.add(param);
					}
				}
			}
		}
	}

	/**
	 * Children are written in list order, so templates come before items added by loading or by
	 * the add methods. Without a formatter each child creates its own element, which is then
	 * appended; with one, the formatter does the appending.
	 */
	protected void saveItemsToXML(TElXMLDOMElement Element, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		int i = 0;
		for (i = 0; i <= (FItems.getCount() - 1); i ++)
		{
			if (Formatter == null)
			{
				Element.appendChild(((TElXMLSOAPCustomParameter)FItems.getItem(i)).saveToXML(Document, null));
			}
			else
			{
				Formatter.appendElement(Element, (TElXMLSOAPCustomParameter)FItems.getItem(i), Document);
			}
		}
	}

	public void Destroy()
	{
		// ClearAll makes templates count as ordinary items, so every child is freed before the
		// list itself.
		this.clearItems(true);
		Object[] os = new Object[1];
		os[0] = FItems;
		SBUtils.freeAndNil(os);
		FItems = (ArrayList)os[0];
		super.Destroy();
	}

	/**
	 * Builds a fresh compound and loads it. Its template count starts unknown and becomes zero on
	 * load, so every child element is created from the XML. An exception is rethrown when
	 * SBUtils.defaultExceptionHandler returns true; otherwise the new object is freed and null is
	 * returned. The class argument is not used.
	 */
	public static TElXMLSOAPCustomParameter createFromXML__fpcvirtualclassmethod__(Class c, TElXMLDOMElement Element)
	{
		TElXMLSOAPCustomParameter result = null;
		TElXMLSOAPCompoundParameter param = null;
		param = new TElXMLSOAPCompoundParameter();
		try
		{
			param.loadFromXML(Element);
			result = param;
		}
		catch (Exception E)
		{
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			Object[] os = new Object[1];
			os[0] = param;
			SBUtils.freeAndNil(os);
			param = (TElXMLSOAPCompoundParameter)os[0];
		}
		
		return result;
	}

	/**
	 * Copies the name, namespace and template count and clones each child in order, so the copy
	 * keeps the same template split and loads the same way as the source.
	 */
	public TElXMLSOAPCustomParameter clone_2()
	{
		TElXMLSOAPCustomParameter result = null;
		TElXMLSOAPCompoundParameter param = null;
		int i = 0;
		
		param = new TElXMLSOAPCompoundParameter();
		param.setParameterName(super.FParameterName);
		param.setParameterNamespaceURI(super.FParameterNamespaceURI);
		param.FCustomParamsCount = FCustomParamsCount;

		for (i = 0; i <= (FItems.getCount() - 1); i ++)
		{
			param.add(((TElXMLSOAPCustomParameter)FItems.getItem(i)).clone_2());
		}
		
		result = param;
		return result;
	}

	public final int add(TElXMLSOAPCustomParameter Param)
	{
		int result = 0;
		result = FItems.add(Param);
		return result;
	}

	/**
	 * The shorter overloads use this compound's own namespace and turn line-break normalisation
	 * on.
	 */
	public final int addString(String ParamName, String Value)
	{
		int result = 0;
		result = addString(ParamName, this.getParameterNamespaceURI(), Value, true);
		return result;
	}

	public final int addString(String ParamName, String Value, boolean NormalizeNEL)
	{
		int result = 0;
		result = addString(ParamName, this.getParameterNamespaceURI(), Value, NormalizeNEL);
		return result;
	}

	public final int addString(String ParamName, String ParamNamespaceURI, String Value)
	{
		int result = 0;
		result = addString(ParamName, ParamNamespaceURI, Value, true);
		return result;
	}

	public final int addString(String ParamName, String ParamNamespaceURI, String Value, boolean NormalizeNEL)
	{
		int result = 0;
		TElXMLSOAPStringParameter param = null;
		// A null or empty name is rejected with EElXMLSOAPParameterError; the namespace and value
		// are not checked.
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPStringParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			if (!NormalizeNEL)
			{
				param.setStringValue(Value);
			}
			else
			{
				// CRLF pairs become LF before lone CRs are replaced, so "a\r\nb\rc" turns into
				// "a\nb\nc"; doing CR first would give two LFs for each pair.
				param.setStringValue(SBStrUtils.stringReplace(SBStrUtils.stringReplace(Value, "\r\n", "\n"), "\r", "\n"));
			}
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	/**
	 * As in the other typed add methods, the namespace defaults to this compound's, and the child
	 * is appended after all existing items; it becomes a template only if it is added before the
	 * first load.
	 */
	public final int addBoolean(String ParamName, boolean Value)
	{
		int result = 0;
		result = addBoolean(ParamName, this.getParameterNamespaceURI(), Value);
		return result;
	}

	public final int addBoolean(String ParamName, String ParamNamespaceURI, boolean Value)
	{
		int result = 0;
		TElXMLSOAPBooleanParameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPBooleanParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			param.setValue(Value);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	public final int addInteger(String ParamName, int Value)
	{
		int result = 0;
		result = addInteger(ParamName, this.getParameterNamespaceURI(), Value);
		return result;
	}

	public final int addInteger(String ParamName, String ParamNamespaceURI, int Value)
	{
		int result = 0;
		TElXMLSOAPIntegerParameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPIntegerParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			param.setValue(Value);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	public final int addInt64(String ParamName, long Value)
	{
		int result = 0;
		result = addInt64(ParamName, this.getParameterNamespaceURI(), Value);
		return result;
	}

	public final int addInt64(String ParamName, String ParamNamespaceURI, long Value)
	{
		int result = 0;
		TElXMLSOAPInt64Parameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPInt64Parameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			param.setValue(Value);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	public final int addDouble(String ParamName, double Value)
	{
		int result = 0;
		result = addDouble(ParamName, this.getParameterNamespaceURI(), Value);
		return result;
	}

	public final int addDouble(String ParamName, String ParamNamespaceURI, double Value)
	{
		int result = 0;
		TElXMLSOAPDoubleParameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPDoubleParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			param.setValue(Value);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	public final int addDateTime(String ParamName, Date Value)
	{
		int result = 0;
		result = addDateTime(ParamName, this.getParameterNamespaceURI(), Value);
		return result;
	}

	public final int addDateTime(String ParamName, String ParamNamespaceURI, Date Value)
	{
		int result = 0;
		TElXMLSOAPDateTimeParameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPDateTimeParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			param.setValue(Value);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	public final int addBase64Binary(String ParamName, byte[] Value)
	{
		int result = 0;
		result = addBase64Binary(ParamName, this.getParameterNamespaceURI(), Value);
		return result;
	}

	public final int addBase64Binary(String ParamName, String ParamNamespaceURI, byte[] Value)
	{
		int result = 0;
		TElXMLSOAPBase64BinaryParameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPBase64BinaryParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			param.setValue(Value);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	/**
	 * Adds an empty nested compound whose own template count is fixed when it, or this compound,
	 * is first loaded.
	 */
	public final int addCompound(String ParamName)
	{
		int result = 0;
		result = addCompound(ParamName, this.getParameterNamespaceURI());
		return result;
	}

	public final int addCompound(String ParamName, String ParamNamespaceURI)
	{
		int result = 0;
		TElXMLSOAPCompoundParameter param = null;
		if ((ParamName == null ? 0 : ParamName.length()) != 0)
		{
			param = new TElXMLSOAPCompoundParameter();
			param.setParameterName(ParamName);
			param.setParameterNamespaceURI(ParamNamespaceURI);
			result = add(param);
		}
		else
		{
			throw new EElXMLSOAPParameterError(729864, "Invalid parameter name");
		}
		
		return result;
	}

	/**
	 * The child is freed before it is removed from the list, and the template count drops by one
	 * when a template is removed.
	 */
	public final void delete(int Index)
	{

		if ((Index < 0) || (FItems.getCount() <= Index))
		{
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}

		((TElXMLSOAPCustomParameter)FItems.getItem(Index)).Free();
		FItems.removeAt(Index);
		// With three templates, deleting index 1 leaves two templates, while deleting index 4
		// leaves three.
		if (Index < FCustomParamsCount)
		{
			FCustomParamsCount --;
		}
	}

	public void clear()
	{
		super.clear();
		// Templates are only reset, and every other child is freed, so a later load starts from
		// the templates alone.
		this.clearItems(false);
	}

	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Items added before the first load are fixed as templates here. The base load then calls
		// clear(), which drops every non-template child before loadItemsFromXML refills the list.
		if (FCustomParamsCount < 0)
		{
			initCustomParamsCount();
		}

		super.loadFromXML(Element);
		loadItemsFromXML(Element);
	}

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		// The base class creates this parameter's own element, and the children are then appended
		// inside it.
		result = super.saveToXML(Document, Formatter);
		saveItemsToXML(result, Document, Formatter);
		return result;
	}

	/**
	 * Public access to getItem, with the same bounds check.
	 */
	public final TElXMLSOAPCustomParameter getItems(int Index)
	{
		TElXMLSOAPCustomParameter result = null;
		result = this.getItem(Index);
		return result;
	}
	
	public static TElXMLSOAPCustomParameter createFromXML(Class c, TElXMLDOMElement Element)
	{
		TElXMLSOAPCustomParameter result = null;
		// Goes through the base class's reflective dispatch, so the factory of class c runs rather
		// than this class's own.
		result = TElXMLSOAPCustomParameter.createFromXML(c, Element);
		return result;
	}
}
