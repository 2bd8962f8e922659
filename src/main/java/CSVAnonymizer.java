/*
 * Copies a CSV file and inserts, right after one chosen column, a new column holding each cell's
 * anonymized value from an Anonymizer. main parses the options and two positional paths, loads the
 * optional dictionary table, runs anonymize, writes the table back so values stay stable across
 * runs, and prints statistics. anonymize reads the source and writes the destination in the same
 * encoding, quoting every output field.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import jp.ac.tokushima_u.db.common.IOUtility;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

public class CSVAnonymizer {

	//----------------------------------+----------------------------------+
	//	最新のバージョン確認URL等
	//----------------------------------+----------------------------------+
	static final String CSVAnonymizer_dist_DIR = "http://downloads.example/dist/Java/CSVAnonymizer";
	static final String CSVAnonymizer_dist_URL = CSVAnonymizer_dist_DIR + "/CSVAnonymizer.jar";
	static final String CSVAnonymizer_dist_VER = CSVAnonymizer_dist_DIR + "/CSVAnonymizer.version";

	/**
	 * The shared dictionary that supplies and records the anonymized values for every row.
	 */
	Anonymizer anonymizer;

	//----------------------------------+----------------------------------+
	//	利用法
	//----------------------------------+----------------------------------+
	private static void usage_and_exit() {
		System.err.println("usage: java -jar CSVAnonymizer.jar");
		System.err.println("\t-prefix <prefix>");
		System.err.println("\t-table <anonymized-table>");
		System.err.println("\t-encode <encode>");
		System.err.println("\t-column <column-name-to-be-anonymized>");
		System.err.println("\t<source> <destination>");
		// Exits with status 1 after listing the options.
		System.exit(1);
	}

	//----------------------------------+----------------------------------+
	//	イニシャライザ
	//----------------------------------+----------------------------------+
	CSVAnonymizer(Anonymizer anonymizer) {
		this.anonymizer = anonymizer;
	}

	//----------------------------------+----------------------------------+
	//	匿名化の実行
	//----------------------------------+----------------------------------+
	public void anonymize(File src, File dst, String column, String encode) throws IOException {
		// Both streams are opened together and closed when the block ends, even on an exception.
		try (
		CSVParser parser = new CSVParser(IOUtility.openReader(src,encode),CSVFormat.EXCEL.withFirstRecordAsHeader());
		CSVPrinter writer = new CSVPrinter(IOUtility.openWriter(dst,encode),CSVFormat.EXCEL.withQuoteMode(QuoteMode.ALL));
		) {
			//CSVヘッダ情報
			Map<String,Integer> m_header = parser.getHeaderMap();
			//カラムを出力
			ArrayList<String> l_columns = new ArrayList<String>();
			// The header is copied in header-map order, and the matching column gets a companion
			// right after it, e.g. ID becomes ID, ID-匿名化. If no header equals column, the data
			// passes through with only the quoting changed.
			for (String cn : m_header.keySet()) {
				l_columns.add(cn);
				if (cn.equals(column)) l_columns.add(cn + "-匿名化");
			}
			writer.printRecord(l_columns);
			//データを出力
			for (CSVRecord rec : parser.getRecords()) {
				ArrayList<String> l_values = new ArrayList<String>();
				for (String cn : m_header.keySet()) {
					String value = rec.get(cn);
					l_values.add(value);
					// Equal cell values in any row map to the same anonymized value, since the
					// Anonymizer keeps its dictionary between calls.
					if (cn.equals(column)) l_values.add(anonymizer.get(value));
				}
				writer.printRecord(l_values);
			}
		}
	}

	//----------------------------------+----------------------------------+
	//	main
	//----------------------------------+----------------------------------+
	public static void main(String[] args) throws Exception {
		//文字コード設定変更
		try {
			// The console streams are rewrapped as UTF-8 with autoflush so Japanese messages print
			// consistently.
			System.setOut(new java.io.PrintStream(System.out,true,"UTF-8"));
			System.setErr(new java.io.PrintStream(System.err,true,"UTF-8"));
		} catch (java.io.UnsupportedEncodingException ex) {
			System.err.println(ex);
		}

		//各パラメータ初期化
		String PREFIX = "";
		// The default encoding for both source and destination, which -encode overrides.
		String encode = "MS932";
		String column = "";
		File src = null;
		File dst = null;
		File tableFile = null;

		//パラメータ読み取り
		for (int i=0;i<args.length;i++) {
			String arg = args[i];
			if (arg.startsWith("-")) {
				boolean err = false;
				switch (arg) {
					case "-prefix":
						// Each value option consumes the next argument; when the option is the
						// last argument, err is set instead.
						if (i+1<args.length) PREFIX = args[++i];
						else err = true;
						break;
					case "-table":
						if (i+1<args.length) tableFile = new File(args[++i]);
						else err = true;
						break;
					case "-encode":
						if (i+1<args.length) encode = args[++i];
						else err = true;
						break;
					case "-column":
						if (i+1<args.length) column = args[++i];
						else err = true;
						break;
					default:
						err = true;
						break;
				}
				// An invalid option is only reported: parsing continues and the tool still runs.
				if (err) System.err.println("Invalid option: " + arg);
			} else if (src == null)  {
				src = new File(arg);
			} else if (dst == null)  {
				// Positional arguments after the second are ignored.
				dst = new File(arg);
			}
		}

		//必須項目のチェック
		if (dst == null) usage_and_exit();

		//匿名化の実行
		Anonymizer anonymizer = new Anonymizer(PREFIX, 30);
		// Loading first lets keys from earlier runs reuse their values, and saving after anonymize
		// adds the pairs created in this run. An exception in anonymize skips the save.
		if (tableFile != null) anonymizer.loadTable(tableFile);
		(new CSVAnonymizer(anonymizer)).anonymize(src,dst,column,encode);
		if (tableFile != null) anonymizer.saveTable(tableFile);

		//情報表示および終了
		anonymizer.printStatistics(System.err);
		System.exit(0);
	}

}
