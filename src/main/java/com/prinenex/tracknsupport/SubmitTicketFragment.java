/*
 * Builds the support-ticket form: a ticket-type spinner, an order number field with barcode scan
 * and order lookup, up to three fixed photo slots, and a pager of extra photo attachments. It then
 * sends either a new ticket or a reply. Photos arrive through onActivityResult. A fixed slot keeps
 * its file path in that ImageView's tag, while extra photos go into the parallel lists
 * photoBitmaps and attachmentPaths; pendingPhotoView marks which slot a pending request feeds.
 * SendTicketTask runs off the UI thread and calls sendNewTicket or sendTicketReply, which
 * Base64-encode each stored path through encodeAttachment, post JSON and leave resultMessage for
 * the result dialog. Order lookup is a two-pass cycle between lookupOrders and OrderLookupTask
 * that caches the server's list in orders.
 */
package com.prinenex.tracknsupport;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.store.LightboxActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.DismissDialogListener;
import unnamed.PrineNexApi;
import unnamed.MessageBuilder;
import unnamed.NewTicketErrorListener;
import unnamed.OrderLookupErrorListener;
import unnamed.OrderSelectListener;
import unnamed.SendResultListener;

public class SubmitTicketFragment extends Fragment {

    /**
     * Request codes this fragment passes to startActivityForResult; onActivityResult tells results
     * apart by them.
     */
    private static final int ATTACH_FROM_CAMERA = 37;
    private static final int ATTACH_FROM_GALLERY = 39;
    private static final int REMOVE_ATTACHMENT = 320;
    /**
     * Limit on attachmentPaths, checked before the camera or gallery is opened; photos in the
     * three fixed slots do not count toward it.
     */
    private static final int maxPhotosPerTicket = 5;

    /**
     * Request codes for requestPermissions, matched again in onRequestPermissionsResult.
     */
    private final static int CAMERA_PERMISSION_REQUEST = 10;
    private final static int STORAGE_PERMISSION_REQUEST = 11;

    public ImageView photo1View, photo2View, photo3View;
    public TextView photo1Description, photo2Description, photo3Description;
    public LinearLayout mandatoryPhotosLayout;
    public ImageButton scanButton, lookupButton;
    public TextView orderNumberField, messageField;
    public ViewPager attachmentPager;
    public Spinner ticketTypeSpinner;
    /**
     * attachmentPaths and photoBitmaps are parallel: index i of each holds the file path and the
     * small preview of the same pager attachment, so every add or remove must touch both at the
     * same index.
     */
    public ArrayList<String> attachmentPaths;
    public List<Bitmap> photoBitmaps;
    public SubmitTicket activity;
    /**
     * cameraImagePath is the file the camera app was told to write to, read back when the camera
     * returns without data; resultMessage carries the server's or the error's text to the result
     * dialog.
     */
    public String orderNumber, formCode, ticketNumber, resultMessage, cameraImagePath;
    public AttachmentPagerAdapter attachmentAdapter;
    /**
     * Fixed-slot view targeted by the photo request in flight, or null when the photo goes to the
     * pager; the slot dialogs set it and results clear it.
     */
    public ImageView pendingPhotoView;
    /**
     * Orders from the last lookup: null means no lookup has finished yet, and an empty array means
     * none were found.
     */
    public JSONArray orders;
    public Uri cameraImageUri;
    public TicketTypeAdapter ticketTypeAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result for request 300 closes the whole activity.
        if (requestCode == 300) {
            if (resultCode != Activity.RESULT_OK) {
                activity.finish();
            }
        } else if (requestCode == REMOVE_ATTACHMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The lightbox returns the index of the attachment to drop in the ID extra; an
                // index at or beyond the list size is ignored.
                int val = data.getIntExtra("ID", -1);

                if (val < photoBitmaps.size()) {
                    photoBitmaps.remove(val);
                    attachmentPaths.remove(val);

                    Snackbar.make(getActivity().findViewById(R.id.coordinatorLayout), getString(R.string.attachment_removed), Snackbar.LENGTH_SHORT).show();

                    refreshAttachmentViews();
                }
            }
        }

        // A cancelled request of any kind ends here and clears pendingPhotoView, so a later photo
        // does not land in a stale slot.
        if (resultCode == Activity.RESULT_CANCELED) {
            pendingPhotoView = null;
            return;
        }

        // Only camera, gallery and the scan request (90, sent by scanButton) go further; 300 and
        // REMOVE_ATTACHMENT stop here after being handled above.
        if (requestCode != ATTACH_FROM_CAMERA && requestCode != ATTACH_FROM_GALLERY && requestCode != 90) {
            return;
        } else if (requestCode == 90) {
            if (resultCode == Activity.RESULT_OK) {
                if (orderNumberField != null) {
                    orderNumberField.setText(data.getStringExtra("SCAN_RESULT"));
                }
            }
            return;
        } else if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // realPath ends up as a local file path for the chosen image, or stays null when none
        // could be found.
        String realPath = null;

        if (requestCode == ATTACH_FROM_GALLERY) {
            Uri selectedImageUri = data.getData();

            // Asks the media provider for the DATA column, the file path behind the picked content
            // URI.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = activity.getContentResolver().query(selectedImageUri, projection, null, null, null);

            if (cursor == null) {
                MessageBuilder.show(this, R.string.tns_cloud_uri_access_failed, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
                return;
            }

            cursor.moveToFirst();

            int column_index = cursor.getColumnIndex(projection[0]);
            realPath = cursor.getString(column_index);
            cursor.close();
        } else if (requestCode == ATTACH_FROM_CAMERA) {

            // Camera results come in three shapes, tried in order: a content URI in data, a
            // thumbnail Bitmap in the data extra, or nothing, in which case the full image is read
            // from cameraImagePath.
            if (data != null && data.getData() != null) {
                Uri selectedImageUri = data.getData();

                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = activity.getContentResolver().query(selectedImageUri, projection, null, null, null);

                if (cursor == null) {
                    Toast.makeText(activity, getString(R.string.tns_cloud_uri_access_failed), Toast.LENGTH_LONG).show();
                    return;
                }

                cursor.moveToFirst();

                int column_index = cursor.getColumnIndex(projection[0]);
                String id = cursor.getString(column_index);
                cursor.close();

                // When the photo is meant for the pager, a path that is already attached is
                // skipped so the same file is not added twice.
                if (pendingPhotoView == null && attachmentPaths != null && attachmentPaths.contains(id)) {
                    return;
                }

                // With no DATA path, the URI string itself is used; otherwise only names ending in
                // jpg, jpeg, png or gif, in any case, are accepted, and anything else is refused
                // with a message.
                if (id == null) {
                    realPath = data.getDataString();
                } else if (id.toLowerCase(Locale.US).endsWith(".jpg") || id.toLowerCase(Locale.US).endsWith(".png") || id.toLowerCase(Locale.US).endsWith(".jpeg") || id.toLowerCase(Locale.US).endsWith(".gif")) {
                    realPath = id;
                } else {
                    MessageBuilder.show(this, R.string.only_image_formats_allowed, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
                    pendingPhotoView = null;
                    return;
                }

            } else if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {

                // The thumbnail is written as a timestamped PNG in the cache dir so it has a file
                // path like every other attachment; PNG is lossless, so the quality value 90 is
                // ignored.
                Bitmap bmp = (Bitmap) data.getExtras().get("data");

                if (bmp != null) {
                    try {
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                        String path = activity.getCacheDir() + "/shop-attachment-" + timeStamp + ".png";
                        FileOutputStream out = new FileOutputStream(path);
                        bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();

                        realPath = path;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.wtf("CAMERA", "data.getExtras().get(\"data\") IS NULL");
                }
            } else if (!new File(cameraImagePath).exists()) {
                return; // No photo taken
            } else {
                // cameraImagePath is cleared once used, so a later result cannot pick up the same
                // file again.
                realPath = cameraImagePath;
                cameraImagePath = null;
            }
        }

        if (realPath == null) {
            MessageBuilder.show(this, R.string.tns_cloud_uri_access_failed, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
            return;
        }

        File attachmentFile = new File(realPath);

        FileInputStream inputStream;

        try {
            inputStream = new FileInputStream(attachmentFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MessageBuilder.show(this, R.string.tns_cloud_uri_access_failed, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
            return;
        }

        // Only a small preview is decoded here, requested from AppHelper at 160 by 160; the full
        // image is read from realPath again when the ticket is sent.
        Bitmap bitmap = AppHelper.decodeSampledBitmap(inputStream, 160, 160);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            MessageBuilder.show(this, R.string.tns_cloud_uri_access_failed, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
            return;
        }

        // A fixed slot keeps the path in its view tag, which sendNewTicket reads. Otherwise the
        // preview and the path are appended together so the two lists keep matching indexes.
        if (pendingPhotoView != null) {
            pendingPhotoView.setImageBitmap(bitmap);
            pendingPhotoView.setTag(realPath);
        } else {
            // The lists are recreated if null so a result arriving while they are unset still has
            // somewhere to go.
            if (photoBitmaps == null)
                photoBitmaps = new ArrayList<>();

            if (attachmentPaths == null)
                attachmentPaths = new ArrayList<>();

            photoBitmaps.add(bitmap);
            attachmentPaths.add(realPath);
            refreshAttachmentViews();
        }

        pendingPhotoView = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the attachment lists, pendingPhotoView and cameraImagePath
        // across configuration changes while the camera or gallery is in front.
        setRetainInstance(true);

        activity = (SubmitTicket) getActivity();
        pendingPhotoView = null;
        // Ticket number, order number and ticket type come from the hosting SubmitTicket activity.
        // A null ticket number becomes empty, so the ten-character checks later treat the form as
        // a new ticket.
        ticketNumber = activity.ticketNumber;

        if (ticketNumber == null)
            ticketNumber = "";

        orderNumber = activity.orderNumber;
        formCode = activity.ticketType;

        photoBitmaps = new ArrayList<>();
        attachmentPaths = new ArrayList<>();
        // The adapter must exist before onCreateView, which searches it for formCode and hands it
        // to the spinner.
        ticketTypeAdapter = new TicketTypeAdapter();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_submit_ticket, container, false);

        // activity is read again because a retained fragment can be attached to a newly created
        // activity.
        activity = (SubmitTicket) getActivity();
        photo1Description = rootView.findViewById(R.id.submitticket_mandatoryphoto1_desc);
        photo2Description = rootView.findViewById(R.id.submitticket_mandatoryphoto2_desc);
        photo3Description = rootView.findViewById(R.id.submitticket_mandatoryphoto3_desc);
        photo1View = rootView.findViewById(R.id.submitticket_mandatoryphoto1);
        photo2View = rootView.findViewById(R.id.submitticket_mandatoryphoto2);
        photo3View = rootView.findViewById(R.id.submitticket_mandatoryphoto3);
        mandatoryPhotosLayout = rootView.findViewById(R.id.submitticket_mandatoryphotos);
        scanButton = rootView.findViewById(R.id.submitticket_scanBarcode);
        lookupButton = rootView.findViewById(R.id.submitticket_lookupOrderNumber);
        orderNumberField = rootView.findViewById(R.id.submitticket_orderNumber);
        messageField = rootView.findViewById(R.id.submitticket_message);
        attachmentPager = rootView.findViewById(R.id.submitticket_attachments);
        ticketTypeSpinner = rootView.findViewById(R.id.submitticket_tickettype);

        // The same three choices serve every fixed slot: position 0 is the camera, 1 the gallery,
        // and 2 clears the slot.
        final CharSequence[] options = new CharSequence[]{getString(R.string.tns_take_new_photo), getString(R.string.tns_select_photo_from_gallery), getString(R.string.tns_remove_this_photo)};

        photo1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPos) {
                        // pendingPhotoView is set before the request starts so onActivityResult
                        // puts the photo into this slot rather than the pager. Clearing removes
                        // the tag, which is what keeps the photo out of sendNewTicket, and
                        // restores the camera icon.
                        pendingPhotoView = photo1View;
                        if (itemPos == 0) {
                            onAttachmentOptionSelected(R.id.menu_submit_ticket_Camera);
                        } else if (itemPos == 1) {
                            onAttachmentOptionSelected(R.id.menu_submit_ticket_Gallery);
                        } else if (pendingPhotoView.getTag() != null) {
                            pendingPhotoView.setTag(null);
                            pendingPhotoView.setImageResource(android.R.drawable.ic_menu_camera);
                        }
                    }
                });
                builder.create().show();
            }
        });

        photo2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPos) {
                        // Same handling as the first slot, aimed at photo2View.
                        pendingPhotoView = photo2View;
                        if (itemPos == 0) {
                            onAttachmentOptionSelected(R.id.menu_submit_ticket_Camera);
                        } else if (itemPos == 1) {
                            onAttachmentOptionSelected(R.id.menu_submit_ticket_Gallery);
                        } else if (pendingPhotoView.getTag() != null) {
                            pendingPhotoView.setTag(null);
                            pendingPhotoView.setImageResource(android.R.drawable.ic_menu_camera);
                        }
                    }
                });
                builder.create().show();
            }
        });

        photo3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemPos) {
                        // Same handling as the first slot, aimed at photo3View.
                        pendingPhotoView = photo3View;
                        if (itemPos == 0) {
                            onAttachmentOptionSelected(R.id.menu_submit_ticket_Camera);
                        } else if (itemPos == 1) {
                            onAttachmentOptionSelected(R.id.menu_submit_ticket_Gallery);
                        } else if (pendingPhotoView.getTag() != null) {
                            pendingPhotoView.setTag(null);
                            pendingPhotoView.setImageResource(android.R.drawable.ic_menu_camera);
                        }
                    }
                });
                builder.create().show();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The scanner is addressed by package, so startActivityForResult throws when
                    // that app is missing and the catch offers its store page instead. A scan
                    // result comes back under request 90 and fills orderNumberField.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setPackage("com.google.zxing.client.android");
                    startActivityForResult(intent, 90);
                } catch (Exception e) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setMessage(getString(R.string.install_barcode_apk))
                            .setPositiveButton(getString(R.string.open_play_store), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(marketIntent);
                                    dialog.dismiss();

                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialogBuilder.create().show();
                }
            }
        });

        lookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches orders from the server; later taps reuse the cached list.
                lookupOrders();
            }
        });

        // A ten-character ticket number marks reply mode: the title shows the number and the
        // ticket type options are hidden.
        if (ticketNumber != null && ticketNumber.length() == 10) {
            activity.setTitle(getString(R.string.tns_reply_x, ticketNumber));
            rootView.findViewById(R.id.submitticket_ticketoptions).setVisibility(View.GONE);
        } else {
            activity.setTitle(getString(R.string.tns_new_ticket));
        }

        // Only a ten-character order number is prefilled, and focus then moves to the message
        // field.
        if (orderNumber != null && orderNumber.length() == 10) {
            orderNumberField.setText(orderNumber);
            messageField.requestFocus();
        }

        ticketTypeSpinner.setAdapter(ticketTypeAdapter);

        // Preselects the spinner entry whose code equals formCode. Codes are four characters, so
        // shorter values are skipped, and an unknown code leaves the first entry selected.
        if (formCode != null && formCode.length() >= 4) {
            for (int i = 0; i < ticketTypeAdapter.ticketTypes.size(); i++) {
                if (ticketTypeAdapter.ticketTypes.get(i)[0].equals(formCode)) {
                    ticketTypeSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Each selection rebuilds the form and, when the type has a non-empty hint, puts it in the
        // message field; for example, picking WRNG shows the Describe_the_problem text.
        ticketTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                refreshFormFields();

                if (ticketTypeAdapter.ticketTypes.get(pos)[2].length() > 0) {
                    messageField.setHint(ticketTypeAdapter.ticketTypes.get(pos)[2]);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Lays out the fields for the current selection before the view is returned.
        refreshFormFields();
        return rootView;
    }

    /**
     * Starts a camera or gallery request after checking the matching runtime permission. When the
     * permission is missing, it is requested and the flow resumes in onRequestPermissionsResult.
     */
    public void onAttachmentOptionSelected(int menuItemId) {
        switch (menuItemId) {
            case R.id.menu_submit_ticket_Camera:
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // The rationale message appears only when the system reports one is due, and
                    // the permission request follows either way.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        MessageBuilder.show(this, R.string.camera_permission_required_to_attached_photos, getActivity().findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_LONG);
                    }

                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                } else {
                    launchCamera(activity);
                }
                break;
            case R.id.menu_submit_ticket_Gallery:
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        MessageBuilder.show(this, R.string.storage_permission_required_to_attach_photo, getActivity().findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_LONG);
                    }

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
                } else if (attachmentPaths.size() >= maxPhotosPerTicket) {
                    MessageBuilder.show(this, R.string.tns_max_photo_limit_per_ticket, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
                } else {
                    // ACTION_PICK on the external images table returns a content URI, which
                    // onActivityResult resolves to a file path.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(photoPickerIntent, ATTACH_FROM_GALLERY);
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A camera grant goes straight to launchCamera. A storage grant re-enters
        // onAttachmentOptionSelected so the limit check still runs. An empty grantResults counts
        // as a denial.
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    launchCamera(getActivity());
                else
                    MessageBuilder.show(this, R.string.camera_permission_denied, getActivity().findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
                break;

            case STORAGE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onAttachmentOptionSelected(R.id.menu_submit_ticket_Gallery);
                else
                    MessageBuilder.show(this, R.string.storage_permission_denied, getActivity().findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Shows or hides the order number controls and the fixed photo slots to fit reply mode and the
     * selected ticket type.
     */
    public final void refreshFormFields() {
        if (ticketNumber != null && ticketNumber.length() == 10) {
            orderNumberField.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            lookupButton.setVisibility(View.GONE);
            mandatoryPhotosLayout.setVisibility(View.GONE);
        }

        // Ticket types that take no order number; for these the order field, scan, lookup and
        // photo slots are all hidden.
        ArrayList<String> typesWithoutOrderNumbers = new ArrayList<String>();
        typesWithoutOrderNumbers.add("LEGL");
        typesWithoutOrderNumbers.add("ACCT");
        typesWithoutOrderNumbers.add("VOLM");
        typesWithoutOrderNumbers.add("GNRL");
        typesWithoutOrderNumbers.add("RQST");

        // Reads the code of the spinner's selected entry, so the spinner must already have its
        // adapter.
        String formCode = ticketTypeAdapter.ticketTypes.get(ticketTypeSpinner.getSelectedItemPosition())[0];

        if (typesWithoutOrderNumbers.contains(formCode)) {
            orderNumberField.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            lookupButton.setVisibility(View.GONE);
            mandatoryPhotosLayout.setVisibility(View.GONE);
        } else {
            orderNumberField.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
            lookupButton.setVisibility(View.VISIBLE);
            mandatoryPhotosLayout.setVisibility(View.VISIBLE);
            // Every slot is made visible first, and then the switch hides those a type doesn't
            // use: SHRT keeps three, WRNG two, DFTV and RTRN one, while CHCK, CNCL, CHNG and TRCK
            // fall to the default and hide the whole photo block.
            photo1View.setVisibility(View.VISIBLE);
            photo2View.setVisibility(View.VISIBLE);
            photo3View.setVisibility(View.VISIBLE);
            photo1Description.setVisibility(View.VISIBLE);
            photo2Description.setVisibility(View.VISIBLE);
            photo3Description.setVisibility(View.VISIBLE);


            switch (formCode) {
                case "SHRT":
                    photo1Description.setText(getString(R.string.tns_image_one_package_front));
                    photo2Description.setText(getString(R.string.tns_image_two_package_back));
                    photo3Description.setText(getString(R.string.tns_image_three_inside));
                    break;

                case "WRNG":
                    photo1Description.setText(getString(R.string.tns_image_one_wrong_item));
                    photo2Description.setText(getString(R.string.tns_image_two_inside));
                    photo3Description.setVisibility(View.GONE);
                    photo3View.setVisibility(View.GONE);
                    break;

                case "DFTV":
                    photo1Description.setText(getString(R.string.tns_image_showing_defect));
                    photo2Description.setVisibility(View.GONE);
                    photo3Description.setVisibility(View.GONE);
                    photo2View.setVisibility(View.GONE);
                    photo3View.setVisibility(View.GONE);
                    break;

                case "RTRN":
                    photo1Description.setText(getString(R.string.tns_image_showing_dissatisfaction));
                    photo2Description.setVisibility(View.GONE);
                    photo3Description.setVisibility(View.GONE);
                    photo2View.setVisibility(View.GONE);
                    photo3View.setVisibility(View.GONE);
                    break;

                default:
                    mandatoryPhotosLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Opens the camera app with EXTRA_OUTPUT pointing at a new timestamped PNG file, after
     * checking that a camera exists and the attachment limit is not reached.
     */
    public final void launchCamera(Activity activity) {
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            MessageBuilder.show(this, R.string.tns_no_camera_available, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
        } else if (attachmentPaths.size() >= maxPhotosPerTicket) {
            MessageBuilder.show(this, R.string.tns_max_photo_limit_per_ticket, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

            File cameraImageFile;

            // External cache is preferred; internal cache is used when getExternalCacheDir returns
            // null because external storage is unavailable.
            if (activity.getExternalCacheDir() != null) {
                cameraImageFile = new File(activity.getExternalCacheDir(), MessageBuilder.buildFileName("shop-attachment-", timeStamp, ".png"));
            } else {
                cameraImageFile = new File(activity.getCacheDir(), MessageBuilder.buildFileName("shop-attachment-", timeStamp, ".png"));

            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The path is kept so onActivityResult can read the full image when the camera returns
            // no data.
            cameraImagePath = cameraImageFile.getPath();
            cameraImageUri = Uri.fromFile(new File(cameraImagePath));
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            activity.startActivityForResult(cameraIntent, ATTACH_FROM_CAMERA);
        }
    }

    /**
     * Creates the pager adapter on first use and afterwards only notifies it. Because
     * getItemPosition returns POSITION_NONE, each notify rebuilds every page, so the positions
     * captured by page listeners are renewed. The pager is hidden while there are no attachments.
     */
    public final void refreshAttachmentViews() {
        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachmentPagerAdapter();
            attachmentPager.setAdapter(attachmentAdapter);
        } else {
            attachmentAdapter.notifyDataSetChanged();
        }

        if (photoBitmaps.size() > 0)
            attachmentPager.setVisibility(View.VISIBLE);
        else
            attachmentPager.setVisibility(View.GONE);
    }

    /**
     * Sends the ticket off the UI thread behind a non-cancelable progress dialog, then shows the
     * outcome in a dialog whose button is handled by SendResultListener with the result.
     */
    public class SendTicketTask extends AsyncTask<Void, Integer, Boolean> {
        public ProgressDialog progressDialog;
        public final SubmitTicketFragment fragment = SubmitTicketFragment.this;

        public Boolean doInBackground(Void... arg0) {
            try {
                // Reply mode is chosen by the same ten-character ticket number test used
                // elsewhere; any exception becomes a failure whose message is shown to the user.
                if (ticketNumber != null && ticketNumber.length() == 10)
                    return sendTicketReply();
                else
                    return sendNewTicket();
            } catch (Exception e) {
                resultMessage = e.getMessage();
                e.printStackTrace();
                return false;
            }
        }

        public void onPreExecute() {
            progressDialog = ProgressDialog.show(activity, getString(R.string.sending), getString(R.string.tns_sending_may_take_a_moment), true);
            progressDialog.setCancelable(false);
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (!result && resultMessage != null) { }

            progressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // On success, a reply shows a fixed text and a new ticket shows resultMessage, the
            // server's message, inside the created text; on failure, resultMessage is shown as is.
            builder.setTitle(result ? "Message Sent" : "Send Error").setCancelable(false).setMessage(result ? (ticketNumber.length() == 10 ? getString(R.string.tns_ticket_reply_sent) : getString(R.string.tns_ticket_created_x, resultMessage)) : resultMessage).setPositiveButton(getString(R.string.close), new SendResultListener(this, result));

            // Showing is wrapped so that a failure to display, for example because the window has
            // closed, is ignored.
            try {
                builder.create().show();
            } catch (Exception e) { }
        }
    }

    /**
     * Turns one image file into Base64 JPEG text for upload, asking AppHelper for about 1000 by
     * 1000 pixels and compressing at quality 70. An empty name, a missing file, an undecodable
     * image or an exception each yield an empty string instead of an exception, so callers still
     * add an entry and it stays paired with its file name.
     */
    public final String encodeAttachment(String filename) {
        if (filename == null || filename.length() == 0) {
            return "";
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            final long baseMemSize = 536870912L; // 512MB

            if (memoryInfo.totalMem <= baseMemSize)
                options.inSampleSize = 4; // Scale down by 4x
            else
                options.inSampleSize = 2; // Scale down by 2x

            File attachmentFile = new File(filename);

            if (!attachmentFile.exists()) {
                Snackbar.make(activity.findViewById(R.id.coordinatorLayout), getString(R.string.tns_attachment_inaccessible), Snackbar.LENGTH_SHORT).show();
                return "";
            }

            FileInputStream inputStream = new FileInputStream(attachmentFile);
            Bitmap bitmap = AppHelper.decodeSampledBitmap(inputStream, 1000, 1000);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] retVal = stream.toByteArray();
                stream.close();
                inputStream.close();
                // Base64.DEFAULT breaks the text into lines of 76 characters and ends it with a
                // newline.
                return Base64.encodeToString(retVal, Base64.DEFAULT);
            } else {
                inputStream.close();
                Snackbar.make(activity.findViewById(R.id.coordinatorLayout), getString(R.string.tns_attachment_inaccessible), Snackbar.LENGTH_SHORT).show();
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageBuilder.show(this, R.string.tns_attachment_inaccessible, activity.findViewById(R.id.coordinatorLayout), Snackbar.LENGTH_SHORT);
            return "";
        }
    }

    /**
     * Uses the last path segment as the upload name, so /data/cache/photo.png gives photo.png;
     * Uri.parse also handles plain file paths this way.
     */
    public final String getAttachmentFileName(String filename) {
        Uri uri = Uri.parse(filename);

        return uri.getLastPathSegment();
    }

    /**
     * Runs in two passes. With orders still null, it starts OrderLookupTask, whose onPostExecute
     * calls back here. With orders set, it shows them in a picker, so later taps reuse the cached
     * list without a new request.
     */
    public void lookupOrders() {
        if (orders == null) {
            String formCode = ticketTypeAdapter.ticketTypes.get(ticketTypeSpinner.getSelectedItemPosition())[0];

            // Types CHCK, CNCL, CHNG and TRCK ask the server for outstanding orders only; every
            // other type asks for all of them.
            boolean outstandingOnly = formCode.equals("CHCK") || formCode.equals("CNCL") || formCode.equals("CHNG") || formCode.equals("TRCK");

            new OrderLookupTask(outstandingOnly).execute();
        } else {
            if (orders.length() == 0) {
                View coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);
                MessageBuilder.show(this, R.string.no_order_found, coordinatorLayout, Snackbar.LENGTH_LONG);
                return;
            }

            List<String> arrayList = new ArrayList<String>();

            for (int i = 0; i < orders.length(); i++) {
                try {
                    // Each order contributes its ON field; an entry that fails to parse is
                    // skipped, so the picker can list fewer entries than orders holds.
                    arrayList.add(orders.getJSONObject(i).getString("ON"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            final String[] orderNumbers = (String[]) arrayList.toArray(new String[arrayList.size()]);

            ArrayAdapter dataAdapter = new ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, orderNumbers);

            // OrderSelectListener receives the same array so the tapped index maps to its order
            // number.
            AlertDialog alert = new AlertDialog.Builder(activity).setAdapter(dataAdapter, new OrderSelectListener(this, orderNumbers)).show();
        }
    }


    /**
     * Fetches the signed-in user's orders in the background and stores them in orders.
     * onPostExecute then either calls lookupOrders again to show the list or reports that none
     * were found.
     */
    public class OrderLookupTask extends AsyncTask<Void, Void, Boolean> {
        public boolean outstandingOnly = true;

        public OrderLookupTask(boolean outstandingOnlyArg) {
            outstandingOnly = outstandingOnlyArg;
        }

        public Boolean doInBackground(Void... arg0) {
            // Without a login nothing is requested and null is returned, which onPostExecute
            // treats the same as no orders.
            if (PrineNexApplication.isLoggedIn()) {
                JSONObject postData = new JSONObject();

                try {
                    postData.put("OutstandingOnly", outstandingOnly);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject result;

                try {
                    // Posts OutstandingOnly along with the current session; any exception ends the
                    // task with null.
                    result = PrineNexApi.postJson("https://www.shop.example/support/ws/Apps.asmx/GetOrders", postData, new StringBuilder().append(PrineNexApplication.session));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                try {
                    // A null response shows a connection error dialog, posted to the UI thread
                    // because doInBackground runs on a worker thread.
                    if (result == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.our_apologies)).setMessage(getString(R.string.connection_error)).setPositiveButton(getString(R.string.close), new OrderLookupErrorListener(OrderLookupTask.this)).create().show();
                                } catch (Exception e) {
                                }
                            }
                        });
                        return null;
                    }

                    // getJSONObject throws when d is missing or not an object, and the catch below
                    // turns such a response into null.
                    result.getJSONObject("d");

                    if (!result.has("d") || result.getJSONObject("d") == null) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }

                result.toString();
                try {
                    // d is read back as a string and parsed again to reach its Orders array; a
                    // parse failure leaves orders unchanged but still returns true.
                    JSONObject dataObject = new JSONObject(result.getString("d"));
                    orders = dataObject.getJSONArray("Orders");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }

            return null;
        }

        public void onPreExecute() {
            View coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);
            MessageBuilder.show(SubmitTicketFragment.this, R.string.looking_up_order_numbers, coordinatorLayout, Snackbar.LENGTH_SHORT);
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A failed or empty lookup leaves an empty array here, so later taps on lookup report
            // no orders instead of asking the server again.
            if (orders == null)
                orders = new JSONArray();
            else
                orders.length();

            if (orders != null && orders.length() > 0) {
                lookupOrders();
            } else {
                View coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);
                MessageBuilder.show(SubmitTicketFragment.this, R.string.no_order_found, coordinatorLayout, Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Collects attachments in a fixed order, the three slot tags and then the pager paths,
     * appending data and name to the two arrays together so that index i of each describes the
     * same file. It then posts the type code, order number and message.
     */
    public boolean sendNewTicket() throws JSONException {
        JSONArray encodedAttachments = new JSONArray();
        JSONArray attachmentFileNames = new JSONArray();

        if (photo1View.getTag() != null) {
            encodedAttachments.put(encodeAttachment(photo1View.getTag().toString()));
            attachmentFileNames.put(getAttachmentFileName(photo1View.getTag().toString()));
        }

        if (photo2View.getTag() != null) {
            encodedAttachments.put(encodeAttachment(photo2View.getTag().toString()));
            attachmentFileNames.put(getAttachmentFileName(photo2View.getTag().toString()));
        }

        if (photo3View.getTag() != null) {
            encodedAttachments.put(encodeAttachment(photo3View.getTag().toString()));
            attachmentFileNames.put(getAttachmentFileName(photo3View.getTag().toString()));
        }

        for (String path : attachmentPaths) {
            encodedAttachments.put(encodeAttachment(path));
            attachmentFileNames.put(getAttachmentFileName(path));
        }

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("FormCode", ticketTypeAdapter.ticketTypes.get(ticketTypeSpinner.getSelectedItemPosition())[0]);
            postObject.put("OrderNumber", orderNumberField.getText());
            postObject.put("Content", messageField.getText());
            postObject.put("Base64Attachments", encodedAttachments);
            postObject.put("AttachmentFileNames", attachmentFileNames);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String errorStr = postObject.toString();

        JSONObject result;
        try {
            // A thrown request error sets a send-again message in resultMessage and ends in
            // failure.
            result = PrineNexApi.postJson("https://www.shop.example/support/ws/Apps.asmx/CreateNewTicket", postObject, new StringBuilder().append(PrineNexApplication.session));

        } catch (Exception e) {
            resultMessage = getString(R.string.tns_network_error_send_ticket_again);
            e.printStackTrace();
            return false;
        }

        if (result != null) {
            errorStr = result.toString();

            // Without a d object, a login is started; the getJSONObject("d") that follows then
            // throws JSONException, and SendTicketTask turns that into a failed send.
            if (!result.has("d") || result.getJSONObject("d") == null) {
                PrineNexApplication.startLoginForResult(activity, this, true);
            }

            errorStr = result.toString();
            // d carries Message, kept in resultMessage for the result dialog, and Success, which
            // becomes the return value.
            JSONObject clearResult = result.getJSONObject("d");
            resultMessage = clearResult.getString("Message");
            return clearResult.getBoolean("Success");
        } else {
            // A null response shows a connection error dialog on the UI thread with
            // NewTicketErrorListener, and the send counts as failed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(activity).setTitle(getString(R.string.our_apologies)).setMessage(getString(R.string.connection_error)).setPositiveButton(getString(R.string.close), new NewTicketErrorListener(SubmitTicketFragment.this)).create().show();
                    } catch (Exception ex) {
                    }
                }
            });
        }

        return false;
    }

    /**
     * Same request flow as sendNewTicket, for a reply to ticketNumber: only pager attachments are
     * sent, there is no type code or order number, and a null response uses DismissDialogListener.
     */
    public boolean sendTicketReply() throws JSONException {
        JSONArray encodedAttachments = new JSONArray();
        JSONArray attachmentFileNames = new JSONArray();

        for (String path : attachmentPaths) {
            encodedAttachments.put(encodeAttachment(path));
            attachmentFileNames.put(getAttachmentFileName(path));
        }

        JSONObject postObject = new JSONObject();
        try {
            postObject.put("TicketNumber", ticketNumber);
            postObject.put("Content", messageField.getText());
            postObject.put("Base64Attachments", encodedAttachments);
            postObject.put("AttachmentFileNames", attachmentFileNames);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String errorStr = postObject.toString();

        JSONObject result;
        try {
            result = PrineNexApi.postJson("https://www.shop.example/support/ws/Apps.asmx/CreateTicketResponse", postObject, new StringBuilder().append(PrineNexApplication.session));

        } catch (Exception e) {
            resultMessage = getString(R.string.tns_network_error_send_ticket_again);
            e.printStackTrace();
            return false;
        }

        if (result != null) {
            errorStr = result.toString();

            if (!result.has("d") || result.getJSONObject("d") == null) {
                PrineNexApplication.startLoginForResult(activity, this, true);
            }

            errorStr = result.toString();
            JSONObject clearResult = result.getJSONObject("d");
            resultMessage = clearResult.getString("Message");
            return clearResult.getBoolean("Success");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(activity).setTitle(getString(R.string.our_apologies)).setMessage(getString(R.string.connection_error)).setPositiveButton(getString(R.string.close), new DismissDialogListener(SubmitTicketFragment.this)).create().show();
                    } catch (Exception ex) {
                    }
                }
            });
        }

        return false;
    }

    /**
     * Spinner entries stored as {code, label, message hint}. List order fixes the spinner
     * positions, which refreshFormFields, lookupOrders and sendNewTicket turn back into codes
     * through getSelectedItemPosition.
     */
    public class TicketTypeAdapter extends BaseAdapter implements SpinnerAdapter {
        public List<String[]> ticketTypes;

        public TicketTypeAdapter() {
            ticketTypes = new ArrayList<>();
            ticketTypes.add(new String[]{"CHCK", getString(R.string.CHCK), getString(R.string.Comments_or_Questions)});
            ticketTypes.add(new String[]{"CNCL", getString(R.string.CNCL), getString(R.string.What_needs_to_be_cancelled)});
            ticketTypes.add(new String[]{"CHNG", getString(R.string.CHNG), getString(R.string.Describe_what_needs_change)});
            ticketTypes.add(new String[]{"TRCK", getString(R.string.TRCK), getString(R.string.Comments_or_Questions)});
            ticketTypes.add(new String[]{"SHRT", getString(R.string.SHRT), getString(R.string.Describe_whats_missing_from_package)});
            ticketTypes.add(new String[]{"WRNG", getString(R.string.WRNG), getString(R.string.Describe_the_problem)});
            ticketTypes.add(new String[]{"DFTV", getString(R.string.DFTV), getString(R.string.Describe_the_problem)});
            ticketTypes.add(new String[]{"RTRN", getString(R.string.RTRN), getString(R.string.Describe_the_problem)});
            ticketTypes.add(new String[]{"VOLM", getString(R.string.VOLM), getString(R.string.Comments_or_Questions)});
            ticketTypes.add(new String[]{"ACCT", getString(R.string.ACCT), getString(R.string.Comments_or_Questions)});
            ticketTypes.add(new String[]{"RQST", getString(R.string.RQST), getString(R.string.Comments_or_Questions)});
            ticketTypes.add(new String[]{"GNRL", getString(R.string.GNRL), getString(R.string.Comments_or_Questions)});
            ticketTypes.add(new String[]{"LEGL", getString(R.string.LEGL), getString(R.string.Comments_or_Questions)});
        }

        public int getCount() {
            return ticketTypes.size();
        }

        public Object getItem(int arg0) {
            // Returns the visible label, not the code.
            return ticketTypes.get(arg0)[1];
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int pos, View view, ViewGroup parent) {
            // A fresh TextView is built on every call, ignoring the recycled view; BaseAdapter's
            // getDropDownView also comes here, so the dropdown rows look the same. Style 1 is
            // Typeface.BOLD, and the padding is in pixels.
            TextView strView = new TextView(activity);
            strView.setPadding(10, 8, 10, 8);
            strView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            strView.setTypeface(null, 1);
            strView.setText(ticketTypes.get(pos)[1]);
            return strView;
        }
    }

    /**
     * Pages the preview bitmaps, several to a screen. Each page opens the lightbox on tap and
     * offers removal through AttachmentLongClickListener on long press.
     */
    public class AttachmentPagerAdapter extends PagerAdapter {
        // Lets the attachment listeners reach the owning fragment
        public final SubmitTicketFragment fragment = SubmitTicketFragment.this;

        public int getCount() {
            return photoBitmaps.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Shows up to three pages at once: one attachment fills the width, two take half each,
            // and three or more take a third each.
            return 1f / Math.min(3, photoBitmaps.size());
        }

        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so each page's captured position matches the lists after a removal.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // An index past the list gets no page.
            if (position >= photoBitmaps.size())
                return null;

            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(photoBitmaps.get(position));

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The lightbox receives all paths and the tapped index, with editing allowed;
                    // its REMOVE_ATTACHMENT result brings back the index to remove.
                    startActivityForResult(new Intent(getActivity(), LightboxActivity.class).putStringArrayListExtra("URLs", attachmentPaths).putExtra("Index", position).putExtra("AllowEdit", true), REMOVE_ATTACHMENT);
                }
            });

            imageView.setOnLongClickListener(new AttachmentLongClickListener(this, position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

}
