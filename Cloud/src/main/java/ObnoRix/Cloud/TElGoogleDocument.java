/*
 * Extends a Google Drive file with an embed link read from the JSON key "embedLink". load lets the
 * base class parse its fields first and then overlays the link; assign and clone_2 copy the link,
 * while clear and Destroy reset it. create finds a per-class factory by method name on the given
 * Class, so passing a subclass's Class runs that subclass's create__fpcvirtualclassmethod__.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElGoogleDocument extends TElGoogleDriveCustomFile
{
	protected String FEmbedLink;

	@Override
	protected void load(TElJsonObject Data, boolean Update)
	{
		super.load(Data, Update);

		// If "embedLink" is absent, the current link is kept. This matters when Update is true and
		// only some fields arrive.
		FEmbedLink = Data.getStringValue("embedLink", FEmbedLink);
	}

	public TElGoogleDocument(TElGoogleDriveDataStorage AStorage)
	{
		super(AStorage);
		FEmbedLink = SBStrUtils.EmptyString;
	}

	@Override
	public void Destroy()
	{
		// The one-element holder lets releaseString replace the reference, and the result is
		// written back into the field.
		String[] EmbedLinkHolder = new String[] { FEmbedLink };
		SBUtils.releaseString(EmbedLinkHolder);
		FEmbedLink = EmbedLinkHolder[0];
		super.Destroy();
	}

	@Override
	public void assign(TElCustomDataStorageObject Source)
	{
		super.assign(Source);

		// The link is copied only when Source is also a document. Other file kinds pass through
		// the base assign alone, and the current link stays.
		if (Source instanceof TElGoogleDocument)
		{
			FEmbedLink = ((TElGoogleDocument)Source).FEmbedLink;
		}
	}

	@Override
	public void clear()
	{
		FEmbedLink = SBStrUtils.EmptyString;
		super.clear();
	}

	@Override
	public TElCustomDataStorageObject clone_2()
	{
		Object o = null;
		// The copy shares this object's storage. assign then fills in the base fields and, through
		// the instanceof branch, the embed link.
		TElCustomDataStorageObject result = new TElGoogleDocument(super.FStorage);
		result.assign(this);
		return result;
	}

	public String getEmbedLink()
	{
		String result = "";
		result = FEmbedLink;
		return result;
	}
	
	public TElGoogleDocument()
	{
		super();
	}
	
	//#fpcvirtualclassmethod create
	// Arguments: (AStorage:TElGoogleDriveDataStorage)
	// Result   : TElGoogleDocument
	public static TElGoogleDocument create__fpcvirtualclassmethod__(Class c, TElGoogleDriveDataStorage AStorage)
	{
		Object o = null;
		TElGoogleDocument result = new TElGoogleDocument(AStorage);
		return result;
	}

	// Dispatches to the create__fpcvirtualclassmethod__ implementation of the given class
	public static TElGoogleDocument create(Class c, TElGoogleDriveDataStorage AStorage)
	{
		VirtualClassMethodProcVar __pv = new VirtualClassMethodProcVar();
		Object o = null;
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = TElGoogleDriveDataStorage.class;
		(new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(__pv);
		TElGoogleDocument result = __pv.invoke(AStorage);
		return result;
	}
	  
	  private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
	  {
	    public VirtualClassMethodProcVar(Object o, String m, Class[] p)
	    {
	      super(o, m, p);
	    }

	    public VirtualClassMethodProcVar(TMethod p)
	    {
	      super(p);
	    }

	    public VirtualClassMethodProcVar()
	    {
	    }
	    
	    /**
	     * Wraps AStorage in an argument array, runs the bound method and casts its result to
	     * TElGoogleDocument.
	     */
	    public final TElGoogleDocument invoke(TElGoogleDriveDataStorage AStorage)
	    {
	      TElGoogleDocument result = null;
	      Object[] __params = new Object[]{AStorage}; 
	      result = (TElGoogleDocument)invokeObjectFunc(__params);
	      return result;
	    }
	  }
}
