package exception;

public final class IntProgressions {
   /**
    * Returns the last value reached from start by step without passing end. For example, (1, 9, 3)
    * gives 9 - 2 = 7.
    */
   public static final int getProgressionLastElement(int start, int end, int step) {
      if(step > 0) {
         return start >= end?end:end - differenceModulo(end, start, step);
      } else if(step < 0) {
         return start <= end?end:end + differenceModulo(start, end, -step);
      } else {
         throw new IllegalArgumentException("Step is zero.");
      }
   }

   private static final int differenceModulo(int first, int second, int modulus) {
      return mod(mod(first, modulus) - mod(second, modulus), modulus);
   }

   private static final int mod(int value, int modulus) {
      // Java % keeps the sign of value, so negative remainders are shifted into [0, modulus).
      // Reducing each operand first avoids overflowing end - start.
      value %= modulus;
      return value >= 0?value:value + modulus;
   }
}
