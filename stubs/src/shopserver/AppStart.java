/*
 * The start (see README), not a test: runs the app in its host, Robolectric, the way Android
 * opens a link. It starts the shop server's stand-in on stubs/shop.json (or -Dshop.data, on
 * -Dshop.port or a free port), makes the JVM trust its key, launches MainActivity with a VIEW
 * intent for https://localhost:<port>/c/<token> (the first token in the data, or -Dshop.token),
 * runs the main looper until the account is drawn and prints the texts the screen shows.
 */
package shopserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.pages.hakimherab.customer.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start()throws Exception{
    File data=new File(System.getProperty("shop.data","stubs/shop.json"));
    ShopServer shop=new ShopServer(data,Integer.getInteger("shop.port",0));
    ShopServer.trust();
    String token=System.getProperty("shop.token",
        new JSONObject(new String(Files.readAllBytes(data.toPath()),"UTF-8")).getJSONObject("accounts").keys().next());
    String link="https://localhost:"+shop.port()+"/c/"+token;
    System.out.println("shop server: https://localhost:"+shop.port()+"  opening "+link);
    MainActivity app=Robolectric.buildActivity(MainActivity.class,new Intent(Intent.ACTION_VIEW,Uri.parse(link))).setup().get();
    View screen=app.getWindow().getDecorView();
    List<String> shown=texts(screen,new ArrayList<>());
    for(long end=System.currentTimeMillis()+20000;System.currentTimeMillis()<end;Thread.sleep(10)){
      shadowOf(Looper.getMainLooper()).idle();
      shown=texts(screen,new ArrayList<>());
      if(shown.stream().anyMatch(t->t.startsWith("آخر تحديث")||t.startsWith("تعذر")||t.startsWith("الرابط")))break;
    }
    for(String t:shown)System.out.println(t);
    shop.stop();
  }
  static List<String> texts(View v,List<String> out){
    if(v instanceof TextView&&v.isShown()&&((TextView)v).getText().length()>0)out.add(((TextView)v).getText().toString());
    if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out);
    return out;
  }
}
