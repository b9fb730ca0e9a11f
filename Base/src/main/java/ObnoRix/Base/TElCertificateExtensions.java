/*
 * Keeps the known certificate extensions as typed objects, plus a list of other extensions, and
 * records which known ones are present in the Included bit set. known() maps each bit position to
 * its object, with null in the gaps. Destroy, clearExtensions and assign all walk that array, so a
 * new known extension needs both a slot there and a bit. clearExtensions resets each known object
 * to an empty value but keeps its OID. assign copies the known values whose bit is set in the
 * source, then copies each other extension.
 */
package ObnoRix.Base;

/**
 * The extensions of a certificate or request. Included is the set of the extensions present (bit 0
 * authority key identifier, 1 subject key identifier, 2 key usage, 6 subject and 7 issuer alternative
 * name, 8 basic constraints, 9 name constraints, 11 extended key usage, 12 CRL distribution points,
 * 13 authority information access, 24 OCSP no check); the others are kept as they are.
 */
public class TElCertificateExtensions extends TSBBaseObject
{
	/**
	 * The OCSP no check extension carries only an ASN.1 NULL value, which is set in the
	 * constructor and left alone by clearExtensions.
	 */
	static final String OID_OCSP_NOCHECK = "1.3.6.1.5.5.7.48.1.5";

	protected int FIncluded;
	protected TElAuthorityKeyIdentifierExtension FAuthorityKeyIdentifier = new TElAuthorityKeyIdentifierExtension();
	protected TElSubjectKeyIdentifierExtension FSubjectKeyIdentifier = new TElSubjectKeyIdentifierExtension();
	protected TElKeyUsageExtension FKeyUsage = new TElKeyUsageExtension();
	protected TElAlternativeNameExtension FSubjectAlternativeName = new TElAlternativeNameExtension(false);
	protected TElAlternativeNameExtension FIssuerAlternativeName = new TElAlternativeNameExtension(true);
	protected TElBasicConstraintsExtension FBasicConstraints = new TElBasicConstraintsExtension();
	protected TElNameConstraintsExtension FNameConstraints = new TElNameConstraintsExtension();
	protected TElExtendedKeyUsageExtension FExtendedKeyUsage = new TElExtendedKeyUsageExtension();
	protected TElCRLDistributionPointsExtension FCRLDistributionPoints = new TElCRLDistributionPointsExtension();
	protected TElAuthorityInformationAccessExtension FAuthorityInformationAccess = new TElAuthorityInformationAccessExtension();
	protected TElCustomExtension FOCSPNoCheck = new TElCustomExtension();
	protected final java.util.ArrayList<TElCustomExtension> FOtherExtensions = new java.util.ArrayList<TElCustomExtension>();

	public TElCertificateExtensions()
	{
		super();
		FOCSPNoCheck.setValue(SBASN1.writeNULL());
		FOCSPNoCheck.setOID(SBStrUtils.strToOID(OID_OCSP_NOCHECK));
	}

	@Override
	public void Destroy()
	{
		clearOthers();
		// known() returns the same field objects that the getters return, so this frees them all,
		// and null slots are skipped.
		for (TElCustomExtension e : known())
			if (e != null)
				e.Free();
		super.Destroy();
	}

	/** The extensions with a bit of Included, by bit. */
	TElCustomExtension[] known()
	{
		// The array has 25 slots so that bit 24 has an index. Slots 3 to 5, 10 and 14 to 23 stay
		// null.
		TElCustomExtension[] r = new TElCustomExtension[25];
		r[0] = FAuthorityKeyIdentifier;
		r[1] = FSubjectKeyIdentifier;
		r[2] = FKeyUsage;
		r[6] = FSubjectAlternativeName;
		r[7] = FIssuerAlternativeName;
		r[8] = FBasicConstraints;
		r[9] = FNameConstraints;
		r[11] = FExtendedKeyUsage;
		r[12] = FCRLDistributionPoints;
		r[13] = FAuthorityInformationAccess;
		r[24] = FOCSPNoCheck;
		return r;
	}

	public int getIncluded()
	{
		return FIncluded;
	}

	public void setIncluded(int Value)
	{
		FIncluded = Value;
	}

	public TElAuthorityKeyIdentifierExtension getAuthorityKeyIdentifier()
	{
		return FAuthorityKeyIdentifier;
	}

	public TElSubjectKeyIdentifierExtension getSubjectKeyIdentifier()
	{
		return FSubjectKeyIdentifier;
	}

	public TElKeyUsageExtension getKeyUsage()
	{
		return FKeyUsage;
	}

	public TElAlternativeNameExtension getSubjectAlternativeName()
	{
		return FSubjectAlternativeName;
	}

	public TElAlternativeNameExtension getIssuerAlternativeName()
	{
		return FIssuerAlternativeName;
	}

	public TElBasicConstraintsExtension getBasicConstraints()
	{
		return FBasicConstraints;
	}

	public TElNameConstraintsExtension getNameConstraints()
	{
		return FNameConstraints;
	}

	public TElExtendedKeyUsageExtension getExtendedKeyUsage()
	{
		return FExtendedKeyUsage;
	}

	public TElCRLDistributionPointsExtension getCRLDistributionPoints()
	{
		return FCRLDistributionPoints;
	}

	public TElAuthorityInformationAccessExtension getAuthorityInformationAccess()
	{
		return FAuthorityInformationAccess;
	}

	public int getOtherCount()
	{
		return FOtherExtensions.size();
	}

	public TElCustomExtension getOtherExtension(int Index)
	{
		return FOtherExtensions.get(Index);
	}

	/** Appends an empty extension of another kind; returns its index. */
	public int addOtherExtension()
	{
		FOtherExtensions.add(new TElCustomExtension());
		return FOtherExtensions.size() - 1;
	}

	protected void clearOthers()
	{
		for (TElCustomExtension e : FOtherExtensions)
			e.Free();
		FOtherExtensions.clear();
	}

	/** Drops every extension. */
	public void clearExtensions()
	{
		clearOthers();
		// Only the bits are cleared here. The known objects stay allocated and are reset below, so
		// the getters still return usable, empty objects.
		FIncluded = 0;
		TElCustomExtension[] k = known();
		for (int i = 0; i < k.length; i++)
			if (k[i] != null && i != 24)
			{
				k[i].setCritical(false);
				byte[] oid = k[i].getOID();
				// Each kind gets the smallest value it can parse: key usage an empty BIT STRING
				// (03 01 00), subject key identifier an empty OCTET STRING (04 00), and the rest
				// an empty SEQUENCE (30 00). The OID is saved before and set again after.
				k[i].setValue(k[i] instanceof TElKeyUsageExtension ? new byte[] { 3, 1, 0 }
					: k[i] instanceof TElSubjectKeyIdentifierExtension ? new byte[] { 4, 0 } : new byte[] { 0x30, 0 });
				k[i].setOID(oid);
			}
		// The key usage bits are cleared directly as well.
		FKeyUsage.FBits = 0;
	}

	public void assign(TElCertificateExtensions Source)
	{
		// Clearing first means that a known extension absent from Source ends up empty rather than
		// keeping its old value.
		clearExtensions();
		TElCustomExtension[] mine = known(), theirs = Source.known();
		for (int i = 0; i < mine.length; i++)
			if (mine[i] != null && (Source.FIncluded & (1 << i)) != 0)
			{
				byte[] oid = mine[i].getOID();
				// The value is copied through its encoding, so the two objects share no state, and
				// this object's own OID is put back afterwards.
				mine[i].setValue(theirs[i].getValue());
				mine[i].setOID(oid);
				mine[i].setCritical(theirs[i].getCritical());
			}
		// Included is taken from Source as a whole, including any bit that has no slot in known().
		FIncluded = Source.FIncluded;
		for (TElCustomExtension e : Source.FOtherExtensions)
		{
			// Each other extension is appended as a new object to the list that clearExtensions
			// emptied.
			TElCustomExtension c = getOtherExtension(addOtherExtension());
			c.setValue(e.getValue());
			c.setOID(e.getOID());
			c.setCritical(e.getCritical());
		}
	}
}
