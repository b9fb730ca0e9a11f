/*
 * Holds six key-usage flags of a signature subpacket and converts them to and from the subpacket
 * body. loadFromBuffer reads bits 0x01 to 0x20 of the first octet into the boolean fields and
 * records the body length in FOctets. saveToBuffer rebuilds that octet from the fields and pads
 * with zeros up to FOctets. The fields are the state these two methods share, and they can also be
 * set through the setters or copied by assign. Instances are built directly or through create,
 * which reaches the static factory by name.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPKeyFlagsSignatureSubpacket extends TElPGPSignatureSubpacket {
    
    boolean FCertifyOtherKeys;
    boolean FSignData;
    boolean FEncryptData;
    boolean FEncryptStorage;
    boolean FSplitKey;
    boolean FGroupKey;
    /**
     * Body length in octets. It stays 1 until a load records the received size, and saveToBuffer
     * both writes and reports this many octets.
     */
    int FOctets = 1;
    
    @Override
    byte getPacketType()
    {
        byte result = 0;
        // 27 is the type tag this subclass reports for its subpackets.
        result = (byte)27;
        return result;
    }
    
    @Override
    protected void loadFromBuffer( byte[] Buffer, int Size )
    {
        short flags = 0;
        // An empty body (Size 0) leaves every flag and FOctets as they were.
        if ( Size > 0 )
        {
            // Each bit tested below maps to one field. Bits above 0x20 are read but kept nowhere,
            // so a later save writes them as zero. Example: octet 0x23 sets certify, sign and
            // group key and clears the other three.
            flags = (short)(Buffer[0 ] & 0xff);
            if ( (flags & 1 ) != 1 )
            {
                FCertifyOtherKeys = false;
            } else
            {
                FCertifyOtherKeys = true;
            }
            if ( (flags & 2 ) != 2 )
            {
                FSignData = false;
            } else
            {
                FSignData = true;
            }
            if ( (flags & 4 ) != 4 )
            {
                FEncryptData = false;
            } else
            {
                FEncryptData = true;
            }
            if ( (flags & 8 ) != 8 )
            {
                FEncryptStorage = false;
            } else
            {
                FEncryptStorage = true;
            }
            if ( (flags & 0x10 ) != 0x10 )
            {
                FSplitKey = false;
            } else
            {
                FSplitKey = true;
            }
            if ( (flags & 0x20 ) != 0x20 )
            {
                FGroupKey = false;
            } else
            {
                FGroupKey = true;
            }
            // Keeping the received length makes a re-save emit the same number of octets. For
            // example, a 3-octet body is saved as the flags octet plus two zeros.
            FOctets = Size;
        }
    }
    
    @Override
    protected void saveToBuffer( byte[][] Buffer, int[] Size )
    {
        byte flags = 0;
        int Index = 0;
        // Size[0] is in/out: on entry it is the room the caller offers, and on exit it is the
        // octet count. With no buffer, or with less room than FOctets, nothing is written and only
        // the needed size is reported, so an empty buffer works as a size query. Only Size[0] is
        // compared, so it must not exceed the real length of Buffer[0].
        if ( ((Buffer[0] != null) ? Buffer[0].length : 0) == 0 || FOctets > Size[0] )
        {
            Size[0] = FOctets;
        } else
        {
            flags = 0;
            if ( FCertifyOtherKeys )
            {
                flags = (byte)(flags | 1);
            }
            if ( FSignData )
            {
                flags = (byte)(flags | 2);
            }
            if ( FEncryptData )
            {
                flags = (byte)(flags | 4);
            }
            if ( FEncryptStorage )
            {
                flags = (byte)(flags | 8);
            }
            if ( FSplitKey )
            {
                flags = (byte)(flags | 0x10);
            }
            if ( FGroupKey )
            {
                flags = (byte)(flags | 0x20);
            }
            Buffer[0][0] = flags;
            // remaining octets are written as zero
            for ( Index = 1; Index <= FOctets - 1; Index++ )
            {
                Buffer[0][Index ] = (byte)0;
            }
            Size[0] = FOctets;
        }
    }
    
    @Override
    public void assign( TObject Source )
    {
        // Copying FOctets along with the flags makes the copy save the same number of octets as
        // the source.
        super.assign(Source);
        if ( ! (Source instanceof TElPGPKeyFlagsSignatureSubpacket) )
            throw new EElPGPInvalidTypeCastException("Invalid type cast" );
        FCertifyOtherKeys = ((TElPGPKeyFlagsSignatureSubpacket)Source).FCertifyOtherKeys;
        FSignData = ((TElPGPKeyFlagsSignatureSubpacket)Source).FSignData;
        FEncryptData = ((TElPGPKeyFlagsSignatureSubpacket)Source).FEncryptData;
        FEncryptStorage = ((TElPGPKeyFlagsSignatureSubpacket)Source).FEncryptStorage;
        FSplitKey = ((TElPGPKeyFlagsSignatureSubpacket)Source).FSplitKey;
        FGroupKey = ((TElPGPKeyFlagsSignatureSubpacket)Source).FGroupKey;
        FOctets = ((TElPGPKeyFlagsSignatureSubpacket)Source).FOctets;
    }
    
    @Override
    public void assignTo( TObject Dest )
    {
        // Dest must be of this type. The copying itself happens in Dest.assign, so assign alone
        // defines which fields are transferred.
        if ( ! (Dest instanceof TElPGPKeyFlagsSignatureSubpacket) )
            throw new EElPGPInvalidTypeCastException("Invalid type cast" );
        ((TElPGPKeyFlagsSignatureSubpacket)Dest).assign(this);
    }
    
    public TElPGPKeyFlagsSignatureSubpacket(  )
    {
        super();
    }
    
    public boolean getCertifyOtherKeys(  )
    {
        boolean result = false;
        result = FCertifyOtherKeys;
        return result;
    }
    
    public void setCertifyOtherKeys(final boolean Value )
    {
        FCertifyOtherKeys = Value;
    }
    
    public boolean getSignData(  )
    {
        boolean result = false;
        result = FSignData;
        return result;
    }
    
    public void setSignData(final boolean Value )
    {
        FSignData = Value;
    }
    
    public boolean getEncryptData(  )
    {
        boolean result = false;
        result = FEncryptData;
        return result;
    }
    
    public void setEncryptData(final boolean Value )
    {
        FEncryptData = Value;
    }
    
    public boolean getEncryptStorage(  )
    {
        boolean result = false;
        result = FEncryptStorage;
        return result;
    }
    
    public void setEncryptStorage(final boolean Value )
    {
        FEncryptStorage = Value;
    }
    
    public boolean getSplitKey(  )
    {
        boolean result = false;
        result = FSplitKey;
        return result;
    }
    
    public void setSplitKey(final boolean Value )
    {
        FSplitKey = Value;
    }
    
    public boolean getGroupKey(  )
    {
        boolean result = false;
        result = FGroupKey;
        return result;
    }
    
    public void setGroupKey(final boolean Value )
    {
        FGroupKey = Value;
    }
    
    // dispatches to create__fpcvirtualclassmethod__ of the given class through a procedure variable
    public static TElPGPKeyFlagsSignatureSubpacket create( final java.lang.Class pClass )
    {
        CreateProcVar procVar = new CreateProcVar();
        TElPGPKeyFlagsSignatureSubpacket result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(pClass, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }
    
    public static TElPGPKeyFlagsSignatureSubpacket create__fpcvirtualclassmethod__( final java.lang.Class pClass )
    {
        TElPGPKeyFlagsSignatureSubpacket result = null;
        result = new TElPGPKeyFlagsSignatureSubpacket();
        return result;
    }
    
    /**
     * Procedure-variable wrapper that create uses to call the factory by name. invoke casts the
     * returned object to this subpacket type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar( Object inst, String methodName, Class[] argTypes )
        {
            super(inst, methodName, argTypes);
        }
        
        public CreateProcVar( TMethod meth )
        {
            super(meth);
        }
        
        public CreateProcVar(  )
        {
        }
        
        public final TElPGPKeyFlagsSignatureSubpacket invoke(  )
        {
            TElPGPKeyFlagsSignatureSubpacket result = null;
            result = (TElPGPKeyFlagsSignatureSubpacket)invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
