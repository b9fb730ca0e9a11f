package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A zone's public key (DNSKEY record, RFC 4034), as handed to the OnDNSKeyNeeded and
 * OnDNSKeyValidate handlers of a socket.
 */
public class TElDNSPublicKeyRecord extends TObject
{
	public TElDNSPublicKeyRecord()
	{
		super();
	}
}
