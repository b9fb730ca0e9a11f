/*
 * Keeps an in-memory MIME stream whose content can be read and written as an AnsistringClass, and
 * adds helpers for writing single bytes and whole strings. Bytes written through writeChar or
 * writeString go into the inherited memory buffer, and getAnsiData/setAnsiData pass through to the
 * inherited getAnsiString/setAnsiString. The create overloads look up a static
 * create__fpcvirtualclassmethod__ by name on the class they are given and call it through small
 * proc-var wrappers.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TAnsiStringMIMEStream extends TElCustomMemoryMIMEStream
{


	public static TAnsiStringMIMEStream getAnsiStringMIMEStream(Class<? extends TAnsiStringMIMEStream> clazz)
	{
		TAnsiStringMIMEStream  newinstance = null;

		// The clazz argument is ignored, so the result is always a TAnsiStringMIMEStream with
		// initial capacity 0.
		newinstance = new TAnsiStringMIMEStream(0L);
		return newinstance;
	}



	public final void writeChar(byte b)
	{
		byte[]  B1;
		short ch;
		B1 = new byte[1]; 
		// Masking with 0xFF and casting back leaves the bits unchanged, so 0xFF is written as the
		// single byte 0xFF.
		ch = ((short)(b & 0xFF));
		B1[0] = ((byte)ch);
		writeEx(B1, 0, 1);
	}



	public final long writeString(AnsistringClass S)
	{
		long Result;
		Result = 0;
		// Position 1 is used because writeStringToStream treats AnsistringClass positions as
		// 1-based, and Count -1 writes the whole string. The result is the change in stream
		// position, and a null or empty S writes nothing and returns 0.
		Result = SBMIMEStream.writeStringToStream(S, this, 1, -1);
		return Result;
	}



	public long getAnsiLength()
	{
		long  getAnsiLength__result = 0;

		// Reports the inherited fSize field directly, not the current position.
		getAnsiLength__result = super.fSize;
		return getAnsiLength__result;
	}



	public final void setAnsiLength(long NewSize)
	{
		internalSetSize(NewSize);
	}



	@Override
	public AnsistringClass getAnsiData()
	{
		AnsistringClass  getAnsiData__result = null;

		getAnsiData__result = getAnsiString();
		return getAnsiData__result;
	}



	@Override
	public void setAnsiData(AnsistringClass Value)
	{
		setAnsiString(Value);
	}



	@Override
	public byte getBytes(long Index)
	{
		byte  getBytes__result = 0;

		// The & 0xFF followed by the cast to byte gives back the same byte value the base class
		// returned.
		getBytes__result = ((byte)((super.getBytes(Index)) & 0xFF));
		return getBytes__result;
	}



	@Override
	public void setBytes(long Index, byte b)
	{
		short Value;

		Value = ((short)(b & 0xFF));
		super.setBytes(Index, ((byte)Value));
	}



	@Override
	public byte getChars(long Index)
	{
		byte  getChars__result = 0;

		getChars__result = ((byte)((super.getChars(Index)) & 0xFF));
		return getChars__result;
	}



	@Override
	public void setChars(long Index, byte b)
	{
		short Value;

		Value = ((short)(b & 0xFF));
		super.setChars(Index, ((byte)Value));
	}



	public TAnsiStringMIMEStream()
	{
		super();
	}



	public TAnsiStringMIMEStream(AnsistringClass sValue)
	{
		super();

		// A null or empty sValue leaves the stream empty without calling setAnsiString.
		if ((sValue == null ? 0 : sValue.length()) > 0)
		{
			setAnsiString(sValue);
		}

	}



	public TAnsiStringMIMEStream(long ACapacity)
	{
		super(ACapacity);
	}



	public static TAnsiStringMIMEStream create__fpcvirtualclassmethod__(Class clazz)
	{
		TAnsiStringMIMEStream  newinstance = null;

		newinstance = new TAnsiStringMIMEStream();
		return newinstance;
	}



	public static TAnsiStringMIMEStream create(Class clazz)
	{
		CreateProcVar procVar = new CreateProcVar();

		// dispatch to the class-specific virtual constructor by name
		new CreateProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(procVar);
		// procVar receives a deep copy of the reflective wrapper, and invoke calls the resolved
		// method with no arguments.
		return procVar.invoke();
	}



	public static TAnsiStringMIMEStream create__fpcvirtualclassmethod__(Class clazz, long ACapacity)
	{
		TAnsiStringMIMEStream  newinstance = null;

		newinstance = new TAnsiStringMIMEStream(ACapacity);
		return newinstance;
	}



	public static TAnsiStringMIMEStream create(Class clazz, long ACapacity)
	{
		CreateCapacityProcVar procVar = new CreateCapacityProcVar();

		// dispatch to the class-specific virtual constructor by name
		new CreateCapacityProcVar(clazz, "create__fpcvirtualclassmethod__", new Class[] {Class.class, long.class}).fpcDeepCopy(procVar);
		// Dispatches the same way as create(Class), but passes the capacity as the single call
		// argument.
		return procVar.invoke(ACapacity);
	}



	/**
	 * Typed wrapper over FpcBaseProcVarType whose invoke casts the result of the reflective call
	 * to TAnsiStringMIMEStream.
	 */
	final private static class CreateProcVar extends FpcBaseProcVarType
	{

		public CreateProcVar (Object inst, String methodName, Class []methodRef)
		{
			super(inst, methodName, methodRef);
		}



		public CreateProcVar (TMethod meth)
		{
			super(meth);
		}



		public CreateProcVar ()
		{
			super();
		}



		public final TAnsiStringMIMEStream invoke()
		{
			return (TAnsiStringMIMEStream)invokeObjectFunc(new Object[0]);
		}



	}


	/**
	 * Works like CreateProcVar, except that invoke boxes one long capacity argument.
	 */
	final private static class CreateCapacityProcVar extends FpcBaseProcVarType
	{

		public CreateCapacityProcVar (Object inst, String methodName, Class []methodRef)
		{
			super(inst, methodName, methodRef);
		}



		public CreateCapacityProcVar (TMethod meth)
		{
			super(meth);
		}



		public CreateCapacityProcVar ()
		{
			super();
		}



		public final TAnsiStringMIMEStream invoke(long ACapacity)
		{
			return (TAnsiStringMIMEStream)invokeObjectFunc(new Object[] {ACapacity});
		}



	}




}
