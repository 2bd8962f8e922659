/*
 * Static string helpers for checking that text is present and for folding it onto one line.
 */
package jp.ac.tokushima_u.db.common;

/**
 * 文字列ユーティリティ<br />
 */
public class TextUtility {

	//----------------------------------+----------------------------------+
	//	null でも空でもない文字列か
	//----------------------------------+----------------------------------+
	public static boolean textIsValid(String text) {
		return text != null && !text.isEmpty();
	}

	//----------------------------------+----------------------------------+
	//	改行(CRLF, CR, LF)をそれぞれ空白一つにして一行にする
	//----------------------------------+----------------------------------+
	public static String textToOneLine(String text) {
		// The alternation tries CRLF first, so a Windows break becomes one space rather than two:
		// "a" CR LF "b" LF "c" gives "a b c". A null text throws NullPointerException.
		return text.replaceAll("\r\n|\r|\n"," ");
	}

}
