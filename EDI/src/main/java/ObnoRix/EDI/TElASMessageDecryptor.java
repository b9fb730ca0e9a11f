package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

public class TElASMessageDecryptor extends TSBBaseObject {

	static {
		// Class load runs the typed-constant helper, whose body is empty.
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {

	}
}
