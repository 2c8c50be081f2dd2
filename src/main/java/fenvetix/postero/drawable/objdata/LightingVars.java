/*
 * Turns a uniform name template and a light index into the full uniform names of one directional
 * or point light, for code that then looks them up in a program.
 */
package fenvetix.postero.drawable.objdata;

/**
 * The uniform names of one light in the lit shaders. The template's "[x]" is replaced by the
 * 1-based index, so ("u_pointLight[x]", 2) names the fields of the shaders' u_pointLight2 struct,
 * e.g. "u_pointLight2.position". Only the names for the given kind of light are filled in.
 */
public class LightingVars {

	public String _var_light_direction;
	public String _var_light_halfplane;
	public String _var_light_ambientColor;
	public String _var_light_diffuseColor;
	public String _var_light_specularColor;

	public String _var_pointlight_position;
	public String _var_pointlight_attenuation;
	public String _var_pointlight_halfplane;
	public String _var_pointlight_ambientColor;
	public String _var_pointlight_diffuseColor;
	public String _var_pointlight_specularColor;

	public LightingVars(boolean directional, String template, int index) {
		// Every "[x]" in the template is replaced and the index is used as given; a template
		// without "[x]" is used unchanged.
		String base = template.replace("[x]", String.valueOf(index)) + ".";
		// Only one group is filled: for a directional light the six point light names stay null,
		// and for a point light the five directional names do.
		if (directional) {
			_var_light_direction = base + "direction";
			_var_light_halfplane = base + "halfplane";
			_var_light_ambientColor = base + "ambientColor";
			_var_light_diffuseColor = base + "diffuseColor";
			_var_light_specularColor = base + "specularColor";
		} else {
			_var_pointlight_position = base + "position";
			_var_pointlight_attenuation = base + "quadraticAttenuation";
			_var_pointlight_halfplane = base + "halfplane";
			_var_pointlight_ambientColor = base + "ambientColor";
			_var_pointlight_diffuseColor = base + "diffuseColor";
			_var_pointlight_specularColor = base + "specularColor";
		}
	}
}
