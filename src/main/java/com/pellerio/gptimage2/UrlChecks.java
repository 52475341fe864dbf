/*
 * Classifies URLs for the studio host. It checks whether a URL reaches the host over https, and
 * whether its path is a canvas page. It also checks whether the URL is an ordinary web page,
 * meaning an app-host URL that is neither a canvas page nor under one of four excluded path
 * prefixes.
 */
package com.pellerio.gptimage2;

import java.net.URI;
import java.util.Locale;

abstract class UrlChecks {
    static boolean isAppHostUrl(String url){
        try{
            URI uri=URI.create(url);
            if(!"https".equalsIgnoreCase(uri.getScheme())||!"studio.example".equalsIgnoreCase(uri.getHost())
                    ||uri.getRawUserInfo()!=null)return false;
            int port=uri.getPort();
            return port==-1||port==443;
        }catch(Exception ignored){return false;}
    }

    // Unparseable input is treated as a canvas path.
    static boolean isCanvasPath(String url){
        try{
            String rawPath=URI.create(url).getPath();
            if(rawPath==null)return false;
            // Backslashes become slashes, dot segments resolve, case is dropped and slash runs
            // collapse, so "/a/../CANVAS//" ends as "/canvas/".
            String path=new URI(null,null,rawPath.replace('\\','/'),null)
                    .normalize().getPath().toLowerCase(Locale.ROOT).replaceAll("/+","/");
            return path.equals("/canvas")
                    ||path.equals("/canvas/")
                    ||path.equals("/canvas.html")
                    ||path.matches("/(?:canvas/)?static/(?:canvas(?:-list)?|smart-canvas|index)\\.html/?");
        }catch(Exception ignored){return true;}
    }

    static boolean isWebPage(String url){
        if(!isAppHostUrl(url)||isCanvasPath(url))return false;
        try{
            String path=URI.create(url.toLowerCase(Locale.ROOT)).normalize().getPath();
            // Only "/apk/" carries a trailing slash, so "/walterx" is excluded as well.
            return path!=null&&!path.startsWith("/walter")&&!path.startsWith("/admin")
                    &&!path.startsWith("/promoter")&&!path.startsWith("/apk/");
        }catch(Exception ignored){return false;}
    }
}
