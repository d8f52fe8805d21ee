/*
 * Holds composable lambdas for the new project screen as properties of a single object, so each
 * lambda is created once and reused wherever it is passed. Each lambda's receiver type decides
 * where it fits: plain lambdas go into ordinary content slots, LazyItemScope ones into lazy list
 * items, and the RowScope one into row-based content. lambda6 draws its body by passing lambda5 as
 * a Surface's content.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.StudioAccentSoft
import com.pelvavo.mobile.ui.theme.StudioMuted

/**
 * Composable lambdas shared by the new project screen.
 */
internal object ComposableSingletons {
  /**
   * Back-arrow icon with a content description, so screen readers announce it, unlike the check
   * icon in lambda8, which passes null.
   */
  val lambda1 : @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.ArrowBack,
        contentDescription = "返回")
  }

  /**
   * Bare label text with no receiver, so it fits any parameterless composable slot.
   */
  val lambda2 : @Composable () -> Unit = @Composable {
    Text(text = "项目名称")
  }

  val lambda3 : @Composable () -> Unit = @Composable {
    Text(text = "项目包名")
  }

  /**
   * The LazyItemScope receiver lets this be passed straight in as lazy list item content; lambda7
   * uses the same title style for the next section heading.
   */
  val lambda4 : @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "开发语言",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * The padding sits inside the Column, so when lambda6 wraps this in a Surface, the tinted
   * rounded background extends 16 dp around the text.
   */
  val lambda5 : @Composable () -> Unit = {
    Column(modifier = Modifier.padding(16.dp)) {
      Text(text = "尚未安装开发环境",
          style = MaterialTheme.typography.titleMedium)
      Text(text = "请先在扩展中心安装 Lua、Java、Python、Go 或 C/C++ 工具链。",
          color = StudioMuted,
          style = MaterialTheme.typography.bodySmall)
    }
  }

  /**
   * Reuses lambda5 as the Surface content, adding a full-width tinted card with 8 dp rounded
   * corners around the message.
   */
  val lambda6 : @Composable LazyItemScope.() -> Unit = @Composable {
    Surface(modifier = Modifier.fillMaxWidth(),
        color = StudioAccentSoft,
        content = lambda5,
        shape = RoundedCornerShape(8.dp))
  }

  val lambda7 : @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "项目模板",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * The RowScope receiver matches content that lays out its children in a row; the Spacer keeps 10
   * dp between the icon and the label.
   */
  val lambda8 : @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.Outlined.Check,
        contentDescription = null)
    Spacer(modifier = Modifier.width(10.dp))
    Text(text = "新建",
        style = MaterialTheme.typography.titleMedium)
  }
}
