/*
 * Holds the data for one signature spot: a spot id, intent, page URI, sign-by time, signing
 * location, signer name and start coordinates. The spot id can be set as text or as a UUID and
 * read back either way, with getSpotIdGUID parsing the text on each call. The sign-by time is kept
 * only as XML date-time text, written by setSignByUTC and parsed back by getSignByUTC. The package
 * constructor empties every string field, and Destroy releases them before the base class is
 * destroyed.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TSBXMLDateTimeFormat;

import java.util.Date;
import java.util.UUID;

/**
 * Signature spot definition. All string fields start empty and both start coordinates start at 0.
 */
public class TElOfficeOpenXPSSignatureDefinition extends TElOfficeOpenXMLSignatureView
{
	/**
	 * Text form of the spot id. It is the only stored form, so both the text and UUID getters read
	 * from it.
	 */
	String FSpotID;
	String FIntent;
	String FPageURI;
	/**
	 * XML date-time text. In this class only setSignByUTC writes it.
	 */
	String FSignBy;
	String FSigningLocation;
	String FSignerName;
	/**
	 * Start coordinates are stored as given. No unit or range is checked.
	 */
	double FStartX;
	double FStartY;
	
	public final Date getSignByUTC()
	{
	    Date result = null;
	    // Parses the stored text again on every call. Nothing is cached, so the result follows the
	    // last setSignByUTC.
	    result = SBXMLUtils.xmlStringToDateTime(FSignBy);
	    return result;
	}
	
	public final UUID getSpotIdGUID()
	{
	    UUID result = null;
	    // UUID.fromString throws IllegalArgumentException when FSpotID is not in UUID form, for
	    // example when the id has never been set.
	    result = UUID.fromString(FSpotID);
	    return result;
	}
	
	public final void setSpotID(String Value)
	{
	    // Stored unchecked. A value not in UUID form makes getSpotIdGUID throw.
	    FSpotID = Value;
	}
	
	
	public final void setSpotIdGUID(UUID Value)
	{
	    // Kept lowercase so the text form returned by getSpotID is stable for a given UUID.
	    FSpotID = Value.toString().toLowerCase();
	}
	
	
	public final void setIntent(String Value)
	{
	    FIntent = Value;
	}
	
	
	public final void setPageURI(String Value)
	{
	    FPageURI = Value;
	}
	
	public final void setSignByUTC (Date Value)
	{
	    // Stored as XML date-time text with second fractions. getSignBy returns this text and
	    // getSignByUTC parses it back.
	    FSignBy = SBXMLUtils.dateTimeToXMLString(Value, TSBXMLDateTimeFormat.xdfDateTimeWithSecondFraction);
	}
	
	
	public final void setSigningLocation (String Value)
	{
	    FSigningLocation = Value;
	}
	
	
	public final void setSignerName (String Value)
	{
	    FSignerName = Value;
	}
	
	public final void setStartX (double Value)
	{
	    FStartX = Value;
	}
	
	
	public final void setStartY (double Value)
	{
	    FStartY = Value;
	}
	
	public TElOfficeOpenXPSSignatureDefinition(TElOfficeOpenXMLPackage APackage)
	{
		super(APackage);
	    // Each string is passed in a one-element array so that SBUtils.setLength can replace it.
	    // The result is then copied back into the field.
	    String[] ss = new String[] { FSpotID };
	    SBUtils.setLength(ss, 0);
	    FSpotID = ss[0];
	    String[] ss1 = new String[] { FIntent };
	    SBUtils.setLength(ss1, 0);
	    FIntent = ss1[0];
	    String[] ss2 = new String[] { FPageURI };
	    SBUtils.setLength(ss2, 0);
	    FPageURI = ss2[0];
	    String[] ss3 = new String[] { FSignBy };
	    SBUtils.setLength(ss3, 0);
	    FSignBy = ss3[0];
	    String[] ss4 = new String[] { FSigningLocation };
	    SBUtils.setLength(ss4, 0);
	    FSigningLocation = ss4[0];
	    String[] ss5 = new String[] { FSignerName };
	    SBUtils.setLength(ss5, 0);
	    FSignerName = ss5[0];
	    FStartX = 0;
	    FStartY = 0;
	}
	
	@Override
	public void Destroy()
	{
	    // Same array round trip as in the constructor. The strings are released before
	    // super.Destroy so that the base class runs last.
	    String[] ss = new String[] { FSpotID };
	    SBUtils.releaseString(ss);
	    FSpotID = ss[0];
	    String[] ss1 = new String[] { FIntent };
	    SBUtils.releaseString(ss1);
	    FIntent = ss1[0];
	    String[] ss2 = new String[] { FPageURI };
	    SBUtils.releaseString(ss2);
	    FPageURI = ss2[0];
	    String[] ss3 = new String[] { FSignBy };
	    SBUtils.releaseString(ss3);
	    FSignBy = ss3[0];
	    String[] ss4 = new String[] { FSigningLocation };
	    SBUtils.releaseString(ss4);
	    FSigningLocation = ss4[0];
	    String[] ss5 = new String[] { FSignerName };
	    SBUtils.releaseString(ss5);
	    FSignerName = ss5[0];
	    super.Destroy();
	}
	
	public String getIntent()
	{
	    String result = "";
	    result = FIntent;
	    return result;
	}
	
	public String getPageURI()
	{
	    String result = "";
	    result = FPageURI;
	    return result;
	}
	
	public String getSignBy()
	{
	    String result = "";
	    result = FSignBy;
	    return result;
	}
	
	public String getSigningLocation()
	{
	    String result = "";
	    result = FSigningLocation;
	    return result;
	}
	
	public String getSignerName()
	{
	    String result = "";
	    result = FSignerName;
	    return result;
	}
	
	public String getSpotID()
	{
	    String result = "";
	    result = FSpotID;
	    return result;
	}
	
	public double getStartX()
	{
	    double result = 0;
	    result = FStartX;
	    return result;
	}
	
	public double getStartY()
	{
	    double result = 0;
	    result = FStartY;
	    return result;
	}
	
	/**
	 * No fields are set here, so the strings stay null rather than empty and the coordinates are
	 * 0. The getters can then return null.
	 */
	public TElOfficeOpenXPSSignatureDefinition()
	{
	}

}
