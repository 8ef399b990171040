/*
 * Moves whole contents between files, streams, byte arrays, strings, line lists and URLs, with
 * nearly every byte copy going through streamBytes. Streams opened here are closed in finally
 * blocks, and so are several streams handed in by the caller. URL reads go through
 * openURLConnection, which turns on redirects for HTTP, applies the two static TLS hooks to HTTPS
 * when they are set, and can send a text body before the response is read.
 */
package udk.android.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import udk.android.code.KeepName;

@KeepName
public class IOUtil {

	/**
	 * Thresholds are strict and division truncates: 1024 gives "1024Bytes", 1025 gives "1KB" and
	 * 1048577 gives "1MB". Unlike FormatUtil, a value of exactly one unit stays in the smaller
	 * unit.
	 */
	public static String getFormatedSize ( long bytes ) {
		if ( bytes > 1024 * 1024 ) {
			return ( bytes / ( 1024 * 1024 ) ) + "MB";
		} else if ( bytes > 1024 ) {
			return ( bytes / 1024 ) + "KB";
		} else {
			return bytes + "Bytes";
		}
	}

	public static String getFormatedSize ( File file ) {
		return getFormatedSize( file.length() );
	}

	public static byte[] readBytesFromFile ( String pathname ) throws IOException {
		return readBytesFromFile( new File( pathname ) );
	}

	/**
	 * Loads the whole file into memory. Both streams are closed even when the copy throws.
	 */
	public static byte[] readBytesFromFile ( File file ) throws IOException {

		ByteArrayOutputStream output = null;
		BufferedInputStream input = null;

		try {
			output = new ByteArrayOutputStream();
			input = new BufferedInputStream( new FileInputStream( file ) );
			streamBytes( input, output );

			return output.toByteArray();
		} finally {
			if ( output != null ) output.close();
			if ( input != null ) input.close();
		}
	}

	/**
	 * Returns lines without terminators. Closing the reader also closes the caller's stream, and
	 * an unknown encoding name throws UnsupportedEncodingException.
	 */
	public static List readListFromInputStream ( InputStream ins, String encoding ) throws IOException {
		List ret = new ArrayList();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new InputStreamReader( ins, encoding ) );
			String strLine;
			while ( ( strLine = reader.readLine() ) != null ) {
				ret.add( strLine );
			}
		} finally {
			if ( reader != null ) reader.close();
		}

		return ret;
	}

	public static List readListFromTextFile ( String pathname ) throws IOException {
		return readListFromTextFile( new File( pathname ) );
	}

	/**
	 * FileReader decodes with the platform default charset.
	 */
	public static List readListFromTextFile ( File file ) throws IOException {
		List ret = new ArrayList();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new FileReader( file ) );
			String strLine;
			while ( ( strLine = reader.readLine() ) != null ) {
				ret.add( strLine );
			}
		} finally {
			if ( reader != null ) reader.close();
		}

		return ret;
	}

	public static String[] readStringArrayFromTextFile ( String pathname ) throws IOException {
		return (String[]) readListFromTextFile( pathname ).toArray( new String[0] );
	}

	public static String[] readStringArrayFromTextFile ( File file ) throws IOException {
		return (String[]) readListFromTextFile( file ).toArray( new String[0] );
	}

	public static String readStringFromFile ( String pathname, String encoding ) throws IOException {
		return readStringFromFile( new File( pathname ), encoding );
	}

	/**
	 * A null encoding decodes with the platform default charset.
	 */
	public static String readStringFromFile ( File file, String encoding ) throws IOException {
		if ( encoding == null ) {
			return new String( readBytesFromFile( file ) );
		} else {
			return new String( readBytesFromFile( file ), encoding );
		}
	}

	public static String readStringFromInputStream ( InputStream ins, String encoding ) throws IOException {
		if ( encoding == null ) {
			return new String( readBytesFromInputStream( ins ) );
		} else {
			return new String( readBytesFromInputStream( ins ), encoding );
		}
	}

	@KeepName
	public static String readStringFromURL ( String url ) throws IOException {
		return readStringFromURL( url, null );
	}

	public static String readStringFromURL ( String url, String encoding ) throws IOException {
		return readStringFromURL( new URL( url ), encoding );
	}

	/**
	 * Opens the stream with no request body and closes it once read.
	 */
	public static String readStringFromURL ( URL url, String encoding ) throws IOException {
		return readStringFromInputStream( openInputStream( url, null ), encoding );
	}

	/**
	 * Reads from readBytes before the end, or from the start when the file is shorter. For a
	 * 100-byte file and readBytes 30 it seeks to 70, so the first line may begin mid-line. A "\n"
	 * is appended to every line read, including the last.
	 */
	public static String readTailStringFromTextFile ( String pathname, long readBytes ) throws IOException {
		RandomAccessFile ra = new RandomAccessFile( pathname, "r" );
		try {
			// make start offset
			long startOffset = ( ra.length() - readBytes );
			if ( startOffset < 0 ) startOffset = 0;

			// read target string
			ra.seek( startOffset );
			StringBuffer result = new StringBuffer();
			while ( ra.getFilePointer() < ra.length() ) {
				result.append( ra.readLine() + "\n" );
			}

			return result.toString();
		} finally {
			ra.close();
		}
	}

	public static void writeBytesToFile ( String pathname, byte[] data ) throws IOException {
		writeBytesToFile( new File( pathname ), data );
	}

	public static void writeBytesToFile ( File pathname, byte[] data ) throws IOException {
		writeBytesToFile( pathname, data, false );
	}

	public static void writeBytesToFile ( String pathname, byte[] data, boolean append ) throws IOException {
		writeBytesToFile( new File( pathname ), data, append );
	}

	/**
	 * With append false an existing file is truncated first.
	 */
	public static void writeBytesToFile ( File file, byte[] data, boolean append ) throws IOException {

		OutputStream output = null;
		ByteArrayInputStream input = null;

		try {
			input = new ByteArrayInputStream( data );
			output = new BufferedOutputStream( new FileOutputStream( file, append ) );
			streamBytes( input, output );
		} finally {
			if ( output != null ) output.close();
			if ( input != null ) input.close();
		}
	}

	public static void writeListToTextFile ( List contents, String file ) throws IOException {
		writeListToTextFile( contents, new File( file ) );
	}

	/**
	 * Writes each element's toString plus "\n", overwriting the file in the default charset.
	 */
	public static void writeListToTextFile ( List contents, File file ) throws IOException {
		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter( new FileWriter( file ) );
			for ( int loop = 0; loop < contents.size(); loop++ ) {
				writer.write( contents.get( loop ).toString() + "\n" );
			}
			writer.flush();
		} finally {
			if ( writer != null ) writer.close();
		}
	}

	public static void writeStreamToFile ( String file, InputStream ins ) throws IOException {
		writeStreamToFile( new File( file ), ins );
	}

	/**
	 * The caller's stream is closed here too, because closing the wrapping buffered stream closes
	 * it.
	 */
	public static void writeStreamToFile ( File file, InputStream ins ) throws IOException {
		BufferedInputStream input = null;
		OutputStream output = null;

		try {
			input = new BufferedInputStream( ins );
			output = new BufferedOutputStream( new FileOutputStream( file ) );
			streamBytes( input, output );
		} finally {
			if ( input != null ) input.close();
			if ( output != null ) output.close();
		}
	}

	public static void writeStringToFile ( String file, String something, String encoding ) throws IOException {
		writeStringToFile( new File( file ), something, encoding );
	}

	public static void writeStringToFile ( File file, String something, String encoding ) throws IOException {
		writeStringToFile( file, something, encoding, false );
	}

	public static void writeStringToFile ( String file, String something, String encoding, boolean append )
			throws IOException {
		writeStringToFile( new File( file ), something, encoding, append );
	}

	public static void writeStringToFile ( File file, String something, String encoding, boolean append )
			throws IOException {
		if ( encoding == null ) {
			writeBytesToFile( file, something.getBytes(), append );
		} else {
			writeBytesToFile( file, something.getBytes( encoding ), append );
		}
	}

	/**
	 * Closes the caller's output stream after writing. The encoding must be a charset name, since
	 * null makes getBytes throw.
	 */
	public static void writeStringToOutputStream ( String something, String encoding, OutputStream output )
			throws IOException {
		OutputStream fos = null;
		ByteArrayInputStream bais = null;

		try {
			bais = new ByteArrayInputStream( something.getBytes( encoding ) );
			fos = new BufferedOutputStream( output );
			streamBytes( bais, fos );
		} finally {
			if ( fos != null ) fos.close();
			if ( bais != null ) bais.close();
		}
	}

	/**
	 * Copies until read returns -1, allocating a 1 MiB buffer on every call. It flushes but never
	 * closes; the caller owns both streams.
	 */
	public static void streamBytes ( InputStream ins, OutputStream ops ) throws IOException {
		byte[] buf = new byte[1 * 1024 * 1024];

		int readBytes = 0;
		while ( ( readBytes = ins.read( buf ) ) != -1 ) {
			ops.write( buf, 0, readBytes );
		}
		ops.flush();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readBytesFromInputStream ( InputStream ins ) throws IOException {
		ByteArrayOutputStream os = null;
		BufferedInputStream bis = null;

		try {
			os = new ByteArrayOutputStream();
			bis = new BufferedInputStream( ins );
			streamBytes( ins, os );

			return os.toByteArray();
		} finally {
			if ( os != null ) os.close();
			if ( bis != null ) bis.close();
		}
	}

	public static InputStream openInputStream ( URL url, String encoding ) throws IOException {
		return openURLConnection( url, encoding ).getInputStream();
	}

	/**
	 * The second argument is request body text: openInputStream passes its own second argument
	 * here. For http and https URLs with that text, the connection is marked for output and the
	 * text is written in the default charset, which makes HttpURLConnection send a POST. Writing
	 * must finish before getInputStream is called.
	 */
	public static URLConnection openURLConnection ( URL url, String something ) throws IOException {
		URLConnection con = url.openConnection();

		if ( con instanceof HttpURLConnection ) {
			HttpURLConnection httpCon = (HttpURLConnection) con;
			httpCon.setInstanceFollowRedirects( true );
		}

		if ( con instanceof HttpsURLConnection ) {
			HttpsURLConnection httpsCon = (HttpsURLConnection) con;

			if ( hostnameVerifier != null ) httpsCon.setHostnameVerifier( hostnameVerifier );
			if ( sslSocketFactory != null ) httpsCon.setSSLSocketFactory( sslSocketFactory );
		}

		if ( url.getProtocol().toLowerCase().startsWith( "http" ) && AssignChecker.isAssigned( something ) ) {
			con.setDoOutput( true );
			OutputStreamWriter wr = new OutputStreamWriter( con.getOutputStream() );
			wr.write( something );
			wr.flush();
			wr.close();
		}

		return con;
	}

	/**
	 * When set, this verifier and the socket factory below apply to every HTTPS connection opened
	 * afterwards, on any thread.
	 */
	public static HostnameVerifier hostnameVerifier = null;

	public static SSLSocketFactory sslSocketFactory = null;

	public static final String MIMETYPE_UNKNOWN = "application/octet-stream";

	public static void main ( String[] args ) {
	}
}
