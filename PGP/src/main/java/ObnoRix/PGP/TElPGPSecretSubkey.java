/*
 * Represents a secret subkey. Its constructor replaces the inherited key entity with one built as
 * a subkey and attaches a public subkey that points back to this object through FSecretKey.
 * FSupkey holds the parent secret key; it starts null and assign clears it again, so a copy is not
 * linked to any parent. create resolves the factory by name on the given class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElPGPSecretSubkey extends TElPGPCustomSecretKey 
{
    /**
     * Parent secret key returned by getSupkey. It is package-private, so other classes in the
     * package can set it.
     */
    TElPGPSecretKey FSupkey;

    /**
     * Casts the inherited FPublicKey, which the constructor sets to a TElPGPPublicSubkey.
     */
    public final TElPGPPublicSubkey getPublicKey() {
        TElPGPPublicSubkey result = null;
        result = (TElPGPPublicSubkey) ((TElPGPCustomSecretKey) this).FPublicKey;
        return result;
    }

    public TElPGPSecretKey getSupkey() {
        TElPGPSecretKey result = null;
        result = FSupkey;
        return result;
    }

    public TElPGPSecretSubkey() {
        super();
        {
            // Frees any entity the inherited constructor left in FKey before it is replaced with a
            // subkey entity of packet type 7.
            Object[] tmpRef0 = new Object[1]; tmpRef0[0] = ((TElPGPCustomSecretKey) this).FKey; SBUtils.freeAndNil(tmpRef0); ((TElPGPCustomSecretKey) this).FKey = (ObnoRix.PGP.TElPGPSecretKeyEntity) tmpRef0[0];
        }
        ((TElPGPCustomSecretKey) this).FKey = new TElPGPSecretKeyEntity(true);
        FSupkey = null;
        ((TElPGPCustomSecretKey) this).FPublicKey = new TElPGPPublicSubkey();
        // Back-link so the public subkey can reach its secret counterpart.
        TElPGPCustomSecretKey temp000 = this;
        temp000.FPublicKey.FSecretKey = temp000;
    }

    @Override
    public void Destroy() {
        /* inherited */ super.Destroy();
    }

    /**
     * The inherited fields are copied first; the type check then rejects sources that are not
     * subkeys.
     */
    public void assign(TElPGPCustomSecretKey Source) {
        /* inherited */ super.assign(Source);
        if (!(Source instanceof TElPGPSecretSubkey)) {
            throw new ObnoRix.PGP.EElPGPInvalidTypeCastException("Invalid type cast");
        }
        FSupkey = null;
    }

    public void assignTo(TElPGPCustomSecretKey Dest) {
        if (!(Dest instanceof TElPGPSecretSubkey)) {
            throw new ObnoRix.PGP.EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPSecretSubkey)Dest).assign(this);
    }

    public static TElPGPSecretSubkey create__fpcvirtualclassmethod__(Class c)
    {
        return new TElPGPSecretSubkey();
    }

    public static TElPGPSecretSubkey create(Class c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElPGPSecretSubkey result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {
        }

        public final TElPGPSecretSubkey invoke() {
            Object[] args = new Object[0];
            return (TElPGPSecretSubkey) invokeObjectFunc(args);
        }
    }
}
