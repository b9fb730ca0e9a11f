/*
 * Checks how TElSAMLServiceProviderInfo picks one service provider out of metadata that lists
 * several. sp() builds a single entity with one SP SSO descriptor and one POST consumer service.
 * The test writes groups of these to files with TElSAMLMetadata and loads them through
 * loadMetadata. The choice is made by the OnChooseMetadataSPDescriptor handler, which sets Stop
 * for the entity to take.
 */
package ObnoRix.SAMLIDP;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SAMLCommon.SBXMLSAMLBind;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElSAMLAssertionConsumerServiceElement;
import ObnoRix.SAMLCommon.TElSAMLEntitiesDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLEntityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLSPSSODescriptorElement;
import ObnoRix.SAMLCommon.TSBSAMLChooseMetadataDescriptorEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SAMLServiceProviderInfoTest
{
	static TElSAMLEntityDescriptorElement sp(String Name)
	{
		TElSAMLAssertionConsumerServiceElement ACS = new TElSAMLAssertionConsumerServiceElement();
		ACS.setBinding(SBXMLSAMLBind.samlBindingPOST);
		ACS.setLocation("https://" + Name + "/acs");
		TElSAMLSPSSODescriptorElement Desc = new TElSAMLSPSSODescriptorElement();
		Desc.getAssertionConsumerServices().add(ACS);
		TElSAMLEntityDescriptorElement Entity = new TElSAMLEntityDescriptorElement();
		Entity.setEntityID("https://" + Name + "/metadata");
		Entity.getDescriptors().add(Desc);
		return Entity;
	}

	// the IdP learns a service provider from a metadata file that lists several, picking one by handler
	@Test
	void theIdPTakesTheChosenServiceProviderFromAGroupOfEntities(@TempDir File Dir)
	{
		TElSAMLEntitiesDescriptorElement Group = new TElSAMLEntitiesDescriptorElement();
		Group.getEntities().add(sp("one.example"));
		Group.getEntities().add(sp("two.example"));
		TElSAMLMetadata Meta = new TElSAMLMetadata();
		Meta.setRootElement(Group);
		String Path = new File(Dir, "sps.xml").getPath();
		TElFileStream F = new TElFileStream(Path, "rw", false);
		Meta.saveToStream(F);
		// The stream is destroyed before loadMetadata reads the same path.
		F.Destroy();

		TElSAMLServiceProviderInfo Info = new TElSAMLServiceProviderInfo();
		// With several entities and no handler to choose among them, loading fails.
		assertThrows(ObnoRix.SAMLCommon.EElSAMLError.class, () -> Info.loadMetadata(Path));
		Info.setOnChooseMetadataSPDescriptor(new TSBSAMLChooseMetadataDescriptorEvent(
			(Sender, Descriptor, Stop) -> TSBBoolean.assign(Descriptor.getEntityID().contains("two")).fpcDeepCopy(Stop)));
		Info.loadMetadata(Path);
		assertEquals("https://two.example/metadata", Info.getEntityID());
		assertEquals("https://two.example/acs", Info.findAssertionConsumerServiceEP((short) 16).getLocation());

		// the first entity the handler takes wins, also when it stands in a nested group
		TElSAMLEntitiesDescriptorElement Outer = new TElSAMLEntitiesDescriptorElement();
		// Both names contain "two", so the handler would accept either; the expected result is the
		// first one, each in its own nested group.
		for (String Name : new String[] { "two.example", "twofold.example" })
		{
			TElSAMLEntitiesDescriptorElement Nested = new TElSAMLEntitiesDescriptorElement();
			Nested.getEntities().add(sp(Name));
			Outer.getEntities().add(Nested);
		}
		Meta.setRootElement(Outer);
		String Path2 = new File(Dir, "nested.xml").getPath();
		F = new TElFileStream(Path2, "rw", false);
		Meta.saveToStream(F);
		F.Destroy();
		Info.loadMetadata(Path2);
		assertEquals("https://two.example/metadata", Info.getEntityID());
	}
}
