package com.mivorio.dev914781.app1048481;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset that the screen opened with getAssets().openFd(...). */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }
}
