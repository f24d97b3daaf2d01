package de.prirotec.cebitec.gi.gb2gh;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads qualifier lines through the parser's reader, so the position is shared with the parser;
 * one instance is reused for every feature.
 */
public class GenbankFeatureIterator implements Iterator<String[]> {

	/**
	 * The RegExp for a single Feature qualifier (i.e. /translation="...", or a flag such as
	 * /pseudo)
	 */
	private static final Pattern FEATURE_QUALIFIER = Pattern
			.compile("^\\s+\\/(\\w+)\\s*(?:=(.+))?$");

	/**
	 * Logger object.
	 */
	private static final Log LOG = LogFactory
			.getLog(GenbankFeatureIterator.class);

	/**
	 * The Feature parser that created the iterator and uses this object as a
	 * callback argument.
	 */
	private final transient GenbankFeatureParser parser;

	/**
	 * Creates an iterator that reads the feature qualifiers through the
	 * given parser.
	 * 
	 * @param parser
	 *            The reference to the parser instance.
	 */
	public GenbankFeatureIterator(final GenbankFeatureParser parser) {
		this.parser = parser;
	}

	@Override
	public boolean hasNext() {
		boolean res = false;
		try {
			// This is a peek: the line is pushed back, and only a line matching a qualifier gives
			// true; end of input gives false. The last character is assumed to be the line
			// separator.
			String line = this.parser.nextLine(true);
			if (!line.isEmpty() && FEATURE_QUALIFIER.matcher(line.subSequence(0,
					line.length() - 1)).matches()) {
				res = true;
			}
		} catch (IOException e) {
			LOG.error("IOException while reading features: " + e.getMessage(), e);
		}
		return res;
	}

	@Override
	public String[] next() {
		StringBuilder value = new StringBuilder();
		String key = null;
		String[] res = null;
		try {
			String curLine = this.parser.nextLine(false);
			Matcher match = FEATURE_QUALIFIER.matcher(
					curLine.subSequence(0, curLine.length() - 1));
			if (match.matches()) {
				key = match.group(1);
				// A flag such as /pseudo has the empty value.
				String val = match.group(2) == null ? "" : match.group(2);
				/*
				 * If the quotes on that line are odd in number, read on until the
				 * closing quote is found; an escaped quote "" counts twice.
				 */

				if (val.replaceAll("[^\"]", "").length() % 2 == 1) {
					do {
						value.append(val.trim());
						value.append(" ");
						val = this.parser.nextLine(false);
					} while (!val.isEmpty() && val.replaceAll("[^\"]", "").length() % 2 == 0);
				}
				value.append(val.trim());
				res = new String[] { key, value.toString().trim()
						.replaceAll("\"", "") };
			} else {
				throw new IOException("Failed to read genbank data. "
						+ "This line does not match: \""
						+ curLine.trim() + "\"");
			}
		} catch (IOException e) {
			// A line that does not match, or a read failure, is logged and null is returned.
			LOG.error("IO error: " + e.getMessage(), e);
		}

		return res;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Not implemented");
	}

}
