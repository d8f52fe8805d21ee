package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvavo.mobile.AppViewModel

// SCAFFOLD: temporary placeholder while the real screen is written; never merged into main.
@Composable
fun ProfileScreen(model: AppViewModel, onAiTaskWindowEnabledChange: (Boolean) -> Unit, onLoginClick: () -> Unit, onQuestionnaireVisibleChange: (Boolean) -> Unit) = Text("我的")
