/*
 * Shows a fixed privacy notice. It inflates the privacy layout, applies the app skin, makes the
 * back button close the screen, and fills one text view with a hard-coded Chinese policy text. The
 * text covers data flow, storage, permissions, user control and usage rules.
 */
package ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import layout.Skin;

import shop.LOCAmcp.xyz.R;

public class PrivacyActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_privacy);
        Skin.apply(this);
        // Finishing the activity returns to whichever screen opened it, because nothing else is
        // kept on the stack here.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        TextView tv = findViewById(R.id.tvPrivacy);
        // The notice is one literal string joined with newlines, and blank-line pairs separate its
        // six numbered sections. Nothing comes from string resources, so any wording change means
        // editing this concatenation.
        String t =
            "一、我们不收集你的任何数据\n"
            + "本应用没有自建服务器，不会上传你的聊天内容、文件、截图或 API Key。\n\n"
            + "二、数据流向只有两条（都在你自己的控制下）\n"
            + "1) 本机：App ↔ 你手机上的 LOCAmcp 模块（http://127.0.0.1:5399），仅在本机内部通信；\n"
            + "2) 外网：App → 你自己填写的 AI 接口（如 DeepSeek / OpenAI / 自建），用于生成回答。\n"
            + "   你的对话与工具执行结果会作为上下文发给该 AI 接口，请阅读该服务商的隐私政策。\n\n"
            + "三、信息如何存储\n"
            + "• API Key：使用 Android Keystore（AES/GCM）加密后保存在本机；\n"
            + "• 对话记录：仅保存在本机 App 私有目录（可随时在对话页清空）；\n"
            + "• 崩溃日志：仅保存在本机，可在主页一键查看/清除。\n\n"
            + "四、权限说明\n"
            + "• 悬浮窗：用于显示悬浮球；\n"
            + "• 通知：用于常驻提醒与快捷操作；\n"
            + "• 网络：用于连接你填写的 AI 接口；\n"
            + "• 开机自启（可选）：重启后恢复悬浮球。\n\n"
            + "五、你的控制权\n"
            + "随时可在主页关闭服务、清空对话、清除崩溃日志、卸载即删除全部本地数据。\n\n"
            + "六、合规提醒\n"
            + "本工具仅用于你自己的设备或已获授权的环境。请勿用于破解他人文件、绕过第三方风控、\n"
            + "在线竞技作弊或攻击他人设备。\n\n"
            + "作者联系方式 QQ：123456789";
        tv.setText(t);
    }
}
