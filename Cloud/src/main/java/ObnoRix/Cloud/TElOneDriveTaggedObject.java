/*
 * Extends a OneDrive file with a tag collection that it creates in its constructor, owns and frees
 * in Destroy. load, assign and clear first run the file-level step and then apply the same step to
 * the tags, so tag data follows the file data it came with. The static create builds an instance
 * through a by-name method call on a class object.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOneDriveTaggedObject extends TElOneDriveFile 
{

	protected TElOneDriveTags FTags;

	@Override
	protected  void load(TElJsonObject Data, boolean Update)
	{
		super.load(Data, Update);
		// The same JSON object is passed on; from it the tag list reads only the tag count and
		// enabled flag, and it fetches the tags themselves later.
		FTags.load(Data);
	}

	public TElOneDriveTaggedObject(TElOneDriveDataStorage AStorage)
	{
		super(AStorage);
		FTags = new TElOneDriveTags(this) ;
	}

	@Override
	public void Destroy()
	{
		Object[] ref_FTags = new Object[1];
		ref_FTags[0] = FTags;
		SBUtils.freeAndNil(ref_FTags);
		FTags = (TElOneDriveTags) ref_FTags[0];
		super.Destroy();
	}

	@Override
	public void assign(TElCustomDataStorageObject Source)
	{
		super.assign(Source);
		// Tags are copied only from another tagged object; for other sources the current tags are
		// left as they are.
		if (Source instanceof TElOneDriveTaggedObject)
		{
			FTags.assign(((TElOneDriveTaggedObject) Source).FTags);
		}
	}

	@Override
	public void clear()
	{
		super.clear();
		FTags.clear();
	}

	public TElOneDriveTags getTags()
	{
		TElOneDriveTags result = null;
		result = FTags;
		return result;
	}

	public TElOneDriveTaggedObject()
	{
	}

	/**
	 * The type argument is not used; this builds a plain TElOneDriveTaggedObject bound to
	 * AStorage.
	 */
	public static TElOneDriveTaggedObject create__fpcvirtualclassmethod__(Class type, TElOneDriveDataStorage AStorage)
	{
		TElOneDriveTaggedObject result = null;
		result = new TElOneDriveTaggedObject(AStorage) ;
		return result;
	}

	// Dispatches by name to the virtual class constructor of the given class
	public static TElOneDriveTaggedObject create(Class type, TElOneDriveDataStorage AStorage)
	{
		CreateProcVar procVar = new CreateProcVar();
		Class[] argTypes = new Class[2];
		argTypes[0] = Class.class;
		argTypes[1] = TElOneDriveDataStorage.class;
		// The proc var is built for the method named create__fpcvirtualclassmethod__ on type, with
		// a Class and a storage parameter, and copied into procVar.
		new CreateProcVar(type, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(procVar);
		// The call's result is cast to TElOneDriveTaggedObject.
		TElOneDriveTaggedObject result = procVar.invoke(AStorage);
		return result;
	}

	private static final class CreateProcVar extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElOneDriveTaggedObject invoke(TElOneDriveDataStorage AStorage)
		{
			TElOneDriveTaggedObject result = null;
			Object[] args = new Object[1];
			args[0] = AStorage;
			result = (TElOneDriveTaggedObject) invokeObjectFunc(args);
			return result;
		}
	}
}
