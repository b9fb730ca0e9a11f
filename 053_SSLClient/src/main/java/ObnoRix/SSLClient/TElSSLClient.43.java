package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import org.freepascal.rtl.system;

/**
 * Client-side connection state: key material per exchange kind, separate SSL2, SSL3 and TLS1
 * secret sets, certificate storages and both extension sets. Destroy releases every one of these
 * fields before handing over to the base class.
 */
public class TElSSLClient extends TElSSLClass
    {
    /**
     * Each key material object is released in Destroy through freeAndNil. The field is then
     * reassigned from the slot, so after Destroy it holds whatever freeAndNil left there.
     */
    protected TElRSAKeyMaterial FRSAParams;
    protected TElDHKeyMaterial FDHParams;
    protected TElDSAKeyMaterial FDSSParams;
    protected TElSRPKeyMaterial FSRPParams;
    protected TElECKeyMaterial FECParams;
    /**
     * Unlike the work buffers below, this is released through SBUtils.releaseArray, not the SSL
     * memory manager.
     */
    protected byte[] FECKey;
    /**
     * FByteBuffer, FOutBuffer, FByteHandshakeBuffer, FHandshakeBufferToSecret and FTmpBuffer are
     * the only arrays released through SBSSLCommon.sslMemoryManager(). If a field is moved to the
     * other helper, it is handed to a different releaser.
     */
    protected byte[] FByteBuffer;
    protected byte[] FOutBuffer;
    protected byte[] FByteHandshakeBuffer;
    protected byte[] FHandshakeBufferToSecret;
    protected byte[] FTmpBuffer;
    protected byte[] FSSL2Challenge;
    /**
     * Owned here: Destroy frees both storages. The storage passed to setCertStorage is only
     * detached.
     */
    protected TElMemoryCertStorage FClientCertificates;
    protected TElKeyMaterialStorage FClientRawKeys;

    /**
     * These two SSL2 suite lists and the SSL3 and TLS1 lists are not left null by Destroy. Each is
     * cut to length 0, then replaced with a fresh zero-length array.
     */
    protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
    protected byte[] FSSL2ClientReadKey;
    protected byte[] FSSL2ClientWriteKey;
    protected byte[] FSSL2ConnectionID;
    protected byte[] FSSL2InitVector;
    protected byte[] FSSL2ServerCertificate;
    protected byte[] FSSL2CertificateChallengeData;
    protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
    protected byte[] FSSL2SessionID;
    /**
     * Released with the SSL2 fields, although its name belongs to neither version set.
     */
    protected byte[] FInputGCMNonce;
    /**
     * SSL3 and TLS1 keep parallel, separate sets of randoms, premaster, master, MAC, key and IV
     * arrays. Destroy releases both sets regardless of which version was negotiated.
     */
    protected byte[] FSSL3ClientRandom;
    protected byte[] FSSL3ServerRandom;
    protected TSSL3CipherSuite[] FSSL3CipherSuites;
    protected byte[] FSSL3PreMasterSecret;
    protected byte[] FSSL3DHPreMasterSecret;
    protected byte[] FSSL3EncryptedPreMasterSecret;
    protected byte[] FSSL3MasterSecret;
    protected byte[] FSSL3ClientWriteMACSecret;
    protected byte[] FSSL3ServerWriteMACSecret;
    protected byte[] FSSL3TempServerWriteMACSecret;
    protected byte[] FSSL3ClientWriteKey;
    protected byte[] FSSL3ServerWriteKey;
    protected byte[] FSSL3ClientWriteIV;
    protected byte[] FSSL3ServerWriteIV;
    protected byte[] FTLS1ClientRandom;
    protected byte[] FTLS1ServerRandom;
    protected TSSL3CipherSuite[] FTLS1CipherSuites;
    protected byte[] FTLS1PreMasterSecret;
    protected byte[] FTLS1DHPreMasterSecret;
    protected byte[] FTLS1ECPreMasterSecret;
    protected byte[] FTLS1PSKPreMasterSecret;
    protected byte[] FTLS1MasterSecret;
    protected byte[] FTLS1ClientWriteMACSecret;
    protected byte[] FTLS1ServerWriteMACSecret;
    protected byte[] FTLS1TempServerWriteMACSecret;
    /**
     * The previous MAC secrets are released along with the current and temporary ones, so no MAC
     * secret generation outlives Destroy.
     */
    protected byte[] FTLS1PrevClientWriteMACSecret;
    protected byte[] FTLS1PrevServerWriteMACSecret;
    protected byte[] FTLS1ClientWriteKey;
    protected byte[] FTLS1ServerWriteKey;
    protected byte[] FTLS1ClientWriteIV;
    protected byte[] FTLS1ServerWriteIV;
    protected TElClientSSLExtensions FExtensions;
    protected TElServerSSLExtensions FPeerExtensions;
    protected byte[] FPSKIdentityHint;
    protected byte[] FHandshakeSpool;
    protected byte[] FDTLSCookie;
    protected byte[] FDTLSHandshakeCache;
    protected byte[] FClientHelloCache;
    /**
     * Reset to empty strings, not null, in Destroy, so code reading them afterwards sees a
     * non-null value.
     */
    protected String FSRPUsername;
    protected String FSRPPassword;
    protected byte[] FSessionTicket;
    protected byte[] FLastClientVerify;
    protected byte[] FLastServerVerify;
    protected TElX509CertificateChain FChain;

    @Override
    public void Destroy()
    {
        // Runs before any field is freed, while key material and secret arrays are still in place.
        // Moving it below the frees would run it against fields that are already released.
        resetCryptos();

        // freeAndNil frees the object held in a one-element array and clears the slot
        {
            // The cast back is needed because the slot is typed Object. A field of another type
            // put in the slot would fail here at runtime.
            Object[] __self = new Object[] { FRSAParams };
            SBUtils.freeAndNil(__self);
            FRSAParams = (TElRSAKeyMaterial) __self[0];
        }

        {
            Object[] __self = new Object[] { FDHParams };
            SBUtils.freeAndNil(__self);
            FDHParams = (TElDHKeyMaterial) __self[0];
        }

        {
            Object[] __self = new Object[] { FDSSParams };
            SBUtils.freeAndNil(__self);
            FDSSParams = (TElDSAKeyMaterial) __self[0];
        }

        {
            Object[] __self = new Object[] { FECParams };
            SBUtils.freeAndNil(__self);
            FECParams = (TElECKeyMaterial) __self[0];
        }

        {
            Object[] __self = new Object[] { FSRPParams };
            SBUtils.freeAndNil(__self);
            FSRPParams = (TElSRPKeyMaterial) __self[0];
        }

        {
            // The chain is freed before the cert storage is detached and before zlib is finalized.
            Object[] __self = new Object[] { FChain };
            SBUtils.freeAndNil(__self);
            FChain = (TElX509CertificateChain) __self[0];
        }

        // The storage is cleared through its setter rather than freed, unlike FClientCertificates
        // below, which this class frees itself.
        setCertStorage(null);
        finalizeZlib();

        {
            // Freed after setCertStorage(null) and finalizeZlib. Keep the client storages after
            // the shared storage is detached.
            Object[] __self = new Object[] { FClientCertificates };
            SBUtils.freeAndNil(__self);
            FClientCertificates = (TElMemoryCertStorage) __self[0];
        }

        {
            Object[] __self = new Object[] { FClientRawKeys };
            SBUtils.freeAndNil(__self);
            FClientRawKeys = (TElKeyMaterialStorage) __self[0];
        }

        {
            // Both extension sets are freed here. Any read of FExtensions or FPeerExtensions after
            // Destroy sees the value freeAndNil put back.
            Object[] __self = new Object[] { FExtensions };
            SBUtils.freeAndNil(__self);
            FExtensions = (TElClientSSLExtensions) __self[0];
        }

        {
            Object[] __self = new Object[] { FPeerExtensions };
            SBUtils.freeAndNil(__self);
            FPeerExtensions = (TElServerSSLExtensions) __self[0];
        }

        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FByteBuffer; SBSSLCommon.sslMemoryManager().releaseArray(__r); FByteBuffer = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FECKey; SBUtils.releaseArray(__r); FECKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FOutBuffer; SBSSLCommon.sslMemoryManager().releaseArray(__r); FOutBuffer = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FByteHandshakeBuffer; SBSSLCommon.sslMemoryManager().releaseArray(__r); FByteHandshakeBuffer = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FHandshakeBufferToSecret; SBSSLCommon.sslMemoryManager().releaseArray(__r); FHandshakeBufferToSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2Challenge; SBUtils.releaseArray(__r); FSSL2Challenge = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2ClientReadKey; SBUtils.releaseArray(__r); FSSL2ClientReadKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2ClientWriteKey; SBUtils.releaseArray(__r); FSSL2ClientWriteKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2ConnectionID; SBUtils.releaseArray(__r); FSSL2ConnectionID = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2InitVector; SBUtils.releaseArray(__r); FSSL2InitVector = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2ServerCertificate; SBUtils.releaseArray(__r); FSSL2ServerCertificate = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2CertificateChallengeData; SBUtils.releaseArray(__r); FSSL2CertificateChallengeData = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2SessionID; SBUtils.releaseArray(__r); FSSL2SessionID = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FInputGCMNonce; SBUtils.releaseArray(__r); FInputGCMNonce = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ClientRandom; SBUtils.releaseArray(__r); FSSL3ClientRandom = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ServerRandom; SBUtils.releaseArray(__r); FSSL3ServerRandom = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3DHPreMasterSecret; SBUtils.releaseArray(__r); FSSL3DHPreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3PreMasterSecret; SBUtils.releaseArray(__r); FSSL3PreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3EncryptedPreMasterSecret; SBUtils.releaseArray(__r); FSSL3EncryptedPreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3MasterSecret; SBUtils.releaseArray(__r); FSSL3MasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ClientWriteMACSecret; SBUtils.releaseArray(__r); FSSL3ClientWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ServerWriteMACSecret; SBUtils.releaseArray(__r); FSSL3ServerWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3TempServerWriteMACSecret; SBUtils.releaseArray(__r); FSSL3TempServerWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ClientWriteKey; SBUtils.releaseArray(__r); FSSL3ClientWriteKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ServerWriteKey; SBUtils.releaseArray(__r); FSSL3ServerWriteKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ClientWriteIV; SBUtils.releaseArray(__r); FSSL3ClientWriteIV = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3ServerWriteIV; SBUtils.releaseArray(__r); FSSL3ServerWriteIV = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ClientRandom; SBUtils.releaseArray(__r); FTLS1ClientRandom = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ServerRandom; SBUtils.releaseArray(__r); FTLS1ServerRandom = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1PreMasterSecret; SBUtils.releaseArray(__r); FTLS1PreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1DHPreMasterSecret; SBUtils.releaseArray(__r); FTLS1DHPreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ECPreMasterSecret; SBUtils.releaseArray(__r); FTLS1ECPreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1PSKPreMasterSecret; SBUtils.releaseArray(__r); FTLS1PSKPreMasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1MasterSecret; SBUtils.releaseArray(__r); FTLS1MasterSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ClientWriteMACSecret; SBUtils.releaseArray(__r); FTLS1ClientWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ServerWriteMACSecret; SBUtils.releaseArray(__r); FTLS1ServerWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1TempServerWriteMACSecret; SBUtils.releaseArray(__r); FTLS1TempServerWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1PrevClientWriteMACSecret; SBUtils.releaseArray(__r); FTLS1PrevClientWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1PrevServerWriteMACSecret; SBUtils.releaseArray(__r); FTLS1PrevServerWriteMACSecret = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ClientWriteKey; SBUtils.releaseArray(__r); FTLS1ClientWriteKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ServerWriteKey; SBUtils.releaseArray(__r); FTLS1ServerWriteKey = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ClientWriteIV; SBUtils.releaseArray(__r); FTLS1ClientWriteIV = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1ServerWriteIV; SBUtils.releaseArray(__r); FTLS1ServerWriteIV = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FPSKIdentityHint; SBUtils.releaseArray(__r); FPSKIdentityHint = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FHandshakeSpool; SBUtils.releaseArray(__r); FHandshakeSpool = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FDTLSCookie; SBUtils.releaseArray(__r); FDTLSCookie = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FDTLSHandshakeCache; SBUtils.releaseArray(__r); FDTLSHandshakeCache = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FClientHelloCache; SBUtils.releaseArray(__r); FClientHelloCache = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FLastClientVerify; SBUtils.releaseArray(__r); FLastClientVerify = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FLastServerVerify; SBUtils.releaseArray(__r); FLastServerVerify = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSessionTicket; SBUtils.releaseArray(__r); FSessionTicket = __r[0];}
        {byte[][] __r = new byte[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTmpBuffer; SBSSLCommon.sslMemoryManager().releaseArray(__r); FTmpBuffer = __r[0];}
        // All byte arrays above go through the same slot pattern: the slot is initialized, loaded
        // with the field, released, and the result is written back. Reading the slot back is what
        // lets the releaser's change reach the field.
        FSRPUsername = "";
        FSRPPassword = "";

        {TSSL2CipherSuite[][] __r = new TSSL2CipherSuite[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2ClientCipherSuites; SBSSLClient.setLength(__r, 0); FSSL2ClientCipherSuites = __r[0];}
        // After setLength has cut the list to 0, the field is replaced with a new empty array.
        // This guarantees a non-null, zero-length list whatever setLength left in the slot.
        FSSL2ClientCipherSuites = new TSSL2CipherSuite[0];
        // Applied to a zero-length array, so there are no elements for it to set up.
        system.fpc_initialize_array_record(FSSL2ClientCipherSuites, 0, new TSSL2CipherSuite());
        {TSSL3CipherSuite[][] __r = new TSSL3CipherSuite[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL3CipherSuites; SBSSLClient.setLength(__r, 0); FSSL3CipherSuites = __r[0];}
        // Same sequence as the SSL2 client list: truncate, then replace with an empty array so the
        // field is never null afterwards.
        FSSL3CipherSuites = new TSSL3CipherSuite[0];
        system.fpc_initialize_array_record(FSSL3CipherSuites, 0, new TSSL3CipherSuite());
        {TSSL2CipherSuite[][] __r = new TSSL2CipherSuite[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FSSL2ServerCipherSuites; SBSSLClient.setLength(__r, 0); FSSL2ServerCipherSuites = __r[0];}
        // The server suite list gets the same treatment as the client list, even though it is
        // filled from the peer's data.
        FSSL2ServerCipherSuites = new TSSL2CipherSuite[0];
        system.fpc_initialize_array_record(FSSL2ServerCipherSuites, 0, new TSSL2CipherSuite());
        {TSSL3CipherSuite[][] __r = new TSSL3CipherSuite[1][]; system.fpc_initialize_array_dynarr(__r,0); __r[0] = FTLS1CipherSuites; SBSSLClient.setLength(__r, 0); FTLS1CipherSuites = __r[0];}
        // The TLS1 list shares the TSSL3CipherSuite type with the SSL3 list and is emptied the
        // same way.
        FTLS1CipherSuites = new TSSL3CipherSuite[0];
        system.fpc_initialize_array_record(FTLS1CipherSuites, 0, new TSSL3CipherSuite());
        // Called last, after every field of this class has been released. Calling it earlier would
        // tear down the base while these fields still held their state.
        super.Destroy();
    }
    }
