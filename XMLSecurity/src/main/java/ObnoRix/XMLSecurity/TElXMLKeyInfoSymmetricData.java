/*
 * Keeps a symmetric key material object as key-info data, built either without a provider or tied
 * to a crypto provider manager and provider. Each static create overload builds a proc-var bound
 * to the given class, the method name create__fpcvirtualclassmethod__ and a parameter type list,
 * then calls it; that method runs the matching constructor. Each non-default constructor makes the
 * key object after the parent constructor has run, and Destroy frees it before the parent
 * teardown.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricKeyMaterial;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLKeyInfoSymmetricData extends TElXMLKeyInfoData 
{
	
	/**
	 * Set by both argument-taking constructors; the parameterless constructor leaves it null, and
	 * Destroy frees whatever object it holds at that point.
	 */
	protected TElSymmetricKeyMaterial FKey;
	public TElSymmetricKeyMaterial getKey()
	{
		return FKey;
	}
	public void setKey(TElSymmetricKeyMaterial Value)
	{
		FKey = Value;
	}
	
	/**
	 * Proc-var target for create(c, OwnResources); c is not read here, so the result is always
	 * this exact class.
	 */
	public static TElXMLKeyInfoSymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoSymmetricData> c, boolean OwnResources)
	{
		TElXMLKeyInfoSymmetricData result = null;
		result = new TElXMLKeyInfoSymmetricData(OwnResources);
		return result;
	}
	
	private static final class CreateOwnResourcesProcVar extends FpcBaseProcVarType
	{
		public CreateOwnResourcesProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateOwnResourcesProcVar(TMethod meth)
		{
			super(meth);
		}
		public CreateOwnResourcesProcVar()
		{
		}
		/**
		 * Boxes the flag into the argument array and casts the returned object back to this type.
		 */
		public final TElXMLKeyInfoSymmetricData invoke(boolean OwnResources)
		{
			TElXMLKeyInfoSymmetricData result = null;
			Object[] args = new Object[1];
			args[0] = OwnResources;
			result = (TElXMLKeyInfoSymmetricData)invokeObjectFunc(args);
			return result;
		}
	}
	
	public static TElXMLKeyInfoSymmetricData create(Class<? extends TElXMLKeyInfoSymmetricData> c, boolean OwnResources)
	{
		CreateOwnResourcesProcVar pv = new CreateOwnResourcesProcVar();
		TElXMLKeyInfoSymmetricData result = null;
		((CreateOwnResourcesProcVar)(new CreateOwnResourcesProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class}))).fpcDeepCopy(pv);
		result = pv.invoke(OwnResources);
		return result;
	}
	
	/**
	 * Proc-var target for the provider overload of create; as in the simpler overload, c is
	 * ignored.
	 */
	public static TElXMLKeyInfoSymmetricData create__fpcvirtualclassmethod__(Class<? extends TElXMLKeyInfoSymmetricData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElXMLKeyInfoSymmetricData result = null;
		result = new TElXMLKeyInfoSymmetricData(AOwnResources, Manager, Prov);
		return result;
	}
	
	private static final class CreateWithProviderProcVar extends FpcBaseProcVarType
	{
		public CreateWithProviderProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public CreateWithProviderProcVar(TMethod meth)
		{
			super(meth);
		}
		public CreateWithProviderProcVar()
		{
		}
		public final TElXMLKeyInfoSymmetricData invoke(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
		{
			TElXMLKeyInfoSymmetricData result = null;
			Object[] args = new Object[3];
			args[0] = AOwnResources;
			args[1] = Manager;
			args[2] = Prov;
			result = (TElXMLKeyInfoSymmetricData)invokeObjectFunc(args);
			return result;
		}
	}
	
	public static TElXMLKeyInfoSymmetricData create(Class<? extends TElXMLKeyInfoSymmetricData> c, boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		CreateWithProviderProcVar pv = new CreateWithProviderProcVar();
		TElXMLKeyInfoSymmetricData result = null;
		((CreateWithProviderProcVar)(new CreateWithProviderProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class, boolean.class, TElCustomCryptoProviderManager.class, TElCustomCryptoProvider.class}))).fpcDeepCopy(pv);
		result = pv.invoke(AOwnResources, Manager, Prov);
		return result;
	}
	
	public void Destroy()
	{
		// freeAndNil works on a one-element array so it can change the slot; the value left in
		// os[0] is written back to FKey.
		Object[] os = new Object[] {FKey};
		SBUtils.freeAndNil(os);
		FKey = (TElSymmetricKeyMaterial)os[0];
		super.Destroy();
	}
	
	public TElXMLKeyInfoSymmetricData()
	{
	}
	
	public TElXMLKeyInfoSymmetricData(boolean OwnResources)
	{
		super(OwnResources);
		// Key material with no provider manager given.
		FKey = new TElSymmetricKeyMaterial(null);
	}
	
	public TElXMLKeyInfoSymmetricData(boolean AOwnResources, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		super(AOwnResources, Manager, Prov);
		// Key material uses the same manager and provider passed to the parent constructor.
		FKey = new TElSymmetricKeyMaterial(Manager, Prov);
	}
	

}
