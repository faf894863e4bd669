// Stand-in for Minecraft's MathHelper (intermediary class_3532): the maths helpers the code uses.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static double method_15349(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int method_15375(float value) {
        return (int) Math.floor(value);
    }

    /** HSV (each 0..1) to packed 0xRRGGBB. */
    public static int method_15369(float hue, float saturation, float value) {
        // The hue is wrapped into 0..1 here, while Minecraft's MathHelper does not wrap it and can
        // throw for a negative hue.
        float h = (hue - (float) Math.floor(hue)) * 6f;
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);
        float[] rgb = switch (sector) {
            case 0 -> new float[]{value, t, p};
            case 1 -> new float[]{q, value, p};
            case 2 -> new float[]{p, value, t};
            case 3 -> new float[]{p, q, value};
            case 4 -> new float[]{t, p, value};
            default -> new float[]{value, p, q};
        };
        return channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
    }

    private static int channel(float v) {
        return Math.max(0, Math.min(255, (int) (v * 255f)));
    }
}
