package core

import android.app.Application

/** The running Application, set once by it when the process starts. */
object AppHolder {
    @JvmStatic
    lateinit var application: Application
}
