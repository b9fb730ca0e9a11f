package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/**
 * A Rabbit cipher context: the working state and the master state left by the key setup, from
 * which every IV setup starts again.
 */
public class Rabbit_Context extends FpcBaseRecordType {
	public Rabbit_Instance Rabbit = new Rabbit_Instance();
	public Rabbit_Instance Rabbit_Master = new Rabbit_Instance();
}
