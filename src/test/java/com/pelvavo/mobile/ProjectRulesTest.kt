/*
 * Checks ProjectNameValidator and ProjectRepository directly, with no UI. Each test instance
 * builds one repository over a fresh temporary directory, passing null and a folder that has not
 * been created as its last two arguments. The creation tests show that validation runs inside
 * createProject and surfaces as IllegalStateException messages. The import test builds an archive
 * by hand and checks that a refused import leaves the workspace empty.
 */
package com.pelvavo.mobile

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.data.ProjectRepository
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.ProjectNameValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules under project creation and import: names, packages, same-name and default-name projects, unsafe archives. */
@RunWith(RobolectricTestRunner::class)
class ProjectRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own empty directory.
     */
    private val workspaces = Files.createTempDirectory("projects").toFile()
    private val repository = ProjectRepository(context, workspaces, null, File(workspaces, "no-andlua"))

    @Test
    fun projectAndPackageNames() {
        assertEquals("请输入项目名称", ProjectNameValidator.projectNameError(" "))
        val badName = "名称需以字母或中文开头，只能包含中文、字母、数字、下划线或短横线"
        assertEquals(badName, ProjectNameValidator.projectNameError("1app"))
        assertEquals(badName, ProjectNameValidator.projectNameError("my app"))
        // One letter plus 32 more makes 33 characters and fails, while the next line's 32 passes,
        // so the length limit is 32 characters.
        assertEquals(badName, ProjectNameValidator.projectNameError("a" + "b".repeat(32)))
        assertNull(ProjectNameValidator.projectNameError("a" + "b".repeat(31)))
        assertNull(ProjectNameValidator.projectNameError("我的-app_2"))

        assertEquals("请输入包名", ProjectNameValidator.packageNameError(""))
        val badPackage = "包名格式示例：com.example.hello"
        // The cases are no dot, an upper-case segment, a segment starting with a digit and an
        // empty segment; each input doubles as the assertion message so a failure names its case.
        listOf("hello", "com.Example.app", "com.1app", "com..app").forEach {
            assertEquals(it, badPackage, ProjectNameValidator.packageNameError(it))
        }
        assertNull(ProjectNameValidator.packageNameError("com.example.hello_2"))
    }

    @Test
    fun createRefusesBadInputAndSameNamesButRenumbersDefaultNames() {
        val draft = ProjectDraft("Tool", "com.demo.tool", ProjectLanguage.PYTHON_SCRIPT)
        repository.createProject(draft)
        // The same draft a second time fails on the name, before any other check can matter.
        assertEquals("同名项目已经存在", assertThrows(IllegalStateException::class.java) { repository.createProject(draft) }.message)
        assertEquals("包名格式示例：com.example.hello", assertThrows(IllegalStateException::class.java) {
            repository.createProject(draft.copy(name = "Other", packageName = "tool"))
        }.message)
        // The language check accepts every ProjectLanguage: `supported` is the whole enum.
        assertEquals(ProjectLanguage.values().toList(), ProjectLanguage.supported)

        val first = ProjectDraft("MyApplication1", "com.example.myapplication1", ProjectLanguage.PYTHON_SCRIPT)
        repository.createProject(first)
        // The trailing 1 of both the name and the package is taken, so each is renumbered to 2.
        val second = repository.createProject(first)
        assertEquals("MyApplication2" to "com.example.myapplication2", second.name to second.packageName)
        // Only matching default name/package pairs are renumbered.
        assertThrows(IllegalStateException::class.java) { repository.createProject(first.copy(packageName = "com.example.myapplication7")) }
    }

    @Test
    fun importRefusesEntriesLeavingTheArchiveAndLeavesNothingBehind() {
        // Written to the temporary directory's parent so the archive itself never counts as
        // content of workspaces.
        val zip = File(workspaces.parentFile, "evil-${System.nanoTime()}.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("main.py"))
            out.closeEntry()
            // This entry's path climbs out of the extraction folder through "..".
            out.putNextEntry(ZipEntry("../escape.txt"))
            out.closeEntry()
        }
        assertThrows(IllegalArgumentException::class.java) { repository.importProject(Uri.fromFile(zip)) }
        // The refusal must leave nothing in workspaces, not even a folder holding the valid
        // main.py entry.
        assertTrue(workspaces.listFiles().orEmpty().isEmpty())
        // Had the ".." entry been written, escape.txt would sit beside workspaces.
        assertTrue(!File(workspaces.parentFile, "escape.txt").exists())
    }
}
