package connectivity

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TencentBootstrap

/** Keeps the realtime (IM) connection of the signed-in user up; refresh() re-checks it. */
interface ConnectivityMonitor {
    fun refresh(callback: (ApiResult<TencentBootstrap>) -> Unit)
}
