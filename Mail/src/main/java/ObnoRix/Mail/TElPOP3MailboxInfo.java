/*
 * Holds a POP3 mailbox's message count and total size.
 */
package ObnoRix.Mail;

import org.freepascal.rtl.TObject;

public class TElPOP3MailboxInfo extends TObject {

	public int Messages;
	public long TotalSize;

	public TElPOP3MailboxInfo() {
		super();
	}

}
