/*
 * Models a SOAP Header element together with a list of header block wrappers, one per child
 * element of the underlying XML element. loadFromXML binds the element through the base class,
 * then reloadBlocks frees the existing blocks and rebuilds the list from the element's children.
 * clear and Destroy both free the blocks. The static create overloads look up
 * create__fpcvirtualclassmethod__ by name on the class passed in and invoke it reflectively.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/*********************************************************************
 
               The Header element information item
 
 *********************************************************************/
public class TElXMLSOAPHeader extends TElXMLSOAPElement
{
	/**
	 * Blocks owned by this header, in the order of the child elements at the last reload; the
	 * no-argument constructor leaves it unassigned.
	 */
	ArrayList FBlocks;

	/**
	 * Frees every block before emptying the list, so any block obtained from getBlock is released
	 * by clear, reloadBlocks or Destroy.
	 */
	final void clearBlocks()
	{
		int i = 0;
		int i1 = FBlocks.getCount() - 1;

		for (i = 0; i <= i1; i++)
		{
			((TElXMLSOAPHeaderBlock) (FBlocks.getItem(i))).Free();
			FBlocks.setItem(i, null);
		}

		((java.util.ArrayList)this.FBlocks).clear();
	}

	public final TElXMLSOAPHeaderBlock getBlock(int Index)
	{
		TElXMLSOAPHeaderBlock result = null;

		// Valid indices run from 0 to getBlockCount() - 1; with 3 blocks, both -1 and 3 raise
		// EElXMLSOAPError.
		if ((Index < 0) || (FBlocks.getCount() <= Index))
		{
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		}

		result = (TElXMLSOAPHeaderBlock) (FBlocks.getItem(Index));

		return result;
	}

	public final int getBlockCount()
	{
		int result = 0;

		result = FBlocks.getCount();

		return result;
	}

	public TElXMLSOAPHeader(short AVersion, String ANamespaceURI)
	{
		super(AVersion, ANamespaceURI, "Header");
		FBlocks = new ArrayList();
	}

	public TElXMLSOAPHeader(short AVersion, String ANamespaceURI, String AName)
	{
		super(AVersion, ANamespaceURI, AName);
		FBlocks = new ArrayList();
	}

	public TElXMLSOAPHeader(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
	{
		super(ParentElement, null, AVersion, ANamespaceURI, "Header");
		FBlocks = new ArrayList();
	}

	public TElXMLSOAPHeader(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		FBlocks = new ArrayList();
	}

	public TElXMLSOAPHeader()
	{
	}

	@Override
	public void Destroy()
	{
		// clear runs first because clearBlocks still needs FBlocks to reach and free each block
		// before the list itself is freed.
		clear();
		Object[] tempVar = new Object[]{FBlocks};
		SBUtils.freeAndNil(tempVar);
		FBlocks = (ArrayList)tempVar[0];
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		clearBlocks();
	}

	public final void reloadBlocks()
	{
		TElXMLDOMNode Node = null;
		// Old blocks are freed before the check on FXMLElement, so a failed reload still leaves
		// the header with no blocks.
		clearBlocks();
		Node = super.FXMLElement;
		if (this.FXMLElement != null)
		{
			Node = Node.getFirstChild();
			while (Node != null)
			{
				// element nodes only
				if (Node.getNodeType() == 1)
				{
					loadBlockFromXML((TElXMLDOMElement) Node);
				}
				Node = Node.getNextSibling();
			}
		}
		else
		{
			throw new EElXMLSOAPError(729103, "Header element is not loaded");
		}
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// The base load must run first so FXMLElement is set before reloadBlocks reads it.
		super.loadFromXML(Element);
		reloadBlocks();
	}

	public final TElXMLSOAPHeaderBlock loadBlockFromXML(TElXMLDOMElement Element)
	{
		TElXMLSOAPHeaderBlock result = null;

		// The block shares this header's namespace URI; called directly, this appends one more
		// block without clearing the existing ones.
		result = new TElXMLSOAPHeaderBlock(super.FNamespaceURI);
		try
		{
			result.loadFromXML(Element);
			// The block joins the list only after its own load succeeds; on failure it is freed
			// and the exception rethrown, so the list never holds a half-loaded block.
			FBlocks.add(result);
		}
		catch (java.lang.Throwable e)
		{
			Object[] tempVar = new Object[]{result};
			SBUtils.freeAndNil(tempVar);
			result = (TElXMLSOAPHeaderBlock)tempVar[0];
			throw e;
		}

		return result;
	}

	/**
	 * Wraps a named method reference; invoke packs the three arguments into an array and casts the
	 * returned object to the header type.
	 */
	private static final class VirtualCreateProc4 extends FpcBaseProcVarType
	{
		public VirtualCreateProc4(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProc4(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProc4()
		{
		}

		public final TElXMLSOAPHeader invoke(short AVersion, String ANamespaceURI, String AName)
		{
			TElXMLSOAPHeader result = null;
			Object[] args = new Object[3];
			Object[] args1 = args;
			args1[0] = AVersion;
			args1[1] = ANamespaceURI;
			args1[2] = AName;
			result = (TElXMLSOAPHeader)invokeObjectFunc(args);
			return result;
		}
	}

	// dispatches to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLSOAPHeader create(Class<? extends TElXMLSOAPHeader> cls, short AVersion, String ANamespaceURI, String AName)
	{
		VirtualCreateProc4 proc = new VirtualCreateProc4();
		TElXMLSOAPHeader result = null;
		// Four types are given because the target method also takes the class as its first
		// parameter, ahead of the three values passed to invoke.
		Class[] argTypes = new Class[4];
		argTypes[0] = Class.class;
		argTypes[1] = short.class;
		argTypes[2] = String.class;
		argTypes[3] = String.class;
		new VirtualCreateProc4(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		result = proc.invoke(AVersion, ANamespaceURI, AName);
		return result;
	}

	private static final class VirtualCreateProc6 extends FpcBaseProcVarType
	{
		public VirtualCreateProc6(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualCreateProc6(TMethod meth)
		{
			super(meth);
		}

		public VirtualCreateProc6()
		{
		}

		public final TElXMLSOAPHeader invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
		{
			TElXMLSOAPHeader result = null;
			Object[] args = new Object[5];
			Object[] args1 = args;
			args1[0] = ParentElement;
			args1[1] = BeforeChild;
			args1[2] = AVersion;
			args1[3] = ANamespaceURI;
			args1[4] = AName;
			result = (TElXMLSOAPHeader)invokeObjectFunc(args);
			return result;
		}
	}

	// dispatches to create__fpcvirtualclassmethod__ of the given class
	public static TElXMLSOAPHeader create(Class<? extends TElXMLSOAPHeader> cls, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		VirtualCreateProc6 proc = new VirtualCreateProc6();
		TElXMLSOAPHeader result = null;
		// As in the other overload, the leading Class entry matches the cls parameter of the
		// target method.
		Class[] argTypes = new Class[6];
		argTypes[0] = Class.class;
		argTypes[1] = TElXMLDOMElement.class;
		argTypes[2] = TElXMLDOMElement.class;
		argTypes[3] = short.class;
		argTypes[4] = String.class;
		argTypes[5] = String.class;
		new VirtualCreateProc6(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(proc);
		result = proc.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
		return result;
	}

	/**
	 * The base implementation ignores cls and always builds a plain TElXMLSOAPHeader.
	 */
	public static TElXMLSOAPHeader create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPHeader> cls, short AVersion, String ANamespaceURI, String AName)
	{
		TElXMLSOAPHeader result = null;
		result = new TElXMLSOAPHeader(AVersion,  ANamespaceURI,  AName);
		return result;
	}

	/**
	 * Passes both parent and BeforeChild through, so the new header is placed by the five-argument
	 * constructor rather than the default "Header" name.
	 */
	public static TElXMLSOAPHeader create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPHeader> cls, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		TElXMLSOAPHeader result = null;
		result = new TElXMLSOAPHeader(ParentElement,  BeforeChild,  AVersion,  ANamespaceURI,  AName);
		return result;
	}
}
