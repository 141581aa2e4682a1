/*
 * Exercises CompareImages on images built in memory: a striped image whose hash cells are known,
 * and seeded random noise from which exact patches can be cut. Tests write inputs to a per-test
 * temporary folder to drive the path-based overloads, and pass Mats directly to the others. The
 * static flags storeDiff and storeActualAndTarget are shared by all tests, so each test that sets
 * one resets it in a finally block.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class CompareImagesTest {

    /**
     * Gives each test a fresh folder that is deleted afterwards, so fixed names such as diff.png
     * never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadOpenCV() {
        // The native OpenCV library must be loaded before any Mat is created, so this runs once
        // before every test.
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * 1100x1000 image of 100 px wide vertical stripes, grey 200 and 50 by turns, so with accuracy
     * 10 each cell of the hash grid is 100x100 px.
     */
    private static Mat stripes() {
        Mat img = new Mat(1000, 1100, CvType.CV_8UC3);
        for (int col = 0; col < 11; col++) {
            // Even columns get 200 and odd ones 50, so for example x 150 lies in column 1 and is
            // grey 50.
            paint(img, col, 0, 1000, col % 2 == 0 ? 200 : 50);
        }
        return img;
    }

    /** 100x100 screenshot of random pixels, the same for the same seed. */
    private static Mat noise(long seed) {
        byte[] pixels = new byte[100 * 100 * 3];
        // A fixed seed makes the screenshot reproducible, so expected match positions stay stable,
        // and random content makes a 30x30 patch unlikely to recur elsewhere.
        new Random(seed).nextBytes(pixels);
        Mat img = new Mat(100, 100, CvType.CV_8UC3);
        img.put(0, 0, pixels);
        return img;
    }

    private static void paint(Mat img, int col, int y, int height, int grey) {
        // getSubMat takes the x range first, then the y range; the sub-Mat shares img's data, so
        // setTo paints img itself.
        CompareImages.getSubMat(img, col * 100, col * 100 + 100, y, y + height).setTo(new Scalar(grey, grey, grey));
    }

    private static boolean isRed(double[] bgr) {
        // OpenCV keeps pixels in BGR order, so (0, 0, 255) is pure red.
        return bgr[0] == 0 && bgr[1] == 0 && bgr[2] == 255;
    }

    private String write(String name, Mat img) {
        String path = new File(folder.getRoot(), name).getPath();
        Imgcodecs.imwrite(path, img);
        return path;
    }

    /** Compares stripes() with changed with storeDiff on, and reads back the diff it wrote. */
    private Mat markedDiff(Mat changed, int distance) {
        String diff = new File(folder.getRoot(), "diff.png").getPath();
        CompareImages.storeDiff = true;
        try {
            // Tolerance 100 is above any distance these tests produce, so the exact distance comes
            // back rather than -1.
            assertEquals(distance, CompareImages.compareImages(stripes(), changed, 100, 10, diff));
        } finally {
            // Reset even when the assertion fails, so later tests don't write diffs.
            CompareImages.storeDiff = false;
        }
        return Imgcodecs.imread(diff);
    }

    @Test
    public void compareFilesGivesZeroDistanceOrMinusOneByTolerance() {
        Mat changed = stripes();
        paint(changed, 3, 400, 100, 250); // flips bits 2 and 3 of row 4: 2 of 100 bits
        String baseline = write("baseline.png", stripes());
        String output = write("output.png", changed);
        // Identical images give distance 0, which passes even tolerance 0.
        assertEquals(0, CompareImages.compareImages(baseline, write("same.png", stripes()), 0, 10, ""));
        assertEquals(2, CompareImages.compareImages(baseline, output, 2, 10, ""));
        // Distance 2 against tolerance 1 gives -1, while tolerance 2 returned 2, so a distance
        // equal to the tolerance still passes.
        assertEquals(-1, CompareImages.compareImages(baseline, output, 1, 10, ""));
    }

    @Test
    public void storeDiffWritesMarkedCopyAndLeavesCallersMatUnmarked() {
        Mat changed = stripes();
        paint(changed, 10, 400, 100, 0); // flips the last bit of row 4, a run open at the row's end
        Mat marked = markedDiff(changed, 1);
        // Row 400, x 1000 is the top-left corner of the changed cell, so the run ending at the
        // row's last bit is still drawn; x 500 lies in an unchanged cell.
        assertTrue(isRed(marked.get(400, 1000)));
        assertFalse(isRed(marked.get(400, 500)));
        // The caller's Mat stays unmarked, so the red marks go onto a copy.
        assertFalse(isRed(changed.get(400, 1000)));
    }

    @Test
    public void separateDifferencesInOneRowGetOneRectangleEach() {
        Mat changed = stripes();
        paint(changed, 1, 400, 100, 250);
        paint(changed, 7, 400, 100, 250);
        // Counts the red runs along the rectangles' top edge; cells 3 to 5 lie between them.
        Mat marked = markedDiff(changed, 4);
        int runs = 0;
        for (int x = 0; x < marked.cols(); x++) {
            // A run starts where a red pixel begins the row or follows a non-red one.
            if (isRed(marked.get(400, x)) && (x == 0 || !isRed(marked.get(400, x - 1)))) {
                runs++;
            }
        }
        assertEquals(2, runs);
        assertFalse(isRed(marked.get(400, 450)));
    }

    @Test
    public void getSubMatCropsTheGivenArea() {
        Mat crop = CompareImages.getSubMat(stripes(), 150, 350, 20, 70);
        assertEquals(200, crop.cols());
        assertEquals(50, crop.rows());
        // crop(0, 0) is x 150, y 20 in column 1, grey 50; crop(10, 60) is x 210, y 30 in column 2,
        // grey 200.
        assertArrayEquals(new double[]{50, 50, 50}, crop.get(0, 0), 0);
        assertArrayEquals(new double[]{200, 200, 200}, crop.get(10, 60), 0);
    }

    @Test
    public void storeActualAndTargetWritesBothSearchedImages() {
        // These files land in the working directory under fixed names, so the finally block
        // deletes them.
        File actual = new File("actualSearchedOn.png");
        File target = new File("TargetSearchedWith.png");
        CompareImages.storeActualAndTarget = true;
        try {
            Mat screenshot = stripes();
            // The target is columns 1 and 2, 200 px wide, searched with step 100.
            CompareImages.findFirstMatch(screenshot, CompareImages.getSubMat(screenshot, 100, 300, 0, 100), 100);
            // Widths tell the files apart: 1100 for the screenshot, 200 for the target.
            assertEquals(1100, Imgcodecs.imread(actual.getPath()).cols());
            assertEquals(200, Imgcodecs.imread(target.getPath()).cols());
        } finally {
            CompareImages.storeActualAndTarget = false;
            actual.delete();
            target.delete();
        }
    }

    @Test
    public void findFirstMatchFindsTargetInTheMiddleAndAtTheBottomRightCorner() {
        Mat screenshot = noise(1);
        String path = write("screenshot.png", screenshot);
        String middle = write("middle.png", CompareImages.getSubMat(screenshot, 40, 70, 25, 55));
        String corner = write("corner.png", CompareImages.getSubMat(screenshot, 70, 100, 70, 100));
        // Results are {x, y, width, height}; the corner patch checks the last position where the
        // target fits flush.
        assertArrayEquals(new int[]{40, 25, 30, 30}, CompareImages.findFirstMatch(path, middle, 1));
        assertArrayEquals(new int[]{70, 70, 30, 30}, CompareImages.findFirstMatch(path, corner, 1));
    }

    @Test
    public void findFirstMatchInRegionIsRelativeToTheRegion() {
        Mat screenshot = noise(1);
        String path = write("screenshot.png", screenshot);
        String target = write("target.png", CompareImages.getSubMat(screenshot, 40, 70, 25, 55));
        // The region spans x 20 to 100 and y 10 to 100, so the patch at (40, 25) is reported at
        // (20, 15).
        assertArrayEquals(new int[]{20, 15, 30, 30}, CompareImages.findFirstMatch(path, 20, 100, 10, 100, target, 1));
    }

    @Test
    public void findFirstMatchFindsChangedTargetOnlyWithinTolerance() {
        Mat screenshot = noise(1);
        // Cloned so the white patch below leaves the screenshot untouched.
        Mat target = CompareImages.getSubMat(screenshot, 40, 70, 25, 55).clone();
        CompareImages.getSubMat(target, 12, 18, 12, 18).setTo(new Scalar(255, 255, 255));
        assertArrayEquals(new int[]{40, 25, 30, 30}, CompareImages.findFirstMatch(screenshot, target, 1, 10, 5));
        // With the two extra arguments the altered target still matches at its original place;
        // without them no match is found.
        assertNull(CompareImages.findFirstMatch(screenshot, target, 1));
    }

    @Test
    public void findFirstMatchGivesNullForMissingTargetAndRefusesStepBelowOne() {
        Mat screenshot = noise(1);
        // A patch cut from noise of another seed.
        assertNull(CompareImages.findFirstMatch(screenshot, CompareImages.getSubMat(noise(2), 0, 30, 0, 30), 1));
        try {
            CompareImages.findFirstMatch(screenshot, screenshot, 0);
            fail("step 0 was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
