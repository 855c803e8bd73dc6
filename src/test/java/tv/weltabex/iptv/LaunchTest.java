package tv.weltabex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchRegistersBothPluginsAndHidesThePlayerInTheContentRoot() {
        MainActivity activity = Launcher.launch(MainActivity.class);
        assertNotNull(activity.getBridge().getPlugin("NativePlayer"));
        assertNotNull(activity.getBridge().getPlugin("NativeHttp"));
        ViewGroup root = activity.findViewById(android.R.id.content);
        View container = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof PlayerView) container = child;
        }
        assertNotNull(container);
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(((PlayerView) ((ViewGroup) container).getChildAt(0)).getPlayer() != null);
    }
}
