/*
 * Gives a tab page its full-page background and fills a promo block, found by id under root, with
 * an image, title and subtitle. The promo view must contain iv_promo_image, tv_promo_title and
 * tv_promo_subtitle, or the lookups return null and the calls throw.
 */
package com.lornera.starwarranty.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lornera.starwarranty.R

/**
 * 标签页沉浸式装饰：整页背景 + 顶部宣传块（图片、标题、副标题）。
 */
object TabDecorBinding {

    fun bindTabImmersive(
        fragment: Fragment,
        root: View,
        backgroundRes: Int,
        promoViewId: Int,
        promoImageRes: Int,
        titleRes: Int,
        subtitleRes: Int
    ) {
        root.setBackgroundResource(backgroundRes)
        val promo = root.findViewById<View>(promoViewId)
        promo.findViewById<ImageView>(R.id.iv_promo_image).setImageResource(promoImageRes)
        // Strings are resolved through the fragment, so it must be attached when this runs.
        promo.findViewById<TextView>(R.id.tv_promo_title).text = fragment.getString(titleRes)
        promo.findViewById<TextView>(R.id.tv_promo_subtitle).text = fragment.getString(subtitleRes)
    }
}
