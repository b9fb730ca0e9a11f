/*
 * Holds one signed part of a binary Office signature: its path, content type, digest method and
 * digest value, plus a validation status. createReference turns these into an XML reference whose
 * URI is the entity-encoded path followed by "?ContentType=" and the content type.
 * loadFromReference parses such a URI back into path and content type. The digest setters consult
 * the owning handler and throw once it reports the signature as calculated.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XMLSecurity.TElXMLReference;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOfficeBinarySignedEntry extends TObject 
{
/**
 * Owning handler, whose calculated flag gates both setters; Destroy drops this reference.
 */
TElOfficeBinaryCustomSignatureHandler FHandler;
    String FPath;
    String FContentType;
    byte[] FDigestValue;
    short FDigestMethod;
    TSBOfficeBinaryEntryValidationStatus FValidationStatus;
public final void setDigestMethod(short Value)
{
    if (!((TElOfficeCustomSignatureHandler) FHandler).getIsCalculated())
      FDigestMethod = Value;
    else
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
}

public final void setDigestValue(byte[] value)
{
    if (!((TElOfficeCustomSignatureHandler) FHandler).getIsCalculated())
      FDigestValue = SBUtils.cloneArray(value);
    else
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
}

protected final TElXMLReference createReference()
{
    String[] tempR = null;
    String[] parts = null;
    TElXMLReference result = null;
    result = null;
    result = new TElXMLReference();
    tempR = new String[1];
    tempR[0] = "";
    parts = new String[3];
    // Only the path is entity-encoded; the content type is appended as it is.
    parts[0] = SBOfficeXMLCore.encodeXMLEntities(FPath);
    parts[1] = "?ContentType=";
    parts[2] = FContentType;
    // Joins the three parts into tempR[0], the one-element holder that the concat routine fills.
    system.fpc_unicodestr_concat_multi(tempR, parts);
    result.setURI(tempR[0]);
    result.setDigestMethod(FDigestMethod);
    result.setDigestValue(FDigestValue);
    return result;
}

protected final void loadFromReference(TElXMLReference value)
{
    // The path is the URI with its query removed and then entity-decoded, reversing
    // createReference. The content type is the ContentType query value, read after the IRI is
    // converted to a URI.
    FPath = SBOfficeXMLCore.decodeXMLEntities(SBOfficeXMLCore.removePartIRIQueryComponent(value.getURI()));
    FContentType = SBOfficeXMLCore.getValueFromQueryComponent(SBOfficeXMLCore.getPartURIQueryComponent(SBOfficeXMLCore.convertPartIRIToURI(value.getURI())), "ContentType");
    FDigestMethod = value.getDigestMethod();
    FDigestValue = value.getDigestValue();
}

public TElOfficeBinarySignedEntry(TElOfficeBinaryCustomSignatureHandler Handler)
{
    super();

    FHandler = Handler;
    // Starts with digest method code 1, an empty digest, an empty path and content type, and an
    // unknown validation status.
    FDigestMethod = (short)(1);
    FDigestValue = new byte[0];
    FPath = "";
    FContentType = "";
    FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsUnknown;
}

/**
 * Leaves every field at its Java default, so FHandler is null here.
 */
public TElOfficeBinarySignedEntry()
{
    super();
}

@Override
public void Destroy()
{

  // Each field passes through a one-element holder so the release routine can replace it, and the
  // result is written back to the field.
  byte[][] digestRef = new byte[][] { FDigestValue };
  SBUtils.releaseArray(digestRef);
  FDigestValue = digestRef[0];
  String[] pathRef = new String[] { FPath };
  SBUtils.releaseString(pathRef);
  FPath = pathRef[0];
  String[] contentTypeRef = new String[] { FContentType };
  SBUtils.releaseString(contentTypeRef);
  FContentType = contentTypeRef[0];
  FHandler = null;
  super.Destroy();
}

public short getDigestMethod() 
{
   short result = 0;
   result = FDigestMethod;
   return result;
}

public byte[] getDigestValue() 
{
   byte[] result = new byte[0];
   result = FDigestValue;
   return result;
}

public String getPath() 
{
   String result = "";
   result = FPath;
   return result;
}

public String getContentType() 
{
   String result = "";
   result = FContentType;
   return result;
}

public TSBOfficeBinaryEntryValidationStatus getValidationStatus() 
{
   TSBOfficeBinaryEntryValidationStatus result = TSBOfficeBinaryEntryValidationStatus.bevsUnknown;
   result = FValidationStatus;
   return result;
}

} // end TElOfficeBinarySignedEntry
