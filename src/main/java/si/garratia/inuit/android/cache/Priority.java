/*
 * Three request priority levels, declared in order from High to Low.
 */
package si.garratia.inuit.android.cache;

public enum Priority {
	High, Medium, Low
}
