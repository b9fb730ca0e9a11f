package ObnoRix.SAMLCommon;

/**
 * Common base type for conditions held by TElSAMLConditionsElement.
 */
public class TElSAMLConditionAbstractType extends TElSAMLElement {
   static {
      fpc_init_typed_consts_helper();
   }

   public static void fpc_init_typed_consts_helper() {
   }
}
