package com.adobe.creativesdk.aviary;

// Stand-in for the image editor SDK's intent builder (not served by the registry): builds the
// explicit intent to the stand-in editor (StandInEditorActivity) and the one to its content service
// (StandInCdsService). Both components are declared in the app's manifest.

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.creativesdk.aviary.internal.filters.ToolsFactory;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

public class AdobeImageIntent {

    static final String EXTRA_OUTPUT = "output";
    static final String EXTRA_OUTPUT_MEGAPIXELS = "output-megapixels";
    static final String EXTRA_OUTPUT_QUALITY = "output-quality";
    static final String EXTRA_VIBRATION = "vibration";

    public static Intent createCdsInitIntent(Context context, String tag) {
        return new Intent(context, StandInCdsService.class).putExtra("tag", tag);
    }

    public static class Builder {
        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(context, StandInEditorActivity.class);
        }

        public Builder setData(Uri uri) {
            intent.setData(uri);
            return this;
        }

        public Builder withToolList(ToolsFactory.Tools[] tools) {
            return this;
        }

        public Builder withOutput(Uri uri) {
            intent.putExtra(EXTRA_OUTPUT, uri);
            return this;
        }

        public Builder withOutputSize(MegaPixels size) {
            intent.putExtra(EXTRA_OUTPUT_MEGAPIXELS, size.megaPixels);
            return this;
        }

        public Builder withOutputQuality(int quality) {
            intent.putExtra(EXTRA_OUTPUT_QUALITY, quality);
            return this;
        }

        public Builder withVibrationEnabled(boolean enabled) {
            intent.putExtra(EXTRA_VIBRATION, enabled);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
