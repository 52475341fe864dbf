/*
 * Plays a looping waiting animation only while the view can actually be seen, and otherwise shows
 * a still image. On API 28 and above the constructor tries an animated WebP drawable placed in the
 * ImageView. Failing that, it adds a VideoView beneath the still image. Attach, layout, scrolling,
 * view and window visibility, the system animator setting, setActive and setAnimationEnabled all
 * call updatePlayback, which asks shouldAnimate and starts or stops whichever player exists.
 * Nothing plays until setActive(true), since active starts false.
 */
package com.pellerio.gptimage2;

import app.bridge.LayoutIds;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;

final class AnimatedImageView extends FrameLayout {
    private static final String ANIMATED_ASSET="generation-waiting/axun-full.webp";
    private static final String VIDEO_URI_FORMAT="android.resource://%s/"+LayoutIds.waitingVideo;
    private final ImageView stillImage;
    private final Rect visibleRect=new Rect();
    /**
     * Held in a field so that onDetachedFromWindow removes the same listener instance it added,
     * which a new method reference would not be.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener=this::updatePlayback;
    /**
     * The main-looper handler makes onChange, and so the view changes in updatePlayback, run on
     * the UI thread.
     */
    private final ContentObserver animatorObserver=new ContentObserver(new Handler(Looper.getMainLooper())){
        @Override public void onChange(boolean selfChange){updatePlayback();}};
    private VideoView video;
    private Animatable animatable;
    private boolean animationEnabled=true;
    private boolean active;
    private boolean attached;
    /**
     * True only between the player's prepared callback and the next prepareVideo, error or detach;
     * updatePlayback shows the video only while it holds.
     */
    private boolean videoReady;

    AnimatedImageView(Context context){
        super(context);
        setBackgroundColor(Color.BLACK);
        stillImage=new ImageView(context);
        stillImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        stillImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loadStillImage(context);
        // The video, when there is one, is added beneath the still image, so the still image shows
        // while the video prepares or after it fails.
        addView(stillImage,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // The short-circuit keeps setupAnimatedImage, and so ImageDecoder, from running below API
        // 28; a false result on either side leads to the video fallback.
        boolean usingAnimatedImage=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P && setupAnimatedImage();
        if(!usingAnimatedImage)setupVideo(context);
    }

    private void setupVideo(Context context){
        video=new VideoView(context);
        video.setVisibility(VISIBLE);
        video.setOnPreparedListener(player->{
            videoReady=true;
            player.setLooping(true);
            updatePlayback();
        });
        // Returning true marks the error as handled; with videoReady false, updatePlayback keeps
        // the still image up until a later prepareVideo.
        video.setOnErrorListener((player,what,extra)->{
            videoReady=false;
            video.setVisibility(GONE);
            stillImage.setVisibility(VISIBLE);
            return true;
        });
        addView(video,0,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Always false during construction, so the video URI is first set in onAttachedToWindow.
        if(attached)prepareVideo();
    }

    private void loadStillImage(Context context){
        try(InputStream stream=context.getAssets().open("generation-waiting/axun-idle.png")){
            Bitmap bitmap=BitmapFactory.decodeStream(stream);
            if(bitmap!=null)stillImage.setImageBitmap(bitmap);
        }catch(Exception ignored){}
    }

    private abstract static class AnimatedDrawableLoader{
        private static Drawable load(Context context)throws IOException{
            Drawable drawable=ImageDecoder.decodeDrawable(
                    ImageDecoder.createSource(context.getAssets(),ANIMATED_ASSET));
            // A still WebP decodes to a drawable that is not an AnimatedImageDrawable, and it is
            // returned as is for setupAnimatedImage to reject.
            if(drawable instanceof AnimatedImageDrawable)((AnimatedImageDrawable)drawable).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            return drawable;
        }
    }

    private boolean setupAnimatedImage(){
        try{
            Drawable drawable=AnimatedDrawableLoader.load(getContext());
            // The drawable is only set after this check, so a rejected one leaves the PNG still
            // image in place.
            if(!(drawable instanceof Animatable))return false;
            animatable=(Animatable)drawable;
            stillImage.setImageDrawable(drawable);
            return true;
        }catch(Exception ignored){
            return false;
        }
    }

    private void prepareVideo(){
        if(video==null)return;
        videoReady=false;
        stillImage.setVisibility(VISIBLE);
        video.setVisibility(VISIBLE);
        video.setVideoURI(Uri.parse(String.format(VIDEO_URI_FORMAT,getContext().getPackageName())));
    }

    private boolean shouldAnimate(){
        if(!animationEnabled||!active||!attached||!isShown()||getWindowVisibility()!=VISIBLE)return false;
        // Returns false when the view is scrolled or clipped fully off-screen, which is why scroll
        // changes re-run this check.
        if(!getGlobalVisibleRect(visibleRect))return false;
        // An animator duration scale of 0 turns system animations off and stops playback here; a
        // missing setting counts as 1.
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE,1f)>0f;
    }

    private void updatePlayback(){
        boolean animate=shouldAnimate();
        // With an animated drawable there is no video, so the method ends here, starting or
        // stopping it only on a change of state.
        if(animatable!=null){
            if(animate&&!animatable.isRunning())animatable.start();
            else if(!animate&&animatable.isRunning())animatable.stop();
            return;
        }
        if(video==null)return;
        if(animate&&videoReady){
            stillImage.setVisibility(GONE);
            if(!video.isPlaying())video.start();
            return;
        }
        stillImage.setVisibility(VISIBLE);
        if(video.isPlaying())video.pause();
    }

    void setActive(boolean active){
        this.active=active;
        updatePlayback();
    }

    void setAnimationEnabled(boolean enabled){
        animationEnabled=enabled;
        updatePlayback();
    }

    @Override protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        attached=true;
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        getContext().getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),false,animatorObserver);
        // Detach calls stopPlayback, which releases the player, so each attach sets the URI again
        // and waits for a new prepared callback.
        if(video!=null)prepareVideo();
        updatePlayback();
    }

    @Override protected void onDetachedFromWindow(){
        attached=false;
        // Removing a listener from an observer that is no longer alive would throw, so a dead
        // observer is skipped.
        if(getViewTreeObserver().isAlive())
            getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        getContext().getContentResolver().unregisterContentObserver(animatorObserver);
        if(animatable!=null&&animatable.isRunning())animatable.stop();
        if(video!=null){video.stopPlayback();videoReady=false;}
        super.onDetachedFromWindow();
    }

    @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom){
        super.onLayout(changed,left,top,right,bottom);
        updatePlayback();
    }

    @Override protected void onVisibilityChanged(View changedView,int visibility){
        super.onVisibilityChanged(changedView,visibility);
        updatePlayback();
    }

    @Override protected void onWindowVisibilityChanged(int visibility){
        super.onWindowVisibilityChanged(visibility);
        updatePlayback();
    }
}
