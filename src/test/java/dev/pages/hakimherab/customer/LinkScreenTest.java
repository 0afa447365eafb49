/*
 * Checks the link screen and the rules of `parseLink`. A pasted link must use https and have `c`
 * or `api` before a token of 20 to 64 characters. The base is everything before that segment;
 * spaces around the link and a query string are ignored. A valid link saves base and token and
 * opens the account, while an invalid one clears the field and shows a warning.
 */
package dev.pages.hakimherab.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class LinkScreenTest extends AppCase {
  /**
   * The first shown `EditText` on the screen, which is the link field.
   */
  EditText field(){return views(screen(),EditText.class,new java.util.ArrayList<>()).get(0);}

  @Test public void pastedLinkOpensTheAccountAndABadOneWarns()throws Exception{
    launch(new Intent(Intent.ACTION_MAIN));
    assertTrue(shows("الصق رابط حسابك الذي أرسله لك المحل"));
    // An http link is rejected, so the field is emptied and a warning shows.
    field().setText("http://localhost/c/"+TOK);
    tap("فتح");
    assertTrue(shows("الرابط غير صحيح. الصق الرابط كاملاً كما وصلك"));
    assertEquals("",field().getText().toString());
    field().setText(link(TOK));
    tap("فتح");
    // The saved base is everything before `/c/`.
    assertEquals("https://localhost:"+shop.port()+"/shop",app.prefs.getString("base",null));
    assertEquals(TOK,app.prefs.getString("tok",null));
    waitFor(()->shows("سالم"));
    assertTrue(shows("12,500.50"));
  }

  @Test public void parseLinkRules(){
    launch(new Intent(Intent.ACTION_MAIN));
    // `t20` has 20 characters and `t64` has 3×20+4 = 64.
    String t20="abcdefghij_-ABCDE123",t64=t20+t20+t20+"wxyz";
    assertFalse(app.parseLink("http://x.example/c/"+t20));
    assertFalse(app.parseLink("https://x.example/d/"+t20));
    // 19 characters are too short and 65 too long.
    assertFalse(app.parseLink("https://x.example/c/"+t20.substring(1)));
    assertFalse(app.parseLink("https://x.example/c/"+t64+"z"));
    assertTrue(app.parseLink("  https://x.example/api/"+t64+"?v=1 "));
    assertEquals("https://x.example",app.base);
    assertEquals(t64,app.token);
    // The base keeps the path before the token segment, empty segments included.
    assertTrue(app.parseLink("https://x.example/a/b//c/"+t20));
    assertEquals("https://x.example/a/b",app.prefs.getString("base",null));
    assertEquals(t20,app.prefs.getString("tok",null));
  }
}
