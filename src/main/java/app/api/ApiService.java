package app.api;

import com.welvidex.ebooklib.retrofit.XmlForm.B2CDomainCheckForm;
import com.welvidex.ebooklib.retrofit.XmlForm.BookLoanRegForm;
import com.welvidex.ebooklib.retrofit.XmlForm.BookLoanReqForm;
import com.welvidex.ebooklib.retrofit.XmlForm.ErrorForm;
import com.welvidex.ebooklib.retrofit.XmlForm.GbiListForm;
import com.welvidex.ebooklib.retrofit.XmlForm.KpcDeviceRegForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryListForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryList_SellerForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryVersionForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryXmlListForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LoginForm;
import com.welvidex.ebooklib.retrofit.XmlForm.MenuListForm;
import com.welvidex.ebooklib.retrofit.XmlForm.MoaDrmMeblForm;
import com.welvidex.ebooklib.retrofit.XmlForm.ReturnForm;
import com.welvidex.ebooklib.retrofit.XmlForm.SchoolForm;
import com.welvidex.ebooklib.retrofit.XmlForm.ValidateForm;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Every server call of the app. Clients are built on one of the central hosts
 * (http://ebook-api.example/, http://ebook-api.library.example/, http://readb2bc.example/,
 * https://api.library-service.example/) or on a library's own site (LM_SITE_URL); relative paths
 * resolve against that base. Calls taking a URL get it from LoginUrlBuilder (signed with the
 * library's HMAC key) or from an earlier reply; a bare id resolves against the base as well.
 */
public interface ApiService {

    // ---- central library API (http://ebook-api.example/, http://ebook-api.library.example/)

    @GET("api/b2b/library")
    Call<LibraryForm> getB2bLibrary(@Query("lib_id") String libraryId);

    @GET("api/b2c/library")
    Call<LibraryForm> getB2cLibrary(@Query("lib_id") String libraryId);

    @GET("api/b2b/library/version")
    Call<LibraryVersionForm> getB2bLibraryVersion(@Query("lib_id") String libraryId, @Query("app_yn") String appYn);

    @GET("api/b2c/library/version")
    Call<LibraryVersionForm> getB2cLibraryVersion(@Query("lib_id") String libraryId, @Query("app_yn") String appYn);

    @GET("api/b2b/library/version")
    Call<LibraryVersionForm> getLibraryVersion(@Query("lib_id") String agency, @Query("app_yn") String appYn);

    @GET("api/b2c/library/version")
    Call<LibraryVersionForm> getLibraryVersionByAgency(@Query("lib_id") String agency, @Query("app_yn") String appYn);

    /** The URL a version reply names, or a library id under http://ebook-api.library.example/. */
    @GET
    Call<LibraryForm> getLibrary(@Url String urlOrLibraryId);

    @GET
    Call<LibraryForm> getLibraryInfo(@Url String urlOrLibraryId);

    @GET("api/seller/library")
    Call<LibraryForm> getLibraryList(@Query("seller_cd") String sellerCode, @Query("app_yn") String appYn);

    @GET("api/school")
    Call<SchoolForm> getSchoolInfo(@Query("school_nm") String schoolName);

    @GET("api/single/version?platform=b2b")
    Call<LibraryVersionForm> getSingleLibraryVersionB2b(@Query("lib_id") String libraryId, @Query("app_yn") String appYn);

    @GET("api/single/version?platform=b2c")
    Call<LibraryVersionForm> getSingleLibraryVersionB2c(@Query("lib_id") String libraryId, @Query("app_yn") String appYn);

    @GET("api/select/version?platform=b2b")
    Call<LibraryVersionForm> getSelectLibraryVersionB2b(@Query("company_id") String companyId, @Query("app_yn") String appYn);

    @GET("api/select/version?platform=b2c")
    Call<LibraryVersionForm> getSelectLibraryVersionB2c();

    @GET
    Call<LibraryXmlListForm> getLibraryXmlList(@Url String url);

    @GET("api/kpc/device")
    Call<KpcDeviceRegForm> registerKpcDevice(@Query("ver") String version, @Query("user_id") String userId,
            @Query("os") String os, @Query("rooted") String rooted, @Query("device_type") String deviceType,
            @Query("device_id") String deviceId, @Query("mem_seq") String memSeq);

    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    // ---- library list service (https://api.library-service.example/)

    @GET("api/list")
    Call<LibraryList_SellerForm> getLibraryList();

    @GET("api/seller/list")
    Call<LibraryList_SellerForm> getSellerLibraryList(@Query("seller_cd") String sellerCode, @Query("app_yn") String appYn);

    @GET
    Call<LibraryListForm> getLibraryListFromUrl(@Url String url);

    // ---- read-status and b2c domain server (http://readb2bc.example/)

    /** The user id and password come URL-encoded already. */
    @GET("api/b2c/domain")
    Call<B2CDomainCheckForm> checkB2cDomain(@Query(value = "user_id", encoded = true) String userId,
            @Query(value = "user_pw", encoded = true) String password,
            @Query("os") String os, @Query("udid") String deviceId);

    @FormUrlEncoded
    @POST("api/readstatus")
    Call<ErrorForm> uploadReadStatus(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/readstatus")
    Call<ErrorForm> postReadStatus(@FieldMap Map<String, Object> params);

    // ---- a library's site (LM_SITE_URL)

    /** A login URL from LoginUrlBuilder.build*LoginUrl. */
    @GET
    Call<LoginForm> login(@Url String url);

    /** A loan URL from LoginUrlBuilder.buildLoanUrl. */
    @GET
    Call<BookLoanReqForm> requestLoan(@Url String url);

    @GET
    Call<BookLoanRegForm> requestBookLoan(@Url String url);

    @GET("api/menu")
    Call<MenuListForm> getMenu();

    @GET("api/menu?company=N")
    Call<MenuListForm> getSimpleMenu();

    @GET("api/b2c/menu")
    Call<MenuListForm> getB2cMenu();

    /** path: "" for the full wish-list page, "/m/" for the mobile one. */
    @GET("api/gbi")
    Call<GbiListForm> getGbiList(@Query("mem_seq") String memSeq, @Query("path") String path);

    @GET("api/loan/check")
    Call<ValidateForm> checkLoan(@Query("order_seq") String orderSeq, @Query("token") String token);

    @GET("api/loan/check?hash=Y")
    Call<ValidateForm> checkLoanHash(@Query("order_seq") String orderSeq, @Query("token") String token);

    @GET("api/loan/return")
    Call<ReturnForm> returnLoan(@Query("order_seq") String orderSeq, @Query("mem_seq") String memSeq, @Query("token") String token);

    @GET("api/loan/return?hash=Y")
    Call<ReturnForm> returnLoanHash(@Query("order_seq") String orderSeq, @Query("mem_seq") String memSeq, @Query("token") String token);

    @GET("api/loan/extend")
    Call<ValidateForm> extendLoan(@Query("order_seq") String orderSeq, @Query("mem_seq") String memSeq, @Query("token") String token);

    @GET("api/loan/extend?hash=Y")
    Call<ValidateForm> extendLoanHash(@Query("order_seq") String orderSeq, @Query("mem_seq") String memSeq, @Query("token") String token);

    /** url: LoginUrlBuilder.buildUrl; the order also goes in the form body. */
    @FormUrlEncoded
    @POST
    Call<ValidateForm> validateLicense(@Field("order_seq") String orderSeq, @Url String url);

    /** url: LoginUrlBuilder.buildSignedUrl. */
    @FormUrlEncoded
    @POST
    Call<ValidateForm> validateSignedLicense(@Field("order_seq") String orderSeq, @Url String url);

    /** url: the content link's own address (its parameters name the book and order). */
    @GET
    Call<MoaDrmMeblForm> requestMebl(@Url String url);

    /** Push registration of one member on its library's site (added for app.common.BookListSyncTask). */
    @GET("api/push")
    Call<ErrorForm> registerPushToken(@Query("mem_seq") String memSeq, @Query("token") String token,
            @Query("push_yn") String pushYn, @Query("os") String os);
}
