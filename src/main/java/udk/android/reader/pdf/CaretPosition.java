/*
 * Caret location given as a word index and a character offset within that word; endInWord and
 * startInWord return new positions in the same word and leave this one unchanged.
 */
package udk.android.reader.pdf;

public class CaretPosition {

    public int wordIndex;
    public int charIndex;

    public CaretPosition(int wordIndex, int charIndex) {
        this.wordIndex = wordIndex;
        this.charIndex = charIndex;
    }

    public CaretPosition endInWord() {
        return new CaretPosition(wordIndex, 1000);
    }

    public CaretPosition startInWord() {
        return new CaretPosition(wordIndex, 0);
    }

    @Override
    public String toString() {
        return wordIndex + "," + charIndex;
    }
}
