/*
 * Shows the list of libraries and keeps the local library table in step with a remote list each
 * time the view is created or refresh is called. A LibrarySyncTask first asks the API for a
 * version string and list URL, and downloads the full list only when that version differs from the
 * one stored in AppSettings. It then deletes local libraries missing from the remote list,
 * together with their contents, updates rows that match, and inserts the rest. Back on the UI
 * thread it reloads the shared libraryItems list from the database and tells the adapter to
 * redraw. The host activity, reached through CloseListener, is asked to hide, show or close the
 * list along the way.
 */
package app.library.ui;

import com.welvidex.ebooklib.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.database.LibraryDatabase;
import app.download.SerializableUtil;
import app.library.adapter.LibraryListAdapter;
import app.listener.CloseListener;
import app.library.listener.FragmentCallbacks;
import app.api.ApiService;
import app.converter.ConverterFactory;
import app.settings.AppSettings;
import app.storage.ContentCleaner;

import com.welvidex.ebooklib.epublib.util.MarkAnyUtil;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryListForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryList_SellerForm;
import com.welvidex.ebooklib.util.IprUrlParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;
import retrofit2.Retrofit;

public class LibraryListFragment extends Fragment implements FragmentCallbacks
{
    /**
     * The same list object is handed to the adapter in onCreateView, so finishSync's clear and
     * addAll followed by notifyDataSetChanged is what redraws the screen; it holds row maps read
     * from LibraryMaster.
     */
    private ArrayList libraryItems = new ArrayList();
    private ListView listView = null;
    private LibraryListAdapter adapter = null;
    private CloseListener listener = null;
    /**
     * At most one task is tracked; refresh and onDestroy cancel it and dismiss its dialog before
     * dropping the reference.
     */
    private LibrarySyncTask syncTask = null;
    /**
     * Rebuilt on every sync inside syncInBackground, so both stay null until the first sync
     * reaches that point.
     */
    private ApiService apiService;
    private Retrofit apiClient;

    public LibraryListFragment() {
    }

    @Override
    public void refresh() {
        // The list is hidden here and only shown again when onListDismissed is called.
        listener.hideList();

        if(this.syncTask != null) {
            // A task cancelled with AsyncTask.cancel does not get onPostExecute, so finishSync
            // will not dismiss this dialog and it has to be dismissed here.
            this.syncTask.cancel(true);
            this.syncTask.progressDialog.dismiss();
            this.syncTask = null;
        }

        this.syncTask = new LibrarySyncTask(this.getContext());
        this.syncTask.execute(new Void[0]);
    }

    @Override
    public void onListDismissed() {
        listener.showList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement CloseListener or this cast fails; every hide, show and
        // close request in this class goes through this reference.
        this.listener = (CloseListener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View V = inflater.inflate(R.layout.fragment_library_list, container, false);
        // The root view needs focus in touch mode to receive the key events handled by the
        // listener below.
        V.setFocusableInTouchMode(true);
        V.requestFocus();
        this.listView = (ListView)V.findViewById(R.id.library_list);
        V.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View V, int keyCode, KeyEvent event) {
                // 4 is KeyEvent.KEYCODE_BACK and 1 is KeyEvent.ACTION_UP, so Back closes the list
                // once, on release, and the event is consumed.
                if(keyCode == 4 && 1 == event.getAction()) {
                    LibraryListFragment.this.listener.close();
                    return true;
                } else {
                    return false;
                }
            }
        });
        this.adapter = new LibraryListAdapter(this.getContext(), this.libraryItems, this);
        this.listView.setAdapter(this.adapter);
        // The first sync starts as soon as the view exists; its progress dialog is shown from
        // onPreExecute on the UI thread.
        this.syncTask = new LibrarySyncTask(this.getContext());
        this.syncTask.execute(new Void[0]);

        return V;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask.progressDialog.dismiss();
            this.syncTask = null;
        }
    }

    /**
     * As a non-static inner class it reads and writes the fragment's fields directly: the network
     * and database work runs in doInBackground, the list reload in onPostExecute.
     */
    public class LibrarySyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private Context context;

        public LibrarySyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage("목록을 불러오고 있습니다");
            this.progressDialog.show();
            super.onPreExecute();
        }

        protected Void syncInBackground(Void... params) {
            try {
                String list_mode = LibraryListFragment.this.getContext().getString(R.string.platform_type);
                LibraryListFragment.this.apiClient = (new Retrofit.Builder()).baseUrl("https://api.library-service.example/").addConverterFactory(ConverterFactory.create()).build();

                LibraryListFragment.this.apiService = LibraryListFragment.this.apiClient.create(ApiService.class);

                // b2b asks for the seller's list using the seller_code string and "Y", b2c asks
                // for the plain list; any other platform_type yields null, calling execute on it
                // throws, and the outer catch ends the sync while finishSync still shows the local
                // rows.
                Response<LibraryList_SellerForm> LibListSellerBody_res = (list_mode.equalsIgnoreCase("b2b")?LibraryListFragment.this.apiService.getSellerLibraryList(LibraryListFragment.this.getString(R.string.seller_code), "Y"):(list_mode.equalsIgnoreCase("b2c")?LibraryListFragment.this.apiService.getLibraryList():null)).execute();

                if (LibListSellerBody_res.body() != null)
                {
                    String remoteVersion = LibListSellerBody_res.body().getVersion();
                    String xml_url = LibListSellerBody_res.body().getURL();

                    // The full list is fetched only when the version differs, ignoring case:
                    // stored "3" and remote "3" skip the download, remote "4" triggers it.
                    if (!remoteVersion.equalsIgnoreCase(AppSettings.getLibraryListVersion(LibraryListFragment.this.getContext())))
                    {

                        Response<LibraryListForm> LibListBody_res = LibraryListFragment.this.apiService.getLibraryListFromUrl(xml_url).execute();

                        if(LibListBody_res.body() != null)
                        {
                            List<Info> libraryList = LibListBody_res.body().getInfoList();

                            try
                            {
                                LibraryDatabase db = SqliteManager.getInstance(LibraryListFragment.this.getContext());
                                // Deletions run before the local list is read, so the matching
                                // loop below only sees libraries that survived them.
                                LibraryMaster.deleteNonLoginLibraries(db, null);
                                LibraryListFragment.this.deleteRemovedLibraries(db, libraryList);

                                ArrayList localLibraryList = LibraryMaster.findAllLibraries(db, null);
                                for(int k = 0; k < libraryList.size(); ++k)
                                {
                                    Info info = (Info)libraryList.get(k);
                                    // A blank ETC_INFO is stored as "XML" before the update or
                                    // insert below.
                                    if(info.getEtc_info().equals(""))
                                    {
                                        //보유한정마스터의 ETC_INFO값이 공백일때 XML을 설정
                                        info.setEtc_info("XML");
                                    }
                                    // When the local list is null or empty, findAndApplyInfo is
                                    // skipped by short-circuit and every remote entry is inserted.
                                    if(localLibraryList == null || localLibraryList.size() <= 0 || !LibraryListFragment.this.findAndApplyInfo(db, this.context, localLibraryList, info))
                                    {
                                        //같은 ID가 로컬 DB에 없다면 새로운 Library insert
                                        AppSettings.insertLibraryInfo(db, info, "");
                                    }
                                }

                                // Saved only after every entry was handled; an exception anywhere
                                // in this block skips this line, so the next sync still sees the
                                // old version and repeats the whole download.
                                AppSettings.setLibraryListVersion(LibraryListFragment.this.getContext(), remoteVersion);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Reloads the displayed rows from the database whether or not the background step
         * succeeded, so a failed sync still shows the local list.
         */
        protected void finishSync(Void result) {
            try {
                progressDialog.dismiss();
                LibraryDatabase db = SqliteManager.getInstance(LibraryListFragment.this.getActivity());
                LibraryListFragment.this.libraryItems.clear();
                LibraryListFragment.this.libraryItems.addAll(LibraryMaster.findAppDisplayedLibraries(db, null));

                String list_mode = LibraryListFragment.this.getContext().getString(R.string.platform_type);
                // In b2c with a stored user id the list is narrowed to one entry: the library
                // whose id equals that user id.
                if(list_mode.equalsIgnoreCase("b2c")&&!AppSettings.getUserId(LibraryListFragment.this.getContext()).isEmpty()){
                    LibraryListFragment.this.libraryItems.clear();
                    LibraryListFragment.this.libraryItems.add(LibraryMaster.findLibrary(db, null, AppSettings.getUserId(LibraryListFragment.this.getContext())));
                }
                LibraryListFragment.this.adapter.notifyDataSetChanged();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return syncInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void result) {finishSync(result);}

    }

    /**
     * Scans the local rows for one whose LM_ID equals the remote id, case-sensitive unlike
     * deleteRemovedLibraries; it updates the first match and returns true, and false tells the
     * caller to insert a new row instead.
     */
    private boolean findAndApplyInfo(LibraryDatabase db, Context context, ArrayList localLibraryList, Info tempInfo) {
        for (int i = 0; i < localLibraryList.size(); i++) {
            String libraryId = (String) ((HashMap)localLibraryList.get(i)).get("LM_ID");
            if (tempInfo.getId().equals(libraryId)) {
                // If the library the user is signed in to now has app_disp_yn "N", the stored user
                // id is cleared, login is set to "N" and the list is hidden before the row is
                // updated.
                if(AppSettings.getUserId(context).equalsIgnoreCase(tempInfo.getId()) && tempInfo.getApp_disp_yn().equalsIgnoreCase("N")){
                    AppSettings.setUserId(context, "");
                    AppSettings.setLoginYn(context, "N");
                    listener.hideList();
                }

                AppSettings.updateLibraryInfo(db, tempInfo);
                return true;
            }
        }
        return false;
    }

    /**
     * tempInt is 1 while no remote id matches the local LM_ID, ignoring case; for example local A,
     * B, C against remote a, C keeps A and C and deletes B. An empty remote list deletes every
     * local library.
     */
    public void deleteRemovedLibraries(LibraryDatabase db, List<Info> libraryList){
        int tempInt = 0;
        try {
            ArrayList localAllLibraryList = LibraryMaster.findAllLibraries(db, null);
            if(localAllLibraryList != null && localAllLibraryList.size() > 0) {
                for(int i=0; i<localAllLibraryList.size(); i++) {
                    tempInt = 1;
                    for(int j=0; j<libraryList.size(); j++) {
                        if(libraryList.get(j).getId().equalsIgnoreCase((String) ((HashMap) localAllLibraryList.get(i)).get("LM_ID"))){
                            tempInt = 0;
                        }
                    }
                    if(tempInt == 1) {
                        // 서재삭제 로직수행
                        deleteLibraryContents(db, (HashMap) localAllLibraryList.get(i));
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes each content of the library, then the library row itself.
     */
    private void deleteLibraryContents(LibraryDatabase db, HashMap library) {

        try {
            // When no content list is returned, the loop is skipped and only the library row is
            // deleted.
            ArrayList contentItems = ContentQuery.findContentsByLibrary(db, (String) library.get("LM_ID"));
            if(contentItems != null) {
                for(int i=0; i<contentItems.size(); i++) {
                    try {
                        // Contents with DRM type "KM" have the license stored in CM_DRM_LICENSE
                        // deserialized and removed before their files are deleted.
                        if(((String) ((HashMap) contentItems.get(i)).get("CM_DRM_TYPE")).equalsIgnoreCase("KM")) {
                            IprUrlParam ipr = (IprUrlParam) SerializableUtil.deserialize((String) ((HashMap) contentItems.get(i)).get("CM_DRM_LICENSE"));
                            MarkAnyUtil.removeLicense(getContext(),ipr);
                        }
                        // CM_CONTENT_ID and CM_STORAGE_ID are stored as strings and parsed here;
                        // the per-item try lets one bad row fail without stopping the rest.
                        ContentCleaner.deleteContentFiles(this.getContext(),Integer.parseInt((String) ((HashMap) contentItems.get(i)).get("CM_CONTENT_ID")));
                        ContentMasterDao.deleteContent(db, Integer.parseInt((String) ((HashMap) contentItems.get(i)).get("CM_CONTENT_ID")), Integer.parseInt((String) ((HashMap) contentItems.get(i)).get("CM_STORAGE_ID")));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // The library row is deleted even when some of its contents failed to delete.
            LibraryMaster.deleteLibrary(db, null, (String) library.get("LM_ID"));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
