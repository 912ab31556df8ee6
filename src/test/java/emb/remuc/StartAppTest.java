/*
 * Launches the main screen the way a user would see it, with one registered device and its heater,
 * then lays it out, draws it and checks one pixel. Terms approval is saved first, and the device's
 * server status is changed after the heater is stored. The view tree is measured and drawn into a
 * bitmap whose tab indicator colour is asserted. The bitmap is also written as a PNG, and every
 * visible text is printed.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.data.DeviceModel;

/**
 * The README's start command: the main screen with one device, its texts printed and a
 * screenshot written to target/remuc-main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest extends RemucTestBase {
    @Test
    public void startTheApp() throws Exception {
        // With terms already approved, startup goes straight to the main screen.
        app.getSharedPreferences("RemuPrefs", 0).edit().putBoolean("termsApproved", true).commit();
        register();
        DeviceModel car = addDevice("AAAA1111BBBB2222", "Car", "STATUS V:12.4 T2:21C OUT1:OFF");
        addHeater(car);
        // The server now reports OUT1 on while the stored status still has it off.
        server.devices.get("AAAA1111BBBB2222").put("status", "STATUS V:12.4 T2:21C OUT1:ON");
        Remuc remuc = Robolectric.buildActivity(Remuc.class, new Intent(app, Remuc.class)).setup().get();
        await(() -> app.client.pendingRequests.isEmpty());
        View root = remuc.getWindow().getDecorView();
        // 720 by 1280 pixels matches the 360dp by 640dp qualifier at xhdpi, which doubles each dp.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The selected tab's orange indicator runs along its bottom.
        View tab = ((ViewGroup) remuc.findViewById(R.id.tab_bar_inner_layout)).getChildAt(0);
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        // The sample point is the first tab's horizontal centre, two pixels above its bottom edge,
        // where the indicator is drawn.
        assertEquals(0xFFF7931C, bitmap.getPixel(at[0] + tab.getWidth() / 2, at[1] + tab.getHeight() - 2));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/remuc-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first and prints each shown TextView that has text, in layout order.
     */
    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
