/*
 * Builds a live Android view tree from a project folder so its layout can be previewed. `render`
 * requires layout.aly and reads main.lua and init.lua only to pick a title. It hands the layout
 * text to `AndLuaLayoutParser` and walks the returned node tree through `createView`. Each node
 * becomes a view, gets its properties, and is added to its parent with layout params built for
 * that parent's type. One mutable registry map is threaded through the recursion and collects
 * every view that has an id.
 */
package com.pelvavo.mobile.runtime

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import java.io.File
import kotlin.math.roundToInt

class AndLuaPreviewRenderer(private val context: Context) {
    fun render(projectRoot: File): AndLuaPreviewContent {
        val layoutFile = File(projectRoot, "layout.aly")
        // A missing layout throws IllegalArgumentException, while absent Lua files simply yield no
        // title match.
        require(layoutFile.isFile) { "layout.aly was not found" }
        val mainSource = File(projectRoot, "main.lua")
            .takeIf { it.isFile }
            ?.readText()
            .orEmpty()
        val appInitSource = File(projectRoot, "init.lua")
            .takeIf { it.isFile }
            ?.readText()
            .orEmpty()
        // Precedence is main.lua, then init.lua, then the folder name.
        val title = appTitle(mainSource, appInitSource, projectRoot.name)
        val rootNode = AndLuaLayoutParser().parse(layoutFile.readText())
        // Keys are short ids, so a later node with the same id replaces the earlier view.
        val registry = mutableMapOf<String, View>()
        val root = createView(rootNode, registry)
        // The default tint applies only when the root declares no background at all; an unparsable
        // background leaves the root uncoloured.
        if (rootNode.properties["background"] == null) root.setBackgroundColor(Color.rgb(240, 234, 244))
        return AndLuaPreviewContent(title, root, registry)
    }

    /**
     * For example, activity.setTitle("Demo") gives Demo. The captured text stops at any quote, so
     * a title containing a quote character does not match.
     */
    private fun appTitle(mainSource: String, appInitSource: String, fallback: String): String {
        val mainMatch = Regex(
            """activity\.setTitle\(\s*["']([^"']+)["']\s*\)"""
        ).find(mainSource)
        val mainCandidate = mainMatch?.groupValues?.get(1)
        if (!mainCandidate.isNullOrBlank()) return mainCandidate
        val appMatch = Regex("""appname\s*=\s*["']([^"']+)["']""").find(appInitSource)
        val appCandidate = appMatch?.groupValues?.get(1)
        return appCandidate?.takeIf { it.isNotBlank() } ?: fallback
    }

    private fun createView(
        node: AndLuaLayoutNode,
        registry: MutableMap<String, View>
    ): View {
        // A package prefix is ignored, so android.widget.TextView and TextView build the same
        // view; card types fall back to a plain FrameLayout.
        val shortType = node.type.substringAfterLast('.')
        val view = when (shortType) {
            "LinearLayout" -> LinearLayout(context).apply {
                // Any value other than "horizontal", including none, gives a vertical layout.
                orientation = if (node.properties["orientation"] == "horizontal") {
                    LinearLayout.HORIZONTAL
                } else {
                    LinearLayout.VERTICAL
                }
            }
            "RelativeLayout" -> RelativeLayout(context)
            "FrameLayout", "CardView", "MaterialCardView" -> FrameLayout(context)
            "ScrollView" -> ScrollView(context)
            "HorizontalScrollView" -> HorizontalScrollView(context)
            "TextView" -> TextView(context)
            "EditText" -> EditText(context)
            "Button" -> Button(context)
            "ImageView" -> ImageView(context)
            "Space" -> Space(context)
            else -> throw IllegalArgumentException("Preview does not support ${node.type} yet")
        }
        applyProperties(view, node.properties)
        // Only the text after the last dot is kept, so "main.title" registers as "title".
        val viewId = node.properties["id"]?.substringAfterLast('.')
        if (!viewId.isNullOrBlank()) registry[viewId] = view
        if (view is ViewGroup) {
            for (child in node.children) {
                // Params are built against this parent, so its type decides which layout_
                // properties take effect.
                view.addView(createView(child, registry), createLayoutParams(child, view))
            }
        } else if (node.children.isNotEmpty()) {
            throw IllegalArgumentException("${node.type} cannot contain child views")
        }
        return view
    }

    private fun applyProperties(view: View, properties: Map<String, String>) {
        val basePadding = dimension(properties["padding"])
        // Each side falls back to the shared padding, not to the opposite side. With
        // padding=8 and paddingLeft=4, the right side is 8.
        val left = dimension(properties["paddingLeft"] ?: properties["paddingStart"]) ?: basePadding
        val top = dimension(properties["paddingTop"]) ?: basePadding
        val right = dimension(properties["paddingRight"] ?: properties["paddingEnd"]) ?: basePadding
        val bottom = dimension(properties["paddingBottom"]) ?: basePadding
        // Padding is set only when some side is given, so a view keeps its own default padding
        // otherwise.
        if (left != null || top != null || right != null || bottom != null) {
            view.setPadding(left ?: 0, top ?: 0, right ?: 0, bottom ?: 0)
        }

        // Colours that fail to parse are silently ignored.
        properties["background"]?.let { value ->
            toColorOrNull(value)?.let(view::setBackgroundColor)
        }
        if (view is TextView) {
            properties["text"]?.let(view::setText)
            properties["hint"]?.let(view::setHint)
            properties["textColor"]?.let { value ->
                toColorOrNull(value)?.let(view::setTextColor)
            }
            // The setter treats the number as sp, so an "sp" or "dp" suffix both give the same
            // size.
            properties["textSize"]?.toTextSize()?.let { size ->
                view.textSize = size
            }
            // Only "bold" is recognised; other styles leave the typeface unchanged.
            if (properties["textStyle"] == "bold") {
                view.setTypeface(view.typeface, Typeface.BOLD)
            }
            // For example, "left|center_vertical" becomes START or CENTER_VERTICAL.
            gravity(properties["gravity"])?.let { view.gravity = it }
        }
        if (view is ImageView) {
            properties["contentDescription"]?.let(view::setContentDescription)
        }
    }

    private fun createLayoutParams(node: AndLuaLayoutNode, parent: ViewGroup): ViewGroup.LayoutParams {
        // A child that omits width or height fills its parent in that direction.
        val width = layoutDimension(node.properties["layout_width"])
        val height = layoutDimension(node.properties["layout_height"])
        val layoutGravity = gravity(node.properties["layout_gravity"])
        // ScrollView and HorizontalScrollView extend FrameLayout, so their children take the
        // FrameLayout branch and honour layout_gravity. Weight is applied only inside a
        // LinearLayout.
        val params = when (parent) {
            is LinearLayout -> LinearLayout.LayoutParams(width, height).apply {
                node.properties["layout_weight"]?.toFloatOrNull()?.let { weight = it }
                layoutGravity?.let { gravity = it }
            }
            is FrameLayout -> FrameLayout.LayoutParams(width, height).apply {
                layoutGravity?.let { gravity = it }
            }
            is RelativeLayout -> RelativeLayout.LayoutParams(width, height)
            else -> ViewGroup.LayoutParams(width, height)
        }
        // All three specific params types support margins; the generic fallback does not.
        if (params is ViewGroup.MarginLayoutParams) {
            // Each side uses its own margin, then layout_margin, then zero.
            val all = dimension(node.properties["layout_margin"]) ?: 0
            params.setMargins(
                dimension(node.properties["layout_marginLeft"] ?: node.properties["layout_marginStart"]) ?: all,
                dimension(node.properties["layout_marginTop"]) ?: all,
                dimension(node.properties["layout_marginRight"] ?: node.properties["layout_marginEnd"]) ?: all,
                dimension(node.properties["layout_marginBottom"]) ?: all
            )
        }
        return params
    }

    /**
     * A value that cannot be parsed as a size falls back to wrap content, e.g. "auto".
     */
    private fun layoutDimension(value: String?): Int = when (value) {
        null -> ViewGroup.LayoutParams.MATCH_PARENT
        "match", "fill", "match_parent" -> ViewGroup.LayoutParams.MATCH_PARENT
        "wrap", "wrap_content" -> ViewGroup.LayoutParams.WRAP_CONTENT
        else -> dimension(value) ?: ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun dimension(value: String?): Int? {
        if (value == null) return null
        // "16dip" survives the first removal and then loses "dip"; any other suffix such as "px"
        // makes parsing fail and returns null.
        val normalized = value.trim().lowercase().removeSuffix("dp").removeSuffix("dip")
        val dp = normalized.toFloatOrNull() ?: return null
        // At density 2.0, "8dp" becomes 16 pixels.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    private fun String.toTextSize(): Float? = trim()
        .lowercase()
        .removeSuffix("sp")
        .removeSuffix("dp")
        .toFloatOrNull()

    private fun toColorOrNull(value: String): Int? = runCatching {
        // A leading # is added when missing, so "FF0000" parses; the exception thrown for a bad
        // colour becomes null.
        Color.parseColor(if (value.startsWith("#")) value else "#$value")
    }.getOrNull()

    private fun gravity(value: String?): Int? {
        if (value.isNullOrBlank()) return null
        var result = 0
        // Parts are OR-ed together; left and right map to START and END, and unknown parts add
        // nothing.
        for (part in value.split('|')) {
            result = result or when (part.trim().lowercase()) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER
                "center_horizontal" -> Gravity.CENTER_HORIZONTAL
                "center_vertical" -> Gravity.CENTER_VERTICAL
                "start" -> Gravity.START
                "end" -> Gravity.END
                else -> 0
            }
        }
        return result
    }
}
