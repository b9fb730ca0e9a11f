/*
 * Provides one process-wide random generator behind static helpers that create, seed, draw from
 * and destroy it. Every public entry point calls sbRndInitOnDemand first, which builds the
 * generator once and seeds it with the static init seed and then the clock. Seeding, generating
 * and randomizing all take the write lock of _SBRndCriticalSection, so only one of them touches
 * _SBRndGlobalRandom at a time. The integer, big-number and string helpers all draw their bytes
 * through sbRndGenerate.
 */
package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.freepascal.rtl.system;

public final class SBRandom  {
    static byte[/*14*/] _SB_RANDOM_INIT_SEED = new byte[14];
    static final String SB_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
    static TElRandom _SBRndGlobalRandom = new TElRandom();
    /**
     * Only its write lock is used, so every call that touches the generator runs alone.
     */
    static ReentrantReadWriteLock _SBRndCriticalSection = new ReentrantReadWriteLock();

    public static final int sbRndTimeSeed(){
        int Result = 0;
        Result = (int) SBUtils.getTickCount();
        return Result;
    }

    public static final void sbRndInit() {
        sbRndCreate();
        sbRndSeed(_SB_RANDOM_INIT_SEED);
        sbRndSeedTime();
    }

    /**
     * The null check is repeated under the global lock so two threads racing here run sbRndInit
     * only once.
     */
    public static final void sbRndInitOnDemand() {
        if (_SBRndGlobalRandom == null) {
            SBUtils.acquireGlobalLock();
            try {
                if (_SBRndGlobalRandom == null) {sbRndInit();}
            } finally { SBUtils.releaseGlobalLock();}
        }
    }

    public static final void sbRndCreate() {
        SBUtils.acquireGlobalLock();
        try {
            // An existing generator is torn down first, so calling this twice replaces both
            // objects rather than leaving an extra registered pair.
            if (_SBRndGlobalRandom != null) sbRndDestroy();
            _SBRndGlobalRandom = new TElRandom();
            SBUtils.registerGlobalObject(_SBRndGlobalRandom);
            _SBRndCriticalSection =  new ReentrantReadWriteLock();
            SBUtils.registerGlobalObject(_SBRndCriticalSection);
        } finally { SBUtils.releaseGlobalLock();}
    }

    public static final void sbRndDestroy() {
        SBUtils.acquireGlobalLock();
        try {
            SBUtils.unregisterGlobalObject(_SBRndCriticalSection);
            // The fields are wrapped in a one-slot array so freeAndNil can replace the reference;
            // each field then takes whatever the helper left in the slot.
            Object[] Temp = new Object[] {_SBRndCriticalSection};
            SBUtils.freeAndNil(Temp);
            _SBRndCriticalSection = (ReentrantReadWriteLock) Temp[0];
            SBUtils.unregisterGlobalObject(_SBRndGlobalRandom);
            Temp = new Object[] {_SBRndGlobalRandom};
            SBUtils.freeAndNil(Temp);
            _SBRndGlobalRandom = (TElRandom) Temp[0];
        } finally { SBUtils.releaseGlobalLock();}
    }

    public static final void sbRndSeed(String Salt) {
        TMessageDigest256 M = new TMessageDigest256();
        TSHA256Context Ctx = new TSHA256Context();
        byte[/*2*/] B1 = new byte[0];
        byte[/*20*/] BinM = new byte[0];
        byte[] Arr = null;
        byte[/*4*/] vA = new byte[0];
        byte[/*8*/] vD = new byte[0];
        int A;
        long D;
        int I;
        int J;
        sbRndInitOnDemand();
        B1 = new byte[2];
        BinM = new byte[20];
        _SBRndCriticalSection.writeLock().lock();
        // The first round hashes a fixed 20-byte block of value 77; later rounds hash the first 20
        // bytes of the previous round's digest, chaining all 16 rounds together.
        SBUtils.fillChar(BinM, 20, (byte) (77), 0);
        Arr = SBStrUtils.strToUTF8(Salt);
        I = 0;
        while (I<=15) {
            {
                A = (int) SBUtils.getTickCount();
                D = System.currentTimeMillis();
                // The four bytes of the tick count are folded pairwise into two bytes, adding a
                // short tick-derived value beside the full tick and clock.
                B1[0] = (byte) ((A>>>24&0xFF) ^ (A&0xFF));
                B1[1] = (byte) ((A>>>16&0xFF) ^ (A>>>8&0xFF));
                SBSHA2.initializeSHA256(Ctx);
                SBSHA2.hashSHA256(Ctx, BinM, 0, 20);
                vA = SBUtils.getByteArrayFromDWordLE(A);
                vD = SBUtils.getByteArrayFromInt64LE(D);
                J = 0;
                // The tick, clock, folded bytes and salt are hashed 1024 times per round; with 16
                // rounds the generator is seeded 16 times with distinct digests.
                while (J<=1023) {
                    {
                        SBSHA2.hashSHA256(Ctx, vA, 0, 4);
                        SBSHA2.hashSHA256(Ctx, vD, 0, 8);
                        SBSHA2.hashSHA256(Ctx, B1, 0, 2);
                        SBSHA2.hashSHA256(Ctx, Arr, 0, (Arr == null) ? 0 : Arr.length);
                    }
                    J++;
                }
                SBSHA2.finalizeSHA256(Ctx).fpcDeepCopy(M);
                BinM = SBUtils.digestToByteArray256(M);
                _SBRndGlobalRandom.seed(BinM);
            }
            I++;
        }
        _SBRndCriticalSection.writeLock().unlock();
    }

    public static final void sbRndSeed(byte[] Buffer) {
        sbRndInitOnDemand();
        _SBRndCriticalSection.writeLock().lock();
        _SBRndGlobalRandom.seed(Buffer);
        _SBRndCriticalSection.writeLock().unlock();
    }

    public static final void sbRndSeedTime() {
        byte[] A = null;
        int C;
        double D;
        sbRndInitOnDemand();
        A = SBUtils.getByteArrayFromInt64LE(System.currentTimeMillis());
        sbRndSeed(A);
    }

    public static final void sbRndGenerate(byte[] Buffer, int Size) {
        sbRndInitOnDemand();
        _SBRndCriticalSection.writeLock().lock();
        _SBRndGlobalRandom.generate(Buffer, Size);
        _SBRndCriticalSection.writeLock().unlock();
    }

    public static final void sbRndGenerate(byte[] Buffer, int Offset, int Count) {
        sbRndInitOnDemand();
        _SBRndCriticalSection.writeLock().lock();
        _SBRndGlobalRandom.generate(Buffer, Offset, Count);
        _SBRndCriticalSection.writeLock().unlock();
    }

    public static final int sbRndGenerate(int UpperBound) {
        byte[] Buf =  new byte[0];
        int Result = 0;
        Buf = new byte[4];
        sbRndGenerate(Buf, 4);
        Result = SBUtils.getUInt32(Buf, 0);
        // Both operands are widened to unsigned 32-bit before the remainder, so a raw value of
        // 0xFFFFFFFF with UpperBound 10 yields 4294967295 % 10 = 5; an UpperBound of 0 returns the
        // raw 32-bit value.
        if (UpperBound!= 0) Result = (int)((long)(((long)(Result)&0xFFFFFFFFL) % ((long)(UpperBound)&0xFFFFFFFFL)));
        return Result;
    }

    public static final void sbRndGenerateLInt(TLInt A, int Bytes) {
        int I1;
        long Tm;
        // One extra digit is reserved for the leftover bytes; for Bytes = 10 this gives Length 3,
        // two full random digits and a last digit holding two random bytes.
        A.Length = 1+(Bytes>>>2);
        // Length above 768 is refused, which happens once Bytes reaches 3072.
        if (A.Length > 768) throw rethrowUnchecked(new EElMathException("Number too large"));
        for (I1 = 1; I1 <= A.Length-1; I1++) {
            A.Digits[I1-1] = 0;
            // Each sbRndGenerate(256) call gives a value from 0 to 255, placed in turn at bit
            // offsets 0, 8, 16 and 24 of the digit.
            Tm = (sbRndGenerate(256)&0xFFFFFFFFL);
            A.Digits[I1-1] = (int) ((long)(A.Digits[I1-1])&0xFFFFFFFFL | Tm);
            Tm = (sbRndGenerate(256)&0xFFFFFFFFL);
            A.Digits[I1-1] = (int) ((long)(A.Digits[I1-1])&0xFFFFFFFFL | Tm << 8);
            Tm = (sbRndGenerate(256)&0xFFFFFFFFL);
            A.Digits[I1-1] = (int) ((long)(A.Digits[I1-1])&0xFFFFFFFFL | Tm << 16);
            Tm = (sbRndGenerate(256)&0xFFFFFFFFL);
            A.Digits[I1-1] = (int) ((long)(A.Digits[I1-1])&0xFFFFFFFFL | Tm << 24);
        }
        A.Digits[A.Length-1] = 0;
        for (I1 = 1; I1 <= Bytes%4; I1++) {
            Tm = (sbRndGenerate(256)&0xFFFFFFFFL);
            A.Digits[A.Length-1] = (int) ((long)(A.Digits[A.Length-1])&0xFFFFFFFFL | Tm << (I1-1 << 3));
        }
        // When Bytes is a multiple of four the reserved last digit got no bytes, so it is dropped;
        // Bytes = 8 ends with Length 2.
        if (Bytes%4 == 0)  A.Length = A.Length-1;
    }

    public static final void sbRndRandomize(byte[] Seed) {
        sbRndInitOnDemand();
        _SBRndCriticalSection.writeLock().lock();
        _SBRndGlobalRandom.randomize(Seed);
        _SBRndCriticalSection.writeLock().unlock();
    }

    public static final String sbRndString(int Len) {
        String Result = "";
        Result = sbRndString(Len, SB_ALPHABET);
        return Result;
    }

    public static final String sbRndString(int Len, String Alphabet) {
        String Result = "";
        byte[] Buf = new byte[0];
        int I;
        int ALen;
        StringBuilder Res = null;
        I = 0;
        byte[][] BufHolder = new byte[][] {Buf};
        // The byte buffer is sized through a holder array so setLength can replace it, then read
        // back before random bytes are drawn into it.
        SBUtils.setLength(BufHolder, Len);
        Buf = BufHolder[0];
        sbRndGenerate(Buf, 0, Len);
        ALen = ((Alphabet == null) ? 0 : Alphabet.length());
        Res = new StringBuilder();
        for (I = 0; I <= Len-1; I++) {
            // The added 1 and subtracted 1 cancel, so each character is Alphabet[byte % ALen]; a
            // byte of 200 with the 62-character default alphabet picks index 14, 'o'. An empty
            // alphabet with Len above zero divides by zero here.
            Res.append(Alphabet.charAt(1+((0xFF&Buf[I])%ALen) - 1));
        }
        Result = Res.toString();
        return Result;
    }

    // Throws the given exception without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static  {
        system.fpc_tcon_byte_array_from_string("",  _SB_RANDOM_INIT_SEED, 0, 14);
    }
}
