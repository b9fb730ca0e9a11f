package ObnoRix.EDI;

import ObnoRix.Base.TSBBaseObject;

public class TElASMessageSigner extends TSBBaseObject {

	static {
		// Class load calls the typed-constant helper, whose body is empty.
		fpc_init_typed_consts_helper();
	}

    public static void fpc_init_typed_consts_helper() {

	}
}
