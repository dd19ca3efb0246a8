package com.gartavan.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Pixel work of the replacement ID-photo server (plain JDK): face box from skin-tone pixels, cut-out by the
 * border's background colour, crop around the face to a size's ratio, and print sheets at 300 dpi.
 */
final class IdPhotoImaging {
    static final int DPI = 300;
    /** Paper sizes in inches (width x height), by the names the app sends. */
    static final String[] PAPER_NAMES = {"6 inch", "5 inch", "A4", "3R", "4R"};
    static final double[][] PAPER_INCHES = {{4, 6}, {3.5, 5}, {8.27, 11.69}, {3.5, 5}, {4, 6}};
    private static final int MARGIN = 30;
    private static final int GAP = 20;
    private static final int LINE = 2;
    private static final Color LINE_COLOR = new Color(150, 150, 150);
    private static final int BACKGROUND_DISTANCE = 60;

    private IdPhotoImaging() {
    }

    static boolean isSkin(int argb) {
        if ((argb >>> 24) < 128) {
            return false;
        }
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    /** Bounding box {left, top, width, height} of the skin-tone pixels, or null when there are too few. */
    static int[] faceBox(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(img.getRGB(x, y))) {
                    count++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (count < Math.max(25, w * h / 1000)) {
            return null;
        }
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    /** Pixels close to the average colour of the image's border become transparent. */
    static BufferedImage cutOut(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int c = img.getRGB(x, y);
                r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[]{0, w - 1}) {
                int c = img.getRGB(x, y);
                r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int dr = ((c >> 16) & 0xff) - br, dg = ((c >> 8) & 0xff) - bg, db = (c & 0xff) - bb;
                boolean background = dr * dr + dg * dg + db * db < BACKGROUND_DISTANCE * BACKGROUND_DISTANCE;
                out.setRGB(x, y, background ? 0 : c | 0xff000000);
            }
        }
        return out;
    }

    /**
     * Crops a region of ratio width:height around the face (face about half the photo's height, its centre
     * at 45% from the top), kept inside the image, and scales it to width x height pixels.
     */
    static BufferedImage cropToFace(BufferedImage img, int[] face, int width, int height) {
        double ratio = (double) width / height;
        double ch = face[3] * 2.0;
        double cw = ch * ratio;
        if (cw < face[2] * 1.4) {
            cw = face[2] * 1.4;
            ch = cw / ratio;
        }
        double fit = Math.min(1, Math.min(img.getWidth() / cw, img.getHeight() / ch));
        cw *= fit;
        ch *= fit;
        double x = face[0] + face[2] / 2.0 - cw / 2;
        double y = face[1] + face[3] / 2.0 - ch * 0.45;
        x = Math.max(0, Math.min(x, img.getWidth() - cw));
        y = Math.max(0, Math.min(y, img.getHeight() - ch));
        return scale(img, (int) Math.round(x), (int) Math.round(y),
                Math.max(1, (int) Math.floor(cw)), Math.max(1, (int) Math.floor(ch)), width, height);
    }

    /** Crops the centre of the image to the ratio width:height and scales it to width x height. */
    static BufferedImage fitCentre(BufferedImage img, int width, int height) {
        int w = img.getWidth(), h = img.getHeight();
        int cw = w, ch = h;
        if ((long) w * height > (long) h * width) {
            cw = Math.max(1, (int) ((long) h * width / height));
        } else {
            ch = Math.max(1, (int) ((long) w * height / width));
        }
        return scale(img, (w - cw) / 2, (h - ch) / 2, cw, ch, width, height);
    }

    private static BufferedImage scale(BufferedImage img, int x, int y, int w, int h, int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, 0, 0, width, height, x, y, x + w, y + h, null);
        g.dispose();
        return out;
    }

    /** Index of the paper name in PAPER_NAMES, or -1. */
    static int paperIndex(String name) {
        for (int i = 0; i < PAPER_NAMES.length; i++) {
            if (PAPER_NAMES[i].equalsIgnoreCase(name == null ? "" : name.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A white sheet of the paper at 300 dpi holding as many copies of the photo (width x height pixels, that
     * is its print size at 300 dpi) as fit, centred; with cropLines, grey lines along every photo edge
     * across the whole sheet.
     */
    static BufferedImage layout(BufferedImage photo, int width, int height, int paper, boolean cropLines) {
        int pw = (int) Math.round(PAPER_INCHES[paper][0] * DPI);
        int ph = (int) Math.round(PAPER_INCHES[paper][1] * DPI);
        double fit = Math.min(1, Math.min((pw - 2.0 * MARGIN) / width, (ph - 2.0 * MARGIN) / height));
        int w = Math.max(1, (int) (width * fit)), h = Math.max(1, (int) (height * fit));
        BufferedImage tile = photo.getWidth() == w && photo.getHeight() == h ? photo : fitCentre(photo, w, h);
        int cols = Math.max(1, (pw - 2 * MARGIN + GAP) / (w + GAP));
        int rows = Math.max(1, (ph - 2 * MARGIN + GAP) / (h + GAP));
        int x0 = (pw - (cols * w + (cols - 1) * GAP)) / 2;
        int y0 = (ph - (rows * h + (rows - 1) * GAP)) / 2;

        BufferedImage sheet = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, pw, ph);
        if (cropLines) {
            g.setColor(LINE_COLOR);
            for (int c = 0; c < cols; c++) {
                int x = x0 + c * (w + GAP);
                g.fillRect(x - LINE, 0, LINE, ph);
                g.fillRect(x + w, 0, LINE, ph);
            }
            for (int r = 0; r < rows; r++) {
                int y = y0 + r * (h + GAP);
                g.fillRect(0, y - LINE, pw, LINE);
                g.fillRect(0, y + h, pw, LINE);
            }
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.drawImage(tile, x0 + c * (w + GAP), y0 + r * (h + GAP), null);
            }
        }
        g.dispose();
        return sheet;
    }
}
