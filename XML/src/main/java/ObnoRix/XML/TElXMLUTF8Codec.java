/*
 * Codec that only fixes the charset name to "utf-8" on the base TElXMLCodec; reading and writing
 * come from the base class. create resolves create__fpcvirtualclassmethod__ on the passed class
 * through the reflective CreateProcVar wrapper and invokes it with the stream, which constructs a
 * TElXMLUTF8Codec.
 */
package ObnoRix.XML;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLUTF8Codec extends TElXMLCodec {
    /**
     * This constructor sets the charset to UTF-8.
     */
    public TElXMLUTF8Codec() {
        super(null);
        // The stream-less constructor sets the same charset, so both constructors leave the codec
        // in the same state.
        setCharsetName("utf-8");
    }

    /**
     * This constructor sets the charset to UTF-8.
     */
    public TElXMLUTF8Codec(TElStream aStream) {
        super(aStream);
        setCharsetName("utf-8");
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {

        public CreateProcVar ( Object inst, String methodName, Class[] argTypes )
        {
            super ( inst, methodName, argTypes );
        }

        public CreateProcVar(TMethod meth)
        {
            super ( meth );
        }

        public CreateProcVar(){}

        public final TElXMLUTF8Codec invoke(TElStream aStream)
        {
            TElXMLUTF8Codec result = null;
            // invokeObjectFunc returns Object, so the result is cast back to the codec type.
            result = (TElXMLUTF8Codec)invokeObjectFunc(new Object[]{aStream});
            return result;
        }

    }

    public static TElXMLUTF8Codec create__fpcvirtualclassmethod__(Class self, TElStream aStream)
    {
        TElXMLUTF8Codec result = null;
        result = new TElXMLUTF8Codec(aStream);
        return result;
    }

    public static TElXMLUTF8Codec create(Class self,TElStream aStream)
    {
        CreateProcVar pv = new CreateProcVar();
        TElXMLUTF8Codec result = null;
        (new CreateProcVar(self, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElStream.class })).fpcDeepCopy(pv);
        result = pv.invoke( aStream);
        return result;
    }
}
