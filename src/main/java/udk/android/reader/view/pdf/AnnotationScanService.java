package udk.android.reader.view.pdf;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PageAnnotations;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.util.ThreadUtil;

/**
 * 어노테이션을 스캔하는 서비스.
 *
 *
 */
public class AnnotationScanService {

	/** PDF */
	private PDF pdf;
	/** 스캔 스레드 */
	private Thread scanThread;
	/** 스캔여부 */
	private volatile boolean scanning;
	/** 취소여부 */
	private volatile boolean cancelled;

	public AnnotationScanService(PDF pdf) {
		this.pdf = pdf;
	}

	private synchronized boolean continueScan() {
		if (this.scanning) {
			return true;
		}
		this.scanThread = null;
		return false;
	}

	/**
	 * 동작 멈추기..
	 */
	public void cancel() {
		// Both flags are cleared so the thread stops both the page loop and the outer pass loop.
		// Joining blocks the caller until the thread ends.
		this.cancelled = true;
		this.scanning = false;

		if (this.scanThread != null && this.scanThread.isAlive()) {
			ThreadUtil.joinQuietly(this.scanThread);
		}
	}

	/**
	 * 시작한다.
	 */
	public synchronized void start(final Runnable callback) {
		final AnnotationScanService scanService = this;

		// This is set before the running-thread check, so calling start during a scan triggers
		// another full pass. That pass keeps the first callback; the new one is ignored.
		this.scanning = true;

		if (this.scanThread != null) {
			return;
		}

		// The cancel flag is reset only when a new thread is created.
		this.cancelled = false;

		this.scanThread = new Thread() {
			@Override
			public final void run() {

				while (scanService.continueScan()) {
					// 스캔이 완료될 때까지 수행한다.
					// 스캔모드가 추가되면 다시 스캔한다.

					scanService.scanning = false;

					AnnotationService annotationService = scanService.pdf.getAnnotationService();

					// 첫페이지 탐색
					int startPage = 0;

					// Searches from the page after the last one found; a result of 0 means no more
					// pages. Starting from 0, the search begins at page 1.
					while ((startPage = scanService.pdf.findUserAnnotationPage(startPage + 1)) != 0) {
						// 취소된 경우 스레드 끝낸다.
						if (scanService.cancelled == true) {
							// This leaves only the page loop. The outer loop also ends because
							// cancel cleared scanning.
							break;
						}

						// 이미 스캔된 페이지는 건너뛴다.
						if (annotationService.isAnnotationsLookupProcessed(startPage) == true) {
							// continue still advances, because startPage is updated in the loop
							// condition.
							continue;
						}

						// 페이지를 탐색한다.
						// 마크업 어노테이션을 포함한다.
						boolean lookuped = annotationService.lookupAnnotations(startPage, PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS, false);

						// 탐색이 안되었다면 캐시 리스트에서 등록해지한다.
						if (lookuped == false) {
							// A page whose lookup failed is dropped from the cache list so it is
							// not shown as a group.
							annotationService.unregistAnnotationsFromCacheList(startPage);
						}

						// 발견할 때마다 콜백을 콜한다.
						if (lookuped == true) {
							// The callback runs on the scan thread, not the UI thread.
							callback.run();
						}

						// 다음 페이지 탐색 전 잠시 대기한다.
						ThreadUtil.sleepQuietly(10);
					}
				}

				// 스레드 끝남.
				synchronized (scanService) {
					if (scanService.scanThread == this) {
						scanService.scanThread = null;
					}
				}
			}
		};

		// 스레드 시작.
		scanService.scanThread.start();
	}
}
