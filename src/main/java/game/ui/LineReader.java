/*
 * Splits text into lines at a separator character: the constructor counts the lines into lineCount
 * up front, and nextLine returns them in order by moving a shared read position.
 */
package game.ui;

/**
 * Делит текст на строки по символу-разделителю.
 */
public final class LineReader {
    public int lineCount;
    private String text;
    private char separator;
    private int position;

    public LineReader(String text, char separator) {
        this.text = text;
        this.separator = separator;

        for(int i = 0; i < text.length(); ++i) {
            if(text.charAt(i) == separator) {
                ++this.lineCount;
            }
        }

        // A final piece with no separator after it is one more line, so "a;b" and "a;b;" both give
        // 2, and empty text gives 0.
        if(text.length() > 0 && text.charAt(text.length() - 1) != separator) {
            ++this.lineCount;
        }
    }

    /**
     * Возвращает следующую строку без разделителя.
     */
    public String nextLine() {
        int end = this.text.indexOf(this.separator, this.position);
        if(end == -1) {
            end = this.text.length();
        }

        String line = this.text.substring(this.position, end);
        // Skips past the separator, so callers read at most lineCount lines.
        this.position = end + 1;
        return line;
    }
}
