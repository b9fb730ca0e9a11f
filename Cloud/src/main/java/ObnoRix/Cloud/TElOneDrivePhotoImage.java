/*
 * Holds one image entry of a photo: its height, width, source and type. load fills it from a JSON
 * object, while clear and the no-argument constructor set the same empty values. clone_2 gives a
 * separate object with equal fields, which the photo-image list uses when it copies itself.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElJsonObject;
import ObnoRix.Base.TSBBaseObject;

public class TElOneDrivePhotoImage extends TSBBaseObject 
{

	protected int FHeight;
 	protected String FSource;
 	protected String FType;
 	protected int FWidth;

	protected final void load(TElJsonObject Data)
	{
		// Absent keys give 0 for the sizes and an empty string for source and type; the long read
		// from JSON is narrowed to int.
		FHeight = (int) Data.getIntegerValue("height", 0L);
		FSource = Data.getStringValue("source", SBStrUtils.EmptyString);
		FType = Data.getStringValue("type", SBStrUtils.EmptyString);
		FWidth = (int) Data.getIntegerValue("width", 0L);
	}

	public final void clear()
	{
		FHeight = 0;
		FSource = SBStrUtils.EmptyString;
		FType = SBStrUtils.EmptyString;
		FWidth = 0;
	}

	public final TElOneDrivePhotoImage clone_2()
	{
		TElOneDrivePhotoImage result = null;
		result = new TElOneDrivePhotoImage() ;
		result.FHeight = FHeight;
		result.FSource = FSource;
		result.FType = FType;
		result.FWidth = FWidth;
		return result;
	}

	public int getHeight()
	{
		int result = 0;
		result = FHeight;
		return result;
	}

	public String getImageType()
	{
		String result = "";
		result = FType;
		return result;
	}

	public String getSource()
	{
		String result = "";
		result = FSource;
		return result;
	}

	public int getWidth()
	{
		int result = 0;
		result = FWidth;
		return result;
	}

	public TElOneDrivePhotoImage()
	{
		FHeight = 0;
		FSource = SBStrUtils.EmptyString;
		FType = SBStrUtils.EmptyString;
		FWidth = 0;
	}
}
