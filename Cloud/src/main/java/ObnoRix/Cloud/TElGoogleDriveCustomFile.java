/*
 * Adds only constructors to the Drive storage object base class and a reflective factory. create
 * binds, by name and argument types, the static method that news up this class, then invokes that
 * binding with the storage.
 */
package ObnoRix.Cloud;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElGoogleDriveCustomFile extends TElGoogleDriveDataStorageObject{



public TElGoogleDriveCustomFile(TElGoogleDriveDataStorage AStorage){
    super(AStorage);
}

public TElGoogleDriveCustomFile() {}

	/**
	 * Wraps a method binding; invoke packs the storage into a one-element argument array and casts
	 * the returned object.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType {
		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
	
		public VirtualClassMethodPv(TMethod meth) {
			super(meth);
		}
	
		public VirtualClassMethodPv() {
		}
	
		public final TElGoogleDriveCustomFile invoke(TElGoogleDriveDataStorage AStorage) {
			TElGoogleDriveCustomFile result = null;
			Object[] argHolder = new Object[1];
			argHolder[0] = AStorage;
			result = (TElGoogleDriveCustomFile)invokeObjectFunc(argHolder);
			return result;
		}
	}
	
	/**
	 * cls is ignored; this method always builds a plain TElGoogleDriveCustomFile.
	 */
	public static TElGoogleDriveCustomFile create__fpcvirtualclassmethod__(java.lang.Class cls, TElGoogleDriveDataStorage AStorage) {
	    TElGoogleDriveCustomFile result = null;
	    TElGoogleDriveDataStorageObject inst = null;
	    result = new TElGoogleDriveCustomFile(AStorage);
	    return result;
	}
    public static TElGoogleDriveCustomFile create(java.lang.Class cls,  TElGoogleDriveDataStorage AStorage) {
        VirtualClassMethodPv pv = new VirtualClassMethodPv();
        Object inst = null;
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = TElGoogleDriveDataStorage.class;
        // Builds a binding to the static method above and deep-copies it into pv, which then
        // performs the call.
        new VirtualClassMethodPv(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        TElGoogleDriveCustomFile res = pv.invoke(AStorage);
        return res;
    }

}
