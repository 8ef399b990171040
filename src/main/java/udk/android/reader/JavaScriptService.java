package udk.android.reader;

/**
 * Runs a document's form scripts. A host that has a script engine supplies one through
 * ReaderAppContext; without it, form calculation is skipped.
 */
public abstract class JavaScriptService {

	/**
	 * Runs the calculate script of one field in the document's calculation order after the value
	 * of changedFieldTitle changed.
	 */
	public abstract void dispatchEventCalculate(String changedFieldTitle, String targetFieldTitle, String script);
}
