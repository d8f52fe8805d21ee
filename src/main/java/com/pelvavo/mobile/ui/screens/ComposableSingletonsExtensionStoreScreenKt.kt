/*
 * Holds fixed pieces of the extension store UI as internal, reassignable composable lambda
 * properties: button labels, tab titles, a search placeholder and icon, loading and empty states,
 * and a download-safety notice. Each lambda reads only string constants, theme values and icons,
 * so one instance can be handed to any slot that needs the same content. The receiver type decides
 * where a lambda fits: RowScope lambdas go in slots that supply a row scope, LazyItemScope lambdas
 * are lazy-list items, and plain lambdas go in slots with no scope. lambda649776968 reads
 * lambdaNeg1403381789 each time it composes, so those two properties are linked.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioAccentSoft
import com.pelvavo.mobile.ui.theme.studioMuted

/*
 * 扩展商店界面中不捕获外部状态的 Composable lambda，作为单例复用。
 */
object ComposableSingletonsExtensionStoreScreenKt {
  /**
   * Cancel label for a slot that provides a RowScope receiver.
   */
  internal var lambda2027116461: @Composable RowScope.() -> Unit =
      {
        Text(text = "取消")
      }

  internal var lambda1047619535: @Composable () -> Unit =
      {
        Text(text = "已验证")
      }

  /**
   * Two-line notice: a medium-weight line saying downloads are safe, then muted small text saying
   * packages are checked after download and are not installed when incomplete or from an unusual
   * source. The 16 dp padding on every side keeps the text off the edges of the rounded surface
   * that wraps it below.
   */
  internal var lambdaNeg1403381789: @Composable
    () -> Unit =
      {
        Column(
          modifier = Modifier.padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(5.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          Text(text = "安全下载，放心使用", fontWeight = FontWeight.Medium)
          Text(
            text = "安装包会在下载后自动校验，文件不完整或来源异常时不会安装。",
            color = studioMuted,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }

  /**
   * Full-width list item that wraps the notice in a surface with 18 dp corners and the soft accent
   * colour. Content names the property rather than copying its body, so reassigning
   * lambdaNeg1403381789 changes what this item shows.
   */
  internal var lambda649776968: @Composable
    LazyItemScope.() -> Unit =
      {
        Surface(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(18.dp),
          color = studioAccentSoft,
          content = lambdaNeg1403381789,
        )
      }

  /**
   * No progress value is passed, so the bar is indeterminate and animates without showing an
   * amount.
   */
  internal var lambdaNeg1957575831: @Composable
    LazyItemScope.() -> Unit =
      {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      }

  /**
   * Centred placeholder shown while the extension catalogue syncs, with 48 dp of space above and
   * below. The empty-result item next uses the same layout and differs only in icon, tint and
   * text.
   */
  internal var lambdaNeg422667808: @Composable
    LazyItemScope.() -> Unit =
      {
        Column(
          modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Icon(Icons.Outlined.Refresh, contentDescription = null, tint = studioAccent)
          Text(text = "正在同步扩展目录", color = studioMuted)
        }
      }

  internal var lambda1736696649: @Composable
    LazyItemScope.() -> Unit =
      {
        Column(
          modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
          verticalArrangement = Arrangement.spacedBy(10.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Icon(Icons.Outlined.Extension, contentDescription = null, tint = studioMuted)
          Text(text = "没有匹配的扩展", color = studioMuted)
        }
      }

  /**
   * First of three tab labels: recommended, installed and all.
   */
  internal var lambdaNeg1682633059: @Composable
    () -> Unit =
      {
        Text(text = "推荐")
      }

  internal var lambdaNeg49800236: @Composable
    () -> Unit =
      {
        Text(text = "已安装")
      }

  internal var lambdaNeg742608975: @Composable
    () -> Unit =
      {
        Text(text = "全部")
      }

  internal var lambdaNeg944671889: @Composable RowScope.() -> Unit =
      {
        Text(text = "卸载")
      }

  internal var lambda1573860808: @Composable () -> Unit =
      {
        Text(text = "卸载扩展")
      }

  /**
   * The Box centres the icon only when the slot's constraints make the Box larger than the icon
   * itself.
   */
  internal var lambdaNeg1148280779: @Composable
    () -> Unit =
      {
        Box(contentAlignment = Alignment.Center) {
          Icon(Icons.Outlined.Extension, contentDescription = null)
        }
      }

  /**
   * Same text as lambdaNeg944671889 and lambda1197163206, but each is a separate property, so
   * reassigning one leaves the others unchanged.
   */
  internal var lambda1552767254: @Composable RowScope.() -> Unit =
        {
          Text(text = "卸载")
        }

  /**
   * Pause button content: an 18 dp icon, a 6 dp gap, then the label. The continue and cancel rows
   * below use the same 18 dp and 6 dp sizes.
   */
  internal var lambda1233733379: @Composable RowScope.() -> Unit =
      {
        Icon(
          Icons.Outlined.Pause,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(text = "暂停")
      }

  /**
   * Search field placeholder naming languages, tools and publishers as things to search for.
   */
  internal var lambdaNeg928875522: @Composable () -> Unit =
      {
        Text(text = "搜索语言、工具或发布者")
      }

  internal var lambdaNeg1285480342: @Composable RowScope.() -> Unit =
      {
        Icon(
          Icons.Outlined.PlayArrow,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(text = "继续")
      }

  internal var lambda1492878237: @Composable () -> Unit =
      {
        Icon(Icons.Outlined.Search, contentDescription = null)
      }

  /**
   * Security icon at 16 dp, smaller than the 18 dp icons used in the button rows.
   */
  internal var lambda1560162450: @Composable
    () -> Unit =
      {
        Icon(
          Icons.Outlined.Security,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
        )
      }

  internal var lambda768335226: @Composable RowScope.() -> Unit =
      {
        Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.size(6.dp))
        Text(text = "取消")
      }

  internal var lambda1197163206: @Composable RowScope.() -> Unit =
      {
        Text(text = "卸载")
      }

  /**
   * Label for an action that opens authorization.
   */
  internal var lambdaNeg1673553313: @Composable RowScope.() -> Unit =
      {
        Text(text = "打开授权")
      }

  internal var lambda1854981868: @Composable RowScope.() -> Unit =
      {
        Text(text = "取消")
      }
}
