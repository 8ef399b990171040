package udk.android.reader.pdf.annotation;

/**
 * Holds quiz drawing state: index, text and three independent flags. Nothing keeps correct and
 * incorrect from both being true.
 */
public class QuizDrawingInfo {

    /**
     * 작업 일련번호.
     */
    private int index;

    /**
     * 텍스트.
     */
    private String text;

    /**
     * 정답. [하트]
     */
    private boolean correct;

    /**
     * 정답. [엑스]
     */
    private boolean incorrect;

    /**
     * 정답옵션.
     */
    private boolean correctOption;

    /**
     * {@link #index}.
     *
     * @return {@link #index}
     */
    public int getIndex() {
        return index;
    }

    /**
     * {@link #index}.
     *
     * @param index {@link #index}
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * {@link #text}.
     *
     * @return {@link #text}
     */
    public String getText() {
        return text;
    }

    /**
     * {@link #text}.
     *
     * @param text {@link #text}
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * {@link #correct}.
     *
     * @return {@link #correct}
     */
    public boolean isCorrect() {
        return correct;
    }

    /**
     * {@link #correct}.
     *
     * @param correct {@link #correct}
     */
    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    /**
     * {@link #incorrect}.
     *
     * @return {@link #incorrect}
     */
    public boolean isIncorrct() {
        // Reads the flag for an incorrect answer [X mark], kept apart from correct.
        return incorrect;
    }

    /**
     * {@link #incorrect}.
     *
     * @param incorrect {@link #incorrect}
     */
    public void setIncorrct(boolean incorrect) {
        this.incorrect = incorrect;
    }

    /**
     * {@link #correctOption}.
     *
     * @return {@link #correctOption}
     */
    public boolean isCorrectOption() {
        return correctOption;
    }

    /**
     * {@link #correctOption}.
     *
     * @param correctOption {@link #correctOption}
     */
    public void setCorrectOption(boolean correctOption) {
        this.correctOption = correctOption;
    }

}
