/*
 * Plain holder for a category's id and name, both assigned after construction.
 */
package cyb.ungalvazhkkai.model

class Category {

     lateinit var id : String
     lateinit var name : String
}
