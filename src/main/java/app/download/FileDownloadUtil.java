/*
 * Downloads a file over HTTP GET into a local directory, reporting progress through an Android
 * Handler and stopping when the stop helper says so. downloadFile sends the request and checks the
 * status. It then tries to read the body as an XML error report with ERROR_CODE and ERROR_MESSAGE.
 * Next it reads the response headers and picks a file name, using parseFileName for
 * Content-Disposition. If the first body cannot be read again, it repeats the request, then
 * streams the bytes to disk while posting progress messages. The stop check runs before the
 * request, before the transfer and on every chunk read.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class FileDownloadUtil {
	/**
	 * When true, downloadFile logs every response header.
	 */
	private static boolean VERBOSE = false;
	private static String TAG = "InnWebFileDownloadUtil";

	/**
	 * Outcome of downloadFile. A field keeps its empty or zero default when the step that fills it
	 * is not reached; for example, fileTotalSize stays 0 without a Content-Length header.
	 */
	public static class DownloadResult {
		public boolean isSuccess = false;
		public String filePath = "";
		public String contentDisposition = "";
		public String contentType = "";
		public String mimeType = "";
		public String errMsg = "";
		public long fileTotalSize = 0;
	}

	/**
	 * Returns a failed result, without throwing, for a non-200 status or a nonzero ERROR_CODE in
	 * an XML body. Any exception, including one from checkStop, is logged and rethrown after
	 * finally closes the streams and the client. msgHandler must be non-null, because progress is
	 * posted to it.
	 */
	public static DownloadResult downloadFile(Context mContext, String url, String storeDir, String storeFileName, Handler msgHandler, IprThreadStopDataUtil thread_stop_data_util) throws Exception {
		DownloadResult result = new DownloadResult();
		String disposition = null;
		String type = null;
		String length = null;
		String errorCode = "0";
		String errorMessage = "";

		InputStream is = null;
		OutputStream output = null;
		HttpClient defaultHttpClient = null;

		try {
			thread_stop_data_util.checkStop();

			File storeDirFile = new File(storeDir);
			if (!storeDirFile.exists()) {
				storeDirFile.mkdirs();
			}

			URL u_var = new URL(url);

			defaultHttpClient = new DefaultHttpClient();
			defaultHttpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_0);
			// Both the connect timeout and the socket read timeout are 5000 ms.
			HttpConnectionParams.setConnectionTimeout(defaultHttpClient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(defaultHttpClient.getParams(), 5000);

			HttpGet httpGet = new HttpGet(u_var.toURI());
			httpGet.addHeader("Connection", "Keep-Alive");

			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);

			if (httpResponse == null) {
				throw new Exception("connection fail");
			} else {
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					result.errMsg = "code return : " + httpResponse.getStatusLine().getStatusCode();
					result.isSuccess = false;
					return result;
				}

				HttpEntity entity = httpResponse.getEntity();
				Document doc;
				// The body is first read as XML so the server can report an error in place of the
				// file.
				InputStream xmlIs = entity.getContent();

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Keep the server response from pulling in external entities
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				try {
					// A body that is not XML, such as the file itself, fails here and leaves doc
					// null, which lets the download go on.
					doc = db.parse(xmlIs);
				} catch (Exception e) {
					e.printStackTrace();
					doc = null;
				}

				if (doc != null) {
					try {
						NodeList nodes1 = doc.getElementsByTagName("ERROR_CODE");
						// If the tag or its text is missing, the lookup throws and the code falls
						// back to "0", which counts as no error.
						errorCode = nodes1.item(0).getChildNodes().item(0).getNodeValue();
					} catch (Exception e) {
						errorCode = "0";
					}

					try {
						NodeList nodes2 = doc.getElementsByTagName("ERROR_MESSAGE");
						errorMessage = nodes2.item(0).getChildNodes().item(0).getNodeValue();
					} catch (Exception e) {
						errorMessage = "";
					}
				}

				// Any code other than "0" ends the call with the server's message; a missing
				// message leaves errMsg empty.
				if (!errorCode.equals("0")) {
					result.errMsg = errorMessage;
					result.isSuccess = false;
					return result;
				}

				Header[] lstHeader = httpResponse.getAllHeaders();
				for (Header header : lstHeader) {
					if (VERBOSE) Log.i("inno", TAG + ", " + header.getName() + " : " + header.getValue());

					if (header.getName().equals("Content-Disposition")) {
						disposition = header.getValue();
						result.contentDisposition = disposition;
					} else if (header.getName().equals("Content-Type")) {
						type = header.getValue();
						result.contentType = type;
					} else if (header.getName().equals("Content-Length")) {
						length = header.getValue();
						// A Content-Length that is not a number throws here, and the whole call
						// fails through the outer catch.
						result.fileTotalSize = Long.parseLong(length);
					}
				}

				// An empty storeFileName means the name is taken from Content-Disposition first,
				// then from the URL path.
				if (storeFileName.equals("")) {
					if (disposition != null) {
						String filename = parseFileName(disposition);

						if (filename != null) {
							// getName keeps only the last path component, so "../x.epub" becomes
							// "x.epub" inside storeDir. Empty, "." and ".." are rejected, and the
							// URL-based name is used instead.
							filename = new File(filename).getName();
							if (filename.length() > 0 && !filename.equals(".") && !filename.equals("..")) {
								result.filePath = storeDir + File.separator + filename;
							}
						}
					}

					if (result.filePath.equals("")) {
						if (type != null) {
							// The extension comes from Content-Type: .epub or .iebl, otherwise
							// none.
							if (type.equalsIgnoreCase("application/epub+zip")) {
								result.filePath = storeDir + File.separator + FileUtil.getFileName(u_var.getPath()) + ".epub";
							} else if (result.contentType.equalsIgnoreCase("application/iebl")) {
								result.filePath = storeDir + File.separator + FileUtil.getFileName(u_var.getPath()) + ".iebl";
							} else {
								result.filePath = storeDir + File.separator + FileUtil.getFileName(u_var.getPath()) + "";
							}
						} else {
							result.filePath = storeDir + File.separator + FileUtil.getFileName(u_var.getPath()) + "";
						}
					}
				} else {
					result.filePath = storeDir + File.separator + storeFileName;
				}

				File file = new File(result.filePath);
				// Any older file at the same path is removed before writing.
				if (file.exists())
					file.delete();

				thread_stop_data_util.checkStop();

				// The XML parse above has already consumed the first body. If entity.isRepeatable() is false,
				// the request is sent a second time to get the file bytes.
				if (entity.isRepeatable()) {
					is = ((HttpEntityWrapper) httpResponse.getEntity()).getContent();
				} else {
					// The first body is closed, and the same HttpGet is sent again to get a fresh
					// body.
					xmlIs.close();
					httpResponse = defaultHttpClient.execute(httpGet);
					if (httpResponse == null) {
						throw new Exception("connection fail");
					}

					entity = httpResponse.getEntity();
					is = entity.getContent();
				}

				output = new FileOutputStream(result.filePath);

				byte[] data = new byte[4096];
				int count;
				long total = 0;

				// next downloaded size at which progress is reported
				long progress_total = 10240;

				HashMap<String, Long> buf_var = new HashMap<String, Long>();

				buf_var.put("TOTAL_FILE_SIZE", result.fileTotalSize);
				buf_var.put("CURRENT_FILE_SIZE", 0L);

				// A first message with CURRENT_FILE_SIZE 0 goes out before reading. Each message
				// has what 0 and its own new map, so a map already sent is never changed.
				Message m = new Message();
				m.what = 0;
				m.obj = buf_var;
				msgHandler.sendMessage(m);

				while ((count = is.read(data)) != -1) {
					thread_stop_data_util.checkStop();

					total += count;

					// A report is sent each time total passes the threshold, which then grows by
					// 10240. With 4096-byte reads, totals 4096 and 8192 send nothing; 12288
					// reports and moves the threshold to 20480, and the next report comes at
					// 24576.
					if (total > progress_total) {
						progress_total += 10240;

						buf_var = new HashMap<String, Long>();
						buf_var.put("TOTAL_FILE_SIZE", result.fileTotalSize);
						buf_var.put("CURRENT_FILE_SIZE", total);

						m = new Message();
						m.what = 0;
						m.obj = buf_var;
						msgHandler.sendMessage(m);
					}

					output.write(data, 0, count);
				}

				// A final report carries the exact byte total, which the threshold steps can skip.
				buf_var = new HashMap<String, Long>();
				buf_var.put("TOTAL_FILE_SIZE", result.fileTotalSize);
				buf_var.put("CURRENT_FILE_SIZE", total);

				m = new Message();
				m.what = 0;
				m.obj = buf_var;
				msgHandler.sendMessage(m);

				result.isSuccess = true;
				result.errMsg = "파일 다운로드에 실패하였습니다.";
			}
		} catch (Exception e) {
			Log.e("inno", TAG + ", FileDownload Exception :" + e);
			result.isSuccess = false;

			// The exception is rethrown, so the caller gets no result object on failure.
			throw e;
		} finally {
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (defaultHttpClient != null) {
				// Shutting down the connection manager releases the connections opened by both
				// requests.
				defaultHttpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * Extracts the filename value from a Content-Disposition header. The character right after
	 * "filename=" decides whether the value is quoted. Returns null when no filename= appears or
	 * the second pattern does not match.
	 */
	private static String parseFileName(String disposition) {
		if (disposition == null) return null;

		Matcher m = Pattern.compile("filename=(.)").matcher(disposition);
		if (m.find() && m.groupCount() >= 1) {

			String c = m.group(1);
			// For a quote character c, the value runs up to the next c. For attachment;
			// filename="a b.epub", c is " and the result is a b.epub.
			String pStr = "filename="+c+"([^"+c+"]*)"+c;

			// unquoted file name ends at the first space
			if (!"'".equals(c) && !"\"".equals(c)) {
				// Example: attachment; filename=book.epub gives book.epub.
				pStr = "filename=([^ ]*)( .*)?$";
			}

			m = Pattern.compile(pStr).matcher(disposition);
			if (m.find() && m.groupCount() >= 1) {
				return m.group(1);
			}
		}

		return null;
	}
}
