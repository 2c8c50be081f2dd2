/*
 * Holds the settings of one explosion particle effect and converts them to and from a
 * "~"-separated record starting with "ex:". fromConstructorRecord scales particle count and
 * creation period by a quality factor, so a replay can use fewer or more particles.
 */
package fenvetix.postero.provider;

public class ExplosionDef
{
    /**
     * Defaults to "sp", and an empty parsed type also falls back to it.
     */
    public String type = "sp";
    public int numParticles;
    public float particleWidth;
    public float lifeSpan;
    public float randomSpeed;
    public float randomVel;
    public Vector3D source;
    public Vector3D velocity;
    public float[] explosionColor;
    public boolean instant;
    public float creationPeriod;
    public boolean lightSource;
    private final String SD = "~";

    /**
     * Expects the record without the "ex:" prefix.
     */
    public void fromConstructorRecord(String constructorStr, float particleQuantityAdjust) {

        String[] items =constructorStr.split(SD);
        // The count is truncated after scaling: 5 particles with adjust 0.5 give 2.
        numParticles=(int)(Integer.parseInt(items[0]) * particleQuantityAdjust);
            explosionColor= new float[4];
            explosionColor[0]=Float.parseFloat(items[1]);
            explosionColor[1]=Float.parseFloat(items[2]);
            explosionColor[2]=Float.parseFloat(items[3]);
            explosionColor[3]=Float.parseFloat(items[4]);

            particleWidth=Float.parseFloat(items[5]);
            lifeSpan=Float.parseFloat(items[6]);
            randomSpeed=Float.parseFloat(items[7]);
            randomVel=Float.parseFloat(items[8]);
            // The period is divided by the same factor, so 0.1 with adjust 0.5 becomes 0.2,
            // keeping particle spacing in line with the count.
            creationPeriod=Float.parseFloat(items[9]) / particleQuantityAdjust;
            source = new Vector3D();
            source.x=Float.parseFloat(items[10]);
            source.y=Float.parseFloat(items[11]);
            source.z=Float.parseFloat(items[12]);
            velocity = new Vector3D();
            velocity.x=Float.parseFloat(items[13]);
            velocity.y=Float.parseFloat(items[14]);
            velocity.z=Float.parseFloat(items[15]);

        // Records of 16 fields parse with type "sp" and instant and lightSource false.
        if (items.length>16)
        type=items[16];
        if (items.length>17)
            instant=Boolean.parseBoolean(items[17]);
        if (items.length>18)
            lightSource=Boolean.parseBoolean(items[18]);

        if (type.contentEquals(""))
            type="sp";

    }



    /**
     * Writes fields in the order fromConstructorRecord reads them; explosionColor, source and
     * velocity must be set first.
     */
    public String getConstructorRecord() {
        return "ex:" + String.valueOf(numParticles) + SD +
                        String.valueOf(explosionColor[0]) + SD + String.valueOf(explosionColor[1]) + SD + String.valueOf(explosionColor[2]) + SD + String.valueOf(explosionColor[3]) + SD +
                        String.valueOf(particleWidth) + SD + String.valueOf(lifeSpan) + SD + String.valueOf(randomSpeed) + SD + String.valueOf(randomVel) + SD + String.valueOf(creationPeriod) + SD +
                        String.valueOf(source.x) + SD + String.valueOf(source.y) + SD + String.valueOf(source.z) + SD + String.valueOf(velocity.x) + SD + String.valueOf(velocity.y) + SD + String.valueOf(velocity.z) + SD +
                type + SD + instant + SD + lightSource;
        }
}
