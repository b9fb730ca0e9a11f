/*
 * Wraps a wsu-namespace element whose text holds an XML date string and which may carry a
 * ValueType attribute. Every getter and setter works directly on FXMLElement and throws when it is
 * null. The (parent, name) constructor creates that element and appends it to the parent. The
 * name-only constructors leave FXMLElement as the base constructor set it. The UTC accessors
 * convert between Date and text with SBXMLUtils.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSUDateTime extends TElXMLWSSEElement
{
	
	/**
	 * Returns the element's text content, and throws if no XML element is attached.
	 */
	public final String getValue()
	{
		String result = "";
		if (((TElXMLCustomElement)(this)).FXMLElement != null)
		{
			result = SBXMLUtils.getTextFromXMLElement(((TElXMLCustomElement)(this)).FXMLElement);			
		}
		else
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
		return result;
	}


	/**
	 * Reads the ValueType attribute, and throws under the same condition as getValue.
	 */
	public final String getValueType()
	{
		String result = "";
		if (((TElXMLCustomElement)(this)).FXMLElement != null)
		{
			result = ((TElXMLCustomElement)(this)).FXMLElement.getAttribStrings("ValueType");
		}
		else
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
		return result;
	}


	/**
	 * Goes through getValue, so it also throws when nothing is loaded before any parsing happens.
	 */
	public final Date getValueUTC()
	{
		Date result = null;
		result = SBXMLUtils.xmlStringToDateTime(getValue());
		return result;
	}


	public final void setValue(String AValue)
	{
		if (((TElXMLCustomElement)(this)).FXMLElement != null)
		{
			((TElXMLCustomElement)(this)).FXMLElement.setTextContent(AValue);
		}
		else
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
	}


	/**
	 * A null or empty value removes the ValueType attribute instead of writing an empty one; for
	 * example, "" has length 0, which takes the removal branch.
	 */
	public final void setValueType(String AValue)
	{
		if (((TElXMLCustomElement)(this)).FXMLElement != null)
		{
			if (((AValue == null) ? 0 : AValue.length()) <= 0)
			{
				((TElXMLCustomElement)(this)).FXMLElement.removeAttribute("ValueType");
			}
			else
			{
				((TElXMLCustomElement)(this)).FXMLElement.setAttribStrings("ValueType", AValue);
			}

		}
		else
			throw new EElXMLWSSError(729356, "DateTime is not loaded");
	}


	/**
	 * Every UTC write also drops ValueType, because passing "" to setValueType takes the removal
	 * branch.
	 */
	public final void setValueUTC(Date AValue)
	{
		setValue(SBXMLUtils.dateTimeToXMLString(AValue));
		setValueType("");
	}


	/**
	 * The namespace is set after super because the base constructor sets the fields first. This
	 * constructor passes SBXMLDefs.EmptyXMLString as the name.
	 */
	public TElXMLWSUDateTime()
	{
		super(SBXMLDefs.EmptyXMLString);
		super.FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	}


	public TElXMLWSUDateTime(String AName)
	{
		super(AName);
		super.FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	}


	/**
	 * Always throws, so a parent element can only be given together with an explicit name.
	 */
	public TElXMLWSUDateTime(TElXMLDOMElement ParentElement)
	{
		throw new EElXMLWSSError(729093, "This operation is not supported");
	}


	/**
	 * The null-parent check runs only after super(AName). FNamespaceURI must be assigned before
	 * createElementNS, which reads it together with FName. The element is created in the parent's
	 * owner document and appended as the parent's last child.
	 */
	public TElXMLWSUDateTime(TElXMLDOMElement ParentElement, String AName)
	{
		super(AName);
		if (ParentElement == null)
		{
			throw new EElXMLWSSError(725003, "No XML element available.");
		}
		
		super.FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
		((TElXMLCustomElement)(this)).FXMLElement = ((TElXMLDOMNode)(ParentElement)).getOwnerDocument().createElementNS(super.FNamespaceURI, super.FName);
		((TElXMLDOMNode)(ParentElement)).appendChild(((TElXMLCustomElement)(this)).FXMLElement);		
	}


	/**
	 * Reflection target for create(cls, AName); cls is ignored and a plain TElXMLWSUDateTime is
	 * built.
	 */
	public static TElXMLWSUDateTime create__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLWSUDateTime> cls, 
		String AName)
	{
		TElXMLWSUDateTime result = null;
		result = new TElXMLWSUDateTime(AName);
		return result;
	}
	
	
	/**
	 * Looks up the (Class, String) method on cls, deep-copies the bound proc var into procVar, and
	 * invokes it with AName.
	 */
	public static TElXMLWSUDateTime create(java.lang.Class<? extends TElXMLWSUDateTime> cls, 
		String AName)
	{
		final class DateTimeCreateProcVar extends FpcBaseProcVarType
		{
			
			public DateTimeCreateProcVar(Object inst, String methodName, java.lang.Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}
			
			
			public DateTimeCreateProcVar(TMethod meth)
			{
				super(meth);
			}
			
			
			public DateTimeCreateProcVar()
			{
				super();
			}
			
			
			/**
			 * Wraps AName in a one-element array for invokeObjectFunc and casts the returned
			 * object to TElXMLWSUDateTime.
			 */
			public final TElXMLWSUDateTime invoke(String AName)
			{
				TElXMLWSUDateTime result = null;
				Object[] args = new Object[1];
				args[0] = AName;
				result = (TElXMLWSUDateTime)invokeObjectFunc(args);
				return result;
			}
			
		}
		
		// Resolve the class method by name on the given class, so subclasses get their own override
		DateTimeCreateProcVar procVar = new DateTimeCreateProcVar();
		TElXMLWSUDateTime result = null;
		java.lang.Class[] argTypes = new java.lang.Class[2];
		Object argType;
		argType = java.lang.Class.class;
		argTypes[0] = (java.lang.Class)argType;
		argType = String.class;
		argTypes[1] = (java.lang.Class)argType;
		new DateTimeCreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		result = procVar.invoke(AName);
		return result;
	}
	
	
	/**
	 * Reflection target for the three-argument create; it delegates to the constructor that
	 * creates and attaches the element.
	 */
	public static TElXMLWSUDateTime create__fpcvirtualclassmethod__(java.lang.Class<? extends TElXMLWSUDateTime> cls, 
		TElXMLDOMElement ParentElement, String AName)
	{
		TElXMLWSUDateTime result = null;
		result = new TElXMLWSUDateTime(ParentElement, AName);
		return result;
	}
	
	
	/**
	 * Same dispatch as the two-argument create, but with the looked-up signature (Class,
	 * TElXMLDOMElement, String).
	 */
	public static TElXMLWSUDateTime create(java.lang.Class<? extends TElXMLWSUDateTime> cls, 
		TElXMLDOMElement ParentElement, String AName)
	{
		final class DateTimeCreateProcVar2 extends FpcBaseProcVarType
		{
			
			public DateTimeCreateProcVar2(Object inst, String methodName, java.lang.Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}
			
			
			public DateTimeCreateProcVar2(TMethod meth)
			{
				super(meth);
			}
			
			
			public DateTimeCreateProcVar2()
			{
				super();
			}
			
			
			public final TElXMLWSUDateTime invoke(TElXMLDOMElement ParentElement, String AName)
			{
				TElXMLWSUDateTime result = null;
				Object[] args = new Object[2];
				Object[] argValues = args;
				argValues[0] = ParentElement;
				argValues[1] = AName;
				result = (TElXMLWSUDateTime)invokeObjectFunc(args);
				return result;
			}
			
		}
		
		// Resolve the class method by name on the given class, so subclasses get their own override
		DateTimeCreateProcVar2 procVar = new DateTimeCreateProcVar2();
		TElXMLWSUDateTime result = null;
		java.lang.Class[] argTypes = new java.lang.Class[3];
		Object argType;
		argType = java.lang.Class.class;
		argTypes[0] = (java.lang.Class)argType;
		argType = TElXMLDOMElement.class;
		argTypes[1] = (java.lang.Class)argType;
		argType = String.class;
		argTypes[2] = (java.lang.Class)argType;
		new DateTimeCreateProcVar2(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		// A null ParentElement reaches the attaching constructor, which throws after super(AName)
		// has already run.
		result = procVar.invoke(ParentElement, AName);
		return result;
	}
	
	
	
}
