/*
 * Request callback with one success method per JSON result shape, or an error message.
 */
package cyb.ungalvazhkkai.interfaces

import org.json.JSONArray
import org.json.JSONObject

interface RequestCallback {

    fun onRequestSuccess(jsonObject: JSONObject, isCacheUpdated: Boolean)
    fun onRequestSuccess(jsonArray: JSONArray, isCacheUpdated: Boolean)
    fun onRequestFailed(error: String?)
}
