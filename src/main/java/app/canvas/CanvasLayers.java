package app.canvas;

import android.graphics.Canvas;

/**
 * Canvas 图层相关的辅助方法
 *
 */
public class CanvasLayers {
    /**
     * 有alpha值记录画布
     * @param canvas 画布
     * @param left 左边距
     * @param top 上边距
     * @param right 右边距
     * @param bottom 下边距
     * @param alpha 透明度
     */
    public static int saveLayerAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Returns the save count; pass it to canvas.restoreToCount to drop this layer and any
        // saves pushed after it.
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
