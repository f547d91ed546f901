package com.adobe.creativesdk.aviary.internal.filters;

// Stand-in for the image editor SDK's tool list (not served by the registry): the tool names an
// editor intent may ask for. The stand-in editor offers none of them.

public class ToolsFactory {

    public enum Tools {
        DRAW, TEXT, CROP, ADJUST, STICKERS, BLUR, MEME, SPLASH, FOCUS, ENHANCE, EFFECTS, ORIENTATION,
        WHITEN, BLEMISH, COLOR, VIGNETTE, SHARPNESS, FRAMES, REDEYE, OVERLAYS, LIGHTING
    }
}
