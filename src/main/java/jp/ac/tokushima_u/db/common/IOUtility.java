/*
 * Opens buffered text readers and writers on files, where each one-argument overload hands off to
 * its two-argument form with UTF-8 as the encoding.
 */
package jp.ac.tokushima_u.db.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * ファイル入出力ユーティリティ<br />
 */
public class IOUtility {

	/** 文字コード指定のない場合の文字コード */
	private static final String DEFAULT_ENCODE = "UTF-8";

	//----------------------------------+----------------------------------+
	//	読み込み
	//----------------------------------+----------------------------------+
	public static BufferedReader openReader(File src) throws IOException {
		return openReader(src,DEFAULT_ENCODE);
	}
	public static BufferedReader openReader(File src, String encode) throws IOException {
		// An encoding name the JVM does not know makes InputStreamReader throw
		// UnsupportedEncodingException, which is an IOException, so callers need only one catch.
		return new BufferedReader(new InputStreamReader(new FileInputStream(src),encode));
	}

	//----------------------------------+----------------------------------+
	//	書き出し
	//----------------------------------+----------------------------------+
	public static BufferedWriter openWriter(File dst) throws IOException {
		return openWriter(dst,DEFAULT_ENCODE);
	}
	public static BufferedWriter openWriter(File dst, String encode) throws IOException {
		// FileOutputStream truncates an existing file or creates a new one, and throws
		// FileNotFoundException when the file cannot be opened, for example when its parent
		// directory is missing.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dst),encode));
	}

}
