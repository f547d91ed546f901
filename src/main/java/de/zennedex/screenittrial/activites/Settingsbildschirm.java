/*
 * Settings activity whose whole screen is SettingsbildschirmFragment, attached on first creation.
 */
package de.zennedex.screenittrial.activites;

import android.os.Bundle;

public class Settingsbildschirm extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Das Fragment wird nach einer Neuerstellung vom FragmentManager wiederhergestellt
        if (savedInstanceState == null) {
            // The fragment replaces the root content view, so this activity sets no layout of its
            // own.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsbildschirmFragment()).commit();
        }
    }
}
