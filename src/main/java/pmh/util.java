/*
 * Static helpers that join double or string arrays into separated text, take base-10 logarithms,
 * find array extremes, and locate the lowest index of a value in a sorted list.
 */
package pmh;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

public class util{

    public static String format_join(String sep, double[] vals) {
        NumberFormat df = NumberFormat.getInstance();
        // Rounds to at most two fraction digits in the default locale, so 3.14159 becomes 3.14.
        df.setMaximumFractionDigits(2);
        // Reads element 0 first, so an empty array throws; one element yields no separator.
        StringBuffer result = new StringBuffer(df.format(vals[0]));
        for(int i = 1; i < vals.length; i++) {
            result.append(sep + df.format(vals[i]));
        }
        return result.toString();
    }

    public static String join(String sep, double[] vals) {
        StringBuffer result = new StringBuffer(String.valueOf(vals[0]));
        for(int i = 1; i < vals.length; i++) {
            result.append(sep + String.valueOf(vals[i]));
        }
        return result.toString();
    }
    public static String join(String sep, String[] vals) {
        StringBuffer result = new StringBuffer(vals[0]);
        for(int i = 1; i < vals.length; i++) {
            result.append(sep + vals[i]);
        }
        return result.toString();
    }
     

    public static double log10(double x)  { 
      // Change of base: ln 1000 / ln 10 gives 3, up to rounding.
      return Math.log(x)/Math.log(10);
    }

    public static double max(double[] arr) {
        double max = arr[0];
        for(int i = 1; i < arr.length; i++) {
            max = arr[i] > max ? arr[i] : max;
        }
        return max;
    }

    public static double min(double[] arr) {
        double min = arr[0];
        for(int i = 1; i < arr.length; i++) {
            min = arr[i] < min ? arr[i] : min;
        }
        return min;
    }

    // Returns the first index of target in the sorted list, or its insertion point if absent.
    public static int binarySearchFirst( List<Double> larr, Double target ) {
        int index = Collections.binarySearch(larr, target);
        if (index < 0) {
            // A negative result is -(insertion point) - 1, so -3 becomes 2.
            index = (index +1) * -1; 
        }
        else {
            // The search may hit any equal entry; in [1,2,2,2] seeking 2, this walks back to index
            // 1.
            while(index > 0 && larr.get(index-1).equals(target)) {
                index--; 
            }
        }
        return(index);
    }

}
