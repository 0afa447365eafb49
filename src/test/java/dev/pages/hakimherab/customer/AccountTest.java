/*
 * Checks the account screen against the local HTTPS shop server. It covers opening an account from
 * a link at launch or while running, drawing from the saved cache before the server answers, the
 * period chips and their counts, the details dialog, and the offline, error, 403 and 404 cases.
 * Each test edits `acc` or `accounts` and calls `save()` before the request that must see the
 * change, because the server reads the data file again on every request.
 */
package dev.pages.hakimherab.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppCase {
  /**
   * Key of a second account in the same data file, so a link can switch the running app to it.
   */
  static final String TOK2="Second_account_token_0001";

  @Test public void linkIntentOpensAtLaunchAndWhileRunning()throws Exception{
    // The round trip through `toString()` builds a separate object, so changing the name here
    // leaves the first account as it was. The different name tells the test which account is
    // drawn.
    accounts.put(TOK2,new JSONObject(acc.toString()).put("name","نورة"));
    save();
    open();
    // `open()` used `TOK`, so the saved token is the first account's until the new intent arrives.
    assertEquals(TOK,app.prefs.getString("tok",null));
    // `newIntent` hands the link to the activity that is already running, not to a new launch.
    ctl.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(link(TOK2))));
    waitFor(()->shows("نورة"));
    assertEquals(TOK2,app.prefs.getString("tok",null));
  }

  @Test public void accountIsDrawnAndReusedFromTheCacheAfterARestart()throws Exception{
    // One entry dated today and one dated yesterday. Amounts are strings, as the server sends
    // them.
    entries(entry(0,"فاتورة مواد","1500"),entry(1,"دفعة نقدية","-200.25"));
    open();
    // The balance "12500.5" is drawn with a thousands separator and two decimals.
    assertTrue(shows("12,500.50"));
    assertTrue(shows("ريال"));
    // A positive amount gets a leading plus, "1500" → "+1,500". A negative amount with cents keeps
    // both decimals.
    assertTrue(shows("+1,500"));
    assertTrue(shows("-200.25"));
    // `entry(0,"","")` only rebuilds the same date string, since the date depends on `daysBack`
    // alone.
    assertTrue(shows("فاتورة · "+app.niceDate(entry(0,"","").getString("date"))));
    assertTrue(shows("دفعة · "+app.niceDate(entry(1,"","").getString("date"))));
    // Destroys the activity so the next `launch` starts fresh, with only the saved preferences
    // left.
    ctl.pause().stop().destroy();
    acc.put("name","سالم علي");
    save();
    // The server answers inside `synchronized(this)` on the same object, so no reply can arrive
    // while this block runs.
    synchronized(shop){ // holds the server's answer back, so the refresh is still pending
      launch(new Intent(Intent.ACTION_MAIN));
      // Exact match on the old name, so it can only come from the saved cache.
      assertTrue(shows("سالم"));
    }
    // Once the lock is released, the pending refresh draws the renamed account.
    waitFor(()->shows("سالم علي"));
  }

  @Test public void periodChipsCountFilterAndShowEmptyStates()throws Exception{
    // Entries 0, 1, 3 and 400 days back. Counts: today 1, yesterday 1, week 3 (0, 1 and 3 days),
    // month 3, all 4.
    entries(entry(0,"اليوم أ","100"),entry(1,"أمس ب","200"),entry(3,"قبل أيام ج","300"),entry(400,"قديم د","400"));
    open();
    // Each chip's text is the period's name, a space, and its count.
    for(String c:new String[]{"اليوم 1","أمس 1","الأسبوع 3","الشهر 3","الكل 4"})assertTrue(c,shows(c));
    tap("اليوم 1");
    assertTrue(shows("اليوم أ"));
    assertFalse(shows("أمس ب"));
    tap("أمس 1");
    assertTrue(shows("أمس ب"));
    assertFalse(shows("اليوم أ"));
    tap("الأسبوع 3");
    assertTrue(shows("قبل أيام ج"));
    assertFalse(shows("قديم د"));
    // With only the 400-day entry left and the week chip still selected, the filtered list is
    // empty while the account is not. A fully empty account then shows a different message.
    entries(entry(400,"قديم د","400"));
    tap("تحديث");
    waitFor(()->shows("لا توجد حركات في هذا القسم"));
    entries();
    tap("تحديث");
    waitFor(()->shows("لا توجد حركات بعد"));
  }

  @Test public void detailsDialogShowsItemsOrDescLinesWithSums()throws Exception{
    JSONArray items=new JSONArray().put(new JSONObject().put("name","أسمنت").put("total","1000"))
        .put(new JSONObject().put("name","رمل").put("total","500.5"));
    // The first entry has items, a discount and a payment. The second has a multi-line description
    // and a paid value of "0". The payment has neither.
    entries(entry(0,"فاتورة مواد","1500.5").put("items",items).put("discount","100").put("paid","700"),
        entry(0,"فاتورة نقل\nسائق: خالد\nحمولتان","300").put("total","300").put("paid","0"),
        entry(0,"دفعة","-50"));
    open();
    // Only the two entries with details carry the hint, so the plain payment row does not.
    assertEquals(2,texts().stream().filter(t->t.getText().toString().equals("اضغط لعرض التفاصيل")).count());
    openRow("فاتورة مواد");
    // Item totals are formatted the same way: "1000" → "1,000" and "500.5" → "500.50". The
    // discount is drawn with a leading minus and the currency.
    for(String s:new String[]{"أسمنت","1,000","رمل","500.50","الجملة","1,500.50","الخصم","- 100 ريال","المدفوع","700 ريال"})assertTrue(s,shows(s));
    tap("إغلاق");
    openRow("فاتورة نقل");
    // Description lines after the first become the dialog's detail lines.
    for(String s:new String[]{"سائق: خالد","حمولتان","الجملة","300 ريال"})assertTrue(s,shows(s));
    // A paid value of "0" leaves out the paid row.
    assertFalse(shows("المدفوع"));
  }

  /**
   * Clicks the view two levels above the title text, which the test treats as the clickable row.
   */
  void openRow(String title){((android.view.View)find(title).getParent().getParent()).performClick();idle();}

  @Test public void failedRequestShowsTheOfflineCopyOrTheError()throws Exception{
    open();
    // With the server stopped the request fails, so the cached copy stays drawn with the offline
    // note.
    shop.stop();
    tap("تحديث");
    waitFor(()->shows("غير متصل. هذه آخر نسخة محفوظة"));
    assertTrue(shows("سالم"));
    ctl.pause().stop().destroy();
    // A stopped server is replaced by a new one on a free port. `link(TOK)` below reads that new
    // port.
    shop=new shopserver.ShopServer(data,0);
    // The unparsable data file makes the server's handler throw, which answers 500.
    Files.write(data.toPath(),"broken".getBytes());
    launch(new Intent(Intent.ACTION_VIEW,Uri.parse(link(TOK))));
    waitFor(()->shows("تعذر الاتصال (رمز 500). تأكد من الإنترنت ثم اضغط تحديث"));
  }

  @Test public void revokedOrUnknownLinkReturnsToTheLinkScreen()throws Exception{
    open();
    // A `revoked` account makes the server answer 403.
    acc.put("revoked",true);
    save();
    tap("تحديث");
    waitFor(()->showsEnding("(رمز 403)"));
    // After a 403 both the token and the cached account are cleared, and the link screen's open
    // button shows.
    assertNull(app.prefs.getString("tok",null));
    assertNull(app.prefs.getString("cache",null));
    assertTrue(shows("فتح"));
    // A token missing from `accounts` gets 404 and leaves no token saved.
    ctl.newIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(link("Unknown_token_000000000"))));
    waitFor(()->showsEnding("(رمز 404)"));
    assertNull(app.prefs.getString("tok",null));
  }
}
