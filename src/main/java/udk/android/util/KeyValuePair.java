package udk.android.util;

/**
 * An ordered key and value, e.g. one entry of a form's calculation order (field title, script).
 */
public class KeyValuePair<K, V> {

	private K key;
	private V value;

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
