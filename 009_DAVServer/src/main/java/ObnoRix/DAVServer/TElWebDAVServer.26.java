package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElRandom;
import ObnoRix.Base.TElSRPCredentialStore;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TSBHTTPAfterAuthorizationEvent;
import ObnoRix.HTTPServer.TSBHTTPRequestBodyEvent;
import ObnoRix.HTTPServer.TSBHTTPRequestHeadersEvent;
import ObnoRix.HTTPServer.TSBOnGetUserPasswordEvent;
import ObnoRix.SSLCommon.TElClientCertURLsSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TElSessionPool;
import ObnoRix.SSLServer.TSBAuthenticationLevel;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;
import ObnoRix.SSLServer.TSBServerSrpDbNeededEvent;
import org.freepascal.rtl.TObject;

/**
 * Wraps one TElHTTPSServer: the SSL, certificate and session settings below are stored on that
 * server, and this class adds WebDAV state such as properties, MIME types, locks and transfer
 * buffers.
 */
public class TElWebDAVServer extends TSBBaseObject
{
    /**
     * Client authentication, authentication level and forced chain are protected here and read
     * from or written to the HTTPS server directly, so no copy is kept in this class.
     */
    protected final boolean getClientAuthentication()
    {
        boolean result = false;
        result = FHTTPSServer.getSSLClientAuthentication();
        
        return result;
    }

    protected final void setClientAuthentication(boolean Value)
    {
        FHTTPSServer.setSSLClientAuthentication(Value);
    }

    public final void setCertStorage(TElCustomCertStorage Value)
    {
        FHTTPSServer.setCertStorage( Value);
    }

    public final void setSSLSessionPool(TElSessionPool Value)
    {
        FHTTPSServer.setSSLSessionPool(Value);
    }

    public final void setClientCertStorage(TElCustomCertStorage Value)
    {
        FHTTPSServer.setClientCertStorage(Value);
    }

    protected final TSBAuthenticationLevel getAuthenticationLevel()
    {
        TSBAuthenticationLevel result = TSBAuthenticationLevel.alRequestCert;
        result = FHTTPSServer.getSSLAuthenticationLevel();
        
        return result;
    }

    public final TElCustomCertStorage getCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FHTTPSServer.getCertStorage();
        return result;
    }

    public final TElCustomCertStorage getClientCertStorage()
    {
        TElCustomCertStorage result = null;
        result = FHTTPSServer.getClientCertStorage();
        return result;
    }

    protected final boolean getForceCertificateChain()
    {
        boolean result = false;
        result = FHTTPSServer.getSSLForceCertificateChain();
        
        return result;
    }

    public final TElSRPCredentialStore getSSLSRPCredentialStore() 
    {
        TElSRPCredentialStore result = null;
        result = FHTTPSServer.getSRPCredentialStore();
        return result;    
    }
    
    public final TElServerSSLExtensions getSSLExtensions()
    {
        TElServerSSLExtensions result = null;
        result = FHTTPSServer.getSSLExtensions();
        
        return result;
    }

    public final TElCustomSSLExtensions getSSLPeerExtensions()
    {
        TElCustomSSLExtensions result = null;
        result = FHTTPSServer.getSSLPeerExtensions();
        return result;
    }

    public final TElSessionPool getSSLSessionPool()
    {
        TElSessionPool result = null;
        result = FHTTPSServer.getSSLSessionPool();
        return result;
    }

    protected final void setAuthenticationLevel(TSBAuthenticationLevel Value)
    {
        FHTTPSServer.setSSLAuthenticationLevel(Value);
    }

    protected final void setForceCertificateChain(boolean Value)
    {
        FHTTPSServer.setSSLForceCertificateChain(Value);
    }

    public final void setSSLSRPCredentialStore(TElSRPCredentialStore Value)
    {
        FHTTPSServer.setSRPCredentialStore(Value);
    }
    
    /**
     * Only the reference is stored. Destroy never frees the adapter, so the caller keeps
     * ownership. Destroy does call it to close FCurrentFile, so it must still be alive then.
     */
    public final void setFileSystemAdapter(TElCustomFileSystemAdapter Value)
    {
        FFSAdapter = Value;
    }

    /**
     * Only the reference is stored, and Destroy never frees the lock list, so the caller keeps
     * ownership.
     */
    public final void setGlobalLockList(TElWebDAVCustomLockList Value)
    {
        FGlobalLockList = Value;
    }

    protected boolean FSendHeaders;

    protected TElCustomFileSystemAdapter FFSAdapter;
    protected TElHTTPSServer FHTTPSServer;
    protected TElWebDAVCustomLockList FGlobalLockList;
    protected TElRandom FRandom;
    protected TElWebDAVNamespacePrefixMap FNSMap;
    protected TElStringList FMIMETypesMap;
    protected String FResponseContentType;
    protected boolean FMSCompatible;
    protected String FServerName;
    protected String FUsername;

    protected TObject FCurrentFile;
    protected TElHashFunction FCurrentHash;
    /**
     * These are mutable boxes created once with the object, so they can be handed out and updated
     * in place instead of being reassigned.
     */
    protected TSBString FPutURL = new TSBString();
    protected TSBBoolean FPutVCard = new TSBBoolean();
    protected TSBBoolean FPutCal = new TSBBoolean();
    protected TElMemoryStream FData;
    protected TElMemoryStream FResponse;
    protected String FRespXML;
    protected int FSendBufferSize;
    protected long FDefaultLockTimeout;
    protected boolean FAllowInfinity;
    protected ArrayList FPropList;
    protected boolean FPublishExclusiveLocks;
    protected boolean FPublishSharedLocks;
    protected TElWebDAVACLOptions FACLOptions;
    protected TElCardDAVOptions FCardDAVOptions;
    protected TElCalDAVOptions FCalDAVOptions;
    protected boolean FUseWellKnownURIs;
    
    protected TSBWebDAVBeforeRequestEvent FOnBeforeRequest = new TSBWebDAVBeforeRequestEvent();
    protected TSBWebDAVRequestEvent FOnRequest = new TSBWebDAVRequestEvent();
    protected TSBWebDAVResponseEvent FOnResponse = new TSBWebDAVResponseEvent();
    protected TSBWebDAVStatusCodeEvent FOnStatusCode = new TSBWebDAVStatusCodeEvent();
    protected TSBWebDAVBeforeUploadEvent FOnBeforeUpload = new TSBWebDAVBeforeUploadEvent();
    protected TSBWebDAVBeforeDownloadEvent FOnBeforeDownload = new TSBWebDAVBeforeDownloadEvent();
    protected TSBWebDAVTransferFinishedEvent FOnTransferFinished  = new TSBWebDAVTransferFinishedEvent();
    protected TSBOnGetUserPasswordEvent FOnGetUserPassword = new TSBOnGetUserPasswordEvent();
    protected TSBWebDAVQueryQuotaEvent FOnQueryQuota = new TSBWebDAVQueryQuotaEvent();
    protected TSBServerSrpDbNeededEvent FSRPDbNeeded = new TSBServerSrpDbNeededEvent();
    protected TSBSendEvent FOnSend = new TSBSendEvent();
    protected TSBReceiveEvent FOnReceive = new TSBReceiveEvent();
    protected TSBOpenConnectionEvent FOnOpenConnection = new TSBOpenConnectionEvent();
    protected TNotifyEvent FOnCiphersNegotiated = new TNotifyEvent();
    protected TSBErrorEvent FOnSSLError = new TSBErrorEvent();
    protected TSBCertificateValidateEvent FOnCertificateValidate = new TSBCertificateValidateEvent();
    protected TSBExtensionsReceivedEvent FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
    protected TSBExtensionsPreparedEvent FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
    protected TSBServerKeyNeededEvent FOnKeyNeeded = new TSBServerKeyNeededEvent();
    protected TSBRenegotiationStartEvent FOnRenegotiationStart = new TSBRenegotiationStartEvent();
    protected TSBCertificateURLsEvent FOnCertificateURLs = new TSBCertificateURLsEvent();
    protected TSBCloseConnectionEvent FOnCloseConnection = new TSBCloseConnectionEvent();

    /**
     * Idx must be in 0..count-1 of the property list. The returned property stays owned by this
     * server and is freed in Destroy, so callers must not free it or use it after Destroy.
     */
    public final TElWebDAVProperty getPropertyByIndex(int Idx)
    {
        TElWebDAVProperty result = null;
        result = (TElWebDAVProperty)FPropList.getItem(Idx);
        return result;    
    }

    /**
     * All exceptions from construction, checked or not, leave through rethrow$, so the constructor
     * needs no throws clause.
     */
    public TElWebDAVServer()
    {
        try {
            FSendHeaders = true;

            FUsername = SBStrUtils.EmptyString;
            FRandom = new TElRandom();
            FData = new TElMemoryStream();
            FResponse = new TElMemoryStream();
            FPropList = new ArrayList();
            FHTTPSServer = new TElHTTPSServer();
            // Set before any handler is bound, so the HTTPS server is fully configured before the
            // first event can reach this object.
            FHTTPSServer.setSendForbiddenAuto( false );
            FNSMap = new TElWebDAVNamespacePrefixMap( false );
            FMIMETypesMap = new TElStringList();
            FCurrentHash = new TElHashFunction(28932, null);
            // 1024 * 1024 = 1,048,576 bytes.
            FSendBufferSize = 1024 * 1024;
            // This value is larger than the int maximum of 2,147,483,647, so the field is a long
            // and the literal needs the L suffix.
            FDefaultLockTimeout = 4100000000L;
            FAllowInfinity = false;
            // By default only shared locks are published, not exclusive ones.
            FPublishExclusiveLocks = false;
            FPublishSharedLocks = true;
            FResponseContentType = "application/xml";
            FMSCompatible = true;
            FServerName = "Example WebDAV Server";
            // HTTPS server events are bound to this object's handlers by method name and parameter types
            FHTTPSServer.setOnRequestHeadersReceived(new TSBHTTPRequestHeadersEvent(this, "doRequestHeadersReceived",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class }));
            FHTTPSServer.setOnAfterAuthorization(new  TSBHTTPAfterAuthorizationEvent(this, "doAfterAuthorization",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class }));
            FHTTPSServer.setOnData(new  TSBDataEvent(this, "doData",
                    new Class[] { TObject.class, byte[].class }));
            FHTTPSServer.setOnRequestBodyReceived(new TSBHTTPRequestBodyEvent(this, "doRequestBodyReceived",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class }));
            FHTTPSServer.setOnSend(new TSBSendEvent(this, "doSend",
                    new Class[] { TObject.class, byte[].class }));
            FHTTPSServer.setOnReceive(new  TSBReceiveEvent(this, "doReceive",
                    new Class[] { TObject.class, byte[].class, int.class, TSBInteger.class }));
            FHTTPSServer.setOnOpenConnection( new TSBOpenConnectionEvent(this, "doOpenConnection",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnCertificateValidate( new TSBCertificateValidateEvent(this, "doCertificateValidate",
                    new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class }));
            FHTTPSServer.setOnCiphersNegotiated( new  TNotifyEvent(this, "doCiphersNegotiated",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnSSLError( new  TSBErrorEvent(this, "doSSLError",
                    new Class[] { TObject.class, int.class, boolean.class, boolean.class }));
            FHTTPSServer.setOnExtensionsReceived( new TSBExtensionsReceivedEvent(this, "doExtensionsReceived",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnExtensionsPrepared( new TSBExtensionsPreparedEvent(this, "doExtensionsPrepared",
                    new Class[] { TObject.class }));
            FHTTPSServer.setOnKeyNeeded( new TSBServerKeyNeededEvent(this, "doKeyNeeded",
                    new Class[] { TObject.class, String.class }));
            FHTTPSServer.setOnCloseConnection( new TSBCloseConnectionEvent(this, "doCloseConnection",
                    new Class[] { TObject.class, TSBCloseReason.class }));
            FHTTPSServer.setOnRenegotiationStart( new TSBRenegotiationStartEvent(this, "doRenegotiationStart",
                    new Class[] { TObject.class, boolean.class, TSBBoolean.class }));
            FHTTPSServer.setOnCertificateURLs( new TSBCertificateURLsEvent(this, "doCertificateURLs",
                    new Class[] { TObject.class, TElClientCertURLsSSLExtension.class, TElMemoryCertStorage.class }));
            FHTTPSServer.setOnGetSrpDb( new TSBServerSrpDbNeededEvent(this, "doGetSrpDb",
                    new Class[] { TObject.class, String.class, byte[].class, byte[].class, byte[].class, byte[].class }));
            FHTTPSServer.setOnGetUserPassword( new TSBOnGetUserPasswordEvent(this, "doOnGetUserPassword",
                    new Class[] { TObject.class, TElHTTPServerRequestParams.class, TSBString.class, TSBBoolean.class }));
            // SSL is off by default. It is switched off after the handlers are bound, so turning
            // it on later needs no rebinding.
            FHTTPSServer.setSSLMode( false);
            FACLOptions = new TElWebDAVACLOptions();
            FCardDAVOptions = new TElCardDAVOptions();
            FCalDAVOptions = new TElCalDAVOptions();
            FUseWellKnownURIs = true;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    @Override
    public void Destroy()
    {
        TElWebDAVProperty Prop = null;
        int i;

        // freeAndNil and releaseString take the reference in a one-element array and clear it there
        Object[] os = new Object[] { FHTTPSServer };
        // The HTTPS server, whose events call back into this object's handlers, is freed before
        // the streams, maps and options those handlers may use.
        SBUtils.freeAndNil(os);
        FHTTPSServer = (TElHTTPSServer) os[0];
        os = new Object[] { FRandom };
        SBUtils.freeAndNil(os);
        FRandom = (TElRandom) os[0];
        os = new Object[] { FData };
        SBUtils.freeAndNil(os);
        FData = (TElMemoryStream) os[0];
        os = new Object[] { FResponse };
        SBUtils.freeAndNil(os);
        FResponse = (TElMemoryStream) os[0];
        os = new Object[] { FNSMap };
        SBUtils.freeAndNil(os);
        FNSMap = (TElWebDAVNamespacePrefixMap) os[0];
        os = new Object[] { FMIMETypesMap };
        SBUtils.freeAndNil(os);
        FMIMETypesMap = (TElStringList) os[0];
        os = new Object[] { FCurrentHash };
        SBUtils.freeAndNil(os);
        FCurrentHash = (TElHashFunction) os[0];

        // The strings are released in the same one-element-array way as the objects above, and
        // each field takes back whatever the call leaves in the array.
        String[] ss = new String[] { FUsername };
        SBUtils.releaseString(ss);
        FUsername = ss[0];
        ss = new String[] { FResponseContentType };
        SBUtils.releaseString(ss);
        FResponseContentType = ss[0];
        ss = new String[] { FServerName };
        SBUtils.releaseString(ss);
        FServerName = ss[0];
        ss = new String[] { FRespXML };
        SBUtils.releaseString(ss);
        FRespXML = ss[0];
        os = new Object[] { FACLOptions };
        SBUtils.freeAndNil(os);
        FACLOptions = (TElWebDAVACLOptions) os[0];
        os = new Object[] { FCardDAVOptions };
        SBUtils.freeAndNil(os);
        FCardDAVOptions = (TElCardDAVOptions) os[0];
        os = new Object[] { FCalDAVOptions };
        SBUtils.freeAndNil(os);
        FCalDAVOptions = (TElCalDAVOptions) os[0];

        // Every property in the list is owned by this server, so each one is freed before the list
        // itself. Clearing the local Prop does not remove the entry from the list. The list is
        // dropped as a whole right after.
        for (i = 0; i <= FPropList.getCount() - 1; i++)
        {
            Prop = (TElWebDAVProperty)FPropList.getItem(i);
            os = new Object[] { Prop };
            SBUtils.freeAndNil(os);
            Prop = (TElWebDAVProperty) os[0];
        }
        os = new Object[] { FPropList };
        SBUtils.freeAndNil(os);
        FPropList = (ArrayList) os[0];

        // A non-null FCurrentFile is a file still held open. It is closed through FFSAdapter after
        // the other fields are freed, so the adapter must not be null whenever a file is open.
        if (FCurrentFile != null) {
          FFSAdapter.fileClose(FCurrentFile);
        }

        // The base destructor runs last, after every field of this class has been released.
        super.Destroy();
    }


	/**
	 * The standard properties and MIME types are set up before the HTTPS server opens, so they are
	 * already in place when the first request arrives.
	 */
	public final void open()
    {
        setupStandardProperties();
        setupStandardMimeTypes();
        FHTTPSServer.open();
    }

    /**
     * Passes the call straight to the HTTPS server. It receives the incoming data and fires the
     * events bound in the constructor.
     */
    public final void dataAvailable()
    {
        FHTTPSServer.dataAvailable();
    }

    /**
     * Only the HTTPS server is closed. Buffers, properties and an open FCurrentFile stay as they
     * are until Destroy.
     */
    public final void close(boolean Silent)
    {
        FHTTPSServer.close(Silent);
    }


}
