/*
 * Interface for objects that create values of type T.
 */
package udk.android.util;

public interface InstanceFactory<T> {
	T newInstance ( );
}
