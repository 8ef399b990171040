/*
 * Keeps PDF annotations in step with a web viewer server whose request URLs are made from a
 * docData URL by swapping the reqType value. lookupUser fetches the member as JSON, and when one
 * is found importServerAnnotations downloads XFDF and imports it into the view. Annotation create,
 * update and delete events are exported to XFDF and queued under pendingLock. A background thread
 * posts the queued changes one by one, removing each head entry only after its response is read,
 * and reports progress through the callback. startRefresh drains the same queue, then clears local
 * annotations and re-imports them from the server. Without a looked-up user, imports and queueing
 * do nothing.
 */
package udk.android.reader.view.pdf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.util.AssignChecker;
import udk.android.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.http.HttpConnection;
import udk.android.util.xml.XMLManager;

public class WebViewerClientService {
	
	/**
	 * Fields parsed from the data object of the memberLookup response; annotPermission is stored
	 * as rightRW.
	 */
	public static class User {
		public String id;
		public String displayedName;
		public String rightRW;
	}
	
	public interface WebViewerClientServiceCallback {
		void onUpdateError(int requestCount);
		void onUpdateDone(int requestCount);
		void onServerError(String errCode);
		void onRefrashStart();
		void onRefrashDone();
		void onLookupUser(User user);
	}
	
	/**
	 * User-data key holding a Boolean; when it is present and false, changes to that annotation
	 * are not sent to the server.
	 */
	public static final String KEY_UPDATE_SERVER = "update_server";
	
	/**
	 * Guards pendingUpdates and the updateThread hand-off shared by callers and worker threads.
	 */
	Object pendingLock = new Object();
	
	private User user;
	private PDFView view;
	private PDF pdf;
	
	/**
	 * FIFO of changes waiting to be posted; the head is read by pollPendingUpdate and removed only
	 * after its request completes, so a failed request leaves it queued.
	 */
	List<PendingUpdate> pendingUpdates;
	
	/**
	 * Expected to contain reqType=docData; each request URL is built by replacing that text, so a
	 * URL without it would be used unchanged.
	 */
	String serverUrl;
	
	WebViewerClientServiceCallback callback;
	
	WebViewerClientService(PDFView view, PDF pdf) {
		this.view = view;
		this.pdf = pdf;
		this.pendingUpdates = new ArrayList<PendingUpdate>();
	}
	
	/**
	 * Clears only the URL and callback; the user, the queue and any running thread are kept.
	 */
	final void reset() {
		this.serverUrl = null;
		this.callback = null;
	}

	final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	
	final void importServerAnnotations() {

		if (user == null) {
			return;
		}
		
		try {
			LibConfiguration.ANNOTATION_AUTHOR = this.user.displayedName;
			
			// For example, viewer.jsp?reqType=docData&doc=7 becomes
			// viewer.jsp?reqType=annotRead&doc=7. replaceAll reads the pattern as a regular
			// expression, and this one has no special characters.
			String url = serverUrl.replaceAll("reqType=docData", "reqType=annotRead");
			LogUtil.d(url);
			HttpURLConnection conn = HttpConnection.getConnectionForUrl(url, false);
			String response;
			try {
				conn.connect();
				response = IOUtil.readStringFromInputStream(conn.getInputStream(), "UTF-8");
			} finally {
				conn.disconnect();
			}
			
			LogUtil.d(response);
			// Only a reply whose root holds an annots element is imported, so any other reply
			// leaves the current annotations untouched.
			XMLManager xml = new XMLManager(response.getBytes("UTF-8"));
			
			if (xml.getFirstElementByTagNameFromRootElement("annots") != null) {
				view.importXFDF(xml);
			}
			
		} catch (Exception e) {
			// Network, parse and import failures are logged and swallowed; the caller gets no
			// signal.
			LogUtil.e(e);
		}
		
	}
	
	final void lookupUser() {
		try {
			String url = serverUrl.replaceAll("reqType=docData", "reqType=memberLookup");
			
			LogUtil.d(url);
			
			HttpURLConnection conn = HttpConnection.getConnectionForUrl(url, false);
			conn.connect();
			String response = IOUtil.readStringFromInputStream(conn.getInputStream(), "UTF-8");
			conn.disconnect();
			
			LogUtil.d(response);
			
			JSONObject json = new JSONObject(response);
			
			// A reply without data clears the user, which turns off later imports and change
			// uploads.
			if (json.has("data")) {
				
				json = json.getJSONObject("data");
				
				User u = new User();
				u.displayedName = json.getString("displayedName");
				u.id = json.getString("id");
				u.rightRW = json.getString("annotPermission");
				
				this.user = u;
			} else {
				this.user = null;
			}
			
			// The callback is told even when no user was found, and then receives null.
			if (AssignChecker.isAssigned(this.callback)) {
				this.callback.onLookupUser(this.user);
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		// Runs after the catch, so if this lookup threw before reassigning user, a user from an
		// earlier lookup still triggers an import.
		if(this.user != null) {
			this.importServerAnnotations();
		}
	}
	
	final boolean hasServerUrl() {
		return this.serverUrl != null;
	}

	final void setCallback(WebViewerClientServiceCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * True when the URL names viewer.jsp and carries reqType=docData, the text every derived
	 * request URL replaces.
	 */
	public static boolean isWebViewerClientUrl(String url) {
		return url.indexOf("viewer.jsp") >= 0 && url.indexOf("reqType=docData") >= 0;
	}
	
	final void createAnnotation(AnnotationEvent e) {
		this.queueAnnotationChange(e, "Create");
	}

	final void updateAnnotation(AnnotationEvent e) {
		this.queueAnnotationChange(e, "Update");
	}

	final void deleteAnnotation(AnnotationEvent e) {
		this.queueAnnotationChange(e, "Delete");
	}
	
	/**
	 * Collects e.current and e.currents; if any assigned annotation is marked not to sync, the
	 * whole event is dropped rather than sending the rest.
	 */
	private void queueAnnotationChange (AnnotationEvent e, String type) {
		if (this.user == null) {
			return;
		}
		
		List<Annotation> syncableAnnots = new ArrayList<Annotation>();
		
		if(AssignChecker.isAssigned(e.current)) {
			//update_server를 체크해서 클라이언트에서만 동작하고 서버는 업데이트 하지않는 경우가 존재합니다.
			if(!isAnnotationSyncable(e.current)) {
				LogUtil.d("Do not update to server");
				return;
			}
			syncableAnnots.add(e.current);
		}
		
		if(AssignChecker.isAssigned(e.currents)) {
			//update_server를 체크해서 클라이언트에서만 동작하고 서버는 업데이트 하지않는 경우가 존재합니다.
			if(!allAnnotationsSyncable(e.currents)) {
				LogUtil.d("Do not update to server");
				return;
			}
			syncableAnnots.addAll(e.currents);
		}

		if(AssignChecker.isAssigned(syncableAnnots)) {
			String xfdf = this.pdf.getAnnotationService().exportToXFDF(syncableAnnots);

			// Queued before the thread check, so an already running worker picks the entry up in
			// its loop.
			synchronized (this.pendingLock) {
				if (this.pendingUpdates != null) {
					this.pendingUpdates.add(new PendingUpdate(type, xfdf));
				}
			}

			synchronized (this.pendingLock) {
			// Checked under the same lock the worker holds when it clears updateThread, so an
			// entry added just as the worker finds the queue empty still gets a new worker.
			if (updateThread == null || !updateThread.isAlive()) {
				updateThread = new Thread() {
					@Override
					public void run() {
						try {

							PendingUpdate pu;
							while (true) {
								synchronized (pendingLock) {
									if ((pu = pollPendingUpdate()) == null) {
										// Clears the shared reference only if it still points at
										// this worker, leaving a reference to any other thread
										// alone.
										if (updateThread == this) {
											updateThread = null;
										}
										break;
									}
								}
								String type = pu.getType();
								String xfdf = pu.getData();

								String url;

								// Any type other than Update or Create is sent as annotDelete.
								if (type == "Update") {
									url = serverUrl.replaceAll("reqType=docData", "reqType=annotUpdate");
								} else if (type == "Create"){
									url = serverUrl.replaceAll("reqType=docData", "reqType=annotCreate");
								} else {
									url = serverUrl.replaceAll("reqType=docData", "reqType=annotDelete");
								}

								LogUtil.d(url);
								LogUtil.d("commAnnotationNotify type : " + type + ", data : " + xfdf);

								// The connection is opened for output; the body is a form field
								// named xfdf holding the URL-encoded XFDF in UTF-8.
								HttpURLConnection conn = HttpConnection.getConnectionForUrl(url, true);
								String response;
								try {
									String param = "xfdf=" + URLEncoder.encode(xfdf, "UTF-8");

									OutputStream out = conn.getOutputStream();
									try {
										IOUtil.writeStringToOutputStream(param, "UTF-8", out);

										out.flush();
									} finally {
										out.close();
									}

									response = IOUtil.readStringFromInputStream(conn.getInputStream(), "UTF-8");
								} finally {
									conn.disconnect();
								}
								LogUtil.d(response);

								JSONObject json = new JSONObject(response);
								// A data object in the response is treated as a server error and
								// its detailMessage goes to the callback; the entry is still
								// removed afterwards.
								if (json.has("data") && callback != null) {
									json = json.getJSONObject("data");
									callback.onServerError(json.getString("detailMessage"));
								}

								synchronized (pendingLock) {
									if (pendingUpdates != null && pendingUpdates.size() > 0) {
										// The head is removed only now, after the response was
										// read and parsed; an exception skips this and ends the
										// worker with the entry still queued.
										pendingUpdates.remove(0);
									}
								}
							}

						} catch (Exception e) {
							// Reports how many entries remain, including the one that failed;
							// onUpdateDone follows in either case.
							if (callback != null) {
								callback.onUpdateError(pendingUpdates.size());
							}
							LogUtil.e(e);
						}

						if (callback != null) {
							callback.onUpdateDone(pendingUpdates.size());
						}
					}
				};
				updateThread.start();
			}
			}
		}
	}
	
	/**
	 * 주석이 서버에 반영해야하는지 여부를 확인합니다.
	 * @param annots 반영 대상 주석들
	 * @return 모두 서버에 반영해야 하는 주석이면 true, 하나라도 서버 반영 대상이 아니면 false.
	 */
	private static boolean allAnnotationsSyncable(List<Annotation> annots) {
		if(AssignChecker.isAssigned(annots)) {
			Iterator<Annotation> it = annots.iterator();
			while(it.hasNext()) {
				Annotation annot = it.next();
				if(AssignChecker.isAssigned(annot)) {
					if(!isAnnotationSyncable(annot)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * 주석이 서버에 반영해야하는지 여부를 확인합니다.
	 * @param annot 반영 대상 주석
	 * @return 서버에 반영해야 하는 주석이면 true, 서버 반영대상이 아닌 주석이면 false
	 */
	private static boolean isAnnotationSyncable(Annotation annot) {
		if(AssignChecker.isAssigned(annot)) {
			Object obj = annot.getUserData(KEY_UPDATE_SERVER);
			if(AssignChecker.isAssigned(obj)) {
				Boolean isServerUpdate = (Boolean) obj;
				return isServerUpdate;
			}
		}
		return true;
	}
	
	/**
	 * Worker that drains pendingUpdates, shared by change queueing and startRefresh; null or not
	 * alive means none is running.
	 */
	private Thread updateThread = null;
	
	/**
	 * Peeks at the head without removing it, so the same entry is tried again until a worker
	 * removes it after its request.
	 */
	final PendingUpdate pollPendingUpdate() {
		synchronized (this.pendingLock) {
			if (this.pendingUpdates != null && this.pendingUpdates.size() > 0) {
				return this.pendingUpdates.get(0);
			}
			return null;
		}
	}
	
	/**
	 * One queued request: type is Create, Update or Delete, and data is the exported XFDF.
	 */
	final class PendingUpdate {
		private WebViewerClientService owner;
		private String type;
		private String data;
		
		public PendingUpdate(String type, String data) {
			this.owner = WebViewerClientService.this;
			this.type = type;
			this.data = data;
		}
		
		public final String getType() { return this.type; }
		public final String getData() { return this.data; }
	}
	
	private boolean refreshing = false;
	
	/**
	 * Skipped while a refresh or any worker is running; refreshing is cleared only at the very end
	 * of the worker.
	 */
	final void startRefresh() {
		if(this.refreshing) {
			return;
		}
		if(updateThread != null && updateThread.isAlive()) {
			return;
		}
		this.refreshing = true;
		
		final WebViewerClientService service = this;
		
		updateThread = new Thread() {
			@Override
			public void run() {
				
				if (callback != null) {
					callback.onRefrashStart();
				}
				
				try {
					
					PendingUpdate pu;
					// Same drain as the change worker, but after a failure it stops draining and
					// still goes on to the reload below.
					while ((pu = service.pollPendingUpdate()) != null) {
						
						String type = pu.getType();
						String xfdf = pu.getData();
						
						String url;
						
						if (type == "Update") {
							url = serverUrl.replaceAll("reqType=docData", "reqType=annotUpdate");
						} else if (type == "Create"){
							url = serverUrl.replaceAll("reqType=docData", "reqType=annotCreate");
						} else {
							url = serverUrl.replaceAll("reqType=docData", "reqType=annotDelete");
						}
						
						LogUtil.d(url);
						LogUtil.d("commAnnotationNotify type : " + type + ", data : " + xfdf);
						
						URLConnection conn = HttpConnection.getConnectionForUrl(url, true);
						String param = "xfdf=" + URLEncoder.encode(xfdf, "UTF-8");
						
						OutputStream out = conn.getOutputStream();
						IOUtil.writeStringToOutputStream(param, "UTF-8", out);
						
						out.flush();
						out.close();
						
						String response = IOUtil.readStringFromInputStream(conn.getInputStream(), "UTF-8");
						LogUtil.d(response);
						
						JSONObject json = new JSONObject(response);
						if (json.has("data") && callback != null) {
							json = json.getJSONObject("data");
							callback.onServerError(json.getString("detailMessage"));
						}
						
						synchronized (service.pendingLock) {
							if (service.pendingUpdates != null && service.pendingUpdates.size() > 0) {
								service.pendingUpdates.remove(0);
							}
						}
					}
					
				} catch (Exception e) {
					if (callback != null) {
						callback.onUpdateError(pendingUpdates.size());
					}
					LogUtil.e(e);
				}
				
				if (callback != null) {
					callback.onUpdateDone(pendingUpdates.size());
				}

				// Runs whether or not the uploads succeeded; with no user, importServerAnnotations
				// returns at once and nothing is re-imported.
				service.pdf.getAnnotationService().removeAllAnnotations(true, false);

				service.importServerAnnotations();
				
				if (callback != null) {
					callback.onRefrashDone();
				}
				
				// Cleared last, so a startRefresh issued during the reload is ignored.
				service.refreshing = false;
				
			}
		};
		updateThread.start();
	}//end of fuction
	
}//end of class
