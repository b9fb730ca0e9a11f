package ObnoRix.SSLClient;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

/**
 * Orders TElCipherSuiteSortHelper items by descending priority; the sort is stable, so suites of the
 * same priority keep the order of the suite table.
 */
public class TCipherSuiteSortFuncClass extends TObject implements Comparator<Object>
{
	public final int compare(Object X, Object Y)
	{
		return ((TElCipherSuiteSortHelper) Y).FPriority - ((TElCipherSuiteSortHelper) X).FPriority;
	}
}
