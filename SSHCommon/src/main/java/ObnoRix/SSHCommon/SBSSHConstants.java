package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TSBSymmetricCryptoMode;

/**
 * This class holds numeric codes for the SSH layers. Groups bounded by *_FIRST and *_LAST
 * constants are inclusive ranges whose LAST equals their highest code. Separate groups reuse the
 * same numbers.
 */
public final class SBSSHConstants {
	// error codes
	public static final int ERROR_SSH_INVALID_IDENTIFICATION_STRING = 1;
	public static final int ERROR_SSH_INVALID_VERSION = 2;
	public static final int ERROR_SSH_INVALID_MESSAGE_CODE = 3;
	public static final int ERROR_SSH_INVALID_CRC = 4;
	public static final int ERROR_SSH_INVALID_PACKET_TYPE = 5;
	public static final int ERROR_SSH_INVALID_PACKET = 6;
	public static final int ERROR_SSH_UNSUPPORTED_CIPHER = 7;
	public static final int ERROR_SSH_UNSUPPORTED_AUTH_TYPE = 8;
	public static final int ERROR_SSH_INVALID_RSA_CHALLENGE = 9;
	public static final int ERROR_SSH_AUTHENTICATION_FAILED = 10;
	public static final int ERROR_SSH_INVALID_PACKET_SIZE = 11;
	/**
	 * The codes jump from 11 to 101, then to 200, 222, the 500s and the 600s. They are not
	 * contiguous and cannot be iterated as one range.
	 */
	public static final int ERROR_SSH_HOST_NOT_ALLOWED_TO_CONNECT = 101;
	public static final int ERROR_SSH_PROTOCOL_ERROR = 102;
	public static final int ERROR_SSH_KEY_EXCHANGE_FAILED = 103;
	public static final int ERROR_SSH_INVALID_MAC = 105;
	public static final int ERROR_SSH_COMPRESSION_ERROR = 106;
	public static final int ERROR_SSH_SERVICE_NOT_AVAILABLE = 107;
	public static final int ERROR_SSH_PROTOCOL_VERSION_NOT_SUPPORTED = 108;
	public static final int ERROR_SSH_HOST_KEY_NOT_VERIFIABLE = 109;
	public static final int ERROR_SSH_CONNECTION_LOST = 110;
	public static final int ERROR_SSH_APPLICATION_CLOSED = 111;
	public static final int ERROR_SSH_TOO_MANY_CONNECTIONS = 112;
	public static final int ERROR_SSH_AUTH_CANCELLED_BY_USER = 113;
	public static final int ERROR_SSH_NO_MORE_AUTH_METHODS_AVAILABLE = 114;
	public static final int ERROR_SSH_ILLEGAL_USERNAME = 115;
	public static final int ERROR_SSH_INTERNAL_ERROR = 200;
	public static final int ERROR_SSH_NOT_CONNECTED = 222;
	public static final int ERROR_SSH_CONNECTION_CANCELLED_BY_USER = 501;
	public static final int ERROR_SSH_FORWARD_DISALLOWED = 502;
	public static final int ERROR_SSH_ONKEYVALIDATE_NOT_ASSIGNED = 503;
	public static final int ERROR_SSH_GSSKEX_SERVER_ERROR_MESSAGE = 601;
	public static final int ERROR_SSH_GSSAPI_SERVER_ERROR_MESSAGE = 603;

	/**
	 * Authentication Codes.
	 */
	
	
	// authentication methods
	public static final short SSH_AUTH_TYPE_RHOSTS = 0x1;
	/**
	 * Each method, including RHOSTS at 0x1, is a separate bit, so methods can be OR-ed into one
	 * mask. For example, PUBLICKEY | PASSWORD = 0x6. Bits 0x20 and 0x40 are not assigned here.
	 */
	public static final short SSH_AUTH_TYPE_PUBLICKEY =	0x2;
	public static final short SSH_AUTH_TYPE_PASSWORD =	0x4;
	public static final short SSH_AUTH_TYPE_HOSTBASED = 0x8;
	public static final short SSH_AUTH_TYPE_KEYBOARD =	0x10;
	public static final short SSH_AUTH_TYPE_PUBLICKEYAGENT = 0x80;
	
	/**
	 * Encryption algorithm codes
	 */
	
	// encryption algorithms
	public static final short SSH_EA_FIRST = 0;
	/**
	 * Codes run without gaps from SSH_EA_FIRST to SSH_EA_LAST inclusive, 0 through 36. A loop over
	 * this range visits 37 algorithms, SSH_EA_NONE (14) among them. FIRST shares its value with
	 * 3DES.
	 */
	public static final short SSH_EA_3DES = 0;
	public static final short SSH_EA_BLOWFISH = 1;
	public static final short SSH_EA_TWOFISH256 = 2;
	public static final short SSH_EA_TWOFISH192 = 3;
	public static final short SSH_EA_TWOFISH128 = 4;
	public static final short SSH_EA_AES256  =	5;
	public static final short SSH_EA_AES192  = 6;
	public static final short SSH_EA_AES128  = 7;
	public static final short SSH_EA_SERPENT256 = 8;
	public static final short SSH_EA_SERPENT192 = 9;
	public static final short SSH_EA_SERPENT128 = 10;
	public static final short SSH_EA_ARCFOUR = 11;
	public static final short SSH_EA_IDEA = 12;
	public static final short SSH_EA_CAST128 = 13;
	public static final short SSH_EA_NONE = 14;
	public static final short SSH_EA_DES = 15;
	public static final short SSH_EA_AES128_CTR = 16;

	public static final short SSH_EA_AES192_CTR = 17;
	public static final short SSH_EA_AES256_CTR = 18;
	public static final short SSH_EA_3DES_CTR = 19;
	public static final short SSH_EA_BLOWFISH_CTR = 20;
	public static final short SSH_EA_TWOFISH128_CTR = 21;
	public static final short SSH_EA_TWOFISH192_CTR = 22;
	public static final short SSH_EA_TWOFISH256_CTR = 23;
	public static final short SSH_EA_SERPENT128_CTR = 24;
	public static final short SSH_EA_SERPENT192_CTR = 25;
	public static final short SSH_EA_SERPENT256_CTR = 26;
	public static final short SSH_EA_IDEA_CTR = 27;
	public static final short SSH_EA_CAST128_CTR = 28;
	public static final short SSH_EA_ARCFOUR128 = 29;
	public static final short SSH_EA_ARCFOUR256 = 30;
	public static final short SSH_EA_AES128_GCM = 31;
	public static final short SSH_EA_AES256_GCM = 32;
	public static final short SSH_EA_AES128_GCM_OPENSSH = 33;
	public static final short SSH_EA_AES256_GCM_OPENSSH = 34;
	public static final short SSH_EA_CHACHA20 = 35;
	public static final short SSH_EA_CHACHA20_OPENSSH = 36;
	/**
	 * This must equal the highest code. A code appended after 36 stays outside the range until
	 * this value is raised.
	 */
	public static final short SSH_EA_LAST = 36;

	/**
	 * Compression algorithm codes
	 */

	// compression algorithms
	public static final short SSH_CA_FIRST = 0;
	public static final short SSH_CA_NONE = 0;
	public static final short SSH_CA_ZLIB = 1;
	public static final short SSH_CA_ZLIB_DELAYED = 2;
	/**
	 * Codes run from 0 to 2 inclusive, and SSH_CA_NONE is part of the range.
	 */
	public static final short SSH_CA_LAST = 2;

	/**
	 * Mac algorithm codes
	 */

	// mac algorithms
	public static final short SSH_MA_FIRST = 0;
	/**
	 * The range 0 to 18 inclusive covers 19 codes. SSH_MA_NONE (4) lies inside it, so iterating
	 * from FIRST to LAST also yields the no-MAC choice.
	 */
	public static final short SSH_MA_HMAC_SHA1     = 0;
	public static final short SSH_MA_HMAC_SHA1_96  = 1;
	public static final short SSH_MA_HMAC_MD5      = 2;
	public static final short SSH_MA_HMAC_MD5_96   = 3;
	public static final short SSH_MA_NONE          = 4;

	public static final short SSH_MA_HMAC_RIPEMD160    = 5;
	public static final short SSH_MA_HMAC_RIPEMD       = 6;
	public static final short SSH_MA_HMAC_RIPEMD_OPENSSH = 7;
	public static final short SSH_MA_HMAC_SHA256       = 8;
	public static final short SSH_MA_HMAC_SHA256_96      = 9;
	public static final short SSH_MA_UMAC32            = 10;
	public static final short SSH_MA_UMAC64            = 11;
	public static final short SSH_MA_UMAC96            = 12;
	public static final short SSH_MA_UMAC128           = 13;
	public static final short SSH_MA_HMAC_SHA2_256     = 14;
	public static final short SSH_MA_HMAC_SHA2_512     = 15;
	public static final short SSH_MA_AES128_GCM        = 16;
	public static final short SSH_MA_AES256_GCM        = 17;
	public static final short SSH_MA_POLY1305          = 18;
	/**
	 * Raise this when appending a MAC code, as with SSH_EA_LAST.
	 */
	public static final short SSH_MA_LAST              = 18;

	/**
	 * Elliptic curve codes
	 */

	public static final short SSH_EC_FIRST = 0;
	/**
	 * Curve codes run from 0 to 12. The ECDH and ECDSA blocks below list the same curves in the
	 * same order.
	 */
	public static final short SSH_EC_NIST_P256 = 0;
	public static final short SSH_EC_NIST_P384 = 1;
	public static final short SSH_EC_NIST_P521 = 2;

	public static final short SSH_EC_NIST_K163 = 3;
	public static final short SSH_EC_NIST_P192 = 4;
	public static final short SSH_EC_NIST_P224 = 5;
	public static final short SSH_EC_NIST_K233 = 6;
	public static final short SSH_EC_NIST_B233 = 7;
	public static final short SSH_EC_NIST_K283 = 8;
	public static final short SSH_EC_NIST_K409 = 9;
	public static final short SSH_EC_NIST_B409 = 10;
	public static final short SSH_EC_NIST_K571 = 11;
	public static final short SSH_EC_CURVE25519 = 12;
	public static final short SSH_EC_LAST = 12;
	

	/**
	 * Kex Algorithm codes
	 */

	public static final short SSH_KEX_FIRST = 0;
	/**
	 * SSH_KEX_FIRST (0) equals SSH_KEX_DH_GROUP_EXCHANGE, declared below, not this constant, which
	 * is 1.
	 */
	public static final short SSH_KEX_DH_GROUP = 1;

	// dh group
	public static final short SSH_KEX_DH_GROUP_EXCHANGE = 0;
	public static final short SSH_KEX_DH_GROUP_14 = 2;
	public static final short SSH_KEX_DH_GROUP_EXCHANGE256 = 3;
	/**
	 * Codes 0 through 3 form the common block. The RSA codes 4 and 5, then the ECDH block 6 to 18,
	 * follow it.
	 */
	public static final short SSH_KEX_COMMON_LAST = 3;

	public static final short SSH_KEX_RSA1024_SHA1 = 4;
	public static final short SSH_KEX_RSA2048_SHA256 = 5;

	public static final short SSH_KEX_ECDH_FIRST     = 6;
	/**
	 * Each ECDH code equals the matching SSH_EC_ code plus 6. For example, P256 is 0 + 6 = 6 and
	 * CURVE25519 is 12 + 6 = 18. A new curve must go in the same position in both lists to keep
	 * the offset.
	 */
	public static final short SSH_KEX_ECDH_NIST_P256   = 6;
	public static final short SSH_KEX_ECDH_NIST_P384   = 7;
	public static final short SSH_KEX_ECDH_NIST_P521   = 8;
	public static final short SSH_KEX_ECDH_NIST_K163   = 9;
	public static final short SSH_KEX_ECDH_NIST_P192   = 10;
	public static final short SSH_KEX_ECDH_NIST_P224   = 11;
	public static final short SSH_KEX_ECDH_NIST_K233   = 12;
	public static final short SSH_KEX_ECDH_NIST_B233   = 13;
	public static final short SSH_KEX_ECDH_NIST_K283   = 14;
	public static final short SSH_KEX_ECDH_NIST_K409   = 15;
	public static final short SSH_KEX_ECDH_NIST_B409   = 16;
	public static final short SSH_KEX_ECDH_NIST_K571   = 17;
	public static final short SSH_KEX_ECDH_CURVE25519  = 18;
	public static final short SSH_KEX_ECDH_LAST        = 18;

	/**
	 * This code is distinct from SSH_KEX_ECDH_CURVE25519 (18) and lies outside
	 * ECDH_FIRST..ECDH_LAST, so a test on that range does not match 19.
	 */
	public static final short SSH_KEX_CURVE25519       = 19;
	public static final short SSH_KEX_LAST = 19;

	/**
	 * Public key algorithm codes
	 */

	public static final short SSH_PK_FIRST = 0;
	public static final short SSH_PK_DSS = 0;
	public static final short SSH_PK_RSA = 1;
	public static final short SSH_PK_X509_SIGN_RSA = 2;
	public static final short SSH_PK_X509_SIGN_DSS = 3;
	public static final short SSH_PK_SPKI_SIGN_RSA = 4;
	public static final short SSH_PK_SPKI_SIGN_DSS = 5;
	public static final short SSH_PK_PGP_SIGN_RSA = 6;
	public static final short SSH_PK_PGP_SIGN_DSS = 7;

	public static final short SSH_PK_ECDSA_FIRST = 8;
	/**
	 * Each ECDSA code equals the matching SSH_EC_ code plus 8. For example, P521 is 2 + 8 = 10 and
	 * CURVE25519 is 12 + 8 = 20.
	 */
	public static final short SSH_PK_ECDSA_NIST_P256 = 8;
	public static final short SSH_PK_ECDSA_NIST_P384 = 9;
	public static final short SSH_PK_ECDSA_NIST_P521 = 10;

	public static final short SSH_PK_ECDSA_NIST_K163 = 11;
	public static final short SSH_PK_ECDSA_NIST_P192 = 12;
	public static final short SSH_PK_ECDSA_NIST_P224 = 13;
	public static final short SSH_PK_ECDSA_NIST_K233 = 14;
	public static final short SSH_PK_ECDSA_NIST_B233 = 15;
	public static final short SSH_PK_ECDSA_NIST_K283 = 16;
	public static final short SSH_PK_ECDSA_NIST_K409 = 17;
	public static final short SSH_PK_ECDSA_NIST_B409 = 18;
	public static final short SSH_PK_ECDSA_NIST_K571 = 19;
	public static final short SSH_PK_ECDSA_CURVE25519 = 20;
	public static final short SSH_PK_ECDSA_LAST = 20;

	/**
	 * This equals SSH_PK_ECDSA_LAST, so the ECDSA block closes the whole public key range, 0 to
	 * 20.
	 */
	public static final short SSH_PK_LAST = 20;


	// tunnel error codes
	public static final int SSH_TUNNEL_ERROR_FORWARD_DISALLOWED = 1; 
	public static final int SSH_TUNNEL_ERROR_SERVER_ERROR = 2;

	// channel open failure codes
	public static final int SSH_TUNNEL_ERROR_ADMINISTRATIVELY_PROHIBITED = 1;
	/**
	 * The values 1 and 2 are also tunnel error codes above, with other meanings. An int alone does
	 * not tell which set it came from.
	 */
	public static final int SSH_TUNNEL_ERROR_CONNECT_FAILED = 2;
	public static final int SSH_TUNNEL_ERROR_UNKNOWN_CHANNEL_TYPE = 3;
	public static final int SSH_TUNNEL_ERROR_RESOURCE_SHORTAGE = 4;

	// own error codes
	public static final int SSH_TUNNEL_ERROR_ALREADY_CONNECTED = 700;
	/**
	 * Starting at 700 keeps these clear of the channel open failure codes 1 to 4 and of the SSH
	 * error codes, which stop at 603.
	 */
	public static final int SSH_TUNNEL_ERROR_NOT_BOUND_TO_SSH_CLASS = 701;
	public static final int SSH_TUNNEL_ERROR_SSH_NOT_CONNECTED = 702;
	public static final int SSH_TUNNEL_ERROR_UNSUPPORTED_BY_SSH_VERSION = 703;
	public static final int SSH_TUNNEL_ERROR_UNSUPPORTED_ACTION = 704;
	public static final int SSH_TUNNEL_ERROR_OPEN_FAILED = 705;

	// max buffer sizes
	public static final int IN_BUFFER_SIZE    = 263168;
	/**
	 * IN_BUFFER_SIZE is 263168 = 256 * 1024 + 1024 bytes, and this is 132072 = 128 * 1024 + 1000.
	 * The compression buffer has the same size as the output buffer.
	 */
	public static final int OUT_BUFFER_SIZE   = 132072;
	public static final int COMPR_BUFFER_SIZE = 132072;


	/**
	 * Java bytes are signed, so this constant holds -1. Code that reads it as a length must mask
	 * it with 0xFF to get 255.
	 */
	public static final byte IDENTIFICATION_STRING_SIZE = (byte)0xFF;

	/* Packet Types */
	public static final byte SSH1_MSG_NONE = 0;
	/**
	 * The SSH1 message codes skip 26 and 38, and the SSH1 cipher codes below skip 4.
	 */
	public static final byte SSH1_MSG_DISCONNECT = 1;
	public static final byte SSH1_MSG_PUBLIC_KEY = 2;
	public static final byte SSH1_MSG_SESSION_KEY = 3;
	public static final byte SSH1_MSG_USER = 4;
	public static final byte SSH1_MSG_AUTH_RHOSTS = 5;
	public static final byte SSH1_MSG_AUTH_RSA = 6;
	public static final byte SSH1_MSG_AUTH_RSA_CHALLENGE = 7;
	public static final byte SSH1_MSG_AUTH_RSA_RESPONSE = 8;
	public static final byte SSH1_MSG_AUTH_PASSWORD = 9;
	public static final byte SSH1_MSG_REQUEST_PTY = 10;
	public static final byte SSH1_MSG_WINDOW_SIZE = 11;
	public static final byte SSH1_MSG_EXEC_SHELL = 12;
	public static final byte SSH1_MSG_EXEC_CMD = 13;
	public static final byte SSH1_MSG_SUCCESS = 14;
	public static final byte SSH1_MSG_FAILURE = 15;
	public static final byte SSH1_MSG_STDIN_DATA = 16;
	public static final byte SSH1_MSG_STDOUT_DATA = 17;
	public static final byte SSH1_MSG_STDERR_DATA = 18;
	public static final byte SSH1_MSG_EOF = 19;
	public static final byte SSH1_MSG_EXIT_STATUS = 20;
	public static final byte SSH1_MSG_CHANNEL_OPEN_CONFIRMATION = 21;
	public static final byte SSH1_MSG_CHANNEL_OPEN_FAILURE = 22;
	public static final byte SSH1_MSG_CHANNEL_DATA = 23;
	public static final byte SSH1_MSG_CHANNEL_CLOSE = 24;
	public static final byte SSH1_MSG_CHANNEL_CLOSE_CONFIRMATION = 25;
	public static final byte SSH1_MSG_X11_OPEN = 27;
	public static final byte SSH1_MSG_PORT_FORWARD_REQUEST = 28;
	public static final byte SSH1_MSG_PORT_OPEN = 29;
	public static final byte SSH1_MSG_AGENT_REQUEST_FORWARDING = 30;
	public static final byte SSH1_MSG_AGENT_OPEN = 31;
	public static final byte SSH1_MSG_IGNORE = 32;
	public static final byte SSH1_MSG_EXIT_CONFIRMATION = 33;
	public static final byte SSH1_MSG_X11_REQUEST_FORWARDING = 34;
	public static final byte SSH1_MSG_AUTH_RHOSTS_RSA = 35;
	public static final byte SSH1_MSG_DEBUG = 36;
	public static final byte SSH1_MSG_REQUEST_COMPRESSION = 37;
	public static final byte SSH1_MSG_AUTH_TIS = 39;
	public static final byte SSH1_MSG_AUTH_TIS_CHALLENGE = 40;
	public static final byte SSH1_MSG_AUTH_TIS_RESPONSE = 41;

	/* Encryption Algorithms */
	public static final byte SSH1_CIPHER_NONE = 0;
	public static final byte SSH1_CIPHER_IDEA = 1;
	public static final byte SSH1_CIPHER_DES = 2;
	public static final byte SSH1_CIPHER_3DES = 3;
	public static final byte SSH1_CIPHER_RC4 = 5;
	public static final byte SSH1_CIPHER_BLOWFISH = 6;

	/* Authentication Method */
	public static final byte SSH1_AUTH_RHOSTS = 1;
	public static final byte SSH1_AUTH_RSA = 2;
	public static final byte SSH1_AUTH_PASSWORD = 3;
	public static final byte SSH1_AUTH_RHOSTS_RSA = 4;
	public static final byte SSH1_AUTH_TIS = 5;
	public static final byte SSH1_AUTH_KERBEROS = 6;

	/* Msg Codes */
	/** Generic Messages */
	public static final byte SSH2_MSG_DISCONNECT  = 1;
	/**
	 * SSH2 codes are held in Java bytes. All shown values are below 128, but a received code above
	 * 127 reads as negative unless it is masked with 0xFF.
	 */
	public static final byte SSH2_MSG_IGNORE = 2;
	public static final byte SSH2_MSG_UNIMPLEMENTED  = 3;
	public static final byte SSH2_MSG_DEBUG = 4;
	public static final byte SSH2_MSG_SERVICE_REQUEST = 5;
	public static final byte SSH2_MSG_SERVICE_ACCEPT = 6;


	/** Key-exchange Messages */
	public static final byte SSH2_MSG_KEXINIT = 20;
	public static final byte SSH2_MSG_NEWKEYS = 21;

	/** Algorithm-specific Key-Exchange Message */
	public static final byte SSH2_MSG_KEXDH_INIT = 30;
	/**
	 * The values 30 and 31 are reused by every key exchange method here: KEXDH, KEX_DH_GEX, KEXRSA
	 * and KEX_ECDH. A received code only has meaning together with the negotiated method. Equal
	 * values also cannot be case labels in one switch, because duplicate labels do not compile.
	 */
	public static final byte SSH2_MSG_KEXDH_REPLY = 31;


	// Diffie-Hellman Key Exchange methods
	public static final byte SSH2_MSG_KEX_DH_GEX_REQUEST = 34;
	/**
	 * GEX_GROUP and GEX_INIT take 31 and 32, the same values as KEXDH_REPLY, KEXRSA_SECRET and
	 * KEXRSA_DONE. GEX_REQUEST sits at 34, after them.
	 */
	public static final byte SSH2_MSG_KEX_DH_GEX_GROUP = 31;
	public static final byte SSH2_MSG_KEX_DH_GEX_INIT  = 32;
	public static final byte SSH2_MSG_KEX_DH_GEX_REPLY  = 33;

	// RSA-based key exchange methods
	public static final byte SSH2_MSG_KEXRSA_PUBKEY = 30;
	public static final byte SSH2_MSG_KEXRSA_SECRET  = 31;
	public static final byte SSH2_MSG_KEXRSA_DONE  = 32;

	// ECDH key exchange
	public static final byte SSH2_MSG_KEX_ECDH_INIT = 30;
	public static final byte SSH2_MSG_KEX_ECDH_REPLY = 31;

	/** User Authentication Message */
	public static final byte SSH2_MSG_USERAUTH_REQUEST = 50;
	public static final byte SSH2_MSG_USERAUTH_FAILURE = 51;
	public static final byte SSH2_MSG_USERAUTH_SUCCESS = 52;
	public static final byte SSH2_MSG_USERAUTH_BANNER = 53;

	// Public Key Authentication
	public static final byte SSH2_MSG_USERAUTH_PK_OK   = 60;

	// Keyboard Interactive Authentication
	public static final byte SSH2_MSG_USERAUTH_INFO_REQUEST = 60;
	/**
	 * PK_OK, INFO_REQUEST and PASSWD_CHANGEREQ all equal 60. Which one a received 60 is depends on
	 * the method of the pending authentication request.
	 */
	public static final byte SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ = 60;

	public static final byte SSH2_MSG_USERAUTH_INFO_RESPONSE = 61;	


	public static final byte SSH2_MSG_GLOBAL_REQUEST = 80;
	public static final byte SSH2_MSG_REQUEST_SUCCESS = 81;
	public static final byte SSH2_MSG_REQUEST_FAILURE = 82;


	// Channel related messages
	public static final byte SSH2_MSG_CHANNEL_OPEN  = 90;
	public static final byte SSH2_MSG_CHANNEL_OPEN_CONFIRMATION  = 91;
	public static final byte SSH2_MSG_CHANNEL_OPEN_FAILURE = 92;
	public static final byte SSH2_MSG_CHANNEL_WINDOW_ADJUST = 93;
	public static final byte SSH2_MSG_CHANNEL_DATA = 94;
	public static final byte SSH2_MSG_CHANNEL_EXTENDED_DATA = 95;
	public static final byte SSH2_MSG_CHANNEL_EOF = 96;
	public static final byte SSH2_MSG_CHANNEL_CLOSE = 97;
	public static final byte SSH2_MSG_CHANNEL_REQUEST = 98;
	public static final byte SSH2_MSG_CHANNEL_SUCCESS = 99;
	public static final byte SSH2_MSG_CHANNEL_FAILURE = 100;

	// extended data
	public static final byte SSH_EXTENDED_DATA_STDERR = 1;

	// disconnect reason code
	public static final byte SSH_DISCONNECT_HOST_NOT_ALLOWED_TO_CONNECT = 1;

// SSH constants: disconnect codes, algorithm name tables, connection and authentication
// states, key-file markers and identifiers, and message strings.

	public static final byte SSH_DISCONNECT_PROTOCOL_ERROR = 2;
	public static final byte SSH_DISCONNECT_KEY_EXCHANGE_FAILED = 3;
	public static final byte SSH_DISCONNECT_RESERVED = 4;
	public static final byte SSH_DISCONNECT_MAC_ERROR = 5;
	public static final byte SSH_DISCONNECT_COMPRESSION_ERROR = 6;
	public static final byte SSH_DISCONNECT_SERVICE_NOT_AVAILABLE = 7;
	public static final byte SSH_DISCONNECT_PROTOCOL_VERSION_NOT_SUPPORTED = 8;
	public static final byte SSH_DISCONNECT_HOST_KEY_NOT_VERIFIABLE = 9;
	public static final byte SSH_DISCONNECT_CONNECTION_LOST = 10;
	public static final byte SSH_DISCONNECT_BY_APPLICATION = 11;
	public static final byte SSH_DISCONNECT_TOO_MANY_CONNECTIONS = 12;
	public static final byte SSH_DISCONNECT_AUTH_CANCELLED_BY_USER = 13;
	public static final byte SSH_DISCONNECT_NO_MORE_AUTH_METHODS_AVAILABLE = 14;
	public static final byte SSH_DISCONNECT_ILLEGAL_USER_NAME = 15;
	public static String[] SSH2KexStrings;
	public static String[] SSH2PublicStrings;
	public static String[] SSH2CipherStrings;
	public static String[] SSH2MacStrings;
	public static String[] SSH2CompStrings;
	public static String[] SSH2CurveIdentifierStrings;
	public static int[] SSH2CipherKeyLengths;
	public static int[] SSH2CipherBlockSizes;
	public static int[] SSH2MacKeySizes;
	public static int[] SSH2MacDigestSizes;
	public static int[] SSH2EllipticCurvesConversionTable;
	public static int[] SSH2EllipticCurvesPublickKeyTable;
	public static int[] SSH2EllipticCurvesKexTable;
	public static int[] SSH2KexConversionTable;
	public static int[] SSH2PublicKeyConversionTable;
	public static int[] SSH2CipherConversionTable;
	public static int[] SSH2CipherModeConversionTable;
	public static int[] SSH2MacConversionTable;
	public static final byte SSH2_HASH_ALG_SHA1 = 1;
	public static String STR_COMPRESS_ALG_NONE;
	public static String STR_COMPRESS_ALG_ZLIB;
	public static String STR_COMPRESS_ALG_ZLIB_DELAYED;
	public static final byte SSH2_CONN_INTERNAL_TYPE_NONE = 0;
	public static final byte SSH2_CONN_INTERNAL_TYPE_SESSION = 1;
	public static final byte SSH_CONN_INTERNAL_TYPE_COMMAND = 2;
	public static final byte SSH_CONN_INTERNAL_TYPE_SHELL = 3;
	public static final byte SSH2_CONN_INTERNAL_STATE_BEFORE = 0;
	public static final byte SSH2_CONN_INTERNAL_STATE_SESSION_OPENED = 1;
	public static final byte SSH2_CONN_INTERNAL_STATE_PTY_REQUEST_SENT = 2;
	public static final byte SSH2_CONN_INTERNAL_STATE_PTY_ALLOCATED = 3;
	public static final byte SSH2_CONN_INTERNAL_STATE_ENVIRONMENT_SENT = 4;
	public static final byte SSH2_CONN_INTERNAL_STATE_ENVIRONMENT_PASSED = 5;
	public static final byte SSH2_CONN_INTERNAL_STATE_SHELL_REQUEST_SENT = 6;
	public static final byte SSH2_CONN_INTERNAL_STATE_SHELL_STARTED = 7;
	public static final byte SSH2_CONN_INTERNAL_STATE_EXEC_REQUEST_SENT = 8;
	public static final byte SSH2_CONN_INTERNAL_STATE_SUBSYSTEM_REQUEST_SENT = 9;
	public static final byte SSH2_CONN_INTERNAL_STATE_X_REQUEST_SENT = 10;
	public static final byte SSH2_CONN_INTERNAL_STATE_BOUND_X_REQUEST_SENT = 11;
	public static final byte SSH1_SESS_TYPE_SHELL = 1;
	public static final byte SSH1_SESS_TYPE_COMMAND = 2;
	public static final byte SSH1_SESS_TYPE_NONE = 3;
	public static final byte SSH2_AUTH_STATE_NONE = 1;
	public static final byte SSH2_AUTH_STATE_PK = 2;
	public static final byte SSH2_AUTH_STATE_HOSTBASED = 3;
	public static final byte SSH2_AUTH_STATE_PASSWORD = 4;
	public static byte[] PtyCodesFirsts;
	public static byte[] PtyCodesSeconds;
	public static String[] SSH_MODULI;
	public static final int SSHCOMKEY_ORIG_MAGIC = -335974593;
	public static byte[] SSH_RSA_ID;
	public static byte[] SSH_DSS_ID;
	public static byte[] SSH_ECDSA_ID;
	public static byte[] DSS_ID_SPACE;
	public static byte[] RSA_ID_SPACE;
	public static byte[] BEGIN_MARKER;
	public static byte[] SSH_COM_MARKER;
	public static String[] SSH_LEGACY_SERVERS;
	public static String SSH_LEGACY_NOS_SERVER;
	public static String SSH_LEGACY_TECTIA_LEGACY;
	public static String SSH_LEGACY_OPENSSH_361P2;
	public static String SSH_LEGACY_TRU64;
	public static String SSH_LEGACY_MOD_SFTP_097;
	public static String SSH_LEGACY_MOD_SFTP_09X;
	public static String SSH_LEGACY_SECURELINK;
	public static String SSH_LEGACY_INTEGRATED;
	public static TByteArrayConst SSH_NULL;
	public static TByteArrayConst SSH_CONST_BUF_SSH_CONNECTION;
	public static TByteArrayConst SSH_CONST_BUF_SSH_USERAUTH;
	public static TByteArrayConst SSH_CONST_BUF_GSSAPI_KEYEX;
	public static TByteArrayConst SSH_CONST_BUF_GSSAPI_WITH_MIC;
	public static TByteArrayConst SSH_CONST_BUF_PUBLICKEY;
	public static TByteArrayConst SSH_CONST_BUF_HOSTBASED;
	public static TByteArrayConst SSH_CONST_BUF_PASSWORD;
	public static TByteArrayConst SSH_CONST_BUF_KEYBOARD_INTERACTIVE;
	public static TByteArrayConst SSH_CONST_BUF_SESSION;
	public static TByteArrayConst SSH_CONST_BUF_DIRECT_TCPIP;
	public static TByteArrayConst SSH_CONST_BUF_PTY_REQ;
	public static TByteArrayConst SSH_CONST_BUF_SHELL;
	public static TByteArrayConst SSH_CONST_BUF_EXEC;
	public static TByteArrayConst SSH_CONST_BUF_KEEPALIVE;
	public static TByteArrayConst SSH_CONST_BUF_SUBSYSTEM;
	public static TByteArrayConst SSH_CONST_BUF_X11_REQ;
	public static TByteArrayConst SSH_CONST_BUF_SIGNAL;
	public static TByteArrayConst SSH_CONST_BUF_ENV;
	public static TByteArrayConst SSH_CONST_BUF_WINDOW_CHANGE;
	public static TByteArrayConst SSH_CONST_BUF_TCPIP_FORWARD;
	public static TByteArrayConst SSH_CONST_BUF_CANCEL_TCPIP_FORWARD;
	public static TByteArrayConst SSH_CONST_BUF_FORWARDED_TCPIP;
	public static TByteArrayConst SSH_CONST_BUF_X11;
	public static TByteArrayConst SSH_CONST_BUF_X509V3_SIGN_RSA;
	public static TByteArrayConst SSH_CONST_BUF_X509V3_SIGN_DSS;
	public static TByteArrayConst SSH_CONST_BUF_NONE;
	public static TByteArrayConst SSH_CONST_BUF_EXIT_STATUS;
	public static TByteArrayConst SSH_CONST_BUF_EXIT_SIGNAL;
	public static TByteArrayConst SSH_CONST_BUF_VERSION_STR_199;
	public static TByteArrayConst SSH_CONST_BUF_VERSION_STR_150;
	public static TByteArrayConst SSH_CONST_BUF_VERSION_STR_200;
	public static TByteArrayConst SSH_CONST_BUF_OAEP_PREFIX;
	public static TByteArrayConst SSH_X509_SIGN_RSA_ID;
	public static TByteArrayConst SSH_X509_SIGN_DSS_ID;
	public static TByteArrayConst SSHCOMKEY_RSA_ID;
	public static TByteArrayConst SSHCOMKEY_RSA_ID2;
	public static TByteArrayConst SSHCOMKEY_DSS_ID;
	public static TByteArrayConst SSHCOMKEY_SSHKEY_PREFIX_DSS;
	public static TByteArrayConst SSHCOMKEY_DESEDE_ID;
	public static TByteArrayConst SSHCOMKEY_NONE_ID;
	public static TByteArrayConst PUTTYKEY_ID_V2;
	public static TByteArrayConst PUTTYKEY_ALG_RSA;
	public static TByteArrayConst PUTTYKEY_ALG_DSS;
	public static TByteArrayConst PUTTYKEY_ENCRYPTION_AES;
	public static TByteArrayConst PUTTYKEY_ENCRYPTION_NONE;
	public static TByteArrayConst SSH1KEY_BEGIN;
	public static TByteArrayConst PUTTYKEY_FIELD_ENCRYPTION;
	public static TByteArrayConst PUTTYKEY_FIELD_COMMENT;
	public static TByteArrayConst PUTTYKEY_FIELD_PUBLICLINES;
	public static TByteArrayConst PUTTYKEY_FIELD_PRIVATELINES;
	public static TByteArrayConst PUTTYKEY_FIELD_PRIVATEMAC;
	public static TByteArrayConst PUTTYKEY_MAC_BEGIN;
	public static TByteArrayConst SSHKEY_BEGIN_MARKER;
	public static TByteArrayConst SSHKEY_END_MARKER;
	public static TByteArrayConst SSHKEY_PRIVATE_BEGIN_MARKER;
	public static TByteArrayConst SSHKEY_PRIVATE_END_MARKER;
	public static TByteArrayConst SSHKEY_PREFIX_RSA;
	public static TByteArrayConst SSHKEY_PREFIX_DSS;
	public static TByteArrayConst SSHKEY_PREFIX_ECDSA;
	public static TByteArrayConst SSHKEY_PREFIX_ECDSA_CURVE25519;
	public static TByteArrayConst ASN_SHA1_ID;
	public static TByteArrayConst SSH_IDENTIFIER;
	public static TByteArrayConst SSH_15_IDENTIFIER;
	public static TByteArrayConst SSH_20_IDENTIFIER;
	public static final String SSHKEY_HEADER_SUBJECT = "Subject: ";
	public static final String SSHKEY_HEADER_COMMENT = "Comment: ";
	public static final String SInvalidTunnelType = "Invalid tunnel type";
	public static final String SInvalidSize = "Invalid size";
	public static final String SDisconnectInvalidPacketSize = "Invalid packet size";
	public static final String SDisconnectConnectionClosed = "Connection closed";
	public static final String SDisconnectInvalidPacket = "Invalid packet";
	public static final String SDisconnectInvalidCRC = "Invalid CRC checksum";
	public static final String SDisconnectInvalidPacketType = "Invalid packet type";
	public static final String SDisconnectUnsupportedCipher = "Unsupported cipher";
	public static final String SDisconnectUnsupportedAuthType = "Unsupported AUTH type";
	public static final String SDisconnectInvalidRSAChallenge = "Invalid RSA challenge";
	public static final String SDisconnectAuthenticationFailed = "Authentication failed";
	public static final String SDisconnectInternalError = "Internal error";
	public static final String SDisconnectHostKeyNotVerifiable = "Host key not verifiable";
	public static final String SDisconnectInvalidMAC = "Invalid MAC";
	public static final String SDisconnectKeyExchangeFailed = "Key exchange failed";
	public static final String SDisconnectNoMoreAuthMethodsAvailable = "No more authentication methods available";
	public static final String SDisconnectInvalidChannelID = "Invalid channel ID";
	public static final String SDisconnectBadService = "Bad service id";
	public static final String SInternalUsedException = "Internally used and handled exception. Please ignore.";
	public static final String SForbidden = "Forbidden";
	public static final String SCertAlgDoesNotMatchSSH = "Certificate algorithm does not match the negotiated one";
	public static final String SBadCertificate = "Bad certificate";
	public static final String SOnKeyValidateNotAssigned = "OnKeyValidate event handler is not assigned to the event";
	public static final String SUnassignedValidationHandler = "Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper key validation code there.";
	public static final String SNullArgument = "Listing argument shouldn't be equal to null";
	public static final String SCannotInitializeObfuscation = "Cannot initialize obfuscation";
	static final String SSH_DSS_ID_STR = "";
	static final String SSH_RSA_ID_STR = "ssh-rsa";
	static final String SSH_ECDSA_ID_STR = "";
	static final String DSS_ID_SPACE_STR = "";
	static final String RSA_ID_SPACE_STR = "ssh-rsa ";
	static final String BEGIN_MARKER_STR = "";
	static final String SSH_COM_MARKER_STR = "";
	static final String SSH_NULL_STR = "";
	static final String SSH_CONST_BUF_SSH_CONNECTION_STR = "ssh-connection";
	static final String SSH_CONST_BUF_SSH_USERAUTH_STR = "ssh-userauth";
	static final String SSH_CONST_BUF_GSSAPI_KEYEX_STR = "gssapi-keyex";
	static final String SSH_CONST_BUF_GSSAPI_WITH_MIC_STR = "gssapi-with-mic";
	static final String SSH_CONST_BUF_PUBLICKEY_STR = "publickey";
	static final String SSH_CONST_BUF_HOSTBASED_STR = "hostbased";
	static final String SSH_CONST_BUF_PASSWORD_STR = "password";
	static final String SSH_CONST_BUF_KEYBOARD_INTERACTIVE_STR = "keyboard-interactive";
	static final String SSH_CONST_BUF_SESSION_STR = "session";
	static final String SSH_CONST_BUF_DIRECT_TCPIP_STR = "";
	static final String SSH_CONST_BUF_PTY_REQ_STR = "pty-req";
	static final String SSH_CONST_BUF_SHELL_STR = "shell";
	static final String SSH_CONST_BUF_EXEC_STR = "exec";
	static final String SSH_CONST_BUF_KEEPALIVE_STR = "";
	static final String SSH_CONST_BUF_SUBSYSTEM_STR = "subsystem";
	static final String SSH_CONST_BUF_X11_REQ_STR = "x11-req";
	static final String SSH_CONST_BUF_SIGNAL_STR = "signal";
	static final String SSH_CONST_BUF_ENV_STR = "env";
	static final String SSH_CONST_BUF_WINDOW_CHANGE_STR = "window-change";
	static final String SSH_CONST_BUF_TCPIP_FORWARD_STR = "";
	static final String SSH_CONST_BUF_CANCEL_TCPIP_FORWARD_STR = "cancel-tcpip-forward";
	static final String SSH_CONST_BUF_FORWARDED_TCPIP_STR = "forwarded-tcpip";
	static final String SSH_CONST_BUF_X11_STR = "";
	static final String SSH_CONST_BUF_X509V3_SIGN_RSA_STR = "x509v3-sign-rsa";
	static final String SSH_CONST_BUF_X509V3_SIGN_DSS_STR = "";
	static final String SSH_CONST_BUF_NONE_STR = "none";
	static final String SSH_CONST_BUF_EXIT_STATUS_STR = "exit-status";
	static final String SSH_CONST_BUF_EXIT_SIGNAL_STR = "exit-signal";
	static final String SSH_CONST_BUF_VERSION_STR_199_STR = "1.99";
	static final String SSH_CONST_BUF_VERSION_STR_150_STR = "1.5";
	static final String SSH_CONST_BUF_VERSION_STR_200_STR = "2.0";
	// the DigestInfo prefix of SHA-1 (RFC 8017, 9.2), put before the digest an RSA signature holds
	static final String SSH_CONST_BUF_OAEP_PREFIX_STR = "\u0030\u0021\u0030\u0009\u0006\u0005\u002b\u000e\u0003\u0002\u001a\u0005\u0000\u0004\u0014";
	static final String SSH_X509_SIGN_RSA_ID_STR = "x509v3-sign-rsa";
	static final String SSH_X509_SIGN_DSS_ID_STR = "";
	static final String SSHCOMKEY_RSA_ID_STR = "if-modn{sign{rsa-pkcs1-sha1},encrypt{rsa-pkcs1v2-oaep}}";
	static final String SSHCOMKEY_RSA_ID2_STR = "if-modn{sign{rsa-pkcs1-sha1},encrypt{rsa-pkcs1-none}}";
	static final String SSHCOMKEY_DSS_ID_STR = "dl-modp{sign{dsa-nist-sha1},dh{plain}}";
	static final String SSHCOMKEY_SSHKEY_PREFIX_DSS_STR = "dl-modp{sign{dsa-nist-sha1}}";
	static final String SSHCOMKEY_DESEDE_ID_STR = "";
	static final String SSHCOMKEY_NONE_ID_STR = "none";
	static final String PUTTYKEY_ID_V2_STR = "PuTTY-User-Key-File-2: ";
	static final String PUTTYKEY_ALG_RSA_STR = "ssh-rsa";
	static final String PUTTYKEY_ALG_DSS_STR = "";
	static final String PUTTYKEY_ENCRYPTION_AES_STR = "aes256-cbc";
	static final String PUTTYKEY_ENCRYPTION_NONE_STR = "none";
	static final String SSH1KEY_BEGIN_STR = "SSH PRIVATE KEY FILE FORMAT 1.1\n";
	static final String PUTTYKEY_FIELD_ENCRYPTION_STR = "Encryption: ";
	static final String PUTTYKEY_FIELD_COMMENT_STR = "Comment: ";
	static final String PUTTYKEY_FIELD_PUBLICLINES_STR = "Public-Lines: ";
	static final String PUTTYKEY_FIELD_PRIVATELINES_STR = "Private-Lines: ";
	static final String PUTTYKEY_FIELD_PRIVATEMAC_STR = "Private-MAC: ";
	static final String PUTTYKEY_MAC_BEGIN_STR = "putty-private-key-file-mac-key";
	static final String SSHKEY_BEGIN_MARKER_STR = "---- BEGIN SSH2 PUBLIC KEY ----";
	static final String SSHKEY_END_MARKER_STR = "---- END SSH2 PUBLIC KEY ----";
	static final String SSHKEY_PRIVATE_BEGIN_MARKER_STR = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
	static final String SSHKEY_PRIVATE_END_MARKER_STR = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
	static final String SSHKEY_PREFIX_RSA_STR = "";
	static final String SSHKEY_PREFIX_DSS_STR = "";
	static final String SSHKEY_PREFIX_ECDSA_STR = "";
	// the SSH string (RFC 4251, 5) of "ecdsa-sha2-curve25519" up to the curve name: its length 21, then "ecdsa-sha2-"
	static final String SSHKEY_PREFIX_ECDSA_CURVE25519_STR = "\u0000\u0000\u0000\u0015ecdsa-sha2-";
	static final String ASN_SHA1_ID_STR = "";
	static final String SSH_IDENTIFIER_STR = "SSH-";
	static final String SSH_15_IDENTIFIER_STR = "SSH-1.5-";
	static final String SSH_20_IDENTIFIER_STR = "SSH-2.0-";

	/**
	 * The byte forms of the *_STR texts above, and the algorithm tables, indexed by the SSH_EA_,
	 * SSH_MA_, SSH_CA_, SSH_KEX_, SSH_PK_ and SSH_EC_ codes. Names are those of RFC 4253, 4344,
	 * 4345, 4419, 4432, 5647, 5656, 6668, 8709 and 8731; a code without a published name has "".
	 * The cipher and MAC conversion tables repeat what ssh2GetSymmetricCrypto and
	 * ssh2GetHMACAlgorithmConstant of TElSSHClass make; curves are TElECKeyMaterial's numbers.
	 */
	static
	{
		SSH_RSA_ID = SBUtils.bytesOfString(SSH_RSA_ID_STR);
		SSH_DSS_ID = SBUtils.bytesOfString(SSH_DSS_ID_STR);
		SSH_ECDSA_ID = SBUtils.bytesOfString(SSH_ECDSA_ID_STR);
		DSS_ID_SPACE = SBUtils.bytesOfString(DSS_ID_SPACE_STR);
		RSA_ID_SPACE = SBUtils.bytesOfString(RSA_ID_SPACE_STR);
		BEGIN_MARKER = SBUtils.bytesOfString(BEGIN_MARKER_STR);
		SSH_COM_MARKER = SBUtils.bytesOfString(SSH_COM_MARKER_STR);
		SSH_NULL = TByteArrayConst.assign(SSH_NULL_STR);
		SSH_CONST_BUF_SSH_CONNECTION = TByteArrayConst.assign(SSH_CONST_BUF_SSH_CONNECTION_STR);
		SSH_CONST_BUF_SSH_USERAUTH = TByteArrayConst.assign(SSH_CONST_BUF_SSH_USERAUTH_STR);
		SSH_CONST_BUF_GSSAPI_KEYEX = TByteArrayConst.assign(SSH_CONST_BUF_GSSAPI_KEYEX_STR);
		SSH_CONST_BUF_GSSAPI_WITH_MIC = TByteArrayConst.assign(SSH_CONST_BUF_GSSAPI_WITH_MIC_STR);
		SSH_CONST_BUF_PUBLICKEY = TByteArrayConst.assign(SSH_CONST_BUF_PUBLICKEY_STR);
		SSH_CONST_BUF_HOSTBASED = TByteArrayConst.assign(SSH_CONST_BUF_HOSTBASED_STR);
		SSH_CONST_BUF_PASSWORD = TByteArrayConst.assign(SSH_CONST_BUF_PASSWORD_STR);
		SSH_CONST_BUF_KEYBOARD_INTERACTIVE = TByteArrayConst.assign(SSH_CONST_BUF_KEYBOARD_INTERACTIVE_STR);
		SSH_CONST_BUF_SESSION = TByteArrayConst.assign(SSH_CONST_BUF_SESSION_STR);
		SSH_CONST_BUF_DIRECT_TCPIP = TByteArrayConst.assign(SSH_CONST_BUF_DIRECT_TCPIP_STR);
		SSH_CONST_BUF_PTY_REQ = TByteArrayConst.assign(SSH_CONST_BUF_PTY_REQ_STR);
		SSH_CONST_BUF_SHELL = TByteArrayConst.assign(SSH_CONST_BUF_SHELL_STR);
		SSH_CONST_BUF_EXEC = TByteArrayConst.assign(SSH_CONST_BUF_EXEC_STR);
		SSH_CONST_BUF_KEEPALIVE = TByteArrayConst.assign(SSH_CONST_BUF_KEEPALIVE_STR);
		SSH_CONST_BUF_SUBSYSTEM = TByteArrayConst.assign(SSH_CONST_BUF_SUBSYSTEM_STR);
		SSH_CONST_BUF_X11_REQ = TByteArrayConst.assign(SSH_CONST_BUF_X11_REQ_STR);
		SSH_CONST_BUF_SIGNAL = TByteArrayConst.assign(SSH_CONST_BUF_SIGNAL_STR);
		SSH_CONST_BUF_ENV = TByteArrayConst.assign(SSH_CONST_BUF_ENV_STR);
		SSH_CONST_BUF_WINDOW_CHANGE = TByteArrayConst.assign(SSH_CONST_BUF_WINDOW_CHANGE_STR);
		SSH_CONST_BUF_TCPIP_FORWARD = TByteArrayConst.assign(SSH_CONST_BUF_TCPIP_FORWARD_STR);
		SSH_CONST_BUF_CANCEL_TCPIP_FORWARD = TByteArrayConst.assign(SSH_CONST_BUF_CANCEL_TCPIP_FORWARD_STR);
		SSH_CONST_BUF_FORWARDED_TCPIP = TByteArrayConst.assign(SSH_CONST_BUF_FORWARDED_TCPIP_STR);
		SSH_CONST_BUF_X11 = TByteArrayConst.assign(SSH_CONST_BUF_X11_STR);
		SSH_CONST_BUF_X509V3_SIGN_RSA = TByteArrayConst.assign(SSH_CONST_BUF_X509V3_SIGN_RSA_STR);
		SSH_CONST_BUF_X509V3_SIGN_DSS = TByteArrayConst.assign(SSH_CONST_BUF_X509V3_SIGN_DSS_STR);
		SSH_CONST_BUF_NONE = TByteArrayConst.assign(SSH_CONST_BUF_NONE_STR);
		SSH_CONST_BUF_EXIT_STATUS = TByteArrayConst.assign(SSH_CONST_BUF_EXIT_STATUS_STR);
		SSH_CONST_BUF_EXIT_SIGNAL = TByteArrayConst.assign(SSH_CONST_BUF_EXIT_SIGNAL_STR);
		SSH_CONST_BUF_VERSION_STR_199 = TByteArrayConst.assign(SSH_CONST_BUF_VERSION_STR_199_STR);
		SSH_CONST_BUF_VERSION_STR_150 = TByteArrayConst.assign(SSH_CONST_BUF_VERSION_STR_150_STR);
		SSH_CONST_BUF_VERSION_STR_200 = TByteArrayConst.assign(SSH_CONST_BUF_VERSION_STR_200_STR);
		SSH_CONST_BUF_OAEP_PREFIX = TByteArrayConst.assign(SSH_CONST_BUF_OAEP_PREFIX_STR);
		SSH_X509_SIGN_RSA_ID = TByteArrayConst.assign(SSH_X509_SIGN_RSA_ID_STR);
		SSH_X509_SIGN_DSS_ID = TByteArrayConst.assign(SSH_X509_SIGN_DSS_ID_STR);
		SSHCOMKEY_RSA_ID = TByteArrayConst.assign(SSHCOMKEY_RSA_ID_STR);
		SSHCOMKEY_RSA_ID2 = TByteArrayConst.assign(SSHCOMKEY_RSA_ID2_STR);
		SSHCOMKEY_DSS_ID = TByteArrayConst.assign(SSHCOMKEY_DSS_ID_STR);
		SSHCOMKEY_SSHKEY_PREFIX_DSS = TByteArrayConst.assign(SSHCOMKEY_SSHKEY_PREFIX_DSS_STR);
		SSHCOMKEY_DESEDE_ID = TByteArrayConst.assign(SSHCOMKEY_DESEDE_ID_STR);
		SSHCOMKEY_NONE_ID = TByteArrayConst.assign(SSHCOMKEY_NONE_ID_STR);
		PUTTYKEY_ID_V2 = TByteArrayConst.assign(PUTTYKEY_ID_V2_STR);
		PUTTYKEY_ALG_RSA = TByteArrayConst.assign(PUTTYKEY_ALG_RSA_STR);
		PUTTYKEY_ALG_DSS = TByteArrayConst.assign(PUTTYKEY_ALG_DSS_STR);
		PUTTYKEY_ENCRYPTION_AES = TByteArrayConst.assign(PUTTYKEY_ENCRYPTION_AES_STR);
		PUTTYKEY_ENCRYPTION_NONE = TByteArrayConst.assign(PUTTYKEY_ENCRYPTION_NONE_STR);
		SSH1KEY_BEGIN = TByteArrayConst.assign(SSH1KEY_BEGIN_STR);
		PUTTYKEY_FIELD_ENCRYPTION = TByteArrayConst.assign(PUTTYKEY_FIELD_ENCRYPTION_STR);
		PUTTYKEY_FIELD_COMMENT = TByteArrayConst.assign(PUTTYKEY_FIELD_COMMENT_STR);
		PUTTYKEY_FIELD_PUBLICLINES = TByteArrayConst.assign(PUTTYKEY_FIELD_PUBLICLINES_STR);
		PUTTYKEY_FIELD_PRIVATELINES = TByteArrayConst.assign(PUTTYKEY_FIELD_PRIVATELINES_STR);
		PUTTYKEY_FIELD_PRIVATEMAC = TByteArrayConst.assign(PUTTYKEY_FIELD_PRIVATEMAC_STR);
		PUTTYKEY_MAC_BEGIN = TByteArrayConst.assign(PUTTYKEY_MAC_BEGIN_STR);
		SSHKEY_BEGIN_MARKER = TByteArrayConst.assign(SSHKEY_BEGIN_MARKER_STR);
		SSHKEY_END_MARKER = TByteArrayConst.assign(SSHKEY_END_MARKER_STR);
		SSHKEY_PRIVATE_BEGIN_MARKER = TByteArrayConst.assign(SSHKEY_PRIVATE_BEGIN_MARKER_STR);
		SSHKEY_PRIVATE_END_MARKER = TByteArrayConst.assign(SSHKEY_PRIVATE_END_MARKER_STR);
		SSHKEY_PREFIX_RSA = TByteArrayConst.assign(SSHKEY_PREFIX_RSA_STR);
		SSHKEY_PREFIX_DSS = TByteArrayConst.assign(SSHKEY_PREFIX_DSS_STR);
		SSHKEY_PREFIX_ECDSA = TByteArrayConst.assign(SSHKEY_PREFIX_ECDSA_STR);
		SSHKEY_PREFIX_ECDSA_CURVE25519 = TByteArrayConst.assign(SSHKEY_PREFIX_ECDSA_CURVE25519_STR);
		ASN_SHA1_ID = TByteArrayConst.assign(ASN_SHA1_ID_STR);
		SSH_IDENTIFIER = TByteArrayConst.assign(SSH_IDENTIFIER_STR);
		SSH_15_IDENTIFIER = TByteArrayConst.assign(SSH_15_IDENTIFIER_STR);
		SSH_20_IDENTIFIER = TByteArrayConst.assign(SSH_20_IDENTIFIER_STR);
		SSH2CurveIdentifierStrings = new String[] { "nistp256", "nistp384", "nistp521", "1.3.132.0.1",
			"1.2.840.10045.3.1.1", "1.3.132.0.33", "1.3.132.0.26", "1.3.132.0.27", "1.3.132.0.16", "1.3.132.0.36",
			"1.3.132.0.37", "1.3.132.0.38", "curve25519" };
		SSH2KexStrings = new String[20];
		SSH2KexStrings[SSH_KEX_DH_GROUP_EXCHANGE] = "diffie-hellman-group-exchange-sha1";
		SSH2KexStrings[SSH_KEX_DH_GROUP] = "diffie-hellman-group1-sha1";
		SSH2KexStrings[SSH_KEX_DH_GROUP_14] = "diffie-hellman-group14-sha1";
		SSH2KexStrings[SSH_KEX_DH_GROUP_EXCHANGE256] = "diffie-hellman-group-exchange-sha256";
		SSH2KexStrings[SSH_KEX_RSA1024_SHA1] = "rsa1024-sha1";
		SSH2KexStrings[SSH_KEX_RSA2048_SHA256] = "rsa2048-sha256";
		for (int i = SSH_EC_FIRST; i < SSH_EC_CURVE25519; i++)
			SSH2KexStrings[SSH_KEX_ECDH_FIRST + i] = "ecdh-sha2-" + SSH2CurveIdentifierStrings[i];
		SSH2KexStrings[SSH_KEX_ECDH_CURVE25519] = "curve25519-sha256@libssh.org";
		SSH2KexStrings[SSH_KEX_CURVE25519] = "curve25519-sha256";
		SSH2PublicStrings = new String[21];
		SSH2PublicStrings[SSH_PK_DSS] = "ssh-dss";
		SSH2PublicStrings[SSH_PK_RSA] = "ssh-rsa";
		SSH2PublicStrings[SSH_PK_X509_SIGN_RSA] = "x509v3-sign-rsa";
		SSH2PublicStrings[SSH_PK_X509_SIGN_DSS] = "x509v3-sign-dss";
		SSH2PublicStrings[SSH_PK_SPKI_SIGN_RSA] = "spki-sign-rsa";
		SSH2PublicStrings[SSH_PK_SPKI_SIGN_DSS] = "spki-sign-dss";
		SSH2PublicStrings[SSH_PK_PGP_SIGN_RSA] = "pgp-sign-rsa";
		SSH2PublicStrings[SSH_PK_PGP_SIGN_DSS] = "pgp-sign-dss";
		for (int i = SSH_EC_FIRST; i < SSH_EC_CURVE25519; i++)
			SSH2PublicStrings[SSH_PK_ECDSA_FIRST + i] = "ecdsa-sha2-" + SSH2CurveIdentifierStrings[i];
		SSH2PublicStrings[SSH_PK_ECDSA_CURVE25519] = "ssh-ed25519";
		SSH2CipherStrings = new String[] { "3des-cbc", "blowfish-cbc", "twofish256-cbc", "twofish192-cbc",
			"twofish128-cbc", "aes256-cbc", "aes192-cbc", "aes128-cbc", "serpent256-cbc", "serpent192-cbc",
			"serpent128-cbc", "arcfour", "idea-cbc", "cast128-cbc", "none", "des-cbc", "aes128-ctr", "aes192-ctr",
			"aes256-ctr", "3des-ctr", "blowfish-ctr", "twofish128-ctr", "twofish192-ctr", "twofish256-ctr",
			"serpent128-ctr", "serpent192-ctr", "serpent256-ctr", "idea-ctr", "cast128-ctr", "arcfour128",
			"arcfour256", "AEAD_AES_128_GCM", "AEAD_AES_256_GCM", "aes128-gcm@openssh.com", "aes256-gcm@openssh.com",
			"", "chacha20-poly1305@openssh.com" };
		SSH2CipherKeyLengths = new int[] { 24, 16, 32, 24, 16, 32, 24, 16, 32, 24, 16, 16, 16, 16, 0, 8, 16, 24, 32, 24,
			32, 16, 24, 32, 16, 24, 32, 16, 16, 16, 32, 16, 32, 16, 32, 64, 64 };
		SSH2CipherBlockSizes = new int[] { 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 8, 8, 8, 8, 16, 16, 16, 8, 8, 16,
			16, 16, 16, 16, 16, 8, 8, 8, 8, 16, 16, 16, 16, 8, 8 };
		SSH2CipherConversionTable = new int[] { 28675, 28688, 28689, 28689, 28689, 28679, 28678, 28677, 28693, 28693,
			28693, 28673, 28692, 28691, 28682, 28674, 28677, 28678, 28679, 28675, 28688, 28689, 28689, 28689, 28693,
			28693, 28693, 28692, 28691, 28673, 28673, 28677, 28679, 28677, 28679, 28708, 28708 };
		SSH2CipherModeConversionTable = new int[37];
		for (int i = SSH_EA_FIRST; i <= SSH_EA_LAST; i++)
			SSH2CipherModeConversionTable[i] = (i <= SSH_EA_DES) ? TSBSymmetricCryptoMode.cmCBC.fpcOrdinal()
				: (i <= SSH_EA_CAST128_CTR) ? TSBSymmetricCryptoMode.cmCTR.fpcOrdinal()
				: (i <= SSH_EA_ARCFOUR256) ? TSBSymmetricCryptoMode.cmDefault.fpcOrdinal()
				: (i <= SSH_EA_AES256_GCM_OPENSSH) ? TSBSymmetricCryptoMode.cmGCM.fpcOrdinal()
				: TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305.fpcOrdinal();
		SSH2CipherModeConversionTable[SSH_EA_ARCFOUR] = TSBSymmetricCryptoMode.cmDefault.fpcOrdinal();
		SSH2CipherModeConversionTable[SSH_EA_NONE] = TSBSymmetricCryptoMode.cmDefault.fpcOrdinal();
		SSH2MacStrings = new String[] { "hmac-sha1", "hmac-sha1-96", "hmac-md5", "hmac-md5-96", "none", "hmac-ripemd160",
			"", "hmac-ripemd160@openssh.com", "", "", "umac-32@openssh.com", "umac-64@openssh.com",
			"umac-96@openssh.com", "umac-128@openssh.com", "hmac-sha2-256", "hmac-sha2-512", "AEAD_AES_128_GCM",
			"AEAD_AES_256_GCM", "" };
		SSH2MacKeySizes = new int[] { 20, 20, 16, 16, 0, 20, 20, 20, 32, 32, 16, 16, 16, 16, 32, 64, 0, 0, 0 };
		SSH2MacDigestSizes = new int[] { 20, 12, 16, 12, 0, 20, 20, 20, 32, 12, 4, 8, 12, 16, 32, 64, 16, 16, 16 };
		SSH2MacConversionTable = new int[] { 29441, 29441, 29446, 29446, 0x7FFF, 29447, 29447, 29447, 29443, 29443,
			29456, 29457, 29458, 29459, 29443, 29445, 0x7FFF, 0x7FFF, 29462 };
		SSH2CompStrings = new String[] { "none", "zlib", "zlib@openssh.com" };
		STR_COMPRESS_ALG_NONE = SSH2CompStrings[SSH_CA_NONE];
		STR_COMPRESS_ALG_ZLIB = SSH2CompStrings[SSH_CA_ZLIB];
		STR_COMPRESS_ALG_ZLIB_DELAYED = SSH2CompStrings[SSH_CA_ZLIB_DELAYED];
		SSH2EllipticCurvesConversionTable = new int[] { 25101, 25102, 25103, 25108, 25097, 25099, 25113, 25114, 25116,
			25118, 25119, 25120, 0 };
		SSH2EllipticCurvesKexTable = new int[13];
		SSH2EllipticCurvesPublickKeyTable = new int[13];
		for (int i = SSH_EC_FIRST; i <= SSH_EC_LAST; i++)
		{
			SSH2EllipticCurvesKexTable[i] = SSH_KEX_ECDH_FIRST + i;
			SSH2EllipticCurvesPublickKeyTable[i] = SSH_PK_ECDSA_FIRST + i;
		}
		SSH2PublicKeyConversionTable = new int[] { 29698, 29697, 29697, 29698, 29697, 29698, 29697, 29698, 29702, 29702,
			29702, 29702, 29702, 29702, 29702, 29702, 29702, 29702, 29702, 29702, 29702 };
	}

	/**
	 * Maps an SSH message code to a readable name for logs; any unlisted code, including zero or
	 * negatives, yields "SSH2_MSG_<UNKNOWN>".
	 */
	final static public String getSSHPacketNameByCode(int code)
	{
		String temp;

		// Always overwritten, since the final else covers every remaining code.
		temp = "";
		// Codes 30 to 34 and 60 to 61 are reused by different key exchange and authentication
		// methods, so the code alone cannot pick one name and every candidate is returned joined
		// by "/".
		if (code == 1)
			temp = "SSH2_MSG_DISCONNECT";
		else if (code == 2)
			temp = "SSH2_MSG_IGNORE";
		else if (code == 3)
			temp = "SSH2_MSG_UNIMPLEMENTED";
		else if (code == 4)
			temp = "SSH2_MSG_DEBUG";
		else if (code == 5)
			temp = "SSH2_MSG_SERVICE_REQUEST";
		else if (code == 6)
			temp = "SSH2_MSG_SERVICE_ACCEPT";
		else if (code == 20)
			temp = "SSH2_MSG_KEXINIT";
		else if (code == 21)
			temp = "SSH2_MSG_NEWKEYS";
		else if (code == 30)
			temp = "SSH2_MSG_KEXDH_INIT/SSH2_MSG_KEXRSA_PUBKEY/SSH2_MSG_KEX_ECDH_INIT/SSH_MSG_KEXGSS_INIT";
		else if (code == 31)
			temp = "SSH2_MSG_KEXDH_REPLY/SSH2_MSG_KEXRSA_SECRET/SSH2_MSG_KEX_ECDH_REPLY/SSH2_MSG_KEX_DH_GEX_GROUP/SSH_MSG_KEXGSS_CONTINUE";
		else if (code == 32)
			temp = "SSH2_MSG_KEX_DH_GEX_INIT/SSH2_MSG_KEXRSA_DONE/SSH_MSG_KEXGSS_COMPLETE";
		else if (code == 33)
			temp = "SSH2_MSG_KEX_DH_GEX_REPLY/SSH_MSG_KEXGSS_HOSTKEY";
		else if (code == 34)
			temp = "SSH2_MSG_KEX_DH_GEX_REQUEST/SSH_MSG_KEXGSS_ERROR";
		else if (code == 50)
			temp = "SSH2_MSG_USERAUTH_REQUEST";
		else if (code == 51)
			temp = "SSH2_MSG_USERAUTH_FAILURE";
		else if (code == 52)
			temp = "SSH2_MSG_USERAUTH_SUCCESS";
		else if (code == 53)
			temp = "SSH2_MSG_USERAUTH_BANNER";
		else if (code == 60)
			temp = "SSH2_MSG_USERAUTH_PK_OK/SSH2_MSG_USERAUTH_INFO_REQUEST/SSH2_MSG_USERAUTH_PASSWD_CHANGEREQ/SSH_MSG_USERAUTH_GSSAPI_RESPONSE";
		else if (code == 61)
			temp = "SSH2_MSG_USERAUTH_INFO_RESPONSE/SSH_MSG_USERAUTH_GSSAPI_TOKEN";
		else if (code == 80)
			temp = "SSH2_MSG_GLOBAL_REQUEST";
		else if (code == 81)
			temp = "SSH2_MSG_REQUEST_SUCCESS";
		else if (code == 82)
			temp = "SSH2_MSG_REQUEST_FAILURE";
		else if (code == 90)
			temp = "SSH2_MSG_CHANNEL_OPEN";
		else if (code == 91)
			temp = "SSH2_MSG_CHANNEL_OPEN_CONFIRMATION";
		else if (code == 92)
			temp = "SSH2_MSG_CHANNEL_OPEN_FAILURE";
		else if (code == 93)
			temp = "SSH2_MSG_CHANNEL_WINDOW_ADJUST";
		else if (code == 94)
			temp = "SSH2_MSG_CHANNEL_DATA";
		else if (code == 95)
			temp = "SSH2_MSG_CHANNEL_EXTENDED_DATA";
		else if (code == 96)
			temp = "SSH2_MSG_CHANNEL_EOF";
		else if (code == 97)
			temp = "SSH2_MSG_CHANNEL_CLOSE";
		else if (code == 98)
			temp = "SSH2_MSG_CHANNEL_REQUEST";
		else if (code == 99)
			temp = "SSH2_MSG_CHANNEL_SUCCESS";
		else if (code == 100)
			temp = "SSH2_MSG_CHANNEL_FAILURE";
		else
			temp = "SSH2_MSG_<UNKNOWN>";
		// Never null, because every path assigns a name.
		return temp;
	}

	// Unit finalization hook; there is nothing to release.
	private static final void finalizeImplicit()
	{
	}
} /* end class SBSSHConstants */
