package fenvetix.postero.provider;

public interface ILightSource {

	// Opt for single light source
	// shader will support no more than 1 light initially
	
	
	// get position
	public Vector3D getLightPosition();
	// get brightness
	public float getLightAttenuation();
	
	
	// TODO: add "intensity" or direction
	// can assume omnidirectional for simplicity
	
}
