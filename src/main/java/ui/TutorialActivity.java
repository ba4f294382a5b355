/*
 * Builds a scrolling tutorial from the PNG images in the "tutorial" assets folder. File names are
 * sorted, and each decodable image is appended to tutBox followed by a small centred caption. The
 * caption shows a running number and the file name stripped of its numeric prefix and extension.
 */
package ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;

import layout.Skin;

import shop.LOCAmcp.xyz.R;

public class TutorialActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_tutorial);
        Skin.apply(this);
        Skin.applyAccentTree(getWindow().getDecorView());
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        LinearLayout box = findViewById(R.id.tutBox);
        TextView tStep = findViewById(R.id.tvStep);
        try {
            String[] names = getAssets().list("tutorial");
            // With no listing the screen stays empty apart from the back button.
            if (names == null) return;
            // Sorting is lexicographic, so numeric prefixes keep their order only when they have
            // equal width, e.g. "02-" before "10-".
            Arrays.sort(names);
            // The count shown is the number of entries in the folder, taken before the PNG filter
            // below.
            tStep.setText("共 " + names.length + " 张");
            // Converts the dp margins to pixels; at density 3, 8 dp becomes 24 px and 16 dp
            // becomes 48 px.
            float dp = getResources().getDisplayMetrics().density;
            int idx = 0;
            for (String nm : names) {
                if (!nm.toLowerCase().endsWith(".png")) continue;
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = (int)(8 * dp);
                iv.setLayoutParams(lp);
                iv.setAdjustViewBounds(true);
                try {
                    InputStream is = getAssets().open("tutorial/" + nm);
                    Drawable d = Drawable.createFromStream(is, nm);
                    is.close();
                    iv.setImageDrawable(d);
                } catch (Throwable ignored) { continue; }
                box.addView(iv);
                TextView t = new TextView(this);
                // Example: "03-Open settings.PNG" becomes "Open settings", and as the first shown
                // image its caption reads "1 / Open settings".
                String step = nm.replaceAll("^[0-9]+-", "").replaceAll("(?i)\\.png$", "");
                idx++;
                t.setText(idx + " / " + step);
                t.setTextSize(12); t.setGravity(Gravity.CENTER);
                t.setTextColor(Color.parseColor("#5C6671"));
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tlp.bottomMargin = (int)(16 * dp);
                t.setLayoutParams(tlp);
                box.addView(t);
            }
        } catch (Throwable ignored) {}
    }
}
