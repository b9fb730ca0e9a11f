/*
 * Defines the shared protocol constants of an FTP/FTPS server: option and attribute bit flags,
 * command verbs, numeric reply codes, a transfer block size and package-private message texts. The
 * reply codes are split by magnitude: codes up to 250 are stored as byte, and codes from 257 up
 * are stored as short. The only mutable state is two package-private static fields, a tick counter
 * and a max-count value, with a helper that advances the counter.
 */
package ObnoRix.FTPSServer;

/**
 * Every member is static, so an instance carries no state and callers reach everything through the
 * class name.
 */
public final class SBFTPSServer {
	/**
	 * The fso options are distinct powers of two, so they can be combined with OR into one byte.
	 */
	public static final byte fsoPlainLogin = 1;

	public static final byte fsoEncryption = 2;

	public static final byte fsoAuth = 4;

	public static final byte fsoClearControlChannel = 8;

	/**
	 * With all six options set the byte is 1+2+4+8+16+32 = 63, which stays positive and needs no
	 * masking.
	 */
	public static final byte fsoClearDataChannel = 16;

	/**
	 * This bit is separate from fsoClearDataChannel, so both can be set in one value and callers
	 * must test each bit on its own.
	 */
	public static final byte fsoEncryptedDataChannel = 32;

	/**
	 * The fsa attributes are bit flags. fsaGroup (0x80) is -128 as a byte, so widen with & 0xFF
	 * before comparing or shifting.
	 */
	public static final byte fsaSize = 0x1;

	public static final byte fsaName = 0x2;

	public static final byte fsaFileType = 0x4;

	public static final byte fsaModificationDate = 0x8;

	public static final byte fsaCreationDate = 0x10;

	public static final byte fsaUnixPermissions = 0x20;

	public static final byte fsaOwner = 0x40;

	/**
	 * Setting all eight attribute bits gives (byte)0xFF = -1, and -1 & 0xFF recovers 255; a signed
	 * comparison such as attrs > 0 fails whenever this bit is set.
	 */
	public static final byte fsaGroup = (byte) (0x80);

	/**
	 * The verbs are upper case, and the message table upper-cases commands before matching, so
	 * these constants can be passed to it unchanged.
	 */
	public static final String FTP_CMD_NOOP = "NOOP";

	public static final String FTP_CMD_USER = "USER";

	public static final String FTP_CMD_PASS = "PASS";

	public static final String FTP_CMD_QUIT = "QUIT";

	public static final String FTP_CMD_SYST = "SYST";

	public static final String FTP_CMD_PWD = "PWD";

	public static final String FTP_CMD_REST = "REST";

	public static final String FTP_CMD_TYPE = "TYPE";

	public static final String FTP_CMD_CWD = "CWD";

	public static final String FTP_CMD_PORT = "PORT";

	public static final String FTP_CMD_PASV = "PASV";

	public static final String FTP_CMD_LIST = "LIST";

	public static final String FTP_CMD_NLST = "NLST";

	public static final String FTP_CMD_MLST = "MLST";

	public static final String FTP_CMD_MLSD = "MLSD";

	public static final String FTP_CMD_RETR = "RETR";

	public static final String FTP_CMD_ABOR = "ABOR";

	public static final String FTP_CMD_ALLO = "ALLO";

	public static final String FTP_CMD_STOR = "STOR";

	public static final String FTP_CMD_APPE = "APPE";

	public static final String FTP_CMD_CDUP = "CDUP";

	public static final String FTP_CMD_SIZE = "SIZE";

	public static final String FTP_CMD_MDTM = "MDTM";

	public static final String FTP_CMD_RMD = "RMD";

	public static final String FTP_CMD_MKD = "MKD";

	public static final String FTP_CMD_DELE = "DELE";

	public static final String FTP_CMD_RNFR = "RNFR";

	public static final String FTP_CMD_RNTO = "RNTO";

	public static final String FTP_CMD_FEAT = "FEAT";

	public static final String FTP_CMD_HOST = "HOST";

	public static final String FTP_CMD_OPTS = "OPTS";

	public static final String FTP_CMD_STAT = "STAT";

	public static final String FTP_CMD_HELP = "HELP";

	public static final String FTP_CMD_AUTH = "AUTH";

	public static final String FTP_CMD_PBSZ = "PBSZ";

	public static final String FTP_CMD_PROT = "PROT";

	public static final String FTP_CMD_CCC = "CCC";

	public static final String FTP_CMD_REIN = "REIN";

	public static final String FTP_CMD_MODE = "MODE";

	public static final String FTP_CMD_EPRT = "EPRT";

	public static final String FTP_CMD_EPSV = "EPSV";

	public static final String FTP_CMD_SITE = "SITE";

	/**
	 * Reply codes above 127 wrap when cast to byte, for example 150 becomes -106. Recover the code
	 * with & 0xFF before sending or comparing it.
	 */
	public static final byte FTP_CODE_DC_ALREADY_OPEN = (byte) 125;

	/**
	 * Of the byte-typed codes, only FTP_CODE_DC_ALREADY_OPEN (125) stays positive; every code from
	 * 150 to 250 reads as negative unless it is widened first.
	 */
	public static final byte FTP_CODE_OPENING_DC = (byte) 150;

	/**
	 * For example, 200 is stored as -56, and (-56 & 0xFF) gives 200 again.
	 */
	public static final byte FTP_CODE_COMMAND_OK = (byte) 200;

	public static final byte FTP_CODE_FEATURES = (byte) 211;

	public static final byte FTP_CODE_DIR_STATUS = (byte) 212;

	public static final byte FTP_CODE_FILE_STATUS = (byte) 213;

	public static final byte FTP_CODE_HELP_MESSAGE = (byte) 214;

	public static final byte FTP_CODE_SYSTEM_TYPE = (byte) 215;

	public static final byte FTP_CODE_SERVICE_READY = (byte) 220;

	public static final byte FTP_CODE_CLOSING_CONNECTION = (byte) 221;

	public static final byte FTP_CODE_ABORT_OK = (byte) 225;

	public static final byte FTP_CODE_CLOSING_DC = (byte) 226;

	public static final byte FTP_CODE_ENTER_PASSIVE_MODE = (byte) 227;

	public static final byte FTP_CODE_ENTER_EXT_PASV_MODE = (byte) 229;

	public static final byte FTP_CODE_LOGGED_IN = (byte) 230;

	public static final byte FTP_CODE_AUTH_COMPLETE = (byte) 234;

	/**
	 * 250 is the largest code stored as byte; it reads as -6 until masked.
	 */
	public static final byte FTP_CODE_ACTION_OK = (byte) 250;

	/**
	 * From 257 up, codes no longer fit in a byte, so they are stored as short.
	 */
	public static final short FTP_CODE_DIRECTORY_OK = (short) 257;

	/**
	 * A short holds up to 32767, so every three-digit code keeps its value and needs no masking.
	 */
	public static final short FTP_CODE_PASSWORD_NEEDED = (short) 331;

	public static final short FTP_CODE_ACCOUNT_NEEDED = (short) 332;

	public static final short FTP_CODE_FILE_ACTION_PENDING = (short) 350;

	public static final short FTP_CODE_SERVICE_UNAVAILABLE = (short) 421;

	public static final short FTP_CODE_CANNOT_OPEN_DC = (short) 425;

	public static final short FTP_CODE_TRANSFER_ABORTED = (short) 426;

	public static final short FTP_CODE_ACTION_NOT_TAKEN = (short) 450;

	public static final short FTP_CODE_PROCESSING_ERROR = (short) 451;

	public static final short FTP_CODE_DISK_QUOTA_EXCEEDED = (short) 452;

	public static final short FTP_CODE_CMD_NOT_UNDERSTOOD = (short) 500;

	public static final short FTP_CODE_PARAMETERS_ERROR = (short) 501;

	public static final short FTP_CODE_CMD_NOT_IMPLEMENTED = (short) 502;

	public static final short FTP_CODE_BAD_CMD_SEQUENCE = (short) 503;

	public static final short FTP_CODE_PARAM_NOT_IMPLEMENTED = (short) 504;

	public static final short FTP_CODE_UNKNOWN_PROTOCOL = (short) 522;

	public static final short FTP_CODE_NOT_LOGGED_IN = (short) 530;

	public static final short FTP_CODE_CMD_NOT_SECURED = (short) 533;

	public static final short FTP_CODE_REQUEST_DENIED = (short) 534;

	public static final short FTP_CODE_ACTION_UNAVAILABLE = (short) 550;

	/**
	 * The transfer block is 64 * 1024 = 65536 bytes.
	 */
	public static final int FTP_TRANSFER_BLOCK_SIZE = 64 * 1024;

	/**
	 * These texts have package access only, so code outside this package cannot use them.
	 */
	static final String SReceiveSendHandlerNotSet = "Receive or send handler not set";

	static final String SServerAlreadyOpen = "Server is already open";

	static final String SServerIsNotOpened = "Server is not opened";

	static final String SNoMessageTable = "No message table assigned";

	/**
	 * The wording says a reply has already been sent, which implies one reply per command.
	 */
	static final String SReplyAlreadySent = "Reply is already sent";

	/**
	 * This is the same text that TElFTPSServerMessageTable.setDefaults assigns as the greeting;
	 * change both together.
	 */
	static final String SMessageGreeting = "Examplesoft ObnoRix FTPS server ready.\r\nLibrary version 15.1.301.0";

	/**
	 * This static counter is shared by all callers and updated without synchronization.
	 */
	static long G_TickCounter = (long) (0);

	/**
	 * This field is not final, so any class in the package can change the starting value of 64.
	 */
	static int tickCounterMaxCount = 64;

	/**
	 * Only increments G_TickCounter and always returns true.
	 */
	static final boolean tickCounter() {
		boolean result;
		// A long += is a read followed by a write, so concurrent callers can lose increments; past
		// Long.MAX_VALUE the counter wraps to a negative value.
		G_TickCounter += 1;
		// Callers get no signal from the return value, because it is fixed at true whatever the
		// counter holds.
		result = true;
		return result;
	}

	/**
	 * The public no-argument constructor builds an empty object with no fields to set.
	 */
	public SBFTPSServer() {
	}
}
