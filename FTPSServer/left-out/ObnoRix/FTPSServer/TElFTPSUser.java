/*
 * Describes an FTPS user that adds a base path and separate incoming and outgoing speed limits to
 * the base user record. getData writes name, password, base path, incoming limit and outgoing
 * limit into a byte buffer, and setData reads them back in the same order, so the two must change
 * together. The public setters call checkLocked before assigning. The static addUser variants
 * build a user and register it with a TElUsers collection. create reaches the constructor through
 * a proc-var bound to a class and a method name.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElFTPSUser extends TElCustomUser
{
	protected String FBasePath;
	protected int FOutgoingSpeedLimit;
	protected int FIncomingSpeedLimit;
	public void getData(byte[][] Buffer, int[] Size)
	{
		int Offset = 0;
		// Each string counts 2 bytes per character, with null counting as 0, plus the constants 12
		// and 8. Example: name "bob", password "pw" and base path "/srv" give 6+12+4+8+8 = 38.
		Size[0] = (super.FName == null ? 0 : super.FName.length())*2+12+(super.FPassword == null ? 0 : super.FPassword.length())*2+(FBasePath == null ? 0 : FBasePath.length())*2+8;
		byte[] buf = Buffer[0];
		int len1 = (buf != null ? buf.length : 0);
		// Writes only when the buffer is at least as long as the computed size. A shorter
		// buffer gets no data, only Size[0], so a caller can pass an empty buffer to learn
		// the size.
		if (len1 >= Size[0])
		{
			Offset = 0;
			// Each write goes through one-element holders so writeStr or writeInt can hand back
			// the buffer and the advanced offset. Both are copied back before the next field,
			// whose position depends on them.
			byte[][] __Ref1Tmp_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(__Ref1Tmp_Buffer,0);
			byte[][] __Ref1Tmp = __Ref1Tmp_Buffer;
			__Ref1Tmp[0] = Buffer[0];
			int[] __Ref2Tmp_Offset = new int[1];
			__Ref2Tmp_Offset[0] = Offset;
			((TElCustomUser)this).writeStr(__Ref1Tmp,__Ref2Tmp_Offset,super.FName);
			Buffer[0] = __Ref1Tmp[0];
			Offset = __Ref2Tmp_Offset[0];
			byte[][] __Ref3Tmp_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(__Ref3Tmp_Buffer,0);
			byte[][] __Ref3Tmp = __Ref3Tmp_Buffer;
			__Ref3Tmp[0] = Buffer[0];
			int[] __Ref4Tmp_Offset = new int[1];
			__Ref4Tmp_Offset[0] = Offset;
			((TElCustomUser)this).writeStr(__Ref3Tmp,__Ref4Tmp_Offset,super.FPassword);
			Buffer[0] = __Ref3Tmp[0];
			Offset = __Ref4Tmp_Offset[0];
			byte[][] __Ref5Tmp_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(__Ref5Tmp_Buffer,0);
			byte[][] __Ref5Tmp = __Ref5Tmp_Buffer;
			__Ref5Tmp[0] = Buffer[0];
			int[] __Ref6Tmp_Offset = new int[1];
			__Ref6Tmp_Offset[0] = Offset;
			((TElCustomUser)this).writeStr(__Ref5Tmp,__Ref6Tmp_Offset,FBasePath);
			Buffer[0] = __Ref5Tmp[0];
			Offset = __Ref6Tmp_Offset[0];
			byte[][] __Ref7Tmp_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(__Ref7Tmp_Buffer,0);
			byte[][] __Ref7Tmp = __Ref7Tmp_Buffer;
			__Ref7Tmp[0] = Buffer[0];
			int[] __Ref8Tmp_Offset = new int[1];
			__Ref8Tmp_Offset[0] = Offset;
			((TElCustomUser)this).writeInt(__Ref7Tmp,__Ref8Tmp_Offset,getIncomingSpeedLimit());
			Buffer[0] = __Ref7Tmp[0];
			Offset = __Ref8Tmp_Offset[0];
			byte[][] __Ref9Tmp_Buffer = new byte[1][];
			system.fpc_initialize_array_dynarr(__Ref9Tmp_Buffer,0);
			byte[][] __Ref9Tmp = __Ref9Tmp_Buffer;
			__Ref9Tmp[0] = Buffer[0];
			int[] __Ref10Tmp_Offset = new int[1];
			__Ref10Tmp_Offset[0] = Offset;
			((TElCustomUser)this).writeInt(__Ref9Tmp,__Ref10Tmp_Offset,getOutgoingSpeedLimit());
			Buffer[0] = __Ref9Tmp[0];
			Offset = __Ref10Tmp_Offset[0];
		}
	}
	
	/**
	 * Reads from offset 0 in the order getData writes, and each read advances the shared offset.
	 * Fields are assigned directly, so checkLocked is not called.
	 */
	public void setData(byte[] Value, int Size)
	{
		int Offset = 0;
		Offset = 0;
		int[] __Ref11Tmp_Offset = new int[1];
		__Ref11Tmp_Offset[0] = Offset;
		super.FName = ((TElCustomUser)this).readStr(Value,__Ref11Tmp_Offset);
		Offset = __Ref11Tmp_Offset[0];
		int[] __Ref12Tmp_Offset = new int[1];
		__Ref12Tmp_Offset[0] = Offset;
		super.FPassword = ((TElCustomUser)this).readStr(Value,__Ref12Tmp_Offset);
		Offset = __Ref12Tmp_Offset[0];
		int[] __Ref13Tmp_Offset = new int[1];
		__Ref13Tmp_Offset[0] = Offset;
		FBasePath = ((TElCustomUser)this).readStr(Value,__Ref13Tmp_Offset);
		Offset = __Ref13Tmp_Offset[0];
		int[] __Ref14Tmp_Offset = new int[1];
		__Ref14Tmp_Offset[0] = Offset;
		FIncomingSpeedLimit = ((TElCustomUser)this).readInt(Value,__Ref14Tmp_Offset);
		Offset = __Ref14Tmp_Offset[0];
		int[] __Ref15Tmp_Offset = new int[1];
		__Ref15Tmp_Offset[0] = Offset;
		FOutgoingSpeedLimit = ((TElCustomUser)this).readInt(Value,__Ref15Tmp_Offset);
		Offset = __Ref15Tmp_Offset[0];
	}
	
	/**
	 * If checkLocked throws, the old value stays in place.
	 */
	public final void setBasePath(String Value)
	{
		((TElCustomUser)this).checkLocked();
		FBasePath = Value;
	}
	
	public final void setOutgoingSpeedLimit(int Value)
	{
		((TElCustomUser)this).checkLocked();
		FOutgoingSpeedLimit = Value;
	}
	
	public final void setIncomingSpeedLimit(int Value)
	{
		((TElCustomUser)this).checkLocked();
		FIncomingSpeedLimit = Value;
	}
	
	/**
	 * The new user has a null base path and both limits at 0 until set elsewhere.
	 */
	public static void addUser(Class<? extends TElFTPSUser> c, TElUsers Users, String UserName, String Password)
	{
		Object o = null;
		TElFTPSUser User = new TElFTPSUser(UserName);
		((TElCustomUser)User).setPassword(Password);
		Users.addUser(User);
	}
	
	public static void addUser(Class<? extends TElFTPSUser> c, TElUsers Users, String UserName, String Password, String BasePath)
	{
		Object o = null;
		TElFTPSUser User = new TElFTPSUser(UserName);
		((TElCustomUser)User).setPassword(Password);
		// Assigned directly to the field, so checkLocked is not consulted here.
		User.FBasePath = BasePath;
		Users.addUser(User);
	}
	
	public static void addUser(Class<? extends TElFTPSUser> c, TElUsers Users, String UserName, String Password, String BasePath, int OutgoingSpeedLimit, int IncomingSpeedLimit)
	{
		Object o = null;
		TElFTPSUser User = new TElFTPSUser(UserName);
		((TElCustomUser)User).setPassword(Password);
		User.FBasePath = BasePath;
		User.FOutgoingSpeedLimit = OutgoingSpeedLimit;
		User.FIncomingSpeedLimit = IncomingSpeedLimit;
		Users.addUser(User);
	}
	
	public String getBasePath()
	{
		String result = "";
		result = FBasePath;
		return result;
	}
	
	public int getOutgoingSpeedLimit()
	{
		int result = 0;
		result = FOutgoingSpeedLimit;
		return result;
	}
	
	public int getIncomingSpeedLimit()
	{
		int result = 0;
		result = FIncomingSpeedLimit;
		return result;
	}
	
	public TElFTPSUser(String UserName)
	{
		super(UserName);
	}
	
	/**
	 * No name is passed to the base class. The base path stays null and both limits 0.
	 */
	public TElFTPSUser()
	{
	}
	
	public static TElFTPSUser create__fpcvirtualclassmethod__(Class<? extends TElFTPSUser> c, String UserName)
	{
		Object o = null;
		TElFTPSUser result = new TElFTPSUser(UserName);
		return result;
	}
	
	/**
	 * Binds a proc-var to c and the method name create__fpcvirtualclassmethod__, copies it into
	 * pv, and calls it with UserName. The shown target returns a new TElFTPSUser for that name.
	 */
	public static TElFTPSUser create(Class<? extends TElFTPSUser> c, String UserName)
	{
		__fpc_virtualclassmethod_pv_t277 pv = new __fpc_virtualclassmethod_pv_t277();
		Object o = null;
		Class[] argTypes = new Class[2];
		Class[] argTypes__1 = argTypes;
		argTypes__1[0] = Class.class;
		argTypes__1[1] = String.class;
		new __fpc_virtualclassmethod_pv_t277(c,"create__fpcvirtualclassmethod__",argTypes).fpcDeepCopy(pv);
		TElFTPSUser result = pv.invoke(UserName);
		return result;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Proc-var wrapper whose invoke packs UserName into an object array and casts the bound call's
	 * result to TElFTPSUser.
	 */
	private static final class __fpc_virtualclassmethod_pv_t277 extends FpcBaseProcVarType
	{
		public __fpc_virtualclassmethod_pv_t277(Object inst, String methodName, Class[] argTypes)
		{
			super(inst,methodName,argTypes);
		}
		
		public __fpc_virtualclassmethod_pv_t277(TMethod meth)
		{
			super(meth);
		}
		
		public __fpc_virtualclassmethod_pv_t277()
		{
			super();
		}
		
		public final TElFTPSUser invoke(String UserName)
		{
			TElFTPSUser result = null;
			Object[] os = new Object[1];
			os[0] = UserName;
			result = (TElFTPSUser)invokeObjectFunc(os);
			return result;
		}
		
	}
	
}
