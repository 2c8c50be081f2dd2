/*
 * Plain holder of tuning values for an asteroid field: size and group-size ranges, group count and
 * lifetimes, start velocity, spawn frequency range, pre-simulation time, and the X/Y bounds and
 * origin ranges, all as public fields with no checks.
 */
package fenvetix.postero.provider;

public class AsteroidFieldDef {
    public float asteroidSizeMin;
    public float asteroidSizeMax;
    public boolean continuous;
    public int groupSizeMin;
    public int groupSizeMax;
    public int maxGroups;
    public float groupLife;
    public float maxTimeOB;
    public float groupRadiusScale;
    public Vector3D startVel;
    public float spawnFrequencyMin;
    public float spawnFrequencyMax;
    public float dislodgedAsteroidLife;
    public float preSimulateSecs;
    public float boundMinY;
    public float boundMaxY;
    public float boundMinX;
    public float boundMaxX;
    public float originYmin;
    public float originYmax;
    public float originXmin;
    public float originXmax;

}
