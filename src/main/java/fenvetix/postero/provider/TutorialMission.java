/*
 * Plain data for one entry in the list. The nested enum tells the two kinds apart, and nothing
 * here checks the values.
 */
package fenvetix.postero.provider;

/**
 * An entry of the offline tutorial and mission list.
 */
public class TutorialMission {
	public enum MissionType { Tutorial, Mission }

	public int id;
	public int resourceId;
	public String name;
	public int number;
	public MissionType type;
	public int successCredits;
	public int xp;
	public int unlockedBy;
	public int minFleetPower;
	public int recFleetPower;
}
