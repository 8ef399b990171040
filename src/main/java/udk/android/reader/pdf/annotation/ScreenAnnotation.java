package udk.android.reader.pdf.annotation;

import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.action.MediaSubtitleInfo;

/**
 * A screen annotation: the area where a media file plays, with an optional poster image and
 * quiz subtitles (text spans highlighted while the media plays).
 */
public class ScreenAnnotation extends MediaAnnotation {

	public static final String TYPE = "Screen";

	private String mediaPath;
	private String posterPath;
	private List<MediaSubtitleInfo> quizMediaSubtitleInfos;

	public ScreenAnnotation(PDF pdf, int page, double[] pgPts, String mediaPath, String posterPath) {
		super(pdf, page, pgPts);
		this.mediaPath = mediaPath;
		this.posterPath = posterPath;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getPosterPath() {
		return posterPath;
	}

	public void setPosterPath(String posterPath) {
		this.posterPath = posterPath;
	}

	/**
	 * Subtitles of the media, or null when it has none.
	 */
	public List<MediaSubtitleInfo> getQuizMediaSubtitleInfos() {
		return quizMediaSubtitleInfos;
	}

	@Override
	public String getTypeName() {
		return TYPE;
	}
}
