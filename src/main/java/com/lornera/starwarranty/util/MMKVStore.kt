/*
 * Holds one process-wide MMKV instance for string reads and writes. init must run before any other
 * call, because kv is lateinit and stays unset until then.
 */
package com.lornera.starwarranty.util

import android.content.Context
import com.tencent.mmkv.MMKV

/**
 * MMKV 的薄封装：仓库只存取 JSON 字符串。
 */
object MMKVStore {

    private lateinit var kv: MMKV

    fun init(context: Context) {
        MMKV.initialize(context)
        kv = MMKV.defaultMMKV()
    }

    /**
     * Returns default both when the key is absent and when decodeString yields null.
     */
    fun getString(key: String, default: String): String = kv.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }
}
