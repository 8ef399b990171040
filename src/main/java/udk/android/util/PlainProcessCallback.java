/*
 * Callback that reports completion: a throwable on failure, nothing on success.
 */
package udk.android.util;

public interface PlainProcessCallback {

	public void onFailure(Throwable throwable);
	public void onSuccess();

}
