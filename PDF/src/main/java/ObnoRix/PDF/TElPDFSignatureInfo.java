/*
 * Holds the settings for one PDF signature field: field names and flags, the constraints a signer
 * must meet (filter, subfilters, digest algorithms, reasons, lock fields, allowed changes),
 * timestamp and revocation options, and the on-page placement and visibility of the widget. The
 * constructor sets every field to an empty or zero default and creates the four string lists. Each
 * getter returns its field as stored. Destroy releases those lists, strings and the digest array
 * before the base teardown. The fields are package-private, so classes in this package can assign
 * them; this class only reads them.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPDFSignatureInfo extends TObject
{
    String FFieldName;
    int FFieldFlags;
    String FMappingName;
    String FAlternateName;
    TElPDFObject FAnnotObject;
    int FRequiredConstraints;
    String FRequiredFilter;
    /**
     * Created in the constructor and released in Destroy, so the list is non-null between those
     * two calls.
     */
    TElStringList FRequiredSubfilters;
    int[] FRequiredDigestAlgorithms;
    TElStringList FRequiredReasons;
    String FTSPURL;
    boolean FTimestampRequired;
    TElStringList FLegalAttestations;
    boolean FAddRevInfo;
    int FHeight;
    int FWidth;
    int FOffsetX;
    int FOffsetY;
    int FPage;
    boolean FInvisible;
    /**
     * Defaults to 255, the only non-zero numeric default set by the constructor; the other short
     * field starts at 0.
     */
    short FRequiredLockAction;
    TElStringList FRequiredLockFields;
    short FRequiredAllowedChanges;
    /**
     * Getters assign a default to result and then overwrite it with the field, so the default
     * never reaches the caller.
     */
    public String getFieldName()
    {
        String result = "";
        result = FFieldName;
        return result;
    
    }

    public int getFieldFlags()
    {
        int result = 0;
        result = FFieldFlags;
        return result;
    
    }

    public String getMappingName()
    {
        String result = "";
        result = FMappingName;
        return result;
    
    }

    public String getAlternateName()
    {
        String result = "";
        result = FAlternateName;
        return result;
    
    }

    public int getRequiredConstraints()
    {
        int result = 0;
        result = FRequiredConstraints;
        return result;
    
    }

    public String getRequiredFilter()
    {
        String result = "";
        result = FRequiredFilter;
        return result;
    
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes are seen by this object;
     * after Destroy the field holds whatever freeAndNil left in it.
     */
    public TElStringList getRequiredSubfilters()
    {
        TElStringList result = null;
        result = FRequiredSubfilters;
        return result;
    
    }

    /**
     * The empty array created first is discarded; the caller gets the stored array, and writing
     * into it changes this object's digest list.
     */
    public int[] getRequiredDigestAlgorithms()
    {
        int[] result = new int[0];
        result = FRequiredDigestAlgorithms;
        return result;
    
    }

    public TElStringList getRequiredReasons()
    {
        TElStringList result = null;
        result = FRequiredReasons;
        return result;
    
    }

    /**
     * Returns 255 unless other code in the package has assigned the field since construction.
     */
    public short getRequiredLockAction()
    {
        short result = 0;
        result = FRequiredLockAction;
        return result;
    
    }

    public TElStringList getRequiredLockFields()
    {
        TElStringList result = null;
        result = FRequiredLockFields;
        return result;
    
    }

    public short getRequiredAllowedChanges()
    {
        short result = 0;
        result = FRequiredAllowedChanges;
        return result;
    
    }

    public String getTSPURL()
    {
        String result = "";
        result = FTSPURL;
        return result;
    
    }

    public boolean getTimestampRequired()
    {
        boolean result = false;
        result = FTimestampRequired;
        return result;
    
    }

    public TElStringList getLegalAttestations()
    {
        TElStringList result = null;
        result = FLegalAttestations;
        return result;
    
    }

    public boolean getAddRevInfo()
    {
        boolean result = false;
        result = FAddRevInfo;
        return result;
    
    }

    public int getHeight()
    {
        int result = 0;
        result = FHeight;
        return result;
    
    }

    public int getWidth()
    {
        int result = 0;
        result = FWidth;
        return result;
    
    }

    public int getOffsetX()
    {
        int result = 0;
        result = FOffsetX;
        return result;
    
    }

    public int getOffsetY()
    {
        int result = 0;
        result = FOffsetY;
        return result;
    
    }

    public int getPage()
    {
        int result = 0;
        result = FPage;
        return result;
    
    }

    public boolean getInvisible()
    {
        boolean result = false;
        result = FInvisible;
        return result;
    
    }

    /**
     * Releases the four owned lists, then the five strings, then the digest array, and calls the
     * base Destroy last so this class's cleanup runs before the base teardown.
     */
    @Override
    public void Destroy()
    {
        // Each field is wrapped in a one-element array so freeAndNil can replace the reference,
        // and the field is read back from the array afterwards.
        Object freeAndNilLocal1[] = {FRequiredSubfilters};
        SBUtils.freeAndNil(freeAndNilLocal1);
        this.FRequiredSubfilters = (TElStringList) freeAndNilLocal1[0];
        Object freeAndNilLocal2[] = {FRequiredReasons};
        SBUtils.freeAndNil(freeAndNilLocal2);
        this.FRequiredReasons = (TElStringList) freeAndNilLocal2[0];
        Object freeAndNilLocal3[] = {FLegalAttestations};
        SBUtils.freeAndNil(freeAndNilLocal3);
        this.FLegalAttestations = (TElStringList) freeAndNilLocal3[0];
        Object freeAndNilLocal4[] = {FRequiredLockFields};
        SBUtils.freeAndNil(freeAndNilLocal4);
        this.FRequiredLockFields = (TElStringList) freeAndNilLocal4[0];
        // Each string goes through the same round trip: the array is initialised, loaded with the
        // field, passed to releaseString, and its slot is copied back into the field.
        String tmpString1[] = new String[1];
        system.fpc_initialize_array_unicodestring(tmpString1,0);
        tmpString1[0]=FFieldName;
        SBUtils.releaseString(tmpString1);
        FFieldName=tmpString1[0];
        String tmpString2[] = new String[1];
        system.fpc_initialize_array_unicodestring(tmpString2,0);
        tmpString2[0]=FMappingName;
        SBUtils.releaseString(tmpString2);
        FMappingName=tmpString2[0];
        String tmpString3[] = new String[1];
        system.fpc_initialize_array_unicodestring(tmpString3,0);
        tmpString3[0]=FAlternateName;
        SBUtils.releaseString(tmpString3);
        FAlternateName=tmpString3[0];
        String tmpString4[] = new String[1];
        system.fpc_initialize_array_unicodestring(tmpString4,0);
        tmpString4[0]=FRequiredFilter;
        SBUtils.releaseString(tmpString4);
        FRequiredFilter=tmpString4[0];
        String tmpString5[] = new String[1];
        system.fpc_initialize_array_unicodestring(tmpString5,0);
        tmpString5[0]=FTSPURL;
        SBUtils.releaseString(tmpString5);
        FTSPURL=tmpString5[0];
        // The digest array is handled the same way, through releaseArray and a one-element holder.
        int tmpArray6[][] = new int[1][];
        system.fpc_initialize_array_dynarr(tmpArray6,0);
        tmpArray6[0]=FRequiredDigestAlgorithms;
        SBUtils.releaseArray(tmpArray6);
        FRequiredDigestAlgorithms=tmpArray6[0];
        super.Destroy(); // TObject

    }

    /**
     * Gives each field a known start: empty strings, zero sizes and offsets, false flags, new
     * empty lists, and a lock action of 255.
     */
    public TElPDFSignatureInfo()
    {
        super();
        
        FFieldName = SBStrUtils.EmptyString; 
        FFieldFlags = 0;
        FMappingName = SBStrUtils.EmptyString; 
        FAlternateName = SBStrUtils.EmptyString; 
        FRequiredConstraints = 0; 
        FRequiredFilter = SBStrUtils.EmptyString; 
        // The lists created here are owned by this object and released in Destroy.
        FRequiredSubfilters = new TElStringList(); 
        // The digest field is still null at this point; setLength on the holder produces a
        // zero-length array, which is then stored, so the getter does not return null after
        // construction.
        int tmpArray1[][] = new int[1][];
        system.fpc_initialize_array_dynarr(tmpArray1,0);
        tmpArray1[0]=FRequiredDigestAlgorithms;
        SBUtils.setLength(tmpArray1,0);
        FRequiredDigestAlgorithms=tmpArray1[0];
        FRequiredReasons = new TElStringList();
        FTSPURL = SBStrUtils.EmptyString; 
        FTimestampRequired = false;
        FLegalAttestations = new TElStringList();
        FAddRevInfo = false;
        FHeight = 0;
        FWidth = 0;
        FOffsetX = 0;
        FOffsetY = 0;
        FPage = 0;
        FInvisible = false;
        FRequiredLockAction = 255;
        FRequiredLockFields = new TElStringList();
        FRequiredAllowedChanges = 0;
    }

}
