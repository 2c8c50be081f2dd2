/*
 * Converts one frame of simulation state to and from a delimited text line. The state is a
 * timestamp plus four record lists: moving weapons, moving asteroids, newly created weapons and
 * newly created asteroids. toString writes five sections joined by ":", with each record ended by
 * "=". fromString splits the text the same way and appends parsed records to the lists. A string
 * made by toString can be passed back to fromString.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;
import java.util.List;

public class SimulationRecord {

	/**
	 * The four lists start empty here; fromString adds to them and toString reads them.
	 */
	List<WeaponRecord> weaponRecords = new ArrayList<WeaponRecord>();
	List<AsteroidRecord> asteroidRecords = new ArrayList<AsteroidRecord>();
	List<NewWeaponRecord> newWeaponRecords = new ArrayList<NewWeaponRecord>();
	List<NewAsteroidRecord> newAsteroidRecords = new ArrayList<NewAsteroidRecord>();
	
	/**
	 * One moving weapon in a frame, written as id|x,y|velX,velY.
	 */
	private class WeaponRecord {
		int id;
		float x;
		float y;
		float velX;
		float velY;
	}
	
	/**
	 * Written as id,code,damage, with commas only and no "|" level. The type is held as the enum
	 * and turned into its numeric code on write.
	 */
	private class NewWeaponRecord {
		int id;
		WeaponType type;
		float damage;
	}
	
	/**
	 * Written as id|x,y|velX,velY|spinAngle,axisX,axisY,axisZ, so the third "|" group holds four
	 * comma-separated values.
	 */
	private class AsteroidRecord {
		int id;
        float x;
        float y;
        float velX;
        float velY;
        float spinAngle;
        float spinAxisX;
        float spinAxisY;
        float spinAxisZ;
	}
	
	/**
	 * Written as id,model,radius, with commas only.
	 */
	private class NewAsteroidRecord {
		int id;
		int model;
		float radius;
	}
	
	/**
	 * Written with StringBuilder.append(double) and read back with Double.parseDouble.
	 */
	double timeStamp;
	/**
	 * These counts are set only by toString, from the list sizes. fromString does not touch them.
	 */
	int numWeapons;
	int numAsteroids;
	int numNewWeapons;
	int numNewAsteroids;
	
	/**
	 * Loop counter shared by all four packing loops in toString.
	 */
	int index;
	
	/**
	 * Reused by every toString call and emptied at its start. Only the String returned from it
	 * leaves the object.
	 */
	StringBuilder builder = new StringBuilder();
	
	/**
	 * Appends to the lists without clearing them, so parsing twice doubles the records. Malformed
	 * text throws NumberFormatException or ArrayIndexOutOfBoundsException partway through, and
	 * records added before the failure stay in the lists.
	 */
	public void fromString(String s) {
		//order of separators = ":"->"="->"|"->","
		
		String[] timeStampSplit;
		String[] weaponRecordsDelimited;
		String[] asteroidRecordsDelimited;
		String[] newWeaponRecordsDelimited;
		String[] newAsteroidRecordsDelimited;
		String[] recordParsed;
		
		// A limit of -1 keeps trailing empty fields. For example, "2.5:3|1.5,2.0|0.5,-1.0=:::"
		// gives the five fields "2.5", "3|1.5,2.0|0.5,-1.0=", "", "" and "", so indices up to 4
		// exist even when the last sections are empty.
		timeStampSplit = s.split(":", -1);
		
		//extract the timestamp
		timeStamp = Double.parseDouble(timeStampSplit[0]);
		
		//extract the weapons as text
		weaponRecordsDelimited = timeStampSplit[1].split("=");
		
		//extract the asteroids as text
		asteroidRecordsDelimited = timeStampSplit[2].split("=");
		
		//extract the new weapons
		newWeaponRecordsDelimited = timeStampSplit[3].split("=");
		
		//extract the new asteroids
		newAsteroidRecordsDelimited = timeStampSplit[4].split("=");

		//create the weaponRecords
		//id
		//x
		//y
		//velx
		//vely
		for (int i = 0; i < weaponRecordsDelimited.length; i++) {
			// split("=") drops the trailing empty string left by the final "=". An empty section
			// still yields one empty string, and this check skips it.
			if (weaponRecordsDelimited[i].isEmpty()) continue;
			recordParsed = weaponRecordsDelimited[i].split("\\|");
			
			WeaponRecord newRecord = new WeaponRecord();
			
			// For example, "3|1.5,2.0|0.5,-1.0" splits into "3", "1.5,2.0" and "0.5,-1.0", giving
			// id 3, x 1.5, y 2.0, velX 0.5 and velY -1.0.
			newRecord.id = Integer.parseInt(recordParsed[0]);
			// Positions and velocities are parsed as floats, matching the values written by
			// toString.
			newRecord.x = Float.parseFloat(recordParsed[1].split(",")[0]);
			newRecord.y = Float.parseFloat(recordParsed[1].split(",")[1]);
			newRecord.velX = Float.parseFloat(recordParsed[2].split(",")[0]);
			newRecord.velY = Float.parseFloat(recordParsed[2].split(",")[1]);
			
			weaponRecords.add(newRecord);
		}
		
		//create the asteroidRecords
		//id
		//x
		//y
		//velx
		//vely
		//spinangle
		//spinaxisx
		//spinaxisy
		//spinaxisz
		for (int i = 0; i< asteroidRecordsDelimited.length; i++) {
			if (asteroidRecordsDelimited[i].isEmpty()) continue;
			recordParsed = asteroidRecordsDelimited[i].split("\\|");
			
			AsteroidRecord newRecord = new AsteroidRecord();
			
			newRecord.id = Integer.parseInt(recordParsed[0]);
			newRecord.x = Float.parseFloat(recordParsed[1].split(",")[0]);
			newRecord.y = Float.parseFloat(recordParsed[1].split(",")[1]);
			newRecord.velX = Float.parseFloat(recordParsed[2].split(",")[0]);
			newRecord.velY = Float.parseFloat(recordParsed[2].split(",")[1]);
			// The fourth group puts the angle first, then the three axis components.
			newRecord.spinAngle = Float.parseFloat(recordParsed[3].split(",")[0]);
			newRecord.spinAxisX = Float.parseFloat(recordParsed[3].split(",")[1]);
			newRecord.spinAxisY = Float.parseFloat(recordParsed[3].split(",")[2]);
			newRecord.spinAxisZ = Float.parseFloat(recordParsed[3].split(",")[3]);
			
			asteroidRecords.add(newRecord);
		}
		
		//create the newWeaponRecords
		//id
		//type
		//damage
		for (int i = 0; i < newWeaponRecordsDelimited.length; i ++) {
			if (newWeaponRecordsDelimited[i].isEmpty()) continue;
			NewWeaponRecord newRecord = new NewWeaponRecord();
			// These fields are split by "," directly. For example, "7,3,12.5" gives id 7, type
			// laser (code 3) and damage 12.5.
			newRecord.id = Integer.parseInt(newWeaponRecordsDelimited[i].split(",")[0]);
			// Any code outside 1 to 9 leaves the type null.
			newRecord.type = MapWeaponType(Integer.parseInt(newWeaponRecordsDelimited[i].split(",")[1]));
			newRecord.damage = Float.parseFloat(newWeaponRecordsDelimited[i].split(",")[2]);
			
			newWeaponRecords.add(newRecord);
		}
		
		//create the newAsteroidRecords
		//id
		//model
		//radius
	
		for (int i = 0; i < newAsteroidRecordsDelimited.length; i++) {
			if (newAsteroidRecordsDelimited[i].isEmpty()) continue;
			NewAsteroidRecord newRecord = new NewAsteroidRecord();
			newRecord.id = Integer.parseInt(newAsteroidRecordsDelimited[i].split(",")[0]);
			newRecord.model = Integer.parseInt(newAsteroidRecordsDelimited[i].split(",")[1]);
			newRecord.radius = Float.parseFloat(newAsteroidRecordsDelimited[i].split(",")[2]);
			
			newAsteroidRecords.add(newRecord);
		}
	}
	
	/**
	 * The result always holds exactly four ":" characters outside the records. With every list
	 * empty and timeStamp 2.5, the output is "2.5::::".
	 */
	@Override
	public String toString() {
        //"|" delim inside lists
        //":" delim for weapons, asteroids, new weapons, new asteroids
		//"=" delim between objects
		builder.setLength(0);
        
        //pack the timestamp
		builder.append(timeStamp);
		builder.append(":");
        
        //pack the weapons
		numWeapons = weaponRecords.size();
		for (index = 0; index < numWeapons; index++)
		{
			builder.append(weaponRecords.get(index).id);
			builder.append("|");
			builder.append(weaponRecords.get(index).x);
			builder.append(",");
			builder.append(weaponRecords.get(index).y);
			builder.append("|");
			builder.append(weaponRecords.get(index).velX);
			builder.append(",");
			builder.append(weaponRecords.get(index).velY);
			builder.append("=");
		}
		
		// A ":" closes each section before the next one starts.
		builder.append(":");
        
        //pack the asteroids
		numAsteroids = asteroidRecords.size();
		for (index = 0; index < numAsteroids; index++)
		{
			builder.append(asteroidRecords.get(index).id);
			builder.append("|");
			builder.append(asteroidRecords.get(index).x);
			builder.append(",");
			builder.append(asteroidRecords.get(index).y);
			builder.append("|");
			builder.append(asteroidRecords.get(index).velX);
			builder.append(",");
			builder.append(asteroidRecords.get(index).velY);
			builder.append("|");
			builder.append(asteroidRecords.get(index).spinAngle);
			builder.append(",");
			builder.append(asteroidRecords.get(index).spinAxisX);
			builder.append(",");
			builder.append(asteroidRecords.get(index).spinAxisY);
			builder.append(",");
			builder.append(asteroidRecords.get(index).spinAxisZ);
			builder.append("=");
		}
        	
		builder.append(":");
        //pack the new weapons
		numNewWeapons = newWeaponRecords.size();
		for (index = 0; index < numNewWeapons; index++)
		{
			builder.append(newWeaponRecords.get(index).id);
			builder.append(",");
			// This writes the type as its wire code through the int-returning overload.
			builder.append(MapWeaponType(newWeaponRecords.get(index).type));
			builder.append(",");
			builder.append(newWeaponRecords.get(index).damage);
			builder.append("=");
		}
       
		builder.append(":");
        //pack the new asteroids
		numNewAsteroids = newAsteroidRecords.size();
		for (index = 0; index < numNewAsteroids; index++)
		{
			builder.append(newAsteroidRecords.get(index).id);
			builder.append(",");
			builder.append(newAsteroidRecords.get(index).model);
			builder.append(",");
			builder.append(newAsteroidRecords.get(index).radius);
			builder.append("=");
		}
        
        return builder.toString();
    }
    
    /**
     * Codes 1 to 9 map to the constants in the order listed, and any other value returns null.
     * This mapping must stay the exact inverse of the overload below, or records will not survive
     * a write and read.
     */
    private WeaponType MapWeaponType (int i) {
    	switch (i) {
    		case 1:
    			return WeaponType.torpedo;
    		case 2:
    			return WeaponType.cluster;
    		case 3:
    			return WeaponType.laser;
    		case 4:
    			return WeaponType.cogBomb;
    		case 5:
    			return WeaponType.canon;
    		case 6:
    			return WeaponType.drone;
    		case 7:
    			return WeaponType.homingTorpedo;
    		case 8:
    			return WeaponType.changeShip;
    		case 9:
    			return WeaponType.advancedSensor;
    		default:
    			return null;
    	}
    }
    
    /**
     * Any constant not listed returns 0. Switching on a null type throws NullPointerException.
     */
    private int MapWeaponType (WeaponType i) {
    	switch (i) {
    		case torpedo:
    			return 1;
    		case cluster:
    			return 2;
    		case laser:
    			return 3;
    		case cogBomb:
    			return 4;
    		case canon:
    			return 5;
    		case drone:
    			return 6;
    		case homingTorpedo:
    			return 7;
    		case changeShip:
    			return 8;
    		case advancedSensor:
    			return 9;
    		default:
    			return 0;
    	}
    }
	
	
}
