package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * The creation, last modification and last access times of a file (UTC).
 */
public class TElVFSFileTimes extends FpcBaseRecordType
{
	public Date CreationTime;
	public Date ModificationTime;
	public Date LastAccessTime;
}
