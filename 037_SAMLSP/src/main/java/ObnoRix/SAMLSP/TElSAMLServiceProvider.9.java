package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.HTTPServer.TSBHTTPRequestBodyEvent;
import ObnoRix.HTTPServer.TSBHTTPRequestHeadersEvent;
import ObnoRix.SAMLCommon.TSBSAMLAccessLevel;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSClientUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSServerUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLChooseMetadataDescriptorEvent;
import ObnoRix.SAMLCommon.TSBSAMLMetadataPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLRequestPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLRequestReceivedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceCloseEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceOpenEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceReadEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponderErrorEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponsePreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponseReceivedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponseStatusCodeEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import org.freepascal.rtl.TObject;

/**
 * A SAML service provider running on an embedded HTTPS server. It owns its request and response
 * streams, its event objects and its copies of the certificates.
 */
public class TElSAMLServiceProvider extends TSBBaseObject {

    protected TElHTTPSServer FHTTPSServer;
    protected String FServerName;
    protected TElHTTPServerResponseParams FCurrentResponse;
    protected TElMemoryStream FData;
    protected TElMemoryStream FResponse;
    protected int FSendBufferSize;
    protected short FSPToIDPBinding;
    protected short FPrefferedIDPToSPBinding;
    protected String FURL;
    protected TElStringList FProtectedResources;
    protected ArrayList FIDPSingleSignOnServices;
    protected ArrayList FIDPSingleLogoutServices;
    protected ArrayList FIDPArtifactResolutionServices;
    protected ArrayList FIDPAttributeQueryServices;
    protected String FACS;
    protected String FSLS;
    protected String FARS;
    protected String FMetadataURL;
    protected short FSLSBindings;
    protected short FACSBindings;
    protected short FARSBindings;
    protected String FLogoutPage;
    protected String FSessionCookieName;
    protected String FSAMLSessionCookieName;
    protected TElX509Certificate FIDPEncryptionCertificate;
    protected TElX509Certificate FIDPMetaSigningCertificate;
    protected TElStringList FIDPNameIDFormats;
    protected int FIDPNameIDFormatIndex;
    protected String FIDPPrefferedNameIDFormat;
    protected TSBSAMLAccessLevel FAccessLevel;
    protected int FSessionTTL;
    protected int FMaxIssueInstantTimeDiff;
    protected boolean FSignAuthnRequests;
    protected boolean FSignLogoutRequests;
    protected boolean FSignArtifactResolveRequests;
    protected TElX509Certificate FSigningCertificate;
    protected TElX509Certificate FEncryptionCertificate;
    protected TElX509Certificate FMetaSigningCertificate;
    protected boolean FRedirectToSuppliedResource;
    protected boolean FIDPAllowCreateIdentifier;
    protected String FRedirectOnLogoutPage;
    protected String FRequireAuthnContextClass;
    protected byte[] FIDPSourceID;
    protected boolean FAutoIDPSourceID;
    protected boolean FDestroySession;
    protected String FArtifact;
    protected byte[] FSourceID;
    protected boolean FSignMetadata;
    protected TSBString FErrorRedirectLocation;
    protected String FRequestedPath;
    protected TSBSAMLResourceOpenEvent FOnResourceOpen;
    protected TSBSAMLResourceReadEvent FOnResourceRead;
    protected TSBSAMLResourceCloseEvent FOnResourceClose;
    protected TSBSendEvent FOnSend;
    protected TSBReceiveEvent FOnReceive;
    protected TSBOpenConnectionEvent FOnOpenConnection;
    protected TSBErrorEvent FOnSSLError;
    protected TSBCloseConnectionEvent FOnCloseConnection;
    protected TSBSAMLSessionEvent FOnSessionCreate;
    protected TSBSAMLSessionEvent FOnSessionDestroy;
    protected TSBSAMLBeforeHTTPSServerUseEvent FOnBeforeHTTPSServerUse;
    protected TSBSAMLBeforeHTTPSClientUseEvent FOnBeforeHTTPSClientUse;
    protected TSBSAMLRequestPreparedEvent FOnRequestPrepared;
    protected TSBSAMLResponsePreparedEvent FOnResponsePrepared;
    protected TSBSAMLResponseReceivedEvent FOnResponseReceived;
    protected TSBSAMLRequestReceivedEvent FOnRequestReceived;
    protected TSBSAMLLogoutEvent FOnLogout;
    protected TSBSAMLChangeSPSessionStageEvent FOnChangeSessionStage;
    protected TSBSAMLMetadataPreparedEvent FOnMetadataPrepared;
    protected TSBSAMLChooseMetadataDescriptorEvent FOnChooseMetadataIDPDescriptor;
    protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;
    protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;
    protected TSBSAMLChooseNameIDPolicyEvent FOnChooseNameIDPolicy;
    protected TSBSAMLResponderErrorEvent FOnResponderError;
    protected TSBSAMLResponseStatusCodeEvent FOnResponseStatusCode;

    /**
     * Frees any previously held certificate, then stores a fresh instance cloned from Cert. The
     * caller keeps ownership of Cert, and null only clears the field.
     */
    public final void setIDPEncryptionCertificate(final TElX509Certificate Cert) {
        if (FIDPEncryptionCertificate != null) {
            // The one-element array stands in for a by-reference argument. Reading holder[0] back
            // picks up the value freeAndNil left there.
            Object[] holder = new Object[] {FIDPEncryptionCertificate};
            SBUtils.freeAndNil(holder);
            FIDPEncryptionCertificate = (TElX509Certificate) holder[0];
        }
        if (Cert == null) FIDPEncryptionCertificate = null;
        else {
            FIDPEncryptionCertificate = new TElX509Certificate();
            Cert.clone(FIDPEncryptionCertificate, true);
        }

    }

    /**
     * Same replace-by-clone rule as setIDPEncryptionCertificate: the old copy is freed first, and
     * null clears.
     */
    public final void setIDPMetaSigningCertificate(final TElX509Certificate Cert) {
        if (FIDPMetaSigningCertificate != null) {
            Object[] holder = new Object[] {FIDPMetaSigningCertificate};
            SBUtils.freeAndNil(holder);
            FIDPMetaSigningCertificate = (TElX509Certificate) holder[0];
        }
        if (Cert == null) FIDPMetaSigningCertificate = null;
        else {
            FIDPMetaSigningCertificate = new TElX509Certificate();
            Cert.clone(FIDPMetaSigningCertificate, true);
        }

    }

    /**
     * Same replace-by-clone rule: the stored certificate is always an instance owned by this
     * object, never Cert itself.
     */
    public final void setSigningCertificate(final TElX509Certificate Cert) {
        if (FSigningCertificate != null) {
            Object[] holder = new Object[] {FSigningCertificate};
            SBUtils.freeAndNil(holder);
            FSigningCertificate = (TElX509Certificate) holder[0];
        }
        if (Cert == null) FSigningCertificate = null;
        else {
            FSigningCertificate = new TElX509Certificate();
            Cert.clone(FSigningCertificate, true);
        }

    }

    /**
     * Same replace-by-clone rule. Null leaves no encryption certificate.
     */
    public final void setEncryptionCertificate(final TElX509Certificate Cert) {
        if (FEncryptionCertificate != null) {
            Object[] holder = new Object[] {FEncryptionCertificate};
            SBUtils.freeAndNil(holder);
            FEncryptionCertificate = (TElX509Certificate) holder[0];
        }
        if (Cert == null) FEncryptionCertificate = null;
        else {
            FEncryptionCertificate = new TElX509Certificate();
            Cert.clone(FEncryptionCertificate, true);
        }

    }

    /**
     * Same replace-by-clone rule for the metadata signing certificate.
     */
    public final void setMetaSigningCertificate(final TElX509Certificate Cert) {
        if (FMetaSigningCertificate != null) {
            Object[] holder = new Object[] {FMetaSigningCertificate};
            SBUtils.freeAndNil(holder);
            FMetaSigningCertificate = (TElX509Certificate) holder[0];
        }
        if (Cert == null) FMetaSigningCertificate = null;
        else {
            FMetaSigningCertificate = new TElX509Certificate();
            Cert.clone(FMetaSigningCertificate, true);
        }

    }


    public final void setIDPSourceID(final byte[] Value) {
        FIDPSourceID = SBStrUtils.sbCopy(Value); 
    }

    /**
     * Sets the HTTP status of the current response and lets the OnResponseStatusCode handler
     * adjust the code, the message and whether the session is destroyed. FCurrentResponse and
     * FResponse must be set before this is called.
     */
    protected final void setResponseStatus(final int Value)
    {
        TSBInteger ValueTmp = new TSBInteger();
        TSBBoolean DestroySession = new TSBBoolean();
        TSBString ErrorMsg = new TSBString();
        byte[] ResBytes;
        ResBytes = new byte[0];
        String S;
        S = "";
        // Only 400 and 500 end the session by default. With 404 the flag starts false, so nothing
        // is written to the response body even though ErrorMsg holds "Internal error".
        DestroySession = TSBBoolean.assign(Value == 400 || Value == 500);
        ValueTmp = TSBInteger.assign(Value);
        ErrorMsg = TSBString.assign("Internal error");
        // The handler runs only when one is assigned. The event object itself is created in the
        // constructor, so this dereference needs it to stay non-null.
        if (((TSBSAMLResponseStatusCodeEvent)FOnResponseStatusCode).method.code != null) 
        {
            ((TSBSAMLResponseStatusCodeEvent)FOnResponseStatusCode).invoke(this,ValueTmp,ErrorMsg,DestroySession);
        }
        S = TSBString.assign(ErrorMsg);
        // A body is written only when the session is being destroyed and the message is non-empty.
        // A handler can suppress it by clearing either one. With the default 500 this writes the
        // 14 UTF-8 bytes of "Internal error".
        if (TSBBoolean.and(DestroySession, (S == null ? 0 : S.length()) > 0)) 
        {
            ResBytes = SBStrUtils.strToUTF8(S);
            FResponse.write(ResBytes, 0, ResBytes != null ? ResBytes.length : 0);
            // release the message bytes and text once written
            byte[][] bytesHolder = new byte[][] {ResBytes};
            SBUtils.releaseArray(bytesHolder);
            ResBytes = bytesHolder[0];
            String[] textHolder = new String[] {S};
            SBUtils.releaseString(textHolder);
            S = textHolder[0];
        }
        // The code comes from ValueTmp rather than Value, so a status code changed by the handler
        // is the one sent.
        FCurrentResponse.setStatusCode(TSBInteger.assign(ValueTmp));
        // The final destroy decision, possibly overridden by the handler, is kept in
        // FDestroySession for processing that runs after this call.
        FDestroySession = TSBBoolean.assign(DestroySession);
    }

    /**
     * Reports whether the embedded HTTPS server is active, so it is only meaningful after
     * construction.
     */
    public final boolean getActive()  {
        boolean result;
        result = FHTTPSServer.getActive();
        return result;
    }

    public TElSAMLServiceProvider()
    {
        super();
        try {
            // Every event object is created here before any handler can fire. The code elsewhere
            // relies on these fields being non-null.
            FErrorRedirectLocation = new TSBString();
            FOnResourceOpen = new TSBSAMLResourceOpenEvent();
            FOnResourceRead = new TSBSAMLResourceReadEvent();
            FOnResourceClose = new TSBSAMLResourceCloseEvent();
            FOnSend = new TSBSendEvent();
            FOnReceive = new TSBReceiveEvent();
            FOnOpenConnection = new TSBOpenConnectionEvent();
            FOnSSLError = new TSBErrorEvent();
            FOnCloseConnection = new TSBCloseConnectionEvent();
            FOnSessionCreate = new TSBSAMLSessionEvent();
            FOnSessionDestroy = new TSBSAMLSessionEvent();
            FOnBeforeHTTPSServerUse = new TSBSAMLBeforeHTTPSServerUseEvent();
            FOnBeforeHTTPSClientUse = new TSBSAMLBeforeHTTPSClientUseEvent();
            FOnRequestPrepared = new TSBSAMLRequestPreparedEvent();
            FOnResponsePrepared = new TSBSAMLResponsePreparedEvent();
            FOnResponseReceived = new TSBSAMLResponseReceivedEvent();
            FOnRequestReceived = new TSBSAMLRequestReceivedEvent();
            FOnLogout = new TSBSAMLLogoutEvent();
            FOnChangeSessionStage = new TSBSAMLChangeSPSessionStageEvent();
            FOnMetadataPrepared = new TSBSAMLMetadataPreparedEvent();
            FOnChooseMetadataIDPDescriptor = new TSBSAMLChooseMetadataDescriptorEvent();
            FOnBindingXMLPreparedEvent = new TSBSAMLBindingXMLPreparedEvent();
            FOnBeforeBindingUse = new TSBSAMLBeforeBindingUseEvent();
            FOnChooseNameIDPolicy = new TSBSAMLChooseNameIDPolicyEvent();
            FOnResponderError = new TSBSAMLResponderErrorEvent();
            FOnResponseStatusCode = new TSBSAMLResponseStatusCodeEvent();
            FData = new TElMemoryStream();
            FResponse = new TElMemoryStream();
            FHTTPSServer = new TElHTTPSServer();
            FHTTPSServer.setSendForbiddenAuto(false);
            // 1024 * 1024 = 1,048,576.
            FSendBufferSize = 1024 * 1024;
            FServerName = "Sample SAML SP";
            // Handlers are bound by method name and parameter types. The doXxx methods must keep
            // exactly these names and signatures, or the binding no longer matches and the
            // compiler will not report it.
            FHTTPSServer.setOnRequestHeadersReceived(new TSBHTTPRequestHeadersEvent(this, "doRequestHeadersReceived", new Class[]{TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class}));
            FHTTPSServer.setOnData(new TSBDataEvent(this, "doData", new Class[]{TObject.class, byte[].class}));
            FHTTPSServer.setOnRequestBodyReceived(new TSBHTTPRequestBodyEvent(this, "doRequestBodyReceived", new Class[]{TObject.class, TElHTTPServerRequestParams.class}));
            FHTTPSServer.setOnSend(new TSBSendEvent(this, "doSend", new Class[]{TObject.class, byte[].class}));
            FHTTPSServer.setOnReceive(new TSBReceiveEvent(this, "doReceive", new Class[]{TObject.class, byte[].class, int.class, TSBInteger.class}));
            FHTTPSServer.setOnOpenConnection(new TSBOpenConnectionEvent(this, "doOpenConnection", new Class[]{TObject.class}));
            FHTTPSServer.setOnSSLError(new TSBErrorEvent(this, "doSSLError", new Class[]{TObject.class, int.class, boolean.class, boolean.class}));
            FHTTPSServer.setOnCloseConnection(new TSBCloseConnectionEvent(this, "doCloseConnection", new Class[]{TObject.class, TSBCloseReason.class}));
            FHTTPSServer.setSSLMode(false);
            FProtectedResources = new TElStringList();
            FIDPSingleSignOnServices = new ArrayList();
            FIDPSingleLogoutServices = new ArrayList();
            FIDPArtifactResolutionServices = new ArrayList();
            FIDPAttributeQueryServices = new ArrayList();
            // Default endpoint paths. They are relative paths, resolved against the embedded
            // server.
            FACS = "/sp/AssertionConsumerService";
            FSLS = "/sp/SingleLogoutService";
            FARS = "/sp/ArtifactResolutionService";
            FLogoutPage = "/sp/logout";
            FMetadataURL = "/sp/metadata";
            FRedirectOnLogoutPage = SBStrUtils.EmptyString;
            FIDPSourceID = SBUtils.emptyArray();
            FArtifact = SBStrUtils.EmptyString;
            FSourceID = SBUtils.emptyArray();
            FRequestedPath = SBStrUtils.EmptyString;
            FAutoIDPSourceID = true;
            FRedirectToSuppliedResource = true;
            FURL = SBStrUtils.EmptyString;
            // The session cookie and the SAML session cookie use distinct names. Giving them the
            // same name would make the two collide.
            FSessionCookieName = "SBBSESSION";
            FSAMLSessionCookieName = "SBBSAMLSESSION";
            FIDPNameIDFormats = new TElStringList();
            FIDPNameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
            // Index 0 points at the single format added above. Keep it, the list and the preferred
            // format in step when changing defaults.
            FIDPNameIDFormatIndex = 0;
            FIDPPrefferedNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            // binding sets are bit masks
            FSPToIDPBinding = 8;
            FPrefferedIDPToSPBinding = 16;
            FAccessLevel = TSBSAMLAccessLevel.salDomain;
            // 120 * 60 * 1000 = 7,200,000, which is two hours when counted in milliseconds.
            FSessionTTL = 120 * 60 * 1000;
            // 30000 is 30 seconds if counted in the same unit as FSessionTTL.
            FMaxIssueInstantTimeDiff = 30000;
            // 56 is 8 | 16 | 32, so SLS and ACS accept three bindings. These include the default
            // SP-to-IdP binding (8) and the preferred IdP-to-SP binding (16).
            FSLSBindings = 56;
            FACSBindings = 56;
            // The artifact resolution service accepts only binding 2.
            FARSBindings = 2;
            FRequireAuthnContextClass = SBStrUtils.EmptyString;
            FSignMetadata = false;
            FSignAuthnRequests = false;
            FSignLogoutRequests = false;
            FSignArtifactResolveRequests = false;
            FIDPAllowCreateIdentifier = true;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }


}
