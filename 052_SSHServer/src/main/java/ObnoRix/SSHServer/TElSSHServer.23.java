/*
 * Builds the server side's algorithm name-lists for SSH key-exchange negotiation and prepares its
 * Diffie-Hellman values. Each write method walks a flag array inherited from TElSSHClass and, for
 * every set flag, appends the matching name from an SBSSHConstants table followed by a comma. It
 * then trims the final comma and passes the joined bytes to SBSSHUtils.writeString. Flag arrays
 * and name tables share indices, so both must stay aligned with each loop's upper bound.
 * ssh2KexDHGroupGenerate fills the shared FDHParams in a fixed order: P by key-exchange choice,
 * then G, then Q, then X through generateDHX, and finally E.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBMathProgressFunc;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.system;

public class TElSSHServer extends TElSSHClass
{

    /**
     * Lists host key algorithms from indices 0 to 20, in table order, that are both flagged in
     * FPublicKeyAlgorithms and reported by publicKeyAvailable. For example, if only indices 0 and
     * 3 qualify, the buffer grows to name0,name3, and is cut to name0,name3 before encoding. If
     * nothing qualifies, the result stays empty and an empty string is encoded.
     */
    protected final byte[] writeServerHostKeyAlgorithms()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        // Starts empty, and each pass replaces result with the array sbConcatArrays returns from
        // the old buffer plus the new name.
        result = SBUtils.emptyArray();
        for (index = 0; index <= 20; index++)
        {
            // Both conditions must hold, so an algorithm enabled by the flag is still left out
            // when publicKeyAvailable returns false for that index.
            if (super.FPublicKeyAlgorithms[index] && publicKeyAvailable(index))
            {
                // The previous buffer is kept in tmp1 so it can be released once sbConcatArrays
                // has returned the longer result.
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2PublicStrings[index]);
                // Every name gets a trailing comma, including the last one, which is why a trim
                // step follows the loop.
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    // The one-element array lets releaseArray replace the reference it is given,
                    // and the element is read back so tmp1 matches what releaseArray left.
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        // drop the trailing comma
        if ((result != null ? result.length : 0) != 0)
        {
            // The length check keeps setLength from being asked for -1 when no algorithm was
            // added. The resize goes through a one-element wrapper because setLength hands back
            // the resized array in holder[0].
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        // Only the comma-joined bytes are encoded, and the unencoded buffer left in tmp1 is
        // released right after.
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Collects every cipher flagged in FEncryptionAlgorithms, indices 0 to 36, for the
     * client-to-server direction. Unlike the host key list, there is no availability check.
     */
    protected final byte[] writeEncAlgorithmsCS()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 36; index++)
        {
            // An index into FEncryptionAlgorithms must name the same algorithm at that index of
            // SSH2CipherStrings, or the wrong name is offered.
            if (super.FEncryptionAlgorithms[index])
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CipherStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        // Same trim as the host key list; when no cipher is enabled it is skipped and an empty
        // string is encoded.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Builds the server-to-client cipher list from the same flags and table as
     * writeEncAlgorithmsCS, so both directions always offer identical lists. Giving one direction
     * its own set would need a separate flag array.
     */
    protected final byte[] writeEncAlgorithmsSC()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 36; index++)
        {
            if (super.FEncryptionAlgorithms[index])
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CipherStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Client-to-server MAC list built from FMACAlgorithms, indices 0 to 18, joined, trimmed and
     * encoded the same way as the cipher lists.
     */
    protected final byte[] writeMACAlgorithmsCS()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 18; index++)
        {
            if (super.FMACAlgorithms[index])
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2MacStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        // With no MAC flagged, the trim is skipped and the encoded list is empty.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Server-to-client MAC list that reads the same flags as writeMACAlgorithmsCS, so the two
     * outputs are byte-for-byte equal.
     */
    protected final byte[] writeMACAlgorithmsSC()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        for (index = 0; index <= 18; index++)
        {
            if (super.FMACAlgorithms[index])
            {
                tmp1 = result;
                tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2MacStrings[index]);
                result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp1;
                    SBUtils.releaseArray(holder);
                    tmp1 = holder[0];
                }

                {
                    byte[][] holder = new byte[1][];
                    system.fpc_initialize_array_dynarr(holder, 0);
                    holder[0] = tmp2;
                    SBUtils.releaseArray(holder);
                    tmp2 = holder[0];
                }

            }
        }

        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Client-to-server compression list over three entries. FRequestCompression only changes the
     * direction of the walk, not which entries are included. With all three enabled, the list
     * holds entries 0,1,2 when the flag is false and 2,1,0 when it is true.
     */
    protected final byte[] writeCompAlgorithmsCS()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        // Position in a negotiation name-list ranks preference, so which enabled entry comes first
        // is the whole effect of this flag.
        if (super.FRequestCompression == false)
        {
            for (index = 0; index <= 2; index++)
            {
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }
        else
        {
            // list in reverse order when compression is requested
            for (index = 2; index >= 0; index--)
            {
                // Same append-and-release steps as the ascending branch, walked from index 2 down
                // to 0.
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }

        // If every compression flag is off, both loops add nothing and this trim is skipped.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Server-to-client compression list, built exactly like writeCompAlgorithmsCS from the same
     * flags and the same FRequestCompression setting.
     */
    protected final byte[] writeCompAlgorithmsSC()
    {
        byte[] result;
        byte[] tmp1;
        byte[] tmp2;
        int index;

        result = SBUtils.emptyArray();
        if (super.FRequestCompression == false)
        {
            for (index = 0; index <= 2; index++)
            {
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }
        else
        {
            // list in reverse order when compression is requested
            for (index = 2; index >= 0; index--)
            {
                if (super.FCompressionAlgorithms[index])
                {
                    tmp1 = result;
                    tmp2 = SBUtils.bytesOfString(SBSSHConstants.SSH2CompStrings[index]);
                    result = SBUtils.sbConcatArrays(tmp1, tmp2, TByteArrayConst.assign(SBConstants.CommaByteArray));
                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp1;
                        SBUtils.releaseArray(holder);
                        tmp1 = holder[0];
                    }

                    {
                        byte[][] holder = new byte[1][];
                        system.fpc_initialize_array_dynarr(holder, 0);
                        holder[0] = tmp2;
                        SBUtils.releaseArray(holder);
                        tmp2 = holder[0];
                    }

                }
            }

        }

        // Same guard: an empty list is never resized.
        if ((result != null ? result.length : 0) != 0)
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = result;
            SBUtils.setLength(holder, (result != null ? result.length : 0) - 1);
            result = holder[0];
        }

        tmp1 = result;
        result = SBSSHUtils.writeString(tmp1, false);
        {
            byte[][] holder = new byte[1][];
            system.fpc_initialize_array_dynarr(holder, 0);
            holder[0] = tmp1;
            SBUtils.releaseArray(holder);
            tmp1 = holder[0];
        }

        return result;
    }

    /**
     * Language lists are never filled. getBytes32(0) yields a 32-bit zero, which SSH's
     * length-prefixed string encoding reads as an empty name-list.
     */
    protected final byte[] writeLanguagesCS()
    {
        byte[] result;

        result = SBUtils.getBytes32(0);
        return result;
    }

    /**
     * Same empty list for the server-to-client direction.
     */
    protected final byte[] writeLanguagesSC()
    {
        byte[] result;

        result = SBUtils.getBytes32(0);
        return result;
    }

    /**
     * Prepares the server's Diffie-Hellman values in FDHParams, and the order of steps matters. P
     * must be set before Q is derived from it and before E is computed, and generateDHX runs
     * before the exponentiation that reads X. A KexAlgorithm other than 1 or 2 leaves whatever P
     * already holds.
     */
    protected final void ssh2KexDHGroupGenerate()
    {
        TLInt One;

        One = null;

        // Each branch loads a fixed hexadecimal modulus into P. lInit writes into the one-element
        // holder, which is then copied back to the field.
        if (super.FSSH2Params.KexAlgorithm == 1)
            {
            TLInt[] holder = new TLInt[] { super.FDHParams.P };
            SBMath.lInit(holder, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF");
            super.FDHParams.P = holder[0];
        }
        else if (super.FSSH2Params.KexAlgorithm == 2)
            {
            // The constant for KexAlgorithm 2 is longer and gives a larger modulus. Every later
            // step works on whichever P was chosen.
            TLInt[] holder = new TLInt[] { super.FDHParams.P };
            SBMath.lInit(holder, "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF");
            super.FDHParams.P = holder[0];
        }

        // The generator is set to 2 in every case, including when neither branch above matched.
        TLInt[] gHolder = new TLInt[] { super.FDHParams.G };
        SBMath.lInit(gHolder, "02");
        super.FDHParams.G = gHolder[0];

        // Q = (P - 1) / 2
        TLInt[] oneHolder = new TLInt[1];
        // One is a temporary big integer that exists only for the subtraction and is destroyed a
        // few lines later.
        SBMath.lCreate(oneHolder);
        One = oneHolder[0];
        TLInt[] qHolder = new TLInt[] { super.FDHParams.Q };
        // P minus One is written into Q and then shifted right once, which halves it. For an odd P
        // such as 23 this gives (23 - 1) / 2 = 11.
        SBMath.lSub(super.FDHParams.P, One, qHolder);
        super.FDHParams.Q = qHolder[0];
        TLInt[] shrHolder = new TLInt[] { super.FDHParams.Q };
        SBMath.lShr(shrHolder);
        super.FDHParams.Q = shrHolder[0];
        TLInt[] destroyHolder = new TLInt[] { One };
        // Destroying One here keeps the temporary from outliving the calculation, and the
        // FDHParams fields are not touched by it.
        SBMath.lDestroy(destroyHolder);
        One = destroyHolder[0];

        // Runs only after P, G and Q are in place and before E, whose computation reads
        // FDHParams.X.
        generateDHX();

        // E = G^X mod P
        TLInt[] eHolder = new TLInt[] { super.FDHParams.E };
        // lmModPower takes base G, exponent X and modulus P and writes the result through eHolder.
        // For example, G = 2, X = 5 and P = 23 give 32 mod 23 = 9. A new progress object is
        // created for each call.
        SBMath.lmModPower(super.FDHParams.G, super.FDHParams.X, super.FDHParams.P, eHolder, (TSBMathProgressFunc)new TSBMathProgressFunc(), null, false);
        super.FDHParams.E = eHolder[0];
    }

}
