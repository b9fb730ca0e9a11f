package ObnoRix.Cloud;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

/**
 * Carries the container, blob name, shared access signature and header list of one Azure request.
 * An empty signature means the request is signed with the account key.
 */
class TElWinAzureBaseParams extends TObject
{
	protected String FContainerName;
	protected String FName;
	protected String FSharedAccessSignature;
	protected TElStringList FHeaders;

	public TElWinAzureBaseParams(String ContainerName, String Name, TElStringList Headers)
	{
		this(ContainerName, Name, "", Headers);
	}

	/**
	 * The header list is stored by reference, not copied.
	 */
	public TElWinAzureBaseParams(String ContainerName, String Name, String SharedAccessSignature, TElStringList Headers)
	{
		FContainerName = ContainerName;
		FName = Name;
		FSharedAccessSignature = SharedAccessSignature;
		FHeaders = Headers;
	}

	public TElWinAzureBaseParams()
	{
	}

	public String getContainerName()
	{
		return FContainerName;
	}

	public String getName()
	{
		return FName;
	}

	public String getSharedAccessSignature()
	{
		return FSharedAccessSignature;
	}

	public TElStringList getHeaders()
	{
		return FHeaders;
	}
}
