/*
 * An album object bound to a TElOneDriveDataStorage; it is a folder subclass with no state of its
 * own. clone_2 makes copies, and the static create builds new instances by calling
 * create__fpcvirtualclassmethod__ through a reflective procedure variable.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElOneDriveAlbum extends TElOneDriveFolder 
{

   /**
    * Builds a new album on the same storage and copies this one's state through assign, so the
    * copy keeps the album type.
    */
   public  /*override*/ TElCustomDataStorageObject clone_2()
   {
      TElCustomDataStorageObject result = null;
      TElCustomDataStorageObject Obj = null;
      Obj = new TElOneDriveAlbum(this.FStorage);
      Obj.assign(this);
      result = Obj;
      return result;
   }

   public TElOneDriveAlbum(TElOneDriveDataStorage Storage)
   {
      super(Storage);
   }

   public TElOneDriveAlbum()
   {
      super();
   }

   // Looked up by name in create.
   public static TElOneDriveAlbum create__fpcvirtualclassmethod__(Class cls, TElOneDriveDataStorage Storage)
   {
      TElOneDriveAlbum result = new TElOneDriveAlbum(Storage);
      return result;
   }

   /**
    * Wraps a method found by name and parameter types; invoke passes the arguments as an Object
    * array and casts the result.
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
       public final TElOneDriveAlbum invoke(TElOneDriveDataStorage Storage){
           TElOneDriveAlbum result = null;
           result     = (TElOneDriveAlbum)invokeObjectFunc(new Object[]{Storage});
           return result;
       }
   }

	
   public static TElOneDriveAlbum create(Class cls,TElOneDriveDataStorage Storage)
   {
      ClassMethodProcVar procVar = new ClassMethodProcVar();
      // The target is looked up on cls with parameter types Class and TElOneDriveDataStorage, then
      // copied into procVar by fpcDeepCopy before the call.
      ClassMethodProcVar tmp = new ClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class,TElOneDriveDataStorage.class});
      tmp.fpcDeepCopy(procVar);
      return procVar.invoke(Storage);
   }

}
