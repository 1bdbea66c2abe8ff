package com.obdavio.qinghuan.main

import android.widget.TextView
import app.ui.binding.ListItemBinding

// The second line of the call return bar of activity_main (callReturnTitle), which MainActivity
// passes to ListItemBinding as subtitleView and writes the call state into.
internal val ListItemBinding.statusView: TextView get() = subtitleView
