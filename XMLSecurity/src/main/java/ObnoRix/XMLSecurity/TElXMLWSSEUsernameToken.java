/*
 * Models a UsernameToken XML element that can hold up to four optional children: Username,
 * Password, Nonce and Created. Children come from two routes. Each create method builds a new DOM
 * node under this token's own XML element. loadFromXML instead finds existing children in a parsed
 * element by local name and namespace, then loads them. Destroy and clear release all four child
 * fields through SBUtils.freeAndNil. The static create overloads call
 * create__fpcvirtualclassmethod__ by reflection on a given class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSSEUsernameToken extends TElXMLWSSEBaseToken
{
	protected TElXMLWSSETextElement FUsername;
	protected TElXMLWSSEPassword FPassword;
	protected TElXMLWSSENonce FNonce;
	protected TElXMLWSUDateTime FCreated;

	
	/**
	 * With no Created child this returns SBUtils.emptyDateTime() rather than null; otherwise it
	 * parses the child's text as a UTC date.
	 */
	public final Date getCreatedUTC()
	{
		Date result = null;
		if (FCreated == null)
			result = SBUtils.emptyDateTime();
		else
			result = FCreated.getValueUTC();
		return result;
	}


	/**
	 * Adds a Created child on first use. That child's constructor throws if this token has no XML
	 * element yet, so the token must be attached to a DOM before this is called.
	 */
	public final void setCreatedUTC(Date Value)
	{
		if (FCreated == null)
			createCreated();
		FCreated.setValueUTC(Value);
	}


	public TElXMLWSSEUsernameToken()
	{
		super("UsernameToken");
	}


	public TElXMLWSSEUsernameToken(String AName)
	{
		super(AName);
	}


	public TElXMLWSSEUsernameToken(TElXMLDOMElement ParentElement)
	{
		super(ParentElement, "UsernameToken");
	}


	public TElXMLWSSEUsernameToken(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}
	

	/**
	 * freeAndNil takes a one-slot array holder, so each field is copied in and then read back from
	 * the slot. All four children are released before super.Destroy().
	 */
	public void Destroy()
	{
		Object[] usernameRef = new Object[1];
		usernameRef[0] = FUsername;
		SBUtils.freeAndNil(usernameRef);
		FUsername = (TElXMLWSSETextElement)(usernameRef[0]);
		Object[] passwordRef = new Object[1];
		passwordRef[0] = FPassword;
		SBUtils.freeAndNil(passwordRef);
		FPassword = (TElXMLWSSEPassword)(passwordRef[0]);
		Object[] nonceRef = new Object[1];
		nonceRef[0] = FNonce;
		SBUtils.freeAndNil(nonceRef);
		FNonce = (TElXMLWSSENonce)(nonceRef[0]);
		Object[] createdRef = new Object[1];
		createdRef[0] = FCreated;
		SBUtils.freeAndNil(createdRef);
		FCreated = (TElXMLWSUDateTime)(createdRef[0]);
		super.Destroy();
	}


	/**
	 * The base state is cleared first, then the four children are released with the same one-slot
	 * pattern used by Destroy.
	 */
	public void clear()
	{
		super.clear();
		Object[] usernameRef = new Object[1];
		usernameRef[0] = FUsername;
		SBUtils.freeAndNil(usernameRef);
		FUsername = (TElXMLWSSETextElement)(usernameRef[0]);
		Object[] passwordRef = new Object[1];
		passwordRef[0] = FPassword;
		SBUtils.freeAndNil(passwordRef);
		FPassword = (TElXMLWSSEPassword)(passwordRef[0]);
		Object[] nonceRef = new Object[1];
		nonceRef[0] = FNonce;
		SBUtils.freeAndNil(nonceRef);
		FNonce = (TElXMLWSSENonce)(nonceRef[0]);
		Object[] createdRef = new Object[1];
		createdRef[0] = FCreated;
		SBUtils.freeAndNil(createdRef);
		FCreated = (TElXMLWSUDateTime)(createdRef[0]);
	}


	/**
	 * Throws if a Username already exists, so repeated calls never add a second Username node.
	 */
	public final void createUsername()
	{
		if (FUsername == null)
			FUsername = new TElXMLWSSETextElement(((TElXMLCustomElement)(this)).getXMLElement(), "Username");
		else
			throw new EElXMLWSSError(729355, "UsernameToken element already contains a Username element");
	}


	/**
	 * Throws if a Password child already exists; otherwise it appends a new Password node under
	 * this token's XML element.
	 */
	public final void createPassword()
	{
		if (FPassword == null)
			FPassword = new TElXMLWSSEPassword(((TElXMLCustomElement)(this)).getXMLElement(), "Password");
		else
			throw new EElXMLWSSError(729354, "UsernameToken element already contains a Password element");
	}


	/**
	 * Throws if a Nonce child already exists; otherwise it appends a new Nonce node under this
	 * token's XML element.
	 */
	public final void createNonce()
	{
		if (FNonce == null)
			FNonce = new TElXMLWSSENonce(((TElXMLCustomElement)(this)).getXMLElement(), "Nonce");
		else
			throw new EElXMLWSSError(729353, "UsernameToken element already contains a Nonce element");
	}


	/**
	 * Throws if a Created child already exists; the new child gets the utility namespace from the
	 * TElXMLWSUDateTime constructor.
	 */
	public final void createCreated()
	{
		if (FCreated == null)
			FCreated = new TElXMLWSUDateTime(((TElXMLCustomElement)(this)).getXMLElement(), "Created");
		else
			throw new EElXMLWSSError(729359, "UsernameToken element already contains a Created element");
	}


	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		super.loadFromXML(Element);
		// Children are matched on local name plus the secext namespace. A child missing from
		// Element leaves its field as it was before the call, because fields are not reset here.
		T = SBXMLUtils.findChildElement(Element, "Username", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "");
		if (T != null)
		{
			// This child is built from a name only, with no parent, and then loads the found node.
			// createUsername, by contrast, appends a fresh node.
			FUsername = new TElXMLWSSETextElement("Username");
			((TElXMLWSSEElement)(FUsername)).loadFromXML(T);
		}

		T = SBXMLUtils.findChildElement(Element, "Password", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "");
		if (T != null)
		{
			FPassword = new TElXMLWSSEPassword("Password");
			((TElXMLWSSEElement)(FPassword)).loadFromXML(T);
		}

		T = SBXMLUtils.findChildElement(Element, "Nonce", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "");
		if (T != null)
		{
			FNonce = new TElXMLWSSENonce("Nonce");
			((TElXMLWSSEElement)(FNonce)).loadFromXML(T);
		}

		// Created is looked up in the utility namespace, not the secext namespace used by the
		// other three children.
		T = SBXMLUtils.findChildElement(Element, "Created", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "");
		if (T != null)
		{
			FCreated = new TElXMLWSUDateTime("Created");
			((TElXMLWSSEElement)(FCreated)).loadFromXML(T);
		}

	}


	public TElXMLWSSETextElement getUsername()
	{
		TElXMLWSSETextElement result = null;
		result = FUsername;
		return result;
	}


	public TElXMLWSSEPassword getPassword()
	{
		TElXMLWSSEPassword result = null;
		result = FPassword;
		return result;
	}


	public TElXMLWSSENonce getNonce()
	{
		TElXMLWSSENonce result = null;
		result = FNonce;
		return result;
	}


	/**
	 * Returns null when there is no Created child, unlike getCreatedUTC, which returns an empty
	 * date in that case.
	 */
	public TElXMLWSUDateTime getCreated()
	{
		TElXMLWSUDateTime result = null;
		result = FCreated;
		return result;
	}


	/**
	 * Reflection target of create(cls, AName). The cls argument is not used, so this version
	 * always builds this exact class.
	 */
	public static TElXMLWSSEUsernameToken create__fpcvirtualclassmethod__(Class cls, 
		String AName)
	{
		TElXMLWSSEUsernameToken result = null;
		result = new TElXMLWSSEUsernameToken(AName);
		return result;
	}
	
	
	/**
	 * The lookup uses the signature (Class, String) on cls, so a subclass declaring its own static
	 * method with that name and signature gets its own result.
	 */
	public static TElXMLWSSEUsernameToken create(Class cls, 
		String AName)
	{
		final class UsernameTokenCreateProcVar extends FpcBaseProcVarType
		{
			
			public UsernameTokenCreateProcVar(Object inst, String methodName, java.lang.Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}
			
			
			public UsernameTokenCreateProcVar(TMethod meth)
			{
				super(meth);
			}
			
			
			public UsernameTokenCreateProcVar()
			{
				super();
			}
			
			
			/**
			 * Packs the single argument into an Object array for invokeObjectFunc and casts the
			 * returned object to the token type.
			 */
			public final TElXMLWSSEUsernameToken invoke(String AName)
			{
				TElXMLWSSEUsernameToken result = null;
				Object[] args = new Object[1];
				args[0] = AName;
				result = (TElXMLWSSEUsernameToken)invokeObjectFunc(args);
				return result;
			}
			
		}
		
		// Resolve the class method by name on the given class, so subclasses get their own override
		UsernameTokenCreateProcVar procVar = new UsernameTokenCreateProcVar();
		TElXMLWSSEUsernameToken result = null;
		java.lang.Class[] argTypes = new java.lang.Class[2];
		Object argType;
		argType = java.lang.Class.class;
		argTypes[0] = (java.lang.Class)argType;
		argType = String.class;
		argTypes[1] = (java.lang.Class)argType;
		// A proc var bound to cls and the method name is deep-copied into procVar, and procVar is
		// then the object that gets invoked.
		new UsernameTokenCreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		result = procVar.invoke(AName);
		return result;
	}
	
	
	/**
	 * Reflection target of the three-argument create. It ignores cls and passes ParentElement on
	 * to the attaching constructor.
	 */
	public static TElXMLWSSEUsernameToken create__fpcvirtualclassmethod__(Class cls, 
		TElXMLDOMElement ParentElement, String AName)
	{
		TElXMLWSSEUsernameToken result = null;
		result = new TElXMLWSSEUsernameToken(ParentElement, AName);
		return result;
	}
	
	
	/**
	 * Same dispatch as the two-argument create, but the looked-up signature is (Class,
	 * TElXMLDOMElement, String).
	 */
	public static TElXMLWSSEUsernameToken create(Class cls, 
		TElXMLDOMElement ParentElement, String AName)
	{
		final class UsernameTokenCreateProcVar2 extends FpcBaseProcVarType
		{
			
			public UsernameTokenCreateProcVar2(Object inst, String methodName, java.lang.Class[] argTypes)
			{
				super(inst, methodName, argTypes);
			}
			
			
			public UsernameTokenCreateProcVar2(TMethod meth)
			{
				super(meth);
			}
			
			
			public UsernameTokenCreateProcVar2()
			{
				super();
			}
			
			
			/**
			 * The arguments are packed in the order ParentElement, then AName, matching the
			 * looked-up signature after its Class slot.
			 */
			public final TElXMLWSSEUsernameToken invoke(TElXMLDOMElement ParentElement, String AName)
			{
				TElXMLWSSEUsernameToken result = null;
				Object[] args = new Object[2];
				Object[] argValues = args;
				argValues[0] = ParentElement;
				argValues[1] = AName;
				result = (TElXMLWSSEUsernameToken)invokeObjectFunc(args);
				return result;
			}
			
		}
		
		// Resolve the class method by name on the given class, so subclasses get their own override
		UsernameTokenCreateProcVar2 procVar = new UsernameTokenCreateProcVar2();
		TElXMLWSSEUsernameToken result = null;
		java.lang.Class[] argTypes = new java.lang.Class[3];
		Object argType;
		argType = java.lang.Class.class;
		argTypes[0] = (java.lang.Class)argType;
		argType = TElXMLDOMElement.class;
		argTypes[1] = (java.lang.Class)argType;
		argType = String.class;
		argTypes[2] = (java.lang.Class)argType;
		new UsernameTokenCreateProcVar2(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		result = procVar.invoke(ParentElement, AName);
		return result;
	}
	
	
	
}
