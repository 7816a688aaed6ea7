// Stand-in for Firebase Realtime Database: one in-memory tree per process that does the reads and
// writes for real. Whole numbers read back as Long, decimals as Double, objects as maps; listeners
// are called at once; writes return Tasks that have completed.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicLong

class FirebaseDatabase private constructor() {
    private val root = HashMap<String, Any?>()
    private val lastPush = AtomicLong()

    val reference: DatabaseReference get() = getReference("")

    fun getReference(path: String) = DatabaseReference(this, split(path))

    // Unique keys that sort in the order they were made.
    internal fun pushKey() = "-" + lastPush.updateAndGet { maxOf(it + 1, System.currentTimeMillis() * 1000) }.toString(36)

    internal fun read(path: List<String>): Any? = synchronized(root) {
        copy(path.fold(root as Any?) { node, name -> (node as? Map<*, *>)?.get(name) })
    }

    // All the paths are written together.
    internal fun write(values: Map<List<String>, Any?>): Task<Void> {
        synchronized(root) { values.forEach { (path, value) -> put(root, path, normalize(value)) } }
        return Tasks.forResult(null)
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(node: HashMap<String, Any?>, path: List<String>, value: Any?) {
        val name = path.first()
        if (path.size == 1) {
            if (value == null) node.remove(name) else node[name] = value
            return
        }
        val child = node[name] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also {
            if (value == null) return
            node[name] = it
        }
        put(child, path.drop(1), value)
        if (child.isEmpty()) node.remove(name)
    }

    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> HashMap<String, Any?>().also { map ->
            value.forEach { (k, v) -> normalize(v)?.let { map[k.toString()] = it } }
        }.ifEmpty { null }
        is Float, is Double -> (value as Number).toDouble().let { if (it % 1.0 == 0.0) it.toLong() else it }
        is Number -> value.toLong()
        else -> value
    }

    private fun copy(value: Any?): Any? =
        if (value is Map<*, *>) HashMap<String, Any?>().also { map -> value.forEach { (k, v) -> map[k.toString()] = copy(v) } } else value

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderBy: List<String>? = null,
    private val equalTo: Any? = null
) {
    fun orderByChild(path: String) = Query(database, this.path, FirebaseDatabase.split(path))

    fun equalTo(value: String) = Query(database, path, orderBy, value)

    /**
     * onCancelled is never called here, while Firebase calls it when a read is refused, as by
     * security rules.
     */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        var value = database.read(path)
        if (orderBy != null) {
            value = (value as? Map<*, *>)?.filterValues { child ->
                orderBy.fold(child) { node, name -> (node as? Map<*, *>)?.get(name) } == equalTo
            }?.ifEmpty { null }
        }
        listener.onDataChange(DataSnapshot(path.lastOrNull(), value))
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    val key: String? get() = path.lastOrNull()

    fun push() = DatabaseReference(database, path + database.pushKey())

    fun setValue(value: Any?): Task<Void> = database.write(mapOf(path to value))

    // Keys are paths below this reference.
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        database.write(update.entries.associate { (key, value) -> path + FirebaseDatabase.split(key) to value })

    fun removeValue(): Task<Void> = setValue(null)
}

class DataSnapshot(val key: String?, val value: Any?) {
    fun exists() = value != null

    /**
     * Children come in plain string order of their keys here, while Firebase puts keys that parse
     * as 32-bit integers first, in numeric order; so "10" sorts before "9" here but after it in
     * Firebase.
     */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
            ?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}
