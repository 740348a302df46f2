package com.norneno.domain.utility

import android.content.Context
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import com.norneno.domain.App

object DomainUtils {

    /**
     * The long version code is cut to an Int, keeping its low 32 bits.
     */
    fun getCurrentAppVersionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()

    /** The device's id (Android's ANDROID_ID), by which the server tells devices apart. */
    fun getUUIDDevice(): String =
        Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
