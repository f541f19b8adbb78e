// 3x3 fixed-point (16.16) matrix, stored column by column
public final class Matrix3 {
   /**
    * A cell's index is row + col * 3; for example row 1, column 2 is element 7.
    */
   public int[] elements = new int[9];

   /**
    * Starts as identity: 65536 (1.0 in 16.16) on elements 0, 4 and 8, every other element left at
    * the array's default zero.
    */
   public Matrix3() {
      this.elements[0] = 65536;
      this.elements[4] = 65536;
      this.elements[8] = 65536;
   }

   /**
    * Copies all nine values into this matrix's own array rather than sharing the other's.
    */
   public final void copyFrom(Matrix3 other) {
      System.arraycopy(other.elements, 0, this.elements, 0, 9);
   }

   /**
    * Arguments come row by row (mRC is row R, column C) while storage is by column, so m01 lands
    * in element 3 and m10 in element 1.
    */
   public final void set(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22) {
      this.elements[0] = m00;
      this.elements[3] = m01;
      this.elements[6] = m02;
      this.elements[1] = m10;
      this.elements[4] = m11;
      this.elements[7] = m12;
      this.elements[2] = m20;
      this.elements[5] = m21;
      this.elements[8] = m22;
   }

   public final void setIdentity() {
      this.elements[0] = 65536;
      this.elements[3] = 0;
      this.elements[6] = 0;
      this.elements[1] = 0;
      this.elements[4] = 65536;
      this.elements[7] = 0;
      this.elements[2] = 0;
      this.elements[5] = 0;
      this.elements[8] = 65536;
   }

   /**
    * Expects row and col in 0..2; other values are not checked and index straight into the array.
    */
   public final int get(int row, int col) {
      return this.elements[row + col * 3];
   }

   public final void set(int row, int col, int value) {
      this.elements[row + col * 3] = value;
   }
}
