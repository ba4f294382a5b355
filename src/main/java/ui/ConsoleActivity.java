/*
 * Builds a one-screen command console entirely in code. It has a title bar with a clear button, a
 * scrolling monospaced output pane, a row of preset command buttons, and an input line with a run
 * button. Each command is passed to "su -c" on a background thread. Its stderr, stdout and exit
 * code are then appended to the pane in colour. All output goes through one shared
 * SpannableStringBuilder, which is only changed on the main thread, so worker threads never touch
 * views. onCreate must build the views before append or run can be used.
 */
package ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ConsoleActivity extends Activity {
    /**
     * These are opaque ARGB colours. ACC marks echoed commands and exit code 0, while ERR marks
     * stderr, non-zero exits and failures.
     */
    private static final int BG=0xFF0B0E14, FG=0xFFC8D0E0, ACC=0xFF4ADE80, ERR=0xFFF87171;

    private TextView out; private EditText input; private ScrollView scroller;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the whole transcript with its colour spans. Nothing trims it, so it grows until the
     * clear button empties it.
     */
    private android.text.SpannableStringBuilder buf = new android.text.SpannableStringBuilder();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        root.setPadding(dp(12),dp(12),dp(12),dp(12));

        // title
        LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title=new TextView(this); title.setText("⌨ LOCAmcp 终端"); title.setTextColor(0xFFFFFFFF); title.setTextSize(17); title.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Both buf and the view must be cleared, because append re-sets the view from buf.
        // Clearing only the view would bring the old text back on the next append.
        Button clear=mkBtn("清屏",0xFF2A3142); clear.setOnClickListener(new View.OnClickListener(){public void onClick(View v){buf.clear();out.setText("");} });
        bar.addView(clear);
        root.addView(bar);

        TextView note=new TextView(this); note.setText("命令走 root 执行 ✓ 首次会弹一次授权 ✓");
        note.setTextColor(0xFF6B7280); note.setTextSize(11); note.setPadding(0,dp(4),0,dp(8));
        root.addView(note);

        // output
        scroller=new ScrollView(this); scroller.setBackgroundColor(0xFF070A10);
        out=new TextView(this); out.setTypeface(Typeface.MONOSPACE); out.setTextColor(FG);
        out.setTextSize(12); out.setPadding(dp(10),dp(10),dp(10),dp(10));
        out.setMovementMethod(new ScrollingMovementMethod());
        out.setTextIsSelectable(true);
        scroller.addView(out,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the output pane take all the vertical space left over
        // by the bar, note, preset row and input row.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1); lp.setMargins(0,0,0,dp(8));
        root.addView(scroller,lp);

        // quick buttons
        HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false);
        LinearLayout qr=new LinearLayout(this); qr.setOrientation(LinearLayout.HORIZONTAL);
        // Each entry is a {label, command} pair. The label is the button text, and the command
        // string is run unchanged.
        final String[][] quick = {
            {"模块状态","sh /data/adb/modules/locamcp.android/action.sh status"},
            {"工具链","sh /data/adb/modules/locamcp.android/action.sh toolchain"},
            {"我的设备","getprop ro.product.model; getprop ro.build.version.release"},
            {"跑个JS","/data/adb/modules/locamcp.android/bin/qjs -e 'console.log(\"hello from quickjs \"+(1+1))'"},
            {"抓个网页","curl -s -m 10 https://api.bilibili.com/x/web-interface/popular?ps=1 | head -c 300"},
            {"看目录","ls -lh /data/adb/modules/locamcp.android/bin/"},
            {"磁盘","df -h /data | tail -2"}
        };
        for(final String[] q : quick){
            Button bb=mkBtn(q[0],0xFF1E2536); bb.setTextColor(ACC);
            // A preset fills the input and then calls run. run reads and clears the input, so
            // presets take the same echo and execution path as typed commands.
            bb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ input.setText(q[1]); run(); }});
            LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); bp.setMargins(0,0,dp(6),0); qr.addView(bb,bp);
        }
        hs.addView(qr); root.addView(hs,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // input row
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(8),0,0);
        TextView pr=new TextView(this); pr.setText("$ "); pr.setTextColor(ACC); pr.setTypeface(Typeface.MONOSPACE); pr.setTextSize(15); row.addView(pr);
        input=new EditText(this); input.setHint("输入命令…"); input.setHintTextColor(0xFF4B5563);
        input.setTextColor(FG); input.setTypeface(Typeface.MONOSPACE); input.setTextSize(13);
        input.setSingleLine(true); input.setImeOptions(EditorInfo.IME_ACTION_GO);
        row.addView(input,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button runb=mkBtn("执行",0xFF2563EB); runb.setTextColor(0xFFFFFFFF);
        runb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ run(); }});
        row.addView(runb);
        root.addView(row);

        setContentView(root);
        append("LOCAmcp 终端就绪 ✓\n上面那排按钮可以直接点 ✓ 也可以在下面自己敲 ✓\n", 0xFF6B7280);
    }

    private Button mkBtn(String t,int bg){ Button b=new Button(this); b.setText(t); b.setTextSize(12); b.setAllCaps(false); b.setTextColor(FG); b.setBackgroundColor(bg); b.setPadding(dp(12),dp(4),dp(12),dp(4)); return b; }
    /**
     * Converts dp to pixels, rounding to nearest. For example, 10dp at density 2.625 gives 26.25 +
     * 0.5 = 26.75, which is truncated to 26.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }

    private void append(final String s, final int color){
        // append is called from worker threads, so posting to uiHandler serialises buffer edits on
        // the main thread in call order. The scroll is posted a second time so it runs after the
        // TextView has laid out the new text. Scrolling at once could stop short of the new
        // bottom.
        uiHandler.post(new Runnable(){public void run(){ buf.append(s, new android.text.style.ForegroundColorSpan(color), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); out.setText(buf); scroller.post(new Runnable(){public void run(){scroller.fullScroll(ScrollView.FOCUS_DOWN);}});} });
    }

    private void run(){
        // Empty or whitespace-only input does nothing. Every other command gets its own thread, so
        // outputs of overlapping commands may land after later echoes.
        final String cmd = input.getText().toString().trim(); if(cmd.length()==0) return; input.setText("");
        append("\n$ "+cmd+"\n", ACC);
        new Thread(new Runnable(){ public void run(){
            try{
                // 走 root：su -c cmd
                Process p = Runtime.getRuntime().exec(new String[]{"su","-c",cmd});
                BufferedReader o=new BufferedReader(new InputStreamReader(p.getInputStream()));
                final BufferedReader e=new BufferedReader(new InputStreamReader(p.getErrorStream()));
                // Stderr is drained on its own thread while stdout is read, so neither pipe can
                // fill up and stall the command. It is still printed ahead of stdout.
                final StringBuilder eb=new StringBuilder();
                Thread et=new Thread(new Runnable(){ public void run(){ try{ String x; while((x=e.readLine())!=null) eb.append(x).append("\n"); }catch(Throwable ig){} }});
                et.start();
                StringBuilder ob=new StringBuilder(); String l;
                // Collection stops once more than 200000 characters are held. Any stdout after
                // that point is still read, so the command can finish, but dropped.
                while((l=o.readLine())!=null){ if(ob.length()<=200000) ob.append(l).append("\n"); }
                // Waiting happens only after stdout reaches end of stream. Joining the stderr
                // thread makes sure eb is complete and visible here before it is read.
                int code = p.waitFor();
                et.join();
                p.destroy(); // 释放三条管道
                String err=eb.toString();
                // Stderr is shown only when it contains something other than whitespace.
                if(err.trim().length()>0) append(err, ERR);
                // Empty stdout still appends an empty string, which re-sets the view and scrolls
                // to the bottom.
                append(ob.length()>0?ob.toString():"", FG);
                append("[退出码 "+code+"]\n", code==0?ACC:ERR);
            }catch(Throwable t){
                // Any failure from exec, reading or waiting lands here, for example when su cannot
                // be started. In that case no exit-code line is printed.
                append("执行失败: "+t+"\n（如果是权限问题 ✓ 请在弹出的 root 授权里点允许 ✓）\n", ERR);
            }
        }}).start();
    }
}
