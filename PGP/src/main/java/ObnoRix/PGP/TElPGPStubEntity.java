/*
 * Defines a PGP entity whose packet type check accepts any byte, together with the same name-based
 * factory that the streaming entity uses.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

//--------------------------------------------------------------------------
// TElPGPStubEntity
//--------------------------------------------------------------------------
public class TElPGPStubEntity extends TElPGPEntity {
   
   
   @Override
   protected boolean isValidType(byte PacketType) {
      short _PacketType = (short) (PacketType & 0xFF);
      boolean result = false;
      // Returns true for all 256 byte values, so this check rejects no packet type.
      result = true;
      return result;
   }
   
   /**
    * Ignores ci_self and builds a plain TElPGPStubEntity.
    */
   public static TElPGPStubEntity create__fpcvirtualclassmethod__(
         Class ci_self) {
      TElPGPStubEntity result = null;
      result = new TElPGPStubEntity();
      return result;
   }
   
   /**
    * Holds a function reference; its invoke casts whatever the bound function returns to
    * TElPGPStubEntity.
    */
   private static final class CreateProcVar extends FpcBaseProcVarType {
      public CreateProcVar(
            Object aobject,
            String amethodname,
            Class<?>[] aarg) {
         super(aobject, amethodname, aarg);
      }
      
      public CreateProcVar(TMethod amethod) {
         super(amethod);
      }
      
      public CreateProcVar() {
         super();
      }
      
      public final TElPGPStubEntity invoke() {
         TElPGPStubEntity result = null;
         Object[] args = {};
         result
               = (TElPGPStubEntity) invokeObjectFunc(args);
         return result;
      }
   }
   
   /**
    * Resolves create__fpcvirtualclassmethod__ on ci_self by name, so the class passed in
    * determines which factory runs.
    */
   public static TElPGPStubEntity create(
         Class ci_self) {
      CreateProcVar fpcinternal_create = new CreateProcVar();
      TElPGPStubEntity result = null;
      // Binds the method name on ci_self, with one Class parameter, and deep-copies that binding
      // into fpcinternal_create.
      new CreateProcVar(
            ci_self,
            "create__fpcvirtualclassmethod__",
            new Class<?>[]{Class.class})
            .fpcDeepCopy(fpcinternal_create);
      // The cast inside invoke throws if the factory found on ci_self returns an object that is
      // not a TElPGPStubEntity.
      result = fpcinternal_create.invoke();
      return result;
   }
}
