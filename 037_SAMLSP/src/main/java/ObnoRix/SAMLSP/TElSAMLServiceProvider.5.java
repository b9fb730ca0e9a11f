package ObnoRix.SAMLSP;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.HTTPServer.TElHTTPServerResponseParams;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElCustomSessionManager;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLElement;
import ObnoRix.SAMLCommon.TElSAMLRequestAbstractType;
import ObnoRix.SAMLCommon.TElSAMLSOAPBinding;
import ObnoRix.SAMLCommon.TElSAMLSession;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TSBSAMLBeforeBindingUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBindingXMLPreparedEvent;
import ObnoRix.SAMLCommon.TSBSAMLRequestReceivedEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.XML.TElXMLDOMDocument;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject {
    protected final void doRequestHeadersReceived(TObject Sender, TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
        processHeaders(RequestInfo, Accepted);
    }

    protected final void doReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written) {
        TSBInteger.assign(0).fpcDeepCopy(Written);
        if (FOnReceive.method.code != null) {
            ((TSBReceiveEvent)FOnReceive).invoke(this, Buffer, MaxSize, Written);
        }

    }

    protected final void doSend(TObject Sender, byte[] Buffer) {
        if (FOnSend.method.code != null) {
            ((TSBSendEvent)FOnSend).invoke(this, Buffer);
        }

    }

    protected void doSSLError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote) {
        if (FOnSSLError.method.code != null) {
            ((TSBErrorEvent)FOnSSLError).invoke(this, ErrorCode, Fatal, Remote);
        }

    }

    protected final void doOpenConnection(TObject Sender) {
        if (FOnOpenConnection.method.code != null) {
            ((TSBOpenConnectionEvent)FOnOpenConnection).invoke(this);
        }

    }

    protected final void doCloseConnection(TObject Sender, TSBCloseReason CloseDescription) {
        if (FOnCloseConnection.method.code != null) {
            ((TSBCloseConnectionEvent)FOnCloseConnection).invoke(this, CloseDescription);
        }

    }

    protected final void doData(TObject Sender, byte[] Buffer) {
        FData.write(Buffer, 0, (Buffer == null) ? 0 : ((Buffer != null) ? Buffer.length : 0));
    }

    protected final void doRequestBodyReceived(TObject Sender, TElHTTPServerRequestParams RequestInfo) {
        ((TElStream)FData).setPosition(0L);
        processRequest();
        sendResponse();
    }

    protected final void doCertificateValidate(TObject Sender, TElX509Certificate X509Certificate, TSBBoolean Validate) {
        TSBBoolean.assign(true).fpcDeepCopy(Validate);
    }

    protected final void processHeaders(TElHTTPServerRequestParams RequestInfo, TSBBoolean Accepted) {
        String Session = "";
        String SAMLSession = "";
        int Index = 0;
        TElSAMLSPSession Sess = null;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSAML)) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }

        if (FSessionMgr != null) {
            FCurrentRequest = RequestInfo;
            FCurrentResponse = new TElHTTPServerResponseParams();
            FCurrentRequest.setURL(SBSAMLServiceProvider.urlExtractPath(FCurrentRequest.getURL()));
            ((TElHTTPParams)FCurrentResponse).setContentLength(0L);
            FCurrentResponse.setUseChunkedTransfer(false);
            FData.setLength(0L);
            FResponse.setLength(0L);
            TSBBoolean.assign(true).fpcDeepCopy(Accepted);
            FCurrentResponse.setStatusCode(500);
            FProtected = isResourceProtected(FCurrentRequest.getURL());
            FSupplyResource = false;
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
            if (((SAMLSession == null) ? 0 : SAMLSession.length()) > 0) {
                Index = findBySAMLSession(SAMLSession);
                if (Index >= 0) {
                    FCurrentSession = (TElSAMLSPSession)(FSessionMgr.getSession(Index));
                }

            }

            if (Index < 0) {
                if (((Session == null) ? 0 : Session.length()) > 0) {
                    FCurrentSession = (TElSAMLSPSession)(FSessionMgr.find(Session));
                }

            }

            if ((FCurrentSession != null) && (SBUtils.dateTimeCompare(SBUtils.utcNow(), ((TElSAMLSession)FCurrentSession).getExpires()) > 0)) {
                destroySession();
            }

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

            if (((TElHTTPParams)FCurrentRequest).getContentLength() <= 0L) {
                processRequest();
                sendResponse();
            }

        }
        else {
            throw new EElSAMLSPError("SessionManager property is not assigned");
        }

    }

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

    protected final boolean isResourceSpecial(String URL) {
        boolean result = false;
        int Token = 0;
        Token = SBStrUtils.stringIndexOf(URL, '?');
        if (Token >= 1) {
            URL = SBStrUtils.stringSubstring(URL, 1, Token - 1);
        }

        if (SBStrUtils.stringEndsWith(FLogoutPage, URL) || SBStrUtils.stringEquals(FACS, URL) || SBStrUtils.stringEquals(FSLS, URL) || SBStrUtils.stringEquals(FMetadataURL, URL) || SBStrUtils.stringEquals(FARS, URL)) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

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
        if (detectRequestBindingType() != 2) {
            StatusCode[0] = 400;
            return result;
        }

        Binding = new TElSAMLSOAPBinding();
        try {
            Binding.setOnXMLPrepared(FOnBindingXMLPreparedEvent);
            if (FOnBeforeBindingUse.method.code != null) {
                ((TSBSAMLBeforeBindingUseEvent)FOnBeforeBindingUse).invoke(this, Binding);
            }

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

            result = TElSAMLRequestAbstractType.getInstance(TElSAMLRequestAbstractType.class, Doc);
            if (result != null) {
                ((TElSAMLElement)result).setTag(Doc);
                ((TElSAMLSession)FCurrentSession).setRequest(result);
                try {
                    result.setHandler(new TElSAMLSignatureHandler());
                    ((TElSAMLSignatureHandler)(result.getHandler())).setCertificate(FIDPSigningCertificate);
                    ((TElSAMLSignatureHandler)(result.getHandler())).setValidateReferences(true);
                    result.loadFromXML(Doc.getDocumentElement());
                    if (!SBStrUtils.stringEquals(result.getVersion(), "2.0")) {
                        createResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "urn:oasis:names:tc:SAML:2.0:status:VersionMismatch");
                    }
                    else {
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
                                    FreeResult = false;
                                }

                            }

                        }

                    }

                } catch (Throwable e) {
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
            Object[] stackArray5 = new Object[1];
            stackArray5[0] = Doc;
            SBUtils.freeAndNil(stackArray5);
            Doc = (TElXMLDOMDocument)stackArray5[0];
            throw e;
        }

        return result;
    }

    protected TElHTTPServerRequestParams FCurrentRequest;
    protected TElHTTPServerResponseParams FCurrentResponse;
    protected TElMemoryStream FData;
    protected TElMemoryStream FResponse;
    protected TElCustomSessionManager FSessionMgr;
    protected TElSAMLSPSession FCurrentSession;
    protected String FURL;
    protected TElStringList FProtectedResources;
    protected String FACS;
    protected String FSLS;
    protected String FARS;
    protected String FMetadataURL;
    protected String FLogoutPage;
    protected boolean FProtected;
    protected String FSessionCookieName;
    protected String FSAMLSessionCookieName;
    protected String FRelayState;
    protected String FRequestedPath;
    protected boolean FDestroySession;
    protected boolean FSupplyResource;
    protected int FSessionTTL;
    protected int FMaxIssueInstantTimeDiff;
    protected TElX509Certificate FIDPSigningCertificate;
    protected TSBString FErrorRedirectLocation;
    protected TSBSendEvent FOnSend;
    protected TSBReceiveEvent FOnReceive;
    protected TSBOpenConnectionEvent FOnOpenConnection;
    protected TSBCloseConnectionEvent FOnCloseConnection;
    protected TSBErrorEvent FOnSSLError;
    protected TSBSAMLRequestReceivedEvent FOnRequestReceived;
    protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;
    protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;
    protected TSBSAMLSessionEvent FOnSessionCreate;
}
