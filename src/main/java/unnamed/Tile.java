/*
 * One JPEG colour component: id, sampling factors, table choices, DC predictor and decoded sample
 * plane.
 */
package unnamed;

/** One colour component of a JPEG image and its decoded samples. */
final class Tile {

    int id;
    /** sampling factors */
    int h, v;
    int quant;
    int dcTable, acTable;
    int dcPred;
    int[] samples;
    int samplesWidth;
}
