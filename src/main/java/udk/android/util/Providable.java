/*
 * Single-method supplier that returns a value of type E whenever it is asked.
 */
package udk.android.util;

public interface Providable<E> {

	public E provide();

}
