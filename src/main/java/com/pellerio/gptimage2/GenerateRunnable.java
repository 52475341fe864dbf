package com.pellerio.gptimage2;

import org.json.JSONObject;

/**
 * Holds every argument for one MainActivity.generateMusic call so it can be run as a Runnable;
 * each field is passed through unchanged.
 */
public final class GenerateRunnable implements Runnable {
    public final MainActivity activity;
    public final ApiConfig config;
    public final JSONObject requestJson;
    public final JSONObject extraJson;
    public final String prompt;

    public final String fileName;

    public GenerateRunnable(MainActivity activity, ApiConfig config, JSONObject requestJson, JSONObject extraJson, String prompt, String fileName) {
        this.activity = activity;
        this.config = config;
        this.requestJson = requestJson;
        this.extraJson = extraJson;
        this.prompt = prompt;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        MainActivity.generateMusic(this.activity, this.config, this.requestJson, this.extraJson, this.prompt, this.fileName);
    }
}
