/*
 * Callback through which an ad load reports a Boolean status.
 */
package cyb.ungalvazhkkai.interfaces

interface AdLoadedCallback {
    fun onAdLoaded(status : Boolean)
}
