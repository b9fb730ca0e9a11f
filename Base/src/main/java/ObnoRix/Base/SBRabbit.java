/*
 * Implements a keyed stream cipher over eight 32-bit state words X, eight 32-bit counters C and a
 * one-bit carry. Each context holds two instances: a working instance and a master instance.
 * rabbit_Init expands a 16-byte key into X and C, runs four rounds of counter step plus state
 * step, folds X into C and saves the result as the master. rabbit_IVInit must follow: it restores
 * the master, XORs IV-derived words into C and runs four more rounds. rabbit_Cipher then runs one
 * round per 16-byte block and XORs 16 bytes taken from X into the data, so one call both encrypts
 * and decrypts.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public final class SBRabbit {

	/**
	 * WORDSIZE is 2^32 and WORDMASK is 2^32-1, held as longs so that sums of unsigned 32-bit words
	 * can be formed without overflow and then cut back to 32 bits.
	 */
	static long WORDSIZE, WORDMASK;
	/**
	 * Eight constants added to the counters on every counter step, filled once by the static block
	 * below.
	 */
	static int[] rabbitCounterSystem = new int[8];
	
	static {
		WORDSIZE = 4294967296l;
		WORDMASK = 4294967295l;
		system.fpc_tcon_cardinal_array_from_string("\u4d34\ud34d"
                +"\ud34d\u34d3"
                +"\u34d3\u4d34"
                +"\u4d34\ud34d"
                +"\ud34d\u34d3"
                +"\u34d3\u4d34"
                +"\u4d34\ud34d"
                +"\ud34d\u34d3", rabbitCounterSystem, 0, 8);
	}
	
	public static final void rabbit_Init(Rabbit_Context Context, byte[] Key) {
		try {
			TSBRabbitRabbitInitVars nestedVars = new TSBRabbitRabbitInitVars();
			short i = (short)0;
			
			// A null key counts as length 0, so it is rejected with the same exception as any
			// other length.
			if ((Key != null ? Key.length : 0) == (16)) {
				SBUtils.intCheckA();
				
				/* extension of the key to fill the 8 16-bit partial keys (0..7) */
				for( i = 0 ; i <= 8 - 1 ; ++i )  
					Context.Rabbit.K[i] = 256 * (Key[( ( i << 1 ) + 1 )] & 255) + (Key[( ( i << 1 ) )] & 255);
				// Each K[i] above is the little-endian pair Key[2i], Key[2i+1], so bytes 0x01,
				// 0x02 give K[0] = 0x0201. Carry is cleared so the first counter step starts
				// without a leftover carry.
				Context.Rabbit.Carry = 0;
				
				/* initialisation */			
				keyInit(nestedVars, Context.Rabbit);
				
				/* iterate the system four times */
				for( i = 1 ; i <= 4 ; ++i )  {
					// Counters are stepped before the state in every round, because the state step
					// reads the fresh C values.
					_Rabbit_CounterSystem(Context.Rabbit);
					_Rabbit_NextState(Context.Rabbit);
				}
				/* modify the counters */
				for( i = 0 ; i <= 8 - 1 ; ++i )  
					Context.Rabbit.C[i] = Context.Rabbit.C[i] ^ Context.Rabbit.X[(i + 4) % 8];
				/* copy working instance to master instance */
				for( i = 0 ; i <= 8 - 1 ; ++i )  {
					// The master keeps the post-key state, so each IV setup can restart from it
					// without expanding the key again.
					Context.Rabbit_Master.X[i] = Context.Rabbit.X[i];
					Context.Rabbit_Master.C[i] = Context.Rabbit.C[i];
				}
				Context.Rabbit_Master.Carry = (byte)(Context.Rabbit.Carry & 255);
			} else
				throw new Exception("Key must be 16-bytes!");
		} catch (Throwable undeclared) {
			// Passes the checked Exception on unchanged as an unchecked throw, so callers get the
			// original exception without a throws clause.
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Builds each word from two 16-bit K values, high:low, with indices mod 8. Even j: X[j] =
	 * K[j+1]:K[j] and C[j] = K[j+4]:K[j+5]. Odd j: X[j] = K[j+5]:K[j+4] and C[j] = K[j]:K[j+1].
	 * For example, j=0 gives X[0] = K[1]<<16 | K[0]. Each K fits in 16 bits, so the OR never mixes
	 * the halves.
	 */
	public static final void keyInit(TSBRabbitRabbitInitVars parentFrame, Rabbit_Instance rabbit) {
		short j = (short)0;
		
		for( j = 0 ; j <= 8 - 1 ; ++j )  
			if( j % 2 != 1 )
			{ /* even entries */
				rabbit.X[j] = (int)((rabbit.K[(j + 1) % 8] << 16 | rabbit.K[j]) & WORDMASK);
				rabbit.C[j] = (int)((rabbit.K[(j + 4) % 8] << 16 | rabbit.K[(j + 5) % 8]) & WORDMASK);
			} else
			{ /* odd entries */
				rabbit.X[j] = (int)((rabbit.K[(j + 5) % 8] << 16 | rabbit.K[(j + 4) % 8]) & WORDMASK);
				rabbit.C[j] = (int)((rabbit.K[j] << 16 | rabbit.K[(j + 1) % 8]) & WORDMASK);
			}
	}
	
	public static final void rabbit_IVInit(Rabbit_Context Context, byte[] IV_Key) {
		try {
			TSBRabbitRabbitIVInitVars nestedVars = new TSBRabbitRabbitIVInitVars();
			short i = (short)0;
			
			if ((IV_Key != null ? IV_Key.length : 0) == ( 16))
			{
				/* copy the master instance to the working instance */		
				for( i = 0 ; i <= 8 - 1 ; ++i )  {
					Context.Rabbit.X[i] = Context.Rabbit_Master.X[i];
					Context.Rabbit.C[i] = Context.Rabbit_Master.C[i];
				}
				// The carry is restored along with X and C, so every IV setup from the same master
				// starts from an identical state.
				Context.Rabbit.Carry = (byte)(Context.Rabbit_Master.Carry & 255);
				/* This instance is now similar to the instance obtained at the end of the key setup.
				   We now modify the counters by XORing words built from the first 8 IV bytes. */
				keyIVInit(nestedVars, Context.Rabbit, IV_Key);
				/* iterate the system four times */
				for( i = 1 ; i <= 4 ; ++i )  {
					_Rabbit_CounterSystem(Context.Rabbit);
					_Rabbit_NextState(Context.Rabbit);
				}
			} else
				throw new Exception("IV-Key must be 16-bytes!");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Reads only IV[0..7], each group little-endian. C0 and C4 take bytes 0-3, C1 and C5 take
	 * bytes 2,3,6,7, C2 and C6 take bytes 4-7, and C3 and C7 take bytes 0,1,4,5. IV must hold at
	 * least 8 bytes.
	 */
	public static final void keyIVInit(TSBRabbitRabbitIVInitVars parentFrame, Rabbit_Instance rabbit, byte[] IV) {
		rabbit.C[0] = rabbit.C[0] ^ ((IV[1] & 255) << 8 | IV[0] & 255 | (IV[2] & 255) << 16 | (IV[3] & 255) << 24);
		rabbit.C[1] = rabbit.C[1] ^ ((IV[3] & 255) << 8 | IV[2] & 255 | (IV[6] & 255) << 16 | (IV[7] & 255) << 24);
		rabbit.C[2] = rabbit.C[2] ^ ((IV[5] & 255) << 8 | IV[4] & 255 | (IV[6] & 255) << 16 | (IV[7] & 255) << 24);
		rabbit.C[3] = rabbit.C[3] ^ ((IV[1] & 255) << 8 | IV[0] & 255 | (IV[4] & 255) << 16 | (IV[5] & 255) << 24);
		rabbit.C[4] = rabbit.C[4] ^ ((IV[1] & 255) << 8 | IV[0] & 255 | (IV[2] & 255) << 16 | (IV[3] & 255) << 24);
		rabbit.C[5] = rabbit.C[5] ^ ((IV[3] & 255) << 8 | IV[2] & 255 | (IV[6] & 255) << 16 | (IV[7] & 255) << 24);
		rabbit.C[6] = rabbit.C[6] ^ ((IV[5] & 255) << 8 | IV[4] & 255 | (IV[6] & 255) << 16 | (IV[7] & 255) << 24);
		rabbit.C[7] = rabbit.C[7] ^ ((IV[1] & 255) << 8 | IV[0] & 255 | (IV[4] & 255) << 16 | (IV[5] & 255) << 24);
	}
	
	public static final void rabbit_Cipher(Rabbit_Context Context, byte[] Src,
			byte[][] Dst) {
		try {
			TSBRabbitRabbitCipherVars nestedVars = new TSBRabbitRabbitCipherVars();
			int Len = 0;
			int i = 0;
			
			SBUtils.intCheckB();
			// Dst is a one-slot holder so the array can be handed back. Dst itself must be
			// non-null, but a null Dst[0] counts as length 0, and two empty inputs pass with no
			// rounds run.
			if ((Src != null ? Src.length : 0) == (Dst[0] != null ? Dst[0].length : 0))
			{
				// No partial blocks are allowed: 32 bytes run two rounds, while 40 bytes are
				// rejected.
				if ( (Dst[0] != null ? Dst[0].length : 0) % 16 == 0 )
				{
					Len = (Dst[0] != null ? Dst[0].length : 0);
					/* process the data in 16-byte blocks */
					for( i = 1 ; i <= Len >>> 4 ; ++i )  
					{
						/* iterate the system */
						_Rabbit_CounterSystem(Context.Rabbit);
						// There is one round per block, so the keystream advances 16 bytes per
						// block and carries on across calls on the same context.
						_Rabbit_NextState(Context.Rabbit);
						/* extract the pseudo-random bytes and XOR with plaintext bytes */
						
						{
							byte[][] localDst0 = new byte[1][];
							system.fpc_initialize_array_dynarr(localDst0, 0);
							localDst0[0] = Dst[0];
							extract(
									nestedVars, 
									Context.Rabbit,
									Src, 
									localDst0,
									( ( i - 1 ) << 4 ));
							Dst[0] = localDst0[0];
						}
					}
				} else
					throw new Exception("Destination data vector must have length based on 16!");	
			} else 
				throw new Exception("Source and Destination data vectors must have the same size!");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Each 16-bit keystream word is one half of an X word XOR a half of another, written low byte
	 * first. If X[0] has low half 0x1234 and X[5] has high half 0x00FF, the word is 0x12CB, so
	 * Src[Start] is XORed with 0xCB and Src[Start+1] with 0x12. Each output byte depends only on
	 * the input byte at the same index, so Src and Dst[0] may be one array.
	 */
	public static final void extract(TSBRabbitRabbitCipherVars parentFrame, Rabbit_Instance rabbit,
			byte[] Src, byte[][] Dst, int Start) {
		// No >>> 8 is applied for the even bytes, and the byte cast drops everything above the low
		// 8 bits.
		Dst[0][Start] = (byte)((rabbit.X[5] >>> 16 ^ rabbit.X[0] & 65535) ^ Src[Start] & 255);
		Dst[0][(Start + 1)] = (byte)((rabbit.X[5] >>> 16 ^ rabbit.X[0] & 65535) >>> 8 & 255 ^ Src[(Start + 1)] & 255);
		Dst[0][(Start + 2)] = (byte)((rabbit.X[3] & 65535 ^ rabbit.X[0] >>> 16) ^ Src[(Start + 2)] & 255);
		Dst[0][(Start + 3)] = (byte)((rabbit.X[3] & 65535 ^ rabbit.X[0] >>> 16) >>> 8 & 255 ^ Src[(Start + 3)] & 255);
		Dst[0][(Start + 4)] = (byte)((rabbit.X[7] >>> 16 ^ rabbit.X[2] & 65535) ^ Src[(Start + 4)] & 255);
		Dst[0][(Start + 5)] = (byte)((rabbit.X[7] >>> 16 ^ rabbit.X[2] & 65535) >>> 8 & 255 ^ Src[(Start + 5)] & 255);
		Dst[0][(Start + 6)] = (byte)((rabbit.X[5] & 65535 ^ rabbit.X[2] >>> 16) ^ Src[(Start + 6)] & 255);
		Dst[0][(Start + 7)] = (byte)((rabbit.X[5] & 65535 ^ rabbit.X[2] >>> 16) >>> 8 & 255 ^ Src[(Start + 7)] & 255);
		Dst[0][(Start + 8)] = (byte)((rabbit.X[1] >>> 16 ^ rabbit.X[4] & 65535) ^ Src[(Start + 8)] & 255);
		Dst[0][(Start + 9)] = (byte)((rabbit.X[1] >>> 16 ^ rabbit.X[4] & 65535) >>> 8 & 255 ^ Src[(Start + 9)] & 255);
		Dst[0][(Start + 10)] = (byte)((rabbit.X[7] & 65535 ^ rabbit.X[4] >>> 16) ^ Src[(Start + 10)] & 255);
		Dst[0][(Start + 11)] = (byte)((rabbit.X[7] & 65535 ^ rabbit.X[4] >>> 16) >>> 8 & 255 ^ Src[(Start + 11)] & 255);
		Dst[0][(Start + 12)] = (byte)((rabbit.X[3] >>> 16 ^ rabbit.X[6] & 65535) ^ Src[(Start + 12)] & 255);
		Dst[0][(Start + 13)] = (byte)((rabbit.X[3] >>> 16 ^ rabbit.X[6] & 65535) >>> 8 & 255 ^ Src[(Start + 13)] & 255);
		Dst[0][(Start + 14)] = (byte)((rabbit.X[1] & 65535 ^ rabbit.X[6] >>> 16) ^ Src[(Start + 14)] & 255);
		Dst[0][(Start + 15)] = (byte)((rabbit.X[1] & 65535 ^ rabbit.X[6] >>> 16) >>> 8 & 255 ^ Src[(Start + 15)] & 255);
	}
	
	
	/**
	 * C[j] = A[j] + C[j] + carry mod 2^32, with the carry rippling from j=0 to 7 and on into the
	 * next call. If C = 0xFFFFFFFF, A = 1 and carry = 0, then Temp = 2^32, so the carry becomes 1
	 * and C becomes 0.
	 */
	static final void _Rabbit_CounterSystem(Rabbit_Instance R) {
	    long Temp = 0;
		short j = (short)0;
		
		for( j = 0 ; j <= 8 - 1 ; ++j )  
		{
			// The masks read both ints as unsigned, so the sum stays below 2^33 and fits in the
			// long.
			Temp = (rabbitCounterSystem[j] & 4294967295l) + (R.C[j] & 4294967295l) + (R.Carry & 255);
			/* unsigned comparison: no carry while Temp < WORDSIZE */
			if( (WORDSIZE ^ 0x8000000000000000L) > (Temp ^ 0x8000000000000000L) )
				R.Carry = 0;
			else
				R.Carry = 1;
			R.C[j] = (int)(Temp &  WORDMASK);
		}
	}


	/**
	 * All eight G values are computed from the old X and C before any X changes, because each new
	 * X reads G values of its neighbours. With indices mod 8, even j gives G[j] + rotl(G[j-1],16)
	 * + rotl(G[j-2],16), and odd j gives G[j] + rotl(G[j-1],8) + G[j-2].
	 */
	static final void _Rabbit_NextState(Rabbit_Instance R) {
		TSBRabbitRabbitNextStateVars nestedVars = new TSBRabbitRabbitNextStateVars();
		int[] G = new int[(7 + 1)];
		int j = 0;
		
		for( j = 0 ; j <= 7 ; ++j )  
		{
			G[j] = g_Function(
					nestedVars, 
					R.X[j],
					R.C[j]);
		}
		// Three unsigned 32-bit terms sum to less than 2^34, and the int cast keeps the low 32
		// bits.
		R.X[0] = (int)system.fpc_mod_qword(WORDSIZE, (G[0] & 4294967295l) + (rrl(
				nestedVars, 
				(G[7]),
				(byte)16) & 4294967295l) + (rrl(
						nestedVars, 
						(G[6]),
						(byte)16) & 4294967295l));
		R.X[1] = (int)system.fpc_mod_qword(WORDSIZE, (G[1] & 4294967295l) + (rrl(
				nestedVars, 
				(G[0]),
				(byte)8) & 4294967295l) + (G[7] & 4294967295l));
		R.X[2] = (int)system.fpc_mod_qword(WORDSIZE, (G[2] & 4294967295l) + (rrl(
				nestedVars, 
				(G[1]),
				(byte)16) & 4294967295l) + (rrl(
						nestedVars, 
						(G[0]),
						(byte)16) & 4294967295l));
		R.X[3] = (int)system.fpc_mod_qword(WORDSIZE, (G[3] & 4294967295l) + (rrl(
				nestedVars, 
				(G[2]),
				(byte)8) & 4294967295l) + (G[1] & 4294967295l));
		R.X[4] = (int)system.fpc_mod_qword(WORDSIZE, (G[4] & 4294967295l) + (rrl(
				nestedVars, 
				(G[3]),
				(byte)16) & 4294967295l) + (rrl(
						nestedVars, 
						(G[2]),
						(byte)16) & 4294967295l));
		R.X[5] = (int)system.fpc_mod_qword(WORDSIZE, (G[5] & 4294967295l) + (rrl(
				nestedVars, 
				(G[4]),
				(byte)8) & 4294967295l) + (G[3] & 4294967295l));
		R.X[6] = (int)system.fpc_mod_qword(WORDSIZE, (G[6] & 4294967295l) + (rrl(
				nestedVars, 
				(G[5]),
				(byte)16) & 4294967295l) + (rrl(
						nestedVars, 
						(G[4]),
						(byte)16) & 4294967295l));
		R.X[7] = (int)system.fpc_mod_qword(WORDSIZE, (G[7] & 4294967295l) + (rrl(
				nestedVars, 
				(G[6]),
				(byte)8) & 4294967295l) + (G[5] & 4294967295l));
	}
	
	/**
	 * Squares (U+V) mod 2^32 into 64 bits and returns the high word XOR the low word. If U+V =
	 * 0x10000, the square is 2^32, giving high 1, low 0 and a result of 1. The long product wraps,
	 * but its 64 bits equal those of the unsigned square.
	 */
	public static final int g_Function(TSBRabbitRabbitNextStateVars parentFrame, int U, int V) {		
		long Sq = 0;
		
		Sq = system.fpc_mod_qword(WORDSIZE,((U) & 4294967295l) + ((V) & 4294967295l));
		Sq *= Sq;
		// The logical shift keeps the high word from being sign-extended.
		U = (int)(WORDMASK & Sq >>> 32);
		V = (int)(Sq &  WORDMASK);
		return V ^ U;
	}
	
	/**
	 * Rotates X left by b bits, where b is 8 or 16 here, so rrl(0x12345678, 8) = 0x34567812. Java
	 * masks shift counts to 5 bits, so b = 0 returns X | X = X.
	 */
	public static final int rrl(TSBRabbitRabbitNextStateVars parentFrame, int X,
			byte b) {
		short Shift = (short)(b & 255);
		return X << Shift | X >>> 32 - Shift;
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and converts nothing. The RuntimeException return type lets
		// callers write throw rethrow(x), although this method never returns normally.
		throw (T) thrown;
	}
}
