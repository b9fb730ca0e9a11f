package ObnoRix.FTPSClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElCustomFileSystemAdapter;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCaseConversion;
import ObnoRix.Base.TSBFileCopyMode;
import ObnoRix.Base.TSBFileTransferMode;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleFTPSClient extends TSBBaseObject
{
	protected boolean FCopyEmptyDirs = false;
	protected boolean FOpCriteriaNotMet = false;

	protected final void recursiveDownloadFiles(String RemotePath, String RemoteMask, String LocalPath, TSBFileTransferMode Mode, TSBFileCopyMode CopyMode, boolean CaseSensitive, TSBCaseConversion CaseConversion, boolean Recursive)
	{
		TSBBoolean Skip = new TSBBoolean();
		TSBBoolean Cancel = new TSBBoolean();
		String LocalName = "";
		String RemoteName = "";
		String LastErrMsg = "";
		String RegexValue = "";
		String CurDir = "";
		String ExprValue = "";
		ObnoRix.Base.ArrayList Listing = null;
		int i = 0;
		int j = 0;
		int LastErrCode = 0;
		boolean ErrorHappened = false;
		boolean LastOpFailed = false;
		boolean MaskMatched = false;
		ObnoRix.Base.TElStringList MaskList = null;
		ObnoRix.Base.TElStringTokenizer Tokenizer = null;
		ObnoRix.FTPSClient.TElFTPFileInfo Info = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		TElStringList NameList = null;
		TElStringList ToDeleteList = null;
		LocalName = "";
		RemoteName = "";
		TSBBoolean.assign(false).fpcDeepCopy(Skip);
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		LastErrMsg = "";
		LastErrCode = 0;
		ErrorHappened = false;
		LastOpFailed = false;
		MaskMatched = false;
		RegexValue = "";
		CurDir = "";
		Evaluator = (TElBuiltinExpressionEvaluator) null;
		ExprValue = "";
		if (RemotePath != null && RemotePath.length() != 0)
		{
			ObnoRix.Base.TElCustomFileSystemAdapter FSAdapter = currentFSAdapter();
			if (SBStrUtils.stringStartsWith(RemoteMask, "expr:", true))
			{
				ExprValue = SBStrUtils.stringSubstring(RemoteMask, 6, (RemoteMask == null ? 0 : RemoteMask.length()) - 5);

				Evaluator = new TElBuiltinExpressionEvaluator();
				Evaluator.setExpression(ExprValue);
			}
			else
			{
				if (SBStrUtils.stringStartsWith(RemoteMask, "regex:", true))
				{
					throw new EElFTPSError("Regular expressions in masks are not supported in this version of compiler / platform");
				}
				RegexValue = SBStrUtils.EmptyString;
				Tokenizer = new ObnoRix.Base.TElStringTokenizer();
				Tokenizer.setDelimiters("|");
				Tokenizer.setSourceString(RemoteMask);
				MaskList = Tokenizer.getAll();
			}
			if (FCopyEmptyDirs && !FSAdapter.directoryExists(LocalPath))
			{
				TSBBoolean.assign(false).fpcDeepCopy(Skip);
				TSBBoolean.assign(false).fpcDeepCopy(Cancel);
				conditionallyCreateLocalDirectory(LocalPath, FSAdapter, Skip, Cancel);
				if (TSBBoolean.assign(Skip))
				{
					return;
				}
				else
				{
					if (TSBBoolean.assign(Cancel))
					{
						throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
					}
				}
			}
			NameList = new TElStringList();
			try
			{
				if (!SBStrUtils.stringEndsWith(RemotePath, "/"))
				{
					String localValue = RemoteName;
					String[] values = new String[1];
					system.fpc_initialize_array_unicodestring(values, 0);
					values[0] = localValue;
					system.fpc_unicodestr_concat(values, RemotePath, "/");
					RemoteName = values[0];
				}
				else
				{
					RemoteName = RemotePath;
				}
				if (CopyMode.fpcOrdinal() == 2)
				{
					ToDeleteList = new TElStringList();
				}
				else
				{
					ToDeleteList = null;
				}
				try
				{
					Listing = new ObnoRix.Base.ArrayList();
					try
					{
						CurDir = getCurrentDir();
						try
						{
							cwd(RemotePath);
							if (!getExtMLSTSupported())
							{
								getFileList("", Listing);
							}
							else
							{
								mlsd(Listing);
							}
							int lastIndex = Listing.getCount() - 1;
							i = 0;
							if (lastIndex >= i)
							{
								i--;
								do
								{
									i++;
									Info = (TElFTPFileInfo) (Object) Listing.getItem(i);
									Listing.setItem(i, null);
									if (system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0 && system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0 && system.fpc_unicodestr_compare_equal(Info.getName(), "/") != 0)
									{
										// file type 1 is a directory
										if (Info.getFileType() != 1)
										{
											if (!SBStrUtils.stringIsEmpty(ExprValue))
											{
												Evaluator.getVariables().clear();
												Evaluator.getVariables().add("CurrentTime", (TObject) (Object) SBUtils.utcNow());
												Evaluator.getVariables().add("FileName", (TObject) (Object) Info.getName());
												Evaluator.getVariables().add("FileSize", (TObject) (Object) Integer.valueOf((int) Info.getSize()));
												Evaluator.getVariables().add("FileCTime", (TObject) (Object) Info.getFileDate());
												Evaluator.getVariables().add("FileMTime", (TObject) (Object) Info.getFileDate());
												MaskMatched = (boolean) Evaluator.getResultValue();
											}
											else
											{
												if (!SBStrUtils.stringIsEmpty(RegexValue))
												{
													MaskMatched = false;
												}
												else
												{
													MaskMatched = false;
													int iterVar0 = MaskList.getCount() - 1;
													j = 0;
													if (iterVar0 >= j)
													{
														j--;
														do
														{
															j++;
															if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(j), CaseSensitive))
															{
																MaskMatched = true;
																break;
															}
														} while (!(iterVar0 <= j));
													}
												}
											}
											if (MaskMatched)
											{
												NameList.add(Info.getName());
											}
										}
										else
										{
											if (!Recursive)
											{
												{
													Object[] arguments = new Object[1];
													arguments[0] = Info;
													SBUtils.freeAndNil(arguments);
													Info = (TElFTPFileInfo) arguments[0];
												}
												continue;
											}
											if (CaseConversion.fpcOrdinal() != 1)
											{
												if (CaseConversion.fpcOrdinal() != 2)
												{
													LocalName = Info.getName();
												}
												else
												{
													LocalName = SBStrUtils.stringToUpper(Info.getName());
												}
											}
											else
											{
												LocalName = SBStrUtils.stringToLower(Info.getName());
											}
											if (RemotePath != null && RemotePath.length() > 0 && !SBStrUtils.stringEndsWith(RemotePath, "/"))
											{
												String localValue = RemoteName;
												String[] values = new String[1];
												system.fpc_initialize_array_unicodestring(values, 0);
												values[0] = localValue;
												String[] parts = new String[3];
												system.fpc_initialize_array_unicodestring(parts, 0);
												parts[0] = RemotePath;
												parts[1] = "/";
												parts[2] = Info.getName();
												system.fpc_unicodestr_concat_multi(values, parts);
												RemoteName = values[0];
											}
											else
											{
												String localValue = RemoteName;
												String[] values = new String[1];
												system.fpc_initialize_array_unicodestring(values, 0);
												values[0] = localValue;
												system.fpc_unicodestr_concat(values, RemotePath, Info.getName());
												RemoteName = values[0];
											}
											String localValue = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											recursiveDownloadFiles(RemoteName, RemoteMask, values0[0], Mode, CopyMode, CaseSensitive, CaseConversion, Recursive);
											localValue = RemoteName;
											String[] values1 = new String[1];
											system.fpc_initialize_array_unicodestring(values1, 0);
											values1[0] = localValue;
											SBUtils.releaseString(values1);
											RemoteName = values1[0];
											localValue = LocalName;
											String[] values2 = new String[1];
											system.fpc_initialize_array_unicodestring(values2, 0);
											values2[0] = localValue;
											SBUtils.releaseString(values2);
											LocalName = values2[0];
										}
										{
											Object[] arguments = new Object[1];
											arguments[0] = Info;
											SBUtils.freeAndNil(arguments);
											Info = (TElFTPFileInfo) arguments[0];
										}
									}
									else
									{
										{
											Object[] arguments = new Object[1];
											arguments[0] = Info;
											SBUtils.freeAndNil(arguments);
											Info = (TElFTPFileInfo) arguments[0];
										}
									}
								} while (!(lastIndex <= i));
							}
						}
						finally
						{
							try
							{
								cwd(CurDir);
							}
							catch (Exception ignore)
							{
								if (SBUtils.defaultExceptionHandler(ignore))
									throw ignore;
							}
							String localValue = CurDir;
							String[] values = new String[1];
							system.fpc_initialize_array_unicodestring(values, 0);
							values[0] = localValue;
							SBUtils.releaseString(values);
							CurDir = values[0];
						}
					}
					finally
					{
						{
							Object[] arguments = new Object[1];
							arguments[0] = Listing;
							SBUtils.freeAndNil(arguments);
							Listing = (ObnoRix.Base.ArrayList) arguments[0];
						}
					}
					ErrorHappened = false;
					LastErrCode = 0;
					LastErrMsg = "";
					if (!FCopyEmptyDirs && NameList.getCount() > 0 && !FSAdapter.directoryExists(LocalPath))
					{
						TSBBoolean.assign(false).fpcDeepCopy(Skip);
						TSBBoolean.assign(false).fpcDeepCopy(Cancel);
						conditionallyCreateLocalDirectory(LocalPath, FSAdapter, Skip, Cancel);
						if (TSBBoolean.assign(Skip))
						{
							return;
						}
						else
						{
							if (TSBBoolean.assign(Cancel))
							{
								throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
							}
						}
					}
					j = NameList.getCount() - 1;
					i = 0;
					if (j >= i)
					{
						i--;
						do
						{
							i++;
							if (CaseConversion.fpcOrdinal() != 1)
							{
								if (CaseConversion.fpcOrdinal() != 2)
								{
									LocalName = NameList.getString(i);
								}
								else
								{
									LocalName = SBStrUtils.stringToUpper(NameList.getString(i));
								}
							}
							else
							{
								LocalName = SBStrUtils.stringToLower(NameList.getString(i));
							}
							TSBBoolean.assign(false).fpcDeepCopy(Skip);
							TSBBoolean.assign(false).fpcDeepCopy(Cancel);
							if (RemotePath != null && RemotePath.length() > 0 && !SBStrUtils.stringEndsWith(RemotePath, "/"))
							{
								String localValue = RemoteName;
								String[] values = new String[1];
								system.fpc_initialize_array_unicodestring(values, 0);
								values[0] = localValue;
								String[] parts = new String[3];
								system.fpc_initialize_array_unicodestring(parts, 0);
								parts[0] = RemotePath;
								parts[1] = "/";
								parts[2] = NameList.getString(i);
								system.fpc_unicodestr_concat_multi(values, parts);
								RemoteName = values[0];
							}
							else
							{
								String localValue = RemoteName;
								String[] values = new String[1];
								system.fpc_initialize_array_unicodestring(values, 0);
								values[0] = localValue;
								system.fpc_unicodestr_concat(values, RemotePath, NameList.getString(i));
								RemoteName = values[0];
							}
							try
							{
								String localValue = "";
								String[] values = new String[1];
								system.fpc_initialize_array_unicodestring(values, 0);
								values[0] = localValue;
								String[] parts = new String[3];
								system.fpc_initialize_array_unicodestring(parts, 0);
								parts[0] = LocalPath;
								parts[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
								parts[2] = LocalName;
								system.fpc_unicodestr_concat_multi(values, parts);
								doFileOperation(TSBFtpFileOperation.ffoDownloadFile, RemoteName, values[0], Skip, Cancel);
								if (TSBBoolean.assign(Cancel))
								{
									throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
								}
								else
								{
									if (TSBBoolean.not(Skip))
									{
										LastOpFailed = false;
										try
										{
											String localValue0 = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue0;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											internalDownloadFile(RemoteName, values0[0], Mode, -1L, true);
										}
										catch (EElFTPInternalMultipleFileOperationCancellationException ee)
										{
											throw ee;
										}
										catch (Exception e)
										{
											if (SBUtils.defaultExceptionHandler(e))
												throw e;
											if (getOperationErrorHandling().fpcOrdinal() == 1)
											{
												throw e;
											}
											LastOpFailed = true;
											ErrorHappened = true;
											LastErrMsg = e.getMessage();
											if (e instanceof EObnoRixError)
											{
												LastErrCode = ((EObnoRixError) e).getErrorCode();
											}
										}
										TSBBoolean.assign(false).fpcDeepCopy(Cancel);
										if (FOpCriteriaNotMet)
										{
											LastOpFailed = true;
											LastErrCode = 116740;
										}
										if (!LastOpFailed)
										{
											String localValue0 = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue0;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											doFileOperationResult(TSBFtpFileOperation.ffoDownloadFile, RemoteName, values0[0], 0, "", Cancel);
										}
										else
										{
											String localValue0 = "";
											String[] values0 = new String[1];
											system.fpc_initialize_array_unicodestring(values0, 0);
											values0[0] = localValue0;
											String[] parts0 = new String[3];
											system.fpc_initialize_array_unicodestring(parts0, 0);
											parts0[0] = LocalPath;
											parts0[1] = system.fpc_uchar_to_unicodestr(FSAdapter.getPathSeparator());
											parts0[2] = LocalName;
											system.fpc_unicodestr_concat_multi(values0, parts0);
											doFileOperationResult(TSBFtpFileOperation.ffoDownloadFile, RemoteName, values0[0], LastErrCode, LastErrMsg, Cancel);
										}
										if (TSBBoolean.assign(Cancel))
										{
											throw new EElFTPInternalMultipleFileOperationCancellationException("Multi-element operation cancelled (internal)");
										}
										else
										{
											if (!LastOpFailed)
											{
												if (CopyMode.fpcOrdinal() == 2)
												{
													ToDeleteList.add(RemoteName);
												}
												else
												{
													if (CopyMode.fpcOrdinal() == 1)
													{
														boolean[] arguments = new boolean[1];
														arguments[0] = ErrorHappened;
														boolean[] arguments0 = new boolean[1];
														arguments0[0] = LastOpFailed;
														int[] arguments1 = new int[1];
														arguments1[0] = LastErrCode;
														String localValue0 = LastErrMsg;
														String[] values0 = new String[1];
														system.fpc_initialize_array_unicodestring(values0, 0);
														values0[0] = localValue0;
														postTransferDeleteRemoteFile(RemoteName, arguments, arguments0, arguments1, values0, Skip, Cancel);
														ErrorHappened = arguments[0];
														LastOpFailed = arguments0[0];
														LastErrCode = arguments1[0];
														LastErrMsg = values0[0];
														if (TSBBoolean.assign(Cancel))
														{
															return;
														}
													}
												}
											}
										}
									}
								}
							}
							finally
							{
								String localValue0 = LocalName;
								String[] values0 = new String[1];
								system.fpc_initialize_array_unicodestring(values0, 0);
								values0[0] = localValue0;
								SBUtils.releaseString(values0);
								LocalName = values0[0];
								localValue0 = RemoteName;
								String[] values1 = new String[1];
								system.fpc_initialize_array_unicodestring(values1, 0);
								values1[0] = localValue0;
								SBUtils.releaseString(values1);
								RemoteName = values1[0];
							}
						} while (!(j <= i));
					}
					if (CopyMode.fpcOrdinal() == 2)
					{
						j = ToDeleteList.getCount() - 1;
						i = 0;
						if (j >= i)
						{
							i--;
							do
							{
								i++;
								String localValue = ToDeleteList.getString(i);
								boolean[] arguments = new boolean[1];
								arguments[0] = ErrorHappened;
								boolean[] arguments0 = new boolean[1];
								arguments0[0] = LastOpFailed;
								int[] arguments1 = new int[1];
								arguments1[0] = LastErrCode;
								String localValue0 = LastErrMsg;
								String[] values0 = new String[1];
								system.fpc_initialize_array_unicodestring(values0, 0);
								values0[0] = localValue0;
								postTransferDeleteRemoteFile(localValue, arguments, arguments0, arguments1, values0, Skip, Cancel);
								ErrorHappened = arguments[0];
								LastOpFailed = arguments0[0];
								LastErrCode = arguments1[0];
								LastErrMsg = values0[0];
								if (TSBBoolean.assign(Cancel))
								{
									return;
								}
							} while (!(j <= i));
						}
					}
				}
				finally
				{
					if (CopyMode.fpcOrdinal() == 2)
					{
						{
							Object[] arguments = new Object[1];
							arguments[0] = ToDeleteList;
							SBUtils.freeAndNil(arguments);
							ToDeleteList = (TElStringList) arguments[0];
						}
					}
				}
			}
			finally
			{
				{
					Object[] arguments = new Object[1];
					arguments[0] = NameList;
					SBUtils.freeAndNil(arguments);
					NameList = (TElStringList) arguments[0];
				}
				{
					Object[] arguments = new Object[1];
					arguments[0] = MaskList;
					SBUtils.freeAndNil(arguments);
					MaskList = (ObnoRix.Base.TElStringList) arguments[0];
				}
				{
					Object[] arguments = new Object[1];
					arguments[0] = Tokenizer;
					SBUtils.freeAndNil(arguments);
					Tokenizer = (ObnoRix.Base.TElStringTokenizer) arguments[0];
				}
				{
					Object[] arguments = new Object[1];
					arguments[0] = Evaluator;
					SBUtils.freeAndNil(arguments);
					Evaluator = (TElBuiltinExpressionEvaluator) arguments[0];
				}
				String localValue = RegexValue;
				String[] values = new String[1];
				system.fpc_initialize_array_unicodestring(values, 0);
				values[0] = localValue;
				SBUtils.releaseString(values);
				RegexValue = values[0];
				localValue = ExprValue;
				String[] values0 = new String[1];
				system.fpc_initialize_array_unicodestring(values0, 0);
				values0[0] = localValue;
				SBUtils.releaseString(values0);
				ExprValue = values0[0];
			}
			if (ErrorHappened && getOperationErrorHandling().fpcOrdinal() != 2)
			{
				throw new EElFTPSError(LastErrMsg, LastErrCode);
			}
		}
	}

}
