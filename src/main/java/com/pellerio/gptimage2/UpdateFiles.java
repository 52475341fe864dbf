/*
 * Downloads update files, rebuilds an update from an older file plus a delta patch, and checks
 * results by byte count and SHA-256 hex digest. A download is written into a partial file, resumed
 * with an HTTP Range request when bytes are already there, and renamed to the final file only
 * after its size and digest match. Cancellation is polled through CancelCheck and the thread's
 * interrupt flag and surfaces as PausedException. Verification failures surface as VerifyException
 * and discard the file being built. The hashing, move and delete helpers are shared by both paths.
 */
package com.pellerio.gptimage2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

abstract class UpdateFiles {
    interface ProgressListener { void onProgress(long downloaded, long total); }

    interface CancelCheck { boolean isCancelled(); }

    /**
     * Extends IOException, so a pause in downloadFile is not caught by its VerifyException handler
     * and the partial file stays on disk for a later resume.
     */
    static class PausedException extends IOException {
        PausedException() {
            super("更新已暂停");
        }
    }

    static class VerifyException extends IOException {
        VerifyException() {
            super("更新文件校验未通过");
        }
    }

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final long MAX_PAYLOAD_BYTES = 256L * 1024L * 1024L;

    static void throwIfCancelled(CancelCheck cancelCheck) throws PausedException {
        if (Thread.currentThread().isInterrupted() || cancelCheck.isCancelled()) throw new PausedException();
    }

    static void downloadFile(URL url, File partialFile, File finalFile, long expectedBytes, String expectedSha256, CancelCheck cancelCheck, ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        // Expected size must be in 1..256 MiB; anything else is rejected before touching disk or
        // network.
        if (expectedBytes <= 0 || expectedBytes > MAX_PAYLOAD_BYTES) throw new VerifyException();
        // An already valid final file costs no network request: progress is reported as complete
        // and the method returns.
        if (isValidFile(finalFile, expectedBytes, expectedSha256)) {
            listener.onProgress(expectedBytes, expectedBytes);
            return;
        }

        // A partial file longer than the expected size cannot be a prefix of the payload, so it is
        // dropped and the download starts from zero.
        if (partialFile.exists() && partialFile.length() > expectedBytes) deleteIfExists(partialFile);
        // A missing file reports length 0, and expectedBytes is positive, so this branch only runs
        // for a partial file of exactly full size, which is either promoted or discarded.
        if (partialFile.length() == expectedBytes) {
            if (isValidFile(partialFile, expectedBytes, expectedSha256)) {
                moveFile(partialFile, finalFile);
                return;
            }
            deleteIfExists(partialFile);
        }

        // Resume from the bytes already on disk, if any
        long downloaded = partialFile.isFile() ? partialFile.length() : 0L;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // With redirects not followed, a 3xx status falls into the final else branch and fails
            // the attempt.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Identity encoding keeps the body bytes equal to file bytes, so the counts and Range
            // offsets stay meaningful.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // For example, 1000 bytes on disk sends "bytes=1000-".
            if (downloaded > 0) connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            // getResponseCode performs the request, so this is the last point to pause without
            // network traffic.
            throwIfCancelled(cancelCheck);

            int status = connection.getResponseCode();
            // A full 200 body restarts at zero; the output stream below is then opened without
            // append and truncates the old partial data.
            if (status == HttpURLConnection.HTTP_OK) downloaded = 0L;
            else if (status == HttpURLConnection.HTTP_PARTIAL) {
                String contentRange = connection.getHeaderField("Content-Range");
                // The range must begin exactly at the resume offset and name the expected total,
                // e.g. downloaded 1000 and expectedBytes 5000 need "bytes 1000-<n>/5000".
                if (contentRange == null || !contentRange.matches("bytes " + downloaded + "-[0-9]+/" + expectedBytes)) throw new VerifyException();
                // Parses the number between the dash and the slash, 4999 in "bytes
                // 1000-4999/5000", and checks that it lies in [downloaded, expectedBytes).
                long rangeStart = Long.parseLong(contentRange.substring(contentRange.indexOf('-') + 1, contentRange.indexOf('/')));
                if (rangeStart < downloaded || rangeStart >= expectedBytes) throw new VerifyException();
            } else throw new IOException("更新下载暂时中断，请重试");

            if (partialFile.getParentFile() != null && !partialFile.getParentFile().isDirectory() && !partialFile.getParentFile().mkdirs()) throw new IOException("请检查设备存储空间后重试");
            listener.onProgress(downloaded, expectedBytes);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partialFile, downloaded > 0)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    throwIfCancelled(cancelCheck);
                    // Checked before writing, so the partial file never grows past expectedBytes.
                    if (read > expectedBytes - downloaded) throw new VerifyException();
                    output.write(buffer, 0, read);
                    downloaded += read;
                    listener.onProgress(downloaded, expectedBytes);
                }
                // Forces the data to storage before the hash check and rename read the file back.
                output.getFD().sync();
            }
            throwIfCancelled(cancelCheck);
            // A short body throws a plain IOException rather than VerifyException, so the partial
            // bytes survive and the next call resumes from them.
            if (downloaded != expectedBytes) throw new IOException("更新下载暂时中断，可继续下载");
            if (!isValidFile(partialFile, expectedBytes, expectedSha256)) throw new VerifyException();
            moveFile(partialFile, finalFile);
        } catch (VerifyException verifyException) {
            deleteIfExists(partialFile);
            throw verifyException;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The header's new size and new digest must equal patchBytes and patchSha256, and the finished
     * output is rehashed against the same values, so these arguments describe the rebuilt file.
     */
    static void applyDelta(File oldFile, File patchFile, File outputFile, long patchBytes, String patchSha256, CancelCheck cancelCheck, ProgressListener listener) throws IOException, NoSuchAlgorithmException {
        if (patchBytes <= 0 || patchBytes > MAX_PAYLOAD_BYTES) throw new VerifyException();
        boolean completed = false;
        // Stale output is removed first; the finally block deletes any incomplete result, so a
        // paused rebuild starts over instead of resuming.
        deleteIfExists(outputFile);
        try {
            try (DataInputStream patch = new DataInputStream(new GZIPInputStream(new FileInputStream(patchFile)));
                 RandomAccessFile oldApk = new RandomAccessFile(oldFile, "r");
                 FileOutputStream newApk = new FileOutputStream(outputFile)) {
                // Header: "KAD1" magic, old/new sizes, old/new SHA-256 digests
                if (patch.readInt() != 0x4B414431) throw new VerifyException();
                long oldSize = patch.readLong();
                long newSize = patch.readLong();
                byte[] oldDigest = new byte[32];
                byte[] newDigest = new byte[32];
                patch.readFully(oldDigest);
                patch.readFully(newDigest);
                // Hashing the whole old file against the header digest restricts the patch to that
                // exact base file.
                if (oldSize != oldApk.length() || newSize != patchBytes || !toHex(newDigest).equals(patchSha256) || !sha256Hex(oldFile).equals(toHex(oldDigest))) throw new VerifyException();

                byte[] buffer = new byte[BUFFER_SIZE];
                long written = 0;
                int steps = 0;
                // Opcodes: 0 copies a range of the old file, 1 copies literal bytes from the patch, 0xFF ends the patch
                while (true) {
                    throwIfCancelled(cancelCheck);
                    // Caps the number of operations at two million, which bounds the loop even if
                    // the patch never reaches an end marker.
                    if (++steps > 2000000) throw new VerifyException();
                    int opcode = patch.readUnsignedByte();
                    if (opcode == 0xFF) break;
                    // Only copy operations carry a source offset; literal operations go straight
                    // to the length.
                    long sourceOffset = opcode == 0 ? patch.readLong() : 0L;
                    int length = patch.readInt();
                    // Each length must fit the remaining output budget, and a copy must stay
                    // inside the old file, e.g. with oldSize 100 and length 30 the offset may be
                    // at most 70.
                    if ((opcode != 0 && opcode != 1) || length <= 0 || length > patchBytes - written || (opcode == 0 && (sourceOffset < 0 || sourceOffset > oldSize - length))) throw new VerifyException();
                    // One seek per copy is enough because the chunk loop then reads sequentially.
                    if (opcode == 0) oldApk.seek(sourceOffset);
                    while (length > 0) {
                        throwIfCancelled(cancelCheck);
                        int chunk = Math.min(length, buffer.length);
                        if (opcode == 0) oldApk.readFully(buffer, 0, chunk);
                        else patch.readFully(buffer, 0, chunk);
                        newApk.write(buffer, 0, chunk);
                        length -= chunk;
                        written += chunk;
                        listener.onProgress(written, newSize);
                    }
                }
                // The output must reach exactly newSize, and no bytes may follow the end marker.
                if (written != newSize || patch.read() != -1) throw new VerifyException();
                newApk.getFD().sync();
                // completed is set only after the rebuilt file passes its own size and digest
                // check, so the finally block keeps only a verified output.
                completed = isValidFile(outputFile, newSize, patchSha256);
                if (!completed) throw new VerifyException();
            }
        } finally {
            if (!completed) deleteIfExists(outputFile);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters.
     */
    static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    static void moveFile(File source, File target) throws IOException {
        // The target is removed first so the rename never has to replace an existing file; a
        // failed rename leaves the source in place.
        deleteIfExists(target);
        if (!source.renameTo(target)) throw new IOException("更新文件保存未完成，请重试");
    }

    static boolean isValidFile(File file, long expectedBytes, String expectedSha256) throws IOException, NoSuchAlgorithmException {
        // Short-circuits: a missing file or a wrong length is rejected without hashing.
        return file.isFile() && file.length() == expectedBytes && sha256Hex(file).equals(expectedSha256);
    }

    static void deleteIfExists(File file) throws IOException {
        // A missing file is a no-op; only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) throw new IOException("请检查设备存储空间后重试");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 becomes "ff" rather than a negative
        // value; Locale.US keeps the digits ASCII.
        for (byte value : bytes) result.append(String.format(Locale.US, "%02x", value & 0xff));
        return result.toString();
    }
}
