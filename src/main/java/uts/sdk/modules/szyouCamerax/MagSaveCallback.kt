/*
 * Receives CameraX capture results, compresses the saved temp file using zoom, and reports a path
 * to onOk or a message to onFail.
 */
package uts.sdk.modules.szyouCamerax

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

class MagSaveCallback(
    var tmp: File,
    var onOk: (String) -> Unit,
    var onFail: (String) -> Unit,
    var zoom: Number
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(r: ImageCapture.OutputFileResults) {
        try {
            // A missing or empty file counts as failure even though CameraX reported success.
            if (!tmp.exists() || tmp.length() <= 0) {
                onFail("照片保存失败")
                return
            }
            val file = compressImageToTargetRange(tmp, zoom)
            onOk(file.absolutePath)
        } catch (e: Throwable) {
            // Exceptions thrown inside onOk also land here, so onFail can follow onOk.
            onFail("照片处理失败")
        }
    }

    override fun onError(exc: ImageCaptureException) {
        onFail("拍照失败，请重试")
    }
}
