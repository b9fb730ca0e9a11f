package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.TElSSLClass;
import org.freepascal.rtl.TObject;

/**
 * One cipher suite of a suite table (its index in the table in FPrivateIndex) with the priority its
 * owner gives it, for sorting the offered suites by priority (TCipherSuiteSortFuncClass).
 */
public class TElCipherSuiteSortHelper extends TObject
{
	public short FSuite;
	public int FPrivateIndex;
	public int FPriority;

	public TElCipherSuiteSortHelper(short Suite, int PrivateIndex, TElSSLClass Owner)
	{
		super();
		FSuite = Suite;
		FPrivateIndex = PrivateIndex;
		FPriority = Owner.getCipherSuitePriority(Suite);
	}
}
