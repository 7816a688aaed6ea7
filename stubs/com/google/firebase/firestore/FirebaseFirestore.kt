// Stand-in for Cloud Firestore: an in-memory store of documents per process that does the batch
// writes and the queries for real. Tasks come back completed; while a test has it refuse writes,
// a batch's Task fails and nothing is written.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date
import java.util.UUID

/**
 * Queries pick the stored documents whose parent path matches, then filter, order and limit them,
 * while batches write into the same map under one lock.
 */
class FirebaseFirestore private constructor() {
    // Document data by the document's full path.
    internal val documents = LinkedHashMap<String, Map<String, Any?>>()

    // Only a test's own call sets it: the server can't be reached.
    internal var refusing = false

    fun collection(path: String) = CollectionReference(this, path)

    fun runBatch(function: WriteBatch.Function): Task<Void> {
        val batch = WriteBatch(this)
        function.apply(batch)
        return batch.commit()
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val order: String? = null,
    private val max: Long = Long.MAX_VALUE
) {
    fun orderBy(field: String) = Query(firestore, path, filters, field, max)

    fun whereLessThan(field: String, value: Any) =
        Query(firestore, path, filters + { data -> (compare(data[field], value) ?: 0) < 0 }, order, max)

    fun limit(limit: Long) = Query(firestore, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> {
        // Firestore leaves out documents that lack the orderBy field. Here a missing field, or one
        // of a different type, compares as equal, so the document stays in the result.
        val found = synchronized(firestore.documents) { firestore.documents.toList() }
            .filter { (documentPath, data) -> documentPath.substringBeforeLast('/') == path && filters.all { it(data) } }
            .let { list -> order?.let { field -> list.sortedWith { a, b -> compare(a.second[field], b.second[field]) ?: 0 } } ?: list }
            .take(minOf(max, Int.MAX_VALUE.toLong()).toInt())
            .map { (documentPath, data) -> QueryDocumentSnapshot(DocumentReference(firestore, documentPath), data) }
        return Tasks.forResult(QuerySnapshot(found))
    }

    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Date && b is Date -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        else -> null
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Pair<String, Map<String, Any?>?>>()

    fun set(document: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes.add(document.path to HashMap(data))
        return this
    }

    fun delete(document: DocumentReference): WriteBatch {
        writes.add(document.path to null)
        return this
    }

    // Every write lands together; a server timestamp becomes the time of the write.
    internal fun commit(): Task<Void> {
        if (firestore.refusing) return Tasks.forException(IllegalStateException("UNAVAILABLE"))
        val now = Date()
        synchronized(firestore.documents) {
            for ((path, data) in writes) {
                if (data == null) firestore.documents.remove(path)
                else firestore.documents[path] = data.mapValues { (_, value) -> if (value is FieldValue) now else value }
            }
        }
        return Tasks.forResult(null)
    }

    fun interface Function {
        fun apply(batch: WriteBatch)
    }
}

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp() = FieldValue()
    }
}

class QuerySnapshot internal constructor(private val found: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    fun size() = found.size

    override fun iterator() = found.iterator()
}

class QueryDocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>)
