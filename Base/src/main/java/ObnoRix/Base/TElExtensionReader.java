package ObnoRix.Base;

/**
 * Reads extensions (OID, critical flag, value) into a TElCertificateExtensions. A malformed value of a
 * known extension is an error when the extension is critical, and in StrictMode always.
 */
public class TElExtensionReader extends TSBBaseObject
{
	protected TElCertificateExtensions FExtensions;
	protected boolean FStrictMode;

	public TElExtensionReader(TElCertificateExtensions Exts, boolean StrictMode)
	{
		super();
		FExtensions = Exts;
		FStrictMode = StrictMode;
	}

	/** The bit of Included of a known extension OID; -1 for another one. */
	static int bitOf(byte[] OID)
	{
		String s = SBStrUtils.oidToStr(OID);
		String[] known = { "2.5.29.35", "2.5.29.14", "2.5.29.15", null, null, null, "2.5.29.17", "2.5.29.18", "2.5.29.19",
			"2.5.29.30", null, "2.5.29.37", "2.5.29.31", "1.3.6.1.5.5.7.1.1" };
		for (int i = 0; i < known.length; i++)
			if (s.equals(known[i]))
				return i;
		return s.equals(TElCertificateExtensions.OID_OCSP_NOCHECK) ? 24 : -1;
	}

	public void parseExtension(byte[] OID, boolean Critical, byte[] Value)
	{
		int bit = bitOf(OID);
		if (bit < 0)
		{
			TElCustomExtension ext = FExtensions.getOtherExtension(FExtensions.addOtherExtension());
			ext.setValue(Value);
			ext.setOID(OID);
			ext.setCritical(Critical);
			return;
		}
		TElCustomExtension ext = FExtensions.known()[bit];
		ext.setCritical(Critical || FStrictMode);
		try
		{
			ext.setValue(Value);
			ext.setOID(OID);
		}
		finally
		{
			ext.setCritical(Critical);
		}
		FExtensions.setIncluded(FExtensions.getIncluded() | (1 << bit));
	}

	/**
	 * Reads the Extensions SEQUENCE Seq of a CRL or CRL entry: the extension with the OID Known[i] into
	 * KnownExts[i], setting bit i of the result; the others are appended to Others.
	 */
	static int readExtensions(TElASN1ConstrainedTag Seq, String[] Known, TElCustomExtension[] KnownExts,
		java.util.List<TElCustomExtension> Others)
	{
		int[] included = new int[1];
		new TElExtensionReader(null, false)
		{
			@Override
			public void parseExtension(byte[] OID, boolean Critical, byte[] Value)
			{
				String s = SBStrUtils.oidToStr(OID);
				for (int i = 0; i < Known.length; i++)
					if (Known[i].equals(s))
					{
						KnownExts[i].setCritical(Critical);
						KnownExts[i].setValue(Value);
						KnownExts[i].setOID(OID);
						included[0] |= 1 << i;
						return;
					}
				TElCustomExtension e = new TElCustomExtension();
				e.setValue(Value);
				e.setOID(OID);
				e.setCritical(Critical);
				Others.add(e);
			}
		}.readExtensions(Seq);
		return included[0];
	}

	/** Reads the Extensions SEQUENCE of a certificate, request or CRL. */
	void readExtensions(TElASN1ConstrainedTag Seq)
	{
		for (int i = 0; i < Seq.getCount(); i++)
		{
			TElASN1CustomTag f = Seq.getField(i);
			if (!f.checkType((byte) 0x30, true))
				throw new EElCertificateError("Invalid certificate extension");
			TElASN1ConstrainedTag e = (TElASN1ConstrainedTag) f;
			int n = 0;
			if (e.getCount() < 2 || !e.getField(0).checkType((byte) 6, false))
				throw new EElCertificateError("Invalid certificate extension");
			byte[] oid = ((TElASN1SimpleTag) e.getField(n++)).getContent();
			boolean critical = false;
			if (e.getField(n).checkType((byte) 1, false))
			{
				byte[] c = ((TElASN1SimpleTag) e.getField(n++)).getContent();
				critical = c.length > 0 && c[0] != 0;
			}
			if (n >= e.getCount() || !e.getField(n).checkType((byte) 4, false))
				throw new EElCertificateError("Invalid certificate extension");
			parseExtension(oid, critical, ((TElASN1SimpleTag) e.getField(n)).getContent());
		}
	}
}
