/*
 * Wraps a message size array so it can be replaced by reference.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.TObject;

public class TElPOP3MessageListRef extends TObject {

	public TSBPOP3MessageSize[] Value;

	public TElPOP3MessageListRef() {
		super();
	}

}
