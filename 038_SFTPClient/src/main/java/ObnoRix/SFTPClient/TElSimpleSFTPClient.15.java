package ObnoRix.SFTPClient;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.SFTPCommon.TSBSftpFileNameChangeNeededEvent;
import ObnoRix.SFTPCommon.TSBSftpMessageLoopEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelErrorEvent;
import ObnoRix.SFTPCommon.TSBSftpSecondaryChannelEvent;
import ObnoRix.SFTPCommon.TSBSftpTunnelOpenFailedEvent;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * SSH/SFTP client settings holder. Event handlers are copied in and out by value, while the string
 * lists are handed out by reference. Some flags, such as UseSocks, UseWebTunneling,
 * UseInternalSocket, SocketTimeout and the speed limits, have only getters in this class.
 */
public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {
    protected TSBSftpMessageLoopEvent FMessageLoop;
    protected boolean FUseInternalSocket;
    protected long FKeepAlive;
    protected TElClientSocketBinding FSocketBinding;
    protected boolean FAdjustFileTimes;
    protected boolean FPreserveExistingFileTimes;
    protected int FIncomingSpeedLimit;
    protected int FOutgoingSpeedLimit;
    protected int FSocketTimeout;
    protected int FSocksAuthentication;
    protected String FSocksPassword;
    protected int FSocksPort;
    protected boolean FSocksResolveAddress;
    protected String FSocksServer;
    protected String FSocksUserCode;
    protected int FSocksVersion;
    protected boolean FUseSocks;
    protected boolean FSocksUseIPv6;
    protected boolean FUseWebTunneling;
    protected String FWebTunnelAddress;
    protected int FWebTunnelAuthentication;
    protected String FWebTunnelPassword;
    protected int FWebTunnelPort;
    protected String FWebTunnelUserId;
    protected TElStringList FWebTunnelRequestHeaders;
    protected TElStringList FWebTunnelResponseHeaders;
    protected String FWebTunnelResponseBody;
    protected boolean FUseTruncateFlagOnUpload;
    protected boolean FTreatZeroSizeAsUndefined;
    protected TElStringList FSFTPServerExecutableLocations;
    protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
    protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
    protected TSBDNSResolveEvent FOnDNSResolve;
    protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
    protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
    protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
    protected TSBSftpTunnelOpenFailedEvent FOnTunnelOpenFailed;
    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelPrepared;
    protected TSBSftpSecondaryChannelEvent FOnSecondaryChannelOpen;
    protected TSBSftpSecondaryChannelErrorEvent FOnSecondaryChannelError;
    protected TSBSftpFileNameChangeNeededEvent FOnFileNameChangeNeeded;
    protected TSSHKexInitReceivedEvent FOnKexInitReceived;
    protected int FCommandTimeout;
/**
 * Returns a new event object filled by fpcDeepCopy from the stored handler. Changing the returned
 * object leaves the handler this client calls unchanged, so reassign through the setter instead.
 * Every event getter below follows this pattern.
 */
public TSSHPrivateKeyNeededEvent getOnPrivateKeyNeeded() {
    TSSHPrivateKeyNeededEvent result = new TSSHPrivateKeyNeededEvent();
    ((FpcBaseProcVarType)FOnPrivateKeyNeeded).fpcDeepCopy(result);
    return result;
}
/**
 * Copies the given handler into the existing field object rather than replacing the reference, so
 * the field keeps its identity. Because the copy is called on value, passing null throws a
 * NullPointerException. Every event setter below works the same way.
 */
public void setOnPrivateKeyNeeded(TSSHPrivateKeyNeededEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnPrivateKeyNeeded);
}
public TSSHAuthenticationStartEvent getOnAuthenticationStart() {
    TSSHAuthenticationStartEvent result = new TSSHAuthenticationStartEvent();
    ((FpcBaseProcVarType)FOnAuthenticationStart).fpcDeepCopy(result);
    return result;
}
public void setOnAuthenticationStart(TSSHAuthenticationStartEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationStart);
}
public TSSHAuthenticationAttemptEvent getOnAuthenticationAttempt() {
    TSSHAuthenticationAttemptEvent result = new TSSHAuthenticationAttemptEvent();
    ((FpcBaseProcVarType)FOnAuthenticationAttempt).fpcDeepCopy(result);
    return result;
}
public void setOnAuthenticationAttempt(TSSHAuthenticationAttemptEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnAuthenticationAttempt);
}
/**
 * MessageLoop has no On prefix but is stored and copied like the other event handlers.
 */
public TSBSftpMessageLoopEvent getMessageLoop() {
    TSBSftpMessageLoopEvent result = new TSBSftpMessageLoopEvent();
    ((FpcBaseProcVarType)FMessageLoop).fpcDeepCopy(result);
    return result;
}
public void setMessageLoop(TSBSftpMessageLoopEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FMessageLoop);
}
public TSBSftpTunnelOpenFailedEvent getOnTunnelOpenFailed() {
    TSBSftpTunnelOpenFailedEvent result = new TSBSftpTunnelOpenFailedEvent();
    ((FpcBaseProcVarType)FOnTunnelOpenFailed).fpcDeepCopy(result);
    return result;
}
public void setOnTunnelOpenFailed(TSBSftpTunnelOpenFailedEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnTunnelOpenFailed);
}
public TSBSftpSecondaryChannelEvent getOnSecondaryChannelPrepared() {
    TSBSftpSecondaryChannelEvent result = new TSBSftpSecondaryChannelEvent();
    ((FpcBaseProcVarType)FOnSecondaryChannelPrepared).fpcDeepCopy(result);
    return result;
}
public void setOnSecondaryChannelPrepared(TSBSftpSecondaryChannelEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSecondaryChannelPrepared);
}
public TSBSftpSecondaryChannelEvent getOnSecondaryChannelOpen() {
    TSBSftpSecondaryChannelEvent result = new TSBSftpSecondaryChannelEvent();
    ((FpcBaseProcVarType)FOnSecondaryChannelOpen).fpcDeepCopy(result);
    return result;
}
public void setOnSecondaryChannelOpen(TSBSftpSecondaryChannelEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSecondaryChannelOpen);
}
public TSBSftpSecondaryChannelErrorEvent getOnSecondaryChannelError() {
    TSBSftpSecondaryChannelErrorEvent result = new TSBSftpSecondaryChannelErrorEvent();
    ((FpcBaseProcVarType)FOnSecondaryChannelError).fpcDeepCopy(result);
    return result;
}
public void setOnSecondaryChannelError(TSBSftpSecondaryChannelErrorEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnSecondaryChannelError);
}
public TSBSftpFileNameChangeNeededEvent getOnFileNameChangeNeeded() {
    TSBSftpFileNameChangeNeededEvent result = new TSBSftpFileNameChangeNeededEvent();
    ((FpcBaseProcVarType)FOnFileNameChangeNeeded).fpcDeepCopy(result);
    return result;
}
public void setOnFileNameChangeNeeded(TSBSftpFileNameChangeNeededEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnFileNameChangeNeeded);
}
public TSSHKexInitReceivedEvent getOnKexInitReceived() {
    TSSHKexInitReceivedEvent result = new TSSHKexInitReceivedEvent();
    ((FpcBaseProcVarType)FOnKexInitReceived).fpcDeepCopy(result);
    return result;
}
public void setOnKexInitReceived(TSSHKexInitReceivedEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnKexInitReceived);
}
public TSBDNSKeyNeededEvent getOnDNSKeyNeeded() {
    TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
    ((FpcBaseProcVarType)FOnDNSKeyNeeded).fpcDeepCopy(result);
    return result;
}
public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDNSKeyNeeded);
}
public TSBDNSKeyValidateEvent getOnDNSKeyValidate() {
    TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
    ((FpcBaseProcVarType)FOnDNSKeyValidate).fpcDeepCopy(result);
    return result;
}
public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDNSKeyValidate);
}
public TSBDNSResolveEvent getOnDNSResolve() {
    TSBDNSResolveEvent result = new TSBDNSResolveEvent();
    ((FpcBaseProcVarType)FOnDNSResolve).fpcDeepCopy(result);
    return result;
}
public void setOnDNSResolve(TSBDNSResolveEvent value) {
    ((FpcBaseProcVarType)value).fpcDeepCopy(FOnDNSResolve);
}
/**
 * Goes through setPortValue rather than a plain field write. There is no port field or getter in
 * this class.
 */
public final void setPort(int Value) {
    setPortValue(Value);
}
public int getSocketTimeout() {
    int result = 0;
    result = FSocketTimeout;
    return result;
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
    // The empty-string start is always overwritten, so a null field comes back as null, not "".
    // The same holds for every String getter here.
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
public boolean getUseInternalSocket() {
    boolean result = false;
    result = FUseInternalSocket;
    return result;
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
/**
 * Returns the client's own list, not a copy. Headers added by the caller go straight into the
 * stored list.
 */
public TElStringList getWebTunnelRequestHeaders() {
    TElStringList result = null;
    result = FWebTunnelRequestHeaders;
    return result;
}
/**
 * Also the live list, so its contents can change whenever the client next writes to it.
 */
public TElStringList getWebTunnelResponseHeaders() {
    TElStringList result = null;
    result = FWebTunnelResponseHeaders;
    return result;
}
public String getWebTunnelResponseBody() {
    String result = "";
    result = FWebTunnelResponseBody;
    return result;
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
 * Hands back the stored binding itself, so changes to it affect this client.
 */
public TElClientSocketBinding getSocketBinding() {
    TElClientSocketBinding result = null;
    result = FSocketBinding;
    return result;
}
/**
 * Reads FKeepAlive directly. The matching setter writes through setKeepAliveTimeOut instead of
 * assigning this field.
 */
public long getKeepAlivePeriod() {
    long result = 0;
    result = FKeepAlive;
    return result;
}
public final void setKeepAlivePeriod(long TimeOut) {
    setKeepAliveTimeOut(TimeOut);
}
/**
 * No field backs this flag. Both directions delegate to fGetThreadSafe and fSetThreadSafe.
 */
public final boolean getThreadSafe() {
    boolean result = false;
    result = fGetThreadSafe();
    return result;
}
public final void setThreadSafe(boolean Value) {
    fSetThreadSafe(Value);
}
public boolean getAdjustFileTimes() {
    boolean result = false;
    result = FAdjustFileTimes;
    return result;
}
public void setAdjustFileTimes(boolean value) {
    FAdjustFileTimes = value;
}
public boolean getPreserveExistingFileTimes() {
    boolean result = false;
    result = FPreserveExistingFileTimes;
    return result;
}
public void setPreserveExistingFileTimes(boolean value) {
    FPreserveExistingFileTimes = value;
}
public boolean getUseTruncateFlagOnUpload() {
    boolean result = false;
    result = FUseTruncateFlagOnUpload;
    return result;
}
public void setUseTruncateFlagOnUpload(boolean value) {
    FUseTruncateFlagOnUpload = value;
}
public boolean getTreatZeroSizeAsUndefined() {
    boolean result = false;
    result = FTreatZeroSizeAsUndefined;
    return result;
}
public void setTreatZeroSizeAsUndefined(boolean value) {
    FTreatZeroSizeAsUndefined = value;
}
/**
 * The live list; entries added or removed by the caller change the client's stored locations.
 */
public TElStringList getSFTPServerExecutableLocations() {
    TElStringList result = null;
    result = FSFTPServerExecutableLocations;
    return result;
}
public int getCommandTimeout() {
    int result = 0;
    result = FCommandTimeout;
    return result;
}
public void setCommandTimeout(int value) {
    FCommandTimeout = value;
}
public static void fpc_init_typed_consts_helper() {
}
/**
 * Casts the throwable to the inferred type T and throws it, so a checked exception can propagate
 * without a throws clause. The method never returns normally. The RuntimeException return type
 * only lets a caller write "throw rethrow$(e)" to satisfy the compiler's flow analysis.
 */
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T)thrown;
}


}
