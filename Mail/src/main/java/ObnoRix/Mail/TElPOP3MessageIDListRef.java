/*
 * Wraps a message ID array so it can be replaced by reference.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.TObject;

public class TElPOP3MessageIDListRef extends TObject {

	public TSBPOP3MessageID[] Value;

	public TElPOP3MessageIDListRef() {
		super();
	}

}
