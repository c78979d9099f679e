/*
 * Base for shapes that fill a Path from a Matrix; each instance holds its own Matrix.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;

public abstract class PathShape {

    public final Matrix matrix = new Matrix();

    public abstract void buildPath(Matrix matrix, Path path);
}
