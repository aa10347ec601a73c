package com.lornera.starwarranty

import android.app.Application
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.MemoRepository
import com.lornera.starwarranty.data.repo.PhotoRepository
import com.lornera.starwarranty.data.repo.RepairRepository
import com.lornera.starwarranty.data.repo.SparePartRepository
import com.lornera.starwarranty.data.repo.TagRepository
import com.lornera.starwarranty.util.MMKVStore

/** 应用入口：先初始化存储，再加载各仓库，之后各页面才读取数据。 */
class StarWarrantyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
        DeviceRepository.init(this)
        MemoRepository.init(this)
        PhotoRepository.init(this)
        RepairRepository.init(this)
        SparePartRepository.init(this)
        TagRepository.init(this)
    }
}
