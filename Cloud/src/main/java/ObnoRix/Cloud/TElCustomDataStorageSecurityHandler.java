/*
 * Base for security handlers that store their settings as a PKCS#7 message. save wraps
 * internalSave output in a message whose custom content type is getOID. load parses such a
 * message, either signed data or custom content, checks that the inner content type equals getOID,
 * and hands the payload to internalLoad. The remaining hooks do nothing or return empty, null,
 * false or 0, except canCopyWith, which returns true. create(Class) calls a static factory found
 * by reflection on the given class.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElPKCS7SignedData;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBPKCS7ContentType;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElCustomDataStorageSecurityHandler extends TSBBaseObject
{
    /**
     * The base class cannot copy itself; subclasses supply their own instance.
     */
    protected TElCustomDataStorageSecurityHandler createInstance()
        
    {
        TElCustomDataStorageSecurityHandler result = null;
        throw new EElDataStorageSecurityHandlerError("Failed to create security handler of the needed type");
    }
    
    /**
     * Written is a one-element array used as an out parameter; the base version leaves it
     * unchanged.
     */
    protected void writeBlock(TElCustomDataStorage Storage, TElStream Stream, long Count, long Offset, long[] Written, TElCustomDataStorageObject Obj, TObject Data)
    {
    }
    
    protected void writeObject(TElCustomDataStorage Storage, TElStream Stream, long Count, TElCustomDataStorageObject Obj, TObject Data)
    {
    }
    
    /**
     * Read is a one-element out parameter, like Written in writeBlock; the base version leaves it
     * unchanged.
     */
    protected void readBlock(TElCustomDataStorage Storage, long Offset, long Size, TElStream Dest, long[] Read, TElCustomDataStorageObject Obj, TObject Data)
    {
    }
    
    protected void readObject(TElCustomDataStorage Storage, TElStream Dest, TElCustomDataStorageObject Obj, TObject Data)
    {
    }
    
    /**
     * Base version supplies no processing stream, so callers get null.
     */
    protected TElStream getProcessingStream(TElCustomDataStorage Storage, TElStream Dest, TElCustomDataStorageObject Obj, TObject Data)
        
    {
        TElStream result = null;
        result = null;
        return result;
    }
    
    protected void releaseProcessingStream(TElStream Stream)
    {
    }
    
    protected TElCustomDataStorageObject copyObject(TElCustomDataStorage Storage, TElCustomDataStorageObject Obj, TObject Data)
        
    {
        TElCustomDataStorageObject result = null;
        result = null;
        return result;
    }
    
    protected byte[] getDataEncryptionKey()
        
    {
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        return result;
    }
    
    protected void setDataEncryptionKey(byte[] Value)
    {
    }
    
    protected void assignAuthSettings(TElCustomDataStorageSecurityHandler Source)
    {
    }
    
    /**
     * Accepts any handler.
     */
    protected boolean canCopyWith(TElCustomDataStorageSecurityHandler Handler)
        
    {
        boolean result = false;
        result = true;
        return result;
    }
    
    protected void internalLoad(byte[] Data)
    {
    }
    
    protected byte[] internalSave()
        
    {
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        return result;
    }
    
    protected void internalLoadTrailer(byte[] Data)
    {
    }
    
    protected byte[] internalSaveTrailer()
        
    {
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        return result;
    }
    
    /**
     * The base handler writes no trailer, so it reserves no space for one.
     */
    protected int getMaxTrailerSize()
        
    {
        int result = 0;
        result = 0;
        return result;
    }
    
    /**
     * Resets the handler, then parses Data. A nonzero loader code becomes an EElDataStorageError
     * carrying that code. Content ordinal 1 goes through processSignedData, ordinal 9 through
     * processSecContent, and any other type throws. Msg is freed in the finally block even when an
     * exception is thrown.
     */
    protected final void load(byte[] Data)
    {
        int R = 0;
        reset();
        TElPKCS7Message Msg;
        Msg = new TElPKCS7Message();
        try
        {
            R = Msg.loadFromBuffer(Data);
            if (R != 0)
            {
                Object[] tempVar2 = new Object[1];
                tempVar2[0] = R;
                throw new EElDataStorageError(SBStrUtils.format("Bad security info, error %d",tempVar2));
            }
            switch (Msg.getContentType().fpcOrdinal())
            {
                case 1:
                    processSignedData(Msg.getSignedData());
                    break;
                case 9:
                    processSecContent(Msg.getCustomContentType(), Msg.getData());
                    break;
                default:
                    throw new EElDataStorageError("Bad content type");
            }
        }
        finally
        {
            Object[] tempVar3 = new Object[1];
            tempVar3[0] = Msg;
            SBUtils.freeAndNil(tempVar3);
            Msg = (TElPKCS7Message)tempVar3[0];
        }
    }
    
    /**
     * Builds a message of type ctUnknown whose custom content type is getOID and whose data is
     * internalSave output, then serializes it in two passes. SecContent is released in the inner
     * finally block and Msg is freed in the outer one, also on exceptions.
     */
    protected final byte[] save()
        
    {
        byte[] result = new byte[0];
        byte[] SecContent = new byte[0];
        int Size = 0;
        byte[][] tempVar4 = new byte[1][];
        byte[][] tempVar5 = new byte[1][];
        byte[][] tempVar7 = new byte[1][];
        TElPKCS7Message Msg;
        Msg = new TElPKCS7Message();
        try
        {
            SecContent = internalSave();
            try
            {
                Msg.setContentType(TSBPKCS7ContentType.ctUnknown);
                Msg.setCustomContentType(getOID());
                Msg.setData(SecContent);
                Size = 0;
                // first call obtains the required size, second one writes the data
                system.fpc_initialize_array_dynarr(tempVar4,0);
                tempVar4[0] = result;
                int[] tempVar6 = new int[1];
                tempVar6[0] = Size;
                Msg.saveToBuffer(tempVar4, tempVar6);
                result = tempVar4[0];
                Size = tempVar6[0];
                // Grows the result to the size the first pass reported, so the second pass has
                // room to write.
                result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
                system.fpc_initialize_array_dynarr(tempVar5,0);
                tempVar5[0] = result;
                int[] tempVar8 = new int[1];
                tempVar8[0] = Size;
                Msg.saveToBuffer(tempVar5, tempVar8);
                result = tempVar5[0];
                Size = tempVar8[0];
                // Trims the result to the byte count the second pass actually wrote.
                result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Size], false, true);
            }
            finally
            {
                system.fpc_initialize_array_dynarr(tempVar7,0);
                tempVar7[0] = SecContent;
                SBUtils.releaseArray(tempVar7);
                SecContent = tempVar7[0];
            }
        }
        finally
        {
            Object[] tempVar9 = new Object[1];
            tempVar9[0] = Msg;
            SBUtils.freeAndNil(tempVar9);
            Msg = (TElPKCS7Message)tempVar9[0];
        }
        return result;
    }
    
    /**
     * Signed data is unwrapped to its inner content type and content, which then pass the same OID
     * check as unsigned content.
     */
    protected final void processSignedData(TElPKCS7SignedData Data)
    {
        processSecContent(Data.getContentType(), Data.getContent());
    }
    
    /**
     * A content type that differs from getOID throws before internalLoad sees any data.
     */
    protected final void processSecContent(byte[] ContentType, byte[] Data)
    {
        if (!SBUtils.compareContent(ContentType, getOID()))
        {
            throw new EElDataStorageSecurityHandlerError("Bad content type");
        }
        internalLoad(Data);
    }
    
    public void reset()
    {
    }
    
    public byte[] getOID()
        
    {
        byte[] result = new byte[0];
        result = SBUtils.emptyArray();
        return result;
    }
    
    public String getDescription()
        
    {
        String result = "";
        result = SBStrUtils.EmptyString;
        return result;
    }
    
    /**
     * Base handler supports neither encryption nor decryption.
     */
    public boolean canEncrypt()
        
    {
        boolean result = false;
        result = false;
        return result;
    }
    
    public boolean canDecrypt()
        
    {
        boolean result = false;
        result = false;
        return result;
    }
    
    public void clearCache()
    {
    }
    
    private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
        public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        public VirtualClassMethodPv(TMethod meth) {
            super(meth);
        }
        public VirtualClassMethodPv() {
        }
        public final TElCustomDataStorageSecurityHandler invoke()
        {
            TElCustomDataStorageSecurityHandler result;
            Object[] args = new Object[]{};
            result = (TElCustomDataStorageSecurityHandler) invokeObjectFunc(args);
            return result;
        }
    }
    
    /**
     * Binds create__fpcvirtualclassmethod__ with a single Class parameter on c, copies the binding
     * into pv and invokes it.
     */
    public static TElCustomDataStorageSecurityHandler create(Class<? extends TElCustomDataStorageSecurityHandler> c) {
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
    
        // dispatch to create__fpcvirtualclassmethod__ looked up on the given class
        new VirtualClassMethodPv(c,"create__fpcvirtualclassmethod__",new Class[]{Class.class}).fpcDeepCopy(pv);
    
        TElCustomDataStorageSecurityHandler result = pv.invoke();
    
        return result;
    }
    
    /**
     * Base factory: ignores c and returns a plain base-class instance.
     */
    public static TElCustomDataStorageSecurityHandler create__fpcvirtualclassmethod__(Class<? extends TElCustomDataStorageSecurityHandler> c)
    {
        TElCustomDataStorageSecurityHandler result = new TElCustomDataStorageSecurityHandler();
        return result;
    }
}
