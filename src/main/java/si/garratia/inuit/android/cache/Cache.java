package si.garratia.inuit.android.cache;

/**
 * Interface for simple caches.
 * 
 * @param <Key>
 *            The type to identify elements in the cache.
 * @param <Value>
 *            The values in the cache.
 */
public interface Cache<Key, Value> {

	Value get(Key key);

	Value put(Key key, Value value);

	void clear();

	/**
	 * Number of entries held, as each implementation counts it.
	 */
	int totalSize();
}
