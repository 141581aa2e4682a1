package tools;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.imgcodecs.Imgcodecs;

public class CompareImages {

    public static boolean storeDiff = false;

    public static boolean storeActualAndTarget = false;

    /**
     * Shared by every getSubMat call, which overwrites both before each use.
     */
    private static Range rangeY = new Range();
    private static Range rangeX = new Range();

    private static int toleranceDef = 0; //default tolerance is 0%
    private static int accuracyDef = 10; //default hash grid size

    /**
     * compare two imgs; when storing of diffs is enabled, the differences are marked with red rectangles
     *
     * @param baseline     file path of the original screenshot
     * @param output       file path of the final screenshot
     * @param intTolerance the % of tolerable difference
     * @param accuracy     size of the hash grid, the hash has accuracy * accuracy bits
     * @param diffname     file path of the compared image
     * @return 0 means 2 images are exactly the same, positive numbers are the hamming distance when the difference is within tolerance, -1 means the difference is above tolerance.
     */
    public static int compareImages(String baseline, String output, int intTolerance, int accuracy, String diffname) {
        Mat src = Imgcodecs.imread(baseline);
        Mat des = Imgcodecs.imread(output);
        return compareImages(src, des, intTolerance, accuracy, diffname);
    }

    /**
     * compare two imgs; when storing of diffs is enabled, the differences are marked with red rectangles
     *
     * @param src          the original
     * @param des          the final screenshot to compare
     * @param intTolerance the % of tolerable difference
     * @param accuracy     size of the hash grid, the hash has accuracy * accuracy bits
     * @param diffname     file path of the compared image
     * @return 0 indicate identical, number greater than 0 indicate hamming distance within the tolerance, -1 means the difference is above the tolerance
     */
    public static int compareImages(Mat src, Mat des, int intTolerance, int accuracy, String diffname) {
        // Each hash holds accuracy * accuracy bits. The XOR list is kept so the marker places its
        // rectangles from the same bits.
        ArrayList<Boolean> res = DistanceCalculator.getCompareResult(DHasher.getHash(src, accuracy), DHasher.getHash(des, accuracy));
        int dist = DistanceCalculator.getHammingDistance(res);
        // Equal hashes count as identical even if the pixels differ, and nothing is written in
        // that case.
        if (dist == 0) {
            return 0;
        }
        if (storeDiff) {
            ImageMarker marker = new ImageMarker(des, res, diffname);
            Mat diff = marker.markDifferences();
            Imgcodecs.imwrite(diffname, diff);
        }
        // Percentage of differing bits. For example, accuracy 10 gives 100 bits, and a dist of 7
        // gives 7.0, which passes tolerance 7 but not 6.
        double precision = ((double) dist * 100) / (accuracy * accuracy);
        return precision <= intTolerance ? dist : -1;
    }

    /**
     * @param actualScreenshot the screenshot to be searched on
     * @param target           the target image to be comapred on
     * @param step             the step of the trying coordinates on the x- and y- axis
     * @return [x, y, w, h], which indicate a rectangle that is identical to the subimage. If there are more than one subimage in the screenshot,the first found one will be returned. If none matches, then null will be returned. The top left corner is the base point (0,0).
     */
    public static int[] findFirstMatch(String actualScreenshot, String target, int step) {
        Mat actualScreenshotMat = Imgcodecs.imread(actualScreenshot);
        Mat targetMat = Imgcodecs.imread(target);
        return findFirstMatch(actualScreenshotMat, targetMat, step);

    }

    /**
     * The screenshot is cropped first, so the returned x and y are relative to (startX, startY),
     * not to the full screenshot.
     */
    public static int[] findFirstMatch(String actualScreenshot, int startX, int endX, int startY, int endY, String target, int step) {
        Mat actualScreenshotMat = Imgcodecs.imread(actualScreenshot);
        actualScreenshotMat = getSubMat(actualScreenshotMat, startX, endX, startY, endY);
        Mat targetMat = Imgcodecs.imread(target);
        return findFirstMatch(actualScreenshotMat, targetMat, step);
    }

    /**
     * @param actualScreenshot an openCV Mat object for the screenshot to be searched based on
     * @param target           an openCV Mat object for the target image to be comapred on
     * @param step             the step of the trying coordinates on the x- and y- axis. If the step is greater than the subImageWidth (or subImageHeight), then there will be no overlap between test images, which causes the detection to be imprecise.
     * @param accuracy         The accuracy that should be used in compareImages, recommended value is 10.
     * @param tolerance        The tolerance that should be used in compareImages, 0 means no difference as the tolerance.
     * @return [x, y, w, h], which indicate a rectangle that is identical to the subimage, where (x,y) is the top left corner, w is the width of the subImage, h is the height of the subImage. If there are more than one subimage in the screenshot,the first found one will be returned. If none matches, then null will be returned. The top left corner is the base point (0,0).
     */
    public static int[] findFirstMatch(Mat actualScreenshot, Mat target, int step, int accuracy, int tolerance) {
        if (storeActualAndTarget) {
            // Fixed names in the working directory, overwritten on every search.
            Imgcodecs.imwrite("actualSearchedOn.png", actualScreenshot);
            Imgcodecs.imwrite("TargetSearchedWith.png", target);
        }
        // A step of 0 or below would never advance the loops.
        if (step < 1) {
            throw new IllegalArgumentException("step must be larger than 1");
        }


//        get the coordinate offset for target to compare at. An offset range of 1 means only the actualScreenshot[0,0] will be tried.
        int targetWidth = (int) target.size().width;
        int targetHeight = (int) target.size().height;
        // Offsets run from 0 to the size difference. For example, a screenshot 100 wide and a
        // target 30 wide try x from 0 to 70. A target as large as the screenshot or larger is
        // tried only at offset 0, and the crop stops at the screenshot's edge.
        int coordinateRange_x = (int) (actualScreenshot.size().width - targetWidth) + 1;
        coordinateRange_x = coordinateRange_x >= 1 ? coordinateRange_x : 1;
        int coordinateRange_y = (int) (actualScreenshot.size().height - targetHeight) + 1;
        coordinateRange_y = coordinateRange_y >= 1 ? coordinateRange_y : 1;
        // Columns are in the outer loop, so the first match has the smallest x, then the smallest
        // y.
        for (int i = 0; i < coordinateRange_x; i += step) {
            for (int j = 0; j < coordinateRange_y; j += step) {
                Mat actualScreenshotCrop = getSubMat(actualScreenshot, i, Math.min(i + targetWidth, actualScreenshot.cols()), j, Math.min(j + targetHeight, actualScreenshot.rows()));
                int comparisonRes = compareImages(actualScreenshotCrop, target, tolerance, accuracy, "");
                // Any result within tolerance counts, a hash distance of 0 included; -1 is passed
                // over.
                if (comparisonRes >= 0) {
                    return new int[]{i, j, targetWidth, targetHeight};
                }
            }
        }
        return null;
    }

    /**
     * The default settings of the accuracy and the tolerance are used.
     *
     * @param actualScreenshot the screenshot to be searched on
     * @param target           the target image to be compared on
     * @param step             the step of the trying coordinates on the x- and y- axis
     * @return [x, y, w, h] of the first match, or null if none matches
     */
    public static int[] findFirstMatch(Mat actualScreenshot, Mat target, int step) {
        return findFirstMatch(actualScreenshot, target, step, accuracyDef, toleranceDef);
    }


    /**
     * get a sub Mat from the input Mat, no range check is done
     *
     * @param orig   the original
     * @param startX left bound of the kept area, start from 0
     * @param endX   right bound of the kept area, the actual width will be endX-startX.
     * @param startY top bound of the kept area, start from 0
     * @param endY   bottom bound of the kept area, the actual height will be endY-startY.
     * @return the subMat
     */
    public static Mat getSubMat(Mat orig, int startX, int endX, int startY, int endY) {
        // Range ends are exclusive, so the view is endX-startX wide. The returned Mat shares pixel
        // data with orig.
        rangeY.start = startY;
        rangeY.end = endY;
        rangeX.start = startX;
        rangeX.end = endX;
        return new Mat(orig, rangeY, rangeX);

    }
}
