package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URI;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import layout.Skin;

/** 全部设置存在 shared_prefs/locamcp.xml；API Key 用 Android Keystore 的 AES/GCM 加密后再存。 */
public class Prefs {
    private static final String ALIAS = "locamcp_key";
    private final SharedPreferences sp;

    public Prefs(Context c) { sp = c.getApplicationContext().getSharedPreferences("locamcp", Context.MODE_PRIVATE); }

    private String s(String k, String d) { return sp.getString(k, d); }
    private void put(String k, String v) { sp.edit().putString(k, v == null ? "" : v).apply(); }
    private boolean b(String k, boolean d) { return sp.getBoolean(k, d); }
    private void put(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }
    private int i(String k, int d) { return sp.getInt(k, d); }
    private void put(String k, int v) { sp.edit().putInt(k, v).apply(); }

    public String mcpUrl() { return s("mcp_url", "http://127.0.0.1:5399/mcp"); }
    public void setMcpUrl(String v) { put("mcp_url", v); }
    public String mcpToken() { return s("mcp_token", ""); }
    public void setMcpToken(String v) { put("mcp_token", v); }
    public String aiUrl() { return s("ai_url", ""); }
    public void setAiUrl(String v) { put("ai_url", v); }
    public String aiKey() { return dec("ai_key"); }
    public void setAiKey(String v) { enc("ai_key", v); }
    public String aiModel() { return s("ai_model", ""); }
    public void setAiModel(String v) { put("ai_model", v); }
    public String aiModel2() { return s("ai_model2", ""); }
    public void setAiModel2(String v) { put("ai_model2", v); }
    public String sysPrompt() { return s("sys_prompt", ""); }
    public void setSysPrompt(String v) { put("sys_prompt", v); }
    public int ballBase() { return i("ball_base", 64); }
    public void setBallBase(int v) { put("ball_base", v); }
    public int ballSize() { return i("ball_size", 64); }
    public void setBallSize(int v) { put("ball_size", v); }
    public boolean ballOn() { return b("ball_on", false); }
    public void setBallOn(boolean v) { put("ball_on", v); }
    public boolean streamOn() { return b("stream_on", true); }
    public void setStreamOn(boolean v) { put("stream_on", v); }
    public String toolGroups() { return s("tool_groups", "all"); }
    public void setToolGroups(String v) { put("tool_groups", v); }
    public boolean bootBall() { return b("boot_ball", false); }
    public void setBootBall(boolean v) { put("boot_ball", v); }
    public boolean confirmDanger() { return b("confirm_danger", true); }
    public void setConfirmDanger(boolean v) { put("confirm_danger", v); }
    public int maxTokens() { return i("max_tokens", 8192); }
    public void setMaxTokens(int v) { put("max_tokens", v); }
    public boolean autoFallback() { return b("auto_fallback", false); }
    public void setAutoFallback(boolean v) { put("auto_fallback", v); }
    public boolean autoRestartModule() { return b("auto_restart", false); }
    public void setAutoRestartModule(boolean v) { put("auto_restart", v); }
    public boolean autoBackup() { return b("auto_backup", false); }
    public void setAutoBackup(boolean v) { put("auto_backup", v); }
    public String persona() { return s("persona", ""); }
    public void setPersona(String v) { put("persona", v); }
    public String memory() { return s("memory", ""); }
    public void setMemory(String v) { put("memory", v); }
    public boolean dark() { return b("dark", false); }
    public void setDark(boolean v) { put("dark", v); }
    public int accent() { return i("accent", 0); }
    public void setAccent(int v) { put("accent", v); }
    public String accentName() { return s("accent_name", Skin.ACCENT_NAMES[0]); }
    public void setAccentName(String v) { put("accent_name", v); }
    public int floatW() { return i("float_w", 0); }
    public void setFloatW(int v) { put("float_w", v); }
    public int floatH() { return i("float_h", 0); }
    public void setFloatH(int v) { put("float_h", v); }
    public boolean firstRunDone() { return b("first_run_done", false); }
    public void setFirstRunDone(boolean v) { put("first_run_done", v); }
    public String statusCache() { return s("status_cache", ""); }
    public void setStatusCache(String v) { put("status_cache", v); }
    public String models() { return s("models", ""); }
    public void setModels(String v) { put("models", v); }
    public String modelsUrl() { return s("models_url", ""); }
    public void setModelsUrl(String v) { put("models_url", v); }
    public long lastBackup() { return sp.getLong("last_backup", 0L); }
    public void setLastBackup(long v) { sp.edit().putLong("last_backup", v).apply(); }

    /** 旧密文解不开（如重装后 Keystore 里的钥匙没了）时为 true，直到用户重新填写。 */
    public boolean keyNeedReset() { return b("key_need_reset", false); }
    public void clearKeyNeedReset() { put("key_need_reset", false); }

    /** 每个服务商 host 各存一份 Key，切换服务商时不丢。 */
    public String aiKeyByHost(String host) { return dec("ai_key@" + host); }
    public void setAiKeyByHost(String host, String key) { if (host != null && host.length() > 0) enc("ai_key@" + host, key); }

    /** "https://api.deepseek.com/v1" → "api.deepseek.com"；不是网址时为 ""。 */
    public static String hostOf(String url) {
        try { String h = new URI(url == null ? "" : url.trim()).getHost(); return h == null ? "" : h; }
        catch (Throwable t) { return ""; }
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            kg.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    // 存为 base64(iv):base64(密文)；空 Key 直接存空
    private void enc(String k, String plain) {
        if (plain == null || plain.length() == 0) { put(k, ""); return; }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
            put(k, Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP));
        } catch (Throwable t) { put(k, ""); }
    }

    private String dec(String k) {
        String v = s(k, "");
        int p = v.indexOf(':');
        if (p < 0) return "";
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(v.substring(0, p), Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(v.substring(p + 1), Base64.NO_WRAP)), "UTF-8");
        } catch (Throwable t) {
            put("key_need_reset", true);
            return "";
        }
    }
}
