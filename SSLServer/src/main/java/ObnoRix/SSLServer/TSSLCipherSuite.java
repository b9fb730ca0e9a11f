/*
 * Records one cipher suite's parameters: three identifying bytes, an index, the algorithm choices
 * and the sizes used for key material, MAC and padding. The constructor sets the four algorithm
 * fields to their NULL or anonymous values, leaving the numbers at zero and the flags false.
 * fpcDeepCopy copies every field into a given record; because of the cast, the target must be a
 * TSSLCipherSuite.
 */
package ObnoRix.SSLServer;

import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSSLCipherSuite extends FpcBaseRecordType
{

    public short Index;
    public byte first;
    public byte second;
    public byte third;
    public boolean Exportable;
    public TSBEncryptAlgorithm EncryptAlgorithm;
    public TSBDigestAlgorithm DigestAlgorithm;
    public TSBKeyExchangeAlgorithm KeyExchangeAlgorithm;
    public TSBSignatureAlgorithm SignatureAlgorithm;
    // Algorithm used in our and client side's fillMaterial routines
    public int PRFHashAlgorithm;
    // security level (size) of appropriate hash (for mac/hmac operations)
    public byte HashSize;
    // real size of hash (for digital signature operations)
    public byte RealHashSize;
    // length of a key returned by fillMaterial
    public byte KeySize;
    public byte IVSize;
    public byte BlockSize;
    public byte PaddingSize;
    public boolean AEADCipher;

    public TSSLCipherSuite()
    {
        // Without this assignment the enum fields would be null; every algorithm field starts at a
        // defined value.
        TSSLCipherSuite suite = this;
        suite.EncryptAlgorithm = ObnoRix.SSLCommon.TSBEncryptAlgorithm.eaNULL;
        suite.DigestAlgorithm = ObnoRix.SSLCommon.TSBDigestAlgorithm.daNULL;
        suite.KeyExchangeAlgorithm = ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm.kaNULL;
        suite.SignatureAlgorithm = ObnoRix.SSLCommon.TSBSignatureAlgorithm.saAnonymous;
    }

    public final void fpcDeepCopy(FpcBaseRecordType result)
    {
        TSSLCipherSuite res = null;
        // Passing any other record type throws ClassCastException here, before any field is
        // written.
        res = (TSSLCipherSuite)result;
        res.Index = Index;
        // Masking with 0xff and casting back to byte yields the same byte, so the value is copied
        // unchanged.
        res.first = (byte)(first & 0xff);
        res.second = (byte)(second & 0xff);
        res.third = (byte)(third & 0xff);
        res.Exportable = Exportable;
        // The enum fields are copied by reference, which is enough because enum constants are
        // shared singletons.
        res.EncryptAlgorithm = EncryptAlgorithm;
        res.DigestAlgorithm = DigestAlgorithm;
        res.KeyExchangeAlgorithm = KeyExchangeAlgorithm;
        res.SignatureAlgorithm = SignatureAlgorithm;
        res.PRFHashAlgorithm = PRFHashAlgorithm;
        res.HashSize = (byte)(HashSize & 0xff);
        res.RealHashSize = (byte)(RealHashSize & 0xff);
        res.KeySize = (byte)(KeySize & 0xff);
        res.IVSize = (byte)(IVSize & 0xff);
        res.BlockSize = (byte)(BlockSize & 0xff);
        res.PaddingSize = (byte)(PaddingSize & 0xff);
        res.AEADCipher = AEADCipher;
    }

}
