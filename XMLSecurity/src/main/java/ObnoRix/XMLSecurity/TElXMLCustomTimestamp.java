/*
 * Declares an abstract timestamp element whose subclasses supply the stored TSP info, the check of
 * a timestamp, and the act of timestamping through a TSP client. The one-argument checkTimestamp
 * and timestamp forward to the abstract three-argument forms with a null crypto provider manager
 * and a null provider. As a result, subclasses implement only the three-argument forms. The static
 * create binds a proc-var to the class passed as Self and the method name
 * create__fpcvirtualclassmethod__, then invokes it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElXMLCustomTimestamp extends TElXMLAdESElement
{
	public abstract TElClientTSPInfo getTimestampInfo();
	public final boolean checkTimestamp(TElClientTSPInfo Info)
	{
		boolean result = false;
		// The two nulls are passed through as they are, and the override decides what a missing
		// manager or provider means.
		result = checkTimestamp(Info, null, null);
		return result;
	}
	
	public abstract boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager CryptoProviderManager, TElCustomCryptoProvider CryptoProvider);
	public final int timestamp(TElCustomTSPClient TSPClient)
	{
		int result = 0;
		// This overload forwards in the same way as checkTimestamp, and its int result comes
		// unchanged from the override.
		result = timestamp(TSPClient, null, null);
		return result;
	}
	
	public abstract int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager CryptoProviderManager, TElCustomCryptoProvider CryptoProvider);
	public TElXMLCustomTimestamp(short AVersion)
	{
		super(AVersion);
	}
	
	public TElXMLCustomTimestamp(short AVersion, String AName)
	{
		super(AVersion, AName);
	}
	
	public TElXMLCustomTimestamp(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}
	
	/**
	 * This is the method create names, and at this abstract level it yields null.
	 */
	public static TElXMLCustomTimestamp create__fpcvirtualclassmethod__(Class Self, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLCustomTimestamp result = null;
		return result;
	}
	
	public static TElXMLCustomTimestamp create(
		Class Self, 
		short AVersion, 
		String AName, 
		boolean SupportedV141
	)
	{

		VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
		{
			TElXMLCustomTimestamp result = null;
			// Four parameter types are listed with Class first, while invoke passes only the three
			// remaining values.
			java.lang.Class[] paramTypes = new Class[4];
			paramTypes[0] = java.lang.Class.class;
			paramTypes[1] = short.class;
			paramTypes[2] = java.lang.String.class;
			paramTypes[3] = boolean.class;

			// A temporary proc-var is built from Self, the method name and the types, and then
			// copied into procVar by fpcDeepCopy before it is used.
			new VirtualClassMethodProcVar(Self, "create__fpcvirtualclassmethod__", paramTypes).fpcDeepCopy(procVar);
			result = procVar.invoke(AVersion, AName, SupportedV141);
			return result;
		}
	
	}

	private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodProcVar(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodProcVar()
		{
		}
		
		/**
		 * Boxes the three arguments in declared order and casts the returned object, so a result
		 * of any other type throws ClassCastException.
		 */
		public final TElXMLCustomTimestamp invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLCustomTimestamp result = null;
			Object[] args = new Object[3];
			args[0] = AVersion;
			args[1] = AName;
			args[2] = SupportedV141;
			result = (TElXMLCustomTimestamp)invokeObjectFunc(args);
			return result;
		}
	}
	
	
	public TElXMLCustomTimestamp() {}
}
