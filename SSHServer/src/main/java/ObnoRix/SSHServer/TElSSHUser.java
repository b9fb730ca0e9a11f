/*
 * Extends the base user with an SSH public key and a base path, and serializes both together with
 * the name and password. getData is a two-phase call: it always reports the needed size in
 * Size[0], and it fills the buffer only when the buffer is large enough. setData reads the same
 * layout back in the same order: name, password, base path, key length, then key bytes. The user
 * frees its key in Destroy, and the setters and addUser store the caller's key object itself. A
 * key is accepted when its SHA-1 fingerprint string matches the stored key's.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomUser;
import ObnoRix.Base.TElUsers;
import ObnoRix.Base.TSBEOLMarker;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSHCommon.TElSSHKey;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * SSH server user
 */
public class TElSSHUser extends TElCustomUser
{
	protected TElSSHKey FSSHKey;
	protected String FBasePath;
	
	public TElSSHUser(String UserName)
	{
		super(UserName);
		
	}
	
	@Override
	public void Destroy()
	{
		Object [] keyRef = new Object [] {FSSHKey};
		SBUtils.freeAndNil(keyRef);
		FSSHKey = (TElSSHKey) keyRef[0];
		super.Destroy();
	}
	
	public void getData(byte [][] Buffer, int [] Size)
	{
		TSBInteger KeySize = new TSBInteger();
		int Offset;
		byte [] KeyBuffer =
		{ };
		
		Offset = 0;
		TSBInteger.assign(0).fpcDeepCopy(KeySize);
		
		// First pass: savePublicKey is called with an empty buffer so that it only fills KeySize,
		// which sizes the second call.
		if (this.FSSHKey != null)
		{
			byte [][] KeyBufferRef = new byte [1][];
			system.fpc_initialize_array_dynarr(KeyBufferRef, 0);
			KeyBufferRef[0] = KeyBuffer;
			SBUtils.setLength(KeyBufferRef, 0);
			KeyBuffer = KeyBufferRef[0];
			this.FSSHKey.savePublicKey(KeyBuffer, KeySize, TSBEOLMarker.emCRLF);
		}
		
		int strLen1 = 0;
		if ((FBasePath == null ? 0 : (FBasePath.length())) > 0)
			strLen1 = FBasePath.length();
		int strLen2 = 0;
		if ((FPassword == null ? 0 : (FPassword.length())) > 0)
			strLen2 = FPassword.length();
		int strLen3 = 0;
		if ((FName == null ? 0 : (FName.length())) > 0)
			strLen3 = FName.length();
		
		// Each character counts two bytes. For example, name "bob", password "pw", an empty base
		// path and no key give 6 + 12 + 4 + 0 + 4 + 0 = 26.
		Size[0] = TSBInteger.assign(TSBInteger.plus((strLen3 << 1)
			+ /* indicators */12
			+ (strLen2 << 1)
			+ (strLen1 << 1)
			+ 4, KeySize));
		
		// Writes only when the buffer holds at least Size[0] bytes. Otherwise only the size is
		// reported.
		if ((Buffer[0] == null ? 0 : (Buffer[0].length)) >= Size[0])
		{
			Offset = 0;
			int [] OffsetTyped = new int [] {Offset};
			// The fields are written in the order setData reads them, and the offset advances
			// through the shared OffsetTyped cell.
			writeStr(Buffer, OffsetTyped, this.FName);
			writeStr(Buffer, OffsetTyped, this.FPassword);
			writeStr(Buffer, OffsetTyped, this.FBasePath);
			// The key length is written even when it is zero, which lets setData tell that no key
			// follows.
			writeInt(Buffer, OffsetTyped, TSBInteger.assign(KeySize));
			Offset = OffsetTyped[0];
			
			if (this.FSSHKey != null)
			{
				byte [][] KeyBufferRef = new byte [1][];
				system.fpc_initialize_array_dynarr(KeyBufferRef, 0);
				KeyBufferRef[0] = KeyBuffer;
				// Second pass: the buffer is grown to KeySize and the key is saved again, then its
				// bytes are copied right after the header fields.
				SBUtils.setLength(KeyBufferRef, TSBInteger.assign(KeySize));
				KeyBuffer = KeyBufferRef[0];
				this.FSSHKey.savePublicKey(KeyBuffer, KeySize, TSBEOLMarker.emCRLF);
				SBUtils.sbMove(KeyBuffer, 0, (Buffer[0]), Offset, TSBInteger.assign(KeySize));
				Offset += KeySize.value;
			}
		}
	}
	
	/**
	 * Size is not consulted. A key is built only for a positive length, so with a length of zero
	 * any key already held stays as it is.
	 */
	public void setData(byte [] Value, int Size)
	{
		int Offset;
		int KeySize;
		
		Offset = 0;
		KeySize = 0;
		
		Offset = 0;
		int [] OffsetTyped = new int [] {Offset};
		FName = readStr(Value, OffsetTyped);
		FPassword = readStr(Value, OffsetTyped);
		FBasePath = readStr(Value, OffsetTyped);
		KeySize = readInt(Value, OffsetTyped);
		Offset = OffsetTyped[0];
		if (KeySize > 0)
		{
			FSSHKey = new TElSSHKey();
			FSSHKey.loadPublicKeyFromBlob("", Value, Offset, KeySize);
			Offset += KeySize;
		}
	}
	
	public final void setBasePath(String Value)
	{
		// Changes are refused through checkLocked while the user is locked.
		checkLocked();
		FBasePath = Value;
	}
	
	public final void setSSHKey(TElSSHKey Value)
	{
		checkLocked();
		// The key is stored by reference, and Destroy will free it.
		FSSHKey = Value;
	}
	
	/**
	 * cls is ignored and a plain TElSSHUser is built. The key is set on the field directly, so
	 * checkLocked is not involved.
	 */
	public static void addUser(java.lang.Class<? extends TElSSHUser> cls, TElUsers Users, String UserName, String Password, TElSSHKey Key)
	{
		TElSSHUser User;
		
		User = new TElSSHUser(UserName);
		User.setPassword(Password);
		User.FSSHKey = Key;
		Users.addUser(User);
	}
	
	public static void addUser(java.lang.Class<? extends TElSSHUser> cls, TElUsers Users, String UserName, String Password, TElSSHKey Key, String BasePath)
	{
		TElSSHUser User;
		
		User = new TElSSHUser(UserName);
		User.setPassword(Password);
		User.FSSHKey = Key;
		// Same as the shorter overload, but it also stores BasePath.
		User.FBasePath = BasePath;
		Users.addUser(User);
	}
	
	public final boolean isValidSSHKey(TElSSHKey Key)
	{
		boolean result = false;
		
		// The result is false whenever no key is stored. Otherwise Key is dereferenced, so it must
		// not be null.
		if ((getSSHKey() == null)
			|| !SBStrUtils.stringEquals(getSSHKey().getFingerprintSHA1String(), 
			Key.getFingerprintSHA1String()))
			result = false;
		else
			result = true;
		return result;
	}
	
	public TElSSHKey getSSHKey()
	{
		TElSSHKey result = null;
		result = FSSHKey;
		return result;
	}
	
	/**
	 * Returns null when no base path was ever set or read.
	 */
	public String getBasePath()
	{
		String result = "";
		result = FBasePath;
		return result;
	}
	
	public TElSSHUser()
	{
	}
	
	/**
	 * Ignores cls and builds a plain TElSSHUser with UserName.
	 */
	public static TElSSHUser create__fpcvirtualclassmethod__(java.lang.Class<? extends TElSSHUser> cls, String UserName)
	{
		TElSSHUser result = null;
		result = new TElSSHUser(UserName);
		return result;
	}
	
	public static TElSSHUser create(java.lang.Class<? extends TElSSHUser> cls, String UserName)
	{
		CreateUserProc procVar = new CreateUserProc();
		TElSSHUser result = null;
		// Bound to create__fpcvirtualclassmethod__ on cls by name and the {Class, String} type
		// list.
		new CreateUserProc(cls, "create__fpcvirtualclassmethod__", new java.lang.Class [] {Class.class, String.class}).fpcDeepCopy(procVar);
		result = procVar.invoke(UserName);
		return result;
	}
	
	/**
	 * Typed procedural value whose invoke casts the reflective call's result to TElSSHUser.
	 */
	private static final class CreateUserProc extends FpcBaseProcVarType
	{
		public CreateUserProc(Object inst, String methodName, java.lang.Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateUserProc(TMethod meth)
		{
			super(meth);
		}
		
		public CreateUserProc()
		{
		}
		
		public final TElSSHUser invoke(String UserName)
		{
			TElSSHUser result = null;
			result = (TElSSHUser)invokeObjectFunc(new Object []{UserName});
			return result;
		}
	}
}
