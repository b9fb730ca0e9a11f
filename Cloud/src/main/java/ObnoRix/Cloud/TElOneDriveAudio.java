/*
 * An audio file object bound to a TElOneDriveDataStorage, adding album, album artist, artist,
 * duration, genre, picture and title to the file fields. load reads these from a JSON object. The
 * setters for album, album artist, artist, genre and title send one property to the storage
 * through setProperty, then reload the field from that same JSON. Duration and picture have no
 * setter and change only through load, assign and clear.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOneDriveAudio extends TElOneDriveFile 
{
   protected String FAlbum;

   protected String FAlbumArtist;

   protected String FArtist;

   /**
    * Read as an integer from the "duration" key, and 0 until loaded.
    */
   protected long FDuration;

   protected String FGenre;

   protected String FPicture;

   protected String FTitle;

   protected  /*override*/ void load(TElJsonObject Data, boolean AReload)
   {
      // Each current value serves as the default, so keys missing from Data keep the value already
      // held; setProperty relies on this when it passes a JSON with a single key.
      super.load(Data, AReload);
      FAlbum = Data.getStringValue("album", FAlbum);
      FAlbumArtist = Data.getStringValue("album_artist", FAlbumArtist);
      FArtist = Data.getStringValue("artist", FArtist);
      FDuration = Data.getIntegerValue("duration", FDuration);
      FGenre = Data.getStringValue("genre", FGenre);
      FPicture = Data.getStringValue("picture", FPicture);
      FTitle = Data.getStringValue("title", FTitle);
   }

   public final void setAlbum(String Value)
   {
      // Unchanged values are skipped, so no storage call is made.
      if ( !SBStrUtils.stringEquals(FAlbum, Value) )
         setProperty("album", Value);
   }

   public final void setAlbumArtist(String Value)
   {
      if ( !SBStrUtils.stringEquals(FAlbumArtist, Value) )
         setProperty("album_artist", Value);
   }

   public final void setArtist(String Value)
   {
      if ( !SBStrUtils.stringEquals(FArtist, Value) )
         setProperty("artist", Value);
   }

   public final void setGenre(String Value)
   {
      if ( !SBStrUtils.stringEquals(FGenre, Value) )
         setProperty("genre", Value);
   }

   public final void setTitle(String Value)
   {
      if ( !SBStrUtils.stringEquals(FTitle, Value) )
         setProperty("title", Value);
   }

   /**
    * The field changes only after setObjectProperties returns; if that call throws, load is
    * skipped and the finally block still frees Json.
    */
   protected final void setProperty(String Name, String Value)
   {
      TElJsonObject Json = null;
      Json = new TElJsonObject();
      try 
      {
         Json.setStringValue(Name, Value);
         getStorage().setObjectProperties(this, Json);
         // The JSON holds a single key, so the other fields keep their current values.
         load(Json, true);
      }
      finally
      {
         Object[] oa = new Object[1];
         oa[0] = Json;
         SBUtils.freeAndNil(oa);
         Json = (TElJsonObject)(oa[0]);
      }
   }

   public TElOneDriveAudio(TElOneDriveDataStorage AStorage)
   {
      super(AStorage);
      // Marks the inherited type as audio; every audio field starts empty and the duration starts
      // at 0.
      FType = "audio";
      FAlbum = SBStrUtils.EmptyString;
      FAlbumArtist = SBStrUtils.EmptyString;
      FArtist = SBStrUtils.EmptyString;
      FDuration = 0L;
      FGenre = SBStrUtils.EmptyString;
      FPicture = SBStrUtils.EmptyString;
      FTitle = SBStrUtils.EmptyString;
   }

   public  /*override*/ void Destroy()
   {
      // One array slot is reused to pass each field to releaseString, which works through the
      // array, and whatever it leaves there is written back to the field before the next one.
      String[] sa = new String[1];
      sa[0] = FAlbum;
      SBUtils.releaseString(sa);
      FAlbum = sa[0];
      sa[0] = FAlbumArtist;
      SBUtils.releaseString(sa);
      FAlbumArtist = sa[0];
      sa[0] = FArtist;
      SBUtils.releaseString(sa);
      FArtist = sa[0];
      sa[0] = FGenre;
      SBUtils.releaseString(sa);
      FGenre = sa[0];
      sa[0] = FPicture;
      SBUtils.releaseString(sa);
      FPicture = sa[0];
      sa[0] = FTitle;
      SBUtils.releaseString(sa);
      FTitle = sa[0];
      super.Destroy();
   }

   public  /*override*/ void assign(TElCustomDataStorageObject Source)
   {
      // Sources of another type go to assignError before any cast.
      if ( ! (Source instanceof TElOneDriveAudio) )
         assignError(Source, this);
      // Inherited fields are copied first, then each audio field.
      super.assign(Source);
      FAlbum = ((TElOneDriveAudio)(Source)).FAlbum;
      FAlbumArtist = ((TElOneDriveAudio)(Source)).FAlbumArtist;
      FArtist = ((TElOneDriveAudio)(Source)).FArtist;
      FDuration = ((TElOneDriveAudio)(Source)).FDuration;
      FGenre = ((TElOneDriveAudio)(Source)).FGenre;
      FPicture = ((TElOneDriveAudio)(Source)).FPicture;
      FTitle = ((TElOneDriveAudio)(Source)).FTitle;
   }

   public  /*override*/ void clear()
   {
      super.clear();
      // After the inherited state is cleared, the audio fields are reset the same way Destroy
      // releases them.
      FDuration = 0L;
      String[] sa = new String[1];
      sa[0] = FAlbum;
      SBUtils.releaseString(sa);
      FAlbum = sa[0];
      sa[0] = FAlbumArtist;
      SBUtils.releaseString(sa);
      FAlbumArtist = sa[0];
      sa[0] = FArtist;
      SBUtils.releaseString(sa);
      FArtist = sa[0];
      sa[0] = FGenre;
      SBUtils.releaseString(sa);
      FGenre = sa[0];
      sa[0] = FPicture;
      SBUtils.releaseString(sa);
      FPicture = sa[0];
      sa[0] = FTitle;
      SBUtils.releaseString(sa);
      FTitle = sa[0];
   }

   public  /*override*/ TElCustomDataStorageObject clone_2()
   {
      TElCustomDataStorageObject result = null;
      TElCustomDataStorageObject Obj = null;
      // A new audio object on the same storage receives this object's state through assign, so the
      // copy keeps the audio type.
      Obj = new TElOneDriveAudio(this.FStorage);
      Obj.assign(this);
      result = Obj;
      return result;
   }

   public String getAlbum()
   {
      String result = "";
      result = FAlbum;
      return result;
   }

   public String getAlbumArtist()
   {
      String result = "";
      result = FAlbumArtist;
      return result;
   }

   public String getArtist()
   {
      String result = "";
      result = FArtist;
      return result;
   }

   public long getDuration()
   {
      long result = 0L;
      result = FDuration;
      return result;
   }

   public String getGenre()
   {
      String result = "";
      result = FGenre;
      return result;
   }

   /**
    * Filled only from the "picture" key by load, or copied by assign.
    */
   public String getPicture()
   {
      String result = "";
      result = FPicture;
      return result;
   }

   public String getTitle()
   {
      String result = "";
      result = FTitle;
      return result;
   }

   public TElOneDriveAudio()
   {
      super();
   }

   // Looked up by name in create.
   public static TElOneDriveAudio create__fpcvirtualclassmethod__(Class cls, TElOneDriveDataStorage AStorage)
   {
      TElOneDriveAudio result = new TElOneDriveAudio(AStorage);
      return result;
   }

   /**
    * Reflective wrapper whose invoke casts the called method's result to TElOneDriveAudio.
    */
   private static final class ClassMethodProcVar extends FpcBaseProcVarType{
	   public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
       {
           super(inst, methodName, argTypes);
       }
       public ClassMethodProcVar(TMethod meth)
       {
           super(meth);
       }
       public ClassMethodProcVar()
       {
           super();
       }
       public final TElOneDriveAudio invoke(TElOneDriveDataStorage AStorage){
           TElOneDriveAudio result = null;
           result     = (TElOneDriveAudio)invokeObjectFunc(new Object[]{AStorage});
           return result;
       }
   }

	
   public static TElOneDriveAudio create(Class cls,TElOneDriveDataStorage AStorage)
   {
      ClassMethodProcVar procVar = new ClassMethodProcVar();
      // create__fpcvirtualclassmethod__ is looked up on cls by the parameter types Class and
      // TElOneDriveDataStorage, copied into procVar, and then invoked with AStorage.
      ClassMethodProcVar tmp = new ClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class,TElOneDriveDataStorage.class});
      tmp.fpcDeepCopy(procVar);
      return procVar.invoke(AStorage);
   }

}
