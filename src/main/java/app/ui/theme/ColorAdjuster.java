/*
 * Tints colors that match the theme surface toward the elevation overlay color as a scroll offset
 * grows. The overlay switch, both colors and the screen density are read once from the context.
 * adjust checks the switch and the color match, then blend gets a logarithmic ratio from
 * computeBlendRatio and layers the overlay at that ratio, keeping the input's alpha.
 */
package app.ui.theme;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;
import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/**
 * 颜色渐变调整器。
 * <p>
 * 根据偏移量的值，将关键颜色逐步渐变为背景混合色。
 */
public class ColorAdjuster {

    private final boolean enabled;
    private final int blendColor; // 背景混合色
    private final int keyColor;   // 关键替换色
    private final float density;

    /**
     * 构建颜色调整器实例。
     *
     * @param context 上下文
     */
    public ColorAdjuster(Context context) {
        enabled    = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        blendColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
        // If colorSurface is missing, keyColor is transparent with alpha 0, so no opaque color
        // ever matches and adjust returns every color unchanged.
        keyColor   = MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT);
        density    = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 计算渐变的混合比例。
     * <p>
     * scroll = 0 时返回 0（全部使用原色）。
     *
     * @param scroll 滚动偏移量
     * @return 混合比例 [0, 1]
     */
    public float computeBlendRatio(float scroll) {
        if (density <= 0 || scroll <= 0) {
            return 0f;
        }

        // Scroll 10 at density 2 gives log1p(5) ≈ 1.792 and a ratio ≈ (2 + 8.06) / 100 ≈ 0.101.
        // Any positive scroll starts at about 0.02, and the cap of 1 needs scroll/density above
        // e^21.8.
        float normalized = (float) Math.log1p(scroll / density);
        float ratio      = (2f + 4.5f * normalized) / 100f;

        return Math.min(ratio, 1f);
    }

    /**
     * 将给定颜色与背景混合色进行线性混合。
     *
     * @param color  原始颜色
     * @param scroll 滚动偏移量
     * @return 混合后的颜色
     */
    public int blend(int color, float scroll) {
        float ratio = computeBlendRatio(scroll);
        int alpha   = Color.alpha(color);
        // Layering is done on the opaque color and the saved alpha is restored afterwards, so a
        // half-transparent input stays half-transparent.
        int pureColor = ColorUtils.setAlphaComponent(color, 0xFF);
        int blended   = MaterialColors.layer(pureColor, blendColor, ratio);

        return ColorUtils.setAlphaComponent(blended, alpha);
    }

    /**
     * 对给定颜色应用渐变效果。
     * <p>
     * 仅在开关开启且颜色与关键色匹配时进行混合。
     *
     * @param color  原始颜色
     * @param scroll 滚动偏移量
     * @return 调整后的颜色
     */
    public int adjust(int color, float scroll) {
        if (!enabled || !matchesKeyColor(color)) {
            return color;
        }
        return blend(color, scroll);
    }

    private boolean matchesKeyColor(int color) {
        // Alpha is ignored when matching, so a translucent surface color still counts as the key
        // color.
        int pureColor = ColorUtils.setAlphaComponent(color, 0xFF);
        return pureColor == keyColor;
    }

    /** 判断 ColorAdjuster 是否处于开启状态。 */
    public boolean isEnabled() {
        return enabled;
    }
}
