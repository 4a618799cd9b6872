/*
 * Computes the last element a stepped int progression reaches without passing its end.
 */
package exception;

public final class IntProgressions {
   public static final int getProgressionLastElement(int start, int end, int step) {
      if(step > 0) {
         // For example, start 0, end 10 and step 3 give a modulo of 1, so the result is 9; a start
         // at or beyond end returns end.
         return start >= end?end:end - differenceModulo(end, start, step);
      } else if(step < 0) {
         return start <= end?end:end + differenceModulo(start, end, -step);
      } else {
         throw new IllegalArgumentException("Step is zero.");
      }
   }

   private static final int differenceModulo(int a, int b, int c) {
      return mod(mod(a, c) - mod(b, c), c);
   }

   private static final int mod(int a, int b) {
      a %= b;
      return a >= 0?a:a + b;
   }
}
