/*
 * Holds a post's id, its name and a list of category strings that starts empty.
 */
package cyb.ungalvazhkkai.model

class Post {
   lateinit var id : String
    lateinit var name : String
    val categories: ArrayList<String> = ArrayList()

}
