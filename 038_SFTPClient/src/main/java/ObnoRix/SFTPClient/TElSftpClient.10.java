package ObnoRix.SFTPClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TPlConverter;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOperationErrorHandling;
import ObnoRix.SFTPCommon.EElSFTPError;
import ObnoRix.SFTPCommon.TElSftpExtendedProperties;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpOperation;
import ObnoRix.SFTPCommon.TElSftpRemovalManager;
import ObnoRix.SFTPCommon.TSBSftpExtendedAttribute;
import org.freepascal.rtl.system;

/**
 * SFTP client whose request methods work in two modes. In asynchronous mode they only send the
 * request and return true, so true means "sent", not "succeeded". In synchronous mode they pump
 * the message loop until the matching reply arrives, then report FLastSyncError. Each *Sync
 * wrapper turns a false result into an EElSFTPError.
 */
public class TElSftpClient extends TSBBaseObject {

	protected byte[] FOutBuffer;// of byte
	protected byte[] FInBuffer;// of byte

	protected ArrayList FRequests;
	protected ArrayList FOpenRequests;
	protected ArrayList FTextHandles;
	protected ArrayList FTransfers;
	protected TElSharedResource FTransferCS;
	protected TElSftpOperation FSyncRequest;
	/**
	 * Set by the reply side. A synchronous wait ends when this equals FSyncRequest, so both must
	 * go back to soNone after every wait, or the next call would see a stale match.
	 */
	protected TElSftpOperation FSyncRequestComplete;


	protected ArrayList FSFTPExt;// of TSBSftpExtendedAttribute

	protected byte[] FNewLineConvention;// of byte
	protected byte[] FLocalNewLineConvention;// of byte

	protected TPlConverter FRemoteEncodingToLocal;
	protected TPlConverter FRemoteEncodingFromLocal;

	protected TElSftpExtendedProperties FExtendedProperties;
	protected TElSftpRemovalManager FRemovalManager;
	protected TSBOperationErrorHandling FOperationErrorHandling;
	protected String FLastSyncComment;
	protected int FLastSyncError;
	protected byte[] FLastSyncHandle;// of byte

	/**
	 * Releases owned objects and buffers; the containers are released but not their elements,
	 * except FSFTPExt, whose items are freed one by one first.
	 */
	@Override
	public void Destroy() {


		int j;


		((java.util.ArrayList) FRequests).clear();
		// freeAndNil takes a one-element array so it can null the reference it frees; the field is
		// read back from the array.
		Object[] tempVar = new Object[1];
		tempVar[0] = FRequests;
		SBUtils.freeAndNil(tempVar);
		FRequests = (ArrayList) tempVar[0];

		((java.util.ArrayList) FOpenRequests).clear();
		Object[] tempVar2 = new Object[1];
		tempVar2[0] = FOpenRequests;
		SBUtils.freeAndNil(tempVar2);
		FOpenRequests = (ArrayList) tempVar2[0];

		Object[] tempVar3 = new Object[1];
		tempVar3[0] = FTextHandles;
		SBUtils.freeAndNil(tempVar3);
		FTextHandles = (ArrayList) tempVar3[0];

		// Transfers are cleared while FTransfers and FTransferCS still exist, so both are freed
		// only after this call.
		clearTransfers();
		

		Object[] tempVar4 = new Object[1];
		tempVar4[0] = FTransfers;
		SBUtils.freeAndNil(tempVar4);
		FTransfers = (ArrayList) tempVar4[0];

		Object[] tempVar5 = new Object[1];
		tempVar5[0] = FTransferCS;
		SBUtils.freeAndNil(tempVar5);
		FTransferCS = (TElSharedResource) tempVar5[0];


		if (FRemovalManager != null) {
			Object[] tempVar6 = new Object[1];
			tempVar6[0] = FRemovalManager;
			SBUtils.freeAndNil(tempVar6);
			FRemovalManager = (TElSftpRemovalManager) tempVar6[0];
		}

		for (j = 0; j <= FSFTPExt.getCount() - 1; j++) {
			((TSBSftpExtendedAttribute) FSFTPExt.getItem(j))
					.Free();
		}
		Object[] tempVar7 = new Object[1];
		tempVar7[0] = FSFTPExt;
		SBUtils.freeAndNil(tempVar7);
		FSFTPExt = (ArrayList) tempVar7[0];

	    Object[] tempVar8 = new Object[1];
		tempVar8[0] = FExtendedProperties;
		SBUtils.freeAndNil(tempVar8);
		FExtendedProperties = (TElSftpExtendedProperties) tempVar8[0];

		// The two converters are treated as a pair: only FRemoteEncodingToLocal is tested, and
		// FRemoteEncodingFromLocal is freed under the same check.
		if (FRemoteEncodingToLocal != null) {
			Object[] tempVar9 = new Object[1];
			tempVar9[0] = FRemoteEncodingToLocal;
			SBUtils.freeAndNil(tempVar9);
			FRemoteEncodingToLocal = (TPlConverter) tempVar9[0];

			Object[] tempVar10 = new Object[1];
			tempVar10[0] = FRemoteEncodingFromLocal;
			SBUtils.freeAndNil(tempVar10);
			FRemoteEncodingFromLocal = (TPlConverter) tempVar10[0];
		}

		byte[][] tempVar11 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar11, 0);

		byte[][] ref = tempVar11;
		ref[0] = FOutBuffer;
		SBUtils.releaseArray(ref);
		FOutBuffer = ref[0];

		byte[][] tempVar12 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar12, 0);

		byte[][] ref2 = tempVar12;
		ref2[0] = FInBuffer;
		SBUtils.releaseArray(ref2);
		FInBuffer = ref2[0];

		byte[][] tempVar13 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar13, 0);

		byte[][] ref3 = tempVar13;
		ref3[0] = FNewLineConvention;
		SBUtils.releaseArray(ref3);
		FNewLineConvention = ref3[0];

		byte[][] tempVar14 = new byte[1][];
		system.fpc_initialize_array_dynarr(tempVar14, 0);

		byte[][] ref4 = tempVar14;
		ref4[0] = FLocalNewLineConvention;
		SBUtils.releaseArray(ref4);
		FLocalNewLineConvention = ref4[0];

		super.Destroy();
	}

	/**
	 * Returns a new stream bound to this client for the given file and modes.
	 */
	public final TElSftpStream openStream(String filename, int modes) {
		Object o = null;
		TElSftpStream result = new TElSftpStream(this, filename, modes);
		return result;
	}

	public final boolean open() {
		boolean result;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) {
			throw new EElLicenseError(
					"Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}

		// Returns false through doError instead of throwing; only openSync throws for this case.
		if (!(getSynchronousMode())) {
			doError(-1, "SFTP Client is not in synchronous mode");
			result = false;
			return result;
		}

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		openInternal();

		FSyncRequest = TElSftpOperation.soVersion;

		// Also ends early when the message loop's invoke() returns false, so the result then rests
		// on whatever FLastSyncError holds at that moment.
		while ((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
				.fpcOrdinal()) && getMessageLoop().invoke()))) {
			SBThreading.sleep(0);
		}

		FSyncRequest = TElSftpOperation.soNone;
		FSyncRequestComplete = TElSftpOperation.soNone;

		// Codes 0 and 1 are both accepted as success here, unlike most operations, which accept
		// only 0.
		if ((!((FLastSyncError == 0) || (FLastSyncError == 1)))) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public final void openSync() {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		// Cleared first, so the thrown error carries only a code set during this call.
		FLastSyncError = 0;
		if (!(open())) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	public final boolean createFile(String filename) {
		boolean result;
		int mode;
		result = false;
		mode = 0;

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		// write, create and truncate flags
		mode = 26;

		// No attributes and an access value of 0 are sent.
		sendOpenFile(encodeString(filename), mode, null, 0);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soCreateFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] createFileSync(String filename) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(createFile(filename))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		// The handle stored from the reply is returned as the same array reference.
		result = FLastSyncHandle;
		return result;
	}

	public final boolean openFile(String filename, int modes,
			TElSftpFileAttributes attributes) {
		boolean result;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) {
			throw new EElLicenseError(
					"Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		// This overload always sends an access value of 0.
		sendOpenFile(encodeString(filename), modes, attributes, 0);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soOpenFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] openFileSync(String filename, int modes,
			TElSftpFileAttributes attributes) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(openFile(filename, modes, attributes))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	public final boolean openFile(String filename, int modes,
			int access, TElSftpFileAttributes attributes) {
		boolean result;
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSFTP)) {
			throw new EElLicenseError(
					"Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendOpenFile(encodeString(filename), modes, attributes, access);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soOpenFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] openFileSync(String filename, int modes,
			int access, TElSftpFileAttributes attributes) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(openFile(filename, modes, access, attributes))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	public final boolean openDirectory(String path) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		sendOpenDir(encodeString(path));

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soOpenDirectory;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}
			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final byte[] openDirectorySync(String path) {
		byte[] result;
		result = new byte[0];

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(openDirectory(path))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		result = FLastSyncHandle;
		return result;
	}

	public final boolean readDirectory(byte[] handle) {
		boolean result;

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		sendReadDir(handle);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soReadDirectory;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}
			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			// Code 1 counts as success, so the wait ends normally without an exception.
			if ((!((FLastSyncError == 0) || (FLastSyncError == 1)))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final boolean readDirectorySync(byte[] handle) {
		boolean result;
		result = false;

		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(readDirectory(handle))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

		// A success with code 1 returns false instead of throwing, so callers can stop reading
		// without catching an error. Only code 0 gives true.
		if ((FLastSyncError != 0)) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	public final boolean removeFile(String filename) {
		boolean result;
		int CurrID;
		CurrID = 0;

		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		int[] tempVar = new int[1];
		tempVar[0] = CurrID;

		// sendRemoveFile gets the request ID by reference through a one-element array and writes
		// it back into CurrID.
		int[] ref = tempVar;
		ref[0] = CurrID;
		sendRemoveFile(encodeString(filename), ref);
		CurrID = ref[0];

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRemoveFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}
			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void removeFileSync(String filename) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(removeFile(filename))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	public final boolean removeFiles(TElStringList filenames) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		// A non-null FRemovalManager means a batch removal is still running, and only one may run
		// at a time.
		if (FRemovalManager != null) {
			throw new EElSFTPError("Removal is already in progress");
		}

		FRemovalManager = prepareRemoval(filenames);

		// Set before run() rather than after sending, as the other methods do, so the pending
		// operation is already recorded when the manager begins issuing requests.
		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRemoveFile;
		}

		FRemovalManager.run();

		if (getSynchronousMode()) {
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	public final void removeFilesSync(TElStringList filenames) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		// When FOperationErrorHandling has ordinal 2, a failed batch removal does not throw.
		if ((!(removeFiles(filenames))) && (FOperationErrorHandling
				.fpcOrdinal() != 2)) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	public final boolean renameFile(String oldPath, String newPath) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;
		sendRenameFile(encodeString(oldPath), encodeString(newPath));

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRenameFile;
			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void renameFileSync(String oldPath, String newPath) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(renameFile(oldPath, newPath))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	public final boolean makeDirectory(String path,
			TElSftpFileAttributes attributes) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendMkDir(encodeString(path), attributes);

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soMakeDirectory;

			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void makeDirectorySync(String path,
			TElSftpFileAttributes attributes) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(makeDirectory(path, attributes))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	public final boolean removeDirectory(String path) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		sendRmDir(encodeString(path));

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRemoveDirectory;

			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public final void removeDirectorySync(String path) {
		if (!(getSynchronousMode())) {
			throw new EElSFTPError(-1, "SFTP Client is not in synchronous mode", (byte) 0);
		}

		FLastSyncError = 0;
		if (!(removeDirectory(path))) {
			throw new EElSFTPError(FLastSyncError, FLastSyncComment, (byte) 0);
		}

	}

	public final boolean requestAttributes(String path, boolean followSymLinks) {
		boolean result;
		if (!(getActive())) {
			doError(6, "SFTP component not connected");
			result = false;
			return result;
		}

		result = true;

		// Without following links, lstat is sent, so a symbolic link's own attributes are returned
		// instead of its target's.
		if (!(followSymLinks)) {
			sendLStat(encodeString(path));
		} else {
			sendStat(encodeString(path));
		}

		if (getSynchronousMode()) {
			FSyncRequest = TElSftpOperation.soRequestAttributes;

			while (((((FSyncRequest.fpcOrdinal() != FSyncRequestComplete
					.fpcOrdinal()) && getMessageLoop().invoke())))) {
				SBThreading.sleep(0);
			}

			FSyncRequest = TElSftpOperation.soNone;
			FSyncRequestComplete = TElSftpOperation.soNone;

			if ((!(FLastSyncError == 0))) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}


}
