package permission

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import dialog.PermissionScene
import java.util.concurrent.atomic.AtomicInteger

/** Asks for the permission of a scene; [onGranted] runs only when the user grants it. */
object PermissionHelper {
    private val nextKey = AtomicInteger()

    fun request(activity: AppCompatActivity, scene: PermissionScene, onGranted: () -> Unit) {
        // Registered by key (not bound to the lifecycle), so it may be done after onStart;
        // it is unregistered once the answer arrives.
        var launcher: androidx.activity.result.ActivityResultLauncher<String>? = null
        launcher = activity.activityResultRegistry.register(
            "permission_${scene.name}_${nextKey.incrementAndGet()}",
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            launcher?.unregister()
            if (granted) onGranted()
        }
        launcher.launch(scene.permission)
    }
}
