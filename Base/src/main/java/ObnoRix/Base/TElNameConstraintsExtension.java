/*
 * Checks and serializes the X.509 name constraints extension, whose value is a permitted list and
 * an excluded list of GeneralName bases. setValue fills both lists from DER, and getValue writes
 * them back with each base in its own GeneralSubtree. areNamesAcceptable turns a subject DN, and
 * each e-mail attribute in it, into general names and adds the alternative names. It then tests
 * each one against both lists through within, which has a matching rule for each name kind.
 */
package ObnoRix.Base;

import java.util.Arrays;

/**
 * The name constraints extension (RFC 5280, 4.2.1.10): the permitted and excluded subtrees, each a
 * GeneralName base.
 */
public class TElNameConstraintsExtension extends TElCustomExtension
{
	protected TElGeneralNames FPermitted = new TElGeneralNames();
	protected TElGeneralNames FExcluded = new TElGeneralNames();

	public TElNameConstraintsExtension()
	{
		super();
		FOID = SBStrUtils.strToOID("2.5.29.30");
	}

	@Override
	public void Destroy()
	{
		FPermitted.Free();
		FExcluded.Free();
		super.Destroy();
	}

	/**
	 * True when the subject name and the alternative names (may be null) are within the permitted
	 * subtrees of their kind and in no excluded subtree. E-mail attributes of the subject count as
	 * e-mail names.
	 */
	public boolean areNamesAcceptable(TElRelativeDistinguishedName Subject, TElGeneralNames AltNames)
	{
		// names holds everything to test, and temp holds only the names built here, so the finally
		// block frees those and leaves the caller's AltNames entries alone.
		java.util.List<TElGeneralName> names = new java.util.ArrayList<TElGeneralName>();
		java.util.List<TElGeneralName> temp = new java.util.ArrayList<TElGeneralName>();
		try
		{
			if (Subject != null && Subject.getCount() > 0)
			{
				TElGeneralName dn = new TElGeneralName();
				dn.getDirectoryName().assign(Subject);
				dn.setNameType(TSBGeneralName.gnDirectoryName);
				temp.add(dn);
				for (int i = 0; i < Subject.getCount(); i++)
					if (Arrays.equals(Subject.getOID(i), SBConstants.SB_CERT_OID_EMAIL.Data))
					{
						TElGeneralName e = new TElGeneralName();
						e.setRFC822Name(SBUtils.stringOfBytes(Subject.getValue(i)));
						temp.add(e);
					}
			}
			names.addAll(temp);
			if (AltNames != null)
				for (int i = 0; i < AltNames.getCount(); i++)
					names.add(AltNames.getName(i));
			for (TElGeneralName n : names)
			{
				// A kind with no permitted base is unrestricted, and a kind with any permitted
				// base must match at least one of them: DNS bases .x and .y accept h.y, reject h.z
				// and leave e-mail names free.
				boolean hasPermitted = false;
				boolean permitted = false;
				for (int i = 0; i < FPermitted.getCount(); i++)
					if (FPermitted.getName(i).getNameType() == n.getNameType())
					{
						hasPermitted = true;
						permitted |= within(n, FPermitted.getName(i));
					}
				if (hasPermitted && !permitted)
					return false;
				// One matching excluded base rejects the name, even when a permitted base matched.
				for (int i = 0; i < FExcluded.getCount(); i++)
					if (FExcluded.getName(i).getNameType() == n.getNameType() && within(n, FExcluded.getName(i)))
						return false;
			}
			return true;
		}
		finally
		{
			for (TElGeneralName n : temp)
				n.Free();
		}
	}

	/** True when Name lies in the subtree of Base (both of one kind). */
	static boolean within(TElGeneralName Name, TElGeneralName Base)
	{
		switch (Name.getNameType())
		{
			case gnDirectoryName:
			{
				TElRelativeDistinguishedName n = Name.getDirectoryName(), b = Base.getDirectoryName();
				// Prefix match: the base's attributes must equal the name's first attributes in
				// order, so a longer base never matches.
				if (b.getCount() > n.getCount())
					return false;
				for (int i = 0; i < b.getCount(); i++)
					if (!Arrays.equals(n.getOID(i), b.getOID(i)) || !SBRDN.sameValue(n.getValue(i), n.getTag(i), b.getValue(i),
						b.getTag(i)))
						return false;
				return true;
			}
			case gnRFC822Name:
			{
				String n = Name.getRFC822Name().toLowerCase(), b = Base.getRFC822Name().toLowerCase();
				// A base with '@' names one mailbox. Otherwise only the host after '@' is
				// compared, and a leading dot accepts hosts below it: base .b.c takes a.b.c but
				// not b.c.
				if (b.indexOf('@') >= 0)
					return n.equals(b);
				String host = n.substring(n.indexOf('@') + 1);
				return b.startsWith(".") ? host.endsWith(b) : host.equals(b);
			}
			case gnDNSName:
				return domainWithin(Name.getDNSName(), Base.getDNSName());
			case gnUniformResourceIdentifier:
			{
				String host;
				try
				{
					// Only the URI's host is compared, and a URI that fails to parse or has no
					// host never matches.
					host = new java.net.URI(Name.getUniformResourceIdentifier()).getHost();
				}
				catch (java.net.URISyntaxException e)
				{
					return false;
				}
				if (host == null)
					return false;
				String b = Base.getUniformResourceIdentifier().toLowerCase();
				return b.startsWith(".") ? host.toLowerCase().endsWith(b) : host.equalsIgnoreCase(b);
			}
			case gnIPAddress:
			{
				byte[] a = SBX509Ext.ipAddressToOctets(Name.getIpAddress());
				byte[] b = SBX509Ext.ipAddressToOctets(Base.getIpAddress());
				if (b.length != a.length * 2)
					return false;
				for (int i = 0; i < a.length; i++)
					if ((a[i] & b[a.length + i]) != (b[i] & b[a.length + i]))
						return false;
				return true;
			}
			default:
				return Name.equals(Base);
		}
	}

	static boolean domainWithin(String Name, String Base)
	{
		String n = Name.toLowerCase(), b = Base.toLowerCase();
		// An empty base matches any name. Without a leading dot, b.c takes b.c and a.b.c but not
		// ab.c.
		if (b.isEmpty())
			return true;
		if (b.startsWith("."))
			return n.endsWith(b);
		return n.equals(b) || n.endsWith("." + b);
	}

	private static byte[] subtrees(byte Tag, TElGeneralNames Names)
	{
		byte[][] items = new byte[Names.getCount()][];
		for (int i = 0; i < items.length; i++)
			items[i] = SBASN1.writeArraySequence(new byte[][] { Names.getName(i).encode() });
		return SBASN1.writePrimitiveArraySeq(Tag, items);
	}

	@Override
	public byte[] getValue()
	{
		java.util.List<byte[]> items = new java.util.ArrayList<byte[]>();
		// Empty lists are left out, so with neither list set the value is an empty SEQUENCE.
		if (FPermitted.getCount() > 0)
			items.add(subtrees((byte) 0xA0, FPermitted));
		if (FExcluded.getCount() > 0)
			items.add(subtrees((byte) 0xA1, FExcluded));
		return SBASN1.writeArraySequence(items.toArray(new byte[0][]));
	}

	@Override
	public void setValue(byte[] Value)
	{
		// Both lists are cleared before parsing, so they stay empty after an invalid value.
		FPermitted.clear();
		FExcluded.clear();
		TElASN1CustomTag t = SBX509Ext.parseValue(Value);
		if (t == null || !t.checkType((byte) 0x30, true))
		{
			raiseInvalidExtensionError();
			return;
		}
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t;
		for (int i = 0; i < seq.getCount(); i++)
		{
			TElASN1CustomTag f = seq.getField(i);
			TElGeneralNames list = f.checkType((byte) 0xA0, true) ? FPermitted : f.checkType((byte) 0xA1, true) ? FExcluded : null;
			if (list == null)
				continue;
			TElASN1ConstrainedTag c = (TElASN1ConstrainedTag) f;
			// Only the base, the first field of each GeneralSubtree, is loaded. Minimum and
			// maximum are dropped, and empty subtrees are skipped.
			for (int j = 0; j < c.getCount(); j++)
				if (c.getField(j).checkType((byte) 0x30, true) && ((TElASN1ConstrainedTag) c.getField(j)).getCount() > 0)
					list.getName(list.add()).loadFromTag(((TElASN1ConstrainedTag) c.getField(j)).getField(0));
		}
	}
}
