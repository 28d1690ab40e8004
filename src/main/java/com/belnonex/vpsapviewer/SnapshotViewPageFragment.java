package com.belnonex.vpsapviewer;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.vpsapviewer.importer.SnapshotData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SnapshotViewPageFragment
 *
 */
public class SnapshotViewPageFragment extends Fragment {
	private static final String TAG = "SnapshotViewPageFragment";

	public SnapshotActivity mActivity;

	private SnapshotImageAsyncTask mTask;

	private ViewGroup mContainer;
	private LayoutInflater mInflater;

	LinearLayout mPageView;

	private Handler imageViewHandler = new Handler();
	/**
	 * Toggles the activity's navigation bar on each touch message from the image view.
	 */
	private TouchCtrlHandler touthCtrlHandler = new TouchCtrlHandler();

	private int mCurrentPage = 0;

	// Create SnapshotViewPageFragment Instance
	public static SnapshotViewPageFragment newInstance(int pageId) {
		SnapshotViewPageFragment snapshotViewPageFragment = new SnapshotViewPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(SnapshotActivity.KEY_VIEW_PAGE, pageId);
		snapshotViewPageFragment.setArguments(bundle);
		return snapshotViewPageFragment;
	}

	// This View displays Snapshot Image View
	SwipeScalableImageView snapshotImageView;

	// This View displays Text when there is no image
	TextView noImageTextView;

	/**
	 * onCreate
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get Attached SnapshotActivity Instance
		mActivity = (SnapshotActivity) getActivity();

		// Get Page FocusId
		if (getArguments() != null) {
			// Page index into the activity's snapshot list; it defaults to 0 when no argument was
			// given.
			mCurrentPage = getArguments().getInt(SnapshotActivity.KEY_VIEW_PAGE, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
        mContainer = container;

		View view = inflater.inflate(R.layout.snapshot_viewpage, container, false);
		// Image placement depends on the measured view size, so it is recomputed after every
		// layout pass.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// Re-position the image after layout
					if (snapshotImageView != null)
						snapshotImageView.initImagePosition();
				}
			}
	    );

		// Get ViewPage View
		mPageView = (LinearLayout) view.findViewById(R.id.pageview);

		// Set Child View into ViewPage
		setSnapshotImageView();
		// Both child views are added while mInflater and mContainer are set; they are only
		// assigned in this method.
		setSnapshotNoImageView();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Show Snapshot Image
		downloadSnapshotImage();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Set show flag in snapshotList
		if (mActivity != null) {
			SnapshotData snapshotData = mActivity.getSnapshot(mCurrentPage);
			if (snapshotData != null) {
				// Clears the flag that setImageData set, so the list no longer marks this snapshot
				// as on screen.
				snapshotData.show = false;
			}
		}

		// Cancel Task
		if (mTask != null) {
			// Only a running task is cancelled; a pending one keeps its reference until it runs,
			// and its callbacks then see the nulled views.
			if (mTask.getStatus().equals(AsyncTask.Status.RUNNING)){
				mTask.cancel(true);
			}
			mTask = null;
		}

		// Clear SnapshotImageView
		if (snapshotImageView != null) {
			mPageView.removeView(snapshotImageView);
			snapshotImageView.setImageDrawable(null);
			snapshotImageView = null;
		}

		// Clear TextView
		if (noImageTextView != null) {
			mPageView.removeView(noImageTextView);
			noImageTextView = null;
		}

		touthCtrlHandler = null;
		imageViewHandler = null;
		mPageView = null;
		
		mContainer = null;
		mInflater = null;
	}
	
	/**
	 * set up SnapshotImageView
	 */
	private void setSnapshotImageView() {

		// Inflated against the pager container for layout params only, then added to mPageView.
		snapshotImageView = (SwipeScalableImageView) mInflater.inflate(R.layout.snapshot_imageview, mContainer, false);
		snapshotImageView.setDrawHandler(imageViewHandler);
		snapshotImageView.setOnTouchHandler(touthCtrlHandler);
		snapshotImageView.setImageDrawable(null);

		// Add SnapshotImageView to PageView
		mPageView.addView(snapshotImageView);
	}

	/**
	 * set up Text When There is No image
	 */
	private void setSnapshotNoImageView() {

		noImageTextView = (TextView) mInflater.inflate(R.layout.snapshot_noimagetext, mContainer, false);

		noImageTextView.setVisibility(View.GONE);

		// Add TextView to LayoutPage
		mPageView.addView(noImageTextView);
	}

	/**
	 * downloadSnapshotImage
	 */
	protected void downloadSnapshotImage() {
		// Check current activity
		if (mActivity == null) return;

		// Clear snapshotImageView
		if (snapshotImageView != null) {
			snapshotImageView.setImageDrawable(null);
		}

		// Get ImageData from SnapshotList
		SnapshotData snapshotData = mActivity.getSnapshot(mCurrentPage);
		if (snapshotData == null) {
			return;
		}

		// Start downloading Task if image is null
		if (snapshotData.image != null) {
			setImageData(snapshotData);
		} else {
			// Loads the full-size image with no thumbnail; the task returns early if another load
			// has already marked the snapshot Loading or Loaded.
			mTask = new SnapshotImageAsyncTask(snapshotData);
			mTask.execute();
		}
	}

    /**
     * Set Image data when the download is complete
	 * @param snapshotData
     */
    private void setImageData(SnapshotData snapshotData) {

    	// Set Image to SnapshotImageView
    	if (snapshotImageView != null) {
    		snapshotImageView.snapshotActivity = mActivity;
    		// initImagePosition needs the drawable set first, because it places the image by the
    		// drawable's size.
    		snapshotImageView.setImageDrawable(new BitmapDrawable(null, snapshotData.image));
    		snapshotImageView.initImagePosition();

    		// Show Image
    		snapshotImageView.setVisibility(View.VISIBLE);

    		// Set Show Flag
    		snapshotData.show = true;
    	}
    	if (noImageTextView != null) {
    		// Hide Text when Image displays
    		noImageTextView.setVisibility(View.GONE);
    	}
    }

	/**
	 * Toggles navigation on each message; it needs mActivity, which is set in onCreate.
	 */
	private class TouchCtrlHandler extends ScalableImageView.OnTouchHandler {
		@Override
		public void handleMessage(Message msg) {
	    	if (mActivity.navigationDispFlg) {
	    		mActivity.setNavigationDisp(false);
	    	} else {
	    		mActivity.setNavigationDisp(true);
			}
		}
	}

	/**
	 * SnapshotImageAsyncTask
	 */
	private class SnapshotImageAsyncTask extends AsyncTask<Void, Void, Message> {
		private SnapshotData snapshotData = null;
		private boolean mCancelled = false;

		/**
		 * Constructor
		 */
		public SnapshotImageAsyncTask(SnapshotData snapshotData){
			this.snapshotData = snapshotData;
		}

		/**
		 * downloadImage from URL
		 */
		@Override
		protected Message doInBackground(Void... params) {
			// Check current activity
			if (mActivity == null) return null;
			// Check whether task is cancelled
			if (isCancelled()) return null;
			// Check If the SnapshotData is already loading or loaded
			if (snapshotData.status == SnapshotData.SnapshotStatus.Loading ||
				snapshotData.status == SnapshotData.SnapshotStatus.Loaded) return null;

			// Set Flag that starts to download
			snapshotData.status = SnapshotData.SnapshotStatus.Loading;

			InputStream    is = null;
			HttpURLConnection  con = null;
			try {
				URL url = new URL(snapshotData.url);

				// Get Bitmap from Local File or Over the Internet
				if (url.getProtocol().equals("file")) {
					// Get File Path from URL
					String path = snapshotData.url.substring("file://".length());
					if (isCancelled()) return null;

					// Decode image from path
					snapshotData.image = BitmapFactory.decodeFile(path);
				} else {
					// Create HttpURLConnection Object
					con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("GET");

					// Connect now!!
					con.connect();
					if ( HttpURLConnection.HTTP_OK == con.getResponseCode()) {

						// Open InputStream
						is = con.getInputStream();
						if (isCancelled()) return null;

						// Decode image from InputStream
						snapshotData.image = BitmapFactory.decodeStream(is);
					}
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
			} finally {
				// A cancelled load without an image leaves the snapshot to be loaded again
				if (isCancelled() && snapshotData.image == null) snapshotData.status = SnapshotData.SnapshotStatus.NoLoad;
				if (con != null) con.disconnect();

				if (is != null) {
					try {
						is.close();
					} catch (IOException e){}
	        	}
			}

			return null;
		}

		/**
		 * Setting image into ImageView
		 */
		@Override
		protected void onPostExecute(Message msg) {
			// Check current activity
			if (mActivity == null) return;
			// Check whether task is cancelled
			if (mCancelled) return;

			// Check is Image is null
			if (snapshotData.image != null) {

				// Set Status
				snapshotData.status = SnapshotData.SnapshotStatus.Loaded;

	    		// Set Image data
	    		setImageData(snapshotData);
			} else {
				// Set Status
				snapshotData.status = SnapshotData.SnapshotStatus.Failed;

	    		// Hide snapshotImageView
	    		if (snapshotImageView != null) {
	    			// The text view takes the image's place, because GONE frees the space the
	    			// image used.
	    			snapshotImageView.setVisibility(View.GONE);
	    		}
	    		// Show noImageTextView
	    		if (noImageTextView != null) {
	    			noImageTextView.setVisibility(View.VISIBLE);
	    		}
			}
		}

		/**
		 * Cancel SnapshotImageAsyncTask
		 */
		protected void onCancelled() {
			mCancelled = true;
		}
	}
}
