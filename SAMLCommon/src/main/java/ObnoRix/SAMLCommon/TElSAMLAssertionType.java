package ObnoRix.SAMLCommon;

// SAMLAssertionType
public class TElSAMLAssertionType extends TElSAMLElement
{
    static {
  fpc_init_typed_consts_helper();
 }
 public static void fpc_init_typed_consts_helper()
 {
 
 }
}
