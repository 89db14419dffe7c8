package unnamed;

/**
 * Font header encapsulates data about the font.
 * To validate the header string compare to: 0x81 followed by ASCII letters of "anyview font".
 */
public final class FontHeader {

    /**
     * 13 bytes, matching the length of the signature field.
     */
    private static byte[] SIGNATURE = {  // the raw 8-bit signature of the header
            (byte)0x81, 'a', 'n', 'y', 'v', 'i', 'e', 'w', ' ', 'f', 'o', 'n', 't'
    };

    public byte[] signature = new byte[13];
    public int depth = 0;
    public int bitDepth = 0;
    public int baseSize = 0;
    public int ascent = 0;
    public int descent = 0;
    public int leading = 0;

    /** Check the header data against the expected signature. */
    public final boolean hasValidSignature()
    {
        // The field is public and can be replaced by a shorter array, so length is checked before
        // comparing bytes.
        if (signature.length != SIGNATURE.length) {
            return false;
        } else {
            for (int i = 0; i < signature.length; i++ ) {
                if (signature[i] != SIGNATURE[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Returns the base size scaled by the bit depth, or 32 above 24 bits. */
    public final int getPixelSize()
    {
        // For baseSize 10: up to 8 bits gives 10, up to 16 gives 20, up to 24 gives 30; above 24
        // gives a fixed 32 whatever baseSize is.
        if (bitDepth <= 8) {
            return baseSize;
        } else if (bitDepth <= 16) {
            return baseSize * 2;
        } else if (bitDepth <= 24) {
            return baseSize * 3;
        } else {
            return 32;
        }
    }

    /** Returns the base size scaled by the depth, or 16 above 16. */
    public final int getCharSize()
    {
        // Uses depth, not bitDepth; above 16 the result is a fixed 16 whatever baseSize is.
        if (depth <= 8) {
            return baseSize;
        } else if (depth <= 16) {
            return baseSize * 2;
        } else {
            return 16;
        }
    }

}
