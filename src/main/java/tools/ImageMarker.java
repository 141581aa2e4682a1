/*
 * Draws red outlines on a copy of an image where two difference hashes disagree. The constructor
 * folds the flat XOR list into a square grid matching the hash layout, and markDifferences walks
 * each grid row, merging runs of differing cells into rectangles, then saves and returns the
 * marked copy.
 */
package tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
* @Description:    Mark the difference in image using red rectangles
*/
public class ImageMarker {
    Mat img;
    Boolean[][] hamming_array;
    String filename;
    ImageMarker(Mat img, ArrayList<Boolean> compare_res, String filename){
        this.img = img.clone();
        this.filename = filename;
        // The list should hold a perfect square of entries; any beyond resize squared are left
        // unread.
        int resize = (int) Math.sqrt(compare_res.size());
        hamming_array = new Boolean[resize][resize];
        Iterator<Boolean> iterator = compare_res.iterator();
        for (int i = 0; i < resize; i++){
            for (int j = 0; j < resize; j++){
                hamming_array[i][j] = iterator.next();
            }
        }
    }
    Mat markDifferences(){
        // Hash rows span length+1 pixel columns, so widths divide by length+1; 110 columns and a
        // 10-cell grid give 10-pixel cells.
        double grid_width = (double) img.cols() / (hamming_array.length + 1);
        double grid_heith = (double) img.rows()/ (hamming_array.length);
        int false_hash = Arrays.hashCode(new Boolean[hamming_array.length]);
        // One false cell after a run is bridged, and a second consecutive false draws and closes the run.
        Boolean connect = true;
        for (int i = 0; i < hamming_array.length; i++){
            if (Arrays.hashCode(hamming_array[i]) != false_hash){
                int start = -1, end = -1;
                for (int j = 0; j < hamming_array.length; j++){
                    if (hamming_array[i][j]){
                        if (start == -1){
                            end = j;
                            start = j;
                        }
                        else{
                            end = j;
                        }
                        connect = true;
                    }
                    else {
                        if (start != -1){
                            if (connect){
                                connect = false;
                            }
                            else{
                                // Cell j compares pixel columns j and j+1, hence the right edge at
                                // end+2; cells 3 to 5 at width 10 span x 30 to 70, drawn in BGR
                                // red with thickness 2.
                                Imgproc.rectangle(img,new Point(start * grid_width, i * grid_heith), new Point((end + 2)*(grid_width), (i + 1) * grid_heith), new Scalar(0,0,255),2);
                                connect = true;
                                start = -1;
                            }
                        }
                    }
                }
                if (start != -1){
                    Imgproc.rectangle(img,new Point(start * grid_width, i * grid_heith), new Point((end + 2)*(grid_width), (i + 1) * grid_heith), new Scalar(0,0,255),2);
                }
            }
        }
        if (filename != null){
            Imgcodecs.imwrite(filename, img);
        }
        return img;
    }
}
