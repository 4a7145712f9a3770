package com.brataza.android.widget;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends ListActivity {
    // Activity members
    //
    String phase = "";
    
    BratazaApp appContext;
    
    int activeConversationNumberOfMessages;
    int lastItemNr;
    
    Map<String, Bitmap> messageImageMap = new HashMap<String, Bitmap>();
    
    Map<String, Bitmap> offlineImageMap = new HashMap<String, Bitmap>();

    public class MessagesAdapter extends SimpleAdapter {
    	public MessagesAdapter(Context context,
    			List<HashMap<String, String>> data, int resource, String[] from,
    			int[] to) {
    		super(context, data, resource, from, to);
    	}
        @Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		Log.d("Profiling", "MessagesAdapter getView");
    		
    		// Columns come from the SimpleAdapter binding, so every field below is read back from
    		// the row's hidden TextViews rather than from the data list; a field the binding
    		// leaves empty reads as "".
    		View row = super.getView(position, convertView, parent);
    		
    		LinearLayout message_layout = (LinearLayout)row.findViewById(R.id.message_layout);
    		TextView message_authorname_text = (TextView)row.findViewById(R.id.message_authorname_text);
    		TextView message_timestamp_text = (TextView)row.findViewById(R.id.message_timestamp_text);
    		LinearLayout message_recipientnames_layout = (LinearLayout)row.findViewById(R.id.message_recipientnames_layout);
    		TextView message_id_text = (TextView)row.findViewById(R.id.message_id_text);
    		TextView message_type_text = (TextView)row.findViewById(R.id.message_type_text);
    		TextView message_imageoriginalurl_text = (TextView)row.findViewById(R.id.message_imageoriginalurl_text);
    		TextView message_imageorientation_text = (TextView)row.findViewById(R.id.message_imageorientation_text);
    		TextView message_videourl_text = (TextView)row.findViewById(R.id.message_videourl_text);
    		TextView message_fileurl_text = (TextView)row.findViewById(R.id.message_fileurl_text);
    		TextView message_position_text = (TextView)row.findViewById(R.id.message_position_text);
    		TextView message_formid_text  = (TextView)row.findViewById(R.id.message_formid_text);
    		TextView message_formissubmitted_text = (TextView)row.findViewById(R.id.message_formissubmitted_text);
    		TextView message_formisanswered_text = (TextView)row.findViewById(R.id.message_formisanswered_text);
    		TextView message_formisfailedsubmit_text = (TextView)row.findViewById(R.id.message_formisfailedsubmit_text);
    		TextView message_offlineImageUrl_text = (TextView)row.findViewById(R.id.message_offlineimageurl_text);
    		
    		String messageType = message_type_text.getText().toString();
    		
    		String messageImageOriginalUrl = message_imageoriginalurl_text.getText().toString();
    		String messageImageOrientation = message_imageorientation_text.getText().toString();
    		String messageVideoUrl = message_videourl_text.getText().toString();
    		String messageFileUrl = message_fileurl_text.getText().toString();
    		String messagePosition = message_position_text.getText().toString();
    		String messageMessageId = message_id_text.getText().toString();
    		String messageFormId = message_formid_text.getText().toString();
    		// Boolean.valueOf gives true only for the text "true" in any case; empty or other text
    		// counts as false.
    		boolean messageFormIsSubmitted = Boolean.valueOf(message_formissubmitted_text.getText().toString());
    		boolean messageFormIsAnswered = Boolean.valueOf(message_formisanswered_text.getText().toString());
    		boolean messageFormIsFailedSubmit = Boolean.valueOf(message_formisfailedsubmit_text.getText().toString());
    		String offlineImageUrl = message_offlineImageUrl_text.getText().toString();

    		if (phase.equals("outbox")) {
    			message_recipientnames_layout.setVisibility(View.VISIBLE);
    		} else {
    			message_recipientnames_layout.setVisibility(View.GONE);
    		}
    		
    		if (messageType.equals("other")) {
        		message_layout.setBackgroundResource(R.drawable.background_beige);
    		} else if (messageType.equals("self")) {
    			message_authorname_text.setText(R.string.you);
				message_layout.setBackgroundResource(R.drawable.background_white);
    		} else if (messageType.equals("offline")) {
    			message_authorname_text.setText(R.string.you);
    			
    			String messageIsProcessing = null;
    			String messageFailed = null;
    			// One database query per offline row on each getView call, so scrolling re-queries
    			// for every visible offline message.
    			Cursor cursorOfflineMessages = appContext.dbAdapter.fetchPostOfflineMessages(messageMessageId);
    			// The cursor is closed and unmanaged right after its two columns are read, so the
    			// activity never keeps it across its lifecycle.
    			startManagingCursor(cursorOfflineMessages);
    			if (cursorOfflineMessages.getCount() != 0) {
    				cursorOfflineMessages.moveToPosition(0);
    				messageIsProcessing = cursorOfflineMessages.getString(cursorOfflineMessages.getColumnIndexOrThrow("isProcessing"));
    				messageFailed = cursorOfflineMessages.getString(cursorOfflineMessages.getColumnIndexOrThrow("failed"));
    			}
    			cursorOfflineMessages.close();
				stopManagingCursor(cursorOfflineMessages);
				
				// No matching row, or a null column, is shown as not yet sent. Processing is
				// checked before failed, so a row with both set to "1" shows as sending.
				if (messageIsProcessing == null || messageFailed == null) {
    				message_layout.setBackgroundResource(R.drawable.background_message_offline);
    				message_timestamp_text.setText(R.string.not_sent_yet);
				} else if (messageIsProcessing.equals("1")) {
    				message_layout.setBackgroundResource(R.drawable.background_message_offline);
    				message_timestamp_text.setText(R.string.sending);
				} else if (messageFailed.equals("1")) {
    				message_layout.setBackgroundResource(R.drawable.background_message_failed);
    				message_timestamp_text.setText(R.string.failed);
				} else {
    				message_layout.setBackgroundResource(R.drawable.background_message_offline);
    				message_timestamp_text.setText(R.string.not_sent_yet);
				}
    		}
    		
    		// Image / video / file
    		ImageView message_messageimage = (ImageView)row.findViewById(R.id.message_messageimage);
    		// Bitmaps from the message list are keyed by list position, e.g. "messageImage3" for
    		// row 3, so this map must be rebuilt whenever rows shift position. Offline rows fall
    		// back to a bitmap keyed by their local URL.
    		Bitmap messageImage = messageImageMap.get("messageImage" + Integer.toString(position));
    		if (messageImage == null) {
    			messageImage = offlineImageMap.get(offlineImageUrl);
    		}
    		// Rows are recycled, so each clickable icon first drops any listener left by an
    		// earlier row; offline rows then keep none.
    		message_messageimage.setOnClickListener(null);
    		if (messageImage != null) {
        		message_messageimage.setImageBitmap(messageImage);
            	message_messageimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        		message_messageimage.setVisibility(View.VISIBLE);
        		// Offline messages show the image but stay unclickable, because the tags read by
        		// the click listeners are set only for sent messages.
        		if (!messageType.equals("offline")) {
        			message_messageimage.setTag(R.id.messageImageOriginalUrl, messageImageOriginalUrl);
        			message_messageimage.setTag(R.id.messageImageOrientation, messageImageOrientation);
        			message_messageimage.setOnClickListener(messageImageListener);
        		}
    		} else if (messageVideoUrl.length() > 0) {
        		// Only one attachment icon is shown, in this priority: image, then video, then
        		// file.
        		message_messageimage.setImageDrawable(getResources().getDrawable(R.drawable.videofileicon));
        		message_messageimage.setVisibility(View.VISIBLE);
        		if (!messageType.equals("offline")) {
        			message_messageimage.setTag(R.id.messageVideoUrl, messageVideoUrl);
        			message_messageimage.setOnClickListener(messageVideoListener);
        		}
    		} else if (messageFileUrl.length() > 0) {
        		message_messageimage.setImageDrawable(getResources().getDrawable(R.drawable.fileicon));
        		message_messageimage.setVisibility(View.VISIBLE);
        		if (!messageType.equals("offline")) {
        			message_messageimage.setTag(R.id.messageFileUrl, messageFileUrl);
        			message_messageimage.setOnClickListener(messageFileListener);
        		}
    		} else {
    			message_messageimage.setImageDrawable(getResources().getDrawable(R.drawable.camera));
    			message_messageimage.setVisibility(View.GONE);
    		}
    		
    		// Position
    		ImageView message_positionimage = (ImageView)row.findViewById(R.id.message_positionimage);
    		message_positionimage.setOnClickListener(null);
    		// An empty position string means no position; any other text is passed as is to the
    		// map view.
    		if (!messagePosition.equals("")) {
    			message_positionimage.setImageDrawable(getResources().getDrawable(R.drawable.position_set));
    			message_positionimage.setVisibility(View.VISIBLE);
    			// The 5 dip left margin is added only when an attachment icon sits before this
    			// one. A recycled row that already got the margin keeps it, since it is never
    			// reset here.
    			if (messageImage != null || messageVideoUrl.length() > 0 || messageFileUrl.length() > 0) {
        			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
        					LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
        	    	marginParams.leftMargin = appContext.pxFromDip(5);
        	    	message_positionimage.setLayoutParams(marginParams);
    			}
        		if (!messageType.equals("offline")) {
        			message_positionimage.setTag(R.id.messagePosition, messagePosition);
        			message_positionimage.setOnClickListener(messagePositionListener);
        		}
    		} else {
    			message_positionimage.setImageDrawable(getResources().getDrawable(R.drawable.position));
    			message_positionimage.setVisibility(View.GONE);
    		}
    		
    		// Form
    		ImageView message_formimage = (ImageView)row.findViewById(R.id.message_formimage);
    		message_formimage.setOnClickListener(null);
    		if (!messageFormId.equals("")) {
    			// Submitted wins over failed, and failed wins over answered, when more than one
    			// flag is true.
    			if (messageFormIsSubmitted) {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form_submitted));
    			} else if (messageFormIsFailedSubmit) {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form_failed));
    			} else if (messageFormIsAnswered) {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form_check));
    			} else {
    				message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form));
    			}
    			message_formimage.setVisibility(View.VISIBLE);
    			// The form icon gets a gap when any icon (attachment or position) appears before
    			// it.
    			if (messageImage != null || messageVideoUrl.length() > 0 || messageFileUrl.length() > 0 || !messagePosition.equals("")) {
        			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(
        					LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
        	    	marginParams.leftMargin = appContext.pxFromDip(5);
        	    	message_formimage.setLayoutParams(marginParams);
    			}
        		if (!messageType.equals("offline")) {
        			message_formimage.setTag(R.id.messageMessageId, messageMessageId);
        			message_formimage.setTag(R.id.messageFormId, messageFormId);
        			message_formimage.setOnClickListener(messageFormListener);
        		}
    		} else {
    			message_formimage.setImageDrawable(getResources().getDrawable(R.drawable.form));
    			message_formimage.setVisibility(View.GONE);
    		}
			
    		// This touches the activity-wide "get older posts" header from inside a row bind, so
    		// its visibility follows whichever row was bound last. When every message is already
    		// loaded, neither branch runs and the header is left as it was.
    		if (appContext.isConnected()) {
	    		LinearLayout main_getolderposts_layout = (LinearLayout)findViewById(R.id.main_getolderposts_layout);
	    		
	    		// The header shows only when more messages exist than are loaded (lastItemNr + 1
	    		// being the loaded count) and the list is scrolled to its top two rows.
	    		if (activeConversationNumberOfMessages > lastItemNr + 1 && getListView().getFirstVisiblePosition() <= 1) {
	    			main_getolderposts_layout.setVisibility(View.VISIBLE);
	    		} else if (activeConversationNumberOfMessages > lastItemNr + 1) {
	    			main_getolderposts_layout.setVisibility(View.GONE);
	    		}
    		}
    		
    		Log.d("Profiling", "MessagesAdapter getView done");
    		
    		return row;
    	}
    }
    
    /**
     * Each listener reads the tags set for its icon in getView; such a listener is only attached
     * after those tags are written, so the tags are present on click.
     */
    private View.OnClickListener messageImageListener = new View.OnClickListener() {
        public void onClick(View v) {
            gotoViewImage(v.getTag(R.id.messageImageOriginalUrl).toString(), v.getTag(R.id.messageImageOrientation).toString(), true, true, false, false, false);
        }
    };
    
    private View.OnClickListener messageVideoListener = new View.OnClickListener() {
        public void onClick(View v) {
        	gotoViewVideo(v.getTag(R.id.messageVideoUrl).toString());
        }
    };
    
    private View.OnClickListener messageFileListener = new View.OnClickListener() {
        public void onClick(View v) {
        	gotoDownloadFile(v.getTag(R.id.messageFileUrl).toString());
        }
    };
    
    private View.OnClickListener messagePositionListener = new View.OnClickListener() {
        public void onClick(View v) {
        	gotoViewMap(v.getTag(R.id.messagePosition).toString());
        }
    };
    
    private View.OnClickListener messageFormListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The message id tag is also set on this view but only the form id is used here.
        	String formId = v.getTag(R.id.messageFormId).toString();
        	
        	gotoViewForm(formId);
        }
    };
}
