/*
 * Wraps a SOAP Body element and keeps a list of body entries built from its child elements.
 * loadFromXML runs the parent's load and then reloadEntries, which drops the old entries and wraps
 * each element child of FXMLElement in a TElXMLSOAPBodyEntry. clear and Destroy free those
 * entries, and Destroy also frees the list. Entries are read by index through getEntry and
 * getEntryCount. The static create overloads look up a factory by class at run time.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

public class TElXMLSOAPBody extends TElXMLSOAPElement 
{

	/**
	 * Owned list of TElXMLSOAPBodyEntry objects, one per element child of the loaded body; the
	 * constructors that take arguments allocate it.
	 */
	ArrayList FEntries;

	/**
	 * Frees each entry and nulls its slot before emptying the list, so the list never keeps a
	 * freed object; on an empty list stop is -1 and the loop does not run.
	 */
	final void clearEntries()
	{
		int i = 0;
		int stop = FEntries.getCount() - 1;
		for(i = 0; i <= stop; i++)
		{
			(((TElXMLSOAPBodyEntry)(FEntries.getItem(i)))).Free();
			FEntries.setItem(i, null);
		}
		FEntries.clear();
	}

	final public TElXMLSOAPBodyEntry getEntry(int Index)
	{
		TElXMLSOAPBodyEntry result = null;
		// Valid indexes run from 0 to count-1; with 3 entries, Index 3 or -1 raises
		// EElXMLSOAPError and the bad index goes into the message.
		if ((Index < 0) || (FEntries.getCount() <= Index))
		{
			throw new EElXMLSOAPError((int)0xB1003, "Index out of bounds (%d).", Index);
		}
		result = ((TElXMLSOAPBodyEntry)(FEntries.getItem(Index)));
		return result;
	}
	
	final public int getEntryCount()
	{
		int result = 0;
		result = FEntries.getCount();
		return result;
	}
	
	/**
	 * Uses the default element name "Body".
	 */
	public TElXMLSOAPBody(short AVersion, String ANamespaceURI)
	{
		super(AVersion, ANamespaceURI, "Body");
		FEntries = new ArrayList();
	}
	
	public TElXMLSOAPBody(short AVersion, String ANamespaceURI, String AName)
	{
		super(AVersion, ANamespaceURI, AName);
		FEntries = new ArrayList();
	}
	
	/**
	 * Factory that create looks up; it builds a plain TElXMLSOAPBody and does not use cls.
	 */
	public static TElXMLSOAPBody create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPBody> cls, short AVersion, String ANamespaceURI, 
	        String AName)
	{
		TElXMLSOAPBody result = null;
		result = new TElXMLSOAPBody(AVersion, ANamespaceURI, AName);
		return result;
	}
	/**
	 * Passes cls, the method name and argTypes to the lookup, so the target is chosen from cls.
	 * argTypes must match the create__fpcvirtualclassmethod__ signature exactly.
	 */
	public static TElXMLSOAPBody create(Class<? extends TElXMLSOAPBody> cls, short AVersion, String ANamespaceURI, 
	        String AName)
	{
		CreateProcVar vmtMethod = new CreateProcVar();
		TElXMLSOAPBody result = null;
		
		Class[] argTypes = new Class[]{Class.class, short.class, String.class, String.class};
		CreateProcVar procVar = new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes);
		// The looked-up target is copied into the empty vmtMethod, which is then invoked with only
		// the three remaining arguments.
		procVar.fpcDeepCopy(vmtMethod);
		result = vmtMethod.invoke(AVersion, ANamespaceURI, AName);
		return result;
	}
	
	public TElXMLSOAPBody(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		FEntries = new ArrayList();
	}
	
	/**
	 * Adds the body to ParentElement with no BeforeChild and the default name "Body".
	 */
	public TElXMLSOAPBody(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
	{
		super(ParentElement, null, AVersion, ANamespaceURI, "Body");
		FEntries = new ArrayList();
	}
	
	public static TElXMLSOAPBody create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPBody> cls, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, 
	        String AName)
	{
		TElXMLSOAPBody result = null;
		result = new TElXMLSOAPBody(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}
	/**
	 * Same lookup as the other create, for a body placed in ParentElement before BeforeChild.
	 */
	public static TElXMLSOAPBody create(Class<? extends TElXMLSOAPBody> cls, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, 
	        String AName)
	{
		CreateInElementProcVar vmtMethod = new CreateInElementProcVar();
		TElXMLSOAPBody result = null;
		
		Class[] argTypes = new Class[]{Class.class, TElXMLDOMElement.class, TElXMLDOMElement.class, short.class, String.class, String.class};
		CreateInElementProcVar procVar = new CreateInElementProcVar(cls, "create__fpcvirtualclassmethod__", argTypes);
		procVar.fpcDeepCopy(vmtMethod);
		result = vmtMethod.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}
	
	/**
	 * clear runs first so the entries are freed while the list still exists; freeAndNil then frees
	 * the list and writes null back into FEntries through the one-slot array.
	 */
	public void Destroy()
	{
		clear();
		Object[] _arg__FEntries = new Object[1];
		_arg__FEntries[0] = FEntries;
		SBUtils.freeAndNil(_arg__FEntries);
		FEntries = (ArrayList)(_arg__FEntries[0]);
		super.Destroy();
	}
	
	/**
	 * The base content is cleared before the entries.
	 */
	public void clear()
	{
		super.clear();
		clearEntries();
	}
	
	/**
	 * Old entries are dropped before FXMLElement is checked, so a call that raises "Body element
	 * is not loaded" still leaves the list empty.
	 */
	final public void reloadEntries()
	{
		TElXMLDOMNode Node = null;
		TElXMLSOAPBodyEntry Entry = null;

		clearEntries();
		if (FXMLElement != null)
		{
			Node = FXMLElement.getFirstChild();
			while (Node != null)
			{
				// element nodes only
				if (Node.getNodeType() == 1)
				{
					Entry = new TElXMLSOAPBodyEntry(FNamespaceURI);
					// If loadFromXML throws, the entry not yet added is freed and the exception is
					// rethrown; entries added from earlier siblings stay in the list.
					try
					{
						Entry.loadFromXML(((TElXMLDOMElement)(Node)));
						FEntries.add(Entry);
					}
					catch (Throwable e)
					{
						Object[] _arg_Entry = new Object[1];
						_arg_Entry[0] = Entry;
						SBUtils.freeAndNil(_arg_Entry);
						Entry = (TElXMLSOAPBodyEntry)(_arg_Entry[0]);
						throw e;
					}
				}
				Node = Node.getNextSibling();
			}
		}
		else
		{
			throw new EElXMLSOAPError((int)0xB200E, "Body element is not loaded");
		}
	}
	
	/**
	 * The entries are rebuilt after the base load, so they match the children of Element.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
		reloadEntries();
	}
	

	public TElXMLSOAPBody() {}
	

	/**
	 * Typed wrapper whose invoke packs its arguments into an Object array in declaration order,
	 * boxing AVersion_, and casts the result to TElXMLSOAPBody.
	 */
	private static final class CreateProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public CreateProcVar(Object o, String method_name, Class[] arg_types)
		{
			super(o, method_name, arg_types);
		}
		public CreateProcVar(org.freepascal.rtl.TMethod tmethod)
		{
			super(tmethod);
		}
		public CreateProcVar() { super(); }
		public TElXMLSOAPBody invoke(short AVersion_, String ANamespaceURI_, String AName_)
		{
			TElXMLSOAPBody result = null;
			Object[] arg_arrray = new Object[3];
			arg_arrray[0] = AVersion_;
			arg_arrray[1] = ANamespaceURI_;
			arg_arrray[2] = AName_;
			Object vmt_method_result = super.invokeObjectFunc(arg_arrray);
			result = (TElXMLSOAPBody)vmt_method_result;
			return result;
		}
	}
	

	/**
	 * Same as CreateProcVar, but for the five arguments of the in-element create.
	 */
	private static final class CreateInElementProcVar extends org.freepascal.rtl.FpcBaseProcVarType
	{
		public CreateInElementProcVar(Object o, String method_name, Class[] arg_types)
		{
			super(o, method_name, arg_types);
		}
		public CreateInElementProcVar(org.freepascal.rtl.TMethod tmethod)
		{
			super(tmethod);
		}
		public CreateInElementProcVar() { super(); }
		public TElXMLSOAPBody invoke(TElXMLDOMElement ParentElement_, TElXMLDOMElement BeforeChild_, short AVersion_, String ANamespaceURI_, String AName_)
		{
			TElXMLSOAPBody result = null;
			Object[] arg_arrray = new Object[5];
			arg_arrray[0] = ParentElement_;
			arg_arrray[1] = BeforeChild_;
			arg_arrray[2] = AVersion_;
			arg_arrray[3] = ANamespaceURI_;
			arg_arrray[4] = AName_;
			Object vmt_method_result = super.invokeObjectFunc(arg_arrray);
			result = (TElXMLSOAPBody)vmt_method_result;
			return result;
		}
	}
	
}
