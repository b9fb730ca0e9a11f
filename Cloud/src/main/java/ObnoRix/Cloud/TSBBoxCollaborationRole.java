package ObnoRix.Cloud;

/**
 * The role of a Box collaborator.
 */
public enum TSBBoxCollaborationRole
{
	bcrUnknown,
	bcrEditor,
	bcrViewer,
	bcrPreviewer,
	bcrUploader,
	bcrPreviewerUploader,
	bcrViewerUploader,
	bcrCoOwner;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
