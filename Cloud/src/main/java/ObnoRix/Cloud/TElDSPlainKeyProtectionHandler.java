/*
 * Stores a key without protection: the same byte array serves as the saved form and as the key.
 * load and setKey keep a copy of their input, while save and getKey return the stored array
 * itself. There is no cache separate from the data, so clearCache does nothing, and keyAvailable
 * reports true even when the data is empty. Its OID is the PKCS#7 data type, so the factory's
 * createInstance selects it for that OID.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBPKCS7;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElDSPlainKeyProtectionHandler extends TElDSCustomKeyProtectionHandler
{
	
	
	protected byte[] FData;
	
	public TElDSPlainKeyProtectionHandler()
	{
		super();
		FData = SBUtils.emptyArray();
	}
	
	/**
	 * Releases the stored key bytes before the base class is destroyed.
	 */
	public void Destroy()
	{
		byte[][] DataRef = new byte[][] { FData };
		SBUtils.releaseArray(DataRef);
		(FData) = DataRef[0];
		super.Destroy();
	}
	
	public byte[] getOID()
	{
		byte[] result = new byte[0];
		result = TByteArrayConst.assign(SBPKCS7.SB_OID_PKCS7_DATA);
		return result;
	}
	
	public String getDescription()
	{
		String result = "";
		result = "Plain key container handler";
		return result;
	}
	
	public TElDSCustomKeyProtectionHandler createInstance()
	{
		TElDSCustomKeyProtectionHandler result = null;
		TElDSPlainKeyProtectionHandler ph;
		ph = null;
		ph = new TElDSPlainKeyProtectionHandler();
		result = ph;
		return result;
	}
	
	public void load(byte[] Buffer)
	{
		// reset only empties FData, so the copy below replaces it entirely.
		this.reset();
		(FData) = SBUtils.cloneArray(Buffer);
	}
	
	public byte[] save()
	{
		byte[] result = new byte[0];
		result = FData;
		return result;
	}
	
	/**
	 * Returns the stored array itself, so a caller that changes it also changes what save returns.
	 */
	public byte[] getKey()
	{
		byte[] result = new byte[0];
		result = FData;
		return result;
	}
	
	public void setKey(byte[] Key)
	{
		(FData) = SBUtils.cloneArray(Key);
	}
	
	public void reset()
	{
		(FData) = new byte[0];
	}
	
	/**
	 * Always true, even after reset has emptied the data.
	 */
	public boolean keyAvailable()
	{
		boolean result = false;
		result = true;
		return result;
	}
	
	public void clearCache()
	{
	}
	
	public static TElDSPlainKeyProtectionHandler create__fpcvirtualclassmethod__(Class c)
	{
		TElDSPlainKeyProtectionHandler result = null;
		TElDSPlainKeyProtectionHandler ph;
		ph = null;
		ph = new TElDSPlainKeyProtectionHandler();
		result = ph;
		return result;
	}
	
	public static TElDSPlainKeyProtectionHandler create(Class c)
	{
		TElDSPlainKeyProtectionHandler result = null;
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		pv = new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class });
		result = pv.invoke();
		return result;
	}
	
	private final static class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object Self_In, String Name_In, Class[] Args_In)
		{
			super(Self_In, Name_In, Args_In);
		}
		
		public VirtualCreateProcVar(TMethod proc_in)
		{
			super(proc_in);
		}
		
		public VirtualCreateProcVar()
		{}
		
		public final TElDSPlainKeyProtectionHandler invoke()
		{
			TElDSPlainKeyProtectionHandler result = null;
			Object[] invoke_args = new Object[0];
			result = (TElDSPlainKeyProtectionHandler) (Object) invokeObjectFunc(invoke_args);
			return result;
		}
	}

}
