/*
 * Stores one aim sample (x, y, sensor range and weapon type) under a Provider-issued ID, and turns
 * it into "~"-separated text for recording and back again for replay. A constructor record, tagged
 * "ad:", carries the ID and all four values. Frame records carry only the four values and are
 * emitted only when they change. A replayed frame overwrites the values and raises a pending flag,
 * which the consumer clears with setReplayed after applying it.
 */
package fenvetix.postero.provider;

public class AimData implements IRecordable {
    protected final String SD = "~";
    private int _id;
    private float _X;
    private float _Y;
    private float _sensorRange;
    private WeaponType _weaponType;

    /**
     * Holds the last frame string returned by getLastFrameRecord; it starts empty, so the first
     * call always yields a frame.
     */
    private String prevFrame = "";

    private boolean _recording;
    private boolean _replayPending;

    public AimData() {
        // Takes a fresh ID from Provider and marks it consumed straight away.
        _id = Provider.getNewID();
        Provider.consumeID(_id);

        _X = 0;
        _Y = 0;
        _sensorRange = 0;
        _weaponType = null;
    }

    public void setData(float x, float y, float sensorRange, WeaponType weaponType) {
        _X = x;
        _Y = y;
        _sensorRange = sensorRange;
        _weaponType = weaponType;
    }

    public float getX() {
        return _X;
    }

    public float getY() {
        return _Y;
    }

    public float getSensorRange() {
        return _sensorRange;
    }

    public WeaponType getWeaponType() {
        return _weaponType;
    }

    @Override
    public void Simulate(long elapsedRealtime, double elapsedSecs) {
    }

    @Override
    public void setRecording(boolean recording) {
        _recording = recording;
    }

    /**
     * Expects four fields, x~y~range~weaponID (e.g. 1.5~2.0~3.0~7). It sets the pending flag so a
     * reader polling getReplayPending can apply the frame and then call setReplayed.
     */
    @Override
    public void ReplayFrame(String nodeValue, long elapsedTimeMS) {
        String[] attribs = nodeValue.split(SD);
        _X = (float)Double.parseDouble(attribs[0]);
        _Y = (float)Double.parseDouble(attribs[1]);
        _sensorRange = (float)Double.parseDouble(attribs[2]);
        _weaponType = Inventory.fromID(Integer.parseInt(attribs[3]));

        _replayPending = true;
    }

    public boolean getReplayPending() {
        return _replayPending;
    }

    public void setReplayed() {
        _replayPending = false;
    }

    /**
     * Returns null when the text matches the last returned frame, so an unchanged aim is recorded
     * only once.
     */
    @Override
    public String getLastFrameRecord() {
        String frame = String.valueOf(_X) + SD + String.valueOf(_Y) + SD + String.valueOf(_sensorRange) + SD
                + String.valueOf(Inventory.toID(_weaponType));
        if (!frame.contentEquals(prevFrame)) {
            prevFrame = frame;
            return frame;
        }
        return null;
    }

    @Override
    public String getConstructorRecord() {
        return "ad:" + _id + SD + _X + SD + _Y + SD + _sensorRange + SD + String.valueOf(Inventory.toID(_weaponType));
    }

    @Override
    public void appendConstructorRecord(StringBuilder sb) {
        sb.append("ad:").append(_id).append(SD).append(_X).append(SD).append(_Y).append(SD).append(_sensorRange).append(SD).append(String.valueOf(Inventory.toID(_weaponType)));
    }

    /**
     * The first field is parsed as the ID, so this expects the record after the "ad:" tag. The
     * restored ID is registered with Provider, just as the constructor does with a new one.
     */
    @Override
    public void fromConstructorRecord(String s) {
        String[] attribs = s.split(SD);

        _id = Integer.parseInt(attribs[0]);
        Provider.consumeID(_id);

        _X = Float.parseFloat(attribs[1]);
        _Y = Float.parseFloat(attribs[2]);
        _sensorRange = Float.parseFloat(attribs[3]);
        _weaponType = Inventory.fromID(Integer.parseInt(attribs[4]));
    }

    @Override
    public int getID() {
        return _id;
    }
}
