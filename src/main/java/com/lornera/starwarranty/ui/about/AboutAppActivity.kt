package com.lornera.starwarranty.ui.about

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starwarranty.R

/** 关于本应用：名称、版本号、返回。 */
class AboutAppActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context): Intent = Intent(context, AboutAppActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.tv_about_app_name).text = getString(R.string.app_name)
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0"
        }
        findViewById<TextView>(R.id.tv_about_version).text = getString(R.string.settings_about_version_fmt, version)
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
    }
}
