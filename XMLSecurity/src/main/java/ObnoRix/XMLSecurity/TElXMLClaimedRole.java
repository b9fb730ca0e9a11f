/*
 * Represents a ClaimedRole element as a TElXMLAnyType whose element name defaults to ClaimedRole
 * and whose third constructor flag defaults to false. create emulates a virtual class constructor.
 * It looks up create__fpcvirtualclassmethod__ by name on the class reference c and invokes it
 * through a procedure-variable wrapper. A subclass that declares its own method with that name and
 * signature therefore produces an instance of its own type.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLClaimedRole extends TElXMLAnyType {

   public TElXMLClaimedRole(short AVersion) {
      super(AVersion, "ClaimedRole".toString(), false);
   }
   
   public TElXMLClaimedRole(short AVersion, String AName) {
      super(AVersion, AName, false);
   }
   
   public TElXMLClaimedRole(short AVersion, String AName,
   boolean SupportedV141) {
      super(AVersion, AName, SupportedV141);
   }
   
   public TElXMLClaimedRole() {
      super();
   }
   
   public static TElXMLClaimedRole create__fpcvirtualclassmethod__(Class c,
   short AVersion, String AName, boolean SupportedV141) {
      TElXMLClaimedRole result = null;
      result = new TElXMLClaimedRole(
      AVersion, AName, SupportedV141);
      return result;
   }
   
   public static TElXMLClaimedRole create(Class c, short AVersion,
   String AName, boolean SupportedV141) {
      // procVar starts unbound; the temporary wrapper built from c is deep-copied into it before
      // it is invoked.
      ClassMethodProcVar procVar = new ClassMethodProcVar();
      TElXMLClaimedRole result = null;
      // resolved by name so that the class reference's own implementation is invoked
      new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__",
      new Class[] {Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(procVar);
      // The returned object is cast back to TElXMLClaimedRole inside invoke, so a method resolved
      // on c must return a TElXMLClaimedRole or subclass.
      result = procVar.invoke(AVersion,
      AName, SupportedV141);
      return result;
   }
   
   private static final class ClassMethodProcVar extends FpcBaseProcVarType {

      public ClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
         super(inst, methodName, argTypes);
      }
      
      public ClassMethodProcVar(TMethod meth) {
         super(meth);
      }

      public ClassMethodProcVar() {
         super();
      }
      
      public final TElXMLClaimedRole invoke(short AVersion, String AName,
      boolean SupportedV141) {
         TElXMLClaimedRole result = null;
         // The short and boolean arguments are boxed into the Object array that invokeObjectFunc
         // passes to the resolved method.
         result = (TElXMLClaimedRole)this.invokeObjectFunc(new Object[]
         {AVersion, AName, SupportedV141});
         return result;
      }
   }
   
}
