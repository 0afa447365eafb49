/*
 * Shows a customer their account with a shop and lets them message the shop. A pasted or opened
 * link is parsed into a server base URL and a token, which are saved. The account JSON (name,
 * balance, currency, entries) is then fetched, cached and drawn with period filters, and the cache
 * is shown as an offline copy when the network fails. The chat screen uses the /msg endpoints and
 * uploads camera, gallery or voice media to /media. A Handler poll loop updates the unread badge
 * every 20 s with a full refresh on every third tick, or fetches new messages every 4 s while
 * inChat is set. Every screen is built in code by clearing the single FrameLayout root, so view
 * fields from the previous screen stop being live.
 */
package dev.pages.hakimherab.customer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * ARGB palette shared by all view builders; RED marks positive amounts (invoices) and GREEN
   * marks zero or negative ones (payments).
   */
  static final int GREEN=0xFF129B5E, GOLD=0xFFF0BC4E, RED=0xFFD64545, NAVY=0xFF0f1b3d, BG=0xFFF1F4FF;
  /**
   * One preferences file "c" holds base, tok, cache (last good account JSON), cat (whether the
   * cached copy is being shown as offline) and welc (welcome notification already posted).
   */
  SharedPreferences prefs;
  /**
   * filter holds a chip key (today, yest, week, month, all); inFilter treats any other value as
   * all. render sets lastJson and lastOff so chip taps and printing can redraw without a network
   * call.
   */
  String base, token, lastJson=null, filter="all"; boolean lastOff=false;
  FrameLayout root;
  /**
   * Order matters: prefs must exist before base and token are read and before welc runs, and the
   * typefaces must be loaded before any txt or btn call builds a view.
   */
  protected void onCreate(Bundle s){super.onCreate(s);
    prefs=getSharedPreferences("c",0);
    // خط عربي تقني (Fallback للخط الافتراضي لو تعذر تحميله من الأصول)
    try{
      tfRegular=Typeface.createFromAsset(getAssets(),"fonts/IBMPlexSansArabic-Regular.ttf");
      tfMedium=Typeface.createFromAsset(getAssets(),"fonts/IBMPlexSansArabic-Medium.ttf");
      tfSemiBold=Typeface.createFromAsset(getAssets(),"fonts/IBMPlexSansArabic-SemiBold.ttf");
      tfBold=Typeface.createFromAsset(getAssets(),"fonts/IBMPlexSansArabic-Bold.ttf");
    }catch(Exception ex){tfRegular=Typeface.DEFAULT;tfMedium=Typeface.DEFAULT;tfSemiBold=Typeface.DEFAULT_BOLD;tfBold=Typeface.DEFAULT_BOLD;}
    if(Build.VERSION.SDK_INT>=21) getWindow().setStatusBarColor(NAVY);
    // RTL on the root makes every LinearLayout built later flow right to left, which matches the
    // Arabic text; VIEW_START alignment in txt depends on this.
    root=new FrameLayout(this); root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(BG); setContentView(root);
    // A link saved in an earlier session is reused here; if either value is null, route shows the
    // link screen.
    base=prefs.getString("base",null); token=prefs.getString("tok",null);
    // Android 13 and later needs a runtime grant before notifications can be posted; the answer to
    // request code 1 comes back through onRequestPermissionsResult, which retries welc.
    if(Build.VERSION.SDK_INT>=33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=0) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},1);
    // A link carried by the launch intent replaces the saved one and routes by itself; otherwise
    // route uses whatever was saved.
    if(!handleIntent(getIntent())) route();
    // Called on every launch, but welc posts only once and only when notifications are allowed.
    welc();
  }
  /**
   * setIntent is needed because route reads getIntent() for the "chat" extra; without it the old
   * launch intent would be checked.
   */
  protected void onNewIntent(Intent i){super.onNewIntent(i); setIntent(i); if(!handleIntent(i)) route();}
  /**
   * When a new link is accepted, the cached account and the offline flag are removed before route,
   * so showAccount shows the loading text instead of the previous account's data.
   */
  boolean handleIntent(Intent i){if(i==null||i.getData()==null) return false; String u=i.getData().toString(); if(parseLink(u)){prefs.edit().remove("cache").remove("cat").commit(); route(); return true;} return false;}
  /**
   * Only https links are accepted. The lazy base group stops at the first /c/ or /api/ segment,
   * and the token must be 20 to 64 characters from [A-Za-z0-9_-]. The lookahead rejects a longer
   * run instead of cutting it.
   */
  boolean parseLink(String u){
    if(u==null) return false;
    u=u.trim();// يُقبل أي رابط يحوي /c/<رمز> أو /api/<رمز> مهما كان الدليل قبله
    Matcher m=Pattern.compile("(https://[^\\s?#]*?)/(?:c|api)/([A-Za-z0-9_-]{20,64})(?![A-Za-z0-9_-])").matcher(u); if(!m.find()) return false;
    // Trailing slashes are stripped from base so later URLs built as base+"/api/" get a single
    // slash. The values are committed right away so a restart reuses them.
    base=m.group(1).replaceAll("/+$",""); token=m.group(2); prefs.edit().putString("base",base).putString("tok",token).commit(); return true;
  }
  /**
   * inChat is cleared first so the poll loop and refresh treat the account screen as active. The
   * "chat" extra is removed after use so later route calls don't reopen the chat.
   */
  void route(){ inChat=false; if(base==null||token==null) showLinkScreen(null); else {showAccount(); refresh(); if(getIntent()!=null&&getIntent().getBooleanExtra("chat",false)){getIntent().removeExtra("chat");showChat();}} }

  // === أقسام زمنية صارمة ===
  static int sectionIndex(String date, long nowMs){
    try{
      // الآن مقطوع لحدّ "اليوم" (00:00) ليكافئ مقارنة التواريخ وقت الجهاز
      Calendar nowC=Calendar.getInstance(); nowC.setTimeInMillis(nowMs);
      // Cutting now to local midnight makes the difference count calendar days rather than 24-hour
      // spans from this moment; at 23:59 an entry from that morning is still 0.
      nowC.set(Calendar.HOUR_OF_DAY,0); nowC.set(Calendar.MINUTE,0); nowC.set(Calendar.SECOND,0); nowC.set(Calendar.MILLISECOND,0);
      long startToday=nowC.getTimeInMillis();
      // Only the first ten characters are used, so a date carrying a time part such as "2024-05-01
      // 14:20" is reduced to "2024-05-01"; shorter strings throw and fall to 4.
      String ds=date.trim().substring(0,10);// نقتنص إن جاء التاريخ مختومًا بالوقت
      String[] a=ds.split("-");
      // clear() zeroes the time fields so dc is the entry's local midnight; Calendar months are
      // 0-based, hence the -1.
      Calendar dc=Calendar.getInstance(); dc.clear(); dc.set(Integer.parseInt(a[0]),Integer.parseInt(a[1])-1,Integer.parseInt(a[2]));
      // Rounding absorbs 23- or 25-hour days around a daylight-saving change. Example: start of
      // today 10 March, entry 8 March gives 172800000 ms / 86400000 = 2.0, so section 2.
      long diff=Math.round((startToday-dc.getTimeInMillis())/86400000.0); // عدد أيام الفرق
      if(diff<=0) return 0;// اليوم
      if(diff==1) return 1;// أمس
      if(diff<7) return 2;// آخر 7 أيام (قبل أمس)
      // Reached only when diff is at least 7. Example: today the 20th and entry the 5th gives 3;
      // an entry from last month gives 4. On the 3rd, an entry from the 30th of last month has
      // diff 4 and already returned 2.
      if(dc.get(Calendar.YEAR)==nowC.get(Calendar.YEAR)&&dc.get(Calendar.MONTH)==nowC.get(Calendar.MONTH)) return 3;// هذا الشهر قبل آخر 7 أيام
      return 4;// أقدم
    }catch(Exception e){return 4;}
  }
  /**
   * week and month use <=, so they include the shorter periods. An entry from today counts under
   * today, week, month and all; yesterday's is excluded from today only.
   */
  static boolean inFilter(String f,int s){
    if(f.equals("today")) return s==0;
    if(f.equals("yest")) return s==1;
    if(f.equals("week")) return s<=2;
    if(f.equals("month")) return s<=3;
    return true; // الكل
  }
  /**
   * DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes W, whose list starts
   * with Sunday. A bad date gives "", which the callers use to fall back to the raw string.
   */
  static String weekdayName(String date){ try{String[]a=date.trim().substring(0,10).split("-");Calendar c=Calendar.getInstance();c.clear();c.set(Integer.parseInt(a[0]),Integer.parseInt(a[1])-1,Integer.parseInt(a[2]));String[]W={"الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"};return W[c.get(Calendar.DAY_OF_WEEK)-1];}catch(Exception e){return "";}}
  String weekdayWithDate(String date){ String w=weekdayName(date); return w.length()==0?date:w+" "+date; }
  /**
   * Strings shorter than 10 characters come back unchanged. The time hm is taken from characters
   * 11 to 16, so "2024-05-01 14:20" or a 'T' form both yield "14:20". Only today and yesterday get
   * a label and time; other days show the weekday and the original string.
   */
  String niceDate(String d){
    if(d==null||d.length()<10) return d==null?"":d;
    int s=sectionIndex(d,System.currentTimeMillis()); String hm=d.length()>=16?d.substring(11,16):""; String wd=weekdayName(d);
    if(s==0) return wd+" · اليوم "+hm;
    if(s==1) return wd+" · أمس "+hm;
    return wd.length()==0?d:wd+" "+d;
  }

  /**
   * Converts dp to pixels with rounding: 16 dp at density 2.75 is 44.0 + 0.5, which truncates to
   * 44 px.
   */
  int dp(int d){return (int)(d*getResources().getDisplayMetrics().density+0.5f);}
  // === مكوّنات بخط نظيف موحّد ===
  Typeface tfRegular, tfMedium, tfSemiBold, tfBold;
  /**
   * Bold text uses the heaviest face only at 28 sp and above (the headline and balance) and
   * semibold below. Start alignment follows the RTL root, so text sits on the right.
   */
  TextView txt(String text,int sp,int color,boolean bold){
    TextView t=new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color);
    t.setTypeface(bold?(sp>=28?tfBold:tfSemiBold):tfRegular);
    t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    return t;
  }
  /**
   * The default state-list animator and elevation are removed so the flat rounded GradientDrawable
   * isn't shaded. A null listener is allowed; the media buttons attach theirs after creation.
   */
  Button btn(String text,int bg,int fg,View.OnClickListener l){Button b=new Button(this);b.setText(text);b.setTextColor(fg);b.setTextSize(16);b.setAllCaps(false);b.setTypeface(tfSemiBold);b.setStateListAnimator(null);b.setElevation(0);GradientDrawable g=new GradientDrawable();g.setColor(bg);g.setCornerRadius(dp(16));b.setBackground(g);b.setOnClickListener(l);b.setPadding(dp(16),dp(14),dp(16),dp(14));return b;}
  /**
   * -1 and -2 are MATCH_PARENT and WRAP_CONTENT; top is the gap above the child in dp.
   */
  LinearLayout.LayoutParams lp(int top){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(top);return p;}
  /**
   * White rounded card with a light border, shared by entry rows, the empty state and the link
   * input.
   */
  GradientDrawable card(){GradientDrawable g=new GradientDrawable();g.setColor(0xFFFFFFFF);g.setCornerRadius(dp(20));g.setStroke(dp(1),0xFFE6EAF6);return g;}

  /**
   * A non-null warn adds a red message under the input. It is used after a bad paste and after a
   * 403 or 404 from refresh.
   */
  void showLinkScreen(String warn){
    root.removeAllViews(); LinearLayout page=new LinearLayout(this);page.setOrientation(1);
    // === رأس داكن يحمل الهوية بزوايا سفلية مستديرة ===
    LinearLayout head=new LinearLayout(this); head.setOrientation(1); head.setPadding(dp(24),dp(56),dp(24),dp(40));
    GradientDrawable hg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF07164A,0xFF1D3AA8,0xFF3B2F9E});
    // The radii array holds x/y pairs for top-left, top-right, bottom-right and bottom-left, so
    // only the two bottom corners are rounded.
    float rr=dp(32); hg.setCornerRadii(new float[]{0,0,0,0,rr,rr,rr,rr}); head.setBackground(hg);
    head.addView(txt("حسابي",34,GOLD,true));
    TextView sub=txt("اعرف رصيدك أولاً بأول",16,0xFFB8C0DC,false); head.addView(sub,lp(4));
    page.addView(head,new LinearLayout.LayoutParams(-1,-2));
    LinearLayout ll=new LinearLayout(this); ll.setOrientation(1); ll.setPadding(dp(20),dp(24),dp(20),dp(20));
    ll.addView(txt("الصق رابط حسابك الذي أرسله لك المحل",15,0xFF3A4366,false));
    // A link is Latin text, so the field is forced to left-to-right inside the RTL layout while
    // its hint and padding match the card style.
    final EditText et=new EditText(this);et.setHint("https://...");et.setSingleLine(true);et.setInputType(InputType.TYPE_TEXT_VARIATION_URI);et.setTypeface(tfRegular);et.setTextSize(15);et.setTextDirection(View.TEXT_DIRECTION_LTR);et.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);et.setPadding(dp(16),dp(16),dp(16),dp(16));et.setBackground(card());
    ll.addView(et,lp(12));
    if(warn!=null) ll.addView(txt(warn,14,RED,false),lp(10));
    // A successful parse clears the cached account JSON so the old account isn't drawn, then route
    // builds the account screen and fetches. A failure rebuilds the whole screen with the warning,
    // which also empties the field.
    ll.addView(btn("فتح",GOLD,NAVY,new View.OnClickListener(){public void onClick(View v){String u=et.getText().toString();if(parseLink(u)){prefs.edit().remove("cache").commit();route();}else showLinkScreen("الرابط غير صحيح. الصق الرابط كاملاً كما وصلك");}}),lp(16));
    page.addView(ll,new LinearLayout.LayoutParams(-1,-2));
    root.addView(page,new FrameLayout.LayoutParams(-1,-1));
  }

  /**
   * These fields are assigned only by showAccount; render and refresh write to them, so refresh
   * checks refreshButton for null before showAccount has ever run.
   */
  LinearLayout list; TextView nameView,balanceView,currencyView,updatedView,stateView; Button refreshButton;
  LinearLayout chips;
  /**
   * Builds the account screen and draws the cached JSON at once, using the saved offline flag, so
   * the screen isn't empty while a request is pending. It never fetches by itself; the callers
   * call refresh afterwards.
   */
  void showAccount(){
    root.removeAllViews();
    ScrollView outer=new ScrollView(this); outer.setFillViewport(true); outer.setVerticalScrollBarEnabled(false);
    LinearLayout all=new LinearLayout(this); all.setOrientation(1);
    // === رأس رشيق يحمل الهوية: الاسم والرصيد ===
    LinearLayout head=new LinearLayout(this); head.setOrientation(1); head.setPadding(dp(18),dp(18),dp(18),dp(26));
    GradientDrawable hg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF07164A,0xFF1D3AA8,0xFF3B2F9E});
    float rr=dp(32); hg.setCornerRadii(new float[]{0,0,0,0,rr,rr,rr,rr}); head.setBackground(hg);
    // شريط أيقونات: شعار حسابي | عن المطوّر + الرسائل ملتصقان في اليسار
    LinearLayout top=new LinearLayout(this); top.setOrientation(0); top.setGravity(Gravity.CENTER_VERTICAL);
    // Weight 1 with zero width lets the title take the free space and pushes the icon buttons and
    // the messages button to the far (left) end.
    top.addView(txt("حسابي",24,0xFFFFFFFF,true),new LinearLayout.LayoutParams(0,-2,1));
    LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(dp(44),dp(44)); ip.rightMargin=dp(8);
    // Kind 0 draws a star and kind 1 a person; the drawing is done in iconBtn.
    top.addView(iconBtn(0,new View.OnClickListener(){public void onClick(View v){showFeatures();}}),ip);// شعار حسابي = مميزات التطبيق
    top.addView(iconBtn(1,new View.OnClickListener(){public void onClick(View v){showAbout();}}),ip);// عن المطوّر
    LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-2,-2);
    // chatBtnView also replaces tBadge, so the unread badge belongs to this new header.
    top.addView(chatBtnView(),bp);// الرسائل
    head.addView(top,lp(0));
    LinearLayout hero=new LinearLayout(this); hero.setOrientation(1); hero.setPadding(dp(20),dp(18),dp(20),dp(18));
    GradientDrawable hb=new GradientDrawable();hb.setColor(0x24FFFFFF);hb.setCornerRadius(dp(24));hb.setStroke(dp(1),0x55F0BC4E); hero.setBackground(hb);
    nameView=txt("",17,0xFFFFFFFF,true); stateView=txt("",12,0xFFFFE19A,false);
    balanceView=txt("",44,GOLD,true); currencyView=txt("",16,0xFFFFFFFF,false);
    updatedView=txt("",12,0xFFB8C0DC,false);
    // === الرصيد بخط ضخم والعملة بجانبه ===
    hero.addView(nameView);
    TextView lbl=txt("المتبقي عليك",13,0xFFB8C0DC,false); hero.addView(lbl,lp(12));
    LinearLayout rowB=new LinearLayout(this); rowB.setOrientation(0); rowB.setGravity(Gravity.BOTTOM);
    rowB.addView(balanceView);
    LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-2,-2); cp.rightMargin=dp(8);cp.bottomMargin=dp(8);
    rowB.addView(currencyView,cp); hero.addView(rowB,lp(0));
    View divider=new View(this); divider.setBackgroundColor(0x22FFFFFF);
    // The params object passed to addView is the one returned by getLayoutParams, so setting
    // topMargin afterwards still applies.
    hero.addView(divider,new LinearLayout.LayoutParams(-1,1));((LinearLayout.LayoutParams)divider.getLayoutParams()).topMargin=dp(12);
    hero.addView(updatedView,lp(10));
    hero.addView(stateView,lp(4));
    head.addView(hero,lp(18)); all.addView(head,new LinearLayout.LayoutParams(-1,-2));
    // === شريط الأدوات ===
    LinearLayout bar=new LinearLayout(this); bar.setOrientation(1); bar.setPadding(dp(16),dp(18),dp(16),dp(28));
    refreshButton=btn("تحديث",GOLD,NAVY,new View.OnClickListener(){public void onClick(View v){refresh();}});
    bar.addView(refreshButton,new LinearLayout.LayoutParams(-1,-2));
    bar.addView(btn("طباعة / كشف حساب PDF",0xFFE9ECF8,NAVY,new View.OnClickListener(){public void onClick(View v){printStatement();}}),lp(10));
    // === رأس الحركات + شريط تصفية الفترات ===
    bar.addView(txt("الحركات",18,NAVY,true),lp(24));
    HorizontalScrollView hsv=new HorizontalScrollView(this);hsv.setHorizontalScrollBarEnabled(false);hsv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    // Empty until render calls drawChips with the counts.
    chips=new LinearLayout(this);chips.setOrientation(0);chips.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);hsv.addView(chips);
    bar.addView(hsv,lp(10));
    list=new LinearLayout(this); list.setOrientation(1);
    bar.addView(list,lp(6));
    all.addView(bar,new LinearLayout.LayoutParams(-1,-2));
    outer.addView(all);
    root.addView(outer,new FrameLayout.LayoutParams(-1,-1));
    // Placeholder until render writes the formatted balance.
    balanceView.setText("...");
    String c=prefs.getString("cache",null);
    // Without a cache, the name line shows loading text until the first refresh renders or fails.
    if(c!=null) render(c,prefs.getBoolean("cat",false)); else nameView.setText("جارٍ التحميل...");
  }

  // === تنسيق المبالغ: أرقام لاتينية + فواصل آلاف ===
  static String formatAmount(String a){
    try{double d=Double.parseDouble(a.trim());
      if(d==Math.rint(d)) return String.format(Locale.US,"%,d",(long)d);
      return String.format(Locale.US,"%,.2f",d);
    }catch(Exception e){return a;}
  }
  /**
   * Reads the first 19 characters as a UTC timestamp and reformats them in the device time zone
   * with a weekday in front. Example: "2024-05-01T21:30:00Z" on a UTC+3 device gives "2024-05-02
   * 00:30" after that day's weekday name. Inputs shorter than 19 characters come back unchanged.
   */
  String when(String iso){
    if(iso==null||iso.length()<19) return iso==null?"":iso;
    try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));Date d=f.parse(iso.substring(0,19));SimpleDateFormat o=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);o.setTimeZone(TimeZone.getDefault());return weekdayWithDate(o.format(d));}
    catch(Exception e){return iso.replace('T',' ').substring(0,16);}
  }

  /**
   * lastJson and lastOff are stored before parsing, so chip taps and printing reuse this exact
   * payload. The counts always cover all entries, while only entries matching filter are drawn.
   */
  void render(String json,boolean off){
    lastJson=json; lastOff=off;
    try{JSONObject o=new JSONObject(json);nameView.setText(o.optString("name"));balanceView.setText(formatAmount(o.optString("balance","0")));currencyView.setText(o.optString("currency"));updatedView.setText("آخر تحديث: "+when(o.optString("updated")));stateView.setText(off?"غير متصل. هذه آخر نسخة محفوظة":"");
    list.removeAllViews(); JSONArray a=o.optJSONArray("entries");
    // فرز الحركات للأقسام + عدّادات للشريحات
    JSONArray flt=new JSONArray(); int total=0; int[]cnt=new int[5];
    // Null entries are skipped and not counted; cnt[0] holds today, cnt[1] yesterday, and cnt[2]
    // and cnt[3] are cumulative like inFilter. Example: one entry today, one yesterday and one ten
    // days ago in the same month give cnt {1,1,2,3} and total 3.
    if(a!=null)for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x==null)continue;int s=sectionIndex(x.optString("date"),System.currentTimeMillis());total++;if(s<=0)cnt[0]++;if(s==1)cnt[1]++;if(s<=2)cnt[2]++;if(s<=3)cnt[3]++;if(inFilter(filter,s))flt.put(x);}
    drawChips(cnt,total);
    // Two empty states: no entries at all, or none in the chosen period. The second tells the user
    // to pick another chip.
    if(flt.length()==0){
      LinearLayout box=new LinearLayout(this);box.setOrientation(1);box.setGravity(Gravity.CENTER);
      box.setPadding(dp(20),dp(34),dp(20),dp(34));box.setBackground(card());
      TextView t1=txt(total==0?"لا توجد حركات بعد":"لا توجد حركات في هذا القسم",17,NAVY,true);t1.setGravity(Gravity.CENTER);t1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);box.addView(t1);
      TextView t2=txt(total==0?"ستظهر هنا فواتيرك ودفعاتك عندما يسجلها المحل":"اختر قسماً آخر أو \"الكل\"",14,0xFF6b7391,false);t2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);box.addView(t2,lp(6));
      list.addView(box,lp(8));return;}
    for(int i=0;i<flt.length();i++){JSONObject x=flt.optJSONObject(i);if(x==null)continue;
      // An amount that won't parse counts as 0, so its row is labelled and coloured as a payment
      // while formatAmount still shows the raw text.
      String astr=x.optString("amount","0");double num=0;try{num=Double.parseDouble(astr.trim());}catch(Exception e){}
      LinearLayout row=new LinearLayout(this);row.setOrientation(0);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(14),dp(14),dp(14),dp(14));
      row.setBackground(card());row.setElevation(dp(1));
      // === نص كامل + أيقونة توضيحية + مبلغ بخلفية، مع تفاصيل عند الضغط ===
      FrameLayout badge=new FrameLayout(this);GradientDrawable bb=new GradientDrawable();bb.setColor(0xFFF1F3FB);bb.setCornerRadius(dp(14));badge.setBackground(bb);badge.addView(receiptIcon(),new FrameLayout.LayoutParams(dp(46),dp(46)));
      LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(dp(46),dp(46));blp.leftMargin=dp(12);
      row.addView(badge,blp);
      LinearLayout body=new LinearLayout(this);body.setOrientation(1);
      // The first line of desc is the row title; any further lines are only shown in the details
      // dialog.
      String[]parts=x.optString("desc").split("\n");
      String first=parts[0];
      body.addView(txt(first,16,NAVY,true));
      // The sign of the amount picks the label: above zero is an invoice, zero or below is a
      // payment.
      body.addView(txt((num>0?"فاتورة · ":"دفعة · ")+niceDate(x.optString("date")),12,0xFF6b7391,false));
      final JSONObject fin=x; // قابل للضغط فقط إذا كان هناك تفاصيل إضافية
      {boolean hasOther=(parts.length>1)||(x.optJSONArray("items")!=null&&x.optJSONArray("items").length()>0);if(hasOther){TextView more=txt("اضغط لعرض التفاصيل",12,0xFFB08A2E,false);more.setPadding(0,dp(3),0,0);body.addView(more);row.setOnClickListener(new View.OnClickListener(){public void onClick(View v){details(fin);}});}}
      // Positive amounts get an explicit "+" and red; negative ones already carry "-" from the
      // number and are green.
      TextView amt=txt((num>0?"+":"")+formatAmount(astr),16,num>0?RED:GREEN,true);
      amt.setPadding(dp(12),dp(6),dp(12),dp(6));amt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
      GradientDrawable ab=new GradientDrawable();ab.setColor(num>0?0x14D64545:0x14129B5E);ab.setCornerRadius(dp(12));amt.setBackground(ab);
      row.addView(body,new LinearLayout.LayoutParams(0,-2,1));row.addView(amt);
      list.addView(row,lp(10));}
    }catch(Exception e){nameView.setText("تعذر قراءة البيانات");}
  }

  /**
   * A manual refresh, which shows busy text on the button and reports errors.
   */
  void refresh(){refresh(false);}
  /**
   * Allows one account request at a time. It is set and cleared only on the main thread: refresh
   * runs there, and the clear happens in the runOnUiThread callback.
   */
  boolean busy=false;
  void refresh(final boolean auto){
    // Does nothing without a link or before showAccount has created refreshButton, so pollTick's
    // automatic call is ignored while the link screen is shown.
    if(busy||base==null||token==null||refreshButton==null)return;busy=true;
    if(!auto){refreshButton.setEnabled(false);refreshButton.setText("جارٍ التحديث...");}
    final String u=base+"/api/"+token;
    new Thread(new Runnable(){public void run(){
      // If opening the connection or the request throws, code stays 0 and res stays null, which
      // the callback treats as no response.
      String res=null;int code=0;try{HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setRequestMethod("GET");
        // Only a 200 body is read, up to about 256 KiB: the size check runs before each write, so
        // the total stays below 262144 + 4096 bytes. A longer body is cut and then fails JSON
        // parsing.
        int rc=c.getResponseCode();String got=null;if(rc==200){InputStream in=c.getInputStream();ByteArrayOutputStream bo=new ByteArrayOutputStream();byte[]b=new byte[4096];int n;while((n=in.read(b))>0 && bo.size()<256*1024)bo.write(b,0,n);in.close();got=bo.toString("UTF-8");}
        c.disconnect();code=rc;res=got;}catch(Exception e){}
      final String fo=res;final int fc=code;
      // On the main thread: a valid JSON 200 is cached and drawn, or just stored in lastJson while
      // the chat is open, and new entries raise a notification. A 403 or 404 removes the cache and
      // token (base is kept) and shows the link screen. Other failures are shown only for a manual
      // refresh.
      runOnUiThread(new Runnable(){public void run(){
        busy=false;
        if(refreshButton!=null){refreshButton.setEnabled(true);refreshButton.setText("تحديث");}
        // Parsing first means a 200 whose body isn't JSON never replaces the cache. newCount
        // compares against the previous cache, so it must run before the put below.
        if(fc==200&&fo!=null){try{new JSONObject(fo);String old=prefs.getString("cache",null);int added=newCount(old,fo);
          // cat is reset because this copy is live data, not an offline fallback.
          prefs.edit().putString("cache",fo).putBoolean("cat",false).commit();
          // لا نُعيد رسم الحساب أثناء المحادثة حتى لا نُدمّر صفحة الرسائل
          if(inChat||root==null||refreshButton==null) lastJson=fo; else render(fo,false); if(added>0)notifyNew(added);
        }catch(Exception e){fail(fc);} }
        else if(fc==404||fc==403){prefs.edit().remove("cache").remove("tok").commit();token=null;showLinkScreen("الرابط غير صالح أو أُلغي، أو لم يصل حسابك للسيرفر بعد. اطلب من المحل إعادة إرسال الرابط (رمز "+fc+")");}
        else if(!auto)fail(fc);//التحديث اليدوي فقط يُظهر الخطأ هنا؛ التحديث التلقائي يبقى هادئًا
      }});}}).start();}

  // === الرسائل: وسائط (صورة/صوت/فيديو) + إشعارات + محادثة حيّة ===
  File mdir(){File d=new File(getCacheDir(),"media");d.mkdirs();return d;}
  /**
   * Seconds to m:ss, for example 75 gives "1:15" and 5 gives "0:05".
   */
  String fmtDur(int s){return (s/60)+":"+(s%60<10?"0":"")+(s%60);}
  MediaRecorder recorder; File recFile; long recStartTime=0;
  /**
   * Only one voice clip plays at a time; playerId holds its media id, or "" when nothing plays.
   */
  TextView recTimerView; MediaPlayer player; String playerId="";
  /**
   * Posts to the main thread, so background upload and processing threads can call it.
   */
  void toastL(final String s){runOnUiThread(new Runnable(){public void run(){Toast.makeText(MainActivity.this,s,Toast.LENGTH_LONG).show();}});}

  // === إضافة وسائط: كاميرا تُسجّل مباشرة، أو معرض يختار صورة/فيديو موجودة ===
  File pendFile; String pendKind="image";
  /**
   * Refuses while a voice recording runs. pendFile must stay set until onActivityResult, which
   * reads it for request codes 81 and 82.
   */
  void mediaCam(String kind){
    if(recOn){toastL("أوقف التسجيل أولاً");return;}
    pendKind=kind;
    try{
      File[] old=mdir().listFiles();
      // Every camera launch also deletes media-cache files older than 48 hours, including
      // downloaded chat media and leftover .part files, which fetch then downloads again when
      // needed.
      if(old!=null)for(File f:old)if(System.currentTimeMillis()-f.lastModified()>48L*3600*1000)f.delete();
      pendFile=new File(mdir(),(kind.equals("video")?"v":"p")+System.currentTimeMillis()+(kind.equals("video")?".mp4":".jpg"));
      // The empty file exists before capture. The Uri names it under the authority
      // package+".media", and the ClipData plus the grant flags extend read and write access on
      // that Uri to the camera app that fills it.
      pendFile.createNewFile();
      // الكاميرا تكتب مباشرة في ملف داخلي عبر مزوّد المحتوى الخاص بالتطبيق
      Uri u=Uri.parse("content://"+getPackageName()+".media/"+pendFile.getName());
      Intent it=new Intent(kind.equals("video")?MediaStore.ACTION_VIDEO_CAPTURE:MediaStore.ACTION_IMAGE_CAPTURE);
      it.putExtra(MediaStore.EXTRA_OUTPUT,u);
      it.setClipData(ClipData.newRawUri("",u));
      it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // حدود الفيديو: 20 ثانية وجودة منخفضة وحجم أقصى
      if(kind.equals("video")){it.putExtra(MediaStore.EXTRA_DURATION_LIMIT,20);it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);it.putExtra(MediaStore.EXTRA_SIZE_LIMIT,2900000L);}
      // Request code 81 is a photo and 82 a video; 83 is used by mediaPick. onActivityResult
      // handles only 81 to 83.
      startActivityForResult(it,kind.equals("video")?82:81);
    }catch(Exception e){toastL("تعذر فتح الكاميرا");}
  }
  void mediaPick(){
    if(recOn){toastL("أوقف التسجيل أولاً");return;}
    try{
      Intent it=new Intent(Intent.ACTION_GET_CONTENT);
      it.setType("*/*");
      it.addCategory(Intent.CATEGORY_OPENABLE);
      it.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/*","video/*"});
      startActivityForResult(Intent.createChooser(it,"اختيار"),83);
    }catch(Exception e){toastL("تعذر فتح المعرض");}
  }
  /**
   * MAXPX limits the first decode; the final size limit is the 1280 px scale in procImage.
   */
  static final int MAXPX=2600;// أقصى بُعد للصورة عند فك ترميزها قبل المعالجة
  // ينسخ المحتوى المختار إلى ملف داخلي مع حد أقصى للحجم
  File copyUri(Uri u,long cap)throws Exception{
    File f=new File(mdir(),"g"+System.currentTimeMillis());
    InputStream in=getContentResolver().openInputStream(u);
    OutputStream out=new FileOutputStream(f);
    byte[]b=new byte[16384];int n;long t=0;
    try{while((n=in.read(b))>0){t+=n;if(t>cap)throw new Exception("big");out.write(b,0,n);}}
    catch(Exception e){in.close();out.close();f.delete();throw e;}
    in.close();out.close();return f;
  }
  /**
   * The first pass reads only the bounds, so the large bitmap is never decoded at full size. The
   * image is then sampled down, rotated by EXIF, scaled to at most 1280 px and re-encoded as JPEG
   * until it fits under 390000 bytes.
   */
  File procImage(File in)throws Exception{
    BitmapFactory.Options po=new BitmapFactory.Options();po.inJustDecodeBounds=true;BitmapFactory.decodeFile(in.getPath(),po);
    int s=1;while(Math.max(po.outWidth,po.outHeight)/s>MAXPX)s*=2;// تقليل العيّنة حتى لا يتجاوز أكبر ضلع MAXPX
    BitmapFactory.Options o2=new BitmapFactory.Options();o2.inSampleSize=s;Bitmap sb=BitmapFactory.decodeFile(in.getPath(),o2);if(sb==null)throw new Exception("decode");
    // EXIF orientations 6, 3 and 8 are the plain 90°, 180° and 270° rotations; mirrored values and
    // unreadable tags leave the image unrotated.
    int rot=0;try{int o=new ExifInterface(in.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,1);if(o==6)rot=90;else if(o==3)rot=180;else if(o==8)rot=270;}catch(Exception e){}
    // k is capped at 1 so small images are never enlarged.
    float k=Math.min(1f,1280f/Math.max(sb.getWidth(),sb.getHeight()));
    // Rotation and scaling happen in one createBitmap call with filtering, so the image is
    // resampled once.
    Matrix m=new Matrix();m.postRotate(rot);m.postScale(k,k);
    Bitmap b=Bitmap.createBitmap(sb,0,0,sb.getWidth(),sb.getHeight(),m,true);
    byte[]jpg=null;
    // Each pass tries qualities 80, 70, 60, 50 and 40 and stops at the first result of 390000
    // bytes or less. If none fits, the bitmap shrinks to 75% and the next pass starts, up to five
    // passes.
    for(int pass=0;pass<5;pass++){for(int q=80;q>=40;q-=10){ByteArrayOutputStream so=new ByteArrayOutputStream();b.compress(Bitmap.CompressFormat.JPEG,q,so);jpg=so.toByteArray();if(jpg.length<=390000)break;}if(jpg.length<=390000)break;b=Bitmap.createScaledBitmap(b,(int)(b.getWidth()*0.75),(int)(b.getHeight()*0.75),true);}
    // The final check allows up to 400000 bytes, slightly above the 390000 target; a larger result
    // throws "big".
    if(jpg==null||jpg.length>400000)throw new Exception("big");
    File out=new File(mdir(),"i"+System.currentTimeMillis()+".jpg");
    FileOutputStream fo=new FileOutputStream(out);fo.write(jpg);fo.close();
    return out;
  }
  /**
   * Other request codes go to the superclass; cancelled results are ignored. The work runs on a
   * new thread because copying, decoding and uploading all block.
   */
  protected void onActivityResult(final int req,int res,final Intent data){
    if(req<81||req>83){super.onActivityResult(req,res,data);return;}
    if(res!=RESULT_OK)return;
    new Thread(new Runnable(){public void run(){try{
      File src;String kind;
      if(req==83){
        // For gallery picks the kind comes from the resolver's MIME type. A missing type counts as
        // an image, and if it doesn't decode, procImage's "decode" error gives the generic failure
        // toast.
        Uri u=data.getData();String mt=getContentResolver().getType(u);if(mt==null)mt="";
        kind=mt.startsWith("video/")?"video":"image";
        // Gallery copies are capped at 3,200,000 bytes for video and 40,000,000 for images, before
        // any processing.
        src=copyUri(u,kind.equals("video")?3200000L:40000000L);
      }else{src=pendFile;kind=req==81?"image":"video";}
      // An empty file, for example when the camera wrote nothing, is dropped silently.
      if(src==null||src.length()==0)return;
      if(kind.equals("image")){
        final File out=procImage(src);
        upMedia("image",out.getName(),0);
      }else{
        // Videos above 3 MiB (3,145,728 bytes) are rejected, so a gallery video between that and
        // the copy cap of 3,200,000 reaches this toast.
        if(src.length()>3L*1024*1024){toastL("الفيديو كبير. اختر فيديو أقصر");return;}
        // The metadata duration is in milliseconds and becomes whole seconds; any failure leaves
        // 0, and upMedia then sends no dur parameter.
        int dur=0;try{MediaMetadataRetriever r=new MediaMetadataRetriever();r.setDataSource(src.getPath());dur=Integer.parseInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000;r.release();}catch(Exception e){}
        // The file is renamed to v<millis>s.mp4, or keeps its old name if the rename fails. Either
        // way it stays in mdir(), which upMedia requires because it opens the file by name from
        // there.
        File out=new File(mdir(),"v"+System.currentTimeMillis()+"s.mp4");
        if(!src.renameTo(out))out=src;
        upMedia("video",out.getName(),dur);
      }
    }catch(Exception e){toastL("big".equals(e.getMessage())?"الملف كبير. اختر أصغر":"تعذر تجهيز الملف");}}}).start();
  }
  /**
   * Blocking, so it runs only on worker threads. It POSTs the raw file with a fixed length and the
   * kind (plus dur capped at 600) in the query. On 2xx it fetches messages after lastId and adds
   * them on the main thread, so the sent item appears before the next poll.
   */
  void upMedia(final String kind,final String fname,final int dur){
    File f=new File(mdir(),fname);final String ct=kind.equals("image")?"image/jpeg":(kind.equals("audio")?"audio/mp4":"video/mp4");
    int code=0;
    // The file length is cast to int for fixed-length streaming; earlier checks keep every
    // uploaded file to a few megabytes.
    try{URL u=new URL(base+"/media/"+token+"?kind="+kind+(dur>0?"&dur="+Math.min(600,dur):""));HttpURLConnection c=(HttpURLConnection)u.openConnection();c.setConnectTimeout(15000);c.setReadTimeout(60000);c.setRequestMethod("POST");c.setDoOutput(true);c.setFixedLengthStreamingMode((int)f.length());c.setRequestProperty("Content-Type",ct);
      FileInputStream fi=new FileInputStream(f);try{OutputStream o=c.getOutputStream();byte[]b=new byte[16384];int n;while((n=fi.read(b))>0)o.write(b,0,n);o.close();
      code=c.getResponseCode();}finally{fi.close();c.disconnect();}}catch(Exception e){}
    if(code>=200&&code<300){final String[]r=req("GET",base+"/msg/"+token+(lastId.length()>0?"?since="+Uri.encode(lastId):""),null);runOnUiThread(new Runnable(){public void run(){if(r[0].equals("200"))addMsgs(r[1]);}});}
    else toastL(code==413?"الملف كبير جداً":"لم يُرسل. تأكد من الإنترنت ثم أعد المحاولة");
  }
  /**
   * Blocks the camera and gallery while recording and makes recTick and recStop return early once
   * cleared.
   */
  boolean recOn=false;// هل التسجيل جارٍ؟
  /**
   * Without the microphone grant it asks with request code 84 and returns; the result toast asks
   * the user to tap again, since recording doesn't start automatically.
   */
  void recStart(){
    if(Build.VERSION.SDK_INT>=23&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=0){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},84);return;}
    try{
      recFile=new File(mdir(),"a"+System.currentTimeMillis()+".m4a");
      recorder=new MediaRecorder();recorder.setAudioSource(MediaRecorder.AudioSource.MIC);recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      // Mono 16 kHz AAC at 32 kbps in MPEG-4 with a 120-second hard stop. Two minutes is about
      // 32000 × 120 / 8 = 480,000 bytes, under recStop's 600,000-byte limit.
      recorder.setAudioChannels(1);recorder.setAudioSamplingRate(16000);recorder.setAudioEncodingBitRate(32000);recorder.setMaxDuration(120000);recorder.setOutputFile(recFile.getPath());
      // Replaces the media button row with the timer row. Both rows exist only after showChat,
      // which is the only place the recording button is built.
      recorder.prepare();recorder.start();recStartTime=System.currentTimeMillis();recOn=true;rowMedia.setVisibility(View.GONE);rowRec.setVisibility(View.VISIBLE);recTick();
    }catch(Exception e){try{recorder.release();}catch(Exception x){}recorder=null;recOn=false;toastL("تعذر بدء التسجيل");}
  }
  /**
   * Updates the timer every 500 ms through the shared handler; onPause's
   * removeCallbacksAndMessages also drops this pending tick.
   */
  void recTick(){
    if(!recOn)return;
    int recSec=(int)((System.currentTimeMillis()-recStartTime)/1000);
    recTimerView.setText("جارٍ التسجيل  "+fmtDur(recSec));
    // Stops and sends at 118 s, before MediaRecorder's own 120-second limit cuts the file.
    if(recSec>=118){recStop(true);return;}
    handler.postDelayed(new Runnable(){public void run(){recTick();}},500);
  }
  /**
   * send=false cancels; a failing stop(), which happens when almost nothing was recorded, also
   * turns send off.
   */
  void recStop(boolean send){
    if(!recOn)return;
    // Clearing recOn first means an exception in stop() can't leave the UI stuck in recording
    // mode.
    recOn=false;// يصفّر القفل أولاً حتى لو رمى stop() استثناءً (تسجيل أقصر من ثانية)
    try{recorder.stop();}catch(RuntimeException e){send=false;}
    try{recorder.release();}catch(Exception e){}recorder=null;
    // The duration is measured by wall clock from recStartTime and is used for the dur parameter
    // and the play label.
    final int dur=(int)((System.currentTimeMillis()-recStartTime)/1000);
    rowRec.setVisibility(View.GONE);rowMedia.setVisibility(View.VISIBLE);
    final File f=recFile;
    // Cancelled, shorter than one second, missing or empty recordings are deleted instead of
    // uploaded.
    if(!send||dur<1||f==null||f.length()==0){if(f!=null)f.delete();return;}
    if(f.length()>600000){f.delete();toastL("التسجيل طويل جداً");return;}
    // The upload blocks, so it runs on its own thread.
    new Thread(new Runnable(){public void run(){upMedia("audio",f.getName(),dur);}}).start();
  }
  /**
   * Result codes: 1 is the notification request from onCreate and 84 is the microphone request
   * from recStart.
   */
  public void onRequestPermissionsResult(int code,String[]perms,int[]res){
    // Any granted non-zero request retries welc; welc checks its own flag and the notification
    // permission, so the call returns early when there's nothing to post.
    if(code!=0&&res.length>0&&res[0]==0)welc();// بعد منح الإذن نعيد محاولة إشعار الترحيب
    if(code==84)Toast.makeText(this,res.length>0&&res[0]==0?"اضغط تسجيل صوت مرة ثانية":"لازم تسمح للمايك",Toast.LENGTH_LONG).show();
  }
  /**
   * Returns a cached non-empty file at once; otherwise it downloads into name+".part" and renames
   * it only after the whole body arrived, so a partial download is never taken for a cached one.
   * The result is null on any error or non-200.
   */
  File fetch(String url,String name){
    File dir=mdir();
    File out=new File(dir,name);
    // The name must resolve to a path inside the media directory; a name such as "../x" gets null
    // and nothing is written.
    try{if(!out.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator))return null;}catch(Exception e){return null;}
    if(out.exists()&&out.length()>0)return out;
    try{URL u=new URL(url);HttpURLConnection c=(HttpURLConnection)u.openConnection();c.setConnectTimeout(15000);c.setReadTimeout(60000);
      if(c.getResponseCode()!=200){c.disconnect();return null;}
      InputStream in=c.getInputStream();File part=new File(mdir(),name+".part");OutputStream o=new FileOutputStream(part);byte[]b=new byte[16384];int n;long t=0;
      // Downloads stop and the partial file is deleted once they go past 4,500,000 bytes.
      while((n=in.read(b))>0){t+=n;if(t>4500000L){o.close();in.close();part.delete();return null;}o.write(b,0,n);}// حد أقصى لحجم الملف المنزّل
      o.close();in.close();c.disconnect();return part.renameTo(out)?out:null;
    }catch(Exception e){return null;}
  }
  /**
   * Own messages (me) get white text on the navy bubble. A text kind, or a media message with an
   * empty or "null" media_id, shows only the body text.
   */
  void addBody(LinearLayout bubble,JSONObject m,boolean me){
    String kind=m.optString("kind","text");String mid=m.optString("media_id","");
    if(kind.equals("text")||mid.length()==0||mid.equals("null")){bubble.addView(txt(m.optString("body"),16,me?0xFFFFFFFF:NAVY,false));return;}
    final String mediaUrl=base+"/media/"+token+"/"+mid;
    int dur=m.optInt("dur",0);
    if(kind.equals("image")){
      // Empty placeholder with a minimum height of 110 dp and a fixed width of 220 dp. It is added
      // before the download so the bubble order matches the message order.
      final ImageView iv=new ImageView(this);iv.setAdjustViewBounds(true);iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setMinimumHeight(dp(110));iv.setBackgroundColor(0x14808080);
      // نضيف الصورة فارغة أولاً ثم نملؤها بعد التنزيل
      bubble.addView(iv,new LinearLayout.LayoutParams(dp(220),-2));
      // The download and full-size decode run off the main thread; any failure leaves the grey
      // placeholder in place.
      new Thread(new Runnable(){public void run(){final File f=fetch(mediaUrl,mid+".jpg");if(f==null)return;
        final Bitmap b=BitmapFactory.decodeFile(f.getPath());if(b==null)return;
        // Once loaded, tapping opens the same bitmap in a fullscreen dialog, which a tap on the
        // image closes.
        runOnUiThread(new Runnable(){public void run(){iv.setImageBitmap(b);iv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){final Dialog dg=new Dialog(MainActivity.this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);ImageView full=new ImageView(MainActivity.this);full.setImageBitmap(b);full.setScaleType(ImageView.ScaleType.FIT_CENTER);full.setOnClickListener(new View.OnClickListener(){public void onClick(View v2){dg.dismiss();}});dg.setContentView(full);dg.show();}});}});
      }}).start();}
    else if(kind.equals("audio")){
      // The button shows the duration sent with the message; label is kept to restore the text
      // after playback or failure.
      final Button b=btn("تشغيل  "+fmtDur(dur),GOLD,NAVY,null);b.setTextSize(14);
      final String label="تشغيل  "+fmtDur(dur);
      b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        // منطق تبديل: الضغط على نفس المقطع أثناء تشغيله يوقفه؛ وعلى مقطع آخر يوقف القديم ويبدأ الجديد
        if(player!=null&&playerId.equals(mid)){try{player.stop();}catch(Exception e){}try{player.release();}catch(Exception e){}player=null;playerId="";b.setText(label);return;}
        // Tapping another clip stops the current one first and resets that clip's button through
        // playerButton, to the bare play text without a duration.
        if(player!=null){try{player.stop();}catch(Exception e){}try{player.release();}catch(Exception e){}player=null;if(playerButton!=null)playerButton.setText("تشغيل");}
        b.setText("جارٍ التحميل...");
        new Thread(new Runnable(){public void run(){final File f=fetch(mediaUrl,mid+".m4a");
          runOnUiThread(new Runnable(){public void run(){if(f==null){b.setText(label);Toast.makeText(MainActivity.this,"تعذر تحميل الصوت",Toast.LENGTH_LONG).show();return;}
            // prepare() is synchronous on the main thread but reads a local file. playerId and
            // playerButton are set before start, and the completion listener releases the player
            // and restores the label.
            try{player=new MediaPlayer();player.setDataSource(f.getPath());player.prepare();playerId=mid;playerButton=b;b.setText("إيقاف");player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){public void onCompletion(MediaPlayer mp){try{mp.release();}catch(Exception e){}player=null;playerId="";b.setText(label);}});player.start();}
            catch(Exception e){player=null;playerId="";b.setText(label);Toast.makeText(MainActivity.this,"تعذر تشغيل الصوت",Toast.LENGTH_LONG).show();}}});
        }}).start();
      }});
      bubble.addView(b,new LinearLayout.LayoutParams(dp(200),-2));
    }
    else{
      // Each tap goes through fetch, which returns the cached file after the first download, then
      // plays it in a fullscreen dialog.
      final Button b=btn("تشغيل الفيديو  "+fmtDur(dur),GOLD,NAVY,null);b.setTextSize(14);
      final String label="تشغيل الفيديو  "+fmtDur(dur);
      b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
        b.setText("جارٍ التحميل...");
        new Thread(new Runnable(){public void run(){final File f=fetch(mediaUrl,mid+".mp4");
          runOnUiThread(new Runnable(){public void run(){b.setText(label);if(f==null){Toast.makeText(MainActivity.this,"تعذر تحميل الفيديو",Toast.LENGTH_LONG).show();return;}
            // A black fullscreen dialog holds a VideoView with system media controls and a close
            // button anchored top-start.
            final Dialog dg=new Dialog(MainActivity.this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);FrameLayout fl=new FrameLayout(MainActivity.this);fl.setBackgroundColor(0xFF000000);
            final VideoView vv=new VideoView(MainActivity.this);MediaController mc=new MediaController(MainActivity.this);mc.setAnchorView(vv);vv.setMediaController(mc);vv.setVideoPath(f.getPath());
            fl.addView(vv,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
            Button x=btn("إغلاق",0x66FFFFFF,0xFFFFFFFF,new View.OnClickListener(){public void onClick(View v2){dg.dismiss();}});x.setTextSize(13);
            FrameLayout.LayoutParams xp=new FrameLayout.LayoutParams(-2,-2,Gravity.START|Gravity.TOP);xp.setMargins(dp(10),dp(30),0,0);fl.addView(x,xp);
            dg.setContentView(fl);dg.show();vv.start();
          }});
        }}).start();
      }});
      bubble.addView(b,new LinearLayout.LayoutParams(dp(220),-2));
    }
  }
  /**
   * A blocking HTTP helper that returns {status, body}; any exception gives {"0",""}. It must run
   * off the main thread. For 400 and above the error stream is read, and bodies are capped like
   * refresh's.
   */
  String[] req(String method,String url,String body){
    try{HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setRequestMethod(method);
      // A JSON body is sent as UTF-8. The empty string "" used to mark messages read still makes a
      // POST with an empty body.
      if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");OutputStream o=c.getOutputStream();o.write(body.getBytes("UTF-8"));o.close();}
      int code=c.getResponseCode();InputStream in=code>=400?c.getErrorStream():c.getInputStream();String r="";
      if(in!=null){ByteArrayOutputStream bo=new ByteArrayOutputStream();byte[]b=new byte[4096];int n;while((n=in.read(b))>0&&bo.size()<256*1024)bo.write(b,0,n);in.close();r=bo.toString("UTF-8");}
      c.disconnect();return new String[]{""+code,r};}
    catch(Exception e){return new String[]{"0",""};}
  }

  // === مزامنة الإشعارات ===
  protected void onResume(){super.onResume(); paused=false; if(recOn)recTick(); if(token!=null){ if(!inChat&&lastJson!=null)refresh(true); pollTick(); }}
  /**
   * Removes every pending handler callback, which stops the poll loop and the recording timer
   * while paused. onResume restarts both, and it refreshes quietly only on the account screen
   * after data was drawn.
   */
  protected void onPause(){super.onPause(); paused=true; handler.removeCallbacksAndMessages(null);}
  /**
   * tick counts account-screen polls; playerButton is the button of the clip now playing. The
   * Handler is created on the main thread, so everything it runs executes there even when posted
   * from worker threads. pollR is the poll loop's tick, and paused keeps a request that ends after
   * onPause from scheduling the next one.
   */
  int tick=0;boolean quiet=false;Button playerButton;Handler handler=new Handler();
  boolean paused=false;Runnable pollR=new Runnable(){public void run(){pollTick();}};
  /**
   * lastId is the id of the newest message shown and is sent as the since cursor; unread keeps the
   * count so a rebuilt badge can show it again.
   */
  TextView tBadge; int unread=0; boolean inChat=false; String lastId="";
  /**
   * Ids of messages already shown. addMsgs checks it so overlapping since responses add no
   * duplicate bubbles; showChat clears it.
   */
  java.util.ArrayList<String> seen=new java.util.ArrayList<String>();
  /**
   * Counts above 9 show "9+" and zero hides the badge; the value is stored even while no badge
   * view exists.
   */
  void setBadge(int n){unread=n;if(tBadge!=null){tBadge.setText(n>9?"9+":String.valueOf(n));tBadge.setVisibility(n>0?View.VISIBLE:View.GONE);}}
  /**
   * Removes the pending poll ticks (not the recording timer) before running, so calls from
   * onResume, showChat and leaveChat collapse into the tick scheduled last.
   */
  void pollTick(){
    handler.removeCallbacks(pollR);
    if(base==null||token==null)return;
    new Thread(new Runnable(){public void run(){
      if(inChat){
        // Asks only for messages after lastId; the first chat load with an empty lastId fetches
        // the whole history.
        String u=base+"/msg/"+token+(lastId.length()>0?"?since="+Uri.encode(lastId):"");
        final String[]r=req("GET",u,null);
        // A result that arrives after the user left the chat is dropped, because msgBox belongs to
        // the old screen.
        runOnUiThread(new Runnable(){public void run(){if(!inChat)return;if(r[0].equals("200"))addMsgs(r[1]);}});
      } else {
        tick++;
        // حساب جوهري: عدّاد خفيف دائماً، وتحديث مالي كامل كل 60ث
        if(tick%3==0) runOnUiThread(new Runnable(){public void run(){if(!inChat)refresh(true);}});
        // The /unread GET is expected to return {"unread": n}; anything that doesn't parse leaves
        // the badge unchanged.
        final String[]r=req("GET",base+"/msg/"+token+"/unread",null);
        runOnUiThread(new Runnable(){public void run(){if(inChat)return;if(r[0].equals("200"))try{setBadge(new JSONObject(r[1]).optInt("unread",0));}catch(Exception e){}}});
      }
      // The next tick is scheduled after the request finishes, so the real period is the delay (4
      // s in chat, 20 s otherwise) plus the request time; none is scheduled once paused.
      runOnUiThread(new Runnable(){public void run(){if(!paused)handler.postDelayed(pollR, inChat?4000:20000);}});
    }}).start();
  }
  /**
   * Called for each new account header; it replaces tBadge and restores the stored count with
   * setBadge(unread).
   */
  View chatBtnView(){
    FrameLayout f=new FrameLayout(this);Button b=btn("الرسائل",0x22FFFFFF,0xFFFFFFFF,new View.OnClickListener(){public void onClick(View v){showChat();}});b.setTextSize(14);b.setPadding(dp(14),0,dp(14),0);f.addView(b,new FrameLayout.LayoutParams(-2,dp(42)));
    tBadge=new TextView(this);tBadge.setTextColor(0xFFFFFFFF);tBadge.setTextSize(11);tBadge.setTypeface(Typeface.DEFAULT_BOLD);tBadge.setGravity(Gravity.CENTER);
    GradientDrawable bg=new GradientDrawable();bg.setColor(0xFFE03B3B);bg.setCornerRadius(dp(10));bg.setStroke(dp(2),0xFFFFFFFF);tBadge.setBackground(bg);
    // LEFT|TOP pins the badge to the button's top-left corner in absolute terms, whatever the
    // layout direction.
    FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(dp(20),dp(20));bp.gravity=Gravity.LEFT|Gravity.TOP;f.addView(tBadge,bp);setBadge(unread);
    return f;
  }
  ScrollView msgSv;LinearLayout msgBox;EditText msgIn;
  LinearLayout rowMedia,rowRec;
  /**
   * Entering the chat resets the cursor and the seen list, because msgBox is new and must be
   * filled with the full history again.
   */
  void showChat(){
    inChat=true;lastId="";seen.clear();
    root.removeAllViews();LinearLayout ch=new LinearLayout(this);ch.setOrientation(1);ch.setBackgroundColor(BG);
    LinearLayout top=new LinearLayout(this);top.setOrientation(0);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(dp(18),dp(18),dp(18),dp(20));
    GradientDrawable tg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF07164A,0xFF1D3AA8,0xFF3B2F9E});tg.setCornerRadii(new float[]{0,0,0,0,dp(28),dp(28),dp(28),dp(28)});top.setBackground(tg);// رأس بنفس شكل الصفحة الرئيسية
    top.addView(txt("الرسائل",22,0xFFFFFFFF,true),new LinearLayout.LayoutParams(0,-2,1));
    top.addView(btn("رجوع",0x22FFFFFF,0xFFFFFFFF,new View.OnClickListener(){public void onClick(View v){leaveChat();}}));
    ch.addView(top,new LinearLayout.LayoutParams(-1,-2));
    msgSv=new ScrollView(this);msgBox=new LinearLayout(this);msgBox.setOrientation(1);msgBox.setPadding(dp(12),dp(12),dp(12),dp(12));
    msgSv.addView(msgBox);ch.addView(msgSv,new LinearLayout.LayoutParams(-1,0,1));
    LinearLayout bar=new LinearLayout(this);bar.setOrientation(0);bar.setPadding(dp(12),dp(10),dp(12),dp(12));bar.setBackgroundColor(0xFFFFFFFF);bar.setGravity(Gravity.CENTER_VERTICAL);
    msgIn=new EditText(this);msgIn.setHint("اكتب رسالة");msgIn.setTypeface(tfRegular);msgIn.setTextSize(16);msgIn.setPadding(dp(16),dp(10),dp(16),dp(10));
    GradientDrawable ig=new GradientDrawable();ig.setColor(0xFFF1F3FB);ig.setCornerRadius(dp(22));msgIn.setBackground(ig);msgIn.setMaxLines(4);
    // Messages are limited to 1000 characters at input time.
    msgIn.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
    bar.addView(msgIn,new LinearLayout.LayoutParams(0,-2,1));
    LinearLayout.LayoutParams sb=new LinearLayout.LayoutParams(-2,-2);sb.leftMargin=dp(8);
    bar.addView(btn("إرسال",GOLD,NAVY,new View.OnClickListener(){public void onClick(View v){sendMsg();}}),sb);
    LinearLayout tray=new LinearLayout(this);tray.setOrientation(1);tray.setBackgroundColor(0xFFFFFFFF);
    tray.addView(bar,new LinearLayout.LayoutParams(-1,-2));
    rowMedia=new LinearLayout(this);rowMedia.setOrientation(0);rowMedia.setPadding(dp(12),dp(0),dp(12),dp(10));
    String[]ql={"معرض","صورة","فيديو","تسجيل صوت"};
    // Button index selects the action: 0 gallery, 1 photo, 2 video, 3 voice recording.
    for(int i=0;i<4;i++){final int k=i;Button mb=btn(ql[i],0xFFEEF1F9,NAVY,new View.OnClickListener(){public void onClick(View v){if(k==0)mediaPick();else if(k==1)mediaCam("image");else if(k==2)mediaCam("video");else recStart();}});mb.setTextSize(13);mb.setPadding(dp(6),dp(8),dp(6),dp(8));
      LinearLayout.LayoutParams qp=new LinearLayout.LayoutParams(0,-2,1);qp.leftMargin=dp(i==0?0:6);rowMedia.addView(mb,qp);}
    tray.addView(rowMedia,new LinearLayout.LayoutParams(-1,-2));
    // Hidden until recStart swaps it in for rowMedia; recStop swaps them back.
    rowRec=new LinearLayout(this);rowRec.setOrientation(0);rowRec.setGravity(Gravity.CENTER_VERTICAL);rowRec.setPadding(dp(12),dp(0),dp(12),dp(10));rowRec.setVisibility(View.GONE);
    recTimerView=txt("جارٍ التسجيل  0:00",15,RED,true);
    rowRec.addView(recTimerView,new LinearLayout.LayoutParams(0,-2,1));
    Button canc=btn("إلغاء",0xFFEEF1F9,NAVY,new View.OnClickListener(){public void onClick(View v){recStop(false);}});canc.setTextSize(13);rowRec.addView(canc);
    Button sendRec=btn("إيقاف وإرسال",GOLD,NAVY,new View.OnClickListener(){public void onClick(View v){recStop(true);}});sendRec.setTextSize(13);
    LinearLayout.LayoutParams srp=new LinearLayout.LayoutParams(-2,-2);srp.leftMargin=dp(8);rowRec.addView(sendRec,srp);
    tray.addView(rowRec,new LinearLayout.LayoutParams(-1,-2));
    ch.addView(tray,new LinearLayout.LayoutParams(-1,-2));
    root.addView(ch,new FrameLayout.LayoutParams(-1,-1));
    new Thread(new Runnable(){public void run(){
      final String[]r=req("GET",base+"/msg/"+token,null);
      // Messages are marked read on the server only after the history loaded successfully.
      if(r[0].equals("200"))req("POST",base+"/msg/"+token+"/unread","");
      // On success the bubbles are added and the badge cleared; on failure an error line is shown.
      // Polling starts in both cases, so a later tick can still load messages.
      runOnUiThread(new Runnable(){public void run(){if(r[0].equals("200")){addMsgs(r[1]);setBadge(0);}else msgBox.addView(txt("تعذر تحميل الرسائل. تأكد من الإنترنت",14,RED,false));pollTick();}});
    }}).start();
  }
  /**
   * Cancels any recording without sending and releases the player, then rebuilds the account
   * screen from the cache, refreshes and restarts the slower poll.
   */
  void leaveChat(){
    if(recOn)recStop(false);
    if(player!=null){try{player.release();}catch(Exception e){}player=null;playerId="";}
    inChat=false;showAccount();refresh();pollTick();
  }
  /**
   * Adds bubbles for ids not yet in seen and moves lastId to the last new id in array order, so
   * the server must list messages oldest first. Parse errors end the loop quietly.
   */
  void addMsgs(String json){try{
    JSONArray a=new JSONObject(json).optJSONArray("messages");if(a==null||msgBox==null)return;
    boolean added=false,fromShop=false;
    for(int i=0;i<a.length();i++){JSONObject m=a.getJSONObject(i);String id=m.optString("id");if(seen.contains(id))continue;
      seen.add(id);lastId=id;boolean me="customer".equals(m.optString("sender"));if(!me)fromShop=true;
      LinearLayout bubble=new LinearLayout(this);bubble.setOrientation(1);bubble.setPadding(dp(12),dp(8),dp(12),dp(6));
      // Radii pairs run top-left, top-right, bottom-right, bottom-left: own bubbles get a small
      // bottom-left corner, shop bubbles a small bottom-right one.
      GradientDrawable bg=new GradientDrawable();bg.setColor(me?NAVY:0xFFFFFFFF);bg.setCornerRadii(me?new float[]{dp(18),dp(18),dp(18),dp(18),dp(18),dp(18),dp(4),dp(4)}:new float[]{dp(18),dp(18),dp(18),dp(18),dp(4),dp(4),dp(18),dp(18)});if(!me)bg.setStroke(dp(1),0xFFE6EAF6);bubble.setBackground(bg);
      addBody(bubble,m,me);
      bubble.addView(txt(when(m.optString("created_at")),10,me?0xFFB8C0DC:0xFF8A91AD,false));
      // In RTL, START puts own messages on the right and END puts the shop's on the left, with a
      // 50 dp gap on the opposite side (left for own, right for the shop's).
      LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-2,-2);bp.topMargin=dp(6);bp.gravity=me?Gravity.START:Gravity.END;bp.setMargins(me?dp(50):0,dp(6),me?0:dp(50),0);msgBox.addView(bubble,bp);added=true;}
    // The scroll is posted so it runs after the new bubbles are laid out and fullScroll reaches
    // the real bottom.
    if(added){msgSv.post(new Runnable(){public void run(){msgSv.fullScroll(View.FOCUS_DOWN);}});
      // Any shop message shown marks the conversation read on the server, off the main thread.
      if(fromShop)new Thread(new Runnable(){public void run(){req("POST",base+"/msg/"+token+"/unread","");}}).start();}
  }catch(Exception e){}}
  /**
   * Blank input is ignored. The field is disabled during the request to avoid double sends, and it
   * is cleared only on 2xx, so failed text stays to retry.
   */
  void sendMsg(){
    final String text=msgIn.getText().toString().trim();if(text.length()==0)return;
    msgIn.setEnabled(false);
    new Thread(new Runnable(){public void run(){
      // JSONObject builds the body, so quotes and newlines in the text are escaped.
      String body;try{body=new JSONObject().put("body",text).toString();}catch(Exception e){return;}
      final String[]r=req("POST",base+"/msg/"+token,body);
      // After a successful send it fetches after lastId so the new message appears at once.
      String[]after=null;if(r[0].startsWith("2"))after=req("GET",base+"/msg/"+token+(lastId.length()>0?"?since="+Uri.encode(lastId):""),null);
      final String[]fr=after;
      runOnUiThread(new Runnable(){public void run(){msgIn.setEnabled(true);if(r[0].startsWith("2")){msgIn.setText("");if(fr!=null&&fr[0].equals("200"))addMsgs(fr[1]);}else Toast.makeText(MainActivity.this,"لم تُرسل الرسالة، تأكد من الإنترنت ثم أعد المحاولة",Toast.LENGTH_LONG).show();}});
    }}).start();
  }
  /**
   * Counts entries in the new JSON whose date|desc|amount key isn't in the old one, payments
   * included. It returns 0 without an old cache (first load) or on a parse error. Example: old
   * {A,B} and new {A,B,C} gives 1.
   */
  int newCount(String oldJson,String newJson){
    if(oldJson==null)return 0;
    try{java.util.HashSet<String>old=new java.util.HashSet<String>();
      JSONArray oa=new JSONObject(oldJson).optJSONArray("entries");
      if(oa!=null)for(int i=0;i<oa.length();i++)old.add(oa.getJSONObject(i).optString("date")+"|"+oa.getJSONObject(i).optString("desc")+"|"+oa.getJSONObject(i).optString("amount"));
      JSONArray na=new JSONObject(newJson).optJSONArray("entries");
      int c=0;if(na!=null)for(int i=0;i<na.length();i++){JSONObject x=na.getJSONObject(i);if(!old.contains(x.optString("date")+"|"+x.optString("desc")+"|"+x.optString("amount")))c++;}
      return c;
    }catch(Exception e){return 0;}
  }
  /**
   * With a cache it marks the copy offline and redraws it with the offline notice. Without one it
   * shows the error and the HTTP code when above 0; 0 means no response arrived.
   */
  void fail(int code){
    String c=prefs.getString("cache",null);
    if(c!=null){prefs.edit().putBoolean("cat",true).commit();render(c,true);}
    else{nameView.setText("");stateView.setText("تعذر الاتصال"+(code>0?" (رمز "+code+")":"")+". تأكد من الإنترنت ثم اضغط تحديث");}
  }

  // === مكوّنات الواجهة ===
  // زر أيقونة مرسومة: 0 = نجمة (المميزات)، 1 = شخص (عن المطوّر)
  View iconBtn(final int kind,View.OnClickListener l){
    // Paths use a 24-unit grid. s = width/24 × 0.6 shrinks the icon to 60% of the view, and the
    // 20% translate centres it. Example: an 88-px view gives s = 2.2, a 52.8-px icon and a 17.6-px
    // offset.
    View v=new View(this){protected void onDraw(Canvas cv){float w=getWidth(),h=getHeight();float u=w/24f;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(0xFFFFFFFF);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.7f*u*0.9f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
      cv.save();cv.translate(w*0.2f,h*0.2f);
      float s=u*0.6f;Path path=new Path();
      // Ten points alternating outer tips and inner corners trace a star outline; the else branch
      // draws a head circle and shoulder curves.
      if(kind==0){path.moveTo(12*s,3*s);path.lineTo(14.7f*s,8.6f*s);path.lineTo(20.8f*s,9.5f*s);path.lineTo(16.4f*s,13.8f*s);path.lineTo(17.4f*s,19.9f*s);path.lineTo(12*s,17*s);path.lineTo(6.6f*s,19.9f*s);path.lineTo(7.6f*s,13.8f*s);path.lineTo(3.2f*s,9.5f*s);path.lineTo(9.3f*s,8.6f*s);path.close();cv.drawPath(path,p);}
      else{cv.drawCircle(12*s,8*s,4*s,p);path.moveTo(4*s,21*s);path.cubicTo(4*s,16.6f*s,7.6f*s,14*s,12*s,14*s);path.cubicTo(16.4f*s,14*s,20*s,16.6f*s,20*s,21*s);cv.drawPath(path,p);}
      cv.restore();
    }};
    GradientDrawable g=new GradientDrawable();g.setColor(0x22FFFFFF);g.setCornerRadius(dp(14));v.setBackground(g);
    v.setOnClickListener(l);
    // Content descriptions let screen readers name the drawn icons.
    v.setContentDescription(kind==0?"مميزات التطبيق":"حول المطور");
    return v;
  }
  // شريحات تصفية الفترات مع عدد الحركات في كل منها
  void drawChips(int[] cnt,int total){
    if(chips==null)return;
    chips.removeAllViews();
    String[]keys={"today","yest","week","month","all"},labels={"اليوم","أمس","الأسبوع","الشهر","الكل"};
    // The counts line up with keys: today, yesterday only, cumulative week, cumulative month, and
    // all entries.
    int[]n={cnt[0],cnt[1],cnt[2],cnt[3],total};
    for(int i=0;i<5;i++){final String key=keys[i];boolean on=key.equals(filter);
      TextView t=txt(labels[i]+" "+n[i],14,on?NAVY:0xFF3A4366,true);t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);t.setPadding(dp(14),dp(9),dp(14),dp(9));
      GradientDrawable g=new GradientDrawable();g.setColor(on?GOLD:0xFFFFFFFF);g.setCornerRadius(dp(20));if(!on)g.setStroke(dp(1),0xFFD9DEEE);t.setBackground(g);
      t.setOnClickListener(new View.OnClickListener(){public void onClick(View v){filter=key;if(lastJson!=null)render(lastJson,lastOff);}});
      LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.leftMargin=dp(8);chips.addView(t,p);}
  }
  View receiptIcon(){
    // k = width/46 × 1.15 and s = 0.55k map the 24-unit grid. The translate puts grid point
    // (12,12) at the view centre; a 46-px view gives s ≈ 0.63 and an icon about 15 px wide.
    return new View(this){protected void onDraw(Canvas cv){float w=getWidth(),h=getHeight();float k=w/46f*1.15f;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(0xFFB08A2E);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.8f*k);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
      cv.translate(w*.5f-12*k*.55f,h*.5f-12*k*.55f);// يمركز الأيقونة داخل العنصر
      float s=k*.55f;
      Path r=new Path();r.moveTo(5*s,2*s);r.lineTo(19*s,2*s);r.lineTo(19*s,22*s);r.lineTo(16.5f*s,20*s);r.lineTo(14*s,22*s);r.lineTo(11.5f*s,20*s);r.lineTo(9*s,22*s);r.lineTo(7*s,20*s);r.lineTo(5*s,22*s);r.close();cv.drawPath(r,p);// فاتورة مموّجة السفلية
      cv.drawLine(8.5f*s,8*s,15.5f*s,8*s,p);cv.drawLine(8.5f*s,12*s,15.5f*s,12*s,p);// سطران
    }};
  }
  // تهريب نصوص HTML
  String escapeHtml(String s){return s==null?"":s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");}
  WebView printView;
  /**
   * Prints the same filtered view the screen shows, built as RTL HTML from lastJson. Without data
   * it only shows a toast.
   */
  void printStatement(){
    if(lastJson==null){Toast.makeText(this,"لا توجد بيانات للطباعة",Toast.LENGTH_SHORT).show();return;}
    try{
      JSONObject o=new JSONObject(lastJson);JSONArray a=o.optJSONArray("entries");
      String cur=o.optString("currency");
      String[]labels={"اليوم","أمس","آخر 7 أيام","هذا الشهر","الكل"},keys={"today","yest","week","month","all"};
      // The heading uses longer period names than the chips; any unknown filter keeps "all".
      String sect="الكل";for(int i=0;i<5;i++)if(keys[i].equals(filter))sect=labels[i];
      // The @font-face urls are relative and resolve against the asset base URL given to
      // loadDataWithBaseURL.
      StringBuilder h=new StringBuilder("<html dir='rtl'><head><meta charset='utf-8'><style>@font-face{font-family:P;src:url('fonts/IBMPlexSansArabic-Regular.ttf');font-weight:400}@font-face{font-family:P;src:url('fonts/IBMPlexSansArabic-Bold.ttf');font-weight:700}body{font-family:P,sans-serif;color:#0f1b3d;margin:18px}h1{margin:0;font-size:24px}.s{color:#6b7391;font-size:13px}.bx{border:2px solid #d4a64a;border-radius:12px;padding:12px 16px;margin:14px 0;font-size:20px;font-weight:700}table{width:100%;border-collapse:collapse;font-size:14px}th{background:#0f1b3d;color:#fff;padding:8px;text-align:right}td{padding:8px;border-bottom:1px solid #e4e8f6}.n{text-align:left;font-weight:700;white-space:nowrap}</style></head><body>");
      h.append("<h1>كشف حساب</h1><div class='s'>").append(escapeHtml(o.optString("name"))).append(" · القسم: ").append(sect)
       .append(" · ").append(escapeHtml(when(o.optString("updated")))).append("</div>");
      h.append("<div class='bx'>المتبقي عليك: ").append(escapeHtml(formatAmount(o.optString("balance","0"))))
       .append(" ").append(escapeHtml(cur)).append("</div>");
      h.append("<table><tr><th>التاريخ</th><th>البيان</th><th>المبلغ</th></tr>");
      // net sums only the listed amounts; for example +500 and -200 give 300.0, which formatAmount
      // shows as "300".
      double net=0;
      if(a!=null)for(int i=0;i<a.length();i++){JSONObject x=a.optJSONObject(i);if(x==null)continue;
        // The same sectionIndex and inFilter rules as render, so the printout matches the visible
        // list.
        if(!inFilter(filter,sectionIndex(x.optString("date"),System.currentTimeMillis())))continue;
        String astr=x.optString("amount","0");double num=0;try{num=Double.parseDouble(astr.trim());}catch(Exception e){}
        net+=num;
        h.append("<tr><td>").append(escapeHtml(weekdayWithDate(x.optString("date")))).append("</td><td>")
         .append(escapeHtml(x.optString("desc").split("\n")[0])).append("</td><td class='n'>")
         .append(num>0?"+":"").append(escapeHtml(formatAmount(astr))).append("</td></tr>");}
      // desc, names, dates and amounts pass through escapeHtml, so '<' and '&' in server text
      // print as text rather than markup.
      h.append("</table><div class='bx' style='font-size:16px'>صافي حركات هذا القسم: ")
       .append(escapeHtml(formatAmount(String.valueOf(net)))).append(" ").append(escapeHtml(cur)).append("</div></body></html>");
      // File access is enabled for the asset fonts; the WebView is never attached to the layout
      // and serves only as a print source, so printView keeps it while the page loads.
      final WebView wv=printView=new WebView(this);wv.getSettings().setAllowFileAccess(true);
      // Printing starts in onPageFinished because the document adapter needs the loaded page.
      wv.setWebViewClient(new WebViewClient(){public void onPageFinished(WebView v,String url){
        PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE);
        if(pm!=null)pm.print("كشف حساب",v.createPrintDocumentAdapter("statement"),new PrintAttributes.Builder().build());
      }});
      wv.loadDataWithBaseURL("file:///android_asset/",h.toString(),"text/html","UTF-8",null);
    }catch(Exception e){Toast.makeText(this,"تعذرت الطباعة",Toast.LENGTH_SHORT).show();}
  }
  /**
   * The channel is created on every call (recreating an existing id has no effect) and the fixed
   * id 7 makes a newer notice replace the previous one. Tapping opens the activity without link
   * data, so it routes from the saved link.
   */
  void notifyNew(int n){try{
    NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT>=26)nm.createNotificationChannel(new NotificationChannel("acc","الحساب",NotificationManager.IMPORTANCE_DEFAULT));
    int flag=Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0;
    // Request code 0 keeps this PendingIntent apart from welc's code 1 even though both wrap the
    // same intent.
    PendingIntent pi=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|flag);
    Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"acc"):new Notification.Builder(this);
    b.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notif_large));
    // One new entry gets the singular wording and anything more the plural; any exception means no
    // notification.
    b.setSmallIcon(R.drawable.ic_stat).setContentTitle("حسابي").setContentText(n==1?"تم تسجيل فاتورة جديدة":"تم تسجيل فواتير جديدة").setAutoCancel(true).setContentIntent(pi);
    nm.notify(7,b.build());
  }catch(Exception e){}}
  /**
   * Wraps body in a scroll view so long invoices fit, adds a close button below it and gives the
   * window a rounded white background.
   */
  void showDialog(View body){
    LinearLayout box=new LinearLayout(this);box.setOrientation(1);box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    ScrollView sv=new ScrollView(this);sv.addView(body);box.addView(sv,new LinearLayout.LayoutParams(-1,-2));
    AlertDialog ad=new AlertDialog.Builder(this).setView(box).create();
    LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.setMargins(dp(18),dp(6),dp(18),dp(16));
    box.addView(btn("إغلاق",0xFFE9ECF8,NAVY,new View.OnClickListener(){public void onClick(View v){ad.dismiss();}}),cp);
    GradientDrawable g=new GradientDrawable();g.setColor(0xFFFFFFFF);g.setCornerRadius(dp(24));ad.getWindow().setBackgroundDrawable(g);
    ad.show();
  }
  // يفتح رابطاً خارجياً بأي تطبيق متوفر (لرسالة واتساب أو رابط تيليجرام)
  void openLink(String u){
    // Any failure, such as no app to handle the link, ends in a short toast.
    try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));}
    catch(Exception e){Toast.makeText(this,"تعذر الفتح",Toast.LENGTH_SHORT).show();}
  }
  // يشارك رابط تحميل التطبيق عبر قائمة المشاركة في النظام
  void shareApp(){
    // Plain text through the system chooser, so the user picks the target app.
    try{Intent sh=new Intent(Intent.ACTION_SEND);sh.setType("text/plain");
      sh.putExtra(Intent.EXTRA_TEXT,"تطبيق حسابي: شوف حسابك وفواتيرك عند المحل من جوالك. حمّله من https://customer-app.example/");
      startActivity(Intent.createChooser(sh,"مشاركة التطبيق"));
    }catch(Exception e){Toast.makeText(this,"تعذرت المشاركة",Toast.LENGTH_SHORT).show();}
  }
  // يعرض مميزات التطبيق عند الضغط على شعار حسابي في الرأس
  void showFeatures(){
    // Five fixed lines; the loop below runs exactly five times and must change with this array.
    String[] items={"تعرف رصيدك الحالي ووقت آخر تحديث","سجل بفواتيرك ودفعاتك بالتاريخ، وبياناتك أنت فقط","تفاصيل كل فاتورة: كل صنف ومبلغه ثم الجملة","محادثة مع المحل داخل التطبيق","يعرض آخر بيانات محفوظة حتى لو ما في إنترنت"};
    LinearLayout c=new LinearLayout(this);c.setOrientation(1);c.setPadding(dp(18),dp(16),dp(18),dp(8));c.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    c.addView(txt("مميزات التطبيق",20,NAVY,true));
    for(int i=0;i<5;i++){TextView t=txt("•  "+items[i],16,0xFF3A4366,false);t.setPadding(0,dp(9),0,dp(9));c.addView(t);}
    showDialog(c);
  }
  void showAbout(){
    // versionName comes from the package manager; any failure leaves it empty.
    String ver="";try{ver=getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){}
    LinearLayout c=new LinearLayout(this);c.setOrientation(1);c.setPadding(dp(18),dp(16),dp(18),dp(8));c.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    c.addView(txt("حول المطور",20,NAVY,true));
    c.addView(txt("حسابي · الإصدار "+ver,14,0xFF6b7391,false),lp(4));
    // تواصل ومشاركة: الواتساب والتيليجرام مباشرة، والمشاركة ترسل رابط التحميل
    c.addView(btn("واتساب  +15550100000",GREEN,0xFFFFFFFF,new View.OnClickListener(){public void onClick(View v){openLink("https://wa.me/15550100000");}}),lp(14));
    c.addView(btn("تيليجرام @dev_contact1",0xFFE9ECF8,NAVY,new View.OnClickListener(){public void onClick(View v){openLink("https://t.me/dev_contact1");}}),lp(10));
    c.addView(btn("تيليجرام @dev_contact2",0xFFE9ECF8,NAVY,new View.OnClickListener(){public void onClick(View v){openLink("https://t.me/dev_contact2");}}),lp(10));
    c.addView(btn("مشاركة رابط التطبيق",GOLD,NAVY,new View.OnClickListener(){public void onClick(View v){shareApp();}}),lp(10));
    showDialog(c);
  }

  /**
   * The title and weekday date come from the entry. With items, each row shows its price and name
   * and a grand total follows; otherwise the remaining desc lines are listed. Discount, total and
   * paid rows are added after that.
   */
  void details(JSONObject x){
    String[]p=x.optString("desc").split("\n");
    LinearLayout c=new LinearLayout(this);c.setOrientation(1);c.setPadding(dp(18),dp(16),dp(18),dp(8));c.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    // العنوان: اسم الفاتورة ويليه أسفله التاريخ بخط هادئ
    c.addView(txt(p[0],20,NAVY,true));
    c.addView(txt(weekdayWithDate(x.optString("date")),13,0xFF6b7391,false));
    // === الأصناف: سعر الصنف ثم اسمه، تحت بعض، ثم الجملة ===
    JSONArray items=x.optJSONArray("items");
    if(items!=null&&items.length()>0){
      double itemSum=0;
      // itemSum adds every item total that parses; unparseable totals still get a row but add
      // nothing.
      for(int j=0;j<items.length();j++){JSONObject it=items.optJSONObject(j);if(it==null)continue;
        String tot=it.optString("total");
        try{itemSum+=Double.parseDouble(tot.trim());}catch(Exception e){}
        LinearLayout r=new LinearLayout(this);r.setOrientation(0);r.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);r.setPadding(0,dp(8),0,dp(8));
        TextView price=txt(formatAmount(tot),17,NAVY,true);price.setMinWidth(dp(90));r.addView(price);
        r.addView(txt(it.optString("name"),17,NAVY,false),new LinearLayout.LayoutParams(0,-2,1));
        c.addView(r,lp(0));
      }
      View div=new View(this);div.setBackgroundColor(0xFF0B1A4A);c.addView(div,new LinearLayout.LayoutParams(-1,dp(2)));((LinearLayout.LayoutParams)div.getLayoutParams()).topMargin=dp(8);((LinearLayout.LayoutParams)div.getLayoutParams()).bottomMargin=dp(8);
      String gt=x.optString("total","");LinearLayout tr=new LinearLayout(this);tr.setOrientation(0);tr.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      // The entry's own total wins when not blank; otherwise the item sum is used. Example: totals
      // "1500" and "2500.5" without a total give 4000.5, shown as "4,000.50".
      String gtShow=gt.trim().length()>0?gt:String.valueOf(itemSum);
      TextView ptot=txt(formatAmount(gtShow),19,NAVY,true);ptot.setMinWidth(dp(90));tr.addView(ptot);
      TextView lbl=txt("الجملة",19,NAVY,true);tr.addView(lbl,new LinearLayout.LayoutParams(0,-2,1));
      c.addView(tr,lp(0));
    } else {
      for(int i=1;i<p.length;i++)if(p[i].trim().length()>0){TextView t=txt(p[i].trim(),15,0xFF3A4366,false);t.setPadding(0,dp(8),0,dp(8));c.addView(t);}
    }
    // The currency is read from the cached JSON; if that is missing or unparseable, cc stays ""
    // and amounts show without a unit.
    String cache=prefs.getString("cache","");String cc="";
    try{cc=" "+new JSONObject(cache).optString("currency");}catch(Exception e){}
    String ds=x.optString("discount","0");double dn=0;try{dn=Double.parseDouble(ds.trim());}catch(Exception e){}
    // A discount appears only when it parses to a value above zero.
    if(dn>0)c.addView(sumRow("الخصم","- "+formatAmount(ds)+cc,0xFF3A4366,false),lp(8));
    String tts=x.optString("total","");
    // The total row is added only when there were no items, since the item branch already showed
    // the grand total.
    if(tts.length()>0&&(items==null||items.length()<=0))c.addView(sumRow("الجملة",formatAmount(tts)+cc,NAVY,true),lp(8));
    // pn starts at -1, so a missing, blank or zero paid value shows no row.
    String ps=x.optString("paid","");double pn=-1;try{pn=Double.parseDouble(ps.trim());}catch(Exception e){}
    if(pn>0)c.addView(sumRow("المدفوع",formatAmount(ps)+cc,GREEN,false),lp(4));
    showDialog(c);
  }
  /**
   * The label takes the free width and the value sits at the end; bold rows also use a larger
   * size.
   */
  LinearLayout sumRow(String l,String v,int col,boolean bold){
    LinearLayout r=new LinearLayout(this);r.setOrientation(0);
    r.addView(txt(l,bold?17:15,col,bold),new LinearLayout.LayoutParams(0,-2,1));
    r.addView(txt(v,bold?17:15,col,bold));
    return r;
  }
  // إشعار ترحيب يظهر مرة واحدة بعد توفّر إذن الإشعارات (أندرويد 13+)؛ لمسه يفتح التطبيق
  void welc(){
    try{
      if(prefs==null)return;
      // A one-time flag: once set, later launches and permission results return here.
      if(prefs.getBoolean("welc",false))return;
      // Without the Android 13 grant it returns without setting the flag, so it tries again after
      // a grant or on the next launch.
      if(Build.VERSION.SDK_INT>=33&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=0)return;
      NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      if(Build.VERSION.SDK_INT>=26)nm.createNotificationChannel(new NotificationChannel("acc","الحساب",NotificationManager.IMPORTANCE_DEFAULT));
      int flag=Build.VERSION.SDK_INT>=23?PendingIntent.FLAG_IMMUTABLE:0;
      // Request code 1 keeps this PendingIntent separate from notifyNew's code 0.
      PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|flag);
      Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"acc"):new Notification.Builder(this);
      b.setSmallIcon(R.drawable.ic_stat)
       .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_notif_large))
       .setContentTitle("مرحباً بك في حسابي 👋")
       .setContentText("حسابك عند المحل صار في جوالك")
       .setStyle(new Notification.BigTextStyle().bigText("• رصيدك وكشف حسابك أولاً بأول\n• تفاصيل كل فاتورة: كل صنف ومبلغه\n• إشعار فور تسجيل أي فاتورة جديدة\n• محادثة مباشرة مع المحل نصاً وصوتاً\n• مشاركة كشف الحساب مع من تحب"))
       .setAutoCancel(true).setContentIntent(open);
      // Id 9 keeps the welcome notice apart from the entry notice, which uses 7.
      nm.notify(9,b.build());
      // The flag is saved only after notify succeeded; an exception before this skips it, so the
      // welcome is tried again later.
      prefs.edit().putBoolean("welc",true).apply();
    }catch(Exception e){}
  }
}
