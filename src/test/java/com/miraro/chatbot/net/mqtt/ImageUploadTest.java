package com.miraro.chatbot.net.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.mqtt.MqttClient;
import com.miraro.chatbot.utils.ResourceHelper;
import com.miraro.chatbot.view.ProcessImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ChatService;
import standin.HttpBackend;

/** A picked image is compressed when large, uploaded, and sent as an image message. */
@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest extends ChatTestBase {

    /**
     * Clicks the image button, takes the intent the screen just started, and answers it with
     * RESULT_OK and the given Uri as data, as a picker would. The screen must already be set up,
     * because this reads the next started activity.
     */
    private void pick(ChatMainActivity screen, Uri image) {
        screen.findViewById(ResourceHelper.getResourceId(screen, "id", "btn_chat_image")).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(image));
    }

    @Test
    public void aPickedImageIsUploadedAndSentAsAnImageMessage() throws Exception {
        HttpBackend.start();
        HttpBackend.reset();
        MqttClient.setUploadUrl(HttpBackend.baseUrl() + "/FileService/api/upload");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatMainActivity screen = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Waits until the user's login has reached the chat service, so the image message later
        // goes to a logged-in user.
        ChatService.await(user, "login", 1);

        File small = new File(screen.getExternalFilesDir(null), "small.png");
        // An 8x8 PNG is far below the size that triggers compression, so it is uploaded as it is.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", small);
        pick(screen, Uri.fromFile(small));
        // the preview shows the upload's progress until it is done (101)
        ProcessImageView progress = screen.findViewById(ResourceHelper.getResourceId(screen, "id", "piv_chat_upload"));
        // Any value below 101 means the preview is still showing an upload in progress; 101 marks
        // it done.
        waitFor(() -> progress.getProgress() < 101);
        waitFor(() -> !listener.all("onUploadComplete").isEmpty());
        String url = listener.all("onUploadComplete").get(0).get("msg");
        // The callback's URL lies under the backend's /files/ path and keeps the picked file's
        // name.
        assertTrue(url, url.startsWith(HttpBackend.baseUrl() + "/files/") && url.endsWith("small.png"));
        JSONObject sent = ChatService.await(user, "alice.message.chat", 1);
        assertEquals(url, sent.getString("msg"));
        // imgFlag "1" is what marks the chat message as an image rather than text.
        assertEquals("1", sent.getString("imgFlag"));
        waitFor(() -> progress.getProgress() == 101);
        assertFalse(ShadowToast.showedToast(screen.getString(ResourceHelper.getResourceId(screen, "string", "no_png_upload"))));
        // The chat list shows the local file Uri of the picked image, not the uploaded URL.
        assertTrue(ChatJobsTest.lines(screen).contains("Me: [image] file://" + small.getAbsolutePath()));

        // Pixels from a fixed-seed Random are incompressible noise: 1200 x 1200 x 3 bytes is about
        // 4.3 MB raw, so the PNG stays above the 4,000,000 bytes asserted below, and the
        // compression branch is taken.
        BufferedImage noise = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 1200; x++) {
            for (int y = 0; y < 1200; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        File big = new File(screen.getExternalFilesDir(null), "big.png");
        ImageIO.write(noise, "png", big);
        assertTrue(big.length() > 4000 * 1000L);
        pick(screen, Uri.fromFile(big));
        // Waiting for the second chat message means the big image's upload has finished, so the
        // last recorded upload belongs to it.
        ChatService.await(user, "alice.message.chat", 2);
        List<HttpBackend.Request> uploads = HttpBackend.requests("upload", null);
        String compressed = uploads.get(uploads.size() - 1).params.get("fileName");
        assertTrue(compressed, compressed.startsWith(user + "_"));
        // The compressed copy is kept under ElvaUploadImg in the app's external files directory
        // and must be smaller than the source.
        assertTrue(new File(screen.getExternalFilesDir(null), "ElvaUploadImg/" + compressed).length() < big.length());
    }

    @Test
    public void theDocumentPickersGiveThePickedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatMainActivity screen = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Registering a provider for each authority lets DocumentsContract treat the two Uris
        // built below as document Uris.
        for (String authority : new String[] {"com.android.externalstorage.documents", "com.android.providers.media.documents"}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }
        // The external storage document id "primary:Pictures/shared.png" names this file relative
        // to the external storage root.
        File shared = new File(Environment.getExternalStorageDirectory(), "Pictures/shared.png");
        shared.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", shared);
        // the media store holds two images; the second one is picked
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "first.png");
        screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "second.png");
        Uri second = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // Reads the DATA path that the media store filled in for the second row, which is the path
        // the pick must resolve to.
        Cursor row = screen.getContentResolver().query(second, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        String secondPath = row.getString(0);
        row.close();

        pick(screen, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Pictures/shared.png"));
        // A media document id is "image:" followed by the media store row id, so the second row is
        // picked and the first is not.
        pick(screen, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + ContentUris.parseId(second)));
        // Both picks must appear as local file lines, in either order.
        waitFor(() -> ChatJobsTest.lines(screen).containsAll(Arrays.asList(
                "Me: [image] file://" + shared.getAbsolutePath(), "Me: [image] file://" + secondPath)));
    }
}
