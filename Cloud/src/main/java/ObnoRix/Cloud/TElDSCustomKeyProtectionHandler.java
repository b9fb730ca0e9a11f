/*
 * Base key protection handler whose methods are empty defaults: no OID or description, an empty
 * save and key, no key available, and no-op load, setKey, reset and clearCache. Subclasses
 * override these, and createInstance returns a new object of the overriding type. The static
 * create invokes create__fpcvirtualclassmethod__ for a given class and returns what that call
 * builds.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElDSCustomKeyProtectionHandler extends TSBBaseObject 
{
	protected byte[] FKey;
	
	public byte[] getOID()   
	{
		byte[] result = new byte[0];
		result = SBUtils.emptyArray();
		return result;
	}
	
	public String getDescription()  
	{
		String result = "";
		result = SBStrUtils.EmptyString;
		return result;
	}
	
	public void load(byte[] Buffer)  
	{
	}
	
	public byte[] save()  
	{
		byte[] result = new byte[0];
		result = SBUtils.emptyArray();
		return result;
	}
	
	public TElDSCustomKeyProtectionHandler createInstance()  
	{
		TElDSCustomKeyProtectionHandler result = new TElDSCustomKeyProtectionHandler();
		return result;
	}
	
	public byte[] getKey() 
	{
		byte[] result = new byte[0];
		result = SBUtils.emptyArray();
		return result;
	}
	
	public void setKey(byte[] Key) 
	{
	}
	
	public void reset()  
	{
	}
	
	public boolean keyAvailable() 
	{
		boolean result = false;
		result = false;
		return result;
	}
	
	public void clearCache()  
	{
	}
	
	/**
	 * This base version ignores cls and returns a plain TElDSCustomKeyProtectionHandler.
	 */
	public static TElDSCustomKeyProtectionHandler create__fpcvirtualclassmethod__(Class<? extends TElDSCustomKeyProtectionHandler> cls){ 
		TElDSCustomKeyProtectionHandler res = new TElDSCustomKeyProtectionHandler();
		return res;
	}
	
	
	
	/**
	 * Procedure-variable wrapper that calls a bound zero-argument function and casts its result to
	 * the handler type.
	 */
	private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class [] argTypes){ super(inst, methodName, argTypes); }
		public VirtualClassMethodProcVar(TMethod meth){ super(meth); }
		public VirtualClassMethodProcVar(){ super(); }
		public final TElDSCustomKeyProtectionHandler invoke(){
			TElDSCustomKeyProtectionHandler result = null;
			final Object[] args = new Object[0];
			result = (TElDSCustomKeyProtectionHandler)invokeObjectFunc(args);
			return result;
		}
	}
	
	
	
	/**
	 * Binds a procedure variable to cls and the method name create__fpcvirtualclassmethod__ with a
	 * single Class parameter, copies it into pv and invokes it, then returns that call's result.
	 */
	public static TElDSCustomKeyProtectionHandler create(Class<? extends TElDSCustomKeyProtectionHandler> cls){ 
		VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
		Object res = null;
		new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).fpcDeepCopy(pv);
		res = pv.invoke();
		return (TElDSCustomKeyProtectionHandler)res;
	}
	
	
	
	public TElDSCustomKeyProtectionHandler() 
	{
    	this.FKey = SBUtils.emptyArray();
    }
	
}
