// Stand-in for Firebase Realtime Database (not served here): an in-memory store that keeps each value at its full path.
package com.google.firebase.database

object FirebaseDatabase {
    val values = mutableMapOf<String, Any?>()

    fun getReference(path: String) = DatabaseReference(path)
}

class DatabaseReference(val path: String) {
    fun child(pathString: String) = DatabaseReference("$path/$pathString")

    /**
     * Writes at once and returns nothing; Firebase writes asynchronously and returns a Task.
     */
    fun setValue(value: Any?) {
        FirebaseDatabase.values[path] = value
    }
}
