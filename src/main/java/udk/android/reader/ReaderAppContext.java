package udk.android.reader;

/**
 * Process-wide reader context. It hands out the JavaScript service that form calculation
 * scripts run through; that service is null until a host sets one.
 */
public class ReaderAppContext {

	private static final ReaderAppContext INSTANCE = new ReaderAppContext();

	private JavaScriptService javaScriptService;

	public static ReaderAppContext getInstance() {
		return INSTANCE;
	}

	public JavaScriptService getJavaScriptService() {
		return javaScriptService;
	}

	public void setJavaScriptService(JavaScriptService javaScriptService) {
		this.javaScriptService = javaScriptService;
	}
}
