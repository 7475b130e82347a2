/*
 * Callback that receives the JSON result, an error object or null.
 */
package obvibex.json;

import org.json.JSONObject;

public interface JSONListener {
	public void onRemoteCallComplete(JSONObject jsonFromNet);
}
