/*
 * Represents a OneDrive video item, adding bitrate, duration, size and picture to the
 * tagged-object fields the superclass keeps, and sets the type to "video" on creation. load
 * extends the parent's JSON parsing, and assign and clone_2 copy these fields after the parent's.
 * clear resets them to zero or empty. create resolves the construction method by name on the class
 * it is given and calls it with the storage.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOneDriveVideo extends TElOneDriveTaggedObject {
	protected int FBitrate;
	protected long FDuration;
	protected int FHeight;
	protected String FPicture;
	protected int FWidth;
	
	/**
	 * Each value falls back to the field's current value, so keys absent from Data leave earlier
	 * values unchanged. Integers are narrowed to int for bitrate, height and width, so values
	 * above int range wrap.
	 */
	@Override
	protected void load( TElJsonObject Data, boolean Update )
	{
		super.load( Data, Update );
		FBitrate = (int)Data.getIntegerValue("bitrate", FBitrate);
		FDuration = Data.getIntegerValue("duration", FDuration);
		FHeight = (int)Data.getIntegerValue("height", FHeight);
		FPicture = Data.getStringValue("picture", FPicture);
		FWidth = (int)Data.getIntegerValue("width", FWidth);
	}

	
	public TElOneDriveVideo( TElOneDriveDataStorage Storage )
	{
		super(Storage);
		// Set after the parent constructor, replacing any type value the parent stored.
		FType = "video";
		FBitrate = 0;
		FDuration = 0L;
		FHeight = 0;
		FPicture = SBStrUtils.EmptyString;
		FWidth = 0;
	}

	@Override
	public void Destroy()
	{
		// releaseString takes an array so it can replace the reference. The result is written back
		// to FPicture before the parent's Destroy runs.
		String[] alias = new String[]{ FPicture };
		SBUtils.releaseString( alias );
		FPicture = alias[0];
		super.Destroy(  );
	}

	@Override
	public void assign( TElCustomDataStorageObject Source )
	{
		// Anything that is not a video, null included, goes to assignError before any field is
		// touched.
		if (!(Source instanceof TElOneDriveVideo))		
			assignError(Source, this);
		
		super.assign( Source );
		FBitrate = ((TElOneDriveVideo)Source).FBitrate;
		FDuration = ((TElOneDriveVideo)Source).FDuration;
		FHeight = ((TElOneDriveVideo)Source).FHeight;
		FPicture = ((TElOneDriveVideo)Source).FPicture;
		FWidth = ((TElOneDriveVideo)Source).FWidth;
	}

	@Override
	public void clear(  )
	{
		super.clear( );
		FBitrate = 0;
		FDuration = 0L;
		FHeight = 0;
		FPicture = SBStrUtils.EmptyString;
		FWidth = 0;
	}

	@Override
	public TElCustomDataStorageObject clone_2()
	{
		TElCustomDataStorageObject result = null;
		// Built on the same storage, then filled by assign, which copies the parent's fields and
		// these.
		result = new TElOneDriveVideo(FStorage);
		result.assign( this );
		return result;
	}

	public int getBitrate(  ) { int result = 0;
		result = FBitrate;
		return result;
	}
	public long getDuration(  ) { long result = 0L;
		result = FDuration;
		return result;
	}
	public int getHeight(  ) { int result = 0;
		result = FHeight;
		return result;
	}
	public String getPicture(  ) { String result = "";
		result = FPicture;
		return result;
	}
	public int getWidth(  ) { int result = 0;
		result = FWidth;
		return result;
	}

	/**
	 * This no-argument form leaves the five video fields at their Java defaults, so FPicture is
	 * null rather than empty.
	 */
	public TElOneDriveVideo()
	{
		super();
	}

	/**
	 * The plain construction path that create looks up by name; c is not used.
	 */
	public static TElOneDriveVideo create__fpcvirtualclassmethod__( Class c, TElOneDriveDataStorage Storage )
	{
		TElOneDriveVideo result = null;
		result = new TElOneDriveVideo(Storage);
		return result;
	}

	// Looks up the creation method on the given class, so subclasses can supply their own
	public static TElOneDriveVideo create( Class c, TElOneDriveDataStorage Storage )
	{
		CreateProcVar pv = new CreateProcVar();
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = TElOneDriveDataStorage.class;
		// Binds the static method by name on c with a (Class, storage) signature and copies that
		// binding into pv.
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		TElOneDriveVideo result = pv.invoke(Storage);
		return result;
	}
	
	/**
	 * Wraps a method reference found by name and casts each invocation result back to a video.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar( Object inst, String methodName, Class[] argTypes )
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar( TMethod meth )
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		/**
		 * Packs the storage as the single argument and casts the returned object to
		 * TElOneDriveVideo.
		 */
		public final TElOneDriveVideo invoke( TElOneDriveDataStorage Storage )
		{
			TElOneDriveVideo result = null;
			Object[] args = new Object[1];
			args[0] = Storage;
			result = (TElOneDriveVideo) invokeObjectFunc(args);
			return result;
		}
	}
	
}
