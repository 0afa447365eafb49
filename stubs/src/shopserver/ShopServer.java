/*
 * Stand-in for the shop's server, which can't be had here: a small working replacement of the API
 * that the app calls, over HTTPS on this machine, with a self-signed key for localhost and
 * 127.0.0.1 made by the JDK's keytool at the first start.
 *
 * The accounts and the shop's messages come from a data file (stubs/shop.json), read again on
 * every request, so editing it changes what the app sees. What the app sends (text messages and
 * uploaded media) is kept in memory. Every answer is computed from that state:
 *   GET  <dir>/api/<token>            the account; unknown token 404, "revoked" 403
 *   GET  <dir>/msg/<token>[?since=id] the messages after since, oldest first
 *   POST <dir>/msg/<token>            {"body":...} stores a customer text message
 *   GET  <dir>/msg/<token>/unread     {"unread":n}, shop messages after the last mark-read
 *   POST <dir>/msg/<token>/unread     marks the shop's messages read
 *   POST <dir>/media/<token>?kind=..[&dur=..]  stores the raw body (413 over "max_upload")
 *   GET  <dir>/media/<token>/<id>     an uploaded file, or the file media/<id> beside the data
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {
  static final Pattern PATH=Pattern.compile("(?:/.*)?/(api|msg|media)/([^/]+)(?:/([^/]+))?");
  static SSLContext tls;
  final File data;
  final HttpsServer http;
  /** Customer messages per token, as the app posted them. */
  final Map<String,List<JSONObject>> sent=new HashMap<>();
  /** Uploaded files by media id. */
  final Map<String,byte[]> media=new HashMap<>();
  /** Per token, the id of the newest shop message marked read. */
  final Map<String,Long> read=new HashMap<>();

  /** Starts serving data on the port (0 for a free one). */
  public ShopServer(File data,int port)throws Exception{
    this.data=data;
    http=HttpsServer.create(new InetSocketAddress("localhost",port),0);
    http.setHttpsConfigurator(new HttpsConfigurator(tls()));
    http.createContext("/",ex->{
      try{synchronized(this){answer(ex);}}
      catch(Exception e){reply(ex,500,JSONObject.quote(String.valueOf(e)));}
    });
    http.start();
  }
  public int port(){return http.getAddress().getPort();}
  public void stop(){http.stop(0);}

  /** The key made for localhost, shared by the server and the clients that trust it. */
  public static synchronized SSLContext tls()throws Exception{
    if(tls!=null)return tls;
    File ks=File.createTempFile("shop",".p12");ks.delete();ks.deleteOnExit();
    Process p=new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair","-alias","shop",
        "-keyalg","RSA","-keysize","2048","-validity","30","-dname","CN=localhost",
        "-ext","SAN=dns:localhost,ip:127.0.0.1","-storetype","PKCS12","-keystore",ks.getPath(),
        "-storepass","shopstub","-keypass","shopstub").redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    if(p.waitFor()!=0)throw new IllegalStateException("keytool failed");
    KeyStore k=KeyStore.getInstance("PKCS12");
    try(InputStream in=new FileInputStream(ks)){k.load(in,"shopstub".toCharArray());}
    KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());kmf.init(k,"shopstub".toCharArray());
    TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());tmf.init(k);
    SSLContext c=SSLContext.getInstance("TLS");c.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);
    return tls=c;
  }
  /** Makes this JVM's HTTPS connections trust the key, as a device would after installing it. */
  public static void trust()throws Exception{HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());}

  void answer(HttpExchange ex)throws Exception{
    Matcher m=PATH.matcher(ex.getRequestURI().getPath());
    if(!m.matches()){reply(ex,404,"{}");return;}
    String what=m.group(1),tok=m.group(2),sub=m.group(3),method=ex.getRequestMethod();
    byte[]in=body(ex);
    JSONObject d=new JSONObject(new String(Files.readAllBytes(data.toPath()),StandardCharsets.UTF_8));
    JSONObject acc=d.getJSONObject("accounts").optJSONObject(tok);
    if(acc==null){reply(ex,404,"{}");return;}
    if(acc.optBoolean("revoked")){reply(ex,403,"{}");return;}
    List<JSONObject> all=messages(tok,acc);
    if(what.equals("api")&&sub==null&&method.equals("GET")){
      JSONObject o=new JSONObject();
      for(String k:new String[]{"name","balance","currency","updated","entries"})o.put(k,acc.opt(k));
      reply(ex,200,o.toString());
    }else if(what.equals("msg")&&sub==null&&method.equals("GET")){
      long since=Long.parseLong(query(ex,"since","0"));
      JSONArray a=new JSONArray();
      for(JSONObject x:all)if(x.getLong("id")>since)a.put(x);
      reply(ex,200,new JSONObject().put("messages",a).toString());
    }else if(what.equals("msg")&&sub==null&&method.equals("POST")){
      String text=new JSONObject(new String(in,StandardCharsets.UTF_8)).optString("body").trim();
      if(text.isEmpty()){reply(ex,400,"{}");return;}
      JSONObject x=add(tok,all,"text");x.put("body",text);
      reply(ex,201,x.toString());
    }else if(what.equals("msg")&&"unread".equals(sub)){
      long upTo=read.getOrDefault(tok,0L),n=0,last=upTo;
      for(JSONObject x:all)if(x.getString("sender").equals("shop")){last=Math.max(last,x.getLong("id"));if(x.getLong("id")>upTo)n++;}
      if(method.equals("POST")){read.put(tok,last);n=0;}
      reply(ex,200,new JSONObject().put("unread",n).toString());
    }else if(what.equals("media")&&sub==null&&method.equals("POST")){
      if(in.length>d.optLong("max_upload",5000000)){reply(ex,413,"{}");return;}
      JSONObject x=add(tok,all,query(ex,"kind","image"));
      x.put("body","").put("media_id","m"+x.getLong("id")).put("dur",Integer.parseInt(query(ex,"dur","0")));
      media.put("m"+x.getLong("id"),in);
      reply(ex,201,x.toString());
    }else if(what.equals("media")&&sub!=null&&method.equals("GET")){
      File f=new File(new File(data.getAbsoluteFile().getParentFile(),"media"),sub);
      byte[]b=media.containsKey(sub)?media.get(sub):f.isFile()?Files.readAllBytes(f.toPath()):null;
      if(b==null){reply(ex,404,"{}");return;}
      ex.sendResponseHeaders(200,b.length);
      try(OutputStream o=ex.getResponseBody()){o.write(b);}
    }else reply(ex,404,"{}");
  }
  /** The shop's messages from the data file and the customer's from memory, by id. */
  List<JSONObject> messages(String tok,JSONObject acc)throws Exception{
    List<JSONObject> all=new ArrayList<>(sent.computeIfAbsent(tok,t->new ArrayList<>()));
    JSONArray a=acc.optJSONArray("messages");
    if(a!=null)for(int i=0;i<a.length();i++)all.add(new JSONObject(a.getJSONObject(i).toString()).put("sender","shop"));
    all.sort((x,y)->Long.compare(x.optLong("id"),y.optLong("id")));
    return all;
  }
  /** Stores a new customer message after the newest one of either side. */
  JSONObject add(String tok,List<JSONObject> all,String kind)throws Exception{
    long id=all.isEmpty()?1:all.get(all.size()-1).getLong("id")+1;
    JSONObject x=new JSONObject().put("id",id).put("sender","customer").put("kind",kind)
        .put("created_at",Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    sent.get(tok).add(x);
    return x;
  }
  static String query(HttpExchange ex,String key,String def){
    String q=ex.getRequestURI().getQuery();
    if(q!=null)for(String kv:q.split("&"))if(kv.startsWith(key+"="))return kv.substring(key.length()+1);
    return def;
  }
  static byte[] body(HttpExchange ex)throws Exception{
    ByteArrayOutputStream bo=new ByteArrayOutputStream();ex.getRequestBody().transferTo(bo);return bo.toByteArray();
  }
  static void reply(HttpExchange ex,int code,String json)throws java.io.IOException{
    byte[]b=json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type","application/json; charset=utf-8");
    ex.sendResponseHeaders(code,b.length);
    try(OutputStream o=ex.getResponseBody()){o.write(b);}
  }
}
