/*
 * Holds one file-listing entry: name, size, type and format codes, date and raw listing text.
 * fpcDeepCopy copies each field into another instance, and fpcInitializeRec sets both strings to
 * empty.
 */
package ObnoRix.FTPSClient;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TSBFTPFileInfo extends FpcBaseRecordType
{
public String FileName;
public long FileSize;
public short FileType;
public Date FileDate;
public short EntryFormat;
public String RawData;

// fpc_deep_copy
public final void fpcDeepCopy(FpcBaseRecordType result){
	TSBFTPFileInfo res = null 
			;
	res = (TSBFTPFileInfo)result;
	res.FileName = FileName;
	res.FileSize = FileSize;
	res.FileType = FileType;
	// The Date reference is shared with the copy, not cloned.
	res.FileDate = FileDate;
	res.EntryFormat = EntryFormat;
	res.RawData = RawData;
}

// fpc_initialize
public final void fpcInitializeRec(){
	FileName = "";
	RawData = "";
}

}
