/*
 * Loads the shipped caption catalogue once, on the first getInstance, into a list of default types
 * plus one extra type. Lookups by resource id search those and also the server library last stored
 * in the app's data cache. The shipped lists are parsed only once, but the cached library is
 * parsed again on every lookup.
 */
package unnamed;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** The caption catalogue shipped with the app (assets/zimu_default.json). */
public class ZiMuDataManager {
    private static ZiMuDataManager instance;
    private final List<ZiMuTypeInfo> defaultTypes = new ArrayList<ZiMuTypeInfo>();
    private final ZiMuTypeInfo extraType;

    public static synchronized ZiMuDataManager getInstance() {
        if (instance == null) {
            instance = new ZiMuDataManager();
        }
        return instance;
    }

    private ZiMuDataManager() {
        try (InputStream in = VideoStickerCamApplication.appContext.getAssets().open("zimu_default.json")) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                defaultTypes.add(ZiMuTypeParser.parse(data.getJSONObject(i)));
            }
            extraType = ZiMuTypeParser.parse(json.getJSONObject("extra"));
        } catch (Exception e) {
            // Any read or parse failure becomes an unchecked exception thrown from getInstance, so
            // the asset must be present and well formed. The instance then stays null, and the
            // next call tries again.
            throw new IllegalStateException(e);
        }
    }

    public List<ZiMuTypeInfo> getDefaultTypeList() {
        // Returns the live list, not a copy, so changes made by callers alter the catalogue.
        return defaultTypes;
    }

    /** The type always shown after the server's types. */
    public ZiMuTypeInfo getExtraTypeInfo() {
        return extraType;
    }

    /** Searches the shipped catalogue, then the served library as last received (its cached response). */
    public TZiMuResInfo getResInfoById(int resId) {
        List<ZiMuTypeInfo> all = new ArrayList<ZiMuTypeInfo>(defaultTypes);
        all.add(extraType);
        JSONObject library = VideoStickerCamApplication.dataCacheManager.getJson("json_zimuLibrary");
        JSONArray data = library == null ? null : JsonHelper.getJSONArray(library, "data");
        // A missing cache or data array simply skips the served types, and entries that are not
        // objects are skipped too.
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject json = JsonHelper.getJSONObject(data, i);
            ZiMuTypeInfo type = json == null ? null : ZiMuTypeParser.parse(json);
            if (type != null) {
                all.add(type);
            }
        }
        // The first match wins, searching shipped, then extra, then served types, so a served id
        // equal to a shipped one is never returned.
        for (ZiMuTypeInfo type : all) {
            for (TZiMuResInfo info : type.resList) {
                if (info.resId == resId) {
                    return info;
                }
            }
        }
        return null;
    }
}
