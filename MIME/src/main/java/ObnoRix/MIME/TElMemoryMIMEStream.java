/*
 * Provides a memory-backed MIME stream whose data accessors forward to the base class's ANSI and
 * wide string accessors. Its byte and word accessors pass values to and from the base class after
 * masking them to their unsigned ranges. The static create methods make an instance through a
 * proc-var wrapper that calls the method named create__fpcvirtualclassmethod__ on a given class,
 * with or without an initial capacity.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElMemoryMIMEStream extends TElCustomMemoryMIMEStream
{
	
	public TElMemoryMIMEStream()  
	{
		super();
	}
	
	public TElMemoryMIMEStream(long ACapacity)  
	{
		super(ACapacity);
	}
	
	@Override
	protected AnsistringClass getAnsiData()  
	{
		AnsistringClass result = null;
		result = getAnsiString();
		return result;
	}
	
	@Override
	protected void setAnsiData(AnsistringClass Value)  
	{
		setAnsiString(Value);
	}
	
	@Override
	protected String getWideData()  
	{
		String result = "";
		result = getWideString();
		return result;
	}
	
	@Override
	protected void setWideData(String Value)  
	{
		setWideString(Value);
	}
	
	@Override
	public byte getBytes(long Index)  
	{
		short result = 0;
		// The base byte is masked to 0..255 and narrowed back, so its bits come back unchanged:
		// 0xF0 returns as 0xF0.
		result = (short)(((short)(super.getBytes(Index) & 0xFF)) & 0xFF);
		return (byte)result;
	}
	
	@Override
	public void setBytes(long Index, byte b)  
	{
		// The same mask and narrow step as in getBytes, so the base stores the byte b as given.
		short Value = (short)(b & 0xff);
		super.setBytes(Index, (byte)(Value & 0xFF));
	}
	
	@Override
	public short getWords(long Index)  
	{
		int result = 0;
		result = ((super.getWords(Index) & 0xFFFF) & 0xFFFF);
		return (short)result;
	}
	
	@Override
	public void setWords(long Index, short s)  
	{
		// Masking to 0..65535 and narrowing back keeps all 16 bits of s.
		int Value = s & 0xffff;
		super.setWords(Index, (short)(Value & 0xFFFF));
	}
	
	/**
	 * The Class argument is not read; this static method is the target that create looks up by
	 * name.
	 */
	public static TElMemoryMIMEStream create__fpcvirtualclassmethod__(Class c)  
	{
		TElMemoryMIMEStream result = null;
		result = new TElMemoryMIMEStream();
		return result;
	}
	
	/**
	 * The wrapper is bound to class c with the method name and a Class parameter type, deep-copied
	 * into pv, and then invoked with no arguments.
	 */
	public static TElMemoryMIMEStream create(Class c)  
	{
		VirtualClassMethodNoArgs pv = new VirtualClassMethodNoArgs();
		TElMemoryMIMEStream result = null;
		(new VirtualClassMethodNoArgs(c,"create__fpcvirtualclassmethod__", Class.class)).fpcDeepCopy(pv);
		result = (pv.invoke());
		return result;
	}
	
	public static TElMemoryMIMEStream create__fpcvirtualclassmethod__(Class c, long ACapacity)  
	{
		TElMemoryMIMEStream result = null;
		result = new TElMemoryMIMEStream(ACapacity);
		return result;
	}
	
	/**
	 * Same path as the no-argument create, with long added to the looked-up parameter types and
	 * ACapacity passed as the only argument.
	 */
	public static TElMemoryMIMEStream create(Class c, long ACapacity)  
	{
		VirtualClassMethodWithCapacity pv = new VirtualClassMethodWithCapacity();
		TElMemoryMIMEStream result = null;
		(new VirtualClassMethodWithCapacity(c,"create__fpcvirtualclassmethod__", Class.class, long.class)).fpcDeepCopy(pv);
		result = pv.invoke(ACapacity);
		return result;
	}
	
	/**
	 * Each invoke packs its arguments into an array for invokeObjectFunc and casts the returned
	 * object to TElMemoryMIMEStream.
	 */
	private static final class VirtualClassMethodNoArgs extends FpcBaseProcVarType
	{
		public VirtualClassMethodNoArgs()  
		{
			super();
		}
		
		public VirtualClassMethodNoArgs(Object inst, String methodName, Class ...argTypes)  
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodNoArgs(TMethod meth)  
		{
			super(meth);
		}
		
		public final TElMemoryMIMEStream invoke()  
		{
			TElMemoryMIMEStream result = null;
			Object[] args = new Object[0];
			result = ((TElMemoryMIMEStream)(super.invokeObjectFunc(args)));
			return result;
		}
		
	}
	
	private static final class VirtualClassMethodWithCapacity extends FpcBaseProcVarType
	{
		public VirtualClassMethodWithCapacity()  
		{
			super();
		}
		
		public VirtualClassMethodWithCapacity(Object inst, String methodName, Class ...argTypes)  
		{
			super(inst, methodName, argTypes);
		}
		
		public VirtualClassMethodWithCapacity(TMethod meth)  
		{
			super(meth);
		}
		
		public final TElMemoryMIMEStream invoke(long ACapacity)  
		{
			TElMemoryMIMEStream result = null;
			Object[] args = new Object[]{ ACapacity };
			result = ((TElMemoryMIMEStream)(super.invokeObjectFunc(args)));
			return result;
		}
		
	}
	
}
