package ObnoRix.PGP;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAESSymmetricCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * FKey is the key entity. FKeyMaterial is optional cached material, which decrypt uses only when
 * it holds the secret part.
 */
public class TElPGPCustomSecretKey extends TObject {
	protected TElPGPSecretKeyEntity FKey;
	protected TElPublicKeyMaterial FKeyMaterial;

	
	/**
	 * Recovers the session key data from enc_data with this secret key. RSA and ECDH read their
	 * ciphertext from Value0, ElGamal uses Value0 and Value1 as its two parts, and ECDH also takes
	 * the wrapped key from Value1. It throws for sign-only or unknown algorithms and for malformed
	 * padding or wrapped data.
	 */
	public final byte[] decrypt(TSBPGPEncryptedSymmetricKey enc_data) {
		byte[] result = new byte[0];
		byte[] key = new byte[0];
		byte[] fp = new byte[0];
		byte[] ivec = new byte[0];
		byte[] outvec = new byte[0];
		byte[] your_key = new byte[0];
		byte[] buf = new byte[0];
		byte[] padded = new byte[0];
		int keylen = 0;
		int enclen = 0;
		int cnt_m = 0;
		int cnt_n = 0;
		int l = 0;
		int count = 0;
		int blockCount = 0;
		short btype = 0;
		TElPublicKeyCrypto ckey = null;
		TElSymmetricCrypto cp = null;
		TElSymmetricKeyMaterial key_mat = null;
		TElPublicKeyMaterial k = null;
		TElHashFunction md = null;
		byte[][] tempVarFp = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVarFp, 0);
		tempVarFp[0] = fp;
		SBUtils.setLength(tempVarFp, 0);
		fp = tempVarFp[0];
		try {
			ckey = null;
			btype = (short) 0;
			key = SBUtils.emptyArray();
			switch (getPublicKeyAlgorithm()) {
				case 1 : // RSA
				case 2 : // RSA, encrypt only
					key = enc_data.Value0;
					// If mpIntSize reports 258 for a 2048-bit value, keylen is 256 and subArray
					// skips the 2-byte header.
					int tempVar = SBPGPUtils.mpIntSize(key, 0, key != null ? key.length : 0) - 2;
					keylen = tempVar;// -2 for number of bits

					your_key = SBUtils.subArray(key, 2, keylen);
					// Cached material is used only if it holds the secret part. Otherwise a
					// temporary export is made, and the finally block frees it because it differs
					// from FKeyMaterial.
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey()) {
						k = FKeyMaterial;
					}
					else {
						k = exportKeyMaterial(false);
					}

					ckey = new TElRSAPublicKeyCrypto(0, null);
					((TElRSAPublicKeyCrypto) ckey).setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					((TElRSAPublicKeyCrypto) ckey).setUseAlgorithmPrefix(true);
					((TElRSAPublicKeyCrypto) ckey).setKeyMaterial(k);
					try {
						// The first decrypt runs with an empty output and zero length, and the
						// length it returns sizes the buffer for the second call. The result is
						// then cut to the length the second call reports.
						enclen = 0;
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar3 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar3, 0);
						tempVar3[0] = result;
						SBUtils.setLength(tempVar3, enclen);
						result = tempVar3[0];
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar4 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar4, 0);
						tempVar4[0] = result;
						SBUtils.setLength(tempVar4, enclen);
						result = tempVar4[0];
					}
					finally {
						Object[] tempVar5 = new Object[1];
						tempVar5[0] = ckey;
						SBUtils.freeAndNil(tempVar5);
						ckey = (TElPublicKeyCrypto) tempVar5[0];
						// FKeyMaterial stays with this object and is not freed here.
						if (FKeyMaterial != k) {
							Object[] tempVar6 = new Object[1];
							tempVar6[0] = k;
							SBUtils.freeAndNil(tempVar6);
							k = (TElPublicKeyMaterial) tempVar6[0];
						}
					}
					break;

				// Sign-only RSA and DSA keys cannot recover a session key.
				case 3 : // RSA, sign only
				case 17 : // DSA
					throw new EElPGPUnsupportedAlgorithmException("Invalid encryption algorithm");

				case 16 : // ElGamal, encrypt only
				case 20 : // ElGamal
					int value2 = SBPGPUtils.mpIntSize(enc_data.Value0, 0, enc_data.Value0 != null ? enc_data.Value0.length : 0) - 2;
					int g_bits = value2;
					int value3 = SBPGPUtils.mpIntSize(enc_data.Value1, 0, enc_data.Value1 != null ? enc_data.Value1.length : 0) - 2;
					int m_bits = value3;
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey()) {
						k = FKeyMaterial;
					}
					else {
						k = exportKeyMaterial(false);
					}

					ckey = new TElElGamalPublicKeyCrypto(14, null);
					((TElElGamalPublicKeyCrypto) ckey).setKeyMaterial(k);
					try {
						enclen = 0;
						TElElGamalPublicKeyCrypto tempVar7 = ((TElElGamalPublicKeyCrypto) ckey);
						byte[][] tempVar8 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar8, 0);
						tempVar8[0] = your_key;
						int[] tempVar9 = new int[1];
						tempVar9[0] = enclen;
						// This combines the two MPIs into one ciphertext, skipping their 2-byte
						// bit-count headers. It is called twice in the same way as decrypt, first
						// to learn the size.
						tempVar7.encodeResult(enc_data.Value0, 2, g_bits, enc_data.Value1, 2, m_bits, tempVar8, 0, tempVar9);
						your_key = tempVar8[0];
						enclen = tempVar9[0];
						byte[][] tempVar10 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar10, 0);
						tempVar10[0] = your_key;
						SBUtils.setLength(tempVar10, enclen);
						your_key = tempVar10[0];
						TElElGamalPublicKeyCrypto tempVar11 = ((TElElGamalPublicKeyCrypto) ckey);
						byte[][] tempVar12 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar12, 0);
						tempVar12[0] = your_key;
						int[] tempVar13 = new int[1];
						tempVar13[0] = enclen;
						tempVar11.encodeResult(enc_data.Value0, 2, g_bits, enc_data.Value1, 2, m_bits, tempVar12, 0, tempVar13);
						your_key = tempVar12[0];
						enclen = tempVar13[0];
						byte[][] tempVar14 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar14, 0);
						tempVar14[0] = your_key;
						SBUtils.setLength(tempVar14, enclen);
						your_key = tempVar14[0];
						enclen = 0;
						enclen = ckey.decrypt(your_key, 0, your_key != null ? your_key.length : 0, padded, 0, enclen);
						byte[][] tempVar15 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar15, 0);
						tempVar15[0] = padded;
						SBUtils.setLength(tempVar15, enclen);
						padded = tempVar15[0];
						enclen = ckey.decrypt(your_key, 0, your_key != null ? your_key.length : 0, padded, 0, enclen);
						byte[][] tempVar16 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar16, 0);
						tempVar16[0] = padded;
						SBUtils.setLength(tempVar16, enclen);
						padded = tempVar16[0];
					}
					finally {
						Object[] tempVar17 = new Object[1];
						tempVar17[0] = ckey;
						SBUtils.freeAndNil(tempVar17);
						ckey = (TElPublicKeyCrypto) tempVar17[0];
						if (FKeyMaterial != k) {
							Object[] tempVar18 = new Object[1];
							tempVar18[0] = k;
							SBUtils.freeAndNil(tempVar18);
							k = (TElPublicKeyMaterial) tempVar18[0];
						}
					}

					byte[] tempVar19 = new byte[1];
					tempVar19[0] = (byte) btype;
					// ElGamal output still carries PKCS#1 padding, whereas the RSA path sets its
					// crypto object to PKCS#1. Only block type 2 is accepted.
					result = SBPGPUtils.unformatPKCS1(padded, tempVar19);
					btype = (short) ((tempVar19[0] & 0xFF) & 0xFF);
					if (btype != 2) {
						throw new EElPGPException(SBStrUtils.format("Unexpected block type: [%d]", new Object[] { 
							(int) btype 
						}));
					}
					break;

				case 18 : // ECDH
					// The KEK comes from a single digest, so a KEK algorithm that needs more bytes
					// than the digest gives is rejected.
					if (SBPGPUtils.skGetKeySize(((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm() & 0xFF) > SBPGPMD.mdGetDigestSize(((TElPGPPublicKeyEntity) FKey).getKDFHashAlgorithm() & 0xFF)) {
						throw new EElPGPException("Invalid key size");
					}

					if (((enc_data.Value1 != null ? enc_data.Value1.length : 0) & 7) != 0) {
						throw new EElPGPException("Invalid PGP key data");
					}

					key = enc_data.Value0;
					int tempVar20 = SBPGPUtils.mpIntSize(key, 0, key != null ? key.length : 0) - 2;
					keylen = tempVar20;// -2 for number of bits

					your_key = SBUtils.subArray(key, 2, keylen);
					if (FKeyMaterial != null && FKeyMaterial.getSecretKey()) {
						k = FKeyMaterial;
					}
					else {
						k = exportKeyMaterial(false);
					}

					ckey = new TElECDHPublicKeyCrypto(29705, null);
					((TElECDHPublicKeyCrypto) ckey).setKeyMaterial(k);
					try {
						enclen = 0;
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar21 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar21, 0);
						tempVar21[0] = result;
						SBUtils.setLength(tempVar21, enclen);
						result = tempVar21[0];
						enclen = ckey.decrypt(your_key, 0, keylen, result, 0, enclen);
						byte[][] tempVar22 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar22, 0);
						tempVar22[0] = result;
						SBUtils.setLength(tempVar22, enclen);
						result = tempVar22[0];
					}
					finally {
						Object[] tempVar23 = new Object[1];
						tempVar23[0] = ckey;
						SBUtils.freeAndNil(tempVar23);
						ckey = (TElPublicKeyCrypto) tempVar23[0];
						if (FKeyMaterial != k) {
							Object[] tempVar24 = new Object[1];
							tempVar24[0] = k;
							SBUtils.freeAndNil(tempVar24);
							k = (TElPublicKeyMaterial) tempVar24[0];
						}
					}

					// KDF parameters: curve OID, algorithm, KDF params, "Anonymous Sender", fingerprint
					byte[] curveOID = ((TElPGPPublicKeyEntity) FKey).getCurveOID();
					l = curveOID != null ? curveOID.length : 0;
					byte[][] tempVar25 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar25, 0);
					tempVar25[0] = your_key;
					// The layout is an OID length byte, l OID bytes, four one-byte fields, 20
					// sender bytes and 20 fingerprint bytes. An 8-byte OID gives 54 bytes, and the
					// ciphertext held in your_key until now is overwritten.
					SBUtils.setLength(tempVar25, 6 + l + 40);
					your_key = tempVar25[0];
					your_key[0] = (byte) ((l) & 0xFF);
					SBUtils.sbMove(((TElPGPPublicKeyEntity) FKey).getCurveOID(), 0, your_key, 1, l);
					your_key[1 + l] = (byte) ((((TElPGPPublicKeyEntity) FKey).getPublicKeyAlgorithm()) & 0xFF);
					your_key[2 + l] = 0x03;
					your_key[3 + l] = 0x01;
					your_key[4 + l] = (byte) ((((TElPGPPublicKeyEntity) FKey).getKDFHashAlgorithm()) & 0xFF);
					your_key[5 + l] = (byte) ((((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm()) & 0xFF);
					buf = SBUtils.bytesOfString("Anonymous Sender    ");
					SBUtils.sbMove(buf, 0, your_key, 6 + l, 20);
					fp = keyFP();
					// Exactly 20 bytes of the fingerprint are taken.
					SBUtils.sbMove(fp, 0, your_key, 26 + l, 20);
					byte[][] tempVar26 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar26, 0);
					tempVar26[0] = buf;
					SBUtils.setLength(tempVar26, 4);
					buf = tempVar26[0];
					// A 4-byte big-endian counter of 1 is hashed ahead of the shared secret. One
					// hash round is enough because the KEK size was checked against the digest
					// size at the start of this branch.
					buf[0] = 0x00;
					buf[1] = 0x00;
					buf[2] = 0x00;
					buf[3] = 0x01;
					TElHashFunction[] tempVar27 = new TElHashFunction[1];
					SBPGPMD.mdInitialize(tempVar27, ((TElPGPPublicKeyEntity) FKey).getKDFHashAlgorithm() & 0xFF);
					md = tempVar27[0];
					md.update(buf, 0, 4);
					md.update(result, 0, result != null ? result.length : 0);
					md.update(your_key, 0, your_key != null ? your_key.length : 0);
					TElHashFunction[] tempVar28 = new TElHashFunction[1];
					tempVar28[0] = md;
					your_key = SBPGPMD.mdFinalize(tempVar28);
					md = tempVar28[0];
					keylen = SBPGPUtils.skGetKeySize(((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm() & 0xFF);

					byte[][] tempVar29 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar29, 0);
					tempVar29[0] = your_key;
					// The KEK is the digest cut down to the key size of the KEK algorithm.
					SBUtils.setLength(tempVar29, keylen);
					your_key = tempVar29[0];
					key = enc_data.Value1;
					key_mat = new TElSymmetricKeyMaterial(null);
					cp = new TElAESSymmetricCrypto(SBPGPUtils.translateSKAlgorithmFromPGP(((TElPGPPublicKeyEntity) FKey).getKEKSymmetricAlgorithm() & 0xFF), TSBSymmetricCryptoMode.cmECB, null);
					cp.setPadding(TSBSymmetricCipherPadding.cpNone);
					try {
						key_mat.setKey(your_key);
						cp.setKeyMaterial(key_mat);
						cp.initializeDecryption();
						// Wrapped data is one 8-byte integrity block plus blockCount 8-byte key
						// blocks, so a 40-byte Value1 gives blockCount 4. The length was checked
						// above to be a multiple of 8.
						blockCount = (((key != null ? key.length : 0) >>> 3) - 1);
						byte[][] tempVar30 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar30, 0);
						tempVar30[0] = ivec;
						SBUtils.setLength(tempVar30, 16);
						ivec = tempVar30[0];
						byte[][] tempVar31 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar31, 0);
						tempVar31[0] = outvec;
						SBUtils.setLength(tempVar31, 16);
						outvec = tempVar31[0];
						// buf is the same array as enc_data.Value1, so the unwrap below overwrites
						// the caller's wrapped bytes.
						buf = enc_data.Value1;
						// AES key unwrap in place: six rounds over the blocks, from the last block to the first
						cnt_m = 5;
						do {
							cnt_n = blockCount;
							while (cnt_n >= 1) {
								SBUtils.sbMove(buf, 0, ivec, 0, 8);
								SBUtils.sbMove(buf, cnt_n << 3, ivec, 8, 8);
								// Xor block constant
								count = cnt_n + blockCount * cnt_m;
								ivec[4] = (byte) (((((ivec[4] & 0xFF) & 0xFF) ^ ((count >>> 24) & 0xFF)) & 0xFF));
								ivec[5] = (byte) (((((ivec[5] & 0xFF) & 0xFF) ^ ((count >>> 16) & 0xFF)) & 0xFF));
								ivec[6] = (byte) (((((ivec[6] & 0xFF) & 0xFF) ^ ((count >>> 8) & 0xFF)) & 0xFF));
								ivec[7] = (byte) (((((ivec[7] & 0xFF) & 0xFF) ^ ((count) & 0xFF)) & 0xFF));
								count = 16;
								byte[][] tempVar32 = new byte[1][];
								system.fpc_initialize_array_dynarr(tempVar32, 0);
								tempVar32[0] = outvec;
								// Each 16-byte pair of integrity block and key block is decrypted
								// on its own, which is why the cipher runs in ECB with no padding.
								cp.decrypt(ivec, 0, 16, tempVar32, 0, count);
								outvec = tempVar32[0];
								SBUtils.sbMove(outvec, 0, buf, 0, 8);
								SBUtils.sbMove(outvec, 8, buf, cnt_n << 3, 8);
								cnt_n -= 1;
							}
							cnt_m -= 1;
						}
						while (cnt_m >= 0);
						count = 0;
						byte[][] tempVar33 = new byte[1][];
						system.fpc_initialize_array_dynarr(tempVar33, 0);
						tempVar33[0] = outvec;
						cp.finalizeDecryption(tempVar33, 0, count);
						outvec = tempVar33[0];
					}
					finally {
						Object[] tempVar34 = new Object[1];
						tempVar34[0] = key_mat;
						SBUtils.freeAndNil(tempVar34);
						key_mat = (TElSymmetricKeyMaterial) tempVar34[0];
						Object[] tempVar35 = new Object[1];
						tempVar35[0] = cp;
						SBUtils.freeAndNil(tempVar35);
						cp = (TElSymmetricCrypto) tempVar35[0];
					}

					// the unwrapped integrity block must be A6A6A6A6A6A6A6A6
					cnt_n = -1;
					do {
						cnt_n += 1;
						if ((buf[cnt_n] & 0xFF) != 0xA6) {
							throw new EElPGPException("Invalid PGP key data");
						}

					}
					while (cnt_n < 7);
					// The last unwrapped byte is the pad count. It must be non-zero and leave at
					// least one key byte, so a 40-byte buf ending in 5 yields 40 - 8 - 5 = 27
					// bytes copied from offset 8.
					cnt_n = (buf[(buf != null ? buf.length : 0) - 1] & 0xFF) & 0x00FF;
					if (cnt_n == 0 || (buf != null ? buf.length : 0) - 8 <= cnt_n) {
						throw new EElPGPException("Invalid PGP key data");
					}

					byte[][] tempVar36 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar36, 0);
					tempVar36[0] = result;
					SBUtils.setLength(tempVar36, (buf != null ? buf.length : 0) - 8 - cnt_n);
					result = tempVar36[0];
					SBUtils.sbMove(buf, 8, result, 0, result != null ? result.length : 0);
					break;
					

				default :
					throw new EElPGPUnsupportedAlgorithmException("Unknown Public Key algorithm");

			}
		}
		finally {
			// result is not released here because it is the return value.
			byte[][] tempVar37 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar37, 0);
			tempVar37[0] = ivec;
			byte[][] tempVar38 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar38, 0);
			tempVar38[0] = outvec;
			byte[][] tempVar39 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar39, 0);
			tempVar39[0] = your_key;
			byte[][] tempVar40 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar40, 0);
			tempVar40[0] = buf;
			byte[][] tempVar41 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar41, 0);
			tempVar41[0] = padded;
			SBUtils.releaseArrays(tempVar37, tempVar38, tempVar39, tempVar40, tempVar41);
			ivec = tempVar37[0];
			outvec = tempVar38[0];
			your_key = tempVar39[0];
			buf = tempVar40[0];
			padded = tempVar41[0];
		}
		return result;
	}
	
	
}
