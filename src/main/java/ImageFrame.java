/*
 * Wraps an LCDUI image with an optional source region and a transform, so frames cut or rotated
 * from another frame share its Image. Whole-image frames with no transform paint with drawImage,
 * and the rest paint with drawRegion. Static helpers copy PNG bytes, rewrite the colours in the
 * PLTE chunk and recompute that chunk's CRC-32, either for grayscale loading or for colour swaps
 * before decoding.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageFrame {
    private Image image;
    private int transform = 0;
    private int regionX, regionY;
    public short width, height;
    private boolean hasRegion;
    /**
     * When set, loadImage calls ResourceLoader.debugTrace before each decode.
     */
    public static boolean debugMode = false;

    /*
     * Create an ImageFrame for the entire image
     */
    public ImageFrame(byte[] data) {
        loadImage(data, false);
    }

    public ImageFrame(int resId) {
        loadImage(ResourceLoader.loadData(resId), false);
    }

    public ImageFrame(int resId, boolean grayScale) {
        loadImage(ResourceLoader.loadData(resId), grayScale);
    }

    /*
     * Create an ImageFrame from an existing one with an applied transform (mirroring
     * / rotation). Transforms 4 and above swap width and height.
     */
    public ImageFrame(ImageFrame imgFrame, int transform) {
        // The new transform replaces the source's transform rather than combining with it; the
        // image and region are shared.
        image = imgFrame.image;
        this.transform = transform;
        regionX = imgFrame.regionX;
        regionY = imgFrame.regionY;
        hasRegion = imgFrame.hasRegion;
        // Example: a 20x40 frame with transform 5 reports width 40 and height 20.
        if (transform >= 4) {
            width = imgFrame.height;
            height = imgFrame.width;
        } else {
            width = imgFrame.width;
            height = imgFrame.height;
        }
    }

    private void loadImage(byte[] data, boolean grayScale) {
        if (debugMode) {
            ResourceLoader.debugTrace();
        }
        // Any failure, including toGrayscale returning null, leaves image null and the size at 0.
        try {
            if (grayScale) {
                byte[] grayData = toGrayscale(data);
                image = Image.createImage(grayData, 0, grayData.length);
            } else {
                image = Image.createImage(data, 0, data.length);
            }
            width = (short) (image.getWidth());
            height = (short) (image.getHeight());
        } catch (Exception e) {
        }
    }

    /**
     * replacementData holds pairs of from/to 0xRRGGBB values. Each palette entry takes the first
     * pair whose from value matches it, and a negative to value keeps the entry unchanged. Any
     * exception returns null.
     */
    public static byte[] replaceColors(byte[] data, int[] replacementData) {
        try {
            byte[] newData = new byte[data.length];

            System.arraycopy(data, 0, newData, 0, data.length);

            // 33 is the PLTE length field's position after the 8-byte signature and the 25-byte
            // IHDR chunk; it is used when no "PLT" bytes are found.
            int offset = 33;
            for (int c = 0; c < newData.length - 3; c += 1) {
                if (newData[c] == 'P' && newData[c + 1] == 'L' && newData[c + 2] == 'T') {
                    // The four bytes before the chunk type hold its big-endian data length.
                    offset = c - 4;
                    break;
                }
            }
            int length = (((newData[offset] & 0xff) << 24) | ((newData[offset + 1] & 0xff) << 16)
                    | ((newData[offset + 2] & 0xff) << 8) | ((newData[offset + 3] & 0xff)));

            // PNG's CRC covers the chunk type and data but not the length; it starts from all ones
            // and is inverted at the end.
            int crc = 0xffffffff;
            for (int c = offset + 4; c < offset + 8; c += 1) {
                crc = updateCrc(newData[c], crc);
            }

            offset += 8;
            int topLimit = offset + length;
            for (int c = offset; c < topLimit; c += 3) {
                int val = ((newData[c] & 0xff) << 16) | ((newData[c + 1] & 0xff) << 8) | ((newData[c + 2] & 0xff));
                for (int i = 0; i < (replacementData.length >> 1); i++) {
                    if (val != replacementData[i << 1]) {
                        continue;
                    }
                    int replacement = replacementData[(i << 1) + 1];
                    if (replacement >= 0) {
                        int r = (replacement >> 16) & 0xff, g = (replacement >> 8) & 0xff, b = replacement & 0xff;
                        newData[c] = (byte) r;
                        newData[c + 1] = (byte) g;
                        newData[c + 2] = (byte) b;
                    }
                    break;
                }
                // The CRC is computed over the bytes after replacement, so it matches what is
                // written.
                crc = updateCrc(newData[c], crc);
                crc = updateCrc(newData[c + 1], crc);
                crc = updateCrc(newData[c + 2], crc);
            }
            crc = ~crc;
            topLimit = offset + length;
            // The CRC is stored big-endian directly after the palette data.
            newData[topLimit] = (byte) (crc >> 24);
            newData[topLimit + 1] = (byte) (crc >> 16);
            newData[topLimit + 2] = (byte) (crc >> 8);
            newData[topLimit + 3] = (byte) (crc);
            return newData;
        } catch (Exception e) {
        }
        return null;
    }

    private static byte[] toGrayscale(byte[] data) {
        try {
            byte[] newData = new byte[data.length];

            System.arraycopy(data, 0, newData, 0, data.length);

            int offset = 33;
            for (int c = 0; c < newData.length - 3; c += 1) {
                if (newData[c] == 'P' && newData[c + 1] == 'L' && newData[c + 2] == 'T') {
                    offset = c - 4;
                    break;
                }
            }
            int length = (((newData[offset] & 0xff) << 24) | ((newData[offset + 1] & 0xff) << 16)
                    | ((newData[offset + 2] & 0xff) << 8) | ((data[offset + 3] & 0xff)));

            int crc = 0xffffffff;
            for (int c = offset + 4; c < offset + 8; c += 1) {
                crc = updateCrc(newData[c], crc);
            }

            offset += 8;
            int topLimit = offset + length;
            for (int c = offset; c < topLimit; c += 3) {
                // The weights 77+151+28 sum to 256, so >>8 keeps the result in 0..255; for
                // example, pure red (255,0,0) becomes 19635>>8 = 76.
                int val = ((((newData[c] & 0xff) * 77) + ((newData[c + 1] & 0xff) * 151) + ((newData[c + 2] & 0xff) * 28)) >> 8);
                newData[c] = (byte) val;
                newData[c + 1] = (byte) val;
                newData[c + 2] = (byte) val;
                crc = updateCrc(newData[c], crc);
                crc = updateCrc(newData[c + 1], crc);
                crc = updateCrc(newData[c + 2], crc);
            }
            crc = ~crc;
            topLimit = offset + length;
            newData[topLimit] = (byte) (crc >> 24);
            newData[topLimit + 1] = (byte) (crc >> 16);
            newData[topLimit + 2] = (byte) (crc >> 8);
            newData[topLimit + 3] = (byte) (crc);
            return newData;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Processes one byte of bitwise CRC-32 with the reversed polynomial 0xEDB88320, as PNG uses.
     */
    private static int updateCrc(byte b, int crc) {
        crc = crc ^ (((int) b) & 0xff);
        for (int k = 0; k < 8; k++) {
            if ((crc & 1) != 0) {
                crc = (crc >>> 1) ^ (0xEDB88320);
            } else {
                crc = (crc >>> 1);
            }
        }
        return crc;
    }

    /*
     * Create an ImageFrame as a subimage of an existing frame
     */
    public ImageFrame(ImageFrame imgFrame, int regionX, int regionY, int width, int height) {
        // regionX and regionY are relative to the parent's region, so nested cuts add up to image
        // coordinates.
        this.width = (short) width;
        this.height = (short) height;
        image = imgFrame.image;
        this.regionX = imgFrame.regionX + regionX;
        this.regionY = imgFrame.regionY + regionY;
        hasRegion = imgFrame.hasRegion;
        // hasRegion is also set when the rect differs from the whole parent, so full-size frames
        // can use the faster drawImage.
        if (this.regionX != 0 || this.regionY != 0 || this.width != imgFrame.width || this.height != imgFrame.height) {
            hasRegion = true;
        }
    }

    public final ImageFrame[] splitColumns(int columns) {
        return split(width / columns, height);
    }

    public final ImageFrame[] split(int tileWidth, int tileHeight) {
        // Tiles are stored row by row, and leftover pixels are dropped; for example, width 100
        // with tileWidth 30 gives 3 columns.
        int columns = width / tileWidth;
        int rows = height / tileHeight;
        int offset = 0;
        ImageFrame[] tiles = new ImageFrame[rows * columns];
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
                tiles[offset++] = new ImageFrame(this, columnIndex * tileWidth, rowIndex * tileHeight, tileWidth,
                        tileHeight);
            }
        }
        return tiles;
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        if (!hasRegion && transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            // drawRegion takes the source size, so for transforms 4 and above the swapped width
            // and height are swapped back.
            if (transform >= 4) {
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y, anchor);
            } else {
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
            }
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        if (!hasRegion && transform == 0) {
            // MIDP treats anchor 0 the same as TOP|LEFT.
            g.drawImage(image, x, y, 0);
        } else {
            if (transform >= 4) {
                g.drawRegion(image, regionX, regionY, height, width, transform, x, y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, regionX, regionY, width, height, transform, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void paintOffset(Graphics g, int x, int y) {
        // Draws the whole image shifted so the region's top-left corner lands at x,y; the
        // transform is ignored, and the parts of the image outside the region are drawn too.
        g.drawImage(image, x - regionX, y - regionY, Graphics.TOP | Graphics.LEFT);
    }
}
