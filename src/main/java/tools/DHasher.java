/*
 * Builds a difference hash: grayscale, shrink to resize_size+1 columns by resize_size rows, then
 * compare horizontally neighbouring pixels, giving resize_size squared bits row by row.
 */
package tools;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
* @Description:    get the hash value of a picture
*/
public class DHasher {
    static ArrayList<Boolean> getHash(Mat img, int resize_size){
        Mat hashimg = new Mat();
        Imgproc.cvtColor(img,hashimg, Imgproc.COLOR_RGB2GRAY);
        // The extra column gives resize_size comparisons per row; 10 yields an 11x10 image and 100
        // bits.
        Imgproc.resize(hashimg,hashimg,new Size(resize_size+1,resize_size));
        ArrayList<Boolean> dhash = new ArrayList<>();
        int width = resize_size+1,heith = resize_size;
        for (int i = 0; i < heith; i++){
            for (int j = 1; j < width; j++){
                double n1 = hashimg.get(i, j-1)[0];
                double n2 = hashimg.get(i, j)[0];
                if (n1 > n2) {
                    dhash.add(true);
                }
                else {
                    dhash.add(false);
                }
            }
        }
        return dhash;
    }

}
