package de.zennedex.screenittrial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zennedex.screenittrial.activites.Menubildschirm;
import de.zennedex.screenittrial.activites.StartbildschirmMaterial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @Test
    public void launcherStartsTheMenuWhichOpensTheIntroOnAFirstStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Menubildschirm.class.getName(), launch.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(Menubildschirm.class, launch).setup().get();

        Intent intro = shadowOf(menu).getNextStartedActivity();
        assertEquals(StartbildschirmMaterial.class.getName(), intro.getComponent().getClassName());
    }
}
