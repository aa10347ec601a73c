/*
 * Holds two editable string pools, rooms and categories, each seeded from an Android string-array
 * resource and stored in MMKV as a JSON list under its own key. init records how many leading
 * entries are defaults, and the index-based remove and isDefault checks depend on that count, so
 * init must run first. Loading categories also migrates older data: a list that starts with the
 * old five-item head gets that head replaced by the current defaults, and data found only under
 * the v1 key is copied to the v2 key. Every change is saved and then sent to listeners.
 */
package com.lornera.starwarranty.data.repo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.starwarranty.R
import com.lornera.starwarranty.util.MMKVStore

/**
 * 标签池仓库：房间标签 + 品类标签。
 * 支持添加、删除（默认项不可删除）。
 * 持久化到 MMKV。
 */
object TagRepository {

    private const val KEY_ROOMS = "tags_rooms_v1"
    /** 品类 v2 键；读不到时回退到旧版 v1 键 */
    private const val KEY_CATS = "tags_categories_xingxiang_v2"

    /** 旧版默认品类 */
    private val legacyDefaultCategories =
        listOf("大家电", "厨电", "清洁护理", "空气水暖", "影音数码", "厨具餐具", "厨房小家电", "影音数码")

    private val gson = Gson()

    private var initialized = false
    private val rooms = mutableListOf<String>()
    private val categories = mutableListOf<String>()
    private val listeners = mutableListOf<() -> Unit>()

    fun init(context: android.content.Context) {
        if (initialized) return
        initialized = true
        val ctx = context.applicationContext
        loadRooms(ctx)
        loadCategories(ctx)
    }

    /** 返回可用房间清单（落盘 / 默认 + 用户自定义）。 */
    fun getRooms(): List<String> = rooms.toList()
    /** 返回可用品类清单。 */
    fun getCategories(): List<String> = categories.toList()

    /** 指定下标是否为默认房间（默认项不可删除）。 */
    fun isDefaultRoom(index: Int): Boolean = index in 0 until defaultRoomCount
    /** 指定下标是否为默认品类（默认项不可删除）。 */
    fun isDefaultCategory(index: Int): Boolean = index in 0 until defaultCategoryCount

    /** 默认房间 / 品类数量，取自资源数组大小。 */
    private var defaultRoomCount = 0
    /**
     * Both counts stay 0 until init runs, so before then no index counts as a default.
     */
    private var defaultCategoryCount = 0

    /** 添加房间；为空、超过 12 字或已存在时返回 false。 */
    fun addRoom(name: String): Boolean = addTo(rooms, name, KEY_ROOMS)
    /** 添加品类；为空、超过 12 字或已存在时返回 false。 */
    fun addCategory(name: String): Boolean = addTo(categories, name, KEY_CATS)

    /** 删除房间；默认项不可删除。 */
    fun removeRoom(index: Int): Boolean {
        // Defaults are taken to fill the first slots: with 3 default rooms, index 2 is protected
        // and index 3 can be removed.
        if (index !in rooms.indices || isDefaultRoom(index)) return false
        rooms.removeAt(index)
        saveList(KEY_ROOMS, rooms)
        notifyListeners()
        return true
    }

    /** 删除品类；默认品类不可删除。 */
    fun removeCategory(index: Int): Boolean {
        if (index !in categories.indices || isDefaultCategory(index)) return false
        categories.removeAt(index)
        saveList(KEY_CATS, categories)
        notifyListeners()
        return true
    }

    fun observe(callback: () -> Unit) {
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    /** 重置为默认标签。 */
    fun resetToDefaults(context: android.content.Context) {
        // Custom entries are discarded; the default counts need no update because they come from
        // the same arrays.
        rooms.clear(); rooms.addAll(defaults(context, R.array.default_rooms))
        categories.clear(); categories.addAll(defaults(context, R.array.default_categories))
        saveList(KEY_ROOMS, rooms)
        saveList(KEY_CATS, categories)
        notifyListeners()
    }

    private fun loadRooms(context: android.content.Context) {
        val saved = loadList(KEY_ROOMS)
        if (saved != null) {
            rooms.clear(); rooms.addAll(saved)
        } else {
            rooms.clear(); rooms.addAll(defaults(context, R.array.default_rooms))
            saveList(KEY_ROOMS, rooms)
        }
        // 默认房间数用当前默认规范值数量记录
        defaultRoomCount = defaults(context, R.array.default_rooms).size
    }

    private fun loadCategories(context: android.content.Context) {
        val defaultList = defaults(context, R.array.default_categories)
        // v2 为空时读旧版 v1（未改名前）
        var saved = loadList(KEY_CATS)
        // This fallback runs only when v2 is missing, blank or unreadable; the v1 key is never
        // written or cleared here.
        if (saved == null) saved = loadList("tags_categories_v1")
        if (saved != null) {
            categories.clear()
            val migrated = migrateLegacyCategoriesIfNeeded(saved, defaultList)
            categories.addAll(migrated)
            // List equality compares content, so if migration leaves the items unchanged, this
            // write is skipped.
            if (migrated != saved) {
                // 内容已对齐新版默认，写入 v2 键
                saveList(KEY_CATS, categories)
            } else if (MMKVStore.getString(KEY_CATS, "").isBlank()) {
                // 仅从旧键（如 v1）读出，尚未写入 v2
                saveList(KEY_CATS, categories)
            }
        } else {
            categories.clear(); categories.addAll(defaultList)
            saveList(KEY_CATS, categories)
        }
        defaultCategoryCount = defaultList.size
    }

    /**
     * 把「大家电…影音数码」这段与旧版默认顺序一致的标签替换为当前 R.array.default_categories，
     * 其后的自定义标签保留。
     */
    private fun migrateLegacyCategoriesIfNeeded(
        saved: List<String>,
        newDefaults: List<String>
    ): List<String> {
        // A list that already equals the current defaults is returned unchanged.
        if (saved == newDefaults) return saved
        val legacyHead = listOf("大家电", "厨电", "清洁护理", "空气水暖", "影音数码")
        // Example: stored [大家电, 厨电, 清洁护理, 空气水暖, 影音数码, C] becomes the current defaults followed by
        // [C].
        if (saved.size >= legacyHead.size && saved.take(legacyHead.size) == legacyHead) {
            val tail = saved.drop(legacyHead.size)
            return newDefaults + tail
        }
        // 整段旧默认数组：比较前 5 项
        if (saved.size >= legacyDefaultCategories.size &&
            saved.take(legacyHead.size) == legacyDefaultCategories.take(legacyHead.size)
        ) {
            val tail = saved.drop(legacyHead.size)
            return newDefaults + tail
        }
        return saved
    }

    private fun defaults(context: android.content.Context, resId: Int): List<String> =
        context.resources.getStringArray(resId).toList()

    private fun addTo(target: MutableList<String>, name: String, key: String): Boolean {
        val n = name.trim()
        // The length is checked after trimming: "  abc  " is stored as "abc", and a 13-character
        // name is rejected.
        if (n.isEmpty() || n.length > 12) return false
        // The duplicate check uses exact, case-sensitive equality on the trimmed name.
        if (target.any { it == n }) return false
        target.add(n)
        saveList(key, target)
        notifyListeners()
        return true
    }

    private fun loadList(key: String): List<String>? {
        val json = MMKVStore.getString(key, "")
        // null means nothing usable is stored, and callers then fall back to the v1 key or to the
        // defaults; parse errors give null too.
        if (json.isBlank()) return null
        return try {
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } catch (_: Exception) {
            null
        }
    }

    private fun saveList(key: String, list: List<String>) {
        // Write errors are swallowed, so the in-memory list can be ahead of storage until a later
        // save succeeds.
        try { MMKVStore.putString(key, gson.toJson(list)) } catch (_: Exception) {}
    }

    private fun notifyListeners() {
        // Iterates a copy so listeners can unregister while being notified.
        listeners.toList().forEach { it() }
    }
}
