package com.dralevel.common.utils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

public class ImageUtils {

    /**
     * Side length in pixels, used when the caller passes zero or a negative dimension.
     */
    static final int DEFAULT_PREVIEW_DIMENSION = 128;

    /**
     * Performs image conversions to JPEG format.
     * @param encodedImage The Base-64 (default) encoded image string.
     * @return A byte array representation of the JPEG image (or null, if no installed reader
     * understands the bytes or the image has no pixels).
     */
    public static byte[] getJpegImage(String encodedImage) throws IOException {

        // Read the original image into a byte array.
        byte[] rawImageBytes = Base64.getDecoder().decode(encodedImage);

        // Try to read as an image
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(rawImageBytes));
        if (image == null)
            return null;

        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        // no image file found?
        if (imageWidth < 1 || imageHeight < 1)
            return null;

        // Redraws onto a 3-byte BGR image with no alpha channel, so the JPEG writer always
        // receives plain colour pixels. A fresh image starts as all zeros, so transparent source
        // pixels end up black.
        BufferedImage imageBuff = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = imageBuff.getGraphics();
        g.drawImage(image, 0, 0, null);

        return getImageAsBytes(imageBuff);
    }

    /**
     * Transforms the given image into a {@link #DEFAULT_PREVIEW_DIMENSION} pixel square proportional-ratio image.
     * @param image The (normally larger) original version of image.
     * @return The preview version of the image (as an array of bytes).
     */
    public static byte[] getPreviewImage(byte[] image) throws IOException {
        return getPreviewImage(image, DEFAULT_PREVIEW_DIMENSION);
    }

    /**
     * Transforms the given image into a <i>previewDimension</i> pixel square proportional-ratio image.
     * @param image The (normally larger) original version of image.
     * @param previewDimension The dimension of the side of the wanted preview square image.
     * @return The preview version of the image (as an array of bytes).
     */
    public static byte[] getPreviewImage(byte[] image, int previewDimension) throws IOException {
        // Zero or negative falls back to the default of 128.
        if (previewDimension <= 0)
            previewDimension = DEFAULT_PREVIEW_DIMENSION;

        // Fits the image inside the square while keeping its aspect ratio, e.g. 1024x768 at 128
        // gives 128x96.
        BufferedImage thumbnail = Thumbnails.of(ImageIO.read(new ByteArrayInputStream(image)))
                .size(previewDimension, previewDimension)
                .asBufferedImage();

        return getImageAsBytes(thumbnail);
    }

    /**
     * Transforms the given image into a {@link #DEFAULT_PREVIEW_DIMENSION} pixel square proportional-ratio image.
     * @param image The (normally larger) original version of image.
     * @return The preview version of the image (as Base-64 (default) encoded image string), or
     * null where {@link #getJpegImage(String)} gives null.
     */
    public static String getPreviewImage(String image) throws IOException {
        // Converts to JPEG first, so any format ImageIO can read becomes the same kind of input
        // for the preview.
        byte[] preview = getJpegImage(image);
        return preview == null ? null : Base64.getEncoder().encodeToString(getPreviewImage(preview));
    }

    /**
     * Transforms the given image into a <i>previewDimension</i> pixel square proportional-ratio image.
     * @param image The (normally larger) original version of image.
     * @param previewDimension The dimension of the side of the wanted preview square image.
     * @return The preview version of the image (as Base-64 (default) encoded image string), or
     * null where {@link #getJpegImage(String)} gives null.
     */
    public static String getPreviewImage(String image, int previewDimension) throws IOException {
        byte[] preview = getJpegImage(image);
        return preview == null ? null : Base64.getEncoder().encodeToString(getPreviewImage(preview, previewDimension));
    }

    /**
     * Encodes with the first writer registered for the "jpg" suffix, using its default settings.
     */
    private static byte[] getImageAsBytes(BufferedImage image) throws IOException {
        // Convert image to JPEG array
        ImageWriter writer = ImageIO.getImageWritersBySuffix("jpg").next();
        // Starts at 512 KiB; the buffer grows if the image needs more.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512 * 1024);
        // Closing flushes the cached data into the byte stream, so this must happen before
        // toByteArray.
        try (MemoryCacheImageOutputStream memoryImageStream = new MemoryCacheImageOutputStream(stream)) {
            writer.setOutput(memoryImageStream);
            writer.write(image);
        } finally {
            writer.dispose();
        }

        return stream.toByteArray();
    }
}
