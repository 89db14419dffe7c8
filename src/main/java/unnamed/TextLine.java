package unnamed;

/**
 * One wrapped line: where it starts in the source, how many source units it spans, and its text.
 */
public final class TextLine {
    public int start;
    public int length;
    public String text;

    public TextLine() {
    }

    public TextLine(int start, int length, String text) {
        this.start = start;
        this.length = length;
        this.text = text;
    }
}
