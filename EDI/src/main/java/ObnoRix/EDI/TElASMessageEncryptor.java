package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

public class TElASMessageEncryptor extends TSBBaseObject {

	static {
		// Loading this class calls the constant helper, which does nothing.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {

	}
}
