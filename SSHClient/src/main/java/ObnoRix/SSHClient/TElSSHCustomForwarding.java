/*
 * Keeps every setting an SSH port-forwarding client uses (server address, SOCKS or web-tunnel
 * proxy, algorithm tables, authentication, window sizes and tunnels) and runs the connection
 * through a session object that a subclass supplies from createSession. open() starts that session
 * as a self-freeing thread, and close() marks it for shutdown and spins until the session calls
 * onSessionTerminate, which clears FSession. Callbacks from the session come back through the
 * protected do* methods, which pass this component, not the session, to the user's handlers. While
 * FSession is non-null, several getters read back from the live client and several setters push
 * their new value to it. The tunnel list is owned here: tunnel 0 backs the single-tunnel
 * convenience properties, and Destroy closes the session before it frees tunnels and the other
 * owned objects.
 */
package ObnoRix.SSHClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElThread;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHCustomKeyStorage;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSBSSHAuthOrder;
import ObnoRix.SSHCommon.TSSHAuthenticationAttemptEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationFailedEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationKeyboardEvent;
import ObnoRix.SSHCommon.TSSHAuthenticationStartEvent;
import ObnoRix.SSHCommon.TSSHBannerEvent;
import ObnoRix.SSHCommon.TSSHDataEvent;
import ObnoRix.SSHCommon.TSSHErrorEvent;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;
import ObnoRix.SSHCommon.TSSHKeyValidateEvent;
import ObnoRix.SSHCommon.TSSHPasswordChangeRequestEvent;
import ObnoRix.SSHCommon.TSSHPrivateKeyNeededEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Base for SSH forwarding components. It holds connection, proxy, algorithm, authentication and
 * tunnel settings, and runs the connection on a session thread obtained from createSession. A
 * setting changed while connected reaches the running session only where its setter forwards it to
 * FSession; other settings take effect on the next open.
 */
public class TElSSHCustomForwarding extends TSBBaseObject
{
    /**
     * Kept at zero or above: setSocketTimeout ignores negative values, and the constructor starts
     * it at 0.
     */
    int FSocketTimeout;
    int FSocksAuthentication;
    String FSocksPassword;
    int FSocksPort;
    boolean FSocksResolveAddress;
    String FSocksServer;
    String FSocksUserCode;
    int FSocksVersion;
    /**
     * setUseSocks and setUseWebTunneling keep this flag and FUseWebTunneling from both being true
     * when they are changed through those setters.
     */
    boolean FUseSocks;
    boolean FSocksUseIPv6;
    boolean FUseWebTunneling;
    String FWebTunnelAddress;
    int FWebTunnelAuthentication;
    String FWebTunnelPassword;
    int FWebTunnelPort;
    String FWebTunnelUserId;
    /**
     * Created in the constructor and freed in Destroy. The getter returns this owned list itself,
     * so callers change the headers in place rather than replacing the list.
     */
    TElStringList FWebTunnelRequestHeaders;
    /**
     * Owned like the request headers: created with a null argument in the constructor, returned as
     * is by the getter, and freed in Destroy.
     */
    TElSocketSettings FSocketSettings;
    /**
     * setupSSHProperties sets the default; setAuthenticationTypes stores any value without
     * checking it.
     */
    int FAuthenticationTypes;
    short FVersions;
    String FUsername;
    String FPassword;
    String FClientHostname;
    String FClientUsername;
    String FSoftwareName;
    boolean FForceCompression;
    int FCompressionLevel;
    /**
     * Stored only. The setter does not reach a running session, so a new address applies from the
     * next open.
     */
    String FAddress;
    int FPort;
    boolean FUseIPv6;
    /**
     * Owned and never replaced after construction: setDNS copies into it with assign, and Destroy
     * frees it.
     */
    TElDNSSettings FDNS;
    TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
    TSBDNSKeyValidateEvent FOnDNSKeyValidate;
    TSBDNSResolveEvent FOnDNSResolve;
    TSSHErrorEvent FOnDNSError;
    /**
     * Starts at 1 from the constructor. setAuthAttempts also pushes a new value into a running
     * session.
     */
    int FAuthAttempts;
    /**
     * The five enable tables get their lengths (37, 3, 19, 21 and 20) in the constructor. Every
     * accessor indexes them with the short index read as unsigned.
     */
    boolean[] FEncryptionAlgorithms;
    boolean[] FCompressionAlgorithms;
    boolean[] FMacAlgorithms;
    boolean[] FPublicKeyAlgorithms;
    boolean[] FKexAlgorithms;
    /**
     * Priority tables run parallel to the enable tables and have the same lengths.
     * setupSSHProperties sets the slots its loops reach to 0.
     */
    int[] FEncryptionAlgorithmPriorities;
    int[] FCompressionAlgorithmPriorities;
    int[] FMACAlgorithmPriorities;
    int[] FKexAlgorithmPriorities;
    int[] FPublicKeyAlgorithmPriorities;
    /**
     * Not owned: set by reference and never freed here.
     */
    TElSSHCustomKeyStorage FKeyStorage;
    boolean FCloseIfNoActiveTunnels;
    boolean FUseUTF8;
    /**
     * This and FKbdIntInstruction are refreshed from the session just before each
     * keyboard-interactive handler call, so they hold the latest prompt's values.
     */
    String FKbdIntName;
    String FKbdIntInstruction;
    boolean FRequestPasswordChange;
    boolean FAutoAdjustPriority;
    /**
     * Not owned. open() needs either this store or an OnKeyValidate handler, and a changed
     * reference is also pushed to a live client.
     */
    TElSSHCustomKeyStorage FTrustedKeys;
    TElCustomCryptoProviderManager FCryptoProviderManager;
    /**
     * Owned key object. open() clears it before each new session, Destroy frees it, and
     * getServerKey hands out this same object.
     */
    TElSSHKey FServerKey;
    int FInactivityPeriod;
    protected boolean FActive;
    protected boolean FOnCloseRaised;
    protected int FErrorCode;
    protected TSSHAuthenticationFailedEvent FOnAuthenticationFailed;
    protected TSSHAuthenticationKeyboardEvent FOnAuthenticationKeyboard;
    protected TNotifyEvent FOnAuthenticationSuccess;
    protected TSSHAuthenticationStartEvent FOnAuthenticationStart;
    protected TSSHAuthenticationAttemptEvent FOnAuthenticationAttempt;
    protected TSSHBannerEvent FOnBanner;
    protected TSSHErrorEvent FOnError;
    protected TSSHKeyValidateEvent FOnKeyValidate;
    protected TSSHDataEvent FOnDebugData;
    protected TSBSSHConnectionEvent FOnConnectionOpen;
    protected TSBSSHConnectionEvent FOnConnectionClose;
    protected TSBSSHConnectionEvent FOnConnectionChange;
    protected TSBSSHConnectionErrorEvent FOnConnectionError;
    protected TSBSSHConnectionEvent FOnConnectionWork;
    protected TNotifyEvent FOnConnectionsRefresh;
    protected TNotifyEvent FOnOpen;
    protected TNotifyEvent FOnClose;
    protected TSSHPrivateKeyNeededEvent FOnPrivateKeyNeeded;
    protected TNotifyEvent FOnCiphersNegotiated;
    protected TSBSSHTunnelEvent FOnTunnelOpen;
    protected TSBSSHTunnelEvent FOnTunnelClose;
    protected TSSHPasswordChangeRequestEvent FOnPasswordChangeRequest;
    protected TSSHKexInitReceivedEvent FOnKexInitReceived;
    protected TSBSSHBeforeConnectingEvent FOnBeforeConnecting;
    /**
     * This class only reads the negotiated-result fields below through getters and never assigns
     * them. Until something does, their getters return 0 for numbers and null for strings.
     */
    protected String FServerSoftwareName;
    protected short FVersion;
    protected String FServerCloseReason;
    protected short FEncryptionAlgorithmSC;
    protected short FEncryptionAlgorithmCS;
    protected short FCompressionAlgorithmSC;
    protected short FCompressionAlgorithmCS;
    protected short FMacAlgorithmSC;
    protected short FMacAlgorithmCS;
    protected short FKexAlgorithm;
    protected short FPublicKeyAlgorithm;
    protected String FErrorString;
    /**
     * Non-null from the moment open() assigns it until onSessionTerminate clears it. The
     * live-client branches throughout the class test this reference first.
     */
    protected TElSSHForwardingSession FSession;
    protected boolean FSynchronizeGUI;
    /**
     * The constructor sets sfpNormal. Like the other plain fields, it is stored only.
     */
    protected TSBSSHForwardingPriority FPriority;
    protected int FSessionTimeout;
    protected TElSSHForwardingIntercept FIntercept;
    protected boolean FAutoAdjustCiphers;
    protected TSBSSHAuthOrder FSSHAuthOrder;
    /**
     * Five slots after construction. Each auth-type flag maps to a slot by the position of its
     * highest set bit, not by the flag's value.
     */
    protected int[] FAuthTypePriorities;
    /**
     * Owned list of TElSSHForwardingTunnel objects. clearTunnels frees each entry before Destroy
     * frees the list.
     */
    protected ArrayList FTunnels;
    protected int FKeepAlivePeriod;
    protected int FGlobalKeepAlivePeriod;
    /**
     * The three sizes below get defaults in setupSSHProperties. Their getters refresh them from
     * the live client while a session exists.
     */
    protected int FDefaultWindowSize;
    protected int FMinWindowSize;
    protected int FMaxSSHPacketSize;
    protected TSBSSHCertAuthMode FCertAuthMode;
    /**
     * Defaults to true. It is copied into the session only when a close call runs, so changing it
     * affects later closes.
     */
    protected boolean FFlushCachedDataOnClose;
    /**
     * These two limits are stored here and pushed to the session socket when one exists at the
     * moment of setting.
     */
    protected int FIncomingSpeedLimit;
    protected int FOutgoingSpeedLimit;
    protected boolean FEstablishShellChannel;
    protected boolean FObfuscateHandshake;
    protected String FObfuscationPassword;
    protected boolean FDestUseDNS;
    protected boolean FKnockedToOpen;
    /**
     * Not owned: stored by reference and not freed in Destroy.
     */
    protected TElPortKnock FPortKnock;
    
    /**
     * Each do* method forwards to the user handler only when one is assigned, meaning method.code
     * is non-null. The handler receives this component as sender, not the session that raised the
     * event.
     */
    protected final void doAuthenticationFailed(TObject sender, int authenticationType)
    {
        if (FOnAuthenticationFailed.method.code != null) {
            FOnAuthenticationFailed.invoke(this, authenticationType);
        }
    }
    
    /**
     * Must run while a session exists, since it reads the prompt name and instruction from
     * FSession. The prompts and responses lists are passed through as the same objects, so
     * whatever the handler adds to responses reaches the caller.
     */
    protected final void doAuthenticationKeyboard(TObject sender, TElStringList prompts, 
            boolean[] echo, TElStringList responses)
    {
        // The handler works on a fresh array. Changes it makes to echo never reach the caller's
        // array.
        boolean[] lEcho = new boolean[(echo != null ?  echo.length : 0)];
        system.fpc_copy_shallow_array(echo, lEcho, -1, -1);
        echo = lEcho;
        // The session's name and instruction are taken before the handler runs. This way
        // getKbdIntName and getKbdIntInstruction return this prompt's values while the handler
        // executes.
        FKbdIntName = FSession.FKbdIntName;
        FKbdIntInstruction = FSession.FKbdIntInstruction;
        if (FOnAuthenticationKeyboard.method.code != null) {
            FOnAuthenticationKeyboard.invoke(this, prompts, echo, responses);
        }
    }
    
    protected final void doAuthenticationSuccess(TObject sender)
    {
        if (FOnAuthenticationSuccess.method.code != null) {
            FOnAuthenticationSuccess.invoke(this);
        }
    }
    
    protected final void doError(TObject sender, int errorCode)
    {
        if (FOnError.method.code != null) {
            FOnError.invoke(this, errorCode);
        }
    }
    
    /**
     * The validate holder is shared with the caller, so the handler's verdict travels back through
     * it. With no handler assigned, the holder keeps whatever value the caller put in it.
     */
    protected final void doKeyValidate(TObject sender, TElSSHKey serverKey, 
            TSBBoolean validate)
    {
        if (FOnKeyValidate.method.code != null) {
            FOnKeyValidate.invoke(this, serverKey, validate);
        }
    }
    
    /**
     * The text and language arrays go to the handler as the same arrays, without copying or
     * decoding.
     */
    protected final void doBanner(TObject sender, byte[] text, byte[] language)
    {
        if (FOnBanner.method.code != null) {
            FOnBanner.invoke(this, text, language);
        }
    }
    
    /**
     * The handler gets a one-element holder, and whatever it puts there is copied back into
     * key[0]. That is the only way a key reaches the caller. Without a handler key[0] is left as
     * it was.
     */
    protected final void doDNSKeyNeeded(TObject sender, String owner, 
            short keyTag, byte algorithm, TElDNSPublicKeyRecord[] key, TSBBoolean releaseKey)
    {
        // Masking widens the tag to unsigned 0..65535, and the cast back to short below restores
        // the same bits. The handler therefore sees the tag unchanged; for example, 65535 becomes
        // -1 again as a short.
        int lKeyTag = keyTag & 65535;
        // Same round trip as the key tag. The algorithm byte is widened to 0..255 and narrowed
        // back, so for example byte -1 becomes 255 and then -1 again.
        short lAlgorithm = (short)(algorithm & ((short)255));
        if (FOnDNSKeyNeeded.method.code != null) {
            TElDNSPublicKeyRecord[] keyHolder = new TElDNSPublicKeyRecord[1];
            // The holder starts with the caller's current key, so a handler that leaves it
            // untouched hands back the same record.
            keyHolder[0] = key[0];
            FOnDNSKeyNeeded.invoke(this, owner, (short)lKeyTag, (byte) lAlgorithm, keyHolder, releaseKey);
            // Runs only when a handler exists. Without one, key[0] is not touched at all, not even
            // reset to null.
            key[0] = keyHolder[0];
        }
    }
    
    /**
     * valid is the caller's holder, and the handler writes its decision into it. Without a handler
     * it is left as the caller set it.
     */
    protected final void doDNSKeyValidate(TObject sender, TElDNSPublicKeyRecord key, 
            TSBBoolean valid)
    {
        if (FOnDNSKeyValidate.method.code != null) {
            FOnDNSKeyValidate.invoke(this, key, valid);
        }
    }
    
    protected final void doDNSResolve(TObject sender, String domainName, 
            TElDNSResourceRecordSet recordSet, int resolveResult, byte securityStatus)
    {
        // Masking to 0..255 and casting back to byte restores the same bits, so the handler
        // receives the status unchanged.
        short lSecurityStatus = (short)(securityStatus & ((short)255));
        if (FOnDNSResolve.method.code != null) {
            FOnDNSResolve.invoke(this, domainName, recordSet, resolveResult, 
                (byte)lSecurityStatus);
        }
    }
    
    protected final void doPrivateKeyNeeded(TObject sender, TElSSHKey key, 
            TSBBoolean skip)
    {
        // With no handler assigned, skip is forced to true, so the key is skipped rather than left
        // to whatever the caller preset.
        if (FOnPrivateKeyNeeded.method.code == null) {
            // fpcDeepCopy writes true into the caller's existing holder instead of replacing the
            // reference. That is the only way the caller can see the forced value.
            TSBBoolean.assign(true).fpcDeepCopy(skip);
        } else {
            // With a handler, skip is left to the handler. Whatever it writes, or the caller's
            // preset if it writes nothing, decides whether the key is skipped.
            FOnPrivateKeyNeeded.invoke(this, key, skip);
        }
    }
    
    public final TElSSHCustomKeyStorage getKeyStorage()
    {
        TElSSHCustomKeyStorage result = null;
        result = FKeyStorage;
        return result;
    }
    
    public final void setKeyStorage(TElSSHCustomKeyStorage Value)
    {
        // The reference is stored as given and is not freed in Destroy.
        FKeyStorage = Value;
    }
    
    /**
     * Setting the current value again does nothing. A negative value is ignored too, so from 30 a
     * call with -5 leaves 30, while a call with 0 stores 0.
     */
    public final void setSocketTimeout(int Value)
    {
        if (FSocketTimeout != Value)
        {
            if (Value >= 0) {
                FSocketTimeout = Value;
            }
        }
    }
    
    /**
     * SOCKS and web tunneling exclude each other: enabling one turns the other off. The mutual
     * calls stop after one step because the nested call passes false.
     */
    public final void setUseSocks(boolean Value)
    {
        FUseSocks = Value;
        if (Value) {
            // Example: with web tunneling on, setUseSocks(true) calls setUseWebTunneling(false),
            // which clears that flag and, because its argument is false, calls nothing further.
            this.setUseWebTunneling(false);
        }
    }
    
    public final void setUseWebTunneling(boolean Value)
    {
        FUseWebTunneling = Value;
        if (Value) {
            this.setUseSocks(false);
        }
    }
    
    /**
     * Returns null in this class. open() calls it, marks the result free-on-terminate and resumes
     * it, so an override must return a new session thread that has not yet been resumed.
     */
    protected TElSSHForwardingSession createSession()
    {
        TElSSHForwardingSession result = null;
        result = null;
        return result;
    }
    
    /**
     * Each loop enables every index from 0 through its bound inclusive, with priority 0. A bound
     * must stay below the array length set in the constructor (36 for 37 encryption slots),
     * otherwise the setter throws. This method must therefore run after those arrays exist.
     */
    protected final void setupSSHProperties()
    {
        int i = 0;
        // Starting at -1 lets the increment at the top of the do-while make 0 the first index
        // handled. The enclosing while(true) with break runs the do-while exactly once.
        i--;
        while (true) {
            do {
                i++;
                this.setEncryptionAlgorithm((short)i, true);
                this.setEncryptionAlgorithmPriority((short)i, 0);
            } while (!(i >= 36));
            break;
        };
        i = 0;
        i--;
        while (true) {
            do {
                i++;
                this.setCompressionAlgorithm((short)i, true);
                this.setCompressionAlgorithmPriority((short)i, 0);
            } while (!(i >= 2));
            break;
        };
        i = 0;
        i--;
        while (true) {
            do {
                i++;
                this.setMACAlgorithm((short)i, true);
                this.setMACAlgorithmPriority((short)i, 0);
            } while (!(i >= 18));
            break;
        };
        i = 0;
        i--;
        while (true) {
            do {
                i++;
                this.setPublicKeyAlgorithm((short)i, true);
                this.setPublicKeyAlgorithmPriority((short)i, 0);
            } while (!(i >= 20));
            break;
        };
        i = 0;
        i--;
        while (true) {
            do {
                i++;
                this.setKexAlgorithm((short)i, true);
                this.setKexAlgorithmPriority((short)i, 0);
            } while (!(i >= 3));
            break;
        };
        // These assignments run on every call. Calling setupSSHProperties again after construction
        // resets the authentication types, software name, versions and auth order, as well as the
        // algorithm flags above.
        FAuthenticationTypes = 22;
        FSoftwareName = "ObnoRix.9";
        FVersions = 2;
        FSSHAuthOrder = TSBSSHAuthOrder.aoDefault;
        // When called from the constructor this array is still null, so high is -1 and the loop is
        // skipped.
        int high = (FAuthTypePriorities != null ? FAuthTypePriorities.length : 0) - 1;
        i = 0;
        // On a later call the table has five slots, so slots 0 through 4 are reset to priority 0.
        // During construction this branch is skipped.
        if (high >= i) {
            i--;
            while (true) {
                i++;
                FAuthTypePriorities[i] = 0;
                if (i >= high) {
                    break;
                }
            }
        }
        // 2 * 1024 = 2048 bytes.
        FMinWindowSize = 2 * 1024;
        // 2 * 1024000 = 2,048,000 bytes, slightly less than 2 * 1024 * 1024 = 2,097,152.
        FDefaultWindowSize = 2 * 1024000;
        // 256 * 1024 = 262,144 bytes.
        FMaxSSHPacketSize = 256 * 1024;
        // Later values come from setCertAuthMode, and while connected getCertAuthMode reads them
        // back from the client.
        FCertAuthMode = TSBSSHCertAuthMode.camAuto;
        FObfuscateHandshake = false;
        FObfuscationPassword = "";
    }
    
    /**
     * Clearing the reference ends the wait loop in close() and makes open() accept a new call.
     */
    protected final void onSessionTerminate(TObject sender)
    {
        FSession = null;
    }
    
    /**
     * Empty hook. Several public methods pair it with publicMethodEnd in try/finally, so an
     * override of the end hook runs even when the method body throws.
     */
    protected final void publicMethodStart()
    {
    }
    
    protected final void publicMethodEnd()
    {
    }
    
    /**
     * Without a session there are no connections, so any index throws EElSSHForwardingError with
     * the index in the message.
     */
    protected final TElSSHForwardedConnection getConnection(int index)
    {
        TElSSHForwardedConnection result = null;
        Object[] args;
        if (FSession == null)
        {
            args = new Object[1];
            args[0] = index;
            throw new EElSSHForwardingError("Index out of bounds (%d)", args);
        }
        // The index is not checked here. The list entry is cast to TElSSHForwardedConnection, so
        // the session's list must hold only that type.
        result = (TElSSHForwardedConnection) FSession.FConnections.getItem(index);
        return result;
    }
    
    /**
     * Returns 0 when no session exists, so loops over getConnection run zero times.
     */
    protected final int getConnectionCount()
    {
        int result = 0;
        if (FSession == null) {
            result = 0;
        } else {
            // Reads the live count at each call, so it can change between calls as the session
            // thread adds or removes connections.
            result = FSession.FConnections.getCount();
        }
        return result;
    }
    
    /**
     * True from open until the session thread calls onSessionTerminate. That includes a session
     * still shutting down after close(false).
     */
    public final boolean getActive()
    {
        boolean result = false;
        if (FSession == null) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
    
    /**
     * Stored for later sessions and applied immediately when a socket already exists.
     */
    public final void setIncomingSpeedLimit(int newValue)
    {
        FIncomingSpeedLimit = newValue;
        if ((FSession != null) && (FSession.FSocket != null)) {
            FSession.FSocket.setIncomingSpeedLimit(newValue);
        }
    }
    
    /**
     * Stored for later sessions and applied immediately when a socket already exists.
     */
    public final void setOutgoingSpeedLimit(int newValue)
    {
        FOutgoingSpeedLimit = newValue;
        if ((FSession != null) && (FSession.FSocket != null)) {
            FSession.FSocket.setOutgoingSpeedLimit(newValue);
        }
    }
    
    public final void setIntercept(TElSSHForwardingIntercept newValue)
    {
        // Assigns only when the reference differs. Since nothing else happens on a change, setting
        // the same intercept again has the same effect as setting it once.
        if (FIntercept != newValue) {
            FIntercept = newValue;
        }
    }
    
    public final int getTunnelCount()
    {
        int result = 0;
        // Includes tunnel 0 when one of the single-tunnel getters or setters created it
        // implicitly.
        result = FTunnels.getCount();
        return result;
    }
    
    /**
     * The single-tunnel properties act on tunnel 0 and create it on first use. Even the getters
     * create it, so reading one makes getTunnelCount return at least 1.
     */
    public final void setDestHost(String Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setDestHost(Value);
    }
    
    public final String getDestHost()
    {
        String result = "";
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getDestHost();
        return result;
    }
    
    public final void setDestPort(int Value)
    {
        // Same implicit creation as setDestHost. Setting the port on a component with no tunnels
        // adds tunnel 0 first.
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setDestPort(Value);
    }
    
    public final int getDestPort()
    {
        int result = 0;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getDestPort();
        return result;
    }
    
    public final void setForwardedHost(String Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setForwardedHost(Value);
    }
    
    public final String getForwardedHost()
    {
        String result = "";
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getForwardedHost();
        return result;
    }
    
    public final void setForwardedPort(int Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setForwardedPort(Value);
    }
    
    public final int getForwardedPort()
    {
        int result = 0;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getForwardedPort();
        return result;
    }
    
    public final int getBoundPort()
    {
        int result = 0;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        // Like the other single-tunnel getters, this creates tunnel 0 when the list is empty. On a
        // fresh component it returns whatever a new tunnel reports as its bound port.
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getBoundPort();
        return result;
    }
    
    public final int getSocketReadBufSize()
    {
        int result = 0;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getSocketReadBufSize();
        return result;
    }
    
    public final void setSocketReadBufSize(int Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setSocketReadBufSize(Value);
    }
    
    public final int getSocketWriteBufSize()
    {
        int result = 0;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getSocketWriteBufSize();
        return result;
    }
    
    public final void setSocketWriteBufSize(int Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setSocketWriteBufSize(Value);
    }
    
    public final int getMaxCacheSize()
    {
        int result = 0;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getMaxCacheSize();
        return result;
    }
    
    public final void setMaxCacheSize(int Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setMaxCacheSize(Value);
    }
    
    /**
     * Kept for the next session and forwarded to a running one.
     */
    public final void setAuthAttempts(int Value)
    {
        FAuthAttempts = Value;
        if (FSession != null) {
            FSession.setAuthAttempts(Value);
        }
    }
    
    public final void setUsername(String Value)
    {
        // Stored only. Unlike setAuthAttempts, a running session is not updated, so a new username
        // applies from the next open.
        FUsername = Value;
    }
    
    public final void setPassword(String Value)
    {
        // Stored only, like the username. A running session keeps the password it started with.
        FPassword = Value;
    }
    
    /**
     * Kept for the next session and forwarded to a running one.
     */
    public final void setSSHAuthOrder(TSBSSHAuthOrder Value)
    {
        FSSHAuthOrder = Value;
        if (FSession != null) {
            // FClient is used without a null check, so whenever FSession is set, the session's
            // client must already exist.
            FSession.FClient.setSSHAuthOrder(Value);
        }
    }
    
    /**
     * Pushed to a live client only when the reference actually changes; setting the same store
     * again does nothing.
     */
    public final void setTrustedKeys(TElSSHCustomKeyStorage Value)
    {
        if (FTrustedKeys != Value) {
            FTrustedKeys = Value;
            if (FSession != null) {
                ((TElSSHClass)FSession.FClient).setTrustedKeys(Value);
            }
        }
    }
    
    /**
     * Same rule as setTrustedKeys: only a changed reference reaches the live client.
     */
    public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
    {
        if (FCryptoProviderManager != Value) {
            FCryptoProviderManager = Value;
            if (FSession != null) {
                ((TElSSHClass)FSession.FClient).setCryptoProviderManager(Value);
            }
        }
    }
    
    /**
     * While connected the value is refreshed from the live client, so it reports what the session
     * actually uses. The matching setter writes both the field and the client.
     */
    public final int getDefaultWindowSize()
    {
        int result = 0;
        if (FSession != null) {
            FDefaultWindowSize = FSession.FClient.getDefaultWindowSize();
        }
        result = FDefaultWindowSize;
        return result;
    }
    
    /**
     * Stored for the next session, and also applied to the live client if one exists.
     */
    public final void setDefaultWindowSize(int Value)
    {
        FDefaultWindowSize = Value;
        if (FSession != null) {
            FSession.FClient.setDefaultWindowSize(Value);
        }
    }
    
    public final int getMinWindowSize()
    {
        int result = 0;
        if (FSession != null) {
            // Same live refresh as getDefaultWindowSize: the stored field is overwritten with the
            // client's current minimum while connected.
            FMinWindowSize = FSession.FClient.getMinWindowSize();
        }
        result = FMinWindowSize;
        return result;
    }
    
    public final void setMinWindowSize(int Value)
    {
        // Kept for the next session and also applied to the live client when one exists.
        FMinWindowSize = Value;
        if (FSession != null) {
            FSession.FClient.setMinWindowSize(Value);
        }
    }
    
    public final int getMaxSSHPacketSize()
    {
        int result = 0;
        if (FSession != null) {
            // Overwrites the stored size with the live client's value, so after a session ends
            // this getter still returns the last value read.
            FMaxSSHPacketSize = FSession.FClient.getMaxSSHPacketSize();
        }
        result = FMaxSSHPacketSize;
        return result;
    }
    
    public final void setMaxSSHPacketSize(int Value)
    {
        // With no session only the field changes; the next session starts from it.
        FMaxSSHPacketSize = Value;
        if (FSession != null) {
            FSession.FClient.setMaxSSHPacketSize(Value);
        }
    }
    
    /**
     * Returns 0 without a session. Totals are not kept after the session reference is cleared.
     */
    public final long getTotalBytesSent()
    {
        long result = 0;
        if (FSession == null) {
            result = 0;
        } else {
            // The cast to TElSSHClass is needed because the totals are read through that type
            // rather than through the session's own client reference type.
            result = ((TElSSHClass)FSession.FClient).getTotalBytesSent();
        }
        return result;
    }
    
    public final long getTotalBytesReceived()
    {
        long result = 0;
        if (FSession == null) {
            result = 0;
        } else {
            result = ((TElSSHClass)FSession.FClient).getTotalBytesReceived();
        }
        return result;
    }
    
    /**
     * Refreshed from the live client while connected; otherwise returns the stored mode.
     */
    public final TSBSSHCertAuthMode getCertAuthMode()
    {
        TSBSSHCertAuthMode result = TSBSSHCertAuthMode.camAuto;
        if (FSession != null) {
            // The stored field takes the client's value, so after disconnecting it keeps the last
            // mode read from the live client.
            FCertAuthMode = FSession.FClient.getCertAuthMode();
        }
        result = FCertAuthMode;
        return result;
    }
    
    public final void setCertAuthMode(TSBSSHCertAuthMode Value)
    {
        FCertAuthMode = Value;
        if (FSession != null) {
            // Written to the field and, when a session exists, to its client as well.
            FSession.FClient.setCertAuthMode(Value);
        }
    }
    
    /**
     * False until a session has created its socket.
     */
    public final boolean getUsingIPv6()
    {
        boolean result = false;
        this.publicMethodStart();
        try {
            result = false;
            // Both references are checked because a session can exist before it has created its
            // socket.
            if ((FSession != null) && (FSession.FSocket != null)) {
                result = FSession.FSocket.getUsingIPv6();
            }
        } finally {
            this.publicMethodEnd();
        }
        return result;
    }
    
    /**
     * Returns tunnel 0's configured IPv6 choice. The Using variants below report instead what the
     * tunnel itself says it uses.
     */
    protected boolean getDestUseIPv6()
    {
        boolean result = false;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getDestUseIPv6();
        return result;
    }
    
    /**
     * Both getDestUsingIPv6 and getForwardedUsingIPv6 read tunnel 0's getUsingIPv6, so they always
     * return the same value.
     */
    protected boolean getDestUsingIPv6()
    {
        boolean result = false;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getUsingIPv6();
        return result;
    }
    
    protected boolean getForwardedUseIPv6()
    {
        boolean result = false;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getForwardedUseIPv6();
        return result;
    }
    
    protected boolean getForwardedUsingIPv6()
    {
        boolean result = false;
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        result = ((TElSSHForwardingTunnel)FTunnels.getItem(0)).getUsingIPv6();
        return result;
    }
    
    /**
     * Creates tunnel 0 if needed, then changes only that tunnel's destination setting.
     */
    protected void setDestUseIPv6(boolean Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setDestUseIPv6(Value);
    }
    
    protected void setForwardedUseIPv6(boolean Value)
    {
        if (FTunnels.getCount() == 0) {
            FTunnels.add(new TElSSHForwardingTunnel(this));
        }
        ((TElSSHForwardingTunnel)FTunnels.getItem(0)).setForwardedUseIPv6(Value);
    }
    
    /**
     * The owned FDNS object is kept; Value is passed to its assign rather than stored, and FDNS is
     * freed in Destroy.
     */
    public final void setDNS(TElDNSSettings Value)
    {
        FDNS.assign(Value);
    }
    
    /**
     * The reference is stored as given and is not freed in Destroy.
     */
    public final void setPortKnock(TElPortKnock Value)
    {
        FPortKnock = Value;
    }
    
    /**
     * The short index is read as unsigned, so (short)-1 becomes 65535 and falls outside every
     * array here, throwing ArrayIndexOutOfBoundsException. Valid indexes run from 0 to the array
     * length set in the constructor minus one. The same rule holds for all the algorithm and
     * priority accessors below.
     */
    public final boolean getEncryptionAlgorithm(short index)
    {
        boolean result = false;
        // Reads only the local table, even while connected. No accessor here asks the live client
        // for an algorithm flag.
        result = FEncryptionAlgorithms[index & 65535];
        return result;
    }
    
    public final void setEncryptionAlgorithm(short index, boolean newValue)
    {
        // Writes only the local table. A running session is not told, so new choices take effect
        // when the next session reads them.
        FEncryptionAlgorithms[index & 65535] = newValue;
    }
    
    public final boolean getCompressionAlgorithm(short index)
    {
        boolean result = false;
        result = FCompressionAlgorithms[index & 65535];
        return result;
    }
    
    public final void setCompressionAlgorithm(short index, boolean newValue)
    {
        FCompressionAlgorithms[index & 65535] = newValue;
    }
    
    public final boolean getMACAlgorithm(short index)
    {
        boolean result = false;
        result = FMacAlgorithms[index & 65535];
        return result;
    }
    
    public final void setMACAlgorithm(short index, boolean newValue)
    {
        FMacAlgorithms[index & 65535] = newValue;
    }
    
    public final boolean getKexAlgorithm(short index)
    {
        boolean result = false;
        result = FKexAlgorithms[index & 65535];
        return result;
    }
    
    /**
     * The overload without arguments returns the stored FKexAlgorithm value, a single short, not
     * an entry of the enable table.
     */
    public final short getKexAlgorithm()
    {
        short result = 0;
        result = FKexAlgorithm;
        return result;
    }
    
    public final void setKexAlgorithm(short index, boolean newValue)
    {
        FKexAlgorithms[index & 65535] = newValue;
    }
    
    public final boolean getPublicKeyAlgorithm(short index)
    {
        boolean result = false;
        result = FPublicKeyAlgorithms[index & 65535];
        return result;
    }
    
    /**
     * Like the kex overload, this returns the stored FPublicKeyAlgorithm value, not an entry of
     * the enable table.
     */
    public final short getPublicKeyAlgorithm()
    {
        short result = 0;
        result = FPublicKeyAlgorithm;
        return result;
    }
    
    public final void setPublicKeyAlgorithm(short index, boolean newValue)
    {
        FPublicKeyAlgorithms[index & 65535] = newValue;
    }
    
    /**
     * With no session this reads the local table. Once connected it asks the live client instead,
     * so any change made on the client side shows up here.
     */
    public final int getAuthTypePriority(int index)
    {
        int result = 0;
        int idx = 0;
        if (FSession == null)
        {
            idx = 0;
            // Maps a single-bit flag to its array slot by counting right shifts: 1 maps to 0, 2 to
            // 1, 16 to 4. A value with several bits set uses its highest bit, so 6 maps to 2. Zero
            // and negative values map to slot 0, and flags above 16 land past the five slots.
            int _index = index;
            while (_index > 1) {
                _index = _index >>> 1;
                idx++;
            }
            // A missing table counts as length 0, so any index then returns 0.
            if ((FAuthTypePriorities != null ? FAuthTypePriorities.length : 0) <= idx) {
                result = 0;
            } else {
                result = FAuthTypePriorities[idx];
            }
        } else {
            // While connected the raw flag goes to the client unchanged, with no shift mapping and
            // no five-slot limit.
            result = FSession.FClient.getAuthTypePriority(index);
        }
        return result;
    }
    
    /**
     * The raw flag goes to the live client first, then is mirrored locally so a later session
     * starts with it. A flag past 16 still reaches the client but is not stored locally.
     */
    public final void setAuthTypePriority(int index, int newValue)
    {
        int idx = 0;
        if (FSession != null) {
            FSession.FClient.setAuthTypePriorities(index, newValue);
        }
        idx = 0;
        int _index = index;
        while (_index > 1) {
            _index = _index >>> 1;
            idx++;
        }
        // Example: setAuthTypePriority(8, 3) shifts 8 down three times, so idx is 3 and slot 3
        // gets 3. A flag of 32 gives idx 5, which is not below the length of 5, so nothing is
        // stored.
        if ((FAuthTypePriorities != null ? FAuthTypePriorities.length : 0) > idx) {
            FAuthTypePriorities[idx] = newValue;
        }
    }
    
    public final int getEncryptionAlgorithmPriority(short index)
    {
        int result = 0;
        // The tables are only bounds-checked by Java itself, so any unsigned index of 37 or more
        // throws.
        result = FEncryptionAlgorithmPriorities[index & 65535];
        return result;
    }
    
    public final int getCompressionAlgorithmPriority(short index)
    {
        int result = 0;
        result = FCompressionAlgorithmPriorities[index & 65535];
        return result;
    }
    
    public final int getMACAlgorithmPriority(short index)
    {
        int result = 0;
        result = FMACAlgorithmPriorities[index & 65535];
        return result;
    }
    
    public final void setEncryptionAlgorithmPriority(short index, int newValue)
    {
        // No session push here: priority changes, like algorithm flags, reach only the local
        // table.
        FEncryptionAlgorithmPriorities[index & 65535] = newValue;
    }
    
    public final void setCompressionAlgorithmPriority(short index, int newValue)
    {
        FCompressionAlgorithmPriorities[index & 65535] = newValue;
    }
    
    public final void setMACAlgorithmPriority(short index, int newValue)
    {
        FMACAlgorithmPriorities[index & 65535] = newValue;
    }
    
    public final int getKexAlgorithmPriority(short index)
    {
        int result = 0;
        result = FKexAlgorithmPriorities[index & 65535];
        return result;
    }
    
    public final void setKexAlgorithmPriority(short index, int newValue)
    {
        FKexAlgorithmPriorities[index & 65535] = newValue;
    }
    
    public final int getPublicKeyAlgorithmPriority(short index)
    {
        int result = 0;
        result = FPublicKeyAlgorithmPriorities[index & 65535];
        return result;
    }
    
    public final void setPublicKeyAlgorithmPriority(short index, int newValue)
    {
        FPublicKeyAlgorithmPriorities[index & 65535] = newValue;
    }
    
    public final TElSSHForwardingTunnel getTunnel(int Index)
    {
        TElSSHForwardingTunnel result = null;
        // The index goes straight to the list. Unlike the single-tunnel accessors, this never
        // creates a tunnel, so calling it on an empty list relies on getItem's range handling.
        result = ((TElSSHForwardingTunnel) FTunnels.getItem(Index));
        return result;
    }
    
    /**
     * Always reads the local table, even while connected, unlike getAuthTypePriority.
     */
    public final int getAuthTypePrioritiesInt(int Index)
    {
        int result = 0;
        int idx = 0;
        idx = 0;
        int _index_ = Index;
        while (_index_ > 1) {
            _index_ = _index_ >>> 1;
            idx++;
        }
        // Example: Index 16 shifts down four times to idx 4, the last slot. Index 0 or 1 gives idx
        // 0.
        if ((FAuthTypePriorities != null ? FAuthTypePriorities.length : 0) <= idx) {
            result = 0;
        } else {
            result = FAuthTypePriorities[idx];
        }
        return result;
    }
    
    /**
     * Empty hook that the constructor calls last. Because it runs inside the superclass
     * constructor, the field initializers of a subclass have not run yet when an override
     * executes.
     */
    protected void initCustomProperties()
    {
    }
    
    /**
     * Event getters return a new holder filled from the field. Setters fill the existing field
     * object instead of replacing it, so the field is never null and the method.code checks in the
     * do* methods can dereference it.
     */
    protected TNotifyEvent getOnConnectionsRefresh()
    {
        TNotifyEvent result = new TNotifyEvent();
        FOnConnectionsRefresh.fpcDeepCopy(result);
        return result;
    }
    
    protected void setOnConnectionsRefresh(TNotifyEvent Value)
    {
        // Value is dereferenced, so passing null throws NullPointerException. To remove a handler,
        // pass a holder whose method code is null.
        Value.fpcDeepCopy(FOnConnectionsRefresh);
    }
    
    protected final TElSSHForwardedConnection getConnections(int Index)
    {
        TElSSHForwardedConnection result = null;
        // Same index rules as getConnection, including the exception when no session exists.
        result = this.getConnection(Index);
        return result;
    }

    /**
     * The session is closed first so no session thread is left running while the tunnels and
     * settings below are freed. Tunnels are removed, each closed and freed, before the list
     * holding them is freed.
     */
    @Override
    public void Destroy()
    {
        if (FSession != null) {
            // close() blocks until the session thread clears FSession, so by the next line no
            // session can call back into this component.
            this.close();
        }
        this.clearTunnels();
        // freeAndNil takes a one-element array so it can null the reference. The result is copied
        // back into the field.
        Object[] headersRef = new Object[1];
        headersRef[0] = FWebTunnelRequestHeaders;
        SBUtils.freeAndNil(headersRef);
        // After the copy-back the field is whatever freeAndNil left in the holder, so later code
        // sees the field cleared rather than a freed object.
        FWebTunnelRequestHeaders = (TElStringList) headersRef[0];
        Object[] socketSettingsRef = new Object[1];
        socketSettingsRef[0] = FSocketSettings;
        SBUtils.freeAndNil(socketSettingsRef);
        FSocketSettings = (TElSocketSettings) socketSettingsRef[0];
        Object[] tunnelsRef = new Object[1];
        tunnelsRef[0] = FTunnels;
        SBUtils.freeAndNil(tunnelsRef);
        // Freed only after clearTunnels, so the list is already empty when it goes.
        FTunnels = (ArrayList) tunnelsRef[0];
        Object[] serverKeyRef = new Object[1];
        serverKeyRef[0] = FServerKey;
        SBUtils.freeAndNil(serverKeyRef);
        // The server key is owned, unlike the key storage, trusted keys and port knock references,
        // which are left alone.
        FServerKey = (TElSSHKey) serverKeyRef[0];
        Object[] dnsRef = new Object[1];
        dnsRef[0] = FDNS;
        SBUtils.freeAndNil(dnsRef);
        FDNS = (TElDNSSettings) dnsRef[0];
        // The superclass teardown runs last, after every owned object here has been released.
        super.Destroy();
    }
    
    /**
     * Requires either an OnKeyValidate handler or a trusted key store, and throws before creating
     * anything if neither is set. Calling it while a session exists also throws.
     */
    public final void open()
    {
        if (FSession == null)
        {
            // An assigned OnKeyValidate handler or a non-null trusted key store is enough. With
            // neither, the exception below fires before any state changes.
            if ((FOnKeyValidate.method.code != null) || (this.FTrustedKeys != null)) {
                this.publicMethodStart();
                try {
                    // Clears the previous connection's server key before the new session starts.
                    FServerKey.clear();
                    // This class's createSession returns null; a working session comes only from
                    // an override. The thread frees itself on termination, and this component
                    // drops its reference only in onSessionTerminate.
                    FSession = this.createSession();
                    ((TElThread)FSession).setFreeOnTerminate(true);
                    ((TElThread)FSession).resume();
                } finally {
                    this.publicMethodEnd();
                }
            } else {
                throw new EElSSHForwardingError("Key validation handler is not assigned. Please handle the OnKeyValidate event and implement proper certificate key code there.");
            }
        } else {
            throw new EElSSHForwardingError("Component is already connected");
        }
    }
    
    /**
     * Blocks until onSessionTerminate clears FSession. The flush setting is copied from
     * FlushCachedDataOnClose at the moment of closing, so changing it later does not affect this
     * session.
     */
    public final void close()
    {
        this.publicMethodStart();
        try {
            if (FSession != null) {
                // The flags are set before terminate so the session thread sees them when it
                // reacts to termination.
                FSession.FFlushCachedData = FFlushCachedDataOnClose;
                // The blocking close marks the session as awaited, whereas close(false) sets this
                // to false.
                FSession.FCloseWait = true;
                FSession.FCloseCalled = true;
                ((TElThread)FSession).terminate();
                // the session clears FSession from onSessionTerminate
                while (FSession != null) {
                    // sleep(0) yields between checks, so the loop ends as soon as the session
                    // thread clears the field.
                    SBThreading.sleep(0);
                }
            }
        } finally {
            this.publicMethodEnd();
        }
    }
    
    /**
     * With Wait false this only requests termination and returns at once. getActive can stay true
     * afterwards until the session thread finishes. With Wait true it behaves like close().
     */
    public final void close(boolean Wait)
    {
        if (!Wait) {
            this.publicMethodStart();
            try {
                if (FSession != null) {
                    FSession.FFlushCachedData = FFlushCachedDataOnClose;
                    // Wait is always false on this branch, so the session is told that nobody is
                    // waiting for it to finish.
                    FSession.FCloseWait = Wait;
                    FSession.FCloseCalled = true;
                    ((TElThread)FSession).terminate();
                }
            } finally {
                this.publicMethodEnd();
            }
        } else {
            // Delegates so the blocking path is written once and publicMethodStart and
            // publicMethodEnd are not nested.
            this.close();
        }
    }
    
    /**
     * Does nothing when no session exists.
     */
    public final void renegotiateCiphers()
    {
        this.publicMethodStart();
        try {
            if (FSession != null) {
                // Delegated entirely to the session; nothing in this component changes here.
                FSession.renegotiateCiphers();
            }
        } finally {
            this.publicMethodEnd();
        }
    }
    
    /**
     * Does nothing when no session exists. The buffer range is passed on as given.
     */
    public final void sendIgnore(byte[] buffer, int start, int count)
    {
        this.publicMethodStart();
        try {
            if (FSession != null) {
                // The kind code 2, the buffer and the range go to the session unchanged. Nothing
                // is checked or copied here.
                FSession.scheduleSpecialMessage(2, buffer, start, count);
            }
        } finally {
            this.publicMethodEnd();
        }
    }
    
    /**
     * A tunnel added before open gets FAutoOpen true. One added while a session exists gets false.
     * Returns the new tunnel's index.
     */
    public final int addTunnel()
    {
        int result = 0;
        this.publicMethodStart();
        try {
            // add returns the new entry's index, which is both the return value and the slot the
            // next line reads back.
            result = FTunnels.add(new TElSSHForwardingTunnel(this));
            if (FSession == null) {
                ((TElSSHForwardingTunnel)FTunnels.getItem(result)).FAutoOpen = true;
            } else {
                ((TElSSHForwardingTunnel)FTunnels.getItem(result)).FAutoOpen = false;
            }
        } finally {
            this.publicMethodEnd();
        }
        return result;
    }
    
    /**
     * An active tunnel is closed before removal. It is taken out of the list before being freed,
     * so the list never holds a freed tunnel.
     */
    public final void removeTunnel(int index)
    {
        TElSSHForwardingTunnel fwd = null;
        this.publicMethodStart();
        try {
            fwd = ((TElSSHForwardingTunnel) FTunnels.getItem(index));
            // Checks the tunnel's own active state, so an inactive tunnel is removed without a
            // close call.
            if (fwd.getActive()) {
                fwd.close();
            }
            FTunnels.removeAt(index);
            Object[] fwdRef = new Object[1];
            fwdRef[0] = fwd;
            // The list no longer refers to the tunnel, so freeing it here leaves nothing that can
            // reach the freed object.
            SBUtils.freeAndNil(fwdRef);
            fwd = (TElSSHForwardingTunnel) fwdRef[0];
        } finally {
            this.publicMethodEnd();
        }
    }
    
    /**
     * Always removes index 0, since each removal shifts the rest down. The loop stops when the
     * count reaches 0.
     */
    public final void clearTunnels()
    {
        while (this.getTunnelCount() > 0) {
            this.removeTunnel(0);
        }
    }
    
    public final TElSSHForwardingTunnel getTunnels(int Index)
    {
        TElSSHForwardingTunnel result = null;
        // Alias of getTunnel with the same unchecked index.
        result = this.getTunnel(Index);
        return result;
    }
   
    public short getCompressionAlgorithmServerToClient()
    {
        short result = 0;
        // Returns the stored value even after the session ends, since nothing here resets these
        // fields on close.
        result = FCompressionAlgorithmSC;
        return result;
    }
    
    public short getCompressionAlgorithmClientToServer()
    {
        short result = 0;
        result = FCompressionAlgorithmCS;
        return result;
    }
    
    public short getEncryptionAlgorithmServerToClient()
    {
        short result = 0;
        result = FEncryptionAlgorithmSC;
        return result;
    }
    
    public short getEncryptionAlgorithmClientToServer()
    {
        short result = 0;
        result = FEncryptionAlgorithmCS;
        return result;
    }
    
    public short getMacAlgorithmServerToClient()
    {
        short result = 0;
        result = FMacAlgorithmSC;
        return result;
    }
    
    public short getMacAlgorithmClientToServer()
    {
        short result = 0;
        result = FMacAlgorithmCS;
        return result;
    }
    
    public String getServerCloseReason()
    {
        String result = "";
        result = FServerCloseReason;
        return result;
    }
    
    public String getServerSoftwareName()
    {
        String result = "";
        result = FServerSoftwareName;
        return result;
    }
    
    public short getVersion()
    {
        short result = 0;
        result = FVersion;
        return result;
    }
    
    public String getKbdIntName()
    {
        String result = "";
        // Holds the name copied at the last keyboard-interactive prompt and keeps it after the
        // session ends, until the next prompt replaces it.
        result = FKbdIntName;
        return result;
    }
    
    public String getKbdIntInstruction()
    {
        String result = "";
        result = FKbdIntInstruction;
        return result;
    }
    
    public TElSSHKey getServerKey()
    {
        TElSSHKey result = null;
        // Returns the owned key object itself. A caller that keeps it sees it cleared at the next
        // open and freed by Destroy.
        result = FServerKey;
        return result;
    }
    
    public String getAddress()
    {
        String result = "";
        result = FAddress;
        return result;
    }
    
    public void setAddress(String Value)
    {
        // Stored only; a running session keeps the address it connected to.
        FAddress = Value;
    }
    
    public int getAuthenticationTypes()
    {
        int result = 0;
        result = FAuthenticationTypes;
        return result;
    }
    
    public void setAuthenticationTypes(int Value)
    {
        FAuthenticationTypes = Value;
    }
    
    public boolean getAutoAdjustCiphers()
    {
        boolean result = false;
        result = FAutoAdjustCiphers;
        return result;
    }
    
    public void setAutoAdjustCiphers(boolean Value)
    {
        FAutoAdjustCiphers = Value;
    }
    
    public String getClientHostname()
    {
        String result = "";
        result = FClientHostname;
        return result;
    }
    
    public void setClientHostname(String Value)
    {
        FClientHostname = Value;
    }
    
    public String getClientUsername()
    {
        String result = "";
        result = FClientUsername;
        return result;
    }
    
    public void setClientUsername(String Value)
    {
        FClientUsername = Value;
    }
    
    public int getCompressionLevel()
    {
        int result = 0;
        result = FCompressionLevel;
        return result;
    }
    
    public void setCompressionLevel(int Value)
    {
        // Stored with no range check; any int is accepted.
        FCompressionLevel = Value;
    }
    
    public boolean getForceCompression()
    {
        boolean result = false;
        result = FForceCompression;
        return result;
    }
    
    public void setForceCompression(boolean Value)
    {
        FForceCompression = Value;
    }
    
    public int getKeepAlivePeriod()
    {
        int result = 0;
        result = FKeepAlivePeriod;
        return result;
    }
    
    public void setKeepAlivePeriod(int Value)
    {
        // Stored only. Unlike setAuthAttempts, a running session is not updated.
        FKeepAlivePeriod = Value;
    }
    
    public int getGlobalKeepAlivePeriod()
    {
        int result = 0;
        result = FGlobalKeepAlivePeriod;
        return result;
    }
    
    public void setGlobalKeepAlivePeriod(int Value)
    {
        FGlobalKeepAlivePeriod = Value;
    }
    
    public String getPassword()
    {
        String result = "";
        result = FPassword;
        return result;
    }
    
    public int getPort()
    {
        int result = 0;
        result = FPort;
        return result;
    }
    
    public void setPort(int Value)
    {
        // No range check: any int, including 0 or negative, is stored. The constructor default is
        // 22.
        FPort = Value;
    }
        
    public String getSoftwareName()
    {
        String result = "";
        result = FSoftwareName;
        return result;
    }
    
    public void setSoftwareName(String Value)
    {
        FSoftwareName = Value;
    }
    
    public boolean getSynchronizeGUI()
    {
        boolean result = false;
        result = FSynchronizeGUI;
        return result;
    }
    
    public void setSynchronizeGUI(boolean Value)
    {
        // Defaults to true from the constructor. Stored only here.
        FSynchronizeGUI = Value;
    }
    
    public String getUsername()
    {
        String result = "";
        result = FUsername;
        return result;
    }
    
    public short getVersions()
    {
        short result = 0;
        result = FVersions;
        return result;
    }
    
    public void setVersions(short Value)
    {
        // Stored without validation. setupSSHProperties writes its default, so calling that method
        // again overwrites a value set here.
        FVersions = Value;
    }
 
    public int getSocketTimeout()
    {
        int result = 0;
        result = FSocketTimeout;
        return result;
    }
    
    public int getSessionTimeout()
    {
        int result = 0;
        result = FSessionTimeout;
        return result;
    }
    
    public void setSessionTimeout(int Value)
    {
        // Starts at 0 from the constructor. Stored only.
        FSessionTimeout = Value;
    }
    
    public boolean getUseIPv6()
    {
        boolean result = false;
        result = FUseIPv6;
        return result;
    }
    
    public void setUseIPv6(boolean Value)
    {
        FUseIPv6 = Value;
    }
    
    public TElDNSSettings getDNS()
    {
        TElDNSSettings result = null;
        // Returns the owned settings object, which setDNS fills in place and Destroy frees.
        result = FDNS;
        return result;
    }
    
    public TElPortKnock getPortKnock()
    {
        TElPortKnock result = null;
        result = FPortKnock;
        return result;
    }
    
    public int getSocksAuthentication()
    {
        int result = 0;
        result = FSocksAuthentication;
        return result;
    }
    
    public void setSocksAuthentication(int Value)
    {
        FSocksAuthentication = Value;
    }
    
    public String getSocksPassword()
    {
        String result = "";
        result = FSocksPassword;
        return result;
    }
    
    public void setSocksPassword(String Value)
    {
        FSocksPassword = Value;
    }
    
    public int getSocksPort()
    {
        int result = 0;
        result = FSocksPort;
        return result;
    }
    
    public void setSocksPort(int Value)
    {
        FSocksPort = Value;
    }
    
    public boolean getSocksResolveAddress()
    {
        boolean result = false;
        result = FSocksResolveAddress;
        return result;
    }
    
    public void setSocksResolveAddress(boolean Value)
    {
        FSocksResolveAddress = Value;
    }
    
    public String getSocksServer()
    {
        String result = "";
        result = FSocksServer;
        return result;
    }
    
    public void setSocksServer(String Value)
    {
        FSocksServer = Value;
    }
    
    public boolean getSocksUseIPv6()
    {
        boolean result = false;
        result = FSocksUseIPv6;
        return result;
    }
    
    public void setSocksUseIPv6(boolean Value)
    {
        FSocksUseIPv6 = Value;
    }
    
    public String getSocksUserCode()
    {
        String result = "";
        result = FSocksUserCode;
        return result;
    }
    
    public void setSocksUserCode(String Value)
    {
        FSocksUserCode = Value;
    }
    
    public int getSocksVersion()
    {
        int result = 0;
        result = FSocksVersion;
        return result;
    }
    
    public void setSocksVersion(int Value)
    {
        // Stored without checking; the constructor starts it at 1.
        FSocksVersion = Value;
    }
    
    public boolean getUseSocks()
    {
        boolean result = false;
        result = FUseSocks;
        return result;
    }
    
    public boolean getUseWebTunneling()
    {
        boolean result = false;
        result = FUseWebTunneling;
        return result;
    }
    
    public String getWebTunnelAddress()
    {
        String result = "";
        result = FWebTunnelAddress;
        return result;
    }
    
    public void setWebTunnelAddress(String Value)
    {
        FWebTunnelAddress = Value;
    }
    
    public int getWebTunnelAuthentication()
    {
        int result = 0;
        result = FWebTunnelAuthentication;
        return result;
    }
    
    public void setWebTunnelAuthentication(int Value)
    {
        FWebTunnelAuthentication = Value;
    }
    
    public String getWebTunnelPassword()
    {
        String result = "";
        result = FWebTunnelPassword;
        return result;
    }
    
    public void setWebTunnelPassword(String Value)
    {
        FWebTunnelPassword = Value;
    }
    
    public int getWebTunnelPort()
    {
        int result = 0;
        result = FWebTunnelPort;
        return result;
    }
    
    public void setWebTunnelPort(int Value)
    {
        FWebTunnelPort = Value;
    }
    
    public String getWebTunnelUserId()
    {
        String result = "";
        result = FWebTunnelUserId;
        return result;
    }
    
    public void setWebTunnelUserId(String Value)
    {
        FWebTunnelUserId = Value;
    }
    
    public TElStringList getWebTunnelRequestHeaders()
    {
        TElStringList result = null;
        result = FWebTunnelRequestHeaders;
        // Returns the owned list itself, so headers are added by changing this list; no setter
        // replaces it.
        return result;
    }
    
    public TElSocketSettings getSocketSettings()
    {
        TElSocketSettings result = null;
        // Returns the owned settings object, which Destroy frees along with the component.
        result = FSocketSettings;
        return result;
    }
    
    public TSBSSHForwardingPriority getPriority()
    {
        TSBSSHForwardingPriority result = TSBSSHForwardingPriority.sfpLow;
        // The sfpLow initial value is always overwritten by the stored priority.
        result = FPriority;
        return result;
    }
    
    public void setPriority(TSBSSHForwardingPriority Value)
    {
        FPriority = Value;
    }
    
    public TElSSHForwardingIntercept getIntercept()
    {
        TElSSHForwardingIntercept result = null;
        result = FIntercept;
        return result;
    }
    
    public boolean getCloseIfNoActiveTunnels()
    {
        boolean result = false;
        result = FCloseIfNoActiveTunnels;
        return result;
    }
    
    public void setCloseIfNoActiveTunnels(boolean Value)
    {
        FCloseIfNoActiveTunnels = Value;
    }
    
    public boolean getUseUTF8()
    {
        boolean result = false;
        result = FUseUTF8;
        return result;
    }
    
    public void setUseUTF8(boolean Value)
    {
        FUseUTF8 = Value;
    }
    
    public boolean getRequestPasswordChange()
    {
        boolean result = false;
        result = FRequestPasswordChange;
        return result;
    }
    
    public void setRequestPasswordChange(boolean Value)
    {
        FRequestPasswordChange = Value;
    }
    
    public boolean getAutoAdjustPriority()
    {
        boolean result = false;
        result = FAutoAdjustPriority;
        return result;
    }
    
    public void setAutoAdjustPriority(boolean Value)
    {
        FAutoAdjustPriority = Value;
    }
    
    public int getAuthAttempts()
    {
        int result = 0;
        result = FAuthAttempts;
        return result;
    }
    
    public TSBSSHAuthOrder getSSHAuthOrder()
    {
        TSBSSHAuthOrder result = TSBSSHAuthOrder.aoDefault;
        // Returns the stored order even while connected; unlike getCertAuthMode, it is not
        // refreshed from the client.
        result = FSSHAuthOrder;
        return result;
    }
    
    public TElSSHCustomKeyStorage getTrustedKeys()
    {
        TElSSHCustomKeyStorage result = null;
        result = FTrustedKeys;
        return result;
    }
    
    public TElCustomCryptoProviderManager getCryptoProviderManager()
    {
        TElCustomCryptoProviderManager result = null;
        result = FCryptoProviderManager;
        return result;
    }
    
    public boolean getFlushCachedDataOnClose()
    {
        boolean result = false;
        result = FFlushCachedDataOnClose;
        return result;
    }
    
    public void setFlushCachedDataOnClose(boolean Value)
    {
        // Read only when close or close(false) runs, so the value at that moment decides flushing
        // for that session.
        FFlushCachedDataOnClose = Value;
    }
    
    public int getIncomingSpeedLimit()
    {
        int result = 0;
        // Returns the last value passed to the setter, not a value read back from the socket.
        result = FIncomingSpeedLimit;
        return result;
    }
    
    public int getOutgoingSpeedLimit()
    {
        int result = 0;
        result = FOutgoingSpeedLimit;
        return result;
    }
    
    public boolean getEstablishShellChannel()
    {
        boolean result = false;
        result = FEstablishShellChannel;
        return result;
    }
    
    public void setEstablishShellChannel(boolean Value)
    {
        FEstablishShellChannel = Value;
    }
    
    public boolean getObfuscateHandshake()
    {
        boolean result = false;
        result = FObfuscateHandshake;
        return result;
    }
    
    public void setObfuscateHandshake(boolean Value)
    {
        FObfuscateHandshake = Value;
    }
    
    public String getObfuscationPassword()
    {
        String result = "";
        result = FObfuscationPassword;
        return result;
    }
    
    public void setObfuscationPassword(String Value)
    {
        FObfuscationPassword = Value;
    }
    
    public int getInactivityPeriod()
    {
        int result = 0;
        result = FInactivityPeriod;
        return result;
    }
    
    public void setInactivityPeriod(int Value)
    {
        // Starts at 0 from the constructor. Stored only.
        FInactivityPeriod = Value;
    }
       
    /**
     * Returns a separate holder; changing it does not affect the handler stored here. Use the
     * setter to change that.
     */
    public TSSHAuthenticationKeyboardEvent getOnAuthenticationKeyboard()
    {
       TSSHAuthenticationKeyboardEvent result = new TSSHAuthenticationKeyboardEvent();
       FOnAuthenticationKeyboard.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnAuthenticationKeyboard(TSSHAuthenticationKeyboardEvent Value)
    {
        Value.fpcDeepCopy(FOnAuthenticationKeyboard);
    }
    
    public TSSHAuthenticationFailedEvent getOnAuthenticationFailed()
    {
       TSSHAuthenticationFailedEvent result = new TSSHAuthenticationFailedEvent();
       FOnAuthenticationFailed.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnAuthenticationFailed(TSSHAuthenticationFailedEvent Value)
    {
        // Fills the existing holder that doAuthenticationFailed checks, so the next failure raised
        // after this call sees the new handler.
        Value.fpcDeepCopy(FOnAuthenticationFailed);
    }
    
    public TNotifyEvent getOnAuthenticationSuccess()
    {
       TNotifyEvent result = new TNotifyEvent();
       FOnAuthenticationSuccess.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnAuthenticationSuccess(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnAuthenticationSuccess);
    }
    
    public TSSHAuthenticationStartEvent getOnAuthenticationStart()
    {
       TSSHAuthenticationStartEvent result = new TSSHAuthenticationStartEvent();
       FOnAuthenticationStart.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnAuthenticationStart(TSSHAuthenticationStartEvent Value)
    {
        Value.fpcDeepCopy(FOnAuthenticationStart);
    }
    
    public TSSHAuthenticationAttemptEvent getOnAuthenticationAttempt()
    {
       TSSHAuthenticationAttemptEvent result = new TSSHAuthenticationAttemptEvent();
       FOnAuthenticationAttempt.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnAuthenticationAttempt(TSSHAuthenticationAttemptEvent Value)
    {
        Value.fpcDeepCopy(FOnAuthenticationAttempt);
    } 
    
    public TSSHBannerEvent getOnBanner()
    {
       TSSHBannerEvent result = new TSSHBannerEvent();
       FOnBanner.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnBanner(TSSHBannerEvent Value)
    {
        Value.fpcDeepCopy(FOnBanner);
    } 
    
    public TSSHErrorEvent getOnError()
    {
       TSSHErrorEvent result = new TSSHErrorEvent();
       FOnError.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnError(TSSHErrorEvent Value)
    {
        Value.fpcDeepCopy(FOnError);
    } 
      
    public TSSHKeyValidateEvent getOnKeyValidate()
    {
       TSSHKeyValidateEvent result = new TSSHKeyValidateEvent();
       FOnKeyValidate.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnKeyValidate(TSSHKeyValidateEvent Value)
    {
        // Assigning a handler with code here satisfies the check in open() even when no trusted
        // key store is set.
        Value.fpcDeepCopy(FOnKeyValidate);
    } 
    
    public TSSHDataEvent getOnDebugData()
    {
       TSSHDataEvent result = new TSSHDataEvent();
       FOnDebugData.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnDebugData(TSSHDataEvent Value)
    {
        Value.fpcDeepCopy(FOnDebugData);
    } 
        
    public TSSHPrivateKeyNeededEvent getOnPrivateKeyNeeded()
    {
       TSSHPrivateKeyNeededEvent result = new TSSHPrivateKeyNeededEvent();
       FOnPrivateKeyNeeded.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnPrivateKeyNeeded(TSSHPrivateKeyNeededEvent Value)
    {
        // Clearing this handler makes doPrivateKeyNeeded force skip to true, so every requested
        // key is skipped.
        Value.fpcDeepCopy(FOnPrivateKeyNeeded);
    } 
    
    public TNotifyEvent getOnCiphersNegotiated()
    {
       TNotifyEvent result = new TNotifyEvent();
       FOnCiphersNegotiated.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnCiphersNegotiated(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnCiphersNegotiated);
    } 
    
    public TNotifyEvent getOnOpen()
    {
       TNotifyEvent result = new TNotifyEvent();
       FOnOpen.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnOpen(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnOpen);
    } 
    
    public TNotifyEvent getOnClose()
    {
       TNotifyEvent result = new TNotifyEvent();
       FOnClose.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnClose(TNotifyEvent Value)
    {
        Value.fpcDeepCopy(FOnClose);
    } 
  
    public TSBSSHConnectionEvent getOnConnectionOpen()
    {
       TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
       FOnConnectionOpen.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnConnectionOpen(TSBSSHConnectionEvent Value)
    {
        Value.fpcDeepCopy(FOnConnectionOpen);
    } 
    
    public TSBSSHConnectionEvent getOnConnectionClose()
    {
       TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
       FOnConnectionClose.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnConnectionClose(TSBSSHConnectionEvent Value)
    {
        Value.fpcDeepCopy(FOnConnectionClose);
    } 
    
    public TSBSSHConnectionEvent getOnConnectionChange()
    {
       TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
       FOnConnectionChange.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnConnectionChange(TSBSSHConnectionEvent Value)
    {
        Value.fpcDeepCopy(FOnConnectionChange);
    } 
    
    public TSBSSHConnectionErrorEvent getOnConnectionError()
    {
       TSBSSHConnectionErrorEvent result = new TSBSSHConnectionErrorEvent();
       FOnConnectionError.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnConnectionError(TSBSSHConnectionErrorEvent Value)
    {
        Value.fpcDeepCopy(FOnConnectionError);
    } 
    
    public TSBSSHConnectionEvent getOnConnectionWork()
    {
       TSBSSHConnectionEvent result = new TSBSSHConnectionEvent();
       FOnConnectionWork.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnConnectionWork(TSBSSHConnectionEvent Value)
    {
        Value.fpcDeepCopy(FOnConnectionWork);
    } 
    
    public TSBSSHTunnelEvent getOnTunnelOpen()
    {
       TSBSSHTunnelEvent result = new TSBSSHTunnelEvent();
       FOnTunnelOpen.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnTunnelOpen(TSBSSHTunnelEvent Value)
    {
        Value.fpcDeepCopy(FOnTunnelOpen);
    } 
    
    public TSBSSHTunnelEvent getOnTunnelClose()
    {
       TSBSSHTunnelEvent result = new TSBSSHTunnelEvent();
       FOnTunnelClose.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnTunnelClose(TSBSSHTunnelEvent Value)
    {
        Value.fpcDeepCopy(FOnTunnelClose);
    }  
      
    public TSSHPasswordChangeRequestEvent getOnPasswordChangeRequest()
    {
       TSSHPasswordChangeRequestEvent result = new TSSHPasswordChangeRequestEvent();
       FOnPasswordChangeRequest.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnPasswordChangeRequest(TSSHPasswordChangeRequestEvent Value)
    {
        Value.fpcDeepCopy(FOnPasswordChangeRequest);
    } 

    public TSBSSHBeforeConnectingEvent getOnBeforeConnecting()
    {
       TSBSSHBeforeConnectingEvent result = new TSBSSHBeforeConnectingEvent();
       FOnBeforeConnecting.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnBeforeConnecting(TSBSSHBeforeConnectingEvent Value)
    {
        Value.fpcDeepCopy(FOnBeforeConnecting);
    } 
        
    public TSSHKexInitReceivedEvent getOnKexInitReceived()
    {
       TSSHKexInitReceivedEvent result = new TSSHKexInitReceivedEvent();
       FOnKexInitReceived.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnKexInitReceived(TSSHKexInitReceivedEvent Value)
    {
        Value.fpcDeepCopy(FOnKexInitReceived);
    } 
      
    public TSSHErrorEvent getOnDNSError()
    {
       TSSHErrorEvent result = new TSSHErrorEvent();
       FOnDNSError.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnDNSError(TSSHErrorEvent Value)
    {
        Value.fpcDeepCopy(FOnDNSError);
    } 
    
    public TSBDNSKeyNeededEvent getOnDNSKeyNeeded()
    {
       TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
       FOnDNSKeyNeeded.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent Value)
    {
        // doDNSKeyNeeded uses this holder, and its handler is the only way a key can come back to
        // the caller.
        Value.fpcDeepCopy(FOnDNSKeyNeeded);
    } 
    
    public TSBDNSKeyValidateEvent getOnDNSKeyValidate()
    {
       TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
       FOnDNSKeyValidate.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent Value)
    {
        Value.fpcDeepCopy(FOnDNSKeyValidate);
    } 
    
    public TSBDNSResolveEvent getOnDNSResolve()
    {
       TSBDNSResolveEvent result = new TSBDNSResolveEvent();
       FOnDNSResolve.fpcDeepCopy(result);
       return result;
    }
    
    public void setOnDNSResolve(TSBDNSResolveEvent Value)
    {
        Value.fpcDeepCopy(FOnDNSResolve);
    } 
    
    /**
     * Event holders are created before anything else because the do* methods and the getters
     * dereference them. setupSSHProperties runs only after the algorithm arrays it writes are
     * allocated. initCustomProperties runs last so its values override the defaults set here.
     */
    public TElSSHCustomForwarding()
    {
        // The DNS event holders are created first, before the tables and the other holders, so
        // none of them is null once construction finishes.
        FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
        FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
        FOnDNSResolve = new TSBDNSResolveEvent();
        FOnDNSError = new TSSHErrorEvent();
        // These lengths bound the index accessors and the loops in setupSSHProperties.
        FEncryptionAlgorithms = new boolean[37];
        FCompressionAlgorithms = new boolean[3];
        FMacAlgorithms = new boolean[19];
        FPublicKeyAlgorithms = new boolean[21];
        FKexAlgorithms = new boolean[20];
        // Each priority table has the same length as the matching enable table, so one index is
        // valid for both.
        FEncryptionAlgorithmPriorities = new int[37];
        FCompressionAlgorithmPriorities = new int[3];
        FMACAlgorithmPriorities = new int[19];
        FKexAlgorithmPriorities = new int[20];
        FPublicKeyAlgorithmPriorities = new int[21];
        FOnAuthenticationFailed = new TSSHAuthenticationFailedEvent();
        FOnAuthenticationKeyboard = new TSSHAuthenticationKeyboardEvent();
        FOnAuthenticationSuccess = new TNotifyEvent();
        FOnAuthenticationStart = new TSSHAuthenticationStartEvent();
        FOnAuthenticationAttempt = new TSSHAuthenticationAttemptEvent();
        FOnBanner = new TSSHBannerEvent();
        FOnError = new TSSHErrorEvent();
        FOnKeyValidate = new TSSHKeyValidateEvent();
        FOnDebugData = new TSSHDataEvent();
        FOnConnectionOpen = new TSBSSHConnectionEvent();
        FOnConnectionClose = new TSBSSHConnectionEvent();
        FOnConnectionChange = new TSBSSHConnectionEvent();
        FOnConnectionError = new TSBSSHConnectionErrorEvent();
        FOnConnectionWork = new TSBSSHConnectionEvent();
        FOnConnectionsRefresh = new TNotifyEvent();
        FOnOpen = new TNotifyEvent();
        FOnClose = new TNotifyEvent();
        FOnPrivateKeyNeeded = new TSSHPrivateKeyNeededEvent();
        FOnCiphersNegotiated = new TNotifyEvent();
        FOnTunnelOpen = new TSBSSHTunnelEvent();
        FOnTunnelClose = new TSBSSHTunnelEvent();
        FOnPasswordChangeRequest = new TSSHPasswordChangeRequestEvent();
        FOnKexInitReceived = new TSSHKexInitReceivedEvent();
        FOnBeforeConnecting = new TSBSSHBeforeConnectingEvent();
        // The arrays are allocated at this point, but FAuthTypePriorities is not, so the
        // auth-priority reset inside is skipped on this call.
        this.setupSSHProperties();
        FSynchronizeGUI = true;
        FPriority = TSBSSHForwardingPriority.sfpNormal;
        FSessionTimeout = 0;
        FAutoAdjustCiphers = false;
        // The defaults set after setupSSHProperties cannot be overwritten by it during
        // construction, because it has already returned.
        FAutoAdjustPriority = true;
        // 22 is the standard SSH port.
        FPort = 22;
        // The tunnel list is created here, after setupSSHProperties, which touches no tunnel.
        FTunnels = new ArrayList();
        FCloseIfNoActiveTunnels = true;
        FUseUTF8 = false;
        FRequestPasswordChange = false;
        FKeepAlivePeriod = 0;
        FGlobalKeepAlivePeriod = 0;
        // Overrides nothing set earlier; setupSSHProperties does not touch the attempt count.
        FAuthAttempts = 1;
        FFlushCachedDataOnClose = true;
        // Five slots, one for each flag 1, 2, 4, 8 and 16 under the shift mapping in
        // getAuthTypePriority.
        int[][] prioritiesRef = new int[1][];
        system.fpc_initialize_array_dynarr(prioritiesRef, 0);
        prioritiesRef[0] = this.FAuthTypePriorities;
        SBUtils.setLength(prioritiesRef, 5);
        // Copies the resized array back, so FAuthTypePriorities has five slots from here on and
        // the shift mapping can address flags 1 to 16.
        FAuthTypePriorities = prioritiesRef[0];
        // Must exist before open(), which clears it without a null check.
        FServerKey = new TElSSHKey();
        FIncomingSpeedLimit = 0;
        FOutgoingSpeedLimit = 0;
        FSocketTimeout = 0;
        FSocksAuthentication = 0;
        // 1080 is the standard SOCKS port.
        FSocksPort = 1080;
        FSocksResolveAddress = false;
        FSocksVersion = 1;
        FUseSocks = false;
        FSocksUseIPv6 = false;
        FDestUseDNS = false;
        // Owned from here until Destroy; setDNS copies into this object rather than replacing it.
        FDNS = new TElDNSSettings();
        FUseWebTunneling = false;
        FWebTunnelAuthentication = 0;
        FWebTunnelPort = 0;
        // Created empty. Headers are added through getWebTunnelRequestHeaders.
        FWebTunnelRequestHeaders = new TElStringList();
        FEstablishShellChannel = false;
        // Created with a null argument and owned by this component until Destroy frees it.
        FSocketSettings = new TElSocketSettings(null);
        FInactivityPeriod = 0;
        this.initCustomProperties();
    }
}
