/*
 * Exposes the X.509 certificates of java.security key stores as a certificate storage that refuses
 * changes by default. preloadCertificates empties the list, then opens each store named in
 * FSystemStores through openStore. It copies every X.509 entry into a TElX509Certificate that is
 * linked back to this storage, and skips entries of other types or without a certificate. add and
 * remove throw while FReadOnly is set, which is its initial state.
 */
package ObnoRix.Base;

import android.content.Context;

/**
 * A read-only view of the certificates of java.security key stores. SystemStores names the key store
 * types to read (e.g. "AndroidKeyStore" on Android, "Windows-ROOT" on Windows JDKs); "cacerts" is the
 * JDK's own trust store. preloadCertificates reads them.
 */
public class TElJavaCertStorage extends TElCustomCertStorage
{
	protected Context FContext;
	protected TElStringList FSystemStores = new TElStringList();
	protected boolean FReadOnly = true;

	public TElJavaCertStorage(Context Ctx)
	{
		super(null);
		FContext = Ctx;
	}

	public TElStringList getSystemStores()
	{
		return FSystemStores;
	}

	public boolean getReadOnly()
	{
		return FReadOnly;
	}

	public void setReadOnly(boolean Value)
	{
		FReadOnly = Value;
	}

	/** Reads the certificates of the key stores named in SystemStores. */
	public void preloadCertificates()
	{
		clear();
		for (int i = 0; i < FSystemStores.getCount(); i++)
		{
			java.security.KeyStore ks = openStore(FSystemStores.getString(i));
			try
			{
				java.util.Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements())
				{
					java.security.cert.Certificate c = ks.getCertificate(aliases.nextElement());
					if (c == null || !"X.509".equals(c.getType()))
						continue;
					TElX509Certificate cert = new TElX509Certificate();
					cert.loadFromBuffer(c.getEncoded());
					cert.FCertStorage = this;
					FCertificates.add(cert);
				}
			}
			catch (java.security.GeneralSecurityException e)
			{
				// A failure in any store stops the load, but certificates taken from earlier
				// stores stay in the list.
				throw new EElCertStorageError(e.getMessage());
			}
		}
	}

	protected java.security.KeyStore openStore(String Name)
	{
		try
		{
			// "cacerts" matches in any case. It is read from the running JDK's lib/security folder
			// with the default key store type and a null password.
			if ("cacerts".equalsIgnoreCase(Name))
			{
				java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
				java.io.File f = new java.io.File(System.getProperty("java.home"), "lib/security/cacerts");
				try (java.io.InputStream in = new java.io.FileInputStream(f))
				{
					ks.load(in, null);
				}
				return ks;
			}
			java.security.KeyStore ks = java.security.KeyStore.getInstance(Name);
			// Any other name is taken as a key store type that loads without a stream, so null
			// stream and password are passed.
			ks.load(null, null);
			return ks;
		}
		catch (java.io.IOException | java.security.GeneralSecurityException e)
		{
			// I/O and security failures both surface as EElCertStorageError naming the store.
			throw new EElCertStorageError("Cannot open the key store " + Name + ": " + e.getMessage());
		}
	}

	@Override
	public int add(TElX509Certificate Certificate, boolean CopyPrivateKey)
	{
		if (FReadOnly)
			throw new EElCertStorageError("The storage is read-only");
		return super.add(Certificate, CopyPrivateKey);
	}

	@Override
	public void remove(int Index)
	{
		if (FReadOnly)
			throw new EElCertStorageError("The storage is read-only");
		super.remove(Index);
	}
}
