package com.welvidex.ebooklib.util;

import java.io.Serializable;

/**
 * Licence request data of a KM (MarkAny) book. It is filled from the download parameters, stored
 * serialized in the book's drmLicense column, and read back to request or remove the licence.
 */
public class IprUrlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public String SPID;
    public String SPCID;
    public String SPLID;
    public String SPPID;
    public String KPCCID;
    public String LIBID;
    public String PLuserID;
    public String Content_path;
    public String drm;
    /** Licence end date as digits only, e.g. "20240131235959". */
    public String end_date;
    /** Path of the downloaded DRM file on this device. */
    public String markany_local_path;
}
