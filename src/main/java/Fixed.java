/**
 * 16.16 fixed-point math helpers for vectors, matrices, rays, boxes and spheres.
 */

public final class Fixed {
   private final static int Fix_Precision = 16;
   private final static int Fix_One = 65536;
   private final static int Fix_NegOne = -65536;

   /**
    * These are shared instances with writable fields, so writing through one (e.g. negate(zero))
    * changes it for every user.
    */
   public final static Vec3 zero = new Vec3();
   public final static Vec3 unitX = new Vec3(Fix_One,0,0);
   public final static Vec3 negUnitX = new Vec3(Fix_NegOne,0,0);
   public final static Vec3 unitY = new Vec3(0,Fix_One,0);
   public final static Vec3 negUnitY = new Vec3(0,Fix_NegOne,0);
   public final static Vec3 unitZ = new Vec3(0,0,Fix_One);
   public final static Vec3 negUnitZ = new Vec3(0,0,Fix_NegOne);

   public final static Matrix3 identity = new Matrix3();
   public final static BoundingBox box = new BoundingBox();

   /**
    * Weighted sum of digits, digits / 10, digits / 100 and digits / 1000.
    */
   public static int toFixedDigits( int digits )
   {
      // Each term truncates on its own. An input of 1000 gives 65000 + 500 + 30 + 6 = 65536, equal
      // to Fix_One.
      return (
         (( digits / 1 ) * 65) +
            (( digits / 10 ) * 5) +
            (( digits / 100 ) * 3) +
            (( digits / 1000 ) * 6)
      );
   }
	public static int toInt( int i )
	{
		// The arithmetic shift rounds toward negative infinity: toInt(-32768), which is -0.5,
		// gives -1.
		return (i) >> Fix_Precision;
	}

	public static int fromInt( int i )
	{
		// Only values in [-32768, 32767] fit; larger ones lose their top bits.
		return ( i ) << Fix_Precision;
   }
	/** Performs fixed-point multiplication.
	 *
	 * @param a - 1st operand in 16.16
	 * @param b - 2nd operand in 16.16
	 * @return a * b
	 */

	public static int mul( int a, int b )
	{
		// Widening to long keeps the full product. For example, 1.5 * 2.0 = 98304 * 131072 >> 16 =
		// 196608 (3.0). Results beyond about ±32768.0 wrap when cast back to int.
		return (int) ( ((long) a * (long) b) >> Fix_Precision );
	}

	/** Performs fixed-point division.
	 *
	 * @param a 1st operand in 16.16
	 * @param b 2nd operand in 16.16
	 * @return a / b
	 */
	public static int div( int a, int b )
	{
		// Shifting by 32 before dividing keeps 16 extra fraction bits through the long division.
		// For example, div(Fix_One, 2*Fix_One) = (2^48 / 2^17) >> 16 = 32768, which is 0.5. A zero
		// b throws ArithmeticException.
		return (int) ( (((long) a) << 32) / b >> Fix_Precision );
	}

   /** Square root by eight Newton iterations.
    * @param n value in 16.16
    * @return sqrt(n) in 16.16
    */

   public static int sqrt( int n )
   {
      // Starts at (n + 1.0) / 2. For n = 4.0 the first guess is 2.5, and one step gives about
      // 2.05. Each step uses guess as the divisor, so a guess of 0 throws.
      int guess = (n + Fix_One) >> 1;
      for (int k=0;k<8;k++){
         guess = (guess+(div(n, guess))) >> 1;
      }
      return guess;
   }

	public static int abs( int value )
	{
		if( value < 0 )
			value *= -1;

		return value;
	}

	/** Converts an angle in degrees to radians, both in 16.16. */
	public static int scaleAngle( int a )
	{
		final int Pi = 205887;
		final int OneEighty = 11796480; // 180 in 16.16

		// Multiplying before dividing keeps precision. For example, 90 degrees (5898240) gives
		// 102943, the pi/2 used by sin.
		return div( mul( a, Pi ), OneEighty );
	}

   /**
    * @return polynomial approximation of sin(a) in 16.16, for a in radians
    * (16.16) within [0, 2*pi]
    */

   public static int sin( int a )
   {

      final int HalfPi = 102943;  // pi/2
      final int Pi = 205887; // pi
      final int ThreeHalvesPi = 308830;  // 3*pi/2

      int sign = 1;
      int result;
      // reduce the angle to the first quadrant
      if (a > HalfPi && a <= Pi) {
         a = Pi - a;
      } else if (a > Pi && a <= ThreeHalvesPi) {
         a -= Pi;
         sign = -1;
      } else if (a > ThreeHalvesPi) {
         a = Pi + Pi - a;
         sign = -1;
      }
      // Horner form a * (1 + b * (mul(498, b) - 10882)) with b = a*a, all in 16.16.
      int b = Fixed.mul( a, a );
      result = (Fixed.mul( 498, b ));
      result -= 10882;
      result = Fixed.mul(result,b);
      result+=Fix_One;
      result = Fixed.mul( result,a );
      result *= sign;

      return (result);

   }

   public static int cos( int a )
   {

      final int HalfPi = 102943; // pi/2
      final int Pi = 205887; // pi
      final int ThreeHalvesPi = 308830;  // 3*pi/2
      int sign = 1;
      int result;

      // reduce the angle to the first quadrant
      if (a > HalfPi && a <= Pi) {
         a = Pi - a;
         sign = -1;
      } else if (a > HalfPi && a <= ThreeHalvesPi) {
         a -= Pi;
         sign = -1;
      } else if (a > ThreeHalvesPi) {
         a = Pi + Pi - a;
      }


      // Even polynomial 1 + b * (mul(2328, b) - 32551) in b = a*a, so unlike sin there is no final
      // multiply by a.
      int b = Fixed.mul( a, a );
      result = (Fixed.mul(2328, b));
      result -= 32551;
      result = Fixed.mul(result,b);
      result+=Fix_One;
      result *= sign;

      return (result);

   }


   /**
    * Tangent of a (radians, 16.16) for small angles; applies no quadrant reduction, unlike sin.
    */
   public static int tanPoly( int a )
   {
      final int c5 = 13323;
      final int c3 = 20810;
      int result;
      int b = Fixed.mul( a, a );
      result = Fixed.mul(c5, b);
      result += c3;
      result = Fixed.mul(result, b);
      result += Fix_One;
      result = Fixed.mul(result, a);
      return result;
   }


   public static int atanPoly( int a )
   {
      final int c9 = 1365;
      final int c7 = -5579;
      final int c5 = 11805;
      final int c3 = -21646;
      final int c1 = 65527;
      int result;
      int b = mul( a, a );
      result = mul(c9, b);
      result += c7;
      result = mul(result, b);
      result += c5;
      result = mul(result, b);
      result += c3;
      result = mul(result, b);
      result += c1;
      result = mul(result, a);
      return result;
   }

   public static int square( int a )
   {
      return ((int) (((long) a * (long) a) >> Fix_Precision));
   }


   public static void negate( Vec3 V )
   {
      V.x = -V.x;
      V.y = -V.y;
      V.z = -V.z;
   }

   public static void add( Vec3 C, Vec3 V, Vec3 W )
   {
      C.x = V.x + W.x;
      C.y = V.y + W.y;
      C.z = V.z + W.z;
   }

   public static void addInPlace( Vec3 V, Vec3 W )
   {
      V.x += W.x;
      V.y += W.y;
      V.z += W.z;
   }

   public static void subtract( Vec3 C, Vec3 V, Vec3 W )
   {
      C.x = V.x - W.x;
      C.y = V.y - W.y;
      C.z = V.z - W.z;
   }

   public static void subtractInPlace( Vec3 V, Vec3 W )
   {
      V.x -= W.x;
      V.y -= W.y;
      V.z -= W.z;
   }

   public static void scale( Vec3 C, Vec3 V, int S )
   {
      C.x = mul( V.x, S );
      C.y = mul( V.y, S );
      C.z = mul( V.z, S );
   }

   public static void scaleInPlace( Vec3 V, int S )
   {
      V.x = mul( V.x, S );
      V.y = mul( V.y, S );
      V.z = mul( V.z, S );
   }

   public static void divide( Vec3 C, Vec3 V, int S )
   {
      // Takes one reciprocal, then three multiplies. The reciprocal truncates, so dividing 3.0 by
      // 3.0 gives 65535, not 65536. A zero S throws.
      S = div( Fix_One, S );
      C.x = mul( V.x, S );
      C.y = mul( V.y, S );
      C.z = mul( V.z, S );
   }

   public static void divideInPlace( Vec3 V, int S )
   {
      S = div( Fix_One, S );
      V.x = mul( V.x, S );
      V.y = mul( V.y, S );
      V.z = mul( V.z, S );
   }

   public static int dot( Vec3 V, Vec3 W )
   {
      return mul( V.x, W.x ) + mul( V.y, W.y ) + mul( V.z, W.z );
   }

   public static void crossInPlace( Vec3 V, Vec3 W )
   {
      // Temporaries are needed because V's fields are still read after the first would be
      // overwritten.
      int x = mul( V.y, W.z ) - mul( V.z, W.y );
      int y = mul( V.z, W.x ) - mul( V.x, W.z );
      int z = mul( V.x, W.y ) - mul( V.y, W.x );
      V.x = x;
      V.y = y;
      V.z = z;
   }

   public static void cross( Vec3 C, Vec3 V, Vec3 W )
   {
      // C must be a different object from V and W, since C.x is written before V and W are read
      // again for C.y and C.z.
      C.x = mul( V.y, W.z ) - mul( V.z, W.y );
      C.y = mul( V.z, W.x ) - mul( V.x, W.z );
      C.z = mul( V.x, W.y ) - mul( V.y, W.x );
   }

   public static int lengthSquared( Vec3 V )
   {
      // Each squared term wraps once it exceeds 32767.0, which is reached by a component of about
      // 181.
      return (mul( V.x, V.x ) + mul( V.y, V.y ) + mul( V.z, V.z ));
   }

   public static int distanceSquared( Vec3 V, Vec3 W )
   {
      int dx = V.x - W.x;
      int dy = V.y - W.y;
      int dz = V.z - W.z;
      return (mul( dx, dx ) + mul( dy, dy ) + mul( dz, dz ));
   }

   public static int length( Vec3 V )
   {
      return sqrt( mul( V.x, V.x ) + mul( V.y, V.y ) + mul( V.z, V.z ) );
   }

   public static void normalize( Vec3 V )
   {
      int S = div( Fix_One, length( V ) );
      V.x = mul( V.x, S );
      V.y = mul( V.y, S );
      V.z = mul( V.z, S );
   }

   public static boolean limitLengthTo( Vec3 C, Vec3 V, int maxLength )
   {
      int length;
      if (( length = length( V ) ) > maxLength)
      {
         int S = div( Fix_One, length );
         C.x = mul( V.x, S );
         C.y = mul( V.y, S );
         C.z = mul( V.z, S );
         return true;
      }
      else
         return false;
   }

   public static boolean limitLength( Vec3 V, int maxLength )
   {
      int length;
      if (( length = length( V ) ) > maxLength)
      {
         int S = div( Fix_One, length );
         V.x = mul( V.x, S );
         V.y = mul( V.y, S );
         V.z = mul( V.z, S );
         return true;
      }
      else
         return false;
   }

   public static boolean allGreater( Vec3 V, Vec3 W )
   {
      if (( V.x > W.x ) && ( V.y > W.y ) && ( V.z > W.z ))
         return true;
      else
         return false;
   }

   /**
    * The comparison is strict, so insideBox treats a point on a face as outside, while
    * boxesOverlap counts touching boxes as overlapping.
    */
   public static boolean allLess( Vec3 V, Vec3 W )
   {
      if (( V.x < W.x ) && ( V.y < W.y ) && ( V.z < W.z ))
         return true;
      else
         return false;
   }

   /**
    * Column-major: elements[0..2] is the first column, as transform shows. C must not be A or B, because
    * later entries read values already overwritten.
    */
   public static void multiply( Matrix3 C, Matrix3 A, Matrix3 B )
   {
      C.elements[0] = mul( A.elements[0], B.elements[0] ) + mul( A.elements[3], B.elements[1] ) + mul( A.elements[6], B.elements[2] );
      C.elements[3] = mul( A.elements[0], B.elements[3] ) + mul( A.elements[3], B.elements[4] ) + mul( A.elements[6], B.elements[5] );
      C.elements[6] = mul( A.elements[0], B.elements[6] ) + mul( A.elements[3], B.elements[7] ) + mul( A.elements[6], B.elements[8] );
      C.elements[1] = mul( A.elements[1], B.elements[0] ) + mul( A.elements[4], B.elements[1] ) + mul( A.elements[7], B.elements[2] );
      C.elements[4] = mul( A.elements[1], B.elements[3] ) + mul( A.elements[4], B.elements[4] ) + mul( A.elements[7], B.elements[5] );
      C.elements[7] = mul( A.elements[1], B.elements[6] ) + mul( A.elements[4], B.elements[7] ) + mul( A.elements[7], B.elements[8] );
      C.elements[2] = mul( A.elements[2], B.elements[0] ) + mul( A.elements[5], B.elements[1] ) + mul( A.elements[8], B.elements[2] );
      C.elements[5] = mul( A.elements[2], B.elements[3] ) + mul( A.elements[5], B.elements[4] ) + mul( A.elements[8], B.elements[5] );
      C.elements[8] = mul( A.elements[2], B.elements[6] ) + mul( A.elements[5], B.elements[7] ) + mul( A.elements[8], B.elements[8] );
   }

   public static void transform( Vec3 C, Matrix3 M, Vec3 V )
   {
      // C must not be V; use transformInPlace for that.
      C.x = mul( M.elements[0], V.x ) + mul( M.elements[3], V.y ) + mul( M.elements[6], V.z );
      C.y = mul( M.elements[1], V.x ) + mul( M.elements[4], V.y ) + mul( M.elements[7], V.z );
      C.z = mul( M.elements[2], V.x ) + mul( M.elements[5], V.y ) + mul( M.elements[8], V.z );
   }

   public static void transformInPlace( Vec3 V, Matrix3 M )
   {
      int x, y, z;
      x = mul( M.elements[0], V.x ) + mul( M.elements[3], V.y ) + mul( M.elements[6], V.z );
      y = mul( M.elements[1], V.x ) + mul( M.elements[4], V.y ) + mul( M.elements[7], V.z );
      z = mul( M.elements[2], V.x ) + mul( M.elements[5], V.y ) + mul( M.elements[8], V.z );
      V.x = x;
      V.y = y;
      V.z = z;
   }

   public static void rotateX( Matrix3 M, int angle )
   {
      int c, s;
      // sin and cos expect radians in [0, 2*pi]; convert degrees with scaleAngle first.
      c = cos( angle );
      s = sin( angle );
      M.set( Fix_One, 0, 0, 0, c, -s, 0, s, c );
   }

   public static void rotateY( Matrix3 M, int angle )
   {
      int c, s;
      c = cos( angle );
      s = sin( angle );
      M.set( c, 0, s, 0, Fix_One, 0, -s, 0, c );
   }

   public static void rotateZ( Matrix3 M, int angle )
   {
      int c, s;
      c = cos( angle );
      s = sin( angle );
      M.set( c, -s, 0, s, c, 0, 0, 0, Fix_One );
   }

   public static void axisRotation( Matrix3 M, Vec3 axis, int angle )
   {
      int c, s, t, u, v;
      // Rodrigues form. The axis must be unit length, and the angle must be in radians within [0,
      // 2*pi] for sin and cos.
      c = cos( angle );
      s = sin( angle );
      t = Fix_One - c;

      M.set( 0, 0, c + mul( axis.x, mul( axis.x, t ) ) );
      M.set( 1, 1, c + mul( axis.y, mul( axis.y, t ) ) );
      M.set( 2, 2, c + mul( axis.z, mul( axis.z, t ) ) );

      u = mul( axis.x, mul( axis.y, t ) );
      v = mul( axis.z, s );
      M.set( 1, 0, u + v );
      M.set( 0, 1, u - v );

      u = mul( axis.x, mul( axis.z, t ) );
      v = mul( axis.y, s );
      M.set( 2, 0, u - v );
      M.set( 0, 2, u + v );

      u = mul( axis.y, mul( axis.z, t ) );
      v = mul( axis.x, s );
      M.set( 2, 1, u + v );
      M.set( 1, 2, u - v );
   }

//---------------------------------------------------------

   public static void projectOntoRay( Vec3 C, Lerp L, Vec3 V )
   {
      // Input:
      //    L - a ray/segment
      //    V - a point in space
      //
      // Output:
      //    C - closest point on L to V
      int t;
      Vec3 current = L.current;
      Vec3 delta = L.delta;

      // With a zero delta, C is left unchanged.
      if (( delta.x != 0 ) || ( delta.y != 0 ) || ( delta.z != 0 ))
      {
         // Parameter t = delta·(V - current) / |delta|², clamped to [0, Fix_One] so that C stays
         // on the segment.
         t = div( mul( delta.x, V.x - current.x ) + mul( delta.y, V.y - current.y ) + mul( delta.z, V.z - current.z ), mul( delta.x, delta.x ) + mul( delta.y, delta.y ) + mul( delta.z, delta.z ) );
         if (t < 0) t = 0;
         else if (t > Fix_One) t = Fix_One;

         C.x = current.x + mul( t, delta.x );
         C.y = current.y + mul( t, delta.y );
         C.z = current.z + mul( t, delta.z );
      }
   }

//---------------------------------------------------------

   public static void closestRaySegment( Vec3 point1, Vec3 point2, Lerp L1, Lerp L2, int epsilon )
   {
      //---------------------------------------------------------
      // Input:
      //   L1 - a ray/segment
      //   L2 - a ray/segment
      //
      // Output:
      //   point1 - closest point on L1 to L2
      //   point2 - closest point on L2 to L1
      //---------------------------------------------------------
      int a, b, c, d, e, sDen, sNum, tNum, tDen;

      a = dot( L1.delta, L1.delta );      // always >= 0
      b = dot( L1.delta, L2.delta );
      c = dot( L2.delta, L2.delta );      // always >= 0

      //---------------------------------------------------------

      if (a <= epsilon)      // then L1 has length 0
      {
         point1.set( L1.current );
         projectOntoRay( point2, L2, point1 );
      }
      else if (c <= epsilon) // then L2 has length 0
      {
         point2.set( L2.current );
         projectOntoRay( point1, L1, point2 );
      }
      else
      {
         subtract( point1, L1.current, L2.current );
         d = dot( L1.delta, point1 );
         e = dot( L2.delta, point1 );
         // With d and e the projections of L1.current - L2.current onto each delta, the unclamped
         // parameters are s = (b*e - c*d) / sDen and t = (a*e - b*d) / sDen. sNum and tNum hold
         // these numerators.
         sDen = mul( a, c ) - mul( b, b );      // sDen = |cross(L1.delta, L2.delta)|^2 >= 0
         tDen = sDen;

         // Near-parallel lines have no unique closest pair, so L1 is held at its start (0 /
         // Fix_One) and L2's parameter is the projection of that start, e / c.
         if (sDen < 100)                        // L1 is (almost) parallel to L2
         {
            sNum = 0;
            sDen = Fix_One;
            tNum = e;
            tDen = c;
         }
         else
         {
            sNum = mul( b, e ) - mul( c, d );
            tNum = mul( a, e ) - mul( b, d );
            // Clamping s to 0 or 1 moves the matching point on L2 to its projection, t = e / c or
            // (e + b) / c.
            if (sNum < 0)
            {
               sNum = 0;
               tNum = e;
               tDen = c;
            }
            else if (sNum > sDen)
            {
               sNum = sDen;
               tNum = e + b;
               tDen = c;
            }
         }

         // When t falls outside [0, 1] it is pinned, and s is recomputed as the projection of that
         // end of L2 onto L1. The result is clamped so that sNum / sDen lands in [0, 1].
         if (tNum < 0) // clamp L2's parameter to 0 and recompute L1's
         {
            tNum = 0;
            if (-d < 0)
               sNum = 0;
            else if (-d > a)
               sNum = sDen;
            else
            {
               sNum = -d;
               sDen = a;
            }
         }
         else if (tNum > tDen) // clamp L2's parameter to 1 and recompute L1's
         {
            tNum = tDen;
            if (-d + b < 0)
               sNum = 0;
            else if (-d + b > a)
               sNum = sDen;
            else
            {
               sNum = -d + b;
               sDen = a;
            }
         }

         a = div( sNum, sDen );
         b = div( tNum, tDen );

         scale( point1, L1.delta, a );
         addInPlace( point1, L1.current );

         scale( point2, L2.delta, b );
         addInPlace( point2, L2.current );
      }
   }

//---------------------------------------------------------
// Bounding box functions
//---------------------------------------------------------

   public static void moveBox( BoundingBox C, BoundingBox box, Vec3 offset )
   {
      // Each field reads only its own counterpart, so C may be box itself.
      C.min.x = box.min.x + offset.x;
      C.min.y = box.min.y + offset.y;
      C.min.z = box.min.z + offset.z;

      C.max.x = box.max.x + offset.x;
      C.max.y = box.max.y + offset.y;
      C.max.z = box.max.z + offset.z;
   }

   public static void expandBox( BoundingBox box, Vec3 extend )
   {
      box.min.x += extend.x;
      box.min.y += extend.y;
      box.min.z += extend.z;

      box.max.x += extend.x;
      box.max.y += extend.y;
      box.max.z += extend.z;
   }

//---------------------------------------------------------
// Intersection functions
//---------------------------------------------------------

   public static boolean insideSphere( Vec3 point, Pose sphere )
   {
//---------------------------------------------------------
// Input:
//   point - any vector
//   sphere - any sphere
//
// Output:
//   returns true if point is in sphere, false otherwise
//---------------------------------------------------------

      if (distanceSquared( point, sphere.position ) > square( sphere.radius ))
         return false;
      else
         return true;
   }

//---------------------------------------------------------

   public static boolean insideBox( Vec3 point, BoundingBox box )
   {
//---------------------------------------------------------
// Input:
//   point - any vector
//   box - any axis-aligned box
//
// Output:
//   returns true if point is in the box, false otherwise
//---------------------------------------------------------

      if (allGreater( point, box.min ) && allLess( point, box.max ))
         return true;
      else
         return false;
   }

//---------------------------------------------------------

   public static boolean boxesOverlap( BoundingBox box1, BoundingBox box2 )
   {
//---------------------------------------------------------
// Input:
//   box1 - any axis-aligned box
//   box2 - any axis-aligned box
//
// Output:
//   returns true if box1 and box2 overlap, false otherwise
//---------------------------------------------------------

      if (( box1.min.x <= box2.max.x ) && ( box1.min.y <= box2.max.y ) && ( box1.min.z <= box2.max.z ) &&
         ( box2.min.x <= box1.max.x ) && ( box2.min.y <= box1.max.y ) && ( box2.min.z <= box1.max.z ))
         return true;
      else
         return false;
   }

//---------------------------------------------------------

   public static int rayBoxHit( Lerp ray, BoundingBox box, Vec3 hitPoint, Vec3 hitNormal )
   {
      //---------------------------------------------------------
      // Input:
      //    ray    - a ray/segment
      //    box    - an axis-aligned box
      //
      // Output:
      //    hitPoint - ray.current + percent*ray.delta where ray starts hitting box
      //    hitNormal  - unit normal to box at hitPoint
      //    returns percent if ray hits box at hitPoint in [0..Fix_One]
      //            or -Fix_One if ray does not hit box for 0 <= percent <= Fix_One
      //---------------------------------------------------------

      boolean inside = true;                      // start by assuming ray.current is inside the box
      int xPlane = 0, yPlane = 0, zPlane = 0;
      int xSign, ySign, zSign, xPercent, yPercent, zPercent, percent = 0;
      int hitAxis;
      Vec3 normal = null;

      // Sign 0 means the start is below min, so the min face is the candidate plane. Sign 1 means
      // above max. Sign 2 means within the slab, so that axis offers no entry face.
      if (ray.current.x < box.min.x)
      {
         xSign = 0;
         xPlane = box.min.x;
         inside = false;
      }
      else if (ray.current.x > box.max.x)
      {
         xSign = 1;
         xPlane = box.max.x;
         inside = false;
      }
      else
         xSign = 2;

      if (ray.current.y < box.min.y)
      {
         ySign = 0;
         yPlane = box.min.y;
         inside = false;
      }
      else if (ray.current.y > box.max.y)
      {
         ySign = 1;
         yPlane = box.max.y;
         inside = false;
      }
      else
         ySign = 2;

      if (ray.current.z < box.min.z)
      {
         zSign = 0;
         zPlane = box.min.z;
         inside = false;
      }
      else if (ray.current.z > box.max.z)
      {
         zSign = 1;
         zPlane = box.max.z;
         inside = false;
      }
      else
         zSign = 2;

      if (inside) return(-Fix_One); // ray starts inside the box so no hit

      if (xSign != 2 && ray.delta.x != 0)
         xPercent = div( xPlane - ray.current.x, ray.delta.x );
      else
         xPercent = -Fix_One;

      if (ySign != 2 && ray.delta.y != 0)
         yPercent = div( yPlane - ray.current.y, ray.delta.y );
      else
         yPercent = -Fix_One;

      if (zSign != 2 && ray.delta.z != 0)
         zPercent = div( zPlane - ray.current.z, ray.delta.z );
      else
         zPercent = -Fix_One;

      // Slab test: the ray enters the box at its latest plane crossing, so the largest percent
      // wins. An axis whose start lies within its slab, or whose delta is 0, got -Fix_One and can
      // only win if all three did. On ties x loses to y, and y loses to z.
      if (( xPercent > yPercent ) && ( xPercent > zPercent ))
      {
         hitAxis = 0;
         percent = xPercent;
         // A start above the max face enters through that face, whose outward normal points along
         // the positive axis.
         if (xSign == 1)
            normal = unitX;
         else
            normal = negUnitX;
      }
      else if (yPercent > zPercent)
      {
         hitAxis = 1;
         percent = yPercent;
         if (ySign == 1)
            normal = unitY;
         else
            normal = negUnitY;
      }
      else
      {
         hitAxis = 2;
         percent = zPercent;
         if (zSign == 1)
            normal = unitZ;
         else
            normal = negUnitZ;
      }

      // The normal is written even when the function then reports a miss.
      hitNormal.set( normal );

      if (( percent < 0 ) || ( percent > Fix_One ))
         return(-Fix_One);
      else
      {
         // On the hit axis the coordinate is set to the plane itself, so rounding in mul cannot
         // push it off the face. The other two are checked against the box, and a miss can leave
         // hitPoint partly written.
         if (hitAxis != 0)
         {
            hitPoint.x = ray.current.x + mul( percent, ray.delta.x );
            if (( hitPoint.x < box.min.x ) || ( hitPoint.x > box.max.x )) return(-Fix_One);
         }
         else
            hitPoint.x = xPlane;

         if (hitAxis != 1)
         {
            hitPoint.y = ray.current.y + mul( percent, ray.delta.y );
            if (( hitPoint.y < box.min.y ) || ( hitPoint.y > box.max.y )) return(-Fix_One);
         }
         else
            hitPoint.y = yPlane;

         if (hitAxis != 2)
         {
            hitPoint.z = ray.current.z + mul( percent, ray.delta.z );
            if (( hitPoint.z < box.min.z ) || ( hitPoint.z > box.max.z )) return(-Fix_One);
         }
         else
            hitPoint.z = zPlane;

         return(percent);
      }
   }

//---------------------------------------------------------

   public static int raySphereHit( Lerp ray, Pose sphere, Vec3 hitPoint, Vec3 hitNormal )
   {
      // Input:
      //    ray    - a ray or segment
      //    sphere - a sphere (position and radius)
      //
      // Output:
      //    hitPoint - point on the ray where it meets the sphere
      //    hitNormal  - unit normal to sphere at hitPoint
      //    returns the entry percent if the ray hits the sphere within [0..Fix_One]
      //            (negative when the ray starts inside the sphere)
      //            or -Fix_One if ray does not hit sphere for 0 <= percent <= Fix_One
      //---------------------------------------------------------

      Vec3 u = ray.current;
      Vec3 v = ray.delta;
      Vec3 p = sphere.position;
      int radius = sphere.radius;

      int dx = u.x - p.x;
      int dy = u.y - p.y;
      int dz = u.z - p.z;

      int a = lengthSquared( v );
      // A zero-length ray has no parameter to solve for, so it counts as a miss.
      if (a <= 0) return(-Fix_One);

      int b = mul( dx, v.x ) + mul( dy, v.y ) + mul( dz, v.z );
      int c = mul( dx, dx ) + mul( dy, dy ) + mul( dz, dz ) - square( radius );

      // b is half the linear coefficient, since the ray is u + t*v and b = d·v, so the roots are
      // (-b ± sqrt(b*b - a*c)) / a with no factor of 2 or 4.
      int discriminant = mul( b, b ) - mul( a, c );

      int percent = -Fix_One;

      if (discriminant >= 0) // ray or plane may hit sphere
      {
         if (discriminant > 0)
         {
            discriminant = sqrt( discriminant );
            int inv = div( Fix_One, a );

            int entry = mul( -b - discriminant, inv );
            int exit = mul( -b + discriminant, inv );

            // Since a > 0, entry <= exit. If entry is above 1, the sphere lies beyond the segment's
            // end; if exit is below 0, it lies behind the start.
            if ((entry > Fix_One) || (exit < 0)) // ray is too short or going away from sphere
               return(-Fix_One);
            else
            {
               if (entry < 0)               // ray is inside sphere
                  b = exit;
               else
                  b = entry;

               scale( hitPoint, v, b );
               addInPlace( hitPoint, u );
               // The entry root is returned even when it is negative (the ray starts inside the
               // sphere), while the hit point above uses the exit root in that case.
               percent = entry;
            }
         }
         else // discriminant == 0 so ray or plane is tangent to sphere
         {
            // At a double root the single parameter is -b / a.
            b = div( -b, a );
            if ((0 <= b) && (b <= Fix_One))
            {
               scale( hitPoint, v, b );
               addInPlace( hitPoint, u );
               percent = b;
            }
            else
               return(-Fix_One);
         }
      }

      if (discriminant >= 0) // every branch that gets here with discriminant >= 0 wrote hitPoint
      {
         subtract( hitNormal, hitPoint, sphere.position );
         // With a limit of 0, every nonzero vector exceeds it, so this scales the normal to unit
         // length.
         limitLength( hitNormal, 0 );
      }
      return percent;
   }

}
