/*
 * Ends a binary build by passing the result to the caller's callback, then swapping in a
 * completed, non-building UI state that describes the artifact or the error.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.runtime.BinaryBuildResult

internal fun AppViewModel.finishBinaryBuild(
    onFinished: (Result<BinaryBuildResult>) -> Unit,
    result: Result<BinaryBuildResult>,
    project: LuaProject,
) {
    onFinished(result)
    // On success, progress jumps to 1f. On failure, it keeps its last value. Logs carry over
    // unchanged, and a failure with no message gets default text.
    _binaryBuildUiState.value =
        BinaryBuildUiState(
            projectId = project.id,
            isBuilding = false,
            progress = if (result.isSuccess) 1f else _binaryBuildUiState.value.progress,
            stage = if (result.isSuccess) "构建成功" else "构建失败",
            logs = _binaryBuildUiState.value.logs,
            completed = true,
            success = result.isSuccess,
            resultMessage = result.fold(
                onSuccess = { build ->
                    buildString {
                        append(build.summary ?: "构建完成")
                        append("\n输出路径：\n")
                        append(build.artifact.absolutePath)
                        append('\n')
                        append("文件大小：")
                        // The artifact file's length in bytes, formatted for display.
                        append(formatArtifactSize(build.artifact.length()))
                    }
                },
                onFailure = { error -> error.message ?: "构建失败" },
            ),
        )
}
