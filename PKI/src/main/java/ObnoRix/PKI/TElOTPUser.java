package ObnoRix.PKI;

import java.lang.reflect.Method;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

/**
 * A user of one-time passwords: the user ID, the shared key secret and the length of the passwords.
 * Subclasses (TElTOTPUser) add the parameters of their algorithm and their XML form, in which the
 * Type attribute carries the class's name (getName).
 */
public abstract class TElOTPUser extends TSBBaseObject
{
	protected String FUserID = "";
	protected byte[] FKeySecret = SBUtils.emptyArray();
	protected int FPasswordLen = 6;

	/**
	 * The name of the user class Cls: its class method getName__fpcvirtualclassmethod__, or that
	 * of the nearest class above it that has one; empty when none has.
	 */
	protected static String getName(Class<? extends TElOTPUser> Cls)
	{
		for (Class<?> C = Cls; C != null && C != Object.class; C = C.getSuperclass())
		{
			try
			{
				Method M = C.getDeclaredMethod("getName__fpcvirtualclassmethod__", Class.class);
				M.setAccessible(true);
				return (String)M.invoke(null, Cls);
			}
			catch (NoSuchMethodException E)
			{
				// not declared here: the class above
			}
			catch (ReflectiveOperationException E)
			{
				throw new IllegalStateException(E);
			}
		}
		return "";
	}

	public void assign(TElOTPUser Source)
	{
		FUserID = Source.FUserID;
		FKeySecret = SBUtils.cloneArray(Source.FKeySecret);
		FPasswordLen = Source.FPasswordLen;
	}

	public void clear()
	{
		FUserID = "";
		FKeySecret = SBUtils.emptyArray();
		FPasswordLen = 6;
	}

	public String getUserID()
	{
		return FUserID;
	}

	public void setUserID(String Value)
	{
		FUserID = Value;
	}
}
