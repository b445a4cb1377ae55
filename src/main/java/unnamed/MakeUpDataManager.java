/*
 * Parses the makeup look list from the app's assets on the first getGroups call and keeps it for
 * the rest of the process. The result is an ordered list of groups plus a map from each group name
 * to that group's looks. getLooks only answers after getGroups has loaded the list, and both
 * methods are synchronized on the one shared instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads assets/makeup_looks.txt once: "group NAME" starts a group, and each
 * "look NAME ALPHA OFFSET TYPE #AARRGGBB ..." line adds a look with its themes to it.
 */
public class MakeUpDataManager {
    private static MakeUpDataManager instance;
    private final ArrayList<MakeUpGroup> groups = new ArrayList<MakeUpGroup>();
    private final HashMap<String, ArrayList<MakeUpLook>> looks = new HashMap<String, ArrayList<MakeUpLook>>();

    public static synchronized MakeUpDataManager getInstance() {
        if (instance == null) {
            instance = new MakeUpDataManager();
        }
        return instance;
    }

    public synchronized ArrayList<MakeUpGroup> getGroups(Context context) {
        // Loading is triggered by an empty list, so an asset that is missing or unreadable is
        // tried again on every call.
        if (groups.isEmpty()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("makeup_looks.txt"), "UTF-8"));
                ArrayList<MakeUpLook> groupLooks = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] t = line.trim().split("\\s+");
                    // A blank line splits into a single empty token and matches neither keyword,
                    // so blank lines and any other lines are skipped.
                    if (t[0].equals("group")) {
                        MakeUpGroup group = new MakeUpGroup();
                        group.name = t[1];
                        groups.add(group);
                        groupLooks = new ArrayList<MakeUpLook>();
                        // A repeated group name adds a second group entry but replaces that name's
                        // looks list in the map.
                        looks.put(group.name, groupLooks);
                    } else if (t[0].equals("look")) {
                        MakeUpLook look = new MakeUpLook();
                        look.name = t[1];
                        look.alpha = Float.parseFloat(t[2]);
                        look.offset = Float.parseFloat(t[3]);
                        // Tokens after the offset are read as type and colour pairs. For example,
                        // LIPSTICK #80FF0000 BLUSH #40FF8080 gives two themes, and an unpaired
                        // last token is ignored. An unknown type or a bad colour throws an
                        // unchecked exception that the IOException catch does not stop.
                        for (int i = 4; i + 1 < t.length; i += 2) {
                            MakeUpTheme theme = new MakeUpTheme();
                            theme.type = MakeUpThemeType.valueOf(t[i]);
                            theme.color = Color.parseColor(t[i + 1]);
                            look.themes.add(theme);
                        }
                        // A look line must come after a group line, since the look joins the
                        // latest group's list.
                        groupLooks.add(look);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return groups;
    }

    public synchronized ArrayList<MakeUpLook> getLooks(String groupName) {
        return looks.get(groupName);
    }
}
