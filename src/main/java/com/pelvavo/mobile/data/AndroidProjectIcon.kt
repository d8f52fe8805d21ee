/*
 * Points a Java Android project's launcher icon at the project's own image. sync copies the image
 * into res/drawable-nodpi. It then parses AndroidManifest.xml, sets android:icon and
 * android:roundIcon on the first application element, and rewrites the manifest through a
 * temporary file. It returns false without touching anything for other languages or when the icon
 * file is absent. It throws when the manifest or its application element is missing.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

object AndroidProjectIcon {
    private const val ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android"
    private const val RESOURCE_REFERENCE = "@drawable/calnevia_project_icon"

    fun sync(project: LuaProject): Boolean {
        if (
            project.language != ProjectLanguage.JAVA_ANDROID ||
            !project.iconFile.isFile
        ) {
            return false
        }

        val main = File(project.root, "app/src/main")
        val manifest = File(main, "AndroidManifest.xml")
        require(manifest.isFile) { "Java 项目缺少 app/src/main/AndroidManifest.xml" }
        val icon = File(main, "res/drawable-nodpi/calnevia_project_icon.png")
        icon.parentFile?.mkdirs()

        // The image is copied before the manifest is parsed, so a later parse failure leaves the
        // drawable in place and the manifest unchanged.
        project.iconFile.copyTo(icon, overwrite = true)

        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // Each hardening setting sits in runCatching, so a parser that rejects one still gets
        // built; DOCTYPEs and external entities are refused wherever the parser supports these
        // settings.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
        runCatching { factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "") }
        val document = factory.newDocumentBuilder().parse(manifest)

        val application = document.getElementsByTagName("application")
            .item(0) as? Element
            ?: error("AndroidManifest.xml 缺少 application 节点")
        // setAttributeNS replaces an existing value, so running sync again still leaves a single
        // reference for each attribute.
        application.setAttributeNS(ANDROID_NAMESPACE, "android:icon", RESOURCE_REFERENCE)
        application.setAttributeNS(ANDROID_NAMESPACE, "android:roundIcon", RESOURCE_REFERENCE)

        val temporary = File(manifest.parentFile, "${manifest.name}.calnevia.tmp")
        val transformerFactory = TransformerFactory.newInstance()
        runCatching {
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        }
        runCatching { transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "") }
        runCatching { transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "") }
        val transformer = transformerFactory.newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
        }
        // The transformer serializes the whole document with indentation, so the rewritten
        // manifest's layout may differ from the original.
        temporary.outputStream().buffered().use { output ->
            transformer.transform(DOMSource(document), StreamResult(output))
        }
        // If the rename fails, the copy overwrites the manifest instead; the temporary file is
        // deleted afterwards in either case.
        if (!temporary.renameTo(manifest) && !temporary.copyTo(manifest, true).isFile) {
            error("AndroidManifest.xml 图标配置写入失败")
        }
        temporary.delete()
        return true
    }
}
