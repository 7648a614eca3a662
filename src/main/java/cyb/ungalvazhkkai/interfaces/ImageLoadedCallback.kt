/*
 * Callback that receives the list position of a loaded image.
 */
package cyb.ungalvazhkkai.interfaces

interface ImageLoadedCallback {

    fun imageLoaded(position : Int)
}
