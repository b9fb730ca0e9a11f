/*
 * Holds an identity provider's settings for one SAML service provider: its entity ID, name
 * qualifier, three endpoint lists, name ID formats and three certificates. These can be filled by
 * hand through the add and set methods. loadMetadata can instead read a metadata document from a
 * file or an http(s) URL into FMetadata. It then calls configureFromMetadata, which replaces the
 * entity ID, certificates, endpoint lists and formats from the first SP SSO descriptor, calling
 * chooseDescriptor when several entities are present. The find methods, getUniqueID and
 * getSourceID read back whatever is set, and Destroy releases all owned objects.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.SAMLCommon.EElSAMLError;
import ObnoRix.SAMLCommon.SBXMLSAMLBind;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolutionServiceElement;
import ObnoRix.SAMLCommon.TElSAMLAssertionConsumerServiceElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLEndpointType;
import ObnoRix.SAMLCommon.TElSAMLEntitiesDescriptorElement;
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
import ObnoRix.SAMLCommon.TSBSAMLChooseMetadataDescriptorEvent;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

//from SBSAMLIdentityProvider.pas
public class TElSAMLServiceProviderInfo extends TSBBaseObject
{
	/**
	 * Handler run on each fresh HTTPS client in loadMetadata before the download; it is only
	 * invoked when a method is assigned.
	 */
	protected TSBSAMLBeforeHTTPSClientUseEvent FOnBeforeHTTPSClientUse;
	/**
	 * Handler that picks one entity when the metadata root is an entities group;
	 * configureFromMetadata throws if it is unassigned in that case.
	 */
	protected TSBSAMLChooseMetadataDescriptorEvent FOnChooseMetadataSPDescriptor;
	protected String FEntityID;
	/**
	 * Endpoints are added as given, not copied, and Destroy passes the list to freeList before
	 * releasing the list itself.
	 */
	protected ArrayList FAssertionConsumerServices;
	protected ArrayList FSingleLogoutServices;
	protected ArrayList FArtifactResolutionServices;
	/**
	 * Filled from the SP descriptor's name ID formats; chooseNameIDFormat returns its first entry.
	 */
	protected TElStringList FIDPNameIDFormats;
	/**
	 * Each certificate field holds a private clone made by its setter, so the caller's instance
	 * stays separate and Destroy frees only these copies.
	 */
	protected TElX509Certificate FSigningCertificate;
	protected TElX509Certificate FEncryptionCertificate;
	/**
	 * When set before loadMetadata, a signature handler built on this certificate is attached to
	 * the metadata before parsing.
	 */
	protected TElX509Certificate FMetaSigningCertificate;
	/**
	 * Replaced on every loadMetadata call and left null when that load or its configuration fails.
	 */
	protected TElSAMLMetadata FMetadata;
	/**
	 * Empty means getSourceID computes a value from the entity ID instead of returning this array.
	 */
	protected byte[] FSourceID;
	protected String FSPNameQualifier;
	/**
	 * Generated once in the constructor and used by getUniqueID only when both entity ID and name
	 * qualifier are empty.
	 */
	protected String FID;
	/**
	 * Returns null for an index below zero or at or past the count instead of throwing; with 2
	 * entries, indexes 0 and 1 return items and 2 returns null.
	 */
	protected final TElSAMLEndpoint getAssertionConsumerService(int Index)
	{
		TElSAMLEndpoint result = null;
		// The same bounds rule is used by the single logout and artifact resolution getters below.
		if (Index < 0 || (FAssertionConsumerServices.getCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElSAMLEndpoint)(FAssertionConsumerServices.getItem(Index));
		}
		return result;
	}
	
	protected final TElSAMLEndpoint getSingleLogoutService(int Index)
	{
		TElSAMLEndpoint result = null;
		if (Index < 0 || (FSingleLogoutServices.getCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElSAMLEndpoint)(FSingleLogoutServices.getItem(Index));
		}
		return result;
	}
	
	protected final TElSAMLEndpoint getArtifactResolutionService(int Index)
	{
		TElSAMLEndpoint result = null;
		if (Index < 0 || (FArtifactResolutionServices.getCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElSAMLEndpoint)(FArtifactResolutionServices.getItem(Index));
		}
		return result;
	}
	
	public final int getAssertionConsumerServiceCount()
	{
		int result = 0;
		result = FAssertionConsumerServices.getCount();
		return result;
	}
	
	public final int getSingleLogoutServiceCount()
	{
		int result = 0;
		result = FSingleLogoutServices.getCount();
		return result;
	}
	
	public final int getArtifactResolutionServiceCount()
	{
		int result = 0;
		result = FArtifactResolutionServices.getCount();
		return result;
	}
	
	/**
	 * Frees the previously held copy, then stores a fresh clone of Cert, or null when Cert is
	 * null, so passing null clears the signing certificate.
	 */
	public final void setSigningCertificate(TElX509Certificate Cert)
	{
		if (FSigningCertificate != null)
		{
			{
				// The field goes through a one-element array so freeAndNil can reset the slot, and
				// the result is read back into the field.
				final Object[] parent_obj_ = new Object[1];
				parent_obj_[0] = FSigningCertificate;
				SBUtils.freeAndNil(parent_obj_);
				FSigningCertificate = (TElX509Certificate)parent_obj_[0];
			}
		}
		if (Cert == null)
		{
			FSigningCertificate = null;
		}
		else
		{
			FSigningCertificate = new TElX509Certificate();
			// The clone is made into a new certificate object owned by this instance, which
			// Destroy later frees.
			Cert.clone(FSigningCertificate, true);
		}
	}
	
	/**
	 * Same replace-and-clone rule as setSigningCertificate; configureFromMetadata calls this for
	 * key use 1 and 0.
	 */
	public final void setEncryptionCertificate(TElX509Certificate Cert)
	{
		if (FEncryptionCertificate != null)
		{
			{
				final Object[] parent_obj_ = new Object[1];
				parent_obj_[0] = FEncryptionCertificate;
				SBUtils.freeAndNil(parent_obj_);
				FEncryptionCertificate = (TElX509Certificate)parent_obj_[0];
			}
		}
		if (Cert == null)
		{
			FEncryptionCertificate = null;
		}
		else
		{
			FEncryptionCertificate = new TElX509Certificate();
			Cert.clone(FEncryptionCertificate, true);
		}
	}
	
	/**
	 * Must be set before loadMetadata to have any effect, because the signature handler is
	 * attached only at load time.
	 */
	public final void setMetaSigningCertificate(TElX509Certificate Cert)
	{
		if (FMetaSigningCertificate != null)
		{
			{
				final Object[] parent_obj_ = new Object[1];
				parent_obj_[0] = FMetaSigningCertificate;
				SBUtils.freeAndNil(parent_obj_);
				FMetaSigningCertificate = (TElX509Certificate)parent_obj_[0];
			}
		}
		if (Cert == null)
		{
			FMetaSigningCertificate = null;
		}
		else
		{
			FMetaSigningCertificate = new TElX509Certificate();
			Cert.clone(FMetaSigningCertificate, true);
		}
	}
	
	/**
	 * Returns the explicit source ID when one is set; otherwise it hashes the entity ID again on
	 * every call, so a later setEntityID changes the result.
	 */
	public final byte[] getSourceID()
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		// A null or zero-length array both count as unset and fall through to the hash.
		if ((FSourceID != null ? FSourceID.length : 0) != 0)
		{
			result = FSourceID;
		}
		else
		{
			// derived from a hash of the UTF-8 encoded entity ID
			Buf = SBStrUtils.strToUTF8(FEntityID);
			result = TElHashFunction.hash(TElHashFunction.class, 28929, Buf, 0, Buf != null ? Buf.length : 0);
			{
				// Only the temporary UTF-8 buffer is released; the hash result is returned to the
				// caller.
				final byte[][] parent_Buf_ = new byte[1][];
				system.fpc_initialize_array_dynarr(parent_Buf_, 0);
				parent_Buf_[0] = Buf;
				SBUtils.releaseArray(parent_Buf_);
				Buf = parent_Buf_[0];
			}
		}
		return result;
	}
	
	/**
	 * Stores a copy made by sbCopy, so later changes to the caller's array do not affect the
	 * stored ID; an empty array restores the hash fallback.
	 */
	public final void setSourceID(byte[] Value)
	{
		FSourceID = SBStrUtils.sbCopy(Value);
	}
	
	/**
	 * Precondition: FMetadata must already hold a parsed document, as loadMetadata ensures. Only
	 * the first SP SSO descriptor of the chosen entity is used, and it overwrites the entity ID,
	 * certificates and all three endpoint lists.
	 */
	protected final void configureFromMetadata()
	{
		TSBSAMLIdentityProviderConfigureFromMetadataVars nestedvars = new TSBSAMLIdentityProviderConfigureFromMetadataVars();
		int Res = 0;
		int i = 0;
		int stop = 0;
		TElSAMLEntityDescriptorElement EntityDescriptor = null;
		TElSAMLSPSSODescriptorElement SPSSODesc = null;
		TElSAMLKeyDescriptorElement KeyDesc = null;
		TElMemoryCertStorage CertStorage = null;
		TElSAMLAssertionConsumerServiceElement ACS = null;
		TElSAMLSingleLogoutServiceElement SLS = null;
		TElSAMLArtifactResolutionServiceElement ARS = null;
		TElSAMLEndpoint Endpoint = null;
		TObject Obj = null;
		nestedvars.self = this;
		EntityDescriptor = null;
		// -1 marks that no SP SSO descriptor was found; it stays so if the entity has none and
		// leads to the "incomplete" error.
		Res = -1;
		if (nestedvars.self.FMetadata.getRootElement() instanceof TElSAMLEntityDescriptorElement)
		{
			EntityDescriptor = (TElSAMLEntityDescriptorElement)(nestedvars.self.FMetadata.getRootElement());
		}
		else
		{
			if (nestedvars.self.FMetadata.getRootElement() instanceof TElSAMLEntitiesDescriptorElement)
			{
				// An unassigned chooser makes a multi-entity root fail at once rather than guess
				// one entity.
				if (nestedvars.self.FOnChooseMetadataSPDescriptor.method.code == null)
				{
					throw new EElSAMLError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
				}
				// The one-element array lets chooseDescriptor return the selected entity; it
				// starts null, and null after the walk means the handler accepted none.
				final TElSAMLEntityDescriptorElement[] parent_EntityDescriptor_ = new TElSAMLEntityDescriptorElement[1];
				parent_EntityDescriptor_[0] = EntityDescriptor;
				chooseDescriptor(nestedvars, nestedvars.self, (TElSAMLEntitiesDescriptorElement)(nestedvars.self.FMetadata.getRootElement()), parent_EntityDescriptor_);
				EntityDescriptor = parent_EntityDescriptor_[0];
				if (EntityDescriptor == null)
				{
					throw new EElSAMLError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
				}
			}
			else
			{
				// Any root that is neither a single entity nor an entities group is rejected.
				throw new EElSAMLError("Metadata is incomplete");
			}
		}
		// The scan stops at the first SP SSO descriptor, so other role descriptors before it are
		// skipped and later SP SSO descriptors are ignored.
		for (i = 0, stop = (EntityDescriptor.getDescriptors().getCount() - 1); i <= stop; i++)
		{
			Obj = (TObject)EntityDescriptor.getDescriptors().getItem(i);
			if (Obj instanceof TElSAMLSPSSODescriptorElement)
			{
				Res = i;
				break;
			}
		}
		if (Res != -1)
		{
			SPSSODesc = (TElSAMLSPSSODescriptorElement)(EntityDescriptor.getDescriptors().getItem(Res));
			// The expiry check is skipped when validUntil is the empty date; otherwise a
			// validUntil earlier than the current time throws before any field is changed.
			if (!SBUtils.dateTimeEquals((((TElSAMLRoleDescriptorElement)SPSSODesc).getValidUntil()), (SBUtils.emptyDateTime())) && SBUtils.dateTimeAfter(SBXMLSAMLCore.currentDateTime(), (((TElSAMLRoleDescriptorElement)SPSSODesc).getValidUntil())))
			{
				throw new EElSAMLError("Matadata expired");
			}
			nestedvars.self.FEntityID = EntityDescriptor.getEntityID();
			// Each key descriptor overwrites the matching certificate, so with two signing
			// descriptors the second one wins. A bad descriptor throws after earlier ones have
			// already been applied.
			for (i = 0, stop = (((TElSAMLRoleDescriptorElement)SPSSODesc).getKeyDescriptors().getCount() - 1); i <= stop; i++)
			{
				KeyDesc = (TElSAMLKeyDescriptorElement)(((TElSAMLRoleDescriptorElement)SPSSODesc).getKeyDescriptors().getItem(i));
				// A new storage per descriptor keeps certificates from different descriptors
				// apart; only the first certificate extracted from each one is used.
				CertStorage = new TElMemoryCertStorage();
				try
				{
					KeyDesc.getKeyInfo().extractAllCertificates(CertStorage);
					// A KeyInfo that yields no certificate is treated as malformed rather than
					// skipped.
					if (((TElCustomCertStorage)CertStorage).getCount() == 0)
					{
						throw new EElSAMLError("Metadata: wrong KeyDescriptor element");
					}
					// key use: 1 = encryption, 2 = signing, 0 = both
					if (KeyDesc.getUse().fpcOrdinal() == 1)
					{
						nestedvars.self.setEncryptionCertificate(((TElCustomCertStorage)CertStorage).getCertificate(0));
					}
					else
					{
						if (KeyDesc.getUse().fpcOrdinal() == 2)
						{
							nestedvars.self.setSigningCertificate(((TElCustomCertStorage)CertStorage).getCertificate(0));
						}
						else
						{
							if (KeyDesc.getUse().fpcOrdinal() == 0)
							{
								nestedvars.self.setEncryptionCertificate(((TElCustomCertStorage)CertStorage).getCertificate(0));
								nestedvars.self.setSigningCertificate(((TElCustomCertStorage)CertStorage).getCertificate(0));
							}
							else
							{
								throw new EElSAMLError("Metadata: wrong KeyDescriptor element");
							}
						}
					}
				}
				finally
				{
					{
						// Runs in finally so the temporary storage is freed on both the success
						// path and the throw path; the setters hold clones, not this storage's
						// certificates.
						final Object[] parent_CertStorage_ = new Object[1];
						parent_CertStorage_[0] = CertStorage;
						SBUtils.freeAndNil(parent_CertStorage_);
						CertStorage = (TElMemoryCertStorage)parent_CertStorage_[0];
					}
				}
			}
			// The old list is cleared before refilling, so after a successful call each list
			// reflects only the metadata.
			nestedvars.self.FSingleLogoutServices.clear();
			for (i = 0, stop = (((TElSAMLSSODescriptorType)SPSSODesc).getSingleLogoutServices().getCount() - 1); i <= stop; i++)
			{
				SLS = (TElSAMLSingleLogoutServiceElement)(((TElSAMLSSODescriptorType)SPSSODesc).getSingleLogoutServices().getItem(i));
				Endpoint = new TElSAMLEndpoint();
				// The binding string from metadata is mapped to a binding code by strToBinding,
				// which find*EP compare against.
				Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)SLS).getBinding()));
				Endpoint.setLocation(((TElSAMLEndpointType)SLS).getLocation());
				nestedvars.self.FSingleLogoutServices.add(Endpoint);
			}
			nestedvars.self.FAssertionConsumerServices.clear();
			for (i = 0, stop = (SPSSODesc.getAssertionConsumerServices().getCount() - 1); i <= stop; i++)
			{
				ACS = (TElSAMLAssertionConsumerServiceElement)(SPSSODesc.getAssertionConsumerServices().getItem(i));
				Endpoint = new TElSAMLEndpoint();
				Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)ACS).getBinding()));
				Endpoint.setLocation(((TElSAMLEndpointType)ACS).getLocation());
				// Assertion consumer endpoints also carry the index attribute and default flag,
				// which findAssertionConsumerServiceEP(int) and
				// findDefaultAssertionConsumerServiceEP match on.
				Endpoint.set_Index(((TElSAMLIndexedEndpointType)ACS).get_Index());
				Endpoint.setIsDefault(((TElSAMLIndexedEndpointType)ACS).getIsDefault());
				nestedvars.self.FAssertionConsumerServices.add(Endpoint);
			}
			nestedvars.self.FArtifactResolutionServices.clear();
			for (i = 0, stop = (((TElSAMLSSODescriptorType)SPSSODesc).getArtifactResolutionServices().getCount() - 1); i <= stop; i++)
			{
				ARS = (TElSAMLArtifactResolutionServiceElement)(((TElSAMLSSODescriptorType)SPSSODesc).getArtifactResolutionServices().getItem(i));
				Endpoint = new TElSAMLEndpoint();
				Endpoint.setBinding(TElSAMLBinding.strToBinding(((TElSAMLEndpointType)ARS).getBinding()));
				Endpoint.setLocation(((TElSAMLEndpointType)ARS).getLocation());
				Endpoint.setIsDefault(((TElSAMLIndexedEndpointType)ARS).getIsDefault());
				nestedvars.self.FArtifactResolutionServices.add(Endpoint);
			}
			// Formats keep their metadata order, so chooseNameIDFormat returns the first one
			// listed.
			nestedvars.self.FIDPNameIDFormats.clear();
			for (i = 0, stop = (((TElSAMLSSODescriptorType)SPSSODesc).getNameIDFormats().getCount() - 1); i <= stop; i++)
			{
				nestedvars.self.FIDPNameIDFormats.add(((TElSAMLSSODescriptorType)SPSSODesc).getNameIDFormats().getString(i));
			}
		}
		else
		{
			throw new EElSAMLError("Metadata is incomplete");
		}
	}
	
	/**
	 * Walks an entities group depth-first in document order. It offers each entity to the handler
	 * and recurses into nested groups, throwing on any other child type. The chosen entity is
	 * returned in Res[0], which stays null when no handler call sets Stop.
	 */
	static final public void chooseDescriptor(final TSBSAMLIdentityProviderConfigureFromMetadataVars nestedvars, TObject Sender, TElSAMLEntitiesDescriptorElement Root, TElSAMLEntityDescriptorElement[] Res)
	{
		// Each call level has its own Stop flag. A match inside a nested group ends that nested
		// call, and the outer loop then returns without offering its later siblings.
		TSBBoolean Stop = new TSBBoolean();
		int i = 0;
		int stop = 0;
		TSBBoolean.assign(false).fpcDeepCopy(Stop);
		for (i = 0, stop = (Root.getEntities().getCount() - 1); i <= stop; i++)
		{
			if (Root.getEntities().getItem(i) instanceof TElSAMLEntityDescriptorElement)
			{
				// The handler signals acceptance by setting Stop through the shared flag object.
				nestedvars.self.FOnChooseMetadataSPDescriptor.invoke(Sender, (TElSAMLEntityDescriptorElement)(Root.getEntities().getItem(i)), Stop);
				if (TSBBoolean.assign(Stop))
				{
					Res[0] = (TElSAMLEntityDescriptorElement)(Root.getEntities().getItem(i));
					return;
				}
			}
			else
			{
				if (Root.getEntities().getItem(i) instanceof TElSAMLEntitiesDescriptorElement)
				{
					// The nested call gets its own slot seeded with the current Res[0], and a
					// non-null result ends the whole walk.
					final TElSAMLEntityDescriptorElement[] parent_Res_ = new TElSAMLEntityDescriptorElement[1];
					parent_Res_[0] = Res[0];
					chooseDescriptor(nestedvars, Sender, (TElSAMLEntitiesDescriptorElement)(Root.getEntities().getItem(i)), parent_Res_);
					Res[0] = parent_Res_[0];
					if (Res[0] != null)
					{
						return;
					}
				}
				else
				{
					throw new EElSAMLError("Metadata is incomplete");
				}
			}
		}
	}
	
	/**
	 * Starts with empty lists and strings, unassigned event holders and an empty source ID. A
	 * fresh FID is generated per instance, so two new objects have different unique IDs until an
	 * entity ID or qualifier is set.
	 */
	public TElSAMLServiceProviderInfo()
	{
		super();
		FOnBeforeHTTPSClientUse = new TSBSAMLBeforeHTTPSClientUseEvent();
		FOnChooseMetadataSPDescriptor = new TSBSAMLChooseMetadataDescriptorEvent();
		FEntityID = SBStrUtils.EmptyString;
		FSPNameQualifier = SBStrUtils.EmptyString;
		FAssertionConsumerServices = new ArrayList();
		FSingleLogoutServices = new ArrayList();
		FArtifactResolutionServices = new ArrayList();
		FIDPNameIDFormats = new TElStringList();
		FSourceID = SBUtils.emptyArray();
		FID = SBXMLSAMLCore.generateID();
	}
	
	/**
	 * Releases strings and the source ID, then the endpoint contents and list objects, the parsed
	 * metadata and the three certificate copies, before the base class teardown.
	 */
	@Override
	public void Destroy()
	{
		{
			final String[] parent_FEntityID_ = new String[1];
			system.fpc_initialize_array_unicodestring(parent_FEntityID_, 0);
			parent_FEntityID_[0] = FEntityID;
			SBUtils.releaseString(parent_FEntityID_);
			FEntityID = parent_FEntityID_[0];
		}
		{
			final String[] parent_FSPNameQualifier_ = new String[1];
			system.fpc_initialize_array_unicodestring(parent_FSPNameQualifier_, 0);
			parent_FSPNameQualifier_[0] = FSPNameQualifier;
			SBUtils.releaseString(parent_FSPNameQualifier_);
			FSPNameQualifier = parent_FSPNameQualifier_[0];
		}
		{
			final String[] parent_FID_ = new String[1];
			system.fpc_initialize_array_unicodestring(parent_FID_, 0);
			parent_FID_[0] = FID;
			SBUtils.releaseString(parent_FID_);
			FID = parent_FID_[0];
		}
		{
			final byte[][] parent_FSourceID_ = new byte[1][];
			system.fpc_initialize_array_dynarr(parent_FSourceID_, 0);
			parent_FSourceID_[0] = FSourceID;
			SBUtils.releaseArray(parent_FSourceID_);
			FSourceID = parent_FSourceID_[0];
		}
		// freeList is applied to the endpoint lists before the list objects are released; the name
		// ID format list gets no freeList call.
		SBXMLSAMLCore.freeList(FAssertionConsumerServices);
		SBXMLSAMLCore.freeList(FSingleLogoutServices);
		SBXMLSAMLCore.freeList(FArtifactResolutionServices);
		{
			final Object[] parent_FAssertionConsumerServices_ = new Object[1];
			parent_FAssertionConsumerServices_[0] = FAssertionConsumerServices;
			SBUtils.freeAndNil(parent_FAssertionConsumerServices_);
			FAssertionConsumerServices = (ArrayList)parent_FAssertionConsumerServices_[0];
		}
		{
			final Object[] parent_FSingleLogoutServices_ = new Object[1];
			parent_FSingleLogoutServices_[0] = FSingleLogoutServices;
			SBUtils.freeAndNil(parent_FSingleLogoutServices_);
			FSingleLogoutServices = (ArrayList)parent_FSingleLogoutServices_[0];
		}
		{
			final Object[] parent_FIDPNameIDFormats_ = new Object[1];
			parent_FIDPNameIDFormats_[0] = FIDPNameIDFormats;
			SBUtils.freeAndNil(parent_FIDPNameIDFormats_);
			FIDPNameIDFormats = (TElStringList)parent_FIDPNameIDFormats_[0];
		}
		{
			final Object[] parent_FArtifactResolutionServices_ = new Object[1];
			parent_FArtifactResolutionServices_[0] = FArtifactResolutionServices;
			SBUtils.freeAndNil(parent_FArtifactResolutionServices_);
			FArtifactResolutionServices = (ArrayList)parent_FArtifactResolutionServices_[0];
		}
		{
			final Object[] parent_FMetadata_ = new Object[1];
			parent_FMetadata_[0] = FMetadata;
			SBUtils.freeAndNil(parent_FMetadata_);
			FMetadata = (TElSAMLMetadata)parent_FMetadata_[0];
		}
		{
			final Object[] parent_FSigningCertificate_ = new Object[1];
			parent_FSigningCertificate_[0] = FSigningCertificate;
			SBUtils.freeAndNil(parent_FSigningCertificate_);
			FSigningCertificate = (TElX509Certificate)parent_FSigningCertificate_[0];
		}
		{
			final Object[] parent_FEncryptionCertificate_ = new Object[1];
			parent_FEncryptionCertificate_[0] = FEncryptionCertificate;
			SBUtils.freeAndNil(parent_FEncryptionCertificate_);
			FEncryptionCertificate = (TElX509Certificate)parent_FEncryptionCertificate_[0];
		}
		{
			final Object[] parent_FMetaSigningCertificate_ = new Object[1];
			parent_FMetaSigningCertificate_[0] = FMetaSigningCertificate;
			SBUtils.freeAndNil(parent_FMetaSigningCertificate_);
			FMetaSigningCertificate = (TElX509Certificate)parent_FMetaSigningCertificate_[0];
		}
		super.Destroy();
	}
	
	/**
	 * Builds an SP with one POST-bound assertion consumer endpoint. Its location and its entity ID
	 * are the same string: the fixed prefix, then Domain, then "/acs". The name qualifier is set
	 * to a fixed value; the returned instance is owned by the caller.
	 */
	static public TElSAMLServiceProviderInfo createForGoogleAppEngine(String Domain)
	{
		TElSAMLServiceProviderInfo result = null;
		TElSAMLEndpoint EP = null;
		EP = new TElSAMLEndpoint();
		EP.setBinding(SBXMLSAMLBind.sbtPOST);
		String s = "";
		{
			final String[] parent_s_ = new String[1];
			system.fpc_initialize_array_unicodestring(parent_s_, 0);
			parent_s_[0] = s;
			final String[] parent_s_0_ = new String[3];
			system.fpc_initialize_array_unicodestring(parent_s_0_, 0);
			parent_s_0_[0] = "https://www.google.com/a/";
			parent_s_0_[1] = Domain;
			parent_s_0_[2] = "/acs";
			system.fpc_unicodestr_concat_multi(parent_s_, parent_s_0_);
			s = parent_s_[0];
		}
		EP.setLocation(s);
		result = new TElSAMLServiceProviderInfo();
		// The identical string is rebuilt for the entity ID, so location and entity ID always
		// match.
		s = "";
		{
			final String[] parent_s_ = new String[1];
			system.fpc_initialize_array_unicodestring(parent_s_, 0);
			parent_s_[0] = s;
			final String[] parent_s_0_ = new String[3];
			system.fpc_initialize_array_unicodestring(parent_s_0_, 0);
			parent_s_0_[0] = "https://www.google.com/a/";
			parent_s_0_[1] = Domain;
			parent_s_0_[2] = "/acs";
			system.fpc_unicodestr_concat_multi(parent_s_, parent_s_0_);
			s = parent_s_[0];
		}
		result.setEntityID(s);
		result.setSPNameQualifier("google.com");
		result.addAssertionConsumerService(EP);
		return result;
	}
	
	/**
	 * Returns the position given by the list's add; the endpoint object itself is stored, so the
	 * caller must not free it separately.
	 */
	public final int addAssertionConsumerService(TElSAMLEndpoint Endpoint)
	{
		int result = 0;
		result = FAssertionConsumerServices.add(Endpoint);
		return result;
	}
	
	public final int addSingleLogoutService(TElSAMLEndpoint Endpoint)
	{
		int result = 0;
		result = FSingleLogoutServices.add(Endpoint);
		return result;
	}
	
	public final int addArtifactResolutionService(TElSAMLEndpoint Endpoint)
	{
		int result = 0;
		result = FArtifactResolutionServices.add(Endpoint);
		return result;
	}
	
	/**
	 * Out-of-range indexes are ignored silently; the same guard is used by the two remove methods
	 * below.
	 */
	public final void removeAssertionConsumerService(int Index)
	{
		if (Index >= 0 && (FAssertionConsumerServices.getCount() > Index))
		{
			FAssertionConsumerServices.removeAt(Index);
		}
	}
	
	public final void removeSingleLogoutService(int Index)
	{
		if (Index >= 0 && (FSingleLogoutServices.getCount() > Index))
		{
			FSingleLogoutServices.removeAt(Index);
		}
	}
	
	public final void removeArtifactResolutionService(int Index)
	{
		if (Index >= 0 && (FArtifactResolutionServices.getCount() > Index))
		{
			FArtifactResolutionServices.removeAt(Index);
		}
	}
	
	/**
	 * Returns the first endpoint flagged as default in list order, or null when none is flagged.
	 */
	public final TElSAMLEndpoint findDefaultAssertionConsumerServiceEP()
	{
		TElSAMLEndpoint result = null;
		int i = 0;
		int stop = 0;
		result = null;
		for (i = 0, stop = (FAssertionConsumerServices.getCount() - 1); i <= stop; i++)
		{
			if (((TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i))).getIsDefault())
			{
				result = (TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i));
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Returns the first endpoint with the given binding code, or null; with two POST endpoints,
	 * only the earlier one is found.
	 */
	public final TElSAMLEndpoint findAssertionConsumerServiceEP(short Binding)
	{
		TElSAMLEndpoint result = null;
		int i = 0;
		int stop = 0;
		result = null;
		for (i = 0, stop = (FAssertionConsumerServices.getCount() - 1); i <= stop; i++)
		{
			if (((TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i))).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i));
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Unlike the other lookups, this returns a new list that the caller owns; it holds the same
	 * endpoint objects, all matches in list order, and is empty when none match.
	 */
	public final ArrayList findAssertionConsumerServiceEP(String Location)
	{
		ArrayList result = null;
		int i = 0;
		int stop = 0;
		result = new ArrayList();
		for (i = 0, stop = (FAssertionConsumerServices.getCount() - 1); i <= stop; i++)
		{
			if (SBStrUtils.stringEquals(((TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i))).getLocation(), Location))
			{
				result.add((TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i)));
			}
		}
		return result;
	}
	
	/**
	 * Matches the endpoint's index attribute, not its position in the list, so Idx 3 may find the
	 * endpoint at position 0.
	 */
	public final TElSAMLEndpoint findAssertionConsumerServiceEP(int Idx)
	{
		TElSAMLEndpoint result = null;
		int i = 0;
		int stop = 0;
		result = null;
		for (i = 0, stop = (FAssertionConsumerServices.getCount() - 1); i <= stop; i++)
		{
			if (((TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i))).get_Index() == Idx)
			{
				result = (TElSAMLEndpoint)(FAssertionConsumerServices.getItem(i));
				return result;
			}
		}
		return result;
	}
	
	/**
	 * First match by binding code, or null, with the same rule as the assertion consumer lookup.
	 */
	public final TElSAMLEndpoint findSingleLogoutServiceEP(short Binding)
	{
		TElSAMLEndpoint result = null;
		int i = 0;
		int stop = 0;
		result = null;
		for (i = 0, stop = (FSingleLogoutServices.getCount() - 1); i <= stop; i++)
		{
			if (((TElSAMLEndpoint)(FSingleLogoutServices.getItem(i))).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FSingleLogoutServices.getItem(i));
				return result;
			}
		}
		return result;
	}
	
	public final TElSAMLEndpoint findArtifactResolutionServiceEP(short Binding)
	{
		TElSAMLEndpoint result = null;
		int i = 0;
		int stop = 0;
		result = null;
		for (i = 0, stop = (FArtifactResolutionServices.getCount() - 1); i <= stop; i++)
		{
			if (((TElSAMLEndpoint)(FArtifactResolutionServices.getItem(i))).getBinding() == Binding)
			{
				result = (TElSAMLEndpoint)(FArtifactResolutionServices.getItem(i));
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Returns the first stored format, or the empty string when the list is empty.
	 */
	public final String chooseNameIDFormat()
	{
		String result = "";
		if (FIDPNameIDFormats.getCount() <= 0)
		{
			result = SBStrUtils.EmptyString;
		}
		else
		{
			result = FIDPNameIDFormats.getString(0);
		}
		return result;
	}
	
	public final void loadMetadata(String URI)
	{
		String S = "";
		TElHTTPSClient HTTPClient = null;
		TElStream Strm = null;
		int Code = 0;
		boolean WebLocation = false;
		// The lowered copy is used only to test the scheme; the original URI is passed to the file
		// stream or HTTP client.
		S = SBStrUtils.stringToLower(URI);
		if (SBStrUtils.stringStartsWith(S, "http://") || SBStrUtils.stringStartsWith(S, "https://"))
		{
			WebLocation = true;
		}
		else
		{
			WebLocation = false;
		}
		if (!WebLocation)
		{
			Strm = new TElFileStream(URI, "r", false);
		}
		else
		{
			HTTPClient = new TElHTTPSClient();
			try
			{
				if (FOnBeforeHTTPSClientUse.method.code != null)
				{
					FOnBeforeHTTPSClientUse.invoke(this, HTTPClient);
				}
				// The download is buffered in memory, so the same parsing path below serves both
				// sources.
				Strm = new TElMemoryStream();
				HTTPClient.setOutputStream(Strm);
				Code = HTTPClient.get(URI);
				// Any status other than 200, including redirects, is turned into an error carrying
				// the numeric code.
				if (Code != 200)
				{
					String s = "";
					{
						final String[] parent_s_ = new String[1];
						system.fpc_initialize_array_unicodestring(parent_s_, 0);
						parent_s_[0] = s;
						system.fpc_unicodestr_concat(parent_s_, "Failed to download metadata: ", SBStrUtils.intToStr(Code));
						s = parent_s_[0];
					}
					throw new EElSAMLError(s);
				}
			}
			catch (Throwable e)
			{
				{
					// On failure the memory stream is freed here before rethrowing, while the
					// client is freed in finally on every path.
					final Object[] parent_Strm_ = new Object[1];
					parent_Strm_[0] = Strm;
					SBUtils.freeAndNil(parent_Strm_);
					Strm = (TElStream)parent_Strm_[0];
				}
				throw e;
			}
			finally
			{
				{
					final Object[] parent_HTTPClient_ = new Object[1];
					parent_HTTPClient_[0] = HTTPClient;
					SBUtils.freeAndNil(parent_HTTPClient_);
					HTTPClient = (TElHTTPSClient)parent_HTTPClient_[0];
				}
			}
		}
		{
			final String[] parent_S_ = new String[1];
			system.fpc_initialize_array_unicodestring(parent_S_, 0);
			parent_S_[0] = S;
			SBUtils.releaseString(parent_S_);
			S = parent_S_[0];
		}
		// Rewinds the stream because the download leaves its position at the end.
		Strm.setPosition(0L);
		{
			// The previous metadata is released before parsing, so even a failed load leaves no
			// old document behind.
			final Object[] parent_OldMetadata_ = new Object[1];
			parent_OldMetadata_[0] = FMetadata;
			SBUtils.freeAndNil(parent_OldMetadata_);
			FMetadata = (TElSAMLMetadata)parent_OldMetadata_[0];
		}
		FMetadata = new TElSAMLMetadata(true);
		try
		{
			// A signature handler is attached only when a meta signing certificate was set
			// beforehand; otherwise the document is parsed without one.
			if (FMetaSigningCertificate != null)
			{
				FMetadata.setHandler(new TElSAMLSignatureHandler());
				((TElSAMLSignatureHandler)FMetadata.getHandler()).setCertificate(FMetaSigningCertificate);
			}
			FMetadata.loadFromStream(Strm);
			// Configuration runs inside the same try, so a configuration error also discards the
			// new metadata.
			configureFromMetadata();
		}
		catch (Throwable e)
		{
			{
				final Object[] parent_FMetadata_ = new Object[1];
				parent_FMetadata_[0] = FMetadata;
				SBUtils.freeAndNil(parent_FMetadata_);
				FMetadata = (TElSAMLMetadata)parent_FMetadata_[0];
			}
			throw e;
		}
		finally
		{
			{
				final Object[] parent_Strm_ = new Object[1];
				parent_Strm_[0] = Strm;
				SBUtils.freeAndNil(parent_Strm_);
				Strm = (TElStream)parent_Strm_[0];
			}
		}
	}
	
	/**
	 * Falls back in order: entity ID, then SP name qualifier, then the generated FID. With an
	 * empty entity ID and qualifier "q", the result is "q"; a null value counts as empty.
	 */
	public final String getUniqueID()
	{
		String result = "";
		if ((FEntityID == null ? 0 : FEntityID.length()) <= 0)
		{
			if ((FSPNameQualifier == null ? 0 : FSPNameQualifier.length()) <= 0)
			{
				result = FID;
			}
			else
			{
				result = FSPNameQualifier;
			}
		}
		else
		{
			result = FEntityID;
		}
		return result;
	}
	
	public String getEntityID()
	{
		return FEntityID;
	}
	
	/**
	 * Sets the entity ID without validation; it also feeds getSourceID's hash when no explicit
	 * source ID is set.
	 */
	public void setEntityID(String Value)
	{
		FEntityID = Value;
	}
	
	public String getSPNameQualifier()
	{
		return FSPNameQualifier;
	}
	
	public void setSPNameQualifier(String Value)
	{
		FSPNameQualifier = Value;
	}
	
	/**
	 * Returns the live list, so changes through it affect chooseNameIDFormat directly.
	 */
	public TElStringList getIDPNameIDFormats()
	{
		return FIDPNameIDFormats;
	}
	
	/**
	 * Public form of the bounds-checked getter; it returns null for a bad index.
	 */
	public final TElSAMLEndpoint getAssertionConsumerServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getAssertionConsumerService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getSingleLogoutServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getSingleLogoutService(Index);
		return result;
	}
	
	public final TElSAMLEndpoint getArtifactResolutionServices(int Index)
	{
		TElSAMLEndpoint result = null;
		result = getArtifactResolutionService(Index);
		return result;
	}
	
	/**
	 * Returns the stored copy itself, which stays owned by this object and is freed by the next
	 * setter call or by Destroy.
	 */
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
	
	/**
	 * Returns a deep copy of the handler holder, so changing the returned object does not change
	 * the assigned handler; use the setter for that.
	 */
	public TSBSAMLBeforeHTTPSClientUseEvent getOnBeforeHTTPSClientUse()
	{
		TSBSAMLBeforeHTTPSClientUseEvent result = new TSBSAMLBeforeHTTPSClientUseEvent();
		FOnBeforeHTTPSClientUse.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies Value's contents into the held event object; Value must not be null.
	 */
	public void setOnBeforeHTTPSClientUse(TSBSAMLBeforeHTTPSClientUseEvent Value)
	{
		Value.fpcDeepCopy(FOnBeforeHTTPSClientUse);
	}
	
	public TSBSAMLChooseMetadataDescriptorEvent getOnChooseMetadataSPDescriptor()
	{
		TSBSAMLChooseMetadataDescriptorEvent result = new TSBSAMLChooseMetadataDescriptorEvent();
		FOnChooseMetadataSPDescriptor.fpcDeepCopy(result);
		return result;
	}
	
	/**
	 * Copies into the held object that configureFromMetadata and chooseDescriptor invoke, so
	 * assign this before loadMetadata.
	 */
	public void setOnChooseMetadataSPDescriptor(TSBSAMLChooseMetadataDescriptorEvent Value)
	{
		Value.fpcDeepCopy(FOnChooseMetadataSPDescriptor);
	}
}
