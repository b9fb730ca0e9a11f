/*
 * Classifies a metadata root element by its local name as a single entity, multiple entities or
 * unknown, and TElSAMLMetadata.loadFromStream uses the result to pick the root class to build.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.TElXMLDOMElement;

public class TElSAMLMetadataRootElement extends TElSAMLElement
{
    public static TSBSAMLMetaRootElementType detectType(Class<? extends TElSAMLMetadataRootElement> elementClass, TElXMLDOMElement Element)
    {
        TSBSAMLMetaRootElementType result = TSBSAMLMetaRootElementType.mretUnknown;
        result = TSBSAMLMetaRootElementType.mretUnknown;
        // Only the local name is compared, so the namespace prefix and URI do not affect the
        // result.
        if (SBStrUtils.stringEquals(Element.getLocalName(), "EntityDescriptor"))
        {
            result = TSBSAMLMetaRootElementType.mretSingleEntity;
        }
        else
        {
            if (SBStrUtils.stringEquals(Element.getLocalName(), "EntitiesDescriptor"))
            {
                result = TSBSAMLMetaRootElementType.mretMultipleEntities;
            }
        }
        // Any other local name, such as RoleDescriptor, keeps mretUnknown, which loadFromStream
        // rejects with an invalid element error.
        return result;
    }
}
