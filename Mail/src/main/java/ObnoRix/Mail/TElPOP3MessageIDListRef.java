package ObnoRix.Mail;

import org.freepascal.rtl.TObject;

/**
 * Wraps the array so whoever holds it can replace Value.
 */
public class TElPOP3MessageIDListRef extends TObject {

	public TSBPOP3MessageID[] Value;

	public TElPOP3MessageIDListRef() {
		super();
	}

	static {
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper() {
	}

}
