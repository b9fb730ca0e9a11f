/*
 * Holds server-wide Diffie-Hellman key material that is regenerated under the write lock of a
 * shared resource. The constructor builds the lock and key holder, then generates parameters at
 * the default length SBSSLServer.G_SSLDHKeyLength. regenerateDH(int) records the bit count only
 * after generation returns. Destroy frees the key material while holding the write lock, then
 * frees the lock itself after releasing it.
 */
package ObnoRix.SSLServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TRC4RandomContext;

import org.freepascal.rtl.TObject;

public class TElSSLServerEnvironment extends TObject
{

    protected TElSharedResource FSharedResource;
    // storage for DH key generation
    protected TElDHKeyMaterial FDHParams;
    protected TRC4RandomContext FRC4RandomCtx = new TRC4RandomContext();
    // modulus length for DH key generation
    protected int FBits;
    protected boolean FUseUniqueDHKeys;

    public TElSSLServerEnvironment()
    {
        super();
        FSharedResource = new TElSharedResource();
        FDHParams = new TElDHKeyMaterial();
        FBits = 0;
        FUseUniqueDHKeys = true;
        // The lock and key holder must exist before this call, because regenerateDH takes the
        // write lock and fills FDHParams.
        regenerateDH();
    }

    @Override
    public void Destroy()
    {
        FSharedResource.waitToWrite();
        try {
            {
                Object[] dhParamsHolder = new Object[1];
                dhParamsHolder[0] = FDHParams;
                SBUtils.freeAndNil(dhParamsHolder);
                FDHParams = ((TElDHKeyMaterial) dhParamsHolder[0]);
            }
            ;
        } finally {
            FSharedResource.done();
        }
        {
            // The lock is freed only after done() has released it, so it is never freed while held
            // by this method.
            Object[] sharedResourceHolder = new Object[1];
            sharedResourceHolder[0] = FSharedResource;
            SBUtils.freeAndNil(sharedResourceHolder);
            FSharedResource = ((TElSharedResource) sharedResourceHolder[0]);
        }
        ;
        super.Destroy();
    }

    public final boolean regenerateDH()
    {
        boolean result = false;
        result = regenerateDH(SBSSLServer.G_SSLDHKeyLength);
        return result;
    }

    public final boolean regenerateDH(int Bits)
    {
        // There is no catch, so this returns true or propagates the exception from generate; it
        // never returns false.
        boolean result = false;
        FSharedResource.waitToWrite();
        try {
            FDHParams.generate(Bits);
            // If generate throws, FBits keeps its previous value (0 right after construction).
            FBits = Bits;
            result = true;
        } finally {
            FSharedResource.done();
        }
        return result;
    }

    public int getBits()
    {
        int result = 0;
        result = FBits;
        return result;
    }

    public boolean getUseUniqueDHKeys()
    {
        boolean result = false;
        result = FUseUniqueDHKeys;
        return result;
    }

    public void setUseUniqueDHKeys(boolean value)
    {
        FUseUniqueDHKeys = value;
    }

}
