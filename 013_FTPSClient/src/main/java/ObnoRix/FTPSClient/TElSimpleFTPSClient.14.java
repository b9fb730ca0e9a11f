/*
 * Runs the client side of an FTP session secured with SSL/TLS. open resets per-session state and
 * connects. establishSSLSession upgrades the command channel with AUTH, then polls the SSL client
 * until its handshake ends. The listDirectory overloads change to the requested directory, fetch a
 * listing over a data transfer, filter it by type and mask, and always try to change back. The
 * extension flags that open resets decide whether listings use MLSD or LIST.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLClient.TElSSLClient;
import ObnoRix.SSLCommon.TElSSLClass;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject 
{
	protected TElSSLClient FClient;
	/**
	 * Set to 0 before connecting and to 1 only after open has connected.
	 */
	protected short FFTPState;
	/**
	 * Zero makes establishSSLSession try each AUTH parameter in turn; any other value N sends only
	 * the parameter at index N-1.
	 */
	protected short FAuthCmd;
	protected boolean FModeZSupported;
	protected boolean FActive;
	protected String FLastGotString;
	/**
	 * Becomes 1 once SSL/TLS is active on the command channel, and 0 when that upgrade fails.
	 */
	protected short FState;
	protected byte [] FRecvBufferC;
	protected byte [] FRecvBufferD;
	/**
	 * Checked by the handshake loop in establishSSLSession; open and that method reset it by
	 * writing false into the existing holder, so the field keeps the same object.
	 */
	protected TSBBoolean FErrorOccuredC;
	protected TSBBoolean FErrorOccuredD;
	protected TSBBoolean FEODOccuredD;
	protected byte [] FInBuffer;
	protected boolean FExtSIZESupported;
	protected boolean FExtRESTSupported;
	/**
	 * When true, listings use MLSD and parseMLSDEntry; otherwise they use LIST and
	 * parseFileListEntry.
	 */
	protected boolean FExtMLSTSupported;
	protected boolean FExtMDTMSupported;
	protected boolean FExtMFMTSupported;
	protected boolean FExtXCRCSupported;
	protected boolean FExtXMD5Supported;
	protected boolean FExtXSHA1Supported;
	protected boolean FExtHOSTSupported;
	protected boolean FExtOPTSUTF8Supported;
	protected long FTotalBytesSent;
	protected long FTotalBytesReceived;
	protected long FTotalDataBytesSent;
	protected long FTotalDataBytesReceived;

	/**
	 * Appends to Listing one entry for each matching line of a single directory listing; entries
	 * that do not match are freed.
	 */
	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, 
		boolean IncludeDirectories) 
	{
		String CurDir = "";
		String Cmd = "";
		String RegexValue = "";
		String ExprValue = "";
		TElStringList res = null;
		int i = 0;
		int j = 0;
		TElFTPFileInfo Info = null;
		boolean DoCwd = false;
		boolean MaskMatched = false;
		TElStringList MaskList = null;
		TElStringTokenizer Tokenizer = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		Cmd = "";
		Info = null;
		Evaluator = null;
		ExprValue = "";
		CurDir = "";
		// A null or empty Path lists the current directory with no CWD, and nothing is restored
		// afterwards.
		DoCwd = Path != null && Path.length() > 0;
		if (DoCwd)
		{
			// Read before the try, so if this fails the directory is left alone and no restore is
			// attempted.
			CurDir = getCurrentDir();
		}

		try 
		{
			if (DoCwd)
			{
				cwd(Path);
			}

			if (!getExtMLSTSupported())
			{
				Cmd = "LIST";
			}
			else
			{
				Cmd = "MLSD";
			}

			// A mask is either "expr:" followed by an expression, or plain wildcard masks split on
			// "|"; "regex:" is rejected up front.
			if (!SBStrUtils.stringStartsWith(Mask, "expr:", true))
			{
				if (SBStrUtils.stringStartsWith(Mask, "regex:", true))
				{
					throw new EElFTPSError("Regular expressions in masks are not supported in this version of compiler / platform");
				}

				RegexValue = "";
				Tokenizer = new TElStringTokenizer();
				Tokenizer.setDelimiters("|");
				Tokenizer.setSourceString(Mask);
				// Example: "a*.txt|*.log" gives two masks, and a name that matches either one is
				// kept.
				MaskList = Tokenizer.getAll();
			}
			else
			{
				// Takes Length-5 characters from position 6, which with 1-based positions is the
				// text after the five-character "expr:" prefix; e.g. "expr:FileSize>0" gives
				// "FileSize>0".
				ExprValue = SBStrUtils.stringSubstring(Mask, 6, Mask.length() - 5);
				Evaluator = new TElBuiltinExpressionEvaluator();
				Evaluator.setExpression(ExprValue);
			}

			try 
			{
				res = new TElStringList();
				try 
				{
					executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, 
							false, res);
					// count is the last index, so an empty response skips the loop.
					int count = res.getCount() - 1;
					for (i = 0; i <= count; i++)
					{
						try 
						{
							Info = new TElFTPFileInfo();
							if (!getExtMLSTSupported())
							{
								parseFileListEntry(res.getString(i), Info);
							}
							else
							{
								parseMLSDEntry(TElSimpleFTPSClient.class, res.getString(i), Info);
							}

							// file types 2 and 3 are listed as files, type 1 as directories
							if ((Info.getFileType() == 2 || Info.getFileType() == 3) && IncludeFiles ||  (Info.getFileType() == 1 && IncludeDirectories))
							{
								if (!SBStrUtils.stringIsEmpty(ExprValue))
								{
									// Variables are cleared and added again for each entry, so the
									// expression only sees this entry's values; FileCTime and
									// FileMTime both get the same date, and the size is narrowed
									// to int.
									Evaluator.getVariables().clear();
									Evaluator.getVariables().add("CurrentTime", (TObject) (Object) SBUtils.utcNow());
									Evaluator.getVariables().add("FileName", (TObject) (Object) Info.getName());
									Evaluator.getVariables().add("FileSize", (TObject) (Object) Integer.valueOf((int) Info.getSize()));
									Evaluator.getVariables().add("FileCTime", (TObject) (Object) Info.getFileDate());
									Evaluator.getVariables().add("FileMTime", (TObject) (Object) Info.getFileDate());
									MaskMatched = (Boolean) Evaluator.getResultValue();
								}
								else if (!SBStrUtils.stringIsEmpty(RegexValue))
								{
									MaskMatched = false;
								}
								else
								{
									MaskMatched = false;
									int maskCount = MaskList.getCount() - 1;
									for (j = 0; j <= maskCount; j++)
									{
										if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive))
										{
											MaskMatched = true;
											break;
										}
									}
								}

								if (!MaskMatched)
								{
									// freeAndNil receives the reference inside an array so it can
									// clear it; reading os[0] back nulls the local as well.
									Object[] os = new Object[] { Info };
									SBUtils.freeAndNil(os);
									Info = (TElFTPFileInfo) os[0];
								}
								else
								{
									// Listing now holds the entry, so it is not freed here.
									Listing.add(Info);
								}

							}
							else
							{
								Object[] os = new Object[] { Info };
								SBUtils.freeAndNil(os);
								Info = (TElFTPFileInfo) os[0];
							}

						}
						catch (Exception e)
						{
							// An entry that fails to parse or evaluate is freed and skipped,
							// unless the default handler asks for the exception to be rethrown.
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
							Object[] os = new Object[] { Info };
							SBUtils.freeAndNil(os);
							Info = (TElFTPFileInfo) os[0];
						}


					}

				}
				finally
				{
					Object[] os = new Object[] { res };
					SBUtils.freeAndNil(os);
					res = (TElStringList) os[0];
				}

			}
			finally
			{
				Object[] os = new Object[] { Tokenizer };
				SBUtils.freeAndNil(os);
				Tokenizer = (TElStringTokenizer) os[0];
				Object[] os1 = new Object[] { MaskList };
				SBUtils.freeAndNil(os1);
				MaskList = (TElStringList) os1[0];
				Object[] os2 = new Object[] { Evaluator };
				SBUtils.freeAndNil(os2);
				Evaluator = (TElBuiltinExpressionEvaluator) os2[0];
				RegexValue = "";
				ExprValue = "";
			}

		}
		finally
		{
			// Restoring the directory runs even when listing failed; an error here is swallowed
			// unless the handler asks for a rethrow.
			if (DoCwd)
			{
				try 
				{
					cwd(CurDir);
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
				}
			}

			CurDir = "";
			Cmd = "";
		}

	}

	/**
	 * Lists and filters like the overload above, but gives each entry its parent path and descends
	 * into subdirectories. The descent happens before the directory's own entry is filtered, so a
	 * subdirectory's contents appear in Listing before the subdirectory itself.
	 */
	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, 
		boolean IncludeDirectories, boolean Recursive) 
	{
		String CurDir = "";
		String Cmd = "";
		String RegexValue = "";
		String ExprValue = "";
		TElStringList res = null;
		int i = 0;
		int j = 0;
		TElFTPFileInfo Info = null;
		boolean DoCwd = false;
		boolean MaskMatched = false;
		TElStringList MaskList = null;
		TElStringTokenizer Tokenizer = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		Cmd = "";
		Info = null;
		Evaluator = null;
		ExprValue = "";
		CurDir = "";
		DoCwd = Path != null && Path.length() > 0;
		if (DoCwd)
		{
			CurDir = getCurrentDir();
		}

		try 
		{
			if (DoCwd)
			{
				cwd(Path);
			}

			if (!getExtMLSTSupported())
			{
				Cmd = "LIST";
			}
			else
			{
				Cmd = "MLSD";
			}

			if (!SBStrUtils.stringStartsWith(Mask, "expr:", true))
			{
				if (SBStrUtils.stringStartsWith(Mask, "regex:", true))
				{
					throw new EElFTPSError("Regular expressions in masks are not supported in this version of compiler / platform");
				}

				RegexValue = "";
				Tokenizer = new TElStringTokenizer();
				Tokenizer.setDelimiters("|");
				Tokenizer.setSourceString(Mask);
				MaskList = Tokenizer.getAll();
			}
			else
			{
				ExprValue = SBStrUtils.stringSubstring(Mask, 6, Mask.length() - 5);
				Evaluator = new TElBuiltinExpressionEvaluator();
				Evaluator.setExpression(ExprValue);
			}

			try 
			{
				res = new TElStringList();
				try 
				{
					executeCommandWithDataTransfer(Cmd, SBSimpleFTPS.ListAccCodes, SBSimpleFTPS.TransAccCodes, 
							false, res);
					int count = res.getCount() - 1;
					for (i = 0; i <= count; i++)
					{
						try 
						{
							Info = new TElFTPFileInfo();
							if (!getExtMLSTSupported())
							{
								parseFileListEntry(res.getString(i), Info);
							}
							else
							{
								parseMLSDEntry(TElSimpleFTPSClient.class, res.getString(i), Info);
							}

							// Example: Path "/pub" becomes "/pub/", so child "docs" is reached as
							// "/pub/docs"; Path "/" stays as it is.
							Info.setPath(Path);
							if (system.fpc_unicodestr_compare_equal(Path, "/") != 0)
							{
								Info.setPath(Info.getPath() + "/");
							}

							// descend into subdirectories, skipping the current and parent entries
							if (Recursive && Info.getFileType() == 1 && system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0 && system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0)
							{
								// The nested call changes into the subdirectory and, in its own
								// finally, changes back to this level's directory before the loop
								// goes on.
								listDirectory(Info.getPath() + Info.getName(), Listing, Mask, CaseSensitive, IncludeFiles, 
										IncludeDirectories, Recursive);
							}

							// file types 2 and 3 are listed as files, type 1 as directories
							if ((Info.getFileType() == 2 || Info.getFileType() == 3) && IncludeFiles ||  (Info.getFileType() == 1 && IncludeDirectories))
							{
								if (!SBStrUtils.stringIsEmpty(ExprValue))
								{
									Evaluator.getVariables().clear();
									Evaluator.getVariables().add("CurrentTime", (TObject) (Object) SBUtils.utcNow());
									Evaluator.getVariables().add("FileName", (TObject) (Object) Info.getName());
									Evaluator.getVariables().add("FileSize", (TObject) (Object) Integer.valueOf((int) Info.getSize()));
									Evaluator.getVariables().add("FileCTime", (TObject) (Object) Info.getFileDate());
									Evaluator.getVariables().add("FileMTime", (TObject) (Object) Info.getFileDate());
									MaskMatched = (Boolean) Evaluator.getResultValue();
								}
								else if (!SBStrUtils.stringIsEmpty(RegexValue))
								{
									MaskMatched = false;
								}
								else
								{
									MaskMatched = false;
									int maskCount = MaskList.getCount() - 1;
									for (j = 0; j <= maskCount; j++)
									{
										if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive))
										{
											MaskMatched = true;
											break;
										}
									}
								}

								if (!MaskMatched)
								{
									Object[] os = new Object[] { Info };
									SBUtils.freeAndNil(os);
									Info = (TElFTPFileInfo) os[0];
								}
								else
								{
									Listing.add(Info);
								}

							}
							else
							{
								Object[] os = new Object[] { Info };
								SBUtils.freeAndNil(os);
								Info = (TElFTPFileInfo) os[0];
							}

						}
						catch (Exception e)
						{
							if (SBUtils.defaultExceptionHandler(e))
							{
								throw e;
							}
							Object[] os = new Object[] { Info };
							SBUtils.freeAndNil(os);
							Info = (TElFTPFileInfo) os[0];
						}


					}

				}
				finally
				{
					Object[] os = new Object[] { res };
					SBUtils.freeAndNil(os);
					res = (TElStringList) os[0];
				}

			}
			finally
			{
				Object[] os = new Object[] { Tokenizer };
				SBUtils.freeAndNil(os);
				Tokenizer = (TElStringTokenizer) os[0];
				Object[] os1 = new Object[] { MaskList };
				SBUtils.freeAndNil(os1);
				MaskList = (TElStringList) os1[0];
				Object[] os2 = new Object[] { Evaluator };
				SBUtils.freeAndNil(os2);
				Evaluator = (TElBuiltinExpressionEvaluator) os2[0];
				RegexValue = "";
				ExprValue = "";
			}

		}
		finally
		{
			if (DoCwd)
			{
				try 
				{
					cwd(CurDir);
				}
				catch (Exception e)
				{
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
				}
			}

			CurDir = "";
			Cmd = "";
		}

	}

	public final void open() 
	{
		// Both the client and server FTPS license types allow the connection; any other license
		// stops before any state changes.
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltFTPSC) || SBUtils.getLicense().contains(TSBLicenseType.ltFTPSS)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		// All session state is reset before connecting, so buffers and extension flags from an
		// earlier session do not carry over.
		FFTPState = 0;
		FLastGotString = "";
		FState = 0;
		FInBuffer = new byte [0];
		FRecvBufferC = new byte [0];
		FRecvBufferD = new byte [0];
		// Writes into the existing holders instead of replacing them, so every reference to these
		// flags sees the reset.
		TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredC);
		TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredD);
		TSBBoolean.assign(false).fpcDeepCopy(FEODOccuredD);
		FExtMLSTSupported = false;
		FExtMDTMSupported = false;
		FExtMFMTSupported = false;
		FExtSIZESupported = false;
		FExtRESTSupported = false;
		FExtXCRCSupported = false;
		FExtXMD5Supported = false;
		FExtXSHA1Supported = false;
		FExtOPTSUTF8Supported = false;
		FExtHOSTSupported = false;
		FModeZSupported = false;
		// FActive and FFTPState are set only after this returns, so a failed connection leaves
		// FActive as it was and FFTPState at 0.
		connectViaProxy();
		FActive = true;
		FFTPState = 1;
		// Traffic counters start again from zero for the new session.
		FTotalBytesSent = 0;
		FTotalBytesReceived = 0;
		FTotalDataBytesSent = 0;
		FTotalDataBytesReceived = 0;
	}

	/**
	 * Passes the arrays straight to the SSL client, so the results are whatever FClient writes
	 * into them.
	 */
	public final void internalValidate(TSBCertificateValidity [] Validity, int [] Reason) 
	{
		FClient.internalValidate(Validity, Reason);
	}

	/**
	 * Must follow a connected command channel: it sends AUTH, then runs the handshake and sets
	 * FState from the outcome.
	 */
	public final void establishSSLSession() 
	{
		int i = 0;
		boolean AuthSucc = false;
		boolean FTimeout = false;
		int StartTime = 0;
		AuthSucc = false;
		if (FAuthCmd == 0)
		{
			// try the AUTH parameters in turn while the server answers with a permanent error
			for (i = 0; i <= 3; i++)
			{
				try 
				{
					sendCmd("AUTH " + SBSimpleFTPS.AuthCmdParams[i], SBSimpleFTPS.AuthAccCodes);
					AuthSucc = true;
					break;
				}
				catch (EElFTPSError e)
				{
					// Example: a 504 reply to the first parameter moves on to the second; a reply
					// below 500, or a failure on the last parameter, ends the loop with AuthSucc
					// false.
					if (((EObnoRixError) e).getErrorCode() < 500 || i >= 3)
					{
						break;
					}
				}

			}

		}
		else
		{
			try 
			{
				// An error from the chosen parameter is swallowed unless the handler rethrows it,
				// and is then reported by the AuthSucc check below.
				sendCmd("AUTH " + SBSimpleFTPS.AuthCmdParams[FAuthCmd - 1], SBSimpleFTPS.AuthAccCodes);
				AuthSucc = true;
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
			}

		}

		if (!AuthSucc)
		{
			throw new EElFTPSError("Error occured while enabling SSL/TLS on command channel");
		}

		// Cleared before open so that an error flag left over from earlier cannot end the
		// handshake loop at once.
		TSBBoolean.assign(false).fpcDeepCopy(FErrorOccuredC);
		FClient.open();
		FTimeout = false;
		StartTime = (int) SBUtils.getTickCount();
		// Drives the handshake by polling dataAvailable until the client is active or an error is
		// flagged; with a timeout of zero or less it has no time limit.
		while (!((TElSSLClass) FClient).getActive() && TSBBoolean.not(FErrorOccuredC))
		{
			if (getTransferTimeout() > 0)
			{
				// unsigned comparison of the elapsed ticks with the timeout
				if ((0x80000000 ^ getTransferTimeout()) <= (0x80000000 ^ SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount())))
				{
					// Example: with a timeout of 5000 and 5000 ticks elapsed, the comparison holds
					// and the loop stops as a timeout.
					FTimeout = true;
					break;
				}

			}

			FClient.dataAvailable();
		}

		// Failure resets FState to 0, and a timeout is reported separately from other errors with
		// its own error code.
		if (!((TElSSLClass) FClient).getActive())
		{
			FState = 0;
			if (!FTimeout)
			{
				throw new EElFTPSError("Error occured while enabling SSL/TLS on command channel");
			}
			else
			{
				throw new EElFTPSError("Timeout occured while enabling SSL/TLS on command channel", 10060);
			}

		}

		// Reached only when the SSL client reports itself active.
		FState = 1;
	}
}
