/*
 * Holds the details of one strong-encryption signature: issuer name, serial number, signature
 * bytes, hash algorithm, content hash and signing certificate. The constructor creates an empty
 * signature extension, and loadFromExtension then fills the issuer, serial number, signature and
 * hash algorithm from it. The content hash and certificate are never read from the extension;
 * callers set them through their setters. Destroy frees the issuer and the extension and releases
 * the byte arrays.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElZipStrongEncryptionSignatureInfo extends TObject
{

    /**
     * Raw source of the fields that loadFromExtension decodes. It is created by the constructor
     * and freed in Destroy, so it must be filled before loadFromExtension is called.
     */
    protected TElZipEntitySignatureExtension FSignatureExtension;

    /**
     * Owned by this object and freed in Destroy; getIssuer hands out this same instance rather
     * than a copy.
     */
    protected TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();

    protected byte[] FSerialNumber;

    protected byte[] FSignatureData;

    protected int FHashAlgorithm;

    /**
     * The constructor does not set this, so getContentHash returns null until setContentHash is
     * called.
     */
    protected byte[] FContentHash;

    protected TElX509Certificate FSigningCertificate;



    /**
     * Parses the extension's issuer name as ASN.1 into FIssuer, then copies the remaining fields.
     * Any parse or shape failure throws EElZipError before the serial number, signature data or
     * hash algorithm are touched.
     */
    protected final void loadFromExtension()
    {
        byte[] Buf = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        Tag = TElASN1ConstrainedTag.createInstance();
        try
        {
            Buf = FSignatureExtension.getIssuerName();
            // A null issuer name is passed with length 0 rather than dereferenced.
            if (!(Tag.loadFromBuffer(Buf, 0, Buf != null ? Buf.length : 0)))
            {
                throw new EElZipError(124959, "Invalid signature data");
            }

            // The issuer must decode to exactly one top-level element, and that element must be
            // constrained, because only it is handed on to the distinguished-name loader.
            if (Tag.getCount() != 1 || !Tag.getField(0).getIsConstrained())
            {
                throw new EElZipError(124959, "Invalid signature data");
            }

            if (!(FIssuer.loadFromTag((TElASN1ConstrainedTag) Tag.getField(0), false)))
            {
                throw new EElZipError(124959, "Invalid signature data");
            }

            // The serial number and signature are stored after passing through
            // SBZipUtils.reverseBuffer, so they differ in byte order from the raw extension
            // fields.
            FSerialNumber = SBZipUtils.reverseBuffer(FSignatureExtension.getSerialNumber());
            FSignatureData = SBZipUtils.reverseBuffer(FSignatureExtension.getSignature());
            FHashAlgorithm = FSignatureExtension.getHashAlgorithm();
            // Clears any certificate left from an earlier load, since it may not match the newly
            // read issuer and serial number.
            FSigningCertificate = null;

        }
        finally
        {
            // Frees the temporary tag whether parsing succeeded or threw.
            Object[] tmpVar = new Object[1];
            tmpVar[0] = Tag;
            SBUtils.freeAndNil(tmpVar);
            Tag = (TElASN1ConstrainedTag) (tmpVar[0]);
        }
    }

    public TElZipStrongEncryptionSignatureInfo()
    {
        super();
        FSignatureExtension = new TElZipEntitySignatureExtension();
        FSerialNumber = SBUtils.emptyArray();
        FSignatureData = SBUtils.emptyArray();
        FHashAlgorithm = 0;
        FSigningCertificate = null;
    }

    /**
     * Frees the owned issuer and extension and releases the arrays. The signing certificate is
     * only dropped, not freed, so whoever passed it to setSigningCertificate still owns it.
     */
    public void Destroy()
    {
        Object[] tmpVar = new Object[1];
        tmpVar[0] = FIssuer;
        SBUtils.freeAndNil(tmpVar);
        FIssuer = (TElRelativeDistinguishedName) (tmpVar[0]);
        Object[] tmpVar2 = new Object[1];
        tmpVar2[0] = FSignatureExtension;
        SBUtils.freeAndNil(tmpVar2);
        FSignatureExtension = (TElZipEntitySignatureExtension) (tmpVar2[0]);
        byte[][] tmpVar_0 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_0, 0);
        byte[][] tmpVar_2 = tmpVar_0;
        tmpVar_2[0] = FSerialNumber;
        SBUtils.releaseArray(tmpVar_2);
        FSerialNumber = tmpVar_2[0];
        byte[][] tmpVar_1 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_1, 0);
        byte[][] tmpVar_3 = tmpVar_1;
        tmpVar_3[0] = FSignatureData;
        SBUtils.releaseArray(tmpVar_3);
        FSignatureData = tmpVar_3[0];
        byte[][] tmpVar_4 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar_4, 0);
        byte[][] tmpVar_5 = tmpVar_4;
        tmpVar_5[0] = FContentHash;
        SBUtils.releaseArray(tmpVar_5);
        FContentHash = tmpVar_5[0];
        FSigningCertificate = null;
        super.Destroy();
    }

    public TElRelativeDistinguishedName getIssuer()
    {
        TElRelativeDistinguishedName result = null;
        result = FIssuer;
        return result;
    }

    public byte[] getSerialNumber()
    {
        byte[] result = new byte[0];
        result = FSerialNumber;
        return result;
    }

    public byte[] getSignatureData()
    {
        byte[] result = new byte[0];
        result = FSignatureData;
        return result;
    }

    public int getHashAlgorithm()
    {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public byte[] getContentHash()
    {
        byte[] result = new byte[0];
        result = FContentHash;
        return result;
    }

    public void setContentHash(byte[] __fpc_newval__)
    {
        FContentHash = __fpc_newval__;
    }

    public TElX509Certificate getSigningCertificate()
    {
        TElX509Certificate result = null;
        result = FSigningCertificate;
        return result;
    }

    public void setSigningCertificate(TElX509Certificate __fpc_newval__)
    {
        FSigningCertificate = __fpc_newval__;
    }

    public static void fpc_init_typed_consts_helper()
    {
    }


    static
    {
        fpc_init_typed_consts_helper();
    }
}
