// Small working replacement for Firebase Storage: objects are the files of the folder that the
// system property firebase.storage.dir names. Only the members that the app calls.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Base64

class FirebaseStorage private constructor() {
    fun getReference(path: String) = StorageReference(path)

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageMetadata(val md5Hash: String?)

class StorageReference(private val path: String) {

    private fun objectFile(): File {
        val file = File(System.getProperty("firebase.storage.dir", "stubs/storage"), path.trimStart('/'))
        if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
        return file
    }

    /** Copies the object into the given file. */
    fun getFile(destination: File): Task<File> = try {
        Tasks.forResult(objectFile().copyTo(destination, overwrite = true))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** md5Hash is the Base64 of the MD5 of the object's bytes. */
    val metadata: Task<StorageMetadata>
        get() = try {
            val md5 = MessageDigest.getInstance("MD5").digest(objectFile().readBytes())
            Tasks.forResult(StorageMetadata(Base64.getEncoder().encodeToString(md5)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
}
