/*
 * Represents a signed relationships part: it keeps lists of relationship source IDs and source
 * types, plus the URI of the part whose relationships are signed. createReference writes the two
 * lists into a relationship transform placed first in the reference's transform chain.
 * loadFromReference does the reverse: it derives the part URI from the relationships URI and
 * refills the lists from that transform. calculateDigest and validate find the relationships
 * (package-level for "/" or a named part's) and digest either their serialized XML or the raw
 * relationships stream. Every mutator except the constructors is blocked once the handler reports
 * the signature as calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.system;

/**
* <p>The TElOfficeOpenXMLSignedRelationshipPart class implements the Package Relationships part that is signed with RelationshipsParts Signature. </p>
*/
public class TElOfficeOpenXMLSignedRelationshipPart extends TElOfficeOpenXMLSignedPart
{

	/**
	 * Relationship IDs copied into the transform; addSourceId keeps this list free of empty
	 * strings and duplicates.
	 */
	protected TElStringList FSourceIds;
	protected TElStringList FSourceTypes;
	/**
	 * Set by the four-argument constructor or derived in loadFromReference; "/" selects the
	 * package-level relationships, and an empty value makes calculateDigest throw and validate
	 * report the part as missing.
	 */
	protected String FPartURI;
	
	public TElOfficeOpenXMLSignedRelationshipPart(TElOfficeOpenXMLCustomSignatureHandler Handler)
	{
		super(Handler);
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
		// Starts at 1, one of the only two values setCanonicalizationMethod accepts.
		FCanonicalizationMethod = 1;
	}
	
	public TElOfficeOpenXMLSignedRelationshipPart(TElOfficeOpenXMLCustomSignatureHandler Handler, String AURI, String AContentType, String APartURI)
	{
		super(Handler, AURI, AContentType);
		FPartURI = APartURI;
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
		FCanonicalizationMethod = 1;
	}
	
	@Override
	public void Destroy()
	{
		// Each field goes through a one-element holder so the helper can replace the reference;
		// the field then takes whatever the helper left in the holder.
		Object[] typesHolder = new Object[1];
		typesHolder[0] = FSourceTypes;
		SBUtils.freeAndNil(typesHolder);
		FSourceTypes = (TElStringList)typesHolder[0];
		Object[] idsHolder = new Object[1];
		idsHolder[0] = FSourceIds;
		SBUtils.freeAndNil(idsHolder);
		FSourceIds = (TElStringList)idsHolder[0];
		String[] uriHolder = new String[1];
		system.fpc_initialize_array_unicodestring(uriHolder, 0);
		uriHolder[0] = FPartURI;
		SBUtils.releaseString(uriHolder);
		FPartURI = uriHolder[0];
		super.Destroy();
	}

	@Override
	protected TElXMLReference createReference()
	{
		TElXMLReference result = null;
		TElOfficeOpenXMLRelationshipTransform RelTransform = null;
		int I = 0;
		// The transform is added only when at least one list is non-empty, so a part with no
		// filters is digested from its raw relationships stream.
		result = super.createReference();
		if ((getSourceIdCount() != 0) || (getSourceTypeCount() != 0))
		{
			RelTransform = new TElOfficeOpenXMLRelationshipTransform();
			// Index 0 matters: loadFromReference, calculateDigest and validate look for the
			// relationship transform only at position 0, ahead of any transforms the base
			// reference already holds.
			result.getTransformChain().insert(0, RelTransform);
			{
				I = 0;
				int stop = getSourceIdCount() - 1;
				if (stop >= I)
				{
					do
					{
						RelTransform.addSourceId(getSourceId(I));
						I++;
					}
					while (I != stop + 1);
				}
			}
			{
				I = 0;
				int stop = getSourceTypeCount() - 1;
				if (stop >= I)
				{
					do
					{
						RelTransform.addSourceType(getSourceType(I));
						I++;
					}
					while (I != stop + 1);
				}
			}
		}
		return result;
	}
	
	@Override
	protected void loadFromReference(TElXMLReference Ref, String AURI, String AContentType)
	{
		String path = "";
		TElOfficeOpenXMLRelationshipTransform RelTransform = null;
		int I = 0;
		// Lists and part URI are reset so that only what this reference carries survives a reload.
		super.loadFromReference(Ref, AURI, AContentType);
		FSourceIds.clear();
		FSourceTypes.clear();
		FPartURI = "";
		// The part URI is derived only for a ".rels" URI inside a "_rels" folder: it joins the
		// folder's parent path, "/", and the file name without its final extension. Any other URI
		// leaves FPartURI empty.
		if (system.fpc_unicodestr_compare_equal(SBOfficeXMLCore.getPartURIExtension(AURI), "rels") == 0)
		{
			path = SBOfficeXMLCore.getPartURIPath(AURI);
			if (system.fpc_unicodestr_compare_equal(SBOfficeXMLCore.getPartURIName(path), "_rels") == 0)
			{
				String[] prefix = new String[1];
				system.fpc_initialize_array_unicodestring(prefix,0);
				prefix[0] = "";
				String[] partsTmp = new String[3];
				system.fpc_initialize_array_unicodestring(partsTmp,0);
				partsTmp[0] = SBOfficeXMLCore.getPartURIPath(path);
				partsTmp[1] = "/";
				partsTmp[2] = SBOfficeXMLCore.removePartURIExtension(SBOfficeXMLCore.getPartURIName(AURI));
				system.fpc_unicodestr_concat_multi(prefix,partsTmp);
				FPartURI = SBOfficeXMLCore.normalizePartURI(prefix[0]);
			}
		}
		// Only the first transform is checked, matching where createReference inserts it; a
		// reference without it leaves both lists empty.
		if ((Ref.getTransformChain().getCount() > 0) && (Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform))
		{
			RelTransform = (TElOfficeOpenXMLRelationshipTransform)((Ref.getTransformChain().getTransform(0)));
			{
				I = 0;
				int stop = RelTransform.getSourceIdCount() - 1;
				if (stop >= I)
				{
					do
					{
						FSourceIds.add(RelTransform.getSourceId(I));
						I++;
					}
					while (I != stop + 1);
				}
			}
			{
				I = 0;
				int stop = RelTransform.getSourceTypeCount() - 1;
				if (stop >= I)
				{
					do
					{
						FSourceTypes.add(RelTransform.getSourceType(I));
						I++;
					}
					while (I != stop + 1);
				}
			}
		}
	}
	
	@Override
	protected void calculateDigest(TElXMLReference Ref)
	{
		TElOfficePackagePart Part = null;
		TElOfficeOpenXMLRelationships Rels = null;
		TElXMLDOMDocument Doc = null;
		// The checks run in a fixed order: handler attached, part URI non-empty, then
		// relationships found. Each failure throws, and an unknown part name surfaces as a null
		// Rels, giving "part not found".
		if (FHandler != null)
		{
			if ((getPartURI() != null ? getPartURI().length() : 0) != 0)
			{
				if (system.fpc_unicodestr_compare_equal(getPartURI(), "/") != 0)
				{
					Part = FHandler.getPackage().getPart(getPartURI());
					if (Part == null)
						Rels = null;
					else
						Rels = Part.getRelationships();
				}
				else
				{
					Part = null;
					Rels = FHandler.getPackage().getRelationships();
				}
				if (Rels != null)
				{
					// With the relationship transform present, the relationships object is
					// serialized into a new DOM and set as the reference's URI node, so the
					// transform chain can work on XML; otherwise the stored stream bytes are
					// digested as they are.
					if ((Ref.getTransformChain().getCount() != 0) && (Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform))
					{
						Doc = new TElXMLDOMDocument();
						try
						{
							((TElXMLDOMNode)(Doc)).appendChild(((TElXMLCustomElement)(Rels)).saveToXML(Doc));
							Ref.setURINode(Doc.getDocumentElement());
							try
							{
								Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)(FHandler)).getCryptoProviderManager(), null);
								FDigestValue = Ref.getDigestValue();
							}
							finally
							{
								// The URI node is cleared before the temporary document is freed
								// in the outer finally, so the reference never holds a node of a
								// released document.
								Ref.setURINode(null);
							}
						}
						finally
						{
							Object[] docHolder = new Object[1];
							docHolder[0] = Doc;
							SBUtils.freeAndNil(docHolder);
							Doc = (TElXMLDOMDocument)docHolder[0];
						}
					}
					else
					{
						// Here a null Part can only mean the "/" case, because a missing named
						// part already produced a null Rels and the exception branch.
						if (Part == null)
							Ref.setURIStream(FHandler.getPackage().getPackageRelationshipsStream());
						else
							Ref.setURIStream(Part.getRelationshipsStream());
						try
						{
							Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)(FHandler)).getCryptoProviderManager(), null);
							FDigestValue = Ref.getDigestValue();
						}
						finally
						{
							// The stream is detached and closed even when digesting fails, so a
							// failed digest does not leave the relationships stream open.
							Ref.setURIStream(null);
							if (Part == null)
								FHandler.getPackage().closePackageRelationshipsStream();
							else
								Part.closeRelationshipsStream();
						}
					}
				}
				else
				{
					throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PACKAGE_PART_NOT_FOUND, "Package part not found (%s)", getURI()
					);
				}
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PACKAGE_PART_NOT_FOUND, "Package part not found (%s)", getURI()
				);
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_NOT_ATTACHED, "The signed part is not attached to a signature handler"
			);
		}
	}
	
	@Override
	protected TSBOfficeOpenXMLPartValidationStatus validate()
	{
		// Mirrors calculateDigest but recomputes on FReference and compares with the stored
		// FDigestValue; an empty URI or missing relationships give pvsPartIsMissing instead of an
		// exception, and only a missing handler throws.
		TSBOfficeOpenXMLPartValidationStatus result = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
		TElOfficePackagePart Part = null;
		TElOfficeOpenXMLRelationships Rels = null;
		TElXMLDOMDocument Doc = null;
		if (FHandler != null)
		{
			if ((getPartURI() != null ? getPartURI().length() : 0) != 0)
			{
				if (system.fpc_unicodestr_compare_equal(getPartURI(), "/") != 0)
				{
					Part = FHandler.getPackage().getPart(getPartURI());
					if (Part == null)
						Rels = null;
					else
						Rels = Part.getRelationships();
				}
				else
				{
					Part = null;
					Rels = FHandler.getPackage().getRelationships();
				}
				if (Rels != null)
				{
					if ((FReference.getTransformChain().getCount() != 0) && (FReference.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform))
					{
						Doc = new TElXMLDOMDocument();
						try
						{
							((TElXMLDOMNode)(Doc)).appendChild(((TElXMLCustomElement)(Rels)).saveToXML(Doc));
							FReference.setURINode(Doc.getDocumentElement());
							try
							{
								FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)(FHandler)).getCryptoProviderManager(), null);
								// Any byte mismatch between the stored and recomputed digests
								// gives pvsInvalidDigest; the status is cached in
								// FValidationStatus as well as returned.
								if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
									result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest;
								else
									result = TSBOfficeOpenXMLPartValidationStatus.pvsValid;
								FValidationStatus = result;
							}
							finally
							{
								FReference.setURINode(null);
							}
						}
						finally
						{
							Object[] docHolder = new Object[1];
							docHolder[0] = Doc;
							SBUtils.freeAndNil(docHolder);
							Doc = (TElXMLDOMDocument)docHolder[0];
						}
					}
					else
					{
						if (Part == null)
							FReference.setURIStream(FHandler.getPackage().getPackageRelationshipsStream());
						else
							FReference.setURIStream(Part.getRelationshipsStream());
						try
						{
							FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)(FHandler)).getCryptoProviderManager(), null);
							if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
								result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest;
							else
								result = TSBOfficeOpenXMLPartValidationStatus.pvsValid;
							FValidationStatus = result;
						}
						finally
						{
							FReference.setURIStream(null);
							if (Part == null)
								FHandler.getPackage().closePackageRelationshipsStream();
							else
								Part.closeRelationshipsStream();
						}
					}
				}
				else
				{
					result = TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing;
					FValidationStatus = result;
				}
			}
			else
			{
				result = TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing;
				FValidationStatus = result;
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_NOT_ATTACHED, "The signed part is not attached to a signature handler"
			);
		}
		return result;
	}
	
	/**
	* <p>This property indicates the number of SourceId items in the transform. </p>
	* @return The property value.
	*/
	public final int getSourceIdCount()
	{
		int result = 0;
		result = FSourceIds.getCount();
		return result;
	}
	
	/**
	* <p>This property indicates the number of SourceType items in the transform. </p>
	* @return The property value.
	*/
	public final int getSourceTypeCount()
	{
		int result = 0;
		result = FSourceTypes.getCount();
		return result;
	}
	
	@Override
	public void setCanonicalizationMethod(short Value)
	{
		// Allowed while no handler is attached or the handler has not yet calculated the
		// signature; only values 1 and 2 are accepted, anything else throws.
		if ((FHandler == null) || !(((TElOfficeCustomSignatureHandler)(FHandler)).getIsCalculated()))
		{
			if ((Value == 1) || (Value == 2))
			{
				FCanonicalizationMethod = Value;
			}
			else
			{
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_CANONICALIZATION_METHOD, "Unsupported canonicalization method"
				);
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)"
			);
		}
	}
	
	/**
	* <p>This property indicates the source ID of the signed part by its index in the transform. </p>
	* @param Index The source ID index.
	* @return The property value.
	*/
	public final String getSourceId(int Index)
	{
		String result = "";
		result = FSourceIds.getString(Index);
		return result;
	}
	
	/**
	* <p>This property indicates the source type of the signed part by its index in the transform. </p>
	* @param Index The source type index.
	* @return The property value.
	*/
	public final String getSourceType(int Index)
	{
		String result = "";
		result = FSourceTypes.getString(Index);
		return result;
	}
	
	/**
	 * Unlike the other handler constructors, this one sets neither FCanonicalizationMethod nor
	 * FPartURI.
	 */
	public TElOfficeOpenXMLSignedRelationshipPart(TElOfficeOpenXMLCustomSignatureHandler Handler, String AURI, String AContentType)
	{
		super(Handler, AURI, AContentType);
		FSourceIds = new TElStringList();
		FSourceTypes = new TElStringList();
	}
	
	public TElOfficeOpenXMLSignedRelationshipPart()
	{
	}
	
	/**
	* <p>This method adds a source ID to the part's transform and returns the source ID index, or -1 if the source ID is empty. </p>
	* @param SourceId The source ID to add.
	* @return <p>The index of the added source ID.</p>
	*/
	public final int addSourceId(String SourceId)
	{
		String value = "";
		int result = 0;
		// Empty or null input returns -1 and changes nothing; an existing value returns its
		// current index instead of adding again. For example, adding "a", "b", "a" returns 0, 1, 0
		// and leaves two entries.
		if ((FHandler == null) || !(((TElOfficeCustomSignatureHandler)(FHandler)).getIsCalculated()))
		{
			value = SourceId;
			if ((value == null ? 0 : value.length()) > 0)
			{
				result = FSourceIds.indexOf(value);
				if (result < 0)
					result = FSourceIds.add(value);
				// Only the local copy goes through releaseString; the stored list entry is not
				// touched.
				String[] valueHolder = new String[1];
				system.fpc_initialize_array_unicodestring(valueHolder, 0);
				valueHolder[0] = value;
				SBUtils.releaseString(valueHolder);
				value = valueHolder[0];
			}
			else
			{
				result = -1;
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)"
			);
		}
		return result;
	}
	
	/**
	* <p>This method adds a source type to the part's transform and returns the source type index, or -1 if the source type is empty. </p>
	* @param SourceType The source type to add.
	* @return <p>The index of the added source type.</p>
	*/
	public final int addSourceType(String SourceType)
	{
		String value = "";
		int result = 0;
		if ((FHandler == null) || !(((TElOfficeCustomSignatureHandler)(FHandler)).getIsCalculated()))
		{
			value = SourceType;
			if ((value == null ? 0 : value.length()) > 0)
			{
				result = FSourceTypes.indexOf(value);
				if (result < 0)
					result = FSourceTypes.add(value);
				String[] valueHolder = new String[1];
				system.fpc_initialize_array_unicodestring(valueHolder, 0);
				valueHolder[0] = value;
				SBUtils.releaseString(valueHolder);
				value = valueHolder[0];
			}
			else
			{
				result = -1;
			}
		}
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)"
			);
		}
		return result;
	}
	
	/**
	* <p>This method deletes the specified source ID from the part's transform. </p>
	* @param Index The source ID index.
	*/
	public final void deleteSourceId(int Index)
	{
		// The index is passed to removeAt as is, so its bounds checking belongs to the list; later
		// entries shift down one index.
		if ((FHandler == null) || !(((TElOfficeCustomSignatureHandler)(FHandler)).getIsCalculated()))
			FSourceIds.removeAt(Index);
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)"
			);
		}
	}
	
	/**
	* <p>This method deletes the specified source type from the part's transform. </p>
	* @param Index The source type index.
	*/
	public final void deleteSourceType(int Index)
	{
		if ((FHandler == null) || !(((TElOfficeCustomSignatureHandler)(FHandler)).getIsCalculated()))
			FSourceTypes.removeAt(Index);
		else
		{
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)"
			);
		}
	}
	
	/**
	* <p>This method returns True if the part transform contains the source ID and False otherwise. </p>
	* @param SourceId The source ID to look for.
	* @return <p>The query result.</p>
	*/
	public final boolean hasSourceId(String SourceId)
	{
		String value = "";
		boolean result = false;
		value = SourceId;
		// A lookup only, so unlike the mutators it works even after the signature has been
		// calculated.
		if (FSourceIds.indexOf(value) < 0)
			result = false;
		else
			result = true;
		String[] valueHolder = new String[1];
		system.fpc_initialize_array_unicodestring(valueHolder, 0);
		valueHolder[0] = value;
		SBUtils.releaseString(valueHolder);
		value = valueHolder[0];
		return result;
	}
	
	/**
	* <p>This method returns True if the part transform contains the source type and False otherwise. </p>
	* @param SourceType The source type to look for.
	* @return <p>The query result.</p>
	*/
	public final boolean hasSourceType(String SourceType)
	{
		String value = "";
		boolean result = false;
		value = SourceType;
		if (FSourceTypes.indexOf(value) < 0)
			result = false;
		else
			result = true;
		String[] valueHolder = new String[1];
		system.fpc_initialize_array_unicodestring(valueHolder, 0);
		valueHolder[0] = value;
		SBUtils.releaseString(valueHolder);
		value = valueHolder[0];
		return result;
	}
	
	/**
	* <p>This property contains the URI of the part whose relationships are signed. </p>
	* @return The property value.
	*/
	public String getPartURI()
	{
		// Can be null when the three-argument constructor was used and loadFromReference has not
		// run; the digest methods treat null like an empty URI.
		String result = "";
		result = FPartURI;
		return result;
	}
}
