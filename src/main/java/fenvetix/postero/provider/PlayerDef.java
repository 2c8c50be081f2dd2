/*
 * Plain data for a player: id, name, ships, and a bot flag with skill.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;

public class PlayerDef {
	//static definition of player
	public ArrayList<ShipDef> ships;
	public int playerID;
	public boolean isBot;
	public String name;
	public float botSkill;
}
