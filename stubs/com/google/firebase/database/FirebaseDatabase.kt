/*
 * Stand-in for the Firebase Realtime Database: a small working database server kept in memory and
 * shared by the whole process. The tree holds maps of children and leaf values (Long, Double,
 * String, Boolean) and is never changed in place, so a snapshot keeps what it saw. Value listeners
 * get a first snapshot when added and a new one after every write at, above or below their path,
 * always on the main looper.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private var raiz: Any? = null
    private val escuchas = LinkedHashMap<ValueEventListener, List<String>>()
    private val principal = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, partir(path))

    internal fun leer(ruta: List<String>): DataSnapshot {
        // The server's clock is this process's clock, so the offset is 0.
        if (ruta == listOf(".info", "serverTimeOffset")) return DataSnapshot(ruta.last(), 0L)
        var nodo = raiz
        for (k in ruta) nodo = (nodo as? Map<*, *>)?.get(k)
        return DataSnapshot(ruta.lastOrNull(), nodo)
    }

    /** Writes each value at its path, then tells the listeners that the writes touch. */
    @Synchronized
    internal fun escribir(cambios: Map<List<String>, Any?>): Task<Void> {
        val ahora = System.currentTimeMillis()
        for ((ruta, valor) in cambios) raiz = poner(raiz, ruta, normalizar(valor, ahora))
        for ((escucha, ruta) in escuchas) {
            if (cambios.keys.any { esPrefijo(it, ruta) || esPrefijo(ruta, it) }) avisar(escucha, ruta)
        }
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    internal fun escuchar(escucha: ValueEventListener, ruta: List<String>) {
        escuchas[escucha] = ruta
        avisar(escucha, ruta)
    }

    internal fun dejar(escucha: ValueEventListener) { escuchas.remove(escucha) }

    private fun avisar(escucha: ValueEventListener, ruta: List<String>) {
        val s = leer(ruta)
        principal.post { if (escuchas[escucha] == ruta) escucha.onDataChange(s) }
    }

    private fun poner(nodo: Any?, ruta: List<String>, valor: Any?): Any? {
        if (ruta.isEmpty()) return valor
        val hijos = TreeMap<String, Any>()
        (nodo as? Map<*, *>)?.forEach { (k, v) -> hijos[k as String] = v!! }
        val nuevo = poner(hijos[ruta[0]], ruta.drop(1), valor)
        if (nuevo == null) hijos.remove(ruta[0]) else hijos[ruta[0]] = nuevo
        return hijos.takeIf { it.isNotEmpty() }
    }

    /** Maps become child nodes, nulls and empty maps vanish, numbers become Long or Double. */
    private fun normalizar(valor: Any?, ahora: Long): Any? = when (valor) {
        null -> null
        ServerValue.TIMESTAMP -> ahora
        is Map<*, *> -> TreeMap<String, Any>().apply {
            valor.forEach { (k, v) -> normalizar(v, ahora)?.let { put(k.toString(), it) } }
        }.takeIf { it.isNotEmpty() }
        is Int, is Short, is Byte -> (valor as Number).toLong()
        is Float -> valor.toDouble()
        is Long, is Double, is String, is Boolean -> valor
        else -> throw IllegalArgumentException("No se puede guardar ${valor.javaClass.name}")
    }

    private fun esPrefijo(a: List<String>, b: List<String>) = b.size >= a.size && b.subList(0, a.size) == a

    companion object {
        private val bases = HashMap<String, FirebaseDatabase>()

        @JvmStatic @Synchronized
        fun getInstance(url: String): FirebaseDatabase = bases.getOrPut(url) { FirebaseDatabase() }

        internal fun partir(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(private val bd: FirebaseDatabase, private val ruta: List<String>) {

    fun child(path: String) = DatabaseReference(bd, ruta + FirebaseDatabase.partir(path))

    fun setValue(value: Any?): Task<Void> = bd.escribir(mapOf(ruta to value))

    /** Each key is a slash path below this node; only those leaves change. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        bd.escribir(update.entries.associate { (k, v) -> ruta + FirebaseDatabase.partir(k) to v })

    fun removeValue(): Task<Void> = setValue(null)

    fun get(): Task<DataSnapshot> = TaskCompletionSource<DataSnapshot>().apply { setResult(bd.leer(ruta)) }.task

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener =
        listener.also { bd.escuchar(it, ruta) }

    fun removeEventListener(listener: ValueEventListener) = bd.dejar(listener)
}

class DataSnapshot internal constructor(val key: String?, private val valor: Any?) {

    fun exists() = valor != null

    fun child(path: String): DataSnapshot {
        var s = this
        for (k in FirebaseDatabase.partir(path)) s = DataSnapshot(k, (s.valor as? Map<*, *>)?.get(k))
        return s
    }

    fun hasChild(path: String) = child(path).exists()

    val childrenCount: Long get() = (valor as? Map<*, *>)?.size?.toLong() ?: 0L

    val children: Iterable<DataSnapshot>
        get() = (valor as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    /** Numbers convert between Long, Int and Double as they are asked for. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(valueType: Class<T>): T? = when (valueType.kotlin.javaObjectType) {
        java.lang.Long::class.java -> (valor as? Number)?.toLong()
        java.lang.Integer::class.java -> (valor as? Number)?.toInt()
        java.lang.Double::class.java -> (valor as? Number)?.toDouble()
        else -> valor?.takeIf { valueType.kotlin.javaObjectType.isInstance(it) }
    } as T?
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

object ServerValue {
    /** Put in place of the server's time in ms when it is written. */
    @JvmField val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
