/*
 * Wraps an inner TElStream as a MIME stream, optionally capping how many bytes may be read from
 * it, and keeps line-splitting and error state that reInit resets. readFromInnerStream is the only
 * read path to the inner stream and decrements the remaining budget in fStreamLen. _CopyTo pumps
 * the overridable read() into another stream in chunks. Class-level defaults, the encoding name
 * and construction are reached through small proc wrappers that look up a named static method on a
 * given class and invoke it with boxed arguments. Position, length and seek are inert in this base
 * class.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElMimeEncodingStream extends TElCustomMIMEStream
{
	/**
	 * Set by reInit, where zero is replaced by the class default; setSplitOnLen stores any value,
	 * zero included, without that substitution.
	 */
	protected int fSplitOnLen;
	
	protected TElStream fStream;
	
	// -1 means the amount readable from the inner stream is not limited
	protected int fStreamLen;
	
	/**
	 * Cleared by reInit and reported by getIsErrorOccured.
	 */
	protected boolean fErrorOccured;
	
	/**
	 * Reset to zero by reInit whenever the stream or its limits change.
	 */
	protected int fCharInLineCount;
	
	/**
	 * Clamps Count to the remaining budget, then subtracts what was actually read, e.g.
	 * fStreamLen=10, Count=16 reads at most 10 and leaves 10 minus the bytes returned.
	 */
	protected final int readFromInnerStream(byte [] Buffer, int Offset, int Count)
	{
		int result = 0;
		if (fStreamLen != -1)
		{
			if (fStreamLen < Count)
				Count = fStreamLen;
			// A budget below zero other than -1 makes Count negative, so nothing is read and 0 is
			// returned.
			if (Count >= 0)
				result = fStream.read(Buffer, Offset, Count);
			else
				result = 0;
			fStreamLen -= result;
		}
		else
			result = fStream.read(Buffer, Offset, Count);
		return result;
	}
	
	/**
	 * Single-byte variant: returns 0 once the budget is spent, and writes b[0] only when a byte
	 * was actually read.
	 */
	protected final int readFromInnerStream(byte [] b)
	{
		byte [] oneByte = new byte [1];
		int result = 0;
		if (fStreamLen != -1)
		{
			if (fStreamLen < 1)
				result = 0;
			else
			{
				result = fStream.read(oneByte, 0, 1);
				if (result == 1)
					b[0] = (byte)(oneByte[0] & 0xFF);
				fStreamLen -= result;
			}
		}
		else
		{
			result = fStream.read(oneByte, 0, 1);
			if (result == 1)
				b[0] = (byte)(oneByte[0] & 0xFF);
		}
		return result;
	}
	
	/**
	 * Base default is the first entry of cSplitOutLenDefByEnc.
	 */
	protected static int getSplitOutLenDefault__fpcvirtualclassmethod__(Class<? extends TElMimeEncodingStream> c)
	{
		int result = 0;
		result = SBMIMEEnc.cSplitOutLenDefByEnc[0];
		return result;
	}
	
	/**
	 * Attaches a stream with no read limit and the class default split length.
	 */
	public void setStream(TElStream AStream)
	{
		reInit(AStream, -1, 0);
	}
	
	public TElMimeEncodingStream()
	{
	}
	
	public TElMimeEncodingStream(TElStream Stream, int StreamLen, int SplitOnLen)
	{
		reInit(Stream, StreamLen, SplitOnLen);
	}
	
	public void Destroy()
	{
		flush();
		super.Destroy();
	}
	
	public void reInit(TElStream Stream, int StreamLen, int SplitOnLen)
	{
		// flush runs before any field changes, so it still works against the previous stream and
		// state.
		flush();
		fStream = Stream;
		fStreamLen = StreamLen;
		fSplitOnLen = SplitOnLen;
		// Zero means use the default of the runtime class, found through getSplitOutLenDefault.
		if (fSplitOnLen == 0)
			fSplitOnLen = getSplitOutLenDefault(getClass());
		fErrorOccured = false;
		fCharInLineCount = 0;
	}
	
	public boolean getIsErrorOccured()
	{
		boolean result = false;
		result = fErrorOccured;
		return result;
	}
	
	/**
	 * Count < 0 copies nothing; Count == 0 means copy everything, turned into Long.MAX_VALUE after
	 * setPosition(0), which does nothing in this class.
	 */
	public long _CopyTo(TElStream DestStream, long Count)
	{
		byte [] Buffer = new byte[0];
		long result = 0;
		long iRead = 0, iWritten = 0, iTotalWritten = 0, iStreamCopyBufferSize = 0;
		try
		{
			if (Count < 0)
			{
				result = 0;
				return result;
			}
			if (Count == 0)
			{
				Count = 9223372036854775807L;
				setPosition(0);
			}
			result = 0;
			// Buffer size is min(fStreamLen, 32768) for a positive limit, e.g. fStreamLen=1000
			// gives 1000; -1 or 0 gives 32768.
			if (fStreamLen > 0)
			{
				if (fStreamLen >= 32768)
					iStreamCopyBufferSize = 32768;
				else
					iStreamCopyBufferSize = fStreamLen;
			}
			else
				iStreamCopyBufferSize = 32768;
			Buffer = (byte [])system.fpc_setlength_dynarr_generic(Buffer, new byte [(int)iStreamCopyBufferSize], false, true);
			while (Count > result)
			{
				iRead = Count - result;
				if (iStreamCopyBufferSize < iRead)
					iRead = iStreamCopyBufferSize;
				// Goes through the overridable read, so the bytes copied are whatever that method
				// produces.
				iRead = read(Buffer, 0, (int)iRead);
				if (iRead <= 0)
					break;
				iTotalWritten = 0;
				iWritten = 0;
				do
				{
					if (!(iRead > iTotalWritten))
						break;
					// Progress is taken as the change in DestStream's position around the write; a
					// non-positive change ends the inner loop.
					iWritten = DestStream.getPosition();
					DestStream.write(Buffer, (int)iTotalWritten, (int)(iRead - iTotalWritten));
					iWritten = DestStream.getPosition() - iWritten;
					if (iWritten <= 0)
						break;
					iTotalWritten += iWritten;
					result += iWritten;
					continue;
				} while (true);
				// A write that made no progress ends the copy rather than retrying the same chunk
				// forever.
				if (iWritten == 0)
					break;
			}
		}
		finally
		{
			// Drops the buffer reference on every exit path, including an early return.
			Buffer = new byte[0];
		}
		
		return result;
	}
	
	/**
	 * Position, length and seek have no effect here: getters report 0 and setters ignore their
	 * argument.
	 */
	public long getPosition()
	{
		long result = 0;
		result = 0;
		return result;
	}
	
	public void setPosition(long Pos)
	{
	}
	
	public long getLength()
	{
		long result = 0;
		result = 0;
		return result;
	}
	
	public void setLength(long NewSize)
	{
	}
	
	public long seek(long Offset, TSeekOrigin Origin)
	{
		long result = 0;
		result = 0;
		return result;
	}
	
	/**
	 * Base class reports an empty encoding name.
	 */
	public static String getEncodingName__fpcvirtualclassmethod__(Class<? extends TElMimeEncodingStream> c)
	{
		String result = "";
		result = SBStrUtils.EmptyString;
		return result;
	}
	
	/**
	 * Identity for positive sizes, 0 for zero or negative; getDecodedSize follows the same rule.
	 */
	public int getEncodedSize(int SourceSize)
	{
		int result = 0;
		if (SourceSize <= 0)
			result = 0;
		else
			result = SourceSize;
		return result;
	}
	
	public int getDecodedSize(int SourceSize)
	{
		int result = 0;
		if (SourceSize <= 0)
			result = 0;
		else
			result = SourceSize;
		return result;
	}
	
	public TElStream getStream()
	{
		TElStream result = null;
		result = fStream;
		return result;
	}
	
	public int getSplitOnLen()
	{
		int result = 0;
		result = fSplitOnLen;
		return result;
	}
	
	public void setSplitOnLen(int Value)
	{
		fSplitOnLen = Value;
	}
	
	/**
	 * Holds a reflective reference to a named static method; invoke unboxes its Integer result.
	 */
	private static final class SplitOutLenDefaultProc extends FpcBaseProcVarType
	{
		public SplitOutLenDefaultProc(Object inst, String methodName, Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public SplitOutLenDefaultProc(TMethod meth)
		{
			super(meth);
		}
		
		public SplitOutLenDefaultProc()
		{
		}
		
		public final int invoke()
		{
			int result = 0;
			Object [] args = new Object [0];
			result = (Integer)invokeObjectFunc(args);
			return result;
		}
	}
	
	// Dispatches to the class-specific implementation, emulating a virtual class method
	protected static int getSplitOutLenDefault(Class<? extends TElMimeEncodingStream> cls)
	{
		// The first proc is replaced at once by one bound to cls and the named method.
		SplitOutLenDefaultProc proc = new SplitOutLenDefaultProc();
		int result = 0;
		proc = new SplitOutLenDefaultProc(cls, "getSplitOutLenDefault__fpcvirtualclassmethod__", new Class[] {Class.class});
		result = proc.invoke();
		return result;
	}
	
	/**
	 * Ignores c and always builds a plain base instance.
	 */
	public static TElMimeEncodingStream create__fpcvirtualclassmethod__(Class c)
	{
		TElMimeEncodingStream result = null;
		result = new TElMimeEncodingStream();
		return result;
	}
	
	private static final class CreateProc extends FpcBaseProcVarType
	{
		public CreateProc(Object inst, String methodName, Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateProc(TMethod meth)
		{
			super(meth);
		}
		
		public CreateProc()
		{
		}
		
		public final TElMimeEncodingStream invoke()
		{
			TElMimeEncodingStream result = null;
			Object [] args = new Object [0];
			result = (TElMimeEncodingStream)invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * Looks up create__fpcvirtualclassmethod__ with a Class parameter on cls and returns what it
	 * builds.
	 */
	public static TElMimeEncodingStream create(Class cls)
	{
		CreateProc proc = new CreateProc();
		TElMimeEncodingStream result = null;
		proc = new CreateProc(
		  cls
		  , "create__fpcvirtualclassmethod__"
		  , new Class[] {Class.class}
		);
		result = proc.invoke();
		return result;
	}
	
	/**
	 * Base implementation of the argument-taking factory; builds the instance through the
	 * reInit-based constructor.
	 */
	public static TElMimeEncodingStream create__fpcvirtualclassmethod__(Class<? extends TElMimeEncodingStream> c, TElStream Stream, int StreamLen, int SplitOnLen)
	{
		TElMimeEncodingStream result = null;
		result = new TElMimeEncodingStream(Stream, StreamLen, SplitOnLen);
		return result;
	}
	
	private static final class CreateWithArgsProc extends FpcBaseProcVarType
	{
		public CreateWithArgsProc(Object inst, String methodName, Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public CreateWithArgsProc(TMethod meth)
		{
			super(meth);
		}
		
		public CreateWithArgsProc()
		{
		}
		
		public final TElMimeEncodingStream invoke(TElStream Stream, int StreamLen, int SplitOnLen)
		{
			TElMimeEncodingStream result = null;
			Object [] args = new Object [3];
			args[0/*Stream*/] = Stream;
			// StreamLen and SplitOnLen are boxed as Integer because the reflective call takes an
			// Object array.
			args[1/*StreamLen*/] = new java.lang.Integer(StreamLen);
			args[2/*SplitOnLen*/] = new java.lang.Integer(SplitOnLen);
			result = (TElMimeEncodingStream)invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * Selects the four-parameter factory on cls by its argument types and forwards the three
	 * stream settings.
	 */
	public static TElMimeEncodingStream create(Class<? extends TElMimeEncodingStream> cls, TElStream Stream, int StreamLen, int SplitOnLen)
	{
		CreateWithArgsProc proc = new CreateWithArgsProc();
		TElMimeEncodingStream result = null;
		proc = new CreateWithArgsProc(
		  cls
		  , "create__fpcvirtualclassmethod__"
		  , new Class[] {Class.class,TElStream.class,int.class,int.class}
		);
		result = proc.invoke(Stream, StreamLen, SplitOnLen);
		return result;
	}
	
	private static final class EncodingNameProc extends FpcBaseProcVarType
	{
		public EncodingNameProc(Object inst, String methodName, Class [] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public EncodingNameProc(TMethod meth)
		{
			super(meth);
		}
		
		public EncodingNameProc()
		{
		}
		
		public final String invoke()
		{
			String result = "";
			Object [] args = new Object [0];
			result = (String)invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * Resolves getEncodingName__fpcvirtualclassmethod__ on cls and casts the reflective result to
	 * String.
	 */
	public static String getEncodingName(Class<? extends TElMimeEncodingStream> cls)
	{
		EncodingNameProc proc = new EncodingNameProc();
		String result = "";
		proc = new EncodingNameProc(cls, "getEncodingName__fpcvirtualclassmethod__", new Class[] {Class.class});
		result = proc.invoke();
		return result;
	}
}
