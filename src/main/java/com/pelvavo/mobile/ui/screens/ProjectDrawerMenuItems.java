/*
 * Fills a dropdown menu with two items for one project tree node: a rename item and then a delete
 * item. Each item's click handler is a small action object built from the node and the shared
 * state holders passed in. The composer's remember slots keep that object, so the same instance is
 * reused until one of its captured inputs changes. The rename action writes the rename target and
 * text, and the delete action writes the delete target. Both actions also clear the action-node
 * state.
 */
package com.pelvavo.mobile.ui.screens;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.material3.AndroidMenu_androidKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

final class ProjectDrawerMenuItems implements Function3<ColumnScope, Composer, Integer, Unit> {
    /**
     * Shared action-node state, which both click actions reset to null.
     */
    final MutableState<ProjectTreeNode> $actionNode$delegate;
    final MutableState<ProjectTreeNode> $deleteNode$delegate;
    final MutableState<ProjectTreeNode> $renameNode$delegate;
    final MutableState<String> $renameText$delegate;
    final ProjectTreeNode $node;
    /**
     * The parameter order differs from the field order: the first holder is the rename target, the
     * third is the action node and the fourth is the delete target, so callers must pass them in
     * exactly this order.
     */
    ProjectDrawerMenuItems(
            MutableState<ProjectTreeNode> mutableStateOf,
    ProjectTreeNode projectTreeNode,
    MutableState<String> mutableStateOf2,
    MutableState<ProjectTreeNode> mutableStateOf3,
    MutableState<ProjectTreeNode> mutableStateOf4
            ) {
        $renameNode$delegate = mutableStateOf;
        $node = projectTreeNode;
        $renameText$delegate = mutableStateOf2;
        $actionNode$delegate = mutableStateOf3;
        $deleteNode$delegate = mutableStateOf4;
    }

    @Override
    public Unit invoke(ColumnScope dropdownMenuScope, Composer composer, Integer changed) {
        ComposerKt.sourceInformation(composer, "C2533@112343L226,2531@112219L385,2541@112760L155,2539@112637L313:WorkbenchScreen.kt#i8dmng");
        // The body runs unless the flags under mask 17 equal 16 and the composer allows skipping.
        // For example, changed = 16 with skipping allowed goes to skipToGroupEnd, while changed =
        // 17 gives 17 and emits both items.
        if ((changed & 17) != 16 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-434418250, changed, -1, "com.pelvavo.mobile.ui.screens.ProjectDrawer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorkbenchScreen.kt:2531)");
            }
            Function2<Composer, Integer, Unit> renameLabel = WorkbenchScreenLabels.renameLabel;
            // This start marker pairs with the end marker after the remembered rename action is
            // read.
            ComposerKt.sourceInformationMarkerStart(composer, -864105256, "CC(remember):WorkbenchScreen.kt#9igjgp");
            // The non-short-circuit | makes every changed call run on each pass, so the composer
            // records its comparisons in the same order each time.
            boolean renameChanged = composer.changed(this.$renameNode$delegate) | composer.changedInstance(this.$node) | composer.changed(this.$renameText$delegate) | composer.changed(this.$actionNode$delegate);
            MutableState<ProjectTreeNode> mutableState = this.$renameNode$delegate;
            ProjectTreeNode projectTreeNode = this.$node;
            MutableState<String> mutableState2 = this.$renameText$delegate;
            MutableState<ProjectTreeNode> mutableState3 = this.$actionNode$delegate;
            Object rememberedRename = composer.rememberedValue();
            // On first composition the slot holds Empty, so an action is created. Later, a change
            // to any of the four compared inputs, such as the renameText holder, replaces the
            // stored action.
            if (renameChanged || rememberedRename == Composer.Companion.getEmpty()) {
                Object renameValue = new ProjectDrawerRenameAction(projectTreeNode, mutableState, mutableState2, mutableState3);
                composer.updateRememberedValue(renameValue);
                rememberedRename = renameValue;
            }
            Function0 renameClick = (Function0) rememberedRename;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Emits the rename item with its remembered click action and leaves the other optional
            // arguments null or false.
            AndroidMenu_androidKt.DropdownMenuItem(renameLabel, renameClick, null, null, null, false, null, null, null, composer, 6, 508);
            Function2<Composer, Integer, Unit> deleteLabel = WorkbenchScreenLabels.deleteLabel;
            ComposerKt.sourceInformationMarkerStart(composer, -864091983, "CC(remember):WorkbenchScreen.kt#9igjgp");
            // The delete action does not capture the rename text, so only three inputs are
            // compared here.
            boolean deleteChanged = composer.changed(this.$deleteNode$delegate) | composer.changedInstance(this.$node) | composer.changed(this.$actionNode$delegate);
            MutableState<ProjectTreeNode> mutableState4 = this.$deleteNode$delegate;
            ProjectTreeNode projectTreeNode2 = this.$node;
            MutableState<ProjectTreeNode> mutableState5 = this.$actionNode$delegate;
            Object rememberedDelete = composer.rememberedValue();
            if (deleteChanged || rememberedDelete == Composer.Companion.getEmpty()) {
                Object deleteValue = new ProjectDrawerDeleteAction(projectTreeNode2, mutableState4, mutableState5);
                composer.updateRememberedValue(deleteValue);
                rememberedDelete = deleteValue;
            }
            Function0 deleteClick = (Function0) rememberedDelete;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Emitted second, so it follows the rename item in the menu column.
            AndroidMenu_androidKt.DropdownMenuItem(deleteLabel, deleteClick, null, null, null, false, null, null, null, composer, 6, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // No relevant change and skipping is allowed, so the previously emitted items are kept
            // as they are.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
