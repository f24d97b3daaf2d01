package de.prirotec.cebitec.gi.gb2gh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Tests the parser as a caller uses it.
 */
public class GenbankFeatureParserTest {

	/**
	 * A record with three genes, one without qualifiers, and a CDS; the first gene has a flag
	 * and a note with an escaped quote.
	 */
	private static final String GENBANK = "LOCUS       TEST    300 bp    DNA\n"
			+ "FEATURES             Location/Qualifiers\n"
			+ "     gene            1..90\n"
			+ "                     /gene=\"abcA\"\n"
			+ "                     /pseudo\n"
			+ "                     /note=\"a long \"\"note\"\"\n"
			+ "                     spread over lines\"\n"
			+ "     CDS             1..90\n"
			+ "                     /gene=\"abcA\"\n"
			+ "     gene            95..98\n"
			+ "     gene            complement(100..200)\n"
			+ "                     /gene=\"abcB\"\n"
			+ "ORIGIN\n"
			+ "//\n";

	/**
	 * The listener gets each gene's location and qualifiers, not the CDS, also when the input
	 * ends after a location; a second listener for one type is refused.
	 * 
	 * @throws Exception
	 *             Thrown on any failure.
	 */
	@Test
	public void testParseCallsListenerOfTypeAndRefusesSecond() throws Exception {
		GenbankFeatureParser parser = new GenbankFeatureParser(new StringReader(GENBANK));
		final List<String> seen = new ArrayList<String>();
		FeatureCallBack listener = new FeatureCallBack() {
			@Override
			public void callBack(final String location, final GenbankFeatureIterator it) {
				seen.add(location);
				while (it.hasNext()) {
					String[] qualifier = it.next();
					seen.add(qualifier[0] + "=" + qualifier[1]);
				}
			}
		};
		parser.registerCallback("gene", listener);
		try {
			parser.registerCallback("gene", listener);
			fail("A second listener for gene was accepted");
		} catch (AlreadyRegisteredException e) {
			// expected
		}
		parser.parse();
		assertEquals(Arrays.asList("1..90", "gene=abcA", "pseudo=",
				"note=a long note spread over lines", "95..98", "complement(100..200)",
				"gene=abcB"), seen);
		seen.clear();
		parser = new GenbankFeatureParser(new StringReader("FEATURES\n     gene            5..9\n"));
		parser.registerCallback("gene", listener);
		parser.parse();
		assertEquals(Arrays.asList("5..9"), seen);
	}

}
