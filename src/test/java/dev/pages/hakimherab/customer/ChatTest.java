/*
 * Checks the chat screen against the local shop server. It covers loading history, sending text,
 * polling for new shop messages, the unread badge and returning to the account. It also covers
 * sending a camera photo through `MediaProvider`, a gallery pick and a voice clip after the
 * permission grant, plus the upload limit. Finally it opens and plays received image, audio and
 * video messages. Shop messages are added to the data file with `shopSays`; what the app sends
 * lives in the server's memory.
 */
package dev.pages.hakimherab.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppCase {
  /**
   * The server marks these with sender "shop" and orders all messages by id, so ids place them
   * among the customer's.
   */
  void shopSays(int id,String kind,String body,String mediaId,int dur)throws Exception{
    acc.getJSONArray("messages").put(new JSONObject().put("id",id).put("kind",kind).put("body",body)
        .put("media_id",mediaId).put("dur",dur).put("created_at","2026-12-16T08:00:00Z"));
    save();
  }
  /** A large noisy photo, as a camera would write it. */
  static void photo(OutputStream o)throws Exception{
    // 3000×2000 pixels of seeded random noise, so the JPEG is large and the same on every run.
    BufferedImage b=new BufferedImage(3000,2000,BufferedImage.TYPE_INT_RGB);Random r=new Random(1);
    for(int y=0;y<2000;y++)for(int x=0;x<3000;x++)b.setRGB(x,y,r.nextInt());
    ImageIO.write(b,"jpg",o);o.close();
  }
  /**
   * The message list holds one child view per message.
   */
  int bubbles(){return app.msgBox.getChildCount();}

  @Test public void chatLoadsHistorySendsPollsAndReturns()throws Exception{
    shopSays(1,"text","أهلاً بك",null,0);
    shopSays(2,"text","موعد السداد آخر الشهر",null,0);
    open();
    // The badge shows 2 for the two shop messages, since none are marked read yet.
    waitFor(()->shows("2"));
    tap("الرسائل");
    waitFor(()->shows("موعد السداد آخر الشهر"));
    assertEquals(0,app.unread);
    assertTrue(shows("أهلاً بك"));
    // A blank message is not sent, so the field stays enabled.
    app.msgIn.setText("   ");
    tap("إرسال");
    assertTrue(app.msgIn.isEnabled());
    app.msgIn.setText("سأدفع غداً");
    tap("إرسال");
    waitFor(()->shows("سأدفع غداً"));
    // The field is cleared once the message is sent.
    assertEquals("",app.msgIn.getText().toString());
    shopSays(9,"text","وصلت دفعتك، شكراً",null,0);
    // Advances four seconds so the chat poll fetches message 9.
    nextTick(4);
    waitFor(()->shows("وصلت دفعتك، شكراً"));
    // Two shop messages, the customer's message and message 9.
    assertEquals(4,bubbles());
    tap("رجوع");
    assertTrue(shows("سالم"));
    // The badge is gone after returning, since the chat was opened.
    assertTrue(find("2")==null);
    ctl.pause().stop().destroy();
    // The `chat` extra opens the chat screen directly on launch.
    launch(new Intent(Intent.ACTION_VIEW,Uri.parse(link(TOK))).putExtra("chat",true));
    waitFor(()->shows("وصلت دفعتك، شكراً"));
    assertTrue(shows("رجوع"));
  }

  @Test public void photoGalleryAndVoiceAreUploaded()throws Exception{
    open();
    tap("الرسائل");
    tap("صورة");
    Intent cam=shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,cam.getAction());
    // Writes the photo into the `EXTRA_OUTPUT` Uri, which `MediaProvider.openFile` maps to a file
    // under the media folder in the cache.
    photo(app.getContentResolver().openOutputStream((Uri)cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    shadowOf(app).receiveResult(cam,Activity.RESULT_OK,null);
    waitFor(()->bubbles()==1);
    // A file whose name starts with "i" and is at most 400,000 bytes must now be in the media
    // folder.
    assertTrue(java.util.Arrays.stream(app.mdir().listFiles()).anyMatch(f->f.getName().startsWith("i")&&f.length()<=400000));
    // A photo message's bubble starts with an `ImageView`.
    assertTrue(((LinearLayout)app.msgBox.getChildAt(0)).getChildAt(0) instanceof ImageView);

    tap("معرض");
    Intent pick=shadowOf(app).getNextStartedActivityForResult().intent;
    photo(new FileOutputStream(new File(app.mdir(),"picked.jpg")));
    // The gallery result points at the app's own media authority, so the app reads `picked.jpg`
    // back through `MediaProvider`.
    Intent picked=new Intent().setData(Uri.parse("content://"+app.getPackageName()+".media/picked.jpg"));
    shadowOf(app).receiveResult(pick,Activity.RESULT_OK,picked);
    waitFor(()->bubbles()==2);

    tap("تسجيل صوت");
    // The voice button asks for the microphone with request code 84.
    assertEquals(84,shadowOf(app).getLastRequestedPermission().requestCode);
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // After the grant the app only asks for a second tap; recording does not start by itself.
    app.onRequestPermissionsResult(84,new String[]{Manifest.permission.RECORD_AUDIO},new int[]{0});
    assertEquals("اضغط تسجيل صوت مرة ثانية",ShadowToast.getTextOfLatestToast());
    tap("تسجيل صوت");
    Files.write(app.recFile.toPath(),new byte[4000]); // the microphone's part
    shopSays(5,"text","سجّل رسالتك",null,0);
    ctl.pause().resume(); // the user looks away and back; resume's poll brings the message
    waitFor(()->shows("سجّل رسالتك"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the next chat poll
    Thread.sleep(1100); // the clip must last a second by the wall clock
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNotEquals("جارٍ التسجيل  0:00",app.recTimerView.getText().toString()); // the timer goes on
    tap("إيقاف وإرسال");
    // The clip is drawn with its one-second length. The four bubbles are the photo, the gallery
    // pick, the shop's message and the clip.
    waitFor(()->shows("تشغيل  0:01"));
    assertEquals(4,bubbles());

    // With `max_upload` at 1000 bytes, the same picked photo delivered again is over the limit.
    // The test expects the too-large toast and no new bubble.
    maxUpload=1000;
    save();
    shadowOf(app).receiveResult(pick,Activity.RESULT_OK,picked);
    waitFor(()->"الملف كبير جداً".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(4,bubbles());
  }

  @Test public void mediaMessagesOpenAndPlay()throws Exception{
    // The server looks up `media/<id>` beside the data file, and `shop.json` sits in this same
    // temporary folder.
    File media=tmp.newFolder("media");
    photo(new FileOutputStream(new File(media,"img1")));
    Files.write(new File(media,"aud1").toPath(),new byte[5000]);
    Files.write(new File(media,"vid1").toPath(),new byte[9000]);
    shopSays(1,"image","","img1",0);
    // The audio message's `dur` of 5 is drawn as 0:05 on its play button.
    shopSays(2,"audio","","aud1",5);
    shopSays(3,"video","","vid1",7);
    ShadowMediaPlayer.setMediaInfoProvider(ds->new ShadowMediaPlayer.MediaInfo(5000,0)); // the device plays
    open();
    tap("الرسائل");
    waitFor(()->bubbles()==3);
    ImageView iv=(ImageView)((LinearLayout)app.msgBox.getChildAt(0)).getChildAt(0);
    // The image is loaded asynchronously, so the test waits for its drawable.
    waitFor(()->iv.getDrawable()!=null);
    iv.performClick();
    Dialog full=ShadowDialog.getLatestDialog();
    assertTrue(full.isShowing());
    full.dismiss();
    tap("تشغيل  0:05");
    waitFor(()->shows("إيقاف"));
    assertTrue(app.player.isPlaying());
    tap("إيقاف");
    // Stopping releases the player and sets the field to null.
    assertNull(app.player);
    assertTrue(shows("تشغيل  0:05"));
    tap("تشغيل الفيديو  0:07");
    waitFor(()->ShadowDialog.getLatestDialog()!=full);
    // The video is handed to the `VideoView` under its media id plus `.mp4`.
    assertTrue(shadowOf(views(screen(),VideoView.class,new java.util.ArrayList<>()).get(0)).getVideoPath().endsWith("vid1.mp4"));
  }
}
