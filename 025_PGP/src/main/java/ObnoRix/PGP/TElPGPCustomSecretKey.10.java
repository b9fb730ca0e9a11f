package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**  
 * Represents a PGP secret key.
 */
public class TElPGPCustomSecretKey extends TObject {
	
	protected  TElPGPSecretKeyEntity FKey;
	
	/**  
	 * Exports the key as key material. The secret part is included unless PublicOnly is set.
	 * Returns null for an unsupported algorithm or when the secret data is shorter than 2 bytes.
	 * @param PublicOnly whether only the public part of the key should be exported.
 	 */
	public final TElPublicKeyMaterial exportKeyMaterial(boolean PublicOnly)
	{
		TElRSAKeyMaterial rsaKM;
		TElDSAKeyMaterial dsaKM;
		TElElGamalKeyMaterial egKM;
		TElECKeyMaterial ecKM;
		TSBInteger blobSize = new TSBInteger();
		byte[] keyData = new byte[0];
		byte[] mpInt = new byte[0];
		byte[] modulus = new byte[0];
		byte[] publicExponent = new byte[0];
		byte[] privateExponent = new byte[0];
		byte[] prime1 = new byte[0];
		byte[] prime2 = new byte[0];
		byte[] g = new byte[0];
		byte[] KX = new byte[0];
		byte[] KY = new byte[0];
		byte[] blob = new byte[0];
		byte[][] ref;
		int[] lenRef;
		int ofs;
		int sz;
		int blobLen;
		TElPublicKeyMaterial result = null;
		// With PublicOnly set, keyData stays empty and is never read.
		keyData = SBUtils.emptyArray();
		result = null;
		try 
		{
			if (!PublicOnly)
				{
					keyData = getSecretData();
					// Fewer than 2 bytes cannot hold even one MPI header, so no key material is
					// returned. The finally block still runs.
					if ((keyData != null ? keyData.length : 0) < 2)
					{
						return result;
					}
				}
			// The mask keeps only the low 8 bits of the algorithm value. The cast throws
			// ClassCastException if FKey is not a TElPGPPublicKeyEntity.
			switch (((TElPGPPublicKeyEntity)(FKey)).getPublicKeyAlgorithm() & 0xff) 
			{
				// RSA
				case 1 :
				case 2 :
				case 3 :
				
				{
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicModulus();
					// Each OpenPGP MPI starts with a 2-byte bit count, so mpIntSize minus 2 is the
					// length of the value, which is copied from offset 2. A 2048-bit modulus gives
					// 258 - 2 = 256 bytes.
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { modulus };
					SBUtils.setLength(ref, sz);
					modulus = ref[0];
					SBUtils.sbMove(mpInt, 2, modulus, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getRSAPublicExponent();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { publicExponent };
					SBUtils.setLength(ref, sz);
					publicExponent = ref[0];
					SBUtils.sbMove(mpInt, 2, publicExponent, 0, sz);
					if (!PublicOnly)
					{
						// secret data holds the MPIs d, p and q one after another
						ofs = 0;
						sz = SBPGPUtils.mpIntSize(keyData, ofs, (keyData != null ? keyData.length : 0)) - 2;
						ref = new byte[][] { privateExponent };
						SBUtils.setLength(ref, sz);
						privateExponent = ref[0];
						SBUtils.sbMove(keyData, 2, privateExponent, 0, sz);
						// Step past the 2-byte header and the value just read, so ofs points at
						// the next MPI. The length passed on is what is left, keyData.length -
						// ofs.
						ofs = ofs + 2 + sz;
						sz = SBPGPUtils.mpIntSize(keyData, ofs, (keyData != null ? keyData.length : 0) - ofs) - 2;
						ref = new byte[][] { prime1 };
						SBUtils.setLength(ref, sz);
						prime1 = ref[0];
						SBUtils.sbMove(keyData, ofs + 2, prime1, 0, sz);
						ofs = ofs + 2 + sz;
						sz = SBPGPUtils.mpIntSize(keyData, ofs, (keyData != null ? keyData.length : 0) - ofs) - 2;
						ref = new byte[][] { prime2 };
						SBUtils.setLength(ref, sz);
						prime2 = ref[0];
						SBUtils.sbMove(keyData, ofs + 2, prime2, 0, sz);
						rsaKM = new TElRSAKeyMaterial();
						// the first call only reports the needed blob size
						TSBInteger.assign(0).fpcDeepCopy(blobSize);
						rsaKM.encodePrivateKey(modulus, 0, (modulus != null ? modulus.length : 0), publicExponent, 0, (publicExponent != null ? publicExponent.length : 0), privateExponent, 0, (privateExponent != null ? privateExponent.length : 0), prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), blob, 0, blobSize);
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, TSBInteger.assign(blobSize));
						blob = ref[0];
						// The second call fills the sized blob. blobSize may then report fewer
						// bytes than were allocated, so the blob is cut to that length before
						// loading.
						rsaKM.encodePrivateKey(modulus, 0, (modulus != null ? modulus.length : 0), publicExponent, 0, (publicExponent != null ? publicExponent.length : 0), privateExponent, 0, (privateExponent != null ? privateExponent.length : 0), prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), blob, 0, blobSize);
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, TSBInteger.assign(blobSize));
						blob = ref[0];
						rsaKM.loadSecret(blob, 0, (blob != null ? blob.length : 0));
					}
					else
					{
						rsaKM = new TElRSAKeyMaterial();
						rsaKM.loadPublic(modulus, 0, (modulus != null ? modulus.length : 0), publicExponent, 0, (publicExponent != null ? publicExponent.length : 0));
					}
					result = rsaKM;
					break;
				}
				// DSA
				case 17 :
				{
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicPrime();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { prime1 };
					SBUtils.setLength(ref, sz);
					prime1 = ref[0];
					SBUtils.sbMove(mpInt, 2, prime1, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupOrder();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { prime2 };
					SBUtils.setLength(ref, sz);
					prime2 = ref[0];
					SBUtils.sbMove(mpInt, 2, prime2, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicGroupGenerator();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { g };
					SBUtils.setLength(ref, sz);
					g = ref[0];
					SBUtils.sbMove(mpInt, 2, g, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getDSAPublicKeyValue();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { KX };
					SBUtils.setLength(ref, sz);
					KX = ref[0];
					SBUtils.sbMove(mpInt, 2, KX, 0, sz);
					if (!PublicOnly)
					{
						// The DSA secret part is a single MPI read from offset 0 into KY, while KX
						// holds the public key value.
						sz = SBPGPUtils.mpIntSize(keyData, 0, (int)(keyData != null ? keyData.length : 0)) - 2;
						ref = new byte[][] { KY };
						SBUtils.setLength(ref, sz);
						KY = ref[0];
						SBUtils.sbMove(keyData, 2, KY, 0, sz);
						dsaKM = new TElDSAKeyMaterial();
						// the first call only reports the needed blob size
						blobLen = 0;
						ref = new byte[][] { blob };
						lenRef = new int[] { blobLen };
						dsaKM.encodePrivateKey(prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0), KY, 0, (KY != null ? KY.length : 0), ref, 0, lenRef);
						blob = ref[0];
						blobLen = lenRef[0];
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, blobLen);
						blob = ref[0];
						ref = new byte[][] { blob };
						lenRef = new int[] { blobLen };
						// This is the same two-pass pattern as RSA, but the buffer and length
						// travel through one-element arrays. The final setLength trims the blob to
						// the size the second call reported.
						dsaKM.encodePrivateKey(prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0), KY, 0, (KY != null ? KY.length : 0), ref, 0, lenRef);
						blob = ref[0];
						blobLen = lenRef[0];
						ref = new byte[][] { blob };
						SBUtils.setLength(ref, blobLen);
						blob = ref[0];
						dsaKM.loadSecret(blob, 0, (blob != null ? blob.length : 0));
					}
					else
					{
						dsaKM = new TElDSAKeyMaterial();
						dsaKM.importPublicKey(prime1, 0, (prime1 != null ? prime1.length : 0), prime2, 0, (prime2 != null ? prime2.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0));
					}
					
					result = dsaKM;
					break;
				}
				// ElGamal
				case 16 :
				case 20 :
				{
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPrime();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { prime1 };
					SBUtils.setLength(ref, sz);
					prime1 = ref[0];
					SBUtils.sbMove(mpInt, 2, prime1, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalGroupGenerator();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { g };
					SBUtils.setLength(ref, sz);
					g = ref[0];
					SBUtils.sbMove(mpInt, 2, g, 0, sz);
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getElGamalPublicKeyValue();
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { KX };
					SBUtils.setLength(ref, sz);
					KX = ref[0];
					SBUtils.sbMove(mpInt, 2, KX, 0, sz);
					if (!PublicOnly)
					{
						mpInt = keyData;
						sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
						ref = new byte[][] { KY };
						SBUtils.setLength(ref, sz);
						KY = ref[0];
						SBUtils.sbMove(mpInt, 2, KY, 0, sz);
						egKM = new TElElGamalKeyMaterial();
						// ElGamal takes the secret value directly, so unlike RSA and DSA no
						// intermediate blob is encoded.
						egKM.loadSecret(prime1, 0, (prime1 != null ? prime1.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0), KY, 0, (KY != null ? KY.length : 0));
					}
					else
					{
						egKM = new TElElGamalKeyMaterial();
						egKM.loadPublic(prime1, 0, (prime1 != null ? prime1.length : 0), g, 0, (g != null ? g.length : 0), KX, 0, (KX != null ? KX.length : 0));
					}
					result = egKM;
					break;
				}
				// elliptic curve keys
				case 18 :
				case 19 :
				
				{
					ecKM = new TElECKeyMaterial();
					ecKM.setCurveOID(((TElPGPPublicKeyEntity)(FKey)).getCurveOID());
					// The point comes from the first public key MPI, with its 2-byte header
					// dropped like the others.
					mpInt = ((TElPGPPublicKeyEntity)(FKey)).getKeyMaterial(0);
					sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
					ref = new byte[][] { KX };
					SBUtils.setLength(ref, sz);
					KX = ref[0];
					SBUtils.sbMove(mpInt, 2, KX, 0, sz);
					ecKM.setQ(KX);
					if (!PublicOnly)
					{
						mpInt = keyData;
						sz = SBPGPUtils.mpIntSize(mpInt, (int)0, (mpInt != null ? mpInt.length : 0)) - 2;
						ref = new byte[][] { KY };
						SBUtils.setLength(ref, sz);
						KY = ref[0];
						SBUtils.sbMove(mpInt, 2, KY, 0, sz);
						// D is the secret MPI value without its header.
						ecKM.setD(KY);
					}
					result = ecKM;
					break;
				}
				// Any other algorithm leaves result null.
				default: break;
			}
		}
		finally
		{
			// This runs on every exit, including the early null return and any exception, so the
			// secret and intermediate buffers are always released.
			SBUtils.releaseArrays(new byte[][] { keyData }, new byte[][] { blob });
			SBUtils.releaseArrays(new byte[][] { modulus }, new byte[][] { publicExponent }, new byte[][] { privateExponent }, new byte[][] { prime1 }, new byte[][] { prime2 }, new byte[][] { g }, new byte[][] { KX }, new byte[][] { KY }); 
		}
		return result;
	}

}
