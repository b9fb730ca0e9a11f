/*
 * Builds property elements on TElXMLAnyType from a version, an element name and a v1.4.1 flag, all
 * passed to the base constructor. Creation through a class reference goes through create, which
 * looks up the static create__fpcvirtualclassmethod__ on the given class with a CreateProcVar and
 * invokes it.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 * Property element whose name defaults to UnsignedDataObjectProperty.
 */
public class TElXMLUnsignedDataObjectProperty extends TElXMLAnyType
{
	/**
	 * SupportedV141 defaults to false here.
	 */
	public TElXMLUnsignedDataObjectProperty(short AVersion)
	{
		super(AVersion, "UnsignedDataObjectProperty", false);
	}

	/**
	 * Takes a custom element name but, like the one-argument constructor, keeps SupportedV141
	 * false.
	 */
	public TElXMLUnsignedDataObjectProperty(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	public TElXMLUnsignedDataObjectProperty(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	/**
	 * Sets no version or name here.
	 */
	public TElXMLUnsignedDataObjectProperty()
	{

	}

	/**
	 * Ignores clazz and always builds this exact class.
	 */
	public static TElXMLUnsignedDataObjectProperty create__fpcvirtualclassmethod__(Class clazz, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLUnsignedDataObjectProperty result = null;
		result = new TElXMLUnsignedDataObjectProperty(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * Looks up create__fpcvirtualclassmethod__ on clazz by name and parameter types through a
	 * proc-var, then calls it with the remaining arguments.
	 */
	public static TElXMLUnsignedDataObjectProperty create(Class clazz, short AVersion, String AName, boolean SupportedV141)
	{
		CreateProcVar procVar = new CreateProcVar();
		TElXMLUnsignedDataObjectProperty result = null;
		// A temporary proc-var bound to clazz and the method name is deep-copied into procVar, so
		// the lookup runs again on every create call.
		new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(procVar);
		result = procVar.invoke(AVersion, AName, SupportedV141);
		return result;
	}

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

		public CreateProcVar()
		{
		}

		public final TElXMLUnsignedDataObjectProperty invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLUnsignedDataObjectProperty result = null;
			// The three arguments are boxed into an Object array, and the result is cast, so a
			// non-null result of another class throws ClassCastException.
			result = (TElXMLUnsignedDataObjectProperty)invokeObjectFunc(new Object[]{AVersion, AName, SupportedV141});
			return result;
		}
	}
}
