/*
 * Keeps XML text in an in-memory char buffer and serves it through the codec's stream-style
 * interface instead of a byte stream. setData loads a string, nextChar reads one character at the
 * cursor, writeChar stores one at the cursor and grows the buffer, and getData returns the valid
 * prefix. fBuffer, fSize and fPosition are shared by all of these, and reading and writing move
 * the same cursor. After writing, the cursor equals the size, so getSEOF reports true until
 * setSPos moves the cursor back.
 */
package ObnoRix.XML;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLStringCodec extends TElXMLCodec {
    /**
     * Capacity may exceed fSize; only the first fSize characters are data.
     */
    protected char[] fBuffer ;
    protected int fSize = 0 ;
    /**
     * Single cursor used by both nextChar and writeChar.
     */
    protected int fPosition = 0 ;
    /**
     * Holds the string value to parse.
     */
    public final void setData(String Value) {
        int i ;
        if(Value == null)
            i = 0;
        else
            i = Value.length();
        // fPosition is left as it is, so reading continues from wherever the cursor already
        // points.
        fSize = i ;
        // A null value becomes an empty array, so fBuffer is not null after this call.
        fBuffer = Value != null ? Value.toCharArray() : new char[0];
    }

    /**
     * Holds the string value to parse.
     */
    public final String getData() {
        String result = "";
        // With fSize 0 the buffer is not touched and an empty string is returned.
        if(fSize > 0)
            result = new String(fBuffer, 0, fSize);
        return result;
    }

    protected String getCharsetName() {
        String result = "";
        // Data is held as Java chars, so the reported charset is UTF-16 whatever the source was.
        result = "UTF-16";
        return result;
    }

    public boolean getSEOF() {
        boolean result = false;
        // End of data once the cursor reaches the size, for example size 3 and position 3 gives
        // true.
        if(fSize > fPosition)
            result = false;
        else
            result = true;
        return result;
    }

    public long getSPos() {
        long result = 0L;
        result = fPosition;
        return result;
    }

    public void setSPos(long aPos) {
        // Narrowing cast: values outside int range keep only their low 32 bits.
        fPosition = (int)aPos;
    }

    public long getSSize() {
        long result = 0L;
        result = fSize;
        return result;
    }

    /**
     * Sets the stream length.
     */
    public void setSSize(long Value) {
        // Only the logical length changes; the buffer array is not resized here.
        fSize = (int)Value;
    }

    /**
     * Creates a new parser with an empty string data.
     */
    public TElXMLStringCodec() {
        super(null);
        fSize = 0;

        // The one-element holder lets SBUtils.setLength replace the array, and the result is
        // copied back into fBuffer.
        char[][] chBufferHldr1 = new char[][] { fBuffer};
        chBufferHldr1[0] = fBuffer;
        SBUtils.setLength(chBufferHldr1, 0);
        fBuffer = chBufferHldr1[0];
    }

    /**
     * Creates a new parser over the given stream with an empty string data.
     */
    public TElXMLStringCodec(TElStream aStream) {
        super(aStream);
        fSize = 0;

        char[][] chBufferHldr1 = new char[][] { fBuffer};
        chBufferHldr1[0] = fBuffer;
        SBUtils.setLength(chBufferHldr1, 0);
        fBuffer = chBufferHldr1[0];
    }

    public void Destroy() {
        // The buffer is released through the same holder pattern before base-class destruction.
        char[][] chBufferHldr1 = new char[][] { fBuffer};
        chBufferHldr1[0] = fBuffer;
        SBUtils.releaseArray(chBufferHldr1);
        fBuffer = chBufferHldr1[0];
        super.Destroy();
    }

    /**
     * Returns the character at the current position in the stream and advances the position by one.
     */
    public char nextChar() {
        char result = (char)0;
        // Reading at or past the size throws EElXMLEncodingError rather than returning a sentinel
        // character.
        if(fSize > fPosition)
        {
            result = fBuffer[fPosition];
            fPosition++;
        }
        else
            throw new EElXMLEncodingError(725023, "TElXMLStringCodec: unexpected end of file");

        return result;
    }

    public void writeChar(char ch) {
        int i;
        // A negative cursor makes the write a silent no-op.
        if(fPosition < 0)
            return;
        // Growth doubles the capacity, starting at 1024, or jumps to position + 1 when doubling is
        // not enough: capacity 1024 at position 1024 gives 2048, and capacity 0 at position 5000
        // gives 5001.
        if((fBuffer != null ? fBuffer.length : 0) <= fPosition)
        {
            i = fBuffer != null ? fBuffer.length : 0;
            if(i > 0)
                i <<= 1;
            else
                i = 1024;
            if(fPosition >= i)
                i = fPosition + 1;

            char[][] chBufferHldr1 = new char[][] { fBuffer};
            chBufferHldr1[0] = fBuffer;
            SBUtils.setLength(chBufferHldr1, i);
            fBuffer = chBufferHldr1[0];
        }
        fBuffer[fPosition] = ch;
        fPosition++;
        // The size follows the cursor, so writing at position 2 into 10 characters of data leaves
        // a size of 3.
        fSize = fPosition;
    }

    public void writeStartup() {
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

        public final TElXMLStringCodec invoke(TElStream aStream)
        {
            TElXMLStringCodec result = null;
            result = (TElXMLStringCodec)invokeObjectFunc(new Object[]{aStream});
            return result;
        }

    }

    public static TElXMLStringCodec create__fpcvirtualclassmethod__(Class self, TElStream aStream)
    {
        TElXMLStringCodec result = null;
        result = new TElXMLStringCodec(aStream);
        return result;
    }

    public static TElXMLStringCodec create(Class self,TElStream aStream)
    {
        // Binds create__fpcvirtualclassmethod__ on the given class by reflection, copies the
        // binding into pv and calls it with the stream.
        CreateProcVar pv = new CreateProcVar();
        TElXMLStringCodec result = null;
        (new CreateProcVar(self, "create__fpcvirtualclassmethod__", new Class[] { Class.class, TElStream.class })).fpcDeepCopy(pv);
        result = pv.invoke( aStream);
        return result;
    }
}
