/*
 * Implements keyed hashing layers for a message authentication code. kdf derives key bytes by
 * encrypting counter blocks with AES. pdf_Init and pdf_gen_XOR produce a nonce-dependent pad and
 * keep the last AES result cached in a TPDFContext. nh_Init, nh_Update and nh_Final (or the
 * one-shot nh) compress data with the NH sum of products into one 64-bit word per stream; the
 * output length (4, 8, 12 or 16 bytes) sets the stream count. poly64 and poly_Hash keep a
 * polynomial accumulator modulo 2^64-59, and ip_Short or ip_Long turn 64-bit values into 32-bit
 * words modulo 2^36-5. nh_Init must run before nh_Update and nh_Final, and pdf_Init before
 * pdf_gen_XOR, because those calls read the keys and buffers the init methods fill.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public final class SBUMAC
{
    /**
     * HASH_BUF_BYTES and L1_PAD_BOUNDARY must stay powers of two, because nh_Update and nh_Final
     * round lengths with a mask of (value - 1).
     */
    public static final byte AES_BLOCK_LEN = 16,

    UMAC_KEY_LEN = 16,

    L1_KEY_SHIFT = 16,

    L1_PAD_BOUNDARY = 32,

    HASH_BUF_BYTES = 64;


    public static final short L1_KEY_LEN = 1024;


    static final byte sizeof_UINT64 = 8,
                      sizeof_UINT32 = 4;

    /**
     * Moduli for the hash layers: p36 is 2^36-5 for ip_Reduce_P36, m36 is 2^36-1 and masks the low
     * 36 bits, and p64 is 2^64-59 for the polynomial hash.
     */
    static long p36 = 0xFFFFFFFFBL,
                m36 = 0xFFFFFFFFFL,
                p64 = 0xFFFFFFFFFFFFFFC5L;

    static final int get_UINT32(final byte[] Buf, int Idx)
    {
        int result = 0;

        // Idx counts 32-bit words, not bytes, so Idx 2 reads bytes 8..11 in little-endian order.
        Idx = Idx << 2;

        result = ((((Buf[Idx + 1] & 0xFF) & 0xFF) << 8) | ((Buf[Idx] & 0xFF) & 0xFF))
                | ((((Buf[Idx + 2] & 0xFF) & 0xFF) << 16) | (((Buf[Idx + 3] & 0xFF) & 0xFF) << 24));

        return result;
    }

    static final int get_UINT32(final byte[] Buf, final int Offset, int Idx)
    {
        int result = 0;
        // Offset is in bytes and Idx in words, so Offset 32 with Idx 3 reads bytes 44..47; the NH
        // accessors depend on this split.
        Idx = Offset + (Idx << 2);

        result = ((((Buf[Idx + 1] & 0xFF) & 0xFF) << 8) | ((Buf[Idx] & 0xFF) & 0xFF))
                | ((((Buf[Idx + 2] & 0xFF) & 0xFF) << 16) | (((Buf[Idx + 3] & 0xFF) & 0xFF) << 24));

        return result;
    }

    /**
     * Inverse of get_UINT32: writes V little-endian into word slot Idx, which covers bytes 4*Idx
     * to 4*Idx+3.
     */
    static final void save_UINT32(byte[] Res, int Idx, final int V)
    {
        Idx = Idx << 2;

        Res[Idx] = (byte) ((V & 0xFF) & 0xFF);
        Res[Idx + 1] = (byte) (((V & 0xFF00) >>> 8) & 0xFF);
        Res[Idx + 2] = (byte) (((V & 0xFF0000) >>> 16) & 0xFF);
        Res[Idx + 3] = (byte) (((V & 0xFF000000) >>> 24) & 0xFF);
    }

    /**
     * Each byte is widened to long before it is shifted; an int shift of 32 or more would wrap
     * modulo 32 and drop the high bytes.
     */
    static final long get_UINT64(byte[] Buf, int Idx)
    {
        long result = 0;

        Idx = Idx << 3;

        result = (((long) ((Buf[Idx] & 0xFF) & 0xFF)) | ((long) ((Buf[Idx + 1] & 0xFF) & 0xFF) << 8))
                | ( ((long) ((Buf[Idx + 2] & 0xFF) & 0xFF) << 16) | ((long) ((Buf[Idx + 3] & 0xFF) & 0xFF) << 24))
                | ( ((long) ((Buf[Idx + 4] & 0xFF) & 0xFF) << 32) | ((long) ((Buf[Idx + 5] & 0xFF) & 0xFF) << 40))
                | ( ((long) ((Buf[Idx + 6] & 0xFF) & 0xFF) << 48) | ((long) ((Buf[Idx + 7] & 0xFF) & 0xFF) << 56));

        return result;
    }

    /**
     * Little-endian store into 64-bit slot Idx (bytes 8*Idx..8*Idx+7), so a save followed by
     * get_UINT64 at the same Idx returns V unchanged.
     */
    static final void save_UINT64(byte[] Res, int Idx, final long V)
    {
        Idx = Idx << 3;

        Res[Idx] = (byte) (((int)(V & 0xFF)) & 0xFF);
        Res[Idx + 1] = (byte) (((int)((V & 0xFF00) >>> 8)) & 0xFF);
        Res[Idx + 2] = (byte) (((int)((V & 0xFF0000) >>> 16)) & 0xFF);
        Res[Idx + 3] = (byte) (((int)((V & 0xFF000000L) >>> 24)) & 0xFF);
        Res[Idx + 4] = (byte) (((int)((V & 0xFF00000000L) >>> 32)) & 0xFF);
        Res[Idx + 5] = (byte) (((int)((V & 0xFF0000000000L) >>> 40)) & 0xFF);
        Res[Idx + 6] = (byte) (((int)((V & 0xFF000000000000L) >>> 48)) & 0xFF);
        Res[Idx + 7] = (byte) (((int)((V & 0xFF00000000000000L) >>> 56)) & 0xFF);
    }

    static final int crc32(final byte[] Arr)
    {
        int result = 0;

        // A null array is treated as empty, so the CRC runs over zero bytes.
        result = SBCRC.crc32(Arr, 0, (Arr != null ? Arr.length : 0));

        return result;
    }

    static final int crc32(final long[] Arr)
    {
        byte[] bytes = new byte[0];
        int result = 0, i = 0, Sz = 0;

        // Each long becomes eight little-endian bytes, so a 3-word array gives a 24-byte CRC
        // input; null or empty input gives a CRC over zero bytes.
        Sz = ((Arr != null ? Arr.length : 0)) << 3;
        byte[][] bRef = new byte[1][];
        bRef[0] = bytes;
        SBUtils.setLength(bRef, Sz);
        bytes = bRef[0];

        for (i = 0; i <= (Arr != null ? Arr.length : 0) - 1; i++)
            save_UINT64(bytes, i, Arr[i]);

        result = SBCRC.crc32(bytes, 0, Sz);
        byte[][] releaseRef = new byte[1][];
        releaseRef[0] = bytes;
        SBUtils.releaseArray(releaseRef);
        bytes = releaseRef[0];

        return result;
    }

    static final int crc32(final int[] Arr)
    {
        byte[] bytes = new byte[0];
        int result = 0, i = 0, Sz = 0;

        // The size is fixed at 176 bytes to match the 44 words written below, so Arr must hold at
        // least 44 ints and any words past the 44th are not covered.
        Sz = 11 << 4;
        byte[][] bRef = new byte[1][];
        bRef[0] = bytes;
        SBUtils.setLength(bRef, Sz);
        bytes = bRef[0];

        for (i = 0; i <= 43; i++)
            save_UINT32(bytes, i, Arr[i]);

        result = SBCRC.crc32(bytes, 0, Sz);
        byte[][] releaseRef = new byte[1][];
        releaseRef[0] = bytes;
        SBUtils.releaseArray(releaseRef);
        bytes = releaseRef[0];

        return result;
    }

    /**
     * Unlike save_UINT32, this writes big-endian and StartIndex is a byte offset: V = 0x11223344
     * at index 4 puts 0x11 in byte 4 and 0x44 in byte 7.
     */
    static final void store_UINT32_REVERSED(final byte[] Arr, int StartIndex, final int V)
    {
        Arr[StartIndex + 3] = (byte) ((V & 0xFF) & 0xFF);
        Arr[StartIndex + 2] = (byte) (((V & 0xFF00) >>> 8) & 0xFF);
        Arr[StartIndex + 1] = (byte) (((V & 0xFF0000) >>> 16) & 0xFF);
        Arr[StartIndex] = (byte) (((V & 0xFF000000) >>> 24) & 0xFF);
    }

    static final int cmp64(long V1, final long V2)
    {
        int result = 0;

        // Flipping the sign bit of both operands turns a signed comparison into an unsigned one:
        // with V1 = -1 (all ones) and V2 = 1, the flipped V1 is positive and the flipped V2 is
        // negative, so the result is 1.
        if ((V1 ^ 0x8000000000000000L) < (V2 ^ 0x8000000000000000L))
            result = -1;
        else
            result = V1 != V2 ? 1 : 0;

        return result;
    }

    static final void copy_Array(byte[] Dst, final byte[] Src)
    {
        int i = 0;

        // Dst must be at least as long as Src; a null Src copies nothing.
        for (i = 0; i <= (Src != null ? Src.length : 0) - 1; i++)
            Dst[i] = (byte) ((Src[i] & 0xFF) & 0xFF);
    }

    static final void copy_Array(byte[] Dst, int StartIndex, final byte[] Src, final int Qnt)
    {
        int i = 0;

        // Copies Qnt bytes from the start of Src into Dst at StartIndex; a Qnt of zero or less
        // copies nothing.
        for (i = 0; i <= Qnt - 1; i++)
            Dst[StartIndex + i] = (byte) ((Src[i] & 0xFF) & 0xFF);
    }

    static final void copy_Array(byte[] Dst, int OffsetDst, final byte[] Src, int OffsetSrc, final int Qnt)
    {
        int i = 0;

        for (i = 0; i <= Qnt - 1; i++)
            Dst[OffsetDst + i] = (byte) ((Src[OffsetSrc + i] & 0xFF) & 0xFF);
    }

    static final void copy_Array(long[][] Dst, final long[] Src)
    {
        int i = 0;

        // The values go into the array held in Dst[0], so the caller keeps the same array object.
        for (i = 0; i <= (Src != null ? Src.length : 0) - 1; i++)
            Dst[0][i] = Src[i];
    }

    static final void clear_Array(byte[] Dst, int OffsetDst, final int nBytes)
    {
        int i = 0;

        for (i = 0; i <= nBytes - 1; i++)
            Dst[OffsetDst + i] = 0;
    }

    static final void clear_Array(byte[] Dst)
    {
        int i = 0;

        for (i = 0; i <= (Dst != null ? Dst.length : 0) - 1; i++)
            Dst[i] = 0;
    }

    /**
     * Shifts A in one bit at a time from the top over 64 steps, subtracting B when the running
     * value reaches or exceeds it in unsigned order.
     */
    static final long calc_MOD(long A, final long B)
    {
        long result = 0, D = 0;
        int i = 0, N = 0;
        
        // N is the bit width of a long (64), one loop step per bit of A.
        N = sizeof_UINT64 << 3;

        result = 0;
        D = A;

        for (i = 1; i <= N; i++)
        {
            // The top bit of D is shifted into result, most significant bit first, so result
            // rebuilds A bit by bit.
            result = (result << 1) | (((D >>> (((sizeof_UINT64 << 3) - 1))) & 0xFF) & 1);

            // Unsigned test of B <= result. Example A = 10, B = 3: the running value goes 1, 2,
            // 5→2, 5→2, and the remainder 1 is returned.
            if ((B ^ 0x8000000000000000L) <= (result ^ 0x8000000000000000L))
                result = result - B;

            D = D << 1;
        }

        return result;
    }

    static final long mult64(int V1, final int V2)
    {
        long result = 0;

        // Both operands are widened as unsigned 32-bit values; their product is below 2^64, so the
        // low 64 bits hold the exact result even when the signed long looks negative.
        result = ((V1 & 0xFFFFFFFFL) * (V2 & 0xFFFFFFFFL));

        return result;
    }

    static final void kdf(byte[][] OutBuf, final int[] Key, final int Idx, int nBytes)
    {
        // In_Buf is the 16-byte counter block that AES encrypts; kBuf receives each encrypted
        // block before it is copied out.
        final byte[] In_Buf = new byte[16],
        kBuf = new byte[16];

        int i = 0, k = 0, lastByteIdx = 0;

        for (i = 0; i <= AES_BLOCK_LEN - 1; i++)
            In_Buf[i] = 0;

        k = 0;
        i = 1;
        lastByteIdx = AES_BLOCK_LEN - 1;

        // Byte 7 carries the derivation index Idx and byte 15 the block counter, which starts at 1
        // and goes up by one per block, so different Idx values give different key streams under
        // the same Key.
        In_Buf[sizeof_UINT64 - 1] = (byte)(Idx & 0xFF);
        In_Buf[lastByteIdx] = (byte)(i & 0xFF);

        // Whole blocks first. For nBytes = 40, counters 1 and 2 fill bytes 0..31, and the tail
        // step below takes 8 bytes from the counter 3 block.
        while (nBytes >= AES_BLOCK_LEN)
        {
            SBAES.encrypt128(In_Buf, Key, kBuf);
            copy_Array(OutBuf[0], k, kBuf, AES_BLOCK_LEN);
            i++;
            k += AES_BLOCK_LEN;
            In_Buf[lastByteIdx] = (byte)(i & 0xFF);
            nBytes -= AES_BLOCK_LEN;
        }

        // Only the first nBytes bytes of the last encrypted block are copied, so OutBuf[0] needs
        // room for exactly the requested count starting at k.
        if (nBytes > 0)
        {
            SBAES.encrypt128(In_Buf, Key, kBuf);
            copy_Array(OutBuf[0], k, kBuf, nBytes);
        }
    }

    static final void pdf_Init(TPDFContext Ctx, final int[] PRF_Key)
    {
        final byte[] K = new byte[AES_BLOCK_LEN];
        byte[] Buf = new byte[0];

        int i = 0;

        byte[][] bRef = new byte[1][];
        bRef[0] = Buf;
        SBUtils.setLength(bRef, AES_BLOCK_LEN);
        Buf = bRef[0];

        byte[][] kdfRef = new byte[1][];
        kdfRef[0] = Buf;
        // Index 0 derives the 16-byte AES key for the pad generator; nh_Init uses index 1, so the
        // NH key stream differs from this one.
        kdf(kdfRef, PRF_Key, 0, AES_BLOCK_LEN);
        Buf = kdfRef[0];

        for (i = 0; i <= (Buf != null ? Buf.length : 0) - 1; i++)
            K[i] = (byte)((Buf[i] & 0xFF) & 0xFF);

        // Ctx.PRF_Key now holds the expanded schedule that every later encrypt128 call in
        // pdf_gen_XOR uses.
        SBAES.expandKeyForEncryption128(K, Ctx.PRF_Key);

        // Starting from an all-zero nonce and its encryption keeps Ctx.Nonce and Ctx.Cache
        // consistent, so the cache check in pdf_gen_XOR is valid from the first call.
        for (i = 0; i <= AES_BLOCK_LEN - 1; i++)
            Ctx.Nonce[i] = 0;

        SBAES.encrypt128(Ctx.Nonce, Ctx.PRF_Key, Ctx.Cache);

        byte[][] releaseRef = new byte[1][];
        releaseRef[0] = Buf;
        SBUtils.releaseArray(releaseRef);
        Buf = releaseRef[0];
    }

    static final void pdf_gen_XOR(TPDFContext Ctx, final byte[] Nonce, byte[][] Buf, final int UMAC_OutputLen)
    {
        byte[] tmp_nonce_lo = new byte[0],
                                         wNonce = new byte[0];

        short LOW_BIT_MASK = 0;

        int ndx = 0, N = 0;

        byte[][] loRef = new byte[1][];
        loRef[0] = tmp_nonce_lo;
        SBUtils.setLength(loRef, 4);
        tmp_nonce_lo = loRef[0];

        byte[][] wRef = new byte[1][];
        wRef[0] = wNonce;
        // wNonce is 8 bytes (1 << 3) and cleared, so a shorter Nonce is zero-padded and only the
        // first 8 bytes of a longer one are used.
        SBUtils.setLength(wRef, (1 << (sizeof_UINT32 - 1)));
        wNonce = wRef[0];
        clear_Array(wNonce);

        N = (int)(SBUtils.min( (long)(wNonce != null ? wNonce.length : 0),
                          (long)(Nonce != null ? Nonce.length : 0)) - 1);

        for ( ndx = 0; ndx <= N; ndx++)
            wNonce[ndx] = (byte) ((Nonce[ndx] & 0xFF) & 0xFF);

        // The mask picks which low bits of the last nonce byte select a slice of the cached block:
        // 1 bit for two 8-byte halves, 2 bits for four 4-byte words, none when 12 or 16 bytes are
        // taken whole.
        switch (UMAC_OutputLen)
        {
            case 16:
                LOW_BIT_MASK = 0;
                break;
            case 12:
                LOW_BIT_MASK = 0;
                break;
            case 8:
                LOW_BIT_MASK = 1;
                break;
            case 4:
                LOW_BIT_MASK = 3;
                break;
            default:
                LOW_BIT_MASK = 0;
        }

        // Example with output length 4 and last nonce byte 0x06: ndx = 6 & 3 = 2, so the pad is
        // word 2 of the cached block.
        ndx = LOW_BIT_MASK != 0 ? (((wNonce[sizeof_UINT64 - 1]
                & 0xFF) & 0xFF) & LOW_BIT_MASK) & 0xFF : 0;
        save_UINT32(tmp_nonce_lo, 0, get_UINT32(wNonce, 1));
        // Clearing the masked bits makes nonces that differ only in those bits share one cached
        // block; with the 4-byte case, last bytes 0x04..0x07 all map to 0x04.
        tmp_nonce_lo[3] = (byte) ((((tmp_nonce_lo[3] & 0xFF) & 0xFF)
                & ~LOW_BIT_MASK) & 0xFF);

        // AES runs only when the masked nonce differs from the one stored in Ctx.Nonce; otherwise
        // Ctx.Cache is reused as is.
        if ((get_UINT32(Ctx.Nonce, 1) != get_UINT32(tmp_nonce_lo, 0))
                || (get_UINT32(Ctx.Nonce, 0) != get_UINT32(wNonce, 0)))
        {
            save_UINT32(Ctx.Nonce, 0, get_UINT32(wNonce, 0));
            save_UINT32(Ctx.Nonce, 1, get_UINT32(tmp_nonce_lo, 0));

            SBAES.encrypt128(Ctx.Nonce, Ctx.PRF_Key, Ctx.Cache);
        }

        // The pad is XORed into Buf[0] in place. Any output length other than 16, 12, 8 or 4
        // leaves Buf unchanged.
        switch (UMAC_OutputLen)
        {
            case 16:
                save_UINT64(Buf[0], 0, get_UINT64(Buf[0], 0)
                        ^ get_UINT64(Ctx.Cache, 0));
                save_UINT64(Buf[0], 1, get_UINT64(Buf[0], 1)
                        ^ get_UINT64(Ctx.Cache, 1));
                break;
            case 12:
                save_UINT64(Buf[0], 0, get_UINT64(Buf[0], 0)
                        ^ get_UINT64(Ctx.Cache, 0));
                save_UINT32(Buf[0], 2, get_UINT32(Buf[0], 2)
                        ^ get_UINT32(Ctx.Cache, 2));
                break;
            case 8:
                save_UINT64(Buf[0], 0, get_UINT64(Buf[0], 0)
                        ^ get_UINT64(Ctx.Cache, ndx));
                break;
            case 4:
                save_UINT32(Buf[0], 0, get_UINT32(Buf[0], 0)
                        ^ get_UINT32(Ctx.Cache, ndx));
                break;
        }

        byte[][] loReleaseRef = new byte[1][];
        loReleaseRef[0] = tmp_nonce_lo;
        byte[][] wReleaseRef = new byte[1][];
        wReleaseRef[0] = wNonce;
        SBUtils.releaseArrays(loReleaseRef, wReleaseRef);
        tmp_nonce_lo = loReleaseRef[0];
        wNonce = wReleaseRef[0];
    }
    
    static final void nh_Reset(TNHContext Ctx)
    {
        int i = 0;

        // Clears the byte count, the buffered-data fill level, the data buffer and every State
        // word, so the context starts a new message with the same NH key.
        Ctx.Bytes_Hashed = 0;
        Ctx.Next_Data_Empty = 0;

        for (i = 0; i <= (Ctx.Data != null ? Ctx.Data.length : 0) - 1; i++)
            Ctx.Data[i] = 0;

        for (i = 0; i <= (Ctx.State != null ? Ctx.State.length : 0) - 1; i++)
            Ctx.State[i] = 0;
    }

    static final void endian_Convert_if_LE_4(byte[][] Buf, final int Idx, final int Num_Items)
    {
        int i = 0;

        // Applies SBUtils.swapUInt32 to Num_Items consecutive words, starting at word index Idx.
        for (i = 0; i <= Num_Items - 1; i++)
            save_UINT32(Buf[0], Idx + i, SBUtils.swapUInt32(get_UINT32(Buf[0], Idx + i)));
    }

    static final long swapUInt64(final long V)
    {
        long result = 0;

        // Applies swapUInt32 to each 32-bit half and exchanges the halves.
        result = (((SBUtils.swapUInt32((int)(V & 0xFFFFFFFF))) & 0xFFFFFFFFL) << 32)
                | ((SBUtils.swapUInt32((int)(V >>> 32))) & 0xFFFFFFFFL);

        return result;
    }

    static final void endian_Convert_if_LE_8(long[][] Buf, final int Idx, final int Num_Items)
    {
        int i = 0;

        // Converts Num_Items longs in place in Buf[0], starting at Idx.
        for (i = 0; i <= Num_Items - 1; i++)
            Buf[0][Idx + i] = swapUInt64(Buf[0][Idx + i]);
    }

    static final void nh_Init(TNHContext Ctx, final int[] keyIn)
    {
        // 44 ints, which is the length kdf passes on to SBAES.encrypt128 as its key.
        int[] PRF_Key = new int[11 << 2];

        system.fpc_copy_shallow_array(keyIn, PRF_Key, -1, -1);

        byte[][] kdfRef = new byte[1][];
        kdfRef[0] = Ctx.NH_Key;
        // Derivation index 1 fills the whole NH_Key array, however long the caller allocated it.
        kdf(kdfRef, PRF_Key, 1, (Ctx.NH_Key != null ? Ctx.NH_Key.length : 0));
        Ctx.NH_Key = kdfRef[0];

        byte[][] keyRef = new byte[1][];
        keyRef[0] = Ctx.NH_Key;
        // Every 32-bit key word is byte-swapped once here, so the little-endian get_UINT32 in the
        // NH loops reads each derived word in swapped byte order.
        endian_Convert_if_LE_4(keyRef, 0,
                (Ctx.NH_Key != null ? Ctx.NH_Key.length : 0) >>> 2);
        Ctx.NH_Key = keyRef[0];

        // Reset last, so a reused context drops any buffered data and partial state along with the
        // old key.
        nh_Reset(Ctx);
    }
    
    static final void nh_Aux4(final byte[] NH_Key, final int Key_Offset, final byte[] Buf,
			final int BufOffset, long[][] State, final int nBytes)
	{
		NhAux4Vars nestedVars = new NhAux4Vars();
    	
    	int C = 0, D0 = 0, D1 = 0,
                D2 = 0, D3 = 0, D4 = 0,
                D5 = 0, D6 = 0, D7 = 0,
                K0 = 0, K1 = 0, K2 = 0,
                K3 = 0, K4 = 0, K5 = 0,
                K6 = 0, K7 = 0;

        long H = 0;
    	
    	nestedVars.NH_Key = NH_Key;
    	nestedVars.Buf = Buf;
		
        // One iteration per 32-byte block (8 data words); trailing bytes beyond a multiple of 32
        // are not read, so callers pad first.
        C = (nBytes >>> 5);
        
        // Kx and Dx are fixed byte offsets into key and data, while K and D count words from them
        // and advance by 8 per block.
        nestedVars.Kx = Key_Offset;
		nestedVars.Dx = BufOffset;
		
        nestedVars.K = 0;
        nestedVars.D = 0;

        H = State[0][0];

        while (C > 0)
        {
            D0 = nhAux4GetBuf(nestedVars, 0);
            D1 = nhAux4GetBuf(nestedVars, 1);
            D2 = nhAux4GetBuf(nestedVars, 2);
            D3 = nhAux4GetBuf(nestedVars, 3);
            D4 = nhAux4GetBuf(nestedVars, 4);
            D5 = nhAux4GetBuf(nestedVars, 5);
            D6 = nhAux4GetBuf(nestedVars, 6);
            D7 = nhAux4GetBuf(nestedVars, 7);

            K0 = nhAux4GetKey(nestedVars, 0);
            K1 = nhAux4GetKey(nestedVars, 1);
            K2 = nhAux4GetKey(nestedVars, 2);
            K3 = nhAux4GetKey(nestedVars, 3);
            K4 = nhAux4GetKey(nestedVars, 4);
            K5 = nhAux4GetKey(nestedVars, 5);
            K6 = nhAux4GetKey(nestedVars, 6);
            K7 = nhAux4GetKey(nestedVars, 7);

            // Each term adds key and data words modulo 2^32, then takes the full 64-bit product of
            // word i and word i+4; H accumulates modulo 2^64.
            H += mult64(K0 + D0, K4 + D4);
            H += mult64(K1 + D1, K5 + D5);
            H += mult64(K2 + D2, K6 + D6);
            H += mult64(K3 + D3, K7 + D7);

            nestedVars.D += 8;
            nestedVars.K += 8;
            C--;
        }

        State[0][0] = H;
	}
    
	public static final int nhAux4GetBuf(NhAux4Vars parentFp, final int Idx)
	{
        int result = 0;
        
        // Reads data word Idx of the current block: byte offset Dx plus 4*(Idx + D).
        result = get_UINT32(parentFp.Buf, parentFp.Dx, Idx + parentFp.D);
        
        return result;
	}

    public static final int nhAux4GetKey(NhAux4Vars parentFp, final int Idx)
	{
        int result = 0;
        
        // Reads key word Idx of the current block: byte offset Kx plus 4*(Idx + K).
        result = get_UINT32(parentFp.NH_Key, parentFp.Kx, Idx + parentFp.K);
        
        return result;
	}

    static final void nh_Aux8(final byte[] NH_Key, final int Key_Offset, final byte[] Buf,
			final int BufOffset, long[][] State, final int nBytes)
	{
		// Two parallel NH streams: H1 uses key words from the current block start and H2 the same
		// words shifted 4 words (16 bytes) further on.
		NhAux8Vars nestedVars = new NhAux8Vars();
    	
    	long H1 = 0, H2 = 0;
        int C = 0, D0 = 0, D1 = 0, D2 = 0, D3 = 0,
                D4 = 0, D5 = 0, D6 = 0, D7 = 0,
                K0 = 0, K1 = 0, K2 = 0, K3 = 0, K4 = 0,
                K5 = 0, K6 = 0, K7 = 0, K8 = 0, K9 = 0,
                K10 = 0, K11 = 0;

        nestedVars.NH_Key = NH_Key;
    	nestedVars.Buf = Buf;
		
        C = (nBytes >>> 5);
        
        nestedVars.Kx = Key_Offset;
		nestedVars.Dx = BufOffset;
		
        nestedVars.K = 0;
        nestedVars.D = 0;

        H1 = State[0][0];
        H2 = State[0][1];

        // Key words 0..3 are loaded once before the loop; later blocks get them from the K8..K11
        // loaded in the previous block.
        K0 = nhAux8GetKey(nestedVars, 0);
        K1 = nhAux8GetKey(nestedVars, 1);
        K2 = nhAux8GetKey(nestedVars, 2);
        K3 = nhAux8GetKey(nestedVars, 3);

        while (C > 0)
        {
            D0 = nhAux8GetBuf(nestedVars, 0);
            D1 = nhAux8GetBuf(nestedVars, 1);
            D2 = nhAux8GetBuf(nestedVars, 2);
            D3 = nhAux8GetBuf(nestedVars, 3);
            D4 = nhAux8GetBuf(nestedVars, 4);
            D5 = nhAux8GetBuf(nestedVars, 5);
            D6 = nhAux8GetBuf(nestedVars, 6);
            D7 = nhAux8GetBuf(nestedVars, 7);

            K4 = nhAux8GetKey(nestedVars, 4);
            K5 = nhAux8GetKey(nestedVars, 5);
            K6 = nhAux8GetKey(nestedVars, 6);
            K7 = nhAux8GetKey(nestedVars, 7);
            K8 = nhAux8GetKey(nestedVars, 8);
            K9 = nhAux8GetKey(nestedVars, 9);
            K10 = nhAux8GetKey(nestedVars, 10);
            K11 = nhAux8GetKey(nestedVars, 11);

            H1 += mult64(K0 + D0, K4 + D4);
            // Same data pairing as H1 but with key words 4..11, which makes H2 an independent hash
            // of the same input.
            H2 += mult64(K4 + D0, K8 + D4);

            H1 += mult64(K1 + D1, K5 + D5);
            H2 += mult64(K5 + D1, K9 + D5);

            H1 += mult64(K2 + D2, K6 + D6);
            H2 += mult64(K6 + D2, K10 + D6);

            H1 += mult64(K3 + D3, K7 + D7);
            H2 += mult64(K7 + D3, K11 + D7);

            // The next block's key window starts 8 words later, so this block's words 8..11 are
            // the next block's words 0..3. Example: block 0 uses key words 0..11 and block 1 uses
            // 8..19.
            K0 = K8;
            K1 = K9;
            K2 = K10;
            K3 = K11;

            nestedVars.D += 8;
            nestedVars.K += 8;
            C--;
        }

        State[0][0] = H1;
        State[0][1] = H2;
	}
    
	public static final int nhAux8GetBuf(NhAux8Vars parentFp, final int Idx)
	{
        int result = 0;
        
        result = get_UINT32(parentFp.Buf, parentFp.Dx, Idx + parentFp.D);
        
        return result;
	}

	public static final int nhAux8GetKey(NhAux8Vars parentFp, final int Idx)
	{
        int result = 0;
        
        result = get_UINT32(parentFp.NH_Key, parentFp.Kx, Idx + parentFp.K);
        
        return result;
	}
	
	static final void nh_Aux12(final byte[] NH_Key, final int Key_Offset, final byte[] Buf,
			final int BufOffset, long[][] State, final int nBytes)
	{
		// Three streams, each with its key shifted 4 words further than the previous, so one block
		// needs key words 0..15.
		NhAux12Vars nestedVars = new NhAux12Vars();

        long H1 = 0, H2 = 0, H3 = 0;
        int C = 0, D0 = 0, D1 = 0, D2 = 0, D3 = 0, D4 = 0,
                D5 = 0, D6 = 0, D7 = 0,
                K0 = 0, K1 = 0, K2 = 0, K3 = 0, K4 = 0, K5 = 0,
                K6 = 0, K7 = 0, K8 = 0, K9 = 0, K10 = 0, K11 = 0,
                K12 = 0, K13 = 0, K14 = 0, K15 = 0;
    	
    	nestedVars.NH_Key = NH_Key;
    	nestedVars.Buf = Buf;
		
        C = (nBytes >>> 5);

        nestedVars.Kx = Key_Offset;
		nestedVars.Dx = BufOffset;
		
        nestedVars.K = 0;
        nestedVars.D = 0;

        H1 = State[0][ 0];
        H2 = State[0][ 1];
        H3 = State[0][ 2];

        // Key words 0..7 are loaded before the loop; later blocks get them from K8..K15 of the
        // block before.
        K0 = nhAux12GetKey(nestedVars, 0);
        K1 = nhAux12GetKey(nestedVars, 1);
        K2 = nhAux12GetKey(nestedVars, 2);
        K3 = nhAux12GetKey(nestedVars, 3);
        K4 = nhAux12GetKey(nestedVars, 4);
        K5 = nhAux12GetKey(nestedVars, 5);
        K6 = nhAux12GetKey(nestedVars, 6);
        K7 = nhAux12GetKey(nestedVars, 7);

        while (C > 0)
        {
            D0 = nhAux12GetBuf(nestedVars, 0);
            D1 = nhAux12GetBuf(nestedVars, 1);
            D2 = nhAux12GetBuf(nestedVars, 2);
            D3 = nhAux12GetBuf(nestedVars, 3);
            D4 = nhAux12GetBuf(nestedVars, 4);
            D5 = nhAux12GetBuf(nestedVars, 5);
            D6 = nhAux12GetBuf(nestedVars, 6);
            D7 = nhAux12GetBuf(nestedVars, 7);

            K8 = nhAux12GetKey(nestedVars, 8);
            K9 = nhAux12GetKey(nestedVars, 9);
            K10 = nhAux12GetKey(nestedVars, 10);
            K11 = nhAux12GetKey(nestedVars, 11);
            K12 = nhAux12GetKey(nestedVars, 12);
            K13 = nhAux12GetKey(nestedVars, 13);
            K14 = nhAux12GetKey(nestedVars, 14);
            K15 = nhAux12GetKey(nestedVars, 15);

            H1 += mult64(K0 + D0, K4 + D4);
            H2 += mult64(K4 + D0, K8 + D4);
            // H3 uses key words 8..15, the key window of H1 shifted by 8 words.
            H3 += mult64(K8 + D0, K12 + D4);

            H1 += mult64(K1 + D1, K5 + D5);
            H2 += mult64(K5 + D1, K9 + D5);
            H3 += mult64(K9 + D1, K13 + D5);

            H1 += mult64(K2 + D2, K6 + D6);
            H2 += mult64(K6 + D2, K10 + D6);
            H3 += mult64(K10 + D2, K14 + D6);

            H1 += mult64(K3 + D3, K7 + D7);
            H2 += mult64(K7 + D3, K11 + D7);
            H3 += mult64(K11 + D3, K15 + D7);

            // The 8-word overlap between blocks is carried over here, so each iteration loads only
            // 8 new key words.
            K0 = K8;
            K1 = K9;
            K2 = K10;
            K3 = K11;
            K4 = K12;
            K5 = K13;
            K6 = K14;
            K7 = K15;

            nestedVars.D += 8;
            nestedVars.K += 8;
            C--;
        }

        State[0][0] = H1;
        State[0][1] = H2;
        State[0][2] = H3;
	}
    
	public static final int nhAux12GetBuf(NhAux12Vars parentFp, final int Idx)
	{
        int result = 0;
        
        result = get_UINT32(parentFp.Buf, parentFp.Dx, Idx + parentFp.D);
        
        return result;
	}

    public static final int nhAux12GetKey(NhAux12Vars parentFp, final int Idx)
	{
        int result = 0;
        
        result = get_UINT32(parentFp.NH_Key, parentFp.Kx, Idx + parentFp.K);
        
        return result;
	}
    
    static final void nh_Aux16(final byte[] NH_Key, final int Key_Offset, final byte[] Buf,
			final int BufOffset, long[][] State, final int nBytes)
	{
		// Four streams with key shifts of 0, 4, 8 and 12 words, so one block needs key words
		// 0..19.
		NhAux16Vars nestedVars = new NhAux16Vars();
    	
    	long H1 = 0, H2 = 0, H3 = 0, H4 = 0;
    	int C = 0, D0 = 0, D1 = 0,
                D2 = 0, D3 = 0, D4 = 0,
                D5 = 0, D6 = 0, D7 = 0,
                K0 = 0, K1 = 0, K2 = 0, K3 = 0, K4 = 0, K5 = 0,
                K6 = 0, K7 = 0, K8 = 0, K9 = 0, K10 = 0, K11 = 0,
                K12 = 0, K13 = 0, K14 = 0, K15 = 0, K16 = 0,
                K17 = 0, K18 = 0, K19 = 0;
    	
    	nestedVars.NH_Key = NH_Key;
    	nestedVars.Buf = Buf;
		
        C = (nBytes >>> 5);
        
        nestedVars.Kx = Key_Offset;
		nestedVars.Dx = BufOffset;
		
        nestedVars.K = 0;
        nestedVars.D = 0;

        H1 = State[0][0];
        H2 = State[0][1];
        H3 = State[0][2];
        H4 = State[0][3];

        // Key words 0..11 are loaded before the loop; in later blocks they come from K8..K19 of
        // the block before.
        K0 = nhAux16GetKey(nestedVars, 0);
        K1 = nhAux16GetKey(nestedVars, 1);
        K2 = nhAux16GetKey(nestedVars, 2);
        K3 = nhAux16GetKey(nestedVars, 3);
        K4 = nhAux16GetKey(nestedVars, 4);
        K5 = nhAux16GetKey(nestedVars, 5);
        K6 = nhAux16GetKey(nestedVars, 6);
        K7 = nhAux16GetKey(nestedVars, 7);
        K8 = nhAux16GetKey(nestedVars, 8);
        K9 = nhAux16GetKey(nestedVars, 9);
        K10 = nhAux16GetKey(nestedVars, 10);
        K11 = nhAux16GetKey(nestedVars, 11);

        while (C > 0)
        {
            D0 = nhAux16GetBuf(nestedVars, 0);
            D1 = nhAux16GetBuf(nestedVars, 1);
            D2 = nhAux16GetBuf(nestedVars, 2);
            D3 = nhAux16GetBuf(nestedVars, 3);
            D4 = nhAux16GetBuf(nestedVars, 4);
            D5 = nhAux16GetBuf(nestedVars, 5);
            D6 = nhAux16GetBuf(nestedVars, 6);
            D7 = nhAux16GetBuf(nestedVars, 7);

            K12 = nhAux16GetKey(nestedVars, 12);
            K13 = nhAux16GetKey(nestedVars, 13);
            K14 = nhAux16GetKey(nestedVars, 14);
            K15 = nhAux16GetKey(nestedVars, 15);
            K16 = nhAux16GetKey(nestedVars, 16);
            K17 = nhAux16GetKey(nestedVars, 17);
            K18 = nhAux16GetKey(nestedVars, 18);
            K19 = nhAux16GetKey(nestedVars, 19);

            H1 += mult64(K0 + D0, K4 + D4);
            H2 += mult64(K4 + D0, K8 + D4);
            H3 += mult64(K8 + D0, K12 + D4);
            H4 += mult64(K12 + D0, K16 + D4);

            H1 += mult64(K1 + D1, K5 + D5);
            H2 += mult64(K5 + D1, K9 + D5);
            H3 += mult64(K9 + D1, K13 + D5);
            H4 += mult64(K13 + D1, K17 + D5);

            H1 += mult64(K2 + D2, K6 + D6);
            H2 += mult64(K6 + D2, K10 + D6);
            H3 += mult64(K10 + D2, K14 + D6);
            H4 += mult64(K14 + D2, K18 + D6);

            H1 += mult64(K3 + D3, K7 + D7);
            H2 += mult64(K7 + D3, K11 + D7);
            H3 += mult64(K11 + D3, K15 + D7);
            H4 += mult64(K15 + D3, K19 + D7);

            // Twelve words carry over, because the next block's window, starting 8 words later,
            // overlaps words 8..19 of this one.
            K0 = K8;
            K1 = K9;
            K2 = K10;
            K3 = K11;
            K4 = K12;
            K5 = K13;
            K6 = K14;
            K7 = K15;
            K8 = K16;
            K9 = K17;
            K10 = K18;
            K11 = K19;

            nestedVars.D += 8;
            nestedVars.K += 8;
            C--;
        }

        State[0][0] = H1;
        State[0][1] = H2;
        State[0][2] = H3;
        State[0][3] = H4;
	}
    
    public static final int nhAux16GetBuf(NhAux16Vars parentFp, final int Idx)
	{
        int result = 0;
        
        result = get_UINT32(parentFp.Buf, parentFp.Dx, Idx + parentFp.D);
        
        return result;
	}

	public static final int nhAux16GetKey(NhAux16Vars parentFp, final int Idx)
	{
        int result = 0;
        
        result = get_UINT32(parentFp.NH_Key, parentFp.Kx, Idx + parentFp.K);
        
        return result;
	}
    
	static final void nh_Aux(final byte[] NH_Key, final int Key_Offset, final byte[] Buf,
			final int BufOffset, long[][] State, final int nBytes,
			final int UMAC_OutputLen)
	{
        // The output length sets the stream count: 4 bytes → 1, 8 → 2, 12 → 3, 16 → 4 State words.
        // Any other value leaves State untouched.
        switch (UMAC_OutputLen)
        {
            case 4:
            {
                long[][] ls = new long[1][];
                ls[0] = State[0];
                nh_Aux4(NH_Key, Key_Offset, Buf, BufOffset, ls, nBytes);
                State[0] = ls[0];
            }
            break;
            case 8:
            {
                long[][] ls = new long[1][];
                ls[0] = State[0];
                nh_Aux8(NH_Key, Key_Offset, Buf, BufOffset, ls, nBytes);
                State[0] = ls[0];
            }
            break;
            case 12:
            {
                long[][] ls = new long[1][];
                ls[0] = State[0];
                nh_Aux12(NH_Key, Key_Offset, Buf, BufOffset, ls, nBytes);
                State[0] = ls[0];
            }
            break;
            case 16:
            {
                long[][] ls = new long[1][];
                ls[0] = State[0];
                nh_Aux16(NH_Key, Key_Offset, Buf, BufOffset, ls, nBytes);
                State[0] = ls[0];
            }
            break;
        }
	}

    static final void nh_Transform(TNHContext HC, final byte []Buf, final int BufOffset, int nBytes, final int UMAC_OutputLen)
    {
        long[][] ls = new long[1][];
        ls[0] = HC.State;
        // The key offset is HC.Bytes_Hashed, so data byte n of the message always pairs with key
        // byte n; callers must add the hashed length to Bytes_Hashed afterwards or the next block
        // would reuse the same key bytes.
        nh_Aux(HC.NH_Key, HC.Bytes_Hashed, Buf, BufOffset, ls, nBytes, UMAC_OutputLen);
        HC.State = ls[0];
    }

    static final void nh_Update(TNHContext HC, final byte[] Buf, final int StartIndex, int nBytes, final int UMAC_OutputLen)
    {
        int i = 0, j = 0;

        int ii = 0;

        ii = 0;

        // j is how many bytes already sit in HC.Data, from 0 to 63.
        j = HC.Next_Data_Empty;

        // unsigned comparisons
        if (((j + nBytes) ^ 0x80000000) >= (HASH_BUF_BYTES ^ 0x80000000))
        {
            // Tops up the partial buffer to 64 bytes and hashes it before any data is hashed
            // straight from Buf, which keeps the key offsets in message order.
            if (j != 0)
            {
                i = HASH_BUF_BYTES - j;
                copy_Array(HC.Data, j, Buf, StartIndex, i);
                nh_Transform(HC, HC.Data, 0, HASH_BUF_BYTES, UMAC_OutputLen);
                nBytes -= i;
                HC.Bytes_Hashed += HASH_BUF_BYTES;
                ii += i;
            }

            if ((nBytes ^ 0x80000000) >= (HASH_BUF_BYTES ^ 0x80000000))
            {
                // Rounds down to a multiple of 64: 76 gives 64, leaving 12 bytes for the buffer.
                // Example: j = 40, nBytes = 100 hashes 24+40 buffered, then 64 direct, then
                // buffers 12.
                i = nBytes & ~(HASH_BUF_BYTES - 1);
                nh_Transform(HC, Buf, StartIndex + ii, i, UMAC_OutputLen);
                nBytes -= i;
                HC.Bytes_Hashed += i;
                ii += i;
            }

            j = 0;
        }

        // Whatever is left (below 64 bytes) is appended to the buffer; if the branch above did not
        // run, j is unchanged and the data simply extends the buffer.
        copy_Array(HC.Data, j, Buf, StartIndex + ii, nBytes);
        HC.Next_Data_Empty = j + nBytes;
    }

    static final void nh_Final(TNHContext HC, byte[][] Res, final int UMAC_OutputLen)
    {
        int NH_Len = 0, nBits = 0, i = 0;

        // With nothing buffered and nothing hashed (an empty message), 32 zero bytes are still
        // hashed, so State holds the NH value of a zero block instead of zero.
        if (HC.Next_Data_Empty == 0)
        {
            if (HC.Bytes_Hashed == 0)
            {
                NH_Len = L1_PAD_BOUNDARY;
                clear_Array(HC.Data, 0, NH_Len);
                nh_Transform(HC, HC.Data, 0, NH_Len, UMAC_OutputLen);
            }
        }
        else
        {
            // Rounds the buffered length up to a multiple of 32, e.g. 12 → 32 and 33 → 64; the
            // padding is zero-filled so NH sees whole blocks.
            NH_Len = ((HC.Next_Data_Empty + (L1_PAD_BOUNDARY - 1)) & ~(L1_PAD_BOUNDARY - 1));
            clear_Array(HC.Data, HC.Next_Data_Empty, NH_Len - HC.Next_Data_Empty);
            nh_Transform(HC, HC.Data, 0, NH_Len, UMAC_OutputLen);
            TNHContext ctx = HC;
            TNHContext ctxAlias = HC;
            final int i1 = ctx.Next_Data_Empty;
            // Only the unpadded count is added, so the zero padding does not change the length
            // term added below.
            ctxAlias.Bytes_Hashed += i1;
        }

        // The message length in bits is added to each State word before it is written
        // little-endian into Res[0]; the context is then reset for the next message.
        nBits = HC.Bytes_Hashed << 3;
        for (i = 0; i <= (HC.State != null ? HC.State.length : 0) - 1; i++)
            save_UINT64(Res[0], i, nBits + HC.State[i]);

        nh_Reset(HC);
    }

    static final void nh(TNHContext Ctx, final byte[] Buf, final int BufOffset, final int Padded_Len, final int Unpadded_Len, byte[][] Res, final int UMAC_OutputLen)
    {
        long[] aRes = new long[0];
        int nBits = 0, i = 0;

        // One 64-bit stream per 4 output bytes, as in nh_Aux.
        aRes = (long[]) system.fpc_setlength_dynarr_generic(aRes, new long[(UMAC_OutputLen >>> 2)], false, true);

        // The streams start at the bit length of the unpadded data, while Padded_Len (a multiple
        // of 32) sets how much is hashed; the key offset is always 0.
        nBits = Unpadded_Len << 3;
        for (i = 0; i <= (aRes != null ? aRes.length : 0) - 1; i++)
            aRes[i] = nBits & 0xFFFFFFFFL;

        long[][] ls = new long[1][];
        ls[0] = aRes;
        nh_Aux(Ctx.NH_Key, 0, Buf, BufOffset, ls, Padded_Len, UMAC_OutputLen);
        aRes = ls[0];

        for (i = 0; i <= (aRes != null ? aRes.length : 0) - 1; i++)
            save_UINT64(Res[0], i, aRes[i]);
    }

    static final long poly64(long Cur, final long Key, final long Data)
    {
        long result = 0;

        int key_hi = 0, key_lo = 0, cur_hi = 0, cur_lo = 0,
            x_lo = 0, x_hi = 0;

        long X = 0, T = 0, Res = 0;

        // Splits both operands into 32-bit halves, so Cur*Key = hi*hi*2^64 + cross*2^32 + lo*lo,
        // computed without a 128-bit type.
        key_hi = (int)(Key >>> 32);
        key_lo = (int)Key;

        cur_hi = (int)(Cur >>> 32);
        cur_lo = (int)Cur;

        // Sum of the two cross products; x_hi lands at 2^64, and since 2^64 ≡ 59 modulo p64 it is
        // folded in below as 59*x_hi together with the high product.
        X = mult64(cur_hi, key_lo) + mult64(key_hi, cur_lo);
        x_lo = (int)X;
        x_hi = (int)(X >>> 32);

        Res = (mult64(key_lo, cur_lo) + (59 * ((x_hi & 0xFFFFFFFFL) + mult64(key_hi, cur_hi)))); // P64 = 2^64-59

        // x_lo sits at bit 32. If the 64-bit sum wraps, cmp64 sees Res below T, and the lost 2^64
        // is added back as 59.
        T = ((x_lo & 0xFFFFFFFFL) << 32);

        Res = Res + T;
        if (cmp64(Res, T) < 0)
            Res += 59;

        // Adding Data uses the same carry rule, so the result is Cur*Key + Data modulo p64 but may
        // still be p64 or more; ip_Long does the last subtraction.
        Res = Res + Data;
        if (cmp64(Res, Data) < 0)
            Res += 59;

        result = Res;

        return result;
    }

    static final void poly_Hash(TUHASHContext Ctx, byte[][] Data_In, final int Streams)
    {
        int i = 0;

        for (i = 0; i <= Streams - 1; i++)
            if ((get_UINT64(Data_In[0], i) >>> 32) != 0xFFFFFFFFL)
                Ctx.Poly_Accum[i] = poly64(Ctx.Poly_Accum[i], Ctx.Poly_Key_8[i], get_UINT64(Data_In[0], i));
            else
            {
                Ctx.Poly_Accum[i] = poly64(Ctx.Poly_Accum[i], Ctx.Poly_Key_8[i], p64 - 1);
                Ctx.Poly_Accum[i] = poly64(Ctx.Poly_Accum[i], Ctx.Poly_Key_8[i], get_UINT64(Data_In[0], i) - 59);
            }
    }

    static final long ip_Aux(long t, final long[] ipkp, final int StartIndex, final long data)
    {
        long result = 0;

        // Splits data into four 16-bit pieces, high to low, and multiplies them by key words
        // StartIndex..StartIndex+3; the sum wraps modulo 2^64.
        t = t + (ipkp[StartIndex] * ((int)(data >>> 48) & 0xFFFF));
        t = t + (ipkp[StartIndex + 1] * ((int)(data >>> 32) & 0xFFFF));
        t = t + (ipkp[StartIndex + 2] * ((int)(data >>> 16) & 0xFFFF));
        t = t + (ipkp[StartIndex + 3] * ((int)data & 0xFFFF));

        result = t;

        return result;
    }

    static final int ip_Reduce_P36(final long t)
    {
        int result = 0;

        long Ret = 0;

        // Since 2^36 ≡ 5 modulo p36, the high part is folded in as 5 times its value; for example
        // t = 2^36 gives 0 + 5 = 5. One conditional subtraction follows, and only the low 32 bits
        // are returned.
        Ret = (t & m36) + ((t >>> 36) * 5);
        if (p36 <= Ret)
            Ret = Ret - p36;

        result = (int)Ret;

        return result;
    }

    static final void ip_Short(TUHASHContext Ctx, final byte[] NH_Res, byte[][] Res, final int UMAC_OutputLen)
    {
        long t = 0;
        int i = 0, N = 0;

        // One 32-bit output word per 4 bytes of output, e.g. length 8 gives words 0 and 1.
        N = (UMAC_OutputLen >>> 2) - 1;

        // unsigned loop bound
        for (i = 0; (i ^ 0x80000000) <= (N ^ 0x80000000); i++)
        {
            // NH stream i is read as 64-bit word i of NH_Res and uses IP key words 4i..4i+3.
            t = ip_Aux(0, Ctx.IP_Keys, i << 2, (get_UINT64(NH_Res, i)));

            // The reduced value is XORed with IP_Trans word i and stored big-endian at byte 4i of
            // Res[0].
            store_UINT32_REVERSED(Res[0], i << 2, ip_Reduce_P36(t) ^ get_UINT32(Ctx.IP_Trans, i));
        }
    }

    static final void ip_Long(TUHASHContext Ctx, byte[][] Res, final int Streams)
    {
        int i = 0;
        long t = 0;

        for (i = 0; i <= Streams - 1; i++)
        {
            // The accumulator can still be p64 or more after poly64, so one unsigned subtraction
            // brings it below p64; this updates Poly_Accum in place.
            if (cmp64(Ctx.Poly_Accum[i], p64) >= 0)
                Ctx.Poly_Accum[i] -= p64;

            // Same inner-product, reduction and big-endian store as ip_Short, applied to the
            // polynomial accumulators instead of raw NH output.
            t = ip_Aux(0, Ctx.IP_Keys, (i << 2), (Ctx.Poly_Accum[i]));

            store_UINT32_REVERSED(Res[0], (i << 2), ip_Reduce_P36(t) ^ get_UINT32(Ctx.IP_Trans, i));
        }
    }

    // Key/data cursors shared between an nh_AuxN routine and its accessors
    static final class NhAux4Vars
    {
        byte[] NH_Key;
        byte[] Buf;
        /**
         * Kx and Dx are byte offsets fixed for one call, and K and D are word indices that move
         * ahead 8 words per 32-byte block.
         */
        int K, D, Kx, Dx;
    }

    /**
     * Same cursor layout as NhAux4Vars, used by nh_Aux8 and its two accessors.
     */
    static final class NhAux8Vars
    {
        byte[] NH_Key;
        byte[] Buf;
        int K, D, Kx, Dx;
    }

    /**
     * Same cursor layout, used by nh_Aux12 and its two accessors.
     */
    static final class NhAux12Vars
    {
        byte[] NH_Key;
        byte[] Buf;
        int K, D, Kx, Dx;
    }

    /**
     * Same cursor layout, used by nh_Aux16 and its two accessors.
     */
    static final class NhAux16Vars
    {
        byte[] NH_Key;
        byte[] Buf;
        int K, D, Kx, Dx;
    }

}
