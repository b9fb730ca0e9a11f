/*
 * Parses and writes the body of an image user-attribute subpacket. The body is a 16-byte header
 * followed by raw image data: a 16-bit little-endian value, a header version byte, an image format
 * byte, and 12 further header bytes. loadFromBuffer fills the four protected fields from a
 * received body, and saveToBuffer rebuilds the same layout from them. saveToBuffer only reports
 * the needed size when the caller's buffer is empty or too small. compare, assign and the
 * accessors all work on those same fields, and the constructor fixes the subpacket type at 1.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPUserAttrImageSubpacket extends TElPGPUserAttrSubpacket
{
    /**
     * Accepts only bodies of at least 16 bytes whose version and format bytes are both 1, and
     * throws EElPGPInvalidPacketException otherwise.
     */
    protected void loadFromBuffer(byte[] buffer, int size)
    {
        int hs = 0;
        int i = 0;
        boolean ok = false;
        if (size < 16 || buffer == null || buffer.length < size)
            throw new EElPGPInvalidPacketException("Invalid PGP packet");

        // Bytes 0 and 1 are read little-endian, so 0x10 0x00 gives 16. The value is only checked
        // against size, and image data is always taken from offset 16.
        hs = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8);
        if (hs > size)
            throw new EElPGPInvalidPacketException("Invalid PGP packet");

        FHeaderVersion = (byte)(buffer[2] & 0xff);
        if ((short)(FHeaderVersion & 0xff) != 1)
            throw new EElPGPInvalidPacketException("Invalid PGP packet");

        FImageFormat = (byte)(buffer[3] & 0xff);
        if ((short)(FImageFormat & 0xff) != 1)
            throw new EElPGPInvalidPacketException("Invalid PGP packet");

        ok = false;
        // The do-while tests i from 4 through 15, stopping after the test at 15, so exactly the 12
        // header bytes after the format byte are scanned.
        i = 4;
        do
        {
            if ((short)(buffer[i] & 0xff) != 0)
            {
                ok = true;
                break;
            }
        } while (!(i++ == 15));

        // When all 12 bytes are zero, FHeaderBytes keeps whatever it held before. A later save
        // then writes those old bytes, or zeros if it is empty.
        if (ok)
        {
            byte[][] refArg0 = new byte[1][];
            system.fpc_initialize_array_dynarr(refArg0, 0);
			refArg0[0] = FHeaderBytes;
            SBUtils.setLength(refArg0, 12);
			FHeaderBytes = refArg0[0];
            SBUtils.sbMove(buffer, 4, FHeaderBytes, 0, 12);
        }
        byte[][] refArg1 = new byte[1][];
        system.fpc_initialize_array_dynarr(refArg1, 0);
		refArg1[0] = FImageData;
        // For a 116-byte body, 100 bytes of image data are copied.
        SBUtils.setLength(refArg1, size - 16);
		FImageData = refArg1[0];
        SBUtils.sbMove(buffer, 16, FImageData, 0, size - 16);
    }

    /**
     * The caller passes a one-element array for the buffer and for the size. A first call with an
     * empty buffer or a small size only stores the needed size, so the caller can allocate and
     * call again.
     */
    protected void saveToBuffer(byte[][] buffer, int[] size)
    {
        int i = 0;
        // Any header version other than 1 returns without touching buffer or size.
        if ((short)(FHeaderVersion & 0xff) != 1)
            return;

        if ((buffer[0] != null ? buffer[0].length : 0) == 0 || (size[0] < (16 + (FImageData != null ? FImageData.length : 0))))
        {
            // With 100 bytes of image data this reports 116.
            size[0] = 16 + (FImageData != null ? FImageData.length : 0);
            return;
        }

        // Writes 16 as the little-endian two-byte value and version 1, matching what
        // loadFromBuffer requires.
        buffer[0][0] = 16;
        buffer[0][1] = 0;
        buffer[0][2] = 1;
        buffer[0][3] = (byte)(FImageFormat & 0xff);
        // A null or empty FHeaderBytes becomes 12 zero bytes. Otherwise 12 bytes are copied from
        // it, so it must hold at least 12.
        if ((FHeaderBytes != null ? FHeaderBytes.length : 0) <= 0)
        {
            i = 4;
            do
            {
                buffer[0][i] = 0;
            } while (!(i++ == 15));

        }
        else
            SBUtils.sbMove(FHeaderBytes, 0, buffer[0], 4, 12);
        SBUtils.sbMove(FImageData, 0, buffer[0], 16, (FImageData != null ? FImageData.length : 0));
        size[0] = 16 + (FImageData != null ? FImageData.length : 0);
    }

    protected byte FHeaderVersion;
    /**
     * Null or empty means no extra header bytes. After a load it holds exactly 12.
     */
    protected byte[] FHeaderBytes;
    protected byte FImageFormat;
    protected byte[] FImageData;
    /**
     * Specifies the image data.
     *
     */
    public final void setImageData(byte[] value)
    {
        // The stored array is a clone, so later changes to value do not reach the subpacket.
        FImageData = SBUtils.cloneArray(value);
    }
    
    /**
     * Creates an instance of this class.
     *
     */
    public TElPGPUserAttrImageSubpacket()
    {
        // Type 1 marks an image subpacket. FImageData starts at length zero, so save and compare
        // see no image until one is set.
        super.FSubpacketType = 1;
        byte[][] refArg0 = new byte[1][];
        system.fpc_initialize_array_dynarr(refArg0, 0);
		refArg0[0] = FImageData;
        SBUtils.setLength(refArg0, 0);
		FImageData = refArg0[0];
    }
    
    /**
     * Destroys the object instance.
     *
     */
    public void Destroy()
    {
        // Both arrays are released before the base Destroy runs.
        byte[][] refArg0 = new byte[1][];
        system.fpc_initialize_array_dynarr(refArg0, 0);
		refArg0[0] = FHeaderBytes;
        SBUtils.releaseArray(refArg0);
		FHeaderBytes = refArg0[0];
        byte[][] refArg1 = new byte[1][];
        system.fpc_initialize_array_dynarr(refArg1, 0);
		refArg1[0] = FImageData;
        SBUtils.releaseArray(refArg1);
		FImageData = refArg1[0];
        super.Destroy();
    }
    
    /**
     * Assigns the object from an external source.
     *
     */
    public void assign(TObject source)
    {
        super.assign(source);
        if (!(source instanceof TElPGPUserAttrImageSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        // Both arrays are cloned, so the two objects do not share image or header storage.
        FHeaderVersion = (byte)(((TElPGPUserAttrImageSubpacket) source).FHeaderVersion & 0xff);
        FImageFormat = (byte)(((TElPGPUserAttrImageSubpacket) source).FImageFormat & 0xff);
        FImageData = SBUtils.cloneArray(((TElPGPUserAttrImageSubpacket) source).FImageData);
        FHeaderBytes = SBUtils.cloneArray(((TElPGPUserAttrImageSubpacket) source).FHeaderBytes);
    }
    
    /**
     * Assigns the object to an external destination.
     *
     */
    public void assignTo(TObject dest)
    {
        if (!(dest instanceof TElPGPUserAttrImageSubpacket))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPUserAttrImageSubpacket) dest).assign(this);
    }
    
    /**
     * Compares the object with another object.
     *
     */
    public boolean compare(TElPGPUserAttrSubpacket source)
    {
        boolean result = false;
        int Len = 0;
        result = false;
        if (!(source instanceof TElPGPUserAttrImageSubpacket))
            return result;

        if ((short)(((TElPGPUserAttrImageSubpacket)source).getImageFormat() & 0xff) != (short)(getImageFormat() & 0xff))
            return result;

        Len = (FImageData != null ? FImageData.length : 0);
        if ((FImageData != null ? FImageData.length : 0) != (((TElPGPUserAttrImageSubpacket)source).FImageData != null ? ((TElPGPUserAttrImageSubpacket)source).FImageData.length : 0) || (Len > 0 && !(SBUtils.compareMem(FImageData, 0, ((TElPGPUserAttrImageSubpacket)source).FImageData, 0, Len))))
            return result;

        Len = (FHeaderBytes != null ? FHeaderBytes.length : 0);
        if ((FHeaderBytes != null ? FHeaderBytes.length : 0) == (((TElPGPUserAttrImageSubpacket)source).FHeaderBytes != null ? ((TElPGPUserAttrImageSubpacket)source).FHeaderBytes.length : 0) && (Len <= 0 || SBUtils.compareMem(FHeaderBytes, 0, ((TElPGPUserAttrImageSubpacket)source).FHeaderBytes, 0, Len)))
            result = true;
        return result;
    }
    
    /**
     * Image subpacket header version.
     *
     */
    public byte getHeaderVersion()
    {
        byte result = 0;
        result = (byte)(FHeaderVersion & 0xff);
        return result;
    }

    public void setHeaderVersion(byte value)
    {
        FHeaderVersion = (byte)(value & 0xff);
    }
    
    /**
     * Image format.
     *
     */
    public byte getImageFormat()
    {
        byte result = 0;
        result = (byte)(FImageFormat & 0xff);
        return result;
    }

    public void setImageFormat(byte value)
    {
        FImageFormat = (byte)(value & 0xff);
    }
    
    /**
     * Specifies the image data.
     *
     */
    public byte[] getImageData()
    {
        byte[] result = new byte[0];
        result = FImageData;
        return result;
    }
    
    public static TElPGPUserAttrImageSubpacket create(Class cls)
    {
        TElPGPUserAttrImageSubpacket result = null;
        class CreateProcVar extends FpcBaseProcVarType
        {
            CreateProcVar(Object inst, String methodName, Class<?>[] paramTypes)
            {
                super(inst, methodName, paramTypes);
            }

            CreateProcVar(TMethod meth)
            {
                super(meth);
            }

            CreateProcVar()
            {
                super();
            }

            public final TElPGPUserAttrImageSubpacket invoke()
            {
                TElPGPUserAttrImageSubpacket result = null;
                Object[] fpcArgs = new Object[0];
                Object[] tempFpcArgs = fpcArgs;
                result = (TElPGPUserAttrImageSubpacket)invokeObjectFunc(fpcArgs);
                return result;
            }
        }
        
        // A procedure variable for create__fpcvirtualclassmethod__, looked up on cls, is copied
        // into pv and invoked. The version of that factory shown here always returns a new
        // TElPGPUserAttrImageSubpacket.
        CreateProcVar pv = new CreateProcVar();
        result = null;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    public static TElPGPUserAttrImageSubpacket create__fpcvirtualclassmethod__(Class cls)
    {
        TElPGPUserAttrImageSubpacket result = null;
        result = new TElPGPUserAttrImageSubpacket();
        return result;
    }
}
