/*
 * Produces cleartext-signed text: the input stays readable and is framed by a header, followed by
 * an armored block of signature packets. initialize picks one signing key per secret key in the
 * keyring, creates one hash context per key and writes the header with its Hash line. processBlock
 * then puts each line in canonical form (trailing spaces, tabs and CRs removed, CRLF line ends,
 * dash-escaping), hashes it and writes it out. nFinalize signs the hashes and pumps the serialized
 * signatures through an armoring stream whose read, write and finish handlers are bound to this
 * object. FBuffer is shared: during the text it holds the unfinished tail of the current line, and
 * at the end it holds the signature bytes that the armoring stream drains.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPSigningStream extends TElPGPStream {
    /**
     <summary>
     Hash algorithm to use for signatures.
     </summary>
     <remarks>
     This property defines hash algorithm that
     will be used for signatures.
     If it is zero, the hash algorithm depends on the value
     of the <see cref="SBPGPDecryptingStream.TElPGPStream.UseOldPackets">UseOldPackets</see> property. If
     it is on (compatibility mode), then
     <b>MD5</b> hash will be used.
     Otherwise, <b>SHA-1</b> algorithm will be used.
     </remarks>
     */
    protected int FHashAlgorithm;
    /**
     <summary>
     Keyring to find signing key in.
     </summary>
     */
    protected TElPGPKeyring FKeyring;
    /**
     <summary>
     ASCII armoring stream used for armoring.
     </summary>
     */
    protected TElPGPArmoringStream FArmoringStream;
    /**
     <summary>
     List of signing keys.
     </summary>
     */
    protected ArrayList FSigningKeys;
    /**
     * Reset to false just before the armoring stream starts and set to true by
     * onArmoringStreamFinish; nFinalize keeps pumping until it turns true.
     */
    boolean FArmoringFinished;
    /**
     * Holds one hash context per signing key, built by createHashContexts; processBlock feeds it
     * the canonical text, calculateSignatures reads it, and it is cleared in initialize and after
     * signing.
     */
    protected TElPGPHashingPool FHashingPool;
    /**
     * Asked by requestKeyPassphrase whenever a signing key's passphrase is not yet valid.
     */
    protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
    /**
     * True when the next byte written starts a new line, which is what allows dash-escaping; it
     * stays false after an unfinished last line, so the continuation in the next block is not
     * escaped.
     */
    boolean FLineBeginning;
    /**
     <summary>
     Internal event handler for the <see cref="FArmoringStream">FArmoringStream</see> stream.
     </summary>
    
     <param name="Sender">Stream that triggered the event.</param>
     <param name="UserData">User data (unused).</param>
     <param name="Buffer">Pointer to the buffer.</param>
     <param name="MaxSize">Maximum number of bytes to read.</param>
     <param name="Written">Number of bytes written.</param>
     <param name="Last">set to <c>true</c> when no buffered data is left.</param>
     */
    final void onArmoringStreamRead(final TObject sender, final TObject userData, final byte[][] buffer, final int maxSize,
            final int[] written, final TSBBoolean last) {
        // Hands out the front of FBuffer, up to maxSize bytes; e.g. with 100 signature bytes and
        // maxSize 64, the first call gives 64 and the second gives the remaining 36.
        written[0] = SBUtils.min(maxSize, FBuffer != null ? FBuffer.length : 0);
        SBUtils.sbMove(FBuffer, 0, buffer[0], 0, written[0]);
        // Moves the bytes that were not handed out to the start, so the next read continues where
        // this one stopped.
        SBUtils.sbMove(FBuffer, written[0], FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - written[0]);
        final byte[][] fpcTempVarParam74 = new byte[1][];
        system.fpc_initialize_array_dynarr(fpcTempVarParam74, 0);
        final byte[][] Tmp0 = fpcTempVarParam74;
        Tmp0[0] = FBuffer;
        // setLength receives the array inside a one-element holder and may hand back a different
        // array, so FBuffer is reassigned from the holder.
        SBUtils.setLength(Tmp0, (FBuffer != null ? FBuffer.length : 0) - written[0]);
        FBuffer = Tmp0[0];
        // Reports the last chunk only once FBuffer has been fully drained, e.g. false after the
        // 64-byte read above and true after the 36-byte one.
        TSBBoolean.assign((FBuffer != null ? FBuffer.length : 0) == 0).fpcDeepCopy(last);
    }

    /**
     <summary>
     Internal event handler for the <see cref="FArmoringStream">FArmoringStream</see> stream.
     </summary>
    
     <param name="Sender">Stream that triggered the event.</param>
     <param name="UserData">User data (unused).</param>
     <param name="Buffer">Buffer to write.</param>
     <param name="Index">Index in the buffer where to start writing.</param>
     <param name="Size">Number of bytes to write.</param>
     */
    final void onArmoringStreamWrite(final TObject sender, final TObject userData, final byte[] buffer, final int index,
            final int size) {
        // The armored signature block goes to the same output as the canonical text, so it follows
        // the text directly.
        writeToOutput(buffer, index, size);
    }

    /**
     <summary>
     Internal event handler for the <see cref="FArmoringStream">FArmoringStream</see> stream.
     </summary>
    
     <param name="Sender">Stream that triggered the event.</param>
     */
    final void onArmoringStreamFinish(final TObject sender) {
        // This is the only place that ends the pumping loop in nFinalize.
        FArmoringFinished = true;
    }

    /**
     <summary>
     Writes the cleartext signature header and the Hash header line.
     </summary>
     */
    @Override
    protected void initialize() {
        int I;
        String HashAlgStr = "";
        byte[] OutBuf = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        FHashingPool.clear();
        // Checked before extracting keys, because extractSigningKeys silently returns when no
        // keyring is set.
        if (FKeyring == null) {
            throw new EElPGPSigningStreamException("Keyring property is not assigned");
        }
        extractSigningKeys();
        // Keys that cannot sign and are disabled are filtered out, so a keyring with secret keys
        // can still end up here with none.
        if (FSigningKeys.getCount() == 0) {
            throw new EElPGPSigningStreamException("No secret keys");
        }
        try {
            final byte[][] fpcTempVarParam78 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam78, 0);
            final byte[][] Tmp0 = fpcTempVarParam78;
            Tmp0[0] = FBuffer;
            SBUtils.setLength(Tmp0, 0);
            // Discards any bytes left from an earlier run, so line scanning starts on empty
            // pending data.
            FBuffer = Tmp0[0];
            OutBuf = SBUtils.bytesOfString(TByteArrayConst.assign(SBPGPStreams.HEADER));
            // Must run before the test below, since both the decision and the algorithm names come
            // from the pool's contexts.
            createHashContexts();
            // The Hash header is omitted only for a single MD5 hash in old-packet mode.
            if ((FHashingPool.getCount() != 1) || !FUseOldPackets ||
                (SBPGPUtils.translateMDAlgorithmToPGP(FHashingPool.getHashFunctions(0).getAlgorithm()) != 1)) {
                // Write hash algorithm information.
                Tmp = OutBuf;
                // The names are appended after this prefix, separated by ", ".
                OutBuf = SBUtils.sbConcatArrays(Tmp, TByteArrayConst.assign(SBPGPStreams.HASHLINE));
                final byte[][] fpcTempVarParam80 = new byte[1][];
                system.fpc_initialize_array_dynarr(fpcTempVarParam80, 0);
                final byte[][] Tmp02 = fpcTempVarParam80;
                Tmp02[0] = Tmp;
                SBUtils.releaseArray(Tmp02);
                Tmp = Tmp02[0];
                Tmp1 = SBUtils.bytesOfString(", ");
                Tmp2 = SBUtils.bytesOfString(HashAlgStr);
                // Adds one name per pool context in pool order; e.g. two contexts give the prefix,
                // the first name, ", " and the second name.
                for (I = 0; I <= FHashingPool.getCount() - 1; I++) {
                    HashAlgStr = SBPGPUtils.hashAlg2Str(SBPGPUtils.translateMDAlgorithmToPGP(
                            FHashingPool.getHashFunctions(I).getAlgorithm()));
                    Tmp2 = SBUtils.bytesOfString(HashAlgStr);
                    // The separator goes in front of every name except the first, so no trailing
                    // comma appears.
                    if (I > 0) {
                        Tmp = OutBuf;
                        OutBuf = SBUtils.sbConcatArrays(Tmp, Tmp1);
                        final byte[][] fpcTempVarParam82 = new byte[1][];
                        system.fpc_initialize_array_dynarr(fpcTempVarParam82, 0);
                        final byte[][] Tmp04 = fpcTempVarParam82;
                        Tmp04[0] = Tmp;
                        SBUtils.releaseArray(Tmp04);
                        Tmp = Tmp04[0];
                    }

                    Tmp = OutBuf;
                    OutBuf = SBUtils.sbConcatArrays(Tmp, Tmp2);
                    final byte[][] fpcTempVarParam84 = new byte[1][];
                    system.fpc_initialize_array_dynarr(fpcTempVarParam84, 0);
                    final byte[][] Tmp06 = fpcTempVarParam84;
                    Tmp06[0] = Tmp;
                    SBUtils.releaseArray(Tmp06);
                    Tmp = Tmp06[0];
                }

                final byte[][] fpcTempVarParam86 = new byte[1][];
                system.fpc_initialize_array_dynarr(fpcTempVarParam86, 0);
                final byte[][] Tmp08 = fpcTempVarParam86;
                Tmp08[0] = Tmp1;
                SBUtils.releaseArray(Tmp08);
                Tmp1 = Tmp08[0];
                final byte[][] fpcTempVarParam88 = new byte[1][];
                system.fpc_initialize_array_dynarr(fpcTempVarParam88, 0);
                final byte[][] Tmp010 = fpcTempVarParam88;
                Tmp010[0] = Tmp2;
                SBUtils.releaseArray(Tmp010);
                Tmp2 = Tmp010[0];
                Tmp = OutBuf;
                // Appends two line breaks after the algorithm names.
                OutBuf = SBUtils.sbConcatArrays(Tmp, TByteArrayConst.assign(SBConstants.CRLFCRLFByteArray));
                final byte[][] fpcTempVarParam90 = new byte[1][];
                system.fpc_initialize_array_dynarr(fpcTempVarParam90, 0);
                final byte[][] Tmp012 = fpcTempVarParam90;
                Tmp012[0] = Tmp;
                SBUtils.releaseArray(Tmp012);
                Tmp = Tmp012[0];
            }
            // Written before any text, so the header precedes the first processed line.
            writeToOutput(OutBuf, 0, (OutBuf != null) ? OutBuf.length : 0);
            // The first text line is a line beginning, so a leading '-' in it is escaped.
            FLineBeginning = true;
        } finally {
            final String[] fpcTempVarParam92 = new String[1];
            system.fpc_initialize_array_unicodestring(fpcTempVarParam92, 0);
            final String[] Tmp014 = fpcTempVarParam92;
            Tmp014[0] = HashAlgStr;
            // Releases the temporary string and buffer whether or not writing succeeded.
            SBUtils.releaseString(Tmp014);
            HashAlgStr = Tmp014[0];
            final byte[][] fpcTempVarParam94 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam94, 0);
            final byte[][] Tmp016 = fpcTempVarParam94;
            Tmp016[0] = OutBuf;
            SBUtils.releaseArray(Tmp016);
            OutBuf = Tmp016[0];
        }
    }

    /**
     Canonicalizes the input text into cleartext-signed form, hashes it and writes it to the output.
    
     @param buffer The input data.
     @param index Start index in the buffer.
     @param size Size of the data in the buffer.
     */
    @Override
    protected void processBlock(final byte[] buffer, int index, int size) {
        byte[] OutBuf = new byte[0];
        int I = 0, J = 0, K = 0;
        int OutIndex = 0;
        int OutSize = 0;
        int BufLen = 0;
        // An empty call returns early and leaves any pending line tail in FBuffer untouched.
        if (size == 0) {
            return;
        }
        try {
            // The scan works on FBuffer rather than buffer, so whitespace held back by the
            // previous call is handled together with the new bytes.
            writeToInternalBuffer(buffer, index, size);
            BufLen = (FBuffer != null) ? FBuffer.length : 0; // length of the input buffer.
            // Splitting the source into separate lines.
            OutSize = BufLen + (BufLen >>> 5) + 16;
            final byte[][] fpcTempVarParam96 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam96, 0);
            final byte[][] Tmp0 = fpcTempVarParam96;
            Tmp0[0] = OutBuf;
            SBUtils.setLength(Tmp0, OutSize);
            OutBuf = Tmp0[0];
            OutIndex = 0;
            I = 0;
            // Each pass handles one line from K; the loop ends only through the break once no
            // linefeed remains.
            for (;;) {
                K = I;
                // Reading to the linefeed.
                while ((I < BufLen) && ((FBuffer[I] & 255) != 10)) {
                    I++;
                }
                // A linefeed was found at I, so this is a complete line.
                if (BufLen != I) {
                    J = I;
                    I++; // J contains position of the linefeed character.
                    J--;
                    // (Cleaning up the line.)
                    while ((J >= K) && ((FBuffer[J] & 255) == 13)) {
                        J--;
                    }
                    // Then trailing spaces, tabs and further CRs are dropped, so J ends on the
                    // last byte that is kept, or below K for a blank line.
                    while (J >= K) {
                        if ((((FBuffer[J] & 255) == 32) || ((FBuffer[J] & 255) == 9)) ||
                                ((FBuffer[J] & 255) == 13)) {
                            J--;
                        } else {
                            break;
                        }
                    }
                    // Room is needed for the line (J-K+1 bytes), a possible two-byte dash-escape
                    // and the two-byte CRLF, hence J-K+5.
                    if (OutSize - OutIndex < J + 5 - K) {
                        OutSize = OutSize + 5 + (J - K);
                        final byte[][] fpcTempVarParam98 = new byte[1][];
                        system.fpc_initialize_array_dynarr(fpcTempVarParam98, 0);
                        final byte[][] Tmp1 = fpcTempVarParam98;
                        Tmp1[0] = OutBuf;
                        SBUtils.setLength(Tmp1, OutSize);
                        OutBuf = Tmp1[0];
                    }

                    // Blank lines skip this copy and produce only CRLF.
                    if (K <= J) {
                        // Dash-escape lines starting with '-'.
                        if (FLineBeginning && ((FBuffer[K] & 255) == 45)) {
                            OutBuf[OutIndex] = 45;
                            OutBuf[OutIndex + 1] = 32;
                            OutIndex += 2;
                        }

                        SBUtils.sbMove(FBuffer, K, OutBuf, OutIndex, J - K + 1);
                    }

                    // Every complete line ends in CRLF in the output, whatever line end the input
                    // used.
                    OutBuf[OutIndex + J - K + 1] = 13;
                    OutBuf[OutIndex + J - K + 2] = 10;
                    // Hashes the kept line plus CRLF, J-K+3 bytes from OutIndex, which already
                    // sits after any dash-escape prefix; e.g. input "-ab \r\n" outputs "- -ab\r\n"
                    // but hashes only "-ab\r\n".
                    FHashingPool.update(OutBuf, OutIndex, J - K + 3);
                    OutIndex = OutIndex + (J - K + 3);
                    // After a linefeed the next line always starts fresh, so it can be
                    // dash-escaped.
                    FLineBeginning = true;
                } else {
                    // String without linefeed (last line). Cleaning it up.
                    J = BufLen - 1;
                    while (J >= K) {
                        if ((((FBuffer[J] & 255) == 9) || ((FBuffer[J] & 255) == 32)) ||
                                ((FBuffer[J] & 255) == 13)) {
                            J--;
                        } else {
                            break;
                        }
                    }
                    // Needs the kept bytes plus the two-byte escape, with no line end, hence
                    // J-K+3.
                    if (OutSize - OutIndex < J + 3 - K) {
                        OutSize = OutSize + 3 + (J - K);
                        final byte[][] fpcTempVarParam102 = new byte[1][];
                        system.fpc_initialize_array_dynarr(fpcTempVarParam102, 0);
                        final byte[][] Tmp2 = fpcTempVarParam102;
                        Tmp2[0] = OutBuf;
                        SBUtils.setLength(Tmp2, OutSize);
                        OutBuf = Tmp2[0];
                    }

                    if (K <= J) {
                        if (FLineBeginning && ((FBuffer[K] & 255) == 45)) {
                            OutBuf[OutIndex] = 45;
                            OutBuf[OutIndex + 1] = 32;
                            OutIndex += 2;
                        }

                        SBUtils.sbMove(FBuffer, K, OutBuf, OutIndex, J - K + 1);
                        // The partial line is hashed without a line end; its CRLF is hashed later
                        // with the rest of the line once a linefeed arrives.
                        FHashingPool.update(OutBuf, OutIndex, J - K + 1);
                        // The next block continues this line, so its first byte must not be
                        // dash-escaped.
                        FLineBeginning = false;
                        OutIndex = OutIndex + (J - K + 1);
                    }

                    // Keep the trailing whitespace for the next block.
                    if ((BufLen - J - 1) > 0) {
                        SBUtils.sbMove(FBuffer, J + 1, FBuffer, 0, BufLen - J - 1);
                    }

                    final byte[][] fpcTempVarParam106 = new byte[1][];
                    system.fpc_initialize_array_dynarr(fpcTempVarParam106, 0);
                    final byte[][] Tmp3 = fpcTempVarParam106;
                    Tmp3[0] = FBuffer;
                    // FBuffer now holds only the held-back whitespace, or nothing.
                    SBUtils.setLength(Tmp3, BufLen - J - 1);
                    FBuffer = Tmp3[0];
                    break;
                }

                
            }
            // Everything produced in this call is written at once, OutIndex bytes.
            writeToOutput(OutBuf, 0, OutIndex);
        } finally {
            final byte[][] fpcTempVarParam108 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam108, 0);
            final byte[][] Tmp4 = fpcTempVarParam108;
            Tmp4[0] = OutBuf;
            SBUtils.releaseArray(Tmp4);
            OutBuf = Tmp4[0];
        }
    }

    /**
     Finished processing, creates signature packets.
     */
    @Override
    protected void nFinalize() {
        try {
            // The final line break goes to the output but not into the hashing pool, so it is not
            // part of the signed text.
            writeToOutput(TByteArrayConst.assign(SBConstants.CRLFByteArray), 0,
                    SBUtils.constLength(SBConstants.CRLFByteArray));
            final byte[][] fpcTempVarParam110 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam110, 0);
            final byte[][] Tmp0 = fpcTempVarParam110;
            Tmp0[0] = FBuffer;
            SBUtils.setLength(Tmp0, 0);
            // Drops whitespace still held back by processBlock, so trailing blanks of the last
            // line never reach the output.
            FBuffer = Tmp0[0];
            // Refills FBuffer with the serialized signatures, which the armoring stream then reads
            // through onArmoringStreamRead.
            calculateSignatures();
            FArmoringStream.setBoundary("PGP SIGNATURE");
            // Handlers must be set before the armoring stream is started, since data reaches it
            // and leaves it only through them.
            FArmoringStream.setOnRead(new TSBPGPReadEvent(this, "onArmoringStreamRead",
                    new Class[] { TObject.class, TObject.class, Class.forName("[[B"), Integer.TYPE, Class.forName("[I"),
                    TSBBoolean.class }));
            FArmoringStream.setOnWrite(new TSBPGPWriteEvent(this, "onArmoringStreamWrite",
                    new Class[] { TObject.class, TObject.class, Class.forName("[B"), Integer.TYPE, Integer.TYPE }));
            FArmoringStream.setOnFinish(new TNotifyEvent(this, "onArmoringStreamFinish", new Class[] { TObject.class }));
            // Reset here so a flag left set by an earlier run cannot end the loop below at once.
            FArmoringFinished = false;
            FArmoringStream.process(null, null);
            // Pumps the armoring stream until its finish handler fires; each round reads from
            // FBuffer and writes armored output.
            while (!FArmoringFinished) {
                FArmoringStream.dataAvailable();
            }
            // Drops the hash contexts, so a new run must call initialize again.
            FHashingPool.clear();
        } catch (Throwable thrown) {
            // Passes checked exceptions (such as from the reflective handler set-up) on without
            // wrapping them.
            throw rethrow(thrown);
        }
    }

    /**
     <summary>
     Frees the keys in the <see cref="FSigningKeys">FSigningKeys</see> list and clears it.
     </summary>
     */
    protected final void destroySigningKeys() {
        int I;
        // The list owns its key copies made by extractSigningKeys, so each one is freed here.
        for (I = 0; I <= FSigningKeys.getCount() - 1; I++) {
            ((TElPGPCustomSecretKey)FSigningKeys.getItem(I)).Free();
        }
        FSigningKeys.clear();
    }

    /**
     <summary>
     Searches for the signing keys in the <see cref="FKeyring">key ring</see> and places copies of them into the <see cref="FSigningKeys">FSigningKeys</see> list.
     This procedure leaves only first signing subkey or the master key of each secret key.
     </summary>
     */
    protected final void extractSigningKeys() {
        final TSBPGPStreamsExtractSigningKeysVars nestedVars = new TSBPGPStreamsExtractSigningKeysVars();
        int I;
        TElPGPCustomSecretKey SigningKey = null;
        TElPGPCustomSecretKey SigningKeyCopy = null;
        // Without a keyring the current list is left unchanged.
        if (FKeyring == null) {
            return;
        }
        // Frees copies from an earlier call, so keys are not added twice.
        destroySigningKeys();
        for (I = 0; I <= FKeyring.getSecretCount() - 1; I++) {
            // Secret keys with no usable signing key are skipped.
            SigningKey = getSigningKey(nestedVars, FKeyring.getSecretKeys(I));
            if (SigningKey == null) {
                continue;
            }
            // Creates a new object of the same key class so the copy can be freed without touching
            // the keyring.
            if ((SigningKey instanceof TElPGPSecretKey)) {
                SigningKeyCopy = new TElPGPSecretKey();
            } else if ((SigningKey instanceof TElPGPSecretSubkey)) {
                SigningKeyCopy = new TElPGPSecretSubkey();
            } else {
                throw new EElPGPInternalException("Internal exception [%d]");
            }

            // The list holds copies, not the keyring's own objects.
            SigningKey.assignTo(SigningKeyCopy);
            FSigningKeys.add(SigningKeyCopy);
        }
    }

    /**
     * Returns the master key when its algorithm can sign and it is enabled, otherwise the first
     * enabled subkey with a signing algorithm, or null if there is none.
     */
    public static final TElPGPCustomSecretKey getSigningKey(final TSBPGPStreamsExtractSigningKeysVars parent,
            final TElPGPSecretKey key) {
        TElPGPCustomSecretKey result = null;
        int I = 0;
        if (!(SBPGPUtils.isPublicKeySigningAlgorithm(key.getPublicKeyAlgorithm())) || (!key.getEnabled())) {
            result = null;
            for (I = 0; I <= key.getSubkeyCount() - 1; I++) {
                if (SBPGPUtils.isPublicKeySigningAlgorithm(key.getSubkey(I).getPublicKeyAlgorithm()) &&
                        (key.getSubkey(I).getEnabled())) {
                    // Stops at the first match, so later signing subkeys are ignored.
                    result = key.getSubkey(I);
                    return result;
                }
            }

        } else {
            result = key;
        }

        return result;
    }

    /**
     <summary>
     Creates list of the signing hash contexts, one for each key in the <see cref="FSigningKeys">FSigningKeys</see> list.
     </summary>
     */
    protected final void createHashContexts() {
        int I;
        TElPGPCustomSecretKey Key = null;
        int HashAlg = 0;
        FHashingPool.clear();
        // A hash algorithm of 0 falls back to 2, or to 1 in old-packet mode; calculateSignatures
        // uses the same fallback and must stay in step with it.
        HashAlg = FHashAlgorithm;
        if (HashAlg == 0) {
            if (!FUseOldPackets) {
                HashAlg = 2;
            } else {
                HashAlg = 1;
            }

        }

        for (I = 0; I <= FSigningKeys.getCount() - 1; I++) {
            // Contexts are added in FSigningKeys order, one per key.
            Key = (TElPGPCustomSecretKey)(FSigningKeys.getItem(I));
            // Keys of algorithms 17 and 19 may require a longer digest than the chosen one.
            if ((Key.getPublicKeyAlgorithm() != 17) && (Key.getPublicKeyAlgorithm() != 19)) {
                FHashingPool.add(HashAlg, true);
            } else if (SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(Key.getKeyHashAlgorithm())) <=
                    SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(HashAlg))) {
                // The chosen algorithm is kept when its digest is at least as long as the key's
                // own; e.g. a 160-bit choice and a 256-bit key algorithm take the next branch
                // instead.
                FHashingPool.add(HashAlg, true);
            } else {
                // The key's own hash algorithm is used when its digest is longer than the chosen
                // one.
                FHashingPool.add(Key.getKeyHashAlgorithm(), true);
            }

        }
        // Brings all contexts to their start state before processBlock feeds them text.
        FHashingPool.reset();
    }

    /**
     <summary>
     Calculates signatures for the keys in the <see cref="FSigningKeys">FSigningKeys</see> list using the hashing pool contexts
     and fills the <see cref="TElPGPStream.FBuffer">FBuffer</see> array with the signatures in serialized form.
     </summary>
     */
    protected final void calculateSignatures() {
        final TSBPGPStreamsCalculateSignaturesVars nestedVars = new TSBPGPStreamsCalculateSignaturesVars();
        nestedVars.self = this;
        int I = 0;
        int J = 0;
        int HashAlg = 0;
        TElPGPCustomSecretKey Key = null;
        TElPGPSignature Sig = null;
        TElMemoryStream Strm = null;
        TElHashFunction HashFunc = null;
        final byte[][] fpcTempVarParam112 = new byte[1][];
        system.fpc_initialize_array_dynarr(fpcTempVarParam112, 0);
        final byte[][] Tmp0 = fpcTempVarParam112;
        Tmp0[0] = nestedVars.self.FBuffer;
        SBUtils.setLength(Tmp0, 0);
        // Signatures are collected anew, so earlier FBuffer content is discarded.
        nestedVars.self.FBuffer = Tmp0[0];
        Strm = new TElMemoryStream();
        try {
            // Same fallback as createHashContexts, so the algorithm chosen here matches a context
            // created there.
            HashAlg = nestedVars.self.FHashAlgorithm;
            if (HashAlg == 0) {
                if (!nestedVars.self.FUseOldPackets) {
                    HashAlg = 2;
                } else {
                    HashAlg = 1;
                }

            }

            for (I = 0; I <= nestedVars.self.FSigningKeys.getCount() - 1; I++) {
                Key = (TElPGPCustomSecretKey)(nestedVars.self.FSigningKeys.getItem(I));
                // Keys whose passphrase cannot be obtained are skipped, so there may be fewer
                // signatures than keys, even none.
                if (!requestKeyPassphrase(nestedVars, Key)) {
                    continue;
                }
                Sig = new TElPGPSignature();
                Sig.setUseOldPackets(nestedVars.self.FUseOldPackets);
                // Every signature is written as version 3.
                Sig.setVersion((byte) 3);
                // Mirrors the per-key choice in createHashContexts, so the lookup below finds the
                // matching context.
                if ((Key.getPublicKeyAlgorithm() == 17) || (Key.getPublicKeyAlgorithm() == 19)) {
                    if (SBUtils.getDigestSizeBits(
                            SBPGPUtils.translateMDAlgorithmFromPGP(Key.getKeyHashAlgorithm())) <=
                            SBUtils.getDigestSizeBits(SBPGPUtils.translateMDAlgorithmFromPGP(HashAlg))) {
                        Sig.setHashAlgorithm(HashAlg);
                    } else {
                        Sig.setHashAlgorithm(Key.getKeyHashAlgorithm());
                    }

                } else {
                    Sig.setHashAlgorithm(HashAlg);
                }

                J = nestedVars.self.FHashingPool.getContextByAlgorithm(Sig.getHashAlgorithm());
                // No context for the chosen algorithm means the two choices disagreed; the
                // signature is freed before throwing.
                if (J < 0) {
                    final Object[] fpcTempVarParam114 = new Object[1];
                    fpcTempVarParam114[0] = Sig;
                    SBUtils.freeAndNil(fpcTempVarParam114);
                    Sig = (TElPGPSignature)fpcTempVarParam114[0];
                    throw new EElPGPNotImplementedException("Internal exception [%d]");
                }

                // Signs with a clone of the pool's context rather than the context itself.
                HashFunc = nestedVars.self.FHashingPool.getHashFunctions(J).clone();
                Sig.setCreationTime(SBPGPUtils.utcTime());
                try {
                    try {
                        Key.sign(HashFunc, Sig, 1);
                        // Appends the serialized signature to Strm, so several keys give
                        // consecutive packets.
                        Sig.saveToStream(Strm);
                    } finally {
                        final Object[] fpcTempVarParam116 = new Object[1];
                        fpcTempVarParam116[0] = Sig;
                        SBUtils.freeAndNil(fpcTempVarParam116);
                        Sig = (TElPGPSignature)fpcTempVarParam116[0];
                    }
                } catch (Exception e) {
                    // The exception is rethrown only if the default handler says so; otherwise
                    // this key is left out and the loop goes on.
                    if (SBUtils.defaultExceptionHandler(e)) {
                        throw e;
                    }
                }
            }
            final byte[][] fpcTempVarParam118 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam118, 0);
            final byte[][] Tmp1 = fpcTempVarParam118;
            Tmp1[0] = nestedVars.self.FBuffer;
            // Copies all collected signature bytes from the stream into FBuffer for the armoring
            // stream.
            SBUtils.setLength(Tmp1, (int) Strm.getLength());
            nestedVars.self.FBuffer = Tmp1[0];
            Strm.setPosition(0);
            Strm.read(nestedVars.self.FBuffer, 0, nestedVars.self.FBuffer != null ? nestedVars.self.FBuffer.length : 0);
        } finally {
            final Object[] fpcTempVarParam120 = new Object[1];
            fpcTempVarParam120[0] = Strm;
            SBUtils.freeAndNil(fpcTempVarParam120);
            Strm = (TElMemoryStream)fpcTempVarParam120[0];
        }
    }

    /**
     * Returns true if the key's passphrase is already valid, false if there is no handler or the
     * user cancels, and otherwise asks until a valid one is entered.
     */
    public static final boolean requestKeyPassphrase(final TSBPGPStreamsCalculateSignaturesVars parent,
            final TElPGPCustomSecretKey key) {
        boolean result = false;
        final TSBBoolean Cancel = new TSBBoolean();
        final TSBString Pass = new TSBString();
        if (!key.passphraseValid()) {
            if (parent.self.FOnKeyPassphrase.method.code != null) {
                do {
                    // Cancel is reset before every call, so a handler that does not set it keeps
                    // being asked.
                    TSBBoolean.assign(false).fpcDeepCopy(Cancel);
                    parent.self.FOnKeyPassphrase.invoke(parent.self, key, Pass, Cancel);
                    // The handler's answer is applied before the validity check in the loop
                    // condition.
                    key.setPassphrase(TSBString.assign(Pass));
                } while (!TSBBoolean.or(Cancel, key.passphraseValid()));
                result = key.passphraseValid();
                if (!result) {
                    // Clears the passphrase that was tried when the request ends without a valid
                    // one.
                    key.setPassphrase("");
                }

            } else {
                result = false;
            }

        } else {
            result = true;
        }

        return result;
    }

    /**
     <summary>
     Headers of the armored signature block.
     </summary>
     */
    public final TElStringList getHeaders() {
        TElStringList result = null;
        // Delegates to the armoring stream that writes the signature block.
        result = FArmoringStream.getHeaders();
        return result;
    }

    public TElPGPSigningStream() {
        // Defaults to 2, so the 0 fallback applies only when 0 is set explicitly.
        FHashAlgorithm = 2;
        FHashingPool = new TElPGPHashingPool();
        FArmoringStream = new TElPGPArmoringStream();
        FSigningKeys = new ArrayList();
    }

    @Override
    public void Destroy() {
        final Object[] fpcTempVarParam122 = new Object[1];
        fpcTempVarParam122[0] = FHashingPool;
        SBUtils.freeAndNil(fpcTempVarParam122);
        FHashingPool = (TElPGPHashingPool)fpcTempVarParam122[0];
        final Object[] fpcTempVarParam124 = new Object[1];
        fpcTempVarParam124[0] = FArmoringStream;
        SBUtils.freeAndNil(fpcTempVarParam124);
        FArmoringStream = (TElPGPArmoringStream)fpcTempVarParam124[0];
        // The key copies must be freed before the list that holds them.
        destroySigningKeys();
        final Object[] fpcTempVarParam126 = new Object[1];
        fpcTempVarParam126[0] = FSigningKeys;
        SBUtils.freeAndNil(fpcTempVarParam126);
        FSigningKeys = (ArrayList)fpcTempVarParam126[0];
        super.Destroy();
    }

    /**
     <summary>
     This method can be called to notify PGP stream
     about the moment when new input data is available.
     </summary>
     */
    @Override
    public void dataAvailable() {
        byte[] Buffer = new byte[0];
        int Written = 0;
        final TSBBoolean Last = new TSBBoolean();
        try {
            TSBBoolean.assign(false).fpcDeepCopy(Last);
            final byte[][] fpcTempVarParam128 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam128, 0);
            final byte[][] Tmp0 = fpcTempVarParam128;
            Tmp0[0] = Buffer;
            // Reads at most 65536 bytes per call.
            SBUtils.setLength(Tmp0, 65536);
            Buffer = Tmp0[0];
            final byte[][] fpcTempVarParam130 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam130, 0);
            final byte[][] Tmp1 = fpcTempVarParam130;
            Tmp1[0] = Buffer;
            Written = readFromInput(Tmp1, 65536, Last);
            Buffer = Tmp1[0];
            FLastChunk = false;
            // A read of zero bytes is ignored by processBlock.
            processBlock(Buffer, 0, Written);
            // Once the input reports its last chunk, the signatures are made and the finish event
            // fires after them.
            if (TSBBoolean.assign(Last)) {
                nFinalize();
                if (FOnFinish.method.code != null) {
                    FOnFinish.invoke(this);
                }
            }
        } finally {
            final byte[][] fpcTempVarParam132 = new byte[1][];
            system.fpc_initialize_array_dynarr(fpcTempVarParam132, 0);
            final byte[][] Tmp2 = fpcTempVarParam132;
            Tmp2[0] = Buffer;
            SBUtils.releaseArray(Tmp2);
            Buffer = Tmp2[0];
        }
    }

    public int getHashAlgorithm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

    public void setHashAlgorithm(final int Value) {
        // 0 selects the fallback used by createHashContexts and calculateSignatures.
        FHashAlgorithm = Value;
    }

    /**
     <summary>
     Keyring to find signing key in.
     </summary>
     <remarks>
     This property must specify the keyring object
     in which signing keys should be located.
     </remarks>
     */
    public TElPGPKeyring getKeyring() {
        TElPGPKeyring result = null;
        result = FKeyring;
        return result;
    }

    public void setKeyring(final TElPGPKeyring Value) {
        // Must be set before initialize, which throws otherwise.
        FKeyring = Value;
    }

    /**
     <summary>
     Event is fired when the passphrase for a secret key is required.
     </summary>
     <remarks>
     Set the <i>Pass</i> parameter to the passphrase of the key.
     The event is fired again until the passphrase is valid or <i>Cancel</i> is set to true.
     If cancelled, the key is not used for signing.
     </remarks>
     */
    public TSBPGPKeyPassphraseEvent getOnKeyPassphrase() {
        TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
        // Returns a copy, so changing the result does not change the handler in use.
        FOnKeyPassphrase.fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyPassphrase(final TSBPGPKeyPassphraseEvent Value) {
        // Copies the value into the field, so later changes to the argument have no effect.
        Value.fpcDeepCopy(FOnKeyPassphrase);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/** Frame of calculateSignatures */
class TSBPGPStreamsCalculateSignaturesVars {
    /**
     * Set by calculateSignatures, so the static requestKeyPassphrase can reach the stream's
     * passphrase event.
     */
    public TElPGPSigningStream self;
}

/** Frame of extractSigningKeys */
class TSBPGPStreamsExtractSigningKeysVars {
}
