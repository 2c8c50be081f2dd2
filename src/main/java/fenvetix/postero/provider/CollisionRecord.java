/*
 * Holds a source and target string pair and writes it as "crc:source~target~".
 * fromConstructorRecord reads it back from the text after that tag.
 */
package fenvetix.postero.provider;

public class CollisionRecord {

	private String _source, _target;
	private final static String SEPARATOR = "~";
	
	public CollisionRecord(String source, String target) {
		_source = source;
		_target = target;
	}
	
	public String getSource() {
		return _source;
	}
	
	public String getTarget() {
		return _target;
	}
	
	/**
	 * The "crc:" tag must already be stripped, or it ends up in the source.
	 */
	public static CollisionRecord fromConstructorRecord(String record) {
		String [] parts = record.split(SEPARATOR);
		return new CollisionRecord(parts[0], parts[1]);
	}
	
	public String getConstructorRecord() {
		return "crc:" + _source + SEPARATOR + this._target + SEPARATOR;
	}
}
