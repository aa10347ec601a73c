package com.lornera.starwarranty.data.repo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.starwarranty.data.model.PhotoAttachment
import com.lornera.starwarranty.util.MMKVStore

/**
 * 照片凭证仓库（只存文件路径，图片本身在 files 目录）。数据持久化到 MMKV。
 */
object PhotoRepository {

    private const val KEY = "photos_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<PhotoAttachment>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: android.content.Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getByDevice(deviceId: String): List<PhotoAttachment> = list.filter { it.deviceId == deviceId }

    fun add(photo: PhotoAttachment) {
        // Newest first.
        list.add(0, photo)
        save()
        notifyListeners()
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
                val type = object : TypeToken<List<PhotoAttachment>>() {}.type
                val loaded: List<PhotoAttachment> = gson.fromJson(json, type)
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
