/*
 * Robolectric tests of two caption-library rules. First, a JSON entry put in the app-wide
 * DataCacheManager with a 300-second lifetime is still read back at 299 seconds and is gone at
 * 301. Second, ZiMuTypeParser.parse drops items that have no id, builds an item's icon URL next to
 * library.json, and returns null for a type whose JSON has no id.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "unnamed.DataCacheManager")
public class ZiMuRulesTest {
    @Test
    public void cachedLibraryExpiresAfter300Seconds() throws Exception {
        DataCacheManager cache = VideoStickerCamApplication.dataCacheManager;
        cache.putJson("json_zimuLibrary", new JSONObject("{\"data\":[1]}"), 300);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(299));
        assertEquals(1, cache.getJson("json_zimuLibrary").getJSONArray("data").getInt(0));
        // The clock is now at 299 + 2 = 301 seconds, past the lifetime; the boundary of exactly
        // 300 seconds is never checked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertNull(cache.getJson("json_zimuLibrary"));
    }

    @Test
    public void parserKeepsCaptionsWithIdAndResolvesIconsAgainstLibraryUrl() throws Exception {
        ZiMuTypeInfo type = ZiMuTypeParser.parse(new JSONObject("{'id':5,'name':'T','items':[{'name':'no id'},"
                + "{'id':7,'name':'A','icon':'a.png','bgColor':'#FF0000','font':{'displayName':'Arvo','fileName':'Arvo-Regular.ttf','remote':true}}]}"));
        assertEquals(1, type.resList.size());
        TZiMuResInfo info = type.resList.get(0);
        // "a.png" takes the place of the "library.json" file name, so the icon is expected in the
        // library's own folder.
        assertEquals(AppConfig.getZiMuLibraryUrl().replace("library.json", "a.png"), info.iconUrl);
        assertEquals("A", info.text);
        assertEquals(Color.RED, info.bgColor);
        assertTrue(info.fontInfo.isRemote);
        assertNull(ZiMuTypeParser.parse(new JSONObject("{'name':'T','items':[{'name':'no id'}]}")));
        assertNull(ZiMuTypeParser.parse(new JSONObject("{'items':[{'id':8}]}")));
    }
}
