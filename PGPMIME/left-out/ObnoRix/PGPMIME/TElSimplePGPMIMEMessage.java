/*
 * Builds a MIME message that can be signed, encrypted and compressed with PGP while it is
 * assembled. Keyrings, event callbacks and a PGP/MIME options object are stored on the message. On
 * each assembly, a new PGP/MIME part handler receives copies of these settings and is attached to
 * the main part before the base class writes the stream. The options object is created in the
 * constructor and freed in Destroy.
 */
package ObnoRix.PGPMIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElSimpleMIMEMessage;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TSBPGPKeyPassphraseEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElSimplePGPMIMEMessage extends TElSimpleMIMEMessage
{
    /**
     * Held by reference only; Destroy does not free either keyring.
     */
    protected TElPGPKeyring FEncryptingKeys;
    /**
     * Created in the constructor and kept for the object's life; setPGPMIMEOptions copies into it
     * rather than replacing it.
     */
    protected TElSimplePGPMIMEOptions FPGPMIMEOptions;
    protected TElPGPKeyring FSigningKeys;
    protected TSBPGPKeyNotFoundEvent FOnEncryptingKeyNotFound;
    protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase;
    protected TSBPGPKeyNotFoundEvent FOnSigningKeyNotFound;

    static
    {
        fpc_init_typed_consts_helper();
    }

    @Override
    protected int doAssemble(TElStream Stream) 
    {
        int result = 0;
        TElMessagePartHandlerPGPMime Handler =  null;
        TElMessage Message =  null;
        Message = getMessage();
        Handler = new TElMessagePartHandlerPGPMime(null);
        Handler.setEncryptingKeys(getEncryptingKeys());
        Handler.setSigningKeys(FSigningKeys);
        Message.getMainPart().setMessagePartHandler(Handler);
        Handler.setIgnoreHeaderRecipients(FPGPMIMEOptions.getIgnoreHeaderRecipients());
        Handler.setIgnoreHeaderSigners(FPGPMIMEOptions.getIgnoreHeaderSigners());
        Handler.setCompressionAlgorithm(FPGPMIMEOptions.getCompressionAlgorithm());
        Handler.setHashAlgorithm(FPGPMIMEOptions.getHashAlgorithm());
        Handler.setSymmetricKeyAlgorithm(FPGPMIMEOptions.getSymmetricKeyAlgorithm());
        Handler.setUseNewFeatures(FPGPMIMEOptions.getUseNewFeatures());
        Handler.setUseOldPackets(FPGPMIMEOptions.getUseOldPackets());
        Handler.setEncryptionType(FPGPMIMEOptions.getEncryptionType());
        Handler.setPassphrases(FPGPMIMEOptions.getPassphrases());
        Handler.setArmorHeaders(FPGPMIMEOptions.getArmorHeaders());
        Handler.setProtection(FPGPMIMEOptions.getProtection());
        ((FpcBaseProcVarType) FOnKeyPassphrase).fpcDeepCopy(Handler.FOnKeyPassphrase);
        ((FpcBaseProcVarType) FOnEncryptingKeyNotFound).fpcDeepCopy(Handler.FOnEncryptingKeyNotFound);
        ((FpcBaseProcVarType) FOnSigningKeyNotFound).fpcDeepCopy(Handler.FOnSigningKeyNotFound);
        // Reads the sign, encrypt and compress flags straight from the option fields rather than
        // through getters.
        Handler.setSign(FPGPMIMEOptions.FSignMessage);
        Handler.setEncrypt(FPGPMIMEOptions.FEncryptMessage);
        Handler.setCompress(FPGPMIMEOptions.FCompressMessage);
        result = super.doAssemble(Stream);
        return result;
    }

    /**
     * Passes Value to assign on the owned options object, so the instance created in the
     * constructor stays the one that Destroy frees.
     */
    public final void setPGPMIMEOptions(TElSimplePGPMIMEOptions Value) 
    {
        FPGPMIMEOptions.assign(Value);
    }

    public final void setEncryptingKeys(TElPGPKeyring Value) 
    {
        FEncryptingKeys = Value;
    }

    public final void setSigningKeys(TElPGPKeyring Value) 
    {
        FSigningKeys = Value;
    }

    /**
     * The three event objects are created here so they are never null when doAssemble, the getters
     * or the setters deep-copy them.
     */
    public TElSimplePGPMIMEMessage()
    {
        super();
        FOnEncryptingKeyNotFound = new TSBPGPKeyNotFoundEvent();
        FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
        FOnSigningKeyNotFound = new TSBPGPKeyNotFoundEvent();
        FPGPMIMEOptions = new TElSimplePGPMIMEOptions();
    }
    
    @Override
    public void Destroy()
    {
        // The one-element array lets freeAndNil replace the reference. Copying Holder[0] back
        // stores whatever it left in the field.
        Object[] Holder = new Object[1];
        Holder[0] = FPGPMIMEOptions;
        SBUtils.freeAndNil(Holder);
        FPGPMIMEOptions = (TElSimplePGPMIMEOptions) Holder[0];
        super.Destroy();
    }

    public TElPGPKeyring getEncryptingKeys() 
    {
        TElPGPKeyring result = null;
        result = FEncryptingKeys;
        return result;
    }

    public TElSimplePGPMIMEOptions getPGPMIMEOptions() 
    {
        TElSimplePGPMIMEOptions result = null;
        result = FPGPMIMEOptions;
        return result;
    }

    public TElPGPKeyring getSigningKeys() 
    {
        TElPGPKeyring result = null;
        result = FSigningKeys;
        return result;
    }

    /**
     * Returns a new object filled by deep copy, not the stored field, so callers cannot change the
     * stored event through the result.
     */
    public TSBPGPKeyNotFoundEvent getOnEncryptingKeyNotFound()  
    {
        TSBPGPKeyNotFoundEvent result = new TSBPGPKeyNotFoundEvent();
        ((FpcBaseProcVarType) FOnEncryptingKeyNotFound).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies value into the existing field object. The caller's object is not retained, and a null
     * value would fail at the cast call.
     */
    public void setOnEncryptingKeyNotFound(TSBPGPKeyNotFoundEvent value) 
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnEncryptingKeyNotFound);
    }

    public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()  
    {
        TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
        ((FpcBaseProcVarType) FOnKeyPassphrase).fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent value) 
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnKeyPassphrase);
    }

    public TSBPGPKeyNotFoundEvent getOnSigningKeyNotFound()  
    {
        TSBPGPKeyNotFoundEvent result = new TSBPGPKeyNotFoundEvent();
        ((FpcBaseProcVarType) FOnSigningKeyNotFound).fpcDeepCopy(result);
        return result;
    }

    public void setOnSigningKeyNotFound(TSBPGPKeyNotFoundEvent value) 
    {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSigningKeyNotFound);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
