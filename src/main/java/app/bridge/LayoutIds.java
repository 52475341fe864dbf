/*
 * Exposes the main layout id and the waiting-video raw resource id as static ints.
 */
package app.bridge;

public abstract class LayoutIds {
    public static int mainLayout = com.pellerio.gptimage2.R.layout.main;
    public static int waitingVideo = com.pellerio.gptimage2.R.raw.waiting_video;
}
