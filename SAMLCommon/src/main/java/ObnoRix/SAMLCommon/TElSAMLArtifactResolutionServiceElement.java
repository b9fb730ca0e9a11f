/*
 * Names the indexed endpoint element ArtifactResolutionService; everything else is inherited from
 * the indexed endpoint type.
 */
package ObnoRix.SAMLCommon;

public class TElSAMLArtifactResolutionServiceElement extends TElSAMLIndexedEndpointType
{
	public TElSAMLArtifactResolutionServiceElement()
	{
		super();
		FElementName = "ArtifactResolutionService";
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}
}
