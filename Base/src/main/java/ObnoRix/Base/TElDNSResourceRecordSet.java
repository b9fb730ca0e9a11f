package ObnoRix.Base;

import java.net.InetAddress;

import org.freepascal.rtl.TObject;

/**
 * The answer to a host name lookup: the address records (A and AAAA) found for the name, in the
 * order the resolver gave them.
 */
public class TElDNSResourceRecordSet extends TObject
{
	protected InetAddress[] FAddresses;

	public TElDNSResourceRecordSet(InetAddress[] Addresses)
	{
		super();
		FAddresses = Addresses == null ? new InetAddress[0] : Addresses.clone();
	}

	public int getCount()
	{
		return FAddresses.length;
	}

	/**
	 * The address of record Index as text, such as "192.0.2.1" or "2001:db8::1".
	 */
	public String getAddress(int Index)
	{
		return FAddresses[Index].getHostAddress();
	}
}
