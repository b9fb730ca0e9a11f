package ObnoRix.SSLCommon;

import java.util.ArrayList;

import ObnoRix.Base.TElRelativeDistinguishedName;

/**
 * The hello extensions a TLS client sends, with the certificate authorities the server named in its
 * CertificateRequest (owned here). FallbackConnection tells that the connection is a retry with a
 * lower version (the client then sends TLS_FALLBACK_SCSV, RFC 7507).
 */
public class TElClientSSLExtensions extends TElCustomSSLExtensions
{
	protected ArrayList<TElRelativeDistinguishedName> FAcceptableCAs = new ArrayList<TElRelativeDistinguishedName>();
	protected boolean FFallbackConnection;

	public void addAcceptableCAs(TElRelativeDistinguishedName Value)
	{
		FAcceptableCAs.add(Value);
	}

	public void clearAcceptableCAs()
	{
		for (TElRelativeDistinguishedName n : FAcceptableCAs)
			n.Free();
		FAcceptableCAs.clear();
	}

	public boolean getFallbackConnection()
	{
		return FFallbackConnection;
	}

	@Override
	public void Destroy()
	{
		clearAcceptableCAs();
		super.Destroy();
	}
}
