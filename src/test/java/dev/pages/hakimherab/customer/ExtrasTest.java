/*
 * Checks printing a statement of the selected period, the features and about dialogs with their
 * outgoing intents, the welcome and new-entry notifications, and the poll loop that updates the
 * unread badge. The poll loop's periodic refresh, its stop on pause and its restart on resume are
 * covered too. Two shadows replace `WebView` and `PrintManager`. They put the printed page's HTML
 * and the job name into static fields that the test reads.
 */
package dev.pages.hakimherab.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;

import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ExtrasTest extends AppCase {
  /** A WebView that finishes loading its page, as a device's does. */
  @Implements(WebView.class)
  public static class LoadingWebView extends ShadowWebView {
    @Implementation @Override
    protected void loadDataWithBaseURL(String base,String data,String mime,String enc,String history){
      // Fires the page-finished callbacks, so code that waits for the page to load runs. The page
      // is then kept in `html` for the assertions.
      performSuccessfulPageLoadClientCallbacks();
      super.loadDataWithBaseURL(base,data,mime,enc,history);
      html=data;
    }
  }
  /** The system's print service: records the job that the app hands it. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Keeps only the job name; returning null gives the app no job object.
     */
    @Implementation protected PrintJob print(String name,PrintDocumentAdapter a,PrintAttributes at){job=name;return null;}
  }
  /**
   * Static because Robolectric creates the shadow instances and the test has no handle on them.
   * Both are reset at the start of the test.
   */
  static String html,job;

  @Test @Config(shadows={LoadingWebView.class,RecordingPrintManager.class})
  public void printStatementOfTheChosenPeriod()throws Exception{
    html=job=null;
    // The first description holds `<`, `>` and `&` to check HTML escaping. The 400-day entry falls
    // outside the week.
    entries(entry(0,"حديد <12mm> & براغي","1500"),entry(1,"دفعة نقدية","-200"),entry(400,"فاتورة قديمة","400"));
    open();
    // Two entries fall within the week, so that chip reads 2.
    tap("الأسبوع 2");
    tap("طباعة / كشف حساب PDF");
    waitFor(()->job!=null);
    assertEquals("كشف حساب",job);
    // The statement escapes the description. Its net for the period is 1500 − 200 = 1,300.
    for(String s:new String[]{"سالم · القسم: آخر 7 أيام","المتبقي عليك: 12,500.50 ريال","حديد &lt;12mm&gt; &amp; براغي",
        "+1,500","-200","صافي حركات هذا القسم: 1,300 ريال"})assertTrue(s,html.contains(s));
    assertFalse(html.contains("فاتورة قديمة"));
    ctl.pause().stop().destroy();
    // With unparsable data the server answers 500, and printing after the relaunch only shows a
    // toast.
    Files.write(data.toPath(),"broken".getBytes());
    launch(new Intent(Intent.ACTION_VIEW,Uri.parse(link(TOK))));
    tap("طباعة / كشف حساب PDF");
    assertEquals("لا توجد بيانات للطباعة",ShadowToast.getTextOfLatestToast());
  }

  void tapIcon(String description){
    ArrayList<View> v=new ArrayList<>();
    // Icon buttons have no text, so they are found by their content description.
    app.getWindow().getDecorView().findViewsWithText(v,description,View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    v.get(0).performClick();
    idle();
  }
  /**
   * Action and data of the next started activity, joined by a space for one comparison.
   */
  String started(){Intent i=shadowOf(app).getNextStartedActivity();return i.getAction()+" "+i.getDataString();}

  @Test public void featuresAndAboutDialogsWithTheirLinks()throws Exception{
    open();
    tapIcon("مميزات التطبيق");
    assertTrue(shows("•  محادثة مع المحل داخل التطبيق"));
    tap("إغلاق");
    tapIcon("حول المطور");
    assertTrue(shows("حسابي · الإصدار 1.0"));
    tap("واتساب  +15550100000");
    assertEquals(Intent.ACTION_VIEW+" https://wa.me/15550100000",started());
    tap("تيليجرام @dev_contact2");
    assertEquals(Intent.ACTION_VIEW+" https://t.me/dev_contact2",started());
    tap("مشاركة رابط التطبيق");
    // Sharing starts a chooser that wraps a `SEND` intent.
    Intent chooser=shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
    Intent share=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND,share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("حسابي"));
  }

  /**
   * `null` when no notification with that id was posted.
   */
  Notification posted(int id){return shadowOf((NotificationManager)app.getSystemService(NotificationManager.class)).getNotification(id);}
  String text(int id){return posted(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();}

  @Test public void welcomeOnceAfterTheGrantAndNoticesOfNewEntries()throws Exception{
    entries(entry(0,"فاتورة أولى","100"));
    open();
    // Opening the account asks for the notification permission with request code 1. The welcome
    // notification (id 9) waits for the grant.
    assertEquals(1,shadowOf(app).getLastRequestedPermission().requestCode);
    assertNull(posted(9));
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.onRequestPermissionsResult(1,new String[]{Manifest.permission.POST_NOTIFICATIONS},new int[]{0});
    assertEquals("حسابك عند المحل صار في جوالك",text(9));
    // Entries present at the first load don't post the new-entry notification (id 7).
    assertNull(posted(7));
    acc.getJSONArray("entries").put(entry(0,"فاتورة ثانية","200"));
    save();
    tap("تحديث");
    // One new entry gives the singular text.
    waitFor(()->posted(7)!=null);
    assertEquals("تم تسجيل فاتورة جديدة",text(7));
    acc.getJSONArray("entries").put(entry(0,"فاتورة ثالثة","300")).put(entry(0,"دفعة","-50"));
    save();
    tap("تحديث");
    // Two more entries replace notification 7 with the plural text.
    waitFor(()->text(7).equals("تم تسجيل فواتير جديدة"));
    ctl.pause().stop().destroy();
    ((NotificationManager)app.getSystemService(NotificationManager.class)).cancelAll();
    launch(new Intent(Intent.ACTION_MAIN));
    // After cancelling all and relaunching, the welcome is not posted again.
    assertNull(posted(9));
  }

  void unreadOnServer(int n)throws Exception{
    JSONArray m=new JSONArray();
    // Shop messages with ids 1 to n and no mark-read, so the server reports n unread.
    for(int i=1;i<=n;i++)m.put(new JSONObject().put("id",i).put("kind","text").put("body","رسالة "+i).put("created_at","2026-12-16T08:00:00Z"));
    acc.put("messages",m);
    save();
  }

  @Test public void pollSetsTheBadgeRefreshesEveryThirdTickAndStopsOnPause()throws Exception{
    unreadOnServer(12);
    open();
    // 12 unread is capped on the badge as "9+".
    waitFor(()->shows("9+"));
    unreadOnServer(3);
    acc.put("name","سالم علي");
    save();
    // Advances the clock 20 seconds so the queued tick runs. After this tick the badge reads 3
    // while the account still has its old name.
    nextTick(20);
    waitFor(()->shows("3"));
    assertTrue(shows("سالم"));
    unreadOnServer(0);
    nextTick(20);
    // After the next tick the renamed account is drawn and the zero count hides the badge.
    waitFor(()->shows("سالم علي")&&!shows("3"));
    assertFalse(shows("0"));
    waitFor(()->app.handler.hasMessagesOrCallbacks());
    ctl.pause();
    // Pausing removes the scheduled tick.
    assertFalse(app.handler.hasMessagesOrCallbacks());
    unreadOnServer(5);
    ctl.resume();
    // Resuming polls again without waiting for a tick.
    waitFor(()->shows("5"));
    unreadOnServer(7);
    // The request started on resume still updates the badge after the pause, but no tick is queued
    // afterwards.
    ctl.pause().resume().pause(); // paused again while the poll's request is under way
    waitFor(()->shows("7"));
    assertFalse(app.handler.hasMessagesOrCallbacks());
  }
}
