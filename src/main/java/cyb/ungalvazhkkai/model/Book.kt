/*
 * Holds one book's name, id, image and book URLs and description, and makes it Parcelable so it
 * can travel in Intents and Bundles. The parcel constructor reads the five strings in the same
 * order writeToParcel writes them.
 */
package cyb.ungalvazhkkai.model

import android.os.Parcel
import android.os.Parcelable

class Book() : Parcelable {
    lateinit var name : String
    lateinit var id : String
    lateinit var imageUrl : String
    lateinit var bookUrl : String
    lateinit var description : String

    /**
     * Any null string read here throws through the !!, so every field must be non-null when the
     * book is written.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()!!
        id = parcel.readString()!!
        imageUrl = parcel.readString()!!
        bookUrl = parcel.readString()!!
        description = parcel.readString()!!
    }

    /**
     * Reading an unassigned lateinit field throws, so all five fields must be set before the book
     * is parcelled.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeString(imageUrl)
        parcel.writeString(bookUrl)
        parcel.writeString(description)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Book> {
        override fun createFromParcel(parcel: Parcel): Book {
            return Book(parcel)
        }

        override fun newArray(size: Int): Array<Book?> {
            return arrayOfNulls(size)
        }
    }
}
