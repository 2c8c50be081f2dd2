/*
 * Plain data holder. Nothing here checks angle ranges, colour array lengths or that the minimum
 * particle size stays below the maximum.
 */
package fenvetix.postero.provider;

/**
 * A planet's volcano: the surface angle it erupts from, the speed and spread of its debris, and
 * the particle sizes and colours (RGBA) it emits.
 */
public class VolcanoDef {
	public float volcanoDirectionAngle;
	public float volcanoSpeed;
	public float volcanoSpreadAngle;
	public float minParticleSize;
	public float maxParticleSize;
	public float[] volcanoColour1;
	public float[] volcanoColour2;
}
