package fenvetix.postero.provider;

/**
 * Pairs a float distance with an adjacency flag, both public and mutable.
 */
public class DistanceResult {
	public float distance;
	public boolean adjacent;
}
