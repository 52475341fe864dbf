package com.pellerio.gptimage2;

final class AssetRef {
    final String name;
    final String mimeType;
    final String data;

    /**
     * Null arguments become empty strings, so fields are never null.
     */
    AssetRef(String name, String mimeType, String data) {
        this.name = name == null ? "" : name;
        this.mimeType = mimeType == null ? "" : mimeType;
        this.data = data == null ? "" : data;
    }
}
