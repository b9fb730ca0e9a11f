package ObnoRix.Base;

/**
 * The CA certificate candidates that the validator found for a certificate, each marked trusted or
 * not. A null certificate stands for "no CA" (a self-signed certificate, or a CA that could not be
 * found).
 */
public class TElX509CACertificateList extends TSBBaseObject
{
	protected final java.util.ArrayList<TElX509CACertificateEntry> FEntries = new java.util.ArrayList<TElX509CACertificateEntry>();

	public TElX509CACertificateList()
	{
		super();
	}

	/**
	 * Adds Certificate; with Unique, a certificate already in the list is not added again, but
	 * becomes trusted when Trusted is set. Returns the index of the entry.
	 */
	public int add(TElX509Certificate Certificate, boolean Trusted, boolean Unique)
	{
		if (Unique)
		{
			for (int i = 0; i < FEntries.size(); i++)
			{
				TElX509Certificate c = FEntries.get(i).getCertificate();
				if ((c == Certificate) || ((c != null) && (Certificate != null) && c.equals(Certificate)))
				{
					if (Trusted)
						FEntries.get(i).FTrusted = true;
					return i;
				}
			}
		}
		FEntries.add(new TElX509CACertificateEntry(Certificate, Trusted));
		return FEntries.size() - 1;
	}

	public void remove(int Index)
	{
		FEntries.remove(Index);
	}

	public void clear()
	{
		FEntries.clear();
	}

	public int getCount()
	{
		return FEntries.size();
	}

	public TElX509CACertificateEntry getEntries(int Index)
	{
		return FEntries.get(Index);
	}
}
