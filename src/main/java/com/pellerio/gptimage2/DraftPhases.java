/*
 * Pure phase rules the draft store uses to choose video request ids and to fold prompt phases into
 * prompt_ready.
 */
package com.pellerio.gptimage2;

abstract class DraftPhases {
    static String pickVideoRequestId(String phase, String existing, String fresh) {
        // Reusing the pending id makes a repeated submit idempotent.
        if ("video_pending".equals(phase) && !existing.isEmpty()) return existing;
        if ("prompt_ready".equals(phase) || "video_failed".equals(phase)) return fresh;
        throw new IllegalStateException("请先完成复刻准备；已完成的视频可在资产库查看");
    }

    static String normalizePhase(String phase) {
        return phase.startsWith("video_") ? phase : "prompt_ready";
    }
}
