/*
 * JUnit tests run CSVAnonymizer end to end on files in a fresh temporary directory. They check the
 * added anonymized column, the shape of the codes, reuse of codes, the saved key table and a
 * non-UTF-8 encoding. The run helper writes the input, loads the table if one is given, anonymizes
 * the "name" column, saves the table, and parses the UTF-8 output as Excel-format CSV.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.ac.tokushima_u.db.common.IOUtility;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVAnonymizerTest {

	@TempDir
	Path dir;

	//----------------------------------+----------------------------------+
	//	CSVAnonymizer.main と同じ順で実行し、出力(UTF-8)の各行を返す
	//----------------------------------+----------------------------------+
	private List<CSVRecord> run(Anonymizer anonymizer, File table, String csv) throws IOException {
		File src = dir.resolve("in.csv").toFile();
		File dst = dir.resolve("out.csv").toFile();
		Files.writeString(src.toPath(),csv);
		// The table is loaded before the conversion and saved after it, so the codes made in this
		// run are written back for a later run to reuse.
		if (table != null) anonymizer.loadTable(table);
		(new CSVAnonymizer(anonymizer)).anonymize(src,dst,"name","UTF-8");
		if (table != null) anonymizer.saveTable(table);
		// The one-argument openReader reads UTF-8, which matches the "UTF-8" encoding passed to
		// anonymize.
		try (CSVParser parser = new CSVParser(IOUtility.openReader(dst),CSVFormat.EXCEL)) {
			return parser.getRecords();
		}
	}

	@Test
	void anonymizesColumn() throws IOException {
		Anonymizer anonymizer = new Anonymizer("ID",30);
		List<CSVRecord> out = run(anonymizer,null,"id,name,age\n1,Alice,30\n2,Bob,40\n3,Alice,50\n");
		assertEquals(List.of("id","name","name-匿名化","age"),out.get(0).toList());
		assertEquals(List.of("1","Alice"),out.get(1).toList().subList(0,2));
		assertEquals("40",out.get(2).get(3));
		assertEquals(out.get(1).get(2),out.get(3).get(2));
		assertNotEquals(out.get(1).get(2),out.get(2).get(2));
		// The prefix "ID" and the length 30 given to the constructor set the expected code shape.
		for (int i=1;i<=3;i++) assertTrue(out.get(i).get(2).matches("ID[0-9A-Z]{30}"));
		ByteArrayOutputStream stats = new ByteArrayOutputStream();
		anonymizer.printStatistics(new PrintStream(stats,true));
		// Alice appears twice and Bob once, so two codes are created and one is reused.
		assertEquals("Anonymizer: 1 values were reused, 2 values were created.",stats.toString().trim());
	}

	@Test
	void tableKeepsCodesAcrossRuns() throws IOException {
		File table = dir.resolve("table.csv").toFile();
		Files.writeString(table.toPath(),"");
		String csv = "id,name\n1,Bob\n2,Alice\n";
		List<CSVRecord> first = run(new Anonymizer("",30),table,csv);
		// Alice is listed before Bob even though Bob comes first in the input, and every field is
		// quoted with CRLF line endings.
		assertEquals("\"Key\",\"Anonymize\"\r\n\"Alice\",\"" + first.get(2).get(2) + "\"\r\n\"Bob\",\"" + first.get(1).get(2) + "\"\r\n",
			Files.readString(table.toPath()));
		List<CSVRecord> second = run(new Anonymizer("",30),table,csv);
		// A new Anonymizer that loads the saved table gives the same codes as the first run.
		assertEquals(first.get(1).get(2),second.get(1).get(2));
		assertEquals(first.get(2).get(2),second.get(2).get(2));
	}

	@Test
	void multiLineValueKeepsOneCode() throws IOException {
		File table = dir.resolve("table.csv").toFile();
		Files.writeString(table.toPath(),"");
		// Each quoted value holds a CRLF, so the same name spans two lines of the input.
		String csv = "id,name\n1,\"Carol\r\nSmith\"\n2,\"Carol\r\nSmith\"\n";
		List<CSVRecord> first = run(new Anonymizer("",30),table,csv);
		String code = first.get(1).get(2);
		assertEquals(code,first.get(2).get(2));
		// The expected table key has the CRLF replaced by a single space.
		assertEquals("\"Key\",\"Anonymize\"\r\n\"Carol Smith\",\"" + code + "\"\r\n",Files.readString(table.toPath()));
		assertEquals(code,run(new Anonymizer("",30),table,csv).get(1).get(2));
	}

	@Test
	void readsAndWritesMS932() throws IOException {
		Charset ms932 = Charset.forName("MS932");
		File src = dir.resolve("in.csv").toFile();
		File dst = dir.resolve("out.csv").toFile();
		Files.writeString(src.toPath(),"番号,氏名\n1,山田\n",ms932);
		(new CSVAnonymizer(new Anonymizer("",30))).anonymize(src,dst,"氏名","MS932");
		List<String> lines = Files.readAllLines(dst.toPath(),ms932);
		assertEquals("\"番号\",\"氏名\",\"氏名-匿名化\"",lines.get(0));
		// Only the copied columns are checked, because the test does not fix the code's value.
		assertTrue(lines.get(1).startsWith("\"1\",\"山田\","));
	}

}
