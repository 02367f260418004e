package net.brinovan.stacks.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resource package that aapt builds is the one Robolectric loads, and its ids are those of the
 * given R class.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configureLayoutAnimsAndAssetsLoad() throws Exception {
        View configure = LayoutInflater.from(context).inflate(R.layout.configure, null);
        assertTrue(configure.findViewById(R.id.playButton) instanceof Button);
        assertTrue(configure.findViewById(R.id.exitButton) instanceof Button);
        assertTrue(configure.findViewById(R.id.adminUrl) instanceof TextView);
        assertTrue(configure.findViewById(R.id.deviceMac) instanceof TextView);

        assertTrue(AnimationUtils.loadAnimation(context, R.anim.shake).getInterpolator() instanceof CycleInterpolator);

        InputStream in = context.getAssets().open("wtm-targetr-stacks.zip");
        in.close();
    }

    @Test
    public void mainLayoutHoldsTheSequenceView() {
        View main = LayoutInflater.from(context).inflate(R.layout.main, null);
        assertEquals("net.brinovan.stacks.core.android.view.SequenceView",
                main.findViewById(R.id.sequenceView).getClass().getName());
        assertTrue(main.findViewById(R.id.bottomText) instanceof TextView);
    }
}
