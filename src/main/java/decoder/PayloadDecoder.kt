package decoder

import android.util.Base64
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

// A travel pushed inline: Base64 of its JSON, whole numbers read as Long and decimals as Double.
class PayloadDecoder {
    fun decode(base64: String): Any? {
        val json = String(Base64.decode(base64, Base64.DEFAULT), Charsets.UTF_8)
        return GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
            .fromJson(json, Any::class.java)
    }
}
