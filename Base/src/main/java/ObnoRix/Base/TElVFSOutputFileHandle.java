package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Receives the handle of a file a file system adapter opened (fileOpen); the handle is passed to
 * the adapter's fileRead, fileWrite, fileSeek and fileClose.
 */
public class TElVFSOutputFileHandle extends TObject
{
	public TObject Handle;
}
