/*
 * Logs debug messages under the tag xiaoai.
 */
package i.f.a;

import android.util.Log;

//应用日志
public class i_2 {
    public static void a(String msg) {
        Log.d("xiaoai", msg);
    }
}
