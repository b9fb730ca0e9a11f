/*
 * Builds and checks the list of Office Open XML package parts and relationships that a signature
 * covers, and links the signature to a signature line. collectDocumentParts follows relationships
 * outward from the package root, skipping optional types and any target whose mode ordinal is not
 * 0. addDocument turns that part list into signed-part and signed-relationship entries in
 * FSignedParts, and isDocumentSigned walks the same list again to confirm that each entry is
 * present. Core properties are excluded from that walk and are handled by addCoreProperties and
 * isCorePropertiesSigned. Custom objects and references for the signature are delegated to
 * FSignatureInfoV1, which attachToSignatureView fills from a signature line.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLReferenceList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignatureHandler extends TElOfficeOpenXMLBaseSignatureHandler
{
    /**
     * Created with each handler and released in Destroy; reset only clears it, so the same object
     * is kept across resets.
     */
    TElOfficeXMLSignatureInfoV1 FSignatureInfoV1 = new TElOfficeXMLSignatureInfoV1();

    /**
     * Parts is both the output and the worklist, and new names are appended to it. A name is added
     * only if it is not already listed and the package has a part with that name, so cyclic
     * relationships still end. Dangling targets are dropped.
     */
    final void collectDocumentParts(TElStringList Parts)
    {
        String partName = "";
        TElOfficePackagePart part = null;
        TElOfficeOpenXMLRelationship rel = null;
        int i = 0;
        int j = 0;

        /* collect root part relationships */
        for (i = 0; i <= FPackage.getRelationships().getCount() - 1; i++)
        {
            rel = FPackage.getRelationships().getRelationship(i);
            if ((!isOptionalRelationshipType(rel.getRelationshipType())) && (rel.getTargetMode().fpcOrdinal() == 0))
            {
                partName = SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(rel.getTarget()));
                if ((Parts.indexOf(partName) < 0) && (FPackage.getPart(partName) != null))
                    Parts.add(partName);
            }
        }

        /* collect parts relationships */
        for (i = 0; i <= Parts.getCount() - 1; i++)
		{
            part = FPackage.getPart(Parts.getString(i));

            for (j = 0; j <= part.getRelationships().getCount() - 1; j++)
            {
                rel = part.getRelationships().getRelationship(j);
                if ((!isOptionalRelationshipType(rel.getRelationshipType())) && (rel.getTargetMode().fpcOrdinal() == 0))
                {
                    // A part's relationship targets resolve against that part's own path, taken
                    // from getPartURIPath, not against the root.
                    partName = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(part.getURI()), SBOfficeXMLCore.convertPartIRIToURI(rel.getTarget()));
                    if ((Parts.indexOf(partName) < 0) && (FPackage.getPart(partName) != null))
                        Parts.add(partName);
                }
            }
        }
    }

    /**
     * Returns true for exactly seven relationship types: signature, origin, certificate, extended
     * properties, core properties, custom XML and custom XML properties. Each check is an exact
     * string comparison. These types are left out of part collection and of the relationship IDs
     * that addDocument signs.
     */
    final boolean isOptionalRelationshipType(String RelType)
    {
        boolean result = false;

        if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") == 0)
            result = true;
        else if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin") == 0)
            result = true;
        else if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate") == 0)
            result = true;
        else if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties") == 0)
            result = true;
        else if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties") == 0)
            result = true;
        else if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml") == 0)
            result = true;
        else if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXmlProps") == 0)
            result = true;
        return result;
    }

    /**
     * Returns null whenever the attached view is not a signature line, including when a different
     * kind of view is attached.
     */
    public final TElOfficeOpenXMLSignatureLine getSignatureLine()
    {
        TElOfficeOpenXMLSignatureLine result = null;
        if(!(FSignatureView instanceof TElOfficeOpenXMLSignatureLine))
            result = null;
		else
            result = (TElOfficeOpenXMLSignatureLine)FSignatureView;

        return result;
    }

    protected boolean checkCustomReferences(TElXMLReferenceList Refs)
    {
        boolean result = false;
        // The reference check is decided entirely by the signature info object.
        result = FSignatureInfoV1.checkReferences(Refs);
        return result;
    }

    protected void createCustomObjects(TElXMLObjectList Objects, String Target, TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        FSignatureInfoV1.createObjects(Objects, Target, Document, Formatter);
    }

    protected void createCustomReferences(TElXMLReferenceList Refs)
    {
        // Passes the handler's digest method, so the signature info references use the same digest
        // as the signed parts.
        FSignatureInfoV1.createReferences(Refs, getDigestMethod());
    }

    protected void loadCustomObjects(TElXMLObjectList Objects)
    {
        FSignatureInfoV1.loadFromObjectList(Objects);
    }

    /**
     * Views that are not signature lines go to the base class. A signature line marks the
     * signature info as included and copies its ID into the setup ID. It also copies the provider
     * and suggested-signer details into the info.
     */
    protected void attachToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
    {
        TElOfficeOpenXMLSignatureLine SigLine = null;
        if(!(ASignatureView instanceof TElOfficeOpenXMLSignatureLine))
            super.attachToSignatureView(ASignatureView);
		else
        {
            SigLine = (TElOfficeOpenXMLSignatureLine)ASignatureView;
            getSignatureInfoV1().setIncluded(true);
            getSignatureInfoV1().setSetupID(SigLine.getID());
                    
            // A null or empty provider ID is replaced with a fixed brace-enclosed identifier, so
            // the info never gets an empty provider ID.
            if (SigLine.getSignatureProviderId() == null || (SigLine.getSignatureProviderId().length() <= 0))
                getSignatureInfoV1().setSignatureProviderId("{00000000-0000-0000-0000-000000000000}");
            else
                getSignatureInfoV1().setSignatureProviderId(SigLine.getSignatureProviderId());

            getSignatureInfoV1().setSignatureProviderUrl(SigLine.getSignatureProviderUrl());
            getSignatureInfoV1().setDelegateSuggestedSigner(SigLine.getSuggestedSigner());
            getSignatureInfoV1().setDelegateSuggestedSigner2(SigLine.getSuggestedSigner2());
            getSignatureInfoV1().setDelegateSuggestedSignerEmail(SigLine.getSuggestedSignerEmail());
            
            // The view is stored only after the info is filled. getSignatureLine reads this field,
            // but isAttachedToSignatureView compares setup IDs instead.
            FSignatureView = ASignatureView;
        }
    }

    /**
     * For a signature line, only the setup ID and the stored view are cleared. The Included flag
     * and the provider and signer fields stay as they were.
     */
    protected void detachFromSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
    {
        if(!(ASignatureView instanceof TElOfficeOpenXMLSignatureLine))
            super.detachFromSignatureView(ASignatureView);
		else
        {
        	getSignatureInfoV1().setSetupID("");
        	FSignatureView = null;
        }
    }

    /**
     * A signature line counts as attached only when the info is marked included and its setup ID
     * equals the line's ID exactly. Any other kind of view always gives false here and is not
     * passed to the base class.
     */
    protected boolean isAttachedToSignatureView(TElOfficeOpenXMLSignatureView ASignatureView)
    {
        boolean result = false;
        if(!(ASignatureView instanceof TElOfficeOpenXMLSignatureLine))
            result = false;
        else
		{
            if ((!getSignatureInfoV1().getIncluded()) || (system.fpc_unicodestr_compare_equal(getSignatureInfoV1().getSetupID(), ((TElOfficeOpenXMLSignatureLine)ASignatureView).getID()) != 0))
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * True only when the document format ordinal is 2 and the type is the digital-signature
     * relationship. Any other format gives false whatever the type.
     */
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        if(DocumentFormat.fpcOrdinal() != 2)
            result = false;
        else
        {
            if (system.fpc_unicodestr_compare_equal(RelType, "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature") == 0)
                result = true;
            else
                result = false;
        }
        return result;
    }

    public TElOfficeOpenXMLSignatureHandler(TSBBaseObject Owner)
    {
        super(Owner);
    }

    public TElOfficeOpenXMLSignatureHandler()
    {

    }
    
    /**
     * reset runs first, while FSignatureInfoV1 still exists, so it is cleared before it is freed.
     * freeAndNil receives a one-element array, and that slot is written back into the field
     * afterwards.
     */
    public void Destroy()
    {
    	reset();
        Object[] objs = new Object[1];
        objs[0] = FSignatureInfoV1;
        SBUtils.freeAndNil(objs);
        FSignatureInfoV1 = (TElOfficeXMLSignatureInfoV1)objs[0];
        super.Destroy();
    }

    public static String getName__fpcvirtualclassmethod__(Class c)
	{
        String result = "";
        // Fixed display name, the same for every class passed in.
        result = "Open XML Digital Signature";
        return result;
    }

    public void reset()
    {
        // The null check lets reset run safely after Destroy has released the signature info.
        super.reset();
        if(FSignatureInfoV1 != null)
            FSignatureInfoV1.clear();
    }

    /**
     * Adds the core-properties part and its root relationship ID to the root signed-relationship
     * entry. This method is allowed only before the signature is calculated and only when a
     * package is attached.
     */
    public void addCoreProperties()
    {
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElOfficePackagePart Part = null;
        TElOfficeOpenXMLRelationship Rel = null;

        if(getIsCalculated())
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS, "Cannot modify signed parts (signature already calculated)");
        if (FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
			
        Rel = FPackage.getRelationships().getRelationshipByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
		
        // Does nothing unless the core-properties relationship exists, its target mode ordinal is
        // 0 and its target is non-empty.
        if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0))
        {
            if (Rel.getTarget() != null && (Rel.getTarget().length() != 0))
            {
                Part = FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));
                // If the target part is missing, the part is not added, but the relationship ID is
                // still recorded below.
                if (Part != null)
                    addPart(Part);

                // Reuses the root entry created by addDocument when one exists, so the
                // core-properties ID joins the existing root ID list.
                SignedRelPart = getSignedRelationshipPartByPartURI("/");
                if (SignedRelPart == null)
                {
                    // the root relationships part is not signed yet, so create it
                    SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, SBOfficeXMLCore.getRelationshipURI("/"), 
                        "application/vnd.openxmlformats-package.relationships+xml", "/");
                    // New entries take the handler's digest method, so every signed entry is
                    // hashed the same way.
                    SignedRelPart.FDigestMethod = super.FDigestMethod;
						
                    FSignedParts.add(SignedRelPart);
                }

                String sID = Rel.getID();
                SignedRelPart.addSourceId(sID);

            }
        }
    }

    /*!**********************************************************************
	 \brief Adds a document's parts to be signed.

	 <b>Exceptions</b>
	 \exception EElOfficeSecurityError Unable to sign the document
	 ************************************************************************/
    public void addDocument()
    {
        // Adds a root relationships entry first, then a relationships entry and a part entry for
        // each collected part. Like addCoreProperties, it needs an uncalculated signature and an
        // attached package.
        String relType = "";
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElOfficeOpenXMLSignedPart SignedPart = null;
        TElOfficePackagePart Part = null;
        TElStringList IncludeParts = null;
        int i = 0;
        int j = 0;
		

        if(getIsCalculated())
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS, "Cannot modify signed parts (signature already calculated)");
        if(FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
			
        // root relationships
        SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, "/_rels/.rels", "application/vnd.openxmlformats-package.relationships+xml", "/");
        SignedRelPart.FDigestMethod = super.FDigestMethod;

        // Every non-optional root relationship ID is added here, whatever its target mode.
        // collectDocumentParts, by contrast, follows only targets whose mode ordinal is 0.
        for (i = 0; i <= FPackage.getRelationships().getCount() - 1; i++)
        {
            if (!isOptionalRelationshipType(FPackage.getRelationships().getRelationship(i).getRelationshipType()))
            {
                SignedRelPart.addSourceId(FPackage.getRelationships().getRelationship(i).getID());
            }
        }
        FSignedParts.add(SignedRelPart);
		
        IncludeParts = new TElStringList();
		
        try 
        {
			// The closure of parts is collected once, and each part is then handled in the order
			// it was found.
			collectDocumentParts(IncludeParts);
            for (i = 0; i <= IncludeParts.getCount() - 1; i++)
            {
                Part = FPackage.getPart(IncludeParts.getString(i));

                /*if part has relationships, put them in separate SignedRelPart instance, 
					otherwise, don't create empty relationship part */
				
                if (Part.getRelationships().getCount() > 0)
                {
                    SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, SBOfficeXMLCore.getRelationshipURI(Part.getURI()), 
                        "application/vnd.openxmlformats-package.relationships+xml", Part.getURI());
                    SignedRelPart.FDigestMethod = super.FDigestMethod;

                    for (j = 0; j <= Part.getRelationships().getCount() - 1; j++)
                    {
                        relType = Part.getRelationships().getRelationship(j).getRelationshipType();
                        if ((!isOptionalRelationshipType(relType)))
                        {
                            SignedRelPart.addSourceId(Part.getRelationships().getRelationship(j).getID());
                        }
                    }

                    // A part whose only relationships are optional, for example a single customXml
                    // link, ends up with zero IDs. That entry is freed rather than added as an
                    // empty relationships entry.
                    if (SignedRelPart.getSourceIdCount() <= 0)
                    {
                        Object[] objs = new Object[1];
                        objs[0] = SignedRelPart;
                        SBUtils.freeAndNil(objs);
                        SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart)objs[0];
                    }
                    else
                        FSignedParts.add(SignedRelPart);
                }

                // The part itself is always added, whether or not it had a relationships entry.
                SignedPart = new TElOfficeOpenXMLSignedPart(this, Part.getURI(), Part.getContentType());
                SignedPart.FDigestMethod = super.FDigestMethod;
                FSignedParts.add(SignedPart);
            }
        } finally {
        	// The finally block releases the temporary list even when creating an entry throws.
        	Object[] objs = new Object[1];
        	objs[0] = IncludeParts;
        	SBUtils.freeAndNil(objs);
        	IncludeParts = (TElStringList)objs[0];
        }			
    }

    public boolean isCorePropertiesSigned()
    {
        // Returns true only if every step succeeds: the root entry exists, and the core-properties
        // relationship is internal with a non-empty target. The target part must also exist and be
        // signed, and the root entry must list the relationship's ID.
        boolean result = false;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElOfficePackagePart Part = null;
        TElOfficeOpenXMLRelationship Rel = null;

        if (FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        result = false;
        SignedRelPart = getSignedRelationshipPartByPartURI("/");
		
        if (SignedRelPart != null)
        {
            Rel = FPackage.getRelationships().getRelationshipByType("http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties");
			
            if ((Rel != null) && (Rel.getTargetMode().fpcOrdinal() == 0))
            {
                if (Rel.getTarget() != null && (Rel.getTarget().length() != 0))
                {
                    Part = FPackage.getPart(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(Rel.getTarget())));

                    // If the part is missing, result stays false, and the next check keeps it
                    // false.
                    if (Part != null)
                        result = isPartSigned(Part);
					
					
                    if (result && SignedRelPart.hasSourceId(Rel.getID()))
                        result = true;
                    else
                        result = false;
                }
            }
        }
        return result;
    }

    /**
     * Mirrors addDocument. It returns false at the first part or relationship that is not covered,
     * and true only after every collected part has passed.
     */
    public boolean isDocumentSigned()
    {
        String relType = "";
        boolean result = false;
        TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
        TElOfficePackagePart Part = null;
        TElStringList IncludeParts = null;
        int i = 0;
        int j = 0;

        if(FPackage == null)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        result = false;

        // root relationships
        SignedRelPart = getSignedRelationshipPartByPartURI("/");
        if (SignedRelPart == null)
            return result;
			
        for (i = 0; i <= FPackage.getRelationships().getCount() - 1; i++)
        {
            relType = FPackage.getRelationships().getRelationship(i).getRelationshipType();
             // A relationship counts as covered if the root entry lists its type or its ID. An
             // entry with no types and no IDs covers everything. For example, with zero types and
             // zero IDs, the count test is false and no early return happens.
             if ((!isOptionalRelationshipType(relType)) && 
                 (((SignedRelPart.getSourceTypeCount() > 0) || (SignedRelPart.getSourceIdCount() > 0)) && 
                  (!SignedRelPart.hasSourceType(relType)) && 
                  (!SignedRelPart.hasSourceId(FPackage.getRelationships().getRelationship(i).getID()))))
                return result;
        }
		
        IncludeParts = new TElStringList();
        try
        {
			// The part list is rebuilt from the current package, so parts added after signing must
			// also be signed for this to return true.
			collectDocumentParts(IncludeParts);
            for (i = 0; i <= IncludeParts.getCount() - 1; i++)
            {
                Part = FPackage.getPart(IncludeParts.getString(i));
                // Every collected part must pass isPartSigned, and the check stops at the first
                // one that fails.
                if (!isPartSigned(Part))
                    return result;
				
                // check relationship part
                if (Part.getRelationships().getCount() > 0)
                {
                    // If a part has non-optional relationships but no relationships entry, the
                    // result is false. The null test comes first so the later checks never run on
                    // a missing entry.
                    SignedRelPart = getSignedRelationshipPartByPartURI(Part.getURI());

                    // no signed relationships for this part or some relationships not signed
                    for (j = 0; j <= Part.getRelationships().getCount() - 1; j++)
                    {
                        relType = Part.getRelationships().getRelationship(j).getRelationshipType();
						
                        if ((!isOptionalRelationshipType(relType)) && 
                            ((SignedRelPart == null) || (((SignedRelPart.getSourceTypeCount() > 0) || (SignedRelPart.getSourceIdCount() > 0)) && 
                              (!SignedRelPart.hasSourceType(relType)) && 
                              (!SignedRelPart.hasSourceId(Part.getRelationships().getRelationship(j).getID())))))
                            return result;
                    }
                }
            }			
        } finally {
        	// The early returns inside try still pass through this block, so the list is released
        	// on every path.
        	Object[] objs = new Object[1];
        	objs[0] = IncludeParts;
        	SBUtils.freeAndNil(objs);
        	IncludeParts = (TElStringList)objs[0];
        }
		
        result = true;
        return result;
    }

    public TElOfficeXMLSignatureInfoV1 getSignatureInfoV1()
    {
        TElOfficeXMLSignatureInfoV1 result = null;
        // Returns the live object held by the handler, so changes made through it affect the
        // signature that is produced.
        result = FSignatureInfoV1;
        return result;
    }

    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        // Forwards to the base class with the same class argument.
        result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
        return result;
    }

    protected static boolean isSignatureTypeSupported(Class c, String RelType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        // Forwards to the base class with the same class argument.
        result = TElOfficeOpenXMLBaseSignatureHandler.isSignatureTypeSupported(c, RelType, DocumentFormat);
        return result;
    }

    public static TElOfficeOpenXMLSignatureHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElOfficeOpenXMLSignatureHandler result = null;
        // Always builds this handler type with the parameterless constructor, and ignores c.
        result = new TElOfficeOpenXMLSignatureHandler();
        return result;
    }

    public static TElOfficeOpenXMLSignatureHandler create(Class c)
    {
        // dispatches to the virtual class constructor of the given class
        CreateProcVar pv = new CreateProcVar();
        TElOfficeOpenXMLSignatureHandler result = null;
        Class<?>[] argTypes = new Class<?>[1];
        argTypes[0] = Class.class;
        // The method is looked up by name on c, using a single Class parameter type. The built
        // lookup is deep-copied into pv before it is invoked.
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        // The invoked result is cast to this handler type, so a method found on c must return an
        // instance of it.
        result = pv.invoke();
        return result;
    }

    public static String getName(Class c)
    {
        String result = "";
        // Forwards to the base class with the same class argument.
        result = TElOfficeOpenXMLBaseSignatureHandler.getName(c);
        return result;
    }

    protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        // Forwards to the base class with the same class argument.
        result = TElOfficeOpenXMLBaseSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
        return result;
    }

	/**
	 * Procedure variable for the class-level create method found by name; it returns a handler.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{

		public CreateProcVar(Object inst, String methodName, Class<?>[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		/**
		 * Calls the bound method with an empty argument array and casts the returned object to the
		 * handler type.
		 */
		public final TElOfficeOpenXMLSignatureHandler invoke()
		{
			TElOfficeOpenXMLSignatureHandler result = null;
			Object[] args = new Object[0];
			result = (TElOfficeOpenXMLSignatureHandler) invokeObjectFunc(args);
			return result;
		}
	}
}
