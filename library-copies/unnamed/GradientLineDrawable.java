/*
 * Draws a straight band from the origin point toward the start point, shaded across its width by a
 * three-color linear gradient from the ShaderState. The band is built along the x axis, then
 * rotated and moved into place by the render matrix.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public final class GradientLineDrawable extends ShaderPainter {

  public final Point start;
  public final float originX;
  public final float originY;

  public GradientLineDrawable(Point start, float originX, float originY) {
    this.start = start;
    this.originX = originX;
    this.originY = originY;
  }

  @Override
  public void draw(Matrix matrix, ShaderState state, int segments, Canvas canvas) {

    // For origin (0,0) and start (3,4) the length is 5, and computeAngle gives atan(4/3), about
    // 53.13 degrees.
    float length = (float) Math.hypot(start.y - originY, start.x - originX);

    RectF rect = new RectF(0, 0, length, 0);
    Matrix transform = this.renderMatrix;
    transform.set(matrix);
    transform.preTranslate(originX, originY);
    // Pre-operations act on local coordinates first, so the band is rotated, then moved to the
    // origin, then mapped by the caller's matrix.
    transform.preRotate(this.computeAngle());

    rect.bottom += (float) segments;
    // With length 5 and segments 2 the rect ends as (0,-2,5,0); the gradient runs top to bottom,
    // across the band.
    rect.offset(0, -segments);
    int[] colors = ShaderState.edgeColors;
    colors[0] = state.startColor;
    colors[1] = state.middleColor;
    colors[2] = state.endColor;

    Paint paint = state.paint;
    paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, colors, ShaderState.edgePositions, Shader.TileMode.CLAMP));
    canvas.save();
    canvas.concat(transform);
    canvas.drawRect(rect, paint);
    canvas.restore();
  }

  public float computeAngle() {

    Point start = this.start;
    return (float) Math.toDegrees(Math.atan((start.y - originY) / (start.x - originX)));
  }
}
