// Stand-in for Cloud Firestore, written from the app's own calls: one in-memory database for the
// process. It is the server itself, so no snapshot comes from a cache. Listeners and task
// callbacks run on the main thread, as with the real SDK.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val documents = TreeMap<String, Map<String, Any>>()
    private val watches = ArrayList<Watch>()

    fun collection(path: String) = CollectionReference(this, path)

    @Synchronized
    internal fun update(path: String, fields: Map<String, Any>) {
        val data = HashMap(documents[path] ?: emptyMap())
        for ((key, value) in fields) {
            if (value === FieldValue.delete()) data.remove(key) else data[key] = value
        }
        documents[path] = data
        watches.filter { it.path == path }.forEach { it.deliver(snapshot(path)) }
    }

    @Synchronized
    internal fun query(collection: String) =
        documents.keys.filter { it.substringBeforeLast('/') == collection }.map { snapshot(it) }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val watch = Watch(path, listener)
        watches.add(watch)
        watch.deliver(snapshot(path))
        return watch
    }

    private fun snapshot(path: String) = DocumentSnapshot(path.substringAfterLast('/'), documents[path])

    private inner class Watch(val path: String, val listener: EventListener<DocumentSnapshot>) : ListenerRegistration {
        fun deliver(snapshot: DocumentSnapshot) {
            Handler(Looper.getMainLooper()).post {
                if (synchronized(this@FirebaseFirestore) { this in watches }) listener.onEvent(snapshot, null)
            }
        }

        override fun remove() {
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun get() = Task(QuerySnapshot(db.query(path)))
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val path: String) {
    // Merges the fields into the document, creating it when it is missing.
    fun update(fields: Map<String, Any>): Task<Void?> {
        // Real Firestore fails an update on a missing document, whereas this stub never fails and
        // merges the fields into an empty one.
        db.update(path, fields)
        return Task(null)
    }

    /**
     * The changes argument is ignored here, so no event fires for a metadata-only change, unlike
     * Firestore with MetadataChanges.INCLUDE.
     */
    fun addSnapshotListener(changes: MetadataChanges, listener: EventListener<DocumentSnapshot>) =
        db.listen(path, listener)
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any>?) {
    val metadata = SnapshotMetadata()

    fun exists() = data != null

    fun get(field: String) = data?.get(field)

    fun getString(field: String) = get(field) as? String

    /**
     * A value of the wrong type gives null here, while Firestore's getString and getLong throw.
     */
    fun getLong(field: String) = (get(field) as? Number)?.toLong()
}

class SnapshotMetadata internal constructor() {
    val isFromCache = false
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: Exception?)
}

interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { INCLUDE }

class FieldValue private constructor() {
    companion object {
        private val DELETE = FieldValue()

        @JvmStatic
        fun delete() = DELETE
    }
}
