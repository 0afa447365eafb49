/*
 * Shared base for the app tests. Before each test it writes a data file with one account under
 * `TOK`, starts the HTTPS shop server on a free port and makes the JVM trust its key. After each
 * test it stops the server and restores the previous socket factory. Tests edit `acc`, `accounts`
 * or `maxUpload`, call `save()`, then drive `MainActivity` with `launch`/`open` and the
 * main-looper helpers. They read the screen through `screen`, `texts`, `find` and `shows`, which
 * only see views that are shown.
 */
package dev.pages.hakimherab.customer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import shopserver.ShopServer;

/** Runs MainActivity against the shop server's stand-in, on a data file that each test edits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
  /**
   * Token of the default account, used as its key in `accounts`.
   */
  static final String TOK="Kx7qP2mN9vR4tL8wZ3yB6cD1";
  /**
   * Gives each test its own folder; ChatTest puts a `media` folder beside the data file there.
   */
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  /**
   * `before` holds the JVM-wide default factory that `trust()` replaces, so `stopShop` can put it
   * back.
   */
  File data; ShopServer shop; SSLSocketFactory before;
  /**
   * `acc` is the same object held in `accounts`, so editing it and calling `save()` changes the
   * server's answers. `maxUpload` is written as `max_upload` on every save.
   */
  JSONObject acc,accounts; long maxUpload=5000000;
  ActivityController<MainActivity> ctl; MainActivity app;

  @Before public void startShop()throws Exception{
    data=tmp.newFile("shop.json");
    acc=new JSONObject().put("name","سالم").put("balance","12500.5").put("currency","ريال")
        .put("updated","2026-12-16T09:30:00Z").put("entries",new JSONArray()).put("messages",new JSONArray());
    accounts=new JSONObject().put(TOK,acc);
    save();
    shop=new ShopServer(data,0);
    before=HttpsURLConnection.getDefaultSSLSocketFactory();
    // Captured `before` first, since `trust()` overwrites the default factory.
    ShopServer.trust();
  }
  @After public void stopShop(){shop.stop();HttpsURLConnection.setDefaultSSLSocketFactory(before);}
  void save()throws Exception{
    // Rewrites the whole file each time; the server reads it again on its next request.
    Files.write(data.toPath(),new JSONObject().put("max_upload",maxUpload).put("accounts",accounts).toString().getBytes("UTF-8"));
  }
  /**
   * Replaces the account's entries with exactly these; no arguments leaves the list empty.
   */
  void entries(JSONObject... e)throws Exception{acc.put("entries",new JSONArray());for(JSONObject x:e)acc.getJSONArray("entries").put(x);save();}
  static JSONObject entry(int daysBack,String desc,String amount)throws Exception{
    // The date is today minus `daysBack` with a fixed time, e.g. 1 gives yesterday at 10:15.
    return new JSONObject().put("date",LocalDate.now().minusDays(daysBack)+" 10:15").put("desc",desc).put("amount",amount);
  }
  String link(String token){return "https://localhost:"+shop.port()+"/shop/c/"+token;}
  /**
   * `setup()` takes the activity through create, start and resume. `ctl` is kept for later
   * lifecycle calls.
   */
  MainActivity launch(Intent i){ctl=Robolectric.buildActivity(MainActivity.class,i).setup();return app=ctl.get();}
  /** Opens the account by its link and waits until the server's copy is drawn. */
  MainActivity open()throws Exception{
    launch(new Intent(Intent.ACTION_VIEW,Uri.parse(link(TOK))));
    // Waits for the name `acc` holds now, so renames made before `open()` are awaited too.
    waitFor(()->shows(acc.optString("name")));
    return app;
  }
  /**
   * Runs the main-looper tasks due now; results posted there from HTTP requests only run when it
   * is idled.
   */
  static void idle(){shadowOf(Looper.getMainLooper()).idle();}
  static void waitFor(BooleanSupplier c)throws Exception{
    // Checks every 10 ms and idles the looper between checks. Fails the test after 10 s of
    // wall-clock time.
    for(long end=System.currentTimeMillis()+10000;!c.getAsBoolean();Thread.sleep(10)){
      if(System.currentTimeMillis()>end)fail("timed out");
      idle();
    }
  }
  /** Lets the poll loop's next tick run once its request has finished and it was scheduled. */
  void nextTick(int seconds)throws Exception{
    // The next tick is only queued after the current request finishes, so this waits for it first.
    // Advancing the looper clock then runs it without real waiting.
    waitFor(()->app.handler.hasMessagesOrCallbacks());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
  /** The showing texts of the newest open dialog, else of the activity. */
  View screen(){
    // The latest dialog may already be dismissed, hence the `isShowing` check.
    Dialog d=ShadowDialog.getLatestDialog();
    return d!=null&&d.isShowing()?d.getWindow().getDecorView():app.getWindow().getDecorView();
  }
  /** The shown views of a class in the tree, in drawing order. */
  static <T> List<T> views(View v,Class<T> c,List<T> out){
    // Depth-first, children in index order, keeping only views that are shown.
    if(c.isInstance(v)&&v.isShown())out.add(c.cast(v));
    if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)views(((ViewGroup)v).getChildAt(i),c,out);
    return out;
  }
  List<TextView> texts(){return views(screen(),TextView.class,new ArrayList<>());}
  TextView find(String text){
    // Skips `EditText` so typed input never counts as shown text. Needs the full text to match,
    // and returns the first hit in tree order.
    for(TextView t:texts())if(!(t instanceof EditText)&&t.getText().toString().equals(text))return t;
    return null;
  }
  boolean shows(String text){return find(text)!=null;}
  /**
   * For texts whose beginning varies, such as errors that end with the status code.
   */
  boolean showsEnding(String end){return texts().stream().anyMatch(t->t.getText().toString().endsWith(end));}
  void tap(String text){
    TextView t=find(text);
    if(t==null)fail("not shown: "+text);
    t.performClick();
    // Runs the work the click posted to the main looper before the test goes on.
    idle();
  }
}
