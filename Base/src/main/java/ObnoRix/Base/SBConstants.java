package ObnoRix.Base;

/**
 * Shared constants: byte sequences, object identifiers (the DER content bytes, as their public
 * standards fix them) and the tables between OIDs and the algorithm numbers the code uses. Those
 * numbers: 0x70xx symmetric ciphers, 0x71xx hash functions, 0x73xx MACs, and small numbers for the
 * public key and signature algorithms of certificates; 32767 is "unknown".
 */
public final class SBConstants {
	private SBConstants() {
	}

	private static TByteArrayConst bytes(int... b) {
		TByteArrayConst r = new TByteArrayConst();
		r.Data = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r.Data[i] = (byte) b[i];
		return r;
	}

	private static TByteArrayConst oid(String dotted) {
		return TByteArrayConst.assign(SBStrUtils.strToOID(dotted));
	}

	public static final TByteArrayConst CRLFByteArray = bytes(13, 10);
	public static final TByteArrayConst CRLFCRLFByteArray = bytes(13, 10, 13, 10);
	public static final TByteArrayConst LFByteArray = bytes(10);
	public static final TByteArrayConst LFLFByteArray = bytes(10, 10);
	public static final TByteArrayConst SpaceByteArray = bytes(' ');
	public static final TByteArrayConst CommaByteArray = bytes(',');
	public static final TByteArrayConst SlashByteArray = bytes('/');
	public static final TByteArrayConst EqualCharByteArray = bytes('=');
	public static final TByteArrayConst DashByteArray = bytes('-');
	public static final TByteArrayConst TwoDashesByteArray = bytes('-', '-');
	public static final TByteArrayConst FiveDashesByteArray = bytes('-', '-', '-', '-', '-');

	/** Indexed by ord(Boolean). */
	public static final String[] BooleanStrings = { "false", "true" };
	public static final char[] HexChars = "0123456789ABCDEF".toCharArray();

	// ---- X.520 / PKCS #9 name attributes

	public static final TByteArrayConst SB_CERT_OID_COMMON_NAME = oid("2.5.4.3");
	public static final TByteArrayConst SB_CERT_OID_SURNAME = oid("2.5.4.4");
	public static final TByteArrayConst SB_CERT_OID_SERIAL_NUMBER = oid("2.5.4.5");
	public static final TByteArrayConst SB_CERT_OID_COUNTRY = oid("2.5.4.6");
	public static final TByteArrayConst SB_CERT_OID_LOCALITY = oid("2.5.4.7");
	public static final TByteArrayConst SB_CERT_OID_STATE_OR_PROVINCE = oid("2.5.4.8");
	public static final TByteArrayConst SB_CERT_OID_ORGANIZATION = oid("2.5.4.10");
	public static final TByteArrayConst SB_CERT_OID_ORGANIZATION_UNIT = oid("2.5.4.11");
	public static final TByteArrayConst SB_CERT_OID_TITLE = oid("2.5.4.12");
	public static final TByteArrayConst SB_CERT_OID_NAME = oid("2.5.4.41");
	public static final TByteArrayConst SB_CERT_OID_GIVEN_NAME = oid("2.5.4.42");
	public static final TByteArrayConst SB_CERT_OID_INITIALS = oid("2.5.4.43");
	public static final TByteArrayConst SB_CERT_OID_EMAIL = oid("1.2.840.113549.1.9.1");
	public static final TByteArrayConst SB_CERT_OID_DOMAIN_COMPONENT = oid("0.9.2342.19200300.100.1.25");

	// ---- CMS / PKCS #7 / PKCS #9 (RFC 5652, RFC 2985, RFC 5126, ETSI CAdES), Authenticode

	public static final TByteArrayConst SB_OID_PKCS7_DATA = oid("1.2.840.113549.1.7.1");
	public static final TByteArrayConst SB_OID_CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
	public static final TByteArrayConst SB_OID_MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
	public static final TByteArrayConst SB_OID_SIGNING_TIME = oid("1.2.840.113549.1.9.5");
	public static final TByteArrayConst SB_OID_COUNTER_SIGNATURE = oid("1.2.840.113549.1.9.6");
	public static final TByteArrayConst SB_OID_CERT_EXTENSIONS = oid("1.2.840.113549.1.9.14");
	public static final TByteArrayConst SB_OID_SMIME_CAPABILITIES = oid("1.2.840.113549.1.9.15");
	public static final TByteArrayConst SB_OID_TSTINFO = oid("1.2.840.113549.1.9.16.1.4");
	public static final TByteArrayConst SB_OID_TIMESTAMP_TOKEN = oid("1.2.840.113549.1.9.16.2.14");
	public static final TByteArrayConst SB_OID_COMMITMENT_TYPE = oid("1.2.840.113549.1.9.16.2.16");
	public static final TByteArrayConst SB_OID_REVOCATION_VALUES = oid("1.2.840.113549.1.9.16.2.24");
	public static final TByteArrayConst SB_OID_ATSHASHINDEX = oid("0.4.0.1733.2.5");
	public static final TByteArrayConst SB_OID_ATSHASHINDEXV2 = oid("0.4.0.19122.1.4");
	public static final TByteArrayConst SB_OID_CERT_EXTENSIONS_MS = oid("1.3.6.1.4.1.311.2.1.14");
	public static final TByteArrayConst SB_OID_SPC_NESTED_SIGNATURE = oid("1.3.6.1.4.1.311.2.4.1");
	public static final TByteArrayConst SB_OID_ACCESS_METHOD_OCSP = oid("1.3.6.1.5.5.7.48.1");
	public static final TByteArrayConst SB_OID_ACCESS_METHOD_CAISSUER = oid("1.3.6.1.5.5.7.48.2");

	// ---- CMC (RFC 5272)

	public static final TByteArrayConst SB_CMC_OID_STATUS_INFO = oid("1.3.6.1.5.5.7.7.1");
	public static final TByteArrayConst SB_CMC_OID_TRANSACTION_ID = oid("1.3.6.1.5.5.7.7.5");
	public static final TByteArrayConst SB_CMC_OID_GET_CERT = oid("1.3.6.1.5.5.7.7.15");
	public static final TByteArrayConst SB_CMC_OID_GET_CRL = oid("1.3.6.1.5.5.7.7.16");
	public static final TByteArrayConst SB_CMC_OID_CONFIRM_CERT_ACCEPTANCE = oid("1.3.6.1.5.5.7.7.24");
	public static final TByteArrayConst SB_CMC_OID_STATUS_INFO_V2 = oid("1.3.6.1.5.5.7.7.25");
	public static final TByteArrayConst SB_CMC_OID_BATCH_REQUESTS = oid("1.3.6.1.5.5.7.7.28");
	public static final TByteArrayConst SB_CMC_OID_BATCH_RESPONSES = oid("1.3.6.1.5.5.7.7.29");
	public static final TByteArrayConst SB_CMC_OID_PUBLISH_CERT = oid("1.3.6.1.5.5.7.7.30");
	public static final TByteArrayConst SB_CMC_OID_CONTROL_PROCESSED = oid("1.3.6.1.5.5.7.7.32");
	public static final TByteArrayConst SB_CMC_OID_POP_LINK_WITNESS_V2 = oid("1.3.6.1.5.5.7.7.33");
	public static final TByteArrayConst SB_CMC_OID_PKI_DATA = oid("1.3.6.1.5.5.7.12.2");
	public static final TByteArrayConst SB_CMC_OID_PKI_RESPONSE = oid("1.3.6.1.5.5.7.12.3");

	// ---- algorithms

	public static final TByteArrayConst SB_OID_RSAENCRYPTION = oid("1.2.840.113549.1.1.1");
	public static final TByteArrayConst SB_OID_MD5_RSAENCRYPTION = oid("1.2.840.113549.1.1.4");
	public static final TByteArrayConst SB_OID_SHA1_RSA = oid("1.2.840.113549.1.1.5");
	public static final TByteArrayConst SB_OID_RSAPSS = oid("1.2.840.113549.1.1.10");
	public static final TByteArrayConst SB_OID_DSA = oid("1.2.840.10040.4.1");
	public static final TByteArrayConst SB_OID_ECDSA_SHA1 = oid("1.2.840.10045.4.1");
	public static final TByteArrayConst SB_OID_EC_SECP192R1 = oid("1.2.840.10045.3.1.1");
	public static final TByteArrayConst SB_OID_EC_SECP224R1 = oid("1.3.132.0.33");
	public static final TByteArrayConst SB_OID_EC_SECP256R1 = oid("1.2.840.10045.3.1.7");
	public static final TByteArrayConst SB_OID_EC_SECP384R1 = oid("1.3.132.0.34");
	public static final TByteArrayConst SB_OID_EC_SECP521R1 = oid("1.3.132.0.35");
	public static final TByteArrayConst SB_OID_GOST_R3410_2001 = oid("1.2.643.2.2.19");
	public static final TByteArrayConst SB_OID_EC_GOST_CP_A = oid("1.2.643.2.2.35.1");
	public static final TByteArrayConst SB_OID_GOST_R3411_1994_PARAM_CP = oid("1.2.643.2.2.30.1");
	public static final TByteArrayConst SB_OID_GOST_28147_1989_PARAM_CP_A = oid("1.2.643.2.2.31.1");
	public static final TByteArrayConst SB_OID_DES_CBC = oid("1.3.14.3.2.7");
	public static final TByteArrayConst SB_OID_DES_EDE3_CBC = oid("1.2.840.113549.3.7");
	public static final TByteArrayConst SB_OID_RC2_CBC = oid("1.2.840.113549.3.2");
	public static final TByteArrayConst SB_OID_AES128_CBC = oid("2.16.840.1.101.3.4.1.2");
	public static final TByteArrayConst SB_OID_AES192_CBC = oid("2.16.840.1.101.3.4.1.22");
	public static final TByteArrayConst SB_OID_AES256_CBC = oid("2.16.840.1.101.3.4.1.42");

	private static final int UNKNOWN = 32767;

	/** Hash functions: number, OID. */
	private static final Object[][] HASHES = {
		{ 28929, "1.3.14.3.2.26" }, // SHA-1
		{ 28930, "1.2.840.113549.2.5" }, // MD5
		{ 28931, "1.2.840.113549.2.2" }, // MD2
		{ 28932, "2.16.840.1.101.3.4.2.1" }, // SHA-256
		{ 28933, "2.16.840.1.101.3.4.2.2" }, // SHA-384
		{ 28934, "2.16.840.1.101.3.4.2.3" }, // SHA-512
		{ 28935, "2.16.840.1.101.3.4.2.4" }, // SHA-224
		{ 28936, "1.2.840.113549.2.4" }, // MD4
		{ 28937, "1.3.36.3.2.1" }, // RIPEMD-160
		{ 28940, "1.2.643.2.2.9" }, // GOST R 34.11-94
		{ 28943, "2.16.840.1.101.3.4.2.7" }, // SHA3-224
		{ 28946, "2.16.840.1.101.3.4.2.8" }, // SHA3-256
		{ 28944, "2.16.840.1.101.3.4.2.9" }, // SHA3-384
		{ 28945, "2.16.840.1.101.3.4.2.10" }, // SHA3-512
		{ 28947, "1.3.6.1.4.1.1722.12.2.2.4" }, // BLAKE2s-128 (RFC 7693)
		{ 28948, "1.3.6.1.4.1.1722.12.2.2.5" }, // BLAKE2s-160
		{ 28949, "1.3.6.1.4.1.1722.12.2.2.7" }, // BLAKE2s-224
		{ 28950, "1.3.6.1.4.1.1722.12.2.2.8" }, // BLAKE2s-256
		{ 28951, "1.3.6.1.4.1.1722.12.2.1.5" }, // BLAKE2b-160
		{ 28952, "1.3.6.1.4.1.1722.12.2.1.8" }, // BLAKE2b-256
		{ 28953, "1.3.6.1.4.1.1722.12.2.1.12" }, // BLAKE2b-384
		{ 28954, "1.3.6.1.4.1.1722.12.2.1.16" }, // BLAKE2b-512
	};

	/** Symmetric ciphers: number, OID. */
	private static final Object[][] CIPHERS = {
		{ 28673, "1.2.840.113549.3.4" }, // RC4
		{ 28674, "1.3.14.3.2.7" }, // DES-CBC
		{ 28675, "1.2.840.113549.3.7" }, // 3DES-CBC
		{ 28676, "1.2.840.113549.3.2" }, // RC2-CBC
		{ 28677, "2.16.840.1.101.3.4.1.2" }, // AES-128-CBC
		{ 28678, "2.16.840.1.101.3.4.1.22" }, // AES-192-CBC
		{ 28679, "2.16.840.1.101.3.4.1.42" }, // AES-256-CBC
		{ 28691, "1.2.840.113533.7.66.10" }, // CAST5-CBC (RFC 2984)
		{ 28692, "1.3.6.1.4.1.188.7.1.1.2" }, // IDEA-CBC (RFC 3058)
		{ 28697, "1.2.392.200011.61.1.1.1.2" }, // Camellia-128-CBC (RFC 3657)
		{ 28698, "1.2.392.200011.61.1.1.1.3" }, // Camellia-192-CBC
		{ 28699, "1.2.392.200011.61.1.1.1.4" }, // Camellia-256-CBC
	};

	/** HMACs: number, hash number, OID (RFC 4231, RFC 2104 registrations). */
	private static final Object[][] HMACS = {
		{ 29441, 28929, "1.2.840.113549.2.7" }, // HMAC-SHA1
		{ 29443, 28932, "1.2.840.113549.2.9" }, // HMAC-SHA256
		{ 29444, 28933, "1.2.840.113549.2.10" }, // HMAC-SHA384
		{ 29445, 28934, "1.2.840.113549.2.11" }, // HMAC-SHA512
		{ 29446, 28930, "1.3.6.1.5.5.8.1.1" }, // HMAC-MD5
		{ 29447, 28937, "1.3.6.1.5.5.8.1.4" }, // HMAC-RIPEMD160
	};

	/**
	 * Certificate public key and signature algorithms: number, public key algorithm, hash number, OID
	 * (null where no standard one exists). Public key algorithms carry their own number and no hash.
	 */
	private static final Object[][] CERT_ALGORITHMS = {
		{ 0, 0, UNKNOWN, "1.2.840.113549.1.1.1" }, // rsaEncryption
		{ 1, 0, 28931, "1.2.840.113549.1.1.2" }, // md2WithRSAEncryption
		{ 2, 0, 28930, "1.2.840.113549.1.1.4" }, // md5WithRSAEncryption
		{ 3, 0, 28929, "1.2.840.113549.1.1.5" }, // sha1WithRSAEncryption
		{ 4, 4, UNKNOWN, "1.2.840.10040.4.1" }, // id-dsa
		{ 5, 4, 28929, "1.2.840.10040.4.3" }, // id-dsa-with-sha1
		{ 7, 0, 28935, "1.2.840.113549.1.1.14" }, // sha224WithRSAEncryption
		{ 8, 0, 28932, "1.2.840.113549.1.1.11" }, // sha256WithRSAEncryption
		{ 9, 0, 28933, "1.2.840.113549.1.1.12" }, // sha384WithRSAEncryption
		{ 10, 0, 28934, "1.2.840.113549.1.1.13" }, // sha512WithRSAEncryption
		{ 11, 11, UNKNOWN, "1.2.840.113549.1.1.10" }, // id-RSASSA-PSS
		{ 12, 12, UNKNOWN, "1.2.840.113549.1.1.7" }, // id-RSAES-OAEP
		{ 13, 0, 28937, "1.3.36.3.3.1.2" }, // rsaSignatureWithripemd160
		{ 15, 21, 28929, "1.2.840.10045.4.1" }, // ecdsa-with-SHA1
		{ 17, 21, 28935, "1.2.840.10045.4.3.1" }, // ecdsa-with-SHA224
		{ 18, 21, 28932, "1.2.840.10045.4.3.2" }, // ecdsa-with-SHA256
		{ 19, 21, 28933, "1.2.840.10045.4.3.3" }, // ecdsa-with-SHA384
		{ 20, 21, 28934, "1.2.840.10045.4.3.4" }, // ecdsa-with-SHA512
		{ 21, 21, UNKNOWN, "1.2.840.10045.2.1" }, // id-ecPublicKey
		{ 23, 23, UNKNOWN, "1.2.643.2.2.20" }, // id-GostR3410-94
		{ 24, 24, UNKNOWN, "1.2.643.2.2.19" }, // id-GostR3410-2001
		{ 25, 23, 28940, "1.2.643.2.2.4" }, // id-GostR3411-94-with-GostR3410-94
		{ 26, 24, 28940, "1.2.643.2.2.3" }, // id-GostR3411-94-with-GostR3410-2001
		{ 32, 21, 28937, null }, // ECDSA with RIPEMD-160
		{ 34, 4, 28935, "2.16.840.1.101.3.4.3.1" }, // id-dsa-with-sha224
		{ 35, 4, 28932, "2.16.840.1.101.3.4.3.2" }, // id-dsa-with-sha256
		{ 48, 0, 28943, "2.16.840.1.101.3.4.3.13" }, // id-rsassa-pkcs1-v1_5-with-sha3-224
		{ 49, 0, 28946, "2.16.840.1.101.3.4.3.14" }, // ... sha3-256
		{ 50, 0, 28944, "2.16.840.1.101.3.4.3.15" }, // ... sha3-384
		{ 51, 0, 28945, "2.16.840.1.101.3.4.3.16" }, // ... sha3-512
		{ 56, 21, 28943, "2.16.840.1.101.3.4.3.9" }, // id-ecdsa-with-sha3-224
		{ 57, 21, 28946, "2.16.840.1.101.3.4.3.10" }, // ... sha3-256
		{ 58, 21, 28944, "2.16.840.1.101.3.4.3.11" }, // ... sha3-384
		{ 59, 21, 28945, "2.16.840.1.101.3.4.3.12" }, // ... sha3-512
		{ 60, 4, 28943, "2.16.840.1.101.3.4.3.5" }, // id-dsa-with-sha3-224
		{ 61, 4, 28946, "2.16.840.1.101.3.4.3.6" }, // id-dsa-with-sha3-256
		{ 62, 0, 28947, null }, { 63, 0, 28948, null }, { 64, 0, 28949, null }, { 65, 0, 28950, null }, // RSA with BLAKE2
		{ 66, 0, 28951, null }, { 67, 0, 28952, null }, { 68, 0, 28953, null }, { 69, 0, 28954, null },
		{ 78, 21, 28947, null }, { 79, 21, 28948, null }, { 80, 21, 28949, null }, { 81, 21, 28950, null }, // ECDSA with BLAKE2
		{ 82, 21, 28951, null }, { 83, 21, 28952, null }, { 84, 21, 28953, null }, { 85, 21, 28954, null },
		{ 86, 4, 28949, null }, { 87, 4, 28950, null }, // DSA with BLAKE2s
	};

	/** Public key algorithm numbers of the crypto providers, for rsaEncryption and id-dsa. */
	private static final int[][] CRYPTO_PROV_PK = { { 0, 29697 }, { 4, 29698 } };

	/** The DER contents of the tables' OIDs, each encoded on its first lookup. */
	private static final java.util.concurrent.ConcurrentHashMap<String, byte[]> ENCODED = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

	private static byte[] encoded(Object dotted) {
		return ENCODED.computeIfAbsent((String) dotted, SBStrUtils::strToOID);
	}

	private static boolean sameOID(Object dotted, byte[] oid) {
		return dotted != null && oid != null && java.util.Arrays.equals(encoded(dotted), oid);
	}

	private static Object[] find(Object[][] table, int column, Object value) {
		for (Object[] row : table)
			if (value instanceof byte[] ? sameOID(row[column], (byte[]) value) : row[column].equals(value))
				return row;
		return null;
	}

	private static byte[] oidOf(Object[] row, int column) {
		return row == null || row[column] == null ? new byte[0] : encoded(row[column]).clone();
	}

	public static byte[] getOIDByHashAlgorithm(int algorithm) {
		return oidOf(find(HASHES, 0, algorithm), 1);
	}

	/** The hash of a hash OID, or of a signature algorithm OID; 32767 for anything else. */
	public static int getHashAlgorithmByOID(byte[] oid) {
		Object[] row = find(HASHES, 1, oid);
		if (row != null)
			return (Integer) row[0];
		row = find(CERT_ALGORITHMS, 3, oid);
		return row == null ? UNKNOWN : (Integer) row[2];
	}

	public static int getHMACAlgorithmByHashAlgorithm(int hashAlgorithm) {
		Object[] row = find(HMACS, 1, hashAlgorithm);
		return row == null ? UNKNOWN : (Integer) row[0];
	}

	/** The signature algorithm for a public key algorithm (0 RSA, 4 DSA, 11 RSA-PSS, 21 EC, 23/24 GOST) and a hash. */
	public static int getSigAlgorithmByHashAlgorithm(int pkAlgorithm, int hashAlgorithm) {
		for (Object[] row : CERT_ALGORITHMS)
			if ((Integer) row[1] == pkAlgorithm && (Integer) row[2] == hashAlgorithm && (Integer) row[0] != pkAlgorithm)
				return (Integer) row[0];
		return pkAlgorithm == 11 ? 11 : UNKNOWN;
	}

	public static int getHashAlgorithmBySigAlgorithm(int sigAlgorithm) {
		Object[] row = find(CERT_ALGORITHMS, 0, sigAlgorithm);
		return row == null ? UNKNOWN : (Integer) row[2];
	}

	/** The number of a certificate public key or signature algorithm OID, 32767 if unknown. */
	public static int getSigAlgorithmByOID(byte[] oid) {
		Object[] row = find(CERT_ALGORITHMS, 3, oid);
		return row == null ? UNKNOWN : (Integer) row[0];
	}

	/** The number of a public key algorithm OID (not of a signature algorithm), 32767 if unknown. */
	public static int getPKAlgorithmByOID(byte[] oid) {
		Object[] row = find(CERT_ALGORITHMS, 3, oid);
		return row == null || !row[0].equals(row[1]) ? UNKNOWN : (Integer) row[0];
	}

	/**
	 * The number of any algorithm OID: hash, cipher, MAC, or certificate public key or signature
	 * algorithm; 32767 if unknown. With UseCryptoProvConstants the RSA and DSA public key OIDs give
	 * the crypto providers' numbers instead of the certificate ones.
	 */
	public static int getAlgorithmByOID(byte[] oid, boolean useCryptoProvConstants) {
		Object[] row = find(HASHES, 1, oid);
		if (row == null)
			row = find(CIPHERS, 1, oid);
		if (row != null)
			return (Integer) row[0];
		row = find(HMACS, 2, oid);
		if (row != null)
			return (Integer) row[0];
		int alg = getSigAlgorithmByOID(oid);
		if (useCryptoProvConstants)
			for (int[] p : CRYPTO_PROV_PK)
				if (p[0] == alg)
					return p[1];
		return alg;
	}

	/** The OID of an algorithm number of any kind; an empty array if there is none. */
	public static byte[] getOIDByAlgorithm(int algorithm) {
		Object[] row = find(HASHES, 0, algorithm);
		if (row == null)
			row = find(CIPHERS, 0, algorithm);
		if (row != null)
			return oidOf(row, 1);
		row = find(HMACS, 0, algorithm);
		if (row != null)
			return oidOf(row, 2);
		return oidOf(find(CERT_ALGORITHMS, 0, algorithm), 3);
	}
}
