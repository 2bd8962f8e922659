/*
 * Maps each key to a random, prefixed, fixed-width base-36 string and remembers the pair, so
 * within a run the same key always gets the same value. The CSV table carries those pairs from one
 * run to the next. The constructor derives the digit count, random bit width and zero padding. get
 * looks a key up in the dictionary, and on a miss createValue draws random strings until one is
 * unused, then register records the pair. loadTable should run before get so earlier pairs are
 * reused, and saveTable after it so new pairs persist.
 */
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

/**
 * 匿名化対応辞書 テーブル<br />
 */
public class Anonymizer {

	/** 乱数生成器 */
	private SecureRandom random = new SecureRandom();

	/** 生成する文字列の桁数とビット数 */
	private static int DIGITs,BITs;

	/** 匿名化した文字列の接頭辞 */
	private String PREFIX = "";

	/** 先行ゼロ DIGITs位分の0 */
	private String ZEROs;

	/** anonymize時の基数(Radix) */
	private static int RADIX = 36;

	/**
	 * イニシャライザ
	 */
	Anonymizer(String prefix, int digits) {

		PREFIX = prefix;
		// DIGITs and BITs are static, so every Anonymizer shares the values of the one constructed
		// last.
		DIGITs = digits;
		// The bit width is twice what DIGITs base-36 digits need: for 30 digits, log2(36^30) is
		// about 155.1, doubled to 310.2 and truncated to 310, so a draw usually has far more
		// digits than are kept.
		BITs = (int)(Math.log(Math.pow(RADIX,DIGITs))/Math.log(2.0)*2);

		StringBuilder sb = new StringBuilder();
		// DIGITs zeros, prepended in createValue so that even a small random number yields at
		// least DIGITs characters.
		for (int i=0;i<DIGITs;i++) sb.append("0");
		ZEROs = sb.toString();

	}

	//----------------------------------+----------------------------------+
	//	辞書オブジェクト登録                   Key → Anonymized value
	//----------------------------------+----------------------------------+
	private HashMap<String,String> m_key2anonym = new HashMap<String,String>();
	/**
	 * Every value handed out or loaded, checked so that no two keys share a value.
	 */
	private HashSet<String> s_anonyms = new HashSet<String>();
	private static final String C_Key = "Key";
	private static final String C_Anonymize = "Anonymize";
	private void register(String key, String value) {
		// Duplicates only produce a message: the new pair still replaces the old mapping, and the
		// old value stays in s_anonyms.
		if (m_key2anonym.containsKey(key))
			System.err.println("Anonymizer: ERROR : key(" + key + ") is already registered.");
		m_key2anonym.put(key,value);
		if (s_anonyms.contains(value))
			System.err.println("Anonymizer: ERROR : value(" + value + ") is already registered.");
		s_anonyms.add(value);
	}

	//----------------------------------+----------------------------------+
	//	ハッシュ作成
	//----------------------------------+----------------------------------+
	private String createValue() {
		//乱数をRADIX進数で表し、先行ゼロで埋めたDIGITs桁の未使用の値を作る
		for (;;) {
			String v = ZEROs + (new BigInteger(BITs,random)).toString(RADIX).toUpperCase();
			// For example, a draw that prints as "7" becomes thirty zeros plus "7", and the last
			// 30 characters are 29 zeros and "7".
			v = PREFIX + v.substring(v.length() - DIGITs); //最下位、右側のものを利用する
			// The uniqueness check uses the prefixed string, the same form that register stores.
			if (!s_anonyms.contains(v)) return v;
		}
	}

	//----------------------------------+----------------------------------+
	//	辞書データの読み書き
	//----------------------------------+----------------------------------+
	void loadTable(File src) throws IOException {
		// The first row is read as the header, and each later row must have Key and Anonymize
		// columns. Loaded values keep whatever prefix they were written with.
		try (CSVParser parser = new CSVParser(IOUtility.openReader(src),CSVFormat.DEFAULT.withFirstRecordAsHeader())) {
			for (CSVRecord rec : parser.getRecords())
				register(rec.get(C_Key),rec.get(C_Anonymize));
		}
	}
	void saveTable(File dst) throws IOException {
		try (CSVPrinter writer = new CSVPrinter(IOUtility.openWriter(dst),CSVFormat.DEFAULT.withQuoteMode(QuoteMode.ALL))) {
			// The header is printed by hand because this format declares none.
			writer.printRecord(C_Key,C_Anonymize);
			// Copying into a TreeMap writes the rows sorted by key.
			for (Map.Entry<String,String> entry : (new TreeMap<String,String>(m_key2anonym)).entrySet())
				writer.printRecord(entry.getKey(),entry.getValue());
		}
	}

	//----------------------------------+----------------------------------+
	//	キーに対応する匿名値の取得
	//----------------------------------+----------------------------------+
	private int n_reused = 0;
	private int n_created = 0;
	String get(String key) {
		// Keys accepted by textIsValid are first passed through textToOneLine, so both lookup and
		// storage use that form.
		if (TextUtility.textIsValid(key)) key = TextUtility.textToOneLine(key);
		String v = m_key2anonym.get(key);
		if (v == null) {
			// On a miss a fresh value is created and registered, so later calls with the same key
			// count as reused.
			register(key,v = createValue());
			++n_created;
		} else {
			++n_reused;
		}
		return v;
	}

	//----------------------------------+----------------------------------+
	//	統計情報を表示
	//----------------------------------+----------------------------------+
	void printStatistics(java.io.PrintStream out) {
		out.println("Anonymizer: " + n_reused + " values were reused, " + n_created + " values were created.");
	}

}
