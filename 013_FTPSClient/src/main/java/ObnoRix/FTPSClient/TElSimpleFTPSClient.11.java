/*
 * FTPS client that owns an SSL client, a socket, credentials, proxy and tunnel settings, buffers,
 * charset converters and file system adapters, and frees all of them in Destroy. Directory
 * listings are parsed in two styles. LIST lines go through the Unix and then the Windows parser,
 * with a raw fallback. MLSD lines are split into facts that set the type, size and modify time. An
 * instance overload lets a handler claim an entry before the built-in parser runs. Simple commands
 * such as ABOR, ACCT and ALLO are built as strings and passed to sendCmd with the reply codes it
 * should accept.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLClient.TElSSLClient;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
		/**
		 * Every reference field in this block is owned by the instance: Destroy frees objects with
		 * freeAndNil and releases strings and byte arrays, so any new field needs a matching step
		 * there.
		 */
		protected TElSSLClient FClient;
		protected TElSocket FSocket;
		protected TElSocketSettings FSocketSettings;
		protected byte[] FZTextBuffer;
		protected String FPassword;
		protected String FUsername;
		protected String FAccountInfo;
		protected TElFTPProxySettings FProxySettings;
		protected TElClientSocketBinding FCmdSocketBinding;
		protected TElClientSocketBinding FDataSocketBinding;
		/**
		 * Consulted by the instance parseFileListEntry before the built-in parser; it is only
		 * invoked when its method code is assigned.
		 */
		protected TSBFTPSBeforeParseFileListEntry FOnBeforeParseFileListEntry;
		protected String FAddress;
		protected String FLastGotString;
		protected String FPasvHost;
		protected TElStream FRecvStream;
		protected byte[] FRecvBufferC;
		protected byte[] FRecvBufferD;
		protected short[] FAsyncCodes;
		protected byte[] FInBuffer;
		protected byte[] FZlibSpool;
		protected byte[] FLocalNewLineConvention;
		protected String FRemoteCharset;
		protected TPlConverter FRemoteEncodingToLocal;
		protected TPlConverter FRemoteEncodingFromLocal;
		protected TElFTPSTransferManager FTransferManager;
		protected String FSocksPassword;
		protected String FSocksServer;
		protected String FSocksUserCode;
		protected String FWebTunnelAddress;
		protected String FWebTunnelPassword;
		protected String FWebTunnelUserId;
		protected TElStringList FWebTunnelRequestHeaders;
		protected TElCustomFileSystemAdapter FDefaultFSAdapter;
		protected TElCustomFileSystemAdapter FFileSystemAdapter;
		protected TElStringList FCreatedPaths;
	
	
	@Override
	public void Destroy()
	{
		// Runs before any field is freed, so the data connection is closed while the client,
		// socket and buffers it may use still exist.
		closeDataConnection();

		// freeAndNil takes a one-element array so it can free the object and clear the slot;
		// reading the slot back leaves the field null, which keeps a second Destroy from reusing a
		// freed object.
		Object[] FClientRef = new Object[1];
		FClientRef[0] = FClient;
		SBUtils.freeAndNil(FClientRef);
		FClient = (TElSSLClient)FClientRef[0];

		Object[] FSocketRef = new Object[1];
		FSocketRef[0] = FSocket;
		SBUtils.freeAndNil(FSocketRef);
		FSocket = (TElSocket)FSocketRef[0];

		Object[] FSocketSettingsRef = new Object[1];
		FSocketSettingsRef[0] = FSocketSettings;
		SBUtils.freeAndNil(FSocketSettingsRef);
		FSocketSettings = (TElSocketSettings)FSocketSettingsRef[0];

		byte[][] FZTextBufferRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FZTextBufferRef, 0);
		FZTextBufferRef[0] = FZTextBuffer;
		SBUtils.releaseArray(FZTextBufferRef);
		FZTextBuffer = FZTextBufferRef[0];

		// Credential strings go through releaseString, the same helper used for every other string
		// field, and the emptied value is copied back into the field.
		String[] FPasswordRef = new String[1];
		system.fpc_initialize_array_unicodestring(FPasswordRef, 0);
		FPasswordRef[0] = FPassword;
		SBUtils.releaseString(FPasswordRef);
		FPassword = FPasswordRef[0];

		String[] FUsernameRef = new String[1];
		system.fpc_initialize_array_unicodestring(FUsernameRef, 0);
		FUsernameRef[0] = FUsername;
		SBUtils.releaseString(FUsernameRef);
		FUsername = FUsernameRef[0];

		String[] FAccountInfoRef = new String[1];
		system.fpc_initialize_array_unicodestring(FAccountInfoRef, 0);
		FAccountInfoRef[0] = FAccountInfo;
		SBUtils.releaseString(FAccountInfoRef);
		FAccountInfo = FAccountInfoRef[0];

		Object[] FProxySettingsRef = new Object[1];
		FProxySettingsRef[0] = FProxySettings;
		SBUtils.freeAndNil(FProxySettingsRef);
		FProxySettings = (TElFTPProxySettings)FProxySettingsRef[0];

		Object[] FCmdSocketBindingRef = new Object[1];
		FCmdSocketBindingRef[0] = FCmdSocketBinding;
		SBUtils.freeAndNil(FCmdSocketBindingRef);
		FCmdSocketBinding = (TElClientSocketBinding)FCmdSocketBindingRef[0];

		Object[] FDataSocketBindingRef = new Object[1];
		FDataSocketBindingRef[0] = FDataSocketBinding;
		SBUtils.freeAndNil(FDataSocketBindingRef);
		FDataSocketBinding = (TElClientSocketBinding)FDataSocketBindingRef[0];

		String[] FAddressRef = new String[1];
		system.fpc_initialize_array_unicodestring(FAddressRef, 0);
		FAddressRef[0] = FAddress;
		SBUtils.releaseString(FAddressRef);
		FAddress = FAddressRef[0];

		String[] FLastGotStringRef = new String[1];
		system.fpc_initialize_array_unicodestring(FLastGotStringRef, 0);
		FLastGotStringRef[0] = FLastGotString;
		SBUtils.releaseString(FLastGotStringRef);
		FLastGotString = FLastGotStringRef[0];

		String[] FPasvHostRef = new String[1];
		system.fpc_initialize_array_unicodestring(FPasvHostRef, 0);
		FPasvHostRef[0] = FPasvHost;
		SBUtils.releaseString(FPasvHostRef);
		FPasvHost = FPasvHostRef[0];

		Object[] FRecvStreamRef = new Object[1];
		FRecvStreamRef[0] = FRecvStream;
		SBUtils.freeAndNil(FRecvStreamRef);
		FRecvStream = (TElStream)FRecvStreamRef[0];

		byte[][] FRecvBufferCRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FRecvBufferCRef, 0);
		FRecvBufferCRef[0] = FRecvBufferC;
		SBUtils.releaseArray(FRecvBufferCRef);
		FRecvBufferC = FRecvBufferCRef[0];

		byte[][] FRecvBufferDRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FRecvBufferDRef, 0);
		FRecvBufferDRef[0] = FRecvBufferD;
		SBUtils.releaseArray(FRecvBufferDRef);
		FRecvBufferD = FRecvBufferDRef[0];

		// The async reply code array has no release helper here and is simply replaced with an
		// empty array.
		FAsyncCodes = new short[0];

		FAsyncCodes = new short[0];

		byte[][] FInBufferRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FInBufferRef, 0);
		FInBufferRef[0] = FInBuffer;
		SBUtils.releaseArray(FInBufferRef);
		FInBuffer = FInBufferRef[0];

		byte[][] FZlibSpoolRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FZlibSpoolRef, 0);
		FZlibSpoolRef[0] = FZlibSpool;
		SBUtils.releaseArray(FZlibSpoolRef);
		FZlibSpool = FZlibSpoolRef[0];

		byte[][] FLocalNewLineConventionRef = new byte[1][];
		system.fpc_initialize_array_dynarr(FLocalNewLineConventionRef, 0);
		FLocalNewLineConventionRef[0] = FLocalNewLineConvention;
		SBUtils.releaseArray(FLocalNewLineConventionRef);
		FLocalNewLineConvention = FLocalNewLineConventionRef[0];

		String[] FRemoteCharsetRef = new String[1];
		system.fpc_initialize_array_unicodestring(FRemoteCharsetRef, 0);
		FRemoteCharsetRef[0] = FRemoteCharset;
		SBUtils.releaseString(FRemoteCharsetRef);
		FRemoteCharset = FRemoteCharsetRef[0];

		Object[] FRemoteEncodingToLocalRef = new Object[1];
		FRemoteEncodingToLocalRef[0] = FRemoteEncodingToLocal;
		SBUtils.freeAndNil(FRemoteEncodingToLocalRef);
		FRemoteEncodingToLocal = (TPlConverter)FRemoteEncodingToLocalRef[0];

		Object[] FRemoteEncodingFromLocalRef = new Object[1];
		FRemoteEncodingFromLocalRef[0] = FRemoteEncodingFromLocal;
		SBUtils.freeAndNil(FRemoteEncodingFromLocalRef);
		FRemoteEncodingFromLocal = (TPlConverter)FRemoteEncodingFromLocalRef[0];

		Object[] FTransferManagerRef = new Object[1];
		FTransferManagerRef[0] = FTransferManager;
		SBUtils.freeAndNil(FTransferManagerRef);
		FTransferManager = (TElFTPSTransferManager)FTransferManagerRef[0];

		String[] FSocksPasswordRef = new String[1];
		system.fpc_initialize_array_unicodestring(FSocksPasswordRef, 0);
		FSocksPasswordRef[0] = FSocksPassword;
		SBUtils.releaseString(FSocksPasswordRef);
		FSocksPassword = FSocksPasswordRef[0];

		String[] FSocksServerRef = new String[1];
		system.fpc_initialize_array_unicodestring(FSocksServerRef, 0);
		FSocksServerRef[0] = FSocksServer;
		SBUtils.releaseString(FSocksServerRef);
		FSocksServer = FSocksServerRef[0];

		String[] FSocksUserCodeRef = new String[1];
		system.fpc_initialize_array_unicodestring(FSocksUserCodeRef, 0);
		FSocksUserCodeRef[0] = FSocksUserCode;
		SBUtils.releaseString(FSocksUserCodeRef);
		FSocksUserCode = FSocksUserCodeRef[0];

		String[] FWebTunnelAddressRef = new String[1];
		system.fpc_initialize_array_unicodestring(FWebTunnelAddressRef, 0);
		FWebTunnelAddressRef[0] = FWebTunnelAddress;
		SBUtils.releaseString(FWebTunnelAddressRef);
		FWebTunnelAddress = FWebTunnelAddressRef[0];

		String[] FWebTunnelPasswordRef = new String[1];
		system.fpc_initialize_array_unicodestring(FWebTunnelPasswordRef, 0);
		FWebTunnelPasswordRef[0] = FWebTunnelPassword;
		SBUtils.releaseString(FWebTunnelPasswordRef);
		FWebTunnelPassword = FWebTunnelPasswordRef[0];

		String[] FWebTunnelUserIdRef = new String[1];
		system.fpc_initialize_array_unicodestring(FWebTunnelUserIdRef, 0);
		FWebTunnelUserIdRef[0] = FWebTunnelUserId;
		SBUtils.releaseString(FWebTunnelUserIdRef);
		FWebTunnelUserId = FWebTunnelUserIdRef[0];

		Object[] FWebTunnelRequestHeadersRef = new Object[1];
		FWebTunnelRequestHeadersRef[0] = FWebTunnelRequestHeaders;
		SBUtils.freeAndNil(FWebTunnelRequestHeadersRef);
		FWebTunnelRequestHeaders = (TElStringList)FWebTunnelRequestHeadersRef[0];

		Object[] FDefaultFSAdapterRef = new Object[1];
		FDefaultFSAdapterRef[0] = FDefaultFSAdapter;
		SBUtils.freeAndNil(FDefaultFSAdapterRef);
		FDefaultFSAdapter = (TElCustomFileSystemAdapter)FDefaultFSAdapterRef[0];

		Object[] FFileSystemAdapterRef = new Object[1];
		FFileSystemAdapterRef[0] = FFileSystemAdapter;
		SBUtils.freeAndNil(FFileSystemAdapterRef);
		FFileSystemAdapter = (TElCustomFileSystemAdapter)FFileSystemAdapterRef[0];

		Object[] FCreatedPathsRef = new Object[1];
		FCreatedPathsRef[0] = FCreatedPaths;
		SBUtils.freeAndNil(FCreatedPathsRef);
		FCreatedPaths = (TElStringList)FCreatedPathsRef[0];
		// Called last, after all fields this class owns are gone, so the base class teardown never
		// runs while they still hold resources.
		super.Destroy();
	}

	public static void parseFileListEntry(Class<? extends TElSimpleFTPSClient> _ClientType, String Entry, TSBFTPFileInfo FileInfo)
	{
		// The Unix parser is tried first, and the Windows parser runs only when the Unix one
		// returns false. Whichever returns true first has filled FileInfo.
		if (!(SBSimpleFTPS.parseUnixFileListEntry(Entry, FileInfo) || SBSimpleFTPS.parseWindowsFileListEntry(Entry, FileInfo)))
		{
			// The entry is rejected when sbPos returns 0 for "total". Any other result keeps the
			// line as raw data with format, type and size set to zero, so the caller still gets an
			// entry instead of an exception.
			if (SBStrUtils.sbPos(SBUtils.bytesOfString("total"), SBUtils.bytesOfString(Entry), 0) == 0)
			{
				throw new EElFTPSError("Failed to parse file listing entry (unsupported listing format?)");
			}
			else
			{
				FileInfo.EntryFormat = 0;
				FileInfo.FileType = 0;
				FileInfo.FileSize = 0;
				FileInfo.RawData = Entry;
			}
		}
	}
		
	public final void parseFileListEntry(String Entry, TElFTPFileInfo FileInfo)
	{
		TSBFTPFileInfo Info = new TSBFTPFileInfo();
		TSBBoolean Handled = new TSBBoolean();

		if (FileInfo != null)
		{
			// Handled is reset to false before each call, so a handler that does nothing leaves
			// the built-in parser in charge.
			TSBBoolean.assign(false).fpcDeepCopy(Handled);
			if (FOnBeforeParseFileListEntry.method.code != null)
			{
				FOnBeforeParseFileListEntry.invoke(this, Entry, FileInfo, Handled);
			}
			// When the handler set Handled, FileInfo is left exactly as the handler filled it and
			// no parsing is done here.
			if (TSBBoolean.not(Handled))
			{
				// getClass passes the runtime class to the static parser. Results are parsed into
				// a temporary record first and copied into FileInfo with assign.
				parseFileListEntry((Class<? extends TElSimpleFTPSClient>)getClass(), Entry, Info);
				FileInfo.assign(Info);
			}
		}
	}

	public static void parseMLSDEntry(Class<? extends TElSimpleFTPSClient> _ClientType, String Entry, TSBFTPFileInfo FileInfo)
	{
		String piece = "";
		String AValue = "";
		int sp = 0;
		int ep = 0;
		TElStringList SL = new TElStringList();
		try
		{
			// Format 3 and the raw line are set before scanning, so they hold even if no type fact
			// is found.
			FileInfo.EntryFormat = 3;
			FileInfo.RawData = Entry;

			// Positions are 1-based, which is why the scan reads charAt(ep - 1).
			sp = 1;

			ep = sp;
			// facts are separated by ';', the file name follows the first space
			while ((Entry == null ? 0 : Entry.length()) >= ep)
			{
				// Example: for "type=dir;size=0; docs", the first ';' is at position 9, giving the
				// fact "type=dir". sp moves to 10, and the next ';' at 16 gives "size=0". The
				// space at 17 then makes the name the 4 characters from 18, "docs".
				if (Entry.charAt(ep - 1) == ';')
				{
					piece = SBStrUtils.stringSubstring(Entry, sp, ep - sp);
					SL.add(piece);
					sp = ep + 1;
					ep = sp;
				}
				else if (Entry.charAt(ep - 1) == ' ')
				{
					// The first space ends fact parsing, so a fact after it is ignored. If the
					// line has no space, FileName is never set.
					piece = SBStrUtils.stringSubstring(Entry, ep + 1, Entry.length() - ep );
					FileInfo.FileName = piece;
					break;
				}
				else
				{
					ep++;
				}
			}
			// Only the type value is lowercased, and the size and modify keys are looked up
			// exactly as written. If there is no type fact, FileType keeps whatever the record
			// already held.
			AValue = SBStrUtils.stringToLower(SL.value("type"));
			if (!SBStrUtils.stringIsEmpty(AValue))
				if (SBStrUtils.stringEquals(AValue, "dir"))
					FileInfo.FileType = 1;
				else if (SBStrUtils.stringEquals(AValue, "pdir"))
				{
					// A pdir entry named ".." is reported as an ordinary directory (1). Any other
					// pdir name gets its own type, 6.
					if (!SBStrUtils.stringEquals(FileInfo.FileName, ".."))
						FileInfo.FileType = 6;
					else
						FileInfo.FileType = 1;
				}
				else if (SBStrUtils.stringEquals(AValue, "cdir"))
					FileInfo.FileType = 5;
				else if (SBStrUtils.stringEquals(AValue, "file"))
					FileInfo.FileType = 2;
				else
					FileInfo.FileType = 0;
			AValue = SL.value("size");
			// A missing or non-numeric size becomes 0 rather than raising.
			FileInfo.FileSize = SBStrUtils.strToInt64Def(AValue, 0L);
			AValue = SL.value("modify");
			// FileDate is only converted when a modify fact exists, so an entry without one keeps
			// the record's previous date.
			if (!SBStrUtils.stringIsEmpty(AValue))
			{
				FileInfo.FileDate = SBUtils.generalizedTimeToDateTime(AValue);
			}
		}
		finally
		{
			// The fact list is freed in finally, so it is released even when date conversion or
			// substring extraction throws.
			Object[] SLRef = new Object[1];
			SLRef[0] = SL;
			SBUtils.freeAndNil(SLRef);
			SL = (TElStringList)SLRef[0];
		}
	}

	public static void parseMLSDEntry(Class<? extends TElSimpleFTPSClient> _ClientType, String Entry, TElFTPFileInfo FileInfo)
	{
		// Converts through a temporary TSBFTPFileInfo record and copies it with assign. A null
		// FileInfo skips parsing entirely.
		TSBFTPFileInfo Info = new TSBFTPFileInfo();

		if (FileInfo != null)
		{
			parseMLSDEntry(_ClientType, Entry, Info);
			FileInfo.assign(Info);
		}
	}

	public final void abort()
	{
		// ABOR is sent with its own set of accepted reply codes, separate from the codes used for
		// ordinary commands.
		sendCmd("ABOR", SBSimpleFTPS.AborAccCodes);
	}

	public final void acct(String AcctInfo)
	{
		String command = "";
		String[] commandRef = new String[1];
		system.fpc_initialize_array_unicodestring(commandRef, 0);
		commandRef[0] = command;
		// The account text is appended after "ACCT " with no trimming or validation.
		system.fpc_unicodestr_concat(commandRef, "ACCT ", AcctInfo);
		command = commandRef[0];
		sendCmd(command, SBSimpleFTPS.AcctAccCodes);
	}

	public final void allocate(int Size)
	{
		String command = "";
		String[] commandRef = new String[1];
		system.fpc_initialize_array_unicodestring(commandRef, 0);
		commandRef[0] = command;
		// The size is sent as a decimal number, for example allocate(1024) sends "ALLO 1024". The
		// reply is accepted against the general OK code set.
		system.fpc_unicodestr_concat(commandRef, "ALLO ", SBStrUtils.intToStr(Size));
		command = commandRef[0];
		sendCmd(command, SBSimpleFTPS.OKAccCodes);
	}
}
