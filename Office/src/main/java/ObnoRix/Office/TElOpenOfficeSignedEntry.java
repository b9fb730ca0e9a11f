/*
 * Represents one signed part of a package: its path, digest method, digest value, an optional XML
 * reference and the last validation outcome. createReference turns the entry into a new
 * TElXMLReference, and loadFromReference fills it from an existing one. calculateDigest and
 * validate both fetch the part's stream from the handler's package and attach it to a reference.
 * They recompute the digest through the handler's crypto provider manager, then detach and close
 * the stream in a finally block. The setters refuse changes once the handler reports its signature
 * calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOpenOfficeSignedEntry extends TObject
{

  /**
   * Supplies the package and crypto provider manager, and its calculated flag locks the setters;
   * when null, calculateDigest and validate throw.
   */
  protected TElOpenOfficeCustomSignatureHandler FHandler;
  /**
   * Digest algorithm code, 1 after construction, copied into and out of references unchanged.
   */
  protected short FDigestMethod;
  protected byte[] FDigestValue;
  protected String FPath;
  /**
   * Set only by loadFromReference; validate recomputes this reference's digest.
   */
  protected TElXMLReference FReference;
  /**
   * Stays oevsUnknown until validate runs.
   */
  protected TSBOpenOfficeEntryValidationStatus FValidationStatus;

  protected final TElXMLReference createReference()
  {
    TElXMLReference Result = null;
    Result = new TElXMLReference();
    // FPath is normalized, then made relative to the root "/" to form the reference URI.
    Result.setURI(SBOfficeXMLCore.getRelativePartURI(SBOfficeXMLCore.normalizePartURI(FPath), "/"));
    Result.setDigestMethod(FDigestMethod);
    // FDigestValue is handed over directly here, whereas setDigestValue stores a clone.
    Result.setDigestValue(FDigestValue);
    return Result;
  }

  protected final void loadFromReference(TElXMLReference Ref, String APath)
  {
    // The path comes from APath, not from the reference's URI.
    FReference = Ref;
    FPath = APath;
    FDigestMethod = Ref.getDigestMethod();
    FDigestValue = Ref.getDigestValue();
  }

  protected final void calculateDigest(TElXMLReference Ref)
  {
    TElStream Stream = null;
    if (FHandler == null)
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_NOT_ATTACHED, "The signed part is not attached to a signature handler");
    // The part path is converted from URI form to IRI form before the package lookup.
    Stream = FHandler.getPackage().getStream(SBOfficeXMLCore.convertPartURIToIRI(getPath()), true);
    if (Stream == null)
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PACKAGE_ENTRY_NOT_FOUND, "Package entry not found (%s)", getPath());
    // The stream is attached only while the digest is computed; the finally block detaches and
    // closes it even if updateDigestValue throws.
    Ref.setURIStream(Stream);
    try
    {
      Ref.updateDigestValue(FHandler.getCryptoProviderManager(), null);
      // The new digest is kept, so a later createReference carries it; Ref itself is not stored in
      // FReference.
      FDigestValue = Ref.getDigestValue();
    }
    finally
    {
      Ref.setURIStream(null);
      FHandler.getPackage().closeStream(Stream);
    }
  }

  /**
   * Returns oevsValid when the recomputed digest matches FDigestValue byte for byte,
   * oevsInvalidDigest when it differs, and oevsEntryIsMissing when the package has no stream for
   * the path; the result is also stored in FValidationStatus.
   */
  protected final TSBOpenOfficeEntryValidationStatus validate()
  {
    TSBOpenOfficeEntryValidationStatus Result = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
    TElStream Stream = null;
    if (FHandler == null)
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_NOT_ATTACHED, "The signed part is not attached to a signature handler");
    Stream = FHandler.getPackage().getStream(SBOfficeXMLCore.convertPartURIToIRI(getPath()), true);
    // A missing stream becomes a status here, unlike calculateDigest, which throws.
    if (Stream != null)
    {
      // Needs FReference to be non-null, so loadFromReference must run first.
      FReference.setURIStream(Stream);
      try
      {
        FReference.updateDigestValue(FHandler.getCryptoProviderManager(), null);
        if (!SBUtils.compareMem(FDigestValue, FReference.getDigestValue()))
          Result = TSBOpenOfficeEntryValidationStatus.oevsInvalidDigest;
        else
          Result = TSBOpenOfficeEntryValidationStatus.oevsValid;
        // If updateDigestValue throws, this assignment is skipped and the previous status remains.
        FValidationStatus = Result;
      }
      finally
      {
        FReference.setURIStream(null);
        FHandler.getPackage().closeStream(Stream);
      }
    }
    else
    {
      Result = TSBOpenOfficeEntryValidationStatus.oevsEntryIsMissing;
      FValidationStatus = Result;
    }
    return Result;
  }

  public final void setDigestMethod(short Value)
  {
    // Changes are allowed when there is no handler or its signature is not yet calculated.
    if ((FHandler != null) && FHandler.getIsCalculated())
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
    FDigestMethod = Value;
  }

  public final void setDigestValue(byte[] Value)
  {
    if ((FHandler != null) && FHandler.getIsCalculated())
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
    // Cloned so later changes to the caller's array do not alter the entry.
    FDigestValue = SBUtils.cloneArray(Value);
  }

  public TElOpenOfficeSignedEntry(TElOpenOfficeCustomSignatureHandler Handler)
  {
    super();
    FHandler = Handler;
    FDigestMethod = 1;
    // The array is sized to zero through SBUtils.setLength via a one-element holder, and the
    // result is copied back into the field.
    byte[][] t = new byte[1][];
    system.fpc_initialize_array_dynarr(t, 0);
    t[0] = FDigestValue;
    SBUtils.setLength(t, 0);
    FDigestValue = t[0];
    FPath = "";
    FReference = null;
    FValidationStatus = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
  }

  public TElOpenOfficeSignedEntry(TElOpenOfficeCustomSignatureHandler Handler, String APath)
  {
    super();
    FHandler = Handler;
    FDigestMethod = 1;
    byte[][] t = new byte[1][];
    system.fpc_initialize_array_dynarr(t, 0);
    t[0] = FDigestValue;
    SBUtils.setLength(t, 0);
    FDigestValue = t[0];
    // Same defaults as the one-argument constructor except for the path.
    FPath = APath;
    FReference = null;
    FValidationStatus = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
  }

  public void Destroy()
  {
    byte[][] t = new byte[1][];
    system.fpc_initialize_array_dynarr(t, 0);
    t[0] = FDigestValue;
    SBUtils.releaseArray(t);
    FDigestValue = t[0];
    String[] t_ = new String[1];
    system.fpc_initialize_array_unicodestring(t_, 0);
    t_[0] = FPath;
    SBUtils.releaseString(t_);
    FPath = t_[0];
    // Handler and reference links are dropped after the array and string are released.
    FHandler = null;
    FReference = null;
    super.Destroy();
  }

  public short getDigestMethod()
  {
    short Result = 0;
    Result = FDigestMethod;
    return Result;
  }

  public byte[] getDigestValue()
  {
    byte[] Result = new byte[0];
    // Returns the stored array itself, so a caller writing into it changes the entry.
    Result = FDigestValue;
    return Result;
  }

  public String getPath()
  {
    String Result = "";
    Result = FPath;
    return Result;
  }

  public TSBOpenOfficeEntryValidationStatus getValidationStatus()
  {
    TSBOpenOfficeEntryValidationStatus Result = TSBOpenOfficeEntryValidationStatus.oevsUnknown;
    Result = FValidationStatus;
    return Result;
  }

  /**
   * Leaves every field at its Java default: a null handler, digest method 0 and a null status.
   */
  public TElOpenOfficeSignedEntry()
  {
  }

}
