package ObnoRix.SAMLSP;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SAMLCommon.TElCustomArtifactStorage;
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

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Settings holder for a SAML service provider: plain options plus a set of event handlers. Plain
 * options are stored by reference, while every handler property goes through fpcDeepCopy in both
 * directions. The handler field objects themselves are never handed out or replaced.
 */
public class TElSAMLServiceProvider extends TSBBaseObject {
    protected boolean FRedirectToSuppliedResource;

    /**
     * Stored by reference with no copy, so the provider and the caller share one storage object
     * and changes made through either are visible to both.
     */
    protected TElCustomArtifactStorage FArtifactStorage;

    protected boolean FSignMetadata;

    /**
     * Kept as the exact String reference passed in, with no trimming or checking here.
     */
    protected String FIDPEntityID;

    protected TSBSAMLResourceOpenEvent FOnResourceOpen;

    protected TSBSAMLResourceReadEvent FOnResourceRead;

    protected TSBSAMLResourceCloseEvent FOnResourceClose;

    protected TSBSendEvent FOnSend;

    protected TSBReceiveEvent FOnReceive;

    protected TSBOpenConnectionEvent FOnOpenConnection;

    protected TSBErrorEvent FOnSSLError;

    protected TSBCloseConnectionEvent FOnCloseConnection;

    /**
     * Handler fields are only ever written by copying into the object they already hold. Each one
     * must therefore reference an instance before its getter or setter is called, or the call
     * throws NullPointerException.
     */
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

    /**
     * This field name ends in Event, but the property is OnBindingXMLPrepared. Search for both
     * spellings when renaming.
     */
    protected TSBSAMLBindingXMLPreparedEvent FOnBindingXMLPreparedEvent;

    protected TSBSAMLBeforeBindingUseEvent FOnBeforeBindingUse;

    protected TSBSAMLChooseNameIDPolicyEvent FOnChooseNameIDPolicy;

    protected TSBSAMLResponderErrorEvent FOnResponderError;

    protected TSBSAMLResponseStatusCodeEvent FOnResponseStatusCode;

    /**
     * Returns the shared instance itself, not a copy.
     */
    public TElCustomArtifactStorage getArtifactStorage() {
        TElCustomArtifactStorage result = null;
        result = FArtifactStorage;
        return result;
    }

    public void setArtifactStorage(TElCustomArtifactStorage value) {
        FArtifactStorage = value;
    }

    public boolean getRedirectToSuppliedResource() {
        boolean result = false;
        result = FRedirectToSuppliedResource;
        return result;
    }

    public void setRedirectToSuppliedResource(boolean value) {
        FRedirectToSuppliedResource = value;
    }

    public boolean getSignMetadata() {
        boolean result = false;
        result = FSignMetadata;
        return result;
    }

    public void setSignMetadata(boolean value) {
        FSignMetadata = value;
    }

    public String getIDPEntityID() {
        // The empty-string start value is always overwritten, so this returns whatever was last
        // stored, null included.
        String result = "";
        result = FIDPEntityID;
        return result;
    }

    public void setIDPEntityID(String value) {
        FIDPEntityID = value;
    }

    /**
     * A fresh handler object is created on every call and filled from the stored one, so callers
     * never receive the field itself and two calls never return the same object.
     */
    public TSBSAMLSessionEvent getOnSessionCreate() {
        TSBSAMLSessionEvent result = new TSBSAMLSessionEvent();
        ((FpcBaseProcVarType) FOnSessionCreate).fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies value into the object the field already holds instead of assigning the reference, so
     * the field's identity never changes. A null value throws NullPointerException when
     * fpcDeepCopy is invoked on it.
     */
    public void setOnSessionCreate(TSBSAMLSessionEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSessionCreate);
    }

    /**
     * Every remaining handler property follows the OnSessionCreate pattern: reads return a new
     * copy, and writes copy into the existing field object.
     */
    public TSBSAMLSessionEvent getOnSessionDestroy() {
        TSBSAMLSessionEvent result = new TSBSAMLSessionEvent();
        ((FpcBaseProcVarType) FOnSessionDestroy).fpcDeepCopy(result);
        return result;
    }

    public void setOnSessionDestroy(TSBSAMLSessionEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSessionDestroy);
    }

    public TSBSAMLLogoutEvent getOnLogout() {
        TSBSAMLLogoutEvent result = new TSBSAMLLogoutEvent();
        ((FpcBaseProcVarType) FOnLogout).fpcDeepCopy(result);
        return result;
    }

    public void setOnLogout(TSBSAMLLogoutEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnLogout);
    }

    public TSBSAMLBeforeHTTPSServerUseEvent getOnBeforeHTTPSServerUse() {
        TSBSAMLBeforeHTTPSServerUseEvent result = new TSBSAMLBeforeHTTPSServerUseEvent();
        ((FpcBaseProcVarType) FOnBeforeHTTPSServerUse).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeHTTPSServerUse(TSBSAMLBeforeHTTPSServerUseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeHTTPSServerUse);
    }

    public TSBSAMLBeforeHTTPSClientUseEvent getOnBeforeHTTPSClientUse() {
        TSBSAMLBeforeHTTPSClientUseEvent result = new TSBSAMLBeforeHTTPSClientUseEvent();
        ((FpcBaseProcVarType) FOnBeforeHTTPSClientUse).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeHTTPSClientUse(TSBSAMLBeforeHTTPSClientUseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeHTTPSClientUse);
    }

    public TSBSAMLRequestPreparedEvent getOnRequestPrepared() {
        TSBSAMLRequestPreparedEvent result = new TSBSAMLRequestPreparedEvent();
        ((FpcBaseProcVarType) FOnRequestPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestPrepared(TSBSAMLRequestPreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestPrepared);
    }

    public TSBSAMLResponsePreparedEvent getOnResponsePrepared() {
        TSBSAMLResponsePreparedEvent result = new TSBSAMLResponsePreparedEvent();
        ((FpcBaseProcVarType) FOnResponsePrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponsePrepared(TSBSAMLResponsePreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponsePrepared);
    }

    public TSBSAMLResponseReceivedEvent getOnResponseReceived() {
        TSBSAMLResponseReceivedEvent result = new TSBSAMLResponseReceivedEvent();
        ((FpcBaseProcVarType) FOnResponseReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponseReceived(TSBSAMLResponseReceivedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponseReceived);
    }

    public TSBSAMLRequestReceivedEvent getOnRequestReceived() {
        TSBSAMLRequestReceivedEvent result = new TSBSAMLRequestReceivedEvent();
        ((FpcBaseProcVarType) FOnRequestReceived).fpcDeepCopy(result);
        return result;
    }

    public void setOnRequestReceived(TSBSAMLRequestReceivedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnRequestReceived);
    }

    public TSBSAMLChangeSPSessionStageEvent getOnChangeSessionStage() {
        TSBSAMLChangeSPSessionStageEvent result = new TSBSAMLChangeSPSessionStageEvent();
        ((FpcBaseProcVarType) FOnChangeSessionStage).fpcDeepCopy(result);
        return result;
    }

    public void setOnChangeSessionStage(TSBSAMLChangeSPSessionStageEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnChangeSessionStage);
    }

    public TSBSAMLMetadataPreparedEvent getOnMetadataPrepared() {
        TSBSAMLMetadataPreparedEvent result = new TSBSAMLMetadataPreparedEvent();
        ((FpcBaseProcVarType) FOnMetadataPrepared).fpcDeepCopy(result);
        return result;
    }

    public void setOnMetadataPrepared(TSBSAMLMetadataPreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnMetadataPrepared);
    }

    public TSBSAMLResourceOpenEvent getOnResourceOpen() {
        TSBSAMLResourceOpenEvent result = new TSBSAMLResourceOpenEvent();
        ((FpcBaseProcVarType) FOnResourceOpen).fpcDeepCopy(result);
        return result;
    }

    public void setOnResourceOpen(TSBSAMLResourceOpenEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResourceOpen);
    }

    public TSBSAMLResourceReadEvent getOnResourceRead() {
        TSBSAMLResourceReadEvent result = new TSBSAMLResourceReadEvent();
        ((FpcBaseProcVarType) FOnResourceRead).fpcDeepCopy(result);
        return result;
    }

    public void setOnResourceRead(TSBSAMLResourceReadEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResourceRead);
    }

    public TSBSAMLResourceCloseEvent getOnResourceClose() {
        TSBSAMLResourceCloseEvent result = new TSBSAMLResourceCloseEvent();
        ((FpcBaseProcVarType) FOnResourceClose).fpcDeepCopy(result);
        return result;
    }

    public void setOnResourceClose(TSBSAMLResourceCloseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResourceClose);
    }

    public TSBSendEvent getOnSend() {
        TSBSendEvent result = new TSBSendEvent();
        ((FpcBaseProcVarType) FOnSend).fpcDeepCopy(result);
        return result;
    }

    public void setOnSend(TSBSendEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnSend);
    }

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
     * Reads FOnBindingXMLPreparedEvent; the field and property names differ only by the Event
     * suffix.
     */
    public TSBSAMLBindingXMLPreparedEvent getOnBindingXMLPrepared() {
        TSBSAMLBindingXMLPreparedEvent result = new TSBSAMLBindingXMLPreparedEvent();
        ((FpcBaseProcVarType) FOnBindingXMLPreparedEvent).fpcDeepCopy(result);
        return result;
    }

    /**
     * Writes into FOnBindingXMLPreparedEvent, the same field the getter reads.
     */
    public void setOnBindingXMLPrepared(TSBSAMLBindingXMLPreparedEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBindingXMLPreparedEvent);
    }

    public TSBSAMLBeforeBindingUseEvent getOnBeforeBindingUse() {
        TSBSAMLBeforeBindingUseEvent result = new TSBSAMLBeforeBindingUseEvent();
        ((FpcBaseProcVarType) FOnBeforeBindingUse).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeBindingUse(TSBSAMLBeforeBindingUseEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeBindingUse);
    }

    public TSBSAMLChooseMetadataDescriptorEvent getOnChooseMetadataIDPDescriptor() {
        TSBSAMLChooseMetadataDescriptorEvent result = new TSBSAMLChooseMetadataDescriptorEvent();
        ((FpcBaseProcVarType) FOnChooseMetadataIDPDescriptor).fpcDeepCopy(result);
        return result;
    }

    public void setOnChooseMetadataIDPDescriptor(TSBSAMLChooseMetadataDescriptorEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnChooseMetadataIDPDescriptor);
    }

    public TSBSAMLChooseNameIDPolicyEvent getOnChooseNameIDPolicy() {
        TSBSAMLChooseNameIDPolicyEvent result = new TSBSAMLChooseNameIDPolicyEvent();
        ((FpcBaseProcVarType) FOnChooseNameIDPolicy).fpcDeepCopy(result);
        return result;
    }

    public void setOnChooseNameIDPolicy(TSBSAMLChooseNameIDPolicyEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnChooseNameIDPolicy);
    }

    public TSBSAMLResponderErrorEvent getOnResponderError() {
        TSBSAMLResponderErrorEvent result = new TSBSAMLResponderErrorEvent();
        ((FpcBaseProcVarType) FOnResponderError).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponderError(TSBSAMLResponderErrorEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponderError);
    }

    public TSBSAMLResponseStatusCodeEvent getOnResponseStatusCode() {
        TSBSAMLResponseStatusCodeEvent result = new TSBSAMLResponseStatusCodeEvent();
        ((FpcBaseProcVarType) FOnResponseStatusCode).fpcDeepCopy(result);
        return result;
    }

    public void setOnResponseStatusCode(TSBSAMLResponseStatusCodeEvent value) {
        ((FpcBaseProcVarType) value).fpcDeepCopy(FOnResponseStatusCode);
    }

    public static void fpc_init_typed_consts_helper() {}

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
