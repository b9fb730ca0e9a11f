/*
 * Wraps a function that takes a buffer reference, a size and a last-chunk flag and returns an int,
 * so it can be stored and called like a procedure variable. invoke boxes the three arguments into
 * an array and unboxes the integer result.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBInputFunc extends FpcBaseProcVarType
{
	public interface Callback
	{
		int tsbInputFuncCallback(byte[][] Buffer, int Size, TSBBoolean Last);
	}
	public TSBInputFunc(java.lang.Object inst,java.lang.String methodName,java.lang.Class[] argTypes)
	{
		super(inst,methodName,argTypes);
	}
	
	public TSBInputFunc(TMethod meth)
	{
		super(meth);
	}
	
	public TSBInputFunc()
	{
	}
	
	public final int invoke(byte[][] Buffer, int Size, TSBBoolean Last)
	{
		int result = 0;
		java.lang.Object[] args = new java.lang.Object[3];
		args[0] = Buffer;
		args[1] = Size;
		args[2] = Last;
		// The bound function must return an Integer, and the cast unboxes it into the int result.
		result = (java.lang.Integer)invokeObjectFunc(args);
		return result;
	}
	
	public TSBInputFunc(Callback callback)
	{
		try
		{
			// Binds the callback's tsbInputFuncCallback method by name and parameter types, where
			// "[[B" is the class name of byte[][], and copies that binding into this wrapper.
			new FpcBaseProcVarType(callback, "tsbInputFuncCallback",new java.lang.Class[] {java.lang.Class.forName("[[B"),int.class,TSBBoolean.class}).method.fpcDeepCopy(super.method);
		}
		catch (java.lang.Throwable e)
		{
			// Reflection failures pass through unchecked.
			throw rethrow(e);
		}
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
};
