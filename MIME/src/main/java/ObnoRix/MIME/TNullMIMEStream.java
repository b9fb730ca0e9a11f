/*
 * Simulates a stream that stores no bytes, tracking only a position and a size so that data can be
 * counted without being kept. read and writeEx move the position forward by Count and raise the
 * size to it. seek and setPosition move the position, and after construction setSize is the only
 * member that can shrink the size.
 */
package ObnoRix.MIME;

import ObnoRix.Base.TSBSeekOrigin;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TNullMIMEStream extends TElCustomMIMEStream
{
	protected long fPosition;
	protected long fSize;

	public void setSize(long NewSize)
	{
		// Shrinking below the current position pulls the position back: size 4 with position 8
		// leaves both at 4.
		fSize = NewSize;
		if (fSize < fPosition)
			fPosition = fSize;
	}

	public TNullMIMEStream(long ASize)
	{
		fPosition = 0;
		// A zero or negative size starts the stream empty.
		if (ASize > 0)
			fSize = ASize;
		else
			fSize = 0;
	}

	public int read(byte[] Buffer, int Offset, int Count)
	{
		int result = 0;
		// Buffer and Offset are ignored; with size 10 and position 8, a Count of 5 gives position
		// 13, size 13 and a return of 5.
		fPosition += Count;
		if (fSize < fPosition)
			fSize = fPosition;
		result = Count;
		return result;
	}

	public int writeEx(byte[] Buffer, int Offset, int Count)
	{
		int result = 0;
		fPosition += Count;
		if (fSize < fPosition)
			fSize = fPosition;
		result = Count;
		return result;
	}

	public long getLength()
	{
		long result = 0;
		result = fSize;
		return result;
	}

	/**
	 * Does nothing, so the length cannot be changed through this setter.
	 */
	public void setLength(long NewSize)
	{
	}

	public long getPosition()
	{
		long result = 0;
		result = fPosition;
		return result;
	}

	public void setPosition(long Pos)
	{
		seek(Pos, TSBSeekOrigin.soFromBeginning);
	}

	public long seek(long Offset, TSeekOrigin Origin)
	{
		long result = 0;
		int origin = Origin.fpcOrdinal();
		// Ordinals 0, 1 and 2 mean beginning, current and end; any other ordinal leaves the
		// position as it was. No clamping is done, so a seek can move the position past fSize
		// without growing it.
		if (origin == 0)
		{
			fPosition = Offset;
		}
		else if (origin == 1)
		{
			// a current-relative seek moves from the current position
			fPosition += Offset;
		}
		else if (origin == 2)
		{
			// an end-relative seek moves from the size
			fPosition = fSize + Offset;
		}
		result = fPosition;
		return result;
	}

	public TNullMIMEStream()
	{
		super();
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

		public final TNullMIMEStream invoke()
		{
			TNullMIMEStream result = null;
			Object[] args = new Object[0];
			result = (TNullMIMEStream)invokeObjectFunc(args);
			return result;
		}
	}

	public static TNullMIMEStream create(Class c)
	{
		CreateProcVar procVar = new CreateProcVar();
		TNullMIMEStream result = null;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		((CreateProcVar)(new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes))).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}

	public static TNullMIMEStream create__fpcvirtualclassmethod__(Class c)
	{
		TNullMIMEStream result = null;
		result = new TNullMIMEStream(0);
		return result;
	}
}
