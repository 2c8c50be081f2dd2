/*
 * Plain holder of one level requirement's fields, with no behavior.
 */
package fenvetix.postero.provider;

public class LevelRequirement {
	public int id;
	public String type;
	public int value;
	public String description;
	public int count;
	public boolean max;
}
