/*
 * Loads a sprite layout resource and plays its timed sequences. A layout lists image source
 * rectangles, transformed frames, composite frames built from positioned parts, anchors and
 * sequences. The constructor either shares the arrays of an earlier instance with the same image,
 * resource and grayscale key, or calls readLayout to fill the new instance's fields. Images named
 * by id go through getFrame, which caches each ImageFrame and records which sprites use it, so
 * dispose can drop a frame once its last user is gone. Callers choose a sequence with play, pass
 * elapsed time to advance, and draw the current composite with paintAt or drawAnchored.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    /**
     * Maps an "imageId/resourceId" key, with a "d" suffix for grayscale, to the sprite that first
     * parsed that layout; later constructors with the same key share its arrays.
     */
    private static Hashtable instanceCache = new Hashtable();
    /**
     * Maps a resource id string to its decoded ImageFrame; userCache holds the sprites using that
     * frame under the same key, and the two maps gain and lose entries together.
     */
    private static Hashtable frameCache = new Hashtable();
    private static Hashtable userCache = new Hashtable();
    private String key;
    /**
     * Ids this sprite registered through getFrame, in call order; dispose walks it to release
     * them. It stays null when the layout data could not be loaded.
     */
    private int[] frameIds;
    private ImageFrame[] frames;
    private short[][] frameIndices;  // part frames of each composite frame
    private short[][] offsetX;       // x offset of each part in each composite frame
    private short[][] offsetY;       // y offset of each part in each composite frame
    public byte[][] sequences;       // list of all sequences
    /**
     * Runs parallel to sequences: durations[s][k] is how long step k of sequence s lasts, in the
     * same units as advance's timeGap.
     */
    private short[][] durations;
    private int sequenceIndex = 0;
    private byte[] currentSequence;
    private int frameIndex;          // current frame index in our sequence
    private int originX;
    private int originY;
    /**
     * 1 plays once and larger counts repeat; advance describes the zero and negative cases.
     */
    private int loops = 1;
    private boolean visible = true;
    public boolean finished;
    /**
     * Time already spent in the current step when playing forward, or time still left in it when
     * playing in reverse.
     */
    private int frameTime;
    private boolean reverse;
    private short[][] frameBounds;   // x,y,w,h of each frame
    private short[] bounds;          // x,y,w,h for whole animation
    private short[] drawBounds;      // bounds used to skip drawing when off screen
    private short[] anchorX;
    private short[] anchorY;

    /**
     * Parses the layout into the sprite's fields when sprite is not null and returns the
     * transformed frames; with a null sprite only the frames are built and getFrame caches
     * nothing.
     */
    private static ImageFrame[] readLayout(int imageId, int resourceId, AnimatedSprite sprite, boolean grayScale) throws IOException {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            stream = new ByteArrayInputStream(ResourceLoader.loadData(resourceId));
            dataStream = new DataInputStream(stream);
        } catch (Exception e) {
        }

        // The layout data could not be loaded, so the sprite falls back to one frame covering the
        // whole image, one composite with a single part at 0,0, and one sequence of one step
        // lasting 100. frameIds stays null.
        if (stream == null) {
            ImageFrame[] singleFrame = {
                new ImageFrame(imageId, grayScale)
            };
            if (sprite != null) {
                sprite.frames = singleFrame;
                sprite.frameIndices = new short[][] {
                    {
                        0
                    }
                };
                sprite.offsetX = new short[][] {
                    {
                        0
                    }
                };
                sprite.offsetY = new short[][] {
                    {
                        0
                    }
                };
                sprite.sequences = new byte[][] {
                    {
                        0
                    }
                };
                sprite.currentSequence = sprite.sequences[0];
                sprite.bounds = new short[] {
                    0, 0, singleFrame[0].width, singleFrame[0].height
                };
                sprite.frameBounds = new short[][] {
                    sprite.bounds
                };
                sprite.drawBounds = sprite.bounds;
                sprite.durations = new short[][] {
                    {
                        100
                    }
                };
            }
            return singleFrame;
        }

        // read data from resource
        // format: [type (1)][wide coords (1)][source rect count (2)], then:
        //  type = 2: [parent image id (4)], then per rect [x][y][w][h] as bytes.
        //  type = 1: [aux image count (1)][aux image ids (4 each)], then per rect an aux
        //            index byte (only if there are aux images), or -1 followed by [x][y][w][h].
        //  other:    one image id (4) per rect.
        int type = dataStream.read();
        boolean wideCoords = dataStream.readBoolean();
        short sourceRectLength = dataStream.readShort();
        ImageFrame[] sourceRect = new ImageFrame[sourceRectLength];
        int index;

        // Type 2 cuts every rect from one parent image fetched by id through getFrame; imageId is
        // not used.
        if (type == 2) {
            if (sourceRectLength > 0) {
                int parentId = dataStream.readInt();
                if (sprite != null) {
                    sprite.frameIds = new int[] { parentId };
                }
                ImageFrame parentFrame = getFrame(parentId, sprite);
                for (int i = 0; i < sourceRectLength; i++) {
                    // Coordinates here are always single unsigned bytes, so each rect lies within
                    // 0..255.
                    int x = dataStream.read(), y = dataStream.read(), w = dataStream.read(), h = dataStream.read();
                    sourceRect[i] = new ImageFrame(parentFrame, x, y, w, h);
                }
            }
        } else {
            if (type == 1) {
                if (sourceRectLength > 0) {
                    // load auxiliary image data
                    ImageFrame parentFrame = new ImageFrame(imageId, grayScale);
                    ImageFrame[] auxImages = null;
                    int auxImagesQty;
                    if ((auxImagesQty = dataStream.read()) > 0) {
                        auxImages = new ImageFrame[auxImagesQty];
                        if (sprite != null) {
                            sprite.frameIds = new int[auxImagesQty];
                        }
                        for (index = 0; index < auxImagesQty; index++) {
                            int auxImageId = dataStream.readInt();
                            if (sprite != null) {
                                sprite.frameIds[index] = auxImageId;
                            }
                            auxImages[index] = getFrame(auxImageId, sprite);
                        }
                    }

                    // read source rects
                    for (int i = 0; i < sourceRectLength; i++) {
                        byte auxImageIndex = -1;
                        if (auxImagesQty > 0) {
                            auxImageIndex = dataStream.readByte();
                        }
                        // A value of -1 means a rect cut from the parent; any other value uses
                        // that aux image whole.
                        if (auxImageIndex == -1) {
                            int x, y, w, h;
                            // The coordinate width depends on the parent's size, not on
                            // wideCoords: a 300-wide parent makes each rect eight bytes, while a
                            // 200x200 parent makes it four.
                            if (parentFrame.width > 256 || parentFrame.height > 256) {
                                x = dataStream.readShort();
                                y = dataStream.readShort();
                                w = dataStream.readShort();
                                h = dataStream.readShort();
                            } else {
                                x = dataStream.read();
                                y = dataStream.read();
                                w = dataStream.read();
                                h = dataStream.read();
                            }
                            sourceRect[i] = new ImageFrame(parentFrame, x, y, w, h);
                        } else {
                            sourceRect[i] = auxImages[auxImageIndex];
                        }
                    }
                }
            } else {
                // Any other type treats each source rect as a whole image loaded by id.
                if (sprite != null) {
                    sprite.frameIds = new int[sourceRectLength];
                }
                for (index = 0; index < sourceRectLength; ++index) {
                    int actId = dataStream.readInt();
                    if (sprite != null) {
                        sprite.frameIds[index] = actId;
                    }
                    sourceRect[index] = getFrame(actId, sprite);
                }
            }
        }

        // build the transformed frames from the source rects
        int rectLength = dataStream.readShort();
        ImageFrame[] frames = new ImageFrame[rectLength];
        for (int i = 0; i < rectLength; i++) {
            // Each frame is a source index byte followed by a transform byte; transforms of 4 and
            // above swap width and height in ImageFrame.
            int source = dataStream.read();
            int transform = dataStream.read();
            frames[i] = new ImageFrame(sourceRect[source], transform);
        }

        if (sprite != null) {
            sprite.frames = frames;

            // read composite frames: part indices, offsets and optional bounds
            int compositeCount = dataStream.readShort();
            sprite.frameIndices = new short[compositeCount][];
            sprite.offsetX = new short[compositeCount][];
            sprite.offsetY = new short[compositeCount][];
            // These [4] rows are replaced on both branches below: explicit bounds get a fresh
            // array, and the others share sprite.bounds.
            sprite.frameBounds = new short[compositeCount][4];
            sprite.bounds = new short[4];
            // The overall bounds are the union of every part rectangle (offset plus frame size)
            // and every explicit frame bound.
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < compositeCount; i++) {
                // Reading from the raw stream stays in step with dataStream, because
                // DataInputStream keeps no buffer of its own.
                int partCount = stream.read();
                sprite.frameIndices[i] = new short[partCount];
                sprite.offsetX[i] = new short[partCount];
                sprite.offsetY[i] = new short[partCount];
                for (int j = 0; j < partCount; j++) {
                    int frameIndex = stream.read();
                    short ox, oy;
                    // Offsets are signed: two bytes each with wideCoords, otherwise one signed
                    // byte (-128..127).
                    if (wideCoords) {
                        ox = dataStream.readShort();
                        oy = dataStream.readShort();
                    } else {
                        ox = dataStream.readByte();
                        oy = dataStream.readByte();
                    }
                    sprite.frameIndices[i][j] = (short) frameIndex;
                    sprite.offsetX[i][j] = ox;
                    sprite.offsetY[i][j] = oy;
                    if (ox < minX) {
                        minX = ox;
                    }
                    int sum;
                    if ((sum = ox + sprite.frames[frameIndex].width) > maxX) {
                        maxX = sum;
                    }
                    if (oy < minY) {
                        minY = oy;
                    }
                    if ((sum = oy + sprite.frames[frameIndex].height) > maxY) {
                        maxY = sum;
                    }
                }
                if (dataStream.readBoolean()) {
                    sprite.frameBounds[i] = new short[4];
                    if (wideCoords) {
                        sprite.frameBounds[i][0] = dataStream.readShort();
                        sprite.frameBounds[i][1] = dataStream.readShort();
                        sprite.frameBounds[i][2] = dataStream.readShort();
                        sprite.frameBounds[i][3] = dataStream.readShort();
                    } else {
                        // In the narrow form x and y are signed bytes, but width and height are
                        // unsigned bytes.
                        sprite.frameBounds[i][0] = dataStream.readByte();
                        sprite.frameBounds[i][1] = dataStream.readByte();
                        sprite.frameBounds[i][2] = (short) dataStream.read();
                        sprite.frameBounds[i][3] = (short) dataStream.read();
                    }
                    // A 1x1 bound counts as no bound: it is stored with zero size and left out of
                    // the overall union.
                    if (sprite.frameBounds[i][2] == 1 && sprite.frameBounds[i][3] == 1) {
                        sprite.frameBounds[i][2] = 0;
                        sprite.frameBounds[i][3] = 0;
                    } else {
                        if (sprite.frameBounds[i][0] < minX) {
                            minX = sprite.frameBounds[i][0];
                        }
                        int sum;
                        if ((sum = sprite.frameBounds[i][0] + sprite.frameBounds[i][2]) > maxX) {
                            maxX = sum;
                        }
                        if (sprite.frameBounds[i][1] < minY) {
                            minY = sprite.frameBounds[i][1];
                        }
                        if ((sum = sprite.frameBounds[i][1] + sprite.frameBounds[i][3]) > maxY) {
                            maxY = sum;
                        }
                    }
                } else {
                    // This shares the overall bounds array, so these frames see the final values
                    // written below.
                    sprite.frameBounds[i] = sprite.bounds;
                }
            }
            // Example: parts at x -10 with width 20 and at x 5 with width 25 give minX -10 and
            // maxX 30, so bounds x is -10 and width is 40.
            sprite.bounds[0] = (short) minX;
            sprite.bounds[1] = (short) minY;
            sprite.bounds[2] = (short) (maxX - minX);
            sprite.bounds[3] = (short) (maxY - minY);
            sprite.drawBounds = sprite.bounds;

            // read anchors and sequence timings
            int anchorCount = dataStream.read();
            sprite.anchorX = new short[anchorCount];
            sprite.anchorY = new short[anchorCount];
            for (int i = 0; i < anchorCount; i++) {
                if (wideCoords) {
                    sprite.anchorX[i] = dataStream.readShort();
                    sprite.anchorY[i] = dataStream.readShort();
                } else {
                    sprite.anchorX[i] = dataStream.readByte();
                    sprite.anchorY[i] = dataStream.readByte();
                }
            }
            int sequencesLength;
            // When no sequences are stored, one is built that plays every composite in order, each
            // for 100.
            if ((sequencesLength = dataStream.read()) == 0) {
                sprite.sequences = new byte[1][compositeCount];
                sprite.durations = new short[1][compositeCount];
                for (int i = 0; i < compositeCount; i++) {
                    sprite.sequences[0][i] = (byte) i;
                    sprite.durations[0][i] = 100;
                }
            } else {
                sprite.sequences = new byte[sequencesLength][];
                sprite.durations = new short[sequencesLength][];
                for (int i = 0; i < sequencesLength; i++) {
                    int sequenceLength = dataStream.read();
                    sprite.sequences[i] = new byte[sequenceLength];
                    sprite.durations[i] = new short[sequenceLength];
                    for (int j = 0; j < sequenceLength; j++) {
                        // Each step is a composite index byte followed by a two-byte duration.
                        sprite.sequences[i][j] = dataStream.readByte();
                        sprite.durations[i][j] = dataStream.readShort();
                    }
                }
            }
            sprite.currentSequence = sprite.sequences[0];
        }
        stream.close();
        return frames;
    }

    /**
     * Returns the cached frame for resourceId or loads it. With a sprite, each call records that
     * sprite as a user, so an id listed twice records it twice and dispose removes it twice.
     * Without a sprite, a freshly loaded frame is not cached.
     */
    private static ImageFrame getFrame(int resourceId, AnimatedSprite sprite) {
        String key = String.valueOf(resourceId);
        ImageFrame frame;
        if ((frame = (ImageFrame) AnimatedSprite.frameCache.get(key)) != null) {
            if (sprite != null) {
                // The user list always exists here, because frameCache and userCache entries are
                // added and removed together.
                AnimatedSprite[] refs = (AnimatedSprite[]) AnimatedSprite.userCache.get(key);
                AnimatedSprite[] aux = new AnimatedSprite[refs.length + 1];
                System.arraycopy(refs, 0, aux, 0, refs.length);
                aux[refs.length] = sprite;
                AnimatedSprite.userCache.put(key, aux);
            }
        } else {
            frame = new ImageFrame(ResourceLoader.loadData(ResourceLoader.resolveId(resourceId)));
            if (sprite != null) {
                AnimatedSprite.frameCache.put(key, frame);
                AnimatedSprite.userCache.put(key, new AnimatedSprite[] { sprite });
            }
        }
        return frame;
    }

    /**
     * Either shares another instance's layout arrays or parses the layout itself. Only the parsing
     * instance gets key, so only that instance releases cache entries in dispose.
     */
    public AnimatedSprite(int imageId, int resourceId, boolean allowCache, boolean grayScale) throws IOException {
        String resourceKey = new StringBuffer().append(imageId).append("/").append(resourceId).append(grayScale ? "d" : "").toString();
        AnimatedSprite anim;
        if ((anim = (AnimatedSprite) AnimatedSprite.instanceCache.get(resourceKey)) != null) {
            // Arrays are shared, not copied, and playback state is copied as it stands on the
            // cached instance; frameIds, reverse, frameTime and finished are not copied.
            AnimatedSprite clone = anim;
            AnimatedSprite original = this;
            original.frames = clone.frames;
            original.frameIndices = clone.frameIndices;
            original.offsetX = clone.offsetX;
            original.offsetY = clone.offsetY;
            original.sequences = clone.sequences;
            original.durations = clone.durations;
            original.currentSequence = clone.currentSequence;
            original.sequenceIndex = clone.sequenceIndex;
            original.frameBounds = clone.frameBounds;
            original.bounds = clone.bounds;
            original.drawBounds = clone.drawBounds;
            original.frameIndex = clone.frameIndex;
            original.originX = clone.originX;
            original.originY = clone.originY;
            original.loops = clone.loops;
            original.visible = clone.visible;
            original.anchorX = clone.anchorX;
            original.anchorY = clone.anchorY;
        } else {
            readLayout(imageId, resourceId, this, grayScale);
            AnimatedSprite.instanceCache.put(key = resourceKey, this);
        }
    }

    public AnimatedSprite(int imageId, int resourceId) throws IOException {
        this(imageId, resourceId, false, false);
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final int getSequence() {
        return sequenceIndex;
    }

    /**
     * Indices at or beyond the current sequence length are ignored, and frameTime is left
     * unchanged.
     */
    public final void setFrameIndex(int index) {
        if (index < currentSequence.length) {
            frameIndex = (byte) index;
        }
    }

    public final void play(int index, int loops) {
        play(index, loops, false);
    }

    /**
     * index selects a row of sequences. Forward play starts at step 0 with no time spent; reverse
     * play starts at the last step with its full duration left to count down.
     */
    public final void play(int index, int loops, boolean reverse) {
        sequenceIndex = index;
        currentSequence = sequences[sequenceIndex];
        this.loops = loops;
        this.reverse = reverse;
        if (!reverse) {
            frameIndex = 0;
            frameTime = 0;
        } else {
            frameIndex = currentSequence.length - 1;
            frameTime = durations[sequenceIndex][frameIndex];
        }
        finished = false;
    }

    /**
     * Restarts the current sequence in the direction of the last play call; loops is not restored.
     */
    public final void reset() {
        if (!reverse) {
            frameIndex = 0;
            frameTime = 0;
        } else {
            frameIndex = currentSequence.length - 1;
            frameTime = durations[sequenceIndex][frameIndex];
        }
        finished = false;
    }

    /**
     * Moves on through steps for as long as the elapsed time covers them, so one call can pass
     * several steps.
     */
    public final void advance(int timeGap) {
        if (reverse) {
            frameTime -= timeGap;
            // Example: with two steps of 100 in reverse, starting at step 1 with 100 left,
            // advance(150) leaves -50, moves to step 0 and adds 100, giving 50.
            while (frameTime < 0) {
                --frameIndex;
                if (frameIndex < 0) {
                    frameIndex = currentSequence.length - 1;
                    // In reverse, loops above 1 counts down, 0 or 1 stops at step 0 with finished
                    // set, and a negative value wraps forever.
                    if (loops > 1) {
                        --loops;
                    } else if (loops >= 0) {
                        frameIndex = 0;
                        finished = true;
                    }
                }
                frameTime += durations[sequenceIndex][frameIndex];
            }
        } else {
            short tg;
            frameTime += timeGap;
            // tg is read once, so each step crossed in this call subtracts the duration of the
            // step that was current on entry.
            tg = this.durations[sequenceIndex][frameIndex];
            while (frameTime >= tg) {
                ++frameIndex;
                if (frameIndex >= currentSequence.length) {
                    // Forward, loops above 1 counts down and wraps, 0 or less wraps forever, and 1
                    // stops on the last step with finished set; for example, play(s, 2) wraps once
                    // and then finishes.
                    if (loops > 1) {
                        frameIndex = 0;
                        --loops;
                    } else if (loops <= 0) {
                        frameIndex = 0;
                    } else {
                        frameIndex = currentSequence.length - 1;
                        finished = true;
                    }
                }
                frameTime -= tg;
            }
        }
    }

    private void drawFrame(Graphics g, int frameId, int x, int y) {
        if (visible) {
            int pX, pY;
            // Drawing is skipped when drawBounds, moved by position and origin, lies fully outside
            // x 0..240 and y 0..300.
            if ((pX = (x + originX) + drawBounds[0]) < 240 && pX + drawBounds[2] > 0
                    && (pY = (y + originY) + drawBounds[1]) < 300 && pY + drawBounds[3] > 0) {
                short[] indices;
                short[] xOffsets;
                short[] yOffsets;
                xOffsets = offsetX[frameId];
                yOffsets = offsetY[frameId];
                indices = frameIndices[frameId];
                int i;
                // Parts are drawn from last to first, so part 0 is painted last and ends up on
                // top.
                for (i = indices.length - 1; i >= 0; --i) {
                    frames[indices[i]].paintAt(g, (x + originX) + xOffsets[i], (y + originY) + yOffsets[i]);
                }
            }
        }
    }

    public final void paintAt(Graphics g, int x, int y) {
        drawFrame(g, currentSequence[frameIndex], x, y);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        drawFrameAligned(g, currentSequence[frameIndex], x, y, anchor);
    }

    /**
     * Alignment uses the overall bounds, not per-frame bounds.
     */
    public final void drawFrameAligned(Graphics g, int frameIndex, int x, int y, int anchor) {
        // LEFT or TOP puts the bounds' min edge at x or y, RIGHT or BOTTOM puts the max edge
        // there, and the centers put the middle there; an axis with no flag is left unchanged.
        // Example: bounds -10,-20,40,30 with HCENTER|BOTTOM at 100,200 gives 90,190, so the sprite
        // spans 80..120 and 170..200.
        if ((anchor & Graphics.LEFT) != 0) {
            x -= bounds[0];
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = x - bounds[0] - bounds[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = x - bounds[0] - (bounds[2] >> 1);
        }
        if ((anchor & Graphics.TOP) != 0) {
            y -= bounds[1];
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y = y - bounds[1] - bounds[3];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = y - bounds[1] - (bounds[3] >> 1);
        }
        drawFrame(g, frameIndex, x, y);
    }

    /**
     * Removes this sprite from each frame's user list; a frame left with no users is dropped from
     * both caches.
     */
    public final void dispose() {
        if (key != null) {
            if (frameIds != null) {
                for (int i = 0; i < frameIds.length; i++) {
                    String frameKey = String.valueOf(frameIds[i]);
                    AnimatedSprite[] owners;
                    if ((owners = (AnimatedSprite[]) AnimatedSprite.userCache.get(frameKey)) != null) {
                        int j = 0;
                        while (j < owners.length) {
                            if (owners[j] == this) {
                                // Only the first match is removed for each frameIds entry.
                                AnimatedSprite[] aux = new AnimatedSprite[owners.length - 1];
                                System.arraycopy(owners, 0, aux, 0, j);
                                System.arraycopy(owners, j + 1, aux, j, aux.length - j);
                                owners = aux;
                                break;
                            }
                            j++;
                        }
                        if (owners.length == 0) {
                            AnimatedSprite.frameCache.remove(frameKey);
                            AnimatedSprite.userCache.remove(frameKey);
                        } else {
                            AnimatedSprite.userCache.put(frameKey, owners);
                        }
                    }
                }
            }
            AnimatedSprite.instanceCache.remove(key);
        }
    }

    /**
     * Sprites that already exist keep their arrays; only later loads are affected.
     */
    public static void clearCaches() {
        AnimatedSprite.instanceCache.clear();
        AnimatedSprite.userCache.clear();
        AnimatedSprite.frameCache.clear();
    }
}
