/*
 * Acts as a SAML 2.0 service provider behind an embedded HTTP server. processHeaders finds or
 * creates the browser's session from its cookies, then processRequest routes by request path and
 * session stage to metadata, the assertion consumer, artifact resolution, single logout, resource
 * delivery or a new AuthnRequest. Handlers stage their output in FResponse and FCurrentResponse,
 * and sendResponse writes it with the session cookies or streams a resource through the resource
 * events. The current request, response, session, body and relay state are fields reset for each
 * request, so these methods act on the request being handled. IdP endpoints and certificates come
 * from loadMetadata or the add and set methods.
 */
package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.HTTPServer.TSBHTTPRequestBodyEvent;
import ObnoRix.HTTPServer.TSBHTTPRequestHeadersEvent;
import ObnoRix.SAMLCommon.SBXMLSAMLBind;
import ObnoRix.SAMLCommon.SBXMLSAMLCommon;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.SBXMLSAMLProtocol;
import ObnoRix.SAMLCommon.TElCustomArtifactStorage;
import ObnoRix.SAMLCommon.TElCustomSessionManager;
import ObnoRix.SAMLCommon.TElSAMLArtifact;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolutionServiceElement;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolveElement;
import ObnoRix.SAMLCommon.TElSAMLArtifactResponseElement;
import ObnoRix.SAMLCommon.TElSAMLAssertionConsumerServiceElement;
import ObnoRix.SAMLCommon.TElSAMLAssertionElement;
import ObnoRix.SAMLCommon.TElSAMLAttributeAuthorityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLAttributeServiceElement;
import ObnoRix.SAMLCommon.TElSAMLAuthnRequestElement;
import ObnoRix.SAMLCommon.TElSAMLAuthnStatementElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptedAssertionElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptedIDElement;
import ObnoRix.SAMLCommon.TElSAMLEncryptionHandler;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLEndpointType;
import ObnoRix.SAMLCommon.TElSAMLEntitiesDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLEntityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLIDPSSODescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLIndexedEndpointType;
import ObnoRix.SAMLCommon.TElSAMLIssuerElement;
import ObnoRix.SAMLCommon.TElSAMLKeyDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLLogoutRequestElement;
import ObnoRix.SAMLCommon.TElSAMLLogoutResponseElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLNameIDElement;
import ObnoRix.SAMLCommon.TElSAMLNameIDPolicyElement;
import ObnoRix.SAMLCommon.TElSAMLPOSTBinding;
import ObnoRix.SAMLCommon.TElSAMLRedirectBinding;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLRequestedAuthnContextElement;
import ObnoRix.SAMLCommon.TElSAMLResponseElement;
import ObnoRix.SAMLCommon.TElSAMLRoleDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLSOAPBinding;
import ObnoRix.SAMLCommon.TElSAMLSPSSODescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLSSODescriptorType;
import ObnoRix.SAMLCommon.TElSAMLSecurityHandler;
import ObnoRix.SAMLCommon.TElSAMLSession;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLSingleLogoutServiceElement;
import ObnoRix.SAMLCommon.TElSAMLSingleSignOnServiceElement;
import ObnoRix.SAMLCommon.TElSAMLStatusCodeElement;
import ObnoRix.SAMLCommon.TElSAMLStatusElement;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.SAMLCommon.TSBSAMLAccessLevel;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSClientUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSServerUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLChooseMetadataDescriptorEvent;
import ObnoRix.SAMLCommon.TSBSAMLDataType;
import ObnoRix.SAMLCommon.TSBSAMLKeyUse;
import ObnoRix.SAMLCommon.TSBSAMLMetadataPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLPOSTBindingMode;
import ObnoRix.SAMLCommon.TSBSAMLRequestPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLRequestReceivedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceCloseEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceOpenEvent;
import ObnoRix.SAMLCommon.TSBSAMLResourceReadEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponderErrorEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponsePreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponseReceivedEvent;
import ObnoRix.SAMLCommon.TSBSAMLResponseStatusCodeEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Owns the server, the buffers, the metadata, the endpoint lists and every certificate copy, and
 * frees them all in Destroy. The session manager, artifact storage, one-time-use cache and cert
 * storage are only referenced and never freed here.
 */
public class TElSAMLServiceProvider extends TSBBaseObject {
    /**
     * Embedded HTTP server. The constructor wires its header, data and body callbacks to
     * doRequestHeadersReceived, doData and doRequestBodyReceived, and Destroy frees it.
     */
    protected TElHTTPSServer FHTTPSServer;

    /**
     * Sent as the Server header when non-empty; the constructor sets a default name.
     */
    protected String FServerName;

	/* Protected declarations */
    protected TElHTTPServerRequestParams FCurrentRequest;

    /**
     * A fresh object is made for each request in processHeaders, starting with status 500, length
     * 0 and chunking off.
     */
    protected TElHTTPServerResponseParams FCurrentResponse;

    /**
     * Request body gathered by doData. processHeaders empties it for each request, and it is
     * rewound before the binding readers use it.
     */
    protected TElMemoryStream FData;

    /**
     * Outgoing body for the current request. Several paths append to it, and sendResponse sends it
     * and then empties it in its finally block.
     */
    protected TElMemoryStream FResponse;

    /**
     * Length of the buffer used to stream a supplied resource, 1,048,576 bytes by default.
     */
    protected int FSendBufferSize;

    /**
     * Binding used to send AuthnRequest and LogoutRequest; it also selects the IdP endpoint that
     * has exactly this binding value.
     */
    protected short FSPToIDPBinding;

    protected short FPrefferedIDPToSPBinding;

    /**
     * Holds every session across requests. It must be assigned before the first request, and the
     * provider does not own it.
     */
    protected TElCustomSessionManager FSessionMgr;

    /**
     * Optional replay guard. processResponse consults it only when it is assigned.
     */
    protected TElSAMLCustomOneTimeUseCache FAssertionsOneTimeUseCache;

    /**
     * Session of the current request, found by cookie or newly made in processHeaders. It becomes
     * null after destroySession or after a completed logout response.
     */
    protected TElSAMLSPSession FCurrentSession;

    /**
     * Base address joined in front of every service path to form absolute addresses; empty by
     * default.
     */
    protected String FURL;

    /**
     * Exact request paths that need a login; isResourceProtected reads this list on each request.
     */
    protected TElStringList FProtectedResources;

    protected String FIssuer;

    /**
     * IdP endpoint lists filled by configureFromMetadata or the add methods. Lookups take the
     * first endpoint whose binding matches, and Destroy frees the endpoints with the lists.
     */
    protected ArrayList FIDPSingleSignOnServices;

    protected ArrayList FIDPSingleLogoutServices;

    protected ArrayList FIDPArtifactResolutionServices;

    protected ArrayList FIDPAttributeQueryServices;

    /**
     * Relative paths of this provider's own services. Incoming request paths are compared with
     * them exactly, and saveMetadata publishes them after FURL.
     */
    protected String FACS;

    protected String FSLS;

    protected String FARS;

    protected String FMetadataURL;

    protected short FSLSBindings;

    protected short FACSBindings;

    protected short FARSBindings;

    /**
     * Path that starts provider-initiated logout when the session is at stage ordinal 3.
     */
    protected String FLogoutPage;

    /**
     * Records whether the current request path is listed in FProtectedResources; recomputed for
     * each request.
     */
    protected boolean FProtected;

    /**
     * Cookie names that processCookies searches for and that sendResponse and destroySession
     * write.
     */
    protected String FSessionCookieName;

    protected String FSAMLSessionCookieName;

    /**
     * Owned clones made by the IdP certificate setters. The signing certificate verifies incoming
     * requests, responses and artifact responses.
     */
    protected TElX509Certificate FIDPSigningCertificate;

    protected TElX509Certificate FIDPEncryptionCertificate;

    protected TElX509Certificate FIDPMetaSigningCertificate;

    /**
     * NameID formats offered by the IdP, the selected index and the caller's preferred format;
     * configureFromMetadata reconciles the three.
     */
    protected TElStringList FIDPNameIDFormats;

    protected int FIDPNameIDFormatIndex;

    protected String FIDPPrefferedNameIDFormat;

    /**
     * Compared by ordinal. Ordinal 1 makes supplyResource check the Path cookie, and any non-zero
     * value scopes the SAML cookie to the session URL.
     */
    protected TSBSAMLAccessLevel FAccessLevel;

    /**
     * Lifetime passed to each new session. A value of 0 or less also leaves Expires off the
     * cookies.
     */
    protected int FSessionTTL;

    /**
     * Largest accepted absolute gap between a message's issue instant and now, compared in
     * dateTimeToUnixTime units.
     */
    protected int FMaxIssueInstantTimeDiff;

    /**
     * Switches that turn on signing of outgoing AuthnRequest, LogoutRequest and ArtifactResolve
     * messages.
     */
    protected boolean FSignAuthnRequests;

    protected boolean FSignLogoutRequests;

    protected boolean FSignArtifactResolveRequests;

    /**
     * Parsed IdP metadata. loadMetadata owns and replaces it, and Destroy frees it.
     */
    protected TElSAMLMetadata FMetadata;

    /**
     * External storage passed to the signature handlers of outgoing signed requests; Destroy does
     * not free it.
     */
    protected TElCustomCertStorage FCertStorage;

    /**
     * This provider's own certificates, held as owned clones. The signing one signs outgoing
     * messages, and saveMetadata publishes them.
     */
    protected TElX509Certificate FSigningCertificate;

    protected TElX509Certificate FEncryptionCertificate;

    protected TElX509Certificate FMetaSigningCertificate;

    /**
     * Set only by supplyResource during processRequest. It tells sendResponse to serve a resource
     * instead of the FResponse body.
     */
    protected boolean FSupplyResource;

    protected boolean FRedirectToSuppliedResource;

    /**
     * Relay state decoded from the incoming Response by its binding, cleared for each request.
     */
    protected String FRelayState;

    protected boolean FIDPAllowCreateIdentifier;

    protected String FRedirectOnLogoutPage;

    /**
     * AuthnContext class demanded with exact comparison in AuthnRequest; empty means none is
     * requested.
     */
    protected String FRequireAuthnContextClass;

    /**
     * IdP source ID that incoming artifacts must carry. It is derived from the entity ID when
     * FAutoIDPSourceID is on and no value is set yet.
     */
    protected byte[] FIDPSourceID;

    protected boolean FAutoIDPSourceID;

    /**
     * Keeps messages sent by artifact under their message handles, and supplies them to the
     * artifact resolution branch. The provider references it but does not own it.
     */
    protected TElCustomArtifactStorage FArtifactStorage;

    /**
     * Request-scoped flag that sendResponse reads to decide whether to destroy the session. Each
     * setResponseStatus call overwrites it.
     */
    protected boolean FDestroySession;

    /**
     * Message text fetched from FArtifactStorage for the current ArtifactResolve; createResponse
     * embeds it in the reply.
     */
    protected String FArtifact;

    /**
     * This provider's own source ID when set explicitly. When it is empty, getSourceID computes a
     * value.
     */
    protected byte[] FSourceID;

    protected boolean FSignMetadata;

    /**
     * IdP entity ID, taken from metadata or the setter, and hashed by calculateIDPSourceID.
     */
    protected String FIDPEntityID;

    /**
     * Error redirect target that an OnResponderError handler may fill. When non-empty,
     * sendResponse answers with a 301 to it.
     */
    protected TSBString FErrorRedirectLocation;

    /**
     * Value of a cookie named Path in the current request, used by the access check at access
     * level ordinal 1.
     */
    protected String FRequestedPath;

    /**
     * Event holders. The constructor creates them and the setters copy into them, so they are
     * never null; most call sites test method.code before invoking.
     */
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
     * Removes the current session from FSessionMgr by its session id. When the manager held it,
     * both cookies are re-sent with an epoch expiry, OnSessionDestroy sees the removed object,
     * FCurrentSession is cleared and the object is freed. Returns false and changes nothing when
     * the manager had no such id. FCurrentSession must be non-null on entry, because its id is
     * read first.
     */
    protected final boolean destroySession() {
        String Cookie1 = "";
        String Cookie2 = "";
        boolean result = false;
        Object dummy = null;
        Object dummy1 = null;
        result = true;
        // The object the manager returns, not FCurrentSession, is what this method frees later. A
        // null return means the id was not registered.
        TElSAMLSession Sess = FSessionMgr.remove(((TElSAMLSession) FCurrentSession).getSession());
        if (Sess != null) {
            // Unix time 0 gives the epoch, a date in the past. A cookie sent with a past Expires
            // is deleted by the browser, which is how both cookies are cleared.
            Date DT = SBUtils.unixTimeToDateTime(0l);
            String[] cookieRef1 = new String[1];
            system.fpc_initialize_array_unicodestring(cookieRef1, 0);
            String[] cookieRefAlias1 = cookieRef1;
            cookieRefAlias1[0] = Cookie1;
            String[] cookieParts1 = new String[5];
            system.fpc_initialize_array_unicodestring(cookieParts1, 0);
            String[] cookiePartsAlias1 = cookieParts1;
            String[] cookiePartsAlias1b = cookiePartsAlias1;
            // Joins five parts into one header value: cookie name, '=', session id, a root path
            // and the HTTP-formatted epoch. With the default name this gives SBBSESSION=<id>;
            // Path=/; Expires=<epoch date>.
            cookiePartsAlias1b[0] = FSessionCookieName;
            cookiePartsAlias1b[1] = "=";
            cookiePartsAlias1b[2] = ((TElSAMLSession) FCurrentSession).getSession();
            cookiePartsAlias1b[3] = "; Path=/; Expires=";
            cookiePartsAlias1b[4] = TElHTTPUtils.dateTimeToHTTPTime(DT);
            system.fpc_unicodestr_concat_multi(cookieRefAlias1, cookiePartsAlias1);
            Cookie1 = cookieRef1[0];
            ((TElHTTPParams) FCurrentResponse).getCookies().add(Cookie1);
            String[] cookieRef2 = new String[1];
            system.fpc_initialize_array_unicodestring(cookieRef2, 0);
            String[] cookieRefAlias2 = cookieRef2;
            cookieRefAlias2[0] = Cookie2;
            String[] cookieParts2 = new String[5];
            system.fpc_initialize_array_unicodestring(cookieParts2, 0);
            String[] cookiePartsAlias2 = cookieParts2;
            String[] cookiePartsAlias2b = cookiePartsAlias2;
            // Same shape for the SAML session cookie, using its own name and the session's SAML
            // value. The path written here is always /.
            cookiePartsAlias2b[0] = FSAMLSessionCookieName;
            cookiePartsAlias2b[1] = "=";
            cookiePartsAlias2b[2] = FCurrentSession.getSAMLSession();
            cookiePartsAlias2b[3] = "; Path=/; Expires=";
            cookiePartsAlias2b[4] = TElHTTPUtils.dateTimeToHTTPTime(DT);
            system.fpc_unicodestr_concat_multi(cookieRefAlias2, cookiePartsAlias2);
            Cookie2 = cookieRef2[0];
            ((TElHTTPParams) FCurrentResponse).getCookies().add(Cookie2);
            String[] cookieRef3 = new String[1];
            system.fpc_initialize_array_unicodestring(cookieRef3, 0);
            String[] cookieRefAlias3 = cookieRef3;
            cookieRefAlias3[0] = Cookie1;
            SBUtils.releaseString(cookieRefAlias3);
            Cookie1 = cookieRefAlias3[0];
            String[] cookieRef4 = new String[1];
            system.fpc_initialize_array_unicodestring(cookieRef4, 0);
            String[] cookieRefAlias4 = cookieRef4;
            cookieRefAlias4[0] = Cookie2;
            SBUtils.releaseString(cookieRefAlias4);
            Cookie2 = cookieRefAlias4[0];
            // OnSessionDestroy runs while the removed session is still alive. A handler may read
            // it but must not keep it, because it is freed a few lines below.
            if (((TSBSAMLSessionEvent) FOnSessionDestroy).method.code != null) {
                ((TSBSAMLSessionEvent) FOnSessionDestroy).invoke(this, (TElSAMLSPSession) (Sess));
            }
            // Cleared before the free, so code later in this request, such as the cookie step in
            // sendResponse, sees no session.
            FCurrentSession = null;
            Object[] holder = new Object[1];
            holder[0] = Sess;
            SBUtils.freeAndNil(holder);
            Sess = (TElSAMLSession) holder[0];
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds a signed status response to the request that loadRequest stored in the current
     * session, lets OnResponsePrepared edit it, wraps it in a SOAP envelope, and appends the UTF-8
     * bytes to FResponse with no-cache headers and status 200. The finally block frees the
     * response, the stored request and the DOM documents tagged on either. It must therefore
     * follow a loadRequest that stored a request, and that request cannot be used afterwards.
     */
    protected final void createResponse(String StatusCode, String SubStatusCode) {
        String Res = "";
        byte[] ResBytes = new byte[0];
        TElSAMLRequestAbstractType Request = null;
        Object dummy = null;
        TElXMLDOMDocument Doc = null;
        TElXMLDOMElement Elem = null;
        TElSAMLSignatureHandler SigHandler = null;
        TElSAMLBinding Binding = null;
        int index = 0;
        TObject Tag = null;
        boolean Success = SBStrUtils.stringEquals(StatusCode, "urn:oasis:names:tc:SAML:2.0:status:Success");
        if (!Success) {
            FDestroySession = true;
        }
        // createByRequest picks the response class from the stored request, so the instanceof test
        // below depends on which class it returns.
        TElSAMLStatusResponseType Response = TElSAMLStatusResponseType.createByRequest(TElSAMLStatusResponseType.class, ((TElSAMLSession) FCurrentSession).getRequest());
        try {
            Response.setVersion("2.0");
            Response.setID(SBXMLSAMLCore.generateID());
            // InResponseTo echoes the stored request's ID, so the requester can match this reply
            // to its own message.
            Response.setInResponseTo(((TElSAMLSession) FCurrentSession).getRequest().getID());
            Response.setIssueInstant(SBXMLSAMLCore.currentDateTime());
            Response.setIssuer(new TElSAMLIssuerElement());
            TElSAMLNameIDElement ni = Response.getIssuer();
            String issuerStr = "";
            String[] issuerRefTmp = new String[1];
            system.fpc_initialize_array_unicodestring(issuerRefTmp, 0);
            String[] issuerRefTmpAlias = issuerRefTmp;
            issuerRefTmpAlias[0] = issuerStr;
            // The issuer is always FURL followed by FMetadataURL, e.g. <base>/sp/metadata with the
            // default path. FIssuer is not used for these responses.
            system.fpc_unicodestr_concat(issuerRefTmpAlias, FURL, FMetadataURL);
            ni.setValue(issuerRefTmpAlias[0]);
            Response.setStatus(new TElSAMLStatusElement());
            Response.getStatus().setStatusCode(new TElSAMLStatusCodeElement());
            Response.getStatus().getStatusCode().setValue(StatusCode);
            Response.getStatus().getStatusCode().setSubValue(SubStatusCode);
            SigHandler = new TElSAMLSignatureHandler();
            // Every response built here is marked signed and uses FSigningCertificate; the handler
            // object is freed in the outer finally.
            Response.setSigned(true);
            ((TElSAMLElement) Response).setHandler(SigHandler);
            ((TElSAMLSignatureHandler) ((TElSAMLElement) Response).getHandler()).setCertificate(FSigningCertificate);
            // Runs before serialisation, so any change the handler makes reaches the XML.
            if (((TSBSAMLResponsePreparedEvent) FOnResponsePrepared).method.code != null) {
                ((TSBSAMLResponsePreparedEvent) FOnResponsePrepared).invoke(this, Response);
            }
            Doc = new TElXMLDOMDocument();
            try {
                // Only an artifact response gets a payload. The message text the artifact
                // resolution branch loaded into FArtifact is parsed into this document and
                // attached as the Optional element.
                if (!(Response instanceof TElSAMLArtifactResponseElement)) {
                    if (!(Response instanceof TElSAMLLogoutResponseElement)) {
                    }
                } else {
                    Elem = SBXMLUtils.parseElementFromXMLString(FArtifact, Doc);
                    ((TElSAMLArtifactResponseElement) Response).setOptional(Elem);
                }
                // Serialised only after the payload is attached, so the Optional element is part
                // of the saved XML.
                Elem = ((TElXMLCustomElement) (Response)).saveToXML(Doc);
                ((TElXMLDOMNode) (Doc)).appendChild(Elem);
                // Replies to incoming requests always go back over SOAP; loadRequest accepts
                // nothing else in the first place.
                Binding = new TElSAMLSOAPBinding();
                try {
                    Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
                    if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
                        ((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
                    }
                    Res = Binding.saveResponse(Doc);
                    ResBytes = SBStrUtils.strToUTF8(Res);
                    // Appended to FResponse, which sendResponse later rewinds and sends with its
                    // length as Content-Length.
                    FResponse.write(ResBytes, 0, ResBytes != null ? ResBytes.length : 0);
                    ((TElHTTPParams) FCurrentResponse).getCustomHeaders().add("Cache-Control: no-cache, no-store, must-revalidate, private");
                    ((TElHTTPParams) FCurrentResponse).getCustomHeaders().add("Pragma: no-cache");
                    ((TElHTTPParams) FCurrentResponse).setContentType("application/soap+xml; charset=utf-8");
                    // setResponseStatus also recomputes FDestroySession from this code and from
                    // OnResponseStatusCode.
                    setResponseStatus(200);
                    int retValue = 0;
                } finally {
                    Object[] holder1 = new Object[1];
                    holder1[0] = Binding;
                    SBUtils.freeAndNil(holder1);
                    Binding = (TElSAMLBinding) holder1[0];
                }
                String[] resRefPtr = new String[1];
                system.fpc_initialize_array_unicodestring(resRefPtr, 0);
                String[] resRefPtrAlias = resRefPtr;
                resRefPtrAlias[0] = Res;
                SBUtils.releaseString(resRefPtrAlias);
                Res = resRefPtrAlias[0];
                byte[][] resBytesRef = new byte[1][];
                system.fpc_initialize_array_dynarr(resBytesRef, 0);
                byte[][] resBytesRefAlias = resBytesRef;
                resBytesRefAlias[0] = ResBytes;
                SBUtils.releaseArray(resBytesRefAlias);
                ResBytes = resBytesRefAlias[0];
                int retValue1 = 0;
            } finally {
                Object[] holder = new Object[1];
                holder[0] = Doc;
                SBUtils.freeAndNil(holder);
                Doc = (TElXMLDOMDocument) holder[0];
            }
            int retValue2 = 0;
        } finally {
            if (((TElSAMLElement) Response).getHandler() != null) {
                Object[] holder2 = new Object[1];
                holder2[0] = SigHandler;
                SBUtils.freeAndNil(holder2);
                SigHandler = (TElSAMLSignatureHandler) holder2[0];
            }
            // The response's tag, if one was attached, is freed together with the response.
            if (((TElSAMLElement) Response).getTag() != null) {
                Tag = ((TElSAMLElement) Response).getTag();
                Object[] holder3 = new Object[1];
                holder3[0] = Tag;
                SBUtils.freeAndNil(holder3);
                Tag = (TObject) holder3[0];
            }
            Object[] holder4 = new Object[1];
            holder4[0] = Response;
            SBUtils.freeAndNil(holder4);
            Response = (TElSAMLStatusResponseType) holder4[0];
            // The stored request and the DOM document that loadRequest tagged on it are freed
            // here, which ends the session's hold on them.
            Request = ((TElSAMLSession) FCurrentSession).getRequest();
            if (((TElSAMLElement) Request).getTag() != null) {
                Tag = ((TElSAMLElement) Request).getTag();
                Object[] holder5 = new Object[1];
                holder5[0] = Tag;
                SBUtils.freeAndNil(holder5);
                Tag = (TObject) holder5[0];
            }
            Object[] holder6 = new Object[1];
            holder6[0] = Request;
            SBUtils.freeAndNil(holder6);
            Request = (TElSAMLRequestAbstractType) holder6[0];
        }
    }

    /**
     * Overload for a status that has no sub-status; an empty sub-status value is passed on.
     */
    protected final void createResponse(String StatusCode) {
        createResponse(StatusCode, SBStrUtils.EmptyString);
    }

  //Send response: session and SAML cookies, then either the error redirect,
  //the supplied resource, or the stored response body.
  protected final void sendResponse()
  {
    TSBObject Handle = new TSBObject();
    TSBInteger Read = new TSBInteger();
    String Cookie = "";
    String DTStr = "";
    String URL = "";
    byte[] Buf = new byte[0];
    // The Server header is sent only when a name is configured.
    if ( FServerName != null && FServerName.length() > 0 ) { 
      FCurrentResponse.setServer(FServerName);
    } 
    // An error redirect set by OnResponderError in loadResponse takes priority: a 301 to that
    // location, the session destroyed, and headers only.
    if ( FErrorRedirectLocation.value != null && FErrorRedirectLocation.value.length() > 0 ) { 
      FCurrentResponse.setLocation(TSBString.assign(FErrorRedirectLocation));
      setResponseStatus(301);
      destroySession();
      FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
      return;
    } 
    // Cookies are written only for a session that is being kept. The session cookie is written
    // once per session, guarded by the CookieSet flag.
    if ( !FDestroySession && FCurrentSession != null ) { 
      if ( !FCurrentSession.getCookieSet() ) { 
        FCurrentSession.setCookieSet(true);
        if ( FCurrentSession.getSession() != null && FCurrentSession.getSession().length() > 0 ) { 
          Cookie = "";
          Cookie = Cookie + FSessionCookieName + "=" + FCurrentSession.getSession() + "; Path=/";
          // Expires is added only for a positive TTL; without it the browser treats the cookie as
          // a browser-session cookie.
          if ( FSessionTTL > 0 ) { 
            DTStr = TElHTTPUtils.dateTimeToHTTPTime(FCurrentSession.getExpires());
            Cookie = Cookie + "; Expires=" + DTStr;
          } 
          FCurrentResponse.getCookies().add(Cookie);
        } 
      } 
      // stage ordinal 3: the SAML session has been established
      if ( FCurrentSession.getStage().fpcOrdinal() == 3 && !FCurrentSession.getSAMLCookieSet() && FCurrentSession.getSAMLSession() != null && FCurrentSession.getSAMLSession().length() > 0 ) { 
        FCurrentSession.setSAMLCookieSet(true);
        Cookie = "";
        Cookie = Cookie + FSAMLSessionCookieName + "=" + FCurrentSession.getSAMLSession();
        // A non-zero access level scopes the cookie to the URL recorded when processHeaders
        // created the session. Ordinal 0 sends it for the whole site.
        if ( FAccessLevel.fpcOrdinal() != 0 ) { 
          Cookie = Cookie + "; Path=" + FCurrentSession.getURL();
        }  else { 
          Cookie = Cookie + "; Path=/";
        } 
        if ( FSessionTTL > 0 ) { 
          DTStr = TElHTTPUtils.dateTimeToHTTPTime(FCurrentSession.getExpires());
          Cookie = Cookie + "; Expires=" + DTStr;
        } 
        FCurrentResponse.getCookies().add(Cookie);
      } 
    } 
    try {
      // Without FSupplyResource, the buffered FResponse body is sent in the else branch below.
      if ( FSupplyResource ) { 
        // With FRedirectToSuppliedResource on, the first pass takes the redirect branch, which
        // sets Redirected. The session's next request then streams the resource itself.
        if ( !FRedirectToSuppliedResource || FCurrentSession.getRedirected() ) { 
          // Without an OnResourceOpen handler no resource can be read, so the reply is a 404 with
          // no body.
          if ( FOnResourceOpen.method.code == null ) { 
            setResponseStatus(404);
            FCurrentResponse.setContentLength(0L);
            // The session is destroyed when FDestroySession is set, or when the status is not 200,
            // not 404 and outside 300-599. status/300 is 1 for every code from 300 to 599, so 301,
            // 404 and 500 leave the choice to FDestroySession alone. A 204 gives 0 and destroys
            // the session.
            if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
              destroySession();
            } 
            FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
            return;
          } 
          // The resource path comes from the relay state when one was received, otherwise from the
          // request. It is URL-decoded and a leading FURL is removed.
          URL = getRequestedResourceURL();
          // The open handler sets Handle. A null handle is answered with 404, and the method
          // returns after sending the headers.
          FOnResourceOpen.invoke(this, URL, Handle);
          if ( !TSBObject.equal(Handle, null) ) { 
            setResponseStatus(200);
          }  else { 
            setResponseStatus(404);
          } 
          if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
            destroySession();
          } 
          // Chunked transfer lets the body be streamed without knowing its length beforehand.
          FCurrentResponse.setUseChunkedTransfer(true);
          FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
          if ( TSBObject.equal(Handle, null) ) { 
            return;
          } 
          // The read buffer is FSendBufferSize bytes and is allocated once per resource response.
          Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[FSendBufferSize], false, true);
          try { 
            do { 
              // Read is reset to the buffer size before each call, and the handler lowers it to
              // the bytes it placed in Buf. The loop ends when a call reports 0; e.g. a handler
              // serving 2.5 MiB with the default buffer reports 1 MiB, 1 MiB, 0.5 MiB and then 0.
              TSBInteger.assign(FSendBufferSize).fpcDeepCopy(Read);
              FOnResourceRead.invoke(this, Handle.value, Buf, Read);
              if ( TSBInteger.greater(Read, 0) ) { 
                FHTTPSServer.sendResponseData(Buf, 0, TSBInteger.assign(Read));
              } 
            }
            while (!TSBInteger.equal(Read, 0));
          }
          finally { 
            // The close handler runs even when a read throws, and it receives the same handle.
            FOnResourceClose.invoke(this, Handle.value);
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
          }
        }  else { 
          // The redirect target is the relay state, otherwise the current request URL; it is
          // URL-decoded but FURL is kept.
          if ( FRelayState == null || FRelayState.length() <= 0 ) { 
            URL = FCurrentRequest.getURL();
          }  else { 
            URL = FRelayState;
          } 
          setResponseStatus(301);
          FCurrentResponse.setLocation(SBEncoding.urlDecode(URL, false));
          // Marks the session, so the next request with the same cookies takes the streaming
          // branch above.
          FCurrentSession.setRedirected(true);
          if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
            destroySession();
          } 
          FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
        } 
      }  else { 
        // Rewound so the whole buffer is sent from its start; its length becomes Content-Length.
        FResponse.setPosition(0L);
        FCurrentResponse.setContentLength(FResponse.getLength());
        if ( FDestroySession || FCurrentResponse.getStatusCode() != 200 && FCurrentResponse.getStatusCode() / 300 != 1 && FCurrentResponse.getStatusCode() != 404 ) { 
          destroySession();
        } 
        FHTTPSServer.sendResponseHeaders(FCurrentRequest, FCurrentResponse);
        // A body is written after the headers only when the buffer is non-empty.
        if ( FCurrentResponse.getContentLength() > 0L ) { 
          FHTTPSServer.sendResponseData(FResponse);
        } 
      }
    }
    finally { 
      // FResponse is emptied for the next request and the server is told the reply is finished,
      // also when an exception ends the try block early.
      FResponse.setLength(0L);
      FHTTPSServer.responseComplete();
    }
  } /* sendResponse */

	// Dispatches the current HTTP request by its URL and the stage of the current session.
	protected final void processRequest()
	{
		int LoggedOutSessionCount;
		int i;
		String Res;
		String URL;
		int Idx;
		String[] Destinations;
		int StatusCode;
		byte[] ResBytes;
		TElSAMLRequestAbstractType Request;
		TElSAMLElement SAMLElement;
		TElSAMLStatusResponseType StatusResponseType;
		TElSAMLLogoutRequestElement LogoutRequest;
		TElSAMLLogoutResponseElement LogoutResponse;
		TElSAMLArtifactResolveElement ArtifactResolve;
		TElSAMLSession Session;
		TElSAMLNameIDElement NameID;
		TElSAMLBinding Binding;
		TElSAMLSignatureHandler SigHandler;
		TElSAMLEncryptionHandler EncHandler;
		TElSAMLEndpoint Endpoint;
		TElSAMLArtifact Artifact;
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		TSBBoolean Accept;
		TSBInteger Size;
		byte[] Tmp;
		Accept = new TSBBoolean();

		Size = new TSBInteger();

		Res = "";

		URL = "";

		String[] tempvar1;
		String[] tempvar2;
		String[] concatRef;
		byte[][] tempvar3;
		int[] statusRef;
		Object[] freeRef;
		Destinations = new String[0];
		system.fpc_initialize_array_unicodestring(Destinations, 0);
		ResBytes = new byte[0];
		Tmp = new byte[0];

		Doc = null;

		Elem = null;

		LogoutRequest = null;

		StatusResponseType = null;

		LogoutResponse = null;

		ArtifactResolve = null;

		Session = null;

		NameID = null;

		Binding = null;

		SigHandler = null;

		EncHandler = null;

		Endpoint = null;

		StatusCode = 0;

		Request = null;

		Artifact = null;

		EncHandler = null;

		SigHandler = null;

		// Routing order matters. An unprotected path that is not a service path goes to
		// supplyResource whatever the stage. The metadata path is answered next, and only then
		// does the session stage, compared by ordinal, choose the action.
		if (!FProtected && !isResourceSpecial(FCurrentRequest.getURL()))
			supplyResource();
		else if (SBStrUtils.stringEquals(FMetadataURL, FCurrentRequest.getURL()))
			supplyMetadata();
		else if (FCurrentSession.getStage().fpcOrdinal() == 0)
		{
			// At ordinal 0 the service paths are handled here. Any other path, including the
			// logout page, starts a login through sendAuthnRequest.
			if (SBStrUtils.stringEquals(FACS, FCurrentRequest.getURL()))
				processResponse();
			else if (SBStrUtils.stringEquals(FARS, FCurrentRequest.getURL()))
			{
				// Artifact resolution answers from FArtifactStorage, so it cannot run without one.
				if (FArtifactStorage == null)
					throw new EElSAMLSPError("ArtifactStorage property is not assigned");
				// Builds the one-entry list of acceptable Destination values, FURL followed by
				// FARS, e.g. <base>/sp/ArtifactResolutionService with the default path.
				tempvar2 = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar2, 0);
				Destinations = (String[]) system.fpc_setlength_dynarr_generic(Destinations, tempvar2, false, true);
				concatRef = new String[1];
				system.fpc_initialize_array_unicodestring(concatRef, 0);
				concatRef[0] = Destinations[0];
				system.fpc_unicodestr_concat(concatRef, FURL, FARS);
				Destinations[0] = concatRef[0];
				statusRef = new int[1];
				statusRef[0] = StatusCode;
				// loadRequest returns null on any rejection. A positive StatusCode then names the
				// HTTP status to use, and 0 means it supplied no code.
				SAMLElement = this.loadRequest(Destinations, statusRef);
				StatusCode = statusRef[0];
				Request = (TElSAMLRequestAbstractType) SAMLElement;
				if (Request != null)
				{
					try
					{
						// Any request type other than ArtifactResolve at this address is refused
						// with 400.
						if (!(Request instanceof TElSAMLArtifactResolveElement))
							setResponseStatus(400);
						else
						{
							changeSessionStage(TSBSAMLSPStage.spsArtifactResolveRecv);
							ArtifactResolve = (TElSAMLArtifactResolveElement) Request;
							Artifact = new TElSAMLArtifact();
							boolean ArtifactAccepted = false;
							try
							{
								// The artifact arrives as a string; its bytes are parsed to obtain
								// the source ID and the message handle.
								Tmp = SBUtils.bytesOfString(ArtifactResolve.getArtifact());
								Artifact.loadFromBuffer(Tmp);
								tempvar3 = new byte[1][];
								system.fpc_initialize_array_dynarr(tempvar3, 0);
								tempvar3[0] = Tmp;
								SBUtils.releaseArray(tempvar3);
								Tmp = tempvar3[0];
								// The artifact must carry this provider's own source ID as
								// getSourceID reports it. Otherwise a Requester/UnknownPrincipal
								// status is returned.
								if (!SBUtils.compareContent(Artifact.getSourceID(), getSourceID()))
									createResponse("urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML" + "" + ":2.0:status:UnknownPrincipal");
								else
								{
									// The XML stored under the handle when the artifact was issued
									// becomes FArtifact, which createResponse embeds in the reply.
									FArtifact = FArtifactStorage.get(Artifact.getMessageHandle());
									ArtifactAccepted = true;
								}
							}
							finally
							{
								freeRef = new Object[1];
								freeRef[0] = Artifact;
								SBUtils.freeAndNil(freeRef);
								Artifact = (TElSAMLArtifact) freeRef[0];
							}
							// The success reply is built only after the artifact object is freed,
							// and the stage changes only after the reply is built.
							if (ArtifactAccepted)
							{
								createResponse("urn:oasis:names:tc:SAML:2.0:status:Success");
								changeSessionStage(TSBSAMLSPStage.spsArtifactResponseSent);
							}
						}
					}
					finally
					{
						// The signature handler that loadRequest attached is freed here whichever
						// branch ran.
						SigHandler = (TElSAMLSignatureHandler) ((TElSAMLElement) Request).getHandler();
						if (SigHandler != null)
						{
							freeRef = new Object[1];
							freeRef[0] = SigHandler;
							SBUtils.freeAndNil(freeRef);
							SigHandler = (TElSAMLSignatureHandler) freeRef[0];
						}
					}
				}
				else
				{
					// A null request with no code from loadRequest gets 400; otherwise
					// loadRequest's code is used.
					if (StatusCode <= 0)
						setResponseStatus(400);
					else
						setResponseStatus(StatusCode);
				}
			}
			else if (SBStrUtils.stringEquals(FSLS, FCurrentRequest.getURL()))
			{
				// Same single-destination list as for artifact resolution, built from FURL and
				// FSLS.
				tempvar1 = new String[1];
				system.fpc_initialize_array_unicodestring(tempvar1, 0);
				Destinations = (String[]) system.fpc_setlength_dynarr_generic(Destinations, tempvar1, false, true);
				concatRef = new String[1];
				system.fpc_initialize_array_unicodestring(concatRef, 0);
				concatRef[0] = Destinations[0];
				system.fpc_unicodestr_concat(concatRef, FURL, FSLS);
				Destinations[0] = concatRef[0];
				statusRef = new int[1];
				statusRef[0] = StatusCode;
				SAMLElement = this.loadRequest(Destinations, statusRef);
				StatusCode = statusRef[0];
				Request = (TElSAMLRequestAbstractType) SAMLElement;
				if (Request != null)
				{
					try
					{
						// Only a LogoutRequest is processed here; any other type gets 400.
						if (!(Request instanceof TElSAMLLogoutRequestElement))
							setResponseStatus(400);
						else
						{
							changeSessionStage(TSBSAMLSPStage.spsLogoutRequestRecv);
							LogoutRequest = (TElSAMLLogoutRequestElement) Request;
							LoggedOutSessionCount = 0;
							// Each SessionIndex in the request is used as a session id. Every
							// session the manager holds under one of them is removed, freed and
							// counted.
							for (i = 0; i <= (LogoutRequest.getSessionIndexes()).getCount() - 1; i++)
							{
								Session = FSessionMgr.remove(LogoutRequest.getSessionIndexes().getString(i));
								if (Session != null)
								{
									freeRef = new Object[1];
									freeRef[0] = Session;
									SBUtils.freeAndNil(freeRef);
									Session = (TElSAMLSession) freeRef[0];
									LoggedOutSessionCount++;
								}
							}

							// When every index was found the reply is Success; when fewer were
							// found it is Responder/PartialLogout. For example, 3 indexes with 2
							// known sessions gives PartialLogout, and a request with no indexes
							// counts 0 of 0 and gets Success.
							if (LogoutRequest.getSessionIndexes().getCount() != LoggedOutSessionCount)
							{
								if (LogoutRequest.getSessionIndexes().getCount() > LoggedOutSessionCount)
									createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML" + "" + ":2.0:status:PartialLogout");
							}
							else
								createResponse("urn:oasis:names:tc:SAML:2.0:status:Success");
							// The stage moves to logout-response-sent only after the reply has
							// been built.
							changeSessionStage(TSBSAMLSPStage.spsLogoutResponseSent);
						}
					}
					finally
					{
						SigHandler = (TElSAMLSignatureHandler) ((TElSAMLElement) Request).getHandler();
						if (SigHandler != null)
						{
							freeRef = new Object[1];
							freeRef[0] = SigHandler;
							SBUtils.freeAndNil(freeRef);
							SigHandler = (TElSAMLSignatureHandler) freeRef[0];
						}
					}
				}
				else
				{
					if (StatusCode <= 0)
						setResponseStatus(400);
					else
						setResponseStatus(StatusCode);
				}
			}
			else
				sendAuthnRequest();
		}
		else if (FProtected && (FCurrentSession.getStage().fpcOrdinal() == 1))
			sendAuthnRequest();
		else if (FCurrentSession.getStage().fpcOrdinal() == 1)
			processResponse();
		else if (FCurrentSession.getStage().fpcOrdinal() == 3)
		{
			if (!SBStrUtils.stringEquals(FLogoutPage, FCurrentRequest.getURL()))
				supplyResource();
			else
			{
				// Looks for an IdP logout endpoint with exactly the binding this provider sends
				// with. If there is none, the reply is 500 and the stage is unchanged.
				Endpoint = this.getIDPSLO(FSPToIDPBinding);
				if (Endpoint != null)
				{
					LogoutRequest = new TElSAMLLogoutRequestElement();
					try
					{
						// The logout request ID is kept in the session, so the ordinal-4 branch
						// can match the IdP's LogoutResponse by InResponseTo.
						FCurrentSession.setLogoutRequestID(SBXMLSAMLCore.generateID());
						LogoutRequest.setVersion("2.0");
						LogoutRequest.setID(FCurrentSession.getLogoutRequestID());
						LogoutRequest.setIssueInstant(SBXMLSAMLCore.currentDateTime());
						LogoutRequest.setDestination(Endpoint.getLocation());
						LogoutRequest.setIssuer(new TElSAMLIssuerElement());
						// The issuer is FIssuer when set, otherwise FURL followed by FMetadataURL.
						if (!((FIssuer == null ? 0 : FIssuer.length()) > 0))
						{
							concatRef = new String[1];
							system.fpc_initialize_array_unicodestring(concatRef, 0);
							concatRef[0] = "";
							system.fpc_unicodestr_concat(concatRef, FURL, FMetadataURL);
							((LogoutRequest.getIssuer())).setValue(concatRef[0]);
						}
						else
							((LogoutRequest.getIssuer())).setValue(FIssuer);
						// The plain NameID saved by processResponse is copied, so freeing the
						// request does not free the session's own copy.
						if (FCurrentSession.getNameID() instanceof TElSAMLNameIDElement)
						{
							NameID = new TElSAMLNameIDElement();
							NameID.assign(FCurrentSession.getNameID());
							LogoutRequest.setNameID(NameID);
						}
						else if ((Object) FCurrentSession.getNameID() instanceof TElSAMLEncryptedIDElement)
						{
							// an encrypted NameID is not copied into the request
						}
						// Sends every SessionIndex collected from the login's AuthnStatements,
						// telling the IdP which of its sessions to end.
						for (i = 0; i <= (FCurrentSession.getSessionIndexes()).getCount() - 1; i++)
						{
							LogoutRequest.getSessionIndexes().add(FCurrentSession.getSessionIndexes().getString(i));
						}

						// When enabled, the request is signed with FSigningCertificate and the
						// handler also receives FCertStorage; the handler is freed in the outer
						// finally.
						if (FSignLogoutRequests)
						{
							SigHandler = new TElSAMLSignatureHandler();
							SigHandler.setCertificate(FSigningCertificate);
							SigHandler.setCertStorage(FCertStorage);
							LogoutRequest.setHandler(SigHandler);
							LogoutRequest.setSigned(true);
						}

						// OnRequestPrepared sees the finished request before it is serialised, so
						// its edits are sent.
						if (((TSBSAMLRequestPreparedEvent) FOnRequestPrepared).method.code != null)
							((TSBSAMLRequestPreparedEvent) FOnRequestPrepared).invoke(this, LogoutRequest);

						Doc = new TElXMLDOMDocument();
						try
						{
							Elem = LogoutRequest.saveToXML(Doc);
							Doc.appendChild(Elem);
							// The binding decides how the request leaves. Redirect puts it in the
							// Location of a 302, POST writes an HTML form page into FResponse, and
							// artifact stores the XML and redirects with only an artifact.
							switch (FSPToIDPBinding) {
								case SBXMLSAMLBind.sbtRedirect :
								{
									Binding = new TElSAMLRedirectBinding();
									try
									{
										Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
										((TElSAMLRedirectBinding) Binding).setURL(Endpoint.getLocation());
										if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null)
											((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
										Res = Binding.saveRequest(Doc);
										// The 302 sends the browser to the URL the binding
										// produced, which carries the encoded request.
										setResponseStatus(302);
										FCurrentResponse.setLocation(Res);
									}
									finally
									{
										freeRef = new Object[1];
										freeRef[0] = Binding;
										SBUtils.freeAndNil(freeRef);
										Binding = (TElSAMLBinding) freeRef[0];
									}
								}
								break;
								case SBXMLSAMLBind.sbtPOST :
								{
									Binding = new TElSAMLPOSTBinding();
									try
									{
										Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
										((TElSAMLPOSTBinding) Binding).setURL(Endpoint.getLocation());
										((TElSAMLPOSTBinding) Binding).setMode(TSBSAMLPOSTBindingMode.spmServer);
										if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null)
											((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
										// In server mode the POST binding produces a page, which
										// is written as the response body with a text/html type.
										Res = Binding.saveRequest(Doc);

										ResBytes = SBStrUtils.strToUTF8(Res);
										FResponse.write(ResBytes, 0,
											ResBytes != null ? ResBytes.length : 0);
										((TElHTTPParams) FCurrentResponse).setContentType("text/html");
									}
									finally
									{
										freeRef = new Object[1];
										freeRef[0] = Binding;
										SBUtils.freeAndNil(freeRef);
										Binding = (TElSAMLBinding) freeRef[0];
									}
								}
								break;
								case SBXMLSAMLBind.sbtArtifact :
								{
									// The artifact binding needs FArtifactStorage to hold the
									// message until the artifact is resolved.
									if (FArtifactStorage == null)
										throw new EElSAMLSPError("ArtifactStorage property is not assigned");
									Artifact = new TElSAMLArtifact();
									try
									{
										concatRef = new String[1];
										system.fpc_initialize_array_unicodestring(concatRef, 0);
										concatRef[0] = "";
										system.fpc_unicodestr_concat(concatRef, FURL, FMetadataURL);
										// The artifact is initialised from FURL followed by
										// FMetadataURL and uses endpoint index 1.
										Artifact.initialize(concatRef[0]);
										Artifact.setEndPointIndex((short) 1);
										// Two-pass sizing: the call with an empty array reports
										// the needed length in Size, the array is resized to that
										// length, and the second call fills it.
										TSBInteger.assign(0).fpcDeepCopy(Size);
										Tmp = SBUtils.emptyArray();
										Artifact.saveToBuffer(Tmp, Size);
										Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[TSBInteger.assign(Size)], false, true);
										Artifact.saveToBuffer(Tmp, Size);
										Binding = new TElSAMLRedirectBinding();
										try
										{
											Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
											((TElSAMLRedirectBinding) Binding).setURL(Endpoint.getLocation());
											concatRef = new String[1];
											system.fpc_initialize_array_unicodestring(concatRef, 0);
											concatRef[0] = "";
											system.fpc_unicodestr_concat(concatRef, FURL, FCurrentRequest.getURL());
											((TElSAMLRedirectBinding) Binding).setRelayState(concatRef[0]);
											if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null)
												((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
											Res = Binding.saveArtifact(Tmp);
											tempvar3 = new byte[1][];
											system.fpc_initialize_array_dynarr(tempvar3, 0);
											tempvar3[0] = Tmp;
											SBUtils.releaseArray(tempvar3);
											Tmp = tempvar3[0];

											// The serialised message is stored under the
											// artifact's handle; the artifact resolution branch of
											// processRequest returns it when that artifact is
											// presented.
											FArtifactStorage.add(Artifact.getMessageHandle(), SBXMLSAMLCommon.xmlDocToStr(Doc));
											setResponseStatus(302);
											FCurrentResponse.setLocation(Res);
										}
										finally
										{
											freeRef = new Object[1];
											freeRef[0] = Binding;
											SBUtils.freeAndNil(freeRef);
											Binding = (TElSAMLBinding) freeRef[0];
										}
									}
									finally
									{
										freeRef = new Object[1];
										freeRef[0] = Artifact;
										SBUtils.freeAndNil(freeRef);
										Artifact = (TElSAMLArtifact) freeRef[0];
									}
								}
								break;
							}
							concatRef = new String[1];
							system.fpc_initialize_array_unicodestring(concatRef, 0);
							concatRef[0] = Res;
							SBUtils.releaseString(concatRef);
							Res = concatRef[0];
							tempvar3 = new byte[1][];
							system.fpc_initialize_array_dynarr(tempvar3, 0);
							tempvar3[0] = ResBytes;
							SBUtils.releaseArray(tempvar3);
							ResBytes = tempvar3[0];
						}
						finally
						{
							freeRef = new Object[1];
							freeRef[0] = Doc;
							SBUtils.freeAndNil(freeRef);
							Doc = (TElXMLDOMDocument) freeRef[0];
						}
					}
					finally
					{
						// The signature handler is freed only if one was attached; the request
						// itself is always freed.
						if (((TElSAMLElement) LogoutRequest).getHandler() != null)
						{
							freeRef = new Object[1];
							freeRef[0] = SigHandler;
							SBUtils.freeAndNil(freeRef);
							SigHandler = (TElSAMLSignatureHandler) freeRef[0];
						}
						freeRef = new Object[1];
						freeRef[0] = LogoutRequest;
						SBUtils.freeAndNil(freeRef);
						LogoutRequest = (TElSAMLLogoutRequestElement) freeRef[0];
					}
					// Reached only when no exception escaped, so this stage means a logout request
					// was actually produced.
					changeSessionStage(TSBSAMLSPStage.spsLogoutRequestSent);
				}
				else
					setResponseStatus(500);
			}
		}
		else if (FCurrentSession.getStage().fpcOrdinal() == 4)
		{
			// At ordinal 4, only a LogoutResponse sent to FSLS is accepted. The query string is
			// cut off before the path comparison.
			URL = FCurrentRequest.getURL();
			Idx = SBStrUtils.stringIndexOf(URL, (char) 63);
			// Positions are 1-based. For /sp/SingleLogoutService?SAMLResponse=... the '?' is at
			// position 24, so the first 23 characters remain.
			if (Idx >= 1)
			{
				URL = SBStrUtils.stringSubstring(URL, 1, Idx - 1);
			}
			if (!SBStrUtils.stringEquals(FSLS, URL))
				setResponseStatus(400);
			else
			{
				// The stage changes before validation, so even a rejected response leaves the
				// session in the logout-response-received stage.
				changeSessionStage(TSBSAMLSPStage.spsLogoutResponseReceived);
				String logoutRequestID = FCurrentSession.getLogoutRequestID();
				concatRef = new String[1];
				system.fpc_initialize_array_unicodestring(concatRef, 0);
				concatRef[0] = "";
				system.fpc_unicodestr_concat(concatRef, FURL, FSLS);
				statusRef = new int[1];
				statusRef[0] = StatusCode;
				// loadResponse checks the reply's InResponseTo against the stored logout request
				// ID and its Destination against FURL followed by FSLS.
				StatusResponseType = this.loadResponse(logoutRequestID, concatRef[0], statusRef);
				StatusCode = statusRef[0];
				// Only a LogoutResponse counts. A null result or another type falls through to the
				// status-code branch below.
				if (StatusResponseType != null && StatusResponseType instanceof TElSAMLLogoutResponseElement)
				{
					LogoutResponse = (TElSAMLLogoutResponseElement) StatusResponseType;
					boolean Accepted;
					try
					{
						// Accept starts true; OnResponseReceived may set it false to refuse the
						// response with 400.
						TSBBoolean.assign(true).fpcDeepCopy(Accept);
						if (((TSBSAMLResponseReceivedEvent) FOnResponseReceived).method.code != null)
							((TSBSAMLResponseReceivedEvent) FOnResponseReceived).invoke(this, LogoutResponse, Accept);
						if (TSBBoolean.not(Accept))
						{
							setResponseStatus(400);
							Accepted = false;
						}
						else
							Accepted = true;
					}
					finally
					{
						// The response is freed before logout completes, so the handlers called
						// below cannot reach it.
						freeRef = new Object[1];
						freeRef[0] = LogoutResponse;
						SBUtils.freeAndNil(freeRef);
						LogoutResponse = (TElSAMLLogoutResponseElement) freeRef[0];
					}
					if (Accepted)
					{
						// When a logout page is configured, the reply is a 302 to it; otherwise it
						// is a plain 200.
						if ((FRedirectOnLogoutPage == null ? 0 : FRedirectOnLogoutPage.length()) != 0)
						{
							FCurrentResponse.setLocation(FRedirectOnLogoutPage);
							setResponseStatus(302);
						}
						else
							setResponseStatus(200);

						// OnLogout receives the session and the response parameters, so it can
						// still change headers or status.
						if (((TSBSAMLLogoutEvent) FOnLogout).method.code != null)
							((TSBSAMLLogoutEvent) FOnLogout).invoke(this, FCurrentSession, FCurrentResponse);

						// Here OnSessionDestroy fires before the session leaves the manager,
						// unlike in destroySession.
						if (((TSBSAMLSessionEvent) FOnSessionDestroy).method.code != null)
							((TSBSAMLSessionEvent) FOnSessionDestroy).invoke(this, FCurrentSession);
						// The session is removed by its id and freed through FCurrentSession,
						// leaving it null, so sendResponse writes no cookies. If the manager no
						// longer held the session, the reply becomes 500.
						Session = FSessionMgr.remove(((TElSAMLSession) FCurrentSession).getSession());
						if (Session != null)
						{
							freeRef = new Object[1];
							freeRef[0] = FCurrentSession;
							SBUtils.freeAndNil(freeRef);
							FCurrentSession = (TElSAMLSPSession) freeRef[0];
						}
						else
							setResponseStatus(500);
					}
				}
				else
				{
					if (StatusCode <= 0)
						setResponseStatus(400);
					else
						setResponseStatus(StatusCode);
				}
			}
		}
		else
			setResponseStatus(400);
	}
	
	/**
	 * Handles the IdP's Response at the assertion consumer path. After the path check the stage
	 * moves to response-received, and loadResponse validates the message against the session's
	 * AuthnRequest ID and against FURL followed by FACS. A single assertion is decrypted if
	 * needed, checked against the one-time-use cache, and its NameID and SessionIndex values are
	 * copied into the session. OnResponseReceived may then refuse the response. On acceptance the
	 * stage moves on and supplyResource decides whether the resource is served.
	 */
	protected final void processResponse()
	{
		TElSAMLResponseElement Response;
		TElSAMLEncryptedAssertionElement EncAssertion;
		TElSAMLAssertionElement Assertion;
		TElSAMLAuthnStatementElement AuthnStatement;
		TElSAMLNameIDElement NameID;
		TElSAMLEncryptionHandler EncHandler;
		String URL, AuthnRequestID, Dest;
		TObject Tag;
		int I;
		int StatusCode;
		boolean Accepted;
		TSBBoolean Accept = new TSBBoolean();
		TElSAMLStatusResponseType StatusResponseType;
		
		StatusCode = 0;
		Accepted = false;
		Response = null;
		Assertion = null;
		AuthnStatement = null;
		EncAssertion = null;
		EncHandler = null;
		NameID = null;
		Tag = null;
		// The query string is removed (positions are 1-based) before comparing with FACS, because
		// the redirect and artifact bindings carry their data there.
		int queryIndex = SBStrUtils.stringIndexOf(FCurrentRequest.getURL(), '?');
		if (queryIndex < 1)
		{
			URL = FCurrentRequest.getURL();
		}
		else
		{
			URL = SBStrUtils.stringSubstring(FCurrentRequest.getURL(), 1, queryIndex - 1);
		}
		
		// A Response sent to any other path is refused with 400.
		if (!SBStrUtils.stringEquals(FACS, URL))
		{
			setResponseStatus(400);
			return;
		}
		
		// The stage changes before validation, so even a rejected response leaves the session in
		// the response-received stage.
		changeSessionStage(TSBSAMLSPStage.spsResponseReceived);
		
		// This is the ID sendAuthnRequest stored; loadResponse refuses a Response whose non-empty
		// InResponseTo differs from it.
		AuthnRequestID = FCurrentSession.getAuthnRequestID();
		
		String[] DestRef = new String[] { "" };
		system.fpc_unicodestr_concat(DestRef, FURL, FACS);
		Dest = DestRef[0];
		
		int[] StatusCodeRef = new int[1];
		
		StatusCodeRef[0] = StatusCode;
		
		StatusResponseType = loadResponse(AuthnRequestID, Dest, StatusCodeRef);

		StatusCode = StatusCodeRef[0];
		// A null result, or a status response of another type, is refused. The code from
		// loadResponse is used when positive, otherwise 400.
		if (StatusResponseType == null || (!(StatusResponseType instanceof TElSAMLResponseElement)))
		{
			if (StatusCode > 0)
			{
				setResponseStatus(StatusCode);
			}
			else
			{
				setResponseStatus(400);
			}
			
			return;
		}
		
		Response = (TElSAMLResponseElement)(StatusResponseType);
		
		try
		{
			// A Response without assertions is refused; the return still passes through the
			// finally block that frees it.
			if (Response.getAssertionCount() == 0)
			{
				setResponseStatus(400);
				return;
			}
			
			// Assertion handling runs only for exactly one assertion. With two or more, none is
			// decrypted, cached or copied, and the response goes straight to OnResponseReceived.
			if (Response.getAssertionCount() == 1)
			{
				if ((Object)Response.getAssertions(0) instanceof TElSAMLEncryptedAssertionElement)
				{
					EncAssertion = (TElSAMLEncryptedAssertionElement)(Object)(Response.getAssertions(0));
					// Decryption uses this provider's FEncryptionCertificate; a failed decryption
					// raises EElSAMLSPError.
					EncHandler = new TElSAMLEncryptionHandler();
					
					try
					{
						EncHandler.setCertificate(FEncryptionCertificate);
						((TElSAMLElement)(EncAssertion)).setHandler((TElSAMLEncryptionHandler)EncHandler);
						EncAssertion.decrypt();

						if (!EncAssertion.getDecrypted())
						{
							throw new EElSAMLSPError("Decryption error %d");
						}
						Assertion = (TElSAMLAssertionElement)(Object)(EncAssertion);
					}
					finally
					{
						Object[] EncHandlerRef = new Object[] { EncHandler };
						SBUtils.freeAndNil(EncHandlerRef);
						EncHandler = (TElSAMLEncryptionHandler)EncHandlerRef[0];
						((TElSAMLElement)(EncAssertion)).setHandler(null);
					}
				}
				else
				{
					Assertion = (TElSAMLAssertionElement)(Object)(Response.getAssertions(0));
				}
				
				// With a cache assigned, an assertion it has already seen is refused with 400, and
				// a new one is recorded. Each assertion is therefore accepted at most once.
				if (FAssertionsOneTimeUseCache != null)
				{
					if (FAssertionsOneTimeUseCache.find(Assertion))
					{
						setResponseStatus(400);
						return;
					}
					else
					{
						FAssertionsOneTimeUseCache.add(Assertion);
					}
				}
				
				// Only a plain NameID is copied into the session, where the logout request later
				// reads it.
				if (Assertion.getSubject().getID() instanceof TElSAMLNameIDElement)
				{
					NameID = new TElSAMLNameIDElement();

					NameID.assign(Assertion.getSubject().getID());

					FCurrentSession.setNameID((TElSAMLNameIDElement)NameID);
				}
				else if ((Object)Assertion.getSubject().getID() instanceof TElSAMLEncryptedIDElement)
				{
					// encrypted subject identifiers are left as they are
				}
				
				// The SessionIndex of every AuthnStatement is appended to the session's list,
				// which the logout request later sends to the IdP.
				int LastIndex = Assertion.getStatementCount() - 1;
				for (I = 0; I <= LastIndex; I++)
				{
					if ((Object)Assertion.getStatements(I) instanceof TElSAMLAuthnStatementElement)
					{
						AuthnStatement = (TElSAMLAuthnStatementElement)(Object)(Assertion.getStatements(I));
						FCurrentSession.getSessionIndexes().add(AuthnStatement.getSessionIndex());
					}
				}
			}
			
			// Accept starts true; OnResponseReceived may set it false, which gives 400.
			TSBBoolean.assign(true).fpcDeepCopy(Accept);
			if (FOnResponseReceived.method.code != null)
			{
				FOnResponseReceived.invoke(this, Response, Accept);
			}
			
			if (TSBBoolean.not(Accept))
			{
				setResponseStatus(400);
				return;
			}
			
			Accepted = true;
		}
		finally
		{
			// The DOM document that loadResponse tagged on the response is freed with it on every
			// exit path.
			if (((TElSAMLElement)(Response)).getTag() != null)
			{
				Tag = ((TElSAMLElement)(Response)).getTag();
				Object[] TagRef = new Object[] { Tag };
				SBUtils.freeAndNil(TagRef);
				Tag = (TObject)TagRef[0];
			}
			Object[] ResponseRef = new Object[] { Response };
			SBUtils.freeAndNil(ResponseRef);
			Response = (TElSAMLResponseElement)ResponseRef[0];
		}
		
		// the resource is supplied only after the response has been released
		if (Accepted)
		{
			changeSessionStage(TSBSAMLSPStage.spsResourceSupplied);
			// supplyResource can still refuse with 403 when the access level ordinal is 1.
			supplyResource();
		}
	}

	/**
	 * Starts a login. Builds an AuthnRequest for the IdP single sign-on endpoint that matches
	 * FSPToIDPBinding and sends it through that binding. The relay state is FURL plus the current
	 * path, so the user can be returned there after login. The new request ID is kept in the
	 * session for processResponse. With no matching endpoint the reply is 500 and the stage stays
	 * unchanged.
	 */
	protected final void sendAuthnRequest()
	{
		String Res, BodyS;
		byte[] ResBytes, Tmp;
		TElSAMLAuthnRequestElement AuthnRequest;
		TElSAMLEndpoint Endpoint;
		TElSAMLBinding Binding;
		TElSAMLSignatureHandler SigHandler;
		TElSAMLArtifact Artifact;
		TElXMLDOMDocument Doc;
		TElXMLDOMElement Elem;
		TSBInteger Size = new TSBInteger();
		
		Res = "";
		BodyS = "";
		ResBytes = new byte[0];
		Tmp = new byte[0];
		Doc = null;
		Elem = null;
		Binding = null;
		SigHandler = null;
		AuthnRequest = null;
		Artifact = null;
		Endpoint = getIDPSSO(FSPToIDPBinding);
		if (Endpoint == null)
		{
			setResponseStatus(500);
			return;
		}
		
		AuthnRequest = new TElSAMLAuthnRequestElement();
		try
		{
			// Stored before anything is sent, so the IdP's Response can be matched by its
			// InResponseTo.
			FCurrentSession.setAuthnRequestID(SBXMLSAMLCore.generateID());
			((TElSAMLRequestAbstractType)(AuthnRequest)).setID((String)FCurrentSession.getAuthnRequestID());
			((TElSAMLRequestAbstractType)(AuthnRequest)).setIssueInstant(SBXMLSAMLCore.currentDateTime());
			((TElSAMLRequestAbstractType)(AuthnRequest)).setDestination(Endpoint.getLocation());

			String[] AcsURLRef = new String[] { "" };
			system.fpc_unicodestr_concat(AcsURLRef, FURL, FACS);
			// Tells the IdP where to send its reply: FURL followed by FACS, e.g.
			// <base>/sp/AssertionConsumerService with the default path.
			AuthnRequest.setAssertionConsumerServiceURL(AcsURLRef[0]);

			// The binding the IdP should answer with, taken from FPrefferedIDPToSPBinding.
			AuthnRequest.setProtocolBinding(TElSAMLBinding.bindingToStr(FPrefferedIDPToSPBinding));
			((TElSAMLRequestAbstractType)(AuthnRequest)).setIssuer(new TElSAMLIssuerElement());
			// The issuer is FIssuer when set, otherwise FURL followed by FMetadataURL.
			if ((FIssuer == null ? 0 : FIssuer.length()) <= 0)
			{
				String[] IssuerRef = new String[] { "" };
				system.fpc_unicodestr_concat(IssuerRef, FURL, FMetadataURL);
				((TElSAMLNameIDElement)(((TElSAMLRequestAbstractType)(AuthnRequest)).getIssuer())).setValue(IssuerRef[0]);
			}
			else
			{
				((TElSAMLNameIDElement)(((TElSAMLRequestAbstractType)(AuthnRequest)).getIssuer())).setValue(FIssuer);
			}
			
			// AllowCreate follows FIDPAllowCreateIdentifier. The format is chosen by
			// chooseNameIDFormat, which also fires OnChooseNameIDPolicy.
			AuthnRequest.setNameIDPolicy(new TElSAMLNameIDPolicyElement());
			AuthnRequest.getNameIDPolicy().setAllowCreate(FIDPAllowCreateIdentifier);
			AuthnRequest.getNameIDPolicy().setUseAllowCreate(true);
			chooseNameIDFormat(AuthnRequest.getNameIDPolicy());
			// When a class is required, it is requested as the only entry with exact comparison.
			if ((FRequireAuthnContextClass == null ? 0 : FRequireAuthnContextClass.length()) > 0)
			{
				AuthnRequest.setRequestedAuthnContext(new TElSAMLRequestedAuthnContextElement());
				AuthnRequest.getRequestedAuthnContext().setRefType(SBXMLSAMLProtocol.acrtClass);
				AuthnRequest.getRequestedAuthnContext().setComparison(SBXMLSAMLProtocol.acctExact);
				AuthnRequest.getRequestedAuthnContext().getList().add(FRequireAuthnContextClass);
			}
			
			// Signing uses FSigningCertificate and FCertStorage; the handler is freed in the outer
			// finally.
			if (FSignAuthnRequests)
			{
				SigHandler = new TElSAMLSignatureHandler();
				SigHandler.setCertificate(FSigningCertificate);
				SigHandler.setCertStorage(FCertStorage);
				((TElSAMLElement)(AuthnRequest)).setHandler(SigHandler);
				((TElSAMLRequestAbstractType)(AuthnRequest)).setSigned(true);
			}
			
			if (FOnRequestPrepared.method.code != null)
			{
				FOnRequestPrepared.invoke(this, AuthnRequest);
			}
			
			Doc = new TElXMLDOMDocument();
			try
			{
				Elem = ((TElXMLCustomElement)(AuthnRequest)).saveToXML(Doc);
				((TElXMLDOMNode)(Doc)).appendChild(Elem);
				// Redirect binding: the encoded request goes into the Location of a 302.
				if (FSPToIDPBinding == SBXMLSAMLBind.sbtRedirect)
				{
					Binding = new TElSAMLRedirectBinding();
					try
					{
						Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
						((TElSAMLRedirectBinding)(Binding)).setURL(Endpoint.getLocation());

						String[] RelayStateRef = new String[] { "" };
						system.fpc_unicodestr_concat(RelayStateRef, FURL, FCurrentRequest.getURL());
						((TElSAMLRedirectBinding)(Binding)).setRelayState(RelayStateRef[0]);

						if (FOnBeforeBindingUse.method.code != null)
						{
							FOnBeforeBindingUse.invoke(this, Binding);
						}
						
						Res = Binding.saveRequest(Doc);
						setResponseStatus(302);
						FCurrentResponse.setLocation(Res);
					}
					finally
					{
						Object[] BindingRef = new Object[] { Binding };
						SBUtils.freeAndNil(BindingRef);
						Binding = (TElSAMLBinding)BindingRef[0];
					}
				}
				else
				{
					// POST binding: the HTML page produced in server mode becomes the body of a
					// 200 reply.
					if (FSPToIDPBinding == SBXMLSAMLBind.sbtPOST)
					{
						Binding = new TElSAMLPOSTBinding();
						try
						{
							Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
							((TElSAMLPOSTBinding)(Binding)).setURL(Endpoint.getLocation());
							((TElSAMLPOSTBinding)(Binding)).setMode(TSBSAMLPOSTBindingMode.spmServer);

							String[] RelayStateRef = new String[] { "" };
							system.fpc_unicodestr_concat(RelayStateRef, FURL, FCurrentRequest.getURL());
							((TElSAMLPOSTBinding)(Binding)).setRelayState(RelayStateRef[0]);

							if (FOnBeforeBindingUse.method.code != null)
							{
								FOnBeforeBindingUse.invoke(this, Binding);
							}
							
							Res = Binding.saveRequest(Doc);
							ResBytes = SBStrUtils.strToUTF8(Res);
							FResponse.write(ResBytes, 0, ResBytes != null ? ResBytes.length : 0);
							((TElHTTPParams)(FCurrentResponse)).setContentType("text/html");
							setResponseStatus(200);
						}
						finally
						{
							Object[] BindingRef = new Object[] { Binding };
							SBUtils.freeAndNil(BindingRef);
							Binding = (TElSAMLBinding)BindingRef[0];
						}
					}
					else
					{
						// Artifact binding: the XML is stored, and only the artifact travels in
						// the redirect.
						if (FSPToIDPBinding == SBXMLSAMLBind.sbtArtifact)
						{
							if (FArtifactStorage == null)
							{
								throw new EElSAMLSPError("ArtifactStorage property is not assigned");
							}
							
							Artifact = new TElSAMLArtifact();
							try
							{
								String[] ArtifactURLRef = new String[] { "" };
								system.fpc_unicodestr_concat(ArtifactURLRef, FURL, FMetadataURL);
								Artifact.initialize(ArtifactURLRef[0]);

								Artifact.setEndPointIndex((short) 1);
								
								// A configured FSourceID replaces the artifact's source ID, so it
								// agrees with getSourceID, which returns FSourceID when one is
								// set.
								if ((FSourceID!= null ? FSourceID.length : 0) > 0)
								{
									Artifact.setSourceID(FSourceID);
								}
								
								// the first call only reports the needed buffer size
								TSBInteger.assign(0).fpcDeepCopy(Size);
								Tmp = SBUtils.emptyArray();
								Artifact.saveToBuffer(Tmp, Size);

								// Resized to the length the first call reported, then filled by
								// the second call.
								Tmp = (byte[])system.fpc_setlength_dynarr_generic(Tmp, new byte[TSBInteger.assign(Size)], false, true);
								Artifact.saveToBuffer(Tmp, Size);
								Binding = new TElSAMLRedirectBinding();
								try
								{
									Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
									((TElSAMLRedirectBinding)(Binding)).setURL(Endpoint.getLocation());
									String[] RelayStateRef = new String[] { "" };
									system.fpc_unicodestr_concat(RelayStateRef, FURL, FCurrentRequest.getURL());
									((TElSAMLRedirectBinding)(Binding)).setRelayState(RelayStateRef[0]);

									if (FOnBeforeBindingUse.method.code != null)
									{
										FOnBeforeBindingUse.invoke(this, Binding);
									}
									
									Res = Binding.saveArtifact(Tmp);
									byte[][] TmpRef = new byte[][] { Tmp };
									SBUtils.releaseArray(TmpRef);
									Tmp = TmpRef[0];
									// The document text is stored under the artifact's message
									// handle, for the artifact resolution branch of processRequest
									// to return later.
									BodyS = SBXMLSAMLCommon.xmlDocToStr(Doc);
									FArtifactStorage.add(Artifact.getMessageHandle(), BodyS);
									String[] BodySRef = new String[] { BodyS };
									SBUtils.releaseString(BodySRef);
									BodyS = BodySRef[0];
									setResponseStatus(302);
									FCurrentResponse.setLocation(Res);
								}
								finally
								{
									Object[] BindingRef = new Object[] { Binding };
									SBUtils.freeAndNil(BindingRef);
									Binding = (TElSAMLBinding)BindingRef[0];
								}
							}
							finally
							{
								Object[] ArtifactRef = new Object[] { Artifact };
								SBUtils.freeAndNil(ArtifactRef);
								Artifact = (TElSAMLArtifact)ArtifactRef[0];
							}
						}
					}
				}
				
				String[] ResRef = new String[] { Res };
				SBUtils.releaseString(ResRef);
				Res = ResRef[0];
				byte[][] ResBytesRef = new byte[][] { ResBytes };
				SBUtils.releaseArray(ResBytesRef);
				ResBytes = ResBytesRef[0];
			}
			finally
			{
				Object[] DocRef = new Object[] { Doc };
				SBUtils.freeAndNil(DocRef);
				Doc = (TElXMLDOMDocument)DocRef[0];
			}
		}
		finally
		{
			// The signature handler is freed only if one was attached.
			if (((TElSAMLElement)(AuthnRequest)).getHandler() != null)
			{
				Object[] SigHandlerRef = new Object[] { SigHandler };
				SBUtils.freeAndNil(SigHandlerRef);
				SigHandler = (TElSAMLSignatureHandler)SigHandlerRef[0];
			}
			
			Object[] AuthnRequestRef = new Object[] { AuthnRequest };
			SBUtils.freeAndNil(AuthnRequestRef);
			AuthnRequest = (TElSAMLAuthnRequestElement)AuthnRequestRef[0];
		}
		
		// The stage is set after the request objects are released; the browser's next request is
		// then routed by this stage.
		changeSessionStage(TSBSAMLSPStage.spsAuthnRequestSent);
	}

    /**
     * The server's header callback; all the work is done in processHeaders.
     */
    protected final void doRequestHeadersReceived(TObject Sender, TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
        processHeaders(RequestInfo, Accepted);
    }

    /**
     * Written starts at 0, so the server gets no bytes unless an OnReceive handler fills Buffer,
     * up to MaxSize, and sets Written.
     */
    protected final void doReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written) {
        TSBInteger.assign(0).fpcDeepCopy(Written);
        if (FOnReceive.method.code != null) {
            ((TSBReceiveEvent)FOnReceive).invoke(this, Buffer, MaxSize, Written);
        }

    }

    /**
     * Passes each outgoing buffer from the server to OnSend when a handler is assigned.
     */
    protected final void doSend(TObject Sender, byte[] Buffer) {
        if (FOnSend.method.code != null) {
            ((TSBSendEvent)FOnSend).invoke(this, Buffer);
        }

    }

    /**
     * Reports SSL errors from the server to OnSSLError when a handler is assigned.
     */
    protected void doSSLError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote) {
        if (FOnSSLError.method.code != null) {
            ((TSBErrorEvent)FOnSSLError).invoke(this, ErrorCode, Fatal, Remote);
        }

    }

    /**
     * Forwards the server's connection-open notice to OnOpenConnection when assigned.
     */
    protected final void doOpenConnection(TObject Sender) {
        if (FOnOpenConnection.method.code != null) {
            ((TSBOpenConnectionEvent)FOnOpenConnection).invoke(this);
        }

    }

    /**
     * Forwards the close reason to OnCloseConnection when assigned.
     */
    protected final void doCloseConnection(TObject Sender, TSBCloseReason CloseDescription) {
        if (FOnCloseConnection.method.code != null) {
            ((TSBCloseConnectionEvent)FOnCloseConnection).invoke(this, CloseDescription);
        }

    }

    /**
     * Appends each chunk of the request body to FData, which processHeaders emptied for this
     * request.
     */
    protected final void doData(TObject Sender, byte[] Buffer) {
        FData.write(Buffer, 0, (Buffer == null) ? 0 : ((Buffer != null) ? Buffer.length : 0));
    }

    /**
     * Used for requests with a body. FData is rewound so the binding readers start at its first
     * byte, then the request is processed and answered. Requests without a body were already
     * handled in processHeaders.
     */
    protected final void doRequestBodyReceived(TObject Sender, TElHTTPServerRequestParams RequestInfo) {
        ((TElStream)FData).setPosition(0L);
        processRequest();
        sendResponse();
    }

    /**
     * Takes no server certificate on trust. An OnBeforeHTTPSClientUse handler that sets the
     * client's own OnCertificateValidate decides in place of this one.
     */
    protected final void doCertificateValidate(TObject Sender, TElX509Certificate X509Certificate, TSBBoolean Validate) {
        // resolveArtifact and sendRequest attach this validator to their HTTPS clients before
        // OnBeforeHTTPSClientUse runs.
        TSBBoolean.assign(false).fpcDeepCopy(Validate);
    }

    /**
     * Runs for every request when its headers arrive. It checks the licence and resets the
     * per-request fields. It finds the session through the SAML session cookie first and the plain
     * session cookie second, drops the session if it has expired, and creates and registers a new
     * one when none is left. A request without a body is processed and answered at once. Throws
     * when no session manager is assigned.
     */
    protected final void processHeaders(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
        String Session = "";
        String SAMLSession = "";
        int Index = 0;
        TElSAMLSPSession Sess = null;
        // The SAML licence must be present; otherwise EElLicenseError is raised before any state
        // is touched.
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSAML)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }

        if (FSessionMgr != null) {
            FCurrentRequest = RequestInfo;
            FCurrentResponse = new TElHTTPServerResponseParams();
            // From here on the request URL is whatever urlExtractPath returns, and every path
            // comparison in this class uses that value.
            FCurrentRequest.setURL(SBSAMLServiceProvider.urlExtractPath(FCurrentRequest.getURL()));
            ((TElHTTPParams)FCurrentResponse).setContentLength(0L);
            FCurrentResponse.setUseChunkedTransfer(false);
            FData.setLength(0L);
            FResponse.setLength(0L);
            TSBBoolean.assign(true).fpcDeepCopy(Accepted);
            // The status starts at 500, so a branch that sets no status answers with 500.
            FCurrentResponse.setStatusCode(500);
            // FProtected is decided once per request from the exact path.
            FProtected = isResourceProtected(FCurrentRequest.getURL());
            FSupplyResource = false;
            // The relay state and error redirect are cleared, so values from the previous request
            // cannot carry over into this one.
            FRelayState = SBStrUtils.EmptyString;
            TSBString tmpString = new TSBString();
            TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(tmpString);
            tmpString.fpcDeepCopy(FErrorRedirectLocation);
            Index = -1;
            String[] stringRetVal = new String[1];
            system.fpc_initialize_array_unicodestring(stringRetVal, 0);
            String[] stringRetVal1 = new String[1];
            system.fpc_initialize_array_unicodestring(stringRetVal1, 0);
            String[] stringRetVal2 = new String[1];
            system.fpc_initialize_array_unicodestring(stringRetVal2, 0);
            processCookies(stringRetVal, stringRetVal1, stringRetVal2);
            Session = stringRetVal[0];
            SAMLSession = stringRetVal1[0];
            FRequestedPath = stringRetVal2[0];
            FCurrentSession = null;
            FDestroySession = false;
            // The SAML session cookie takes priority: its value is searched among the sessions'
            // SAML values, and the session is taken by the index found.
            if (((SAMLSession == null) ? 0 : SAMLSession.length()) > 0) {
                Index = findBySAMLSession(SAMLSession);
                if (Index >= 0) {
                    FCurrentSession = (TElSAMLSPSession)(FSessionMgr.getSession(Index));
                }

            }

            // Only when that search finds nothing is the plain session cookie looked up by id.
            if (Index < 0) {
                if (((Session == null) ? 0 : Session.length()) > 0) {
                    FCurrentSession = (TElSAMLSPSession)(FSessionMgr.find(Session));
                }

            }

            // A session whose Expires is earlier than the current UTC time is destroyed, which
            // also queues cookie-expiring headers.
            if ((FCurrentSession != null) && (SBUtils.dateTimeCompare(SBUtils.utcNow(), ((TElSAMLSession)FCurrentSession).getExpires()) > 0)) {
                destroySession();
            }

            // A new session gets the TTL, records the requested path for cookie scoping and is
            // registered; then OnSessionCreate fires.
            if (FCurrentSession == null) {
                Sess = new TElSAMLSPSession();
                Sess.generate(FSessionTTL);
                ((TElSAMLSession)Sess).setURL(FCurrentRequest.getURL());
                FSessionMgr.add(Sess);
                FCurrentSession = Sess;
                if (FOnSessionCreate.method.code != null) {
                    ((TSBSAMLSessionEvent)FOnSessionCreate).invoke(this, Sess);
                }

            }

            // A request with no body is handled now; a request with a body waits for
            // doRequestBodyReceived.
            if (((TElHTTPParams)FCurrentRequest).getContentLength() <= 0L) {
                processRequest();
                sendResponse();
            }

        }
        else {
            throw new EElSAMLSPError("SessionManager property is not assigned");
        }

    }

    /**
     * Returns true when the current request's path equals one entry of FProtectedResources
     * exactly. The first match stops the search, and an empty list gives false. The comparison
     * reads FCurrentRequest's URL, which is the value processHeaders passes in.
     */
    protected final boolean isResourceProtected(String URL) {
        boolean result = false;
        int I = 0;
        result = false;
        I = -1;
        int stepValue1 = FProtectedResources.getCount() - 1;
        if (stepValue1 >= 0) {
            do {
                I = I + 1;
                if (SBStrUtils.stringEquals(FCurrentRequest.getURL(), FProtectedResources.getString(I))) {
                    result = true;
                    break;
                }

            }
            while(!(I == stepValue1));
        }

        return result;
    }

    /**
     * Returns true when the path, with any query removed, equals the logout page or the ACS, SLS,
     * metadata or artifact resolution path. For example, in /sp/metadata?x=1 the '?' is at
     * position 13, so /sp/metadata is compared and matches the default.
     */
    protected final boolean isResourceSpecial(String URL) {
        boolean result = false;
        int Token = 0;
        Token = SBStrUtils.stringIndexOf(URL, '?');
        if (Token >= 1) {
            URL = SBStrUtils.stringSubstring(URL, 1, Token - 1);
        }

        if (SBStrUtils.stringEquals(FLogoutPage, URL) || SBStrUtils.stringEquals(FACS, URL) || SBStrUtils.stringEquals(FSLS, URL) || SBStrUtils.stringEquals(FMetadataURL, URL) || SBStrUtils.stringEquals(FARS, URL)) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Reads the session id, the SAML session value and a cookie named Path from every Cookie
     * header. Each header is split on ';' and ',' with double-quoted runs kept whole and spaces
     * trimmed, and each piece is split on '=' into name and value. A piece without a value part is
     * skipped, and a later pair overwrites an earlier one. For example, SBBSESSION=a1;
     * SBBSAMLSESSION=b2 gives Session a1 and SAMLSession b2 with the default names.
     */
    protected final void processCookies(String[] Session, String[] SAMLSession, String[] Path) {
        Session[0] = null;
        SAMLSession[0] = null;
        Path[0] = null;
        String Name = "";
        String Value = "";
        TElStringTokenizer Token = null;
        TElStringTokenizer Token2 = null;
        TElStringList SL = null;
        int I = 0;
        int J = 0;
        Session[0] = SBStrUtils.EmptyString;
        SAMLSession[0] = SBStrUtils.EmptyString;
        Path[0] = SBStrUtils.EmptyString;
        Token = new TElStringTokenizer();
        try {
            Token.setDelimiters(";,");
            Token.setOpeningQuote((char) 34);
            Token.setClosingQuote((char) 34);
            Token.setTrimQuotes(false);
            Token.setTrimSpaces(true);
            Token.setReturnEmptyTokens(false);
            Token2 = new TElStringTokenizer();
            try {
                Token2.setDelimiters("=");
                Token2.setTrimQuotes(true);
                Token2.setReturnEmptyTokens(true);
                I = -1;
                int stepValue2 = ((TElHTTPParams)(FCurrentRequest)).getCookies().getCount() - 1;
                if (stepValue2 >= 0) {
                    do {
                        I = I + 1;
                        Token.setSourceString(((TElHTTPParams)(FCurrentRequest)).getCookies().getString(I));
                        SL = Token.getAll();
                        try {
                            J = -1;
                            int stepValue1 = SL.getCount() - 1;
                            if (stepValue1 >= 0) {
                                do {
                                    J = J + 1;
                                    Token2.setSourceString(SL.getString(J));
                                    String[] stringRetVal = new String[1];
                                    system.fpc_initialize_array_unicodestring(stringRetVal, 0);
                                    stringRetVal[0] = Name;
                                    if (Token2.getNext(stringRetVal)) {
                                        Name = stringRetVal[0];
                                        String[] stringRetVal1 = new String[1];
                                        system.fpc_initialize_array_unicodestring(stringRetVal1, 0);
                                        stringRetVal1[0] = Value;
                                        if (Token2.getNext(stringRetVal1)) {
                                            Value = stringRetVal1[0];
                                            if (SBStrUtils.stringEquals(FSessionCookieName, Name)) {
                                                Session[0] = Value;
                                            }
                                            else if (SBStrUtils.stringEquals(FSAMLSessionCookieName, Name)) {
                                                SAMLSession[0] = Value;
                                            }
                                            else if (SBStrUtils.stringEquals("Path", Name)) {
                                                Path[0] = Value;
                                            }

                                        }
                                        else {
                                            Value = stringRetVal1[0];
                                        }

                                    }
                                    else {
                                        Name = stringRetVal[0];
                                    }

                                }
                                while(!(J == stepValue1));
                            }

                        } finally {
                            Object[] stackArray1 = new Object[1];
                            stackArray1[0] = SL;
                            SBUtils.freeAndNil(stackArray1);
                            SL = (TElStringList)stackArray1[0];
                        }

                    }
                    while(!(I == stepValue2));
                }

            } finally {
                Object[] stackArray2 = new Object[1];
                stackArray2[0] = Token2;
                SBUtils.freeAndNil(stackArray2);
                Token2 = (TElStringTokenizer)stackArray2[0];
            }

        } finally {
            Object[] stackArray22 = new Object[1];
            stackArray22[0] = Token;
            SBUtils.freeAndNil(stackArray22);
            Token = (TElStringTokenizer)stackArray22[0];
        }

    }

    /**
     * Linear search, under the manager's lock, for the first session whose SAML value equals S.
     * Returns that index, or -1 when there is none.
     */
    protected final int findBySAMLSession(String S) {
        int result = 0;
        int I = 0;
        int C = 0;
        result = -1;
        FSessionMgr.lock();
        try {
            C = FSessionMgr.getCount();
            I = -1;
            int stepValue1 = C - 1;
            if (stepValue1 >= 0) {
                do {
                    I = I + 1;
                    if (SBStrUtils.stringEquals(S, ((TElSAMLSPSession)(FSessionMgr.getSession(I))).getSAMLSession())) {
                        result = I;
                        break;
                    }

                }
                while(!(I == stepValue1));
            }

        } finally {
            FSessionMgr.unlock();
        }

        return result;
    }

    /**
     * Uses the relay state when one was received, otherwise the request path. The result is
     * URL-decoded and a leading FURL is removed. For example, with FURL <base> and relay state
     * <base>/docs/a%20b.html the result is /docs/a b.html, because the 1-based substring starts
     * just after the prefix.
     */
    protected final String getRequestedResourceURL() {
        String result = "";
        if (((FRelayState == null) ? 0 : FRelayState.length()) <= 0) {
            result = FCurrentRequest.getURL();
        }
        else {
            result = FRelayState;
        }

        result = SBEncoding.urlDecode(result, false);
        if (SBStrUtils.stringStartsWith(result, FURL)) {
            result = SBStrUtils.stringSubstring(result, (((FURL == null) ? 0 : FURL.length()) + 1));
        }

        return result;
    }

    /**
     * Parses an incoming SOAP request from FData and returns it only if it passes every check. Any
     * other binding gets StatusCode 400 and null. The parsed request is stored as the session's
     * request before the checks, because createResponse answers each rejection from it. A version
     * other than 2.0 gives VersionMismatch. An issue instant too far from now, a Destination not
     * in Destinations, or a veto from OnRequestReceived gives RequestDenied.
     */
    protected final TElSAMLRequestAbstractType loadRequest(String[] Destinations, int[] StatusCode) {
        TElSAMLRequestAbstractType result = null;
        String Res = "";
        String Body = "";
        byte[] Tmp = new byte[0];
        int J = 0;
        long Date = 0;
        long Diff = 0;
        boolean DestOk = false;
        TElSAMLBinding Binding = null;
        TElXMLDOMDocument Doc = null;
        TElMemoryStream MS = null;
        TSBBoolean Accept = new TSBBoolean();
        boolean FreeResult = false;
        result = null;
        StatusCode[0] = 0;
        FreeResult = true;
        if (detectRequestBindingType() != SBXMLSAMLBind.sbtSOAP) {
            StatusCode[0] = 400;
            return result;
        }

        Binding = new TElSAMLSOAPBinding();
        try {
            Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
            if (FOnBeforeBindingUse.method.code != null) {
                ((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).invoke(this, Binding);
            }

            // The whole body that doData collected; detectRequestBindingType left FData rewound.
            Body = SBXMLSAMLCore.streamToStr(FData);

            Res = Binding.loadRequest(Body);
            String[] stringRetVal = new String[1];
            system.fpc_initialize_array_unicodestring(stringRetVal, 0);
            stringRetVal[0] = Body;
            SBUtils.releaseString(stringRetVal);
            Body = stringRetVal[0];
        } finally {
            Object[] stackArray1 = new Object[1];
            stackArray1[0] = Binding;
            SBUtils.freeAndNil(stackArray1);
            Binding = (TElSAMLBinding)stackArray1[0];
        }

        Doc = new TElXMLDOMDocument();
        try {
            MS = new TElMemoryStream();
            try {
                // The SOAP payload is written into a memory stream so it can be loaded as a DOM
                // document.
                Tmp = SBUtils.bytesOfString(Res);

                MS.write(Tmp, 0, (Tmp == null) ? 0 : ((Tmp != null) ? Tmp.length : 0));
                ((TElStream)MS).setPosition(0L);
                byte[][] bytesRetVal = new byte[1][];
                system.fpc_initialize_array_dynarr(bytesRetVal, 0);
                bytesRetVal[0] = Tmp;
                SBUtils.releaseArray(bytesRetVal);
                Tmp = bytesRetVal[0];
                Doc.loadFromStream(MS);
            } finally {
                Object[] stackArray2 = new Object[1];
                stackArray2[0] = MS;
                SBUtils.freeAndNil(stackArray2);
                MS = (TElMemoryStream)stackArray2[0];
            }

            // The request class is chosen from the document; a document that matches none gives
            // 400.
            result = TElSAMLRequestAbstractType.getInstance(TElSAMLRequestAbstractType.class, Doc);
            if (result != null) {
                ((TElSAMLElement)result).setTag(Doc);
                ((TElSAMLSession)FCurrentSession).setRequest(result);
                try {
                    // Signatures are checked against the IdP signing certificate, with references
                    // validated, while the XML loads.
                    result.setHandler(new TElSAMLSignatureHandler());
                    ((TElSAMLSignatureHandler)(result.getHandler())).setCertificate(FIDPSigningCertificate);
                    ((TElSAMLSignatureHandler)(result.getHandler())).setValidateReferences(true);
                    result.loadFromXML(Doc.getDocumentElement());
                    if (!SBStrUtils.stringEquals(result.getVersion(), "2.0")) {
                        createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:VersionMismatch");
                    }
                    else {
                        // Diff becomes the absolute gap between the issue instant and now, in
                        // dateTimeToUnixTime units. For example, an instant 20 units in the past
                        // gives -20, turned into 20, which passes while FMaxIssueInstantTimeDiff
                        // is 20 or more.
                        Date = SBUtils.dateTimeToUnixTime(SBXMLSAMLCore.currentDateTime());
                        Diff = SBUtils.dateTimeToUnixTime(result.getIssueInstant()) - Date;
                        if (Diff < 0) {
                            Diff = (-Diff);
                        }

                        if (FMaxIssueInstantTimeDiff < Diff) {
                            createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
                        }
                        else {
                            String destination = result.getDestination();
                            // a request without a destination is accepted as is
                            DestOk = ((destination == null) ? 0 : destination.length()) == 0;
                            if (!DestOk) {
                                // Otherwise the Destination must equal one of the given addresses
                                // exactly.
                                J = -1;
                                int stepValue1 = ((Destinations != null) ? Destinations.length : 0) - 1;
                                if (stepValue1 >= 0) {
                                    do {
                                        J = J + 1;
                                        if (SBStrUtils.stringEquals(result.getDestination(), Destinations[J])) {
                                            DestOk = true;
                                            break;
                                        }

                                    }
                                    while(!(J == stepValue1));
                                }

                            }

                            if (!DestOk) {
                                createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
                            }
                            else {
                                TSBBoolean.assign(true).fpcDeepCopy(Accept);
                                if (FOnRequestReceived.method.code != null) {
                                    ((TSBSAMLRequestReceivedEvent)FOnRequestReceived).invoke(this, result, Accept);
                                }

                                if (TSBBoolean.not(Accept)) {
                                    createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
                                }
                                else {
                                    // Only a fully accepted request is kept. In every other case
                                    // FreeResult stays true, so the request is freed and null
                                    // returned.
                                    FreeResult = false;
                                }

                            }

                        }

                    }

                } catch (Throwable e) {
                    // On an exception the request is freed the same way and the exception is
                    // passed on.
                    if (FreeResult) {
                        Object[] stackArray3 = new Object[1];
                        stackArray3[0] = result;
                        SBUtils.freeAndNil(stackArray3);
                        result = (TElSAMLRequestAbstractType)stackArray3[0];
                    }

                    throw e;
                }

                if (FreeResult) {
                    Object[] stackArray4 = new Object[1];
                    stackArray4[0] = result;
                    SBUtils.freeAndNil(stackArray4);
                    result = (TElSAMLRequestAbstractType)stackArray4[0];
                }

            }
            else {
                StatusCode[0] = 400;
            }

        } catch (Throwable e) {
            // The document is freed only when an exception escapes; on a normal return it stays
            // reachable through the request's tag.
            Object[] stackArray5 = new Object[1];
            stackArray5[0] = Doc;
            SBUtils.freeAndNil(stackArray5);
            Doc = (TElXMLDOMDocument)stackArray5[0];
            throw e;
        }

        return result;
    }

// SAML service provider: loads and checks SAML responses, detects the binding
// type of incoming messages, changes the session stage, and supplies resources
// and metadata.

	protected final TElSAMLStatusResponseType loadResponse(String RequestID, String Destination, int[] StatusCode) {
		// Reads the IdP's status response from whichever binding carried it and checks it. Returns
		// it with its DOM document as tag, or null with StatusCode set. With the artifact binding,
		// the artifact must carry the IdP source ID (else 500) and its message is fetched by
		// resolveArtifact; POST and redirect decode the body or the URL. The response must have
		// version 2.0, an issue instant within FMaxIssueInstantTimeDiff, an InResponseTo equal to
		// RequestID if present, and a Destination equal to Destination if present. Any failure
		// gives 400.
		TElSAMLStatusResponseType result;
		TSBInteger SC;
		byte[] Tmp;
		String Body;
		String Res;
		String ArtStr;
		byte[] ArtBytes;

		TElXMLDOMDocument Doc;
		TElMemoryStream MS;
		TElSAMLBinding Binding;

		boolean FreeResult;
		TElSAMLArtifact Artifact;

		long Diff;

		result = null;
		SC = new TSBInteger();

		Binding = null;
		FreeResult = true;
		StatusCode[0] = 0;
		// 32: artifact, 16: POST binding, 8: redirect binding
		short BindingType = detectResponseBindingType();

		// The artifact arrives in the URL query, so the redirect binding extracts it together with
		// the relay state.
		if (BindingType == SBXMLSAMLBind.sbtArtifact) {
			Binding = new TElSAMLRedirectBinding();
			try {
				Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
				if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
					((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
				}

				ArtBytes = Binding.loadArtifact(FCurrentRequest.getURL());

				// The relay state is kept for getRequestedResourceURL and for the redirect in
				// sendResponse.
				FRelayState = ((TElSAMLRedirectBinding) Binding).getRelayState();

			} finally {
				Object[] tempObj = new Object[] { Binding };
				SBUtils.freeAndNil(tempObj);
				Binding = (TElSAMLBinding) tempObj[0];
			}

			Artifact = new TElSAMLArtifact();
			try {
				Artifact.loadFromBuffer(ArtBytes);
				// The IdP source ID is computed from its entity ID when automatic and not yet
				// known, then compared byte for byte with the artifact's.
				calculateIDPSourceID();
				if (!SBUtils.compareMem(Artifact.getSourceID(), getIDPSourceID())) {
					StatusCode[0] = 500;
					return result;
				}
			} finally {
				Object[] tempObj2 = new Object[] { Artifact };
				SBUtils.freeAndNil(tempObj2);
				Artifact = (TElSAMLArtifact) tempObj2[0];
			}

			ArtStr = SBUtils.stringOfBytes(ArtBytes);
			// The resolved message text takes the place of what a POST or redirect would have
			// carried.
			Res = resolveArtifact(ArtStr);

			String[] tempRef_ArtStr = new String[] { ArtStr };
			SBUtils.releaseString(tempRef_ArtStr);
			ArtStr = tempRef_ArtStr[0];

			byte[][] tempRef_ArtBytes = new byte[][] { ArtBytes };
			SBUtils.releaseArray(tempRef_ArtBytes);
			ArtBytes = tempRef_ArtBytes[0];

		} else if (BindingType == SBXMLSAMLBind.sbtPOST) {
			Binding = new TElSAMLPOSTBinding();
			try {
				Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
				((TElSAMLPOSTBinding) Binding).setMode(TSBSAMLPOSTBindingMode.spmServer);

				if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
					((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
				}
				// The POST binding reads the form body collected in FData.
				Body = SBXMLSAMLCore.streamToStr(FData);

				Res = Binding.loadResponse(Body);

				String[] tempRef_Body = new String[] { Body };
				SBUtils.releaseString(tempRef_Body);
				Body = tempRef_Body[0];

				FRelayState = ((TElSAMLPOSTBinding) Binding).getRelayState();
			} finally {
				Object[] tempObj3 = new Object[] { Binding };
				SBUtils.freeAndNil(tempObj3);
				Binding = (TElSAMLBinding) tempObj3[0];
			}

		} else if (BindingType == SBXMLSAMLBind.sbtRedirect) {
			Binding = new TElSAMLRedirectBinding();
			try {
				if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
					((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
				}
				Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);

				// The redirect binding reads the message from the request URL itself.
				Res = Binding.loadResponse(FCurrentRequest.getURL());
				FRelayState = ((TElSAMLRedirectBinding) Binding).getRelayState();
			} finally {
				Object[] tempObj4 = new Object[] { Binding };
				SBUtils.freeAndNil(tempObj4);
				Binding = (TElSAMLBinding) tempObj4[0];
			}
		} else {
			// Any other detected type is refused with 400.
			StatusCode[0] = 400;
			return result;
		}
		Doc = new TElXMLDOMDocument();
		try {
			MS = new TElMemoryStream();
			try {
				Tmp = SBUtils.bytesOfString(Res);
				MS.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
				MS.setPosition(0L);

				byte[][] tempRef_Tmp = new byte[][] { Tmp };
				SBUtils.releaseArray(tempRef_Tmp);
				Tmp = tempRef_Tmp[0];

				Doc.loadFromStream(MS);
			} finally {
				Object[] tempObj5 = new Object[] { MS };
				SBUtils.freeAndNil(tempObj5);
				MS = (TElMemoryStream) tempObj5[0];
			}
			// getInstance chooses the response class; a document it does not recognise gives 400.
			result = TElSAMLResponseElement.getInstance(Doc);
			if (result != null) {
				try {
					// Tagging hands the document to the caller together with the response;
					// processResponse frees both.
					result.setTag(Doc);

					result.setHandler(new TElSAMLSignatureHandler());
					((TElSAMLSignatureHandler) result.getHandler()).setCertificate(FIDPSigningCertificate);
					((TElSAMLSignatureHandler) (result.getHandler())).setValidateReferences(true);

					result.loadFromXML(Doc.getDocumentElement());

					if (!SBStrUtils.stringEquals(result.getVersion(), "2.0")) {
						StatusCode[0] = 400;
					} else {
						// Diff is signed; its absolute value must not exceed
						// FMaxIssueInstantTimeDiff, so a gap equal to the limit passes.
						Diff = SBUtils
								.dateTimeToUnixTime(result.getIssueInstant())
								- SBUtils.dateTimeToUnixTime(SBXMLSAMLCore.currentDateTime());

						if (Math.abs(Diff) > FMaxIssueInstantTimeDiff) {
							StatusCode[0] = 400;
						} else if ((result.getInResponseTo() != null ? result.getInResponseTo().length() : 0) > 0
								&& !SBStrUtils.stringEquals(result.getInResponseTo(), RequestID)) {
							// Reached when InResponseTo is non-empty and differs from RequestID;
							// an empty InResponseTo skips this check.
							StatusCode[0] = 400;
						} else if ((result.getDestination() != null ? result.getDestination().length() : 0) > 0
								&& !SBStrUtils.stringEquals(result.getDestination(), Destination)) {
							// The same rule applies to Destination: an empty value passes and a
							// different address is refused.
							StatusCode[0] = 400;
						} else {
							// A non-Success status still returns the response. OnResponderError,
							// when assigned, starts from code 400 and an empty location, and may
							// change the code and set FErrorRedirectLocation, which sendResponse
							// turns into a 301. The code it leaves becomes StatusCode.
							if (!SBStrUtils.stringEquals(result.getStatus().getStatusCode().getValue(),
									"urn:oasis:names:tc:SAML:2.0:status:Success")) {
								if (((TSBSAMLResponderErrorEvent) FOnResponderError).method.code != null) {
									TSBInteger.assign(400).fpcDeepCopy(SC);
									TSBString tempVar = new TSBString();
									TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(tempVar);
									tempVar.fpcDeepCopy(FErrorRedirectLocation);

									((TSBSAMLResponderErrorEvent) FOnResponderError).invoke(this,
											result.getStatus(), SC, FErrorRedirectLocation);
								}
								StatusCode[0] = TSBInteger.assign(SC);
							}

							// From here on the caller owns the result and its tagged document.
							FreeResult = false;
						}
					}
				} catch (Throwable temp_exception) {
					// On an exception the unfinished result is freed and the exception is passed
					// on.
					if (FreeResult) {
						Object[] tempObj6 = new Object[] { result };
						SBUtils.freeAndNil(tempObj6);
						result = (TElSAMLStatusResponseType) tempObj6[0];
					}
					throw temp_exception;
				}
				if (FreeResult) {
					Object[] tempObj7 = new Object[] { result };
					SBUtils.freeAndNil(tempObj7);
					result = (TElSAMLStatusResponseType) tempObj7[0];
				}
			} else {
				StatusCode[0] = 400;
			}
		} catch (Throwable temp_exception) {
			// The document is freed only when an exception escapes; otherwise it travels with the
			// result.
			Object[] tempObj8 = new Object[] { Doc };
			SBUtils.freeAndNil(tempObj8);
			Doc = (TElXMLDOMDocument) tempObj8[0];
			throw temp_exception;
		}
		return result;
	}

	/**
	 * Classifies the incoming response. The redirect detector inspects the URL first; only when it
	 * returns neither ordinal 2 nor 3 is the body passed to the POST detector. Anything not
	 * recognised raises EElSAMLSPError.
	 */
	protected final short detectResponseBindingType() {
		short result;
		TSBString Proto;
		byte[] Body;

		result = 0;

		TSBSAMLDataType DataType;
		Proto = new TSBString();
		Body = new byte[0];

		DataType = TSBSAMLDataType.sdtNone;

		result = SBXMLSAMLBind.sbtNone;

		DataType = TElSAMLRedirectBinding.detect(FCurrentRequest.getURL(), Proto);

		if (DataType.fpcOrdinal() == 2) {
			result = SBXMLSAMLBind.sbtRedirect;

		} else if (DataType.fpcOrdinal() == 3) {
			result = SBXMLSAMLBind.sbtArtifact;

		} else {
			Body = SBXMLSAMLCore.streamToArray(FData);
			try {
				// FData is rewound after the copy, so the binding that reads it next starts at the
				// beginning.
				FData.setPosition(0L);
				DataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, Body, Proto);

				if (DataType.fpcOrdinal() == 2) {
					result = SBXMLSAMLBind.sbtPOST;

				} else if (result == SBXMLSAMLBind.sbtNone) {
					throw new EElSAMLSPError("Wrong binding type");
				}
			} finally {
				byte[][] tempRef_Body = new byte[][] { Body };
				SBUtils.releaseArray(tempRef_Body);
				Body = tempRef_Body[0];
			}
		}
		return result;
	}

	/**
	 * Classifies an incoming request by trying the URL with the redirect detector, then the body
	 * with the POST detector, then the body as text with the SOAP detector. The first detector to
	 * report ordinal 1 decides. A final value equal to 1 raises EElSAMLSPError instead of being
	 * returned.
	 */
	protected final short detectRequestBindingType() {
		short result;
		TSBString Proto;
		String Str;
		byte[] Body;

		result = 0;

		TSBSAMLDataType DataType;
		Proto = new TSBString();
		Str = "";
		Body = new byte[0];

		result = SBXMLSAMLBind.sbtNone;

		DataType = TElSAMLRedirectBinding.detect(FCurrentRequest.getURL(), Proto);

		if (DataType.fpcOrdinal() == 1) {
			result = SBXMLSAMLBind.sbtRedirect;

		} else {
			Body = SBXMLSAMLCore.streamToArray(FData);
			try {
				// Rewound for the same reason as in detectResponseBindingType: loadRequest reads
				// FData from its start.
				FData.setPosition(0L);
				DataType = TElSAMLPOSTBinding.detect(TElSAMLPOSTBinding.class, Body, Proto);

				if (DataType.fpcOrdinal() == 1) {
					result = SBXMLSAMLBind.sbtPOST;

				} else {
					Str = SBUtils.stringOfBytes(Body);
					DataType = TElSAMLSOAPBinding.detect(Str, Proto);

					if (DataType.fpcOrdinal() == 1) {
						result = SBXMLSAMLBind.sbtSOAP;
					}

					String[] tempRef_Str = new String[] { Str };
					SBUtils.releaseString(tempRef_Str);
					Str = tempRef_Str[0];
				}
			} finally {
				byte[][] tempRef_Body2 = new byte[][] { Body };
				SBUtils.releaseArray(tempRef_Body2);
				Body = tempRef_Body2[0];
			}
		}
		if (result != 1) {
			return result;
		}

		throw new EElSAMLSPError("Wrong binding type");
	}

	/**
	 * The stage is stored before OnChangeSessionStage fires, so the handler sees the session
	 * already in the new stage.
	 */
	protected final void changeSessionStage(TSBSAMLSPStage Stage) {
		FCurrentSession.setStage(Stage);
		if (((TSBSAMLChangeSPSessionStageEvent) FOnChangeSessionStage).method.code != null) {
			((TSBSAMLChangeSPSessionStageEvent) FOnChangeSessionStage).invoke(this, FCurrentSession, Stage);
		}
	}

	/**
	 * Marks the request for resource delivery in sendResponse. At access level ordinal 1 the
	 * requested resource path must equal the Path cookie value read in processHeaders; otherwise
	 * the reply is 403 and nothing is supplied.
	 */
	protected final void supplyResource() {
		String URL;

		URL = "";

		if (FAccessLevel.fpcOrdinal() == 1) {
			URL = getRequestedResourceURL();
			try {
				if (!SBStrUtils.stringEquals(URL, FRequestedPath)) {
					setResponseStatus(403);
					return;
				}
			} finally {
				String[] tempRef_URL = new String[] { URL };
				SBUtils.releaseString(tempRef_URL);
				URL = tempRef_URL[0];
			}
		}
		FSupplyResource = true;
	}

	/**
	 * Writes freshly built metadata into FResponse as application/xml with status 200; it is
	 * rebuilt on every request.
	 */
	protected final void supplyMetadata() {
		saveMetadata(FResponse);
		((TElHTTPParams) FCurrentResponse).setContentType("application/xml");
		setResponseStatus(200);
	}

    // Walks the entities tree recursively and lets the handler pick an entity descriptor;
    // the first one accepted is stored in Res[0].
    public static final void chooseDescriptor(TElSAMLServiceProvider Owner, TObject Sender, TElSAMLEntitiesDescriptorElement Root, TElSAMLEntityDescriptorElement[] Res) {
        TSBBoolean Stop = new TSBBoolean();
        int i = 0;

        TSBBoolean.assign(false).fpcDeepCopy(Stop);
        // Children are visited in list order, depth first, so the handler is offered entities in
        // the order they appear in the metadata.
        for (i = 0; i <= Root.getEntities().getCount() - 1; i++) {
            if ((Root.getEntities().getItem(i) instanceof TElSAMLEntityDescriptorElement)) {
                Owner.FOnChooseMetadataIDPDescriptor.invoke(Sender, (TElSAMLEntityDescriptorElement)Root.getEntities().getItem(i), Stop);
                // Stop is shared across this level's loop, so the first entity the handler marks
                // returns at once. A nested group has its own Stop flag; accepting there returns
                // from that nested call, and this loop then returns too.
                if (TSBBoolean.assign(Stop)) {
                    Res[0] = (TElSAMLEntityDescriptorElement)Root.getEntities().getItem(i);
                    return;
                }

            } else if ((Root.getEntities().getItem(i) instanceof TElSAMLEntitiesDescriptorElement)) {
                chooseDescriptor(Owner, Sender, (TElSAMLEntitiesDescriptorElement)Root.getEntities().getItem(i), Res);
                if (Res[0] != null)
                    return;
            } else {
                // Any child that is neither an entity nor a group of entities makes the metadata
                // unusable.
                throw new EElSAMLSPError("Metadata is incomplete");
            }

        }


    }

    /**
     * Reads the IdP configuration from FMetadata. It picks the entity (the root, or the one
     * OnChooseMetadataIDPDescriptor accepts) and takes its entity ID. From the IdP SSO descriptor
     * it takes certificates by key use, single sign-on, logout and artifact resolution endpoints,
     * and NameID formats; attribute service endpoints come from an attribute authority descriptor.
     * A missing IdP SSO descriptor, an expired ValidUntil, or a key descriptor without
     * certificates raises EElSAMLSPError.
     */
    protected final void configureFromMetadata() {
        int Res1 = 0;
        int Res2 = 0;
        int i = 0;
        TElSAMLEntityDescriptorElement EntityDescriptor = null;
        TElSAMLIDPSSODescriptorElement IDPSSODesc = null;
        TElSAMLAttributeAuthorityDescriptorElement AttrAuthDesc = null;
        TElSAMLKeyDescriptorElement KeyDesc = null;
        TElMemoryCertStorage CertStorage = null;
        TElSAMLSingleLogoutServiceElement SLS = null;
        TElSAMLSingleSignOnServiceElement SSO = null;
        TElSAMLArtifactResolutionServiceElement ARS = null;
        TElSAMLAttributeServiceElement ASE = null;
        TElSAMLEndpoint Endpoint = null;
        TObject Obj = null;

        EntityDescriptor = null;
        Res1 = -1;
        Res2 = -1;
        if ((FMetadata.getRootElement() instanceof TElSAMLEntityDescriptorElement)) {
            EntityDescriptor = (TElSAMLEntityDescriptorElement)FMetadata.getRootElement();
        } else if ((FMetadata.getRootElement() instanceof TElSAMLEntitiesDescriptorElement)) {
            // A group of entities needs the handler to choose one. Without a handler, or when it
            // picks none, configuration stops with an error.
            if (FOnChooseMetadataIDPDescriptor.method.code == null) {
                throw new EElSAMLSPError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
            }

            TElSAMLEntityDescriptorElement[] chosen = new TElSAMLEntityDescriptorElement[] {EntityDescriptor};
            chooseDescriptor(this, this, (TElSAMLEntitiesDescriptorElement)FMetadata.getRootElement(), chosen);
            EntityDescriptor = chosen[0];
            if (EntityDescriptor == null) {
                throw new EElSAMLSPError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
            }

        } else {
            throw new EElSAMLSPError("Metadata is incomplete");
        }

        FIDPEntityID = EntityDescriptor.getEntityID();
        // The loop keeps the last IdP SSO descriptor and the last attribute authority descriptor
        // it finds; their indexes stay -1 when absent.
        for (i = 0; i <= EntityDescriptor.getDescriptors().getCount() - 1; i++) {
            Obj = (TObject)EntityDescriptor.getDescriptors().getItem(i);
            if ((Obj instanceof TElSAMLIDPSSODescriptorElement)) {
                Res1 = i;
            } else if ((Obj instanceof TElSAMLAttributeAuthorityDescriptorElement)) {
                Res2 = i;
            }

        }

        if (Res1 != -1) {
            IDPSSODesc = (TElSAMLIDPSSODescriptorElement)EntityDescriptor.getDescriptors().getItem(Res1);
            // ValidUntil is checked only when it is set, and a descriptor past that date is
            // refused.
            if (!SBUtils.dateTimeEquals(((TElSAMLRoleDescriptorElement)IDPSSODesc).getValidUntil(), SBUtils.emptyDateTime())) {
                if (SBUtils.dateTimeAfter(SBXMLSAMLCore.currentDateTime(), ((TElSAMLRoleDescriptorElement)IDPSSODesc).getValidUntil())) {
                    throw new EElSAMLSPError("Matadata expired");
                }

            }

            for (i = 0; i <= ((TElSAMLRoleDescriptorElement)IDPSSODesc).getKeyDescriptors().getCount() - 1; i++) {
                KeyDesc = (TElSAMLKeyDescriptorElement)((TElSAMLRoleDescriptorElement)IDPSSODesc).getKeyDescriptors().getItem(i);
                CertStorage = new TElMemoryCertStorage();
                try {
                    // Each key descriptor's KeyInfo must yield at least one certificate; only the
                    // first is used.
                    KeyDesc.getKeyInfo().extractAllCertificates(CertStorage);
                    if (CertStorage.getCount() == 0) {
                        throw new EElSAMLSPError("Metadata: wrong KeyDescriptor element");
                    }

                    // Key use ordinal 1 sets the IdP encryption certificate, 2 the signing
                    // certificate, and 0 both; later descriptors overwrite earlier ones. The
                    // setters clone the certificate, so CertStorage can be freed below.
                    if (KeyDesc.getUse().fpcOrdinal() == 1) {
                        setIDPEncryptionCertificate(CertStorage.getCertificate(0));
                    } else if (KeyDesc.getUse().fpcOrdinal() == 2) {
                        setIDPSigningCertificate(CertStorage.getCertificate(0));
                    } else if (KeyDesc.getUse().fpcOrdinal() == 0) {
                        setIDPEncryptionCertificate(CertStorage.getCertificate(0));
                        setIDPSigningCertificate(CertStorage.getCertificate(0));
                    } else {
                        throw new EElSAMLSPError("Metadata: wrong KeyDescriptor element");
                    }

                } finally {
                    {
                        Object[] tempObj0 = {CertStorage};
                        SBUtils.freeAndNil(tempObj0);
                        CertStorage = (TElMemoryCertStorage)tempObj0[0];
                    }

                }

            }

            // Each endpoint list is cleared and rebuilt from the descriptor, keeping the binding
            // converted from its URI and the location.
            FIDPSingleLogoutServices.clear();
            for (i = 0; i <= ((TElSAMLSSODescriptorType)IDPSSODesc).getSingleLogoutServices().getCount() - 1; i++) {
                SLS = (TElSAMLSingleLogoutServiceElement)((TElSAMLSSODescriptorType)IDPSSODesc).getSingleLogoutServices().getItem(i);
                Endpoint = new TElSAMLEndpoint();

                Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)SLS).getBinding()));
                Endpoint.setLocation(((TElSAMLEndpointType)SLS).getLocation());
                FIDPSingleLogoutServices.add(Endpoint);
            }

            FIDPSingleSignOnServices.clear();
            for (i = 0; i <= (IDPSSODesc).getSingleSignOnServices().getCount() - 1; i++) {
                SSO = (TElSAMLSingleSignOnServiceElement)(IDPSSODesc).getSingleSignOnServices().getItem(i);
                Endpoint = new TElSAMLEndpoint();

                Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)SSO).getBinding()));
                Endpoint.setLocation(((TElSAMLEndpointType)SSO).getLocation());
                FIDPSingleSignOnServices.add(Endpoint);
            }

            FIDPArtifactResolutionServices.clear();
            for (i = 0; i <= ((TElSAMLSSODescriptorType)IDPSSODesc).getArtifactResolutionServices().getCount() - 1; i++) {
                ARS = (TElSAMLArtifactResolutionServiceElement)((TElSAMLSSODescriptorType)IDPSSODesc).getArtifactResolutionServices().getItem(i);
                Endpoint = new TElSAMLEndpoint();

                Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)ARS).getBinding()));
                Endpoint.setLocation(((TElSAMLEndpointType)ARS).getLocation());
                FIDPArtifactResolutionServices.add(Endpoint);
            }

            FIDPNameIDFormats.clear();
            for (i = 0; i <= ((TElSAMLSSODescriptorType)IDPSSODesc).getNameIDFormats().getCount() - 1; i++) {
                FIDPNameIDFormats.add(((TElSAMLSSODescriptorType)IDPSSODesc).getNameIDFormats().getString(i));
            }

            // When formats are listed, a preferred format set by the caller chooses its index, and
            // a negative result from indexOf makes chooseNameIDFormat fall back to transient. When
            // none are listed, transient becomes the only, preferred and selected format.
            if (FIDPNameIDFormats.getCount() != 0) {
                if (((FIDPPrefferedNameIDFormat == null) ? 0 : FIDPPrefferedNameIDFormat.length()) > 0) {
                    FIDPNameIDFormatIndex = FIDPNameIDFormats.indexOf(FIDPPrefferedNameIDFormat);
                }

            } else {
                FIDPNameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
                FIDPNameIDFormatIndex = 0;
                FIDPPrefferedNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            }

            // Attribute query endpoints are replaced only when the entity has an attribute
            // authority descriptor; otherwise the earlier entries remain.
            if (Res2 >= 0) {
                AttrAuthDesc = (TElSAMLAttributeAuthorityDescriptorElement)EntityDescriptor.getDescriptors().getItem(Res2);
                FIDPAttributeQueryServices.clear();
                for (i = 0; i <= AttrAuthDesc.getAttributeServices().getCount() - 1; i++) {
                    ASE = (TElSAMLAttributeServiceElement)AttrAuthDesc.getAttributeServices().getItem(i);
                    Endpoint = new TElSAMLEndpoint();

                    Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)ASE).getBinding()));
                    Endpoint.setLocation(((TElSAMLEndpointType)ASE).getLocation());
                    FIDPAttributeQueryServices.add(Endpoint);
                }

            }

        } else {
            throw new EElSAMLSPError("Metadata is incomplete");
        }

    }

    /**
     * Sets the policy format to the selected IdP format, or to transient when the list is empty or
     * the index is negative. OnChooseNameIDPolicy may then change the policy for the current
     * session.
     */
    protected final void chooseNameIDFormat(TElSAMLNameIDPolicyElement NameIDPolicy) {
        if ((FIDPNameIDFormats.getCount() <= 0) || (FIDPNameIDFormatIndex < 0)) {
            NameIDPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        } else {
            NameIDPolicy.setFormat(FIDPNameIDFormats.getString(FIDPNameIDFormatIndex));
        }

        if (FOnChooseNameIDPolicy.method.code != null) {
            FOnChooseNameIDPolicy.invoke(this, FCurrentSession, NameIDPolicy);
        }

    }

    /**
     * Builds an ArtifactResolve for the given artifact and destination, issued as FURL followed by
     * FMetadataURL, and signed when FSignArtifactResolveRequests is on. The caller owns the
     * element and any handler attached to it.
     */
    protected final TElSAMLArtifactResolveElement createArtifactResolveRequest(String Artifact, String Location) {
        TElSAMLSignatureHandler SigHandler = null;
        TElSAMLArtifactResolveElement result = new TElSAMLArtifactResolveElement();
        result.setVersion("2.0");
        result.setID(SBXMLSAMLCore.generateID());
        result.setIssueInstant(SBXMLSAMLCore.currentDateTime());
        result.setDestination(Location);
        result.setIssuer(new TElSAMLIssuerElement());
        String[] issuerValue = new String[1];
        system.fpc_initialize_array_unicodestring(issuerValue, 0);
        issuerValue[0] = "";
        system.fpc_unicodestr_concat(issuerValue, FURL, FMetadataURL);
        result.getIssuer().setValue(issuerValue[0]);
        result.setArtifact(Artifact);
        if (FSignArtifactResolveRequests) {
            SigHandler = new TElSAMLSignatureHandler();
            SigHandler.setCertificate(FSigningCertificate);
            SigHandler.setCertStorage(FCertStorage);
            SigHandler.setCanonicalizationMethod((short) 3);
            result.setHandler(SigHandler);
            result.setSigned(true);
        }

        return result;
    }

	/**
	 * Resolves an artifact over the back channel. Finds the IdP artifact resolution endpoint with
	 * binding value 2, posts a SOAP-wrapped ArtifactResolve through an HTTPS client, and returns
	 * the outer XML of the message inside a successful ArtifactResponse. Returns an empty string
	 * when there is no endpoint, when the HTTP status is outside 200-399, or when the reply fails
	 * the version, time or InResponseTo checks or has a non-Success status.
	 */
	protected final String resolveArtifact(String Artifact)
	{
		String result = "";
		TElSAMLEndpoint endpoint;
		String ArtifactXML = "";
		String Query = "";
		String Request = "";
		String RequestID = "";
		TElMemoryStream stream = null;
		TElHTTPSClient client;
		TElSAMLArtifactResolveElement el;
		int statusCode;
		TElSAMLBinding b1 = null;
		TElXMLDOMDocument doc;
		TSBInteger errorCode = new TSBInteger();
		TSBString errorLocation = new TSBString();
		TElSAMLArtifactResponseElement resp = null;
		TElSAMLSecurityHandler sh;
		long currTime;
		byte[] buf = new byte[0];
		boolean received = false;
		Object[] os;
		String[] ss;
		byte[][] bs;

		result = SBStrUtils.EmptyString;
		endpoint = getIDPARS((short)2);
		if (endpoint != null)
		{
			el = createArtifactResolveRequest(Artifact, endpoint.getLocation());
			try
			{
				// The ID is copied from its first character and kept for the InResponseTo check,
				// because the element itself is freed before the reply arrives.
				RequestID = SBStrUtils.stringSubstring(((TElSAMLRequestAbstractType)el).getID(), 1);
				if (((TSBSAMLRequestPreparedEvent)FOnRequestPrepared).method.code != null)
					((TSBSAMLRequestPreparedEvent)FOnRequestPrepared).invoke(this, el);
				doc = new TElXMLDOMDocument();
				try
				{
					((TElXMLDOMNode)doc).appendChild(((TElXMLCustomElement)el).saveToXML(doc));
					b1 = new TElSAMLSOAPBinding();
					try
					{
						b1.setOnXMLPrepared((TSBSAMLBindingXMLPreparedEvent)FOnBindingXMLPreparedEvent);
						if (((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).method.code != null)
							((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).invoke(this, b1);
						Query = b1.saveRequest(doc);
					}
					finally
					{
						os = new Object[]{b1};
						SBUtils.freeAndNil(os);
						b1 = (TElSAMLBinding)os[0];
					}
				}
				finally
				{
					os = new Object[]{doc};
					SBUtils.freeAndNil(os);
					doc = (TElXMLDOMDocument)os[0];
				}
			}
			finally
			{
				// The signature handler, if any, is freed together with the request once the
				// request has been serialised.
				if (((TElSAMLElement)el).getHandler() != null)
				{
					sh = ((TElSAMLElement)el).getHandler();
					os = new Object[]{sh};
					SBUtils.freeAndNil(os);
				}
				os = new Object[]{el};
				SBUtils.freeAndNil(os);
				el = (TElSAMLArtifactResolveElement)os[0];
			}
			client = new TElHTTPSClient();
			try
			{
				stream = new TElMemoryStream();
				try
				{
					((TElCustomSimpleSSLClient)client).setOnCertificateValidate(new TSBCertificateValidateEvent(this, "doCertificateValidate", new Class[]{TObject.class, TElX509Certificate.class, TSBBoolean.class}));
					client.setOutputStream(stream);
					client.getRequestHeaders().add("SOAPAction: http://www.oasis-open.org/committees/security");
					client.getRequestHeaders().add("Cache-Control: no-cache, no-store");
					client.getRequestHeaders().add("Pragma: no-cache");
					((TElHTTPParams)client.getRequestParameters()).setContentType("application/soap+xml; charset=utf-8");
					if (((TSBSAMLBeforeHTTPSClientUseEvent)FOnBeforeHTTPSClientUse).method.code != null)
						((TSBSAMLBeforeHTTPSClientUseEvent)FOnBeforeHTTPSClientUse).invoke(this, client);
					statusCode = client.post(endpoint.getLocation(), Query);
					ss = new String[]{Query};
					SBUtils.releaseString(ss);
					Query = ss[0];
					// statusCode/200 equals 1 for every code from 200 to 399: 200 and 302 pass,
					// while 404 gives 2 and fails.
					if ((statusCode / 200) == 1)
					{
						b1 = new TElSAMLSOAPBinding();
						try
						{
							b1.setOnXMLPrepared((TSBSAMLBindingXMLPreparedEvent)FOnBindingXMLPreparedEvent);
							if (((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).method.code != null)
								((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).invoke(this, b1);
							stream.setPosition(0L);
							ArtifactXML = SBXMLSAMLCore.streamToStr(stream);
							// The SOAP binding's loadRequest is used here to unwrap the envelope
							// of the reply body.
							Request = b1.loadRequest(ArtifactXML);
							ss = new String[]{ArtifactXML};
							SBUtils.releaseString(ss);
							ArtifactXML = ss[0];
						}
						finally
						{
							os = new Object[]{b1};
							SBUtils.freeAndNil(os);
							b1 = (TElSAMLBinding)os[0];
						}
						received = true;
					}
				}
				finally
				{
					os = new Object[]{stream};
					SBUtils.freeAndNil(os);
					stream = (TElMemoryStream)os[0];
				}
			}
			finally
			{
				os = new Object[]{client};
				SBUtils.freeAndNil(os);
				client = (TElHTTPSClient)os[0];
			}
			// the response is parsed only after the HTTP client has been released
			if (received)
			{
				doc = new TElXMLDOMDocument();
				try
				{
					stream = new TElMemoryStream();
					try
					{
						buf = SBUtils.bytesOfString(Request);
						stream.write(buf, 0, (buf != null) ? (buf.length) : (0));
						stream.setPosition(0L);
						bs = new byte[][]{buf};
						SBUtils.releaseArray(bs);
						buf = bs[0];
						ss = new String[]{Request};
						SBUtils.releaseString(ss);
						Request = ss[0];
						doc.loadFromStream(stream);
						resp = new TElSAMLArtifactResponseElement();
						try
						{
							// The response signature is checked only when an IdP signing
							// certificate is configured.
							if (FIDPSigningCertificate != null)
							{
								((TElSAMLElement)resp).setHandler(new TElSAMLSignatureHandler());
								((TElSAMLSignatureHandler)((TElSAMLElement)resp).getHandler()).setCertificate(FIDPSigningCertificate);
								((TElSAMLSignatureHandler)((TElSAMLElement)resp).getHandler()).setValidateReferences(true);
							}
							resp.loadFromXML(doc.getDocumentElement());
							if (SBStrUtils.stringEquals(((TElSAMLStatusResponseType)resp).getVersion(), "2.0"))
							{
								// currTime becomes the absolute gap between the issue instant and
								// now; a gap up to FMaxIssueInstantTimeDiff passes.
								currTime = SBUtils.dateTimeToUnixTime(SBXMLSAMLCore.currentDateTime());
								if (SBUtils.dateTimeToUnixTime(((TElSAMLStatusResponseType)resp).getIssueInstant()) - currTime >= 0)
									currTime = SBUtils.dateTimeToUnixTime(((TElSAMLStatusResponseType)resp).getIssueInstant()) - currTime;
								else
									currTime = -(SBUtils.dateTimeToUnixTime(((TElSAMLStatusResponseType)resp).getIssueInstant()) - currTime);
								if (FMaxIssueInstantTimeDiff >= currTime)
								{
									// An empty InResponseTo, or one equal to this request's ID,
									// passes.
									if (((((TElSAMLStatusResponseType)resp).getInResponseTo() == null) ? (0) : (((TElSAMLStatusResponseType)resp).getInResponseTo().length())) <= 0 || SBStrUtils.stringEquals(((TElSAMLStatusResponseType)resp).getInResponseTo(), RequestID))
									{
										if (SBStrUtils.stringEquals(((TElSAMLStatusResponseType)resp).getStatus().getStatusCode().getValue(), "urn:oasis:names:tc:SAML:2.0:status:Success"))
											result = ((TElXMLDOMNode)resp.getOptional()).getOuterXML();
										else
										{
											// A non-Success status is reported to OnResponderError
											// with local code and location values, which are not
											// read afterwards, and the result stays empty.
											if (((TSBSAMLResponderErrorEvent)FOnResponderError).method.code != null)
											{
												TSBInteger.assign(0).fpcDeepCopy(errorCode);
												TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(errorLocation);
												((TSBSAMLResponderErrorEvent)FOnResponderError).invoke(this, ((TElSAMLStatusResponseType)resp).getStatus(), errorCode, errorLocation);
											}
										}
									}
								}
							}
						}
						finally
						{
							os = new Object[]{resp};
							SBUtils.freeAndNil(os);
							resp = (TElSAMLArtifactResponseElement)os[0];
						}
					}
					finally
					{
						os = new Object[]{stream};
						SBUtils.freeAndNil(os);
						stream = (TElMemoryStream)os[0];
					}
				}
				finally
				{
					os = new Object[]{doc};
					SBUtils.freeAndNil(os);
					doc = (TElXMLDOMDocument)os[0];
					ss = new String[]{RequestID};
					SBUtils.releaseString(ss);
					RequestID = ss[0];
				}
			}
		}
		return result;
	}

	/**
	 * Returns the configured source ID when it is non-empty; otherwise returns a digest of the
	 * UTF-8 bytes of FURL followed by FMetadataURL, computed on each call. The artifact resolution
	 * branch compares incoming artifacts with this value.
	 */
	public final byte[] getSourceID()
	{
		byte[] result;
		String s;
		byte[] buf;
		String[] ss;
		byte[][] bs;

		result = new byte[0];
		buf = new byte[0];
		if (((FSourceID == null) ? (0) : (FSourceID.length)) != 0)
			result = FSourceID;
		else
		{
			s = "";
			ss = new String[]{s};
			system.fpc_unicodestr_concat(ss, FURL, FMetadataURL);
			s = ss[0];
			buf = SBStrUtils.strToUTF8(s);
			// 28929 selects the SHA-1 digest
			result = TElHashFunction.hash(TElHashFunction.class, 28929, buf, 0, (buf != null) ? (buf.length) : (0));
			bs = new byte[][]{buf};
			SBUtils.releaseArray(bs);
			buf = bs[0];
		}
		return result;
	}

	public final void setSourceID(byte[] Value)
	{
		// Stores a copy, so later changes to the caller's array have no effect.
		FSourceID = SBStrUtils.sbCopy(Value);
	}

	/**
	 * Fills FIDPSourceID with a digest of the UTF-8 entity ID only when automatic mode is on and
	 * no value is set. Once set, the value is kept, so a later change of FIDPEntityID does not
	 * update it.
	 */
	protected final void calculateIDPSourceID()
	{
		byte[] buf;
		byte[][] bs;

		buf = new byte[0];
		if (FAutoIDPSourceID)
		{
			if (((FIDPSourceID == null) ? (0) : (FIDPSourceID.length)) == 0)
			{
				buf = SBStrUtils.strToUTF8(FIDPEntityID);
				// 28929 selects the SHA-1 digest
				FIDPSourceID = TElHashFunction.hash(TElHashFunction.class, 28929, buf, 0, (buf != null) ? (buf.length) : (0));
				bs = new byte[][]{buf};
				SBUtils.releaseArray(bs);
				buf = bs[0];
			}
		}
	}

	/**
	 * Returns the first single sign-on endpoint whose binding equals the value exactly, or null;
	 * list order decides among duplicates.
	 */
	protected final TElSAMLEndpoint getIDPSSO(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPSingleSignOnServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPSingleSignOnServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPSingleSignOnServices.getItem(i));
				break;
			}
		}
		return result;
	}

	/**
	 * Same first-match lookup over the single logout endpoints.
	 */
	protected final TElSAMLEndpoint getIDPSLO(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPSingleLogoutServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPSingleLogoutServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPSingleLogoutServices.getItem(i));
				break;
			}
		}
		return result;
	}

	/**
	 * Same first-match lookup over the artifact resolution endpoints.
	 */
	protected final TElSAMLEndpoint getIDPARS(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPArtifactResolutionServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPArtifactResolutionServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPArtifactResolutionServices.getItem(i));
				break;
			}
		}
		return result;
	}

	/**
	 * Same first-match lookup over the attribute query endpoints.
	 */
	protected final TElSAMLEndpoint getIDPAQS(short Binding)
	{
		TElSAMLEndpoint result;
		int i;
		int last;

		result = null;
		last = FIDPAttributeQueryServices.getCount() - 1;
		for (i = 0; i <= last; i++)
		{
			if (((TElSAMLEndpoint)FIDPAttributeQueryServices.getItem(i)).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FIDPAttributeQueryServices.getItem(i));
				break;
			}
		}
		return result;
	}

	/**
	 * Bounds-checked access: a negative or past-the-end index gives null instead of an error.
	 */
	protected final TElSAMLEndpoint getIDPSingleSignOnService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPSingleSignOnServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPSingleSignOnServices.getItem(Index));
		}
		return result;
	}

	/**
	 * Same bounds rule for the single logout list.
	 */
	protected final TElSAMLEndpoint getIDPSingleLogoutService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPSingleLogoutServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPSingleLogoutServices.getItem(Index));
		}
		return result;
	}

	/**
	 * Same bounds rule for the artifact resolution list.
	 */
	protected final TElSAMLEndpoint getIDPArtifactResolutionService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPArtifactResolutionServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPArtifactResolutionServices.getItem(Index));
		}
		return result;
	}

	/**
	 * Same bounds rule for the attribute query list.
	 */
	protected final TElSAMLEndpoint getIDPAttributeQueryService(int Index)
	{
		TElSAMLEndpoint result;

		if ((Index < 0) || (FIDPAttributeQueryServices.getCount() <= Index))
			result = null;
		else
		{
			result = (TElSAMLEndpoint)(FIDPAttributeQueryServices.getItem(Index));
		}
		return result;
	}

	public final int getIDPSingleLogoutServiceCount()
	{
		int result;

		result = FIDPSingleLogoutServices.getCount();
		return result;
	}

	public final int getIDPArtifactResolutionServiceCount()
	{
		int result;

		result = FIDPArtifactResolutionServices.getCount();
		return result;
	}

	public final int getIDPAttributeQueryServiceCount()
	{
		int result;

		result = FIDPAttributeQueryServices.getCount();
		return result;
	}

	/**
	 * Protected; the public getIDPSignleSignOnServiceCount returns the same value.
	 */
	protected final int getIDPSingleSignOnServiceCount()
	{
		int result;

		result = FIDPSingleSignOnServices.getCount();
		return result;
	}

	/**
	 * Frees the previous IdP signing certificate and stores a clone of Cert, or null when Cert is
	 * null; the caller keeps ownership of Cert. The clone is what loadRequest, loadResponse and
	 * resolveArtifact verify signatures with.
	 */
	public final void setIDPSigningCertificate(TElX509Certificate Cert)
	{
		if (FIDPSigningCertificate != null)
		{
			Object[] os = new Object[]{FIDPSigningCertificate};
			SBUtils.freeAndNil(os);
			FIDPSigningCertificate = (TElX509Certificate)os[0];
		}
		if (Cert == null)
		{
			FIDPSigningCertificate = null;
		}
		else
		{
			FIDPSigningCertificate = new TElX509Certificate();
			Cert.clone(FIDPSigningCertificate, true);
		}
	}


    /**
     * Same replace-with-clone rule; configureFromMetadata calls it for encryption-use key
     * descriptors.
     */
    public final void setIDPEncryptionCertificate(final TElX509Certificate Cert) {
        if (FIDPEncryptionCertificate != null) {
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
     * Same replace-with-clone rule; when set, loadMetadata verifies the metadata signature with
     * it.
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
     * Same replace-with-clone rule; this certificate signs outgoing requests and responses, and
     * saveMetadata publishes it for signing.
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
     * Same replace-with-clone rule; processResponse decrypts encrypted assertions with it, and
     * saveMetadata publishes it for encryption.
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
     * Same replace-with-clone rule; saveMetadata signs with it only when FSignMetadata is on.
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


    /**
     * Stores a copy; a non-empty value stops calculateIDPSourceID from computing one.
     */
    public final void setIDPSourceID(final byte[] Value) {
        FIDPSourceID = SBStrUtils.sbCopy(Value); 
    }

    /**
     * Sets the HTTP status through OnResponseStatusCode. The handler starts with the code, the
     * message Internal error, and a destroy flag that is true only for 400 and 500, and it may
     * change all three. When the flag is set and the message is non-empty, the UTF-8 message is
     * appended after whatever FResponse already holds. FDestroySession is then replaced by the
     * flag, so the last status set in a request decides. For example, 404 with no handler gives
     * status 404, no text and a false flag.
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
        DestroySession = TSBBoolean.assign(Value == 400 || Value == 500);
        ValueTmp = TSBInteger.assign(Value);
        ErrorMsg = TSBString.assign("Internal error");
        if (((TSBSAMLResponseStatusCodeEvent)FOnResponseStatusCode).method.code != null) 
        {
            ((TSBSAMLResponseStatusCodeEvent)FOnResponseStatusCode).invoke(this,ValueTmp,ErrorMsg,DestroySession);
        }
        S = TSBString.assign(ErrorMsg);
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
        FCurrentResponse.setStatusCode(TSBInteger.assign(ValueTmp));
        FDestroySession = TSBBoolean.assign(DestroySession);
    }

    /**
     * Reports the embedded server's active state.
     */
    public final boolean getActive()  {
        boolean result;
        result = FHTTPSServer.getActive();
        return result;
    }

    /**
     * Creates every event holder before anything else, so callers can test method.code without
     * null checks. Then it creates the buffers and the server with its callbacks, and sets the
     * defaults.
     */
    public TElSAMLServiceProvider()
    {
        super();
        try {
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
            // 1024 * 1024 = 1,048,576 bytes per resource read.
            FSendBufferSize = 1024 * 1024;
            FServerName = "Sample SAML SP";
            // Each callback names its method by string and parameter classes, so renaming a do*
            // method or changing its parameters breaks this wiring.
            FHTTPSServer.setOnRequestHeadersReceived(new TSBHTTPRequestHeadersEvent(this, "doRequestHeadersReceived", new Class[]{TObject.class, TElHTTPServerRequestParams.class, TSBBoolean.class}));
            FHTTPSServer.setOnData(new TSBDataEvent(this, "doData", new Class[]{TObject.class, byte[].class}));
            FHTTPSServer.setOnRequestBodyReceived(new TSBHTTPRequestBodyEvent(this, "doRequestBodyReceived", new Class[]{TObject.class, TElHTTPServerRequestParams.class}));
            FHTTPSServer.setOnSend(new TSBSendEvent(this, "doSend", new Class[]{TObject.class, byte[].class}));
            FHTTPSServer.setOnReceive(new TSBReceiveEvent(this, "doReceive", new Class[]{TObject.class, byte[].class, int.class, TSBInteger.class}));
            FHTTPSServer.setOnOpenConnection(new TSBOpenConnectionEvent(this, "doOpenConnection", new Class[]{TObject.class}));
            FHTTPSServer.setOnSSLError(new TSBErrorEvent(this, "doSSLError", new Class[]{TObject.class, int.class, boolean.class, boolean.class}));
            FHTTPSServer.setOnCloseConnection(new TSBCloseConnectionEvent(this, "doCloseConnection", new Class[]{TObject.class, TSBCloseReason.class}));
            // The server starts without SSL; open() passes the server to OnBeforeHTTPSServerUse
            // first, where such settings can still be changed.
            FHTTPSServer.setSSLMode(false);
            FProtectedResources = new TElStringList();
            FIDPSingleSignOnServices = new ArrayList();
            FIDPSingleLogoutServices = new ArrayList();
            FIDPArtifactResolutionServices = new ArrayList();
            FIDPAttributeQueryServices = new ArrayList();
            // Default service paths, relative to FURL; processRequest compares request paths
            // against them exactly.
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
            FSessionCookieName = "SBBSESSION";
            FSAMLSessionCookieName = "SBBSAMLSESSION";
            FIDPNameIDFormats = new TElStringList();
            // The format list starts with transient at index 0, so a provider without metadata
            // requests transient NameIDs.
            FIDPNameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
            FIDPNameIDFormatIndex = 0;
            FIDPPrefferedNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            // binding sets are bit masks
            FSPToIDPBinding = SBXMLSAMLBind.sbtRedirect;
            FPrefferedIDPToSPBinding = SBXMLSAMLBind.sbtPOST;
            FAccessLevel = TSBSAMLAccessLevel.salDomain;
            // 120 * 60 * 1000 = 7,200,000, passed to each new session's generate call.
            FSessionTTL = 120 * 60 * 1000;
            // 30000 is the limit that every issue-instant check compares against.
            FMaxIssueInstantTimeDiff = 30000;
            // 56 is binary 111000, three bits. saveMetadata tests the consumer mask against the
            // redirect, POST and artifact constants, and the logout mask against redirect and
            // POST.
            FSLSBindings = 56;
            FACSBindings = 56;
            FARSBindings = SBXMLSAMLBind.sbtSOAP;
            FRequireAuthnContextClass = SBStrUtils.EmptyString;
            FSignMetadata = false;
            FSignAuthnRequests = false;
            FSignLogoutRequests = false;
            FSignArtifactResolveRequests = false;
            FIDPAllowCreateIdentifier = true;
        } catch (Throwable thrown) {
            // rethrow passes any throwable on unchanged, whether checked or not.
            throw rethrow(thrown);
        }
    }


    /**
     * Frees what the provider owns: the server, buffers, protected path list, metadata, format
     * list, the four endpoint lists with their endpoints, and all six certificate copies. The
     * session manager, cert storage, artifact storage and one-time-use cache are left to their
     * owners.
     */
    @Override
    public void Destroy()
    {
        Object[] os;
        String[] ss;
        byte[][] bs;

        os = new Object[] { FHTTPSServer };
        SBUtils.freeAndNil(os);
        FHTTPSServer = (TElHTTPSServer)os[0];
        os = new Object[] { FData };
        SBUtils.freeAndNil(os);
        FData = (TElMemoryStream)os[0];
        os = new Object[] { FResponse };
        SBUtils.freeAndNil(os);
        FResponse = (TElMemoryStream)os[0];
        os = new Object[] { FProtectedResources };
        SBUtils.freeAndNil(os);
        FProtectedResources = (TElStringList)os[0];
        os = new Object[] { FMetadata };
        SBUtils.freeAndNil(os);
        FMetadata = (TElSAMLMetadata)os[0];
        os = new Object[] { FIDPNameIDFormats };
        SBUtils.freeAndNil(os);
        FIDPNameIDFormats = (TElStringList)os[0];
        ss = new String[] { FURL };
        SBUtils.releaseString(ss);
        FURL = ss[0];
        ss = new String[] { FACS };
        SBUtils.releaseString(ss);
        FACS = ss[0];
        ss = new String[] { FSLS };
        SBUtils.releaseString(ss);
        FSLS = ss[0];
        ss = new String[] { FARS };
        SBUtils.releaseString(ss);
        FARS = ss[0];
        ss = new String[] { FLogoutPage };
        SBUtils.releaseString(ss);
        FLogoutPage = ss[0];
        ss = new String[] { FSessionCookieName };
        SBUtils.releaseString(ss);
        FSessionCookieName = ss[0];
        ss = new String[] { FSAMLSessionCookieName };
        SBUtils.releaseString(ss);
        FSAMLSessionCookieName = ss[0];
        ss = new String[] { FRequireAuthnContextClass };
        SBUtils.releaseString(ss);
        FRequireAuthnContextClass = ss[0];
        ss = new String[] { FArtifact };
        SBUtils.releaseString(ss);
        FArtifact = ss[0];
        ss = new String[] { FIDPPrefferedNameIDFormat };
        SBUtils.releaseString(ss);
        FIDPPrefferedNameIDFormat = ss[0];
        ss = new String[] { FRequestedPath };
        SBUtils.releaseString(ss);
        FRequestedPath = ss[0];
        bs = new byte[][] { FIDPSourceID };
        SBUtils.releaseArray(bs);
        FIDPSourceID = bs[0];
        bs = new byte[][] { FSourceID };
        SBUtils.releaseArray(bs);
        FSourceID = bs[0];
        // freeList releases the endpoints themselves before the lists are freed, so endpoints
        // passed to the add methods belong to the provider.
        SBXMLSAMLCore.freeList(FIDPSingleSignOnServices);
        SBXMLSAMLCore.freeList(FIDPSingleLogoutServices);
        SBXMLSAMLCore.freeList(FIDPArtifactResolutionServices);
        SBXMLSAMLCore.freeList(FIDPAttributeQueryServices);
        os = new Object[] { FIDPSingleSignOnServices };
        SBUtils.freeAndNil(os);
        FIDPSingleSignOnServices = (ArrayList)os[0];
        os = new Object[] { FIDPSingleLogoutServices };
        SBUtils.freeAndNil(os);
        FIDPSingleLogoutServices = (ArrayList)os[0];
        os = new Object[] { FIDPArtifactResolutionServices };
        SBUtils.freeAndNil(os);
        FIDPArtifactResolutionServices = (ArrayList)os[0];
        os = new Object[] { FIDPAttributeQueryServices };
        SBUtils.freeAndNil(os);
        FIDPAttributeQueryServices = (ArrayList)os[0];
        os = new Object[] { FIDPSigningCertificate };
        SBUtils.freeAndNil(os);
        FIDPSigningCertificate = (TElX509Certificate)os[0];
        os = new Object[] { FIDPEncryptionCertificate };
        SBUtils.freeAndNil(os);
        FIDPEncryptionCertificate = (TElX509Certificate)os[0];
        os = new Object[] { FIDPMetaSigningCertificate };
        SBUtils.freeAndNil(os);
        FIDPMetaSigningCertificate = (TElX509Certificate)os[0];
        os = new Object[] { FSigningCertificate };
        SBUtils.freeAndNil(os);
        FSigningCertificate = (TElX509Certificate)os[0];
        os = new Object[] { FEncryptionCertificate };
        SBUtils.freeAndNil(os);
        FEncryptionCertificate = (TElX509Certificate)os[0];
        os = new Object[] { FMetaSigningCertificate };
        SBUtils.freeAndNil(os);
        FMetaSigningCertificate = (TElX509Certificate)os[0];

        super.Destroy();
    }

    /**
     * Loads IdP metadata and replaces FMetadata, then calls configureFromMetadata. An http or
     * https address is downloaded through an HTTPS client that OnBeforeHTTPSClientUse may
     * configure; any other string is opened as a file. A download status other than 200 raises an
     * error. If parsing or configuration fails, FMetadata goes through freeAndNil before the
     * exception continues.
     */
    public final void loadMetadata(String URI)
    {
        TElHTTPSClient HTTPClient;
        TElStream stream;
        boolean WebLocation;
        String S;
        int Code;
        
        HTTPClient = null;
        // Lower-cased only to test the scheme; the original URI is used for the download or as the
        // file name.
        S = SBStrUtils.stringToLower(URI);
        if ( (SBStrUtils.stringStartsWith(S,"http://")) || (SBStrUtils.stringStartsWith(S, "https://")))
            WebLocation = true;
        else
            WebLocation = false;
        
        if (!WebLocation)
        {
            stream = new TElFileStream(URI, "r", false);
        }
        else
        {
            HTTPClient = new TElHTTPSClient();
            try 
            {
                if (FOnBeforeHTTPSClientUse.method.code != null)
                    FOnBeforeHTTPSClientUse.invoke(this, HTTPClient);

                stream = new TElMemoryStream();
                HTTPClient.setOutputStream(stream);
                Code = HTTPClient.get(URI);
                if (Code != 200)
                {
                  throw new EElSAMLSPError("Failed to download metadata: " + SBStrUtils.intToStr(Code));
                }

            }
            finally
            {
                Object[] os = new Object[] { HTTPClient };
                SBUtils.freeAndNil(os);
                HTTPClient = (TElHTTPSClient)os[0];
            }
            
        }
        
        String[] ss = new String[] { S };
        SBUtils.releaseString(ss);
        S = ss[0];
        stream.setPosition(0L);

        // The old metadata is freed before the new one is read, so a failed load does not restore
        // it.
        Object[] om = new Object[] { FMetadata };
        SBUtils.freeAndNil(om);
        FMetadata = (TElSAMLMetadata)om[0];
        FMetadata = new TElSAMLMetadata(true);
        try
        {
            // With an IdP metadata signing certificate set, the metadata signature is checked
            // while it loads.
            if (FIDPMetaSigningCertificate != null)
            {
                FMetadata.setHandler(new TElSAMLSignatureHandler());
                ((TElSAMLSignatureHandler) FMetadata.getHandler()).setCertificate(FIDPMetaSigningCertificate);
            }
            FMetadata.loadFromStream(stream);
            configureFromMetadata();
        }
        catch (Throwable e)
        {
            Object[] os = new Object[] { FMetadata };
            SBUtils.freeAndNil(os);
            FMetadata = (TElSAMLMetadata)os[0];
            throw e;         
        }
        finally
        {
            Object[] ts = new Object[] { stream };
            SBUtils.freeAndNil(ts);
            stream = (TElStream)ts[0];
        }
        
    }
    
    /**
     * Writes this provider's own metadata to Strm: one entity with ID FURL followed by
     * FMetadataURL, holding an SP SSO descriptor. The descriptor carries key descriptors for the
     * signing and encryption certificates, a logout endpoint per bit set in FSLSBindings, and a
     * consumer endpoint per bit set in FACSBindings, with the preferred binding marked default. A
     * SOAP artifact resolution endpoint is added when FARS is non-empty. With only the POST and
     * artifact bits set and POST preferred, two consumer endpoints are written and the POST one is
     * default.
     */
    public final void saveMetadata(TElStream Strm)
    {
        TElSAMLMetadata Meta;
        TElSAMLSPSSODescriptorElement SPSSODesc;
        TElSAMLKeyDescriptorElement KeyDesc;
        TElSAMLSingleLogoutServiceElement SLS;
        TElSAMLAssertionConsumerServiceElement ACS;
        TElSAMLArtifactResolutionServiceElement ARS;

        SLS = null;
        ACS = null;
        ARS = null;
        SPSSODesc = null;
        KeyDesc = null;
        Meta = new TElSAMLMetadata(true);

        try
        {
            
            SPSSODesc = new TElSAMLSPSSODescriptorElement();
            if (FSignAuthnRequests)
            {
                // AuthnRequestsSigned is written only when signing is on.
                SPSSODesc.setAuthnRequestsSigned(FSignAuthnRequests);
                SPSSODesc.setUseAuthnRequestsSigned(true);
            }
            
            if (FSigningCertificate != null)
            {
                KeyDesc = new TElSAMLKeyDescriptorElement();
                KeyDesc.setUse(TSBSAMLKeyUse.skuSigning);
                KeyDesc.init(FSigningCertificate);
                ((TElSAMLRoleDescriptorElement) SPSSODesc).getKeyDescriptors().add(KeyDesc);
            }
            
            if (FEncryptionCertificate != null)
            {
                KeyDesc = new TElSAMLKeyDescriptorElement();
                KeyDesc.setUse(TSBSAMLKeyUse.skuEncryption);
                KeyDesc.init(FEncryptionCertificate);
                ((TElSAMLRoleDescriptorElement) SPSSODesc).getKeyDescriptors().add(KeyDesc);
            }

            if ((FSLSBindings & SBXMLSAMLBind.sbtRedirect) > 0)
            {
                SLS = new TElSAMLSingleLogoutServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FSLS);
                ((TElSAMLEndpointType) SLS).setLocation(S[0]);
                ((TElSAMLEndpointType) SLS).setBinding(TElSAMLBinding.bindingToStr(SBXMLSAMLBind.sbtRedirect));
                ((TElSAMLSSODescriptorType) SPSSODesc).getSingleLogoutServices().add(SLS);
            }

            if ((FSLSBindings & SBXMLSAMLBind.sbtPOST) > 0)
            {
                SLS = new TElSAMLSingleLogoutServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FSLS);
                ((TElSAMLEndpointType) SLS).setLocation(S[0]);
                ((TElSAMLEndpointType) SLS).setBinding(TElSAMLBinding.bindingToStr(SBXMLSAMLBind.sbtPOST));
                ((TElSAMLSSODescriptorType) SPSSODesc).getSingleLogoutServices().add(SLS);
            }

            if ((FACSBindings & SBXMLSAMLBind.sbtRedirect) > 0)
            {
                ACS = new TElSAMLAssertionConsumerServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FACS);
                ((TElSAMLEndpointType) ACS).setLocation(S[0]);
                ((TElSAMLEndpointType) ACS).setBinding(TElSAMLBinding.bindingToStr(SBXMLSAMLBind.sbtRedirect));
                if (FPrefferedIDPToSPBinding == SBXMLSAMLBind.sbtRedirect)
                {
                    ((TElSAMLIndexedEndpointType) ACS).setIsDefault(true);
                    ((TElSAMLIndexedEndpointType) ACS).setUseDefault(true);
                }

                SPSSODesc.getAssertionConsumerServices().add(ACS);
            }

            if ((FACSBindings & SBXMLSAMLBind.sbtPOST) > 0)
            {
                ACS = new TElSAMLAssertionConsumerServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FACS);
                ((TElSAMLEndpointType) ACS).setLocation(S[0]);
                ((TElSAMLEndpointType) ACS).setBinding(TElSAMLBinding.bindingToStr(SBXMLSAMLBind.sbtPOST));
                if (FPrefferedIDPToSPBinding == SBXMLSAMLBind.sbtPOST)
                {
                    ((TElSAMLIndexedEndpointType) ACS).setIsDefault(true);
                    ((TElSAMLIndexedEndpointType) ACS).setUseDefault(true);
                }
                SPSSODesc.getAssertionConsumerServices().add(ACS);
            }

            if ((FACSBindings & SBXMLSAMLBind.sbtArtifact) > 0)
            {
                ACS = new TElSAMLAssertionConsumerServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FACS);
                ((TElSAMLEndpointType) ACS).setLocation(S[0]);
                ((TElSAMLEndpointType) ACS).setBinding(TElSAMLBinding.bindingToStr(SBXMLSAMLBind.sbtArtifact));
                if (FPrefferedIDPToSPBinding == SBXMLSAMLBind.sbtArtifact)
                {
                    ((TElSAMLIndexedEndpointType) ACS).setIsDefault(true);
                    ((TElSAMLIndexedEndpointType) ACS).setUseDefault(true);
                }
                SPSSODesc.getAssertionConsumerServices().add(ACS);
            }

            if ( (FARS == null ? 0 : FARS.length())  > 0) 
            {
                ARS = new TElSAMLArtifactResolutionServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FARS);
                ((TElSAMLEndpointType) ARS).setLocation(S[0]);
                ((TElSAMLEndpointType) ARS).setBinding(TElSAMLBinding.bindingToStr(SBXMLSAMLBind.sbtSOAP));
                ((TElSAMLSSODescriptorType) SPSSODesc).getArtifactResolutionServices().add(ARS);
            }
            
            Meta.setRootElement(new TElSAMLEntityDescriptorElement());
            String[] S = new String[] { "" };
            system.fpc_unicodestr_concat(S, FURL, FMetadataURL);
            ((TElSAMLEntityDescriptorElement) Meta.getRootElement()).setEntityID(S[0]);
            ((TElSAMLEntityDescriptorElement) Meta.getRootElement()).getDescriptors().add(SPSSODesc);
            // The metadata is signed only when both the flag and a metadata signing certificate
            // are present.
            if ((FSignMetadata) && (FMetaSigningCertificate != null))
            {
                Meta.setHandler(new TElSAMLSignatureHandler());
                ((TElSAMLSignatureHandler) Meta.getHandler()).setCertificate(FMetaSigningCertificate);
                ((TElSAMLEntityDescriptorElement) Meta.getRootElement()).setSigned(true);
            }

            // OnMetadataPrepared can edit the tree before it is written.
            if (FOnMetadataPrepared.method.code != null)
                FOnMetadataPrepared.invoke(this, Meta);

            Meta.saveToStream(Strm);
            
        }
        finally
        {
            Object[] os = new Object[] { Meta };
            SBUtils.freeAndNil(os);
            Meta = (TElSAMLMetadata)os[0];
        }
        
    }
    
    /**
     * OnBeforeHTTPSServerUse sees the server before it opens, so its settings can still be
     * changed.
     */
    public final void open()
    {
        if (FOnBeforeHTTPSServerUse.method.code != null)
            FOnBeforeHTTPSServerUse.invoke(this, FHTTPSServer);

        FHTTPSServer.open();
    }
    
    public final void dataAvailable()
    {
       FHTTPSServer.dataAvailable();
    }
    
    public final void close(boolean Silent)
    {
       FHTTPSServer.close(Silent);
    }

	/**
	 * Sends a request built by the caller to the first attribute query endpoint with binding value
	 * 2, over SOAP. Returns the parsed reply together with its document, or null when there is no
	 * endpoint or the HTTP status is outside 200-399. The reply class comes from createByRequest
	 * for the given request; the caller keeps ownership of Request.
	 */
	public final TElSAMLRequestResult sendRequest(TElSAMLRequestAbstractType Request)
	{
		TElSAMLRequestResult result = null;
		TElSAMLEndpoint Endpoint;
		TElXMLDOMDocument Doc;
		TElHTTPSClient Cli;
		TElMemoryStream MS;
		int StatusCode;
		String PostData;
		String Resp;
		byte[] Temp;
		TElSAMLStatusResponseType Response;
		TElSAMLBinding Binding;
		String TS;
		boolean Res;

		PostData = "";
		Resp = "";
		TS = "";
		Temp = new byte[0];
		result = null;
		Binding = null;
		Response = null;
		StatusCode = 0;
		Doc = null;
		MS = null;
		result = null;
		Endpoint = getIDPAQS((short) 2);
		if (Endpoint != null)
		{
			Doc = new TElXMLDOMDocument();
			try
			{
				Doc.appendChild(Request.saveToXML(Doc));
				Binding = new TElSAMLSOAPBinding();
				try
				{
					Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
					if (FOnBeforeBindingUse.method.code != null)
						FOnBeforeBindingUse.invoke(this, Binding);
					PostData = Binding.saveRequest(Doc);
				}
				finally
				{
					Object[] TempObjects1 = new Object[1];
					TempObjects1[0] = Binding;
					SBUtils.freeAndNil(TempObjects1);
					Binding = (TElSAMLBinding)TempObjects1[0];
				}
			}
			finally
			{
				Object[] TempObjects2 = new Object[1];
				TempObjects2[0] = Doc;
				SBUtils.freeAndNil(TempObjects2);
				Doc = (TElXMLDOMDocument)TempObjects2[0];
			}
			Cli = new TElHTTPSClient();
			try
			{
				MS = new TElMemoryStream();
				try
				{
					// Same client setup as in resolveArtifact: the certificate validator, the
					// output stream and the SOAP headers are set, then OnBeforeHTTPSClientUse
					// runs.
					Class<?>[] TempArgs1 = new Class<?>[]{TObject.class, TElX509Certificate.class, TSBBoolean.class};
					((TElCustomSimpleSSLClient)Cli).setOnCertificateValidate((TSBCertificateValidateEvent)new TSBCertificateValidateEvent(this, "doCertificateValidate", TempArgs1));
					Cli.setOutputStream(MS);
					Cli.getRequestHeaders().add("SOAPAction: http://www.oasis-open.org/committees/security");
					Cli.getRequestHeaders().add("Cache-Control: no-cache, no-store");
					Cli.getRequestHeaders().add("Pragma: no-cache");
					((TElHTTPParams)Cli.getRequestParameters()).setContentType("application/soap+xml; charset=utf-8");
					if (FOnBeforeHTTPSClientUse.method.code != null)
						FOnBeforeHTTPSClientUse.invoke(this, Cli);
					StatusCode = Cli.post(Endpoint.getLocation(), PostData);
					String[] TempStrings1 = new String[]{PostData};
					SBUtils.releaseString(TempStrings1);
					PostData = TempStrings1[0];
					// StatusCode/200 equals 1 for every code from 200 to 399; e.g. 204 passes and
					// 500 gives 2.
					if (StatusCode / 200 == 1)
					{
						Binding = new TElSAMLSOAPBinding();
						try
						{
							Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
							if (FOnBeforeBindingUse.method.code != null)
								FOnBeforeBindingUse.invoke(this, Binding);
							MS.setPosition(0);
							TS = SBXMLSAMLCore.streamToStr(MS);
							Resp = Binding.loadRequest(TS);
							String[] TempStrings2 = new String[]{TS};
							SBUtils.releaseString(TempStrings2);
							TS = TempStrings2[0];
						}
						finally
						{
							Object[] TempObjects3 = new Object[1];
							TempObjects3[0] = Binding;
							SBUtils.freeAndNil(TempObjects3);
							Binding = (TElSAMLBinding)TempObjects3[0];
						}
						Res = false;
					}
					else
						Res = true;
				}
				finally
				{
					Object[] TempObjects4 = new Object[1];
					TempObjects4[0] = MS;
					SBUtils.freeAndNil(TempObjects4);
					MS = (TElMemoryStream)TempObjects4[0];
				}
				// StatusCode is reused as a flag: 0 when a reply was read, 2 when it was not.
				if (Res)
					StatusCode = 2;
				else
					StatusCode = 0;
			}
			finally
			{
				Object[] TempObjects5 = new Object[1];
				TempObjects5[0] = Cli;
				SBUtils.freeAndNil(TempObjects5);
				Cli = (TElHTTPSClient)TempObjects5[0];
			}
			if (StatusCode == 0)
			{
				Doc = new TElXMLDOMDocument();
				try
				{
					MS = new TElMemoryStream();
					try
					{
						Temp = SBUtils.bytesOfString(Resp);
						MS.write(Temp, 0, Temp != null ? Temp.length : 0);
						MS.setPosition(0);
						byte[][] TempArrays1 = new byte[][]{Temp};
						SBUtils.releaseArray(TempArrays1);
						Temp = TempArrays1[0];
						String[] TempStrings3 = new String[]{Resp};
						SBUtils.releaseString(TempStrings3);
						Resp = TempStrings3[0];
						Doc.loadFromStream(MS);
						Response = (TElSAMLStatusResponseType)TElSAMLStatusResponseType.createByRequest(TElSAMLStatusResponseType.class, Request);
						Response.loadFromXML(Doc.getDocumentElement());
						// The result holds both the document and the response; on an exception
						// both, and any result, are freed before rethrowing.
						result = new TElSAMLRequestResult(Doc, Response);
					}
					finally
					{
						Object[] TempObjects7 = new Object[1];
						TempObjects7[0] = MS;
						SBUtils.freeAndNil(TempObjects7);
						MS = (TElMemoryStream)TempObjects7[0];
					}
				}
				catch (java.lang.Throwable e)
				{
					Object[] TempObjects8 = new Object[1];
					TempObjects8[0] = Response;
					SBUtils.freeAndNil(TempObjects8);
					Response = (TElSAMLStatusResponseType)TempObjects8[0];
					Object[] TempObjects9 = new Object[1];
					TempObjects9[0] = Doc;
					SBUtils.freeAndNil(TempObjects9);
					Doc = (TElXMLDOMDocument)TempObjects9[0];
					Object[] TempObjects10 = new Object[1];
					TempObjects10[0] = result;
					SBUtils.freeAndNil(TempObjects10);
					result = (TElSAMLRequestResult)TempObjects10[0];
					throw(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Appends the endpoint and returns its index; from then on the provider frees it in Destroy.
	 */
	public final int addIDPSingleSignOnService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPSingleSignOnServices.add(Endpoint);
		return result;
	}
	
	/**
	 * Same as addIDPSingleSignOnService, for the logout list.
	 */
	public final int addIDPSingleLogoutService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPSingleLogoutServices.add(Endpoint);
		return result;
	}
	
	/**
	 * Same as addIDPSingleSignOnService, for the artifact resolution list.
	 */
	public final int addIDPArtifactResolutionService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPArtifactResolutionServices.add(Endpoint);
		return result;
	}
	
	/**
	 * Same as addIDPSingleSignOnService, for the attribute query list.
	 */
	public final int addIDPAttributeQueryService(TElSAMLEndpoint Endpoint)
	{
		int result;

		result = 0;
		result = FIDPAttributeQueryServices.add(Endpoint);
		return result;
	}
	
	/**
	 * Out-of-range indexes are ignored.
	 */
	public final void removeIDPSingleSignOnService(int Index)
	{
		if (Index >= 0 && FIDPSingleSignOnServices.getCount() > Index)
		{
			FIDPSingleSignOnServices.removeAt(Index);
		}
	}
	
	/**
	 * Out-of-range indexes are ignored.
	 */
	public final void removeIDPSingleLogoutService(int Index)
	{
		if (Index >= 0 && FIDPSingleLogoutServices.getCount() > Index)
		{
			FIDPSingleLogoutServices.removeAt(Index);
		}
	}
	
	/**
	 * Out-of-range indexes are ignored.
	 */
	public final void removeIDPArtifactResolutionService(int Index)
	{
		if (Index >= 0 && FIDPArtifactResolutionServices.getCount() > Index)
		{
			FIDPArtifactResolutionServices.removeAt(Index);
		}
	}
	
	/**
	 * Out-of-range indexes are ignored.
	 */
	public final void removeIDPAttributeQueryService(int Index)
	{
		if (Index >= 0 && FIDPAttributeQueryServices.getCount() > Index)
		{
			FIDPAttributeQueryServices.removeAt(Index);
		}
	}
	
	/**
	 * Returns the embedded server object itself, not a copy.
	 */
	public TElHTTPSServer getControl()
	{
		return FHTTPSServer;
	}
	
	/**
	 * Returns the live list: entries added to it mark exact request paths as protected.
	 */
	public TElStringList getProtectedResources()
	{
		return FProtectedResources;
	}
	
	public final TElSAMLEndpoint getIDPSingleSignOnServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPSingleSignOnService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getIDPSingleLogoutServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPSingleLogoutService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getIDPArtifactResolutionServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPArtifactResolutionService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getIDPAttributeQueryServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getIDPAttributeQueryService(Index);
		return result;
	}
	
	/**
	 * Public accessor for the protected single sign-on count.
	 */
	public final int getIDPSignleSignOnServiceCount()
	{
		int result;
		result = 0;
		result = getIDPSingleSignOnServiceCount();
		return result;
	}
	
	public String getMetadataURL()
	{
		return FMetadataURL;
	}
	
	/**
	 * Also changes the default issuer, the entity ID and the derived source ID, which are all FURL
	 * followed by this path.
	 */
	public void setMetadataURL(String value)
	{
		FMetadataURL = value;
	}
	
	public String getAssertionConsumerService()
	{
		return FACS;
	}
	
	/**
	 * FURL followed by this path is sent as the AssertionConsumerServiceURL and is the only
	 * Destination a Response may name.
	 */
	public void setAssertionConsumerService(String value)
	{
		FACS = value;
	}
	
	public String getSingleLogoutService()
	{
		return FSLS;
	}
	
	/**
	 * FURL followed by this path is the only Destination accepted on incoming logout messages.
	 */
	public void setSingleLogoutService(String value)
	{
		FSLS = value;
	}
	
	public String getArtifactResolutionService()
	{
		return FARS;
	}
	
	/**
	 * An empty value leaves the artifact resolution endpoint out of saved metadata.
	 */
	public void setArtifactResolutionService(String value)
	{
		FARS = value;
	}
	
	/*
		Resource S-SLO is requested at
	*/
	
	public String getLogoutPage()
	{
		return FLogoutPage;
	}
	
	public void setLogoutPage(String value)
	{
		FLogoutPage = value;
	}
	
	public String getIssuer()
	{
		return FIssuer;
	}
	
	/**
	 * Used as the issuer of AuthnRequest and LogoutRequest when non-empty; responses and
	 * ArtifactResolve requests use FURL followed by FMetadataURL regardless.
	 */
	public void setIssuer(String value)
	{
		FIssuer = value;
	}

	public String getSessionCookieName()
	{
		return FSessionCookieName;
	}
	
	public void setSessionCookieName(String value)
	{
		FSessionCookieName = value;
	}

	public String getSAMLSessionCookieName()
	{
		return FSAMLSessionCookieName;
	}
	
	public void setSAMLSessionCookieName(String value)
	{
		FSAMLSessionCookieName = value;
	}
	
	public TElX509Certificate getIDPSigningCertificate()
	{
		return FIDPSigningCertificate;
	}
	
	public TElX509Certificate getIDPEncryptionCertificate()
	{
		return FIDPEncryptionCertificate;
	}
	
	public TElX509Certificate getIDPMetaSigningCertificate()
	{
		return FIDPMetaSigningCertificate;
	}
	
	public boolean getIDPAllowCreateIdentifier()
	{
		return FIDPAllowCreateIdentifier;
	}

	public void setIDPAllowCreateIdentifier(boolean value)
	{
		FIDPAllowCreateIdentifier = value;
	}
	
	public TElStringList getIDPNameIDFormats()
	{
		return FIDPNameIDFormats;
	}
	
	public int getIDPNameIDFormatIndex()
	{
		return FIDPNameIDFormatIndex;
	}
	
	/**
	 * Not range-checked here; a negative value makes chooseNameIDFormat request transient.
	 */
	public void setIDPNameIDFormatIndex(int value)
	{
		FIDPNameIDFormatIndex = value;
	}
	
	public String getIDPPrefferedNameIDFormat()
	{
		return FIDPPrefferedNameIDFormat;
	}

	/**
	 * Takes effect at the next configureFromMetadata, which turns it into FIDPNameIDFormatIndex.
	 */
	public void setIDPPrefferedNameIDFormat(String value)
	{
		FIDPPrefferedNameIDFormat = value;
	}
	
	public TSBSAMLAccessLevel getAccessLevel()
	{
		return FAccessLevel;
	}

	public void setAccessLevel(TSBSAMLAccessLevel value)
	{
		FAccessLevel = value;
	}

	public int getSessionTTL()
	{
		return FSessionTTL;
	}
	
	public void setSessionTTL(int value)
	{
		FSessionTTL = value;
	}
	
	public int getMaxIssueInstantTimeDiff()
	{
		return FMaxIssueInstantTimeDiff;
	}
	
	/**
	 * Upper bound for the absolute issue-instant gap in every incoming-message check.
	 */
	public void setMaxIssueInstantTimeDiff(int value)
	{
		FMaxIssueInstantTimeDiff = value;
	}
	
	public boolean getSignAuthnRequests()
	{
		return FSignAuthnRequests;
	}

	/**
	 * Also makes saveMetadata advertise AuthnRequestsSigned.
	 */
	public void setSignAuthnRequests(boolean value)
	{
		FSignAuthnRequests = value;
	}
	
	public boolean getSignLogoutRequests()
	{
		return FSignLogoutRequests;
	}

	public void setSignLogoutRequests(boolean value)
	{
		FSignLogoutRequests = value;
	}
	
	public boolean getSignArtifactResolveRequests()
	{
		return FSignArtifactResolveRequests;
	}

	public void setSignArtifactResolveRequests(boolean value)
	{
		FSignArtifactResolveRequests = value;
	}
	
	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}
	
	public void setCertStorage(TElCustomCertStorage value)
	{
		FCertStorage = value;
	}
	
	public TElX509Certificate getSigningCertificate()
	{
		return FSigningCertificate;
	}
	
	public TElX509Certificate getEncryptionCertificate()
	{
		return FEncryptionCertificate;
	}
	
	public TElX509Certificate getMetaSigningCertificate()
	{
		return FMetaSigningCertificate;
	}
	
	/*
		Resource we redirect user to after the S-SLO completed
	*/
	
	public String getRedirectOnLogoutPage()
	{
		return FRedirectOnLogoutPage;
	}
	
	/**
	 * Empty means the logout reply is a plain 200 instead of a 302.
	 */
	public void setRedirectOnLogoutPage(String value)
	{
		FRedirectOnLogoutPage = value;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getIDPSourceID()
	{
		return FIDPSourceID;
	}

	public boolean getAutoIDPSourceID()
	{
		return FAutoIDPSourceID;
	}

	/**
	 * When on, the IdP source ID is derived from its entity ID the first time an artifact is
	 * checked, unless a value was already set.
	 */
	public void setAutoIDPSourceID(boolean value)
	{
		FAutoIDPSourceID = value;
	}

	public int getSendBufferSize()
	{
		return FSendBufferSize;
	}

	/**
	 * Each resource response allocates a buffer of this many bytes.
	 */
	public void setSendBufferSize(int value)
	{
		FSendBufferSize = value;
	}
	
	public String getServerName()
	{
		return FServerName;
	}

	public void setServerName(String value)
	{
		FServerName = value;
	}

	public TElCustomSessionManager getSessionManager()
	{
		return FSessionMgr;
	}

	/**
	 * Must be assigned before the first request, because processHeaders throws without it. The
	 * provider never frees it.
	 */
	public void setSessionManager(TElCustomSessionManager value)
	{
		FSessionMgr = value;
	}	
	
	public TElSAMLCustomOneTimeUseCache getAssertionsOneTimeUseCache()
	{
		return FAssertionsOneTimeUseCache;
	}
	
	public void setAssertionsOneTimeUseCache(TElSAMLCustomOneTimeUseCache value)
	{
		FAssertionsOneTimeUseCache = value;
	}
	
	public String getURL()
	{
		return FURL;
	}

	/**
	 * Prefix joined to every service path to form absolute addresses, and removed from relay-state
	 * URLs in getRequestedResourceURL.
	 */
	public void setURL(String value)
	{
		FURL = value;
	}

	public short getSPToIDPBinding()
	{
		return FSPToIDPBinding;
	}

	/**
	 * Selects both the IdP endpoint used and the way AuthnRequest and LogoutRequest are sent.
	 */
	public void setSPToIDPBinding(short value)
	{
		FSPToIDPBinding = value;
	}
	
	public short getPrefferedIDPToSPBinding()
	{
		return FPrefferedIDPToSPBinding;
	}

	/**
	 * Written into AuthnRequest as ProtocolBinding, and used to mark the default consumer endpoint
	 * in metadata.
	 */
	public void setPrefferedIDPToSPBinding(short value)
	{
		FPrefferedIDPToSPBinding = value;
	}	
	
	public short getSingleLogoutServiceBindings()
	{
		return FSLSBindings;
	}

	/**
	 * A bit mask tested with & in saveMetadata; one logout endpoint is published for each
	 * supported bit.
	 */
	public void setSingleLogoutServiceBindings(short value)
	{
		FSLSBindings = value;
	}
	
	public short getAssertionConsumerServiceBindings()
	{
		return FACSBindings;
	}

	/**
	 * A bit mask tested with & in saveMetadata; one consumer endpoint is published for each
	 * supported bit.
	 */
	public void setAssertionConsumerServiceBindings(short value)
	{
		FACSBindings = value;
	}
	
	public short getArtifactResolutionServiceBindings()
	{
		return FARSBindings;
	}


    public TElCustomArtifactStorage getArtifactStorage() {
        return FArtifactStorage;
    }

    /**
     * Required by the artifact binding and by artifact resolution; the provider references it but
     * does not own it.
     */
    public void setArtifactStorage(TElCustomArtifactStorage value) {
        FArtifactStorage = value;
    }

    public boolean getRedirectToSuppliedResource() {
        return FRedirectToSuppliedResource;
    }

    public void setRedirectToSuppliedResource(boolean value) {
        // When on, the first delivery after login is a 301 to the resource, and the stream follows
        // on the next request.
        FRedirectToSuppliedResource = value;
    }

    public boolean getSignMetadata() {
        return FSignMetadata;
    }

    public void setSignMetadata(boolean value) {
        // Has an effect only when a metadata signing certificate is also set.
        FSignMetadata = value;
    }

    public String getIDPEntityID() {
        String result = "";
        result = FIDPEntityID;
        return result;
    }

    /**
     * Read by calculateIDPSourceID; configureFromMetadata overwrites it with the entity's ID.
     */
    public void setIDPEntityID(String value) {
        FIDPEntityID = value;
    }

    /**
     * Event getters return a copy of the holder, and setters copy into the existing holder.
     * Editing a returned copy therefore changes nothing.
     */
    public TSBSAMLSessionEvent getOnSessionCreate() {
        TSBSAMLSessionEvent result = new TSBSAMLSessionEvent();
        ((FpcBaseProcVarType) FOnSessionCreate).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionCreate(TSBSAMLSessionEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSessionCreate);
    }

    /**
     * Fired by destroySession after the session leaves the manager, and by the logout-response
     * path before removal.
     */
    public TSBSAMLSessionEvent getOnSessionDestroy() {
        TSBSAMLSessionEvent result = new TSBSAMLSessionEvent();
        ((FpcBaseProcVarType) FOnSessionDestroy).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionDestroy(TSBSAMLSessionEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSessionDestroy);
    }

    /**
     * Fired only after an accepted LogoutResponse, while the response parameters can still be
     * edited.
     */
    public TSBSAMLLogoutEvent getOnLogout() {
        TSBSAMLLogoutEvent result = new TSBSAMLLogoutEvent();
        ((FpcBaseProcVarType) FOnLogout).fpcDeepCopy(result);
        return result;
    }

    public void setOnLogout(TSBSAMLLogoutEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnLogout);
    }

    /**
     * Called by open() just before the server opens.
     */
    public TSBSAMLBeforeHTTPSServerUseEvent getOnBeforeHTTPSServerUse() {
        TSBSAMLBeforeHTTPSServerUseEvent result = new TSBSAMLBeforeHTTPSServerUseEvent();
        ((FpcBaseProcVarType) FOnBeforeHTTPSServerUse).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeHTTPSServerUse(TSBSAMLBeforeHTTPSServerUseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeHTTPSServerUse);
    }

    /**
     * Called for the clients in loadMetadata, resolveArtifact and sendRequest, after their own
     * setup.
     */
    public TSBSAMLBeforeHTTPSClientUseEvent getOnBeforeHTTPSClientUse() {
        TSBSAMLBeforeHTTPSClientUseEvent result = new TSBSAMLBeforeHTTPSClientUseEvent();
        ((FpcBaseProcVarType) FOnBeforeHTTPSClientUse).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeHTTPSClientUse(TSBSAMLBeforeHTTPSClientUseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeHTTPSClientUse);
    }

    /**
     * Called for AuthnRequest, LogoutRequest and ArtifactResolve before each is serialised.
     */
    public TSBSAMLRequestPreparedEvent getOnRequestPrepared() {
        TSBSAMLRequestPreparedEvent result = new TSBSAMLRequestPreparedEvent();
        ((FpcBaseProcVarType) FOnRequestPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestPrepared(TSBSAMLRequestPreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestPrepared);
    }

    /**
     * Called from createResponse before the reply is serialised.
     */
    public TSBSAMLResponsePreparedEvent getOnResponsePrepared() {
        TSBSAMLResponsePreparedEvent result = new TSBSAMLResponsePreparedEvent();
        ((FpcBaseProcVarType) FOnResponsePrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponsePrepared(TSBSAMLResponsePreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponsePrepared);
    }

    /**
     * Can refuse an incoming Response or LogoutResponse by setting Accept to false.
     */
    public TSBSAMLResponseReceivedEvent getOnResponseReceived() {
        TSBSAMLResponseReceivedEvent result = new TSBSAMLResponseReceivedEvent();
        ((FpcBaseProcVarType) FOnResponseReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponseReceived(TSBSAMLResponseReceivedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponseReceived);
    }

    /**
     * Can refuse an incoming SOAP request by setting Accept to false, which produces a
     * RequestDenied reply.
     */
    public TSBSAMLRequestReceivedEvent getOnRequestReceived() {
        TSBSAMLRequestReceivedEvent result = new TSBSAMLRequestReceivedEvent();
        ((FpcBaseProcVarType) FOnRequestReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestReceived(TSBSAMLRequestReceivedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestReceived);
    }

    /**
     * Called on every stage change, after the new stage is stored.
     */
    public TSBSAMLChangeSPSessionStageEvent getOnChangeSessionStage() {
        TSBSAMLChangeSPSessionStageEvent result = new TSBSAMLChangeSPSessionStageEvent();
        ((FpcBaseProcVarType) FOnChangeSessionStage).fpcDeepCopy(result);
        return result;
    }

    public void setOnChangeSessionStage(TSBSAMLChangeSPSessionStageEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnChangeSessionStage);
    }

    /**
     * Called in saveMetadata before the tree is written.
     */
    public TSBSAMLMetadataPreparedEvent getOnMetadataPrepared() {
        TSBSAMLMetadataPreparedEvent result = new TSBSAMLMetadataPreparedEvent();
        ((FpcBaseProcVarType) FOnMetadataPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnMetadataPrepared(TSBSAMLMetadataPreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnMetadataPrepared);
    }

    /**
     * Without this handler, resource requests get 404.
     */
    public TSBSAMLResourceOpenEvent getOnResourceOpen() {
        TSBSAMLResourceOpenEvent result = new TSBSAMLResourceOpenEvent();
        ((FpcBaseProcVarType) FOnResourceOpen).fpcDeepCopy(result);
        return result;
    }

    public void setOnResourceOpen(TSBSAMLResourceOpenEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResourceOpen);
    }

    /**
     * Called repeatedly with Read set to the buffer size; setting Read to 0 ends the stream.
     */
    public TSBSAMLResourceReadEvent getOnResourceRead() {
        TSBSAMLResourceReadEvent result = new TSBSAMLResourceReadEvent();
        ((FpcBaseProcVarType) FOnResourceRead).fpcDeepCopy(result);
        return result;
    }

    public void setOnResourceRead(TSBSAMLResourceReadEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResourceRead);
    }

    /**
     * Called once for each opened resource, even after a failed read.
     */
    public TSBSAMLResourceCloseEvent getOnResourceClose() {
        TSBSAMLResourceCloseEvent result = new TSBSAMLResourceCloseEvent();
        ((FpcBaseProcVarType) FOnResourceClose).fpcDeepCopy(result);
        return result;
    }

    public void setOnResourceClose(TSBSAMLResourceCloseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResourceClose);
    }

    /**
     * Receives each outgoing buffer from the server.
     */
    public TSBSendEvent getOnSend() {
        TSBSendEvent result = new TSBSendEvent();
        ((FpcBaseProcVarType) FOnSend).fpcDeepCopy(result);
        return result;
    }

    public void setOnSend(TSBSendEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSend);
    }

    /**
     * Must supply incoming bytes; with no handler the server reads nothing.
     */
    public TSBReceiveEvent getOnReceive() {
        TSBReceiveEvent result = new TSBReceiveEvent();
        ((FpcBaseProcVarType) FOnReceive).fpcDeepCopy(result);
        return result;
    }

    public void setOnReceive(TSBReceiveEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnReceive);
    }

    public TSBOpenConnectionEvent getOnOpenConnection() {
        TSBOpenConnectionEvent result = new TSBOpenConnectionEvent();
        ((FpcBaseProcVarType) FOnOpenConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnOpenConnection(TSBOpenConnectionEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnOpenConnection);
    }

    public TSBErrorEvent getOnSSLError() {
        TSBErrorEvent result = new TSBErrorEvent();
        ((FpcBaseProcVarType) FOnSSLError).fpcDeepCopy(result);
        return result;
    }

    public void setOnSSLError(TSBErrorEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSSLError);
    }

    public TSBCloseConnectionEvent getOnCloseConnection() {
        TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
        ((FpcBaseProcVarType) FOnCloseConnection).fpcDeepCopy(result);
        return result;
    }

    public void setOnCloseConnection(TSBCloseConnectionEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnCloseConnection);
    }

    /**
     * Assigned to every binding object the provider creates.
     */
    public TSBSAMLBindingXMLPreparedEvent getOnBindingXMLPrepared() {
        TSBSAMLBindingXMLPreparedEvent result = new TSBSAMLBindingXMLPreparedEvent();
        ((FpcBaseProcVarType) FOnBindingXMLPreparedEvent).fpcDeepCopy(result);
        return result;
    }

    public void setOnBindingXMLPrepared(TSBSAMLBindingXMLPreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBindingXMLPreparedEvent);
    }

    /**
     * Receives each binding object before it encodes or decodes a message.
     */
    public TSBSAMLBeforeBindingUseEvent getOnBeforeBindingUse() {
        TSBSAMLBeforeBindingUseEvent result = new TSBSAMLBeforeBindingUseEvent();
        ((FpcBaseProcVarType) FOnBeforeBindingUse).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeBindingUse(TSBSAMLBeforeBindingUseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeBindingUse);
    }

    /**
     * Needed when the metadata holds a group of entities; the handler marks its choice through the
     * Stop flag.
     */
    public TSBSAMLChooseMetadataDescriptorEvent getOnChooseMetadataIDPDescriptor() {
        TSBSAMLChooseMetadataDescriptorEvent result = new TSBSAMLChooseMetadataDescriptorEvent();
        ((FpcBaseProcVarType) FOnChooseMetadataIDPDescriptor).fpcDeepCopy(result);
        return result;
    }

    public void setOnChooseMetadataIDPDescriptor(TSBSAMLChooseMetadataDescriptorEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnChooseMetadataIDPDescriptor);
    }

    /**
     * Can change the NameID policy of each AuthnRequest.
     */
    public TSBSAMLChooseNameIDPolicyEvent getOnChooseNameIDPolicy() {
        TSBSAMLChooseNameIDPolicyEvent result = new TSBSAMLChooseNameIDPolicyEvent();
        ((FpcBaseProcVarType) FOnChooseNameIDPolicy).fpcDeepCopy(result);
        return result;
    }

    public void setOnChooseNameIDPolicy(TSBSAMLChooseNameIDPolicyEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnChooseNameIDPolicy);
    }

    /**
     * Can change the HTTP code and set an error redirect for a non-Success Response in
     * loadResponse; the values it returns from resolveArtifact are not used.
     */
    public TSBSAMLResponderErrorEvent getOnResponderError() {
        TSBSAMLResponderErrorEvent result = new TSBSAMLResponderErrorEvent();
        ((FpcBaseProcVarType) FOnResponderError).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponderError(TSBSAMLResponderErrorEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponderError);
    }

    /**
     * Can change the code, message and destroy flag for every status set through
     * setResponseStatus.
     */
    public TSBSAMLResponseStatusCodeEvent getOnResponseStatusCode() {
        TSBSAMLResponseStatusCodeEvent result = new TSBSAMLResponseStatusCodeEvent();
        ((FpcBaseProcVarType) FOnResponseStatusCode).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponseStatusCode(TSBSAMLResponseStatusCodeEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponseStatusCode);
    }

    /**
     * The unchecked cast to T lets a checked exception leave without a throws clause, and the
     * return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
