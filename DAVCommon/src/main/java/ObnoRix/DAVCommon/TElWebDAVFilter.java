/*
 * Represents a named WebDAV filter node linked to an optional parent, forming a chain that
 * getFullPath walks upward to build a slash-separated path. The base class reports itself as not
 * empty and has no XML form of its own. Subclasses supply isEmpty, loadFromXML and saveToXML.
 * create builds an instance through a reflective call to a static factory method named on the
 * given class.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * WebDAV Filter class.
 */
public class TElWebDAVFilter extends TSBBaseObject {
	/**
	 * Filter's parent.
	 */
	protected TElWebDAVFilter FParent;

	/**
	 * Filter's name.
	 */
	protected String FName;

	/**
	 * The path is built by prepending names while walking from this filter up to the root,
	 * skipping null or empty names. For example, an unnamed root, then "a", then "b" gives "/a/b",
	 * and a chain with no names gives an empty string.
	 */
	public final String getFullPath() {
		String result = "";
		TElWebDAVFilter F = null;
		result = SBStrUtils.EmptyString;
		F = this;
		while (F!= null) {
			if ((F.getName() != null ? F.getName().length() : 0) > 0) {
				result = "/" + F.getName() + result;
			}
			F = F.getParent();
		}
		return result;
	}

	/**
	 * The base version always answers false. getEmpty reports whatever an override returns.
	 */
	protected boolean isEmpty() {
		boolean result = false;
		result = false;
		return result;
	}

	public TElWebDAVFilter(TElWebDAVFilter Parent) {
		super();
		FParent = Parent;
		FName = SBStrUtils.EmptyString;
	}

	@Override
	public void Destroy() {
		String[] tempVar = new String[1];
		tempVar[0] = FName;
		SBUtils.releaseString(tempVar);
		FName = tempVar[0];
		super.Destroy();
	}

	/**
	 * In the base class this always throws EElWebDAVError, so a subclass must override it before
	 * filters can be read from XML.
	 */
	public boolean loadFromXML(TElXMLDOMElement Element) {
		boolean result = false;
		throw new EElWebDAVError("Not implemented");
	}

	public void saveToXML(TElXMLDOMElement Element) {
		throw new EElWebDAVError("Not implemented");
	}

	public TElWebDAVFilter getParent() {
		TElWebDAVFilter result = null;
		result = FParent;
		return result;
	}

	public void setParent(TElWebDAVFilter Value) {
		FParent = Value;
	}

	public String getName() {
		String result = "";
		result = FName;
		return result;
	}

	public void setName(String Value) {
		FName = Value;
	}

	public boolean getEmpty() {
		boolean result = false;
		result = isEmpty();
		return result;
	}

	/**
	 * Unlike the other constructor, this one leaves FParent and FName null. getFullPath skips a
	 * null name.
	 */
	public TElWebDAVFilter() {}

	/**
	 * The class argument is not used, so this base factory always returns a plain TElWebDAVFilter
	 * attached to Parent.
	 */
	public static TElWebDAVFilter create__fpcvirtualclassmethod__(Class<? extends TElWebDAVFilter> c,
			TElWebDAVFilter Parent) {
		TElWebDAVFilter result = new TElWebDAVFilter(Parent);
		return result;
	}

	/**
	 * Creates a filter by calling the virtual class constructor of the given class through reflection.
	 */
	public static TElWebDAVFilter create(Class<? extends TElWebDAVFilter> c, TElWebDAVFilter Parent) {
		// The method is looked up by name on c with a Class parameter and a TElWebDAVFilter
		// parameter. It is then copied into pv, and pv is invoked with Parent as its only
		// argument.
		CreateProcVar pv = new CreateProcVar();
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = TElWebDAVFilter.class;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElWebDAVFilter result = pv.invoke(Parent);
		return result;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth) {
			super(meth);
		}

		public CreateProcVar() {}

		/**
		 * The reflective result is cast to TElWebDAVFilter, so the target method must return that
		 * type or a subclass.
		 */
		public final TElWebDAVFilter invoke(TElWebDAVFilter Parent) {
			TElWebDAVFilter result = null;
			Object[] args = new Object[1];
			args[0] = Parent;
			result = (TElWebDAVFilter) invokeObjectFunc(args);
			return result;
		}
	}

}
