/*
 * Provides fixed cipher suite tables for SSL 2, SSL 3 and TLS, plus a few static helpers. Each
 * protocol has its own set of parallel arrays whose lengths all match that set's suite index
 * array, so one position describes one suite across every array of the set. Adding, removing or
 * moving a suite therefore means editing every array of the set at the same position. The suite
 * index arrays link the sets: SSL 3 position 21 and TLS position 24 both hold index 25, code byte
 * 0x2F, AES128, key 16, IV 16 and hash 20. setLength resizes an array held in slot 0 of a
 * one-element holder.
 */
package ObnoRix.SSLClient;

import java.util.Date;

import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;

/**
 * The unit of the TLS client: its cipher suite tables and helpers.
 *
 * The tables are indexed by table position; SSL2Suites, SSL3Suites and TLS1Suites give each entry's
 * suite index, the index that TElSSLClass.getCipherSuite(short)/setCipherSuite enable and order suites
 * by (0 is no suite, 1 to 229 are the TLS suites in the order of TLS1Suites, 230 is the SSL 2 suite
 * RC2-128-CBC with MD5, which has no SSL 3/TLS counterpart; the other SSL 2 and the SSL 3 suites share the
 * index of the SSL 3/TLS suite with the same cipher and key exchange). The suite codes, algorithms and
 * sizes are those of the IANA TLS Cipher Suite registry and the RFCs that define the suites (RFC 5246,
 * 4279, 4492, 5054, 5289, 5487, 5932, 6367, 7905, 4132, 4162, 5469); SSL 2 codes are those of the SSL 2
 * specification. Key and IV sizes are in bytes (for AEAD ciphers the IV is the implicit part of the
 * nonce); hash sizes are the MAC key and MAC sizes (0 for AEAD ciphers, whose MAC is the cipher's tag).
 * TElSSLClient.open takes SSL3SuitesHashSizes[0..24] and TLS1SuitesKeySizes[0..36] from
 * SBUtils.getC4/getC3 where those give a value (they came without values: the sizes here stay).
 */
public class SBSSLClient
{
	/** The size of the largest MAC of a suite (HMAC-SHA-512). */
	public static final int TLS1MaxDigestSize = 64;

	/** The record content type bytes, by TSSL3ContentType ordinal (ctUnknown has none: 255). */
	public static final byte[] SSL3ContentTypes = { 20, 21, 22, 23, 24, (byte) 255 };

	/** The handshake message type bytes, by TSSL3HandshakeType ordinal. */
	public static final byte[] SSL3HandshakeTypes = { 0, 1, 2, 11, 12, 13, 14, 15, 16, 20, 21, 22, 3, 4 };

	// ---- the 229 TLS suites

	public static final short[] TLS1Suites = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
		17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
		33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
		49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
		65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
		81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96,
		97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112,
		113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128,
		129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144,
		145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160,
		161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 176,
		177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192,
		193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208,
		209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224,
		225, 226, 227, 228, 229
	};

	/**
	 * Pairs with TLS1SuitesSeconds at the same position. Position 0 gives 0x00 then 0x01, position
	 * 121 gives 0xC0 then 0x01, and position 228 gives 0xCC then 0xAE. Positions 0 to 120 hold
	 * 0x00, 121 to 221 hold 0xC0, and 222 to 228 hold 0xCC. Java bytes are signed, so (byte) 0xC0
	 * is stored as -64 and (byte) 0xCC as -52. A comparison with bytes read from the wire must
	 * compare byte to byte or mask both sides with 0xFF.
	 */
	public static final byte[] TLS1SuitesFirsts = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0,
		(byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC,
		(byte) 0xCC
	};

	/**
	 * Within each first-byte block the values ascend when read as unsigned. They start again at
	 * 0x01 where TLS1SuitesFirsts switches to 0xC0: position 120 holds 0xC5 and position 121 holds
	 * 0x01. The values are not contiguous (position 6 is 0x07, position 7 is 0x09), so the
	 * position of a code cannot be computed from the code itself. Entries above 0x7F carry the
	 * (byte) cast and are negative in Java.
	 */
	public static final byte[] TLS1SuitesSeconds = {
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x09, 0x0A, 0x0C, 0x0D, 0x0F,
		0x10, 0x12, 0x13, 0x15, 0x16, 0x17, 0x18, 0x1A, 0x1B, 0x2C, 0x2D, 0x2E,
		0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A,
		0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46,
		0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88,
		(byte) 0x89, (byte) 0x8A, (byte) 0x8B, (byte) 0x8C, (byte) 0x8D, (byte) 0x8E, (byte) 0x8F, (byte) 0x90, (byte) 0x91, (byte) 0x92, (byte) 0x93, (byte) 0x94,
		(byte) 0x95, (byte) 0x96, (byte) 0x97, (byte) 0x98, (byte) 0x99, (byte) 0x9A, (byte) 0x9B, (byte) 0x9C, (byte) 0x9D, (byte) 0x9E, (byte) 0x9F, (byte) 0xA0,
		(byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xA9, (byte) 0xAA, (byte) 0xAB, (byte) 0xAC,
		(byte) 0xAD, (byte) 0xAE, (byte) 0xAF, (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5, (byte) 0xB6, (byte) 0xB7, (byte) 0xB8,
		(byte) 0xB9, (byte) 0xBA, (byte) 0xBB, (byte) 0xBC, (byte) 0xBD, (byte) 0xBE, (byte) 0xBF, (byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4,
		(byte) 0xC5, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B,
		0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17,
		0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23,
		0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F,
		0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B,
		0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7C, 0x7D,
		0x7E, 0x7F, (byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88, (byte) 0x89,
		(byte) 0x8A, (byte) 0x8B, (byte) 0x8C, (byte) 0x8D, (byte) 0x8E, (byte) 0x8F, (byte) 0x90, (byte) 0x91, (byte) 0x92, (byte) 0x93, (byte) 0x94, (byte) 0x95,
		(byte) 0x96, (byte) 0x97, (byte) 0x98, (byte) 0x99, (byte) 0x9A, (byte) 0x9B, (byte) 0xA8, (byte) 0xA9, (byte) 0xAA, (byte) 0xAB, (byte) 0xAC, (byte) 0xAD,
		(byte) 0xAE
	};

	/**
	 * One cipher per position, four per line, so position = 4 × line (counted from zero inside the
	 * initializer) + column. The eaNULL positions, e.g. 0, 1, 21 to 23 and 36, carry key size 0
	 * and IV size 0. The GCM and eaChaCha20Poly1305 positions are exactly the ones whose hash size
	 * is 0: 79 to 96, 163 to 170, 188 to 213 and 222 to 228. Example: position 79 is eaAES128GCM
	 * with digest daSHA256, hash 0, key 16 and IV 4.
	 */
	public static final TSBEncryptAlgorithm[] TLS1SuitesEncryptions = {
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC4,
		TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC2, TSBEncryptAlgorithm.eaIDEA, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaNULL,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256,
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaSeed, TSBEncryptAlgorithm.eaSeed, TSBEncryptAlgorithm.eaSeed,
		TSBEncryptAlgorithm.eaSeed, TSBEncryptAlgorithm.eaSeed, TSBEncryptAlgorithm.eaSeed, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM, TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM, TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM, TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM, TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL,
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL,
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL,
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaRC4,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL,
		TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256,
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.ea3DES,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.ea3DES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM, TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM,
		TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaAES128GCM, TSBEncryptAlgorithm.eaAES256GCM, TSBEncryptAlgorithm.eaRC4,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaNULL,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM,
		TSBEncryptAlgorithm.eaCamellia128GCM, TSBEncryptAlgorithm.eaCamellia256GCM, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaChaCha20Poly1305, TSBEncryptAlgorithm.eaChaCha20Poly1305,
		TSBEncryptAlgorithm.eaChaCha20Poly1305, TSBEncryptAlgorithm.eaChaCha20Poly1305, TSBEncryptAlgorithm.eaChaCha20Poly1305, TSBEncryptAlgorithm.eaChaCha20Poly1305,
		TSBEncryptAlgorithm.eaChaCha20Poly1305
	};

	/**
	 * Read with TLS1SuitesHashSizes, positions with a MAC show the digest's output length.
	 * Position 0 is daMD5 with 16, position 1 is daSHA with 20, position 36 is daSHA256 with 32,
	 * and position 98 is daSHA384 with 48. At the GCM and ChaCha20Poly1305 positions a digest is
	 * still listed but the hash size is 0, e.g. position 79 is daSHA256 with 0 and position 80 is
	 * daSHA384 with 0. The first 21 positions match SSL3SuitesDigests entry for entry.
	 */
	public static final TSBDigestAlgorithm[] TLS1SuitesDigests = {
		TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daMD5,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA384, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256, TSBDigestAlgorithm.daSHA256,
		TSBDigestAlgorithm.daSHA256
	};

	/**
	 * Laid out three per line, unlike most of the other tables, so line counts do not map to
	 * positions the same way. Each entry pairs with TLS1SuitesSignatures at the same position.
	 * Position 9 is kaDH with saDSA, position 11 is kaDH with saRSA, position 17 is kaDHanon with
	 * saAnonymous, position 21 is kaPSK with saAnonymous, and position 121 is kaECDH_ECDSA with
	 * saECDSA. The last seven positions, 222 to 228, run kaECDHE_RSA, kaECDHE_ECDSA, kaDHE, kaPSK,
	 * kaECDHE_PSK, kaDHEPSK and kaRSAPSK.
	 */
	public static final TSBKeyExchangeAlgorithm[] TLS1SuitesExchanges = {
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaRSAPSK,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK,
		TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaDHEPSK,
		TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaRSAPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK,
		TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaRSAPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK,
		TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaDHEPSK,
		TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaRSAPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_RSA,
		TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA,
		TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA,
		TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA,
		TSBKeyExchangeAlgorithm.kaECDH_anon, TSBKeyExchangeAlgorithm.kaECDH_anon, TSBKeyExchangeAlgorithm.kaECDH_anon,
		TSBKeyExchangeAlgorithm.kaECDH_anon, TSBKeyExchangeAlgorithm.kaECDH_anon, TSBKeyExchangeAlgorithm.kaSRP,
		TSBKeyExchangeAlgorithm.kaSRP, TSBKeyExchangeAlgorithm.kaSRP, TSBKeyExchangeAlgorithm.kaSRP,
		TSBKeyExchangeAlgorithm.kaSRP, TSBKeyExchangeAlgorithm.kaSRP, TSBKeyExchangeAlgorithm.kaSRP,
		TSBKeyExchangeAlgorithm.kaSRP, TSBKeyExchangeAlgorithm.kaSRP, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA,
		TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA,
		TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA,
		TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK,
		TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK,
		TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK,
		TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA,
		TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA, TSBKeyExchangeAlgorithm.kaECDH_ECDSA,
		TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDH_RSA,
		TSBKeyExchangeAlgorithm.kaECDH_RSA, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK,
		TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaRSAPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaPSK,
		TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaDHEPSK, TSBKeyExchangeAlgorithm.kaRSAPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK,
		TSBKeyExchangeAlgorithm.kaECDHE_RSA, TSBKeyExchangeAlgorithm.kaECDHE_ECDSA, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaPSK, TSBKeyExchangeAlgorithm.kaECDHE_PSK, TSBKeyExchangeAlgorithm.kaDHEPSK,
		TSBKeyExchangeAlgorithm.kaRSAPSK
	};

	/**
	 * Four per line. The pre-shared-key exchanges differ here: position 22 (kaDHEPSK) is
	 * saAnonymous while position 23 (kaRSAPSK) is saRSA, and the same holds at positions 227 and
	 * 228. Position 223 (kaECDHE_ECDSA) is saECDSA and position 224 (kaDHE) is saRSA.
	 */
	public static final TSBSignatureAlgorithm[] TLS1SuitesSignatures = {
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saECDSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saRSA
	};

	/**
	 * True only at positions 2, 5 and 17 (eaRC4, eaRC2 and eaRC4 again). These are also the only
	 * positions in TLS1SuitesKeySizes holding 5.
	 */
	public static final boolean[] TLS1SuitesExportables = {
		false, false, true, false, false, true, false, false, false, false,
		false, false, false, false, false, false, false, true, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false
	};

	/**
	 * Twenty per line; the values are 0, 16, 20, 32 or 48. Position 0 gives 16, position 1 gives
	 * 20, position 36 gives 32, and position 98 gives 48. Zero occurs exactly at the GCM and
	 * ChaCha20Poly1305 positions, so a nonzero entry at one of those positions, or a zero
	 * elsewhere, would break that match.
	 */
	public static final int[] TLS1SuitesHashSizes = {
		16, 20, 16, 16, 20, 16, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16, 16, 20,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 32, 32, 32, 32,
		32, 32, 20, 20, 20, 20, 20, 20, 32, 32, 32, 32, 32, 32, 32, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 48, 32,
		48, 32, 48, 32, 48, 32, 48, 32, 48, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
		32, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 32, 48, 32, 48, 32,
		48, 32, 48, 0, 0, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20, 32, 48, 20, 32, 48,
		32, 48, 32, 48, 32, 48, 32, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 48, 32, 48, 32, 48,
		32, 48, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * Key bytes per position, twenty per line. Examples: 0 for eaNULL (positions 0 and 1); 5 for
	 * the three exportable positions 2, 5 and 17; 8 for eaDES (position 7); 24 for ea3DES
	 * (position 8); 16 for eaAES128 (position 24) and eaSeed (position 73); 32 for eaAES256
	 * (position 30) and for every eaChaCha20Poly1305 position.
	 */
	public static final int[] TLS1SuitesKeySizes = {
		0, 0, 5, 16, 16, 5, 16, 8, 24, 8, 24, 8, 24, 8, 24, 8, 24, 5, 16, 8,
		24, 0, 0, 0, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32, 32, 32, 0, 16, 32, 16,
		16, 16, 16, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32, 16, 32, 32, 32, 32, 32, 32,
		32, 16, 24, 16, 32, 16, 24, 16, 32, 16, 24, 16, 32, 16, 16, 16, 16, 16, 16, 16,
		32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 0,
		0, 16, 32, 0, 0, 16, 32, 0, 0, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32, 32,
		32, 0, 16, 24, 16, 32, 0, 16, 24, 16, 32, 0, 16, 24, 16, 32, 0, 16, 24, 16,
		32, 0, 16, 24, 16, 32, 24, 24, 24, 16, 16, 16, 32, 32, 32, 16, 32, 16, 32, 16,
		32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 24, 16, 32, 16, 32, 0, 0, 0,
		16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32,
		16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32, 16, 32,
		16, 32, 32, 32, 32, 32, 32, 32, 32
	};

	/**
	 * IV bytes per position. Positions 0 to 4 (eaNULL and eaRC4) hold 0. Positions 5 to 8 (eaRC2,
	 * eaIDEA, eaDES, ea3DES) hold 8. The CBC entries of AES, Camellia and Seed hold 16, e.g.
	 * position 24. Every GCM position holds 4 and every eaChaCha20Poly1305 position holds 12.
	 */
	public static final int[] TLS1SuitesIVSizes = {
		0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 8,
		8, 0, 0, 0, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 16, 16, 16,
		16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
		16, 0, 8, 16, 16, 0, 8, 16, 16, 0, 8, 16, 16, 16, 16, 16, 16, 16, 16, 4,
		4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 16, 16, 0,
		0, 16, 16, 0, 0, 16, 16, 0, 0, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
		16, 0, 0, 8, 16, 16, 0, 0, 8, 16, 16, 0, 0, 8, 16, 16, 0, 0, 8, 16,
		16, 0, 0, 8, 16, 16, 8, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
		16, 16, 16, 4, 4, 4, 4, 4, 4, 4, 4, 0, 8, 16, 16, 16, 16, 0, 0, 0,
		16, 16, 16, 16, 16, 16, 16, 16, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
		4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 16, 16, 16, 16, 16, 16,
		16, 16, 12, 12, 12, 12, 12, 12, 12
	};

	/** The hash of the TLS 1.2 PRF of each suite (SHA-384 for the SHA-384 suites, SHA-256 otherwise). */
	public static final int[] TLS1SuitesPRFs = {
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28933, 28932, 28933, 28932,
		28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932,
		28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932,
		28933, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932, 28932,
		28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932,
		28933, 28932, 28933, 28932, 28932, 28932, 28932, 28932, 28933, 28932, 28932, 28933,
		28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933,
		28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933,
		28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933, 28932, 28933,
		28932, 28933, 28932, 28933, 28932, 28933, 28932, 28932, 28932, 28932, 28932, 28932,
		28932
	};

	// ---- the 46 SSL 3 suites

	public static final short[] SSL3Suites = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
		17, 18, 19, 20, 21, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
		36, 43, 44, 45, 46, 47, 48, 56, 57, 58, 59, 60, 61, 74
	};

	/**
	 * Every entry is 0x00, so SSL 3 codes differ only in SSL3SuitesSeconds. Positions 0 to 20
	 * carry the same code bytes and the same suite indexes 1 to 21 as TLS positions 0 to 20.
	 */
	public static final byte[] SSL3SuitesFirsts = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	/**
	 * After position 20 the list skips the codes that appear only in the TLS tables. Position 21
	 * is 0x2F (index 25). Positions 33 to 38 are 0x41 to 0x46 (indexes 43 to 48), positions 39 to
	 * 44 are 0x84 to 0x89 (indexes 56 to 61), and position 45 is 0x96 (index 74). Entries above
	 * 0x7F are negative Java bytes.
	 */
	public static final byte[] SSL3SuitesSeconds = {
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x09, 0x0A, 0x0C, 0x0D, 0x0F,
		0x10, 0x12, 0x13, 0x15, 0x16, 0x17, 0x18, 0x1A, 0x1B, 0x2F, 0x30, 0x31,
		0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x41, 0x42, 0x43,
		0x44, 0x45, 0x46, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, (byte) 0x88, (byte) 0x89, (byte) 0x96
	};

	/**
	 * Contains no GCM or ChaCha20Poly1305 entries, which matches SSL3SuitesHashSizes never being
	 * 0. Example: position 45 (index 74, code 0x96) is eaSeed with key 16, IV 16 and hash 20. The
	 * TLS tables give index 74 the same cipher at position 73.
	 */
	public static final TSBEncryptAlgorithm[] SSL3SuitesEncryptions = {
		TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaNULL, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC4,
		TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC2, TSBEncryptAlgorithm.eaIDEA, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES, TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaDES,
		TSBEncryptAlgorithm.ea3DES, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128,
		TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES128, TSBEncryptAlgorithm.eaAES256,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaAES256,
		TSBEncryptAlgorithm.eaAES256, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128,
		TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia128, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaCamellia256,
		TSBEncryptAlgorithm.eaCamellia256, TSBEncryptAlgorithm.eaSeed
	};

	/**
	 * Only daMD5 and daSHA occur. Positions 0 to 20 match the TLS digests at the same positions.
	 */
	public static final TSBDigestAlgorithm[] SSL3SuitesDigests = {
		TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daMD5,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daMD5, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA,
		TSBDigestAlgorithm.daSHA, TSBDigestAlgorithm.daSHA
	};

	/**
	 * Three per line. Only kaRSA, kaDH, kaDHE and kaDHanon occur in the SSL 3 set. Position 21
	 * (index 25) is kaRSA, as is TLS position 24.
	 */
	public static final TSBKeyExchangeAlgorithm[] SSL3SuitesExchanges = {
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaRSA,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaDHanon, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA, TSBKeyExchangeAlgorithm.kaDH, TSBKeyExchangeAlgorithm.kaDH,
		TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHE, TSBKeyExchangeAlgorithm.kaDHanon,
		TSBKeyExchangeAlgorithm.kaRSA
	};

	/**
	 * Follows SSL3SuitesExchanges. The kaDHanon positions 17 to 20, 26, 32, 38 and 44 carry
	 * saAnonymous, and every other position carries saRSA or saDSA.
	 */
	public static final TSBSignatureAlgorithm[] SSL3SuitesSignatures = {
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saAnonymous,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA, TSBSignatureAlgorithm.saDSA, TSBSignatureAlgorithm.saRSA,
		TSBSignatureAlgorithm.saAnonymous, TSBSignatureAlgorithm.saRSA
	};

	/**
	 * True only at positions 2, 5 and 17, the same positions and suite indexes as in the TLS
	 * table. These are also exactly the positions where SSL3SuitesKeySizes is 5.
	 */
	public static final boolean[] SSL3SuitesExportables = {
		false, false, true, false, false, true, false, false, false, false,
		false, false, false, false, false, false, false, true, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false, false, false, false, false,
		false, false, false, false, false, false
	};

	/**
	 * Only 16 and 20 occur. The value is 16 exactly at the daMD5 positions 0, 2, 3, 5, 17 and 18,
	 * and 20 at every daSHA position, so this table and SSL3SuitesDigests line up entry for entry.
	 */
	public static final int[] SSL3SuitesHashSizes = {
		16, 20, 16, 16, 20, 16, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 16, 16, 20,
		20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
		20, 20, 20, 20, 20, 20
	};

	/**
	 * Positions 0 to 20 equal TLS positions 0 to 20. From position 21 on, eaAES128, eaCamellia128
	 * and eaSeed get 16, and eaAES256 and eaCamellia256 get 32; e.g. position 26 (eaAES128) gives
	 * 16 and position 27 (eaAES256) gives 32.
	 */
	public static final int[] SSL3SuitesKeySizes = {
		0, 0, 5, 16, 16, 5, 16, 8, 24, 8, 24, 8, 24, 8, 24, 8, 24, 5, 16, 8,
		24, 16, 16, 16, 16, 16, 16, 32, 32, 32, 32, 32, 32, 16, 16, 16, 16, 16, 16, 32,
		32, 32, 32, 32, 32, 16
	};

	/**
	 * Holds 0 at the eaNULL and eaRC4 positions (0 to 4, 17, 18) and 8 for eaRC2, eaIDEA, eaDES
	 * and ea3DES. Every position from 21 on holds 16.
	 */
	public static final int[] SSL3SuitesIVSizes = {
		0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 8,
		8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
		16, 16, 16, 16, 16, 16
	};

	// ---- the 7 SSL 2 suites (MAC: MD5)

	public static final short[] SSL2Suites = {
		4, 3, 230, 6, 7, 8, 9
	};

	/**
	 * Each SSL 2 code is taken from SSL2SuitesFirsts, SSL2SuitesSeconds and SSL2SuitesThirds at
	 * one position. The first bytes run 0x01 to 0x07 in position order.
	 */
	public static final byte[] SSL2SuitesFirsts = {
		0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07
	};

	/**
	 * Every entry is 0x00. The first byte alone already differs at every position.
	 */
	public static final byte[] SSL2SuitesSeconds = {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	/**
	 * Positions 0 to 4 hold 0x80, position 5 holds 0x40, and position 6 holds 0xC0. With the
	 * (byte) cast Java stores 0x80 as -128 and 0xC0 as -64.
	 */
	public static final byte[] SSL2SuitesThirds = {
		(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x40, (byte) 0xC0
	};

	/**
	 * Read with SSL2Suites. Position 0 is index 4 with eaRC4, position 1 is index 3 with eaRC4,
	 * position 2 is index 230 with eaRC2, and position 3 is index 6 with eaRC2. Positions 4 to 6
	 * are eaIDEA, eaDES and ea3DES at indexes 7, 8 and 9. At each shared index the TLS tables give
	 * the same cipher, e.g. index 6 is eaRC2 at TLS position 5.
	 */
	public static final TSBEncryptAlgorithm[] SSL2SuitesEncryptions = {
		TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC4, TSBEncryptAlgorithm.eaRC2, TSBEncryptAlgorithm.eaRC2,
		TSBEncryptAlgorithm.eaIDEA, TSBEncryptAlgorithm.eaDES, TSBEncryptAlgorithm.ea3DES
	};

	/**
	 * True at positions 1 and 3 (indexes 3 and 6). These are the same indexes that are exportable
	 * in the TLS and SSL 3 tables, where they sit at positions 2 and 5.
	 */
	public static final boolean[] SSL2SuitesExportables = {
		false, true, false, true, false, false, false
	};

	/**
	 * All seven entries are 16, the size the TLS and SSL 3 tables give their daMD5 positions.
	 */
	public static final int[] SSL2SuitesHashSizes = {
		16, 16, 16, 16, 16, 16, 16
	};

	private static int FTickCount;

	/** Counts the connections opened (TElSSLClient.open). */
	public static void tickCounter()
	{
		synchronized (SBSSLClient.class)
		{
			FTickCount++;
		}
	}

	/** The current time in seconds since 1970-01-01 UTC (the gmt_unix_time of a hello random). */
	public static int getSecondsCount()
	{
		// Date.getTime() returns milliseconds since the epoch. The long division by 1000 drops the
		// fraction before the cast to int, e.g. 12 999 ms gives 12.
		return (int) (new Date().getTime() / 1000L);
	}

	/** Sets the length of the suite array in A[0], keeping its first entries; new entries are empty records. */
	public static void setLength(TSSL2CipherSuite[][] A, int NewLength)
	{
		// The array to resize arrives in A[0] and the result is written back there. A must be
		// non-null and have at least one slot, or this access throws.
		TSSL2CipherSuite[] old = A[0];
		// A null A[0] counts as length 0, so every entry of the result is then a fresh record.
		int n = old == null ? 0 : old.length;
		// A negative NewLength makes this allocation throw NegativeArraySizeException, and A[0]
		// stays as it was.
		TSSL2CipherSuite[] res = new TSSL2CipherSuite[NewLength];
		// Positions below both n and NewLength keep the existing object itself, not a copy. Every
		// other position, and any null slot of the old array, gets a new TSSL2CipherSuite.
		// Example: old length 3 with NewLength 5 keeps objects 0 to 2 and creates 3 and 4;
		// NewLength 2 keeps 0 and 1 and drops the third. The result never contains null.
		for (int i = 0; i < NewLength; i++)
			res[i] = i < n && old[i] != null ? old[i] : new TSSL2CipherSuite();
		// The new array is stored only after it is fully built, so an exception while filling it
		// leaves A[0] unchanged.
		A[0] = res;
	}

	/** Sets the length of the suite array in A[0], keeping its first entries; new entries are empty records. */
	public static void setLength(TSSL3CipherSuite[][] A, int NewLength)
	{
		// Same contract as the TSSL2CipherSuite overload: A needs a slot 0, and a null A[0] is
		// treated as length 0.
		TSSL3CipherSuite[] old = A[0];
		int n = old == null ? 0 : old.length;
		TSSL3CipherSuite[] res = new TSSL3CipherSuite[NewLength];
		// Existing TSSL3CipherSuite objects are reused by reference, and new or null slots get
		// fresh ones. An old length of 4 with NewLength 0 leaves an empty array in A[0].
		for (int i = 0; i < NewLength; i++)
			res[i] = i < n && old[i] != null ? old[i] : new TSSL3CipherSuite();
		A[0] = res;
	}
}
