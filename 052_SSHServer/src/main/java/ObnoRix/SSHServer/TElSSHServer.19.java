/*
 * Rebuilds the server's inbound decryption state each time new client-to-server keys are
 * installed. It frees any earlier key material and cipher objects, fills fresh key material from
 * the given key and IV, and creates ciphers ready to decrypt. Algorithm codes 35 and 36 also use
 * the parallel FInputKeyMaterial1 and FInputCrypto1 fields. Codes 31 to 36 keep the IV in
 * FClientIV along with a counter.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.system;

public class TElSSHServer extends TElSSHClass {
    /**
     * IV kept for codes 31 to 36 instead of being set on the key material; it is replaced on every
     * call.
     */
    protected byte[] FClientIV;
    /**
     * Counter halves and flag, reset to zero and false whenever keys are installed for codes 31 to
     * 36.
     */
    protected int FClientCounterLow;
    protected int FClientCounterHigh;
    protected boolean FClientCounterSet;

    /*
     * Installs the decryption keys, IVs and cipher objects for the
     * client-to-server direction of an SSH2 connection.
     */
    protected final void ssh2SetDecryptionKeys(byte[] Key, byte[] IV) {
        byte[] key = new byte[0];
        byte[] key1 = new byte[0];
        int keyLen = 0;
        // The old material is freed through a one-slot holder so freeAndNil can clear the
        // reference, which is then read back into the field.
        if (super.FInputKeyMaterial != null) {
            Object[] holder = new Object[1];
            holder[0] = super.FInputKeyMaterial;
            SBUtils.freeAndNil(holder);
            super.FInputKeyMaterial = (TElSymmetricKeyMaterial) holder[0];
        }
        super.FInputKeyMaterial = new TElSymmetricKeyMaterial(null);
        short algorithm = super.FEncryptionAlgorithmCS;
        if (algorithm != 35 && algorithm != 36) {
            super.FInputKeyMaterial.setKey(Key);
        } else {
            // Algorithms 35 and 36 take two keys: the key is split into two halves
            if (super.FInputKeyMaterial1 != null) {
                Object[] holder = new Object[1];
                holder[0] = super.FInputKeyMaterial1;
                SBUtils.freeAndNil(holder);
                super.FInputKeyMaterial1 = (TElSymmetricKeyMaterial) holder[0];
            }
            super.FInputKeyMaterial1 = new TElSymmetricKeyMaterial(null);
            // Integer halving: a 64-byte key gives keyLen 32, so bytes 0 to 31 go to key and 32 to
            // 63 to key1. A 65-byte key drops its last byte, and a null key yields two empty keys.
            keyLen = (Key != null ? Key.length : 0) / 2;
            byte[][] keyBox = new byte[1][];
            system.fpc_initialize_array_dynarr(keyBox, 0);
            byte[][] keyBox1 = keyBox;
            keyBox1[0] = key;
            SBUtils.setLength(keyBox1, keyLen);
            key = keyBox1[0];
            byte[][] keyBox2 = new byte[1][];
            system.fpc_initialize_array_dynarr(keyBox2, 0);
            byte[][] keyBox3 = keyBox2;
            keyBox3[0] = key1;
            SBUtils.setLength(keyBox3, keyLen);
            key1 = keyBox3[0];
            // Skips copying when keyLen is zero, leaving both halves empty.
            if (keyLen > 0) {
                SBUtils.sbMove(Key, 0, key, 0, keyLen);
                SBUtils.sbMove(Key, keyLen, key1, 0, keyLen);
            }
            super.FInputKeyMaterial1.setKey(key1);
            super.FInputKeyMaterial.setKey(key);
        }
        short algorithm1 = super.FEncryptionAlgorithmCS;
        if (algorithm1 != 31 && algorithm1 != 32 && algorithm1 != 33 && algorithm1 != 34 && algorithm1 != 35 && algorithm1 != 36) {
            super.FInputKeyMaterial.setIV(IV);
        } else {
            // These algorithms keep the IV themselves and reset the packet counter
            FClientIV = SBUtils.cloneArray(IV);
            FClientCounterLow = 0;
            FClientCounterHigh = 0;
            FClientCounterSet = false;
        }
        if (super.FInputCrypto != null) {
            Object[] holder = new Object[1];
            holder[0] = super.FInputCrypto;
            SBUtils.freeAndNil(holder);
            super.FInputCrypto = (TElSymmetricCrypto) holder[0];
        }
        // Created after the key material is ready, since it is attached and initialized next. If
        // null comes back, FInputCrypto stays null and nothing is initialized.
        super.FInputCrypto = ((TElSSHClass) this).ssh2GetSymmetricCrypto(super.FSSH2Params.EncryptionAlgorithmCS);
        if (super.FInputCrypto != null) {
            super.FInputCrypto.setKeyMaterial(super.FInputKeyMaterial);
            super.FInputCrypto.initializeDecryption();
        }
        short algorithm2 = super.FEncryptionAlgorithmCS;
        // The second cipher uses the second half of the key, which only codes 35 and 36 fill.
        if (algorithm2 == 35 || algorithm2 == 36) {
            if (super.FInputCrypto1 != null) {
                Object[] holder = new Object[1];
                holder[0] = super.FInputCrypto1;
                SBUtils.freeAndNil(holder);
                super.FInputCrypto1 = (TElSymmetricCrypto) holder[0];
            }
            super.FInputCrypto1 = ((TElSSHClass) this).ssh2GetChaCha20SymmetricCrypto();
            if (super.FInputCrypto1 != null) {
                super.FInputCrypto1.setKeyMaterial(super.FInputKeyMaterial1);
                super.FInputCrypto1.initializeDecryption();
            }
        }
    }
}
