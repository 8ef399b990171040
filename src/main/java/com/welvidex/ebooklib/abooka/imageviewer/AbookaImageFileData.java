/*
 * Serializable state for an image viewer. It holds the current and total counts for comic pages
 * and photos, the mode string, direction and photo-book flags, and two ordered lists with one
 * entry per page or photo. Both nested entry classes are also Serializable, so the whole object
 * can be serialized together with its lists. The defaults are comic mode, not reversed, not a
 * photo book, counts at 1, totals at -1 and empty lists.
 */
package com.welvidex.ebooklib.abooka.imageviewer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AbookaImageFileData implements Serializable {
    /**
     * Per-photo details. The exif_ strings start as null, while the file name, size, OPF title and
     * description fields keep Java defaults until they are assigned.
     */
    public static class AbookaPhotoBookFileInfo implements Serializable {
        public String exif_date = null;
        public String exif_exposure_bias = null;
        public String exif_exposure_time = null;
        public String exif_f_number = null;
        public String exif_focal_length = null;
        public Boolean exif_is_exist;
        public String exif_iso_speed_ratings = null;
        public String exif_model = null;
        public String exif_width = null;
        public String exif_height = null;
        public String filename_ext;
        public String filename_name;
        public int filesize;
        public String opf_desc;
        public String opf_title;
    }

    public static class AbookaImageFileInfo implements Serializable {
        public int count;
        public String path;

        public AbookaImageFileInfo(String p, int c) {
            this.path = p;
            this.count = c;
        }
    }

    private static final long serialVersionUID = 7918947959905422982L;
    public int currentComicCount = 1;
    public int currentPhotoCount = 1;
    public boolean isPhotoBook = false;
    public boolean isReverse = false;
    public String mode = "COMIC";
    public List<AbookaImageFileInfo> mapComicPageInfo = new ArrayList();
    public List<AbookaPhotoBookFileInfo> mapPhotoBookInfo = new ArrayList();
    public int totalComicCount = -1;
    public int totalPhotoCount = -1;
}
