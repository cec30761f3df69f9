/*
 * Checks that WindowInsetsProvider.instance gives, after toWindowInsets, the same insets as the
 * activity's current window metrics under Robolectric.
 */
package window;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowInsetsProviderTest {
    @Test
    public void givesTheActivityWindowsCurrentInsets() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals(activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsProvider.instance.currentInsets(activity).toWindowInsets());
    }
}
