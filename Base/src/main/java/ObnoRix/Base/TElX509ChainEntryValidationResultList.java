package ObnoRix.Base;

/**
 * The validation results of the certificates of one level of the chain tree that the validator
 * walks: per certificate its validity, reason, whether it is trusted and whether the walk goes on
 * above it.
 */
public class TElX509ChainEntryValidationResultList extends TSBBaseObject
{
	protected final java.util.ArrayList<TElX509ChainEntryValidationResult> FResults = new java.util.ArrayList<TElX509ChainEntryValidationResult>();

	public TElX509ChainEntryValidationResultList()
	{
		super();
	}

	/**
	 * Adds a result; with Unique, a result for a certificate already in the list is not added
	 * again. Returns the index of the entry.
	 */
	public int add(TElX509Certificate Certificate, TSBCertificateValidity Validity, int Reason, boolean Trusted, boolean DoContinue, boolean Unique)
	{
		if (Unique)
		{
			for (int i = 0; i < FResults.size(); i++)
			{
				TElX509Certificate c = FResults.get(i).getCertificate();
				if ((c == Certificate) || ((c != null) && (Certificate != null) && c.equals(Certificate)))
					return i;
			}
		}
		FResults.add(new TElX509ChainEntryValidationResult(Certificate, Validity, Reason, Trusted, DoContinue));
		return FResults.size() - 1;
	}

	public void remove(int Index)
	{
		FResults.remove(Index);
	}

	public void clear()
	{
		FResults.clear();
	}

	public int getCount()
	{
		return FResults.size();
	}

	public TElX509ChainEntryValidationResult getValidationResults(int Index)
	{
		return FResults.get(Index);
	}
}
