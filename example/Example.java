import java.util.Arrays;

import tools.CompareImages;

/**
 * Compares a baseline with an output image, writing the marked differences to a file, then looks
 * for a target image in the output image.
 * Usage: Example baseline.png output.png diff.png target.png
 */
public class Example {
    public static void main(String[] args) {
        nu.pattern.OpenCV.loadLocally();

        CompareImages.storeDiff = true;
        int result = CompareImages.compareImages(args[0], args[1], 10, 10, args[2]);
        System.out.println("compareImages: " + result + (result == 0 ? " (identical, no diff written)" : " (diff written to " + args[2] + ")"));
        CompareImages.storeDiff = false;

        int[] match = CompareImages.findFirstMatch(args[1], args[3], 10);
        System.out.println("findFirstMatch: " + (match == null ? "no match found" : Arrays.toString(match)));
    }
}
