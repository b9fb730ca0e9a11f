/*
 * Defines the constants an FTPS client shares: error codes, byte-valued option groups, message
 * texts and tables of accepted server reply codes. It also turns one line of a directory listing
 * into a TSBFTPFileInfo. parseUnixFileListEntry reads a line that starts with a permission string
 * and has a month-name date; parseWindowsFileListEntry reads a line made of a numeric date, a
 * time, a size or <DIR>, and a name. Both parsers split the line on tabs and spaces and keep
 * everything after a fixed number of tokens as the file name, so names with spaces survive. The
 * static initializer must run before parsing because it fills monthAbbr and the reply-code tables.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;

import java.util.Date;

import org.freepascal.rtl.system;

final public class SBSimpleFTPS
{
	/**
	 * Error codes are built as facility plus optional base plus offset; for example
	 * SB_FTPS_ERROR_LOCAL_SOURCE_NOT_FILE is 114688 + 2048 + 1 = 116737, and the control-channel
	 * hangup code skips the base, giving 114689.
	 */
	public static final int ERROR_FACILITY_FTPS = 114688;
	public static final short ERROR_FS_OPERATION_BASE = (short)2048;
	public static final int SB_FTPS_ERROR_CONTROL_CHANNEL_HANGUP = ERROR_FACILITY_FTPS + 1;
	public static final int SB_FTPS_ERROR_LOCAL_SOURCE_NOT_FILE = ERROR_FACILITY_FTPS + ERROR_FS_OPERATION_BASE + 1;
	public static final int SB_FTPS_ERROR_LOCAL_TARGET_NOT_FILE = ERROR_FACILITY_FTPS + ERROR_FS_OPERATION_BASE + 2;
	public static final int SB_FTPS_ERROR_RESUME_OFFSET_TOO_LARGE = ERROR_FACILITY_FTPS + ERROR_FS_OPERATION_BASE + 3;
	public static final int SB_FTPS_ERROR_OPERATION_CRITERIA_NOT_MET = ERROR_FACILITY_FTPS + ERROR_FS_OPERATION_BASE + 4;
	public static final int SB_FTPS_ERROR_TIMES_NOT_SET = ERROR_FACILITY_FTPS + ERROR_FS_OPERATION_BASE + 5;
	/**
	 * The groups below are plain bytes, so values repeat across groups (fsPlain, ttASCII, acAuto
	 * and fsDisconnected are all 0); compare a value only with members of its own group.
	 */
	public static final byte fsPlain = (byte)0;
	public static final byte fsEncrypted = (byte)1;
	/** 
	* Transfer type.
	*/
	public static final byte ttASCII = (byte)0;
	/** 
	* Transfer type.
	*/
	public static final byte ttBinary = (byte)1;
	/** 
	* FTPS authentication command.
	*/
	public static final byte acAuto = (byte)0;
	/** 
	* FTPS authentication command.
	*/
	public static final byte acAuthTLS = (byte)1;
	/** 
	* FTPS authentication command.
	*/
	public static final byte acAuthSSL = (byte)2;
	/** 
	* FTPS authentication command.
	*/
	public static final byte acAuthTLSP = (byte)3;
	/** 
	* FTPS authentication command.
	*/
	public static final byte acAuthTLSC = (byte)4;
	/** 
	* Logon protocol.
	*/
	public static final byte ptNone = (byte)0;
	/** 
	* Logon protocol.
	*/
	public static final byte ptUserSite = (byte)1;
	/** 
	* Logon protocol.
	*/
	public static final byte ptSite = (byte)2;
	/** 
	* Logon protocol.
	*/
	public static final byte ptOpen = (byte)3;
	/** 
	* Logon protocol.
	*/
	public static final byte ptUserPass = (byte)4;
	/** 
	* Logon protocol.
	*/
	public static final byte ptTransparent = (byte)5;
	/** 
	* List entry format.
	*/
	public static final byte fefUnknown = (byte)0;
	/** 
	* List entry format.
	*/
	public static final byte fefUnix = (byte)1;
	/** 
	* List entry format.
	*/
	public static final byte fefWindows = (byte)2;
	/** 
	* List entry format.
	*/
	public static final byte fefMLSD = (byte)3;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetUnknown = (byte)0;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetDirectory = (byte)1;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetFile = (byte)2;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetSymlink = (byte)3;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetSpecial = (byte)4;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetCurrentDirectory = (byte)5;
	/** 
	* File entry type specifier.
	*/
	public static final byte fetParentDirectory = (byte)6;
	/** 
	* Connection state.
	*/
	public static final byte fsDisconnected = (byte)0;
	/** 
	* Connection state.
	*/
	public static final byte fsConnected = (byte)1;
	/** 
	* Connection state.
	*/
	public static final byte fsLoggedIn = (byte)2;
	/**
	 * Checksum method selectors, numbered 0 to 2.
	 */
	public static final byte cmCRC = (byte)0;
	public static final byte cmMD5 = (byte)1;
	public static final byte cmSHA1 = (byte)2;
	/** 
	* Flag pertaining to SimpleFTPS internal logic.
	*/
	public static final byte foCCCSiteWorkaround = (byte)1;
	/** 
	* Flag pertaining to SimpleFTPS internal logic.
	*/
	public static final byte foSyncDataChannel = (byte)2;
	/** 
	* Flag pertaining to SimpleFTPS internal logic.
	*/
	public static final byte foSmartSSLSetup = (byte)4;
	/** 
	* Flag pertaining to SimpleFTPS internal logic.
	*/
	public static final byte foStreamingASCIIMode = (byte)8;
	/** 
	* Flag pertaining to SimpleFTPS internal logic.
	*/
	public static final byte foPreallocateStorage = (byte)16;
	/**
	 * Fixed message texts, kept package-private so other classes in this package can use them.
	 */
	final static String SConnAlreadyEstablished = "FTPS Connection already established";
	final static String SConnNotPresent = "FTPS Connection not present";
	final static String SConnError = "Connection failed";
	final static String SUnacceptedReply = "Unaccepted server reply";
	final static String SInvalidReply = "Invalid server reply";
	final static String SCntlError = "Control channel transfer error";
	final static String SDataError = "Data channel transfer error";
	final static String SDataConnError = "Can't establish data connection";
	final static String SErrorSSLEstablish = "Error occured while enabling SSL/TLS on command channel";
	final static String STimeoutSSLEstablish = "Timeout occured while enabling SSL/TLS on command channel";
	final static String SErrorSSLNegotiation = "Server cannot perform SSL/TLS negotiation";
	final static String SErrorSSLData = "Error occured while establishing SSL/TLS data connection";
	final static String STimeoutSSLData = "Timeout occured while establishing SSL/TLS data connection";
	final static String STimeout = "Timeout occured";
	final static String SModeZError = "Unsupported MODE Z parameter";
	final static String SModeZContextError = "Uninitialized ZLib context";
	final static String SUnassignedValidationHandler = "Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.";
	final static String SSocketError = "Socket error";
	final static String SNotAnFTPClientObject = "The passed parameter is not a valid TElSimpleFTPSClient object";
	final static String SFailedToParseFileListingEntry = "Failed to parse file listing entry (unsupported listing format?)";
	final static String SServerDoesNotSupportRequestedDCProtMode = "Server does not support requested data channel protection mode";
	final static String SResumeOffsetTooLarge = "Resume offset is too large";
	final static String SInternalBufferSizeExceeded = "The size of internal buffer has been exceeded";
	final static String SCntlChannelStoppedResponding = "Server stopped responding on control channel (transfer succeeded)";
	final static String SLocalSourceNotFile = "Source entry exists and is not a file - can not read";
	final static String SLocalTargetNotFile = "Destination entry exists and is not a file - can not override";
	final static String SFailedToWriteFileAttributes = "Failed to write file attributes";
	final static String SMultiElementOperationCancelledIntl = "Multi-element operation cancelled (internal)";
	final static String SUnknownEncoding = "Unknown code page";
	final static byte ZLibBinRatio = 0x20;
	final static short ZLibTextLength = 1024;
	/**
	 * Each table's length must equal the count passed for it in the static initializer, which
	 * stores one reply code per character of its string.
	 */
	static short[] AuthAccCodes = new short[2];
	static short[] MKDAccCodes = new short[2];
	static short[] RMDAccCodes = new short[1];
	static short[] RNTOAccCodes = new short[1];
	static short[] RNFRAccCodes = new short[1];
	static short[] ReinAccCodes = new short[2];
	static short[] OKAccCodes = new short[2];
	static short[] CccAccCodes = new short[1];
	static short[] ModeZAccCodes = new short[3];
	static short[] DeleAccCodes = new short[2];
	static short[] PwdAccCodes = new short[2];
	static short[] SystAccCodes = new short[1];
	static short[] AborAccCodes = new short[2];
	static short[] AcctAccCodes = new short[2];
	static short[] CwdAccCodes = new short[3];
	static short[] CDUpAccCodes = new short[2];
	static short[] SMNTAccCodes = new short[2];
	static short[] ListAccCodes = new short[2];
	static short[] PasvAccCodes = new short[1];
	static short[] RestAccCodes = new short[1];
	static short[] RetrAccCodes = new short[2];
	static short[] TransAccCodes = new short[2];
	static short[] FeatAccCodes = new short[5];
	static short[] SizeAccCodes = new short[5];
	static short[] PbszAccCodes = new short[2];
	static short[] MDTMAccCodes = new short[1];
	static short[] MLSTAccCodes = new short[1];
	static short[] CheckSumAccCodes = new short[1];
	static short[] DirExistsAccCodes = new short[4];
	static short[] EPasvAccCodes = new short[1];
	static short[] ActiveModeFailCodes = new short[9];
	static short[] AnyAccCodes = new short[1];
	/**
	 * Filled as TLS, SSL, TLS-P and TLS-C, in the same order as acAuthTLS through acAuthTLSC; each
	 * index is one less than that constant, and acAuto has no entry.
	 */
	static String[] AuthCmdParams = new String[4];
	/** 
	* Incremented by tickCounter().
	*/
	static long G_TickCounter;
	/**
	 * Set to 0x10 (16) by the static initializer; tickCounter itself never compares against it.
	 */
	static int tickCounterMax;
	/**
	 * English three-letter month names, in calendar order, matched against the month token of Unix
	 * listing lines.
	 */
	static String[] monthAbbr = new String[12];
	/**
	 * A plain increment of the shared static counter, with no upper bound and no wrap-around.
	 */
	final static void tickCounter()
	{
		G_TickCounter++;
	}
	/**
	 * Date.getYear counts years from 1900, so 1900 is added back to get the calendar year in the
	 * default time zone.
	 */
	final static int getCurrentYear()
	{
		int Result;
		Result = 0;
		Result = new Date().getYear() + 1900;
		return Result;
	}

	/**
	 * Pos is 1-based: it tests the characters at 1-based positions Pos, Pos+1 and Pos+2 for r or
	 * -, w or -, and x or -. The caller must make sure the string reaches Pos+2, or charAt throws.
	 */
	final static boolean isUnixPermissionGroup(String Value, int Pos)
	{
		boolean Result;
		Result = false;
		if ((Value.charAt(Pos - 1) == 'r' || Value.charAt(Pos - 1) == '-') && (Value.charAt(Pos) == 'w' || Value.charAt(Pos) == '-') && (Value.charAt(Pos + 1) == 'x' || Value.charAt(Pos + 1) == '-'))
		{
			Result = true;
		}
		else
		{
			Result = false;
		}
		return Result;
	}

	/**
	 * The length check comes first and short-circuits, so the three group checks at positions 2, 5
	 * and 8 never index past the end. The first (type) character is not checked. "drwxr-xr-x"
	 * passes; "drwsr-xr-x" fails because 's' at position 4 is neither 'x' nor '-'.
	 */
	final static boolean isUnixPermissions(String Value)
	{
		boolean Result;
		int l;
		{
			if (Value == null)
			{
				l = 0;
			}
			else
			{
				l = Value.length();
			}
		}
		Result = false;
		if (l < 10 || !SBSimpleFTPS.isUnixPermissionGroup(Value, 2) || !SBSimpleFTPS.isUnixPermissionGroup(Value, 5) || !SBSimpleFTPS.isUnixPermissionGroup(Value, 8))
		{
			Result = false;
		}
		else
		{
			Result = true;
		}
		return Result;
	}

	/**
	 * An empty or null entry returns false with FileInfo untouched. Otherwise FileInfo is first
	 * reset to defaults and given its type and raw line, so after an early false it can hold these
	 * partial values.
	 */
	final static boolean parseUnixFileListEntry(String Entry, TSBFTPFileInfo FileInfo)
	{
		String V = "";
		boolean Result;
		int i = 0;
		int j = 0;
		int Month = 0;
		int Day = 0;
		int Year = 0;
		boolean UnknownYear = false;
		Date AFileDate = null;
		int H = 0;
		int M = 0;
		Object C = null;
		TElStringList Parts = null;
		Result = false;
		if (!SBStrUtils.stringIsEmpty(Entry))
		{
			FileInfo.FileDate = new Date();
			FileInfo.FileName = "";
			FileInfo.FileSize = (long)0;
			FileInfo.FileType = 0;
			FileInfo.EntryFormat = 1;
			FileInfo.RawData = Entry;
			// Entry type from the first permissions character:
			// '-' file, 'd' directory, 'l' symlink, 'b', 'c', 'p', 's' special
			{
				// keyA is the offset from '-'. Each nested step subtracts the gap to the next
				// letter tested. 'b' and 'c' land in the keyD <= 1 branch (special), 'd' gives
				// keyF == 1 (directory), 'l' gives keyH == 8 (symlink), 'p' gives keyJ == 4 and
				// 's' gives keyL == 3 (both special). For example, 'l' (108) becomes 63, 10, 9 and
				// then 8.
				char key = Entry.charAt(0);
				char keyA = (char)(key - (char)45);
				if (key == (char)45)
				{
					FileInfo.FileType = 2;
				}
				else
				{
					char keyB = keyA;
					char keyC = (char)(keyA - (char)53);
					// keyB >= 53 means the character is at least 'b', so 'a' and other lower codes
					// are unknown. Characters below '-' wrap around as unsigned char, pass every
					// inequality test, and also end up unknown.
					if (keyB >= (char)53)
					{
						char keyD = keyC;
						char keyE = (char)(keyC - (char)1);
						if (keyD > (char)1)
						{
							char keyF = keyE;
							char keyG = (char)(keyE - (char)1);
							if (keyF == (char)1)
							{
								FileInfo.FileType = 1;
							}
							else
							{
								char keyH = keyG;
								char keyI = (char)(keyG - (char)8);
								if (keyH == (char)8)
								{
									FileInfo.FileType = 3;
								}
								else
								{
									char keyJ = keyI;
									char keyK = (char)(keyI - (char)4);
									if (keyJ != (char)4)
									{
										char keyL = keyK;
										char keyM = (char)(keyK - (char)3);
										if (keyL != (char)3)
										{
											FileInfo.FileType = 0;
										}
										else
										{
											FileInfo.FileType = 4;
										}
									}
									else
									{
										FileInfo.FileType = 4;
									}
								}
							}
						}
						else
						{
							FileInfo.FileType = 4;
						}
					}
					else
					{
						FileInfo.FileType = 0;
					}
				}
			}
			// With empty tokens turned off, a run of spaces or tabs between columns counts as one
			// separator.
			TElStringTokenizer Tokenizer = new TElStringTokenizer();
			try
			{
				Tokenizer.setSourceString(Entry);
				Tokenizer.setReturnEmptyTokens(false);
				Tokenizer.setDelimiters("\t ");
				Parts = new TElStringList();
				try
				{
					V = SBStrUtils.EmptyString;
					try
					{
						// i starts at -1 so the loop runs with i = 0 through 7 and collects
						// exactly eight tokens. getRest then adds the rest of the line as the
						// ninth part, the name.
						i = 0;
						i--;
						do
						{
							i++;
							String[] ref = {
								V
							};
							{
								// An early return here still runs every enclosing finally block,
								// so V is released and Parts and Tokenizer are freed.
								if (!Tokenizer.getNext(ref))
								{
									return false;
								}
							}
							V = ref[0];
							Parts.add(V);
						}
						while (i < 7);
						{
							String[] ref = {
								V
							};
							{
								if (!Tokenizer.getRest(ref))
								{
									return false;
								}
							}
							V = ref[0];
							// Only leading whitespace is removed, so the name starts at its first
							// character and keeps any internal spaces.
							Parts.add(SBStrUtils.stringTrimStart(V));
						}
					}
					finally
					{
						String[] ref = {
							V
						};
						SBUtils.releaseString(ref);
						V = ref[0];
					}
					// The loop and getRest already yield nine parts on success; this check guards
					// the fixed index 8 read below.
					if (Parts.getCount() < 9)
					{
						Result = false;
						return Result;
					}
					try
					{
						// The size is the fifth token. A parse failure returns false unless
						// defaultExceptionHandler asks for the exception to be rethrown.
						FileInfo.FileSize = SBStrUtils.strToInt64(Parts.getString(4));
					}
					catch (Exception e)
					{
						if (SBUtils.defaultExceptionHandler(e))
						{
							throw e;
						}
						Result = false;
						return Result;
					}
					// Month stays 0 when the sixth token matches no entry in monthAbbr; this is
					// handled by the permissions fallback below.
					Month = 0;
					j = 1;
					do
					{
						if (SBUtils.compareStr(monthAbbr[j - 1], Parts.getString(5)) == 0)
						{
							Month = j;
							break;
						}
						j++;
					}
					while (j <= 12);
					// Non-numeric tokens give 0. A time such as "09:45" in the year column
					// therefore yields Year 0 and marks the year as unknown.
					Day = SBStrUtils.strToIntDef(Parts.getString(6), 0);
					Year = SBStrUtils.strToIntDef(Parts.getString(7), 0);
					H = 0;
					M = 0;
					if (Year > 0)
					{
						UnknownYear = false;
					}
					else
					{
						UnknownYear = true;
					}
					if (Year == 0)
					{
						// With no year given, the current year is assumed and hours and minutes
						// are read around the colon. For "09:45", j is 3, so characters 1 to 2
						// give 9 and the text after position 3 gives 45.
						Year = SBSimpleFTPS.getCurrentYear();
						j = SBStrUtils.stringIndexOf(Parts.getString(7), ':');
						if (j >= 1)
						{
							H = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(Parts.getString(7), 1, j - 1), 0) & 0xFFFF;
							M = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(Parts.getString(7), j + 1), 0) & 0xFFFF;
						}
					}
					FileInfo.FileName = Parts.getString(8);
					// A line whose month or day cannot be read is still accepted when its first
					// token is a valid permission string; it keeps its name and size but gets an
					// empty date.
					if (Month <= 0 || Day <= 0)
					{
						if (!SBSimpleFTPS.isUnixPermissions(Parts.getString(0)))
						{
							Result = false;
							return Result;
						}
						FileInfo.FileDate = SBUtils.emptyDateTime();
					}
					else
					{
						// The Date constructor takes years since 1900 and a zero-based month, and
						// builds the stamp in the local time zone.
						AFileDate = new Date(Year - 1900, Month - 1, Day, H, M, 0);
						// The assumed year is moved so the stamp lands within about half a year of
						// now. A stamp 183 or more days ahead goes back one year; one 183 or more
						// days behind goes forward one year.
						if (UnknownYear)
						{
							if (AFileDate.compareTo(SBUtils.dateTimeAddDays(SBUtils.dateTimeNow(), 183)) < 0)
							{
								if (AFileDate.compareTo(SBUtils.dateTimeAddDays(SBUtils.dateTimeNow(), -183)) <= 0)
								{
									AFileDate = SBUtils.dateTimeAddYears(AFileDate, 1);
								}
							}
							else
							{
								AFileDate = SBUtils.dateTimeAddYears(AFileDate, -1);
							}
						}
						FileInfo.FileDate = AFileDate;
					}
					Result = true;
				}
				finally
				{
					Object[] ref = {
						Parts
					};
					// freeAndNil takes a one-element array so it can clear the reference; the
					// cleared value is copied back into Parts.
					SBUtils.freeAndNil(ref);
					Parts = (TElStringList)(ref[0]);
				}
			}
			finally
			{
				Object[] ref = {
					Tokenizer
				};
				SBUtils.freeAndNil(ref);
				Tokenizer = (TElStringTokenizer)(ref[0]);
			}
		}
		return Result;
	}

	/**
	 * Unlike the Unix parser, this one does not reset FileName, FileSize or FileType before
	 * parsing, so on a false result they keep whatever the caller passed in.
	 */
	final static boolean parseWindowsFileListEntry(String Entry, TSBFTPFileInfo FileInfo)
	{
		String V = "";
		boolean Result;
		int E = 0;
		int Month = 0;
		int Day = 0;
		int Year = 0;
		int H = 0;
		int M = 0;
		int i = 0;
		Object C = null;
		TElStringList Parts = null;
		TElStringList DateParts = null;
		Result = false;
		DateParts = null;
		E = 0;
		Month = 0;
		Day = 0;
		Year = 0;
		H = 0;
		M = 0;
		i = 0;
		V = SBStrUtils.EmptyString;
		if (Entry != null ? Entry.length() != 0 : false)
		{
			FileInfo.EntryFormat = 2;
			FileInfo.RawData = Entry;
			TElStringTokenizer Tokenizer = new TElStringTokenizer();
			try
			{
				Tokenizer.setReturnEmptyTokens(false);
				Tokenizer.setDelimiters("\t ");
				Tokenizer.setSourceString(Entry);
				Parts = new TElStringList();
				try
				{
					V = SBStrUtils.EmptyString;
					try
					{
						// The loop runs with i = 0, 1 and 2, taking the date, time and size
						// columns. getRest then supplies the name as the fourth part.
						i = 0;
						i--;
						do
						{
							i++;
							String[] ref = {
								V
							};
							{
								if (!Tokenizer.getNext(ref))
								{
									return false;
								}
							}
							V = ref[0];
							Parts.add(V);
						}
						while (i < 2);
						{
							String[] ref = {
								V
							};
							{
								if (!Tokenizer.getRest(ref))
								{
									return false;
								}
							}
							V = ref[0];
							Parts.add(SBStrUtils.stringTrimStart(V));
						}
					}
					finally
					{
						String[] ref = {
							V
						};
						SBUtils.releaseString(ref);
						V = ref[0];
					}
					if (Parts.getCount() < 4)
					{
						Result = false;
						return Result;
					}
					// The same tokenizer is reused with new delimiters; this is possible because
					// the columns are already copied into Parts.
					Tokenizer.setDelimiters("-.");
					Tokenizer.setSourceString(Parts.getString(0));
					DateParts = Tokenizer.getAll();
					try
					{
						if (DateParts.getCount() != 3)
						{
							Result = false;
							return Result;
						}
						// The 0xFFFF mask keeps only the low 16 bits of each parsed number.
						Month = SBStrUtils.strToIntDef(DateParts.getString(0), 0) & 0xFFFF;
						Day = SBStrUtils.strToIntDef(DateParts.getString(1), 0) & 0xFFFF;
						Year = SBStrUtils.strToIntDef(DateParts.getString(2), 0) & 0xFFFF;
						// A first field above 12 cannot be a month, so the fields are swapped:
						// "25-12-03" gives month 12, day 25. When both fields are 12 or less, the
						// date is read month first.
						if (Month > 12)
						{
							E = Month;
							Month = Day;
							Day = E;
						}
					}
					finally
					{
						Object[] ref = {
							DateParts
						};
						SBUtils.freeAndNil(ref);
						DateParts = (TElStringList)(ref[0]);
					}
					// Two-digit years pivot at 50: 97 becomes 1997 and 03 becomes 2003. Years of
					// 100 or more are used as they are.
					if (Year >= 50 && Year < 100)
					{
						Year = (Year + 1900) & 0xFFFF;
					}
					else if (Year < 50)
					{
						Year = (Year + 2000) & 0xFFFF;
					}
					Tokenizer.setDelimiters(":");
					Tokenizer.setSourceString(Parts.getString(1));
					DateParts = Tokenizer.getAll();
					try
					{
						// The time must split into exactly two parts on the colon, such as
						// "11:45PM" or "23:45".
						if (DateParts.getCount() != 2)
						{
							Result = false;
							return Result;
						}
						H = SBStrUtils.strToIntDef(DateParts.getString(0), 0) & 0xFFFF;
						{
							V = DateParts.getString(1);
							try
							{
								// A minutes part of up to two characters is 24-hour time. A longer
								// one takes its first two characters as minutes and its third as
								// the AM/PM marker. "11:45PM" gives hour 23 and "12:10AM" gives
								// hour 0; "12:10PM" stays at 12.
								if (V == null ? true : V.length() <= 2)
								{
									M = SBStrUtils.strToIntDef(DateParts.getString(1), 0) & 0xFFFF;
								}
								else
								{
									M = SBStrUtils.strToIntDef(SBStrUtils.stringSubstring(DateParts.getString(1), 1, 2), 0) & 0xFFFF;
									if (DateParts.getString(1).charAt(2) == (char)80 && H < 12)
									{
										H = (H + 12) & 0xFFFF;
									}
									else if (DateParts.getString(1).charAt(2) == (char)65 && H == 12)
									{
										H = 0;
									}
								}
							}
							finally
							{
								String[] ref = {
									V
								};
								SBUtils.releaseString(ref);
								V = ref[0];
							}
						}
					}
					finally
					{
						Object[] ref = {
							DateParts
						};
						SBUtils.freeAndNil(ref);
						DateParts = (TElStringList)(ref[0]);
					}
					// A zero month, day or year means a field was missing or not numeric, so the
					// line is rejected.
					if (Month <= 0 || Day <= 0 || Year <= 0)
					{
						Result = false;
						return Result;
					}
					FileInfo.FileDate = new Date(Year - 1900, Month - 1, Day, H, M, 0);
					// The size column is lowercased first, so "<DIR>" matches as well. A non-zero
					// result means the column is not "<dir>" and holds a size, so the entry is a
					// file.
					if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(Parts.getString(2)), "<dir>") != 0)
					{
						FileInfo.FileType = 2;
						FileInfo.FileSize = SBStrUtils.strMixToInt64(Parts.getString(2));
					}
					else
					{
						FileInfo.FileType = 1;
						FileInfo.FileSize = (long)0;
					}
					// The fourth part holds the rest of the line, so the name can contain spaces.
					FileInfo.FileName = Parts.getString(3);
					Result = true;
				}
				finally
				{
					Object[] ref = {
						Parts
					};
					SBUtils.freeAndNil(ref);
					Parts = (TElStringList)(ref[0]);
				}
			}
			finally
			{
				Object[] ref = {
					Tokenizer
				};
				SBUtils.freeAndNil(ref);
				Tokenizer = (TElStringTokenizer)(ref[0]);
			}
		}
		return Result;
	}

	private static void finalizeImplicit()
	{
	}


	/**
	 * Sets up the string arrays, then fills each reply-code table from its string; the count
	 * passed for each table matches the length it was declared with.
	 */
	static
	{
		system.fpc_initialize_array_unicodestring(AuthCmdParams, 0);
		system.fpc_initialize_array_unicodestring(monthAbbr, 0);
		// Accepted FTP reply codes per command, one char per code
		system.fpc_tcon_smallint_array_from_string("\u00EA\u014E", AuthAccCodes, 0 /*Low(AuthAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u0101\u00FA", MKDAccCodes, 0 /*Low(MKDAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00FA", RMDAccCodes, 0 /*Low(RMDAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u00FA", RNTOAccCodes, 0 /*Low(RNTOAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u015E", RNFRAccCodes, 0 /*Low(RNFRAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("x\u00DC", ReinAccCodes, 0 /*Low(ReinAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00C8\u00DC", OKAccCodes, 0 /*Low(OKAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00C8", CccAccCodes, 0 /*Low(CccAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u00C8\u01F8\u01F5", ModeZAccCodes, 0 /*Low(ModeZAccCodes)*/, 3);
		system.fpc_tcon_smallint_array_from_string("\u00C8\u00FA", DeleAccCodes, 0 /*Low(DeleAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u0101\u00E6", PwdAccCodes, 0 /*Low(PwdAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00D7", SystAccCodes, 0 /*Low(SystAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u00E1\u00E2", AborAccCodes, 0 /*Low(AborAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00E6\u00CA", AcctAccCodes, 0 /*Low(AcctAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00FA\u00E6\u00C8", CwdAccCodes, 0 /*Low(CwdAccCodes)*/, 3);
		system.fpc_tcon_smallint_array_from_string("\u00C8\u00FA", CDUpAccCodes, 0 /*Low(CDUpAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00CA\u00FA", SMNTAccCodes, 0 /*Low(SMNTAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("}\u0096", ListAccCodes, 0 /*Low(ListAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00E3", PasvAccCodes, 0 /*Low(PasvAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u015E", RestAccCodes, 0 /*Low(RestAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("}\u0096", RetrAccCodes, 0 /*Low(RetrAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00E2\u00FA", TransAccCodes, 0 /*Low(TransAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00D3\u00DD\u01F4\u01F6\u0226", FeatAccCodes, 0 /*Low(FeatAccCodes)*/, 5);
		system.fpc_tcon_smallint_array_from_string("\u00C8\u00D5\u01F4\u01F5\u0226", SizeAccCodes, 0 /*Low(SizeAccCodes)*/, 5);
		system.fpc_tcon_smallint_array_from_string("\u00C8\u00EB", PbszAccCodes, 0 /*Low(PbszAccCodes)*/, 2);
		system.fpc_tcon_smallint_array_from_string("\u00D5", MDTMAccCodes, 0 /*Low(MDTMAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u00FA", MLSTAccCodes, 0 /*Low(MLSTAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u00FA", CheckSumAccCodes, 0 /*Low(CheckSumAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u00FA\u01F4\u01F5\u0226", DirExistsAccCodes, 0 /*Low(DirExistsAccCodes)*/, 4);
		system.fpc_tcon_smallint_array_from_string("\u00E5", EPasvAccCodes, 0 /*Low(EPasvAccCodes)*/, 1);
		system.fpc_tcon_smallint_array_from_string("\u01A9\u01AA\u01C3\u01C2\u01F4\u01F5\u01F6\u01A5\u0212", ActiveModeFailCodes, 0 /*Low(ActiveModeFailCodes)*/, 9);
		system.fpc_tcon_smallint_array_from_string("\u03E7", AnyAccCodes, 0 /*Low(AnyAccCodes)*/, 1);
		// These four parameter strings for the authentication command are stored in acAuthTLS
		// order.
		AuthCmdParams[0] = "TLS";
		AuthCmdParams[1] = "SSL";
		AuthCmdParams[2] = "TLS-P";
		AuthCmdParams[3] = "TLS-C";
		G_TickCounter = (long)0;
		tickCounterMax = 0x10;
		// The month names are compared with the sixth token of a Unix listing line; a line using
		// other month names gets an empty date.
		monthAbbr[0] = "Jan";
		monthAbbr[1] = "Feb";
		monthAbbr[2] = "Mar";
		monthAbbr[3] = "Apr";
		monthAbbr[4] = "May";
		monthAbbr[5] = "Jun";
		monthAbbr[6] = "Jul";
		monthAbbr[7] = "Aug";
		monthAbbr[8] = "Sep";
		monthAbbr[9] = "Oct";
		monthAbbr[10] = "Nov";
		monthAbbr[11] = "Dec";
	}
}
