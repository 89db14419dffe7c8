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
    public int halfWidth = 0;
    public int fullWidth = 0;
    public int height = 0;
    public int bitmapSize = 0;
    public int extraBitmapSize = 0;
    public int charset = 0;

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

    /** Returns the bytes of a full-width glyph: the height times the bytes of a row, or 32 above 24 pixels. */
    public final int getFullGlyphBytes()
    {
        // For height 10: up to 8 pixels gives 10, up to 16 gives 20, up to 24 gives 30; above 24
        // gives a fixed 32 whatever the height is.
        if (fullWidth <= 8) {
            return height;
        } else if (fullWidth <= 16) {
            return height * 2;
        } else if (fullWidth <= 24) {
            return height * 3;
        } else {
            return 32;
        }
    }

    /** Returns the bytes of a half-width glyph: the height times the bytes of a row, or 16 above 16 pixels. */
    public final int getHalfGlyphBytes()
    {
        // Uses halfWidth, not fullWidth; above 16 the result is a fixed 16 whatever the height is.
        if (halfWidth <= 8) {
            return height;
        } else if (halfWidth <= 16) {
            return height * 2;
        } else {
            return 16;
        }
    }

}
