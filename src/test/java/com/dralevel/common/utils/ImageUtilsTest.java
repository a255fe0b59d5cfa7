/*
 * Tests ImageUtils on blank PNGs made in memory: converting Base64 PNG to JPEG bytes, scaling
 * previews to fit a square, and returning null for data that isn't an image.
 */
package com.dralevel.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageUtilsTest {

    @Test
    void getJpegImageTurnsABase64PngIntoJpeg() throws IOException {
        var jpeg = ImageUtils.getJpegImage(png(20, 10));

        assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg)))
                .next().getFormatName().toUpperCase());
        assertSize(20, 10, jpeg);
    }

    @Test
    void getPreviewImageFitsTheImageIntoTheSquare() throws IOException {
        var png = png(1024, 768);
        var bytes = ImageUtils.getJpegImage(png);

        // A 1024 by 768 image scaled to fit 128 uses factor 128/1024 = 0.125, so 768 becomes 96; a
        // size of 0 falls back to the same 128.
        assertSize(128, 96, ImageUtils.getPreviewImage(bytes));
        assertSize(128, 96, ImageUtils.getPreviewImage(bytes, 0));
        // With 64 the factor is 1/16, giving 64 by 48; the String forms take and return Base64.
        assertSize(64, 48, Base64.getDecoder().decode(ImageUtils.getPreviewImage(png, 64)));
        assertSize(128, 96, Base64.getDecoder().decode(ImageUtils.getPreviewImage(png)));
    }

    @Test
    void unreadableBytesGiveNull() throws IOException {
        var text = Base64.getEncoder().encodeToString("not an image".getBytes());

        assertNull(ImageUtils.getJpegImage(text));
        assertNull(ImageUtils.getPreviewImage(text));
        assertNull(ImageUtils.getPreviewImage(text, 64));
    }

    private static String png(int width, int height) throws IOException {
        var stream = new ByteArrayOutputStream();
        // An all-transparent ARGB image is enough, since only size and format are checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", stream);
        return Base64.getEncoder().encodeToString(stream.toByteArray());
    }

    private static void assertSize(int width, int height, byte[] image) throws IOException {
        var read = ImageIO.read(new ByteArrayInputStream(image));
        assertEquals(width, read.getWidth());
        assertEquals(height, read.getHeight());
    }
}
