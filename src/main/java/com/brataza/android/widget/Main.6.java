package com.brataza.android.widget;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.holoeverywhere.app.AlertDialog;

public class Main extends ListActivity {
  String TAG = "Main";

  BratazaApp appContext;
  Context thisContext;
  int lastItemNr;
  int nrOfMessageImages, nrOfInboxLogos;
  String qrMode;
  
  MessagesAdapter messagesAdapter;

  InboxesAdapter inboxesAdapter;
  String phase = "";
  Boolean updateNet;
  Boolean isPaused;

  ArrayList<String> messageImageUrls = new ArrayList<String>();
  Map<String, Bitmap> messageImageMap = new HashMap<String, Bitmap>();
  Map<String, Bitmap> offlineImageMap = new HashMap<String, Bitmap>();
  ArrayList<String> inboxLogoUrls = new ArrayList<String>();
  Map<String, Bitmap> inboxLogoMap = new HashMap<String, Bitmap>();

  int loadLevel = 0;

  public void getMessageImages(int nrImage) {
    for (int i = nrImage; i < messageImageUrls.size(); i++) {
      if (messageImageUrls.get(i) == null)
        continue;

      // First see if the image is not yet in the shown in list
      if (messageImageMap.get("messageImage" + i) == null) {
        getImage(Integer.toString(i), messageImageUrls.get(i), "messageImage");

        // A failed or async lookup leaves the key unset, so fall back to the offline bitmap. That
        // map is keyed by String while get(i) passes an Integer, so this lookup always yields null
        // and the entry is stored as null, which still counts toward messageImageMap.size().
        if (messageImageMap.get("messageImage" + i) == null)
          messageImageMap.put("messageImage" + i, offlineImageMap.get(i));
      } // No more images to retrieve in this phase, download in next phase
      // The break sits outside the if, so each call handles at most one non-null URL. Loading goes
      // on only through the chain addMessageImage or addImagePlaceholder calling back in with
      // position + 1.
      break;
    }
  }

  public void getInboxLogos(int nrLogo) {
    for (int i = nrLogo; i < inboxLogoUrls.size(); i++) {
      if (inboxLogoUrls.get(i) == null)
        continue;

      // Set the inboxLogo as inbox logo
      getImage(Integer.toString(i), inboxLogoUrls.get(i), "inboxLogo");
      // One logo per call; addInboxLogo or addImagePlaceholder continues the chain from the next
      // index.
      break;
    } // No more images to retrieve in this phase, download in next phase
  }

  public void getImage(String positionStr, String imageUrl, String imageType) {
    // Rejects URLs with no "/" or "." or whose last "/" comes after the last ".", so the
    // substrings below always have a valid range. These get a placeholder instead of a lookup.
    if (imageUrl.length() == 0 || imageUrl.lastIndexOf(".") == -1
        || imageUrl.lastIndexOf("/") == -1
        || imageUrl.lastIndexOf("/") > imageUrl.lastIndexOf(".")) {
      addImagePlaceholder(Integer.valueOf(positionStr), imageType);
      return;
    }

    String imageFileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl
        .lastIndexOf("."));
    String imageFileExt = imageUrl.substring(imageUrl.lastIndexOf(".") + 1, imageUrl
        .length()).toLowerCase(Locale.US);

    // Stays null if encoding fails, and the path would then hold the text "null".
    String urlEncodedImageFileName = null;
    try {
      urlEncodedImageFileName = URLEncoder.encode(imageFileName, "utf-8");
    } catch (UnsupportedEncodingException e) {
      if (BratazaApp.DEBUG)
        Log.v(TAG, "getImage, UnsupportedEncodingException: " + e);
    }
    String extStorageDirectory = Environment.getExternalStorageDirectory()
    .toString();
    // The cache file is stored under the app directory on external storage as the URL-encoded name
    // plus the lower-cased extension.
    String imageFilePath = extStorageDirectory + "/" + appContext.appDirectory + "/"
        + urlEncodedImageFileName + "." + imageFileExt;
    Uri imageUri = Uri.parse("file://" + imageFilePath);

    if (imageType.equals("messageImage")) {

      // First check for the local file
      Bitmap messageImage = appContext.getManageableBitmapFromUri(imageUri);
      if (messageImage != null) {
        messageImage = appContext.getImageFixedSize(messageImage, appContext
            .pxFromDip(appContext.imageThumbHeightMaxDip),
            appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
        addMessageImage(messageImage, Integer.valueOf(positionStr));
      } else {
        // If not in the cache and connected, get it to the cache (download)
        if (!appContext.isConnected() || (!phase.equals("net") && updateNet)) {
          addImagePlaceholder(Integer.valueOf(positionStr), imageType);
        } else {
          // The download runs asynchronously and the map is filled later, which is why
          // getMessageImages rechecks the map right after this call.
          new getDataImage(this).execute(
              new String[] { positionStr, imageUrl, imageType });
        }
      }
    } else if (imageType.equals("inboxLogo")) {
      // First check for the local file
      Bitmap inboxLogoImage = appContext.getManageableBitmapFromUri(imageUri);
      // If not in the cache and connected, get it to the cache (download)
      if (inboxLogoImage != null) {
        inboxLogoImage = appContext.getImageFixedSize(inboxLogoImage, appContext
            .pxFromDip(appContext.inboxLogoHeightMaxDip),
            appContext.pxFromDip(appContext.inboxLogoWidthMaxDip));
        addInboxLogo(inboxLogoImage, Integer.valueOf(positionStr));
      } else {
        // Logos, unlike message images, are downloaded only in the "net" phase whatever updateNet
        // says.
        if (!appContext.isConnected() || !phase.equals("net")) {
          addImagePlaceholder(Integer.valueOf(positionStr), imageType);
        } else {
          new getDataImage(this).execute(
              new String[] { positionStr, imageUrl, imageType });
        }
      }
    }
  }

  /**
   * Progress is measured by map size against nrOfMessageImages. Putting the same key twice does
   * not advance it, and once the count is reached loading ends with finishImageLoading.
   */
  public void addMessageImage(Bitmap Image, int position) {
    messageImageMap.put("messageImage" + position, Image);
    if (messageImageMap.size() < nrOfMessageImages) {
      // The next image is fetched only while loadLevel is 2 and the activity is not paused.
      // Otherwise the chain stops here until something calls getMessageImages again.
      if (loadLevel == 2 && !isPaused) {
          getMessageImages(position + 1);
      messagesAdapter.notifyDataSetChanged();
      }
    } else {
      finishImageLoading("messageImage");
    }
  }

  public void addInboxLogo(Bitmap Image, int position) {
    inboxLogoMap.put("inboxLogo" + position, Image);
    if (inboxLogoMap.size() < nrOfInboxLogos) {
      // Logos chain only at loadLevel 0 and while not paused.
      if (loadLevel == 0 && !isPaused) {
      getInboxLogos(position + 1);
      inboxesAdapter.notifyDataSetChanged();
      }
    } else {
      finishImageLoading("inboxLogo");
    }
  }

  /**
   * Counts as a loaded entry so the size-based completion check in the add methods can still be
   * reached when an image is missing or unusable.
   */
  public void addImagePlaceholder(int position, String imageType) {
    Bitmap placeHolderImage = BitmapFactory.decodeResource(getResources(),
        R.drawable.image_placeholder);
    // Without an adapter nothing is stored, and the chain stops for this type.
    if (imageType.equals("messageImage") && messagesAdapter != null) {
      placeHolderImage = appContext.getImageFixedSize(placeHolderImage, appContext
          .pxFromDip(appContext.imageThumbHeightMaxDip),
          appContext.pxFromDip(appContext.imageThumbWidthMaxDip));
      messageImageMap.put(imageType + position, placeHolderImage);
      // Unlike addMessageImage, this continues without checking loadLevel or isPaused.
      if (messageImageMap.size() < nrOfMessageImages) {
        getMessageImages(position + 1);
        messagesAdapter.notifyDataSetChanged();
      } else {
        finishImageLoading("messageImage");
      }
    } else if (imageType.equals("inboxLogo") && inboxesAdapter != null) {
      placeHolderImage = appContext.getImageFixedSize(placeHolderImage, appContext
          .pxFromDip(appContext.inboxLogoHeightMaxDip),
          appContext.pxFromDip(appContext.inboxLogoWidthMaxDip));
      inboxLogoMap.put(imageType + position, placeHolderImage);
      if (inboxLogoMap.size() < nrOfInboxLogos) {
        getInboxLogos(position + 1);
        inboxesAdapter.notifyDataSetChanged();
      } else {
        finishImageLoading("inboxLogo");
      }
    }
  }

  public void finishImageLoading(String imageType) {
    // Restores the list position saved in lastItemNr once all message images are in, because
    // notifyDataSetChanged rebuilds the rows.
    if (imageType.equals("messageImage") && messagesAdapter != null) {
      messagesAdapter.notifyDataSetChanged();
      setSelection(lastItemNr);
    } else if (imageType.equals("inboxLogo") && inboxesAdapter != null) {
      inboxesAdapter.notifyDataSetChanged();
    }
    // The spinner is hidden after either type finishes, even if the other type is still loading.
    ImageView spinner = ((ImageView) findViewById(R.id.main_spinner));
    spinner.setVisibility(View.INVISIBLE);
  }

  public void fileImageviewClick(View v) {
    DialogInterface.OnClickListener attachedImageClickListener =
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
              // After the attachment is cleared, the draft is saved so that the stored reply
              // matches the change.
              appContext.clearAttachedFile(thisContext, "reply");
              saveDraft();
              break;
          case DialogInterface.BUTTON_NEGATIVE:
              break;
        }
      }
      };

      AlertDialog.Builder builder =
        new AlertDialog.Builder(thisContext);
      builder.setMessage(R.string.removeattachedfile_confirm)
      .setPositiveButton(getString(R.string.yes), attachedImageClickListener)
      .setNegativeButton(getString(R.string.no), attachedImageClickListener).show();


  }

  public void positionImageviewClick(View v) {

    DialogInterface.OnClickListener attachedImageClickListener =
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            // Unlike the file case, no draft is saved here.
            appContext.clearAttachedPosition(thisContext, "reply");
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            break;
        }
      }
      };

      AlertDialog.Builder builder =
        new AlertDialog.Builder(thisContext);
      builder.setMessage(R.string.removeattachedposition_confirm)
      .setPositiveButton(getString(R.string.yes), attachedImageClickListener)
      .setNegativeButton(getString(R.string.no), attachedImageClickListener).show();


  }

  private Dialog createAttachmentTypeSelectionDialog(Resources res,
                                                     Context context) {
      // The order of these options must match the case indexes 0 to 4 in the click handler below.
      CharSequence[] attachmentTypeOptions = {
          String.format(res.getString(R.string.image)),
          String.format(res.getString(R.string.video)),
          String.format(res.getString(R.string.other)),
          String.format(res.getString(R.string.position)),
          String.format(res.getString(R.string.scan_qr_code)) };

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder
          .setTitle(
              String.format(res.getString(R.string.attachmenttype_prompt)))
          .setItems(attachmentTypeOptions,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    switch (which) {
                      case 0:
                          // The image option opens a second dialog to choose between gallery and
                          // camera.
                          Dialog imageSourceSelectionDialog =
                              createImageSourceSelectionDialog(
                                  getResources(), Main.this);
                          imageSourceSelectionDialog.show();
                          break;
                      case 1:
                          selectAttachedVideo();
                          break;
                      case 2:
                          selectAttachedFile();
                          break;
                      case 3:
                          selectAttachedPosition();
                          break;
                      case 4:
                          // qrMode marks the scan result as text input for whatever reads it after
                          // the scan.
                          qrMode = "textinput";
                          gotoScanBarcode();
                          break;
                      default:
                          Log.e(
                              TAG,
                              String.format(
                                  "Unexpected selection %d in AttachmentTypeSelectionDialog",
                                  which));
                    }
                  } catch (Exception e) {
                    Log
                        .e(
                            TAG,
                            "Unexpected exception in attachmentTypeSelectionDialog onClick "
                                + e);
                    e.printStackTrace();
                  }
                }
              });

      return builder.create();
  }

  private Dialog createImageSourceSelectionDialog(Resources res,
                                                  Context context) {
      // Index 0 is the gallery and index 1 is the camera, matching the checks in onClick.
      CharSequence[] imageSourceOptions = {
          String.format(res.getString(R.string.pickfromgallery)),
          String.format(res.getString(R.string.takephoto)) };

      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder
          .setTitle(
              String.format(getResources().getString(R.string.attachimage_prompt)))
          .setItems(imageSourceOptions,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    if (which == 0) {
                        selectAttachedImage();
                    } else if (which == 1) {
                        selectAttachedImageCamera();
                    }
                  } catch (Exception e) {
                    Log
                        .e(
                            TAG,
                            "Unexpected exception in ImageSourceSelectionDialog onClick "
                                + e);
                    e.printStackTrace();
                  }
                }
              });

      return builder.create();
  }

  // Adapter specifically for subclassing in order to access inbox_logoimage
  public class InboxesAdapter extends SimpleAdapter {
    public InboxesAdapter(Context context,
        List<HashMap<String, String>> data, int resource,
        String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Retrieve the default view from the schema
        View v = super.getView(position, convertView, parent);

        RelativeLayout inbox_description_text_layout = (RelativeLayout)v
            .findViewById(R.id.inbox_description_text_layout);
        TextView inbox_description_text = (TextView) v
            .findViewById(R.id.inbox_description_text);
        RelativeLayout inbox_unreaditems_text_layout = (RelativeLayout)v
            .findViewById(R.id.inbox_unreaditems_text_layout);
        TextView inbox_unreaditems_text = (TextView) v
            .findViewById(R.id.inbox_unreaditems_text);

        String description = inbox_description_text.getText().toString();
        String unreaditems = inbox_unreaditems_text.getText().toString();
        // These checks read the text that SimpleAdapter has already bound, so they must come after
        // super.getView. Rows are recycled, so both the visible and the gone branches are needed.
        if (!description.equals("")) {
          inbox_description_text_layout.setVisibility(View.VISIBLE);
        } else {
          inbox_description_text_layout.setVisibility(View.GONE);
        }
        if (!unreaditems.equals("0")) {
          inbox_unreaditems_text_layout.setVisibility(View.VISIBLE);
        } else {
          inbox_unreaditems_text_layout.setVisibility(View.GONE);
        }

        ImageView inbox_logoimage = (ImageView) v
            .findViewById(R.id.inbox_icon);
        RelativeLayout inbox_logoimage_layout = (RelativeLayout) v
        .findViewById(R.id.inbox_icon_layout);

        // The key uses the list position, so logo indexes must line up with row positions.
        Bitmap inbox_logoimageBitmap = inboxLogoMap.get("inboxLogo"
            + position);
        if (inbox_logoimageBitmap != null) {
          inbox_logoimage.setLayoutParams(new RelativeLayout.LayoutParams(appContext
              .pxFromDip(appContext.inboxLogoWidthMaxDip), appContext
              .pxFromDip(appContext.inboxLogoHeightMaxDip)));
          inbox_logoimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          inbox_logoimage.setImageBitmap(inbox_logoimageBitmap);
          inbox_logoimage_layout.setPadding(appContext.pxFromDip(5), appContext
              .pxFromDip(5), appContext.pxFromDip(5), appContext
              .pxFromDip(5));
        } else {
          // The layout is still set to the fixed logo size so rows keep their height while the
          // logo is missing. The bitmap is cleared so a recycled row does not show another inbox's
          // logo.
          inbox_logoimage.setLayoutParams(new RelativeLayout.LayoutParams(appContext
              .pxFromDip(appContext.inboxLogoWidthMaxDip), appContext
              .pxFromDip(appContext.inboxLogoHeightMaxDip)));
          inbox_logoimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
          inbox_logoimage.setImageBitmap(null);
        }
        return (v);
    }
  }

  public class FailedAdapter extends SimpleAdapter {
    public FailedAdapter(Context context,
        List<HashMap<String, String>> data, int resource,
        String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Retrieve the default view from the schema
        View v = super.getView(position, convertView, parent);

        return (v);
    }
  }

  public class ConversationsAdapter extends SimpleAdapter {
    public ConversationsAdapter(Context context,
                                List<HashMap<String, String>> data,
                                int resource,
                                String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Retrieve the default view from the schema
        View v = super.getView(position, convertView, parent);

        LinearLayout conversation_unread_bullet =
          (LinearLayout) v.findViewById(R.id.conversation_unread_bullet);
        TextView conversation_isread_text =
          (TextView) v.findViewById(R.id.conversation_isread_text);

        // Compares against the literal text "false" as bound from the data map. Any other value is
        // treated as read.
        String isread_text = conversation_isread_text.getText().toString();
        Log.d("Read", "isread_text " + isread_text);
        if (isread_text.equals("false")) {
          conversation_unread_bullet
            .setBackgroundResource(R.drawable.unread_bullet_filled);
          conversation_unread_bullet
            .setVisibility(View.VISIBLE);
        } else {
          conversation_unread_bullet
            .setBackgroundResource(R.drawable.unread_bullet);
          conversation_unread_bullet
            .setVisibility(View.INVISIBLE);
        }

        // While connected, each row bind hides the activity-level "older posts" layout and zeroes
        // the list margins. These are findViewById calls on the activity, not on the row.
        if (appContext.isConnected()) {
      LinearLayout main_getolderposts_layout =
          (LinearLayout) findViewById(R.id.main_getolderposts_layout);
      LinearLayout main_list_layout =
        (LinearLayout) findViewById(R.id.main_list_layout);
      LinearLayout.LayoutParams main_list_lp =
          new LinearLayout.LayoutParams(main_list_layout.getLayoutParams());
      main_getolderposts_layout.setVisibility(View.GONE);
      main_list_lp.setMargins(0, 0, 0, 0);
      main_list_layout.setLayoutParams(main_list_lp);
    }

        return (v);
    }
  }
}
