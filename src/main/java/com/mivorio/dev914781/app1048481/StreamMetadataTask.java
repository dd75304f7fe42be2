package com.mivorio.dev914781.app1048481;

/** Reads the tags of a file path or a remote (http) uri. */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(Listener listener) {
        super(listener);
    }
}
