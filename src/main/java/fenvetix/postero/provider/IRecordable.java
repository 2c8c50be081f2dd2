package fenvetix.postero.provider;

public interface IRecordable {

	public void setRecording(boolean recording);
	public int getID();
	public String getConstructorRecord();
	public void appendConstructorRecord(StringBuilder sb);
	/**
	 * Takes the text that getConstructorRecord produces, with the type prefix already removed.
	 */
	public void fromConstructorRecord(String constructorRecord);
	public String getLastFrameRecord();
	/**
	 * Advances the state by deltaTimeSec when replaying, and simulationAgeNanos is the replay
	 * clock.
	 */
	void Simulate(long simulationAgeNanos,double deltaTimeSec);
	public void ReplayFrame(String frameData, long simulationAgeNanos);
	
}
