/*
 * Passes data through unchanged while feeding it to one or more hash functions, then finishes them
 * to produce content hashes. initializeProcessing builds the hash list: one function for
 * FHashAlgorithm when there is no entry, or one per distinct algorithm among the entry's
 * signatures. processBlock updates every function and forwards the block. finalizeProcessing
 * finishes each function, stores each digest into the entry signatures that use the same
 * algorithm, and frees the list.
 */
package ObnoRix.ZIP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.system;

public class TElZipStrongEncryptionHashingUnit extends TElZipProcessingUnit
{

    /**
     * Owns the TElHashFunction objects it holds; clearHashFunctions frees them before emptying the
     * list.
     */
    public ArrayList FHashFunctions = new ArrayList();
    public int FHashAlgorithm;
    /**
     * After finalizeProcessing this holds the digest of the last hash function finished, which is
     * also what getHash returns.
     */
    public byte[] FHash = SBUtils.emptyArray();

    /**
     * Each function is freed before the list is cleared; clearing alone would drop the references
     * without freeing them.
     */
    public final void clearHashFunctions()
    {
        int I = 0;
        for (I = 0; I < FHashFunctions.getCount(); I++)
        {
            ((TElHashFunction) FHashFunctions.getItem(I)).Free();
        }

        ((java.util.ArrayList) FHashFunctions).clear();
    }

    public void Destroy()
    {
        if (FProcessingInProgress)
        {
            finalizeProcessing();
        }

        clearHashFunctions();
        Object[] tmpVar = new Object[1];
        tmpVar[0] = FHashFunctions;
        SBUtils.freeAndNil(tmpVar);
        FHashFunctions = (ArrayList) (tmpVar[0]);
        byte[][] tmpVar2 = new byte[1][];
        system.fpc_initialize_array_dynarr(tmpVar2, 0);
        byte[][] tmpVar_2 = tmpVar2;
        tmpVar_2[0] = FHash;
        SBUtils.releaseArray(tmpVar_2);
        FHash = tmpVar_2[0];
        super.Destroy();
    }

    public void initializeProcessing()
    {
        int I = 0;
        int T = 0;
        int A = 0;
        TElHashFunction HashFunc = null;
        super.initializeProcessing();
        clearHashFunctions();
        // With no entry being processed, the configured FHashAlgorithm is used. If it maps to
        // 32767, no hash function is created, and processing then only passes data through.
        if (FProcessingEntry == null)
        {
            T = SBZipUtils.zipHashAlgorithmToSBB(FHashAlgorithm);
            if ((long) T != (long) 32767)
            {
                HashFunc = new TElHashFunction(T, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
                FHashFunctions.add(HashFunc);
            }

        }
        else
        {
            // A signature whose mapped algorithm is already in the list is skipped. For example,
            // signatures using A, B and A produce only two functions.
            for (I = 0; I < FProcessingEntry.getSignatureCount(); I++)
            {
                T = SBZipUtils.zipHashAlgorithmToSBB(FProcessingEntry.getSignature(I).getHashAlgorithm());
                for (A = 0; A < FHashFunctions.getCount(); A++)
                {
                    if (((TElHashFunction) FHashFunctions.getItem(A)).getAlgorithm() == (long) T)
                    {
                        // 32767 is reused as the marker that tells the check below to skip
                        // creating a function.
                        T = 32767;
                        break;
                    }

                }

                if ((long) T != (long) 32767)
                {
                    HashFunc = new TElHashFunction(T, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
                    FHashFunctions.add(HashFunc);
                }

            }

        }

    }

    /**
     * The block is hashed by every function and then forwarded unchanged. A Size of zero or less
     * skips both the hashing and the output.
     */
    public void processBlock(byte[] Buffer, int Index, int[] Size)
    {
        int I = 0;
        if (Size[0] > 0)
        {
            for (I = 0; I < FHashFunctions.getCount(); I++)
            {
                ((TElHashFunction) FHashFunctions.getItem(I)).update(Buffer, Index, Size[0]);
            }

            doOutputData(Buffer, Index, Size[0]);
        }

    }

    public void finalizeProcessing()
    {
        int I = 0;
        int J = 0;
        int T = 0;
        for (I = 0; I < FHashFunctions.getCount(); I++)
        {
            // FHash is overwritten for each function, so its value is right for the current loop
            // pass.
            FHash = ((TElHashFunction) FHashFunctions.getItem(I)).finish();
            if (FProcessingEntry != null)
            {
                for (J = 0; J < FProcessingEntry.getSignatureCount(); J++)
                {
                    T = SBZipUtils.zipHashAlgorithmToSBB(FProcessingEntry.getSignature(J).getHashAlgorithm());
                    if (((TElHashFunction) FHashFunctions.getItem(I)).getAlgorithm() == (long) T)
                    {
                        // Every signature with a matching algorithm receives the same array that
                        // getHash returns; with signatures A, B and A, the first and third get A's
                        // digest.
                        FProcessingEntry.getSignature(J).setContentHash(getHash());
                    }

                }

            }

        }

        // The functions are freed here, so a new initializeProcessing is needed before more data
        // is hashed.
        clearHashFunctions();
        super.finalizeProcessing();
    }

    public int getHashAlgorithm()
    {
        return FHashAlgorithm;
    }

    public void setHashAlgorithm(int Value)
    {
        FHashAlgorithm = Value;
    }

    public byte[] getHash()
    {
        return FHash;
    }

}
