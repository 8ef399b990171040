package udk.android.reader.view.pdf;

import udk.android.reader.pdf.annotation.Annotation;

/**
 * Callbacks from the annotation list view.
 */
public interface AnnotationListViewListener {
	/**
	 * 아이템 클릭된 경우 콜발된다.
	 * @param annotation 어노테이션
	 */
	public void onItemClick(Annotation annotation);

	/**
	 * 닫기 요청이 있을 때 콜발된다.
	 */
	public void onCloseRequest();
}
