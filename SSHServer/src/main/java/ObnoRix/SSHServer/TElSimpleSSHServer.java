/*
 * Holds the settings and event handlers of an SSH server, and runs the server as a listening
 * thread plus one session thread for each accepted socket. setActive(true) first calls
 * ensureKeysReady, which builds a temporary host key in an internal memory storage when no
 * caller-supplied keys exist. It then creates the listening thread, gives it this object as owner
 * and resumes it. handleNewConnection turns an accepted socket into a session thread, registers it
 * in FConnections and starts it. Each thread's termination callback removes it again through
 * handleTerminateConnection, and every change to that shared list happens inside a write section
 * of FConnectionsAccess. setActive(false) stops and frees the listener, then terminates the
 * remaining session threads, and Destroy does this before freeing the list and lock. Handler
 * fields are created once in the constructor and never reassigned, because their get and set
 * methods move contents in and out with fpcDeepCopy.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSHCommon.EElSSHError;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TElSSHMemoryKeyStorage;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAddEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyAttrubuteSupportedEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyErrorEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListAttributesEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyListEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyReceiveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyRemoveEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeySendEvent;
import ObnoRix.SSHCommon.TSBSSHPublicKeyStatusEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHCloseConnectionEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHOpenConnectionEvent;

import org.freepascal.rtl.TObject;

public class TElSimpleSSHServer extends TSBBaseObject
{
    
    /**
     * The constructor sets shell and command to true, while client and server forwarding stay
     * false until they are set.
     */
    protected	boolean FAllowShell;
    protected	boolean FAllowCommand;
    protected	boolean FAllowClientForwarding;
    protected	boolean FAllowServerForwarding;
    protected	boolean FForceCompression;
    /**
     * Non-null exactly while the server is active: getActive reads nothing else, and setActive
     * creates this thread on start and frees and nulls it on stop.
     */
    protected	TElSimpleSSHServerListeningThread FListeningThread;
    /**
     * Neither range setter checks that the start is at or below the end, and both fields stay 0
     * unless set.
     */
    protected	int FDataPortRangeTo;
    /**
     * Not assigned in the constructor, so it stays 0 until setSessionTimeout is called.
     */
    protected	int FSessionTimeout;
    protected	int FPort;
    protected	int FDataPortRangeFrom;
    protected	String FHost;
    /**
     * Caller-supplied storage: setKeyStorage refuses to change it while active, and Destroy does
     * not free it.
     */
    protected	TElSSHCustomKeyStorage FKeyStorage;
    protected	TElSSHUsers FUsers;
    /**
     * Built lazily by ensureKeysReady only when FKeyStorage is null or empty; once assigned, later
     * activations reuse it, and only Destroy frees it.
     */
    protected	TElSSHCustomKeyStorage FInternalKeyStorage;
    /**
     * Holds the session threads created in handleNewConnection until their termination callback
     * removes them; each add and remove in this class runs inside a write section of
     * FConnectionsAccess.
     */
    protected	ArrayList FConnections;
    protected	TElSharedResource FConnectionsAccess;
    protected	boolean FUseIPv6;
    protected	TSBSSHAuthOrder FSSHAuthOrder;
    /**
     * Left null by the constructor, so getSoftwareName returns null until a value is set.
     */
    protected	String FSoftwareName;
    protected	int FCompressionLevel;
    /**
     * The constructor sets this to 30, and setAuthenticationTypes stores any int unchanged, with
     * no validation.
     */
    protected	int FAuthenticationTypes;
    protected	boolean FCloseIfNoActiveTunnels;
    protected	boolean FUseUTF8;
    protected	TElCustomCryptoProviderManager FCryptoProviderManager;
    protected	String FRemoteCharset;
    protected	boolean FObfuscateHandshake;
    protected	String FObfuscationPassword;
    protected	TElSocketSettings FSocketSettings;
    /**
     * Each handler field below gets its own empty instance in the constructor and is never
     * reassigned; the get and set methods only copy contents through fpcDeepCopy.
     */
    protected	TSSHAuthPasswordEvent FOnAuthPassword;
    protected	TSSHAuthenticationFailedEvent FOnAuthFailed;
    protected	TSSHServerForwardingRequestEvent FOnServerForwardingRequest;
    protected	TSSHOpenSubsystemEvent FOnOpenSubsystem;
    protected	TSSHOpenShellEvent FOnOpenShell;
    protected	TSSHAuthKeyboardEvent FOnAuthKeyboard;
    protected	TSSHOpenCommandEvent FOnOpenCommand;
    protected	TSSHAuthKeyboardResponseEvent FOnAuthKeyboardResponse;
    protected	TSSHAuthBannerEvent FOnAuthBanner;
    protected	TSSHAuthHostbasedEvent FOnAuthHostbased;
    protected	TSSHBeforeOpenSubsystemEvent FOnBeforeOpenSubsystem;
    protected	TSSHBeforeOpenShellEvent FOnBeforeOpenShell;
    protected	TSSHBeforeOpenCommandEvent FOnBeforeOpenCommand;
    protected	TSSHOpenServerForwardingEvent FOnOpenServerForwarding;
    protected	TSSHOpenClientForwardingEvent FOnOpenClientForwarding;
    protected	TSSHOpenSessionEvent FOnOpenSession;
    protected	TSSHAuthPasswordChangeEvent FOnAuthPasswordChange;
    protected	TSSHServerForwardingCancelEvent FOnServerForwardingCancel;
    protected	TSSHFurtherAuthNeededEvent FOnFurtherAuthNeeded;
    protected	TSSHSpecialMessageEvent FOnSpecialMessageReceived;
    protected	TSSHAuthPublicKeyEvent FOnAuthPublicKey;
    protected	TSSHAuthAttemptEvent FOnAuthAttempt;
    protected	TSSHServerForwardingFailedEvent FOnServerForwardingFailed;
    protected	TSSHBeforeOpenClientForwardingEvent FOnBeforeOpenClientForwarding;
    protected	TSSHBeforeOpenSessionEvent FOnBeforeOpenSession;
    protected	TSSHOpenConnectionEvent FOnOpenConnection;
    protected	TSSHCloseConnectionEvent FOnCloseConnection;
    protected	TSSHErrorEvent FOnError;
    protected	TSBSSHPublicKeyListEvent FOnPubKeyList;
    protected	TSBSSHPublicKeyListAttributesEvent FOnPubKeyListAttributes;
    protected	TSBSSHPublicKeyAddEvent FOnPubKeyAdd;
    protected	TSBSSHPublicKeyReceiveEvent FOnPubKeyReceive;
    protected	TSBSSHPublicKeyAttrubuteSupportedEvent FOnPubKeyAttributeSupported;
    protected	TNotifyEvent FOnPubKeyOpen;
    protected	TSBSSHPublicKeyStatusEvent FOnPubKeyStatus;
    protected	TSBSSHPublicKeySendEvent FOnPubKeySend;
    protected	TSBSSHPublicKeyErrorEvent FOnPubKeyError;
    protected	TNotifyEvent FOnPubKeyClose;
    protected	TSBSSHPublicKeyRemoveEvent FOnPubKeyRemove;
    protected	TSSHKexInitReceivedEvent FOnKexInitReceived;
    
    /**
     * Factory for per-connection threads, and handleNewConnection is its only caller here; because
     * the method is not final, a subclass can override it to return its own thread subtype.
     */
    protected TElSimpleSSHServerSessionThread createSessionThread()
    {
        TElSimpleSSHServerSessionThread result = null;
        result = new TElSimpleSSHServerSessionThread();
        return result;
    }
    
    
    // Generates a temporary host key when no key storage with keys is configured
    protected final void ensureKeysReady()
    {
    	TElSSHKey Key = null;
    	// A key is generated only when no usable external keys exist and no internal storage was
    	// built earlier. Example: FKeyStorage and FInternalKeyStorage both null gives a new key.
    	// An FKeyStorage holding 2 keys skips generation. A second activation with an empty
    	// FKeyStorage reuses the storage built by the first.
    	if (
    		((FKeyStorage == null) || (FKeyStorage.getCount() == 0)) && (FInternalKeyStorage == null)
    		)
    	{
    		FInternalKeyStorage = new TElSSHMemoryKeyStorage();
    		Key = new TElSSHKey();;
    		// generate and add both run inside try, so the finally below releases the local key
    		// even if either call throws.
    		try
    		{
    			Key.generate(1, 1024);	
    			FInternalKeyStorage.add(Key);
    		}
    		finally
    		{
    			// freeAndNil takes a one-element array so it can clear the reference, and reading
    			// os[0] back writes that cleared value into Key.
    			Object[] os = new Object[] {Key};
    			SBUtils.freeAndNil(os);
    			Key = (TElSSHKey) os[0];
    		}
    	}
    }
    
    /**
     * Activity is derived solely from FListeningThread: null means inactive, anything else means
     * active.
     */
    public final boolean getActive()
    {
        boolean result = false;
        if ((FListeningThread == null))
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }
    
    
    /**
     * Turns an accepted socket into a running session thread that is registered in FConnections.
     * Reject is cleared to false first and is never set to true in this method.
     */
    protected final void handleNewConnection(TElSocket NewSocket, TSBBoolean Reject)
    {
    	TElSimpleSSHServerSessionThread NewThread = null;
    	
        // Writes false into the caller's holder, so Reject must not be null.
        TSBBoolean.assign(false).fpcDeepCopy(Reject);
    	
        // The server-wide socket settings are applied before the socket is handed to the thread.
        NewSocket.applySettings(FSocketSettings);
    	NewThread = createSessionThread();
    	// The owner is set before setupServer and setSocket, which then run in that order on the
    	// new thread object.
    	NewThread.setOwner(this);
    	NewThread.setupServer();
        NewThread.setSocket(NewSocket);
        // The callback is bound by method name and parameter types, so renaming
        // handleTerminateConnection or changing its TObject parameter breaks it at run time, not
        // at compile time.
        NewThread.setOnSessionTerminate(
            new TNotifyEvent(this, "handleTerminateConnection", new Class []{TObject.class}) );
        // The thread is added before it is resumed, so its termination callback cannot try to
        // remove it before it is in the list.
        FConnectionsAccess.waitToWrite();
        try
        {
            FConnections.add(NewThread);
        }
        finally
        {
            FConnectionsAccess.done();
        }
    	// Set before resume so the flag is already in place however quickly the session ends;
    	// after this method returns, the list entry is the server's only reference to the thread.
    	NewThread.setFreeOnTerminate(true);
    	NewThread.resume();
    }
    
    
    /**
     * Termination callback for session threads: Sender is the thread that finished, and it is
     * removed under the same write lock that guards additions.
     */
    protected final void handleTerminateConnection(TObject Sender)
    {
        FConnectionsAccess.waitToWrite();
        try
        {
            FConnections.remove(Sender);
        }
        finally
        {
            FConnectionsAccess.done();
        }
    }
    
    /**
     * There are four cases. true while inactive takes the else branch and starts the server. false
     * while active stops it. true while active and false while inactive enter the first branch and
     * change nothing. Example: Value=true with getActive() false makes (!true)||false false, so
     * the else branch runs.
     */
    public final void setActive(boolean Value)
    {
        
        if ((!Value) || getActive())
        {
            if ((!Value) && (getActive()))
            {
                // terminate is followed by waitFor, so the listener has finished before it is
                // freed and before the session threads are shut down, and no new connection comes
                // through it afterwards.
                FListeningThread.terminate();
                FListeningThread.waitFor();
                Object[] os = new Object[] {FListeningThread};
                SBUtils.freeAndNil(os);
                FListeningThread = (TElSimpleSSHServerListeningThread) os[0];
                // Session threads are stopped only after the listener, using the same list and
                // lock that handleNewConnection and handleTerminateConnection use.
                SBSimpleSSHServer.terminateThreadList(FConnections, FConnectionsAccess);
            }
        }
        else
        {
        	// Runs on every start, but only generates a key on a start that finds no usable
        	// external keys and no internal storage yet.
        	this.ensureKeysReady();
            // The listener gets its owner before resume is called on it.
            FListeningThread = new TElSimpleSSHServerListeningThread(true);
            FListeningThread.setOwner(this);
            FListeningThread.resume();
        }
        
    }
    
    public final TElSSHCustomKeyStorage getKeyStorage()
    {
        TElSSHCustomKeyStorage result = null;
        result = FKeyStorage;
        return result;
    }
    
    
    /**
     * While active this throws EElSSHError and leaves the field unchanged. Setting a storage while
     * inactive does not discard an internal storage that was already built.
     */
    public final void setKeyStorage(TElSSHCustomKeyStorage Value)
    {
        if (!getActive())
        {
            FKeyStorage = Value;
        }
        else
        {
            throw new EElSSHError("Can not change KeyStorage on active server");
        }
        
    }
    
    /**
     * Returns null until some activation found FKeyStorage null or empty.
     */
    protected TElSSHCustomKeyStorage getInternalKeyStorage()
    {
        TElSSHCustomKeyStorage result = null;
        result = FInternalKeyStorage;
        return result;
    }
    
    
    /**
     * Unlike setKeyStorage, there is no active check here, and Destroy does not free the manager.
     */
    public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
    {
        FCryptoProviderManager = Value;
    }
    
    /**
     * Every handler field gets its own empty instance here, and the get and set methods depend on
     * that, because fpcDeepCopy is called on or into these fields and a null field would throw.
     */
    public TElSimpleSSHServer()
    {
        super();
        this.FOnAuthPassword = new TSSHAuthPasswordEvent();
        this.FOnAuthFailed = new TSSHAuthenticationFailedEvent();
        this.FOnServerForwardingRequest = new TSSHServerForwardingRequestEvent();
        this.FOnOpenSubsystem = new TSSHOpenSubsystemEvent();
        this.FOnOpenShell = new TSSHOpenShellEvent();
        this.FOnAuthKeyboard = new TSSHAuthKeyboardEvent();
        this.FOnOpenCommand = new TSSHOpenCommandEvent();
        this.FOnAuthKeyboardResponse = new TSSHAuthKeyboardResponseEvent();
        this.FOnAuthBanner = new TSSHAuthBannerEvent();
        this.FOnAuthHostbased = new TSSHAuthHostbasedEvent();
        this.FOnBeforeOpenSubsystem = new TSSHBeforeOpenSubsystemEvent();
        this.FOnBeforeOpenShell = new TSSHBeforeOpenShellEvent();
        this.FOnBeforeOpenCommand = new TSSHBeforeOpenCommandEvent();
        this.FOnOpenServerForwarding = new TSSHOpenServerForwardingEvent();
        this.FOnOpenClientForwarding = new TSSHOpenClientForwardingEvent();
        this.FOnOpenSession = new TSSHOpenSessionEvent();
        this.FOnAuthPasswordChange = new TSSHAuthPasswordChangeEvent();
        this.FOnServerForwardingCancel = new TSSHServerForwardingCancelEvent();
        this.FOnFurtherAuthNeeded = new TSSHFurtherAuthNeededEvent();
        this.FOnSpecialMessageReceived = new TSSHSpecialMessageEvent();
        this.FOnAuthPublicKey = new TSSHAuthPublicKeyEvent();
        this.FOnAuthAttempt = new TSSHAuthAttemptEvent();
        this.FOnServerForwardingFailed = new TSSHServerForwardingFailedEvent();
        this.FOnBeforeOpenClientForwarding = new TSSHBeforeOpenClientForwardingEvent();
        this.FOnBeforeOpenSession = new TSSHBeforeOpenSessionEvent();
        this.FOnOpenConnection = new TSSHOpenConnectionEvent();
        this.FOnCloseConnection = new TSSHCloseConnectionEvent();
        this.FOnError = new TSSHErrorEvent();
        this.FOnPubKeyList = new TSBSSHPublicKeyListEvent();
        this.FOnPubKeyListAttributes = new TSBSSHPublicKeyListAttributesEvent();
        this.FOnPubKeyAdd = new TSBSSHPublicKeyAddEvent();
        this.FOnPubKeyReceive = new TSBSSHPublicKeyReceiveEvent();
        this.FOnPubKeyAttributeSupported = new TSBSSHPublicKeyAttrubuteSupportedEvent();
        this.FOnPubKeyOpen = new TNotifyEvent();
        this.FOnPubKeyStatus = new TSBSSHPublicKeyStatusEvent();
        this.FOnPubKeySend = new TSBSSHPublicKeySendEvent();
        this.FOnPubKeyError = new TSBSSHPublicKeyErrorEvent();
        this.FOnPubKeyClose = new TNotifyEvent();
        this.FOnPubKeyRemove = new TSBSSHPublicKeyRemoveEvent();
        this.FOnKexInitReceived = new TSSHKexInitReceivedEvent();
        FHost = "0.0.0.0";
        FPort = 22;
        FAllowShell = true;
        FAllowCommand = true;
        // The list and its lock must both exist before any connection is handled and before
        // setActive(false) runs, including the call from Destroy.
        FConnections = new ArrayList();
        FConnectionsAccess = new TElSharedResource();
        setCompressionLevel(9);
        FSSHAuthOrder = TSBSSHAuthOrder.aoDefault;
        FAuthenticationTypes = 30;
        setCloseIfNoActiveTunnels(true);
        FUsers = new TElSSHUsers();
        // These settings are applied to every accepted socket in handleNewConnection.
        FSocketSettings = new TElSocketSettings(null);
    }
    
    /**
     * Stops the server first, so the listener and session threads are finished before the list and
     * lock they use are freed.
     */
    public void Destroy()
    {
        setActive(false);
        // Each freeAndNil below uses a one-element array and reads the cleared reference back into
        // its field.
        Object[] os = new Object[] {FSocketSettings};
        SBUtils.freeAndNil(os);
        FSocketSettings = (TElSocketSettings) os[0];
        Object[] os1 = new Object[] {FUsers};
        SBUtils.freeAndNil(os1);
        FUsers = (TElSSHUsers) os1[0];
        Object[] os2 = new Object[] {FConnectionsAccess};
        SBUtils.freeAndNil(os2);
        FConnectionsAccess = (TElSharedResource) os2[0];
        Object[] os3 = new Object[] {FConnections};
        SBUtils.freeAndNil(os3);
        FConnections = (ArrayList) os3[0];
        // Only the internal storage is freed here; FKeyStorage and FCryptoProviderManager are not
        // freed by this class.
        Object[] os4 = new Object[] {FInternalKeyStorage};
        SBUtils.freeAndNil(os4);
        FInternalKeyStorage = (TElSSHCustomKeyStorage) os4[0];
        super.Destroy();
    }
    
    public TElSocketSettings getSocketSettings()
    {
        TElSocketSettings result = null;
        result = FSocketSettings;
        return result;
    }
    
    public boolean getAllowShell()
    {
        boolean result = false;
        result = FAllowShell;
        return result;
    }
    
    /**
     * Stored immediately with no active check, unlike setKeyStorage.
     */
    public void setAllowShell(boolean value)
    {
        FAllowShell = value;
    }
    
    public boolean getAllowCommand()
    {
        boolean result = false;
        result = FAllowCommand;
        return result;
    }
    
    public void setAllowCommand(boolean value)
    {
        FAllowCommand = value;
    }
    
    public boolean getAllowClientForwarding()
    {
        boolean result = false;
        result = FAllowClientForwarding;
        return result;
    }
    
    public void setAllowClientForwarding(boolean value)
    {
        FAllowClientForwarding = value;
    }
    
    public boolean getAllowServerForwarding()
    {
        boolean result = false;
        result = FAllowServerForwarding;
        return result;
    }
    
    public void setAllowServerForwarding(boolean value)
    {
        FAllowServerForwarding = value;
    }
    
    public boolean getForceCompression()
    {
        boolean result = false;
        result = FForceCompression;
        return result;
    }
    
    public void setForceCompression(boolean value)
    {
        FForceCompression = value;
    }
    
    public String getHost()
    {
        String result = "";
        result = FHost;
        return result;
    }
    
    /**
     * Stored as given, with no format check and no active check.
     */
    public void setHost(String value)
    {
        FHost = value;
    }
    
    public int getPort()
    {
        int result = 0;
        result = FPort;
        return result;
    }
    
    /**
     * No range check, so any int is accepted and kept.
     */
    public void setPort(int value)
    {
        FPort = value;
    }
    
    public int getDataPortRangeFrom()
    {
        int result = 0;
        result = FDataPortRangeFrom;
        return result;
    }
    
    /**
     * Not compared with FDataPortRangeTo, so a start above the end is stored as given.
     */
    public void setDataPortRangeFrom(int value)
    {
        FDataPortRangeFrom = value;
    }
    
    public int getDataPortRangeTo()
    {
        int result = 0;
        result = FDataPortRangeTo;
        return result;
    }
    
    public void setDataPortRangeTo(int value)
    {
        FDataPortRangeTo = value;
    }
    
    public boolean getUseIPv6()
    {
        boolean result = false;
        result = FUseIPv6;
        return result;
    }
    
    public void setUseIPv6(boolean value)
    {
        FUseIPv6 = value;
    }
    
    public int getSessionTimeout()
    {
        int result = 0;
        result = FSessionTimeout;
        return result;
    }
    
    /**
     * Any int is accepted, including negative values.
     */
    public void setSessionTimeout(int value)
    {
        FSessionTimeout = value;
    }
    
    public TSBSSHAuthOrder getSSHAuthOrder()
    {
        TSBSSHAuthOrder result = TSBSSHAuthOrder.aoDefault;
        result = FSSHAuthOrder;
        return result;
    }
    
    public void setSSHAuthOrder(TSBSSHAuthOrder value)
    {
        FSSHAuthOrder = value;
    }
    
    /**
     * Returns null until setSoftwareName is called, because the field is never initialised and the
     * "" assigned to result is overwritten.
     */
    public String getSoftwareName()
    {
        String result = "";
        result = FSoftwareName;
        return result;
    }
    
    public void setSoftwareName(String value)
    {
        FSoftwareName = value;
    }
    
    public int getCompressionLevel()
    {
        int result = 0;
        result = FCompressionLevel;
        return result;
    }
    
    /**
     * No range check; the constructor sets the default of 9 through this setter.
     */
    public void setCompressionLevel(int value)
    {
        FCompressionLevel = value;
    }
    
    public int getAuthenticationTypes()
    {
        int result = 0;
        result = FAuthenticationTypes;
        return result;
    }
    
    public void setAuthenticationTypes(int value)
    {
        FAuthenticationTypes = value;
    }
    
    public boolean getCloseIfNoActiveTunnels()
    {
        boolean result = false;
        result = FCloseIfNoActiveTunnels;
        return result;
    }
    
    /**
     * The constructor sets the default of true through this setter.
     */
    public void setCloseIfNoActiveTunnels(boolean value)
    {
        FCloseIfNoActiveTunnels = value;
    }
    
    public boolean getUseUTF8()
    {
        boolean result = false;
        result = FUseUTF8;
        return result;
    }
    
    public void setUseUTF8(boolean value)
    {
        FUseUTF8 = value;
    }
    
    public TElCustomCryptoProviderManager getCryptoProviderManager()
    {
        TElCustomCryptoProviderManager result = null;
        result = FCryptoProviderManager;
        return result;
    }
    
    /**
     * Returns null until setRemoteCharset is called, for the same reason as getSoftwareName.
     */
    public String getRemoteCharset()
    {
        String result = "";
        result = FRemoteCharset;
        return result;
    }
    
    public void setRemoteCharset(String value)
    {
        FRemoteCharset = value;
    }
    
    public boolean getObfuscateHandshake()
    {
        boolean result = false;
        result = FObfuscateHandshake;
        return result;
    }
    
    public void setObfuscateHandshake(boolean value)
    {
        FObfuscateHandshake = value;
    }
    
    public String getObfuscationPassword()
    {
        String result = "";
        result = FObfuscationPassword;
        return result;
    }
    
    public void setObfuscationPassword(String value)
    {
        FObfuscationPassword = value;
    }
    
    /**
     * Returns the live object created in the constructor, not a new one; Destroy frees it.
     */
    public TElSSHUsers getUsers()
    {
        TElSSHUsers result = null;
        result = FUsers;
        return result;
    }
    
    /**
     * Returns a new instance filled by fpcDeepCopy from the stored field, not the field itself;
     * every event getter below follows the same pattern.
     */
    public TSSHAuthAttemptEvent getOnAuthAttempt()
    {
        TSSHAuthAttemptEvent result = new TSSHAuthAttemptEvent();
        FOnAuthAttempt.fpcDeepCopy(result);
        return result;
    }
    
    /**
     * value must not be null, since fpcDeepCopy is called on it; the stored field is passed as the
     * target, so the field reference itself is never replaced.
     */
    public void setOnAuthAttempt(TSSHAuthAttemptEvent value)
    {
        value.fpcDeepCopy(FOnAuthAttempt);
    }
    
    public TSSHAuthenticationFailedEvent getOnAuthFailed()
    {
        TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
        FOnAuthFailed.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthFailed(TSSHAuthenticationFailedEvent value)
    {
        value.fpcDeepCopy(FOnAuthFailed);
    }
    
    public TSSHAuthBannerEvent getOnAuthBanner()
    {
        TSSHAuthBannerEvent result = new TSSHAuthBannerEvent();
        FOnAuthBanner.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthBanner(TSSHAuthBannerEvent value)
    {
        value.fpcDeepCopy(FOnAuthBanner);
    }
    
    public TSSHAuthPasswordEvent getOnAuthPassword()
    {
        TSSHAuthPasswordEvent result = new TSSHAuthPasswordEvent();
        FOnAuthPassword.fpcDeepCopy(result);
        return result;
    }
    
    /**
     * Same pattern as setOnAuthAttempt: a null value throws NullPointerException, and
     * FOnAuthPassword keeps its identity.
     */
    public void setOnAuthPassword(TSSHAuthPasswordEvent value)
    {
        value.fpcDeepCopy(FOnAuthPassword);
    }
    
    public TSSHAuthPasswordChangeEvent getOnAuthPasswordChange()
    {
        TSSHAuthPasswordChangeEvent result = new TSSHAuthPasswordChangeEvent();
        FOnAuthPasswordChange.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthPasswordChange(TSSHAuthPasswordChangeEvent value)
    {
        value.fpcDeepCopy(FOnAuthPasswordChange);
    }
    
    public TSSHAuthPublicKeyEvent getOnAuthPublicKey()
    {
        TSSHAuthPublicKeyEvent result = new TSSHAuthPublicKeyEvent();
        FOnAuthPublicKey.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthPublicKey(TSSHAuthPublicKeyEvent value)
    {
        value.fpcDeepCopy(FOnAuthPublicKey);
    }
    
    public TSSHAuthHostbasedEvent getOnAuthHostbased()
    {
        TSSHAuthHostbasedEvent result = new TSSHAuthHostbasedEvent();
        FOnAuthHostbased.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthHostbased(TSSHAuthHostbasedEvent value)
    {
        value.fpcDeepCopy(FOnAuthHostbased);
    }
    
    public TSSHAuthKeyboardEvent getOnAuthKeyboard()
    {
        TSSHAuthKeyboardEvent result = new TSSHAuthKeyboardEvent();
        FOnAuthKeyboard.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthKeyboard(TSSHAuthKeyboardEvent value)
    {
        value.fpcDeepCopy(FOnAuthKeyboard);
    }
    
    public TSSHAuthKeyboardResponseEvent getOnAuthKeyboardResponse()
    {
        TSSHAuthKeyboardResponseEvent result = new TSSHAuthKeyboardResponseEvent();
        FOnAuthKeyboardResponse.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnAuthKeyboardResponse(TSSHAuthKeyboardResponseEvent value)
    {
        value.fpcDeepCopy(FOnAuthKeyboardResponse);
    }
    
    public TSSHFurtherAuthNeededEvent getOnFurtherAuthNeeded()
    {
        TSSHFurtherAuthNeededEvent result = new TSSHFurtherAuthNeededEvent();
        FOnFurtherAuthNeeded.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnFurtherAuthNeeded(TSSHFurtherAuthNeededEvent value)
    {
        value.fpcDeepCopy(FOnFurtherAuthNeeded);
    }
    
    /**
     * Reads from FOnBeforeOpenSession through fpcDeepCopy into a new object, like the other event
     * getters.
     */
    public TSSHBeforeOpenSessionEvent getOnBeforeOpenSession()
    {
        TSSHBeforeOpenSessionEvent result = new TSSHBeforeOpenSessionEvent();
        FOnBeforeOpenSession.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeOpenSession(TSSHBeforeOpenSessionEvent value)
    {
        value.fpcDeepCopy(FOnBeforeOpenSession);
    }
    
    public TSSHBeforeOpenShellEvent getOnBeforeOpenShell()
    {
        TSSHBeforeOpenShellEvent result = new TSSHBeforeOpenShellEvent();
        FOnBeforeOpenShell.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeOpenShell(TSSHBeforeOpenShellEvent value)
    {
        value.fpcDeepCopy(FOnBeforeOpenShell);
    }
    
    public TSSHBeforeOpenCommandEvent getOnBeforeOpenCommand()
    {
        TSSHBeforeOpenCommandEvent result = new TSSHBeforeOpenCommandEvent();
        FOnBeforeOpenCommand.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeOpenCommand(TSSHBeforeOpenCommandEvent value)
    {
        value.fpcDeepCopy(FOnBeforeOpenCommand);
    }
    
    public TSSHBeforeOpenSubsystemEvent getOnBeforeOpenSubsystem()
    {
        TSSHBeforeOpenSubsystemEvent result = new TSSHBeforeOpenSubsystemEvent();
        FOnBeforeOpenSubsystem.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeOpenSubsystem(TSSHBeforeOpenSubsystemEvent value)
    {
        value.fpcDeepCopy(FOnBeforeOpenSubsystem);
    }
    
    public TSSHBeforeOpenClientForwardingEvent getOnBeforeOpenClientForwarding()
    {
        TSSHBeforeOpenClientForwardingEvent result = new TSSHBeforeOpenClientForwardingEvent();
        FOnBeforeOpenClientForwarding.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnBeforeOpenClientForwarding(TSSHBeforeOpenClientForwardingEvent value)
    {
        value.fpcDeepCopy(FOnBeforeOpenClientForwarding);
    }
    
    public TSSHOpenSessionEvent getOnOpenSession()
    {
        TSSHOpenSessionEvent result = new TSSHOpenSessionEvent();
        FOnOpenSession.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenSession(TSSHOpenSessionEvent value)
    {
        value.fpcDeepCopy(FOnOpenSession);
    }
    
    /**
     * The caller gets a separate TSSHOpenShellEvent instance; the field built in the constructor
     * stays in place.
     */
    public TSSHOpenShellEvent getOnOpenShell()
    {
        TSSHOpenShellEvent result = new TSSHOpenShellEvent();
        FOnOpenShell.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenShell(TSSHOpenShellEvent value)
    {
        value.fpcDeepCopy(FOnOpenShell);
    }
    
    public TSSHOpenCommandEvent getOnOpenCommand()
    {
        TSSHOpenCommandEvent result = new TSSHOpenCommandEvent();
        FOnOpenCommand.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenCommand(TSSHOpenCommandEvent value)
    {
        value.fpcDeepCopy(FOnOpenCommand);
    }
    
    public TSSHOpenSubsystemEvent getOnOpenSubsystem()
    {
        TSSHOpenSubsystemEvent result = new TSSHOpenSubsystemEvent();
        FOnOpenSubsystem.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenSubsystem(TSSHOpenSubsystemEvent value)
    {
        value.fpcDeepCopy(FOnOpenSubsystem);
    }
    
    public TSSHOpenClientForwardingEvent getOnOpenClientForwarding()
    {
        TSSHOpenClientForwardingEvent result = new TSSHOpenClientForwardingEvent();
        FOnOpenClientForwarding.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenClientForwarding(TSSHOpenClientForwardingEvent value)
    {
        value.fpcDeepCopy(FOnOpenClientForwarding);
    }
    
    public TSSHOpenServerForwardingEvent getOnOpenServerForwarding()
    {
        TSSHOpenServerForwardingEvent result = new TSSHOpenServerForwardingEvent();
        FOnOpenServerForwarding.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenServerForwarding(TSSHOpenServerForwardingEvent value)
    {
        value.fpcDeepCopy(FOnOpenServerForwarding);
    }
    
    public TSSHServerForwardingFailedEvent getOnServerForwardingFailed()
    {
        TSSHServerForwardingFailedEvent result = new TSSHServerForwardingFailedEvent();
        FOnServerForwardingFailed.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnServerForwardingFailed(TSSHServerForwardingFailedEvent value)
    {
        value.fpcDeepCopy(FOnServerForwardingFailed);
    }
    
    /**
     * Returns a new object filled from FOnServerForwardingRequest, following the same pattern as
     * the getters above.
     */
    public TSSHServerForwardingRequestEvent getOnServerForwardingRequest()
    {
        TSSHServerForwardingRequestEvent result = new TSSHServerForwardingRequestEvent();
        FOnServerForwardingRequest.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnServerForwardingRequest(TSSHServerForwardingRequestEvent value)
    {
        value.fpcDeepCopy(FOnServerForwardingRequest);
    }
    
    public TSSHServerForwardingCancelEvent getOnServerForwardingCancel()
    {
        TSSHServerForwardingCancelEvent result = new TSSHServerForwardingCancelEvent();
        FOnServerForwardingCancel.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnServerForwardingCancel(TSSHServerForwardingCancelEvent value)
    {
        value.fpcDeepCopy(FOnServerForwardingCancel);
    }
    
    public TSSHSpecialMessageEvent getOnSpecialMessageReceived()
    {
        TSSHSpecialMessageEvent result = new TSSHSpecialMessageEvent();
        FOnSpecialMessageReceived.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnSpecialMessageReceived(TSSHSpecialMessageEvent value)
    {
        value.fpcDeepCopy(FOnSpecialMessageReceived);
    }
    
    public TSSHKexInitReceivedEvent getOnKexInitReceived()
    {
        TSSHKexInitReceivedEvent result = new TSSHKexInitReceivedEvent();
        FOnKexInitReceived.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnKexInitReceived(TSSHKexInitReceivedEvent value)
    {
        value.fpcDeepCopy(FOnKexInitReceived);
    }
    
    public TSSHOpenConnectionEvent getOnOpenConnection()
    {
        TSSHOpenConnectionEvent result = new TSSHOpenConnectionEvent();
        FOnOpenConnection.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnOpenConnection(TSSHOpenConnectionEvent value)
    {
        value.fpcDeepCopy(FOnOpenConnection);
    }
    
    public TSSHCloseConnectionEvent getOnCloseConnection()
    {
        TSSHCloseConnectionEvent result = new TSSHCloseConnectionEvent();
        FOnCloseConnection.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnCloseConnection(TSSHCloseConnectionEvent value)
    {
        value.fpcDeepCopy(FOnCloseConnection);
    }
    
    /**
     * Returns a new TSSHErrorEvent filled from the stored field.
     */
    public TSSHErrorEvent getOnError()
    {
        TSSHErrorEvent result = new TSSHErrorEvent();
        FOnError.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnError(TSSHErrorEvent value)
    {
        value.fpcDeepCopy(FOnError);
    }
    
    public TSBSSHPublicKeyReceiveEvent getOnPubKeyReceive()
    {
        TSBSSHPublicKeyReceiveEvent result = new TSBSSHPublicKeyReceiveEvent();
        FOnPubKeyReceive.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyReceive(TSBSSHPublicKeyReceiveEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyReceive);
    }
    
    public TSBSSHPublicKeySendEvent getOnPubKeySend()
    {
        TSBSSHPublicKeySendEvent result = new TSBSSHPublicKeySendEvent();
        FOnPubKeySend.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeySend(TSBSSHPublicKeySendEvent value)
    {
        value.fpcDeepCopy(FOnPubKeySend);
    }
    
    /**
     * The open and close handlers use the plain TNotifyEvent type; both fields are created with
     * its no-argument constructor.
     */
    public TNotifyEvent getOnPubKeyClose()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnPubKeyClose.fpcDeepCopy(result);
        return result;
    }
    
    /**
     * A null value throws before FOnPubKeyClose is touched, because fpcDeepCopy is called on
     * value.
     */
    public void setOnPubKeyClose(TNotifyEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyClose);
    }
    
    public TSBSSHPublicKeyErrorEvent getOnPubKeyError()
    {
        TSBSSHPublicKeyErrorEvent result = new TSBSSHPublicKeyErrorEvent();
        FOnPubKeyError.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyError(TSBSSHPublicKeyErrorEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyError);
    }
    
    public TNotifyEvent getOnPubKeyOpen()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnPubKeyOpen.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyOpen(TNotifyEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyOpen);
    }
    
    public TSBSSHPublicKeyStatusEvent getOnPubKeyStatus()
    {
        TSBSSHPublicKeyStatusEvent result = new TSBSSHPublicKeyStatusEvent();
        FOnPubKeyStatus.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyStatus(TSBSSHPublicKeyStatusEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyStatus);
    }
    
    public TSBSSHPublicKeyAddEvent getOnPubKeyAdd()
    {
        TSBSSHPublicKeyAddEvent result = new TSBSSHPublicKeyAddEvent();
        FOnPubKeyAdd.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyAdd(TSBSSHPublicKeyAddEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyAdd);
    }
    
    public TSBSSHPublicKeyRemoveEvent getOnPubKeyRemove()
    {
        TSBSSHPublicKeyRemoveEvent result = new TSBSSHPublicKeyRemoveEvent();
        FOnPubKeyRemove.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyRemove(TSBSSHPublicKeyRemoveEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyRemove);
    }
    
    /**
     * Same copy-out pattern as the other event getters, applied to FOnPubKeyList.
     */
    public TSBSSHPublicKeyListEvent getOnPubKeyList()
    {
        TSBSSHPublicKeyListEvent result = new TSBSSHPublicKeyListEvent();
        FOnPubKeyList.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyList(TSBSSHPublicKeyListEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyList);
    }
    
    public TSBSSHPublicKeyListAttributesEvent getOnPubKeyListAttributes()
    {
        TSBSSHPublicKeyListAttributesEvent result = new TSBSSHPublicKeyListAttributesEvent();
        FOnPubKeyListAttributes.fpcDeepCopy(result);
        return result;
    }
    
    public void setOnPubKeyListAttributes(TSBSSHPublicKeyListAttributesEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyListAttributes);
    }
    
    public TSBSSHPublicKeyAttrubuteSupportedEvent getOnPubKeyAttributeSupported()
    {
        TSBSSHPublicKeyAttrubuteSupportedEvent result = new TSBSSHPublicKeyAttrubuteSupportedEvent();
        FOnPubKeyAttributeSupported.fpcDeepCopy(result);
        return result;
    }
    
    /**
     * Last of the handler setters: value must not be null, and FOnPubKeyAttributeSupported is only
     * the target of fpcDeepCopy.
     */
    public void setOnPubKeyAttributeSupported(TSBSSHPublicKeyAttrubuteSupportedEvent value)
    {
        value.fpcDeepCopy(FOnPubKeyAttributeSupported);
    }
    
    
}
