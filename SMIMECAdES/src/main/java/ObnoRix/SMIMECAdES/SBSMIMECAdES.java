/*
 * Replaces the plain S/MIME part handler with the CAdES-aware one in the MIME handler registry
 * when the class loads. It also gives a helper that copies one certificate from a source storage
 * into a destination storage, creating that storage when first needed.
 */
package ObnoRix.SMIMECAdES;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.MIME.SBMIME;
import ObnoRix.SMIME.TElMessagePartHandlerSMime;

public final class SBSMIMECAdES
{
    /**
     * The CAdES error codes start at this base; the revocation-info code below is base plus one.
     */
    public static final int SB_SMIME_ERROR_CADES_BASE = 82176;
    public static final int SB_SMIME_ERROR_NO_CADESREVOCATION_INFO = 82177;

    static final String SNotDefinedCertStorage = "Certificate storage not specified or the storage is empty";
    static final String SDecodeMessageErrOutSize = "Failed to decrypt message: cannot calculate destination buffer size";
    static final String SDecodeNotFindCertificate = "Certificate needed to decode the message was not found";
    static final String SDecodeMessageErrorCode = "Message decryption error code: %d";
    static boolean bIsInit = false;
    
    public static final void initialize()
    {
        // The flag makes repeated calls do nothing, so the swap happens at most once per class
        // load.
        if (!bIsInit)
        {
            SBMIME.RegisteredMessagePartHandlers.removeHandler(TElMessagePartHandlerSMime.class);
            SBMIME.RegisteredMessagePartHandlers.addHandler(TElMessagePartHandlerSMimeCAdES.class);
            bIsInit = true;
        }
    }
    
    static 
    {
       initialize();
    }
    

    /**
     * DestCertStorage is used as an out parameter: slot 0 may hold null, and a memory storage is
     * created there only when a copy really happens. A null source or an index outside 0..count-1
     * leaves the slot untouched, so it can stay null.
     */
    static final void addCertificate(TElCustomCertStorage [] DestCertStorage, TElCustomCertStorage SrcCertStorage, int SrcCertIndex)
    {
        if (SrcCertStorage != null && SrcCertIndex >= 0 && SrcCertStorage.getCount() > SrcCertIndex)
        {
            if (DestCertStorage[0] == null)
            {
                DestCertStorage[0] = new TElMemoryCertStorage(null);
            }

            DestCertStorage[0].add(SrcCertStorage.getCertificate(SrcCertIndex), true);
        }
    }

    private static final void finalizeUnit()
    {
        SBMIME.RegisteredMessagePartHandlers.removeHandler(TElMessagePartHandlerSMimeCAdES.class);
    }
}
