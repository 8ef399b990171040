/*
 * Drives the login screen: it builds the form, picks which fields show from string resources and
 * the stored login mode, and on a button press either starts one of several chains of asynchronous
 * Retrofit calls that end in a login request, or opens a logout dialog when a login is already
 * stored. Each chain first gets library metadata (school info, a library version, or a domain
 * check followed by a version), writes it to the local library table through AppSettings and
 * LibraryMaster, reads the row back and passes it to doLogin. doLogin builds a login URL from that
 * row and calls the library's own site. On success it marks the row and the preferences as logged
 * in and asks the host activity to show the main screen. The retrofit and apiService fields are
 * shared: each chain rebuilds them, and later callbacks in a chain use whichever instance is
 * current; logout clears the login, deletes the library's downloaded content and recreates the
 * view.
 */
package app.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.R;

import app.listener.CloseListener;
import app.library.listener.FragmentCallbacks;
import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.converter.ConverterFactory;
import app.database.LibraryDatabase;
import app.download.DeviceIdProvider;
import app.api.ApiService;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;
import app.storage.ContentCleaner;

import com.welvidex.ebooklib.retrofit.XmlForm.B2CDomainCheckForm;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryVersionForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LoginForm;
import com.welvidex.ebooklib.retrofit.XmlForm.SchoolForm;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements FragmentCallbacks through showLoginScreen, used after logout, and onLoginFinished,
 * used after a successful login; both forward to the CloseListener captured in onAttach.
 */
public class LoginFragment extends Fragment implements FragmentCallbacks {
    /**
     * Rebuilt by every login chain (school, b2b, each b2c variant, and inside doLogin with the
     * library's own site URL) before its first call. Callbacks that send follow-up requests read
     * fragment.apiService at that moment, so a follow-up resolves against whatever base URL the
     * chain last set.
     */
    private Retrofit retrofit;
	private ApiService apiService;
	/**
	 * Obtained in onCreateView. doLogin's callbacks and the logout listener log to it, so they
	 * depend on the view having been created first.
	 */
	private FirebaseCrashlytics crashlyticsLogger;
    private CloseListener navigationCallbacks = null;
	/**
	 * True when the stored login flag was Y when the view was created. A click then opens the
	 * logout dialog instead of starting a login. It is reread only when the view is recreated.
	 */
	private boolean loggingIn = false;
	/**
	 * Created in onCreateView and reused for every request. Callbacks dismiss it only while it is
	 * showing, so a second dismiss does nothing.
	 */
	private ProgressDialog progressDialog = null;
	private ScrollView scrollView = null;
	
	/**
	 * Counts the characters for which Character.isDigit holds and compares that count with the
	 * length. "123" gives 3 == 3 and true, "12a" gives 2 != 3 and false, and an empty string gives
	 * 0 == 0 and true. It is applied to the ID without its first character.
	 */
	private boolean isAllDigits ( String str )
	{
		int nDigits = 0;
		
		for (int i = 0; i < str.length (); i++)
		{ if (Character.isDigit (str.charAt (i))) nDigits++; }
		
		if (nDigits == str.length()) return true;
		return false;
	}
	
	// completes the entered school name with the "초등학교" suffix
	private String appendSchoolSuffix ( String companyName )
	{
		String result;
		
		// Examples: "새솔" has no 초등 and becomes "새솔초등학교"; "새솔초등" contains 초등 but not 초등학교, so 학교 is
		// appended; "새솔초등학교" is returned unchanged. The result is the name sent to getSchoolInfo.
		if (companyName.contains( "초등" ))
		{
			if (companyName.contains( "초등학교" ))
			{ result = companyName; }
			
			else
			{ result = companyName + "학교"; }
		}
		
		else
		{ result = companyName + "초등학교"; }

		return result;
	}

	/**
	 * Expects libResult to be a library row from LibraryMaster holding LM_SITE_URL, LM_HMAC_KEY
	 * and LM_ID. id is the already composed login ID and udid is the device ID. Exceptions while
	 * building the URL or the client are caught below and shown as failure (5); the outcome of the
	 * request arrives in the anonymous callback.
	 */
	private void doLogin ( final HashMap libResult  , String id , String pw , String udid )
	{
		// Null only before onCreateView has run. Showing it here keeps the dialog up, or brings it
		// back, for the request that follows.
		if(progressDialog!=null)
		{
			progressDialog.setMessage ("로그인 중입니다....");
			progressDialog.show ();
		}


		try
		{

			String loginUrl = "";
			// Resource flags choose the URL builder in priority order: multi_company first, then
			// site_in_library, otherwise the default builder, which both values of
			// shared_ebook_use lead to. Every builder receives the same site URL, ID, password,
			// device ID and HMAC key from the row.
			if(Boolean.parseBoolean( getString( R.string.multi_company ) ))
			{
				loginUrl = LoginUrlBuilder.buildCompanyLoginUrl( (String)libResult.get ("LM_SITE_URL"), id, pw, udid, (String)libResult.get ("LM_HMAC_KEY") );
			}
			else if(Boolean.parseBoolean( getString( R.string.site_in_library ) ))
			{
				loginUrl = LoginUrlBuilder.buildB2cLoginUrl( (String)libResult.get ("LM_SITE_URL"), id, pw, udid, (String)libResult.get ("LM_HMAC_KEY") );
			}
			else
			{
				if(Boolean.parseBoolean( getString( R.string.shared_ebook_use ) ))
				{
					loginUrl = LoginUrlBuilder.buildDefaultLoginUrl( (String)libResult.get ("LM_SITE_URL"), id, pw, udid, (String)libResult.get ("LM_HMAC_KEY") );
				}
				else
				{
					loginUrl = LoginUrlBuilder.buildDefaultLoginUrl( (String)libResult.get ("LM_SITE_URL"), id, pw, udid, (String)libResult.get ("LM_HMAC_KEY") );
				}
			}
			// The ID written to the row on success is this URL-encoded form, not the raw ID;
			// "a_b@c", for example, is stored as "a_b%40c". The checked
			// UnsupportedEncodingException is covered by the outer catch.
			String encodeUserid = URLEncoder.encode(id, "UTF-8");

			ConverterFactory converterFactory = ConverterFactory.create();

			Log.e( "tset" ,  "library"+(String)libResult.get ("LM_SITE_URL") );

			// Rebuilds the client against the library's own site URL, replacing the instance a
			// version or domain check had set. Retrofit rejects a base URL whose path does not end
			// in a slash, and that exception lands in the outer catch.
			retrofit = new Retrofit.Builder()
					.baseUrl ((String)libResult.get ("LM_SITE_URL"))
					.client( new OkHttpClient() )
					.addConverterFactory( converterFactory )
					.build();


			apiService = retrofit.create( ApiService.class );		


			// Runs asynchronously. On Android, Retrofit delivers onResponse and onFailure on the
			// main thread, so the callbacks can update the dialog and show toasts directly.
			apiService.login( loginUrl )
			.enqueue( new Callback ()
			{

				@Override
				public void onResponse ( Call arg0 , Response arg1 )
				{
					if (progressDialog.isShowing()) progressDialog.dismiss();
					LoginForm loginResult = (LoginForm)arg1.body();
	
					// Success needs a parsed body whose error code is null or "0" in any case. Any
					// other code, or a null body, goes to the failure branch, which shows code
					// (2).
					if (loginResult != null && (loginResult.getError_code() == null||loginResult.getError_code().equalsIgnoreCase( "0" )))
					{
						if (progressDialog.isShowing()) progressDialog.dismiss();


						try
						{
							// Marks the library row as logged in, with the server message and the
							// encoded ID. A count of 0 means no row matched LM_ID; that ends in
							// failure (3) instead of navigation.
							int updateCount = LibraryMaster.updateLoginInfo( SqliteManager.getInstance( getContext() ) ,   (String)libResult.get ("LM_ID")  , "Y" , loginResult.getError_msg() , encodeUserid  );
							if (updateCount > 0)
							{
								// 정상 업데이트 메시지
								AppSettings.setUserId( getContext() , (String)libResult.get ("LM_ID") );
								// The value stored through setUserId just above is the library's
								// LM_ID, not the typed ID. The logout listener compares LM_ID with
								// getUserId before clearing both values.
								AppSettings.setLoginYn( getContext() , "Y" );
								Toast.makeText( getContext() , getString( R.string.login_ok ) , Toast.LENGTH_LONG ).show();
								// Reached only after the row update has succeeded. Navigation goes
								// through the CloseListener captured in onAttach.
								onLoginFinished ();
							}
	
							else
							{
								AppSettings.writeLog( getContext() , "DB update File!"  );
								Toast.makeText( getContext() , getString( R.string.login_fail )+"(3)"  , Toast.LENGTH_LONG ).show();
								crashlyticsLogger.log( "DB update File!" );
								crashlyticsLogger.recordException( new RuntimeException( "DB Upadate Faile" ) );
							}
						}
	
						catch ( Exception ex )
						{ ex.printStackTrace (); }
					}
	
					else
					{
						Toast.makeText( getContext() , getString( R.string.login_fail )+ "(2)"  , Toast.LENGTH_LONG ).show();
						if (loginResult==null) {crashlyticsLogger.log ( "loginresult null" );}
						else if(loginResult.getError_code ()!=null)
						{
							crashlyticsLogger.log ( "loginReulst ErrorCode " + loginResult.getError_code());
							crashlyticsLogger.log ( "loginReulst ErrorMSG " +loginResult.getError_msg ());
						}
						else if(!loginResult.getError_code().equalsIgnoreCase( "0" ))
						{
							crashlyticsLogger.log ( "loginResult ErrorCode : " + loginResult.getError_code ());
						}
						
						crashlyticsLogger.recordException ( new RuntimeException ( "Login Faile" ) );

						// When the server sent a message, it is shown in a dialog that cannot be
						// cancelled, after one fixed substring is removed and an IP address hint
						// from resources is appended. Without a message, only the toast above
						// appears.
						if(loginResult!=null&&loginResult.getError_msg()!=null) {
							String msg = loginResult.getError_msg();
							final String s = "(LSHECM_API_M00.POS(\\\"34000\\\"))";
							msg = msg.replace(s, "");
							msg += "\n" + getContext().getResources().getString(R.string.check_ipaddress_msg);
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(msg).setCancelable(false)
									.setNegativeButton(getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

							builder.setTitle(R.string.login_error_title);
							builder.show();
						}
						
					}
				}
	
				@Override
				public void onFailure ( Call arg0 , Throwable retrofitError )
				{
					// Transport failures, such as no connection, a timeout or a body the converter
					// cannot parse, end here. They are shown as code 4, written to the app log and
					// reported to Crashlytics with the original throwable.
					Log.e("test","onFailure"+retrofitError.getMessage ());
					if (progressDialog.isShowing()) progressDialog.dismiss();
					AppSettings.writeLog( getContext() , "getLogin Faile"+retrofitError.getMessage () );
					Toast.makeText( getContext() , getString( R.string.login_fail ) + "4" , Toast.LENGTH_LONG ).show();
					crashlyticsLogger.log ( "getLogin Faile" );
					crashlyticsLogger.recordException ( retrofitError );
				}

			} );
		}
		
		catch ( Exception ex )
		{
			// Covers failures before the request is queued, such as the encoding call, a null
			// libResult or a null or invalid site URL. In that case nothing is sent and failure
			// (5) is shown.
			ex.printStackTrace ();
			if (progressDialog.isShowing()) progressDialog.dismiss();
			AppSettings.writeLogWithStack( getContext() , "fun login" , ex.getStackTrace () );
			Toast.makeText( getContext() , getString( R.string.login_fail )+"(5)" , Toast.LENGTH_LONG ).show();
			crashlyticsLogger.recordException ( ex );
		}
	}

    @Override
    public void onResume()
    {
        super.onResume ();
    }

    @Override
    public void showLoginScreen()
    {
        // Detaching and re-attaching in one transaction destroys and recreates the fragment's
        // view. onCreateView then runs again and rereads the stored login flag, which is how the
        // button returns to login mode after logout.
        getParentFragmentManager().beginTransaction().detach( this )
        .attach ( this ).commit ();

		// commit only schedules the transaction, so this refresh can run before the view has been
		// rebuilt.
		navigationCallbacks.refreshNavigation ();
    }

    @Override
    public void onLoginFinished ()
    {
		// In this class it is called only from doLogin's success path; the host activity decides
		// what the main screen is.
		navigationCallbacks.navigateToMain ();
    }


	/**
	 * Holds the three input fields and reads their text again inside each callback. The values
	 * used for login are therefore those present when a response arrives, not those at the click.
	 * Its nested callback classes form one chain per library type, and each keeps a reference to
	 * its parent to reach the fragment, the fields and the database.
	 */
	class LoginButtonListener implements View.OnClickListener
	{
		final EditText idInput;
		final EditText passwordInput;
		final EditText companyInput;
		final LoginFragment fragment;

		LoginButtonListener(LoginFragment fragment , EditText idInput , EditText passwordInput , EditText companyInput) {
			this.fragment = fragment;
			this.idInput = idInput;
			this.passwordInput = passwordInput;
			this.companyInput = companyInput;
		}


		@Override
		public void onClick ( View arg0 )
		{
			try
			{
				// For one specific site_name, an ID made of a lowercase a followed only by digits
				// is stopped with a notice, and no request is made. "a123" and "a" stop here (an
				// empty rest counts as all digits). "A123" passes, because its first character is
				// not equal to its lowercase form.
				if(fragment.getString( R.string.site_name ).equalsIgnoreCase( "autoeverebook" ))
				{
					// An empty ID makes substring throw, and the outer catch ends the click
					// without a message.
					String _FirstID  = idInput.getText().toString().substring( 0 , 1 );
					if(_FirstID.equalsIgnoreCase( "a" )&&fragment.isAllDigits( idInput.getText().toString().substring( 1 ) )&&_FirstID.toLowerCase().equals( _FirstID ))
					{
						new AlertDialog.Builder( fragment.getContext() )
						.setTitle( "안내" )
						.setMessage( "예시기업 전자도서관 ID 첫번째 글자는 대문자입니다.\n기존 소문자로 이용중에 대출하신 도서는 다시 대출하셔야 정상열람이 가능하실 수 있습니다." )
						.setPositiveButton( "확인" , new DismissDialogListener( this ) )
						.show ();
						return;
					}
				}
				else
				{
					fragment.getString( R.string.site_name ).equalsIgnoreCase( "npsebook" );
				}

				// A space anywhere in the ID or the password ends the click before any request or
				// database work. Only the space character is checked.
				if(idInput.getText().toString().contains( " " )||passwordInput.getText().toString().contains( " " ))
				{
					Toast.makeText( fragment.getContext() , "ID와 PW중 공백문자가 존재합니다." , Toast.LENGTH_SHORT ).show();
					return;
				}

				// The same database handle is passed to every callback of the chain started below.
				final LibraryDatabase db = SqliteManager.getInstance( fragment.getContext() );

				// Branches on the library_type resource; a value other than school, b2b or b2c
				// starts nothing.
				if ( !fragment.loggingIn )
				{
					if( fragment.getString( R.string.library_type )
							.equalsIgnoreCase( "school" ))
					{
						// The school flow keeps a single library row. All existing rows are
						// deleted before the lookup, so SchoolInfoCallback can take the first row
						// once it has inserted the new one.
						if ( LibraryMaster.findAllLibraries( db, null  ) != null )
							LibraryMaster.deleteAllLibraries( db, null  );

						fragment.retrofit = new Retrofit.Builder().baseUrl( "http://ebook-api.example/" )
								.client( new OkHttpClient() )
								.addConverterFactory( ConverterFactory.create() )
								.build ();

						fragment.apiService = fragment.retrofit.create( ApiService.class );

						// The typed school name gets the 초등학교 suffix before the lookup. The ID and
						// password are read later, in the callback.
						String  temp_company =  appendSchoolSuffix(companyInput.getText().toString());
						fragment.apiService.getSchoolInfo( temp_company )
								.enqueue( new SchoolInfoCallback( this , db ) );

					}

					else if(fragment.getString( R.string.library_type ).equalsIgnoreCase( "b2b" ))
					{
						// Unlike the school flow, b2b and b2c show the progress dialog when the
						// button is pressed. doLogin reuses the same dialog and only changes its
						// message.
						if(fragment.progressDialog!=null)
						{
							fragment.progressDialog.setMessage( "로그인 중입니다...." );
							fragment.progressDialog.show();
						}

						fragment.retrofit = new Retrofit.Builder().baseUrl( "http://ebook-api.example/" )
								.client( new OkHttpClient() )
								.addConverterFactory( ConverterFactory.create() )
								.build ();

						fragment.apiService = fragment.retrofit.create( ApiService.class );
						Call<LibraryVersionForm> call = fragment.apiService.getLibraryVersion( fragment.getString( R.string.agency )
								, "Y" );
						// The local row for the configured agency is read now, before the version
						// response arrives. LibraryVersionCallback uses this snapshot to choose
						// between insert and update.
						HashMap result = LibraryMaster.findLibrary( db  , null ,  fragment.getString( R.string.agency ) );
						call.enqueue( new LibraryVersionCallback( this , result , db ) );
					}

					else if(fragment.getString( R.string.library_type ).equalsIgnoreCase( "b2c" ))
					{
						if(fragment.progressDialog!=null)
						{
							fragment.progressDialog.setMessage( "로그인 중입니다...." );
							fragment.progressDialog.show();
						}
						// b2c has three variants. site_in_library and shared_ebook_use both fetch
						// the version for the configured agency from the main API host. Otherwise
						// a domain check on a second host first resolves the agency from the
						// credentials.
						if(Boolean.parseBoolean( fragment.getString( R.string.site_in_library ) ))
						{
							fragment.retrofit = new Retrofit.Builder().baseUrl( "http://ebook-api.example/" )
									.client( new OkHttpClient() )
									.addConverterFactory( ConverterFactory.create() )
									.build ();
							fragment.apiService = fragment.retrofit.create( ApiService.class );

							fragment.apiService.getLibraryVersionByAgency( fragment.getString( R.string.agency ) 
									, "Y" ).enqueue( new B2cVersionCallback( this , db ) );
						}
						else
						{
							if(Boolean.parseBoolean( fragment.getString( R.string.shared_ebook_use ) ))
							{
								fragment.retrofit = new Retrofit.Builder().baseUrl( "http://ebook-api.example/" )
										.client( new OkHttpClient() )
										.addConverterFactory( ConverterFactory.create() )
										.build ();
								fragment.apiService = fragment.retrofit.create( ApiService.class );

								fragment.apiService.getLibraryVersionByAgency( fragment.getString( R.string.agency ) 
										, "Y" ).enqueue( new B2cFallbackVersionCallback( this , db ) );
							}
							else
							{
								fragment.retrofit = new Retrofit.Builder().baseUrl( "http://readb2bc.example" )
										.client( new OkHttpClient() )
										.addConverterFactory( ConverterFactory.create() )
										.build ();
								fragment.apiService = fragment.retrofit.create( ApiService.class );

								// Credentials are URL-encoded before the domain check, so a
								// password "p&w" is sent as "p%26w". The raw texts are read again
								// later for doLogin.
								String inputuserid = URLEncoder.encode( idInput.getText().toString() , "UTF-8" );
								String inputpw = URLEncoder.encode( passwordInput.getText().toString() , "UTF-8" );
								// The fixed ANDROID string and the device ID are sent with the
								// credentials. The agency sequence in the answer drives the rest
								// of this chain.
								fragment.apiService.checkB2cDomain(
										inputuserid ,
										inputpw ,
										"ANDROID" ,
										DeviceIdProvider.getDeviceId( fragment.getContext() )).enqueue( new B2bDomainCheckCallback( this , db ) );
							}

						}


					}


				}

				else
				{
					// Logout path: the row for the configured agency is fetched now and handed to
					// the dialog listener, which uses its LM_ID to clear the login and the
					// downloaded content.
					HashMap result = LibraryMaster.findLibrary( db  ,  null  ,  fragment.getString( R.string.agency ) );
					AlertDialog.Builder builder = new AlertDialog.Builder( fragment.getContext() );
					// setCancelable(false) blocks the back key and outside taps, so the user must
					// choose logout or cancel.
					builder.setMessage( R.string.logout_point ).setCancelable ( false )
					.setPositiveButton( fragment.getContext().getResources().getString( R.string.logout ) , new LogoutDialogListener( this , result ) )
					.setNegativeButton( fragment.getContext().getResources().getString( R.string.cancel ) , new CancelDialogListener( this ) );
					
					builder.setTitle( R.string.logout_title );
					builder.show ();
				}
			}

			catch ( Exception E )
			{
				// Any exception thrown while starting a flow, including encoding and database
				// errors, is only printed; no message is shown.
				E.printStackTrace ();
			}
		}
		/**
		 * First step of the site_in_library b2c chain. On error code "0" it requests library info
		 * from the URL in the version response and carries the version along. It does not compare
		 * with the stored version, so the library row is refreshed on every login.
		 */
		class B2cVersionCallback implements Callback
		{
			final  LoginButtonListener listener;
			final LibraryDatabase db;

			B2cVersionCallback(LoginButtonListener listener, LibraryDatabase db)
			{
				this.listener = listener;
				this.db = db;
			}

			@Override
			public void onResponse ( Call arg0 , Response arg1 )
			{
				// A missing body and a non-zero error code both end the chain with the dialog
				// dismissed. The non-zero case shows the server's own error message.
				if ( arg1.body() != null )
				{
					LibraryVersionForm versionResult = (LibraryVersionForm) arg1.body();

					if ( versionResult.getErrorCode().equals( "0" ) )
					{
						final String version = versionResult.getVersion();
						// Uses fragment.apiService as the click handler left it, so the info URL
						// is resolved against the main API host.
						listener.fragment.apiService.getLibraryInfo( versionResult.getUrl() )
								.enqueue( new B2cLibraryUpdateCallback( this , version ) );
					}

					else
					{
						if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
						AppSettings.writeLog( listener.fragment.getContext() , "version faile ErrorCode : " + versionResult.getErrorCode() + versionResult.getErrorMsg() );
						Toast.makeText( listener.fragment.getContext() , versionResult.getErrorMsg() , Toast.LENGTH_SHORT ).show();
					}
				}

				else
				{
					if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
					Toast.makeText( listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , Toast.LENGTH_SHORT ).show();
				}
			}

			@Override
			public void onFailure ( Call arg0 , Throwable arg1 )
			{
				if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
				Toast.makeText( listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , Toast.LENGTH_SHORT ).show();
			}

			/**
			 * Writes the fetched library info, then logs in with the row read back from the
			 * database, so doLogin sees exactly what was stored.
			 */
			class B2cLibraryUpdateCallback implements Callback
			{
				final String version;
				final B2cVersionCallback versionCallback;

				B2cLibraryUpdateCallback(B2cVersionCallback versionCallback, String version)
				{

					this.versionCallback = versionCallback;
					this.version = version;
				}

				@Override
				public void onResponse ( Call arg0, Response arg1 )
				{
					if ( arg1.body() != null )
					{
						Info result = ((LibraryForm) arg1.body()).getInfo();
						if ( result != null )
						{
							// Existence is checked just before writing, keyed by the configured
							// agency: no row means insert, otherwise update. Exceptions from the
							// write or from saving the version are printed, and the flow goes on
							// to the lookup below.
							HashMap localLibInfo2  = LibraryMaster.findLibrary( versionCallback.db , null , versionCallback.listener.fragment.getContext().getResources().getString( R.string.agency ) );
							try
							{
								if ( localLibInfo2 == null )
								{
									AppSettings.insertLibraryInfo( versionCallback.db , result , "" );
								}
								else
								{
									AppSettings.updateLibraryInfo( versionCallback.db , result );

								}
								AppSettings.setLibraryVersion( versionCallback.listener.fragment.getContext() , version );
							} catch ( Exception ex )
							{
								ex.printStackTrace();
							}

							// This second read decides the outcome. If no row exists after the
							// write, the user sees the library-not-found message instead of a
							// login attempt.
							HashMap libInfo = LibraryMaster.findLibrary( versionCallback.db , null , versionCallback.listener.fragment.getContext().getResources().getString( R.string.agency ) );
							if ( libInfo != null )
							{
								String _id = "";
								// The login ID depends on the stored login mode. "only" sends the
								// typed ID. "company" sends the trimmed company, an underscore and
								// the ID, so company " dept " with ID "u1" gives "dept_u1". Any
								// other mode sends an empty ID.
								if ( AppSettings.getAppLoginMode( versionCallback.listener.fragment.getContext() ).equals( "only" ) )
									_id = versionCallback.listener.idInput.getText().toString();
								else if ( AppSettings.getAppLoginMode( versionCallback.listener.fragment.getContext() ).equals( "company" ) )
									_id = versionCallback.listener.companyInput.getText().toString().trim() + "_" + versionCallback.listener.idInput.getText().toString();
								versionCallback.listener.fragment.doLogin( libInfo , _id , versionCallback.listener.passwordInput.getText().toString() , DeviceIdProvider.getDeviceId( versionCallback.listener.fragment.getContext() ) );
							}
							else
							{
								AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "loginfaile 도서관 db업데이트 실패" );
								Toast.makeText( versionCallback.listener.fragment.getContext() , "도서관을 찾을수 없습니다" , Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "login faile info null" );
							Toast.makeText( versionCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show();
						}
					}
					else
					{
						AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "login faile response = " + arg1.toString() );
						Toast.makeText( versionCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show();
					}
				}

				@Override
				public void onFailure ( Call arg0 , Throwable arg1 )
				{
					// Transport failure of the info request: the throwable's message goes to
					// logcat and a fixed text to the app log before the user is told the library
					// info could not be checked.
					Log.e( "LoginFail" , arg1.getMessage() );
					AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "도서관 정보 확인 실패 로그인에 실패하였습니다. library info failure" );
					Toast.makeText( versionCallback.listener.fragment.getContext() , "도서관 정보를 확인할수 없어 로그인에 실패하였습니다." , Toast.LENGTH_LONG ).show();
				}
			}
		}
		/**
		 * Version step of the shared_ebook_use b2c chain. It takes the same steps as
		 * B2cVersionCallback, including always refetching library info, and differs only in the
		 * nested callback it queues.
		 */
		class B2cFallbackVersionCallback implements Callback
		{
			final  LoginButtonListener listener;
			final LibraryDatabase db;

			B2cFallbackVersionCallback(LoginButtonListener listener, LibraryDatabase db)
			{
				this.listener = listener;
				this.db = db;
			}

			@Override
			public void onResponse ( Call arg0 , Response arg1 )
			{
				if ( arg1.body() != null )
				{
					LibraryVersionForm versionResult = (LibraryVersionForm) arg1.body();

					if ( versionResult.getErrorCode().equals( "0" ) )
					{
						final String version = versionResult.getVersion();
						listener.fragment.apiService.getLibraryInfo( versionResult.getUrl() )
								.enqueue( new B2cFallbackLibraryUpdateCallback( this , version ) );
					}

					else
					{
						if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
						AppSettings.writeLog( listener.fragment.getContext() , "version faile ErrorCode : " + versionResult.getErrorCode() + versionResult.getErrorMsg() );
						Toast.makeText( listener.fragment.getContext() , versionResult.getErrorMsg() , Toast.LENGTH_SHORT ).show();
					}
				}

				else
				{
					if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
					Toast.makeText( listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , Toast.LENGTH_SHORT ).show();
				}
			}

			@Override
			public void onFailure ( Call arg0 , Throwable arg1 )
			{
				if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
				Toast.makeText( listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , Toast.LENGTH_SHORT ).show();
			}

			/**
			 * Uses the same write-then-read logic as B2cLibraryUpdateCallback, keyed by the
			 * configured agency; the two must change together to keep the variants consistent.
			 */
			class B2cFallbackLibraryUpdateCallback implements Callback
			{
				final String version;
				final B2cFallbackVersionCallback versionCallback;

				B2cFallbackLibraryUpdateCallback(B2cFallbackVersionCallback versionCallback, String version)
				{

					this.versionCallback = versionCallback;
					this.version = version;
				}

				@Override
				public void onResponse ( Call arg0, Response arg1 )
				{
					if ( arg1.body() != null )
					{
						Info result = ((LibraryForm) arg1.body()).getInfo();
						if ( result != null )
						{
							HashMap localLibInfo2  = LibraryMaster.findLibrary( versionCallback.db , null , versionCallback.listener.fragment.getContext().getResources().getString( R.string.agency ) );
							try
							{
								if ( localLibInfo2 == null )
								{
									AppSettings.insertLibraryInfo( versionCallback.db , result , "" );
								}
								else
								{
									AppSettings.updateLibraryInfo( versionCallback.db , result );

								}
								AppSettings.setLibraryVersion( versionCallback.listener.fragment.getContext() , version );
							} catch ( Exception ex )
							{
								ex.printStackTrace();
							}

							HashMap libInfo = LibraryMaster.findLibrary( versionCallback.db , null , versionCallback.listener.fragment.getContext().getResources().getString( R.string.agency ) );
							if ( libInfo != null )
							{
								String _id = "";
								// Composes the ID the same way as the other chains; an unknown
								// login mode gives an empty ID.
								if ( AppSettings.getAppLoginMode( versionCallback.listener.fragment.getContext() ).equals( "only" ) )
									_id = versionCallback.listener.idInput.getText().toString();
								else if ( AppSettings.getAppLoginMode( versionCallback.listener.fragment.getContext() ).equals( "company" ) )
									_id = versionCallback.listener.companyInput.getText().toString().trim() + "_" + versionCallback.listener.idInput.getText().toString();
								versionCallback.listener.fragment.doLogin( libInfo , _id , versionCallback.listener.passwordInput.getText().toString() , DeviceIdProvider.getDeviceId( versionCallback.listener.fragment.getContext() ) );
							}
							else
							{
								AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "loginfaile 도서관 db업데이트 실패" );
								Toast.makeText( versionCallback.listener.fragment.getContext() , "도서관을 찾을수 없습니다" , Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "login faile info null" );
							Toast.makeText( versionCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show();
						}
					}
					else
					{
						AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "login faile response = " + arg1.toString() );
						Toast.makeText( versionCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show();
					}
				}

				@Override
				public void onFailure ( Call arg0 , Throwable arg1 )
				{
					Log.e( "LoginFail" , arg1.getMessage() );
					AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "도서관 정보 확인 실패 로그인에 실패하였습니다. library info failure" );
					Toast.makeText( versionCallback.listener.fragment.getContext() , "도서관 정보를 확인할수 없어 로그인에 실패하였습니다." , Toast.LENGTH_LONG ).show();
				}
			}
		}
		/**
		 * b2b chain step. It dismisses the progress dialog first, then compares the server version
		 * with the one saved by setLibraryVersion. When they differ it downloads library info;
		 * otherwise it logs in straight from the stored row.
		 */
		class LibraryVersionCallback implements Callback 
		{
			final  LoginButtonListener listener;
			final HashMap libraryInfo;
			final LibraryDatabase db;

			LibraryVersionCallback(LoginButtonListener listener , HashMap libraryInfo,LibraryDatabase db)
			{
				this.listener = listener;
				this.libraryInfo = libraryInfo;
				this.db = db;
			}

			@Override
			public void onResponse ( Call arg0 , Response arg1 )
			{
				// Dismissed on every outcome; when doLogin follows, it shows the dialog again with
				// its login message.
				if (listener.fragment.progressDialog.isShowing()) listener.fragment.progressDialog.dismiss();
				
				// A null body ends the flow here, with the dialog already dismissed and no
				// message.
				if (arg1.body ()!=null)
				{
					LibraryVersionForm versionResult= (LibraryVersionForm)arg1.body();
					
					if (versionResult.getErrorCode ().equals ("0"))
					{
						// Example: stored "3" and received "4" triggers a download; stored "3" and
						// received "3" skips it. Only the version strings are compared, ignoring
						// case.
						if (!AppSettings.getLibraryVersion (listener.fragment.getContext ()).equalsIgnoreCase (versionResult.getVersion ()))
						{
							final String version = versionResult.getVersion ();
							listener.fragment.apiService.getLibraryInfo (versionResult.getUrl ())
							.enqueue (new LibraryUpdateCallback (this , version));
						}
						
						else
						{
							// No download happens in this branch, so the row comes from an earlier
							// login. If it is absent, doLogin fails while reading it and shows
							// failure (5).
							HashMap libInfo =LibraryMaster.findLibrary( db  , null   , listener.fragment.getContext ().getResources ().getString (R.string.agency) );
							
							String _id = "";
							if(AppSettings.getAppLoginMode( listener.fragment.getContext() ).equals( "only" )) _id = listener.idInput.getText().toString();
							else if(AppSettings.getAppLoginMode( listener.fragment.getContext() ).equals( "company" )) _id = listener.companyInput.getText().toString().trim()+"_"+listener.idInput.getText().toString();
							listener.fragment.doLogin( libInfo  , _id , listener.passwordInput.getText().toString () , DeviceIdProvider.getDeviceId( listener.fragment.getContext() ) );
						}
					}
					
					else
					{
						AppSettings.writeLog( listener.fragment.getContext() , "version faile ErrorCode : "+versionResult.getErrorCode ()+versionResult.getErrorMsg () );
		
						Toast.makeText(listener.fragment. getContext() , versionResult.getErrorMsg () , Toast.LENGTH_SHORT ).show ();
					}
				}
			}
			
			

			@Override
			public void onFailure ( Call arg0 , Throwable arg1 )
			{
				if (listener.fragment.progressDialog.isShowing()) listener.fragment.progressDialog.dismiss();
				AppSettings.writeLog (listener.fragment.getContext () , "로그인에 실패하였습니다. version call failure");
				Log.e("test","onFailure"+arg1.getMessage ());
				Toast.makeText( listener.fragment.getContext() , "DB확인에 실패하였습니다. 다시 시도해주세요." , Toast.LENGTH_LONG ).show();
			}
			/**
			 * Chooses insert or update from the row snapshot taken at click time, not from a fresh
			 * lookup as the b2c chains do. After writing, it saves the new version, so the next
			 * login with an unchanged version skips this step.
			 */
			class LibraryUpdateCallback implements Callback 
			{
				final String version;
				final LibraryVersionCallback versionCallback;

				LibraryUpdateCallback(LibraryVersionCallback versionCallback , String version)
				{

					this.versionCallback = versionCallback;
					this.version = version;
				}
				
				@Override
				public void onResponse ( Call arg0 , Response arg1 )
				{
					if(arg1.body()!=null)
					{
						Info result = ( (LibraryForm) arg1.body() ).getInfo();
						if(result!=null)
						{
							try
							{
								// A null snapshot means no row existed for the agency when the
								// button was pressed.
								if(versionCallback.libraryInfo==null)
								{
									AppSettings.insertLibraryInfo( versionCallback.db  ,result , "" );
								}
								else {
									AppSettings.updateLibraryInfo( versionCallback.db  ,result );

								}
								// Reached only when the write did not throw. A failed write leaves
								// the old version stored, so the next login downloads again.
								AppSettings.setLibraryVersion( versionCallback.listener.fragment.getContext() , version );
							} catch ( Exception ex )
							{
								ex.printStackTrace();
							}
							HashMap libInfo = LibraryMaster.findLibrary( versionCallback.db  , null , versionCallback.listener.fragment.getContext().getResources().getString( R.string.agency) );
							if(libInfo!=null)
							{
								String _id = "";

								if ( AppSettings.getAppLoginMode( versionCallback.listener.fragment.getContext() ).equals( "only" ) )
									_id = versionCallback.listener.idInput.getText().toString();
								else if ( AppSettings.getAppLoginMode( versionCallback.listener.fragment.getContext() ).equals( "company" ) )
									_id = versionCallback.listener.companyInput.getText().toString().trim() + "_" + versionCallback.listener.idInput.getText().toString();
								versionCallback.listener.fragment.doLogin( libInfo  , _id, versionCallback.listener.passwordInput.getText ().toString () , DeviceIdProvider.getDeviceId( versionCallback.listener.fragment.getContext() ) );
							}
							else
							{
								AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "loginfaile 도서관 db업데이트 실패");
								Toast.makeText( versionCallback.listener.fragment.getContext() , "도서관을 찾을수 없습니다" , Toast.LENGTH_LONG ).show ();
							}
						}
						else
						{
							AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "login faile info null");
							Toast.makeText( versionCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show ();
						}
					}
					else
					{
						AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "login faile response = "+arg1.toString ());
						Toast.makeText( versionCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show ();
					}
				}
				
				@Override
				public void onFailure ( Call arg0 , Throwable arg1 )
				{
					Log.e("LoginFail",arg1.getMessage ());
					AppSettings.writeLog( versionCallback.listener.fragment.getContext() , "도서관 정보 확인 실패 로그인에 실패하였습니다. library info failure");
					Toast.makeText( versionCallback.listener.fragment.getContext() , "도서관 정보를 확인할수 없어 로그인에 실패하였습니다." , Toast.LENGTH_LONG ).show ();
				}
			}
		}
		
		/**
		 * First step of the credential-based b2c variant. The domain check supplies an agency
		 * sequence, and the client is switched back to the main API host before the version for
		 * that agency is requested.
		 */
		class B2bDomainCheckCallback implements Callback
		{

			final  LoginButtonListener listener;
			final LibraryDatabase db;

			B2bDomainCheckCallback(LoginButtonListener listener, LibraryDatabase db)
			{
				this.listener = listener;
				this.db = db;
			}

			@Override
			public void onResponse ( Call arg0, Response arg1 )
			{
				// The dialog closes as soon as the domain check answers, so the version and info
				// requests that follow run without it until doLogin shows it again.
				if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();


				if ( arg1.body() != null )
				{
					listener.fragment.retrofit = new Retrofit.Builder().baseUrl( "http://ebook-api.example/" )
							.client( new OkHttpClient() )
							.addConverterFactory( ConverterFactory.create() )
							.build();

					listener.fragment.apiService = listener.fragment.retrofit.create( ApiService.class );
					// Any non-null body is accepted here without an error-code check. The agency
					// sequence read from it is both the query and the key for the local row later.
					Call<LibraryVersionForm> call = listener.fragment.apiService.getLibraryVersionByAgency( ( (B2CDomainCheckForm) arg1.body() ).getAgencySeq(), "Y" );
					final String agancyseq = ((B2CDomainCheckForm) arg1.body()).getAgencySeq();
					call.enqueue( new AgencyVersionCallback( this , agancyseq ));
				}
				else
					Toast.makeText( listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , 0 ).show();
			}

			@Override
			public void onFailure ( Call arg0, Throwable arg1 )
			{
				if ( listener.fragment.progressDialog.isShowing() ) listener.fragment.progressDialog.dismiss();
				// A duration of 0 is the value of Toast.LENGTH_SHORT.
				Toast.makeText( listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , 0 ).show();
				Log.e( "test" , arg1.getMessage() );
			}

			/**
			 * Version step for the agency found by the domain check. On code "0" it always fetches
			 * library info, like the other b2c chains, and on other codes it shows the server
			 * message. A null body ends the chain without a message.
			 */
			class AgencyVersionCallback implements Callback
			{
				final B2bDomainCheckCallback domainCallback;
				final String agencySeq;

				AgencyVersionCallback(B2bDomainCheckCallback domainCallback, String agencySeq)
				{
					this.domainCallback = domainCallback;
					this.agencySeq = agencySeq;
				}
				@Override
				public void onResponse ( Call arg0 , Response arg1 )
				{
					if ( arg1.body() != null )
					{
						LibraryVersionForm versionResult = (LibraryVersionForm) arg1.body();

						if ( versionResult.getErrorCode().equals( "0" ) )
						{
							final String version = versionResult.getVersion();
							domainCallback.listener.fragment.apiService.getLibraryInfo( versionResult.getUrl() )
									.enqueue( new AgencyLibraryUpdateCallback( this , version ) );
						}
						else
						{
							AppSettings.writeLog( domainCallback.listener.fragment.getContext() , "version faile ErrorCode : " + versionResult.getErrorCode() + versionResult.getErrorMsg() );
							Toast.makeText( domainCallback.listener.fragment.getContext() , versionResult.getErrorMsg() , Toast.LENGTH_SHORT ).show();
						}
					}
				}

				@Override
				public void onFailure ( Call arg0 , Throwable arg1 )
				{
					Toast.makeText( domainCallback.listener.fragment.getContext() , "로그인에 실패하였습니다. 다시 시도해주세요" , 0 ).show();
					AppSettings.writeLog( domainCallback.listener.fragment.getContext() , "version faile" );
				}

				/**
				 * Looks up, inserts or updates, and reads back the library row by the agency
				 * sequence from the domain check, not by the agency resource used elsewhere. The
				 * login then uses the library that the domain check returned.
				 */
				class AgencyLibraryUpdateCallback implements Callback
				{
					final String version;
					final AgencyVersionCallback agencyCallback;

					AgencyLibraryUpdateCallback(AgencyVersionCallback agencyCallback, String version)
					{

						this.agencyCallback = agencyCallback;
						this.version = version;
					}
					@Override
					public void onResponse ( Call arg0 , Response arg1 )
					{
						if ( arg1.body() != null )
						{
							Info result = ( (LibraryForm) arg1.body() ).getInfo();
							if ( result != null )
							{
								// Existence is checked just before writing: no row for the
								// sequence means insert, otherwise update; exceptions are printed
								// and the lookup below still runs.
								HashMap localLibInfo  = LibraryMaster.findLibrary( agencyCallback.domainCallback.db , null , agencyCallback.agencySeq );
								try
								{
									if ( localLibInfo == null )
									{
										AppSettings.insertLibraryInfo( agencyCallback.domainCallback.db , result , "" );
									}
									else
									{
										AppSettings.updateLibraryInfo( agencyCallback.domainCallback.db , result );

									}
									AppSettings.setLibraryVersion( agencyCallback.domainCallback.listener.fragment.getContext() , version );
								} catch ( Exception ex )
								{
									ex.printStackTrace();
								}

								HashMap libInfo = LibraryMaster.findLibrary( agencyCallback.domainCallback.db , null , agencyCallback.agencySeq );
								if ( libInfo != null )
								{
									String _id = "";
									// Composes the ID from the login mode exactly as the other
									// chains do.
									if ( AppSettings.getAppLoginMode( agencyCallback.domainCallback.listener.fragment.getContext() ).equals( "only" ) )
										_id = agencyCallback.domainCallback.listener.idInput.getText().toString();
									else if ( AppSettings.getAppLoginMode( agencyCallback.domainCallback.listener.fragment.getContext() ).equals( "company" ) )
										_id = agencyCallback.domainCallback.listener.companyInput.getText().toString().trim() + "_" + agencyCallback.domainCallback.listener.idInput.getText().toString();
									agencyCallback.domainCallback.listener.fragment.doLogin( libInfo , _id , agencyCallback.domainCallback.listener.passwordInput.getText().toString() , DeviceIdProvider.getDeviceId( agencyCallback.domainCallback.listener.fragment.getContext() ) );
								}
								else
								{
									AppSettings.writeLog( agencyCallback.domainCallback.listener.fragment.getContext() , "loginfaile 도서관 db업데이트 실패" );
									Toast.makeText( agencyCallback.domainCallback.listener.fragment.getContext() , "도서관을 찾을수 없습니다" , Toast.LENGTH_LONG ).show();
								}
							}
							else
							{
								AppSettings.writeLog( agencyCallback.domainCallback.listener.fragment.getContext() , "login faile info null" );
								Toast.makeText( agencyCallback.domainCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show();
							}
						}
						else
						{
							AppSettings.writeLog( agencyCallback.domainCallback.listener.fragment.getContext() , "login faile response = " + arg1.toString() );
							Toast.makeText( agencyCallback.domainCallback.listener.fragment.getContext() , "로그인에 실패하였습니다." , Toast.LENGTH_SHORT ).show();
						}
					}

					@Override
					public void onFailure ( Call arg0 , Throwable arg1 )
					{
						Log.e( "LoginFail" , arg1.getMessage() );
						AppSettings.writeLog( agencyCallback.domainCallback.listener.fragment.getContext() , "도서관 정보 확인 실패 로그인에 실패하였습니다. library info failure" );
						Toast.makeText( agencyCallback.domainCallback.listener.fragment.getContext() , "도서관 정보를 확인할수 없어 로그인에 실패하였습니다." , Toast.LENGTH_LONG ).show();
					}
				}
			}
		}

		/**
		 * School chain callback. It accepts the answer only when info is present and the error
		 * code parses to 0. It then inserts the school as a library, saves its site URL and logs
		 * in with the first row of the table, which the click handler had emptied.
		 */
		class SchoolInfoCallback implements Callback
		{
			final  LoginButtonListener listener;
			final LibraryDatabase db;

			SchoolInfoCallback(LoginButtonListener listener, LibraryDatabase db )
			{
				this.listener = listener;
				this.db = db;
			}

			@Override
			public void onResponse ( Call arg0 , Response arg1 )
			{

				SchoolForm result = (SchoolForm)arg1.body();
				Info info = result == null ? null : result.getInfo ();
				// Codes are compared as numbers, so "00" is accepted like "0", while a missing
				// code, a null body or a code such as "3" shows the no-API message.
				if (info==null||result.getError_code()==null||Integer.parseInt(result.getError_code())!=0)
				{
					Toast.makeText( listener.fragment.getContext() , listener.fragment.getString( R.string.company_not_has_api_error ) , Toast.LENGTH_LONG ).show();
				}


				else
				{
					AppSettings.insertLibraryInfo( db , info , "" );


					AppSettings.setLibraryUrl( listener.fragment.getContext() , info.getSite_url() );

					// get(0) depends on the insert above having produced a row, since the table
					// was cleared when the button was pressed.
					final ArrayList<HashMap> libInfos = LibraryMaster.findAllLibraries( db  , null );

					// Unlike the other chains, the school login uses the trimmed typed ID with no
					// login-mode prefix.
					String id = listener.idInput.getText().toString().trim();
					listener.fragment.doLogin(
							libInfos.get( 0 ) , id ,
							listener.passwordInput.getText().toString() , DeviceIdProvider.getDeviceId( listener.fragment.getContext() ) );
				}
			}

			@Override
			public void onFailure ( Call arg0 , Throwable arg1 )
			{
				Log.e("onFailure" , arg1.getMessage ());
				Toast.makeText(listener.fragment. getContext() , listener.fragment.getString(R.string.company_not_has_api_error)  , Toast.LENGTH_LONG ).show ();
			}
		}

		/**
		 * Runs when logout is confirmed. libraryInfo is the agency row looked up when the button
		 * was pressed, and its LM_ID identifies what to clear.
		 */
		class LogoutDialogListener implements DialogInterface.OnClickListener
		{
			final HashMap libraryInfo;
			final LoginButtonListener listener;

			LogoutDialogListener(LoginButtonListener listener, HashMap libraryInfo)
			{
				this.listener = listener;
				this.libraryInfo = libraryInfo;
			}
			@Override
			public void onClick ( DialogInterface arg0 , int arg1 )
			{
				try
				{
					LibraryDatabase db =  SqliteManager.getInstance( listener.fragment.getContext()  );
					// Clears the login flag, message and stored ID on the row. Only exactly one
					// updated row counts as success; zero or several show failure (1) and keep all
					// content.
					int updateCount = LibraryMaster.updateLoginInfo( db , (String)libraryInfo.get ("LM_ID" ) , "N" , "" , ""  );
					if ( updateCount == 1 )
					{
						// For each downloaded item of this library, its files are deleted and then
						// its content row. The loop walks the list fetched before deletion, so
						// removing rows does not affect it.
						ArrayList<ContentRecord> itemList = ContentQuery.queryContentsByLibrary( db , (String)libraryInfo.get ("LM_ID") );
						if ( itemList != null && itemList.size() > 0 )
						{
							for ( int i = 0; i < itemList.size(); i++ )
							{
								ContentCleaner.deleteItemFiles( listener.fragment.getContext() , itemList.get( i ) );
								ContentMasterDao.deleteContent( SqliteManager.getInstance( listener.fragment.getContext() ) , itemList.get( i ).contentId
										, itemList.get( i ).storageMasterId );
							}
						}
						// Global preferences are cleared only when they point at this library.
						// Logging out a library other than the stored one leaves the stored login
						// intact.
						if ( ( (String) libraryInfo.get( "LM_ID" ) ).equals ( AppSettings.getUserId( listener.fragment.getContext() ) ) )
						{
							AppSettings.setUserId ( listener.fragment.getContext() , "" );
							AppSettings.setLoginYn ( listener.fragment.getContext() , "N" );
						}

						Toast.makeText( listener.fragment.getContext() , listener.fragment.getString( R.string.logout_ok ) , Toast.LENGTH_LONG ).show();
						// The inputs are emptied before showLoginScreen rebuilds the view.
						listener.idInput.setText( "" );
						listener.passwordInput.setText( "" );
						listener.fragment.showLoginScreen();
					}

					else
					{
						Toast.makeText( listener.fragment.getContext() , listener.fragment.getString( R.string.login_fail ) + "(1)" , Toast.LENGTH_LONG ).show();
						listener.fragment.crashlyticsLogger.recordException( new RuntimeException( "logout db update failed" ) );
					}

				}
				
				catch ( Exception ex )
				{
					// Exceptions, such as a null libraryInfo or a database error, are only
					// printed. The dialog closes on the button press and no message appears.
					ex.printStackTrace ();
				}
			}
		}
		/**
		 * Closes the logout dialog without changes; cancel also runs a cancel listener if one is
		 * set, and none is set here.
		 */
		class CancelDialogListener implements DialogInterface.OnClickListener
		{
			final LoginButtonListener listener;

			CancelDialogListener(LoginButtonListener listener)
			{
				this.listener = listener;
			}
			@Override
			public void onClick ( DialogInterface arg0 , int arg1 )
			{
				arg0.cancel ();
			}
		}
		/**
		 * Closes the ID notice dialog. The click handler has already returned, so no login was
		 * started.
		 */
		class DismissDialogListener implements DialogInterface.OnClickListener
		{
			final LoginButtonListener listener;

			DismissDialogListener(LoginButtonListener listener)
			{
				this.listener = listener;
			}
			@Override
			public void onClick ( DialogInterface arg0 , int arg1 )
			{
				arg0.dismiss ();
			}
		}
	}
	/**
	 * Stores the host as a CloseListener when the context is an Activity. A host that does not
	 * implement it fails here with ClassCastException; a context that is not an Activity leaves
	 * the field null.
	 */
	@Override
	public void onAttach ( Context activity )
	{
		super.onAttach (activity);
		try
		{
			if(activity instanceof Activity) navigationCallbacks = (CloseListener)(Activity)activity;
		}
		
		catch ( ClassCastException ex )
		{
			throw new ClassCastException ( "Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public View onCreateView ( LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState )
	{
		// Inflated without attaching; the fragment manager adds the returned view to the
		// container.
		final View wrappedView = inflater.inflate( R.layout.activity_login , container , false );

		// Set before any listener is installed, because the login and logout callbacks report to
		// it.
		crashlyticsLogger = FirebaseCrashlytics.getInstance();
		crashlyticsLogger.setCrashlyticsCollectionEnabled ( true );

		// Resize mode shrinks the window when the keyboard opens, which lets the scroll view bring
		// the focused field into view.
		getActivity().getWindow ().setSoftInputMode( android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

			wrappedView.setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey ( View v , int keyCode , KeyEvent event )
			{
				// Pops the back stack only when the key is released. Returning true consumes the
				// release; the press is left to other handlers.
				if(keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction())
				{
					getParentFragmentManager().popBackStack();
					return true;
				}
				return false;
			}
		}
		);


		// Kept in a field because the focus listeners below scroll it.
		scrollView = (ScrollView) wrappedView.findViewById( R.id.scrollView );

		final TextView com = (TextView) wrappedView.findViewById( R.id.textview_company );
		final EditText companyInput = (EditText) wrappedView.findViewById( R.id.companyInput );
		final EditText idInput = (EditText) wrappedView.findViewById( R.id.idInput );
		final EditText passwordInput = (EditText) wrappedView.findViewById( R.id.passwordInput );
		final Button loginButton = (Button) wrappedView.findViewById( R.id.button_login );
		final Button wifiButton = (Button) wrappedView.findViewById( R.id.button_wifiLogin );

		// Login mode "only" hides the company field and its label, and "company" shows them; for
		// other modes the layout default stands. The same mode later decides how the login ID is
		// composed.
		if(AppSettings.getAppLoginMode( this.getContext()).equalsIgnoreCase( "only" ))
		{
			companyInput.setVisibility( View.GONE );
			com.setVisibility( View.GONE );
		}
		else if(AppSettings.getAppLoginMode( this.getContext()).equalsIgnoreCase( "company" ))
		{
			companyInput.setVisibility( View.VISIBLE );
			com.setVisibility( View.VISIBLE );
		}

		companyInput.setOnFocusChangeListener ( new View.OnFocusChangeListener () 
		{
			@Override
			public void onFocusChange ( View v , boolean hasFocus )
			{
				// scrollTo takes pixels: the company field scrolls by its declared layout height,
				// and the ID and password fields by fixed 300 and 600.
				if(v.getId () == R.id.companyInput&&hasFocus) scrollView.scrollTo ( 0,companyInput.getLayoutParams ().height );
			}
		} );

		idInput.setOnFocusChangeListener ( new View.OnFocusChangeListener () 
		{
			@Override
			public void onFocusChange ( View v , boolean hasFocus )
			{
				if(v.getId () == R.id.idInput&&hasFocus) scrollView.scrollTo ( 0,300 );	
			}
		} );
		
		passwordInput.setOnFocusChangeListener ( new View.OnFocusChangeListener () 
		{
			@Override
			public void onFocusChange ( View v , boolean hasFocus )
			{
				if(v.getId () == R.id.passwordInput&&hasFocus) scrollView.scrollTo ( 0,600 );	
			}
		} );
		
		passwordInput.setOnKeyListener ( new View.OnKeyListener () 
		{
			@Override
			public boolean onKey ( View v , int event , KeyEvent k )
			{
				// Enter on key down triggers the login button's click listener, so the checks and
				// flows are the same as for a tap. Returning false lets the event continue to
				// default handling.
				if ( k.getAction () == KeyEvent.ACTION_DOWN )
				{
					if ( k.getKeyCode () == KeyEvent.KEYCODE_ENTER ) loginButton.callOnClick ();
				}
				return false;
			}
		} );
       
		// Created before the login listener is installed, so every flow finds it set.
		progressDialog = new ProgressDialog ( getContext() );
		// a stored login turns the button into logout (the else branch of the click listener)
		loggingIn = "Y".equalsIgnoreCase( AppSettings.getLoginYn( getContext() ) );
				
		// When the wifi_need resource is true, the extra button opens the decoded wifi_address
		// resource through ACTION_VIEW. Otherwise that button gets no listener, and both buttons
		// get the same background color.
		if (Boolean.parseBoolean ( getString(R.string.wifi_need)))
		{
			wifiButton.setVisibility( View.VISIBLE  );
			wifiButton.setOnClickListener ( new View.OnClickListener ()
			{
				@Override
				public void onClick ( View arg0 )
				{
					try
					{
						// Decoding turns %-escapes and '+' into their characters before the text
						// is parsed as a Uri; "a%20b+c", for example, becomes "a b c".
						String address = URLDecoder.decode( getString(R.string.wifi_address) , "UTF-8");
						Intent browsing = new Intent ( Intent.ACTION_VIEW,Uri.parse ( address ) ); 
						startActivity ( browsing );
					}
					
					catch ( UnsupportedEncodingException E )
					{
						E.printStackTrace ();
					}
				}
			} );
		}
		else
		{
			wifiButton.setBackgroundColor(  ContextCompat.getColor( getContext(),R.color.cleanHost_break ));
			loginButton.setBackgroundColor( ContextCompat.getColor( getContext(),R.color.cleanHost_break )) ;
		}


		// The listener gets this fragment explicitly even though it is an inner class. Its
		// callbacks reach progressDialog, apiService and retrofit through that reference.
		loginButton.setOnClickListener( new LoginButtonListener( this , idInput , passwordInput , companyInput ) );
		
		
		return wrappedView;
	}
}
