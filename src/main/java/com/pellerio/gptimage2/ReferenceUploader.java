package com.pellerio.gptimage2;

import java.io.IOException;

import org.json.JSONException;

/**
 * Uploads reference media for video generation and returns the hosted URL.
 */
final class ReferenceUploader {
    String uploadImage(ApiConfig config, String baseUrl, ImageBytes image) throws IOException, JSONException {
        return uploadFile(config, baseUrl, image, "image");
    }

    String uploadFile(ApiConfig config, String baseUrl, ImageBytes file, String kind) throws IOException, JSONException {
        throw new IOException("参考素材上传尚未接入");
    }
}
