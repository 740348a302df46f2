package p1

import android.content.Intent
import android.os.Bundle
import java.io.Serializable
import kotlin.reflect.KClass

/** The extra under [key] when it is a [cls], else null (also when another type is stored there). */
@Suppress("DEPRECATION")
fun <T : Serializable> Intent.getIntentExtra(key: String, cls: KClass<T>): T? =
    getSerializableExtra(key)?.let { if (cls.java.isInstance(it)) cls.java.cast(it) else null }

/**
 * Like getIntentExtra, a value of another type gives null rather than a ClassCastException.
 */
@Suppress("DEPRECATION")
fun <T : Serializable> Bundle.getSavedExtra(key: String, cls: KClass<T>): T? =
    getSerializable(key)?.let { if (cls.java.isInstance(it)) cls.java.cast(it) else null }
