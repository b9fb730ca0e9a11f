package ObnoRix.SAMLSP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolutionServiceElement;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolveElement;
import ObnoRix.SAMLCommon.TElSAMLAttributeAuthorityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLAttributeServiceElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLEndpointType;
import ObnoRix.SAMLCommon.TElSAMLEntitiesDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLEntityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLIDPSSODescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLIssuerElement;
import ObnoRix.SAMLCommon.TElSAMLKeyDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLNameIDPolicyElement;
import ObnoRix.SAMLCommon.TElSAMLRoleDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLSSODescriptorType;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLSingleLogoutServiceElement;
import ObnoRix.SAMLCommon.TElSAMLSingleSignOnServiceElement;
import ObnoRix.SAMLCommon.TSBSAMLChooseMetadataDescriptorEvent;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLServiceProvider extends TSBBaseObject {
    protected TElSAMLSPSession FCurrentSession;
    protected String FURL;
    protected ArrayList FIDPSingleSignOnServices;
    protected ArrayList FIDPSingleLogoutServices;
    protected ArrayList FIDPArtifactResolutionServices;
    protected ArrayList FIDPAttributeQueryServices;
    protected String FMetadataURL;
    protected TElStringList FIDPNameIDFormats;
    protected int FIDPNameIDFormatIndex;
    protected String FIDPPrefferedNameIDFormat;
    protected boolean FSignArtifactResolveRequests;
    protected TElSAMLMetadata FMetadata;
    protected TElCustomCertStorage FCertStorage;
    protected TElX509Certificate FSigningCertificate;
    protected String FIDPEntityID;
    protected TSBSAMLChooseMetadataDescriptorEvent FOnChooseMetadataIDPDescriptor;
    protected TSBSAMLChooseNameIDPolicyEvent FOnChooseNameIDPolicy;

    // Walks the entities tree recursively and lets the handler pick an entity descriptor;
    // the first one accepted is stored in Res[0].
    public static final void chooseDescriptor(TElSAMLServiceProvider Owner, TObject Sender, TElSAMLEntitiesDescriptorElement Root, TElSAMLEntityDescriptorElement[] Res) {
        TSBBoolean Stop = new TSBBoolean();
        int i = 0;

        TSBBoolean.assign(false).fpcDeepCopy(Stop);
        for (i = 0; i <= Root.getEntities().getCount() - 1; i++) {
            if ((Root.getEntities().getItem(i) instanceof TElSAMLEntityDescriptorElement)) {
                Owner.FOnChooseMetadataIDPDescriptor.invoke(Sender, (TElSAMLEntityDescriptorElement)Root.getEntities().getItem(i), Stop);
                // Stop is shared across this level's loop, so the first entity the handler marks
                // returns at once. A nested group has its own Stop flag, so accepting there
                // returns only from that nested call, and this loop goes on.
                if (TSBBoolean.assign(Stop)) {
                    Res[0] = (TElSAMLEntityDescriptorElement)Root.getEntities().getItem(i);
                    return;
                }

            } else if ((Root.getEntities().getItem(i) instanceof TElSAMLEntitiesDescriptorElement)) {
                chooseDescriptor(Owner, Sender, (TElSAMLEntitiesDescriptorElement)Root.getEntities().getItem(i), Res);
            } else {
                // A child that is neither an entity nor a group aborts the whole search, even if a
                // later child would have been accepted.
                throw new EElSAMLSPError("Metadata is incomplete");
            }

        }


    }

    /**
     * Fills the IDP settings from loaded metadata: entity ID, certificates, endpoint lists and
     * NameID formats. A single entity root is used directly; a group root needs
     * OnChooseMetadataIDPDescriptor to pick one. Throws if no IDP SSO descriptor is found.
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
            if (FOnChooseMetadataIDPDescriptor.method.code == null) {
                throw new EElSAMLSPError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
            }

            TElSAMLEntityDescriptorElement[] chosen = new TElSAMLEntityDescriptorElement[] {EntityDescriptor};
            chooseDescriptor(this, this, (TElSAMLEntitiesDescriptorElement)FMetadata.getRootElement(), chosen);
            EntityDescriptor = chosen[0];
            // Null here means the handler ran but accepted no entity.
            if (EntityDescriptor == null) {
                throw new EElSAMLSPError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
            }

        } else {
            throw new EElSAMLSPError("Metadata is incomplete");
        }

        FIDPEntityID = EntityDescriptor.getEntityID();
        // If several IDP SSO or attribute authority descriptors are present, the last of each kind
        // wins, because the index is overwritten on every match.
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
            // An empty ValidUntil means the descriptor never expires, so the expiry check is
            // skipped.
            if (!SBUtils.dateTimeEquals(((TElSAMLRoleDescriptorElement)IDPSSODesc).getValidUntil(), SBUtils.emptyDateTime())) {
                if (SBUtils.dateTimeAfter(SBXMLSAMLCore.currentDateTime(), ((TElSAMLRoleDescriptorElement)IDPSSODesc).getValidUntil())) {
                    throw new EElSAMLSPError("Matadata expired");
                }

            }

            for (i = 0; i <= ((TElSAMLRoleDescriptorElement)IDPSSODesc).getKeyDescriptors().getCount() - 1; i++) {
                KeyDesc = (TElSAMLKeyDescriptorElement)((TElSAMLRoleDescriptorElement)IDPSSODesc).getKeyDescriptors().getItem(i);
                // A fresh storage for each key descriptor, freed in finally, so certificates never
                // pile up across descriptors. Only the first certificate of each is used, and
                // later descriptors overwrite earlier ones with the same use.
                CertStorage = new TElMemoryCertStorage();
                try {
                    KeyDesc.getKeyInfo().extractAllCertificates(CertStorage);
                    if (CertStorage.getCount() == 0) {
                        throw new EElSAMLSPError("Metadata: wrong KeyDescriptor element");
                    }

                    // Use ordinal 1 sets the encryption certificate, 2 sets the signing
                    // certificate, and 0 (no use given) sets both. Any other value is rejected.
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

            // Each endpoint list is cleared before refilling, so calling this again replaces the
            // endpoints rather than appending to them.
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

            if (FIDPNameIDFormats.getCount() != 0) {
                // With a preferred format set, the index becomes its position in the list, or -1
                // if the IDP does not list it. Without one, the index keeps its earlier value.
                if (((FIDPPrefferedNameIDFormat == null) ? 0 : FIDPPrefferedNameIDFormat.length()) > 0) {
                    FIDPNameIDFormatIndex = FIDPNameIDFormats.indexOf(FIDPPrefferedNameIDFormat);
                }

            } else {
                // The IDP listed no formats, so transient becomes the only format and also the
                // preferred one.
                FIDPNameIDFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
                FIDPNameIDFormatIndex = 0;
                FIDPPrefferedNameIDFormat = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            }

            if (Res2 >= 0) {
                AttrAuthDesc = (TElSAMLAttributeAuthorityDescriptorElement)EntityDescriptor.getDescriptors().getItem(Res2);
                // This list is cleared only when an attribute authority exists. Otherwise the list
                // from an earlier configuration stays as it was.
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
     * Sets the policy format to the selected IDP format. Transient is used when there are no
     * formats or the index is -1 (a preferred format the IDP does not list). The handler may then
     * override it.
     */
    protected final void chooseNameIDFormat(TElSAMLNameIDPolicyElement NameIDPolicy) {
        if ((FIDPNameIDFormats.getCount() <= 0) || (FIDPNameIDFormatIndex < 0)) {
            NameIDPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        } else {
            NameIDPolicy.setFormat(FIDPNameIDFormats.getString(FIDPNameIDFormatIndex));
        }

        if (FOnChooseNameIDPolicy.method.code != null) {
            // The handler runs after the default is set, so it sees the chosen format and may
            // replace it.
            FOnChooseNameIDPolicy.invoke(this, FCurrentSession, NameIDPolicy);
        }

    }

    /**
     * Builds an ArtifactResolve with a fresh ID and the current time for each call. It is signed
     * only when FSignArtifactResolveRequests is set.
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
        // The issuer value is FURL directly followed by FMetadataURL, with no separator added.
        system.fpc_unicodestr_concat(issuerValue, FURL, FMetadataURL);
        result.getIssuer().setValue(issuerValue[0]);
        result.setArtifact(Artifact);
        if (FSignArtifactResolveRequests) {
            SigHandler = new TElSAMLSignatureHandler();
            // Signing uses FSigningCertificate, with FCertStorage as the storage passed to the
            // handler.
            SigHandler.setCertificate(FSigningCertificate);
            SigHandler.setCertStorage(FCertStorage);
            SigHandler.setCanonicalizationMethod((short) 3);
            result.setHandler(SigHandler);
            result.setSigned(true);
        }

        return result;
    }

}
