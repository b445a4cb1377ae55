/*
 * Holds one caption category: its name and the captions ZiMuTypeParser adds, in JSON order.
 */
package unnamed;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;

import java.util.ArrayList;
import java.util.List;

/** One caption category (a tab of the library) and its captions. */
public class ZiMuTypeInfo {
    public String name;
    public List<TZiMuResInfo> resList = new ArrayList<TZiMuResInfo>();
}
