package de.prirotec.cebitec.gi.gb2gh;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for parsing Genbank files. Callbacks for individual records can be
 * registered, they will be invoked when a record is encountered during parsing.
 */
public class GenbankFeatureParser {

	/**
	 * The RegExp for a genbank Feature.
	 */
	private static final Pattern FEATURE_PATTERN = Pattern
			.compile("^\\s+(\\w+)\\s+(.+)$");

	/**
	 * The RegExp for a line that continues a location: indented, one word that does not start
	 * with '/'.
	 */
	private static final Pattern LOCATION_CONTINUATION = Pattern
			.compile("^\\s+[^/\\s]\\S*\\s*$");

	/**
	 * Size of the buffer that allows us to unread 100 characters.
	 */
	private static final int PUSHBACK_BUF_SIZE = 100;

	/**
	 * Lines end at '\n' on every platform; {@link #nextLine(boolean)} drops any '\r'.
	 */
	private static final char LINE_SEPARATOR = '\n';

	/**
	 * Logger object.
	 */
	private static final Log LOG = LogFactory
			.getLog(GenbankFeatureParser.class);

	/**
	 * List of registered callback listeners for each possible feature that is
	 * to be parsed.
	 */
	private final transient Map<String, FeatureCallBack> callbackListeners = new HashMap<String, FeatureCallBack>();

	/**
	 * The iterator that is passed to any callback listener.
	 */
	private final transient GenbankFeatureIterator iterator;

	/**
	 * The PushbackReader for allowing lookahead and repositioning in the file.
	 */
	private final transient PushbackReader reader;

	/**
	 * Constructor of the GenbankFeatureParser. It does not yet start parsing.
	 * If you want to use the parser, you have to {@link #registerCallback(String, FeatureCallBack)}
	 * and then {@link #parse()}
	 * 
	 * @param reader
	 *            The Reader instance that allows read access to data.
	 */
	public GenbankFeatureParser(final Reader reader) {
		// A peeked line is unread in full, so a line longer than 100 characters makes unread throw
		// IOException.
		this.reader = new PushbackReader(reader, PUSHBACK_BUF_SIZE);
		this.iterator = new GenbankFeatureIterator(this);
	}

	/**
	 * Read the next line from the specified reader, optionally repositioning it
	 * before returning.
	 * 
	 * @param pushback
	 *            If true, seek the reader to the previous position. If false
	 *            do not reset the reader position after successfully reading
	 *            a single line.
	 * @return The next line.
	 * @throws IOException
	 *             Thrown when there is a problem accessing the file.
	 */
	public String nextLine(final boolean pushback) throws IOException {
		StringBuilder strBuilder = new StringBuilder();
		char curChr = (char) this.reader.read();
		while (curChr != (char) -1) {
			if (curChr != '\r') {
				strBuilder.append(curChr);
			}
			if (LINE_SEPARATOR == curChr) {
				break;
			}
			curChr = (char) this.reader.read();
		}
		String res = strBuilder.toString();
		// push the line back if this was only a peek
		if (pushback) {
			this.reader.unread(res.toCharArray());
		}
		return res;
	}

	/**
	 * Run the GenbankFeatureParser. The GenbankFeatureParser will find all
	 * features in the genbank file and invoke the callback when some of the
	 * registered features are encountered.
	 * 
	 * @throws IOException
	 *             Thrown when there is a problem accessing the file.
	 */
	public void parse() throws IOException {
		boolean isFeature = false;
		String line = nextLine(false);
		// The empty string from nextLine marks end of input.
		while (!line.isEmpty()) {
			char fstChar = line.charAt(0);
			// Indented lines are matched as features only inside a FEATURES section. Qualifier
			// lines start with '/' and location continuations have no inner whitespace, so neither
			// matches FEATURE_PATTERN.
			if (fstChar == ' ' || fstChar == '\t') {
				if (isFeature) {
					Matcher match = FEATURE_PATTERN.matcher(
							line.substring(0, line.length() - 1));
					if (match.matches()
							&& callbackListeners.containsKey(match.group(1))) {
						// Found a feature that is interesting. Now collect
						// location
						StringBuilder position = new StringBuilder(
								match.group(2));
						// A location spread over several lines is joined, trimmed and without
						// separators, up to the first line that does not continue it. Those lines
						// are consumed; the next line is left for the iterator.
						String lookAhead = nextLine(true);
						while (LOCATION_CONTINUATION.matcher(lookAhead).matches()) {
							position.append(lookAhead.trim());
							nextLine(false);
							lookAhead = nextLine(true);
						}

						// The callback reads the qualifiers through the iterator; any it leaves
						// are read by this loop and ignored because they do not match.
						callbackListeners.get(match.group(1)).callBack(
								position.toString(), this.iterator);

					}
				}
			} else {
				// Any line that is not indented, such as ORIGIN or LOCUS, ends the feature
				// section.
				if (isFeature) {
					LOG.info("Feature section ended...");
					isFeature = false;
				}
				if (line.startsWith("LOCUS")) {
					LOG.info("Parsing new Record: "
							+ line.substring(0, line.length() - 1));
				}
				if (line.startsWith("FEATURES")) {
					LOG.info("New feature section started...");
					isFeature = true;
				}
			}
			line = nextLine(false);
		}
	}

	/**
	 * Registers a callback listener for a certain type of record. The callback
	 * listener is invoked when the parser is {@link #parse()}-ing a file and 
	 * encounters a record of that type.
	 * 
	 * @param featureType
	 *            The type of record for which the listener should be called.
	 * @param listener
	 *            The listener that is called.
	 * @throws AlreadyRegisteredException
	 *             Thrown if there was already a listener for the specified
	 *             feature type.
	 */
	public void registerCallback(final String featureType,
			final FeatureCallBack listener)
			throws AlreadyRegisteredException {
		// One listener per feature type; a second registration is rejected, not replaced.
		if (callbackListeners.containsKey(featureType)) {
			throw new AlreadyRegisteredException(
					"There's already a callback listener registered for feature type \""
							+ featureType + "\"");
		} else {
			LOG.info("Registering callback listener for "
					+ featureType + " features");
			callbackListeners.put(featureType, listener);
		}
	}
}
