/*
 * Models a photo: load copies camera, exposure, size, picture, time, location and image data from
 * a JSON object over the inherited fields. assign and clone_2 copy one photo into another, clear
 * returns every field to its constructor value, and Destroy releases the strings and the images
 * object before the inherited teardown. The TElOneDrivePhotoImages object is created once in the
 * constructor, and load, assign and clear all work on that same instance instead of replacing it.
 * Static create builds a photo through the create__fpcvirtualclassmethod__ method reached from a
 * passed class reference.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonArray;
import ObnoRix.Base.TElJsonObject;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * A photo object.
 */
public class TElOneDrivePhoto extends TElOneDriveTaggedObject
{
    protected double FAltitude;
    protected String FCameraMaker;
    protected String FCameraModel;
    protected double FExposureDenominator;
    protected double FExposureNumerator;
    protected double FFocalLength;
    protected double FFocalRatio;
    protected int FHeight;
    /**
     * Owned by this photo: created in the constructor, filled or emptied in place, and freed in
     * Destroy.
     */
    protected TElOneDrivePhotoImages FImages;
    protected double FLatitude;
    protected double FLongitude;
    protected String FPicture;
    protected Date FWhenTaken;
    protected int FWidth;
    
    /**
     * Each getter receives the current field as its default, so a key absent from Data leaves that
     * field unchanged. A photo first loaded with "height" 600 keeps 600 after a later update that
     * omits "height".
     */
    protected void load(TElJsonObject Data, boolean Update)
    {
        super.load(Data, Update);
        FCameraMaker = Data.getStringValue("camera_make", FCameraMaker);
        FCameraModel = Data.getStringValue("camera_model", FCameraModel);
        FExposureDenominator = Data.getDoubleValue("exposure_denominator", FExposureDenominator);
        FExposureNumerator = Data.getDoubleValue("exposure_numerator", FExposureNumerator);
        FFocalLength = Data.getDoubleValue("focal_length", FFocalLength);
        FFocalRatio = Data.getDoubleValue("focal_ratio", FFocalRatio);
        // getIntegerValue yields a long, and the cast to int keeps only the low 32 bits of a value
        // outside the int range.
        FHeight = (int)Data.getIntegerValue("height", (long)FHeight);
        FPicture = Data.getStringValue("picture", FPicture);
        FWidth = (int)Data.getIntegerValue("width", (long)FWidth);
        // An empty or missing "when_taken" skips parsing entirely, so FWhenTaken keeps its earlier
        // value instead of being overwritten.
        String S = Data.getStringValue("when_taken", SBStrUtils.EmptyString);
        if (!SBStrUtils.stringIsEmpty(S))
        {
            Date date[] = new Date[1];
            // The parse result is not checked; whatever the call leaves in date[0] becomes
            // FWhenTaken.
            SBOneDriveDataStorage.tryOneDriveStrToDateTime(S, date);
            FWhenTaken = date[0];
            
        }
        
        // Altitude, latitude and longitude are read only from the nested "location" object.
        // Without that object, or for a key missing inside it, the previous coordinates stay.
        TElJsonObject Obj = Data.getObjectIfExists("location");
        if (Obj != null)
        {
            FAltitude = Obj.getDoubleValue("altitude", FAltitude);
            FLatitude = Obj.getDoubleValue("latitude", FLatitude);
            FLongitude = Obj.getDoubleValue("longitude", FLongitude);
        }
        
        TElJsonArray Arr = Data.getArrayIfExists("images");
        if (Arr != null)
        {
            // The array is loaded into the existing images object rather than a new one, so
            // references obtained from getImages keep seeing this photo's images.
            FImages.load(Arr);
        }
        
    }
    
    public TElOneDrivePhoto(TElOneDriveDataStorage Storage)
    {
        super(Storage);
        // Sets the type string to "photo" after the inherited constructor runs. Every other field
        // gets a zero, empty string or empty date start value, which clear later restores.
        FType = "photo";
        FAltitude = 0;
        FCameraMaker = SBStrUtils.EmptyString;
        FCameraModel = SBStrUtils.EmptyString;
        FExposureDenominator = 0;
        FExposureNumerator = 0;
        FFocalLength = 0;
        FFocalRatio = 0;
        FHeight = 0;
        FImages = new TElOneDrivePhotoImages();
        FLatitude = 0;
        FLongitude = 0;
        FPicture = SBStrUtils.EmptyString;
        FWhenTaken = SBUtils.emptyDateTime();
        FWidth = 0;
    }
    
    /**
     * Each string is handed to SBUtils.releaseString through a one-element array and read back, so
     * the field takes whatever the call leaves in the slot. FImages is freed the same way through
     * freeAndNil. The inherited Destroy runs only after these fields are released.
     */
    public void Destroy()
    {
        String[] strs = new String[1];
        system.fpc_initialize_array_unicodestring(strs, 0);
        strs[0] = FCameraMaker;
        SBUtils.releaseString(strs);
        FCameraMaker = strs[0];
        system.fpc_initialize_array_unicodestring(strs, 0);
        strs[0] = FCameraModel;
        SBUtils.releaseString(strs);
        FCameraModel = strs[0];
        system.fpc_initialize_array_unicodestring(strs, 0);
        strs[0] = FPicture;
        SBUtils.releaseString(strs);
        FPicture = strs[0];
        Object[] objs = new Object[1];
        objs[0] = FImages;
        SBUtils.freeAndNil(objs);
        FImages = (TElOneDrivePhotoImages)objs[0];
        super.Destroy();
    }
    
    public void assign(TElCustomDataStorageObject Source)
    {
        // assignError is called for any Source that is not a TElOneDrivePhoto, before anything is
        // copied.
        if (!(Source instanceof TElOneDrivePhoto))
        {
            assignError(Source, this);
        }
        
        super.assign(Source);
        // Images are copied into this photo's own object instead of sharing the source's.
        // FWhenTaken goes through SBUtils.dateTimeClone, while the other fields are plain
        // assignments.
        FImages.assign(((TElOneDrivePhoto) Source).FImages);
        FAltitude = ((TElOneDrivePhoto) Source).FAltitude;
        FCameraMaker = ((TElOneDrivePhoto) Source).FCameraMaker;
        FCameraModel = ((TElOneDrivePhoto) Source).FCameraModel;
        FExposureDenominator = ((TElOneDrivePhoto) Source).FExposureDenominator;
        FExposureNumerator = ((TElOneDrivePhoto) Source).FExposureNumerator;
        FFocalLength = ((TElOneDrivePhoto) Source).FFocalLength;
        FFocalRatio = ((TElOneDrivePhoto) Source).FFocalRatio;
        FHeight = ((TElOneDrivePhoto) Source).FHeight;
        FLatitude = ((TElOneDrivePhoto) Source).FLatitude;
        FLongitude = ((TElOneDrivePhoto) Source).FLongitude;
        FPicture = ((TElOneDrivePhoto) Source).FPicture;
        FWhenTaken = SBUtils.dateTimeClone(((TElOneDrivePhoto) Source).FWhenTaken);
        FWidth = ((TElOneDrivePhoto) Source).FWidth;
    }
    
    public void clear()
    {
        super.clear();
        // The images object is emptied rather than replaced, so earlier getImages references stay
        // tied to this photo.
        FImages.clear();
        FAltitude = 0;
        FCameraMaker = SBStrUtils.EmptyString;
        FCameraModel = SBStrUtils.EmptyString;
        FExposureDenominator = 0;
        FExposureNumerator = 0;
        FFocalLength = 0;
        FFocalRatio = 0;
        FHeight = 0;
        FLatitude = 0;
        FLongitude = 0;
        FPicture = SBStrUtils.EmptyString;
        FWhenTaken = SBUtils.emptyDateTime();
        FWidth = 0;
    }
    
    public TElCustomDataStorageObject clone_2()
    {
        TElCustomDataStorageObject result = null;
        
        // The clone shares the storage reference with this photo and gets every field through
        // assign, with the images copied into its own object.
        result = new TElOneDrivePhoto(FStorage);
        result.assign(this);
        return result;
    }
    
    /**
     * Altitude where the photo was taken.
     */
    public double getAltitude()
    {
        double result = 0;
        
        result = FAltitude;
        return result;
    }
    
    /**
     * The make of the camera used to take the photo.
     */
    public String getCameraMaker()
    {
        String result = "";
        
        result = FCameraMaker;
        return result;
    }
    
    /**
     * The model of the camera used to take the photo.
     */
    public String getCameraModel()
    {
        String result = "";
        
        result = FCameraModel;
        return result;
    }
    
    /**
     * The denominator of the exposure of the photo.
     */
    public double getExposureDenominator()
    {
        double result = 0;
        
        result = FExposureDenominator;
        return result;
    }
    
    /**
     * The numerator of the exposure of the photo.
     */
    public double getExposureNumerator()
    {
        double result = 0;
        
        result = FExposureNumerator;
        return result;
    }
    
    /**
     * The focal length of the camera used to take the photo.
     */
    public double getFocalLength()
    {
        double result = 0;
        
        result = FFocalLength;
        return result;
    }
    
    /**
     * The focal ratio of the camera used to take the photo.
     */
    public double getFocalRatio()
    {
        double result = 0;
        
        result = FFocalRatio;
        return result;
    }
    
    /**
     * The height of the photo.
     */
    public int getHeight()
    {
        int result = 0;
        
        result = FHeight;
        return result;
    }
    
    /**
     * Different versions of the photo.
     */
    public TElOneDrivePhotoImages getImages()
    {
        // Returns the owned object itself, so changes made through it show in this photo, and it
        // must not be used after Destroy.
        TElOneDrivePhotoImages result = null;
        
        result = FImages;
        return result;
    }
    
    /**
     * Latitude where the photo was taken.
     */
    public double getLatitude()
    {
        double result = 0;
        
        result = FLatitude;
        return result;
    }
    
    /**
     * Longitude where the photo was taken.
     */
    public double getLongitude()
    {
        double result = 0;
        
        result = FLongitude;
        return result;
    }
    
    /**
     * A thumbnail view of the photo.
     */
    public String getPicture()
    {
        String result = "";
        
        result = FPicture;
        return result;
    }
    
    /**
     * Time when the photo was taken.
     */
    public Date getWhenTaken()
    {
        Date result = null;
        
        result = FWhenTaken;
        return result;
    }
    
    /**
     * The width of the photo.
     */
    public int getWidth()
    {
        int result = 0;
        
        result = FWidth;
        return result;
    }
    
    public static TElOneDrivePhoto create__fpcvirtualclassmethod__(Class fpcvirtselfclass, TElOneDriveDataStorage Storage)
    {
        TElOneDrivePhoto result = null;
        
        result = new TElOneDrivePhoto(Storage);
        return result;
    }
    
    private final static class VirtualClassMethodPv extends FpcBaseProcVarType
    {
        public VirtualClassMethodPv(Object inst, String methodName, Class ... argclss)
        {
            super(inst, methodName, argclss);
        }
        
        public VirtualClassMethodPv(TMethod meth)
        {
            super(meth);
        }
        
        public VirtualClassMethodPv()
        {
            super();
        }
        
        public final TElOneDrivePhoto invoke(TElOneDriveDataStorage Storage)
        {
            TElOneDrivePhoto result = null;
            
            result = (TElOneDrivePhoto)this.invokeObjectFunc(new Object[] { Storage });
            return result;
        }
    }
    
    public static TElOneDrivePhoto create(Class fpcvirtselfclass, TElOneDriveDataStorage Storage)
    {
        TElOneDrivePhoto result = null;
        
        // pv receives a deep copy of a callable bound to fpcvirtselfclass, the method name and the
        // parameter types Class and TElOneDriveDataStorage. invoke then calls it with Storage and
        // casts the result to TElOneDrivePhoto.
        final VirtualClassMethodPv pv = new VirtualClassMethodPv();
        new VirtualClassMethodPv(fpcvirtselfclass, "create__fpcvirtualclassmethod__", Class.class, TElOneDriveDataStorage.class).fpcDeepCopy(pv);
        result = pv.invoke(Storage);
        return result;
    }
    
    public TElOneDrivePhoto()
    {
        
    }
}
