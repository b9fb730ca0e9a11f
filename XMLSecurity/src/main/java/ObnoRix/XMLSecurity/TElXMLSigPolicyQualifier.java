/*
 * Declares a signature policy qualifier whose content and XML handling all come from the inherited
 * any-type base, with SigPolicyQualifier as its default name. The constructors only choose the
 * name and flag passed to the base. create builds an instance by binding
 * create__fpcvirtualclassmethod__ by name on the given class and invoking it.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSigPolicyQualifier extends TElXMLAnyType
{
	public TElXMLSigPolicyQualifier(short AVersion)
	{
		super(AVersion, "SigPolicyQualifier", false);
	}

	/**
	 * Uses the given name and passes false for the flag.
	 */
	public TElXMLSigPolicyQualifier(short AVersion, String AName)
	{
		super(AVersion, AName, false);
	}

	public TElXMLSigPolicyQualifier(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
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
		public CreateProcVar() {}
		public final TElXMLSigPolicyQualifier invoke(short AVersion, String AName,
			boolean SupportedV141)
		{
			TElXMLSigPolicyQualifier result = null;
			Object[] args = new Object[3];
			Object[] argsAlias = args;
			argsAlias[0] = AVersion;
			argsAlias[1] = AName;
			argsAlias[2] = SupportedV141;
			result = (TElXMLSigPolicyQualifier)this.invokeObjectFunc(args);
			return result;
		}
	}

	public static TElXMLSigPolicyQualifier create__fpcvirtualclassmethod__(Class this_,
		short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSigPolicyQualifier result = null;
		result = new TElXMLSigPolicyQualifier(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * The parameter type list mirrors create__fpcvirtualclassmethod__, whose first parameter is
	 * the class; invoke then supplies the three remaining values.
	 */
	public static TElXMLSigPolicyQualifier create(Class this_, short AVersion, String AName,
		boolean SupportedV141)
	{
		CreateProcVar procVar = new CreateProcVar();
		TElXMLSigPolicyQualifier result = null;
		Class[] argTypes = new Class[4];
		Class[] argTypesAlias = argTypes;
		argTypesAlias[0] = Class.class;
		argTypesAlias[1] = short.class;
		argTypesAlias[2] = String.class;
		argTypesAlias[3] = boolean.class;
		new CreateProcVar(this_, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		result = procVar.invoke(AVersion, AName, SupportedV141);
		return result;
	}

  /**
   * Sets no name and relies on the base no-argument constructor.
   */
  public TElXMLSigPolicyQualifier() {}
}
