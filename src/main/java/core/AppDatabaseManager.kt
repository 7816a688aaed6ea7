package core

object AppDatabaseManager {
    private val sessionStore = SessionStore()

    fun getSessionStore() = sessionStore

    // The unique of the last push handled by this process, so a repeated delivery is dropped.
    class SessionStore {
        var lastUnique: String = ""
            private set

        fun saveUnique(unique: String?) {
            lastUnique = unique ?: ""
        }
    }
}
