/*
 * Holds a single X.509 GeneralName of one kind, tracked by FNameType, with a separate field per
 * kind; comparing and encoding use only the field that matches FNameType. loadFromTag reads one
 * context-tagged element into the matching field and kind. encode turns the current kind back into
 * its tagged bytes, and saveToTag places those bytes into a tag without adding a further header.
 * The setters for e-mail and DNS names also switch the kind, so a later encode uses the new value.
 */
package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

/**
 * One GeneralName (RFC 5280, 4.2.1.6): an e-mail address, DNS name, directory name, URI, IP address
 * (as text, with "/mask" in name constraints), registered ID or other name (a type OID and its
 * encoded value). Kinds that are not read keep their encoding as unknown.
 */
public class TElGeneralName extends TSBBaseObject
{
	/**
	 * A fresh name is unknown, so encode on it returns FUnknown, an empty array.
	 */
	protected TSBGeneralName FNameType = TSBGeneralName.gnUnknown;
	protected String FRFC822Name = "";
	protected String FDNSName = "";
	protected TElRelativeDistinguishedName FDirectoryName = new TElRelativeDistinguishedName();
	protected String FUniformResourceIdentifier = "";
	protected String FIpAddress = "";
	protected byte[] FRegisteredID = new byte[0];
	protected byte[] FOtherNameType = new byte[0];
	protected byte[] FOtherNameValue = new byte[0];
	protected byte[] FUnknown = new byte[0];

	public TElGeneralName()
	{
		super();
	}

	@Override
	public void Destroy()
	{
		FDirectoryName.Free();
		super.Destroy();
	}

	public TSBGeneralName getNameType()
	{
		return FNameType;
	}

	public void setNameType(TSBGeneralName Value)
	{
		FNameType = Value;
	}

	public String getRFC822Name()
	{
		return FRFC822Name;
	}

	public void setRFC822Name(String Value)
	{
		FRFC822Name = Value;
		FNameType = TSBGeneralName.gnRFC822Name;
	}

	public String getDNSName()
	{
		return FDNSName;
	}

	public void setDNSName(String Value)
	{
		FDNSName = Value;
		FNameType = TSBGeneralName.gnDNSName;
	}

	public TElRelativeDistinguishedName getDirectoryName()
	{
		return FDirectoryName;
	}

	public String getUniformResourceIdentifier()
	{
		return FUniformResourceIdentifier;
	}

	public String getIpAddress()
	{
		return FIpAddress;
	}

	public void assign(TElGeneralName Source)
	{
		FNameType = Source.FNameType;
		FRFC822Name = Source.FRFC822Name;
		FDNSName = Source.FDNSName;
		// The directory name is assigned into this object's own instance, which Destroy frees,
		// instead of sharing Source's instance.
		FDirectoryName.assign(Source.FDirectoryName);
		FUniformResourceIdentifier = Source.FUniformResourceIdentifier;
		FIpAddress = Source.FIpAddress;
		FRegisteredID = SBUtils.cloneArray(Source.FRegisteredID);
		FOtherNameType = SBUtils.cloneArray(Source.FOtherNameType);
		FOtherNameValue = SBUtils.cloneArray(Source.FOtherNameValue);
		FUnknown = SBUtils.cloneArray(Source.FUnknown);
	}

	/** True when both names are of one kind with the same value. */
	public boolean equals(TElGeneralName Other)
	{
		// Names of different kinds are never equal, even when their text matches.
		if (Other == null || Other.FNameType != FNameType)
			return false;
		switch (FNameType)
		{
			// E-mail and DNS names compare without case, while URIs compare exactly.
			case gnRFC822Name: return FRFC822Name.equalsIgnoreCase(Other.FRFC822Name);
			case gnDNSName: return FDNSName.equalsIgnoreCase(Other.FDNSName);
			case gnDirectoryName: return SBRDN.compareRDN(FDirectoryName, Other.FDirectoryName);
			case gnUniformResourceIdentifier: return FUniformResourceIdentifier.equals(Other.FUniformResourceIdentifier);
			// IP addresses compare by their octet form rather than their text.
			case gnIPAddress: return java.util.Arrays.equals(SBX509Ext.ipAddressToOctets(FIpAddress),
				SBX509Ext.ipAddressToOctets(Other.FIpAddress));
			case gnRegisteredID: return java.util.Arrays.equals(FRegisteredID, Other.FRegisteredID);
			// A permanent identifier is an other name with a fixed type OID, so both kinds compare
			// the type and the value.
			case gnOtherName:
			case gnPermanentIdentifier:
				return java.util.Arrays.equals(FOtherNameType, Other.FOtherNameType)
					&& java.util.Arrays.equals(FOtherNameValue, Other.FOtherNameValue);
			// Any other kind, including EDI party names, compares its stored encoding byte for
			// byte.
			default: return java.util.Arrays.equals(FUnknown, Other.FUnknown);
		}
	}

	/** Reads the name from its context-tagged element; false when Tag is not a GeneralName. */
	public boolean loadFromTag(TElASN1CustomTag Tag)
	{
		// Only the low byte of the id is used, and its top two bits must be 10 (context-specific).
		// For example, 0x30 & 0xC0 is 0x00, so a universal SEQUENCE gives false.
		int id = Tag.getTagId() & 0xFF;
		if ((id & 0xC0) != 0x80)
			return false;
		// Constructed tags have no content here, so content is null for them; only the primitive
		// cases below read it.
		byte[] content = Tag instanceof TElASN1SimpleTag ? ((TElASN1SimpleTag) Tag).getContent() : null;
		switch (id)
		{
			// Tags [1], [2] and [6] are text kinds, read byte for byte as ISO-8859-1.
			case 0x81:
				FRFC822Name = new String(content, StandardCharsets.ISO_8859_1);
				FNameType = TSBGeneralName.gnRFC822Name;
				return true;
			case 0x82:
				FDNSName = new String(content, StandardCharsets.ISO_8859_1);
				FNameType = TSBGeneralName.gnDNSName;
				return true;
			case 0x86:
				FUniformResourceIdentifier = new String(content, StandardCharsets.ISO_8859_1);
				FNameType = TSBGeneralName.gnUniformResourceIdentifier;
				return true;
			case 0x87:
				FIpAddress = SBX509Ext.octetsToIPAddress(content);
				FNameType = TSBGeneralName.gnIPAddress;
				return true;
			case 0x88:
				FRegisteredID = content;
				FNameType = TSBGeneralName.gnRegisteredID;
				return true;
			// Tag [4] must wrap exactly one constructed Name. Any other shape returns false
			// without changing FNameType.
			case 0xA4:
			{
				TElASN1ConstrainedTag c = (TElASN1ConstrainedTag) Tag;
				if (c.getCount() != 1 || !c.getField(0).getIsConstrained())
					return false;
				if (!FDirectoryName.loadFromTag((TElASN1ConstrainedTag) c.getField(0), false))
					return false;
				FNameType = TSBGeneralName.gnDirectoryName;
				return true;
			}
			case 0xA0:
			{
				TElASN1ConstrainedTag c = (TElASN1ConstrainedTag) Tag;
				// An other name needs a type OID (tag 6) and a constructed [0] wrapper.
				if (c.getCount() != 2 || !c.getField(0).checkType((byte) 6, false) || !c.getField(1).checkType((byte) 0xA0, true))
					return false;
				FOtherNameType = ((TElASN1SimpleTag) c.getField(0)).getContent();
				TElASN1ConstrainedTag v = (TElASN1ConstrainedTag) c.getField(1);
				// The wrapper's first element is kept whole, with its tag, as the value. An empty
				// wrapper gives an empty value.
				FOtherNameValue = v.getCount() > 0 ? v.getField(0).encode() : new byte[0];
				// The type 1.3.6.1.5.5.7.8.3 marks a permanent identifier; every other type stays
				// a plain other name.
				FNameType = java.util.Arrays.equals(FOtherNameType, SBStrUtils.strToOID("1.3.6.1.5.5.7.8.3"))
					? TSBGeneralName.gnPermanentIdentifier : TSBGeneralName.gnOtherName;
				return true;
			}
			default:
				// Unrecognised context tags are still accepted, and the whole element is kept so
				// that encode returns it unchanged. Tag [5] is recorded as an EDI party name.
				FUnknown = Tag.encode();
				FNameType = id == 0xA5 ? TSBGeneralName.gnEdiPartyName : TSBGeneralName.gnUnknown;
				return true;
		}
	}

	/** The encoded GeneralName. */
	byte[] encode()
	{
		switch (FNameType)
		{
			case gnRFC822Name: return SBASN1.writePrimitive((byte) 0x81, FRFC822Name.getBytes(StandardCharsets.ISO_8859_1));
			case gnDNSName: return SBASN1.writePrimitive((byte) 0x82, FDNSName.getBytes(StandardCharsets.ISO_8859_1));
			case gnUniformResourceIdentifier:
				return SBASN1.writePrimitive((byte) 0x86, FUniformResourceIdentifier.getBytes(StandardCharsets.ISO_8859_1));
			case gnIPAddress: return SBASN1.writePrimitive((byte) 0x87, SBX509Ext.ipAddressToOctets(FIpAddress));
			case gnRegisteredID: return SBASN1.writePrimitive((byte) 0x88, FRegisteredID);
			case gnDirectoryName: return SBASN1.writePrimitive((byte) 0xA4, FDirectoryName.saveToBuffer());
			case gnOtherName:
			case gnPermanentIdentifier:
				// FOtherNameValue holds only the inner element, so it is wrapped again through
				// writeExplicit before it joins the OID inside the [0] sequence.
				return SBASN1.writePrimitiveArraySeq((byte) 0xA0, new byte[][] { SBASN1.writeOID(FOtherNameType),
					SBASN1.writeExplicit(FOtherNameValue) });
			default: return FUnknown;
		}
	}

	/** Writes the name into Tag as its encoded element. */
	public boolean saveToTag(TElASN1SimpleTag Tag)
	{
		// encode already yields a complete element with tag and length, so the tag must not write
		// its own header.
		Tag.setWriteHeader(false);
		Tag.setContent(encode());
		return true;
	}
}
