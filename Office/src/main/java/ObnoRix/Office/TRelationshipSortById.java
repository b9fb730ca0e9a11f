/*
 * Orders Office Open XML relationships by their ID strings, using an ordinal comparison.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TRelationshipSortById  extends TObject implements Comparator
	
{

	/**
	 * Both arguments must be TElOfficeOpenXMLRelationship instances, or the casts throw
	 * ClassCastException. Equal IDs compare as 0, so a sort keeps duplicates next to each other.
	 */
	public final int compare(Object X, Object Y)
				{
					String SX;
					String SY;
					int result = 0;

					SX = "";
					SY = "";
					SX =  ((TElOfficeOpenXMLRelationship) X).getID();
					SY =  ((TElOfficeOpenXMLRelationship) Y).getID();
					result = SBOfficeXMLCore.wideCompareStrOrdinal(SX, SY);

					String[] stringtempRef_SX = new String[]{SX};
					SBUtils.releaseString(stringtempRef_SX);
					SX = stringtempRef_SX[0];
					String[] stringtempRef_SY = new String[]{SY};
					SBUtils.releaseString(stringtempRef_SY);
					SY = stringtempRef_SY[0];
					return result;
				}

	public TRelationshipSortById()
	{
	}

	// Initialization

	// end of Initialization

}
