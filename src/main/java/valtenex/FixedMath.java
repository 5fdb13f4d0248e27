package valtenex;

/**
 * Integer maths for the 3D engine: angles are in 256ths of a full turn, and sin and cos are
 * scaled by 2^14, so callers multiply by them and shift right by 14.
 */
final class FixedMath
{
    /**
     * sin of 0..64 angle units (one quarter turn), scaled by 16384.
     */
    private final static int[] quarterSine =
            {
            0, 402, 804, 1205, 1606, 2006, 2404, 2801,
            3196, 3590, 3981, 4370, 4756, 5139, 5520, 5897,
            6270, 6639, 7005, 7366, 7723, 8076, 8423, 8765,
            9102, 9434, 9760, 10080, 10394, 10702, 11003, 11297,
            11585, 11866, 12140, 12406, 12665, 12916, 13160, 13395,
            13623, 13842, 14053, 14256, 14449, 14635, 14811, 14978,
            15137, 15286, 15426, 15557, 15679, 15791, 15893, 15986,
            16069, 16143, 16207, 16261, 16305, 16340, 16364, 16379,
            16384
            };

    // any int angle, negative ones included, wraps to 0..255 first
    static int sin(int angle)
    {
        // Masking keeps the low 8 bits, so -4 becomes 252 and 300 becomes 44.
        angle &= 255;
        // The second half turn is the first one negated: 252 gives -sin(124), which is -1606. 128
        // itself falls through and reads entry 0.
        if (angle > 128)
        {
            return -sin(angle - 128);
        }
        if (angle > 64)
        {
            // The second quarter mirrors the first, sin(a) = sin(128 - a), so 124 reads entry 4.
            angle = 128 - angle;
        }
        return quarterSine[angle];
    }

    static int cos(int angle)
    {
        // A quarter turn ahead, so cos(0) = sin(64) = 16384.
        return sin(angle + 64);
    }

    static int sqrt(int value)
    {
        return (int) sqrtLong(value);
    }

    /**
     * Integer square root, rounded down, worked out one bit of the root at a time.
     */
    static long sqrtLong(long value)
    {
        long root = 0;
        // Starts from the largest power of four a long holds, then drops to the largest one not
        // above value.
        long bit = 1L << 62;
        while (bit > value)
        {
            bit >>= 2;
        }
        while (bit != 0)
        {
            if (value >= root + bit)
            {
                value -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
