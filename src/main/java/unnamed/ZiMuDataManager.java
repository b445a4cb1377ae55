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
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                defaultTypes.add(ZiMuTypeParser.parse(data.getJSONObject(i)));
            }
            extraType = ZiMuTypeParser.parse(json.getJSONObject("extra"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<ZiMuTypeInfo> getDefaultTypeList() {
        return defaultTypes;
    }

    /** The type always shown after the server's types. */
    public ZiMuTypeInfo getExtraTypeInfo() {
        return extraType;
    }

    public TZiMuResInfo getResInfoById(int resId) {
        List<ZiMuTypeInfo> all = new ArrayList<ZiMuTypeInfo>(defaultTypes);
        all.add(extraType);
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
