package com.belnonex.vpsapviewer.importer;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.belnonex.vpsapviewer.MainActivity;
import com.belnonex.vpsapviewer.R;
import com.belnonex.vpsapviewer.Utility;
import com.belnonex.vpsapviewer.VPSAPViewerException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class SnapshotListFileLoader {
    /**
     * Log tag
     */
    private static final String TAG = "SnapshotListFileLoader";

    private Resources res = null;
    private SnapshotFormatImporter snapshotImp = null;

    // status(error) message
    public String errMessage = "";

    /**
     * 本クラスのコンストラクタです
     * Constructor
     * @param res Resources
     */
    public SnapshotListFileLoader(Resources res) {
        Log.d(TAG,"SnapshotListFileLoader");

        this.res = res;
    }

    /**
     * スナップショットのグループ情報を読み込みます。
     * @param url スナップショットのグループ情報の読み込み先パス
     * @exception VPSAPViewerException 本アプリ個別の例外オブジェクトです
     */
    public SnapshotListData load(String url)
    throws VPSAPViewerException {

        Log.d(TAG,String.format("load() url=%s", url));

        // Remove the parameter of the URL.
        String fileUrl = Utility.getUrlWithoutParams(url);
        // Decode.
        String paraUrl = Uri.decode(fileUrl);

        // Stays null if the importer throws, in which case errMessage holds the reason.
        SnapshotListData sld = null;
        InputStream in = null;

        try{
            // Prepare the progress dialog.
            MainActivity.progressDialog.setMax(100);
            // prepare for the progress style.
            MainActivity.progressDialog.setProgress(0);
            
            URL url2 = new URL(fileUrl);
            URLConnection uc = url2.openConnection();
            uc.connect();
            in = uc.getInputStream();                           // The call generates an IOException.
        	
            snapshotImp = new SnapshotFormatImporter(res);
            // Get a stream content of the snapshot information.
            snapshotImp.loadFile(in, fileUrl);
            
            // Get the top-level model object of the loaded file.
            sld = snapshotImp.getSnapshotListData();
            // Also runs after a stopped load, so a partial list can be returned at 100 percent
            // progress.
            MainActivity.progressDialog.setProgress(100);
        }catch(IOException e){
            e.printStackTrace();
            String baseUrl = Utility.getShortenedPath(paraUrl);
            errMessage = String.format(res.getString(R.string.err_detail_11), baseUrl);           	
            Log.d(TAG,errMessage);
            throw new VPSAPViewerException(errMessage);
        }catch(VPSAPViewerException e){
            // Store the message to errMessage; no exception is thrown.
            errMessage = e.getMessage();
        }finally{
            if(in != null){
                try{
                    in.close();
                }
                catch(IOException e){}
            }
        }
        
        return sld;
    }

    /**
     * Is the function for canceling any operations with the Importer object.
     */
    public void stop(){
        Log.d(TAG,String.format("stop()"));
        if( snapshotImp != null){
            snapshotImp.stop();
        }
    }
}
