package ObnoRix.Base;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-128 on a key schedule held as 44 words (FIPS 197, section 5.2), as SBUMAC keeps its keys.
 * The block encryption is handed on to BouncyCastle with the cipher key, which is the first four
 * words of the schedule.
 */
public final class SBAES {
	static final int[] SBox = new int[256];

	static {
		// S(x) is the affine map of the inverse of x in GF(2^8) (FIPS 197, 5.1.1)
		for (int x = 0; x < 256; x++) {
			int inv = 0;
			for (int y = 1; y < 256 && x != 0; y++)
				if (gmul(x, y) == 1) {
					inv = y;
					break;
				}
			int s = inv;
			for (int r = 1; r <= 4; r++)
				s ^= ((inv << r) | (inv >>> (8 - r))) & 0xff;
			SBox[x] = s ^ 0x63;
		}
	}

	static int gmul(int a, int b) {
		int p = 0;
		for (int i = 0; i < 8; i++) {
			if ((b & 1) != 0)
				p ^= a;
			a = (a & 0x80) != 0 ? ((a << 1) ^ 0x11b) : a << 1;
			b >>>= 1;
		}
		return p;
	}

	static int subWord(int w) {
		return (SBox[w >>> 24] << 24) | (SBox[(w >>> 16) & 0xff] << 16) | (SBox[(w >>> 8) & 0xff] << 8) | SBox[w & 0xff];
	}

	/** Expands the 16-byte Key into the 44 big-endian words of ExpandedKey. */
	public static final void expandKeyForEncryption128(byte[] Key, int[] ExpandedKey) {
		int rcon = 1;
		for (int i = 0; i < 4; i++)
			ExpandedKey[i] = ((Key[4 * i] & 0xff) << 24) | ((Key[4 * i + 1] & 0xff) << 16) | ((Key[4 * i + 2] & 0xff) << 8) | (Key[4 * i + 3] & 0xff);
		for (int i = 4; i < 44; i++) {
			int t = ExpandedKey[i - 1];
			if (i % 4 == 0) {
				t = subWord((t << 8) | (t >>> 24)) ^ (rcon << 24);
				rcon = gmul(rcon, 2);
			}
			ExpandedKey[i] = ExpandedKey[i - 4] ^ t;
		}
	}

	/** Encrypts the 16-byte block InBuf into OutBuf under the schedule ExpandedKey. */
	public static final void encrypt128(byte[] InBuf, int[] ExpandedKey, byte[] OutBuf) {
		byte[] Key = new byte[16];
		for (int i = 0; i < 16; i++)
			Key[i] = (byte) (ExpandedKey[i >>> 2] >>> (24 - ((i & 3) << 3)));
		org.bouncycastle.crypto.BlockCipher Engine = AESEngine.newInstance();
		Engine.init(true, new KeyParameter(Key));
		Engine.processBlock(InBuf, 0, OutBuf, 0);
	}
}
