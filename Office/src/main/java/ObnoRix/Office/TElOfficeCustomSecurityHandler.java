/*
 * Root of the Office security handlers: it holds a crypto provider manager per instance and
 * imitates overridable class methods with pairs of static methods. Each
 * name__fpcvirtualclassmethod__ method holds a default answer: false for both support checks, an
 * empty name and a null handler. The matching method without the suffix builds an
 * FpcBaseProcVarType wrapper from the target class, that method name and its parameter types, then
 * invokes it with the remaining arguments, so the class given as c decides which implementation
 * answers. Subclasses repeat these pairs and must implement reset.
 */
package ObnoRix.Office;

import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public abstract class TElOfficeCustomSecurityHandler extends TSBBaseObject
{
	/**
	 * Set and read only through the accessors; both constructors leave it null.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/**
	 * Default answer: no encryption version is supported for any format.
	 */
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class <? extends TElOfficeCustomSecurityHandler> c , TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = false;
		return result;
	}

	/**
	 * Default answer: no signature type is supported for any format.
	 */
	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class <? extends TElOfficeCustomSecurityHandler> c , String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = false;
		return result;
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/**
	 * Default name is the empty string.
	 */
	public static String getName__fpcvirtualclassmethod__(Class <? extends TElOfficeCustomSecurityHandler> c)
	{
		String result = "";
		result = "";
		return result;
	}

	/**
	 * Each handler decides what reset clears; TElOfficeCustomSignatureHandler, for instance,
	 * clears its calculated flag.
	 */
	public abstract void reset();

	/**
	 * Owner is neither stored nor passed on at this level.
	 */
	public TElOfficeCustomSecurityHandler(TSBBaseObject Owner)
	{
	}

	public TElOfficeCustomSecurityHandler()
	{
	}

	/**
	 * invoke packs Version and DocumentFormat into the argument array and unboxes the result as
	 * Boolean. A null result would therefore throw NullPointerException during unboxing.
	 */
	private static final class EncryptionVersionSupportedRef extends FpcBaseProcVarType
	{
		public EncryptionVersionSupportedRef(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public EncryptionVersionSupportedRef(TMethod meth) { super(meth); }
		public EncryptionVersionSupportedRef() { super(); }

		public final boolean invoke(TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
		{
			boolean result = false;
			Object[] args = new Object[2];
			args[0] = Version;
			args[1] = DocumentFormat;
			result = (Boolean) invokeObjectFunc(args);
			return result;
		}
	}

	protected static boolean isEncryptionVersionSupported(Class <? extends TElOfficeCustomSecurityHandler> c , TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		EncryptionVersionSupportedRef proc = new EncryptionVersionSupportedRef();
		boolean result = false;
		// Class.class comes first in the parameter types, matching the static method's class
		// argument, while invoke supplies only the two remaining values.
		proc = new EncryptionVersionSupportedRef( c, "isEncryptionVersionSupported__fpcvirtualclassmethod__", new Class[]{Class.class, TSBOfficeVersion.class, TSBOfficeDocumentFormat.class});
		result = proc.invoke( Version, DocumentFormat);
		return result;
	}

	private static final class SignatureTypeSupportedRef extends FpcBaseProcVarType
	{
		public SignatureTypeSupportedRef(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public SignatureTypeSupportedRef(TMethod meth) { super(meth); }
		public SignatureTypeSupportedRef() { super(); }

		public final boolean invoke(String SigType, TSBOfficeDocumentFormat DocumentFormat)
		{
			boolean result = false;
			Object[] args = new Object[2];
			args[0] = SigType;
			args[1] = DocumentFormat;
			result = (Boolean) invokeObjectFunc(args);
			return result;
		}
	}

	protected static boolean isSignatureTypeSupported(Class <? extends TElOfficeCustomSecurityHandler> c , String SigType, TSBOfficeDocumentFormat DocumentFormat)
	{
		SignatureTypeSupportedRef proc = new SignatureTypeSupportedRef();
		boolean result = false;
		// Same dispatch as isEncryptionVersionSupported, resolving the signature-type method for c
		// with a String in place of the version.
		proc = new SignatureTypeSupportedRef( c, "isSignatureTypeSupported__fpcvirtualclassmethod__", new Class[]{Class.class, String.class, TSBOfficeDocumentFormat.class});
		result = proc.invoke( SigType, DocumentFormat);
		return result;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	private static final class GetNameRef extends FpcBaseProcVarType
	{
		public GetNameRef(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public GetNameRef(TMethod meth) { super(meth); }
		public GetNameRef() { super(); }

		public final String invoke()
		{
			String result = "";
			Object[] args = new Object[0];
			result = (String) invokeObjectFunc(args);
			return result;
		}
	}

	/**
	 * Resolves getName__fpcvirtualclassmethod__ for class c; the version declared here yields an
	 * empty string.
	 */
	public static String getName(Class <? extends TElOfficeCustomSecurityHandler> c)
	{
		GetNameRef proc = new GetNameRef();
		String result = "";
		proc = new GetNameRef( c, "getName__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = proc.invoke();
		return result;
	}

	/**
	 * This class is abstract and cannot be instantiated, so the default factory returns null.
	 */
	public static TElOfficeCustomSecurityHandler create__fpcvirtualclassmethod__(Class <? extends TElOfficeCustomSecurityHandler> c)
	{
		TElOfficeCustomSecurityHandler result = null;
		return result;
	}

	private static final class CreateRef extends FpcBaseProcVarType
	{
		public CreateRef(Object inst, String methodName, Class[] argTypes) { super(inst, methodName, argTypes); }
		public CreateRef(TMethod meth) { super(meth); }
		public CreateRef() { super(); }

		public final TElOfficeCustomSecurityHandler invoke()
		{
			TElOfficeCustomSecurityHandler result = null;
			Object[] args = new Object[0];
			result = (TElOfficeCustomSecurityHandler) invokeObjectFunc(args);
			return result;
		}
	}

	public static TElOfficeCustomSecurityHandler create(Class <? extends TElOfficeCustomSecurityHandler> c)
	{
		CreateRef proc = new CreateRef();
		TElOfficeCustomSecurityHandler result = null;
		proc = new CreateRef( c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
		result = proc.invoke();
		return result;
	}




}
