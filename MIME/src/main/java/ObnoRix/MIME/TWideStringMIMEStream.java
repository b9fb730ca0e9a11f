/*
 * Keeps 16-bit characters in the in-memory byte buffer inherited from TElCustomMemoryMIMEStream,
 * two bytes per character. The length in characters is derived from the byte size, and
 * getCurrentWord peeks at the word at the current position. writeWChar and writeWString append
 * text through writeEx and an SBMIMEStream helper, while the wide-data, word and char accessors
 * pass straight to base-class members.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TWideStringMIMEStream extends TElCustomMemoryMIMEStream
{
	public final int getCurrentWord()
	{
		int result = 0;
		// The word is little-endian, low byte first: bytes 0x41 0x00 at the position give 0x0041.
		// With one byte left, that byte alone is returned, and with none the result is 0; the
		// position is never moved.
		if (fSize - fPosition <= 0)
			result = 0;
		else if (fSize - fPosition <= 1)
			result = (fMemory[(int)fPosition] & 0xFF) & 0xFF;
		else
		{
			result = ((fMemory[(int)(fPosition + 1)] & 0xFF) & 0xFF) << 8;
			result = result | ((fMemory[(int)fPosition] & 0xFF) & 0xFF);
		}
		return result;
	}

	protected final long getWLength()
	{
		long result = 0;
		// Rounds up so that an odd trailing byte counts as a character: 5 bytes give (5 + 1) / 2 =
		// 3.
		result = (super.fSize + 2 - 1) / 2;
		return result;
	}

	protected final void setWLength(long Value)
	{
		// Negative values are ignored; otherwise the byte size becomes twice the count, so 3
		// characters give 6 bytes.
		if (Value >= 0)
			setSize(Value << 1);
	}

	public TWideStringMIMEStream()
	{
		super();
	}

	public TWideStringMIMEStream(String wsValue)
	{
		super();
		long wsLen = 0;
		// A null or empty string leaves the stream as the base constructor made it, without
		// calling setWideString.
		if (wsValue == null)
			wsLen = 0;
		else
			wsLen = wsValue.length();
		if (wsLen > 0)
			setWideString(wsValue);
	}

	public TWideStringMIMEStream(long ACapacity)
	{
		super(ACapacity);
	}

	public final void writeWChar(char ch)
	{
		byte[] bytes = new byte[0];
		// The character is turned into a one-character string and then into its wide byte form
		// before being passed to writeEx.
		bytes = SBUtils.wideBytesOf(system.fpc_uchar_to_unicodestr(ch));
		writeEx(bytes, 0, bytes != null ? bytes.length : 0);
		// The holder lets releaseArray replace the local reference once the bytes have been
		// written.
		byte[][] holder = new byte[1][];
		holder[0] = bytes;
		SBUtils.releaseArray(holder);
		bytes = holder[0];
	}

	public final long writeWString(String S)
	{
		long result = 0;
		// Returns whatever count writeWideStringToStream reports for S.
		result = SBMIMEStream.writeWideStringToStream(S, this);
		return result;
	}

	public String getWideData()
	{
		String result = "";
		result = getWideString();
		return result;
	}

	public void setWideData(String Value)
	{
		setWideString(Value);
	}

	public final long getWideLength()
	{
		long result = 0;
		result = getWLength();
		return result;
	}

	public final void setWideLength(long Value)
	{
		setWLength(Value);
	}

	public short getWords(long Index)
	{
		int result = 0;
		result = (super.getWords(Index) & 0xFFFF);
		return (short)(result & 0xffff);
	}

	public void setWords(long Index, short Value)
	{
		Value = (short)(Value & 0xffff);
		Value = (short)(Value & 0xffff);
		super.setWords(Index, Value);
	}

	public char getWChars(long Index)
	{
		char result = (char)0;
		result = super.getWChars(Index);
		return result;
	}

	public void setWChars(long Index, char Value)
	{
		super.setWChars(Index, Value);
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
			super();
		}

		public final TWideStringMIMEStream invoke()
		{
			TWideStringMIMEStream result = null;
			Object[] args = new Object[0];
			result = (TWideStringMIMEStream)invokeObjectFunc(args);
			return result;
		}
	}

	public static TWideStringMIMEStream create(Class c)
	{
		CreateProcVar procVar = new CreateProcVar();
		TWideStringMIMEStream result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		((CreateProcVar)(new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes))).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}

	/**
	 * c is not used; the result is always a default-constructed stream.
	 */
	public static TWideStringMIMEStream create__fpcvirtualclassmethod__(Class c)
	{
		TWideStringMIMEStream result = null;
		result = new TWideStringMIMEStream();
		return result;
	}

	private static final class CreateWithArgsProcVar extends FpcBaseProcVarType
	{
		public CreateWithArgsProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateWithArgsProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateWithArgsProcVar()
		{
			super();
		}

		/**
		 * The long in args[0] corresponds to the long.class entry given in the signature built by
		 * create.
		 */
		public final TWideStringMIMEStream invoke(long ACapacity)
		{
			TWideStringMIMEStream result = null;
			Object[] args = new Object[1];
			args[0] = ACapacity;
			result = (TWideStringMIMEStream)invokeObjectFunc(args);
			return result;
		}
	}

	public static TWideStringMIMEStream create(Class c, long ACapacity)
	{
		CreateWithArgsProcVar procVar = new CreateWithArgsProcVar();
		TWideStringMIMEStream result = null;
		// Class plus long selects create__fpcvirtualclassmethod__(Class, long) rather than the
		// one-argument factory.
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = long.class;
		((CreateWithArgsProcVar)(new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes))).fpcDeepCopy(procVar);
		result = procVar.invoke(ACapacity);
		return result;
	}

	public static TWideStringMIMEStream create__fpcvirtualclassmethod__(Class c, long ACapacity)
	{
		TWideStringMIMEStream result = null;
		result = new TWideStringMIMEStream(ACapacity);
		return result;
	}
}
