package ObnoRix.LDAP;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

/**
 * An LDAP URL (RFC 4516): ldap://host:port/dn?attributes?scope?filter?extensions, the parts
 * after the host optional and percent-decoded. Defaults: port 389 (636 for ldaps), base scope,
 * filter (objectClass=*). Extensions are not read.
 */
public class TElLDAPURL extends TObject
{

	String FHost;
	int FPort;
	String FDN;
	TElStringList FAttributes;
	TSBLDAPScope FScope;
	String FFilter;

	/**
	 * Parses URL; one that is not an ldap or ldaps URL, or has a wrong port or scope, raises
	 * error 89.
	 */
	public TElLDAPURL(String URL)
	{
		super();
		FAttributes = new TElStringList();
		FScope = TSBLDAPScope.scBase;
		FFilter = "(objectClass=*)";
		FDN = "";
		int i = (URL == null) ? -1 : URL.indexOf("://");
		if (i < 0)
			throw new EElLDAPSClientError("Wrong LDAP URL", 89);
		String Scheme = URL.substring(0, i).toLowerCase();
		if (Scheme.equals("ldap"))
			FPort = 389;
		else if (Scheme.equals("ldaps"))
			FPort = 636;
		else
			throw new EElLDAPSClientError("Wrong LDAP URL", 89);
		String Rest = URL.substring(i + 3);
		i = Rest.indexOf('/');
		String HostPort = (i < 0) ? Rest : Rest.substring(0, i);
		Rest = (i < 0) ? "" : Rest.substring(i + 1);
		// an IPv6 address stands in brackets
		i = HostPort.startsWith("[") ? HostPort.indexOf(':', HostPort.indexOf(']')) : HostPort.indexOf(':');
		FHost = (i < 0) ? HostPort : HostPort.substring(0, i);
		if (FHost.startsWith("[") && FHost.endsWith("]"))
			FHost = FHost.substring(1, FHost.length() - 1);
		if (i >= 0)
		{
			try
			{
				FPort = Integer.parseInt(HostPort.substring(i + 1));
			}
			catch (NumberFormatException e)
			{
				throw new EElLDAPSClientError("Wrong LDAP URL", 89);
			}
			if ((FPort <= 0) || (FPort > 65535))
				throw new EElLDAPSClientError("Wrong LDAP URL", 89);
		}
		String[] Parts = Rest.split("\\?", -1);
		FDN = decode(Parts[0]);
		if ((Parts.length > 1) && (Parts[1].length() > 0))
		{
			String[] Attrs = Parts[1].split(",", -1);
			for (int j = 0; j < Attrs.length; j++)
				FAttributes.add(decode(Attrs[j]));
		}
		if ((Parts.length > 2) && (Parts[2].length() > 0))
		{
			String Scope = Parts[2].toLowerCase();
			if (Scope.equals("base"))
				FScope = TSBLDAPScope.scBase;
			else if (Scope.equals("one"))
				FScope = TSBLDAPScope.scOneLevel;
			else if (Scope.equals("sub"))
				FScope = TSBLDAPScope.scSubtree;
			else
				throw new EElLDAPSClientError("Wrong LDAP URL", 89);
		}
		if ((Parts.length > 3) && (Parts[3].length() > 0))
			FFilter = decode(Parts[3]);
	}

	/**
	 * S with each %XX made the octet it stands for, read as UTF-8.
	 */
	static String decode(String S)
	{
		for (int i = S.indexOf('%'); i >= 0; i = S.indexOf('%', i + 3))
			if ((i + 2 >= S.length()) || (Character.digit(S.charAt(i + 1), 16) < 0) || (Character.digit(S.charAt(i + 2), 16) < 0))
				throw new EElLDAPSClientError("Wrong LDAP URL", 89);
		return SBEncoding.urlDecode(S, false);
	}

	@Override
	public void Destroy()
	{
		Object[] refs = new Object[] {FAttributes};
		SBUtils.freeAndNil(refs);
		FAttributes = null;
		super.Destroy();
	}

	public final String getHost()
	{
		return FHost;
	}

	public final int getPort()
	{
		return FPort;
	}

	public final String getDN()
	{
		return FDN;
	}

	public final TElStringList getAttributes()
	{
		return FAttributes;
	}

	public final TSBLDAPScope getScope()
	{
		return FScope;
	}

	public final String getFilter()
	{
		return FFilter;
	}

}
