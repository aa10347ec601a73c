/*
 * Keeps an in-memory list of Repair records, newest first, and stores it in MMKV as one JSON
 * string under a single key. init loads the stored list once. Each change rewrites the whole list
 * to storage and then calls every registered listener with no arguments, so observers re-read
 * through getAll. Reads never touch storage.
 */
package com.lornera.starwarranty.data.repo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.starwarranty.data.model.Repair
import com.lornera.starwarranty.util.MMKVStore

/**
 * 维修记录仓库。数据持久化到 MMKV。
 */
object RepairRepository {

    private const val KEY = "repairs_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<Repair>()
    private val listeners = mutableListOf<() -> Unit>()
    /**
     * Makes later init calls no-ops, so the stored list is read at most once per process.
     */
    private var initialized = false

    fun init(context: android.content.Context) {
        if (initialized) return
        initialized = true
        load()
    }

    /**
     * Returns a snapshot copy, so callers cannot change the repository's list through it.
     */
    fun getAll(): List<Repair> = list.toList()
    fun findById(id: String): Repair? = list.find { it.id == id }

    fun add(repair: Repair) {
        list.add(0, repair)
        save()
        notifyListeners()
    }

    fun update(repair: Repair) {
        val idx = list.indexOfFirst { it.id == repair.id }
        if (idx >= 0) {
            list[idx] = repair
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        // removeAll drops every record with this id; save and notify run only when at least one
        // was removed.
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
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        if (json.isNotBlank()) {
            try {
                val type = object : TypeToken<List<Repair>>() {}.type
                val loaded: List<Repair> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (e: Exception) {
                // Unreadable stored JSON leaves the repository empty; the bad value stays in MMKV
                // until the next save overwrites it.
                list.clear()
            }
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (e: Exception) {
            // 忽略写盘错误
        }
    }

    private fun notifyListeners() {
        // Iterates a snapshot so a callback can call observe or unobserve without disturbing the
        // loop.
        listeners.toList().forEach { it() }
    }
}
