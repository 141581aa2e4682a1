/*
 * Compares two hashes bit by bit with XOR and counts the differing bits; the list overload lets a
 * caller keep the XOR result, for marking, and count it separately.
 */
package tools;

import java.util.ArrayList;

/**
* @Description:    calculates the difference of two pictures base on the hash values
*/
public class DistanceCalculator {
    static ArrayList<Boolean> getCompareResult(ArrayList<Boolean> src, ArrayList<Boolean> dest){
        ArrayList<Boolean> res = new ArrayList<>();
        // Length comes from src, so dest must be at least as long; extra dest bits are ignored.
        int size = src.size();
        for (int i = 0; i < size; i++){
            res.add(src.get(i) ^ dest.get(i));
        }
        return res;
    }
    static int getHammingDistance(ArrayList<Boolean> src, ArrayList<Boolean> dest){
        ArrayList<Boolean> res = getCompareResult(src, dest);
        int hamming_distance = 0;
        for (Boolean r : res){
            if (r){
                hamming_distance++;
            }
        }
        return hamming_distance;
    }
    //重载函数，便于CompareImages调用
    static int getHammingDistance(ArrayList<Boolean> res){
        // Counts true entries only; an empty list gives 0.
        int hamming_distance = 0;
        for (Boolean r : res){
            if (r){
                hamming_distance++;
            }
        }
        return hamming_distance;
    }
}
