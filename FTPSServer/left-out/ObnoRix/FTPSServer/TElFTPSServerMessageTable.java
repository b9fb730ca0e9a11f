/*
 * Stores FTP reply texts keyed by a numeric reply code plus an optional command, and returns the
 * text that fits a given code and command. Entries live in three parallel stores that share one
 * index: codes, upper-cased commands and texts. setMessage adds or replaces an entry, and
 * getMessage prefers an exact command match and otherwise falls back to an entry with no command.
 * setDefaults fills in a standard set of replies, and the greeting is held on its own. Tokens such
 * as %cmd% are stored in the text just as given.
 */
package ObnoRix.FTPSServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElFTPSServerMessageTable extends TObject
{
	/**
	 * Index i of FCommands, FMessages and FCodes together makes one entry. An empty string here
	 * marks an entry that applies to any command.
	 */
	protected TElStringList FCommands = new TElStringList();
	protected TElStringList FMessages = new TElStringList();
	protected int[] FCodes = new int[0];
	/**
	 * Kept apart from the coded entries, so clear leaves it untouched.
	 */
	protected String FGreeting;
	public void Destroy()
	{
		super.Destroy();
		// freeAndNil takes a one-element holder so that it can null the reference. The field is
		// then read back from the holder.
		Object[] TempObjectArray_FCommands = new Object[1];
		TempObjectArray_FCommands[0] = FCommands;
		SBUtils.freeAndNil(TempObjectArray_FCommands);
		FCommands = (TElStringList)TempObjectArray_FCommands[0];
		Object[] TempObjectArray_FMessages = new Object[1];
		TempObjectArray_FMessages[0] = FMessages;
		SBUtils.freeAndNil(TempObjectArray_FMessages);
		FMessages = (TElStringList)TempObjectArray_FMessages[0];
	}
	
	public final void setDefaults()
	{
		FGreeting = "Examplesoft ObnoRix FTPS server ready."+"\r\n"+"Library version "+"15.1.301.0";
		// These entries have no command, so getMessage uses them as fallbacks when no entry for
		// the requested command has the code.
		setMessage(125,"Data connection already open; transfer starting.");
		setMessage(150,"Status okay; about to open data connection.");
		setMessage(225,"%cmd% command successfull.");
		setMessage(226,"Closing data connection.");
		setMessage(200,"Command okay.");
		setMessage(250,"Requested action okay, completed");
		setMessage(421,"Service not available, closing control connection.");
		setMessage(425,"Can't open data connection.");
		setMessage(426,"Connection closed; transfer aborted.");
		setMessage(450,"Requested file action not taken.");
		setMessage(451,"Requested action aborted: local error in processing.");
		setMessage(500,"'%cmd% %param%' : syntax error in parameters or arguments.");
		setMessage(501,"Syntax error in parameters or arguments.");
		setMessage(502,"Command %cmd% not implemented.");
		setMessage(530,"Please login with USER and PASS");
		setMessage(550,"Requested action not taken");
		setMessage(504,"Command not implemented for that parameter.");
		setMessage(534,"Request denied for policy reasons.");
		setMessage(452,"Disc quota exceeded.");
		// From here on each entry is tied to one command. For example, 530 with USER or PASS gives
		// "Not logged in.", while 530 with any other command falls back to the login prompt above.
		setMessage(230,"User logged in, proceed.","USER");
		setMessage(331,"User name okay, need password.","USER");
		setMessage(332,"Need account for login.","USER");
		setMessage(530,"Not logged in.","USER");
		setMessage(230,"User logged in, proceed.","PASS");
		setMessage(530,"Not logged in.","PASS");
		setMessage(503,"Bad sequence of commands. Login with USER first.","PASS");
		setMessage(332,"Need account for login.","PASS");
		setMessage(257,"\""+("%dir%")+"\" is current directory","PWD");
		setMessage(257,"\""+("%dir%")+"\" created.","MKD");
		setMessage(350,"Restarting at %pos%. Send STORE or RETRIEVE to initiate transfer","REST");
		setMessage(250,"Directory change successful.","CWD");
		setMessage(226,"ABOR command successful.","ABOR");
		setMessage(221,"Service closing control connection.","QUIT");
		setMessage(350,"File exists, ready for destination name","RNFR");
		setMessage(211,"Extended features supported","FEAT");
		setMessage(501,"\""+("%param%")+"\" : no options supported","OPTS");
		setMessage(227,"Entering Passive Mode %address%.","PASV");
		setMessage(250,"Listing %path%","MLST");
		setMessage(226,"LIST completed","LIST");
		setMessage(550,"The system cannot find the path specified.","LIST");
		setMessage(226,"NLST completed","NLST");
		setMessage(226,"MLSD completed","MLSD");
		setMessage(200,"Examplesoft FTPSBlackbox Server status:"+"\r\n"+"%status%","STAT");
		setMessage(450,"Status not available","STAT");
		setMessage(212,"Status of %param%:"+"\r\n"+"%status%End of status.","STAT");
		setMessage(213,"Status of %param%:"+"\r\n"+"%status%End of status.","STAT");
		setMessage(234,"Security data exchange complete.","AUTH");
		setMessage(533,"Command channel is not secured","CCC");
		setMessage(220,"Service ready for new user","REIN");
		setMessage(550,"The system cannot find the file specified.","SIZE");
		setMessage(214,"ObnoRix-based FTP/FTPS server. The following commands are supported:"+"\r\n"+"  ABOR"+"\r\n"+"  APPE"+"\r\n"+"  AUTH"+"\r\n"+"  CCC"+"\r\n"+"  CDUP"+"\r\n"+"  CWD"+"\r\n"+"  DELE"+"\r\n"+"  EPRT"+"\r\n"+"  EPSV"+"\r\n"+"  FEAT"+"\r\n"+"  HELP"+"\r\n"+"  HOST"+"\r\n"+"  LIST"+"\r\n"+"  MDTM"+"\r\n"+"  MKD"+"\r\n"+"  MLSD"+"\r\n"+"  MLST"+"\r\n"+"  NLST"+"\r\n"+"  NOOP"+"\r\n"+"  OPTS"+"\r\n"+"  PASS"+"\r\n"+"  PASV"+"\r\n"+"  PBSZ"+"\r\n"+"  PORT"+"\r\n"+"  PROT"+"\r\n"+"  PWD"+"\r\n"+"  QUIT"+"\r\n"+"  REIN"+"\r\n"+"  REST"+"\r\n"+"  RETR"+"\r\n"+"  RMD"+"\r\n"+"  RNFR"+"\r\n"+"  RNTO"+"\r\n"+"  SIZE"+"\r\n"+"  STAT"+"\r\n"+"  STOR"+"\r\n"+"  SYST"+"\r\n"+"  TYPE"+"\r\n"+"  USER"+"\r\n"+"%code% End of HELP"+"\r\n","HELP");
		setMessage(522,"Network protocol not supported, use ("+("%param%")+")","EPRT");
		setMessage(229,"Entering Extended Passive Mode ("+("%param%")+")","EPSV");
		setMessage(522,"Network protocol not supported, use ("+("%param%")+")","EPSV");
	}
	
	/**
	 * Empties all three parallel stores together so their indices stay aligned. The greeting is
	 * kept.
	 */
	public final void clear()
	{
		FCommands.clear();
		FMessages.clear();
		FCodes = new int[0];
	}
	
	public final String getMessage(int Code, String Command)
	{
		String result = "";
		String Cmd = "";
		int i = 0;
		// setMessage also upper-cases commands, so a lookup ignores the case of Command.
		Cmd = SBStrUtils.upperCase(Command);
		result = "";
		i = 0;
		int i__2 = (FCodes != null ? FCodes.length : 0) - 1;
		int i__1 = i__2;
		// When the table is empty the loop is skipped and "" is returned. Otherwise i runs from 0
		// to the last index inclusive.
		if (i__1 >= i)
		{
			i--;
			do
			{
				i++;
				int i__3 = i;
				if (FCodes[i__3-(0)] == Code)
				{
					int i__5 = i;
					// An exact command match returns at once, ahead of any generic entry.
					if (SBUtils.compareStr(FCommands.getString(i__5),Cmd) == 0)
					{
						int i__4 = i;
						result = FMessages.getString(i__4);
						return result;
					}
					else
					{
						int i__6 = i;
						String commandAtIndex = FCommands.getString(i__6);
						// A generic entry only records a candidate and the scan goes on, so a
						// later command match still wins. Among several generic entries with the
						// code, the last one is kept. Example: code 530 with "cwd" finds no CWD
						// entry and yields "Please login with USER and PASS". Code 999 yields "".
						if ((commandAtIndex == null ? 0 : commandAtIndex.length()) == 0)
						{
							int i__7 = i;
							result = FMessages.getString(i__7);
						}
					}
				}
				if ((boolean)(i__1 <= i))
					break;
			}
			while (!(false));
		}
		return result;
	}
	
	public final void setMessage(int Code, String Msg)
	{
		setMessage(Code,Msg,"");
	}
	
	/**
	 * Replaces the text of the entry with the same code and upper-cased command. Entries that
	 * share a code but differ in command are separate, so (530, "") and (530, "PASS") coexist.
	 */
	public final void setMessage(int Code, String Msg, String Command)
	{
		String Cmd = "";
		int i = 0;
		Cmd = SBStrUtils.upperCase(Command);
		int i__2 = (FCodes != null ? FCodes.length : 0) - 1;
		int i__1 = i__2;
		if (i__1 >= i)
		{
			i--;
			do
			{
				i++;
				int i__3 = i;
				if (FCodes[i__3-(0)] == Code)
				{
					if (!((boolean)(SBUtils.compareStr(FCommands.getString(i),Cmd) == 0)))
					{
					}
					else
					{
						FMessages.setString(i,Msg);
						return;
					}
				}
				if ((boolean)(i__1 <= i))
					break;
			}
			while (!(false));
		}
		// No match was found, so FCodes grows to i+1 slots and both lists get one item. This keeps
		// all three the same length, with the new entry at index i.
		i = (FCodes != null ? FCodes.length : 0);
		FCodes = (int[])system.fpc_setlength_dynarr_generic(FCodes, new int[i+1],false,true);
		int i__4 = i;
		FCodes[i__4-(0)] = Code;
		FCommands.add(Cmd);
		FMessages.add(Msg);
	}
	
	public String getGreeting()
	{
		String result = "";
		result = FGreeting;
		return result;
	}
	
	public void setGreeting(String value)
	{
		FGreeting = value;
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
}
