package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPServer.TElHTTPSServer;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolutionServiceElement;
import ObnoRix.SAMLCommon.TElSAMLAssertionConsumerServiceElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLEndpointType;
import ObnoRix.SAMLCommon.TElSAMLEntityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLIndexedEndpointType;
import ObnoRix.SAMLCommon.TElSAMLKeyDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLRoleDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLSPSSODescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLSSODescriptorType;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLSingleLogoutServiceElement;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSClientUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSServerUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLKeyUse;
import ObnoRix.SAMLCommon.TSBSAMLMetadataPreparedEvent;
import org.freepascal.rtl.system;

/**
 * SAML service provider. It hosts its endpoints through an HTTPS server, reads IDP metadata from a
 * file or over HTTP(S), and writes its own SP metadata.
 */
public class TElSAMLServiceProvider extends TSBBaseObject
{
    protected TElHTTPSServer FHTTPSServer;
    protected TElMemoryStream FData;
    protected TElMemoryStream FResponse;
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
    protected String FLogoutPage;
    protected String FSessionCookieName;
    protected String FSAMLSessionCookieName;
    protected TElX509Certificate FIDPSigningCertificate;
    protected TElX509Certificate FIDPEncryptionCertificate;
    protected TElX509Certificate FIDPMetaSigningCertificate;
    protected TElStringList FIDPNameIDFormats;
    protected String FIDPPrefferedNameIDFormat;
    protected boolean FSignAuthnRequests;
    protected TElSAMLMetadata FMetadata;
    protected TElX509Certificate FSigningCertificate;
    protected TElX509Certificate FEncryptionCertificate;
    protected TElX509Certificate FMetaSigningCertificate;
    protected String FRequireAuthnContextClass;
    protected byte[] FIDPSourceID;
    protected String FArtifact;
    protected byte[] FSourceID;
    protected boolean FSignMetadata;
    protected String FRequestedPath;
    
    protected TSBSAMLBeforeHTTPSServerUseEvent FOnBeforeHTTPSServerUse;
    protected TSBSAMLBeforeHTTPSClientUseEvent FOnBeforeHTTPSClientUse;
    protected TSBSAMLMetadataPreparedEvent FOnMetadataPrepared;

    @Override
    public void Destroy()
    {
        Object[] os;
        String[] ss;
        byte[][] bs;

        // freeAndNil works on a one-element array so it can clear the slot. Copying os[0] back
        // leaves each field null after it is freed.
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
        // freeList releases the entries of each endpoint list before the lists themselves are
        // freed below. The lists must still be non-null when these calls run.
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
     * Loads IDP metadata from a local path or an http/https URI, then configures this provider
     * from it.
     */
    public final void loadMetadata(String URI)
    {
        TElHTTPSClient HTTPClient;
        TElStream stream;
        boolean WebLocation;
        String S;
        int Code;
        
        HTTPClient = null;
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
                // The event is raised only when a handler is assigned. This lets the caller
                // configure the client before the request is sent.
                if (FOnBeforeHTTPSClientUse.method.code != null)
                    FOnBeforeHTTPSClientUse.invoke(this, HTTPClient);

                stream = new TElMemoryStream();
                HTTPClient.setOutputStream(stream);
                Code = HTTPClient.get(URI);
                // Any status other than 200, including redirects, aborts the load with the code in
                // the message.
                if (Code != 200)
                {
                  throw new EElSAMLSPError("Failed to download metadata: " + SBStrUtils.intToStr(Code));
                }

            }
            finally
            {
                // The client is freed whether or not the download succeeds. The memory stream it
                // wrote into stays in use below.
                Object[] os = new Object[] { HTTPClient };
                SBUtils.freeAndNil(os);
                HTTPClient = (TElHTTPSClient)os[0];
            }
            
        }
        
        String[] ss = new String[] { S };
        SBUtils.releaseString(ss);
        S = ss[0];
        // Rewind the stream. An HTTP download leaves the position at the end of the data, and
        // loadFromStream reads from the current position.
        stream.setPosition(0L);

        FMetadata = new TElSAMLMetadata(true);
        try
        {
            // The signature handler is attached before loadFromStream so it is in place while the
            // document is read. Without an IDP metadata signing certificate, no handler is set.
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
            // On any load or configuration failure, FMetadata is freed and left null before
            // rethrowing. Callers never see a half-loaded document.
            Object[] os = new Object[] { FMetadata };
            SBUtils.freeAndNil(os);
            FMetadata = (TElSAMLMetadata)os[0];
            throw e;         
        }
        
    }
    
    /**
     * Builds SP metadata from the current settings and writes it to Strm.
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
            // The AuthnRequestsSigned attribute is written only when signing is on. When it is
            // off, the attribute is left out rather than written as false.
            if (FSignAuthnRequests)
            {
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

            // FSLSBindings and FACSBindings are bit sets whose bit values are also the binding
            // codes passed to bindingToStr: 8, 0x10 (16) and 0x20 (32). Each set bit adds one
            // endpoint, all at the same location. For example, FACSBindings = 0x18 yields two
            // consumer services, one for binding 8 and one for binding 16. Single logout checks
            // only bits 8 and 0x10, so bit 0x20 there adds nothing.
            if ((FSLSBindings & 8) > 0)
            {
                SLS = new TElSAMLSingleLogoutServiceElement();
                String[] S = new String[] { "" };
                // Locations are a plain concatenation of FURL and the relative path, with no
                // separator inserted. The separator has to come from one of the two strings.
                system.fpc_unicodestr_concat(S, FURL, FSLS);
                ((TElSAMLEndpointType) SLS).setLocation(S[0]);
                ((TElSAMLEndpointType) SLS).setBinding(TElSAMLBinding.bindingToStr((short) 8));
                ((TElSAMLSSODescriptorType) SPSSODesc).getSingleLogoutServices().add(SLS);
            }

            if ((FSLSBindings & 0x10) > 0)
            {
                SLS = new TElSAMLSingleLogoutServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FSLS);
                ((TElSAMLEndpointType) SLS).setLocation(S[0]);
                ((TElSAMLEndpointType) SLS).setBinding(TElSAMLBinding.bindingToStr((short) 16));
                ((TElSAMLSSODescriptorType) SPSSODesc).getSingleLogoutServices().add(SLS);
            }

            if ((FACSBindings & 8) > 0)
            {
                ACS = new TElSAMLAssertionConsumerServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FACS);
                ((TElSAMLEndpointType) ACS).setLocation(S[0]);
                ((TElSAMLEndpointType) ACS).setBinding(TElSAMLBinding.bindingToStr((short) 8));
                // Only the endpoint whose binding equals FPrefferedIDPToSPBinding is marked as the
                // default. If the preferred value matches no enabled bit, no consumer service is
                // marked default at all.
                if (FPrefferedIDPToSPBinding == 8)
                {
                    ((TElSAMLIndexedEndpointType) ACS).setIsDefault(true);
                    ((TElSAMLIndexedEndpointType) ACS).setUseDefault(true);
                }

                SPSSODesc.getAssertionConsumerServices().add(ACS);
            }

            if ((FACSBindings & 0x10) > 0)
            {
                ACS = new TElSAMLAssertionConsumerServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FACS);
                ((TElSAMLEndpointType) ACS).setLocation(S[0]);
                ((TElSAMLEndpointType) ACS).setBinding(TElSAMLBinding.bindingToStr((short) 16));
                if (FPrefferedIDPToSPBinding == 16)
                {
                    ((TElSAMLIndexedEndpointType) ACS).setIsDefault(true);
                    ((TElSAMLIndexedEndpointType) ACS).setUseDefault(true);
                }
                SPSSODesc.getAssertionConsumerServices().add(ACS);
            }

            if ((FACSBindings & 0x20) > 0)
            {
                ACS = new TElSAMLAssertionConsumerServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FACS);
                ((TElSAMLEndpointType) ACS).setLocation(S[0]);
                ((TElSAMLEndpointType) ACS).setBinding(TElSAMLBinding.bindingToStr((short) 32));
                if (FPrefferedIDPToSPBinding == 32)
                {
                    ((TElSAMLIndexedEndpointType) ACS).setIsDefault(true);
                    ((TElSAMLIndexedEndpointType) ACS).setUseDefault(true);
                }
                SPSSODesc.getAssertionConsumerServices().add(ACS);
            }

            // The artifact resolution endpoint is emitted only for a non-empty FARS; null counts
            // as empty. It always uses binding code 2.
            if ( (FARS == null ? 0 : FARS.length())  > 0) 
            {
                ARS = new TElSAMLArtifactResolutionServiceElement();
                String[] S = new String[] { "" };
                system.fpc_unicodestr_concat(S, FURL, FARS);
                ((TElSAMLEndpointType) ARS).setLocation(S[0]);
                ((TElSAMLEndpointType) ARS).setBinding(TElSAMLBinding.bindingToStr((short) 2));
                ((TElSAMLSSODescriptorType) SPSSODesc).getArtifactResolutionServices().add(ARS);
            }
            
            // The entity ID is FURL followed by FMetadataURL.
            Meta.setRootElement(new TElSAMLEntityDescriptorElement());
            String[] S = new String[] { "" };
            system.fpc_unicodestr_concat(S, FURL, FMetadataURL);
            ((TElSAMLEntityDescriptorElement) Meta.getRootElement()).setEntityID(S[0]);
            ((TElSAMLEntityDescriptorElement) Meta.getRootElement()).getDescriptors().add(SPSSODesc);
            // Metadata is signed only when FSignMetadata is set and a signing certificate is
            // present. The flag alone does nothing.
            if ((FSignMetadata) && (FMetaSigningCertificate != null))
            {
                Meta.setHandler(new TElSAMLSignatureHandler());
                ((TElSAMLSignatureHandler) Meta.getHandler()).setCertificate(FMetaSigningCertificate);
                ((TElSAMLEntityDescriptorElement) Meta.getRootElement()).setSigned(true);
            }

            // The handler runs after the document is fully built but before it is written out, so
            // any changes it makes end up in Strm.
            if (FOnMetadataPrepared.method.code != null)
                FOnMetadataPrepared.invoke(this, Meta);

            Meta.saveToStream(Strm);
            
        }
        finally
        {
            // Meta is freed even if serialization or the event handler throws.
            Object[] os = new Object[] { Meta };
            SBUtils.freeAndNil(os);
            Meta = (TElSAMLMetadata)os[0];
        }
        
    }
    
    public final void open()
    {
        // Lets an assigned handler configure the server before it starts listening.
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
    
}
