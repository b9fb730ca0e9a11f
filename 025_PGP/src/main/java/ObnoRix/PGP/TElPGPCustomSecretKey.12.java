package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSharedResource;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject {
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;

    protected TElPublicKeyMaterial FPreparedKM = null;
    protected TElPublicKeyMaterial FGenerationKM = null;
    protected boolean FDestroyPreparedKM;

    protected int FQBits;

    protected TElPublicKeyMaterial FKeyMaterial;

    public final void importKeyMaterial(TElPublicKeyMaterial SecKeyMaterial, TElPublicKeyMaterial PubKeyMaterial,
                                        Date Timestamp, int KeyVersion, int Expires) {
        int Alg;
        boolean SetKeyProps;

        Alg = 0;
        SetKeyProps = false;
        // Both materials must be of exactly the same class, not merely related types, or the
        // import is rejected as inconsistent.
        if (PubKeyMaterial.getClass() == SecKeyMaterial.getClass()) {
            // OpenPGP public key algorithm ids: 1 RSA, 17 DSA, 20 ElGamal, 19 ECDSA
            if (SecKeyMaterial instanceof TElRSAKeyMaterial)
                Alg = 1;
            else if (SecKeyMaterial instanceof TElDSAKeyMaterial)
                Alg = 17;
            else if (SecKeyMaterial instanceof TElElGamalKeyMaterial)
                Alg = 20;
            else if (SecKeyMaterial instanceof TElECKeyMaterial)
                Alg = 19;
            else
                throw new EElPGPKeyException("Unsupported key material");

            // Without a public key object any material is accepted; otherwise the public material
            // must actually carry a public part.
            if (FPublicKey == null || PubKeyMaterial.getPublicKey() == true) {
                acquireLock();
                try {
                    // 0xfffffffe only replaces the stored key material and updates the public key;
                    // version, algorithm, protection and timestamp fields are left untouched.
                    if (KeyVersion == 0xfffffffe)
                        SetKeyProps = false;
                    else
                        SetKeyProps = true;

                    // saving private key material
                    if (FKeyMaterial != null) {
                        Object[] os = new Object[1];
                        os[0] = FKeyMaterial;
                        SBUtils.freeAndNil(os);
                        FKeyMaterial = (TElPublicKeyMaterial) os[0];
                    }
                    // The caller's object is not stored; a clone is kept, after any previous
                    // material is freed.
                    FKeyMaterial = (TElPublicKeyMaterial)SecKeyMaterial.clone();

                    // saving public key
                    if (FPublicKey != null) {
                        FPublicKey.importKeyMaterial(PubKeyMaterial, Timestamp, KeyVersion, Expires);
                        // Secret DSA material without a public part gets the DSA parameters and
                        // public value copied from the public key entity.
                        if (!(SecKeyMaterial.getPublicKey()) && SecKeyMaterial instanceof TElDSAKeyMaterial) {
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicPrime(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupOrder(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicGroupGenerator(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
                            ((TElPGPPublicKeyEntity)FKey).setDSAPublicKeyValue(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
                        }
                    }

                    if (SetKeyProps) {
                        // 0xffffffff selects the default version 4; any other value is stored as
                        // given.
                        if (KeyVersion == 0xffffffff)
                            ((TElPGPPublicKeyEntity)FKey).setVersion(4);
                        else
                            ((TElPGPPublicKeyEntity)FKey).setVersion(KeyVersion);

                        ((TElPGPPublicKeyEntity)FKey).setPublicKeyAlgorithm((byte) Alg);
                        FKey.setSymmetricAlgorithm((byte) 3);
                        FKey.getS2K().setS2KType((byte) 0);
                        // S2K usage 0 with an empty IV and empty encrypted key marks the secret
                        // key as stored without passphrase protection.
                        FKey.setS2KUsage((byte) 0);
                        FKey.setIV(SBUtils.emptyArray());
                        FKey.setEncryptedKey(SBUtils.emptyArray());
                        // An OLE date of 0.0 counts as "no timestamp" and is replaced by the
                        // current UTC time.
                        if (SBUtils.dateTimeFromOADate(0.0) == Timestamp)
                            ((TElPGPPublicKeyEntity)FKey).setTimestamp(SBUtils.utcNow());
                        else
                            ((TElPGPPublicKeyEntity)FKey).setTimestamp(Timestamp);
                        ((TElPGPPublicKeyEntity)FKey).setExpires(Expires);
                        // Only a full property import makes the key read-only.
                        FReadOnly = true;
                    }


                } finally {
                    // Runs even if an import step throws, so the write lock is never left held.
                    releaseLock();
                }
            } else
                throw new EElPGPKeyException("No public key found");
        } else
            throw new EElPGPKeyException("Inconsistent public and secret keys");
    }

    public final byte[] keyID() {
        //fill buffer contents
        byte[] result = new byte[8];
        // Copies the public key's 8-byte ID; requires FPublicKey to be set.
        system.fpc_copy_shallow_array(FPublicKey.keyID(), result, -1, -1);
        return result;
    }

    public final byte[] keyFP() {
        byte[] result = new byte[] {};
        //fill buffer contents
        result = FPublicKey.keyFP();
        return result;
    }


    public void prepareForSigning(boolean MultiUse) {
        if (isSigningKey(false)) {
            switch (getPublicKeyAlgorithm()) {
                case 1:
                    break; //no preparation required for RSA key

                case 17:
                case 20:
                    // A second preparation without cancelPreparation throws instead of leaking the
                    // earlier material.
                    if (FPreparedKM != null)
                        throw new EElPGPInvalidOperationException("Key is already prepared for the cryptographic operation");
                    FPreparedKM = exportKeyMaterial(true);
                    FPreparedKM.prepareForSigning(MultiUse);
                    // Single-use preparations are flagged so the prepared material is destroyed
                    // after one signature.
                    if (!MultiUse)
                        FDestroyPreparedKM = true;
                    else
                        FDestroyPreparedKM = false;
                    break;
                // Algorithms other than 1, 17 and 20 need no preparation and are ignored.
                default:
                    break;
            }

        }
    }

    public void cancelPreparation() {
        if (FPreparedKM != null) {
            // Any pending async work is stopped before the prepared material is freed; nothing
            // happens if none exists.
            FPreparedKM.cancelAsyncOperation();
            Object[] os = new Object[1];
            os[0] = FPreparedKM;
            SBUtils.freeAndNil(os);
            FPreparedKM = (TElPublicKeyMaterial) os[0];
        }
    }

    public boolean asyncOperationFinished() {
        boolean result = false;
        // Prepared material takes precedence over generation material; with neither, the result is
        // false.
        if (FPreparedKM == null) {
            if (FGenerationKM == null) {
                result = false;
            } else {
                result = FGenerationKM.getAsyncOperationFinished();
            }
        } else {
            result = FPreparedKM.getAsyncOperationFinished();
        }
        return result;
    }

    /**
     * Every call must be paired with releaseLock, in a finally block as importKeyMaterial does.
     */
    public final void acquireLock() {
        FLock.waitToWrite();
    }

    public final void releaseLock() {
        FLock.done();
    }

    // properties




    boolean FUseOldPackets;

    String FPassphrase;

    boolean FReadOnly;

    boolean FEnabled;

    TElSharedResource FLock;

    public boolean getUseOldPackets() {
        boolean result = false;
        result = FUseOldPackets;
        return result;
    }



    public void setQBits(int value) {
        FQBits = value;
    }

    public String getPassphrase() {
        String result = "";
        result = FPassphrase;
        return result;
    }

    public void setPassphrase(String value) {
        FPassphrase = value;
    }



    public boolean getEnabled() {
        boolean result = false;
        result = FEnabled;
        return result;
    }

    public void setEnabled(boolean value) {
        FEnabled = value;
    }

    // constructors


    public static TElPGPCustomSecretKey create__fpcvirtualclassmethod__(Class<? extends TElPGPCustomSecretKey> self) {
        TElPGPCustomSecretKey result = null;
        result = new TElPGPCustomSecretKey();
        return result;
    }
    public static TElPGPCustomSecretKey create(Class<? extends TElPGPCustomSecretKey> self) {
        TElPGPCustomSecretKey result = null;
        // Resolves create__fpcvirtualclassmethod__ on the given class at run time and invokes it
        // with no arguments.
        result = new VirtualClassMethodProc(self, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).invoke();
        return result;
    }
    public static void fpc_init_typed_consts_helper() {
    }
    private final static class VirtualClassMethodProc extends FpcBaseProcVarType {
        public VirtualClassMethodProc(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProc(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProc() {
        }

        public final TElPGPCustomSecretKey invoke(){
            TElPGPCustomSecretKey result = null;
            Object[] args = new Object[]{};
            result = (TElPGPCustomSecretKey)invokeObjectFunc(args);
            return result;
        }
    }
}
