package ObnoRix.HTTPServer;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationStartEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLServer.TSBCertificateURLsEvent;
import ObnoRix.SSLServer.TSBServerKeyNeededEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

// Event properties: each getter returns a deep copy of a stored event handler and each
// setter copies a new handler into the stored field.
public class TElHTTPSServer extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
    /**
     * Only a setter is declared for this handler in this class. Its state is read through the
     * field directly.
     */
    protected TSBSendEvent FOnSend;

    /**
     * Passing null throws NullPointerException, because the copy is invoked on the argument. A
     * handler cannot be cleared by setting null; copy in an empty handler object instead. The
     * field keeps its own instance and is never reassigned, so later changes to the caller's
     * object do not reach the server.
     */
    public void setOnSend(TSBSendEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSend);
    }

    protected TSBReceiveEvent FOnReceive;
    /**
     * Each call returns a new object, so two calls never return the same instance. Editing the
     * result leaves the stored handler unchanged; pass it back through setOnReceive to apply a
     * change.
     */
    public TSBReceiveEvent getOnReceive()
    {
        // The result is created empty and then filled from the field. If the field is null, the
        // copy call throws NullPointerException, so each field must hold an instance before its
        // getter is used.
        TSBReceiveEvent result = new TSBReceiveEvent();
        ((FpcBaseProcVarType)this.FOnReceive).fpcDeepCopy(result);
        return result;
    }

    /**
     * Every setter copies into the object already held in the field rather than replacing it. Any
     * code holding that field object sees the new handler.
     */
    public void setOnReceive(TSBReceiveEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnReceive);
    }

    protected TSBDataEvent FOnData;
    public TSBDataEvent getOnData()
    {
        TSBDataEvent result = new TSBDataEvent();
        ((FpcBaseProcVarType)this.FOnData).fpcDeepCopy(result);
        return result;
    }

    public void setOnData(TSBDataEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnData);
    }

    protected TSBOpenConnectionEvent FOnOpenConnection;
    public TSBOpenConnectionEvent getOnOpenConnection()
    {
        TSBOpenConnectionEvent result = new TSBOpenConnectionEvent();
        ((FpcBaseProcVarType)this.FOnOpenConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenConnection(TSBOpenConnectionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnOpenConnection);
    }

    protected TSBCertificateValidateEvent FOnCertificateValidate;
    public TSBCertificateValidateEvent getOnCertificateValidate()
    {
        TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
        ((FpcBaseProcVarType)this.FOnCertificateValidate).fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateValidate(TSBCertificateValidateEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCertificateValidate);
    }

    protected TNotifyEvent FOnCiphersNegotiated;
    public TNotifyEvent getOnCiphersNegotiated()
    {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType)this.FOnCiphersNegotiated).fpcDeepCopy(result);
        return result;
    }

    public void setOnCiphersNegotiated(TNotifyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCiphersNegotiated);
    }

    protected TSBErrorEvent FOnSSLError;
    public TSBErrorEvent getOnSSLError()
    {
        TSBErrorEvent result = new TSBErrorEvent();
        ((FpcBaseProcVarType)this.FOnSSLError).fpcDeepCopy(result);
        return result;
    }

    public void setOnSSLError(TSBErrorEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSSLError);
    }

    protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
    public TSBExtensionsReceivedEvent getOnExtensionsReceived()
    {
        TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
        ((FpcBaseProcVarType)this.FOnExtensionsReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnExtensionsReceived(TSBExtensionsReceivedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtensionsReceived);
    }

    protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
    public TSBExtensionsPreparedEvent getOnExtensionsPrepared()
    {
        TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
        ((FpcBaseProcVarType)this.FOnExtensionsPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnExtensionsPrepared);
    }

    protected TSBCloseConnectionEvent FOnCloseConnection;
    public TSBCloseConnectionEvent getOnCloseConnection()
    {
        TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
        ((FpcBaseProcVarType)this.FOnCloseConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnCloseConnection(TSBCloseConnectionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCloseConnection);
    }

    protected TSBServerKeyNeededEvent FOnKeyNeeded;
    public TSBServerKeyNeededEvent getOnKeyNeeded()
    {
        TSBServerKeyNeededEvent result = new TSBServerKeyNeededEvent();
        ((FpcBaseProcVarType)this.FOnKeyNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnKeyNeeded(TSBServerKeyNeededEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnKeyNeeded);
    }

    protected TSBRenegotiationStartEvent FOnRenegotiationStart;
    public TSBRenegotiationStartEvent getOnRenegotiationStart()
    {
        TSBRenegotiationStartEvent result = new TSBRenegotiationStartEvent();
        ((FpcBaseProcVarType)this.FOnRenegotiationStart).fpcDeepCopy(result);
        return result;
    }

    public void setOnRenegotiationStart(TSBRenegotiationStartEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnRenegotiationStart);
    }

    protected TSBCertificateURLsEvent FOnCertificateURLs;
    public TSBCertificateURLsEvent getOnCertificateURLs()
    {
        TSBCertificateURLsEvent result = new TSBCertificateURLsEvent();
        ((FpcBaseProcVarType)this.FOnCertificateURLs).fpcDeepCopy(result);
        return result;
    }

    public void setOnCertificateURLs(TSBCertificateURLsEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnCertificateURLs);
    }

    /**
     * The prepared-headers handler uses a type from the shared HTTP package, while the request,
     * session, WebSocket and OAuth2 handlers below use types from this package.
     */
    protected TSBHTTPHeadersEvent FOnPreparedHeaders;
    public TSBHTTPHeadersEvent getOnPreparedHeaders()
    {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        ((FpcBaseProcVarType)this.FOnPreparedHeaders).fpcDeepCopy(result);
        return result;
    }

    public void setOnPreparedHeaders(TSBHTTPHeadersEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnPreparedHeaders);
    }

    protected TSBHTTPRequestHeadersEvent FOnRequestHeadersReceived;
    public TSBHTTPRequestHeadersEvent getOnRequestHeadersReceived()
    {
        TSBHTTPRequestHeadersEvent result = new TSBHTTPRequestHeadersEvent();
        ((FpcBaseProcVarType)this.FOnRequestHeadersReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestHeadersReceived(TSBHTTPRequestHeadersEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnRequestHeadersReceived);
    }

    protected TSBHTTPAfterAuthorizationEvent FOnAfterAuthorization;
    public TSBHTTPAfterAuthorizationEvent getOnAfterAuthorization()
    {
        TSBHTTPAfterAuthorizationEvent result = new TSBHTTPAfterAuthorizationEvent();
        ((FpcBaseProcVarType)this.FOnAfterAuthorization).fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterAuthorization(TSBHTTPAfterAuthorizationEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnAfterAuthorization);
    }

    protected TSBHTTPRequestBodyEvent FOnRequestBodyReceived;
    public TSBHTTPRequestBodyEvent getOnRequestBodyReceived()
    {
        TSBHTTPRequestBodyEvent result = new TSBHTTPRequestBodyEvent();
        ((FpcBaseProcVarType)this.FOnRequestBodyReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestBodyReceived(TSBHTTPRequestBodyEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnRequestBodyReceived);
    }

    protected TSBOnGetUserPasswordEvent FOnGetUserPassword;
    public TSBOnGetUserPasswordEvent getOnGetUserPassword()
    {
        TSBOnGetUserPasswordEvent result = new TSBOnGetUserPasswordEvent();
        ((FpcBaseProcVarType)this.FOnGetUserPassword).fpcDeepCopy(result);
        return result;
    }

    public void setOnGetUserPassword(TSBOnGetUserPasswordEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnGetUserPassword);
    }

    protected TSBHTTPBeforeWebSocketServerUsedEvent FOnBeforeWebSocketServerUsed;
    public TSBHTTPBeforeWebSocketServerUsedEvent getOnBeforeWebSocketServerUsed()
    {
        TSBHTTPBeforeWebSocketServerUsedEvent result = new TSBHTTPBeforeWebSocketServerUsedEvent();
        ((FpcBaseProcVarType)this.FOnBeforeWebSocketServerUsed).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeWebSocketServerUsed(TSBHTTPBeforeWebSocketServerUsedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnBeforeWebSocketServerUsed);
    }

    protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
    public TSBHTTPWebSocketConnectionEstablishedEvent getOnWebSocketConnectionEstablished()
    {
        TSBHTTPWebSocketConnectionEstablishedEvent result = new TSBHTTPWebSocketConnectionEstablishedEvent();
        ((FpcBaseProcVarType)this.FOnWebSocketConnectionEstablished).fpcDeepCopy(result);
        return result;
    }

    public void setOnWebSocketConnectionEstablished(TSBHTTPWebSocketConnectionEstablishedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnWebSocketConnectionEstablished);
    }

    protected TSBHTTPSessionCreateEvent FOnSessionCreate;
    public TSBHTTPSessionCreateEvent getOnSessionCreate()
    {
        TSBHTTPSessionCreateEvent result = new TSBHTTPSessionCreateEvent();
        ((FpcBaseProcVarType)this.FOnSessionCreate).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionCreate(TSBHTTPSessionCreateEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSessionCreate);
    }

    /**
     * The session destroy, update, authorization denied and authentication succeeded handlers
     * share one event type. Each still has its own field, so setting one never changes the others.
     */
    protected TSBHTTPSessionEvent FOnSessionDestroy;
    public TSBHTTPSessionEvent getOnSessionDestroy()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnSessionDestroy).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionDestroy(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSessionDestroy);
    }

    protected TSBHTTPSessionEvent FOnSessionUpdate;
    public TSBHTTPSessionEvent getOnSessionUpdate()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnSessionUpdate).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionUpdate(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnSessionUpdate);
    }

    protected TSBHTTPSessionEvent FOnAuthorizationDenied;
    public TSBHTTPSessionEvent getOnAuthorizationDenied()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnAuthorizationDenied).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthorizationDenied(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnAuthorizationDenied);
    }

    protected TSBHTTPSessionEvent FOnAuthenticationSucceed;
    public TSBHTTPSessionEvent getOnAuthenticationSucceed()
    {
        TSBHTTPSessionEvent result = new TSBHTTPSessionEvent();
        ((FpcBaseProcVarType)this.FOnAuthenticationSucceed).fpcDeepCopy(result);
        return result;
    }

    public void setOnAuthenticationSucceed(TSBHTTPSessionEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnAuthenticationSucceed);
    }

    /**
     * The password and client-credentials grant handlers share one event type but are stored
     * apart. Assigning the same handler to both leaves each field with its own copy.
     */
    protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2PasswordGrantTypeRequested;
    public TSBOAuth2GrantTypeRequestedEvent getOnOAuth2PasswordGrantTypeRequested()
    {
        TSBOAuth2GrantTypeRequestedEvent result = new TSBOAuth2GrantTypeRequestedEvent();
        ((FpcBaseProcVarType)this.FOnOAuth2PasswordGrantTypeRequested).fpcDeepCopy(result);
        return result;
    }

    public void setOnOAuth2PasswordGrantTypeRequested(TSBOAuth2GrantTypeRequestedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnOAuth2PasswordGrantTypeRequested);
    }

    protected TSBOAuth2GrantTypeRequestedEvent FOnOAuth2ClientCredentialsGrantTypeRequested;
    public TSBOAuth2GrantTypeRequestedEvent getOnOAuth2ClientCredentialsGrantTypeRequested()
    {
        TSBOAuth2GrantTypeRequestedEvent result = new TSBOAuth2GrantTypeRequestedEvent();
        ((FpcBaseProcVarType)this.FOnOAuth2ClientCredentialsGrantTypeRequested).fpcDeepCopy(result);
        return result;
    }

    public void setOnOAuth2ClientCredentialsGrantTypeRequested(TSBOAuth2GrantTypeRequestedEvent value)
    {
        ((FpcBaseProcVarType)value).fpcDeepCopy(this.FOnOAuth2ClientCredentialsGrantTypeRequested);
    }

    /**
     * Empty, so calling it has no effect.
     */
    public static void fpc_init_typed_consts_helper()
    {
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged,
        // checked or not, and callers need not declare it. The RuntimeException return type only
        // lets a caller write "throw rethrow$(e)" so the compiler treats the path as ending. This
        // method never returns normally.
        throw (T) thrown;
    }
}
