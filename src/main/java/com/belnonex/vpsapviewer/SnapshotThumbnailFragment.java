package com.belnonex.vpsapviewer;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belnonex.vpsapviewer.importer.SnapshotData;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gallery of snapshot thumbnails; tapping one moves the activity's pager to that page and redraws
 * the selection border.
 */
public class SnapshotThumbnailFragment extends Fragment {
	private static final String TAG = "SnapshotThumbnailFragment";

	private SnapshotActivity mActivity;

	/**
	 * Keyed by snapshot id, so a later load for the same id replaces the earlier task in the map
	 * without cancelling it.
	 */
	private HashMap<String, AsyncTask> mLoadImageTaskMap = new HashMap<String, AsyncTask>();

	private View mView = null;
	private Gallery mGallery = null;

	int currentPage;
	int totalPages;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // get the attached activity
        mActivity = (SnapshotActivity) getActivity();
	}
	
	/**
	 * onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.snapshot_thumbnail, container, false);
		return mView;
	}

	/**
	 * onActivityCreated
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // set adapter
		ArrayList<SnapshotData> snapshots = mActivity.getSnapshotList();
		ThumbnailAdapter adapter = new ThumbnailAdapter(mActivity, R.layout.snapshot_thumbnail_row, snapshots);
		
		// set gallery adapter
		mGallery = (Gallery) mView.findViewById(R.id.gallery);
		mGallery.setAdapter(adapter);
		
		// set listener
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Stored before the pager moves so the adapter draws the selected border on this
				// position when it rebinds.
				currentPage = position;
				mActivity.mViewPager.setCurrentItem(currentPage, false);
				updateSelection(position);
			}
		});
	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Adapter rows built after this point would hit a null map in getView, so the gallery must
		// not rebind after onDestroy. Loads still running are cancelled first.
		for (AsyncTask task : mLoadImageTaskMap.values()) {
			task.cancel(true);
		}
		mLoadImageTaskMap = null;
		mGallery = null;
		mView = null;
	}

	/**
	 * onConfigurationChanged
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

	    // Do nothing.
	}
	
	/**
	 * updateCurrentPage
	 * @param currentPage
	 */
	protected void updateCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		
		// Looked up again from mView, so this needs onCreateView to have run and must not be
		// called after onDestroy.
		mGallery = (Gallery) mView.findViewById(R.id.gallery);
		ThumbnailAdapter adapter = (ThumbnailAdapter) mGallery.getAdapter();
		adapter.notifyDataSetChanged();

		// Unlike updateSelection, this also scrolls the gallery to the page, for page changes that
		// come from the pager.
		mGallery.setSelection(currentPage);
	}

	/**
	 * Rebinds rows so only the border moves; the gallery is not scrolled because the tap already
	 * put it in place.
	 */
	protected void updateSelection(int currentPage) {
		this.currentPage = currentPage;	

		mGallery = (Gallery) mView.findViewById(R.id.gallery);
		ThumbnailAdapter adapter = (ThumbnailAdapter) mGallery.getAdapter();
		adapter.notifyDataSetChanged();
	}


	/*======================================*/
	/*           AsyncTask Class            */
	/*======================================*/
	/**
	 * SnapshotImageAsyncTask
	 *
	 */
	private class SnapshotImageAsyncTask extends AsyncTask<Void, Void, Message> {
		private SnapshotData snapshotData = null;
		private ImageView imageView = null;
		private ProgressBar progress = null;
		/**
		 * Set from onCancelled, which runs on the main thread after doInBackground; doInBackground
		 * itself checks isCancelled at a few points, so a cancel can still let a decode that has
		 * begun finish.
		 */
		private boolean mCancelled = false;

		private int width = 0;
		private int height = 0;
		
		/**
		 * Constructor
		 */
		public SnapshotImageAsyncTask(SnapshotData snapshotData, ImageView imageView, int width, int height, ProgressBar progress){
			this.snapshotData = snapshotData;
			this.imageView = imageView;
			this.width = width;
			this.height = height;
			this.progress = progress;
		}

		@Override
		protected void onPreExecute() {
			// Check current activity
			if (mActivity == null) return;
			// Check whether task is cancelled
			if (mCancelled) return;

			// Show ProgressBar
			progress.setVisibility(ProgressBar.VISIBLE);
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

	        HttpURLConnection con = null;
	        InputStream    is = null;
			try {
				URL url = new URL(snapshotData.url);

				// Check if image is in local or remote cloud
				if (url.getProtocol().equals("file")) {
					// Get File Path from URL
					String path = snapshotData.url.substring("file://".length());
					// Checked after building the path but before decoding, the slow step, so a
					// cancelled task skips it.
					if (isCancelled()) return null;

					// Decode image from path
					snapshotData.image = BitmapFactory.decodeFile(path);

					// Create Thumbnail Image
					if(snapshotData.image != null) {
						// Scaled to the size getView passes in, which keeps a 4:3 shape; for
						// example height 90 gives 120 by 90.
						snapshotData.thumbImage = Bitmap.createScaledBitmap(snapshotData.image, width, height, true);
					}
				} else {
					// Create HttpURLConnection Object
					con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("GET");
					
					// Connect now!!
					con.connect();
					// Any other status code leaves image and thumbImage as they were, and
					// onPostExecute then marks the snapshot Failed.
					if ( HttpURLConnection.HTTP_OK == con.getResponseCode()) {

						// Open InputStream
						is = con.getInputStream();
						if (isCancelled()) return null;
						// Decode image from InputStream
						snapshotData.image = BitmapFactory.decodeStream(is);

						// Create Thumbnail Image
						if(snapshotData.image != null) {
							snapshotData.thumbImage = Bitmap.createScaledBitmap(snapshotData.image, width, height, true);
						}
					}
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
			} finally {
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
			// Hide ProgressBar
			progress.setVisibility(ProgressBar.GONE);

			// Check current activity
			if (mActivity == null) return;

			// Check whether task is cancelled
			if (mCancelled) return;

			// Check ThumbImage
			if (imageView != null && snapshotData.thumbImage != null) {
				// A null Resources argument means the bitmap is drawn without density scaling.
				imageView.setImageDrawable(new BitmapDrawable(null, snapshotData.thumbImage));

				snapshotData.status = SnapshotData.SnapshotStatus.Loaded;
			} else {
				// Failed is not Loaded, so the next getView for this row starts a new load.
				snapshotData.status = SnapshotData.SnapshotStatus.Failed;
				snapshotData.thumbImage = null;
			}

			// Called even after the branch above tested imageView for null, so this line assumes
			// imageView is never null.
			imageView.setVisibility(View.VISIBLE);
		}

		/**
		 * Cancel SnapshotImageAsyncTask
		 */
		protected void onCancelled() {
			mCancelled = true;
		}
	}

	/**
	 * Builds each gallery row, starting a load whenever the snapshot has no loaded thumbnail yet.
	 */
	private class ThumbnailAdapter extends ArrayAdapter<SnapshotData> {
		private Context context;

		public ThumbnailAdapter(Context context, int resourceId,
				ArrayList<SnapshotData> items) {
			super(context, resourceId, items);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent){

			// A new row is always inflated
			LayoutInflater li = LayoutInflater.from(context);
			// convertView is ignored, so a tasks's ImageView belongs to the row it was created
			// with and never shows another item's image.
			View v = li.inflate(R.layout.snapshot_thumbnail_row, null);

			// Get SnapshotData
			SnapshotData snapshotData = this.getItem(position);

			// Get ImageView
			ImageView view = (ImageView) v.findViewById(R.id.thumbnail);
			view.setImageDrawable(null);
			view.setVisibility(View.GONE);

			// Get ProgressBar
			ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);

			int thumbHeigth = mActivity.getThumbnailHeight();
			// Width is four thirds of the height, for example 90 gives 120, with integer division
			// rounding down.
			int thumbWidth = thumbHeigth * 4 / 3;

			// Both conditions are checked because onPostExecute can leave a stale thumbImage only
			// with a Failed status, never a Loaded one.
			if (snapshotData.thumbImage == null || snapshotData.status != SnapshotData.SnapshotStatus.Loaded) {
				SnapshotImageAsyncTask imageTask = new SnapshotImageAsyncTask(snapshotData, view, thumbWidth, thumbHeigth, progress);
				imageTask.execute();

				// Add ImageTask to Map
				mLoadImageTaskMap.put(snapshotData.id, imageTask);
			} else {
				view.setImageDrawable(new BitmapDrawable(null, snapshotData.thumbImage));
				view.setVisibility(View.VISIBLE);
			}
			
			// create layout to wrap thumbnail
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbWidth, thumbHeigth);
			view.setLayoutParams(lp);

			// The row is 18 pixels wider than the image, which leaves spacing between thumbnails.
			Gallery.LayoutParams lp2 = new Gallery.LayoutParams(thumbWidth + 18, thumbHeigth);
			v.setLayoutParams(lp2);

			view.setBackgroundResource(R.drawable.snapshot_thumbnail_image_border_unselect);

			// While totalPages is 0 every thumbnail is hidden but still takes its space, and no
			// row gets the selected border.
			if (totalPages == 0) {
				view.setVisibility(View.INVISIBLE);
			} else if (currentPage == position) {
				view.setBackgroundResource(R.drawable.snapshot_thumbnail_image_border_selected);
			}
			
			// Runs on every bind, passing the task map so the activity can work with running
			// loads.
			mActivity.removeSnapshot(position, mLoadImageTaskMap);

			return v;
		}
	}
}
