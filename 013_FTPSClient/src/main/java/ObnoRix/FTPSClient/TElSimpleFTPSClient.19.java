/*
 * Deletes files on an FTPS server, either by walking a remote directory and matching names against
 * a mask, or from a list of names the caller gives. Before each deletion doFileOperation is called
 * and may skip that item or cancel the whole run. After each deletion doFileOperationResult
 * receives the outcome and may also cancel. Failures follow getOperationErrorHandling: one mode
 * rethrows at once, and the others keep going and record the error. The recursive removeFiles
 * changes into the target directory to list it and always switches back afterwards. The remaining
 * members return stored state and feature flags, and two helpers test whether a path lies under a
 * directory prefix.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElCustomExpressionEvaluator;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TElVFSEntryInformation;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
	protected boolean FModeZSupported;
	protected boolean FActive;
	/**
	 * Holds the text that getLastReceivedReply hands back unchanged.
	 */
	protected String FLastGotString;
	/**
	 * Feature flags returned by the getters below; removeFiles reads the MLST flag to choose
	 * between mlsd and getFileList.
	 */
	protected boolean FExtSIZESupported;
	protected boolean FExtRESTSupported;
	protected boolean FExtMLSTSupported;
	protected boolean FExtMDTMSupported;
	protected boolean FExtMFMTSupported;
	protected boolean FExtXCRCSupported;
	protected boolean FExtXMD5Supported;
	protected boolean FExtXSHA1Supported;
    /**
     * Returns true only when stringIndexOf reports DirName at position 1 of the entry's path.
     * Example: directory "/data/in" becomes "/data/in/", so it matches DirName "/data/in/" and the
     * directory counts as part of its own subtree.
     */
    public static final boolean $uploadFiles$1734$elementBelongsToSubtree(final $SBSimpleFTPS$$_fpc_nestedvars$444 parent, TElVFSEntryInformation Entry, String DirName) 
			{
				boolean result;
				String EntryPath;
				EntryPath = "";
				result = false;
				EntryPath = Entry.getFullName();
				// file type 2 is a directory: make sure its path ends with a separator
				if ((Entry.getFileType().fpcOrdinal() == 2) && (!SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parent.FSAdapter.getPathSeparator()))) && (!SBStrUtils.stringEndsWith(Entry.getFullName(), system.fpc_uchar_to_unicodestr(parent.FSAdapter.getPathSeparator2()))))
				{
					// The one-element array is a holder through which the concat call writes back
					// its result.
					final String[] ss = new String[]{EntryPath};
					system.fpc_unicodestr_concat(ss, EntryPath, system.fpc_uchar_to_unicodestr(parent.FSAdapter.getPathSeparator()));
					EntryPath = ss[0];
				}
				if (SBStrUtils.stringIndexOf(EntryPath, DirName) != 1)
					result = false;
				else
					result = true;
			 return result;
			}
    
			/**
			 * Same prefix test as elementBelongsToSubtree, but EntryName is used as given, so the
			 * caller must add any trailing separator itself.
			 */
			public static final boolean $uploadFiles$1734$directoryElementBelongsToSubtree(final $SBSimpleFTPS$$_fpc_nestedvars$444 parent, String EntryName, String DirName) 
			{
				boolean result;
				result = false;
				if (SBStrUtils.stringIndexOf(EntryName, DirName) != 1)
					result = false;
				else
					result = true;
			 return result;
			}
    
	/**
	 * Calls delete directly, so no doFileOperation callbacks run and the error-handling mode is
	 * not consulted.
	 */
	public final void removeFile(String Filename)
	{
		delete(Filename);
	}

	/**
	 * Works in two phases. First it lists Path and collects the matching plain-file names,
	 * recursing into subdirectories when Recursive is set. It then restores the working directory
	 * and deletes each collected name, with callbacks and error handling. An "expr:" mask is
	 * evaluated as an expression for each file, "regex:" is rejected, and any other mask is a
	 * '|'-separated list of wildcards.
	 */
	public final void removeFiles(String Path, String Mask, boolean CaseSensitive, boolean Recursive)
	{
		TSBBoolean Skip;
		TSBBoolean Cancel;
		String RemoteName;
		String LastErrMsg;
		String RegexValue;
		String CurDir;
		String ExprValue;
		int I;
		int J;
		int LastErrCode;
		boolean ErrorHappened;
		boolean LastOpFailed;
		boolean MaskMatched;
		ArrayList Listing;
		TElStringList MaskList;
		TElStringList NameList;
		TElStringTokenizer Tokenizer;
		TElFTPFileInfo Info;
		TElBuiltinExpressionEvaluator Evaluator;
		Skip = new TSBBoolean();
		Cancel = new TSBBoolean();
		RemoteName = "";
		LastErrMsg = "";
		RegexValue = "";
		CurDir = "";
		ExprValue = "";
		Listing = null;
		MaskList = null;
		Tokenizer = null;
		Info = null;
		Evaluator = null;
		// An empty Path makes the whole call a no-op: nothing is listed, deleted or thrown.
		if ((Path == null ? 0 : Path.length()) != 0)
		{
			try
			{
				Evaluator = null;
				ExprValue = "";
				NameList = new TElStringList();
				if (!SBStrUtils.stringStartsWith(Mask, "expr:", true))
				{
					if (SBStrUtils.stringStartsWith(Mask, "regex:", true))
						throw new EElFTPSError("Regular expressions in masks are not supported "+"in this version of compiler / platform");
					else
					{
						RegexValue = SBStrUtils.EmptyString;
						Tokenizer = new TElStringTokenizer();
						{
							// Example: mask "*.txt|*.log" yields the two-entry list ["*.txt",
							// "*.log"].
							Tokenizer.setDelimiters("|");
							Tokenizer.setSourceString(Mask);
							MaskList = Tokenizer.getAll();
						}
					}
				}
				else
				{
					// Starting at character 6 skips the five characters of "expr:". Example:
					// "expr:FileSize > 0" has length 17, which gives the 12-character expression
					// "FileSize > 0".
					ExprValue = SBStrUtils.stringSubstring(Mask, 6, (Mask == null ? 0 : Mask.length())- 5);
					Evaluator = new TElBuiltinExpressionEvaluator();
					((TElCustomExpressionEvaluator)Evaluator).setExpression(ExprValue);
				}
				try
				{
					// 47 is '/'
					if (Path.charAt(((Path == null ? 0 : Path.length()) - 1)) == 47)
						RemoteName = Path;
					else
					{
						final String[] ss = new String[]{RemoteName};
						system.fpc_unicodestr_concat(ss, Path, "/");
						RemoteName = ss[0];
					}
					Listing = new ArrayList();
					try
					{
						// The previous directory is saved so that the finally block can return to
						// it. Both listing calls below work on the current directory, which is why
						// cwd(Path) must come first.
						CurDir = getCurrentDir();
						try
						{
							cwd(Path);
							if (!getExtMLSTSupported())
								getFileList("", Listing);
							else
								mlsd(Listing);
							I = 0;
							{
								final int stop = Listing.getCount() - 1;
								if (stop >= I)
								{
									I--;
									do
										{
											I++;
											Info = (TElFTPFileInfo)Listing.getItem(I);
											// Clearing the slot hands ownership of Info to this
											// loop, which frees it on every branch, so freeing
											// Listing later does not touch it again.
											Listing.setItem(I, null);
											// Skipping ".", ".." and "/" keeps the recursion from
											// re-entering the current or parent directory.
											if ((system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "/") != 0))
											{
												// file type 1 is a directory
												if (Info.getFileType() != 1)
												{
													if (!SBStrUtils.stringIsEmpty(ExprValue))
													{
														// Variables are cleared and rebuilt for each file.
														// FileCTime and FileMTime both get getFileDate, and
														// the size is narrowed to int. The expression must
														// produce a Boolean, or the cast fails.
														Evaluator.getVariables().clear();
														Evaluator.getVariables().add("CurrentTime", ((TObject)(Object)SBUtils.utcNow()));
														Evaluator.getVariables().add("FileName", ((TObject)(Object)Info.getName()));
														Evaluator.getVariables().add("FileSize", ((TObject)(Object)Integer.valueOf((int)Info.getSize())));
														Evaluator.getVariables().add("FileCTime", ((TObject)(Object)Info.getFileDate()));
														Evaluator.getVariables().add("FileMTime", ((TObject)(Object)Info.getFileDate()));
														MaskMatched = (Boolean)((TElCustomExpressionEvaluator)Evaluator).getResultValue();
													}
													else if (!SBStrUtils.stringIsEmpty(RegexValue))
														MaskMatched = false;
													else
													{
														// The first matching wildcard ends the search.
														// Example: "report.txt" against ["*.log", "*.txt"]
														// fails at J=0 and matches at J=1.
														MaskMatched = false;
														J = 0;
														{
															final int stop1 = MaskList.getCount() - 1;
															if (stop1 >= J)
															{
																J--;
																do
																	{
																		J++;
																		if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(J), CaseSensitive))
																		{
																			MaskMatched = true;
																			break;
																		}
																	}
																	while (!(stop1 <= J));
															}
														}
													}
													// Only the name is recorded here; deletion waits
													// until the listing has been fully processed.
													if (MaskMatched)
														NameList.add(Info.getName());
												}
												else
												{
													// Without Recursive, subdirectories are freed and
													// skipped; continue jumps to the loop condition.
													if (!Recursive)
													{
														SBUtils.freeAndNil(new Object[]{Info});
														continue;
													}
													// Example: Path "/" with directory "docs" gives
													// "/docs", while Path "/data" gives "/data/docs".
													if (system.fpc_unicodestr_compare_equal(Path, "/") == 0)
													{
														final String[] ss = new String[]{RemoteName};
														system.fpc_unicodestr_concat(ss, Path, Info.getName());
														RemoteName = ss[0];
													}
													else
													{
														final String[] ss = new String[]{RemoteName};
														system.fpc_unicodestr_concat_multi(ss, new String[]{Path, "/", Info.getName()});
														RemoteName = ss[0];
													}
													// The subtree is emptied with the same mask before
													// removeDir is attempted. The nested call restores
													// the working directory to Path before it returns.
													removeFiles(RemoteName, Mask, CaseSensitive, Recursive);
													removeDir(RemoteName);
													SBUtils.releaseString(new String[]{RemoteName});
												}
												SBUtils.freeAndNil(new Object[]{Info});
											}
											else
												SBUtils.freeAndNil(new Object[]{Info});
										}
										while (!(stop >= I && stop <= I));
								}
							}
						}
						finally
						{
							// An exception from restoring the directory is rethrown only when
							// defaultExceptionHandler returns true; otherwise it is swallowed.
							try
							{
								cwd(CurDir);
							}
							catch (Exception e)
							{
								if (SBUtils.defaultExceptionHandler(e))
									throw e;
							}
							SBUtils.releaseString(new String[]{CurDir});
						}
					}
					finally
					{
						SBUtils.freeAndNil(new Object[]{Listing});
					}
					// Only the last failure's message and code are kept; ErrorHappened records
					// that at least one delete failed.
					ErrorHappened = false;
					LastErrCode = 0;
					LastErrMsg = SBStrUtils.EmptyString;
					I = 0;
					{
						final int stop2 = NameList.getCount() - 1;
						if (stop2 >= I)
						{
							I--;
							do
								{
									I++;
									// The do-while(false) makes a single pass, giving the body its
									// own block.
									do
									{
										TSBBoolean.assign(false).fpcDeepCopy(Skip);
										TSBBoolean.assign(false).fpcDeepCopy(Cancel);
										if ((Path == null ? 0 : Path.length()) > 0)
											if (Path.charAt(((Path == null ? 0 : Path.length()) - 1)) != 47)
											{
												final String[] ss = new String[]{RemoteName};
												system.fpc_unicodestr_concat_multi(ss, new String[]{Path, "/", NameList.getString(I)});
												RemoteName = ss[0];
											}
											else
											{
												final String[] ss = new String[]{RemoteName};
												system.fpc_unicodestr_concat(ss, Path, NameList.getString(I));
												RemoteName = ss[0];
											}
										else
										{
											final String[] ss = new String[]{RemoteName};
											system.fpc_unicodestr_concat(ss, Path, NameList.getString(I));
											RemoteName = ss[0];
										}
										try
										{
											// If the callback sets Cancel, the method returns at
											// once. The finally blocks still run, but the error
											// throw after the loop is skipped.
											doFileOperation(TSBFtpFileOperation.ffoDeleteFile, RemoteName, "", Skip, Cancel);
											if (TSBBoolean.assign(Cancel))
												return;
											if (TSBBoolean.not(Skip))
											{
												LastOpFailed = false;
												try
												{
													delete(RemoteName);
												}
												catch (Exception e)
												{
													// defaultExceptionHandler decides first, and mode 1
													// is checked only after it.
													if (SBUtils.defaultExceptionHandler(e))
														throw e;
													// error handling mode 1 passes the error on at once
													if (getOperationErrorHandling().fpcOrdinal() == 1)
														throw e;
													LastOpFailed = true;
													ErrorHappened = true;
													LastErrMsg = e.getMessage();
													// Exceptions of other types leave LastErrCode at its
													// previous value, which starts at 0.
													if (e instanceof EObnoRixError)
														LastErrCode = ((EObnoRixError)e).getErrorCode();
												}
												// Cancel is reset here, so only the result handler's
												// answer decides whether to stop.
												TSBBoolean.assign(false).fpcDeepCopy(Cancel);
												if (!LastOpFailed)
													doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, RemoteName, "", 0, "", Cancel);
												else
													doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, RemoteName, "", LastErrCode, LastErrMsg, Cancel);
												if (TSBBoolean.assign(Cancel))
													return;
											}
										}
										finally
										{
											SBUtils.releaseString(new String[]{RemoteName});
										}
									}
									while (false);
								}
								while (!(stop2 <= I));
						}
					}
				}
				finally
				{
					SBUtils.freeAndNil(new Object[]{NameList});
				}
				// error handling mode 2 suppresses the final error
				if (ErrorHappened && getOperationErrorHandling().fpcOrdinal() != 2)
					throw new EElFTPSError(LastErrMsg, LastErrCode);
			}
			finally
			{
				SBUtils.freeAndNil(new Object[]{MaskList});
				SBUtils.freeAndNil(new Object[]{Tokenizer});
				SBUtils.freeAndNil(new Object[]{Evaluator});
				SBUtils.releaseString(new String[]{RegexValue});
				SBUtils.releaseString(new String[]{ExprValue});
			}
		}
	}

	/**
	 * A null list does nothing. Each name goes to delete exactly as given, so relative names
	 * resolve against the current directory. Unless a failure is rethrown, it reaches the caller
	 * only through doFileOperationResult, because nothing is thrown at the end.
	 */
	public final void removeFiles(TElStringList List)
	{
		TSBBoolean Skip;
		TSBBoolean Cancel;
		String LastErrMsg;
		int I;
		int LastErrCode;
		boolean LastOpFailed;
		Skip = new TSBBoolean();
		Cancel = new TSBBoolean();
		LastErrMsg = "";
		LastErrCode = 0;
		I = 0;
		if (List != null)
		{
			LastErrCode = 0;
			I = 0;
			{
				final int stop = List.getCount() - 1;
				if (stop >= I)
				{
					I--;
					do
						{
							I++;
							do
							{
								TSBBoolean.assign(false).fpcDeepCopy(Skip);
								TSBBoolean.assign(false).fpcDeepCopy(Cancel);
								doFileOperation(TSBFtpFileOperation.ffoDeleteFile, List.getString(I), "", Skip, Cancel);
								if (TSBBoolean.assign(Cancel))
									return;
								if (TSBBoolean.not(Skip))
								{
									LastOpFailed = false;
									try
									{
										delete(List.getString(I));
									}
									catch (Exception e)
									{
										if (SBUtils.defaultExceptionHandler(e))
											throw e;
										// error handling mode 1 passes the error on at once
										if (getOperationErrorHandling().fpcOrdinal() == 1)
											throw e;
										LastOpFailed = true;
										LastErrMsg = e.getMessage();
										// Exceptions that are not EObnoRixError are
										// reported with code -1.
										if (!(e instanceof EObnoRixError))
											LastErrCode = -1;
										else
											LastErrCode = ((EObnoRixError)e).getErrorCode();
									}
									// Cancel is cleared so that only doFileOperationResult can
									// stop the run at this point.
									TSBBoolean.assign(false).fpcDeepCopy(Cancel);
									if (!LastOpFailed)
										doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, List.getString(I), "", 0, "", Cancel);
									else
										doFileOperationResult(TSBFtpFileOperation.ffoDeleteFile, List.getString(I), "", LastErrCode, LastErrMsg, Cancel);
									if (TSBBoolean.assign(Cancel))
										return;
								}
							}
							while (false);
						}
						while (!(stop <= I));
				}
			}
		}
	}

	/**
	 * Copies the array into a new one, wraps the names in a temporary TElStringList and delegates
	 * to the list overload; the list is freed even if that overload throws. A null or empty array
	 * deletes nothing.
	 */
	public final void removeFiles(String[] List)
	{
		int I;
		TElStringList Lst;
		I = 0;
		{
			final String[] arrlist = List;
			final String[] List1 = new String[arrlist != null ? arrlist.length : 0];
			system.fpc_initialize_array_unicodestring(List1, 0);
			system.fpc_copy_shallow_array(arrlist, List1, -1, -1);
			List = List1;
		}
		Lst = new TElStringList();
		try
		{
			I = 0;
			{
				final int stop = (List != null ? List.length : 0)- 1;
				if (stop >= I)
				{
					I--;
					do
						{
							I++;
							Lst.add(List[I]);
						}
						while (!(stop <= I));
				}
			}
			removeFiles(Lst);
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{Lst});
		}
	}

	/**
	 * Returns getCipherSuite unchanged.
	 */
	public final short tElSimpleFTPSClient$CipherSuite$public$getter$452()
	{
		short result;
		result = 0;
		result = getCipherSuite();
		return result;
	}

	/**
	 * Returns getCompressionAlgorithm unchanged.
	 */
	public final short tElSimpleFTPSClient$CompressionAlgorithm$public$getter$455()
	{
		short result;
		result = 0;
		result = getCompressionAlgorithm();
		return result;
	}

	/**
	 * These getters return the stored fields directly and send no request to the server.
	 */
	public boolean getActive()
	{
		boolean result;
		result = false;
		result = FActive;
		return result;
	}

	public String getLastReceivedReply()
	{
		String result;
		result = "";
		result = FLastGotString;
		return result;
	}

	public boolean getModeZSupported()
	{
		boolean result;
		result = false;
		result = FModeZSupported;
		return result;
	}

	public boolean getExtMLSTSupported()
	{
		boolean result;
		result = false;
		result = FExtMLSTSupported;
		return result;
	}

	public boolean getExtMDTMSupported()
	{
		boolean result;
		result = false;
		result = FExtMDTMSupported;
		return result;
	}

	public boolean getExtMFMTSupported()
	{
		boolean result;
		result = false;
		result = FExtMFMTSupported;
		return result;
	}

	public boolean getExtSIZESupported()
	{
		boolean result;
		result = false;
		result = FExtSIZESupported;
		return result;
	}

	public boolean getExtRESTSupported()
	{
		boolean result;
		result = false;
		result = FExtRESTSupported;
		return result;
	}

	public boolean getExtXCRCSupported()
	{
		boolean result;
		result = false;
		result = FExtXCRCSupported;
		return result;
	}

	public boolean getExtXMD5Supported()
	{
		boolean result;
		result = false;
		result = FExtXMD5Supported;
		return result;
	}

	public boolean getExtXSHA1Supported()
	{
		boolean result;
		result = false;
		result = FExtXSHA1Supported;
		return result;
	}
}
