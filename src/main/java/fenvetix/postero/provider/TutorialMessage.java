/*
 * Plain data for one tutorial message, filled and read through its public fields with no checks.
 */
package fenvetix.postero.provider;

/**
 * One tutorial text of a level, shown when the game reaches the "when" trigger; among unseen
 * messages for a trigger the lowest order comes first.
 */
public class TutorialMessage {
	public String when;
	public String title;
	public int order;
	public int image_resource_id;
	public String message;
	public boolean seen;
}
