/*
 * Immutable holder for downloaded image data, with null text fields turned into empty strings.
 */
package com.pellerio.gptimage2;

final class ImageBytes { final byte[] bytes; final String mimeType, fileName, sourceUrl; ImageBytes(byte[] bytes, String mimeType, String fileName, String sourceUrl) { this.bytes = bytes; this.mimeType = mimeType == null ? "" : mimeType; this.fileName = fileName == null ? "" : fileName; this.sourceUrl = sourceUrl == null ? "" : sourceUrl; } }
