/*
 * Encryption settings that keep no state of their own: every accessor override reads or writes the
 * value held by TElASSMIMEEncryption, such as the algorithm, key size or certificate storage.
 * Objects are built by the constructors or by create, which looks up a factory by name on a class
 * given at run time and calls it with the owner.
 */
package ObnoRix.EDI;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElAS2Encryption extends TElASSMIMEEncryption {

    @Override
    public int getAlgorithm() {
        int result = 0;
        result = super.getAlgorithm();
        return result;
    }

    @Override
    public void setAlgorithm(int Value) {
        super.setAlgorithm(Value);
    }

    @Override
    public boolean getAlignEncryptedKey() {
        boolean result = false;
        result = super.getAlignEncryptedKey();
        return result;
    }

    @Override
    public void setAlignEncryptedKey(boolean alignEncryptedKey) {
        super.setAlignEncryptedKey(alignEncryptedKey);
    }

    @Override
    public int getBitsInKey() {
        int result = 0;
        result = super.getBitsInKey();
        return result;
    }

    @Override
    public void setBitsInKey(int Value) {
        super.setBitsInKey(Value);
    }

    /**
     * The storage is returned exactly as the superclass holds it; this override adds no lookup or
     * check of its own.
     */
    @Override
    public TElCustomCertStorage getCertStorage() {
        TElCustomCertStorage result = null;
        result = super.getCertStorage();
        return result;
    }

    @Override
    public void setCertStorage(TElCustomCertStorage Value) {
        super.setCertStorage(Value);
    }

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
    public boolean getUseUndefSize() {
        boolean result = false;
        result = super.getUseUndefSize();
        return result;
    }

    @Override
    public void setUseUndefSize(boolean useUndefSize) {
        super.setUseUndefSize(useUndefSize);
    }

    /**
     * The owner goes straight to the superclass constructor; the no-argument constructor below
     * passes none.
     */
    public TElAS2Encryption(TSBBaseObject AOwner) {
        super(AOwner);
    }

    public TElAS2Encryption() {
    }

    /**
     * This is the target of create's lookup; c is not used, and the object is always a
     * TElAS2Encryption owned by AOwner.
     */
    public static TElAS2Encryption create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner) {
        TElAS2Encryption result = null;
        result = new TElAS2Encryption(AOwner);
        return result;
    }

    /**
     * Resolves the method named create__fpcvirtualclassmethod__, taking Class and TSBBaseObject,
     * on clazz through a CreateProc and invokes it with AOwner. A class whose factory returns
     * anything other than a TElAS2Encryption makes the cast in invoke throw ClassCastException.
     */
    public static TElAS2Encryption create(Class clazz, TSBBaseObject AOwner) {
        CreateProc pv = new CreateProc();
        TElAS2Encryption result = null;
        Class[] argTypes = new Class[2];
        Class[] argTypesRef = argTypes;
        argTypesRef[0] = Class.class;
        argTypesRef[1] = TSBBaseObject.class;
        new CreateProc(clazz, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(AOwner);
        return result;
    }

    /**
     * Method-reference holder used only by create to reach the factory on the chosen class.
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

        /**
         * Wraps AOwner in a one-element argument array and casts whatever invokeObjectFunc
         * returns.
         */
        public final TElAS2Encryption invoke(TSBBaseObject AOwner) {
            TElAS2Encryption result = null;
            Object[] args = new Object[1];
            args[0] = AOwner;
            result = (TElAS2Encryption) this.invokeObjectFunc(args);
            return result;
        }
    }
}
