/*
 * Runs the app end to end under Robolectric with native graphics. Fixture.up starts the loopback
 * MCP and AI servers. The splash screen is built and the intent it starts is passed on to
 * MainActivity, so the main screen opens the same way it would after a launch. Then the AI
 * address, key and model are typed, saved and models fetched, and the test waits until the status
 * mentions tools (工具) and the model list has been replaced. It prints what the screen shows and
 * renders the page into a PNG under target.
 */
package testing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import shop.LOCAmcp.xyz.R;
import ui.MainActivity;
import ui.SplashActivity;

/**
 * The start (`mvn -q test -Dtest=AppStart`): Robolectric is the phone. It starts the stand-ins, opens the
 * launcher screen as a user does, types the AI stand-in's address into the app's settings, then prints the
 * main screen and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        Fixture.up();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash hands off asynchronously, so the main looper runs for up to 10 s; peek leaves
        // the intent queued for getNextStartedActivity to take next.
        Fixture.waitFor(() -> Shadows.shadowOf(splash).peekNextStartedActivity() != null, 10000);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ((EditText) main.findViewById(R.id.etAiUrl)).setText(Fixture.aiBase);
        ((EditText) main.findViewById(R.id.etKey)).setText(Fixture.KEY);
        ((EditText) main.findViewById(R.id.etModel)).setText(Fixture.MODEL);
        // Save runs before fetch, so the typed address, key and model are in settings when the
        // fetch starts.
        main.findViewById(R.id.btnSave).performClick();
        main.findViewById(R.id.btnFetchModel).performClick();
        TextView status = main.findViewById(R.id.tvStatus);
        Spinner models = main.findViewById(R.id.spModel);
        // More than two entries means the fetched list arrived: in MainActivityTest, fetching two
        // models leaves three spinner entries.
        Fixture.waitFor(() -> status.getText().toString().contains("工具") && models.getCount() > 2, 30000);
        System.out.println("状态: " + status.getText());
        System.out.println(((TextView) main.findViewById(R.id.tvModule)).getText());
        System.out.println("服务商: " + ((TextView) main.findViewById(R.id.tvProvider)).getText());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < models.getCount(); i++) sb.append(i == 0 ? "" : ", ").append(models.getItemAtPosition(i));
        System.out.println("模型: " + sb);
        // The scroll view's first child is drawn rather than the scroll view, so the bitmap spans
        // the whole content height, not just the visible part.
        View page = ((android.view.ViewGroup) main.findViewById(R.id.mainScroll)).getChildAt(0);
        Bitmap bm = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap is filled with the screen's background colour first, because draw paints only
        // what the views cover; Skin.isDark picks the dark or light colour.
        bm.eraseColor(main.getResources().getColor(layout.Skin.isDark() ? R.color.bg_dark : R.color.bg));
        page.draw(new Canvas(bm));
        File png = new File("target/main-screen.png");
        // PNG is lossless, so the quality argument 100 has no effect; try-with-resources closes
        // the stream even if compress throws.
        try (FileOutputStream fo = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("截图: " + png.getAbsolutePath());
    }
}
