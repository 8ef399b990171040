/*
 * Generic callback that delivers either a result of type E1 or a failure of type E2.
 */
package udk.android.util;

public interface ProcessCallback<E1, E2> {

	public void onFailure(E2 e);
	public void onSuccess(E1 result);

}
