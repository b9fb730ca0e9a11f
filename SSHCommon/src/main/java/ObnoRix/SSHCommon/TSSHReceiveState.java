package ObnoRix.SSHCommon;

/**
 * Where the packet reader stands: waiting for the first block of a record (its header), or for the
 * rest of the record.
 */
public enum TSSHReceiveState {
	rsRecordHeaderWanted,
	rsRecordWanted;

	public int fpcOrdinal() {
		return ordinal();
	}
}
