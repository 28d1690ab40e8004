package com.belnonex.vpsapviewer.importer;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.util.TimingLogger;

import com.belnonex.vpsapviewer.Globals;
import com.belnonex.vpsapviewer.R;
import com.belnonex.vpsapviewer.Utility;
import com.belnonex.vpsapviewer.VPSAPViewerException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * @brief The model file loader is implemented.
 * This class has the role of loading dfm format files.
 */
public class ModelFileLoader {
	// Log tag
    private static final String TAG = "ModelFileLoader";

    private Resources res = null;
    private DFMFormatImporter dfmImp = null;

    private int workBlockId = -1;

    // status(error) message
    public String errMessage = "";
    
    /**
     * The model file loader is implemented.
     * This class has the role of loading dfm format files.
     * @param res Localized resources.
     * @param workBlockId Work block ID.
     */
    public ModelFileLoader(Resources res, int workBlockId) {
        Log.d(TAG,"ModelFileLoader");

        this.res = res;
        this.workBlockId = workBlockId;
    }

    /**
     * @abstract Load the dfm format file from a specified URL.
     * @param url URL of the dfm format file.
     * @return DFMData The DFM data objects produced from the
     *                 loaded dfm format file.
     * @throws VPSAPViewerException A VPSAP viewer's exception object.
     */
    public DFMData load(String url) throws VPSAPViewerException {

        Log.d(TAG,String.format("load() start. url=%s", url));

        InputStream in = null;

        // Remove the parameter of the URL.
        String fileUrl = Utility.getUrlWithoutParams(url);
        // Decode.
        String paraUrl = Uri.decode(fileUrl);

        DFMData dfmData = null;
        // Stays null when a VPSAPViewerException is caught below, so callers must check for null
        // and read errMessage.
        try{
            URL url2 = new URL(fileUrl);
            URLConnection uc = url2.openConnection();
            uc.connect();
            in = uc.getInputStream();                           // The call generates an IOException.
        
            // Start Logging record of time.
            TimingLogger timings = new TimingLogger("TAG_TIME", "ModelFileLoader.load");
            dfmImp = new DFMFormatImporter(res);
            // Get a globals class.
            Globals globals = Globals.getInstance();
            // Reuse the already loaded DFM data if present; otherwise parse the stream.
            if(globals.dfmData == null){
                dfmImp.loadFile(in, fileUrl);                           // The call generates an IOException.
            }else{
                dfmImp.setDfmData(globals.dfmData);
            }
        	
            // Runs on both paths, so the parts for workBlockId are loaded even when the cached DFM
            // data is reused.
            dfmImp.loadParts(fileUrl, workBlockId);
            timings.addSplit("DFMFormatImporter");
            
            // Get the top-level model object of the loaded file.
            dfmData = dfmImp.getDfmData();
            timings.addSplit("getConvertObject");
            timings.dumpToLog();
        }catch(IOException e){
            e.printStackTrace();
            String baseUrl = Utility.getShortenedPath(paraUrl);
            errMessage = String.format(res.getString(R.string.err_detail_105), baseUrl);
            Log.d(TAG, errMessage);
            throw new VPSAPViewerException(errMessage);
        }catch(VPSAPViewerException e){
            // Keep the message in errMessage; no exception is thrown.
            errMessage = e.getMessage();
        }finally{
            // The stream is closed here whether loading succeeded or failed; a close failure is
            // ignored.
            if(in != null){
                try {
                    in.close();
                } catch (IOException e){
                }
            }
        }
        
        Log.d(TAG,"load() end.");
        return dfmData;
    }

    /**
     * @abstract Stop processing if loading the file.
     */
    public void stop() {
        Log.d(TAG,"stop() start.");
        // Does nothing until load() has created an importer; it may be called from another thread
        // while load() runs.
        if(dfmImp != null){
            dfmImp.stop();      // cancel converting the dfm object
        }
        Log.d(TAG,"stop() end.");
    }

}
