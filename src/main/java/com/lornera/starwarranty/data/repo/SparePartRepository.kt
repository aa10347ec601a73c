/*
 * Holds SparePart records in memory, newest first, and mirrors them to MMKV as a JSON array under
 * one key. It follows the same pattern as the repair list: load once in init, then on each change
 * serialize the full list and notify listeners. Callers that need one device's parts filter
 * through getByDevice instead of keeping their own index.
 */
package com.lornera.starwarranty.data.repo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.starwarranty.data.model.SparePart
import com.lornera.starwarranty.util.MMKVStore

/**
 * 配件仓库。数据持久化到 MMKV。
 */
object SparePartRepository {

    private const val KEY = "spare_parts_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<SparePart>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: android.content.Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<SparePart> = list.toList()
    /**
     * Keeps the newest-first order; an unknown deviceId gives an empty list.
     */
    fun getByDevice(deviceId: String): List<SparePart> = list.filter { it.deviceId == deviceId }
    fun findById(id: String): SparePart? = list.find { it.id == id }

    fun add(part: SparePart) {
        list.add(0, part)
        save()
        notifyListeners()
    }

    fun update(part: SparePart) {
        // An unknown id is ignored: nothing is saved and no listener is called.
        val idx = list.indexOfFirst { it.id == part.id }
        if (idx >= 0) {
            list[idx] = part
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        // Duplicates are found by equals, so the same callback instance must be passed later to
        // unobserve to remove it.
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<SparePart>>() {}.type
                val loaded: List<SparePart> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (e: Exception) {
                // On a parse failure the repository starts empty rather than keeping partial data.
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            // The whole list is written each time, so storage always holds the full current state,
            // never a diff.
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun notifyListeners() {
        listeners.toList().forEach { it() }
    }
}
