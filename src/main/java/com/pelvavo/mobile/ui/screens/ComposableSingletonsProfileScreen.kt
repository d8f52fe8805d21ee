package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.R
import com.pelvavo.mobile.ui.components.SectionHeader
import com.pelvavo.mobile.ui.components.SoftPanel
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioMuted

/**
 * Identifiers keep their backtick-quoted form, including minus signs, so any reference must repeat
 * the exact name. Renaming a property means updating the references inside the donation card and
 * the SoftPanel wrappers, which point to their content lambdas by name.
 */
internal object ProfileScreenSingletons {
    /**
     * Header for the "我的" (mine) section. Its LazyItemScope receiver lets it be passed wherever a
     * lazy list expects item content.
     */
    internal val `lambda$-1952088988`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("我的", "账号、发布与应用设置")
    }

    // loginLabel
    internal val `lambda$376414679`: @Composable RowScope.() -> Unit = {
        Text("登录")
    }

    // logoutLabel
    internal val `lambda$-1202977341`: @Composable RowScope.() -> Unit = {
        Text("退出")
    }

    /**
     * Trailing forward arrow. Its null contentDescription marks it as decorative, so accessibility
     * services skip it. The five values that follow draw exactly the same icon.
     */
    internal val `lambda$-1907419473`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    /**
     * Same arrow as the one above. It is a separate instance with identical output.
     */
    internal val `lambda$112362392`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$-1288529097`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    /**
     * Same forward arrow, still without a description. Any row that needs a spoken hint has to
     * supply its own label.
     */
    internal val `lambda$1605546710`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$204655221`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    /**
     * Last arrow of this first run. A different icon needs its own value, because changing this
     * one affects only the slots that are given this exact property.
     */
    internal val `lambda$-1196236268`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    // cancelLabel
    internal val `lambda$-81587377`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // emailCodeLabel
    internal val `lambda$-1651878637`: @Composable () -> Unit = {
        Text("邮箱验证码")
    }

    // resendCodeLabel
    internal val `lambda$-1445382320`: @Composable RowScope.() -> Unit = {
        Text("重新发送验证码")
    }

    // usernameHint
    internal val `lambda$343568706`: @Composable () -> Unit = {
        Text("用户名至少 3 个字符")
    }

    // passwordLabel
    internal val `lambda$1317277587`: @Composable () -> Unit = {
        Text("密码")
    }

    // qqEmailLabel
    internal val `lambda$632331503`: @Composable () -> Unit = {
        Text("QQ 邮箱")
    }

    // qqEmailHint
    internal val `lambda$645336071`: @Composable () -> Unit = {
        Text("请输入纯数字 QQ 邮箱")
    }

    /**
     * Same text as the emailCodeLabel value above but a separate lambda. Editing one of these two
     * labels leaves the other unchanged.
     */
    internal val `lambda$284250251`: @Composable () -> Unit = {
        Text("邮箱验证码")
    }

    // codeHint
    internal val `lambda$-1589570141`: @Composable () -> Unit = {
        Text("请输入 6 位数字")
    }

    // sendLabel
    internal val `lambda$1662714632`: @Composable RowScope.() -> Unit = {
        Text("发送")
    }

    // answerLabel
    internal val `lambda$636015207`: @Composable () -> Unit = {
        Text("答案")
    }

    // quickLoginButton
    internal val `lambda$-2071061824`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Forum, contentDescription = null)
        Text("青石论坛快捷登录", modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * Header for the diagnostics section ("诊断"), whose subtitle speaks of recording runtime and
     * development information on demand.
     */
    internal val `lambda$1352732295`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("诊断", "按需记录运行和开发信息")
    }

    /**
     * Header for the optional device-permissions section.
     */
    internal val `lambda$-2121247665`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("权限", "可选的设备能力")
    }

    /**
     * Header for the development-environment section: toolchain, build and release configuration.
     */
    internal val `lambda$-379604467`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("开发环境", "工具链、构建和发布配置")
    }

    /**
     * Starts a second run of eight identical forward arrows, all with a null contentDescription
     * like the first run.
     */
    internal val `lambda$-2130100382`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$-167527914`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$754459149`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$165524622`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$-423409905`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$-1012344432`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    internal val `lambda$-1601278959`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    /**
     * Last arrow of the second run. It draws the same icon as the seven before it.
     */
    internal val `lambda$2104753810`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    // doneLabel
    internal val `lambda$2092264381`: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    // editorAiPanelLabel
    internal val `lambda$1659650582`: @Composable () -> Unit = {
        Text("编辑器 AI 面板")
    }

    // saveButton
    internal val `lambda$-967675103`: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    // resetDefaultLabel
    internal val `lambda$277835570`: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    // githubDownloadLabel
    internal val `lambda$1489481357`: @Composable () -> Unit = {
        Text("GitHub 下载设置")
    }

    // deleteRouteIcon
    internal val `lambda$204218766`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "删除线路")
    }

    // addRouteButton
    internal val `lambda$1540176335`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("添加线路")
    }

    // closeLabel
    internal val `lambda$-1929905904`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    // appreciationLabel
    internal val `lambda$1191736297`: @Composable () -> Unit = {
        Text("赞赏支持")
    }

    // donationQrImage
    internal val `lambda$409558615`: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.calnevia_donation_qr),
            contentDescription = "赞赏码",
            modifier = Modifier.size(260.dp),
            contentScale = ContentScale.Fit
        )
    }

    // donationCard
    internal val `lambda$-2021422712`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // White rounded surface with a thin studioBorder outline around the QR image. The
            // image lambda is referenced inside this lambda's body, so it is read when the card is
            // drawn rather than when the object initializes, and declaration order between the two
            // properties does not matter.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                border = BorderStroke(1.dp, studioBorder),
                content = `lambda$409558615`
            )
            // Muted small-text thank-you line under the QR code. The Column's spacedBy(10.dp) sets
            // the gap between it and the image.
            Text(
                "感谢你对 CalneVia Studio 的支持",
                color = studioMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Second "关闭" (close) label with the same text as closeLabel. It is a separate instance, so
     * the two can diverge if edited.
     */
    internal val `lambda$1592344805`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    /**
     * Title text for the editor and theme settings.
     */
    internal val `lambda$-1718892948`: @Composable () -> Unit = {
        Text("编辑器与主题")
    }

    /**
     * Second "完成" (done) label, a duplicate of doneLabel's text in its own RowScope lambda.
     */
    internal val `lambda$-1370534784`: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    // skillBookLabel
    internal val `lambda$-249221652`: @Composable () -> Unit = {
        Text("技能书")
    }

    // skillBookDescription
    internal val `lambda$-862336746`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "技能书是轻量 AI 规则包，安装后会自动加入当前会话。支持输入 GitHub 仓库、目录或 SKILL.md 链接。",
            color = studioMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // githubSkillLinkLabel
    internal val `lambda$-784652543`: @Composable () -> Unit = {
        Text("GitHub 技能书链接")
    }

    // githubRepoPlaceholder
    internal val `lambda$-1695532286`: @Composable () -> Unit = {
        Text("github.com/owner/repo")
    }

    // submitButton
    internal val `lambda$1640869020`: @Composable RowScope.() -> Unit = {
        Text("提交")
    }

    // cancelOutlinedLabel
    internal val `lambda$292745496`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // feedbackLabel
    internal val `lambda$-840822264`: @Composable () -> Unit = {
        Text("问题反馈")
    }

    // questionOrSuggestionLabel
    internal val `lambda$1594319959`: @Composable () -> Unit = {
        Text("问题或建议")
    }

    // contactLabel
    internal val `lambda$838588288`: @Composable () -> Unit = {
        Text("联系方式（选填）")
    }

    /**
     * Lazy-list item with the privacy policy heading. Full width plus CenterHorizontally centers
     * the title and the update line. The 6.dp horizontal padding keeps them off the edges.
     */
    internal val `lambda$326004709`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Semibold headlineSmall title, the largest text style used in this object.
            Text(
                "隐私政策",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall
            )
            // Update line in muted bodySmall beneath the title. It is literal text and does not
            // track any real change to the policy.
            Text(
                "最后更新日期：2026年8月",
                color = studioMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Body of the privacy policy, shown only through the privacyPanel wrapper below. It has 18.dp
     * padding, 12.dp gaps between paragraphs and start alignment for long text.
     */
    internal val `lambda$1219747305`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Intro paragraph. It names the areas the policy covers: project development, account
            // login, AI services and diagnostics.
            Text("CalneVia Studio 重视你的隐私。本政策说明应用在项目开发、账号登录、AI 服务和故障诊断过程中如何处理数据。")
            // Each PrivacySection call takes a title and a body. The section numbers live inside
            // the title strings, so adding or reordering sections means renumbering the titles by
            // hand.
            PrivacySection(
                "1. 信息处理",
                "设备和应用版本用于兼容性判断；社区账号信息用于登录与展示头像；项目文件默认保存在设备本地；开启日志后会记录运行、构建和错误诊断信息。"
            )
            // Section text about AI requests. It says that messages and the project content they
            // need go to the user-configured model service, and that API keys stay local.
            PrivacySection(
                "2. AI 服务",
                "使用 AI 时，你提交的消息以及完成任务所需的项目内容会发送到你配置的模型服务。API 密钥保存在应用本地，不会写入项目文件或运行日志。"
            )
            // Section text about local storage in the working directory. It says data is sent out
            // only when the user uses AI, feedback or community features.
            PrivacySection(
                "3. 本地存储",
                "项目、扩展、构建产物和日志主要存储在 CalneVia Studio 工作目录。应用不会主动上传完整项目；只有你使用 AI、反馈或社区服务时，相关请求数据才会发送到对应服务。"
            )
            // Section text listing outside services contacted for extension downloads, community
            // login and AI requests.
            PrivacySection(
                "4. 第三方服务",
                "扩展下载可能访问 GitHub 或你设置的下载代理；社区登录访问青石论坛；AI 请求访问你选择的模型提供商。各服务的数据处理同时受其隐私规则约束。"
            )
            // Section text listing the user's controls: logging, log deletion, logout, project
            // deletion and key removal.
            PrivacySection(
                "5. 数据控制",
                "你可以关闭日志记录、删除日志、退出社区账号、删除本地项目，并在 AI 配置中移除 API 密钥。卸载应用前请自行备份仍需保留的项目。"
            )
            // Last section, on data-protection measures. Its title number 6 must stay last unless
            // the titles are renumbered.
            PrivacySection(
                "6. 信息安全",
                "应用通过项目目录边界、扩展哈希校验和本地密钥存储降低数据风险。网络传输安全还取决于你配置的服务地址和网络环境。"
            )
        }
    }

    // privacyPanel
    internal val `lambda$1554713948`: @Composable LazyItemScope.() -> Unit = {
        SoftPanel(modifier = Modifier.fillMaxWidth(), content = `lambda$1219747305`)
    }

    // aboutPanelContent
    internal val `lambda$-2005839993`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // App launcher drawable shown at 76.dp. Its contentDescription is the app name, so
            // screen readers announce it.
            Image(
                painter = painterResource(R.drawable.ic_launcher),
                contentDescription = "CalneVia Studio",
                modifier = Modifier.size(76.dp)
            )
            // App name in semibold titleLarge under the icon.
            Text(
                "CalneVia Studio",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            // Version text is a string literal. Changing the app's build version does not update
            // it; this line must be edited by hand.
            Text("版本 2.0 (200)", color = studioMuted)
            // Muted one-line tagline ending the about card.
            Text("面向移动设备的多语言集成开发环境", color = studioMuted)
        }
    }

    /**
     * Puts the about content into a full-width SoftPanel so it can be used as one lazy-list item.
     */
    internal val `lambda$859179834`: @Composable LazyItemScope.() -> Unit = {
        SoftPanel(modifier = Modifier.fillMaxWidth(), content = `lambda$-2005839993`)
    }

    // featureIntroPanel
    internal val `lambda$-1345154242`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "功能介绍",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Muted paragraph summarizing editing, project, terminal, build and AI features. It is
            // plain text with no links or actions.
            Text(
                "支持代码编辑、项目管理、终端、扩展工具链、语法高亮、运行诊断与 APK 构建，并通过 Codex CLI 和 Chat Completions 提供项目级 AI 开发能力。",
                color = studioMuted
            )
        }
    }

    /**
     * Lazy-list wrapper that places the feature introduction inside a full-width SoftPanel.
     */
    internal val `lambda$-1135137231`: @Composable LazyItemScope.() -> Unit = {
        SoftPanel(modifier = Modifier.fillMaxWidth(), content = `lambda$-1345154242`)
    }

    /**
     * Another undescribed forward arrow, identical to the earlier runs.
     */
    internal val `lambda$1550670149`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    /**
     * Same forward arrow again. It is a separate instance from the one above.
     */
    internal val `lambda$-1014924434`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null)
    }

    // copyrightPanel
    internal val `lambda$-1325613120`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "版权声明",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text("Copyright © 2026 青石论坛 / CalneVia Studio", color = studioMuted)
            // Notes that bundled open-source components follow their own licenses, supplied with
            // the extensions and runtime libraries.
            Text("应用内开源组件分别遵循其项目许可证，具体许可信息随扩展和运行库提供。", color = studioMuted)
        }
    }

    internal val `lambda$-1115596109`: @Composable LazyItemScope.() -> Unit = {
        SoftPanel(modifier = Modifier.fillMaxWidth(), content = `lambda$-1325613120`)
    }

    /**
     * Back arrow. Unlike the forward arrows, it carries the contentDescription "返回" (back), so
     * accessibility services announce it as a navigation control.
     */
    internal val `lambda$2092099846`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }
}
