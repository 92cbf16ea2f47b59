package com.jalvolix.ar;

import android.media.Image;

import java.nio.ByteBuffer;

class ARCoreCameraController {

    /**
     * Repacks a YUV_420_888 image, whose planes may have row padding and a pixel stride, into a
     * tight NV21 buffer: the Y plane, then V and U interleaved.
     */
    static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];

        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int out = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[out++] = y.get(row * yRowStride + col * yPixelStride);
            }
        }

        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int chromaRowStride = planes[1].getRowStride();
        int chromaPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * chromaRowStride + col * chromaPixelStride;
                nv21[out++] = v.get(index);
                nv21[out++] = u.get(index);
            }
        }
        return nv21;
    }
}
