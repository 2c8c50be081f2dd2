package fenvetix.postero.drawable;

/**
 * Holds the shader sources for a hull shield. The fragment shader string has no main function yet.
 */
public class HullShield {
	
	private final String vertexShaderCode =
	    "precision highp float;"+
	    "uniform vec4 cameraPos;" +		// pozycja kamery w swiecie
	    "uniform mat4 uMVPMatrix;" +	// macierz mod x view x proj
	    "uniform mat4 uMMatrix;" +		// macierz modelu
	    "uniform vec4 shieldPos;" +
	    "attribute vec4 vPosition;" +	// punkt coordow.
	    "varying vec4 vVPosition;" +	// punkt coordow. + przekaz do frag. shader
	    "void main() {" +
	    "  vVPosition = uMMatrix * vPosition;" +
	    "  gl_Position = uMVPMatrix * vPosition;" +
	    
	    "}";

	private final String fragmentShaderCode =
	    "precision highp float;"+
	    "const float pi = 3.141592653589793;" +
	    "uniform vec4 vColor;" +
	    "uniform vec4 cameraPos;" +
	    "uniform vec4 shieldPos;" +
	    "varying vec4 vVPosition;" +
	    "uniform float shieldRadius;";

	public HullShield() {
		
		
	}
}
