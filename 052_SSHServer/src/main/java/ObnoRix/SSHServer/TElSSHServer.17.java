/*
 * Produces the server's SSH2 host-key signature over an exchange hash, using a key held in the key
 * storage. Registered auth handlers are asked first to choose the inner hash algorithm and then to
 * produce the signature. If none does, the code picks a hash from the key type, hashes the input
 * itself and signs it with RSA, DSA or ECDSA material built from the stored key. The raw signature
 * is then wrapped with an algorithm identifier. Errors give an empty array.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TSBSSHKeyFormat;

/**
 * SSH server built on the shared SSH class; it draws keys from the inherited FKeyStorage and
 * parameters from FSSH2Params.
 */
public class TElSSHServer extends TElSSHClass {
	
	/**
	 * Extra server options; the signing code reads only getUseKexHashAlgorithmForInnerHash from
	 * it, for keys of algorithm 0.
	 */
	protected TElSSHServerAdditionalSettings FAdditionalSettings;
	
	/**
	 * Returns an algorithm identifier followed by the signature blob, or an empty array on
	 * failure. KeyIndex must be a valid index into the key storage. Any auth handler that returns
	 * a non-empty signature takes over fully, and its bytes come back unwrapped.
	 */
	protected final byte[] ssh2CalculateSignature(byte[] aHash, int KeyIndex) {
	byte[] result = null;
	TSBInteger BlobSize = new TSBInteger();
	byte[] Blob = new byte[0];
	TElHashFunction HashFunc = null;
	byte[] Hash = new byte[0];
	int HashAlg = 0;
	TElECDSAPublicKeyCrypto ECDSACrypto = null;
	TElDSAPublicKeyCrypto DSACrypto = null;
	TElRSAPublicKeyCrypto RSACrypto = null;
	TElPublicKeyMaterial KeyMaterial = null;
	TSBSSHKeyFormat OldKeyFormat = TSBSSHKeyFormat.kfOpenSSH;
	boolean DisposeKeyMaterial = false;
	TElSSHAuthHandler FAuthHandler = null;
	byte[] AlgId = new byte[0];
	byte[] Tmp1 = new byte[0];
	byte[] Tmp2 = new byte[0];
	int Sz = 0;
	byte[] R = new byte[0];
	int RSize = 0;
	byte[] S = new byte[0];
	int SSize = 0;
	int i = 0;
	
	result = SBUtils.emptyArray();
	// An out-of-range index or missing storage reports error 200 and closes the connection before
	// any key is touched, so the caller gets an empty array.
	if (this.getKeyStorage() == null || super.FKeyStorage.getCount() <= KeyIndex || KeyIndex < 0) {
		this.doError(200);
		closeByError(1, "Internal error");
		return result;
	}
	byte[][] initRef = new byte[][] { result };
	SBUtils.setLength(initRef, 0);
	result = initRef[0];
	try {
		try {
		i = 0;
		// -1 marks that no auth handler has chosen a hash yet.
		HashAlg = -1;
		// Walks the handlers by index until getAuthHandler returns null. The first handler that
		// names a hash for this key ends the search.
		while (true) {
			FAuthHandler = this.getAuthHandler(i);
			i++;
			
			if (FAuthHandler != null) {
				HashAlg = FAuthHandler.hashAlgFromKey(super.FKeyStorage.getKey(KeyIndex));
				
			}
			
			// A handler that knows no hash for the key passes the choice on to the next handler.
			if (FAuthHandler != null && HashAlg == -1) {
				continue;
				
			}
			// no auth handler picked the hash, so choose it by the key type
			if (HashAlg == -1) {
				// DSA keys, and certificates whose public key algorithm is 4, always get 28929,
				// the same value as algorithm 0 when the setting is off.
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 1 || (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3 && super.FKeyStorage.getKey(KeyIndex).getCertificate().getPublicKeyAlgorithm() == 4)) {
					HashAlg = 28929;
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 2) {
					int curveID = super.FKeyStorage.getKey(KeyIndex).getCurveID();
					// The curve ID picks the hash. For example, curve 8 gives 28933, curve 10
					// falls in 9 to 11 and gives 28934, and curve 3 falls through to 28932.
					if (curveID == 1 || curveID == 8) {
						HashAlg = 28933;
					}
					else 
					if (curveID == 2 || (curveID >= 9 && curveID <= 11)) {
						HashAlg = 28934;
					}
					else {
						HashAlg = 28932;
					}
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 0 && !FAdditionalSettings.getUseKexHashAlgorithmForInnerHash()) {
					HashAlg = 28929;
					
				}
				else {
					HashAlg = super.FSSH2Params.HashAlgorithm;
					
				}
				
			}
			
			// The built-in signers get this digest of aHash, with setInputIsHash(true) below, so
			// the input is hashed once more with HashAlg before signing.
			HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
			try {
				HashFunc.update(aHash, 0, aHash != null ? aHash.length : 0);
				Hash = HashFunc.finish();
				
			}
			finally {
				// freeAndNil works through a one-slot array, so the local is cleared even if
				// update or finish throws.
				Object[] tempVar = new Object[1];
				tempVar[0] = HashFunc;
				SBUtils.freeAndNil(tempVar);
				HashFunc = (TElHashFunction)(tempVar[0]);
				
			}
			
			// Second walk over the handlers, now for the signature itself. Each handler gets the
			// raw aHash, not the digest computed above.
			i = 0;
			result = SBUtils.emptyArray();
			while (true) {
				FAuthHandler = this.getAuthHandler(i);
				i++;
				
				if (FAuthHandler != null) {
					result = FAuthHandler.calculateServerSignature(super.FKeyStorage.getKey(KeyIndex), aHash);
					
				}
				
				if (FAuthHandler != null && (result != null ? result.length : 0) <= 0) {
					continue;
					
				}
				// A handler's signature is returned as is, skipping the built-in signing and the
				// wrapping.
				if ((result != null ? result.length : 0) != 0) {
					return result;
					
				}
				// RSA path, for algorithm 0 keys or certificates whose public key algorithm is 0.
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 0 || (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3 && super.FKeyStorage.getKey(KeyIndex).getCertificate().getPublicKeyAlgorithm() == 0)) {
					// With key format 3 the material belongs to the certificate, so it is borrowed
					// and must not be freed here.
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						KeyMaterial = super.FKeyStorage.getKey(KeyIndex).getCertificate().getKeyMaterial();
						DisposeKeyMaterial = false;
						
					}
					else {
						KeyMaterial = new TElRSAKeyMaterial();
						try {
							// The key is switched to binary format only for the export and
							// restored in the finally block, so the stored key keeps its format
							// even if saving fails.
							OldKeyFormat = super.FKeyStorage.getKey(KeyIndex).getKeyFormat();
							try {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
								// The first savePrivateKey runs with a zero size and an empty
								// buffer, and the size it reports is used to allocate Blob. The
								// second call fills it.
								TSBInteger.assign(0).fpcDeepCopy(BlobSize);
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								byte[][] blobRef = new byte[][] { Blob };
								SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
								Blob = blobRef[0];
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
								
							}
							finally {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(OldKeyFormat);
								
							}
							DisposeKeyMaterial = true;
							
						}
						catch (Throwable _E) {
							// Material created here is freed if loading fails, then the error is
							// rethrown.
							Object[] tempVar2 = new Object[1];
							tempVar2[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar2);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar2[0]);
							throw _E;
							
						}
						
					}
					
					try {
						RSACrypto = new TElRSAPublicKeyCrypto();
						try {
							RSACrypto.setKeyMaterial(KeyMaterial);
							RSACrypto.setInputIsHash(true);
							RSACrypto.setHashAlgorithm(HashAlg);
							// signDetached is called first with a zero size to get the length to
							// allocate, then again to sign. The final setLength trims result to
							// the length the second call returns.
							Sz = 0;
							Sz = RSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							byte[][] sigRef = new byte[][] { result };
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							Sz = RSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							sigRef[0] = result;
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							
						}
						finally {
							Object[] tempVar3 = new Object[1];
							tempVar3[0] = RSACrypto;
							SBUtils.freeAndNil(tempVar3);
							RSACrypto = (TElRSAPublicKeyCrypto)(tempVar3[0]);
							
						}
						
					}
					finally {
						// Only material created from the stored key is freed. Borrowed certificate
						// material stays with the certificate.
						if (DisposeKeyMaterial) {
							Object[] tempVar4 = new Object[1];
							tempVar4[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar4);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar4[0]);
							
						}
						
					}
					
					// Certificate keys are labelled with the X.509 RSA identifier, plain keys with
					// the SSH RSA identifier.
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						AlgId = TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_RSA_ID);
						
					}
					else {
						AlgId = SBSSHConstants.SSH_RSA_ID;
						
					}
					
					// Both the identifier and the raw RSA signature are wrapped with writeString,
					// then joined.
					Tmp1 = SBSSHUtils.writeString(AlgId, false);
					Tmp2 = SBSSHUtils.writeString(result, false);
					result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					byte[][] tmpRef = new byte[][] { Tmp1 };
					SBUtils.releaseArray(tmpRef);
					Tmp1 = tmpRef[0];
					tmpRef[0] = Tmp2;
					SBUtils.releaseArray(tmpRef);
					Tmp2 = tmpRef[0];
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 1 || (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3 && super.FKeyStorage.getKey(KeyIndex).getCertificate().getPublicKeyAlgorithm() == 4)) {
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						KeyMaterial = super.FKeyStorage.getKey(KeyIndex).getCertificate().getKeyMaterial();
						DisposeKeyMaterial = false;
						
					}
					else {
						KeyMaterial = new TElDSAKeyMaterial();
						try {
							OldKeyFormat = super.FKeyStorage.getKey(KeyIndex).getKeyFormat();
							try {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
								TSBInteger.assign(0).fpcDeepCopy(BlobSize);
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								byte[][] blobRef = new byte[][] { Blob };
								SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
								Blob = blobRef[0];
								super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
								KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
								
							}
							finally {
								super.FKeyStorage.getKey(KeyIndex).setKeyFormat(OldKeyFormat);
								
							}
							DisposeKeyMaterial = true;
							
						}
						catch (Throwable _E) {
							Object[] tempVar5 = new Object[1];
							tempVar5[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar5);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar5[0]);
							throw _E;
							
						}
						
					}
					
					try {
						DSACrypto = new TElDSAPublicKeyCrypto();
						try {
							DSACrypto.setKeyMaterial(KeyMaterial);
							DSACrypto.setInputIsHash(true);
							DSACrypto.setHashAlgorithm(HashAlg);
							Sz = 0;
							Sz = DSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							byte[][] sigRef = new byte[][] { result };
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							Sz = DSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							RSize = 0;
							SSize = 0;
							// the first pass reports the sizes of r and s
							byte[][] rRef = new byte[][] { R };
							int[] rSizeRef = new int[] { RSize };
							byte[][] sRef = new byte[][] { S };
							int[] sSizeRef = new int[] { SSize };
							DSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							// The second decode pass fills buffers sized by the first, and the
							// arrays are then trimmed to the lengths it returns.
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							rRef[0] = R;
							rSizeRef[0] = RSize;
							sRef[0] = S;
							sSizeRef[0] = SSize;
							DSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							Tmp1 = R;
							// Leading zeros are trimmed so the padding below starts from the
							// minimal length of each number.
							R = SBUtils.trimLeadingZeros(Tmp1);
							byte[][] tmpRef = new byte[][] { Tmp1 };
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = S;
							S = SBUtils.trimLeadingZeros(Tmp1);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							// the DSS blob holds r and s padded to 20 bytes each
							Tmp1 = R;
							// For example, an r of 19 bytes after trimming gets one zero byte in
							// front. r and s together then form a 40-byte body.
							R = SBUtils.prefixByteArray(Tmp1, 20 - (Tmp1 != null ? Tmp1.length : 0), (byte)0);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = S;
							S = SBUtils.prefixByteArray(Tmp1, 20 - (Tmp1 != null ? Tmp1.length : 0), (byte)0);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = SBUtils.sbConcatArrays(R, S);
							// Here result becomes the already wrapped r and s blob. The code below
							// therefore joins it directly and does not wrap it again.
							result = SBSSHUtils.writeString(Tmp1, false);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							rRef[0] = R;
							SBUtils.releaseArray(rRef);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.releaseArray(sRef);
							S = sRef[0];
							
						}
						finally {
							Object[] tempVar6 = new Object[1];
							tempVar6[0] = DSACrypto;
							SBUtils.freeAndNil(tempVar6);
							DSACrypto = (TElDSAPublicKeyCrypto)(tempVar6[0]);
							
						}
						
					}
					finally {
						if (DisposeKeyMaterial) {
							Object[] tempVar7 = new Object[1];
							tempVar7[0] = KeyMaterial;
							SBUtils.freeAndNil(tempVar7);
							KeyMaterial = (TElPublicKeyMaterial)(tempVar7[0]);
							
						}
						
					}
					
					if (super.FKeyStorage.getKey(KeyIndex).getKeyFormat().fpcOrdinal() == 3) {
						AlgId = TByteArrayConst.assign(SBSSHConstants.SSH_X509_SIGN_DSS_ID);
						
					}
					else {
						AlgId = SBSSHConstants.SSH_DSS_ID;
						
					}
					
					Tmp1 = SBSSHUtils.writeString(AlgId, false);
					// Unlike the RSA and ECDSA paths, Tmp2 is not passed through writeString,
					// because result was wrapped above.
					Tmp2 = result;
					result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					byte[][] tmpRef = new byte[][] { Tmp1 };
					SBUtils.releaseArray(tmpRef);
					Tmp1 = tmpRef[0];
					tmpRef[0] = Tmp2;
					SBUtils.releaseArray(tmpRef);
					Tmp2 = tmpRef[0];
					
				}
				else 
				if (super.FKeyStorage.getKey(KeyIndex).getAlgorithm() == 2) {
					// ECDSA path. The material is always created here, and its curve is set from
					// the key's curve ID through the conversion table before the secret is loaded.
					KeyMaterial = new TElECKeyMaterial();
					try {
						OldKeyFormat = super.FKeyStorage.getKey(KeyIndex).getKeyFormat();
						((TElECKeyMaterial)(KeyMaterial)).setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[super.FKeyStorage.getKey(KeyIndex).getCurveID()]);
						// Same temporary binary export as the other paths, with the original
						// format restored whatever happens.
						try {
							super.FKeyStorage.getKey(KeyIndex).setKeyFormat(TSBSSHKeyFormat.kfBinary);
							TSBInteger.assign(0).fpcDeepCopy(BlobSize);
							super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
							byte[][] blobRef = new byte[][] { Blob };
							SBUtils.setLength(blobRef, TSBInteger.assign(BlobSize));
							Blob = blobRef[0];
							super.FKeyStorage.getKey(KeyIndex).savePrivateKey(Blob, BlobSize, "");
							KeyMaterial.loadSecret(Blob, 0, TSBInteger.assign(BlobSize));
							
						}
						finally {
							super.FKeyStorage.getKey(KeyIndex).setKeyFormat(OldKeyFormat);
							
						}
						
					}
					catch (Throwable _E) {
						Object[] tempVar8 = new Object[1];
						tempVar8[0] = KeyMaterial;
						SBUtils.freeAndNil(tempVar8);
						KeyMaterial = (TElPublicKeyMaterial)(tempVar8[0]);
						throw _E;
						
					}
					
					try {
						ECDSACrypto = new TElECDSAPublicKeyCrypto();
						try {
							ECDSACrypto.setKeyMaterial(KeyMaterial);
							ECDSACrypto.setInputIsHash(true);
							ECDSACrypto.setHashAlgorithm(HashAlg);
							Sz = 0;
							Sz = ECDSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							byte[][] sigRef = new byte[][] { result };
							SBUtils.setLength(sigRef, Sz);
							result = sigRef[0];
							Sz = ECDSACrypto.signDetached(Hash, 0, Hash != null ? Hash.length : 0, result, 0, Sz);
							RSize = 0;
							SSize = 0;
							// the first pass reports the sizes of r and s
							byte[][] rRef = new byte[][] { R };
							int[] rSizeRef = new int[] { RSize };
							byte[][] sRef = new byte[][] { S };
							int[] sSizeRef = new int[] { SSize };
							// Two passes again: the first sizes r and s, the second fills them.
							ECDSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							rRef[0] = R;
							rSizeRef[0] = RSize;
							sRef[0] = S;
							sSizeRef[0] = SSize;
							ECDSACrypto.decodeSignature(result, 0, Sz, rRef, 0, rSizeRef, sRef, 0, sSizeRef);
							R = rRef[0];
							RSize = rSizeRef[0];
							S = sRef[0];
							SSize = sSizeRef[0];
							rRef[0] = R;
							SBUtils.setLength(rRef, RSize);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.setLength(sRef, SSize);
							S = sRef[0];
							Tmp1 = R;
							R = SBUtils.trimLeadingZeros(Tmp1);
							byte[][] tmpRef = new byte[][] { Tmp1 };
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							Tmp1 = S;
							S = SBUtils.trimLeadingZeros(Tmp1);
							tmpRef[0] = Tmp1;
							SBUtils.releaseArray(tmpRef);
							Tmp1 = tmpRef[0];
							// r and s, with leading zeros trimmed, are each encoded with writeInt
							// and joined. There is no fixed-width padding as in the DSA path.
							result = SBUtils.sbConcatArrays(SBSSHServer.writeInt(R), SBSSHServer.writeInt(S));
							rRef[0] = R;
							SBUtils.releaseArray(rRef);
							R = rRef[0];
							sRef[0] = S;
							SBUtils.releaseArray(sRef);
							S = sRef[0];
							
						}
						finally {
							Object[] tempVar9 = new Object[1];
							tempVar9[0] = ECDSACrypto;
							SBUtils.freeAndNil(tempVar9);
							ECDSACrypto = (TElECDSAPublicKeyCrypto)(tempVar9[0]);
							
						}
						
					}
					finally {
						// EC material is always owned here, so it is freed unconditionally.
						Object[] tempVar10 = new Object[1];
						tempVar10[0] = KeyMaterial;
						SBUtils.freeAndNil(tempVar10);
						KeyMaterial = (TElPublicKeyMaterial)(tempVar10[0]);
						
					}
					
					AlgId = SBSSHConstants.SSH_ECDSA_ID;
					// The identifier is the ECDSA prefix followed by the curve's identifier
					// string, both taken by curve ID.
					AlgId = SBUtils.sbConcatArrays(AlgId, SBUtils.bytesOfString(SBSSHConstants.SSH2CurveIdentifierStrings[super.FKeyStorage.getKey(KeyIndex).getCurveID()]));
					Tmp1 = SBSSHUtils.writeString(AlgId, false);
					// The r and s encoding is wrapped as one string after the identifier string.
					Tmp2 = SBSSHUtils.writeString(result, false);
					result = SBUtils.sbConcatArrays(Tmp1, Tmp2);
					byte[][] tmpRef = new byte[][] { Tmp1 };
					SBUtils.releaseArray(tmpRef);
					Tmp1 = tmpRef[0];
					tmpRef[0] = Tmp2;
					SBUtils.releaseArray(tmpRef);
					Tmp2 = tmpRef[0];
					
				}
				
				// Blob holds the exported private key, so it is released before returning. Handler
				// results return earlier and never fill Blob.
				byte[][] blobRelease = new byte[][] { Blob };
				SBUtils.releaseArray(blobRelease);
				Blob = blobRelease[0];
				// Reached for every key. An algorithm that matches no branch returns the empty
				// result from the handler walk.
				return result;
				
			}
			
		}
		
		}
		catch (Exception ex) {
			// defaultExceptionHandler decides whether the exception propagates. If it does not,
			// the caller gets an empty array.
			if (SBUtils.defaultExceptionHandler(ex)) throw ex;
			result = SBUtils.emptyArray();
			
		}
		
	}
	finally {
		// The computed digest is released on every exit, including the early returns inside the
		// handler walk.
		byte[][] hashRef = new byte[][] { Hash };
		SBUtils.releaseArray(hashRef);
		Hash = hashRef[0];
		
	}
	return result;
}

}
