package ObnoRix.Office;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * A part of an OpenXML package: its name (URI), its entry path in the package, its content type,
 * its data stream and its own relationships, which are read from the package on first use.
 * PiecesCount is the number of numbered pieces of an interleaved part (0 for a plain entry).
 */
public class TElOfficePackagePart extends TObject
{
	protected TElOfficePackage FPackage;
	protected String FPath;
	protected String FURI;
	protected String FContentType;
	protected int FPiecesCount;
	protected TElStream FStream;
	protected TElOfficeOpenXMLRelationships FRelationships;

	public TElOfficePackagePart(TElOfficePackage Package, String Path, String URI, String ContentType, int PiecesCount)
	{
		super();
		FPackage = Package;
		FPath = Path;
		FURI = URI;
		FContentType = ContentType;
		FPiecesCount = PiecesCount;
	}

	@Override
	public void Destroy()
	{
		closeStream();
		Object[] RelsRef = new Object[] { FRelationships };
		SBUtils.freeAndNil(RelsRef);
		FRelationships = (TElOfficeOpenXMLRelationships) RelsRef[0];
		FPackage = null;
		super.Destroy();
	}

	public final String getURI()
	{
		return FURI;
	}

	public final String getContentType()
	{
		return FContentType;
	}

	/**
	 * The part's data, positioned at its start; call closeStream when done.
	 */
	public final TElStream getStream()
	{
		return getStream(true);
	}

	/**
	 * With ReadOnly false the stream is opened for writing, and the package writes it back when
	 * flushed.
	 */
	public final TElStream getStream(boolean ReadOnly)
	{
		FStream = FPackage.getStream(FPath, ReadOnly);
		return FStream;
	}

	public final void closeStream()
	{
		if (FStream != null)
		{
			FPackage.closeStream(FStream);
			FStream = null;
		}
	}

	/**
	 * The relationships whose source is this part; read from the package the first time.
	 */
	public final TElOfficeOpenXMLRelationships getRelationships()
	{
		if (FRelationships == null)
		{
			FRelationships = new TElOfficeOpenXMLRelationships();
			FPackage.readRelationships(FPath, FRelationships);
		}
		return FRelationships;
	}

	/**
	 * The stream of the part's relationships part, after pending changes to the relationships are
	 * written; call closeRelationshipsStream when done.
	 */
	public final TElStream getRelationshipsStream()
	{
		String Path = FPackage.getRelationshipsPath(FPath);
		if (FRelationships != null && FRelationships.getIsModified())
		{
			if (FRelationships.getCount() <= 0)
				FPackage.deleteStream(Path);
			else
			{
				FPackage.flushXMLElement(FRelationships, Path);
				FPackage.setContentType(SBOfficeXMLCore.getRelationshipURI(FURI), "application/vnd.openxmlformats-package.relationships+xml");
			}
			FRelationships.setIsModified(false);
		}
		return FPackage.getStream(Path);
	}

	public final void closeRelationshipsStream()
	{
		FPackage.closeStream(FPackage.getRelationshipsPath(FPath));
	}
}
