package com.crashlytics.android;

// Stand-in for the Crashlytics kit (not served by the registry): nothing is reported anywhere.

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
