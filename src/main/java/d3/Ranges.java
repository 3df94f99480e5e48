/*
 * Clamps by taking the smaller of value and max, then the larger of that and min, so min wins
 * whenever min exceeds max.
 */
package d3;

/**
 * 범위 clamp 헬퍼 — 값을 [min, max] 안으로 붙잡는다.
 */
public final class Ranges {

    private Ranges() {}

    public static int clampInt(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clampDouble(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
