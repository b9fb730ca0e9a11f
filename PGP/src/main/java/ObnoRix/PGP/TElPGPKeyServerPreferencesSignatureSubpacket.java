/*
 * Holds one flag, no-modify, which is carried in bit 0x80 of a signature subpacket body.
 * loadFromBuffer validates the body and sets FNoModify from it. saveToBuffer writes that bit, then
 * zero octets up to FOctets, and reports the length through Size[0]. assign copies the flag and
 * the length between instances.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPKeyServerPreferencesSignatureSubpacket extends TElPGPSignatureSubpacket {
    
    boolean FNoModify;
    /**
     * Length written by saveToBuffer. loadFromBuffer never changes it, so it stays 1 unless assign
     * copies in another value.
     */
    int FOctets = 1;
    
    @Override
    byte getPacketType()
    {
        byte result = 0;
        // 23 is the type tag this subclass reports for its subpackets.
        result = (byte)23;
        return result;
    }
    
    @Override
    protected void loadFromBuffer( byte[] Buffer, int Size )
    {
        int index = 0;
        // An empty body is rejected before any octet is read.
        if ( Size < 1 )
            throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket" );
        // all octets after the first must be zero
        for ( index = 1; index <= Size - 1; index++ )
        {
            if ( (Buffer[index ] & 0xff) != 0 )
                throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket" );
        }
        // Only bit 0x80 of the first octet is kept; other bits there are accepted and then
        // dropped. Example: octets 0x80 0x00 set FNoModify, while 0x80 0x01 throws in the loop
        // above.
        if ( (Buffer[0 ] & 0xff & 0x80 ) != 0x80 )
        {
            FNoModify = false;
        } else
        {
            FNoModify = true;
        }
    }
    
    @Override
    protected void saveToBuffer( byte[][] Buffer, int[] Size )
    {
        int index = 0;
        // Writes only when a buffer exists and Size[0], the room offered, is at least FOctets. In
        // either case Size[0] ends as FOctets, so an empty buffer serves as a size query.
        if ( ((Buffer[0] != null) ? Buffer[0].length : 0) != 0 && FOctets <= Size[0] )
        {
            if ( ! FNoModify )
            {
                Buffer[0][0] = (byte)0;
            } else
            {
                Buffer[0][0] = (byte)0x80;
            }
            for ( index = 1; index <= FOctets - 1; index++ )
            {
                Buffer[0][index ] = (byte)0;
            }
            Size[0] = FOctets;
        } else
        {
            Size[0] = FOctets;
        }
    }
    
    @Override
    public void assign( TObject Source )
    {
        super.assign(Source);
        if ( ! (Source instanceof TElPGPKeyServerPreferencesSignatureSubpacket) )
            throw new EElPGPInvalidTypeCastException("Invalid type cast" );
        // Copying FOctets as well makes the copy save the same length as the source.
        FNoModify = ((TElPGPKeyServerPreferencesSignatureSubpacket)Source).FNoModify;
        FOctets = ((TElPGPKeyServerPreferencesSignatureSubpacket)Source).FOctets;
    }
    
    @Override
    public void assignTo( TObject Dest )
    {
        if ( ! (Dest instanceof TElPGPKeyServerPreferencesSignatureSubpacket) )
            throw new EElPGPInvalidTypeCastException("Invalid type cast" );
        ((TElPGPKeyServerPreferencesSignatureSubpacket)Dest).assign(this);
    }
    
    public TElPGPKeyServerPreferencesSignatureSubpacket(  )
    {
        super();
    }
    
    public boolean getNoModify(  )
    {
        boolean result = false;
        result = FNoModify;
        return result;
    }
    
    public void setNoModify(final boolean Value )
    {
        FNoModify = Value;
    }
    
    // dispatches to create__fpcvirtualclassmethod__ of the given class through a procedure variable
    public static TElPGPKeyServerPreferencesSignatureSubpacket create( final java.lang.Class pClass )
    {
        CreateProcVar procVar = new CreateProcVar();
        TElPGPKeyServerPreferencesSignatureSubpacket result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(pClass, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }
    
    public static TElPGPKeyServerPreferencesSignatureSubpacket create__fpcvirtualclassmethod__( final java.lang.Class pClass )
    {
        TElPGPKeyServerPreferencesSignatureSubpacket result = null;
        result = new TElPGPKeyServerPreferencesSignatureSubpacket();
        return result;
    }
    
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
        
        public final TElPGPKeyServerPreferencesSignatureSubpacket invoke(  )
        {
            TElPGPKeyServerPreferencesSignatureSubpacket result = null;
            result = (TElPGPKeyServerPreferencesSignatureSubpacket)invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
