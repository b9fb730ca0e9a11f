/*
 * Adds the encoding name "binary" to TEl8BitStream and inherits all other behaviour. The
 * split-length default and both constructors defer to the parent. The create methods build
 * instances by dispatching through the given class to the matching static factory.
 */
package ObnoRix.MIME;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElBinaryStream extends TEl8BitStream {
	
	/**
	 * Returns the name "binary"; the plain getEncodingName below defers to TEl8BitStream with the
	 * class instead.
	 */
	public static String getEncodingName__fpcvirtualclassmethod__(Class cls)
    {
        String result = "";
        result = "binary";
    return result;
    }
	
	public static String getEncodingName(Class cls)
    {
        String result = "";
        result = TEl8BitStream.getEncodingName(cls);
    return result;
    }
	
	/**
	 * The split default is not overridden here: it calls the parent's class-level implementation
	 * directly.
	 */
	protected static int getSplitOutLenDefault__fpcvirtualclassmethod__(Class cls)
    {
        int result = 0;
        result = TEl8BitStream.getSplitOutLenDefault__fpcvirtualclassmethod__(cls);
    return result;
    }
	
	protected static int getSplitOutLenDefault(Class cls)
    {
        int result = 0;
        result = TEl8BitStream.getSplitOutLenDefault(cls);
    return result;
    }
    
    /**
     * Both constructors only forward to TEl8BitStream and add no state of their own.
     */
    public TElBinaryStream() {
    	super();
    }
    
    public static TElBinaryStream create__fpcvirtualclassmethod__(Class cls)
    {
        TElBinaryStream result = null;
        result = new TElBinaryStream();
    return result;
    }
    // Dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElBinaryStream create(Class cls)
    {
        CreateProcVar pv = new CreateProcVar();
        TElBinaryStream result = null;
        // A single Class entry binds the parameterless create__fpcvirtualclassmethod__ overload to
        // the procedure variable.
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke();
    return result;
    }
    
    public TElBinaryStream(TElStream Stream, int StreamLen, int SplitOnLen) {
    	super(Stream, StreamLen, SplitOnLen);
    }
    
    public static TElBinaryStream create__fpcvirtualclassmethod__(Class cls, TElStream Stream, int StreamLen, int SplitOnLen)
    {
        TElBinaryStream result = null;
        result = new TElBinaryStream(Stream, StreamLen, SplitOnLen);
    return result;
    }
    // Dispatches to the create__fpcvirtualclassmethod__ of the given class
    public static TElBinaryStream create(Class cls, TElStream Stream, int StreamLen, int SplitOnLen)
    {
        CreateFromStreamProcVar pv = new CreateFromStreamProcVar();
        TElBinaryStream result = null;
        // These four types match the stream overload of create__fpcvirtualclassmethod__.
        Class[] argTypes = new Class[4];
        argTypes[0] = Class.class;
        argTypes[1] = TElStream.class;
        argTypes[2] = int.class;
        argTypes[3] = int.class;
        new CreateFromStreamProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(Stream, StreamLen, SplitOnLen);
    return result;
    }

    /**
     * invoke calls the bound factory with no arguments and casts the result.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
    	public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
    		super(inst, methodName, argTypes);
    	}

    	public CreateProcVar(TMethod meth) {
    		super(meth);
    	}

    	public CreateProcVar() {}

    	public final TElBinaryStream invoke() {
    		TElBinaryStream result = null;
    		Object[] args = new Object[0];
    		result = (TElBinaryStream) invokeObjectFunc(args);
    		return result;
    	}
    }

    /**
     * invoke places the stream and then the boxed StreamLen and SplitOnLen in the argument array
     * before calling the bound factory.
     */
    private static final class CreateFromStreamProcVar extends FpcBaseProcVarType {
    	public CreateFromStreamProcVar(Object inst, String methodName, Class[] argTypes) {
    		super(inst, methodName, argTypes);
    	}

    	public CreateFromStreamProcVar(TMethod meth) {
    		super(meth);
    	}

    	public CreateFromStreamProcVar() {}

    	public final TElBinaryStream invoke(TElStream Stream, int StreamLen, int SplitOnLen) {
    		TElBinaryStream result = null;
    		Object[] args = new Object[3];
    		args[0] = Stream;
    		args[1] = StreamLen;
    		args[2] = SplitOnLen;
    		result = (TElBinaryStream) invokeObjectFunc(args);
    		return result;
    	}
    }

}
