/*
 * Runs XPath queries over a three-item list whose elements are in a default namespace, so every
 * query reaches them through a prefix from a namespace map. Queries go through selectNodes,
 * through TElXPath's parser and evaluator directly, and through processQuery with a variable map
 * and a custom-function callback. names joins the string value of each result node with commas, in
 * the order of the node set.
 */
package ObnoRix.XML;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

class XPathTest
{
	/**
	 * Only item 2 carries x:tag, and each item's string value is its name text.
	 */
	static final String Items = "<list xmlns=\"urn:list\" xmlns:x=\"urn:x\"><item id=\"1\"><name>one</name></item>"
			+ "<item id=\"2\" x:tag=\"b\"><name>two</name></item><item id=\"3\"><name>three</name></item></list>";

	static TElXMLNamespaceMap map()
	{
		TElXMLNamespaceMap Map = new TElXMLNamespaceMap();
		// The prefixes l and t differ from those in the document, so matches must go by namespace
		// URI, not by prefix.
		Map.addNamespace("l", "urn:list");
		Map.addNamespace("t", "urn:x");
		return Map;
	}

	static String names(TElXMLNodeSet Nodes)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Nodes.getCount(); i++)
			sb.append(sb.length() > 0 ? "," : "").append(SBXMLPath.nodeStringValue(Nodes.getNode(i)));
		return sb.toString();
	}

	@Test
	void queriesWithANamespaceMapSelectAndCount()
	{
		TElXMLDOMDocument Doc = XMLDocumentTest.load(Items);
		assertEquals("two", names(Doc.selectNodes("//l:item[@id='2']/l:name", map())));
		assertEquals("b", names(Doc.getDocumentElement().selectNodes("l:item/@t:tag", map())));
		// With an empty map, l has no binding and the query yields no nodes rather than raising.
		assertEquals("", names(Doc.selectNodes("//l:item[@id='2']/l:name", new TElXMLNamespaceMap())));

		TElXPath XPath = new TElXPath();
		// The map is set on the field before parsing so the l prefix in the expression resolves,
		// and the context list holds the document as the only context node.
		XPath.m_NSList = map();
		ArrayList Context = new ArrayList();
		Context.add(Doc);
		TElXPathNode Count = XPath.syntacticAnalyser("count(//l:item)");
		// count gives a number, here 3.0 for the three items.
		assertEquals(3.0, Count.getResultNumber(Doc, Context).getReal());
	}

	@Test
	void predicatesCountPositionsWithinEachStepAndCombineWithOperators()
	{
		TElXMLDOMDocument Doc = XMLDocumentTest.load(Items);
		TElXMLNamespaceMap Map = map();
		assertEquals("three", names(Doc.selectNodes("//l:item[last()]/l:name", Map)));
		// position() counts among the items under the list, so not(position() = 1) keeps items 2
		// and 3.
		assertEquals("two,three", names(Doc.selectNodes("//l:item[not(position() = 1)]/l:name", Map)));
		// On the reverse preceding-sibling axis, position 1 is the nearest sibling, which here is
		// also the only one: item one.
		assertEquals("one", names(Doc.selectNodes("//l:item[2]/preceding-sibling::l:item[1]/l:name", Map)));
		// id 1 gives 1 and fails the first test. id 2 gives 3 and "two" has length 3, and id 3
		// gives 5 and "three" has length 5, so both pass.
		assertEquals("two,three", names(Doc.selectNodes("//l:item[@id * 2 - 1 >= 3 and string-length(l:name) > 2]/l:name", Map)));
		// The list predicate holds only if id('2') reaches the second item. The names ending in e
		// are one and three, and [2] takes three.
		assertEquals("three", names(Doc.selectNodes("/l:list[id('2')/l:name = 'two']/l:item[contains(concat(l:name, '!'), 'e!')][2]", Map)));
		// a union comes in document order, each node once
		assertEquals("1,one,3", names(Doc.selectNodes("//l:item[@id=3]/@id | //l:name[.='one'] | //@id[.=1]", Map)));
		// Three items and three names make six nodes, and all six pass position() <= 6.
		assertEquals(6, Doc.selectNodes("(//l:item | //l:name)[position() <= 6]", Map).getCount());
	}

	/** Used through the custom function event. */
	void firstItem(TObject Sender, String Name, ArrayList[] List)
	{
		// Any other function name leaves List[0] untouched.
		if (Name.equals("first"))
		{
			List[0] = new ArrayList();
			// The callback reads FDoc, which the test must load before running the query; it
			// returns the list's first child, item 1.
			List[0].add(FDoc.getDocumentElement().getFirstChild());
		}
	}

	/**
	 * Set by the test method so that firstItem can reach the loaded document.
	 */
	TElXMLDOMDocument FDoc;

	@Test
	void variablesAndCustomFunctionsAndErrors()
	{
		FDoc = XMLDocumentTest.load(Items);
		TElXPath XPath = new TElXPath();
		XPath.setOnCustomFunction(new TSBXPathCustomFunctionEvent(this, "firstItem", new Class[] { TObject.class, String.class, ArrayList[].class }));
		TElXMLVarMap Vars = new TElXMLVarMap();
		Vars.addNumber("n", 3);
		Vars.addString("s", "one");
		TElXMLNodeSet Result = new TElXMLNodeSet(false);
		// $n = 3 selects item 3 and $s = "one" selects item 1, while first()/l:name adds item 1's
		// name. In document order that gives item 1, its name and then item 3: "one,one,three".
		XPath.processQuery("//l:item[@id = $n or l:name = $s] | first()/l:name", Result, FDoc, map(), Vars);
		assertEquals("one,one,three", names(Result));
		// a query that doesn't parse goes to SBUtils.defaultExceptionHandler, which lets it pass: no nodes
		TElXMLNodeSet None = new TElXMLNodeSet(false);
		XPath.processQuery("//l:item[", None, FDoc, map(), Vars);
		assertEquals(0, None.getCount());
		// $none is not in the variable map, so evaluation raises instead of yielding no nodes.
		assertThrows(EElXMLPathError.class, () -> XPath.processQuery("//l:item[$none]", Result, FDoc, map(), Vars));
		// firstItem gives no result for unknown, and the query raises.
		assertThrows(EElXMLPathError.class, () -> XPath.processQuery("unknown()", Result, FDoc, map(), Vars));
	}

	@Test
	void filterExpressionsTakeSeveralPredicatesAndAPathAndGiveTheFirstNodesString()
	{
		TElXMLDOMDocument Doc = XMLDocumentTest.load(Items);
		// The predicate of a filter expression counts over the whole bracketed set, so [2] is the
		// second item in the document.
		assertEquals("two", names(Doc.selectNodes("(//l:item)[2]/l:name", map())));
		// [position() > 1] leaves items 2 and 3, and [2] on that set picks item 3.
		assertEquals("three", names(Doc.selectNodes("(//l:item)[position() > 1][2]", map())));

		TElXPath XPath = new TElXPath();
		XPath.m_NSList = map();
		ArrayList Context = new ArrayList();
		Context.add(Doc);
		// A node set turned into a string gives the first node's value, "one", not the values of
		// all three.
		assertEquals("one", XPath.syntacticAnalyser("//l:item/l:name").getResultString(Doc, Context).m_sValue);
	}
}
