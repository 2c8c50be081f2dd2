package fenvetix.postero.provider;

/**
 * Enumerates the three defence kinds: laser, gattling and shield.
 */
public enum DefenceType {
	 laser,
	 gattling,
	 shield
}
