/*
 * Holds one cipher suite identified by the bytes First and Second. It records the suite's
 * encryption, digest, key-exchange and signature algorithms, its PRF hash value, and its hash,
 * key, IV, block and padding sizes. A new instance starts with the null algorithms and an
 * anonymous signature. fpcDeepCopy copies all sixteen fields into another instance.
 */
package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSSL3CipherSuite extends FpcBaseRecordType
{
	public short Index;
	public byte First;
	public byte Second;
	public boolean Exportable;
	public TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
	public TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
	public TSBKeyExchangeAlgorithm KeyExchangeAlgorithm = TSBKeyExchangeAlgorithm.kaNULL;
	public TSBSignatureAlgorithm SignatureAlgorithm = TSBSignatureAlgorithm.saAnonymous;
	public int PRFHashAlgorithm;
	public byte HashSize;
	public byte RealHashSize;
	public byte KeySize;
	public byte IVSize;
	public byte BlockSize;
	public byte PaddingSize;
	public boolean AEADCipher;
	
	public final void fpcDeepCopy(FpcBaseRecordType result)
	{
		TSSL3CipherSuite res;
		// The cast throws ClassCastException unless the target is also a TSSL3CipherSuite.
		res = (TSSL3CipherSuite)result;
		res.Index = this.Index;
		res.First = this.First;
		res.Second = this.Second;
		res.Exportable = this.Exportable;
		res.EncryptAlgorithm = this.EncryptAlgorithm;
		res.DigestAlgorithm = this.DigestAlgorithm;
		res.KeyExchangeAlgorithm = this.KeyExchangeAlgorithm;
		res.SignatureAlgorithm = this.SignatureAlgorithm;
		res.PRFHashAlgorithm = this.PRFHashAlgorithm;
		res.HashSize = this.HashSize;
		res.RealHashSize = this.RealHashSize;
		res.KeySize = this.KeySize;
		res.IVSize = this.IVSize;
		res.BlockSize = this.BlockSize;
		res.PaddingSize = this.PaddingSize;
		res.AEADCipher = this.AEADCipher;
	}
}
