/*
 * Backs up the app's SQLite database to a Drive folder, or restores it from that folder. onCreate
 * opens the account chooser at once, and the picked account arrives in onActivityResult. That
 * handler builds the Drive client and starts a worker thread: mode 1 uploads and any other mode
 * downloads. Every outcome goes back to the caller as an "action" extra in a RESULT_OK intent: 0
 * means uploaded, 1 means restored, -1 means failed and -2 means Drive consent was requested. The
 * Drive client and file Uri are static, so they are shared by every instance of the activity.
 */
package jp.melvono.hiron.Diagrams;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melvono.hiron.Diagrams.util.MyAdMob;

public class GoogleDriveActivity extends Activity {
	static final int RESULT_STORE_FILE = 4;
	/**
	 * Request codes that tell the two onActivityResult branches apart.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	/**
	 * Title of the Drive folder searched for among the root's direct children; FILENAME is the
	 * title of the backup file inside it.
	 */
	static final String FOLDERNAME="AndroidBackup";
	static final String FILENAME="jp.melvono.hiron.Diagrams.db";
	private static Uri mFileUri;
    /**
     * Built only after an account is picked, and used by both worker threads.
     */
    private static Drive mService;
    private GoogleAccountCredential mCredential;
    private Context mContext;
    /**
     * Read from the "mode" extra: 1 uploads, 2 only changes the title before a download, and any
     * other value, including the default -1, downloads.
     */
    private int mode=0;
    MyAdMob myAdMob=null;
    /**
     * Set after the first successful write, so any later file with the same title in the folder is
     * not downloaded over the restored copy.
     */
    private Boolean done_sw=false;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.googledrive);
        List<String> scopes = new ArrayList<String>();
        scopes.add(DriveScopes.DRIVE_FILE);
        scopes.add(DriveScopes.DRIVE_APPDATA);

        // The credential asks for both scopes; which account it uses is not fixed until the
        // chooser returns.
        mCredential = GoogleAccountCredential.usingOAuth2(this,scopes);
        // The rest of the flow continues in onActivityResult with REQUEST_ACCOUNT_PICKER.
        startActivityForResult(mCredential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
        mContext = getApplicationContext();
        mode=getIntent().getIntExtra("mode",-1);
        if (mode==2) setTitle("Google Drive 読み出し中");
  		myAdMob = new MyAdMob();
        myAdMob.show_admob(this, (LinearLayout)findViewById(R.id.AdMob));							
    }

    @Override
    public void onDestroy() {
    	if (myAdMob!=null) myAdMob.destroy();
    	super.onDestroy();
    }

    /**
     * Lists the root's children and fetches each one by id just to read its title, which costs one
     * request per child. It runs off the UI thread because each Drive call blocks on the network.
     */
    private void downloadFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// -1 means nothing restored, 1 means restored and -2 means consent is pending; the
            	// finally block reports whatever value is reached.
            	int action=-1;
            	try {
                About about = mService.about().get().execute();
                
                String rootId = about.getRootFolderId();
                List<ChildReference> childList = mService.children().list(rootId).execute().getItems();

                for(ChildReference childRef: childList) {
                    File child = mService.files().get(childRef.getId()).execute();

                    if(!FOLDERNAME.equals(child.getTitle())){
                        continue;
                    }
                    List<ChildReference> fileChildList = mService.children().list(child.getId()).execute().getItems();
                    for(ChildReference fileChildRef: fileChildList) {
                        child = mService.files().get(fileChildRef.getId()).execute();

                         if(FILENAME.equals(child.getTitle())){
                                if(!done_sw){
                                    InputStream downloadStream;
                                    downloadStream = mService.getRequestFactory().buildGetRequest(
                                            new GenericUrl(child.getDownloadUrl()))
                                            .execute().getContent();
                                 try {
                                     java.io.File file = new java.io.File(getDatabaseFilePath());
                                    // The stream is copied into the database path; a failed copy
                                    // leaves action at -1, so the finally block reports failure as
                                    // well.
                                    if (!storeFile(file, downloadStream)) errorFinish();
                                    else {
                                    	done_sw=true;
                                    	action=1;
                                    }
                                } catch (Exception e) {
                                    errorFinish();
                                } finally {
                                    // Runs whether the copy succeeded or threw, so the HTTP
                                    // response stream is always released.
                                    downloadStream.close();
                                }
                            }
                         }
                     }
                    // stop at the first backup folder that yielded nothing
                    if (action==-1) break;
                 }
                } catch (UserRecoverableAuthIOException e) {
                    // Opens the consent screen and marks action -2 so the finally block does not
                    // report a plain failure.
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    action=-2;
                } catch (Exception e) {
                } finally {
                	// Because this is in finally, every path closes the activity with an action
                	// extra. For example, if the root has no folder titled FOLDERNAME, the loop
                	// ends with action -1 and failure is reported.
                	if (action==-1) errorFinish();
                	Intent intent = new Intent();
                	intent.putExtra("action", action);
                	setResult(RESULT_OK, intent);
                	finish();
                }
          }
        }).start();
    }
    
    /**
     * Uses RESULT_OK even for failure, so the caller must read the action extra to learn the
     * outcome.
     */
    private void errorFinish(){
    	Intent intent = new Intent();
    	intent.putExtra("action", -1);
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
    /**
     * Copies the stream in 1 KB chunks into a file beside the given one, which it then replaces,
     * and returns false on any exception. On failure the partly written copy is deleted and the
     * given file is left as it was.
     */
    private Boolean storeFile(java.io.File file, InputStream in) {
        // The copy is written beside the target so the final rename stays in the same directory.
        java.io.File part = new java.io.File(file.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                // read returns -1 at end of stream; any shorter count is written exactly as read.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
            } finally {
                // Closing in finally releases the file even if a write throws; the outer catch
                // then deletes the partial copy.
                out.close();
            }
        } catch (Exception e) {
            if (part.exists()) part.delete();
            return false;
        }
        // The rename result is the return value, so a failed rename also counts as a failed
        // restore.
        return part.renameTo(file);
    }
    
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER:
            // A cancelled chooser, or one that returns no extras, falls through to the else branch
            // and reports -1.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                final String accountName =
                data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // With a null name, neither worker starts and no result is set here.
                if (accountName != null) {
                    mCredential.setSelectedAccountName(accountName);
                    mService = getDriveService(mCredential);
                    // Only mode 1 uploads; every other mode restores.
                    if (mode==1) saveFileToDrive();
                    else downloadFile();
                }
            }
            else{
            	Intent intent = new Intent();
            	intent.putExtra("action", -1);
            	setResult(RESULT_OK, intent);
            	finish();
            }
            break;
        case REQUEST_AUTHORIZATION:
            // A refused consent reopens the account chooser; a granted one does nothing further in
            // this branch.
            if (resultCode != Activity.RESULT_OK) {
                startActivityForResult(
                mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
         }
        }
    }
	
    /**
     * Each request goes through the Android-compatible HTTP transport, parses JSON with Gson and
     * is authorized by the given credential.
     */
    private Drive getDriveService(GoogleAccountCredential credential) { 
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
        credential).build();
    }
    
    /**
     * Uses the first root folder titled FOLDERNAME and deletes every file in it titled FILENAME.
     * If no such folder exists, it creates one, then uploads the database file as a new child of
     * that folder.
     */
    private void saveFileToDrive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    java.io.File file = new java.io.File(getDatabaseFilePath());
                    mFileUri = Uri.fromFile(file);
                    ContentResolver cr = getContentResolver();
                    java.io.File fileContent = new java.io.File(mFileUri.getPath());
                    FileContent mediaContent = new FileContent(cr.getType(mFileUri), fileContent);
                    // Stays null unless a matching folder is found, and null triggers folder
                    // creation below.
                    String folderId=null;
                    File body = new File();
                    body.setTitle(FILENAME);
                    body.setMimeType(cr.getType(mFileUri));

                    // A lookup failure goes on to the outer handlers (-2 for consent, else -1),
                    // so no second folder is created and nothing is uploaded.
                     About about = mService.about().get().execute();
                     String rootId = about.getRootFolderId();
                     List<ChildReference> childList = mService.children().list(rootId).execute().getItems();
                     for(ChildReference childRef: childList) {
                       File child = mService.files().get(childRef.getId()).execute();
                       if(FOLDERNAME.equals(child.getTitle())){
                        	folderId = childRef.getId();
                        	List<ChildReference> fileChildList = mService.children().list(child.getId()).execute().getItems();
                            for(ChildReference fileChildRef: fileChildList) {
                                child = mService.files().get(fileChildRef.getId()).execute();
                                // Deleting every copy with that title leaves only the upload about
                                // to be made.
                                if(FILENAME.equals(child.getTitle())) mService.files().delete(child.getId()).execute(); 
                            }
                            // Only the first matching folder is used; any later folders with the
                            // same title are ignored.
                            break;
                        }
                      }
                    if(folderId==null){
                        File folderbody = new File();
                        folderbody.setTitle(FOLDERNAME);
                        folderbody.setDescription("Android Backup Data");
                        // This MIME type makes Drive create a folder rather than a file.
                        folderbody.setMimeType("application/vnd.google-apps.folder");
                        File createFolder = mService.files().insert(folderbody).execute();
                        folderId=createFolder.getId();        		
                    }
                    body.setParents(Arrays.asList(new ParentReference().setId(folderId)));
                    File createFile = mService.files().insert(body, mediaContent).execute();
                    // Success is reported as action 0.
                    if(createFile != null) {
                    	Intent intent = new Intent();
                        intent.putExtra("action", 0);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (UserRecoverableAuthIOException e) {
                    // The activity finishes with -2 right after starting the consent screen.
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    Intent intent = new Intent();
                    intent.putExtra("action", -2);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (IOException e) {
                	errorFinish();
              }
            }
        }).start();
    }
	
    /**
     * The same "data.db" path is the upload source and the restore target.
     */
    public String getDatabaseFilePath() {
    	return getDatabasePath("data.db").getAbsolutePath();
    }
    
}
