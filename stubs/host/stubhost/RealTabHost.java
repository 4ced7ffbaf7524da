/*
 * Part of the device stand-in (stubs/): Robolectric's own TabHost shadow keeps tabs in a list of
 * its own and puts no tab into the TabWidget. These shadows implement nothing, so the framework's
 * TabHost and TabSpec run as on a device. robolectric.properties names them.
 */
package stubhost;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
