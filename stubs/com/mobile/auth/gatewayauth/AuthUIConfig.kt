// Stand-in for the carrier one-click sign-in SDK (com.mobile.auth.gatewayauth): how the sign-in
// page looks and where its agreement links go. The stand-in page uses the texts, colours, offsets
// and links; the other values are kept as given.
package com.mobile.auth.gatewayauth

import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Holds the sign-in page settings given through Builder, as a plain value holder. Each setter only
 * stores its argument and returns the same Builder, so calls chain, and no value is checked or
 * clamped. create() copies every Builder value into a read-only field of the new config, so later
 * setter calls leave that config unchanged. The privacyConectTexts array is an exception: it is
 * assigned by reference, so it stays shared with the caller. A value never set keeps its Builder
 * default: 0, false, an empty string or array, or null.
 */
class AuthUIConfig private constructor(b: Builder) {
    val pageBackgroundDrawable: Drawable? = b.pageBackgroundDrawable
    val statusBarColor: Int = b.statusBarColor
    val bottomNavColor: Int = b.bottomNavColor
    val statusBarUIFlag: Int = b.statusBarUIFlag
    val lightColor: Boolean = b.lightColor
    val navHidden: Boolean = b.navHidden
    val logoHidden: Boolean = b.logoHidden
    val numberColor: Int = b.numberColor
    val numberSizeDp: Int = b.numberSizeDp
    val numberTypeface: Typeface? = b.numberTypeface
    val numFieldOffsetYB: Int = b.numFieldOffsetYB
    val sloganText: String = b.sloganText
    val sloganTextColor: Int = b.sloganTextColor
    val sloganTextSizeDp: Int = b.sloganTextSizeDp
    val sloganOffsetYB: Int = b.sloganOffsetYB
    val logBtnText: String = b.logBtnText
    val logBtnTextColor: Int = b.logBtnTextColor
    val logBtnTextSizeDp: Int = b.logBtnTextSizeDp
    val logBtnTypeface: Typeface? = b.logBtnTypeface
    val logBtnHeight: Int = b.logBtnHeight
    val logBtnMarginLeftAndRight: Int = b.logBtnMarginLeftAndRight
    val logBtnOffsetYB: Int = b.logBtnOffsetYB
    val logBtnBackgroundDrawable: Drawable? = b.logBtnBackgroundDrawable
    val switchAccHidden: Boolean = b.switchAccHidden
    val privacyBefore: String = b.privacyBefore
    val privacyEnd: String = b.privacyEnd
    val privacyConectTexts: Array<String> = b.privacyConectTexts
    val privacyOperatorColor: Int = b.privacyOperatorColor
    val vendorPrivacyPrefix: String = b.vendorPrivacyPrefix
    val vendorPrivacySuffix: String = b.vendorPrivacySuffix
    val privacyTextSizeDp: Int = b.privacyTextSizeDp
    val privacyOffsetYB: Int = b.privacyOffsetYB
    val privacyMargin: Int = b.privacyMargin
    val protocolGravity: Int = b.protocolGravity
    val checkboxHidden: Boolean = b.checkboxHidden
    val checkBoxWidth: Int = b.checkBoxWidth
    val checkBoxHeight: Int = b.checkBoxHeight
    val uncheckedImgDrawable: Drawable? = b.uncheckedImgDrawable
    val checkedImgDrawable: Drawable? = b.checkedImgDrawable
    val privacyState: Boolean = b.privacyState
    val logBtnToastHidden: Boolean = b.logBtnToastHidden
    val privacyAlertIsNeedShow: Boolean = b.privacyAlertIsNeedShow
    val protocolAction: String? = b.protocolAction
    val packageName: String? = b.packageName
    val screenOrientation: Int = b.screenOrientation
    val appPrivacyOne: Pair<String, String>? = b.appPrivacyOne
    val appPrivacyTwo: Pair<String, String>? = b.appPrivacyTwo
    val appPrivacyBaseColor: Int = b.appPrivacyBaseColor
    val appPrivacyColor: Int = b.appPrivacyColor

    class Builder {
        internal var pageBackgroundDrawable: Drawable? = null
        internal var statusBarColor: Int = 0
        internal var bottomNavColor: Int = 0
        internal var statusBarUIFlag: Int = 0
        internal var lightColor: Boolean = false
        internal var navHidden: Boolean = false
        internal var logoHidden: Boolean = false
        internal var numberColor: Int = 0
        internal var numberSizeDp: Int = 0
        internal var numberTypeface: Typeface? = null
        internal var numFieldOffsetYB: Int = 0
        internal var sloganText: String = ""
        internal var sloganTextColor: Int = 0
        internal var sloganTextSizeDp: Int = 0
        internal var sloganOffsetYB: Int = 0
        internal var logBtnText: String = ""
        internal var logBtnTextColor: Int = 0
        internal var logBtnTextSizeDp: Int = 0
        internal var logBtnTypeface: Typeface? = null
        internal var logBtnHeight: Int = 0
        internal var logBtnMarginLeftAndRight: Int = 0
        internal var logBtnOffsetYB: Int = 0
        internal var logBtnBackgroundDrawable: Drawable? = null
        internal var switchAccHidden: Boolean = false
        internal var privacyBefore: String = ""
        internal var privacyEnd: String = ""
        internal var privacyConectTexts: Array<String> = emptyArray()
        internal var privacyOperatorColor: Int = 0
        internal var vendorPrivacyPrefix: String = ""
        internal var vendorPrivacySuffix: String = ""
        internal var privacyTextSizeDp: Int = 0
        internal var privacyOffsetYB: Int = 0
        internal var privacyMargin: Int = 0
        internal var protocolGravity: Int = 0
        internal var checkboxHidden: Boolean = false
        internal var checkBoxWidth: Int = 0
        internal var checkBoxHeight: Int = 0
        internal var uncheckedImgDrawable: Drawable? = null
        internal var checkedImgDrawable: Drawable? = null
        internal var privacyState: Boolean = false
        internal var logBtnToastHidden: Boolean = false
        internal var privacyAlertIsNeedShow: Boolean = false
        internal var protocolAction: String? = null
        internal var packageName: String? = null
        internal var screenOrientation: Int = 0
        internal var appPrivacyOne: Pair<String, String>? = null
        internal var appPrivacyTwo: Pair<String, String>? = null
        internal var appPrivacyBaseColor = 0
        internal var appPrivacyColor = 0

        fun setPageBackgroundDrawable(value: Drawable?): Builder = apply { pageBackgroundDrawable = value }
        fun setStatusBarColor(value: Int): Builder = apply { statusBarColor = value }
        fun setBottomNavColor(value: Int): Builder = apply { bottomNavColor = value }
        fun setStatusBarUIFlag(value: Int): Builder = apply { statusBarUIFlag = value }
        fun setLightColor(value: Boolean): Builder = apply { lightColor = value }
        fun setNavHidden(value: Boolean): Builder = apply { navHidden = value }
        fun setLogoHidden(value: Boolean): Builder = apply { logoHidden = value }
        fun setNumberColor(value: Int): Builder = apply { numberColor = value }
        fun setNumberSizeDp(value: Int): Builder = apply { numberSizeDp = value }
        fun setNumberTypeface(value: Typeface?): Builder = apply { numberTypeface = value }
        fun setNumFieldOffsetY_B(value: Int): Builder = apply { numFieldOffsetYB = value }
        fun setSloganText(value: String): Builder = apply { sloganText = value }
        fun setSloganTextColor(value: Int): Builder = apply { sloganTextColor = value }
        fun setSloganTextSizeDp(value: Int): Builder = apply { sloganTextSizeDp = value }
        fun setSloganOffsetY_B(value: Int): Builder = apply { sloganOffsetYB = value }
        fun setLogBtnText(value: String): Builder = apply { logBtnText = value }
        fun setLogBtnTextColor(value: Int): Builder = apply { logBtnTextColor = value }
        fun setLogBtnTextSizeDp(value: Int): Builder = apply { logBtnTextSizeDp = value }
        fun setLogBtnTypeface(value: Typeface?): Builder = apply { logBtnTypeface = value }
        fun setLogBtnHeight(value: Int): Builder = apply { logBtnHeight = value }
        fun setLogBtnMarginLeftAndRight(value: Int): Builder = apply { logBtnMarginLeftAndRight = value }
        fun setLogBtnOffsetY_B(value: Int): Builder = apply { logBtnOffsetYB = value }
        fun setLogBtnBackgroundDrawable(value: Drawable?): Builder = apply { logBtnBackgroundDrawable = value }
        fun setSwitchAccHidden(value: Boolean): Builder = apply { switchAccHidden = value }
        fun setPrivacyBefore(value: String): Builder = apply { privacyBefore = value }
        fun setPrivacyEnd(value: String): Builder = apply { privacyEnd = value }
        fun setPrivacyConectTexts(value: Array<String>): Builder = apply { privacyConectTexts = value }
        fun setPrivacyOperatorColor(value: Int): Builder = apply { privacyOperatorColor = value }
        fun setVendorPrivacyPrefix(value: String): Builder = apply { vendorPrivacyPrefix = value }
        fun setVendorPrivacySuffix(value: String): Builder = apply { vendorPrivacySuffix = value }
        fun setPrivacyTextSizeDp(value: Int): Builder = apply { privacyTextSizeDp = value }
        fun setPrivacyOffsetY_B(value: Int): Builder = apply { privacyOffsetYB = value }
        fun setPrivacyMargin(value: Int): Builder = apply { privacyMargin = value }
        fun setProtocolGravity(value: Int): Builder = apply { protocolGravity = value }
        fun setCheckboxHidden(value: Boolean): Builder = apply { checkboxHidden = value }
        fun setCheckBoxWidth(value: Int): Builder = apply { checkBoxWidth = value }
        fun setCheckBoxHeight(value: Int): Builder = apply { checkBoxHeight = value }
        fun setUncheckedImgDrawable(value: Drawable?): Builder = apply { uncheckedImgDrawable = value }
        fun setCheckedImgDrawable(value: Drawable?): Builder = apply { checkedImgDrawable = value }
        fun setPrivacyState(value: Boolean): Builder = apply { privacyState = value }
        fun setLogBtnToastHidden(value: Boolean): Builder = apply { logBtnToastHidden = value }
        fun setPrivacyAlertIsNeedShow(value: Boolean): Builder = apply { privacyAlertIsNeedShow = value }
        fun setProtocolAction(value: String?): Builder = apply { protocolAction = value }
        fun setPackageName(value: String?): Builder = apply { packageName = value }
        fun setScreenOrientation(value: Int): Builder = apply { screenOrientation = value }
        fun setAppPrivacyOne(name: String, url: String): Builder = apply { appPrivacyOne = name to url }
        fun setAppPrivacyTwo(name: String, url: String): Builder = apply { appPrivacyTwo = name to url }
        fun setAppPrivacyColor(baseColor: Int, color: Int): Builder = apply { appPrivacyBaseColor = baseColor; appPrivacyColor = color }
        fun create(): AuthUIConfig = AuthUIConfig(this)
    }
}
