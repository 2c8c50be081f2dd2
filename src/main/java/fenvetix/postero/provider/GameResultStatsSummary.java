/*
 * Totals shots, hits, damage and power-ups, and derives accuracy as a percentage.
 */
package fenvetix.postero.provider;

public class GameResultStatsSummary {
	public int hits = 0;
	public int shots = 0;
	public float damageDealt = 0;
	public float damageTaken = 0;
	public int powerUps = 0;
	
	public float accuracy() {
		return ((float)hits * 100) / (float)shots;
	}	
}
