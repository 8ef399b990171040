/*
 * Callback interface with three outcomes, success, failure and abort, each passing a value of its
 * own type parameter.
 */
package udk.android.util;

public interface AbortableProcessCallback <E1, E2, E3>
{
	void onSuccess (E1 value);
	
	void onFailure (E2 value);
	
	void onAbort (E3 value);
}
