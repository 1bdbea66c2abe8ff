/*
 * Runs storage cleanup for StorageManagementActivity. Actions 2 to 5 only show a confirm dialog,
 * and its confirm action is another instance of this class. The cleanup actions each submit a
 * TaskRunnable to manager.executor, paired with a ReferenceAdapter on the activity.
 */
package app.settings

import com.obdavio.qinghuan.settings.StorageManagementActivity
import account.storage.StorageTask
import app.coroutine.ReferenceAdapter
import app.tasks.TaskRunnable

// 存储管理页的确认弹窗与清理任务
class StorageManagementLambda(val activity: StorageManagementActivity, val action: Int) : () -> Any? {
    /**
     * Dialog actions map to cleanup actions as follows: 2 to 0, 3 to 1, 4 to 6, and 5 to 7, which
     * falls into the else branch.
     */
    override fun invoke(): Any? = when(action) {
        0 -> {
            val manager = activity.manager
            val callback = ReferenceAdapter(activity, 19)
            manager.executor.execute(TaskRunnable(StorageTask(manager, 0), callback, 13))
        }
        1 -> {
            val manager = activity.manager
            val callback = ReferenceAdapter(activity, 20)
            // Unlike the other cleanup branches, this one passes manager itself to TaskRunnable
            // instead of wrapping it in a StorageTask.
            manager.executor.execute(TaskRunnable(manager, callback, 12))
        }
        2 -> activity.showConfirmDialog(
            "清理临时缓存？",
            "不会删除聊天记录、待发送内容或账号设置",
            StorageManagementLambda(activity, 0),
        )
        3 -> activity.showConfirmDialog(
            "清理图片缓存？",
            "图片会在再次查看时从清欢平台重新下载",
            StorageManagementLambda(activity, 1),
        )
        4 -> activity.showConfirmDialog(
            "清理聊天语音缓存？",
            "不会删除待发送录音，历史语音可重新下载",
            StorageManagementLambda(activity, 6),
        )
        5 -> activity.showConfirmDialog(
            "删除离线聊天记录？",
            "只删除当前账号的本机数据库；平台聊天记录不受影响，联网后会重新同步",
            StorageManagementLambda(activity, 7),
        )
        6 -> {
            val manager = activity.manager
            val callback = ReferenceAdapter(activity, 21)
            manager.executor.execute(TaskRunnable(StorageTask(manager, 2), callback, 13))
        }
        else -> {
            val manager = activity.manager
            val callback = ReferenceAdapter(activity, 22)
            manager.executor.execute(TaskRunnable(StorageTask(manager, 1), callback, 13))
        }
    }
}
