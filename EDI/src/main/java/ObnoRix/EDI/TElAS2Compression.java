/*
 * Compression settings with no state of their own: each accessor override defers to
 * TElASSMIMECompression for the enabled flag, transfer encoding and level. Objects come from the
 * constructors or from create, which calls a factory looked up by name on a class given at run
 * time.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElAS2Compression extends TElASSMIMECompression {

    @Override
    public boolean getEnabled() {
        boolean result = false;
        result = super.getEnabled();
        return result;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public TSBASDataTransferEncoding getEncoding() {
        TSBASDataTransferEncoding result = TSBASDataTransferEncoding.dteBinary;
        result = super.getEncoding();
        return result;
    }

    @Override
    public void setEncoding(TSBASDataTransferEncoding encoding) {
        super.setEncoding(encoding);
    }

    @Override
    public int getLevel() {
        int result = 0;
        result = super.getLevel();
        return result;
    }

    @Override
    public void setLevel(int AValue) {
        super.setLevel(AValue);
    }

    public TElAS2Compression(TSBBaseObject AOwner) {
        super(AOwner);
    }

    public TElAS2Compression() {
    }

    /**
     * This is the factory that create looks up by name; it ignores c and always builds a
     * TElAS2Compression owned by AOwner.
     */
    public static TElAS2Compression create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner) {
        TElAS2Compression result = null;
        result = new TElAS2Compression(AOwner);
        return result;
    }

    /**
     * Binds a CreateProc to the method named create__fpcvirtualclassmethod__, with parameter types
     * Class and TSBBaseObject, on clazz, then calls it with AOwner. The object returned must be a
     * TElAS2Compression, or the cast in invoke fails.
     */
    public static TElAS2Compression create(Class clazz, TSBBaseObject AOwner) {
        CreateProc pv = new CreateProc();
        TElAS2Compression result = null;
        Class[] argTypes = new Class[2];
        Class[] argTypesRef = argTypes;
        argTypesRef[0] = Class.class;
        argTypesRef[1] = TSBBaseObject.class;
        new CreateProc(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(AOwner);
        return result;
    }

    /**
     * Method-reference holder whose invoke passes AOwner as the only argument and casts the
     * result.
     */
    private static final class CreateProc extends FpcBaseProcVarType {
        public CreateProc(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProc(TMethod meth) {
            super(meth);
        }

        public CreateProc() {
        }

        public final TElAS2Compression invoke(TSBBaseObject AOwner) {
            TElAS2Compression result = null;
            Object[] args = new Object[1];
            args[0] = AOwner;
            result = (TElAS2Compression) this.invokeObjectFunc(args);
            return result;
        }
    }
}
