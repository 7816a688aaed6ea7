package callback

class Callbacks {
    // How TravelStore reports the outcome of each call.
    interface ResultCallback {
        fun onResult(result: Any?)
        fun onError(code: String, message: String?, details: Any?)
    }
}
