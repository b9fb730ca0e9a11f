package ObnoRix.SSHServer;

/**
 * How a subsystem handler takes channel data: synchronous handlers have it spooled for
 * receiveData() and run execute() in their own thread; asynchronous handlers get it in read()
 * as it arrives.
 */
public enum TSBSSHSubsystemHandlerType {
	shtSynchronous,
	shtAsynchronous;

	public int fpcOrdinal() {
		return ordinal();
	}
}
