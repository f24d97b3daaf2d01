package de.prirotec.cebitec.gi.gb2gh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the conversion through the program's start.
 */
public class Genbank2GhostfamTest {

	/**
	 * A genome with a CDS whose translation spans two lines, one on the minus strand whose
	 * location spans two lines, and one without translation.
	 */
	private static final String ECOLI = "LOCUS       ECOLI    300 bp    DNA\n"
			+ "FEATURES             Location/Qualifiers\n"
			+ "     gene            1..228\n"
			+ "                     /gene=\"abcA\"\n"
			+ "     CDS             1..228\n"
			+ "                     /gene=\"abcA\"\n"
			+ "                     /locus_tag=\"EC_0001\"\n"
			+ "                     /product=\"kinase\"\n"
			+ "                     /function=\"protein kinase\"\n"
			+ "                     /translation=\"MAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\n"
			+ "                     CCCCCCCCCCCCCCCCCCCCCCCCC\"\n"
			+ "     CDS             complement(join(230..250,\n"
			+ "                     260..280))\n"
			+ "                     /locus_tag=\"EC_0002\"\n"
			+ "                     /note=\"putative\"\n"
			+ "                     /translation=\"MST\"\n"
			+ "     CDS             282..290\n"
			+ "                     /locus_tag=\"EC_0003\"\n"
			+ "                     /product=\"no translation\"\n"
			+ "ORIGIN\n"
			+ "        1 atgaaa\n"
			+ "//\n";

	/**
	 * A genome with a single CDS.
	 */
	private static final String BSUBT = "LOCUS       BSUBT    30 bp    DNA\n"
			+ "FEATURES             Location/Qualifiers\n"
			+ "     CDS             10..30\n"
			+ "                     /locus_tag=\"BS_0001\"\n"
			+ "                     /product=\"transporter\"\n"
			+ "                     /translation=\"MKL\"\n"
			+ "ORIGIN\n"
			+ "//\n";

	/**
	 * Temporary folders for the runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Converts a folder of two genomes, one with "\r\n" line ends.
	 * 
	 * @throws IOException
	 *             Thrown when a file cannot be accessed.
	 */
	@Test
	public void testConvertFolder() throws IOException {
		File dir = tmp.newFolder();
		write(new File(dir, "Ecoli_K1.gb"), ECOLI);
		write(new File(dir, "Bsubt_B2.genbank"), BSUBT.replace("\n", "\r\n"));
		Genbank2Ghostfam.main(new String[] {dir.getPath()});

		String genomes = read(new File(dir, "genomes.list"));
		assertTrue(genomes, genomes.contains("Ecoli\tEcoli\tK1\tnopath\n"));
		assertTrue(genomes, genomes.contains("Bsubt\tBsubt\tB2\tnopath\n"));
		assertEquals(">K10001 1..228 protein kinase\n"
				+ "MAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACCCCCCCCCCCCCCCCCCCC\n"
				+ "CCCCC\n"
				+ ">K10002 complement(join(230..250,260..280)) putative\n"
				+ "MST\n", read(new File(dir, "Ecoli.faa")));
		assertEquals("Ecoli_00001\tK10001\t+\t75\t1..228\tunknown\t\tEC_0001\tabcA"
				+ "\tprotein kinase\tprotein kinase\tunknown\n"
				+ "Ecoli_00002\tK10002\t-\t3\tcomplement(join(230..250,260..280))\tunknown\t"
				+ "\tEC_0002\t\tputative\tputative\tunknown\n",
				read(new File(dir, "Ecoli_annotation.txt")));
		assertEquals("Bsubt_00001\tB20001\t+\t3\t10..30\tunknown\t\tBS_0001\t"
				+ "\ttransporter\ttransporter\tunknown\n",
				read(new File(dir, "Bsubt_annotation.txt")));
		File script = new File(dir, "myBlastAll.sh");
		String blast = read(script);
		assertTrue(script.canExecute());
		assertTrue(blast, blast.matches("formatdb -t database -i \"(Ecoli.faa Bsubt.faa "
				+ "|Bsubt.faa Ecoli.faa )\" -l database.log -p T -o T -n database\n(?s).*"));
		assertTrue(blast, blast.contains("blastall -d database -p blastp -m 8 -e 0.1"
				+ " -i Ecoli.faa > Ecoli_vs_All.blast2p\n"));
		assertTrue(blast, blast.contains("blastall -d database -p blastp -m 8 -e 0.1"
				+ " -i Bsubt.faa > Bsubt_vs_All.blast2p\n"));
	}

	/**
	 * A file name that breaks the rule, or a folder without Genbank files, stops the run
	 * before the script is written.
	 * 
	 * @throws IOException
	 *             Thrown when a file cannot be accessed.
	 */
	@Test
	public void testRunStopsWithoutScript() throws IOException {
		File badName = tmp.newFolder();
		write(new File(badName, "ab.gb"), BSUBT);
		Genbank2Ghostfam.main(new String[] {badName.getPath()});
		assertFalse(new File(badName, "myBlastAll.sh").exists());

		File empty = tmp.newFolder();
		Genbank2Ghostfam.main(new String[] {empty.getPath()});
		assertFalse(new File(empty, "myBlastAll.sh").exists());
	}

	/**
	 * The help exits 0, bad arguments exit 2, and no argument converts the working folder;
	 * each runs in its own JVM since the program calls System.exit, with Windows' line
	 * separator.
	 * 
	 * @throws Exception
	 *             Thrown when the child JVM cannot be run.
	 */
	@Test
	public void testCommandLine() throws Exception {
		File dir = tmp.newFolder();
		assertEquals(0, runJava(dir, "-h"));
		assertEquals(0, runJava(dir, "--help"));
		assertEquals(2, runJava(dir, new File(dir, "missing").getPath()));
		assertEquals(2, runJava(dir, dir.getPath(), dir.getPath()));
		write(new File(dir, "Bsubt_B2.gb"), BSUBT);
		assertEquals(0, runJava(dir));
		for (String name : new String[] {"genomes.list", "Bsubt.faa", "Bsubt_annotation.txt",
				"myBlastAll.sh"}) {
			assertTrue(name, new File(dir, name).exists());
		}
		assertTrue(read(new File(dir, "Bsubt.faa")).contains("MKL"));
	}

	/**
	 * Runs the program in a child JVM whose line separator is "\r\n".
	 * 
	 * @param workDir
	 *            The working folder of the child.
	 * @param args
	 *            The program's arguments.
	 * @return The exit status, once the usage is seen printed exactly when arguments are given.
	 * @throws Exception
	 *             Thrown when the child cannot be run.
	 */
	private static int runJava(final File workDir, final String... args) throws Exception {
		String[] command = new String[args.length + 5];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-Dline.separator=\r\n";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = Genbank2Ghostfam.class.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		Process process = new ProcessBuilder(command).directory(workDir)
				.redirectErrorStream(true).start();
		String output = read(process.getInputStream());
		int status = process.waitFor();
		assertEquals(output, args.length > 0, output.contains("usage:"));
		return status;
	}

	/**
	 * Writes a text file.
	 * 
	 * @param file
	 *            The file.
	 * @param text
	 *            Its content.
	 * @throws IOException
	 *             Thrown when the file cannot be written.
	 */
	private static void write(final File file, final String text) throws IOException {
		PrintStream out = new PrintStream(file);
		out.print(text);
		out.close();
	}

	/**
	 * Reads a text file.
	 * 
	 * @param file
	 *            The file.
	 * @return Its content.
	 * @throws IOException
	 *             Thrown when the file cannot be read.
	 */
	private static String read(final File file) throws IOException {
		return read(new FileInputStream(file));
	}

	/**
	 * Reads a stream to its end and closes it.
	 * 
	 * @param in
	 *            The stream.
	 * @return Its content.
	 */
	private static String read(final InputStream in) {
		Scanner scanner = new Scanner(in).useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

}
