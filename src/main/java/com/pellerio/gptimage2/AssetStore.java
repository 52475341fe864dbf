/*
 * Keeps generated images as per-account files on local storage, under the root directory set by
 * setAssetRoot, inside a subfolder named by an 11-digit account number, each file named after its
 * asset id. Saving writes a temporary ".part" file and renames it into place. Deleting leaves a
 * ".deleted" marker that save, find and list all respect. Every entry point is synchronized on the
 * class, so these file steps never interleave. Until setAssetRoot has run, each path lookup throws
 * IOException.
 */
package com.pellerio.gptimage2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class AssetStore {
    private static File assetRoot;

    /**
     * The directory is created first so the marker can be written even for an asset that was never
     * stored. The marker is written and synced before the image is removed, so if deletion fails
     * afterwards the asset still stays hidden.
     */
    static synchronized void deleteAsset(String requiredAccountPhone, String assetId) throws IOException {
        File file = assetFile(requiredAccountPhone, assetId);
        File directory = file.getParentFile();
        boolean directoryReady = directory.isDirectory();
        if(!directoryReady) directoryReady = directory.mkdirs();
        if(!directoryReady) throw new IOException("资产目录创建失败");
        // A ".deleted" marker keeps the asset from being stored again later.
        try(FileOutputStream output=new FileOutputStream(file+".deleted")) {
            output.write(1);
            output.getFD().sync();
        }
        if(file.exists() && !file.delete()) throw new IOException("本机文件删除失败");
    }

    private static File assetDirectory(String requiredAccountPhone) throws IOException {
        if(assetRoot==null || requiredAccountPhone==null || !requiredAccountPhone.matches("[0-9]{11}"))
            throw new IOException("资产账号未就绪");
        return new File(assetRoot, requiredAccountPhone);
    }

    /**
     * Returns the file only if it exists, is non-empty and has no ".deleted" marker, otherwise
     * null.
     */
    static synchronized File findAsset(String requiredAccountPhone, String assetId) throws IOException {
        File file=assetFile(requiredAccountPhone,assetId);
        return file.isFile()&&file.length()>0 && !new File(file+".deleted").exists()?file:null;
    }

    static synchronized void setAssetRoot(File base) {
        assetRoot=new File(base,"image-assets");
    }

    private static boolean isAssetFileName(File directory, String name) { return name.matches("gen_[a-f0-9]{32}\\.image"); }

    private static int compareByLastModified(File left, File right) {
        return Long.compare(right.lastModified(), left.lastModified());
    }

    /**
     * Returns live assets, newest first by modification time. The name filter accepts only
     * ".image" names, so ".part" and ".deleted" files never appear. An unready root or a bad
     * account number gives an empty list, not an error.
     */
    static synchronized List listAssets(String requiredAccountPhone) {
        List list=new ArrayList();
        try {
            File[] files=assetDirectory(requiredAccountPhone).listFiles((dir,name)->isAssetFileName(dir,name));
            if(files==null) return list;
            Arrays.sort(files,(left,right)->compareByLastModified(left,right));
            for(File file:files) if(file.length()>0 && !new File(file+".deleted").exists()) list.add(file);
        } catch(IOException ignored) { }
        return list;
    }

    static synchronized File saveAsset(String requiredAccountPhone, String assetId, byte[] bytes) throws IOException {
        File file = assetFile(requiredAccountPhone, assetId);
        // A marked asset is never written again; null tells the caller it was declined.
        if (new File(file + ".deleted").exists()) return null;
        File existing = findAsset(requiredAccountPhone, assetId);
        if (existing != null) return existing;
        if (bytes == null || bytes.length == 0) throw new IOException("图片文件正在同步");
        File directory = file.getParentFile();
        boolean directoryReady=directory.isDirectory();
        if (!directoryReady) directoryReady=directory.mkdirs();
        if (!directoryReady) throw new IOException("资产目录创建失败");
        // Writing to ".part" and renaming means a half-written image is never seen under the real
        // name.
        File part=new File(file+".part");
        try (FileOutputStream output = new FileOutputStream(part)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (!part.renameTo(file)) throw new IOException("图片归档失败，请稍后重试");
        return file;
    }

    private static File assetFile(String requiredAccountPhone, String assetId) throws IOException {
        if (assetId == null || !assetId.matches("gen_[a-f0-9]{32}")) throw new IOException("资产编号无效");
        return new File(assetDirectory(requiredAccountPhone), assetId + ".image");
    }
}
