/*
 * Stand-in for the part of the phone's media decoder that Robolectric's MediaCodec shadow lacks:
 * the decoded Image of an output buffer. The output buffer is read as a YUV_420_888 frame of the
 * configured width and height (Y plane, then U, then V, no padding).
 */
package standin;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowDecodingMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected Image getImage(boolean input, int index) {
        MediaFormat format = getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        ByteBuffer frame = getBuffer(input, index).duplicate();
        frame.position(0);
        int ySize = width * height;
        int chromaSize = ySize / 4;
        Image.Plane[] planes = {
                plane(slice(frame, 0, ySize), width),
                plane(slice(frame, ySize, chromaSize), width / 2),
                plane(slice(frame, ySize + chromaSize, chromaSize), width / 2),
        };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            // Closing does nothing in this stub, so the planes stay readable afterwards, unlike
            // Android, where calling methods on a closed Image throws IllegalStateException.
            @Override public void close() { }
        };
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer slice = buffer.duplicate();
        slice.position(offset).limit(offset + length);
        return slice.slice();
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
