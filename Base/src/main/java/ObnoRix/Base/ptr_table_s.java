package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * An entry of SBZCommonUnit.table, zlib's table of memory blocks (ptr_table_s in zlib's zutil):
 * the block as allocated and as handed out.
 */
public class ptr_table_s extends FpcBaseRecordType
{
	public byte[] org_ptr;
	public byte[] new_ptr;
}
