/*
 * Codec that reports UTF-16, selecting "utf-16" or "utf-16be" from a big-endian flag; the actual
 * reading and writing are left to TElXMLCodec. setBigEndian delegates to setBE, which keeps fBE
 * and the charset name in step. create uses the same reflective CreateProcVar binding as the other
 * codecs to build an instance over a stream.
 */
package ObnoRix.XML;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLUnicodeCodec extends TElXMLCodec {
    /**
     * Starts false, which matches the "utf-16" charset both constructors set.
     */
    protected boolean fBE = false;
    protected final void setBE(boolean Value) {
        // The charset is changed only when the flag actually changes, so setting the same value
        // twice has no effect: false selects "utf-16" and true selects "utf-16be".
        if(fBE != Value)
        {
            fBE = Value;
            if(!fBE)
                setCharsetName("utf-16");
            else
                setCharsetName("utf-16be");
        }
    }

    /**
     * Returns true if big-endian mode is turned on.
     */
    public boolean getBigEndian() {
        boolean result = false;
        result = fBE;
        return result;
    }

    /**
     * Turns on big-endian mode if set to true, or turns it off otherwise.
     */
    public final void setBigEndian(boolean Value) {
        setBE(Value);
    }

    /**
     * Creates a new codec and turns off the big-endian mode.
     */
    public TElXMLUnicodeCodec() {
        super(null);
        setCharsetName("utf-16");
    }

    /**
     * Creates a new codec and turns off the big-endian mode.
     */
    public TElXMLUnicodeCodec(TElStream aStream) {
        super(aStream);
        setCharsetName("utf-16");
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

        public final TElXMLUnicodeCodec invoke(TElStream aStream)
        {
            TElXMLUnicodeCodec result = null;
            result = (TElXMLUnicodeCodec)invokeObjectFunc(new Object[]{aStream});
            return result;
        }

    }

    public static TElXMLUnicodeCodec create__fpcvirtualclassmethod__(Class self, TElStream aStream)
    {
        TElXMLUnicodeCodec result = null;
        // Built through the stream constructor, so the codec always starts little-endian with
        // "utf-16".
        result = new TElXMLUnicodeCodec(aStream);
        return result;
    }

    public static TElXMLUnicodeCodec create(Class self,TElStream aStream)
    {
        CreateProcVar pv = new CreateProcVar();
        TElXMLUnicodeCodec result = null;
        (new CreateProcVar(self, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElStream.class })).fpcDeepCopy(pv);
        result = pv.invoke( aStream);
        return result;
    }
}
