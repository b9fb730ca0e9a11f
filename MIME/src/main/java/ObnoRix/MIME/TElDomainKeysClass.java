package ObnoRix.MIME;

import ObnoRix.Base.TSBBaseObject;

/**
 * Declares no members and only runs the static initialisation hook.
 */
public class TElDomainKeysClass extends TSBBaseObject
{
  static
  {
      fpc_init_typed_consts_helper();
   }

   public static void fpc_init_typed_consts_helper()
   {
    
   }
}
