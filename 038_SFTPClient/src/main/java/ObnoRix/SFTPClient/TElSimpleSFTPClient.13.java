package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElBuiltinExpressionEvaluator;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SSHCommon.IElSSHAuthHandlerContainer;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSimpleSFTPClient extends TSBBaseObject implements IElSSHAuthHandlerContainer {

	protected TElSftpOperation FCurOp;
	protected Object FOpParams;
	protected String FOpStrParams;

	protected TElSftpClient FSFTPClient;
	protected int FLastOpTick;

	protected TElSharedResource FSR;

	public final void readDirectory(byte[] Handle, ArrayList Listing, String Mask, String DirectoryMask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories, boolean Recursive, String Path) {
		String RegexValue = "";
		String ExprValue = "";

		byte[] AHandle = null;
		String SubPath = "";
		ArrayList Lst = null;
		int I = 0;
		int J = 0;

		TElSftpFileInfo Info = null;
		boolean MaskMatched = false;
		TElStringList MaskList = null;
		TElStringTokenizer Tokenizer = null;
		TElBuiltinExpressionEvaluator Evaluator = null;
		Evaluator = null;
		if (SBStrUtils.stringStartsWith(Mask, "expr:", true)) {
			// the text after the "expr:" prefix is evaluated as an expression for each entry
			ExprValue = SBStrUtils.stringSubstring(Mask, 6, ((Mask == null) ? 0 : Mask.length()) - 5);
			Evaluator = new TElBuiltinExpressionEvaluator();
			Evaluator.setExpression(ExprValue);
		} else if (SBStrUtils.stringStartsWith(Mask, "regex:", true)) {
			// Masks with the "regex:" prefix are always rejected before any directory is read.
			throw new EElSimpleSFTPClientError("Regular expressions in masks are not supported in this version of compiler / platform");
		} else {
			// A plain mask is split on "|" into alternatives. An entry matches if any one of them
			// matches, e.g. "*.txt|*.log".
			RegexValue = "";
			Tokenizer = new TElStringTokenizer();
			Tokenizer.setDelimiters("|");
			Tokenizer.setSourceString(Mask);
			MaskList = Tokenizer.getAll();
		}

		try {
			Lst = new ArrayList();
			try {
				readDirectory(Handle, Lst);
				int count = Lst.getCount() - 1;
				if (count >= 0) {
					for (int index = 0; index <= count; ++index) {
						I = index;
						Info = (TElSftpFileInfo) Lst.getItem(I);
						// Recursion runs before this entry is filtered, so a subdirectory's
						// matches land in Listing before the subdirectory's own entry. The parent
						// handle stays open for the whole descent, one handle per level.
						if (Recursive) {
							// "." and ".." are never descended into, but they still go through the
							// mask filter below like any other directory.
							if ((Info.getAttributes().getDirectory()) && (system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0)) {
								// Builds the child path without doubling the root slash: "/" with
								// "docs" gives "/docs", while "/home" with "docs" gives
								// "/home/docs".
								if (system.fpc_unicodestr_compare_equal(Path, "/") == 0) {
									String[] subPathBuf = new String[1];
									system.fpc_initialize_array_unicodestring(subPathBuf, 0);
									subPathBuf[0] = SubPath;
									system.fpc_unicodestr_concat(subPathBuf, Path, Info.getName());
									SubPath = subPathBuf[0];
								} else {
									String[] subPathBuf = new String[1];
									system.fpc_initialize_array_unicodestring(subPathBuf, 0);
									subPathBuf[0] = SubPath;
									String[] parts = new String[3];
									system.fpc_initialize_array_unicodestring(parts, 0);
									parts[0] = Path;
									parts[1] = "/";
									parts[2] = Info.getName();
									system.fpc_unicodestr_concat_multi(subPathBuf, parts);
									SubPath = subPathBuf[0];
								}

								AHandle = openDirectory(SubPath);
								try {
									readDirectory(AHandle, Listing, Mask, DirectoryMask, CaseSensitive, IncludeFiles, IncludeDirectories, Recursive, SubPath);
								} finally {
									closeHandle(AHandle);
								}

							}

						}

						// && binds tighter than ||, so files pass only with IncludeFiles and
						// directories only with IncludeDirectories; everything else is rejected
						// without testing the mask.
						if ((!Info.getAttributes().getDirectory()) && (IncludeFiles) || (Info.getAttributes().getDirectory()) && (IncludeDirectories)) {
							if (!SBStrUtils.stringIsEmpty(ExprValue)) {
								// Variables are cleared for each entry, so an entry without size
								// or time attributes cannot see the previous entry's FileSize,
								// FileCTime or FileMTime.
								Evaluator.getVariables().clear();
								Evaluator.getVariables().add("CurrentTime", (TObject) (Object) SBUtils.utcNow());
								Evaluator.getVariables().add("FileName", (TObject) (Object) Info.getName());
								// FileSize, FileCTime and FileMTime exist only when the server
								// sent that attribute, so an expression may find them unset.
								if (Info.getAttributes().isAttributeIncluded(1)) {
									Evaluator.getVariables().add("FileSize", (TObject) (Object) Integer.valueOf((int) Info.getAttributes().getSize()));
								}

								if (Info.getAttributes().isAttributeIncluded(256)) {
									Evaluator.getVariables().add("FileCTime", (TObject) (Object) Info.getAttributes().getCTime());
								}

								if (Info.getAttributes().isAttributeIncluded(128)) {
									Evaluator.getVariables().add("FileMTime", (TObject) (Object) Info.getAttributes().getMTime());
								}

								// The expression must produce a Boolean; any other result makes
								// this cast throw.
								MaskMatched = (Boolean) Evaluator.getResultValue();
							} else if (!SBStrUtils.stringIsEmpty(RegexValue)) {
								MaskMatched = false;
							} else {
								MaskMatched = false;
								int maskCount = MaskList.getCount() - 1;
								if (maskCount >= 0) {
									for (int maskIndex = 0; maskIndex <= maskCount; ++maskIndex) {
										J = maskIndex;
										if (SBStrUtils.filenameMatchesMask(Info.getName(), MaskList.getString(J), CaseSensitive)) {
											MaskMatched = true;
											break;
										}

									}

								}

							}

						} else {
							MaskMatched = false;
						}

						// Entries that are rejected are freed here. Accepted ones are added to
						// Listing, which holds them from then on.
						if (!MaskMatched) {
							Object[] infoRef = new Object[1];
							infoRef[0] = Info;
							SBUtils.freeAndNil(infoRef);
							Info = (TElSftpFileInfo) infoRef[0];
						} else {
							// The stored path always ends with a slash, e.g. "/home" becomes
							// "/home/". The root is kept as "/" so it does not become "//".
							Info.setPath(Path);
							if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
								String pathWithSlash = "";
								String[] pathBuf = new String[1];
								system.fpc_initialize_array_unicodestring(pathBuf, 0);
								pathBuf[0] = pathWithSlash;
								system.fpc_unicodestr_concat(pathBuf, Info.getPath(), "/");
								Info.setPath(pathBuf[0]);
							}

							Listing.add(Info);
						}

					}

				}

			} finally {
				Object[] lstRef = new Object[1];
				lstRef[0] = Lst;
				SBUtils.freeAndNil(lstRef);
				Lst = (ArrayList) lstRef[0];
			}

		} finally {
			Object[] evaluatorRef = new Object[1];
			evaluatorRef[0] = Evaluator;
			SBUtils.freeAndNil(evaluatorRef);
			Evaluator = (TElBuiltinExpressionEvaluator) evaluatorRef[0];
			Object[] tokenizerRef = new Object[1];
			tokenizerRef[0] = Tokenizer;
			SBUtils.freeAndNil(tokenizerRef);
			Tokenizer = (TElStringTokenizer) tokenizerRef[0];
			Object[] maskListRef = new Object[1];
			maskListRef[0] = MaskList;
			SBUtils.freeAndNil(maskListRef);
			MaskList = (TElStringList) maskListRef[0];
			String[] exprRef = new String[1];
			system.fpc_initialize_array_unicodestring(exprRef, 0);
			exprRef[0] = ExprValue;
			SBUtils.releaseString(exprRef);
			ExprValue = exprRef[0];
			String[] regexRef = new String[1];
			system.fpc_initialize_array_unicodestring(regexRef, 0);
			regexRef[0] = RegexValue;
			SBUtils.releaseString(regexRef);
			RegexValue = regexRef[0];
		}

	}

	public final void listDirectory(String Path, ArrayList Listing) {
		try {
			byte[] AHandle = null;

			if (Listing != null) {
				AHandle = openDirectory(Path);
				try {
					readDirectory(AHandle, Listing);
				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}

	}

	public final void listDirectory(String Path, ArrayList Listing, boolean Recursive) {
		try {
			String SubPath = "";

			byte[] AHandle = new byte[0];
			int I = 0;
			ArrayList Lst = null;
			TElSftpFileInfo Info = null;

			// A null Listing is rejected before any handle is opened. Checked exceptions leave
			// through rethrow$.
			if (Listing != null) {
				try {
					AHandle = openDirectory(Path);
					if (!Recursive) {
						readDirectory(AHandle, Listing);
					} else {
						Lst = new ArrayList();
						try {
							readDirectory(AHandle, Lst);
							int count = Lst.getCount() - 1;
							if (count >= 0) {
								for (int index = 0; index <= count; ++index) {
									I = index;
									Info = (TElSftpFileInfo) Lst.getItem(I);
									// In recursive mode "." and ".." are dropped. The
									// non-recursive branch above passes them through unchanged.
									if ((system.fpc_unicodestr_compare_equal(Info.getName(), ".") != 0) && (system.fpc_unicodestr_compare_equal(Info.getName(), "..") != 0)) {
										if (!Info.getAttributes().getDirectory()) {
											Info.setPath(Path);
											if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
												String pathWithSlash = "";
												String[] pathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(pathBuf, 0);
												pathBuf[0] = pathWithSlash;
												system.fpc_unicodestr_concat(pathBuf, Info.getPath(), "/");
												Info.setPath(pathBuf[0]);
											}

											// Unlike the masked variant, a directory is added
											// before its contents, so the listing is in pre-order.
											Listing.add(Info);
										} else {
											Info.setPath(Path);
											if (system.fpc_unicodestr_compare_equal(Path, "/") != 0) {
												String pathWithSlash = "";
												String[] pathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(pathBuf, 0);
												pathBuf[0] = pathWithSlash;
												system.fpc_unicodestr_concat(pathBuf, Info.getPath(), "/");
												Info.setPath(pathBuf[0]);
											}

											Listing.add(Info);
											if (system.fpc_unicodestr_compare_equal(Path, "/") == 0) {
												String[] subPathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(subPathBuf, 0);
												subPathBuf[0] = SubPath;
												system.fpc_unicodestr_concat(subPathBuf, Path, Info.getName());
												SubPath = subPathBuf[0];
											} else {
												String[] subPathBuf = new String[1];
												system.fpc_initialize_array_unicodestring(subPathBuf, 0);
												subPathBuf[0] = SubPath;
												String[] parts = new String[3];
												system.fpc_initialize_array_unicodestring(parts, 0);
												parts[0] = Path;
												parts[1] = "/";
												parts[2] = Info.getName();
												system.fpc_unicodestr_concat_multi(subPathBuf, parts);
												SubPath = subPathBuf[0];
											}

											// The recursive call opens its own handle while this
											// level's handle stays open until the finally below.
											listDirectory(SubPath, Listing, true);
										}

									}

								}

							}

						} finally {
							Object[] lstRef = new Object[1];
							lstRef[0] = Lst;
							SBUtils.freeAndNil(lstRef);
							Lst = (ArrayList) lstRef[0];
						}

					}

				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}

	}

	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories) {
		try {
			byte[] AHandle = null;

			if (Listing != null) {
				AHandle = openDirectory(Path);
				try {
					readDirectory(AHandle, Listing, Mask, CaseSensitive, IncludeFiles, IncludeDirectories);
				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}

	}

	public final void listDirectory(String Path, ArrayList Listing, String Mask, boolean CaseSensitive, boolean IncludeFiles, boolean IncludeDirectories, boolean Recursive) {
		try {
			byte[] AHandle = null;

			if (Listing != null) {
				AHandle = openDirectory(Path);
				try {
					// Mask is passed as both the name mask and DirectoryMask.
					readDirectory(AHandle, Listing, Mask, Mask, CaseSensitive, IncludeFiles, IncludeDirectories, Recursive, Path);
				} finally {
					closeHandle(AHandle);
				}

			} else {
				throw new Exception("Listing argument shouldn't be equal to null");
			}
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}

	}

	public final void readSymLink(String Path, TElSftpFileInfo Info) {
		FSR.waitToWrite();
		try {
			// FCurOp and FOpParams are set under the lock before the synchronous call, so they
			// describe the request in progress while it runs.
			FCurOp = TElSftpOperation.soReadSymLink;
			FOpParams = Info;
			// FLastOpTick records the time of the latest request, truncated to int.
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.readSymLinkSync(Path);
		} finally {
			FSR.done();
		}

	}

	public final int read(byte[] Handle, long Offset, byte[][] Buffer, int Length) {
		int result = 0;
		FSR.waitToWrite();
		try {
			FCurOp = TElSftpOperation.soRead;
			FLastOpTick = (int)SBUtils.getTickCount();
			// Only Buffer[0] is used, and data is written starting at its index 0.
			result = FSFTPClient.readSync(Handle, Offset, Buffer[0], 0, Length);
		} finally {
			FSR.done();
		}

		return result;
	}

	public final int read(byte[] Handle, long Offset, byte[] Buffer, int StartIndex, int Count) {
		int result = 0;
		FSR.waitToWrite();
		try {
			FCurOp = TElSftpOperation.soRead;
			FLastOpTick = (int)SBUtils.getTickCount();
			result = FSFTPClient.readSync(Handle, Offset, Buffer, StartIndex, Count);
		} finally {
			FSR.done();
		}

		return result;
	}

	public final void removeDirectory(String Path) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.removeDirectorySync(Path);
		} finally {
			FSR.done();
		}

	}

	public final void removeDirectory(String Path, boolean Recursive) {
		String PathName = "";

		// A null or empty path does nothing, even when Recursive is set.
		if (((Path == null) ? 0 : Path.length()) != 0) {
			if (!Recursive) {
				removeDirectory(Path);
			} else {
				// Adds a trailing slash, so "/tmp/a" becomes "/tmp/a/"; a path that already ends
				// in "/" is kept as is.
				if (Path.charAt(Path.length() - 1) != '/') {
					String[] pathBuf = new String[1];
					system.fpc_initialize_array_unicodestring(pathBuf, 0);
					pathBuf[0] = PathName;
					system.fpc_unicodestr_concat(pathBuf, Path, "/");
					PathName = pathBuf[0];
				} else {
					PathName = Path;
				}

				// Files at every level are removed first, and only then the directory tree itself.
				removeFiles(PathName, "*", false, true);
				removeDirectorySubtree(PathName);
			}

		}

	}

	public final void removeFile(String Filename) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.removeFileSync(Filename);
		} finally {
			FSR.done();
		}

	}

	public final void removeFiles(String Path, String Mask, boolean CaseSensitive, boolean Recursive) {
		TElStringList FileList = null;

		if (((Path == null) ? 0 : Path.length()) != 0) {
			FileList = new TElStringList();
			try {
				// Matching names are collected before the lock is taken. They are then removed in
				// one batch while the lock is held.
				getFilenamesMatchingTheMask(Path, Mask, CaseSensitive, Recursive, FileList);
				FSR.waitToWrite();
				try {
					FLastOpTick = (int)SBUtils.getTickCount();
					FSFTPClient.removeFilesSync(FileList);
				} finally {
					FSR.done();
				}

			} finally {
				Object[] fileListRef = new Object[1];
				fileListRef[0] = FileList;
				SBUtils.freeAndNil(fileListRef);
				FileList = (TElStringList) fileListRef[0];
			}

		}

	}

	public final void removeFiles(TElStringList List) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.removeFilesSync(List);
		} finally {
			FSR.done();
		}

	}

	public final void removeFiles(String[] List) {
		// The caller's array is copied first. A null array yields an empty list, which is still
		// passed on to removeFiles.
		String[] listCopy = new String[(List == null) ? 0 : List.length];
		system.fpc_initialize_array_unicodestring(listCopy, 0);
		system.fpc_copy_shallow_array(List, listCopy, -1, -1);
		List = listCopy;
		int I = 0;
		TElStringList Lst = null;
		Lst = new TElStringList();
		try {
			int count = ((List == null) ? 0 : List.length) - 1;
			if (count >= 0) {
				for (int index = 0; index <= count; ++index) {
					I = index;
					Lst.add(List[I]);
				}

			}

			removeFiles(Lst);
		} finally {
			Object[] lstRef = new Object[1];
			lstRef[0] = Lst;
			SBUtils.freeAndNil(lstRef);
			Lst = (TElStringList) lstRef[0];
		}

	}

	public final void renameFile(String OldPath, String NewPath) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FSFTPClient.renameFileSync(OldPath, NewPath);
		} finally {
			FSR.done();
		}

	}

	public final String requestAbsolutePath(String Path) {
		String result = "";
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAbsolutePath;
			FSFTPClient.requestAbsolutePathSync(Path);
		} finally {
			FSR.done();
		}

		// The result is taken from FOpStrParams, which this method never assigns. It holds
		// whatever the synchronous call left there, read after the lock is released.
		result = FOpStrParams;
		return result;
	}

	public final String requestAbsolutePathEx(String Path, TSBSftpRealpathControl Control, TElStringList ComposePath) {
		String result = "";
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAbsolutePath;
			FSFTPClient.requestAbsolutePathExSync(Path, Control, ComposePath);
		} finally {
			FSR.done();
		}

		result = FOpStrParams;
		return result;
	}

	public final void requestAttributes(String Path, boolean FollowSymLinks, TElSftpFileAttributes Attributes) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAttributes;
			FOpParams = Attributes;
			FSFTPClient.requestAttributesSync(Path, FollowSymLinks);
		} finally {
			FSR.done();
		}

	}

	public final void requestAttributes(byte[] Handle, TElSftpFileAttributes Attributes) {
		FSR.waitToWrite();
		try {
			FLastOpTick = (int)SBUtils.getTickCount();
			FCurOp = TElSftpOperation.soRequestAttributes;
			FOpParams = Attributes;
			FSFTPClient.requestAttributesSync(Handle);
		} finally {
			FSR.done();
		}

	}

}
