/*
 * Map that remembers key order: a HashMap holds the values and a LinkedList holds the keys oldest
 * first, and every write updates both, so positional and first/last lookups go through the list.
 * On an empty map the first/last calls throw NoSuchElementException.
 */
package udk.android.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class HistoricalMap<K, V> {

	private Map<K, V>		dataMap		= new HashMap<K, V>();
	private LinkedList<K>	keyOrder	= new LinkedList<K>();

	public void clear ( ) {
		dataMap.clear();
		keyOrder.clear();
	}

	public V getFirst ( ) {
		return getFromKey( keyOrder.getFirst() );
	}

	public V getFromKey ( K key ) {
		return dataMap.get( key );
	}

	public V getFromLocation ( int idx ) {
		return getFromKey( keyOrder.get( idx ) );
	}

	public V getLast ( ) {
		return getFromKey( keyOrder.getLast() );
	}

	/**
	 * Putting again a key that held a non-null value moves that key to the end of the order.
	 */
	public V put ( K key, V value ) {
		V ret = dataMap.put( key, value );
		if ( ret != null ) {
			keyOrder.remove( key );
		}
		keyOrder.add( key );
		return ret;
	}

	public V removeFirst ( ) {
		return removeFromKey( keyOrder.getFirst() );
	}

	public V removeFromKey ( K key ) {
		keyOrder.remove( key );
		return dataMap.remove( key );
	}

	public V removeFromLocation ( int idx ) {
		return removeFromKey( keyOrder.get( idx ) );
	}

	public V removeLast ( ) {
		return removeFromKey( keyOrder.getLast() );
	}

	public int size ( ) {
		return keyOrder.size();
	}

}
