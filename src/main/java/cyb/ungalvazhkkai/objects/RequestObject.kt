/*
 * Carries a request's JSON object or array result and whether it came from cache.
 */
package cyb.ungalvazhkkai.objects

import org.json.JSONArray
import org.json.JSONObject

class RequestObject {

    var jsonObject: JSONObject ?= null
    var jsonArray: JSONArray ?= null
    var isFromCache: Boolean = false
}
