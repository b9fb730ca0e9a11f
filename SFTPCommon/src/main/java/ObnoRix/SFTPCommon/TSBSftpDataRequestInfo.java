/*
 * Plain holder for one data request's id, file handle, file and chunk offsets, data id and size.
 */
package ObnoRix.SFTPCommon;

import org.freepascal.rtl.TObject;

public class TSBSftpDataRequestInfo extends TObject 
{
  public int Id = 0;
  public byte[] FileHandle;
  public long FileOffset = 0;
  public int DataID = 0;
  public long ChunkOffset = 0;
  public long Size = 0;
}
