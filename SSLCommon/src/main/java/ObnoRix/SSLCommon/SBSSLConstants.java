package ObnoRix.SSLCommon;

import ObnoRix.Base.TByteArrayConst;

/**
 * The labels of the SSL 3 and TLS key derivation: the TLS PRF labels (RFC 5246 sections 6.3, 7.4.9
 * and 8.1, RFC 2246 section 6.3 for the export keys, RFC 7627 for the extended master secret) and the
 * SSL 3 Finished sender values (RFC 6101 section 5.6.9).
 */
public class SBSSLConstants
{
	public static final TByteArrayConst SB_SSL_MASTER_SECRET = TByteArrayConst.assign("master secret");
	public static final TByteArrayConst SB_SSL_EXTENDED_MASTER_SECRET = TByteArrayConst.assign("extended master secret");
	public static final TByteArrayConst SB_SSL_KEY_EXPANSION = TByteArrayConst.assign("key expansion");
	public static final TByteArrayConst SB_SSL_CLIENT_FINISHED = TByteArrayConst.assign("client finished");
	public static final TByteArrayConst SB_SSL_SERVER_FINISHED = TByteArrayConst.assign("server finished");
	public static final TByteArrayConst SB_SSL_CLIENT_WRITE_KEY = TByteArrayConst.assign("client write key");
	public static final TByteArrayConst SB_SSL_SERVER_WRITE_KEY = TByteArrayConst.assign("server write key");
	public static final TByteArrayConst SB_SSL_IV_BLOCK = TByteArrayConst.assign("IV block");
	public static final TByteArrayConst SB_SSL_CLNT = TByteArrayConst.assign("CLNT");
	public static final TByteArrayConst SB_SSL_SRVR = TByteArrayConst.assign("SRVR");
}
