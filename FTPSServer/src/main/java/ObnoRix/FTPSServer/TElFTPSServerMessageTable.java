/*
 * Holds FTP reply texts keyed by a numeric reply code plus an optional command name, along with a
 * separate greeting string. Three parallel stores, FCodes, FCommands and FMessages, share one
 * index per entry. setMessage either overwrites a matching entry or appends to all three, and
 * clear empties all three together. An entry with an empty command is the generic text for its
 * code, and getMessage prefers a command-specific entry over it. Texts keep placeholders such as
 * %cmd% unexpanded, and the table stays empty until setDefaults or setMessage adds entries.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

public class TElFTPSServerMessageTable extends TObject {
	/**
	 * Element i of FCommands and FMessages belongs to FCodes[i], so all three must keep the same
	 * length.
	 */
	protected TElStringList FCommands = new TElStringList();

	protected TElStringList FMessages = new TElStringList();

	protected int[] FCodes;

	/**
	 * This is null until setDefaults or setGreeting assigns it, and clear leaves it untouched.
	 */
	protected String FGreeting;

	@Override
	public void Destroy() {
		super.Destroy();
		// The one-element array lets the helper replace the reference, and its element is then
		// written back to the field.
		Object[] commands = new Object[]{FCommands};
		SBUtils.freeAndNil(commands);
		FCommands = (TElStringList) commands[0];
		Object[] messages = new Object[]{FMessages};
		SBUtils.freeAndNil(messages);
		FMessages = (TElStringList) messages[0];
	}

	/**
	 * Every entry goes through setMessage, so calling this again overwrites the same code/command
	 * pairs instead of duplicating them, while entries for other pairs survive. Some codes carry
	 * both a generic text and command-specific ones; for example, 530 has a generic text plus USER
	 * and PASS variants.
	 */
	public final void setDefaults() {
		FGreeting = "Examplesoft ObnoRix FTPS server ready.\r\nLibrary version 15.1.301.0";
		setMessage(125, "Data connection already open; transfer starting.");
		setMessage(150, "Status okay; about to open data connection.");
		setMessage(225, "%cmd% command successfull.");
		setMessage(226, "Closing data connection.");
		setMessage(200, "Command okay.");
		setMessage(250, "Requested action okay, completed");
		setMessage(421, "Service not available, closing control connection.");
		setMessage(425, "Can't open data connection.");
		setMessage(426, "Connection closed; transfer aborted.");
		setMessage(450, "Requested file action not taken.");
		setMessage(451, "Requested action aborted: local error in processing.");
		setMessage(500, "'%cmd% %param%' : syntax error in parameters or arguments.");
		setMessage(501, "Syntax error in parameters or arguments.");
		setMessage(502, "Command %cmd% not implemented.");
		setMessage(530, "Please login with USER and PASS");
		setMessage(550, "Requested action not taken");
		setMessage(504, "Command not implemented for that parameter.");
		setMessage(534, "Request denied for policy reasons.");
		setMessage(452, "Disc quota exceeded.");
		setMessage(230, "User logged in, proceed.", "USER");
		setMessage(331, "User name okay, need password.", "USER");
		setMessage(332, "Need account for login.", "USER");
		setMessage(530, "Not logged in.", "USER");
		setMessage(230, "User logged in, proceed.", "PASS");
		setMessage(530, "Not logged in.", "PASS");
		setMessage(503, "Bad sequence of commands. Login with USER first.", "PASS");
		setMessage(332, "Need account for login.", "PASS");
		setMessage(257, "\"%dir%\" is current directory", "PWD");
		setMessage(257, "\"%dir%\" created.", "MKD");
		setMessage(350, "Restarting at %pos%. Send STORE or RETRIEVE to initiate transfer", "REST");
		setMessage(250, "Directory change successful.", "CWD");
		setMessage(226, "ABOR command successful.", "ABOR");
		setMessage(221, "Service closing control connection.", "QUIT");
		setMessage(350, "File exists, ready for destination name", "RNFR");
		setMessage(211, "Extended features supported", "FEAT");
		setMessage(501, "\"%param%\" : no options supported", "OPTS");
		setMessage(227, "Entering Passive Mode %address%.", "PASV");
		setMessage(250, "Listing %path%", "MLST");
		setMessage(226, "LIST completed", "LIST");
		setMessage(550, "The system cannot find the path specified.", "LIST");
		setMessage(226, "NLST completed", "NLST");
		setMessage(226, "MLSD completed", "MLSD");
		setMessage(200, "Examplesoft FTPSBlackbox Server status:\r\n%status%", "STAT");
		setMessage(450, "Status not available", "STAT");
		setMessage(212, "Status of %param%:\r\n%status%End of status.", "STAT");
		setMessage(213, "Status of %param%:\r\n%status%End of status.", "STAT");
		setMessage(234, "Security data exchange complete.", "AUTH");
		setMessage(533, "Command channel is not secured", "CCC");
		setMessage(220, "Service ready for new user", "REIN");
		setMessage(550, "The system cannot find the file specified.", "SIZE");
		setMessage(214, "ObnoRix-based FTP/FTPS server. The following commands are supported:\r\n  ABOR\r\n  APPE\r\n  AUTH\r\n  CCC\r\n  CDUP\r\n  CWD\r\n  DELE\r\n  EPRT\r\n  EPSV\r\n  FEAT\r\n  HELP\r\n  HOST\r\n  LIST\r\n  MDTM\r\n  MKD\r\n  MLSD\r\n  MLST\r\n  NLST\r\n  NOOP\r\n  OPTS\r\n  PASS\r\n  PASV\r\n  PBSZ\r\n  PORT\r\n  PROT\r\n  PWD\r\n  QUIT\r\n  REIN\r\n  REST\r\n  RETR\r\n  RMD\r\n  RNFR\r\n  RNTO\r\n  SIZE\r\n  STAT\r\n  STOR\r\n  SYST\r\n  TYPE\r\n  USER\r\n%code% End of HELP\r\n", "HELP");
		setMessage(522, "Network protocol not supported, use (%param%)", "EPRT");
		setMessage(229, "Entering Extended Passive Mode (%param%)", "EPSV");
		setMessage(522, "Network protocol not supported, use (%param%)", "EPSV");
	}

	public final void clear() {
		FCommands.clear();
		FMessages.clear();
		// FCodes is a plain array, so it is emptied through the same one-element wrapper that is
		// used for resizing it.
		int[][] codes = new int[][]{FCodes};
		SBUtils.setLength(codes, 0);
		FCodes = codes[0];
	}

	public final String getMessage(int Code, String Command) {
		String result = "";
		String Cmd = "";
		int i;
		int M;
		// Commands are upper-cased here and in setMessage, so "pass" and "PASS" reach the same
		// entry.
		Cmd = ObnoRix.Base.SBStrUtils.upperCase(Command);
		result = "";
		// A match on both code and command returns at once, while a generic entry with the same
		// code is only kept as a fallback. For 530 with "PASS", the loop first stores the generic
		// login text and then returns "Not logged in.". With "LIST" the generic text is returned,
		// and an unknown code yields an empty string.
		for (i = 0, M = ((FCodes != null) ? FCodes.length : 0) - 1; M >= i; i++)
			if (FCodes[i] == Code)
				if (ObnoRix.Base.SBUtils.compareStr(FCommands.getString(i), Cmd) == 0) {
					result = FMessages.getString(i);
					break;
				} else
					if (((FCommands.getString(i) == null) ? 0 : FCommands.getString(i).length()) == 0)
						result = FMessages.getString(i);
		return result;
	}

	public final void setMessage(int Code, String Msg) {
		setMessage(Code, Msg, "");
	}

	public final void setMessage(int Code, String Msg, String Command) {
		String Cmd = "";
		int i;
		int M;
		Cmd = ObnoRix.Base.SBStrUtils.upperCase(Command);
		// A linear search looks for the same code with the same upper-cased command. An empty
		// command is its own key, so a generic text never overwrites a command-specific one.
		for (i = 0, M = ((FCodes != null) ? FCodes.length : 0) - 1; M >= i; i++)
			if ((FCodes[i] == Code) && (ObnoRix.Base.SBUtils.compareStr(FCommands.getString(i), Cmd) == 0)) {
				FMessages.setString(i, Msg);
				return;
			}

		M = (FCodes != null) ? FCodes.length : 0;
		int[][] codes = new int[][]{FCodes};
		// FCodes grows by one before the new code is written at the old length M. The command and
		// text are then appended so the three stores stay aligned.
		SBUtils.setLength(codes, M + 1);
		FCodes = codes[0];
		FCodes[M] = Code;
		FCommands.add(Cmd);
		FMessages.add(Msg);
	}

	public String getGreeting() {
		String result = "";
		result = FGreeting;
		return result;
	}

	public void setGreeting(String Value) {
		FGreeting = Value;
	}

	public TElFTPSServerMessageTable() {
		// FCodes starts as an empty array, and setDefaults is not called here.
		int[][] codes = new int[][]{FCodes};
		SBUtils.setLength(codes, 0);
		FCodes = codes[0];
	}

}
