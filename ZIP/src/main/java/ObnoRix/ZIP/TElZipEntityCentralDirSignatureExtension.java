package ObnoRix.ZIP;

/**
 * The certificate ID and signature of the central directory (extra field 0x0016). Its body is laid
 * out as the per-file signature record (0x0015).
 */
public class TElZipEntityCentralDirSignatureExtension extends TElZipEntitySignatureExtension
{
	public TElZipEntityCentralDirSignatureExtension()
	{
		super();
		FExtensionType = SBZipUtils.ZIP_EXTENSION_CDIR_SIGNATURE;
	}
}
