/*
 * Full-screen, zoomable viewer for one image attachment, or for a list of them. The image comes
 * from one of three sources, checked in the same order in onStart and exportCurrentImage. The
 * attachment manager's selection comes first, and is read only when the intent carries neither
 * extra. Next comes the intent's FilePathToImage, and last its attachmentId, which is shown
 * through the shared ImageLoader. With a non-empty list of selected attachments, horizontal flings
 * page through it and the title reads "n of m". The export action copies the current image into
 * the device's MediaStore, behind a storage-permission check on Android M and later.
 */
package com.renvorio.mdcoder.ui.screen;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.renvorio.mdchatter.inbox.AttachmentUtil;
import com.renvorio.mdchatter.inbox.ImageLoader;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.ortiz.touch.TouchImageView;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.Log;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImageAttachmentScreen extends RpcAwareScreen implements TouchImageView.TouchImageViewFlingGesture {

	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 176;
	public TouchImageView imageView = null;
	public Attachment attachment = null;
	public List<Attachment> attachments = null;
	public Long attachmentId = null;
	public String filePath = null;
	public int currentIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Set up activity to use selected attachments
		Bundle b = getIntent().getExtras();
		if(b.getString("attachmentId") != null)
			attachmentId = Long.decode(b.getString("attachmentId"));
		
		filePath = b.getString("FilePathToImage");
		// An empty path is turned into null so every later source check treats it as absent.
		if(filePath != null && StringUtil.isEmpty(filePath))
			filePath = null;
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.image_activity, null);
		
		if(attachmentId == null && filePath == null) {
			attachment = attachmentManager.getSelectedAttachment();
			attachments = attachmentManager.getSelectedAttachments();
			// The selection is cleared from the manager once read, so a later viewer does not
			// reuse it.
			attachmentManager.setSelectedAttachments(null);
		}
		
		imageView = (TouchImageView)view.findViewById(R.id.attachment_image_view);

		setTitle("Image Attachment");	
		setContentView(view);
		
		// Paging is enabled only for a non-empty list, so the swipe handlers that index into
		// attachments are reachable only then.
		if(attachments != null && !attachments.isEmpty()) {
			currentIndex = 0;
			imageView.setTouchImageViewFlingGesture(this);
			setTitle(Integer.toString(currentIndex + 1) + " of " + Integer.toString(attachments.size()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the system bar
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.menu_action_export, menu);
		return true;
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                	exportCurrentImage();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }
	
	public final void exportImage(String filePath){
		try{
			String path = filePath;
			
			// The file is inserted with a fixed title and the current date as its description; any
			// exception is logged and reported to the user.
			MediaStore.Images.Media.insertImage(getContentResolver(), path, "MD Coder Export", (new Date()).toString());
			this.showToast("Successfully exported image.");
		}catch(Exception e){
			Log.error(e.toString());
			this.displayInfo("Failed to export image.");
		}
	}
	
	public final void exportCurrentImage() {
		if(attachment != null) {
			String path = new File(AttachmentManager.getAttachmentFilePath(attachment)).getAbsolutePath();
			exportImage(path);
		}
		else if(filePath != null) {
			exportImage(filePath);
		}
		else {
			// A remote attachment can be exported only if the image loader's file cache already
			// holds it, which happens once the image has been displayed.
			com.meltenix.mdchatter.dao.model.Attachment attachment = new com.meltenix.mdchatter.dao.model.Attachment();
			attachment.setId(attachmentId);
			String path = AttachmentUtil.buildAttachmentImageUrl(attachment, false);
			File file = AppSingleton.getInstance().getImageLoader().getImageFromFileCache(path);
			if(file != null)
				exportImage(file.getAbsolutePath());
			else
				this.displayInfo("Image not downloaded yet.");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onClose();
				return true;

			case R.id.action_export_action:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					// When permission is missing, nothing is exported here. Export then happens
					// only through onRequestPermissionsResult, when a grant arrives under this
					// screen's request code.
					boolean hasPermission = (permissionUtil.hasPermissionToWriteStorage(this));
					if(!hasPermission) {
						return true;
					}
				}

				exportCurrentImage();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		// Releases the bitmap while the screen is hidden; onStart decodes it again.
		imageView.setImageBitmap(null);
	}
	 
	@Override
	public void onStart() {
		super.onStart();
		if(attachment != null){
			loadImage(AttachmentManager.getAttachmentFilePath(attachment));
		}
		else if (filePath != null)
			loadImage(filePath);
		else {
			com.meltenix.mdchatter.dao.model.Attachment attachment = new com.meltenix.mdchatter.dao.model.Attachment();
			attachment.setId(attachmentId);
			String path = AttachmentUtil.buildAttachmentImageUrl(attachment, false);
			AppSingleton.getInstance().getImageLoader().DisplayImage(path, imageView, null, ImageLoader.eImageType.FULL_IMAGE, false);
		}
	}

	public final void loadImage(String filePath){
		// A file that fails to decode gives a null bitmap, which blanks the view before the
		// message is shown.
		Bitmap bm = ImageLoader.decodeFile(new File(filePath), null);
		imageView.setImageBitmap(bm);
		if(bm==null)
			displayInfo("Unable to load the image at this time.");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	     switch (keyCode) {
	     case KeyEvent.KEYCODE_BACK:
	    	 onClose();
	    	 return true; 
	     }
	     return super.onKeyDown(keyCode, event); 
	}
	
	public void onClose() {
		finish();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings are ignored while zoomed, so panning a zoomed image never changes the page.
		if (!imageView.isNormalizedScale()) {
			return false;
		}
		float diffX = e2.getX() - e1.getX();
		float diffY = e2.getY() - e1.getY();
		// The swipe must be mostly horizontal, with both distance and speed over 100. For example,
		// diffX -150, diffY 20 and velocityX -300 is a left swipe to the next image.
		if (Math.abs(diffX) > Math.abs(diffY)) {
			if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
				if (diffX > 0)
					onSwipeRight();
				 else
					onSwipeLeft();

				return true;
			}
		}
		return false;
	}

	public void onSwipeLeft() {
		// At the last item a left swipe is ignored, so currentIndex stays within 0 to size-1;
		// onSwipeRight does the same at the first item.
		if((currentIndex + 1) < attachments.size()) {
			currentIndex++;
			attachment = attachments.get(currentIndex);
			setTitle(Integer.toString(currentIndex + 1) + " of " + Integer.toString(attachments.size()));
			loadImage(AttachmentManager.getAttachmentFilePath(attachment));
		}
	}
	
	public void onSwipeRight() {
		if((currentIndex - 1) >= 0) {
			currentIndex--;
			attachment = attachments.get(currentIndex);
			setTitle(Integer.toString(currentIndex + 1) + " of " + Integer.toString(attachments.size()));
			loadImage(AttachmentManager.getAttachmentFilePath(attachment));
		}
	}
	
	@Override
	public void rpcResultCallback(String requestTag,String response, RpcErrorStatus status, Map opts) {
		// On failure the status message is shown asynchronously.
		if (!status.isSuccess()) {
			displayAsyncMessage(status.getMessage());
			if(requestTag.equals("saveOrUpdatePatients")) {
			}
        } else {
			if(opts != null) {
				String result = (String) opts.get("ResultStatus");
				if (result.equals("S_OK")) {
					if(requestTag.equals("saveOrUpdatePatients")) {
					}
				}
			}
		}
	}

}
