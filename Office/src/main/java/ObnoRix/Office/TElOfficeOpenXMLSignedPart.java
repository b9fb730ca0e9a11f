/*
 * Represents one package part covered by an Office Open XML signature, holding its URI, content
 * type, digest method, expected digest bytes and optional canonicalization method. createReference
 * turns these fields into an XML signature reference, and loadFromReference fills them back from a
 * parsed reference. calculateDigest and validate both find the part through the attached handler's
 * package, hash its stream, and close that stream in a finally block. validate reuses the
 * reference kept by loadFromReference, so that call must come first. The setters refuse changes
 * once the handler reports the signature as calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XMLSecurity.TElXMLC14NTransform;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeOpenXMLSignedPart extends TObject
{
	/**
	 * Gives access to the package and the crypto provider manager. When null, calculateDigest and
	 * validate throw, while the setters accept any change.
	 */
	protected TElOfficeOpenXMLCustomSignatureHandler FHandler;
	/**
	 * Assigned only by loadFromReference; validate recomputes the digest into this reference.
	 */
	protected TElXMLReference FReference;
	protected String FURI;
	protected String FContentType;
	/**
	 * Expected digest; validate compares the freshly computed digest against these bytes.
	 */
	protected byte[] FDigestValue;
	protected short FDigestMethod;
	/**
	 * Zero means no canonicalization transform is added to the reference.
	 */
	protected short FCanonicalizationMethod;
	/**
	 * Stays pvsUnknown until validate runs with a handler attached.
	 */
	protected TSBOfficeOpenXMLPartValidationStatus FValidationStatus;
	
	public final boolean getIsRelationshipPart() {
		boolean result = false;
		// The compare returns 0 on equality, so only an exact match with the relationships content
		// type yields true.
		if (system.fpc_unicodestr_compare_equal(getContentType(), "application/vnd.openxmlformats-package.relationships+xml") != 0)
			result = false;
		else
			result = true;
		
		return result;
	}
	
	protected TElXMLReference createReference() {
		TElXMLReference result = (TElXMLReference)null;
		TElXMLC14NTransform C14N;
		C14N = (TElXMLC14NTransform)null;		
		result = new TElXMLReference();
		// reference URI is "<part URI>?ContentType=<content type>"
		final String[] uri = new String[1]; 
		uri[0] = "";
		// All three names point to one array, and the concatenation writes its result into uri[0].
		final String[] concatParts = new String[3];
		final String[] concatRef = concatParts;		
		final String[] concatAlias = concatRef;
		concatAlias[0] = FURI;
		concatAlias[1] = "?ContentType=";
		concatAlias[2] = FContentType;
		system.fpc_unicodestr_concat_multi(uri, concatRef);
		result.setURI(uri[0]);
		((TElXMLReference)result).setDigestMethod(FDigestMethod);
		((TElXMLReference)result).setDigestValue(FDigestValue);
		// The only transform ever added; loadFromReference reads it back as the last entry of the
		// chain.
		if (FCanonicalizationMethod != ((short)0))
		{
			C14N = new TElXMLC14NTransform();
			((TElXMLC14NTransform)C14N).setCanonicalizationMethod(FCanonicalizationMethod);
			((TElXMLReference)result).getTransformChain().add(C14N);
		}
		
		return result;
	}
	
	protected void loadFromReference(TElXMLReference Ref, String AURI, String AContentType) {
		FReference = Ref;
		FURI = AURI;
		FContentType = AContentType;
		FDigestMethod = Ref.getDigestMethod();
		FDigestValue = Ref.getDigestValue();
		// Only the last transform is inspected, and an empty chain or a non-C14N last transform
		// gives 0.
		if ((Ref.getTransformChain().getCount() > 0) && Ref.getTransformChain().getTransform(Ref.getTransformChain().getCount() - 1) instanceof TElXMLC14NTransform)
			FCanonicalizationMethod = ((TElXMLC14NTransform)Ref.getTransformChain().getTransform(Ref.getTransformChain().getCount() - 1)).getCanonicalizationMethod();
		else
			FCanonicalizationMethod = ((short)0);
		
	}
	
	protected void calculateDigest(TElXMLReference Ref) {
		TElOfficePackagePart Part = (TElOfficePackagePart)null;
		if (FHandler != null)
		{
			Part = ((TElOfficePackagePart)(((TElOfficeOpenXMLCustomSignatureHandler)FHandler).getPackage().getPart(getURI())));
			if (Part != null)
			{
				// The stream is attached only for the hashing. The finally block detaches and
				// closes it even if updateDigestValue throws, so the part is not left open.
				Ref.setURIStream(Part.getStream());
			
				try
				{
					Ref.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
					// Stores the new digest so a later createReference carries it.
					FDigestValue = Ref.getDigestValue();
				}
				finally
				{
					Ref.setURIStream(null);
					Part.closeStream();
				}
			}
			else
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PACKAGE_PART_NOT_FOUND, "Package part not found (%s)", getURI());
			
		}
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_NOT_ATTACHED, "The signed part is not attached to a signature handler");
		
	}
	
	protected TSBOfficeOpenXMLPartValidationStatus validate() {
		TSBOfficeOpenXMLPartValidationStatus result = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
		TElOfficePackagePart Part = (TElOfficePackagePart)null;
		if (FHandler != null)
		{
			Part = ((TElOfficePackagePart)(((TElOfficeOpenXMLCustomSignatureHandler)FHandler).getPackage().getPart(getURI())));
			if (Part != null)
			{
				// A content type mismatch ends validation without hashing the part.
				if (system.fpc_unicodestr_compare_equal(Part.getContentType(), FContentType) == 0)
				{
					FReference.setURIStream(Part.getStream());
					
					try
					{
						FReference.updateDigestValue(((TElOfficeCustomSecurityHandler)FHandler).getCryptoProviderManager(), null);
						// Byte-wise comparison of the stored digest with the digest just
						// recomputed from the part's stream.
						if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
							result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidDigest;
						else
							result = TSBOfficeOpenXMLPartValidationStatus.pvsValid;
							// With no braces this runs after either branch, so both the valid and
							// the invalid-digest results are recorded.
							FValidationStatus = result;
					}
					finally
					{
						FReference.setURIStream(null);
						Part.closeStream();
					}
				}
				else
				{
					result = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidContentType;
				
					FValidationStatus = result;
				}
			}
			else
			{
				// A part absent from the package is reported as a status, not thrown.
				result = TSBOfficeOpenXMLPartValidationStatus.pvsPartIsMissing;
				FValidationStatus = result;
			}
			
		}
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_NOT_ATTACHED, "The signed part is not attached to a signature handler");
		
		return result;
	}
	
	public final void setDigestMethod(short Value) {
		// A change is allowed when detached or before the handler has calculated the signature.
		if ((FHandler == null) || !((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			FDigestMethod = Value;
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
		
	}
	
	/**
	 * Stores a copy, so later changes to the caller's array do not alter the expected digest.
	 */
	public final void setDigestValue(byte[] Value) {
		if ((FHandler == null) || !((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
			FDigestValue = SBUtils.cloneArray(Value);
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
		
	}
	
	public void setCanonicalizationMethod(short Value) {
		if ((FHandler == null) || !((TElOfficeCustomSignatureHandler)FHandler).getIsCalculated())
		{
			// Values other than 0, 1 and 2 are rejected even before calculation.
			if ((Value == 0) || (Value == 1) || (Value == 2))
				FCanonicalizationMethod = Value;
			else
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_CANONICALIZATION_METHOD, "Unsupported canonicalization method");
			
		}
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
		
	}
	
	/**
	 * Starts with digest method 1, an empty digest, empty URI and content type, and no reference.
	 */
	public TElOfficeOpenXMLSignedPart(TElOfficeOpenXMLCustomSignatureHandler Handler) {
		FHandler = Handler;
		FDigestMethod = ((short)1);
		// setLength works through a one-element holder, and the result is copied back into the
		// field.
		final byte[][] digestRef = new byte[1][];
		final byte[][] digestBox = digestRef;
		digestBox[0] = FDigestValue;
		SBUtils.setLength(digestBox, 0);
		FDigestValue = digestBox[0];
		FURI = SBStrUtils.EmptyString;
		FContentType = SBStrUtils.EmptyString;
		FCanonicalizationMethod = ((short)0);
		FValidationStatus = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
		FReference = (TElXMLReference)null;
	}
	
	/**
	 * Same defaults as the handler-only constructor, but takes the part's URI and content type.
	 */
	public TElOfficeOpenXMLSignedPart(TElOfficeOpenXMLCustomSignatureHandler Handler, String AURI, String AContentType) {
		FHandler = Handler;
		FDigestMethod = ((short)1);
		final byte[][] digestRef = new byte[1][];
		final byte[][] digestBox = digestRef;
		digestBox[0] = FDigestValue;
		SBUtils.setLength(digestBox, 0);
		FDigestValue = digestBox[0];
		FURI = AURI;
		FContentType = AContentType;
		FCanonicalizationMethod = ((short)0);
		FValidationStatus = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
		FReference = (TElXMLReference)null;
	}
	
	@Override
	public void Destroy() {
		// Each field is released through a one-element holder and its result is written back,
		// before the handler and reference links are dropped.
		final byte[][] digestRef = new byte[1][];
		final byte[][] digestBox = digestRef;
		digestBox[0] = FDigestValue;
		SBUtils.releaseArray(digestBox);
		FDigestValue = digestBox[0];
		final String[] uriRef = new String[1];
		final String[] uriBox = uriRef;		
		uriBox[0] = FURI;
		SBUtils.releaseString(uriBox);
		FURI = uriBox[0];
		final String[] contentTypeRef = new String[1];
		final String[] contentTypeBox = contentTypeRef; 
		contentTypeBox[0] = FContentType;
		SBUtils.releaseString(contentTypeBox);
		FContentType = contentTypeBox[0];
		FHandler = (TElOfficeOpenXMLCustomSignatureHandler)null;
		FReference = (TElXMLReference)null;
		super.Destroy();
	}
	
	public short getCanonicalizationMethod() {
		short result = (short)0;
		result = FCanonicalizationMethod;
		
		return result;
	}
	
	public short getDigestMethod() {
		short result = (short)0;
		result = FDigestMethod;
		
		return result;
	}
	
	/**
	 * Returns the internal array itself, unlike setDigestValue, which stores a copy.
	 */
	public byte[] getDigestValue() {
		byte[] result = new byte[0];
		result = FDigestValue;
		
		return result;
	}
	
	public String getURI() {
		String result = "";
		result = FURI;
		
		return result;
	}
	
	public String getContentType() {
		String result = "";
		result = FContentType;
		
		return result;
	}
	
	public TSBOfficeOpenXMLPartValidationStatus getValidationStatus() {
		TSBOfficeOpenXMLPartValidationStatus result = TSBOfficeOpenXMLPartValidationStatus.pvsUnknown;
		result = FValidationStatus;
		
		return result;
	}
	
	/**
	 * Leaves every field at its Java default: null handler, null strings and null status.
	 */
	public TElOfficeOpenXMLSignedPart() {
	}

}
