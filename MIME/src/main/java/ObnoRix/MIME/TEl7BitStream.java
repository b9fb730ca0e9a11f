/*
 * Carries MIME 7bit data by masking each byte to its low seven bits on both read and write, unless
 * the passthrough flag is set. read pulls bytes through readFromInnerStream and masks them in
 * place. writeEx copies the caller's bytes into a scratch buffer, masks them and writes them to
 * fStream, splitting writes over 8192 bytes into recursive chunk calls. FPassthrough is shared by
 * both paths, and reInit clears it. The static create methods build instances by invoking a
 * creator method looked up by name on the given class.
 */
package ObnoRix.MIME;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TEl7BitStream extends TElMimeEncodingStream 
{
	/**
	 * When true, read and writeEx move bytes unchanged; reInit sets it back to false.
	 */
	protected boolean FPassthrough;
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
		 * Calls the bound method with an empty argument array and casts its result to
		 * TEl7BitStream.
		 */
		public final ObnoRix.MIME.TEl7BitStream invoke()
		{
			ObnoRix.MIME.TEl7BitStream result = null;
			Object[] args = new Object[] { };
			result = (ObnoRix.MIME.TEl7BitStream)invokeObjectFunc(args);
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
		 * Boxes the three arguments in declaration order, so the bound method must take them in
		 * that same order.
		 */
		public final ObnoRix.MIME.TEl7BitStream invoke(
			ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen
		)
		{
			ObnoRix.MIME.TEl7BitStream result = null;
			Object args[] = new Object[3];
			args[0] = Stream;
			args[1] = StreamLen;
			args[2] = SplitOnLen;
			result = (ObnoRix.MIME.TEl7BitStream)invokeObjectFunc(args);
			return result;
		}
	}
	//-- public methods --//
	public int read(byte[] Buffer,int Offset,int Count)
	{
		int result = 0;
		int i = 0;
		result = readFromInnerStream( Buffer , Offset , Count );
		if ( FPassthrough )
		{
			return result;
		}
		// Only the bytes actually read are masked; when result is zero or negative the loop body
		// never runs.
		for( i = 0 ; i <= (result - 1) ; i++ )
		{
			// The byte widens to a signed short, then the mask keeps bits 0-6, so 0xC3 (-61)
			// becomes 0x43 and every stored value lies in 0..127.
			Buffer[Offset + i] =
					(
						byte
					)
					(
						short
					)
					(
						(
							short
						)
						(
							(
								short
							)
							Buffer[Offset + i]
						) & (
							short
						) (
							char
						) 127
					);
		}
		return result;
	}
	public int writeEx(byte[] Buffer,int Offset,int Count)
	{
		int result = 0;
		byte[] cnvBuffer = new byte[0];
		int i = 0;
		int chunks = 0;
		int remainder = 0;
		int written = 0;
		try
		{
			// Requests of up to 8192 bytes are handled in one pass through a scratch copy, so the
			// caller's Buffer is not modified even when masking.
			if ( Count <= 8192 )
			{
				cnvBuffer = (byte[])system.fpc_setlength_dynarr_generic( cnvBuffer , new byte[Count] , false , true );
				if ( !FPassthrough )
				{
					for( i = 0 ; i <= (Count - 1) ; i++ )
					{
						cnvBuffer[i] =
								(
									byte
								)
								(
									short
								)
								(
									(
										short
									)
									(
										(
											short
										)
										Buffer[Offset + i]
									) & (
										short
									) (
										char
									) 127
								);
					}
				}
				else
				{
					for( i = 0 ; i <= (Count - 1) ; i++ )
					{
						cnvBuffer[i] = Buffer[Offset + i];
					}
				}
				// The byte count is taken as the change in fStream's position around the write, so
				// a stream that advances fewer bytes shows up as a short result.
				result = (int)( fStream.getPosition() );
				fStream.write( cnvBuffer , 0 , Count );
				result = (int)( fStream.getPosition() - result );
				return result;
			}
			else
			{
				result = 0;
				// Buffer is too big
				// We need to split it
				chunks = Count / 8192;
				remainder = Count % 8192;
				for( i = 0 ; i <= (chunks - 1) ; i++ )
				{
					written = writeEx( Buffer , Offset , 8192 );
					result = result + written;
					// A short chunk ends the loop and returns the total so far, so nothing past
					// the gap is written.
					if ( written < 8192 )
					{
						return result;
					}
					Offset = Offset + 8192;
				}
				if ( remainder > 0 )
				{
					// Offset now points past the last full chunk
					result = result + writeEx( Buffer , Offset , remainder );
				}
			}
		}
		finally
		{
			cnvBuffer = new byte[0];
		}
		return result;
	}
	//-- public virtual-class methods --//
	public static String getEncodingName__fpcvirtualclassmethod__(Class objClass)//override
	{
		String result = "";
		result = "7bit";
		return result;
	}
	public void reInit(ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)//override
	{
		super.reInit(Stream,StreamLen,SplitOnLen);
		// Clears passthrough after the base reset, so a reused stream masks again by default.
		FPassthrough = false;
	}
	//-- public property accessors --//
	public boolean getPassthrough()
	{
		boolean result;
		result = FPassthrough;
		return result;
	}
	public void setPassthrough(boolean newValue)
	{
		FPassthrough = newValue;
	}
	//-- override these to provide defaults and limitations --//
	protected static int getSplitOutLenDefault__fpcvirtualclassmethod__(Class objClass)//override
	{
		int result = 0;
		result = TElMimeEncodingStream.getSplitOutLenDefault__fpcvirtualclassmethod__( objClass );
		return result;
	}
	public TEl7BitStream()
	{
		super();
	}
	public TEl7BitStream(ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)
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
	public static TEl7BitStream create__fpcvirtualclassmethod__(Class objClass)
	{
		TEl7BitStream result = null;
		result = new TEl7BitStream(); 
		return result;
	}
	public static TEl7BitStream create(Class objClass)
	{
		CreateNoArgsProcVar procVar = new CreateNoArgsProcVar();
		TEl7BitStream result = null;
		// Binds a proc var to the method named create__fpcvirtualclassmethod__ on objClass with a
		// single Class parameter, copies it into procVar, and invokes it to get the new stream.
		new CreateNoArgsProcVar(objClass,"create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(procVar);
		result = procVar.invoke();
		return result;
	}
	public static TEl7BitStream create__fpcvirtualclassmethod__(Class objClass,ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)
	{
		TEl7BitStream result = null;
		result = new TEl7BitStream( Stream , StreamLen , SplitOnLen ); 
		return result;
	}
	public static TEl7BitStream create(Class objClass,ObnoRix.Base.TElStream Stream,int StreamLen,int SplitOnLen)
	{
		CreateArgsProcVar procVar = new CreateArgsProcVar();
		TEl7BitStream result = null;
		// Same pattern with the four-parameter creator; the three stream arguments are passed on
		// through invoke.
		new CreateArgsProcVar(objClass,"create__fpcvirtualclassmethod__", new Class[] {Class.class,ObnoRix.Base.TElStream.class,int.class,int.class}).fpcDeepCopy(procVar);
		result = procVar.invoke( Stream , StreamLen , SplitOnLen );
		return result;
	}
}
