package de.prirotec.cebitec.gi.gb2gh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to generate files from .genbank- or .gb-files for Ghostfam.
 * 
 * All you have to do is to run this file from the command line with a single
 * argument: the path to a directory containing all .gb- or .genbank-files. The
 * program will generate several files, including a myBlastAll.sh BASH script
 * that can be used to generate the input file for Ghostfam (\o/)
 * 
 */
public class Genbank2Ghostfam {

	/**
	 * Application resource bundle.
	 */
	public static final ResourceBundle CONFIG = ResourceBundle
			.getBundle("application");

	/**
	 * Logger object.
	 */
	static final Log LOG = LogFactory.getLog(Genbank2Ghostfam.class);

	/**
	 * Width of the fasta file.
	 */
	private static final int FASTA_LINE_WIDTH = 70;

	/**
	 * The directory that will be parsed to find Genbank files.
	 */
	private transient File dir = new File(".");

	/**
	 * Initialises the program and handles the cmd line arguments.
	 * 
	 * @param args
	 *            The directory that will be parsed to find Genbank files
	 */
	public static void main(final String[] args) {
		Genbank2Ghostfam main = new Genbank2Ghostfam();
		// parse exits the JVM on help (status 0) or bad arguments (status 2), so run only starts
		// with a valid directory.
		main.parse(args);
		try {
			main.run();
		} catch (IOException e) {
			LOG.error("IO Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Prints the help for this program.
	 * 
	 * @param out
	 *            The stream where the help is printed to.
	 */
	private static void printHelp(final PrintStream out) {
		out.println("\nGenbank2Ghostfam generates all files needed for GhostFam"
				+ " for given files in genbank format.");
		out.println("\nusage:\n");
		out.println("All genbank files have to be named in the following fashion:");
		out.println("<LongTag>_<ShortTag>.[gb,genbank]");
		out.println("where <LongTag> has to be an abbreviation of the genome of"
				+ " length 5, and <ShortTag> an abbreviation of length 2.\n");
		out.println("All files have to be placed in one folder."
				+ " This folder has to be the argument of this program."
				+ " If no argument is given, the current folder is used.");
		out.println("");
		out.println("All genbank files in the folder will be processed and"
				+ " the following files are created:");
		out.println("Genomes.list,");
		out.println("one ..._annotation.txt for each genbank file,");
		out.println("one ....faa (Fasta) files for each genbank file "
				+ "(as input for blastp),");
		out.println("several database files (as input for blastp), and");
		out.println("myBlastAll.sh.\n");
		out.println("If you then run myBlastAll.sh (which may take a while) you" +
				" get an ..._vs_All.blastp for each genbank file.");
		out.println("");
		out.println("The annotation files, the Genomes.list file and all blast" +
				" results are needed as input for GhostFam.");
		out.println("");
		out.println("The genome names in the first column of the Genomes.list" +
				" file can be changed.");
	}

	/**
	 * Creates a filehandler for the specified file name and makes sure that it
	 * is newly created and writable.
	 * 
	 * @param dir
	 *            The directory where the new file will be created.
	 * @param fileName
	 *            The name of the new file.
	 * @return The File instance for the new file.
	 * @throws IOException
	 *             Thrown when the new file cannot be accessed.
	 */
	private static File safeOpenFile(final File dir, final String fileName)
			throws IOException {
		// createNewFile keeps an existing file as it is; the PrintStream later opened on it
		// truncates it.
		File file = new File(dir, fileName);
		final String errMsg = "File " + file.getAbsolutePath()
				+ " is not writable.";
		try {
			file.createNewFile();
			file.setWritable(true);
			if (file.canWrite()) {
				return file;
			} else {
				throw new IOException(errMsg);
			}
		} catch (SecurityException e) {
			throw new IOException(errMsg, e);
		}
	}

	/**
	 * Finds all Genbank files in the specified directory.
	 * 
	 * @param dir
	 *            The directory in which files are searched.
	 * @return A String Array containing the file names.
	 */
	private String[] getFileNames(final File dir) {
		/**
		 * Anonymous class for filename filter.
		 */
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				// The extension match ignores case; Locale.ENGLISH keeps lower-casing independent
				// of the default locale.
				return name.toLowerCase(Locale.ENGLISH).endsWith(".gb")
						|| name.toLowerCase(Locale.ENGLISH).endsWith(".genbank");
			}
		};
		// dir.list returns null if the directory cannot be listed and an empty array if no file
		// matches; run reports both as an IOException.
		String[] fileList = dir.list(filter);
		LOG.debug("Found the following files: " + Arrays.toString(fileList));
		return fileList;
	}

	/**
	 * Parses command line arguments and initialises class members accordingly.
	 * 
	 * @param args
	 *            The command line arguments
	 */
	private void parse(final String[] args) {
		for (String arg : args) {
			if ("--help".equals(arg) || "-h".equals(arg)) {
				printHelp(System.out);
				System.exit(0);
			}
		}
		// No argument keeps the current directory and one argument naming an existing directory
		// replaces it; anything else prints help and exits with status 2.
		if (args.length == 1 && new File(args[0]).isDirectory()) {
			dir = new File(args[0]);
		} else if (args.length > 0) {
			printHelp(System.out);
			System.exit(2);
		}
	}

	/**
	 * Parses a single Genbank file and writes the CDS features to the .faa
	 * and _annotation.txt files of the genome.
	 * 
	 * @param genbankFile
	 *            The Genbank file that will be parsed.
	 * @param longGenomeId
	 *            The 5 character genome ID used to identify the gene later on.
	 * @param shortGenomeId
	 *            The 2 character genome ID used to identify the gene later on.
	 * @throws IOException
	 *             Thrown when the Genbank file cannot be accessed or the output
	 *             files cannot be created.
	 */
	public void processGBFile(final File genbankFile,
			final String longGenomeId, final String shortGenomeId)
			throws IOException {
		if (genbankFile.exists() && genbankFile.canRead()) {
			BufferedReader read = new BufferedReader(new FileReader(genbankFile));
			// Outputs are named after the long ID, so two input files with the same long ID write
			// to the same .faa and annotation files, and the later one replaces the earlier.
			File fastaFile = safeOpenFile(dir, longGenomeId + ".faa");
			PrintStream fastaStream = new PrintStream(fastaFile);
			File annotationFile = safeOpenFile(dir, longGenomeId
					+ "_annotation.txt");
			PrintStream annotationStream = new PrintStream(annotationFile);
			GenbankFeatureParser parser = new GenbankFeatureParser(read);
			try {
				parser.registerCallback("CDS", new FeatureCallBack() {

					// Counts every CDS that has a listener call, including skipped ones, so IDs
					// can have gaps. It is incremented before use, so the first CDS is 1: short
					// "K1" and long "Ecoli" give "K10001" and "Ecoli_00001". The patterns set only
					// a minimum width, so 12345 prints as "K112345".
					private int counter;
					private DecimalFormat leadingZeros4 = new DecimalFormat("0000");
					private DecimalFormat leadingZeros5;

					{
						leadingZeros4.setDecimalSeparatorAlwaysShown(false);
						this.leadingZeros5 = new DecimalFormat("00000");
						leadingZeros5.setDecimalSeparatorAlwaysShown(false);
					}

					@Override
					public void callBack(final String position,
							final GenbankFeatureIterator it) {
						this.counter++;
						Map<String, String> featureMap = new HashMap<String, String>();
						// assign short and long gene names
						featureMap.put("shortGeneId", shortGenomeId
								+ this.leadingZeros4.format(this.counter));
						featureMap.put("longGeneId", longGenomeId + "_"
								+ this.leadingZeros5.format(this.counter));
						featureMap.put("location", position);
						String strand = "+";
						// Only a location that begins with "complement(" counts as minus strand.
						if (position.startsWith("complement(")) {
							strand = "-";
						}
						featureMap.put("strand", strand);
						// assign all other elements found in feature section
						while (it.hasNext()) {
							String[] elems = it.next();
							// A repeated qualifier keeps its last value, and a qualifier named
							// like one of the keys above replaces it.
							featureMap.put(elems[0], elems[1]);
						}
						// Check if protein translation is available. If not,
						// problems will occur later on.
						// Also, every translation needs an associated locus_tag
						// in order to be processed.
						if (featureMap.containsKey("translation")
								&& featureMap.get("translation").length() >= 1
								&& featureMap.containsKey("locus_tag")) {
							LOG
									.debug("Calling stream writer to output information"
											+ " for CDS at position "
											+ position
											+ ": "
											+ featureMap.toString());
							writeGeneToStreams(fastaStream, annotationStream,
									featureMap);
						} else {
							LOG
									.error("CDS feature at position "
											+ position
											+ " does not contain translated protein sequence"
											+ " OR locus_tag. Skipping the output. \n"
											+ featureMap.toString());
						}
					}
				});
			} catch (AlreadyRegisteredException e) {
				// Should never happen since the parser is created from scratch
				LOG.error(
						"An error that you should never see: " + e.getMessage(),
						e);
			}
			LOG.debug("Invoking parser");
			// Callbacks write to both streams during parse, so the streams are closed only after
			// parsing returns or fails.
			try {
				parser.parse();
				LOG.debug("Finished parsing");
			} finally {
				read.close();
				fastaStream.flush();
				fastaStream.close();
				annotationStream.flush();
				annotationStream.close();
			}
		} else {
			throw new IOException("File " + genbankFile.getAbsolutePath()
					+ " either does not exist, or is not readible.");
		}
	}

	/**
	 * Create the Genomes.list file and process all Genbank files by invoking
	 * {@link #processGBFile(File, String, String)}.
	 * 
	 * @throws IOException
	 *             Thrown when the genomes list cannot be created or when a
	 *             Genbank file could not be read or the output files not be
	 *             created.
	 */
	public void run() throws IOException {
		LOG.info("Start data conversion");
		File genomesFile = safeOpenFile(dir, "genomes.list");
		PrintStream genomesStream = new PrintStream(genomesFile);
		try {
			List<String> longGenomeIdList = new ArrayList<String>();
			// processing files
			String[] fileList = getFileNames(dir);
			if (fileList == null || fileList.length == 0) {
				throw new IOException(
						"No Genbank file (.gb OR .genbank) in directory "
								+ dir.getAbsolutePath() + " found.");
			}
			for (String file : fileList) {
				File genbankFile = new File(dir, file);
				String longGenomeId = null;
				String shortGenomeId = null;
				try {
					// Only the name's length is checked: characters 0-4 are the long ID and 6-7
					// the short ID. For "Ecoli_K1.gb" this gives "Ecoli" and "K1". The "GenID"
					// strings only supply lengths 5, 6 and 8.
					longGenomeId = file.substring(0, "GenID".length());
					shortGenomeId = file.substring("GenID_".length(),
							"GenID_sh".length());
					// List order follows dir.list, which has no defined order; it sets the order
					// of the script's commands.
					longGenomeIdList.add(longGenomeId);
				} catch (IndexOutOfBoundsException e) {
					throw new IOException("Wrong file name structure: " + file
							+ " Should be " 
							+ "<LongTag(" + "GenID".length() +" characters)>"
							+ "_" 
							+ "<shortTag(" + "sh".length() + " characters)>"
							+ ".gb", e);
				}

				// Each genomes.list row holds four tab-separated columns: long ID, long ID again,
				// short ID, "nopath".
				genomesStream.print(longGenomeId);
				genomesStream.print("\t");
				genomesStream.print(longGenomeId);
				genomesStream.print("\t");
				genomesStream.print(shortGenomeId);
				genomesStream.print("\t");
				genomesStream.print("nopath");
				genomesStream.print("\n");

				LOG.info("Start processing file " + genbankFile + " with ID ("
						+ shortGenomeId + "/" + longGenomeId + ").");
				// An IOException here stops the remaining files and the script; the finally block
				// still closes genomes.list.
				processGBFile(genbankFile, longGenomeId, shortGenomeId);
			}
			LOG.info("Writing bash script");
			writeScript(longGenomeIdList);
		} finally {
			genomesStream.flush();
			genomesStream.close();
		}
		LOG.info("DONE!");
	}

	/**
	 * Writes all informations found in the Genbank file for the current CDS to
	 * the .faa and _annotation.txt.
	 * 
	 * @param fastaStream
	 *            The stream writer for the .faa file.
	 * @param annotationStream
	 *            The stream writer for the _annotation.txt.
	 * @param featureQualifiers
	 *            The informations found in the .gb file, should at least
	 *            contain these entries: translation, shortGeneId,
	 *            location, longGeneId, strand, locus_tag
	 */
	void writeGeneToStreams(final PrintStream fastaStream,
			final PrintStream annotationStream,
			final Map<String, String> featureQualifiers) {
		// Fasta Stream:
		String prodFunc = null;
		/*
		 * Try to find "product" Feature in featureQualifiers. If it is not
		 * there or "function" is longer, use "function". If neither is
		 * available, use "note". If none is available, print "--".
		 */
		if (featureQualifiers.containsKey("product")) {
			prodFunc = featureQualifiers.get("product");
		}
		// Product is kept unless it is missing or function is longer. Product "kinase" (6) loses
		// to function "protein kinase" (14). Note is used only when both are missing.
		if (prodFunc == null
				|| (featureQualifiers.containsKey("function")
						&& featureQualifiers.get("function").length() > prodFunc.length())) {
			prodFunc = featureQualifiers.get("function");
		}
		if (prodFunc == null) {
			prodFunc = featureQualifiers.containsKey("note") ? featureQualifiers
					.get("note")
					: null;
		}
		if (prodFunc == null) {
			prodFunc = "--";
		}
		fastaStream.println(">" + featureQualifiers.get("shortGeneId") + " "
				+ featureQualifiers.get("location") + " " + prodFunc);
		// Multi-line qualifier values were joined with spaces by the iterator, so spaces are
		// removed here to get the plain residue string.
		String sequence = featureQualifiers.get("translation").replaceAll(" ",
				"");
		// print sequence with line break after 70 characters
		for (int i = 0; i < sequence.length(); i = i + FASTA_LINE_WIDTH) {
			// A 150-residue sequence prints as lines of 70, 70 and 10.
			fastaStream.println(sequence.substring(i, Math.min(sequence
					.length(), i + FASTA_LINE_WIDTH)));
		}
		// Annotation Stream:
		// strange attribute as defined by GhostFam format
		final String trEmblID = "unknown";
		// strange attribute as defined by GhostFam format
		final String annotation = "unknown";
		// either product or function or note is written to the product
		// columns of the annotation file

		annotationStream.print(featureQualifiers.get("longGeneId"));
		annotationStream.print("\t");
		annotationStream.print(featureQualifiers.get("shortGeneId"));
		annotationStream.print("\t");
		annotationStream.print(featureQualifiers.get("strand"));
		annotationStream.print("\t");
		// This is the residue count after the spaces are removed.
		annotationStream.print(sequence.length());
		annotationStream.print("\t");
		annotationStream.print(featureQualifiers.get("location"));
		annotationStream.print("\t");
		annotationStream.print(trEmblID);
		annotationStream.print("\t");
		// The second tab leaves an empty column, giving twelve columns per row in all.
		annotationStream.print("\t");
		annotationStream.print(featureQualifiers.get("locus_tag"));
		annotationStream.print("\t");
		if (!featureQualifiers.containsKey("gene")) {
			// This changes the caller's map; a missing gene gives an empty column.
			featureQualifiers.put("gene", "");
		}
		annotationStream.print(featureQualifiers.get("gene"));
		annotationStream.print("\t");
		annotationStream.print(prodFunc);
		annotationStream.print("\t");
		// The same product text fills two columns.
		annotationStream.print(prodFunc);
		annotationStream.print("\t");
		annotationStream.print(annotation);
		annotationStream.print("\n");
	}

	/**
	 * Create myBlastAll.sh.
	 * 
	 * @param longGenomeIdList
	 *            List of all genome names (IDs).
	 * @throws FileNotFoundException
	 *             Thrown if myBlastAll.sh cannot be accessed.
	 */
	private void writeScript(final List<String> longGenomeIdList)
			throws FileNotFoundException {
		File scriptFile = new File(dir, "myBlastAll.sh");
		// The PrintStream creates or truncates the file before the executable bit is set on it.
		PrintStream scriptStream = new PrintStream(scriptFile);
		try {
			scriptFile.setExecutable(true);
		} catch (SecurityException e) {
			LOG.error("No permission to set executable "
					+ scriptFile.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		scriptFile.setExecutable(true);
		// One formatdb call builds a single database from all .faa files listed inside one quoted
		// argument. Then each genome runs blastall against that combined database.
		scriptStream.print("formatdb -t database -i \"");
		// writing formatdb commands:
		for (int genomeCounter = 0; genomeCounter < longGenomeIdList.size(); genomeCounter++) {
			scriptStream.print(longGenomeIdList.get(genomeCounter) + ".faa ");
		}
		scriptStream.println("\" -l database.log -p T -o T -n database");

		// writing blastp compute commands:
		for (String longGenomeString : longGenomeIdList) {
			scriptStream.println("blastall -d database -p blastp " 
								+ "-m 8 -e 0.1 -i " + longGenomeString + ".faa" 
								+ " > " + longGenomeString + "_vs_All.blast2p");
		}

		scriptStream.flush();
		scriptStream.close();
	}
}
