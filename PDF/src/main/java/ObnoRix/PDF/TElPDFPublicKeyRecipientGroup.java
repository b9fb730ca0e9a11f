/*
 * Models one recipient group of PDF public-key encryption. It combines a PKCS#7 enveloped message,
 * the security handler that owns the group, a list of recipient certificates, a permissions object
 * and a 20-byte decryption seed. decryptSessionKey matches the message's recipient infos against a
 * certificate storage and decrypts the serialized message. It then passes the plaintext to
 * processDecryptedSessionKey, which fills both the permissions and the seed. Recipient
 * certificates are stored as clones owned by the group, and Destroy frees them along with the
 * message and the permissions. Any method that reads recipient infos needs the constructor that
 * supplies a message, because FMessage is otherwise null.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageDecryptor;
import ObnoRix.Base.TElPKCS7Issuer;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFPublicKeyRecipientGroup extends TObject
{

    /**
     * Enveloped message whose recipient infos are searched; the group takes ownership and Destroy
     * frees it.
     */
    TElPKCS7Message FMessage = null;
    /**
     * Owning handler, read for its subfilter and crypto provider manager; Destroy only drops the
     * reference and never frees it.
     */
    TElPDFPublicKeySecurityHandler FParent = null;
    /**
     * Starts at 28675 in the constructor and is overwritten with the decryptor's algorithm once
     * decryptSessionKey runs.
     */
    int FKeyEncryptionAlgorithm;
    /**
     * Empty until a session key is processed, then holds the first 20 bytes of the decrypted
     * plaintext.
     */
    byte[] FDecryptionSeed = new byte[0];
    /**
     * Holds the clones made by addRecipient, each freed by removeRecipient or clearRecipients.
     */
    ArrayList FRecipientCerts = new ArrayList();
    TElPDFPermissions FPermissions = new TElPDFPermissions();
    byte[] FRecipientBlob = new byte[0];
    /**
     * Accepts only 20 or 24 plaintext bytes; any other size returns false and leaves the seed and
     * permissions untouched. With Size 24 and StartIndex 0, bytes 0..19 become the seed and bytes
     * 20..23 are read as the permission word. With Size 20 there is no permission word, so Perms
     * is -1, which has every bit set.
     */
    final boolean processDecryptedSessionKey(byte[] Buffer, int StartIndex, int Size)
    {
        boolean result = false;
        int Perms = 0;
        int Rev = 0;
        result = false;
        switch (Size)
        {
            case 24:
                {
                Perms = SBUtils.getUInt32(Buffer, StartIndex + 20);
                break;
                }
            case 20:
                {
                Perms = -1;
                break;
                }
            default:
                {
                return result;
                }
        }
        // The revision is 3 only for the subfilters "adbe.pkcs7.s4" and "adbe.pkcs7.s5", and 2 for
        // any other subfilter.
        if (system.fpc_unicodestr_compare_equal(FParent.FSubfilter, "adbe.pkcs7.s4") != 0 && system.fpc_unicodestr_compare_equal(FParent.FSubfilter, "adbe.pkcs7.s5")
                 != 0)
        {
            Rev = 2;
        }
        else
        {
            Rev = 3;
        }
        FPermissions.load(Perms, Rev);
        // The seed is resized to exactly 20 bytes before the copy, so the sbMove target always
        // fits.
        byte[][] seedRef = new byte[][] { FDecryptionSeed };
        SBUtils.setLength(seedRef, 20);
        FDecryptionSeed = seedRef[0];
        SBUtils.sbMove(Buffer, StartIndex, FDecryptionSeed, 0, 20);
        result = true;
        return result;
    }

    /**
     * Intentionally empty; the default constructor still calls it as its last step.
     */
    protected final void generateSeed()
    {
        // Do nothing.
    }

    /**
     * Returns true when any certificate in Storage has the issuer RDN and serial number of some
     * recipient info and also has a private key. A null Storage returns false. The break leaves
     * only the inner loop, but once result is true nothing sets it back to false.
     */
    protected final boolean recipientCertificatePresent(TElCustomCertStorage Storage)
    {
        boolean result = false;
        int I = 0;
        int K = 0;
        result = false;
        if (Storage != null)
        {
            for (int stop = getRecipientInfoCount() - 1, I_ = 0; I_ <= stop; I_++)
            {
                I = I_;
                for (int stop1 = Storage.getCount() - 1, K_ = 0; K_ <= stop1; K_++)
                {
                    K = K_;
                    if (SBPDFSecurity.compareRDNARBug(getRecipientInfo(I).getIssuer(), Storage.getCertificate(K).getIssuerRDN()) && 
                        SBX509.serialNumberCorresponds(Storage.getCertificate(K), getRecipientInfo(I).getSerialNumber()) && Storage.getCertificate(K).getPrivateKeyExists())
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach the group.
     */
    final void setRecipientBlob(byte[] Value)
    {
        FRecipientBlob = SBUtils.cloneArray(Value);
    }

    /**
     * Returns false for a null Storage or when no recipient decrypts. For each recipient info it
     * looks for a matching storage certificate that has a private key, a public key algorithm code
     * of 0 and an RSA-encryption key encryption OID. A decrypt result other than 0 makes the
     * search go on to the next candidate. The first success stops both loops, and its result is
     * whatever processDecryptedSessionKey returns, so a plaintext of the wrong size ends the
     * search with false.
     */
    protected final boolean decryptSessionKey(TElCustomCertStorage Storage)
    {
        final TSBInteger OutSize = new TSBInteger();
        byte[] EncBuf = new byte[0];
        byte[] DecBuf = new byte[0];
        boolean result = false;
        TElMessageDecryptor Decryptor = null;
        int I = 0;
        int K = 0;
        int R = 0;
        boolean Found = false;
        result = false;
        if (Storage != null)
        {
            try
            {
                for (int stop = getRecipientInfoCount() - 1, I_ = 0; I_ <= stop; I_++)
                {
                    I = I_;
                    Found = false;
                    for (int stop1 = Storage.getCount() - 1, K_ = 0; K_ <= stop1; K_++)
                    {
                        K = K_;
                        if (SBPDFSecurity.compareRDNARBug(getRecipientInfo(I).getIssuer(), Storage.getCertificate(K).getIssuerRDN()) && 
                            SBX509.serialNumberCorresponds(Storage.getCertificate(K), getRecipientInfo(I).getSerialNumber())
                                     && Storage.getCertificate(K).getPrivateKeyExists())
                        {
                            if ((Storage.getCertificate(K).getPublicKeyAlgorithm() == 0) && 
                                SBUtils.compareContent(FMessage.getEnvelopedData().getRecipient(I).getKeyEncryptionAlgorithm(), TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION)))
                            {
                                // The first call only reports the required buffer size.
                                TSBInteger.assign(0).fpcDeepCopy(OutSize);
                                // With OutSize at 0, this call only reports the needed length; the
                                // buffer is then sized and the message is saved for real.
                                FMessage.saveToBuffer(EncBuf, OutSize);
                                byte[][] encRef = new byte[][] { EncBuf };
                                SBUtils.setLength(encRef, TSBInteger.assign(OutSize));
                                EncBuf = encRef[0];
                                FMessage.saveToBuffer(EncBuf, OutSize);
                                // Trims the buffer to the length reported by the second save.
                                byte[][] encRef1 = new byte[][] { EncBuf };
                                SBUtils.setLength(encRef1, TSBInteger.assign(OutSize));
                                EncBuf = encRef1[0];
                                Decryptor = new TElMessageDecryptor(null);
                                try
                                {
                                    Decryptor.setCryptoProviderManager(((TElPDFSecurityHandler)FParent).FCryptoProviderManager);
                                    Decryptor.setCertStorage(Storage);
                                    // Decryption follows the same size-query-then-fill pattern, so
                                    // OutSize is reset to 0 first.
                                    TSBInteger.assign(0).fpcDeepCopy(OutSize);
                                    // The decryptor gets the whole storage rather than just
                                    // certificate K, so it does its own key selection.
                                    Decryptor.decrypt(EncBuf, DecBuf, OutSize);
                                    byte[][] decRef = new byte[][] { DecBuf };
                                    SBUtils.setLength(decRef, TSBInteger.assign(OutSize));
                                    DecBuf = decRef[0];
                                    R = Decryptor.decrypt(EncBuf, DecBuf, OutSize);
                                    FKeyEncryptionAlgorithm = Decryptor.getAlgorithm();
                                }
                                finally
                                {
                                    // The decryptor is freed even when decrypt throws, and R is
                                    // read only after this block.
                                    Object[] decryptorRef = new Object[] { Decryptor };
                                    SBUtils.freeAndNil(decryptorRef);
                                    Decryptor = (TElMessageDecryptor)decryptorRef[0];
                                }
                                if (R == 0)
                                {
                                    byte[][] decRef1 = new byte[][] { DecBuf };
                                    // The plaintext is cut to the length the decryptor reported
                                    // before its size is checked against 20 and 24.
                                    SBUtils.setLength(decRef1, TSBInteger.assign(OutSize));
                                    DecBuf = decRef1[0];
                                    result = processDecryptedSessionKey(DecBuf, 0, TSBInteger.assign(OutSize));
                                    Found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (Found)
                    {
                        break;
                    }
                }
            }
            finally
            {
                // Both work buffers are released on every exit path, including exceptions.
                byte[][] encRef2 = new byte[][] { EncBuf };
                SBUtils.releaseArray(encRef2);
                EncBuf = encRef2[0];
                byte[][] decRef2 = new byte[][] { DecBuf };
                SBUtils.releaseArray(decRef2);
                DecBuf = decRef2[0];
            }
        }
        return result;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    protected byte[] getDecryptionSeed()
    {
        byte[] result = new byte[0];
        result = FDecryptionSeed;
        return result;
    }

    /**
     * Counts the certificates added through addRecipient, which is separate from the recipient
     * infos inside the message.
     */
    public final int getRecipientCount()
    {
        int result = 0;
        result = FRecipientCerts.getCount();
        return result;
    }

    /**
     * Reads the message's enveloped data, so FMessage must not be null.
     */
    public final int getRecipientInfoCount()
    {
        int result = 0;
        result = FMessage.getEnvelopedData().getRecipientCount();
        return result;
    }

    public final TElX509Certificate getRecipient(int Index)
    {
        TElX509Certificate result = null;
        result = ((TElX509Certificate)FRecipientCerts.getItem(Index));
        return result;
    }

    /**
     * Returns the issuer part of recipient info Index, whose RDN and serial number are matched
     * against storage certificates.
     */
    public final TElPKCS7Issuer getRecipientInfo(int Index)
    {
        TElPKCS7Issuer result = null;
        result = FMessage.getEnvelopedData().getRecipient(Index).getIssuer();
        return result;
    }

    /**
     * Creates a group with no message, whose recipient-info methods therefore cannot be used.
     */
    public TElPDFPublicKeyRecipientGroup()
    {
        super();
        FKeyEncryptionAlgorithm = 28675;
        byte[][] seedRef = new byte[][] { FDecryptionSeed };
        SBUtils.setLength(seedRef, 0);
        FDecryptionSeed = seedRef[0];
        byte[][] blobRef = new byte[][] { FRecipientBlob };
        SBUtils.setLength(blobRef, 0);
        FRecipientBlob = blobRef[0];
        generateSeed();
    }

    /**
     * Runs the default constructor first, then takes ownership of Msg, which Destroy frees.
     */
    public TElPDFPublicKeyRecipientGroup(TElPKCS7Message Msg, TElPDFPublicKeySecurityHandler Owner)
    {
        this();
        FMessage = Msg;
        FParent = Owner;
        byte[][] seedRef = new byte[][] { FDecryptionSeed };
        SBUtils.setLength(seedRef, 0);
        FDecryptionSeed = seedRef[0];
    }

    /**
     * clearRecipients has to run before the list itself is freed, because it frees the
     * certificates the list holds.
     */
    public void Destroy()
    {
        if (FMessage != null)
        {
            Object[] messageRef = new Object[] { FMessage };
            SBUtils.freeAndNil(messageRef);
            FMessage = (TElPKCS7Message)messageRef[0];
        }
        FParent = null;
        clearRecipients();
        Object[] certsRef = new Object[] { FRecipientCerts };
        SBUtils.freeAndNil(certsRef);
        FRecipientCerts = (ArrayList)certsRef[0];
        Object[] permissionsRef = new Object[] { FPermissions };
        SBUtils.freeAndNil(permissionsRef);
        FPermissions = (TElPDFPermissions)permissionsRef[0];
        byte[][] seedRef = new byte[][] { FDecryptionSeed };
        SBUtils.releaseArray(seedRef);
        FDecryptionSeed = seedRef[0];
        byte[][] blobRef = new byte[][] { FRecipientBlob };
        SBUtils.releaseArray(blobRef);
        FRecipientBlob = blobRef[0];
        super.Destroy();
    }

    /**
     * Adds a clone, so the caller still owns Cert; returns the new list index.
     */
    public final int addRecipient(TElX509Certificate Cert)
    {
        int result = 0;
        TElX509Certificate IntCert = null;
        IntCert = new TElX509Certificate(null);
        Cert.clone(IntCert, true);
        result = FRecipientCerts.add(IntCert);
        return result;
    }

    public final void removeRecipient(int Index)
    {
        // Valid indices are 0 to getRecipientCount() - 1; anything else raises the handler error
        // with code 720899.
        if (Index < 0 || FRecipientCerts.getCount() <= Index)
        {
            throw new EElPDFPublicKeySecurityHandlerError(720899, "Index out of bounds (%d)", Index);
        }
        ((TElX509Certificate)FRecipientCerts.getItem(Index)).Free();
        FRecipientCerts.removeAt(Index);
    }

    /**
     * Frees every stored certificate and nulls its slot before clearing the list as a
     * java.util.ArrayList.
     */
    public final void clearRecipients()
    {
        int I = 0;
        for (int stop = FRecipientCerts.getCount() - 1, I_ = 0; I_ <= stop; I_++)
        {
            I = I_;
            ((TElX509Certificate)FRecipientCerts.getItem(I)).Free();
            FRecipientCerts.setItem(I, null);
        }
		((java.util.ArrayList)FRecipientCerts).clear();
    }

    public int getKeyEncryptionAlgorithm()
    {
        int result = 0;
        result = FKeyEncryptionAlgorithm;
        return result;
    }

    /**
     * Stores the value without validation; a later successful decryptSessionKey overwrites it.
     */
    public void setKeyEncryptionAlgorithm(int Value)
    {
        FKeyEncryptionAlgorithm = Value;
    }

    /**
     * Returns the live object that processDecryptedSessionKey loads, not a copy.
     */
    public TElPDFPermissions getPermissions()
    {
        TElPDFPermissions result = null;
        result = FPermissions;
        return result;
    }


}
