package com.lornera.starwarranty.data.repo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.starwarranty.data.model.MemoNote
import com.lornera.starwarranty.util.MMKVStore

/**
 * 备忘仓库（全局备忘 + 设备备忘）。数据持久化到 MMKV。
 */
object MemoRepository {

    private const val KEY = "memos_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<MemoNote>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: android.content.Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<MemoNote> = list.toList()
    fun getByDevice(deviceId: String): List<MemoNote> = list.filter { it.deviceId == deviceId }

    fun add(memo: MemoNote) {
        // Newest first.
        list.add(0, memo)
        save()
        notifyListeners()
    }

    fun update(memo: MemoNote) {
        val idx = list.indexOfFirst { it.id == memo.id }
        if (idx >= 0) {
            list[idx] = memo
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
                val type = object : TypeToken<List<MemoNote>>() {}.type
                val loaded: List<MemoNote> = gson.fromJson(json, type)
                list.clear()
                list.addAll(loaded)
            } catch (e: Exception) {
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
        listeners.toList().forEach { it() }
    }
}
