/*
 * Keeps what an identity provider knows about one SAML service provider: entity ID, name
 * qualifier, three endpoint lists (assertion consumer, single logout, artifact resolution),
 * accepted name ID formats and up to three certificates. The record is filled either through the
 * add and set methods or by loadMetadata. loadMetadata reads metadata from a file or over HTTP(S),
 * parses it into FMetadata, and then has configureFromMetadata rebuild the lists and certificates
 * from the first SP SSO descriptor it finds. When the metadata root holds several entity
 * descriptors, chooseDescriptor walks them and lets the OnChooseMetadataSPDescriptor handler pick
 * one. Destroy hands each endpoint list to freeList and then frees the lists, the metadata and the
 * certificates.
 */
package ObnoRix.SAMLIDP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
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
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLArtifactResolutionServiceElement;
import ObnoRix.SAMLCommon.TElSAMLAssertionConsumerServiceElement;
import ObnoRix.SAMLCommon.TElSAMLBinding;
import ObnoRix.SAMLCommon.TElSAMLEndpoint;
import ObnoRix.SAMLCommon.TElSAMLEntitiesDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLEntityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLKeyDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLSPSSODescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLSignatureHandler;
import ObnoRix.SAMLCommon.TElSAMLSingleLogoutServiceElement;
import ObnoRix.SAMLCommon.TSBSAMLBeforeHTTPSClientUseEvent;
import ObnoRix.SAMLCommon.TSBSAMLChooseMetadataDescriptorEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSAMLServiceProviderInfo extends TSBBaseObject
{

  /**
   * Invoked by loadMetadata just before a web download, with the newly created HTTPS client, so
   * the handler can configure it. It is skipped when no code is assigned.
   */
  protected TSBSAMLBeforeHTTPSClientUseEvent FOnBeforeHTTPSClientUse;
  /**
   * Consulted by chooseDescriptor for each entity descriptor. configureFromMetadata refuses
   * multi-entity metadata when this has no code assigned.
   */
  protected TSBSAMLChooseMetadataDescriptorEvent FOnChooseMetadataSPDescriptor;

  /**
   * Replaced by configureFromMetadata. It is the seed for a derived getSourceID and the first
   * choice of getUniqueID.
   */
  protected String FEntityID;
  /**
   * Holds TElSAMLEndpoint objects. The add method stores the caller's object itself, while
   * configureFromMetadata clears the list and refills it with new endpoints.
   */
  protected ArrayList FAssertionConsumerServices;
  protected ArrayList FSingleLogoutServices;
  protected ArrayList FArtifactResolutionServices;
  /**
   * Filled from metadata in document order; chooseNameIDFormat returns only the first entry.
   */
  protected TElStringList FIDPNameIDFormats;
  /**
   * Each of the three certificate fields holds a clone made by its setter, so the caller keeps its
   * own argument.
   */
  protected TElX509Certificate FSigningCertificate;
  protected TElX509Certificate FEncryptionCertificate;
  protected TElX509Certificate FMetaSigningCertificate;
  /**
   * Replaced on every loadMetadata call and freed again if parsing or configuration fails.
   */
  protected TElSAMLMetadata FMetadata;
  /**
   * An explicit source ID; while it is empty, getSourceID derives one from the entity ID.
   */
  protected byte[] FSourceID;
  protected String FSPNameQualifier;
  /**
   * Generated in the constructor; it is the last fallback of getUniqueID when both the entity ID
   * and the name qualifier are empty.
   */
  protected String FID;
  /**
   * Returns null instead of throwing for an index outside 0..count-1. For example, with two
   * endpoints, both index 2 and index -1 give null. The two getters below follow the same rule.
   */
  protected final TElSAMLEndpoint getAssertionConsumerService(int Index)
  {
    TElSAMLEndpoint result = null;
    if (Index < 0 || FAssertionConsumerServices.getCount() <= Index)
      result = null;
    else
      result = (TElSAMLEndpoint)FAssertionConsumerServices.getItem(Index);

    return result;
  }

  protected final TElSAMLEndpoint getSingleLogoutService(int Index)
  {
    TElSAMLEndpoint result = null;
    if (Index < 0 || FSingleLogoutServices.getCount() <= Index)
      result = null;
    else
      result = (TElSAMLEndpoint)FSingleLogoutServices.getItem(Index);

    return result;
  }

  protected final TElSAMLEndpoint getArtifactResolutionService(int Index)
  {
    TElSAMLEndpoint result = null;
    if (Index < 0 || FArtifactResolutionServices.getCount() <= Index)
      result = null;
    else
      result = (TElSAMLEndpoint)FArtifactResolutionServices.getItem(Index);

    return result;
  }

  public final int getAssertionConsumerServiceCount()
  {
    int result;
    result = FAssertionConsumerServices.getCount();
    return result;
  }

  public final int getSingleLogoutServiceCount()
  {
    int result;
    result = FSingleLogoutServices.getCount();
    return result;
  }

  public final int getArtifactResolutionServiceCount()
  {
    int result;
    result = FArtifactResolutionServices.getCount();
    return result;
  }

  /**
   * Frees the currently held certificate first, then keeps a fresh clone of Cert; passing null
   * just leaves the field empty.
   */
  public final void setSigningCertificate(TElX509Certificate Cert)
  {
    if (FSigningCertificate != null)
    {
        // freeAndNil takes a one-element array so it can clear the slot; the cleared value is read
        // back into the field.
        Object[] holder = new Object[1];
        holder[0] = FSigningCertificate;
        SBUtils.freeAndNil(holder);
        FSigningCertificate = (TElX509Certificate)holder[0];
    }
    if (Cert == null)
      FSigningCertificate = null;
    else
    {
      FSigningCertificate = new TElX509Certificate();
      Cert.clone(FSigningCertificate, true);
    }
  }

  public final void setEncryptionCertificate(TElX509Certificate Cert)
  {
    if (FEncryptionCertificate != null)
    {
        Object[] holder = new Object[1];
        holder[0] = FEncryptionCertificate;
        SBUtils.freeAndNil(holder);
        FEncryptionCertificate = (TElX509Certificate)holder[0];
    }
    if (Cert == null)
      FEncryptionCertificate = null;
    else
    {
      FEncryptionCertificate = new TElX509Certificate();
      Cert.clone(FEncryptionCertificate, true);
    }
  }

  public final void setMetaSigningCertificate(TElX509Certificate Cert)
  {
    if (FMetaSigningCertificate != null)
    {
        Object[] holder = new Object[1];
        holder[0] = FMetaSigningCertificate;
        SBUtils.freeAndNil(holder);
        FMetaSigningCertificate = (TElX509Certificate)holder[0];
    }
    if (Cert == null)
      FMetaSigningCertificate = null;
    else
    {
      FMetaSigningCertificate = new TElX509Certificate();
      Cert.clone(FMetaSigningCertificate, true);
    }
  }

  /**
   * Returns the stored ID when it is non-empty. Otherwise it hashes the UTF-8 bytes of the entity
   * ID on every call without caching the result, so a later setEntityID changes the derived value.
   */
  public final byte[] getSourceID()
  {
    byte[] result = new byte[0];
    byte[] Buf = new byte[0];
    if ((FSourceID != null ? FSourceID.length : 0) != 0)
      result = FSourceID;
    else
    {
      // derived from a hash of the entity ID
      Buf = SBStrUtils.strToUTF8(FEntityID);
      // Hashes the whole buffer, from offset 0 to its length, with the algorithm selected by the
      // constant argument.
      result = TElHashFunction.hash(TElHashFunction.class, 28929, Buf, 0, (Buf != null ? Buf.length : 0));
        // The temporary UTF-8 buffer is released through a one-element holder; the hash result is
        // returned separately.
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder,0);
        byte[][] holder2 = holder;
        byte[][] holder3 = holder2;
        holder3[0] = Buf;
        SBUtils.releaseArray(holder3);
        Buf = holder3[0];
    }
    return result;
  }

  public final void setSourceID(byte[] Value)
  {
    // Stores a copy made by sbCopy. Setting an empty array makes getSourceID fall back to the
    // derived value.
    FSourceID = SBStrUtils.sbCopy(Value);
  }

  /**
   * Requires FMetadata to be loaded already; loadMetadata calls this right after loadFromStream.
   * Any failure throws EElSAMLError, possibly after some fields have already been replaced.
   */
  protected final void configureFromMetadata()
  {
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
    EntityDescriptor = null;
    Res = -1;
    // Accepts three root shapes: a single entity descriptor is used directly, an entities
    // descriptor needs the handler to choose one, and any other root is rejected as incomplete.
    if (!(FMetadata.getRootElement() instanceof TElSAMLEntityDescriptorElement))
      if ((Object)FMetadata.getRootElement() instanceof TElSAMLEntitiesDescriptorElement)
      {
        // The handler is checked before the walk, so multi-entity metadata without a handler fails
        // at once.
        if (FOnChooseMetadataSPDescriptor.method.code == null)
          throw new EElSAMLError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
        TElSAMLEntityDescriptorElement[] Chosen = new TElSAMLEntityDescriptorElement[1];
        Chosen[0] = EntityDescriptor;
        chooseDescriptor(this, this, (TElSAMLEntitiesDescriptorElement)(Object)FMetadata.getRootElement(), Chosen);
        EntityDescriptor = Chosen[0];
        // Stays null when the handler never set its Stop flag for any entry, and that is treated
        // as an error.
        if (EntityDescriptor == null)
          throw new EElSAMLError("Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.");
      }
      else
        throw new EElSAMLError("Metadata is incomplete");
    else
      EntityDescriptor = (TElSAMLEntityDescriptorElement)FMetadata.getRootElement();
    // Looks for the first SP SSO descriptor. Res keeps -1 when there is none, which raises the
    // incomplete-metadata error.
    stop = EntityDescriptor.getDescriptors().getCount() - 1;
    for (i = 0; i <= stop; i++)
    {
      Obj = (TObject)EntityDescriptor.getDescriptors().getItem(i);
      if (Obj instanceof TElSAMLSPSSODescriptorElement)
      {
        Res = i;
        break;
      }
    }
    if (Res == -1)
      throw new EElSAMLError("Metadata is incomplete");
    SPSSODesc = (TElSAMLSPSSODescriptorElement)EntityDescriptor.getDescriptors().getItem(Res);
    // An empty validUntil means the descriptor never expires. Otherwise loading fails once the
    // current time is past validUntil.
    if (!SBUtils.dateTimeEquals(SPSSODesc.getValidUntil(), SBUtils.emptyDateTime()) && SBUtils.dateTimeAfter(SBXMLSAMLCore.currentDateTime(), SPSSODesc.getValidUntil()))
      throw new EElSAMLError("Matadata expired");
    String S = EntityDescriptor.getEntityID();
    FEntityID = S;
    // Each key descriptor must yield at least one certificate, and only the first extracted one is
    // used. Certificates are not cleared beforehand, so metadata with no key descriptors leaves
    // the previous ones in place.
    stop = SPSSODesc.getKeyDescriptors().getCount() - 1;
    for (i = 0; i <= stop; i++)
    {
      KeyDesc = (TElSAMLKeyDescriptorElement)SPSSODesc.getKeyDescriptors().getItem(i);
      // A new storage is created for each descriptor and freed in the finally block, even when the
      // descriptor is rejected.
      CertStorage = new TElMemoryCertStorage();
      try
      {
        KeyDesc.getKeyInfo().extractAllCertificates(CertStorage);
        if (CertStorage.getCount() == 0)
          throw new EElSAMLError("Metadata: wrong KeyDescriptor element");
        // Use ordinal 0 sets both certificates, 1 sets the encryption certificate and 2 sets the
        // signing certificate. Later descriptors overwrite earlier ones: a use-0 descriptor
        // followed by a use-2 one leaves encryption from the first and signing from the second.
        switch (KeyDesc.getUse().fpcOrdinal())
        {
          case 0:
            setEncryptionCertificate(CertStorage.getCertificate(0));
            setSigningCertificate(CertStorage.getCertificate(0));
            break;
          case 1:
            setEncryptionCertificate(CertStorage.getCertificate(0));
            break;
          case 2:
            setSigningCertificate(CertStorage.getCertificate(0));
            break;
          default:
            throw new EElSAMLError("Metadata: wrong KeyDescriptor element");
        }
      }
      finally
      {
        Object[] holder = new Object[1];
        holder[0] = CertStorage;
        SBUtils.freeAndNil(holder);
        CertStorage = (TElMemoryCertStorage)holder[0];
      }
    }
    // Single logout endpoints copy only the binding and location.
    FSingleLogoutServices.clear();
    stop = SPSSODesc.getSingleLogoutServices().getCount() - 1;
    for (i = 0; i <= stop; i++)
    {
      SLS = (TElSAMLSingleLogoutServiceElement)SPSSODesc.getSingleLogoutServices().getItem(i);
      Endpoint = new TElSAMLEndpoint();
      Endpoint.setBinding(TElSAMLBinding.strToBinding(SLS.getBinding()));
      Endpoint.setLocation(SLS.getLocation());
      FSingleLogoutServices.add(Endpoint);
    }
    // Assertion consumer endpoints also copy the index attribute and the default flag, which
    // findAssertionConsumerServiceEP(int) and findDefaultAssertionConsumerServiceEP rely on.
    FAssertionConsumerServices.clear();
    stop = SPSSODesc.getAssertionConsumerServices().getCount() - 1;
    for (i = 0; i <= stop; i++)
    {
      ACS = (TElSAMLAssertionConsumerServiceElement)SPSSODesc.getAssertionConsumerServices().getItem(i);
      Endpoint = new TElSAMLEndpoint();
      Endpoint.setBinding(TElSAMLBinding.strToBinding(ACS.getBinding()));
      Endpoint.setLocation(ACS.getLocation());
      Endpoint.set_Index(ACS.get_Index());
      Endpoint.setIsDefault(ACS.getIsDefault());
      FAssertionConsumerServices.add(Endpoint);
    }
    // Artifact resolution endpoints copy the default flag but not the index.
    FArtifactResolutionServices.clear();
    stop = SPSSODesc.getArtifactResolutionServices().getCount() - 1;
    for (i = 0; i <= stop; i++)
    {
      ARS = (TElSAMLArtifactResolutionServiceElement)SPSSODesc.getArtifactResolutionServices().getItem(i);
      Endpoint = new TElSAMLEndpoint();
      Endpoint.setBinding(TElSAMLBinding.strToBinding(ARS.getBinding()));
      Endpoint.setLocation(ARS.getLocation());
      Endpoint.setIsDefault(ARS.getIsDefault());
      FArtifactResolutionServices.add(Endpoint);
    }
    FIDPNameIDFormats.clear();
    stop = SPSSODesc.getNameIDFormats().getCount() - 1;
    for (i = 0; i <= stop; i++)
      FIDPNameIDFormats.add(SPSSODesc.getNameIDFormats().getString(i));
  }

  // Walks the entities tree, asking the owner's handler to pick an entity descriptor; the pick is stored in Res[0].
  public static final void chooseDescriptor(TElSAMLServiceProviderInfo Owner, TObject Sender, TElSAMLEntitiesDescriptorElement Root, TElSAMLEntityDescriptorElement[] Res)
  {
    // Stop starts false, and the handler sets it true to accept the entry it is shown. The walk is
    // depth-first, so a nested entities group is searched completely before later siblings.
    TSBBoolean Stop = new TSBBoolean();
    int i = 0;
    TSBBoolean.assign(false).fpcDeepCopy(Stop);
    for (int stop = Root.getEntities().getCount() - 1; i <= stop; i++)
    {
      if (Root.getEntities().getItem(i) instanceof TElSAMLEntityDescriptorElement)
      {
        Owner.FOnChooseMetadataSPDescriptor.invoke(Sender, (TElSAMLEntityDescriptorElement)Root.getEntities().getItem(i), Stop);
        // The first entry for which the handler leaves Stop true wins, and the rest of the tree is
        // not visited.
        if (TSBBoolean.assign(Stop))
        {
          Res[0] = ((TElSAMLEntityDescriptorElement)Root.getEntities().getItem(i));
          return;
        }
      }
      else
        if (Root.getEntities().getItem(i) instanceof TElSAMLEntitiesDescriptorElement)
        {
          TElSAMLEntitiesDescriptorElement Entities = (TElSAMLEntitiesDescriptorElement)Root.getEntities().getItem(i);
          // Relies on Res[0] starting as null, which configureFromMetadata ensures. A non-null
          // value after the recursive call means a choice was made deeper down, so the walk
          // returns.
          chooseDescriptor(Owner, Sender, Entities, Res);
          if (Res[0] != null)
            return;
        }
        else
          throw new EElSAMLError("Metadata is incomplete");
    }

  }



  /**
   * Starts with empty strings, empty lists and an empty source ID, so getSourceID derives its
   * value until one is set. Both event holders are created with no handler assigned.
   */
  public TElSAMLServiceProviderInfo()
  {
    TElSAMLServiceProviderInfo info = this;
    info.FOnBeforeHTTPSClientUse = new TSBSAMLBeforeHTTPSClientUseEvent();
    info.FOnChooseMetadataSPDescriptor = new TSBSAMLChooseMetadataDescriptorEvent();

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
   * Releases the strings and the source ID, passes each endpoint list to freeList before freeing
   * the list objects, then frees the metadata and the three certificates before calling the
   * inherited Destroy.
   */
  public void Destroy()
  {
      String[] strs = new String[1];
      system.fpc_initialize_array_unicodestring(strs,0);
      String[] strs2 = strs;
      strs2[0] = FEntityID;
      SBUtils.releaseString(strs2);
      FEntityID = strs2[0];
      String[] strs3 = new String[1];
      system.fpc_initialize_array_unicodestring(strs3,0);
      String[] strs4 = strs3;
      strs4[0] = FSPNameQualifier;
      SBUtils.releaseString(strs4);
      FSPNameQualifier = strs4[0];
      String[] strs5 = new String[1];
      system.fpc_initialize_array_unicodestring(strs5,0);
      String[] strs6 = strs5;
      strs6[0] = FID;
      SBUtils.releaseString(strs6);
      FID = strs6[0];
      byte[][] bytes = new byte[1][];
      system.fpc_initialize_array_dynarr(bytes,0);
      byte[][] bytes2 = bytes;
      bytes2[0] = FSourceID;
      SBUtils.releaseArray(bytes2);
      FSourceID = bytes2[0];
    SBXMLSAMLCore.freeList(FAssertionConsumerServices);
    SBXMLSAMLCore.freeList(FSingleLogoutServices);
    SBXMLSAMLCore.freeList(FArtifactResolutionServices);
    Object[] holder = new Object[1];
    holder[0] = FAssertionConsumerServices;
    SBUtils.freeAndNil(holder);
    FAssertionConsumerServices = (ArrayList)holder[0];
    Object[] holder1 = new Object[1];
    holder1[0] = FSingleLogoutServices;
    SBUtils.freeAndNil(holder1);
    FSingleLogoutServices = (ArrayList)holder1[0];
    Object[] holder2 = new Object[1];
    holder2[0] = FIDPNameIDFormats;
    SBUtils.freeAndNil(holder2);
    FIDPNameIDFormats = (TElStringList)holder2[0];
    Object[] holder3 = new Object[1];
    holder3[0] = FArtifactResolutionServices;
    SBUtils.freeAndNil(holder3);
    FArtifactResolutionServices = (ArrayList)holder3[0];
    Object[] holder4 = new Object[1];
    holder4[0] = FMetadata;
    SBUtils.freeAndNil(holder4);
    FMetadata = (TElSAMLMetadata)holder4[0];
    Object[] holder5 = new Object[1];
    holder5[0] = FSigningCertificate;
    SBUtils.freeAndNil(holder5);
    FSigningCertificate = (TElX509Certificate)holder5[0];
    Object[] holder6 = new Object[1];
    holder6[0] = FEncryptionCertificate;
    SBUtils.freeAndNil(holder6);
    FEncryptionCertificate = (TElX509Certificate)holder6[0];
    Object[] holder7 = new Object[1];
    holder7[0] = FMetaSigningCertificate;
    SBUtils.freeAndNil(holder7);
    FMetaSigningCertificate = (TElX509Certificate)holder7[0];
    super.Destroy();
  }

  /**
   * Builds a record with one assertion consumer endpoint that uses binding code 16. Its location
   * is the fixed prefix, then Domain, then "/acs", and the same string becomes the entity ID. For
   * example, Domain "example.org" gives a location and an entity ID ending in "example.org/acs".
   */
  public static TElSAMLServiceProviderInfo createForGoogleAppEngine(String Domain)
  {
    TElSAMLServiceProviderInfo result = null;
    TElSAMLEndpoint EP = new TElSAMLEndpoint();
    EP.setBinding((short)16);
      String[] strs = new String[1];
      system.fpc_initialize_array_unicodestring(strs,0);
      String[] strs2 = strs;
      strs2[0] = "";
        String[] strs3 = new String[3];
        system.fpc_initialize_array_unicodestring(strs3,0);
        String[] strs4 = strs3;
        strs4[0] = "https://www.google.com/a/";
        strs4[1] = Domain;
        strs4[2] = "/acs";
        system.fpc_unicodestr_concat_multi(strs2,strs4);
    EP.setLocation(strs2[0]);
    result = new TElSAMLServiceProviderInfo();
      String[] strs5 = new String[1];
      system.fpc_initialize_array_unicodestring(strs5,0);
      String[] strs6 = strs5;
      strs6[0] = "";
        String[] strs7 = new String[3];
        system.fpc_initialize_array_unicodestring(strs7,0);
        String[] strs8 = strs7;
        strs8[0] = "https://www.google.com/a/";
        strs8[1] = Domain;
        strs8[2] = "/acs";
        system.fpc_unicodestr_concat_multi(strs6,strs8);
    result.setEntityID(strs6[0]);
    // The SP name qualifier is a fixed domain, so getUniqueID still returns the entity ID because
    // that is non-empty.
    result.setSPNameQualifier("google.com");
    result.addAssertionConsumerService(EP);
    return result;
  }

  /**
   * Returns the position of the new entry. The endpoint object itself is stored, not a copy.
   */
  public final int addAssertionConsumerService(TElSAMLEndpoint Endpoint)
  {
    int result;
    result = FAssertionConsumerServices.add(Endpoint);
    return result;
  }

  public final int addSingleLogoutService(TElSAMLEndpoint Endpoint)
  {
    int result;
    result = FSingleLogoutServices.add(Endpoint);
    return result;
  }

  public final int addArtifactResolutionService(TElSAMLEndpoint Endpoint)
  {
    int result;
    result = FArtifactResolutionServices.add(Endpoint);
    return result;
  }

  /**
   * An index outside 0..count-1 is ignored silently, and the other two remove methods behave the
   * same way.
   */
  public final void removeAssertionConsumerService(int Index)
  {
    if (Index >= 0 && FAssertionConsumerServices.getCount() > Index)
      FAssertionConsumerServices.removeAt(Index);
  }

  public final void removeSingleLogoutService(int Index)
  {
    if (Index >= 0 && FSingleLogoutServices.getCount() > Index)
      FSingleLogoutServices.removeAt(Index);
  }

  public final void removeArtifactResolutionService(int Index)
  {
    if (Index >= 0 && FArtifactResolutionServices.getCount() > Index)
      FArtifactResolutionServices.removeAt(Index);
  }

  /**
   * Returns the first endpoint whose default flag is set, or null when no endpoint has it set.
   */
  public final TElSAMLEndpoint findDefaultAssertionConsumerServiceEP()
  {
    TElSAMLEndpoint result = null;
    int i = 0;
    result = null;
    for (int stop = FAssertionConsumerServices.getCount() - 1; i <= stop; i++)
      if (((TElSAMLEndpoint)FAssertionConsumerServices.getItem(i)).getIsDefault())
        return ((TElSAMLEndpoint)FAssertionConsumerServices.getItem(i));

    return result;
  }

  /**
   * Returns only the first endpoint with the given binding code, even when several share it.
   */
  public final TElSAMLEndpoint findAssertionConsumerServiceEP(short Binding)
  {
    TElSAMLEndpoint result = null;
    int i = 0;
    result = null;
    for (int stop = FAssertionConsumerServices.getCount() - 1; i <= stop; i++)
      if (((TElSAMLEndpoint)FAssertionConsumerServices.getItem(i)).getBinding() == Binding)
        return ((TElSAMLEndpoint)FAssertionConsumerServices.getItem(i));

    return result;
  }

  /**
   * Always returns a new list, which is empty when nothing matches. It holds the same endpoint
   * objects that are stored in this record.
   */
  public final ArrayList findAssertionConsumerServiceEP(String Location)
  {
    TElSAMLEndpoint Endpoint = null;
    int i = 0;
    ArrayList result = new ArrayList();
    for (int stop = FAssertionConsumerServices.getCount() - 1; i <= stop; i++)
    {
      Endpoint = (TElSAMLEndpoint)FAssertionConsumerServices.getItem(i);
      if (SBStrUtils.stringEquals(Endpoint.getLocation(), Location))
        result.add(FAssertionConsumerServices.getItem(i));
    }

    return result;
  }

  /**
   * Matches the endpoint's index attribute, not its position. For example, with endpoints of index
   * 3 and 7 at positions 0 and 1, passing 7 returns the second one and passing 1 returns null.
   */
  public final TElSAMLEndpoint findAssertionConsumerServiceEP(int Idx)
  {
    TElSAMLEndpoint result = null;
    int i = 0;
    result = null;
    for (int stop = FAssertionConsumerServices.getCount() - 1; i <= stop; i++)
      if (((TElSAMLEndpoint)FAssertionConsumerServices.getItem(i)).get_Index() == Idx)
        return ((TElSAMLEndpoint)FAssertionConsumerServices.getItem(i));

    return result;
  }

  public final TElSAMLEndpoint findSingleLogoutServiceEP(short Binding)
  {
    TElSAMLEndpoint result = null;
    int i = 0;
    result = null;
    for (int stop = FSingleLogoutServices.getCount() - 1; i <= stop; i++)
      if (((TElSAMLEndpoint)FSingleLogoutServices.getItem(i)).getBinding() == Binding)
        return ((TElSAMLEndpoint)FSingleLogoutServices.getItem(i));

    return result;
  }

  public final TElSAMLEndpoint findArtifactResolutionServiceEP(short Binding)
  {
    TElSAMLEndpoint result = null;
    int i = 0;
    result = null;
    for (int stop = FArtifactResolutionServices.getCount() - 1; i <= stop; i++)
      if (((TElSAMLEndpoint)FArtifactResolutionServices.getItem(i)).getBinding() == Binding)
        return ((TElSAMLEndpoint)FArtifactResolutionServices.getItem(i));

    return result;
  }

  /**
   * Returns the first accepted format, or the empty string when the list is empty.
   */
  public final String chooseNameIDFormat()
  {
    {
      String result = "";
      if (FIDPNameIDFormats.getCount() <= 0)
        result = SBStrUtils.EmptyString;
      else
        result = FIDPNameIDFormats.getString(0);

      return result;
    }
  }

  public final void loadMetadata(String URI)
  {
    String S = "";
    TElHTTPSClient HTTPClient = null;
    TElStream Strm = null;
    int Code = 0;
    boolean WebLocation = false;
    S = SBStrUtils.stringToLower(URI);
    if (SBStrUtils.stringStartsWith(S, "http://") || SBStrUtils.stringStartsWith(S, "https://"))
      WebLocation = true;
    else
      WebLocation = false;
    // Any other URI is opened as a local file for reading.
    if (!WebLocation)
      Strm = new TElFileStream(URI, "r", false);
    else
    {
      HTTPClient = new TElHTTPSClient();
      try
      {
        if (FOnBeforeHTTPSClientUse.method.code != null)
          FOnBeforeHTTPSClientUse.invoke(this, HTTPClient);
        Strm = new TElMemoryStream();
        HTTPClient.setOutputStream(Strm);
        // The response body is written into the memory stream. Any status other than 200 aborts
        // the load; a 404, for example, raises "Failed to download metadata: 404".
        Code = HTTPClient.get(URI);
        if (Code != 200)
            {
                String s = "";
                String[] strs = new String[1];
                system.fpc_initialize_array_unicodestring(strs,0);
                String[] strs2 = strs;
                strs2[0] = s;
                system.fpc_unicodestr_concat(strs2,"Failed to download metadata: ",SBStrUtils.intToStr(Code));
            throw new EElSAMLError(strs2[0]);
        }
      }
      catch (Throwable e)
      {
          // On failure the stream is freed before the exception is rethrown; the HTTPS client
          // itself is freed in the finally block on every path.
          Object[] holder1 = new Object[1];
          holder1[0] = Strm;
          SBUtils.freeAndNil(holder1);
          Strm = (TElStream)holder1[0];
          throw e;
      }
      finally
      {
          Object[] holder = new Object[1];
          holder[0] = HTTPClient;
            SBUtils.freeAndNil(holder);
            HTTPClient = (TElHTTPSClient)holder[0];
      }
    }
      String[] strs = new String[1];
      system.fpc_initialize_array_unicodestring(strs,0);
      String[] strs3 = strs;
      strs3[0] = S;
      SBUtils.releaseString(strs3);
      S = strs3[0];
    // Rewinds the stream, since the download left its position at the end.
    Strm.setPosition(0);
    // The previous metadata is freed before the new object is built, so a failed load leaves no
    // metadata at all.
    Object[] holder5 = new Object[1];
    holder5[0] = FMetadata;
    SBUtils.freeAndNil(holder5);
    FMetadata = (TElSAMLMetadata)holder5[0];
    FMetadata = new TElSAMLMetadata(true);
    try
    {
      // A signature handler holding the meta-signing certificate is attached only when that
      // certificate has been set.
      if (FMetaSigningCertificate != null)
      {
        FMetadata.setHandler(new TElSAMLSignatureHandler());
        ((TElSAMLSignatureHandler)FMetadata.getHandler()).setCertificate(FMetaSigningCertificate);
      }
      FMetadata.loadFromStream(Strm);
      configureFromMetadata();
    }
    catch (Throwable e)
    {
        // If parsing or configureFromMetadata throws, the new metadata is freed before the
        // exception is rethrown; fields already updated by configureFromMetadata keep their new
        // values.
        Object[] holder3 = new Object[1];
        holder3[0] = FMetadata;
      SBUtils.freeAndNil(holder3);
        FMetadata = (TElSAMLMetadata)holder3[0];
      throw e;
    }
    finally
    {
        // The input stream is freed on every path, whether or not loading succeeded.
        Object[] holder4 = new Object[1];
        holder4[0] = Strm;
      SBUtils.freeAndNil(holder4);
        Strm = (TElStream)holder4[0];
    }
  }

  /**
   * Falls back in order from the entity ID to the SP name qualifier to the generated FID. For
   * example, with an empty entity ID and the qualifier "q", the result is "q".
   */
  public final String getUniqueID()
  {
    {
      String result = "";
      if ((FEntityID == null ? 0 : FEntityID.length()) <= 0)
        if ((FSPNameQualifier == null ? 0 : FSPNameQualifier.length()) <= 0)
          result = FID;
        else
          result = FSPNameQualifier;
      else
        result = FEntityID;

      return result;
    }
  }

  public String getEntityID()
  {
    String result = "";
    result = FEntityID;
    return result;
  }

  public void setEntityID(String __fpc_newval__)
  {
    FEntityID = __fpc_newval__;
  }

  public String getSPNameQualifier()
  {
    String result = "";
    result = FSPNameQualifier;
    return result;
  }

  public void setSPNameQualifier(String __fpc_newval__)
  {
    FSPNameQualifier = __fpc_newval__;
  }

  /**
   * Returns the live list, so callers can edit the accepted formats directly.
   */
  public TElStringList getIDPNameIDFormats()
  {
    TElStringList result = null;
    result = FIDPNameIDFormats;
    return result;
  }

  /**
   * Public wrapper for the protected getter; it returns null for an out-of-range index.
   */
  public final TElSAMLEndpoint getAssertionConsumerServices(int Index)
  {
    TElSAMLEndpoint result = getAssertionConsumerService(Index);
    return result;
  }

  public final TElSAMLEndpoint getSingleLogoutServices(int Index)
  {
    TElSAMLEndpoint result = getSingleLogoutService(Index);
    return result;
  }

  public final TElSAMLEndpoint getArtifactResolutionServices(int Index)
  {
    TElSAMLEndpoint result = getArtifactResolutionService(Index);
    return result;
  }

  public TElX509Certificate getSigningCertificate()
  {
    TElX509Certificate result = null;
    result = FSigningCertificate;
    return result;
  }

  public TElX509Certificate getEncryptionCertificate()
  {
    TElX509Certificate result = null;
    result = FEncryptionCertificate;
    return result;
  }

  public TElX509Certificate getMetaSigningCertificate()
  {
    TElX509Certificate result = null;
    result = FMetaSigningCertificate;
    return result;
  }

  public TSBSAMLBeforeHTTPSClientUseEvent getOnBeforeHTTPSClientUse()
  {
    // Returns a copy of the stored handler, so changing the returned object does not change the
    // handler in use.
    TSBSAMLBeforeHTTPSClientUseEvent result = new TSBSAMLBeforeHTTPSClientUseEvent();

    ((FpcBaseProcVarType)FOnBeforeHTTPSClientUse).fpcDeepCopy(result);
    return result;
  }

  public void setOnBeforeHTTPSClientUse(TSBSAMLBeforeHTTPSClientUseEvent __fpc_newval__)
  {
    // Copies the argument into the stored event holder instead of keeping the caller's object.
    __fpc_newval__.fpcDeepCopy(FOnBeforeHTTPSClientUse);
  }

  public TSBSAMLChooseMetadataDescriptorEvent getOnChooseMetadataSPDescriptor()
  {
    // Returns a copy of the stored handler; use the setter to change which handler
    // chooseDescriptor calls.
    TSBSAMLChooseMetadataDescriptorEvent result = new TSBSAMLChooseMetadataDescriptorEvent();

    ((FpcBaseProcVarType)FOnChooseMetadataSPDescriptor).fpcDeepCopy(result);
    return result;
  }

  public void setOnChooseMetadataSPDescriptor(TSBSAMLChooseMetadataDescriptorEvent __fpc_newval__)
  {
    __fpc_newval__.fpcDeepCopy(FOnChooseMetadataSPDescriptor);
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  static
  {


    // The helper it calls is empty, so class loading sets up no state here.
    fpc_init_typed_consts_helper();
  }

}
