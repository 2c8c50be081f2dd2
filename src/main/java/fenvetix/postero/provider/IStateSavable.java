/*
 * Declares an ID plus saving and restoring an object's state as JSON.
 */
package fenvetix.postero.provider;

import org.json.JSONObject;

public interface IStateSavable
{
    int getID();

    JSONObject getStateJSON();

    void restoreStateJSON(JSONObject state);
}
