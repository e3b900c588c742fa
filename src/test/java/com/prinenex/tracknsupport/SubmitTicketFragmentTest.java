/*
 * Exercises the SubmitTicket form end to end under Robolectric. setUp resets Shop and calls
 * device(), which registers Media under the media store authority, grants the photo permissions
 * and reports a camera. The helpers build the form from ticket type and order extras. They answer
 * the gallery and camera activities the app starts by writing a real PNG and returning its content
 * Uri, pick options in a photo slot's dialog, and press Submit and wait for the result dialog. The
 * tests cover per-type field rules and their error messages, the five-attachment limit, removal,
 * order lookup and scanning, what the server stored, and the discard prompt.
 */
package com.prinenex.tracknsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinenex.android.PrineNexApplication;
import com.prinenex.android.R;
import com.prinenex.testing.Shop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PrineNexApi;
import unnamed.TicketsFragmentTest;

/** New tickets and replies: form rules per type, photos, order lookup and scan, sending, discard guard. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTicketFragmentTest {
    /** The media store: a content Uri names the file at its path (also for the scan of file:// camera output). */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row whose DATA column is the Uri's path, so a Uri ending in the
         * cache path of inside.png resolves back to the very file png() wrote.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // The method name and extras are ignored. Whatever path arrives is wrapped into a
            // content Uri under the media authority, which query then maps back to the same path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + path));
            return out;
        }
        /**
         * Every Uri reports image/png, matching what png() writes. Insert, delete and update
         * accept the call and change nothing.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A device with a camera, a media store and the photo permissions granted. */
    static void device() {
        // Registering under MediaStore.AUTHORITY sends the app's media store queries and calls to
        // Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // With both permissions granted, the camera and gallery items start their activities
        // directly. The permission test denies CAMERA again to see the request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    @Before
    public void setUp() throws Exception {
        Shop.fresh();
        device();
    }

    static SubmitTicket form(String type, String order) {
        // Either extra may be null. form(null, null) leaves the choice of type to the form, which
        // picks CHCK in the rules test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitTicket.class).putExtra("TicketType", type).putExtra("OrderNumber", order);
        return Robolectric.buildActivity(SubmitTicket.class, intent).setup().get();
    }

    static SubmitTicketFragment fragment(SubmitTicket form) {
        return (SubmitTicketFragment) form.getSupportFragmentManager().findFragmentById(R.id.fragment_submit_ticket_id);
    }

    static String type(SubmitTicketFragment f) {
        // The spinner's selected position indexes ticketTypes. Each entry is an array whose
        // element 0 is the type code, such as WRNG.
        return f.ticketTypeAdapter.ticketTypes.get(f.ticketTypeSpinner.getSelectedItemPosition())[0];
    }

    static File png(Context context, String name) throws IOException {
        return png(new File(context.getCacheDir(), name));
    }

    static File png(File file) throws IOException {
        // A 64 by 48 all-red bitmap is enough to give the app a decodable image. PNG is lossless,
        // so the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks the image in the gallery the app starts (from the menu, or a slot's dialog already did). */
    static void fromGallery(SubmitTicket form, File image) {
        // If a slot dialog already started the picker, that pending request is answered. Otherwise
        // the menu item starts one. Either way, exactly one started-for-result intent is consumed.
        if (shadowOf(form).peekNextStartedActivityForResult() == null)
            shadowOf(form).clickMenuItem(R.id.menu_submit_ticket_Gallery);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result Uri carries the file's absolute path under the media authority, which
        // Media.query turns back into that path.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + image.getPath())));
    }

    /** Takes a photo with the camera the app starts, written where EXTRA_OUTPUT says. */
    static void fromCamera(SubmitTicket form) throws IOException {
        if (shadowOf(form).peekNextStartedActivityForResult() == null)
            shadowOf(form).clickMenuItem(R.id.menu_submit_ticket_Camera);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chose the output location. The test writes the PNG there and then returns
        // RESULT_OK with no data intent.
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Taps a mandatory photo slot and picks option 0 (camera), 1 (gallery) or 2 (remove). */
    static void slot(ImageView slot, int option) {
        slot.performClick();
        // The latest alert dialog is the slot's option list. Options 0 and 1 leave a camera or
        // gallery intent pending for fromCamera or fromGallery to answer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /** Runs the action and waits for the (non-progress) dialog it ends with. */
    static AlertDialog dialogAfter(Runnable action) throws InterruptedException {
        // The dialog shown before the action is remembered so that an old dialog is never
        // returned. ProgressDialog extends AlertDialog, so the progress dialog shown while sending
        // has to be skipped explicitly, and only a dialog that is showing counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        Shop.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != before && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog submit(SubmitTicket form) throws InterruptedException {
        return dialogAfter(() -> shadowOf(form).clickMenuItem(R.id.menu_submit_ticket_Submit));
    }

    static String error(SubmitTicket form) throws InterruptedException {
        AlertDialog dialog = submit(form);
        // Dismissing the dialog clears the way for the next submit, whose dialogAfter then waits
        // for a fresh dialog.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Taps a dialog button; AlertDialog runs its listener through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, isFinishing and the result code would still show the state from before
        // the button took effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(SubmitTicketFragment f, String code) throws InterruptedException {
        // Matches by code rather than by position, since the order of ticketTypes is up to the
        // adapter. A code that is absent leaves the selection unchanged, and the await below never
        // becomes true.
        for (int i = 0; i < f.ticketTypeAdapter.getCount(); i++)
            if (f.ticketTypeAdapter.ticketTypes.get(i)[0].equals(code))
                f.ticketTypeSpinner.setSelection(i);
        Shop.await(() -> type(f).equals(code));
        Shop.await(() -> true); // the spinner reports the selection after its layout
    }

    static void assertVisibility(int visibility, View... views) {
        for (View v : views)
            assertEquals(visibility, v.getVisibility());
    }

    @Test
    public void wrongItemTicketNeedsOrderNumberAndPhotosThenJoinsTheList() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        SubmitTicket form = form("WRNG", null);
        SubmitTicketFragment f = fragment(form);
        // WRNG starts with two photo slots; the third is hidden.
        assertEquals("WRNG", type(f));
        assertVisibility(View.GONE, f.photo3View);
        f.messageField.setText("I got a blue lamp instead of a red one.");
        // Validation runs in a fixed order: message, then order number, then each mandatory photo
        // in turn. Each assertion that follows fills one gap and reveals the next error.
        assertEquals("An order number is required", error(form));

        // The lookup button shows the signed-in customer's orders as a list dialog. Clicking item
        // 1 copies PN24000101 into the field.
        AlertDialog orders = dialogAfter(f.lookupButton::performClick);
        assertEquals(2, shadowOf(orders).getAdapter().getCount());
        shadowOf(orders).clickOnItem(1);
        assertEquals("PN24000101", f.orderNumberField.getText().toString());
        assertEquals("Photo 1: the wrong item received is required", error(form));
        // Slot 1 is filled from the camera and slot 2 from the gallery, each through the slot's
        // option dialog.
        slot(f.photo1View, 0);
        fromCamera(form);
        assertEquals("Photo 2: inside the package is required", error(form));
        slot(f.photo2View, 1);
        fromGallery(form, png(form, "inside.png"));
        // Photos in mandatory slots are kept on the slot views' tags, not in attachmentPaths, so
        // the general attachment list stays at 0.
        assertEquals(0, f.attachmentPaths.size());

        AlertDialog sent = submit(form);
        assertEquals("Ticket created: T000000004", shadowOf(sent).getMessage().toString());
        // The positive button on the success dialog finishes the form with RESULT_OK, which lets
        // the screen that opened it reload.
        press(sent, AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Fetching the ticket straight from the web service with the current session shows what
        // was uploaded. The first response's AttNames lists the camera file's generated name
        // first, then inside.png, in slot order.
        JSONObject ticket = PrineNexApi.postJson("https://www.shop.example/support/ws/Apps.asmx/GetTicket",
                new JSONObject().put("TicketNumber", "T000000004"), new StringBuilder(PrineNexApplication.session));
        assertEquals("[\"" + new File(f.photo1View.getTag().toString()).getName() + "\",\"inside.png\"]",
                ticket.getJSONObject("d").getJSONArray("TicketResponses").getJSONObject(0).getJSONArray("AttNames").toString());

        // The home screen's ticket list now holds three tickets, with the new one at the top.
        RecyclerView list = TicketsFragmentTest.tickets(TicketsFragmentTest.home(), 3);
        assertEquals("T000000004", TicketsFragmentTest.text(list, 0, R.id.listitem_ticket_ticketnumber));
        assertEquals("WRNG", TicketsFragmentTest.text(list, 0, R.id.listitem_ticket_tickettype));
        assertEquals("PN24000101", TicketsFragmentTest.text(list, 0, R.id.listitem_ticket_ordernumber));
    }

    @Test
    public void formRulesFollowTheTicketType() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        SubmitTicket form = form(null, null);
        SubmitTicketFragment f = fragment(form);
        // Without a TicketType extra the spinner starts on CHCK, which has no mandatory photos.
        assertEquals("CHCK", type(f));
        assertVisibility(View.GONE, f.mandatoryPhotosLayout);
        f.messageField.setText("x");
        // A one-character message fails the length rule before the order number is even checked.
        assertEquals("Your message is too short", error(form));
        f.messageField.setText("Is it on its way?");
        // PN2400010 is one character shorter than valid numbers such as PN24000101, and the form
        // reports it as missing rather than malformed.
        f.orderNumberField.setText("PN2400010");
        assertEquals("An order number is required", error(form));

        // Another customer's order passes the form, the server refuses it, and Close keeps the form.
        f.orderNumberField.setText("PN24000123");
        // The server's refusal becomes the result dialog's message. Its positive button closes
        // only the dialog, so the user can correct the form.
        AlertDialog refused = submit(form);
        assertEquals("Order number PN24000123 was not found on your account.", shadowOf(refused).getMessage().toString());
        press(refused, AlertDialog.BUTTON_POSITIVE);
        assertFalse(form.isFinishing());

        select(f, "GNRL");
        // GNRL needs no order, so the number field, the scan and lookup buttons and the photo area
        // all hide.
        assertVisibility(View.GONE, f.orderNumberField, f.scanButton, f.lookupButton, f.mandatoryPhotosLayout);
        select(f, "SHRT");
        assertVisibility(View.VISIBLE, f.orderNumberField, f.scanButton, f.lookupButton, f.photo1View, f.photo2View, f.photo3View);
        select(f, "DFTV");
        // DFTV keeps only the first photo slot.
        assertVisibility(View.GONE, f.photo2View, f.photo3View);
        f.orderNumberField.setText("PN24000101");
        select(f, "SHRT");
        // With a valid number in place, SHRT shows all three slots and the third slot's
        // description, and the first empty slot becomes the next error.
        assertVisibility(View.VISIBLE, f.photo2View, f.photo3View, f.photo3Description);
        assertEquals("Photo 1: front of the package is required", error(form));

        select(f, "GNRL");
        // Back on GNRL, the order and photo requirements drop away, so the message alone is sent.
        assertEquals("Ticket created: T000000004", shadowOf(submit(form)).getMessage().toString());
    }

    @Test
    public void attachmentsNeedPermissionStopAtFiveAndCanBeRemoved() throws Exception {
        SubmitTicket form = form("DFTV", "PN24000101");
        SubmitTicketFragment f = fragment(form);

        // With CAMERA denied, the menu item requests the permission instead of starting the
        // camera. Robolectric records both the request and the permission activity it starts.
        shadowOf(form.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(form).clickMenuItem(R.id.menu_submit_ticket_Camera);
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is passed back by hand with the recorded request code. The form
        // then goes on to start the camera, which fromCamera finds pending and answers.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        fromCamera(form);
        // Four gallery photos on top of the camera photo make five, the most the pager takes.
        for (int i = 2; i <= 5; i++)
            fromGallery(form, png(form, "photo" + i + ".png"));
        assertEquals(5, f.attachmentAdapter.getCount());
        shadowOf(form).clickMenuItem(R.id.menu_submit_ticket_Camera);
        shadowOf(form).clickMenuItem(R.id.menu_submit_ticket_Gallery);
        // At five attachments, neither menu item starts anything, so no intent is left pending.
        assertNull(shadowOf(form).peekNextStartedActivityForResult());

        // A tap opens the lightbox, whose remove result drops that photo.
        Shop.await(() -> f.attachmentPager.getChildCount() > 0);
        f.attachmentPager.getChildAt(0).performClick();
        Intent lightbox = shadowOf(form).getNextStartedActivityForResult().intent;
        // The lightbox receives the whole path list plus the tapped Index. Returning that index as
        // the ID extra removes exactly that path, taking the count from 5 to 4.
        assertEquals(f.attachmentPaths, lightbox.getStringArrayListExtra("URLs"));
        int index = lightbox.getIntExtra("Index", -1);
        String removed = f.attachmentPaths.get(index);
        shadowOf(form).receiveResult(lightbox, Activity.RESULT_OK, new Intent().putExtra("ID", index));
        assertEquals(4, f.attachmentAdapter.getCount());
        assertFalse(f.attachmentPaths.contains(removed));

        Shop.await(() -> f.attachmentPager.getChildCount() > 0);
        // A long press asks for confirmation, and the positive button removes the page, taking the
        // count from 4 to 3.
        f.attachmentPager.getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove this attachment?", shadowOf(ask).getMessage().toString());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, f.attachmentAdapter.getCount());

        // The mandatory slot takes a photo outside the pager and gives it up again.
        slot(f.photo1View, 1);
        fromGallery(form, png(form, "defect.png"));
        assertTrue(f.photo1View.getTag().toString().endsWith("defect.png"));
        // The slot's photo stays out of attachmentPaths, which remains at 3.
        assertEquals(3, f.attachmentPaths.size());
        // Option 2 removes the slot's photo and clears its tag to null.
        slot(f.photo1View, 2);
        assertNull(f.photo1View.getTag());
        // A slot whose gallery was cancelled does not catch the next pager photo.
        slot(f.photo1View, 1);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The next gallery pick from the menu lands in the pager, taking the count from 3 to 4,
        // and the cancelled slot stays empty.
        fromGallery(form, png(form, "later.png"));
        assertNull(f.photo1View.getTag());
        assertEquals(4, f.attachmentPaths.size());
    }

    @Test
    public void orderLookupListsOutstandingOrdersAndScanFillsTheNumber() throws Exception {
        Shop.signIn(Shop.ALICE, Shop.ALICE_PASSWORD);
        SubmitTicketFragment f = fragment(form("CHCK", null));
        AlertDialog orders = dialogAfter(f.lookupButton::performClick);
        // For CHCK the lookup lists one order where the WRNG test listed two, so the ticket type
        // decides which orders are offered.
        assertEquals(1, shadowOf(orders).getAdapter().getCount());
        shadowOf(orders).clickOnItem(0);
        assertEquals("PN24000117", f.orderNumberField.getText().toString());

        f.scanButton.performClick();
        // The scan button starts an external scanner for a result. Its SCAN_RESULT extra replaces
        // the number just picked from the lookup.
        Intent scan = shadowOf(f.activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(f.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PN24000101"));
        assertEquals("PN24000101", f.orderNumberField.getText().toString());

        // Without a scanner app the form offers to install one.
        shadowOf(f.activity.getApplication()).checkActivities(true);
        AlertDialog install = dialogAfter(f.scanButton::performClick);
        assertEquals(f.getString(R.string.install_barcode_apk), shadowOf(install).getMessage().toString());
        assertEquals("Open Play Store", install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void leavingWithTextOrPhotosAsksFirst() throws Exception {
        SubmitTicket empty = form("GNRL", null);
        // A form that was never touched closes on Back at once.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());

        SubmitTicket typed = form("GNRL", null);
        fragment(typed).messageField.setText("Half a question");
        AlertDialog ask = dialogAfter(typed::onBackPressed);
        assertEquals("Discard this message?", shadowOf(ask).getTitle().toString());
        // With text typed, Back shows the discard prompt, and its positive button keeps the form
        // open. The Cancel menu item shows the same kind of prompt, and there the negative button
        // closes the form.
        press(ask, AlertDialog.BUTTON_POSITIVE);
        assertFalse(typed.isFinishing());
        press(dialogAfter(() -> shadowOf(typed).clickMenuItem(R.id.menu_submit_ticket_Cancel)), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(typed.isFinishing());

        SubmitTicket photo = form("GNRL", null);
        // A photo alone, with no text, is enough to trigger the prompt.
        fromGallery(photo, png(photo, "only.png"));
        dialogAfter(photo::onBackPressed);
        assertFalse(photo.isFinishing());
    }
}
