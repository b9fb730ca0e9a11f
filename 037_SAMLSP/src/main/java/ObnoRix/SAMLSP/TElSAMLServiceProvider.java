package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElCustomArtifactStorage;
import ObnoRix.SAMLCommon.TElCustomSessionManager;
import ObnoRix.SAMLCommon.TElSAMLArtifactResponseElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLElement;
import ObnoRix.SAMLCommon.TElSAMLIssuerElement;
import ObnoRix.SAMLCommon.TElSAMLLogoutResponseElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLNameIDElement;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLSOAPBinding;
import ObnoRix.SAMLCommon.TElSAMLSession;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLStatusCodeElement;
import ObnoRix.SAMLCommon.TElSAMLStatusElement;
import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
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
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject {
    protected TElHTTPSServer FHTTPSServer;

    protected String FServerName;

    protected TElHTTPServerRequestParams FCurrentRequest;

    protected TElHTTPServerResponseParams FCurrentResponse;

    protected TElMemoryStream FData;

    protected TElMemoryStream FResponse;

    protected int FSendBufferSize;

    protected short FSPToIDPBinding;

    protected short FPrefferedIDPToSPBinding;

    protected TElCustomSessionManager FSessionMgr;

    protected TElSAMLCustomOneTimeUseCache FAssertionsOneTimeUseCache;

    protected TElSAMLSPSession FCurrentSession;

    protected String FURL;

    protected TElStringList FProtectedResources;

    protected String FIssuer;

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

    protected boolean FProtected;

    protected String FSessionCookieName;

    protected String FSAMLSessionCookieName;

    protected TElX509Certificate FIDPSigningCertificate;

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

    protected TElSAMLMetadata FMetadata;

    protected TElCustomCertStorage FCertStorage;

    protected TElX509Certificate FSigningCertificate;

    protected TElX509Certificate FEncryptionCertificate;

    protected TElX509Certificate FMetaSigningCertificate;

    protected boolean FSupplyResource;

    protected boolean FRedirectToSuppliedResource;

    protected String FRelayState;

    protected boolean FIDPAllowCreateIdentifier;

    protected String FRedirectOnLogoutPage;

    protected String FRequireAuthnContextClass;

    protected byte[] FIDPSourceID;

    protected boolean FAutoIDPSourceID;

    protected TElCustomArtifactStorage FArtifactStorage;

    protected boolean FDestroySession;

    protected String FArtifact;

    protected byte[] FSourceID;

    protected boolean FSignMetadata;

    protected String FIDPEntityID;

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
     * Ends the current session. Returns false, and leaves the response and FCurrentSession
     * untouched, when the session manager holds no entry under the current session's key.
     * FCurrentSession must be non-null on entry.
     */
    protected final boolean destroySession() {
        String Cookie1 = "";
        String Cookie2 = "";
        boolean result = false;
        Object dummy = null;
        Object dummy1 = null;
        result = true;
        // Removal comes first so that the session can no longer be found while its cookies are
        // being expired. FCurrentSession still refers to the object, so its keys stay readable
        // below.
        TElSAMLSession Sess = FSessionMgr.remove(((TElSAMLSession) FCurrentSession).getSession());
        if (Sess != null) {
            // Unix time 0 gives an Expires date in the past, so the browser drops both cookies at
            // once.
            Date DT = SBUtils.unixTimeToDateTime(0l);
            String[] cookieRef1 = new String[1];
            system.fpc_initialize_array_unicodestring(cookieRef1, 0);
            String[] cookieRefAlias1 = cookieRef1;
            cookieRefAlias1[0] = Cookie1;
            String[] cookieParts1 = new String[5];
            system.fpc_initialize_array_unicodestring(cookieParts1, 0);
            String[] cookiePartsAlias1 = cookieParts1;
            String[] cookiePartsAlias1b = cookiePartsAlias1;
            // Built as name=value; Path=/; Expires=date. For a cookie named SID with value abc
            // this gives "SID=abc; Path=/; Expires=" followed by the epoch date in HTTP format.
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
            // The second cookie carries the SAML-level session value and is expired the same way,
            // so neither cookie outlives the server-side session.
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
            // The handler runs before the session is freed, so it receives a live object. The cast
            // assumes the manager stores service-provider sessions.
            if (((TSBSAMLSessionEvent) FOnSessionDestroy).method.code != null) {
                ((TSBSAMLSessionEvent) FOnSessionDestroy).invoke(this, (TElSAMLSPSession) (Sess));
            }
            // Cleared before freeing, so no later code in this request reaches the freed session
            // through the field.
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
     * Writes a signed SAML status response, sent over the SOAP binding, for the request held by
     * the current session. FCurrentSession and its request must be non-null. The session's request
     * object is freed on exit, so nothing may use it after this call.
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
        // Any status other than Success marks the session to be torn down.
        if (!Success) {
            FDestroySession = true;
        }
        TElSAMLStatusResponseType Response = TElSAMLStatusResponseType.createByRequest(TElSAMLStatusResponseType.class, ((TElSAMLSession) FCurrentSession).getRequest());
        try {
            Response.setVersion("2.0");
            Response.setID(SBXMLSAMLCore.generateID());
            // InResponseTo echoes the request ID so the peer can match this reply to its request.
            Response.setInResponseTo(((TElSAMLSession) FCurrentSession).getRequest().getID());
            Response.setIssueInstant(SBXMLSAMLCore.currentDateTime());
            Response.setIssuer(new TElSAMLIssuerElement());
            TElSAMLNameIDElement ni = Response.getIssuer();
            String issuerStr = "";
            String[] issuerRefTmp = new String[1];
            system.fpc_initialize_array_unicodestring(issuerRefTmp, 0);
            String[] issuerRefTmpAlias = issuerRefTmp;
            issuerRefTmpAlias[0] = issuerStr;
            // The issuer value is FURL followed directly by FMetadataURL, with no separator added.
            // With "A" and "/meta" the issuer becomes "A/meta".
            system.fpc_unicodestr_concat(issuerRefTmpAlias, FURL, FMetadataURL);
            ni.setValue(issuerRefTmpAlias[0]);
            Response.setStatus(new TElSAMLStatusElement());
            Response.getStatus().setStatusCode(new TElSAMLStatusCodeElement());
            Response.getStatus().getStatusCode().setValue(StatusCode);
            Response.getStatus().getStatusCode().setSubValue(SubStatusCode);
            SigHandler = new TElSAMLSignatureHandler();
            // The handler and certificate are attached before the prepared event fires, so a
            // handler can still change signing settings or the certificate.
            Response.setSigned(true);
            ((TElSAMLElement) Response).setHandler(SigHandler);
            ((TElSAMLSignatureHandler) ((TElSAMLElement) Response).getHandler()).setCertificate(FSigningCertificate);
            if (((TSBSAMLResponsePreparedEvent) FOnResponsePrepared).method.code != null) {
                ((TSBSAMLResponsePreparedEvent) FOnResponsePrepared).invoke(this, Response);
            }
            Doc = new TElXMLDOMDocument();
            try {
                if (!(Response instanceof TElSAMLArtifactResponseElement)) {
                    if (!(Response instanceof TElSAMLLogoutResponseElement)) {
                    }
                } else {
                    // The stored artifact XML is parsed into the same document that the response
                    // is saved into. saveToXML then emits it as the optional payload of the
                    // artifact response.
                    Elem = SBXMLUtils.parseElementFromXMLString(FArtifact, Doc);
                    ((TElSAMLArtifactResponseElement) Response).setOptional(Elem);
                }
                Elem = ((TElXMLCustomElement) (Response)).saveToXML(Doc);
                ((TElXMLDOMNode) (Doc)).appendChild(Elem);
                // The SOAP binding is used whatever FSPToIDPBinding holds.
                Binding = new TElSAMLSOAPBinding();
                try {
                    Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
                    if (((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).method.code != null) {
                        ((TSBSAMLBeforeBindingUseEvent) FOnBeforeBindingUse).invoke(this, Binding);
                    }
                    Res = Binding.saveResponse(Doc);
                    ResBytes = SBStrUtils.strToUTF8(Res);
                    // The null check makes a missing encoding write zero bytes rather than throw.
                    FResponse.write(ResBytes, 0, ResBytes != null ? ResBytes.length : 0);
                    ((TElHTTPParams) FCurrentResponse).getCustomHeaders().add("Cache-Control: no-cache, no-store, must-revalidate, private");
                    ((TElHTTPParams) FCurrentResponse).getCustomHeaders().add("Pragma: no-cache");
                    ((TElHTTPParams) FCurrentResponse).setContentType("application/soap+xml; charset=utf-8");
                    // HTTP 200 is sent even for failure codes; the SAML status element in the body
                    // carries the outcome.
                    setResponseStatus(200);
                    int retValue = 0;
                } finally {
                    // The binding is freed before the document it serialized, whether or not
                    // serialization succeeded.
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
            // The handler is freed only while the response still points to one, so a handler the
            // prepared event detached is not freed here.
            if (((TElSAMLElement) Response).getHandler() != null) {
                Object[] holder2 = new Object[1];
                holder2[0] = SigHandler;
                SBUtils.freeAndNil(holder2);
                SigHandler = (TElSAMLSignatureHandler) holder2[0];
            }
            // Tag objects belong to the elements and are freed with them; otherwise they would
            // leak after Response and Request are freed.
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
            // The request is taken from the session again, because the local was never assigned in
            // the try block.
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
     * Sends a status response with an empty sub-status.
     */
    protected final void createResponse(String StatusCode) {
        createResponse(StatusCode, SBStrUtils.EmptyString);
    }

    static {
        fpc_init_typed_consts_helper();
    }
}
