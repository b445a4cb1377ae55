/*
 * Tests MakeUpEngine on synthetic images: face counting on skin-coloured rectangles over blue, and
 * lipstick painted relative to set eye centres at a chosen strength, offset and fast or soft mode.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MakeUpEngineTest {
    /**
     * Each group of four floats is one skin rectangle (left, top, right, bottom) on a 300x300
     * image.
     */
    static int faces(float... rects) {
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        Paint skin = new Paint();
        skin.setColor(0xFFE0AC8A);
        for (int i = 0; i < rects.length; i += 4) c.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], skin);
        MakeUpEngine e = new MakeUpEngine();
        e.init(null, b);
        return e.getFaceCount();
    }

    @Test
    public void aFaceIsEnoughSkinFillingItsBox() {
        // A 100x140 box covers 14000 of 90000 px, about 15.6%, and is filled with skin.
        assertEquals(1, faces(100, 80, 200, 220));
        assertEquals(0, faces(100, 100, 130, 130));            // under 2% of the image
        // Two 60x60 squares in opposite corners span the whole image but cover only 7200 px, 8% of
        // it.
        assertEquals(0, faces(0, 0, 60, 60, 240, 240, 300, 300)); // box mostly empty
    }

    static int lipPixel(boolean fast, float strength, float offset, int y) {
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        MakeUpEngine e = new MakeUpEngine();
        e.init(null, b);
        FacePoint l = new FacePoint(), r = new FacePoint();
        // The eyes are 100 px apart on y=100, and the sample x=150 is midway between them.
        l.setX(100); l.setY(100); r.setX(200); r.setY(100);
        e.setEyeCenters(l, r);
        e.setFastMode(fast);
        MakeUpTheme lips = new MakeUpTheme();
        lips.type = MakeUpThemeType.LIPSTICK;
        lips.color = Color.RED;
        ArrayList<MakeUpTheme> themes = new ArrayList<MakeUpTheme>();
        themes.add(lips);
        e.applyThemes(themes, strength, false, offset);
        e.drawTo(b);
        return b.getPixel(150, y);
    }

    @Test
    public void themesArePaintedFromTheEyesAtStrengthAndOffset() {
        assertEquals(Color.RED, lipPixel(true, 1, 0, 205));        // mouth 1.05 eye distances below the eyes
        // At half strength, green falls about halfway from 255 to 0.
        assertEquals(127, Color.green(lipPixel(true, 0.5f, 0, 205)), 2);
        assertEquals(Color.WHITE, lipPixel(true, 1, 0.5f, 205));  // offset moves it down
        // An offset of 0.5 moves the lips 50 px down, half an eye distance, to y=255.
        assertEquals(Color.RED, lipPixel(true, 1, 0.5f, 255));
        // Soft mode (fast off) only partly tints y=217.
        assertTrue(Color.green(lipPixel(false, 1, 0, 217)) > 100); // soft edge fades towards the rim
    }
}
