/*
 * Keeps an ordered list of simulation records and serialises them as their strings joined by
 * underscores.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;
import java.util.List;

public class Simulation {

	private List<SimulationRecord> _records = new ArrayList<SimulationRecord>();
	
	public void fromString(String historicString) {
		// Records parsed here are appended after any already held rather than replacing them.
		String[] recordLines = historicString.split("_");
		
		for (int i = 0; i < recordLines.length; ++i) {
			SimulationRecord record = new SimulationRecord();
			record.fromString(recordLines[i]);
			_records.add(record);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
        for ( int i = 0, _recordsCount = _records.size(); i < _recordsCount; ++i )
        {
            SimulationRecord stateRecord = _records.get(i);
            if (i > 0) sb.append("_");
            sb.append(stateRecord.toString());
        }
		return sb.toString();
	}
}
