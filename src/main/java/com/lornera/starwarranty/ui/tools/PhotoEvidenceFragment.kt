/*
 * Lets the user pick a device and an evidence type, takes a preview photo with the system camera,
 * writes it as a JPEG in app-private storage and records it as an attachment. onViewCreated loads
 * the device list once and fills both spinners. The take-photo button launches the camera only
 * when that list is non-empty. The camera callback then calls savePhoto, which reads both
 * spinners' current positions, so each spinner must keep the same order as the list it indexes.
 */
package com.lornera.starwarranty.ui.tools

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.lornera.starwarranty.R
import com.lornera.starwarranty.data.model.Device
import com.lornera.starwarranty.data.model.PhotoAttachment
import com.lornera.starwarranty.data.repo.DeviceRepository
import com.lornera.starwarranty.data.repo.PhotoRepository
import java.io.File

/**
 * 拍照凭证工具：选设备、选类型，调用系统相机拍一张，存为 JPEG 并记入 [PhotoRepository]。
 */
class PhotoEvidenceFragment : Fragment() {

    /** 与详情页凭证标签对应的类型代码，顺序同 R.array.photo_type_labels。 */
    private val typeCodes = listOf("invoice", "warranty", "nameplate", "other")

    /**
     * Snapshot taken in onViewCreated, in the same order as the device spinner's rows, so
     * savePhoto can index it by the selected position.
     */
    private var devices: List<Device> = emptyList()
    private lateinit var spDevice: Spinner
    private lateinit var spType: Spinner

    // 相机取消时返回 null，不保存任何内容
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) savePhoto(bitmap)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photo_evidence, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read only here, so devices added while this view exists appear only after the view is
        // created again.
        devices = DeviceRepository.getAll()
        spDevice = view.findViewById(R.id.sp_device)
        spType = view.findViewById(R.id.sp_type)
        spDevice.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, devices.map { it.name })
        // Label positions index typeCodes directly, so the resource array must list the same four
        // types in the same order.
        spType.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.photo_type_labels)
        )
        view.findViewById<TextView>(R.id.btn_back).setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<TextView>(R.id.btn_take_photo).setOnClickListener {
            // With no devices the spinner has no valid selection, and the lookup in savePhoto
            // would fail, so the camera is not started.
            if (devices.isEmpty()) {
                Toast.makeText(requireContext(), R.string.toast_add_device_first, Toast.LENGTH_SHORT).show()
            } else {
                // TakePicturePreview takes no input and returns a Bitmap in memory rather than
                // writing a full-size file.
                takePicture.launch(null)
            }
        }
    }

    private fun savePhoto(bitmap: Bitmap) {
        // Built before the file so its id can name the file; the path is filled in afterwards with
        // copy.
        val photo = PhotoAttachment(
            deviceId = devices[spDevice.selectedItemPosition].id,
            type = typeCodes[spType.selectedItemPosition]
        )
        val file = File(requireContext().filesDir, "evidence_${photo.id}.jpg")
        // Quality is 90 out of 100; use closes the stream even if compress throws, and in that
        // case no record is added.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        PhotoRepository.add(photo.copy(path = file.absolutePath))
        // Leaves the screen only after the record is stored.
        parentFragmentManager.popBackStack()
    }
}
