package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TSBInteger;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPCustomSecretKey extends TObject
{
    int FKeyHashAlgorithm;
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;
    protected TElPublicKeyMaterial FKeyMaterial;
    public final void exportSecretKeyMaterial(TElPublicKeyMaterial KeyMaterial)
    {
        // Holds the method's working arrays in one object so that free() can release every one of
        // them in the finally block, on success or on an exception.
        final class __TElPGPCustomSecretKey_export_secret_key_material
        {
			//variables
			TSBInteger Sz = new TSBInteger();
			byte[] KeyData = new byte[0];
			byte[] MPInt = new byte[0];
			byte[] M = new byte[0];
			byte[] E = new byte[0];
			byte[] D = new byte[0];
			byte[] P = new byte[0];
			byte[] Q = new byte[0];
			byte[] G = new byte[0];
			byte[] X = new byte[0];
			byte[] Y = new byte[0];
			byte[] Blob = new byte[0];
			int Index;
			int Size;
			public void free()
            {
                // releaseArrays takes its arguments by reference, so each array is wrapped in a
                // one-element array and read back after the call.
                byte[][] madeupArrayKeyData = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayKeyData, 0);
                madeupArrayKeyData[0] = KeyData;
                byte[][] madeupArrayBlob = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob, 0);
                madeupArrayBlob[0] = Blob;
                SBUtils.releaseArrays(madeupArrayKeyData, madeupArrayBlob);
                KeyData = madeupArrayKeyData[0];
                Blob = madeupArrayBlob[0];
                byte[][] madeupArrayM = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayM, 0);
                madeupArrayM[0] = M;
                byte[][] madeupArrayE = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayE, 0);
                madeupArrayE[0] = E;
                byte[][] madeupArrayD = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayD, 0);
                madeupArrayD[0] = D;
                byte[][] madeupArrayP = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP, 0);
                madeupArrayP[0] = P;
                byte[][] madeupArrayQ = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ, 0);
                madeupArrayQ[0] = Q;
                byte[][] madeupArrayG = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayG, 0);
                madeupArrayG[0] = G;
                byte[][] madeupArrayX = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayX, 0);
                madeupArrayX[0] = X;
                byte[][] madeupArrayY = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayY, 0);
                madeupArrayY[0] = Y;
                SBUtils.releaseArrays(madeupArrayM, madeupArrayE, madeupArrayD, madeupArrayP, madeupArrayQ, madeupArrayG, madeupArrayX, madeupArrayY);
                M = madeupArrayM[0];
                E = madeupArrayE[0];
                D = madeupArrayD[0];
                P = madeupArrayP[0];
                Q = madeupArrayQ[0];
                G = madeupArrayG[0];
                X = madeupArrayX[0];
                Y = madeupArrayY[0];
            }
        }
        // The KeyMaterial argument must be the subclass that matches the key's algorithm, or the
        // casts below throw ClassCastException.
        __TElPGPCustomSecretKey_export_secret_key_material ThisStack = new __TElPGPCustomSecretKey_export_secret_key_material();
        //body
        ThisStack.KeyData = getSecretData();
        // Fewer than 2 bytes cannot hold even the length prefix of the first secret MPI.
        if ((ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) < 2)
            throw new EElPGPKeyException("Invalid PGP key data");
        // MPInt starts empty; each case below points it at one public MPI at a time.
        byte[][] madeupArrayMPInt = new byte[1][];
        system.fpc_initialize_array_dynarr(madeupArrayMPInt, 0);
        madeupArrayMPInt[0] = ThisStack.MPInt;
        SBUtils.setLength(madeupArrayMPInt, 0);
        ThisStack.MPInt = madeupArrayMPInt[0];
        try 
        {
            // each MPI is stored with a 2-byte bit-length prefix, which is skipped when copying
            switch (FKey.getPublicKeyAlgorithm() & 0xff)
            {
			case 1: // RSA
			case 2:
			case 3:
            {
                // The public parts come from the key entity, and only the secret parts come from
                // KeyData.
                ThisStack.MPInt = FKey.getRSAPublicModulus();
                // mpIntSize counts the 2-byte prefix, so subtracting 2 leaves the value length.
                // For example, a 1024-bit modulus gives 130, so Size is 128.
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayM1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayM1, 0);
                madeupArrayM1[0] = ThisStack.M;
                SBUtils.setLength(madeupArrayM1, ThisStack.Size);
                ThisStack.M = madeupArrayM1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.M, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getRSAPublicExponent();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayE1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayE1, 0);
                madeupArrayE1[0] = ThisStack.E;
                SBUtils.setLength(madeupArrayE1, ThisStack.Size);
                ThisStack.E = madeupArrayE1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.E, 0, ThisStack.Size);
                // The RSA secret MPIs are stored back to back as D, P, Q. Their offsets chain, so
                // they must be read in this order.
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayD1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayD1, 0);
                madeupArrayD1[0] = ThisStack.D;
                SBUtils.setLength(madeupArrayD1, ThisStack.Size);
                ThisStack.D = madeupArrayD1[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.D, 0, ThisStack.Size);
                // Index moves past D's prefix and value. For example, a 128-byte D puts P's MPI at
                // 130 and P's value at 132.
                ThisStack.Index = ThisStack.Size + 2;
                // The remaining length is passed so the size is measured only within what is left
                // of KeyData.
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, ThisStack.Index, (ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - ThisStack.Index) - 2;
                byte[][] madeupArrayP1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP1, 0);
                madeupArrayP1[0] = ThisStack.P;
                SBUtils.setLength(madeupArrayP1, ThisStack.Size);
                ThisStack.P = madeupArrayP1[0];
                SBUtils.sbMove(ThisStack.KeyData, ThisStack.Index + 2, ThisStack.P, 0, ThisStack.Size);
                ThisStack.Index += ThisStack.Size + 2;
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, ThisStack.Index, (ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - ThisStack.Index) - 2;
                byte[][] madeupArrayQ1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ1, 0);
                madeupArrayQ1[0] = ThisStack.Q;
                SBUtils.setLength(madeupArrayQ1, ThisStack.Size);
                ThisStack.Q = madeupArrayQ1[0];
                SBUtils.sbMove(ThisStack.KeyData, ThisStack.Index + 2, ThisStack.Q, 0, ThisStack.Size);
                // With Sz at zero, the first encodePrivateKey call only reports the size the blob
                // needs, and Blob is still empty.
                TSBInteger.assign(0).fpcDeepCopy(ThisStack.Sz);
                ((TElRSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.M, 0, ThisStack.M != null ? ThisStack.M.length : 0, ThisStack.E, 0, ThisStack.E != null ? ThisStack.E.length : 0, ThisStack.D, 0, ThisStack.D != null ? ThisStack.D.length : 0, ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.Blob, 0, ThisStack.Sz);
                byte[][] madeupArrayBlob1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob1, 0);
                madeupArrayBlob1[0] = ThisStack.Blob;
                // Allocates the reported size before the second call writes into Blob.
                SBUtils.setLength(madeupArrayBlob1, TSBInteger.assign(ThisStack.Sz));
                ThisStack.Blob = madeupArrayBlob1[0];
                ((TElRSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.M, 0, ThisStack.M != null ? ThisStack.M.length : 0, ThisStack.E, 0, ThisStack.E != null ? ThisStack.E.length : 0, ThisStack.D, 0, ThisStack.D != null ? ThisStack.D.length : 0, ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.Blob, 0, ThisStack.Sz);
                byte[][] madeupArrayBlob2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob2, 0);
                madeupArrayBlob2[0] = ThisStack.Blob;
                // Trims Blob to the length actually written, which may be less than the first
                // estimate.
                SBUtils.setLength(madeupArrayBlob2, TSBInteger.assign(ThisStack.Sz));
                ThisStack.Blob = madeupArrayBlob2[0];
                KeyMaterial.loadSecret(ThisStack.Blob, 0, ThisStack.Blob != null ? ThisStack.Blob.length : 0);
			}break;
			case 17: // DSA
            {
                ThisStack.MPInt = FKey.getDSAPublicPrime();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayP2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP2, 0);
                madeupArrayP2[0] = ThisStack.P;
                SBUtils.setLength(madeupArrayP2, ThisStack.Size);
                ThisStack.P = madeupArrayP2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.P, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getDSAPublicGroupOrder();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayQ2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ2, 0);
                madeupArrayQ2[0] = ThisStack.Q;
                SBUtils.setLength(madeupArrayQ2, ThisStack.Size);
                ThisStack.Q = madeupArrayQ2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Q, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getDSAPublicGroupGenerator();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayG1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayG1, 0);
                madeupArrayG1[0] = ThisStack.G;
                SBUtils.setLength(madeupArrayG1, ThisStack.Size);
                ThisStack.G = madeupArrayG1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.G, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getDSAPublicKeyValue();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayY1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayY1, 0);
                madeupArrayY1[0] = ThisStack.Y;
                SBUtils.setLength(madeupArrayY1, ThisStack.Size);
                ThisStack.Y = madeupArrayY1[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Y, 0, ThisStack.Size);
                // X is the only DSA value taken from the secret data; P, Q, G and Y come from the
                // key entity.
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayX1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayX1, 0);
                madeupArrayX1[0] = ThisStack.X;
                SBUtils.setLength(madeupArrayX1, ThisStack.Size);
                ThisStack.X = madeupArrayX1[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.X, 0, ThisStack.Size);
                // The DSA encoder takes the blob and its size by reference. A zero size makes the
                // first call a sizing pass, as with RSA.
                ThisStack.Size = 0;
                byte[][] madeupArrayBlobOut1 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlobOut1, 0);
                madeupArrayBlobOut1[0] = ThisStack.Blob;
                int[] madeupArraySize1 = new int[1];
                madeupArraySize1[0] = ThisStack.Size;
                ((TElDSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.G, 0, ThisStack.G != null ? ThisStack.G.length : 0, ThisStack.Y, 0, ThisStack.Y != null ? ThisStack.Y.length : 0, ThisStack.X, 0, ThisStack.X != null ? ThisStack.X.length : 0, madeupArrayBlobOut1, 0, madeupArraySize1);
                ThisStack.Blob = madeupArrayBlobOut1[0];
                ThisStack.Size = madeupArraySize1[0];
                byte[][] madeupArrayBlob3 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob3, 0);
                madeupArrayBlob3[0] = ThisStack.Blob;
                // Allocates the size reported by the sizing pass before the second call.
                SBUtils.setLength(madeupArrayBlob3, ThisStack.Size);
                ThisStack.Blob = madeupArrayBlob3[0];
                byte[][] madeupArrayBlobOut2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlobOut2, 0);
                madeupArrayBlobOut2[0] = ThisStack.Blob;
                int[] madeupArraySize2 = new int[1];
                madeupArraySize2[0] = ThisStack.Size;
                ((TElDSAKeyMaterial) (KeyMaterial)).encodePrivateKey(ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.Q, 0, ThisStack.Q != null ? ThisStack.Q.length : 0, ThisStack.G, 0, ThisStack.G != null ? ThisStack.G.length : 0, ThisStack.Y, 0, ThisStack.Y != null ? ThisStack.Y.length : 0, ThisStack.X, 0, ThisStack.X != null ? ThisStack.X.length : 0, madeupArrayBlobOut2, 0, madeupArraySize2);
                ThisStack.Blob = madeupArrayBlobOut2[0];
                ThisStack.Size = madeupArraySize2[0];
                byte[][] madeupArrayBlob4 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayBlob4, 0);
                madeupArrayBlob4[0] = ThisStack.Blob;
                // Trims Blob to the length the second call reports.
                SBUtils.setLength(madeupArrayBlob4, ThisStack.Size);
                ThisStack.Blob = madeupArrayBlob4[0];
                KeyMaterial.loadSecret(ThisStack.Blob, 0, ThisStack.Blob != null ? ThisStack.Blob.length : 0);
                // -1 means no hash algorithm was recorded for this key, so the material keeps its
                // own setting.
                if (FKeyHashAlgorithm != -1)
                    ((TElDSAKeyMaterial) (KeyMaterial)).setHashAlgorithm(SBPGPUtils.translateMDAlgorithmFromPGP(FKeyHashAlgorithm));
			}break;
			case 16: // ElGamal
			case 20:
            {
                // ElGamal material takes the raw values directly, so no intermediate blob or
                // sizing pass is needed.
                ThisStack.MPInt = FKey.getElGamalPrime();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayP3 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayP3, 0);
                madeupArrayP3[0] = ThisStack.P;
                SBUtils.setLength(madeupArrayP3, ThisStack.Size);
                ThisStack.P = madeupArrayP3[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.P, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getElGamalGroupGenerator();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayG2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayG2, 0);
                madeupArrayG2[0] = ThisStack.G;
                SBUtils.setLength(madeupArrayG2, ThisStack.Size);
                ThisStack.G = madeupArrayG2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.G, 0, ThisStack.Size);
                ThisStack.MPInt = FKey.getElGamalPublicKeyValue();
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayY2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayY2, 0);
                madeupArrayY2[0] = ThisStack.Y;
                SBUtils.setLength(madeupArrayY2, ThisStack.Size);
                ThisStack.Y = madeupArrayY2[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Y, 0, ThisStack.Size);
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayX2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayX2, 0);
                madeupArrayX2[0] = ThisStack.X;
                SBUtils.setLength(madeupArrayX2, ThisStack.Size);
                ThisStack.X = madeupArrayX2[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.X, 0, ThisStack.Size);
                ((TElElGamalKeyMaterial) (KeyMaterial)).loadSecret(ThisStack.P, 0, ThisStack.P != null ? ThisStack.P.length : 0, ThisStack.G, 0, ThisStack.G != null ? ThisStack.G.length : 0, ThisStack.Y, 0, ThisStack.Y != null ? ThisStack.Y.length : 0, ThisStack.X, 0, ThisStack.X != null ? ThisStack.X.length : 0);
			}break;
			case 18: // EC
			case 19:
            {
                ((TElECKeyMaterial) (KeyMaterial)).setCurveOID(FKey.getCurveOID());
                // The curve OID is set on the material before Q and D are stored.
                ThisStack.MPInt = FKey.getKeyMaterial(0);
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.MPInt, 0, ThisStack.MPInt != null ? ThisStack.MPInt.length : 0) - 2;
                byte[][] madeupArrayQ3 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayQ3, 0);
                madeupArrayQ3[0] = ThisStack.Q;
                SBUtils.setLength(madeupArrayQ3, ThisStack.Size);
                ThisStack.Q = madeupArrayQ3[0];
                SBUtils.sbMove(ThisStack.MPInt, 2, ThisStack.Q, 0, ThisStack.Size);
                ((TElECKeyMaterial) (KeyMaterial)).setQ(ThisStack.Q);
                // For EC keys the secret data holds only D, at offset 0.
                ThisStack.Size = SBPGPUtils.mpIntSize(ThisStack.KeyData, 0, ThisStack.KeyData != null ? ThisStack.KeyData.length : 0) - 2;
                byte[][] madeupArrayD2 = new byte[1][];
                system.fpc_initialize_array_dynarr(madeupArrayD2, 0);
                madeupArrayD2[0] = ThisStack.D;
                SBUtils.setLength(madeupArrayD2, ThisStack.Size);
                ThisStack.D = madeupArrayD2[0];
                SBUtils.sbMove(ThisStack.KeyData, 2, ThisStack.D, 0, ThisStack.Size);
                ((TElECKeyMaterial) (KeyMaterial)).setD(ThisStack.D);
			}break;
            // Other algorithm ids leave KeyMaterial unchanged, and no exception is raised.
            default:
                break;
            }
        }
        finally
        {
        	// Runs even when a copy or an encoder throws, so the secret buffers are always
        	// released.
        	ThisStack.free();
        }
    }

	/**
	 * Uses the same object as both the secret and the public material.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial)
	{
		this.importKeyMaterial(KeyMaterial, KeyMaterial);
	}

    public final void importKeyMaterial(TElPublicKeyMaterial SecKeyMaterial, TElPublicKeyMaterial PubKeyMaterial)
    {
        // The classes must match exactly, so a subclass paired with its base class is rejected.
        if (PubKeyMaterial.getClass() == SecKeyMaterial.getClass())
        {
                if (!((SecKeyMaterial instanceof TElRSAKeyMaterial) || (SecKeyMaterial instanceof TElDSAKeyMaterial) || (SecKeyMaterial instanceof TElElGamalKeyMaterial) || (SecKeyMaterial instanceof TElECKeyMaterial)))
                    throw new EElPGPKeyException("Unsupported key material");
                // Public parts are required only when a public key object is attached to this
                // secret key.
                if (!((FPublicKey == null) || PubKeyMaterial.getPublicKey()))
                    throw new EElPGPKeyException("No public key found");
            // The lock covers only replacing the stored material and updating the public key,
            // after all checks have passed.
            this.acquireLock();
            try 
            {
                // The old material is freed before the clone is taken. If clone throws,
                // FKeyMaterial is left null rather than pointing at the freed object.
                if (FKeyMaterial != null)
                {
                	Object[] madeuparrayofFKeyMaterial = new Object[1];
            		madeuparrayofFKeyMaterial[0] = FKeyMaterial;
                    SBUtils.freeAndNil(madeuparrayofFKeyMaterial);
					FKeyMaterial = (TElPublicKeyMaterial)madeuparrayofFKeyMaterial[0];
                }
				
                // A clone is stored, so later changes to the caller's object do not reach this
                // key.
                FKeyMaterial = (TElPublicKeyMaterial)SecKeyMaterial.clone();
                if (FPublicKey != null)
                {
                    FPublicKey.importKeyMaterial(PubKeyMaterial);
                    // DSA secret material without public parts cannot supply P, Q, G and Y, which
                    // exportSecretKeyMaterial reads from FKey. They are copied from the public
                    // key's entity, and cloned so the two entities do not share arrays.
                    if ((SecKeyMaterial.getPublicKey() == false) && (SecKeyMaterial instanceof TElDSAKeyMaterial))
                    {
                        FKey.setDSAPublicPrime(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicPrime()));
                        FKey.setDSAPublicGroupOrder(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupOrder()));
                        FKey.setDSAPublicGroupGenerator(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicGroupGenerator()));
                        FKey.setDSAPublicKeyValue(SBUtils.cloneArray(FPublicKey.FKey.getDSAPublicKeyValue()));
                    }
                }
            }
			finally
			{
				this.releaseLock();
			}
		}
		else
			throw new EElPGPKeyException("Inconsistent public and secret keys");						
	}	

	/**
	 * Uses the same object as both the secret and the public material.
	 */
	public final void importKeyMaterial(TElPublicKeyMaterial KeyMaterial, Date Timestamp, int KeyVersion, int Expires)
	{
		this.importKeyMaterial(KeyMaterial, KeyMaterial, Timestamp, KeyVersion, Expires);
	}

}
