package com.obdavio.qinghuan.media

import app.util3.AppUtils

/** The app's image-loading module; it does not read modules from the manifest. */
abstract class QinghuanGlideModule : AppUtils()
