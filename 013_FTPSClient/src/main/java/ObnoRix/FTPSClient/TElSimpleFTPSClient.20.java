/*
 * Holds the configuration and live state of an FTPS client: the command and data sockets, TLS mode
 * and authentication settings, login credentials, transfer and timeout values, SOCKS and
 * web-tunnel proxy settings, byte counters and event handlers. Almost every member is a plain
 * accessor that reads or writes one protected field with no validation, so values are checked, if
 * at all, only by whatever code later reads the fields. Some fields, such as the buffer size,
 * socket timeout, speed limits, remote charset and the SOCKS and web-tunnel switches, have a
 * getter but no setter here. Event handlers are held as wrapper objects and moved in and out with
 * fpcDeepCopy instead of plain assignment.
 */
package ObnoRix.FTPSClient;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.Base.TSBParamQuoteMode;
import ObnoRix.SSLClient.TSBCertificateNeededExEvent;
import ObnoRix.SSLClient.TSBCertificateStatusEvent;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBSSLMode;
import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Extends TSBBaseObject and keeps all state in protected fields, so a subclass can change any
 * setting directly without going through the accessors.
 */
public class TElSimpleFTPSClient extends TSBBaseObject
{
	
	
	// socket connected to the FTP server
	protected TElSocket FSocket;
	
	/**
	 * Returned as the same object by getSocketSettings with no setter, so callers configure socket
	 * behaviour by changing this object in place.
	 */
	protected TElSocketSettings FSocketSettings;
	
	/**
	 * Kept apart from FSocket; getDataSocket hands back whatever this field holds at the time of
	 * the call, including null.
	 */
	protected TElSocket FDataSocket;
	/**
	 * Only readable through getPortKnock, which returns the stored object itself.
	 */
	protected TElPortKnock FPortKnock;
	
	/**
	 * Stored as a short and accepted by setAuthCmd without any range check.
	 */
	protected short FAuthCmd;
	
	protected TSBSSLMode FSSLMode;
	
	/**
	 * Has a getter but no setter here, so its value can only change inside the class or a
	 * subclass.
	 */
	protected int FFTPBufferSize;
	
	protected boolean FUseSSL;
	
	/**
	 * Read by getModeZ only; no setter for it appears in this code.
	 */
	protected boolean FModeZ;
	
	/**
	 * Stored as a signed Java byte, so levels 128 to 255 are held as negative numbers; see
	 * getModeZLevel.
	 */
	protected byte FZCompressionLevel;
	
	protected boolean FEncryptDataChannel;
	
	protected boolean FPassiveMode;
	protected String FPassword;
	protected String FUsername;
	protected String FAccountInfo;
	protected String FVHostName;
	
	/**
	 * Any short is accepted by setTransferType; no check ties it to a known set of values.
	 */
	protected short FTransferType;
	
	protected TSBParamQuoteMode FParamQuoteMode;
	/**
	 * Paired with FParamQuoteMode; each has its own getter and setter and they are set
	 * independently of each other.
	 */
	protected char FParamQuoteChar;
	protected TElFTPProxySettings FProxySettings;
	protected TElClientSocketBinding FCmdSocketBinding;
	protected TElClientSocketBinding FDataSocketBinding;
	protected boolean FPreserveExistingFileTimes;
	
	/**
	 * These handler fields must already hold objects before a setter runs, because the setters
	 * copy into them instead of replacing them.
	 */
	protected TSBFTPSTextDataEvent FOnTextDataLine;
	protected TSBFTPSTextDataAsStringEvent FOnTextDataLineAsString;
	protected TSBFTPSBinaryDataEvent FOnBinaryData;
	protected TSBErrorEvent FOnSSLError;
	protected TSBCertificateValidateEvent FOnCertificateValidate;
	protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
	protected TSBCertificateStatusEvent FOnCertificateStatus;
	protected int FSocketTimeout;
	protected int FListenTimeout;
	protected int FTransferTimeout;
	protected String FAddress;
	protected int FPort;
	protected boolean FUseSIZECmd;
	protected boolean FUseFEATCmd;
	protected boolean FUseIPv6;
	protected boolean FExtHOSTSupported;
	protected boolean FExtOPTSUTF8Supported;
	protected boolean FAdjustPasvAddress;
	protected boolean FUseSSLSessionResumption;
	protected int FIncomingSpeedLimit;
	protected int FOutgoingSpeedLimit;
	/**
	 * Stored and returned as the caller's own array reference, not a copy.
	 */
	protected byte[] FLocalNewLineConvention;
	protected int FTransferKeepAliveInterval;
	protected boolean FCopyEmptyDirs;
	protected boolean FDeleteFailedDownloads;
	protected String FRemoteCharset;
	protected int FConcurrentConnections;
	protected long FMinSizeForConcurrentDownload;
	/**
	 * A plain int, replaced as a whole by setOptions, so callers combining several options must
	 * build the full value before setting it.
	 */
	protected int FOptions;
	protected int FSocksAuthentication;
	protected String FSocksPassword;
	protected int FSocksPort;
	protected boolean FSocksResolveAddress;
	protected String FSocksServer;
	protected String FSocksUserCode;
	protected int FSocksVersion;
	protected boolean FSocksUseIPv6;
	/**
	 * Read by getUseSocks only; the SOCKS server, port and credentials each have setters, but no
	 * setter for this switch appears in this code.
	 */
	protected boolean FUseSocks;
	protected boolean FUseWebTunneling;
	protected String FWebTunnelAddress;
	protected int FWebTunnelAuthentication;
	protected String FWebTunnelPassword;
	protected int FWebTunnelPort;
	protected String FWebTunnelUserId;
	/**
	 * Exposed only as the live list, so request headers are added or removed by changing the
	 * returned list in place.
	 */
	protected TElStringList FWebTunnelRequestHeaders;
	protected boolean FUseProxySettingsForDataChannel;
	/**
	 * The four traffic counters are longs and have getters only, so nothing in this code resets
	 * them.
	 */
	protected long FTotalBytesSent;
	protected long FTotalBytesReceived;
	protected long FTotalDataBytesSent;
	protected long FTotalDataBytesReceived;
	protected TElCustomFileSystemAdapter FFileSystemAdapter;
	protected TSBOperationErrorHandling FOperationErrorHandling;
	
	public boolean getExtOPTSUTF8Supported() {
		boolean result = false;
		
		result = FExtOPTSUTF8Supported;
		return result;
	}
	
	
	public boolean getExtHOSTSupported() {
		boolean result = false;
		result = FExtHOSTSupported;
		return result;
	}
	
	
	public byte[] getLocalNewLineConvention() {
		// The empty array created here is always replaced, so the result is the stored array
		// itself, possibly null, and changes the caller makes to its contents change the client's
		// setting too.
		byte[] result = new byte[0];
		result = FLocalNewLineConvention;
		return result;
	}
	
	public void setLocalNewLineConvention(byte[] value) {
		// Keeps the reference rather than copying, so the caller must not change the array
		// afterwards unless that change is meant to apply.
		FLocalNewLineConvention = value;
	}
	
	
	public long getTotalBytesSent() {
		long result = 0L;
		result = FTotalBytesSent;
		return result;
	}
	
	
	public long getTotalBytesReceived() {
		long result = 0L;
		result = FTotalBytesReceived;
		return result;
	}
	
	
	public long getTotalDataBytesSent() {
		long result = 0L;
		result = FTotalDataBytesSent;
		return result;
	}
	
	
	public long getTotalDataBytesReceived() {
		long result = 0L;
		result = FTotalDataBytesReceived;
		return result;
	}
	

	/**
	 * Returns the live command socket, not a copy; closing or reconfiguring it affects the client
	 * directly.
	 */
	public TElSocket getSocket() 
	{
		TElSocket result = null;
		result = this.FSocket;
		return result;
	}
	
	public TElSocket getDataSocket() 
	{
		TElSocket result = null;
		result = this.FDataSocket;
		return result;
	}

	public String getAddress() {
		// The empty-string start value is always overwritten, so this returns null if FAddress is
		// null; the same pattern holds for every String getter here.
		String result = "";
		result = FAddress;
		return result;
	}
	
	public short getAuthCmd() {
		short result = 0;
		result = FAuthCmd;
		return result;
	}
	
	public void setAuthCmd(short value) {
		FAuthCmd = value;
	}
	
	
	public int getPort() {
		int result = 0;
		result = FPort;
		return result;
	}
	
	
	/**
	 * No range check; a value outside 0 to 65535 is stored as given.
	 */
	public void setPort(int value) {
		FPort = value;
	}
	
	
	public String getUsername() {
		String result = "";
		result = FUsername;
		return result;
	}
	
	
	public void setUsername(String value) {
		FUsername = value;
	}
	
	
	public String getPassword() {
		String result = "";
		result = FPassword;
		return result;
	}
	
	
	/**
	 * The password is kept as an ordinary String and handed back unchanged by getPassword.
	 */
	public void setPassword(String value) {
		FPassword = value;
	}
	
	
	public String getVirtualHostName() {
		String result = "";
		result = FVHostName;
		return result;
	}
	
	
	public void setVirtualHostName(String value) {
		FVHostName = value;
	}
	
	
	public String getAccountInfo() {
		String result = "";
		result = FAccountInfo;
		return result;
	}
	
	
	public void setAccountInfo(String value) {
		FAccountInfo = value;
	}
	
	
	public boolean getPassiveMode() {
		boolean result = false;
		result = FPassiveMode;
		return result;
	}
	
	
	public void setPassiveMode(boolean value) {
		FPassiveMode = value;
	}
	
	
	public short getTransferType() {
		short result = 0;
		result = FTransferType;
		return result;
	}
	
	
	public void setTransferType(short value) {
		FTransferType = value;
	}
	
	
	public boolean getUseIPv6() {
		boolean result = false;
		result = FUseIPv6;
		return result;
	}
	
	
	public void setUseIPv6(boolean value) {
		FUseIPv6 = value;
	}
	
	
	public boolean getUseSSL() {
		boolean result = false;
		result = FUseSSL;
		return result;
	}
	
	
	public void setUseSSL(boolean value) {
		FUseSSL = value;
	}
	
	
	public boolean getModeZ() {
		boolean result = false;
		result = FModeZ;
		return result;
	}
	
	
	public byte getModeZLevel() {
		// Masking with 0xff reads the stored byte as unsigned, 0 to 255, but the cast back to byte
		// makes it signed again: a stored level of 200 comes back as -56, so callers must apply &
		// 0xff themselves to see values above 127.
		short result = 0;
		result = (short) (FZCompressionLevel & 0xff);
		return (byte) result;
	}
	
	
	public void setModeZLevel(byte level) {
		// The mask and cast undo each other, so the byte is stored exactly as passed; no bound on
		// the compression level is enforced.
		short value = (short) (level & 0xff);
		FZCompressionLevel = (byte) value;
	}
	
	
	public TSBSSLMode getSSLMode() {
		// The smImplicit start value is always replaced by FSSLMode, so it is never returned
		// unless the field itself holds it; a null field yields null.
		TSBSSLMode result = TSBSSLMode.smImplicit;
		result = FSSLMode;
		return result;
	}
	
	
	public void setSSLMode(TSBSSLMode value) {
		FSSLMode = value;
	}
	
	
	public boolean getEncryptDataChannel() {
		boolean result = false;
		result = FEncryptDataChannel;
		return result;
	}
	
	
	public void setEncryptDataChannel(boolean value) {
		FEncryptDataChannel = value;
	}
	
	
	public int getFTPBufferSize() {
		int result = 0;
		result = FFTPBufferSize;
		return result;
	}
	
	
	public TElFTPProxySettings getProxySettings() {
		TElFTPProxySettings result = null;
		result = FProxySettings;
		return result;
	}
	
	public TElSocketSettings getSocketSettings() {	
		// Gives out the settings object itself, which is why no setter is needed.
		return FSocketSettings;
	}

	public int getSocketTimeout() {
		int result = 0;
		result = FSocketTimeout;
		return result;
	}
	
	
	public int getTransferTimeout() {
		int result = 0;
		result = FTransferTimeout;
		return result;
	}
	
	
	public void setTransferTimeout(int value) {
		FTransferTimeout = value;
	}
	
	
	public TElClientSocketBinding getCommandSocketBinding() {
		TElClientSocketBinding result = null;
		result = FCmdSocketBinding;
		return result;
	}
	
	
	public final void setCommandSocketBinding( TElClientSocketBinding Value) {
		// Final, so a subclass cannot change the route through setCmdSocketBinding; the getter, by
		// contrast, reads FCmdSocketBinding directly.
		setCmdSocketBinding( Value);
	}
	
	
	public TElClientSocketBinding getDataSocketBinding() {
		TElClientSocketBinding result = null;
		result = FDataSocketBinding;
		return result;
	}
	
	public TElCustomFileSystemAdapter getFileSystemAdapter() {
		TElCustomFileSystemAdapter result = null;
		result = FFileSystemAdapter;
		return result;
	}

	
	/**
	 * Returns the stored object, so port-knocking setup is done by changing it in place.
	 */
	public TElPortKnock getPortKnock() {
		TElPortKnock result = null;
		result = FPortKnock;
		return result;
	}
	
	
	public int getTransferKeepAliveInterval() {
		int result = 0;
		result = FTransferKeepAliveInterval;
		return result;
	}
	
	
	public void setTransferKeepAliveInterval(int value) {
		FTransferKeepAliveInterval = value;
	}
	
	
	public int getListenTimeout() {
		int result = 0;
		result = FListenTimeout;
		return result;
	}
	
	
	public void setListenTimeout(int value) {
		FListenTimeout = value;
	}
	
	
	public boolean getUseSIZECmd() {
		boolean result = false;
		result = FUseSIZECmd;
		return result;
	}
	
	
	public void setUseSIZECmd(boolean value) {
		FUseSIZECmd = value;
	}
	
	
	public boolean getUseFEATCmd() {
		boolean result = false;
		result = FUseFEATCmd;
		return result;
	}
	
	
	public void setUseFEATCmd(boolean value) {
		FUseFEATCmd = value;
	}
	
	
	public boolean getAdjustPasvAddress() {
		boolean result = false;
		result = FAdjustPasvAddress;
		return result;
	}
	
	
	public void setAdjustPasvAddress(boolean value) {
		FAdjustPasvAddress = value;
	}
	
	
	public boolean getUseSSLSessionResumption() {
		boolean result = false;
		result = FUseSSLSessionResumption;
		return result;
	}
	
	
	public void setUseSSLSessionResumption(boolean value) {
		FUseSSLSessionResumption = value;
	}
	
	
	public int getIncomingSpeedLimit() {
		int result = 0;
		result = FIncomingSpeedLimit;
		return result;
	}
	
	
	public int getOutgoingSpeedLimit() {
		int result = 0;
		result = FOutgoingSpeedLimit;
		return result;
	}
	
	
	/**
	 * No lower or upper limit is applied here; zero or a negative number is stored as given.
	 */
	public int getConcurrentConnections() {
		int result = 0;
		result = FConcurrentConnections;
		return result;
	}
	
	
	public void setConcurrentConnections(int value) {
		FConcurrentConnections = value;
	}
	
	
	public long getMinSizeForConcurrentDownload() {
		long result = 0L;
		result = FMinSizeForConcurrentDownload;
		return result;
	}
	
	
	/**
	 * A long, so sizes above 2 GB can be expressed; no check is made that it is positive.
	 */
	public void setMinSizeForConcurrentDownload(long value) {
		FMinSizeForConcurrentDownload = value;
	}
	
	
	public int getOptions() {
		int result = 0;
		result = FOptions;
		return result;
	}
	
	
	public void setOptions(int value) {
		FOptions = value;
	}
	
	
	public TSBParamQuoteMode getQuoteParameters() {
		// pqmNone is only a start value and is always overwritten by FParamQuoteMode.
		TSBParamQuoteMode result = TSBParamQuoteMode.pqmNone;
		result = FParamQuoteMode;
		return result;
	}
	
	
	public void setQuoteParameters(TSBParamQuoteMode value) {
		FParamQuoteMode = value;
	}
	
	
	public char getQuoteParamChar() {
		// The (char) 0 start value is always replaced by FParamQuoteChar.
		char result = (char) 0;
		result = FParamQuoteChar;
		return result;
	}
	
	
	public void setQuoteParamChar(char value) {
		FParamQuoteChar = value;
	}
	
	
	public int getSocksAuthentication() {
		int result = 0;
		result = FSocksAuthentication;
		return result;
	}
	
	
	public void setSocksAuthentication(int value) {
		FSocksAuthentication = value;
	}
	
	
	public String getSocksPassword() {
		String result = "";
		result = FSocksPassword;
		return result;
	}
	
	
	public void setSocksPassword(String value) {
		FSocksPassword = value;
	}
	
	
	public int getSocksPort() {
		int result = 0;
		result = FSocksPort;
		return result;
	}
	
	
	public void setSocksPort(int value) {
		// Stored without a range check, like the main port.
		FSocksPort = value;
	}
	
	
	public boolean getSocksResolveAddress() {
		boolean result = false;
		result = FSocksResolveAddress;
		return result;
	}
	
	
	public void setSocksResolveAddress(boolean value) {
		FSocksResolveAddress = value;
	}
	
	
	public String getSocksServer() {
		String result = "";
		result = FSocksServer;
		return result;
	}
	
	
	public void setSocksServer(String value) {
		FSocksServer = value;
	}
	
	
	public String getSocksUserCode() {
		String result = "";
		result = FSocksUserCode;
		return result;
	}
	
	
	public void setSocksUserCode(String value) {
		FSocksUserCode = value;
	}
	
	
	public int getSocksVersion() {
		int result = 0;
		result = FSocksVersion;
		return result;
	}
	
	
	public void setSocksVersion(int value) {
		FSocksVersion = value;
	}
	
	
	public boolean getSocksUseIPv6() {
		boolean result = false;
		result = FSocksUseIPv6;
		return result;
	}
	
	
	public void setSocksUseIPv6(boolean value) {
		FSocksUseIPv6 = value;
	}
	
	
	public boolean getUseSocks() {
		boolean result = false;
		result = FUseSocks;
		return result;
	}
	
	
	public boolean getUseWebTunneling() {
		boolean result = false;
		result = FUseWebTunneling;
		return result;
	}
	
	
	public String getWebTunnelAddress() {
		String result = "";
		result = FWebTunnelAddress;
		return result;
	}
	
	
	public void setWebTunnelAddress(String value) {
		FWebTunnelAddress = value;
	}
	
	
	public int getWebTunnelAuthentication() {
		int result = 0;
		result = FWebTunnelAuthentication;
		return result;
	}
	
	
	public void setWebTunnelAuthentication(int value) {
		FWebTunnelAuthentication = value;
	}
	
	
	public String getWebTunnelPassword() {
		String result = "";
		result = FWebTunnelPassword;
		return result;
	}
	
	
	public void setWebTunnelPassword(String value) {
		FWebTunnelPassword = value;
	}
	
	
	public int getWebTunnelPort() {
		int result = 0;
		result = FWebTunnelPort;
		return result;
	}
	
	
	public void setWebTunnelPort(int value) {
		FWebTunnelPort = value;
	}
	
	
	public String getWebTunnelUserId() {
		String result = "";
		result = FWebTunnelUserId;
		return result;
	}
	
	
	public void setWebTunnelUserId(String value) {
		FWebTunnelUserId = value;
	}
	
	
	public TElStringList getWebTunnelRequestHeaders() {
		// The null start value is always replaced by the field, so this returns the shared header
		// list.
		TElStringList result = null;
		result = FWebTunnelRequestHeaders;
		return result;
	}
	
	
	public boolean getUseProxySettingsForDataChannel() {
		boolean result = false;
		result = FUseProxySettingsForDataChannel;
		return result;
	}
	
	
	public void setUseProxySettingsForDataChannel(boolean value) {
		FUseProxySettingsForDataChannel = value;
	}
	
	
	public boolean getPreserveExistingFileTimes() {
		boolean result = false;
		result = FPreserveExistingFileTimes;
		return result;
	}
	
	
	public void setPreserveExistingFileTimes(boolean value) {
		FPreserveExistingFileTimes = value;
	}
	
	
	public boolean getCopyEmptyDirs() {
		boolean result = false;
		result = FCopyEmptyDirs;
		return result;
	}
	
	
	public void setCopyEmptyDirs(boolean value) {
		FCopyEmptyDirs = value;
	}
	
	
	public boolean getDeleteFailedDownloads() {
		boolean result = false;
		result = FDeleteFailedDownloads;
		return result;
	}
	
	
	public void setDeleteFailedDownloads(boolean value) {
		FDeleteFailedDownloads = value;
	}
	
	
	public String getRemoteCharset() {
		String result = "";
		result = FRemoteCharset;
		return result;
	}
	
	
	public TSBOperationErrorHandling getOperationErrorHandling() {
		// oehTryAllItems is only a start value; the result is always the value of
		// FOperationErrorHandling.
		TSBOperationErrorHandling result = TSBOperationErrorHandling.oehTryAllItems;
		result = FOperationErrorHandling;
		return result;
	}
	
	
	public void setOperationErrorHandling(TSBOperationErrorHandling value) {
		FOperationErrorHandling = value;
	}
	
	
	public TSBFTPSTextDataEvent getOnTextDataLine() {
		// A fresh wrapper is built and the stored handler is copied into it with fpcDeepCopy, so
		// the caller gets a separate object and changing it does not change the handler the client
		// holds.
		TSBFTPSTextDataEvent result = new TSBFTPSTextDataEvent();
		((FpcBaseProcVarType) FOnTextDataLine).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * The copy runs from the argument into the existing FOnTextDataLine object, so the field keeps
	 * its identity; a null argument or a null field makes the cast call fail before anything is
	 * stored.
	 */
	public void setOnTextDataLine(TSBFTPSTextDataEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnTextDataLine);
	}
	
	public TSBFTPSTextDataAsStringEvent getOnTextDataLineAsString() {
		// Uses the same copy-out pattern as getOnTextDataLine, so each call returns a new wrapper
		// holding a snapshot of the stored handler.
		TSBFTPSTextDataAsStringEvent result = new TSBFTPSTextDataAsStringEvent();
		((FpcBaseProcVarType) FOnTextDataLineAsString).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Copies into the existing FOnTextDataLineAsString object, so that field must already be set
	 * when this runs.
	 */
	public void setOnTextDataLineAsString(TSBFTPSTextDataAsStringEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnTextDataLineAsString);
	}
	
	public TSBFTPSBinaryDataEvent getOnBinaryData() {
		// Each call builds a new TSBFTPSBinaryDataEvent and fills it from FOnBinaryData, so two
		// calls return distinct objects with the same contents.
		TSBFTPSBinaryDataEvent result = new TSBFTPSBinaryDataEvent();
		((FpcBaseProcVarType) FOnBinaryData).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Overwrites the contents of FOnBinaryData instead of swapping the reference, so any earlier
	 * copy returned by the getter keeps the old handler.
	 */
	public void setOnBinaryData(TSBFTPSBinaryDataEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnBinaryData);
	}
	
	public TSBCertificateValidateEvent getOnCertificateValidate() {
		// Returns a snapshot of the certificate-validation handler; assigning to the result does
		// not register a handler.
		TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
		((FpcBaseProcVarType) FOnCertificateValidate).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * To install a handler, call this setter; it copies the argument into FOnCertificateValidate.
	 */
	public void setOnCertificateValidate(TSBCertificateValidateEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnCertificateValidate);
	}
	
	public TSBCertificateNeededExEvent getOnCertificateNeededEx() {
		// Same snapshot pattern; the returned object is independent of FOnCertificateNeededEx.
		TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
		((FpcBaseProcVarType) FOnCertificateNeededEx).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Copies into FOnCertificateNeededEx in place, so the field object must already exist.
	 */
	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnCertificateNeededEx);
	}
	
	public TSBErrorEvent getOnSSLError() {
		// Builds a new TSBErrorEvent and copies FOnSSLError into it.
		TSBErrorEvent result = new TSBErrorEvent();
		((FpcBaseProcVarType) FOnSSLError).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Replaces the contents of FOnSSLError by copying; the caller's object is left as it was.
	 */
	public void setOnSSLError(TSBErrorEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnSSLError);
	}
	
	public TSBCertificateStatusEvent getOnCertificateStatus() {
		// Same snapshot pattern as the other event getters, applied to the certificate-status
		// handler.
		TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
		((FpcBaseProcVarType) FOnCertificateStatus).fpcDeepCopy(result);
		return result;
	}
	
	
	/**
	 * Copies into the existing FOnCertificateStatus object, which, like the other handler fields,
	 * must be non-null beforehand.
	 */
	public void setOnCertificateStatus(TSBCertificateStatusEvent value) {
		((FpcBaseProcVarType) value).fpcDeepCopy(FOnCertificateStatus);
	}
	
}
