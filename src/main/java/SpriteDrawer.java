/*
 * Draws image regions onto a Graphics with anchoring, clipping and one of eight orientation
 * transforms. drawTransformed and drawClipped scale every coordinate and size by three quarters,
 * drawSpriteRef scales only the destination point and drawRegion scales nothing. Each narrows the
 * clip to the destination rectangle and draws the whole image offset so the wanted region falls
 * inside it; transformed draws share one Sprite whose image is replaced per call. saveClip and
 * restoreClip keep a single clip rectangle in static fields for callers to bracket their own
 * drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteDrawer {
    /**
     * These values equal the javax.microedition.lcdui.game.Sprite transform constants, so they go
     * to setTransform unchanged.
     */
    public static final int TRANS_NONE = 0;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT90 = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;
    /**
     * Created on the first transformed draw and reused afterwards, with setImage replacing its
     * image on each call.
     */
    private static Sprite sprite;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    public static void drawTransformed(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor)
            throws NullPointerException, IllegalArgumentException {
        // Truncating three-quarter scaling, as in ScaledGraphics: a 16-wide region at x 32 becomes
        // 12 wide at 24.
        int ox = 3 * srcX >> 2;
        int oy = 3 * srcY >> 2;
        int srcWidth = 3 * srcW >> 2;
        int srcHeight = 3 * srcH >> 2;
        int dx = 3 * destX >> 2;
        int dy = 3 * destY >> 2;
        // the 90 and 270 degree transforms (4 to 7) draw the region with its width and height swapped
        int drawWidth = (transform & 4) == 0 ? srcWidth : srcHeight;
        int drawHeight = (transform & 4) == 0 ? srcHeight : srcWidth;
        if (img != null) {
            int clX = g.getClipX();
            int clY = g.getClipY();
            int clW = g.getClipWidth();
            int clH = g.getClipHeight();
            // Anchor bits follow Graphics: 1 horizontal centre, 8 right, 2 vertical centre, 32
            // bottom, anything else leaving the point as the top-left corner; anchor 3 on a 12 by
            // 12 region at 24,24 starts it at 18,18.
            if ((anchor & 1) != 0) {
                dx -= drawWidth >> 1;
            } else if ((anchor & 8) != 0) {
                dx -= drawWidth;
            }
            if ((anchor & 2) != 0) {
                dy -= drawHeight >> 1;
            } else if ((anchor & 32) != 0) {
                dy -= drawHeight;
            }
            // Only untransformed draws are trimmed to the current clip, and each trim advances the
            // source offset by the amount cut so the remaining pixels stay in place: clip x 0, dx
            // -5 and width 12 give ox + 5, width 7, dx 0.
            if (transform == TRANS_NONE) {
                if (dx < clX) {
                    ox += clX - dx;
                    drawWidth -= clX - dx;
                    dx = clX;
                }
                if (dx + drawWidth > clX + clW) {
                    drawWidth = clX + clW - dx;
                }
                if (dy < clY) {
                    oy += clY - dy;
                    drawHeight -= clY - dy;
                    dy = clY;
                }
                if (dy + drawHeight > clY + clH) {
                    drawHeight = clY + clH - dy;
                }
                // Regions wholly outside the clip return before the clip is changed, so nothing
                // needs restoring.
                if (drawWidth <= 0 || drawHeight <= 0) {
                    return;
                }
            }
            // Transformed draws are not trimmed above, so dy can still be negative; the clip then
            // starts at row 0 and loses the rows above it.
            if (dy < 0) {
                g.setClip(dx, 0, drawWidth, drawHeight + dy);
            } else {
                g.setClip(dx, dy, drawWidth, drawHeight);
            }
            if (transform == TRANS_NONE) {
                // Anchor 20 is top-left; placing the whole image at dx - ox, dy - oy puts the
                // region's corner at dx, dy, and the clip hides the rest.
                g.drawImage(img, dx - ox, dy - oy, 20);
            } else {
                if (sprite == null) {
                    sprite = new Sprite(img);
                } else {
                    // Frame size equal to the image size makes a single frame, so the reference
                    // pixel below is given in whole-image coordinates.
                    sprite.setImage(img, img.getWidth(), img.getHeight());
                }
                sprite.setFrame(0);
                // Each reference pixel is the source corner that the transform moves to the
                // top-left, so setRefPixelPosition(dx, dy) lands it there; for a mirror that is
                // the region's top-right corner.
                if (transform == TRANS_MIRROR) {
                    sprite.defineReferencePixel(ox + srcWidth, oy);
                } else if (transform == TRANS_ROT180) {
                    sprite.defineReferencePixel(ox + srcWidth, oy + srcHeight);
                } else if (transform == TRANS_MIRROR_ROT180) {
                    sprite.defineReferencePixel(ox, oy + srcHeight);
                } else if (transform == TRANS_ROT90) {
                    sprite.defineReferencePixel(ox, oy + srcHeight);
                } else if (transform == TRANS_ROT270) {
                    sprite.defineReferencePixel(ox + srcWidth, oy);
                } else if (transform == TRANS_MIRROR_ROT90) {
                    sprite.defineReferencePixel(ox + srcWidth, oy + srcHeight);
                } else if (transform == TRANS_MIRROR_ROT270) {
                    sprite.defineReferencePixel(ox, oy);
                }
                sprite.setRefPixelPosition(dx, dy);
                sprite.setTransform(transform);
                sprite.paint(g);
            }
            // Restores the clip read at the start, so the caller's clip is unchanged afterwards.
            g.setClip(clX, clY, clW, clH);
        }
    }

    /**
     * Works like drawTransformed but scales only the destination point; source values and anchor
     * offsets stay unscaled, and width and height are not swapped for the 90 and 270 degree
     * transforms.
     */
    public static void drawSpriteRef(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor)
            throws NullPointerException, IllegalArgumentException {
        int dx = 3 * destX >> 2;
        int dy = 3 * destY >> 2;
        if (img != null) {
            int clX = g.getClipX();
            int clY = g.getClipY();
            int clW = g.getClipWidth();
            int clH = g.getClipHeight();
            if ((anchor & 1) != 0) {
                dx -= srcW >> 1;
            } else if ((anchor & 8) != 0) {
                dx -= srcW;
            }
            if ((anchor & 2) != 0) {
                dy -= srcH >> 1;
            } else if ((anchor & 32) != 0) {
                dy -= srcH;
            }
            if (transform == TRANS_NONE) {
                if (dx < clX) {
                    srcX += clX - dx;
                    srcW -= clX - dx;
                    dx = clX;
                }
                if (dx + srcW > clX + clW) {
                    srcW = clX + clW - dx;
                }
                if (dy < clY) {
                    srcY += clY - dy;
                    srcH -= clY - dy;
                    dy = clY;
                }
                if (dy + srcH > clY + clH) {
                    srcH = clY + clH - dy;
                }
                if (srcW <= 0 || srcH <= 0) {
                    return;
                }
            }
            if (dy < 0) {
                g.setClip(dx, 0, srcW, srcH + dy);
            } else {
                g.setClip(dx, dy, srcW, srcH);
            }
            if (transform == TRANS_NONE) {
                g.drawImage(img, dx - srcX, dy - srcY, 20);
            } else {
                if (sprite == null) {
                    sprite = new Sprite(img);
                } else {
                    sprite.setImage(img, img.getWidth(), img.getHeight());
                }
                sprite.setFrame(0);
                if (transform == TRANS_MIRROR) {
                    sprite.defineReferencePixel(srcX + srcW, srcY);
                } else if (transform == TRANS_ROT180) {
                    sprite.defineReferencePixel(srcX + srcW, srcY + srcH);
                } else if (transform == TRANS_MIRROR_ROT180) {
                    sprite.defineReferencePixel(srcX, srcY + srcH);
                } else if (transform == TRANS_ROT90) {
                    sprite.defineReferencePixel(srcX, srcY + srcH);
                } else if (transform == TRANS_ROT270) {
                    sprite.defineReferencePixel(srcX + srcW, srcY);
                } else if (transform == TRANS_MIRROR_ROT90) {
                    sprite.defineReferencePixel(srcX + srcW, srcY + srcH);
                } else if (transform == TRANS_MIRROR_ROT270) {
                    sprite.defineReferencePixel(srcX, srcY);
                }
                sprite.setRefPixelPosition(dx, dy);
                sprite.setTransform(transform);
                sprite.paint(g);
            }
            g.setClip(clX, clY, clW, clH);
        }
    }

    /**
     * Scales like drawTransformed but has no transform or trimming, and leaves the clip set to the
     * drawn region, so callers restore it themselves, for example with saveClip and restoreClip.
     */
    public static void drawClipped(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int anchor)
            throws NullPointerException, IllegalArgumentException {
        int ox = 3 * srcX >> 2;
        int oy = 3 * srcY >> 2;
        int srcWidth = 3 * srcW >> 2;
        int srcHeight = 3 * srcH >> 2;
        int dx = 3 * destX >> 2;
        int dy = 3 * destY >> 2;
        if ((anchor & 1) != 0) {
            dx -= srcWidth >> 1;
        } else if ((anchor & 8) != 0) {
            dx -= srcWidth;
        }
        if ((anchor & 2) != 0) {
            dy -= srcHeight >> 1;
        } else if ((anchor & 32) != 0) {
            dy -= srcHeight;
        }
        g.setClip(dx, dy, srcWidth, srcHeight);
        g.drawImage(img, dx - ox, dy - oy, 20);
    }

    /**
     * Same steps as drawClipped with every value unscaled: an 8 by 8 region with anchor 3 at 20,20
     * is clipped to 16,16,8,8.
     */
    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int anchor)
            throws NullPointerException, IllegalArgumentException {
        if ((anchor & 1) != 0) {
            destX -= srcW >> 1;
        } else if ((anchor & 8) != 0) {
            destX -= srcW;
        }
        if ((anchor & 2) != 0) {
            destY -= srcH >> 1;
        } else if ((anchor & 32) != 0) {
            destY -= srcH;
        }
        g.setClip(destX, destY, srcW, srcH);
        g.drawImage(img, destX - srcX, destY - srcY, 20);
    }

    /**
     * Only one rectangle is stored, so a second save overwrites the first.
     */
    public static void saveClip(Graphics g) throws NullPointerException {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) throws NullPointerException {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
