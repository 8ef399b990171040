package udk.android.util;

/**
 * A unit of work that receives one value, e.g. a callback run when an asynchronous result arrives.
 */
public interface Workable<T> {

	void work(T object);
}
