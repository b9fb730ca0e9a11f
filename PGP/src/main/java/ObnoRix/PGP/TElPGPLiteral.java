/*
 * Represents a packet with tag 11 as a streaming entity: a short header holding a mode, a file
 * name and a timestamp, followed by content. When writing, saveDeterminedPart lays the header out
 * in the inherited FBuffer. When reading, loadHeader parses the header once FBuffer holds all of
 * it and returns false until then. After parsing, it passes any content bytes already buffered to
 * the write callback, empties FBuffer and fires the header-processed event. FFilename, FTimestamp
 * and FTextMode are the state shared by both directions and the accessors, and assign copies them
 * between instances.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPLiteral extends TElPGPStreamingEntity {
    
    protected String FFilename;
    protected Date FTimestamp;
    protected boolean FTextMode;
    
    @Override
    protected boolean isValidType( byte tag )
    {
        boolean result = false;
        // Only packet tag 11 is accepted; any other tag yields false.
        short PacketType = (short)(tag & 0xff);
        result = false;
        switch ( PacketType )
        {
            case 11 :
                {
                    result = true;
                }
                break; 
            default:
                {
                }
                break; 
        }
        return result;
    }
    
    @Override
    protected void saveDeterminedPart(  )
    {
        byte[] FNBuf = new byte[0];
        short NameLen = 0;
        int Stamp = 0;
        try
        {
            FNBuf = SBStrUtils.strToUTF8(FFilename);
            // The UTF-8 byte count is kept to its low eight bits so it fits the one-octet length
            // field.
            NameLen = (short)(((FNBuf != null) ? FNBuf.length : 0) & 0xff);
            byte[][] bufferRef = new byte[][] { ((TElPGPEntity)this).FBuffer };
            // Layout is a mode octet, a name-length octet, the name bytes, then a 4-octet
            // timestamp, hence NameLen + 6. For example, a 5-byte name gives an 11-byte header
            // with the timestamp at offsets 7 to 10.
            SBUtils.setLength(bufferRef, NameLen + (6));
            ((TElPGPEntity)this).FBuffer = bufferRef[0];
            if ( ! FTextMode )
            {
                ((TElPGPEntity)this).FBuffer [0 ] = (byte)'b';
            } else
            {
                ((TElPGPEntity)this).FBuffer [0 ] = (byte)'t';
            }
            ((TElPGPEntity)this).FBuffer [1 ] = (byte)NameLen;
            SBUtils.sbMove(FNBuf, 0, ((TElPGPEntity)this).FBuffer, 2, NameLen);
            // The timestamp is stored big-endian, most significant octet first, matching how
            // loadHeader reassembles it.
            Stamp = SBPGPUtils.dateTimeToTimestamp(FTimestamp);
            ((TElPGPEntity)this).FBuffer [NameLen + 2 ] = (byte)(Stamp >>> 24 & 0xff);
            ((TElPGPEntity)this).FBuffer [NameLen + 3 ] = (byte)(Stamp >>> 16 & 0xff);
            ((TElPGPEntity)this).FBuffer [NameLen + 4 ] = (byte)(Stamp >>> 8 & 0xff);
            ((TElPGPEntity)this).FBuffer [NameLen + 5 ] = (byte)(Stamp & 0xff);
        } finally
        {
            // The finally block releases the temporary name bytes even if encoding or copying
            // throws.
            byte[][] nameRef = new byte[][] { FNBuf };
            SBUtils.releaseArray(nameRef);
            FNBuf = nameRef[0];
        }
    }
    
    @Override
    protected void bodyLoaded(  )
    {
    }
    
    @Override
    protected boolean loadHeader(  )
    {
        byte[] FNBuf = new byte[0];
        boolean result = false;
        int NameLen = 0;
        int timestamp = 0;
        result = false;
        // Fewer than two buffered bytes means the name length is not yet known, so false is
        // returned and nothing is changed.
        if ( (((TElPGPEntity)this).FBuffer != null ? ((TElPGPEntity)this).FBuffer.length : 0) < 2 )
            return result;
        try
        {
            // Mode octet 116 ('t') selects text mode and any other value means binary. FTextMode
            // is set before the length check below, so it can change even when false is returned.
            if ( (((TElPGPEntity)this).FBuffer [0 ] & 0xff) != 116 )
            {
                FTextMode = false;
            } else
            {
                FTextMode = true;
            }
            NameLen = (((TElPGPEntity)this).FBuffer [1 ] & 0xff);
            // The whole header must be buffered; otherwise false is returned and FBuffer is kept
            // for a later attempt.
            if ( NameLen + (6) > ((((TElPGPEntity)this).FBuffer != null) ? ((TElPGPEntity)this).FBuffer.length : 0) )
                return result;
            byte[][] nameRef = new byte[][] { FNBuf };
            SBUtils.setLength(nameRef, NameLen);
            FNBuf = nameRef[0];
            SBUtils.sbMove(((TElPGPEntity)this).FBuffer, 2, FNBuf, 0, NameLen);
            FFilename = SBStrUtils.utf8ToStr(FNBuf);
            byte[] buffer = ((TElPGPEntity)this).FBuffer;
            // Rebuilds the 4-octet big-endian timestamp that saveDeterminedPart writes.
            timestamp = (buffer[NameLen + 2] & 0xff) << 24 | (buffer[NameLen + 3] & 0xff) << 16 | (buffer[NameLen + 4] & 0xff) << 8 | (buffer[NameLen + 5] & 0xff);
            FTimestamp = SBPGPUtils.timestampToDateTime(timestamp);
            result = true;
            ((TElPGPStreamingEntity)this).doWrite(((TElPGPEntity)this).FWriteUserData, ((TElPGPEntity)this).FBuffer, NameLen + (6), ((((TElPGPEntity)this).FBuffer != null) ? ((TElPGPEntity)this).FBuffer.length : 0) - (6) - (NameLen));
            byte[][] bufferRef = new byte[][] { ((TElPGPEntity)this).FBuffer };
            // FBuffer is emptied so the header is neither parsed nor forwarded a second time.
            SBUtils.setLength(bufferRef, 0);
            ((TElPGPEntity)this).FBuffer = bufferRef[0];
            // The event fires only when a handler is assigned, and only after the buffer has been
            // cleared.
            if ( ((TNotifyEvent)super.FOnHeaderProcessed).method.code != null )
                ((TNotifyEvent)super.FOnHeaderProcessed).invoke(this);
        } finally
        {
            byte[][] nameRef = new byte[][] { FNBuf };
            SBUtils.releaseArray(nameRef);
            FNBuf = nameRef[0];
        }
        return result;
    }
    
    public TElPGPLiteral(  )
    {
        super();
        ((TElPGPEntity)this).FPacketType = 11;
        FTextMode = false;
    }
    
    public String getFilename(  )
    {
        return FFilename;
    }
    
    public void setFilename( final String Value )
    {
        FFilename = Value;
    }
    
    public Date getTimestamp(  )
    {
        Date result = null;
        result = FTimestamp;
        return result;
    }
    
    public void setTimestamp(final Date Value )
    {
        FTimestamp = Value;
    }
    
    public boolean getTextMode(  )
    {
        boolean result = false;
        result = FTextMode;
        return result;
    }
    
    public void setTextMode(final boolean Value )
    {
        FTextMode = Value;
    }
    
    @Override
    public void Destroy(  )
    {
        // The filename string is released through a one-element wrapper before the base teardown
        // runs.
        String[] filenameRef = new String[] { FFilename };
        SBUtils.releaseString(filenameRef);
        FFilename = filenameRef[0];
        super.Destroy();
    }
    
    @Override
    public void assign( TObject Source )
    {
        super.assign(Source);
        if ( ! (Source instanceof TElPGPLiteral) )
            throw new EElPGPInvalidTypeCastException("Invalid type cast" );
        FFilename = ((TElPGPLiteral)Source).FFilename;
        // The Date is copied by reference, so the source and the copy share one Date instance.
        FTimestamp = ((TElPGPLiteral)Source).FTimestamp;
        FTextMode = ((TElPGPLiteral)Source).FTextMode;
    }
    
    @Override
    public void assignTo( TObject Dest )
    {
        if ( ! (Dest instanceof TElPGPLiteral) )
            throw new EElPGPInvalidTypeCastException("Invalid type cast" );
        ((TElPGPLiteral)Dest).assign(this);
    }
    
    // dispatches to create__fpcvirtualclassmethod__ of the given class through a procedure variable
    public static TElPGPLiteral create( final java.lang.Class pClass )
    {
        CreateProcVar procVar = new CreateProcVar();
        TElPGPLiteral result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(pClass, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }
    
    public static TElPGPLiteral create__fpcvirtualclassmethod__( final java.lang.Class pClass )
    {
        TElPGPLiteral result = null;
        result = new TElPGPLiteral();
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
        
        public final TElPGPLiteral invoke(  )
        {
            TElPGPLiteral result = null;
            result = (TElPGPLiteral)invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
