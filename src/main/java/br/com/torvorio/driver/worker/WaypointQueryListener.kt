package br.com.torvorio.driver.worker

import androidx.work.ListenableWorker.Result
import br.com.torvorio.driver.NotificationHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CancellableContinuation

/**
 * Listener que processa o resultado da query e monta a escrita multi-path.
 */
class WaypointQueryListener(
    private val database: FirebaseDatabase,
    private val lat: Double,
    private val lng: Double,
    private val timestamp: Long,
    private val cont: CancellableContinuation<Result>
) : ValueEventListener {

    /**
     * A refused or failed query ends the worker as failure.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        NotificationHelper.resumeIfActive(cont, Result.failure())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val updates = HashMap<String, Any>()

        if (dataSnapshot.exists()) {
            for (child in dataSnapshot.children) {
                if (child.exists()) {
                    val travelKey = child.key!!
                    // push() only generates a unique, time-ordered key on the client; nothing is
                    // written at the root.
                    val waypointsKey = database
                        .reference // referencia para a raiz do Realtime DB
                        .push() // referencia para o node dentro da árvore
                        .key // push key no database realtime
                    // Multi-path update usando HashMap<String, Any>
                    updates["$travelKey/address/waypoints/$waypointsKey/lat"] = lat
                    // Paths are relative to travels. For example, travel T1 with push key K
                    // gives T1/address/waypoints/K/lat, /lng and /timestamp.
                    updates["$travelKey/address/waypoints/$waypointsKey/lng"] = lng
                    updates["$travelKey/address/waypoints/$waypointsKey/timestamp"] = timestamp
                }
            }
        }

        if (updates.isNotEmpty()) {
            // Every matching travel gets its waypoint in one atomic updateChildren call, so either
            // all paths are written or none.
            database.getReference("travels").updateChildren(updates).addOnCompleteListener(WaypointCompleteListener(cont))
        } else {
            // Nada para atualizar: consideramos sucesso.
            NotificationHelper.resumeIfActive(cont, Result.success())
        }
    }
}
