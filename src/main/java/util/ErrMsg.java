/*
 * Maps a raw error string to a Chinese hint with a next step by testing substrings in a fixed
 * if-else chain. The first matching branch wins, and text that matches nothing is returned
 * unchanged. Most tests run on a lowercased copy, while the first three compare the original text.
 * Branch order decides overlaps, so moving a branch changes which hint a message gets.
 */
package util;

// 把冰冷的英文报错翻译成小白扫一眼就知道下一步的中文提示。
// 每条都带动作（→ 去哪点 / 干什么），不带行话堆砌。
public class ErrMsg {

    public static String explain(String raw) {
        String msg = raw;
        // Null and empty input both give the generic unknown-error text rather than an empty hint.
        if (msg == null || msg.length() == 0) return "未知错误";
        String m = msg.toLowerCase();
        if ("unfilled-key".equals(msg) || msg.indexOf("未填写 API Key") >= 0) {
            msg = "还没填 API Key\n→ 打开 App 主页 →「AI 模型」卡片 → 粘贴 Key → 保存\n（每次重装 App 后都要重粘一次）";
        } else if (msg.indexOf("未填写 AI 接口地址") >= 0) {
            msg = "还没填接口地址\n→ 主页「AI 模型」卡片 → 服务商 → 点【更换】选一个就行";
        } else if (msg.indexOf("版本过低") >= 0 || msg.indexOf("已停止服务") >= 0) {
            msg = "模块版本过低\n→ 下载最新模块包，直接刷入升级（别点卸载，会清掉激活状态）";
        } else if (m.contains("failed to connect") || m.contains("connection refused") ||
                   m.contains("econnrefused") || m.contains("connect timed out") ||
                   m.contains("返回为空")) {
            msg = "连不上 MCP 模块\n→ ① 确认模块已刷入并重启过 ② 主页点「自动检测」重新识别 ③ 还是不行就重启手机";
        } else if (m.contains("401") || m.contains("unauthorized") || m.contains("invalid api key") ||
                   m.contains("incorrect api key") || m.contains("invalid_api_key") ||
                   m.contains("token无效") || m.contains("token 无效") ||
                   m.contains("authentication fails") || m.contains("invalid token")) {
            msg = "API Key 无效\n→ ① 换了服务商，Key 也要换成对应的（不同平台 Key 不能混用）\n→ ② 检查粘贴时有没有多带空格或换行\n→ ③ 到平台后台确认这个 Key 还没被删";
        } else if (m.contains("403") || m.contains("permission_denied") || m.contains("access denied")) {
            msg = "没有权限（403）\n→ ① Key 可能没开通该模型 ② 或账号未实名/未开通服务";
        } else if (m.contains("402") || m.contains("insufficient") || m.contains("balance") ||
                   m.contains("余额") || m.contains("欠费") || m.contains("quota exhausted")) {
            msg = "余额不足\n→ ① 去平台充值 ② 或换成有免费额度的平台（服务商里选「智谱 GLM」或「硅基流动」）";
        } else if (m.contains("429") || m.contains("rate limit") || m.contains("too many requests") ||
                   m.contains("请求过快") || m.contains("限流")) {
            msg = "请求太频繁被限流\n→ 稍等十几秒再发；或换个平台/换个模型（免费额度平台限流更明显）";
        } else if (m.contains("额度") || m.contains("quota")) {
            msg = "额度不足\n→ 去平台充值，或换「智谱 GLM」「硅基流动」这类免费额度平台";
        } else if (m.contains("model") && (m.contains("not found") || m.contains("not exist") ||
                   m.contains("does not exist") || m.contains("invalid model") || m.contains("unknown model")) ||
                   m.contains("model_not_found")) {
            msg = "模型名不存在\n→ 主页点「获取模型」，从列表里重新选一个（免费平台优先选带 Flash / Air 的）";
        } else if (m.contains("context") && (m.contains("length") || m.contains("exceed") || m.contains("too long"))) {
            msg = "对话太长了，超出模型上限\n→ 新开一个会话（历史消息太多时会这样）";
        } else if (m.contains("404") || m.contains("not_found")) {
            msg = "接口地址不对（404）\n→ 主页「AI 模型」卡片 → 服务商 → 点【更换】重新选一次（会自动填对地址）";
        } else if ((m.contains(" 400") || m.contains("400 "))) {
            msg = "请求被拒绝（400，参数问题）\n→ ① 点「获取模型」重选模型 ② 或换服务商试试";
        } else if (m.contains("unknownhost") || m.contains("nodename nor servname") ||
                   m.contains("no address associated")) {
            msg = "域名解析失败\n→ ① 检查网络 ② 接口地址是否写错 ③ 换 WiFi/流量再试";
        } else if (m.contains("timeout") || m.contains("timed out") || m.contains("超时")) {
            msg = "请求超时\n→ ① 网络慢 ② 或回答太长，点「重试」 ③ 换个更快的模型";
        } else if (m.contains("ssl") || m.contains("handshake") || m.contains("certificate") ||
                   m.contains("connection reset") || m.contains("broken pipe") || m.contains("eof")) {
            msg = "连接被中断\n→ 多为网络被干扰：换个网络（WiFi ↔ 流量）再试；公司/校园网常见";
        } else if (m.contains("eof") || m.contains("返回内容为空") || m.contains("empty response")) {
            msg = "服务商返回空内容\n→ 换个模型重试；免费模型偶尔会这样";
        } else if (m.contains(" 500") || m.contains(" 502") || m.contains(" 503") || m.contains(" 504") ||
                   m.contains("server error") || m.contains("bad gateway") || m.contains("unavailable")) {
            msg = "服务商自己出故障了\n→ 不是你的问题，等几分钟再试；急用可以换「服务商」里的另一家";
        } else if (m.contains("tool") && (m.contains("error") || m.contains("failed"))) {
            msg = "工具执行失败\n→ 把 AI 说的原因看一眼；涉及改文件/卸载的先确认再动手";
        }
        return msg;
    }
}
