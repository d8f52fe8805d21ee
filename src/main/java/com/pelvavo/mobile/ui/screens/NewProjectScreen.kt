package com.pelvavo.mobile.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.model.ProjectDraft
import com.pelvavo.mobile.model.ProjectLanguage
import com.pelvavo.mobile.model.ProjectNameValidator
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioAccentSoft
import com.pelvavo.mobile.ui.theme.studioBackground
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSurface
import com.pelvavo.mobile.ui.theme.studioText

/**
 * New project form: name, package, one of the languages whose development environment is
 * installed, and a template. "新建" hands a [ProjectDraft] to [onCreate]; back and system back call
 * [onDismiss].
 */
@Composable
fun NewProjectScreen(
    availableLanguages: List<ProjectLanguage>,
    suggestedAppName: String,
    suggestedPackageName: String,
    onDismiss: () -> Unit,
    onCreate: (ProjectDraft) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(suggestedAppName) }
    var packageName by rememberSaveable { mutableStateOf(suggestedPackageName) }
    val languageState = rememberSaveable { mutableStateOf(availableLanguages.firstOrNull() ?: ProjectLanguage.LUA_ANDROID) }
    val templates = projectTemplates(languageState.value)
    val selectedTemplateState = remember { mutableStateOf(templates.first()) }
    val templateRowItem = remember(templates) { TemplateRowItem(templates, selectedTemplateState, languageState) }
    val nameError = ProjectNameValidator.projectNameError(name)
    val packageError = ProjectNameValidator.packageNameError(packageName)
    val canCreate = nameError == null && packageError == null && languageState.value in availableLanguages

    BackHandler(onBack = onDismiss)

    // The language list arrives with the extension refresh that opens this screen, so the
    // selection follows it while the chosen language is not (or no longer) available.
    LaunchedEffect(availableLanguages) {
        if (languageState.value !in availableLanguages) {
            availableLanguages.firstOrNull()?.let { languageState.value = it }
        }
    }
    LaunchedEffect(templates) {
        if (selectedTemplateState.value !in templates) selectedTemplateState.value = templates.first()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss, content = ComposableSingletons.lambda1)
            Text(
                text = "新建项目",
                color = studioText,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletons.lambda2,
                    singleLine = true,
                    isError = nameError != null,
                    supportingText = nameError?.let { error -> { Text(error) } },
                )
            }
            item {
                OutlinedTextField(
                    value = packageName,
                    onValueChange = { packageName = it.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletons.lambda3,
                    singleLine = true,
                    isError = packageError != null,
                    supportingText = packageError?.let { error -> { Text(error) } },
                )
            }
            item(content = ComposableSingletons.lambda4)
            if (availableLanguages.isEmpty()) {
                item(content = ComposableSingletons.lambda6)
            } else {
                items(availableLanguages, key = { language -> language.name }) { language ->
                    LanguageRow(
                        language = language,
                        selected = language == languageState.value,
                        onSelect = { languageState.value = language },
                    )
                }
            }
            item(content = ComposableSingletons.lambda7)
            items(
                count = templates.size,
                key = TemplateItemKeys({ template -> template }, templates),
                contentType = TemplateItemContentTypes(NullTemplateItemKey, templates),
            ) { index ->
                templateRowItem(this, index)
            }
        }
        Button(
            onClick = {
                onCreate(
                    ProjectDraft(
                        name = name.trim(),
                        packageName = packageName.trim(),
                        language = languageState.value,
                        template = selectedTemplateState.value,
                    ),
                )
            },
            enabled = canCreate,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp).height(52.dp),
            shape = RoundedCornerShape(8.dp),
            content = ComposableSingletons.lambda8,
        )
    }
}

/**
 * The templates ProjectRepository can create for a language: it writes one starter per language,
 * the blank project that [ProjectDraft] defaults to.
 */
private fun projectTemplates(language: ProjectLanguage): List<String> =
    listOf(ProjectDraft(name = "", packageName = "", language = language).template)

/** One selectable development language. */
@Composable
private fun LanguageRow(language: ProjectLanguage, selected: Boolean, onSelect: () -> Unit) {
    SelectableRow(selected, onSelect, PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
        Surface(shape = RoundedCornerShape(6.dp), color = if (selected) studioAccent else studioBackground) {
            Text(
                text = language.badge,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (selected) Color.White else studioText,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(language.displayName, color = studioText, fontWeight = FontWeight.Medium)
            Text(language.description, color = studioMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One selectable project template of [language]. */
@Composable
internal fun TemplateRow(template: String, selected: Boolean, language: ProjectLanguage, onSelect: () -> Unit) {
    SelectableRow(selected, onSelect, PaddingValues(horizontal = 6.dp, vertical = 4.dp)) {
        RadioButton(selected = selected, onClick = onSelect)
        Column(modifier = Modifier.weight(1f)) {
            Text(template, color = studioText, fontWeight = FontWeight.Medium)
            Text(language.displayName, color = studioMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A full-width card that [onSelect] selects: tinted and outlined in the accent colour while [selected]. */
@Composable
private fun SelectableRow(
    selected: Boolean,
    onSelect: () -> Unit,
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) {
    Surface(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) studioAccentSoft else studioSurface,
        border = BorderStroke(1.dp, if (selected) studioAccent else studioBorder),
    ) {
        Row(
            modifier = Modifier.padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
