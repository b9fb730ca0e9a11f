/*
 * Describes one cipher suite as a mutable record: three identifier bytes, an exportable flag, the
 * encryption, digest, key-exchange and signature algorithm choices, a PRF hash value, and
 * byte-sized lengths for hash, key, IV, block and padding. A new instance starts with null
 * algorithms and an anonymous signature. fpcDeepCopy writes every field into an existing
 * destination record, so a holder such as TSSL3SecureParams copies a suite by value rather than
 * sharing the object.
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
	public int PRFHashAlgorithm;
	public byte HashSize;
	public byte RealHashSize;
	public byte KeySize;
	public byte IVSize;
	public byte BlockSize;
	public byte PaddingSize;
	public boolean AEADCipher;

	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Numeric and boolean fields keep Java's zero and false defaults. Only the four enum fields
	 * get explicit values, so none of them is ever null on a new record.
	 */
	public TSSLCipherSuite()
	{
		TSSLCipherSuite tempRecord = this;
		tempRecord.EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
		tempRecord.DigestAlgorithm = TSBDigestAlgorithm.daNULL;
		tempRecord.KeyExchangeAlgorithm = TSBKeyExchangeAlgorithm.kaNULL;
		tempRecord.SignatureAlgorithm = TSBSignatureAlgorithm.saAnonymous;
	}

	/**
	 * Copies into a record the caller has already allocated; a destination of any other record
	 * type makes the cast throw ClassCastException. Masking with 0xff and casting back to byte
	 * leaves each value unchanged: a KeySize of -128 (unsigned 128) becomes 128 and then -128
	 * again.
	 */
	public final void fpcDeepCopy(FpcBaseRecordType __fpcDest)
	{
		TSSLCipherSuite res = (TSSLCipherSuite) __fpcDest;
		res.Index = Index;
		res.first = (byte) (first & 0xff & 0xff);
		res.second = (byte) (second & 0xff & 0xff);
		res.third = (byte) (third & 0xff & 0xff);
		res.Exportable = Exportable;
		res.EncryptAlgorithm = EncryptAlgorithm;
		res.DigestAlgorithm = DigestAlgorithm;
		res.KeyExchangeAlgorithm = KeyExchangeAlgorithm;
		res.SignatureAlgorithm = SignatureAlgorithm;
		res.PRFHashAlgorithm = PRFHashAlgorithm;
		res.HashSize = (byte) (HashSize & 0xff & 0xff);
		res.RealHashSize = (byte) (RealHashSize & 0xff & 0xff);
		res.KeySize = (byte) (KeySize & 0xff & 0xff);
		res.IVSize = (byte) (IVSize & 0xff & 0xff);
		res.BlockSize = (byte) (BlockSize & 0xff & 0xff);
		res.PaddingSize = (byte) (PaddingSize & 0xff & 0xff);
		res.AEADCipher = AEADCipher;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
