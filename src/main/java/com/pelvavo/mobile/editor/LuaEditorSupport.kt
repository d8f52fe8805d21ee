/*
 * Sets up TextMate syntax highlighting from APK assets and hands out per-extension languages and
 * light or dark color schemes. initialize must succeed before anything else works. It checks that
 * the listed assets open, registers asset file providers, loads two themes and registers a grammar
 * for each language name. Until then language, colorScheme and tokenDiagnostic return null or a
 * failure string. language and scopeFor turn a file extension into a grammar scope, and
 * colorScheme switches the shared ThemeRegistry theme before building or reusing a cached scheme.
 * tokenDiagnostic tokenizes one sample line and reports counts as a single key=value string.
 */
package com.pelvavo.mobile.editor

import android.content.Context
import io.github.rosemoe.sora.langs.textmate.TextMateColorScheme
import io.github.rosemoe.sora.langs.textmate.TextMateLanguage
import io.github.rosemoe.sora.langs.textmate.registry.FileProviderRegistry
import io.github.rosemoe.sora.langs.textmate.registry.GrammarRegistry
import io.github.rosemoe.sora.langs.textmate.registry.ThemeRegistry
import io.github.rosemoe.sora.langs.textmate.registry.dsl.languages
import io.github.rosemoe.sora.langs.textmate.registry.model.ThemeModel
import io.github.rosemoe.sora.langs.textmate.registry.provider.AssetsFileResolver
import org.eclipse.tm4e.core.internal.grammar.tokenattrs.EncodedTokenAttributes
import org.eclipse.tm4e.core.registry.IThemeSource
import org.jcodings.util.ArrayReader

/**
 * Process-wide singleton, so the initialization flag, the last error text and the two cached color
 * schemes are shared by every caller; only initialize and colorScheme lock on this object while
 * touching that state.
 */
object LuaEditorSupport {
    /**
     * Scope name under which the Lua grammar is registered and looked up; both the "lua" and "aly"
     * entries point at it.
     */
    private const val SCOPE = "source.lua"
    private const val GRAMMAR = "textmate/lua/syntaxes/lua.tmLanguage.json"
    private const val CONFIGURATION = "textmate/lua/language-configuration.json"
    private const val JAVA_SCOPE = "source.java"
    private const val JAVA_GRAMMAR = "textmate/java/syntaxes/java.tmLanguage.json"
    private const val JAVA_CONFIGURATION = "textmate/java/language-configuration.json"
    private const val XML_SCOPE = "text.xml"
    private const val XML_GRAMMAR = "textmate/xml/syntaxes/xml.tmLanguage.json"
    private const val XML_CONFIGURATION = "textmate/xml/language-configuration.json"
    private const val GRADLE_GRAMMAR = "textmate/gradle/syntaxes/gradle.tmLanguage.json"
    private const val GRADLE_SCOPE = "source.groovy"
    /**
     * Asset paths of the two theme files, read through FileProviderRegistry during initialize.
     */
    private const val THEME = "textmate/calnevia-light.json"
    private const val DARK_THEME = "textmate/calnevia-dark.json"
    /**
     * Names the themes are registered under in ThemeRegistry; colorScheme selects between them by
     * these exact strings.
     */
    private const val THEME_NAME = "calnevia-light"
    private const val DARK_THEME_NAME = "calnevia-dark"

    private const val JSON_SCOPE = "source.json"
    private const val JSON_GRAMMAR = "textmate/json/syntaxes/json.tmLanguage.json"
    /**
     * Not a grammar, only probed in the asset check so that a missing table directory for
     * ArrayReader fails initialize early with a readable list rather than later inside tokenizing.
     */
    private const val UNICODE_TABLE_PROBE = "tables/CR_Space.bin"

    private const val PYTHON_SCOPE = "source.python"
    private const val PYTHON_GRAMMAR = "textmate/python/syntaxes/python.tmLanguage.json"
    private const val PYTHON_CONFIGURATION = "textmate/python/language-configuration.json"
    private const val PHP_SCOPE = "source.php"
    private const val PHP_GRAMMAR = "textmate/php/syntaxes/php.tmLanguage.json"
    private const val PHP_CONFIGURATION = "textmate/php/language-configuration.json"
    private const val HTML_SCOPE = "text.html.basic"
    private const val HTML_GRAMMAR = "textmate/html/syntaxes/html.tmLanguage.json"
    private const val HTML_CONFIGURATION = "textmate/html/language-configuration.json"
    private const val CSS_SCOPE = "source.css"
    private const val CSS_GRAMMAR = "textmate/css/syntaxes/css.tmLanguage.json"
    private const val CSS_CONFIGURATION = "textmate/css/language-configuration.json"
    private const val JAVASCRIPT_SCOPE = "source.js"
    private const val JAVASCRIPT_GRAMMAR = "textmate/javascript/syntaxes/javascript.tmLanguage.json"
    private const val JAVASCRIPT_CONFIGURATION = "textmate/javascript/language-configuration.json"
    private const val DART_SCOPE = "source.dart"
    private const val DART_GRAMMAR = "textmate/dart/syntaxes/dart.tmLanguage.json"
    private const val DART_CONFIGURATION = "textmate/dart/language-configuration.json"
    private const val C_SCOPE = "source.c"
    private const val C_GRAMMAR = "textmate/c/syntaxes/c.tmLanguage.json"
    private const val C_CONFIGURATION = "textmate/c/language-configuration.json"
    private const val CPP_SCOPE = "source.cpp"
    private const val CPP_GRAMMAR = "textmate/cpp/syntaxes/cpp.tmLanguage.json"
    private const val CPP_CONFIGURATION = "textmate/cpp/language-configuration.json"
    private const val RUST_SCOPE = "source.rust"
    private const val RUST_GRAMMAR = "textmate/rust/syntaxes/rust.tmLanguage.json"
    private const val RUST_CONFIGURATION = "textmate/rust/language-configuration.json"
    private const val GO_SCOPE = "source.go"
    private const val GO_GRAMMAR = "textmate/go/syntaxes/go.tmLanguage.json"
    private const val GO_CONFIGURATION = "textmate/go/language-configuration.json"
    private const val SHELL_SCOPE = "source.shell"
    private const val SHELL_GRAMMAR = "textmate/shell/syntaxes/shell.tmLanguage.json"
    private const val SHELL_CONFIGURATION = "textmate/shell/language-configuration.json"
    private const val TOML_SCOPE = "source.toml"
    private const val TOML_GRAMMAR = "textmate/toml/syntaxes/toml.tmLanguage.json"
    private const val TOML_CONFIGURATION = "textmate/toml/language-configuration.json"
    private const val YAML_SCOPE = "source.yaml"
    private const val YAML_GRAMMAR = "textmate/yaml/syntaxes/yaml.tmLanguage.json"
    private const val YAML_CONFIGURATION = "textmate/yaml/language-configuration.json"
    private const val MARKDOWN_SCOPE = "text.md"
    private const val MARKDOWN_GRAMMAR = "textmate/markdown/syntaxes/markdown.tmLanguage.json"
    private const val MARKDOWN_CONFIGURATION = "textmate/markdown/language-configuration.json"
    private const val SQL_SCOPE = "source.sql"
    private const val SQL_GRAMMAR = "textmate/sql/syntaxes/sql.tmLanguage.json"
    private const val SQL_CONFIGURATION = "textmate/sql/language-configuration.json"
    private const val PROPERTIES_SCOPE = "source.properties"
    private const val PROPERTIES_GRAMMAR = "textmate/properties/syntaxes/properties.tmLanguage.json"
    private const val PROPERTIES_CONFIGURATION = "textmate/properties/language-configuration.json"

    /**
     * Set to true only at the end of a fully successful initialize; every public method except
     * diagnostic checks it first.
     */
    private var initialized = false
    /**
     * Holds either the missing-asset list, a stack trace from a failed initialize, or a color
     * scheme error; cleared on success.
     */
    private var initializationError: String? = null

    /**
     * Lazily built schemes, one per theme, so repeated colorScheme calls reuse the same object;
     * reset to null whenever initialize succeeds.
     */
    private var lightScheme: TextMateColorScheme? = null
    private var darkScheme: TextMateColorScheme? = null

    /**
     * Returns true once setup has succeeded; a false result leaves initialized false, so a later
     * call runs the whole sequence again. Synchronized so two threads cannot register providers,
     * themes and grammars at the same time.
     */
    @Synchronized
    fun initialize(context: Context): Boolean {
        // Idempotent after success: a second call does no asset or registry work.
        if (initialized) return true

        // The application context's AssetManager is kept by the file provider and ArrayReader
        // beyond this call, which avoids holding on to an Activity passed as context.
        val assets = context.applicationContext.assets
        // Only the paths in this list are probed before loading; anything not listed is first
        // opened during theme or grammar loading, where a failure surfaces as a stack trace
        // instead.
        val requiredAssets = listOf(UNICODE_TABLE_PROBE,GRAMMAR, JAVA_GRAMMAR, XML_GRAMMAR, GRADLE_GRAMMAR, JSON_GRAMMAR, CONFIGURATION, JAVA_CONFIGURATION, XML_CONFIGURATION, THEME, DARK_THEME, PYTHON_GRAMMAR, PYTHON_CONFIGURATION, PHP_GRAMMAR, PHP_CONFIGURATION, HTML_GRAMMAR, HTML_CONFIGURATION, CSS_GRAMMAR, CSS_CONFIGURATION, JAVASCRIPT_GRAMMAR, JAVASCRIPT_CONFIGURATION, DART_GRAMMAR, DART_CONFIGURATION, C_GRAMMAR, CPP_GRAMMAR, RUST_GRAMMAR, GO_GRAMMAR, SHELL_GRAMMAR, TOML_GRAMMAR, YAML_GRAMMAR, MARKDOWN_GRAMMAR, SQL_GRAMMAR, PROPERTIES_GRAMMAR)
        // Each path is opened and closed at once; any exception, such as a missing file, counts it
        // as missing. Example: if both theme files are absent, the error reads "Missing TextMate
        // assets: textmate/calnevia-light.json, textmate/calnevia-dark.json".
        val missingAssets = requiredAssets.filter {
            runCatching {
                assets.open(it).use { }
            }.isFailure
        }
        // Returns before touching any registry, so nothing is half-registered when assets are
        // missing.
        if (missingAssets.isNotEmpty()) {
            initializationError = "Missing TextMate assets: ${missingAssets.joinToString()}"
            return false
        }

        // Any exception from here on, including requireNotNull on a theme stream, is caught and
        // turned into a false return with the stack trace stored.
        return runCatching {
            FileProviderRegistry.getInstance().apply {
                // Accepts paths with leading slashes, e.g.
                // "/textmate/lua/syntaxes/lua.tmLanguage.json" opens
                // "textmate/lua/syntaxes/lua.tmLanguage.json"; an open failure returns null
                // instead of throwing.
                addFileProvider { path ->
                    runCatching { assets.open(path.trimStart('/')) }.getOrNull()
                }
                addFileProvider(AssetsFileResolver(assets))
            }
            // Gives jcodings' ArrayReader the same AssetManager, so its tables such as the probed
            // one are read from assets.
            ArrayReader.setAssetManager(assets)

            // Both themes must be loaded before either name can be passed to setTheme, both here
            // and in colorScheme.
            val themeRegistry = ThemeRegistry.getInstance()
            themeRegistry.loadTheme(
                ThemeModel(
                    IThemeSource.fromInputStream(
                        requireNotNull(FileProviderRegistry.getInstance().tryGetInputStream(THEME)),
                        THEME,
                        null,
                    ),
                    THEME_NAME,
                ),
            )
            themeRegistry.loadTheme(
                ThemeModel(
                    IThemeSource.fromInputStream(
                        requireNotNull(FileProviderRegistry.getInstance().tryGetInputStream(DARK_THEME)),
                        DARK_THEME,
                        null,
                    ),
                    DARK_THEME_NAME,
                ),
            )
            // Makes the light theme the registry's current theme by default; colorScheme changes
            // it later on demand.
            themeRegistry.setTheme(THEME_NAME)

            // Each language block ties a name to a grammar file, a scope name and a
            // bracket/comment configuration file; several names share one grammar.
            GrammarRegistry.getInstance().loadGrammars(
                languages {
                    language("lua") {
                        grammar = GRAMMAR
                        scopeName = SCOPE
                        languageConfiguration = CONFIGURATION
                    }
                    // "aly" reuses the Lua grammar, scope and configuration.
                    language("aly") {
                        grammar = GRAMMAR
                        scopeName = SCOPE
                        languageConfiguration = CONFIGURATION
                    }
                    language("java") {
                        grammar = JAVA_GRAMMAR
                        scopeName = JAVA_SCOPE
                        languageConfiguration = JAVA_CONFIGURATION
                    }
                    // "kotlin" is registered with the Java grammar and scope, so Kotlin files get
                    // Java highlighting.
                    language("kotlin") {
                        grammar = JAVA_GRAMMAR
                        scopeName = JAVA_SCOPE
                        languageConfiguration = JAVA_CONFIGURATION
                    }
                    language("xml") {
                        grammar = XML_GRAMMAR
                        scopeName = XML_SCOPE
                        languageConfiguration = XML_CONFIGURATION
                    }
                    language("gradle") {
                        grammar = GRADLE_GRAMMAR
                        scopeName = GRADLE_SCOPE
                        languageConfiguration = JAVA_CONFIGURATION
                    }
                    language("groovy") {
                        grammar = GRADLE_GRAMMAR
                        scopeName = GRADLE_SCOPE
                        languageConfiguration = JAVA_CONFIGURATION
                    }
                    // "json" takes its language configuration from the XML configuration file.
                    language("json") {
                        grammar = JSON_GRAMMAR
                        scopeName = JSON_SCOPE
                        languageConfiguration = XML_CONFIGURATION
                    }
                    language("python") {
                        grammar = PYTHON_GRAMMAR
                        scopeName = PYTHON_SCOPE
                        languageConfiguration = PYTHON_CONFIGURATION
                    }
                    language("php") {
                        grammar = PHP_GRAMMAR
                        scopeName = PHP_SCOPE
                        languageConfiguration = PHP_CONFIGURATION
                    }
                    language("html") {
                        grammar = HTML_GRAMMAR
                        scopeName = HTML_SCOPE
                        languageConfiguration = HTML_CONFIGURATION
                    }
                    language("htm") {
                        grammar = HTML_GRAMMAR
                        scopeName = HTML_SCOPE
                        languageConfiguration = HTML_CONFIGURATION
                    }
                    language("css") {
                        grammar = CSS_GRAMMAR
                        scopeName = CSS_SCOPE
                        languageConfiguration = CSS_CONFIGURATION
                    }
                    language("javascript") {
                        grammar = JAVASCRIPT_GRAMMAR
                        scopeName = JAVASCRIPT_SCOPE
                        languageConfiguration = JAVASCRIPT_CONFIGURATION
                    }
                    language("dart") {
                        grammar = DART_GRAMMAR
                        scopeName = DART_SCOPE
                        languageConfiguration = DART_CONFIGURATION
                    }
                    language("c") {
                        grammar = C_GRAMMAR
                        scopeName = C_SCOPE
                        languageConfiguration = C_CONFIGURATION
                    }
                    language("cpp") {
                        grammar = CPP_GRAMMAR
                        scopeName = CPP_SCOPE
                        languageConfiguration = CPP_CONFIGURATION
                    }
                    language("rust") {
                        grammar = RUST_GRAMMAR
                        scopeName = RUST_SCOPE
                        languageConfiguration = RUST_CONFIGURATION
                    }
                    language("go") {
                        grammar = GO_GRAMMAR
                        scopeName = GO_SCOPE
                        languageConfiguration = GO_CONFIGURATION
                    }
                    language("shell") {
                        grammar = SHELL_GRAMMAR
                        scopeName = SHELL_SCOPE
                        languageConfiguration = SHELL_CONFIGURATION
                    }
                    language("toml") {
                        grammar = TOML_GRAMMAR
                        scopeName = TOML_SCOPE
                        languageConfiguration = TOML_CONFIGURATION
                    }
                    language("yaml") {
                        grammar = YAML_GRAMMAR
                        scopeName = YAML_SCOPE
                        languageConfiguration = YAML_CONFIGURATION
                    }
                    language("markdown") {
                        grammar = MARKDOWN_GRAMMAR
                        scopeName = MARKDOWN_SCOPE
                        languageConfiguration = MARKDOWN_CONFIGURATION
                    }
                    language("sql") {
                        grammar = SQL_GRAMMAR
                        scopeName = SQL_SCOPE
                        languageConfiguration = SQL_CONFIGURATION
                    }
                    language("properties") {
                        grammar = PROPERTIES_GRAMMAR
                        scopeName = PROPERTIES_SCOPE
                        languageConfiguration = PROPERTIES_CONFIGURATION
                    }
                },
            )
            // Flags are set only after all themes and grammars loaded, so a failure above leaves
            // initialized false.
            initialized = true
            initializationError = null
            // Drops any scheme cached from before, so the next colorScheme call builds from the
            // freshly loaded themes.
            lightScheme = null
            darkScheme = null
            true
        }.getOrElse {
            // The full stack trace is kept so diagnostic can show it verbatim.
            initializationError = it.stackTraceToString()
            false
        }
    }

    /**
     * Reports success once initialized, otherwise the stored error, or a fixed message if
     * initialize was never called or has not failed.
     */
    fun diagnostic(): String = if (initialized) "TextMate initialized" else initializationError ?: "TextMate has not been initialized"

    /**
     * Returns null before initialization and for any extension not listed; the match is
     * case-insensitive, e.g. "KTS" resolves to the Java scope. The mapping must stay in step with
     * scopeFor, which tokenDiagnostic uses.
     */
    fun language(extension: String): TextMateLanguage? {
        if (!initialized) return null
        // Keys are bare extensions without the dot, so a caller passing ".lua" or a full file name
        // gets null.
        val scope = when (extension.lowercase()) {
            "aly", "lua" -> SCOPE
            "java", "kt", "kts" -> JAVA_SCOPE
            "xml", "axml", "manifest" -> XML_SCOPE
            "gradle", "groovy" -> GRADLE_SCOPE
            "json" -> JSON_SCOPE
            "py", "python" -> PYTHON_SCOPE
            "php", "phtml" -> PHP_SCOPE
            "html", "htm", "svelte", "vue" -> HTML_SCOPE
            "css", "scss", "less" -> CSS_SCOPE
            "js", "mjs", "cjs", "jsx", "ts", "tsx", "javascript" -> JAVASCRIPT_SCOPE
            "dart" -> DART_SCOPE
            "c", "h" -> C_SCOPE
            "cc", "cpp", "cxx", "hpp", "hh", "hxx" -> CPP_SCOPE
            "rs" -> RUST_SCOPE
            "go" -> GO_SCOPE
            "sh", "bash", "zsh", "shell" -> SHELL_SCOPE
            "toml" -> TOML_SCOPE
            "yaml", "yml" -> YAML_SCOPE
            "md", "markdown" -> MARKDOWN_SCOPE
            "sql" -> SQL_SCOPE
            "properties", "ini", "conf" -> PROPERTIES_SCOPE
            else -> return null
        }
        // The true argument enables the library's auto-completion for the created language; a new
        // TextMateLanguage is created on each call.
        return TextMateLanguage.create(scope, true)
    }

    /**
     * Synchronized because it both changes the shared ThemeRegistry theme and fills the cache
     * fields. Returns null before initialization or if building the scheme throws.
     */
    @Synchronized
    fun colorScheme(dark: Boolean = false): TextMateColorScheme? {
        if (!initialized) return null
        return runCatching {
            // The theme is switched on every call, even when a cached scheme is returned, so the
            // registry's current theme always follows the last requested mode.
            ThemeRegistry.getInstance().setTheme(if (dark) DARK_THEME_NAME else THEME_NAME)
            (if (dark) darkScheme else lightScheme) ?: TextMateColorScheme.create(ThemeRegistry.getInstance()).also {
                // Caches the new scheme in the field for the requested mode; the other mode's
                // cache is untouched.
                if (dark) darkScheme = it else lightScheme = it
            }
        }.onFailure {
            // The error is stored, but initialized stays true, so diagnostic() keeps reporting
            // success and this text is not shown by it.
            initializationError = "TextMate color scheme error: ${it.stackTraceToString()}"
        }.getOrNull()
    }

    /**
     * Builds a one-line report of how one sample line tokenizes, without throwing. Example:
     * extension "lua", sample "\n  \nlocal x = 1" tokenizes "local x = 1", giving sampleChars=11.
     * Unknown extensions report grammar=none, and an unregistered scope reports grammar=missing.
     */
    fun tokenDiagnostic(extension: String, dark: Boolean, sample: String): String {
        if (!initialized) return "initialized=false; error=${diagnostic()}"
        // Uses scopeFor rather than language, so no TextMateLanguage is created here.
        val scope = scopeFor(extension) ?: return "extension=$extension; grammar=none"
        return runCatching {
            // The return inside the elvis leaves tokenDiagnostic itself with the missing-grammar
            // text, not just the runCatching block.
            val grammar =
                GrammarRegistry.getInstance().findGrammar(scope) ?: return "extension=$extension; scope=$scope; grammar=missing"
            // Takes the first non-blank line, or "" when the sample is empty or all blank, which
            // is still tokenized.
            val line = sample.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            // The encoded tokens feed the foreground count and the readable tokens feed the tokens
            // and scopeList fields, so the line is tokenized twice.
            val encoded = grammar.tokenizeLine2(line).tokens
            val readable = grammar.tokenizeLine(line).tokens
            // Odd positions hold the encoded token metadata.
            val foregrounds = encoded.filterIndexed { index, _ -> index % 2 == 1 }
                .map { EncodedTokenAttributes.getForeground(it) }
                .distinct()
            // Calls the synchronized colorScheme, which also switches the shared theme to the
            // requested mode as a side effect.
            val scheme = colorScheme(dark)
            // Counts how many distinct colors the scheme yields for the distinct foreground ids; 0
            // when the scheme is null. Example: ids [3, 5, 3] give foregrounds=2, and
            // renderedColors is 2 or less if two ids map to the same color.
            val renderedColors = scheme?.let { scheme ->
                foregrounds.map { scheme.getColor(it + 255) }.distinct().size
            } ?: 0
            // Collects the scope names of all tokens, removes repeats and keeps at most the first
            // 12; an empty result is printed as "none".
            val scopes = readable.flatMap { it.scopes }.distinct().take(12).joinToString(",")
            "extension=$extension; scope=$scope; grammar=ready; sampleChars=${line.length}; tokens=${readable.size}; foregrounds=${foregrounds.size}; renderedColors=$renderedColors; scopeList=${scopes.ifBlank { "none" }}; scheme=${scheme?.let { "ready" } ?: "missing"}; theme=${if (dark) "dark" else "light"}"
        }.getOrElse {
            "extension=$extension; scope=$scope; tokenDiagnosticError=${it.message}"
        }
    }

    /**
     * Same extension-to-scope mapping as language, but it returns the scope string and does not
     * check initialization.
     */
    private fun scopeFor(extension: String): String? = when (extension.lowercase()) {
        "aly", "lua" -> SCOPE
        "java", "kt", "kts" -> JAVA_SCOPE
        "xml", "axml", "manifest" -> XML_SCOPE
        "gradle", "groovy" -> GRADLE_SCOPE
        "json" -> JSON_SCOPE
        "py", "python" -> PYTHON_SCOPE
        "php", "phtml" -> PHP_SCOPE
        "html", "htm", "svelte", "vue" -> HTML_SCOPE
        "css", "scss", "less" -> CSS_SCOPE
        "js", "mjs", "cjs", "jsx", "ts", "tsx", "javascript" -> JAVASCRIPT_SCOPE
        "dart" -> DART_SCOPE
        "c", "h" -> C_SCOPE
        "cc", "cpp", "cxx", "hpp", "hh", "hxx" -> CPP_SCOPE
        "rs" -> RUST_SCOPE
        "go" -> GO_SCOPE
        "sh", "bash", "zsh", "shell" -> SHELL_SCOPE
        "toml" -> TOML_SCOPE
        "yaml", "yml" -> YAML_SCOPE
        "md", "markdown" -> MARKDOWN_SCOPE
        "sql" -> SQL_SCOPE
        "properties", "ini", "conf" -> PROPERTIES_SCOPE
        else -> null
    }
}
