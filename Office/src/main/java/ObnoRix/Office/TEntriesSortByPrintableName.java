/*
 * Orders compound-file entries by the printable form of their names, comparing the two strings
 * ordinally.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TEntriesSortByPrintableName  extends TObject implements Comparator
	
{

	/**
	 * Both arguments must be TElCompoundFileCustomEntry instances, or the casts throw
	 * ClassCastException. The result is the sign of the ordinal comparison of the two printable
	 * names.
	 */
	public final int compare(Object X, Object Y)
				{
					String SX;
					String SY;
					int result = 0;

					SX = "";
					SY = "";
					SX = SBOfficeSecurity.getPrintableName(((TElCompoundFileCustomEntry) X).getName());
					SY = SBOfficeSecurity.getPrintableName(((TElCompoundFileCustomEntry) Y).getName());
					result = SBOfficeXMLCore.wideCompareStrOrdinal(SX, SY);

					String[] stringtempRef_SX = new String[]{SX};
					SBUtils.releaseString(stringtempRef_SX);
					SX = stringtempRef_SX[0];
					String[] stringtempRef_SY = new String[]{SY};
					SBUtils.releaseString(stringtempRef_SY);
					SY = stringtempRef_SY[0];
					return result;
				}

	public TEntriesSortByPrintableName()
	{
	}

	// Initialization

	// end of Initialization

}
