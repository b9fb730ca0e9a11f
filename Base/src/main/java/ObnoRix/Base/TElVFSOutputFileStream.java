package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Receives the stream of a file a file system adapter opened (getFileStream).
 */
public class TElVFSOutputFileStream extends TObject
{
	public TElStream Stream;
}
