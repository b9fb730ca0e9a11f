/*
 * Carries MIME 8bit data without changing any byte: read returns what readFromInnerStream
 * supplies, and writeEx passes the caller's buffer straight to fStream. Unlike the 7bit stream
 * there is no masking, scratch copy, passthrough flag or chunk splitting. The static create
 * methods build instances by invoking a creator method looked up by name on the given class, in
 * the same way as the 7bit stream.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TEl8BitStream extends TElMimeEncodingStream 
{
	//-- type declarations --//
	private final static class CreateNoArgsProcVar
		extends
			FpcBaseProcVarType
	{
		public CreateNoArgsProcVar( Object inst, String methodName, Class[] argTypes )
		{ super( inst, methodName, argTypes ); }
		public CreateNoArgsProcVar( TMethod meth )
		{ super( meth ); }
		public CreateNoArgsProcVar()
		{ super(); }
		/**
		 * Calls the bound method with no arguments and casts the result to TEl8BitStream.
		 */
		public final ObnoRix.MIME.TEl8BitStream invoke()
		{
			ObnoRix.MIME.TEl8BitStream result = null;
			Object[] args = new Object[] { };
			result = (ObnoRix.MIME.TEl8BitStream)invokeObjectFunc(args);
			return result;
		}
	}
	private final static class CreateArgsProcVar
		extends
			FpcBaseProcVarType
	{
		public CreateArgsProcVar( Object inst, String methodName, Class[] argTypes )
		{ super( inst, methodName, argTypes ); }
		public CreateArgsProcVar( TMethod meth )
		{ super( meth ); }
		public CreateArgsProcVar()
		{ super(); }
		/**
		 * Boxes Stream, StreamLen and SplitOnLen in that order for the bound method.
		 */
		public final ObnoRix.MIME.TEl8BitStream invoke(
			ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen
		)
		{
			ObnoRix.MIME.TEl8BitStream result = null;
			Object args[] = new Object[3];
			args[0] = Stream;
			args[1] = StreamLen;
			args[2] = SplitOnLen;
			result = (ObnoRix.MIME.TEl8BitStream)invokeObjectFunc(args);
			return result;
		}
	}
	//-- public methods --//
	public int read(byte[] Buffer,int Offset,int Count)
	{
		int result = 0;
		// Bytes are returned exactly as the inner stream supplies them, high bit included.
		result = readFromInnerStream( Buffer , Offset , Count );
		return result;
	}
	public int writeEx(byte[] Buffer,int Offset,int Count)
	{
		int result = 0;
		// The result is the change in fStream's position across the write, not Count itself, so it
		// reflects only how far the stream advanced.
		result = (int)( fStream.getPosition() );
		// The whole Count goes out in one call with no 8192-byte splitting, and the caller's array
		// is handed over directly rather than copied.
		fStream.write( Buffer , Offset , Count );
		result = (int)( fStream.getPosition() - result );
		return result;
	}
	//-- public virtual-class methods --//
	public static String getEncodingName__fpcvirtualclassmethod__(Class objClass)//override
	{
		String result = "";
		result = "8bit";
		return result;
	}
	//-- override these to provide defaults and limitations --//
	protected static int getSplitOutLenDefault__fpcvirtualclassmethod__(Class objClass)//override
	{
		int result = 0;
		result = TElMimeEncodingStream.getSplitOutLenDefault__fpcvirtualclassmethod__( objClass );
		return result;
	}
	public TEl8BitStream()
	{
		super();
	}
	public TEl8BitStream(ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)
	{
		super( Stream , StreamLen , SplitOnLen );
	}
	public static String getEncodingName(Class objClass)
	{
		String result;
		result = TElMimeEncodingStream.getEncodingName( objClass );
		return result;
	}
	protected static int getSplitOutLenDefault(Class objClass)
	{
		int result;
		result = TElMimeEncodingStream.getSplitOutLenDefault( objClass );
		return result;
	}
	public static TEl8BitStream create__fpcvirtualclassmethod__(Class objClass)
	{
		TEl8BitStream result = null;
		result = new TEl8BitStream(); 
		return result;
	}
	public static TEl8BitStream create(Class objClass)
	{
		CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
		TEl8BitStream result = null;
		// Binds a proc var to create__fpcvirtualclassmethod__ on objClass taking one Class
		// parameter, copies it into procVar, and invokes it to get the new stream.
		new CreateNoArgsProcVar(objClass,"create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	public static TEl8BitStream create__fpcvirtualclassmethod__(Class objClass,ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)
	{
		TEl8BitStream result = null;
		result = new TEl8BitStream( Stream , StreamLen , SplitOnLen ); 
		return result;
	}
	public static TEl8BitStream create(Class objClass,ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)
	{
		CreateArgsProcVar procVar = new CreateArgsProcVar();
		TEl8BitStream result = null;
		// Same pattern with the four-parameter creator; the three stream arguments are passed on
		// through invoke.
		new CreateArgsProcVar(objClass,"create__fpcvirtualclassmethod__", new Class[] {Class.class,ObnoRix.Base.TElStream.class,int.class,int.class}).fpcDeepCopy(procVar);
		result = procVar.invoke( Stream , StreamLen , SplitOnLen );
		return result;
	}
}
