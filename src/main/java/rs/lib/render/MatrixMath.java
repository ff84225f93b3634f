package rs.lib.render;

/**
 * The affine matrix helpers under the name that part of the code uses; they stand in MatrixUtil.
 */
public class MatrixMath extends MatrixUtil {
}
